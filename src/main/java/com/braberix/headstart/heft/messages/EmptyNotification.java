/*
 * Field-less message registered under code D020. Its body on the wire is just an empty
 * length-prefixed block, "000000".
 */
package com.braberix.headstart.heft.messages;

import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EmptyNotification extends Message {

    public final static Class messageClass = new EmptyNotification().getClass();

    public static class Codec implements DataCodec {

        @Override
        public Object read(InputStream in) throws IOException {
            // The block is consumed and discarded so the stream stays aligned for the next
            // message.
            BytesCodec.readBytes(in);
            return new EmptyNotification();
        }

        @Override
        public void write(Object value, OutputStream out) throws IOException {
            // Nothing from the value is written; every instance encodes identically.
            BytesCodec.writeBytes(new byte[0], out);
        }
    }
}
