/*
 * Drives one EFT device through a session built on a raw device connection. connect opens that
 * connection through the device manager, wraps it in a ClientConnection, asks the device for its
 * information and sets the frame size. Only then does the state become CONNECTED, which every
 * financial and XML operation checks first. Financial operations validate the amount, build a
 * request message and hand it to executeTransaction, which runs a new TransactionOperation and
 * reports to the listener. XML commands are single request and response exchanges through
 * executeXMLCommand. The session, the volatile state and the current transaction are shared by all
 * of these paths, and before each transaction the device's own logging is set up from the level of
 * the second logger.
 */
package com.braberix.headstart.heft;

import com.braberix.headstart.api.ConnectionStateChangeListener;
import com.braberix.headstart.api.DeviceConnectionException;
import com.braberix.headstart.api.DeviceConnectionState;
import com.braberix.headstart.api.DeviceDescriptor;
import com.braberix.headstart.api.DeviceException;
import com.braberix.headstart.api.DeviceInformation;
import com.braberix.headstart.api.DeviceLogDownloadListener;
import com.braberix.headstart.api.DeviceStateListener;
import com.braberix.headstart.api.FinancialTransactionResult;
import com.braberix.headstart.api.HeadstartDeviceConnection;
import com.braberix.headstart.api.HeadstartOperationException;
import com.braberix.headstart.api.SignatureVerifier;
import com.braberix.headstart.api.TimeoutHandler;
import com.braberix.headstart.api.XMLCommandListener;
import com.braberix.headstart.api.XMLCommandResult;
import com.braberix.headstart.eft.OperationStatus;
import com.braberix.headstart.heft.messages.SaleRequest;
import com.braberix.headstart.heft.messages.SaleVoidRequest;
import com.braberix.headstart.heft.messages.XmlCommandResponse;
import com.braberix.headstart.heft.messages.SetLogLevelResponse;
import com.braberix.headstart.heft.messages.RefundVoidRequest;
import com.braberix.headstart.heft.messages.RefundRequest;
import com.braberix.headstart.heft.messages.ResetLogInfoResponse;
import com.braberix.headstart.heft.messages.InitializationResponse;
import com.braberix.headstart.heft.messages.EmptyMessage2;
import com.braberix.headstart.heft.messages.EmptyResponseMessage;
import com.braberix.headstart.heft.messages.XmlCommandRequest;
import com.braberix.headstart.heft.messages.SetLogLevelRequest;
import com.braberix.headstart.heft.messages.FinancialResponse;
import com.braberix.headstart.heft.messages.GetLogInfoResponse;
import com.braberix.headstart.heft.messages.Message;
import com.braberix.headstart.heft.messages.GetLogInfoRequest;
import com.braberix.headstart.heft.messages.ResetLogInfoResponse2;
import com.braberix.headstart.heft.messages.InitializationRequest;
import com.braberix.headstart.heft.messages.ResetLogInfoRequest;
import com.braberix.headstart.spi.BureauConnector;
import com.braberix.headstart.spi.ConnectionException;
import com.braberix.headstart.spi.DeviceManager;
import com.braberix.headstart.spi.ISO4217CurrencyCodes;
import com.braberix.headstart.spi.SharedSecretProcessor;
import com.braberix.headstart.spi.SyncRawConnection;
import com.braberix.util.Assert;
import com.braberix.util.io.DataCodec;
import com.braberix.util.logging.ApplicationLogger;
import com.braberix.util.logging.Level;
import com.braberix.util.logging.Logger;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * HEFT implementation of the <code>HeadstartDeviceConnection</code> interface, using
 * a raw device connection and a bureau connector.
 */
public class Mped400Connection implements HeadstartDeviceConnection {

    /**
     * Name of the second logger, mpedLog, which both receives the log downloaded from the device
     * and decides whether device logging is set up at all.
     */
    private static final String MPED_LOGGER_NAME = "com.braberix.headstart.heft.mped";

    /**
     * Subtracted from the device buffer size to get the frame size; a device reporting a 1024 byte
     * buffer gets frames of 1024 - 18 = 1006.
     */
    private static final int HEADER_SIZE = 18;

	/**
	 * Each constant pairs an application log level with the level code sent to the device;
	 * configureDeviceLogLevel picks one of the three.
	 */
	private static final LogLevel INFO_LEVEL = new LogLevel(Level.INFO, SetLogLevelRequest.LOG_LEVEL_1);
	private static final LogLevel FINER_LEVEL = new LogLevel(Level.FINER, SetLogLevelRequest.LOG_LEVEL_2);
	private static final LogLevel FINEST_LEVEL = new LogLevel(Level.FINEST, SetLogLevelRequest.LOG_LEVEL_3);
	
