/*
 * Runs the payment step of the kit inside a WebView. onCreate copies the caller's payment choices
 * from the Intent into fields. initViews loads a bundled auto-submit HTML form, which reads those
 * fields back through the PwePayStatus JavaScript bridge and posts them to the gateway action URL.
 * The final JSON the page reports is turned into an activity result for the caller. When the
 * merchant configuration supplies an OTP script URL and regex, an auto-OTP path also runs: the SMS
 * User Consent API hands an SMS to onActivityResult, a one-second poller parses the code and
 * injects the OTP script, and a chain of bridge callbacks fills, counts down and submits the OTP
 * while a bottom sheet shows progress. Bridge callbacks arrive off the main thread, so every UI or
 * WebView touch is posted back to it, and the steps share plain fields such as auto_otp_flag,
 * otp_message, otp_code, import_script_called and otp_submit_current_step.
 */
package com.mellalix.payment.kit;

import ZenteTra.MerchentPaymentInfoHandler;
import ZenteTra.PWEtxnTimoutPreference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import custom_ui_components.loader.PWELoader;
import custom_ui_components.loader.PWELoaderAnimation;
import custom_ui_components.loader.PWELoaderFactory;

import datamodels.PWEStaticDataModel;

import helper.PWEGeneralHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns the WebView with its client and bridge, the OTP bottom sheet and its timers. Results reach
 * the caller through sendResponseToMerchant, backToPaymentOptions or onActivityResult, and each of
 * these calls setResult and then finish.
 */
public class PWEProcessPaymentActivity extends AppCompatActivity {

    /**
     * Request code passed to startActivityForResult for the SMS consent screen. onActivityResult
     * matches it to store the SMS text; code 100 and any other code forward the returned result to
     * the caller and finish.
     */
    private static final int SMS_CONSENT_REQUEST = 2;

    public static int status_cancel;
    /**
     * Static, so it is shared by every instance of this activity; onCreate resets it to 0 for each
     * new payment.
     */
    public static int retry_cancel_count;
    WebView webviewProcessPayment;
    public MerchentPaymentInfoHandler payinfoHandler;
    /**
     * Created when the activity object is constructed on the main thread, so the runnables that
     * setCircularProgressBar posts from its worker thread run on the UI thread.
     */
    final Handler handler = new Handler();
    public int ismobile = 1;
    ProgressBar mProgress;
    public PWELoader pwe_page_loader;
    /**
     * Most of these are copied from the launching Intent in onCreate and become "" when the extra
     * is missing ("off" for is_cvv_param), so the bridge getters hand strings to the page. The
     * card-related ones are wiped to "" once the WebView starts any page that is not a data: URL.
     */
    private String save_card_flag = "", card_id = "", saved_card_cvv = "", emibank = "", emiid = "", access_key = "", paymentoption = "", bankname = "", card_num = "", name_on_card = "", cardType = "", emi_dict = "", exp_date = "", otherbankname = "", userAgent = "", device = "", is_cvv_param = "off", cvv_string = "", coupon_code = "", bank_code = "";
    private LinearLayout linear_test_env_notif_holder;
    private PWEGeneralHelper generalHelper;
    private PWEtxnTimoutPreference txnTimeOutHandler;
    /**
     * isRedirected marks a navigation seen by shouldOverrideUrlLoading before the current page
     * finished. otp_received_flag makes sure only the first consented SMS is accepted.
     */
    private boolean isRedirected, otp_received_flag = false;
    private Toolbar toolbar;
    private ArrayList<String> selectedCouponIdList;
    /**
     * Static, so it is shared across instances. It is "pending" while the payment page is open and
     * "completed" once a result is produced, and onPause and onDestroy write it through
     * payinfoHandler so the last known state outlives the screen.
     */
    private static String trxn_status = "";
    /**
     * Seconds left on the auto-submit countdown. onCreate overwrites this start value with 15, and
     * startOtpTimer decrements it once per tick.
     */
    public int otp_rem_timer_count = 10;

    /**
     * Countdown value at which startOtpTimer asks the page whether the OTP is still in its field;
     * onCreate sets it to 8.
     */
    public int check_otp_existance_break_count=5;
    private TextView tv_time_to_submit_otp, tv_bank_otp;
    private RelativeLayout otpProgressBarHolder;


    /**
     * Gateway submit URL, picked in initViews from the payment mode and handed to the form through
     * getPweAction.
     */
    private String pwe_action = "";
    /**
     * Master switch for the auto-OTP path. onCreate sets it only when the script URL, the regex
     * and the mode check all allow it. It is cleared when the consent request fails or the page
     * reports a script exception, after which every bridge step falls back to pweApproveOtpFailed.
     */
    private boolean auto_otp_flag = false;
    /**
     * Progress value from 0 to 100, advanced by the worker thread in setCircularProgressBar and
     * read by the UI updates it posts.
     */
    int pStatus = 0;
    TextView textPStatus;

    private Handler otpHandler;
    /**
     * Countdown timer created in startOtpTimer. It is cancelled when it reaches zero, on any
     * failure message and by the popup's Close button.
     */
    private Timer otpTimer;
    private TimerTask otpTimerTask;
    /**
     * Script URL for auto-OTP. getOptJSString fetches its text in the background, and
     * importAutoOtpScript inserts it into the page as a script tag.
     */
    private String otp_js_url = "";

    /**
     * Regex applied to the SMS text; its last match becomes otp_code.
     */
    private String auto_otp_reg_ex = "";
    /**
     * "NA" means no consented SMS has arrived yet. onActivityResult replaces it with the message
     * body, which is what the poller in find_and_submit_otp waits for.
     */
    public String otp_message = "NA";
    /**
     * Stays "NA" until parsePWEOTP finds a regex match. Its length is compared with the field
     * count the page reports in pweApproveOtpStep2.
     */
    public String otp_code = "NA";

    private LinearLayout linear_copy_otp;
    /**
     * Set once by parsePWEOTP. Every finished page starts a new poller, but this flag makes the
     * script injection and the popup happen only one time.
     */
    public boolean import_script_called = false;

    private Button btn_confirm_otp, btn_close_otp_popup;

    /**
     * Created in openApproveOtpPopup and null until an OTP has been parsed, which is why the
     * dismiss calls check for null or catch.
     */
    public Dialog bottom_sheet_auto_otp;

    /**
     * Argument passed to pwe_submit_otp. It starts as "first_step_submit" and is replaced by the
     * step name the page returns in pweApproveOtpStep5, for example "second_step_submit" or
     * "completed".
     */
    private String otp_submit_current_step = "first_step_submit";
    private String pwe_otp_extra_data = "";
    /**
     * Result of the mode check against the extra data. It also decides whether onDestroy tries to
     * unregister the SMS receiver.
     */
    private boolean check_if_auto_otp = false;
    /**
     * Saved state kept from onCreate. When it is non-null, initViews restores the WebView from it
     * instead of reloading the form.
     */
    private Bundle instance_state = null;


