/*
 * Carries the outcome of one EFT transaction: operation and transaction statuses, amounts,
 * identifiers, receipts, and card and verification details. It also holds the device status and
 * battery data inherited from XMLCommandResult. Four constructors fill different subsets of the
 * public, mutable fields, and anything a constructor leaves out keeps its Java default of 0, false
 * or null. The 21-argument constructor delegates to the 23-argument one, which delegates to the
 * six-argument one for the core values and then sets the rest. toString reports the transaction
 * fields only, not the inherited device data.
 */
package com.braberix.headstart.api;

/**
 * Result of a financial transaction.
 * 
 */
public class FinancialTransactionResult extends XMLCommandResult {
    
	
    /**
     * The seven transaction-kind codes are offsets from FT_TYPE_FINANCIAL_INITIALIZATION, giving 0
     * to 6; for example FT_TYPE_END_OF_DAY is 0 + 6 = 6, and changing the base value would shift
     * every one of them.
     */
    public final static int FT_TYPE_FINANCIAL_INITIALIZATION = 0;
    public final static int FT_TYPE_SALE = FT_TYPE_FINANCIAL_INITIALIZATION + 1;
    public final static int FT_TYPE_SALE_VOID = FT_TYPE_FINANCIAL_INITIALIZATION + 2;
    public final static int FT_TYPE_REFUND = FT_TYPE_FINANCIAL_INITIALIZATION + 3;
    public final static int FT_TYPE_REFUND_VOID = FT_TYPE_FINANCIAL_INITIALIZATION + 4;
    public final static int FT_TYPE_START_OF_DAY = FT_TYPE_FINANCIAL_INITIALIZATION + 5;
    public final static int FT_TYPE_END_OF_DAY  = FT_TYPE_FINANCIAL_INITIALIZATION + 6;
    
    /**
     * Widest constructor, and the only one that fills the inherited device fields and
     * applicationName and applicationVersion. Here statusMessage and serialNumber come near the
     * end, whereas the 21- and 23-argument forms take statusMessage seventh, so argument lists
     * can't be carried over between them by position.
     */
    public FinancialTransactionResult(int operationStatus, int transactionStatus, final int authorizedAmount,
            final String transactionId, final String merchantReceipt, final String customerReceipt,
            final String transactionType, final String financialStatus, final Integer requestAmount, final Integer gratuityAmount,
            Integer gratuityPercentage, final Integer totalAmount, final String currency, final String eftTransactionId, final String eftTimestamp,
            String authorisationCode, final String cvm, final String cardEntryType, final String cardSchemeName, final String errorMessage,
            String customerReference, String budgetNumber, String applicationName, String applicationVersion, String statusMessage, 
            String serialNumber, int batteryStatus, int batteryMv, boolean batteryCharging, boolean externalPower) {
    	
    	// The superclass call sets statusMessage, serialNumber and the battery and power values,
    	// and leaves btInfo null and the inherited type at 0.
    	super(statusMessage, serialNumber, batteryStatus,batteryMv, batteryCharging, externalPower);
    	
        this.operationStatus = operationStatus;
        this.transactionStatus = transactionStatus;
        this.authorizedAmount = authorizedAmount;
        this.transactionId = transactionId;
        this.merchantReceipt = merchantReceipt;
        this.customerReceipt = customerReceipt;
        this.transactionType = transactionType;
        this.financialStatus = financialStatus;
        this.requestAmount = requestAmount;
        this.gratuityAmount = gratuityAmount;
        this.gratuityPercentage = gratuityPercentage;
        this.totalAmount = totalAmount;
        this.currency = currency;
        this.eftTransactionId = eftTransactionId;
        this.eftTimestamp = eftTimestamp ;
        this.authorisationCode = authorisationCode;
        this.cvm = cvm;
        this.cardEntryType = cardEntryType;
        this.cardSchemeName = cardSchemeName;
        this.errorMessage = errorMessage;
        this.customerReference = customerReference;
        this.budgetNumber = budgetNumber;
        this.applicationName = applicationName;
        this.applicationVersion = applicationVersion;
    }
    
    
    /**
     * Has no explicit super call, so the no-argument XMLCommandResult constructor runs and every
     * inherited device field stays at its default.
     */
    public FinancialTransactionResult(int operationStatus, int transactionStatus, final int authorizedAmount,
            final String transactionId, final String merchantReceipt, final String customerReceipt) {
        this.operationStatus = operationStatus;
        this.transactionStatus = transactionStatus;
        this.authorizedAmount = authorizedAmount;
        this.transactionId = transactionId;
        this.merchantReceipt = merchantReceipt;
        this.customerReceipt = customerReceipt;
    }


    /**
     * As the constructor below, with no customer reference and no budget number.
     */
    public FinancialTransactionResult(
            int operationStatus, int transactionStatus, final int authorizedAmount,
            final String transactionId, final String merchantReceipt, final String customerReceipt,
            final String statusMessage, final String transactionType, final String financialStatus, final Integer requestAmount,
            final Integer gratuityAmount, Integer gratuityPercentage, final Integer totalAmount, final String currency,
            final String eftTransactionId, final String eftTimestamp,
            String authorisationCode, final String cvm, final String cardEntryType, final String cardSchemeName,
            final String errorMessage)
    {
        // Supplies null for customerReference and budgetNumber; toString later shows those two as
        // N/A.
        this(operationStatus, transactionStatus, authorizedAmount, transactionId, merchantReceipt, customerReceipt,
            statusMessage, transactionType, financialStatus, requestAmount, gratuityAmount, gratuityPercentage,
            totalAmount, currency, eftTransactionId, eftTimestamp, authorisationCode, cvm, cardEntryType,
            cardSchemeName, errorMessage, null, null);
    }

