/* Stand-in for the PayU payment client (its client on Maven Central needs libraries only Google's repository serves);
   answers as stubs.gateway.GatewayStandIn says. */
package stubs.payu;

import android.app.Activity;

import stubs.gateway.GatewayStandIn;

/**
 * Only txnId and callback reach the inherited answer; payMode and the other arguments are ignored.
 */
public class PayuPayment extends GatewayStandIn {

    /** Takes the payment of transaction txnId for the merchant key; payMode is "production" or "test" */
    public static void start(Activity host, String merchantKey, String salt, String payMode, String txnId, String amount,
                             String firstName, String email, String phone, Callback callback) {
        answer(txnId, callback);
    }
}
