/*
 * Reads from a wrapped stream through a fixed-size array, refilling it only after every buffered
 * byte has been handed out; both read methods first call ensureBuffered, which calls fill once
 * position reaches limit.
 */
package com.braberix.util.io;

import java.io.IOException;
import java.io.InputStream;

public class BufferingInputStream extends InputStream {

    private final InputStream source;

    private final byte[] buffer;

    /**
     * Next unread index; the bytes from here up to limit are still unread.
     */
    private int position;

    private int limit;

    public BufferingInputStream(InputStream source, int bufferSize) {
        this.source = source;
        buffer = new byte[bufferSize];
    }

    public int available() throws IOException {
        return remaining() + source.available();
    }

    public int read() throws IOException {
        ensureBuffered();
        // Masking with 0xFF turns a stored byte of -1 into 255, so only a drained source yields
        // -1.
        return (isBufferEmpty()) ? -1 : (buffer[position++] & 0xFF);
    }

    public int read(byte[] buffer, int offset, int length) throws IOException {
        int result;
        ensureBuffered();
        if (isBufferEmpty()) {
            result = -1;
        } else {
            // Copies only what is already buffered, so a request for 100 bytes with 30 buffered
            // returns 30 without reading the source again.
            int moveLength = Math.min(length, remaining());
            System.arraycopy(this.buffer, position, buffer, offset, moveLength);
            position += moveLength;
            result = moveLength;
        }
        return result;
    }

    public void close() throws IOException {
        source.close();
    }

    private void ensureBuffered() throws IOException {
        if (isBufferEmpty()) {
            fill();
        }
    }

    private boolean isBufferEmpty() {
        return remaining() == 0;
    }

    private int remaining() {
        return limit - position;
    }

    private void fill() throws IOException {
        int count;
        // Retries until the source delivers data or reports the end of the stream.
        for (; ; ) {
            count = source.read(buffer, 0, buffer.length);
            if (count != 0) {
                break;
            }
        }
        // At end of stream position and limit stay equal, so the calling read reports -1.
        if (count != -1) {
            limit = count;
            position = 0;
        }
    }

}
