/*
 * Runs the instalment (EMI) card payment screen, moving the user through three steps on one
 * layout: choose a bank, choose a plan, then enter card details. On start it sends the payable
 * amount to a REST endpoint for EMI options, puts the first five banks in a grid, and puts every
 * bank in a searchable spinner behind a placeholder entry. On Pay, the card number, name, expiry
 * and CVV are each RSA-encrypted and Base64-encoded, then passed with the chosen plan to
 * PWEProcessPaymentActivity under request code 100. That result, a session timeout or a user
 * cancellation is returned to the caller through setResult and finish. The transaction status and
 * an EMI-initialized flag are kept in the shared payment handler across pause, destroy and
 * re-creation, and a permission-guarded timer broadcast keeps the session countdown in the toolbar
 * menu current.
 */
package com.mellalix.payment.kit;

import ZenteTra.MerchentPaymentInfoHandler;
import ZenteTra.PWEtxnTimoutPreference;

import adapters.CancellationReasonAdapter;
import adapters.EMIBanksGridAdapter;
import adapters.EmiOtherBanksAdapter;
import adapters.EmiPlansAdapter;
import adapters.PWESpinnerAdapterOld;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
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
import datamodels.EmiBanksModel;
import datamodels.EmiPlansModel;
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
import java.util.regex.Pattern;

import listeners.CancelReasonListener;
import listeners.ConnectionDetector;
import listeners.EmiPlanListener;

import listfilter.SearchableSpinner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * One onClick serves every button that registers this activity as its listener; it tells them
 * apart by view id. Several fields are static, so their values outlive a single instance until
 * onCreate resets them.
 */
public class PWEEmiActivity extends AppCompatActivity implements View.OnClickListener  {

    /**
     * onCreate sets this to 1, which means the user enters expiry and CVV. Any other value makes
     * onClick send the placeholders "00/0000" and "0", and a value of 0 also makes
     * validateAllFields skip the CVV checks.
     */
    public static int is_cvv= 1;
    /**
     * Set in onCreate to the test or live base URL plus "/webservice/", depending on the handler's
     * payment mode. It is the Retrofit base URL for both the EMI-options call and the cancel call.
     */
    String EndPointUrl = "";

    private PWECustomComponentHelper pwe_custom_component_helper;
    private Menu pwe_net_bank_menu;
    /**
     * Shared preference-style store read and written throughout: merchant access key, payment
     * mode, last transaction status, EMI-initialized flag, cancel-reason setting and discount
     * state.
     */
    public MerchentPaymentInfoHandler payinfoHandler;
    private LinearLayout linearLayoutRoot;

    private Spinner spinnerExpMonth;
    private Spinner spinnerExpYear;
    PWESpinnerAdapterOld spinnerYearAdapter ;

    EMIBanksGridAdapter emiBanksGridAdapter;
    EmiOtherBanksAdapter  emiOtherBanksAdapter;
    private EmiPlansAdapter emiPlansAdapter;


    private RecyclerView recyclerViewEMIPlans;
    private LinearLayoutManager emiPlansLayoutManager;

    GridView gridView;
    SearchableSpinner searchableSpinner;


    public TextView tv_selected_bank;
    private TextView tv_initial_amount_to_pay;
    private TextView tv_conv_fee_header;
    private TextView tv_total_amount_payable;

    private Button buttonChangeBank;
    private Button buttonChangePlan;
    private Button buttonBackToPaymentOptions;
    private Button buttonToCreditCard;

    private LinearLayout linearEmiBanksHolder;
    private LinearLayout linearEmiPlansHolder;
    private LinearLayout linearEmiCreditCardHolder;
    public TextView tv_emi_option_error;
    private LinearLayout LinearNoEmiOptionsError;

    public TextView tv_internet_label;
    public TextView tvAmtPayablelabel;
    private TextView tvTotalEmiAmount;
    private TextView tvCardDetailsLabel;

    private LinearLayout linearNoCvvHolder;

    EditText editCardNumber;
    EditText editNameOnCard;
    EditText editCVVNumber;

    public TextView tvCardNumberError;
    public TextView tvExpMonthError;
    public TextView tvExpYearError;
    public TextView tvNameOnCardError;
    public TextView tvCvvError;

    private ImageView iv_card_type;

    Button buttonPayCredit;

    public Button buttonUserCancell;
    public Button buttonContinue;
    public Button buttonUserFail;
    public Button buttonAbort;

    private LinearLayout  linear_test_env_notif_holder;

    private BroadcastReceiver timerBroadCastReciever;
    PWEtxnTimoutPreference txnTimeOutHandler;
    /**
     * Becomes 1 once the options menu is created or prepared. updateRemainingTime touches
     * pwe_net_bank_menu only when it is 1, because timer broadcasts can arrive before the menu
     * exists.
     */
    private int create_options_menu_flag = 0;

    /**
     * Becomes 1 when the payment activity returns "invalid_input_data", and is reported back as
     * "continue_same_txn" by setCancelResult. onCreate resets it to 0.
     */
    public static int do_continue_same_trxn = 0;
    /**
     * Counts failed cancel requests. The first failure offers a retry dialog. The second shows a
     * failure dialog, resets the count to 0 and, on OK, reports the cancellation to the merchant.
     */
    public static int retry_cancel_count = 0;
    /**
     * Holds the reason sent with the cancel request. It comes from the selected list item, or from
     * the free-text box when the last ("other") item is selected.
     */
    private static String cancellation_reason = "";
    /**
     * Set to 1 just before the first cancel request and sent unchanged on retries.
     */
    private static int status_cancel = 0;

    private LinearLayout linearCancellationReason;
    private LinearLayout linearMainViewHolder;
    private EditText editOtherCancelReason;
    private LinearLayout linearOtherReasonHolder;

    private CancellationReasonAdapter cancellation_reason_adapter;
    private boolean is_other_reason_flag;

    private LinearLayoutManager layoutManager_c_rasons;
    private RecyclerView recyclerView_cancellationReason;
    private List<CancellationReasonModel> crList =new ArrayList<CancellationReasonModel>();
    /**
     * Copy of the handler's cancel-reason setting. When it is 1, the cancel button opens the
     * reason panel instead of the confirm dialog.
     */
    private int cancel_rsn_en_flag;

    /**
     * Loaded from the handler in onCreate and written back in onPause and onDestroy.
     * resumeEMIPayment reads it to decide whether an earlier attempt was left "pending".
     */
    private static String trxn_status = "";
    LinearLayout linearSaveCardCheckHolder;
    private CheckBox chechebox_save_card;

    private Dialog pwe_progress_loader;

    /**
     * Index 0 of both expiry lists is "None", so a month's spinner position equals its month
     * number (1 to 12).
     */
    ArrayList<String> CCExpiryYears = new ArrayList<String>();
    ArrayList<String> CCExpiryMonths = new ArrayList<String>();
    /**
     * Captured in setExpiryDateInputs; currentMonth is 1-based, matching the month spinner
     * positions. validateAllFields compares against both.
     */
    int currentYear;
    int currentMonth;
    /**
     * Filled by the card-number watcher from the first regular expression that matches. It is sent
     * as cardType.
     */
    public String selected_card_type = "";
    public String is_cvv_param ="";

    private String selected_bank_name = "";
    private String selected_bank_code = "";

    /**
     * Card-type patterns from the helper, tried in order by the card-number watcher. The first
     * match decides the card type, its icon and the CVV length.
     */
    ArrayList<CardValidationModel> listCardExpression = new ArrayList<CardValidationModel>();
    /**
     * Rebuilt on a successful options response. popular_bank_list gets the first five banks, while
     * other_bank_list gets a "Select bank" placeholder at index 0 followed by every bank, so a
     * spinner position is a direct index into it.
     */
    ArrayList<EmiBanksModel> popular_bank_list = new ArrayList<EmiBanksModel>();
    ArrayList<EmiBanksModel> other_bank_list = new ArrayList<EmiBanksModel>();
    /**
     * Copied from the selected plan when Next is pressed, and sent as "emi_id".
     */
    String emiPlanId = "";

    private RsaHelper rsaHelper;
    public String access_key = "";
    public String paymentoption = "";
    public String bankname="";
    public String card_num ="";
    public String name_on_card = "";
    public String cardType ="";
    public String exp_date = "";
    public String otherbankname ="";
    public String cvv = "";
    public String userAgent ="";
    public String device ="";
    public int  ismobile = 1;
    public String bank_wallet_name = "";
    private PWEGeneralHelper generalHelper;

    private double amount_;


    /**
     * setBasicInfo sets this to the amount the user must pay. getEmiOptions sends it as the EMI
     * amount, so setBasicInfo has to run before that task starts, which onCreate ensures.
     */
    private String amount_str_ = "0.0";
    private List<EmiPlansModel> emiPlansList;
    /**
     * Null until a plan row is tapped. Next refuses to move on while it is null, and both "change"
     * buttons reset it.
     */
    private EmiPlansModel selectedEmiPlan = null;

    Drawable cardDrawable;
    /**
     * is_save_card comes from the "saved_card_flag" extra and only shows or hides the save-card
     * checkbox. save_card_flag is "true" when the box is ticked and "" otherwise, and it is sent
     * as "flag_save_card".
     */
    private int is_save_card=0;
    private String save_card_flag ="";

    public PayAmountHelper pamtHelper;
    public String discount_code = "";

    private ArrayList<String> selectedCouponIdList;
    public String txn_id ="";

    public String mode_selected ="emi";
    public String mode_selected_for_discount ="emiview";
    public String bin_number="";
    public boolean is_discount_available = false;
    /**
     * onCreate forces this to false, so setBasicInfo takes the branch that hides every
     * discount-code view.
     */
    public boolean is_discount_enabled = false;
    public String discount_validation_error ="";
    private PWEDiscountCodeHelper discountCodeHelper;

