/* Stand-in for Google Pay's payments client (served only by Google's repository); answers as stubs.gateway.GatewayStandIn says:
   paid with the payment token made for the merchant's gateway, which the reference stands for. */
package stubs.googlepay;

import android.app.Activity;

import stubs.gateway.GatewayStandIn;

public class GooglePayPayment extends GatewayStandIn {

    /** Takes the payment of the order for the merchant, tokenized for its gateway (gatewayName, gatewayMerchantId) */
    public static void start(Activity host, String merchantId, String merchantName, String gatewayName, String gatewayMerchantId,
                             String currencyCode, String amount, String orderId, Callback callback) {
        // Unlike Google Pay, which shows its payment sheet, this stub ignores every argument but
        // orderId and callback.
        answer(orderId, callback);
    }
}
