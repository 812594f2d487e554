/*
 * Runs one financial transaction against the device. It sends the start message, then receives
 * device messages one by one and dispatches each back into a visit method here through
 * message.accept. The loop continues until a FinancialResponse has been stored. Device requests
 * open, feed, read and close a bureau connection, verify a signature or answer a challenge. Each
 * request is answered with a response carrying a status, and handled failures become error
 * statuses instead of exceptions. Receive timeouts go to the TimeoutHandler, and the bureau
 * connection is closed when execute ends, whatever the outcome.
 */
package com.braberix.headstart.heft;

import com.braberix.headstart.api.DeviceStateListener;
import com.braberix.headstart.api.FinancialTransactionCancelledException;
import com.braberix.headstart.api.HeadstartDeviceConnection;
import com.braberix.headstart.api.SignatureVerificationException;
import com.braberix.headstart.api.SignatureVerifier;
import com.braberix.headstart.api.TimeoutHandler;
import com.braberix.headstart.eft.DeviceState;
import com.braberix.headstart.eft.OperationStatus;
import com.braberix.headstart.heft.messages.ChallengeRequest;
import com.braberix.headstart.heft.messages.ChallengeResponse;
import com.braberix.headstart.heft.messages.ConnectRequest;
import com.braberix.headstart.heft.messages.ConnectResponse;
import com.braberix.headstart.heft.messages.DisconnectResponse;
import com.braberix.headstart.heft.messages.EmptyRequest;
import com.braberix.headstart.heft.messages.EventInfoResponse;
import com.braberix.headstart.heft.messages.FinancialResponse;
import com.braberix.headstart.heft.messages.IdleStateResponse;
import com.braberix.headstart.heft.messages.Message;
import com.braberix.headstart.heft.messages.ReceiveRequest;
import com.braberix.headstart.heft.messages.ReceiveResponse;
import com.braberix.headstart.heft.messages.SendRequest;
import com.braberix.headstart.heft.messages.SendResponse;
import com.braberix.headstart.heft.messages.SignatureRequiredRequest;
import com.braberix.headstart.heft.messages.SignatureRequiredResponse;
import com.braberix.headstart.spi.BureauConnector;
import com.braberix.headstart.spi.ConnectionException;
import com.braberix.headstart.spi.ConnectionTimeoutException;
import com.braberix.headstart.spi.IgnorableException;
import com.braberix.headstart.spi.SharedSecretProcessor;
import com.braberix.headstart.spi.SyncRawConnection;
import com.braberix.util.Assert;
import com.braberix.util.ChainedException;
import com.braberix.util.IOTools;
import com.braberix.util.io.ByteArrayOutputStream;
import com.braberix.util.logging.ApplicationLogger;
import com.braberix.util.logging.Level;
import com.braberix.util.logging.Logger;

public class TransactionOperation implements EventInfoResponse.EventInfoResponseVisitor, SignatureRequiredRequest.Handler, ReceiveRequest.Handler, ConnectRequest.Handler, SendRequest.Handler, EmptyRequest.EmptyRequestHandler, ChallengeRequest.ChallengeRequestHandler, FinancialResponse.FinancialResponseHandler, IdleStateResponse.IdleStateResponseVisitor {

	/**
	 * Converts the second-based timeouts in device requests to milliseconds, for example 30
	 * seconds gives 30000.
	 */
	public static final int MILLIS_PER_SECOND = 1000;

	/**
	 * Charset used to turn the signature receipt bytes into text.
	 */
	private static final String ENCODING = "UTF-8";

	private static final Logger LOG = ApplicationLogger.getLogger("com.braberix.headstart.heft.TransactionOperation");

	/**
	 * Marks bureau I/O failures, so the send and receive visits can catch exactly those and reply
	 * with an error status.
	 */
	private static class TransactionException extends ChainedException {
		private TransactionException(Throwable cause) {
			super(cause);
		}
	}

	private final HeadstartDeviceConnection device;
	private final Message startMessage;
	private final ClientConnection clientConnection;
	private final BureauConnector bureauConnector;
	private final DeviceStateListener deviceStateListener;
	private final SignatureVerifier signatureVerifier;
	private final TimeoutHandler timeoutHandler;
	private final SharedSecretProcessor sharedSecretProcessor;
	private final long responseTimeout;
	/**
	 * Set by a ConnectRequest, used by send and receive requests, and closed on disconnect and in
	 * finish. With no connection open, a send or receive fails inside its try block and is
	 * reported as an error status.
	 */
	private SyncRawConnection bureauConnection;
	/**
	 * Stays null until a FinancialResponse is visited. The loop stops once it is non-null.
	 */
	private FinancialResponse result;

