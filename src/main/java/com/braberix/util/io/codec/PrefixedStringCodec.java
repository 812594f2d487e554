package com.braberix.util.io.codec;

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
 * written and read as a single byte.
 * <p>
 * Since a single byte is used as a prefix, the length of strings encoded
 * using this codec must be between 0 and 255 bytes to be decoded correctly.
 *
 */

public class PrefixedStringCodec implements DataCodec {

    private final String charset;

    public static void writeString(String value, String charset, OutputStream outputStream) throws IOException {
        // The prefix holds the encoded byte length. Multi-byte charsets reach 255 bytes with fewer
        // than 255 characters.
        BytePrefixedByteArrayCodec.writeBytes(StringTools.encode(value, charset), outputStream);
    }

    public static String readString(String charset, InputStream inputStream) throws IOException {
        // The same charset must be used as when writing, since the prefix counts bytes, not
        // characters.
        return StringTools.decode(BytePrefixedByteArrayCodec.readBytes(inputStream), charset);
    }

    public PrefixedStringCodec(String charset) {
        // The charset name is kept as given and used on every read and write.
        this.charset = charset;
    }

    public void write(Object object, OutputStream outputStream) throws IOException {
        // A non-String object fails here with ClassCastException.
        writeString((String) object, charset, outputStream);
    }

    public Object read(InputStream inputStream) throws IOException {
        return readString(charset, inputStream);
    }

}
