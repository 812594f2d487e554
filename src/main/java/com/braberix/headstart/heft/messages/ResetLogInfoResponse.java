/*
 * Holds the status of a reset log info reply. The codec writes status then an empty body. When
 * decoding, it takes the status and skips over whatever body follows, so the next message starts
 * at the right byte.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Response to a reset log info command, carrying only a status.
 */

public class ResetLogInfoResponse extends Message {

	/**
	 * Built from a temporary instance only to get the runtime class, identical to
	 * ResetLogInfoResponse.class.
	 */
	public static final Class messageClass=new ResetLogInfoResponse(0).getClass();

	public final int status;
	
	public ResetLogInfoResponse(int status) {
		this.status=status;
	}
	
	public String toString() {
		return "ResetLogInfoResponse {status="+status+"}";
	}

	//
	//  CODEC
	//

	public static class ResetLogInfoResponseCodec implements DataCodec {
		
		public Object read(InputStream in) throws IOException {
			// Reading the status before the body matches the order write uses.
			int status=IntStatusCodec.readStatus(in);
			//Reading body -----> ALWAYS IGNORED
			BytesCodec.readBytes(in);					
			return new ResetLogInfoResponse(status);
		}

		public void write(Object obj,OutputStream out) throws IOException {
			ResetLogInfoResponse m=(ResetLogInfoResponse)obj;
			IntStatusCodec.writeStatus(m.status,out);
			//writing empty body
			BytesCodec.writeBytes(new byte[0], out);
		}
	}

}