	/**
	 * A null timeoutHandler falls back to the default handler, and responseTimeout must be
	 * positive. Every other collaborator must be non-null.
	 */
	public TransactionOperation(HeadstartDeviceConnection device, Message startMessage, ClientConnection clientConnection, BureauConnector bureauConnector, DeviceStateListener deviceStateListener, SignatureVerifier signatureVerifier, SharedSecretProcessor sharedSecretProcessor, TimeoutHandler timeoutHandler, long responseTimeout, long traceTimeout) {
		Assert.notNull(device);
		this.device = device;
		Assert.notNull(startMessage);
		this.startMessage = startMessage;
		Assert.notNull(clientConnection);
		this.clientConnection = clientConnection;
		Assert.notNull(bureauConnector);
		this.bureauConnector = bureauConnector;
		Assert.notNull(deviceStateListener);
		this.deviceStateListener = deviceStateListener;
		Assert.notNull(signatureVerifier);
		this.signatureVerifier = signatureVerifier;
		if (timeoutHandler == null) {
			this.timeoutHandler = TimeoutHandler.DEFAULT_TIMEOUT_HANDLER;
		} else {
			this.timeoutHandler = timeoutHandler;
		}
		Assert.notNull(sharedSecretProcessor);
		this.sharedSecretProcessor = sharedSecretProcessor;
		Assert.greater(responseTimeout, 0L, "Bad timeout value.");
		this.responseTimeout = responseTimeout;
	}

	/**
	 * The result is cleared first, so an instance can run more than once. finish runs on success
	 * and on failure alike, so the bureau connection is closed even when the loop throws.
	 */
	public FinancialResponse execute() throws Exception {
		clearResult();
		try {
			sendStartMessage();
			processLoop();
			return result;
		} finally {
			finish();
		}
	}

	/**
	 * Only sends the idle request. processLoop still runs until the device delivers a
	 * FinancialResponse or the timeout handler gives up.
	 */
	public void cancel() throws ConnectionException {
		clientConnection.cancelRequest();
		LOG.log(Level.FINER, "Cancel request sent to PED");
	}

	@Override
	public void visit(ConnectRequest request) throws Exception {
		try {
			// Only a ConnectorException is turned into CONNECT_ERROR. Any other exception leaves
			// the visit and ends execute.
			bureauConnection = bureauConnector.openConnection(request.remoteAddress, request.remotePort, request.timeoutSeconds * MILLIS_PER_SECOND);
			clientConnection.sendMessage(new ConnectResponse(OperationStatus.SUCCESS));
		} catch (BureauConnector.ConnectorException e) {
			logError("Error connecting bureau.", e);
			clientConnection.sendMessage(new ConnectResponse(OperationStatus.CONNECT_ERROR));
		}
	}

	@Override
	public void visit(EmptyRequest request) throws Exception {
		// An EmptyRequest is answered as a disconnect: the bureau connection is closed and success
		// is reported.
		closeBureauConnection();
		clientConnection.sendMessage(new DisconnectResponse(OperationStatus.SUCCESS));
	}

	@Override
	public void visit(SendRequest request) throws Exception {
		try {
			logBureauRequest(request.data);
			sendToBureau(request);
			clientConnection.sendMessage(new SendResponse(OperationStatus.SUCCESS));
		} catch (TransactionException e) {
			logError("Error sending bureau data.", e);
			clientConnection.sendMessage(new SendResponse(OperationStatus.SENDING_ERROR));
		}
	}

	@Override
	public void visit(ReceiveRequest request) throws Exception {
		// On failure the device gets RECEIVING_ERROR with no data.
		try {
			byte[] data = receiveFromBureau(request);
			logBureauResponse(data);
			clientConnection.sendMessage(new ReceiveResponse(OperationStatus.SUCCESS, data));
		} catch (TransactionException e) {
			logError("Error receiving bureau data.", e);
			clientConnection.sendMessage(new ReceiveResponse(OperationStatus.RECEIVING_ERROR, null));
		}
	}

	@Override
	public void visit(SignatureRequiredRequest request) throws Exception {
		try {
			// A timeout of 0 selects the verifier overload that takes no timeout. Any other value
			// is passed through as given.
			if (request.timeout == 0) {
				signatureVerifier.verifySignature(device, new String(request.receiptData, ENCODING));
			} else {
				signatureVerifier.verifySignature(device, new String(request.receiptData, ENCODING), request.timeout);
			}
			clientConnection.sendMessage(new SignatureRequiredResponse(OperationStatus.SUCCESS));
		} catch (SignatureVerificationException e) {
			clientConnection.sendMessage(new SignatureRequiredResponse(OperationStatus.INVALID_SIGNATURE));
		}
	}

