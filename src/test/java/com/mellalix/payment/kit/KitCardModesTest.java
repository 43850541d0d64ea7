/*
 * Tests the kit's card-based modes, each chosen from the entry screen KitFlow opened for order
 * 5001: credit card, debit card, saved cards, EMI, and the inputs the card forms refuse. A paying
 * test types a card, clicks proceed and lets KitFlow.paid() settle, play the bank page and walk
 * the results back to the shop. It then checks the form fields the gateway received, decrypting
 * card fields through the gateway, and what the gateway recorded for AB-5001. Tests that change
 * screens hand each finished screen's result back with flow.back before choosing the next mode.
 */
package com.mellalix.payment.kit;

import ZenteTra.MerchentPaymentInfoHandler;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import static com.almebex.app.lib.start.ShopStart.await;
import static com.mellalix.payment.kit.KitFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class KitCardModesTest {

    private KitFlow flow;

    @Before
    public void setUp() throws Exception {
        flow = new KitFlow();
        // Every test starts with the entry screen already listing the gateway's payment modes.
        flow.entry();
    }

    @After
    public void tearDown() {
        flow.stop();
    }

    // Types a card on a card form; month and year are spinner positions
    static void card(Activity screen, String number, String name, int month, int year, String cvv) {
        ((EditText) screen.findViewById(R.id.edit_card_number)).setText(number);
        ((EditText) screen.findViewById(R.id.edit_name_on_card)).setText(name);
        ((Spinner) screen.findViewById(R.id.spin_deb_exp_month)).setSelection(month);
        ((Spinner) screen.findViewById(R.id.spin_deb_exp_yr)).setSelection(year);
        ((EditText) screen.findViewById(R.id.edit_cvv_number)).setText(cvv);
    }

    // Pays on the screen, settles the payment as paid and hands the outcome back to the shop; the fields the gateway got
    private Map<String, String> paySettled(Activity screen) throws Exception {
        screen.findViewById(R.id.button_proceed_for_payment).performClick();
        // flow.paid opens the process-payment screen that the click started, so the click has to
        // come first.
        return flow.paid(screen);
    }

    private String decrypted(Map<String, String> sent, String field) throws Exception {
        // Card fields reach the gateway encrypted, and the gateway's decrypt returns the typed
        // text.
        return flow.gateway.decrypt(sent.get(field));
    }

    @Test
    public void aCreditCardPaymentSendsTheTypedCardEncryptedAndComesBackPaid() throws Exception {
        PWECreditCardActivity screen = flow.choose("Credit Card", PWECreditCardActivity.class);
        // Month position 12 and year position 3. Position 0 of either spinner is refused, as the
        // last test shows.
        card(screen, "378282246310005", "Asha Rao", 12, 3, "1234");
        screen.findViewById(R.id.check_save_card).performClick();
        Map<String, String> sent = paySettled(screen);
        assertEquals("creditcardview", sent.get("paymentoption"));
        assertEquals("378282246310005", decrypted(sent, "card_num"));
        assertEquals("Asha Rao", decrypted(sent, "name_on_card"));
        // The expiry is sent as the month and the year spinner's text joined by a slash: 12/
        // followed by the text at year position 3.
        assertEquals("12/" + ((Spinner) screen.findViewById(R.id.spin_deb_exp_yr)).getItemAtPosition(3), decrypted(sent, "exp_date"));
        assertEquals("1234", decrypted(sent, "cvv"));
        assertEquals("amex", sent.get("cardType"));
        // Clicking check_save_card above is what turns this flag to true.
        assertEquals("true", sent.get("flag_save_card"));
        // The gateway records 2189.9 as the net amount for this credit payment, while the debit
        // test records 2174.9 on the same order.
        assertEquals(2189.9, flow.gateway.payment("AB-5001").getDouble("net_amount"), 0);
    }

    @Test
    public void aDebitCardWithoutCvvSendsNoExpiryOrCvvAndComesBackPaid() throws Exception {
        PWEDebitCardActivity screen = flow.choose("Debit Card", PWEDebitCardActivity.class);
        assertEquals(" ₹ 2174.9", text(screen, R.id.text_total_payment_amount));
        // Positions 0 and an empty CVV would be refused on their own; the don't-have-CVV box
        // clicked below lets the form through.
        card(screen, "5555555555554444", "Asha Rao", 0, 0, "");
        screen.findViewById(R.id.check_dont_have_cvv).performClick();
        Map<String, String> sent = paySettled(screen);
        assertEquals("debitcardview", sent.get("paymentoption"));
        assertEquals("5555555555554444", decrypted(sent, "card_num"));
        assertEquals("Asha Rao", decrypted(sent, "name_on_card"));
        assertEquals("on", sent.get("iscvv"));
        assertEquals("mastercard", sent.get("cardType"));
        // Both expiry and CVV decrypt to empty strings. Concatenating them means any text in
        // either one fails the check.
        assertEquals("", decrypted(sent, "exp_date") + decrypted(sent, "cvv"));
        assertEquals(2174.9, flow.gateway.payment("AB-5001").getDouble("net_amount"), 0);
    }

    @Test
    public void aSavedCardPaymentSendsTheChosenCardAndItsCvvAndComesBackPaid() throws Exception {
        SavedCardActivity screen = flow.choose("Saved Cards", SavedCardActivity.class);
        RecyclerView cards = screen.findViewById(R.id.rvCards);
        assertTrue(await(() -> KitFlow.laidOut(cards) == 2));
        // Row 1 is the second saved card, and clicking it makes its masked number the selection.
        cards.getChildAt(1).findViewById(R.id.cardviewCard).performClick();
        assertEquals("5555-XXXX-XXXX-4444", text(screen, R.id.text_selected_saved_card_no));
        screen.findViewById(R.id.button_proceed_for_payment).performClick();
        // Without a CVV, the saved-card form shows its error and starts no activity.
        assertEquals("Enter CVV number", text(screen, R.id.text_cvv_error));
        assertNull(shadowOf(screen).getNextStartedActivity());
        ((EditText) screen.findViewById(R.id.selected_edit_cvv_number)).setText("321");
        Map<String, String> sent = paySettled(screen);
        assertEquals("savedcardview", sent.get("paymentoption"));
        // The gateway gets the saved card's id, 12, and the encrypted CVV, and records the masked
        // number for the payment.
        assertEquals("12", sent.get("card_id"));
        assertEquals("321", decrypted(sent, "saved_card_cvv"));
        assertEquals("5555-XXXX-XXXX-4444", flow.gateway.payment("AB-5001").getString("card_number"));
    }

    @Test
    public void aSavedCardDeletedIsGoneFromTheScreenAndTheGateway() throws Exception {
        SavedCardActivity screen = flow.choose("Saved Cards", SavedCardActivity.class);
        RecyclerView cards = screen.findViewById(R.id.rvCards);
        assertTrue(await(() -> KitFlow.laidOut(cards) == 2));
        // Removing row 0 deletes card 11 at the gateway, leaving card 12 as the only row.
        cards.getChildAt(0).findViewById(R.id.ib_remove_card).performClick();
        assertTrue(await(() -> KitFlow.laidOut(cards) == 1));
        assertEquals("11", flow.gateway.sent("deleteSavedCard").get("card_id"));
        assertEquals("5555-XXXX-XXXX-4444", ((TextView) cards.getChildAt(0).findViewById(R.id.text_saved_card_no)).getText().toString());
        // The list getSavedCards returns on the device now starts with card 12.
        assertEquals(12, new JSONArray(new MerchentPaymentInfoHandler(screen).getSavedCards()).getJSONObject(0).getInt("saved_card_id"));

        // The next payment is answered without it
        screen.onBackPressed();
        // Walks back out. The saved-card screen's result goes to the entry, the entry is closed,
        // and flow.entry() runs a whole new payment from the review.
        flow.back(screen);
        flow.entry.onBackPressed();
        flow.entry();
        SavedCardActivity next = flow.choose("Saved Cards", SavedCardActivity.class);
        RecyclerView left = next.findViewById(R.id.rvCards);
        // For the new payment, the gateway lists only the one remaining card.
        assertTrue(await(() -> KitFlow.laidOut(left) == 1));
        assertEquals("5555-XXXX-XXXX-4444", ((TextView) left.getChildAt(0).findViewById(R.id.text_saved_card_no)).getText().toString());
    }

    // Chooses the EMI bank at that grid position; the plans it lists: "description amount x tenure;" each
    private static String plans(PWEEmiActivity screen, int bank, int count) throws Exception {
        GridView grid = screen.findViewById(R.id.popular_banks_grid);
        assertTrue(await(() -> grid.getCount() > 0));
        // A negative bank skips the grid click, for when the bank was chosen through the spinner.
        // The view passed is null, so only position and id reach the listener.
        if (bank >= 0) grid.performItemClick(null, bank, bank);
        RecyclerView plans = screen.findViewById(R.id.rv_emi_plans);
        // Waits until exactly count plan rows are laid out; with fewer rows, getChildAt below
        // would return null.
        assertTrue(await(() -> KitFlow.laidOut(plans) == count));
        StringBuilder listed = new StringBuilder();
        for (int i = 0; i < count; i++) {
            View row = plans.getChildAt(i);
            // Each row reads as the radio text, a space and the amount, then a semicolon, e.g. 3
            // months at 13.0% ₹ 739.03 x 3;
            listed.append(((RadioButton) row.findViewById(R.id.radio_emi_plan)).getText()).append(' ')
                    .append(((TextView) row.findViewById(R.id.text_emi_plan_amount)).getText()).append(';');
        }
        return listed.toString();
    }

    // Chooses the EMI bank and plan at those positions and goes on to the card form
    private static void emiPlan(PWEEmiActivity screen, int bank, int plan, int count) throws Exception {
        plans(screen, bank, count);
        ((RecyclerView) screen.findViewById(R.id.rv_emi_plans)).getChildAt(plan).findViewById(R.id.radio_emi_plan).performClick();
        // btn_next_emi moves from the plan list to the card form on this same screen, which card()
        // then fills.
        screen.findViewById(R.id.btn_next_emi).performClick();
    }

    @Test
    public void anEmiPaymentSendsThePlanAndTheTypedCardAndComesBackPaid() throws Exception {
        PWEEmiActivity screen = flow.choose("EMI", PWEEmiActivity.class);
        emiPlan(screen, 1, 1, 3);
        // The plans are requested for the order amount, 2169.9.
        assertEquals("2169.9", flow.gateway.sent("getEMIOptions").get("emi_amount"));
        // The chosen 9-month plan totals 256.42 × 9 = 2307.78.
        assertEquals(" ₹ 2307.78", text(screen, R.id.txt_total_emi_amount));
        assertEquals("Bank : ICICI Bank", text(screen, R.id.txt_selected_bank));
        card(screen, "4111111111111111", "Asha Rao", 12, 3, "123");
        Map<String, String> sent = paySettled(screen);
        assertEquals("emiview", sent.get("paymentoption"));
        assertEquals("4111111111111111", decrypted(sent, "card_num"));
        assertEquals("123", decrypted(sent, "cvv"));
        JSONObject emi = new JSONObject(sent.get("emi_dict"));
        // The plan id is the bank code ICIC followed by the tenure, 9.
        assertEquals("ICIC9", emi.getString("emi_id"));
        assertEquals("ICIC", emi.getString("bank_code"));
        assertEquals(256.42, emi.getDouble("emi_amount"), 0);
        assertEquals(9, flow.gateway.payment("AB-5001").getInt("emi_tenure"));
    }

    @Test
    public void emiPlansChangeWithTheBankChosen() throws Exception {
        PWEEmiActivity screen = flow.choose("EMI", PWEEmiActivity.class);
        // Grid bank 0 offers two plans, e.g. 739.03 × 3 = 2217.09.
        assertEquals("3 months at 13.0% ₹ 739.03 x 3;6 months at 14.0% ₹ 376.56 x 6;", plans(screen, 0, 2));
        assertEquals(2, ((GridView) screen.findViewById(R.id.popular_banks_grid)).getCount());
        // The change-bank button brings up a search spinner. Selecting position 2 chooses the
        // bank, so plans() is called with -1 to skip the grid.
        screen.findViewById(R.id.btn_change_bank).performClick();
        ((Spinner) screen.findViewById(R.id.search_spinner)).setSelection(2);
        assertEquals("3 months at 12.0% ₹ 737.81 x 3;9 months at 15.0% ₹ 256.42 x 9;12 months at 15.0% ₹ 195.85 x 12;", plans(screen, -1, 3));
    }

    @Test
    public void aGatewayErrorForTheEmiPlansIsToldAndTheScreenStays() throws Exception {
        flow.gateway.data.getJSONObject("merchants").getJSONObject("mlx-key-test").remove("emi_banks");  // it answers 500
        PWEEmiActivity screen = flow.choose("EMI", PWEEmiActivity.class);
        // A failing plans request shows a toast and leaves the EMI screen open.
        assertTrue(await(() -> "Please try again".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(screen.isFinishing());
    }

    // Pay with one field wrong is refused with the field's message, and nothing is started
    private static void refused(Activity screen, String number, int month, int year, String cvv, int error, String message) {
        // Each call makes only the field under test wrong and keeps the other fields good.
        card(screen, number, "Asha Rao", month, year, cvv);
        screen.findViewById(R.id.button_proceed_for_payment).performClick();
        assertEquals(message, text(screen, error));
        assertTrue(screen.findViewById(error).isShown());
        // A refused form starts nothing, so no process-payment screen is queued.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void badCardNumberExpiryAndCvvAreRefusedOnTheScreen() throws Exception {
        String good = "4111111111111111";
        PWECreditCardActivity credit = flow.choose("Credit Card", PWECreditCardActivity.class);
        // A number that differs from the good one only in its last digit is refused, so the check
        // goes beyond length.
        refused(credit, "4111111111111112", 12, 3, "123", R.id.text_card_no_error, "Invalid Card Number");
        refused(credit, good, 0, 3, "123", R.id.text_exp_month_error, "Select expiry month");
        refused(credit, good, 12, 0, "123", R.id.text_exp_year_error, "Select expiry year");
        // A two-digit CVV is invalid, while an empty one asks for a valid one.
        refused(credit, good, 12, 3, "12", R.id.text_cvv_error, "Invalid CVV number");
        refused(credit, good, 12, 3, "", R.id.text_cvv_error, "Enter valid CVV number");
        // The credit screen is closed, and its result is handed to the entry before another mode
        // is chosen.
        credit.onBackPressed();
        flow.back(credit);

        PWEDebitCardActivity debit = flow.choose("Debit Card", PWEDebitCardActivity.class);
        refused(debit, "5555555555554440", 12, 3, "123", R.id.text_card_no_error, "Invalid Card Number");
        // With both spinners at position 0, the debit form reports the year.
        refused(debit, good, 0, 0, "123", R.id.text_exp_year_error, "Select expiry year");
        refused(debit, good, 12, 3, "1", R.id.text_cvv_error, "Invalid CVV Number");
        debit.onBackPressed();
        flow.back(debit);

        PWEEmiActivity emi = flow.choose("EMI", PWEEmiActivity.class);
        emiPlan(emi, 0, 0, 2);
        // A 12-digit number is refused on the EMI form, whose message is in lower case.
        refused(emi, "411111111111", 12, 3, "123", R.id.text_card_no_error, "Invalid card number");
        refused(emi, good, 0, 3, "123", R.id.text_exp_month_error, "Select expiry month");
        refused(emi, good, 12, 3, "", R.id.text_cvv_error, "Enter valid CVV number");
    }
}
