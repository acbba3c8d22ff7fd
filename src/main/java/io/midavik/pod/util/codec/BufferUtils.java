/*
 * Copies a byte range into a new array or ByteBuffer. The Native variants reverse the range on
 * little-endian devices and copy it in order otherwise, while copyRange always keeps the order.
 * Each returns null when length is negative, source is null, or start plus length passes the end.
 */
package io.midavik.pod.util.codec;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BufferUtils {
    /**
     * On a little-endian device {1, 2, 3} becomes {3, 2, 1}.
     */
    public static byte[] copyRangeNative(byte[] source, int start, int length) {
        byte[] result = null;
        if ((length >= 0) && (source != null) && ((start + length) <= source.length)) {
            result = new byte[length];
            int i;
            if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
                for (i = 0; i < length; i++) {
                    result[length - 1 - i] = source[i + start];
                }
            } else {
                for (i = 0; i < length; i++)
                {
                    result[i] = source[i + start];
                }
            }
        }
        return result;
    }

    public static ByteBuffer toByteBuffer(byte[] source, int start, int length) {
        ByteBuffer result = null;
        if ((length >= 0) && (source != null) && ((start + length) <= source.length))
        {
            result = ByteBuffer.allocate(length);
            int i;
            if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
                for (i = 0; i < length; i++) {
                    result.put(length - 1 - i, source[i + start]);
                }
            } else {
                // Relative put moves the position to length, unlike the absolute put above, so the
                // position is reset to zero afterwards and reads start at the first byte.
                for (i = 0; i < length; i++) {
                    result.put(source[i + start]);
                }
            }

            ((Buffer) result).position(0);
        }
        return result;
    }

    public static byte[] copyRange(byte[] source, int start, int length) {
        byte[] result = null;
        if ((length >= 0) && (source != null) && ((start + length) <= source.length))
        {
            result = new byte[length];
            for (int i = 0; i < length; i++)
            {
                result[i] = source[i + start];
            }
        }
        return result;
    }
}