	/**
	 * log records this class's own activity, while mpedLog carries device log output and gates
	 * device log setup.
	 */
	private static final Logger log = ApplicationLogger.getLogger("com.braberix.headstart.heft.Mped400Connection");
    private static final Logger mpedLog = ApplicationLogger.getLogger(MPED_LOGGER_NAME);

	private final DeviceManager deviceManager;

    private final DeviceDescriptor deviceDescriptor;

	/**
	 * Collaborators and settings fixed at construction: the codecs and the ack and response
	 * timeouts go to each ClientConnection, while commandTimeout and pollingInterval go to each
	 * TransactionOperation.
	 */
	private final BureauConnector bureauConnector;
	private final SharedSecretProcessor sharedSecretProcessor;
	private final DataCodec sendCodec;
    private final DataCodec receiveCodec;
	private final int maxAttempts;
	private final int retryInterval;
	private final long ackTimeout;
    private final long responseTimeout;
	private final long commandTimeout;
	private final long pollingInterval;

	/**
	 * Created by connect and used by every request; null until the first connect. disconnect
	 * closes it but keeps the reference.
	 */
	private ClientConnection session;

    /**
     * Written only through updateState and read by getState and ensureConnected; volatile so a
     * read from any thread sees the latest write.
     */
    private volatile int state;

    /**
     * Replaced by each call to executeTransaction before the transaction runs, so a cancel issued
     * while execute is in progress reaches the running transaction.
     */
    private volatile TransactionOperation currentTransaction;

	private ConnectionStateChangeListener stateChangeListener;

    /**
     * Filled by fetchDeviceInformation during connect, so getDeviceInformation returns null before
     * a successful connect.
     */
    private DeviceInformation deviceInformationData;

    private DeviceLogDownloadListener downloadProgressListener;
	
	private XMLCommandListener xmlCommandListener;

	/**
	 * Level last sent to the device by configureDeviceLogLevel; null until then.
	 */
	private LogLevel logLevel;

    /**
     * Each collaborator must be non-null and each timeout and the polling interval greater than
     * zero; maxAttempts and retryInterval are stored without checks. The listener is still null
     * here, so moving to CREATED notifies nobody.
     */
    public Mped400Connection(DeviceManager deviceManager, DeviceDescriptor deviceDescriptor,
							 BureauConnector connector, SharedSecretProcessor sharedSecretProcessor,
							 DataCodec sendingCodec, DataCodec receivingCodec,
							 int maxAttempts, int retryInterval,
							 long ackTimeout, long responseTimeout, long commandTimeout, long pollingInterval) {

    	Assert.notNull(deviceManager);
    	this.deviceManager = deviceManager;

        Assert.notNull(deviceDescriptor);
        this.deviceDescriptor = deviceDescriptor;

		Assert.notNull(connector);
		this.bureauConnector = connector;

		Assert.notNull(sharedSecretProcessor);
		this.sharedSecretProcessor = sharedSecretProcessor;

		Assert.notNull(sendingCodec);
		this.sendCodec = sendingCodec;

        Assert.notNull(receivingCodec);
        this.receiveCodec = receivingCodec;

		this.maxAttempts = maxAttempts;
		this.retryInterval = retryInterval;

		Assert.greater(ackTimeout, 0L, "Illegal ACK timeout value.");
		this.ackTimeout = ackTimeout;

		Assert.greater(responseTimeout, 0L, "Illegal command timeout value.");
        this.responseTimeout = responseTimeout;

		Assert.greater(commandTimeout, 0L, "Illegal timeout value.");
		this.commandTimeout = commandTimeout;

		Assert.greater(pollingInterval, 0L, "Illegal state polling interval value.");
		this.pollingInterval = pollingInterval;

        // not connected
        updateState(DeviceConnectionState.CREATED);
	}

