/*
 * A gateway request that posts its form to the api/order/verify path.
 */
package com.dorlera.cashfreesdk.core.network.requests;

public class PaymentVerifyRequest extends GatewayRequest {

    public PaymentVerifyRequest() {
        super("api/order/verify");
    }
}
