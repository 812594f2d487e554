/*
 * Tests MessageCodec on every message kind, mostly by round trip: encode, decode, check the class,
 * then re-encode to the same bytes. Other checks compare exact wire text, with ISO-8859-1 keeping
 * one character per byte. That text is a four-character code, a four-digit status for responses
 * and six hex digits of body length. Financial responses are also assembled by hand to reach their
 * XML layout. The last test feeds malformed bytes and an unregistered message to see both refused.
 */
package com.braberix.headstart.heft.messages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.braberix.headstart.api.BluetoothInformation;
import com.braberix.headstart.api.DeviceInformation;
import com.braberix.headstart.api.FinancialTransactionResult;
import com.braberix.headstart.api.IdleStateResult;
import com.braberix.headstart.api.XMLCommandResult;
import com.braberix.headstart.eft.DeviceState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class MessageCodecTest {

    private final MessageCodec codec = new MessageCodec();

    private byte[] encode(Message message) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        codec.write(message, out);
        return out.toByteArray();
    }

    private Message decode(byte[] bytes) throws IOException {
        return (Message) codec.read(new ByteArrayInputStream(bytes));
    }

    /**
     * Byte-exact re-encoding shows the decoder keeps everything the encoder writes; toString
     * labels a failure.
     */
    private Message roundTrip(Message message) throws IOException {
        byte[] bytes = encode(message);
        Message back = decode(bytes);
        assertEquals(message.getClass(), back.getClass());
        assertArrayEquals(message.toString(), bytes, encode(back));
        return back;
    }

    /**
     * ISO-8859-1 maps every byte to one char, so binary fields cannot disturb substring and
     * contains checks.
     */
    private static String ascii(byte[] bytes) throws IOException {
        return new String(bytes, "ISO-8859-1");
    }

    @Test
    public void statusOnlyAndEmptyMessagesRoundTrip() throws IOException {
        // A response is its code H001, the status 0001 and an empty body of length 000000.
        assertEquals("H001" + "0001" + "000000", ascii(encode(new ConnectResponse(1))));
        Message[] messages = {
            new ConnectResponse(7), new SendResponse(8), new DisconnectResponse(1), new SignatureRequiredResponse(19),
            new SetLogLevelResponse(1), new ResetLogInfoResponse(1), new EnableDebuggingResponse(1),
            new DisableDebuggingResponse(1), new ResetDebuggingInfoResponse(1), new IdleStateRequest(),
            new EmptyRequest(), new EmptyResponseMessage(), new EmptyMessage2(), new ResetLogInfoResponse2(),
            new ResetLogInfoRequest(), new GetLogInfoRequest(), new EmptyMessage(), new EmptyReplyMessage(),
            new EmptyNotification(), new EnableDebuggingRequest(), new SetLogLevelRequest(3),
            new GetLogInfoResponse(1, "log text"), new GetDebuggingInfoResponse(1, "debug \u00e9"),
        };
        for (Message message : messages) {
            roundTrip(message);
        }
        // Round trips compare bytes only, so decoded field values are also read directly.
        assertEquals(3, ((SetLogLevelRequest) decode(encode(new SetLogLevelRequest(3)))).level);
        assertEquals("log text", ((GetLogInfoResponse) decode(encode(new GetLogInfoResponse(1, "log text")))).loggingInfo);
    }

    @Test
    public void financialRequestsCarryAFourByteAmount() throws IOException {
        // Length 7 is 2 BCD currency bytes, 4 amount bytes and 1 flag: 0826 becomes 0x08 0x26,
        // 1000 is 0x000003E8 and card present is 1; with both optional strings null no XML
        // follows.
        byte[] sale = encode(new SaleRequest("0826", 1000, true, null, null));
        // Code, 6 hex digits of length, BCD currency, 4-byte amount, card-present flag.
        assertEquals("F000" + "000007", ascii(sale).substring(0, 10));
        assertArrayEquals(new byte[]{0x08, 0x26, 0, 0, 0x03, (byte) 0xE8, 1},
                java.util.Arrays.copyOfRange(sale, 10, sale.length));

        // With a customer reference and budget number set, each appears as an XML element in the
        // encoded text.
        byte[] withXml = encode(new SaleRequest("0978", 5, false, "REF-1", "3"));
        String text = ascii(withXml);
        assertTrue(text, text.contains("<CustomerReference>REF-1</CustomerReference>"));
        assertTrue(text, text.contains("<BudgetNumber>3</BudgetNumber>"));

        // The decoders read the amount and flag that the encoders wrote.
        SaleRequest decodedSale = (SaleRequest) decode(sale);
        assertEquals("0826", decodedSale.currencyCode);
        assertEquals(1000, decodedSale.amount);
        assertTrue(decodedSale.cardPresent);
        // 70000 exceeds 65535, so it only comes back whole if all four amount bytes are decoded.
        RefundRequest refund = (RefundRequest) decode(encode(new RefundRequest("0840", 70000, true, "R")));
        assertEquals(70000, refund.amount);
        assertTrue(refund.cardPresent);
        assertTrue(ascii(encode(new RefundRequest("0826", 1, true, "R"))).contains("<CustomerReference>R</CustomerReference>"));

        SaleVoidRequest saleVoid = (SaleVoidRequest) roundTrip(new SaleVoidRequest("0826", 1024, true, "TX-9"));
        assertEquals(1024, saleVoid.amount);
        assertEquals("TX-9", saleVoid.transactionId);
        RefundVoidRequest refundVoid = (RefundVoidRequest) roundTrip(new RefundVoidRequest("0826", 7, false, "TX-9"));
        assertEquals("TX-9", refundVoid.transactionId);
    }

    /**
     * Six uppercase hex digits, as the length field uses: 8 gives 000008.
     */
    private static String hexLength(int length) {
        return String.format("%06X", length);
    }

    /**
     * Builds raw input: an ASCII head of code and length, then binary parts as given.
     */
    private static byte[] concat(String head, byte[]... parts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(head.getBytes("US-ASCII"));
        for (byte[] part : parts) {
            out.write(part);
        }
        return out.toByteArray();
    }

    @Test
    public void hostRelayAndTerminalRequestsRoundTrip() throws IOException {
        // 65535, the highest TCP port, must round-trip unchanged.
        ConnectRequest connect = (ConnectRequest) roundTrip(new ConnectRequest("bureau.example", 65535, 30));
        assertEquals(65535, connect.remotePort);
        SendRequest send = (SendRequest) roundTrip(new SendRequest(10, new byte[]{1, 16, 2}));
        assertArrayEquals(new byte[]{1, 16, 2}, send.data);
        roundTrip(new ReceiveRequest(512, 20));
        // Checked by decode only; null data with status 9 stays null, whereas the
        // ChallengeResponse below turns null into an empty array.
        ReceiveResponse received = (ReceiveResponse) decode(encode(new ReceiveResponse(1, new byte[]{9, 8})));
        assertArrayEquals(new byte[]{9, 8}, received.data);
        assertNull(((ReceiveResponse) decode(encode(new ReceiveResponse(9, null)))).data);

        SignatureRequiredRequest signature = (SignatureRequiredRequest) roundTrip(
                new SignatureRequiredRequest("Receipt".getBytes("UTF-8"), 45));
        assertEquals(45, signature.timeout);
        ChallengeRequest challenge = (ChallengeRequest) roundTrip(new ChallengeRequest(new byte[]{1, 2, 3}));
        assertArrayEquals(new byte[]{1, 2, 3}, challenge.randomNumberData);
        ChallengeResponse answer = (ChallengeResponse) roundTrip(new ChallengeResponse(1, new byte[]{4}, new byte[]{5, 6}));
        assertArrayEquals(new byte[]{5, 6}, answer.zxInfoData);
        assertArrayEquals(new byte[0], ((ChallengeResponse) decode(encode(new ChallengeResponse(3, null, null)))).mxInfoData);

        // Types 0 to 7 all decode with their type and value; types 0 and 2 are sent with an empty
        // value.
        for (int type = 0; type <= 7; type++) {
            XmlCommandRequest request = (XmlCommandRequest) decode(encode(new XmlCommandRequest(
                    type == 0 || type == 2 ? "" : "v" + type, type)));
            assertEquals(type, request.type);
            assertEquals(type == 0 || type == 2 ? "" : "v" + type, request.elementValue);
        }
    }

    @Test
    public void initializationCarriesTheDateAndTheDeviceInformation() throws IOException {
        // Calendar.set keeps the milliseconds from getInstance and the request carries whole
        // seconds, so the decoded time is compared in seconds.
        Calendar calendar = Calendar.getInstance();
        calendar.set(2026, Calendar.DECEMBER, 13, 9, 5, 7);
        byte[] request = encode(new InitializationRequest(calendar.getTime()));
        // From offset 10, after 4 code and 6 length characters, each field is BCD: the year in two
        // bytes, then month, day, hour, minute and second in one byte each.
        assertArrayEquals(new byte[]{0x20, 0x26, 0x12, 0x13, 0x09, 0x05, 0x07},
                java.util.Arrays.copyOfRange(request, 10, request.length));
        Date back = ((InitializationRequest) decode(request)).systemDateTime;
        assertEquals(calendar.getTimeInMillis() / 1000, back.getTime() / 1000);

        DeviceInformation info = new DeviceInformation("01", "02", "123456789012", "APPNAME1", "0102", "0001",
                "0002", "0003", 40000, "Ready");
        InitializationResponse response = (InitializationResponse) roundTrip(new InitializationResponse(1, info));
        assertEquals(40000, response.deviceInfo.bufferSize);
        // Status 5 without device information decodes back to a null deviceInfo.
        assertNull(((InitializationResponse) roundTrip(new InitializationResponse(5, null))).deviceInfo);
    }

    @Test
    public void eventIdleXmlAndFinancialResponsesCarryTheirXml() throws IOException {
        XMLCommandResult battery = new XMLCommandResult();
        battery.batteryStatus = 85;
        battery.batteryMv = 4100;
        battery.batteryCharging = true;
        // Event, idle and XML responses are checked field by field after decode(encode) rather
        // than by byte comparison.
        EventInfoResponse event = (EventInfoResponse) decode(encode(new EventInfoResponse(DeviceState.WAITING_CARD,
                new DeviceState(DeviceState.WAITING_CARD, "Insert card", true), battery)));
        assertEquals(DeviceState.WAITING_CARD, event.state.getState());
        assertEquals("Insert card", event.state.getStatusMessage());
        assertTrue(event.state.isCancelAllowed());
        assertEquals(85, event.result.batteryStatus);
        assertTrue(event.result.batteryCharging);

        IdleStateResult idle = new IdleStateResult();
        idle.statusMessage = "Idle";
        idle.transactionType = "SALE";
        idle.serialNumber = "42";
        idle.applicationName = "app";
        idle.applicationVersion = "1";
        idle.batteryStatus = 50;
        IdleStateResponse idleBack = (IdleStateResponse) decode(encode(new IdleStateResponse(1, idle)));
        assertEquals("Idle", idleBack.idleStateResult.statusMessage);
        assertEquals(Integer.valueOf(50), Integer.valueOf(idleBack.idleStateResult.batteryStatus));

        XMLCommandResult name = new XMLCommandResult();
        name.type = XMLCommandResult.GET_BLUETOOTH_NAME;
        name.btInfo = new BluetoothInformation("Reader-7");
        XmlCommandResponse xml = (XmlCommandResponse) decode(encode(new XmlCommandResponse(1, name)));
        assertEquals(XMLCommandResult.GET_BLUETOOTH_NAME, xml.commandResult.type);
        assertEquals("Reader-7", xml.commandResult.btInfo.bluetoothName);

        FinancialTransactionResult result = new FinancialTransactionResult(1, 0, 1000, "TX-1", "merchant", "customer");
        result.customerReference = "REF";
        result.budgetNumber = "6";
        result.financialStatus = "AUTHORISED";
        result.requestAmount = 1000;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The XML layout is reached by writing code F001 by hand, then the body with XmlCodec,
        // whose output carries no code of its own, as statusOnly shows below.
        out.write("F001".getBytes("US-ASCII"));
        new FinancialResponse.XmlCodec().write(new FinancialResponse(1, result), out);
        FinancialResponse financial = (FinancialResponse) decode(out.toByteArray());
        assertEquals(1000, financial.transactionResult.authorizedAmount);
        assertEquals("TX-1", financial.transactionResult.transactionId);
        assertEquals("REF", financial.transactionResult.customerReference);
        assertEquals("6", financial.transactionResult.budgetNumber);
        assertEquals("AUTHORISED", financial.transactionResult.financialStatus);
        assertEquals(Integer.valueOf(1000), financial.transactionResult.requestAmount);

        // Writing by class uses the binary layout, which carries the receipts only.
        FinancialResponse binary = (FinancialResponse) decode(encode(new FinancialResponse(1, result)));
        assertEquals("F061", ascii(encode(new FinancialResponse(1, result))).substring(0, 4));
        assertEquals("merchant", binary.transactionResult.merchantReceipt);
        assertEquals("customer", binary.transactionResult.customerReceipt);
        // F001 with status 0004 and an empty block decodes to a null transactionResult.
        assertNull(((FinancialResponse) decode("F0010004000000".getBytes("US-ASCII"))).transactionResult);
        // A status-only response is written back as its status and an empty block, in both layouts.
        assertEquals("F0610004000000", ascii(encode(new FinancialResponse(4, null))));
        ByteArrayOutputStream statusOnly = new ByteArrayOutputStream();
        new FinancialResponse.XmlCodec().write(new FinancialResponse(4, null), statusOnly);
        assertEquals("0004000000", ascii(statusOnly.toByteArray()));
    }

    @Test
    public void malformedInputIsRefused() throws IOException {
        // The unknown code X999 is refused on read, and a message class with no entry is refused
        // on write.
        assertThrows(IOException.class, () -> decode("X999".getBytes("US-ASCII")));
        assertThrows(IOException.class, () -> encode(new Message() { }));
        // The declared length is 4 but only AB follows, so reading runs out of input with
        // EOFException.
        assertThrows(java.io.EOFException.class, () -> decode("H0010001000004AB".getBytes("US-ASCII")));
        // 0x10000 is 65536, which takes five characters in decimal and in hex, one more than the
        // four-character status holds.
        assertThrows(IllegalArgumentException.class, () -> encode(new ConnectResponse(0x10000)));
        // Code and length are well formed, but the R020 decoder refuses this 8-byte body.
        assertThrows(IOException.class, () -> decode(concat("R020" + hexLength(8), new byte[]{0, 1, 7, 0, 0, 0, 1, 'x'})));
        // getEntry looks up a registration by its code; I001 has one.
        assertFalse(codec.getEntry("I001") == null);
    }
}
