/*
 * Carries an initialization status plus device details, coded as a status followed by a body. On
 * success the body is binary: an unsigned 16-bit buffer size, BCD identifiers and versions, an
 * 8-byte ASCII application name, and an encoded string. That string holds a small XML document,
 * and the text of its StatusMessage element becomes the device status message. On failure the body
 * is written empty and skipped when read, leaving deviceInfo null. write and parseDeviceInfo must
 * agree field by field and in the same order.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.headstart.api.DeviceInformation;
import com.braberix.headstart.eft.OperationStatus;
import com.braberix.util.IOTools;
import com.braberix.util.io.ByteArrayOutputStream;
import com.braberix.util.io.DataCodec;
import com.braberix.util.io.codec.BcdCodec;
import com.braberix.util.io.codec.EncodedStringCodec;
import com.braberix.util.io.codec.ShortCodec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;

import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;

/**
 * HEFT interface message.
 *
 */

public class InitializationResponse extends Message {

	public static final Class messageClass=new InitializationResponse(0,null).getClass();

	public final int status;
	public final DeviceInformation deviceInfo;
	
	public InitializationResponse(int status,DeviceInformation deviceInfo) {
		this.status=status;
		this.deviceInfo=deviceInfo;
	}
	
	public String toString() {
		return "InitializationResponse {status="+status+", deviceInfo="+deviceInfo+"}";
	}

	//
	//  CODEC
	//

	public static class InitializationResponseCodec implements DataCodec {
		private static final String INIT_RESPONSE_TAG = "InitResponse";
		private static final String STATUS_MESSAGE_TAG = "StatusMessage";
		
		public Object read(InputStream in) throws IOException {
			int status = IntStatusCodec.readStatus(in);
			byte[] data = BytesCodec.readBytes(in);											
			InitializationResponse ret;
			// A failure status yields no device details, so the body is consumed unparsed and
			// callers must expect a null deviceInfo.
			if (OperationStatus.failure(status)) {
				ret = new InitializationResponse(status, null);
			} else {
				DeviceInformation info = parseDeviceInfo(data);
				ret = new InitializationResponse(status,info);
			}
			return ret;
		}

		public void write(Object obj,OutputStream out) throws IOException {
			InitializationResponse m=(InitializationResponse)obj;
			IntStatusCodec.writeStatus(m.status,out);
			// This mirrors read: failure statuses get an empty body and deviceInfo is never
			// touched, so it may be null here.
			if (OperationStatus.failure(m.status)) {
				BytesCodec.writeBytes(new byte[0], out);
			} else {
				// The body is assembled in memory first so it can be handed to writeBlock as one
				// block with a known size.
				ByteArrayOutputStream bout=new ByteArrayOutputStream();
				// The cast keeps the low 16 bits and the reader masks them back, so 0 to 65535
				// round-trips; for example, 40000 is written as short -25536 and read back as
				// 40000.
				ShortCodec.writeShortDefaultOrder((short)m.deviceInfo.bufferSize,bout);
				BcdCodec.writeBcd(m.deviceInfo.serialNumber,bout);
				BcdCodec.writeBcd(m.deviceInfo.publicKeyVersion,bout);
				BcdCodec.writeBcd(m.deviceInfo.emvParametersVersion,bout);
				BcdCodec.writeBcd(m.deviceInfo.generalParametersVersion,bout);
				BcdCodec.writeBcd(m.deviceInfo.manufacturerCode,bout);
				BcdCodec.writeBcd(m.deviceInfo.modelCode,bout);
				// The name is written raw, without a length or padding, while the reader takes
				// exactly 8 bytes, so it must be 8 ASCII characters for the fields after it to
				// line up.
				bout.write(m.deviceInfo.applicationName.getBytes("US-ASCII"));
				BcdCodec.writeBcd(m.deviceInfo.applicationVersion,bout);
				// The status text is wrapped in an InitResponse/StatusMessage document, which
				// parseStatusMessage unwraps on the other side.
				EncodedStringCodec.writeStringDefaultOrder(this.buildStatusXml(m.deviceInfo.statusMessage),"UTF-8",bout);
				//writing body
				BytesCodec.writeBlock(bout.getBuffer(),0,bout.size(),out);
			}
		}

		/**
		 * Produces an XML declaration followed by InitResponse containing StatusMessage with the
		 * given text, escaped by the serializer. endDocument closes both open tags.
		 */
		String buildStatusXml(String status) throws IOException {
			KXmlSerializer serializer= new KXmlSerializer();
			StringWriter writer=new StringWriter();
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", null);
			serializer.startTag(null, INIT_RESPONSE_TAG);
			serializer.startTag(null, STATUS_MESSAGE_TAG);
			serializer.text(status);
			serializer.endTag(null, STATUS_MESSAGE_TAG);
			serializer.endDocument();
			serializer.flush();
			return writer.toString();
		}

		private DeviceInformation parseDeviceInfo(byte[] data) throws IOException{
			ByteArrayInputStream bin=new ByteArrayInputStream(data);
			// readShort yields a signed value, and the mask restores the unsigned range 0 to
			// 65535.
			int bufferSize = ShortCodec.readShortDefaultOrder(bin) & 0xFFFF; //an unsigned short
			// The widths are fixed here: 6 bytes for the serial, 2 per version, and 1 per code.
			// The writer has to emit BCD of exactly these widths.
			String serialNumber = BcdCodec.readBcd(6, bin);
			String keyVersion = BcdCodec.readBcd(2, bin);
			String emvParametersVersion = BcdCodec.readBcd(2, bin);
			String generalParametersVersion = BcdCodec.readBcd(2, bin);
			String manufacturerCode = BcdCodec.readBcd(1, bin);
			String modelNumber = BcdCodec.readBcd(1, bin);
			String applicationName = new String(IOTools.read(new byte[8], bin), "US-ASCII");
			String applicationVersion = BcdCodec.readBcd(2, bin);
			
			String statusMessage = EncodedStringCodec.readStringDefaultOrder("UTF-8", bin);
			// The string read from the body is the XML document, and only its StatusMessage text
			// is kept.
			statusMessage = parseStatusMessage(statusMessage);
			
			return new DeviceInformation(manufacturerCode, modelNumber, serialNumber, 
										applicationName, applicationVersion, keyVersion, 
										emvParametersVersion, generalParametersVersion, 
										bufferSize, 
										statusMessage);
		}	

		/**
		 * Requires the root InitResponse and returns the text of a StatusMessage child, matched
		 * case-insensitively, or "" if there is none. Other text-only children are skipped. A
		 * malformed document, or a child holding nested elements (nextText rejects it), surfaces
		 * as an IOException wrapping the cause.
		 */
		String parseStatusMessage(String data) throws IOException{
			KXmlParser parser=new KXmlParser();
			try {
				String statusMsg="";
				parser.setInput(new StringReader(data));
				parser.nextTag();
				parser.require(XmlPullParser.START_TAG, null, INIT_RESPONSE_TAG);
				// The loop stops at the root's end tag. A repeated StatusMessage overwrites the
				// earlier one.
				while (parser.nextTag() == XmlPullParser.START_TAG) {
					if (STATUS_MESSAGE_TAG.equalsIgnoreCase(parser.getName())) {
						statusMsg = parser.nextText();
					} else {
						parser.nextText();
					}
				}
				parser.require(XmlPullParser.END_TAG, null, INIT_RESPONSE_TAG);
				return statusMsg;
			} catch (Exception e) {
				throw new IOException(e);
			}
		}
		
	}

}
