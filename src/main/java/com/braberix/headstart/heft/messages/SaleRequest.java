/*
 * Represents a sale request: currency, an int amount, a card-present flag, and a map of two
 * optional reference fields. SaleRequestCodec assembles all of these in one byte block, with the
 * reference fields rendered as XML by MapXmlWriter. On the way back it rebuilds a request from the
 * first three values alone.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.util.BigEndianCodec;
import com.braberix.util.io.ByteArrayOutputStream;
import com.braberix.util.io.DataCodec;
import com.braberix.util.io.MapXmlWriter;
import com.braberix.util.io.codec.BcdCodec;
import com.braberix.util.io.codec.BooleanCodec;
import com.braberix.util.io.codec.EncodedStringCodec;
import com.braberix.util.io.codec.IntCodec;
import com.braberix.util.io.codec.PrefixedStringCodec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class SaleRequest extends Message {
    public static final Class saleRequestClass = new SaleRequest(null, 0, false, null, null).getClass();

    public final String currencyCode;
    public final int amount;
    public final boolean cardPresent;

    /**
     * Always has the keys CustomerReference and BudgetNumber; either value may be null.
     */
    public final Map fields;

    public SaleRequest(String currencyCode, int amount, boolean cardPresent, String costumerReference, String budgetNumber) {
        this.currencyCode = currencyCode;
        this.amount = amount;
        this.cardPresent = cardPresent;
        this.fields = buildFields(costumerReference, budgetNumber);

    }

    private Map buildFields(String costumerReference, String budgetNumber) {
        Map fields = new HashMap();
        fields.put("CustomerReference", costumerReference);
        fields.put("BudgetNumber", budgetNumber);
        return fields;
    }

    @Override
    public String toString() {
        // A reference that is null or empty is shown as N/A.
        return "SaleRequest{" +
                "currencyCode='" + currencyCode + '\'' +
                ", amount=" + amount +
                ", cardPresent=" + cardPresent +
                ", customerReference=" + (fields.get("CustomerReference") == null || ((String) fields.get("CustomerReference")).isEmpty() ? "N/A" : (String) fields.get("CustomerReference")) +
                ", budgetNumber=" + (fields.get("BudgetNumber") == null || ((String) fields.get("BudgetNumber")).isEmpty() ? "N/A" : (String) fields.get("BudgetNumber")) +
                '}';
    }


    /**
     * write emits a 4-byte amount and optional XML; read takes the 4-byte amount and ignores the
     * rest of the block.
     */
    public static class SaleRequestCodec implements DataCodec {
        @Override
        public Object read(InputStream is) throws IOException {
            byte[] bytes = BytesCodec.readBytes(is);
            ByteArrayInputStream next = new ByteArrayInputStream(bytes);
            // Parsing runs on an in-memory copy of the block, so bytes left unread in it do not
            // disturb the outer stream.
            String currencyCode = BcdCodec.readBcd(2, next);
            int amount = IntCodec.readDefault(next);
            boolean cardPresent = BooleanCodec.readBoolean(next);
            // The reference fields are not decoded, so a request built by read has both map values
            // null.
            return new SaleRequest(currencyCode, amount, cardPresent, null, null);
        }

        @Override
        public void write(Object o, OutputStream os) throws IOException {
            SaleRequest request = (SaleRequest) o;
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            BcdCodec.writeBcd(request.currencyCode, buffer);
            IntCodec.writeDefault(request.amount, buffer);
            BooleanCodec.writeBoolean(request.cardPresent, buffer);

            String mapToXml = MapXmlWriter.toXml(((SaleRequest) o).fields);
            // The XML part is written only when MapXmlWriter returns non-empty text.
            if (mapToXml != null && !mapToXml.isEmpty()) {
                // An empty prefixed string goes first, in the slot where SaleVoidRequest writes
                // its transaction id; the XML follows as an encoded string written through a
                // BigEndianCodec.
                PrefixedStringCodec.writeString("", "US-ASCII", buffer);
                EncodedStringCodec.writeString(mapToXml, new BigEndianCodec(), "US-ASCII", buffer);
            }
            // The body is assembled in a buffer so the whole request goes out as a single block.
            BytesCodec.writeBlock(buffer.getBuffer(), 0, buffer.size(), os);
        }
    }
}
