/*
 * As soon as the screen is created, confirms the cart's order as pending with payment mode id "4"
 * and no reference, then shows the shop's answer on the order status layout.
 */
package com.almebex.app.lib.payment;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

// Cash on delivery: the order is placed now, paid on delivery
public class CashonDeliveryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OrderConfirmation.show(this, "4", OrderConfirmation.PENDING, null);
    }
}
