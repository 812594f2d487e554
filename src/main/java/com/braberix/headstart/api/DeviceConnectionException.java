package com.braberix.headstart.api;

/**
 * The link to the terminal failed or is not there.
 */
public class DeviceConnectionException extends HeadstartOperationException {

    /**
     * For a failure described in words.
     */
    public DeviceConnectionException(String message) {
        super(message);
    }

    /**
     * For a failure with an underlying cause.
     */
    public DeviceConnectionException(Throwable cause) {
        super(cause);
    }
}
