/*
 * Keeps one payment's data in a private SharedPreferences file, so every screen that builds its
 * own instance from any Context reads and writes the same values. Each setter goes through putStr,
 * putInt or putFlag, which commit at once and synchronously, so a value is on disk before the
 * setter returns and a later or re-created screen sees it. Getters go through getStr and getFlag
 * or read ints directly, and fall back to a default when the key was never written. A value stays
 * until the same setter overwrites it, because nothing in this class clears the file.
 */
package ZenteTra;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The current payment's data. The kit's entry screen stores what the merchant and server give;
 * the payment screens read it and keep their own state here. Strings read as "" and flags as
 * false or 0 until stored.
 */
public class MerchentPaymentInfoHandler {
    private Context _context;
    // Shared pref mode
    private int PRIVATE_MODE = Context.MODE_PRIVATE;
    // Shared preferences file name
    private static final String PREF_NAME = "pwe_merchant_payment_info_pref";
    // All Shared Preferences
    private SharedPreferences pref;
    // Editor for Shared preferences
    private SharedPreferences.Editor editor;

    /**
     * The file is opened by name, and within one process every instance gets the same
     * SharedPreferences object, so a value committed through one handler is seen at once by
     * another. The editor is taken once here and reused by every put.
     */
    public MerchentPaymentInfoHandler(Context context) {
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    /**
     * Falls back to the empty string, so callers test for "" rather than null to learn that a
     * value was never stored.
     */
    private String getStr(String key) {
        return pref.getString(key, "");
    }

    /**
     * commit writes to disk before it returns, so each setter briefly blocks the calling thread,
     * and every setter commits on its own: storing ten values means ten writes. Storing null
     * through putString removes the key, so the getter then returns its default again.
     */
    private void putStr(String key, String value) {
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Uses the same synchronous commit as putStr; the int getters below read 0 for a key never
     * stored, and only their callers give meaning to any other value.
     */
    private void putInt(String key, int value) {
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * A missing key reads as false, so every flag starts cleared on a fresh install or after the
     * app's data is wiped.
     */
    private boolean getFlag(String key) {
        return pref.getBoolean(key, false);
    }

    private void putFlag(String key, boolean value) {
        editor.putBoolean(key, value);
        editor.commit();
    }

    // Merchant and payment data, stored by the entry screen.

    /** "test" selects the test server; any other value means live. */
    public String getPaymentMode() { return getStr("pwe_payment_mode"); }

    /**
     * The mode is stored exactly as given, so "" before this call and any misspelling both count
     * as live.
     */
    public void setPaymentMode(String mode) { putStr("pwe_payment_mode", mode); }

    public String getMerchantAccessKey() { return getStr("pwe_access_key"); }

    public void setMerchantAccessKey(String accessKey) { putStr("pwe_access_key", accessKey); }

    public String getMerchantTxnId() { return getStr("pwe_txn_id"); }

    public void setMerchantTxnId(String txnId) { putStr("pwe_txn_id", txnId); }

    public String getMerchantName() { return getStr("pwe_merchant_name"); }

    public void setMerchantName(String name) { putStr("pwe_merchant_name", name); }

    /** The transaction amount before fees and discounts, as a decimal string. */
    public String getPaymentAmount() { return pref.getString("pwe_payment_amount", "0.0"); }

    /**
     * Unlike the other strings, the amount reads as "0.0" rather than "" until this is called, so
     * parsing it before the entry screen stores it yields zero instead of failing.
     */
    public void setPaymentAmount(String amount) { putStr("pwe_payment_amount", amount); }

    /** JSON array of offers: id, discount_code, description, payment_mode. */
    public String getDiscountCodeListDetails() { return getStr("pwe_discount_code_list"); }

    public void setDiscountCodeListDetails(String list) { putStr("pwe_discount_code_list", list); }

    /**
     * Discount availability is a boolean, while the option switches below it are ints; they read
     * false and 0 until stored.
     */
    public boolean getIsDiscountCouponEnabled() { return getFlag("pwe_is_discount_enabled"); }

    public void setIsDiscountCouponEnabled(boolean enabled) { putFlag("pwe_is_discount_enabled", enabled); }

    public int getIsCReasonEabled() { return pref.getInt("pwe_is_cancel_reason_enabled", 0); }

    public void setIsCReasonEabled(int enabled) { putInt("pwe_is_cancel_reason_enabled", enabled); }

    public int getIsEnableGpay() { return pref.getInt("pwe_is_gpay_enabled", 0); }

    public void setIsEnableGpay(int enabled) { putInt("pwe_is_gpay_enabled", enabled); }

    public int getIsDirectDebitEnabled() { return pref.getInt("pwe_is_direct_debit_enabled", 0); }

    public void setIsDirectDebitEnabled(int enabled) { putInt("pwe_is_direct_debit_enabled", enabled); }

    public String getDirectDebitNote() { return getStr("pwe_direct_debit_note"); }

    public void setDirectDebitNote(String note) { putStr("pwe_direct_debit_note", note); }

    public int getIsCustomerSurcharge() { return pref.getInt("pwe_is_customer_surcharge", 0); }

    public void setIsCustomerSurcharge(int enabled) { putInt("pwe_is_customer_surcharge", enabled); }

    /** JSON object of the customer's surcharge (convenience fee) per amount mode, e.g. "creditcard". */
    public String getCustomerSurchargeDetails() { return getStr("pwe_customer_surcharge_details"); }

    public void setCustomerSurchargeDetails(String details) { putStr("pwe_customer_surcharge_details", details); }

    public String getAutoOtpJURL() { return getStr("pwe_auto_otp_js_url"); }

    public void setAutoOtpJURL(String url) { putStr("pwe_auto_otp_js_url", url); }

    public String getAutoOtpRegEx() { return getStr("pwe_auto_otp_regex"); }

    public void setAutoOtpRegEx(String regEx) { putStr("pwe_auto_otp_regex", regEx); }

    public String getAutoOtpExtraData() { return getStr("pwe_auto_otp_extra_data"); }

    public void setAutoOtpExtraData(String extraData) { putStr("pwe_auto_otp_extra_data", extraData); }

    /** JSON array of saved cards: saved_card_id, saved_card_number, card_type. */
    public String getSavedCards() { return getStr("pwe_saved_cards"); }

    public void setSavedCards(String savedCards) { putStr("pwe_saved_cards", savedCards); }

    // The applied discount coupon, written by PayAmountHelper.resetAppliedCouponFlag.

    public boolean getIsDiscountCouponApplied() { return getFlag("pwe_is_discount_applied"); }

    /**
     * This flag, the coupon details, the code and the type describe one applied coupon together,
     * so any writer that changes one of them has to keep the others in step.
     */
    public void setIsDiscountCouponApplied(boolean applied) { putFlag("pwe_is_discount_applied", applied); }

    /** The server's possible_tdr: JSON object of the discounted amounts per discount mode. */
    public String getDiscountedCouponDetails() { return getStr("pwe_discounted_coupon_details"); }

    public void setDiscountedCouponDetails(String details) { putStr("pwe_discounted_coupon_details", details); }

    public String getAppliedDiscountCouponCode() { return getStr("pwe_applied_discount_code"); }

    public void setAppliedDiscountCouponCode(String code) { putStr("pwe_applied_discount_code", code); }

    public String getAppliedDiscountType() { return getStr("pwe_applied_discount_type"); }

    public void setAppliedDiscountType(String type) { putStr("pwe_applied_discount_type", type); }

    // State the payment screens keep across their own re-creation.

    /** "pending" while a payment page is open, "completed" once it answered. */
    public String getPweLastTransactionStatus() { return getStr("pwe_last_txn_status"); }

    /**
     * The status is committed synchronously, so it survives the screen or the process being
     * destroyed while the page is open. It reads "" when no payment page has opened since the file
     * was created.
     */
    public void setPweLastTransactionStatus(String status) { putStr("pwe_last_txn_status", status); }

    public void setAppSwipeFlag(boolean flag) { putFlag("pwe_app_swipe_flag", flag); }

    public String getPweUpiSaveState() { return getStr("pwe_upi_save_state"); }

    public void setPweUpiSaveState(String state) { putStr("pwe_upi_save_state", state); }

    // Each screen's flag is true while an instance of it is alive; true at onCreate means an
    // earlier instance died.

    public boolean getCCInitializedFlag() { return getFlag("pwe_cc_initialized"); }

    /**
     * The rule in the note above holds only if each screen sets its flag true on create and false
     * when it ends; because commit has already written it, a flag left true by a killed process is
     * what the next onCreate reads.
     */
    public void setCCInitializedFlag(boolean flag) { putFlag("pwe_cc_initialized", flag); }

    public boolean getDCInitializedFlag() { return getFlag("pwe_dc_initialized"); }

    public void setDCInitializedFlag(boolean flag) { putFlag("pwe_dc_initialized", flag); }

    public boolean getNBInitializedFlag() { return getFlag("pwe_nb_initialized"); }

    public void setNBInitializedFlag(boolean flag) { putFlag("pwe_nb_initialized", flag); }

    public boolean getWALLETInitializedFlag() { return getFlag("pwe_wallet_initialized"); }

    public void setWALLETInitializedFlag(boolean flag) { putFlag("pwe_wallet_initialized", flag); }

    public boolean getUpiActivityInitializedFlag() { return getFlag("pwe_upi_initialized"); }

    public void setUpiActivityInitializedFlag(boolean flag) { putFlag("pwe_upi_initialized", flag); }

    public boolean getEMIInitializedFlag() { return getFlag("pwe_emi_initialized"); }

    public void setEMIInitializedFlag(boolean flag) { putFlag("pwe_emi_initialized", flag); }

    public boolean getOLAInitializedFlag() { return getFlag("pwe_ola_initialized"); }

    public void setOLAInitializedFlag(boolean flag) { putFlag("pwe_ola_initialized", flag); }

    public boolean getDEBATMInitializedFlag() { return getFlag("pwe_debatm_initialized"); }

    public void setDEBATMInitializedFlag(boolean flag) { putFlag("pwe_debatm_initialized", flag); }

    public boolean getSCInitializedFlag() { return getFlag("pwe_sc_initialized"); }

    public void setSCInitializedFlag(boolean flag) { putFlag("pwe_sc_initialized", flag); }
}
