/*
 * Configures the PayPal SDK from the launching Intent, starts its PayPalService and opens its
 * PaymentActivity for the order. The confirmation that comes back becomes a PAID or FAILED order
 * confirmation under code "1". The same config object goes to both the service and the payment
 * screen, and onDestroy stops the service that onCreate started.
 */
package com.almebex.app.lib.payment.paypal;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.almebex.app.lib.payment.OrderConfirmation;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.paypal.android.sdk.payments.ShippingAddress;

import java.math.BigDecimal;

// PayPal: a single payment of the order to the store's PayPal app (clientId), sent to the billing address;
// the payment id is the proof the shop verifies with PayPal
public class PaypalAPIPaymentActivity extends AppCompatActivity {

    /**
     * Request code for PayPal's payment screen.
     */
    private static final int REQUEST_PAYMENT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        String currencyCode = in.getStringExtra("currencyCode"), amount = in.getStringExtra("amount"), orderId = in.getStringExtra("orderId");
        OrderConfirmation.showAmount(this, currencyCode, amount);
        // Production environment; the customer email only pre-fills PayPal's login.
        PayPalConfiguration config = new PayPalConfiguration().environment(PayPalConfiguration.ENVIRONMENT_PRODUCTION)
                .clientId(in.getStringExtra("clientId")).defaultUserEmail(in.getStringExtra("customerEmail"))
                .merchantPrivacyPolicyUri(Uri.parse(in.getStringExtra("privUrl")))
                .merchantUserAgreementUri(Uri.parse(in.getStringExtra("termUrl")));
        startService(new Intent(this, PayPalService.class).putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config));
        // new BigDecimal(amount) needs a plain decimal string such as "12.50"; a null or malformed
        // amount throws before the payment screen opens. orderId serves both as the "Order
        // 42"-style description and as the invoice number.
        PayPalPayment payment = new PayPalPayment(new BigDecimal(amount), currencyCode, "Order " + orderId, PayPalPayment.PAYMENT_INTENT_SALE)
                .invoiceNumber(orderId).providedShippingAddress(new ShippingAddress()
                        .recipientName(in.getStringExtra("customerFirstName") + " " + in.getStringExtra("customerLastName"))
                        .line1(in.getStringExtra("customerAddress")).city(in.getStringExtra("customerCity"))
                        .state(in.getStringExtra("customerState")).postalCode(in.getStringExtra("postalCode"))
                        .countryCode(in.getStringExtra("countryCode")));
        startActivityForResult(new Intent(this, PaymentActivity.class).putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config)
                .putExtra(PaymentActivity.EXTRA_PAYMENT, payment), REQUEST_PAYMENT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK with a data Intent carrying a confirmation counts as paid. A cancel, an
        // invalid payment or a missing extra all take the failure branch.
        PaymentConfirmation confirmation = resultCode == RESULT_OK && data != null
                ? data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION) : null;
        if (confirmation != null) {
            // The payment id from the proof of payment is the reference the order is confirmed
            // with.
            OrderConfirmation.show(this, "1", OrderConfirmation.PAID, confirmation.getProofOfPayment().getPaymentId());
        } else {
            // No reference exists on failure, so null is passed.
            OrderConfirmation.show(this, "1", OrderConfirmation.FAILED, null);
        }
    }

    @Override
    protected void onDestroy() {
        // Paired with startService in onCreate, so the PayPal service does not outlive this
        // screen.
        stopService(new Intent(this, PayPalService.class));
        super.onDestroy();
    }
}
