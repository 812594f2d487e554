/*
 * A request with no data: Codec.write sends an empty block and Codec.read consumes one block and
 * discards its contents.
 */
package com.braberix.headstart.heft.messages;

import com.braberix.util.io.DataCodec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EmptyRequest extends Message {

	public static final Class messageClass = new EmptyRequest().getClass();

	@Override
	public void accept(Visitor visitor) throws Exception {
		((EmptyRequestHandler)visitor).visit(this);
	}

	public interface EmptyRequestHandler extends Visitor {
		void visit(EmptyRequest msg) throws Exception;
	}

	public static class Codec implements DataCodec {

		public Object read(InputStream inputStream) throws IOException {
			// The block is read even though unused, so the stream is left positioned at whatever
			// follows it.
			BytesCodec.readBytes(inputStream);
			return new EmptyRequest();
		}

		public void write(Object object, OutputStream outputStream) throws IOException {
			BytesCodec.writeBytes(new byte[0], outputStream);

		}
	}

}
