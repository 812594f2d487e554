/*
 * Reads one frame from a WriteFrameExchange's input with its codec, so the exchange's executor can
 * run the read while the caller waits with a timeout.
 */
package com.braberix.headstart.heft.frames;

import edu.emory.mathcs.backport.java.util.concurrent.Callable;

class FrameReadCallable implements Callable {
	final WriteFrameExchange writeFrameExchange;

	FrameReadCallable(WriteFrameExchange writeFrameExchange) {
		this.writeFrameExchange = writeFrameExchange;
	}

	@Override
	public Object call() throws Exception {
		return (Frame) writeFrameExchange.codec.read(writeFrameExchange.input);
	}
}
