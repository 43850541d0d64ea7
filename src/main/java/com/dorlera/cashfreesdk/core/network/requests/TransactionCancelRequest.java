/*
 * A gateway request that posts its form to the api/order/cancel path.
 */
package com.dorlera.cashfreesdk.core.network.requests;

public class TransactionCancelRequest extends GatewayRequest {

    public TransactionCancelRequest() {
        super("api/order/cancel");
    }
}
