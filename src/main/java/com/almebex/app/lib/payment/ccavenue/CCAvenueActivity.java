/*
 * Shows the amount, then hands the merchant, access code, order, currency and amount extras to
 * CCAvenuePayment, and confirms the order when its callback answers.
 */
package com.almebex.app.lib.payment.ccavenue;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.almebex.app.lib.payment.OrderConfirmation;

import stubs.ccavenue.CCAvenuePayment;

// CCAvenue: takes the order's payment for the store's merchant
public class CCAvenueActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        // The displayed amount and the charged amount come from the same currencyCode and amount
        // extras.
        OrderConfirmation.showAmount(this, in.getStringExtra("currencyCode"), in.getStringExtra("amount"));
        CCAvenuePayment.start(this, in.getStringExtra("merchantId"), in.getStringExtra("accessCode"), in.getStringExtra("orderId"),
                in.getStringExtra("currencyCode"), in.getStringExtra("amount"), new CCAvenuePayment.Callback() {
                    @Override
                    public void onAnswer(boolean paid, String reference) {
                        // Every outcome uses code "8"; a failure still passes its reference along.
                        OrderConfirmation.show(CCAvenueActivity.this, "8", paid ? OrderConfirmation.PAID : OrderConfirmation.FAILED, reference);
                    }
                });
    }
}
