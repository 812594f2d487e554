/*
 * Collects written bytes in a growable array where count marks the end of the valid data; writes
 * call ensureCapacity before copying, and callers can read, move or reset count or take the array
 * itself.
 */
package com.braberix.util.io;

import com.braberix.util.ArrayTools;
import com.braberix.util.Assert;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * An output stream that writes into a byte array, growing the array when
 * more room is needed.
 *
 */
public class ByteArrayOutputStream extends OutputStream {

    /**
     * Replaced when more room is needed, so an array obtained from getBuffer may no longer be the
     * current one after a later write.
     */
    private byte[] buffer;

    private int count;

    public ByteArrayOutputStream(byte[] buffer) {
        this(buffer, 0);
    }

    public ByteArrayOutputStream(byte[] buffer, int position) {
        Assert.notNull(buffer);
        this.buffer = buffer;
        // A start position equal to buffer.length is allowed; the first write then grows the
        // array.
        Assert.inRangeInclusive(position, 0, buffer.length, "Bad position.");
        count = position;
    }

    public ByteArrayOutputStream(int bufferSize) {
        this(new byte[bufferSize]);
    }

    public ByteArrayOutputStream() {
        this(32);
    }

    public void write(int value) {
        int newCount = count + 1;
        ensureCapacity(newCount);
        buffer[count] = (byte) value;
        count = newCount;
    }

    public void write(byte[] source, int offset, int length) {
        int newCount = count + length;
        ensureCapacity(newCount);
        System.arraycopy(source, offset, buffer, count, length);
        count = newCount;
    }

    public void close() {
        // No resources to close
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public int getPosition() {
        return count;
    }

    /**
     * Any value up to buffer.length is accepted, so count can move ahead of what was written and
     * size() then counts whatever bytes the array already holds.
     */
    public void setPosition(int position) {
        Assert.inRangeInclusive(position, 0, buffer.length, "Bad position.");
        count = position;
    }

    public int size() {
        return count;
    }

    public void reset() {
        count = 0;
    }

    public void writeTo(OutputStream outputStream) throws IOException {
        outputStream.write(buffer, 0, count);
    }

    public byte[] toByteArray() {
        return ArrayTools.copy(buffer, 0, count);
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    public boolean endsWith(byte[] terminator) {
        boolean result = false;
        // Compares the last terminator.length bytes: with count 5 and a 2-byte terminator it
        // checks indexes 3 and 4, and a terminator longer than count gives false.
        int index = count - terminator.length;
        if (index >= 0) {
            for (int i = 0, limit = terminator.length; --limit >= 0; ) {
                if (buffer[index++] != terminator[i++]) {
                    return result;
                }
            }
            result = true;
        }
        return result;
    }

    public String toString(String charsetName) throws UnsupportedEncodingException {
        return new String(buffer, 0, count, charsetName);
    }

    private void ensureCapacity(int capacity) {
        if (capacity > buffer.length) {
            // Doubles the length, or jumps straight to the requested size if doubling is not
            // enough: length 32 and a 100-byte write at count 10 gives 110.
            int newCapacity = Math.max(buffer.length << 1, capacity);
            buffer = ArrayTools.copy(
                    buffer, 0, new byte[newCapacity], 0, count
            );
        }
    }

}
