/*
 * Drives Mped400Connection against a scripted TestTerminal. Each test opens a connection through
 * the terminal's device manager, and the terminal runs the test's script with each request it
 * receives, sending events, prompts and results back. The tests cover connecting, every financial
 * operation, argument and status checks, signature prompts, challenge answers keyed by the shared
 * secret, host traffic relayed over a loopback socket, timeouts, cancellation and XML commands. A
 * shared DeviceStateListener appends status messages, results and errors to events. After each
 * test, noTerminalFailure turns any failure on the terminal's side that is not an IOException into
 * a test failure.
 */
package com.braberix.headstart.heft;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.braberix.headstart.api.DeviceConnectionException;
import com.braberix.headstart.api.DeviceDescriptor;
import com.braberix.headstart.api.DeviceException;
import com.braberix.headstart.api.DeviceStateListener;
import com.braberix.headstart.api.FinancialTransactionResult;
import com.braberix.headstart.api.HeadstartDeviceConnection;
import com.braberix.headstart.api.HeadstartOperationException;
import com.braberix.headstart.api.SignatureVerificationException;
import com.braberix.headstart.api.SignatureVerifier;
import com.braberix.headstart.api.TimeoutHandler;
import com.braberix.headstart.api.XMLCommandListener;
import com.braberix.headstart.api.XMLCommandResult;
import com.braberix.headstart.eft.DeviceState;
import com.braberix.headstart.eft.OperationStatus;
import com.braberix.headstart.heft.messages.ChallengeRequest;
import com.braberix.headstart.heft.messages.ChallengeResponse;
import com.braberix.headstart.heft.messages.ConnectRequest;
import com.braberix.headstart.heft.messages.ConnectResponse;
import com.braberix.headstart.heft.messages.DisconnectResponse;
import com.braberix.headstart.heft.messages.EmptyMessage2;
import com.braberix.headstart.heft.messages.EmptyRequest;
import com.braberix.headstart.heft.messages.EmptyResponseMessage;
import com.braberix.headstart.heft.messages.EventInfoResponse;
import com.braberix.headstart.heft.messages.FinancialResponse;
import com.braberix.headstart.heft.messages.IdleStateRequest;
import com.braberix.headstart.heft.messages.IdleStateResponse;
import com.braberix.headstart.heft.messages.Message;
import com.braberix.headstart.heft.messages.MessageCodec;
import com.braberix.headstart.heft.messages.ReceiveRequest;
import com.braberix.headstart.heft.messages.ReceiveResponse;
import com.braberix.headstart.heft.messages.RefundRequest;
import com.braberix.headstart.heft.messages.RefundVoidRequest;
import com.braberix.headstart.heft.messages.ResetLogInfoResponse2;
import com.braberix.headstart.heft.messages.SaleRequest;
import com.braberix.headstart.heft.messages.SaleVoidRequest;
import com.braberix.headstart.heft.messages.SendRequest;
import com.braberix.headstart.heft.messages.SendResponse;
import com.braberix.headstart.heft.messages.SignatureRequiredRequest;
import com.braberix.headstart.heft.messages.SignatureRequiredResponse;
import com.braberix.headstart.api.IdleStateResult;
import com.braberix.headstart.spi.android.AndroidBureauConnector;
import com.braberix.headstart.spi.android.protocol.Mped400;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Test;

public class Mped400ConnectionTest {

    /**
     * Passed as the shared secret when the connection is opened; the challenge test recomputes
     * HMAC-SHA256 with these bytes.
     */
    private static final byte[] SECRET = "shared-secret".getBytes();

    private TestTerminal terminal;
    /**
     * A copy-on-write list, because listener callbacks and the canceller thread use it from
     * different threads.
     */
    private final List<Object> events = new CopyOnWriteArrayList<Object>();

