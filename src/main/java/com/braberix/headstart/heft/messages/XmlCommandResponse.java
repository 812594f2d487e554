/*
 * Carries a status and an XMLCommandResult, coded as the status followed by a UTF-8 XML body.
 * Reading maps the root element name to an XmlResponseType, stores its numeric code in the result,
 * then walks the root's children to fill status, serial, battery, power and Bluetooth fields.
 * Writing maps that code back to a root name and emits the fields that are set. The enum's
 * name-and-code pairs link both directions, so the root name and type code must be ones it lists.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.headstart.api.BluetoothInformation;
import com.braberix.headstart.api.XMLCommandResult;
import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;

import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Response to an XML command.
 * The response is found in an XML tag named <RequestResponse> where Request
 * is replaced by the command name (see XmlResponseType).
 */

public class XmlCommandResponse extends Message {

	public static final Class messageClass=new XmlCommandResponse(0,null).getClass();

	public final int status;
	/**
	 * The type field holds an XmlResponseType code, and btInfo is set only for the Bluetooth name
	 * responses.
	 */
	public final XMLCommandResult commandResult;
	
	public XmlCommandResponse(int status,XMLCommandResult xmlResponse) {
		this.status=status;
		this.commandResult = xmlResponse;
	}
	
	public String toString() {
		return "XMLCommandResponse{"+
		    "status="+status+
		    ", xmlCommandResult="+commandResult+
		"}";
	}
	
	
	/**
	 * Pairs each response root name with the numeric code kept in XMLCommandResult.type. The codes
	 * do not follow declaration order (screen 7, signature 6, status 0), so they are looked up
	 * through fromCode, never by ordinal.
	 */
	private enum XmlResponseType {
		SET_BLUETOOTH_NAME("setBluetoothNameResponse", 1),
		GET_BLUETOOTH_NAME("getBluetoothNameResponse", 2),
		SET_OPERATING_MODE("setOperatingModeResponse", 3),
		SET_LANGUAGE("setLanguageResponse", 4),
		SET_SYSTEM_TIMEOUT("setSystemTimeoutResponse", 5),
		SET_SCREEN_TIMEOUT("setScreenTimeoutResponse", 7),
		SET_SIGNATURE_TIMEOUT("setSignatureTimeoutResponse", 6),
		GET_STATUS("getStatusResponse", 0);
		
		public String xmlName;
		public int code;

		
		/**
		 * Matches constant names such as "GET_STATUS", not the xml names. valueOf throws
		 * IllegalArgumentException when nothing matches.
		 */
		public static XmlResponseType fromName(String name){
			return Enum.valueOf(XmlResponseType.class, name);
		}
		
		public static XmlResponseType[] allValues()  {
			return values().clone();
		}

		
		XmlResponseType(String xmlName, int code) {
			this.xmlName = xmlName;
			this.code = code;
		}
		
		/**
		 * A linear scan that returns null for any code not listed, for example 8.
		 */
		public static XmlResponseType fromCode(int code){
			for(XmlResponseType tmp: allValues()){
				if (code==tmp.code){
					return tmp;
				}
			}
			return null;
		}
		
		/**
		 * The match ignores case, so "GETSTATUSRESPONSE" gives GET_STATUS. A null or unknown name
		 * gives null.
		 */
		public static XmlResponseType fromXmlName(String xmlName){
			if (xmlName!=null){
				for(XmlResponseType tmp: allValues()){
					if (xmlName.equalsIgnoreCase(tmp.xmlName)){
						return tmp;
					}
				}
			}
			return null;
		}
	}

	//
	//  CODEC
	//

	public static class XmlCommandResponseCodec implements DataCodec {
		
		/**
		 * These strings equal the enum's xml names; they must stay identical for the dispatch in
		 * parseXml to hit a branch.
		 */
		private static final String SET_BLUETOOTH_NAME_RESPONSE="setBluetoothNameResponse";
		private static final String GET_BLUETOOTH_NAME_RESPONSE="getBluetoothNameResponse";
		private static final String SET_OPERATING_MODE_RESPONSE="setOperatingModeResponse";
		private static final String SET_LANGUAGE_RESPONSE="setLanguageResponse";
		private static final String SET_SYSTEM_TIMEOUT_RESPONSE="setSystemTimeoutResponse";
		private static final String SET_SCREEN_TIMEOUT_RESPONSE="setScreenTimeoutResponse";
		private static final String SET_SIGNATURE_TIMEOUT_RESPONSE="setSignatureTimeoutResponse";
		private static final String GET_STATUS_RESPONSE="getStatusResponse";
		
