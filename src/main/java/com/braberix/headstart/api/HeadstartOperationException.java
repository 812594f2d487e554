package com.braberix.headstart.api;

/**
 * Failure of an operation of the library; the subclasses tell the kinds apart.
 */
public class HeadstartOperationException extends Exception {

    public HeadstartOperationException() {
        super();
    }

    public HeadstartOperationException(String message) {
        super(message);
    }

    public HeadstartOperationException(Throwable cause) {
        super(cause);
    }

    public HeadstartOperationException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Hands back a HeadstartOperationException as it is and wraps anything else.
     */
    public static HeadstartOperationException headstartOperationException(Throwable cause) {
        return cause instanceof HeadstartOperationException
                ? (HeadstartOperationException) cause
                : new HeadstartOperationException(cause);
    }
}
