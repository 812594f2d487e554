package com.braberix.headstart.spi;

import java.io.IOException;

/**
 * A failure of a connection to a device or a host.
 */
public class ConnectionException extends IOException {

    /**
     * Extends IOException so it passes unchanged through the stream adapters.
     */
    public ConnectionException(String message) {
        super(message);
    }

    public ConnectionException(Throwable cause) {
        super(cause);
    }

    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }

}
