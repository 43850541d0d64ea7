/*
 * Drives the kit from the shop's review screen to its payment screens and back, holding the shop
 * backend and gateway for one test. The constructor points the kit's static base URLs at the
 * gateway, so it must run before any screen is built. pay(), entry(), choose() and open() then
 * build each screen from the intent its parent started, recording in three maps which intent,
 * parent and controller each child came from. paid() plays the bank page over HTTP, then uses
 * those records to walk results back up to the shop.
 */
package com.mellalix.payment.kit;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.almebex.app.lib.checkout.CheckoutReviewActivity;
import com.almebex.app.lib.payment.mellalix.MellalixPaymentActivity;
import com.almebex.app.lib.start.ShopStart;

import datamodels.PWEStaticDataModel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.mellalix.MellalixGateway;
import stubs.shop.ShopBackend;

import static com.almebex.app.lib.start.ShopStart.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * For the kit's tests: pays order 5001 by mode 26 from the shop's review screen into the kit and back, as the app joins
 * the screens, against the shop backend and gateway stand-ins. Robolectric starts no activity another one asks for:
 * open() builds it from the started intent, back() hands its result to the screen that started it.
 */
public class KitFlow {

    public final ShopBackend shop;
    public final MellalixGateway gateway;
    public MellalixPaymentActivity payment;
    public PWECouponsActivity entry;
    /**
     * Both maps are keyed by each screen open() built: one holds the intent that started it, the
     * other the screen that started it. back() needs both.
     */
    private final Map<Activity, Intent> started = new HashMap<>();
    private final Map<Activity, Activity> parents = new HashMap<>();
    public final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    public KitFlow() throws Exception {
        shop = ShopBackend.start();
        gateway = MellalixGateway.start();
        // These are static fields, so they hold for the whole process until the next KitFlow sets
        // them again. The live and test base URLs both go to the gateway.
        PWEStaticDataModel.REST_BASE_URL = PWEStaticDataModel.REST_BASE_URL_TEST = gateway.url();
        // The QR base gets a trailing slash, unlike the REST base.
        PWEStaticDataModel.UPI_QR_BASE = gateway.url() + "/";
        // Mode 26 is written before pay() builds the review, so the review starts the screen that
        // pay() checks for.
        shop.data.getJSONObject("orders").getJSONObject("5001").put("payment_mode_id", "26");
    }

    public void stop() {
        shop.stop();
        gateway.stop();
    }

    /** Places order 5001 on the review screen and opens the Mellalix payment screen it starts */
    public MellalixPaymentActivity pay() throws Exception {
        CheckoutReviewActivity review = Robolectric.buildActivity(CheckoutReviewActivity.class,
                ShopStart.checkout(RuntimeEnvironment.getApplication(), shop, "5001")).setup().get();
        assertTrue(await(() -> ((TextView) review.findViewById(com.almebex.app.lib.R.id.txtNetAmount)).length() > 0));
        review.findViewById(com.almebex.app.lib.R.id.btnPlaceOrder).performClick();
        assertTrue(await(() -> shadowOf(review).peekNextStartedActivity() != null));
        // Kept in payment, which is where backToShop stops walking.
        return payment = Robolectric.buildActivity(MellalixPaymentActivity.class, shadowOf(review).getNextStartedActivity()).setup().get();
    }

    /** pay(), then the kit's entry once the gateway answered its payment modes */
    public PWECouponsActivity entry() throws Exception {
        entry = open(pay(), PWECouponsActivity.class);
        // The entry is usable only once its list holds the gateway's modes, and choose() depends
        // on that.
        assertTrue(await(() -> ((ListView) entry.findViewById(R.id.list_payment_modes)).getCount() > 0));
        return entry;
    }

    /** Chooses the entry's payment mode of that label and opens its screen */
    public <T extends Activity> T choose(String label, Class<T> screen) throws Exception {
        ListView modes = entry.findViewById(R.id.list_payment_modes);
        for (int i = 0; i < modes.getCount(); i++) {
            // Every row with that label is clicked. If none matches, nothing starts and open()
            // fails its wait.
            if (modes.getItemAtPosition(i).equals(label)) modes.performItemClick(null, i, i);
        }
        return open(entry, screen);
    }

    /** Opens the screen the parent started for a result */
    public <T extends Activity> T open(Activity parent, Class<T> screen) throws Exception {
        assertTrue(await(() -> shadowOf(parent).peekNextStartedActivity() != null));
        // This removes the intent from the parent's queue, so each open() uses up one start.
        Intent next = shadowOf(parent).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // setup() runs create through resume, so the child is on screen before tests use it.
        ActivityController<T> controller = Robolectric.buildActivity(screen, next).setup();
        T child = controller.get();
        controllers.put(child, controller);
        started.put(child, next);
        parents.put(child, parent);
        return child;
    }

    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The view's children once a frame has passed (Robolectric lays views out on frames of its clock) */
    public static int laidOut(ViewGroup view) {
        // Each call moves the main looper's clock on by 20 ms; inside await, this repeats until
        // the count matches.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return view.getChildCount();
    }

