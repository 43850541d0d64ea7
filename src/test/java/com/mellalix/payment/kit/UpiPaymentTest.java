/*
 * Robolectric tests of the kit's UPI screen, PWEUpiActivity, run end to end against the gateway
 * and the shop that the KitFlow gives as flow.gateway and flow.shop. Each test opens the entry,
 * chooses UPI and picks one of the three grid options, then drives the screen by clicking its
 * views. It then decides the payment at the gateway with settle and follows the result back to the
 * shop through outcome. Background work is waited for with await, or by idling the main looper,
 * because the screen's calls and status polls run as AsyncTasks.
 * PWEStaticDataModel.REST_BASE_URL_TEST and PaymentsClient.answer are static, so any test that
 * changes them sets them back, or relies on them resetting themselves.
 */
package com.mellalix.payment.kit;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.apps.nbu.paisa.inapp.client.api.PaymentsClient;

import datamodels.PWEStaticDataModel;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import static com.almebex.app.lib.start.ShopStart.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class UpiPaymentTest {

    /**
     * Built anew in setUp and stopped in tearDown; a test that loops keeps it, so its later rounds
     * meet the earlier rounds' payments at the same gateway.
     */
    private KitFlow flow;

    @Before
    public void setUp() throws Exception {
        flow = new KitFlow();
    }

    @After
    public void tearDown() {
        flow.stop();
    }

    // The UPI screen from the entry, its options (Google Pay, UPI QR, Other UPI) shown
    private PWEUpiActivity upi() throws Exception {
        flow.entry();
        PWEUpiActivity upi = flow.choose("UPI", PWEUpiActivity.class);
        // Returns only once the grid has laid out three children, so option can reach indexes 0 to
        // 2; getChildAt gives null for an index with no child.
        assertTrue(await(() -> KitFlow.laidOut(upi.findViewById(R.id.grid_upi_options)) == 3));
        return upi;
    }

    private static void option(PWEUpiActivity upi, int index) {
        ((GridView) upi.findViewById(R.id.grid_upi_options)).getChildAt(index).findViewById(R.id.linear_upi_option_root).performClick();
    }

    // Sends the chosen option's collect request to asha; the screen then polls its status
    private static void request(PWEUpiActivity upi) throws Exception {
        ((EditText) upi.findViewById(R.id.edit_upi_username)).setText("asha");
        upi.findViewById(R.id.button_proceed_for_payment).performClick();
        assertTrue(await(() -> upi.is_check_status_timer_started));
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    // Back to the shop: the kit's result and the order's confirmation there
    private void outcome(Activity screen, String result, String status) throws Exception {
        // The kit's result is read from the entry's result intent; the shop's confirmation of
        // order 5001 is checked through await rather than asserted once.
        assertTrue(await(screen::isFinishing));
        flow.backToShop(screen);
        assertEquals(result, shadowOf(flow.entry).getResultIntent().getStringExtra("result"));
        assertTrue(await(() -> flow.shop.confirmation("5001") != null
                && status.equals(flow.shop.confirmation("5001").optString("payment_status"))));
    }

    @Test
    public void aUpiIdRequestIsPolledUntilTheGatewaySettlesItAndABadIdIsRefused() throws Exception {
        // The paid round runs first and also checks the empty-id refusal; the unpaid round starts
        // a second payment for the same order, which payment("AB-5001") finds because the
        // gateway's txnid lookup keeps the last match.
        for (boolean paid : new boolean[]{true, false}) {
            PWEUpiActivity upi = upi();
            option(upi, 2);
            if (paid) {
                upi.findViewById(R.id.button_proceed_for_payment).performClick();
                assertEquals("Please enter valid UPI address", text(upi.findViewById(R.id.text_upi_address_error)));
                // null proves that no submitInitiateUPI call was made, because the gateway records
                // a method's fields only when that method is called and the flow is new for this
                // test.
                assertNull(flow.gateway.sent("submitInitiateUPI"));
            }

            ((EditText) upi.findViewById(R.id.edit_upi_username)).setText(" asha ");
            upi.findViewById(R.id.button_proceed_for_payment).performClick();
            assertTrue(await(() -> upi.is_check_status_timer_started));
            assertEquals("Request sent to asha@ybl", text(upi.mBottomSheetDialog.findViewById(R.id.txt_upi_req)));
            assertFalse(upi.isFinishing());
            JSONObject payment = flow.gateway.payment("AB-5001");
            assertEquals("pending", payment.getString("status"));
            assertEquals("asha@ybl", payment.getString("upi_va"));
            // Settling only marks the payment; the screen learns of it at its next status poll,
            // which is why outcome waits for the screen to finish.
            flow.gateway.settle("AB-5001", paid);
            outcome(upi, paid ? "payment_successfull" : "payment_failed", paid ? "paid" : "failed");
            assertEquals(payment.getString("payment_id"), flow.shop.confirmation("5001").getString("transaction_reference"));
        }
    }

    // Runs the main looper for that long, as the device would
    private static void idleFor(long millis) throws InterruptedException {
        // Checks the wall clock every 20 ms and idles the main looper each time; a millis of 0 or
        // less runs nothing.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // Runs the main looper until the kit's AsyncTasks already started (its image fetches and status polls, run one at
    // a time) have run and their calls have reached the gateway
    private static void settled() throws InterruptedException {
        idleFor(100);
        CountDownLatch ran = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time in order, so this countDown runs only after
        // every AsyncTask queued before it; the last idle lets their results reach the main
        // thread.
        AsyncTask.SERIAL_EXECUTOR.execute(ran::countDown);
        assertTrue(await(() -> ran.getCount() == 0));
        idleFor(300);
    }

    @Test
    public void theTappedOptionStaysChosenOnARedrawAndAPaymentMadeWhileItsCancelFailedIsReportedPaid() throws Exception {
        PWEUpiActivity upi = upi();
        GridView grid = upi.findViewById(R.id.grid_upi_options);
        option(upi, 2);
        ((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
        KitFlow.laidOut(grid);
        // Only the tapped option (index 2) keeps the tick after the rebind; the first option must
        // not take it back.
        assertTrue(grid.getChildAt(2).findViewById(R.id.img_select_upi).isShown());
        assertFalse(grid.getChildAt(0).findViewById(R.id.img_select_upi).isShown());
        request(upi);
        assertEquals("asha@ybl", flow.gateway.payment("AB-5001").getString("upi_va"));

        // The network drops for the cancel, which the customer is asked to try again
        try (ServerSocket closed = new ServerSocket(0)) {
            PWEStaticDataModel.REST_BASE_URL_TEST = "http://localhost:" + closed.getLocalPort();
        }
        upi.mBottomSheetDialog.findViewById(R.id.button_cancel_upi_request).performClick();
        assertTrue(await(() -> "Please try again".equals(ShadowToast.getTextOfLatestToast())));
        // Set back before settling so that the status polls reach the gateway again; the cancel
        // never arrived, so the payment is still pending there.
        PWEStaticDataModel.REST_BASE_URL_TEST = flow.gateway.url();
        flow.gateway.settle("AB-5001", true);
        outcome(upi, "payment_successfull", "paid");
    }

    @Test
    public void aPendingRequestResumesWithItsPaymentOptionAndIsPolledOnlyWhileItsScreenLives() throws Exception {
        PWEUpiActivity upi = upi();
        request(upi);
        // The app is put away and its process ends: the screen comes back from what it saved
        flow.controllers.get(upi).pause();
        ActivityController<PWEUpiActivity> again = Robolectric.buildActivity(PWEUpiActivity.class, upi.getIntent()).setup();
        flow.controllers.get(upi).stop().destroy();
        // Lets any polls already started by the first screen land before the snapshot, so the
        // change awaited next comes from a later poll.
        settled();
        Map<String, String> last = flow.gateway.sent("checkUpiTransactionStatus");
        // Compares identities: the gateway stores a new field map on each call, so a different map
        // means another status call arrived.
        assertTrue(await(() -> flow.gateway.sent("checkUpiTransactionStatus") != last));
        assertEquals("upiview", flow.gateway.sent("checkUpiTransactionStatus").get("paymentoption"));

        again.get().onBackPressed();
        assertEquals("back_pressed", shadowOf(again.get()).getResultIntent().getStringExtra("result"));
        again.pause().stop().destroy();
        settled();
        Map<String, String> ended = flow.gateway.sent("checkUpiTransactionStatus");
        idleFor(3500);
        // Any status call during the 3.5 s would have replaced the stored map, so sameness shows
        // that polling ended with the screen.
        assertSame(ended, flow.gateway.sent("checkUpiTransactionStatus"));
    }

    @Test
    public void theQrShowsTheGatewaysPageAndAUpiAppGetsTheIntentWithThePaymentsFields() throws Exception {
        PWEUpiActivity upi = upi();
        ResolveInfo chooser = new ResolveInfo();  // the phone's app chooser
        chooser.activityInfo = new ActivityInfo();
        chooser.activityInfo.packageName = "android";
        chooser.activityInfo.name = "ChooserActivity";
        // Robolectric's package manager resolves nothing until told, so this gives the chooser
        // intent that the button starts an activity to resolve to.
        shadowOf(upi.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), chooser);
        option(upi, 1);
        upi.findViewById(R.id.button_proceed_for_payment).performClick();
        assertTrue(await(() -> upi.is_check_status_timer_started));
        assertEquals("true", flow.gateway.sent("submitInitiateUPI").get("is_selected_upi_qr"));
        String qr = shadowOf(upi.ivUPIQr).getLastLoadedUrl();
        assertTrue(qr, qr.startsWith(flow.gateway.url() + "/chart?cht=qr&chs=180x180&chl=upi%3A%2F%2Fpay"));
        String page;
        try (InputStream in = new URL(qr.replace("|", "%7C")).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String payment = flow.gateway.payment("AB-5001").getString("payment_id");
        String link = "upi://pay?pa=almebex@mlxbank&pn=Almebex+Traders&tr=" + payment + "&am=2169.9&cu=INR";
        // The page escapes & as &amp;, so the link is compared in that form.
        assertTrue(page, page.contains(link.replace("&", "&amp;")));

        assertTrue(upi.btnOpenUpiApps.isShown());
        upi.btnOpenUpiApps.performClick();
        // The button starts a chooser; the UPI app's own intent is inside it as EXTRA_INTENT.
        Intent app = shadowOf(upi).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, app.getAction());
        assertEquals(Uri.parse(link), app.getData());
        flow.gateway.settle("AB-5001", true);
        outcome(upi, "payment_successfull", "paid");
    }

    @Test
    public void googlePaysAnswerIsHandled() throws Exception {
        // These are the gateway's live options, so changes made here are seen by its next calls.
        JSONObject options = flow.gateway.data.getJSONObject("merchants").getJSONObject("mlx-key-test").getJSONObject("options");
        options.put("is_gpay_enabled", 1);
        for (boolean approved : new boolean[]{false, true}) {
            PWEUpiActivity upi = upi();  // Google Pay is the option chosen first and needs no UPI id
            assertFalse(upi.findViewById(R.id.linear_upi_address_holder).isShown());
            if (approved) {
                // Must come before the click: PaymentsClient reads it once per request and then
                // falls back to RESULT_CANCELED. Settling first lets the gateway answer the
                // outcome at once.
                PaymentsClient.answer(Activity.RESULT_OK);
                flow.gateway.settle("AB-5001", true);
            } else {  // the gateway's refusal is shown and the screen stays
                options.put("is_gpay_enabled", 0);
                upi.findViewById(R.id.button_proceed_for_payment).performClick();
                assertTrue(await(() -> "Google Pay is not enabled.".equals(ShadowToast.getTextOfLatestToast())));
                assertFalse(upi.isFinishing());
                options.put("is_gpay_enabled", 1);
            }
            upi.findViewById(R.id.button_proceed_for_payment).performClick();
            outcome(upi, approved ? "payment_successfull" : "payment_failed", approved ? "paid" : "failed");
            assertEquals("gpayview", flow.gateway.payment("AB-5001").getString("mode"));
            assertEquals(approved ? "success" : "cancelled", flow.gateway.payment("AB-5001").getString("status"));
        }
        // sent keeps only the last call, so this reads the approved round; the gateway gave the
        // access key as transactionReferenceId, and it must come back unchanged.
        assertEquals(flow.entry.getIntent().getStringExtra("access_key"),
                new JSONObject(flow.gateway.sent("submitPostGPay").get("gpay_response")).getString("transactionReferenceId"));
    }

    @Test
    public void cancellingThePendingRequestFailsThePaymentAndCancellingThePaymentEndsUserCancelled() throws Exception {
        PWEUpiActivity upi = upi();
        request(upi);
        upi.mBottomSheetDialog.findViewById(R.id.button_cancel_upi_request).performClick();
        outcome(upi, "payment_failed", "failed");
        // No option was tapped in this test, so the okaxis handle comes from the screen's initial
        // choice.
        assertEquals("asha@okaxis", flow.gateway.payment("AB-5001").getString("upi_va"));
        assertEquals("cancelled", flow.gateway.payment("AB-5001").getString("status"));

        // This is a second payment for the same order; payment("AB-5001") below finds this one,
        // the last started.
        PWEUpiActivity again = upi();
        again.findViewById(R.id.button_cancel_trxn).performClick();
        RecyclerView reasons = again.findViewById(R.id.rvCancellationReasons);
        assertTrue(await(() -> KitFlow.laidOut(reasons) == 4));
        reasons.getChildAt(0).findViewById(R.id.radio_cancellation_reason).performClick();
        again.findViewById(R.id.btn_abort_txn).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        outcome(again, "user_cancelled", "failed");
        // userCancelled marks a cancel made with a reason, unlike the cancelled status of a
        // withdrawn collect request.
        assertEquals("userCancelled", flow.gateway.payment("AB-5001").getString("status"));
    }
}
