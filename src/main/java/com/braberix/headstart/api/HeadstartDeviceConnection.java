package com.braberix.headstart.api;

/**
 * Methods to interact with the payment device and perform financial transactions and other operations.
 * 
 */
public interface HeadstartDeviceConnection {

    /**
     * Establishes a connection to the machine.
     * 
     * @throws HeadstartOperationException
     *             If the operation can not be started.
     */
    public void connect() throws HeadstartOperationException;

    /**
     * Disconnects an open connection to a machine.
     */
    public void disconnect();

    /**
     * Returns the current state of the connection, as defined in DeviceConnectionState.
     * 
     * @return the current status of the connection.
     * @see #setStateChangeListener
     */
    public int getState();

    /**
     * Sets the listener to receive connection state change notifications. The connection state indicates it the
     * connection has been established and is ready to start transactions.
     * 
     * @param listener
     *            the listener instance.
     * @return the connection state change listener that was previously registered.
     */
    public ConnectionStateChangeListener setStateChangeListener(final ConnectionStateChangeListener listener);

    /**
     * Performs a financial initialization request.
     * 
     * @param listener
     *            A listener for the transaction state changes.
     * @return the result of the operation.
     */
    public FinancialTransactionResult financialInitialization(final DeviceStateListener listener)
            throws HeadstartOperationException;

    /**
     * Performs a sale request.
     * 
     * @param amount
     *            Amount to charge.
     * @param transactionReference
     *            Unique transaction reference number.
     * @param askSignature
     *            If true, signature verification is requested after transaction authorization if required by the
     *            transaction. If false, no signature verification is asked.
     * @param listener
     *            A listener for the transaction state changes.
     * @param signatureVerifier
     *            A signature verifier to validate customer signatures.
     * @return the result of the operation.
     */
    public FinancialTransactionResult sale(final int amount, final String transactionReference,
            final boolean askSignature, final DeviceStateListener listener, final SignatureVerifier signatureVerifier,
            TimeoutHandler timeoutHandler)
            throws HeadstartOperationException;
    

    /**
     * Performs a sale request.
     * 
     * @param amount
     *            Amount to charge.
     * @param transactionReference
     *            Unique transaction reference number.
     * @param askSignature
     *            If true, signature verification is requested after transaction authorization if required by the
     *            transaction. If false, no signature verification is asked.
     * @param customerReference
     *            application transaction identifier
     * @param budgetNumber
     *            optional budget number
     * @param listener
     *            A listener for the transaction state changes.
     * @param signatureVerifier
     *            A signature verifier to validate customer signatures.
     * @return the result of the operation.
     */
    public FinancialTransactionResult sale(final int amount, 
			final String transactionReference,
            final boolean askSignature, 
            final String customerReference,
            final String budgetNumber, 
            final DeviceStateListener listener,
            final SignatureVerifier signatureVerifier,
            TimeoutHandler timeoutHandler)
            throws HeadstartOperationException;

    
    /**
     * Performs a Sale Void Request.
     * 
     * @param originalTransactionId
     *            Unique transaction id number returned by the sale request to be voided.
     * @param amount
     *            Amount to refunded.
     * @param transactionReference
     *            Unique transaction reference number.
     * @param askSignature
     *            If true, signature verification is requested after transaction authorization if required by the
     *            transaction. If false, no signature verification is asked.
     * @param listener
     *            A listener for the transaction state changes.
     * @param signatureVerifier
     *            A signature verifier to validate customer signatures.
     * @return the result of the operation.
     */
    public FinancialTransactionResult saleVoid(final String originalTransactionId, final int amount,
            final String transactionReference, final boolean askSignature, final DeviceStateListener listener,
            final SignatureVerifier signatureVerifier, TimeoutHandler timeoutHandler)
            throws HeadstartOperationException;

    /**
     * Performs a Refund Request.
     * 
     * @param amount
     *            Amount to refunded.
     * @param transactionReference
     *            Unique transaction reference number.
     * @param askSignature
     *            If true, signature verification is requested after transaction authorization if required by the
     *            transaction. If false, no signature verification is asked.
     * @param listener
     *            A listener for the transaction state changes.
     * @param signatureVerifier
     *            A signature verifier to validate customer signatures.
     * @return the result of the operation.
     */
    public FinancialTransactionResult refund(final int amount, final String transactionReference,
            final boolean askSignature, final DeviceStateListener listener, final SignatureVerifier signatureVerifier,
            TimeoutHandler timeoutHandler)
            throws HeadstartOperationException;