    /** Hands the finished screen's result to the screen that started it */
    public void back(Activity child) {
        // The child must already have finished, e.g. after onBackPressed. The parent receives its
        // own original intent, so the result matches its request.
        assertTrue(child.isFinishing());
        shadowOf(parents.get(child)).receiveResult(started.get(child), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** back() from the screen up to the shop's payment screen */
    public void backToShop(Activity child) {
        // E.g. from the process screen, back() runs on it, then on the card screen, then on the
        // entry, and stops at the payment screen.
        for (Activity screen = child; screen != payment; screen = parents.get(screen)) back(screen);
    }

    /** The PwePayStatus bridge the process-payment screen gave its page */
    public static PWEProcessPaymentActivity.PWEPaymentStatus bridge(PWEProcessPaymentActivity process) {
        return (PWEProcessPaymentActivity.PWEPaymentStatus) shadowOf((WebView) process.findViewById(R.id.webview_process_payment))
                .getJavascriptInterface("PwePayStatus");
    }

    /** Posts the asset's form as a browser would (each field read from its PwePayStatus getter) to getPweAction(); the page answered */
    public static String submit(PWEProcessPaymentActivity process) throws Exception {
        PWEProcessPaymentActivity.PWEPaymentStatus app = bridge(process);
        String asset;
        try (InputStream in = process.getAssets().open("pwe-auto-submit.html")) {
            asset = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        StringBuilder form = new StringBuilder();
        // Finds every ['field', 'getter'] pair in the asset and calls the getter on the bridge
        // with no arguments. A null value is sent as empty, and pairs are joined with & in asset
        // order.
        Matcher field = Pattern.compile("\\['(\\w+)', '(\\w+)'\\]").matcher(asset);
        while (field.find()) {
            Object value = app.getClass().getMethod(field.group(2)).invoke(app);
            form.append(form.length() > 0 ? "&" : "").append(field.group(1)).append('=')
                    .append(URLEncoder.encode(value == null ? "" : value.toString(), "UTF-8"));
        }
        return post(app.getPweAction(), form.toString());
    }

    /** Posts the bank OTP page's form with the code typed in; the page answered */
    public static String postOtp(String page, String otp) throws Exception {
        // The first action attribute on the page is the form's target, and the assertion message
        // is the page itself.
        Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(page);
        assertTrue(page, action.find());
        StringBuilder form = new StringBuilder("otp=" + otp);
        // Hidden inputs are copied after otp in page order. The pattern needs type, name and value
        // in that order.
        Matcher hidden = Pattern.compile("type=\"hidden\" name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(page);
        while (hidden.find()) form.append('&').append(hidden.group(1)).append('=').append(URLEncoder.encode(hidden.group(2), "UTF-8"));
        return post(action.group(1), form.toString());
    }

    public static String post(String url, String form) throws Exception {
        HttpURLConnection post = (HttpURLConnection) new URL(url).openConnection();
        // Writing a body turns the request into a POST. getInputStream throws on an error status,
        // so a failed post fails the test.
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = post.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Hands the JSON that the gateway's outcome page gives to PwePayStatus.onResponse */
    public static void answer(PWEProcessPaymentActivity process, String page) {
        // The JSON is the text inside JSON.stringify( up to the last ); on its line, passed on as
        // written.
        Matcher response = Pattern.compile("PwePayStatus\\.onResponse\\(JSON\\.stringify\\((.*)\\)\\);").matcher(page);
        assertTrue(page, response.find());
        bridge(process).onResponse(response.group(1));
    }

    /**
     * Plays the process-payment page as a browser would: submit(), the bank's OTP page (when asked) answered with the
     * code the stand-in sent by SMS, as the customer types it, then answer()
     */
    public void playPage(PWEProcessPaymentActivity process) throws Exception {
        String page = submit(process);
        // A page holding a form is the bank's OTP page, and the code comes from the gateway's
        // payment record.
        if (page.contains("<form")) page = postOtp(page, gateway.payment("AB-5001").getString("otp"));
        answer(process, page);
    }

    // Settles the payment as paid, plays the bank page the screen opened and hands its result back to the shop;
    // answers the form the gateway was sent
    public Map<String, String> paid(Activity screen) throws Exception {
        // The payment is settled before the page is played, so the page's outcome is paid.
        PWEProcessPaymentActivity process = open(screen, PWEProcessPaymentActivity.class);
        gateway.settle("AB-5001", true);
        playPage(process);
        backToShop(process);
        paidAtShop();
        // Returns the form the gateway received for submitInitiatePayment, for the caller's field
        // checks.
        return gateway.sent("submitInitiatePayment");
    }

    /** The kit ended the payment as successful, and the shop recorded order 5001 as paid */
    public void paidAtShop() throws Exception {
        assertEquals("payment_successfull", shadowOf(entry).getResultIntent().getStringExtra("result"));
        // The shop's confirmation can arrive after the kit's result, so it is awaited.
        assertTrue(await(() -> shop.confirmation("5001") != null
                && "paid".equals(shop.confirmation("5001").optString("payment_status"))));
    }
}
