/*
 * Shows the amount, then passes the merchant, gateway, currency, amount and order extras to
 * GooglePayPayment, and confirms the order when its callback answers.
 */
package com.almebex.app.lib.payment.googlepay;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.almebex.app.lib.payment.OrderConfirmation;

import stubs.googlepay.GooglePayPayment;

// Google Pay: takes the order's payment as a token for the store's payment gateway
public class GooglePayActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        // The displayed amount comes from the same currencyCode and amount extras that are charged
        // below.
        OrderConfirmation.showAmount(this, in.getStringExtra("currencyCode"), in.getStringExtra("amount"));
        GooglePayPayment.start(this, in.getStringExtra("merchantId"), in.getStringExtra("merchantName"), in.getStringExtra("gatewayName"),
                in.getStringExtra("gatewayMerchantId"), in.getStringExtra("currencyCode"), in.getStringExtra("amount"),
                in.getStringExtra("orderId"), new GooglePayPayment.Callback() {
                    @Override
                    public void onAnswer(boolean paid, String reference) {
                        // Both outcomes use code "29", and the reference is passed either way.
                        OrderConfirmation.show(GooglePayActivity.this, "29", paid ? OrderConfirmation.PAID : OrderConfirmation.FAILED, reference);
                    }
                });
    }
}
