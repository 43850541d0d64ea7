/*
 * Three calls a payment screen exposes to its discount code list: checking a typed code, applying
 * a chosen code at its position, and setBasicPaymentInfo.
 */
package listeners;

import datamodels.DiscountCodeDataModel;

import org.json.JSONObject;

/**
 * Implemented by the payment screens that take discount codes.
 */
public interface DiscountCodeListener {
    /**
     * Checks the screen's input for the code; returns status, bin_number, bank_wallet_name, card_id
     * and error_message.
     */
    JSONObject validateApplyDiscount(String code);

    void applySelectedDiscountCode(DiscountCodeDataModel discountCode, int position);

    void setBasicPaymentInfo();
}
