/*
 * Carries a timeout and a raw byte payload inside one BytesCodec block: a 16-bit timeout, then the
 * bytes in ByteArrayCodec form. Codec.read unwraps the block and takes the fields back in the same
 * order. accept dispatches to a Handler visitor.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.util.ArrayTools;
import com.braberix.util.io.ByteArrayOutputStream;
import com.braberix.util.io.DataCodec;
import com.braberix.util.io.codec.ByteArrayCodec;
import com.braberix.util.io.codec.ShortCodec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SendRequest extends Message {

    /**
     * Same as SendRequest.class; it is the key MessageCodec uses for code H010.
     */
    public final static Class messageClass = new SendRequest(0, null).getClass();

    public final int timeoutSeconds;
    public final byte[] data;

    public SendRequest(int timeoutSeconds, byte[] data) {
        this.timeoutSeconds = timeoutSeconds;
        this.data = data;
    }

    /**
     * Only a visitor implementing Handler can be accepted; any other throws ClassCastException.
     */
    @Override
    public void accept(Visitor v) throws Exception {
        ((Handler) v).visit(this);
    }

    @Override
    public String toString() {
        String _data = ArrayTools.toString(this.data);
        // Keeps the text short: only the first 25 characters of the rendered array are shown,
        // followed by "...".
        if (_data.length() > 25) {
            _data = _data.substring(0, 25) + "...";
        }
        return "SendRequest{" + "timeoutSeconds=" + timeoutSeconds + ", data=" + _data + "}";
    }

    public interface Handler extends Visitor {

        void visit(SendRequest m) throws Exception;
    }

    public static class Codec implements DataCodec {

        @Override
        public Object read(InputStream in) throws IOException {
            byte[] messageAsBytes = BytesCodec.readBytes(in);
            ByteArrayInputStream bIn = new ByteArrayInputStream(messageAsBytes);
            int timeoutSeconds = ShortCodec.readShortDefaultOrder(bIn);
            byte[] data = ByteArrayCodec.readDefault(bIn);
            // Masking restores timeouts above 32767 from their negative short form, for example -1
            // back to 65535.
            SendRequest result = new SendRequest(timeoutSeconds & 0xffff, data);
            return result;
        }

        @Override
        public void write(Object value, OutputStream out) throws IOException {
            SendRequest message = (SendRequest) value;
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            // The timeout keeps only its low 16 bits. The data bytes follow it, so this order must
            // match read.
            ShortCodec.writeShortDefaultOrder((short) message.timeoutSeconds, bOut);
            ByteArrayCodec.writeDefault(message.data, bOut);
            BytesCodec.writeBlock(bOut.getBuffer(), 0, bOut.size(), out);
        }
    }
}
