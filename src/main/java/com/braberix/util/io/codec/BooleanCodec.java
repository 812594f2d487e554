package com.braberix.util.io.codec;

import com.braberix.util.IOTools;
import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Data codec that writes a boolean value as single byte.
 * <p>
 * When the '{@link #writeBoolean(boolean,OutputStream)}' is called a
 * one value is written into the output stream for '<code>true</code>' booleans
 * and a zero for '<code>false</code>' booleans.
 * <p>
 * When the '{@link #readBoolean(java.io.InputStream)}' is called,
 * if the value read is different than zero then the boolean value is
 * '<code>true</code>', otherwise it is '<code>false</code>'.
 *
 */

public class BooleanCodec implements DataCodec {

    public static void writeBoolean(boolean object, OutputStream outputStream) throws IOException {
        // True is stored as 1 and false as 0, one byte each.
        outputStream.write(object ? 1 : 0);
    }

    public static boolean readBoolean(InputStream inputStream) throws IOException {
        // Any nonzero byte reads as true, so values other than 0 and 1 are accepted.
        return IOTools.read(inputStream) != 0;
    }

    public void write(Object object, OutputStream outputStream) throws IOException {
        writeBoolean(((Boolean) object).booleanValue(), outputStream);
    }

    public Object read(InputStream inputStream) throws IOException {
        // Returns the shared Boolean constants instead of creating new objects.
        return (readBoolean(inputStream)) ? Boolean.TRUE : Boolean.FALSE;
    }

}
