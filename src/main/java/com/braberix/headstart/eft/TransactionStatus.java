package com.braberix.headstart.eft;

/**
 * Holds the transaction outcome codes only and cannot be instantiated. EFT_TRANSACTION_PROCESSED
 * means the final outcome is still unknown.
 */
public class TransactionStatus {

	/**
    * Transaction approved.
    */
    public static final int EFT_TRANSACTION_APPROVED = 0x01;
    
    /**
    * Transaction declined.
    */
    public static final int EFT_TRANSACTION_DECLINED = 0x02;

    /**
    * Transaction has been processed (status is unknown at this stage)
    */
    public static final int EFT_TRANSACTION_PROCESSED = 0x03;

    /**
     * Transction not processed.
     */
    public static final int EFT_TRANSACTION_NOT_PROCESSED = 0x04;

	/**
	 * Private so the class serves only as a holder of constants.
	 */
	private TransactionStatus() {
		super();
	}
}
