/*
 * Writes a short as two bytes and reads it back, leaving the byte layout to a ByteCodec: the
 * static methods take it as an argument, the DefaultOrder and AlternateOrder variants fix it to
 * the big- and little-endian codecs, and instances use the one given to the constructor.
 */
package com.braberix.util.io.codec;

import com.braberix.util.BigEndianCodec;
import com.braberix.util.ByteCodec;
import com.braberix.util.IOTools;
import com.braberix.util.LittleEndianCodec;
import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Data codec that writes its short values using two bytes.
 *
 */

public class ShortCodec implements DataCodec {

    private final ByteCodec byteOrder;

    public static void writeShort(short value, ByteCodec byteOrder, OutputStream outputStream) throws IOException {
        // The bytes the ByteCodec returns for a fresh two-byte array are written in one call.
        outputStream.write(byteOrder.writeShort(value, new byte[2], 0));
    }

    public static void writeShortDefaultOrder(short value, OutputStream outputStream) throws IOException {
        writeShort(value, BigEndianCodec.BIG_ENDIAN, outputStream);
    }

    public static void writeShortAlternateOrder(short value, OutputStream outputStream) throws IOException {
        writeShort(value, LittleEndianCodec.LITTLE_ENDIAN, outputStream);
    }

    public static short readShort(ByteCodec byteOrder, InputStream inputStream) throws IOException {
        // Reads two bytes into a new array and decodes them from offset 0; writer and reader must
        // agree on the ByteCodec.
        return byteOrder.readShort(IOTools.read(new byte[2], inputStream), 0);
    }

    public static short readShortDefaultOrder(InputStream inputStream) throws IOException {
        return readShort(BigEndianCodec.BIG_ENDIAN, inputStream);
    }

    public static short readShortAlternateOrder(InputStream inputStream) throws IOException {
        return readShort(LittleEndianCodec.LITTLE_ENDIAN, inputStream);
    }

    public ShortCodec(ByteCodec byteOrder) {
        this.byteOrder = byteOrder;
    }

    public void write(Object object, OutputStream outputStream) throws IOException {
        writeShort(((Short) object).shortValue(), byteOrder, outputStream);
    }

    public Object read(InputStream inputStream) throws IOException {
        // Boxes the decoded value so it fits the Object-based codec interface.
        return new Short(readShort(byteOrder, inputStream));
    }

}