		/**
		 * These child element names are shared by parseBody and toXml, so a rename changes both
		 * directions.
		 */
		private static final String STATUS_MESSAGE="StatusMessage";
		private static final String SERIAL_NUMBER="SerialNumber";
		private static final String BATTERY_STATUS="BatteryStatus";
		private static final String BATTERY_MV="BatterymV";
		private static final String BATTERY_CHARGING="BatteryCharging";
		private static final String EXTERNAL_POWER="ExternalPower";
		private static final String OLD_BLUETOOTH_NAME="OldBluetoothName";
		private static final String BT_RECONNECT_REQUIRED="BTReconnectRequired";
		private static final String BLUETOOTH_NAME="BluetoothName";
		
		
		
		/**
		 * The body is decoded as UTF-8. An empty body skips parsing and returns an
		 * XMLCommandResult left at its defaults.
		 */
		public Object read(InputStream in) throws IOException {
			int status=IntStatusCodec.readStatus(in);
			byte[] xmlData=BytesCodec.readBytes(in);
			String xml=new String(xmlData,"UTF-8");
			XMLCommandResult xmlResponse = new XMLCommandResult();
			if (xml!=null && xml.length()>0){
				parseXml(xml, xmlResponse);
			}
			
			return new XmlCommandResponse(status, xmlResponse);
		}

		public void write(Object obj,OutputStream out) throws IOException {
			XmlCommandResponse m=(XmlCommandResponse)obj;
			IntStatusCodec.writeStatus(m.status,out);
			// toXml resolves the root through fromCode, so the result's type must be a listed
			// code.
			byte[] xmlData=toXml(m.commandResult).getBytes("UTF-8");
			BytesCodec.writeBlock(xmlData,0,xmlData.length,out);
		}

		public void parseXml(String xml, XMLCommandResult response) throws IOException {
			KXmlParser parser = new KXmlParser();
			try {
				parser.setInput(new StringReader(xml));
				// nextTag skips the XML declaration and whitespace, stopping on the root start
				// tag.
				parser.nextTag();
				
				// An unknown root name yields null, and the dereference on the next line throws;
				// the catch below rethrows that as an IOException.
				XmlResponseType type = XmlResponseType.fromXmlName(parser.getName());
				response.type=type.code;
				
				
				// Only the two Bluetooth name responses create btInfo. parseBody stores Bluetooth
				// elements only when btInfo exists, so for other types those elements are read and
				// dropped.
				if (SET_BLUETOOTH_NAME_RESPONSE.equalsIgnoreCase(type.xmlName)){
					response.btInfo=new BluetoothInformation();
					parseBody(parser, response);
				} else if (GET_BLUETOOTH_NAME_RESPONSE.equalsIgnoreCase(type.xmlName)){
					response.btInfo=new BluetoothInformation();
					parseBody(parser, response);
				} else if (SET_OPERATING_MODE_RESPONSE.equalsIgnoreCase(type.xmlName)){
					parseBody(parser, response);
				} else if (SET_LANGUAGE_RESPONSE.equalsIgnoreCase(type.xmlName)){
					parseBody(parser, response);
				} else if (SET_SYSTEM_TIMEOUT_RESPONSE.equalsIgnoreCase(type.xmlName)){
					parseBody(parser, response);
				} else if (SET_SCREEN_TIMEOUT_RESPONSE.equalsIgnoreCase(type.xmlName)){
					parseBody(parser, response);
				} else if (SET_SIGNATURE_TIMEOUT_RESPONSE.equalsIgnoreCase(type.xmlName)){
					parseBody(parser, response);
				} else if (GET_STATUS_RESPONSE.equalsIgnoreCase(type.xmlName)){
					parseBody(parser, response);
				}
				
			} catch (Exception e) {
				throw new IOException(e);
			}

		}
		
