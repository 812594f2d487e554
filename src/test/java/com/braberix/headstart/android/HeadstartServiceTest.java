/*
 * Robolectric tests that drive HeadstartService through a ServiceHost, which collects its
 * broadcasts. By default the simulator is on, with a simulator delay of 0. Each test calls the
 * service, then waits with the host's await, which idles the main looper until a matching
 * broadcast arrives. It then checks broadcast extras, preferences, notification text and the
 * service's getters. Connection state 3 goes with the "Connected to the card reader" notification
 * and 4 with "Not connected". A transaction ends with a result broadcast followed by a log
 * download, and finished waits for both before the next request starts.
 */
package com.braberix.headstart.android;

import static com.braberix.headstart.android.HeadstartService.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.braberix.headstart.api.DeviceDescriptor;
import com.braberix.headstart.api.FinancialTransactionResult;
import com.braberix.headstart.api.android.AndroidHeadstart;
import com.braberix.headstart.eft.DeviceState;
import com.braberix.headstart.pc.simulator.MockHeadstart;
import com.braberix.headstart.spi.ConnectionTimeoutException;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HeadstartServiceTest {

    /**
     * The host's receiver records only intents whose action is listed here, so every action a test
     * awaits or counts must be in this array.
     */
    private static final String[] ACTIONS = {BROADCAST_CONNECTION_STATE_CHANGE, BROADCAST_TRANSACTION_STATE_CHANGE,
        BROADCAST_FINANCIAL_TRANSACTION_FINISHED, BROADCAST_XML_COMMAND_REQUEST_FINISHED, BROADCAST_OPERATION_CANCEL,
        BROADCAST_ERROR, BROADCAST_DEVICE_FOUND, BROADCAST_DISCOVERY_FINISHED, ACTION_VERIFY_SIGNATURE, ACTION_HANDLE_TIMEOUT};

    private ServiceHost host;
    private HeadstartService service;
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        // commit writes synchronously, so the simulator flag and delay are in place before the
        // host creates the service, which picks its headstart from them.
        preferences = PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication());
        preferences.edit().putBoolean(PREFERENCE_SIMULATION_MODE, true).putString(PREFERENCE_SIMULATOR_DELAY, "0").commit();
        host = new ServiceHost(ACTIONS);
        // The controller has already created the service, so this is the same instance a binding
        // app later receives.
        service = host.service();
    }

    private String notificationText() {
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<android.app.Notification> all = shadowOf(manager).getAllNotifications();
        // Returns the text of the first posted notification, or null when none is shown.
        return all.isEmpty() ? null : String.valueOf(all.get(0).extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
    }

    /**
     * Unwraps the parcelled device state of a transaction-state broadcast to its numeric state.
     */
    private static int state(Intent intent) {
        return ((ParcelDeviceState) intent.getParcelableExtra(EXTRA_TRANSACTION_STATE)).getResult().getState();
    }

    private static FinancialTransactionResult result(Intent intent) {
        return ((ParcelFinancialTransactionResult) intent.getParcelableExtra(EXTRA_FINANCIAL_RESULT)).getResult();
    }

    private DeviceDescriptor connectSimulated() throws Exception {
        DeviceDescriptor device = new DeviceDescriptor("BT", "btspp://device1");
        // Earlier broadcasts are cleared so that an old state-3 intent cannot end the wait before
        // this connect has finished.
        host.broadcasts.clear();
        service.connectToDevice(device, "EFT", new byte[]{1});
        host.await(BROADCAST_CONNECTION_STATE_CHANGE, i -> i.getIntExtra(EXTRA_PED_STATE, 0) == 3);
        return device;
    }

    /** Waits for the transaction's result and for the log download that follows it. */
    private FinancialTransactionResult finished() throws Exception {
        FinancialTransactionResult result = result(host.await(BROADCAST_FINANCIAL_TRANSACTION_FINISHED));
        // The log download follows the result, so this waits for its finished state as well.
        host.await(BROADCAST_TRANSACTION_STATE_CHANGE, i -> state(i) == ADDITIONAL_DEVICE_STATE_DOWNLOADING_LOGS_FINISHED);
        // Polls until both flags drop, idling the looper so posted work runs. Clearing the
        // broadcasts afterwards leaves the next await only the next request's intents.
        while (service.isInTransaction() || service.isDownloadingLogs()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        host.broadcasts.clear();
        return result;
    }

    @Test
    public void anAppStartsBindsAndStopsTheService() throws Exception {
        boolean[] bound = new boolean[1];
        // Constructing the connection starts and binds the service, and the callback sets the flag
        // once the binding completes.
        HeadstartServiceConnection connection = new HeadstartServiceConnection(host.app, true, () -> bound[0] = true);
        // Idling delivers the binding, so the callback and getService see the service after this
        // line.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HeadstartService.class.getName(), shadowOf(host.app).getNextStartedService().getComponent().getClassName());
        assertTrue(bound[0]);
        assertSame(service, connection.getService());
        // On its first start the service stores default settings: currency 0826, connection type
        // BT and a 64-character key.
        assertEquals("0826", preferences.getString(PREFERENCE_DEFAULT_CURRENCY, null));
        assertEquals("BT", preferences.getString(PREFERENCE_CONNECTION_TYPE, null));
        assertEquals(64, preferences.getString(PREFERENCE_SS_KEY, "").length());
        assertEquals("Not connected", notificationText());

        // Unbinding with true asks the service to stop, and the host then destroys it; the
        // destroyed service leaves no status notification.
        connection.doUnbindService(true);
        assertTrue(host.stopRequested());
        assertNull(notificationText());
    }

    @Test
    public void simulatorModeChoosesTheHeadstartAndRefreshSwitches() {
        assertTrue(service.mHeadstart instanceof MockHeadstart);
        preferences.edit().putBoolean(PREFERENCE_SIMULATION_MODE, false).commit();
        // refresh rereads the changed preference and swaps the simulator for the Android
        // headstart.
        service.refresh();
        assertTrue(service.mHeadstart instanceof AndroidHeadstart);
    }

    @Test
    public void discoversTheDevicesOfTheConnectionType() throws Exception {
        // The simulator reports two Bluetooth devices, each also broadcast singly before discovery
        // finishes. With COM chosen it reports three COM devices.
        service.discoverDevices(false);
        Intent finished = host.await(BROADCAST_DISCOVERY_FINISHED);
        assertEquals(2, finished.getParcelableArrayExtra(EXTRA_REMOTE_DEVICE).length);
        long found = host.broadcasts.stream().filter(i -> BROADCAST_DEVICE_FOUND.equals(i.getAction())).count();
        assertEquals(2, found);
        host.broadcasts.clear();
        preferences.edit().putString(PREFERENCE_CONNECTION_TYPE, "COM").commit();
        service.discoverDevices(true);
        Parcelable[] com = host.await(BROADCAST_DISCOVERY_FINISHED).getParcelableArrayExtra(EXTRA_REMOTE_DEVICE);
        assertEquals(3, com.length);
        assertEquals("COM", ((ParcelDeviceDescriptor) com[0]).getResult().getType());
        service.stopDiscoverDevices();
    }

    @Test
    public void connectsDisconnectsAndReportsAFailingReaderLink() throws Exception {
        DeviceDescriptor device = connectSimulated();
        assertEquals(3, service.getCurrentConnectionState());
        // A successful connect remembers the device name and type as the last used ones.
        assertEquals("btspp://device1", preferences.getString(PREFERENCE_LAST_USED_NAME, null));
        assertEquals("BT", preferences.getString(PREFERENCE_LAST_USED_TYPE, null));
        assertEquals("Connected to the card reader", notificationText());
        assertSame(device, service.getConnectedDevice());
        service.disconnectFromDevice();
        // The disconnect reaches the broadcasts and the notification only after the looper runs
        // the posted work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, host.broadcasts.get(host.broadcasts.size() - 1).getIntExtra(EXTRA_PED_STATE, 0));
        assertEquals(4, service.getCurrentConnectionState());
        assertEquals("Not connected", notificationText());

        connectSimulated();
        host.broadcasts.clear();
        // Cancelling the connection process on a connected device also ends in state 4.
        service.cancelConnectionProccess();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, host.broadcasts.get(0).getIntExtra(EXTRA_PED_STATE, 0));

        // A connect cancelled during the simulator's delay ends disconnected, never connected.
        preferences.edit().putString(PREFERENCE_SIMULATOR_DELAY, "500").remove(PREFERENCE_LAST_USED_NAME).commit();
        // refresh applies the 500 ms simulator delay. Removing the last used name lets the check
        // below tell whether this connect recorded the device.
        service.refresh();
        host.broadcasts.clear();
        service.connectToDevice(device, "EFT", null);
        // 100 ms falls inside the 500 ms delay, so the cancel comes before the connect could
        // complete.
        Thread.sleep(100);
        service.cancelConnectionProccess();
        host.await(BROADCAST_ERROR);
        assertTrue(host.broadcasts.stream().noneMatch(i -> i.getIntExtra(EXTRA_PED_STATE, 0) == 3));
        assertNull(preferences.getString(PREFERENCE_LAST_USED_NAME, null));
        assertEquals(4, service.getCurrentConnectionState());

        // The reader link: no device daemon answers for the serial port.
        preferences.edit().putBoolean(PREFERENCE_SIMULATION_MODE, false).commit();
        service.refresh();
        host.broadcasts.clear();
        // With simulation off, the serial device goes through the real reader link, which fails.
        // State 4 is broadcast and the error mentions the serial port.
        service.connectToDevice(service.getSerialDevice(), "EFT", null);
        host.await(BROADCAST_CONNECTION_STATE_CHANGE, i -> i.getIntExtra(EXTRA_PED_STATE, 0) == 4);
        assertTrue(host.await(BROADCAST_ERROR).getStringExtra(EXTRA_ERROR_DESCRIPTION).contains("serial port"));
        assertNull(service.getConnectedDevice());
    }

    @Test
    public void runsTheDayOperationsAndAVoid() throws Exception {
        connectSimulated();
        service.startFinancialInitialization();
        // Financial initialisation, type 0, leaves no last transaction stored, while start of day,
        // type 5, is stored.
        assertEquals(0, finished().type);
        assertNull(service.getLastTransaction());
        service.startStartOfDayOperation();
        assertEquals(5, finished().type);
        assertEquals(5, service.getLastTransaction().type);
        service.setLastTransactionHandled();
        assertTrue(service.isLastTransactionHandled());
        service.startEndOfDayOperation(null);
        // An end of day started with null finishes with the status "Not processed".
        assertEquals("Not processed", finished().financialStatus);

        // A sale void has type 2. Here the simulator declines the sale void and approves the
        // refund void.
        service.startSaleVoidTransaction("000000000001", 1500, "0826", true);
        FinancialTransactionResult saleVoid = finished();
        assertEquals(2, saleVoid.type);
        assertEquals("Declined", saleVoid.financialStatus);
        service.startRefundVoidTransaction("000000000002", 700, "0840", true);
        assertEquals("Approved", finished().financialStatus);
    }

    @Test
    public void aSignedSaleWithReferencesIsBroadcastAndStored() throws Exception {
        connectSimulated();
        host.broadcasts.clear();
        // The two extra arguments come back as the result's customerReference and budgetNumber.
        service.startSaleTransaction(3000, "0826", true, "REF-1", "3");
        Intent verify = host.await(ACTION_VERIFY_SIGNATURE);
        assertTrue(verify.getStringExtra(EXTRA_MERCHANT_RECEIPT_TEXT).contains("Please sign"));
        assertEquals("Check the customer's signature", notificationText());
        List<Integer> states = new ArrayList<Integer>();
        // The list is copy-on-write, so iterating it here is allowed while the service is still
        // broadcasting.
        for (Intent intent : host.broadcasts) {
            if (BROADCAST_TRANSACTION_STATE_CHANGE.equals(intent.getAction())) {
                states.add(state(intent));
            }
        }
        // The exact order of transaction states up to the signature request is checked.
        assertEquals("[20, 21, 22, 24, 32, 33, 34, 35, 31]", states.toString());
        // The pause lets the service's transaction move past the verify broadcast before the
        // answer is given.
        Thread.sleep(100);
        service.signatureAccept("/signature.png");
        FinancialTransactionResult sale = finished();
        assertEquals("Approved", sale.financialStatus);
        assertEquals("REF-1", sale.customerReference);
        assertEquals("3", sale.budgetNumber);
        FinancialTransactionResult stored = service.getLastTransaction();
        assertEquals(sale.transactionId, stored.transactionId);
        assertEquals("REF-1", stored.customerReference);
        // The accepted signature's path is kept by the service, and the newly stored transaction
        // starts unhandled.
        assertEquals("/signature.png", service.getPath());
        assertFalse(service.isLastTransactionHandled());
        service.setLastTransactionHandled();
        assertTrue(service.isLastTransactionHandled());

        service.startSaleTransaction(3000, "0826", true);
        host.await(ACTION_VERIFY_SIGNATURE);
        Thread.sleep(100);
        // A declined signature gives a Declined result with the message "Signature is not valid".
        service.signatureDecline();
        FinancialTransactionResult declined = finished();
        assertEquals("Declined", declined.financialStatus);
        assertEquals("Signature is not valid", declined.statusMessage);
    }

    @Test
    public void refundsCarryTheirReferenceOrTheirError() throws Exception {
        connectSimulated();
        // The simulator declines this refund of 1000, and the reference still comes back in the
        // result.
        service.startRefundTransaction(1000, "0826", true, "R-7");
        FinancialTransactionResult refund = finished();
        assertEquals(3, refund.type);
        assertEquals("Declined", refund.financialStatus);
        assertEquals("R-7", refund.customerReference);

        // A refund of 2000 fails with error code 18. A log download still follows, and the error
        // is kept as the last transaction error.
        service.startRefundTransaction(2000, "0826", true);
        Intent error = host.await(BROADCAST_ERROR);
        assertEquals(18, error.getIntExtra(EXTRA_ERROR_CODE, 0));
        host.await(BROADCAST_TRANSACTION_STATE_CHANGE, i -> state(i) == ADDITIONAL_DEVICE_STATE_DOWNLOADING_LOGS_FINISHED);
        assertEquals(18, ((com.braberix.headstart.api.DeviceException) service.getLastTransactionError()).code);
    }

    @Test
    public void aRunningSaleIsCancelledAndRequestsDuringItAreDropped() throws Exception {
        connectSimulated();
        host.broadcasts.clear();
        service.startSaleTransaction(500, "0826", true);
        // Waiting for WAITING_CARD makes sure the sale is running before the two extra requests
        // are made.
        host.await(BROADCAST_TRANSACTION_STATE_CHANGE, i -> state(i) == DeviceState.WAITING_CARD);
        assertTrue(service.isInTransaction());
        // Both requests come while a transaction runs and are dropped: neither an XML result nor a
        // finished transaction is broadcast afterwards.
        service.getCardReaderStatus();
        service.startStartOfDayOperation();
        // Cancelling broadcasts the cancel, and the log download still follows.
        service.cancelFinancialTransaction();
        host.await(BROADCAST_OPERATION_CANCEL);
        host.await(BROADCAST_TRANSACTION_STATE_CHANGE, i -> state(i) == ADDITIONAL_DEVICE_STATE_DOWNLOADING_LOGS_FINISHED);
        assertTrue(host.broadcasts.stream().noneMatch(i -> BROADCAST_FINANCIAL_TRANSACTION_FINISHED.equals(i.getAction())
                || BROADCAST_XML_COMMAND_REQUEST_FINISHED.equals(i.getAction())));
    }

    @Test
    public void aTimeoutWaitsForTheAppsAnswer() throws Exception {
        connectSimulated();
        // A transaction is waiting for the card when the reader stops answering.
        DeviceState waiting = new DeviceState(DeviceState.WAITING_CARD, "Waiting for card", true);
        service.mDeviceState = waiting;
        boolean[] answers = new boolean[2];
        for (int i = 0; i < 2; i++) {
            final int index = i;
            host.broadcasts.clear();
            // handleTimeout blocks its caller until the app answers, so it runs on a thread of its
            // own, and its return value lands in answers.
            Thread connection = new Thread(() -> answers[index] = service.handleTimeout(new ConnectionTimeoutException()));
            connection.start();
            host.await(ACTION_HANDLE_TIMEOUT);
            Thread.sleep(100);
            // While the service waits for the answer, it reports the handling-timeout state.
            assertEquals(ADDITIONAL_DEVICE_STATE_HANDLING_TIMEOUT, service.getDeviceState().getState());
            // The first round answers true and the second false. handleTimeout returns that
            // answer, and the state goes back to the saved waiting state, whose text is shown
            // again in the notification.
            service.timeoutHandleResult(index == 0);
            connection.join(5000);
            assertSame(waiting, service.getDeviceState());
            assertEquals("Waiting for card", notificationText());
        }
        assertTrue(answers[0]);
        assertFalse(answers[1]);
    }

    @Test
    public void xmlCommandsBroadcastAndStoreTheirResults() throws Exception {
        connectSimulated();
        // The order matches the XML result type each command produces: 0 reads the status, 1 sets
        // the Bluetooth name and 2 reads it back, so the name set at 1 is what 2 returns.
        Runnable[] commands = {service::getCardReaderStatus, () -> service.setCardReaderBTName("Till 2"),
            service::getCardReaderBTName, () -> service.setCardReaderOperatingMode("bt"),
            () -> service.setCardReaderLanguage("en"), () -> service.setCardReaderSystemTimeout(60),
            () -> service.setSignatureTimeout(30), () -> service.setCardReaderScreenTimeout(20)};
        for (int type = 0; type < commands.length; type++) {
            final int expected = type;
            host.broadcasts.clear();
            commands[type].run();
            Intent done = host.await(BROADCAST_XML_COMMAND_REQUEST_FINISHED);
            assertEquals(expected, ((ParcelXmlCommandResult) done.getParcelableExtra(EXTRA_XML_COMMAND_RESULT)).getResult().type);
            // Each command ends in the FINISHED state, and by then its result is stored as the
            // last XML result.
            host.await(BROADCAST_TRANSACTION_STATE_CHANGE, i -> state(i) == ADDITIONAL_DEVICE_STATE_FINISHED);
            assertEquals(expected, service.getLastXMLResults().type);
            if (expected == 2) {
                assertEquals("Till 2", service.getLastXMLResults().btInfo.bluetoothName);
            }
        }
        // The stored XML result stays unhandled until the app marks it.
        assertFalse(service.isLastXMLRequestHandled());
        service.setLastXMLCommandRequestHandled();
        assertTrue(service.isLastXMLRequestHandled());
    }

    @Test
    public void requestsWithoutAConnectionReportNotConnected() throws Exception {
        // With no connection, the sale and the status request each fail with the same
        // not-connected error, two errors in all.
        service.startSaleTransaction(100, "0826", true);
        service.getCardReaderStatus();
        shadowOf(Looper.getMainLooper()).idle();
        // No device is known, so no state change is broadcast; the error is.
        Intent error = host.await(BROADCAST_ERROR);
        assertEquals("Not connected to the card reader", error.getStringExtra(EXTRA_ERROR_DESCRIPTION));
        assertEquals(2, host.broadcasts.stream().filter(i -> BROADCAST_ERROR.equals(i.getAction())).count());
        assertEquals(4, service.getCurrentConnectionState());
    }

    @Test
    public void translationsComeFromTheArraysWithAFallback() {
        // Type and status codes map to strings from resource arrays, and a code outside them, such
        // as -1, falls back to "Unknown".
        assertEquals("Refund void", TranslationHelper.getTypeDescription(host.app, 4));
        assertEquals("Financial initialisation", TranslationHelper.getTypeDescription(host.app, 9));
        assertEquals("Declined", TranslationHelper.getTransactionStatusDescription(host.app, 2));
        assertEquals("Unknown", TranslationHelper.getTransactionStatusDescription(host.app, -1));
    }
}
