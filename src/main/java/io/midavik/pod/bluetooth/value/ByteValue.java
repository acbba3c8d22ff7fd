/*
 * Decodes the first byte of the raw array as a signed value and returns it boxed as an Integer;
 * for example, 0xFF gives -1.
 */
package io.midavik.pod.bluetooth.value;

public class ByteValue extends BaseValue {

    private int value;

    @Override
    public Object getValue() {
        return getIntValue();
    }

    @Override
    public void setBytes(byte[] bytes) {
        super.setBytes(bytes);
        value = bytes[0];
    }

    public Integer getIntValue() {
        return value;
    }


    @Override
    public String toString() {
        return "ByteValue{" +
                "value=" + value +
                '}';
    }

}
