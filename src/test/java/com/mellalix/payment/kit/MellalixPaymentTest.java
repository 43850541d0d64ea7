/*
 * Follows an order from the shop into the kit and back: the entry screen with its amount and
 * coupons, the mode screens, and how a paid, unpaid, cancelled or timed-out payment returns to the
 * shop. setUp only builds the flow, so each test opens the entry screen itself, directly or
 * through creditCard. Outcomes are read in two places: the result intent the entry screen sets for
 * the shop, and the confirmation the shop records for order 5001. The gateway's record of payment
 * AB-5001 shows the card, amount and status the kit sent.
 */
package com.mellalix.payment.kit;

import ZenteTra.MerchentPaymentInfoHandler;
import ZenteTra.PWEtxnTimoutPreference;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import datamodels.PWEStaticDataModel;

import com.almebex.app.lib.payment.mellalix.MellalixPaymentActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static com.almebex.app.lib.start.ShopStart.await;
import static com.mellalix.payment.kit.KitFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MellalixPaymentTest {

    private KitFlow flow;

    @Before
    public void setUp() throws Exception {
        flow = new KitFlow();
    }

    @After
    public void tearDown() {
        flow.stop();
    }

    // The kit's result to the shop, and the order's confirmation the shop recorded
    private JSONObject outcome(String result, String status) throws Exception {
        assertEquals(result, shadowOf(flow.entry).getResultIntent().getStringExtra("result"));
        assertTrue(await(() -> flow.shop.confirmation("5001") != null
                && status.equals(flow.shop.confirmation("5001").optString("payment_status"))));
        return flow.shop.confirmation("5001");
    }

    private PWECreditCardActivity creditCard() throws Exception {
        flow.entry();
        return flow.choose("Credit Card", PWECreditCardActivity.class);
    }

    @Test
    public void payingAnOrderByMellalixReachesTheKitWithTheOrdersAmount() throws Exception {
        PWECouponsActivity entry = flow.entry();
        // The entry screen shows the order's amount of 2169.90 before any mode's fee is added.
        assertEquals("₹ 2169.90", text(entry, R.id.text_payment_amount));
        assertEquals("AB-5001", new MerchentPaymentInfoHandler(entry).getMerchantTxnId());
        assertEquals("Almebex Traders", entry.getSupportActionBar().getTitle());
        assertEquals("Asha", flow.gateway.sent("initiateLink").get("firstname"));

        // Changing value2 in the shop's settings for mode 26 makes flow.pay end in a failed
        // confirmation citing a hash mismatch. The kit's screen is never started.
        flow.shop.data.getJSONObject("payment_modes").getJSONObject("26").getJSONObject("info").put("value2", "other-salt");
        MellalixPaymentActivity payment = flow.pay();
        assertTrue(await(() -> flow.shop.confirmation("5001") != null && !text(payment, com.almebex.app.lib.R.id.txtOrderStatus).equals("Please Wait")));
        assertEquals("failed", flow.shop.confirmation("5001").getString("payment_status"));
        assertEquals("Hash mismatch.", flow.shop.confirmation("5001").getString("transaction_reference"));
        assertNull(shadowOf(payment).getNextStartedActivity());
    }

    @Test
    public void aCouponOpensItsDetailAndTheChosenOnesGoToTheModeScreen() throws Exception {
        PWECouponsActivity entry = flow.entry();
        RecyclerView coupons = entry.findViewById(R.id.recycler_coupons);
        // The coupon rows are laid out asynchronously, so the test waits for all three before
        // clicking a child.
        assertTrue(await(() -> KitFlow.laidOut(coupons) == 3));
        coupons.getChildAt(1).findViewById(R.id.image_view_view_coupon).performClick();
        // The detail screen is built from the intent the view button started, so it shows that
        // coupon's brand and terms.
        Activity detail = Robolectric.buildActivity(PWECouponsDetailActivity.class, shadowOf(entry).getNextStartedActivity()).setup().get();
        assertEquals("Book Nook", text(detail, R.id.text_coupon_brandname));
        assertEquals("One per customer.", text(detail, R.id.text_coupon_tnc));

        // Worth 400 may be chosen: 100 and 300 fit, 250 more does not until the 300 is let go
        for (int i : new int[]{0, 2, 1, 2, 1}) coupons.getChildAt(i).performClick();
        assertEquals("Sorry ! you can not select more coupons", ShadowToast.getTextOfLatestToast());
        ListView modes = entry.findViewById(R.id.list_payment_modes);
        // Position 2 is Net Banking in the order asserted below, so the started intent names that
        // screen and carries the chosen coupon ids.
        modes.performItemClick(null, 2, 2);
        Intent next = shadowOf(entry).getNextStartedActivity();
        assertEquals(PWENetBankingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Arrays.asList("C1", "C2"), next.getStringArrayListExtra("selectedCouponIdList"));
    }

    @Test
    public void choosingAModeOpensItsScreenWithThePaymentsData() throws Exception {
        PWECreditCardActivity card = creditCard();
        // Choosing the card adds its fee: 2169.90 + 20.0 = 2189.9.
        assertEquals(" ₹ 2189.9", text(card, R.id.text_total_payment_amount));
        assertEquals("₹ 20.0 ( Convenience fee )", text(card, R.id.txt_conv_fee));
        assertEquals("1 discount code available", text(card, R.id.text_available_discount_count));
        assertEquals("The amount is debited from your account at once.", text(card, R.id.text_card_type_label));
        assertTrue(card.findViewById(R.id.linear_check_save_card_holder).isShown());

        card.onBackPressed();
        flow.back(card);
        // Back from the card screen leaves the entry screen open, so another mode can be chosen.
        assertFalse(flow.entry.isFinishing());
        ListView modes = flow.entry.findViewById(R.id.list_payment_modes);
        List<String> labels = Arrays.asList("Credit Card", "Debit Card", "Net Banking", "Wallet", "EMI", "Ola Money",
                "Debit Card with ATM PIN", "Saved Cards");
        for (int i = 0; i < labels.size(); i++) assertEquals(labels.get(i), modes.getItemAtPosition(i));
    }

    @Test
    public void aPaymentSettledAsPaidComesBackSuccessfulAndAnUnpaidOneFailed() throws Exception {
        // Both runs reuse one flow and the payment id AB-5001, each reopening the entry screen;
        // only the settle call differs.
        for (boolean paid : new boolean[]{true, false}) {
            PWECreditCardActivity card = creditCard();
            ((EditText) card.findViewById(R.id.edit_card_number)).setText("4111111111111111");
            ((EditText) card.findViewById(R.id.edit_name_on_card)).setText("Asha Rao");
            ((Spinner) card.findViewById(R.id.spin_deb_exp_month)).setSelection(12);
            ((Spinner) card.findViewById(R.id.spin_deb_exp_yr)).setSelection(3);
            ((EditText) card.findViewById(R.id.edit_cvv_number)).setText("123");
            card.findViewById(R.id.button_proceed_for_payment).performClick();
            PWEProcessPaymentActivity process = flow.open(card, PWEProcessPaymentActivity.class);
            // The bank page stops the session timer
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
            // idleFor runs everything scheduled within those eleven minutes, so a card screen that
            // is still open shows that no timeout fired.
            assertFalse(card.isFinishing());
            if (paid) flow.gateway.settle("AB-5001", true);
            flow.playPage(process);
            flow.backToShop(process);

            JSONObject payment = flow.gateway.payment("AB-5001");
            // The gateway keeps only the card's last four digits.
            assertEquals("XXXXXXXXXXXX1111", payment.getString("card_number"));
            assertEquals("Asha Rao", payment.getString("name_on_card"));
            assertEquals(2189.9, payment.getDouble("net_amount"), 0);
            // A paid payment maps to payment_successfull and a paid order, an unpaid one to
            // payment_failed and a failed order. The shop stores the gateway's payment id as its
            // reference.
            JSONObject confirmation = outcome(paid ? "payment_successfull" : "payment_failed", paid ? "paid" : "failed");
            assertEquals(payment.getString("payment_id"), confirmation.getString("transaction_reference"));
            assertEquals(paid ? Activity.RESULT_OK : Activity.RESULT_CANCELED, shadowOf(flow.entry).getResultCode());
        }
    }

    @Test
    public void cancellingWithAReasonReachesTheGatewayAndComesBackUserCancelled() throws Exception {
        PWECreditCardActivity card = creditCard();
        card.findViewById(R.id.button_cancel_trxn).performClick();
        RecyclerView reasons = card.findViewById(R.id.rvCancellationReasons);
        // Four reasons load; the text of the second one is what the gateway receives.
        assertTrue(await(() -> KitFlow.laidOut(reasons) == 4));
        reasons.getChildAt(1).findViewById(R.id.radio_cancellation_reason).performClick();
        card.findViewById(R.id.btn_abort_txn).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(await(card::isFinishing));
        assertEquals("Want to pay with another payment mode", flow.gateway.sent("userCancelRequest").get("cancellation_reason"));

        flow.backToShop(card);
        outcome("user_cancelled", "failed");
        // The shop gets user_cancelled and a failed order, while the gateway marks the payment
        // userCancelled.
        assertEquals("userCancelled", flow.gateway.payment("AB-5001").getString("status"));
    }

    @Test
    public void theSessionTimersEndSendsTheBroadcastAndEndsThePaymentAsTimedOut() throws Exception {
        // A one-minute session leaves 10 seconds after 50 idle ones, so the countdown shows 0
        // minutes and at most 10 seconds. The next 10 seconds end the session.
        flow.gateway.data.getJSONObject("merchants").getJSONObject("mlx-key-test").getJSONObject("options").put("session_minutes", 1);
        PWECreditCardActivity card = creditCard();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        assertFalse(card.isFinishing());
        assertEquals(0, PWEStaticDataModel.TXN_SESSION_UPDATED_MINUTES);
        assertTrue(PWEStaticDataModel.TXN_SESSION_UPDATED_SECONDS <= 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The last broadcast sent is the timer's, flagged as expired, and the stored preference
        // agrees before the card screen finishes.
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals("pwe_timer_broad_cast", last.getAction());
        assertTrue(last.getBooleanExtra("is_session_expired", false));
        assertTrue(new PWEtxnTimoutPreference(card).IsTxnSessionExpire());
        assertTrue(card.isFinishing());

        flow.backToShop(card);
        // A timed-out session reaches the shop as txn_session_timeout with a failed order.
        outcome("txn_session_timeout", "failed");
    }
}
