/*
 * Maps numeric transaction type and status codes to localized labels taken by index from
 * string-array resources.
 */
package com.braberix.headstart.android;

import android.content.Context;

import com.braberix.headstart.R;

public class TranslationHelper {

    public static final String getTypeDescription(Context ctx, int type) {
        String typeDesc = null;
        try {
            // A code outside the array bounds throws, and the catch falls back to entry 0; with a
            // five-entry array, type 7 yields entry 0.
            typeDesc = ctx.getResources().getStringArray(R.array.transaction_types)[type];
        } catch (Exception e) {
            // Type not found
            typeDesc = ctx.getResources().getStringArray(R.array.transaction_types)[0];
        }
        return typeDesc;
    }


    public static final String getTransactionStatusDescription(Context ctx, int status) {
        String statusDesc = null;
        try {
            // Status codes use the same index lookup and the same entry-0 fallback.
            statusDesc = ctx.getResources().getStringArray(R.array.transaction_statuses)[status];
        } catch (Exception e) {
            // Status not found
            statusDesc = ctx.getResources().getStringArray(R.array.transaction_statuses)[0];
        }
        return statusDesc;
    }
}
