/*
 * Collects credit card details, checks them on the device, RSA-encrypts each card field and hands
 * the result to PWEProcessPaymentActivity, then passes that activity's result back to whoever
 * started this screen. onCreate builds the helpers and reads shared payment state from
 * MerchentPaymentInfoHandler. It also picks the REST endpoint by payment mode, wires the views
 * through initViews and registers a receiver for timer broadcasts that drive the menu countdown or
 * end the session. Discount coupons, a cancellation-reason panel and a Retrofit cancel request all
 * branch from the single onClick handler. Each finishing path sets a result Intent, and
 * onPause/onDestroy persist trxn_status so a re-created instance can spot a transaction left
 * pending.
 */
package com.mellalix.payment.kit;

import ZenteTra.MerchentPaymentInfoHandler;
import ZenteTra.PWEtxnTimoutPreference;

import adapters.CancellationReasonAdapter;
import adapters.PWESpinnerAdapterOld;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import clientRequestsApi.RetroAPI;

import datamodels.CancellationReasonModel;
import datamodels.CardValidationModel;
import datamodels.DiscountCodeDataModel;
import datamodels.PWEStaticDataModel;

import helper.PWECacheImageManager;
import helper.PWECustomComponentHelper;
import helper.PWEDiscountCodeHelper;
import helper.PWEGeneralHelper;
import helper.PayAmountHelper;
import helper.RsaHelper;
import helper.ToStringConverterFactory;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import listeners.CancelReasonListener;
import listeners.ConnectionDetector;
import listeners.DiscountCodeListener;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * One onClick serves the pay, cancel, continue, abort, discount-entry and discount-reset views,
 * dispatching on view id.
 */
