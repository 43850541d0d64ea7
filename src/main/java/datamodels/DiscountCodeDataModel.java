/*
 * Filled through setters. Each string stays null until its setter is called, and the getters
 * return what was set without any checks.
 */
package datamodels;

/**
 * One discount offer of the merchant's list: its id, code, description and the payment modes it
 * applies to.
 */
public class DiscountCodeDataModel {
    private String discount_code_id, discount_code, discount_description, payment_mode;

    public void setDiscount_code_id(String discount_code_id) { this.discount_code_id = discount_code_id; }

    public String getDiscount_code() { return discount_code; }

    public void setDiscount_code(String discount_code) { this.discount_code = discount_code; }

    public String getDiscount_description() { return discount_description; }

    public void setDiscount_description(String discount_description) { this.discount_description = discount_description; }

    public void setPayment_mode(String payment_mode) { this.payment_mode = payment_mode; }
}
