/*
 * Runs one payment-option screen of the checkout. It asks a backend endpoint whether the customer
 * is eligible, shows the payable amount with any convenience fee or discount, and on Pay hands off
 * to PWEProcessPaymentActivity, passing that screen's result back to its own caller. Cancelling
 * goes through an optional reason picker, a confirmation dialog and a cancel request with a
 * limited retry. Exit paths end with setResult followed by finish. State that outlives one
 * instance sits in MerchentPaymentInfoHandler and in static fields: the last transaction status is
 * saved on pause and destroy and read back in onCreate, where a still-set initialized flag marks a
 * re-created screen. A broadcast timer drives a countdown in the menu and, once the session
 * expires, ends the screen with a timeout result unless it is minimized.
 */
package com.mellalix.payment.kit;

import ZenteTra.MerchentPaymentInfoHandler;
import ZenteTra.PWEtxnTimoutPreference;

import adapters.CancellationReasonAdapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import clientRequestsApi.RetroAPI;

import datamodels.CancellationReasonModel;
import datamodels.DiscountCodeDataModel;
import datamodels.PWEStaticDataModel;

import helper.PWECacheImageManager;
import helper.PWECustomComponentHelper;
import helper.PWEDiscountCodeHelper;
import helper.PWEGeneralHelper;
import helper.PayAmountHelper;
import helper.ToStringConverterFactory;

import java.util.ArrayList;
import java.util.List;

import listeners.CancelReasonListener;
import listeners.ConnectionDetector;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Acts as its own click listener: onClick dispatches by view id for each button and icon that
 * initViews registers with this.
 */
public class PWEOlaActivity extends AppCompatActivity implements View.OnClickListener {
    // layout and views
    public String access_key = null;
    /**
     * Built in onCreate from the discount mode string and the payment mode string; it supplies
     * discount_list and opens the coupon bottom sheet.
     */
    private PWEDiscountCodeHelper discountCodeHelper;
    /**
     * Supplies every amount string that setBasicInfo shows, so it must exist before initViews
     * runs, because initViews ends by calling setBasicInfo.
     */
    public PayAmountHelper pamtHelper;
    /**
     * Preference-backed flags for session expiry and the minimized state; onPause sets minimized,
     * and onResume clears it and then checks for expiry.
     */
    PWEtxnTimoutPreference txnTimeoutHandler;
    LinearLayout linearLayoutRoot;
    LinearLayout linearMainViewHolder;
    LinearLayout linearCancellationReason;
    boolean cancelTransaction = false;
    public MerchentPaymentInfoHandler payinfoHandler;
    /**
     * Stays hidden until the eligibility response carries a true status, so payment cannot start
     * before that check succeeds.
     */
    Button buttonPayOla;
    public Button buttonUserCancell;
    private Button buttonContinue;
    private Button buttonAbort;
    private Button buttonUserFail;
    private ImageView ivRefresh;
    private TextView tv_ola_eligibility_message;
    private TextView tv_ola_eligibility_details;
    private TextView tvOlaMobileMessage;
    private Dialog pwe_progress_loader;
    private TextView tv_initial_amount_to_pay;
    private TextView tv_conv_fee_header;
    private TextView tv_total_amount_payable;
    public TextView tv_internet_label;
    private LinearLayout linear_test_env_notif_holder;
    /*cancellation reason layout holders*/
    private RecyclerView recyclerView_cancellationReason;
    private EditText editOtherCancelReason;
    LinearLayout linearOtherReasonHolder;
    private LinearLayoutManager layoutManager_c_rasons;
    private CancellationReasonAdapter cancellation_reason_adapter;
    /*end holders*/
    /*discount code views */
    public LinearLayout linearAppliedDiscountCodeHolder, linearApplyDiscountCodeHolder, linearDiscountCodeHolder;
    /*lineardiscounted amount and conv fee*/
    public LinearLayout linearDiscountedAmountHolder, linearConvFeeWithDiscountHolder;
    public View viewDiscountDivider;
    public TextView tvAppliedDiscountCode;
    public TextView tvAppliedDiscountType;
    public TextView tvDiscountAmount;
    public ImageView buttonResetAppliedDiscount;
    public ImageView ivShowDiscountCodePopup;
    public TextView tvAmtPayablelabel;
    public TextView tvAvailableCodesCount;
    public TextView tvDiscountedAmount;
    public TextView tvConvFeeWithDiscount;
    public ImageView imageDiscountIcon;
    public ImageView imageDiscountIcon2;
    // variables
    public String paymentoption = "olaview";
    public String selected_coupon = "";
    public String userAgent = "";
    public String device = "";
    public int ismobile = 1;
    /**
     * Static, so the value survives across instances. onCreate resets it to 0, the payment
     * screen's invalid_input_data result sets it to 1, and back navigation reports it to the
     * caller as continue_same_txn.
     */
    public static int do_continue_same_trxn;
    /**
     * Guards against launching the payment screen twice from repeated taps. The first Pay tap
     * clears it, and onResume sets it back to true once the user returns here.
     */
    public boolean open_payment_option = true;
    public String discount_code = "";
    public String txn_id = "";
    /**
     * Amount lookups are keyed by mode_selected and discount lookups by
     * mode_selected_for_discount, so the two mode strings are kept as separate fields.
     */
    public String mode_selected = "ola";
    public String mode_selected_for_discount = "olaview";
    public String bin_number = "";
    public String bank_wallet_name = "";
    /**
     * onCreate forces this to false before initViews, so setBasicInfo takes its non-discount
     * branch and hides every discount holder.
     */
    public boolean is_discount_enabled = false;
    /**
     * Base URL for both Retrofit calls. onCreate fills it from the payment mode, and that has to
     * happen before the eligibility check builds its Retrofit instance.
     */
    String EndPointUrl = "";
    /**
     * Holds 1 when the merchant enabled cancellation reasons and 0 otherwise. It decides whether
     * Cancel opens the reason panel or goes straight to the confirm dialog.
     */
    private int cancel_rsn_en_flag;
    private List<CancellationReasonModel> crList = new ArrayList<CancellationReasonModel>();
    /**
     * True while the last, free-text row is selected; validateCancellation then takes the reason
     * from the edit box instead of cancellation_reason.
     */
    private boolean is_other_reason_flag;
    /**
     * Static status code sent with every cancel request; the confirm dialog sets it to 1 just
     * before the first send.
     */
    private static int status_cancel;
    /**
     * Static, so a value can outlive an instance; onCreate clears it, and the reason picker or the
     * free-text box fills it.
     */
    private static String cancellation_reason = "";
    /**
     * Static last-known status. onCreate reads it from the handler, every finishing result path
     * sets it to completed, and onPause and onDestroy write it back so that a re-created screen
     * can see it.
     */
    private static String trxn_status = "";
    /**
     * Read from the launching intent; getStringArrayListExtra gives null when the caller did not
     * supply it, and the value is passed on to the payment screen as is.
     */
    private ArrayList<String> selectedCouponIdList;
    /**
     * Static count of failed cancel sends that drives retryCancelRequest; onCreate resets it and
     * it returns to 0 after the second failure.
     */
    public static int retry_cancel_count;
    /**
     * Becomes 1 once a menu exists. Timer broadcasts can arrive before the menu is created, so
     * updateRemainingTime checks this before it touches pwe_pay_opt_menu.
     */
    private int create_options_menu_flag;
    private Menu pwe_pay_opt_menu;
    /**
     * True only when the handler's initialized flag was already set when onCreate ran, meaning an
     * earlier instance never reached onDestroy, which clears that flag.
     */
    private boolean is_reinitialized = false;
    private BroadcastReceiver timerBroadCastReciever;
    private PWECustomComponentHelper pwe_custom_component_helper;
    private PWEGeneralHelper generalHelper;
    /**
     * Codes available for this mode. An empty list makes validateCardNumber refuse to open the
     * coupon sheet.
     */
    private ArrayList<DiscountCodeDataModel> discount_list = new ArrayList<DiscountCodeDataModel>();

