package com.mellalix.payment.kit;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The kit's entry screen; PWEStaticDataModel.topActivityCoup holds it while it is open.
 */
public class PWECouponsActivity extends AppCompatActivity {

    /** Stops the payment session timer. */
    public void stopSessionTimer() {
    }

    /** Ends the payment with the session timeout. */
    public void setTimoutResult() {
    }
}
