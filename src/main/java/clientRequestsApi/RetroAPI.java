/*
 * Declares the gateway's form-encoded POST endpoints for Retrofit; each @Field becomes one form
 * field with exactly the name given. The paths have no leading slash, so Retrofit appends them to
 * the base URL's path, which must therefore end in "/". Every method returns Call<String>: the
 * request is sent only when the caller runs execute or enqueue, and the caller must install a
 * converter that yields the body as a String and must parse the JSON itself. A null @Field
 * argument is left out of the form rather than sent empty.
 */
package clientRequestsApi;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The gateway's web service. Every call is a form POST relative to the caller's base URL
 * (<base>/webservice/, or <base>/upi/ for the UPI cancel and status calls) and answers JSON text.
 */
public interface RetroAPI {

    /** The payment's data and the options the merchant enabled, for the kit's entry screen. */
    @FormUrlEncoded
    @POST("getPaymentInfo")
    Call<String> getPaymentInfo(@Field("access_key") String access_key);

    /**
     * status_cancel goes as its decimal text, and a null reason leaves the cancellation_reason
     * field out.
     */
    @FormUrlEncoded
    @POST("userCancelRequest")
    Call<String> userCancelRequest(@Field("access_key") String access_key, @Field("status_cancel") int status_cancel,
                                   @Field("cancellation_reason") String cancellation_reason);

    /**
     * Carries every field a payment mode might need. Arguments left null are omitted, so a mode
     * with no card, bank or UPI address can pass null for those.
     */
    @FormUrlEncoded
    @POST("applyCoupon")
    Call<String> applyCoupon(@Field("access_key") String access_key, @Field("txn_id") String txn_id,
                             @Field("mode_selected_for_discount") String mode_selected_for_discount,
                             @Field("bin_number") String bin_number, @Field("bank_wallet_name") String bank_wallet_name,
                             @Field("discount_code") String discount_code, @Field("card_id") String card_id,
                             @Field("bank_code") String bank_code, @Field("upi_va") String upi_va);

    /**
     * is_selected_upi_qr is sent as the text true or false.
     */
    @FormUrlEncoded
    @POST("submitInitiateUPI")
    Call<String> submitInitiateUPI(@Field("paymentoption") String paymentoption, @Field("upi_va") String upi_va,
                                   @Field("access_key") String access_key,
                                   @Field("selected_coupon_id_list") String selected_coupon_id_list,
                                   @Field("userAgent") String userAgent, @Field("device") String device,
                                   @Field("ismobile") String ismobile, @Field("discount_code") String discount_code,
                                   @Field("is_selected_upi_qr") boolean is_selected_upi_qr);

    @FormUrlEncoded
    @POST("cancelUPIRequest")
    Call<String> cancelUPIRequest(@Field("access_key") String access_key);

    /**
     * Sends the same identifying fields as submitInitiateUPI, without ismobile, discount_code and
     * the QR flag.
     */
    @FormUrlEncoded
    @POST("checkUpiTransactionStatus")
    Call<String> checkUpiTransactionStatus(@Field("paymentoption") String paymentoption, @Field("upi_va") String upi_va,
                                           @Field("access_key") String access_key,
                                           @Field("selected_coupon_id_list") String selected_coupon_id_list,
                                           @Field("userAgent") String userAgent, @Field("device") String device);

    @FormUrlEncoded
    @POST("submitInitiateGPay")
    Call<String> submitInitiateGPay(@Field("paymentoption") String paymentoption, @Field("access_key") String access_key,
                                    @Field("selected_coupon_id_list") String selected_coupon_id_list,
                                    @Field("userAgent") String userAgent, @Field("device") String device,
                                    @Field("ismobile") String ismobile, @Field("discount_code") String discount_code);

    /**
     * This is the only call that sends no access_key; the whole gpay_response string goes as a
     * single form field.
     */
    @FormUrlEncoded
    @POST("submitPostGPay")
    Call<String> submitPostGPay(@Field("gpay_response") String gpay_response);

    @FormUrlEncoded
    @POST("deleteSavedCard")
    Call<String> deleteSavedCard(@Field("access_key") String access_key, @Field("card_id") String card_id);

    /**
     * emi_amount is a String, so the amount is sent in whatever decimal form the caller formats
     * it.
     */
    @FormUrlEncoded
    @POST("getEMIOptions")
    Call<String> getEMIOptions(@Field("access_key") String access_key, @Field("emi_amount") String emi_amount);

    @FormUrlEncoded
    @POST("checkOlaEligibilty")
    Call<String> checkOlaEligibilty(@Field("access_key") String access_key);
}
