/*
 * Enums for loader dialog kinds and for transaction status names compared against txStatus.
 */
package com.dorlera.cashfreesdk.utils;

public class Constants {

    public enum DialogType {
        DLG_EXP_CANCEL,
        DLG_EXP_VERIFY
    }

    public enum TransactionStatus {
        SUCCESS,
        FAILURE,
        FAILED,
        CANCELLED
    }
}
