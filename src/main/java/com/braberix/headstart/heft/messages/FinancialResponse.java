/*
 * Carries a status and an optional transaction result, with two wire encodings. Both codecs write
 * the status first, then one block; a null result is sent as an empty block, and an empty or null
 * block reads back as a null result. BinaryCodec's block holds a one-byte transaction status and
 * two UTF-8 receipts. XmlCodec's block adds an int amount and an ASCII transaction id after the
 * status byte, and ends with an XML document whose child elements fill the result's remaining
 * fields. Each codec's read must take the parts in the order its write emits them.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.headstart.api.FinancialTransactionResult;
import com.braberix.util.IOTools;
import com.braberix.util.io.ByteArrayOutputStream;
import com.braberix.util.io.DataCodec;
import com.braberix.util.io.codec.EncodedStringCodec;
import com.braberix.util.io.codec.IntCodec;
import com.braberix.util.io.codec.PrefixedStringCodec;
import com.braberix.util.io.codec.StringCodec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;

import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;

/*
 * Response 
 * Data: 
 * o status 
 * o transaction info data 
 * - transaction status 
 * - authorized amount 
 * - transaction id 
 * - merchant receipt (UTF8) 
 * - customer receipt (UTF8) 
 * o XML data 
 * o <?xml version="1.0" encoding="UTF-8"?>
 * <FinancialTransactionResponse>
 * <TransactionType>...</TransactionType>
 * <StatusMessage>...</StatusMessage>
 * <AuthorisationCode>...</AuthorisationCode>
 * <EFTTransactionID>...</EFTTransactionID>
 * </FinancialTransactionResponse>
 */
public class FinancialResponse extends Message {

	/**
	 * Equals FinancialResponse.class; obtaining it builds one instance with status 0 and no
	 * result.
	 */
	public static final Class messageClass = new FinancialResponse(0, null).getClass();

	public final int status;
	public final FinancialTransactionResult transactionResult;

	public FinancialResponse(int status, FinancialTransactionResult transactionResult) {
		super();
		this.status = status;
		this.transactionResult = transactionResult;
	}

	/**
	 * Unlike the challenge messages, neither accept nor visit declares checked exceptions; the
	 * visitor must implement FinancialResponseHandler or the cast throws ClassCastException.
	 */
	public void accept(Visitor visitor) {
		((FinancialResponseHandler) visitor).visit(this);
	}

	public interface FinancialResponseHandler extends Visitor {
		void visit(FinancialResponse message);
	}

	public String toString() {
		String result = "FinancialResponse {";
		result += "status=" + status;
		// transactionResult prints through its own toString, or as null.
		result += ", transactionResult=" + transactionResult;
		result += "}";
		return result;
	}

	public static class BinaryCodec implements DataCodec {
		
		@Override
		public Object read(InputStream inputStream) throws IOException {
			FinancialResponse result;
			int status = IntStatusCodec.readStatus(inputStream);
			byte[] data = BytesCodec.readBytes(inputStream);
			// An empty block marks a status-only response, matching what write sends when there is
			// no result.
			if (data == null || data.length == 0) {
				return new FinancialResponse(status, null);
			} else {
				ByteArrayInputStream ais = new ByteArrayInputStream(data);
				// The first byte of the block is the transaction status, taken from the low byte
				// on the write side.
				int transactionStatus = IOTools.read(ais);
				String merchantReceipt = StringCodec.readDefault("UTF-8", ais);
				String customerReceipt = StringCodec.readDefault("UTF-8", ais);
				// The binary form carries no amount or transaction id, so they are filled with 0
				// and an empty string; the response status is passed to both the result and the
				// message.
				FinancialTransactionResult transactionResult = new FinancialTransactionResult(status, 
				        																	  transactionStatus, 
				        																	  0, 
				        																	  "", 
				        																	  merchantReceipt, 
				        																	  customerReceipt);
				result = new FinancialResponse(status, transactionResult);
			}
			return result;
		}