    public FinancialTransactionResult(
            int operationStatus, int transactionStatus, final int authorizedAmount,
            final String transactionId, final String merchantReceipt, final String customerReceipt,
            final String statusMessage, final String transactionType, final String financialStatus, final Integer requestAmount, 
            final Integer gratuityAmount, Integer gratuityPercentage, final Integer totalAmount, final String currency, 
            final String eftTransactionId, final String eftTimestamp,
            String authorisationCode, final String cvm, final String cardEntryType, final String cardSchemeName, 
            final String errorMessage, String customerReference, String budgetNumber
        )
    {
    	
    	// Delegation sets the six core values first, and the remaining fields are then assigned
    	// one by one. serialNumber, the battery data, applicationName and applicationVersion
    	// remain unset.
    	this(operationStatus, transactionStatus, authorizedAmount,
    	    transactionId, merchantReceipt, customerReceipt);
    	
       		// statusMessage is the inherited field, assigned directly because the delegated
       		// constructor's implicit superclass call left it null.
       		this.statusMessage = statusMessage;
       		this.transactionType = transactionType;
       		this.financialStatus = financialStatus;
       		this.requestAmount = requestAmount;
       		this.gratuityAmount = gratuityAmount;
       		this.gratuityPercentage = gratuityPercentage;
       		this.totalAmount = totalAmount;
       		this.currency = currency;
       		this.eftTransactionId = eftTransactionId;
       		this.eftTimestamp = eftTimestamp ;
       		this.authorisationCode = authorisationCode;
       		this.cvm = cvm;
       		this.cardEntryType = cardEntryType;
       		this.cardSchemeName = cardSchemeName;
       		this.errorMessage = errorMessage;
       		this.customerReference = customerReference;
       		this.budgetNumber = budgetNumber;
    }
        
    public int operationStatus;
    public int transactionStatus;
    /**
     * Declares its own type, which hides XMLCommandResult.type. No constructor here assigns it, so
     * it reads 0 unless set directly, and code holding this object as an XMLCommandResult sees the
     * other field.
     */
    public int type;
    /**
     * authorizedAmount is a primitive int and cannot be null, whereas requestAmount,
     * gratuityAmount, totalAmount and gratuityPercentage are Integer and stay null when a
     * constructor does not supply them.
     */
    public int authorizedAmount;
    public String transactionId;
    public String merchantReceipt;
    public String customerReceipt;
    public String transactionType;
    public String financialStatus;
    public Integer requestAmount;
    public Integer gratuityAmount;
    public Integer totalAmount;
    public Integer gratuityPercentage;
    public String currency;
    
    public String eftTransactionId;
    /**
     * No constructor here sets originalEftTransactionId, so it stays null unless assigned
     * directly.
     */
    public String originalEftTransactionId;
    public String eftTimestamp;
    public String authorisationCode;
    public String cvm;
    public String cardEntryType;
    public String cardSchemeName;
    public String errorMessage;
    
    public String customerReference;
    public String budgetNumber;
    
    public String applicationName;
    public String applicationVersion;
    

    /**
     * Appends each transaction field in a fixed order, and null String or Integer values print as
     * the word null. The inherited statusMessage, serialNumber and battery values are not
     * included.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("FinancialTransactionResult{");
        sb.append("operationStatus=").append(operationStatus);
        sb.append(", transactionStatus=").append(transactionStatus);
        sb.append(", type=").append(type);
        sb.append(", authorizedAmount=").append(authorizedAmount);
        sb.append(", currency='").append(currency).append('\'');
        sb.append(", transactionId='").append(transactionId).append('\'');
        sb.append(", merchantReceipt='").append(merchantReceipt).append('\'');
        sb.append(", customerReceipt='").append(customerReceipt).append('\'');
        sb.append(", transactionType='").append(transactionType).append('\'');
        sb.append(", financialStatus='").append(financialStatus).append('\'');
        sb.append(", requestAmount=").append(requestAmount);
        sb.append(", gratuityAmount=").append(gratuityAmount);
        sb.append(", gratuityPercentage=").append(gratuityPercentage);
        sb.append(", totalAmount=").append(totalAmount);
        sb.append(", eftTransactionId='").append(eftTransactionId).append('\'');
        sb.append(", originalEftTransactionId='").append(originalEftTransactionId).append('\'');
        sb.append(", eftTimestamp='").append(eftTimestamp).append('\'');
        sb.append(", authorisationCode='").append(authorisationCode).append('\'');
        sb.append(", cvm='").append(cvm).append('\'');
        sb.append(", cardEntryType='").append(cardEntryType).append('\'');
        sb.append(", cardSchemeName='").append(cardSchemeName).append('\'');
        sb.append(", errorMessage='").append(errorMessage).append('\'');
        // customerReference and budgetNumber print N/A when null, so a result built with the
        // 21-argument constructor shows customerReference='N/A', budgetNumber='N/A'.
        sb.append(", customerReference='").append(customerReference == null? "N/A" : customerReference).append('\'');
        sb.append(", budgetNumber='").append(budgetNumber == null? "N/A" : budgetNumber).append('\'');
        sb.append(", applicationName='").append(applicationName).append('\'');
        sb.append(", applicationVersion='").append(applicationVersion).append('\'');
        sb.append('}');
        return sb.toString();
    }

}
