/*
 * Carries receipt bytes and a timeout inside one BytesCodec block. The receipt comes first in
 * ByteArrayCodec form, then a UTF-8 string holding a small XML document with the timeout.
 * Codec.write builds that document with toXml, and Codec.read gets the number back with
 * parseTimeout, so both must agree on the root and timeout tag names. accept dispatches to a
 * Handler visitor.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.util.ArrayTools;
import com.braberix.util.io.ByteArrayOutputStream;
import com.braberix.util.io.DataCodec;
import com.braberix.util.io.codec.ByteArrayCodec;
import com.braberix.util.io.codec.EncodedStringCodec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;

import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;

public class SignatureRequiredRequest extends Message {

    /**
     * Equal to SignatureRequiredRequest.class, the key for code R010 in MessageCodec.
     */
    public final static Class messageClass = new SignatureRequiredRequest(null, 0).getClass();
    public final byte[] receiptData;
    public final int timeout;

    public SignatureRequiredRequest(byte[] receiptData, int timeout) {
        this.receiptData = receiptData;
        this.timeout = timeout;
    }

    /**
     * Visitors that do not implement Handler throw ClassCastException here.
     */
    @Override
    public void accept(Visitor v) throws Exception {
        ((Handler) v).visit(this);
    }

    @Override
    public String toString() {
        // Only the first 25 characters of the rendered receipt are kept for display.
        String data = ArrayTools.toString(this.receiptData);
        if (data.length() > 25) {
            data = data.substring(0, 25) + "...";
        }
        return "SignatureRequiredRequest{" + "timeout='" + this.timeout + "'" + "merchantReceiptData=[" + data + "]" + "}";
    }

    public interface Handler extends Visitor {

        void visit(SignatureRequiredRequest m) throws Exception;
    }

    public static class Codec implements DataCodec {

        private static final String ROOT_TAG = "SignatureRequiredRequest";
        private static final String TIMEOUT_TAG = "timeout";

        @Override
        public Object read(InputStream in) throws IOException {
            byte[] messageAsBytes = BytesCodec.readBytes(in);
            ByteArrayInputStream bIn = new ByteArrayInputStream(messageAsBytes);
            // Fields are read in the order write emits them: receipt first, then the XML string.
            byte[] receiptData = ByteArrayCodec.readDefault(bIn);
            String timeoutAsString = EncodedStringCodec.readStringDefaultOrder("UTF-8", bIn);
            int timeout = parseTimeout(timeoutAsString);
            SignatureRequiredRequest result = new SignatureRequiredRequest(receiptData, timeout);
            return result;
        }

        /**
         * Walks the root's child elements. A child named timeout, in any letter case, sets the
         * result. Other children are skipped through nextText, so they must hold text only. A
         * missing timeout gives 0, and a repeated one keeps the last value. Any parse or number
         * error is wrapped in IOException.
         */
        int parseTimeout(String xml) throws IOException {
            KXmlParser parser = new KXmlParser();
            try {
                int result = 0;
                parser.setInput(new StringReader(xml));
                parser.nextTag();
                // The first tag must be the root element, or require throws.
                parser.require(XmlPullParser.START_TAG, null, ROOT_TAG);
                while (parser.nextTag() == XmlPullParser.START_TAG) {
                    if (TIMEOUT_TAG.equalsIgnoreCase(parser.getName())) {
                        String value = parser.nextText();
                        result = Integer.parseInt(value);
                    } else {
                        parser.nextText();
                    }
                }
                // After the last child, the parser must stand on the root's end tag.
                parser.require(XmlPullParser.END_TAG, null, ROOT_TAG);
                return result;
            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        @Override
        public void write(Object value, OutputStream out) throws IOException {
            SignatureRequiredRequest message = (SignatureRequiredRequest) value;
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            ByteArrayCodec.writeDefault(message.receiptData, bOut);
            // The timeout is sent as decimal text, so any int, negative ones included, comes back
            // unchanged, unlike the 16-bit fields in other messages.
            EncodedStringCodec.writeStringDefaultOrder(toXml(message.timeout), "UTF-8", bOut);
            BytesCodec.writeBlock(bOut.getBuffer(), 0, bOut.size(), out);
        }

        // The root tag is left open; endDocument closes it.
        String toXml(int timeout) throws IOException {
            // For a timeout of 30, the result is an XML declaration followed by
            // <SignatureRequiredRequest><timeout>30</timeout></SignatureRequiredRequest>.
            KXmlSerializer ser = new KXmlSerializer();
            StringWriter writer = new StringWriter();
            ser.setOutput(writer);
            ser.startDocument("UTF-8", null);
            ser.startTag(null, ROOT_TAG);
            ser.startTag(null, TIMEOUT_TAG);
            ser.text(Integer.toString(timeout));
            ser.endTag(null, TIMEOUT_TAG);
            ser.endDocument();
            // Flushing moves any output the serializer still holds into the StringWriter before it
            // is read.
            ser.flush();
            return writer.toString();
        }
    }
}
