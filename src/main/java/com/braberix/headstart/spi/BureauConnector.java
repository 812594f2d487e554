package com.braberix.headstart.spi;

/**
 * Opens the links through which the terminal's host traffic is relayed to its payment bureau.
 */
public interface BureauConnector {

    /**
     * The timeout bounds the connect step.
     */
    SyncRawConnection openConnection(String host, int port, int timeoutMillis) throws ConnectorException;

    public class ConnectorException extends Exception {

        /**
         * Wraps the failure that stopped the connection from opening.
         */
        public ConnectorException(Throwable cause) {
            super(cause);
        }
    }
}
