package com.braberix.headstart.api;

import java.util.Vector;

/**
 * Told of each device a discovery finds, then of its end with all devices found.
 */
public interface DeviceDiscoveryListener {

    void onDeviceFound(HeadstartDeviceDiscovery discovery, DeviceDescriptor device);

    /**
     * Gets every device reported through onDeviceFound.
     */
    void onDiscoveryCompleted(HeadstartDeviceDiscovery discovery, Vector devices);
}
