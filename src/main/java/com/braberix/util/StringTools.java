/*
 * Static string helpers: encoding and decoding by charset name, a test for text that is non-null
 * and not only white space, and a split on a literal delimiter that keeps empty parts.
 */
package com.braberix.util;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

public class StringTools {
    private StringTools() {
        super();
    }

    public static byte[] encode(String value, String charset) throws UnsupportedEncodingException {
        return value.getBytes(charset);
    }

    public static String decode(byte[] value, String charset) throws UnsupportedEncodingException {
        return new String(value, charset);
    }

    /**
     * True for a string holding more than white space.
     */
    public static boolean isValidString(String value) {
        return value != null && value.trim().length() > 0;
    }

    /**
     * Splits at each delimiter; with trim, each part loses its surrounding white space.
     */
    public static String[] split(String value, String delimiter, boolean trim) {
        Vector parts = new Vector();
        int start = 0;
        // The delimiter is matched as plain text, not as a pattern: splitting "a,,b" at "," gives
        // "a", "" and "b".
        for (int end; (end = value.indexOf(delimiter, start)) != -1; start = end + delimiter.length()) {
            parts.addElement(value.substring(start, end));
        }
        // The rest after the last delimiter is always added, so "a," gives "a" and "", and text
        // without a delimiter gives one part.
        parts.addElement(value.substring(start));
        String[] result = new String[parts.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = trim ? ((String) parts.elementAt(i)).trim() : (String) parts.elementAt(i);
        }
        return result;
    }
}
