/*
 * As soon as the screen is created, confirms the cart's order as pending with payment mode id "3"
 * and no reference, then shows the shop's answer on the order status layout.
 */
package com.almebex.app.lib.payment;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

// Bank transfer: the order is placed now, its payment is awaited
public class BankTransferActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OrderConfirmation.show(this, "3", OrderConfirmation.PENDING, null);
    }
}
