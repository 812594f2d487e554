/*
 * Orders objects by String.compareTo, throwing ClassCastException for non-strings.
 */
package com.braberix.util;

public class StringComparator implements ObjectComparator {
    public int compare(Object obj1, Object obj2) {
        return ((String) obj1).compareTo((String) obj2);
    }
}
