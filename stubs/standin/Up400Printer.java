package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for a UP-400 receipt printer, for tests and the example: it keeps every byte it is sent
 * to print and answers each status query DLE EOT n (n = 1..4) with the status byte n that the
 * caller has set (0 until then). It serves a serial port of the DeviceDaemon stand-in, or a TCP
 * port on loopback in place of the LAN printer.
 */
public class Up400Printer implements Closeable {

    private static final int DLE = 0x10;
    private static final int EOT = 0x04;

    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private final byte[] statuses = new byte[5];
    private int state;
    private ServerSocket server;

    /** Sets the byte answered to the status query DLE EOT n. */
    public synchronized void setStatus(int n, int value) {
        statuses[n] = (byte) value;
    }

    /** All bytes sent to the printer, status queries left out. */
    public synchronized byte[] printed() {
        return printed.toByteArray();
    }

    /** Takes bytes sent to the printer and gives back its answers. */
    public synchronized byte[] accept(byte[] data, int offset, int length) {
        ByteArrayOutputStream answers = new ByteArrayOutputStream();
        for (int i = offset; i < offset + length; i++) {
            int b = data[i] & 0xFF;
            if (state == 2 && b >= 1 && b <= 4) {
                answers.write(statuses[b]);
                state = 0;
            } else if (state == 1 && b == EOT) {
                state = 2;
            } else {
                // A held-back DLE or DLE EOT turns out to be print data.
                if (state >= 1) {
                    printed.write(DLE);
                }
                if (state == 2) {
                    printed.write(EOT);
                }
                state = b == DLE ? 1 : 0;
                if (b != DLE) {
                    printed.write(b);
                }
            }
        }
        return answers.toByteArray();
    }

    /** Listens on a free loopback port, as the LAN printer; one client at a time. */
    public int listen() throws IOException {
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    InputStream in = socket.getInputStream();
                    byte[] buffer = new byte[1024];
                    for (int count; (count = in.read(buffer)) != -1; ) {
                        socket.getOutputStream().write(accept(buffer, 0, count));
                    }
                } catch (IOException e) {
                    // the client went away; wait for the next one
                }
            }
        }, "up400-lan");
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        if (server != null) {
            server.close();
        }
    }
}
