/*
 * Each of the three ports gets its own daemon thread that takes one connection at a time, reads
 * the header and payload, and passes the command byte, flag, fd and payload to handle. handle and
 * the accessors the test calls are synchronized on the daemon, so state set on one port's thread
 * is seen on the others. Any open command hands out a new fd counting up from 1, and close
 * commands release it. Every other command except 0xFD answers OPEN unless its fd is still open.
 * Serial commands work through a ComPort, whose attached Up400Printer turns each write into bytes
 * that later reads take.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the device daemon that DeviceClient reaches on localhost: ports 61582 (devices),
 * 61583 (service control) and 61585 (inline). One request per connection: a 12-byte header
 * (version, command, source, flag, fd and payload length, ints little-endian) and its payload;
 * the reply is the same header with the status in byte 2 and the reply payload. It keeps what a
 * caller reads back: drawer states, the line display, what each printer and serial port was sent,
 * a card or iButton the test presents, bytes a serial peer sends back, and status bits.
 */
public class DeviceDaemon implements Closeable {

    public static final int PORT_DEVICES = 61582;
    public static final int PORT_SERVICE = 61583;
    public static final int PORT_INLINE = 61585;

    static final int SUCCESS = 0;
    static final int PARAMETER = -1;
    static final int OPEN = -3;
    static final int TIMEOUT = -6;

    /** One serial port: its settings, what it was sent, and what its peer sends back. */
    public static class ComPort {
        public boolean connected;
        public final byte[] settings = new byte[9];
        public int control;
        private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
        private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
        private Up400Printer peer;

        public synchronized byte[] sent() {
            return sent.toByteArray();
        }

        /** Bytes the peer sends; the next reads take them. */
        public synchronized void peerSends(byte[] data) {
            incoming.write(data, 0, data.length);
        }

        /** A printer on the other end of the line answers what it is sent. */
        public synchronized void attach(Up400Printer printer) {
            peer = printer;
        }

        synchronized void write(byte[] data, int offset, int length) {
            sent.write(data, offset, length);
            if (peer != null) {
                byte[] answer = peer.accept(data, offset, length);
                incoming.write(answer, 0, answer.length);
            }
        }

        synchronized byte[] take(int max) {
            byte[] all = incoming.toByteArray();
            int count = Math.min(max, all.length);
            incoming.reset();
            incoming.write(all, count, all.length - count);
            byte[] taken = new byte[count];
            System.arraycopy(all, 0, taken, 0, count);
            return taken;
        }
    }

    private final List<ServerSocket> servers = new ArrayList<ServerSocket>();
    private final List<Thread> threads = new ArrayList<Thread>();
    private final Map<Integer, Integer> openDevices = new HashMap<Integer, Integer>();
    private int nextFd = 1;
    /** When set, each reply goes out as its header and then, after a pause, its data, as a network may deliver it. */
    public volatile boolean splitReplies;

    private int drawers;
    private final String[] display = {"", ""};
    public int backlight;
    public int contrast;
    public int sleep;
    public final byte[] powerDefault = new byte[3];
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final ByteArrayOutputStream graphic = new ByteArrayOutputStream();
    public final byte[] printerStatus = new byte[4];
    public int printerResets;
    public int cutterResets;
    private byte[] card;
    private byte[] iButton;
    private final ComPort[] comPorts = new ComPort[7];
    public final byte[] iocStatus = new byte[17];
    public final byte[] indications = new byte[5];
    public final byte[] indicationMask = new byte[5];
    public int powerMode;
    public String iocVersion = "IOC 01.00";
    public String serviceVersion = "DEVD 1.0";
    private final Map<Integer, ByteArrayOutputStream> ipl = new HashMap<Integer, ByteArrayOutputStream>();
    public final List<String> transfers = new ArrayList<String>();
    public final List<String> serviceCommands = new ArrayList<String>();

    /** Starts listening on localhost. */
    public DeviceDaemon() throws IOException {
        for (int i = 1; i < comPorts.length; i++) {
            comPorts[i] = new ComPort();
        }
        InetAddress localhost = InetAddress.getByName("localhost");
        for (int port : new int[]{PORT_DEVICES, PORT_SERVICE, PORT_INLINE}) {
            ServerSocket server = new ServerSocket();
            server.setReuseAddress(true);
            server.bind(new java.net.InetSocketAddress(localhost, port), 50);
            servers.add(server);
            Thread thread = new Thread(() -> serve(server), "device-daemon-" + port);
            thread.setDaemon(true);
            thread.start();
            threads.add(thread);
        }
    }

