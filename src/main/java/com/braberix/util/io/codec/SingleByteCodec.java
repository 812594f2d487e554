package com.braberix.util.io.codec;

import com.braberix.util.IOTools;
import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Data codec that uses the provided output stream to write
 * its byte values using a single byte.
 *
 */

public class SingleByteCodec implements DataCodec {

    public static void writeByte(byte value, OutputStream outputStream) throws IOException {
        // Only the low 8 bits are kept, so a byte round-trips unchanged.
        outputStream.write(value);
    }

    public static byte readByte(InputStream inputStream) throws IOException {
        // Casting back to byte restores negative values. Example: a stored 0xFF reads as -1.
        return (byte) IOTools.read(inputStream);
    }

    public void write(Object object, OutputStream outputStream) throws IOException {
        writeByte(((Byte) object).byteValue(), outputStream);
    }

    public Object read(InputStream inputStream) throws IOException {
        return new Byte(readByte(inputStream));
    }

}
