/*
 * Implements the Headstart entry point on Android by pairing one DeviceTypeRegistry, which
 * supplies device types, discovery and device managers, with a single Mped400 protocol instance;
 * both are built from the Context given to the constructor. Type and discovery queries go straight
 * to the registry. Opening a connection checks the requested protocol name against the one
 * protocol, looks up the device manager for the descriptor's type, and hands both to the protocol.
 */
package com.braberix.headstart.api.android;

import android.content.Context;

import com.braberix.headstart.api.DeviceDescriptor;
import com.braberix.headstart.api.Headstart;
import com.braberix.headstart.api.HeadstartDeviceConnection;
import com.braberix.headstart.api.HeadstartDeviceDiscovery;
import com.braberix.headstart.api.HeadstartOperationException;
import com.braberix.headstart.spi.DeviceManager;
import com.braberix.headstart.spi.HeadstartProtocol;
import com.braberix.headstart.spi.android.protocol.Mped400;
import com.braberix.util.Assert;

import java.util.Vector;

public class AndroidHeadstart implements Headstart {

    private static final String TAG = "AndroidHeadstart";
    private static final String VERSION = "2.1.1";

    public static final String PREFERENCE_CONNECTION_TYPE = "connection_type";

    private DeviceTypeRegistry deviceRegistry;
    private HeadstartProtocol protocol;

    public AndroidHeadstart(Context context) {
        deviceRegistry = new DeviceTypeRegistry(context);
        protocol = new Mped400(context);
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public String getVersion() {
        return VERSION;
    }

    @Override
    public Vector<String> getSupportedDeviceTypes() throws HeadstartOperationException {
        return deviceRegistry.getDeviceTypes();
    }

    @Override
    public Vector<String> getSupportedProtocols() throws HeadstartOperationException {
        Vector<String> list = new Vector<>();
        // The list always holds exactly one entry, the name of the Mped400 protocol created in the
        // constructor.
        list.add(protocol.getName());
        return list;
    }

    @Override
    public HeadstartDeviceDiscovery getDeviceDiscovery(String deviceType) throws HeadstartOperationException {
        return deviceRegistry.getDeviceDiscovery(deviceType);
    }

    @Override
    public HeadstartDeviceConnection openDeviceConnection(DeviceDescriptor deviceDescriptor, String protocolName, byte[] additionalOptions) throws HeadstartOperationException {

        // The check runs before the try block, so its outcome is not routed through the wrapping
        // below.
        Assert.areEqual(protocol.getName(), protocolName, "Unsupported protocol");

        try {
            DeviceManager deviceManager = deviceRegistry.getDeviceManager(deviceDescriptor.getType());
            return protocol.openDeviceConnection(deviceManager, deviceDescriptor, additionalOptions);
        } catch(Throwable t) {
            throw HeadstartOperationException.headstartOperationException(t);
        }
    }

    @Override
    public HeadstartDeviceConnection openDeviceConnection(String deviceType, String deviceAddress, String protocolName, byte[] additionalOptions) throws HeadstartOperationException  {

        // After the protocol-name check, the address-based variant always throws
        // UnsupportedOperationException.
        Assert.areEqual(protocol.getName(), protocolName, "Unsupported protocol");
        throw new UnsupportedOperationException("Not implemented");
    }

}