    private final DeviceStateListener listener = new DeviceStateListener() {
        public void onDeviceState(HeadstartDeviceConnection connection, DeviceState state) {
            events.add(state.getStatusMessage());
        }

        public void onTransactionCompleted(HeadstartDeviceConnection connection, FinancialTransactionResult result) {
            events.add(result);
        }

        public void onTransactionError(HeadstartDeviceConnection connection, Throwable error) {
            events.add(error);
        }
    };

    /**
     * Builds a fresh terminal and protocol on each call and returns an unconnected connection;
     * financialTimeout fills the fifth numeric argument, which the timeout test sets low.
     */
    private HeadstartDeviceConnection open(TestTerminal.Script script, long financialTimeout) throws Exception {
        terminal = new TestTerminal(script);
        Mped400 protocol = new Mped400(new AndroidBureauConnector(null), new MessageCodec(), TestTerminal.frameCodec(),
                1024, 3, 5000, 10000, financialTimeout, 1000);
        return protocol.openDeviceConnection(terminal.deviceManager(), new DeviceDescriptor("TEST", "terminal"), SECRET);
    }

    /**
     * Opens with a financial timeout of 10000 and connects before returning.
     */
    private HeadstartDeviceConnection connect(TestTerminal.Script script) throws Exception {
        HeadstartDeviceConnection connection = open(script, 10000);
        connection.connect();
        return connection;
    }

    /** Sends one state event, then a financial result in the XML layout. */
    static void approve(TestTerminal terminal, String reference) throws Exception {
        terminal.send(new EventInfoResponse(DeviceState.WAITING_CARD, new DeviceState(DeviceState.WAITING_CARD,
                "Insert card", true), new XMLCommandResult()));
        FinancialTransactionResult result = new FinancialTransactionResult(OperationStatus.SUCCESS, 0, 1000, "TX-1",
                "merchant copy", "customer copy");
        // Every caller in this class passes null here.
        result.customerReference = reference;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The four-character prefix goes into the buffer ahead of the XML body; the refusal test's
        // raw answer starts with the same prefix.
        bytes.write("F001".getBytes("US-ASCII"));
        new FinancialResponse.XmlCodec().write(new FinancialResponse(OperationStatus.SUCCESS, result), bytes);
        terminal.sendEncoded(bytes.toByteArray());
    }

    @After
    public void noTerminalFailure() {
        // terminal stays null when a test throws before open() is reached.
        Throwable failure = terminal == null ? null : terminal.failure();
        // Walks to the root cause, so an IOException wrapped in other exceptions is still
        // recognised as the link ending.
        while (failure != null && failure.getCause() != null) {
            failure = failure.getCause();
        }
        // The terminal's link ends when the test disconnects or the test ends.
        if (failure != null && !(failure instanceof java.io.IOException)) {
            // Throws with the top-level failure rather than the root cause, so the whole cause
            // chain is reported.
            throw new AssertionError(terminal.failure());
        }
    }

    @Test
    public void connectsReadsDeviceInformationAndDisconnects() throws Exception {
        HeadstartDeviceConnection connection = open((request, t) -> { }, 10000);
        List<String> states = new CopyOnWriteArrayList<String>();
        connection.setStateChangeListener((c, newState, oldState) -> states.add(oldState + ">" + newState));
        assertEquals(1, connection.getState());
        connection.connect();
        assertEquals(3, connection.getState());
        // These values come from the terminal's answers during connect().
        assertEquals("000000004711", connection.getDeviceInformation().serialNumber);
        assertEquals("TESTAPP1", connection.getDeviceInformation().applicationName);
        assertEquals("Ready", connection.getDeviceInformation().statusMessage);
        assertEquals(128, connection.getDeviceInformation().bufferSize);
        connection.disconnect();
        assertEquals(4, connection.getState());
        assertEquals("[1>2, 2>3, 3>4]", states.toString());
        // Disconnected: requests are refused before anything is sent.
        assertThrows(DeviceConnectionException.class, () -> connection.startDay(listener));
        assertThrows(HeadstartOperationException.class, () -> connection.getStatus(XMLCommandListener.NULL_XML_COMMAND_LISTENER));
    }

