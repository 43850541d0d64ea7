/*
 * GatewayRequest calls onResponse on the main thread, only for a 2xx reply.
 */
package com.dorlera.cashfreesdk.core.network.requests;

/** Receives the gateway's raw reply body */
public interface ResponseCallback {
    void onResponse(String response);
}
