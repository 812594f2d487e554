/*
 * Represents the status reply to a set log level command. The codec emits the status followed by
 * an empty body. On input it keeps the status and reads past the body so the stream is left at the
 * next message.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Response to a set log level command, carrying only a status.
 */

public class SetLogLevelResponse extends Message {

	/**
	 * Created from a dummy instance only to obtain the class, equal to SetLogLevelResponse.class.
	 */
	public static final Class messageClass=new SetLogLevelResponse(0).getClass();

	public final int status;
	
	public SetLogLevelResponse(int status) {
		this.status=status;
	}
	
	public String toString() {
		return "SetLogLevelResponse {status="+status+"}";
	}

	
	
	//
	//  CODEC
	//

	public static class SetLogLevelResponseCodec implements DataCodec {
		
		public Object read(InputStream in) throws IOException {
			// The status must be consumed before the body because write puts it first.
			int status=IntStatusCodec.readStatus(in);
			//Reading body -----> ALWAYS IGNORED
			BytesCodec.readBytes(in);					
			return new SetLogLevelResponse(status);
		}

		public void write(Object obj,OutputStream out) throws IOException {
			SetLogLevelResponse m=(SetLogLevelResponse)obj;
			IntStatusCodec.writeStatus(m.status,out);
			//writing empty body
			BytesCodec.writeBytes(new byte[0], out);
		}
	}

}
