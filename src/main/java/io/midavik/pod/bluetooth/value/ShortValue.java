/*
 * Decodes the first two bytes as a signed short and returns it boxed as a Short, while getBytes
 * still returns the undecoded array.
 */
package io.midavik.pod.bluetooth.value;

import io.midavik.pod.util.codec.BufferUtils;

public class ShortValue extends BaseValue {

    private short value;

    @Override
    public Object getValue() {
        return getShortValue();
    }

    @Override
    public void setBytes(byte[] bytes) {
        super.setBytes(bytes);
        value = BufferUtils.toByteBuffer(bytes, 0, 2).getShort();
    }

    public Short getShortValue() {
        return value;
    }

    @Override
    public String toString() {
        return "ShortValue{" +
                "value=" + value +
                '}';
    }

}