    /**
     * Connects to the EFT device.
     * 
     * @throws HeadstartOperationException
     *             if an error occurs while connecting to the EFT device
     */
	@Override
	public void connect() throws HeadstartOperationException {
        // connect to the terminal
        updateState(DeviceConnectionState.CONNECTING);
        // Declared outside the try so the catch block can close a connection that was opened
        // before a later step failed.
        SyncRawConnection remoteDeviceConnection = null;
        if (log.isLoggable(Level.INFO)) {
            log.log(Level.INFO, "Connecting to remote device ...");
        }
		try {
			// Uses the same monitor as the synchronized disconnect, so a concurrent disconnect
			// does not run between opening the raw connection and storing the new session.
			synchronized (this) {
				remoteDeviceConnection = deviceManager.connect(deviceDescriptor);
				session = new ClientConnection(remoteDeviceConnection, sendCodec, receiveCodec,
                        											maxAttempts, retryInterval, ackTimeout, responseTimeout);
			}

            // get initialization info
            fetchDeviceInformation();

            // configure buffer size
            configureBufferSize();

            // update state: connected
			updateState(DeviceConnectionState.CONNECTED);
            // CONNECTED is set only after device information has been fetched and the frame size
            // configured, so a failure at either step ends in DISCONNECTED instead.
            if (log.isLoggable(Level.INFO)) {
                log.log(Level.INFO, "Connected to remote device");
			}

		} catch (Exception e) {
            // Closes the raw connection if the device manager returned one; it is still null when
            // deviceManager.connect itself threw.
            closeQuietly(remoteDeviceConnection);
            // Sets the state before toOperationException runs. That method may close the session
            // again and set DISCONNECTED again; the repeated update is a no-op.
            updateState(DeviceConnectionState.DISCONNECTED);
			// Maps the failure through toOperationException, which also decides whether it is
			// reported as a connection error.
			throw toOperationException(e);
		}

	}

	@Override
	public synchronized void disconnect() {
        if (log.isLoggable(Level.INFO)) {
            log.log(Level.INFO, "Disconnecting from remote device... ");
		}
        if (session != null) {
			session.close();
		}
        // disconnected
        updateState(DeviceConnectionState.DISCONNECTED);
	}

	/**
     * Sets the connection frame size to the device buffer size minus the header size.
     */
    private void configureBufferSize() {
        // Precondition: fetchDeviceInformation has stored the device information, which connect
        // guarantees by calling it just before.
        session.setFrameSize(deviceInformationData.bufferSize - HEADER_SIZE);
	}

	/**
	 * Tolerates null, as when the device manager failed before returning a connection.
	 */
	private void closeQuietly(SyncRawConnection con) {
		if (con != null) {
			con.close();
		}
	}

    /**
     * Updates devices state.
     * 
     * @param newState
     *            new state
     * @return previous state
     */
    protected int updateState(int newState) {
        // Notifies only on a real change and only after the field is written, so the listener sees
        // the new value through getState. Moving from CONNECTED to DISCONNECTED calls
        // stateChanged(this, DISCONNECTED, CONNECTED); a second DISCONNECTED does nothing.
        int oldState = this.state;
        if (newState != oldState) {
			this.state = newState;
            // notify listener if any
			if (stateChangeListener != null) {
				stateChangeListener.stateChanged(this, newState, oldState);
			}
		}
        return oldState;
	}
	
	@Override
	public int getState() {
		return state;
	}

	/**
	 * The financial operations call this outside executeTransaction, so a disconnected device
	 * throws without notifying their listener; executeXMLCommand calls it inside its try, so its
	 * listener is told.
	 */
	private void ensureConnected() throws DeviceConnectionException {
		// Before connect, while connecting and after a disconnect no session is ready.
		if (getState() != DeviceConnectionState.CONNECTED) {
			throw new DeviceConnectionException("Device not connected.");
		}
	}
	
	@Override
	public DeviceInformation getDeviceInformation() {
		return deviceInformationData;
	}

	/**
	 * Sends the current date in an InitializationRequest; any status other than SUCCESS becomes a
	 * DeviceException, and every failure leaves through toOperationException.
	 */
	private void fetchDeviceInformation() throws HeadstartOperationException {
		try {
			InitializationResponse response = (InitializationResponse) session
					.sendAndReceive(new InitializationRequest(new Date()));
			checkOperationStatus(response.status);

			// get initialization data
            deviceInformationData = response.deviceInfo;

		} catch (Exception e) {
			throw toOperationException(e);
		}
	}

	/**
	 * Runs the financial initialization transaction.
	 * 
	 * @param listener
	 *            callback listener which gets notified on financial transaction
	 *            states
	 * @return initialization result
	 * @throws HeadstartOperationException
	 */
	@Override
	public FinancialTransactionResult financialInitialization(DeviceStateListener listener)
            throws HeadstartOperationException {

        // Must be connected; the session is used without its own null check once the state is
        // CONNECTED.
        ensureConnected();

        // No currency. Signature and shared-secret handling are switched off for this call.
        return executeTransaction(
				FinancialTransactionResult.FT_TYPE_FINANCIAL_INITIALIZATION,
				null,//no currency
				new ResetLogInfoResponse2(),
				listener,
				SignatureVerifier.NULL_VERIFIER,
                SharedSecretProcessor.NULL_PROCESSOR,
				TimeoutHandler.DEFAULT_TIMEOUT_HANDLER);
	}

