/* Stand-in for the Paytm payment client (none is served by Maven Central); answers as stubs.gateway.GatewayStandIn says. */
package stubs.paytm;

import android.app.Activity;

import stubs.gateway.GatewayStandIn;

/**
 * Only orderId and callback reach the inherited answer; the other arguments are ignored.
 */
public class PaytmPayment extends GatewayStandIn {

    /** Takes the payment of the order for the merchant mid */
    public static void start(Activity host, String mid, String orderId, String customerId, String amount, Callback callback) {
        answer(orderId, callback);
    }
}
