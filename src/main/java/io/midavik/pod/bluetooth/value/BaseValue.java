/*
 * Base for typed decoders of raw byte arrays: setBytes stores the raw bytes, subclasses also
 * decode them, and getValue returns the decoded result.
 */
package io.midavik.pod.bluetooth.value;

import java.util.Arrays;

public abstract class BaseValue {

    protected byte[] value;

    public abstract Object getValue();

    public void setBytes(byte[] bytes) {
        value = bytes;
    }

    public byte[] getBytes() {
        return value;
    }


    @Override
    public String toString() {
        return "BaseValue{" +
                "bytes=" + Arrays.toString(value) +
                '}';
    }
}
