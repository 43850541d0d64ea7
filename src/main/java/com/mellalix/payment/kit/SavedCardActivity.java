/*
 * Shows the stored cards (read as a JSON array from the payment-info handler), lets the user pick
 * one, enter or waive its CVV and optionally apply a discount code, then starts
 * PWEProcessPaymentActivity with request code 100 and relays its result to the caller. Card
 * deletion and user cancellation go through Retrofit calls against a base URL chosen by test or
 * live mode. Cancellation may first pass through a reason list, and two network failures of the
 * cancel call are handled. Static fields and flags kept in the handler carry state across
 * instances: onPause and onDestroy write the status back, so a recreated screen can tell whether
 * an earlier pending transaction must be reported as failed. A timer broadcast drives the session
 * countdown in the options menu and ends the transaction when the session expires.
 */
package com.mellalix.payment.kit;

import ZenteTra.MerchentPaymentInfoHandler;
import ZenteTra.PWEtxnTimoutPreference;

import adapters.CancellationReasonAdapter;
import adapters.CardsAdapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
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
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import clientRequestsApi.RetroAPI;

import datamodels.CancellationReasonModel;
import datamodels.CardDataModel;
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
import java.util.List;

import listeners.CancelReasonListener;
import listeners.ConnectionDetector;
import listeners.CvvListener;
import listeners.DiscountCodeListener;
import listeners.KeyBoardListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Acts as the click listener for its own buttons and discount views, so every tap is routed
 * through onClick, where a connectivity check comes before any action.
 */