    @Test
    public void runsEveryFinancialOperation() throws Exception {
        // Every request is answered with one waiting-card event and an approved result.
        HeadstartDeviceConnection connection = connect((request, t) -> approve(t, null));
        // Result types by operation: financial initialisation 0, start of day 5, end of day 6,
        // sale 1, sale void 2, refund 3, refund void 4.
        assertEquals(0, connection.financialInitialization(listener).type);
        assertEquals(5, connection.startDay(listener).type);
        assertEquals(6, connection.endDay(listener).type);
        FinancialTransactionResult sale = connection.sale(1000, "GBP", true, "REF-7", "3", listener,
                SignatureVerifier.NULL_VERIFIER, null);
        assertEquals(1, sale.type);
        assertEquals("GBP", sale.currency);
        assertEquals(sale.toString(), "TX-1", sale.transactionId);
        assertEquals("merchant copy", sale.merchantReceipt);
        assertEquals(2, connection.saleVoid("TX-1", 1000, "GBP", true, listener, SignatureVerifier.NULL_VERIFIER, null).type);
        assertEquals(3, connection.refund(500, "EUR", false, "R", listener, SignatureVerifier.NULL_VERIFIER, null).type);
        assertEquals(4, connection.refundVoid("TX-1", 500, "EUR", false, listener, SignatureVerifier.NULL_VERIFIER, null).type);

        // Listed in the order the operations are called above, so element i must match the request
        // sent by the i-th operation.
        Class[] requests = {ResetLogInfoResponse2.class, EmptyResponseMessage.class, EmptyMessage2.class,
                SaleRequest.class, SaleVoidRequest.class, RefundRequest.class, RefundVoidRequest.class};
        List<Message> financial = new java.util.ArrayList<Message>();
        // received also holds other messages, such as the log level requests, which this filter
        // drops.
        for (Message message : terminal.received) {
            for (Class type : requests) {
                if (type.isInstance(message)) {
                    financial.add(message);
                }
            }
        }
        assertEquals(7, financial.size());
        for (int i = 0; i < requests.length; i++) {
            assertTrue(requests[i].isInstance(financial.get(i)));
        }
        // The alphabetic currency travels as its numeric code.
        assertEquals("0826", ((SaleRequest) financial.get(3)).currencyCode);
        assertEquals("0978", ((RefundRequest) financial.get(5)).currencyCode);
        // Seven operations, each giving one state event and one result, make 7 × 2 = 14 events,
        // from "Insert card" first to a result last.
        assertEquals(14, events.size());
        assertEquals("Insert card", events.get(0));
        assertTrue(events.get(13) instanceof FinancialTransactionResult);

        // Each transaction first sets the terminal's log level and resets its log.
        assertEquals(7, terminal.received.stream().filter(m -> m instanceof com.braberix.headstart.heft.messages.SetLogLevelRequest).count());
        List<Integer> progress = new CopyOnWriteArrayList<Integer>();
        // The progress callback reports 1 and then 2 for this terminal's log.
        connection.downloadDeviceLog(progress::add);
        assertEquals("[1, 2]", progress.toString());
    }

