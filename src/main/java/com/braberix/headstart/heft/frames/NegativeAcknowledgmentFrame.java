/*
 * Negative acknowledgment frame, whose codec has no body: reading returns a fresh instance, and
 * writing adds nothing after the header. WriteFrameExchange counts this frame as a failed attempt
 * and resends.
 */
package com.braberix.headstart.heft.frames;

import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class NegativeAcknowledgmentFrame extends Frame {

	/**
	 * Used as the key under which FrameCodec registers this type.
	 */
	public static final Class FRAME_CLASS = new NegativeAcknowledgmentFrame().getClass();

	@Override
	public String toString() {
		return "NegativeAcknowledgment [DLE NAK]";
	}

	public static class NegativeAcknowledgmentFrameCodec implements DataCodec {

		@Override
		public Object read(InputStream input) throws IOException {
			return new NegativeAcknowledgmentFrame();
		}

		@Override
		public void write(Object frame, OutputStream output) throws IOException {
		}
	}
}
