/*
 * A message with no fields, whose codec writes an empty body and, when reading, consumes and drops
 * any body so the stream stays aligned.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Message without a body.
 */

public class EmptyMessage extends Message {

	public static final Class messageClass=new EmptyMessage().getClass();

	
	//
	//  CODEC
	//

	public static class EmptyMessageCodec implements DataCodec {
		
		public Object read(InputStream in) throws IOException {
			//Reading body -----> ALWAYS IGNORED
			BytesCodec.readBytes(in);					
			return new EmptyMessage();
		}

		/**
		 * The object is never inspected, so every instance encodes to the same bytes.
		 */
		public void write(Object obj,OutputStream out) throws IOException {
			//writing empty body
			BytesCodec.writeBytes(new byte[0], out);
		}
	}

}
