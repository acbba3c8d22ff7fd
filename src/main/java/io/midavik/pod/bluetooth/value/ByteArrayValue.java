/*
 * Exposes the raw bytes unchanged: getValue and getByteArray both return the array that setBytes
 * stored.
 */
package io.midavik.pod.bluetooth.value;

public class ByteArrayValue extends BaseValue {

    @Override
    public Object getValue() {
        return getByteArray();
    }

    @Override
    public void setBytes(byte[] bytes) {
        super.setBytes(bytes);
    }

    public byte[] getByteArray() {
        return value;
    }
}
