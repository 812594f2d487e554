/*
 * Holds a refund's currency, amount, card-present flag and a one-entry map of customer references,
 * coded into a single body. Writing emits the BCD currency, the amount and the flag. When
 * MapXmlWriter yields non-empty XML, it then adds an empty prefixed string and the XML as an ASCII
 * string encoded through a BigEndianCodec. Reading decodes only the first three fields and passes
 * a null reference, so a round trip loses the reference.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.util.BigEndianCodec;
import com.braberix.util.io.ByteArrayOutputStream;
import com.braberix.util.io.DataCodec;
import com.braberix.util.io.MapXmlWriter;
import com.braberix.util.io.codec.BcdCodec;
import com.braberix.util.io.codec.BooleanCodec;
import com.braberix.util.io.codec.EncodedStringCodec;
import com.braberix.util.io.codec.IntCodec;
import com.braberix.util.io.codec.PrefixedStringCodec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Request that initiates the refund operation.
 * 
 * Extra field: 
 *  customerReference - Any type of string reference, sent as XML built by MapXmlWriter. 
 *
 */

public class RefundRequest extends Message {

	public static final Class messageClass=new RefundRequest(null,0,false,null).getClass();

	public final String currencyCode;
	public final int amount;
	public final boolean cardPresent;
	/**
	 * This map always has the single key "CustomerReference", whose value may be null.
	 */
	public final Map customerReferences;
	
	public RefundRequest(
		String currencyCode,
		int amount,
		boolean cardPresent, 
		String customerReference
	) {
		this.currencyCode=currencyCode;
		this.amount=amount;
		this.cardPresent=cardPresent;
		this.customerReferences= buildReferences(customerReference);
	}
	
	/**
	 * A null reference is stored as the value rather than left out, so the map is never empty.
	 */
	private Map buildReferences(String customerReference) {
		Map references= new HashMap();
		references.put("CustomerReference", customerReference);
		return references;
	}

	/**
	 * Prints "N/A" when the reference is null or empty.
	 */
	public String toString() {
		return "RefundRequest{"+
		    "currencyCode='"+currencyCode+'\''+
		    ", amount="+amount+
		    ", cardPresent="+cardPresent+
		    ", customerReference="+(customerReferences.get("CustomerReference")==null?"N/A":customerReferences.get("CustomerReference").toString().isEmpty()?"N/A":(String) customerReferences.get("CustomerReference"))+
		"}";
	}


	//
	//  CODEC
	//

	public static class RefundRequestCodec implements DataCodec {
		
		/**
		 * The whole body is read first and fields are decoded from a memory copy, so any trailing
		 * reference bytes left unread do not disturb the outer stream.
		 */
		public Object read(InputStream in) throws IOException {
			
			//Reading body
			byte[] data=BytesCodec.readBytes(in);
			//Reading data
			in=new ByteArrayInputStream(data);
			
			String currencyCode= BcdCodec.readBcd(2, in);//2 bytes
			// Currency, amount and flag must be read in the same order write emits them.
			int amount= IntCodec.readDefault(in);
			boolean cardPresent= BooleanCodec.readBoolean(in);
			//customer reference is not read
			
			return new RefundRequest(currencyCode, amount,cardPresent,null);
		}

		public void write(Object obj,OutputStream out) throws IOException {
			RefundRequest m=(RefundRequest)obj;
			//Writing data
			ByteArrayOutputStream data=new ByteArrayOutputStream();
			BcdCodec.writeBcd(m.currencyCode,data);
			IntCodec.writeDefault(m.amount,data);
			BooleanCodec.writeBoolean(m.cardPresent, data);
			
			String xmlData= MapXmlWriter.toXml(((RefundRequest) obj).customerReferences);
			// The reference section is appended only when XML was produced; otherwise the body
			// ends after the flag byte.
			if(xmlData != null && !xmlData.isEmpty()){
				//an empty string, then the customer reference as an xml string
				PrefixedStringCodec.writeString("", "US-ASCII", data);
				EncodedStringCodec.writeString(xmlData, new BigEndianCodec(), "US-ASCII", data);
			}
			//writing body
			BytesCodec.writeBlock(
				data.getBuffer(),
				0,
				data.size(),
				out
			);
		}
	}

}
