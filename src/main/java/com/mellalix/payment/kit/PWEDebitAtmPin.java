/*
 * Shows a searchable list of debit-card banks for the ATM-PIN flow. When a bank is tapped, it
 * starts PWEProcessPaymentActivity with request code 100 and passes that screen's result back to
 * the caller. onCreate sets up the views, the amount labels, the cancellation reasons, the bank
 * filter and a broadcast receiver that drives the session clock in the menu. The screen finishes
 * from three places: sendResponseToMerchant for errors, timeout and user cancellation,
 * setCancelResult for back, and onActivityResult for the payment result. trxn_status and the
 * initialized flag are saved through MerchentPaymentInfoHandler in onPause and onDestroy, so a
 * recreated screen can report a pending transaction as failed.
 */
package com.mellalix.payment.kit;

import ZenteTra.MerchentPaymentInfoHandler;
import ZenteTra.PWEBankCodeHandler;
import ZenteTra.PWEtxnTimoutPreference;

import adapters.CancellationReasonAdapter;
import adapters.DebitAtmPinAdapter;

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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import clientRequestsApi.RetroAPI;

import datamodels.CancellationReasonModel;
import datamodels.DebitAtmPinBankModel;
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
import java.util.Locale;

import listeners.CancelReasonListener;
import listeners.ConnectionDetector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class PWEDebitAtmPin extends AppCompatActivity implements View.OnClickListener {
    private LinearLayout linear_test_env_notif_holder;
    private TextView tv_conv_fee_header;
    public TextView tvAmtPayablelabel;
    private PWEtxnTimoutPreference txnTimeOutHandler;
    /**
     * Set to 1 once the options menu exists. updateRemainingTime reads pwe_debit_atm_menu only
     * when this is 1, so timer ticks before the menu is built change no title.
     */
    private int create_options_menu_flag = 0;
    private BroadcastReceiver timerBroadCastReciever;
    private RecyclerView recyclerView_cancellationReason;
    private CancellationReasonAdapter cancellation_reason_adapter;
    private List<CancellationReasonModel> crList = new ArrayList<>();
    private LinearLayoutManager layoutManager_c_rasons;
    /**
     * These fields are static, so their values are shared by every instance of this screen and
     * outlive one instance. onCreate resets cancellation_reason but not status_cancel, and it
     * reloads trxn_status from stored preferences.
     */
    private static int status_cancel = 0;
    private static String cancellation_reason = "", trxn_status = "";
    /**
     * 1 when cancellation reasons are enabled. Then the cancel button first shows the reason panel
     * instead of the confirm dialog.
     */
    private int cancel_rsn_en_flag;
    private DebitAtmPinAdapter adapterBankList;
    private EditText edittext_search_bank_list;
    public LinearLayout linearDiscountCodeHolder;
    private ArrayList<DebitAtmPinBankModel> bankNames = new ArrayList<>();
    /**
     * Static and public. do_continue_same_trxn goes into the back-pressed result and becomes 1
     * when the payment screen returns invalid_input_data. retry_cancel_count counts failed cancel
     * requests, from 0 up to 2.
     */
    public static int do_continue_same_trxn, retry_cancel_count;

    /**
     * Set in both onCreateOptionsMenu and onPrepareOptionsMenu, and null until one of them has
     * run.
     */
    private Menu pwe_debit_atm_menu;
    private Button buttonProccedPay, buttonAbort, buttonContinue;
    LinearLayout linearCancellationReason;
    LinearLayout linearOtherReasonHolder;
    LinearLayout linearLayoutRoot;
    private EditText editOtherCancelReason;
    /**
     * True when the last reason, the free-text entry, is selected. validateCancellation then reads
     * the text box instead of cancellation_reason.
     */
    private boolean is_other_reason_flag;
    LinearLayout linearMainViewHolder;

    private TextView tv_initial_amount_to_pay, tv_total_amount_payable;
    private ListView listviewDebitAtmPinBanks;

    /**
     * Values packed into the payment intent. This screen sets only the access key, bank, option
     * and device values; the card fields keep whatever they hold, which is null unless set.
     */
    public String access_key = null, paymentoption = null, bankname = null, card_num = null, name_on_card = null, cardType = null,
            exp_date = null, selected_coupon = null, otherbankname = null, cvv = null, userAgent = null, device = null;

    public Button buttonUserCancell, buttonUserFail;
    public int ismobile = 1;
    public TextView tv_internet_label;

    private PWECustomComponentHelper pwe_custom_component_helper;

    //---------------Discount code-------
    public ImageView ivShowDiscountCodePopup, imageDiscountIcon, imageDiscountIcon2, buttonResetAppliedDiscount;
    /**
     * mode_selected keys the amount lookups in PayAmountHelper, while mode_selected_for_discount
     * keys the discount lookups and the discount code list.
     */
    public String discount_code = "", txn_id = "", mode_selected = "debitatm", mode_selected_for_discount = "debitatmview", bin_number = "", bank_wallet_name = "";
    public boolean is_discount_available = false, is_discount_enabled = false;
    private PWEDiscountCodeHelper discountCodeHelper;
    private ArrayList<DiscountCodeDataModel> discount_list = new ArrayList<>();
    public PayAmountHelper pamtHelper;
    public TextView tvAppliedDiscountCode, tvDiscountedAmount, tvAppliedDiscountType, tvDiscountAmount, tvAvailableCodesCount, tvConvFeeWithDiscount;
    public LinearLayout linearDiscountCodeParentHolder, linearDiscountedAmountHolder, linearAppliedDiscountCodeHolder, linearConvFeeWithDiscountHolder, linearApplyDiscountCodeHolder;
    public View viewDiscountDivider;
    private ArrayList<String> selectedCouponIdList;
    public MerchentPaymentInfoHandler payinfoHandler;

    /**
     * Base URL for the cancel request, chosen in onCreate from the payment mode.
     */
    String EndPointUrl = "";
    /**
     * Guards against opening the payment screen twice. A bank tap clears it before launching, and
     * onResume sets it back to true.
     */
    public boolean open_payment_option = true;
    private PWEGeneralHelper generalHelper;

    /**
     * Holds the stored initialized flag as it was before onCreate sets it to true. True means an
     * earlier instance set the flag and its onDestroy has not cleared it.
     */
    private boolean is_reinitialized = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwedebit_atm_pin);
        mode_selected = "debitatm";
        payinfoHandler = new MerchentPaymentInfoHandler(this);
        // trxn_status is loaded from storage here and written back in onPause and onDestroy.
        trxn_status = payinfoHandler.getPweLastTransactionStatus();
        // Read before it is set to true so that the old value is kept. resumeDebitAtmPayment runs
        // at the end of onCreate only if the old value was true.
        is_reinitialized = payinfoHandler.getDEBATMInitializedFlag();
        payinfoHandler.setDEBATMInitializedFlag(true);
        generalHelper = new PWEGeneralHelper(this);
        pamtHelper = new PayAmountHelper(this);
        pwe_custom_component_helper = new PWECustomComponentHelper(this);

        txnTimeOutHandler = new PWEtxnTimoutPreference(this);
        // Clears the expiry and minimize state so that an earlier timeout does not end the new
        // session at once in onResume.
        txnTimeOutHandler.setIsTxnSessionExpire(false);
        txnTimeOutHandler.setIsMinimize(false);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        generalHelper.setPWEActionBar(getSupportActionBar(), true);
        // Test and live modes use different REST bases. Both add /webservice/, which
        // sendUserCancelRequest uses as the Retrofit base URL.
        if (payinfoHandler.getPaymentMode().equals("test")) {
            EndPointUrl = PWEStaticDataModel.REST_BASE_URL_TEST + "/webservice/";
        } else {
            EndPointUrl = PWEStaticDataModel.REST_BASE_URL + "/webservice/";
        }
        open_payment_option = true;
        // Fetches the discount list for the debitatmview mode. validateCardNumber lets the coupon
        // sheet open only when this list has at least one entry.
        discountCodeHelper = new PWEDiscountCodeHelper(this, mode_selected_for_discount, mode_selected);
        is_discount_enabled = false;
        discount_list = discountCodeHelper.getDiscountCodeList(mode_selected_for_discount);
        // Clears any coupon applied earlier, so the amounts shown below start from the
        // undiscounted values.
        pamtHelper.resetAppliedCouponFlag(false, "", "", "");
        generalHelper.setPWEActionBarTitle();
        // These counters and flags start from zero each time the screen is created, because some
        // of them are static and would otherwise carry over from an earlier instance.
        PWEStaticDataModel.IS_APP_MINIMIZE = 0;
        retry_cancel_count = 0;
        do_continue_same_trxn = 0;
        create_options_menu_flag = 0;
        cancellation_reason = "";
        // initViews must run before the calls below, since they use the views and the bank list it
        // sets up.
        initViews();
        configureCancellationReason();
        // Coupon ids chosen before this screen. They are passed unchanged to the payment screen
        // and are null if the starting intent lacks the extra.
        selectedCouponIdList = getIntent().getStringArrayListExtra("selectedCouponIdList");
        setBasicInfo();
        searchForBank();
        onDebitAtmBankItemClick();

        // Receives ticks of the session timer. Each tick updates the menu clock or, on expiry,
        // ends the screen.
        timerBroadCastReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent pwe_intent) {
                boolean is_session_expired = pwe_intent.getBooleanExtra("is_session_expired", false);
                updateRemainingTime(is_session_expired);
            }
        };
        // Registered with PWE_TIMER_PERMISSION, so only broadcasts from senders holding that
        // permission are delivered. onDestroy unregisters it.
        registerReceiver(timerBroadCastReciever, new IntentFilter("pwe_timer_broad_cast"), PWEStaticDataModel.PWE_TIMER_PERMISSION, null);
        // Runs after everything else is built, because resumeDebitAtmPayment may finish the screen
        // at once.
        if (is_reinitialized) {
            resumeDebitAtmPayment();
        }
    }

    /**
     * Reached only when an earlier instance left the initialized flag set. A stored status of
     * pending is reported to the caller as a failure with result error_noretry; any other status
     * leaves the screen open.
     */
    private void resumeDebitAtmPayment() {
        trxn_status = payinfoHandler.getPweLastTransactionStatus();
        if (trxn_status.equals("pending")) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("error", "Transaction failed.");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendResponseToMerchant("error_noretry", jsonObject.toString(), RESULT_CANCELED);
        }
    }

    /**
     * Sets trxn_status to "completed" before finish so that onPause and onDestroy save
     * "completed". The next resume check then does not report the transaction a second time.
     */
    private void sendResponseToMerchant(String result, String paymentResponse, int resultCode) {
        trxn_status = "completed";
        Intent intent = new Intent();
        intent.putExtra("result", result);
        intent.putExtra("payment_response", paymentResponse);
        setResult(resultCode, intent);
        finish();
    }

    @Override
    protected void onResume() {
        // Re-enables bank taps, since the previous launch cleared open_payment_option. If the
        // shared handler reports the session expired, the timeout result is sent now, covering an
        // expiry that showSessionTimeOut skipped while the screen was minimized.
        open_payment_option = true;
        payinfoHandler.setAppSwipeFlag(true);
        txnTimeOutHandler.setIsMinimize(false);
        if (txnTimeOutHandler.IsTxnSessionExpire()) {
            setTimoutResult();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Marks the screen minimized, so a timer expiry during this time is not reported until
        // onResume.
        txnTimeOutHandler.setIsMinimize(true);
        // Saves the status so that a recreated screen can check it in resumeDebitAtmPayment.
        payinfoHandler.setPweLastTransactionStatus(trxn_status);
        super.onPause();
    }

    /**
     * Loads the reason list only when the merchant setting equals 1. Otherwise the cancel button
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
     * Keeps exactly one reason selected: on each pick, every row's flag is cleared except the one
     * at the tapped position, and the list is redrawn.
     */
    private void initCancelReasonAdapter() {
        cancellation_reason_adapter = new CancellationReasonAdapter(crList, getApplicationContext(), this);
        recyclerView_cancellationReason.setAdapter(cancellation_reason_adapter);
        cancellation_reason_adapter.setCancelReasonListener(new CancelReasonListener() {
            @Override
            public void selectReason(CancellationReasonModel cancellationReason, boolean on_checked, int position) {
                for (int i = 0; i < crList.size(); i++) {
                    if (i == position) {
                        crList.get(i).setSelected_flag(true);
                    } else {
                        crList.get(i).setSelected_flag(false);
                    }
                }
                cancellation_reason_adapter.notifyDataSetChanged();
                // The last entry in crList acts as the free-text option. It shows the text box and
                // clears cancellation_reason, which validateCancellation later fills from the box.
                // Example with three reasons: tapping position 2 shows the box, while tapping 0
                // hides it and stores reason 0's text.
                if (position == crList.size() - 1) {
                    linearOtherReasonHolder.setVisibility(View.VISIBLE);
                    is_other_reason_flag = true;
                    cancellation_reason = "";
                } else {
                    linearOtherReasonHolder.setVisibility(View.GONE);
                    is_other_reason_flag = false;
                    cancellation_reason = cancellationReason.getReason();
                }
            }
        });
    }

    /**
     * Returns true without any checks when reasons are disabled. Otherwise, an empty free-text
     * entry puts an error on the box, and a missing list choice shows a toast. In both of those
     * cases false stops the cancel request. The free-text value is copied into cancellation_reason
     * here, so it is what sendUserCancelRequest sends.
     */
    public boolean validateCancellation() {
        boolean is_valid_value = true;
        if (payinfoHandler.getIsCReasonEabled() == 1) {
            if (is_other_reason_flag) {
                cancellation_reason = editOtherCancelReason.getText().toString();
                if (cancellation_reason == null || cancellation_reason.equals("") || cancellation_reason.isEmpty()) {
                    is_valid_value = false;
                    editOtherCancelReason.setError("Please enter reason.");

                }
            } else {
                if (cancellation_reason == null || cancellation_reason.equals("") || cancellation_reason.isEmpty()) {
                    is_valid_value = false;
                    generalHelper.showPweToast("Please select cancellation reason.");
                }
            }
        }
        return is_valid_value;
    }

    /**
     * Swaps between the bank list and the reason panel; true returns to the list.
     */
    private void doContinueTransaction(boolean is_continue) {
        if (is_continue) {
            linearMainViewHolder.setVisibility(View.VISIBLE);
            linearCancellationReason.setVisibility(View.GONE);
        } else {
            linearMainViewHolder.setVisibility(View.GONE);
            linearCancellationReason.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Records the menu here as well, so the timer can reach it whichever menu callback runs
        // first.
        pwe_debit_atm_menu = menu;
        create_options_menu_flag = 1;
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.pwe_menu, menu);
        pwe_debit_atm_menu = menu;
        create_options_menu_flag = 1;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar up arrow is handled as back, which finishes with the back_pressed result.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reports a back press with RESULT_CANCELED and carries do_continue_same_trxn, which is 1 if
     * the payment screen last returned invalid_input_data.
     */
    private void setCancelResult() {
        Intent intent = new Intent();
        intent.putExtra("result", "back_pressed");
        intent.putExtra("continue_same_txn", do_continue_same_trxn);
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        setCancelResult();
        super.onBackPressed();
    }

    /**
     * Called from the broadcast receiver on each tick. The menu item is looked up only once the
     * menu exists; before that, ticks change no title.
     */
    private void updateRemainingTime(final boolean is_session_expired) {
        final String min;
        final String sec;
        MenuItem menuItem = null;
        if (create_options_menu_flag == 1) {
            menuItem = pwe_debit_atm_menu.findItem(R.id.menu_txn_session_time);
        }
        // On expiry the title becomes Session Expired, and showSessionTimeOut ends the screen
        // unless it is minimized.
        if (is_session_expired) {
            final MenuItem timerItem = menuItem;
            if (create_options_menu_flag == 1) {
                // Title changes are posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        timerItem.setTitle("Session Expired");
                    }
                });
            }
            showSessionTimeOut();
        } else {
            // Minutes and seconds come from static fields and are padded to two digits, so 4 and 7
            // show as " 04:07 ".
            min = String.format("%02d", PWEStaticDataModel.TXN_SESSION_UPDATED_MINUTES);
            sec = String.format("%02d", PWEStaticDataModel.TXN_SESSION_UPDATED_SECONDS);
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
     * Fills the amount area. Without an applied coupon, the total and convenience fee come from
     * the mode amounts. With an applied coupon, the initial amount, discount, discounted fee and
     * discounted total come from the discount mode, and the label changes to Transaction Amount.
     * Outside the applied-coupon branch, conv_fee_with_discount stays 0.0, so the discounted fee
     * row is always hidden there. Inside that branch, conv_fee stays 0.0, so the plain fee header
     * is hidden.
     */
    private void setBasicInfo() {
        String initial_payble_amt = pamtHelper.getPaymentAmountStr(mode_selected);
        String discount_amt = "0.0";
        String discounted_amt = "0.0";
        String applied_coupon_code = "", applied_discount_type = "";
        String conv_fee = "0.0";
        String conv_fee_with_discount = "0.0";
        String tot_amt = "0.0";
        String tot_amt_label = " Payable Amount";
        // The type text is set even when no coupon is applied, wrapped in brackets: a type of
        // Cashback shows as " (Cashback)".
        applied_discount_type = " (" + payinfoHandler.getAppliedDiscountType() + ")";
        if (is_discount_enabled) {
            linearDiscountCodeHolder.setVisibility(View.VISIBLE);
            linearDiscountCodeParentHolder.setVisibility(View.VISIBLE);
            tvAvailableCodesCount.setText(discount_list.size() + " discount code available");
            if (payinfoHandler.getIsDiscountCouponApplied()) {
                linearAppliedDiscountCodeHolder.setVisibility(View.VISIBLE);
                linearConvFeeWithDiscountHolder.setVisibility(View.VISIBLE);
                linearDiscountedAmountHolder.setVisibility(View.VISIBLE);
                linearApplyDiscountCodeHolder.setVisibility(View.GONE);
                initial_payble_amt = pamtHelper.getInitialPaymentAmountStr();
                applied_coupon_code = payinfoHandler.getAppliedDiscountCouponCode() + " Applied";
                discount_amt = pamtHelper.getDiscountAmountStr(mode_selected_for_discount);
                discounted_amt = pamtHelper.getDiscountedAmountPayableStr(mode_selected_for_discount);
                tot_amt = pamtHelper.getDiscountedPaymentAmountStr(mode_selected_for_discount);
                tot_amt_label = "Transaction Amount";
                conv_fee_with_discount = pamtHelper.getDiscountedConvenienceFeeStr(mode_selected_for_discount);
            } else {
                linearAppliedDiscountCodeHolder.setVisibility(View.GONE);
                linearConvFeeWithDiscountHolder.setVisibility(View.GONE);
                linearDiscountedAmountHolder.setVisibility(View.GONE);
                linearApplyDiscountCodeHolder.setVisibility(View.VISIBLE);
                tot_amt = pamtHelper.getPaymentAmountStr(mode_selected);
                conv_fee = pamtHelper.getConvenienceFeeStr(mode_selected);
            }
        } else {
            linearApplyDiscountCodeHolder.setVisibility(View.GONE);
            linearAppliedDiscountCodeHolder.setVisibility(View.GONE);
            linearDiscountCodeHolder.setVisibility(View.GONE);
            linearDiscountCodeParentHolder.setVisibility(View.GONE);
            viewDiscountDivider.setVisibility(View.GONE);
            tot_amt = pamtHelper.getPaymentAmountStr(mode_selected);
            conv_fee = pamtHelper.getConvenienceFeeStr(mode_selected);
        }
        tv_initial_amount_to_pay.setText(" " + getApplicationContext().getString(R.string.rupees) + " " + initial_payble_amt);
        // Compared as text, so only the exact string 0.0 hides the header.
        if ("0.0".equals(conv_fee)) {
            tv_conv_fee_header.setVisibility(View.GONE);
        } else {
            tv_conv_fee_header.setVisibility(View.VISIBLE);
            tv_conv_fee_header.setText(getApplicationContext().getString(R.string.rupees) + " " + conv_fee + " ( Convenience fee )");
        }
        tvAppliedDiscountCode.setText(applied_coupon_code);
        tvAppliedDiscountType.setText(applied_discount_type);
        tvDiscountAmount.setText("- " + getApplicationContext().getString(R.string.rupees) + " " + discount_amt);
        if ("0.0".equals(conv_fee_with_discount)) {
            tvConvFeeWithDiscount.setVisibility(View.GONE);
            linearConvFeeWithDiscountHolder.setVisibility(View.GONE);
        } else {
            tvConvFeeWithDiscount.setVisibility(View.VISIBLE);
            tvConvFeeWithDiscount.setText("+ " + getApplicationContext().getString(R.string.rupees) + " " + conv_fee_with_discount);
        }
        tvDiscountedAmount.setText(" " + getApplicationContext().getString(R.string.rupees) + " " + discounted_amt);
        tv_total_amount_payable.setText(" " + getApplicationContext().getString(R.string.rupees) + " " + tot_amt);
        tvAmtPayablelabel.setText(tot_amt_label);

    }

    private void onDebitAtmBankItemClick() {
        // Connectivity is checked only once, when the screen is created. If the device is offline
        // then, a snackbar is shown and no tap listener is attached, so bank taps do nothing for
        // this instance.
        if (new ConnectionDetector(this).isConnectingToInternet()) {
            listviewDebitAtmPinBanks.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> a, View v, final int position, long id) {
                    // The tapped bank's id becomes bankname in the payment request.
                    final String bank_id = bankNames.get(position).bank_id;
                    access_key = payinfoHandler.getMerchantAccessKey();
                    paymentoption = "debitatmview";
                    bankname = bank_id;
                    userAgent = "android";
                    device = "mobile";
                    ismobile = 1;
                    // Only the first tap launches the payment screen. Further taps are ignored
                    // until onResume sets the flag back, so a double tap opens just one screen.
                    if (open_payment_option) {
                        open_payment_option = false;
                        sendDebitAtmPaymentRequest(access_key, paymentoption, bankname, card_num, name_on_card, cardType, exp_date, selected_coupon, otherbankname, cvv, userAgent, device, ismobile);
                    }
                }
            });

        } else {
            open_payment_option = true;
            generalHelper.showNotInternetSnack(linearLayoutRoot);
        }
    }

    /**
     * Packs all payment values into the intent for PWEProcessPaymentActivity. The saved-card
     * extras are empty strings, since this flow uses no saved card. Request code 100 is the one
     * onActivityResult handles.
     */
    private void sendDebitAtmPaymentRequest(final String access_key, final String paymentoption, final String bankname, final String card_num, String name_on_card, String cardType, String exp_date, String selected_coupon, String otherbankname, String cvv, final String userAgent, final String device, final int ismobile) {
        Intent intent = new Intent(PWEDebitAtmPin.this, PWEProcessPaymentActivity.class);

        intent.putExtra("access_key", access_key);
        intent.putExtra("paymentoption", paymentoption);
        intent.putExtra("bankname", bankname);
        intent.putExtra("card_num", card_num);
        intent.putExtra("name_on_card", name_on_card);
        intent.putExtra("cardType", cardType);
        intent.putExtra("exp_date", exp_date);
        intent.putExtra("selected_coupon", selected_coupon);
        intent.putExtra("otherbankname", otherbankname);
        intent.putExtra("cvv", cvv);
        intent.putExtra("userAgent", userAgent);
        intent.putExtra("device", device);
        intent.putExtra("ismobile", ismobile);
        intent.putExtra("flag_save_card", "");
        intent.putExtra("saved_card_cvv", "");
        intent.putExtra("card_id", "");
        intent.putStringArrayListExtra("selectedCouponIdList", selectedCouponIdList);
        startActivityForResult(intent, 100);
    }

    /**
     * Binds every view the other methods use and fills the bank list, so it must run before
     * setBasicInfo, configureCancellationReason and searchForBank.
     */
    private void initViews() {
        tv_internet_label = findViewById(R.id.no_internet_text);
        linearLayoutRoot = findViewById(R.id.root_linear_debit_atm_pin);
        listviewDebitAtmPinBanks = findViewById(R.id.list_atm_debit_pin_banks);

        tv_initial_amount_to_pay = findViewById(R.id.text_payble_amt_pay_options);
        tv_conv_fee_header = findViewById(R.id.txt_conv_fee);
        tv_total_amount_payable = findViewById(R.id.text_total_payment_amount);

        linear_test_env_notif_holder = findViewById(R.id.linear_test_notification_holder);

        // A second handler reads the payment mode again to decide whether the test banner is
        // shown.
        MerchentPaymentInfoHandler payinfo_handler = new MerchentPaymentInfoHandler(this);
        if (payinfo_handler.getPaymentMode().equals("test")) {
            linear_test_env_notif_holder.setVisibility(View.VISIBLE);
        } else {
            linear_test_env_notif_holder.setVisibility(View.GONE);
        }


        linearAppliedDiscountCodeHolder = findViewById(R.id.linear_applied_discount_code_holder_n);
        linearApplyDiscountCodeHolder = findViewById(R.id.linear_apply_discount_holder_n);
        viewDiscountDivider = findViewById(R.id.view_divider_discount_code);
        ivShowDiscountCodePopup = findViewById(R.id.image_apply_discount_forward);
        tvAvailableCodesCount = findViewById(R.id.text_available_discount_count);
        ivShowDiscountCodePopup.setOnClickListener(this);
        tvAppliedDiscountCode = findViewById(R.id.text_applied_discount_code_n);
        tvAppliedDiscountType = findViewById(R.id.text_applied_discount_type);
        tvDiscountAmount = findViewById(R.id.text_discount_amount);
        buttonResetAppliedDiscount = findViewById(R.id.btn_reset_applied_discount_code_n);
        buttonResetAppliedDiscount.setOnClickListener(this);
        // Default icons are loaded through PWECacheImageManager into the reset, forward and
        // discount image views.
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

        buttonUserCancell = findViewById(R.id.button_cancel_trxn);
        buttonUserCancell.setOnClickListener(this);
        buttonUserFail = findViewById(R.id.button_fail_txn);
        // The fail and proceed buttons stay hidden on this screen, because a bank tap starts the
        // payment instead.
        buttonUserFail.setVisibility(View.GONE);
        layoutManager_c_rasons = new LinearLayoutManager(this);
        recyclerView_cancellationReason = findViewById(R.id.rvCancellationReasons);
        recyclerView_cancellationReason.setLayoutManager(layoutManager_c_rasons);
        recyclerView_cancellationReason.setHasFixedSize(true);
        buttonContinue = findViewById(R.id.btn_continue_txn);
        buttonContinue.setOnClickListener(this);
        buttonAbort = findViewById(R.id.btn_abort_txn);
        buttonAbort.setOnClickListener(this);
        buttonProccedPay = findViewById(R.id.button_proceed_for_payment);
        buttonProccedPay.setVisibility(View.GONE);
        linearCancellationReason = findViewById(R.id.linear_cancellation_reason_holder);
        linearMainViewHolder = findViewById(R.id.linear_deb_atm_holder);

        editOtherCancelReason = findViewById(R.id.edit_other_reason);
        linearOtherReasonHolder = findViewById(R.id.linear_other_reason_text_holder);
        // The free-text box appears only when the last reason is picked.
        linearOtherReasonHolder.setVisibility(View.GONE);

        // The list is parsed before the adapter is made, since the adapter is built over
        // bankNames.
        prepareBankNameList();
        setBankNameAdpter();
        edittext_search_bank_list = findViewById(R.id.edit_searchview_atm_debit_pin);

        // The field is not focusable at start, so the keyboard does not open on entry. The first
        // touch makes it focusable, and returning false lets the touch reach the field as usual.
        edittext_search_bank_list.setFocusable(false);
        edittext_search_bank_list.clearFocus();
        edittext_search_bank_list.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                edittext_search_bank_list.setFocusableInTouchMode(true);
                return false;
            }
        });
    }

    /**
     * Parses the stored bank code JSON array and keeps only entries whose category is Debit Card,
     * using image NA when the entry has none. A missing category, bank_name or bank_id, or text
     * that is not a JSON array, throws and ends the loop; banks added before that stay in the
     * list. Example: entries with categories Debit Card, Net Banking and Debit Card give two
     * banks.
     */
    private void prepareBankNameList() {
        PWEBankCodeHandler bankCodeHandler = new PWEBankCodeHandler(this);
        String bankCodeString = bankCodeHandler.getBankCodeString();
        try {
            JSONArray bankJsonArray = new JSONArray(bankCodeString);
            for (int i = 0; i < bankJsonArray.length(); i++) {
                JSONObject bankJsonObject = bankJsonArray.getJSONObject(i);
                String category = bankJsonObject.getString("category");
                if (category.equals("Debit Card")) {
                    String bankName = bankJsonObject.getString("bank_name");
                    String image_id = bankJsonObject.optString("image", "NA");
                    String bankCode = bankJsonObject.getString("bank_id");
                    DebitAtmPinBankModel bankModel = new DebitAtmPinBankModel(bankName, bankCode, image_id);
                    bankNames.add(bankModel);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setBankNameAdpter() {
        adapterBankList = new DebitAtmPinAdapter(PWEDebitAtmPin.this, bankNames);
        listviewDebitAtmPinBanks.setAdapter(adapterBankList);
    }

    @Override
    public void onClick(View view) {
        // With reasons enabled, the cancel button first opens the reason panel, and the abort
        // button there asks for confirmation. Without reasons, cancel asks at once. Continue only
        // has an effect when the panel is in use.
        int id = view.getId();
        if (id == R.id.button_cancel_trxn) {
            if (cancel_rsn_en_flag == 1) {
                doContinueTransaction(false);
            } else {
                showUserCancelDialog();
            }
        }
        if (id == R.id.btn_continue_txn) {
            if (cancel_rsn_en_flag == 1) {
                doContinueTransaction(true);
            }
        }
        if (id == R.id.btn_abort_txn) {
            showUserCancelDialog();
        }
        //Discount Code clicks
        if (id == R.id.image_apply_discount_forward || id == R.id.text_applied_discount_code_n) {
            JSONObject isCardNumberValidJson = validateCardNumber();
            try {
                if (isCardNumberValidJson.getBoolean("status")) {
                    discountCodeHelper.openBottomSheetApplyCoupon(this);
                } else {
                    generalHelper.showPweToast(isCardNumberValidJson.getString("error_message"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Reset clears the coupon and redraws the amounts with undiscounted values.
        if (id == R.id.btn_reset_applied_discount_code_n) {
            pamtHelper.resetAppliedCouponFlag(false, "", "", "");
            setBasicInfo();
        }
    }

    /**
     * Checks only that discount_list holds at least one code. The returned JSON always has status
     * and error_message, and the message is empty when status is true.
     */
    public JSONObject validateCardNumber() {
        boolean status = true;
        String error_message = "";
        JSONObject response_json = new JSONObject();
        if (discount_list.size() < 1) {
            status = false;
            error_message = "Discount codes are not available for this payment mode";
        }
        try {
            response_json.put("status", status);
            response_json.put("error_message", error_message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return response_json;
    }


    /**
     * The dialog cannot be dismissed by touching outside. OK validates the reason before sending;
     * if validation fails, the dialog still closes and the user must tap cancel again.
     */
    private void showUserCancelDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setCancelable(false);
        builder.setMessage("Do you really want to cancel the transaction ?");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (validateCancellation()) {
                    // status_cancel stays 1 for later retries, because retries call
                    // sendUserCancelRequest without setting it.
                    status_cancel = 1;
                    sendUserCancelRequest();
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Builds a Retrofit client on EndPointUrl with a string converter for each call and sends the
     * access key, status and reason. A response with a null body throws inside the try and shows a
     * retry toast instead of finishing. A network failure raises retry_cancel_count and hands off
     * to retryCancelRequest for the first two failures.
     */
    private void sendUserCancelRequest() {
        access_key = payinfoHandler.getMerchantAccessKey();
        final Dialog loader = pwe_custom_component_helper.getPWELoader(this, PWEStaticDataModel.PWE_LOADER_STYLE);
        loader.show();
        RetroAPI api = new Retrofit.Builder().baseUrl(EndPointUrl).addConverterFactory(new ToStringConverterFactory()).build().create(RetroAPI.class);
        api.userCancelRequest(access_key, status_cancel, cancellation_reason).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (loader != null) {
                    loader.dismiss();
                }
                try {
                    String cancel_response = response.body().toString();
                    handleUserCancelResponse(cancel_response);
                } catch (Exception e) {
                    generalHelper.showPweToast("Please try again.");
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                if (loader != null) {
                    loader.dismiss();
                }
                retry_cancel_count++;
                if (retry_cancel_count <= 2) {
                    retryCancelRequest();
                }
            }
        });
    }

    /**
     * Reads final_response from the reply. If the text is not JSON or lacks the key,
     * final_response stays null, and user_cancelled is still sent with it.
     */
    private void handleUserCancelResponse(String cancel_response) {
        String final_response = null;
        try {
            JSONObject cancel_json = new JSONObject(cancel_response);
            final_response = cancel_json.getString("final_response");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendResponseToMerchant("user_cancelled", final_response, RESULT_CANCELED);
    }

    /**
     * At count 1, after the first failure, the dialog offers a retry that revalidates and resends.
     * At count 2, the counter resets to 0, and tapping OK ends the screen with user_cancelled and
     * a connection error. Example: a failure, then OK, then a second failure gives the Failed
     * dialog. Choosing Cancel on the first dialog keeps the count at 1, so the next failure goes
     * straight to Failed.
     */
    private void retryCancelRequest() {
        if (retry_cancel_count == 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setMessage("Please retry ");
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (validateCancellation()) {
                        sendUserCancelRequest();
                    }
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
        if (retry_cancel_count == 2) {
            retry_cancel_count = 0;
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setCancelable(false);
            alert.setTitle("Failed");
            alert.setMessage("Please check your internet connection !");
            alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    JSONObject error_json = new JSONObject();
                    try {
                        error_json.put("error", "This transaction is dropped because weak internet connection");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    sendResponseToMerchant("user_cancelled", error_json.toString(), RESULT_CANCELED);
                    dialog.dismiss();
                }
            });
            alert.show();
        }
    }


    private void searchForBank() {
        edittext_search_bank_list.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each edit lowercases the whole box text with the default locale and passes it to
                // the adapter's filter.
                String currentText = edittext_search_bank_list.getText().toString().toLowerCase(Locale.getDefault());
                adapterBankList.filter(currentText);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only request code 100. invalid_input_data keeps this screen open and sets
        // do_continue_same_trxn to 1 for a later back result. Any other result is forwarded to the
        // caller as is, with the status marked completed before finish so that value is saved. If
        // data or its result extra is null, the exception is caught and the screen stays open.
        if (requestCode == 100) {
            try {
                if (data.getStringExtra("result").equals("invalid_input_data")) {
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
     * Reports txn_session_timeout with a timeout error as RESULT_CANCELED.
     */
    public void setTimoutResult() {
        JSONObject error_json = new JSONObject();
        try {
            error_json.put("error", "Transaction timeout.");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendResponseToMerchant("txn_session_timeout", error_json.toString(), RESULT_CANCELED);
    }


    public void showSessionTimeOut() {
        // Skipped while minimized; in that case onResume sends the timeout if the handler reports
        // the session expired.
        if (!txnTimeOutHandler.IsMinimize()) {
            setTimoutResult();
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the swipe and initialized flags so that the next onCreate does not treat itself
        // as a restart, then saves the final status. Unregistering is wrapped so that any
        // exception or error from it does not stop super.onDestroy.
        payinfoHandler.setAppSwipeFlag(false);
        payinfoHandler.setDEBATMInitializedFlag(false);
        payinfoHandler.setPweLastTransactionStatus(trxn_status);
        try {
            unregisterReceiver(timerBroadCastReciever);
        } catch (Exception | Error e) {
        }
        super.onDestroy();
    }

}
