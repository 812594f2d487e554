/*
 * Carries a remote address, a port and a timeout as one length-prefixed block: an ASCII prefixed
 * string followed by two 16-bit fields. Codec.write builds the payload in memory and hands it to
 * BytesCodec, so the length can precede it. Codec.read takes the block back and parses the fields
 * in the same order. accept dispatches to a visitor that implements Handler.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.util.io.ByteArrayOutputStream;
import com.braberix.util.io.DataCodec;
import com.braberix.util.io.codec.PrefixedStringCodec;
import com.braberix.util.io.codec.ShortCodec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ConnectRequest extends Message {

    /**
     * Equal to ConnectRequest.class. MessageCodec uses it as the lookup key for code H000.
     */
    public final static Class messageClass = new ConnectRequest(null, 0, 0).getClass();
    public final String remoteAddress;
    public final int remotePort;
    public final int timeoutSeconds;

    public ConnectRequest(String remoteAddress, int remotePort, int timeoutSeconds) {
        this.remoteAddress = remoteAddress;
        this.remotePort = remotePort;
        this.timeoutSeconds = timeoutSeconds;
    }

    /**
     * The visitor must implement Handler; any other Visitor throws ClassCastException here.
     */
    @Override
    public void accept(Visitor v) throws Exception {
        ((Handler) v).visit(this);
    }

    @Override
    public String toString() {
        return "ConnectRequest{remoteAddress='" + remoteAddress + "', remotePort=" + remotePort + ", timeoutSeconds=" + timeoutSeconds + "}";
    }

    public interface Handler extends Visitor {

        void visit(ConnectRequest m) throws Exception;
    }

    public static class Codec implements DataCodec {

        @Override
        public Object read(InputStream in) throws IOException {
            byte[] messageAsBytes = BytesCodec.readBytes(in);
            ByteArrayInputStream bIn = new ByteArrayInputStream(messageAsBytes);
            // Fields are read in the exact order write emits them: address, port, timeout.
            String remoteAddress = PrefixedStringCodec.readString("US-ASCII", bIn);
            int remotePort = ShortCodec.readShortDefaultOrder(bIn);
            int timeoutSeconds = ShortCodec.readShortDefaultOrder(bIn);
            // Masking turns the signed shorts back into 0..65535. A port written as (short) 65535
            // is read as -1 and becomes 65535 again.
            ConnectRequest result = new ConnectRequest(remoteAddress, remotePort & 0xffff, timeoutSeconds & 0xffff);
            return result;
        }

        @Override
        public void write(Object value, OutputStream out) throws IOException {
            ConnectRequest message = (ConnectRequest) value;
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            PrefixedStringCodec.writeString(message.remoteAddress, "US-ASCII", bOut);
            // The casts keep only the low 16 bits, so port 70000 goes out as 4464. Values must lie
            // in 0..65535 to survive the round trip.
            ShortCodec.writeShortDefaultOrder((short) message.remotePort, bOut);
            ShortCodec.writeShortDefaultOrder((short) message.timeoutSeconds, bOut);
            // Only the first size() bytes of the in-memory buffer are sent, prefixed by their
            // length.
            BytesCodec.writeBlock(bOut.getBuffer(), 0, bOut.size(), out);
        }
    }
}
