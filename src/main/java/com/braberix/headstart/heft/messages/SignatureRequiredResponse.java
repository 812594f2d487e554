/*
 * Reply holding only a status: four hex digits, then an empty length-prefixed block. read skips
 * the block, and write sends it as "000000".
 */
package com.braberix.headstart.heft.messages;

import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SignatureRequiredResponse extends Message {

    /**
     * Equal to SignatureRequiredResponse.class; MessageCodec maps it to code R011.
     */
    public final static Class messageClass = new SignatureRequiredResponse(0).getClass();
    public final int status;

    public SignatureRequiredResponse(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "SignatureRequiredResponse " + "{status=" + status + "} " + super.toString();
    }

    public static class Codec implements DataCodec {

        @Override
        public Object read(InputStream in) throws IOException {
            int status = IntStatusCodec.readStatus(in);
            // Consumed so that a nonempty block from the peer does not shift the stream for the
            // next message.
            BytesCodec.readBytes(in);
            SignatureRequiredResponse result = new SignatureRequiredResponse(status);
            return result;
        }

        @Override
        public void write(Object value, OutputStream out) throws IOException {
            SignatureRequiredResponse message = (SignatureRequiredResponse) value;
            // A status that does not fit in 0..0xFFFF fails the range check before anything is
            // written.
            IntStatusCodec.writeStatus(message.status, out);
            BytesCodec.writeBytes(new byte[0], out);
        }
    }
}
