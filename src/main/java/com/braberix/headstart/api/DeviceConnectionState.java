package com.braberix.headstart.api;

/**
 * Represents the connection state of an eft device.
 */
public class DeviceConnectionState {

    /** The connection has been created. */
    public static final int CREATED = 1;
    /** The connection is being established */
    public static final int CONNECTING = 2;
    /** The connection has been established */
    public static final int CONNECTED = 3;
    /** The connection has been disconnected */
    public static final int DISCONNECTED = 4;

    /**
     * Private so this class only holds the constants and is never instantiated.
     */
    private DeviceConnectionState(){}

}
