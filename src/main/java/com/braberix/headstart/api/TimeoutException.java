package com.braberix.headstart.api;

/**
 * Marks a failure that is a timeout; it is handed to a TimeoutHandler.
 */
public interface TimeoutException {
}
