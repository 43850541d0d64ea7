/*
 * Runs a UPI checkout screen: it shows the amount and an optional discount code, lets the user pay
 * by a collect request to a typed UPI address, by a QR code, or through the Google Pay in-app
 * client, and returns the outcome to the caller as an activity result. Collect and QR payments go
 * openBottomUPI, sendUpiRequest, processPayment, handleSubmitInitiateResponse and then
 * checkUPITransactionStatus polling. Google Pay goes startGooglePay, submitInitiateGpay, openGpay,
 * onActivityResult and submitGpayResponse. onPause saves the flow's fields as JSON through
 * MerchentPaymentInfoHandler, and resumeUpiPayment restores them so a pending request can be
 * resumed on a new instance.
 */
package com.mellalix.payment.kit;

import ZenteTra.MerchentPaymentInfoHandler;
import ZenteTra.PWEUpiListHandler;
import ZenteTra.PWEtxnTimoutPreference;

import adapters.CancellationReasonAdapter;
import adapters.PWESpinnerAdapterOld;
import adapters.PWEUpiOptionsGridAdapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import clientRequestsApi.RetroAPI;

import com.google.android.apps.nbu.paisa.inapp.client.api.PaymentsClient;
import com.google.android.apps.nbu.paisa.inapp.client.api.Wallet;
import com.google.android.apps.nbu.paisa.inapp.client.api.WalletUtils;

import custom_ui_components.loader.PWELoader;
import custom_ui_components.loader.PWELoaderAnimation;
import custom_ui_components.loader.PWELoaderFactory;

import datamodels.CancellationReasonModel;
import datamodels.DiscountCodeDataModel;
import datamodels.PWEStaticDataModel;
import datamodels.PWEUPIOptionsDataModel;
import datamodels.PWEUPIPspDataModel;

import helper.PWECacheImageManager;
import helper.PWECustomComponentHelper;
import helper.PWEDiscountCodeHelper;
import helper.PWEGeneralHelper;
import helper.PayAmountHelper;
import helper.ToStringConverterFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import listeners.CancelReasonListener;
import listeners.DiscountCodeListener;
import listeners.PWEUpiOptionListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Implements View.OnClickListener so initViews can register this activity on the proceed, cancel,
 * continue, abort and discount views; onClick then dispatches on the clicked view's id.
 */
