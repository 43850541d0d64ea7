/* Stand-in for the Google Pay in-app client's result reader (see PaymentsClient, the stand-in that answers) */
package com.google.android.apps.nbu.paisa.inapp.client.api;

import android.content.Intent;

public class WalletUtils {

    static final String PAYMENT_DATA = "paymentData";

    /** The payment data (JSON text) of a RESULT_OK answer */
    public static String getPaymentDataFromIntent(Intent data) {
        return data.getStringExtra(PAYMENT_DATA);
    }
}
