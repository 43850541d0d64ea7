/*
 * Relays the order's payment params to the SDK's web checkout and turns its answer into an order
 * confirmation. onCreate copies the nine String extras across, and onActivityResult reads txStatus
 * plus either referenceId or txMsg from the reply.
 */
package com.almebex.app.lib.payment.cashfree;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.almebex.app.lib.payment.OrderConfirmation;
import com.dorlera.cashfreesdk.checkout.CashfreeWebCheckoutActivity;
import com.dorlera.cashfreesdk.utils.Constants.TransactionStatus;

// Cashfree: pays through the payment SDK's checkout screen, then confirms the order with its txStatus
public class CashfreePaymentActivity extends AppCompatActivity {

    private static final String[] PAYMENT_PARAMS = {"appId", "secretKey", "orderId", "orderAmount", "orderNote",
            "currencyCode", "customerName", "customerPhone", "customerEmail"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs only on a fresh start. After recreation the checkout is already running and its
        // result still arrives, so starting it again would open a second one.
        if (savedInstanceState == null) {
            Intent checkout = new Intent(this, CashfreeWebCheckoutActivity.class);
            for (String key : PAYMENT_PARAMS) {
                checkout.putExtra(key, getIntent().getStringExtra(key));
            }
            startActivityForResult(checkout, 30);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A missing data Intent becomes an empty one, so a cancelled checkout reads txStatus as
        // null and counts as failed.
        Intent result = data == null ? new Intent() : data;
        // The match ignores case, so "success" and "SUCCESS" both count as paid.
        boolean paid = TransactionStatus.SUCCESS.name().equalsIgnoreCase(result.getStringExtra("txStatus"));
        // referenceId is preferred; without it the gateway's txMsg is shown instead.
        OrderConfirmation.show(this, "30", paid ? OrderConfirmation.PAID : OrderConfirmation.FAILED,
                result.hasExtra("referenceId") ? result.getStringExtra("referenceId") : result.getStringExtra("txMsg"));
    }
}
