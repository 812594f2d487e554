/*
 * Carries a log level that travels as a single byte inside one block; Codec.write packs it and
 * Codec.read unpacks it.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.util.io.ByteArrayOutputStream;
import com.braberix.util.io.DataCodec;
import com.braberix.util.io.codec.SingleByteCodec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*
 Request
Data:
o logLevel (one byte)
 */
public class SetLogLevelRequest extends Message {
	
	public static final Class messageClass = new SetLogLevelRequest(0).getClass();

	/**
	 * Named levels 1 to 3; the codec itself does not restrict level to these values.
	 */
	public final static int LOG_LEVEL_1 = 0x01;
	public final static int LOG_LEVEL_2 = 0x02;
	public final static int LOG_LEVEL_3 = 0x03;
	
	public final int level;

	public SetLogLevelRequest(int level) {
		super();
		this.level = level;
	}
	
	public String toString() {
		String result = "SetLogLevelRequest {";
		result += "level=" + level;
		result += "}";
		return result;
	}

	public static class Codec implements DataCodec {

		@Override
		public Object read(InputStream aInputStream) throws IOException {
			byte data[] = BytesCodec.readBytes(aInputStream);
			ByteArrayInputStream ais = new ByteArrayInputStream(data);
			// Masking with 0xff reads the byte as unsigned, so 0xFF gives 255 rather than -1; the
			// local named status holds the level.
			int status = 0xff & SingleByteCodec.readByte(ais);
			SetLogLevelRequest result = new SetLogLevelRequest(status);
			return result;
		}

		@Override
		public void write(Object object, OutputStream aOutputStream) throws IOException {
			SetLogLevelRequest request = (SetLogLevelRequest)object;
			ByteArrayOutputStream aos = new ByteArrayOutputStream();
			// The cast keeps only the low 8 bits, so a level of 258 is sent as 2.
			SingleByteCodec.writeByte((byte) request.level, aos);
			byte data[] = aos.getBuffer();
			BytesCodec.writeBlock(data, 0, aos.size(), aOutputStream);

		}

	}
}
