package com.braberix.headstart.spi;

import com.braberix.headstart.api.DeviceDescriptor;
import com.braberix.headstart.api.HeadstartDeviceDiscovery;
import com.braberix.headstart.api.HeadstartOperationException;

/**
 * Finds and opens the links of one device type ("BT", "COM").
 */
public interface DeviceManager {

    /**
     * The device type this manager handles, e.g. "BT".
     */
    String getSupportedDeviceType();

    HeadstartDeviceDiscovery getDeviceDiscovery();

    /**
     * Opens a link to a device picked by name.
     */
    SyncRawConnection connect(String name) throws HeadstartOperationException;

    SyncRawConnection connect(DeviceDescriptor descriptor) throws HeadstartOperationException;
}