    /**
     * Performs a Refund Request.
     * 
     * @param amount
     *            Amount to refunded.
     * @param transactionReference
     *            Unique transaction reference number.
     * @param askSignature
     *            If true, signature verification is requested after transaction authorization if required by the
     *            transaction. If false, no signature verification is asked.
     * @param customerReference
     *            application transaction identifier
     * @param listener
     *            A listener for the transaction state changes.
     * @param signatureVerifier
     *            A signature verifier to validate customer signatures.
     * @return the result of the operation.
     */
    public FinancialTransactionResult refund(final int amount, final String transactionReference,
            final boolean askSignature, 
            final String customerReference,
            final DeviceStateListener listener, final SignatureVerifier signatureVerifier,
            TimeoutHandler timeoutHandler)
            throws HeadstartOperationException;


    
    /**
     * Performs a Refund Void Request.
     * 
     * @param originalTransactionId
     *            Unique transaction id number returned by the refund request to be voided.
     * @param amount
     *            Amount to refunded.
     * @param transactionReference
     *            Unique transaction reference number.
     * @param askSignature
     *            If true, signature verification is requested after transaction authorization if required by the
     *            transaction. If false, no signature verification is asked.
     * @param listener
     *            A listener for the transaction state changes.
     * @param signatureVerifier
     *            A signature verifier to validate customer signatures.
     * @return the result of the operation.
     */
    public FinancialTransactionResult refundVoid(final String originalTransactionId, final int amount,
            final String transactionReference, final boolean askSignature, final DeviceStateListener listener,
            final SignatureVerifier signatureVerifier, TimeoutHandler timeoutHandler)
            throws HeadstartOperationException;

    
    /**
     * Performs a end of day request.
     * 
     * @param listener
     *            A listener for the transaction state changes.
     * @return the result of the operation.
     */
    public FinancialTransactionResult endDay(final DeviceStateListener listener) throws HeadstartOperationException;

    /**
     * Performs a start of day request.
     * 
     * @param listener
     *            A listener for the transaction state changes.
     * @return the result of the operation.
     */
    public FinancialTransactionResult startDay(final DeviceStateListener listener) throws HeadstartOperationException;

    
    /**
     * Cancels any current financial transaction that is in process.
     * 
     * @throws HeadstartOperationException
     *             If the operation can not be started.
     */
    public void cancelCurrentFinancialTransaction() throws HeadstartOperationException;

    /**
     * Gets the device information.
     * 
     * @return An instance of the device Information.
     * @throws HeadstartOperationException
     *             If the operation can not be started.
     */
    public DeviceInformation getDeviceInformation() throws HeadstartOperationException;


    /**
     * Downloads the device log, reporting progress to the listener.
     * 
     * @param listener for download progress
     */
	public void downloadDeviceLog(DeviceLogDownloadListener listener);


    /**
     * Sets the screen timeout setting.
     * @param value 
     * @return result
     * @param listener for message
     * @throws HeadstartOperationException
     */
	XMLCommandResult setScreenTimeout(String value, XMLCommandListener listener) throws HeadstartOperationException; 
	
    /**
     * Sets the signature timeout setting.
     * @param value 
     * @return result
     * @param listener for message
     * @throws HeadstartOperationException
     */
    XMLCommandResult setSignatureTimeout(String value, XMLCommandListener listener)
			throws HeadstartOperationException; 
    
    /**
     * Sets the system timeout setting.
     * @param value 
     * @return result
     * @param listener for message
     * @throws HeadstartOperationException
     */
    XMLCommandResult setSystemTimeout(String value, XMLCommandListener listener)
			throws HeadstartOperationException; 
    
    
    /**
     * Sets the language of the device.
     * 
     * @param value the language code
     * @param listener for message
     * @return result
     * @throws HeadstartOperationException
     */
    XMLCommandResult setLanguage(String value, XMLCommandListener listener)	throws HeadstartOperationException;
    
    /**
     * Sets the operating mode.
     *  
     * @param value the operating mode
     * @param listener for message
     * @return result
     * @throws HeadstartOperationException
     */
    XMLCommandResult setOperatingMode(String value, XMLCommandListener listener)
			throws HeadstartOperationException;
    
    /**
     * Get the Bluetooth name of the device
     * @param listener for message
     * @return result
     * @throws HeadstartOperationException
     */
    XMLCommandResult getBluetoothName(XMLCommandListener listener) throws HeadstartOperationException;
    
	/**
     * Set the Bluetooth name of the device
     * @param value bluetooth name
     * @param listener for message
     * @return result
     * @throws HeadstartOperationException
     */
    XMLCommandResult setBluetoothName(String value, XMLCommandListener listener)
			throws HeadstartOperationException;

    /**
     * Gets the current status of the device
     * @param listener for message
     * @return result
     * @throws HeadstartOperationException
     */
    XMLCommandResult getStatus(XMLCommandListener listener) throws HeadstartOperationException;

}
