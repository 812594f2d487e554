/*
 * Defines a response that carries a status and, on success, a byte array. The codec writes the
 * status, then a body block. When OperationStatus.failure reports the status, that block is empty.
 * Otherwise it wraps the array as encoded by OrderedByteArrayCodec. Reading mirrors this and
 * leaves data null on failure.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.headstart.eft.OperationStatus;
import com.braberix.util.HexFormat;
import com.braberix.util.io.ByteArrayOutputStream;
import com.braberix.util.io.DataCodec;
import com.braberix.util.io.codec.OrderedByteArrayCodec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ReceiveResponse extends Message {
	public static final Class TYPE = new ReceiveResponse(0, null).getClass();

	public final int status;
	public final byte[] data;

	public ReceiveResponse(int status, byte[] data) {
		this.status = status;
		this.data = data;
	}

	@Override
	public String toString() {
		String sData;
		if (data != null) {
			// Only the first 25 bytes are shown in hex, so a 100-byte array prints its first 25
			// bytes, while a shorter array prints whole.
			int segmentLength = data.length <= 25 ? data.length : 25;
			sData = HexFormat.formatData(data, 0, segmentLength);
		} else {
			sData = "null";
		}

		return "ReceiveResponse {" +
				"status=" + status +
				", data=" + "[" + sData + "]" +
				"} " + super.toString();
	}

	public static class ReceiveResponseCodec implements DataCodec {
		public ReceiveResponseCodec() {
		}

		public Object read(InputStream inputStream) throws IOException {
			ReceiveResponse response;

			int status = IntStatusCodec.readStatus(inputStream);
			byte[] bytesData = BytesCodec.readBytes(inputStream);

			// The body was consumed above in both branches, so the stream stays aligned even when
			// its contents are ignored.
			if (OperationStatus.failure(status)) {
				response = new ReceiveResponse(status, null);
			} else {
				byte[] data = OrderedByteArrayCodec.readBytesDefaultOrder(new ByteArrayInputStream(bytesData));
				response = new ReceiveResponse(status, data);
			}

			return response;
		}

		public void write(Object o, OutputStream outputStream) throws IOException {
			ReceiveResponse response = (ReceiveResponse) o;
			IntStatusCodec.writeStatus(response.status, outputStream);

			if (OperationStatus.failure(response.status)) {
				BytesCodec.writeBytes(new byte[0], outputStream);
			} else {
				// The array is encoded into a buffer first so it can be sent as one block of known
				// size.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				OrderedByteArrayCodec.writeBytesDefaultOrder(response.data, baos);
				BytesCodec.writeBlock(baos.getBuffer(), 0, baos.size(), outputStream);
			}
		}
	}
}