    @Override
    public FinancialTransactionResult startDay(DeviceStateListener listener) throws HeadstartOperationException {
		ensureConnected();
		// Start of day carries no currency and no signature or shared-secret handling, like
		// initialization and end of day.
		return executeTransaction(
				FinancialTransactionResult.FT_TYPE_START_OF_DAY,
                null, //no currency
				new EmptyResponseMessage(),
				listener,
                SignatureVerifier.NULL_VERIFIER, //no signature verification
				SharedSecretProcessor.NULL_PROCESSOR,
				TimeoutHandler.DEFAULT_TIMEOUT_HANDLER);
	}

    @Override
    public FinancialTransactionResult endDay(DeviceStateListener listener) throws HeadstartOperationException {
		ensureConnected();
		return executeTransaction(
				FinancialTransactionResult.FT_TYPE_END_OF_DAY,
                null, //no currency
				new EmptyMessage2(),
				listener,
                SignatureVerifier.NULL_VERIFIER, //no signature verification
				SharedSecretProcessor.NULL_PROCESSOR,
				TimeoutHandler.DEFAULT_TIMEOUT_HANDLER);
	}

    /**
     * Executes the sale operation
     * 
     * @param amount
     *            the amount for the financial transaction
     * @param currency
     *            currency to use
     * @param cardPresent
     *            flag specifying whether a card is present or not
     * @param listener
     *            callback listener which gets notified on financial transaction
     *            states
     * @param signatureVerifier
     *            <code>SignatureVerifier</code> used to process a customer signature
     * 
     * @throws HeadstartOperationException
     *             if the operation fail
     */
    @Override
    public FinancialTransactionResult sale(int amount, String currency, boolean cardPresent,
			DeviceStateListener listener, SignatureVerifier signatureVerifier,
                                           TimeoutHandler timeoutHandler)
            throws HeadstartOperationException {

		// Delegates with no customer reference and no month split; both are logged as N/A and
		// passed as null in the SaleRequest.
		return sale(amount, currency, cardPresent, null, null, listener, signatureVerifier, timeoutHandler);
	}

    /**
     * Executes the sale operation
     * 
     * @param amount
     *            the amount for the financial transaction
     * @param currency
     *            currency to use
     * @param cardPresent
     *            flag specifying whether a card is present or not
     * @param customerReference
     *            customer reference
     * @param divideByMonths
     *            number of months
     * @param listener
     *            callback listener which gets notified on financial transaction
     *            states
     * @param signatureVerifier
     *            <code>SignatureVerifier</code> used to process a customer
     *            signature
     * 
     * @throws HeadstartOperationException
     *             if the operation fail
     */
    @Override
    public FinancialTransactionResult sale(int amount, String currency, boolean cardPresent,
            								String customerReference, String divideByMonths,
			DeviceStateListener listener,
			SignatureVerifier signatureVerifier, TimeoutHandler timeoutHandler) throws HeadstartOperationException {
		// The amount is checked before logging and before the connection check, so an amount of
		// zero fails even on a disconnected device and the listener is not notified.
		checkAmount(amount);

		if (log.isLoggable(Level.INFO)) {
			log.log(Level.INFO, "Starting SALE operation (amount:" + amount + ", currency:" + currency
					+ ", card " + (cardPresent ? "is present" : "is not present") + ", customerReference: "
                    + (customerReference==null||customerReference.isEmpty()? "N/A" : customerReference)
                    + ", divideByMonths: " + (divideByMonths==null||divideByMonths.isEmpty()?"N/A": divideByMonths) + ")");
		}

		ensureConnected();
		// An alphabetic currency code becomes its numeric form in the request, but the result
		// keeps the currency string the caller gave.
		return executeTransaction(
				FinancialTransactionResult.FT_TYPE_SALE, currency,
				new SaleRequest(toNumericCurrency(currency), amount, cardPresent, customerReference, divideByMonths),
				listener, signatureVerifier, sharedSecretProcessor, timeoutHandler);
	}
	
    @Override
    public FinancialTransactionResult saleVoid(String transactionId, int amount, String currency,
			boolean cardPresent, DeviceStateListener listener,
			SignatureVerifier signatureVerifier, TimeoutHandler timeoutHandler)
            throws HeadstartOperationException {

		checkAmount(amount);

		if (log.isLoggable(Level.INFO)) {
			log.log(Level.INFO, "Starting SALE VOID operation ( transactionID:" + transactionId
					+ ", amount:" + amount + ", currency:" + currency + ", card "
					+ (cardPresent ? "is present" : "is not present") + ")");
		}

		ensureConnected();
		// The amount is checked as for a sale.
		return executeTransaction(
				FinancialTransactionResult.FT_TYPE_SALE_VOID,
				currency,
				new SaleVoidRequest(toNumericCurrency(currency), amount, cardPresent, transactionId),
				listener, signatureVerifier, sharedSecretProcessor, timeoutHandler);
	}
	
