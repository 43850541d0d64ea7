/*
 * A gateway request that posts its form to api/order/create; WEB is the only payment type.
 */
package com.dorlera.cashfreesdk.core.network.requests;

public class OrderCreateRequest extends GatewayRequest {

    public enum PaymentType {
        WEB
    }

    public OrderCreateRequest() {
        super("api/order/create");
    }
}
