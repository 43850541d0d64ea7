/*
 * Robolectric tests of the checkout review screen against ShopBackend. Each test seeds an order
 * through ShopStart.checkout, builds the screen and waits with ShopStart.await for the backend's
 * reply. It then checks the figures shown, the OTP gate, or which payment screen the place-order
 * button starts and with what extras. Tests also read and change backend state: its order data,
 * the generated OTP, the list of endpoints called and the recorded confirmations.
 */
package com.almebex.app.lib.checkout;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.almebex.app.lib.R;
import com.almebex.app.lib.app.AppConfig;
import com.almebex.app.lib.helper.SessionManager;
import com.almebex.app.lib.payment.BankTransferActivity;
import com.almebex.app.lib.payment.CashonDeliveryActivity;
import com.almebex.app.lib.payment.cashfree.CashfreePaymentActivity;
import com.almebex.app.lib.payment.ccavenue.CCAvenueActivity;
import com.almebex.app.lib.payment.googlepay.GooglePayActivity;
import com.almebex.app.lib.payment.mellalix.MellalixPaymentActivity;
import com.almebex.app.lib.payment.paypal.PaypalAPIPaymentActivity;
import com.almebex.app.lib.payment.paytm.PaytmPaymentActivity;
import com.almebex.app.lib.payment.payu.PayuPaymentActivity;
import com.almebex.app.lib.payment.razorpay.RazorpayPaymentActivity;
import com.almebex.app.lib.start.ShopStart;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.shop.ShopBackend;

