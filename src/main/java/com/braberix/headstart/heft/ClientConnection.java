/*
 * Turns a synchronous raw connection into a message channel. Outgoing messages are encoded with
 * the message codec, and each one gets a new WriteFrameExchange that splits it into frames and
 * waits for acknowledgments. Incoming messages are read through a ReadFrameExchange and decoded
 * with the same message codec. Both exchanges share one input and output stream pair over the raw
 * connection. cancelRequest skips the exchange machinery and writes a single frame directly.
 */
package com.braberix.headstart.heft;

import com.braberix.headstart.heft.frames.MessageFrame;
import com.braberix.headstart.heft.frames.ReadFrameExchange;
import com.braberix.headstart.heft.frames.WriteFrameExchange;
import com.braberix.headstart.heft.messages.IdleStateRequest;
import com.braberix.headstart.heft.messages.Message;
import com.braberix.headstart.spi.ConnectionException;
import com.braberix.headstart.spi.ConnectionTimeoutException;
import com.braberix.headstart.spi.SyncRawConnection;
import com.braberix.util.Assert;
import com.braberix.util.io.ByteArrayOutputStream;
import com.braberix.util.io.DataCodec;
import com.braberix.util.logging.ApplicationLogger;
import com.braberix.util.logging.Level;
import com.braberix.util.logging.Logger;

import edu.emory.mathcs.backport.java.util.concurrent.ExecutionException;
import edu.emory.mathcs.backport.java.util.concurrent.TimeoutException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ClientConnection {

	private static final Logger LOG = ApplicationLogger.getLogger("com.braberix.headstart.heft.ClientConnection");

	/**
	 * Cleared only after a whole message has been read. A receive that throws, for example on
	 * timeout, leaves the exchange here, and the next receiveMessage resumes it. The resumed
	 * exchange keeps the timeout it was created with, not the one passed to that later call.
	 */
	ReadFrameExchange readExchange = null;

	private final SyncRawConnection rawConnection;
	private final InputStream input;
	private final OutputStream output;
	private final DataCodec messageCodec;
	private final DataCodec frameCodec;
	private final int retryAttempts;
	private int frameSize;
	private final long ackTimeout;
	private final long responseTimeout;

	public ClientConnection(SyncRawConnection rawConnection, DataCodec messageCodec, DataCodec frameCodec, int frameSize, int retryAttempts, long ackTimeout, long responseTimeout) {
		this.rawConnection = rawConnection;
		// Both streams wrap the same raw connection, so the acknowledgments a write exchange waits
		// for arrive on the same channel that incoming messages use.
		this.input = new SyncRawConnection.RawInputStream(this.rawConnection);
		this.output = new SyncRawConnection.RawOutputStream(this.rawConnection);
		this.messageCodec = messageCodec;
		this.frameCodec = frameCodec;
		this.retryAttempts = retryAttempts;
		this.frameSize = frameSize;
		this.ackTimeout = ackTimeout;
		this.responseTimeout = responseTimeout;
	}

	public void sendMessage(Message message) throws ConnectionException {
		try {
			logOutgoingMessage(message);
			byte[] bytes = encodeMessage(message);
			// frameSize is read at this point, so a setFrameSize call applies from the next
			// message on. Any failure, including running out of retry attempts, becomes a
			// ConnectionException.
			new WriteFrameExchange(input, output, frameCodec, frameSize, ackTimeout, retryAttempts).sendFrames(bytes);
		} catch (Exception e) {
			throw new ConnectionException(e);
		}
	}

	void cancelRequest() throws ConnectionException {
		try {
			IdleStateRequest idleRequest = new IdleStateRequest();
			logOutgoingMessage(idleRequest);
			byte[] bytes = encodeMessage(idleRequest);
			// The encoded idle request must be shorter than frameSize, because it goes out as one
			// frame marked as having nothing more to follow.
			Assert.greater(frameSize, bytes.length, "Idle request length cannot be more than " + frameSize);
			// Written straight through the frame codec, with no wait for an acknowledgment and no
			// retry. Only an IOException is wrapped in ConnectionException here.
			frameCodec.write(new MessageFrame(bytes, false), output);
		} catch (IOException e) {
			throw new ConnectionException("Error while sending transaction cancel request", e);
		}

	}

	public Message receiveWithDefaultTimeout() throws ConnectionException {
		return receiveMessage(responseTimeout);
	}

	public Message sendAndReceive(Message message) throws ConnectionException {
		sendMessage(message);
		return receiveWithDefaultTimeout();
	}

	/**
	 * Failures are mapped into a few kinds. An ExecutionException is unwrapped to the read's own
	 * cause. A TimeoutException becomes ConnectionTimeoutException, which callers can treat as a
	 * reason to wait again. Anything else, including a decoding failure, is wrapped in
	 * ConnectionException.
	 */
	public Message receiveMessage(long timeout) throws ConnectionException {
		try {
			if (readExchange == null) {
				readExchange = new ReadFrameExchange(input, output, frameCodec, timeout);
			}
			byte[] bytes = readExchange.readMessage();
			readExchange = null;
			Message message = decodeMessage(bytes);
			logIncomingMessage(message);
			return message;
		} catch (ExecutionException e) {
			throw new ConnectionException(e.getCause());
		} catch (TimeoutException e) {
			throw new ConnectionTimeoutException();
		} catch (Exception e) {
			throw new ConnectionException(e);
		}
	}

	public void close() {
		rawConnection.close();
	}

	public boolean isClosed() {
		return rawConnection.isClosed();
	}

	/**
	 * Affects later sendMessage and cancelRequest calls only. A WriteFrameExchange already running
	 * keeps the size it was built with.
	 */
	public void setFrameSize(int frameSize) {
		this.frameSize = frameSize;
	}

	private byte[] encodeMessage(Message message) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		messageCodec.write(message, output);
		return output.toByteArray();
	}

	/**
	 * If the codec yields something other than a Message, the cast fails, and receiveMessage wraps
	 * that failure in ConnectionException.
	 */
	private Message decodeMessage(byte[] bytes) throws Exception {
		return (Message) messageCodec.read(new ByteArrayInputStream(bytes));
	}

	private void logOutgoingMessage(Message message) {
		if (LOG.isLoggable(Level.FINE)) {
			LOG.log(Level.FINE, "Outgoing message: " + message);
		}
	}

	private void logIncomingMessage(Message message) {
		if (LOG.isLoggable(Level.FINE)) {
			LOG.log(Level.FINE, "Incoming message: " + message);
		}
	}
}
