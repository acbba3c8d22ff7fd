/*
 * Decodes a one- or two-byte array through DateUtils.bytesToInt, and any other length as an int
 * read from the first four bytes, returned boxed as an Integer.
 */
package io.midavik.pod.bluetooth.value;

import io.midavik.pod.util.DateUtils;
import io.midavik.pod.util.codec.BufferUtils;

public class CompactIntValue extends BaseValue {

    private int value;

    @Override
    public Object getValue() {
        return getIntValue();
    }

    @Override
    public void setBytes(byte[] bytes) {
        super.setBytes(bytes);
        if (bytes.length != 1 && bytes.length != 2) {
            value = BufferUtils.toByteBuffer(bytes, 0, 4).getInt();
        } else {
            value = DateUtils.bytesToInt(bytes);
        }
    }

    public Integer getIntValue() {
        return value;
    }

}
