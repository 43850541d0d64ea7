/*
 * Pays the order with net banking, a wallet, debit card with ATM PIN and the mode checked by
 * mobile number, and tests a discount code bound to a mode. Every test runs under Robolectric
 * against KitFlow's gateway double. Each test picks a mode on the entry screen with flow.choose,
 * makes its choice on that mode's screen and presses proceed. flow.paid then returns the form
 * fields the gateway received, which the asserts check. Gateway state such as eligibility limits
 * is changed through flow.gateway.data before or during a test.
 */
package com.mellalix.payment.kit;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static com.almebex.app.lib.start.ShopStart.await;
import static com.mellalix.payment.kit.KitFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MellalixBankModesTest {

    private KitFlow flow;

    @Before
    public void setUp() throws Exception {
        flow = new KitFlow();
        flow.entry();
    }

    @After
    public void tearDown() {
        flow.stop();
    }

    @Test
    public void netBankingPaysWithABankOfTheSearchableList() throws Exception {
        PWENetBankingActivity nb = flow.choose("Net Banking", PWENetBankingActivity.class);
        // Only two banks sit in the popular grid; every other bank is reached through the spinner.
        assertEquals(2, ((GridView) nb.findViewById(R.id.popular_banks_grid)).getCount());
        Spinner others = nb.findViewById(R.id.search_spinner);
        // Position 0 holds the placeholder label, so setSelection(1) picks the first real bank.
        // Idling the looper lets the selection listener run before proceed is pressed.
        assertEquals("Try Other Bank", others.getItemAtPosition(0));
        others.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        nb.findViewById(R.id.button_proceed_for_payment).performClick();

        Map<String, String> form = flow.paid(nb);
        assertEquals("netbankingview", form.get("paymentoption"));
        // A spinner bank goes out with bankname otherbank, and its own name and code in
        // otherbankname and bankCode.
        assertEquals("otherbank", form.get("bankname"));
        assertEquals("KOTAK", form.get("otherbankname"));
        assertEquals("KKBK", form.get("bankCode"));
        // The gateway's net amount equals the 2179.9 this screen shows in the discount test below.
        assertEquals(2179.9, flow.gateway.payment("AB-5001").getDouble("net_amount"), 0);
    }

    @Test
    public void aWalletPaysWithTheChosenWallet() throws Exception {
        PWEWalletActivity wallet = flow.choose("Wallet", PWEWalletActivity.class);
        ListView list = wallet.findViewById(R.id.list_cash_card);
        assertEquals(1, list.getCount());
        // The row is built through the adapter and its root clicked, since that root's handler
        // selects the wallet.
        list.getAdapter().getView(0, null, list).findViewById(R.id.linear_wallet_item_root).performClick();
        wallet.findViewById(R.id.button_proceed_for_payment).performClick();

        Map<String, String> form = flow.paid(wallet);
        assertEquals("cashcardview", form.get("paymentoption"));
        assertEquals("PWW", form.get("bankname"));
        assertEquals("PWW", form.get("bankCode"));
    }

    @Test
    public void debitCardWithAtmPinPaysWithTheBankFoundBySearch() throws Exception {
        PWEDebitAtmPin atm = flow.choose("Debit Card with ATM PIN", PWEDebitAtmPin.class);
        ListView banks = atm.findViewById(R.id.list_atm_debit_pin_banks);
        ((EditText) atm.findViewById(R.id.edit_searchview_atm_debit_pin)).setText("kotak");
        // The search filters the list as the text changes: kotak matches none of these banks and
        // state matches one, which position 0 of the filtered list then selects.
        assertEquals(0, banks.getCount());
        ((EditText) atm.findViewById(R.id.edit_searchview_atm_debit_pin)).setText("state");
        assertEquals(1, banks.getCount());
        banks.performItemClick(null, 0, 0);

        Map<String, String> form = flow.paid(atm);
        assertEquals("debitatmview", form.get("paymentoption"));
        assertEquals("SBIATM", form.get("bankname"));
    }

    @Test
    public void olaMoneyPaysOnceTheCustomersPhoneIsEligible() throws Exception {
        // Limits are keyed by mobile number. With 1000, the check made on opening the screen
        // reports the number ineligible and keeps proceed hidden.
        flow.gateway.data.getJSONObject("ola_money_limits").put("9800000001", 1000);
        PWEOlaActivity ola = flow.choose("Ola Money", PWEOlaActivity.class);
        assertTrue(await(() -> ola.findViewById(R.id.img_refresh).isShown()));
        assertEquals("Mobile number 9800000001 is not eligible for Ola Money.", text(ola, R.id.text_ola_message));
        assertFalse(ola.findViewById(R.id.button_proceed_for_payment).isShown());

        // Raising the limit to 5000 and tapping refresh repeats the check, which now shows proceed
        // and the eligible messages.
        flow.gateway.data.getJSONObject("ola_money_limits").put("9800000001", 5000);
        ola.findViewById(R.id.img_refresh).performClick();
        assertTrue(await(() -> ola.findViewById(R.id.button_proceed_for_payment).isShown()));
        assertEquals("You are eligible to pay with Ola Money.", text(ola, R.id.text_ola_message));
        assertEquals("We will proceed with the Mobile Number +91 9800000001", text(ola, R.id.text_ola_mobile_number_message));
        ola.findViewById(R.id.button_proceed_for_payment).performClick();
        assertEquals("olaview", flow.paid(ola).get("paymentoption"));
    }

    @Test
    public void aDiscountCodeOfTheModeLowersThePayableAmountAnotherIsRefusedAndResetRestoresIt() throws Exception {
        PWENetBankingActivity nb = flow.choose("Net Banking", PWENetBankingActivity.class);
        nb.findViewById(R.id.image_apply_discount_forward).performClick();
        // The discount entry refuses to open before a bank is chosen, since the coupon request
        // carries the bank's code.
        assertEquals("Please select bank before applying discount code", ShadowToast.getTextOfLatestToast());
        GridView grid = nb.findViewById(R.id.popular_banks_grid);
        grid.performItemClick(null, 0, 0);
        assertEquals(" ₹ 2179.9", text(nb, R.id.text_total_payment_amount));
        nb.findViewById(R.id.image_apply_discount_forward).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();

        ((EditText) sheet.findViewById(R.id.edit_discount_coupon_code)).setText("CARD10");
        sheet.findViewById(R.id.btn_apply_discount_coupon_code).performClick();
        TextView error = sheet.findViewById(R.id.text_discount_code_apply_error);
        assertTrue(await(error::isShown));
        assertEquals("Invalid discount code.", error.getText().toString());
        assertEquals("netbankingview", flow.gateway.sent("applyCoupon").get("mode_selected_for_discount"));
        assertEquals("SBIN", flow.gateway.sent("applyCoupon").get("bank_code"));

        ListView offers = sheet.findViewById(R.id.list_discount_codes);
        assertEquals(1, offers.getCount());
        // The sheet offers one code for the mode; clicking it applies NB50 and shows a success
        // alert.
        offers.getAdapter().getView(0, null, offers).performClick();
        assertTrue(await(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_alert_ok) != null));
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("NB50 applied.", ((TextView) done.findViewById(R.id.text_alert_message)).getText().toString());
        done.findViewById(R.id.btn_alert_ok).performClick();
        assertFalse(sheet.isShowing());
        // After OK the sheet closes and the total drops by the discount: 2179.9 - 50.0 = 2129.9.
        assertEquals(" ₹ 2129.9", text(nb, R.id.text_total_payment_amount));
        assertEquals("- ₹ 50.0", text(nb, R.id.text_discount_amount));
        assertEquals("NB50 Applied", text(nb, R.id.text_applied_discount_code_n));

        nb.findViewById(R.id.btn_reset_applied_discount_code_n).performClick();
        // Resetting removes the code and brings the total back to the undiscounted 2179.9.
        assertEquals(" ₹ 2179.9", text(nb, R.id.text_total_payment_amount));
    }
}