		/**
		 * Recovers the type from the code just stored, requires the root start tag, then reads
		 * each child as text until the root's end tag. Names match case-insensitively, unknown
		 * children are skipped, and repeated ones overwrite earlier values. Any failure, including
		 * a child with nested elements, is rethrown as XmlPullParserException carrying only the
		 * message.
		 */
		private void parseBody(KXmlParser parser,XMLCommandResult response) throws XmlPullParserException {
			try {
				XmlResponseType type = XmlResponseType.fromCode(response.type);
				parser.require(XmlPullParser.START_TAG, null, type.xmlName);
				while (parser.nextTag() == XmlPullParser.START_TAG) {
					if (STATUS_MESSAGE.equalsIgnoreCase(parser.getName())) {
						response.statusMessage=parser.nextText();
					} else if (SERIAL_NUMBER.equalsIgnoreCase(parser.getName())) {
						response.serialNumber=parser.nextText();
					} else if (BATTERY_STATUS.equalsIgnoreCase(parser.getName())) {
						// The percent sign toXml appends is stripped first, so "85%" parses to 85.
						response.batteryStatus=parseInteger(parser.nextText().replace("%", ""));
					} else if (BATTERY_MV.equalsIgnoreCase(parser.getName())) {
						// A non-numeric value becomes null instead of aborting the parse.
						response.batteryMv=parseInteger(parser.nextText());
					} else if (BATTERY_CHARGING.equalsIgnoreCase(parser.getName())) {
						// Only a case-insensitive "true" gives true; "yes" or "1" give false.
						response.batteryCharging=parseFlag(parser.nextText());
					} else if (EXTERNAL_POWER.equalsIgnoreCase(parser.getName())) {
						response.externalPower=parseFlag(parser.nextText());
					} else if (OLD_BLUETOOTH_NAME.equalsIgnoreCase(parser.getName())) {
						// The value is kept only when btInfo exists. Otherwise the element is
						// skipped like an unknown one.
						if (response.btInfo!=null){
							response.btInfo.oldBluetoothName=parser.nextText();
						} else {
							parser.nextText();
						}
					} else if (BT_RECONNECT_REQUIRED.equalsIgnoreCase(parser.getName())) {
						if (response.btInfo!=null){
							response.btInfo.bTReconnectRequired=parseFlag(parser.nextText());
						} else {
							parser.nextText();
						}
					} else if (BLUETOOTH_NAME.equalsIgnoreCase(parser.getName())) {
						if (response.btInfo!=null){
							response.btInfo.bluetoothName=parser.nextText();
						} else {
							parser.nextText();
						}
					} else {
						parser.nextText();
					}
				}
				parser.require(XmlPullParser.END_TAG, null, type.xmlName);
			} catch(Exception e){
				throw new XmlPullParserException(e.getMessage());
			}
		}

		/**
		 * Integer.parseInt throws NumberFormatException for null as well as for bad digits, so
		 * both return null.
		 */
		private Integer parseInteger(String value){
			Integer i=null;
			try{
				i = Integer.parseInt(value);
			}catch(NumberFormatException e){
				
			}
			return i;
		}
		
		private Boolean parseFlag(String value){
			// Boolean.parseBoolean never fails and treats null as false. The result is boxed, so
			// it is never null.
			return (boolean)Boolean.parseBoolean(value);
		}

		
		
		/**
		 * The root is the type's xml name. String and integer elements are omitted when null,
		 * boolean elements are always written, and endDocument closes the root.
		 */
		public String toXml(XMLCommandResult response) throws IOException {
			StringWriter writer = new StringWriter();
			XmlResponseType type = XmlResponseType.fromCode(response.type);
			KXmlSerializer serializer = new KXmlSerializer();
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", null);
			serializer.startTag(null, type.xmlName);
			
			writeStringElement(serializer, STATUS_MESSAGE, response.statusMessage);
			writeStringElement(serializer, SERIAL_NUMBER, response.serialNumber);
			// BatteryStatus gets a trailing "%", which parseBody strips again; for example, 85 is
			// written as "85%".
			writeStringElement(serializer, BATTERY_STATUS, Integer.toString(response.batteryStatus)+"%");
			writeIntegerElement(serializer, BATTERY_MV, response.batteryMv);
			writeBooleanElement(serializer, BATTERY_CHARGING, response.batteryCharging);
			writeBooleanElement(serializer, EXTERNAL_POWER, response.externalPower);
			// Bluetooth elements are written only when btInfo and each value are set, matching the
			// reader, which fills them only for Bluetooth responses.
			if (response.btInfo!=null){
				if (response.btInfo.oldBluetoothName!=null)writeStringElement(serializer, OLD_BLUETOOTH_NAME, response.btInfo.oldBluetoothName);
				// This check is needed because writeBooleanElement has no null guard of its own.
				if (response.btInfo.bTReconnectRequired!=null)writeBooleanElement(serializer, BT_RECONNECT_REQUIRED, response.btInfo.bTReconnectRequired);
				if (response.btInfo.bluetoothName!=null)writeStringElement(serializer, BLUETOOTH_NAME, response.btInfo.bluetoothName);
			}
			
			
			serializer.endDocument();
			serializer.flush();
			return writer.toString();
		}

		/**
		 * There is no null check here: the Boolean is unboxed for Boolean.toString, so callers
		 * must pass a non-null value.
		 */
		private void writeBooleanElement(KXmlSerializer serializer, String name, Boolean value) throws IOException {
			serializer.startTag(null, name);
			serializer.text(Boolean.toString(value));
			serializer.endTag(null, name);
		}
		
		/**
		 * A null value writes nothing, so an unparsed battery voltage round-trips as an absent
		 * element.
		 */
		private void writeIntegerElement(KXmlSerializer serializer, String name, Integer value) throws IOException {
			if (value!=null){
				writeStringElement(serializer, name, Integer.toString(value));
			}
		}

		/**
		 * A null value emits no element at all. The serializer escapes markup characters in the
		 * text.
		 */
		private void writeStringElement(KXmlSerializer serializer, String name, String value) throws IOException {
			if (value!=null){
				serializer.startTag(null, name);
				serializer.text(value);
				serializer.endTag(null, name);
			}
		}

	}

	
	
}
