/*
 * Status-only reply registered under code H011: four hex status digits, then an empty block. read
 * consumes and discards the block, and write always sends it as "000000".
 */
package com.braberix.headstart.heft.messages;

import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SendResponse extends Message {

    public final static Class messageClass = new SendResponse(0).getClass();

    public final int status;

    public SendResponse(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "SendResponse {status=" + status + "} " + super.toString();
    }

    public static class Codec implements DataCodec {

        @Override
        public Object read(InputStream in) throws IOException {
            int status = IntStatusCodec.readStatus(in);
            // Reading the block leaves the stream at the next message, even though its bytes are
            // unused.
            BytesCodec.readBytes(in);
            SendResponse result = new SendResponse(status);
            return result;
        }

        @Override
        public void write(Object value, OutputStream out) throws IOException {
            SendResponse message = (SendResponse) value;
            // Statuses outside 0..0xFFFF are refused by IntStatusCodec before any output.
            IntStatusCodec.writeStatus(message.status, out);
            BytesCodec.writeBytes(new byte[0], out);
        }
    }
}
