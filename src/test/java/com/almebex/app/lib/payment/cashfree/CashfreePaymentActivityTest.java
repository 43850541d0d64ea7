/*
 * Pays order 5001 by mode 30 through the shop's Cashfree screen and the SDK's web checkout,
 * against a gateway server started for each test with its own app id and secret. checkout() builds
 * each screen from the intent the previous one started. page() reaches the JavaScript interface
 * the SDK gave its WebView, and result() carries the SDK's result back to the shop's screen and
 * reads what the backend recorded. The tests vary only what the gateway holds or does: settled,
 * failed, never settled, cancelled by back, or refusing.
 */
package com.almebex.app.lib.payment.cashfree;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.almebex.app.lib.R;
import com.almebex.app.lib.checkout.CheckoutReviewActivity;
import com.almebex.app.lib.start.ShopStart;
import com.dorlera.cashfreesdk.checkout.CashfreeWebCheckoutActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import stubs.cashfree.CashfreeGateway;
import stubs.shop.ShopBackend;

import static com.almebex.app.lib.start.ShopStart.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CashfreePaymentActivityTest {

    private ShopBackend backend;
    private CashfreeGateway gateway;
    private CashfreePaymentActivity shop;
    /**
     * This is the request the shop's screen made for the SDK checkout. result() passes its intent
     * back through receiveResult so the shop's onActivityResult sees its own request.
     */
    private ShadowActivity.IntentForResult checkout;

    @Before
    public void setUp() throws Exception {
        backend = ShopBackend.start();
        backend.data.getJSONObject("orders").getJSONObject("5001").put("payment_mode_id", "30");
        gateway = CashfreeGateway.start("cf-app-test", "cf-secret-test");
        // Set before any screen is built and cleared in tearDown, so this test's gateway URL never
        // reaches later tests in the same process.
        System.setProperty("cashfree.gateway.PROD", gateway.url());
    }

    @After
    public void tearDown() {
        System.clearProperty("cashfree.gateway.PROD");
        gateway.stop();
        backend.stop();
    }

    /** Review, place order, the shop's Cashfree screen, and the SDK checkout screen it starts for a result */
    private CashfreeWebCheckoutActivity checkout() throws Exception {
        CheckoutReviewActivity review = Robolectric.buildActivity(CheckoutReviewActivity.class,
                ShopStart.checkout(RuntimeEnvironment.getApplication(), backend, "5001")).setup().get();
        assertTrue(await(() -> ((TextView) review.findViewById(R.id.txtNetAmount)).length() > 0));
        review.findViewById(R.id.btnPlaceOrder).performClick();
        assertTrue(await(() -> shadowOf(review).peekNextStartedActivity() != null));
        shop = Robolectric.buildActivity(CashfreePaymentActivity.class, shadowOf(review).getNextStartedActivity()).setup().get();
        checkout = shadowOf(shop).getNextStartedActivityForResult();
        // The amount reaches the SDK as the string 2169.90, with both decimals kept.
        assertEquals("2169.90", checkout.intent.getStringExtra("orderAmount"));
        // Robolectric does not start the SDK's screen, so it is built from the intent the shop's
        // screen asked to start.
        return Robolectric.buildActivity(CashfreeWebCheckoutActivity.class, checkout.intent).setup().get();
    }

    /** The SDK screen once the gateway's page is loaded, as the page calls it */
    private static CashfreeWebCheckoutActivity page(CashfreeWebCheckoutActivity sdk) throws Exception {
        WebView web = (WebView) ((ViewGroup) sdk.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(await(() -> shadowOf(web).getLastLoadedUrl() != null));
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("checkout/pay?transactionId="));
        // The object registered as CashfreeCheckout is the SDK activity itself, so calling its
        // methods does what the loaded page would do.
        return (CashfreeWebCheckoutActivity) shadowOf(web).getJavascriptInterface("CashfreeCheckout");
    }

    /** The SDK's result, handed back to the shop's screen; then the shop's recorded confirmation */
    private Intent result(CashfreeWebCheckoutActivity sdk, String txStatus, String shopStatus) throws Exception {
        assertTrue(await(sdk::isFinishing));
        Intent result = shadowOf(sdk).getResultIntent();
        assertEquals(txStatus, result.getStringExtra("txStatus"));
        shadowOf(shop).receiveResult(checkout.intent, shadowOf(sdk).getResultCode(), result);
        TextView status = shop.findViewById(R.id.txtOrderStatus);
        // The confirmation and the screen's answer arrive separately, so both are awaited before
        // either is checked.
        assertTrue(await(() -> backend.confirmation("5001") != null && !status.getText().toString().equals("Please Wait")));
        JSONObject confirmation = backend.confirmation("5001");
        assertEquals("30", confirmation.getString("payment_mode_id"));
        assertEquals(shopStatus, confirmation.getString("payment_status"));
        return result;
    }

    @Test
    public void aSettledPaymentComesBackSuccessAndTheShopRecordsIt() throws Exception {
        CashfreeWebCheckoutActivity sdk = checkout();
        page(sdk);
        // The gateway holds the order as PENDING once the page has loaded. Settling it only
        // afterwards means the SDK learns the outcome when onPaymentDone is called.
        assertEquals("PENDING", gateway.status("AB-5001"));
        gateway.settle("AB-5001", "SUCCESS", "Payment received");
        page(sdk).onPaymentDone();
        Intent result = result(sdk, "SUCCESS", "paid");
        assertEquals("2169.90", result.getStringExtra("orderAmount"));
        // The SDK's reference id is what the shop stores as the transaction reference.
        assertEquals(result.getStringExtra("referenceId"), backend.confirmation("5001").getString("transaction_reference"));
        assertEquals("Thank you! Order AB-5001 is confirmed, its payment of INR 2169.90 is received.",
                ((TextView) shop.findViewById(R.id.txtOrderStatus)).getText().toString());
    }

    @Test
    public void aFailedPaymentComesBackFailedWithItsMessage() throws Exception {
        CashfreeWebCheckoutActivity sdk = checkout();
        page(sdk);
        gateway.settle("AB-5001", "FAILED", "Card declined by the issuer");
        page(sdk).onPaymentDone();
        assertEquals("Card declined by the issuer", result(sdk, "FAILED", "failed").getStringExtra("txMsg"));
    }

    @Test
    public void aPendingPaymentIsVerifiedAgainAndAfterTheLastRetryCancelled() throws Exception {
        CashfreeWebCheckoutActivity sdk = checkout();
        page(sdk).onPaymentDone();
        // Nothing is settled, so the SDK keeps verifying. Each poll moves the main looper's clock
        // on by 500 ms, so its delayed retries run without real waiting.
        assertTrue(await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return sdk.isFinishing();
        }));
        // The test fixes the count at six verify calls, with a cancel as the last call, which
        // leaves the order CANCELLED.
        assertEquals(6, gateway.calls.stream().filter("api/order/verify"::equals).count());
        assertEquals("api/order/cancel", gateway.calls.get(gateway.calls.size() - 1));
        assertEquals("CANCELLED", gateway.status("AB-5001"));
        result(sdk, "CANCELLED", "failed");
    }

    @Test
    public void backWithConfirmationCancelsThePayment() throws Exception {
        CashfreeWebCheckoutActivity sdk = checkout();
        page(sdk);
        sdk.onBackPressed();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the dialog cancels the order at the gateway and ends the SDK with CANCELLED,
        // which the shop records as failed.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        result(sdk, "CANCELLED", "failed");
        assertEquals("CANCELLED", gateway.status("AB-5001"));
    }

    @Test
    public void aGatewayErrorEndsFailed() throws Exception {
        // Mode 30's stored value2 no longer matches the secret the gateway was started with, so
        // the gateway refuses. The SDK ends FAILED with the gateway's message, and no order exists
        // at the gateway.
        backend.data.getJSONObject("payment_modes").getJSONObject("30").getJSONObject("info").put("value2", "cf-secret-old");
        assertEquals("Invalid appId or secretKey", result(checkout(), "FAILED", "failed").getStringExtra("txMsg"));
        assertNull(gateway.status("AB-5001"));

        // With the gateway stopped, a new checkout gets no answer and the SDK ends FAILED with its
        // generic message.
        gateway.stop();
        assertEquals("Unable to process request.", result(checkout(), "FAILED", "failed").getStringExtra("txMsg"));
    }
}
