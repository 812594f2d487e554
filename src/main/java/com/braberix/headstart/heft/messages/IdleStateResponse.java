/*
 * Defines the idle-state response: a status plus an IdleStateResult carried as an XML document.
 * Writing puts the status, then a body block holding the UTF-8 string from toXml. Reading takes
 * the status and the block, decodes the string and, unless it is null or empty, fills a new
 * IdleStateResult through parseXml. Unlike the log and receive responses, the body is decoded
 * whatever the status. accept hands the message to an IdleStateResponseVisitor.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.headstart.api.FinancialTransactionCancelledException;
import com.braberix.headstart.api.IdleStateResult;
import com.braberix.util.io.ByteArrayOutputStream;
import com.braberix.util.io.DataCodec;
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

public class IdleStateResponse extends Message {
	/**
	 * Same as the class literal; the null result serves only to build the instance.
	 */
	public static final Class TYPE = new IdleStateResponse(0, null).getClass();

	public final int status;
	public final IdleStateResult idleStateResult;

	public IdleStateResponse(int status, IdleStateResult idleStateResult) {
		this.status = status;
		this.idleStateResult = idleStateResult;
	}

	@Override
	public String toString() {
		return "IdleStateResponse{" +
				"status=" + status +
				", idleStateResult=" + idleStateResult +
				'}';
	}

	public interface IdleStateResponseVisitor extends Message.Visitor {
		void visit(IdleStateResponse response) throws FinancialTransactionCancelledException;
	}

	/**
	 * The visitor must implement IdleStateResponseVisitor; any other Visitor makes this cast throw
	 * ClassCastException.
	 */
	@Override
	public void accept(Message.Visitor visitor) throws FinancialTransactionCancelledException {
		((IdleStateResponseVisitor) visitor).visit(this);
	}

	public static class IdleStateResponseCodec implements DataCodec {

		/**
		 * These element names are shared by toXml and parseXml, and parseXml matches them ignoring
		 * case.
		 */
		private static final String ROOT_TAG = "IdleResponse";
		private static final String STATUS_MESSAGE_TAG = "StatusMessage";
		private static final String TRANSACTION_TYPE_TAG = "TransactionType";
		private static final String SERIAL_NUMBER_TAG = "SerialNumber";
		private static final String APPLICATION_NAME_TAG = "ApplicationName";
		private static final String APPLICATION_VERSION_TAG = "ApplicationVersion";
		private static final String BATTERY_STATUS_TAG = "BatteryStatus";
		private static final String BATTERY_MV_TAG = "BatterymV";
		private static final String BATTERY_CHARGING_TAG = "BatteryCharging";
		private static final String EXTERNAL_POWER_TAG = "ExternalPower";

		public Object read(InputStream inputStream) throws IOException {
			int status = IntStatusCodec.readStatus(inputStream);
			byte[] data = BytesCodec.readBytes(inputStream);
			String xmlString = EncodedStringCodec.readStringDefaultOrder("UTF-8", new ByteArrayInputStream(data));
			// A null or empty body still yields a non-null result, left as its constructor made
			// it.
			IdleStateResult idleStateResult = new IdleStateResult();
			if (xmlString != null && xmlString.length() > 0) {
				parseXml(xmlString, idleStateResult);
			}
			return new IdleStateResponse(status, idleStateResult);
		}

		public void write(Object o, OutputStream outputStream) throws IOException {
			IdleStateResponse response = (IdleStateResponse) o;
			IntStatusCodec.writeStatus(response.status, outputStream);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			EncodedStringCodec.writeStringDefaultOrder(toXml(response.idleStateResult), "UTF-8", baos);
			BytesCodec.writeBlock(baos.getBuffer(), 0, baos.size(), outputStream);
		}

		/**
		 * Expects one root IdleResponse element whose children hold only text. Children may come
		 * in any order, each known name sets one field, and a repeated name overwrites the earlier
		 * value. Any parser or format error is rethrown as an IOException that wraps it.
		 */
		void parseXml(String xmlString, IdleStateResult result) throws IOException {
			KXmlParser parser = new KXmlParser();

			try {
				parser.setInput(new StringReader(xmlString));

				parser.nextTag();
				parser.require(XmlPullParser.START_TAG, null, ROOT_TAG);

				// nextText leaves the parser on the child's end tag, so nextTag moves to the next
				// child's start tag. After the last child it reaches the root's end tag, which
				// ends the loop.
				while (parser.nextTag() == XmlPullParser.START_TAG) {
					if (STATUS_MESSAGE_TAG.equalsIgnoreCase(parser.getName())) {
						result.statusMessage = parser.nextText();
					} else if (TRANSACTION_TYPE_TAG.equalsIgnoreCase(parser.getName())) {
						result.transactionType = parser.nextText();
					} else if (SERIAL_NUMBER_TAG.equalsIgnoreCase(parser.getName())) {
						result.serialNumber = parser.nextText();
					} else if (BATTERY_STATUS_TAG.equalsIgnoreCase(parser.getName())) {
						// The "%" that toXml appends is stripped first, so "85%" becomes 85; text
						// that is still not a number gives null.
						result.batteryStatus = parseInteger(parser.nextText().replace("%", ""));
					} else if (BATTERY_MV_TAG.equalsIgnoreCase(parser.getName())) {
						result.batteryMv = parseInteger(parser.nextText());
					} else if (BATTERY_CHARGING_TAG.equalsIgnoreCase(parser.getName())) {
						result.batteryCharging = parseFlag(parser.nextText());
					} else if (EXTERNAL_POWER_TAG.equalsIgnoreCase(parser.getName())) {
						result.externalPower = parseFlag(parser.nextText());
					} else if (APPLICATION_NAME_TAG.equalsIgnoreCase(parser.getName())) {
						result.applicationName = parser.nextText();
					} else if (APPLICATION_VERSION_TAG.equalsIgnoreCase(parser.getName())) {
						result.applicationVersion = parser.nextText();
					} else {
						// Unknown elements are skipped by reading their text; one that contains
						// child elements makes nextText throw, which surfaces as an IOException.
						parser.nextText();
					}
				}
				parser.require(XmlPullParser.END_TAG, null, ROOT_TAG);

			} catch (Exception ex) {
				throw new IOException(ex);
			}

		}

		/**
		 * Returns null instead of throwing when the text is not a decimal integer, such as "" or
		 * "3.7V".
		 */
		private Integer parseInteger(String text) {

			Integer result = null;
			try {
				result = Integer.parseInt(text);
			} catch (NumberFormatException nume){
			}

			return result;
		}

		/**
		 * Gives true only for "true" in any letter case; other text, such as "1" or "yes", gives
		 * false.
		 */
		private Boolean parseFlag(String text) {
			return Boolean.parseBoolean(text);
		}

		/**
		 * Writes all nine child elements in a fixed order, which parseXml does not depend on.
		 * Battery status gets a "%" suffix, so 85 is written as "85%".
		 */
		String toXml(IdleStateResult result) throws IOException {
			KXmlSerializer serializer = new KXmlSerializer();
			StringWriter sw = new StringWriter();
			serializer.setOutput(sw);
			serializer.startDocument("UTF-8", null);
			serializer.startTag(null, ROOT_TAG);

			serializer.startTag(null, STATUS_MESSAGE_TAG);
			serializer.text(result.statusMessage);
			serializer.endTag(null, STATUS_MESSAGE_TAG);

			serializer.startTag(null, TRANSACTION_TYPE_TAG);
			serializer.text(result.transactionType);
			serializer.endTag(null, TRANSACTION_TYPE_TAG);

			serializer.startTag(null, BATTERY_STATUS_TAG);
			serializer.text(Integer.toString(result.batteryStatus).concat("%"));
			serializer.endTag(null, BATTERY_STATUS_TAG);

			serializer.startTag(null, BATTERY_MV_TAG);
			serializer.text(Integer.toString(result.batteryMv));
			serializer.endTag(null, BATTERY_MV_TAG);

			serializer.startTag(null, BATTERY_CHARGING_TAG);
			serializer.text(Boolean.toString(result.batteryCharging));
			serializer.endTag(null, BATTERY_CHARGING_TAG);

			serializer.startTag(null, EXTERNAL_POWER_TAG);
			serializer.text(Boolean.toString(result.externalPower));
			serializer.endTag(null, EXTERNAL_POWER_TAG);

			serializer.startTag(null, SERIAL_NUMBER_TAG);
			serializer.text(result.serialNumber);
			serializer.endTag(null, SERIAL_NUMBER_TAG);

			serializer.startTag(null, APPLICATION_NAME_TAG);
			serializer.text(result.applicationName);
			serializer.endTag(null, APPLICATION_NAME_TAG);

			serializer.startTag(null, APPLICATION_VERSION_TAG);
			serializer.text(result.applicationVersion);
			serializer.endTag(null, APPLICATION_VERSION_TAG);

			// The root tag is never ended explicitly: endDocument closes it, and flush pushes
			// buffered output into the StringWriter before it is read.
			serializer.endDocument();
			serializer.flush();

			return sw.toString();
		}

	}

}
