/*
 * Models a reply that carries only a status. Its codec writes the status and then an empty body.
 * When reading, it takes the status, consumes whatever body follows so the stream lands after the
 * message, and discards it.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * HEFT interface message carrying only a status; the body is empty.
 */

public class ConnectResponse extends Message {

	/**
	 * A throwaway instance is built only to get its runtime class, which is the same Class object
	 * as ConnectResponse.class.
	 */
	public static final Class messageClass=new ConnectResponse(0).getClass();

	public final int status;
	
	public ConnectResponse(int status) {
		this.status=status;
	}
	
	public String toString() {
		return "ConnectResponse {status="+status+"} "+super.toString();
	}

	//
	//  CODEC
	//

	public static class ConnectResponseCodec implements DataCodec {
		
		public Object read(InputStream in) throws IOException {
			// The status comes before the body on the wire, so it has to be read first.
			int status=IntStatusCodec.readStatus(in);
			//Reading body -----> ALWAYS IGNORED
			BytesCodec.readBytes(in);					
			return new ConnectResponse(status);
		}

		public void write(Object obj,OutputStream out) throws IOException {
			ConnectResponse m=(ConnectResponse)obj;
			IntStatusCodec.writeStatus(m.status,out);
			//writing empty body
			BytesCodec.writeBytes(new byte[0], out);
		}
	}

}
