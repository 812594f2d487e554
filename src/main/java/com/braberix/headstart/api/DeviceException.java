package com.braberix.headstart.api;

/**
 * The terminal answered with a failing status, kept in code (see eft.OperationStatus).
 */
public class DeviceException extends HeadstartOperationException {

    public final int code;

    /**
     * The message carries the code, e.g. 5 gives "Device error, status=5".
     */
    public DeviceException(int code) {
        super("Device error, status=" + code);
        this.code = code;
    }
}
