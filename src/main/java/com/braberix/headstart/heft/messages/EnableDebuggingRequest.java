/*
 * Defines a message that carries no data, plus its codec. Writing emits an empty body block.
 * Reading consumes one body block, discards its contents and returns a new request.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EnableDebuggingRequest extends Message {
	public static final Class TYPE = new EnableDebuggingRequest().getClass();

	public EnableDebuggingRequest() {
	}

	public static class EnableDebuggingRequestCodec implements DataCodec {
		public EnableDebuggingRequestCodec() {
		}

		/**
		 * Body contents are skipped, so a block of any length decodes to the same request.
		 */
		public Object read(InputStream inputStream) throws IOException {
			BytesCodec.readBytes(inputStream);
			return new EnableDebuggingRequest();
		}

		public void write(Object o, OutputStream outputStream) throws IOException {
			BytesCodec.writeBytes(new byte[0], outputStream);
		}
	}
}
