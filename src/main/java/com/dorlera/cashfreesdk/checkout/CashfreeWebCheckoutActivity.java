/*
 * Hooks a WebView into the base checkout flow. onCreate builds the view and requests a WEB-type
 * order, onOrderCreated loads the returned paymentLink, and the page's call to onPaymentDone
 * triggers verifyPayment.
 */
package com.dorlera.cashfreesdk.checkout;

import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.dorlera.cashfreesdk.core.network.requests.OrderCreateRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's checkout screen: creates the gateway order, shows the gateway's payment page, and verifies the payment
 * when the page is done. Started for a result (txStatus, txMsg, ...) with the payment params as extras.
 */
public class CashfreeWebCheckoutActivity extends CashfreePaymentActivity2 {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // The page reaches onPaymentDone as CashfreeCheckout.onPaymentDone(), which needs
        // JavaScript enabled on the line above.
        webView.addJavascriptInterface(this, "CashfreeCheckout");
        setContentView(webView);
        initiatePayment(OrderCreateRequest.PaymentType.WEB);
    }

    @Override
    protected void onOrderCreated(JSONObject jsonResp) throws JSONException {
        // A reply without paymentLink throws JSONException to the caller, and nothing loads.
        webView.loadUrl(jsonResp.getString("paymentLink"));
    }

    /** Called by the gateway's page when the customer is done with it */
    @JavascriptInterface
    public void onPaymentDone() {
        // JavaScript-interface calls arrive on a WebView background thread, so verification is
        // moved to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                verifyPayment();
            }
        });
    }
}
