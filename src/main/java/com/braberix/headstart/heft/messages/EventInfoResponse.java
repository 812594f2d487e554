/*
 * Carries a device event reply: a numeric status plus device state and command result fields,
 * exchanged as an XML document inside a byte block. EventInfoResponseCodec reads the status and
 * decodes the block as UTF-8 text. When that text is not empty, it fills a DeviceState and an
 * XMLCommandResult from the XML, and the status is then stored into the state as well. Writing
 * does the reverse and always emits all six child elements under the root.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.headstart.api.XMLCommandResult;
import com.braberix.headstart.eft.DeviceState;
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

public class EventInfoResponse extends Message {

	public static final Class eventInfoResponseClass = new EventInfoResponse(0, null, null).getClass();

	public final int status;
	public final DeviceState state;
	public final XMLCommandResult result;

	public EventInfoResponse(int status, DeviceState state, XMLCommandResult result) {
		this.status = status;
		this.state = state;
		this.result=result;
	}

	@Override
	public String toString() {
		return "EventInfoResponse{" +
				"status=" + status +
				", eventInfo=" + state +
				", xmlCommandResult=" + result +
				'}';
	}

	@Override
	public void accept(Visitor visitor) {
		((EventInfoResponseVisitor) visitor).visit(this);
	}

	public interface EventInfoResponseVisitor extends Visitor {
		void visit(EventInfoResponse message);
	}

	public static class EventInfoResponseCodec implements DataCodec {
		private static final String ROOT_TAG = "EventInfoResponse";
		private static final String STATUS_MESSAGE_TAG = "StatusMessage";
		private static final String CANCEL_ALLOWED_TAG = "CancelAllowed";
		private static final String BATTERY_STATUS_TAG = "BatteryStatus";
		private static final String BATTERY_MV_TAG = "BatterymV";
		private static final String BATTERY_CHARGING_TAG = "BatteryCharging";
		private static final String EXTERNAL_POWER_TAG = "ExternalPower";


		@Override
		public Object read(InputStream is) throws IOException {
			int status = IntStatusCodec.readStatus(is);
			byte[] eventInfoBytes = BytesCodec.readBytes(is);
			String eventInfoXml = EncodedStringCodec.readStringDefaultOrder("UTF-8", new ByteArrayInputStream(eventInfoBytes));

			DeviceState state = new DeviceState();
			XMLCommandResult cresult = new XMLCommandResult();
			// With an empty or absent document, both objects keep their defaults apart from the
			// state set from the status below.
			if (eventInfoXml != null && eventInfoXml.length() > 0) {
				parseXml(eventInfoXml, state, cresult);
			}
			state.setState(status);

			return new EventInfoResponse(status, state, cresult);
		}

		void parseXml(String xml, DeviceState state, XMLCommandResult result) throws IOException {
			KXmlParser parser = new KXmlParser();
			try {
				parser.setInput(new StringReader(xml));
				parser.nextTag();
				parser.require(XmlPullParser.START_TAG, null, ROOT_TAG);
				// nextTag returns END_TAG once the root closes, which ends the loop; text between
				// elements that is not whitespace makes it throw. Tag names match without regard
				// to case.
				while (parser.nextTag() == XmlPullParser.START_TAG) {
					if (STATUS_MESSAGE_TAG.equalsIgnoreCase(parser.getName())) {
						state.setStatusMessage(parser.nextText());
						// Copied into the command result too, so both objects report the same
						// text.
						result.statusMessage =state.getStatusMessage();
					} else if (CANCEL_ALLOWED_TAG.equalsIgnoreCase(parser.getName())) {
						state.setCancelAllowed(Boolean.parseBoolean(parser.nextText()));
					} else if(BATTERY_STATUS_TAG.equalsIgnoreCase(parser.getName())){
						// A trailing percent sign is dropped, so "85%" gives 85; this matches the
						// form toXml writes.
						result.batteryStatus=Integer.parseInt(parser.nextText().replace("%",""));
					} else if (BATTERY_MV_TAG.equalsIgnoreCase(parser.getName())){
						result.batteryMv=Integer.parseInt(parser.nextText());
					} else if (BATTERY_CHARGING_TAG.equalsIgnoreCase(parser.getName())){
						result.batteryCharging=Boolean.parseBoolean(parser.nextText());
					} else if (EXTERNAL_POWER_TAG.equalsIgnoreCase(parser.getName())){
						result.externalPower=Boolean.parseBoolean(parser.nextText());

					} else {
						// skip unknown elements
						parser.nextText();
					}
				}
				parser.require(XmlPullParser.END_TAG, null, ROOT_TAG);
			} catch (Exception e) {
				// Parser errors and number format errors alike surface as IOException, with the
				// original as cause.
				throw new IOException(e);
			}
		}

		@Override
		public void write(Object o, OutputStream os) throws IOException {
			EventInfoResponse response = (EventInfoResponse) o;
			IntStatusCodec.writeStatus(response.status, os);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			// The XML is encoded into a buffer first so its bytes reach writeBlock with their
			// exact size; read undoes this with readBytes followed by readStringDefaultOrder.
			EncodedStringCodec.writeStringDefaultOrder(toXml(response.state, response.result), "UTF-8", buffer);
			BytesCodec.writeBlock(buffer.getBuffer(), 0, buffer.size(), os);
		}

		String toXml(DeviceState state,XMLCommandResult result) throws IOException {
			KXmlSerializer serializer = new KXmlSerializer();
			StringWriter writer = new StringWriter();
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", null);
			{
				serializer.startTag(null, ROOT_TAG);
				{
					serializer.startTag(null, STATUS_MESSAGE_TAG);
					serializer.text(state.getStatusMessage());
					serializer.endTag(null, STATUS_MESSAGE_TAG);
				}{
					serializer.startTag(null, CANCEL_ALLOWED_TAG);
					serializer.text(Boolean.toString(state.isCancelAllowed()));
					serializer.endTag(null, CANCEL_ALLOWED_TAG);
				}{
					serializer.startTag(null, BATTERY_STATUS_TAG);
					serializer.text(Integer.toString(result.batteryStatus).concat("%"));
					serializer.endTag(null, BATTERY_STATUS_TAG);
				}{
					serializer.startTag(null, BATTERY_MV_TAG);
					serializer.text(Integer.toString(result.batteryMv));
					serializer.endTag(null, BATTERY_MV_TAG);
				}{
					serializer.startTag(null, BATTERY_CHARGING_TAG);
					serializer.text(Boolean.toString(result.batteryCharging));
					serializer.endTag(null, BATTERY_CHARGING_TAG);
				}{
					serializer.startTag(null, EXTERNAL_POWER_TAG);
					serializer.text(Boolean.toString(result.externalPower));
					serializer.endTag(null, EXTERNAL_POWER_TAG);
				}

				serializer.endTag(null, ROOT_TAG);
			}
			serializer.endDocument();
			serializer.flush();

			return writer.toString();
		}

	}
}
