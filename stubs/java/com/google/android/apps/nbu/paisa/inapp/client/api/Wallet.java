/* Stand-in for the Google Pay in-app client's entry point (see PaymentsClient, the stand-in that answers) */
package com.google.android.apps.nbu.paisa.inapp.client.api;

public class Wallet {

    public static PaymentsClient getPaymentsClient() {
        return new PaymentsClient();
    }
}
