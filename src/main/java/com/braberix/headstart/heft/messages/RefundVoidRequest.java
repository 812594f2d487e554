/*
 * Carries the currency, amount, card-present flag and transaction id of a refund void. The codec
 * is symmetric: BCD currency, default-coded int amount, boolean flag, and the id as a prefixed
 * ASCII string, all packed into one body block.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.util.io.ByteArrayOutputStream;
import com.braberix.util.io.DataCodec;
import com.braberix.util.io.codec.BcdCodec;
import com.braberix.util.io.codec.BooleanCodec;
import com.braberix.util.io.codec.IntCodec;
import com.braberix.util.io.codec.PrefixedStringCodec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Request that initiates the refund void operation.
 */

public class RefundVoidRequest extends Message {

	public static final Class messageClass=new RefundVoidRequest(null,0,false,null).getClass();

	public final String currencyCode;
	public final int amount;
	public final boolean cardPresent;
	/**
	 * The transaction identifies which earlier operation the void refers to; on the wire it is the
	 * last field of the body.
	 */
	public final String transactionId;
	
	public RefundVoidRequest(
		String currencyCode,
		int amount,
		boolean cardPresent, 
		String transactionId
	) {
		this.currencyCode=currencyCode;
		this.amount=amount;
		this.cardPresent=cardPresent;
		this.transactionId=transactionId;
	}
	
	public String toString() {
		return "RefundVoidRequest{"+
		    "currencyCode='"+currencyCode+"\'"+
		    ", amount="+amount+
		    ", cardPresent="+cardPresent+
		    ", transactionId='"+transactionId+"\'"+
		"}";
	}



	//
	//  CODEC
	//

	public static class RefundVoidRequestCodec implements DataCodec {
		
		/**
		 * The whole body is pulled out before decoding, so field reads are bounded by it and any
		 * unread remainder cannot shift the outer stream.
		 */
		public Object read(InputStream in) throws IOException {
			
			//Reading body
			byte[] data=BytesCodec.readBytes(in);
			//Reading data
			in=new ByteArrayInputStream(data);

			String currencyCode= BcdCodec.readBcd(2, in);//2 bytes
			int amount= IntCodec.readDefault(in);
			boolean cardPresent= BooleanCodec.readBoolean(in);
			String transactionId = PrefixedStringCodec.readString("US-ASCII", in); //not wide!

			return new RefundVoidRequest(currencyCode, amount,cardPresent,transactionId);
		}

		public void write(Object obj,OutputStream out) throws IOException {
			RefundVoidRequest m=(RefundVoidRequest)obj;
			//Writing data
			ByteArrayOutputStream data=new ByteArrayOutputStream();
			// The field order must match read exactly, since nothing on the wire labels the
			// fields.
			BcdCodec.writeBcd(m.currencyCode,data);
			IntCodec.writeDefault(m.amount,data);
			BooleanCodec.writeBoolean(m.cardPresent, data);
			// The encoding must stay US-ASCII to match the reader. The string is prefixed, so the
			// reader knows where it ends.
			PrefixedStringCodec.writeString(m.transactionId,"US-ASCII",data);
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
