/*
 * Holds a numeric status sent as four hex digits, followed by an empty length-prefixed block.
 * Status 0 goes out as "0000" then "000000". MessageCodec maps it to code D011.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DisableDebuggingResponse extends Message {

    public final static Class messageClass = new DisableDebuggingResponse(0).getClass();
    public final int status;

    public DisableDebuggingResponse(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "DisableDebuggingResponse " + "{status=" + status + "} " + super.toString();
    }

    public static class Codec implements DataCodec {

        @Override
        public Object read(InputStream in) throws IOException {
            int status = IntStatusCodec.readStatus(in);
            // The trailing block carries nothing this type uses. It must still be consumed so the
            // stream is positioned at the next message.
            BytesCodec.readBytes(in);
            DisableDebuggingResponse result = new DisableDebuggingResponse(status);
            return result;
        }

        @Override
        public void write(Object value, OutputStream out) throws IOException {
            DisableDebuggingResponse message = (DisableDebuggingResponse) value;
            // A status outside 0..0xFFFF is rejected by IntStatusCodec before any byte is written.
            IntStatusCodec.writeStatus(message.status, out);
            BytesCodec.writeBytes(new byte[0], out);
        }
    }
}