		@Override
		public void write(Object object, OutputStream output) throws IOException {
			FinancialResponse message = (FinancialResponse) object;
			IntStatusCodec.writeStatus(message.status, output);
			// A status-only response, as read gives for an empty block, writes an empty block.
			if (message.transactionResult == null) {
				BytesCodec.writeBytes(new byte[0], output);
				return;
			}
			ByteArrayOutputStream aos = new ByteArrayOutputStream();
			// Only the low byte of transactionStatus is written.
			aos.write(message.transactionResult.transactionStatus);
			StringCodec.writeDefault(message.transactionResult.merchantReceipt, "UTF-8", aos);
			StringCodec.writeDefault(message.transactionResult.customerReceipt, "UTF-8", aos);
			byte[] data = aos.getBuffer();
			BytesCodec.writeBlock(data, 0, aos.size(), output);

		}
	}

	
	/**
	 * Read and write agree on this order: status, then a block of status byte, int amount,
	 * prefixed ASCII id, two UTF-8 receipts and the XML document.
	 */
	public static class XmlCodec implements DataCodec {

		/**
		 * Tag names below are matched ignoring case on read and written exactly as spelled on
		 * write.
		 */
		private static final String EXTERNAL_POWER_TAG = "ExternalPower";
		private static final String FINANCIAL_TRANSACTION_RESPONSE_TAG = "FinancialTransactionResponse";

		private static final String STATUS_MESSAGE_TAG = "StatusMessage";
		private static final String TRANSACTION_TYPE_TAG = "TransactionType";
		private static final String FINANCIAL_STATUS_TAG = "FinancialStatus";

		private static final String REQUESTED_AMOUNT_TAG = "RequestedAmount";
		private static final String GRATUITY_AMOUNT_TAG = "GratuityAmount";
		private static final String GRATUITY_PERCENTAGE_TAG = "GratuityPercentage";
		private static final String TOTAL_AMOUNT_TAG = "TotalAmount";
		private static final String CURRENCY_TAG = "Currency";

		private static final String TRANSACTION_ID_TAG = "TransactionID";
		private static final String EFT_TRANSACTION_ID_TAG = "EFTTransactionID";
		private static final String ORIGINAL_EFT_TRANSACTION_ID_TAG = "OriginalEFTTransactionID";
		private static final String EFT_TIMESTAMP_TAG = "EFTTimestamp";
		private static final String AUTHORISATION_CODE_TAG = "AuthorisationCode";
		private static final String CVM_TAG = "CVM";
		private static final String CARD_ENTRY_TYPE_TAG = "CardEntryType";
		private static final String CARD_SCHEME_NAME_TAG = "CardSchemeName";
		private static final String ERROR_MESSAGE_TAG = "ErrorMessage";
		
		// extended response tags
		private static final String CUSTOMER_REFERENCE_TAG = "CustomerReference";
		private static final String BUDGET_NUMBER_TAG = "BudgetNumber";

		// Device Information
		private static final String SERIAL_NUMBER_TAG = "SerialNumber";
		private static final String APPLICATION_NAME_TAG = "ApplicationName";
		private static final String APPLICATION_VERSION_TAG = "ApplicationVersion";
		private static final String BATTERY_STATUS_TAG = "BatteryStatus";
		private static final String BATTERY_MV_TAG = "BatterymV";
		private static final String BATTERY_CHARGING_TAG = "BatteryCharging";
				
		@Override
		public Object read(InputStream inputStream) throws IOException {
			FinancialResponse result;
			int status = IntStatusCodec.readStatus(inputStream);
			byte[] data = BytesCodec.readBytes(inputStream);
			if (data == null || data.length == 0) {
				return new FinancialResponse(status, null);
			} else {
				ByteArrayInputStream ais = new ByteArrayInputStream(data);
				int transactionStatus = IOTools.read(ais);	
				// Amount and transaction id sit between the status byte and the receipts; any
				// reordering here must be mirrored in write.
				int authorizedAmount = IntCodec.readDefault(ais);
				String transactionId = PrefixedStringCodec.readString("US-ASCII", ais);
				String merchantReceipt = StringCodec.readDefault("UTF-8", ais);
				String customerReceipt = StringCodec.readDefault("UTF-8", ais);
				String value = EncodedStringCodec.readStringDefaultOrder("UTF-8", ais);
				
				FinancialTransactionResult transactionResult = new FinancialTransactionResult(status, 
				        																	  transactionStatus, 
				        																	  authorizedAmount, 
				        																	  transactionId, 
				        																	  merchantReceipt, 
				        																	  customerReceipt);
				// An empty XML string leaves the result with only the binary fields; a non-empty
				// one is parsed into the same result object, overwriting its fields.
				if (value != null && value.length() > 0) {
					parseXml(value, transactionResult);
				}
				result = new FinancialResponse(status, transactionResult);
			}
			return result;
		}