    @Override
    public FinancialTransactionResult refund(int amount, String currency, boolean cardPresent,
			DeviceStateListener listener, SignatureVerifier signatureVerifier,
			TimeoutHandler timeoutHandler) throws HeadstartOperationException {

		// Delegates with a null customer reference, which the full overload logs as N/A.
		return refund(amount, currency, cardPresent, null, listener, signatureVerifier, timeoutHandler);
	}

	@Override
	public FinancialTransactionResult refund(int amount, String currency,
											 boolean cardPresent, String customerReference,
			DeviceStateListener listener, SignatureVerifier signatureVerifier,
            TimeoutHandler timeoutHandler) throws HeadstartOperationException {

		// Same order as sale: amount, log, connection check, then the transaction.
		checkAmount(amount);

		if (log.isLoggable(Level.INFO)) {
			log.log(Level.INFO, "Starting REFUND operation (amount:" + amount + ", currency:" + currency
					+ ", card " + (cardPresent ? "is present" : "is not present") + ", customerReference: "
                    + (customerReference==null||customerReference.isEmpty()? "N/A" : customerReference) + ")");
		}

		ensureConnected();
		return executeTransaction(
				FinancialTransactionResult.FT_TYPE_REFUND,
				currency,
				new RefundRequest(toNumericCurrency(currency), amount, cardPresent, customerReference),
				listener, signatureVerifier, sharedSecretProcessor, timeoutHandler);
	}
	
	@Override
	public FinancialTransactionResult refundVoid(String transactionId, int amount,
			String currency, boolean cardPresent, DeviceStateListener listener,
			SignatureVerifier signatureVerifier, TimeoutHandler timeoutHandler)
			throws HeadstartOperationException {

		// The transaction ID is passed to the request without checks; only the amount is
		// validated.
		checkAmount(amount);

		if (log.isLoggable(Level.INFO)) {
			log.log(Level.INFO, "Starting REFUND VOID operation ( transactionID:"
					+ transactionId + ", amount:" + amount + ", currency:" + currency + ", card "
					+ (cardPresent ? "is present" : "is not present") + ")");
		}
		
		ensureConnected();
		return executeTransaction(
				FinancialTransactionResult.FT_TYPE_REFUND_VOID,
				currency,
				new RefundVoidRequest(toNumericCurrency(currency), amount, cardPresent,
						transactionId), listener, signatureVerifier,
				sharedSecretProcessor, timeoutHandler);
	}
	
    /**
     * Cancels the current financial transaction, if there is one in progress.
     * 
     * @throws HeadstartOperationException
     *             if an error happened during sending this message
     */
    @Override
    public void cancelCurrentFinancialTransaction() throws HeadstartOperationException {
		// Does nothing when no transaction has been started on this connection; exceptions from
		// cancel are mapped like any other failure.
		try {

			if (currentTransaction != null) {
				if (log.isLoggable(Level.FINE)) {
					log.log(Level.FINE, "Cancelling current financial transaction");
				}
                currentTransaction.cancel();
			}

		} catch (Exception e) {
			throw toOperationException(e);
		}
	}

	@Override
	public ConnectionStateChangeListener setStateChangeListener(ConnectionStateChangeListener listener) {
		// Returns the listener it replaced; passing null removes state notifications.
		ConnectionStateChangeListener oldListener = stateChangeListener;
		this.stateChangeListener = listener;
		return oldListener;
	}

	/**
	 * Rejects zero and negative amounts, for example -5, with HeadstartOperationException "Invalid
	 * amount"; every financial operation except the day and initialization calls shares this
	 * check.
	 */
	private void checkAmount(int amount) throws HeadstartOperationException {
		if (amount <= 0) {
			if (log.isLoggable(Level.SEVERE)) {
				log.log(Level.SEVERE, "SALE operation, invalid amount:" + amount + ")");
			}
			throw new HeadstartOperationException("Invalid amount");
		}
	}
	
