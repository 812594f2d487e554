package com.braberix.headstart.api;

/**
 * Told of each change of a connection's state (see DeviceConnectionState).
 */
public interface ConnectionStateChangeListener {

    /**
     * Passes the new state before the old one.
     */
    void stateChanged(HeadstartDeviceConnection connection, int newState, int oldState);
}
