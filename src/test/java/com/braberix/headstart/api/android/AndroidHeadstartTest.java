/*
 * Tests the Android entry point under Robolectric: how it describes itself, which device types and
 * protocols it accepts, serial-port discovery from shared preferences, Bluetooth discovery of
 * bonded and then scanned devices, and connections over a serial daemon and over Bluetooth. setUp
 * runs before each test. It grants the Bluetooth connect and scan permissions and then builds a
 * fresh AndroidHeadstart, so every discovery and connection in a test runs with those permissions
 * held. Discovery results pass through one shared listener into the found and completed lists, and
 * the tests compare these lists as strings or vectors.
 */
package com.braberix.headstart.api.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.braberix.headstart.api.DeviceConnectionException;
import com.braberix.headstart.api.DeviceDescriptor;
import com.braberix.headstart.api.DeviceDiscoveryListener;
import com.braberix.headstart.api.HeadstartDeviceConnection;
import com.braberix.headstart.api.HeadstartDeviceDiscovery;
import com.braberix.headstart.api.HeadstartOperationException;
import com.braberix.headstart.heft.frames.FrameCodec;
import com.braberix.headstart.heft.messages.MessageCodec;
import com.braberix.headstart.spi.android.AndroidBureauConnector;
import com.braberix.headstart.spi.android.bluetooth.BluetoothDeviceManager;
import com.braberix.headstart.spi.android.protocol.Mped400;
import com.braberix.headstart.spi.SyncRawConnection;
import com.braberix.headstart.spi.android.serial.SerialDeviceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import standin.DeviceDaemon;

@RunWith(RobolectricTestRunner.class)
public class AndroidHeadstartTest {

    private Application context;
    private AndroidHeadstart headstart;
    /**
     * Holds one "name address state" string per onDeviceFound call; an attribute the descriptor
     * lacks prints as "null", which the serial discovery test relies on.
     */
    private final List<String> found = new ArrayList<String>();
    /**
     * Gets the vector from each onDiscoveryCompleted call, so its size counts the discoveries that
     * have finished.
     */
    private final List<Vector> completed = new ArrayList<Vector>();

