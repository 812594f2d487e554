/*
 * Field-less message registered under code D010. It is encoded as an empty length-prefixed block,
 * "000000".
 */
package com.braberix.headstart.heft.messages;

import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EmptyReplyMessage extends Message {

    public final static Class messageClass = new EmptyReplyMessage().getClass();

    public static class Codec implements DataCodec {

        @Override
        public Object read(InputStream in) throws IOException {
            // Whatever block arrives is read in full and dropped, keeping the stream aligned.
            BytesCodec.readBytes(in);
            return new EmptyReplyMessage();
        }

        @Override
        public void write(Object value, OutputStream out) throws IOException {
            // The value carries no data, so the same six bytes are written for every instance.
            BytesCodec.writeBytes(new byte[0], out);
        }
    }
}
