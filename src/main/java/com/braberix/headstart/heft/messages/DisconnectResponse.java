/*
 * Carries the status of a disconnect reply and encodes it as a status followed by a byte block
 * holding no data.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DisconnectResponse extends Message {

	public static final Class disconnectResponseClass = new DisconnectResponse(0).getClass();

	public final int status;

	public DisconnectResponse(int status) {
		this.status = status;
	}

	@Override
	public String toString() {
		return "DisconnectResponse {status=" + status + "} " + super.toString();
	}


	public static class DisconnectResponseCodec implements DataCodec {
		@Override
		public Object read(InputStream is) throws IOException {
			int status = IntStatusCodec.readStatus(is);
			// The block is read and discarded so the stream ends up past the whole reply.
			BytesCodec.readBytes(is);
			return new DisconnectResponse(status);
		}

		@Override
		public void write(Object o, OutputStream os) throws IOException {
			DisconnectResponse response = (DisconnectResponse) o;
			IntStatusCodec.writeStatus(response.status, os);
			// An empty block is written so the layout matches what read expects.
			BytesCodec.writeBytes(new byte[0], os);
		}
	}
}
