/*
 * GatewayRequest calls onError on the main thread with the exception's text.
 */
package com.dorlera.cashfreesdk.core.network.requests;

public interface ErrorCallback {
    void onError(String error);
}
