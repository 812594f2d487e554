package com.braberix.headstart.spi;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A blocking byte link to a device or a host.
 */
public interface SyncRawConnection {

    /**
     * Reads one byte as 0..255, or -1 at the end of the data.
     */
    int read() throws ConnectionException;

    /**
     * Fills up to length bytes from offset and returns the count read.
     */
    int read(byte[] buffer, int offset, int length) throws ConnectionException;

    /**
     * Sends one byte.
     */
    void write(byte value) throws ConnectionException;

    void write(byte[] buffer, int offset, int length) throws ConnectionException;

    void flush() throws ConnectionException;

    /**
     * Sets how long a read may wait, in milliseconds.
     */
    void setTimeout(int timeout) throws ConnectionException;

    /**
     * Ends the link.
     */
    void close();

    /**
     * True once close() has been called.
     */
    boolean isClosed();

    /**
     * Adapts a connection to the InputStream API; every call is delegated.
     */
    public class RawInputStream extends InputStream {

        private final SyncRawConnection connection;

        public RawInputStream(SyncRawConnection connection) {
            this.connection = connection;
        }

        public int read() throws IOException {
            // ConnectionException is an IOException, so failures pass through unchanged.
            return connection.read();
        }

        public int read(byte[] buffer, int offset, int length) throws IOException {
            return connection.read(buffer, offset, length);
        }
    }

    /**
     * Adapts a connection to the OutputStream API; every call is delegated.
     */
    public class RawOutputStream extends OutputStream {

        private final SyncRawConnection connection;

        public RawOutputStream(SyncRawConnection connection) {
            this.connection = connection;
        }

        public void write(int value) throws IOException {
            // Only the low 8 bits are sent, as OutputStream requires; e.g. 0x1FF sends 0xFF.
            connection.write((byte) value);
        }

        public void write(byte[] buffer, int offset, int length) throws IOException {
            connection.write(buffer, offset, length);
        }

        public void flush() throws IOException {
            // The flush reaches the connection, so buffered bytes get sent.
            connection.flush();
        }
    }
}
