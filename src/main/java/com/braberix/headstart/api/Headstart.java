package com.braberix.headstart.api;

import java.util.Vector;

/**
 * Braberix EFT library entry point.  For information about possible protocols and devices, see 
 * Headstart.getSupportedProtocols() and Headstart.getSupportedDeviceTypes() methods.
 * 
 * @see #getSupportedProtocols()
 * @see #getSupportedDeviceTypes()
 */
public interface Headstart {

    /**
     * Returns a string with the Headstart API version
     * 
     * @return the version string.
     */
    public String getVersion();

    /**
     * Returns a string with the Headstart API name
     * 
     * @return the name.
     */
    public String getName();

    /**
     * Returns the supported eft device protocols.
     * 
     * @return a Vector containing the supported protocols.
     * @throws HeadstartOperationException If there was an error getting the protocol list.
     */
    public Vector getSupportedProtocols() throws HeadstartOperationException;

    /**
     * Returns the supported eft device types.The possible device types are enumerated in the
     * DeviceDescriptor.DEVICE_TYPE_* attributes.
     * 
     * @return a Vector of strings containing the supported device types.
     * @throws HeadstartOperationException If there was an error getting the device type list.
     */
    public Vector getSupportedDeviceTypes() throws HeadstartOperationException;

    /**
     * Returns a HeadstartDeviceDiscovery instance to discover devices of the supported type. see getSupportedDeviceTypes
     * for more information on supported devices.
     * 
     * @param deviceType
     *            the type of the device to be discovered.
     * @return a HeadstartDeviceDiscovery instance.
     * @throws HeadstartOperationException If the desired device discovery can not be returned.
     */
    public HeadstartDeviceDiscovery getDeviceDiscovery(final String deviceType) throws HeadstartOperationException;

    /**
     * Returns an <code>HeadstartDeviceConnection</code> representing a connection to the eft device.
     * 
     * @param deviceType
     *            the eft device type. (Ex. COM port, Serial Port, Bluetooth, etc)
     * @param deviceName
     *            the user friendly device name.
     * @param protocol
     *            the eft device protocol
     * @param machineCurrency
     *            the machine's default currency.
     * @return an <code>HeadstartDeviceConnection</code> instance.
     * @throws HeadstartOperationException If there is an error opening the eft device connection.
     * 
     */
    public HeadstartDeviceConnection openDeviceConnection(String deviceType, String deviceName, String protocol,
        byte[] machineCurrency)
            throws HeadstartOperationException;
    
    /**
     * Returns an HeadstartDeviceConnection representing a connection to the eft device described by a DeviceDescriptor.
     * 
     * @param deviceDescriptor
     *            the descriptor of the eft device.
     * @param protocol
     *            the eft device protocol
     * @param machineCurrency
     *            the machine's default currency.
     * @return an <code>HeadstartDeviceConnection</code> instance.
     * @throws HeadstartOperationException If there is an error opening the eft device connection.
     * 
     */
    public HeadstartDeviceConnection openDeviceConnection(DeviceDescriptor deviceDescriptor,String protocol, byte[] machineCurrency )throws HeadstartOperationException;
    
 }