public class SavedCardActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Static, so it survives across instances. sendUserCancelRequest increments it on each network
     * failure; value 1 shows a retry prompt and value 2 shows a final failure dialog and resets
     * it. onCreate also sets it back to 0.
     */
    public static int retry_cancel_count; //we'll use this variable to check how many times user is doing cancellation retry request
    /**
     * Set to 1 by onActivityResult when the process screen reports "invalid_input_data". It is
     * returned to the caller as "continue_same_txn" when the user backs out.
     */
    public static int do_continue_same_trxn; //we'll use this variable when invalid input details are entered
    /**
     * Filled either by the reason adapter or, for the last ("other") row, from the free-text field
     * in validateCancellation. It is sent with the cancel request, and an empty value means no
     * reason has been chosen yet.
     */
    private static String cancellation_reason = ""; //we'll use this variable to store reason for transction cancellation
    /**
     * Read from the handler at start and set to "completed" once a result is sent. onPause and
     * onDestroy persist it, and resumeSCPayment treats a stored "pending" as a failed transaction.
     */
    private static String trxn_status = ""; //this variable tells transaction status
    /**
     * Set to 1 just before each confirmed cancel request and sent as its status parameter.
     */
    private static int status_cancel; //this variable used as status parameter in user cancellation request
    public PayAmountHelper pamtHelper;
    public MerchentPaymentInfoHandler payinfoHandler;
    public TextView tvSelectedCard, tvSelectedCardLabel, tvCvvError;
    public EditText editCVVSelectedCard;
    public ImageView imgSelectedCardType, buttonResetAppliedDiscount, ivShowDiscountCodePopup, imageDiscountIcon, imageDiscountIcon2;
    public CheckBox checkDontHaveCVVSelectedCard;
    private RecyclerView recyclerView_Cards, recyclerView_cancellationReason;
    private LinearLayoutManager layoutManager_cards, layoutManager_c_rasons;
    public LinearLayout linearNocardsLayout, linearSelectedSavedCardLayout, linearApplyDiscountCodeHolder,
            linearAppliedDiscountCodeHolder, linearDiscountCodeHolder, linearDiscountedAmountHolder, linearConvFeeWithDiscountHolder;
    LinearLayout linearLayoutRoot, linearCancellationReason, linearMainViewHolder, linearOtherReasonHolder;
    public TextView tv_internet_label, tv_auto_debit_note, tvAppliedDiscountCode, tvAppliedDiscountType, tvDiscountAmount,
            tvConvFeeWithDiscount, tvDiscountedAmount, tvAmtPayablelabel, tvAvailableCodesCount;
    private TextView tv_initial_amount_to_pay, tv_total_amount_payable;
    public View viewDiscountDivider;
    Button buttonPayDebit, buttonUserCancell, buttonUserFail;
    private Button buttonContinue, buttonAbort;
    private EditText editOtherCancelReason;
    private LinearLayout linear_test_env_notif_holder;
    private PWECustomComponentHelper pwe_custom_component_helper;
    private KeyBoardListener keyBoardListener;
    private PWEGeneralHelper generalHelper;
    private PWEtxnTimoutPreference txnTimeOutHandler;
    /**
     * create_options_menu_flag guards every menu access in updateRemainingTime, because a timer
     * broadcast can arrive before the menu exists. cancel_rsn_en_flag is 1 when the reason list
     * must be shown before cancelling.
     */
    private int create_options_menu_flag = 0, cancel_rsn_en_flag; //1: if options menu created, 0: if options menu not created
    private CardsAdapter card_list_adapter;
    private CancellationReasonAdapter cancellation_reason_adapter;
    private BroadcastReceiver timerBroadCastReciever;
    boolean cancelTransaction = false;
    public String access_key = "";
    /**
     * Backs the cards adapter. Its positions must line up with the stored saved-cards JSON array,
     * because deletion removes the same index from both.
     */
    private ArrayList<CardDataModel> cardDataList = new ArrayList<>(); //creating the new array list
    private String card_id = "";
    private String card_type = "";
    private String cvv = "";
    /**
     * 1 means a CVV must be typed; 0 means the "don't have CVV" box is checked. The flag drives
     * validation and the iscvv parameter.
     */
    private int is_cvv = 1;
    private String saved_card = "";
    private String paymentoption = "";
    private String is_cvv_param = "";
    private String exp_date = "";
    /**
     * Stays null in this class; processPayment puts this field, not its argument, into the intent.
     */
    private String selected_coupon = null;
    private String otherbankname = "";
    private String userAgent = "";
    private String device = "";
    private String bankname = "";
    public int ismobile = 1;
    private Dialog pwe_progress_loader; //custom progress loading dialog
    private List<CancellationReasonModel> crList = new ArrayList<>();
    private Menu pwe_pay_opt_menu;
    /**
     * is_other_reason_flag is true while the last reason row is selected. is_reinitialized is set
     * when onCreate finds the handler's SC flag already set.
     */
    private boolean is_other_reason_flag, is_reinitialized;
    private TextView tv_conv_fee_header;
    private ArrayList<String> selectedCouponIdList;
    public String txn_id = "";
    private PWEDiscountCodeHelper discountCodeHelper;
    /**
     * Recomputed by setBasicInfo as "savedcard" or "creditcard" and used for the plain amount and
     * fee lookups.
     */
    public String mode_selected = "savedcard";
    /**
     * Fixed value used to fetch the discount list and the discounted amount strings.
     */
    public String mode_selected_for_discount = "savedcardview";
    public String bin_number = "", bank_wallet_name = "";
    public boolean is_discount_enabled = false;
    public String discount_validation_error = "";
    private ArrayList<DiscountCodeDataModel> discount_list = new ArrayList<>();
    /**
     * Built in onCreate as the test or live base URL plus "/webservice/"; Retrofit requires a base
     * URL that ends in a slash.
     */
    String EndPointUrl = "";
    /**
     * One-shot guard so repeated taps on Pay start the process screen only once. It is re-armed in
     * onResume and when validation fails.
     */
    public boolean open_payment_option = true;
    private RsaHelper rsaHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saved_card); //setting the activity content to layout
        keyBoardListener = new KeyBoardListener();
        // The statics outlive the previous instance, so they are reset here for each new screen.
        retry_cancel_count = 0;
        do_continue_same_trxn = 0;
        create_options_menu_flag = 0;
        is_cvv = 1;
        open_payment_option = true;
        rsaHelper = new RsaHelper();
        pwe_custom_component_helper = new PWECustomComponentHelper(this);
        pwe_progress_loader = pwe_custom_component_helper.getPWELoader(SavedCardActivity.this, PWEStaticDataModel.PWE_LOADER_STYLE);
        payinfoHandler = new MerchentPaymentInfoHandler(this);
        // Read before the SC flag is overwritten below, so resumeSCPayment compares against the
        // earlier instance's persisted status.
        trxn_status = payinfoHandler.getPweLastTransactionStatus();
        // onDestroy clears this flag, so finding it already set means the earlier instance of this
        // screen did not pass through onDestroy.
        if (payinfoHandler.getSCInitializedFlag()) { //check if sc payment re-initilized
            is_reinitialized = true;
        }
        // Marked now so that a later recreation without onDestroy can detect this instance.
        payinfoHandler.setSCInitializedFlag(true);
        generalHelper = new PWEGeneralHelper(this);
        txnTimeOutHandler = new PWEtxnTimoutPreference(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        generalHelper.setPWEActionBar(getSupportActionBar(), true);
        generalHelper.setPWEActionBarTitle();
        pamtHelper = new PayAmountHelper(this);
        selectedCouponIdList = getIntent().getStringArrayListExtra("selectedCouponIdList");
        saved_card = payinfoHandler.getSavedCards(); //getting all the saved cards
        // Only the exact mode "test" selects the test host; any other value uses the live host.
        if (payinfoHandler.getPaymentMode().equals("test")) {
            EndPointUrl = PWEStaticDataModel.REST_BASE_URL_TEST + "/webservice/";
        } else {
            EndPointUrl = PWEStaticDataModel.REST_BASE_URL + "/webservice/";
        }
        txn_id = payinfoHandler.getMerchantTxnId();
        discountCodeHelper = new PWEDiscountCodeHelper(this, mode_selected_for_discount, "creditcard");
        // Bridges the discount helper to this screen. Validation returns the JSON built by
        // validateApplyDiscountCode, and setBasicPaymentInfo redraws the amounts and the card list
        // visibility after the helper changes coupon state.
        discountCodeHelper.setDiscountCodeListener(new DiscountCodeListener() {
            @Override
            public void applySelectedDiscountCode(DiscountCodeDataModel discountCodeDataModel, int pos) {
            }

            @Override
            public JSONObject validateApplyDiscount(String discount_code) {
                return validateApplyDiscountCode(discount_code);
            }

            @Override
            public void setBasicPaymentInfo() {
                setBasicInfo();
                setCardView();
            }
        });
        is_discount_enabled = payinfoHandler.getIsDiscountCouponEnabled();
        // Clears any coupon carried over from an earlier screen, so the amounts start
        // undiscounted.
        pamtHelper.resetAppliedCouponFlag(false,"","","");
        // Must be loaded before initViews, because setBasicInfo inside it reads the list size for
        // the "discount code available" text.
        discount_list = discountCodeHelper.getDiscountCodeList(mode_selected_for_discount);
        PWEStaticDataModel.IS_APP_MINIMIZE = 0; //0:means app never minimize, 1:means app minimized
        cancellation_reason = "";
        // initViews has to run first: it creates recyclerView_cancellationReason, which
        // configureCancellationReason needs for its adapter, and the views that showSelectedCard
        // hides.
        initViews();
        showSelectedCard(false);
        configureCancellationReason();
        /** Timer broad cast reciever **/
        timerBroadCastReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context arg0, Intent intent) {
                // A missing extra defaults to false, so a broadcast without it is treated as a
                // countdown tick.
                boolean is_session_expire = intent.getBooleanExtra("is_session_expired", false);
                updateRemainingTime(is_session_expire);
            }
        };
        // Only senders holding PWE_TIMER_PERMISSION can deliver to this receiver. onDestroy
        // unregisters it.
        registerReceiver(timerBroadCastReciever, new IntentFilter("pwe_timer_broad_cast"), PWEStaticDataModel.PWE_TIMER_PERMISSION, null);
        /** Check is_reinitialized flag **/
        if (is_reinitialized) {
            // Runs after all views and the receiver are set up, so finishing here still leaves
            // onDestroy able to unregister.
            resumeSCPayment();
        }
    }

    /**
     * Only a stored "pending" status ends the screen at once, with result "error_noretry" and a
     * failure JSON. Any other status leaves the card list usable.
     */
    private void resumeSCPayment() {
        trxn_status = payinfoHandler.getPweLastTransactionStatus();
        if (trxn_status.equals("pending")) {
            JSONObject final_response = new JSONObject();
            try {
                final_response.put("error", "Transaction failed.");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendResponseToMerchant("error_noretry", final_response.toString(), RESULT_CANCELED);
        }
    }

    private void sendResponseToMerchant(String result, String final_response, int result_code) {
        // Marked before finishing so that onPause and onDestroy persist "completed"; the next
        // instance then does not treat this transaction as pending.
        trxn_status = "completed";
        Intent returnIntent = new Intent();
        returnIntent.putExtra("result", result);
        returnIntent.putExtra("payment_response", final_response);
        setResult(result_code, returnIntent);
        finish();
    }

    private void configureCancellationReason() {
        // The reason list is used only when the handler flag equals exactly 1; any other value
        // means a plain confirm dialog.
        if(payinfoHandler.getIsCReasonEabled() == 1){
            /** Show Cancellation Reasons **/
            cancel_rsn_en_flag = 1;
            crList = new ArrayList<>();
            crList = generalHelper.getCancellationsReasonList();
            initCancelReasonAdapter();
        }else{
            /** Not Show Cancellation Reasons **/
            cancel_rsn_en_flag = 0;
        }
    }

    /**
     * Implementing the Cancellation reason adapter initialization
     ***/
    private void initCancelReasonAdapter() {
        // The adapter is attached to the recycler created in initViews, so this must run after
        // initViews.
        cancellation_reason_adapter = new CancellationReasonAdapter(crList, getApplicationContext(), this);
        recyclerView_cancellationReason.setAdapter(cancellation_reason_adapter);
        cancellation_reason_adapter.setCancelReasonListener(new CancelReasonListener() {
            @Override
            public void selectReason(CancellationReasonModel crm, boolean is_other_reason_selected, int position) {
                // Keeps a single selection: only the tapped row's flag ends up true, and the
                // redraw below refreshes every row.
                for (int i = 0; i < crList.size(); i++) {
                    if (i == position) {
                        crList.get(i).setSelected_flag(true);
                    } else {
                        crList.get(i).setSelected_flag(false);
                    }
                }
                cancellation_reason_adapter.notifyDataSetChanged();
                // The last row is the "other" choice. For example, with four reasons, position 3
                // shows the text field and clears the reason, which validateCancellation later
                // fills from the typed text.
                if (position == crList.size() - 1) {
                    /** Selected other reason **/
                    linearOtherReasonHolder.setVisibility(View.VISIBLE);
                    is_other_reason_flag = true;
                    cancellation_reason = "";
                } else {
                    /** Not Selected other reason **/
                    linearOtherReasonHolder.setVisibility(View.GONE);
                    is_other_reason_flag = false;
                    cancellation_reason = crm.getReason();
                }
            }
        });
    }

    /**
     * Validate user cancellation
     **/
    public boolean validateCancellation(){
        // When reasons are disabled this always returns true. Otherwise it needs non-empty typed
        // text for "other", or a selected list reason, and shows an error on the field or a toast.
        boolean is_valid = true;
        if(payinfoHandler.getIsCReasonEabled() == 1){
            /** Validate reason is mandatory **/
            if(is_other_reason_flag){
                // Copies the typed text into the shared reason, so the cancel request sends what
                // is in the field at confirm time.
                cancellation_reason = editOtherCancelReason.getText().toString();
                if(cancellation_reason == null || cancellation_reason.equals("") || cancellation_reason.isEmpty()){
                    is_valid = false;
                    editOtherCancelReason.setError("Please enter reason");
                }
            }else{
                if(cancellation_reason == null || cancellation_reason.equals("") || cancellation_reason.isEmpty()) {
                    is_valid = false;
                    generalHelper.showPweToast("Please select cancellation reason.");
                }
            }
        }
        return is_valid;
    }

    /**
     * Implement do continue transaction
     **/
     private void doContinueTransaction(boolean is_payment_mode_visibale){
         // Swaps between the payment view and the reason panel; exactly one of the two is visible
         // after either call.
         if(is_payment_mode_visibale){
             /** Show payment options **/
             linearMainViewHolder.setVisibility(View.VISIBLE);
             linearCancellationReason.setVisibility(View.GONE);
         }else{
             /** Show cancellation reason view**/
             linearMainViewHolder.setVisibility(View.GONE);
             linearCancellationReason.setVisibility(View.VISIBLE);
         }
     }

    /**
     * Implement all the UI data
     **/
    private void initViews() {
        tv_internet_label = findViewById(R.id.no_internet_text);
        tv_auto_debit_note = findViewById(R.id.text_auto_debit_note);
        tv_initial_amount_to_pay = findViewById(R.id.text_payble_amt_pay_options);
        tv_total_amount_payable = findViewById(R.id.text_total_payment_amount);
        tv_conv_fee_header = findViewById(R.id.txt_conv_fee);
        layoutManager_cards = new LinearLayoutManager(this);
        recyclerView_Cards = findViewById(R.id.rvCards);
        tvCvvError = findViewById(R.id.text_cvv_error);
        recyclerView_Cards.setLayoutManager(layoutManager_cards);
        recyclerView_Cards.setHasFixedSize(true);
        linearLayoutRoot = findViewById(R.id.root_linear_saved_card);
        linear_test_env_notif_holder = findViewById(R.id.linear_test_notification_holder);
        buttonPayDebit = findViewById(R.id.button_proceed_for_payment);
        buttonUserCancell = findViewById(R.id.button_cancel_trxn);
        linearSelectedSavedCardLayout = findViewById(R.id.linear_selected_card_layout);
        linearNocardsLayout = findViewById(R.id.linear_no_saved_cards);
        imgSelectedCardType = findViewById(R.id.img_selected_card_type);
        tvSelectedCard = findViewById(R.id.text_selected_saved_card_no);
        tvSelectedCardLabel = findViewById(R.id.text_selected_card_check_label);
        checkDontHaveCVVSelectedCard = findViewById(R.id.selected_check_dont_have_cvv);
        editCVVSelectedCard = findViewById(R.id.selected_edit_cvv_number);
        // Any toggle clears the CVV text and removes an applied coupon, because discount
        // validation depends on the CVV state.
        checkDontHaveCVVSelectedCard.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editCVVSelectedCard.setText("");
                resetDiscounts();
                if (checkDontHaveCVVSelectedCard.isChecked()) {
                    editCVVSelectedCard.setVisibility(View.GONE);
                    tvCvvError.setVisibility(View.GONE);
                    // With the box checked, cvv stays empty and the payment goes out with iscvv
                    // "on".
                    is_cvv = 0;
                    cvv = "";
                    keyBoardListener.hideKeyboard(SavedCardActivity.this);
                } else {
                    editCVVSelectedCard.setVisibility(View.VISIBLE);
                    is_cvv = 1;
                }
            }
        });
        // Each edit to the CVV resets discounts, so an applied code is dropped whenever the CVV
        // changes.
        editCVVSelectedCard.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                resetDiscounts();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Hidden until a card is chosen. showSelectedCard later switches these between VISIBLE and
        // GONE.
        tvSelectedCard.setVisibility(View.INVISIBLE);
        imgSelectedCardType.setVisibility(View.INVISIBLE);
        checkDontHaveCVVSelectedCard.setVisibility(View.INVISIBLE);
        editCVVSelectedCard.setVisibility(View.INVISIBLE);
        tvSelectedCardLabel.setVisibility(View.INVISIBLE);
        linearAppliedDiscountCodeHolder =  findViewById(R.id.linear_applied_discount_code_holder_n);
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
        buttonResetAppliedDiscount.setOnClickListener(this);
        // Loads the bundled close, forward and discount icons into their image views through the
        // cache helper, keyed by resource name.
        PWECacheImageManager.saveDefaultIconIntoCache(this, getResources().getResourceName(PWEStaticDataModel.PWEDefaultCloseIcon), PWEStaticDataModel.PWEDefaultCloseIcon, buttonResetAppliedDiscount);
        PWECacheImageManager.saveDefaultIconIntoCache(this, getResources().getResourceName(PWEStaticDataModel.PWEDefaultForwardIcon), PWEStaticDataModel.PWEDefaultForwardIcon, ivShowDiscountCodePopup);
        imageDiscountIcon = findViewById(R.id.img_discount_icon1);
        imageDiscountIcon2 = findViewById(R.id.img_discount_icon2);
        PWECacheImageManager.saveDefaultIconIntoCache(this, getResources().getResourceName(PWEStaticDataModel.PWEDefaultDiscountIcon), PWEStaticDataModel.PWEDefaultDiscountIcon, imageDiscountIcon);
        PWECacheImageManager.saveDefaultIconIntoCache(this, getResources().getResourceName(PWEStaticDataModel.PWEDefaultDiscountIcon), PWEStaticDataModel.PWEDefaultDiscountIcon, imageDiscountIcon2);
        linearDiscountCodeHolder = findViewById(R.id.linear_discount_code_holder);
        tvDiscountedAmount = findViewById(R.id.text_discounted_amount);
        tvConvFeeWithDiscount = findViewById(R.id.text_discounted_conv_fee);
        linearDiscountedAmountHolder = findViewById(R.id.linear_discounted_amount_holder);
        linearConvFeeWithDiscountHolder = findViewById(R.id.linear_discounted_conv_fee_holder);
        tvAmtPayablelabel = findViewById(R.id.text_amt_payable_label);
        // The test-environment banner appears only when the payment mode is "test".
        if (payinfoHandler.getPaymentMode().equals("test")) {
            linear_test_env_notif_holder.setVisibility(View.VISIBLE);
        } else {
            linear_test_env_notif_holder.setVisibility(View.GONE);
        }
        /** Initialize cancellation reasons **/
        layoutManager_c_rasons = new LinearLayoutManager(this);
        recyclerView_cancellationReason = findViewById(R.id.rvCancellationReasons);
        recyclerView_cancellationReason.setLayoutManager(layoutManager_c_rasons);
        recyclerView_cancellationReason.setHasFixedSize(true);
        buttonContinue = findViewById(R.id.btn_continue_txn);
        buttonContinue.setOnClickListener(this);
        buttonAbort = findViewById(R.id.btn_abort_txn);
        buttonAbort.setOnClickListener(this);
        linearCancellationReason = findViewById(R.id.linear_cancellation_reason_holder);
        linearMainViewHolder = findViewById(R.id.linear_save_cardview_holder);
        editOtherCancelReason = findViewById(R.id.edit_other_reason);
        linearOtherReasonHolder = findViewById(R.id.linear_other_reason_text_holder);
        // Shown only after the last ("other") reason is chosen.
        linearOtherReasonHolder.setVisibility(View.GONE);
        buttonPayDebit.setOnClickListener(this);
        buttonUserCancell.setOnClickListener(this);
        buttonUserFail = findViewById(R.id.button_fail_txn);
        // The fail button is never shown on this screen.
        buttonUserFail.setVisibility(View.GONE);
        //setting all the textviews to actual strings
        setBasicInfo();
        showCards(); //show the cards list
        setCardView();
    }

    /**
     * Implementing the payment details data
     **/
    private void setBasicInfo() {
        mode_selected = "creditcard";
        if(payinfoHandler.getIsCustomerSurcharge() == 1){
            String csd_str = payinfoHandler.getCustomerSurchargeDetails();
            try {
                JSONObject chargeobj = new JSONObject(csd_str);
                if(chargeobj.has("savedcard")){
                    mode_selected = "savedcard";
                }else{
                    mode_selected = "creditcard";
                }
            } catch (JSONException e) {
                mode_selected = "creditcard";
                e.printStackTrace();
            }
        }
        String payment_amount = pamtHelper.getPaymentAmountStr(mode_selected);
        String coupon_type_str = " ("+payinfoHandler.getAppliedDiscountType()+")";
        // Defaults of "0.0" serve as hide markers in the fee checks below; each branch overwrites
        // only the values it shows.
        String discounted_payment_amount = payment_amount;
        String discounted_amount_payable = "0.0";
        String convenience_fee = "0.0";
        String conv_fee = "0.0";
        String discount_amount = "0.0";
        String discount_coupon_code = "";
        String amount_stag = " Payable Amount";
        // There are three layouts: discounts disabled, enabled with no coupon applied, and enabled
        // with a coupon applied. Only the applied case fills the discount breakdown.
        if (is_discount_enabled) {
            linearDiscountCodeHolder.setVisibility(View.VISIBLE);
            tvAvailableCodesCount.setText(discount_list.size() + " discount code available");
            if (payinfoHandler.getIsDiscountCouponApplied()) {
                linearAppliedDiscountCodeHolder.setVisibility(View.VISIBLE);
                linearConvFeeWithDiscountHolder.setVisibility(View.VISIBLE);
                linearDiscountedAmountHolder.setVisibility(View.VISIBLE);
                linearApplyDiscountCodeHolder.setVisibility(View.GONE);
                // With a coupon applied, the top line shows the initial amount. The breakdown
                // comes from the discount mode, and convenience_fee stays "0.0", so the fee header
                // is hidden.
                payment_amount = pamtHelper.getInitialPaymentAmountStr();
                discount_coupon_code = payinfoHandler.getAppliedDiscountCouponCode() + " Applied";
                discount_amount = pamtHelper.getDiscountAmountStr(mode_selected_for_discount);
                discounted_amount_payable = pamtHelper.getDiscountedAmountPayableStr(mode_selected_for_discount);
                discounted_payment_amount = pamtHelper.getDiscountedPaymentAmountStr(mode_selected_for_discount);
                conv_fee = pamtHelper.getDiscountedConvenienceFeeStr(mode_selected_for_discount);
                amount_stag = "Transaction Amount";
            } else {
                linearAppliedDiscountCodeHolder.setVisibility(View.GONE);
                linearConvFeeWithDiscountHolder.setVisibility(View.GONE);
                linearDiscountedAmountHolder.setVisibility(View.GONE);
                linearApplyDiscountCodeHolder.setVisibility(View.VISIBLE);
                // Without a coupon, the total equals the mode amount and the plain fee is shown in
                // the header.
                discounted_payment_amount = pamtHelper.getPaymentAmountStr(mode_selected);
                convenience_fee = pamtHelper.getConvenienceFeeStr(mode_selected);
            }
        } else {
            linearApplyDiscountCodeHolder.setVisibility(View.GONE);
            linearAppliedDiscountCodeHolder.setVisibility(View.GONE);
            linearDiscountCodeHolder.setVisibility(View.GONE);
            viewDiscountDivider.setVisibility(View.GONE);
            discounted_payment_amount = pamtHelper.getPaymentAmountStr(mode_selected);
            convenience_fee = pamtHelper.getConvenienceFeeStr(mode_selected);
        }
        tv_initial_amount_to_pay.setText(" " + getApplicationContext().getString(R.string.rupees) + " " + payment_amount);
        // The comparison is on the exact text "0.0", so the header hides only when the helper
        // returns that string.
        if ("0.0".equals(convenience_fee)) {
            tv_conv_fee_header.setVisibility(View.GONE);
        } else {
            tv_conv_fee_header.setVisibility(View.VISIBLE);
            tv_conv_fee_header.setText(getApplicationContext().getString(R.string.rupees) + " " + convenience_fee + " ( Convenience fee )");
        }
        tvAppliedDiscountCode.setText(discount_coupon_code);
        tvAppliedDiscountType.setText(coupon_type_str);
        tvDiscountAmount.setText("- " + getApplicationContext().getString(R.string.rupees) + " " + discount_amount);
        // conv_fee is set only in the applied-coupon branch; otherwise it stays "0.0" and hides
        // both the fee line and its holder.
        if ("0.0".equals(conv_fee)) {
            tvConvFeeWithDiscount.setVisibility(View.GONE);
            linearConvFeeWithDiscountHolder.setVisibility(View.GONE);
        } else {
            tvConvFeeWithDiscount.setVisibility(View.VISIBLE);
            tvConvFeeWithDiscount.setText("+ " + getApplicationContext().getString(R.string.rupees) + " " + conv_fee);
        }
        tvDiscountedAmount.setText(" " + getApplicationContext().getString(R.string.rupees) + " " + discounted_amount_payable);
        tv_total_amount_payable.setText(" " + getApplicationContext().getString(R.string.rupees) + " " + discounted_payment_amount);
        buttonPayDebit.setText(" Pay ");
        tvAmtPayablelabel.setText(amount_stag);
        // The note is only made visible here and is never hidden again by this method.
        if (payinfoHandler.getIsDirectDebitEnabled() == 1) { //auto debit is enabled
            tv_auto_debit_note.setVisibility(View.VISIBLE);
            tv_auto_debit_note.setText(payinfoHandler.getDirectDebitNote());
        }
    }

    /**
     * Called by setCardView when no cards remain, so the discount entry points disappear along
     * with the list.
     */
    public void hideDiscountCodeLayout() {
        linearApplyDiscountCodeHolder.setVisibility(View.GONE);
        linearAppliedDiscountCodeHolder.setVisibility(View.GONE);
        linearDiscountCodeHolder.setVisibility(View.GONE);
        viewDiscountDivider.setVisibility(View.GONE);
    }

    /**
     * Implementing the card details
     **/
    private void showCards() {
        // Each array element needs an int saved_card_id and the string fields saved_card_number
        // and card_type. A bad element stops parsing there: with three cards where the second
        // lacks card_type, only the first is listed. The adapter is still initialized afterwards.
        cardDataList.clear();
        try {
            JSONArray cardsArray = new JSONArray(saved_card);
            for (int i = 0; i < cardsArray.length(); i++) {
                JSONObject jObj = cardsArray.getJSONObject(i);
                int card_id = jObj.getInt("saved_card_id");
                String card_num = jObj.getString("saved_card_number");
                String card_type = jObj.getString("card_type");
                CardDataModel cdm = new CardDataModel(card_id, card_num, card_type);
                cardDataList.add(cdm);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        initializeAdapter(cardDataList); //initialize the card adapter with api call for deleting card
    }

    /**
     * Both branches uncheck the box and clear the CVV text. The text change fires the CVV watcher,
     * which resets discounts, so picking or hiding a card always starts from an undiscounted
     * amount.
     */
    public void showSelectedCard(boolean show_card) {
        if (show_card) {
            linearSelectedSavedCardLayout.setVisibility(View.VISIBLE);
            tvSelectedCard.setVisibility(View.VISIBLE);
            imgSelectedCardType.setVisibility(View.VISIBLE);
            checkDontHaveCVVSelectedCard.setVisibility(View.VISIBLE);
            tvSelectedCardLabel.setVisibility(View.VISIBLE);
            editCVVSelectedCard.setVisibility(View.VISIBLE);
            checkDontHaveCVVSelectedCard.setChecked(false);
            editCVVSelectedCard.setText("");
        } else {
            linearSelectedSavedCardLayout.setVisibility(View.GONE);
            tvSelectedCard.setVisibility(View.GONE);
            imgSelectedCardType.setVisibility(View.GONE);
            checkDontHaveCVVSelectedCard.setVisibility(View.GONE);
            editCVVSelectedCard.setVisibility(View.GONE);
            tvCvvError.setVisibility(View.GONE);
            tvSelectedCardLabel.setVisibility(View.GONE);
            checkDontHaveCVVSelectedCard.setChecked(false);
            editCVVSelectedCard.setText("");
        }
    }

    /**
     * Stores the list and wires the adapter callbacks: selecting a card shows the panel and
     * records its id and type, and deleting starts the server call. Both callbacks clear any
     * applied coupon.
     */
    private void initializeAdapter(ArrayList<CardDataModel> cardList) {
        cardDataList = cardList;
        /** Saved Card delete card interface callback implementation **/
        card_list_adapter = new CardsAdapter(cardDataList, getApplicationContext(), this);
        recyclerView_Cards.setAdapter(card_list_adapter); //load the card data into view
        card_list_adapter.setSelectedCvvListener(new CvvListener() {
            @Override
            public void selectCard(CardDataModel cardDataModel, int cardposition) {
                showSelectedCard(true);
                setSelectedCardDetails(cardDataModel);
                resetDiscounts();
            }

            @Override
            public void deleteCard(CardDataModel cardDataModel, int cardposition) {
                // The delete call is asynchronous, so the panel is hidden at once; the list
                // changes only if the server later reports success.
                String delete_card_id = Integer.toString(cardDataModel.card_id);
                deleteSavedCard(delete_card_id, cardposition);
                showSelectedCard(false);
                resetDiscounts();
            }
        });
    }

    private void setSelectedCardDetails(CardDataModel cdm) {
        // card_id and card_type are the values later sent with the payment and checked by discount
        // validation.
        card_id = Integer.toString(cdm.card_id);
        card_type = cdm.card_type;
        tvSelectedCard.setText("" + cdm.card_str);
        CardValidationModel cardValidationModel = generalHelper.getCardTypeObject(card_type);
        // The icon URL is the live REST base plus the image path from the card-type lookup;
        // PWEDefaultCardTypeIcon is the fallback image.
        String cardIcon = PWEStaticDataModel.REST_BASE_URL + cardValidationModel.getCard_type_image();
        generalHelper.setImageToImageView(cardIcon, imgSelectedCardType, PWEStaticDataModel.PWEDefaultCardTypeIcon);
    }

    /**
     * Executing the delete saved cards api request
     **/
    public void deleteSavedCard(String card_id, final int selected_card_position) {
        // The loader stays up until the response handler or a failure path dismisses it.
        pwe_progress_loader.show(); //progress loader start
        //building the retrofit client
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(EndPointUrl)
                .addConverterFactory(new ToStringConverterFactory())
                .build();
        //creating the api interface
        RetroAPI api = retrofit.create(RetroAPI.class);
        // The call sends the merchant access key and the card id as text; ToStringConverterFactory
        // delivers the raw body as a String.
        Call<String> call = api.deleteSavedCard(payinfoHandler.getMerchantAccessKey(), card_id);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                try {
                    // A null body throws here; the catch dismisses the loader and shows a retry
                    // toast.
                    String response_data = response.body().toString();
                    handleDeleteCardResponse(response_data, selected_card_position); //handler for response
                } catch (Exception e) {
                    if (pwe_progress_loader != null && pwe_progress_loader.isShowing()) {
                        pwe_progress_loader.dismiss();
                    }
                    generalHelper.showPweToast("Please try again.");
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                if (pwe_progress_loader != null && pwe_progress_loader.isShowing()) {
                    pwe_progress_loader.dismiss();
                }
                generalHelper.showPweToast("Please try again.");
            }
        });
    }

    /**
     * Handling the data from output of delete call backs
     **/
    private void handleDeleteCardResponse(String response_str, int selected_card_position) {
        // On a true "status", the same index is removed from the in-memory list and from the
        // stored JSON. For example, stored [A,B,C] with position 1 becomes [A,C]. A false status
        // or a parse error leaves both unchanged and shows a toast.
        try {
            JSONObject response_obj = new JSONObject(response_str);
            if (response_obj.getBoolean("status") == true) {
                //deletes the row from view (deletes from the adapter data as well)
                //selected_card_position gives the deleted position, remove that then update the model
                cardDataList.remove(selected_card_position);
                // The adapter receives the already shortened list, not a position.
                card_list_adapter.removeCard(cardDataList);
                JSONArray afterDeleteJsonArray = new JSONArray(payinfoHandler.getSavedCards());
                JSONArray data = new JSONArray();
                int len = afterDeleteJsonArray.length();
                // The stored array is rebuilt by skipping the deleted index, so its order matches
                // the adapter list afterwards.
                for (int i = 0; i < len; i++) {
                    if (i != selected_card_position) {
                        data.put(afterDeleteJsonArray.get(i));
                    }
                }
                payinfoHandler.setSavedCards(data.toString()); //setting up the data into savedcard list
                // If the last card was removed, this shows the empty-state layout and hides the
                // discount section.
                setCardView();
            } else {
                //displays a toast message
                generalHelper.showPweToast("Unable to delete the card, Please try again.");
            }
        } catch (JSONException e) {
            //displays a toast message
            generalHelper.showPweToast("Exception occured, Please try again.");
        }
        // Runs after every outcome of this method, so the loader never stays up after a parsed
        // response.
        if (pwe_progress_loader != null && pwe_progress_loader.isShowing()) {
            pwe_progress_loader.dismiss();
        }
    }

    /**
     * Hide/display card records layout
     **/
    private void setCardView() {
        // The empty state is the only place where hideDiscountCodeLayout is called during normal
        // display.
        if (cardDataList.size() == 0) { // if data empty
            hideDiscountCodeLayout();
            recyclerView_Cards.setVisibility(View.GONE); //hiding the cards list
            linearNocardsLayout.setVisibility(View.VISIBLE);
        } else {
            recyclerView_Cards.setVisibility(View.VISIBLE); //displaying the cards list
            linearNocardsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Show timer
     **/
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Both menu callbacks store the menu and raise the flag, so the timer can update its item
        // once either has run.
        pwe_pay_opt_menu = menu;
        create_options_menu_flag = 1;
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pwe_menu, menu);
        pwe_pay_opt_menu = menu;
        create_options_menu_flag = 1;
        return true;
    }

    private void updateRemainingTime(boolean is_session_expired) {
        // The item is looked up only when a menu exists; otherwise mi is null and every use below
        // is skipped by the same flag check.
        final MenuItem mi = (create_options_menu_flag == 1) ? pwe_pay_opt_menu.findItem(R.id.menu_txn_session_time) : null;
        if (is_session_expired) {
            if (create_options_menu_flag == 1) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        mi.setTitle("Session Expired");
                    }
                });
            }
            // Expiry ends the transaction only when the app is not minimized; otherwise onResume
            // finds the expired session and ends it there.
            showSessionTimeOut();
        } else {
            // The minutes and seconds come from the static model, padded to two digits; for
            // example, 4 and 7 show as " 04:07 ".
            final String final_min = String.format("%02d", PWEStaticDataModel.TXN_SESSION_UPDATED_MINUTES);
            final String final_sec = String.format("%02d", PWEStaticDataModel.TXN_SESSION_UPDATED_SECONDS);
            if (create_options_menu_flag == 1) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        mi.setTitle(" " + final_min + ":" + final_sec + " ");
                    }
                });
            }
        }
    }

    /**
     * Return back pressed result and end activity
     **/
    @Override
    public void onBackPressed() {
        // setCancelResult already calls finish; the super call follows so the default back
        // handling still runs.
        setCancelResult();
        super.onBackPressed();
    }

    private void setCancelResult() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("result", "back_pressed");
        // Tells the caller whether an invalid-input return happened, so it can continue the same
        // transaction.
        returnIntent.putExtra("continue_same_txn", do_continue_same_trxn);
        setResult(RESULT_CANCELED, returnIntent);
        finish();
    }

    /**
     * Ends the screen with "txn_session_timeout" and a JSON error, through the same path that
     * marks the status completed.
     */
    public void setTimoutResult() {
        JSONObject error = new JSONObject();
        try {
            error.put("error", "Transaction timeout.");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendResponseToMerchant("txn_session_timeout", error.toString(), RESULT_CANCELED);
    }

    public void showSessionTimeOut() {
        // While minimized, expiry is deferred to onResume, which checks IsTxnSessionExpire.
        if (!txnTimeOutHandler.IsMinimize()) {
            setTimoutResult();
        }
    }

    /**
     * Implementing the onclick triggers on the activity
     **/
    @Override
    public void onClick(View v) {
        // Every action needs connectivity; without it, any tap only shows the no-internet
        // snackbar.
        ConnectionDetector cd = new ConnectionDetector(this); //checking the internet connection
        int viewId = v.getId(); //id of the clicked view
        if (cd.isConnectingToInternet()) { //if connected to internet
            if (viewId == R.id.button_proceed_for_payment) {
                // This check reads the CVV field into cvv and passes when the CVV is waived or
                // non-empty.
                boolean is_valid = checkIfCardSelected(); //check for selected card
                if (is_valid) { //if card selected
                    access_key = payinfoHandler.getMerchantAccessKey();
                    paymentoption = "savedcardview";
                    // The parameter follows the "don't have CVV" box: a typed CVV (is_cvv 1) sends
                    // "off", and a waived CVV sends "on".
                    if (is_cvv == 1) { //if check is on
                        is_cvv_param = "off";
                    } else { //not on
                        is_cvv_param = "on";
                    }
                    String rsa_encrypted_data = "";
                    try {
                        // The CVV is RSA-encrypted with the bundled public key and Base64-encoded
                        // on one line (NO_WRAP). If either exception is thrown, the value stays
                        // "". A waived CVV is an empty string and is still encrypted.
                        rsa_encrypted_data = Base64.encodeToString(rsaHelper.RSAEncrypt(cvv,RsaHelper.loadPublicKey(PWEStaticDataModel.public_key_for_rsa)), Base64.NO_WRAP);
                    } catch (GeneralSecurityException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    userAgent = "android";
                    device = "mobile";
                    ismobile = 1;
                    // The guard is cleared before starting, so a second tap does nothing until
                    // onResume or a failed validation re-arms it.
                    if (open_payment_option) {
                        open_payment_option = false;
                        // Card number, name on card, coupon and the card-specific bank fields are
                        // passed empty; the saved card is identified by card_id alone.
                        processPayment(card_id, access_key, paymentoption, bankname, "", "", card_type, "", selectedCouponIdList, otherbankname, rsa_encrypted_data, userAgent, device, ismobile, is_cvv_param);
                    }
                } else {
                    // A failed check re-arms the Pay button and shows the CVV prompt under the
                    // field.
                    open_payment_option = true;
                    tvCvvError.setText("Enter CVV number");
                    tvCvvError.setVisibility(View.VISIBLE);
                }
            }
            if (viewId == R.id.button_cancel_trxn) {
                /** Checking we have to show cancellation reasons. If not then we have to simply show cancellation alert dialog **/
                if(cancel_rsn_en_flag == 1) {
                    /** Show cancellation reason list**/
                    doContinueTransaction(false);
                }else{
                    showUserCancelDialog(); //shows the initial cancel prompt dialog
                }
            }
            if (viewId == R.id.btn_continue_txn) {
                /** Continue post reason of cancellation **/
                if(cancel_rsn_en_flag == 1){
                    doContinueTransaction(true);
                }
            }
            if (viewId == R.id.btn_abort_txn) {
                /** Abort transaction **/
                showUserCancelDialog(); //shows the initial cancel prompt dialog
            }
            // Any of the three discount entry views opens the coupon sheet, but only after
            // validateCardNumber passes.
            if (viewId == R.id.image_apply_discount_forward || viewId == R.id.text_applied_discount_code_n || viewId == R.id.linear_apply_discount_holder_n) {
                JSONObject validation_resp = validateCardNumber();
                try {
                    if (validation_resp.getBoolean("status")) {
                        discountCodeHelper.openBottomSheetApplyCoupon(this);
                    } else {
                        String text_error_message = validation_resp.getString("text_error_message");
                        String toast_error_message = validation_resp.getString("toast_error_message");
                        generalHelper.showPweToast(toast_error_message);
                        // The inline error is shown only when there is field-level text; the toast
                        // is shown in every failing case.
                        if (!text_error_message.equals("") && !text_error_message.isEmpty()) {
                            tvCvvError.setText(text_error_message);
                            tvCvvError.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if(viewId == R.id.btn_reset_applied_discount_code_n){
                // The reset control removes the applied coupon and redraws the amounts.
                resetDiscounts();
            }
        } else {
            generalHelper.showNotInternetSnack(linearLayoutRoot);
        }
    }

    /**
     * An empty discount list fails at once, with a toast message only. Otherwise the card check
     * runs and then, when a CVV is required, the CVV check, whose messages and status override it.
     * For example, a selected card with CVV "12" returns false with "Invalid CVV number".
     */
    public JSONObject validateCardNumber() {
        JSONObject resultobj = new JSONObject();
        boolean status = false;
        String toast_error_message = "", text_error_message = "";
        if (discount_list.size() < 1) {
            toast_error_message = "Discount codes are not available for this payment mode";
        } else {
            if (card_id == null || card_id.isEmpty() || card_id.equals("")) {
                toast_error_message = "Please select saved card";
                text_error_message = "Select saved card";
            } else {
                status = true;
            }
            // This runs even when no card is selected, so a CVV error replaces the "Select saved
            // card" messages.
            if (is_cvv == 1) {
                cvv = editCVVSelectedCard.getText().toString();
                if (cvv == null || cvv.isEmpty() || cvv.equals("")) {
                    status = false;
                    toast_error_message = "Please enter CVV number before applying discount code";
                    tvCvvError.setText("Please enter CVV number before applying discount code");
                    text_error_message = "Enter CVV number";
                    tvCvvError.setVisibility(View.VISIBLE);
                } else if (cvv.length() < 3) {
                    status = false;
                    toast_error_message = "Please enter valid CVV number before applying discount code";
                    tvCvvError.setText("Please enter valid CVV number before applying discount code");
                    text_error_message = "Invalid CVV number";
                    tvCvvError.setVisibility(View.VISIBLE);
                } else {
                    tvCvvError.setVisibility(View.GONE);
                }
            }
        }
        // Any passing result hides the inline error, even one set by an earlier failed attempt.
        if (status) {
            tvCvvError.setVisibility(View.GONE);
        }
        try {
            resultobj.put("status", status);
            resultobj.put("toast_error_message", toast_error_message);
            resultobj.put("text_error_message", text_error_message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultobj;
    }

    /**
     * Checking if the card is selected
     **/
    private boolean checkIfCardSelected() {
        // Passes by default; it fails only when a CVV is required and the field is empty.
        boolean val = true; //default value
        // Read even when the CVV is waived; the checkbox listener has cleared the field by then,
        // so cvv is "".
        cvv = editCVVSelectedCard.getText().toString();
        if (is_cvv == 1) {
            /** Check cvv number not empty **/
            if (cvv.equals("") || cvv.isEmpty()) {
                val = false;
            }
        }
        if (val) {
            tvCvvError.setVisibility(View.GONE);
        }
        return val;
    }

    /**
     * Starting the payment process activity through intent
     **/
    private void processPayment(String card_id, String access_key, String paymentoption, String bankname, String card_num, String name_on_card, String card_type, String selected_coupon, ArrayList<String> selectedCouponIdList, String otherbankname, String rsa_encrypted_data, String useragent, String device, int ismobile, String is_cvv_param) {
        //calling the pwe payment process activity through an intent
        Intent intentprocessstart = new Intent(this, PWEProcessPaymentActivity.class);
        // exp_date and the selected coupon come from fields (empty and null in this class), not
        // from the method arguments.
        intentprocessstart.putExtra("access_key", access_key);
        intentprocessstart.putExtra("paymentoption", paymentoption);
        intentprocessstart.putExtra("bankname", bankname);
        intentprocessstart.putExtra("card_num", card_num);
        intentprocessstart.putExtra("name_on_card", name_on_card);
        intentprocessstart.putExtra("cardType", card_type);
        intentprocessstart.putExtra("exp_date", exp_date);
        intentprocessstart.putExtra("selected_coupon", this.selected_coupon);
        intentprocessstart.putExtra("otherbankname", otherbankname);
        // The plain CVV extra is always empty here; the encrypted CVV travels in "saved_card_cvv".
        intentprocessstart.putExtra("cvv", ""); //not for savedcard
        intentprocessstart.putExtra("userAgent", useragent);
        intentprocessstart.putExtra("device", device);
        intentprocessstart.putExtra("ismobile", ismobile);
        intentprocessstart.putExtra("iscvv", is_cvv_param);
        intentprocessstart.putExtra("flag_save_card", "");
        intentprocessstart.putExtra("saved_card_cvv", rsa_encrypted_data);
        intentprocessstart.putExtra("card_id", card_id);
        intentprocessstart.putStringArrayListExtra("selectedCouponIdList", selectedCouponIdList);
        // The request code 100 is the one onActivityResult matches.
        startActivityForResult(intentprocessstart, 100); //requestcode 100 setup for returning value
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //handles the result of the pwe payment process activity
        if (requestCode == 100) {
            try {
                String input_err_chk = data.getStringExtra("result");
                if (input_err_chk.equals("invalid_input_data")) {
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
     * Executing the user cancellations request
     **/
    //showing user cancel transaction dialog
    private void showUserCancelDialog() {
        // The dialog cannot be dismissed by tapping outside. Ok validates the reason first and
        // dismisses either way, so a missing reason shows its error and the user must open the
        // dialog again.
        AlertDialog.Builder builder = new AlertDialog.Builder(SavedCardActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setCancelable(false);
        builder
                .setMessage("Do you really want to cancel the transaction ?")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        boolean is_valid = validateCancellation();
                        if(is_valid == true) {
                            cancelTransaction = true; //transaction cancelled by user
                            // Sets the status parameter read by sendUserCancelRequest, which must
                            // follow.
                            status_cancel = 1;
                            sendUserCancelRequest(); //send the cancel request to the server
                        }
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    //sending the cancellation request
    private void sendUserCancelRequest() {
        // A fresh access key and Retrofit client are set up for each attempt; retries from
        // retryCancelRequest take this same path.
        access_key = payinfoHandler.getMerchantAccessKey();
        pwe_progress_loader.show(); //displays loading bar
        //building the retrofit client
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(EndPointUrl)
                .addConverterFactory(new ToStringConverterFactory())
                .build();
        //creating the api interface
        RetroAPI api = retrofit.create(RetroAPI.class);
        Call<String> call = api.userCancelRequest(access_key, status_cancel, cancellation_reason);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (pwe_progress_loader != null) {
                    pwe_progress_loader.dismiss();
                }
                try {
                    // A null or unparsable body ends in a toast and leaves the screen open;
                    // handleUserCancelResponse finishes the screen on every other body.
                    String response_data = response.body().toString();
                    handleUserCancelResponse(response_data);
                } catch (Exception e) {
                    generalHelper.showPweToast("Please try again.");
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                if (pwe_progress_loader != null) {
                    pwe_progress_loader.dismiss();
                }
                // First failure: count 1, retry prompt. Second failure: count 2, failure dialog,
                // and the count is reset to 0. A later failure therefore starts again at 1.
                ++retry_cancel_count;
                if (retry_cancel_count <= 2) {
                    retryCancelRequest(); //if internet conditions fail
                }
            }
        });
    }

    //handling the response of the cancellation
    private void handleUserCancelResponse(String response_str) {
        // If "final_response" is missing or the body is not JSON, null is passed on as the payment
        // response.
        String final_response = null;
        try {
            final_response = new JSONObject(response_str).getString("final_response");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendResponseToMerchant("user_cancelled", final_response, RESULT_CANCELED);
    }

    /**
     * Executing cancellation request if connection failed
     **/
    //if canclellation fails in the initial attempt, do this
    private void retryCancelRequest() {
        // Count 1 offers a retry, which re-validates the reason because the user may have edited
        // it meanwhile.
        if (retry_cancel_count == 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder
                    .setMessage("Please retry ")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            /** Validate reason if needed **/
                            boolean is_valid = validateCancellation();
                            if(is_valid == true){
                                sendUserCancelRequest(); //resend the cancel request
                            }
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            builder.show();
        }
        // Count 2 ends the transaction as "user_cancelled" with a connection error once the user
        // taps Ok.
        if (retry_cancel_count == 2) {//if retry fails
            retry_cancel_count = 0; //turning the value back to 0
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder
                    .setTitle("Failed")
                    .setMessage("Please check your internet connection !")
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            JSONObject error = new JSONObject();
                            try {
                                error.put("error", "This transaction is dropped because weak internet connection.");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            sendResponseToMerchant("user_cancelled", error.toString(), RESULT_CANCELED);
                            dialog.dismiss();
                        }
                    });
            builder.show();
        }
    }

    @Override
    protected void onResume() {
        // Re-arms the Pay button and clears the minimize flag, then handles any session expiry
        // that happened while the app was in the background.
        open_payment_option = true;
        payinfoHandler.setAppSwipeFlag(true);
        txnTimeOutHandler.setIsMinimize(false);
        if (txnTimeOutHandler.IsTxnSessionExpire()) {
            setTimoutResult();
        }
        super.onResume();
    }

    /**
     * Implementing backpress on action bar
     **/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Persists the last status and clears the SC flag, so the next open is not treated as a
        // re-initialization.
        payinfoHandler.setPweLastTransactionStatus(trxn_status);
        payinfoHandler.setAppSwipeFlag(false);
        payinfoHandler.setSCInitializedFlag(false);
        // Unregistering is wrapped so that any exception or error it throws is swallowed and
        // destruction continues.
        try {
            unregisterReceiver(timerBroadCastReciever);
        } catch (Exception e) {
        } catch (Error e) {
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The status is persisted here too, so a recreated screen can read it even if onDestroy
        // never runs. The minimize flag defers timer expiry to onResume.
        payinfoHandler.setPweLastTransactionStatus(trxn_status);
        txnTimeOutHandler.setIsMinimize(true);
        super.onPause();
    }


    private void resetDiscounts() {
        // Clears the applied coupon in the amount helper, then redraws the amounts and the list
        // visibility from that cleared state.
        pamtHelper.resetAppliedCouponFlag(false,"","","");
        setBasicInfo();
        setCardView();
    }

    /**
     * Runs every check in sequence, so the reported error is the last one that failed. For
     * example, with no card selected and an empty required CVV it returns "Enter CVV number". A
     * null code throws from trim before the null test, and that exception is not caught here.
     */
    public JSONObject validateApplyDiscountCode(String discount_code) {
        JSONObject res_obj = new JSONObject();
        try {
            discount_code = discount_code.trim();
            boolean status = true;
            discount_validation_error = "";
            if (discount_code == null || discount_code.isEmpty() || discount_code.equals("")) {
                status = false;
                discount_validation_error = "Please enter valid discount code";
            }
            if (payinfoHandler.getIsDiscountCouponApplied()) {
                status = false;
                discount_validation_error = "Remove existing discount code";
            }
            if (txn_id == null || txn_id.isEmpty() || txn_id.equals("")) {
                status = false;
                discount_validation_error = "Invalid transaction id";
            }
            if (card_id == null || card_id.isEmpty() || card_id.equals("")) {
                status = false;
                discount_validation_error = "Select saved card";
            }
            if (is_cvv == 1) {
                cvv = editCVVSelectedCard.getText().toString();
                if (cvv == null || cvv.isEmpty() || cvv.equals("")) {
                    status = false;
                    discount_validation_error = "Enter CVV number";
                }
            }
            if(status){
                tvCvvError.setVisibility(View.GONE);
            }
            res_obj.put("status",status);
            // bin_number and bank_wallet_name are sent as held in these public fields; this class
            // never assigns them beyond their empty initial values.
            res_obj.put("bin_number",bin_number);
            res_obj.put("bank_wallet_name",bank_wallet_name);
            res_obj.put("card_id",card_id);
            res_obj.put("error_message",discount_validation_error);
        }catch (JSONException e){
            e.printStackTrace();
        }
        return res_obj;
    }
}
