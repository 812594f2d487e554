/*
 * Static byte-array helpers: copying into a new or a given array, hex text, and equality and
 * hashing by content.
 */
package com.braberix.util;

public class ArrayTools {
    private ArrayTools() {
        super();
    }

    public static byte[] copy(byte[] source, int offset, int length) {
        // Copies into a new array of exactly length bytes. Out-of-range offsets surface as
        // IndexOutOfBoundsException from System.arraycopy.
        return copy(source, offset, new byte[length], 0, length);
    }

    /**
     * Copies length bytes into target at targetOffset and returns target.
     */
    public static byte[] copy(byte[] source, int offset, byte[] target, int targetOffset, int length) {
        System.arraycopy(source, offset, target, targetOffset, length);
        return target;
    }

    public static String toString(byte[] value) {
        // A null array prints as "null" instead of failing.
        return value == null ? "null" : "[" + HexFormat.formatData(value, 0, value.length) + "]";
    }

    public static boolean equals(byte[] a, byte[] b) {
        return java.util.Arrays.equals(a, b);
    }

    public static int hashCode(byte[] value) {
        return java.util.Arrays.hashCode(value);
    }
}
