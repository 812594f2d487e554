/*
 * Carries a device command, identified by a numeric code, and an optional string argument, sent as
 * an XML document inside one block. XmlCommandType maps each code to the document's root element
 * name and to the name of the child that holds the argument. Codec.write looks the command up by
 * code and builds the XML; Codec.read looks it up by root name, takes the matching child's text
 * and rebuilds the request from the command's code.
 */
package com.braberix.headstart.heft.messages;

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

public class XmlCommandRequest extends Message {
	
	public static final Class messageClass = new XmlCommandRequest(null, 0).getClass();

	public final String elementValue;
	public final int type;	//command code of XmlCommandType
	
	public XmlCommandRequest(String elementValue, int type) {
		super();
		this.elementValue = elementValue;
		this.type = type;
	}
	
	public String toString() {
		String result = "XMLCommandRequest{";
		result += "type=" + type;
		if(elementValue != null) {
			result += ", elementValue='" + elementValue + "'";
		}
		result += "}";
		return result;
	}
	
	/**
	 * Codes are matched by the commandCode field, not by declaration order, so listing 7 before 6
	 * does not matter; an elementName of "none" means the command has no argument child.
	 */
	private static enum XmlCommandType {
		SET_BLUETOOTH_NAME("setBluetoothName", "name", 1), 
		GET_BLUETOOTH_NAME("getBluetoothName", "none", 2), 
		SET_OPERATING_MODE("setOperatingMode", "mode", 3),
		SET_LANGUAGE("setLanguage", "language", 4), 
		SET_SYSTEM_TIMEOUT("setSystemTimeout", "value", 5),
		SET_SCREEN_TIMEOUT("setScreenTimeout", "value", 7),
		SET_SIGNATURE_TIMEOUT("setSignatureTimeout", "value", 6),
		GET_STATUS("getStatus", "none", 0);
		public String commandName;
		public String elementName;
		public int commandCode;

		XmlCommandType(String commandName, String elementName, int commandCode) {
			this.commandName = commandName;
			this.elementName = elementName;
			this.commandCode = commandCode;
		}

		public static XmlCommandType fromCode(int code) {
			for (XmlCommandType c : XmlCommandType.values()) {
				if (code == c.commandCode) {
					return c;
				}
			}
			return null;
		}

		/**
		 * Root names match ignoring case; a null or unknown name gives null.
		 */
		public static XmlCommandType fromCommandName(String commandName) {
			if (commandName != null) {
				for (XmlCommandType c : XmlCommandType.values()) {
					if (commandName.equalsIgnoreCase(c.commandName)) {
						return c;
					}
				}
			}
			return null;
		}
	};
	
	public static class Codec implements DataCodec {

		@Override
		public Object read(InputStream inputStream) throws IOException {
			XmlCommandRequest result;
			byte data[] = BytesCodec.readBytes(inputStream);
			// The block holds only the XML string, with no binary fields before it.
			String value = EncodedStringCodec.readStringDefaultOrder("UTF-8", new ByteArrayInputStream(data));
			result = parseXml(value);
			return result;
		}

		@Override
		public void write(Object object, OutputStream outputStream) throws IOException {
			XmlCommandRequest request = (XmlCommandRequest) object;
			ByteArrayOutputStream aos = new ByteArrayOutputStream();
			String value = toXml(request.elementValue, request.type);
			EncodedStringCodec.writeStringDefaultOrder(value, "UTF-8", aos);
			byte[] data = aos.getBuffer();
			BytesCodec.writeBlock(data, 0, aos.size(), outputStream);

		}

		XmlCommandRequest parseXml(String value) throws IOException {
			XmlCommandType commandType;
			int commandCode;
			String responseValue = "";
			KXmlParser xmlParser = new KXmlParser();
			try {
				xmlParser.setInput(new StringReader(value));
				xmlParser.nextTag();
				// An unknown root name yields null, and the dereference that follows throws inside
				// the try, so the caller sees an IOException.
				commandType = XmlCommandType.fromCommandName(xmlParser.getName());
				commandCode = commandType.commandCode;
				xmlParser.require(XmlPullParser.START_TAG, null, commandType.commandName);
				while (xmlParser.nextTag() == XmlPullParser.START_TAG) {
					// Only the child named by elementName sets the value, the last one winning if
					// repeated; other children are read and dropped. For a "none" command
					// responseValue stays "", so GET_STATUS reads back with elementValue "" rather
					// than null.
					if (commandType.elementName.equalsIgnoreCase(xmlParser.getName())) {
					    responseValue = xmlParser.nextText(); 
					} else {
					    xmlParser.nextText();
					}
				}
				xmlParser.require(XmlPullParser.END_TAG, null, commandType.commandName);
			} catch (Exception e) {
				throw new IOException(e);
			}
			// For example, a setLanguage root with a language child holding en gives a request
			// with elementValue "en" and type 4.
			return new XmlCommandRequest(responseValue, commandCode);
		}

		String toXml(String value, int commandNumber) throws IOException {
			// type must be one of the enum's codes; an unlisted code such as 8 leaves commandType
			// null and the lines below then throw NullPointerException.
			XmlCommandType commandType = XmlCommandType.fromCode(commandNumber);
			KXmlSerializer ser = new KXmlSerializer();
			StringWriter writer = new StringWriter();
			ser.setOutput(writer);
			ser.startDocument("UTF-8", null);
			ser.startTag(null, commandType.commandName);
			if (commandType.elementName.equals("none")) {
				// Writing empty whitespace closes the start tag, so a command without an argument
				// still gets a separate end tag for its root.
				ser.ignorableWhitespace("");
			} else {
				ser.startTag(null, commandType.elementName);
				ser.text(value);
				ser.endTag(null, commandType.elementName);
			}
			ser.endDocument();
			ser.flush();
			return writer.toString();
		}
	}
}
