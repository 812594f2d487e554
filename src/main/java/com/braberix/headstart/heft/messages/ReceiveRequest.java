/*
 * Carries a data length and a timeout, both sent as 16-bit fields inside one length-prefixed
 * block. Codec.write builds the two fields in memory and wraps them with BytesCodec. Codec.read
 * unwraps the block and reads the fields back in the same order. accept dispatches to a Handler
 * visitor.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.util.io.ByteArrayOutputStream;
import com.braberix.util.io.DataCodec;
import com.braberix.util.io.codec.ShortCodec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ReceiveRequest extends Message {

    /**
     * Same as ReceiveRequest.class. MessageCodec keys code H020 on it.
     */
    public final static Class messageClass = new ReceiveRequest(0, 0).getClass();
    public final int dataLength;
    public final int timeoutSeconds;

    public ReceiveRequest(int dataLength, int timeoutSeconds) {
        this.dataLength = dataLength;
        this.timeoutSeconds = timeoutSeconds;
    }

    /**
     * Casting to Handler means only visitors that implement it can be passed; others throw
     * ClassCastException.
     */
    @Override
    public void accept(Visitor v) throws Exception {
        ((Handler) v).visit(this);
    }

    @Override
    public String toString() {
        return "ReceiveRequest{dataLength=" + dataLength + ", timeoutSeconds=" + timeoutSeconds + "}";
    }

    public interface Handler extends Visitor {

        void visit(ReceiveRequest m) throws Exception;
    }

    public static class Codec implements DataCodec {

        @Override
        public Object read(InputStream in) throws IOException {
            byte[] messageAsBytes = BytesCodec.readBytes(in);
            ByteArrayInputStream bIn = new ByteArrayInputStream(messageAsBytes);
            int dataLength = ShortCodec.readShortDefaultOrder(bIn);
            int timeoutSeconds = ShortCodec.readShortDefaultOrder(bIn);
            // The mask undoes sign extension: a dataLength of 40000 is read as -25536 and restored
            // to 40000.
            ReceiveRequest result = new ReceiveRequest(dataLength & 0xffff, timeoutSeconds & 0xffff);
            return result;
        }

        @Override
        public void write(Object value, OutputStream out) throws IOException {
            ReceiveRequest message = (ReceiveRequest) value;
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            // Only the low 16 bits are written, so values must stay in 0..65535; 65536 would
            // arrive as 0.
            ShortCodec.writeShortDefaultOrder((short) message.dataLength, bOut);
            ShortCodec.writeShortDefaultOrder((short) message.timeoutSeconds, bOut);
            // The length prefix covers both fields, taken from the first size() bytes of the
            // buffer.
            BytesCodec.writeBlock(bOut.getBuffer(), 0, bOut.size(), out);
        }
    }
}
