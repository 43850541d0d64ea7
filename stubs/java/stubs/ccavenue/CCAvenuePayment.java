/* Stand-in for the CCAvenue payment client (none is served by Maven Central); answers as stubs.gateway.GatewayStandIn says. */
package stubs.ccavenue;

import android.app.Activity;

import stubs.gateway.GatewayStandIn;

public class CCAvenuePayment extends GatewayStandIn {

    /** Takes the payment of the order for the merchant, with its access code */
    public static void start(Activity host, String merchantId, String accessCode, String orderId, String currencyCode,
                             String amount, Callback callback) {
        // Unlike CCAvenue's checkout, which opens its payment page, this stub uses only orderId
        // and callback.
        answer(orderId, callback);
    }
}
