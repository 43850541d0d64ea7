/*
 * Runs the debit-card entry screen of a payment flow, from typing the card to handing it off for
 * payment or reporting the outcome to the calling screen. Card input is formatted and matched
 * against card-type expressions as it is typed, and each change redraws the amount panel through
 * setBasicInfo. Pay checks the fields, encrypts the card data with RSA and starts
 * PWEProcessPaymentActivity, whose result is passed back to the caller. A cancel path can collect
 * a reason and send a cancel request with up to two failures before it gives up. A timer broadcast
 * and the lifecycle methods end the screen on session expiry and persist the last transaction
 * status, so a recreated screen can fail a pending payment.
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
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuInflater;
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
 * One View.OnClickListener serves every clickable view registered in initViews, and onClick tells
 * them apart by view id.
 */
public class PWEDebitCardActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * 1 while the card has a CVV and 0 while the no-CVV box is checked. It is static, so every
     * instance shares it, and onCreate sets it back to 1.
     */
    public static int is_cvv=1;
    private TextView tvCardDetailsLabel, tv_initial_amount_to_pay,tv_conv_fee_header,tv_total_amount_payable;
    public TextView tvExpMonthError, tvExpYearError, tvCvvError,tvNameOnCardError,tvCardNumberError;
    private PWECustomComponentHelper pwe_custom_component_helper;
    private PWEGeneralHelper generalHelper;
    public PayAmountHelper pamtHelper;
    /**
     * Static reason sent with the cancel request. It is filled from the chosen list entry, or from
     * the free-text field when the last entry is chosen.
     */
    private static String cancellation_reason="";
    EditText editCardNumber;
    EditText editCVVNumber;
    public Button buttonUserCancell;
    private LinearLayout linear_test_env_notif_holder;
    private ImageView iv_card_type;
    EditText editNameOnCard;
    Drawable cardDrawable;
    int currentMonth, currentYear;
    private Spinner spinnerExpMonth,spinnerExpYear;
    /**
     * Counts failed cancel requests. At 1 the user is asked to retry, and at 2 the count goes back
     * to 0 and the transaction is dropped.
     */
    public static int retry_cancel_count;
    /**
     * Sent as the status argument of the cancel request; the confirm dialog sets it to 1 before
     * sending.
     */
    private static int status_cancel;
    private RecyclerView recyclerView_cancellationReason;
    private LinearLayoutManager layoutManager_c_rasons;
    Button buttonPayDebit;
    LinearLayout linearCancellationReason;
    LinearLayout linearMainViewHolder;
    PWEtxnTimoutPreference txnTimeoutHandler;
    PWESpinnerAdapterOld spinnerMonthAdapter, spinnerYearAdapter;
    /**
     * Card-type patterns from the general helper, tried in list order by the card-number watcher;
     * the first match sets the CVV length and the icon.
     */
    ArrayList<CardValidationModel> listCardExpression = new ArrayList<>();
    boolean cancelTransaction = false;
    /**
     * Backing lists for the expiry spinners. Each starts with "None" at position 0, so a month's
     * position equals its number.
     */
    ArrayList<String> CCExpiryYears = new ArrayList<>(), CCExpiryMonths = new ArrayList<>();
    /**
     * Guard against starting the payment screen twice. Pay clears it before launching, and
     * onResume or a failed validation sets it again.
     */
    public boolean open_payment_option = true;
    public String access_key = null, paymentoption = null, bankname="", card_num="",name_on_card="",cardType="";
    public String exp_date="";
    public String selected_coupon = null;
    public String otherbankname = null, cvv="",userAgent=null , device=null;
    public int ismobile=1;
    public String selected_card_type="", is_cvv_param = null;
    public LinearLayout linearDiscountCodeHolder, linearAppliedDiscountCodeHolder, linearDiscountedAmountHolder, linearConvFeeWithDiscountHolder;
    public LinearLayout linearApplyDiscountCodeHolder;
    private int cancel_rsn_en_flag;
    public ImageView buttonResetAppliedDiscount;
    public ImageView ivShowDiscountCodePopup;
    public TextView tvAmtPayablelabel;
    public TextView tvAppliedDiscountCode;
    public TextView tvAppliedDiscountType;
    public TextView tvDiscountAmount;
    public TextView tvDiscountedAmount;
    public TextView tvConvFeeWithDiscount;
    public TextView tvAvailableCodesCount;
    private Button buttonUserFail,buttonContinue,buttonAbort;
    LinearLayout linearOtherReasonHolder;
    private EditText editOtherCancelReason;
    /**
     * Stays 0 until a menu exists. Timer updates skip the menu item while it is 0, because
     * pwe_pay_opt_menu is still null.
     */
    private int create_options_menu_flag=0;
    private Menu pwe_pay_opt_menu;
    private boolean is_other_reason_flag;
    private CancellationReasonAdapter cancellation_reason_adapter;
    /**
     * Either "true" or "", following the save-card checkbox, and sent as flag_save_card.
     */
    private String save_card_flag = "";
    public View viewDiscountDivider;
    /**
     * Read from the saved_card_flag intent extra; 1 shows the save-card checkbox row and any other
     * value hides it.
     */
    private int is_save_card = 0;
    LinearLayout linearLayoutCheckCvvHolder, linearSaveCardCheckHolder;
    LinearLayout linearLayoutRoot;
    LinearLayout linearLayoutExpDateHolder;
    private CheckBox chechebox_no_cvv, chechebox_save_card;
    private List<CancellationReasonModel> crList = new ArrayList<>();
    public ImageView imageDiscountIcon;
    public ImageView imageDiscountIcon2;

    public MerchentPaymentInfoHandler payinfoHandler;

    public String txn_id="";
    public String mode_selected = "debitcard";
    public String mode_selected_for_discount = "debitcardview";
    public String bin_number = "";
    public String bank_wallet_name = "";
    /**
     * Static last transaction status. It is loaded from the handler in onCreate and set to
     * "completed" whenever a result is handed back. onPause and onDestroy write it back so
     * resumeDCPayment can read it in a later instance.
     */
    private static String trxn_status="";
    public boolean is_discount_enabled = false;
    public String discount_validation_error = "";
    private PWEDiscountCodeHelper discountCodeHelper;
    private ArrayList<DiscountCodeDataModel> discount_list = new ArrayList<>();
    /**
     * Web-service base for the cancel request, chosen in onCreate by payment mode; it ends in
     * "/webservice/" as Retrofit expects a base URL ending in a slash.
     */
    String EndPointUrl = "";
    private ArrayList<String> selectedCouponIdList;
    private RsaHelper rsaHelper;
    /**
     * True when the handler's DC-initialized flag was already set at onCreate, meaning an earlier
     * instance never reached the onDestroy that clears it.
     */
    private boolean is_reinitialized = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwedebit_card);
        payinfoHandler = new MerchentPaymentInfoHandler(this);
        // The status must be read before onPause of this instance writes trxn_status back to the
        // handler.
        trxn_status = payinfoHandler.getPweLastTransactionStatus();
        if(payinfoHandler.getDCInitializedFlag()){
            is_reinitialized = true;
        }
        // Set here and cleared in onDestroy, so a set flag at the next onCreate shows the previous
        // screen ended without onDestroy.
        payinfoHandler.setDCInitializedFlag(true);

        pwe_custom_component_helper = new PWECustomComponentHelper(this);
        generalHelper = new PWEGeneralHelper(this);
        pamtHelper = new PayAmountHelper(this);
        txnTimeoutHandler = new PWEtxnTimoutPreference(this);
        // Clearing both timeout flags keeps a stale expiry from a previous session from ending
        // this screen at once in onResume.
        txnTimeoutHandler.setIsTxnSessionExpire(false);
        txnTimeoutHandler.setIsMinimize(false);

        mode_selected = "debitcard";

        open_payment_option = true;

        rsaHelper = new RsaHelper();

        txn_id = payinfoHandler.getMerchantTxnId();
        // The helper gets both mode strings; its listener lets it validate a coupon against this
        // screen's card number and redraw the amounts after a change.
        discountCodeHelper = new PWEDiscountCodeHelper(this, mode_selected_for_discount, mode_selected);
        discountCodeHelper.setDiscountCodeListener(new DiscountCodeListener() {
            @Override
            public void applySelectedDiscountCode(DiscountCodeDataModel selected_coupon, int status) {

            }

            @Override
            public JSONObject validateApplyDiscount(String coupon) {
                return PWEDebitCardActivity.this.validateApplyDiscountCode(coupon);
            }

            @Override
            public void setBasicPaymentInfo() {
                PWEDebitCardActivity.this.setBasicInfo();
            }
        });
        // The discount list, the discount flag and is_save_card must be set before initViews().
        // initViews shows or hides the save-card row from the third and calls setBasicInfo(),
        // which reads the first two.
        discount_list = discountCodeHelper.getDiscountCodeList(mode_selected_for_discount);
        is_discount_enabled = payinfoHandler.getIsDiscountCouponEnabled();

        // Clears any applied coupon, so the first draw of the amount panel shows undiscounted
        // figures.
        pamtHelper.resetAppliedCouponFlag(false, "", "", "");

        // A "test" payment mode selects the test REST base; any other value selects the live one.
        if (payinfoHandler.getPaymentMode().equals("test"))
            EndPointUrl = PWEStaticDataModel.REST_BASE_URL_TEST + "/webservice/";
        else
            EndPointUrl = PWEStaticDataModel.REST_BASE_URL + "/webservice/";

        // These counters are static and outlive an instance, so each new screen starts them from
        // zero.
        retry_cancel_count = 0;
        do_continue_same_trxn = 0;
        create_options_menu_flag=0;
        is_cvv=1;

        Intent intent = getIntent();
        selectedCouponIdList = intent.getStringArrayListExtra("selectedCouponIdList");
        // Defaults to 0 when the caller sends no extra, which hides the save-card row.
        is_save_card = intent.getIntExtra("saved_card_flag", 0);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        generalHelper.setPWEActionBar(getSupportActionBar(),true);
        generalHelper.setPWEActionBarTitle();
        // Loaded before initViews registers the card-number watcher that walks this list.
        listCardExpression = generalHelper.getCardTypeExpressionsList();

        PWEStaticDataModel.IS_APP_MINIMIZE=0;
        cancellation_reason="";
        initViews();

        // Runs after initViews because the reason adapter is attached to the RecyclerView that
        // initViews looks up.
        configureCancellationReason();

        // Each timer tick carries is_session_expired; false updates the countdown in the menu and
        // true ends the session.
        timerBroadCastReciever = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean is_session_expired = intent.getBooleanExtra("is_session_expired",false);
                updateRemainingTime(is_session_expired);
            }
        };
        // Only senders holding PWE_TIMER_PERMISSION can deliver to this receiver; onDestroy
        // unregisters it.
        registerReceiver(timerBroadCastReciever, new IntentFilter("pwe_timer_broad_cast"), PWEStaticDataModel.PWE_TIMER_PERMISSION, null);

        if(is_reinitialized){
            // Runs only after the full setup above, so sendResponseToMerchant can finish a fully
            // built screen.
            resumeDCPayment();
        }
    }

    /**
     * A status of "pending" left by an earlier instance means a payment was under way when that
     * screen died, so it is reported to the caller as a failure that must not be retried. Any
     * other status leaves the screen open.
     */
    private void resumeDCPayment() {
        trxn_status = payinfoHandler.getPweLastTransactionStatus();
        if(trxn_status.equals("pending")){
            JSONObject error_json = new JSONObject();
            try {
                error_json.put("error", "Transaction failed.");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            sendResponseToMerchant("error_noretry", error_json.toString(), RESULT_CANCELED);
        }
    }

    /**
     * Single exit for results that go to the caller. It marks the status "completed" so onPause
     * and onDestroy persist it, and resumeDCPayment in a later instance will then not fail the
     * transaction again.
     */
    private void sendResponseToMerchant(String result_response_text, String payment_response_json, int result_int) {
        trxn_status = "completed";
        Intent result = new Intent();
        result.putExtra("result", result_response_text);
        result.putExtra("payment_response", payment_response_json);
        setResult(result_int, result);
        finish();
    }

    private void configureCancellationReason() {

        // The reason panel and its list are built only when the handler reports the feature as 1.
        // cancel_rsn_en_flag keeps that choice for the cancel and continue buttons.
        if(payinfoHandler.getIsCReasonEabled() == 1) {
            cancel_rsn_en_flag = 1;
            crList = generalHelper.getCancellationsReasonList();
            initCancelReasonAdapter();
        }
        else{
            cancel_rsn_en_flag = 0;
        }
    }

    private void initCancelReasonAdapter() {
        // The adapter and crList share the same model objects, so the selected flags set in the
        // listener are what the adapter draws after notifyDataSetChanged.
        cancellation_reason_adapter = new CancellationReasonAdapter(crList, getApplicationContext(), PWEDebitCardActivity.this);
        recyclerView_cancellationReason.setAdapter(cancellation_reason_adapter);
        cancellation_reason_adapter.setCancelReasonListener(new CancelReasonListener() {
            @Override
            public void selectReason(CancellationReasonModel cancellationReasonModel, boolean status, int pos) {

                // Only one reason can be selected: the tapped position is flagged and every other
                // entry is cleared.
                for(int i=0; i<crList.size(); i++) {
                    if(i==pos){
                        crList.get(i).setSelected_flag(true);
                    }
                    else{
                        crList.get(i).setSelected_flag(false);
                    }
                }
                cancellation_reason_adapter.notifyDataSetChanged();
                // the last entry lets the user type an own reason
                if(pos == crList.size()-1){
                    linearOtherReasonHolder.setVisibility(View.VISIBLE);
                    is_other_reason_flag =true;
                    // The typed reason is read only when the cancel is confirmed, so the selected
                    // value is cleared here until then.
                    cancellation_reason="";
                }
                else{
                    linearOtherReasonHolder.setVisibility(View.GONE);
                    is_other_reason_flag = false;
                    cancellation_reason = cancellationReasonModel.getReason();
                }
            }
        });
    }

    /**
     * Returns true at once when reasons are disabled. Otherwise the free-text reason, or the
     * chosen list reason, must be non-empty, and the matching error is shown on the field or in a
     * toast.
     */
    public boolean validateCancellation() {
        boolean cancel_txn = true;
        if(payinfoHandler.getIsCReasonEabled() == 1) {
            if(is_other_reason_flag){
                cancellation_reason = editOtherCancelReason.getText().toString();
                if(cancellation_reason == null || cancellation_reason.equals("") || cancellation_reason.isEmpty()){
                    cancel_txn = false;
                    editOtherCancelReason.setError("Please enter reason.");
                }
            }
            else{
                if(cancellation_reason == null || cancellation_reason.equals("") || cancellation_reason.isEmpty()){
                    cancel_txn = false;
                    generalHelper.showPweToast("Please select cancellation reason.");
                }
            }
        }
        return cancel_txn;
    }

    /**
     * true shows the card form and hides the reason panel; false does the reverse. The two panels
     * are never visible together.
     */
    private void doContinueTransaction(boolean is_cont) {
        if(is_cont) {
            linearMainViewHolder.setVisibility(View.VISIBLE);
            linearCancellationReason.setVisibility(View.GONE);
        }
        else{
            linearMainViewHolder.setVisibility(View.GONE);
            linearCancellationReason.setVisibility(View.VISIBLE);
        }
    }

    private BroadcastReceiver timerBroadCastReciever;
    /**
     * The menu item is looked up only once a menu exists; before that, ticks change nothing on
     * screen, though an expiry still ends the session.
     */
    private void updateRemainingTime(boolean is_session_expired) {
        MenuItem timer_menu = null;
        if (create_options_menu_flag == 1)
            timer_menu = pwe_pay_opt_menu.findItem(R.id.menu_txn_session_time);

        if(is_session_expired){

            if (create_options_menu_flag == 1) {
                final MenuItem finalMi = timer_menu;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finalMi.setTitle("Session Expired");
                    }
                });
            }
            // Called even when no menu exists yet; showSessionTimeOut decides whether to end the
            // session now.
            showSessionTimeOut();
        }
        else {
            // The minutes and seconds come from static fields of PWEStaticDataModel. For 5 minutes
            // and 7 seconds the title becomes " 05:07 ".
            final String finalMin = String.format("%02d", PWEStaticDataModel.TXN_SESSION_UPDATED_MINUTES);
            final String finalSec = String.format("%02d", PWEStaticDataModel.TXN_SESSION_UPDATED_SECONDS);

            if (create_options_menu_flag == 1) {
                final MenuItem finalMi = timer_menu;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finalMi.setTitle(" " + finalMin + ":" + finalSec + " ");
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu pwe_pay_opt_menu_new) {
        // Keeps the latest menu instance so timer updates target the menu that is shown.
        pwe_pay_opt_menu = pwe_pay_opt_menu_new;
        create_options_menu_flag = 1;

        return super.onPrepareOptionsMenu(pwe_pay_opt_menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.pwe_menu, menu);
        pwe_pay_opt_menu = menu;
        create_options_menu_flag = 1;
        return true;
    }

    /**
     * Called by the discount helper through its listener before a coupon is applied. Every check
     * runs, so when several fail, the last failing check's message is the one returned. The result
     * carries status, bin_number, bank_wallet_name, an empty card_id and error_message.
     */
    public JSONObject validateApplyDiscountCode(String coupon) {

        boolean status = true;
        discount_validation_error = "";
        // The field holds the number with '-' separators from the watcher, so they are stripped
        // before the Luhn check and encryption.
        String card_number = editCardNumber.getText().toString().replaceAll("-","");
        JSONObject json_res = new JSONObject();
        try {
            String coupon_code = coupon.trim();
            if (coupon_code == null || coupon_code.isEmpty() || coupon_code.equals("")) {
                status = false;
                discount_validation_error = "Please enter valid discount code";
            }

            if(payinfoHandler.getIsDiscountCouponApplied()){
                status = false;
                discount_validation_error = "Remove existing discount code";
            }

            if (card_number == null || card_number.isEmpty() || card_number.equals("")) {
                status = false;
                discount_validation_error = "Enter card number";
            }else{
                if(!generalHelper.validatePweCardByLunh(card_number)){
                    status = false;
                    discount_validation_error = "Enter valid card number";
                }
            }

            if(txn_id == null || txn_id.isEmpty() || txn_id.equals("")){
                status = false;
                discount_validation_error = "Invalid transaction id";
            }

            // Only a fully valid request has its card number RSA-encrypted with the static public
            // key and Base64 encoded without line breaks. A crypto or key-loading failure turns
            // the status false.
            if (status){
                try {
                    bin_number = Base64.encodeToString(rsaHelper.RSAEncrypt(card_number, RsaHelper.loadPublicKey(PWEStaticDataModel.public_key_for_rsa)), Base64.NO_WRAP);
                } catch (GeneralSecurityException | IOException e) {
                    status = false;
                    discount_validation_error = "Invalid bin number";
                }
            }

            json_res.put("status", status);
            json_res.put("bin_number", bin_number);
            json_res.put("bank_wallet_name", bank_wallet_name);
            json_res.put("card_id", "");
            json_res.put("error_message", discount_validation_error);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json_res;
    }
    /**
     * Finds every view and wires listeners, then draws amounts and attaches the card watcher and
     * checkbox listeners. It runs once from onCreate after is_save_card, the discount list and the
     * discount flag are set.
     */
    private void initViews() {
        tv_internet_label = findViewById(R.id.no_internet_text);
        iv_card_type = findViewById(R.id.imgv_card_type);
        tvCardDetailsLabel =  findViewById(R.id.text_card_type_label);
        tvCardDetailsLabel.setText(" Debit Card Details");
        tv_initial_amount_to_pay =  findViewById(R.id.text_payble_amt_pay_options );
        tv_conv_fee_header = findViewById(R.id.txt_conv_fee);
        tv_total_amount_payable = findViewById(R.id.text_total_payment_amount);
        tvCardNumberError = findViewById(R.id.text_card_no_error);
        tvNameOnCardError = findViewById(R.id.text_name_on_card_error);
        tvExpMonthError =  findViewById(R.id.text_exp_month_error);
        tvExpYearError =  findViewById(R.id.text_exp_year_error);
        tvCvvError = findViewById(R.id.text_cvv_error);
        // Fills the expiry lists before the spinner adapters below are built on them.
        setExpiryDateInputs();
        // Replaces the handler made in onCreate with a new one on the same context.
        payinfoHandler=new MerchentPaymentInfoHandler(this);
        linearLayoutRoot =  findViewById(R.id.root_linear_debit_card);
        linearSaveCardCheckHolder =  findViewById(R.id.linear_check_save_card_holder);
        linearLayoutCheckCvvHolder = findViewById(R.id.linear_check_cvv_holder);
        linearLayoutExpDateHolder= findViewById(R.id.linear_exp_date_holder_dc);
        linear_test_env_notif_holder = findViewById(R.id.linear_test_notification_holder);

        // Shows the test-environment notice only in "test" payment mode.
        if (payinfoHandler.getPaymentMode().equals("test"))
            linear_test_env_notif_holder.setVisibility(View.VISIBLE);
        else
            linear_test_env_notif_holder.setVisibility(View.GONE);

        layoutManager_c_rasons = new LinearLayoutManager(this);
        recyclerView_cancellationReason = findViewById(R.id.rvCancellationReasons);
        recyclerView_cancellationReason.setLayoutManager(layoutManager_c_rasons);
        recyclerView_cancellationReason.setHasFixedSize(true);
        buttonUserFail = findViewById(R.id.button_fail_txn);
        // Hidden on this screen; it gets no click listener here.
        buttonUserFail.setVisibility(View.GONE);
        buttonContinue = findViewById(R.id.btn_continue_txn);
        buttonContinue.setOnClickListener(this);
        buttonAbort = findViewById(R.id.btn_abort_txn);
        buttonAbort.setOnClickListener(this);
        linearCancellationReason = findViewById(R.id.linear_cancellation_reason_holder);
        linearMainViewHolder = findViewById(R.id.linear_dc_view_holder);
        editOtherCancelReason = findViewById(R.id.edit_other_reason);
        linearOtherReasonHolder = findViewById(R.id.linear_other_reason_text_holder);
        linearOtherReasonHolder.setVisibility(View.GONE);

        linearAppliedDiscountCodeHolder = findViewById(R.id.linear_applied_discount_code_holder_n);
        linearApplyDiscountCodeHolder = findViewById(R.id.linear_apply_discount_holder_n);
        linearApplyDiscountCodeHolder.setOnClickListener(this);
        viewDiscountDivider = findViewById(R.id.view_divider_discount_code);
        ivShowDiscountCodePopup = findViewById(R.id.image_apply_discount_forward);
        tvAvailableCodesCount = findViewById(R.id.text_available_discount_count);
        ivShowDiscountCodePopup.setOnClickListener(this);
        tvAppliedDiscountCode =  findViewById(R.id.text_applied_discount_code_n);
        tvAppliedDiscountType =  findViewById(R.id.text_applied_discount_type);
        tvDiscountAmount =  findViewById(R.id.text_discount_amount);
        buttonResetAppliedDiscount =  findViewById(R.id.btn_reset_applied_discount_code_n);
        buttonResetAppliedDiscount.setOnClickListener(this);
        // Loads the default close, forward and discount icons into their image views through the
        // image cache helper.
        PWECacheImageManager.saveDefaultIconIntoCache(PWEDebitCardActivity.this,getResources().getResourceName(PWEStaticDataModel.PWEDefaultCloseIcon),PWEStaticDataModel.PWEDefaultCloseIcon,buttonResetAppliedDiscount);

        PWECacheImageManager.saveDefaultIconIntoCache(this, getResources().getResourceName(PWEStaticDataModel.PWEDefaultForwardIcon), PWEStaticDataModel.PWEDefaultForwardIcon,ivShowDiscountCodePopup);

        imageDiscountIcon = findViewById(R.id.img_discount_icon1);
        imageDiscountIcon2 = findViewById(R.id.img_discount_icon2);

        PWECacheImageManager.saveDefaultIconIntoCache(this,getResources().getResourceName(PWEStaticDataModel.PWEDefaultDiscountIcon),PWEStaticDataModel.PWEDefaultDiscountIcon,imageDiscountIcon);
        PWECacheImageManager.saveDefaultIconIntoCache(this,getResources().getResourceName(PWEStaticDataModel.PWEDefaultDiscountIcon),PWEStaticDataModel.PWEDefaultDiscountIcon,imageDiscountIcon2);

        linearDiscountCodeHolder = findViewById(R.id.linear_discount_code_holder);
        tvDiscountedAmount =  findViewById(R.id.text_discounted_amount);
        tvConvFeeWithDiscount = findViewById(R.id.text_discounted_conv_fee);
        linearDiscountedAmountHolder = findViewById(R.id.linear_discounted_amount_holder);
        linearConvFeeWithDiscountHolder =  findViewById(R.id.linear_discounted_conv_fee_holder);
        tvAmtPayablelabel = findViewById(R.id.text_amt_payable_label);
        buttonPayDebit = findViewById(R.id.button_proceed_for_payment);
        editCVVNumber =  findViewById(R.id.edit_cvv_number);
        chechebox_no_cvv =  findViewById(R.id.check_dont_have_cvv);
        chechebox_save_card =  findViewById(R.id.check_save_card);

        // The save-card row appears only when the caller passed saved_card_flag 1.
        if (is_save_card == 1) {
            linearSaveCardCheckHolder.setVisibility(View.VISIBLE);
        } else {
            linearSaveCardCheckHolder.setVisibility(View.GONE);
        }

        editNameOnCard =  findViewById(R.id.edit_name_on_card);
        buttonPayDebit.setOnClickListener(this);
        editCardNumber =  findViewById(R.id.edit_card_number);

        buttonUserCancell = findViewById(R.id.button_cancel_trxn);
        buttonUserCancell.setOnClickListener(this);

        spinnerExpMonth = findViewById(R.id.spin_deb_exp_month);
        spinnerExpYear = findViewById(R.id.spin_deb_exp_yr);

        // setDropDownVerticalOffset exists on Spinner only from API 16 (JELLY_BEAN), hence the
        // version check.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
            spinnerExpYear.setDropDownVerticalOffset(30);

        }
        // The adapters read the expiry lists filled by setExpiryDateInputs; position 0 of each is
        // "None".
        spinnerMonthAdapter = new PWESpinnerAdapterOld(PWEDebitCardActivity.this, CCExpiryMonths, "Month");
        spinnerExpMonth.setAdapter(spinnerMonthAdapter);

        spinnerYearAdapter = new PWESpinnerAdapterOld(PWEDebitCardActivity.this, CCExpiryYears, "Year");
        spinnerExpYear.setAdapter(spinnerYearAdapter);

        // Needs every amount view found above, and reads is_discount_enabled and discount_list set
        // in onCreate.
        setBasicInfo();

        validateCardDetails();
        oncheckChange();
    }

    public TextView tv_internet_label;
    /**
     * Redraws the amount panel from PayAmountHelper, choosing one of three states: discount
     * disabled, enabled with no coupon, or enabled with a coupon applied. It is called from
     * initViews, after every card-number change, after a coupon reset and by the discount helper.
     */
    private void setBasicInfo() {
        String initial_payment_amount_str = pamtHelper.getPaymentAmountStr(mode_selected);
        String applied_coupon_code = "", amt_payable_label_str = " Payable Amount", discount_amount_str = "0.0", discounted_payment_amount_str = "0.0", discounted_amount_payable_str = "0.0", discounted_convenience_fee_str = "0.0", conv_fee_str = "0.0", applied_coupon_type;
        // Built before the branch, so it is shown (inside the applied row) even when no coupon is
        // applied.
        applied_coupon_type = " (" + payinfoHandler.getAppliedDiscountType() + ")";
        if (is_discount_enabled) {
            linearDiscountCodeHolder.setVisibility(View.VISIBLE);
            // Shows the list size, for example "3 discount code available" for three codes.
            tvAvailableCodesCount.setText(discount_list.size() + " discount code available");
            if (payinfoHandler.getIsDiscountCouponApplied()) {
                linearAppliedDiscountCodeHolder.setVisibility(View.VISIBLE);
                linearConvFeeWithDiscountHolder.setVisibility(View.VISIBLE);
                linearDiscountedAmountHolder.setVisibility(View.VISIBLE);
                linearApplyDiscountCodeHolder.setVisibility(View.GONE);
                // With a coupon applied the top line shows the original amount and the total shows
                // the discounted amount. The plain fee header is hidden by setting conv_fee_str to
                // "0.0".
                initial_payment_amount_str = pamtHelper.getInitialPaymentAmountStr();
                applied_coupon_code = payinfoHandler.getAppliedDiscountCouponCode() + " Applied";
                amt_payable_label_str = "Transaction Amount";
                discount_amount_str = pamtHelper.getDiscountAmountStr(mode_selected_for_discount);
                discounted_amount_payable_str = pamtHelper.getDiscountedAmountPayableStr(mode_selected_for_discount);
                discounted_payment_amount_str = pamtHelper.getDiscountedPaymentAmountStr(mode_selected_for_discount);
                discounted_convenience_fee_str = pamtHelper.getDiscountedConvenienceFeeStr(mode_selected_for_discount);
                conv_fee_str = "0.0";
            } else {
                linearAppliedDiscountCodeHolder.setVisibility(View.GONE);
                linearConvFeeWithDiscountHolder.setVisibility(View.GONE);
                linearDiscountedAmountHolder.setVisibility(View.GONE);
                linearApplyDiscountCodeHolder.setVisibility(View.VISIBLE);
                discounted_payment_amount_str = pamtHelper.getPaymentAmountStr(mode_selected);
                conv_fee_str = pamtHelper.getConvenienceFeeStr(mode_selected);
            }
        } else {
            linearApplyDiscountCodeHolder.setVisibility(View.GONE);
            linearAppliedDiscountCodeHolder.setVisibility(View.GONE);
            linearDiscountCodeHolder.setVisibility(View.GONE);
            viewDiscountDivider.setVisibility(View.GONE);
            discounted_payment_amount_str = pamtHelper.getPaymentAmountStr(mode_selected);
            conv_fee_str = pamtHelper.getConvenienceFeeStr(mode_selected);
        }
        tv_initial_amount_to_pay.setText(" " + getApplicationContext().getString(R.string.rupees) + " " + initial_payment_amount_str);
        // Only the exact string "0.0" hides the fee line; any other fee string is shown with the
        // rupee sign and a "( Convenience fee )" suffix.
        if("0.0".equals(conv_fee_str)) {
            tv_conv_fee_header.setVisibility(View.GONE);
        }
        else{
            tv_conv_fee_header.setVisibility(View.VISIBLE);
            tv_conv_fee_header.setText (getApplicationContext().getString(R.string.rupees) + " " + conv_fee_str + " ( Convenience fee )");
        }
        tvAppliedDiscountCode.setText(applied_coupon_code);
        tvAppliedDiscountType.setText(applied_coupon_type);
        tvDiscountAmount.setText("- " + getApplicationContext().getString(R.string.rupees) + " " + discount_amount_str);

        // Also hides the discounted-fee row shown above when the discounted fee is exactly "0.0".
        if("0.0".equals(discounted_convenience_fee_str)) {
            tvConvFeeWithDiscount.setVisibility(View.GONE);
            linearConvFeeWithDiscountHolder.setVisibility(View.GONE);
        }else{
            tvConvFeeWithDiscount.setVisibility(View.VISIBLE);
            tvConvFeeWithDiscount.setText("+ " + getApplicationContext().getString(R.string.rupees) + " " + discounted_convenience_fee_str);
        }

        tvDiscountedAmount.setText(" " + getApplicationContext().getString(R.string.rupees) + " " + discounted_amount_payable_str);
        tv_total_amount_payable.setText(" " + getApplicationContext().getString(R.string.rupees) + " " + discounted_payment_amount_str);
        // The pay button label is fixed; the amount appears only in the total line.
        buttonPayDebit.setText(" Pay ");
        tvAmtPayablelabel.setText(amt_payable_label_str);
    }

    private void oncheckChange() {
        chechebox_no_cvv.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (chechebox_no_cvv.isChecked()) {
                    // Checking "no CVV" hides the CVV field, its error and the whole expiry row,
                    // and is_cvv 0 makes validateAllFields and Pay skip both.
                    is_cvv = 0;
                    editCVVNumber.setVisibility(View.GONE);
                    tvCvvError.setVisibility(View.GONE);
                    linearLayoutExpDateHolder.setVisibility(View.GONE);

                } else {
                    is_cvv = 1;
                    editCVVNumber.setVisibility(View.VISIBLE);
                    linearLayoutExpDateHolder.setVisibility(View.VISIBLE);
                }
            }
        });

        chechebox_save_card.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (chechebox_save_card.isChecked()) {
                    // Kept as a string flag because processPayment sends it unchanged as the
                    // flag_save_card extra.
                    save_card_flag = "true";
                } else {
                    save_card_flag = "";
                }
            }
        });
    }

    /**
     * Appends to the expiry lists rather than replacing them; it is called once, from initViews.
     */
    private void setExpiryDateInputs() {

        Calendar calendar = Calendar.getInstance();

        currentYear = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so one is added to match the 1 to 12 spinner positions.
        currentMonth = calendar.get(Calendar.MONTH) + 1;

        CCExpiryYears.add("None");
        // Offers the current year and the next 50; for 2030 that is 2030 to 2080, 51 years after
        // "None".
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
    /**
     * Formats the card number into dash-separated groups, detects the card type and clears any
     * applied coupon on every change.
     */
    private void validateCardDetails() {
        editCardNumber.addTextChangedListener(new TextWatcher() {
            private static final char SEPARATOR = '-';
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // An empty field puts back the default card-type icon.
                if(charSequence.toString().isEmpty()){
                    generalHelper.setImageToImageView("", iv_card_type, PWEStaticDataModel.PWEDefaultCardTypeIcon);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String initial_string = editable.toString();

                // groups the card number in blocks of four separated by '-'
                if (editable.length() > 0 && (editable.length() % 5) == 0) {
                    final char c = editable.charAt(editable.length() - 1);
                    if (SEPARATOR == c) {
                        // Handles backspace over a separator: deleting "5" from "1234-5" leaves
                        // "1234-", length 5 ending in '-', and the dash is removed to give "1234".
                        editable.delete(editable.length() - 1, editable.length());
                    }
                }
                // Changing editable fires this watcher again. Typing the fifth digit gives
                // "12345", and a dash is inserted before the last digit to give "1234-5". That
                // nested pass sees length 6 and changes nothing. The piece limit stops inserting
                // once five groups exist.
                if (editable.length() > 0 && (editable.length() % 5) == 0) {
                    char c = editable.charAt(editable.length() - 1);
                    if (Character.isDigit(c) && TextUtils.split(editable.toString(), String.valueOf(SEPARATOR)).length <= 4) {
                        editable.insert(editable.length() - 1, String.valueOf(SEPARATOR));
                    }
                }
                // Built from the text before the edits above; since only dashes were added or
                // removed, the digits are the same.
                String card_number = initial_string.replaceAll("-", "");

                // The CVV length limit is reset only when a pattern matches, so an unmatched
                // number keeps the previous limit and the previous selected_card_type.
                InputFilter[] FilterArray = new InputFilter[1];
                for(CardValidationModel card_type_model : listCardExpression){
                    if(card_number.matches(card_type_model.getCard_reg_exp())){
                        // A match on type "amex" allows a 4-digit CVV, and every other matched
                        // type allows 3.
                        if(card_type_model.getCard_type().equals("amex")) {
                            FilterArray[0] = new InputFilter.LengthFilter(4);
                            editCVVNumber.setFilters(FilterArray);
                        }
                        else {
                            FilterArray[0] = new InputFilter.LengthFilter(3);
                            editCVVNumber.setFilters(FilterArray);
                        }

                        // The icon path from the model is appended to the live REST base, whatever
                        // the payment mode.
                        String card_icon = PWEStaticDataModel.REST_BASE_URL+card_type_model.getCard_type_image();
                        generalHelper.setImageToImageView(card_icon, iv_card_type, PWEStaticDataModel.PWEDefaultCardTypeIcon);
                        if(card_type_model.getCard_type() != null){
                            selected_card_type = card_type_model.getCard_type();
                        }
                        break;
                    }
                }
                // Any change to the number drops an applied coupon and redraws the amounts,
                // because the coupon was checked against the earlier number.
                resetDiscounts();
            }
        });
    }
    /**
     * Clears the applied-coupon state in PayAmountHelper, then redraws the amount panel from that
     * cleared state.
     */
    private void resetDiscounts() {

        pamtHelper.resetAppliedCouponFlag(false, "", "", "");
        setBasicInfo();
    }

    @Override
    public void onClick(View view) {
        // Every click path first needs a connection; without one only a snackbar is shown on the
        // root layout.
        ConnectionDetector cd = new ConnectionDetector(this);
        int vId = view.getId();
        if (cd.isConnectingToInternet()) {
            if (vId == R.id.button_proceed_for_payment) {

                String card_num_check = editCardNumber.getText().toString().replaceAll("-","");
                // The Luhn check runs first and && short-circuits, so a failing number shows only
                // the card-number error and the other fields are not checked.
                boolean is_luhn_card = generalHelper.validatePweCardByLunh(card_num_check);
                if (is_luhn_card && validateAllFields()){

                    tvCardNumberError.setVisibility(View.GONE);
                    access_key = payinfoHandler.getMerchantAccessKey();
                    paymentoption = "debitcardview";

                    card_num = card_num_check;
                    name_on_card = editNameOnCard.getText().toString();
                    cardType = selected_card_type;
                    // The month position is also its number because "None" takes position 0;
                    // position 3 becomes "03", and with year 2030 exp_date is "03/2030".
                    String selected_exp_month_pos = Integer.toString((spinnerExpMonth.getSelectedItemPosition()));
                    if (selected_exp_month_pos.length() == 1) {
                        selected_exp_month_pos = "0" + selected_exp_month_pos;
                    }
                    String selected_exp_year = spinnerExpYear.getSelectedItem().toString();
                    // With a CVV, expiry and CVV are sent and iscvv is "off". With the no-CVV box
                    // checked, both are sent empty and iscvv is "on".
                    if(is_cvv ==1){

                        exp_date= selected_exp_month_pos + "/" + selected_exp_year;
                        cvv = editCVVNumber.getText().toString();
                        is_cvv_param = "off";
                    }
                    else{
                        is_cvv_param = "on";
                        exp_date= "";
                        cvv = "";
                    }

                    // Each value is RSA-encrypted with the static public key and Base64 encoded
                    // without line breaks.
                    String encrypt_data_array[]={"","","","","","","","",""};
                    try {
                        encrypt_data_array[0] = Base64.encodeToString(rsaHelper.RSAEncrypt(card_num, RsaHelper.loadPublicKey(PWEStaticDataModel.public_key_for_rsa)), Base64.NO_WRAP);
                        encrypt_data_array[1] = Base64.encodeToString(rsaHelper.RSAEncrypt(name_on_card, RsaHelper.loadPublicKey(PWEStaticDataModel.public_key_for_rsa)), Base64.NO_WRAP);
                        encrypt_data_array[2] = Base64.encodeToString(rsaHelper.RSAEncrypt(cardType, RsaHelper.loadPublicKey(PWEStaticDataModel.public_key_for_rsa)), Base64.NO_WRAP);
                        encrypt_data_array[3] = Base64.encodeToString(rsaHelper.RSAEncrypt(exp_date, RsaHelper.loadPublicKey(PWEStaticDataModel.public_key_for_rsa)), Base64.NO_WRAP);
                        encrypt_data_array[4] = Base64.encodeToString(rsaHelper.RSAEncrypt(cvv, RsaHelper.loadPublicKey(PWEStaticDataModel.public_key_for_rsa)), Base64.NO_WRAP);
                    } catch (GeneralSecurityException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    userAgent ="android";
                    device ="mobile";
                    ismobile = 1;

                    // the card type is passed unencrypted
                    if (open_payment_option){
                        // Cleared before launching, so a second tap cannot start another payment
                        // screen until onResume or a failed validation sets it again.
                        open_payment_option = false;
                        processPayment(access_key, paymentoption, bankname, encrypt_data_array[0], encrypt_data_array[1], cardType, encrypt_data_array[3], selectedCouponIdList, otherbankname, encrypt_data_array[4], userAgent, device, ismobile, is_cvv_param);
                    }
                }
                else{
                    // Re-arms the guard after a failed check. The field errors come from
                    // validateAllFields, and only the Luhn message is set here.
                    open_payment_option = true;
                    if(!is_luhn_card) {
                        tvCardNumberError.setText("Invalid Card Number");
                        tvCardNumberError.setVisibility(View.VISIBLE);
                    }
                }
            }
            // With reasons enabled, cancel first swaps to the reason panel, whose abort button
            // opens the same confirm dialog; without them the dialog opens directly.
            if (vId == R.id.button_cancel_trxn) {
                if(cancel_rsn_en_flag == 1){
                    doContinueTransaction(false);
                }
                else{
                    showUserCancelDialog();
                }
            }
            // Returns from the reason panel to the card form; it does nothing when reasons are
            // disabled.
            if(vId == R.id.btn_continue_txn) {
                if (cancel_rsn_en_flag == 1) {
                    doContinueTransaction(true);
                }
            }
            if(vId == R.id.btn_abort_txn) {
                showUserCancelDialog();
            }

            // The forward arrow, the applied-code text and the apply row all open the coupon
            // sheet, but only after validateCardNumber passes.
            if(vId == R.id.image_apply_discount_forward || vId == R.id.text_applied_discount_code_n || vId == R.id.linear_apply_discount_holder_n){

                JSONObject json_res = validateCardNumber();
                try {
                    boolean status = json_res.getBoolean("status");
                    if (status) {
                        discountCodeHelper.openBottomSheetApplyCoupon(PWEDebitCardActivity.this);
                    }else{
                        String text_error_message = json_res.getString("text_error_message");
                        String toast_error_message = json_res.getString("toast_error_message");

                        generalHelper.showPweToast(toast_error_message);
                        // An empty text message (no codes for this mode) leaves the inline card
                        // error unchanged and shows only the toast.
                        if(!text_error_message.equals("") && !text_error_message.isEmpty()) {
                            tvCardNumberError.setText(text_error_message);
                            tvCardNumberError.setVisibility(View.VISIBLE);
                        }
                    }

                } catch (JSONException e){

                    e.printStackTrace();
                }
            }

            // Removing the applied coupon clears it in PayAmountHelper and redraws the full
            // amounts.
            if(vId == R.id.btn_reset_applied_discount_code_n) {
                pamtHelper.resetAppliedCouponFlag(false, "", "", "");
                setBasicInfo();
            }
        } else {
            generalHelper.showNotInternetSnack(linearLayoutRoot);
        }
    }

    /**
     * Gate for opening the coupon sheet. The checks run in order: the mode has codes, the number
     * is not empty, then it passes Luhn. It returns status plus a toast message and an inline
     * message, and the inline one is empty when no codes exist.
     */
    public JSONObject validateCardNumber(){
        boolean status = true;
        String error_message = "", text_error_message = "";

        String card_number = editCardNumber.getText().toString().replaceAll("-","");
        JSONObject json_res = new JSONObject();
        try {
            if(discount_list.size() < 1 ){
                status = false;
                error_message = "Discount codes are not available for this payment mode";
                text_error_message = "";
            }
            else if (card_number == null || card_number.isEmpty() || card_number.equals("")) {
                status = false;
                text_error_message = "Enter card number";
                error_message = "Please enter card number before applying discount code";
            }else{
                // The Luhn result itself becomes the status, so a number that fails Luhn returns
                // false with both messages set.
                status = generalHelper.validatePweCardByLunh(card_number);
                if(!status){
                    error_message = "Please enter valid card number before applying discount code";
                    text_error_message = "Invalid card number";
                }
            }

            // A passing number also clears an inline card error left from an earlier attempt.
            if(status){
                tvCardNumberError.setVisibility(View.GONE);
            }

            json_res.put("status", status);
            json_res.put("toast_error_message", error_message);
            json_res.put("text_error_message", text_error_message);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json_res;
    }

    /**
     * Not cancelable, so the user must pick Ok or Cancel. Ok sends the cancel request only when
     * validateCancellation passes, and closes the dialog either way.
     */
    private void showUserCancelDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setCancelable(false);
        builder.setMessage("Do you really want to cancel the transaction ?");
        builder.setPositiveButton( "Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        if(validateCancellation()){
                            cancelTransaction = true;
                            status_cancel = 1;
                            sendUserCancelRequest();
                        }
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton( "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    /**
     * Posts the cancel with the access key, status_cancel and cancellation_reason, showing a
     * loader until the call ends.
     */
    private void sendUserCancelRequest() {
        access_key = payinfoHandler.getMerchantAccessKey();
        final Dialog loader = pwe_custom_component_helper.getPWELoader(this, PWEStaticDataModel.PWE_LOADER_STYLE);
        loader.show();

        // Built for each request; the string converter makes the response body a plain String for
        // handleUserCancelResponse.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(EndPointUrl)
                .addConverterFactory(new ToStringConverterFactory())
                .build();
        RetroAPI api = retrofit.create(RetroAPI.class);
        Call<String> userCancellationRequestCall;

        userCancellationRequestCall = api.userCancelRequest(
                access_key,
                status_cancel,
                cancellation_reason
        );

        userCancellationRequestCall.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (loader != null)
                    loader.dismiss();
                try {
                    // A null body throws here and lands in the catch, which shows a retry toast
                    // and leaves the screen open.
                    String response_str =response.body().toString();
                    handleUserCancelResponse(response_str);

                } catch (Exception e) {
                    generalHelper.showPweToast("Please try again.");
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                if (loader != null)
                    loader.dismiss();
                // Network failures feed the retry counter. A third failure in a row cannot happen,
                // because retryCancelRequest resets the count to 0 at 2.
                retry_cancel_count++;

                if (retry_cancel_count <= 2) {
                    retryCancelRequest();
                }
            }
        });
    }

    /**
     * Sends final_response from the server JSON to the caller as "user_cancelled". If the body is
     * not JSON or lacks that key, null is sent as the payment response.
     */
    private void handleUserCancelResponse(String response_str){
        String final_response = null;
        JSONObject response_json;
        try {
            response_json = new JSONObject(response_str);
            final_response = response_json.getString("final_response");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendResponseToMerchant("user_cancelled", final_response, RESULT_CANCELED);
    }

    /**
     * After the first failure the user may resend, which validates the reason again. After the
     * second, the count resets and Ok reports a dropped-transaction error to the caller as
     * "user_cancelled".
     */
    private void retryCancelRequest() {
        if (retry_cancel_count == 1) {

            AlertDialog.Builder builder = new AlertDialog.Builder(PWEDebitCardActivity.this);
            builder.setCancelable(false);
            builder.setMessage("Please retry ");
            builder.setPositiveButton( "Ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            if(validateCancellation()) {
                                sendUserCancelRequest();
                            }
                            dialog.dismiss();
                        }
                    });
            builder.setNegativeButton( "Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
            builder.show();
        }
        if (retry_cancel_count == 2) {
            retry_cancel_count = 0;
            AlertDialog.Builder builder = new AlertDialog.Builder(PWEDebitCardActivity.this);
            builder.setCancelable(false);
            builder.setTitle("Failed");
            builder.setMessage("Please check your internet connection !");
            builder.setPositiveButton( "Ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            JSONObject errorJson = new JSONObject();
                            try {
                                errorJson.put("error","This transaction is dropped because weak internet connection.");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            sendResponseToMerchant("user_cancelled", errorJson.toString(), RESULT_CANCELED);

                            dialog.dismiss();
                        }
                    });
            builder.show();
        }
    }

    /**
     * Packs the encrypted card values and flags into extras for PWEProcessPaymentActivity and
     * waits for its result under request code 100, handled in onActivityResult. saved_card_cvv and
     * card_id are sent empty.
     */
    private void processPayment(String access_key, String paymentoption, String bankname, String enc_card_number, String enc_name_on_card, String enc_cardType, String enc_exp_date, ArrayList<String> selectedCouponIdList, String otherbankname, String enc_cvv, String userAgent, String device, int ismobile, String is_cvv_param) {

        Intent process_pal_int=new Intent(this,PWEProcessPaymentActivity.class);

        process_pal_int.putExtra("access_key",access_key);
        process_pal_int.putExtra("paymentoption",paymentoption);
        process_pal_int.putExtra("bankname",bankname);
        process_pal_int.putExtra("card_num",enc_card_number);
        process_pal_int.putExtra("name_on_card",enc_name_on_card);
        process_pal_int.putExtra("cardType",enc_cardType);
        process_pal_int.putExtra("exp_date",enc_exp_date);
        process_pal_int.putExtra("selected_coupon",selectedCouponIdList);
        process_pal_int.putExtra("otherbankname",otherbankname);
        process_pal_int.putExtra("cvv",enc_cvv);
        process_pal_int.putExtra("userAgent",userAgent);
        process_pal_int.putExtra("device",device);
        process_pal_int.putExtra("ismobile",ismobile);
        process_pal_int.putExtra("iscvv",is_cvv_param);
        process_pal_int.putExtra("flag_save_card",save_card_flag);
        process_pal_int.putExtra("saved_card_cvv","");
        process_pal_int.putExtra("card_id","");
        // The coupon id list goes out under both "selected_coupon" and "selectedCouponIdList".
        process_pal_int.putStringArrayListExtra("selectedCouponIdList", selectedCouponIdList);

        startActivityForResult(process_pal_int, 100);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar home arrow takes the same path as the back key, so it also returns
        // "back_pressed".
        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks the fields in screen order and stops at the first failing group, showing its error. A
     * filled field has its error hidden as the check passes it.
     */
    public boolean validateAllFields(){

        // card number and name
        if(editCardNumber.getText().toString().isEmpty()){
            tvCardNumberError.setText("Enter card number");
            tvCardNumberError.setVisibility(View.VISIBLE);
            return false;
        }
        else{
            tvCardNumberError.setVisibility(View.GONE);
        }

        if (editNameOnCard.getText().toString().isEmpty()) {
            tvNameOnCardError.setText("Enter name");
            tvNameOnCardError.setVisibility(View.VISIBLE);
            return false;
        }
        else
        {
            tvNameOnCardError.setVisibility(View.GONE);
        }
        // Expiry and CVV are checked only when is_cvv is not 0; with the no-CVV box checked, this
        // stays true and is returned.
        boolean flagDate = true;
        // expiry date and CVV are only checked when the card has a CVV
        if(is_cvv != 0) {
            // Position 0 is "None", so a month position of 0 or less means no month was chosen;
            // both missing errors can show together.
            int selectedMonth = spinnerExpMonth.getSelectedItemPosition();
            String selectedYear = spinnerExpYear.getSelectedItem().toString();
            if (selectedYear.equals("None") || selectedMonth <= 0) {
                if (selectedYear.equals("None")) {
                    tvExpYearError.setText("Select expiry year");
                    tvExpYearError.setVisibility(View.VISIBLE);
                } else {
                    tvExpYearError.setVisibility(View.GONE);
                }
                if (selectedMonth <= 0) {
                    tvExpMonthError.setText("Select expiry month");
                    tvExpMonthError.setVisibility(View.VISIBLE);
                } else {
                    tvExpMonthError.setVisibility(View.GONE);
                }
                flagDate = false;
            } else {
                // In the current year with current month 6, month 6 passes and month 5 fails with
                // "Select valid month"; any later year passes whatever the month.
                if (Integer.parseInt(selectedYear) > currentYear || selectedMonth >= currentMonth) {
                    tvExpYearError.setVisibility(View.GONE);
                    tvExpMonthError.setVisibility(View.GONE);
                } else {

                    if (Integer.parseInt(selectedYear) < currentYear) {
                        tvExpYearError.setText("Select valid year");
                        tvExpYearError.setVisibility(View.VISIBLE);
                    } else {
                        tvExpYearError.setVisibility(View.GONE);
                    }
                    tvExpMonthError.setText("Select valid month");
                    tvExpMonthError.setVisibility(View.VISIBLE);
                    flagDate = false;
                }
            }
            // A bad expiry stops here, so the CVV error is only shown once the date is valid.
            if(!flagDate)
                return flagDate;
            // matches() requires the CVV to be digits only. The length check below then
            // requires at least 3 characters.
            Matcher matcher =Pattern.compile("[0-9]+").matcher(editCVVNumber.getText().toString());

            if(!matcher.matches()){
                tvCvvError.setText("Enter valid CVV number");
                tvCvvError.setVisibility(View.VISIBLE);
                return  false;
            }else{
                tvCvvError.setVisibility(View.GONE);
            }

            if (editCVVNumber.getText().toString().isEmpty()) {
                tvCvvError.setText("Enter CVV Number");
                tvCvvError.setVisibility(View.VISIBLE);
                return false;
            }
            if (editCVVNumber.getText().toString().length() < 3) {
                tvCvvError.setText("Invalid CVV Number");
                tvCvvError.setVisibility(View.VISIBLE);
                return false;
            } else {
                tvCvvError.setVisibility(View.GONE);
            }
        }
        return flagDate;
    }

    /**
     * Set to 1 when the payment screen returns "invalid_input_data", and passed back as
     * continue_same_txn when the user leaves by back.
     */
    public static int do_continue_same_trxn = 0;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results of the payment screen started by processPayment are handled.
        if (requestCode == 100) {
            try {
                String result_response = data.getStringExtra("result");
                // Invalid input keeps this screen open so the user can correct the card. Every
                // other result is forwarded unchanged and the screen finishes. A missing data
                // Intent throws and is caught, leaving the screen as it is.
                if (result_response.equals("invalid_input_data")) {
                    do_continue_same_trxn = 1;
                }
                else{
                    trxn_status = "completed";
                    setResult(resultCode, data);
                    finish();
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Sets the "back_pressed" result before the default back handling, so the caller receives
        // it even though finish is called twice.
        setCancelResult();
        super.onBackPressed();
    }

    /**
     * Reports a user back-out as RESULT_CANCELED and carries do_continue_same_trxn, so the caller
     * knows whether the last attempt had invalid input.
     */
    private void setCancelResult() {
        Intent result = new Intent();
        result.putExtra("result", "back_pressed");
        result.putExtra("continue_same_txn", do_continue_same_trxn);
        setResult(RESULT_CANCELED, result);
        finish();
    }

    /**
     * Ends the screen with a "txn_session_timeout" result; it is reached from the timer broadcast
     * or from onResume.
     */
    public void setTimoutResult() {
        JSONObject errorJson = new JSONObject();
        try {
            errorJson.put("error", "Transaction timeout");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendResponseToMerchant("txn_session_timeout", errorJson.toString(), RESULT_CANCELED);
    }

    @Override
    protected void onResume() {
        // Coming back, for example from the payment screen, re-arms the pay guard.
        open_payment_option = true;

        payinfoHandler.setAppSwipeFlag(true);
        txnTimeoutHandler.setIsMinimize(false);
        // A session that expired while minimized is reported here, because showSessionTimeOut
        // skipped it at that time.
        if (txnTimeoutHandler.IsTxnSessionExpire()) {
            setTimoutResult();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // While minimized, expiry ticks do not end the screen; onResume checks the expire flag
        // instead.
        txnTimeoutHandler.setIsMinimize(true);
        // Persists the status on every pause, so a recreated screen can read it in
        // resumeDCPayment.
        payinfoHandler.setPweLastTransactionStatus(trxn_status);
        super.onPause();
    }

    public void showSessionTimeOut() {
        // A timeout only ends the screen while it is in the foreground.
        if(!txnTimeoutHandler.IsMinimize()){
            setTimoutResult();
        }
    }

    @Override
    protected void onDestroy() {
        payinfoHandler.setAppSwipeFlag(false);
        // Clearing the flag tells the next onCreate that this screen ended normally, so it will
        // not call resumeDCPayment.
        payinfoHandler.setDCInitializedFlag(false);
        payinfoHandler.setPweLastTransactionStatus(trxn_status);
        try {
            // unregisterReceiver throws when the receiver is not registered, so both Exception and
            // Error are caught and destruction continues.
            unregisterReceiver(timerBroadCastReciever);
        } catch(Exception e) {
            // already unregistered
        } catch (Error error) {
            // Receiver not registered
        }
        super.onDestroy();
    }

}