    @Test
    public void refusesBadAmountsAndFailingStatuses() throws Exception {
        // Transaction not allowed, with no result.
        HeadstartDeviceConnection connection = connect((request, t) -> t.sendEncoded("F001000B000000".getBytes("US-ASCII")));
        // A zero amount and a negative amount are both refused with an operation exception.
        assertThrows(HeadstartOperationException.class, () -> connection.sale(0, "GBP", true, listener, SignatureVerifier.NULL_VERIFIER, null));
        assertThrows(HeadstartOperationException.class, () -> connection.refund(-5, "GBP", true, listener, SignatureVerifier.NULL_VERIFIER, null));
        // The refusal's status becomes the exception's code, and the same error reaches the
        // listener as the last event.
        DeviceException refused = assertThrows(DeviceException.class, () -> connection.startDay(listener));
        assertEquals(OperationStatus.TRANS_NOT_ALLOWED, refused.code);
        assertTrue(events.get(events.size() - 1) instanceof DeviceException);
        // The unknown mode "radio" and language "xx" are refused; the XML test accepts "bt" and
        // "en".
        assertThrows(HeadstartOperationException.class, () -> connection.setOperatingMode("radio", XMLCommandListener.NULL_XML_COMMAND_LISTENER));
        assertThrows(HeadstartOperationException.class, () -> connection.setLanguage("xx", XMLCommandListener.NULL_XML_COMMAND_LISTENER));
        // The Mped400 constructor rejects 0 in its second numeric argument, and the
        // Mped400Connection constructor rejects 0 in its last argument.
        assertThrows(IllegalArgumentException.class, () -> new Mped400(new AndroidBureauConnector(null), new MessageCodec(),
                TestTerminal.frameCodec(), 1024, 0, 1, 1, 1, 1));
        assertThrows(IllegalArgumentException.class, () -> new Mped400Connection(terminal.deviceManager(),
                new DeviceDescriptor("T", "t"), new AndroidBureauConnector(null), com.braberix.headstart.spi.SharedSecretProcessor.NULL_PROCESSOR,
                new MessageCodec(), TestTerminal.frameCodec(), 1, 1, 1, 1, 1, 0));
        // Each timeout is checked for itself: the command timeout, and the connection's response timeout.
        assertThrows(IllegalArgumentException.class, () -> new Mped400(new AndroidBureauConnector(null), new MessageCodec(),
                TestTerminal.frameCodec(), 1024, 3, 1, 0, 1, 1));
        assertThrows(IllegalArgumentException.class, () -> new Mped400Connection(terminal.deviceManager(),
                new DeviceDescriptor("T", "t"), new AndroidBureauConnector(null), com.braberix.headstart.spi.SharedSecretProcessor.NULL_PROCESSOR,
                new MessageCodec(), TestTerminal.frameCodec(), 1, 1, 1, 0, 1, 1));
    }

    @Test
    public void signatureRequestsAreAnsweredByTheVerifier() throws Exception {
        // Collects the status the connection sends back for each signature prompt.
        List<Integer> answers = new CopyOnWriteArrayList<Integer>();
        HeadstartDeviceConnection connection = connect((request, t) -> {
            // The prompt's bytes arrive at the verifier as the receipt string "Sign here".
            t.send(new SignatureRequiredRequest("Sign here".getBytes("UTF-8"), 0));
            answers.add(((SignatureRequiredResponse) t.receive()).status);
            approve(t, null);
        });
        List<String> receipts = new CopyOnWriteArrayList<String>();
        SignatureVerifier verifier = new SignatureVerifier() {
            public void verifySignature(HeadstartDeviceConnection c, String receipt) throws SignatureVerificationException {
                receipts.add(receipt);
                // The first verification returns normally and is answered with status 1; the
                // second throws and is answered with 19.
                if (receipts.size() == 2) {
                    throw new SignatureVerificationException();
                }
            }

            // Both receipts were recorded by the two-argument overload, so these sales never call
            // this one.
            public void verifySignature(HeadstartDeviceConnection c, String receipt, int timeout) {
            }
        };
        connection.sale(3000, "GBP", true, listener, verifier, null);
        connection.sale(3000, "GBP", true, listener, verifier, null);
        assertEquals("[Sign here, Sign here]", receipts.toString());
        assertEquals("[1, 19]", answers.toString());
    }

