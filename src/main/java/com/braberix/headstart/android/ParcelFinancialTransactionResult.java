/*
 * Carries a FinancialTransactionResult through a Parcel. The Creator's writeToParcel emits four
 * ints, then strings and nullable Integer values in a fixed sequence. createFromParcel reads them
 * back in exactly that sequence before rebuilding the result through its constructor. Adding or
 * reordering a field means changing both methods the same way, or every later value is read into
 * the wrong variable.
 */
package com.braberix.headstart.android;

import android.os.Parcel;
import android.os.Parcelable;

import com.braberix.headstart.api.FinancialTransactionResult;

public class ParcelFinancialTransactionResult implements Parcelable {

    public static final Creator CREATOR = new Creator();
    private FinancialTransactionResult result;

    public ParcelFinancialTransactionResult(FinancialTransactionResult res) {
        this.result = res;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        CREATOR.writeToParcel(this, parcel, i);
    }

    public FinancialTransactionResult getResult(){
        return result;
    }

    public static class Creator implements android.os.Parcelable.Creator<ParcelFinancialTransactionResult> {

        @Override
        public ParcelFinancialTransactionResult createFromParcel(Parcel parcel) {

            int operationStatus = parcel.readInt();
            int transactionStatus = parcel.readInt();
            // The type code travels third, between the two status ints and the authorized amount,
            // matching the writer.
            int type = parcel.readInt();
            int authorizedAmount = parcel.readInt();
            String currency = parcel.readString();
            String transactionId = parcel.readString();
            String merchantReceipt = parcel.readString();
            String customerReceipt = parcel.readString();
            String statusMessage = parcel.readString();

            String transactionType = parcel.readString();
            String financialStatus = parcel.readString();

            // readValue with a null class loader is enough for boxed Integers and returns null
            // when a null was written, so these amounts may be absent.
            Integer requestAmount = (Integer) parcel.readValue(null);

            Integer gratuityAmount = (Integer) parcel.readValue(null);
            Integer gratuityPercentage = (Integer) parcel.readValue(null);
            Integer totalAmount = (Integer) parcel.readValue(null);

            String eftTransactionId = parcel.readString();
            String eftTimestamp = parcel.readString();
            String authorisationCode = parcel.readString();
            String cvmData = parcel.readString();
            String cardEntryType = parcel.readString();
            String cardScheme = parcel.readString();
            String errorMessage = parcel.readString();

            String customerReference = parcel.readString();
            String budgetNumber = parcel.readString();

            // The constructor takes the values in its own argument order, which differs from the
            // parcel order; currency, for example, is read fifth but passed after totalAmount.
            FinancialTransactionResult res =  new FinancialTransactionResult(operationStatus, transactionStatus, authorizedAmount,
                    transactionId, merchantReceipt, customerReceipt, statusMessage, transactionType, financialStatus,
                    requestAmount, gratuityAmount, gratuityPercentage, totalAmount, currency,
                    eftTransactionId, eftTimestamp, authorisationCode, cvmData, cardEntryType, cardScheme,
                    errorMessage, customerReference, budgetNumber );

            // type is not among the constructor arguments, so it is assigned on the field after
            // construction.
            res.type = type;
            res.currency = currency;

            return new ParcelFinancialTransactionResult(res);
        }

        /**
         * Each write here must line up with the read at the same position in createFromParcel.
         */
        public void writeToParcel(ParcelFinancialTransactionResult parcelable, Parcel parcel, int i) {
            parcel.writeInt(parcelable.result.operationStatus);
            parcel.writeInt(parcelable.result.transactionStatus);
            parcel.writeInt(parcelable.result.type);
            parcel.writeInt(parcelable.result.authorizedAmount);
            parcel.writeString(parcelable.result.currency);
            parcel.writeString(parcelable.result.transactionId);
            parcel.writeString(parcelable.result.merchantReceipt);
            parcel.writeString(parcelable.result.customerReceipt);
            parcel.writeString(parcelable.result.statusMessage);

            parcel.writeString(parcelable.result.transactionType);
            parcel.writeString(parcelable.result.financialStatus);
            // writeValue rather than writeInt keeps null for these Integer fields, because
            // writeInt would unbox and throw on null.
            parcel.writeValue(parcelable.result.requestAmount);
            parcel.writeValue(parcelable.result.gratuityAmount);
            parcel.writeValue(parcelable.result.gratuityPercentage);
            parcel.writeValue(parcelable.result.totalAmount);
            parcel.writeString(parcelable.result.eftTransactionId);
            parcel.writeString(parcelable.result.eftTimestamp);
            parcel.writeString(parcelable.result.authorisationCode);
            // The cvm field is read back into the cvmData variable and passed to the constructor
            // in that slot.
            parcel.writeString(parcelable.result.cvm);
            parcel.writeString(parcelable.result.cardEntryType);
            parcel.writeString(parcelable.result.cardSchemeName);
            parcel.writeString(parcelable.result.errorMessage);
            parcel.writeString(parcelable.result.customerReference);
            parcel.writeString(parcelable.result.budgetNumber);
        }

        @Override
        public ParcelFinancialTransactionResult[] newArray(int i) {
            return new ParcelFinancialTransactionResult[i];
        }
    }
}
