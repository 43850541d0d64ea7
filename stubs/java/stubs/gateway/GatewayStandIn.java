/*
 * Base of the payment gateway stand-ins in stubs.paytm, stubs.payu, stubs.ccavenue and stubs.googlepay: those gateways'
 * clients are not served by Maven Central, and gateways are billing services, not rebuilt here. A stand-in takes no
 * payment: it answers unpaid, unless a test has first settled the order's payment at the gateway (settle).
 */
package stubs.gateway;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GatewayStandIn {

    public interface Callback {
        void onAnswer(boolean paid, String reference);
    }

    private static final Map<String, String> settled = new ConcurrentHashMap<>();

    /** A test's own call: the order (its number) is paid at the gateway, with this transaction reference */
    public static void settle(String orderId, String reference) {
        settled.put(orderId, reference);
    }

    /** The gateway's answer for the order, on the main thread */
    protected static void answer(String orderId, Callback callback) {
        String reference = settled.remove(orderId);
        new Handler(Looper.getMainLooper()).post(() -> callback.onAnswer(reference != null, reference));
    }
}
