/*
 * Robolectric tests of the application's screens against a running HeadstartService: the device
 * list, the connection progress dialog, the signature dialog and the Bluetooth dialog. Each test
 * commits the simulator preferences and creates the service through a ServiceHost, builds the
 * activity with a controller, and then clicks its views or sends it broadcasts. It checks texts,
 * visibility, the finishing state and the service's state or broadcasts. Controllers are paused,
 * stopped and destroyed after use.
 */
package com.braberix.headstart.android.ui;

import static com.braberix.headstart.android.HeadstartService.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.braberix.headstart.R;
import com.braberix.headstart.android.ParcelDeviceDescriptor;
import com.braberix.headstart.android.ServiceHost;
import com.braberix.headstart.api.DeviceDescriptor;
import com.braberix.headstart.api.SignatureVerificationException;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private ServiceHost host;

    @Before
    public void setUp() {
        // The screens and the service's discovery make Bluetooth calls that need the connect and
        // scan permissions, so both are granted before any test starts.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    }

    /**
     * The preferences are committed before the host creates the service, so the simulator flag and
     * delay apply from its creation. The host records only the listed actions.
     */
    private void startService(boolean simulator, String delay) {
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication()).edit()
                .putBoolean(PREFERENCE_SIMULATION_MODE, simulator).putString(PREFERENCE_SIMULATOR_DELAY, delay).commit();
        host = new ServiceHost(BROADCAST_DEVICE_FOUND, BROADCAST_DISCOVERY_FINISHED, BROADCAST_CONNECTION_STATE_CHANGE,
                ACTION_VERIFY_SIGNATURE, BACK_ACTION_BLUETOOTH);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String row(ListView list, int position) {
        // Rows come from the adapter's items as text, in the form name, newline, address.
        return String.valueOf(list.getAdapter().getItem(position));
    }

    @Test
    public void deviceListShowsPairedAndNewReadersAndReturnsThePickedOne() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        // The simulator is off, so discovery goes through the Bluetooth adapter enabled just
        // above.
        startService(false, "0");

        // No bonded reader: the paired list says so.
        ActivityController<DeviceListActivity> empty = Robolectric.buildActivity(DeviceListActivity.class).setup();
        // Setting up the activity starts a discovery, and its end is awaited before the lists are
        // read.
        host.await(BROADCAST_DISCOVERY_FINISHED);
        idle();
        ListView none = empty.get().findViewById(R.id.paired_devices);
        // With no bonded reader, the paired list shows a single placeholder row.
        assertEquals("No paired card readers", row(none, 0));
        assertEquals("Select a card reader", empty.get().getTitle().toString());
        empty.pause().stop().destroy();
        host.broadcasts.clear();

        BluetoothDevice paired = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(paired).setName("Reader A");
        shadowOf(paired).setBondState(BluetoothDevice.BOND_BONDED);
        // The bonded devices are set before the next activity is built, so that activity lists the
        // reader as paired.
        shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(paired)));
        ActivityController<DeviceListActivity> controller = Robolectric.buildActivity(DeviceListActivity.class).setup();
        DeviceListActivity activity = controller.get();
        assertEquals("Scan for card readers", text(activity, R.id.button_scan));
        host.await(BROADCAST_DISCOVERY_FINISHED);
        idle();
        ListView pairedList = activity.findViewById(R.id.paired_devices);
        assertEquals("Reader A\n00:11:22:33:44:55", row(pairedList, 0));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.title_paired_devices).getVisibility());
        assertEquals("Paired card readers", text(activity, R.id.title_paired_devices));

        // Scanning finds a reader that is not paired.
        Button scan = activity.findViewById(R.id.button_scan);
        scan.performClick();
        // The scan click hides the button, retitles the screen and shows the header for new
        // devices.
        assertEquals(View.GONE, scan.getVisibility());
        assertEquals("Scanning for card readers…", activity.getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.title_new_devices).getVisibility());
        BluetoothDevice other = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
        shadowOf(other).setName("Reader B");
        // The service's discovery task starts the adapter's scan in the background.
        while (!adapter.isDiscovering()) {
            Thread.sleep(10);
        }
        // The platform's found broadcast is sent by hand, and the service relays it as
        // BROADCAST_DEVICE_FOUND, which adds the row to the new-devices list.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
        idle();
        host.await(BROADCAST_DEVICE_FOUND, i -> ((ParcelDeviceDescriptor) i.getParcelableExtra(EXTRA_REMOTE_DEVICE))
                .getResult().getName().equals("Reader B"));
        idle();
        ListView newList = activity.findViewById(R.id.new_devices);
        assertEquals("Reader B\n66:77:88:99:AA:BB", row(newList, 0));

        // Picking a paired row finishes the activity with RESULT_OK and returns the reader as a
        // parcelled descriptor of type BT, with its address under "Address".
        shadowOf(pairedList).performItemClick(0);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        DeviceDescriptor picked = ((ParcelDeviceDescriptor) shadowOf(activity).getResultIntent()
                .getParcelableExtra(DeviceListActivity.EXTRA_DEVICE)).getResult();
        assertEquals("BT", picked.getType());
        assertEquals("Reader A", picked.getName());
        assertEquals("00:11:22:33:44:55", picked.getAttribute("Address"));
        controller.pause().stop().destroy();
    }

    @Test
    public void connectionProgressShowsTheConnectAndClosesWhenItEnds() throws Exception {
        // A 1500 ms simulator delay keeps the connect running while the dialog is open.
        startService(true, "1500");
        DeviceDescriptor reader = new DeviceDescriptor("BT", "btspp://device1");
        Intent intent = new Intent(host.app, ConnectionProgressActivity.class)
                .putExtra(EXTRA_REMOTE_DEVICE, new ParcelDeviceDescriptor(reader));
        // The connect starts before the dialog opens, and the dialog closes itself when state 3 is
        // broadcast.
        host.service().connectToDevice(reader, "EFT", null);
        ActivityController<ConnectionProgressActivity> controller = Robolectric.buildActivity(ConnectionProgressActivity.class, intent).setup();
        ConnectionProgressActivity activity = controller.get();
        assertEquals("Card reader", text(activity, R.id.alertTitle));
        assertEquals("Connecting to the card reader…", text(activity, R.id.message));
        assertEquals("Cancel", text(activity, R.id.cancelButton));
        assertEquals(R.drawable.icon, shadowOf(((ImageView) activity.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
        host.await(BROADCAST_CONNECTION_STATE_CHANGE, i -> i.getIntExtra(EXTRA_PED_STATE, 0) == 3);
        idle();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();

        // Cancel while the reader is still connecting.
        host.service().disconnectFromDevice();
        host.broadcasts.clear();
        host.service().connectToDevice(reader, "EFT", null);
        // 200 ms into the 1500 ms delay the connect is still in state 2, and the dialog's cancel
        // turns it to 4.
        Thread.sleep(200);
        ActivityController<ConnectionProgressActivity> cancelled = Robolectric.buildActivity(ConnectionProgressActivity.class, intent).setup();
        assertEquals(2, host.service().getCurrentConnectionState());
        cancelled.get().findViewById(R.id.cancelButton).performClick();
        assertTrue(cancelled.get().isFinishing());
        assertEquals(4, host.service().getCurrentConnectionState());
        cancelled.pause().stop().destroy();

        // An error closes it too.
        ActivityController<ConnectionProgressActivity> failed = Robolectric.buildActivity(ConnectionProgressActivity.class, intent).setup();
        // An error broadcast without extras is enough to close the dialog.
        failed.get().sendBroadcast(new Intent(BROADCAST_ERROR));
        idle();
        assertTrue(failed.get().isFinishing());
    }

    /** A connection thread waiting in the service for the merchant's decision on the signature. */
    private Thread awaitSignature(Boolean[] outcome, String timeout) throws Exception {
        // Connects first, then calls verifySignature on its own thread, because the call blocks
        // until the dialog answers. The thread stores true when the call returns and false when it
        // throws SignatureVerificationException, and a null timeout selects the overload without
        // one.
        host.service().connectToDevice(new DeviceDescriptor("BT", "btspp://device1"), "EFT", null);
        host.await(BROADCAST_CONNECTION_STATE_CHANGE, i -> i.getIntExtra(EXTRA_PED_STATE, 0) == 3);
        Thread connection = new Thread(() -> {
            try {
                if (timeout == null) {
                    host.service().verifySignature(null, "<p>Sale <b>12.50</b></p>");
                } else {
                    host.service().verifySignature(null, "<p>Sale <b>12.50</b></p>", Integer.parseInt(timeout));
                }
                outcome[0] = true;
            } catch (SignatureVerificationException e) {
                outcome[0] = false;
            }
        });
        connection.start();
        host.await(ACTION_VERIFY_SIGNATURE);
        Thread.sleep(100);
        return connection;
    }

    private ActivityController<SignatureDialogActivity> signatureDialog() throws Exception {
        // The dialog is started with the verify broadcast's extras, which carry the receipt text
        // it shows.
        Intent broadcast = host.await(ACTION_VERIFY_SIGNATURE);
        Intent intent = new Intent(host.app, SignatureDialogActivity.class).putExtras(broadcast.getExtras());
        ActivityController<SignatureDialogActivity> controller = Robolectric.buildActivity(SignatureDialogActivity.class, intent).setup();
        idle();
        return controller;
    }

    @Test
    public void signatureDialogAcceptsDeclinesOrTimesOut() throws Exception {
        startService(true, "0");
        Boolean[] outcome = new Boolean[1];
        Thread connection = awaitSignature(outcome, null);
        ActivityController<SignatureDialogActivity> dialog = signatureDialog();
        // The receipt's HTML is rendered, so the message holds only its text.
        assertEquals("Sale 12.50", text(dialog.get(), R.id.message).trim());
        assertEquals("Signature OK", text(dialog.get(), R.id.button1));
        assertEquals("Decline", text(dialog.get(), R.id.button2));
        // Pressing Signature OK lets verifySignature return, and the dialog finishes.
        dialog.get().findViewById(R.id.button1).performClick();
        connection.join(5000);
        assertTrue(outcome[0]);
        assertTrue(dialog.get().isFinishing());

        host.broadcasts.clear();
        connection = awaitSignature(outcome, null);
        dialog = signatureDialog();
        // Pressing Decline makes verifySignature throw, so the outcome is false.
        dialog.get().findViewById(R.id.button2).performClick();
        connection.join(5000);
        assertFalse(outcome[0]);

        host.broadcasts.clear();
        outcome[0] = null;
        connection = awaitSignature(outcome, "5");
        dialog = signatureDialog();
        // With a 5 second timeout, 4 seconds of looper time leave the dialog open. The next 2
        // seconds pass the timeout, which declines the signature and closes the dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(dialog.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        connection.join(5000);
        assertFalse(outcome[0]);
        assertTrue(dialog.get().isFinishing());

        // Answered before its timeout, the closed dialog's timer does nothing.
        host.broadcasts.clear();
        connection = awaitSignature(outcome, "10");
        dialog = signatureDialog();
        dialog.get().findViewById(R.id.button1).performClick();
        connection.join(5000);
        dialog.pause().stop().destroy();
        // Ten seconds of looper time pass the 10 second timer after the dialog is destroyed, and
        // the outcome stays true.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(outcome[0]);
    }

    @Test
    public void bluetoothDialogTurnsBluetoothOnOrLeavesIt() throws Exception {
        startService(true, "0");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ActivityController<BluetoothDialogActivity> controller = Robolectric.buildActivity(BluetoothDialogActivity.class).setup();
        BluetoothDialogActivity activity = controller.get();
        assertEquals("Bluetooth", text(activity, R.id.alertTitle));
        assertEquals("The card reader needs Bluetooth. Turn Bluetooth on?", text(activity, R.id.message));
        assertEquals("Yes", text(activity, R.id.button1));
        assertEquals("No", text(activity, R.id.button2));
        // Yes turns the adapter on. The dialog closes only when the STATE_ON broadcast, sent here
        // by hand, arrives.
        activity.findViewById(R.id.button1).performClick();
        assertTrue(adapter.isEnabled());
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        idle();
        // After it is destroyed, the dialog reports BACK_RESULT_OK through BACK_ACTION_BLUETOOTH.
        assertEquals(BACK_RESULT_OK, host.await(BACK_ACTION_BLUETOOTH).getIntExtra(EXTRA_BACK_RESULT, -1));

        host.broadcasts.clear();
        ActivityController<BluetoothDialogActivity> off = Robolectric.buildActivity(BluetoothDialogActivity.class,
                new Intent(host.app, BluetoothDialogActivity.class).putExtra(BluetoothDialogActivity.EXTRA_TURN_OFF, true)).setup();
        assertEquals("Turn Bluetooth off?", text(off.get(), R.id.message));
        // No leaves the adapter as it is and closes the dialog.
        off.get().findViewById(R.id.button2).performClick();
        assertTrue(off.get().isFinishing());
        off.pause().stop().destroy();
        idle();
        // The state it found, on, is what it reports.
        assertEquals(BACK_RESULT_OK, host.await(BACK_ACTION_BLUETOOTH).getIntExtra(EXTRA_BACK_RESULT, -1));
    }
}
