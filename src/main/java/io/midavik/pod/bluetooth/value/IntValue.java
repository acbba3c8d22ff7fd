/*
 * Decodes a signed integer whose width follows the array length: one byte, a two-byte short, or,
 * for any other length, an int from the first four bytes. The smaller widths are sign-extended
 * into the int, so a single byte 0xFF gives -1.
 */
package io.midavik.pod.bluetooth.value;

import io.midavik.pod.util.codec.BufferUtils;

public class IntValue extends BaseValue {

    private int value;

    @Override
    public Object getValue() {
        return getIntValue();
    }

    @Override
    public void setBytes(byte[] bytes) {
        super.setBytes(bytes);
        if (bytes.length == 1) {
            value = BufferUtils.toByteBuffer(bytes, 0, 1).get();
        } else if (bytes.length == 2) {
            value = BufferUtils.toByteBuffer(bytes, 0, 2).getShort();
        } else {
            value = BufferUtils.toByteBuffer(bytes, 0, 4).getInt();
        }
    }

    public Integer getIntValue() {
        return value;
    }

    @Override
    public String toString() {
        return "IntValue{" +
                "value=" + value +
                '}';
    }

}