	/**
	 * Sets up device logging, runs a fresh TransactionOperation, validates the response, stamps
	 * the operation type and the caller's currency string on the result and returns it. Success
	 * and failure are both reported to the listener, which is called without a null check, so
	 * callers must pass one. Every failure from execute onward is logged, mapped, reported to the
	 * listener and rethrown.
	 */
	private FinancialTransactionResult executeTransaction(int type, String currency, Message request,
                                   DeviceStateListener listener, SignatureVerifier signatureVerifier,
                                   SharedSecretProcessor sharedSecretProcessor,
						   TimeoutHandler timeoutHandler) throws HeadstartOperationException {
        // Failures here are only logged as warnings and never stop the transaction.
        initDeviceLog();
		// Execute the transaction
		currentTransaction = new TransactionOperation(this, request, session,
                bureauConnector, listener, signatureVerifier, sharedSecretProcessor, timeoutHandler, commandTimeout, pollingInterval);
		try {
			FinancialResponse response = currentTransaction.execute();
			// Throws only for TRANS_NOT_ALLOWED with a missing result or receipt; other statuses
			// pass on to the caller.
			checkTransactionResult(response);
			// The result may be null for statuses checkTransactionResult lets through; it is then
			// returned as null and the listener gets null.
			if (response.transactionResult != null) {
				response.transactionResult.type = type;
				response.transactionResult.currency = currency;
			}

			// trigger callback to notify the caller of the outcome of the financial transaction
			notifyTransactionCompleted(listener, response.transactionResult);
			if (log.isLoggable(Level.INFO)) {
				log.log(Level.INFO, "Current financial transaction completed");
			}
			return response.transactionResult;

		} catch (Exception e) {
			log.log(Level.SEVERE, "Financial Transaction error", e);
			HeadstartOperationException hoe = toOperationException(e);
			notifyTransactionError(listener, hoe);
			throw hoe;
		}
	}
	
	/**
	 * No null check, unlike the XML notifiers, so a null listener ends in an exception here.
	 */
	private void notifyTransactionCompleted(DeviceStateListener listener, final FinancialTransactionResult paymentReply) {
		listener.onTransactionCompleted(this, paymentReply);
	}
	
	private void notifyTransactionError(DeviceStateListener listener, final Throwable error) {
		listener.onTransactionError(this, error);
	}
	
	/**
	 * Rethrows e so the catch clauses sort it by type. A ConnectionException first closes the
	 * session and moves the state to DISCONNECTED, then is wrapped in a DeviceConnectionException
	 * before the rethrow. A ConnectionException thrown by session.close lands in the first catch
	 * and wraps the exception being mapped. Anything that reaches the last catch is handed to the
	 * headstartOperationException factory, which receives e after any wrapping.
	 */
	private HeadstartOperationException toOperationException(Exception e) {
		HeadstartOperationException oe;
		try {

			if (e instanceof ConnectionException) {
			    // connector error, try to close connection to the device
				session.close();
				// update state: disconnected
                updateState(DeviceConnectionState.DISCONNECTED);
				e = new DeviceConnectionException(e);
			}

			throw e;

		} catch (ConnectionException ce) {
			oe = new DeviceConnectionException(e);
		} catch (Exception e2) {
			oe = HeadstartOperationException.headstartOperationException(e);
		}
		return oe;
	}

	/**
	 * Throws if the financial response lacks a transaction result or one of
	 * its receipts while its status is TRANS_NOT_ALLOWED.
	 * 
	 * @param response
	 * @throws DeviceException
	 */
	private void checkTransactionResult(FinancialResponse response) throws DeviceException {
		// Example: status TRANS_NOT_ALLOWED with a null customer receipt throws
		// DeviceException(TRANS_NOT_ALLOWED); status SUCCESS with a null result throws nothing.
		if ((response.transactionResult == null
                || response.transactionResult.merchantReceipt == null
                || response.transactionResult.customerReceipt == null)
				&& response.status == OperationStatus.TRANS_NOT_ALLOWED) {
			throw new DeviceException(response.status);
		}
	}
	
	/**
	 * Translates alphabetical currency code to its numeric (ISO 4217) value.
	 * 
	 * @param currency
	 *            three digit alphabetical currency code
	 * @return three digit numeric value
	 */
	private String toNumericCurrency(String currency) {
		// Only strings the table lists as alphabetic codes are replaced by their numeric code; any
		// other string is sent as given.
		return ISO4217CurrencyCodes.containsAlphaCode(currency)
				? ISO4217CurrencyCodes.getNumericCode(currency)
				: currency;
	}

	/**
	 * Anything but SUCCESS (0x01) fails; a status of 0x05 (NOT_INITIALISED) throws
	 * DeviceException(0x05).
	 */
	private void checkOperationStatus(int status) throws DeviceException {
		if (OperationStatus.failure(status)) {
			throw new DeviceException(status);
		}
	}

	@Override
	public XMLCommandResult getStatus(XMLCommandListener listener) throws HeadstartOperationException {

		if (log.isLoggable(Level.INFO)) {
			log.log(Level.INFO, "Starting getStatus XMLCommand request");
		}
                    
		// Commands without a parameter send an empty string.
		return executeXMLCommand("", XMLCommandResult.GET_STATUS, listener);
	}
    
	@Override
	public XMLCommandResult setBluetoothName(String bluetoothName, XMLCommandListener listener) throws HeadstartOperationException {
		// The name is passed on without checks.
		return executeXMLCommand(bluetoothName, XMLCommandResult.SET_BLUETOOTH_NAME, listener);
	}
    