    @Test
    public void aChallengeIsAnsweredWithTheSharedSecret() throws Exception {
        byte[] random = {1, 2, 3, 4};
        ChallengeResponse[] answer = new ChallengeResponse[2];
        HeadstartDeviceConnection connection = connect((request, t) -> {
            t.send(new ChallengeRequest(random));
            // The answer goes into slot 0 when the request is the sale and slot 1 for the start of
            // day.
            answer[request instanceof SaleRequest ? 0 : 1] = (ChallengeResponse) t.receive();
            approve(t, null);
        });
        connection.sale(100, "GBP", true, listener, SignatureVerifier.NULL_VERIFIER, null);
        assertEquals(1, answer[0].status);
        // The expected answer is HMAC-SHA256 of the challenge bytes, keyed by SECRET.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(SECRET, "HmacSHA256"));
        assertArrayEquals(mac.doFinal(random), answer[0].mxInfoData);
        // Start of day holds no secret: the answer is empty.
        connection.startDay(listener);
        assertEquals(0, answer[1].mxInfoData.length);
    }

    @Test
    public void hostTrafficIsRelayedToTheBureau() throws Exception {
        // Port 0 takes any free port, with a backlog of 1, bound to loopback only.
        ServerSocket bureau = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        ByteArrayOutputStream bureauReceived = new ByteArrayOutputStream();
        // The host reads exactly four bytes, writes PONG, and shuts down its output so the reader
        // sees end of stream. It then blocks on one more read until the other end closes, which
        // keeps the socket open until then.
        Thread host = new Thread(() -> {
            try (Socket socket = bureau.accept()) {
                InputStream in = socket.getInputStream();
                for (int i = 0; i < 4; i++) {
                    bureauReceived.write(in.read());
                }
                socket.getOutputStream().write("PONG".getBytes("US-ASCII"));
                socket.shutdownOutput();
                in.read();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        host.start();
        // Each slot holds the connection's answer to one prompt, in the order the script sends
        // them.
        Object[] answers = new Object[5];
        HeadstartDeviceConnection connection = connect((request, t) -> {
            t.send(new ConnectRequest("localhost", bureau.getLocalPort(), 5));
            answers[0] = t.receive();
            t.send(new SendRequest(5, "PING".getBytes("US-ASCII")));
            answers[1] = t.receive();
            t.send(new ReceiveRequest(4, 5));
            answers[2] = t.receive();
            // The empty request is answered with a DisconnectResponse.
            t.send(new EmptyRequest());
            answers[3] = t.receive();
            // Nothing listens on loopback port 1, so this connect attempt cannot reach a host.
            t.send(new ConnectRequest("localhost", 1, 1));
            answers[4] = t.receive();
            approve(t, null);
        });
        connection.sale(100, "GBP", true, listener, SignatureVerifier.NULL_VERIFIER, null);
        // The join is bounded, so a stuck host thread cannot hang the test.
        host.join(5000);
        bureau.close();
        assertEquals("PING", bureauReceived.toString("US-ASCII"));
        assertEquals(1, ((ConnectResponse) answers[0]).status);
        assertEquals(1, ((SendResponse) answers[1]).status);
        assertEquals("PONG", new String(((ReceiveResponse) answers[2]).data, "US-ASCII"));
        assertEquals(1, ((DisconnectResponse) answers[3]).status);
        // A host that cannot be reached is answered with status 7.
        assertEquals(7, ((ConnectResponse) answers[4]).status);
    }

    @Test
    public void aTimeoutIsHandedToTheTimeoutHandler() throws Exception {
        HeadstartDeviceConnection connection = open((request, t) -> {
            // The script sleeps 900 against a financial timeout of 500, so the wait times out once
            // before the result arrives.
            Thread.sleep(900);
            approve(t, null);
        }, 500);
        connection.connect();
        List<Object> timeouts = new CopyOnWriteArrayList<Object>();
        // List.add returns true, so this handler lets the sale keep waiting and it completes with
        // TX-1; the handler below returns false.
        TimeoutHandler wait = e -> timeouts.add(e);
        assertEquals("TX-1", connection.sale(100, "GBP", true, listener, SignatureVerifier.NULL_VERIFIER, wait).transactionId);
        assertEquals(1, timeouts.size());
        assertTrue(timeouts.get(0) instanceof com.braberix.headstart.spi.ConnectionTimeoutException);

        // A handler that gives up ends the transaction and the link.
        assertThrows(DeviceConnectionException.class,
                () -> connection.sale(100, "GBP", true, listener, SignatureVerifier.NULL_VERIFIER, e -> false));
        // Giving up leaves state 4, the same as after a disconnect.
        assertEquals(4, connection.getState());
    }

    @Test
    public void aRunningTransactionCanBeCancelled() throws Exception {
        // Holds what the connection sends after the waiting-card event, which is the cancellation.
        Message[] cancel = new Message[1];
        HeadstartDeviceConnection connection = connect((request, t) -> {
            t.send(new EventInfoResponse(DeviceState.WAITING_CARD, new DeviceState(DeviceState.WAITING_CARD,
                    "Insert card", true), new XMLCommandResult()));
            cancel[0] = t.receive();
            IdleStateResult idle = new IdleStateResult();
            // Every string field of the idle result is set to empty rather than left null before
            // it is sent.
            idle.statusMessage = idle.transactionType = idle.serialNumber = idle.applicationName = idle.applicationVersion = "";
            t.send(new IdleStateResponse(1, idle));
            // The status is formatted as four uppercase hex digits after the prefix, followed by
            // six zeros, as in the refusal test.
            t.sendEncoded(("F001" + String.format("%04X", OperationStatus.USER_CANCELLED) + "000000").getBytes("US-ASCII"));
        });
        // Cleared so that the canceller waits for this sale's first event rather than for earlier
        // entries.
        events.clear();
        Thread canceller = new Thread(() -> {
            try {
                // Polls every 10 until the waiting-card event arrives, so the cancel call lands
                // while the sale is running.
                while (events.isEmpty()) {
                    Thread.sleep(10);
                }
                connection.cancelCurrentFinancialTransaction();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        canceller.start();
        // A cancelled sale returns null instead of throwing.
        assertNull(connection.sale(100, "GBP", true, listener, SignatureVerifier.NULL_VERIFIER, null));
        canceller.join(5000);
        assertTrue(cancel[0] instanceof IdleStateRequest);
    }

    @Test
    public void xmlCommandsAnswerWithTheirType() throws Exception {
        // The script does nothing, and every XML command below is still answered.
        HeadstartDeviceConnection connection = connect((request, t) -> { });
        List<XMLCommandResult> completed = new CopyOnWriteArrayList<XMLCommandResult>();
        XMLCommandListener xmlListener = new XMLCommandListener() {
            public void onXMLCommandCompleted(HeadstartDeviceConnection c, XMLCommandResult result) {
                completed.add(result);
            }

            public void onXMLCommandError(HeadstartDeviceConnection c, Throwable error) {
            }
        };
        // XML command result types follow the call order 0 to 7, and each result also reaches the
        // listener, eight in all.
        assertEquals(0, connection.getStatus(xmlListener).type);
        assertEquals(1, connection.setBluetoothName("Counter-2", xmlListener).type);
        XMLCommandResult name = connection.getBluetoothName(xmlListener);
        assertEquals(2, name.type);
        // The name set by the previous command is read back.
        assertEquals("Counter-2", name.btInfo.bluetoothName);
        assertEquals(3, connection.setOperatingMode("bt", xmlListener).type);
        assertEquals(4, connection.setLanguage("en", xmlListener).type);
        assertEquals(5, connection.setSystemTimeout("60", xmlListener).type);
        assertEquals(6, connection.setSignatureTimeout("30", xmlListener).type);
        assertEquals(7, connection.setScreenTimeout("15", xmlListener).type);
        assertEquals(8, completed.size());
        // Index 5 is the result of setSystemTimeout("60"), whose status message ends with the
        // value passed in.
        assertEquals("done 60", completed.get(5).statusMessage);
    }
}
