package com.braberix.util.io.codec;

import com.braberix.util.IOTools;
import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Encodes a byte array as a single length byte followed by its content,
 * writing it into the given output stream, and reads and decodes back the
 * same value. Since the length is written as a single byte, only arrays of
 * up to 255 bytes are decoded correctly.
 *
 */

public class BytePrefixedByteArrayCodec implements DataCodec {

    public static void writeRange(byte[] buffer, int offset, int length, OutputStream outputStream) throws IOException {
        // Only the low 8 bits of the length are written. Example: a length of 300 is written as
        // 44.
        outputStream.write(length);
        outputStream.write(buffer, offset, length);
    }

    public static void writeBytes(byte[] buffer, OutputStream outputStream) throws IOException {
        writeRange(buffer, 0, buffer.length, outputStream);
    }

    public static byte[] readBytes(InputStream inputStream) throws IOException {
        // The prefix is read as a value from 0 to 255 and sizes the array that is then filled.
        byte[] buffer = new byte[IOTools.read(inputStream)];
        return IOTools.read(buffer, inputStream);
    }

    public void write(Object object, OutputStream outputStream) throws IOException {
        writeBytes((byte[]) object, outputStream);
    }

    public Object read(InputStream inputStream) throws IOException {
        return readBytes(inputStream);
    }

}