	/**
	 * Dispatched like any message, but it leaves result unset, so the loop keeps waiting.
	 */
	@Override
	public void visit(IdleStateResponse response) throws FinancialTransactionCancelledException {
		// ignore
	}

	@Override
	public void visit(EventInfoResponse response) {
		notifyDeviceState(response.state);
	}

	@Override
	public void visit(FinancialResponse response) {
		// Storing the response is what lets processLoop stop after this dispatch.
		this.result = response;
	}

	@Override
	public void visit(ChallengeRequest request) throws Exception {
		logSharedSecretProcessing();
		try {
			// Any exception thrown while processing the challenge is answered with
			// PROCESSING_ERROR and null response and secret fields.
			SharedSecretProcessor.SecretHolder secretHolder = sharedSecretProcessor.processSharedSecret(request.randomNumberData);
			clientConnection.sendMessage(new ChallengeResponse(OperationStatus.SUCCESS, secretHolder.response, secretHolder.secret));
		} catch (Exception e) {
			logError("Error shared secret processing: ", e);
			clientConnection.sendMessage(new ChallengeResponse(OperationStatus.PROCESSING_ERROR, null, null));
		}
	}

	private void clearResult() {
		result = null;
	}

	private void sendStartMessage() throws Exception {
		clientConnection.sendMessage(startMessage);
	}

	/**
	 * The result is checked after each message, so at least one message is always read. An
	 * IgnorableException from receiving or dispatching is dropped and the loop goes on. Every
	 * other exception ends the loop.
	 */
	private void processLoop() throws Exception {
		do {
			try {
				processMessage(nextMessage());
			} catch (IgnorableException ignore) {
				// keep waiting for the financial response
			}
		} while (!hasResult());
	}

	private void finish() {
		closeBureauConnection();
	}

	/**
	 * Retries after each timeout for as long as the handler returns true. Because ClientConnection
	 * keeps its read exchange after a timeout, each retry resumes the same pending read. Other
	 * connection errors propagate.
	 */
	private Message nextMessage() throws Exception {
		while (true) {
			try {
				return clientConnection.receiveMessage(responseTimeout);
			} catch (ConnectionTimeoutException e) {
				handleTimeout(e);
			}
		}
	}

	private void processMessage(Message message) throws Exception {
		message.accept(this);
	}

	private void handleTimeout(ConnectionTimeoutException cause) throws Exception {
		if (!timeoutHandler.handleTimeout(cause)) {
			throw cause;
		}
	}

	private boolean hasResult() {
		return result != null;
	}

	private void sendToBureau(SendRequest request) throws TransactionException {
		try {
			// The timeout is set again before every write, because each request carries its own
			// value.
			bureauConnection.setTimeout(request.timeoutSeconds * MILLIS_PER_SECOND);
			bureauConnection.write(request.data, 0, request.data.length);
			bureauConnection.flush();
		} catch (Exception e) {
			throw new TransactionException(e);
		}
	}

	private byte[] receiveFromBureau(ReceiveRequest request) throws TransactionException {
		try {
			bureauConnection.setTimeout(request.timeoutSeconds * MILLIS_PER_SECOND);
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			// Everything copied from the bureau connection, under the timeout set just above, is
			// returned to the device as one array.
			IOTools.copy(new SyncRawConnection.RawInputStream(bureauConnection), output, 128);
			return output.toByteArray();
		} catch (Exception e) {
			throw new TransactionException(e);
		}
	}

	/**
	 * Does nothing when no bureau connection was ever opened.
	 */
	private void closeBureauConnection() {
		if (bureauConnection != null) {
			bureauConnection.close();
		}
	}

	private void notifyDeviceState(DeviceState deviceState) {
		if (LOG.isLoggable(Level.FINE)) {
			LOG.log(Level.FINE, "State of financial transaction changed: " + deviceState);
		}
		deviceStateListener.onDeviceState(device, deviceState);
	}

	private void logSharedSecretProcessing() {
		if (LOG.isLoggable(Level.FINER)) {
			LOG.log(Level.FINER, "Shared secret processing ...");
		}
	}

	private void logBureauResponse(byte[] response) {
		if (LOG.isLoggable(Level.FINER)) {
			// new String without a charset decodes with the platform default, unlike the UTF-8
			// used for receipt data.
			LOG.log(Level.FINER, "Response from bureau: " + new String(response));
		}
	}

	private void logBureauRequest(byte[] request) {
		if (LOG.isLoggable(Level.FINER)) {
			LOG.log(Level.FINER, "Request to bureau: " + new String(request));
		}
	}

	/**
	 * The message and the exception's text are joined into one log line, and no stack trace is
	 * logged.
	 */
	private void logError(String s, Throwable e) {
		if (LOG.isLoggable(Level.WARNING)) {
			LOG.log(Level.WARNING, s + e);
		}
	}

}
