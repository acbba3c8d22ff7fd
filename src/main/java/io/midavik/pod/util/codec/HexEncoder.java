/*
 * Turns bytes into uppercase hex, two digits per byte with the high nibble first, so {0x0A, 0xFF}
 * gives 0AFF; null or empty input gives an empty string.
 */
package io.midavik.pod.util.codec;

import io.midavik.pod.util.Logger;

public class HexEncoder {
    private static final String TAG = HexEncoder.class.getSimpleName();
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static String toHexString(byte[] byteArray) {
        StringBuilder stringBuilder;
        if (byteArray == null || byteArray.length == 0) {
            Logger.verbose(TAG, "byteArray is either null (" + (byteArray == null) + ") or empty");
            stringBuilder = new StringBuilder(0);
        } else {
            stringBuilder = new StringBuilder(2 * byteArray.length);
            for (byte aByteArray : byteArray) {
                for (int j = 1; j >= 0; j--) {
                    // Masking with 0xf drops the sign bits that shifting a negative byte brings
                    // in.
                    stringBuilder.append(HEX_DIGITS[(aByteArray >> (j * 4)) & 0xf]);
                }
            }
        }
        return stringBuilder.toString();
    }
}