    /** Returns once the ports are closed: a port stays open until its thread leaves accept. */
    @Override
    public void close() throws IOException {
        for (ServerSocket server : servers) {
            server.close();
        }
        for (Thread thread : threads) {
            try {
                thread.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public synchronized boolean drawerOpen(int no) {
        return (drawers & (1 << (no - 1))) != 0;
    }

    /** The cashier pushes the drawer shut. */
    public synchronized void closeDrawer(int no) {
        drawers &= ~(1 << (no - 1));
    }

    public synchronized String displayLine(int line) {
        return display[line - 1];
    }

    public synchronized byte[] printed() {
        return printed.toByteArray();
    }

    public synchronized byte[] graphic() {
        return graphic.toByteArray();
    }

    public synchronized byte[] ipl(int command) {
        ByteArrayOutputStream data = ipl.get(command);
        return data == null ? new byte[0] : data.toByteArray();
    }

    /** A card swiped through the reader: its three tracks, read once. */
    public synchronized void presentCard(String track1, String track2, String track3) {
        card = new byte[256];
        copy(track1.getBytes(StandardCharsets.US_ASCII), card, 0);
        copy(track2.getBytes(StandardCharsets.US_ASCII), card, 78);
        copy(track3.getBytes(StandardCharsets.US_ASCII), card, 78 + 39);
    }

    /** An iButton held to the reader; null takes it away. */
    public synchronized void presentIButton(byte[] id) {
        iButton = id;
    }

    /** Devices opened and not closed again. */
    public synchronized int openCount() {
        return openDevices.size();
    }

    public ComPort com(int port) {
        return comPorts[port];
    }

    private void serve(ServerSocket server) {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] header = new byte[12];
                in.readFully(header);
                byte[] payload = new byte[readInt(header, 8)];
                in.readFully(payload);
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                int[] result = handle(header[1] & 0xFF, header[3], readInt(header, 4), payload, reply);
                byte[] out = new byte[12 + reply.size()];
                out[0] = header[0];
                out[1] = header[1];
                out[2] = (byte) result[0];
                out[3] = header[3];
                writeInt(out, 4, result[1]);
                writeInt(out, 8, reply.size());
                System.arraycopy(reply.toByteArray(), 0, out, 12, reply.size());
                int sent = 0;
                if (splitReplies) {
                    socket.getOutputStream().write(out, 0, 12);
                    socket.getOutputStream().flush();
                    Thread.sleep(50);
                    sent = 12;
                }
                socket.getOutputStream().write(out, sent, out.length - sent);
                socket.getOutputStream().flush();
            } catch (IOException | InterruptedException e) {
                // a broken request is dropped; the caller sees its socket fail
            }
        }
    }

    /** Returns {status, fd} and writes the reply payload. */
    synchronized int[] handle(int command, int flag, int fd, byte[] in, ByteArrayOutputStream out) {
        boolean open = command == 0x10 || command == 0x20 || command == 0x30 || command == 0x40
                || (command >= 0x50 && command <= 0x55) || command == 0x60 || command == 0x70 || command == 0xFA;
        if (open) {
            int newFd = nextFd++;
            openDevices.put(newFd, command);
            return new int[]{SUCCESS, newFd};
        }
        if (command != 0xFD && !openDevices.containsKey(fd)) {
            return new int[]{OPEN, fd};
        }
        int status = SUCCESS;
        switch (command) {
            case 0x11: case 0x21: case 0x31: case 0x41: case 0x56: case 0x61: case 0x71: case 0xFB:
                openDevices.remove(fd);
                break;
            case 0x12:
                drawers |= 1 << (in[0] - 1);
                break;
            case 0x13:
                out.write(drawers);
                break;
            case 0x22:
                display[0] = new String(in, 2, 20, StandardCharsets.ISO_8859_1);
                display[1] = new String(in, 22, 20, StandardCharsets.ISO_8859_1);
                break;
            case 0x23:
                backlight = in[0];
                break;
            case 0x24:
                contrast = in[0];
                break;
            case 0x25:
                System.arraycopy(in, 0, powerDefault, 0, 3);
                break;
            case 0x26:
                sleep = in[0];
                break;
            case 0x32:
                if (card == null) {
                    status = TIMEOUT;
                } else {
                    out.write(card, 0, card.length);
                    card = null;
                }
                break;
            case 0x42:
                out.write(iButton == null ? 0 : 1);
                if (iButton != null) {
                    out.write(iButton, 0, iButton.length);
                }
                break;
            case 0x57: case 0x58: case 0x59: case 0x5A: case 0x5B: case 0x5C: case 0x5D: case 0x5E:
                status = serial(command, in, out);
                break;
            case 0x62:
                printed.write(in, 0, in.length);
                break;
            case 0x63:
                graphic.write(in, 0, in.length);
                break;
            case 0x64: case 0x65:
                out.write(printerStatus, 0, printerStatus.length);
                break;
            case 0x66:
                printerResets++;
                break;
            case 0x67:
                cutterResets++;
                break;
            case 0x72:
                ipl.clear();
                break;
            case 0x73: case 0x74: case 0x80:
                ipl.computeIfAbsent(command, c -> new ByteArrayOutputStream()).write(in, 0, in.length);
                break;
            case 0x75: case 0x76:
                // Two zero bytes report a loaded program.
                out.write(ipl.containsKey(command == 0x75 ? 0x73 : 0x74) ? 0 : 1);
                out.write(0);
                break;
            case 0x77:
                powerMode = 1;
                break;
            case 0x78:
                powerMode = 0;
                break;
            case 0x79:
                out.write(powerMode);
                break;
            case 0x7A:
                byte[] version = new byte[30];
                copy(iocVersion.getBytes(StandardCharsets.US_ASCII), version, 0);
                out.write(version, 0, version.length);
                break;
            case 0x7B:
                out.write(iocStatus, 0, iocStatus.length);
                break;
            case 0x7C:
                for (int i = 0; i < indications.length; i++) {
                    out.write(indications[i] & ~indicationMask[i]);
                }
                break;
            case 0x7D:
                for (int i = 0; i < indications.length; i++) {
                    indications[i] &= ~in[i];
                }
                break;
            case 0x7E:
                System.arraycopy(in, 0, indicationMask, 0, indicationMask.length);
                break;
            case 0xFE:
                status = control(in, out, iocVersion, contrast);
                break;
            case 0xFD:
                serviceCommands.add(Integer.toHexString(in[0] & 0xFF));
                status = control(in, out, serviceVersion, 0);
                break;
            case 0xFC:
                status = inline(in, out);
                break;
            case 0x68: case 0x7F: case 0x81:
                // exclusion and reset: nothing to keep
                break;
            default:
                status = PARAMETER;
        }
        return new int[]{status, fd};
    }

