/*
 * Runs the discount-coupon popup of a payment screen. The constructor reads the merchant key,
 * transaction id and stored offer list from a MerchentPaymentInfoHandler, and picks the test or
 * live web-service URL from the payment mode. openBottomSheetApplyCoupon builds the dialog and
 * wires both list taps and the apply button to the listener's validateApplyDiscount. A positive
 * answer fills bin_number, bank_wallet_name and card_id, and applyCoupon then posts them to the
 * service; the reply is stored through PayAmountHelper. setBasicInfo redraws the amounts from that
 * stored state, and it and the button helpers use view fields that exist only after
 * openBottomSheetApplyCoupon has run.
 */
package helper;

import ZenteTra.MerchentPaymentInfoHandler;

import adapters.DiscountCodeAdapter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import clientRequestsApi.RetroAPI;

import com.mellalix.payment.kit.R;

import datamodels.DiscountCodeDataModel;
import datamodels.PWEStaticDataModel;

import java.util.ArrayList;

import listeners.DiscountCodeListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class PWEDiscountCodeHelper {

    /**
     * Constructor context, used for colours, strings and the result alert; the popup itself is
     * built on the activity context passed to openBottomSheetApplyCoupon.
     */
    private Context context;
    /**
     * Set through setDiscountCodeListener and used without a null check by list taps, the apply
     * and reset buttons and the service reply, so it must be set before the popup is used.
     */
    private DiscountCodeListener discountCodeListener;
    public  Dialog discountCodePopup;
    private ProgressDialog progressDialog;

    /**
     * Base URL ending in "/webservice/", fixed in the constructor; applyCoupon builds its Retrofit
     * client on it.
     */
    private String EndPointUrl;
    private String access_key;

    public EditText editCouponCode;

    public Button applyCouponCode;
    private TextView tv_initial_amount_to_pay,tv_conv_fee_header,tv_total_amount_payable;
    public TextView tv_domain_name;
    private TextView tvDiscountCodeApplyError;
    /**
     * Code last chosen or typed; applyCoupon sends it and stores it with the pricing on success.
     */
    public String discount_code = "";

    private String discount_description = "";

    public TextView tvAppliedDiscountCode,tvDiscountAmount,tvAvailableCodesCount,tvDiscountedAmount,tvConvFeeWithDiscount;
    public LinearLayout linearDiscountedAmountHolder,linearConvFeeWithDiscountHolder;

    public ImageView buttonResetAppliedDiscount;
    public LinearLayout linearAppliedDiscountCodeHolder , linearApplyDiscountCodeHolder, linearNoDiscountCodes;
    public LinearLayout linearDiscountCodeHolder;
    public View viewDiscountDivider;

    public String txn_id = "";

    /**
     * Key used to filter offers, sent as the mode to the service and looked up inside the returned
     * possible_tdr; mode_selected is used only for the amounts shown when no coupon is applied.
     */
    private String mode_selected_for_discount;
    private String mode_selected;

    public String bank_wallet_name = "";
    public String discount_validation_error = "";
    private String discount_type;
    /**
     * Filled, like bank_wallet_name and card_id, from each successful validation just before
     * applyCoupon runs; empty until the first one.
     */
    private String bin_number = "";
    String card_id = "";
    /**
     * Offers for mode_selected_for_discount, loaded once in the constructor; only its size is
     * read, for the count text in setBasicInfo.
     */
    private ArrayList<DiscountCodeDataModel> discount_list = new ArrayList<>();

    /**
     * Sent with every apply request; set through setBankCode before applyCoupon runs.
     */
    String bankCode = "";

    String upiVA = ""; //UPI virtual address

    /**
     * The three helpers below are built on the constructor context and shared by every method
     * here.
     */
    public MerchentPaymentInfoHandler paymentInfoHandler;
    public PayAmountHelper pamtHelper;
    public PWEGeneralHelper generalHelper;


    public PWEDiscountCodeHelper(Context context, String mode_selected_for_discount, String mode_selected) {
        this.context = context;
        paymentInfoHandler = new MerchentPaymentInfoHandler(this.context);

        pamtHelper = new PayAmountHelper(context);
        generalHelper =  new PWEGeneralHelper(context);

        progressDialog = new ProgressDialog(this.context, R.style.PweProgressDialogTheme);
        progressDialog.setMessage("Please wait...");
        progressDialog.setCancelable(false);
        // Only the exact value "test" selects the test base URL; any other mode uses the live one.
        if (paymentInfoHandler.getPaymentMode().equals("test")) {
            EndPointUrl    = PWEStaticDataModel.REST_BASE_URL_TEST + "/webservice/";
        }  else {
            EndPointUrl    = PWEStaticDataModel.REST_BASE_URL + "/webservice/";
        }
        access_key = paymentInfoHandler.getMerchantAccessKey();
        this.mode_selected_for_discount = mode_selected_for_discount;
        this.mode_selected = mode_selected;

        // Read once here, so a later change to the stored transaction id is not seen by
        // applyCoupon.
        txn_id = paymentInfoHandler.getMerchantTxnId();

        //Discount code list
        discount_list = getDiscountCodeList(this.mode_selected_for_discount);
    }


    /**
     * Parses the stored offer JSON array and keeps each entry whose payment_mode text contains the
     * selected mode, copying id, discount_code, description and payment_mode into a model. The
     * match is a substring test: selecting "upiview" keeps an entry whose payment_mode is "upiview
     * creditcardview".
     */
    public ArrayList<DiscountCodeDataModel> getDiscountCodeList(String payment_mode_selected) {
        ArrayList<DiscountCodeDataModel> discountCodeList = new ArrayList<>();
        String discountCodeListDetails = paymentInfoHandler.getDiscountCodeListDetails();
        try {
            JSONArray specificPaymentModesJSONArray = new JSONArray(discountCodeListDetails);
            for (int i=0;i<specificPaymentModesJSONArray.length();i++) {
                JSONObject discountCodeJSONObject = specificPaymentModesJSONArray.getJSONObject(i);
                String payment_mode_for_offer = discountCodeJSONObject.getString("payment_mode");
                // Saved cards take offers made for either credit or debit cards, since an offer
                // names only those two modes.
                if (payment_mode_selected.equals("savedcardview")) {
                    if (payment_mode_for_offer.contains("creditcardview") || payment_mode_for_offer.contains("debitcardview")){
                        DiscountCodeDataModel discountCodeDataModel = new DiscountCodeDataModel();
                        discountCodeDataModel.setDiscount_code_id(discountCodeJSONObject.getString("id"));
                        discountCodeDataModel.setDiscount_code(discountCodeJSONObject.getString("discount_code"));
                        discountCodeDataModel.setDiscount_description(discountCodeJSONObject.getString("description"));
                        discountCodeDataModel.setPayment_mode(discountCodeJSONObject.getString("payment_mode"));
                        discountCodeList.add(discountCodeDataModel);
                    }
                } else {
                    if (payment_mode_for_offer.contains(payment_mode_selected)) {
                        DiscountCodeDataModel discountCodeDataModel = new DiscountCodeDataModel();
                        discountCodeDataModel.setDiscount_code_id(discountCodeJSONObject.getString("id"));
                        discountCodeDataModel.setDiscount_code(discountCodeJSONObject.getString("discount_code"));
                        discountCodeDataModel.setDiscount_description(discountCodeJSONObject.getString("description"));
                        discountCodeDataModel.setPayment_mode(discountCodeJSONObject.getString("payment_mode"));
                        discountCodeList.add(discountCodeDataModel);
                    }
                }
            }
        }
        catch (JSONException e){
            // A text that is not an array, or an entry missing any of the four keys, ends parsing
            // here; entries collected before the failure are still returned.
            e.printStackTrace();
        }
        return  discountCodeList;
    }

    public void setDiscountCodeListener (DiscountCodeListener discountCodeListener) {
        this.discountCodeListener = discountCodeListener;
    }


    /**
     * Builds a new full-screen dialog on every call and assigns all the public view fields from
     * it, replacing any earlier ones. Toolbar, apply holder, error line and empty state start
     * hidden, and the setBasicInfo call near the end decides which holder appears.
     */
    @SuppressLint("SetTextI18n")
    public void openBottomSheetApplyCoupon(Context activityContext) {

        LayoutInflater inflater = (LayoutInflater) activityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.bottom_sheet_apply_coupon_new,null);

        discountCodePopup = new Dialog(activityContext, R.style.MaterialDialogSheetTop);
        discountCodePopup.setContentView(view);
        discountCodePopup.setCancelable(true);
        discountCodePopup.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        Toolbar discountTopicToolbar =  view.findViewById(R.id.toolbar);
        discountTopicToolbar.setVisibility(View.GONE);

        editCouponCode = view.findViewById(R.id.edit_discount_coupon_code);
        applyCouponCode = view.findViewById(R.id.btn_apply_discount_coupon_code);

        // The button starts disabled; the text watcher below enables it once the field holds text.
        disableApplyButton();

        linearAppliedDiscountCodeHolder = view.findViewById(R.id.linear_applied_discount_code_holder_n);
        linearApplyDiscountCodeHolder = view.findViewById(R.id.linear_apply_discount_holder_n);
        // Hidden here and shown again by setBasicInfo when no coupon is applied.
        linearApplyDiscountCodeHolder.setVisibility(View.GONE);

        viewDiscountDivider = view.findViewById(R.id.view_divider_discount_code);


        buttonResetAppliedDiscount = view.findViewById(R.id.btn_reset_applied_discount_code_n);

        ImageView imageApplyDiscountBack = view.findViewById(R.id.image_apply_discount_back);
        // The back arrow uses the default action-bar icon through the image cache.
        PWECacheImageManager.saveDefaultIconIntoCache(context,context.getResources().getResourceName(PWEStaticDataModel.PWEDefaultAbIcon),PWEStaticDataModel.PWEDefaultAbIcon,imageApplyDiscountBack);

        tvAppliedDiscountCode = view.findViewById(R.id.text_applied_discount_code_n);

        tvDiscountAmount = view.findViewById(R.id.text_discount_amount);
        tv_initial_amount_to_pay = view.findViewById(R.id.text_payble_amt_pay_options);
        tv_domain_name = view.findViewById(R.id.text_domain_name);
        tv_conv_fee_header = view.findViewById(R.id.txt_conv_fee);
        tv_total_amount_payable = view.findViewById(R.id.text_total_payment_amount);


        tvDiscountCodeApplyError = view.findViewById(R.id.text_discount_code_apply_error);
        tvDiscountCodeApplyError.setVisibility(View.GONE);
        ListView listDiscountCodes = view.findViewById(R.id.list_discount_codes);
        linearNoDiscountCodes = view.findViewById(R.id.linear_no_data_holder);
        linearNoDiscountCodes.setVisibility(View.GONE);
        tvAvailableCodesCount = view.findViewById(R.id.text_available_discount_count);

        linearDiscountCodeHolder = view.findViewById(R.id.linear_discount_code_holder);
        tvDiscountedAmount = view.findViewById(R.id.text_discounted_amount);
        tvConvFeeWithDiscount = view.findViewById(R.id.text_discounted_conv_fee);

        linearDiscountedAmountHolder = view.findViewById(R.id.linear_discounted_amount_holder);
        linearConvFeeWithDiscountHolder = view.findViewById(R.id.linear_discounted_conv_fee_holder);

        // Back redraws the amounts before closing, so views reflect the stored coupon state.
        imageApplyDiscountBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setBasicInfo();
                if (discountCodePopup != null && discountCodePopup.isShowing()) {
                    discountCodePopup.dismiss();
                }
            }
        });

        // Built again from the handler instead of reusing discount_list, so the list shows the
        // offers stored when the popup opens.
        ArrayList<DiscountCodeDataModel>  discountCodeList = getDiscountCodeList(mode_selected_for_discount);
        if (discountCodeList.size() > 0) {

            linearNoDiscountCodes.setVisibility(View.GONE);

            DiscountCodeAdapter discountCodeAdapter = new DiscountCodeAdapter(activityContext,discountCodeList);
            listDiscountCodes.setAdapter(discountCodeAdapter);

            // Of the adapter callbacks only applySelectedDiscountCode does work here; the other
            // two are empty or return null.
            discountCodeAdapter.setDiscountCodeListener(new DiscountCodeListener() {
                @Override
                public void setBasicPaymentInfo() {}

                @Override
                public void applySelectedDiscountCode(DiscountCodeDataModel discountCodeDataModel, int position) {
                    // Validation is left to the outer listener; its JSON must carry status, and on
                    // success bin_number, bank_wallet_name and card_id. A missing key or any other
                    // exception, such as a null reply, is swallowed, so the tap then applies
                    // nothing.
                    try {
                        discount_code = discountCodeDataModel.getDiscount_code();
                        JSONObject validateApplyDiscountResponse = discountCodeListener.validateApplyDiscount(discount_code);
                        if (validateApplyDiscountResponse.getBoolean("status") == true) {
                            // The tapped code is copied into the field so the field shows what is
                            // sent.
                            editCouponCode.setText(discount_code);
                            bin_number = validateApplyDiscountResponse.getString("bin_number");
                            bank_wallet_name = validateApplyDiscountResponse.getString("bank_wallet_name");
                            card_id = validateApplyDiscountResponse.getString("card_id");
                            applyCoupon();
                        } else {
                            tvDiscountCodeApplyError.setVisibility(View.VISIBLE);
                            tvDiscountCodeApplyError.setText(validateApplyDiscountResponse.getString("error_message"));
                        }
                    }
                    catch (JSONException e){
                        e.printStackTrace();
                    }
                    catch (Exception e) {

                    }
                }

                @Override
                public JSONObject validateApplyDiscount(String discount_code) {
                    return null;
                }
            });

        } else {

            // With no matching offer the empty-state view replaces the list.
            linearNoDiscountCodes.setVisibility(View.VISIBLE);
            listDiscountCodes.setVisibility(View.GONE);

        }

        // Runs after every view field above is assigned, since it writes to all of them.
        setBasicInfo();

        buttonResetAppliedDiscount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Clears the applied flag and the stored pricing, code and type, swaps back to the
                // apply holder, lets the listener refresh its own screen and redraws here.
                pamtHelper.resetAppliedCouponFlag(false,"","","");

                linearAppliedDiscountCodeHolder.setVisibility(View.GONE);
                linearApplyDiscountCodeHolder.setVisibility(View.VISIBLE);

                discountCodeListener.setBasicPaymentInfo();
                setBasicInfo();
            }
        });


        applyCouponCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                discount_code = editCouponCode.getText().toString();
                // Same validation as a list tap, but on the typed text.
                JSONObject validateApplyDiscountResponse = discountCodeListener.validateApplyDiscount(discount_code);

                try {
                    if (validateApplyDiscountResponse.getBoolean("status") == true) {
                        bin_number = validateApplyDiscountResponse.getString("bin_number");
                        bank_wallet_name = validateApplyDiscountResponse.getString("bank_wallet_name");
                        card_id = validateApplyDiscountResponse.getString("card_id");
                        applyCoupon();
                    } else {
                        tvDiscountCodeApplyError.setVisibility(View.VISIBLE);
                        tvDiscountCodeApplyError.setText(validateApplyDiscountResponse.getString("error_message"));

                    }
                }
                catch (JSONException e){
                    e.printStackTrace();
                }
            }
        });

        editCouponCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // Only an empty field disables the button; any character, even a space, enables
                // it.
                if (charSequence.toString().isEmpty() == true) {
                    disableApplyButton();
                } else {
                    enableApplyButton();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Placed at the top of the screen and shown after all wiring is done.
        discountCodePopup.getWindow().setGravity(Gravity.TOP);
        discountCodePopup.setCancelable(true);
        discountCodePopup.show();
    }

    /**
     * Needs applyCouponCode, so it works only after openBottomSheetApplyCoupon; the colour doubles
     * as the disabled look.
     */
    public void disableApplyButton() {
        applyCouponCode.setEnabled(false);
        applyCouponCode.setBackgroundColor(context.getResources().getColor(R.color.pwe_disable_button_color));
    }
    public void enableApplyButton() {
        applyCouponCode.setEnabled(true);
        applyCouponCode.setBackgroundColor(context.getResources().getColor(R.color.pwe_button_color));
    }

    /**
     * Shows a non-cancelable progress dialog, builds a Retrofit client with a string converter on
     * each call, and posts key, transaction id, mode, bin, bank or wallet name, code, card id,
     * bank code and UPI address. The reply arrives on the callback below, which closes the
     * progress dialog first.
     */
    public void applyCoupon() {
        progressDialog.show();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(EndPointUrl)
                .addConverterFactory(new ToStringConverterFactory())
                .build();
        RetroAPI retroAPI = retrofit.create(RetroAPI.class);

        String bank_code = getBankCode();

        Call<String> getDiscountPricingCall = retroAPI.applyCoupon(access_key, txn_id, mode_selected_for_discount, bin_number , bank_wallet_name , discount_code , card_id, bank_code, getUpiVA());
        getDiscountPricingCall.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                try
                {
                    // A null body throws here and is caught by the outer catch, which shows the
                    // error line with its old text and skips the listener.
                    String applyCouponResponse = response.body().toString();
                    try {
                        JSONObject discountDetails = new JSONObject(applyCouponResponse);

                        boolean status_of_apply_coupon = discountDetails.getBoolean("status");
                        if (status_of_apply_coupon == true) {
                            // possible_tdr is a JSON string holding an object keyed by mode; with
                            // mode_selected_for_discount "upiview" the offer_type is read from its
                            // "upiview" entry, and a missing entry throws JSONException.
                            String selected_mode_data = discountDetails.getString("possible_tdr");
                            discount_description = discountDetails.getString("discount_desc");
                            JSONObject json_selected_mode_data = new JSONObject(selected_mode_data);
                            JSONObject json_type_selected_mode_data = json_selected_mode_data.getJSONObject(mode_selected_for_discount);
                            discount_type = json_type_selected_mode_data.getString("offer_type");
                            // Stores the raw possible_tdr text with the code and type;
                            // setBasicInfo later reads the discounted amounts from this through
                            // PayAmountHelper.
                            pamtHelper.resetAppliedCouponFlag(true,selected_mode_data,discount_code,discount_type);
                            tvDiscountCodeApplyError.setVisibility(View.GONE);
                            String apply_message = discountDetails.getString("msg");
                            // The OK button of this dialog redraws the amounts and closes the
                            // popup.
                            showDiscountCodeResultDialog(apply_message);
                        } else {
                            // Used when a refused reply carries no "error" field.
                            String coupon_error_message = "Can not apply discount";
                            if (discountDetails.has("error") == true) {
                                coupon_error_message = discountDetails.getString("error");
                            }
                            generalHelper.showPweToast(coupon_error_message);
                            tvDiscountCodeApplyError.setVisibility(View.VISIBLE);
                            tvDiscountCodeApplyError.setText(coupon_error_message);

                            // A refused code also clears any coupon applied earlier.
                            pamtHelper.resetAppliedCouponFlag(false,"","","");
                        }
                        // After either outcome the button stays disabled until the field text
                        // changes.
                        disableApplyButton();
                    }
                    catch (JSONException e){
                        // A reply that is not valid JSON or lacks a key shows the error line with
                        // its previous text; the listener is still told below.
                        tvDiscountCodeApplyError.setVisibility(View.VISIBLE);
                    }
                    // The listener refreshes its screen after both success and refusal.
                    discountCodeListener.setBasicPaymentInfo();
                }
                catch (Exception e) {
                    tvDiscountCodeApplyError.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {

                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                generalHelper.showPweToast("Please try again");
                // On a network failure the button is enabled again so the same code can be
                // retried.
                enableApplyButton();
                tvDiscountCodeApplyError.setVisibility(View.VISIBLE);
                tvDiscountCodeApplyError.setText("Please try again.");
            }
        });
    }
    /**
     * Built on the constructor context and not cancelable, so only its OK button closes it; that
     * button also redraws the amounts and closes the coupon popup.
     */
    public void showDiscountCodeResultDialog(String message) {
        android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.pwe_custom_alert_dialog, null);
        alert.setView(dialogView);
        alert.setCancelable(false);

        TextView textAlertMessage = dialogView.findViewById(R.id.text_alert_message);
        Button btnAlertOk = dialogView.findViewById(R.id.btn_alert_ok);
        final android.app.AlertDialog alertDialog = alert.create();
        alertDialog.show();
        textAlertMessage.setText(message);

        btnAlertOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                setBasicInfo();
                if (discountCodePopup != null && discountCodePopup.isShowing()) {
                    discountCodePopup.dismiss();
                }
                alertDialog.dismiss();

            }
        });
    }

    /**
     * Redraws every amount from the applied flag in the handler and the figures in
     * PayAmountHelper. Without a coupon it shows the plain amount and fee for mode_selected; with
     * one it shows initial amount, discount, discounted amount and discounted fee for
     * mode_selected_for_discount.
     */
    @SuppressLint("SetTextI18n")
    public void setBasicInfo() {

        String inititialPaymentAmount = pamtHelper.getPaymentAmountStr(mode_selected);
        String amountPayable ;
        String convenienceFee ;

        // The code holder is always hidden here; the other holders follow the applied state.
        linearDiscountCodeHolder.setVisibility(View.GONE);
        // With no offers the count text keeps its layout value.
        if (discount_list.size() > 0) {
            tvAvailableCodesCount.setText(discount_list.size()+" discount code available");
        }


        String discountAmount = "0.0";
        String discountedConvFee = "0.0";
        String discountedAmountPayable = "0.0";
        String discountCode = "";

        boolean isDiscountCodeApplied =  paymentInfoHandler.getIsDiscountCouponApplied();
        if (isDiscountCodeApplied) {

            linearAppliedDiscountCodeHolder.setVisibility(View.VISIBLE);

            linearConvFeeWithDiscountHolder.setVisibility(View.VISIBLE);
            linearDiscountedAmountHolder.setVisibility(View.VISIBLE);
            linearApplyDiscountCodeHolder.setVisibility(View.GONE);

            // In the applied state the plain fee row is hidden by this "0.0", and the fee appears
            // in the discounted fee row instead.
            convenienceFee = "0.0";

            inititialPaymentAmount = pamtHelper.getInitialPaymentAmountStr();
            discountCode = paymentInfoHandler.getAppliedDiscountCouponCode()+" Applied";

            discountAmount = pamtHelper.getDiscountAmountStr(mode_selected_for_discount);
            discountedAmountPayable = pamtHelper.getDiscountedAmountPayableStr(mode_selected_for_discount);

            //Amount To Pay Required String
            amountPayable = pamtHelper.getDiscountedPaymentAmountStr(mode_selected_for_discount);
            discountedConvFee = pamtHelper.getDiscountedConvenienceFeeStr(mode_selected_for_discount);

        } else {

            linearAppliedDiscountCodeHolder.setVisibility(View.GONE);

            linearConvFeeWithDiscountHolder.setVisibility(View.GONE);
            linearDiscountedAmountHolder.setVisibility(View.GONE);
            linearApplyDiscountCodeHolder.setVisibility(View.VISIBLE);
            amountPayable   =  pamtHelper.getPaymentAmountStr(mode_selected);
            convenienceFee  =  pamtHelper.getConvenienceFeeStr(mode_selected);
        }

        tv_initial_amount_to_pay.setText(""+context.getString(R.string.rupees)+ " "+inititialPaymentAmount);
        // An exact string test: "0.0" hides the fee row, while "0" or "0.00" would still show it.
        if ("0.0".equals(convenienceFee)) {
            tv_conv_fee_header.setVisibility(View.GONE);
        } else {
            tv_conv_fee_header.setVisibility(View.VISIBLE);
            tv_conv_fee_header.setText(""+context.getString(R.string.rupees)+ " "+convenienceFee+" ( Convenience fee )");
        }

        //Applied Discount Details
        tvAppliedDiscountCode.setText(discountCode);
        tvDiscountAmount.setText("- "+ context.getString(R.string.rupees)+ " "+discountAmount);

        // A zero discounted fee hides its row even though the applied branch just showed it.
        if ("0.0".equals(discountedConvFee)) {
            tvConvFeeWithDiscount.setVisibility(View.GONE);
            linearConvFeeWithDiscountHolder.setVisibility(View.GONE);
        } else {
            tvConvFeeWithDiscount.setVisibility(View.VISIBLE);
            tvConvFeeWithDiscount.setText("+ "+ context.getString(R.string.rupees)+ " "+discountedConvFee);
        }

        tvDiscountedAmount.setText(" "+context.getString(R.string.rupees)+ " "+discountedAmountPayable);


        tv_total_amount_payable.setText(""+context.getString(R.string.rupees)+" "+amountPayable);

        try {
            // Any exception from reading the merchant name, a null name included, falls back to
            // the default caption like an empty name does.
            if (paymentInfoHandler.getMerchantName().isEmpty() == true || paymentInfoHandler.getMerchantName().equals("") || paymentInfoHandler.getMerchantName() == null) {
                tv_domain_name.setText("Pay with mellalix");
            } else {
                tv_domain_name.setText(paymentInfoHandler.getMerchantName());
            }
        } catch (Exception e) {
            tv_domain_name.setText("Pay with mellalix");
        }


    }

    /**
     * The bank code sent with the apply request; empty until set.
     */
    public String getBankCode() {
        return bankCode;
    }

    public void setBankCode(String bankCode) {
        this.bankCode = bankCode;
    }

    /**
     * The UPI virtual address sent with the apply request; empty until set.
     */
    public String getUpiVA() {
        return upiVA;
    }

    public void setUpiVA(String upiVA) {
        this.upiVA = upiVA;
    }

}
