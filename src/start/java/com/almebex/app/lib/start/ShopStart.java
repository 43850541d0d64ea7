/*
 * Ties a test run to the app's checkout. checkout() seeds the database and preferences named by
 * DB_NAME and PREF_NAME with an order's customer and cart, taken from ShopBackend's data, and
 * returns the Intent for the review screen. await() then drives the main looper until the screen
 * has its reply, and start() does both for one order and dumps the visible screen. checkout() must
 * run before the screen is built, because the screen reads the seeded cart when it starts.
 */
package com.almebex.app.lib.start;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.almebex.app.lib.R;
import com.almebex.app.lib.checkout.CheckoutReviewActivity;
import com.almebex.app.lib.helper.SQLiteHandler;
import com.almebex.app.lib.helper.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import stubs.shop.ShopBackend;

import static org.robolectric.Shadows.shadowOf;

/**
 * The shop app's start, run under Robolectric: starts the shop backend stand-in, signs the order's customer in and opens
 * its cart as the app's earlier screens would, opens the order review and prints what it shows.
 * mvn -q test -Dtest=ShopStart -Dsurefire.failIfNoSpecifiedTests=false [-Dorder=5002]
 */
@RunWith(RobolectricTestRunner.class)
public class ShopStart {

    /**
     * Both names also travel to the screens as Intent extras, so the screens open the same
     * preferences file and database this class seeds.
     */
    public static final String PREF_NAME = "almebex_shop", DB_NAME = "almebex_shop.db";

    static {
        // Set in a static block so it is in place before any test method runs.
        System.setProperty("java.vm.name", "Dalvik"); // as on a device, so Retrofit delivers replies on the main looper
    }

    /** Signs in the customer of the backend's order and opens its cart; returns the Intent that opens the review */
    public static Intent checkout(Context context, ShopBackend backend, String orderId) throws JSONException {
        // An unknown orderId or a missing customer_id throws here, before anything is stored; a
        // missing session_id or currency_id throws only after the user row has been added.
        JSONObject order = backend.data.getJSONObject("orders").getJSONObject(orderId);
        String customerId = order.getString("customer_id");
        new SQLiteHandler(context, DB_NAME).addUser(customerId,
                backend.data.getJSONObject("customers").getJSONObject(customerId).getString("email"));
        new SessionManager(context, PREF_NAME).setCart(order.getString("session_id"), orderId, order.getString("currency_id"));
        // homeActivity names this class and is passed on to the payment screens, as the review
        // test checks; webUrl sends the screen's requests to the backend.
        return new Intent(context, CheckoutReviewActivity.class).putExtra("homeActivity", ShopStart.class.getName())
                .putExtra("prefName", PREF_NAME).putExtra("dbName", DB_NAME).putExtra("webUrl", backend.url());
    }

    /** Runs the main looper, where the replies arrive, until the condition holds or 10 s have passed */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of a 20 ms sleep, about 10 s plus idling time; the condition is
        // checked before each round, so one that is already true returns without touching the
        // looper.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A timeout returns false rather than throwing, so each caller decides whether to assert.
        return condition.getAsBoolean();
    }

    @Test
    public void start() throws Exception {
        ShopBackend backend = ShopBackend.start();
        Context app = RuntimeEnvironment.getApplication();
        CheckoutReviewActivity screen = Robolectric.buildActivity(CheckoutReviewActivity.class,
                checkout(app, backend, System.getProperty("order", "5001"))).setup().get();
        TextView net = screen.findViewById(R.id.txtNetAmount);
        // Waits for either the net amount or an error toast, and prints whatever the screen has
        // even on timeout.
        await(() -> net.length() > 0 || ShadowToast.getTextOfLatestToast() != null);
        StringBuilder out = new StringBuilder("\n--- " + screen.getClass().getSimpleName() + " ---\n");
        print(screen.getWindow().getDecorView(), out);
        System.out.println(out.append("toast: ").append(ShadowToast.getTextOfLatestToast()));
        backend.stop();
    }

    private static void print(View view, StringBuilder out) {
        // A hidden view's whole subtree is skipped.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // EditText is tested before the plain TextView case, so input fields print in brackets
            // even when empty; other empty text is left out.
            if (view instanceof EditText) out.append("[").append(text.getText()).append("]\n");
            else if (text.length() > 0) out.append(text.getText()).append("\n");
        } else if (view instanceof RelativeLayout) {
            ViewGroup row = (ViewGroup) view;
            for (int i = 0; i < row.getChildCount(); i++) {
                View child = row.getChildAt(i);
                // The first child is followed by two spaces, so a label Shipping: and a value
                // 60.00 print as Shipping:  60.00.
                if (child instanceof TextView) out.append(((TextView) child).getText()).append(i == 0 ? "  " : "");
            }
            out.append("\n");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
