package com.braberix.headstart.api;

/**
 * The running financial transaction was cancelled.
 */
public class FinancialTransactionCancelledException extends HeadstartOperationException {

    /**
     * Has no message or cause; the type alone says what happened.
     */
    public FinancialTransactionCancelledException() {
        super();
    }
}