    /**
     * Initializing the view element of the Payment Process Activity
     */
    private void initViews() {
        /**
         * Stop the session timer of the coupon screen, if it is running.
         */
        if (PWEStaticDataModel.topActivityCoup != null) {
            PWEStaticDataModel.topActivityCoup.stopSessionTimer();
        }

        webviewProcessPayment = findViewById(R.id.webview_process_payment);
        linear_test_env_notif_holder = findViewById(R.id.linear_test_notification_holder);

        // A separate MerchentPaymentInfoHandler is created here only to read the payment mode.
        // "test" shows the test-environment banner; any other value hides it.
        MerchentPaymentInfoHandler handler = new MerchentPaymentInfoHandler(PWEProcessPaymentActivity.this);
        if (handler.getPaymentMode().equals("test")) {
            linear_test_env_notif_holder.setVisibility(View.VISIBLE);
        } else {
            linear_test_env_notif_holder.setVisibility(View.GONE);
        }

        // The loader stays visible until stoploader runs from onPageFinished.
        pwe_page_loader = findViewById(R.id.process_payment_circular_progress_bar);
        PWELoaderAnimation pwe_page_loader_animation = PWELoaderFactory.create(PWEStaticDataModel.PWE_LOADER_STYLE);
        pwe_page_loader_animation.setColor(getResources().getColor(R.color.pwe_loader_color));
        pwe_page_loader.setIndeterminateDrawable(pwe_page_loader_animation);
        pwe_page_loader.setVisibility(View.VISIBLE);


        WebSettings web_settings_process_payment = webviewProcessPayment.getSettings();
        // JavaScript and DOM storage are needed: the bundled form reads its values through the
        // PwePayStatus bridge, and the OTP flow runs injected scripts.
        web_settings_process_payment.setJavaScriptEnabled(true);
        web_settings_process_payment.setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Blocks http subresources on https pages on API 21 and above, where this setting
            // exists.
            web_settings_process_payment.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        // Every page load goes to the network rather than to the WebView cache.
        web_settings_process_payment.setCacheMode(WebSettings.LOAD_NO_CACHE);
        web_settings_process_payment.setSupportMultipleWindows(false);
        web_settings_process_payment.setJavaScriptCanOpenWindowsAutomatically(true);

        // Uses a hardware layer on KitKat and above and a software layer on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webviewProcessPayment.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            webviewProcessPayment.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            web_settings_process_payment.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        // The client clears the card fields when the browser leaves the form page, hides the
        // loader and starts the OTP poller.
        PWEWebViewClient webClient = new PWEWebViewClient(this);
        webviewProcessPayment.setWebViewClient(webClient);

        // Making all the JS callback function from here, that will be called when user submit the from of Payment Bank Page.
        PWEPaymentStatus jsInterface = new PWEPaymentStatus(this, webviewProcessPayment);
        // Exposes the bridge to page JavaScript as PwePayStatus. The bundled form, the injected
        // OTP script and the try/catch wrappers in this class all call back through that name, so
        // it must stay the same.
        webviewProcessPayment.addJavascriptInterface(jsInterface, "PwePayStatus");

        // payinfoHandler must already exist here, which is why onCreate creates it before calling
        // initViews.
        if (payinfoHandler.getPaymentMode().equals("test")) {
            pwe_action = PWEStaticDataModel.REST_BASE_URL_TEST + "/webservice/submitInitiatePayment";
        } else {
            pwe_action = PWEStaticDataModel.REST_BASE_URL + "/webservice/submitInitiatePayment";
        }
        // The form HTML is read before the branch, even when a saved state is restored instead.
        String dataToBeLoad = getAutoSubmitFormFromAssets();

        // After a recreation, the saved WebView state brings back the page that was open instead
        // of submitting the form again.
        if (instance_state != null) {
            webviewProcessPayment.restoreState(instance_state);
        } else {
            // loadData gives the page a data: URL, which onPageStarted uses to tell the form page
            // apart from the gateway pages.
            webviewProcessPayment.loadData(dataToBeLoad, "text/html", "UTF-8");
        }
    }