		void parseXml(String value, FinancialTransactionResult tr) throws IOException {
			KXmlParser parser = new KXmlParser();
			try {
				parser.setInput(new StringReader(value));
				parser.nextTag();
				// The document must start with a FinancialTransactionResponse element; anything
				// else, or any parser error, becomes an IOException through the catch below.
				parser.require(XmlPullParser.START_TAG, null, FINANCIAL_TRANSACTION_RESPONSE_TAG);
				// Each direct child is read with nextText, which needs text-only content and
				// leaves the parser on the child's end tag, so the next nextTag moves to the
				// following sibling or to the root's end tag. A child that holds nested elements
				// makes nextText throw.
				while (parser.nextTag() == XmlPullParser.START_TAG) {					
					if(STATUS_MESSAGE_TAG.equalsIgnoreCase(parser.getName())) {
						tr.statusMessage = parser.nextText();
					} else if(TRANSACTION_TYPE_TAG.equalsIgnoreCase(parser.getName())) {
						tr.transactionType = parser.nextText();
					} else if(FINANCIAL_STATUS_TAG.equalsIgnoreCase(parser.getName())) {
						tr.financialStatus = parser.nextText();
					} else if(REQUESTED_AMOUNT_TAG.equalsIgnoreCase(parser.getName())) {
						// parseInteger turns text that is not a whole number into null, so "12.50"
						// leaves requestAmount null while "1250" gives 1250.
						tr.requestAmount = parseInteger(parser.nextText());
					} else if(GRATUITY_AMOUNT_TAG.equalsIgnoreCase(parser.getName())) {
						tr.gratuityAmount = parseInteger(parser.nextText());
					} else if(GRATUITY_PERCENTAGE_TAG.equalsIgnoreCase(parser.getName())) {
						tr.gratuityPercentage = parseInteger(parser.nextText());
					} else if(TOTAL_AMOUNT_TAG.equalsIgnoreCase(parser.getName())) {
						tr.totalAmount = parseInteger(parser.nextText());
					} else if(CURRENCY_TAG.equalsIgnoreCase(parser.getName())) {
						tr.currency = parser.nextText();
					} else if(EFT_TRANSACTION_ID_TAG.equalsIgnoreCase(parser.getName())) {
						tr.eftTransactionId = parser.nextText();
					} else if(ORIGINAL_EFT_TRANSACTION_ID_TAG.equalsIgnoreCase(parser.getName())) {
						tr.originalEftTransactionId = parser.nextText();
					} else if(EFT_TIMESTAMP_TAG.equalsIgnoreCase(parser.getName())) {
						tr.eftTimestamp = parser.nextText();
					} else if(AUTHORISATION_CODE_TAG.equalsIgnoreCase(parser.getName())) {
						tr.authorisationCode = parser.nextText();
					} else if(CVM_TAG.equalsIgnoreCase(parser.getName())) {
						tr.cvm = parser.nextText();
					} else if(CARD_ENTRY_TYPE_TAG.equalsIgnoreCase(parser.getName())) {
						tr.cardEntryType = parser.nextText();
					} else if(CARD_SCHEME_NAME_TAG.equalsIgnoreCase(parser.getName())) {
						tr.cardSchemeName = parser.nextText();
					} else if(ERROR_MESSAGE_TAG.equalsIgnoreCase(parser.getName())) {
						tr.errorMessage = parser.nextText();
					} else if(CUSTOMER_REFERENCE_TAG.equalsIgnoreCase(parser.getName())) {
						tr.customerReference = parser.nextText();
					} else if(BUDGET_NUMBER_TAG.equalsIgnoreCase(parser.getName())) {
						tr.budgetNumber = parser.nextText();
					} else if(TRANSACTION_ID_TAG.equalsIgnoreCase(parser.getName())) {
						parser.nextText();
					} else if(SERIAL_NUMBER_TAG.equalsIgnoreCase(parser.getName())) {
						tr.serialNumber = parser.nextText();
					} else if(BATTERY_STATUS_TAG.equalsIgnoreCase(parser.getName())) {
						// The percent sign is stripped first, so "85%" becomes 85, matching the
						// form toXml writes.
						tr.batteryStatus = parseInteger(parser.nextText().replace("%", ""));
					} else if(BATTERY_MV_TAG.equalsIgnoreCase(parser.getName())) {
						tr.batteryMv = parseInteger(parser.nextText());
					} else if(BATTERY_CHARGING_TAG.equalsIgnoreCase(parser.getName())) {
						tr.batteryCharging = parseBoolean(parser.nextText());
					} else if(EXTERNAL_POWER_TAG.equalsIgnoreCase(parser.getName())) {
						tr.externalPower = parseBoolean(parser.nextText());
					} else if(APPLICATION_NAME_TAG.equalsIgnoreCase(parser.getName())) {
						tr.applicationName = parser.nextText();
					} else if(APPLICATION_VERSION_TAG.equalsIgnoreCase(parser.getName())) {
						tr.applicationVersion = parser.nextText();
					} else {
						parser.nextText();
					}
				}	
				// After the last child the parser must sit on the root's end tag; content after it
				// is not read.
				parser.require(XmlPullParser.END_TAG, null, FINANCIAL_TRANSACTION_RESPONSE_TAG);
			} catch (Exception e) {
				throw new IOException(e);
			}
		}
		
