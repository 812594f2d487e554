/*
 * Renders length bytes from offset as upper-case hex pairs joined by single spaces, looking each
 * digit up in a sixteen-character table.
 */
package com.braberix.util;

public class HexFormat {
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private HexFormat() {
        super();
    }

    /**
     * Two hex digits a byte, separated by spaces: {1, 0x2A} gives "01 2A".
     */
    public static String formatData(byte[] data, int offset, int length) {
        StringBuffer buffer = new StringBuffer(length * 3);
        for (int i = offset; i < offset + length; i++) {
            if (i > offset) {
                buffer.append(' ');
            }
            // The mask after the shift removes sign extension: byte 0xF0 is -16, shifts to -1 and
            // masks to 15, giving F.
            buffer.append(DIGITS[(data[i] >> 4) & 0x0F]).append(DIGITS[data[i] & 0x0F]);
        }
        return buffer.toString();
    }
}
