/*
 * Tests a simulated payment-terminal host driven by scripted provider steps. It covers the host's
 * self-description and device discovery, the connection state sequence, how scripts pick an
 * outcome from operation, amount and currency, the financial and XML command operations, and
 * stopping or cancelling from another thread. Most tests share one host and the listener that
 * appends states, results and errors to events. The connection test expects a host to refuse a
 * second open connection while one is open, so parallel jobs each build their own host through
 * own().
 */
package com.braberix.headstart.pc.simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.braberix.headstart.api.DeviceDescriptor;
import com.braberix.headstart.api.DeviceDiscoveryListener;
import com.braberix.headstart.api.DeviceException;
import com.braberix.headstart.api.DeviceStateListener;
import com.braberix.headstart.api.FinancialTransactionCancelledException;
import com.braberix.headstart.api.FinancialTransactionResult;
import com.braberix.headstart.api.HeadstartDeviceConnection;
import com.braberix.headstart.api.HeadstartDeviceDiscovery;
import com.braberix.headstart.api.HeadstartOperationException;
import com.braberix.headstart.api.SignatureVerificationException;
import com.braberix.headstart.api.SignatureVerifier;
import com.braberix.headstart.api.XMLCommandListener;
import com.braberix.headstart.api.XMLCommandResult;
import com.braberix.headstart.eft.DeviceState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class MockHeadstartTest {

    /**
     * A copy-on-write list because parallel jobs call the listener from pool threads, and the
     * canceller thread polls it while a sale is still running.
     */
    private final List<Object> events = new CopyOnWriteArrayList<Object>();

    /**
     * Records, in arrival order, the state value of each device state, every completed result and
     * every transaction error, so later checks can look for state 19, WAITING_CARD or a specific
     * exception object.
     */
    private final DeviceStateListener listener = new DeviceStateListener() {
        public void onDeviceState(HeadstartDeviceConnection connection, DeviceState state) {
            events.add(state.getState());
        }

        public void onTransactionCompleted(HeadstartDeviceConnection connection, FinancialTransactionResult result) {
            events.add(result);
        }

        public void onTransactionError(HeadstartDeviceConnection connection, Throwable error) {
            events.add(error);
        }
    };

    /**
     * JUnit builds a new test instance for each test method, so each test starts with its own host
     * and an empty events list.
     */
    private final MockHeadstart headstart = new MockHeadstart(0, new Mped400SimulatorProvider());

    private HeadstartDeviceConnection connect() throws HeadstartOperationException {
        HeadstartDeviceConnection connection = headstart.openDeviceConnection("BT", "btspp://device1", "EFT", null);
        connection.connect();
        return connection;
    }

    /** The final step of the script the provider picks for an operation, amount and currency. */
    private static Simulation last(int operation, int amount, String currency) {
        Mped400SimulatorProvider provider = new Mped400SimulatorProvider();
        // A fresh context holding only the amount and currency, so the script choice depends on
        // just these two values and the operation.
        SimulationContext context = new SimulationContext();
        context.setAmount(amount);
        context.setCurrency(currency);
        provider.setSimulationContext(context);
        Simulation step = provider.simulate(operation);
        // Follows next() to the step that has no successor; its toString names the outcome, for
        // example FinancialResultSimulation(1, 2).
        while (step.next() != null) {
            step = step.next();
        }
        return step;
    }

    @Test
    public void describesItselfAndDiscoversItsDevices() throws Exception {
        assertEquals("Mped400SimulatorProvider", headstart.getName());
        assertEquals("2.0", headstart.getVersion());
        assertEquals("[EFT]", headstart.getSupportedProtocols().toString());
        // The supported types come back in no asserted order, so they are copied and sorted before
        // the string comparison; the raw List cast lets Collections.sort accept a List of Object.
        List<Object> types = new ArrayList<Object>(headstart.getSupportedDeviceTypes());
        Collections.sort((List) types);
        assertEquals("[BT, COM]", types.toString());
        // Discovery exists only for the supported types, so USB is refused.
        assertThrows(HeadstartOperationException.class, () -> headstart.getDeviceDiscovery("USB"));

        List<String> found = new ArrayList<String>();
        List<Vector> completed = new ArrayList<Vector>();
        // Collects the reported names and stops the discovery as soon as a COM device is reported.
        DeviceDiscoveryListener discoveryListener = new DeviceDiscoveryListener() {
            public void onDeviceFound(HeadstartDeviceDiscovery discovery, DeviceDescriptor device) {
                found.add(device.getName());
                // Stopping ends the reports; the completion still lists every device.
                if (device.getType().equals("COM")) {
                    discovery.stop();
                }
            }

            public void onDiscoveryCompleted(HeadstartDeviceDiscovery discovery, Vector devices) {
                completed.add(devices);
            }
        };
        // The BT run reports both Bluetooth devices; the names are sorted because the report order
        // is not part of the contract being checked.
        Vector bt = headstart.getDeviceDiscovery("BT").discoverDevices(discoveryListener, false);
        assertEquals(2, bt.size());
        Collections.sort(found);
        assertEquals("[btspp://device1, btspp://device2]", found.toString());
        found.clear();
        // The BT run added completed.get(0), so completed.get(1) belongs to this COM run; found
        // holds one name because the listener stopped after the first COM report.
        headstart.getDeviceDiscovery("COM").discoverDevices(discoveryListener, true);
        assertEquals(1, found.size());
        assertEquals(3, completed.get(1).size());
    }

    @Test
    public void opensConnectsAndDisconnectsOneConnectionAtATime() throws Exception {
        // An unknown address and an unknown protocol are both rejected before any connection is
        // opened.
        assertThrows(IllegalArgumentException.class, () -> headstart.openDeviceConnection("BT", "nobody", "EFT", null));
        assertThrows(IllegalArgumentException.class, () -> headstart.openDeviceConnection("BT", "btspp://device1", "X", null));
        HeadstartDeviceConnection connection = headstart.openDeviceConnection(new DeviceDescriptor("COM", "COM11"), "EFT", null);
        List<String> states = new ArrayList<String>();
        connection.setStateChangeListener((c, newState, oldState) -> states.add(oldState + ">" + newState));
        // State 1 is the freshly opened, unconnected connection; the trace later shows connect
        // moving 1 to 2 to 3 and disconnect moving 3 to 4.
        assertEquals(1, connection.getState());
        // Device information is refused until the connection is connected.
        assertThrows(IllegalStateException.class, connection::getDeviceInformation);
        // While this connection is open, the host refuses another even for a different COM port.
        assertThrows(IllegalStateException.class, () -> headstart.openDeviceConnection("COM", "COM1", "EFT", null));
        connection.connect();
        assertEquals(3, connection.getState());
        assertEquals("0000000000001", connection.getDeviceInformation().serialNumber);
        assertEquals(512, connection.getDeviceInformation().bufferSize);
        connection.disconnect();
        assertEquals("[1>2, 2>3, 3>4]", states.toString());
        // Disconnecting frees the simulator for the next connection.
        assertEquals(1, headstart.openDeviceConnection("COM", "COM1", "EFT", null).getState());
    }

    @Test
    public void scriptsPickTheirOutcomeByAmountAndCurrency() {
        // The later signed-sale receipt shows 3000 in this currency as 30.00 GBP.
        String gbp = "0826";
        // For operation 1 in GBP the result moves with the amount: 500 gives (1, 1), 1000 gives
        // (1, 2) and 2000 gives (18, 2).
        assertEquals("FinancialResultSimulation(1, 1)", last(1, 500, gbp).toString());
        assertEquals("FinancialResultSimulation(1, 2)", last(1, 1000, gbp).toString());
        assertEquals("FinancialResultSimulation(18, 2)", last(1, 2000, gbp).toString());
        assertEquals("FinancialResultSimulation(1, 2)", last(2, 1500, gbp).toString());
        assertEquals("FinancialResultSimulation(1, 1)", last(2, 1000, gbp).toString());
        assertEquals("FinancialResultSimulation(1, 2)", last(3, 1000, gbp).toString());
        // The same amount of 2000 ends operation 3 in an exception step instead of a result step.
        assertEquals("ExceptionSimulation(18)", last(3, 2000, gbp).toString());
        assertEquals("FinancialResultSimulation(1, 2)", last(4, 1500, "0978").toString());
        // Currency 0124 turns operation 1 at 500 into ExceptionSimulation(12), where GBP gave a
        // result, and a null currency does the same for operation 5.
        assertEquals("ExceptionSimulation(12)", last(1, 500, "0124").toString());
        assertEquals("ExceptionSimulation(12)", last(5, 0, null).toString());
        // Operations that carry no amount run in the default context's currency.
        Mped400SimulatorProvider provider = new Mped400SimulatorProvider();
        // Without setSimulationContext, operation 5's script still ends in a result.
        assertTrue(provider.simulate(5).toString().endsWith("FinancialResultSimulation(1, 4)"));
        // Checks that operation 1's script under the default context has no signature verification
        // step.
        assertTrue(provider.simulate(1).toString().contains("SignatureVerificationSimulation") == false);
    }

    private static void inParallel(java.util.concurrent.Callable<Object>... jobs) throws Exception {
        // One thread per job so every job runs at the same time; invokeAll returns only when all
        // of them have finished.
        java.util.concurrent.ExecutorService pool = java.util.concurrent.Executors.newFixedThreadPool(jobs.length);
        try {
            for (java.util.concurrent.Future<Object> future : pool.invokeAll(java.util.Arrays.asList(jobs))) {
                // get rethrows a failed job's exception wrapped in ExecutionException, failing the
                // test; it also makes each job's writes to shared arrays visible here.
                future.get();
            }
        } finally {
            // Shutdown sits in finally so the pool threads are released even when a job failed.
            pool.shutdown();
        }
    }

    /** A connected simulator of its own, for a job that runs beside others. */
    private static HeadstartDeviceConnection own() throws HeadstartOperationException {
        // A separate host per job, because one host refuses a second open connection.
        HeadstartDeviceConnection connection = new MockHeadstart(0, new Mped400SimulatorProvider())
                .openDeviceConnection("COM", "COM1", "EFT", null);
        connection.connect();
        return connection;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void runsTheFinancialOperationsToTheirResults() throws Exception {
        // Copy-on-write because the verifiers are called from the pool threads.
        List<String> signed = new CopyOnWriteArrayList<String>();
        // Records the receipt passed to the two-argument overload; the overload with a timeout
        // does nothing.
        SignatureVerifier accept = new SignatureVerifier() {
            public void verifySignature(HeadstartDeviceConnection c, String receipt) {
                signed.add(receipt);
            }

            public void verifySignature(HeadstartDeviceConnection c, String receipt, int timeout) {
            }
        };
        // Refuses every signature through the two-argument overload; the sale that uses it still
        // returns a result, which the checks below expect to be Declined.
        SignatureVerifier reject = new SignatureVerifier() {
            public void verifySignature(HeadstartDeviceConnection c, String receipt) throws SignatureVerificationException {
                throw new SignatureVerificationException();
            }

            public void verifySignature(HeadstartDeviceConnection c, String receipt, int timeout) {
            }
        };
        // Slots filled by the pool jobs: 0 signed sale, 1 rejected sale, 2 to 4 the day
        // operations, 5 the refund void, 6 the refund's exception.
        Object[] results = new Object[7];
        List<Integer> progress = new CopyOnWriteArrayList<Integer>();
        // The shared connection runs job 0 and the sequential calls after the parallel block;
        // every other job opens its own.
        HeadstartDeviceConnection connection = connect();
        inParallel(
            () -> results[0] = connection.sale(3000, "0826", true, "REF-9", "6", listener, accept, null),
            () -> results[1] = own().sale(3000, "0978", true, listener, reject, null),
            () -> {
                // Initialization, start of day and end of day run in order on one connection.
                HeadstartDeviceConnection day = own();
                results[2] = day.financialInitialization(listener);
                results[3] = day.startDay(listener);
                return results[4] = day.endDay(listener);
            },
            () -> results[5] = own().refundVoid("000000000001", 700, "0840", true, listener, accept, null),
            () -> {
                // The refund of 2000 in GBP fails with a DeviceException; catching it stores the
                // exception, and the check on events shows the listener also received the same
                // object.
                try {
                    return own().refund(2000, "0826", true, "R-1", listener, accept, null);
                } catch (DeviceException e) {
                    return results[6] = e;
                }
            },
            () -> {
                // The progress callback is expected to receive 1 and then 2.
                own().downloadDeviceLog(progress::add);
                return null;
            });

        FinancialTransactionResult signedSale = (FinancialTransactionResult) results[0];
        assertEquals(1, signedSale.type);
        assertEquals(1, signedSale.transactionStatus);
        assertEquals("Approved", signedSale.financialStatus);
        assertEquals("REF-9", signedSale.customerReference);
        assertEquals("6", signedSale.budgetNumber);
        assertEquals(3000, signedSale.authorizedAmount);
        // The receipt is passed as the failure message so a mismatch shows its full text.
        assertTrue(signedSale.merchantReceipt, signedSale.merchantReceipt.contains("30.00 GBP"));
        assertEquals(1, signed.size());
        assertTrue(signed.get(0), signed.get(0).contains("Please sign"));

        FinancialTransactionResult rejected = (FinancialTransactionResult) results[1];
        assertEquals("Declined", rejected.financialStatus);
        assertEquals("Signature is not valid", rejected.statusMessage);
        // The sale overload without reference arguments leaves customerReference null.
        assertNull(rejected.customerReference);

        assertEquals("Processed", ((FinancialTransactionResult) results[2]).financialStatus);
        assertEquals(0, ((FinancialTransactionResult) results[2]).type);
        assertEquals(5, ((FinancialTransactionResult) results[3]).type);
        assertEquals("Not processed", ((FinancialTransactionResult) results[4]).financialStatus);
        assertEquals(4, ((FinancialTransactionResult) results[5]).type);
        assertEquals("Approved", ((FinancialTransactionResult) results[5]).financialStatus);
        assertEquals(18, ((DeviceException) results[6]).code);
        assertTrue(events.contains(results[6]));
        assertTrue(events.contains(19));
        assertTrue(events.contains(DeviceState.WAITING_CARD));
        // The equality check also fixes the order in which the progress values arrived.
        assertEquals("[1, 2]", progress.toString());

        // A plain sale after one with references carries none.
        assertThrows(HeadstartOperationException.class, () -> connection.sale(0, "0826", true, "X", "1", listener, accept, null));
        // The currency that the scripts refuse makes the sale throw a DeviceException instead of
        // returning a result.
        assertThrows(DeviceException.class, () -> connection.sale(500, "0124", true, listener, accept, null));
        // The refused currency is the sale's own: the day operations run in the default one.
        assertEquals(5, connection.startDay(listener).type);
    }

    @Test
    public void aDiscoveryStoppedFromAnotherThreadEndsAtOnce() throws Exception {
        // A separate host, built with 300 as its first argument, so this test does not share the
        // common host.
        HeadstartDeviceDiscovery discovery = new MockHeadstart(300, new Mped400SimulatorProvider()).getDeviceDiscovery("COM");
        List<Object> found = new CopyOnWriteArrayList<Object>();
        // Discovery runs on its own thread; an exception is added to found so the main thread sees
        // it too.
        Thread running = new Thread(() -> {
            try {
                discovery.discoverDevices(new DeviceDiscoveryListener() {
                    public void onDeviceFound(HeadstartDeviceDiscovery d, DeviceDescriptor device) {
                        found.add(device);
                    }

                    public void onDiscoveryCompleted(HeadstartDeviceDiscovery d, Vector devices) {
                    }
                }, true);
            } catch (HeadstartOperationException e) {
                found.add(e);
            }
        });
        running.start();
        // Waits for the first device report so that stop lands while the discovery is still
        // running.
        while (found.isEmpty()) {
            Thread.sleep(5);
        }
        long start = System.currentTimeMillis();
        discovery.stop();
        // Stop must return within 150 ms even though the discovery is still in progress.
        assertTrue(System.currentTimeMillis() - start < 150);
        running.join();
        // Exactly one entry: one device was reported and no exception was raised.
        assertEquals(1, found.size());
    }

    @Test
    public void aRunningTransactionIsCancelledFromAnotherThread() throws Exception {
        HeadstartDeviceConnection connection = connect();
        Thread canceller = new Thread(() -> {
            try {
                // The first listener event shows the sale has started, so the cancel arrives while
                // it is running.
                while (events.isEmpty()) {
                    Thread.sleep(5);
                }
                connection.cancelCurrentFinancialTransaction();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        canceller.start();
        // The sale ends by throwing the cancellation exception instead of returning a result.
        assertThrows(FinancialTransactionCancelledException.class,
                () -> connection.sale(500, "0826", true, listener, SignatureVerifier.NULL_VERIFIER, null));
        canceller.join();
        // The cancellation is also passed to the listener as the last transaction error.
        assertTrue(events.get(events.size() - 1) instanceof FinancialTransactionCancelledException);
        connection.disconnect();
        // Once disconnected there is no transaction to cancel, so the call is refused.
        assertThrows(IllegalStateException.class, connection::cancelCurrentFinancialTransaction);
    }

    @Test
    public void xmlCommandsAnswerWithTheirTypeAndKeepTheBluetoothName() throws Exception {
        HeadstartDeviceConnection connection = connect();
        List<Object> answers = new ArrayList<Object>();
        XMLCommandListener xml = new XMLCommandListener() {
            public void onXMLCommandCompleted(HeadstartDeviceConnection c, XMLCommandResult result) {
                answers.add(result.type);
            }

            public void onXMLCommandError(HeadstartDeviceConnection c, Throwable error) {
                answers.add(error);
            }
        };
        // Before any rename, the Bluetooth name is the address the connection was opened with.
        assertEquals("btspp://device1", connection.getBluetoothName(xml).btInfo.bluetoothName);
        assertEquals("Counter", connection.setBluetoothName("Counter", xml).btInfo.bluetoothName);
        // The name set above is kept on the connection for later reads.
        assertEquals("Counter", connection.getBluetoothName(xml).btInfo.bluetoothName);
        assertEquals(0, connection.getStatus(xml).type);
        assertEquals(3, connection.setOperatingMode("bt", xml).type);
        assertEquals(4, connection.setLanguage("en", xml).type);
        assertEquals(5, connection.setSystemTimeout("60", xml).type);
        assertEquals(6, connection.setSignatureTimeout("30", xml).type);
        assertEquals(7, connection.setScreenTimeout("20", xml).type);
        // The listener receives each result's type in call order, which shows that get and set of
        // the name report types 2 and 1.
        assertEquals("[2, 1, 2, 0, 3, 4, 5, 6, 7]", answers.toString());
        connection.disconnect();
        // A command on a disconnected connection both throws and is reported to the listener as an
        // error.
        assertThrows(HeadstartOperationException.class, () -> connection.getStatus(xml));
        assertTrue(answers.get(answers.size() - 1) instanceof HeadstartOperationException);
    }
}
