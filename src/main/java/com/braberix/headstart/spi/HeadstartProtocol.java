package com.braberix.headstart.spi;

import com.braberix.headstart.api.DeviceDescriptor;
import com.braberix.headstart.api.HeadstartDeviceConnection;
import com.braberix.headstart.api.HeadstartOperationException;

/**
 * Speaks one terminal protocol over the links a DeviceManager opens.
 */
public interface HeadstartProtocol {

    String getName();

    /**
     * Opens a terminal connection over a link from the given manager, using the shared secret.
     */
    HeadstartDeviceConnection openDeviceConnection(DeviceManager deviceManager, DeviceDescriptor descriptor,
            byte[] sharedSecret) throws HeadstartOperationException;
}
