package com.braberix.util.io.codec;

import com.braberix.util.BigEndianCodec;
import com.braberix.util.ByteCodec;
import com.braberix.util.LittleEndianCodec;
import com.braberix.util.StringTools;
import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Encodes a String value into a byte array, writes its length and
 * value into the given output stream and decodes it back to a String
 * value. Encoding and decoding operations are defined by the character
 * set provided in the constructor, and the length of the byte array is
 * written and read as an int in the given byte order.
 *
 */

public class EncodedStringCodec implements DataCodec {

    private final ByteCodec byteOrder;

    private final String charset;

    public static void writeString(String value, ByteCodec byteOrder, String charset, OutputStream outputStream) throws IOException {
        // The encoded byte length, not the character count, becomes the prefix.
        OrderedByteArrayCodec.writeBytes(StringTools.encode(value, charset), byteOrder, outputStream);
    }

    public static void writeStringDefaultOrder(String value, String charset, OutputStream outputStream) throws IOException {
        // Big-endian length prefix with content in the given charset.
        writeString(value, BigEndianCodec.BIG_ENDIAN, charset, outputStream);
    }

    public static void writeStringAlternateOrder(String value, String charset, OutputStream outputStream) throws IOException {
        // Little-endian length prefix; the reader must use the same order.
        writeString(value, LittleEndianCodec.LITTLE_ENDIAN, charset, outputStream);
    }

    public static String readString(ByteCodec byteOrder, String charset, InputStream inputStream) throws IOException {
        // The byte order and charset must both match the writer's for the text to decode
        // correctly.
        return StringTools.decode(OrderedByteArrayCodec.readBytes(byteOrder, inputStream), charset);
    }

    public static String readStringDefaultOrder(String charset, InputStream inputStream) throws IOException {
        return readString(BigEndianCodec.BIG_ENDIAN, charset, inputStream);
    }

    public static String readStringAlternateOrder(String charset, InputStream inputStream) throws IOException {
        return readString(LittleEndianCodec.LITTLE_ENDIAN, charset, inputStream);
    }

    public EncodedStringCodec(ByteCodec byteOrder, String charset) {
        // Both fields are fixed, so one instance always reads and writes the same format.
        this.byteOrder = byteOrder;
        this.charset = charset;
    }

    public void write(Object object, OutputStream outputStream) throws IOException {
        writeString((String) object, byteOrder, charset, outputStream);
    }

    public Object read(InputStream inputStream) throws IOException {
        // Reads one length-prefixed string from the stream's current position.
        return readString(byteOrder, charset, inputStream);
    }

}
