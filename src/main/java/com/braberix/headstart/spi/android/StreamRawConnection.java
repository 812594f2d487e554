/*
 * Wraps an input stream, an output stream and a closeable socket as a SyncRawConnection. Each
 * read, write and flush is passed to the matching stream, and any IOException becomes a
 * ConnectionException. A socket read timeout instead becomes ConnectionTimeoutException, so
 * callers can tell it apart as a TimeoutException. Closing records the closed state and closes the
 * socket rather than the streams.
 */
package com.braberix.headstart.spi.android;

import com.braberix.headstart.spi.ConnectionException;
import com.braberix.headstart.spi.ConnectionTimeoutException;
import com.braberix.headstart.spi.SyncRawConnection;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;

/**
 * A raw connection over the two streams of a socket; closing it closes the socket.
 */
public class StreamRawConnection implements SyncRawConnection {

    private final InputStream input;
    private final OutputStream output;
    private final Closeable socket;
    /**
     * Volatile, so a close on one thread is seen by isClosed on another. It tracks calls to
     * close() only, not a link the peer dropped.
     */
    private volatile boolean closed;

    public StreamRawConnection(InputStream input, OutputStream output, Closeable socket) {
        this.input = input;
        this.output = output;
        this.socket = socket;
    }

    @Override
    public int read() throws ConnectionException {
        try {
            // Returns -1 once the peer has closed its side, as InputStream does.
            return input.read();
        } catch (IOException e) {
            throw connectionException(e);
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws ConnectionException {
        try {
            return input.read(buffer, offset, length);
        } catch (IOException e) {
            throw connectionException(e);
        }
    }

    @Override
    public void write(byte value) throws ConnectionException {
        // One-byte writes go through the array path, so both forms share one error mapping.
        write(new byte[]{value}, 0, 1);
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws ConnectionException {
        try {
            output.write(buffer, offset, length);
        } catch (IOException e) {
            throw connectionException(e);
        }
    }

    @Override
    public void flush() throws ConnectionException {
        try {
            output.flush();
        } catch (IOException e) {
            throw connectionException(e);
        }
    }

    /**
     * Streams of their own set no read timeout; a socket that can overrides this.
     */
    @Override
    public void setTimeout(int timeout) throws ConnectionException {
        throw new ConnectionException("Unsupported operation.");
    }

    @Override
    public void close() {
        // Set before closing, so isClosed is true even when the socket's close fails.
        closed = true;
        try {
            socket.close();
        } catch (IOException e) {
            // closing quietly
        }
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    private static ConnectionException connectionException(IOException e) {
        // The timeout case drops the original exception. Every other failure keeps it as the
        // cause.
        return e instanceof SocketTimeoutException ? new ConnectionTimeoutException() : new ConnectionException(e);
    }
}
