/*
 * Defines a response that carries a status and, on success, a log text. The codec writes the
 * status and then a body block. When OperationStatus.failure reports the status, that block is
 * empty and the text reads back as null. Otherwise the block wraps the text encoded as UTF-8 by
 * EncodedStringCodec.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.headstart.eft.OperationStatus;
import com.braberix.util.io.ByteArrayOutputStream;
import com.braberix.util.io.DataCodec;
import com.braberix.util.io.codec.EncodedStringCodec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GetLogInfoResponse extends Message {
	public static final Class TYPE = new GetLogInfoResponse(0, null).getClass();

	public final int status;
	public final String loggingInfo;

	public GetLogInfoResponse(int status, String loggingInfo) {
		this.status = status;
		this.loggingInfo = loggingInfo;
	}

	@Override
	public String toString() {
		// Texts longer than 20 characters are cut: a 30-character text shows its first 20
		// characters followed by "...", and null prints as null.
		return "GetLogInfoResponse {" +
				"status=" + status +
				", loggingInfo='" + (loggingInfo != null && loggingInfo.length() > 20 ? loggingInfo.substring(0, 20) + "..." : loggingInfo) + '\'' +
				"} " + super.toString();
	}

	public static class GetLogInfoResponseCodec implements DataCodec {
		public GetLogInfoResponseCodec() {
		}

		public Object read(InputStream inputStream) throws IOException {
			GetLogInfoResponse response;

			int status = IntStatusCodec.readStatus(inputStream);
			byte[] data = BytesCodec.readBytes(inputStream);

			// The body was already consumed above, so the stream stays aligned even though a
			// failed response ignores its bytes.
			if (OperationStatus.failure(status)) {
				response = new GetLogInfoResponse(status, null);
			} else {
				String loggingInfo = EncodedStringCodec.readStringDefaultOrder("UTF-8", new ByteArrayInputStream(data));
				response = new GetLogInfoResponse(status, loggingInfo);
			}

			return response;
		}

		public void write(Object o, OutputStream outputStream) throws IOException {
			GetLogInfoResponse response = (GetLogInfoResponse) o;
			IntStatusCodec.writeStatus(response.status, outputStream);

			if (OperationStatus.failure(response.status)) {
				BytesCodec.writeBytes(new byte[0], outputStream);
			} else {
				// The string is encoded into a buffer first so the whole encoding can be written
				// as one block of known size.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				EncodedStringCodec.writeStringDefaultOrder(response.loggingInfo, "UTF-8", baos);
				BytesCodec.writeBlock(baos.getBuffer(), 0, baos.size(), outputStream);
			}
		}
	}
}
