/*
 * Carries a status plus two byte arrays and converts them to and from the wire. Codec.write sends
 * the status first, outside the block, then one block holding mxInfoData followed by zxInfoData.
 * Codec.read consumes them in that same order. Handlers receive the message through accept, which
 * casts the visitor to ChallengeResponseHandler.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.util.ArrayTools;
import com.braberix.util.io.ByteArrayOutputStream;
import com.braberix.util.io.DataCodec;
import com.braberix.util.io.codec.ByteArrayCodec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*
 * Response 
 * Data: 
 * o status
 * o mxinfoData
 * o zxinfoData
 */
public class ChallengeResponse extends Message {
	
	public static final Class messageClass = new ChallengeResponse(0, null, null).getClass();

	public final int status;
	public final byte[] mxInfoData;
	public final byte[] zxInfoData;

	public ChallengeResponse(int status, byte[] mxInfoData, byte[] zxInfoData) {
		super();
		this.status = status;
		this.mxInfoData = mxInfoData;
		this.zxInfoData = zxInfoData;
	}
	
	/**
	 * A visitor that does not implement ChallengeResponseHandler makes the cast throw
	 * ClassCastException.
	 */
	public void accept(Visitor visitor) throws Exception {
		((ChallengeResponseHandler)visitor).visit(this);
	}

	public interface ChallengeResponseHandler extends Visitor {
		void visit(ChallengeResponse message) throws Exception;
	}

	public String toString() {
		String mx = ArrayTools.toString(mxInfoData);
		// Each array's text form is capped at 25 characters plus "...".
		if(mx.length() > 25) {
			mx = mx.substring(0, 25) + "...";
		}
		String zx = ArrayTools.toString(zxInfoData);
		if(zx.length() > 25) {
			zx = zx.substring(0, 25) + "...";
		}
		String result = "ChallengeResponse{";
		result += "status=" + status;
		result += ", mxInfoData=[" + mx + "]";
		result += ", zxInfoData=[" + zx + "]";
		result += "}";
		return result;
	}

	public static class Codec implements DataCodec {

		@Override
		public Object read(InputStream inputStream) throws IOException {
			// The status precedes the block and is read straight from the stream, so it lies
			// outside the block.
			int status = IntStatusCodec.readStatus(inputStream);
			byte[] data = BytesCodec.readBytes(inputStream);
			ByteArrayInputStream ais = new ByteArrayInputStream(data);
			byte[] mxInfoData = ByteArrayCodec.readDefault(ais);
			byte[] zxInfoData = ByteArrayCodec.readDefault(ais);
			return new ChallengeResponse(status, mxInfoData, zxInfoData);
		}

		@Override
		public void write(Object object, OutputStream output) throws IOException {
			ChallengeResponse message = (ChallengeResponse) object;
			IntStatusCodec.writeStatus(message.status, output);
			ByteArrayOutputStream aos = new ByteArrayOutputStream();
			// A null array is sent as a zero-length one, so both fields are always encoded and
			// read can take them in the same order.
			ByteArrayCodec.writeDefault(orEmpty(message.mxInfoData), aos);
			ByteArrayCodec.writeDefault(orEmpty(message.zxInfoData), aos);
			byte[] data = aos.getBuffer();
			BytesCodec.writeBlock(data, 0, aos.size(), output);
		}

		private byte[] orEmpty(byte[] data) {
			return data == null ? new byte[0] : data;
		}
	}

}
