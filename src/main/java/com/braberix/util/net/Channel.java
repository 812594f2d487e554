package com.braberix.util.net;

import com.braberix.headstart.spi.ConnectionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A byte oriented {@link com.braberix.util.net.Connection Connection}.
 *
 */
public interface Channel extends Connection {

    /**
     * Reads a single byte from this channel.
     *
     * @return the value read from the channel.
     *
     */
    int read() throws ConnectionException;

    /**
     * Reads up to <code>length</code> bytes of data from this channel into the <code>receiver</code>
     * array starting at the <code>offset</code>.
     *
     * @param receiver array where bytes that have been read will be stored.
     * @param offset offset in the <code>receiver</code> where bytes read will be stored.
     * @param length number of bytes to read.
     *
     * @return the result of the read operation.
     *
     */
    int read(byte[] receiver, int offset, int length) throws ConnectionException;

    /**
     * Writes <code>value</code> byte to this channel.
     *
     * @param value the byte to be written to the channel.
     *
     */
    void write(byte value) throws ConnectionException;

    /**
     * Writes <code>length</code> bytes of data from the <code>source</code>
     * array into this channel starting from the <code>offset</code> position.
     *
     * @param source array of bytes with the data to be written to the channel.
     * @param offset offset inside <code>source</code> from where bytes will be read.
     * @param length amount of bytes to be written to the channel.
     *
     */
    void write(byte[] source, int offset, int length) throws ConnectionException;

    /**
     * Tells channel that all bytes should be pushed to underling communication resource.
     *
     */

    void flush() throws ConnectionException;

    /**
     * Adapts a Channel to the InputStream API; every call is delegated without buffering.
     */
    public class ChannelInputStream extends InputStream {

        private final Channel channel;

        public ChannelInputStream(Channel channel) {
            this.channel = channel;
        }

        public int read() throws IOException {
            // Returns whatever the channel returns, so end-of-data signalling follows the
            // channel's own convention.
            return channel.read();
        }

        public int read(byte[] receiver, int offset, int length) throws IOException {
            return channel.read(receiver, offset, length);
        }

    }

    /**
     * Adapts a Channel to the OutputStream API; every call is delegated directly.
     */
    public class ChannelOutputStream extends OutputStream {

        private final Channel channel;

        public ChannelOutputStream(Channel channel) {
            this.channel = channel;
        }

        public void write(int value) throws IOException {
            // OutputStream passes a byte in the low 8 bits of an int; the cast keeps only those
            // bits.
            channel.write((byte) value);
        }

        public void write(byte[] buffer, int offset, int length) throws IOException {
            channel.write(buffer, offset, length);
        }

        public void flush() throws IOException {
            // Without this, callers of the stream cannot push buffered bytes down to the channel.
            channel.flush();
        }

    }

}
