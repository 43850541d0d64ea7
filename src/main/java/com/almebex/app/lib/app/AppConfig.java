/*
 * Holds the shop backend's checkout endpoint paths as constants. Callers such as OrderConfirmation
 * put webUrl directly in front of them, so webUrl must end with "/".
 */
package com.almebex.app.lib.app;

public class AppConfig {
    // Suffixes of the shop backend's URLs, appended to webUrl
    public static final String CHECKOUT_REVIEW = "checkout/review";
    public static final String SEND_OTP = "checkout/send_otp";
    public static final String VERIFY_OTP = "checkout/verify_otp";
    public static final String PAYMENT_GATEWAY = "checkout/payment_gateway";
    public static final String CONFIRM_ORDER = "checkout/confirm_order";
}