    /**
     * Saves the WebView's navigation state into the bundle that onCreate later stores in
     * instance_state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Save the state of the WebView
        webviewProcessPayment.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Kept before super.onCreate so that initViews can choose between restoring and loading.
        instance_state = savedInstanceState;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pweprocess_payment);

        // Created first because the rest of onCreate, initViews and the lifecycle methods all read
        // through it.
        payinfoHandler = new MerchentPaymentInfoHandler(PWEProcessPaymentActivity.this);
        generalHelper = new PWEGeneralHelper(PWEProcessPaymentActivity.this);
        // Getting the intent
        Intent intent = getIntent();

        // Marks the transaction pending. It only becomes "completed" in sendResponseToMerchant or
        // onResponse.
        trxn_status = "pending";
        payinfoHandler.setPweLastTransactionStatus(trxn_status);

        txnTimeOutHandler = new PWEtxnTimoutPreference(PWEProcessPaymentActivity.this);

        // Resets the timeout flags for this new transaction. onPause and onResume then toggle the
        // minimise flag.
        txnTimeOutHandler.setIsTxnSessionExpire(false);
        txnTimeOutHandler.setIsMinimize(false);

        // Initializing the Toolbar object
        toolbar = findViewById(R.id.toolbar);

        // Setting the Toolbar to the super call's object.
        setSupportActionBar(toolbar);

        // Setting the style of Action bar, which will be reflected by the colors stored in the shared preference
        generalHelper.setPWEActionBar(getSupportActionBar(), false);

        // Setting the title of the Action Bar.
        generalHelper.setPWEActionBarTitle();
        PWEStaticDataModel.IS_APP_MINIMIZE = 0;

        // is_js_loaded_from_reader is also reset here, so a new payment starts on the script-tag
        // path.
        retry_cancel_count = 0;
        is_js_loaded_from_reader = false;

        // Get the list of coupons that the user has applied to this transaction
        selectedCouponIdList = intent.getStringArrayListExtra("selectedCouponIdList");
        // Initializing the list to empty string array list, if the list value is not received from the intent
        if (selectedCouponIdList == null) {
            // A single empty entry, so getSelectedCouponFromApp gives "[]" to the page, the same
            // as an empty list would.
            selectedCouponIdList = new ArrayList<String>();
            selectedCouponIdList.add("");
        }
        // Each extra is read inside try/catch and then null-checked, so an absent extra ends as ""
        // for the bridge. card_id and bank_code get only the try/catch and stay null when absent.
        try {
            access_key = intent.getStringExtra("access_key");
        } catch (Exception e) {
            access_key = "";
        }
        if (access_key == null) {
            access_key = "";
        }

        try {
            paymentoption = intent.getStringExtra("paymentoption");
        } catch (Exception e) {
            paymentoption = "";
        }
        if (paymentoption == null) {
            paymentoption = "";
        }

        try {
            bankname = intent.getStringExtra("bankname");
        } catch (Exception e) {
            bankname = "";
        }
        if (bankname == null) {
            bankname = "";
        }

        try {
            card_num = intent.getStringExtra("card_num");
        } catch (Exception e) {
            card_num = "";
        }
        if (card_num == null) {
            card_num = "";
        }

        try {
            name_on_card = intent.getStringExtra("name_on_card");
        } catch (Exception e) {
            name_on_card = "";
        }
        if (name_on_card == null) {
            name_on_card = "";
        }

        try {
            cardType = intent.getStringExtra("cardType");
        } catch (Exception e) {
            cardType = "";
        }
        if (cardType == null) {
            cardType = "";
        }

        try {
            exp_date = intent.getStringExtra("exp_date");
        } catch (Exception e) {
            exp_date = "";
        }
        if (exp_date == null) {
            exp_date = "";
        }
        // The CVV checkbox flag defaults to "off" rather than "". getCheckBoxDebitFromAPP returns
        // "off" when the extra is absent.
        try {
            is_cvv_param = intent.getStringExtra("iscvv");
        } catch (Exception e) {
            is_cvv_param = "off";
        }
        if (is_cvv_param == null) {
            is_cvv_param = "off";
        }

        try {
            save_card_flag = intent.getStringExtra("flag_save_card");
        } catch (Exception e) {
            save_card_flag = "";
        }

        // Defaults to 0 when the caller did not pass the flag.
        ismobile = intent.getIntExtra("ismobile", 0);

        // Fixed literal values, returned unchanged by getUserAgentFromApp and getDeviceFromApp.
        userAgent = "userAgent";
        device = "device";
        if (save_card_flag == null) {
            save_card_flag = "";
        }

        try {
            card_id = intent.getStringExtra("card_id");
        } catch (Exception e) {
            card_id = "";
        }

        try {
            saved_card_cvv = intent.getStringExtra("saved_card_cvv");
        } catch (Exception e) {
            saved_card_cvv = "";
        }
        if (saved_card_cvv == null) {
            saved_card_cvv = "";
        }

        try {
            emibank = intent.getStringExtra("emi_bank");
        } catch (Exception e) {
            emibank = "";
        }
        if (emibank == null) {
            emibank = "";
        }

        try {
            emiid = intent.getStringExtra("emi_id");
        } catch (Exception e) {
            emiid = "";
        }
        if (emiid == null) {
            emiid = "";
        }

        try {
            otherbankname = intent.getStringExtra("otherbankname");
        } catch (Exception e) {
            otherbankname = "";
        }
        if (otherbankname == null) {
            otherbankname = "";
        }

        try {
            cvv_string = intent.getStringExtra("cvv");
        } catch (Exception e) {
            cvv_string = "";
        }
        if (cvv_string == null) {
            cvv_string = "";
        }

        try {
            emi_dict = intent.getStringExtra("emi_dict");
        } catch (Exception e) {
            emi_dict = "";
        }
        if (emi_dict == null) {
            emi_dict = "";
        }

        try {
            bank_code = intent.getStringExtra("bankCode");
        } catch (Exception e) {
            bank_code = "";
        }


        // The script URL is passed through generalHelper.validateJS before use. An empty result
        // switches auto-OTP off in the check below.
        otp_js_url = generalHelper.validateJS(payinfoHandler.getAutoOtpJURL());
        auto_otp_reg_ex = payinfoHandler.getAutoOtpRegEx();
        pwe_otp_extra_data = payinfoHandler.getAutoOtpExtraData();
        // Decides from the extra data, the payment option and the bank code whether auto-OTP
        // applies to this payment.
        check_if_auto_otp = generalHelper.checkAutoOtpEnableForMode(pwe_otp_extra_data, paymentoption, bank_code);
        coupon_code = payinfoHandler.getAppliedDiscountCouponCode();


        // With a 15-second countdown and a check point of 8, the popup shows 15 down to 9 before
        // asking the page whether the OTP is still present. The submit happens on the tick after
        // 1, about 15 seconds after the countdown starts.
        otp_received_flag = false;
        otp_rem_timer_count = 15;
        check_otp_existance_break_count=8;

        // Cookies are cleared before the form loads, so the gateway session starts without earlier
        // cookies.
        removeCookies();
        initViews();

        //check the merchant has responded for enable auto otp.
        if (!otp_js_url.equals("") && !auto_otp_reg_ex.equals("") && check_if_auto_otp) {
            // The flag must be set before the page finishes, so that onPageFinished starts the
            // poller. The script text is fetched in the background now, so importAutoOtpScript2
            // can use it if the script tag later fails to load.
            auto_otp_flag = true;
            otp_submit_current_step = "first_step_submit";
            new getOptJSString().execute();
            // Starts the SMS User Consent request; a failure of that request switches
            // auto_otp_flag back off.
            initializePWEOtp();
        }
    }


    /**
     * Polls once a second until an SMS has been consented. The first poll that sees otp_message
     * set and no script imported yet parses it and stops. A poll that finds import_script_called
     * already set, or the activity destroyed, simply stops. Each finished page load starts its own
     * poller, so several can run at once until one of them takes the SMS.
     */
    private void find_and_submit_otp() {
        // Create a new Handler instance
        final Handler ChekkOtpFieldhandler = new Handler();
        // java.util.Timer runs its task on a background thread. Each tick is therefore posted to
        // ChekkOtpFieldhandler, created on the calling main thread, before any state is read.
        final Timer CheckOtpFieldTimer = new Timer();
        // Create a new TimerTask
        CheckOtpFieldTimer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                // Post a runnable to the handler
                ChekkOtpFieldhandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!otp_message.equals("NA") && !import_script_called) {
                            parsePWEOTP();
                            // The timer is cancelled after one parse attempt, whether or not the
                            // regex matched.
                            CheckOtpFieldTimer.cancel();
                        } else if (import_script_called || isDestroyed()) {
                            // Another page load's timer took the OTP, or the screen is gone
                            CheckOtpFieldTimer.cancel();
                        }
                    }
                });
            }

        }, 0, 1000); // Schedule the timer to run every 1 second

    }

    /**
     * Switches the popup text and buttons to a state. "READY" shows the OTP before filling.
     * "PROCEED" shows the countdown, the bar and a Confirm button once fields were found. Any
     * other value gives the manual-copy state. The popup views must already be inflated by
     * openApproveOtpPopup; the work is posted to the UI thread because bridge callbacks call this
     * method from another thread.
     */
    private void initializeOTPView(String pweOtpStatus) {
        if (pweOtpStatus.equals("READY")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tv_time_to_submit_otp.setText("Submitting the OTP, Please wait....");
                    otpProgressBarHolder.setVisibility(View.GONE);
                    textPStatus.setVisibility(View.GONE);
                    btn_confirm_otp.setVisibility(View.GONE);
                    btn_close_otp_popup.setText("Close");
                    btn_close_otp_popup.setVisibility(View.VISIBLE);
                }
            });
        } else if (pweOtpStatus.equals("PROCEED")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tv_time_to_submit_otp.setText("Submitting the OTP, Please wait....");
                    otpProgressBarHolder.setVisibility(View.VISIBLE);
                    textPStatus.setVisibility(View.VISIBLE);
                    btn_confirm_otp.setVisibility(View.VISIBLE);
                    btn_close_otp_popup.setText("Cancel");
                    btn_close_otp_popup.setVisibility(View.VISIBLE);
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tv_time_to_submit_otp.setText("Copy OTP and close the popup.");
                    otpProgressBarHolder.setVisibility(View.GONE);
                    textPStatus.setVisibility(View.GONE);
                    btn_confirm_otp.setVisibility(View.GONE);
                    btn_close_otp_popup.setText("Close");
                    btn_close_otp_popup.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Turns a failure stage into a user message and leaves the popup in its manual-copy state with
     * only Close, after stopping the countdown. FIRST to THIRD mean the OTP could not be filled,
     * FOUR to SIXTH that it could not be submitted, and SEVENTH that the second submit step
     * failed. Any other string shows "Copy OTP". A null flag throws on equals, and the catch then
     * closes the popup.
     */
    private void pweApproveOtpFailed(String flag) {
        try {
            String show_msg = flag;
            if (flag.equals("FIRST") || flag.equals("SECOND") || flag.equals("THIRD")) {
                show_msg = "Sorry,  we are unable to fill OTP, Copy OTP and Submit.";
            } else if (flag.equals("FOUR") || flag.equals("FIVE") || flag.equals("SIXTH")) {
                show_msg = "Sorry,  we are unable to submit OTP, Copy OTP and Submit.";
            } else if (flag.equals("SEVENTH")) {
                show_msg = "Sorry,  We are unable to submit OTP, Submit manually";
            } else {
                show_msg = "Copy OTP";
            }
            String finalMessage = show_msg;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Cancelling here stops the countdown from submitting automatically after a
                    // failure.
                    if (otpTimer != null) {
                        otpTimer.cancel();
                    }
                    tv_time_to_submit_otp.setText(finalMessage);
                    otpProgressBarHolder.setVisibility(View.GONE);
                    textPStatus.setVisibility(View.GONE);
                    btn_confirm_otp.setVisibility(View.GONE);
                    btn_close_otp_popup.setText("Close");
                    btn_close_otp_popup.setVisibility(View.VISIBLE);
                }
            });
        } catch (Exception e) {
            dismissAutoOtpSheet();
        }
    }

    /**
     * Asks the injected script to look for the OTP submit control; the page answers through
     * pweApproveOtpStep4. A thrown error is routed to pweExceptionFound, which turns auto-OTP off.
     */
    private void findOTPSubmitField() {
        try {
            webviewProcessPayment.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        String valueToEvaluate = "try{ pwe_find_submit_field(); } catch(error){ PwePayStatus.pweExceptionFound(error);};";
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            webviewProcessPayment.evaluateJavascript(valueToEvaluate, new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String s) {
                                }
                            });
                        } else {
                            // evaluateJavascript does not exist before KitKat, so the snippet is
                            // passed to loadUrl instead.
                            webviewProcessPayment.loadUrl(valueToEvaluate);
                        }
                    } catch (Exception e) {

                    }
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Can be called before the popup exists: a null sheet is skipped, and any exception from
     * dismissing is swallowed.
     */
    public void dismissAutoOtpSheet() {
        try {
            if (bottom_sheet_auto_otp != null) {
                bottom_sheet_auto_otp.dismiss();
            }
        } catch (Exception e) {

        }
    }


    /**
     * Starts a one-second countdown shown in the popup. Each tick shows the remaining seconds and
     * decrements the count. When the count reaches the check value, it asks the page whether the
     * OTP is still present. At zero it submits the OTP if auto-OTP is still on, then cancels
     * itself. With the onCreate values, 15 is shown first, the check fires after 9 is shown, and
     * the submit runs about 15 seconds after the start.
     */
    private void startOtpTimer() {
        try {
            otpHandler = new Handler();
            otpTimer = new Timer();
            otpTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // Each tick ends in runOnUiThread, so the views are always updated on the main
                    // thread, whichever thread otpHandler belongs to.
                    otpHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (otp_rem_timer_count > 0) {
                                        String msg = "OTP will be submitted automatically in <b>" + otp_rem_timer_count + "s</b> ";
                                        // Html.fromHtml renders the seconds value in bold.
                                        tv_time_to_submit_otp.setText(Html.fromHtml(msg));
                                        textPStatus.setText(otp_rem_timer_count + "s\nLeft");
                                        otp_rem_timer_count--;

                                        // An equality test, so the check runs exactly once: on the
                                        // tick that brings the count down to
                                        // check_otp_existance_break_count.
                                        if(otp_rem_timer_count==check_otp_existance_break_count){
                                            checkExistanceOfOTP();
                                        }
                                    } else {
                                        // If a failure has already turned auto_otp_flag off, the
                                        // countdown ends without submitting.
                                        if (auto_otp_flag) {
                                            submitPWEOTP();
                                        }
                                        otpTimer.cancel();
                                    }
                                }
                            });

                        }
                    });
                }
            };
            otpTimer.scheduleAtFixedRate(otpTimerTask, 0, 1000);
        } catch (Exception e) {
            dismissAutoOtpSheet();
        }

    }

    // Check if the otp exists in the webview field or not
    private void checkExistanceOfOTP(){
        // Posted to the WebView so evaluateJavascript runs on the main thread. The page replies
        // through pweOtpExistsSign.
        webviewProcessPayment.post(new Runnable() {
            @Override
            public void run() {
                try {
                    String pwe_check_for_otp_field_but_js = "try { pwe_check_otp_exists_in_field(); } catch(error){ PwePayStatus.pweExceptionFound(error);};";
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        webviewProcessPayment.evaluateJavascript(pwe_check_for_otp_field_but_js, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                            }
                        });
                    } else {
                        webviewProcessPayment.loadUrl(pwe_check_for_otp_field_but_js);
                    }
                } catch (Exception e) {
                }

            }
        });
    }

    /**
     * Passes the parsed OTP to the injected script's pwe_fill_otp as a single-quoted JavaScript
     * string. The next step of the chain is pweApproveOtpStep3.
     */
    private void pweFillOtp(String otp) {
        String pwe_fill_otp_js = "try { pwe_fill_otp('" + otp + "'); } catch(error){ PwePayStatus.pweExceptionFound(error);};";
        webviewProcessPayment.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        webviewProcessPayment.evaluateJavascript(pwe_fill_otp_js, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                            }
                        });
                    } else {
                        webviewProcessPayment.loadUrl(pwe_fill_otp_js);
                    }
                } catch (Exception e) {
                }

            }
        });
    }

    /**
     * Animates the popup's circular bar from pStatus up to 100 on a worker thread, one point every
     * 170 ms, so a full run from 0 takes about 17 seconds. mProgress comes from
     * openApproveOtpPopup, so the popup must already be open.
     */
    void setCircularProgressBar() {
        Drawable drawable = getResources().getDrawable(R.drawable.pwe_custom_progressbar);
        mProgress.setProgress(0);   // Main Progress
        mProgress.setSecondaryProgress(100); // Secondary Progress
        mProgress.setMax(100); // Maximum Progress
        mProgress.setProgressDrawable(drawable);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The worker thread advances pStatus and posts each value through handler, so the
                // view itself is updated on the main thread.
                while (pStatus < 100) {
                    pStatus += 1;

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            mProgress.setProgress(pStatus);
                        }
                    });
                    // Just to display the progress slowly
                    try {
                        Thread.sleep(170);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Builds and shows the bottom sheet for the parsed OTP. It holds the code, a countdown text,
     * the circular bar, a Confirm button that submits at once, a Close/Cancel button that stops
     * the countdown and closes, and a copy row that puts the code on the clipboard. It starts in
     * the "READY" state, and later bridge steps switch it. Any exception while building is only
     * logged.
     */
    public void openApproveOtpPopup(String str_otp) {
        try {
            View view = getLayoutInflater().inflate(R.layout.bottom_sheet_approve_otp, null);
            bottom_sheet_auto_otp = new Dialog(PWEProcessPaymentActivity.this, R.style.MaterialDialogSheet);
            bottom_sheet_auto_otp.setContentView(view);
            bottom_sheet_auto_otp.setCancelable(true);
            // The sheet spans the full width, wraps its height and is pinned to the bottom below.
            bottom_sheet_auto_otp.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            btn_confirm_otp = view.findViewById(R.id.btn_confirm_otp);
            btn_close_otp_popup = view.findViewById(R.id.btn_close_otp_popup);
            linear_copy_otp = view.findViewById(R.id.copy_otp_close_popup);
            PWELoaderAnimation pweLoaderAnimation = PWELoaderFactory.create(PWEStaticDataModel.PWE_LOADER_STYLE);
            pweLoaderAnimation.setColor(getResources().getColor(R.color.pwe_loader_color));


            tv_bank_otp = view.findViewById(R.id.txt_bnk_otp);
            tv_bank_otp.setText(str_otp);

            tv_time_to_submit_otp = view.findViewById(R.id.txt_rem_submit_time);
            otpProgressBarHolder = view.findViewById(R.id.progress_bar_holder);
            mProgress = view.findViewById(R.id.circularProgressbar);
            textPStatus = view.findViewById(R.id.textPStatus);

            bottom_sheet_auto_otp.getWindow().setGravity(Gravity.BOTTOM);
            // This overrides the setCancelable(true) above, so the sheet closes only through its
            // own buttons.
            bottom_sheet_auto_otp.setCancelable(false);

            initializeOTPView("READY");

            btn_confirm_otp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Submits straight away with the current step while auto-OTP is on, then
                    // closes the sheet.
                    if (auto_otp_flag) {
                        submitPWEOTP();
                    }
                    dismissAutoOtpSheet();
                }
            });

            btn_close_otp_popup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Stops the countdown first, so closing the sheet also prevents the
                        // automatic submit.
                        if (otpTimer != null) {
                            otpTimer.cancel();
                        }

                        dismissAutoOtpSheet();

                    } catch (Exception e) {

                    }

                }
            });

            linear_copy_otp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    // Copies the code given to this method, so the copied value stays the same
                    // even if otp_code changes later.
                    ClipData clipData = ClipData.newPlainText("Copy", "" + str_otp);
                    clipboardManager.setPrimaryClip(clipData);
                    generalHelper.showPweToast("OTP Copied");
                }
            });
            bottom_sheet_auto_otp.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Remove cookies from the phone, so as to start fresh transaction.
     */
    public void removeCookies() {
        // CookieManager is the process-wide WebView cookie store, so this clears cookies for every
        // WebView in the app, not only this one.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
    }


    /**
     * Returns the PWECallerActivity with the result code and result, that the payment is failed.
     */
    public void backToPaymentOptions() {
        // Used when the gateway reports a card validation error. The caller gets RESULT_CANCELED
        // with result "invalid_input_data" and no payment_response extra.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("result", "invalid_input_data");
        setResult(RESULT_CANCELED, returnIntent);
        finish();
    }


    /**
     * This method is overridden to catch the onPressed Back Event from the user.
     */
    public void onBackPressed() {
        // Back never leaves directly. The user must confirm in showStopTransactionDialog, which
        // then reports a cancel to the caller.
        showStopTransactionDialog();
    }


    /**
     * Receives the message of the SMS consent screen, otherwise passes the result of the started
     * activity back to the caller and finishes.
     *
     * @param requestCode
     * @param responseCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent data) {
        // SMS_CONSENT_REQUEST stores the consented SMS body for the poller. Any other request code
        // copies its result code and data to this activity's result and finishes.
        switch (requestCode) {
            case SMS_CONSENT_REQUEST:
                try {
                    // Only the first approved SMS is taken, and only while auto-OTP is on. A
                    // denied consent leaves otp_message at "NA", so the poller keeps waiting.
                    if (auto_otp_flag && responseCode == RESULT_OK && !otp_received_flag) {
                        otp_received_flag = true;
                        otp_message = data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
                    }
                } catch (Exception e) {

                }

                break;
            case 100:
                try {
                    setResult(responseCode, data);
                    finish();
                } catch (Exception e) {

                }
                // falls through
            default:
                setResult(responseCode, data);
                finish();
        }
    }


    @Override
    protected void onResume() {
        // Clears the minimise flag on return. onPause sets it, so txnTimeOutHandler can tell
        // whether the screen is in the background.
        txnTimeOutHandler.setIsMinimize(false);
        payinfoHandler.setAppSwipeFlag(true);
        super.onResume();
    }

    @Override
    protected void onPause() {
        // The status is saved every time the screen leaves the foreground. It reads "pending" if
        // the user leaves mid-payment and "completed" after a result.
        payinfoHandler.setPweLastTransactionStatus(trxn_status);
        txnTimeOutHandler.setIsMinimize(true);
        super.onPause();
    }

    /**
     * Call when the page loading is finished.
     */
    public void stoploader() {
        // Called from onPageFinished, on the main thread.
        pwe_page_loader.setVisibility(View.GONE);
    }

    /**
     * AlertDialog, when the user press on the back button from the Payment Activity, this function is called
     */
    private void showStopTransactionDialog() {

        // Neither an outside touch nor Back closes this dialog, so one of its two buttons must be
        // chosen.
        AlertDialog.Builder builder = new AlertDialog.Builder(PWEProcessPaymentActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        builder.setCancelable(false);
        builder.setMessage("Do you really want to stop the transaction ?").setPositiveButton
                ("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        //Yes button clicked
                        setCancelResult();
                        dialog.dismiss();
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //No button clicked
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Called when the user stops the transaction from the Payment Page.
     * Here we are sending the payment failed in the payment_response.
     */
    private void setCancelResult() {
        // Reports a user cancel with result "bank_back_pressed" and RESULT_CANCELED, plus a JSON
        // object whose error key holds BANK_BACK_PRESSED_STR. A JSONException from put is only
        // logged, which leaves "{}" as the payment_response.
        JSONObject error = new JSONObject();
        try {
            error.put("error", PWEStaticDataModel.BANK_BACK_PRESSED_STR);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendResponseToMerchant("bank_back_pressed", error.toString(), RESULT_CANCELED);
    }

    void initializePWEOtp() {
        try {
            // Starts the SMS User Consent API with a null sender, so an SMS from any sender can
            // trigger the consent prompt. The receiver is registered only after the request
            // succeeds. A failed request, or an exception while starting it, turns auto-OTP off.
            SmsRetrieverClient client = SmsRetriever.getClient(this);
            Task<Void> task = client.startSmsUserConsent(null);

            // Listen for user consent
            task.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    try {
                        IntentFilter intentFilter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
                        registerReceiver(smsVerificationReceiver, intentFilter);
                    } catch (Exception | Error e) {
                    }
                }
            });

            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {
                    auto_otp_flag = false;
                }
            });

        } catch (Exception e) {
            auto_otp_flag = false;
        }
    }

    /**
     * Single exit for a finished payment. It marks the transaction "completed" so that onPause and
     * onDestroy persist it, puts the result tag and the payment_response text on the result
     * Intent, and finishes with the given code.
     */
    private void sendResponseToMerchant(String result, String pay_resp, int result_status) {
        /*put the code to send response to application module from here. */
        trxn_status = "completed";
        Intent intent = new Intent();
        intent.putExtra("result", result);
        intent.putExtra("payment_response", pay_resp);
        setResult(result_status, intent);
        finish();
    }

    /**
     * Called when we get the failed response from Payment Gateway.
     * Here we are sending the appropriate payment error message into the payment_response.
     *
     * @param error_title
     * @param error_description
     * @param result
     */
    private void sendFailedResponseMerchant(String error_title, String error_description, String result) {
        // Builds {"error": title, "error_msg": description} as the payment_response, which is
        // always reported with RESULT_CANCELED.
        JSONObject error = new JSONObject();
        try {
            error.put("error", error_title);
            error.put("error_msg", error_description);
        } catch (JSONException e) {

        }

        sendResponseToMerchant(result, error.toString(), RESULT_CANCELED);
    }

    /**
     * Shows a non-cancellable dialog with the gateway's title and description. Only its OK button
     * leads on, reporting the failure with the given result tag through
     * sendFailedResponseMerchant. onResponse calls it on the main thread.
     */
    public void showErrorDialog(final String err_title, final String err_desc, final String result) {

        AlertDialog.Builder dBuilder = new AlertDialog.Builder(PWEProcessPaymentActivity.this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.pwe_error_dialog, null);
        dBuilder.setView(layout);
        dBuilder.setCancelable(false);

        TextView text_error_title = layout.findViewById(R.id.text_error_title);
        TextView text_error_desc = layout.findViewById(R.id.text_error_desc);
        Button btn_alert_ok = layout.findViewById(R.id.btn_alert_ok);

        // The dialog is shown before the texts are set. The views were inflated above, so setting
        // them afterwards still updates the visible dialog.
        final AlertDialog alertDialog = dBuilder.create();
        alertDialog.show();


        text_error_title.setText(err_title);
        text_error_desc.setText(err_desc);

        btn_alert_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFailedResponseMerchant(err_title, err_desc, result);
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Called on the destroy phase of this activity, so setting all the preference related to the payment status.
     */
    @Override
    protected void onDestroy() {
        // Persists the final status and clears the swipe flag before teardown.
        payinfoHandler.setPweLastTransactionStatus(trxn_status);
        payinfoHandler.setAppSwipeFlag(false);
        super.onDestroy();
        try {
            // The receiver is unregistered only when auto-OTP was checked. The catch covers a
            // receiver that was never registered and a sheet that was never created.
            if (check_if_auto_otp)
                unregisterReceiver(smsVerificationReceiver);
            bottom_sheet_auto_otp.dismiss();
        } catch (Exception e) {
        }
    }

    // Creating the instance of the BroadcastReceiver
    // It receives the SMS retriever broadcast and asks the user for consent to read the OTP message
    public BroadcastReceiver smsVerificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the SMS retriever broadcast registered in initializePWEOtp. On a SUCCESS
            // status, and only before an SMS has been accepted, it launches the consent intent
            // carried in the extras, so the user can allow that one message to be read. The answer
            // comes back in onActivityResult. Other status codes, such as a timeout, are ignored.
            if (auto_otp_flag) {
                try {
                    if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                        Bundle extras = intent.getExtras();
                        Status smsRetrieverStatus = (Status) extras.get(SmsRetriever.EXTRA_STATUS);

                        switch (smsRetrieverStatus.getStatusCode()) {
                            case CommonStatusCodes.SUCCESS:
                                // Get consent intent
                                if (!otp_received_flag) {
                                    Intent consentIntent = extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT);
                                    try {
                                        // A missing consent activity is ignored, and the OTP then
                                        // has to be typed by the user.
                                        startActivityForResult(consentIntent, SMS_CONSENT_REQUEST);
                                    } catch (ActivityNotFoundException e) {
                                    }
                                }
                                break;
                        }
                    }
                } catch (Exception e) {

                }
            }
        }
    };

    /**
     * Extracts the OTP from the consented SMS and starts the in-page flow. With no match, otp_code
     * stays "NA", and neither the script nor the popup is started.
     */
    private void parsePWEOTP() {
        try {
            // A single replace pass turns each pair of spaces into one, so a run of three spaces
            // becomes two, not one.
            otp_message = otp_message.replace("  ", " ");
            Pattern pattern = Pattern.compile(auto_otp_reg_ex);
            Matcher matcher = pattern.matcher(otp_message);

            // Every match overwrites otp_code, so the last one wins. With a six-digit regex and
            // the text "123456 is your OTP, ref 987654", otp_code becomes "987654".
            while (matcher.find()) {
                otp_code = matcher.group(0);
            }

            // The script is injected before the popup opens, but its load callbacks arrive later
            // through the bridge, by which time the popup views exist for the following steps.
            if (!otp_code.equals("NA") && !import_script_called) {
                import_script_called = true;
                importAutoOtpScript();
                openApproveOtpPopup(otp_code);
            }

        } catch (Exception e) {
        }
    }

    /**
     * Runs the injected script's pwe_submit_otp with the current step name. The page reports the
     * outcome and the next step through pweApproveOtpStep5.
     */
    private void submitPWEOTP() {
        try {
            webviewProcessPayment.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The step name is read when the runnable runs, not when submitPWEOTP is
                        // called.
                        String js_to_submit_otp = "try { pwe_submit_otp('" + otp_submit_current_step + "'); } catch(error){ PwePayStatus.pweExceptionFound(error);};";
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            webviewProcessPayment.evaluateJavascript(js_to_submit_otp, new ValueCallback<String>() {
                                @Override
                                public void onReceiveValue(String s) {
                                }
                            });
                        } else {
                            webviewProcessPayment.loadUrl(js_to_submit_otp);
                        }
                    } catch (Exception e) {
                    }
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * In this webclient Class, we are overriding the onPageFinished method, that will be called when the loading of the Payment Page
     * is finished, and in that method we are calling the stoploader function.
     */
    private class PWEWebViewClient extends WebViewClient {
        AppCompatActivity activity;
        /**
         * The last URL passed to shouldOverrideUrlLoading.
         */
        private String url = "";

        public PWEWebViewClient(AppCompatActivity context) {
            activity = context;
        }

        /**
         * Returning false lets the WebView load every URL itself. If a new navigation starts
         * before the current page finishes, isRedirected stays set and keeps the loader visible
         * for that page; the next onPageStarted resets it.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            this.url = url;
            isRedirected = true;
            return false;
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // Reset the redirect flag
            isRedirected = false;
            // The card data is for the kit's own form page only: the pages it leads to get none of it
            if (!url.startsWith("data:")) {
                // For example, a card number passed in the Intent is returned by getCardNumFromApp
                // while the form page loads, and "" once the browser moves on to the gateway.
                access_key = card_num = name_on_card = exp_date = cvv_string = saved_card_cvv = "";
            }
        }

        public void onPageFinished(WebView view, String url) {
            if (!isRedirected) {//Only when the page is fully loaded
                stoploader();
            }
            super.onPageFinished(view, url);
            // Every finished page, including each gateway page, starts a new poller;
            // import_script_called limits the OTP handling to one run.
            if (auto_otp_flag) {
                find_and_submit_otp();
            }
        }
    }

    /**
     * Reads assets/pwe-auto-submit.html into one string for loadData. Lines are joined without
     * line breaks, and an IOException is logged, returning whatever was read so far, possibly "".
     */
    private String getAutoSubmitFormFromAssets() {
        String returnString = "";
        try {
            InputStream input = getAssets().open("pwe-auto-submit.html");

            // Read all the text of the asset file
            BufferedReader in = new BufferedReader(new InputStreamReader(input));
            String line;
            while ((line = in.readLine()) != null) {
                returnString += line;
            }
            in.close();

        } catch (IOException e) {
            e.printStackTrace();
        }

        return returnString;
    }

    /**
     * Text of the OTP script fetched by getOptJSString. It stays "" until the fetch ends, or if
     * the fetch fails, and importAutoOtpScript2 uses it.
     */
    public String javascriptString = "";
    /**
     * Set when the script runs from the downloaded text instead of a script tag, so that
     * pweSrptLoaded knows it must start the field check itself.
     */
    private boolean is_js_loaded_from_reader = false;

    /**
     * Downloads the OTP script from otp_js_url on a background thread, so it can be evaluated
     * directly if the page cannot load it as a script tag. Lines are kept with "\n", any failure
     * is logged, and the text read so far is stored in javascriptString.
     */
    public class getOptJSString extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
        }

        protected String doInBackground(String... urls) {
            StringBuilder sb = new StringBuilder();

            try {
                // onCreate only starts this task after checking that otp_js_url is not empty.
                URL scriptUrl = new URL(otp_js_url);
                URLConnection connection = scriptUrl.openConnection();
                try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                    String inputLine;


                    while ((inputLine = in.readLine()) != null)
                        sb.append(inputLine + "\n");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Written from the background thread. importAutoOtpScript2 reads whatever value is
            // there when it runs.
            javascriptString = sb.toString();
            return null;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Appends a script element pointing at otp_js_url to the current page. It runs on the main
     * thread, because parsePWEOTP is reached from the poller's handler.
     */
    private void importAutoOtpScript() {
        String raw_jquery_to_append = "javascript:";
        String raw_jquery_to_append_1 = "var otpjs = document.createElement(\"script\");";
        String raw_jquery_to_append_2 = "otpjs.src='" + otp_js_url + "';";
        // The onload and onerror hooks are how the page tells the activity whether the tag loaded.
        // OTPPWEJsNotLoaded starts the fallback through importAutoOtpScript2.
        String raw_jquery_to_append_3 = "otpjs.onload=function(){PwePayStatus.OTPPWEJsLoaded();};";
        String raw_jquery_to_append_4 = "otpjs.onerror=function(){PwePayStatus.OTPPWEJsNotLoaded();};";
        String raw_jquery_to_append_5 = "document.body.appendChild(otpjs);";
        raw_jquery_to_append = raw_jquery_to_append + raw_jquery_to_append_1 + raw_jquery_to_append_2 + raw_jquery_to_append_3 + raw_jquery_to_append_4 + raw_jquery_to_append_5;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webviewProcessPayment.evaluateJavascript(raw_jquery_to_append, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                }
            });
        } else {
            webviewProcessPayment.loadUrl(raw_jquery_to_append);
        }
    }

    /**
     * Fallback when the script tag failed: it evaluates the text fetched earlier directly in the
     * page. When the script then announces itself through pweSrptLoaded, loadedPweJsFromFile
     * starts the field check. The work is posted to the UI thread, since OTPPWEJsNotLoaded arrives
     * on the bridge thread.
     */
    private void importAutoOtpScript2() {
        final String raw_jquery_to_append = "javascript:" + javascriptString;
        // Set before posting, so it is already true when the evaluated script calls pweSrptLoaded.
        is_js_loaded_from_reader = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webviewProcessPayment.evaluateJavascript(raw_jquery_to_append, new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                        }
                    });
                } else {
                    webviewProcessPayment.loadUrl(raw_jquery_to_append);
                }
            }
        });
    }

    /**
     * The same field check as OTPPWEJsLoaded, used on the fallback path. It calls
     * pwe_check_for_otp_field with the payment option, the bank code and the extra data, and the
     * page answers through pweApproveOtpStep2.
     */
    public void loadedPweJsFromFile() {
        String pwe_check_for_otp_field_js = "try { pwe_check_for_otp_field('" + paymentoption + "', '" + bank_code + "', '" + pwe_otp_extra_data + "'); } catch(error){ PwePayStatus.pweExceptionFound(error);};";
        webviewProcessPayment.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        webviewProcessPayment.evaluateJavascript(pwe_check_for_otp_field_js, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                            }
                        });
                    } else {
                        webviewProcessPayment.loadUrl(pwe_check_for_otp_field_js);
                    }
                } catch (Exception e) {
                }

            }
        });
    }

    /**
     * The object registered as PwePayStatus. Its getters give the bundled form the values onCreate
     * copied, and onResponse receives the gateway's final JSON. The remaining methods are the
     * callbacks of the auto-OTP chain: script loaded, field count (step 2), fill result (step 3),
     * submit control found (step 4), submit result (step 5) and OTP presence. JavaScript interface
     * methods run on the WebView's bridge thread, not on the main thread.
     */
    public class PWEPaymentStatus {
        private AppCompatActivity activityPWE = null;

        public PWEPaymentStatus(AppCompatActivity context) {
            activityPWE = context;
        }

        /**
         * The webview argument is not kept; the methods use the activity's webviewProcessPayment.
         */
        public PWEPaymentStatus(AppCompatActivity context, WebView webview) {
            activityPWE = context;
        }

        /**
         * Turns the gateway's JSON into the activity result. Flag "1" is a failure: error_status
         * "cardvalidation" returns to the payment options, and anything else shows the error
         * dialog with msg and msg_desc or their defaults. Otherwise, status "success" reports
         * payment_successfull with RESULT_OK, and any other status reports payment_failed with
         * RESULT_CANCELED, both passing the raw JSON. A response without flag is only logged, and
         * no result is set.
         */
        @JavascriptInterface
        public void onResponse(String json_response) {

            AppCompatActivity activity = activityPWE;
            // The status is marked completed and saved before parsing, so even an unparsable
            // response leaves "completed" stored.
            trxn_status = "completed";
            payinfoHandler.setPweLastTransactionStatus(trxn_status);
            try {
                JSONObject jsonObject = new JSONObject(json_response);
                final String error_status = jsonObject.getString("flag");

                // Dialogs, setResult and finish must run on the main thread, and this method is
                // running on the bridge thread.
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        if (error_status.equals("1")) {

                            // If the flag is 1, means the payment is failed
                            try {
                                String err_status = jsonObject.getString("error_status");

                                String err_title = jsonObject.optString("msg", "Transaction failed");
                                String err_desc = jsonObject.optString("msg_desc", PWEStaticDataModel.ERROR_DESC_STR);
                                if (err_status.equals("cardvalidation")) {
                                    backToPaymentOptions();
                                } else {
                                    showErrorDialog(err_title, err_desc, "trxn_not_allowed");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } else {
                            // Otherwise the status tells whether the payment is successful.
                            String status_result = "";
                            try {
                                // A missing status key leaves "", which reports payment_failed.
                                status_result = jsonObject.getString("status");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (status_result.equals("success")) {
                                sendResponseToMerchant("payment_successfull", json_response, RESULT_OK);
                            } else {
                                sendResponseToMerchant("payment_failed", json_response, RESULT_CANCELED);
                            }

                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @JavascriptInterface
        public String getPweAction() {
            // The bundled form reads this as the address it submits to.
            return pwe_action;
        }

        /**
         * Called by the script tag's onload. While auto-OTP is on, it asks the page to look for
         * the OTP input fields, and the answer arrives in pweApproveOtpStep2. Otherwise the popup
         * falls back to manual copy.
         */
        @JavascriptInterface
        public void OTPPWEJsLoaded() {
            if (auto_otp_flag) {
                String pwe_check_for_otp_field_js = "try { pwe_check_for_otp_field('" + paymentoption + "', '" + bank_code + "', '" + pwe_otp_extra_data + "'); } catch(error){ PwePayStatus.pweExceptionFound(error);};";
                webviewProcessPayment.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                webviewProcessPayment.evaluateJavascript(pwe_check_for_otp_field_js, new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String s) {
                                    }
                                });
                            } else {
                                webviewProcessPayment.loadUrl(pwe_check_for_otp_field_js);
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            } else {
                pweApproveOtpFailed("FIRST");
            }

        }

        /**
         * Called by the script tag's onerror. While auto-OTP is on, it switches to the downloaded
         * text through importAutoOtpScript2.
         */
        @JavascriptInterface
        public void OTPPWEJsNotLoaded() {
            if (auto_otp_flag) {
                importAutoOtpScript2();
            } else {
                pweApproveOtpFailed("FIRST");
            }
        }

        /**
         * Returns "" once any non-data page has started, because onPageStarted clears it.
         */
        @JavascriptInterface
        public String getAccessKeyFromApp() {
            return access_key;
        }


        @JavascriptInterface
        public String getSavedCardIdFromApp() {
            return card_id;
        }

        @JavascriptInterface
        public String getPaymentOptionFromApp() {
            return paymentoption;
        }

        @JavascriptInterface
        public String getCheckBoxDebitFromAPP() {
            return is_cvv_param;
        }

        @JavascriptInterface
        public String getBankNameFromApp() {
            return bankname;
        }

        @JavascriptInterface
        public String getCardNumFromApp() {
            return card_num;
        }

        @JavascriptInterface
        public String getNameOnCardFromApp() {
            return name_on_card;
        }

        @JavascriptInterface
        public String getCardTypeFromApp() {
            return cardType;
        }

        @JavascriptInterface
        public String getExpDateFromApp() {
            return exp_date;
        }

        /**
         * Sent as the list's toString: entries c1 and c2 give "[c1, c2]", and the default single
         * empty entry gives "[]".
         */
        @JavascriptInterface
        public String getSelectedCouponFromApp() {
            return String.valueOf(selectedCouponIdList);
        }

        @JavascriptInterface
        public String getOtherBankNameFromApp() {
            return otherbankname;
        }

        @JavascriptInterface
        public String getCVVFromApp() {
            return cvv_string;
        }

        @JavascriptInterface
        public String getSavedCardCVVFromApp() {
            return saved_card_cvv;
        }

        @JavascriptInterface
        public String getisMobileFromApp() {
            return "1";
        }

        @JavascriptInterface
        public String getUserAgentFromApp() {
            return userAgent;
        }

        @JavascriptInterface
        public String getDeviceFromApp() {
            return device;
        }

        @JavascriptInterface
        public String getCheckBoxCardDetailFromApp() {
            return save_card_flag;
        }


        @JavascriptInterface
        public String getEMIDictFromApp() {
            return emi_dict;
        }

        @JavascriptInterface
        public String getDiscountCodeFromApp() {
            return coupon_code;
        }

        @JavascriptInterface
        public String getBankCodeFromApp() {
            return bank_code;
        }


        /**
         * Called by the script itself once it has run. Only the fallback path, where
         * is_js_loaded_from_reader is set, starts the field check here; on the script-tag path,
         * OTPPWEJsLoaded has already started it.
         */
        @JavascriptInterface
        public void pweSrptLoaded() {
            if (auto_otp_flag) {
                if (is_js_loaded_from_reader) {
                    loadedPweJsFromFile();
                }
            } else {
                pweApproveOtpFailed("FIRST");
            }
        }

        /**
         * Every injected snippet routes a thrown error here. Auto-OTP is switched off for the rest
         * of this screen, so later steps and the countdown do not submit.
         */
        @JavascriptInterface
        public void pweExceptionFound(String exceptionfound) {
            auto_otp_flag = false;
            pweApproveOtpFailed("FIRST");
        }

        /**
         * fieldsfound is the number of OTP inputs the page found. Either one field or one field
         * per character of the code is accepted: for otp_code "482913" that is 1 or 6, while 4
         * ends in stage SECOND. On success the bar starts, the popup switches to PROCEED and the
         * code is filled in.
         */
        @JavascriptInterface
        public void pweApproveOtpStep2(int fieldsfound) {
            if (auto_otp_flag) {
                if (fieldsfound == 1 || fieldsfound == otp_code.length()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setCircularProgressBar();
                        }
                    });
                    // initializeOTPView posts its own UI work, so it can be called directly from
                    // the bridge thread.
                    initializeOTPView("PROCEED");
                    pweFillOtp(otp_code);
                } else {
                    pweApproveOtpFailed("SECOND");
                }
            } else {
                pweApproveOtpFailed("SECOND");
            }
        }

        /**
         * Step 3, after filling: a successful fill leads to the search for the submit control. A
         * failure, or auto-OTP already being off, ends in stage THIRD.
         */
        @JavascriptInterface
        public void pweApproveOtpStep3(boolean submitsuccess) {
            try {
                if (auto_otp_flag) {
                    if (submitsuccess) {
                        // Find OTP Submit Field
                        findOTPSubmitField();
                    } else {
                        pweApproveOtpFailed("THIRD");
                    }
                } else {
                    pweApproveOtpFailed("THIRD");
                }

            } catch (Exception e) {
                pweApproveOtpFailed("THIRD");
            }
        }

        /**
         * Step 5, the result of pwe_submit_otp together with the page's next step name. A failure
         * while already at second_step_submit ends in SEVENTH. Otherwise the step is stored. A
         * failure that moves to second_step_submit retries the submit search after 4 seconds, and
         * the step 4 that follows then submits at once. A failure at "completed" ends in FIVE, and
         * any success closes the popup.
         */
        @JavascriptInterface
        public void pweApproveOtpStep5(boolean submitedSuccessful, String currentSubmitStep) {
            if (otp_submit_current_step.equals("second_step_submit") && !submitedSuccessful) {
                otp_submit_current_step = currentSubmitStep;
                pweApproveOtpFailed("SEVENTH");
            } else {
                otp_submit_current_step = currentSubmitStep;
                try {
                    if (auto_otp_flag) {
                        if (!submitedSuccessful && otp_submit_current_step.equals("second_step_submit")) {
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    findOTPSubmitField();
                                }
                            }, 4000);
                        } else if (!submitedSuccessful && otp_submit_current_step.equals("completed")) {
                            pweApproveOtpFailed("FIVE");
                        } else {
                            dismissAutoOtpSheet();
                        }
                    } else {
                        pweApproveOtpFailed("FIVE");
                    }
                } catch (Exception e) {
                    pweApproveOtpFailed("FIVE");
                }
            }
        }

        /**
         * Step 4: when the submit control is found, the first step starts the countdown that
         * submits at zero, and the second step submits at once. An unknown step, a missing control
         * or auto-OTP being off ends in FOUR.
         */
        @JavascriptInterface
        public void pweApproveOtpStep4(boolean foundfieldsToSubmit) {
            try {
                if (auto_otp_flag) {
                    if (foundfieldsToSubmit) {
                        if (otp_submit_current_step.equals("first_step_submit")) {
                            // Start OTP Time countDownTimer
                            startOtpTimer();
                        } else if (otp_submit_current_step.equals("second_step_submit")) {
                            if (auto_otp_flag) {
                                submitPWEOTP();
                            } else {
                                pweApproveOtpFailed("FOUR");
                            }
                        } else {
                            pweApproveOtpFailed("FOUR");
                        }

                    } else {
                        pweApproveOtpFailed("FOUR");
                    }

                } else {
                    pweApproveOtpFailed("FOUR");
                }
            } catch (Exception e) {
                pweApproveOtpFailed("FOUR");
            }

        }

        /**
         * Answer to checkExistanceOfOTP in the middle of the countdown. If the OTP is no longer in
         * its field, or auto-OTP was switched off, the countdown is cancelled and the popup falls
         * back to manual copy with SIXTH. If the OTP is still there, nothing changes.
         */
        @JavascriptInterface
        public void pweOtpExistsSign(boolean otpexists) {
            try {
                if (!otpexists || !auto_otp_flag) {
                    pweApproveOtpFailed("SIXTH");
                }

            } catch (Exception e) {
                pweApproveOtpFailed("SIXTH");
            }
        }

    }
}
