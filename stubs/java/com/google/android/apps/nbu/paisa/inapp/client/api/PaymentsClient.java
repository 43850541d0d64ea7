/*
 * Stand-in for the Google Pay in-app client's payments client (not served by Maven Central; Google Pay is a billing
 * service, not rebuilt). It takes no payment: the activity that asks gets RESULT_CANCELED for its request code, unless a
 * test's own call (answer) has set the next answer; RESULT_OK carries the request's transaction ids as payment data.
 */
package com.google.android.apps.nbu.paisa.inapp.client.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.lang.reflect.Method;

public class PaymentsClient {

    private static int nextResult = Activity.RESULT_CANCELED;

    /** A test's own call: the result code the next payment request is answered with */
    public static void answer(int resultCode) {
        nextResult = resultCode;
    }

    /** Asks for the payment of the request (JSON text) and answers the activity's onActivityResult(requestCode, ...) */
    public void loadPaymentData(Activity activity, String paymentRequestJson, int requestCode) throws Exception {
        // The real client opens Google Pay for the customer to approve; this stub shows nothing
        // and posts the preset result, reset to RESULT_CANCELED, to onActivityResult.
        int resultCode = nextResult;
        nextResult = Activity.RESULT_CANCELED;
        Intent data = new Intent();
        if (resultCode == Activity.RESULT_OK) {
            JSONObject ids = new JSONObject(paymentRequestJson).getJSONArray("allowedPaymentMethods").getJSONObject(0).getJSONObject("parameters");
            data.putExtra(WalletUtils.PAYMENT_DATA, new JSONObject().put("transactionId", ids.optString("transactionId"))
                    .put("transactionReferenceId", ids.optString("transactionReferenceId")).toString());
        }
        Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        result.setAccessible(true);
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                result.invoke(activity, requestCode, resultCode, data);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
