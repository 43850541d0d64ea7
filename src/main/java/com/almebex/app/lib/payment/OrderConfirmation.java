/*
 * Builds one Volley POST for each confirmation from the launching screen's extras and the cart ids
 * SessionManager keeps. It reports either the backend's success flag and message or a local error
 * text through a Callback, which Volley runs on the main thread. The request travels on
 * AppController's shared queue, so the app must run with AppController as its Application. Both
 * show and showAmount put up activity_order_status, which must contain txtOrderStatus.
 */
package com.almebex.app.lib.payment;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.almebex.app.lib.R;
import com.almebex.app.lib.app.AppConfig;
import com.almebex.app.lib.app.AppController;
import com.almebex.app.lib.helper.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Confirms the cart's order with the shop backend (AppConfig.CONFIRM_ORDER) with the payment's outcome.
 * Used by BankTransferActivity and CashonDeliveryActivity, and with the gateways' outcomes by every other payment screen.
 * The screen's extras (webUrl, customerId, prefName, as the review screen puts them) name the backend and the cart.
 */
public class OrderConfirmation {

    /**
     * These words are sent verbatim as payment_status.
     */
    public static final String PAID = "paid", FAILED = "failed", PENDING = "pending";

    public interface Callback {
        void onResult(boolean success, String message);
    }

    private static final String TAG = OrderConfirmation.class.getSimpleName();

    private final String webUrl, customerId;
    private final SessionManager session;

    /**
     * The extras are read once. A missing webUrl stays null and makes the request URL
     * "nullcheckout/confirm_order".
     */
    public OrderConfirmation(Activity screen) {
        Intent intent = screen.getIntent();
        webUrl = intent.getStringExtra("webUrl");
        customerId = intent.getStringExtra("customerId");
        session = new SessionManager(screen, intent.getStringExtra("prefName"));
    }

    // Shows the order status layout on the screen with the amount a gateway is asked to take; currencyCode may be null
    public static void showAmount(Activity screen, String currencyCode, String amount) {
        // A currencyCode of "INR" with amount "499.00" shows "Pay INR 499.00"; a null code shows
        // "Pay 499.00".
        screen.setContentView(R.layout.activity_order_status);
        ((TextView) screen.findViewById(R.id.txtOrderStatus)).setText("Pay " + (currencyCode == null ? "" : currencyCode + " ") + amount);
    }

    // Shows the order status layout on the screen, confirms, then shows the backend's answer there and as a toast
    public static void show(final Activity screen, String paymentModeId, String status, String reference) {
        // The layout is set before the request goes out, so txtOrderStatus exists when the
        // callback looks it up.
        screen.setContentView(R.layout.activity_order_status);
        new OrderConfirmation(screen).confirm(paymentModeId, status, reference, new Callback() {
            @Override
            public void onResult(boolean success, String message) {
                ((TextView) screen.findViewById(R.id.txtOrderStatus)).setText(message);
                // The toast uses the application context, which outlives the screen if the answer
                // arrives after the screen has finished.
                Toast.makeText(screen.getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    // The customer and cart params of every request to the shop backend
    public Map<String, String> cartParams() {
        // A fresh map is built on each call, so confirm can add its own fields without affecting
        // the map any other caller gets.
        Map<String, String> params = new HashMap<>();
        params.put("customer_id", customerId);
        params.put("session_id", session.getCartSessionId());
        params.put("order_id", session.getCartOrderId());
        params.put("currency_id", session.getCurrencyId());
        return params;
    }

    // status: PAID, FAILED or PENDING; reference: the gateway's transaction id or raw response, may be null
    public void confirm(final String paymentModeId, final String status, final String reference, final Callback callback) {
        // The URL is webUrl followed directly by the confirm path, with no separator added here.
        StringRequest strReq = new StringRequest(Request.Method.POST, webUrl + AppConfig.CONFIRM_ORDER,
                new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Confirm Response: " + response);
                try {
                    // The body must wrap the result in a "response" object:
                    // {"response":{"success":true,"message":"Order placed"}} gives onResult(true,
                    // "Order placed"). A missing key or a body that is not JSON lands in the
                    // catch.
                    JSONObject jObj = new JSONObject(response).getJSONObject("response");
                    callback.onResult(jObj.getBoolean("success"), jObj.getString("message"));
                } catch (JSONException e) {
                    // A parse failure is reported as success false, so the caller can tell it from
                    // a refusal only by the text.
                    callback.onResult(false, "Json error: " + e.getMessage());
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Confirm Error: " + error);
                // Network failures and non-2xx statuses both arrive here, also as success false.
                callback.onResult(false, "Could not reach the shop: " + error);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the body, so the cart ids are read from
                // SessionManager at send time, not when confirm was called.
                Map<String, String> params = cartParams();
                params.put("payment_mode_id", paymentModeId);
                params.put("payment_status", status);
                // A null reference is sent as "", so the transaction_reference field is always
                // present.
                params.put("transaction_reference", reference == null ? "" : reference);
                return params;
            }
        };
        // With caching off, a repeated confirmation always reaches the backend instead of being
        // answered from Volley's cache.
        strReq.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(strReq, "req_confirm_order");
    }
}
