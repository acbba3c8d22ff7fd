/*
 * Encodes bytes as Base32 text using a 32-character alphabet supplied by the caller. Input is
 * taken five bytes at a time, and each group becomes eight 5-bit indexes into the alphabet. A
 * short final group emits only the characters its bits fill, followed by '=' padding when padded
 * is set, and lowerCase lowers each emitted character.
 */
package io.midavik.pod.util.codec;

import java.io.ByteArrayOutputStream;

public class Base32Encoder {
    private String alphabet;
    private boolean padded;
    private boolean lowerCase;

    public Base32Encoder(String alphabet, boolean padded, boolean lowerCase) {
        this.alphabet = alphabet;
        this.padded = padded;
        this.lowerCase = lowerCase;
    }

    /**
     * Counts how many of the eight output characters a block leaves unused: one real byte has 8
     * bits, fills 2 characters and leaves 6. Zero real bytes never reach here, because encode
     * rounds the block count up.
     */
    private static int getPadCount(int inputBlockSize) {
        int padLength;
        switch (inputBlockSize) {
            case 5:
                padLength = 0;
                break;
            case 4:
                padLength = 1;
                break;
            case 3:
                padLength = 3;
                break;
            case 2:
                padLength = 4;
                break;
            case 1:
                padLength = 6;
                break;
            default:
                padLength = -1;
                break;
        }
        return padLength;
    }

    public String encode(byte[] bytes) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Base32 encodes in 5 byte blocks, ceil the count in case
        // it does not fit.
        int totalBlocks = (bytes.length + 4) / 5;
        // Iterate through each block
        for (int i = 0; i < totalBlocks; i++) {
            // Missing tail bytes are zero so the bit split below works unchanged, and
            // inputBlockSize counts only real bytes. Empty input runs no blocks and returns an
            // empty string.
            short[] currentBlock = new short[5];
            int[] encodedBlock = new int[8];
            int inputBlockSize = 5;
            for (int j = 0; j < 5; j++) {
                if ((i * 5 + j) < bytes.length) {
                    currentBlock[j] = (short) (bytes[i * 5 + j] & 0xFF);
                } else {
                    currentBlock[j] = 0;
                    inputBlockSize--;
                }
            }
            int padLength = getPadCount(inputBlockSize);
            // Split the 40 input bits into eight 5-bit indexes.
            encodedBlock[0] = (byte) ((currentBlock[0] >> 3) & 0x1F);
            // For the single byte 0x66, index 0 is 0x66 >> 3 = 12, and index 1 is its low three
            // bits, 6, shifted left by 2 = 24, since the next byte is zero.
            encodedBlock[1] = (byte) ((((currentBlock[0] & 0x07) << 2) | (currentBlock[1] >> 6) & 0x03));
            encodedBlock[2] = (byte) ((currentBlock[1] >> 1) & 0x1F);
            encodedBlock[3] = (byte) ((((currentBlock[1] & 0x01) << 4) | (currentBlock[2] >> 4) & 0x0F));
            encodedBlock[4] = (byte) ((((currentBlock[2] & 0x0F) << 1) | (currentBlock[3] >> 7) & 0x01));
            encodedBlock[5] = (byte) ((currentBlock[3] >> 2) & 0x1F);
            encodedBlock[6] = (byte) ((((currentBlock[3] & 0x03) << 3) | (currentBlock[4] >> 5) & 0x07));
            encodedBlock[7] = (byte) (currentBlock[4] & 0x1F);

            for (int j = 0; j < (encodedBlock.length - padLength); j++) {
                int index = encodedBlock[j];
                char encoded = this.alphabet.charAt(index);
                if (lowerCase) {
                    encoded = Character.toLowerCase(encoded);
                }
                // Writes only the low byte of the char, so alphabet characters must be ASCII to
                // come back unchanged through the String constructor.
                baos.write(encoded);

            }
            if (padded) {
                for (int j = (encodedBlock.length - padLength); j < encodedBlock.length; j++) {
                    baos.write('=');
                }
            }
        }
        return new String(baos.toByteArray());
    }
}
