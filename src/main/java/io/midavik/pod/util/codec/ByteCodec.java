/*
 * Decodes Base32 text into bytes by shifting each character's 5-bit index into an int and writing
 * out a byte whenever 8 or more bits are waiting.
 */
package io.midavik.pod.util.codec;

import java.io.ByteArrayOutputStream;

/**
 * Inverse of Base32Encoder with the unpadded 0-9, A-V alphabet that Pod uses: each character
 * carries 5 bits, so 8 characters give 5 bytes. Bits left over after the last whole byte are
 * dropped, and a character outside the alphabet throws IllegalArgumentException.
 */
public class ByteCodec {
    private static final String ALPHABET = "0123456789ABCDEFGHIJKLMNOPQRSTUV";

    public static byte[] decode(String text) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int bitBuffer = 0;
        int bitCount = 0;
        for (int i = 0; i < text.length(); i++) {
            // indexOf is case-sensitive, so lowercase letters throw.
            int index = ALPHABET.indexOf(text.charAt(i));
            if (index < 0) {
                throw new IllegalArgumentException("Not a base32 character: " + text.charAt(i));
            }
            // Example: "10" gives indexes 1 and 0, so bitBuffer is 32 holding 10 bits; byte 32>>2
            // = 8 is written and 2 bits remain. Bits pushed off the top of the int are never read,
            // since at most the 12 low bits are pending.
            bitBuffer = (bitBuffer << 5) | index;
            bitCount += 5;
            if (bitCount >= 8) {
                bitCount -= 8;
                baos.write((bitBuffer >> bitCount) & 0xFF);
            }
        }
        return baos.toByteArray();
    }
}
