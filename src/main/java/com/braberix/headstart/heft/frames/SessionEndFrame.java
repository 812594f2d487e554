/*
 * Frame with no body, which WriteFrameExchange writes after a frame has used up its send attempts.
 * Reading it returns a fresh instance.
 */
package com.braberix.headstart.heft.frames;

import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SessionEndFrame extends Frame {

	/**
	 * Used as the key under which FrameCodec registers this type.
	 */
	public static final Class FRAME_CLASS = new SessionEndFrame().getClass();

	@Override
	public String toString() {
		return "SessionEnd [DLE EOT]";
	}

	public static class SessionEndFrameCodec implements DataCodec {

		@Override
		public Object read(InputStream input) throws IOException {
			return new SessionEndFrame();
		}

		@Override
		public void write(Object frame, OutputStream output) throws IOException {
		}
	}

}