    /**
     * The order of steps matters here. The helpers and amounts come before initViews because
     * setBasicInfo reads them, EndPointUrl and access_key come before the eligibility call, and
     * initViews comes before configureCancellationReason because the adapter attaches to the
     * RecyclerView that initViews finds. The initialized flag is read before it is set to true,
     * which is how a re-created screen is detected.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwe_olamoney);
        pwe_custom_component_helper = new PWECustomComponentHelper(PWEOlaActivity.this);
        pwe_progress_loader = pwe_custom_component_helper.getPWELoader(this, PWEStaticDataModel.PWE_LOADER_STYLE);

        payinfoHandler = new MerchentPaymentInfoHandler(this);
        //read last trxn status from handler
        trxn_status = payinfoHandler.getPweLastTransactionStatus();
        //update is init flag
        if (payinfoHandler.getOLAInitializedFlag()) {
            // Detects a screen rebuilt while a previous instance still held the flag;
            // resumeOLAPayment then acts on that earlier instance's saved status.
            is_reinitialized = true;
        }
        payinfoHandler.setOLAInitializedFlag(true);
        generalHelper = new PWEGeneralHelper(this);
        txnTimeoutHandler = new PWEtxnTimoutPreference(this);
        // Both timeout flags are reset so that a stale expiry from an earlier session does not end
        // this fresh screen in onResume.
        txnTimeoutHandler.setIsTxnSessionExpire(false);
        txnTimeoutHandler.setIsMinimize(false);
        //set support action bar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        generalHelper.setPWEActionBar(getSupportActionBar(), true);
        access_key = payinfoHandler.getMerchantAccessKey();
        pamtHelper = new PayAmountHelper(PWEOlaActivity.this);
        mode_selected = "ola";
        paymentoption = "olaview";
        open_payment_option = true;
        discountCodeHelper = new PWEDiscountCodeHelper(this, mode_selected_for_discount, mode_selected);
        is_discount_enabled = false;
        // Same call the reset-discount button makes, so amounts start with no coupon applied
        // before discount_list and the views are set up.
        pamtHelper.resetAppliedCouponFlag(false, "", "", "");
        discount_list = discountCodeHelper.getDiscountCodeList(mode_selected_for_discount);
        // Only the exact string test selects the test base URL; any other payment mode uses the
        // live one.
        if (payinfoHandler.getPaymentMode().equals("test")) {
            // The trailing slash matters because Retrofit resolves endpoint paths against the base
            // URL and requires that URL to end with a slash.
            EndPointUrl = PWEStaticDataModel.REST_BASE_URL_TEST + "/webservice/";
        } else {
            EndPointUrl = PWEStaticDataModel.REST_BASE_URL + "/webservice/";
        }
        // These counters are static and can still hold values from a previous instance, so each
        // new screen starts them at zero.
        retry_cancel_count = 0;
        do_continue_same_trxn = 0;
        create_options_menu_flag = 0;
        selectedCouponIdList = getIntent().getStringArrayListExtra("selectedCouponIdList");

        //set action bar title
        generalHelper.setPWEActionBarTitle();
        // Marks the app as in the foreground for shared code that reads this static flag.
        PWEStaticDataModel.IS_APP_MINIMIZE = 0;
        //clear cancel reason
        cancellation_reason = "";
        // setup views
        initViews();
        //check if ola is eligible or not
        checkOlaEligibility();
        //configure cancel reason
        configureCancellationReason();
        // Each timer broadcast carries is_session_expired, defaulting to false when absent. With
        // no handler given at registration, onReceive runs on the main thread and passes the flag
        // to updateRemainingTime.
        timerBroadCastReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean is_session_expired = intent.getBooleanExtra("is_session_expired", false);
                updateRemainingTime(is_session_expired);
            }
        };
        // Registered with a broadcaster permission, so only senders that hold PWE_TIMER_PERMISSION
        // reach this receiver; onDestroy unregisters it.
        registerReceiver(timerBroadCastReciever, new IntentFilter("pwe_timer_broad_cast"), PWEStaticDataModel.PWE_TIMER_PERMISSION, null);
        // Runs after full setup, so a re-created screen whose saved status is pending can close at
        // once through the normal result path.
        if (is_reinitialized) {
            resumeOLAPayment();
        }
    }

    /**
     * Re-reads the persisted status instead of trusting the copy taken earlier in onCreate. Only
     * pending triggers an exit; any other status leaves the screen running normally.
     */
    private void resumeOLAPayment() {
        //read last trxn status
        trxn_status = payinfoHandler.getPweLastTransactionStatus();

        if (trxn_status.equals("pending")) {
            // send info to merchant.
            JSONObject resultData = new JSONObject();
            try {
                resultData.put("error", "Transaction failed.");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The caller receives result error_noretry with RESULT_CANCELED and a payment_response
            // of {"error":"Transaction failed."}.
            sendResponseToMerchant("error_noretry", resultData.toString(), RESULT_CANCELED);
        }
    }

    /**
     * Common exit for merchant-facing results. It marks the status completed before finish, so
     * onPause and onDestroy persist completed rather than an earlier value.
     */
    private void sendResponseToMerchant(String result, String paymentResponse, int result_code) {
        trxn_status = "completed";
        Intent returnIntent = new Intent();
        returnIntent.putExtra("result", result);
        returnIntent.putExtra("payment_response", paymentResponse);
        setResult(result_code, returnIntent);
        finish();
    }

    /**
     * Mirrors the merchant setting into cancel_rsn_en_flag. The reason list and adapter are built
     * only when reasons are enabled, so with them off the adapter is never attached.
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
     * Single selection: every tap rewrites all rows' flags. With four rows, tapping position 1
     * gives false, true, false, false; tapping position 3 (the last row) shows the text box and
     * clears cancellation_reason so that validation must read the typed text.
     */
    private void initCancelReasonAdapter() {
        cancellation_reason_adapter = new CancellationReasonAdapter(crList, getApplicationContext(), PWEOlaActivity.this);
        recyclerView_cancellationReason.setAdapter(cancellation_reason_adapter);
        cancellation_reason_adapter.setCancelReasonListener(new CancelReasonListener() {
            @Override
            public void selectReason(CancellationReasonModel cancellationReason, boolean is_check, int pos) {
                for (int i = 0; i < crList.size(); i++) {
                    if (i == pos) {
                        crList.get(i).setSelected_flag(true);
                    } else {
                        crList.get(i).setSelected_flag(false);
                    }
                }
                // A full refresh is needed because a tap can change the flags of two rows, the
                // newly selected one and the previously selected one.
                cancellation_reason_adapter.notifyDataSetChanged();
                // the last entry is the free-text "other" reason
                if (pos == crList.size() - 1) {
                    linearOtherReasonHolder.setVisibility(View.VISIBLE);
                    is_other_reason_flag = true;
                    cancellation_reason = "";
                } else {
                    linearOtherReasonHolder.setVisibility(View.GONE);
                    is_other_reason_flag = false;
                    // A fixed row stores its own reason text, which sendUserCancelRequest later
                    // sends.
                    cancellation_reason = cancellationReason.getReason();
                }
            }
        });
    }

    /**
     * Passes at once when reasons are disabled. Otherwise it needs non-empty text from whichever
     * source is active and marks the failing input; a false result stops the cancel request from
     * being sent.
     */
    public boolean validateCancellation() {

        boolean is_valid = true;
        if (payinfoHandler.getIsCReasonEabled() == 1) {
            if (is_other_reason_flag == true) {
                // The typed text is copied into the shared field here, so the cancel request
                // carries what the user typed at confirmation time.
                cancellation_reason = editOtherCancelReason.getText().toString();
                if (cancellation_reason == null || cancellation_reason.equals("") || cancellation_reason.isEmpty()) {
                    is_valid = false;
                    editOtherCancelReason.setError("Please enter reason");
                }
            } else {
                // When no row was chosen, cancellation_reason is still the empty string set in
                // onCreate, so this fails and a toast asks for a selection.
                if (cancellation_reason == null || cancellation_reason.equals("") || cancellation_reason.isEmpty()) {
                    is_valid = false;
                    generalHelper.showPweToast("Please select cancellation reason.");
                }
            }
        }
        return is_valid;
    }

    /**
     * Swaps between the main payment view and the cancellation-reason panel; true returns to the
     * main view.
     */
    private void doContinueTransaction(boolean status) {
        if (status == true) {
            linearMainViewHolder.setVisibility(View.VISIBLE);
            linearCancellationReason.setVisibility(View.GONE);
        } else {
            linearMainViewHolder.setVisibility(View.GONE);
            linearCancellationReason.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Timer callback. It finds the countdown menu item only when a menu exists; an expired session
     * routes to showSessionTimeOut whether or not the menu could be updated.
     */
    private void updateRemainingTime(boolean is_session_expired) {
        MenuItem menuItem = null;
        if (create_options_menu_flag == 1) {
            menuItem = pwe_pay_opt_menu.findItem(R.id.menu_txn_session_time);
        }
        if (is_session_expired == true) {
            final MenuItem timerItem = menuItem;
            if (create_options_menu_flag == 1) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        timerItem.setTitle("Session Expired");
                    }
                });
            }
            showSessionTimeOut();
        } else {
            // The %02d format pads to two digits, so 4 minutes and 7 seconds display as " 04:07 ".
            final String min = String.format("%02d", PWEStaticDataModel.TXN_SESSION_UPDATED_MINUTES);
            final String sec = String.format("%02d", PWEStaticDataModel.TXN_SESSION_UPDATED_SECONDS);
            final MenuItem timerItem = menuItem;
            if (create_options_menu_flag == 1) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        timerItem.setTitle(" " + min + ":" + sec + " ");
                    }
                });
            }
        }
    }

    /**
     * Keeps the latest menu reference each time the menu is prepared, so timer updates act on the
     * menu that is currently shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        pwe_pay_opt_menu = menu;
        create_options_menu_flag = 1;
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.pwe_menu, menu);
        // Stores the menu right after inflating it, so countdown updates can find the session-time
        // item.
        pwe_pay_opt_menu = menu;
        create_options_menu_flag = 1;
        return true;
    }

    /**
     * Binds the views, wires click listeners to this activity and sets initial visibility, then
     * fills the amounts.
     */
    private void initViews() {
        tv_internet_label = findViewById(R.id.no_internet_text);
        tv_initial_amount_to_pay = findViewById(R.id.text_payble_amt_pay_options);
        tv_conv_fee_header = findViewById(R.id.txt_conv_fee);
        tv_total_amount_payable = findViewById(R.id.text_total_payment_amount);
        // Creates a second handler instance, which replaces the one made in onCreate.
        payinfoHandler = new MerchentPaymentInfoHandler(this);
        linearLayoutRoot = findViewById(R.id.root_linear_debit_card);
        linear_test_env_notif_holder = findViewById(R.id.linear_test_notification_holder);
        ivRefresh = findViewById(R.id.img_refresh);
        ivRefresh.setOnClickListener(this);
        ivRefresh.setVisibility(View.GONE);
        tv_ola_eligibility_message = findViewById(R.id.text_ola_message);
        tv_ola_eligibility_details = findViewById(R.id.text_ola_error_details);
        tvOlaMobileMessage = findViewById(R.id.text_ola_mobile_number_message);
        if (payinfoHandler.getPaymentMode().equals("test")) {
            linear_test_env_notif_holder.setVisibility(View.VISIBLE);
        } else {
            linear_test_env_notif_holder.setVisibility(View.GONE);
        }
        layoutManager_c_rasons = new LinearLayoutManager(this);
        recyclerView_cancellationReason = findViewById(R.id.rvCancellationReasons);
        recyclerView_cancellationReason.setLayoutManager(layoutManager_c_rasons);
        // The reason list has a fixed-size container, so the RecyclerView can skip relayout when
        // rows change.
        recyclerView_cancellationReason.setHasFixedSize(true);
        buttonContinue = findViewById(R.id.btn_continue_txn);
        buttonContinue.setOnClickListener(this);
        buttonAbort = findViewById(R.id.btn_abort_txn);
        buttonAbort.setOnClickListener(this);
        buttonUserFail = findViewById(R.id.button_fail_txn);
        // The fail-transaction button is found but always hidden on this screen.
        buttonUserFail.setVisibility(View.GONE);
        linearCancellationReason = findViewById(R.id.linear_cancellation_reason_holder);
        linearMainViewHolder = findViewById(R.id.linear_dc_view_holder);
        editOtherCancelReason = findViewById(R.id.edit_other_reason);
        linearOtherReasonHolder = findViewById(R.id.linear_other_reason_text_holder);
        linearOtherReasonHolder.setVisibility(View.GONE);

        /*discoumt code views*/
        linearAppliedDiscountCodeHolder = findViewById(R.id.linear_applied_discount_code_holder_n);
        linearApplyDiscountCodeHolder = findViewById(R.id.linear_apply_discount_holder_n);
        linearApplyDiscountCodeHolder.setOnClickListener(this);
        viewDiscountDivider = findViewById(R.id.view_divider_discount_code);
        ivShowDiscountCodePopup = findViewById(R.id.image_apply_discount_forward);
        tvAvailableCodesCount = findViewById(R.id.text_available_discount_count);
        ivShowDiscountCodePopup.setOnClickListener(this);
        tvAppliedDiscountCode = findViewById(R.id.text_applied_discount_code_n);
        tvAppliedDiscountType = findViewById(R.id.text_applied_discount_type);
        tvDiscountAmount = findViewById(R.id.text_discount_amount);
        buttonResetAppliedDiscount = findViewById(R.id.btn_reset_applied_discount_code_n);

        // Each default icon is placed into its ImageView through the cache manager, keyed by the
        // resource name.
        buttonResetAppliedDiscount.setOnClickListener(this);
        // apply cached images
        PWECacheImageManager.saveDefaultIconIntoCache(this,
                getResources().getResourceName(PWEStaticDataModel.PWEDefaultCloseIcon),
                PWEStaticDataModel.PWEDefaultCloseIcon, buttonResetAppliedDiscount);

        PWECacheImageManager.saveDefaultIconIntoCache(this,
                getResources().getResourceName(PWEStaticDataModel.PWEDefaultForwardIcon),
                PWEStaticDataModel.PWEDefaultForwardIcon, ivShowDiscountCodePopup);

        imageDiscountIcon = findViewById(R.id.img_discount_icon1);
        imageDiscountIcon2 = findViewById(R.id.img_discount_icon2);

        PWECacheImageManager.saveDefaultIconIntoCache(this,
                getResources().getResourceName(PWEStaticDataModel.PWEDefaultDiscountIcon),
                PWEStaticDataModel.PWEDefaultDiscountIcon, imageDiscountIcon);

        PWECacheImageManager.saveDefaultIconIntoCache(this,
                getResources().getResourceName(PWEStaticDataModel.PWEDefaultDiscountIcon),
                PWEStaticDataModel.PWEDefaultDiscountIcon, imageDiscountIcon2);

        linearDiscountCodeHolder = findViewById(R.id.linear_discount_code_holder);
        tvDiscountedAmount =
                findViewById(R.id.text_discounted_amount);
        tvConvFeeWithDiscount = findViewById(R.id.text_discounted_conv_fee);
        linearDiscountedAmountHolder = findViewById(R.id.linear_discounted_amount_holder);
        linearConvFeeWithDiscountHolder =
                findViewById(R.id.linear_discounted_conv_fee_holder);
        /*end discount code views*/

        tvAmtPayablelabel = findViewById(R.id.text_amt_payable_label);
        buttonPayOla = findViewById(R.id.button_proceed_for_payment);
        buttonPayOla.setOnClickListener(this);
        // Hidden until the eligibility response enables it, so Pay cannot be tapped before that
        // check succeeds.
        buttonPayOla.setVisibility(View.GONE);
        buttonUserCancell = findViewById(R.id.button_cancel_trxn);
        buttonUserCancell.setOnClickListener(this);
        // Called last because it writes into views that are only found earlier in this method.
        setBasicInfo();
    }

    /**
     * Chooses which amount and fee strings to show. With a coupon applied it shows the original
     * amount, the discount, the fee after discount and the discounted total; otherwise it shows
     * the plain amount and fee. Defaults of "0.0" hide the fee rows whenever a branch does not
     * overwrite them.
     */
    private void setBasicInfo() {
        String conv_fee = "0.0";
        String discount_amt = "0.0";
        String discounted_amt_to_pay = "0.0";
        String discounted_total_amt_to_pay = "0.0";
        String discounted_conv_fee_amt = "0.0";
        String amt_payable_label = " Payable Amount";
        String applied_discount_code = "";
        // Built unconditionally, so the type text is set even when the applied-code row is hidden.
        String applied_discount_type = " (" + payinfoHandler.getAppliedDiscountType() + ")";
        // Default top line; the applied-coupon branch swaps it for the initial amount before any
        // discount.
        String amount_payable = pamtHelper.getPaymentAmountStr(mode_selected);
        /*discount related*/
        if (is_discount_enabled) {
            /*adjust ui*/
            linearDiscountCodeHolder.setVisibility(View.VISIBLE);
            tvAvailableCodesCount.setText(discount_list.size() + " discount code available");
            // Only reached when discounts are enabled, which onCreate currently turns off.
            if (payinfoHandler.getIsDiscountCouponApplied()) {
                //Hide apply discount holder
                linearAppliedDiscountCodeHolder.setVisibility(View.VISIBLE);
                linearConvFeeWithDiscountHolder.setVisibility(View.VISIBLE);
                linearDiscountedAmountHolder.setVisibility(View.VISIBLE);
                linearApplyDiscountCodeHolder.setVisibility(View.GONE);
                // The fee stays "0.0" in this branch, which hides the plain fee header; the fee is
                // shown instead through discounted_conv_fee_amt.
                amount_payable = pamtHelper.getInitialPaymentAmountStr();
                conv_fee = "0.0";
                applied_discount_code = payinfoHandler.getAppliedDiscountCouponCode() + " Applied";
                discount_amt = pamtHelper.getDiscountAmountStr(mode_selected_for_discount);
                discounted_total_amt_to_pay = pamtHelper.getDiscountedAmountPayableStr(mode_selected_for_discount);
                discounted_amt_to_pay = pamtHelper.getDiscountedPaymentAmountStr(mode_selected_for_discount);
                discounted_conv_fee_amt = pamtHelper.getDiscountedConvenienceFeeStr(mode_selected_for_discount);
                amt_payable_label = "Transaction Amount";
            } else {
                linearAppliedDiscountCodeHolder.setVisibility(View.GONE);
                linearConvFeeWithDiscountHolder.setVisibility(View.GONE);
                linearDiscountedAmountHolder.setVisibility(View.GONE);
                linearApplyDiscountCodeHolder.setVisibility(View.VISIBLE);
                // Without a coupon, the total line shows the same plain payable amount as the top
                // line.
                discounted_amt_to_pay = pamtHelper.getPaymentAmountStr(mode_selected);
                conv_fee = pamtHelper.getConvenienceFeeStr(mode_selected);
            }
        } else {
            // The discount area and its divider are all hidden, so the discount fields below keep
            // their "0.0" defaults on views the user cannot see.
            linearApplyDiscountCodeHolder.setVisibility(View.GONE);
            linearAppliedDiscountCodeHolder.setVisibility(View.GONE);
            linearDiscountCodeHolder.setVisibility(View.GONE);
            viewDiscountDivider.setVisibility(View.GONE);
            discounted_amt_to_pay = pamtHelper.getPaymentAmountStr(mode_selected);
            conv_fee = pamtHelper.getConvenienceFeeStr(mode_selected);
        }
        //Show charges
        tv_initial_amount_to_pay.setText(" " + getApplicationContext().getString(R.string.rupees) + " " + amount_payable);
        // Uses exact string equality: only the text "0.0" hides the fee header, so a helper
        // returning "0.00" would still show the header.
        if ("0.0".equals(conv_fee)) {
            tv_conv_fee_header.setVisibility(View.GONE);
        } else {
            tv_conv_fee_header.setVisibility(View.VISIBLE);
            tv_conv_fee_header.setText(getApplicationContext().getString(R.string.rupees) + " " + conv_fee + " ( Convenience fee )");
        }

        tvAppliedDiscountCode.setText(applied_discount_code);
        tvAppliedDiscountType.setText(applied_discount_type);
        tvDiscountAmount.setText("- " + getApplicationContext().getString(R.string.rupees) + " " + discount_amt);
        // The discounted-fee row is hidden unless a coupon branch produced a fee other than "0.0".
        if ("0.0".equals(discounted_conv_fee_amt)) {
            tvConvFeeWithDiscount.setVisibility(View.GONE);
            linearConvFeeWithDiscountHolder.setVisibility(View.GONE);
        } else {
            tvConvFeeWithDiscount.setVisibility(View.VISIBLE);
            tvConvFeeWithDiscount.setText("+ " + getApplicationContext().getString(R.string.rupees) + " " + discounted_conv_fee_amt);
        }
        // Outside the applied-coupon branch this text reads 0.0, but its holder is hidden in those
        // cases.
        tvDiscountedAmount.setText(" " + getApplicationContext().getString(R.string.rupees) + " " + discounted_total_amt_to_pay);
        tv_total_amount_payable.setText(" " + getApplicationContext().getString(R.string.rupees) + " " + discounted_amt_to_pay);
        tvAmtPayablelabel.setText(amt_payable_label);
        buttonPayOla.setText(" Pay ");
    }

    /**
     * Shows the loader, then asks the eligibility endpoint using the merchant access key. A true
     * status reveals Pay, while a false status, a failure or an unreadable reply shows the refresh
     * icon so the user can call this again.
     */
    public void checkOlaEligibility() {
        pwe_progress_loader.show();
        // A new Retrofit client is built for each call; the string converter hands the raw body to
        // the callback for manual JSON parsing.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(EndPointUrl)
                .addConverterFactory(new ToStringConverterFactory())
                .build();
        RetroAPI api = retrofit.create(RetroAPI.class);
        Call<String> call = api.checkOlaEligibilty(access_key);
        // enqueue returns at once, and on Android Retrofit delivers these callbacks on the main
        // thread, so the views can be updated directly.
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // Every outcome path dismisses the loader first, so it never outlives the request.
                if (pwe_progress_loader != null) {
                    pwe_progress_loader.dismiss();
                }
                try {
                    // A null body, for example on a non-2xx reply, throws here and lands in the
                    // outer catch, which shows the generic error state.
                    String jsonBody = response.body().toString();
                    try {
                        JSONObject jsonObject = new JSONObject(jsonBody);
                        // getBoolean throws if status is missing or not a boolean, which goes to
                        // the inner JSONException handler.
                        boolean status = jsonObject.getBoolean("status");
                        if (status) {
                            String message = jsonObject.getString("message");
                            tv_ola_eligibility_message.setTextColor(Color.parseColor("#006400"));
                            tv_ola_eligibility_details.setTextColor(Color.parseColor("#006400"));
                            // The number shown comes from the static customer phone field, which
                            // is read at response time.
                            tvOlaMobileMessage.setText("We will proceed with the Mobile Number +91 " + PWEStaticDataModel.CUSTOMER_PHONE);
                            tv_ola_eligibility_message.setText(message);
                            tv_ola_eligibility_details.setText("");
                            tv_ola_eligibility_details.setVisibility(View.GONE);
                            ivRefresh.setVisibility(View.GONE);
                            tvOlaMobileMessage.setVisibility(View.VISIBLE);
                            // This is the only place on the screen that makes Pay visible.
                            buttonPayOla.setVisibility(View.VISIBLE);
                        } else {
                            String message = jsonObject.getString("message");
                            tv_ola_eligibility_message.setTextColor(Color.parseColor("#B71C1C"));
                            tv_ola_eligibility_details.setTextColor(Color.parseColor("#B71C1C"));
                            tv_ola_eligibility_message.setText(message);
                            tv_ola_eligibility_details.setText("");
                            // An ineligible reply keeps Pay hidden and offers the refresh icon, so
                            // the user can repeat the check.
                            ivRefresh.setVisibility(View.VISIBLE);
                            buttonPayOla.setVisibility(View.GONE);
                            tvOlaMobileMessage.setVisibility(View.GONE);
                        }

                    } catch (JSONException e) {
                        // A malformed or incomplete JSON body keeps the eligibility views as they
                        // were, with the refresh icon shown so the check can be repeated.
                        e.printStackTrace();
                        ivRefresh.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    // Any other failure while reading the reply ends here: the generic server
                    // error text is shown, Pay is hidden and refresh is offered.
                    e.printStackTrace();
                    tv_ola_eligibility_message.setText("Unable to check eligibilty.");
                    tv_ola_eligibility_details.setText(PWEStaticDataModel.SERVER_ERROR_STR);
                    ivRefresh.setVisibility(View.VISIBLE);
                    buttonPayOla.setVisibility(View.GONE);
                    tvOlaMobileMessage.setVisibility(View.GONE);
                }
            }

            // Network-level failure; the screen shows the same error state as an unreadable reply.
            @Override
            public void onFailure(Call<String> call, Throwable t) {
                if (pwe_progress_loader != null) {
                    pwe_progress_loader.dismiss();
                }
                tv_ola_eligibility_message.setText("Unable to check eligibilty.");
                tv_ola_eligibility_details.setText(PWEStaticDataModel.SERVER_ERROR_STR);
                ivRefresh.setVisibility(View.VISIBLE);
                buttonPayOla.setVisibility(View.GONE);
                tvOlaMobileMessage.setVisibility(View.GONE);
            }
        });
    }

    /**
     * All actions require connectivity. With no connection, any tap only shows the no-internet
     * snackbar, even the cancel and reason-panel buttons.
     */
    @Override
    public void onClick(View v) {
        ConnectionDetector cd = new ConnectionDetector(PWEOlaActivity.this);
        int id = v.getId();
        if (cd.isConnectingToInternet()) {
            if (id == R.id.button_proceed_for_payment) {
                //proceed for payment
                userAgent = "android";
                device = "mobile";
                ismobile = 1;
                // The flag makes the first tap win. Later taps do nothing until onResume resets
                // the flag after the payment screen returns.
                if (open_payment_option == true) {
                    open_payment_option = false;
                    processPayment(access_key, paymentoption, "", "", "", "", "", selectedCouponIdList, "", "", userAgent, device, ismobile, "");
                }
            }
            // With reasons enabled, Cancel only opens the reason panel; the dialog comes later,
            // from Abort.
            if (id == R.id.button_cancel_trxn) {
                //cancel transaction
                if (cancel_rsn_en_flag == 1) {
                    doContinueTransaction(false);
                } else {
                    showUserCancelDialog();
                }
            }
            // Continue only has an effect when reasons are enabled, since the panel can only be
            // open in that case.
            if (id == R.id.btn_continue_txn) {
                //continue txn
                if (cancel_rsn_en_flag == 1) {
                    doContinueTransaction(true);
                }
            }
            if (id == R.id.img_refresh) {
                checkOlaEligibility();
            }
            // Abort always opens the confirm dialog, whose Ok validates the chosen reason before
            // sending.
            if (id == R.id.btn_abort_txn) {
                showUserCancelDialog();
            }

            // The forward arrow, the applied-code text and the apply holder all open the coupon
            // sheet, but only when codes exist for this mode.
            if (id == R.id.image_apply_discount_forward || id == R.id.text_applied_discount_code_n
                    || id == R.id.linear_apply_discount_holder_n) {
                // Returns a JSON status and message instead of throwing, so the empty-list case is
                // handled as an ordinary branch.
                JSONObject validate_response = validateCardNumber();
                try {
                    if (validate_response.getBoolean("status")) {
                        //call apply discount method here
                        discountCodeHelper.openBottomSheetApplyCoupon(this);
                    } else {
                        generalHelper.showPweToast(validate_response.getString("error_message"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (id == R.id.btn_reset_applied_discount_code_n) {
                //Reset value of discount
                pamtHelper.resetAppliedCouponFlag(false, "", "", "");
                // Redraws right after clearing the coupon, so the totals return to the
                // undiscounted amounts.
                setBasicInfo();

            }
        } else {
            generalHelper.showNotInternetSnack(linearLayoutRoot);
        }
    }

    /**
     * Despite its name, this checks only whether discount_list has any codes. It always returns
     * both keys; error_message is empty when the status is true.
     */
    public JSONObject validateCardNumber() {
        JSONObject res = new JSONObject();
        boolean status = true;
        String message = "";
        // An empty list gives status false with a message, which onClick shows as a toast.
        if (discount_list.size() < 1) {
            status = false;
            message = "Discount codes are not available for this payment mode";
        }
        try {
            res.put("status", status);
            res.put("error_message", message);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * A non-cancelable confirmation, so the user has to pick Ok or Cancel explicitly.
     */
    private void showUserCancelDialog() {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(PWEOlaActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        alertDialog.setCancelable(false);
        alertDialog.setMessage("Do you really want to cancel the transaction ?");
        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // If validation fails, the dialog still closes and nothing is sent; the user must
                // fix the reason and confirm again.
                if (validateCancellation()) {
                    cancelTransaction = true;
                    status_cancel = 1;
                    sendUserCancelRequest();
                }
                dialog.dismiss();
            }
        });
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }


    /**
     * Sends the status code and the chosen reason. A parsed reply ends the screen with
     * user_cancelled, a reply that cannot be read asks the user to try again, and a network
     * failure goes through the retry counter.
     */
    private void sendUserCancelRequest() {
        pwe_progress_loader.show();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(EndPointUrl)
                .addConverterFactory(new ToStringConverterFactory())
                .build();
        RetroAPI api = retrofit.create(RetroAPI.class);
        // Both values are static, so this sends whatever the last dialog and picker left in them.
        Call<String> call = api.userCancelRequest(access_key, status_cancel, cancellation_reason);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (pwe_progress_loader != null) {
                    pwe_progress_loader.dismiss();
                }
                try {
                    String jsonBody = response.body().toString();
                    // Any exception, including a null body, skips this call and only shows a
                    // toast, leaving the screen open.
                    handleUserCancelResponse(jsonBody);
                } catch (Exception e) {
                    //no need to show snack for this
                    generalHelper.showPweToast("Please try again");
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                if (pwe_progress_loader != null) {
                    pwe_progress_loader.dismiss();
                }
                // The counter persists between attempts: the first failure makes it 1 and the
                // second makes it 2, and retryCancelRequest then resets it.
                retry_cancel_count++;
                // A count above 2 cannot normally occur, because the count-2 branch resets the
                // value to 0.
                if (retry_cancel_count <= 2) {
                    retryCancelRequest();
                }
            }
        });
    }

    /**
     * Extracts final_response and ends the screen. When the body is not JSON or lacks that key,
     * final_response stays null and the caller still receives user_cancelled.
     */
    private void handleUserCancelResponse(String jsonBody) {
        String final_response = null;
        try {
            JSONObject jsonObject = new JSONObject(jsonBody);
            final_response = jsonObject.getString("final_response");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendResponseToMerchant("user_cancelled", final_response, RESULT_CANCELED);
    }

    /**
     * Worked case: the first failed send makes the count 1 and shows "Please retry", whose Ok
     * validates and resends. If that send fails too, the count is 2, it resets to 0, and the only
     * button ends the screen with user_cancelled.
     */
    private void retryCancelRequest() {
        if (retry_cancel_count == 1) {
            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(PWEOlaActivity.this);
            alertDialog.setCancelable(false);
            alertDialog.setMessage("Please retry ");
            alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Validation runs again because the user may have edited the free-text reason
                    // since the first attempt.
                    if (validateCancellation()) {
                        sendUserCancelRequest();
                    }
                    dialog.dismiss();
                }
            });
            alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        }

        if (retry_cancel_count == 2) {
            // The reset happens before the dialog so that a later cancel attempt starts counting
            // from the beginning.
            retry_cancel_count = 0;
            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(PWEOlaActivity.this);
            alertDialog.setCancelable(false);
            alertDialog.setTitle("Failed");
            alertDialog.setMessage("Please check your internet connection !");
            alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // end the activity and send result.
                    JSONObject resultData = new JSONObject();
                    try {
                        resultData.put("error", "This transaction is dropped because weak internet connection");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The caller receives user_cancelled with RESULT_CANCELED and a JSON error
                    // explaining that the connection dropped the transaction.
                    sendResponseToMerchant("user_cancelled", resultData.toString(), RESULT_CANCELED);

                    dialog.dismiss();
                }
            });

            alertDialog.show();
        }
    }

    /**
     * Packs every argument into extras for the payment screen. This screen passes empty strings
     * for all card fields, since only the access key, option, coupons and device fields matter
     * here.
     */
    private void processPayment(String accessKey, String paymentOption,
                                String cardBankName, String cardNum, String nameOnCard, String cardType, String exp_date, ArrayList<String> selectedCouponIdList, String otherBankName, String cvv, String userAgent, String device, int ismobile, String iscvv) {

        Intent in = new Intent(this, PWEProcessPaymentActivity.class);
        in.putExtra("access_key", accessKey);
        in.putExtra("paymentoption", paymentOption);
        in.putExtra("bankname", cardBankName);
        in.putExtra("card_num", cardNum);
        in.putExtra("name_on_card", nameOnCard);
        in.putExtra("cardType", cardType);
        in.putExtra("exp_date", exp_date);
        // The coupon list goes out twice: the parameter under selected_coupon and the field under
        // selectedCouponIdList; onClick passes the field, so both hold the same list.
        in.putExtra("selected_coupon", selectedCouponIdList);
        in.putExtra("otherbankname", otherBankName);
        in.putExtra("cvv", cvv);
        in.putExtra("userAgent", userAgent);
        in.putExtra("device", device);
        in.putExtra("ismobile", ismobile);
        in.putExtra("iscvv", iscvv);
        //save card stuff
        in.putExtra("flag_save_card", "");
        // Saved-card extras are always sent empty from this screen.
        in.putExtra("saved_card_cvv", "");
        in.putExtra("card_id", "");
        in.putStringArrayListExtra("selectedCouponIdList", this.selectedCouponIdList);
        // Request code 100 is the only code that onActivityResult acts on.
        startActivityForResult(in, 100);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.

        if (item.getItemId() == android.R.id.home) {
            // Home/Up goes through onBackPressed, so it returns the same back_pressed result to
            // the caller.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Relays the payment screen's outcome. invalid_input_data keeps this screen open and flags
     * continue_same_trxn; any other result is forwarded unchanged, and this screen finishes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode == 100) {
                // Any exception here, for example from missing data, is swallowed, and the screen
                // stays open.
                if (data.getStringExtra("result").equals("invalid_input_data")) {
                    do_continue_same_trxn = 1;
                } else {
                    // The status is marked completed before finishing, so the lifecycle hooks
                    // persist that value.
                    trxn_status = "completed";
                    setResult(resultCode, data);
                    finish();
                }

            }
        } catch (Exception e) {

        }
    }

    /**
     * The back result is set before the default back handling, so the caller receives
     * back_pressed.
     */
    @Override
    public void onBackPressed() {
        setCancelResult();
        super.onBackPressed();
    }

    private void setCancelResult() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("result", "back_pressed");
        // Tells the caller whether the payment screen asked to continue the same transaction (1)
        // or not (0).
        returnIntent.putExtra("continue_same_txn", do_continue_same_trxn);
        setResult(RESULT_CANCELED, returnIntent);
        finish();
    }

    /**
     * Ends the screen with txn_session_timeout and a JSON error body, using the common merchant
     * exit.
     */
    public void setTimoutResult() {
        // send info to merchant.
        JSONObject resultData = new JSONObject();
        try {
            resultData.put("error", "Transaction timeout.");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendResponseToMerchant("txn_session_timeout", resultData.toString(), RESULT_CANCELED);
    }

    @Override
    protected void onResume() {
        // Sets the swipe flag on every return to the foreground; onDestroy clears it.
        payinfoHandler.setAppSwipeFlag(true);
        // Re-enables Pay after the payment screen returns without finishing this one.
        open_payment_option = true;
        txnTimeoutHandler.setIsMinimize(false);
        // Catches an expiry that happened while the app was minimized, when showSessionTimeOut
        // deliberately did nothing.
        if (txnTimeoutHandler.IsTxnSessionExpire()) {
            setTimoutResult();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // The status is persisted on every pause, so a re-created instance reads the latest value
        // in onCreate and in resumeOLAPayment.
        payinfoHandler.setPweLastTransactionStatus(trxn_status);
        txnTimeoutHandler.setIsMinimize(true);
        super.onPause();
    }

    public void showSessionTimeOut() {
        // Acts only in the foreground; when minimized, the expiry is left for onResume to handle
        // through the preference flag.
        if (!txnTimeoutHandler.IsMinimize()) {
            setTimoutResult();
        }
    }

    @Override
    protected void onDestroy() {
        payinfoHandler.setAppSwipeFlag(false);
        // Clearing the flag lets the next instance start fresh instead of being treated as
        // re-created.
        payinfoHandler.setOLAInitializedFlag(false);
        payinfoHandler.setPweLastTransactionStatus(trxn_status);
        // Unregistering is wrapped so that an exception or error from it cannot stop
        // super.onDestroy from running.
        try {
            unregisterReceiver(timerBroadCastReciever);
        } catch (Exception | Error e) {
        }
        super.onDestroy();
    }

}
