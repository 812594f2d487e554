/*
 * Writes a byte array as an int length followed by its bytes and reads that framing back, with the
 * int's byte layout chosen by a ByteCodec. The static methods take the order as an argument, the
 * DefaultOrder and AlternateOrder variants fix it to BigEndianCodec.BIG_ENDIAN or
 * LittleEndianCodec.LITTLE_ENDIAN, and the instance methods use the order given to the
 * constructor. A read must use the same order as the matching write.
 */
package com.braberix.util.io.codec;

import com.braberix.util.BigEndianCodec;
import com.braberix.util.ByteCodec;
import com.braberix.util.IOTools;
import com.braberix.util.LittleEndianCodec;
import com.braberix.util.io.DataCodec;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Encodes a byte array as an int length, written using the embedded
 * byte order, followed by its content into a supplied output stream. A read
 * operation decodes the length and content back into a byte array.
 *
 */

public class OrderedByteArrayCodec implements DataCodec {

    /**
     * Largest length read with a single allocation; longer payloads are gathered in pieces of this
     * size.
     */
    private static final int CHUNK_SIZE = 8192;

    private final ByteCodec byteOrder;

    /**
     * Writes length, not buffer.length, so a range taken from a larger array is framed correctly.
     */
    public static void writeRange(byte[] buffer, int offset, int length, ByteCodec byteOrder, OutputStream outputStream) throws IOException {
        IntCodec.writeWithOrder(length, byteOrder, outputStream);
        outputStream.write(buffer, offset, length);
    }

    public static void writeBytes(byte[] buffer, ByteCodec byteOrder, OutputStream outputStream) throws IOException {
        writeRange(buffer, 0, buffer.length, byteOrder, outputStream);
    }

    public static void writeRangeDefaultOrder(byte[] buffer, int offset, int length, OutputStream outputStream) throws IOException {
        writeRange(buffer, offset, length, BigEndianCodec.BIG_ENDIAN, outputStream);
    }

    public static void writeBytesDefaultOrder(byte[] buffer, OutputStream outputStream) throws IOException {
        writeRangeDefaultOrder(buffer, 0, buffer.length, outputStream);
    }

    public static void writeRangeAlternateOrder(byte[] buffer, int offset, int length, OutputStream outputStream) throws IOException {
        writeRange(buffer, offset, length, LittleEndianCodec.LITTLE_ENDIAN, outputStream);
    }

    public static void writeBytesAlternateOrder(byte[] buffer, OutputStream outputStream) throws IOException {
        writeRangeAlternateOrder(buffer, 0, buffer.length, outputStream);
    }

    public static byte[] readBytes(ByteCodec byteOrder, InputStream inputStream) throws IOException {
        int length = IntCodec.readWithOrder(byteOrder, inputStream);
        // A negative length is rejected as corrupt input before any array is allocated.
        if (length < 0) {
            throw new IOException("Bad length: " + length);
        }
        // Small lengths are read straight into an array of exactly that size.
        if (length <= CHUNK_SIZE) {
            return IOTools.read(new byte[length], inputStream);
        }
        return readInChunks(length, inputStream);
    }

    /**
     * Grows the result as bytes actually arrive, so a large declared length costs memory only for
     * the data received, and a stream that ends early throws EOFException. For length 20000 the
     * reads ask for 8192, 8192 and 3616 bytes, or less when the stream returns fewer.
     */
    private static byte[] readInChunks(int length, InputStream inputStream) throws IOException {
        // This is java.io.ByteArrayOutputStream, not the growable class of the same name in this
        // package.
        ByteArrayOutputStream out = new ByteArrayOutputStream(CHUNK_SIZE);
        byte[] chunk = new byte[CHUNK_SIZE];
        int remaining = length;
        while (remaining > 0) {
            int count = inputStream.read(chunk, 0, Math.min(remaining, chunk.length));
            if (count == -1) {
                throw new EOFException();
            }
            out.write(chunk, 0, count);
            remaining -= count;
        }
        return out.toByteArray();
    }

    public static byte[] readBytesDefaultOrder(InputStream inputStream) throws IOException {
        return readBytes(BigEndianCodec.BIG_ENDIAN, inputStream);
    }

    public static byte[] readBytesAlternateOrder(InputStream inputStream) throws IOException {
        return readBytes(LittleEndianCodec.LITTLE_ENDIAN, inputStream);
    }

    public OrderedByteArrayCodec(ByteCodec byteOrder) {
        this.byteOrder = byteOrder;
    }

    public void write(Object object, OutputStream outputStream) throws IOException {
        writeBytes((byte[]) object, byteOrder, outputStream);
    }

    public Object read(InputStream inputStream) throws IOException {
        return readBytes(byteOrder, inputStream);
    }

}
