/*
 * Stands in for a terminal so connection tests have a live peer on a loopback server socket. The
 * constructor opens the socket and starts a daemon thread. That thread's run loop accepts one
 * client and then repeatedly reads a request through receive, which unframes with
 * ReadFrameExchange and decodes with MessageCodec. It replies through send, which encodes and
 * frames with WriteFrameExchange. Initialisation, log and XML command requests get canned replies;
 * every other request goes to the Script on that same thread. Whatever Throwable ends the loop is
 * kept for failure(), while the received list and bluetoothName are shared with the test thread.
 */
package com.braberix.headstart.heft;

import com.braberix.headstart.api.BluetoothInformation;
import com.braberix.headstart.api.DeviceDescriptor;
import com.braberix.headstart.api.DeviceInformation;
import com.braberix.headstart.api.HeadstartDeviceDiscovery;
import com.braberix.headstart.api.XMLCommandResult;
import com.braberix.headstart.heft.frames.FrameCodec;
import com.braberix.headstart.heft.frames.FrameCodec.FrameRegistration;
import com.braberix.headstart.heft.frames.MessageFrame;
import com.braberix.headstart.heft.frames.MessageFrameSupport;
import com.braberix.headstart.heft.frames.NegativeAcknowledgmentFrame;
import com.braberix.headstart.heft.frames.PositiveAcknowledgmentFrame;
import com.braberix.headstart.heft.frames.ReadFrameExchange;
import com.braberix.headstart.heft.frames.SessionEndFrame;
import com.braberix.headstart.heft.frames.WriteFrameExchange;
import com.braberix.headstart.heft.messages.GetLogInfoRequest;
import com.braberix.headstart.heft.messages.GetLogInfoResponse;
import com.braberix.headstart.heft.messages.InitializationRequest;
import com.braberix.headstart.heft.messages.InitializationResponse;
import com.braberix.headstart.heft.messages.Message;
import com.braberix.headstart.heft.messages.MessageCodec;
import com.braberix.headstart.heft.messages.ResetLogInfoRequest;
import com.braberix.headstart.heft.messages.ResetLogInfoResponse;
import com.braberix.headstart.heft.messages.SetLogLevelRequest;
import com.braberix.headstart.heft.messages.SetLogLevelResponse;
import com.braberix.headstart.heft.messages.XmlCommandRequest;
import com.braberix.headstart.heft.messages.XmlCommandResponse;
import com.braberix.headstart.spi.DeviceManager;
import com.braberix.headstart.spi.SyncRawConnection;
import com.braberix.headstart.spi.android.StreamRawConnection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A terminal for tests, made of the project's own frame exchanges and message codecs, on a loopback
 * socket. It answers initialisation, log and XML command requests itself and hands every other
 * request to the test's script.
 */
public class TestTerminal {

    /**
     * Two-byte headers that the codec puts before data, ACK and end-of-session frames; tests
     * compare raw wire bytes against them, and an end-of-session frame on the wire is just
     * END_HEADER.
     */
    public static final byte[] DATA_HEADER = {0x7E, 'D'};
    public static final byte[] ACK_HEADER = {0x7E, 'A'};
    public static final byte[] END_HEADER = {0x7E, 'E'};

    /**
     * Called on the terminal's thread for each request the run loop does not answer itself; an
     * exception it throws ends the loop and becomes failure().
     */
    public interface Script {
        void handle(Message request, TestTerminal terminal) throws Exception;
    }

    /** Frame headers of the test's own; the first commit leaves three of them blank. */
    public static FrameCodec frameCodec() {
        // Each registration ties a header to a frame class and its codec, and reading matches
        // incoming bytes against these headers; a NAK on the wire is exactly the two bytes {16,
        // 21}.
        return new FrameCodec(new FrameRegistration[]{
            new FrameRegistration(DATA_HEADER, MessageFrame.FRAME_CLASS, new MessageFrame.MessageFrameCodec(new MessageFrameSupport())),
            new FrameRegistration(ACK_HEADER, PositiveAcknowledgmentFrame.FRAME_CLASS, new PositiveAcknowledgmentFrame.PositiveAcknowledgmentFrameCodec()),
            new FrameRegistration(new byte[]{16, 21}, NegativeAcknowledgmentFrame.FRAME_CLASS, new NegativeAcknowledgmentFrame.NegativeAcknowledgmentFrameCodec()),
            new FrameRegistration(END_HEADER, SessionEndFrame.FRAME_CLASS, new SessionEndFrame.SessionEndFrameCodec()),
        });
    }

