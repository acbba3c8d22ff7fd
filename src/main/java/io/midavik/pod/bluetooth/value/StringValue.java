/*
 * Decodes the raw bytes as UTF-8 text, which getValue and getStringValue both return.
 */
package io.midavik.pod.bluetooth.value;

import java.io.UnsupportedEncodingException;

public class StringValue extends BaseValue {

    private String value;

    @Override
    public Object getValue() {
        return getStringValue();
    }

    @Override
    public void setBytes(byte[] bytes) {
        super.setBytes(bytes);
        try {
            value = new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java guarantees UTF-8 support, so this fallback is not expected to run; if it did,
            // the value would be an empty string rather than null.
            value = "";
            e.printStackTrace();
        }
    }

    public String getStringValue() {
        return value;
    }

    @Override
    public String toString() {
        return "StringValue{" +
                "value='" + value + '\'' +
                '}';
    }

}
