/*
 * Pairs a status with a UTF-8 debug text. The status goes out as four hex digits, then a
 * length-prefixed block that holds the text only when the status is not a failure. Read and write
 * both ask OperationStatus.failure, so the two sides agree on when the block is empty.
 * MessageCodec maps the type to code D031.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.headstart.eft.OperationStatus;
import com.braberix.util.io.ByteArrayOutputStream;
import com.braberix.util.io.DataCodec;
import com.braberix.util.io.codec.StringCodec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GetDebuggingInfoResponse extends Message {

    public final static Class messageClass = new GetDebuggingInfoResponse(0, null).getClass();
    public final int status;
    public final String debugInfo;

    public GetDebuggingInfoResponse(int status, String debugInfo) {
        this.status = status;
        this.debugInfo = debugInfo;
    }

    @Override
    public String toString() {
        return "GetDebuggingInfoResponse " + "{status=" + status + ", debugInfo='" + debugInfo + "'} " + super.toString();
    }

    public static class Codec implements DataCodec {

        @Override
        public Object read(InputStream in) throws IOException {
            int status = IntStatusCodec.readStatus(in);
            // The block is read on both branches so the stream stays aligned. On failure its bytes
            // are dropped.
            byte[] messageAsBytes = BytesCodec.readBytes(in);
            GetDebuggingInfoResponse result;
            if (OperationStatus.failure(status)) {
                // A failed status always yields a null debugInfo, whatever the block held.
                result = new GetDebuggingInfoResponse(status, null);
            } else {
                ByteArrayInputStream bIn = new ByteArrayInputStream(messageAsBytes);
                String debugInfo = StringCodec.readDefault("UTF-8", bIn);
                result = new GetDebuggingInfoResponse(status, debugInfo);
            }
            return result;
        }

        @Override
        public void write(Object value, OutputStream out) throws IOException {
            GetDebuggingInfoResponse message = (GetDebuggingInfoResponse) value;
            IntStatusCodec.writeStatus(message.status, out);
            if (OperationStatus.failure(message.status)) {
                // debugInfo is not written for a failed status, so it may be null in that case.
                BytesCodec.writeBytes(new byte[0], out);
            } else {
                // Encoding into memory first lets writeBlock prefix the exact payload length.
                ByteArrayOutputStream bOut = new ByteArrayOutputStream();
                StringCodec.writeDefault(message.debugInfo, "UTF-8", bOut);
                BytesCodec.writeBlock(bOut.getBuffer(), 0, bOut.size(), out);
            }
        }
    }
}
