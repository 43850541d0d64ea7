/*
 * Turns the stored payment amount, the stored surcharge JSON and the stored coupon JSON into
 * display strings. Every public getter reads fresh through one MerchentPaymentInfoHandler, parses
 * the value it needs and passes it to format, so stored text that fails to parse gives 0 rather
 * than throwing. resetAppliedCouponFlag writes the coupon state that the discount getters read
 * afterwards.
 */
package helper;

import ZenteTra.MerchentPaymentInfoHandler;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Amounts shown and paid, as decimal strings; a zero amount is the literal "0.0", which the
 * screens test for. A mode's fee is the customer surcharge stored for that amount mode (when the
 * surcharge is on). With a coupon applied, the amounts come from the server's possible_tdr
 * object for the discount mode: discount_amount, discounted_amount, convenience_fee and
 * payment_amount.
 */
public class PayAmountHelper {

    private MerchentPaymentInfoHandler paymentInfoHandler;

    public PayAmountHelper(Context context) {
        paymentInfoHandler = new MerchentPaymentInfoHandler(context);
    }

    public String getInitialPaymentAmountStr() {
        return format(getAmount());
    }

    public String getConvenienceFeeStr(String mode) {
        return format(getFee(mode));
    }

    /** The amount to pay in the given mode, its fee included. */
    public String getPaymentAmountStr(String mode) {
        // Example: an amount of 100 and a stored fee of 2.5 for the mode give "102.5"; with the
        // surcharge off the fee is 0 and this equals the initial amount.
        return format(getAmount() + getFee(mode));
    }

    public String getDiscountAmountStr(String discountMode) {
        return format(getDiscounted(discountMode, "discount_amount"));
    }

    /** The amount after the discount, fee not included. */
    public String getDiscountedAmountPayableStr(String discountMode) {
        return format(getDiscounted(discountMode, "discounted_amount"));
    }

    public String getDiscountedConvenienceFeeStr(String discountMode) {
        return format(getDiscounted(discountMode, "convenience_fee"));
    }

    /** The amount to pay with the discount, fee included. */
    public String getDiscountedPaymentAmountStr(String discountMode) {
        return format(getDiscounted(discountMode, "payment_amount"));
    }

    /**
     * Stores the coupon state: (false, "", "", "") clears it; an applied coupon keeps the server's
     * possible_tdr text, the code and the offer type.
     */
    public void resetAppliedCouponFlag(boolean applied, String discountDetails, String code, String type) {
        paymentInfoHandler.setIsDiscountCouponApplied(applied);
        paymentInfoHandler.setDiscountedCouponDetails(discountDetails);
        paymentInfoHandler.setAppliedDiscountCouponCode(code);
        paymentInfoHandler.setAppliedDiscountType(type);
    }

    private double getAmount() {
        try {
            return Double.parseDouble(paymentInfoHandler.getPaymentAmount());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private double getFee(String mode) {
        // Any flag value other than 1 means no surcharge, whatever the details JSON holds.
        if (paymentInfoHandler.getIsCustomerSurcharge() != 1) {
            return 0;
        }
        try {
            // A mode absent from the details JSON costs 0.
            return new JSONObject(paymentInfoHandler.getCustomerSurchargeDetails()).optDouble(mode, 0);
        } catch (JSONException e) {
            return 0;
        }
    }

    private double getDiscounted(String discountMode, String key) {
        try {
            // A missing discountMode object makes getJSONObject throw, so every discount figure is
            // 0 until details for that mode are stored.
            return new JSONObject(paymentInfoHandler.getDiscountedCouponDetails()).getJSONObject(discountMode).optDouble(key, 0);
        } catch (JSONException e) {
            return 0;
        }
    }

    private static String format(double value) {
        // Rounds half up to two decimals, and String.valueOf drops trailing zeros: 99.999 gives
        // "100.0" and 12.50 gives "12.5", not "12.50".
        double rounded = Math.round(value * 100) / 100.0;
        // Values under half a cent either way, negative ones too, round to zero and so print the
        // same way as zero.
        return rounded == 0 ? "0.0" : String.valueOf(rounded);
    }
}
