/*
 * Runs the shop's checkout for order 5001 once per payment mode, from the review screen's
 * place-order button to the gateway screen it starts, and checks what that screen shows and what
 * the shop backend records. Each run writes the mode into the backend's order data, opens the
 * review, empties the queue of earlier starts, clicks, and builds the started screen by hand,
 * because Robolectric never launches it. Hosted-page gateways go through standIn(), which runs the
 * flow twice around a settle call. For Razorpay and PayPal the test calls the SDK callbacks or
 * feeds activity results directly.
 */
package com.almebex.app.lib.payment;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.almebex.app.lib.R;
import com.almebex.app.lib.checkout.CheckoutReviewActivity;
import com.almebex.app.lib.helper.SessionManager;
import com.almebex.app.lib.payment.ccavenue.CCAvenueActivity;
import com.almebex.app.lib.payment.googlepay.GooglePayActivity;
import com.almebex.app.lib.payment.paypal.PaypalAPIPaymentActivity;
import com.almebex.app.lib.payment.paytm.PaytmPaymentActivity;
import com.almebex.app.lib.payment.payu.PayuPaymentActivity;
import com.almebex.app.lib.payment.razorpay.RazorpayPaymentActivity;
import com.almebex.app.lib.start.ShopStart;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.paypal.android.sdk.payments.ProofOfPayment;
import com.razorpay.Checkout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.lang.reflect.Constructor;

import stubs.gateway.GatewayStandIn;
import stubs.shop.ShopBackend;

import static com.almebex.app.lib.start.ShopStart.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Each payment screen as the order review opens it, against the gateways (the test settles a payment or leaves it unpaid)
@RunWith(RobolectricTestRunner.class)
public class GatewayPaymentTest {

    /**
     * These are the texts the screen shows once the shop answers. assertRecorded expects PAID for
     * OrderConfirmation.PAID and FAILED for any other status, and both quote the number and amount
     * the backend holds for order 5001.
     */
    private static final String PAID = "Thank you! Order AB-5001 is confirmed, its payment of INR 2169.90 is received.",
            FAILED = "The payment of order AB-5001 failed, please try again.";

