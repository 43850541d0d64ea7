/*
 * Drives the card payment's process screen under Robolectric against the gateway double that
 * KitFlow holds. It covers the bank's OTP page and the SMS auto-fill of its code, a wrong code, a
 * card type the merchant refuses, and a payment already cancelled at the gateway. setUp opens the
 * entry screen on a fresh flow and tearDown stops it. pay returns the process screen, and
 * evaluated reads back the last script that screen ran in its WebView.
 */
package com.mellalix.payment.kit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.almebex.app.lib.start.ShopStart.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class KitProcessPaymentTest {

    /** The device's part: Play services' SMS user consent client (under Robolectric its start fails) starts */
    @Implements(className = "com.google.android.gms.internal.auth-api-phone.zzab")
    public static class ShadowSmsConsentClient {
        @Implementation
        protected Task<Void> startSmsUserConsent(String sender) {
            return Tasks.forResult(null);
        }
    }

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

    // Pays by credit card with this number: the process-payment screen it opens
    private PWEProcessPaymentActivity pay(String number) throws Exception {
        PWECreditCardActivity screen = flow.choose("Credit Card", PWECreditCardActivity.class);
        KitCardModesTest.card(screen, number, "Asha Rao", 12, 3, "123");
        screen.findViewById(R.id.button_proceed_for_payment).performClick();
        return flow.open(screen, PWEProcessPaymentActivity.class);
    }

    // The script the kit ran last in the page
    private static String evaluated(PWEProcessPaymentActivity process) {
        // Idling the main looper first runs any evaluateJavascript still queued, so the value read
        // is the newest script and not an older one.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((WebView) process.findViewById(R.id.webview_process_payment)).getLastEvaluatedJavascript();
    }

    @Test
    @Config(shadows = ShadowSmsConsentClient.class, instrumentedPackages = "com.google.android.gms.internal.auth-api-phone")
    public void theBanksOtpIsCutFromTheSmsAndFilledAndSubmittedThroughTheGatewaysScript() throws Exception {
        PWEProcessPaymentActivity process = pay("4111111111111111");
        // submit posts the card form and returns the bank's OTP page, which is kept so the code
        // can be posted into it later.
        String page = KitFlow.submit(process);
        WebView web = process.findViewById(R.id.webview_process_payment);
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        // The form's post opens the bank's OTP page, which the bridge hands no card data
        PWEProcessPaymentActivity.PWEPaymentStatus app = KitFlow.bridge(process);
        shadowOf(web).getWebViewClient().onPageStarted(web, app.getPweAction(), null);
        // Concatenating the five getters and expecting an empty string proves each one is empty,
        // since a null would add the text null and any card value would add its characters.
        assertEquals("", app.getCardNumFromApp() + app.getNameOnCardFromApp() + app.getExpDateFromApp() + app.getCVVFromApp()
                + app.getAccessKeyFromApp());
        shadowOf(web).getWebViewClient().onPageFinished(web, app.getPweAction());

        // The SMS arrives and the customer lets the consent screen hand it over
        Intent consent = new Intent("sms user consent");
        process.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consent));
        // filterEquals ignores extras, so this waits until the kit launches the very consent
        // intent that the broadcast carried.
        assertTrue(await(() -> consent.filterEquals(shadowOf(process).peekNextStartedActivity())));
        // The gateway record holds both the OTP and the SMS that carries it, so the code the kit
        // cuts out can be checked against the one the gateway issued.
        String otp = flow.gateway.payment("AB-5001").getString("otp");
        shadowOf(process).receiveResult(consent, Activity.RESULT_OK,
                new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, flow.gateway.payment("AB-5001").getString("sms")));

        // Both the OTP sheet and the script to inject appear only after the consent result is
        // handled, so the test waits for both.
        assertTrue(await(() -> process.bottom_sheet_auto_otp != null && !process.javascriptString.isEmpty()));
        assertEquals(otp, ((TextView) process.bottom_sheet_auto_otp.findViewById(R.id.txt_bnk_otp)).getText().toString());
        assertTrue(evaluated(process).contains("otpjs.src='" + flow.gateway.url() + "/js/pwe-auto-otp.js';"));
        assertTrue(process.javascriptString.contains("window.pwe_fill_otp = function (otp)"));

        // The script's answers, as it gives them on the page, and the kit's calls into the page
        app.OTPPWEJsLoaded();
        assertTrue(evaluated(process).contains("pwe_check_for_otp_field('creditcardview'"));
        app.pweApproveOtpStep2(1);
        assertTrue(evaluated(process).contains("pwe_fill_otp('" + otp + "')"));
        app.pweApproveOtpStep3(true);
        assertTrue(evaluated(process).contains("pwe_find_submit_field()"));
        process.bottom_sheet_auto_otp.findViewById(R.id.btn_confirm_otp).performClick();
        assertTrue(evaluated(process).contains("pwe_submit_otp('first_step_submit')"));
        assertFalse(process.bottom_sheet_auto_otp.isShowing());

        // The script's click posts the filled code
        flow.gateway.settle("AB-5001", true);
        KitFlow.answer(process, KitFlow.postOtp(page, otp));
        flow.backToShop(process);
        flow.paidAtShop();
    }

    @Test
    public void aWrongOtpGetsTheBanksErrorAndThePaymentStaysOpen() throws Exception {
        PWEProcessPaymentActivity process = pay("4111111111111111");
        String page = KitFlow.submit(process), otp = flow.gateway.payment("AB-5001").getString("otp");
        // The wrong code can never equal the real one: it is 000000 unless that is the real code,
        // in which case it is 111111.
        String again = KitFlow.postOtp(page, otp.equals("000000") ? "111111" : "000000");
        assertTrue(again, again.contains("The OTP you entered is incorrect."));
        // No settle precedes this post, so even the right code gets a failure answer; the bank
        // page still accepts the second attempt.
        assertTrue(KitFlow.postOtp(again, otp).contains("\"status\":\"failure\""));
    }

    @Test
    public void aCardOfATypeTheMerchantDoesNotTakeComesBackToTheCardFormForACorrection() throws Exception {
        PWECreditCardActivity screen = flow.choose("Credit Card", PWECreditCardActivity.class);
        KitCardModesTest.card(screen, "30569309025904", "Asha Rao", 12, 3, "123");
        screen.findViewById(R.id.button_proceed_for_payment).performClick();
        PWEProcessPaymentActivity process = flow.open(screen, PWEProcessPaymentActivity.class);
        KitFlow.answer(process, KitFlow.submit(process));
        assertEquals("invalid_input_data", shadowOf(process).getResultIntent().getStringExtra("result"));
        flow.back(process);
        // Going back keeps the card screen open and the gateway record initiated, so the same
        // payment can be retried with a corrected card.
        assertFalse(screen.isFinishing());
        assertEquals("initiated", flow.gateway.payment("AB-5001").getString("status"));
    }

    @Test
    public void aPaymentCancelledAtTheGatewayIsRefusedWithTheErrorDialogAndEndsNotAllowed() throws Exception {
        PWEProcessPaymentActivity process = pay("4111111111111111");
        // Cancelling first by the bridge's access key makes the later form submit land on a
        // payment the gateway no longer allows.
        KitFlow.post(flow.gateway.url() + "/webservice/userCancelRequest", "access_key=" + KitFlow.bridge(process).getAccessKeyFromApp());
        KitFlow.answer(process, KitFlow.submit(process));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Transaction not allowed", ((TextView) dialog.findViewById(R.id.text_error_title)).getText().toString());
        dialog.findViewById(R.id.btn_alert_ok).performClick();
        flow.backToShop(process);
        // The dialog's OK ends the process screen, and the entry screen passes trxn_not_allowed on
        // to the shop.
        assertEquals("trxn_not_allowed", shadowOf(flow.entry).getResultIntent().getStringExtra("result"));
    }
}