public class PWEUpiActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Re-read from payinfoHandler before each server call and sent with the initiate, status and
     * cancel requests.
     */
    public String access_key = "";
    /**
     * "upiview" for collect and QR payments and "gpayview" for Google Pay;
     * checkUPITransactionStatus resends this value, so it must still hold the option the payment
     * was started with.
     */
    public String paymentoption = "";
    /**
     * The full address built by getCompleteUPIAddress, or "" for a QR payment; saved in onPause
     * and sent again on every status poll.
     */
    public String upiVA = "";
    public String userAgent = "";
    public String device = "";
    public int ismobile = 1;
    public TextView tvAvailableCodesCount;
    private TextView tv_initial_amount_to_pay;
    public TextView tvAmtPayablelabel;
    public TextView tvDiscountAmount;
    public TextView tvAppliedDiscountCode;
    public TextView tvAppliedDiscountType;
    /**
     * "" until the server accepts a payment, then "pending", then "completed" once a final result
     * is set; it is stored in onPause and onDestroy and read back in onCreate and
     * resumeUpiPayment.
     */
    private static String trxn_status = "";
    /**
     * These counters are static, so they outlive one instance of the activity; onCreate zeroes
     * them. Each counts failures of one kind over the whole session, not in a row, and the fourth
     * failure of a kind ends the payment.
     */
    private static int TXN_CHECK_STATUS_EXCEPT_COUNT_1 = 0;
    private static int TXN_CHECK_STATUS_SERVER_COUNT_ERROR = 0;
    private static int CANCEL_UPI_EXCEPT_COUNT_1 = 0;
    private static int CANCEL_UPI_EXCEPT_COUNT_2 = 0;
    private static int CANCEL_UPI_SERVER_ERROR_COUNT = 0;
    public ImageView buttonResetAppliedDiscount;
    public ImageView ivShowDiscountCodePopup;
    public View viewDiscountDivider;
    private TextView tv_total_amount_payable;
    public LinearLayout linearAppliedDiscountCodeHolder, linearApplyDiscountCodeHolder, linearConvFeeWithDiscountHolder, linearDiscountedAmountHolder, linearDiscountCodeHolder;
    public TextView tvUpiAddressError, tvDiscountedAmount, tvConvFeeWithDiscount, tvScanOrAcceptRequest;
    private TextView tvAtUpi;
    private PWESpinnerAdapterOld spinnerPspAdapter;
    private EditText etUPIAddress, editPsp;
    public ProgressBar progressGeneratingQr;
    private Spinner spinnerPsp;
    private LinearLayout LinearUpiAddressHolder, linear_test_env_notif_holder;
    LinearLayout linearCancellationReason, linearMainViewHolder, linearOtherReasonHolder, linearNormalUPINoteHolder, linearScanQrHolder;
    public TextView tv_internet_label;
    private TextView tv_conv_fee_header, tv_upi_req_text;
    public ImageView imageDiscountIcon, imageDiscountIcon2;
    public WebView ivUPIQr;
    /**
     * Set to 1 just before sendUserCancelRequest and sent to the server as the cancel status
     * parameter.
     */
    private static int status_cancel = 0;
    private Button buttonContinue, buttonAbort, buttonUserFail, btn_cancel_upi_request;
    public Button buttonUserCancell, btnOpenUpiApps, buttonProceedPay;
    private PWEGeneralHelper generalHelper;
    public MerchentPaymentInfoHandler payinfoHandler;
    private EditText editOtherCancelReason;
    private RecyclerView recyclerView_cancellationReason;
    private LinearLayoutManager layoutManager_c_rasons;
    private PWEtxnTimoutPreference txnTimeOutHandler;
    private Menu pwe_net_bank_menu;
    public PayAmountHelper pamtHelper;
    private PWECustomComponentHelper pwe_custom_component_helper;
    private PWEDiscountCodeHelper discountCodeHelper;
    // Used to display available upi_options_list
    private ArrayList<PWEUPIOptionsDataModel> upi_options_list;
    /**
     * Static; holds the PSP entries of the option tapped last in the grid.
     */
    private static ArrayList<PWEUPIPspDataModel> selected_psp_list;
    private ArrayList<String> selected_psp_adapter_list;
    private ExpandableHeightGridView gridUPIOptions;
    private PWEUpiOptionsGridAdapter upiOptionGridAdapter;

    private CancellationReasonAdapter cancellation_reason_adapter;

    /**
     * 1 when the merchant enables cancellation reasons; onClick then shows the reason panel
     * instead of the confirm dialog.
     */
    private int cancel_rsn_en_flag = 0;
    /**
     * retry_cancel_count counts failed user-cancel calls and drives the dialogs in
     * retryCancelRequest; do_continue_same_trxn is put into the back-press result, and the shown
     * code only ever sets it to 0.
     */
    public static int retry_cancel_count = 0, do_continue_same_trxn = 0;
    /**
     * Passed to loadPaymentData and matched in onActivityResult to pick out the Google Pay
     * client's reply.
     */
    private int LOAD_PAYMENT_DATA_REQUEST_CODE = 123;
    /**
     * Both ids come from the gpay_details block of the initiate reply and are echoed in the error
     * payload built by handleGpayStatusCodes.
     */
    private String gPayTransactionId = "", pweTransactionId = "", selected_upi_option_key = "";
    /**
     * Joined between the username and the PSP part of the address, and shown beside the username
     * field.
     */
    private String at_the_upi = "@";
    /**
     * Guard against sending twice: sendUpiRequest clears it before starting processPayment, and
     * each callback sets it back to true so the user can try again.
     */
    public boolean open_payment_option = true;
    /**
     * other_psp_flag true means the PSP comes from the free-text editPsp, false means from the
     * spinner. was_gpay_started marks that the Google Pay client was launched, so status handling
     * skips the bottom sheet; was_transaction_pending marks that the server accepted a payment.
     */
    private boolean other_psp_flag = true, is_other_reason_flag = false,
            was_gpay_started = false, was_transaction_pending = false;
    private PaymentsClient paymentClient;
    public Intent upiChooser;
    public Dialog mBottomSheetDialog;
    private PWELoader progressUpiLoader;
    private ImageView ivSendRequest;
    private static String cancellation_reason = "";
    /**
     * cancelRequest is set while the user's cancel of a pending request is in flight, and cleared
     * when that cancel fails; allowCancel gates the sheet's cancel button.
     */
    boolean cancelRequest = false, allowCancel = false;
    /**
     * 1 once the options menu exists; updateRemainingTime reads pwe_net_bank_menu only then, since
     * it stays null before the menu is created.
     */
    private int create_options_menu_flag = 0;
    private List<CancellationReasonModel> crList = new ArrayList<>();
    /**
     * mode_selected keys the amount lookups in PayAmountHelper, while mode_selected_for_discount
     * keys the discount list and the discounted amounts.
     */
    public String txn_id = "", mode_selected = "upi", mode_selected_for_discount = "upiview", bin_number = "", bank_wallet_name = "";
    public boolean is_discount_enabled = false;
    public String discount_validation_error = "";
    private ArrayList<DiscountCodeDataModel> discount_list = new ArrayList<>();
    /**
     * Coupon ids from the launching intent; the string form is kept in selected_coupon_id_list for
     * status polling and saved state.
     */
    private ArrayList<String> selectedCouponIdList;
    private String selected_coupon_id_list = "";
    String EndPointUrl = "";
    /**
     * Receives the session-timer broadcasts registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver timerBroadCastReciever;
    public boolean is_selected_upi_qr = false;
    public String pwe_qr_link = "";

    // check status handlers
    final Handler checkStatusHandler = new Handler();
    TimerTask checkStatusTask;
    Timer checkStatusTimer = new Timer();
    /**
     * Set the first time polling is scheduled; later "false" statuses or errors then rely on the
     * running timer instead of scheduling a second one.
     */
    public boolean is_check_status_timer_started = false;
    private String selected_upi_username = "", selected_upi_psp = "", upi_request_message = "";

    /**
     * True when the stored initialized flag was still set at onCreate, that is, an earlier
     * instance did not reach onDestroy, which clears it; this selects COMPLETE_RESUME.
     */
    private boolean is_reinitialized = false;
    /**
     * Key of the grid option to show as selected; defaults to "gpay", follows the user's taps and
     * is restored from saved state.
     */
    private String selectable_upi_option = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwe_upis_layout);

        // Static counters keep values from an earlier instance, so they are zeroed before any
        // request can count a failure.
        TXN_CHECK_STATUS_EXCEPT_COUNT_1 = 0;
        TXN_CHECK_STATUS_SERVER_COUNT_ERROR = 0;
        CANCEL_UPI_EXCEPT_COUNT_1 = 0;
        CANCEL_UPI_EXCEPT_COUNT_2 = 0;
        CANCEL_UPI_SERVER_ERROR_COUNT = 0;

        pwe_custom_component_helper = new PWECustomComponentHelper(this);
        payinfoHandler = new MerchentPaymentInfoHandler(this);
        trxn_status = payinfoHandler.getPweLastTransactionStatus();
        // Must be read before the flag is set to true a few lines below; otherwise every start
        // would look like a reinitialization.
        if(payinfoHandler.getUpiActivityInitializedFlag()){
            is_reinitialized = true;
        }

        userAgent = "userAgent";
        device    = "android";

        payinfoHandler.setUpiActivityInitializedFlag(true);
        selectable_upi_option = "gpay" ;

        pamtHelper = new PayAmountHelper(this);
        generalHelper = new PWEGeneralHelper(this);
        // initialise all tv and objects
        txnTimeOutHandler = new PWEtxnTimoutPreference(this);
        // Clears expiry and minimize flags left by an earlier session so onResume does not end
        // this one at once.
        txnTimeOutHandler.setIsTxnSessionExpire(false);
        txnTimeOutHandler.setIsMinimize(false);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        generalHelper.setPWEActionBar(getSupportActionBar(), true);
        generalHelper.setPWEActionBarTitle();
        is_selected_upi_qr = false;
        is_check_status_timer_started = false;

        // The helper calls back here: validateApplyDiscount goes to validateApplyDiscountCode and
        // setBasicPaymentInfo redraws the amounts; applySelectedDiscountCode does nothing.
        discountCodeHelper = new PWEDiscountCodeHelper(this, mode_selected_for_discount, mode_selected);
        discountCodeHelper.setDiscountCodeListener(new DiscountCodeListener() {
            @Override
            public void applySelectedDiscountCode(DiscountCodeDataModel discountCodeDataModel, int adapter_selected_index) {
            }

            @Override
            public JSONObject validateApplyDiscount(String coupen_code) {
                return validateApplyDiscountCode(coupen_code);
            }

            @Override
            public void setBasicPaymentInfo() {
                setBasicInfo();
            }
        });

        was_gpay_started = false;
        was_transaction_pending = false;
        allowCancel          = false;
        // EndPointUrl serves the initiate, user-cancel and Google Pay calls; status polling and
        // cancelUPIRequest build their own "/upi/" base URL from the same mode test.
        if(payinfoHandler.getPaymentMode().equals("test")){
            EndPointUrl = PWEStaticDataModel.REST_BASE_URL_TEST + "/webservice/";
        }else{
            EndPointUrl = PWEStaticDataModel.REST_BASE_URL + "/webservice/";
        }

        open_payment_option     = true;
        is_discount_enabled     = false;
        // Clears any coupon left in shared payment info before the discount list and amounts are
        // read for this screen.
        pamtHelper.resetAppliedCouponFlag(false, "", "", "");
        discount_list           = discountCodeHelper.getDiscountCodeList(mode_selected_for_discount);
        txn_id                  = payinfoHandler.getMerchantTxnId();
        is_discount_enabled     = payinfoHandler.getIsDiscountCouponEnabled();
        PWEStaticDataModel.IS_APP_MINIMIZE         = 0;
        cancellation_reason     = "";

        // Views must be bound before the option grid and cancel-reason list are set up, because
        // both set visibility and adapters on them.
        initViews();
        // The payments client exists only when Google Pay is enabled; onClick reaches
        // startGooglePay only under that same check.
        if(payinfoHandler.getIsEnableGpay() == 1 ){
            paymentClient = Wallet.getPaymentsClient();
        }
        prepareUpiOptions();
        initializeUpiOptionAdapter();
        configureCancellationReason();

        // When the intent has no list, a list with one empty string is used so later toString
        // calls have a value.
        selectedCouponIdList          = getIntent().getStringArrayListExtra("selectedCouponIdList");
        if(selectedCouponIdList == null){
            selectedCouponIdList = new ArrayList<>();
            selectedCouponIdList.add("");
        }
        // List.toString formats the ids, for example ["12", "15"] becomes "[12, 15]" and the
        // default [""] becomes "[]".
        selected_coupon_id_list       = selectedCouponIdList.toString();
        retry_cancel_count      = 0;
        do_continue_same_trxn   = 0;
        create_options_menu_flag = 0;

        access_key = payinfoHandler.getMerchantAccessKey();
        setBasicInfo();

        // Each broadcast carries is_session_expired, which updateRemainingTime uses either to show
        // the time left or to end the session.
        timerBroadCastReciever  = new BroadcastReceiver()
        {

            @Override
            public void onReceive(Context context, Intent intent) {
                boolean is_txn_session_expired = intent.getBooleanExtra("is_session_expired",false);
                updateRemainingTime(is_txn_session_expired);
            }
        };
        // Registered with PWE_TIMER_PERMISSION, so only senders holding that permission reach this
        // receiver.
        registerReceiver(timerBroadCastReciever, new IntentFilter("pwe_timer_broad_cast"), PWEStaticDataModel.PWE_TIMER_PERMISSION, null);

        // A leftover initialized flag means the saved state belongs to a payment on an instance
        // that was torn down without onDestroy, so coupon and grid are restored too.
        if(is_reinitialized){
            resumeUpiPayment("COMPLETE_RESUME");
        }
        else{
            resumeUpiPayment("PARTIAL_RESUME");
        }
    }

    @Override
    protected void onResume() {
        // Re-enables sending and checks whether the session expired while the app was in the
        // background; if so the screen finishes with the timeout result.
        open_payment_option = true;
        payinfoHandler.setAppSwipeFlag(true);
        // timeout flag
        txnTimeOutHandler.setIsMinimize(false);
        if(txnTimeOutHandler.IsTxnSessionExpire()){
            setTimoutResult();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        txnTimeOutHandler.setIsMinimize(true);

        // Every key written here is read back with getBoolean or getString in resumeUpiPayment, so
        // the names must match; a missing key throws there and skips the whole restore.
        JSONObject saved_upi_object = new JSONObject();
        try{
            saved_upi_object.put("was_transaction_pending",was_transaction_pending);
            saved_upi_object.put("open_payment_option",open_payment_option);
            saved_upi_object.put("was_gpay_started",was_gpay_started);
            saved_upi_object.put("is_selected_upi_qr",is_selected_upi_qr);
            saved_upi_object.put("selected_upi_username",selected_upi_username);
            saved_upi_object.put("selected_upi_psp",selected_upi_psp);
            saved_upi_object.put("upi_request_message",upi_request_message);
            saved_upi_object.put("allowCancel",allowCancel);
            saved_upi_object.put("selectedCouponIdList",selected_coupon_id_list);
            saved_upi_object.put("upiVA",upiVA);
            saved_upi_object.put("paymentoption",paymentoption);
            saved_upi_object.put("selectable_upi_option",selectable_upi_option);
            saved_upi_object.put("mode_selected",mode_selected);
            saved_upi_object.put("is_discount_enabled",is_discount_enabled);
            saved_upi_object.put("mode_selected_for_discount",mode_selected_for_discount);
            saved_upi_object.put("is_discount_applied",payinfoHandler.getIsDiscountCouponApplied());
            saved_upi_object.put("discount_details",payinfoHandler.getDiscountedCouponDetails());
            saved_upi_object.put("discount_code",payinfoHandler.getAppliedDiscountCouponCode());
            saved_upi_object.put("discount_type",payinfoHandler.getAppliedDiscountType());

            payinfoHandler.setPweUpiSaveState(saved_upi_object.toString());

            // Stored beside the snapshot so a new instance knows whether the last payment was
            // pending or completed.
            payinfoHandler.setPweLastTransactionStatus(trxn_status);
        }catch (Exception e){
            // do nothing
        }

        super.onPause();
    }

    /**
     * Restores the flow from the snapshot written by onPause. resumeBy "COMPLETE_RESUME" also
     * re-applies the saved coupon and rebuilds the grid; "PARTIAL_RESUME" restores only the flow
     * fields. Any failure, including an unparseable snapshot, is swallowed and leaves the fresh
     * onCreate state.
     */
    private void resumeUpiPayment(String resumeBy){
        try {
            txnTimeOutHandler.setIsMinimize(false);
            // An expired session ends the screen with the timeout result before any state is
            // restored.
            if(txnTimeOutHandler.IsTxnSessionExpire()){
                setTimoutResult();
            }

            // onDestroy stores "" as the snapshot, and new JSONObject("") throws, so after a
            // normal exit this method lands in the catch and restores nothing.
            String last_save_upi_state = payinfoHandler.getPweUpiSaveState();
            trxn_status = payinfoHandler.getPweLastTransactionStatus();
            JSONObject saved_upi_object = new JSONObject(last_save_upi_state);

            open_payment_option       = saved_upi_object.getBoolean("open_payment_option");
            was_transaction_pending   = saved_upi_object.getBoolean("was_transaction_pending");
            was_gpay_started   = saved_upi_object.getBoolean("was_gpay_started");
            is_selected_upi_qr    = saved_upi_object.getBoolean("is_selected_upi_qr");
            selected_upi_username     = saved_upi_object.getString("selected_upi_username");
            selected_upi_psp          = saved_upi_object.getString("selected_upi_psp");
            upi_request_message       = saved_upi_object.getString("upi_request_message");
            allowCancel               = saved_upi_object.getBoolean("allowCancel");
            upiVA                     = saved_upi_object.getString("upiVA");
            paymentoption             = saved_upi_object.getString("paymentoption");
            selected_coupon_id_list   = saved_upi_object.getString("selectedCouponIdList");
            selectable_upi_option     = saved_upi_object.getString("selectable_upi_option");
            mode_selected             = saved_upi_object.getString("mode_selected");
            is_discount_enabled        = saved_upi_object.getBoolean("is_discount_enabled");
            mode_selected_for_discount = saved_upi_object.getString("mode_selected_for_discount");
            boolean is_discount_applied = saved_upi_object.getBoolean("is_discount_applied");
            String discount_details = saved_upi_object.getString("discount_details");
            String discount_code = saved_upi_object.getString("discount_code");
            String discount_type = saved_upi_object.getString("discount_type");

            // The coupon is re-applied before setBasicInfo so the restored discounted amounts are
            // drawn, and the grid is rebuilt so the restored selectable_upi_option shows as
            // selected.
            if(resumeBy.equals("COMPLETE_RESUME")){
                pamtHelper.resetAppliedCouponFlag(is_discount_applied, discount_details, discount_code, discount_type);
                initializeUpiOptionAdapter();
                setBasicInfo();
            }


            // Only a pending collect request gets its sheet rebuilt in the waiting state;
            // openBottomUPI sends nothing because was_transaction_pending is already true.
            if(was_transaction_pending){
                if(was_gpay_started || is_selected_upi_qr) {
                    // gpay and qr payments have no request sheet to restore
                }else{
                    openBottomUPI();
                    LinearUpiAddressHolder.setVisibility(View.VISIBLE);
                    editPsp.setVisibility(View.VISIBLE);
                    spinnerPsp.setVisibility(View.GONE);
                    etUPIAddress.setText(selected_upi_username);
                    editPsp.setText(selected_upi_psp);
                    ivSendRequest.setVisibility(View.GONE);
                    progressUpiLoader.setVisibility(View.VISIBLE);
                    tv_upi_req_text.setText(upi_request_message);
                    // The server already accepted this request, so the user may cancel it from the
                    // restored sheet.
                    allowCancel = true;
                }
                // Polling resumes with the restored paymentoption and upiVA, which is why those
                // fields are part of the snapshot.
                checkUPITransactionStatus();
            }else{
                // Nothing was pending, so the proceed button is allowed to start a new request.
                open_payment_option = true;
            }



        }catch (Exception e){
            // do nothing
        }
    }

    /**
     * Builds the option grid from upi_options_list, which prepareUpiOptions must fill first. With
     * no options the grid is hidden and the user types both parts of the address.
     */
    private void initializeUpiOptionAdapter(){
        if(upi_options_list.size() > 0) {
            upiOptionGridAdapter = new PWEUpiOptionsGridAdapter(this, upi_options_list, selectable_upi_option);
            gridUPIOptions.setAdapter(upiOptionGridAdapter);
            upiOptionGridAdapter.setPWEUpiOptionListener(new PWEUpiOptionListener() {
                @Override
                public void selectUPIOption(PWEUPIOptionsDataModel selected_upi_option, int adapter_selected_index) {
                    // Each tap picks one of three layouts: Google Pay (when enabled) and QR hide
                    // the address form, other options with PSPs fill the spinner, and options
                    // without PSPs switch to a free-text PSP field.
                    selected_psp_list = selected_upi_option.getPsp_list();
                    is_selected_upi_qr  = false;
                    // A coupon is validated against one option and address, so switching options
                    // drops it, unless a payment is already pending.
                    resetDiscounts();

                    if (selected_psp_list.size() > 0) {
                        selected_upi_option_key = selected_upi_option.getKey();
                        selectable_upi_option   = selected_upi_option_key;

                        tvUpiAddressError.setText("");
                        tvUpiAddressError.setVisibility(View.GONE);

                        // A "gpay" option while Google Pay is disabled falls through to the
                        // spinner branch and is treated as a normal collect option.
                        if (selected_upi_option_key.equals("gpay") && payinfoHandler.getIsEnableGpay() == 1 ) {
                            LinearUpiAddressHolder.setVisibility(View.GONE);
                            linearDiscountCodeHolder.setVisibility(View.GONE);
                        }else if (selected_upi_option_key.equals("upi_qr")) {
                            LinearUpiAddressHolder.setVisibility(View.GONE);
                            linearDiscountCodeHolder.setVisibility(View.GONE);
                            // Marks the QR flow, so sendUpiRequest sends an empty address and
                            // validateAllFields skips the address checks.
                            is_selected_upi_qr  = true;
                        } else {
                            try {
                                LinearUpiAddressHolder.setVisibility(View.VISIBLE);
                                if(is_discount_enabled){
                                    linearDiscountCodeHolder.setVisibility(View.VISIBLE);
                                }
                                // The spinner lists each PSP's upiId; for entries "abc" and "xyz"
                                // the user picks one, and getSelectedPspValue reads it back from
                                // the spinner.
                                other_psp_flag = false;
                                selected_psp_adapter_list = new ArrayList<>();
                                spinnerPsp.setVisibility(View.VISIBLE);
                                editPsp.setVisibility(View.GONE);
                                for (int x = 0; x < selected_psp_list.size(); x++) {
                                    selected_psp_adapter_list.add(selected_psp_list.get(x).getUpi_at());
                                }

                                spinnerPspAdapter = new PWESpinnerAdapterOld(PWEUpiActivity.this, selected_psp_adapter_list, "PSP");
                                spinnerPsp.setAdapter(spinnerPspAdapter);
                            } catch (Exception e) {
                            }
                        }
                    } else {
                        // The selected key is cleared, so onClick does not take the Google Pay
                        // path.
                        tvUpiAddressError.setText("");
                        tvUpiAddressError.setVisibility(View.GONE);
                        selected_upi_option_key = "";
                        LinearUpiAddressHolder.setVisibility(View.VISIBLE);
                        if(is_discount_enabled){
                            linearDiscountCodeHolder.setVisibility(View.VISIBLE);
                        }
                        other_psp_flag = true;
                        spinnerPsp.setVisibility(View.GONE);
                        editPsp.setVisibility(View.VISIBLE);
                    }
                }
            });
            // Three columns, expanded so the grid takes its full height instead of scrolling.
            gridUPIOptions.setNumColumns(3);
            gridUPIOptions.setExpanded(true);
        }
        else{
            gridUPIOptions.setVisibility(View.GONE);
            tvUpiAddressError.setText("");
            tvUpiAddressError.setVisibility(View.GONE);
            selected_upi_option_key = "";
            LinearUpiAddressHolder.setVisibility(View.VISIBLE);
            if(is_discount_enabled){
                linearDiscountCodeHolder.setVisibility(View.VISIBLE);
            }
            other_psp_flag = true;
            spinnerPsp.setVisibility(View.GONE);
            editPsp.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Parses the stored option list, an array of objects with image, key, label, showLabel and a
     * psp array of objects with upiId. Missing text fields become "" and showLabel defaults to
     * false, but a missing psp array throws and ends the loop, keeping the options parsed before
     * it.
     */
    private void prepareUpiOptions() {
        try {
            upi_options_list = new ArrayList<>();


            // Initialize pweUpiListHandler, it is used to retrieve the UPI options list from shared preferences

            PWEUpiListHandler pweUpiListHandler = new PWEUpiListHandler(this);
            String upiOptionListStr = pweUpiListHandler.getUpiListString();

            JSONArray upiOptionsJson = new JSONArray(upiOptionListStr);

            for (int x = 0; x < upiOptionsJson.length(); x++) {
                PWEUPIOptionsDataModel modelData = new PWEUPIOptionsDataModel();
                JSONObject optionJson = upiOptionsJson.getJSONObject(x);

                modelData.setImage(optionJson.optString("image"));
                modelData.setKey(optionJson.optString("key"));
                modelData.setLable(optionJson.optString("label"));
                modelData.setShow_label(optionJson.optBoolean("showLabel", false));

                JSONArray pspData = optionJson.getJSONArray("psp");


                ArrayList<PWEUPIPspDataModel> psp_list = new ArrayList<>();

                for (int y = 0; y < pspData.length(); y++) {
                    JSONObject pspJson = pspData.getJSONObject(y);

                    PWEUPIPspDataModel pspModel = new PWEUPIPspDataModel();
                    pspModel.setUpi_at(pspJson.optString("upiId"));
                    psp_list.add(pspModel);
                }
                modelData.setPsp_list(psp_list);
                upi_options_list.add(modelData);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the reason list only when reasons are enabled; otherwise cancel goes straight to the
     * confirm dialog and validateCancellation accepts an empty reason.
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
     * Inflates a new sheet on each call and rebinds its views into fields, so later updates act on
     * the latest sheet. Opening it sends the request unless a pending one is being restored.
     */
    public void openBottomUPI() {
        View bottomDialog = getLayoutInflater().inflate(R.layout.bottom_sheet_upi, null);
        mBottomSheetDialog = new Dialog(PWEUpiActivity.this, R.style.MaterialDialogSheet);
        mBottomSheetDialog.setContentView(bottomDialog);
        // The later setCancelable(false) is the one in effect, so back presses and outside taps do
        // not close the sheet.
        mBottomSheetDialog.setCancelable(true);
        mBottomSheetDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        ivSendRequest   = bottomDialog.findViewById(R.id.image_upi_req);
        progressUpiLoader = bottomDialog.findViewById(R.id.progress_upi_request);
        PWELoaderAnimation animatedCircle = PWELoaderFactory.create(PWEStaticDataModel.PWE_LOADER_STYLE);
        animatedCircle.setColor(getResources().getColor(R.color.pwe_loader_color));
        progressUpiLoader.setIndeterminateDrawable(animatedCircle);

        tv_upi_req_text     = bottomDialog.findViewById(R.id.txt_upi_req);
        btn_cancel_upi_request = bottomDialog.findViewById(R.id.button_cancel_upi_request);
        // qr stuff
        linearNormalUPINoteHolder   = bottomDialog.findViewById(R.id.linear_normal_upi_note_holder);
        linearScanQrHolder          = bottomDialog.findViewById(R.id.linear_pwe_scan_qr_holder);
        progressGeneratingQr        = bottomDialog.findViewById(R.id.progress_generating_qr);
        ivUPIQr                     = bottomDialog.findViewById(R.id.image_pwe_upi_qr_to_scan);
        btnOpenUpiApps              = bottomDialog.findViewById(R.id.button_open_upi_apps);
        tvScanOrAcceptRequest       = bottomDialog.findViewById(R.id.txt_scan_or_accept);

        mBottomSheetDialog.getWindow().setGravity(Gravity.BOTTOM);
        mBottomSheetDialog.setCancelable(false);

        btnOpenUpiApps.setVisibility(View.GONE);
        tvScanOrAcceptRequest.setVisibility(View.GONE);

        // The QR layout shows a spinner until handleSubmitInitiateResponse loads the QR image; the
        // normal layout shows the waiting note for a collect request.
        if(is_selected_upi_qr){
            linearScanQrHolder.setVisibility(View.VISIBLE);
            linearNormalUPINoteHolder.setVisibility(View.GONE);
            progressGeneratingQr.setVisibility(View.VISIBLE);
            ivUPIQr.setVisibility(View.GONE);
        }else{
            linearScanQrHolder.setVisibility(View.GONE);
            progressGeneratingQr.setVisibility(View.GONE);
            ivUPIQr.setVisibility(View.GONE);
            linearNormalUPINoteHolder.setVisibility(View.VISIBLE);
        }

        // Works only after the server accepted the request. Setting cancelRequest makes a final
        // status reached meanwhile be ignored, so the cancel reply decides the result.
        btn_cancel_upi_request.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (allowCancel) {
                    open_payment_option = true;
                    cancelRequest = true;
                    cancelUPIRequest();
                }
            }
        });

        // upiChooser is set only in the QR branch of handleSubmitInitiateResponse, and only that
        // branch shows this button.
        btnOpenUpiApps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(upiChooser);
            }
        });

        mBottomSheetDialog.show();

        if(!was_transaction_pending){
            sendUpiRequest();
        }
    }

    /**
     * Builds the address from the form, blanks it for QR, and starts processPayment only when no
     * other send is in flight.
     */
    private void sendUpiRequest(){
        paymentoption = "upiview";
        upiVA = getCompleteUPIAddress();
        userAgent = "userAgent";
        device    = "android";
        ismobile = 1;

        if(is_selected_upi_qr){
            upiVA = "";
        }
        if (open_payment_option) {
            open_payment_option = false;
            processPayment(paymentoption, upiVA, userAgent, device, ismobile, is_selected_upi_qr);
        }
    }

    /**
     * Shows "Sending request" on the sheet and posts the initiate call with the applied coupon
     * code. On Android, Retrofit runs these callbacks on the main thread.
     */
    private void processPayment(final String paymentoption, final String upi_va, final String userAgent, String device, int ismobile, boolean is_selected_upi_qr) {
        access_key = payinfoHandler.getMerchantAccessKey();

        // update bottom sheet ui
        ivSendRequest.setVisibility(View.INVISIBLE);
        progressUpiLoader.setVisibility(View.VISIBLE);
        upi_request_message = "Sending request";
        tv_upi_req_text.setText(upi_request_message);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(EndPointUrl)
                .addConverterFactory(new ToStringConverterFactory())
                .build();
        RetroAPI api = retrofit.create(RetroAPI.class);

        // Sends the coupon id list as its string form, for example "[]" when no coupon was
        // selected.
        Call<String> call = api.submitInitiateUPI(paymentoption, upi_va, access_key, selectedCouponIdList.toString(), userAgent, device,  Integer.toString(ismobile), payinfoHandler.getAppliedDiscountCouponCode(),is_selected_upi_qr);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                open_payment_option = true;
                try {
                    // For a non-2xx reply Retrofit's body() is null, so this throws and the catch
                    // ends the payment with the server error result.
                    String response_json = response.body().toString();
                    handleSubmitInitiateResponse(response_json);
                } catch (Exception e) {
                    dismissUpiBottomSheet();
                    sendFailedResponseMerchant(PWEStaticDataModel.SERVER_ERROR_STR, PWEStaticDataModel.ERROR_DESC_STR,"error_server_error");
                }
            }

            // A network failure only shows a toast and closes the sheet; the payment stays open
            // and the user can press proceed again.
            @Override
            public void onFailure(Call<String> call, Throwable t) {
                open_payment_option = true;
                generalHelper.showPweToast(PWEStaticDataModel.SERVER_ERROR_STR + ", Please try again");
                dismissUpiBottomSheet();
            }
        });

    }

    /**
     * On status "true" the request becomes pending and polling starts; for QR it first loads the
     * QR image and offers UPI apps. Any other status shows the server's error and closes the
     * sheet. Bad JSON, an encoding failure or a null reply ends the payment with a QR-specific or
     * a generic error.
     */
    private void handleSubmitInitiateResponse(String response_json){
       if(response_json != null ){
           try {
               JSONObject object = new JSONObject(response_json);

               if (object.getString("status").equals("true")) {
                   pwe_qr_link = object.optString("qr_link");
                   if (is_selected_upi_qr) {
                       // A QR payment without a qr_link cannot be shown, so it ends with the QR
                       // error result.
                       if(pwe_qr_link.equals("")){
                           sendFailedResponseMerchant(PWEStaticDataModel.UPIQR_ERROR_STR, PWEStaticDataModel.UPIQR_DESC_STR,"error_server_error");
                       }else{
                           String enc_pwe_qr_link = URLEncoder.encode(pwe_qr_link,"utf-8");
                           String qrImageForEncoding = PWEStaticDataModel.UPI_QR_BASE + "chart?cht=qr&chs=180x180&chl=" + enc_pwe_qr_link + "&chld=H|0";

                           progressGeneratingQr.setVisibility(View.GONE);
                           ivUPIQr.setVisibility(View.VISIBLE);
                           ivUPIQr.loadUrl(qrImageForEncoding);
                           // Without a WebViewClient, navigation in the WebView can be handed to
                           // an outside browser; this keeps the QR page inside the view.
                           ivUPIQr.setWebViewClient(new WebViewClient());
                           setUPIIntentData();
                       }

                   }
                   else{
                       btnOpenUpiApps.setVisibility(View.GONE);
                       tvScanOrAcceptRequest.setVisibility(View.GONE);
                   }

                   // Marked pending before polling starts, so a pause from here on saves the
                   // request for resumeUpiPayment to pick up.
                   was_transaction_pending = true;
                   trxn_status = "pending";
                   ivSendRequest.setVisibility(View.GONE);
                   progressUpiLoader.setVisibility(View.VISIBLE);
                   upi_request_message = object.optString("message");
                   tv_upi_req_text.setText(upi_request_message);
                   allowCancel = true;
                   checkUPITransactionStatus();
               }  else {
                   if(object.has("error")){
                       String error  = object.getString("error");
                       generalHelper.showPweToast(error);
                   }
                   dismissUpiBottomSheet();
               }
           } catch (JSONException e) {
               dismissUpiBottomSheet();
               if(is_selected_upi_qr){
                   sendFailedResponseMerchant(PWEStaticDataModel.UPIQR_ERROR_STR, PWEStaticDataModel.UPIQR_DESC_STR,"error_server_error");
               }else{
                   sendFailedResponseMerchant(PWEStaticDataModel.SERVER_ERROR_STR, PWEStaticDataModel.ERROR_DESC_STR,"error_server_error");
               }
           } catch (UnsupportedEncodingException e) {
               dismissUpiBottomSheet();
               if(is_selected_upi_qr){
                   sendFailedResponseMerchant(PWEStaticDataModel.UPIQR_ERROR_STR, PWEStaticDataModel.UPIQR_DESC_STR,"error_server_error");
               }else{
                   sendFailedResponseMerchant(PWEStaticDataModel.SERVER_ERROR_STR, PWEStaticDataModel.ERROR_DESC_STR,"error_server_error");
               }
           }
       }else{
           dismissUpiBottomSheet();
           if(is_selected_upi_qr){
               sendFailedResponseMerchant(PWEStaticDataModel.UPIQR_ERROR_STR, PWEStaticDataModel.UPIQR_DESC_STR,"error_server_error");
           }else{
               sendFailedResponseMerchant(PWEStaticDataModel.SERVER_ERROR_STR, PWEStaticDataModel.ERROR_DESC_STR,"error_server_error");
           }
       }
    }


    /**
     * Wraps the QR link in an ACTION_VIEW chooser, and shows the open-apps button and hint only
     * when resolveActivity finds something to handle it.
     */
    private void setUPIIntentData(){
        Intent myIntent = new Intent(Intent.ACTION_VIEW);
        myIntent.setData(Uri.parse(pwe_qr_link));
        upiChooser = Intent.createChooser(myIntent, "Pay with...");
        if (upiChooser.resolveActivity(getPackageManager()) != null) {
            btnOpenUpiApps.setVisibility(View.VISIBLE);
            tvScanOrAcceptRequest.setVisibility(View.VISIBLE);
        } else {
            btnOpenUpiApps.setVisibility(View.GONE);
            tvScanOrAcceptRequest.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps a single selection in crList; the last item stands for a free-text reason.
     */
    private void initCancelReasonAdapter() {

        cancellation_reason_adapter  = new CancellationReasonAdapter(crList, getApplicationContext(),this);
        recyclerView_cancellationReason.setAdapter(cancellation_reason_adapter);
        cancellation_reason_adapter.setCancelReasonListener(new CancelReasonListener() {
            @Override
            public void selectReason(CancellationReasonModel cancellationReasonModel, boolean is_stines_reason, int adapter_selected_index) {
                for (int i = 0; i < crList.size(); i++) {
                    if(i == adapter_selected_index){
                        crList.get(i).setSelected_flag(true);
                    }else{
                        crList.get(i).setSelected_flag(false);
                    }
                }
                cancellation_reason_adapter.notifyDataSetChanged();
                // With four reasons, index 3 is the last one, so the text box opens and
                // cancellation_reason is cleared until validateCancellation reads the typed text.
                if(adapter_selected_index == crList.size() - 1){
                    linearOtherReasonHolder.setVisibility(View.VISIBLE);
                    is_other_reason_flag = true;
                    cancellation_reason = "";
                }else{
                    linearOtherReasonHolder.setVisibility(View.GONE);
                    is_other_reason_flag    = false;
                    cancellation_reason     = cancellationReasonModel.getReason();
                }
            }
        });
    }

    /**
     * Checks the reason only when reasons are enabled. A free-text reason is read from the box at
     * this point; a listed reason must have been picked. A failure shows an error and returns
     * false.
     */
    public boolean validateCancellation() {
        boolean is_valid = true;
        if (payinfoHandler.getIsCReasonEabled() == 1) {
            if(is_other_reason_flag){
                cancellation_reason = editOtherCancelReason.getText().toString();
                if (cancellation_reason == null || cancellation_reason.equals("") || cancellation_reason.isEmpty()) {
                    is_valid = false;
                    editOtherCancelReason.setError("Please enter reason");
                }
            }else{
                if(cancellation_reason == null || cancellation_reason.equals("") || cancellation_reason.isEmpty()){
                    is_valid = false;
                    generalHelper.showPweToast("Please select cancellation reason");
                }
            }
        }
        return is_valid;
    }

    /**
     * true shows the main payment view, false shows the cancellation-reason panel in its place.
     */
    private void doContinueTransaction(boolean is_main_bank_view) {
        if (is_main_bank_view) {
            linearMainViewHolder.setVisibility(View.VISIBLE);
            linearCancellationReason.setVisibility(View.GONE);
        } else {
            linearMainViewHolder.setVisibility(View.GONE);
            linearCancellationReason.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Both menu callbacks keep the menu and set the flag, so updateRemainingTime can find the
        // timer item.
        this.pwe_net_bank_menu = menu;
        create_options_menu_flag = 1;
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.pwe_menu, menu);
        this.pwe_net_bank_menu = menu;
        create_options_menu_flag = 1;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow is handled like the back key, which finishes with the
        // back_pressed result.
        if (item.getItemId() == android.R.id.home) {
             open_payment_option = true;
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds the main screen's views and listeners; it must run before anything in onCreate that
     * touches views. The test-mode banner is shown from the payment mode here.
     */
    private void initViews() {

        gridUPIOptions      = findViewById(R.id.grid_upi_options);
        tv_internet_label   = findViewById(R.id.no_internet_text);
        tv_conv_fee_header  = findViewById(R.id.txt_conv_fee);

        // upi variables
        tvUpiAddressError   = findViewById(R.id.text_upi_address_error);
        tvAtUpi             = findViewById(R.id.text_at_upi_sym);
        tvAtUpi.setText(at_the_upi);

        etUPIAddress        = findViewById(R.id.edit_upi_username);
        editPsp             = findViewById(R.id.edit_upi_psp);
        spinnerPsp          = findViewById(R.id.spinner_upi_psp);

        LinearUpiAddressHolder = findViewById(R.id.linear_upi_address_holder);


        linear_test_env_notif_holder = findViewById(R.id.linear_test_notification_holder);

        // discount variables
        linearAppliedDiscountCodeHolder = findViewById(R.id.linear_applied_discount_code_holder_n);
        linearApplyDiscountCodeHolder   = findViewById(R.id.linear_apply_discount_holder_n);
        linearApplyDiscountCodeHolder.setOnClickListener(this);
        viewDiscountDivider             = findViewById(R.id.view_divider_discount_code);

        ivShowDiscountCodePopup         = findViewById(R.id.image_apply_discount_forward);
        tvAvailableCodesCount           = findViewById(R.id.text_available_discount_count);
        ivShowDiscountCodePopup.setOnClickListener(this);

        tvAppliedDiscountCode           = findViewById(R.id.text_applied_discount_code_n);
        tvAppliedDiscountType           = findViewById(R.id.text_applied_discount_type);
        tvDiscountAmount                = findViewById(R.id.text_discount_amount);
        buttonResetAppliedDiscount      = findViewById(R.id.btn_reset_applied_discount_code_n);
        buttonResetAppliedDiscount.setOnClickListener(this);

        // Loads the default close, forward and discount icons into their image views through the
        // image cache.
        PWECacheImageManager.saveDefaultIconIntoCache(this,getResources().getResourceName(PWEStaticDataModel.PWEDefaultCloseIcon), PWEStaticDataModel.PWEDefaultCloseIcon, buttonResetAppliedDiscount);
        PWECacheImageManager.saveDefaultIconIntoCache(this,getResources().getResourceName(PWEStaticDataModel.PWEDefaultForwardIcon), PWEStaticDataModel.PWEDefaultForwardIcon, ivShowDiscountCodePopup);

        imageDiscountIcon   = findViewById(R.id.img_discount_icon1);
        imageDiscountIcon2   = findViewById(R.id.img_discount_icon2);
        PWECacheImageManager.saveDefaultIconIntoCache(this,getResources().getResourceName(PWEStaticDataModel.PWEDefaultDiscountIcon), PWEStaticDataModel.PWEDefaultDiscountIcon, imageDiscountIcon);
        PWECacheImageManager.saveDefaultIconIntoCache(this,getResources().getResourceName(PWEStaticDataModel.PWEDefaultDiscountIcon), PWEStaticDataModel.PWEDefaultDiscountIcon, imageDiscountIcon2);

        linearDiscountCodeHolder        = findViewById(R.id.linear_discount_code_holder);
        tvDiscountedAmount              = findViewById(R.id.text_discounted_amount);
        tvConvFeeWithDiscount           = findViewById(R.id.text_discounted_conv_fee);
        linearDiscountedAmountHolder    = findViewById(R.id.linear_discounted_amount_holder);
        linearConvFeeWithDiscountHolder = findViewById(R.id.linear_discounted_conv_fee_holder);

        tvAmtPayablelabel = findViewById(R.id.text_amt_payable_label);


        if (payinfoHandler.getPaymentMode().equals("test")) {
            linear_test_env_notif_holder.setVisibility(View.VISIBLE);
        } else {
            linear_test_env_notif_holder.setVisibility(View.GONE);
        }

        layoutManager_c_rasons = new LinearLayoutManager(this);
        recyclerView_cancellationReason = findViewById(R.id.rvCancellationReasons);
        recyclerView_cancellationReason.setLayoutManager(layoutManager_c_rasons);
        recyclerView_cancellationReason.setHasFixedSize(true);

        buttonUserFail = findViewById(R.id.button_fail_txn);
        buttonUserFail.setVisibility(View.GONE);

        buttonContinue = findViewById(R.id.btn_continue_txn);
        buttonContinue.setOnClickListener(this);

        buttonAbort = findViewById(R.id.btn_abort_txn);
        buttonAbort.setOnClickListener(this);

        linearCancellationReason = findViewById(R.id.linear_cancellation_reason_holder);
        linearMainViewHolder = findViewById(R.id.linear_nb_view_holder);

        editOtherCancelReason = findViewById(R.id.edit_other_reason);
        linearOtherReasonHolder = findViewById(R.id.linear_other_reason_text_holder);
        linearOtherReasonHolder.setVisibility(View.GONE);

        tv_initial_amount_to_pay    = findViewById(R.id.text_payble_amt_pay_options);
        tv_total_amount_payable     = findViewById(R.id.text_total_payment_amount);

        buttonUserCancell           = findViewById(R.id.button_cancel_trxn);
        buttonUserCancell.setOnClickListener(this);

        buttonProceedPay            = findViewById(R.id.button_proceed_for_payment);
        buttonProceedPay.setOnClickListener(this);


        // Typing in either address field clears the error. When a coupon is applied and the edited
        // text no longer equals the address stored in the discount helper, the coupon is reset.
        etUPIAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                tvUpiAddressError.setText("");
                tvUpiAddressError.setVisibility(View.GONE);


            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(payinfoHandler.getIsDiscountCouponApplied()){
                    if(!editable.toString().equals(discountCodeHelper.getUpiVA())){
                        resetDiscounts();
                    }
                }
            }
        });
        editPsp.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                tvUpiAddressError.setText("");
                tvUpiAddressError.setVisibility(View.GONE);

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(payinfoHandler.getIsDiscountCouponApplied() ){
                    if(!editable.toString().equals(discountCodeHelper.getUpiVA())){
                        resetDiscounts();
                    }
                }
            }
        });
    }


    /**
     * Finishes with RESULT_CANCELED, result "back_pressed" and the continue_same_txn extra, and
     * marks the transaction completed so onDestroy stores that status.
     */
    private void setCancelResult() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("result", "back_pressed");
        resultIntent.putExtra("continue_same_txn", do_continue_same_trxn);
        trxn_status = "completed";
        setResult(RESULT_CANCELED, resultIntent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // setCancelResult sets the result and calls finish before the normal back handling runs.
        setCancelResult();
        super.onBackPressed();
    }

    /**
     * Shows the time left on the menu's timer item, or on expiry shows "Session Expired" and ends
     * the session. The item is looked up only after the menu exists, so mi is null otherwise and
     * every use is behind the same flag.
     */
    private void updateRemainingTime(boolean is_session_expired){

        final MenuItem mi =  create_options_menu_flag == 1 ?  pwe_net_bank_menu.findItem(R.id.menu_txn_session_time) : null;
        if(is_session_expired){
            // if session time expired then show session time out else update the remaining time
            if(create_options_menu_flag == 1){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mi.setTitle("Session Expired");
                    }
                });
            }
            // Finishes only when the app is in front; when it is minimized, onResume and
            // resumeUpiPayment end the session through IsTxnSessionExpire.
            showSessionTimeOut();

        }else{
            // Two-digit padding, so 4 minutes and 7 seconds shows as " 04:07 ".
            final String finalMin = String.format("%02d", PWEStaticDataModel.TXN_SESSION_UPDATED_MINUTES);
            final String finalSec = String.format("%02d", PWEStaticDataModel.TXN_SESSION_UPDATED_SECONDS);
            if(create_options_menu_flag == 1 ){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mi.setTitle(" " + finalMin + ":" + finalSec + " ");
                    }
                });
            }
        }
    }

    /**
     * Redraws the amount area for three cases: discounts off, discounts on without a coupon, or a
     * coupon applied. Amounts are strings from PayAmountHelper. Any exception is swallowed and
     * leaves labels as they were.
     */
    private void setBasicInfo() {

        try {
            String transaction_amount = pamtHelper.getPaymentAmountStr(mode_selected);
            String final_payment_amount = "";
            String final_conv_fee       = "";
            String applied_coupon_key   = "";
            String applied_coupon_type  = " (" + payinfoHandler.getAppliedDiscountType() + ")";
            String discout_amount_str   = "0.0";
            String discounted_amount_str = "0.0";
            String discounted_conv_fee_str = "0.0";
            String discount_label        = " Payable Amount";

            if(is_discount_enabled){
                linearDiscountCodeHolder.setVisibility(View.VISIBLE);
                tvAvailableCodesCount.setText(discount_list.size() + " discount code available");
                // With a coupon, the top amount is the initial amount, the bottom total is the
                // discounted payment amount and any fee is shown on the discount line, so the
                // header fee is "0.0".
                if(payinfoHandler.getIsDiscountCouponApplied()){
                    linearAppliedDiscountCodeHolder.setVisibility(View.VISIBLE);
                    linearConvFeeWithDiscountHolder.setVisibility(View.VISIBLE);
                    linearDiscountedAmountHolder.setVisibility(View.VISIBLE);
                    linearApplyDiscountCodeHolder.setVisibility(View.GONE);
                    transaction_amount  = pamtHelper.getInitialPaymentAmountStr();
                    discount_label      = "Transaction Amount";
                    applied_coupon_key      = payinfoHandler.getAppliedDiscountCouponCode() + " Applied";
                    discout_amount_str      = pamtHelper.getDiscountAmountStr(mode_selected_for_discount);
                    discounted_amount_str   = pamtHelper.getDiscountedAmountPayableStr(mode_selected_for_discount);
                    final_payment_amount    = pamtHelper.getDiscountedPaymentAmountStr(mode_selected_for_discount);
                    discounted_conv_fee_str = pamtHelper.getDiscountedConvenienceFeeStr(mode_selected_for_discount);
                    final_conv_fee          = "0.0";
                }else{
                    linearAppliedDiscountCodeHolder.setVisibility(View.GONE);
                    linearConvFeeWithDiscountHolder.setVisibility(View.GONE);
                    linearDiscountedAmountHolder.setVisibility(View.GONE);
                    linearApplyDiscountCodeHolder.setVisibility(View.VISIBLE);
                    // Without a coupon, the total and fee come straight from the amount lookups
                    // for mode_selected.
                    final_payment_amount    = pamtHelper.getPaymentAmountStr(mode_selected);
                    final_conv_fee          = pamtHelper.getConvenienceFeeStr(mode_selected);
                    discounted_conv_fee_str = "0.0";
                    discout_amount_str      = "0.0";
                }

            }else{
                linearApplyDiscountCodeHolder.setVisibility(View.GONE);
                linearAppliedDiscountCodeHolder.setVisibility(View.GONE);
                linearDiscountCodeHolder.setVisibility(View.GONE);
                viewDiscountDivider.setVisibility(View.GONE);
                applied_coupon_key      = "";
                final_payment_amount    = pamtHelper.getPaymentAmountStr(mode_selected);
                final_conv_fee          = pamtHelper.getConvenienceFeeStr(mode_selected);
            }


            // For example, a transaction_amount of "100.0" shows as " ₹ 100.0" if the rupees
            // string is the rupee sign.
            String amt_txt = " " + getApplicationContext().getString(R.string.rupees) + " " + transaction_amount;

            // top of the page(upi) section
            tv_initial_amount_to_pay.setText(amt_txt);

            // Compared with the exact string "0.0", the form of the defaults set above; any other
            // fee string shows the header.
            if ("0.0".equals(final_conv_fee)) {
                tv_conv_fee_header.setVisibility(View.GONE);
            } else {
                tv_conv_fee_header.setVisibility(View.VISIBLE);
                tv_conv_fee_header.setText(getApplicationContext().getString(R.string.rupees) + " " + final_conv_fee + " ( Convenience fee )");
            }


            tvAppliedDiscountCode.setText(applied_coupon_key);
            tvAppliedDiscountType.setText(applied_coupon_type);
            tvDiscountAmount.setText("- " + getApplicationContext().getString(R.string.rupees) + " " + discout_amount_str);

            // The discounted-fee line shows only when a coupon gives a fee other than "0.0".
            if("0.0".equals(discounted_conv_fee_str)){
                tvConvFeeWithDiscount.setVisibility(View.GONE);
                linearConvFeeWithDiscountHolder.setVisibility(View.GONE);
            }else{
                tvConvFeeWithDiscount.setVisibility(View.VISIBLE);
                tvConvFeeWithDiscount.setText("+ " + getApplicationContext().getString(R.string.rupees) + " " + discounted_conv_fee_str);
            }

            tvDiscountedAmount.setText(" " + getApplicationContext().getString(R.string.rupees) + " " + discounted_amount_str);
            tv_total_amount_payable.setText(" " + getApplicationContext().getString(R.string.rupees) + " " + final_payment_amount);
            tvAmtPayablelabel.setText(discount_label);

        } catch (Exception e) {
        }
    }

    /**
     * The checks are separate ifs on distinct ids, so one click runs at most one branch.
     */
    @Override
    public void onClick(View view) {
        int click_id = view.getId();
        // With reasons enabled the user first picks a reason on the panel and confirms from there;
        // otherwise the confirm dialog opens at once.
        if (click_id == R.id.button_cancel_trxn) {
            open_payment_option = true;
            if (cancel_rsn_en_flag == 1) {
                doContinueTransaction(false);
            } else {
                showUserCancelDialog();
            }
        }
        if(click_id == R.id.btn_continue_txn){
            open_payment_option = true;
            if(cancel_rsn_en_flag == 1){
                doContinueTransaction(true);
            }
        }

        // Google Pay needs no address, so it skips validation; other options open the sheet only
        // after validateAllFields passes.
        if(click_id == R.id.button_proceed_for_payment){
            was_gpay_started = false;

            if(selected_upi_option_key.equals("gpay") && payinfoHandler.getIsEnableGpay() == 1){
                startGooglePay();
            }else {
                if(validateAllFields()) {
                    openBottomUPI();
                }
            }
        }

        if (click_id == R.id.btn_abort_txn) {
            showUserCancelDialog();
        }
        // validateCardNumber checks here that discount codes exist and that the UPI address is
        // complete; the helper then keeps that address for the coupon sheet.
        if(click_id == R.id.image_apply_discount_forward  ||  click_id == R.id.text_applied_discount_code_n || click_id == R.id.linear_apply_discount_holder_n) {
            JSONObject card_number_stat = validateCardNumber();
            try {
                if(card_number_stat.getBoolean("status")){
                    discountCodeHelper.setUpiVA(getCompleteUPIAddress());
                    discountCodeHelper.openBottomSheetApplyCoupon(this);
                }else{
                    generalHelper.showPweToast(card_number_stat.getString("error_message"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (click_id == R.id.btn_reset_applied_discount_code_n) {
            resetDiscounts();
        }
    }

    /**
     * Before a payment is pending the coupon is cleared; once pending it stays and a toast says
     * so, except on a reinitialized instance. The amounts are redrawn in both cases.
     */
    public void resetDiscounts() {
        if(!was_transaction_pending){
            pamtHelper.resetAppliedCouponFlag(false, "", "", "");
        }else if(!is_reinitialized){
            generalHelper.showPweToast("Sorry you can not reset discount");
        }
        setBasicInfo();
    }

    /**
     * Returns {"status", "error_message"}. It fails when no discount codes exist, when the address
     * is empty, or when '@' is missing or at either end; the last failing check's message is the
     * one returned.
     */
    public JSONObject validateCardNumber() {
        JSONObject return_data = new JSONObject();
        String msg = "";
        boolean st = true;
        String user_vpa = getCompleteUPIAddress();


        if (discount_list.size() < 1) {
            st = false;
            msg = "Discount codes are not available for this payment mode";
        }else if(user_vpa == null || user_vpa.isEmpty()){
            st = false;
            msg = "Please enter UPI address before applying discount code";
        }else{

            if(user_vpa.equals("")){
                st = false;
                msg = "Please enter UPI address before applying discount code";
            }else{
                // getCompleteUPIAddress inserts '@', so an empty part shows up at an end: username
                // "" and PSP "abc" gives "@abc", and "john" with no PSP gives "john@"; both are
                // rejected.
                if(user_vpa.contains("@")){
                    if(user_vpa.startsWith("@")){
                        msg = "Please enter valid UPI address";
                        st = false;
                    }
                    if(user_vpa.endsWith("@")){
                        msg = "Please enter valid UPI address";
                        st = false;
                    }
                }else{
                    msg = "Please enter valid UPI address";
                    st = false;
                }
            }
        }


        try {
            return_data.put("status", st);
            return_data.put("error_message", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return return_data;
    }

    /**
     * Trims both parts, joins them with '@', and stores the parts in selected_upi_username and
     * selected_upi_psp, which onPause saves; for example " john " and " abc " give "john@abc".
     */
    public String getCompleteUPIAddress() {
        String upi_add = "";
        try {
            selected_upi_username = etUPIAddress.getText().toString();
            selected_upi_username = selected_upi_username.trim();

            selected_upi_psp = getSelectedPspValue();
            selected_upi_psp = selected_upi_psp.trim();

            upi_add = selected_upi_username + at_the_upi + selected_upi_psp;
            upi_add = upi_add.trim();
        } catch (Exception e) {
        }

        return upi_add;
    }

    /**
     * Reads the PSP from the text field or from the spinner; a spinner with no selection returns
     * null, the call on it throws, and "" is returned.
     */
    private String getSelectedPspValue() {
        String selected_psp = "";
        try {
            selected_psp = other_psp_flag ? editPsp.getText().toString() : spinnerPsp.getSelectedItem().toString();
        } catch (Exception e) {
        }
        return selected_psp;
    }

    /**
     * Shows errors under the address field using the same address rules as validateCardNumber. The
     * QR flow skips the check and passes.
     */
    private boolean validateAllFields() {
        boolean is_valid = true;
        if(!is_selected_upi_qr){
            String user_vpa = getCompleteUPIAddress();
            if (user_vpa == null ) {
                is_valid = false;
                tvUpiAddressError.setText("Please enter UPI address");
                tvUpiAddressError.setVisibility(View.VISIBLE);
            } else {
                if (user_vpa.isEmpty() || user_vpa.equals("")) {
                    is_valid = false;
                    tvUpiAddressError.setText("Please enter UPI address");
                    tvUpiAddressError.setVisibility(View.VISIBLE);
                } else {
                    if (user_vpa.contains("@")) {
                        if (user_vpa.startsWith("@")) {
                            is_valid = false;
                            tvUpiAddressError.setText("Please enter valid UPI address");
                            tvUpiAddressError.setVisibility(View.VISIBLE);
                        }
                        if (user_vpa.endsWith("@")) {
                            is_valid = false;
                            tvUpiAddressError.setText("Please enter valid UPI address");
                            tvUpiAddressError.setVisibility(View.VISIBLE);
                        }
                    } else {
                        is_valid = false;
                        tvUpiAddressError.setText("Please enter valid UPI address");
                        tvUpiAddressError.setVisibility(View.VISIBLE);
                    }
                }
            }

            if (is_valid) {

                tvUpiAddressError.setText("");
                tvUpiAddressError.setVisibility(View.GONE);
            }
        }

        return is_valid;
    }

    /**
     * OK sends the cancel only when the reason is valid, but the dialog closes either way, so an
     * invalid reason leaves its error showing on the panel.
     */
    private void showUserCancelDialog() {
        //use a "AlertDialog.Builder"
        AlertDialog.Builder ad = new AlertDialog.Builder(PWEUpiActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        ad.setCancelable(false);
        ad.setMessage("Do you really want to cancel the transaction ?");
        ad.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                if (validateCancellation()) {
                    status_cancel = 1;
                    sendUserCancelRequest();
                }
                dialog.dismiss();
            }
        });
        ad.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                // Choosing Cancel while a request is pending ends the payment with the server
                // error result; otherwise it only closes the dialog.
                if(was_transaction_pending){
                    sendFailedResponseMerchant(PWEStaticDataModel.SERVER_ERROR_STR, PWEStaticDataModel.ERROR_DESC_STR,"error_server_error");
                }
                dialog.dismiss();
            }
        });
        ad.show();
    }

    /**
     * Posts the user's cancel with the reason and shows a loader until the reply. A parsed reply
     * ends the screen as user_cancelled. A failure, or a reply whose body cannot be read, adds to
     * retry_cancel_count: the first failure offers a retry, and the second shows a failed dialog.
     */
    private void sendUserCancelRequest() {
        payinfoHandler = new MerchentPaymentInfoHandler(this);
        access_key = payinfoHandler.getMerchantAccessKey();
        final Dialog loader = pwe_custom_component_helper.getPWELoader(this, PWEStaticDataModel.PWE_LOADER_STYLE);
        loader.show();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(EndPointUrl)
                .addConverterFactory(new ToStringConverterFactory())
                .build();
        RetroAPI api = retrofit.create(RetroAPI.class);
        Call<String> call = api.userCancelRequest(access_key, status_cancel, cancellation_reason);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if(loader != null ){
                    loader.dismiss();
                }
                try {
                    String response_json = response.body().toString();
                    handleUserCancelResponse(response_json);
                } catch (Exception e) {
                     retry_cancel_count++;
                    if (retry_cancel_count <= 2) {
                        retryCancelRequest();
                    } else {
                        sendFailedResponseMerchant(PWEStaticDataModel.SERVER_ERROR_STR, PWEStaticDataModel.ERROR_DESC_STR,"error_server_error");
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                if(loader != null){
                    loader.dismiss();
                }
                retry_cancel_count++;
                if (retry_cancel_count <= 2) {
                    retryCancelRequest();
                } else {
                    sendFailedResponseMerchant(PWEStaticDataModel.SERVER_ERROR_STR, PWEStaticDataModel.ERROR_DESC_STR,"error_server_error");
                }
            }
        });
    }

    /**
     * Any reply body that reaches here ends the screen as user_cancelled; only its final_response
     * field is passed on.
     */
    private void handleUserCancelResponse(String response_json) {
        String final_response = "";
        try {
            JSONObject response_object = new JSONObject(response_json);
            final_response = response_object.getString("final_response");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If final_response is absent, an empty payload is sent. The result code is
        // RESULT_CANCELED.
        sendResponseToMerchant("user_cancelled",final_response,RESULT_CANCELED);
    }

    /**
     * Runs after retry_cancel_count was raised. At 1 the user can resend, and with Google Pay the
     * reason check is skipped. At 2 the count returns to 0 and OK ends the screen as
     * user_cancelled with a weak-connection error.
     */
    private void retryCancelRequest() {

        if (retry_cancel_count == 1) {
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setCancelable(false);
            ad.setMessage("Please retry ");
            ad.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int arg1) {
                    if(was_gpay_started){
                        sendUserCancelRequest();
                    }else{
                        if (validateCancellation()) {
                            sendUserCancelRequest();
                        }
                    }

                    dialog.dismiss();
                }
            });
            ad.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int arg1) {

                    // Declining the retry while a payment is pending ends the screen with the
                    // bank_back_pressed result.
                    if(was_transaction_pending){
                        sendFailedResponseMerchant(PWEStaticDataModel.BANK_BACK_PRESSED_STR, PWEStaticDataModel.ERROR_DESC_STR, "bank_back_pressed");
                    }
                    dialog.dismiss();
                }
            });
            ad.show();
        }
        if (retry_cancel_count == 2) {
            retry_cancel_count = 0;
            AlertDialog.Builder ad = new AlertDialog.Builder(this);
            ad.setCancelable(false);
            ad.setTitle("Failed");
            ad.setMessage("Please check your internet connection");
            ad.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int arg1) {

                    JSONObject error_response = new JSONObject();
                    try {
                        error_response.put("error", "This transaction is dropped because weak internet connection");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    sendResponseToMerchant("user_cancelled",error_response.toString(),RESULT_CANCELED);
                    dialog.dismiss();

                }
            });

            ad.show();

        }
    }

    /**
     * Ends the screen with the timeout result only when the app is in front.
     */
    public void showSessionTimeOut() {
        if(!txnTimeOutHandler.IsMinimize()){
            setTimoutResult();
        }
    }


    @Override
    protected void onDestroy() {
        // Clearing the initialized flag and the snapshot makes the next onCreate take
        // PARTIAL_RESUME with nothing to restore; the final trxn_status is kept.
        payinfoHandler.setAppSwipeFlag(false);
        payinfoHandler.setUpiActivityInitializedFlag(false);
        payinfoHandler.setPweLastTransactionStatus(trxn_status);
        payinfoHandler.setPweUpiSaveState("");

        try{
            // Catches both Exception and Error so a failed unregister still lets the timer be
            // cancelled and super.onDestroy run.
            unregisterReceiver(timerBroadCastReciever);
        }catch (Exception err){

        }catch (Error error){

        }
        // Polling ends with the screen
        checkStatusTimer.cancel();
        super.onDestroy();
    }

    /**
     * Asks the server to cancel the pending UPI request; it serves both the sheet's cancel button
     * and a Google Pay cancel. Parse and body errors, network failures and server refusals each
     * have their own counter. Each allows three "Please try again" toasts, and the fourth failure
     * ends the payment.
     */
    public void cancelUPIRequest() {
        final Dialog loader = pwe_custom_component_helper.getPWELoader(PWEUpiActivity.this, PWEStaticDataModel.PWE_LOADER_STYLE);
        loader.show();
        payinfoHandler = new MerchentPaymentInfoHandler(PWEUpiActivity.this);
        access_key = payinfoHandler.getMerchantAccessKey();

        // No sheet is opened for Google Pay, so its views are updated only for the collect and QR
        // flows.
        if(!was_gpay_started){
            ivSendRequest.setVisibility(View.VISIBLE);
            progressUpiLoader.setVisibility(View.GONE);
            upi_request_message = "Cancelling upi payment";
            tv_upi_req_text.setText(upi_request_message);
        }

        String base_url =  payinfoHandler.getPaymentMode().equals("test") ? PWEStaticDataModel.REST_BASE_URL_TEST + "/upi/" : PWEStaticDataModel.REST_BASE_URL + "/upi/";

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(base_url)
                .addConverterFactory(new ToStringConverterFactory())
                .build();
        RetroAPI api = retrofit.create(RetroAPI.class);
        Call<String> call = api.cancelUPIRequest(access_key);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (loader != null && loader.isShowing()) {
                    loader.dismiss();
                }
                try {
                    String response_json = response.body().toString();
                    handleCancelUPIRequest(response_json);
                } catch (Exception e) {
                    // Clearing the flag lets a final status from polling be used again after a
                    // failed cancel.
                    cancelRequest = false;
                    CANCEL_UPI_EXCEPT_COUNT_1++;
                    if (CANCEL_UPI_EXCEPT_COUNT_1 <= 3) {
                        generalHelper.showPweToast("Please try again");
                    } else {
                        sendFailedResponseMerchant(PWEStaticDataModel.BANK_BACK_PRESSED_STR, PWEStaticDataModel.ERROR_DESC_STR, "bank_back_pressed");
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                if (loader != null && loader.isShowing()) {
                    loader.dismiss();
                }
                cancelRequest = false;
                CANCEL_UPI_SERVER_ERROR_COUNT++;
                if (CANCEL_UPI_SERVER_ERROR_COUNT <= 3) {
                    generalHelper.showPweToast("Please try again");
                } else {
                    sendFailedResponseMerchant(PWEStaticDataModel.SERVER_ERROR_STR, PWEStaticDataModel.ERROR_DESC_STR,"error_server_error");
                }

            }
        });
    }

    /**
     * A status of "true" closes the sheet and hands the embedded payment_response to onUPIResponse
     * to finish the screen.
     */
    private void handleCancelUPIRequest(String response_json) {
        try {
            JSONObject object = new JSONObject(response_json);
            if (object.getString("status").equals("true")) {
                dismissUpiBottomSheet();
                onUPIResponse(object.getString("payment_response"));

            } else {
                cancelRequest = false;
                CANCEL_UPI_EXCEPT_COUNT_2++;
                if (CANCEL_UPI_EXCEPT_COUNT_2 <= 3) {
                    generalHelper.showPweToast("Please try again");
                } else {
                    sendFailedResponseMerchant(PWEStaticDataModel.SERVER_ERROR_STR, PWEStaticDataModel.ERROR_DESC_STR,"error_server_error");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            cancelRequest = false;
            CANCEL_UPI_EXCEPT_COUNT_2++;
            if (CANCEL_UPI_EXCEPT_COUNT_2 <= 3) {
                generalHelper.showPweToast("Please try again");
            } else {
                sendFailedResponseMerchant(PWEStaticDataModel.SERVER_ERROR_STR, PWEStaticDataModel.ERROR_DESC_STR,"error_server_error");
            }
        }
    }

    /**
     * Finishes with RESULT_OK and "payment_successfull" only when the payload's status is
     * "success"; any other status gives "payment_failed", and an unparseable payload gives the
     * server error result. The work runs on the UI thread whichever thread calls it.
     */
    public void onUPIResponse(final String json_response) {
        runOnUiThread(new Runnable() {
            public void run() {

                try {
                    JSONObject objectPaymentResponse = new JSONObject(json_response);
                    if(objectPaymentResponse.getString("status").equals("success")){
                        sendResponseToMerchant("payment_successfull",json_response,RESULT_OK);
                    }else{
                        sendResponseToMerchant("payment_failed",json_response,RESULT_CANCELED);
                    }
                }catch (Exception e){
                    sendFailedResponseMerchant(PWEStaticDataModel.SERVER_ERROR_STR, PWEStaticDataModel.ERROR_DESC_STR,"error_server_error");
                }
            }
        });
    }

    /**
     * One status request. "false" means still pending and starts the timer once; "true" carries
     * the final payment_response; any other status is ignored. Parse errors and network failures
     * each allow three before the payment ends with a server error.
     */
    public void checkUPITransactionStatus(){

        String base_url =  payinfoHandler.getPaymentMode().equals("test") ? PWEStaticDataModel.REST_BASE_URL_TEST + "/upi/" : PWEStaticDataModel.REST_BASE_URL + "/upi/";
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(base_url)
                .addConverterFactory(new ToStringConverterFactory())
                .build();
        RetroAPI api = retrofit.create(RetroAPI.class);

        Call<String> call = api.checkUpiTransactionStatus(paymentoption, upiVA, access_key, selected_coupon_id_list, userAgent, device);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (response != null) {
                    try {
                        String response_json = response.body().toString();
                        JSONObject object = new JSONObject(response_json);
                        if (object.getString("status").equals("false")) {
                            if(!is_check_status_timer_started) {
                                is_check_status_timer_started = true;
                                initiateCheckStatusTask();
                            }
                        } else {
                            // payment is success or failed inside
                            if(object.getString("status").equals("true")){
                                // While a user cancel is in flight the final status is ignored, so
                                // the cancel reply alone sets the result.
                                if(!cancelRequest){
                                    // A Google Pay payment has no sheet to close.
                                    if(!was_gpay_started) {
                                        dismissUpiBottomSheet();
                                    }
                                    onUPIResponse(object.getString("payment_response"));
                                }
                            }
                        }
                    } catch (Exception e) {
                        // The counter runs for the whole session, so four unreadable replies, even
                        // far apart, end the payment.
                        TXN_CHECK_STATUS_EXCEPT_COUNT_1++;
                        if (TXN_CHECK_STATUS_EXCEPT_COUNT_1 <= 3) {
                            if(!is_check_status_timer_started) {
                                is_check_status_timer_started = true;
                                initiateCheckStatusTask();
                            }

                        } else {
                            sendFailedResponseMerchant(PWEStaticDataModel.SERVER_ERROR_STR, PWEStaticDataModel.ERROR_DESC_STR,"error_server_error");
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                TXN_CHECK_STATUS_SERVER_COUNT_ERROR++;
                if (TXN_CHECK_STATUS_SERVER_COUNT_ERROR <= 3) {
                    if(!is_check_status_timer_started) {
                        is_check_status_timer_started = true;
                        initiateCheckStatusTask();
                    }

                } else {
                    sendFailedResponseMerchant(PWEStaticDataModel.SERVER_ERROR_STR, PWEStaticDataModel.ERROR_DESC_STR,"error_server_error");
                }
            }
        });

    }

    /**
     * The Timer fires on its own thread; the task posts to checkStatusHandler, whose Runnable
     * starts a new PerformBackgroundTask that runs the status request.
     */
    public void initiateCheckStatusTask() {
        checkStatusTask = new TimerTask() {
            @Override
            public void run() {
                checkStatusHandler.post(new Runnable() {
                    public void run() {
                        new PerformBackgroundTask().execute();
                    }
                });
            }
        };

        // Runs the first poll at once and then every 3000 ms, about 20 polls a minute, until
        // sendResponseToMerchant or onDestroy cancels the timer. A cancelled java.util.Timer
        // rejects any later schedule call, so polling cannot restart on this instance once a final
        // result has been sent or the screen is gone.
        checkStatusTimer.scheduleAtFixedRate(checkStatusTask, 0, 3000);
    }

    /**
     * An AsyncTask instance can run only once, so each timer tick creates a new one; its work is
     * only to build and queue the status request.
     */
    public class PerformBackgroundTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            checkUPITransactionStatus();
            return null;
        }
    }

   //**************************** Discount code  **************************************************
    public JSONObject validateApplyDiscountCode(String coupen_code_str){
        discount_validation_error  = "";
        boolean st = true;
        JSONObject return_data = new JSONObject();
        try{
            coupen_code_str  = coupen_code_str.trim();

            if(coupen_code_str == null || coupen_code_str.isEmpty() || coupen_code_str.equals("")){
                st      = false;
                discount_validation_error   = "Please enter valid discount code";
            }


            // check for discount is already applied or not
            if(payinfoHandler.getIsDiscountCouponApplied()){
                st      = false;
                discount_validation_error   = "Remove existing discount code";
            }



            if(txn_id == null || txn_id.isEmpty() || txn_id.equals("")){
                st = false;
                discount_validation_error   =  "Invalid transaction id";
            }

            return_data.put("status", st);
            return_data.put("bin_number", bin_number);
            return_data.put("bank_wallet_name",bank_wallet_name);
            return_data.put("card_id","");
            return_data.put("error_message", discount_validation_error);
        }catch (JSONException jsex){
            jsex.printStackTrace();
        }

        return  return_data;
    }

