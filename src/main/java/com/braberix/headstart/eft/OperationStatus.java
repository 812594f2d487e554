package com.braberix.headstart.eft;

/**
 * Holds the operation result codes only and cannot be instantiated. SUCCESS (0x01) is the only
 * code that counts as success. Codes 0x14 to 0x1c are not defined here.
 */
public class OperationStatus {
    /**
    * Operation finished successfully.
    */
    public static final int SUCCESS = 0x01;

    /**
    * Operation failed due to invalid input data.
    */
    public static final int INVALID_DATA = 0x02;

    /**
    * An error occured during data processing.
    */
    public static final int PROCESSING_ERROR = 0x03;

    /**
    * Command not allowed, operation did not start.
    */
    public static final int COMMAND_NOT_ALLOWED = 0x04;

    /**
    * Fiinancial transaction engine is not initialised.
    */
    public static final int NOT_INITIALISED = 0x05;

    /**
    * Timeout while connecting to the payment bureau.
    */
    public static final int CONNECT_TIMEOUT = 0x06;

    /**
    * Unable to connect to the payment bureau.
    */
    public static final int CONNECT_ERROR = 0x07;

    /**
    * Error sending the request to the payment bureau.
    */
    public static final int SENDING_ERROR = 0x08;

    /**
    * Error receiving the request from the payment bureau.
    */
    public static final int RECEIVING_ERROR = 0x09;

    /**
    * No data available.
    */
    public static final int NO_DATA_AVAILABLE = 0x0a;

    /**
    * Transaction processing is not allowed in the current state of the payment engine.
    */
    public static final int TRANS_NOT_ALLOWED = 0x0b;

    /**
    * Currency not supported.
    */
    public static final int UNSUPPORTED_CURRENCY = 0x0c;

    /**
    * No payment bureau host available.
    */
    public static final int NO_HOST_AVAILABLE = 0x0d;
    
    /**
     * Card reader error.
     */
    public static final int CARD_READER_ERROR = 0x0e;
    
    /**
     * Card reading failed.
     */
    public static final int CARD_READING_FAILED = 0x0f;
    
    /**
     * Invalid card.
     */
    public static final int INVALID_CARD = 0x10;

    /**
     * Input timeout (card present or PIN)
     */
    public static final int INPUT_TIMEOUT = 0x11;
    
   /**
     * User cancelled operation.
     */
    public static final int USER_CANCELLED = 0x12;

    /**
     * Invalid signature.
     */
    public static final int INVALID_SIGNATURE = 0x13;
    
    /**
     * Shared secret invalid.
     */
    public static final int SHARED_SECRET_INVALID = 0x1d;

    /**
     * True only for SUCCESS (0x01).
     */
    public static boolean success(int status) {
    	return SUCCESS == status;
    }

    /**
     * Any value other than SUCCESS counts as failure, including 0 and codes not defined in this
     * class.
     */
    public static boolean failure(int status) {
    	return !success(status);
    }
    
    /**
     * Private so the class serves only as a holder of constants and static checks.
     */
    private OperationStatus() {
		super();
	}
}