	@Override
	public XMLCommandResult getBluetoothName(XMLCommandListener listener) throws HeadstartOperationException {
		return executeXMLCommand("", XMLCommandResult.GET_BLUETOOTH_NAME, listener);
	}
    
	@Override
	public XMLCommandResult setSystemTimeout(String timeoutValue, XMLCommandListener listener) throws HeadstartOperationException {
		// The timeout value is passed on without checking.
		return executeXMLCommand(timeoutValue, XMLCommandResult.SET_SYSTEM_TIMEOUT, listener);        
	}
    
	@Override
	public XMLCommandResult setScreenTimeout(String timeoutValue, XMLCommandListener listener) throws HeadstartOperationException {
		return executeXMLCommand(timeoutValue, XMLCommandResult.SET_SCREEN_TIMEOUT, listener);
	}
    
	@Override
	public XMLCommandResult setSignatureTimeout(String timeoutValue, XMLCommandListener listener) throws HeadstartOperationException {
		return executeXMLCommand(timeoutValue, XMLCommandResult.SET_SIGNATURE_TIMEOUT, listener);
	}

	@Override
	public XMLCommandResult setOperatingMode(String value, XMLCommandListener listener) throws HeadstartOperationException {
        
		//check operating mode value
		List knownValues = Arrays.asList(new String[]{"serial", "bt", "usbHost", "usbClient"});
		if(!knownValues.contains(value)) {
			String developerInfo = "XMLCommand : setOperatingMode request error \n";
			developerInfo += "OperatingMode " + value + "unknown.";
			log.log(Level.SEVERE, developerInfo);
			// Rejected before the connection check and without telling any listener; the reason
			// appears only in the SEVERE log entry, as the exception carries no message.
			throw new HeadstartOperationException();
		}
		return executeXMLCommand(value, XMLCommandResult.SET_OPERATING_MODE, listener);
    }

	@Override
	public XMLCommandResult setLanguage(String value, XMLCommandListener listener) throws HeadstartOperationException {

		//check language value
		List knownValues = Arrays.asList(new String[]{"en", "is", "default"});
		if(!knownValues.contains(value)) {
			String developerInfo = "XMLCommand : setLanguage request error \n";
			developerInfo += "Language " + value + " unknown.";
			log.log(Level.SEVERE, developerInfo);
			throw new HeadstartOperationException();
		}
		return executeXMLCommand(value, XMLCommandResult.SET_LANGUAGE, listener);
	}

    
	/**
	 * Sends one XmlCommandRequest and checks its status. The command result is returned, possibly
	 * null, after the listener is told. Any failure, including a missing connection, is logged,
	 * mapped, reported to the listener and rethrown.
	 */
	private XMLCommandResult executeXMLCommand(String parameter, int commandID,
                                   XMLCommandListener listener) throws HeadstartOperationException {
		// Without a per-call listener the one set by setXMLCommandListener is told, if any.
		if (listener == null) {
			listener = xmlCommandListener;
		}
		try {
			ensureConnected();
            
			XmlCommandResponse response = (XmlCommandResponse) session
					.sendAndReceive(new XmlCommandRequest(parameter, commandID));
			checkOperationStatus(response.status);
            
			// Runs only when JVM assertions are enabled; otherwise a result of another command
			// type is returned as it is.
			assert response.commandResult == null || response.commandResult.type == commandID;
            
			notifyXMLCommandCompleted(listener, response.commandResult);
			if (log.isLoggable(Level.INFO)) {
				log.log(Level.INFO, "XMLCommand request completed");
			}
			return response.commandResult;
		} catch (Exception e) {
			log.log(Level.SEVERE, "XMLCommand request error", e);
			HeadstartOperationException hoe = toOperationException(e);
			notifyXMLCommandError(listener, hoe);
			throw hoe;
		}
	}

    
	/**
	 * Null-checked because executeXMLCommand may end with no listener at all.
	 */
	private void notifyXMLCommandCompleted(XMLCommandListener listener, final XMLCommandResult response) {
		if (listener != null) {
			listener.onXMLCommandCompleted(this, response);
		}
	}
	
	private void notifyXMLCommandError(XMLCommandListener listener, final Throwable error) {
		if (listener != null) {
			listener.onXMLCommandError(this, error);
		}
	}


    /**
     * Sets the fallback listener executeXMLCommand uses when a call passes null; returns the one
     * it replaced.
     */
    public XMLCommandListener setXMLCommandListener(XMLCommandListener listener) {
		XMLCommandListener oldListener = xmlCommandListener;
		xmlCommandListener = listener;
		return oldListener;
    }
    
