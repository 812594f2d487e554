/*
 * Sends one encoded message as a series of MessageFrames. Each frame holds at most frameSize bytes
 * after DLE doubling and is flagged with whether more data follows. After writing a frame, it
 * waits up to ackTimeout for the reply, which a background thread reads, and resends until it
 * receives a positive acknowledgment. After maxAttempts failed attempts, it writes a SessionEnd
 * frame and throws. An instance serves one message, and its thread is shut down when sendFrames
 * returns.
 */
package com.braberix.headstart.heft.frames;

import com.braberix.util.io.DataCodec;
import com.braberix.util.logging.ApplicationLogger;
import com.braberix.util.logging.Level;
import com.braberix.util.logging.Logger;

import edu.emory.mathcs.backport.java.util.concurrent.ExecutionException;
import edu.emory.mathcs.backport.java.util.concurrent.ExecutorService;
import edu.emory.mathcs.backport.java.util.concurrent.Executors;
import edu.emory.mathcs.backport.java.util.concurrent.Future;
import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;
import edu.emory.mathcs.backport.java.util.concurrent.TimeoutException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class WriteFrameExchange {

	private static final Logger LOG = ApplicationLogger.getLogger("com.braberix.headstart.heft.frames.WriteFrameExchange");

	final InputStream input;
	private final OutputStream output;
	final DataCodec codec;
	private final int frameSize;
	private final long ackTimeout;
	private final int maxAttempts;
	private ByteArrayInputStream pendingInput;
	/**
	 * A read that times out stays pending and is reused by the next attempt, so the ACK of a
	 * resent frame is not taken by a stale read.
	 */
	private Future pendingRead;


	/**
	 * A single thread means at most one read of the input runs at a time.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();

	public WriteFrameExchange(InputStream input, OutputStream output, DataCodec codec, int frameSize, long ackTimeout, int maxAttempts) {
		this.input = input;
		this.output = output;
		this.codec = codec;
		this.ackTimeout = ackTimeout;
		this.frameSize = frameSize;
		this.maxAttempts = maxAttempts;
	}

	/**
	 * The do-while sends at least one frame, so empty data still produces one empty frame marked
	 * as having nothing more to follow.
	 */
	public void sendFrames(byte[] data) throws Exception {
		pendingInput = new ByteArrayInputStream(data);
		try {
			do {
				sendFrame(readFrame());
			} while (pendingInput.available() > 0);
		} finally {
			// Each exchange sends one message, so its read thread ends with it.
			executor.shutdown();
		}
	}

	/**
	 * Worked example with frameSize 4 and data [1,0x10,2,3]. Byte 1 gives size 1. The DLE fits,
	 * since 1 is not above 2, and adds two bytes to reach size 3. Byte 2 reaches size 4 and ends
	 * the frame. The frame is [1,0x10,0x10,2], and hasMore is true because 3 is still unread.
	 */
	private MessageFrame readFrame() {
		boolean hasMore = false;
		ByteArrayOutputStream output = new ByteArrayOutputStream(frameSize);
		while (true) {
			// The mark lets a DLE that does not fit be pushed back with reset and start the next
			// frame.
			pendingInput.mark(0);
			int b = pendingInput.read();
			if (b == -1) {
				break;
			}
			if (DleEscape.isDle(b)) {
				// With size 3 and frameSize 4, only one slot is left, but the doubled DLE needs
				// two.
				if (output.size() > frameSize - 2) { // don't read DLE if there is no space for DLE - DLE
					pendingInput.reset();
					break;
				}
				DleEscape.writeDle(output);
			} else {
				output.write(b);
			}
			if (output.size() == frameSize) {
				break;
			}
		}
		byte[] frameData = output.toByteArray();
		hasMore = pendingInput.available() > 0;
		return new MessageFrame(frameData, hasMore);
	}

	/**
	 * Every attempt rewrites the whole frame. A negative acknowledgment or a timeout costs one
	 * attempt, while a failed read aborts at once with its cause. With maxAttempts of 0 or less,
	 * nothing is written and failSend runs immediately.
	 */
	private void sendFrame(MessageFrame frame) throws Exception {
		int attempts = 0;
		while (attempts < maxAttempts) {
			codec.write(frame, output);
			logFrameSent(frame);
			Frame ack = null;
			try {
				ack = awaitAcknowledgment();
			} catch (ExecutionException e) {
				throw new Exception(e.getCause());
			} catch (TimeoutException e) {
				logAckTimeout();
			}
			if (isAcknowledgment(ack)) {
				return;
			}
			attempts++;
		}
		failSend();
	}

	private Frame awaitAcknowledgment() throws Exception {
		if (pendingRead == null) {
			pendingRead = executor.submit(new FrameReadCallable(this));
		}
		// Returns only a frame that arrived within ackTimeout. A timeout surfaces as
		// TimeoutException to sendFrame, which counts it as one failed attempt.
		Frame ack = (Frame) pendingRead.get(ackTimeout, TimeUnit.MILLISECONDS);
		pendingRead = null;
		logAckReceived(ack);
		return ack;
	}

	/**
	 * A null reply left by a timeout, a negative acknowledgment or any other frame all count as
	 * not acknowledged.
	 */
	private boolean isAcknowledgment(Frame frame) {
		return frame instanceof PositiveAcknowledgmentFrame;
	}

	private void failSend() throws Exception {
		// The SessionEnd frame is written before the exception, so the peer is told the exchange
		// has ended.
		codec.write(new SessionEndFrame(), output);
		throw new Exception("Error sending frame: attempts exceeded.");
	}

	private void logAckTimeout() {
		if (LOG.isLoggable(Level.FINEST)) {
			LOG.log(Level.FINEST, "Error sending frame: ACK timeout is expired");
		}
	}

	public static void logFrameSent(Frame frame) {
		if (LOG.isLoggable(Level.FINEST)) {
			LOG.log(Level.FINEST, "Frame sent: " + frame);
		}
	}

	public static void logAckReceived(Frame ack) {
		if (LOG.isLoggable(Level.FINEST)) {
			LOG.log(Level.FINEST, "Acknowledgment received: " + ack);
		}
	}

}
