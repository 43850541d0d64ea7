/*
 * Lets the user pick a net-banking bank, either from a grid of major banks or from a searchable
 * list of the others. It shows the amount payable, with an optional discount code and convenience
 * fee, then starts PWEProcessPaymentActivity and passes its result back to the caller. The grid
 * and spinner handlers fill the payment fields and one of gridBankCode or otherBankCode. Before
 * the discount popup opens or a payment is sent, setBankCode turns these into
 * selected_net_bank_code and selected_bank_id. Cancelling can ask for a reason, then sends a
 * cancel request through Retrofit; after a first failure it offers a retry, and after a second it
 * gives up. Timer broadcasts update the menu countdown or end the session, and the lifecycle
 * callbacks store the status and flags in payinfoHandler for the next instance.
 */
package com.mellalix.payment.kit;

import ZenteTra.MerchentPaymentInfoHandler;
import ZenteTra.PWEBankCodeHandler;
import ZenteTra.PWEtxnTimoutPreference;

import adapters.CancellationReasonAdapter;
import adapters.PWENetbankingAdapter;
import adapters.SearchableSpinnerAdapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import clientRequestsApi.RetroAPI;

import datamodels.CancellationReasonModel;
import datamodels.DiscountCodeDataModel;
import datamodels.NetBankingChild;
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
import listeners.DiscountCodeListener;

import listfilter.SearchableSpinner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Implements View.OnClickListener so that a single onClick can handle every button and row
 * registered with this in initViews, choosing the branch by view id.
 */
public class PWENetBankingActivity extends AppCompatActivity implements View.OnClickListener {

    /* Net Banking variables*/
    private String selected_net_bank_code = null, selected_bank_id = "";
    /**
     * Set once in configureCancellationReason: 1 makes the cancel button open the inline reason
     * panel, 0 makes it go straight to the confirmation dialog.
     */
    private int cancel_rsn_en_flag;
    private CancellationReasonAdapter cancellation_reason_adapter;
    /**
     * True while the last entry of the reason list is selected, so validateCancellation reads the
     * free-text field instead of the stored reason.
     */
    private boolean is_other_reason_flag;
    private RecyclerView recyclerView_cancellationReason;
    private LinearLayoutManager layoutManager_c_rasons;
    private EditText editOtherCancelReason;
    LinearLayout linearCancellationReason,linearOtherReasonHolder;
    private Menu pwe_net_bank_menu;
    /**
     * Static, so both values outlive a single instance of the activity; trxn_status is written to
     * payinfoHandler in onPause and onDestroy so that a re-created instance can find "pending" in
     * resumeNBPayment.
     */
    private static String cancellation_reason = "", trxn_status = "";
    private List<CancellationReasonModel> crList = new ArrayList<>();
    /**
     * These fields are filled by the grid and spinner handlers and passed one by one to
     * sendNetBankPaymentRequest; the card-related ones are never assigned in this class, so they
     * go out with their initial null.
     */
    public String access_key = null;
    public String paymentoption = null;
    public String bankname = null;
    public String card_num = null;
    public String name_on_card = null;
    public String cardType = null;
    public String exp_date = null;
    public String otherbankname = null;
    public String cvv = null;
    public String userAgent = null;
    public String device = null;
    public int ismobile = 1;
    LinearLayout linearMainViewHolder, linearCancelViewHolder;
    public Button buttonUserCancell;
    public ImageView buttonResetAppliedDiscount;
    private Button buttonContinue, buttonAbort, buttonUserFail;
    public LinearLayout linearDiscountCodeHolder,
            linearAppliedDiscountCodeHolder,
            linearApplyDiscountCodeHolder,
            linearConvFeeWithDiscountHolder,
            linearDiscountedAmountHolder;
    public ImageView ivShowDiscountCodePopup, imageDiscountIcon,imageDiscountIcon2;
    public TextView tvDiscountAmount,
            tvAvailableCodesCount,
            tvDiscountedAmount,
            tvConvFeeWithDiscount,
            tvAmtPayablelabel,
            tvAppliedDiscountCode,
            tvAppliedDiscountType,
            tv_internet_label;
    public View viewDiscountDivider;
    public MerchentPaymentInfoHandler payinfoHandler;              /*For getting merchant transaction information*/
    private PWECustomComponentHelper pwe_custom_component_helper;
    private TextView tv_initial_amount_to_pay, tv_total_amount_payable;
    private TextView tv_conv_fee_header;
    private Dialog pwe_progress_loader;
    /**
     * Set to 1 just before each confirmed cancel request and sent to the server as its status
     * parameter.
     */
    private static int status_cancel;
    /**
     * retry_cancel_count counts failed cancel requests and drives retryCancelRequest;
     * do_continue_same_trxn becomes 1 when the payment screen returns "invalid_input_data" and is
     * reported back in setCancelResult; both are reset in onCreate because they are static.
     */
    public static int retry_cancel_count = 0, do_continue_same_trxn = 0;
    /**Other utilities variables*/
    private boolean is_reinitialized = false;
    private PWEtxnTimoutPreference txnTimeOutHandler;
    private BroadcastReceiver timerBroadCastReciever;
    private PWEGeneralHelper generalHelper;
    private ArrayList<String> selectedCouponIdList;
    /*Discount code utilities*/
    private PWEDiscountCodeHelper discountCodeHelper;
    public String discount_code="";
    public String txn_id="";
    /**
     * mode_selected keys the plain amount and fee lookups in PayAmountHelper;
     * mode_selected_for_discount keys the discount list and the discounted amount lookups.
     */
    public String mode_selected="netbanking";
    public String mode_selected_for_discount="netbankingview";
    /**
     * Neither field is assigned in this class, so validateApplyDiscountCode always reports them as
     * empty strings.
     */
    public String bin_number="";
    public String bank_wallet_name="";
    private LinearLayout linearLayoutRoot, linear_test_env_notif_holder;
    public boolean is_discount_available=false;
    public boolean is_discount_enabled=false;
    public String discount_validation_error="";
    private ArrayList<String> selected_coupon;
    private MenuItem timerMenuItem;
    String EndPointUrl = "";
    /**
     * Set to 1 once the options menu exists; updateRemainingTime touches the menu only when it is
     * 1, because a timer broadcast can arrive before the menu is created.
     */
    private int create_options_menu_flag=0;
    private int is_filter_flag=0;
    private ArrayList<DiscountCodeDataModel> discount_list = new ArrayList<>();
    /*Payment amount calculation helper*/
    public PayAmountHelper pamtHelper;
    /**
     * Guards against launching the payment twice: the pay button clears it before starting the
     * payment screen, and onResume and the offline branches set it back to true.
     */
    public boolean open_payment_option = true;
    /**
     * The grid handler clears otherBankCode and the spinner handler clears gridBankCode, so a
     * fresh selection leaves at most one of them non-empty; setBankCode prefers gridBankCode.
     */
    String gridBankCode = "", otherBankCode = "";

