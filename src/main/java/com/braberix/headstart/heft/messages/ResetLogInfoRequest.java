/*
 * Defines a request that carries no data and has a fixed toString label. Its codec writes an empty
 * body block and, on reading, consumes one body block and ignores its bytes.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ResetLogInfoRequest extends Message {
	public static final Class TYPE = new ResetLogInfoRequest().getClass();

	public ResetLogInfoRequest() {
	}

	@Override
	public String toString() {
		return "ResetLogInfoRequest";
	}

	public static class ResetLogInfoRequestCodec implements DataCodec {
		public ResetLogInfoRequestCodec() {
		}

		public Object read(InputStream inputStream) throws IOException {
			BytesCodec.readBytes(inputStream);
			return new ResetLogInfoRequest();
		}

		/**
		 * The passed object is not inspected, so every request encodes identically.
		 */
		public void write(Object o, OutputStream outputStream) throws IOException {
			BytesCodec.writeBytes(new byte[0], outputStream);
		}
	}
}
