/*
 * Reads one frame from a ReadFrameExchange's input with its codec, so the exchange can run the
 * read as a task and wait on it with a timeout.
 */
package com.braberix.headstart.heft.frames;

import edu.emory.mathcs.backport.java.util.concurrent.Callable;

class ResponseReadCallable implements Callable {
	final ReadFrameExchange readFrameExchange;

	ResponseReadCallable(ReadFrameExchange readFrameExchange) {
		this.readFrameExchange = readFrameExchange;
	}

	@Override
	public Object call() throws Exception {
		return (Frame) readFrameExchange.codec.read(readFrameExchange.input);
	}
}
