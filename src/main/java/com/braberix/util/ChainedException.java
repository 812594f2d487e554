package com.braberix.util;

/**
 * A checked exception that carries the failure it was raised for.
 */
public class ChainedException extends Exception {
    /**
     * The detail message becomes the cause's toString() when the cause is not null.
     */
    public ChainedException(Throwable cause) {
        super(cause);
    }
}
