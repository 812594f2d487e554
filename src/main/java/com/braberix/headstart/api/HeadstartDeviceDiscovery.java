package com.braberix.headstart.api;

import java.util.Vector;

/**
 * Handles the device discovery operation. The device discovery is asyncronous.
 * 
 * 
 */
public interface HeadstartDeviceDiscovery {

	/**
	 * Returns the device type this discovery supports.  These types are defined in the DeviceDescriptor
	 * 
	 * @return device type string which this discovery supports
	 */
	String getSupportedDeviceType();
	
    /**
     * Starts the discovery operation.  This operation is asyncronous, the listens is notified when devices are discovered
     * 
     * @param listener
     * @return devices
     */
    Vector discoverDevices(DeviceDiscoveryListener listener, boolean takeSnapshot)throws HeadstartOperationException;

    /**
     * Stops the discovery operation.
     */
    void stop();

}
