/*
 * Wraps the status returned for a reset debugging info command. The codec writes the status and
 * then an empty body. When reading, it takes the status, consumes the following body and discards
 * it.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Response to a reset debugging info command, carrying only a status.
 */


public class ResetDebuggingInfoResponse extends Message {

	/**
	 * Obtained through a temporary instance, but it is the same Class object as
	 * ResetDebuggingInfoResponse.class.
	 */
	public static final Class messageClass=new ResetDebuggingInfoResponse(0).getClass();

	public final int status;
	
	public ResetDebuggingInfoResponse(int status) {
		this.status=status;
	}
	
	public String toString() {
		// Unlike ResetLogInfoResponse, this appends the superclass's string after the status.
		return "ResetDebuggingInfoResponse {status="+status+"} "+super.toString();
	}

	//
	//  CODEC
	//

	public static class ResetDebuggingInfoResponseCodec implements DataCodec {
		
		public Object read(InputStream in) throws IOException {
			// The status precedes the body, so it is read first and the body afterwards purely to
			// advance the stream.
			int status=IntStatusCodec.readStatus(in);
			//Reading body -----> ALWAYS IGNORED
			BytesCodec.readBytes(in);					
			return new ResetDebuggingInfoResponse(status);
		}

		public void write(Object obj,OutputStream out) throws IOException {
			ResetDebuggingInfoResponse m=(ResetDebuggingInfoResponse)obj;
			IntStatusCodec.writeStatus(m.status,out);
			//writing empty body
			BytesCodec.writeBytes(new byte[0], out);
		}
	}

}
