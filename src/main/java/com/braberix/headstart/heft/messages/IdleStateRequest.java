/*
 * Field-less request registered under code I010. Its body on the wire is an empty length-prefixed
 * block: read drops whatever block arrives, and write emits "000000".
 */
package com.braberix.headstart.heft.messages;

import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IdleStateRequest extends Message {

    public final static Class messageClass = new IdleStateRequest().getClass();

    @Override
    public String toString() {
        return "IdleStateRequest";
    }

    public static class Codec implements DataCodec {

        @Override
        public Object read(InputStream in) throws IOException {
            // Discards the block so the next message starts at the right byte, even if the peer
            // sent a payload.
            BytesCodec.readBytes(in);
            return new IdleStateRequest();
        }

        @Override
        public void write(Object value, OutputStream out) throws IOException {
            // The value is ignored; every instance writes the same empty block.
            BytesCodec.writeBytes(new byte[0], out);
        }
    }
}