    /**
     * Index 0 holds the "Try Other Bank" placeholder added in SetNetBankGroups, so a spinner
     * position can index this list directly.
     */
    ArrayList<NetBankingChild> allBanksList;

    ExpandableHeightGridView gridView;
    ArrayList<NetBankingChild> gridList;
    PWENetbankingAdapter netBankingGridAdapter;
    SearchableSpinner searchableSpinner;
    SearchableSpinnerAdapter searchableSpinnerAdapter;
    Button buttonPayNetBank;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pwenet_banking);

        pwe_custom_component_helper = new PWECustomComponentHelper(this);
        pwe_progress_loader = pwe_custom_component_helper.getPWELoader(this, PWEStaticDataModel.PWE_LOADER_STYLE);
        payinfoHandler = new MerchentPaymentInfoHandler(this);
        trxn_status = payinfoHandler.getPweLastTransactionStatus();
        // The stored flag is read before it is set, so that a leftover true from an earlier
        // instance can be told apart from this instance marking itself live.
        if(payinfoHandler.getNBInitializedFlag()) is_reinitialized = true;
        payinfoHandler.setNBInitializedFlag(true);
        generalHelper = new PWEGeneralHelper(this);
        pamtHelper = new PayAmountHelper(this);
        /*set minimize flag for handling minimize*/
        txnTimeOutHandler = new PWEtxnTimoutPreference(this);
        // Both session flags start cleared, so an expiry or minimize state left by an earlier
        // screen cannot end this one at once.
        txnTimeOutHandler.setIsTxnSessionExpire(false);
        txnTimeOutHandler.setIsMinimize(false);
        /*TollBar setup*/
        setSupportActionBar(findViewById(R.id.toolbar));
        generalHelper.setPWEActionBar(this.getSupportActionBar(),true);
        mode_selected="netbanking";
        open_payment_option = true;
        is_discount_enabled = false;
        //for call initialization save it to false
        pamtHelper.resetAppliedCouponFlag(false,"","","");
        is_discount_enabled = payinfoHandler.getIsDiscountCouponEnabled();
        discountCodeHelper = new PWEDiscountCodeHelper(this,mode_selected_for_discount,mode_selected);
        // The discount list is loaded only here; its size feeds the "discount code available" text
        // and the check in validateCardNumber.
        discount_list = discountCodeHelper.getDiscountCodeList(mode_selected_for_discount);
        txn_id = payinfoHandler.getMerchantTxnId();

        // The discount helper calls back validateApplyDiscount to check a typed code and
        // setBasicPaymentInfo to redraw the amounts once a coupon changes.
        discountCodeHelper.setDiscountCodeListener(new DiscountCodeListener() {
            @Override
            public void applySelectedDiscountCode(DiscountCodeDataModel discountCodeModel, int discount_code_validation_type) {

            }

            @Override
            public JSONObject validateApplyDiscount(String discountCode) {
                return validateApplyDiscountCode(discountCode);
            }

            @Override
            public void setBasicPaymentInfo() {
                setBasicInfo();
            }
        });

        // A payment mode of "test" selects the test base URL; EndPointUrl becomes the Retrofit
        // base URL in sendUserCancelRequest, and its trailing "/" is what Retrofit requires of a
        // base URL.
        if(payinfoHandler.getPaymentMode().equals("test")){

            EndPointUrl = PWEStaticDataModel.REST_BASE_URL_TEST + "/webservice/";

        }else{

            EndPointUrl = PWEStaticDataModel.REST_BASE_URL + "/webservice/";
        }

        generalHelper.setPWEActionBarTitle();

        PWEStaticDataModel.IS_APP_MINIMIZE = 0; cancellation_reason = "";
        // initViews must come first: configureCancellationReason needs the RecyclerView,
        // setBasicInfo needs the text views, and the listeners below need gridView and
        // searchableSpinner.
        initViews();
        configureCancellationReason();
        // The list may be null when the starting intent carries no such extra; it is passed along
        // unchanged as selected_coupon and as an extra.
        selectedCouponIdList = getIntent().getStringArrayListExtra("selectedCouponIdList");
        retry_cancel_count = 0; do_continue_same_trxn = 0; create_options_menu_flag = 0; is_filter_flag=0;
        setBasicInfo();

        // Each broadcast carries is_session_expired, which updateRemainingTime turns into either a
        // countdown refresh or a session timeout.
        timerBroadCastReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean isTxnSessionExpire =  intent.getBooleanExtra("is_session_expired", false);
                updateRemainingTime(isTxnSessionExpire);
            }
        };
        // Because a broadcast permission is passed, only senders holding PWE_TIMER_PERMISSION can
        // reach this receiver; it is unregistered in onDestroy.
        registerReceiver(timerBroadCastReciever, new IntentFilter("pwe_timer_broad_cast"), PWEStaticDataModel.PWE_TIMER_PERMISSION, null);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // Highlights the tapped cell and puts the spinner back on its placeholder, so the
                // screen shows only one bank source as selected.
                netBankingGridAdapter.setSelectedPosition(position);
                searchableSpinner.setSelection(0);
                //for call initialization save it to false
                pamtHelper.resetAppliedCouponFlag(false,"","","");
                setBasicInfo();
                ConnectionDetector detector = new ConnectionDetector(PWENetBankingActivity.this);
                NetBankingChild selectedBank = (NetBankingChild) parent.getItemAtPosition(position);
                // The bank is stored before the connectivity check, but the other payment fields
                // below are filled only when online.
                gridBankCode = selectedBank.getBankCode();
                otherBankCode = "";
                // bankname receives the bank id, not a display name; with otherbankname null,
                // setBankCode takes this id as selected_bank_id.
                bankname = selectedBank.getBankId();
                otherbankname = null;
                // When offline the bank is still stored, but the access key and device fields stay
                // as they were, and the pay button does its own connectivity check later.
                if (detector.isConnectingToInternet()) {
                    access_key = payinfoHandler.getMerchantAccessKey();
                    paymentoption = "netbankingview";
                    userAgent = "android";
                    device = "mobile";
                    ismobile = 1;
                    selected_coupon = selectedCouponIdList;
                }

                else {

                    open_payment_option = true;
                    generalHelper.showNotInternetSnack(linearLayoutRoot);
                }
            }
        });

        searchableSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                ConnectionDetector detector = new ConnectionDetector(PWENetBankingActivity.this);
                if (detector.isConnectingToInternet()) {
                    // Position 0 is the "Try Other Bank" placeholder, not a bank.
                    if (position != 0) {
                        // -1 clears the grid highlight, so the two sources do not both look
                        // selected.
                        netBankingGridAdapter.setSelectedPosition(-1);
                        //for call initialization save it to false
                        pamtHelper.resetAppliedCouponFlag(false,"","","");
                        setBasicInfo();
                        access_key = payinfoHandler.getMerchantAccessKey();
                        paymentoption = "netbankingview";
                        // The "otherbank" marker tells setBankCode to take otherbankname as the
                        // bank id instead of bankname.
                        bankname = "otherbank";
                        // The spinner adapter is built on allBanksList itself, placeholder
                        // included, so position 3 is allBanksList.get(3).
                        otherbankname = allBanksList.get(position).getBankId();
                        userAgent = "android";
                        device = "mobile";
                        ismobile = 1;
                        selected_coupon = selectedCouponIdList;

                        gridBankCode = "";
                        otherBankCode = allBanksList.get(position).getBankCode();

                    } else {
                        // Only the other-bank fields are cleared; a bank picked in the grid
                        // earlier stays selected, which is why the grid handler can reset the
                        // spinner to 0 without losing its own choice.
                        otherbankname = null;
                        otherBankCode = "";
                        //for call initialization save it to false
                        pamtHelper.resetAppliedCouponFlag(false,"","","");
                        setBasicInfo();
                    }

                } else {

                    open_payment_option = true;
                    generalHelper.showNotInternetSnack(linearLayoutRoot);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Runs after all setup so that, when the earlier instance left a pending payment, the
        // failure result is sent from a fully built screen.
        if(is_reinitialized){

            resumeNBPayment();
        }
    }

    private void resumeNBPayment() {

        //set transaction status from shared preferences
        trxn_status = payinfoHandler.getPweLastTransactionStatus();

        // Only the exact status "pending" ends the screen; any other stored value lets the user
        // pick a bank again.
        if(trxn_status.equals("pending")){

            JSONObject error_obj = new JSONObject();
            try {
                error_obj.put("error","Transaction failed.");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // "error_noretry" with RESULT_CANCELED tells the caller that the interrupted payment
            // is over, for example {"error":"Transaction failed."}.
            sendResponseToMerchant("error_noretry", error_obj.toString(), RESULT_CANCELED);
        }
    }

    private void sendResponseToMerchant(String txn_status, String payu_txn_result, int result_code) {

        // Marks the status completed before finishing, so onPause and onDestroy store "completed"
        // instead of leaving "pending" for the next instance.
        trxn_status = "completed";
        Intent intent = new Intent();
        intent.putExtra("result", txn_status);
        intent.putExtra("payment_response", payu_txn_result);
        setResult(result_code, intent);
        finish();
    }

    private void configureCancellationReason() {

        // Only the value 1 enables the reason list; any other value means the cancel button goes
        // straight to the confirmation dialog.
        if(payinfoHandler.getIsCReasonEabled() == 1) {

            cancel_rsn_en_flag = 1;
            crList = generalHelper.getCancellationsReasonList();
            initCancelReasonAdapter();
        }else {
            cancel_rsn_en_flag = 0;
        }
    }

    private void initCancelReasonAdapter() {

        /*init cancellation reason adapter*/
        cancellation_reason_adapter = new CancellationReasonAdapter(crList,getApplicationContext(),this);
        recyclerView_cancellationReason.setAdapter(cancellation_reason_adapter);
        // Keeps exactly one reason selected: every flag is rewritten on each tap, and the whole
        // list is then redrawn.
        cancellation_reason_adapter.setCancelReasonListener(new CancelReasonListener() {
            @Override
            public void selectReason(CancellationReasonModel crModel, boolean is_selected, int pos) {

                //update flag in cancellation  model
                for(int i=0 ; i < crList.size() ; i++){

                    if(i == pos) {
                        crList.get(i).setSelected_flag(true);
                    }else {
                        crList.get(i).setSelected_flag(false);
                    }
                }
                cancellation_reason_adapter.notifyDataSetChanged();

                // The last entry is taken to be the free-text reason, so the stored reason is
                // emptied and validateCancellation reads editOtherCancelReason instead.
                if(pos == crList.size()-1){
                    /*Visible other cancel reason view..*/
                    linearOtherReasonHolder.setVisibility(View.VISIBLE);
                    is_other_reason_flag = true;
                    cancellation_reason = "";
                }else {
                    linearOtherReasonHolder.setVisibility(View.GONE);
                    is_other_reason_flag = false;
                    //get selected filed
                    cancellation_reason = crModel.getReason();
                }
            }
        });
    }

    /**
     * Returns true at once when reasons are disabled; otherwise it needs a non-empty reason, for
     * example the "other" entry with an empty text box puts an error on the field and returns
     * false.
     */
    public boolean validateCancellation(){

        boolean is_valid = true;
        if(payinfoHandler.getIsCReasonEabled() == 1) {

            if(is_other_reason_flag){
                //other reasons..
                cancellation_reason = editOtherCancelReason.getText().toString();
                if(cancellation_reason == null || cancellation_reason.equals("") || cancellation_reason.isEmpty()){
                    is_valid = false;
                    editOtherCancelReason.setError("Please enter reason");
                }
            }else {
                if(cancellation_reason == null || cancellation_reason.equals("") || cancellation_reason.isEmpty()){
                    is_valid = false;
                    generalHelper.showPweToast("Please select cancellation reason.");
                }
            }
        }
        return is_valid;
    }

    /**
     * true brings back the bank view and the pay and cancel buttons; false hides them and shows
     * the reason panel, where Continue and Abort are the only ways out.
     */
    private void doContinueTransaction(boolean do_continue_flag){

        if(do_continue_flag){

            linearMainViewHolder.setVisibility(View.VISIBLE);
            linearCancellationReason.setVisibility(View.GONE);
            linearCancelViewHolder.setVisibility(View.VISIBLE);

        }else {

            linearMainViewHolder.setVisibility(View.GONE);
            linearCancellationReason.setVisibility(View.VISIBLE);
            linearCancelViewHolder.setVisibility(View.GONE);
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Both menu callbacks store the menu and raise the flag, so updateRemainingTime can find
        // the timer item whichever callback ran most recently.
        pwe_net_bank_menu = menu;
        create_options_menu_flag = 1;

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.pwe_menu, menu);
        pwe_net_bank_menu = menu;
        create_options_menu_flag = 1;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's up arrow is treated like Back, which finishes the screen with a cancel
        // result.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    private void initViews() {

        gridView = findViewById(R.id.popular_banks_grid);
        searchableSpinner = findViewById(R.id.search_spinner);
        tv_internet_label = findViewById(R.id.no_internet_text);
        buttonPayNetBank = findViewById(R.id.button_proceed_for_payment);
        // Each view registered here with this is handled by onClick, which checks the view id.
        buttonPayNetBank.setOnClickListener(PWENetBankingActivity.this);

        linearAppliedDiscountCodeHolder = findViewById(R.id.linear_applied_discount_code_holder_n);
        linearApplyDiscountCodeHolder = findViewById(R.id.linear_apply_discount_holder_n);
        linearApplyDiscountCodeHolder.setOnClickListener(this);
        viewDiscountDivider = findViewById(R.id.view_divider_discount_code);
        /*image view for  discount code popup*/
        ivShowDiscountCodePopup = findViewById(R.id.image_apply_discount_forward);
        tvAvailableCodesCount = findViewById(R.id.text_available_discount_count);
        ivShowDiscountCodePopup.setOnClickListener(this);
        tvAppliedDiscountCode = findViewById(R.id.text_applied_discount_code_n);
        tvAppliedDiscountType = findViewById(R.id.text_applied_discount_type);
        tvDiscountAmount = findViewById(R.id.text_discount_amount);
        /*Image view for reset applied discount information*/
        buttonResetAppliedDiscount = findViewById(R.id.btn_reset_applied_discount_code_n);
        buttonResetAppliedDiscount.setOnClickListener(this);

        /*if image is available in cache folder then get it from chache folder */
        PWECacheImageManager.saveDefaultIconIntoCache(this,
                getResources().getResourceName(PWEStaticDataModel.PWEDefaultCloseIcon),
                PWEStaticDataModel.PWEDefaultCloseIcon,
                buttonResetAppliedDiscount);


        /*if image is available in cache folder then get it from chache folder */
        PWECacheImageManager.saveDefaultIconIntoCache(this,
                getResources().getResourceName(PWEStaticDataModel.PWEDefaultForwardIcon),
                PWEStaticDataModel.PWEDefaultForwardIcon,
                ivShowDiscountCodePopup);


        imageDiscountIcon = findViewById(R.id.img_discount_icon1);
        imageDiscountIcon2 = findViewById(R.id.img_discount_icon2);
        /*if image is available in cache folder then get it from chache folder */
        PWECacheImageManager.saveDefaultIconIntoCache(this,
                getResources().getResourceName(PWEStaticDataModel.PWEDefaultDiscountIcon),
                PWEStaticDataModel.PWEDefaultDiscountIcon,
                imageDiscountIcon);

        PWECacheImageManager.saveDefaultIconIntoCache(this,
                getResources().getResourceName(PWEStaticDataModel.PWEDefaultDiscountIcon),
                PWEStaticDataModel.PWEDefaultDiscountIcon,
                imageDiscountIcon2);

        linearDiscountCodeHolder = findViewById(R.id.linear_discount_code_holder);
        tvDiscountedAmount = findViewById(R.id.text_discounted_amount);
        tvConvFeeWithDiscount = findViewById(R.id.text_discounted_conv_fee);
        linearDiscountedAmountHolder = findViewById(R.id.linear_discounted_amount_holder);
        linearConvFeeWithDiscountHolder = findViewById(R.id.linear_discounted_conv_fee_holder);
        tvAmtPayablelabel = findViewById(R.id.text_amt_payable_label);
        /*For notification of test mode*/
        linear_test_env_notif_holder = findViewById(R.id.linear_test_notification_holder);
        // The test-mode banner follows the same "test" check that picks EndPointUrl in onCreate.
        if(payinfoHandler.getPaymentMode().equals("test")){
            //show test mode notification.
            linear_test_env_notif_holder.setVisibility(View.VISIBLE);
        }else {

            linear_test_env_notif_holder.setVisibility(View.GONE);
        }

        /* init recyclerview layout manager*/
        layoutManager_c_rasons = new LinearLayoutManager(this);
        /*init recyclerview*/
        recyclerView_cancellationReason = findViewById(R.id.rvCancellationReasons);
        recyclerView_cancellationReason.setLayoutManager(layoutManager_c_rasons);
        recyclerView_cancellationReason.setHasFixedSize(true);

        buttonUserFail = findViewById(R.id.button_fail_txn);
        // The fail button is hidden and has no listener, so it takes no part in this screen.
        buttonUserFail.setVisibility(View.GONE);

        buttonContinue = findViewById(R.id.btn_continue_txn);
        buttonContinue.setOnClickListener(this);
        buttonAbort = findViewById(R.id.btn_abort_txn);
        buttonAbort.setOnClickListener(this);
        linearCancellationReason = findViewById(R.id.linear_cancellation_reason_holder);
        linearMainViewHolder = findViewById(R.id.linear_nb_view_holder);
        linearCancelViewHolder = findViewById(R.id.linear_pay_button_holder);
        editOtherCancelReason = findViewById(R.id.edit_other_reason);
        linearOtherReasonHolder = findViewById(R.id.linear_other_reason_text_holder);
        linearOtherReasonHolder.setVisibility(View.GONE);

        // The lists are created empty and handed to their adapters first; SetNetBankGroups then
        // fills these same instances and notifies the adapters, so this order must be kept.
        gridList = new ArrayList<>();
        netBankingGridAdapter = new PWENetbankingAdapter(PWENetBankingActivity.this, gridList);
        gridView.setAdapter(netBankingGridAdapter);
        // Three columns, expanded so that the grid takes its full height inside the scrolling
        // layout.
        gridView.setNumColumns(3);
        gridView.setExpanded(true);
        allBanksList = new ArrayList<>();
        searchableSpinnerAdapter = new SearchableSpinnerAdapter(PWENetBankingActivity.this, R.layout.item_netbanking_child, allBanksList);
        searchableSpinner.setAdapter(searchableSpinnerAdapter);
        SetNetBankGroups();


        tv_conv_fee_header = findViewById(R.id.txt_conv_fee);
        tv_initial_amount_to_pay = findViewById(R.id.text_payble_amt_pay_options);
        tv_total_amount_payable = findViewById(R.id.text_total_payment_amount);
        linearLayoutRoot = findViewById(R.id.linear_root_pwenet);

        buttonUserCancell = findViewById(R.id.button_cancel_trxn);
        buttonUserCancell.setOnClickListener(this);

    }


    /**
     * RESULT_CANCELED with "back_pressed". continue_same_txn tells the caller whether the last
     * payment attempt returned invalid input data.
     */
    private void setCancelResult() {

        Intent returnIntent = new Intent();
        returnIntent.putExtra("result", "back_pressed");
        // do_continue_same_trxn is 0 unless onActivityResult saw "invalid_input_data", in which
        // case it is 1.
        returnIntent.putExtra("continue_same_txn", do_continue_same_trxn);
        setResult(RESULT_CANCELED, returnIntent);
        finish();
    }


    @Override
    public void onBackPressed() {

        setCancelResult();
        super.onBackPressed();
    }


    /**
     * Called from the broadcast receiver; the menu title is changed inside runOnUiThread, and the
     * timer item is looked up only when a menu has been created.
     */
    private void updateRemainingTime (boolean isTxnExpire){

        MenuItem pwe_last_timer_menu = null;

        if(create_options_menu_flag == 1)
            pwe_last_timer_menu  =  pwe_net_bank_menu.findItem(R.id.menu_txn_session_time);

        // On expiry the title becomes "Session Expired" and showSessionTimeOut ends the screen,
        // unless the app is minimized; in that case onResume checks the stored expiry flag later.
        if(isTxnExpire){

            if(create_options_menu_flag == 1) {

                final MenuItem finalMi = pwe_last_timer_menu;
                this.runOnUiThread(new Runnable() {
                    public void run() {

                        //update timer
                        finalMi.setTitle("Session Expired");
                    }
                });
            }
            showSessionTimeOut();

        }else{

            // The minutes and seconds are read from static fields and padded to two digits, so 4
            // minutes and 5 seconds show as " 04:05 ".
            final String finalMin = String.format("%02d", PWEStaticDataModel.TXN_SESSION_UPDATED_MINUTES);
            final String finalSec = String.format("%02d", PWEStaticDataModel.TXN_SESSION_UPDATED_SECONDS);

            if(create_options_menu_flag == 1) {
                final MenuItem pwe_last_timer_menu_final = pwe_last_timer_menu;
                this.runOnUiThread(new Runnable() {
                    public void run() {

                        //update timer
                        pwe_last_timer_menu_final.setTitle(" "+finalMin+":"+finalSec+" ");
                    }
                });
            }

        }
    }


    /**
     * Refreshes every amount view from PayAmountHelper in one of three cases: discount enabled
     * with a coupon applied, enabled with no coupon, or discounts disabled. It is called after
     * every change of bank, coupon or reset.
     */
    private void setBasicInfo() {

        String amt_payable,
                conv_fee, discountAmountStr,
                discountedAmountPayableStr,
                discountedPaymentAmountStr,
                discountedConvenienceFeeStr,
                appliedDiscountCodeStr,
                discountLabelStr,
                applied_discount_type;

        amt_payable = pamtHelper.getPaymentAmountStr(mode_selected);
        // The type is always wrapped as " (type)", even when no coupon is applied; in that case
        // only its holder view's visibility decides whether it is seen.
        applied_discount_type = " ("+payinfoHandler.getAppliedDiscountType()+")";

        if(is_discount_enabled){

            linearDiscountCodeHolder.setVisibility(View.VISIBLE);

            // With three codes loaded this shows "3 discount code available".
            tvAvailableCodesCount.setText(discount_list.size()+" discount code available");
            /*Condition for displaying applied code information or apply code information*/
            if(payinfoHandler.getIsDiscountCouponApplied()){

                linearAppliedDiscountCodeHolder.setVisibility(View.VISIBLE);
                linearConvFeeWithDiscountHolder.setVisibility(View.VISIBLE);
                linearDiscountedAmountHolder.setVisibility(View.VISIBLE);
                linearApplyDiscountCodeHolder.setVisibility(View.GONE);
                // With a coupon applied, the top line shows the initial amount, and the fee is
                // moved into the discounted convenience fee row below.
                amt_payable = pamtHelper.getInitialPaymentAmountStr();
                appliedDiscountCodeStr = payinfoHandler.getAppliedDiscountCouponCode()+" Applied";

                discountAmountStr = pamtHelper.getDiscountAmountStr(mode_selected_for_discount);
                discountedAmountPayableStr = pamtHelper.getDiscountedAmountPayableStr(mode_selected_for_discount);
                discountedPaymentAmountStr = pamtHelper.getDiscountedPaymentAmountStr(mode_selected_for_discount);
                discountedConvenienceFeeStr = pamtHelper.getDiscountedConvenienceFeeStr(mode_selected_for_discount);
                discountLabelStr = "Transaction Amount";
                // "0.0" is the marker that hides the convenience fee header further down, since
                // the fee then appears with the discount rows.
                conv_fee = "0.0";


            }else{

                linearAppliedDiscountCodeHolder.setVisibility(View.GONE);
                linearConvFeeWithDiscountHolder.setVisibility(View.GONE);
                linearDiscountedAmountHolder.setVisibility(View.GONE);
                linearApplyDiscountCodeHolder.setVisibility(View.VISIBLE);
                appliedDiscountCodeStr = "";
                discountAmountStr = "0.0";
                discountedAmountPayableStr = "0.0";
                discountedPaymentAmountStr = pamtHelper.getPaymentAmountStr(mode_selected);
                discountedConvenienceFeeStr = "0.0";
                discountLabelStr = " Payable Amount";
                conv_fee = pamtHelper.getConvenienceFeeStr(mode_selected);
            }
        }else{
            /*Hide all view available for coupon code*/
            linearApplyDiscountCodeHolder.setVisibility(View.GONE);
            linearAppliedDiscountCodeHolder.setVisibility(View.GONE);
            linearDiscountCodeHolder.setVisibility(View.GONE);
            /*View divider*/
            viewDiscountDivider.setVisibility(View.GONE);
            discountLabelStr = " Payable Amount";
            discountedPaymentAmountStr = pamtHelper.getPaymentAmountStr(mode_selected);
            appliedDiscountCodeStr = "";
            discountedConvenienceFeeStr = "0.0";
            discountedAmountPayableStr  = "0.0";
            discountAmountStr = "0.0";
            conv_fee = pamtHelper.getConvenienceFeeStr(mode_selected);
        }
        //discount_code_offers  amounts

        tv_initial_amount_to_pay.setText(" "+getApplicationContext().getString(R.string.rupees)+" "+amt_payable);
        // The header is hidden only when the helper's string is exactly "0.0"; any other format of
        // zero would still be shown.
        if("0.0".equals(conv_fee)){

            //hide holder if conveniene fee is 0.0;
            tv_conv_fee_header.setVisibility(View.GONE);

        }else {

            tv_conv_fee_header.setVisibility(View.VISIBLE);
            tv_conv_fee_header.setText(getApplicationContext().getString(R.string.rupees)+" "+conv_fee+" ( Convenience fee )");

        }

        tvAppliedDiscountCode.setText(appliedDiscountCodeStr);
        tvAppliedDiscountType.setText(applied_discount_type);
        tvDiscountAmount.setText("- "+getApplicationContext().getString(R.string.rupees)+" "+discountAmountStr);
        //assign converience fee with discount amount
        if("0.0".equals(discountedConvenienceFeeStr)){

            //hide view component
            tvConvFeeWithDiscount.setVisibility(View.GONE);
            linearConvFeeWithDiscountHolder.setVisibility(View.GONE);

        }else {

            tvConvFeeWithDiscount.setVisibility(View.VISIBLE);
            tvConvFeeWithDiscount.setText("+ "+getApplicationContext().getString(R.string.rupees)+" "+discountedConvenienceFeeStr);
        }

        tvDiscountedAmount.setText(" "+getApplicationContext().getString(R.string.rupees)+" "+discountedAmountPayableStr);
        tv_total_amount_payable.setText(" "+getApplicationContext().getString(R.string.rupees)+" "+discountedPaymentAmountStr);
        tvAmtPayablelabel.setText(discountLabelStr);

    }


    /**
     * Parses the stored bank code JSON array; only entries whose category is "Net Banking" are
     * used, with "major" entries going to the grid and all others to the searchable list.
     */
    private void SetNetBankGroups() {


        PWEBankCodeHandler bank_codes_handler = new PWEBankCodeHandler(this);

        String bank_codes_str =  bank_codes_handler.getBankCodeString();

        try{

            // Any parse error jumps to the catch, which leaves whatever was added so far and skips
            // both the notifications and the placeholder.
            JSONArray json_bank_codes_array = new JSONArray(bank_codes_str);

            for (int i = 0; i < json_bank_codes_array.length(); i++) {
                JSONObject json_bank_obj = json_bank_codes_array.getJSONObject(i);

                if(json_bank_obj.getString("category").equals("Net Banking")) {

                    if (json_bank_obj.getString("eb_category").equals("major")) {

                        NetBankingChild child = new NetBankingChild();
                        child.setName(json_bank_obj.getString("bank_name"));
                        child.setBankId(json_bank_obj.getString("bank_id"));
                        child.setImage_Path(json_bank_obj.getString("image"));
                        // optString gives "" when bank_code is missing; such a bank can still be
                        // paid for through selected_bank_id, but validateCardNumber refuses the
                        // discount popup for it.
                        child.setBankCode(json_bank_obj.optString("bank_code"));

                        // The image name is the last path segment, so "icons/banks/x.png" gives
                        // "x.png".
                        String[] temp = json_bank_obj.getString("image").split("/");
                        child.setImageName(temp[temp.length - 1]);
                        gridList.add(child);

                    } else {

                        NetBankingChild child = new NetBankingChild();
                        child.setName(json_bank_obj.getString("bank_name"));
                        child.setBankId(json_bank_obj.getString("bank_id"));
                        child.setImage_Path(json_bank_obj.getString("image"));
                        child.setBankCode(json_bank_obj.optString("bank_code"));

                        String[] temp = json_bank_obj.getString("image").split("/");
                        child.setImageName(temp[temp.length - 1]);
                        allBanksList.add(child);
                    }
                }
            }

            netBankingGridAdapter.notifyDataSetChanged();

            NetBankingChild child = new NetBankingChild();
            child.setName("Try Other Bank");
            child.setImage(R.drawable.search_icon_grey);
            // The placeholder is inserted at index 0 after parsing, which is the position the
            // spinner handler treats as no selection.
            allBanksList.add(0, child);
            searchableSpinnerAdapter.notifyDataSetChanged();

        }catch (Exception ex){

            ex.printStackTrace();
        }
    }

    /**
     * The parameters shadow the fields of the same name; onClick passes the fields, so the values
     * sent are the ones the selection handlers stored.
     */
    private void sendNetBankPaymentRequest(
            String access_key, String paymentoption,
            String bankname, String card_num,
            String name_on_card, String cardType,
            String exp_date,
            ArrayList<String> selected_coupon,
            String otherbankname, String cvv,
            String userAgent, String device, int ismobile) {

        /* send request to server PWEProcessPaymentActivity */
        Intent payIntent = new Intent(this, PWEProcessPaymentActivity.class);
        payIntent.putExtra("access_key", access_key);
        payIntent.putExtra("paymentoption", paymentoption);
        payIntent.putExtra("bankname", bankname);
        payIntent.putExtra("card_num", card_num);
        payIntent.putExtra("name_on_card", name_on_card);
        payIntent.putExtra("cardType", cardType);
        payIntent.putExtra("exp_date", exp_date);
        payIntent.putExtra("selected_coupon", selected_coupon);
        payIntent.putExtra("otherbankname", otherbankname);
        payIntent.putExtra("cvv", cvv);
        payIntent.putExtra("userAgent", userAgent);
        payIntent.putExtra("device", device);
        payIntent.putExtra("ismobile", ismobile);
        payIntent.putExtra("flag_save_card", "");
        payIntent.putExtra("saved_card_cvv", "");
        payIntent.putExtra("card_id","");
        // The coupon ids go out twice, as selected_coupon and as selectedCouponIdList, while
        // bankCode carries the code that setBankCode resolved.
        payIntent.putStringArrayListExtra("selectedCouponIdList", selectedCouponIdList);
        payIntent.putExtra("bankCode",selected_net_bank_code);
        // Request code 100 is the only one onActivityResult handles.
        startActivityForResult(payIntent, 100);

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // "invalid_input_data" keeps this screen open so the user can try again in the same
        // transaction, and onResume restores open_payment_option; every other result is passed on
        // unchanged to this screen's caller.
        if (requestCode == 100) {

            // When data or its "result" is null, the exception is caught and ignored, and the
            // screen stays open.
            try {

                String result = data.getStringExtra("result");

                if (result.equals("invalid_input_data")) {
                    do_continue_same_trxn = 1;
                } else {

                    trxn_status = "completed";
                    setResult(resultCode, data);
                    finish();
                }

            } catch (Exception ex) {

            }
        }
    }

    public void setTimoutResult() {

        JSONObject error_obj = new JSONObject();
        try {
            error_obj.put("error","Transaction timeout.");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Ends with "txn_session_timeout" and RESULT_CANCELED, carrying {"error":"Transaction
        // timeout."}.
        sendResponseToMerchant("txn_session_timeout", error_obj.toString(), RESULT_CANCELED);
    }

    @Override
    protected void onResume() {

        // Coming back from the payment screen or from the background allows a new payment launch.
        open_payment_option = true;
        payinfoHandler.setAppSwipeFlag(true);
        txnTimeOutHandler.setIsMinimize(false);

        // Catches a session that expired while the app was minimized, when showSessionTimeOut
        // chose not to finish.
        if(txnTimeOutHandler.IsTxnSessionExpire())
            setTimoutResult();

        super.onResume();
    }

    @Override
    protected void onPause() {
        /*minimize before the complete transaction*/
        payinfoHandler.setPweLastTransactionStatus(trxn_status);
        // While this flag is true, showSessionTimeOut does not finish the screen.
        txnTimeOutHandler.setIsMinimize(true);
        super.onPause();
    }

    @Override
    public void onClick(View v) {


        // The id checks are separate ifs, not else-ifs, but each view id matches only one of them.
        if(v.getId() == R.id.button_cancel_trxn){

            if (cancel_rsn_en_flag == 1){

                doContinueTransaction(false);


            }else {

                //show cancel reason alert dialog
                showUserCancelDialog();

            }
        }

        if(v.getId() == R.id.btn_continue_txn){

            // Continue has meaning only when the reason panel is in use.
            if(cancel_rsn_en_flag == 1){
                //perform continue transaction
                doContinueTransaction(true);
            }
        }

        if(v.getId() == R.id.btn_abort_txn){

            //show cancel reason alert dialog
            showUserCancelDialog();
        }

        if (v.getId() == R.id.image_apply_discount_forward
                || v.getId() == R.id.text_applied_discount_code_n
                || v.getId() == R.id.linear_apply_discount_holder_n) {

            // setBankCode must run first, so that validateCardNumber sees the current bank code
            // and the discount helper gets it before the coupon sheet opens.
            setBankCode();

            JSONObject json_return_status = validateCardNumber();


            try {

                if (json_return_status.getBoolean("status")) {

                    discountCodeHelper.openBottomSheetApplyCoupon(this);

                } else {

                    //show error message
                    generalHelper.showPweToast(json_return_status.getString("error_message"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Clears the coupon and redraws, which brings the apply-code row and the plain amounts
        // back.
        if (v.getId() == R.id.btn_reset_applied_discount_code_n) {

            //reset applied discount code flag
            pamtHelper.resetAppliedCouponFlag(false,"","","");
            //call refresh view function
            setBasicInfo();
        }

        if (v.getId() == R.id.button_proceed_for_payment) {

            // Resolves the bank before validation, so a grid or spinner pick made since the last
            // click is taken into account.
            setBankCode();

            if (validateAllFields()) {

                ConnectionDetector detector = new ConnectionDetector(PWENetBankingActivity.this);

                if (detector.isConnectingToInternet()) {

                    // The flag is cleared before launching, so a second tap before the payment
                    // screen appears is ignored until onResume sets it back.
                    if (open_payment_option) {
                        open_payment_option = false;
                        sendNetBankPaymentRequest(access_key, paymentoption,
                                bankname, card_num,
                                name_on_card, cardType,
                                exp_date, selected_coupon,
                                otherbankname, cvv,
                                userAgent, device, ismobile);
                    }
                } else {

                    open_payment_option = true;
                    generalHelper.showNotInternetSnack(linearLayoutRoot);
                }
            }
        }
    }

    /**
     * Resolves the chosen bank. The grid code wins over the other-bank code, and
     * selected_net_bank_code becomes "" when neither is set. Null names are turned into "" so the
     * comparisons below cannot throw.
     */
    public void setBankCode(){

        if (!gridBankCode.equals("")) {
            // The discount helper is updated only when there is a code; with neither code set it
            // keeps whatever code it was given before.
            discountCodeHelper.setBankCode(gridBankCode);
            selected_net_bank_code = gridBankCode;
        }else if (!otherBankCode.equals("")){
            discountCodeHelper.setBankCode(otherBankCode);
            selected_net_bank_code = otherBankCode;
        } else {
            selected_net_bank_code = "";
        }

        if (bankname == null) {
            bankname = "";
        }

        if (otherbankname == null) {
            otherbankname = "";
        }

        // A grid pick stores its id in bankname, which becomes selected_bank_id; a spinner pick
        // sets bankname to "otherbank", so otherbankname is used instead; with nothing picked both
        // are "" and selected_bank_id is "".
        if (!bankname.equals("") && bankname != null && !bankname.equals("otherbank")) {
            selected_bank_id = bankname;
        } else if (!otherbankname.equals("") && otherbankname != null && bankname.equals("otherbank")) {
            selected_bank_id = otherbankname;
        } else {
            selected_bank_id = "";

        }

    }

    /**
     * Depends on setBankCode having just run; an empty selected_bank_id shows a toast and blocks
     * the payment.
     */
    boolean validateAllFields() {

        if (selected_bank_id != null && !selected_bank_id.equals("")) {

            return true;
        } else {

            generalHelper.showPweToast("Please select bank.");
            return false;
        }
    }

    /**
     * Builds a status object for the discount popup: status is true only when a bank code is
     * resolved and at least one discount code is loaded. For example, a picked bank with an empty
     * list gives status false and the "not available" message.
     */
    public JSONObject validateCardNumber() {

        JSONObject json_return_status = new JSONObject();

        boolean status;

        String error_msg = "";

        if (selected_net_bank_code != null && !selected_net_bank_code.equals("")) {

            if(discount_list.size() < 1){

                error_msg   =   "Discount codes are not available for this payment mode";
                status = false;

            }else {

                status  = true;
            }


        }else{

            status = false;
            error_msg = "Please select bank before applying discount code";
        }

        try {
            json_return_status.put("status", status);
            json_return_status.put("error_message", error_msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json_return_status;
    }

    //SHOW Cancel dialog when user click on cancel
    private void showUserCancelDialog() {

        //show dialog box for give reason for cancellation

        AlertDialog.Builder builder =
                new AlertDialog.Builder(PWENetBankingActivity.this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        // Not cancelable, so the user must choose Ok or Cancel.
        builder.setCancelable(false);
        builder.setMessage("Do you really want to cancel the transaction ?");
        builder
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // If the reason is invalid, the dialog is dismissed without a request; the
                        // user must fix the reason and cancel again.
                        if (validateCancellation()) {
                            status_cancel = 1;
                            sendUserCancelRequest();

                        }

                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
        builder.show();

    }

    /**
     * Sends the cancel request with the access key, status_cancel and cancellation_reason. The
     * response is handled in handleUserCancelResponse, and a failure goes to the retry logic. Each
     * call builds a new Retrofit instance.
     */
    private void sendUserCancelRequest() {
        /*make user cancel request*/

        access_key = payinfoHandler.getMerchantAccessKey(); /*access_key */
        try {
            // The loader is shown inside a try, so a failure to show it cannot stop the request.
            pwe_progress_loader.show();
        } catch (Exception e) {
        }

        /*Use retro fit for network call*/
        Retrofit retrofit = new Retrofit.Builder().baseUrl(EndPointUrl).
                addConverterFactory(new ToStringConverterFactory()).
                build();

        // ToStringConverterFactory gives the raw response body as a String, which
        // handleUserCancelResponse parses itself.
        final RetroAPI apiService = retrofit.create(RetroAPI.class);
        Call<String> cancelCall = apiService.userCancelRequest(access_key, status_cancel, cancellation_reason);
        // Now retrofit fetch data from server..
        cancelCall.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // Retrofit delivers these callbacks on the Android main thread, so the dialogs and
                // toasts here can touch the UI directly.
                if (pwe_progress_loader != null) {
                    pwe_progress_loader.dismiss();
                }
                try {
                    // A null body shows a toast and does not count toward the retries. A body that
                    // is not JSON is handled in handleUserCancelResponse.
                    String responseStr = response.body().toString();
                    handleUserCancelResponse(responseStr);

                } catch (Exception ex) {
                    generalHelper.showPweToast("Please try again.");
                }
            }


            @Override
            public void onFailure(Call<String> call, Throwable t) {


                if (pwe_progress_loader != null) {
                    pwe_progress_loader.dismiss();
                }

                // First failure: count 1, the retry dialog. Second failure: count 2, the failure
                // dialog, which finishes the screen.
                retry_cancel_count += 1;

                if (retry_cancel_count <= 2)
                    retryCancelRequest();

            }
        });

    }

    /**
     * Takes the "final_response" field from the JSON body; if parsing fails, null is passed on,
     * and the screen still finishes with "user_cancelled".
     */
    private void handleUserCancelResponse(String response) {
        String final_response = null;

        try {
            JSONObject obj_response = new JSONObject(response);
            final_response = obj_response.getString("final_response");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendResponseToMerchant("user_cancelled", final_response, RESULT_CANCELED);

    }

    /**
     * With count 1 the user may send the request again; with count 2 the counter is reset and the
     * user can only accept ending the transaction. Pressing Cancel on the retry dialog leaves the
     * count at 1, so the next failed attempt goes straight to the failure dialog.
     */
    private void retryCancelRequest() {

        if (retry_cancel_count == 1) {

            AlertDialog.Builder builder = new AlertDialog.Builder(PWENetBankingActivity.this);

            builder.setCancelable(false);
            builder.setMessage("Please retry ");

            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {

                    // The reason is checked again before resending, since the user may have edited
                    // the free text in the meantime.
                    if (validateCancellation())
                        sendUserCancelRequest();

                    dialog.dismiss();
                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {

                    dialog.dismiss();
                }
            });

            builder.show();
        }

        if (retry_cancel_count == 2) {

            retry_cancel_count = 0;
            AlertDialog.Builder builder = new AlertDialog.Builder(PWENetBankingActivity.this);
            builder.setCancelable(false);
            builder.setTitle("Failed");
            builder.setMessage("Please check your internet connection !");
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {

                    JSONObject error_obj = new JSONObject();
                    try {
                        error_obj.put("error","This transaction is dropped because weak internet connection.");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The transaction ends as "user_cancelled" with an error JSON, even though the
                    // server never confirmed the cancel.
                    sendResponseToMerchant("user_cancelled", error_obj.toString(), RESULT_CANCELED);
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    public void showSessionTimeOut() {

        // While minimized the screen is not finished; onResume finishes it later through
        // IsTxnSessionExpire.
        if(!txnTimeOutHandler.IsMinimize())
            setTimoutResult();
    }

    @Override
    protected void onDestroy() {

        // Clearing the NB flag here is what lets the next onCreate treat itself as a fresh start
        // instead of a re-initialization.
        payinfoHandler.setAppSwipeFlag(false);
        payinfoHandler.setNBInitializedFlag(false);
        payinfoHandler.setPweLastTransactionStatus(trxn_status);
        // Unregistering is wrapped in try, so an exception or Error thrown there cannot stop
        // onDestroy.
        try{unregisterReceiver(timerBroadCastReciever);}catch(Exception ex){}catch(Error e){}
        super.onDestroy();
    }


    /**
     * Runs the checks in order and keeps going after a failure, so the last failing check sets the
     * message. For example, an empty code with a coupon already applied reports "Remove existing
     * discount code".
     */
    public JSONObject validateApplyDiscountCode(String discount_code){


        discount_validation_error = "";

        JSONObject validate_obj = new JSONObject();


        try {

            // Leading and trailing spaces are removed, so "  CODE " is checked as "CODE", and a
            // code made only of spaces counts as empty.
            discount_code = discount_code.trim();

            //check for result.
            boolean is_valid = true;


            /*First validated that discount code is available or not...*/
            if(discount_code == null || discount_code.isEmpty() || discount_code.equals("")){

                is_valid = false;
                discount_validation_error = "Please enter valid discount code";
            }

            //check coupon applied flag
            if(payinfoHandler.getIsDiscountCouponApplied()){
                //error discount code applied.
                discount_validation_error = "Remove existing discount code";
                is_valid = false;

            }

            //txn id validation.
            if(txn_id == null || txn_id.isEmpty() || txn_id.equals("")){
                //error invalid transaction id.
                discount_validation_error = "Invalid transaction id";
                is_valid = false;
            }

            // The helper reads status and error_message; bin_number, bank_wallet_name and card_id
            // are always empty for net banking here.
            validate_obj.put("status",is_valid);
            validate_obj.put("bin_number",bin_number);
            validate_obj.put("bank_wallet_name",bank_wallet_name);
            validate_obj.put("card_id","");
            validate_obj.put("error_message",discount_validation_error);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return validate_obj;
    }
}