    private final DeviceDiscoveryListener listener = new DeviceDiscoveryListener() {
        public void onDeviceFound(HeadstartDeviceDiscovery discovery, DeviceDescriptor device) {
            found.add(device.getName() + " " + device.getAttribute("Address") + " " + device.getAttribute("State"));
        }

        public void onDiscoveryCompleted(HeadstartDeviceDiscovery discovery, Vector devices) {
            completed.add(devices);
        }
    };

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        headstart = new AndroidHeadstart(context);
    }

    @Test
    public void describesItselfAndRefusesUnknownTypesAndProtocols() throws Exception {
        assertEquals("AndroidHeadstart", headstart.getName());
        assertEquals("2.1.1", headstart.getVersion());
        assertEquals(Arrays.asList("EFT"), headstart.getSupportedProtocols());
        assertEquals(Arrays.asList("BT", "COM"), headstart.getSupportedDeviceTypes());
        // USB is not among the supported device types, so discovery for it is refused with an
        // operation exception.
        assertThrows(HeadstartOperationException.class, () -> headstart.getDeviceDiscovery("USB"));
        // The two refusals differ: an unknown protocol name raises IllegalArgumentException, while
        // a known protocol with an unknown device type raises HeadstartOperationException.
        assertThrows(IllegalArgumentException.class,
                () -> headstart.openDeviceConnection(new DeviceDescriptor("COM", "COM1"), "XYZ", null));
        assertThrows(HeadstartOperationException.class,
                () -> headstart.openDeviceConnection(new DeviceDescriptor("USB", "u"), "EFT", null));
        // Opening a connection does not connect it; the new connection reports state 1, the same
        // state the Mped400 tests see before connect().
        HeadstartDeviceConnection created = headstart.openDeviceConnection(new DeviceDescriptor("BT", "b"), "EFT", null);
        assertEquals(1, created.getState());
    }

    @Test
    public void discoversTheSerialPortFromThePreferences() throws Exception {
        // commit() writes synchronously, so the discovery on the next line reads these values.
        // Port "3" becomes the name "COM3", baud rate "7" passes through unchanged, and
        // number_of_bits, which is never stored, comes out as "8".
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("com_port", "3").putString("baud_rate", "7").commit();
        Vector devices = headstart.getDeviceDiscovery("COM").discoverDevices(listener, false);
        assertEquals(1, devices.size());
        DeviceDescriptor com = (DeviceDescriptor) devices.get(0);
        assertEquals("COM3", com.getName());
        assertEquals("7", com.getAttribute("baud_rate"));
        assertEquals("8", com.getAttribute("number_of_bits"));
        // A serial descriptor carries no Address or State attribute, so both print as null.
        assertEquals("[COM3 null null]", found.toString());
        // The returned vector and the one handed to onDiscoveryCompleted have equal contents.
        assertEquals(devices, completed.get(0));
    }

    @Test
    public void discoversBondedThenScannedBluetoothDevices() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice paired = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(paired).setName("Reader A");
        shadowOf(paired).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(paired)));

        HeadstartDeviceDiscovery discovery = headstart.getDeviceDiscovery("BT");
        // With scanning off, only the bonded device is reported and completion fires once before
        // the call returns; the trailing 12 matches the BOND_BONDED state set above.
        assertEquals(1, discovery.discoverDevices(listener, false).size());
        assertEquals("[Reader A 00:11:22:33:44:55 12]", found.toString());
        assertEquals(1, completed.size());

        // A scan reports the new devices only, told apart by their address.
        found.clear();
        adapter.enable();
        discovery.discoverDevices(listener, true);
        // The third address repeats the first, so the scan must yield two found entries, not
        // three.
        for (String address : new String[]{"66:77:88:99:AA:BB", "66:77:88:99:AA:BC", "66:77:88:99:AA:BB"}) {
            BluetoothDevice other = ShadowBluetoothDevice.newInstance(address);
            shadowOf(other).setName("Reader B");
            context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
        }
        // Broadcasts are delivered on the main looper, and idling it runs the receivers;
        // completion has still not fired, because only ACTION_DISCOVERY_FINISHED ends the scan.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, completed.size());
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        // The scanned devices report 10, Android's BOND_NONE. Found was cleared before the scan
        // and the bonded reader is absent from the list, so a scan reports only what it finds.
        assertEquals("[Reader B 66:77:88:99:AA:BB 10, Reader B 66:77:88:99:AA:BC 10]", found.toString());
        assertEquals(2, completed.size());
        assertEquals(2, completed.get(1).size());

        // stop() ends a running scan.
        discovery.discoverDevices(listener, true);
        // stop() completes the running scan once; the second stop() adds no further completion.
        discovery.stop();
        assertEquals(3, completed.size());
        discovery.stop();
        assertEquals(3, completed.size());
    }

    @Test
    public void aSerialLinkThroughTheDeviceDaemonStopsWhereTheBlankFrameHeadersLeaveNoAnswer() throws Exception {
        // try-with-resources closes the daemon even when an assertion inside throws.
        try (DeviceDaemon daemon = new DeviceDaemon()) {
            // The descriptor comes from discovery, so it carries the attributes read from the
            // preferences.
            DeviceDescriptor com = (DeviceDescriptor) headstart.getDeviceDiscovery("COM").discoverDevices(listener, false).get(0);
            HeadstartDeviceConnection connection = new Mped400(new AndroidBureauConnector(context), new MessageCodec(),
                    new FrameCodec(), 1024, 3, 100, 1000, 1000, 1000)
                    .openDeviceConnection(new SerialDeviceManager(context), com, null);
            // The connect attempt throws and leaves state 4, the same state a disconnect reaches
            // in the Mped400 tests.
            assertThrows(DeviceConnectionException.class, connection::connect);
            assertEquals(4, connection.getState());
            // The port was set up as the preferences say, and the initialisation request went out on it.
            assertEquals(5, daemon.com(1).settings[5]);
            // ISO-8859-1 maps each byte to one char, so the bytes on the line become a string with
            // nothing lost.
            String sent = new String(daemon.com(1).sent(), "ISO-8859-1");
            assertTrue(sent, sent.startsWith("I000"));
            // split with limit -1 keeps trailing empty pieces, so pieces minus one counts every
            // "I000", including one at the very end; here there are three.
            assertEquals(3, sent.split("I000", -1).length - 1);
            assertTrue(!daemon.com(1).connected);

            // A saved speed the port does not take: the connect fails and the port is released.
            SerialDeviceManager manager = new SerialDeviceManager(context);
            // Baud rate "9" makes connect throw, and an open count of 0 shows the port was closed
            // again.
            com.setAttribute("baud_rate", "9");
            assertThrows(HeadstartOperationException.class, () -> manager.connect(com));
            assertEquals(0, daemon.openCount());
            // A write from an offset sends every byte from there on, in pieces of 256.
            com.setAttribute("baud_rate", "5");
            // Each byte holds its index mod 256, so a shifted or dropped byte changes the
            // comparison.
            byte[] data = new byte[700];
            for (int i = 0; i < data.length; i++) {
                data[i] = (byte) i;
            }
            // Records how much the daemon had already received, so only this write's bytes are
            // compared.
            int before = daemon.com(1).sent().length;
            SyncRawConnection link = manager.connect(com);
            // Offset 100 and length 600 cover indexes 100 to 699, the tail compared below; in
            // pieces of 256 that is 256, 256 and 88 bytes.
            link.write(data, 100, 600);
            link.close();
            byte[] onLine = daemon.com(1).sent();
            assertArrayEquals(Arrays.copyOfRange(data, 100, 700), Arrays.copyOfRange(onLine, before, onLine.length));
        }
    }

    @Test
    public void aBluetoothLinkStopsWhereTheBlankFrameHeadersLeaveNoAnswer() throws Exception {
        // The descriptor is built by hand with an address; this test registers no bonded devices.
        DeviceDescriptor reader = new DeviceDescriptor("BT", "Reader A");
        reader.setAttribute("Address", "00:11:22:33:44:55");
        // The first commit's frame codec, with short waits for the acknowledgment that cannot come.
        HeadstartDeviceConnection connection = new Mped400(new AndroidBureauConnector(context), new MessageCodec(),
                new FrameCodec(), 1024, 3, 100, 1000, 1000, 1000)
                .openDeviceConnection(new BluetoothDeviceManager(context), reader, null);
        List<String> states = new ArrayList<String>();
        connection.setStateChangeListener((c, newState, oldState) -> states.add(oldState + ">" + newState));
        assertThrows(DeviceConnectionException.class, connection::connect);
        assertEquals(4, connection.getState());
        // connect moves the state from 1 to 2 and then straight to 4 when it throws, never
        // reaching 3.
        assertEquals("[1>2, 2>4]", states.toString());

        // A Bluetooth descriptor with no Address attribute opens, but its connect is refused, and
        // the connection still ends in state 4.
        DeviceDescriptor noAddress = new DeviceDescriptor("BT", "nameless");
        HeadstartDeviceConnection refused = headstart.openDeviceConnection(noAddress, "EFT", null);
        assertThrows(HeadstartOperationException.class, refused::connect);
        assertEquals(4, refused.getState());
    }
}
