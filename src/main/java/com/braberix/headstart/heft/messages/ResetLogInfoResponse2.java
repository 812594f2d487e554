/*
 * Defines a response that carries no data. Its codec writes an empty body block and, on reading,
 * consumes one body block, discards it and returns a new instance.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ResetLogInfoResponse2 extends Message {
	public static final Class TYPE = new ResetLogInfoResponse2().getClass();

	public ResetLogInfoResponse2() {
	}

	public static class ResetLogInfoResponseCodec implements DataCodec {
		public ResetLogInfoResponseCodec() {
		}

		public Object read(InputStream inputStream) throws IOException {
			BytesCodec.readBytes(inputStream);
			return new ResetLogInfoResponse2();
		}

		/**
		 * The object argument is unused, so all instances encode the same.
		 */
		public void write(Object o, OutputStream outputStream) throws IOException {
			BytesCodec.writeBytes(new byte[0], outputStream);
		}
	}
}
