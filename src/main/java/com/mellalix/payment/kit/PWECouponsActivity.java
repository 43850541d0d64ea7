/*
 * Runs the kit's entry screen from launch to result. onCreate stores the launch extras, resets the
 * timeout flags and wires the coupon and mode lists, then calls getPaymentInfo. A good reply goes
 * to setPaymentInfo, and a failed or bad reply goes to sendServerError. setPaymentInfo fills the
 * shared handlers and PWEStaticDataModel, then starts a CountDownTimer that broadcasts the time
 * left every second. Picking a mode starts its screen for a result, and onActivityResult passes
 * that answer on unless it is back_pressed. Every exit goes through setResult and then finish, and
 * onDestroy cancels the timer so it cannot fire once the screen is gone.
 */
package com.mellalix.payment.kit;

import ZenteTra.MerchentPaymentInfoHandler;
import ZenteTra.PWEBankCodeHandler;
import ZenteTra.PWECardTypesHandler;
import ZenteTra.PWEUpiListHandler;
import ZenteTra.PWEtxnTimoutPreference;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapters.CouponsAdapter;

import clientRequestsApi.RetroAPI;

import datamodels.CouponDataModel;
import datamodels.PWEStaticDataModel;

import helper.PWEGeneralHelper;
import helper.PayAmountHelper;
import helper.ToStringConverterFactory;

import java.util.ArrayList;
import java.util.List;

import listeners.selectedCouponListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * The kit's entry screen (the "coupon screen"; PWEStaticDataModel.topActivityCoup holds it while it is open).
 * Started for a result with the extras "access_key" (the payment the merchant started with the gateway) and
 * "pay_mode" ("test" selects the test server). It fetches the payment's data and options from the gateway, stores
 * what the mode screens read, lists the merchant's coupons and the enabled payment modes, starts the chosen mode
 * screen for a result and owns the session timer. It answers as the mode screens do: "result" and
 * "payment_response", RESULT_OK only with payment_successfull.
 */
public class PWECouponsActivity extends AppCompatActivity {

    /**
     * onActivityResult handles only results that carry this request code, so only the mode
     * screens' answers end the payment.
     */
    private static final int MODE_REQUEST = 101;
    // The gateway's name of each mode, its label and its screen
    private static final String[][] MODES = {
            {"savedcardview", "Saved Cards", "SavedCardActivity"},
            {"creditcardview", "Credit Card", "PWECreditCardActivity"},
            {"debitcardview", "Debit Card", "PWEDebitCardActivity"},
            {"netbankingview", "Net Banking", "PWENetBankingActivity"},
            {"cashcardview", "Wallet", "PWEWalletActivity"},
            {"upiview", "UPI", "PWEUpiActivity"},
            {"emiview", "EMI", "PWEEmiActivity"},
            {"olaview", "Ola Money", "PWEOlaActivity"},
            {"debitatmview", "Debit Card with ATM PIN", "PWEDebitAtmPin"}};

