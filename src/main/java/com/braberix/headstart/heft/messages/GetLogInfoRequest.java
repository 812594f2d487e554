/*
 * Defines a request that carries no data and has a fixed toString label. Its codec writes an empty
 * body block and, on reading, consumes one body block and ignores it.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GetLogInfoRequest extends Message {
	public static final Class TYPE = new GetLogInfoRequest().getClass();

	public GetLogInfoRequest() {
	}

	@Override
	public String toString() {
		return "GetLogInfoRequest";
	}

	public static class GetLogInfoRequestCodec implements DataCodec {
		public GetLogInfoRequestCodec() {
		}

		/**
		 * Consuming the block keeps the stream positioned at the start of whatever follows.
		 */
		public Object read(InputStream inputStream) throws IOException {
			BytesCodec.readBytes(inputStream);
			return new GetLogInfoRequest();
		}

		public void write(Object o, OutputStream outputStream) throws IOException {
			BytesCodec.writeBytes(new byte[0], outputStream);
		}
	}
}