public class PWECreditCardActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Both adapters read CCExpiryMonths and CCExpiryYears, which setExpiryDateInputs fills before
     * initViews builds the adapters.
     */
    PWESpinnerAdapterOld spinnerMonthAdapter;
    PWESpinnerAdapterOld spinnerYearAdapter;

    /**
     * Chosen in onCreate from the payment mode. It ends with a slash because Retrofit requires its
     * base URL to end in "/".
     */
    String EndPointUrl = "";

    Button buttonPayCredit;
    public Button buttonUserCancell, buttonUserFail;
    EditText editCardNumber, editNameOnCard, editCVVNumber;


    /* Dynamic Layout variables */
    LinearLayout linearCancellationReason, linearLayoutRoot, linearOtherReasonHolder, linearMainViewHolder, linearNoCvvHolder;
    private Button buttonAbort, buttonContinue;
    private EditText editOtherCancelReason;


    /**
     * Replaced in onCreate by the helper's list. onClick does not use it; the card-number watcher
     * tests the entries in order and stops at the first regex that matches.
     */
    ArrayList<CardValidationModel> listCardExpression = new ArrayList<CardValidationModel>();
    /**
     * Index 0 of both lists is the placeholder "None", so a month spinner position equals the
     * month number (position 3 is "Mar (03)").
     */
    ArrayList<String> CCExpiryYears = new ArrayList<String>();
    ArrayList<String> CCExpiryMonths = new ArrayList<String>();

    // Other UI Variables
    private RsaHelper rsaHelper;
    private PWEGeneralHelper generalHelper;
    private PWECustomComponentHelper pwe_custom_component_helper;
    private PWEDiscountCodeHelper discountCodeHelper;
    private ImageView iv_card_type;

    private Spinner spinnerExpMonth, spinnerExpYear;

    // Dynamic Errors
    public TextView tvCardNumberError, tvNameOnCardError, tvExpMonthError, tvExpYearError, tvCvvError;

    private TextView tvCardDetailsLabel,
            tv_conv_fee_header,
            tv_total_amount_payable,
            tv_initial_amount_to_pay;
    public TextView tvAmtPayablelabel, tv_internet_label;

    /**
     * currentMonth is 1-based (January is 1), because setExpiryDateInputs adds one to
     * Calendar.MONTH.
     */
    int currentMonth, currentYear;

    // Variables used in conditional logic
    private static String trxn_status = "", cancellation_reason = "";

    /**
     * Plain card values are kept here before onClick encrypts copies of them for processPayment.
     */
    public String access_key = null, paymentoption = null, bankname = null,
            card_num = "", name_on_card = "", cardType = "", exp_date = "", selected_coupon = null,
            otherbankname = null, cvv = "", userAgent = null, device = null;
    public int ismobile = 1;
    public String selected_card_type = "";

    /**
     * Static, so onCreate resets each one. is_cvv 1 means expiry and CVV are collected.
     * retry_cancel_count counts failed cancel calls. do_continue_same_trxn becomes 1 when the
     * processing screen returns invalid_input_data.
     */
    public static int is_cvv = 1, retry_cancel_count, do_continue_same_trxn;
    public String is_cvv_param = null;
    /**
     * 1 when the merchant enabled cancellation reasons. The cancel button then opens the reason
     * panel instead of going straight to the confirm dialog.
     */
    private int cancel_rsn_en_flag;
    /**
     * Set to 1 by the confirm dialog just before sendUserCancelRequest and sent as a request
     * parameter; the retry dialog reuses whatever value it holds.
     */
    private static int status_cancel;
    /**
     * Becomes 1 once the menu exists. updateRemainingTime checks it before using pwe_cc_menu, so
     * broadcasts that arrive before the menu is built change nothing.
     */
    private int create_options_menu_flag = 0;
    private Menu pwe_cc_menu;
    public PayAmountHelper pamtHelper;
    /**
     * "true" when the save-card box is checked, otherwise empty. It is forwarded as
     * flag_save_card.
     */
    private String save_card_flag = "";

    public LinearLayout linearAppliedDiscountCodeHolder, linearApplyDiscountCodeHolder, linearDiscountCodeHolder,
            linearConvFeeWithDiscountHolder, linearDiscountedAmountHolder;
    private LinearLayout linear_test_env_notif_holder;
    public TextView tvAppliedDiscountCode, tvAppliedDiscountType, tvDiscountAmount;
    public ImageView buttonResetAppliedDiscount;
    public View viewDiscountDivider;

    LinearLayout linearSaveCardCheckHolder;
    private CheckBox chechebox_save_card;
    LinearLayout linearLayoutExpDateHolder;
    public MerchentPaymentInfoHandler payinfoHandler;
    /**
     * Read from the saved_card_flag extra with a default of 0. Only the value 1 shows the
     * save-card checkbox.
     */
    private int is_save_card = 0;

    private RecyclerView recyclerView_cancellationReason;
    private CancellationReasonAdapter cancellation_reason_adapter;
    /**
     * The last entry is the free-text "other" reason; choosing it shows editOtherCancelReason.
     */
    private List<CancellationReasonModel> crList = new ArrayList<>();
    /**
     * True while the last ("other") reason is selected, so validateCancellation reads the typed
     * text instead of cancellation_reason.
     */
    private boolean is_other_reason_flag;
    PWEtxnTimoutPreference txnTimeoutHandler;

    /*[ Discount coupon variables ]*/
    public String txn_id = "", mode_selected = "creditcard", mode_selected_for_discount = "creditcardview",
            bin_number = "", bank_wallet_name = "";
    public boolean is_discount_enabled = false;
    public String discount_validation_error = "";
    /**
     * Its size is shown as the available-code count. When it is empty, validateCardNumber refuses
     * to open the coupon sheet.
     */
    private ArrayList<DiscountCodeDataModel> discount_list = new ArrayList<DiscountCodeDataModel>();
    /**
     * Comes from the launching Intent; it may be null if that extra is absent. It is forwarded
     * unchanged to the processing screen.
     */
    private ArrayList<String> selectedCouponIdList;
    public TextView tvAvailableCodesCount, tvConvFeeWithDiscount, tvDiscountedAmount;
    public ImageView ivShowDiscountCodePopup, imageDiscountIcon, imageDiscountIcon2;
    /*[ END discount coupon variables ]*/

    private boolean open_payment_option = true, is_reinitialized = false;
    private LinearLayoutManager layoutManager_c_rasons;
    /**
     * Receives the timer broadcasts that update the countdown title or end the session.
     */
    private BroadcastReceiver timerBroadCastReciever;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pwecredit_card);

        mode_selected = "creditcard";

        pwe_custom_component_helper = new PWECustomComponentHelper(PWECreditCardActivity.this);

        payinfoHandler = new MerchentPaymentInfoHandler(PWECreditCardActivity.this);
        // Loaded from persistent payment state, so a re-created instance starts from the status
        // the last instance saved in onPause or onDestroy.
        trxn_status = payinfoHandler.getPweLastTransactionStatus();

        // onDestroy clears this flag. If it is still true here, an earlier instance set it and its
        // onDestroy never ran, so this screen is a re-creation and resumeCCPayment is called at
        // the end of onCreate.
        if (payinfoHandler.getCCInitializedFlag()) {
            is_reinitialized = true;
        }
        payinfoHandler.setCCInitializedFlag(true);

        generalHelper = new PWEGeneralHelper(PWECreditCardActivity.this);
        txnTimeoutHandler = new PWEtxnTimoutPreference(PWECreditCardActivity.this);
        // A fresh screen starts neither minimized nor expired. onResume and showSessionTimeOut
        // read these two flags later.
        txnTimeoutHandler.setIsMinimize(false);
        txnTimeoutHandler.setIsTxnSessionExpire(false);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        generalHelper.setPWEActionBar(getSupportActionBar(), true);

        pamtHelper = new PayAmountHelper(PWECreditCardActivity.this);
        open_payment_option = true;

        rsaHelper = new RsaHelper();
        txn_id = payinfoHandler.getMerchantTxnId();
        // The helper gets both mode keys: one to look up discount codes and one for the
        // payment-amount strings.
        discountCodeHelper = new PWEDiscountCodeHelper(PWECreditCardActivity.this, mode_selected_for_discount, mode_selected);

        // The helper calls back validateApplyDiscount to check a typed code against this screen's
        // card number, and setBasicPaymentInfo to redraw the amounts. Selecting a code from the
        // list does nothing here.
        discountCodeHelper.setDiscountCodeListener(new DiscountCodeListener() {
            @Override
            public JSONObject validateApplyDiscount(String inputCode) {
                return validateApplyDiscountCode(inputCode);
            }

            @Override
            public void applySelectedDiscountCode(DiscountCodeDataModel dcdm, int is_rf) {

            }

            @Override
            public void setBasicPaymentInfo() {
                setBasicInfo();
            }

        });

        is_discount_enabled = payinfoHandler.getIsDiscountCouponEnabled();
        // The code list is loaded once per instance, and the coupon-applied flag is cleared so the
        // amounts start undiscounted.
        discount_list = discountCodeHelper.getDiscountCodeList(mode_selected_for_discount);
        pamtHelper.resetAppliedCouponFlag(false, "", "", "");


        // Only the exact string "test" selects the test base URL; any other mode uses the live
        // one.
        if (payinfoHandler.getPaymentMode().equals("test")) {
            EndPointUrl = PWEStaticDataModel.REST_BASE_URL_TEST + "/webservice/";

        } else {
            EndPointUrl = PWEStaticDataModel.REST_BASE_URL + "/webservice/";

        }

        // These statics are shared across instances, so each new screen resets them before use.
        is_cvv = 1;
        create_options_menu_flag = 0;
        retry_cancel_count = 0;
        do_continue_same_trxn = 0;
        Intent intent = getIntent();
        selectedCouponIdList = intent.getStringArrayListExtra("selectedCouponIdList");
        // With the default of 0 the save-card checkbox stays hidden, because initViews reads this
        // value.
        is_save_card = intent.getIntExtra("saved_card_flag", 0);

        listCardExpression = generalHelper.getCardTypeExpressionsList();

        // IS_APP_MINIMIZE is reset to 0 and cancellation_reason is cleared, since both are static
        // and could hold a previous screen's values.
        PWEStaticDataModel.IS_APP_MINIMIZE = 0;
        cancellation_reason = "";

        // initViews must run first, because configureCancellationReason attaches its adapter to
        // the RecyclerView that initViews looks up.
        initViews();
        configureCancellationReason();

        // The extra defaults to false. Its true value ends the session through showSessionTimeOut,
        // and false only redraws the countdown.
        timerBroadCastReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean is_session_expired = intent.getBooleanExtra("is_session_expired", false);
                updateRemainingTime(is_session_expired);

            }
        };

        // Passing a broadcast permission means only senders holding PWE_TIMER_PERMISSION reach
        // this receiver.
        registerReceiver(timerBroadCastReciever, new IntentFilter("pwe_timer_broad_cast"), PWEStaticDataModel.PWE_TIMER_PERMISSION, null);

        // Runs after the views and receiver exist, because resumeCCPayment may finish the activity
        // right away.
        if (is_reinitialized) {
            resumeCCPayment();
        }


    } // On Create End

    /**
     * A status of "pending" means an earlier instance launched a payment without reaching a
     * completed state. The screen then closes as error_noretry with RESULT_CANCELED; any other
     * status leaves it open.
     */
    private void resumeCCPayment() {
        trxn_status = payinfoHandler.getPweLastTransactionStatus();

        if (trxn_status.equals("pending")) {
            JSONObject ccJson = new JSONObject();
            try {
                ccJson.put("error", "Transaction failed.");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendResponseToMerchant("error_noretry", ccJson.toString(), RESULT_CANCELED);
        }
    }

    /**
     * Re-enables the pay action. If the session expired while the app was in the background, the
     * screen finishes with the timeout result.
     */
    @Override
    protected void onResume() {
        payinfoHandler.setAppSwipeFlag(true);
        open_payment_option = true;

        txnTimeoutHandler.setIsMinimize(false);
        if (txnTimeoutHandler.IsTxnSessionExpire()) {
            setTimoutResult();
        }

        super.onResume();
    }

    /**
     * Saves the status for a possible re-creation and marks the app minimized. Timer expiry then
     * waits for onResume instead of finishing in the background.
     */
    @Override
    protected void onPause() {
        payinfoHandler.setPweLastTransactionStatus(trxn_status);
        txnTimeoutHandler.setIsMinimize(true);
        super.onPause();
    }

    /**
     * Only the value 1 loads the reason list; any other value leaves the panel unused and cancel
     * goes straight to the confirm dialog.
     */
    private void configureCancellationReason() {
        if (payinfoHandler.getIsCReasonEabled() == 1) {
            cancel_rsn_en_flag = 1;
            crList = generalHelper.getCancellationsReasonList();
            initCancelReasonAdapter();
        } else {
            cancel_rsn_en_flag = 0;
        }
    }

    /**
     * The adapter gets the application context plus this activity. Each tap comes back through
     * selectReason with the tapped position.
     */
    private void initCancelReasonAdapter() {
        cancellation_reason_adapter = new CancellationReasonAdapter(crList, getApplicationContext(), PWECreditCardActivity.this);
        recyclerView_cancellationReason.setAdapter(cancellation_reason_adapter);
        cancellation_reason_adapter.setCancelReasonListener(new CancelReasonListener() {
            @Override
            public void selectReason(CancellationReasonModel cr_model,boolean flag, int position) {

                // Keeps exactly one reason selected: the tapped position is marked and every other
                // entry is cleared, then the whole list is redrawn.
                for (int i = 0; i < crList.size(); i++) {
                    if (i == position) {
                        crList.get(i).setSelected_flag(true);
                    }
                    else
                    {
                        crList.get(i).setSelected_flag(false);
                    }
                }

                cancellation_reason_adapter.notifyDataSetChanged();

                // The last position is "other". With 4 reasons, tapping position 3 shows the text
                // box and empties cancellation_reason, and tapping position 1 stores that entry's
                // reason text.
                if (position == crList.size() - 1) {
                    linearOtherReasonHolder.setVisibility(View.VISIBLE);
                    is_other_reason_flag = true;
                    cancellation_reason = "";
                } else {
                    linearOtherReasonHolder.setVisibility(View.GONE);
                    is_other_reason_flag = false;
                    cancellation_reason = cr_model.getReason();
                }


            }

        });
    }

    /**
     * Returns true without checks when reasons are disabled. Otherwise an empty "other" text sets
     * an error on the field, and no selected reason shows a toast; either case returns false.
     */
    public boolean validateCancellation() {
        boolean out_flag = true;
        if (payinfoHandler.getIsCReasonEabled() == 1) {

            if (is_other_reason_flag) {
                cancellation_reason = editOtherCancelReason.getText().toString();
                if (cancellation_reason == null || cancellation_reason.equals("") || cancellation_reason.isEmpty()) {
                    out_flag = false;
                    editOtherCancelReason.setError("Please enter reason.");
                }
            } else {
                if (cancellation_reason == null || cancellation_reason.equals("") || cancellation_reason.isEmpty()) {
                    out_flag = false;
                    generalHelper.showPweToast("Please select cancellation reason.");
                }
            }
        }
        return out_flag;
    }

    /**
     * true shows the card form and hides the reason panel; false does the opposite.
     */
    private void doContinueTransaction(boolean is_cont) {

        if (is_cont) {
            linearMainViewHolder.setVisibility(View.VISIBLE);
            linearCancellationReason.setVisibility(View.GONE);
        } else {
            linearMainViewHolder.setVisibility(View.GONE);
            linearCancellationReason.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Storing the menu and setting the flag lets updateRemainingTime reach the timer item.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.pwe_menu, menu);
        pwe_cc_menu = menu;
        create_options_menu_flag = 1;
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Stores the menu again here too, so the reference updates whenever the menu is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {


        pwe_cc_menu = menu;
        create_options_menu_flag = 1;

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A pre-check before opening the coupon sheet. It tests for available codes first, then an
     * empty card number, then Luhn on the dash-free digits (for example "1234-5678-9012" becomes
     * "123456789012"). It returns a JSON object with status, toast_error_message and
     * text_error_message.
     */
    public JSONObject validateCardNumber() {
        String input_card_number = editCardNumber.getText().toString();
        String toast_error_message = "", txt_error_message = "";
        input_card_number = input_card_number.replaceAll("-", "");
        boolean status = false;
        JSONObject resObj = new JSONObject();


        if (discount_list.size() < 1) {
            toast_error_message = "Discount codes are not available for this payment mode";
        } else if (input_card_number == null || input_card_number.isEmpty() || input_card_number.equals("")) {
            toast_error_message = "Please enter card number before applying discount code";
            txt_error_message = "Enter card number";
        } else if (generalHelper.validatePweCardByLunh(input_card_number)) {
            status = true;
        } else {
            toast_error_message = "Please enter valid card number before applying discount code";
            txt_error_message = "Invalid card number";
        }

        // A number that passes clears any card-number error left from before; a failure leaves the
        // label as it was, and onClick shows it.
        if (status) {
            tvCardNumberError.setVisibility(View.GONE);
        }

        try {
            resObj.put("status", status);
            resObj.put("toast_error_message", toast_error_message);
            resObj.put("text_error_message", txt_error_message);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return resObj;
    }


    /**
     * Every check runs, and each failure overwrites discount_validation_error, so the last failing
     * check decides the message. A blank code and an empty txn_id together give "Invalid
     * transaction id". Only when all checks pass is the whole dash-free card number RSA-encrypted
     * and Base64-encoded without line breaks.
     */
    public JSONObject validateApplyDiscountCode(String inputCode) {

        discount_validation_error = "";
        String input_card_num = editCardNumber.getText().toString().replaceAll("-", "");
        boolean flag = true;

        JSONObject resObj = new JSONObject();

        try {
            String input_coupon_code = inputCode.trim();
            if (input_coupon_code == null || input_coupon_code.isEmpty() || input_coupon_code.equals("")) {
                flag = false;
                discount_validation_error = "Please enter valid discount code";
            }

            // A coupon already applied blocks a second one until the reset button or a card-number
            // change clears it.
            if (payinfoHandler.getIsDiscountCouponApplied()) {
                flag = false;
                discount_validation_error = "Remove existing discount code";
            }

            if (input_card_num == null || input_card_num.isEmpty() || input_card_num.equals("")) {
                flag = false;
                discount_validation_error = "Enter card number";
            } else if (!generalHelper.validatePweCardByLunh(input_card_num)) {
                flag = false;
                discount_validation_error = "Enter valid card number";
            }

            if (txn_id == null || txn_id.isEmpty() || txn_id.equals("")) {
                flag = false;
                discount_validation_error = "Invalid transaction id";
            }

            // On failure, bin_number keeps whatever an earlier successful call stored, and it is
            // still put into the result.
            if (flag) {
                try {
                    bin_number = Base64.encodeToString(rsaHelper.RSAEncrypt(input_card_num, rsaHelper.loadPublicKey(PWEStaticDataModel.public_key_for_rsa)), Base64.NO_WRAP);
                } catch (GeneralSecurityException | IOException e) {
                    flag = false;
                    discount_validation_error = "Invalid bin number";
                }
            }


            // card_id is always empty here because this screen handles a newly entered card, not a
            // saved one.
            resObj.put("status", flag);
            resObj.put("bin_number", bin_number);
            resObj.put("bank_wallet_name", bank_wallet_name);
            resObj.put("card_id", "");
            resObj.put("error_message", discount_validation_error);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return resObj;

    }

    /**
     * The countdown is read from static values in PWEStaticDataModel, not from the broadcast.
     * Title changes go through runOnUiThread, and only when the menu already exists.
     */
    private void updateRemainingTime(boolean is_session_expired) {
        MenuItem timer_menu = null;
        if (create_options_menu_flag == 1) {
            timer_menu = pwe_cc_menu.findItem(R.id.menu_txn_session_time);
        }

        if (is_session_expired) {
            if (create_options_menu_flag == 1) {
                final MenuItem finalMi = timer_menu;
                runOnUiThread(new Runnable() {
                    public void run() {
                        finalMi.setTitle("Session Expired");
                    }
                });
            }

            showSessionTimeOut();

        } else {
            // Zero-pads both parts, so 4 minutes and 7 seconds show as " 04:07 ".
            final String finalMin = String.format("%02d", PWEStaticDataModel.TXN_SESSION_UPDATED_MINUTES);
            final String finalSec = String.format("%02d", PWEStaticDataModel.TXN_SESSION_UPDATED_SECONDS);

            if (create_options_menu_flag == 1) {
                final MenuItem finalMi = timer_menu;
                runOnUiThread(new Runnable() {
                    public void run() {
                        finalMi.setTitle(" " + finalMin + ":" + finalSec + " ");
                    }
                });
            }
        }
    }

    /**
     * The order matters: expiry lists are filled before the spinner adapters are built, every
     * amount view is found before setBasicInfo, and the watchers and checkbox listener are
     * attached last.
     */
    private void initViews() {
        tv_internet_label = findViewById(R.id.no_internet_text);

        tvCardDetailsLabel = findViewById(R.id.text_card_type_label);
        iv_card_type = findViewById(R.id.imgv_card_type);
        tvCardDetailsLabel.setText(" Credit Card Details");
        setExpiryDateInputs();

        linear_test_env_notif_holder = findViewById(R.id.linear_test_notification_holder);
        linearSaveCardCheckHolder = findViewById(R.id.linear_check_save_card_holder);

        linearNoCvvHolder = findViewById(R.id.linear_check_cvv_holder);
        // The no-CVV option is always hidden on this screen.
        linearNoCvvHolder.setVisibility(View.GONE);

        // Hide During Live
        if (payinfoHandler.getPaymentMode().equals("test")) {
            linear_test_env_notif_holder.setVisibility(View.VISIBLE);
        } else {
            linear_test_env_notif_holder.setVisibility(View.GONE);
        }


        access_key = payinfoHandler.getMerchantAccessKey();
        linearAppliedDiscountCodeHolder = findViewById(R.id.linear_applied_discount_code_holder_n);
        linearApplyDiscountCodeHolder = findViewById(R.id.linear_apply_discount_holder_n);
        // The discount row, its forward arrow and the reset icon all route into onClick.
        linearApplyDiscountCodeHolder.setOnClickListener(this);


        viewDiscountDivider = findViewById(R.id.view_divider_discount_code);
        ivShowDiscountCodePopup = findViewById(R.id.image_apply_discount_forward);
        ivShowDiscountCodePopup.setOnClickListener(this);
        tvAvailableCodesCount = findViewById(R.id.text_available_discount_count);
        tvAppliedDiscountCode = findViewById(R.id.text_applied_discount_code_n);
        tvAppliedDiscountType = findViewById(R.id.text_applied_discount_type);
        tvDiscountAmount = findViewById(R.id.text_discount_amount);
        buttonResetAppliedDiscount = findViewById(R.id.btn_reset_applied_discount_code_n);
        buttonResetAppliedDiscount.setOnClickListener(this);
        // Each call loads a default icon resource into the given ImageView through the image cache
        // helper.
        PWECacheImageManager.saveDefaultIconIntoCache(PWECreditCardActivity.this,
                PWECreditCardActivity.this.getResources().
                        getResourceName(PWEStaticDataModel.PWEDefaultCloseIcon),
                PWEStaticDataModel.PWEDefaultCloseIcon, buttonResetAppliedDiscount);

        PWECacheImageManager.saveDefaultIconIntoCache(PWECreditCardActivity.this,
                PWECreditCardActivity.this.getResources().
                        getResourceName(PWEStaticDataModel.PWEDefaultForwardIcon),
                PWEStaticDataModel.PWEDefaultForwardIcon, ivShowDiscountCodePopup);

        imageDiscountIcon = findViewById(R.id.img_discount_icon1);
        imageDiscountIcon2 = findViewById(R.id.img_discount_icon2);
        PWECacheImageManager.saveDefaultIconIntoCache(PWECreditCardActivity.this,
                PWECreditCardActivity.this.getResources().getResourceName(PWEStaticDataModel.PWEDefaultDiscountIcon),
                PWEStaticDataModel.PWEDefaultDiscountIcon, imageDiscountIcon);
        PWECacheImageManager.saveDefaultIconIntoCache(PWECreditCardActivity.this,
                PWECreditCardActivity.this.getResources().getResourceName(PWEStaticDataModel.PWEDefaultDiscountIcon),
                PWEStaticDataModel.PWEDefaultDiscountIcon, imageDiscountIcon2);

        linearDiscountCodeHolder = findViewById(R.id.linear_discount_code_holder);
        tvDiscountedAmount = findViewById(R.id.text_discounted_amount);
        tvConvFeeWithDiscount = findViewById(R.id.text_discounted_conv_fee);
        linearDiscountedAmountHolder = findViewById(R.id.linear_discounted_amount_holder);
        linearConvFeeWithDiscountHolder = findViewById(R.id.linear_discounted_conv_fee_holder);
        tvAmtPayablelabel = findViewById(R.id.text_amt_payable_label);
        tv_initial_amount_to_pay = findViewById(R.id.text_payble_amt_pay_options);
        tv_conv_fee_header = findViewById(R.id.txt_conv_fee);
        tv_total_amount_payable = findViewById(R.id.text_total_payment_amount);

        // Dynamic Error
        tvCardNumberError = findViewById(R.id.text_card_no_error);
        tvNameOnCardError = findViewById(R.id.text_name_on_card_error);
        tvExpMonthError = findViewById(R.id.text_exp_month_error);
        tvExpYearError = findViewById(R.id.text_exp_year_error);
        tvCvvError = findViewById(R.id.text_cvv_error);


        generalHelper.setPWEActionBarTitle();

        // Cancellation reason
        layoutManager_c_rasons = new LinearLayoutManager(PWECreditCardActivity.this);
        recyclerView_cancellationReason = findViewById(R.id.rvCancellationReasons);
        recyclerView_cancellationReason.setLayoutManager(layoutManager_c_rasons);
        // Fixed size tells RecyclerView that item changes don't resize the list itself.
        recyclerView_cancellationReason.setHasFixedSize(true);

        buttonContinue = findViewById(R.id.btn_continue_txn);
        buttonContinue.setOnClickListener(this);
        buttonAbort = findViewById(R.id.btn_abort_txn);
        buttonAbort.setOnClickListener(this);
        linearCancellationReason = findViewById(R.id.linear_cancellation_reason_holder);
        linearMainViewHolder = findViewById(R.id.linear_cc_details_holder);
        editOtherCancelReason = findViewById(R.id.edit_other_reason);
        linearOtherReasonHolder = findViewById(R.id.linear_other_reason_text_holder);
        linearOtherReasonHolder.setVisibility(View.GONE);
        // end Cancellation reason

        linearLayoutRoot = findViewById(R.id.root_linear_layout_credit_card);


        linearLayoutExpDateHolder = findViewById(R.id.linear_exp_date_holder_dc);

        // Save card check box visibility. is_save_card is read from the intent in onCreate before
        // this method runs.
        if (is_save_card == 1) {
            linearSaveCardCheckHolder.setVisibility(View.VISIBLE);
        } else {
            linearSaveCardCheckHolder.setVisibility(View.GONE);
        }
        // The checkbox is looked up whether or not its holder is visible, because oncheckChange
        // always attaches a listener to it.
        chechebox_save_card = findViewById(R.id.check_save_card);

        buttonPayCredit = findViewById(R.id.button_proceed_for_payment);
        buttonPayCredit.setOnClickListener(this);

        editCVVNumber = findViewById(R.id.edit_cvv_number);

        editNameOnCard = findViewById(R.id.edit_name_on_card);

        editCardNumber = findViewById(R.id.edit_card_number);

        spinnerExpMonth = findViewById(R.id.spin_deb_exp_month);
        spinnerExpYear = findViewById(R.id.spin_deb_exp_yr);

        // The dropdown offset is only set on Jelly Bean and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            spinnerExpYear.setDropDownVerticalOffset(30);
        }

        buttonUserCancell = findViewById(R.id.button_cancel_trxn);
        buttonUserCancell.setOnClickListener(this);

        buttonUserFail = findViewById(R.id.button_fail_txn);
        // The fail button is never shown on this screen.
        buttonUserFail.setVisibility(View.GONE);


        // Each adapter gets its list and a label string.
        spinnerMonthAdapter = new PWESpinnerAdapterOld(PWECreditCardActivity.this, CCExpiryMonths, "Month");
        spinnerExpMonth.setAdapter(spinnerMonthAdapter);

        spinnerYearAdapter = new PWESpinnerAdapterOld(PWECreditCardActivity.this, CCExpiryYears, "Year");
        spinnerExpYear.setAdapter(spinnerYearAdapter);

        // The amounts are drawn once here; later redraws come from card-number edits, the
        // checkbox, coupon reset and the discount helper callback.
        setBasicInfo();
        validateCardDetails();

        oncheckChange();
    }

    /**
     * Each toggle redraws the amount section through setBasicInfo, after storing the flag that
     * processPayment sends.
     */
    private void oncheckChange() {
        chechebox_save_card.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (chechebox_save_card.isChecked()) {
                    save_card_flag = "true";
                } else {
                    save_card_flag = "";
                }

                setBasicInfo();
            }
        });
    }

    /**
     * Three cases are drawn: discounts disabled, enabled with no coupon, and enabled with a coupon
     * applied. With a coupon, the top line shows the initial amount, the plain convenience fee
     * becomes "0.0", and the discount, discounted fee and discounted total come from the helper
     * under the discount mode key.
     */
    private void setBasicInfo() {
        String label_amt_payable, txt_conv_fee, txt_discount_amount, txt_conv_fee_w_discount,
                txt_discounted_amount, txt_payble_amt_pay_options2, txt_discount_type;
        String total_amount = pamtHelper.getPaymentAmountStr(mode_selected);
        String applied_discount_code;


        // Built even when no coupon is applied; the line is then simply hidden or left unread.
        txt_discount_type = " (" + payinfoHandler.getAppliedDiscountType() + ")";

        if (is_discount_enabled) {
            linearDiscountCodeHolder.setVisibility(View.VISIBLE);
            tvAvailableCodesCount.setText(discount_list.size() + " discount code available");

            if (payinfoHandler.getIsDiscountCouponApplied()) {
                linearAppliedDiscountCodeHolder.setVisibility(View.VISIBLE);
                linearConvFeeWithDiscountHolder.setVisibility(View.VISIBLE);
                linearDiscountedAmountHolder.setVisibility(View.VISIBLE);
                linearApplyDiscountCodeHolder.setVisibility(View.GONE);

                total_amount = pamtHelper.getInitialPaymentAmountStr();
                applied_discount_code = payinfoHandler.getAppliedDiscountCouponCode() + " Applied";
                txt_discount_amount = pamtHelper.getDiscountAmountStr(mode_selected_for_discount);
                txt_discounted_amount = pamtHelper.getDiscountedAmountPayableStr(mode_selected_for_discount);
                txt_payble_amt_pay_options2 = pamtHelper.getDiscountedPaymentAmountStr(mode_selected_for_discount);
                txt_conv_fee_w_discount = pamtHelper.getDiscountedConvenienceFeeStr(mode_selected_for_discount);
                label_amt_payable = "Transaction Amount";
                txt_conv_fee = "0.0";
            } else {
                linearAppliedDiscountCodeHolder.setVisibility(View.GONE);
                linearConvFeeWithDiscountHolder.setVisibility(View.GONE);
                linearDiscountedAmountHolder.setVisibility(View.GONE);
                linearApplyDiscountCodeHolder.setVisibility(View.VISIBLE);

                txt_payble_amt_pay_options2 = pamtHelper.getPaymentAmountStr(mode_selected);
                txt_conv_fee = pamtHelper.getConvenienceFeeStr(mode_selected);

                label_amt_payable = " Payable Amount";
                applied_discount_code = "";
                txt_discount_amount = "0.0";
                txt_discounted_amount = "0.0";
                txt_conv_fee_w_discount = "0.0";
            }
        } else {
            linearApplyDiscountCodeHolder.setVisibility(View.GONE);
            linearAppliedDiscountCodeHolder.setVisibility(View.GONE);
            linearDiscountCodeHolder.setVisibility(View.GONE);
            viewDiscountDivider.setVisibility(View.GONE);
            txt_payble_amt_pay_options2 = pamtHelper.getPaymentAmountStr(mode_selected);
            txt_conv_fee = pamtHelper.getConvenienceFeeStr(mode_selected);
            label_amt_payable = " Payable Amount";
            applied_discount_code = "";
            txt_discount_amount = "0.0";
            txt_discounted_amount = "0.0";
            txt_conv_fee_w_discount = "0.0";
        }


        tv_initial_amount_to_pay.setText(" " + this.getApplicationContext().getString(R.string.rupees) + " " + total_amount);
        // This is an exact string comparison, so only the text "0.0" hides the fee line; any other
        // text, "0.00" included, shows it.
        if ("0.0".equals(txt_conv_fee)) {
            tv_conv_fee_header.setVisibility(View.GONE);
        } else {
            tv_conv_fee_header.setVisibility(View.VISIBLE);
            tv_conv_fee_header.setText(this.getApplicationContext().getString(R.string.rupees) + " " + txt_conv_fee + " ( Convenience fee )");
        }


        tvAppliedDiscountCode.setText(applied_discount_code);
        tvAppliedDiscountType.setText(txt_discount_type);
        tvDiscountAmount.setText("- " + this.getApplicationContext().getString(R.string.rupees) + " " + txt_discount_amount);


        // This can hide the discounted-fee holder even after the applied-coupon branch made it
        // visible, when the discounted fee is exactly "0.0".
        if ("0.0".equals(txt_conv_fee_w_discount)) {
            tvConvFeeWithDiscount.setVisibility(View.GONE);
            linearConvFeeWithDiscountHolder.setVisibility(View.GONE);
        } else {
            tvConvFeeWithDiscount.setVisibility(View.VISIBLE);
            tvConvFeeWithDiscount.setText("+ " + this.getApplicationContext().getString(R.string.rupees) + " " + txt_conv_fee_w_discount);
        }

        tvDiscountedAmount.setText(" " + this.getApplicationContext().getString(R.string.rupees) + " " + txt_discounted_amount);

        buttonPayCredit.setText(" Pay ");
        tv_total_amount_payable.setText(" " + this.getApplicationContext().getString(R.string.rupees) + " " + txt_payble_amt_pay_options2);
        tvAmtPayablelabel.setText(label_amt_payable);

        // When direct debit is enabled, the merchant's note replaces the "Credit Card Details"
        // label and turns it green.
        if (payinfoHandler.getIsDirectDebitEnabled() == 1) {
            tvCardDetailsLabel.setTextColor(PWECreditCardActivity.this.getResources().getColor(R.color.pwe_green_note));
            tvCardDetailsLabel.setText(payinfoHandler.getDirectDebitNote());
        }
    }

    /**
     * Years run from the current year to the current year plus 50 inclusive, which gives 51 years
     * plus "None", 52 entries in all. It appends to the lists, so it must run only once per
     * instance.
     */
    private void setExpiryDateInputs() {
        Calendar calendar = Calendar.getInstance();
        currentYear = calendar.get(Calendar.YEAR);
        currentMonth = calendar.get(Calendar.MONTH) + 1;
        CCExpiryYears.add("None");

        for (int i = currentYear; i <= currentYear + 50; i++) {
            CCExpiryYears.add(Integer.toString(i));
        }

        CCExpiryMonths.add("None");
        CCExpiryMonths.add("Jan (01)");
        CCExpiryMonths.add("Feb (02)");
        CCExpiryMonths.add("Mar (03)");
        CCExpiryMonths.add("Apr (04)");
        CCExpiryMonths.add("May (05)");
        CCExpiryMonths.add("June (06)");
        CCExpiryMonths.add("July (07)");
        CCExpiryMonths.add("Aug (08)");
        CCExpiryMonths.add("Sep (09)");
        CCExpiryMonths.add("Oct (10)");
        CCExpiryMonths.add("Nov (11)");
        CCExpiryMonths.add("Dec (12)");
    }

    private void validateCardDetails() {

        editCardNumber.addTextChangedListener(new TextWatcher() {
            // Groups of four digits are joined by '-', so separators sit at text lengths 5, 10, 15
            // and 20.
            private static final char SEPARATOR = '-';

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Clearing the field puts back the default card-type icon.
                if (charSequence.toString().isEmpty()) {
                    generalHelper.setImageToImageView("", iv_card_type, PWEStaticDataModel.PWEDefaultCardTypeIcon);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

                String input_card_number = editable.toString();

                // A separator left last at a multiple-of-5 length is dropped. Backspacing "1234-5"
                // to "1234-" therefore also removes the dash, leaving "1234". Edits to the
                // Editable fire this watcher again with the new text.
                if (editable.length() > 0 && (editable.length() % 5) == 0) {
                    final char c = editable.charAt(editable.length() - 1);
                    if (SEPARATOR == c) {
                        editable.delete(editable.length() - 1, editable.length());
                    }
                }
                // Insert char where needed.
                if (editable.length() > 0 && (editable.length() % 5) == 0) {
                    char c = editable.charAt(editable.length() - 1);
                    // Only if its a digit where there should be a separator we insert a separator
                    if (Character.isDigit(c) && TextUtils.split(editable.toString(), String.valueOf(SEPARATOR)).length <= 4) {
                        editable.insert(editable.length() - 1, String.valueOf(SEPARATOR));
                    }
                }

                InputFilter[] FilterArray = new InputFilter[1];

                // input_card_number was read before the dash edits above; stripping dashes yields
                // the same digits either way.
                input_card_number = input_card_number.replaceAll("-", "");

                // Only the first matching entry is used. If nothing matches, the CVV limit and
                // selected_card_type keep their earlier values.
                for (final CardValidationModel item : listCardExpression) {
                    if (input_card_number.matches(item.getCard_reg_exp())) {

                        // The CVV field is capped at 4 characters for "amex" and 3 for every other
                        // matched type.
                        if (item.getCard_type().equals("amex")) {
                            FilterArray[0] = new InputFilter.LengthFilter(4);
                            editCVVNumber.setFilters(FilterArray);
                        } else {
                            FilterArray[0] = new InputFilter.LengthFilter(3);
                            editCVVNumber.setFilters(FilterArray);
                        }

                        // The icon URL is REST_BASE_URL plus the entry's image path, whatever the
                        // payment mode.
                        String url = PWEStaticDataModel.REST_BASE_URL + item.getCard_type_image();
                        generalHelper.setImageToImageView(url, iv_card_type, PWEStaticDataModel.PWEDefaultCardTypeIcon);

                        if (item.getCard_type() != null) {
                            selected_card_type = item.getCard_type();
                        }
                        break;
                    }
                }

                // Any change to the number drops an applied coupon and redraws the amounts,
                // because the coupon was checked against the old number.
                resetDiscounts();

            }
        });

        editCVVNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // start is where the change begins, so charAt(start) reads the first inserted
            // character. A deletion at the end makes start equal to the length; the resulting
            // StringIndexOutOfBoundsException is caught, so deletions pass. A non-digit, such as
            // typing "a" after "12", clears the whole field and shows the error.
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int i1, int i2) {
                String txt = charSequence.toString();


                try {
                    char ch = txt.charAt(start);

                    if (Character.isDigit(ch)) {
                        editCVVNumber.refreshDrawableState();
                        tvCvvError.setVisibility(View.GONE);
                    } else {
                        editCVVNumber.setText("");
                        tvCvvError.setText("Enter valid CVV number");
                        tvCvvError.setVisibility(View.VISIBLE);
                    }
                } catch (StringIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Clears the applied-coupon state in the amount helper and redraws, the same as the reset
     * button.
     */
    private void resetDiscounts() {
        pamtHelper.resetAppliedCouponFlag(false, "", "", "");
        setBasicInfo();
    }

    /**
     * Every action needs a connection; offline taps only show the no-internet snackbar.
     */
    @Override
    public void onClick(View view) {
        String cc_num = "";
        String enc_name_on_card = "", enc_exp_date = "", enc_card_num = "", enc_cvv = "";
        int id = view.getId();

        ConnectionDetector connectionDetector = new ConnectionDetector(PWECreditCardActivity.this);
        if (connectionDetector.isConnectingToInternet()) {

            if (id == R.id.button_proceed_for_payment) {
                cc_num = editCardNumber.getText().toString().replaceAll("-", "");
                // The && short-circuits, so validateAllFields runs and shows its field errors only
                // for a number that passes Luhn.
                if (generalHelper.validatePweCardByLunh(cc_num) && validateAllFields()) {
                    tvCardNumberError.setVisibility(View.GONE);
                    paymentoption = "creditcardview";
                    card_num = cc_num;
                    name_on_card = editNameOnCard.getText().toString();
                    cardType = selected_card_type;


                    // The spinner position is the month number because index 0 is "None". Position
                    // 3 gives "3", padded to "03", and the date becomes "03/" plus the selected
                    // year text.
                    int exp_month_position = spinnerExpMonth.getSelectedItemPosition();
                    String exp_month = Integer.toString(exp_month_position);
                    if (exp_month.length() == 1) {
                        exp_month = "0" + exp_month;
                    }
                    String exp_year = spinnerExpYear.getSelectedItem().toString();


                    // With is_cvv 1, the real expiry and CVV are sent with iscvv "off". Otherwise
                    // the placeholders "00/0000" and "0" are sent with "on".
                    if (is_cvv == 1) {
                        exp_date = exp_month + "/" + exp_year;
                        cvv = editCVVNumber.getText().toString();
                        is_cvv_param = "off";
                    } else {
                        is_cvv_param = "on";
                        exp_date = "00/0000";
                        cvv = "0";
                    }

                    userAgent = "android";
                    device = "mobile";
                    ismobile = 1;

                    // A failed encryption leaves it and every later field empty
                    try {

                        // Each field is encrypted separately with the public key loaded again each
                        // time, then Base64-encoded without line breaks.
                        enc_card_num = Base64.encodeToString(
                                rsaHelper.RSAEncrypt(card_num, rsaHelper.loadPublicKey(PWEStaticDataModel.public_key_for_rsa)),
                                Base64.NO_WRAP);

                        enc_name_on_card = Base64.encodeToString(
                                rsaHelper.RSAEncrypt(name_on_card, rsaHelper.loadPublicKey(PWEStaticDataModel.public_key_for_rsa)),
                                Base64.NO_WRAP);

                        enc_exp_date = Base64.encodeToString(
                                rsaHelper.RSAEncrypt(exp_date, rsaHelper.loadPublicKey(PWEStaticDataModel.public_key_for_rsa)),
                                Base64.NO_WRAP);

                        enc_cvv = Base64.encodeToString(
                                rsaHelper.RSAEncrypt(cvv, rsaHelper.loadPublicKey(PWEStaticDataModel.public_key_for_rsa)),
                                Base64.NO_WRAP);
                    } catch (GeneralSecurityException ge) {
                        ge.printStackTrace();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }


                    // Clearing the flag before launching means a second tap launches nothing until
                    // onResume or a failed validation sets it true again.
                    if (open_payment_option) {
                        open_payment_option = false;
                        processPayment(access_key, paymentoption, bankname, enc_card_num, enc_name_on_card, cardType,
                                enc_exp_date, selectedCouponIdList, otherbankname, enc_cvv, userAgent, device, ismobile, is_cvv_param);
                    }

                } else {
                    // Only a Luhn failure is shown here. When Luhn passed, validateAllFields has
                    // already set its own error label.
                    open_payment_option = true;
                    if (!generalHelper.validatePweCardByLunh(cc_num)) {
                        tvCardNumberError.setText("Invalid Card Number");
                        tvCardNumberError.setVisibility(View.VISIBLE);
                    }


                }
            }

            // With reasons enabled, the form is swapped for the reason panel and Abort later opens
            // the confirm dialog; otherwise the dialog opens at once.
            if (id == R.id.button_cancel_trxn) {

                if (cancel_rsn_en_flag == 1) {
                    doContinueTransaction(false);
                } else {
                    showUserCancelDialog();
                }


            }

            // Returns from the reason panel to the card form; it does nothing when reasons are
            // disabled.
            if (id == R.id.btn_continue_txn) {
                if (cancel_rsn_en_flag == 1) {
                    doContinueTransaction(true);
                }
            }

            if (id == R.id.btn_abort_txn) {
                showUserCancelDialog();
            }

            // All three discount entry points open the coupon sheet only after validateCardNumber
            // passes. Otherwise its toast is shown, and a non-empty text error is put under the
            // card number.
            if (id == R.id.image_apply_discount_forward ||
                    id == R.id.text_applied_discount_code_n ||
                    id == R.id.linear_apply_discount_holder_n) {

                JSONObject resObj = validateCardNumber();

                try {
                    if (resObj.getBoolean("status")) {
                        discountCodeHelper.openBottomSheetApplyCoupon(PWECreditCardActivity.this);
                    } else {
                        String txt_err_msg = resObj.getString("text_error_message");
                        String toast_err_msg = resObj.getString("toast_error_message");

                        generalHelper.showPweToast(toast_err_msg);

                        if (!txt_err_msg.equals("") && !txt_err_msg.isEmpty()) {
                            tvCardNumberError.setVisibility(View.VISIBLE);
                            tvCardNumberError.setText(txt_err_msg);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            // Clears the applied coupon and redraws the amounts, which brings back the apply-code
            // row.
            if (id == R.id.btn_reset_applied_discount_code_n) {
                pamtHelper.resetAppliedCouponFlag(false, "", "", "");
                setBasicInfo();
            }

        } else {
            generalHelper.showNotInternetSnack(linearLayoutRoot);
        }

    }


    /**
     * The dialog can't be dismissed by touching outside it. OK sends the request only when
     * validateCancellation passes, but dismisses either way, so a missing reason leaves the user
     * on the screen with the error shown.
     */
    private void showUserCancelDialog() {
        AlertDialog.Builder cancelBuilder = new AlertDialog.Builder(PWECreditCardActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        cancelBuilder.setCancelable(false);
        cancelBuilder.setMessage("Do you really want to cancel the transaction ?");
        cancelBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (validateCancellation()) {
                    status_cancel = 1;
                    sendUserCancelRequest();
                }
                dialog.dismiss();
            }
        });

        cancelBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        cancelBuilder.show();
    }

    /**
     * A new Retrofit client is built per call. ToStringConverterFactory makes the response body a
     * raw String. The loader is dismissed in both callbacks before the result is handled.
     */
    private void sendUserCancelRequest() {
        final Dialog loader = pwe_custom_component_helper.getPWELoader(PWECreditCardActivity.this, PWEStaticDataModel.PWE_LOADER_STYLE);
        loader.show();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(EndPointUrl)
                .addConverterFactory(new ToStringConverterFactory())
                .build();

        RetroAPI apiService = retrofit.create(RetroAPI.class);
        Call<String> cancelCall = apiService.userCancelRequest(access_key, status_cancel, cancellation_reason);

        cancelCall.enqueue(new Callback<String>() {

            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (loader != null) {
                    loader.dismiss();
                }
                try {
                    // A null body or a failure while handling the response is caught and only
                    // shows a toast, leaving the screen open.
                    handleUserCancelResponse(response.body().toString());
                } catch (Exception e) {
                    generalHelper.showPweToast("Please try again.");
                }

            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                if (loader != null) {
                    loader.dismiss();
                }
                // The first failure asks the user to retry, and the second gives up;
                // retryCancelRequest resets the count to 0 at 2, so the count never goes past 2.
                retry_cancel_count++;
                if (retry_cancel_count <= 2) {
                    retryCancelRequest();
                }
            }

        });
    }

    /**
     * With a count of 1, the user can resend after passing validateCancellation again. With a
     * count of 2, the count is reset and OK finishes as user_cancelled with an error JSON and
     * RESULT_CANCELED.
     */
    private void retryCancelRequest() {

        if (retry_cancel_count == 1) {
            AlertDialog.Builder cancelRetryBuilder = new AlertDialog.Builder(PWECreditCardActivity.this);
            cancelRetryBuilder.setCancelable(false);
            cancelRetryBuilder.setMessage("Please retry ");
            cancelRetryBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (validateCancellation()) {
                        sendUserCancelRequest();
                    }
                    dialog.dismiss();
                }
            });
            cancelRetryBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            cancelRetryBuilder.show();
        }

        if (retry_cancel_count == 2) {
            retry_cancel_count = 0;
            AlertDialog.Builder cancelRetryTwoBuilder = new AlertDialog.Builder(PWECreditCardActivity.this);
            cancelRetryTwoBuilder.setCancelable(false);
            cancelRetryTwoBuilder.setTitle("Failed");
            cancelRetryTwoBuilder.setMessage("Please check your internet connection");
            cancelRetryTwoBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    JSONObject errorJson = new JSONObject();
                    try {
                        errorJson.put("error", "This transaction is dropped because weak internet connection");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    sendResponseToMerchant("user_cancelled", errorJson.toString(), RESULT_CANCELED);
                    dialog.dismiss();
                }
            });
            cancelRetryTwoBuilder.show();
        }
    }

    /**
     * If the body isn't JSON or lacks final_response, final_response stays null, and the screen
     * still finishes as user_cancelled with that null payload.
     */
    private void handleUserCancelResponse(String result) {
        String final_response = null;
        try {
            JSONObject responseJson = new JSONObject(result);
            final_response = responseJson.getString("final_response");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendResponseToMerchant("user_cancelled", final_response, RESULT_CANCELED);
    }

    /**
     * The card values arriving here are the RSA-encrypted, Base64 strings from onClick, not plain
     * card data.
     */
    private void processPayment(String access_key, String paymentoption, String bankname, String enc_card_num, String enc_name_on_card,
                                String cardType, String enc_exp_date, ArrayList<String> selectedCouponIdList, String otherbankname, String enc_cvv,
                                String userAgent, String device, int ismobile, String is_cvv_param) {
        // Request code 100 is the one onActivityResult matches. The saved-card extras are empty
        // because this screen handles a new card.
        Intent iTransfer = new Intent(PWECreditCardActivity.this, PWEProcessPaymentActivity.class);

        iTransfer.putExtra("access_key", access_key);
        iTransfer.putExtra("paymentoption", paymentoption);
        iTransfer.putExtra("bankname", bankname);
        iTransfer.putExtra("card_num", enc_card_num);
        iTransfer.putExtra("name_on_card", enc_name_on_card);
        iTransfer.putExtra("cardType", cardType);
        iTransfer.putExtra("exp_date", enc_exp_date);
        iTransfer.putExtra("selected_coupon", selectedCouponIdList);
        iTransfer.putExtra("otherbankname", otherbankname);
        iTransfer.putExtra("cvv", enc_cvv);
        iTransfer.putExtra("userAgent", userAgent);
        iTransfer.putExtra("device", device);
        iTransfer.putExtra("ismobile", ismobile);
        // The coupon list goes out under two keys; processPayment is only called from onClick,
        // which passes this same field, so both carry the same list.
        iTransfer.putStringArrayListExtra("selectedCouponIdList", this.selectedCouponIdList);
        iTransfer.putExtra("iscvv", is_cvv_param);
        iTransfer.putExtra("flag_save_card", save_card_flag);
        iTransfer.putExtra("saved_card_cvv", "");
        iTransfer.putExtra("card_id", "");
        startActivityForResult(iTransfer, 100);

    }

    /**
     * Checks run in order: card number present, name present, then expiry and CVV when is_cvv is
     * non-zero. The first two return at once, while the expiry checks report both year and month
     * before returning.
     */
    public boolean validateAllFields() {
        boolean validation_flag = true;


        if (editCardNumber.getText().toString().isEmpty()) {
            tvCardNumberError.setText("Enter Card Number");
            tvCardNumberError.setVisibility(View.VISIBLE);
            return false;
        }
        tvCardNumberError.setVisibility(View.GONE);

        if (editNameOnCard.getText().toString().isEmpty()) {
            tvNameOnCardError.setText("Enter Name");
            tvNameOnCardError.setVisibility(View.VISIBLE);
            return false;
        }
        tvNameOnCardError.setVisibility(View.GONE);

        if (is_cvv != 0) {
            //Date validation of credit/debit cards
            int month = spinnerExpMonth.getSelectedItemPosition();
            String selectedYear = spinnerExpYear.getSelectedItem().toString();


            // The "None" placeholder, or month position 0, counts as not chosen.
            if (selectedYear.equals("None") || month <= 0) {

                if (selectedYear.equals("None")) {
                    validation_flag = false;
                    tvExpYearError.setText("Select expiry year");
                    tvExpYearError.setVisibility(View.VISIBLE);
                } else {
                    tvExpYearError.setVisibility(View.GONE);
                }

                if (month <= 0) {
                    validation_flag = false;
                    tvExpMonthError.setText("Select expiry month");
                    tvExpMonthError.setVisibility(View.VISIBLE);
                } else {
                    tvExpMonthError.setVisibility(View.GONE);
                }


            } else {

                // Passes when the year is later than the current one or the month is at least the
                // current month. With the current month at 6, choosing month 5 of the current year
                // fails with "Select valid month", while month 5 of a later year passes.
                if (Integer.parseInt(selectedYear) > currentYear || month >= currentMonth) {
                    tvExpYearError.setVisibility(View.GONE);
                    tvExpMonthError.setVisibility(View.GONE);
                } else {
                    validation_flag = false;


                    if (Integer.parseInt(selectedYear) < currentYear) {
                        tvExpYearError.setText("Select valid year");
                        tvExpYearError.setVisibility(View.VISIBLE);
                    } else {
                        tvExpYearError.setVisibility(View.GONE);
                    }

                    tvExpMonthError.setText("Select valid month");
                    tvExpMonthError.setVisibility(View.VISIBLE);
                }
            }


            // CVV validations
            if (!validation_flag) {
                return validation_flag;
            }

            Pattern pattern;
            Matcher matcher;
            String txt = editCVVNumber.getText().toString();
            // The CVV must be all digits and at least 3 long; the upper limit comes from the
            // length filter set by the card-number watcher.
            String NUMBER_PATTERN = "[0-9]+";
            pattern = Pattern.compile(NUMBER_PATTERN);
            matcher = pattern.matcher(txt);

            // matches accepts digits only. An empty field fails here and gets
            // "Enter valid CVV number".
            if (!matcher.matches()) {
                tvCvvError.setText("Enter valid CVV number");
                tvCvvError.setVisibility(View.VISIBLE);
                return false;
            }
            tvCvvError.setVisibility(View.GONE);

            if (editCVVNumber.getText().toString().isEmpty()) {
                tvCvvError.setText("Enter CVV number");
                tvCvvError.setVisibility(View.VISIBLE);
                return false;
            }

            if (editCVVNumber.getText().toString().length() < 3) {
                tvCvvError.setText("Invalid CVV number");
                tvCvvError.setVisibility(View.VISIBLE);
                return false;
            }
            tvCvvError.setVisibility(View.GONE);
        }


        return validation_flag;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's Up arrow goes through onBackPressed, so it returns the same back_pressed
        // result.
        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns RESULT_CANCELED with result "back_pressed" and do_continue_same_trxn, which is 1
     * after the processing screen reported invalid_input_data.
     */
    private void setCancelResult() {
        Intent finish_intent = new Intent();
        finish_intent.putExtra("result", "back_pressed");
        finish_intent.putExtra("continue_same_txn", do_continue_same_trxn);
        setResult(RESULT_CANCELED, finish_intent);
        finish();
    }

    /**
     * setCancelResult sets the result and calls finish before the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        setCancelResult();
        super.onBackPressed();
    }

    /**
     * Finishes with result txn_session_timeout and an error JSON under RESULT_CANCELED.
     */
    public void setTimoutResult() {
        JSONObject errorJson = new JSONObject();
        try {
            errorJson.put("error", "Transaction timeout.");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendResponseToMerchant("txn_session_timeout", errorJson.toString(), RESULT_CANCELED);
    }

    /**
     * Setting "completed" first means onPause and onDestroy save it, so a re-created instance
     * won't treat this transaction as pending in resumeCCPayment.
     */
    private void sendResponseToMerchant(String result, String payment_response, int activity_res_code) {
        trxn_status = "completed";
        Intent finish_intent = new Intent();
        finish_intent.putExtra("result", result);
        finish_intent.putExtra("payment_response", payment_response);
        setResult(activity_res_code, finish_intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only request code 100, from processPayment, is handled. invalid_input_data keeps this
        // screen open for correction; any other result is passed to the caller unchanged with its
        // result code. Missing data or a missing result extra throws inside the try, and the
        // screen stays open.
        if (requestCode == 100) {

            try {
                String result = data.getStringExtra("result");

                if (result.equals("invalid_input_data")) {
                    do_continue_same_trxn = 1;
                } else {
                    trxn_status = "completed";
                    setResult(resultCode, data);
                    finish();
                }


            } catch (Exception e) {

            }

        }
    }

    /**
     * While the app is minimized the timeout is deferred; onResume finishes the screen later when
     * IsTxnSessionExpire reports true.
     */
    public void showSessionTimeOut() {
        if (!txnTimeoutHandler.IsMinimize()) {
            setTimoutResult();
        }
    }

    /**
     * Clearing the init flag marks a normal teardown, so the next instance doesn't take the resume
     * path. Any exception or error from unregistering the receiver is ignored.
     */
    @Override
    protected void onDestroy() {
        payinfoHandler.setAppSwipeFlag(false);
        payinfoHandler.setPweLastTransactionStatus(trxn_status);
        payinfoHandler.setCCInitializedFlag(false);

        try {
            unregisterReceiver(timerBroadCastReciever);
        } catch (Exception | Error e) {

        }
        super.onDestroy();
    }

}