		/**
		 * Returns null instead of throwing when the text is not a decimal int, including an empty
		 * element or a value beyond the int range such as "3000000000".
		 */
		private Integer parseInteger(String value) {
			Integer result = null;
			try {
				result = Integer.parseInt(value);
			} catch (NumberFormatException e) {}
			return result;
		}
		
		/**
		 * Boolean.parseBoolean ignores case, so "TRUE" gives true and any other text, such as
		 * "yes" or "1", gives false.
		 */
		private Boolean parseBoolean(String value) {
			return Boolean.parseBoolean(value);
		}

		@Override
		public void write(Object object, OutputStream output) throws IOException {
			FinancialResponse message = (FinancialResponse) object;
			// The status goes out before the block, as read expects.
			IntStatusCodec.writeStatus(message.status, output);
			if (message.transactionResult == null) {
				BytesCodec.writeBytes(new byte[0], output);
				return;
			}
			ByteArrayOutputStream aos = new ByteArrayOutputStream();
			// One byte is written here too, so a transaction status of 257 is sent as 1.
			aos.write(message.transactionResult.transactionStatus);
			IntCodec.writeDefault(message.transactionResult.authorizedAmount, aos);
			PrefixedStringCodec.writeString(message.transactionResult.transactionId, "US-ASCII", aos);
			StringCodec.writeDefault(message.transactionResult.merchantReceipt, "UTF-8", aos);
			StringCodec.writeDefault(message.transactionResult.customerReceipt, "UTF-8", aos);
			// The XML is built last and appended after the receipts, matching the final string
			// read in read.
			String value = toXml(message.transactionResult);
			EncodedStringCodec.writeStringDefaultOrder(value, "UTF-8", aos);
			byte[] data = aos.getBuffer();
			BytesCodec.writeBlock(data, 0, aos.size(), output);

		}

