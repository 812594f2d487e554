/*
 * Encodes frames as a two-byte header followed by a body. Each body is handled by the codec
 * registered for the frame's type. Reading uses the header to find the registration, and writing
 * uses the frame's runtime class. Written frames are assembled in a buffer, so header and body go
 * out in one write followed by a flush.
 */
package com.braberix.headstart.heft.frames;

import com.braberix.util.ArrayTools;
import com.braberix.util.IOTools;
import com.braberix.util.io.ByteArrayOutputStream;
import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

public class FrameCodec implements DataCodec {

	/**
	 * Each entry links a header, a frame class and the codec for that frame's body.
	 */
	private static final FrameRegistration[] DEFAULT_FRAME_TYPES = new FrameRegistration[]{
			new FrameRegistration(new byte[]{}, MessageFrame.FRAME_CLASS, new MessageFrame.MessageFrameCodec(new MessageFrameSupport())),
			new FrameRegistration(new byte[]{}, PositiveAcknowledgmentFrame.FRAME_CLASS, new PositiveAcknowledgmentFrame.PositiveAcknowledgmentFrameCodec()),
			new FrameRegistration(new byte[]{16, 21}, NegativeAcknowledgmentFrame.FRAME_CLASS, new NegativeAcknowledgmentFrame.NegativeAcknowledgmentFrameCodec()),
			new FrameRegistration(new byte[]{}, SessionEndFrame.FRAME_CLASS, new SessionEndFrame.SessionEndFrameCodec())
	};

	/**
	 * Looked up by header content when reading and by exact class when writing.
	 */
	private final Hashtable framesByHeader = new Hashtable();
	private final Hashtable framesByClass = new Hashtable();

	public FrameCodec(FrameRegistration[] frameTypes) {
		register(frameTypes);
	}

	public FrameCodec() {
		this(DEFAULT_FRAME_TYPES);
	}

	@Override
	public Object read(InputStream input) throws IOException {
		FrameHeader header = FrameHeaderCodec.readHeader(input);
		// The body codec starts reading right after the two header bytes. An unregistered header
		// raises an IOException that shows the header bytes.
		return findByHeader(header).codec.read(input);
	}

	@Override
	public synchronized void write(Object frame, OutputStream output) throws IOException {
		FrameRegistration registration = findByFrame(frame);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		FrameHeaderCodec.writeHeader(registration.header, buffer);
		registration.codec.write(frame, buffer);
		output.write(buffer.getBuffer(), 0, buffer.size());
		output.flush();
	}

	/**
	 * A later registration with the same header or the same class replaces the earlier one in that
	 * table.
	 */
	private void register(FrameRegistration[] frameTypes) {
		for (int i = 0; i < frameTypes.length; i++) {
			FrameRegistration registration = frameTypes[i];
			framesByHeader.put(registration.header, registration);
			framesByClass.put(registration.frameClass, registration);
		}
	}

	private FrameRegistration findByHeader(FrameHeader header) throws IOException {
		FrameRegistration registration = (FrameRegistration) framesByHeader.get(header);
		if (registration == null) {
			throw new IOException("Unsupported frame header: " + ArrayTools.toString(header.bytes));
		}
		return registration;
	}

	private FrameRegistration findByFrame(Object frame) throws IOException {
		// Matched by exact runtime class, so a subclass of a registered frame type is rejected.
		FrameRegistration registration = (FrameRegistration) framesByClass.get(frame.getClass());
		if (registration == null) {
			throw new IOException("Unsupported frame: " + frame);
		}
		return registration;
	}

	public static class FrameRegistration {
		public final FrameHeader header;
		public final Class frameClass;
		public final DataCodec codec;

		public FrameRegistration(FrameHeader header, Class frameClass, DataCodec codec) {
			this.header = header;
			this.frameClass = frameClass;
			this.codec = codec;
		}

		public FrameRegistration(byte[] headerBytes, Class frameClass, DataCodec codec) {
			this(new FrameHeader(headerBytes), frameClass, codec);
		}
	}

	/**
	 * Compares and hashes by the contents of the byte array rather than by array identity. This
	 * lets a header read from the stream find its registration in the Hashtable.
	 */
	public static class FrameHeader {
		public final byte[] bytes;

		private FrameHeader(byte[] bytes) {
			this.bytes = bytes;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			FrameHeader that = (FrameHeader) o;
			return ArrayTools.equals(bytes, that.bytes);
		}

		@Override
		public int hashCode() {
			return ArrayTools.hashCode(bytes);
		}
	}

	public static class FrameHeaderCodec implements DataCodec {

		/**
		 * Matches the two bytes that readHeader reads.
		 */
		public static final int HEADER_LENGTH = 2;

		@Override
		public Object read(InputStream input) throws IOException {
			return readHeader(input);
		}

		@Override
		public void write(Object object, OutputStream output) throws IOException {
			writeHeader((FrameHeader) object, output);
		}

		public static FrameHeader readHeader(InputStream input) throws IOException {
			byte[] bytes = IOTools.read(new byte[2], input);
			return new FrameHeader(bytes);
		}

		public static void writeHeader(FrameHeader header, OutputStream output) throws IOException {
			output.write(header.bytes);
		}
	}
}
