/*
 * Carries a random number as a challenge message and converts it to and from one byte block.
 * Codec.write packs the random number bytes, then a fixed XML document with an empty
 * SharedSecretRequest root. Codec.read unpacks the same two parts in the same order, checks the
 * XML root and keeps only the random number. Handlers receive the message through accept, which
 * dispatches to ChallengeRequestHandler.visit.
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

/**
 * ShareSecretRequest
 * ChallengeRequest
 * Data:
 * o randomNumber
 * XmlData
 * <?xml version="1.0" encoding="UTF-8"?>
 * <SharedSecretRequest>
 * </SharedSecretRequest>
 */
public class ChallengeRequest extends Message {

	/**
	 * Equals ChallengeRequest.class; obtaining it builds one throwaway instance with null data
	 * when the class is initialized.
	 */
	public static final Class messageClass = new ChallengeRequest(null).getClass();
	
	public final byte[] randomNumberData;

	public ChallengeRequest(byte[] randomNumberData) {
		super();
		this.randomNumberData = randomNumberData;
	}
	
	/**
	 * The visitor must implement ChallengeRequestHandler, otherwise the cast throws
	 * ClassCastException.
	 */
	public void accept(Visitor visitor) throws Exception {
		((ChallengeRequestHandler)visitor).visit(this);
	}

	public interface ChallengeRequestHandler extends Visitor {
		void visit(ChallengeRequest message) throws Exception;
	}

	public String toString() {
		String rnd = ArrayTools.toString(randomNumberData);
		// Caps the printed bytes at 25 characters plus "...", so a 40-character rendering becomes
		// 28 characters.
		if(rnd.length() > 25) {
			rnd = rnd.substring(0, 25) + "...";
		}
		String result = "ChallengeRequest{";
		result += "randomNumberData=[" + rnd + "]";
		result += "}";
		return result;
	}
	
	public static class Codec implements DataCodec  {
		private static final String ROOT_ELEMENT = "SharedSecretRequest";
		
		@Override
		public Object read(InputStream inputStream) throws IOException {
			byte[] data = BytesCodec.readBytes(inputStream);
			ByteArrayInputStream ais = new ByteArrayInputStream(data);
			byte[] randomNumber = ByteArrayCodec.readDefault(ais);			//randomNumber
			String value = EncodedStringCodec.readStringDefaultOrder("UTF-8", ais);
			// The XML carries no data of its own; it is parsed only to reject a block whose root
			// is not SharedSecretRequest.
			validateXml(value);
			return new ChallengeRequest(randomNumber);
		}

		void validateXml(String value) throws IOException {
			KXmlParser parser = new KXmlParser();
			try {
				parser.setInput(new StringReader(value));
				// nextTag moves past the XML declaration and whitespace to the first tag; nothing
				// after the root's start tag is read.
				parser.nextTag();
				parser.require(XmlPullParser.START_TAG, null, ROOT_ELEMENT);
			} catch (Exception e) {
				throw new IOException(e);
			}
		}

		@Override
		public void write(Object object, OutputStream output) throws IOException {
			ChallengeRequest message = (ChallengeRequest) object;
			ByteArrayOutputStream aos = new ByteArrayOutputStream();
			ByteArrayCodec.writeDefault(message.randomNumberData, aos);	//randomNumber
			String value = buildXml();
			EncodedStringCodec.writeStringDefaultOrder(value, "UTF-8", aos);
			// The length comes from aos.size(), not the buffer, so the block holds exactly the
			// bytes written.
			byte[] data = aos.getBuffer();
			BytesCodec.writeBlock(data, 0, aos.size(), output);
		}

		String buildXml() throws IOException {
			KXmlSerializer ser = new KXmlSerializer();
			StringWriter writer = new StringWriter();
			ser.setOutput(writer);
			ser.startDocument("UTF-8", null);
			ser.startTag(null, ROOT_ELEMENT);
			// Writing empty whitespace closes the pending start tag, so endDocument emits a
			// separate end tag rather than a self-closing root.
			ser.ignorableWhitespace("");
			ser.endDocument();
			ser.flush();
			return writer.toString();
		}
	}

}
