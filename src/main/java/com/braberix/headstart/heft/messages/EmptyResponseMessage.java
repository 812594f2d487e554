/*
 * Field-less message registered under code F040. Its whole body is an empty length-prefixed block,
 * "000000".
 */
package com.braberix.headstart.heft.messages;

import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EmptyResponseMessage extends Message {

    public final static Class messageClass = new EmptyResponseMessage().getClass();

    public static class Codec implements DataCodec {

        @Override
        public Object read(InputStream in) throws IOException {
            // A payload of any length is read and ignored, so the next message starts at the right
            // byte.
            BytesCodec.readBytes(in);
            return new EmptyResponseMessage();
        }

        @Override
        public void write(Object value, OutputStream out) throws IOException {
            // The value is not inspected; every instance produces the same "000000" body.
            BytesCodec.writeBytes(new byte[0], out);
        }
    }
}
