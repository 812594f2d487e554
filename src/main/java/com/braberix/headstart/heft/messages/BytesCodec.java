/*
 * Frames a byte block as a six-character upper-case hex length followed by the bytes themselves.
 * The message codecs wrap each payload with writeBlock and unwrap it with readBytes, so a reader
 * knows how many bytes to take. The static helpers do the work, and the DataCodec methods pass a
 * byte[] through them.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.util.IOTools;
import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BytesCodec implements DataCodec {

    // The block length is sent as six upper-case hex digits before the data.
    private static final int LENGTH_FIELD_WIDTH = 6;
    private static final String CHARSET_NAME = "US-ASCII";
    /**
     * Indexed by six minus the hex digit count. A length of 300 ("12c") takes "000" and becomes
     * "00012C".
     */
    private static final String[] ZERO_PADS = new String[]{"", "0", "00", "000", "0000", "00000"};

    public static void writeBlock(byte[] data, int offset, int length, OutputStream out) throws IOException {
        // The length field must go out before the data, because readBytes reads it first to size
        // its buffer.
        out.write(encodeLength(length));
        out.write(data, offset, length);
    }

    public static void writeBytes(byte[] data, OutputStream out) throws IOException {
        writeBlock(data, 0, data.length, out);
    }

    /**
     * Reads the six-character length field first, then exactly that many bytes. A length of zero
     * yields an empty array.
     */
    public static byte[] readBytes(InputStream in) throws IOException {
        byte[] lengthBytes = IOTools.read(new byte[LENGTH_FIELD_WIDTH], in);
        return IOTools.read(new byte[decodeLength(lengthBytes)], in);
    }

    /**
     * A length above 0xFFFFFF gives seven hex digits, and a negative one gives eight. Either makes
     * the ZERO_PADS index negative and throws ArrayIndexOutOfBoundsException before anything is
     * written.
     */
    private static byte[] encodeLength(int length) throws IOException {
        String lengthHex = Integer.toHexString(length);
        return (ZERO_PADS[ZERO_PADS.length - lengthHex.length()] + lengthHex).toUpperCase().getBytes(CHARSET_NAME);
    }

    private static int decodeLength(byte[] lengthBytes) throws IOException {
        // Integer.parseInt with radix 16 accepts either letter case. Non-hex bytes throw
        // NumberFormatException, which is unchecked and is not turned into an IOException.
        return Integer.parseInt(new String(lengthBytes, CHARSET_NAME), 16);
    }

    @Override
    public Object read(InputStream in) throws IOException {
        return readBytes(in);
    }

    @Override
    public void write(Object value, OutputStream out) throws IOException {
        byte[] data = (byte[]) value;
        writeBlock(data, 0, data.length, out);
    }
}