    /**
     * Holds the ids of the chosen coupons in the order they were picked. It is an ArrayList so it
     * can go to every mode screen through putStringArrayListExtra.
     */
    public ArrayList<String> selectedCouponIdList = new ArrayList<>();
    private final List<CouponDataModel> couponList = new ArrayList<>();
    /**
     * Runs parallel to modesAdapter's labels: entry i is the screen for row i, and the click
     * listener depends on that.
     */
    private final List<String> modeScreens = new ArrayList<>();
    private MerchentPaymentInfoHandler paymentInfoHandler;
    private PWEtxnTimoutPreference txnTimeoutHandler;
    private PWEGeneralHelper generalHelper;
    private CouponsAdapter couponsAdapter;
    private ArrayAdapter<String> modesAdapter;
    private CountDownTimer sessionTimer;
    /**
     * Stays 0 until the server reply sets it, and is then forwarded unchanged to each mode screen.
     */
    private int saved_card_flag;
    /**
     * True from openModeScreen until onActivityResult. It decides whether this screen or the open
     * mode screen ends the payment when the session runs out.
     */
    private boolean is_mode_screen_open = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pwecoupons);
        // Set before anything else, so other code that reads topActivityCoup finds this screen
        // from the start.
        PWEStaticDataModel.topActivityCoup = this;

        paymentInfoHandler = new MerchentPaymentInfoHandler(this);
        paymentInfoHandler.setPaymentMode(getIntent().getStringExtra("pay_mode"));
        paymentInfoHandler.setMerchantAccessKey(getIntent().getStringExtra("access_key"));
        paymentInfoHandler.setPweLastTransactionStatus("");
        txnTimeoutHandler = new PWEtxnTimoutPreference(this);
        // Both flags start false. onFinish later sets the expiry flag, and stopSessionTimer sets
        // the stopped flag.
        txnTimeoutHandler.setIsTxnSessionExpire(false);
        txnTimeoutHandler.setIsTxnTimerStopped(false);

        setSupportActionBar(findViewById(R.id.toolbar));
        generalHelper = new PWEGeneralHelper(this);
        generalHelper.setPWEActionBar(getSupportActionBar(), true);
        // The match is exact and case-sensitive. Any value other than "test" hides the banner and,
        // in getPaymentInfo, selects the live base URL.
        if (paymentInfoHandler.getPaymentMode().equals("test")) {
            findViewById(R.id.linear_test_notification_holder).setVisibility(View.VISIBLE);
        }

        RecyclerView couponsView = findViewById(R.id.recycler_coupons);
        couponsView.setLayoutManager(new LinearLayoutManager(this));
        couponsAdapter = new CouponsAdapter(couponList, this, this);
        couponsAdapter.setSelectedCouponListener(new selectedCouponListener() {
            @Override
            public void selectedCouponPrice(CouponDataModel coupon, boolean selected, int position) {
                // Each toggle adjusts the running total by the coupon's price. For example,
                // picking coupons worth 50 and 25 gives 75, and unpicking the 50 leaves 25. remove
                // drops the first equal id. Nothing here checks the total against
                // ALLOWED_COUPON_WORTH.
                if (selected) {
                    selectedCouponIdList.add(coupon.coupon_id);
                    PWEStaticDataModel.SELECTED_COUPON_WORTH += coupon.coupon_price;
                } else {
                    selectedCouponIdList.remove(coupon.coupon_id);
                    PWEStaticDataModel.SELECTED_COUPON_WORTH -= coupon.coupon_price;
                }
            }
        });
        couponsView.setAdapter(couponsAdapter);

        ListView modesView = findViewById(R.id.list_payment_modes);
        modesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        modesView.setAdapter(modesAdapter);
        modesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes modeScreens directly, because setPaymentInfo adds each
                // label and its screen in the same step.
                openModeScreen(modeScreens.get(position));
            }
        });

        // The request goes last because its reply fills the adapters created above.
        getPaymentInfo();
    }

    private void getPaymentInfo() {
        // The result is the chosen base URL plus "/webservice/". Retrofit rejects a base URL that
        // does not end in "/", so the trailing slash must stay.
        String endPointUrl = (paymentInfoHandler.getPaymentMode().equals("test") ? PWEStaticDataModel.REST_BASE_URL_TEST
                : PWEStaticDataModel.REST_BASE_URL) + "/webservice/";
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(endPointUrl)
                .addConverterFactory(new ToStringConverterFactory())
                .build();
        retrofit.create(RetroAPI.class).getPaymentInfo(paymentInfoHandler.getMerchantAccessKey()).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                try {
                    // Retrofit gives a null body for a non-2xx reply. The null then throws here
                    // and lands in the catch below, so an HTTP error ends as a generic server
                    // error.
                    JSONObject reply = new JSONObject(response.body().toString());
                    if (reply.getBoolean("status")) {
                        setPaymentInfo(reply.getJSONObject("data"));
                    } else {
                        // A reply with status false ends the payment with the server's own "error"
                        // text, or the default text when there is none.
                        sendServerError(reply.optString("error", PWEStaticDataModel.ERROR_DESC_STR));
                    }
                } catch (Exception e) {
                    sendServerError(PWEStaticDataModel.ERROR_DESC_STR);
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // A network failure, or a failure to read the reply, ends the payment with the
                // generic message.
                sendServerError(PWEStaticDataModel.ERROR_DESC_STR);
            }
        });
    }

    /**
     * Stores the payment's data where the mode screens read it, then shows the amount, the coupons and the modes and
     * starts the session.
     */
    private void setPaymentInfo(JSONObject info) throws JSONException {
        // Each getString, getInt or getJSONArray throws on a missing or mistyped key, so parsing
        // stops at the first bad field.
        paymentInfoHandler.setMerchantTxnId(info.getString("txn_id"));
        paymentInfoHandler.setMerchantName(info.getString("merchant_name"));
        paymentInfoHandler.setPaymentAmount(info.getString("amount"));
        paymentInfoHandler.setDiscountCodeListDetails(info.getJSONArray("discount_codes").toString());
        paymentInfoHandler.setIsDiscountCouponEnabled(info.getBoolean("is_discount_enabled"));
        paymentInfoHandler.setIsCReasonEabled(info.getInt("is_cancel_reason_enabled"));
        paymentInfoHandler.setIsEnableGpay(info.getInt("is_gpay_enabled"));
        paymentInfoHandler.setIsDirectDebitEnabled(info.getInt("is_direct_debit_enabled"));
        paymentInfoHandler.setDirectDebitNote(info.getString("direct_debit_note"));
        paymentInfoHandler.setIsCustomerSurcharge(info.getInt("is_customer_surcharge"));
        paymentInfoHandler.setCustomerSurchargeDetails(info.getJSONObject("customer_surcharge").toString());
        paymentInfoHandler.setAutoOtpJURL(info.getString("auto_otp_js_url"));
        paymentInfoHandler.setAutoOtpRegEx(info.getString("auto_otp_regex"));
        paymentInfoHandler.setAutoOtpExtraData(info.getJSONObject("auto_otp_extra_data").toString());
        paymentInfoHandler.setSavedCards(info.getJSONArray("saved_cards").toString());
        new PayAmountHelper(this).resetAppliedCouponFlag(false, "", "", "");
        new PWEBankCodeHandler(this).setBankCodeString(info.getJSONArray("bank_codes").toString());
        new PWEUpiListHandler(this).setUpiListString(info.getJSONArray("upi_list").toString());
        new PWECardTypesHandler(this).setCardTypsExpJson(info.getJSONArray("card_types").toString());
        PWEStaticDataModel.CUSTOMER_PHONE = info.getString("customer_phone");
        PWEStaticDataModel.ALLOWED_COUPON_WORTH = info.getDouble("allowed_coupon_worth");
        // The total is reset before the coupons are listed, so selections always start from 0
        // against the server's allowance.
        PWEStaticDataModel.SELECTED_COUPON_WORTH = 0;
        saved_card_flag = info.getInt("saved_card_flag");

        generalHelper.setPWEActionBarTitle();
        ((TextView) findViewById(R.id.text_payment_amount)).setText(getString(R.string.rupees) + " " + info.getString("amount"));

        // Coupons are appended to couponList, which the adapter holds. One notify after the loop
        // redraws the whole list once.
        JSONArray coupons = info.getJSONArray("coupons");
        for (int i = 0; i < coupons.length(); i++) {
            JSONObject item = coupons.getJSONObject(i);
            CouponDataModel coupon = new CouponDataModel();
            coupon.coupon_id = item.getString("coupon_id");
            coupon.coupon_brand = item.getString("coupon_brand");
            coupon.coupon_offer_title = item.getString("coupon_offer_title");
            coupon.coupon_content = item.getString("coupon_content");
            coupon.coupon_tnc = item.getString("coupon_tnc");
            coupon.coupon_image_location = item.getString("coupon_image_location");
            coupon.coupon_image_name = item.getString("coupon_image_name");
            // The server's double is narrowed to float here, and the selection listener later adds
            // it to a double total.
            coupon.coupon_price = (float) item.getDouble("coupon_price");
            couponList.add(coupon);
        }
        couponsAdapter.notifyDataSetChanged();

        // Rows follow the server's order, not MODES. An unknown name adds nothing, and a repeated
        // name adds two rows. For example, ["upiview", "foo", "savedcardview"] gives the rows UPI
        // and Saved Cards.
        JSONArray modes = info.getJSONArray("payment_modes");
        for (int i = 0; i < modes.length(); i++) {
            for (String[] mode : MODES) {
                if (mode[0].equals(modes.getString(i))) {
                    modesAdapter.add(mode[1]);
                    modeScreens.add(mode[2]);
                }
            }
        }
        // The timer starts only after the data is shown. For example, a session_minutes of 10 runs
        // 600000 ms.
        startSessionTimer(info.getInt("session_minutes"));
    }

    private void openModeScreen(String screen) {
        // The screen name comes from the third column of MODES and resolves in this package.
        // startActivityForResult throws ActivityNotFoundException if no activity of that name is
        // declared.
        Intent intent = new Intent().setClassName(this, "com.mellalix.payment.kit." + screen);
        intent.putStringArrayListExtra("selectedCouponIdList", selectedCouponIdList);
        intent.putExtra("saved_card_flag", saved_card_flag);
        // The flag is set before the start so that an onFinish arriving while the mode screen is
        // up leaves the ending to that screen.
        is_mode_screen_open = true;
        startActivityForResult(intent, MODE_REQUEST);
    }

    /**
     * Each second the remaining time goes to PWEStaticDataModel and the mode screens hear the timer broadcast; at the
     * end the session is marked expired, and the open mode screen ends the payment, or else this screen does.
     */
    private void startSessionTimer(int minutes) {
        // The L suffix keeps minutes * 60000 in long arithmetic. The tick interval is one second.
        sessionTimer = new CountDownTimer(minutes * 60000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // For example, 125400 ms left becomes 125 seconds, stored as 2 minutes and 5
                // seconds.
                int seconds = (int) (millisUntilFinished / 1000);
                PWEStaticDataModel.TXN_SESSION_UPDATED_MINUTES = seconds / 60;
                PWEStaticDataModel.TXN_SESSION_UPDATED_SECONDS = seconds % 60;
                sendTimerBroadcast(false);
            }

            @Override
            public void onFinish() {
                // The preference is set before the broadcast, so a receiver that reads it on the
                // expiry broadcast already sees the session as expired.
                txnTimeoutHandler.setIsTxnSessionExpire(true);
                sendTimerBroadcast(true);
                // When a mode screen is open, this screen waits for that screen's result and then
                // finishes through onActivityResult.
                if (!is_mode_screen_open) {
                    setTimoutResult();
                }
            }
        }.start();
    }

    private void sendTimerBroadcast(boolean is_session_expired) {
        // setPackage limits delivery to this app's own receivers.
        sendBroadcast(new Intent("pwe_timer_broad_cast").setPackage(getPackageName())
                .putExtra("is_session_expired", is_session_expired));
    }

    /** Stops the payment session timer. */
    public void stopSessionTimer() {
        // sessionTimer is null before the server reply, but the stopped flag is set either way.
        if (sessionTimer != null) {
            sessionTimer.cancel();
        }
        txnTimeoutHandler.setIsTxnTimerStopped(true);
    }

    /** Ends the payment with the session timeout. */
    public void setTimoutResult() {
        // The payment ends with RESULT_CANCELED and the result txn_session_timeout.
        sendResponseToMerchant("txn_session_timeout", "{\"error\":\"Transaction timeout.\"}", RESULT_CANCELED);
    }

    private void sendServerError(String error_msg) {
        JSONObject response = new JSONObject();
        try {
            // Produces, for example, {"error":"Server error","error_msg":"Something went wrong,
            // please try again."}.
            response.put("error", PWEStaticDataModel.SERVER_ERROR_STR).put("error_msg", error_msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendResponseToMerchant("error_server_error", response.toString(), RESULT_CANCELED);
    }

    private void sendResponseToMerchant(String result, String payment_response, int activity_res_code) {
        Intent intent = new Intent();
        intent.putExtra("result", result);
        intent.putExtra("payment_response", payment_response);
        // The result code and both extras are set before finish, so the caller receives them.
        setResult(activity_res_code, intent);
        finish();
    }

    /** A mode screen's answer ends the payment with it, except back_pressed, which returns to the choice of mode. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for any other request code are ignored.
        if (requestCode == MODE_REQUEST) {
            // The flag is cleared first, so if the screen stays open, a later timer end finishes
            // it directly.
            is_mode_screen_open = false;
            // A null intent is treated like back_pressed, and the screen stays open for a new
            // choice. Any other answer is forwarded unchanged with the mode screen's own result
            // code.
            if (data != null && !"back_pressed".equals(data.getStringExtra("result"))) {
                setResult(resultCode, data);
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The payment_response extra is null on a plain back.
        sendResponseToMerchant("back_pressed", null, RESULT_CANCELED);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow counts as back and finishes the screen, but the call still
        // falls through to super.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // The timer is cancelled so its onFinish cannot call setTimoutResult after the screen is
        // destroyed.
        if (sessionTimer != null) {
            sessionTimer.cancel();
        }
        // The identity check keeps a newer instance from being cleared by an older one's destroy.
        if (PWEStaticDataModel.topActivityCoup == this) {
            PWEStaticDataModel.topActivityCoup = null;
        }
        super.onDestroy();
    }
}
