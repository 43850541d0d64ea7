/*
 * Builds Razorpay checkout options from the launching Intent and opens the checkout. Razorpay then
 * answers through the PaymentResultListener methods, and both of them end in
 * OrderConfirmation.show with code "13".
 */
package com.almebex.app.lib.payment.razorpay;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.almebex.app.lib.payment.OrderConfirmation;
import com.razorpay.Checkout;
import com.razorpay.PaymentResultListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;

// Razorpay: its checkout takes the payment (in paise) of the order the shop created at Razorpay, with the key the manifest
// gives (com.razorpay.ApiKey)
public class RazorpayPaymentActivity extends AppCompatActivity implements PaymentResultListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        OrderConfirmation.showAmount(this, in.getStringExtra("currencyCode"), in.getStringExtra("amount"));
        try {
            // amount moves to the smallest unit by shifting the point two places, so "499.5"
            // becomes 49950. intValue truncates any further decimals, so 499.555 becomes 49955.
            JSONObject options = new JSONObject().put("name", in.getStringExtra("companyName"))
                    .put("description", "Order " + in.getStringExtra("orderId"))
                    .put("order_id", in.getStringExtra("razorpayOrderId"))
                    .put("currency", in.getStringExtra("currencyCode"))
                    .put("amount", new BigDecimal(in.getStringExtra("amount")).movePointRight(2).intValue())
                    .put("prefill", new JSONObject().put("email", in.getStringExtra("email")).put("contact", in.getStringExtra("phone")));
            new Checkout().open(this, options);
        } catch (JSONException e) {
            // Bad options are reported like a checkout error with INVALID_OPTIONS, so the order
            // still gets a FAILED confirmation.
            onPaymentError(Checkout.INVALID_OPTIONS, String.valueOf(e));
        }
    }

    @Override
    public void onPaymentSuccess(String razorpayPaymentId) {
        OrderConfirmation.show(this, "13", OrderConfirmation.PAID, razorpayPaymentId);
    }

    @Override
    public void onPaymentError(int code, String response) {
        // The reference joins Razorpay's error code and its response text with a space.
        OrderConfirmation.show(this, "13", OrderConfirmation.FAILED, code + " " + response);
    }
}
