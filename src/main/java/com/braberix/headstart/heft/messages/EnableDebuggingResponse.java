/*
 * Defines a response message that holds only a status code. Its codec writes the status followed
 * by an empty body block and reads them back in that same order.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EnableDebuggingResponse extends Message {
	/**
	 * Equal to the class literal; status 0 serves only to build the instance.
	 */
	public static final Class TYPE = new EnableDebuggingResponse(0).getClass();

	public final int status;

	public EnableDebuggingResponse(int status) {
		this.status = status;
	}

	public String toString() {
		return "EnableDebuggingResponse {" +
				"status=" + status +
				"} " + super.toString();
	}

	public static class EnableDebuggingResponseCodec implements DataCodec {
		public EnableDebuggingResponseCodec() {
		}

		/**
		 * The status comes first; the trailing body block is read only to advance the stream, and
		 * its bytes are dropped.
		 */
		public Object read(InputStream inputStream) throws IOException {
			int status = IntStatusCodec.readStatus(inputStream);
			BytesCodec.readBytes(inputStream);
			return new EnableDebuggingResponse(status);
		}

		public void write(Object o, OutputStream outputStream) throws IOException {
			EnableDebuggingResponse response = (EnableDebuggingResponse) o;
			IntStatusCodec.writeStatus(response.status, outputStream);
			BytesCodec.writeBytes(new byte[0], outputStream);
		}
	}
}
