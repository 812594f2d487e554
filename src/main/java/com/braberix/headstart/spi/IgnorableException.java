package com.braberix.headstart.spi;

/**
 * A failure while handling one terminal message that does not end the transaction.
 */
public class IgnorableException extends Exception {

    /**
     * Only a message is kept; no cause is attached.
     */
    public IgnorableException(String message) {
        super(message);
    }
}