    public LinearLayout linearDiscountedAmountHolder;
    public LinearLayout linearDiscountCodeHolder;
    public LinearLayout linearConvFeeWithDiscountHolder;
    public LinearLayout linearApplyDiscountCodeHolder;
    public LinearLayout linearAppliedDiscountCodeHolder;

    public TextView tvAppliedDiscountCode;
    public TextView tvAppliedDiscountType;
    public TextView tvDiscountAmount;
    public TextView tvDiscountedAmount;
    public TextView tvConvFeeWithDiscount;
    public TextView tvAvailableCodesCount;
    public ImageView buttonResetAppliedDiscount;
    public ImageView ivShowDiscountCodePopup;
    public ImageView imageDiscountIcon;
    public ImageView imageDiscountIcon2;

    /**
     * Guards against launching the payment activity twice. The Pay handler clears it before
     * launching; it is set true again in onResume and whenever validation or the connection check
     * fails.
     */
    public boolean open_payment_option = true;
    /**
     * Discount codes for the "emiview" mode. If it is empty, validateCardNumber refuses to open
     * the coupon sheet.
     */
    private ArrayList<DiscountCodeDataModel> discount_list =  new ArrayList<DiscountCodeDataModel>();

    public View viewDiscountDivider;

    /**
     * The order of setup matters. Views must exist before configureCancellationReason attaches its
     * adapter. setBasicInfo must fill amount_str_ before getEmiOptions reads it. The receiver is
     * registered before the fetch starts so that timer updates are not missed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwe_emi);

        pwe_custom_component_helper = new PWECustomComponentHelper(PWEEmiActivity.this);

        pwe_progress_loader = pwe_custom_component_helper.getPWELoader(PWEEmiActivity.this,PWEStaticDataModel.PWE_LOADER_STYLE);

        payinfoHandler = new MerchentPaymentInfoHandler(PWEEmiActivity.this);
        // The status left by an earlier instance, which resumeEMIPayment checks later in this
        // method.
        trxn_status = payinfoHandler.getPweLastTransactionStatus();

        // onDestroy clears this flag. Finding it already set means an earlier instance was created
        // without passing through onDestroy, so this run is treated as a re-initialization.
        if(payinfoHandler.getEMIInitializedFlag()){
            is_reinitialized = true;
        }
        payinfoHandler.setEMIInitializedFlag(true);



        generalHelper = new PWEGeneralHelper(PWEEmiActivity.this);
        //----------- Transaction Timout Handling ----------------
        txnTimeOutHandler = new PWEtxnTimoutPreference(PWEEmiActivity.this);
        // Clears stale expiry and minimized markers, so onResume does not report a timeout at once
        // for an earlier session.
        txnTimeOutHandler.setIsTxnSessionExpire(false);
        txnTimeOutHandler.setIsMinimize(false);
        //----------- Transaction Timout Handling ----------------

        //----------- Toolbar handling ----------------
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        generalHelper.setPWEActionBar(getSupportActionBar(),true);
        generalHelper.setPWEActionBarTitle();
        //---------------------------------------------

        pamtHelper = new PayAmountHelper(PWEEmiActivity.this);

        // "emi" picks the amounts from PayAmountHelper, and "emiview" (paymentoption and the
        // discount mode) picks the discount list and discounted amounts.
        mode_selected = "emi";
        // Save Card Flag
        chechebox_save_card = findViewById(R.id.check_save_card);

        open_payment_option = true;

        rsaHelper = new RsaHelper();

        discountCodeHelper = new PWEDiscountCodeHelper(PWEEmiActivity.this,mode_selected_for_discount,mode_selected);
        is_discount_enabled = false;
        discount_list = discountCodeHelper.getDiscountCodeList(mode_selected_for_discount);

        // Called with false and empty strings; the reset button in onClick makes the same call
        // before redrawing the amounts.
        pamtHelper.resetAppliedCouponFlag(false,"","","");

        // Any payment mode other than exactly "test" uses the live base URL.
        if(payinfoHandler.getPaymentMode().equals("test")) {
            EndPointUrl = PWEStaticDataModel.REST_BASE_URL_TEST + "/webservice/";
        }else{
            EndPointUrl = PWEStaticDataModel.REST_BASE_URL + "/webservice/";
        }

        paymentoption = "emiview";
        is_cvv = 1;
        // Loaded once; the card-number watcher walks this list on every edit.
        listCardExpression = generalHelper.getCardTypeExpressionsList();

        // Cleared so the screen starts out counted as in the foreground.
        PWEStaticDataModel.IS_APP_MINIMIZE = 0;

        cancellation_reason = "";

        initViews();

        configureCancellationReason();

        Intent intent = getIntent();
        // May be null if the caller passed no list. It is forwarded unchanged to the payment
        // activity in two extras.
        selectedCouponIdList = intent.getStringArrayListExtra("selectedCouponIdList");
        is_save_card=intent.getIntExtra("saved_card_flag",0);
        if(is_save_card==1){
            linearSaveCardCheckHolder.setVisibility(View.VISIBLE);
        }else {
            linearSaveCardCheckHolder.setVisibility(View.GONE);
        }

        // These counters are static, so they are reset here so values from an earlier instance do
        // not carry over.
        retry_cancel_count = 0;
        do_continue_same_trxn = 0;
        create_options_menu_flag = 0;

        // Both calls need the views that initViews set up; setBasicInfo also fixes amount_str_ for
        // the fetch below.
        onCheckChange();
        setBasicInfo();

        timerBroadCastReciever = new BroadcastReceiver() {
            // Each timer broadcast carries "is_session_expired"; false means refresh the countdown
            // from PWEStaticDataModel, and true means end the session.
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean is_session_expired = intent.getBooleanExtra("is_session_expired",false);
                updateRemainingTime(is_session_expired);
            }
        };

        // Only senders holding PWE_TIMER_PERMISSION can deliver this action. onDestroy unregisters
        // the receiver.
        registerReceiver(timerBroadCastReciever, new IntentFilter("pwe_timer_broad_cast"), PWEStaticDataModel.PWE_TIMER_PERMISSION, null);

        // Starts the EMI-options request. Its callback fills the bank lists and adapters later, on
        // the main thread.
        new PWEEmiActivity.getEmiOptions().execute();

        // This runs after the fetch is started, so a "pending" earlier attempt closes the screen
        // even while options are loading.
        if(is_reinitialized){
            resumeEMIPayment();
        }
    }
    /**
     * Set in onCreate when the EMI-initialized flag was already on.
     */
    private boolean is_reinitialized = false;

