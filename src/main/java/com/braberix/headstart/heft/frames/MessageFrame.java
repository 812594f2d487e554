/*
 * Holds one data frame of a DLE-delimited link: a payload plus a flag telling whether more frames
 * of the same message follow. MessageFrameCodec turns frames into bytes and back. On the wire a
 * frame is the payload, a DLE ETX or DLE ETB trailer, then a two-byte checksum that the supplied
 * ChecksumCalculator computes over payload and trailer. Reading scans bytes until an unpaired DLE
 * is followed by a trailer, then checks the checksum by re-encoding the frame. toString decodes
 * the command header for logs and falls back to a hex preview when that fails.
 */
package com.braberix.headstart.heft.frames;

import com.braberix.headstart.heft.messages.MessageCodec;
import com.braberix.util.HexFormat;
import com.braberix.util.IOTools;
import com.braberix.util.io.ByteArrayOutputStream;
import com.braberix.util.io.DataCodec;
import com.braberix.util.io.codec.ShortCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MessageFrame extends Frame {
	private static final int COMMAND_CODE_LENGTH = 4;
	private static final int LENGTH_FIELD_LENGTH = 6;
	private static final int STATUS_FIELD_LENGTH = 4;
	/**
	 * Caps how many payload bytes are shown in hex by toString.
	 */
	private static final int PREVIEW_LENGTH = 20;

	/**
	 * The constructor only stores its arguments, so a null payload is accepted for this class
	 * lookup.
	 */
	public static final Class FRAME_CLASS = new MessageFrame(null, false).getClass();
	// DLE ETX
	private static final byte[] ETX_TRAILER = new byte[]{16, 3};
	// DLE ETB
	private static final byte[] ETB_TRAILER = new byte[]{16, 23};

	public final byte[] payload;
	/**
	 * True when the frame ended with DLE ETB, meaning more frames of the message follow; false for
	 * DLE ETX.
	 */
	public final boolean partial;

	public MessageFrame(byte[] payload, boolean partial) {
		this.payload = payload;
		this.partial = partial;
	}

	@Override
	public String toString() {
		String _toString;
		try {
			_toString = describe(payload);
		} catch (Throwable e) {
			int elements = payload.length < PREVIEW_LENGTH ? payload.length : PREVIEW_LENGTH;
			_toString = "MessageFrame {message=[" + HexFormat.formatData(payload, 0, elements) + "], partial=" + partial + "}";
		}

		return _toString;
	}

	private String describe(byte[] message) {
		StringBuffer desc = new StringBuffer();
		MessageCodec commandCodec = new MessageCodec();

		int start = 4;
		byte[] commandCodeBytes = new byte[COMMAND_CODE_LENGTH];
		System.arraycopy(message, 0, commandCodeBytes, 0, COMMAND_CODE_LENGTH);
		String commandCode = new String(commandCodeBytes);
		int length;
		try {
			// Only used as a check: an IOException here marks the code as unknown.
			commandCodec.getEntry(commandCode);
			desc.append("DLE STX ").append("[COMMAND:[CODE:").append(commandCode).append(']');
			// A '1' as the fourth code character means a four-hex-digit status follows the code.
			// With it, the length sits at offsets 8 to 13 and data starts at 14. Without it, the
			// length is at 4 to 9 and data starts at 10.
			if (message[COMMAND_CODE_LENGTH - 1] == '1') {
				desc.append("[STATUS:").append(Integer.parseInt(new String(message, 4, STATUS_FIELD_LENGTH), 16)).append("]");
				start += STATUS_FIELD_LENGTH;
			}
			length = Integer.parseInt(new String(message, start, LENGTH_FIELD_LENGTH), 16);
			desc.append("[LENGTH:").append(length).append("]");
			start += LENGTH_FIELD_LENGTH;
		} catch (IOException e) {
			// unknown command code: show the raw bytes from the beginning
			start = 0;
			desc.append('[');
			length = message.length;
		}

		// The preview shows at most 20 bytes, or fewer when the declared length is smaller; for an
		// unknown code the whole message length is the bound.
		int elements = length >= PREVIEW_LENGTH ? PREVIEW_LENGTH : length;
		desc.append("[DATA:").append(HexFormat.formatData(message, start, elements)).append("]]");

		if (partial) {
			desc.append(" DLE ETB");
		} else {
			desc.append(" DLE ETX");
		}

		return desc.toString();
	}


	public static class MessageFrameCodec implements DataCodec {
		private final ChecksumCalculator delegate;

		public MessageFrameCodec(ChecksumCalculator delegate) {
			this.delegate = delegate;
		}

		@Override
		public Object read(InputStream is) throws IOException {
			MessageFrame frame = readFrame(is);
			int checksum = readLength(is);
			verifyChecksum(frame, checksum);
			return frame;
		}

		@Override
		public void write(Object frame, OutputStream os) throws IOException {
			MessageFrame mframe = (MessageFrame) frame;
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			writeFrame(mframe, buffer);
			writeLength(buffer);
			copyBuffer(buffer, os);
		}

		private MessageFrame readFrame(InputStream is) throws IOException {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			boolean lastReadIsDle = false;
			while (true) {
				int b;
				b = IOTools.read(is);

				buffer.write(b);

				// a doubled DLE is escaped data, only an unpaired DLE can start the trailer
				if (DleEscape.isDle(b)) {
					lastReadIsDle = !lastReadIsDle;
				}

				// Checked after every byte. The trailer's second byte is not a DLE, so the flag
				// still reflects the DLE before it. For example, 16 3 ends the frame, while 16 16
				// 3 flips the flag back to false and the 3 stays data.
				if (lastReadIsDle && endsWithTrailer(buffer)) {
					break;
				}
			}

			// removeTrailer assumes the buffer ends with one of the trailers, which the loop
			// ensures, and rewinds the position by two bytes before the payload is copied out.
			byte[] trailer = removeTrailer(buffer);
			return new MessageFrame(buffer.toByteArray(), isEtbTrailer(trailer));
		}

		private void writeFrame(MessageFrame frame, ByteArrayOutputStream buffer) throws IOException {
			buffer.write(frame.payload);
			buffer.write((frame.partial ? ETB_TRAILER : ETX_TRAILER));
		}

		/**
		 * Reads the checksum that follows the trailer and widens it without sign, so the result
		 * lies in 0 to 65535; for example, a short of -1 becomes 65535.
		 */
		private int readLength(InputStream is) throws IOException {
			short lengthShort = ShortCodec.readShortDefaultOrder(is);
			return lengthShort & 0xFFFF;
		}

		private void writeLength(ByteArrayOutputStream buffer) throws IOException {
			int checksum = computeChecksum(buffer);
			// Only the low 16 bits are sent.
			short checksumShort = (short) (checksum & 0xFFFF);

			ShortCodec.writeShortDefaultOrder(checksumShort, buffer);
		}

		private void copyBuffer(ByteArrayOutputStream buffer, OutputStream os) throws IOException {
			os.write(buffer.getBuffer(), 0, buffer.getPosition());
		}

		private void verifyChecksum(MessageFrame frame, int checksum) throws IOException {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			// Re-encodes payload plus trailer, the same bytes that write checksums, so both sides
			// compute over identical input.
			writeFrame(frame, buffer);
			if (computeChecksum(buffer) != checksum) {
				throw new InvalidFrameException(frame);
			}
		}

		private int computeChecksum(ByteArrayOutputStream buffer) {
			return delegate.checksum(buffer.getBuffer(), 0, buffer.size());
		}

		private boolean endsWithTrailer(ByteArrayOutputStream buffer) {
			return buffer.endsWith(ETX_TRAILER) ||
					buffer.endsWith(ETB_TRAILER);
		}

		private byte[] removeTrailer(ByteArrayOutputStream buffer) {
			byte[] trailer = buffer.endsWith(ETX_TRAILER) ? ETX_TRAILER : ETB_TRAILER;
			buffer.setPosition(buffer.getPosition() - trailer.length);
			return trailer;
		}

		private boolean isEtbTrailer(byte[] trailer) {
			// A reference comparison works here because removeTrailer returns one of the two
			// constant arrays itself.
			return trailer == ETB_TRAILER;
		}
	}
}
