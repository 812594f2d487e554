/*
 * Frames every message with a four-character ASCII code and hands the body to the codec registered
 * for that code. Two tables built from the same Entry list drive the two directions. read looks
 * the code up in entriesByCode. write looks the value's runtime class up in entriesByClass and
 * writes that entry's code before the body. The no-argument constructor registers the built-in
 * table, while the other takes a caller's own entries instead.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.util.IOTools;
import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

public class MessageCodec implements DataCodec {

    private static final int CODE_LENGTH = 4;
    private static final String CHARSET_NAME = "US-ASCII";
    /**
     * Several codes share one message class; FinancialResponse appears under F001 through F061.
     * That works for reading, but writing keeps only one entry per class (see register).
     */
    private static final Entry[] DEFAULT_ENTRIES = new Entry[]{
        new Entry("I000", InitializationRequest.TYPE, new InitializationRequest.InitializationRequestCodec()),
        new Entry("I001", InitializationResponse.messageClass, new InitializationResponse.InitializationResponseCodec()),
        new Entry("I010", IdleStateRequest.messageClass, new IdleStateRequest.Codec()),
        new Entry("I011", IdleStateResponse.TYPE, new IdleStateResponse.IdleStateResponseCodec()),
        new Entry("F000", SaleRequest.saleRequestClass, new SaleRequest.SaleRequestCodec()),
        new Entry("F001", FinancialResponse.messageClass, new FinancialResponse.XmlCodec()),
        new Entry("F010", RefundRequest.messageClass, new RefundRequest.RefundRequestCodec()),
        new Entry("F011", FinancialResponse.messageClass, new FinancialResponse.XmlCodec()),
        new Entry("F020", SaleVoidRequest.saleVoidRequestClass, new SaleVoidRequest.SaleVoidRequestCodec()),
        new Entry("F021", FinancialResponse.messageClass, new FinancialResponse.XmlCodec()),
        new Entry("F030", RefundVoidRequest.messageClass, new RefundVoidRequest.RefundVoidRequestCodec()),
        new Entry("F031", FinancialResponse.messageClass, new FinancialResponse.XmlCodec()),
        new Entry("F040", EmptyResponseMessage.messageClass, new EmptyResponseMessage.Codec()),
        new Entry("F041", FinancialResponse.messageClass, new FinancialResponse.BinaryCodec()),
        new Entry("F050", EmptyMessage2.messageClass, new EmptyMessage2.Codec()),
        new Entry("F051", FinancialResponse.messageClass, new FinancialResponse.BinaryCodec()),
        new Entry("F060", ResetLogInfoResponse2.TYPE, new ResetLogInfoResponse2.ResetLogInfoResponseCodec()),
        new Entry("F061", FinancialResponse.messageClass, new FinancialResponse.BinaryCodec()),
        new Entry("H000", ConnectRequest.messageClass, new ConnectRequest.Codec()),
        new Entry("H001", ConnectResponse.messageClass, new ConnectResponse.ConnectResponseCodec()),
        new Entry("H010", SendRequest.messageClass, new SendRequest.Codec()),
        new Entry("H011", SendResponse.messageClass, new SendResponse.Codec()),
        new Entry("H020", ReceiveRequest.messageClass, new ReceiveRequest.Codec()),
        new Entry("H021", ReceiveResponse.TYPE, new ReceiveResponse.ReceiveResponseCodec()),
        new Entry("H030", EmptyRequest.messageClass, new EmptyRequest.Codec()),
        new Entry("H031", DisconnectResponse.disconnectResponseClass, new DisconnectResponse.DisconnectResponseCodec()),
        new Entry("R001", EventInfoResponse.eventInfoResponseClass, new EventInfoResponse.EventInfoResponseCodec()),
        new Entry("R010", SignatureRequiredRequest.messageClass, new SignatureRequiredRequest.Codec()),
        new Entry("R011", SignatureRequiredResponse.messageClass, new SignatureRequiredResponse.Codec()),
        new Entry("R020", ChallengeRequest.messageClass, new ChallengeRequest.Codec()),
        new Entry("R021", ChallengeResponse.messageClass, new ChallengeResponse.Codec()),
        new Entry("D000", EmptyMessage.messageClass, new EmptyMessage.EmptyMessageCodec()),
        new Entry("D001", EnableDebuggingResponse.TYPE, new EnableDebuggingResponse.EnableDebuggingResponseCodec()),
        new Entry("D010", EmptyReplyMessage.messageClass, new EmptyReplyMessage.Codec()),
        new Entry("D011", DisableDebuggingResponse.messageClass, new DisableDebuggingResponse.Codec()),
        new Entry("D020", EmptyNotification.messageClass, new EmptyNotification.Codec()),
        new Entry("D021", ResetDebuggingInfoResponse.messageClass, new ResetDebuggingInfoResponse.ResetDebuggingInfoResponseCodec()),
        new Entry("D030", EnableDebuggingRequest.TYPE, new EnableDebuggingRequest.EnableDebuggingRequestCodec()),
        new Entry("D031", GetDebuggingInfoResponse.messageClass, new GetDebuggingInfoResponse.Codec()),
        new Entry("L000", SetLogLevelRequest.messageClass, new SetLogLevelRequest.Codec()),
        new Entry("L001", SetLogLevelResponse.messageClass, new SetLogLevelResponse.SetLogLevelResponseCodec()),
        new Entry("L010", ResetLogInfoRequest.TYPE, new ResetLogInfoRequest.ResetLogInfoRequestCodec()),
        new Entry("L011", ResetLogInfoResponse.messageClass, new ResetLogInfoResponse.ResetLogInfoResponseCodec()),
        new Entry("L020", GetLogInfoRequest.TYPE, new GetLogInfoRequest.GetLogInfoRequestCodec()),
        new Entry("L021", GetLogInfoResponse.TYPE, new GetLogInfoResponse.GetLogInfoResponseCodec()),
        new Entry("C000", XmlCommandRequest.messageClass, new XmlCommandRequest.Codec()),
        new Entry("C001", XmlCommandResponse.messageClass, new XmlCommandResponse.XmlCommandResponseCodec())
    };
    /**
     * Code to Entry, consulted when reading.
     */
    private final Hashtable entriesByCode = new Hashtable();
    /**
     * Runtime message class to Entry, consulted when writing.
     */
    private final Hashtable entriesByClass = new Hashtable();

    /**
     * The given entries replace the defaults entirely rather than adding to them.
     */
    public MessageCodec(Entry[] entries) {
        this.register(entries);
    }

    public MessageCodec() {
        this(DEFAULT_ENTRIES);
    }

    @Override
    public Object read(InputStream inputStream) throws IOException {
        // The four code bytes are consumed before the lookup. An unknown code therefore throws
        // IOException with the body still unread in the stream.
        return getEntry(readCode(inputStream)).codec.read(inputStream);
    }

    @Override
    public void write(Object value, OutputStream out) throws IOException {
        // Lookup uses the exact runtime class, so a subclass of a registered message type is not
        // matched and throws IOException.
        Entry entry = findEntry(value);
        // The code must precede the body, since read takes the code first to choose the body
        // codec.
        writeCode(entry.code, out);
        entry.codec.write(value, out);
        // Flushing after each message stops buffered streams from holding back a finished frame.
        out.flush();
    }

    /**
     * Later entries replace earlier ones with the same key. FinancialResponse.messageClass is
     * registered last under F061 with BinaryCodec, so writing a FinancialResponse always emits
     * F061, even though F001, F011, F021 and F031 read it with XmlCodec. A null code, class or
     * codec makes Hashtable.put throw NullPointerException.
     */
    private void register(Entry[] entries) {
        for (int i = 0; i < entries.length; i++) {
            Entry entry = entries[i];
            this.entriesByCode.put(entry.code, entry);
            this.entriesByClass.put(entry.messageClass, entry);
        }
    }

    /**
     * Public so callers can resolve a code themselves. An unknown code fails with IOException
     * instead of returning null.
     */
    public Entry getEntry(String code) throws IOException {
        Entry entry = (Entry) this.entriesByCode.get(code);
        if (entry == null) {
            throw new IOException("Unsupported message code: " + code);
        }
        return entry;
    }

    private Entry findEntry(Object value) throws IOException {
        Entry entry = (Entry) this.entriesByClass.get(value.getClass());
        if (entry == null) {
            throw new IOException("Unsupported message: " + value);
        }
        return entry;
    }

    private String readCode(InputStream inputStream) throws IOException {
        // Decoding as US-ASCII matches writeCode, so a code such as "H000" equals the table key
        // built from the same string.
        byte[] codeBytes = IOTools.read(new byte[CODE_LENGTH], inputStream);
        return new String(codeBytes, CHARSET_NAME);
    }

    private void writeCode(String code, OutputStream out) throws IOException {
        out.write(code.getBytes(CHARSET_NAME));
    }

    /**
     * Binds one wire code to the message class it stands for and the codec for that message's
     * body.
     */
    public static class Entry {

        public final String code;
        public final Class messageClass;
        public final DataCodec codec;

        public Entry(String code, Class messageClass, DataCodec codec) {
            this.code = code;
            this.messageClass = messageClass;
            this.codec = codec;
        }
    }
}