    /**
     * Re-reads the stored status. Only "pending" has an effect: the caller gets "error_noretry"
     * with a "Transaction failed." error and RESULT_CANCELED. Any other status leaves the screen
     * open.
     */
    private void resumeEMIPayment(){

        trxn_status = payinfoHandler.getPweLastTransactionStatus();

        if(trxn_status.equals("pending")){
            JSONObject payment_response = new JSONObject();
            try {
                payment_response.put("error", "Transaction failed.");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendResponseToMerchant("error_noretry", payment_response.toString(),RESULT_CANCELED);
        }

    }

    /**
     * Every exit that reports to the merchant passes through here. Setting the status to
     * "completed" first means onPause and onDestroy store "completed", so a later re-creation does
     * not report the payment again.
     */
    private void sendResponseToMerchant(String result,String msg,int result_code){

        trxn_status = "completed";

        Intent intent = new Intent();
        intent.putExtra("result", result);
        intent.putExtra("payment_response", msg);
        setResult(result_code, intent);
        finish();
    }

    /**
     * Keeps save_card_flag in step with the checkbox: "true" when ticked, "" when not.
     */
    private void onCheckChange() {
        chechebox_save_card.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (chechebox_save_card.isChecked()){
                    save_card_flag="true";

                }
                else{
                    save_card_flag="";
                }
            }
        });

    }

    /**
     * When the handler's setting is 1, the reason list is loaded and bound. Otherwise the flag is
     * 0 and cancelling goes straight to the confirm dialog.
     */
    private void configureCancellationReason(){
        if(payinfoHandler.getIsCReasonEabled() == 1){
            cancel_rsn_en_flag = 1;
            crList = generalHelper.getCancellationsReasonList();
            initCancelReasonAdapter();
        }else{
            cancel_rsn_en_flag = 0;
        }
    }

    /**
     * Needs recyclerView_cancellationReason from initViews. The adapter shares crList, so the
     * selection flags set here are the ones it draws.
     */
    private void initCancelReasonAdapter(){

        cancellation_reason_adapter =  new CancellationReasonAdapter(crList,getApplicationContext(),PWEEmiActivity.this);
        recyclerView_cancellationReason.setAdapter(cancellation_reason_adapter);

        cancellation_reason_adapter.setCancelReasonListener(new CancelReasonListener() {
            @Override
            public void selectReason(CancellationReasonModel model, boolean status, int position) {

                // Single choice: only the tapped row keeps its flag, and every other row is
                // cleared before the list is redrawn.
                for(int i=0;i<crList.size();i++){
                    if(i==position){
                        crList.get(i).setSelected_flag(true);
                    }else{
                        crList.get(i).setSelected_flag(false);
                    }
                }
                cancellation_reason_adapter.notifyDataSetChanged();

                int list_size = crList.size();
                // The last row is the free-text option. With 4 reasons, position 3 shows the text
                // box and empties cancellation_reason so validateCancellation reads the box;
                // positions 0 to 2 take the row's own reason text.
                if(position == (list_size-1)){
                    linearOtherReasonHolder.setVisibility(View.VISIBLE);
                    is_other_reason_flag = true;
                    cancellation_reason = "";
                }else{
                    linearOtherReasonHolder.setVisibility(View.GONE);
                    is_other_reason_flag = false;
                    cancellation_reason = model.getReason();
                }

            }
        });
    }

    /**
     * Returns true at once when reasons are disabled. Otherwise the "other" path needs non-empty
     * text and sets an error on the box, and the list path needs a chosen reason and shows a
     * toast.
     */
    public boolean validateCancellation(){

        boolean is_valid = true;

        int is_reason_enabled = payinfoHandler.getIsCReasonEabled();
        if(is_reason_enabled == 1){
            if(is_other_reason_flag){
                // Overwrites cancellation_reason with the typed text, which is the value
                // sendUserCancelRequest then sends.
                cancellation_reason = editOtherCancelReason.getText().toString();

                if(cancellation_reason == null || cancellation_reason.equals("") || cancellation_reason.isEmpty()){
                    is_valid = false;
                    editOtherCancelReason.setError("Please enter reason.");
                }
            }else{

                if(cancellation_reason == null || cancellation_reason.equals("") || cancellation_reason.isEmpty()){
                    is_valid = false;
                    generalHelper.showPweToast("Please select cancellation reason.");
                }

            }

        }

        return is_valid;
    }

    /**
     * true returns to the payment views and false swaps them for the cancellation-reason panel;
     * only one of the two is visible at a time.
     */
    private void doContinueTransaction(boolean is_tnx_cntinue){

        if(is_tnx_cntinue){
            linearMainViewHolder.setVisibility(View.VISIBLE);
            linearCancellationReason.setVisibility(View.GONE);
        }else{
            linearMainViewHolder.setVisibility(View.GONE);
            linearCancellationReason.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Both menu callbacks keep the menu reference and set the flag that updateRemainingTime
     * checks.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        pwe_net_bank_menu  = menu;
        create_options_menu_flag = 1;
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.pwe_menu, menu);
        pwe_net_bank_menu = menu;
        create_options_menu_flag =1;
        return true;
    }

    /**
     * The toolbar Up arrow behaves like the system back button and returns "back_pressed".
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int menu_item_id = item.getItemId();
        if (menu_item_id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Finds and wires every view. setExpiryDateInputs must fill the year and month lists before
     * the spinner adapters are built from those same list instances further down.
     */
    private void initViews(){
        gridView = findViewById(R.id.popular_banks_grid);
        searchableSpinner = findViewById(R.id.search_spinner);

        tv_internet_label = findViewById(R.id.no_internet_text);
        tv_selected_bank = findViewById(R.id.txt_selected_bank);

        tv_emi_option_error = findViewById(R.id.text_emi_option_error);
        tvCardNumberError = findViewById(R.id.text_card_no_error);
        tvNameOnCardError = findViewById(R.id.text_name_on_card_error);
        tvExpMonthError   = findViewById(R.id.text_exp_month_error);
        tvExpYearError    = findViewById(R.id.text_exp_year_error);
        tvCvvError        = findViewById(R.id.text_cvv_error);

        iv_card_type    = findViewById(R.id.imgv_card_type);

        tvCardDetailsLabel = findViewById(R.id.text_card_type_label);
        // The same layout also serves other card screens, so the label is set to credit card here.
        tvCardDetailsLabel.setText(" Credit Card Details");

        // This screen has no no-CVV option, so its holder stays hidden.
        linearNoCvvHolder = findViewById(R.id.linear_check_cvv_holder);
        linearNoCvvHolder.setVisibility(View.GONE);

        linear_test_env_notif_holder = findViewById(R.id.linear_test_notification_holder);

        linearEmiBanksHolder = findViewById(R.id.linear_emi_banks_holder);
        linearEmiPlansHolder = findViewById(R.id.linear_emi_plans_holder);
        linearEmiCreditCardHolder = findViewById(R.id.linear_emi_credit_layout_holder);
        LinearNoEmiOptionsError = findViewById(R.id.linear_no_emi_options_error);
        linearSaveCardCheckHolder = findViewById(R.id.linear_check_save_card_holder);

        linearAppliedDiscountCodeHolder = findViewById(R.id.linear_applied_discount_code_holder_n);
        linearApplyDiscountCodeHolder = findViewById(R.id.linear_apply_discount_holder_n);
        linearApplyDiscountCodeHolder.setOnClickListener(this);

        viewDiscountDivider   = findViewById(R.id.view_divider_discount_code);
        ivShowDiscountCodePopup = findViewById(R.id.image_apply_discount_forward);
        tvAvailableCodesCount = findViewById(R.id.text_available_discount_count);
        ivShowDiscountCodePopup.setOnClickListener(this);
        tvAppliedDiscountCode =  findViewById(R.id.text_applied_discount_code_n);
        tvAppliedDiscountType =  findViewById(R.id.text_applied_discount_type);
        tvDiscountAmount      =  findViewById(R.id.text_discount_amount);

        buttonResetAppliedDiscount = findViewById(R.id.btn_reset_applied_discount_code_n);
        buttonResetAppliedDiscount.setOnClickListener(this);
        PWECacheImageManager.saveDefaultIconIntoCache(PWEEmiActivity.this, getResources().getResourceName(PWEStaticDataModel.PWEDefaultCloseIcon), PWEStaticDataModel.PWEDefaultCloseIcon, buttonResetAppliedDiscount);
        PWECacheImageManager.saveDefaultIconIntoCache(PWEEmiActivity.this, getResources().getResourceName(PWEStaticDataModel.PWEDefaultForwardIcon), PWEStaticDataModel.PWEDefaultForwardIcon, ivShowDiscountCodePopup);

        imageDiscountIcon = findViewById(R.id.img_discount_icon1);
        imageDiscountIcon2 = findViewById(R.id.img_discount_icon2);

        PWECacheImageManager.saveDefaultIconIntoCache(PWEEmiActivity.this, getResources().getResourceName(PWEStaticDataModel.PWEDefaultDiscountIcon), PWEStaticDataModel.PWEDefaultDiscountIcon, imageDiscountIcon);
        PWECacheImageManager.saveDefaultIconIntoCache(PWEEmiActivity.this, getResources().getResourceName(PWEStaticDataModel.PWEDefaultDiscountIcon), PWEStaticDataModel.PWEDefaultDiscountIcon, imageDiscountIcon2);


        linearDiscountCodeHolder = findViewById(R.id.linear_discount_code_holder);

        tvDiscountedAmount = findViewById(R.id.text_discounted_amount);
        tvConvFeeWithDiscount = findViewById(R.id.text_discounted_conv_fee);
        linearDiscountedAmountHolder = findViewById(R.id.linear_discounted_amount_holder);
        linearConvFeeWithDiscountHolder =findViewById(R.id.linear_discounted_conv_fee_holder);
        tvAmtPayablelabel     = findViewById(R.id.text_amt_payable_label);

        // The test-environment banner is shown only when the payment mode is exactly "test".
        if(payinfoHandler.getPaymentMode().equals("test")){
            linear_test_env_notif_holder.setVisibility(View.VISIBLE);
        }else{
            linear_test_env_notif_holder.setVisibility(View.GONE);
        }

        emiPlansLayoutManager =  new LinearLayoutManager(PWEEmiActivity.this);
        recyclerViewEMIPlans = findViewById(R.id.rv_emi_plans);
        recyclerViewEMIPlans.setLayoutManager(emiPlansLayoutManager);
        recyclerViewEMIPlans.setHasFixedSize(true);

        layoutManager_c_rasons = new LinearLayoutManager(this);
        recyclerView_cancellationReason =findViewById(R.id.rvCancellationReasons);
        recyclerView_cancellationReason.setLayoutManager(layoutManager_c_rasons);
        recyclerView_cancellationReason.setHasFixedSize(true);


        buttonContinue = findViewById(R.id.btn_continue_txn);
        buttonContinue.setOnClickListener(this);

        buttonUserFail = findViewById(R.id.button_fail_txn);
        // The fail-transaction button is always hidden here and gets no click listener.
        buttonUserFail.setVisibility(View.GONE);

        buttonAbort = findViewById(R.id.btn_abort_txn);
        buttonAbort.setOnClickListener(this);

        buttonToCreditCard = findViewById(R.id.btn_next_emi);
        buttonToCreditCard.setOnClickListener(this);

        buttonChangeBank = findViewById(R.id.btn_change_bank);
        buttonChangeBank.setOnClickListener(this);

        buttonChangePlan = findViewById(R.id.btn_change_plan);
        buttonChangePlan.setOnClickListener(this);

        buttonBackToPaymentOptions = findViewById(R.id.button_back_to_payment_option);
        buttonBackToPaymentOptions.setOnClickListener(this);

        linearCancellationReason = findViewById(R.id.linear_cancellation_reason_holder);
        linearMainViewHolder = findViewById(R.id.linear_emi_holder);

        editOtherCancelReason = findViewById(R.id.edit_other_reason);

        linearOtherReasonHolder = findViewById(R.id.linear_other_reason_text_holder);
        linearOtherReasonHolder.setVisibility(View.GONE);


        // The grid adapter is built from popular_bank_list, so the click position indexes that
        // list. The bank name and code are stored even when offline, but the plans only open with
        // a connection.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                ConnectionDetector cd = new ConnectionDetector(PWEEmiActivity.this);

                EmiBanksModel bank_item = (EmiBanksModel) parent.getItemAtPosition(position);

                selected_bank_name = bank_item.getBank_display_name();
                selected_bank_code = bank_item.getBank_code();

                if(cd.isConnectingToInternet()) {
                    emiPlansList = popular_bank_list.get(position).getEmi_list();
                    showEMIPlans();

                }else{
                    generalHelper.showNotInternetSnack(linearLayoutRoot);
                }

            }
        });

        // Position 0 is the placeholder and is ignored. Other positions index other_bank_list
        // directly, which is the list the spinner adapter was built from.
        searchableSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                ConnectionDetector cd = new ConnectionDetector(PWEEmiActivity.this);
                if(cd.isConnectingToInternet()) {
                    // position 0 is the "Select bank" placeholder
                    if(position != 0) {

                        selected_bank_name = other_bank_list.get(position).getBank_display_name();
                        selected_bank_code = other_bank_list.get(position).getBank_code();


                        emiPlansList = other_bank_list.get(position).getEmi_list();
                        showEMIPlans();
                    }
                }else{
                    generalHelper.showNotInternetSnack(linearLayoutRoot);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });



        tv_initial_amount_to_pay = findViewById(R.id.text_payble_amt_pay_options);
        tv_conv_fee_header       =findViewById(R.id.txt_conv_fee);
        tv_total_amount_payable = findViewById(R.id.text_total_payment_amount);

        linearLayoutRoot = findViewById(R.id.linear_root_pwenet);

        buttonUserCancell = findViewById(R.id.button_cancel_trxn);
        buttonUserCancell.setOnClickListener(this);

        setExpiryDateInputs();

        editCVVNumber = findViewById(R.id.edit_cvv_number);
        editNameOnCard = findViewById(R.id.edit_name_on_card);
        editCardNumber = findViewById(R.id.edit_card_number);
        spinnerExpMonth = findViewById(R.id.spin_deb_exp_month);
        spinnerExpYear =  findViewById(R.id.spin_deb_exp_yr);

        buttonPayCredit = findViewById(R.id.button_proceed_for_payment);
        tvTotalEmiAmount = findViewById(R.id.txt_total_emi_amount);
        buttonPayCredit.setOnClickListener(this);

        // Moves the year drop-down down by 30 pixels; the method exists only from API 16.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
            spinnerExpYear.setDropDownVerticalOffset(30);
        }

        // The adapters wrap CCExpiryYears and CCExpiryMonths, which setExpiryDateInputs has
        // already filled.
        spinnerYearAdapter = new PWESpinnerAdapterOld(PWEEmiActivity.this, CCExpiryYears,"Year");
        spinnerExpYear.setAdapter(spinnerYearAdapter);

        spinnerMonthAdapter = new PWESpinnerAdapterOld(PWEEmiActivity.this, CCExpiryMonths,"Month");
        spinnerExpMonth.setAdapter(spinnerMonthAdapter);

        // Attaches the card-number and CVV watchers once; they stay attached for the life of the
        // activity.
        validateCardDetails();

        // Starts on the bank step, although the grid and spinner stay empty until the options
        // response arrives.
        showEMIBanks();

    }

    /**
     * Month spinner adapter, built in initViews next to the year adapter.
     */
    PWESpinnerAdapterOld spinnerMonthAdapter ;


    // Display popular banks in GridView and the other banks in the searchable spinner
    private void initializeBanksAdapter(){

        // Called after a successful options response and again by "Change bank". It rebuilds both
        // adapters from the current lists and returns to the bank step.
        emiBanksGridAdapter = new EMIBanksGridAdapter(PWEEmiActivity.this,popular_bank_list);
        gridView.setAdapter(emiBanksGridAdapter);

        emiOtherBanksAdapter = new EmiOtherBanksAdapter(PWEEmiActivity.this,R.layout.item_netbanking_child, other_bank_list);
        searchableSpinner.setAdapter(emiOtherBanksAdapter);

        showEMIBanks();

    }

    /**
     * The back path: the caller gets RESULT_CANCELED, "back_pressed", and whether the same
     * transaction may be continued.
     */
    private void setCancelResult(){
        Intent intent = new Intent();
        intent.putExtra("result", "back_pressed");
        intent.putExtra("continue_same_txn", do_continue_same_trxn);
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    /**
     * Reached by the system back key, the toolbar Up arrow and the "back to payment options"
     * button.
     */
    @Override public void onBackPressed() {
        setCancelResult();
        super.onBackPressed();
    }


        /**
         * A new adapter is made over emiPlansList each time plans are shown. Tapping a plan stores
         * it and shows its total cost, which getEmiOptions computed as instalment amount times
         * tenure.
         */
        public void initializeEMIPlansAdapter(){

            emiPlansAdapter = new EmiPlansAdapter(emiPlansList,this);
            recyclerViewEMIPlans.setAdapter(emiPlansAdapter);

            emiPlansAdapter.setEmiPlanListener(new EmiPlanListener() {
                @Override
                public void selectPlan(EmiPlansModel eModel, int i) {
                    selectedEmiPlan = eModel;
                    tvTotalEmiAmount.setText(" "+getApplicationContext().getString(R.string.rupees)+" "+selectedEmiPlan.getEmi_total_cost());

                }
            });

        }
        /**
         * Plan step. It hides the bank and card sections, offers "Change bank", clears the shown
         * total and rebinds the plans of the bank just chosen.
         */
        public void showEMIPlans(){
            linearEmiBanksHolder.setVisibility(View.GONE);
            linearEmiCreditCardHolder.setVisibility(View.GONE);
            buttonPayCredit.setVisibility(View.GONE);
            buttonChangePlan.setVisibility(View.GONE);

            buttonChangeBank.setText("Change bank");

            linearEmiPlansHolder.setVisibility(View.VISIBLE);
            buttonChangeBank.setVisibility(View.VISIBLE);

            tv_selected_bank.setText("Bank : "+selected_bank_name);
            tvTotalEmiAmount.setText("");
            initializeEMIPlansAdapter();

        }
        /**
         * Terminal error state after a failed options response: every step and button is hidden
         * and only the message stays visible.
         */
        public void showNoEmiError(String msg){
        // This code will executed when there is error in emi options response
            linearEmiBanksHolder.setVisibility(View.GONE);
            linearEmiCreditCardHolder.setVisibility(View.GONE);
            buttonPayCredit.setVisibility(View.GONE);
            buttonChangePlan.setVisibility(View.GONE);
            linearEmiPlansHolder.setVisibility(View.GONE);
            buttonChangeBank.setVisibility(View.GONE);
            LinearNoEmiOptionsError.setVisibility(View.VISIBLE);
            tv_emi_option_error.setText(msg);
            tv_selected_bank.setText("");
            tvTotalEmiAmount.setText("");
            buttonChangeBank.setText("");
        }
        /**
         * Bank step. It shows only the bank picker and hides the plan, card, pay and change
         * buttons.
         */
        public void showEMIBanks(){
            linearEmiCreditCardHolder.setVisibility(View.GONE);
            linearEmiPlansHolder.setVisibility(View.GONE);
            buttonPayCredit.setVisibility(View.GONE);
            buttonChangeBank.setVisibility(View.GONE);
            buttonChangePlan.setVisibility(View.GONE);
            linearEmiBanksHolder.setVisibility(View.VISIBLE);
            tv_selected_bank.setText("Select bank");
        }
        /**
         * Card step, reached only from Next with a plan chosen. It offers "Change plan" and Pay.
         */
        private void showEMICreditCards(){
            linearEmiPlansHolder.setVisibility(View.GONE);
            linearEmiBanksHolder.setVisibility(View.GONE);
            buttonChangeBank.setVisibility(View.GONE);
            buttonChangePlan.setVisibility(View.VISIBLE);
            buttonPayCredit.setVisibility(View.VISIBLE);
            linearEmiCreditCardHolder.setVisibility(View.VISIBLE);
            tv_selected_bank.setText("Bank : "+selected_bank_name);
        }

        /**
         * Used by "Change plan". It drops the plan and card entries but keeps the bank so its
         * plans can be shown again.
         */
        public void clearSelectedCardData(){
            selectedEmiPlan = null;
            editCardNumber.setText("");
            editCVVNumber.setText("");
            editNameOnCard.setText("");
            spinnerExpMonth.setSelection(0);
            spinnerExpYear.setSelection(0);
        }
        /**
         * Used by "Change bank". It clears the same data as clearSelectedCardData and also the
         * chosen bank's name and code.
         */
        public void clearSelectedPlanData(){
            selectedEmiPlan = null;
            editCardNumber.setText("");
            editCVVNumber.setText("");
            editNameOnCard.setText("");
            spinnerExpMonth.setSelection(0);
            spinnerExpYear.setSelection(0);
            selected_bank_name = "";
            selected_bank_code = "";
        }
        /**
         * For a current year Y, the year list becomes "None", Y, Y+1 … Y+50 (52 entries). The
         * month list is "None" followed by 12 months, so positions 1 to 12 are the month numbers.
         */
        private void setExpiryDateInputs(){
            final int thisYear;
            final int nextYears = 50;


            Calendar calendar = Calendar.getInstance();
            thisYear = calendar.get(Calendar.YEAR);
            currentYear = thisYear;
            currentMonth = calendar.get(Calendar.MONTH) + 1;

            // Year
            CCExpiryYears.add("None");
            for(int i = thisYear ; i <= (thisYear+nextYears) ; i++){
                CCExpiryYears.add(Integer.toString(i));
            }

            //Month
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
     * Called from the broadcast receiver. Menu titles are changed on the UI thread, and only when
     * the menu exists. For example, 4 minutes and 7 seconds are shown as " 04:07 ". On expiry the
     * title reads "Session Expired" and the timeout path runs.
     */
    private void updateRemainingTime(final boolean is_expired){

        MenuItem menu_item_txn_session = null;
        if(create_options_menu_flag == 1){
            menu_item_txn_session = pwe_net_bank_menu.findItem(R.id.menu_txn_session_time);
        }

        if(is_expired){
            final MenuItem finalMenu_item_txn_session = menu_item_txn_session;
            if(create_options_menu_flag == 1) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finalMenu_item_txn_session.setTitle("Session Expired");
                    }
                });
            }
            showSessionTimeOut();
        }else{
            final MenuItem finalMenu_item_txn_session = menu_item_txn_session;
            final String m = String.format("%02d", PWEStaticDataModel.TXN_SESSION_UPDATED_MINUTES);
            final String s = String.format("%02d", PWEStaticDataModel.TXN_SESSION_UPDATED_SECONDS);
            if(create_options_menu_flag == 1) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finalMenu_item_txn_session.setTitle(" " + m + ":" + s + " ");
                    }
                });
            }
        }

    }

    /**
     * A timeout is reported only while the screen is in the foreground. When minimized, onResume
     * checks the handler's expiry flag instead.
     */
    public void showSessionTimeOut(){
        if(!txnTimeOutHandler.IsMinimize()){
            setTimoutResult();
        }
    }
    /**
     * Fills the amount views and sets amount_str_. With discounts disabled, as onCreate leaves
     * them, it shows the "emi" payment amount and convenience fee. With a coupon applied, it shows
     * the initial amount, the discount and the discounted totals.
     */
    private void setBasicInfo(){

        String discounted_payment_str = "0.0";
        String conv_fee_str = "0.0";
        String discounted_conv_fee_str = "0.0";
        String fr_discount_code = "";
        String fr_discount_amount_str = "0.0";
        String fr_discounted_amount_payable_str = "0.0";
        String payble_label_str = " Payable Amount";

        String discount_coupon_type = payinfoHandler.getAppliedDiscountType();
        String fr_discount_type = " ("+discount_coupon_type+")";

        String present_amount_str = pamtHelper.getPaymentAmountStr(mode_selected);

        if(is_discount_enabled){
            linearDiscountCodeHolder.setVisibility(View.VISIBLE);

            tvAvailableCodesCount.setText(discount_list.size()+" discount code available");
            // Check if coupon is applied already
            if(payinfoHandler.getIsDiscountCouponApplied()){
                linearAppliedDiscountCodeHolder.setVisibility(View.VISIBLE);
                linearConvFeeWithDiscountHolder.setVisibility(View.VISIBLE);
                linearDiscountedAmountHolder.setVisibility(View.VISIBLE);
                linearApplyDiscountCodeHolder.setVisibility(View.GONE);
                payble_label_str =  "Transaction Amount";

                present_amount_str = pamtHelper.getInitialPaymentAmountStr();
                fr_discount_code = payinfoHandler.getAppliedDiscountCouponCode()+" Applied";

                fr_discount_amount_str = pamtHelper.getDiscountAmountStr(mode_selected_for_discount);
                fr_discounted_amount_payable_str = pamtHelper.getDiscountedAmountPayableStr(mode_selected_for_discount);
                discounted_payment_str =  pamtHelper.getDiscountedPaymentAmountStr(mode_selected_for_discount);
                discounted_conv_fee_str = pamtHelper.getDiscountedConvenienceFeeStr(mode_selected_for_discount);

            }else{
                linearAppliedDiscountCodeHolder.setVisibility(View.GONE);
                linearConvFeeWithDiscountHolder.setVisibility(View.GONE);
                linearDiscountedAmountHolder.setVisibility(View.GONE);
                linearApplyDiscountCodeHolder.setVisibility(View.VISIBLE);

                discounted_payment_str =  pamtHelper.getPaymentAmountStr(mode_selected);
                conv_fee_str = pamtHelper.getConvenienceFeeStr(mode_selected);
            }
        }else{

            linearApplyDiscountCodeHolder.setVisibility(View.GONE);
            linearAppliedDiscountCodeHolder.setVisibility(View.GONE);
            linearDiscountCodeHolder.setVisibility(View.GONE);
            viewDiscountDivider.setVisibility(View.GONE);

            discounted_payment_str = pamtHelper.getPaymentAmountStr(mode_selected);
            conv_fee_str = pamtHelper.getConvenienceFeeStr(mode_selected);
        }

        //***********************************************
        tv_initial_amount_to_pay.setText(" "+getApplicationContext().getString(R.string.rupees)+" "+present_amount_str);
        // The fee is compared as text, so only the exact string "0.0" hides the fee line; "0" or
        // "0.00" would still show it.
        if("0.0".equals(conv_fee_str)){
            tv_conv_fee_header.setVisibility(View.GONE);
        }else{
            tv_conv_fee_header.setVisibility(View.VISIBLE);
            tv_conv_fee_header.setText(getApplicationContext().getString(R.string.rupees)+" "+conv_fee_str+" ( Convenience fee )");
        }
        //***********************************************

        // Set discounted details
        tvAppliedDiscountCode.setText(fr_discount_code);
        tvAppliedDiscountType.setText(fr_discount_type);
        tvDiscountAmount.setText("- "+getApplicationContext().getString(R.string.rupees)+" "+fr_discount_amount_str);

        // The discounted fee line is hidden unless a coupon is applied, since
        // discounted_conv_fee_str stays "0.0" in the other branches.
        if("0.0".equals(discounted_conv_fee_str)){
            tvConvFeeWithDiscount.setVisibility(View.GONE);
            linearConvFeeWithDiscountHolder.setVisibility(View.GONE);
        }else{
            tvConvFeeWithDiscount.setVisibility(View.VISIBLE);
            tvConvFeeWithDiscount.setText("+ "+getApplicationContext().getString(R.string.rupees)+" "+discounted_conv_fee_str);
        }

        tvDiscountedAmount.setText(" "+getApplicationContext().getString(R.string.rupees)+" "+fr_discounted_amount_payable_str);
        tv_total_amount_payable.setText(" "+getApplicationContext().getString(R.string.rupees)+" "+discounted_payment_str);
        buttonPayCredit.setText(" Pay ");

        tvAmtPayablelabel.setText(payble_label_str);

        // In every branch discounted_payment_str holds the amount to be paid, which is the figure
        // the options request sends.
        amount_str_ = discounted_payment_str;

    }

    /**
     * Reports "txn_session_timeout" with a "Transaction timeout." error. It is reached from an
     * expiry broadcast in the foreground or from onResume.
     */
    public void setTimoutResult(){

        JSONObject payment_response = new JSONObject();
        try {
            payment_response.put("error", "Transaction timeout.");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendResponseToMerchant("txn_session_timeout", payment_response.toString(),RESULT_CANCELED);
    }

    /**
     * Re-enables the Pay guard, marks the screen foreground, and reports a timeout if the session
     * expired while the screen was minimized.
     */
    protected void onResume() {
        open_payment_option = true;
        payinfoHandler.setAppSwipeFlag(true);
        txnTimeOutHandler.setIsMinimize(false);
        if(txnTimeOutHandler.IsTxnSessionExpire()){
            setTimoutResult();
        }
        super.onResume();
    }
    /**
     * Stores the status so a re-created instance can read it, and marks the screen minimized so
     * timeout broadcasts are deferred to onResume.
     */
    protected void onPause() {
        payinfoHandler.setPweLastTransactionStatus(trxn_status);
        txnTimeOutHandler.setIsMinimize(true);
        super.onPause();
    }
    /**
     * Clearing the EMI-initialized flag means the next onCreate is not treated as a
     * re-initialization. The catch swallows anything unregisterReceiver throws, such as the error
     * for a receiver that is not registered.
     */
    protected void onDestroy(){
        payinfoHandler.setAppSwipeFlag(false);
        payinfoHandler.setEMIInitializedFlag(false);
        payinfoHandler.setPweLastTransactionStatus(trxn_status);
        try{
            unregisterReceiver(timerBroadCastReciever);
        }catch(Exception | Error e){

        }
        super.onDestroy();
    }
    /**
     * Each block is an independent id check, so exactly one block runs for a given click.
     */
    @Override
    public void onClick(View view) {

        // With reasons enabled, Cancel only swaps to the reason panel, and the panel's Abort
        // button opens the confirm dialog. Otherwise Cancel opens the dialog directly.
        if(view.getId() == R.id.button_cancel_trxn){
            if(cancel_rsn_en_flag == 1) {
                doContinueTransaction(false);
            }else{
                showUserCancelDialog();
            }
        }

        // Returns from the reason panel to the payment views; the reason selection stays as it
        // was.
        if(view.getId() == R.id.btn_continue_txn){
            if(cancel_rsn_en_flag == 1) {
                doContinueTransaction(true);
            }
        }

        if(view.getId()== R.id.btn_abort_txn){
            showUserCancelDialog();
        }

        // Clears the plan, card and bank, then rebuilds the bank adapters and returns to the bank
        // step.
        if(view.getId()== R.id.btn_change_bank){
            clearSelectedPlanData();
            initializeBanksAdapter();
            showEMIBanks();
        }
        if(view.getId()== R.id.btn_change_plan){
            clearSelectedCardData();
            showEMIPlans();
        }

        if(view.getId()== R.id.button_back_to_payment_option){
            onBackPressed();
        }

        // Moves to card entry only when a plan row has been tapped.
        if(view.getId()== R.id.btn_next_emi){
            if(selectedEmiPlan != null) {
                emiPlanId = selectedEmiPlan.getEmi_plan_id();
                showEMICreditCards();
            }else{
                generalHelper.showPweToast("Please select plan");
            }
        }

        // Pay path: connection check, Luhn check, field validation, encryption, plan details, then
        // a single launch of the payment activity.
        if(view.getId() == R.id.button_proceed_for_payment){
            ConnectionDetector cd = new ConnectionDetector(PWEEmiActivity.this);
            if(cd.isConnectingToInternet()) {

                String card_no = editCardNumber.getText().toString();
                // Strips the dashes the card-number watcher inserts, so the Luhn check and
                // encryption see digits only.
                String spaceless_card_no = card_no.replaceAll("-", "");

                // && stops at a failed Luhn check, so validateAllFields and its messages run only
                // for a number that passes.
                if(generalHelper.validatePweCardByLunh(spaceless_card_no) && validateAllFields()) {

                    tvCardNumberError.setVisibility(View.GONE);
                    access_key = payinfoHandler.getMerchantAccessKey();
                    // Card Detail
                    paymentoption = "emiview";
                    card_num = spaceless_card_no;
                    name_on_card = editNameOnCard.getText().toString();
                    cardType = selected_card_type;

                    //**********************************************************

                    String exp_month = Integer.toString(spinnerExpMonth.getSelectedItemPosition());
                    // The month comes from the spinner position and is padded to two digits:
                    // position 3 gives "03", so the expiry becomes "03/" followed by the selected
                    // year text.
                    if(exp_month.length() == 1){
                        exp_month = "0"+exp_month;
                    }

                    String exp_year = spinnerExpYear.getSelectedItem().toString();
                    if (is_cvv == 1) {
                        exp_date = exp_month + "/" + exp_year;

                        cvv = editCVVNumber.getText().toString()  ;
                        is_cvv_param = "off";
                    }
                    else
                    {
                        is_cvv_param = "on";
                        exp_date = "00/0000";
                    cvv = "0";
                    }

                    //**********************************************************
                    userAgent = "android";
                    // Fixed device descriptors sent with every payment from this screen.
                    device = "mobile";
                    ismobile = 1;

                    String encrypted_card_no = "";
                    String encrypted_exp_date = "";
                    String encrypted_name_on_card = "";
                    String encrypted_cvv = "";

                    try {


                        // Each field is encrypted separately with the same public key and
                        // Base64-encoded without line breaks. If loading the key or encrypting
                        // throws, the exception is printed and any field not yet encrypted stays
                        // "" in the extras.
                        byte[] encryptedCardNo = rsaHelper.RSAEncrypt(card_num, rsaHelper.loadPublicKey(PWEStaticDataModel.public_key_for_rsa));
                        encrypted_card_no = Base64.encodeToString(encryptedCardNo,Base64.NO_WRAP);

                        byte[] encryptedNameOnCard = rsaHelper.RSAEncrypt(name_on_card, rsaHelper.loadPublicKey(PWEStaticDataModel.public_key_for_rsa));
                        encrypted_name_on_card = Base64.encodeToString(encryptedNameOnCard,Base64.NO_WRAP);

                        byte[] encryptedExpDate = rsaHelper.RSAEncrypt(exp_date, rsaHelper.loadPublicKey(PWEStaticDataModel.public_key_for_rsa));
                        encrypted_exp_date  = Base64.encodeToString(encryptedExpDate,Base64.NO_WRAP);

                        byte[] encryptedCvv  = rsaHelper.RSAEncrypt(cvv, rsaHelper.loadPublicKey(PWEStaticDataModel.public_key_for_rsa));
                        encrypted_cvv = Base64.encodeToString(encryptedCvv,Base64.NO_WRAP);

                    } catch (GeneralSecurityException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // Plan figures and the bank code, sent as a JSON string in "emi_dict".
                    // selectedEmiPlan cannot be null on this path, because Next requires a plan
                    // first.
                    JSONObject emi_dict = new JSONObject();
                    try {
                        if(selectedEmiPlan != null){
                            emi_dict.put("rate_of_interest",selectedEmiPlan.getEmi_roi());
                            emi_dict.put("emi_amount",selectedEmiPlan.getEmi_amount());
                            emi_dict.put("is_flat_rate",selectedEmiPlan.getEmi_process_flat());
                            emi_dict.put("emi_id",selectedEmiPlan.getEmi_plan_id());
                            emi_dict.put("discount",selectedEmiPlan.getEmi_discount());
                            emi_dict.put("principal_amount",selectedEmiPlan.getPrincipal_amount());
                            emi_dict.put("emi_tenure",selectedEmiPlan.getEmi_tenure());
                            emi_dict.put("total_interest",selectedEmiPlan.getEmi_interest());
                            emi_dict.put("description",selectedEmiPlan.getEmi_desc());
                            emi_dict.put("bank_code",selected_bank_code);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Clears the guard before launching; onResume sets it back when the user
                    // returns.
                    if(open_payment_option) {
                        open_payment_option = false;
                        //If Valid card number redirect to Process Payment
                        processPayment(access_key, paymentoption, bankname, encrypted_card_no, encrypted_name_on_card, cardType, encrypted_exp_date, selectedCouponIdList, otherbankname, encrypted_cvv, userAgent, device, ismobile, is_cvv_param,selected_bank_code,emiPlanId,emi_dict);

                    }
                }else{
                    // Re-enables Pay after a failed check. Only the Luhn message is set here;
                    // validateAllFields has already shown its own messages.
                    open_payment_option = true;
                    if(!generalHelper.validatePweCardByLunh(spaceless_card_no)){
                        tvCardNumberError.setText("Invalid card number");
                        tvCardNumberError.setVisibility(View.VISIBLE);
                    }
                }
            }else{
                open_payment_option = true;
                generalHelper.showNotInternetSnack(linearLayoutRoot);
            }
        }

        // Show All availale discount list
        if(view.getId() == R.id.image_apply_discount_forward ||
                view.getId() == R.id.text_applied_discount_code_n ||
                view.getId() == R.id.linear_apply_discount_holder_n){

            // The coupon sheet opens only when discount codes exist and the entered number passes
            // Luhn. Otherwise a toast is shown, plus an inline message when one is given.
            JSONObject validation_obj = validateCardNumber();
            try {

                boolean is_card_valid = validation_obj.getBoolean("status");
                if(is_card_valid){
                    discountCodeHelper.openBottomSheetApplyCoupon(PWEEmiActivity.this);
                }else{
                    String text_error_msg = validation_obj.getString("text_error_message");
                    String toast_error_msg = validation_obj.getString("toast_error_message");
                    generalHelper.showPweToast(toast_error_msg);
                    if(!text_error_msg.equals("") && !text_error_msg.isEmpty()) {
                        tvCardNumberError.setVisibility(View.VISIBLE);
                        tvCardNumberError.setText(text_error_msg);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // Reset Appliect Discount Coupon
        if(view.getId() == R.id.btn_reset_applied_discount_code_n){
            // Clears the applied coupon and redraws the amounts.
            pamtHelper.resetAppliedCouponFlag(false,"","","");
            setBasicInfo();
        }

    }

    /**
     * Returns JSON with "status", "toast_error_message" and "text_error_message". An empty
     * discount list fails with a toast only; an entered number must pass Luhn; an empty number
     * fails with both messages. The inline error is hidden only on success.
     */
    public JSONObject validateCardNumber(){
        String toast_error_msg = "";
        String text_error_msg = "";

        boolean is_card_valid = false;

        String card_number =  editCardNumber.getText().toString();
        String spaceless_card_no = card_number.replaceAll("-", "");
        JSONObject validation_obj = new JSONObject();

        if(discount_list.size() < 1){
            toast_error_msg = "Discount codes are not available for this payment mode";
            text_error_msg = "";
        }else if((spaceless_card_no != null && !spaceless_card_no.isEmpty() && !spaceless_card_no.equals(""))) {
                if (generalHelper.validatePweCardByLunh(spaceless_card_no)) {
                    is_card_valid = true;
                    text_error_msg = "";
                }else{
                    toast_error_msg = "Please enter valid card number before applying discount code";
                    text_error_msg = "Invalid card number";
                }

        }else{
            toast_error_msg = "Please enter card number before applying discount code";
            text_error_msg = "Enter card number";
        }

        if(is_card_valid){
            tvCardNumberError. setVisibility(View.GONE);
        }

        try {
            validation_obj.put("status",is_card_valid);
            validation_obj.put("toast_error_message",toast_error_msg);
            validation_obj.put("text_error_message",text_error_msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return validation_obj;
    }


    /**
     * OK sends the cancel request only when validateCancellation passes, and the dialog closes
     * either way. The Cancel button only closes the dialog.
     */
    private void showUserCancelDialog() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PWEEmiActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setMessage("Do you really want to cancel the transaction ?");
        alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                if(validateCancellation()){
                    status_cancel = 1;
                    sendUserCancelRequest();
                }

                arg0.dismiss();
            }
        });

        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();
            }
        });

        alertDialogBuilder.show();

    }

    /**
     * Posts key, status and reason on Retrofit's callback thread. A failed call or an unreadable
     * body raises retry_cancel_count; counts 1 and 2 go to retryCancelRequest, and count 2 resets
     * to 0, so the count never passes 2.
     */
    private void sendUserCancelRequest(){
        access_key =  payinfoHandler.getMerchantAccessKey();
        pwe_progress_loader.show();
        final RetroAPI service = new Retrofit.Builder().baseUrl(EndPointUrl).addConverterFactory(new ToStringConverterFactory()).build().create(RetroAPI.class);
        Call<String> call_to_user_cancel = service.userCancelRequest(access_key, status_cancel,cancellation_reason);
        call_to_user_cancel.enqueue(new Callback<String>() {

            @Override
            public void onResponse(Call<String> call, Response<String> response) {

                if (pwe_progress_loader != null ) {
                    pwe_progress_loader.dismiss();
                }

                try {

                    // A null body throws here and is caught below as a failed attempt.
                    String response_text = response.body().toString();
                    handleUserCancelResponse(response_text);

                }catch(Exception e){
                    retry_cancel_count = retry_cancel_count+1;

                    if(retry_cancel_count <= 2) {
                        retryCancelRequest();
                    }
                }

            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {

                if (pwe_progress_loader != null) {
                    pwe_progress_loader.dismiss();
                }

                retry_cancel_count = retry_cancel_count+1;

                if(retry_cancel_count <= 2) {
                    retryCancelRequest();
                }
            }
        });


    }

    /**
     * Forwards the server's "final_response" to the merchant as "user_cancelled". If the body is
     * not JSON or lacks that key, payment_response stays null and null is sent.
     */
    private void handleUserCancelResponse(String response_text){
        String payment_response = null;

        try {
            JSONObject user_cancel_response = new JSONObject(response_text);

            payment_response = user_cancel_response.getString("final_response");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        sendResponseToMerchant("user_cancelled",payment_response,RESULT_CANCELED);
    }

    /**
     * For example, the first failure sets count 1 and shows "Please retry", where OK re-validates
     * and resends. A second failure sets count 2, which is reset to 0, and OK reports
     * "user_cancelled" with a connection error.
     */
    private void retryCancelRequest() {

        if(retry_cancel_count == 1){
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PWEEmiActivity.this);
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setMessage("Please retry ");
            alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    if(validateCancellation()){
                        sendUserCancelRequest();
                    }
                    arg0.dismiss();
                }
            });

            alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    arg0.dismiss();
                }
            });

            alertDialogBuilder.show();
        }

        if(retry_cancel_count == 2){
            retry_cancel_count = 0;
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PWEEmiActivity.this);
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setTitle("Failed");
            alertDialogBuilder.setMessage("Please check your internet connection !");
            alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    JSONObject payment_response = new JSONObject();
                    try {
                        payment_response.put("error", "This transaction is dropped because weak internet connection");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    sendResponseToMerchant("user_cancelled", payment_response.toString(),RESULT_CANCELED);

                    arg0.dismiss();
                }
            });
            alertDialogBuilder.show();
        }
    }

    /**
     * Checks card number, name, expiry and then CVV, stopping at the first group that fails. Only
     * that group's message shows and later groups keep their old messages.
     */
    public boolean validateAllFields(){

        boolean is_valid = false;

        String card_no = editCardNumber.getText().toString();
        String card_holder_name = editNameOnCard.getText().toString();
        String cvv_number = editCVVNumber.getText().toString();

        if(card_no.isEmpty()){
            tvCardNumberError.setVisibility(View.VISIBLE);
            tvCardNumberError.setText("Enter card number");
            return is_valid;
        }
        else{
            tvCardNumberError.setVisibility(View.GONE);
        }


        if(card_holder_name.isEmpty()){

            tvNameOnCardError.setText("Enter name");
            tvNameOnCardError.setVisibility(View.VISIBLE);
            return is_valid;
        }
        else{
            tvNameOnCardError.setVisibility(View.GONE);
        }




        // Date Expiration validations

        int position_month = spinnerExpMonth.getSelectedItemPosition();
        // getSelectedItem returns the list text, so the "None" entry at index 0 is detected as
        // text.
        String selected_year_str = spinnerExpYear.getSelectedItem().toString();
        int exp_year = 0;

        if(!selected_year_str.equals("None")  && position_month > 0){
            exp_year = Integer.parseInt(selected_year_str);

            // Expiry is valid through its month. If the current month is 5, month 4 of the current
            // year fails and month 5 passes. The year list begins at currentYear, so a chosen year
            // is never below it and the year message here does not appear.
            if(exp_year <= currentYear && position_month < currentMonth){
                tvExpMonthError.setVisibility(View.VISIBLE);
                tvExpMonthError.setText("Select valid month");

                if(exp_year < currentYear) {
                    tvExpYearError.setText("Select valid year");
                    tvExpYearError.setVisibility(View.VISIBLE);
                }
                else{
                    tvExpYearError.setVisibility(View.GONE);
                }

                return is_valid;
            }else{
                tvExpYearError.setVisibility(View.GONE);
                tvExpMonthError.setVisibility(View.GONE);
                is_valid = true;
            }

        }else{
            if(selected_year_str.equals("None")) {
                tvExpYearError.setText("Select expiry year");
                tvExpYearError.setVisibility(View.VISIBLE);
            }else{
                tvExpYearError.setVisibility(View.GONE);
            }
            if(position_month<=0){
                tvExpMonthError.setText("Select expiry month");
                tvExpMonthError.setVisibility(View.VISIBLE);
            }else{
                tvExpMonthError.setVisibility(View.GONE);
            }
            return is_valid;
        }

        if(!is_valid){
            return is_valid;
        }

        // Skipped when is_cvv is 0, matching the placeholder CVV sent in onClick. The text must
        // be digits only and have at least 3 characters. The upper limit comes from the length
        // filter set by the card-number watcher.
        if(is_cvv != 0) {
            // A digits-only match also rejects empty text.
            Pattern digits_pattern = Pattern.compile("[0-9]+");
            if (!digits_pattern.matcher(cvv_number).matches()) {
                tvCvvError.setText("Enter valid CVV number");
                tvCvvError.setVisibility(View.VISIBLE);
                return false;
            } else {
                tvCvvError.setVisibility(View.GONE);
            }

            if (cvv_number.isEmpty()) {
                tvCvvError.setText("Enter CVV number");
                tvCvvError.setVisibility(View.VISIBLE);
                return false;
            } else if (cvv_number.length() < 3) {
                tvCvvError.setText("Invalid CVV number");
                tvCvvError.setVisibility(View.VISIBLE);
                return false;
            } else {
                tvCvvError.setVisibility(View.GONE);
            }
        }

        return  is_valid;
    }

    /**
     * Card-number watcher: keeps dash grouping, sets the card type and icon, and sets the CVV
     * length. CVV watcher: rejects non-digit input.
     */
    private void validateCardDetails(){

        editCardNumber.addTextChangedListener(new TextWatcher() {
            // Dash inserted between groups of four digits, so every fifth character position holds
            // a separator.
            private static final char SEPARATOR = '-';

            // When the field becomes empty, the card icon goes back to the default.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.toString().isEmpty()){
                    generalHelper.setImageToImageView("",iv_card_type,PWEStaticDataModel.PWEDefaultCardTypeIcon);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing...
            }

            // s.delete and s.insert call this watcher again, but the new length is not a multiple
            // of 5, so the nested call changes nothing.
            @Override
            public void afterTextChanged(Editable s) {
                String input_card_number = s.toString();
                // Remove separator char
                if (s.length() > 0 && (s.length() % 5) == 0) {
                    // Backspace over a group edge: "1234-" (length 5) ends with the separator,
                    // which is removed to leave "1234".
                    final char c = s.charAt(s.length() - 1);
                    if (SEPARATOR == c) {
                        s.delete(s.length() - 1, s.length());
                    }
                }
                // Insert char where needed.
                if (s.length() > 0 && (s.length() % 5) == 0) {
                    char c = s.charAt(s.length() - 1);
                    // Only if its a digit where there should be a separator we insert a separator
                    if (Character.isDigit(c) && TextUtils.split(s.toString(), String.valueOf(SEPARATOR)).length <= 4) {
                        // Typing "5" after "1234" gives length 5, so a dash goes before it:
                        // "1234-5". The ≤4 split check stops inserting once four dashes make five
                        // groups, for example at length 25.
                        s.insert(s.length() - 1, String.valueOf(SEPARATOR));
                    }
                }

                 // input_card_number was read before the separator edits above, and its dashes
                 // are stripped here. The card regular expressions therefore always see bare digits.
                 input_card_number = input_card_number.replaceAll("-", "");
                // The CVV limit is 4 digits for "amex" and 3 for any other matching type, and it
                // applies only when a pattern matches.
                InputFilter[] fArray =new InputFilter[1];
                for(CardValidationModel card_model : listCardExpression){

                    if (input_card_number.matches(card_model.getCard_reg_exp())) {
                        if(card_model.getCard_type().equals("amex")){
                            fArray[0] = new InputFilter.LengthFilter(4);
                            editCVVNumber.setFilters (fArray);
                        }else{
                            fArray[0] = new InputFilter.LengthFilter(3);
                            editCVVNumber.setFilters (fArray);
                        }

                        // The icon URL always uses the live base URL, whatever the payment mode.
                        String card_type_image = PWEStaticDataModel.REST_BASE_URL + card_model.getCard_type_image();
                        generalHelper.setImageToImageView(card_type_image,iv_card_type,PWEStaticDataModel.PWEDefaultCardTypeIcon);

                        if(card_model.getCard_type() != null){
                            selected_card_type = card_model.getCard_type();
                        }
                        break;
                    }

                }

            }
        });

        editCVVNumber.addTextChangedListener(new TextWatcher() {
            // Checks only the character at start, the first changed position. A non-digit clears
            // the whole field.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                try {
                    // A deletion makes start equal to the new length, so charAt throws and the
                    // catch leaves the text alone. For example, deleting the last digit of "123"
                    // reads index 2 of "12".
                    boolean is_digit = Character.isDigit(s.toString().charAt(start));
                    if (is_digit) {
                        tvCvvError.setText("");
                        tvCvvError.setVisibility(View.GONE);
                        editCVVNumber.refreshDrawableState();
                    } else {
                        tvCvvError.setText("Please enter valid CVV number");
                        tvCvvError.setVisibility(View.VISIBLE);
                        // Clearing the text calls this method again with empty text; charAt(0)
                        // then throws and is caught.
                        editCVVNumber.setText("");
                    }
                }catch(StringIndexOutOfBoundsException e){
                    e.printStackTrace();
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing...
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


    }

    /**
     * Puts every value in an extra and starts the payment activity for request code 100. In
     * onClick the coupon list goes in twice ("selected_coupon" and "selectedCouponIdList"), and
     * "saved_card_cvv" and "card_id" are always "" from this screen.
     */
    private void processPayment(String access_key,
                                String paymentoption,
                                String bankname,
                                String card_num,
                                String name_on_card,
                                String cardType,
                                String exp_date,
                                ArrayList<String> selectedCoupon,
                                String otherbankname,
                                String cvv,
                                String userAgent,
                                String device,
                                int ismobile,
                                String iscvv,
                                String emi_bank,
                                String emi_id,
                                JSONObject emi_dict) {

        Intent intent = new Intent(PWEEmiActivity.this, PWEProcessPaymentActivity.class);
        intent.putExtra("access_key", access_key);
        intent.putExtra("paymentoption", paymentoption);
        intent.putExtra("bankname", bankname);
        intent.putExtra("card_num", card_num);
        intent.putExtra("name_on_card", name_on_card);
        intent.putExtra("cardType", cardType);
        intent.putExtra("exp_date", exp_date);
        intent.putExtra("selected_coupon", selectedCoupon);
        intent.putExtra("otherbankname", otherbankname);
        intent.putExtra("cvv", cvv);
        intent.putExtra("userAgent", userAgent);
        intent.putExtra("device", device);
        intent.putExtra("ismobile", ismobile);
        intent.putStringArrayListExtra("selectedCouponIdList", selectedCouponIdList);
        intent.putExtra("iscvv", iscvv);
        intent.putExtra("flag_save_card", save_card_flag);
        intent.putExtra("saved_card_cvv", "");
        intent.putExtra("card_id", "");
        intent.putExtra("emi_bank", emi_bank);
        intent.putExtra("emi_id",emi_id);
        intent.putExtra("emi_dict",emi_dict.toString());
        startActivityForResult(intent, 100);
    }

    /**
     * "invalid_input_data" keeps this screen open and marks the transaction continuable. Any other
     * result is marked completed and passed to the caller unchanged. A null Intent throws, the
     * exception is swallowed, and the screen stays open.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100) {

            try {
                String result = data.getStringExtra("result");

                if (result.equals("invalid_input_data") ) {
                    do_continue_same_trxn = 1;
                }else{
                    trxn_status = "completed";
                    setResult(resultCode, data);
                    finish();
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * doInBackground only enqueues an asynchronous Retrofit call and returns null. The loader
     * shown in onPreExecute is dismissed in onPostExecute, which runs once enqueueing returns, not
     * when the response arrives. The response callbacks then update lists and views on Retrofit's
     * callback thread.
     */
    public class getEmiOptions extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... arg0) {
            access_key = payinfoHandler.getMerchantAccessKey();

            final RetroAPI service = new Retrofit.Builder().baseUrl(EndPointUrl).addConverterFactory(new ToStringConverterFactory()).build().create(RetroAPI.class);

            // amount_str_ was set by setBasicInfo in onCreate before this task started.
            String emi_amount = amount_str_;

            Call<String> call_to_get_emi_options = service.getEMIOptions(access_key,emi_amount);
            call_to_get_emi_options.enqueue(new Callback<String>() {

                // A body with "status" true rebuilds the bank lists. A body with "status" false
                // shows the message and the error state. A null or non-JSON body only shows a
                // toast.
                @Override
                public void onResponse(Call<String> call, Response<String> response) {

                    try {

                        // An error status gives a null body, which throws here; the catch below
                        // handles it as it does a bad JSON body.
                        String response_text = response.body().toString();

                        // An error status gives a null body, so the toString above throws and is
                        // caught below, just as a non-JSON body is.
                        JSONObject get_emi_options_response = new JSONObject(response_text);
                        boolean get_emi_status = get_emi_options_response.getBoolean("status");


                        if(get_emi_status){
                            popular_bank_list   = new ArrayList<EmiBanksModel>();
                            other_bank_list     = new ArrayList<EmiBanksModel>();

                            // Placeholder at index 0 of the spinner list, with an empty plan list.
                            // The spinner listener ignores position 0.
                            EmiBanksModel e_banks_model = new EmiBanksModel();
                            e_banks_model.setId("-1");
                            e_banks_model.setBank_code("NA");
                            e_banks_model.setBank_logo("NA");
                            e_banks_model.setBank_display_name("Select bank");
                            e_banks_model.setEmi_list(new ArrayList<EmiPlansModel>());
                            other_bank_list.add(e_banks_model);

                            if(get_emi_options_response.has("data")) {
                                JSONArray bank_arr_data = get_emi_options_response.getJSONArray("data");
                                for (int i = 0; i < bank_arr_data.length(); i++) {
                                    // for each issuing bank Array
                                    JSONObject issuing_bank_obj = bank_arr_data.getJSONObject(i);

                                    //  create banks_model object which holds bank info
                                    EmiBanksModel emiBanksModel = new EmiBanksModel();
                                    // The id is the bank's index in the response array.
                                    emiBanksModel.setId(Integer.toString(i));
                                    emiBanksModel.setBank_code(issuing_bank_obj.getString("bank_code"));
                                    emiBanksModel.setBank_logo(issuing_bank_obj.getString("bank_logo"));
                                    emiBanksModel.setBank_display_name(issuing_bank_obj.getString("display_name"));

                                    // Create an Emi options list for specific bank
                                    ArrayList<EmiPlansModel> tm_bank_emis = new ArrayList<EmiPlansModel>();

                                    // Each bank must have "emis" and every listed key; a missing
                                    // key throws JSONException and aborts the whole parse with a
                                    // toast.
                                    JSONArray emis = issuing_bank_obj.getJSONArray("emis");
                                    for (int j = 0; j < emis.length(); j++) {
                                        // for each emi option of specific bank object
                                        EmiPlansModel emi_plan_obj = new EmiPlansModel();
                                        // The 10 plan fields are copied as the server sends them;
                                        // only the total cost below is computed here.
                                        JSONObject emi = emis.getJSONObject(j);

                                        emi_plan_obj.setEmi_plan_id(emi.getString("emi_id"));
                                        emi_plan_obj.setEmi_desc(emi.getString("description"));
                                        double emi_amount = emi.getDouble("emi_amount");
                                        emi_plan_obj.setEmi_amount(emi_amount);
                                        emi_plan_obj.setPrincipal_amount(emi.getDouble("principal_amount"));

                                        double emi_tenure = emi.getDouble("emi_tenure");
                                        emi_plan_obj.setEmi_tenure(emi_tenure);

                                        emi_plan_obj.setEmi_roi(emi.getDouble("rate_of_interest"));
                                        emi_plan_obj.setEmi_process_flat(emi.getDouble("is_flat_rate"));
                                        emi_plan_obj.setEmi_discount(emi.getDouble("discount"));
                                        emi_plan_obj.setEmi_interest(emi.getDouble("total_interest"));

                                        // Total cost = instalment × tenure, for example 1050.5 × 6
                                        // = 6303.0. It is shown when the plan is tapped.
                                        double emi_total_cost = emi_amount * emi_tenure;
                                        emi_plan_obj.setEmi_total_cost(emi_total_cost);


                                        // add emi_option object to  emi option list
                                        tm_bank_emis.add(emi_plan_obj);
                                    }

                                    // The file name is the last path segment of the logo URL, so a
                                    // logo path ending "/x.png" gives "x.png".
                                    String bank_logo = issuing_bank_obj.getString("bank_logo");
                                    String[] logo_path_parts = bank_logo.split("/");
                                    String bank_image_name = logo_path_parts[logo_path_parts.length-1];

                                    // set Bank namge for image filename
                                    emiBanksModel.setBank_image_name(bank_image_name);

                                    // append emi options to  to list
                                    emiBanksModel.setEmi_list(tm_bank_emis);

                                    // The first five banks also go to the grid. Every bank goes to
                                    // the spinner list after the placeholder, so the spinner list
                                    // always holds one more entry than the response.
                                    if(i<5) {
                                        // add emi bank obj to popular banks list
                                        popular_bank_list.add(emiBanksModel);
                                    }

                                    // add emi bank object to other bank list
                                    other_bank_list.add(emiBanksModel);
                                }
                            }

                        }else{
                            // Default text, replaced by the server's "msg_desc" when the response
                            // includes one.
                            String msg_desc = "Unable to get emi options, Please try again";
                            if (get_emi_options_response.has("msg_desc")) {
                                msg_desc = get_emi_options_response.getString("msg_desc");
                            }
                            generalHelper.showPweToast(msg_desc);
                            showNoEmiError(msg_desc);
                        }

                        // Both conditions test the same list. The adapters are built only when at
                        // least one bank arrived; otherwise the bank step stays empty.
                        if(popular_bank_list.size()>0 && popular_bank_list.size() > 0){
                            // Initialize Adapter for popular emi banks
                            initializeBanksAdapter();
                        }

                    } catch (JSONException | NullPointerException e) {
                        // A non-JSON body, a missing key or a null body leaves the current step as
                        // it is and shows a retry toast.
                        generalHelper.showPweToast("Please try again");
                    }

                }

                @Override
                public void onFailure(Call<String> call, Throwable t) {
                    // A network-level failure only shows a toast, and the screen keeps its current
                    // state.
                    generalHelper.showPweToast("Failed, Please try again");
                }
            });

            return null;
        }

        /**
         * The loader is the dialog made in onCreate from PWE_LOADER_STYLE.
         */
        protected void onPreExecute() {
            if (pwe_progress_loader != null) {
                pwe_progress_loader.show();
            }
        }

        /**
         * The isShowing check keeps the dismiss from acting on a loader that is already closed.
         */
        protected void onPostExecute(String result) {

            if (pwe_progress_loader != null && pwe_progress_loader.isShowing()) {
                pwe_progress_loader.dismiss();
            }
            super.onPostExecute(result);
        }
    }


}