    /**
     * receive appends every decoded request here, including those the run loop answers itself; a
     * copy-on-write list lets the test thread iterate while the terminal thread appends.
     */
    public final List<Message> received = new CopyOnWriteArrayList<Message>();
    /**
     * Set by a SET_BLUETOOTH_NAME command and reported by SET and GET replies; volatile because
     * the test thread reads what the terminal thread writes.
     */
    public volatile String bluetoothName = "Reader-1";
    private final FrameCodec frames = frameCodec();
    private final MessageCodec messages = new MessageCodec();
    private final ServerSocket server;
    private final Script script;
    /**
     * Assigned by run after accept and null until a client connects; the loop and the script use
     * them through receive, send and sendEncoded on the terminal's thread.
     */
    private InputStream in;
    private OutputStream out;
    /**
     * Set when any Throwable ends the loop, including the read timeout once the client goes quiet;
     * volatile so the test thread sees it.
     */
    private volatile Throwable failure;

    public TestTerminal(Script script) throws IOException {
        this.script = script;
        // Port 0 picks a free port, backlog 1; connect reads the real port back through
        // getLocalPort.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::run, "test-terminal");
        // Daemon, so a thread blocked in accept or a read does not keep the JVM alive after the
        // tests.
        thread.setDaemon(true);
        thread.start();
    }

    /** The link to this terminal, as a device manager hands it to a connection. */
    public DeviceManager deviceManager() {
        // Only connect by descriptor is usable here: discovery and connect by name return null.
        return new DeviceManager() {
            public String getSupportedDeviceType() {
                return "TEST";
            }

            public HeadstartDeviceDiscovery getDeviceDiscovery() {
                return null;
            }

            public SyncRawConnection connect(String name) {
                return null;
            }

            public SyncRawConnection connect(DeviceDescriptor descriptor) {
                try {
                    // Each call opens a fresh socket, but run accepts only once, so only the first
                    // connection gets answers; an IOException is rethrown unchecked.
                    Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
                    return new StreamRawConnection(socket.getInputStream(), socket.getOutputStream(), socket);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }

    public Throwable failure() {
        return failure;
    }

    private void run() {
        // try-with-resources closes the accepted socket when the loop ends, which happens only by
        // a throw since the loop has no other exit.
        try (Socket socket = server.accept()) {
            in = socket.getInputStream();
            out = socket.getOutputStream();
            while (true) {
                Message request = receive();
                if (request instanceof InitializationRequest) {
                    send(new InitializationResponse(1, new DeviceInformation("01", "02", "000000004711", "TESTAPP1",
                            "0203", "0001", "0002", "0003", 128, "Ready")));
                } else if (request instanceof SetLogLevelRequest) {
                    send(new SetLogLevelResponse(1));
                } else if (request instanceof ResetLogInfoRequest) {
                    send(new ResetLogInfoResponse(1));
                } else if (request instanceof GetLogInfoRequest) {
                    send(new GetLogInfoResponse(1, "terminal log"));
                } else if (request instanceof XmlCommandRequest) {
                    XmlCommandRequest command = (XmlCommandRequest) request;
                    // The name is stored before the result is built, so a SET reply already
                    // reports it: SET with "Reader-2" stores it and answers status "done Reader-2"
                    // with btInfo "Reader-2", and a later GET reports the same name.
                    if (command.type == XMLCommandResult.SET_BLUETOOTH_NAME) {
                        bluetoothName = command.elementValue;
                    }
                    XMLCommandResult result = new XMLCommandResult();
                    result.type = command.type;
                    result.statusMessage = "done " + command.elementValue;
                    if (command.type == XMLCommandResult.SET_BLUETOOTH_NAME
                            || command.type == XMLCommandResult.GET_BLUETOOTH_NAME) {
                        result.btInfo = new BluetoothInformation(bluetoothName);
                    }
                    send(new XmlCommandResponse(1, result));
                } else {
                    // The loop resumes reading once the script returns; the script may read
                    // further requests or answer through this terminal first.
                    script.handle(request, this);
                }
            }
        } catch (Throwable e) {
            failure = e;
        }
    }

    /** Reads the next request; it is also kept in received. */
    public Message receive() throws Exception {
        // 20000 is the read timeout; the exchange answers each frame on out and joins the frames
        // into the whole message bytes, which MessageCodec then decodes.
        byte[] bytes = new ReadFrameExchange(in, out, frames, 20000).readMessage();
        Message message = (Message) messages.read(new ByteArrayInputStream(bytes));
        received.add(message);
        return message;
    }

    public void send(Message message) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The message is encoded fully into memory first so the frame exchange can split the
        // finished bytes.
        messages.write(message, bytes);
        sendEncoded(bytes.toByteArray());
    }

    /** Sends a message already encoded with its code, e.g. a response in another layout. */
    public void sendEncoded(byte[] message) throws Exception {
        // Frames of 110 bytes, a 5000 ms wait for each answer and 3 attempts, in the same
        // parameter order the frame tests use; a failure propagates to the caller and, from the
        // loop, into failure().
        new WriteFrameExchange(in, out, frames, 110, 5000, 3).sendFrames(message);
    }
}