    /**
     * Swaps the stored download listener and returns the one it replaced.
     */
    public DeviceLogDownloadListener setDeviceLogDownloadProgressListener(DeviceLogDownloadListener listener) {
		DeviceLogDownloadListener oldListener = downloadProgressListener;
		downloadProgressListener = listener;
		return oldListener;
    }

    /**
     * Device logging is set up only when mpedLog allows INFO. The level is sent before the log
     * info is reset, and a failure in either step is logged as a warning and skips the rest.
     */
    private void initDeviceLog() {
		if (mpedLog.isLoggable(INFO_LEVEL.applicationLevel)) {
			try {
				configureDeviceLogLevel();
				enableDeviceLogging();
			} catch (Exception e) {
				logError("Error initializing device log.", e);
			}
		}
    }

	/**
	 * Picks the most detailed level mpedLog allows: a logger at FINER gets FINER_LEVEL, and one at
	 * INFO or FINE gets INFO_LEVEL. logLevel is assigned before the request, so it keeps the new
	 * value even if the device rejects it.
	 */
	private void configureDeviceLogLevel() throws Exception {
		// configure device level
		if (mpedLog.isLoggable(FINEST_LEVEL.applicationLevel)) {
			logLevel = FINEST_LEVEL;
		} else if (mpedLog.isLoggable(FINER_LEVEL.applicationLevel)) {
			logLevel = FINER_LEVEL;
		} else {
			logLevel = INFO_LEVEL;
		}

		// logLevel is set only here. Until a transaction has started with INFO logging enabled it
		// is null, and downloadDeviceLog logs at INFO.
		checkOperationStatus(((SetLogLevelResponse) session.sendAndReceive(new SetLogLevelRequest(logLevel.deviceLevel)))
				.status);

	}

	/**
	 * Sends a ResetLogInfoRequest; a status other than SUCCESS throws DeviceException.
	 */
	private void enableDeviceLogging() throws Exception {
		checkOperationStatus(((ResetLogInfoResponse) session.sendAndReceive(new ResetLogInfoRequest())).status);
	}

	/**
	 * Does not check the connection state before using the session.
	 */
	@Override
	public void downloadDeviceLog(DeviceLogDownloadListener listener) {
		// Errors are reported through the listener and the logs, never thrown.
		if (listener != null) {
			// download started
			listener.onDownloadProgress(DeviceLogDownloadListener.STATE_START);
		}

		// With mpedLog below INFO the listener gets START then FINISH without the device being
		// contacted.
		if (!mpedLog.isLoggable(INFO_LEVEL.applicationLevel)) {
			if (listener != null) {
				// download completed
				listener.onDownloadProgress(DeviceLogDownloadListener.STATE_FINISH);
			}
			return;
		}

		try {
			// Any failure here, including a non-SUCCESS status, gives the listener STATE_ERROR
			// instead of STATE_FINISH.
			GetLogInfoResponse response = (GetLogInfoResponse) session.sendAndReceive(new GetLogInfoRequest());
			checkOperationStatus(response.status);
			// logLevel is null if no transaction has run yet; the log is then written at INFO.
			mpedLog.log((logLevel != null ? logLevel : INFO_LEVEL).applicationLevel, "Device log information:\n" + response.loggingInfo);

			if (listener != null) {
				// download completed
				listener.onDownloadProgress(DeviceLogDownloadListener.STATE_FINISH);
			}

		} catch (Exception e) {
			if (listener != null) {
				// download error
				listener.onDownloadProgress(DeviceLogDownloadListener.STATE_ERROR);
			}
			logError("Error getting device debug information.", e);
		}

	}

    /**
     * Writes the same warning to both loggers, each only if that logger allows WARNING.
     */
    private void logError(String errorMessage, Throwable e) {
		if (log.isLoggable(Level.WARNING)) {
            log.log(Level.WARNING, errorMessage, e);
		}
        if (mpedLog.isLoggable(Level.WARNING)) {
            mpedLog.log(Level.WARNING, errorMessage, e);
        }
	}

	/**
	 * Immutable pair of an application log level and the matching device level code; only the
	 * three constants above create instances.
	 */
	private static final class LogLevel {

		public final Level applicationLevel;
		public final int deviceLevel;

		private LogLevel(Level applicationLevel, int deviceLevel) {
			this.applicationLevel = applicationLevel;
			this.deviceLevel = deviceLevel;
		}

		@Override
		public String toString() {
			// Formats as LogLevel {applicationLevel=..., deviceLevel=...} for logging.
			StringBuffer b = new StringBuffer();
			b.append("LogLevel {");
			b.append("applicationLevel=");
			b.append(applicationLevel);
			b.append(", deviceLevel=");
			b.append(deviceLevel);
			b.append('}');
			return b.toString();
		}     
	}
}