    private int serial(int command, byte[] in, ByteArrayOutputStream out) {
        ComPort port = in[0] >= 1 && in[0] <= 6 ? comPorts[in[0]] : null;
        if (port == null) {
            return PARAMETER;
        }
        switch (command) {
            case 0x57:
                System.arraycopy(in, 0, port.settings, 0, port.settings.length);
                port.connected = true;
                break;
            case 0x58:
                port.connected = false;
                break;
            case 0x59:
                port.write(in, 3, ((in[1] & 0xFF) << 8) | (in[2] & 0xFF));
                break;
            case 0x5A:
                byte[] data = port.take(1298);
                out.write(data.length >> 8);
                out.write(data.length & 0xFF);
                out.write(data, 0, data.length);
                break;
            case 0x5C:
                port.control = in[1];
                break;
            case 0x5D:
                // Byte 4 carries the line states: what was set, with DSR and CTS of a peer that is there.
                out.write(new byte[4], 0, 4);
                out.write(port.control | (port.connected ? 0x06 : 0));
                break;
            default:
                // status and end status: six zero bytes for a line with no error
                out.write(new byte[6], 0, 6);
        }
        return SUCCESS;
    }

    private int control(byte[] in, ByteArrayOutputStream out, String version, int value) {
        if (in[0] == 0x04) {
            byte[] text = version.getBytes(StandardCharsets.US_ASCII);
            out.write(text.length);
            out.write(text, 0, text.length);
        } else if (in[0] == 0x07) {
            out.write(value);
        }
        return SUCCESS;
    }

    private int inline(byte[] in, ByteArrayOutputStream out) {
        int type = in[0] & 0xFF;
        if (type == 0x80) {
            String host = new String(in, 8, in[4], StandardCharsets.US_ASCII);
            String terminal = new String(in, 40, in[5], StandardCharsets.US_ASCII);
            String hostFile = new String(in, 72, in[6], StandardCharsets.US_ASCII);
            String terminalFile = new String(in, 200, in[7], StandardCharsets.US_ASCII);
            transfers.add((in[2] == 1 ? "send " : "receive ") + host + ":" + hostFile + " " + terminal + ":" + terminalFile);
            return SUCCESS;
        }
        if (type == 0x81 || type == 0x82) {
            // Transfers are numbered from 1 in the order they were set.
            int no = in[1];
            if (no < 1 || no > transfers.size() || transfers.get(no - 1) == null) {
                return PARAMETER;
            }
            if (type == 0x82) {
                transfers.set(no - 1, null);
            }
            return SUCCESS;
        }
        return control(in, out, serviceVersion, 0);
    }

    private static void copy(byte[] from, byte[] to, int offset) {
        System.arraycopy(from, 0, to, offset, Math.min(from.length, to.length - offset));
    }

    private static int readInt(byte[] data, int position) {
        return (data[position] & 0xFF) | ((data[position + 1] & 0xFF) << 8) | ((data[position + 2] & 0xFF) << 16)
                | ((data[position + 3] & 0xFF) << 24);
    }

    private static void writeInt(byte[] data, int position, int value) {
        for (int i = 0; i < 4; i++) {
            data[position + i] = (byte) (value >> (8 * i));
        }
    }
}