import static com.almebex.app.lib.start.ShopStart.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CheckoutReviewActivityTest {

    /**
     * A new instance is started before each test and stopped after it, so each test reads the
     * calls and confirmations of its own instance.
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

    /**
     * setup() drives the activity through create, start and resume; the assert fails the test if
     * no net amount appears within await's 10 s.
     */
    private CheckoutReviewActivity open(String orderId) throws Exception {
        Intent intent = ShopStart.checkout(RuntimeEnvironment.getApplication(), backend, orderId);
        CheckoutReviewActivity screen = Robolectric.buildActivity(CheckoutReviewActivity.class, intent).setup().get();
        assertTrue(await(() -> text(screen, R.id.txtNetAmount).length() > 0));
        return screen;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * peekNextStartedActivity only looks, so the wait leaves the Intent in place;
     * getNextStartedActivity then removes it, so a later call sees only newer starts, and it gives
     * null if nothing started in time.
     */
    private Intent placeOrder(Activity screen) throws Exception {
        screen.findViewById(R.id.btnPlaceOrder).performClick();
        await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void reviewShowsTheFiguresTheBackendComputedFromTheOrderLines() throws Exception {
        CheckoutReviewActivity screen = open("5001");
        assertEquals("Bank Transfer", text(screen, R.id.txtPaymentMode));
        assertEquals("12 Lake Road, Pune, Maharashtra, India - 411001", text(screen, R.id.txtBillingAddress));
        assertEquals("Vikram Rao", text(screen, R.id.txtCustomerName1));
        assertEquals("INR 2248.00", text(screen, R.id.txtSubTotal));
        assertEquals("INR 180.00", text(screen, R.id.txtBundleDiscount));
        assertEquals("INR 100.00", text(screen, R.id.txtGiftDiscount));
        assertEquals("Reward Point Discount (40): ", text(screen, R.id.txtRewardPoint));
        assertEquals("INR 20.00", text(screen, R.id.txtRewardDiscount));
        assertEquals("Express Delivery: ", text(screen, R.id.txtShippingName));
        assertEquals("INR 60.00", text(screen, R.id.txtShipping));
        assertEquals("INR 161.90", text(screen, R.id.txtTax));
        // The net amount follows from the rows above: 2248.00 − 180.00 − 100.00 − 20.00 + 60.00 +
        // 161.90 = 2169.90.
        assertEquals("INR 2169.90", text(screen, R.id.txtNetAmount));
        assertEquals("Confirm Order", text(screen, R.id.btnPlaceOrder));
        for (int id : new int[]{R.id.viewDiscount, R.id.viewGiftDiscount, R.id.viewRewardDiscount, R.id.viewTax}) {
            assertTrue(shown(screen, id));
        }
        // This order has no OTP step; the OTP test sees the field shown for order 5002.
        assertFalse(shown(screen, R.id.otpLayout));
        RecyclerView rows = screen.findViewById(R.id.recycler_view);
        // Each order line is one row, and its rate line reads quantity x unit price.
        assertEquals(2, rows.getChildCount());
        assertEquals("Leather Belt", ((TextView) rows.getChildAt(1).findViewById(R.id.txtProductName)).getText());
        assertEquals("1 x 450.00", ((TextView) rows.getChildAt(1).findViewById(R.id.txtQtyRate)).getText());

        // Opening a second order in the same test re-seeds the stored cart, so this screen reads
        // order 5002.
        screen = open("5002");
        assertEquals("USD 53.50", text(screen, R.id.txtSubTotal));
        assertEquals("FREE", text(screen, R.id.txtShipping));
        // With no discounts, no tax and shipping shown as FREE, the net amount equals the subtotal
        // and the four optional rows stay hidden.
        assertEquals("USD 53.50", text(screen, R.id.txtNetAmount));
        for (int id : new int[]{R.id.viewDiscount, R.id.viewGiftDiscount, R.id.viewRewardDiscount, R.id.viewTax}) {
            assertFalse(shown(screen, id));
        }
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recycler_view)).getChildCount());
    }

    @Test
    public void reviewOfACartTheBackendDoesNotKnowShowsItsMessage() throws Exception {
        Intent intent = ShopStart.checkout(RuntimeEnvironment.getApplication(), backend, "5001");
        // checkout has just seeded order 5001; this overwrites the cart with a session the backend
        // does not know, and it must happen before the screen is built because the screen reads
        // the cart at setup.
        new SessionManager(RuntimeEnvironment.getApplication(), ShopStart.PREF_NAME).setCart("cart-old", "5001", "1");
        CheckoutReviewActivity screen = Robolectric.buildActivity(CheckoutReviewActivity.class, intent).setup().get();
        assertTrue(await(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals("Your cart session has expired, please add the items again.", ShadowToast.getTextOfLatestToast());
        // On this error the net amount stays empty, which is why open() cannot be used here.
        assertEquals("", text(screen, R.id.txtNetAmount));
    }

    @Test
    public void placingTheOrderNeedsTheRightOtpThenCashOnDeliveryConfirmsIt() throws Exception {
        CheckoutReviewActivity screen = open("5002");
        assertTrue(shown(screen, R.id.otpLayout));
        // The screen has the backend send an OTP when it opens, and the toast names the number it
        // went to.
        assertTrue(await(() -> "OTP sent to 4155550101.".equals(ShadowToast.getTextOfLatestToast())));
        // The code the backend generated for this order, read so the test can send both a wrong
        // code and the right one.
        String otp = backend.otp("5002");

        screen.findViewById(R.id.btnPlaceOrder).performClick();
        // The empty field is rejected on the screen itself: the toast is there without waiting,
        // and the verify count below shows that no call was made for it.
        assertEquals("Please enter valid otp code.", ShadowToast.getTextOfLatestToast());
        EditText input = screen.findViewById(R.id.inputOtp);
        // Picks a six-digit code certain to differ from the real one.
        input.setText(otp.equals("123456") ? "654321" : "123456");
        screen.findViewById(R.id.btnPlaceOrder).performClick();
        assertTrue(await(() -> "Invalid OTP code.".equals(ShadowToast.getTextOfLatestToast())));
        // Exactly one verify call, for the wrong code, while the gateway endpoint is never called
        // and no next screen starts.
        assertEquals(1, backend.calls.stream().filter(AppConfig.VERIFY_OTP::equals).count());
        assertFalse(backend.calls.contains(AppConfig.PAYMENT_GATEWAY));
        assertNull(shadowOf(screen).getNextStartedActivity());

        // Surrounding spaces must still be accepted with the right code.
        input.setText(" " + otp + " ");
        Intent next = placeOrder(screen);
        assertEquals(CashonDeliveryActivity.class.getName(), next.getComponent().getClassName());
        // The id of order 5002's customer, 102, as opposed to 101 for order 5001.
        assertEquals("102", next.getStringExtra("customerId"));
        Activity cod = Robolectric.buildActivity(CashonDeliveryActivity.class, next).setup().get();
        // Waits both for the backend to record a confirmation and for the status text to leave
        // Please Wait, since either can come first.
        assertTrue(await(() -> backend.confirmation("5002") != null && !text(cod, R.id.txtOrderStatus).equals("Please Wait")));
        assertEquals("Thank you! Order AB-5002 is placed, USD 53.50 to pay by Cash on Delivery.", text(cod, R.id.txtOrderStatus));
        JSONObject confirmation = backend.confirmation("5002");
        // Cash on delivery confirms with payment mode 4 and leaves the payment pending.
        assertEquals("4", confirmation.getString("payment_mode_id"));
        assertEquals("pending", confirmation.getString("payment_status"));
    }

    @Test
    public void bankTransferConfirmsTheOrder() throws Exception {
        // Order 5001's stored payment mode is 3, so placing it starts the bank transfer screen.
        Activity bank = Robolectric.buildActivity(BankTransferActivity.class, placeOrder(open("5001"))).setup().get();
        assertTrue(await(() -> backend.confirmation("5001") != null && !text(bank, R.id.txtOrderStatus).equals("Please Wait")));
        assertEquals("Thank you! Order AB-5001 is placed, INR 2169.90 to pay by Bank Transfer.", text(bank, R.id.txtOrderStatus));
        JSONObject confirmation = backend.confirmation("5001");
        assertEquals("3", confirmation.getString("payment_mode_id"));
        assertEquals("pending", confirmation.getString("payment_status"));
        // The confirmed amount carries the currency code, as on the screen.
        assertEquals("INR 2169.90", confirmation.getString("amount"));
    }

    @Test
    public void placingTheOrderOpensTheScreenOfItsPaymentModeWithItsExtras() throws Exception {
        // Each row holds a payment_mode_id, the expected screen class, then key and value pairs of
        // the extras specific to that mode.
        Object[][] modes = {
                {"3", BankTransferActivity.class},
                {"7", PaytmPaymentActivity.class},
                {"1", PaypalAPIPaymentActivity.class, "clientId", "pp-client-test", "secretKey", "pp-secret-test",
                        "privUrl", "https://shop.example/privacy", "termUrl", "https://shop.example/terms", "orderId", "AB-5001",
                        "amount", "2169.90", "countryCode", "IN", "postalCode", "411001", "customerEmail", "asha.rao@example.com"},
                {"8", CCAvenueActivity.class, "merchantId", "ccav-merchant-test", "accessCode", "ccav-access-test",
                        "currencyCode", "INR", "amount", "2169.90"},
                {"26", MellalixPaymentActivity.class, "merchantKey", "mlx-key-test", "transactionSalt", "mlx-salt-test",
                        "payMode", "test", "subMerchantId", "mlx-sub-1", "transactionId", "AB-5001", "transactionAmount", "2169.90",
                        "customerName", "Asha", "customerZip", "411001"},
                {"9", PayuPaymentActivity.class, "merchantKey", "payu-key-test", "payMode", "production", "subMerchantId", "payu-sub-1"},
                {"13", RazorpayPaymentActivity.class, "companyName", "Almebex Traders", "email", "asha.rao@example.com",
                        "phone", "9800000001", "offerids", "offer-test-1", "razorpayOrderId", "order_AB-5001", "amount", "2169.90"},
                {"30", CashfreePaymentActivity.class, "appId", "cf-app-test", "secretKey", "cf-secret-test", "orderNote", "",
                        "orderAmount", "2169.90", "customerName", "Asha Rao", "customerPhone", "9800000001"},
                {"29", GooglePayActivity.class, "merchantId", "gpay-merchant-test", "merchantName", "Almebex Traders",
                        "gatewayName", "gpay-gateway", "gatewayMerchantId", "gpay-gateway-merchant", "orderId", "AB-5001"},
        };
        JSONObject order = backend.data.getJSONObject("orders").getJSONObject("5001");
        for (Object[] mode : modes) {
            // Changes the order inside backend.data in place before each open, so the backend
            // answers with that mode.
            order.put("payment_mode_id", mode[0]);
            CheckoutReviewActivity screen = open("5001");
            // Only the bank transfer mode confirms; every other mode's button shows the amount to
            // pay.
            assertEquals(mode[0].equals("3") ? "Confirm Order" : "Pay INR 2169.90", text(screen, R.id.btnPlaceOrder));
            Intent next = placeOrder(screen);
            // The mode id is the assertion message, so a failure names its row.
            assertEquals((String) mode[0], ((Class<?>) mode[1]).getName(), next.getComponent().getClassName());
            // These four extras reach every payment screen unchanged.
            assertEquals(ShopStart.class.getName(), next.getStringExtra("homeActivity"));
            assertEquals(backend.url(), next.getStringExtra("webUrl"));
            assertEquals("101", next.getStringExtra("customerId"));
            assertEquals(ShopStart.PREF_NAME, next.getStringExtra("prefName"));
            // Pairs start at index 2: mode[i] is the extra's key and mode[i + 1] its expected
            // value; amounts in the extras are plain numbers without the currency.
            for (int i = 2; i < mode.length; i += 2) {
                assertEquals(mode[0] + " " + mode[i], mode[i + 1], next.getStringExtra((String) mode[i]));
            }
        }
        // An id with no matching screen must start nothing and show the generic error toast.
        order.put("payment_mode_id", "99");
        CheckoutReviewActivity screen = open("5001");
        screen.findViewById(R.id.btnPlaceOrder).performClick();
        assertTrue(await(() -> "Something went wrong, Please go back and try again.".equals(ShadowToast.getTextOfLatestToast())));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
