/*
 * Finds and opens Bluetooth links to terminals. connect takes the hardware address from a
 * descriptor built by describe, stops any running discovery, then opens an RFCOMM socket and wraps
 * its streams in a StreamRawConnection. The nested discovery either lists bonded devices or scans
 * for unbonded ones by registering itself as a broadcast receiver. During a scan found and
 * complete share the device list, the listener and the running flag.
 */
package com.braberix.headstart.spi.android.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.braberix.headstart.api.DeviceDescriptor;
import com.braberix.headstart.api.DeviceDiscoveryListener;
import com.braberix.headstart.api.HeadstartDeviceDiscovery;
import com.braberix.headstart.api.HeadstartOperationException;
import com.braberix.headstart.spi.DeviceManager;
import com.braberix.headstart.spi.SyncRawConnection;
import com.braberix.headstart.spi.android.StreamRawConnection;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

/**
 * Terminals reached over Bluetooth: discovery through the default adapter, links over an RFCOMM
 * serial-port socket.
 */
public class BluetoothDeviceManager implements DeviceManager {

    /**
     * Also stamped on every descriptor that describe builds.
     */
    public static final String DEVICE_TYPE = "BT";

    /**
     * Descriptor attributes: the device's hardware address and its bond state.
     */
    public static final String ATTRIBUTE_ADDRESS = "Address";
    public static final String ATTRIBUTE_STATE = "State";

    /**
     * The standard Serial Port Profile UUID; the RFCOMM socket is opened on the service record
     * carrying it.
     */
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final Context context;

    public BluetoothDeviceManager(Context context) {
        this.context = context;
    }

    @Override
    public String getSupportedDeviceType() {
        return DEVICE_TYPE;
    }

    @Override
    public HeadstartDeviceDiscovery getDeviceDiscovery() {
        return new BluetoothDeviceDiscovery(context);
    }

    @Override
    public SyncRawConnection connect(String name) throws HeadstartOperationException {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public SyncRawConnection connect(DeviceDescriptor descriptor) throws HeadstartOperationException {
        // Throws before the descriptor is checked when the device has no Bluetooth adapter.
        BluetoothAdapter adapter = defaultAdapter();
        String address = descriptor.getAttribute(ATTRIBUTE_ADDRESS);
        // checkBluetoothAddress accepts only the upper-case colon-separated form, such as
        // 00:11:22:AA:BB:CC.
        if (address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            throw new HeadstartOperationException("Invalid device descriptor " + descriptor);
        }
        // Declared outside the try, so a socket created before connect fails can still be closed.
        BluetoothSocket socket = null;
        try {
            socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
            // A running discovery slows the connection down.
            adapter.cancelDiscovery();
            socket.connect();
            return new StreamRawConnection(socket.getInputStream(), socket.getOutputStream(), socket);
        } catch (IOException | SecurityException e) {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                    // the connect failure is what counts
                }
            }
            throw new HeadstartOperationException("Error connecting to " + address, e);
        }
    }

    static BluetoothAdapter defaultAdapter() throws HeadstartOperationException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            throw new HeadstartOperationException("Bluetooth not available");
        }
        return adapter;
    }

    /**
     * The display name falls back to the address when the device reports none. The bond state is
     * stored as its decimal int, so readers of ATTRIBUTE_STATE must parse it back.
     */
    static DeviceDescriptor describe(BluetoothDevice device) {
        String name = device.getName();
        DeviceDescriptor descriptor = new DeviceDescriptor(DEVICE_TYPE, name != null ? name : device.getAddress());
        descriptor.setAttribute(ATTRIBUTE_ADDRESS, device.getAddress());
        descriptor.setAttribute(ATTRIBUTE_STATE, Integer.toString(device.getBondState()));
        return descriptor;
    }

    /**
     * Without a scan it reports the bonded devices at once; with a scan it reports each new device
     * the adapter finds, until the adapter's discovery finishes or stop() ends it. Devices are told
     * apart by their address.
     */
    public static class BluetoothDeviceDiscovery extends BroadcastReceiver implements HeadstartDeviceDiscovery {

        private final Context context;
        /**
         * One descriptor per address for the current run. It is cleared at each discoverDevices
         * call and copied before being handed out, so a caller's Vector does not change as a scan
         * goes on.
         */
        private final Vector<DeviceDescriptor> devices = new Vector<DeviceDescriptor>();
        private DeviceDiscoveryListener listener;
        private BluetoothAdapter adapter;
        /**
         * True from registering the receiver until complete first runs. It is read and written
         * under the instance lock, so complete acts once even when the finished broadcast and
         * stop() race.
         */
        private boolean running;

        public BluetoothDeviceDiscovery(Context context) {
            this.context = context;
        }

        @Override
        public String getSupportedDeviceType() {
            return DEVICE_TYPE;
        }

        @Override
        public Vector discoverDevices(DeviceDiscoveryListener listener, boolean scan) throws HeadstartOperationException {
            adapter = defaultAdapter();
            this.listener = listener;
            devices.clear();
            try {
                Set<BluetoothDevice> bonded = adapter.getBondedDevices();
                // Bonded devices are reported only without a scan; a scan reports only unbonded
                // ones (see onReceive).
                if (bonded != null && !scan) {
                    for (BluetoothDevice device : bonded) {
                        found(device);
                    }
                }
                if (scan) {
                    IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                    filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                    // Registered before startDiscovery so that no found or finished broadcast is
                    // missed.
                    context.registerReceiver(this, filter);
                    synchronized (this) {
                        running = true;
                    }
                    // If the adapter refuses to start, complete unregisters the receiver and
                    // reports the end at once.
                    if (!adapter.startDiscovery()) {
                        complete();
                    }
                } else {
                    // Without a scan the end is reported before returning, with its own copy of
                    // the list.
                    listener.onDiscoveryCompleted(this, new Vector<DeviceDescriptor>(devices));
                }
            } catch (SecurityException e) {
                // Bluetooth calls throw SecurityException when permission is missing; that becomes
                // the library's checked failure.
                throw new HeadstartOperationException("Bluetooth permission missing", e);
            }
            return new Vector<DeviceDescriptor>(devices);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits only two actions, so anything else is the discovery-finished
            // broadcast.
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null && device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    found(device);
                }
            } else {
                complete();
            }
        }

        @Override
        public void stop() {
            // Null if discoverDevices never ran; complete then returns at once because running is
            // false.
            if (adapter != null) {
                adapter.cancelDiscovery();
            }
            complete();
        }

        private void found(BluetoothDevice device) {
            // Linear search by address, so a device reported twice in one scan is announced once.
            for (DeviceDescriptor known : devices) {
                if (device.getAddress().equals(known.getAttribute(ATTRIBUTE_ADDRESS))) {
                    return;
                }
            }
            DeviceDescriptor descriptor = describe(device);
            devices.addElement(descriptor);
            listener.onDeviceFound(this, descriptor);
        }

        /**
         * Only the flag check and reset are under the lock. Unregistering and the final callback
         * come after the flag is false, so any second call returns early.
         */
        private void complete() {
            synchronized (this) {
                if (!running) {
                    return;
                }
                running = false;
            }
            context.unregisterReceiver(this);
            listener.onDiscoveryCompleted(this, new Vector<DeviceDescriptor>(devices));
        }
    }
}
