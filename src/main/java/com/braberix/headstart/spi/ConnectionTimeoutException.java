package com.braberix.headstart.spi;

import com.braberix.headstart.api.TimeoutException;

/**
 * Nothing arrived on a connection in the time allowed.
 */
public class ConnectionTimeoutException extends ConnectionException implements TimeoutException {

    /**
     * The marker interface lets timeout handling catch it while it remains a ConnectionException.
     */
    public ConnectionTimeoutException() {
        super("Connection timeout.");
    }
}
