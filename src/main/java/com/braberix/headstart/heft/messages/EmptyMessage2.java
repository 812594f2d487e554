/*
 * Marker message with no fields, registered under code F050. Its wire form is only an empty
 * length-prefixed block, "000000".
 */
package com.braberix.headstart.heft.messages;

import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EmptyMessage2 extends Message {

    public final static Class messageClass = new EmptyMessage2().getClass();

    public static class Codec implements DataCodec {

        @Override
        public Object read(InputStream in) throws IOException {
            // Any payload the peer sends is read and dropped, whatever its length.
            BytesCodec.readBytes(in);
            return new EmptyMessage2();
        }

        @Override
        public void write(Object value, OutputStream out) throws IOException {
            // The value is ignored; every instance encodes the same way.
            BytesCodec.writeBytes(new byte[0], out);
        }
    }
}
