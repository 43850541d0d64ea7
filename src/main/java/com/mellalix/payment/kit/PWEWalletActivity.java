/*
 * Lets the user pick a cash-card wallet, shows the amount payable with an optional discount code,
 * and passes the chosen wallet to PWEProcessPaymentActivity through startActivityForResult with
 * request code 100. The result from that activity is relayed to the caller through setResult.
 * Cancelling goes through an optional cancellation-reason panel and a confirmation dialog, then a
 * Retrofit cancel call that is retried through up to two failure dialogs. The static trxn_status
 * is saved to payinfoHandler in onPause and onDestroy. A stored initialized flag lets a re-created
 * instance end a transaction left "pending". A timer broadcast drives the menu countdown and ends
 * the screen when the session expires.
 */
package com.mellalix.payment.kit;

import ZenteTra.MerchentPaymentInfoHandler;
import ZenteTra.PWEBankCodeHandler;
import ZenteTra.PWEtxnTimoutPreference;

import adapters.CancellationReasonAdapter;
import adapters.WalletListAdapter;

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
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import clientRequestsApi.RetroAPI;

import datamodels.CancellationReasonModel;
import datamodels.CashCardWalletDataModel;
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
import listeners.DiscountCodeListener;
import listeners.PWEWalletListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class PWEWalletActivity extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Filled only by prepareCashCardNames with entries whose category is "Cash Card". The same
     * list is handed to walletAdapter, which filters it for the search box.
     */
    private ArrayList<CashCardWalletDataModel> cash_card_names = new ArrayList<>();
    Button buttonPayWallet;
    private Button buttonContinue;
    private Button buttonAbort;
    private ListView listviewWalletType;
    private EditText edit_text_search_cash_card;
    WalletListAdapter walletAdapter;
    /**
     * Request values filled when a wallet is selected and forwarded unchanged by
     * sendWalletPaymentRequest. card_num, name_on_card, cardType, exp_date, selected_coupon,
     * otherbankname and cvv are never assigned in this class, so they are sent as null.
     */
    public String access_key = null,paymentoption = null,bankname = null,card_num = null,name_on_card = null,cardType = null,exp_date = null,selected_coupon = null,otherbankname = null,cvv = null,userAgent = null,device = null;
    public int ismobile = 1;
    private TextView tv_conv_fee_header,tv_initial_amount_to_pay,tv_total_amount_payable;
    private Menu pwe_net_bank_menu;
    /**
     * Stays 0 until the options menu is created or prepared. updateRemainingTime reads
     * pwe_net_bank_menu only when this is 1, so timer ticks that arrive before the menu exists are
     * ignored.
     */
    private int create_options_menu_flag = 0;
    private BroadcastReceiver timerBroadCastReciever;
    public MerchentPaymentInfoHandler payinfoHandler;
    private PWEtxnTimoutPreference txnTimeOutHandler;
    private LinearLayout linearLayoutRoot;
    LinearLayout linearCancellationReason,linearOtherReasonHolder,linearMainViewHolder;
    private Button buttonUserFail;
    public Button buttonUserCancell;
    private CancellationReasonAdapter cancellation_reason_adapter;
    private RecyclerView recyclerView_cancellationReason;
    private LinearLayoutManager layoutManager_c_rasons;
    private List<CancellationReasonModel> crList = new ArrayList<>();
    /**
     * 1 when cancellation reasons are enabled. onClick then shows the reason panel before the
     * confirm dialog; with 0 the dialog opens directly and Continue does nothing.
     */
    private int cancel_rsn_en_flag;
    /**
     * Sent as the status argument of the cancel API call. It is set to 1 from the confirm dialog
     * before the first request, and retries reuse that static value.
     */
    private static int status_cancel;
    private EditText editOtherCancelReason;
    /**
     * Static, so it is shared by every instance of this activity. It is set to "completed"
     * whenever a result is sent back. It is written to payinfoHandler in onPause and onDestroy and
     * read back in onCreate, so a re-created screen can see a "pending" status.
     */
    private static String trxn_status = "";
    /**
     * Holds either the text of the selected reason or, for the last "other" item, the typed text
     * copied in by validateCancellation. An empty value fails validation.
     */
    private static String cancellation_reason = "";
    /**
     * True while the last item of the reason list is selected. validateCancellation then takes the
     * reason from editOtherCancelReason instead of the list.
     */
    private boolean is_other_reason_flag;
    public TextView tvAppliedDiscountCode,tvAppliedDiscountType,tvDiscountAmount,tvDiscountedAmount,tvConvFeeWithDiscount,tvAvailableCodesCount,tvAmtPayablelabel;
    public LinearLayout linearAppliedDiscountCodeHolder,linearApplyDiscountCodeHolder,linearDiscountCodeHolder,linearDiscountCodeParentHolder,linearDiscountedAmountHolder,linearConvFeeWithDiscountHolder;
    public ImageView buttonResetAppliedDiscount,ivShowDiscountCodePopup,imageDiscountIcon,imageDiscountIcon2;
    public View viewDiscountDivider;
    private PWECustomComponentHelper pwe_custom_component_helper;
    private Dialog pwe_progress_loader;
    public PayAmountHelper pamtHelper;
    private PWEDiscountCodeHelper discountCodeHelper;
    private PWEGeneralHelper generalHelper;
    public String discount_code = "",txn_id = "";
    /**
     * Mode keys passed to pamtHelper and discountCodeHelper to choose amounts and discount codes.
     * mode_selected_for_discount also matches the paymentoption value sent with the payment.
     */
    public String mode_selected = "cashcard";
    public String mode_selected_for_discount = "cashcardview" , bin_number = "",bank_wallet_name = "";
    public boolean is_discount_available = false,is_discount_enabled = false;
    public String discount_validation_error = "";
    private ArrayList<DiscountCodeDataModel> discount_list = new ArrayList<>();
    private ArrayList<String> selectedCouponIdList;
    private LinearLayout linear_test_env_notif_holder;
    /**
     * True when the stored initialized flag was already set at startup, meaning a previous
     * instance did not reach onDestroy. In that case onCreate calls resumeWalletPayment.
     */
    private boolean is_reinitialized = false;
    String EndPointUrl = "";
    /**
     * Guards against launching the payment twice. It is cleared when PWEProcessPaymentActivity is
     * started and set again in onResume, on a connectivity failure and in onCreate.
     */
    public boolean open_payment_option = true;
    String cash_card_id = null;
    /**
     * retry_cancel_count counts failed cancel requests, from 0 up to 2. do_continue_same_trxn
     * becomes 1 when the payment screen returns "invalid_input_data", and it is reported with the
     * back-press result.
     */
    public static int retry_cancel_count,do_continue_same_trxn;
    public TextView tv_internet_label;
    /**
     * Bank code of the selected wallet. It is passed to discountCodeHelper and sent as "bankCode"
     * to the payment screen; it stays empty until a wallet is chosen.
     */
    private String selected_bank_code = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwewallet);

        pwe_custom_component_helper = new PWECustomComponentHelper(this);
        pwe_progress_loader = pwe_custom_component_helper.getPWELoader(this, PWEStaticDataModel.PWE_LOADER_STYLE);
        payinfoHandler = new MerchentPaymentInfoHandler(this);
        // Read before onPause can overwrite it, so resumeWalletPayment can judge how the previous
        // instance left the transaction.
        trxn_status = payinfoHandler.getPweLastTransactionStatus();
        // The flag is cleared only in onDestroy. If it is still true here, the earlier instance
        // was killed without being destroyed normally.
        if (payinfoHandler.getWALLETInitializedFlag())
        {
            is_reinitialized = true;
        }
        payinfoHandler.setWALLETInitializedFlag(true);
        pamtHelper = new PayAmountHelper(this);
        discountCodeHelper = new PWEDiscountCodeHelper(this,mode_selected_for_discount,mode_selected);
        generalHelper = new PWEGeneralHelper(this);


        txnTimeOutHandler = new PWEtxnTimoutPreference(this);
        // Resets the session-expired and minimized markers. A fresh screen should not end at once
        // on a stale timeout in onResume.
        txnTimeOutHandler.setIsTxnSessionExpire(false);
        txnTimeOutHandler.setIsMinimize(false);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        generalHelper.setPWEActionBar(getSupportActionBar(), true);
        generalHelper.setPWEActionBarTitle();


        // Picks the test or live base URL from the payment mode; sendUserCancelRequest builds
        // Retrofit against this URL. The same "test" check in initViews shows the test-environment
        // banner.
        if (payinfoHandler.getPaymentMode().equals("test"))
        {
            EndPointUrl = PWEStaticDataModel.REST_BASE_URL_TEST + "/webservice/";
        } else
        {
            EndPointUrl = PWEStaticDataModel.REST_BASE_URL + "/webservice/";
        }
        open_payment_option = true;
        txn_id = payinfoHandler.getMerchantTxnId();
        // The discount helper calls back into this activity. Validation goes to
        // validateApplyDiscountCode and refreshes go to setBasicInfo; applying a selected code
        // needs no work here.
        discountCodeHelper.setDiscountCodeListener(new DiscountCodeListener() {
            @Override
            public void applySelectedDiscountCode(DiscountCodeDataModel discount, int position) {
            }

            @Override
            public JSONObject validateApplyDiscount(String discount_code) {
                return validateApplyDiscountCode(discount_code);
            }

            @Override
            public void setBasicPaymentInfo() {
                setBasicInfo();
            }

        });
        is_discount_enabled = false;
        // Clears any coupon applied on another screen before the discount switch is read. This
        // makes setBasicInfo start with no discount applied.
        pamtHelper.resetAppliedCouponFlag(false, "", "", "");
        is_discount_enabled = payinfoHandler.getIsDiscountCouponEnabled();

        // The number of codes in this list is shown in the UI. An empty list blocks opening the
        // coupon sheet in validateCardNumber.
        discount_list = discountCodeHelper.getDiscountCodeList(mode_selected_for_discount);
        PWEStaticDataModel.IS_APP_MINIMIZE = 0;
        cancellation_reason = "";
        initViews();
        configureCancellationReason();
        retry_cancel_count = 0;
        do_continue_same_trxn = 0;
        // Forwarded unchanged to the payment screen. It may be null if the caller did not supply
        // the extra.
        selectedCouponIdList = getIntent().getStringArrayListExtra("selectedCouponIdList");

        // Must run after initViews, because setBasicInfo writes to the views that initViews binds.
        setBasicInfo();
        searchCashCards();
        // Each "pwe_timer_broad_cast" carries whether the session has expired. A false value
        // updates the countdown, and a true value ends the screen unless the app is minimized.
        timerBroadCastReciever = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                boolean is_session_expire = intent.getBooleanExtra("is_session_expired", false);
                updateRemainingTime(is_session_expire);
            }
        };
        // Registered with PWE_TIMER_PERMISSION, so only senders holding that permission reach this
        // receiver. onDestroy unregisters it.
        registerReceiver(timerBroadCastReciever, new IntentFilter("pwe_timer_broad_cast"), PWEStaticDataModel.PWE_TIMER_PERMISSION, null);
        if (is_reinitialized)
        {
            resumeWalletPayment();
        }


    }

    /**
     * Runs only on a re-created screen. If the saved status is "pending", the transaction is ended
     * with an "error_noretry" result and RESULT_CANCELED; any other status leaves the screen open.
     */
    private void resumeWalletPayment() {

            trxn_status = payinfoHandler.getPweLastTransactionStatus();

            if (trxn_status.equals("pending")) {
                JSONObject js = new JSONObject();
                try {
                    js.put("error", "Transaction failed.");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                sendResponseToMerchant("error_noretry", js.toString(), RESULT_CANCELED);
            }



    }

    /**
     * Single exit used for the error, timeout and cancel results. It marks the status "completed"
     * before finishing, so onPause and onDestroy save "completed" and a later re-creation will not
     * treat it as pending.
     */
    private void sendResponseToMerchant(String result, String response, int result_code)
    {
        trxn_status = "completed";
        Intent intent = new Intent();
        intent.putExtra("result", result);
        intent.putExtra("payment_response", response);
        setResult(result_code, intent);
        finish();
    }

    /**
     * The adapter is built only when reasons are enabled. With the flag at 0,
     * recyclerView_cancellationReason never gets an adapter and the reason panel is never shown.
     */
    private void configureCancellationReason()
    {
        if (payinfoHandler.getIsCReasonEabled() == 1)
        {
            cancel_rsn_en_flag = 1;
            crList = generalHelper.getCancellationsReasonList();
            initCancelReasonAdapter();
        } else {
            cancel_rsn_en_flag = 0;
        }
    }

    /**
     * The listener keeps exactly one item selected. For example, with 4 reasons and position 1
     * chosen, items 0, 2 and 3 are cleared and item 1 is set before the list is redrawn.
     */
    private void initCancelReasonAdapter() {
        cancellation_reason_adapter = new CancellationReasonAdapter(crList, getApplicationContext(), this);
        recyclerView_cancellationReason.setAdapter(cancellation_reason_adapter);

        cancellation_reason_adapter.setCancelReasonListener(new CancelReasonListener() {
            @Override
            public void selectReason(CancellationReasonModel crModel, boolean isChecked, int position)
            {
                for (int i=0;i<crList.size();i++)
                {
                    if (i == position)
                    {
                        crList.get(i).setSelected_flag(true);
                    } else {
                        crList.get(i).setSelected_flag(false);
                    }
                }
                cancellation_reason_adapter.notifyDataSetChanged();
                // The last reason in the list is treated as "other". It reveals the free-text box
                // and clears cancellation_reason, so validateCancellation reads the typed text
                // instead.
                if (position == crList.size()-1)
                {
                    linearOtherReasonHolder.setVisibility(View.VISIBLE);
                    is_other_reason_flag = true;
                    cancellation_reason = "";
                } else {
                    linearOtherReasonHolder.setVisibility(View.GONE);
                    is_other_reason_flag = false;
                    cancellation_reason = crModel.getReason();
                }
            }
        });
    }

    /**
     * Returns true at once when reasons are disabled. Otherwise the typed or selected reason must
     * be non-empty; on failure it marks the text field or shows a toast and returns false, and the
     * cancel request is not sent.
     */
    public boolean validateCancellation()
    {
        boolean validate_flag = true;

        if (payinfoHandler.getIsCReasonEabled() == 1)
        {
            if (is_other_reason_flag)
            {
                // Copies the typed text into the static reason on every validation, so the cancel
                // request and any retry send the latest text.
                cancellation_reason = editOtherCancelReason.getText().toString();
                if (cancellation_reason == null || cancellation_reason.equals("") || cancellation_reason.isEmpty())
                {
                    editOtherCancelReason.setError("Please enter reason");
                    validate_flag = false;
                }

            } else {
                if (cancellation_reason == null || cancellation_reason.equals("") || cancellation_reason.isEmpty())
                {
                    generalHelper.showPweToast("Please select cancellation reason.");
                    validate_flag = false;
                }
            }
        }
        return validate_flag;
    }

    /**
     * Switches between the wallet view (true) and the cancellation-reason panel (false). Exactly
     * one of the two is visible after the call.
     */
    private void doContinueTransaction(boolean is_continue)
    {
        if (is_continue)
        {
            linearMainViewHolder.setVisibility(View.VISIBLE);
            linearCancellationReason.setVisibility(View.GONE);
        } else {
            linearMainViewHolder.setVisibility(View.GONE);
            linearCancellationReason.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Recomputes every amount label from pamtHelper. Three cases apply: discounts disabled,
     * enabled with no code applied, or enabled with a code applied. Example: enabled with no code
     * applied shows the apply row, puts getPaymentAmountStr("cashcard") in the total, and shows
     * the convenience fee unless the helper returns "0.0".
     */
    private void setBasicInfo() {

        String amount = pamtHelper.getPaymentAmountStr(mode_selected);
        String discounted_conv_fee = "0.0";
        String discounted_amount_payable = "0.0";
        String discounted_initial_amount = "0.0";
        String discount_amount = "0.0";
        String applied_discount_code_str = "";
        // Built whether or not a code is applied. It only appears when the applied-code row is
        // visible.
        String discount_type = " ("+payinfoHandler.getAppliedDiscountType()+")";
        String amt_label = " Payable Amount";
        String conv_fee = "0.0";
        if (is_discount_enabled)
        {
            linearDiscountCodeHolder.setVisibility(View.VISIBLE);
            linearDiscountCodeParentHolder.setVisibility(View.VISIBLE);
            tvAvailableCodesCount.setText(discount_list.size()+" discount code available");
            if (payinfoHandler.getIsDiscountCouponApplied())
            {
                linearAppliedDiscountCodeHolder.setVisibility(View.VISIBLE);
                linearConvFeeWithDiscountHolder.setVisibility(View.VISIBLE);
                linearDiscountedAmountHolder.setVisibility(View.VISIBLE);
                linearApplyDiscountCodeHolder.setVisibility(View.GONE);


                // With a code applied, the top line shows the initial amount and the totals come
                // from the discounted helper values. conv_fee is forced to "0.0" so the plain fee
                // header hides and the discounted fee row shows the fee instead.
                amount = pamtHelper.getInitialPaymentAmountStr();
                applied_discount_code_str = payinfoHandler.getAppliedDiscountCouponCode() + " Applied";
                discount_amount = pamtHelper.getDiscountAmountStr(mode_selected_for_discount);
                discounted_amount_payable = pamtHelper.getDiscountedAmountPayableStr(mode_selected_for_discount);
                discounted_initial_amount = pamtHelper.getDiscountedPaymentAmountStr(mode_selected_for_discount);
                discounted_conv_fee = pamtHelper.getDiscountedConvenienceFeeStr(mode_selected_for_discount);
                conv_fee = "0.0";
                amt_label = "Transaction Amount";

            } else {
                linearAppliedDiscountCodeHolder.setVisibility(View.GONE);
                linearConvFeeWithDiscountHolder.setVisibility(View.GONE);
                linearDiscountedAmountHolder.setVisibility(View.GONE);
                linearApplyDiscountCodeHolder.setVisibility(View.VISIBLE);
                discounted_initial_amount = pamtHelper.getPaymentAmountStr(mode_selected);
                conv_fee = pamtHelper.getConvenienceFeeStr(mode_selected);
            }

        } else {
            linearApplyDiscountCodeHolder.setVisibility(View.GONE);
            linearAppliedDiscountCodeHolder.setVisibility(View.GONE);
            linearDiscountCodeHolder.setVisibility(View.GONE);
            linearDiscountCodeParentHolder.setVisibility(View.GONE);
            viewDiscountDivider.setVisibility(View.GONE);

            discounted_initial_amount = pamtHelper.getPaymentAmountStr(mode_selected);
            conv_fee = pamtHelper.getConvenienceFeeStr(mode_selected);
        }


        tv_initial_amount_to_pay.setText(" " + getApplicationContext().getString(R.string.rupees) + " " + amount);
        // Only the exact string "0.0" hides the fee header; any other text from the helper, such
        // as "0.00", is shown.
        if ("0.0".equals(conv_fee))
        {
            tv_conv_fee_header.setVisibility(View.GONE);
        } else {
            tv_conv_fee_header.setVisibility(View.VISIBLE);
            tv_conv_fee_header.setText("" + getApplicationContext().getString(R.string.rupees) + " " + conv_fee + " ( Convenience fee )");
        }
        tvAppliedDiscountCode.setText(applied_discount_code_str);
        tvAppliedDiscountType.setText(discount_type);
        tvDiscountAmount.setText("- " + getApplicationContext().getString(R.string.rupees) + " " + discount_amount);
        // Hides the discounted-fee row when the discounted fee is "0.0". This can override the
        // VISIBLE set above when a code is applied.
        if ("0.0".equals(discounted_conv_fee))
        {
            tvConvFeeWithDiscount.setVisibility(View.GONE);
            linearConvFeeWithDiscountHolder.setVisibility(View.GONE);
        } else {
            tvConvFeeWithDiscount.setVisibility(View.VISIBLE);
            tvConvFeeWithDiscount.setText("+ " + getApplicationContext().getString(R.string.rupees) + " " + discounted_conv_fee);
        }
        tvDiscountedAmount.setText(" " + getApplicationContext().getString(R.string.rupees) + " " + discounted_amount_payable);
        // With a code applied this shows the discounted payment amount. In the other two cases it
        // shows the plain payment amount for mode_selected.
        tv_total_amount_payable.setText(" " + getApplicationContext().getString(R.string.rupees) + " " + discounted_initial_amount);
        tvAmtPayablelabel.setText(amt_label);

    }

    /**
     * Filters the wallet list as the user types. The ListView is re-measured after each change
     * because its height is fixed from its children, not scrolled.
     */
    private void searchCashCards()
    {
        edit_text_search_cash_card.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String searchString = s.toString();
                walletAdapter.filter(searchString);
                setListViewHeightBasedOnChildren(listviewWalletType);
            }
        });
    }

    /**
     * Binds all views and click listeners, then builds the wallet list. onCreate calls it before
     * setBasicInfo and searchCashCards, which depend on these fields.
     */
    private void initViews()
    {
        tv_internet_label = findViewById(R.id.no_internet_text);
        tv_conv_fee_header = findViewById(R.id.txt_conv_fee);
        buttonPayWallet = findViewById(R.id.button_proceed_for_payment);
        buttonPayWallet.setOnClickListener(this);
        listviewWalletType = findViewById(R.id.list_cash_card);
        edit_text_search_cash_card = findViewById(R.id.edit_searchview_cash_card);
        // Search starts unfocusable so the keyboard does not open on entry. The touch listener
        // makes it focusable in touch mode on first touch and returns false so normal touch
        // handling goes on.
        edit_text_search_cash_card.setFocusable(false);
        edit_text_search_cash_card.clearFocus();
        edit_text_search_cash_card.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                edit_text_search_cash_card.setFocusableInTouchMode(true);
                return false;
            }
        });
        tv_initial_amount_to_pay = findViewById(R.id.text_payble_amt_pay_options);
        tv_total_amount_payable = findViewById(R.id.text_total_payment_amount);
        linearLayoutRoot = findViewById(R.id.linear_root_wallet);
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
        linearMainViewHolder = findViewById(R.id.linear_wallet_view_holder);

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
        tvAppliedDiscountCode = findViewById(R.id.text_applied_discount_code_n);
        tvAppliedDiscountType = findViewById(R.id.text_applied_discount_type);
        tvDiscountAmount = findViewById(R.id.text_discount_amount);
        buttonResetAppliedDiscount = findViewById(R.id.btn_reset_applied_discount_code_n);
        buttonResetAppliedDiscount.setOnClickListener(this);

        // Loads the default close, forward and discount icons into these ImageViews through the
        // cache manager, keyed by each resource's name.
        PWECacheImageManager.saveDefaultIconIntoCache(this, getResources().getResourceName(PWEStaticDataModel.PWEDefaultCloseIcon), PWEStaticDataModel.PWEDefaultCloseIcon, buttonResetAppliedDiscount);
        PWECacheImageManager.saveDefaultIconIntoCache(this, getResources().getResourceName(PWEStaticDataModel.PWEDefaultForwardIcon), PWEStaticDataModel.PWEDefaultForwardIcon, ivShowDiscountCodePopup);

        imageDiscountIcon = findViewById(R.id.img_discount_icon1);
        imageDiscountIcon2 = findViewById(R.id.img_discount_icon2);
        PWECacheImageManager.saveDefaultIconIntoCache(this, getResources().getResourceName(PWEStaticDataModel.PWEDefaultDiscountIcon), PWEStaticDataModel.PWEDefaultDiscountIcon, imageDiscountIcon);
        PWECacheImageManager.saveDefaultIconIntoCache(this, getResources().getResourceName(PWEStaticDataModel.PWEDefaultDiscountIcon), PWEStaticDataModel.PWEDefaultDiscountIcon, imageDiscountIcon2);

        linearDiscountCodeHolder = findViewById(R.id.linear_discount_code_holder);
        linearDiscountCodeParentHolder = findViewById(R.id.linear_discount_code_parent_holder);
        tvDiscountedAmount = findViewById(R.id.text_discounted_amount);
        tvConvFeeWithDiscount = findViewById(R.id.text_discounted_conv_fee);
        linearDiscountedAmountHolder = findViewById(R.id.linear_discounted_amount_holder);
        linearConvFeeWithDiscountHolder = findViewById(R.id.linear_discounted_conv_fee_holder);
        tvAmtPayablelabel = findViewById(R.id.text_amt_payable_label);
        linear_test_env_notif_holder = findViewById(R.id.linear_test_notification_holder);

        if (payinfoHandler.getPaymentMode().equals("test")) {
            linear_test_env_notif_holder.setVisibility(View.VISIBLE);
        }else{
            linear_test_env_notif_holder.setVisibility(View.GONE);
        }
        buttonUserCancell = findViewById(R.id.button_cancel_trxn);
        buttonUserCancell.setOnClickListener(this);

        // The list must be filled before the adapter is created from it.
        prepareCashCardNames();
        setCashCardListAdapter();
    }

    /**
     * Back-press result: RESULT_CANCELED with "back_pressed" and the current continue flag. A
     * caller can tell a plain back from an invalid-input return.
     */
    private void setCancelResult()
    {
        Intent intent = new Intent();
        intent.putExtra("result", "back_pressed");
        intent.putExtra("continue_same_txn",do_continue_same_trxn);
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    @Override
    public void onBackPressed()
    {
        // setCancelResult already calls finish(). The super call then runs the default back
        // handling on an activity that is already finishing.
        setCancelResult();
        super.onBackPressed();
    }

    /**
     * Runs on the receiver's thread. Menu changes are posted to the UI thread, and mi_timer is
     * read only when create_options_menu_flag is 1, so it is never null inside those Runnables.
     */
    private void updateRemainingTime(boolean is_session_expire)
    {
        final MenuItem mi_timer;
        if (create_options_menu_flag == 1)
        {
            mi_timer = pwe_net_bank_menu.findItem(R.id.menu_txn_session_time);
        }
        else
            mi_timer = null;
        if (is_session_expire)
        {
            if (create_options_menu_flag == 1)
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        mi_timer.setTitle("Session Expired");
                    }
                });

            }
            // Called even when the menu is absent. The timeout ends the screen only if the app is
            // not minimized.
            showSessionTimeOut();
        } else {
            // Pads the shared session counters to two digits. For example, 4 minutes and 7 seconds
            // show as " 04:07 ".
            final String minutes = String.format("%02d", PWEStaticDataModel.TXN_SESSION_UPDATED_MINUTES);
            final String seconds = String.format("%02d", PWEStaticDataModel.TXN_SESSION_UPDATED_SECONDS);
            if (create_options_menu_flag == 1)
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        mi_timer.setTitle(" " + minutes + ":" + seconds + " ");
                    }
                });
            }
        }
    }

    /**
     * Parses the bank-code JSON array from PWEBankCodeHandler and keeps only "Cash Card" entries,
     * each marked unselected. Parsing stops at the first bad entry, and entries already added are
     * kept.
     */
    private void prepareCashCardNames()
    {
        String bank_code_str = new PWEBankCodeHandler(this).getBankCodeString();
        try
        {
            JSONArray jsonArray = new JSONArray(bank_code_str);
            for (int i=0;i<jsonArray.length();i++)
            {
                JSONObject cardObject = jsonArray.getJSONObject(i);
                if ((cardObject.getString("category")).equals("Cash Card"))
                {
                    String wallet_name = cardObject.getString("bank_name");
                    String wallet_image_url = cardObject.getString("image");
                    String wallet_id = cardObject.getString("bank_id");
                    String bank_code_c = cardObject.getString("bank_code");
                    int card_default_img = PWEStaticDataModel.PWEDefaultWalletIcon;

                    // The cached image file name is the last path segment of the image value. For
                    // example, "a/b/c.png" splits to ["a","b","c.png"] and gives "c.png".
                    String[] file_name_split = (cardObject.getString("image")).split("/");
                    String file_name = file_name_split[file_name_split.length-1];
                    CashCardWalletDataModel walletDataModel = new CashCardWalletDataModel(wallet_name,wallet_id,wallet_image_url,card_default_img,bank_code_c,file_name,false);
                    cash_card_names.add(walletDataModel);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the adapter, sizes the list, and wires wallet selection. Selecting a wallet without a
     * connection leaves cash_card_id unchanged and shows a snackbar.
     */
    private void setCashCardListAdapter(){
        walletAdapter = new WalletListAdapter( this, cash_card_names);
        listviewWalletType.setAdapter(walletAdapter);
        setListViewHeightBasedOnChildren(listviewWalletType);
        final ConnectionDetector check_internet = new ConnectionDetector(this);
        walletAdapter.setPWEWalletListener(new PWEWalletListener() {
            @Override
            public void selectWallet(CashCardWalletDataModel wallet, int walletPos) {
                if (check_internet.isConnectingToInternet()) {
                    cash_card_id = wallet.cash_card_id;
                    // Choosing a wallet clears any applied discount, since codes depend on the
                    // bank. It then redraws the amounts before storing the new wallet and its bank
                    // code.
                    pamtHelper.resetAppliedCouponFlag(false, "", "", "");
                    setBasicInfo();
                    access_key = payinfoHandler.getMerchantAccessKey();
                    paymentoption = "cashcardview";
                    bankname = cash_card_id;
                    userAgent = "android";
                    device = "mobile";
                    ismobile = 1;
                    selected_bank_code = wallet.bank_code;
                    discountCodeHelper.setBankCode(selected_bank_code);
                } else {
                    open_payment_option = true;
                    generalHelper.showNotInternetSnack(linearLayoutRoot);
                }
            }
        });

    }

    /**
     * Gives the ListView a fixed height equal to the sum of its rows plus one divider per row. For
     * example, 3 rows of 50px with a 2px divider give 150 + 3*2 = 156.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }

        int totalHeight = 0;
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        View listItem = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // Passes the previous row back as the convertView so the adapter can reuse one view
            // for measuring.
            listItem = listAdapter.getView(i, listItem, listView);
            if (i ==0)
            {
                // Only the first row gets explicit layout params. Later rows reuse that view
                // through convertView when the adapter recycles it.
                listItem.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            listItem.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += listItem.getMeasuredHeight() ;
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount()));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }


    @Override
    public void onClick(View v)
    {
        // Handles a click with a series of independent id checks; each id matches at most one
        // block.
        if (v.getId() == R.id.button_cancel_trxn)
        {

            if (cancel_rsn_en_flag == 1 )
            {
                doContinueTransaction(false);
            } else {
                showUserCancelDialog();
            }
        }

        if (v.getId() == R.id.btn_continue_txn)
        {
            if (cancel_rsn_en_flag == 1 )
            {
                doContinueTransaction(true);
            }
        }

        if (v.getId() == R.id.btn_abort_txn)
        {
            showUserCancelDialog();
        }

        // The forward arrow, the applied-code text and the apply row all open the coupon sheet.
        // The sheet opens only after a wallet is chosen and codes exist, and otherwise the check's
        // message is shown as a toast.
        if (v.getId() == R.id.image_apply_discount_forward || v.getId() == R.id.text_applied_discount_code_n || v.getId() == R.id.linear_apply_discount_holder_n)
        {

            JSONObject validation_result = validateCardNumber();
            try
            {
                if (validation_result.getBoolean("status"))
                {
                    discountCodeHelper.openBottomSheetApplyCoupon(this);
                } else {
                    generalHelper.showPweToast(validation_result.getString("error_message"));
                }
            } catch (JSONException e)
            {
                e.printStackTrace();
            }

        }

        if (v.getId() == R.id.btn_reset_applied_discount_code_n)
        {
            pamtHelper.resetAppliedCouponFlag(false,"","","");
            setBasicInfo();
        }

        // Payment starts only with a selected wallet, a live connection and open_payment_option
        // still true. Clearing the flag before launching stops a second tap from starting another
        // payment screen before onResume.
        if (v.getId() == R.id.button_proceed_for_payment)
        {
            if (validateCashCardId())
            {
                ConnectionDetector check_internet = new ConnectionDetector(this);
                if (check_internet.isConnectingToInternet())
                {
                    if (open_payment_option)
                    {
                        open_payment_option = false;
                        sendWalletPaymentRequest(access_key,paymentoption,bankname,card_num,name_on_card,cardType,exp_date,selected_coupon,otherbankname,cvv,userAgent,device,ismobile);
                    }

                } else {
                    open_payment_option = true;
                    generalHelper.showNotInternetSnack(linearLayoutRoot);
                }

            }
        }

    }

    /**
     * Fails with a toast when no wallet has been selected.
     */
    private boolean validateCashCardId() {
        boolean isValidated = true;
        if (cash_card_id == null) {
            isValidated = false;
            generalHelper.showPweToast("Please select wallet.");
        }
        return isValidated;
    }


    /**
     * Returns {"status", "error_message"} for opening the coupon sheet. It fails when no wallet is
     * selected or the discount list is empty, and the wallet check is reported first.
     */
    public JSONObject validateCardNumber()
    {
        boolean status = false;
        String error_msg = "";
        JSONObject resultObj = new JSONObject();
        if (cash_card_id == null) {
            error_msg = "Please select wallet before applying discount code";
        } else if(discount_list.size()<1) {
            error_msg = "Discount codes are not available for this payment mode";
        }  else {
            status = true;
        }
        try {
                resultObj.put("status", status);
                resultObj.put("error_message", error_msg);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        return resultObj;
    }


    /**
     * Not cancelable by tapping outside. Ok sends the cancel request only when
     * validateCancellation passes, and the dialog closes either way.
     */
    private void showUserCancelDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setCancelable(false);
        builder.setMessage("Do you really want to cancel the transaction ?");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (validateCancellation())
                {
                    status_cancel = 1;
                    sendUserCancelRequest();
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Shows the loader and posts the access key, status and reason asynchronously. The callbacks
     * run after this returns, so the screen stays open until a response or the final failure
     * dialog.
     */
    private void sendUserCancelRequest()
    {
        access_key = payinfoHandler.getMerchantAccessKey();
        pwe_progress_loader.show();

        // A new Retrofit client is built for each request with a string converter, so the response
        // body arrives as raw text.
        RetroAPI apiService = new Retrofit.Builder()
                .baseUrl(EndPointUrl)
                .addConverterFactory(new ToStringConverterFactory())
                .build()
                .create(RetroAPI.class);
        apiService.userCancelRequest(access_key,status_cancel,cancellation_reason).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (pwe_progress_loader != null)
                {
                    pwe_progress_loader.dismiss();
                }
                try {
                    // Any exception while reading the body or handling it, including a null body,
                    // only shows "Please try again." and leaves the screen open.
                    String user_cancelled_response = response.body().toString();
                    handleUserCancelResponse(user_cancelled_response);

                } catch (Exception e) {
                    generalHelper.showPweToast("Please try again.");
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                if (pwe_progress_loader != null)
                {
                    pwe_progress_loader.dismiss();
                }
                // Each network failure raises the shared counter. Failures 1 and 2 open a dialog
                // in retryCancelRequest, and counts above 2 do nothing.
                retry_cancel_count = retry_cancel_count + 1;
                if (retry_cancel_count <=2)
                {
                    retryCancelRequest();
                }
            }
        });
    }

    /**
     * Forwards the "final_response" field of the JSON reply to the caller as "user_cancelled". If
     * parsing fails, the payment_response extra is null but the screen still finishes.
     */
    private void handleUserCancelResponse(String user_cancelled_response) {
        String final_response = null;
        try
        {
            JSONObject json_response = new JSONObject(user_cancelled_response);
            final_response = json_response.getString("final_response");

        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        sendResponseToMerchant("user_cancelled", final_response, RESULT_CANCELED);
    }

    /**
     * After the first failure (count 1), Ok re-validates and resends. After the second failure
     * (count 2), the count resets to 0 and Ok ends the screen with a "user_cancelled"
     * dropped-connection error.
     */
    private void retryCancelRequest() {

        if (retry_cancel_count== 1)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setMessage("Please retry ");
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (validateCancellation())
                    {
                        sendUserCancelRequest();
                    }

                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });builder.show();
        }
        if (retry_cancel_count== 2)
        {
            retry_cancel_count = 0;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle("Failed");
            builder.setMessage("Please check your internet connection !");
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    JSONObject js = new JSONObject();
                    try {
                        js.put("error", "This transaction is dropped because weak internet connection.");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    sendResponseToMerchant("user_cancelled", js.toString(), RESULT_CANCELED);
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    /**
     * Copies every request value into extras for PWEProcessPaymentActivity. The saved-card fields
     * are empty because this flow uses no card, and the result arrives in onActivityResult under
     * request code 100.
     */
    private void sendWalletPaymentRequest(String access_key,String paymentoption,String bankname,String card_num,String name_on_card,String cardType,String exp_date,String selected_coupon,String otherbankname,String cvv,String userAgent,String device,int ismobile) {
        Intent intent_m = new Intent(this,PWEProcessPaymentActivity.class);
        intent_m.putExtra("access_key", access_key);
        intent_m.putExtra("paymentoption", paymentoption);
        intent_m.putExtra("bankname", bankname);
        intent_m.putExtra("card_num", card_num);
        intent_m.putExtra("name_on_card", name_on_card);
        intent_m.putExtra("cardType", cardType);
        intent_m.putExtra("exp_date", exp_date);
        intent_m.putExtra("selected_coupon", selected_coupon);
        intent_m.putExtra("otherbankname", otherbankname);
        intent_m.putExtra("cvv", cvv);
        intent_m.putExtra("userAgent", userAgent);
        intent_m.putExtra("device", device);
        intent_m.putExtra("ismobile", ismobile);
        intent_m.putExtra("flag_save_card", "");
        intent_m.putExtra("saved_card_cvv","");
        intent_m.putExtra("card_id","");
        intent_m.putStringArrayListExtra("selectedCouponIdList",selectedCouponIdList);
        intent_m.putExtra("bankCode", selected_bank_code);
        startActivityForResult(intent_m, 100);
    }


    /**
     * Only request 100 is handled. "invalid_input_data" keeps this screen open and sets the
     * continue flag; any other result is passed through with the child's result code and this
     * screen finishes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100) {
            try {
                // A null data Intent or a missing "result" extra throws here. The exception is
                // swallowed and the screen stays open.
                String result_status = data.getStringExtra("result");
                if (result_status.equals("invalid_input_data"))
                {
                    do_continue_same_trxn = 1;
                } else {
                    trxn_status = "completed";
                    setResult(resultCode, data);
                    finish();
                }
            }catch (Exception e){

            }


        }

    }

    /**
     * Ends the screen with "txn_session_timeout" and RESULT_CANCELED.
     */
    public void setTimoutResult()
    {
        JSONObject js = new JSONObject();
        try {
            js.put("error", "Transaction timeout.");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendResponseToMerchant("txn_session_timeout", js.toString(), RESULT_CANCELED);
    }


    /**
     * Reopens the payment guard and clears the minimized marker on each return to the foreground.
     * If the session expired while in the background, the screen ends with the timeout result
     * here.
     */
    @Override
    protected void onResume() {

        open_payment_option = true;
        payinfoHandler.setAppSwipeFlag(true);
        txnTimeOutHandler.setIsMinimize(false);
        if (txnTimeOutHandler.IsTxnSessionExpire())
        {
            setTimoutResult();
        }
        super.onResume();
    }

    /**
     * Saves the current status and marks the app minimized. A session expiry during this time is
     * deferred to onResume instead of ending the screen.
     */
    @Override
    protected void onPause() {

        payinfoHandler.setPweLastTransactionStatus(trxn_status);
        PWEStaticDataModel.IS_APP_MINIMIZE = 1;
        txnTimeOutHandler.setIsMinimize(true);
        super.onPause();
    }


    /**
     * Does nothing while minimized, so the expiry is acted on in onResume.
     */
    public void showSessionTimeOut()
    {
        if (!txnTimeOutHandler.IsMinimize())
        {
            setTimoutResult();
        }
    }

    /**
     * The action-bar Up button goes through the same cancel result as the back button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == android.R.id.home)
        {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Records the menu so timer updates can find the session-time item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        pwe_net_bank_menu = menu;
        create_options_menu_flag = 1;
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.pwe_menu, menu);
        // Also stores the menu here, so the timer can update as soon as the menu is inflated.
        pwe_net_bank_menu = menu;
        create_options_menu_flag = 1;
        return true;
    }

    /**
     * Saves the final status and clears the initialized flag, so the next launch is not treated as
     * a re-creation. Errors from unregistering the receiver are ignored.
     */
    @Override
    protected void onDestroy() {
        payinfoHandler.setPweLastTransactionStatus(trxn_status);
        payinfoHandler.setAppSwipeFlag(false);
        payinfoHandler.setWALLETInitializedFlag(false);
        try {
            unregisterReceiver(timerBroadCastReciever);
        } catch (Exception e){}
        catch (Error e){}
        super.onDestroy();

    }


    /**
     * Returns {"status", "bin_number", "bank_wallet_name", "card_id", "error_message"} for the
     * discount helper. card_id is always empty, and bin_number and bank_wallet_name are never
     * assigned in this class, so they stay empty.
     */
    public JSONObject validateApplyDiscountCode(String discount_code)
    {
        discount_validation_error = "";
        String card_id = "";
        boolean status = false;
        JSONObject resultObj = new JSONObject();
        try {
            discount_code = discount_code.trim();
            if (discount_code == null || discount_code.isEmpty() || discount_code.equals("")) {
                discount_validation_error = "Please enter valid discount code";
            } else {
                status = true;
            }
            // An applied code blocks a new one. The user must reset the applied code first.
            if (payinfoHandler.getIsDiscountCouponApplied())
            {
                discount_validation_error = "Remove existing discount code";
                status = false;
            }

            // Checks run in order and each failure overwrites the message. With an empty code, an
            // applied coupon and no transaction id, the caller sees only "Invalid transaction id".
            if (txn_id == null || txn_id.isEmpty() || txn_id.equals("")) {
                discount_validation_error = "Invalid transaction id";
                status = false;
            }

            resultObj.put("status", status);
            resultObj.put("bin_number", bin_number);
            resultObj.put("bank_wallet_name", bank_wallet_name);
            resultObj.put("card_id", card_id);
            resultObj.put("error_message", discount_validation_error);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return resultObj;
    }

}
