/*
 * Positive acknowledgment frame, whose codec has no body: reading returns a fresh instance, and
 * writing adds nothing after the header. It is the only reply that lets WriteFrameExchange move on
 * to the next frame.
 */
package com.braberix.headstart.heft.frames;

import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PositiveAcknowledgmentFrame extends Frame {

	/**
	 * Used as the key under which FrameCodec registers this type.
	 */
	public static final Class FRAME_CLASS = new PositiveAcknowledgmentFrame().getClass();

	@Override
	public String toString() {
		return "PositiveAcknowledgment [DLE ACK]";
	}

	public static class PositiveAcknowledgmentFrameCodec implements DataCodec {

		@Override
		public Object read(InputStream input) throws IOException {
			return new PositiveAcknowledgmentFrame();
		}

		@Override
		public void write(Object frame, OutputStream output) throws IOException {
		}
	}
}
