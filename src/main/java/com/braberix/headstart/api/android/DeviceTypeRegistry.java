/*
 * Holds a fixed table from device-type keys to device managers, filled once in the constructor
 * with "BT" for Bluetooth and "COM" for serial, each built with the given Context. Callers ask for
 * the sorted list of keys, for a type's discovery object, or for the manager itself.
 */
package com.braberix.headstart.api.android;

import android.content.Context;

import com.braberix.headstart.api.HeadstartDeviceDiscovery;
import com.braberix.headstart.api.HeadstartOperationException;
import com.braberix.headstart.spi.DeviceManager;
import com.braberix.headstart.spi.android.bluetooth.BluetoothDeviceManager;
import com.braberix.headstart.spi.android.serial.SerialDeviceManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class DeviceTypeRegistry {

    private final Context context;
    private Map<String,DeviceManager> deviceManagers;

    public DeviceTypeRegistry(Context context) {
        this.context = context;
        // The initial capacity of 2 matches the two managers registered next.
        deviceManagers = new HashMap<String, DeviceManager>(2);
        registerDeviceManagers();
    }

    private void registerDeviceManagers() {
        deviceManagers.put("BT", new BluetoothDeviceManager(context));
        deviceManagers.put("COM", new SerialDeviceManager(context));
    }

    public Vector<String> getDeviceTypes() {
        // Copies the key set and sorts it alphabetically, so callers get "BT" before "COM"
        // whatever order the HashMap keeps.
        Vector<String> deviceTypes = new Vector<String>(deviceManagers.keySet());
        Collections.sort(deviceTypes);
        return deviceTypes;
    }

    public HeadstartDeviceDiscovery getDeviceDiscovery(String deviceType) throws HeadstartOperationException {
        DeviceManager deviceManager =  deviceManagers.get(deviceType);
        // Any key not registered, including null or a differently cased "bt", yields null here and
        // is turned into an exception.
        if (deviceManager == null) {
            throw new HeadstartOperationException("Unsupported device type: " + deviceType);
        }
        return deviceManager.getDeviceDiscovery();
    }

    public DeviceManager getDeviceManager(String deviceType) throws HeadstartOperationException {
        DeviceManager deviceManager =  deviceManagers.get(deviceType);
        if (deviceManager == null) {
            throw new HeadstartOperationException("Unsupported device type: " + deviceType);
        }
        return deviceManager;
    }
}
