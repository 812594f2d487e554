package com.braberix.util;

/**
 * Orders untyped objects; an implementation casts them as it needs.
 */
public interface ObjectComparator {
    /**
     * Negative, zero or positive as obj1 sorts before, with or after obj2.
     */
    public int compare(Object obj1, Object obj2);
}