    /**
     * A new backend is started in setUp and stopped in tearDown, so each test sees unpaid order
     * data and no confirmation left by another test.
     */
    private ShopBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = ShopBackend.start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    // Reviews order 5001 to be paid by the mode, places it and opens the payment screen the review starts
    private <T extends Activity> T open(String mode, Class<T> screen) throws Exception {
        // The mode is written before the review is built, so the review loads the order with it;
        // the mode alone decides which payment screen the review starts.
        backend.data.getJSONObject("orders").getJSONObject("5001").put("payment_mode_id", mode);
        CheckoutReviewActivity review = Robolectric.buildActivity(CheckoutReviewActivity.class,
                ShopStart.checkout(RuntimeEnvironment.getApplication(), backend, "5001")).setup().get();
        assertTrue(await(() -> ((TextView) review.findViewById(R.id.txtNetAmount)).length() > 0));
        while (shadowOf(review).getNextStartedActivity() != null) ; // those the gateways' clients started before
        review.findViewById(R.id.btnPlaceOrder).performClick();
        assertTrue(await(() -> shadowOf(review).peekNextStartedActivity() != null));
        Intent next = shadowOf(review).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).create().get(); // the gateways answer on the main looper's next turns
    }

    private static String status(Activity screen) {
        return ((TextView) screen.findViewById(R.id.txtOrderStatus)).getText().toString();
    }

    // The shop records the order's payment with the status and reference, and the screen shows the shop's answer
    private void assertRecorded(Activity screen, String status, String reference) throws Exception {
        String message = status.equals(OrderConfirmation.PAID) ? PAID : FAILED;
        // await polls until the shop's answer replaces the screen's prompt, and only then is the
        // backend's confirmation read, so it is never read before it is written.
        assertTrue(await(() -> message.equals(status(screen))));
        JSONObject confirmation = backend.confirmation("5001");
        assertEquals(status, confirmation.getString("payment_status"));
        assertEquals(reference, confirmation.getString("transaction_reference"));
    }

    /**
     * Runs one mode twice. The first run has nothing settled, so the screen shows its prompt and
     * the shop records FAILED with an empty reference. After GatewayStandIn.settle, a second
     * review records PAID with reference TXN plus the mode, e.g. TXN-9 for PayU. The settle call
     * has to come between the two runs.
     */
    private void standIn(String mode, Class<? extends Activity> screen, String shown) throws Exception {
        Activity unpaid = open(mode, screen);
        assertEquals(shown, status(unpaid));
        assertRecorded(unpaid, OrderConfirmation.FAILED, "");
        GatewayStandIn.settle("AB-5001", "TXN-" + mode);
        Activity paid = open(mode, screen);
        assertRecorded(paid, OrderConfirmation.PAID, "TXN-" + mode);
    }

    @Test
    public void ccavenue() throws Exception {
        standIn("8", CCAvenueActivity.class, "Pay INR 2169.90");
    }

    @Test
    public void payu() throws Exception {
        standIn("9", PayuPaymentActivity.class, "Pay 2169.90");
    }

    @Test
    public void googlePay() throws Exception {
        standIn("29", GooglePayActivity.class, "Pay INR 2169.90");
    }

    @Test
    public void paytmFetchesTheOrderFromTheShop() throws Exception {
        // Paytm's screen starts with Please Wait rather than an amount prompt.
        standIn("7", PaytmPaymentActivity.class, "Please Wait");

        // Stores a cart for order 5001 in the session preferences. The Paytm screen is then opened
        // directly with only the shop URL, customer and preference name, without the review.
        new SessionManager(RuntimeEnvironment.getApplication(), ShopStart.PREF_NAME).setCart("cart-old", "5001", "1");
        Activity screen = Robolectric.buildActivity(PaytmPaymentActivity.class, new Intent()
                .putExtra("webUrl", backend.url()).putExtra("customerId", "101").putExtra("prefName", ShopStart.PREF_NAME)).setup().get();
        // The screen ends on the expired-cart text, while the shop's confirmation for 5001 stays
        // PAID from the settled run above.
        assertTrue(await(() -> status(screen).startsWith("Your cart session has expired")));
        assertEquals(OrderConfirmation.PAID, backend.confirmation("5001").getString("payment_status"));
    }

    @Test
    public void razorpay() throws Exception {
        RazorpayPaymentActivity screen = open("13", RazorpayPaymentActivity.class);
        assertEquals("Pay INR 2169.90", status(screen));
        // The Razorpay checkout is started for a result but never built. The test plays its answer
        // by calling the screen's callbacks directly.
        assertEquals("com.razorpay.CheckoutActivity", shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());
        screen.onPaymentError(Checkout.PAYMENT_CANCELED, "Payment cancelled");
        // A failure is recorded with the error code and its description, joined by a space, as the
        // reference.
        assertRecorded(screen, OrderConfirmation.FAILED, Checkout.PAYMENT_CANCELED + " Payment cancelled");

        screen = open("13", RazorpayPaymentActivity.class);
        screen.onPaymentSuccess("pay_T13");
        assertRecorded(screen, OrderConfirmation.PAID, "pay_T13");
    }

    @Test
    public void paypal() throws Exception {
        Activity screen = open("1", PaypalAPIPaymentActivity.class);
        assertEquals("Pay INR 2169.90", status(screen));
        assertEquals(PayPalService.class.getName(), shadowOf(screen).getNextStartedService().getComponent().getClassName());
        IntentForResult payment = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(PaymentActivity.class.getName(), payment.intent.getComponent().getClassName());
        // A cancelled result with no data must be recorded as FAILED with an empty reference.
        shadowOf(screen).receiveResult(payment.intent, Activity.RESULT_CANCELED, null);
        assertRecorded(screen, OrderConfirmation.FAILED, "");

        screen = open("1", PaypalAPIPaymentActivity.class);
        payment = shadowOf(screen).getNextStartedActivityForResult();
        // PayPal's own screen makes the confirmation: its constructors are not public
        Constructor<ProofOfPayment> proof = ProofOfPayment.class.getDeclaredConstructor(String.class, String.class, String.class, String.class, String.class);
        Constructor<PaymentConfirmation> confirmation = PaymentConfirmation.class.getDeclaredConstructor(String.class, PayPalPayment.class, ProofOfPayment.class);
        proof.setAccessible(true);
        confirmation.setAccessible(true);
        // The payment carried in the started intent is reused, so the confirmation matches what
        // the screen asked for. Every proof field is PAY-1, so whichever field the screen reads as
        // the reference, PAY-1 is what gets recorded.
        PaymentConfirmation paid = confirmation.newInstance(PayPalConfiguration.ENVIRONMENT_PRODUCTION,
                payment.intent.getParcelableExtra(PaymentActivity.EXTRA_PAYMENT), proof.newInstance("PAY-1", "PAY-1", "PAY-1", "PAY-1", "PAY-1"));
        shadowOf(screen).receiveResult(payment.intent, Activity.RESULT_OK, new Intent().putExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION, paid));
        assertRecorded(screen, OrderConfirmation.PAID, "PAY-1");
    }
}
