/*
 * Static conversions between byte arrays, 16-bit values and hex text. The 16-bit conversions use
 * ByteBuffer's default big-endian order.
 */
package com.briralio.mobileptt.helpers;

import java.nio.ByteBuffer;

public class ByteHelper {

    private final static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    /**
     * The prepended bytes come first: prependByte({1,2}, {0}) gives {0,1,2}.
     */
    public static byte[] prependByte(byte[] originalArray, byte[] prependedBytes) {
        final byte[] newArray = new byte[originalArray.length + prependedBytes.length];
        for (int i = 0; i < prependedBytes.length; i++) {
            newArray[i] = prependedBytes[i];
        }
        for (int i = 0; i < originalArray.length; i++) {
            newArray[prependedBytes.length + i] = originalArray[i];
        }
        return newArray;
    }

    /**
     * A first pass sums the lengths to size the result, and a second copies each buffer in
     * argument order.
     */
    public static byte[] concatByteArrays(byte[] ...buffers)
    {
        int finalLength = 0;

        for (byte[] buffer : buffers)
            finalLength += buffer.length;

        int pos = 0;
        final byte[] dest = new byte[finalLength];

        for (byte[] buffer : buffers) {
            System.arraycopy(buffer, 0, dest, pos, buffer.length);
            pos += buffer.length;
        }

        return dest;
    }

    public static byte[] shortToBytes(short value) {
        return ByteBuffer.allocate(2).putShort(value).array();
    }

    /**
     * Only the first two bytes are read, as an unsigned value, so {0xFF, 0xFE} gives 65534 where
     * bytesToShort gives -2. Fewer than two bytes throws BufferUnderflowException.
     */
    public static int bytesToInt(byte[] value) {
        return ByteBuffer.wrap(value).getShort() & 0xFFFF;
    }

    public static short bytesToShort(byte[] value) {
        return  ByteBuffer.wrap(value).getShort();
    }

    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking removes sign extension, so byte -1 becomes 255 and prints as FF.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static int toUnsignedInt(byte x) {
        return x & 0xff;
    }
}
