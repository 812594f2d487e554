/*
 * Represents a request to void a sale, carrying currency, amount, card-present flag and the id of
 * the transaction to void. Its codec packs these four values into one byte block, and read
 * restores all four in the same order, so a request survives a write and read unchanged.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.util.io.ByteArrayOutputStream;
import com.braberix.util.io.DataCodec;
import com.braberix.util.io.codec.BcdCodec;
import com.braberix.util.io.codec.BooleanCodec;
import com.braberix.util.io.codec.IntCodec;
import com.braberix.util.io.codec.PrefixedStringCodec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SaleVoidRequest extends Message {

    public static final Class saleVoidRequestClass = new SaleVoidRequest(null, 0, false, null).getClass();

    public final String currencyCode;
    public final int amount;
    public final boolean cardPresent;
    public final String transactionId;

    public SaleVoidRequest(String currencyCode, int amount, boolean cardPresent, String transactionId) {
        this.currencyCode = currencyCode;
        this.amount = amount;
        this.cardPresent = cardPresent;
        this.transactionId = transactionId;
    }

    @Override
    public String toString() {
        return "SaleVoidRequest{" +
                "currencyCode='" + currencyCode + '\'' +
                ", amount=" + amount +
                ", cardPresent=" + cardPresent +
                ", transactionId='" + transactionId + '\'' +
                '}';
    }


    public static class SaleVoidRequestCodec implements DataCodec {
        @Override
        public Object read(InputStream is) throws IOException {
            byte[] bytes = BytesCodec.readBytes(is);
            // Fields are parsed from an in-memory copy of the block, so any bytes after the
            // transaction id are ignored without affecting the outer stream.
            ByteArrayInputStream next = new ByteArrayInputStream(bytes);
            String currencyCode = BcdCodec.readBcd(2, next);
            int amount = IntCodec.readDefault(next);
            boolean cardPresent = BooleanCodec.readBoolean(next);
            // Unlike in SaleRequest, the slot after the card-present flag holds a real value: the
            // transaction id as a prefixed US-ASCII string.
            String transactionId = PrefixedStringCodec.readString("US-ASCII", next);
            return new SaleVoidRequest(currencyCode, amount, cardPresent, transactionId);
        }

        @Override
        public void write(Object o, OutputStream os) throws IOException {
            SaleVoidRequest request = (SaleVoidRequest) o;
            // The body is buffered so writeBlock receives it whole, with its complete size, and it
            // goes out as one block.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            BcdCodec.writeBcd(request.currencyCode, buffer);
            IntCodec.writeDefault(request.amount, buffer);
            BooleanCodec.writeBoolean(request.cardPresent, buffer);
            PrefixedStringCodec.writeString(request.transactionId, "US-ASCII", buffer);
            BytesCodec.writeBlock(buffer.getBuffer(), 0, buffer.size(), os);
        }
    }
}
