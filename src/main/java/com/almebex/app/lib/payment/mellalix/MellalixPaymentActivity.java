/*
 * Runs a two-step payment. A form POST to the kit's initiateLink endpoint yields an access key,
 * and the kit's screen then uses that key to take the payment. The POST's fields come from the
 * launching Intent through FIELDS plus a hash. Every outcome, whether from the initiate reply or
 * from the kit's activity result, ends in OrderConfirmation.show with code "26". accessKey links
 * the two steps and serves as the fallback reference.
 */
package com.almebex.app.lib.payment.mellalix;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.almebex.app.lib.R;
import com.almebex.app.lib.app.AppController;
import com.almebex.app.lib.payment.OrderConfirmation;
import com.mellalix.payment.kit.PWECouponsActivity;

import datamodels.PWEStaticDataModel;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * Pays the order through the Mellalix payment kit: starts the payment with the kit's gateway (the order and customer
 * from the review screen's extras, signed with the merchant's salt), opens the kit's entry screen with the access key
 * it answers, and confirms the order with the kit's outcome.
 */
public class MellalixPaymentActivity extends AppCompatActivity {

    private static final String TAG = MellalixPaymentActivity.class.getSimpleName();
    /**
     * Request code for the kit's screen; results arriving with any other code are ignored.
     */
    private static final int PAYMENT_REQUEST = 26;
    // The gateway's field and the extra that holds it
    private static final String[][] FIELDS = {{"key", "merchantKey"}, {"txnid", "transactionId"}, {"amount", "transactionAmount"},
            {"firstname", "customerName"}, {"email", "customerEmail"}, {"phone", "customerPhone"}, {"address1", "customerAddress"},
            {"city", "customerCity"}, {"state", "customerState"}, {"country", "customerCountry"}, {"zipcode", "customerZip"},
            {"sub_merchant_id", "subMerchantId"}};

    /**
     * Set when initiateLink answers status true, and used as the reference when the kit's reply
     * has no payment_id.
     */
    private String accessKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_status);
        startPayment();
    }

    // The hash is SHA-512 of key|txnid|amount|firstname|email|phone|salt
    private void startPayment() {
        final Map<String, String> params = new HashMap<>();
        for (String[] field : FIELDS) {
            // A missing extra puts null in the map, and the hash text below then contains the word
            // "null" for that field.
            params.put(field[0], getIntent().getStringExtra(field[1]));
        }
        // Example: key K, txnid T1, amount 10.00, firstname A, email e, phone 99 and salt S give
        // the hashed text K|T1|10.00|A|e|99|S. The salt only goes into the hash and is never put
        // in params.
        params.put("hash", sha512(params.get("key") + "|" + params.get("txnid") + "|" + params.get("amount") + "|"
                + params.get("firstname") + "|" + params.get("email") + "|" + params.get("phone") + "|"
                + getIntent().getStringExtra("transactionSalt")));
        final String payMode = getIntent().getStringExtra("payMode");
        // Only the exact value "test" picks the test host; any other payMode, including null, goes
        // to the live host. The same payMode is passed on to the kit.
        String baseUrl = "test".equals(payMode) ? PWEStaticDataModel.REST_BASE_URL_TEST : PWEStaticDataModel.REST_BASE_URL;

        StringRequest strReq = new StringRequest(Request.Method.POST, baseUrl + "/payment/initiateLink",
                new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Initiate Response: " + response);
                try {
                    JSONObject jObj = new JSONObject(response);
                    // getBoolean throws JSONException when status is missing or not a boolean,
                    // which lands in the catch below.
                    if (jObj.getBoolean("status")) {
                        accessKey = jObj.getString("access_key");
                        Intent in = new Intent(MellalixPaymentActivity.this, PWECouponsActivity.class);
                        in.putExtra("access_key", accessKey);
                        in.putExtra("pay_mode", payMode);
                        startActivityForResult(in, PAYMENT_REQUEST);
                    } else {
                        // On status false the gateway's error text becomes the failure reference.
                        OrderConfirmation.show(MellalixPaymentActivity.this, "26", OrderConfirmation.FAILED, jObj.getString("error"));
                    }
                } catch (JSONException e) {
                    // An unparseable reply, or a missing access_key or error field, fails the
                    // order with the raw reply as its reference.
                    OrderConfirmation.show(MellalixPaymentActivity.this, "26", OrderConfirmation.FAILED, response);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Initiate Error: " + error);
                OrderConfirmation.show(MellalixPaymentActivity.this, "26", OrderConfirmation.FAILED, String.valueOf(error));
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        // Caching is off, so the initiate reply is never served from or stored in Volley's cache.
        strReq.setShouldCache(false);
        AppController.getInstance().addToRequestQueue(strReq, "req_mellalix_initiate");
    }

    // The kit answers "result" and "payment_response" (the gateway's JSON, when it gave one)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PAYMENT_REQUEST) return;
        // A null data Intent gives a null result. data.getStringExtra below then throws, and the
        // catch turns that into an empty JSON object.
        String result = data == null ? null : data.getStringExtra("result");
        JSONObject response;
        try {
            // A missing or malformed payment_response also falls back to an empty object.
            response = new JSONObject(data.getStringExtra("payment_response"));
        } catch (Exception e) {
            response = new JSONObject();
        }
        // Paid only when result is exactly "payment_successfull". Otherwise a gateway status of
        // "pending" gives PENDING and everything else gives FAILED; for example, result null with
        // {"status":"pending"} gives PENDING.
        String status = "payment_successfull".equals(result) ? OrderConfirmation.PAID
                : "pending".equals(response.optString("status")) ? OrderConfirmation.PENDING : OrderConfirmation.FAILED;
        // optString falls back to accessKey when payment_id is missing.
        OrderConfirmation.show(this, "26", status, response.optString("payment_id", accessKey));
    }

    private static String sha512(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            // The 64-byte digest becomes 128 lower-case hex characters.
            for (byte b : MessageDigest.getInstance("SHA-512").digest(text.getBytes(StandardCharsets.UTF_8))) {
                // %02x on a Byte formats negative values as unsigned, so -1 becomes ff.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // A platform without SHA-512 surfaces as an unchecked IllegalStateException out of
            // startPayment.
            throw new IllegalStateException(e);
        }
    }
}