		String toXml(FinancialTransactionResult tr) throws IOException {
			KXmlSerializer ser = new KXmlSerializer();
			StringWriter writer = new StringWriter();
			ser.setOutput(writer);
			ser.startDocument("UTF-8", null);
			// Children are written in a fixed order, but read matches them by name, so parsing
			// does not depend on this order.
			ser.startTag(null, FINANCIAL_TRANSACTION_RESPONSE_TAG);
			
			//financial transaction response
			writeStringTag(ser, STATUS_MESSAGE_TAG, tr.statusMessage);
			writeStringTag(ser, TRANSACTION_TYPE_TAG, tr.transactionType);
			writeStringTag(ser, FINANCIAL_STATUS_TAG, tr.financialStatus);

			writeIntegerTag(ser, REQUESTED_AMOUNT_TAG, tr.requestAmount);
			writeIntegerTag(ser, GRATUITY_AMOUNT_TAG, tr.gratuityAmount);
			writeIntegerTag(ser, GRATUITY_PERCENTAGE_TAG, tr.gratuityPercentage);
			writeIntegerTag(ser, TOTAL_AMOUNT_TAG, tr.totalAmount);
			writeStringTag(ser, CURRENCY_TAG, tr.currency);

			// TransactionID is written from the binary field as well, though parseXml discards it
			// on read.
			writeStringTag(ser, TRANSACTION_ID_TAG, tr.transactionId);
			writeStringTag(ser, EFT_TRANSACTION_ID_TAG, tr.eftTransactionId);
			writeStringTag(ser, ORIGINAL_EFT_TRANSACTION_ID_TAG, tr.originalEftTransactionId);
			writeStringTag(ser, EFT_TIMESTAMP_TAG, tr.eftTimestamp);
			writeStringTag(ser, AUTHORISATION_CODE_TAG, tr.authorisationCode);
			writeStringTag(ser, CVM_TAG, tr.cvm);
			writeStringTag(ser, CARD_ENTRY_TYPE_TAG, tr.cardEntryType);
			writeStringTag(ser, CARD_SCHEME_NAME_TAG, tr.cardSchemeName);
			writeStringTag(ser, ERROR_MESSAGE_TAG, tr.errorMessage);
			
			//device info
			writeStringTag(ser, SERIAL_NUMBER_TAG, tr.serialNumber);
			// Always written: batteryStatus is an int, so an unset one writes "0%".
			writeStringTag(ser, BATTERY_STATUS_TAG, Integer.toString(tr.batteryStatus).concat("%"));
			writeIntegerTag(ser, BATTERY_MV_TAG, tr.batteryMv);
			// Both flags are always written, which together with BatteryStatus means the root
			// always has children.
			writeBooleanTag(ser, BATTERY_CHARGING_TAG, tr.batteryCharging);
			writeBooleanTag(ser, EXTERNAL_POWER_TAG, tr.externalPower);
			writeStringTag(ser, APPLICATION_NAME_TAG, tr.applicationName);
			writeStringTag(ser, APPLICATION_VERSION_TAG, tr.applicationVersion);
			
			//extended response
			writeStringTag(ser, CUSTOMER_REFERENCE_TAG, tr.customerReference);
			writeStringTag(ser, BUDGET_NUMBER_TAG, tr.budgetNumber);		
			
			// endDocument closes the still-open root element before flush pushes everything into
			// the writer.
			ser.endDocument();
			ser.flush();
			return writer.toString();
		}

		
		/**
		 * Omits the element when the value is null, so an unset amount leaves no tag; 1500 is
		 * written as a RequestedAmount element with text 1500.
		 */
		private void writeIntegerTag(KXmlSerializer ser, String elementTag, Integer element) throws IOException {
			if(element != null) {
				writeStringTag(ser, elementTag, Integer.toString(element));
			}
		}
		
		/**
		 * Always writes the element; the flags passed in are primitive booleans, so never null.
		 */
		private void writeBooleanTag(KXmlSerializer ser, String elementTag, Boolean element) throws IOException {
			ser.startTag(null, elementTag);
			ser.text(Boolean.toString(element));
			ser.endTag(null, elementTag);
		}
		
		/**
		 * A null string produces no element at all, so read sees no tag and leaves that field
		 * untouched.
		 */
		private void writeStringTag(KXmlSerializer ser, String elementTag, String element) throws IOException {
			if(element != null) {
				ser.startTag(null, elementTag);
				ser.text(element);
				ser.endTag(null, elementTag);
			}
		}
	}
}
