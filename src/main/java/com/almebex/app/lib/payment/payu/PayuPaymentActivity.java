/*
 * Shows the amount, then starts PayuPayment with the merchant key, salt, pay mode, transaction and
 * customer extras, confirming the order with code "9" when it answers.
 */
package com.almebex.app.lib.payment.payu;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.almebex.app.lib.payment.OrderConfirmation;

import stubs.payu.PayuPayment;

// PayUmoney: takes the order's payment (transactionId) for the store's merchant key
public class PayuPaymentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        // No currencyCode extra is read, so null is passed as the display currency.
        OrderConfirmation.showAmount(this, null, in.getStringExtra("transactionAmount"));
        PayuPayment.start(this, in.getStringExtra("merchantKey"), in.getStringExtra("transactionSalt"), in.getStringExtra("payMode"),
                in.getStringExtra("transactionId"), in.getStringExtra("transactionAmount"), in.getStringExtra("customerName"),
                in.getStringExtra("customerEmail"), in.getStringExtra("customerPhone"), new PayuPayment.Callback() {
                    @Override
                    public void onAnswer(boolean paid, String reference) {
                        // paid picks PAID or FAILED, and the reference is passed either way.
                        OrderConfirmation.show(PayuPaymentActivity.this, "9", paid ? OrderConfirmation.PAID : OrderConfirmation.FAILED, reference);
                    }
                });
    }
}