//**********************************  gpay methods *****************************************************

    private void startGooglePay() {
        paymentoption = "gpayview";
        submitInitiateGpay(paymentoption,  userAgent, device, 1);
    }

    /**
     * Shows a loader while the Google Pay initiate call runs. A network failure only shows a
     * toast, so the user can choose another option; an unreadable body ends the payment with the
     * server error result.
     */
    private void submitInitiateGpay(String paymentoption,  String userAgent, String device, int ismobile) {
        final Dialog loader = pwe_custom_component_helper.getPWELoader(this, PWEStaticDataModel.PWE_LOADER_STYLE);
        loader.show();
        access_key = payinfoHandler.getMerchantAccessKey();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(EndPointUrl)
                .addConverterFactory(new ToStringConverterFactory())
                .build();
        RetroAPI api = retrofit.create(RetroAPI.class);

        Call<String> call = api.submitInitiateGPay(paymentoption, access_key, selectedCouponIdList.toString(), userAgent, device,  Integer.toString(ismobile), payinfoHandler.getAppliedDiscountCouponCode());
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                open_payment_option = true;
                if(loader != null && loader.isShowing()){
                    loader.dismiss();
                }
                try {
                    String response_json = response.body().toString();
                    handleSubmitInitiateGpay(response_json);

                } catch (Exception e) {
                    sendFailedResponseMerchant(PWEStaticDataModel.SERVER_ERROR_STR, PWEStaticDataModel.ERROR_DESC_STR,"error_server_error");
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                open_payment_option = true;
                if(loader != null && loader.isShowing()){
                    loader.dismiss();
                }
                generalHelper.showPweToast("Please try other payment option.");
            }
        });
    }

    /**
     * On status true the payment is marked pending before the client opens, so a pause while the
     * client is in front saves it and a new instance polls instead of reopening anything. The ids
     * come from gpay_details.allowedPaymentMethods[0].parameters, and the whole gpay_details
     * object is the client's request. A missing nested key throws and ends the payment.
     */
    private void handleSubmitInitiateGpay(String response_json){
        try {
            JSONObject object = new JSONObject(response_json);
            if (object.optBoolean("status",false)) {
                was_transaction_pending = true;
                trxn_status = "pending";
                JSONObject gPayObj = object.getJSONObject("gpay_details");

                JSONArray gPayArr = gPayObj.getJSONArray("allowedPaymentMethods");
                JSONObject gPayAllowedPaymentMethods = gPayArr.getJSONObject(0);
                JSONObject gPayParamObj = gPayAllowedPaymentMethods.getJSONObject("parameters");
                gPayTransactionId   = gPayParamObj.optString("transactionId");
                pweTransactionId    = gPayParamObj.optString("transactionReferenceId");

                openGpay(gPayObj.toString());

            }else{
                // A refusal shows the server's error, or a default text, and leaves the screen
                // open.
                String msg = object.optString("error", "Please try other payment option.");
                generalHelper.showPweToast(msg);
            }
        } catch (JSONException e) {
            sendFailedResponseMerchant(PWEStaticDataModel.SERVER_ERROR_STR, PWEStaticDataModel.ERROR_DESC_STR,"error_server_error");
        } catch (Exception e) {
            sendFailedResponseMerchant(PWEStaticDataModel.SERVER_ERROR_STR, PWEStaticDataModel.ERROR_DESC_STR,"error_server_error");
        }
    }
    /**
     * The flag is set before launch so state saved while the client is in front records a Google
     * Pay payment; the client replies through onActivityResult with
     * LOAD_PAYMENT_DATA_REQUEST_CODE.
     */
    private void openGpay(String gpay_request_json){
        try {
            was_gpay_started = true;
            paymentClient.loadPaymentData(this, gpay_request_json, LOAD_PAYMENT_DATA_REQUEST_CODE);
        }catch (Exception e){
            sendFailedResponseMerchant(PWEStaticDataModel.SERVER_ERROR_STR, PWEStaticDataModel.ERROR_DESC_STR,"error_server_error");
        }
    }
    @Override
    protected  void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful result posts the client's payment data; a cancel asks the server to cancel
        // the pending payment; RESULT_FIRST_USER reads errorCode, default 8; any other code is
        // reported as 0.
        if (requestCode == LOAD_PAYMENT_DATA_REQUEST_CODE) {
            switch (resultCode) {
                case RESULT_OK:
                    String paymentInfo = WalletUtils.getPaymentDataFromIntent(data);
                    submitGpayResponse(paymentInfo);
                    break;
                case RESULT_CANCELED:
                    cancelUPIRequest();
                    break;
                case RESULT_FIRST_USER:
                    // error result from the Google Pay client
                    handleGpayStatusCodes(data.getIntExtra("errorCode", 8));
                    break;
                default:
                    handleGpayStatusCodes(0);
            }
        }
    }
    /**
     * Maps the code to a status key, with 8, 409, 412 and 10 having their own keys and all others
     * "Internal error.", then posts it like a success payload; for example code 409 sends
     * {"peb_transaction_id":..., "gpay_id":..., "error_code":409, "error":"BUYER_ACCOUNT_ERROR"}.
     */
    private void handleGpayStatusCodes(int code){
        try {
            String status_key   = "";
            switch (code){
                case  8:
                    status_key  = "INTERNAL_ERROR";
                    break;
                case  409:
                    status_key  = "BUYER_ACCOUNT_ERROR";
                    break;
                case  412:
                    status_key  = "UNSUPPORTED_API_VERSION";
                    break;
                case  10:
                    status_key  = "DEVELOPER_ERROR";
                    break;
                default:
                    status_key  = "Internal error.";
            }
            JSONObject gpay_error = new JSONObject();
            gpay_error.put("peb_transaction_id",pweTransactionId);
            gpay_error.put("gpay_id",gPayTransactionId);
            gpay_error.put("error_code",code);
            gpay_error.put("error",status_key);
            submitGpayResponse(gpay_error.toString());

        }catch (Exception e){
            sendFailedResponseMerchant(PWEStaticDataModel.SERVER_ERROR_STR, PWEStaticDataModel.ERROR_DESC_STR,"error_server_error");
        }
    }
    /**
     * Posts the client's payload or an error payload as a raw string and passes the reply to
     * gPayMellalixResponse; a network failure ends the payment with no retry.
     */
    private void submitGpayResponse(String gpay_response) {

        final Dialog loader = pwe_custom_component_helper.getPWELoader(this, PWEStaticDataModel.PWE_LOADER_STYLE);
        loader.show();

        access_key = payinfoHandler.getMerchantAccessKey();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(EndPointUrl)
                .addConverterFactory(new ToStringConverterFactory())
                .build();
        RetroAPI api = retrofit.create(RetroAPI.class);
        Call<String> call = api.submitPostGPay(gpay_response);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                open_payment_option = true;
                if(loader != null && loader.isShowing()){
                    loader.dismiss();
                }
                try {
                    String response_json = response.body().toString();
                   gPayMellalixResponse(response_json);

                } catch (Exception e) {
                    sendFailedResponseMerchant(PWEStaticDataModel.SERVER_ERROR_STR, PWEStaticDataModel.ERROR_DESC_STR,"error_server_error");
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                open_payment_option = true;
                if(loader != null && loader.isShowing()){
                    loader.dismiss();
                }
                sendFailedResponseMerchant(PWEStaticDataModel.SERVER_ERROR_STR, PWEStaticDataModel.ERROR_DESC_STR,"error_server_error");

            }
        });
    }

    /**
     * A status of true carries the final payment_response, passed to onUPIResponse; otherwise the
     * result is left to checkUPITransactionStatus polling. A missing payment_response becomes "",
     * which onUPIResponse cannot parse, so the payment ends with a server error.
     */
    public void gPayMellalixResponse(final String json_response) {
        runOnUiThread(new Runnable() {
            public void run() {

                try {
                    JSONObject objectPaymentResponse = new JSONObject(json_response);
                    boolean is_success = objectPaymentResponse.optBoolean("status", false) ;

                    if (is_success) {
                        String payload = objectPaymentResponse.optString("payment_response","");
                        onUPIResponse(payload);
                    }  else {
                        checkUPITransactionStatus();
                    }
                }catch (Exception e){
                    sendFailedResponseMerchant(PWEStaticDataModel.SERVER_ERROR_STR, PWEStaticDataModel.ERROR_DESC_STR,"error_server_error");
                }
            }
        });
    }
    private void sendResponseToMerchant(String result, String response, int result_code) {

        // Single exit for every final result. It stops polling and marks the transaction
        // completed, so onPause and onDestroy persist that status, then finishes with the given
        // code. Callers pass RESULT_OK only for a successful payment and RESULT_CANCELED
        // otherwise.
        if(checkStatusTimer != null){
            checkStatusTimer.cancel();
        }
        trxn_status = "completed";
        Intent resultIntent = new Intent();
        resultIntent.putExtra("result", result);
        resultIntent.putExtra("payment_response", response);
        setResult(result_code, resultIntent);
        finish();
    }
    /**
     * The code becomes the "result" extra, and the result code is always RESULT_CANCELED.
     */
    private void  sendFailedResponseMerchant(String error, String msg,String code){
        // The payload is {"error": error, "error_msg": msg}.
        JSONObject error_response = new JSONObject();
        try {
            error_response.put("error", error);
            error_response.put("error_msg", msg);
        } catch (JSONException e) { }
        sendResponseToMerchant(code,error_response.toString(),RESULT_CANCELED);
    }
    /**
     * Ends the screen with result "txn_session_timeout" and RESULT_CANCELED, with "Transaction
     * timeout." as the error.
     */
    public void setTimoutResult() {
        JSONObject error_response = new JSONObject();
        try {
            error_response.put("error", "Transaction timeout.");
            error_response.put("error_msg", PWEStaticDataModel.ERROR_DESC_STR);
        } catch (JSONException e) { e.printStackTrace(); }
        sendResponseToMerchant("txn_session_timeout",error_response.toString(),RESULT_CANCELED);
    }
    /**
     * The sheet is null until openBottomUPI runs, as on the Google Pay path, and dismiss is
     * skipped when it is already closed.
     */
    public void dismissUpiBottomSheet(){
        if(mBottomSheetDialog != null &&  mBottomSheetDialog.isShowing()){
            mBottomSheetDialog.dismiss();
        }
    }
}
