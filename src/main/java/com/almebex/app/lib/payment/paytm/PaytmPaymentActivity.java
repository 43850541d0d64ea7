/*
 * Posts the cart to the shop's endpoint (the webUrl extra plus AppConfig.PAYMENT_GATEWAY), reads
 * the order and Paytm settings from the reply, then starts PaytmPayment with them. A rejected
 * reply, a JSON error or a network error shows a message on the status screen instead of
 * confirming. Only a payment answer reaches OrderConfirmation.show, with code "7".
 */
package com.almebex.app.lib.payment.paytm;

import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.almebex.app.lib.R;
import com.almebex.app.lib.app.AppConfig;
import com.almebex.app.lib.app.AppController;
import com.almebex.app.lib.payment.OrderConfirmation;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import stubs.paytm.PaytmPayment;

// Paytm: gets no order fields, so fetches the order and the store's Paytm merchant id (value1) from the shop backend first
public class PaytmPaymentActivity extends AppCompatActivity {

    private static final String TAG = PaytmPaymentActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_status);
        // Built before the request so that getParams, which Volley calls later, can read the cart
        // from it.
        final OrderConfirmation confirmation = new OrderConfirmation(this);
        StringRequest strReq = new StringRequest(Request.Method.POST, getIntent().getStringExtra("webUrl") + AppConfig.PAYMENT_GATEWAY,
                new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // The reply is wrapped as
                    // {"response":{"success":...,"message":...,"data":{"order":{...},"payment_mode_info":[...]}}}.
                    JSONObject jObj = new JSONObject(response).getJSONObject("response");
                    // When success is false, the backend's message is shown and no payment starts.
                    if (!jObj.getBoolean("success")) {
                        show(jObj.getString("message"));
                        return;
                    }
                    JSONObject order = jObj.getJSONObject("data").getJSONObject("order");
                    // The same total_payable_amount string is both displayed and charged.
                    String amount = order.getString("total_payable_amount");
                    OrderConfirmation.showAmount(PaytmPaymentActivity.this, order.getString("currency_code"), amount);
                    // The merchant id is value1 of the first payment_mode_info entry; an empty
                    // array throws JSONException, which is handled below.
                    PaytmPayment.start(PaytmPaymentActivity.this, jObj.getJSONObject("data").getJSONArray("payment_mode_info").getJSONObject(0).getString("value1"),
                            order.getString("order_no"), order.getString("customer_id"), amount, new PaytmPayment.Callback() {
                                @Override
                                public void onAnswer(boolean paid, String reference) {
                                    OrderConfirmation.show(PaytmPaymentActivity.this, "7", paid ? OrderConfirmation.PAID : OrderConfirmation.FAILED, reference);
                                }
                            });
                } catch (JSONException e) {
                    // A malformed reply or any missing field ends here, leaving the order
                    // unconfirmed with the parse message shown.
                    show("Json error: " + e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Order Error: " + error);
                show("Could not reach the shop: " + error);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // The request body is whatever cartParams returns for this activity.
                return confirmation.cartParams();
            }
        };
        // Caching is off, so each visit fetches the order afresh.
        strReq.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(strReq, "req_order_details");
    }

    /**
     * Writes the message into the status layout's txtOrderStatus and also toasts it. It touches
     * views, so it relies on Volley delivering its callbacks on the main thread.
     */
    private void show(String message) {
        ((TextView) findViewById(R.id.txtOrderStatus)).setText(message);
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }
}
