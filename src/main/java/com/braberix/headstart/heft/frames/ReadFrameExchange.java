/*
 * Reads one complete message from a framed link, acknowledging each data frame and rejecting bad
 * ones, then joins and unescapes the payloads. Frame reads run on a single background thread so
 * that each one can be bounded by timeoutMillis. The Future of a read still in progress is kept in
 * pendingRead and reused by the next attempt instead of starting a second read. readMessage drives
 * readFrames, which calls readFrame until a frame arrives that is not partial.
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

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ReadFrameExchange {
	private static final Logger LOGGER = ApplicationLogger.getLogger(ReadFrameExchange.class.getName());

	private ByteArrayOutputStream frameBuffer;
	private byte[] payload;
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Non-null only while a submitted read has not yet been consumed; a TimeoutException from get
	 * leaves it set.
	 */
	Future pendingRead = null;

	final InputStream input;
	private final OutputStream output;
	final DataCodec codec;
	private final long timeoutMillis;

	public ReadFrameExchange(InputStream input, OutputStream output, DataCodec codec, long timeoutMillis) {
		this.input = input;
		this.output = output;
		this.codec = codec;
		this.timeoutMillis = timeoutMillis;
	}

	public byte[] readMessage() throws Exception {
		frameBuffer = new ByteArrayOutputStream();
		readFrames();
		// The message is whole, so the read thread ends; a read that timed out keeps it for the
		// next call.
		executor.shutdown();
		decodeMessage();
		return payload;
	}

	private void readFrames() throws Exception {
		MessageFrame frame;
		do {
			frame = readFrame();
			frameBuffer.write(frame.payload);
		} while (frame.partial);
	}

	private MessageFrame readFrame() throws Exception {
		while (true) {
			try {
				if (pendingRead == null) {
					pendingRead = startRead();
				}
				// A TimeoutException is not caught here, so it reaches the caller with pendingRead
				// still pointing at the running read.
				Frame frame = (Frame)pendingRead.get(timeoutMillis, TimeUnit.MILLISECONDS);
				pendingRead = null;
				if (frame == null) {
					// Wrapped as an ExecutionException so the catch below clears pendingRead; its
					// cause is not InvalidFrameException, so it is rethrown.
					throw new ExecutionException(new NullPointerException("Frame is NULL"));
				}

				logReceivedFrame(frame);

				// An acknowledgement gets no reply, and the loop waits for the next frame.
				if (frame instanceof PositiveAcknowledgmentFrame || frame instanceof NegativeAcknowledgmentFrame) {
					LOGGER.log(Level.WARNING, "Acknowledgement received instead of data frame, this is only OK in case of transaction cancelling");
					continue;
				}

				// Each data frame is acknowledged before it is returned, so a multi-frame message
				// gets one acknowledgement per frame.
				sendFrame(new PositiveAcknowledgmentFrame());

				return (MessageFrame) frame;
			} catch (ExecutionException e) {
				// The read has ended, so the next attempt starts a new one.
				pendingRead = null;
				if (!(e.getCause() instanceof InvalidFrameException)) {
					throw e;
				}
				LOGGER.log(Level.WARNING, "Received invalid frame: " + e.getCause().getMessage());
				// A frame that failed validation gets a negative acknowledgement and the loop
				// reads again; every other failure ends the read.
				sendFrame(new NegativeAcknowledgmentFrame());
			}
		}
	}

	private Future startRead() {
			return executor.submit(new ResponseReadCallable(this));
	}

	private void sendFrame(Frame frame) throws Exception {
		codec.write(frame, output);
		logAckSent(frame);
	}

	private void decodeMessage() {
		// Unescaping runs once over the joined payloads of all frames, not frame by frame.
		payload = DleEscape.unescape(frameBuffer.toByteArray());
	}

	private void logReceivedFrame(Frame frame) {
		if (LOGGER.isLoggable(Level.FINEST)) {
			LOGGER.log(Level.FINEST, "Frame received: " + frame);
		}
	}

	private void logAckSent(Frame frame) {
		if (LOGGER.isLoggable(Level.FINEST)) {
			LOGGER.log(Level.FINEST, "Acknowledgment sent: " + frame);
		}
	}

}
