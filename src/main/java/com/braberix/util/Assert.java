/*
 * Static precondition checks that keep no state; each either returns or throws, with the caller's
 * message where one is given.
 */
package com.braberix.util;

/**
 * Argument checks; a failed one throws IllegalArgumentException.
 */
public class Assert {
    private Assert() {
        super();
    }

    public static void notNull(Object value) {
        if (value == null) {
            throw new IllegalArgumentException("Null value.");
        }
    }

    public static void greater(long value, long bound, String message) {
        // Strict: a value equal to the bound fails, so greater(0, 0, m) throws.
        if (value <= bound) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void inRangeInclusive(long value, long min, long max, String message) {
        // Both ends pass: inRangeInclusive(5, 1, 5, m) returns, while 6 throws.
        if (value < min || value > max) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void areEqual(Object expected, Object actual, String message) {
        // Two nulls count as equal; otherwise expected.equals decides, so argument order chooses
        // whose equals runs.
        if (expected == null ? actual != null : !expected.equals(actual)) {
            throw new IllegalArgumentException(message);
        }
    }
}
