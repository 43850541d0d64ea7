/*
 * Shows the server's review of the pending order and sends the buyer on to the matching payment
 * screen. On every resume getOrdersDetails posts the cart session to the review endpoint. It fills
 * the addresses, totals and product list, and records the payment mode id, the store payment mode
 * id and whether an OTP step is needed. The place order button either calls getPaymentMethodInfo
 * at once or, with OTP on, runs verifyOTPCode first and calls getPaymentMethodInfo only after the
 * server accepts the code. getPaymentMethodInfo builds an intent for the gateway activity that
 * matches the stored mode id, filled from the returned order and gateway settings, and all four
 * requests post the same customer, cart session, cart order and currency values.
 */
package com.almebex.app.lib.checkout;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.almebex.app.lib.R;
import com.almebex.app.lib.adapter.OrderProductsAdapter;
import com.almebex.app.lib.app.AppConfig;
import com.almebex.app.lib.app.AppController;
import com.almebex.app.lib.helper.ProgressDialog;
import com.almebex.app.lib.helper.SQLiteHandler;
import com.almebex.app.lib.helper.SessionManager;
import com.almebex.app.lib.model.OrderProducts;
import com.almebex.app.lib.payment.BankTransferActivity;
import com.almebex.app.lib.payment.CashonDeliveryActivity;
import com.almebex.app.lib.payment.cashfree.CashfreePaymentActivity;
import com.almebex.app.lib.payment.ccavenue.CCAvenueActivity;
import com.almebex.app.lib.payment.mellalix.MellalixPaymentActivity;
import com.almebex.app.lib.payment.googlepay.GooglePayActivity;
import com.almebex.app.lib.payment.paypal.PaypalAPIPaymentActivity;
import com.almebex.app.lib.payment.paytm.PaytmPaymentActivity;
import com.almebex.app.lib.payment.payu.PayuPaymentActivity;
import com.almebex.app.lib.payment.razorpay.RazorpayPaymentActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the payment mode and OTP state between the review load and the place order click. A click
 * made before the first review response arrives still sees the "0" defaults.
 */
public class CheckoutReviewActivity extends AppCompatActivity {

    private Context mContext;
    /**
     * These connection settings are static, so every instance shares them and they outlive this
     * one. They are overwritten only when the launching intent carries "homeActivity"; otherwise
     * the values from an earlier launch stay in place.
     */
    public static String prefName;
    public static String dbName;
    public static String mainUrl;
    public static String domain;
    public static String webUrl;
    public static String storeId;
    public static String token;
    /**
     * Card that holds the OTP input and the resend control; getOrdersDetails shows or hides it
     * according to is_otp_enabled on each load.
     */
    private CardView otpLayout;
    private EditText inputOtp;

    /**
     * Holds the logged-in customer's record, opened with the static dbName in onCreate.
     */
    private SQLiteHandler db;
    /**
     * Supplies the cart session id, cart order id and currency id that every request in this class
     * posts.
     */
    private SessionManager session;
    private Toolbar mToolbar;
    private ProgressDialog pDialog;
    private OrderProductsAdapter mAdapter;
    /**
     * Text fields filled from the review response; the change and resend controls are held as
     * TextViews and act as buttons.
     */
    private TextView txtBillingAddress, txtShippingAddress, txtCustomerName, txtCustomerEmail, txtCustomerPhone,
            txtCustomerName1, txtCustomerPhone1, txtPaymentMode,
            txtSubTotal, txtBundleDiscount, txtGiftDiscount, txtTax, txtRewardDiscount, txtRewardPoint, txtShipping, txtNetAmount,
            btnPaymentChange, btnBillingChange, btnShippingChange, txtShippingName, btnResendOTP;
    private RecyclerView recyclerView;
    private RelativeLayout viewDiscount, viewTax, viewShipping, viewRewardDiscount, viewGiftDiscount;
    /**
     * Handed to the adapter by reference in bindActivity, so getOrdersDetails clears and refills
     * this same list and then notifies the adapter instead of creating a new list.
     */
    private List<OrderProducts> productsList = new ArrayList<>();
    private Button btnPlaceOrder;
    /**
     * paymentModeId and storePaymentModeId start as "0" and are replaced by getOrdersDetails.
     * getPaymentMethodInfo switches on paymentModeId and sendOTPCode posts both, so a click before
     * any review response reaches the switch's default branch.
     */
    private String customerId, customerEmail, paymentModeId = "0", storePaymentModeId = "0";
    /**
     * Set from is_otp_enabled on each review load; decides whether the place order click verifies
     * an OTP first or goes straight to the payment lookup.
     */
    private boolean isOtpEnabled = false;

    private static final String TAG = CheckoutReviewActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkout_review);
        mContext = this;

        // Only a launch that carries "homeActivity" refreshes the static settings. The code checks
        // that the key is present, not its value, and copies the same extra forward into every
        // payment intent.
        if (getIntent().hasExtra("homeActivity")) {
            prefName = getIntent().getStringExtra("prefName");
            dbName = getIntent().getStringExtra("dbName");
            mainUrl = getIntent().getStringExtra("mainUrl");
            domain = getIntent().getStringExtra("domain");
            webUrl = getIntent().getStringExtra("webUrl");
            storeId = getIntent().getStringExtra("storeId");
            token = getIntent().getStringExtra("token");
        }

        mToolbar = findViewById(R.id.toolbar);
        mToolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle("Order Review");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        pDialog = new ProgressDialog(mContext);
        session = new SessionManager(mContext, prefName);
        db = new SQLiteHandler(mContext, dbName);
        // The local user record supplies customerId, which every request in this class posts as
        // customer_id.
        HashMap<String, String> user = db.getUserDetails();
        customerId = user.get("customerId");
        customerEmail = user.get("customerEmail");

        // Views and listeners are bound here, but no data is loaded yet. onResume always runs
        // after onCreate, so the first review request is sent only once every view exists.
        bindActivity();
    }

    /**
     * Looks up every view, wires the product list and registers the payment change, place order
     * and resend listeners. It must run after setContentView so findViewById can resolve the ids.
     */
    private void bindActivity() {
        otpLayout = findViewById(R.id.otpLayout);
        inputOtp = findViewById(R.id.inputOtp);
        txtBillingAddress = findViewById(R.id.txtBillingAddress);
        txtShippingAddress = findViewById(R.id.txtShippingAddress);
        txtCustomerName = findViewById(R.id.txtCustomerName);
        txtCustomerPhone = findViewById(R.id.txtCustomerPhone);
        txtCustomerEmail = findViewById(R.id.txtCustomerEmail);
        txtCustomerName1 = findViewById(R.id.txtCustomerName1);
        txtCustomerPhone1 = findViewById(R.id.txtCustomerPhone1);
        txtPaymentMode = findViewById(R.id.txtPaymentMode);
        txtSubTotal = findViewById(R.id.txtSubTotal);
        txtBundleDiscount = findViewById(R.id.txtBundleDiscount);
        txtTax = findViewById(R.id.txtTax);
        txtShipping = findViewById(R.id.txtShipping);
        txtNetAmount = findViewById(R.id.txtNetAmount);

        viewDiscount = findViewById(R.id.viewDiscount);
        viewTax = findViewById(R.id.viewTax);
        viewShipping = findViewById(R.id.viewShipping);

        recyclerView = findViewById(R.id.recycler_view);
        // The adapter shares productsList, so later changes to that list appear once
        // notifyDataSetChanged is called.
        mAdapter = new OrderProductsAdapter(mContext, productsList);

        recyclerView.setHasFixedSize(true);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getApplicationContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);

        recyclerView.setNestedScrollingEnabled(false);

        btnPaymentChange = findViewById(R.id.btnPaymentChange);
        btnBillingChange = findViewById(R.id.btnBillingChange);
        btnShippingChange = findViewById(R.id.btnShippingChange);
        txtShippingName = findViewById(R.id.txtShippingName);

        // Changing the payment mode returns to the previous screen through onBackPressed, so the
        // reverse slide plays. The review reloads through onResume when this screen is shown
        // again.
        btnPaymentChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        btnPlaceOrder = findViewById(R.id.btnPlaceOrder);
        btnPlaceOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With OTP on, an empty field stops here with a toast and puts focus on the input.
                // Any non-empty text goes to the server for checking, and only an accepted code
                // leads on to getPaymentMethodInfo.
                if (isOtpEnabled) {
                    if (inputOtp.getText().toString().isEmpty()) {
                        Toast.makeText(mContext, "Please enter valid otp code.", Toast.LENGTH_SHORT).show();
                        inputOtp.requestFocus();
                    } else {
                        verifyOTPCode();
                    }
                } else {
                    getPaymentMethodInfo();
                }
            }
        });

        viewRewardDiscount = findViewById(R.id.viewRewardDiscount);
        txtRewardDiscount = findViewById(R.id.txtRewardDiscount);
        txtRewardPoint = findViewById(R.id.txtRewardPoint);

        viewGiftDiscount = findViewById(R.id.viewGiftDiscount);
        txtGiftDiscount = findViewById(R.id.txtGiftDiscount);

        btnResendOTP = findViewById(R.id.btnResendOTP);
        // Resend posts the mode ids held in the fields at click time. These are the ids from the
        // latest review response, or the "0" defaults if none has arrived.
        btnResendOTP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendOTPCode(paymentModeId, storePaymentModeId);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow is routed through onBackPressed, so it plays the same exit
        // animation as the system back button.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The override comes right after super.onBackPressed so that the closing animation slides
        // toward the right. This mirrors the slide_from_right entry used when a payment screen is
        // started.
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump, so view inflation in this activity passes through
        // its interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the review on every resume, including a return from a payment screen or the
        // payment change screen. With OTP enabled, each reload also asks for a new code through
        // sendOTPCode.
        getOrdersDetails();
    }

    /**
     * Asks the server for the final order figures and the gateway settings for the current cart,
     * then starts the payment activity chosen by paymentModeId. It runs from the place order click
     * or from an accepted verifyOTPCode response, and the progress dialog stays up until a
     * response or an error arrives.
     */
    private void getPaymentMethodInfo() {
        pDialog.setMessage("Please Wait");
        showDialog();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                webUrl + AppConfig.PAYMENT_GATEWAY, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // The body carries gateway keys and salts, so only its size is logged
                Log.d(TAG, "Orders Response: " + response.length() + " chars");
                // The dialog is hidden before parsing, so it also goes away when a JSON error is
                // thrown below.
                hideDialog();

                try {
                    JSONObject jObjResp = new JSONObject(response);
                    // Every response is wrapped as {"response": {"success": ..., then "message" or
                    // "data"}}. A missing key throws JSONException and lands in the catch below.
                    JSONObject jObj = jObjResp.getJSONObject("response");

                    boolean status = jObj.getBoolean("success");
                    if (status) {
                        JSONObject jObjData = jObj.getJSONObject("data");

                        JSONObject jObjOrder = jObjData.getJSONObject("order");
                        // Order values are read as strings and passed on unchanged, so the amount
                        // reaches the gateway screen exactly as the server formatted it.
                        String orderId = jObjOrder.getString("order_no");
                        String currencyCode = jObjOrder.getString("currency_code");
                        String amount = jObjOrder.getString("total_payable_amount");
                        // These locals shadow the fields of the same name, so the intents below
                        // carry the server's customer_id and payment_email, not the values from
                        // the local database.
                        String customerEmail = jObjOrder.getString("payment_email");
                        String customerId = jObjOrder.getString("customer_id");
                        String customerFirstName = jObjOrder.getString("payment_first_name");
                        String customerLastName = jObjOrder.getString("payment_last_name");
                        String customerPhone = jObjOrder.getString("payment_phone");
                        String customerAddress = jObjOrder.getString("payment_address");
                        String customerCity = jObjOrder.getString("payment_city");
                        String customerState = jObjOrder.getString("payment_state");
                        String customerCountry = jObjOrder.getString("payment_country");
                        String customerZip = jObjOrder.getString("payment_postal_code");
                        String countryCode = jObjOrder.getString("payment_country_code");

                        // Gateway settings come from the first entry of payment_mode_info only.
                        // With an empty array no intent is built, in stays null, nothing is
                        // started and no toast is shown.
                        JSONArray jsonArrChild = jObjData.getJSONArray("payment_mode_info");

                        Intent in = null;
                        if (jsonArrChild.length() > 0) {
                            JSONObject jObjChild = jsonArrChild.getJSONObject(0);
                            // The switch uses the paymentModeId field set by the last review
                            // response, not an id from this response. Each case maps the entry's
                            // generic value fields to gateway settings in its own way.
                            switch (paymentModeId) {
                                // The bank transfer and cash on delivery screens get only the
                                // routing extras homeActivity, webUrl, customerId and prefName,
                                // with no order amount or gateway settings.
                                case "3": /* Standard - Bank Transfer */
                                    in = new Intent(mContext, BankTransferActivity.class);
                                    in.putExtra("homeActivity", getIntent().getStringExtra("homeActivity"));
                                    in.putExtra("webUrl", webUrl);
                                    in.putExtra("customerId", customerId);
                                    in.putExtra("prefName", prefName);
                                    break;
                                case "4":  /* Standard - Cash on Delivery */
                                    in = new Intent(mContext, CashonDeliveryActivity.class);
                                    in.putExtra("homeActivity", getIntent().getStringExtra("homeActivity"));
                                    in.putExtra("webUrl", webUrl);
                                    in.putExtra("customerId", customerId);
                                    in.putExtra("prefName", prefName);
                                    break;
                                case "1":  /* Standard - Paypal Payment Gateway */
                                    // For this mode the gateway settings are read from value11 to
                                    // value14, not from the low-numbered fields that the other
                                    // cases use.
                                    String clientId = jObjChild.getString("value11");
                                    String secretKey = jObjChild.getString("value12");
                                    String privUrl = jObjChild.getString("value13");
                                    String termUrl = jObjChild.getString("value14");

                                    in = new Intent(mContext, PaypalAPIPaymentActivity.class);
                                    in.putExtra("homeActivity", getIntent().getStringExtra("homeActivity"));
                                    in.putExtra("webUrl", webUrl);
                                    in.putExtra("customerId", customerId);
                                    in.putExtra("prefName", prefName);
                                    in.putExtra("orderId", orderId);
                                    in.putExtra("currencyCode", currencyCode);
                                    in.putExtra("amount", amount);
                                    in.putExtra("clientId", clientId);
                                    in.putExtra("secretKey", secretKey);
                                    in.putExtra("privUrl", privUrl);
                                    in.putExtra("termUrl", termUrl);

                                    in.putExtra("customerFirstName", customerFirstName);
                                    in.putExtra("customerLastName", customerLastName);
                                    in.putExtra("customerAddress", customerAddress);
                                    in.putExtra("customerCity", customerCity);
                                    in.putExtra("customerPhone", customerPhone);
                                    in.putExtra("customerState", customerState);
                                    in.putExtra("customerEmail", customerEmail);
                                    in.putExtra("countryCode", countryCode);
                                    in.putExtra("postalCode", customerZip);
                                    break;
                                case "8":  /* Standard - CCAvenue Gateway */
                                    // value1 is read as the merchant id and value2 as the access
                                    // code; the order number, currency and amount go with them.
                                    String merchantId = jObjChild.getString("value1");
                                    String accessCode = jObjChild.getString("value2");

                                    in = new Intent(mContext, CCAvenueActivity.class);
                                    in.putExtra("homeActivity", getIntent().getStringExtra("homeActivity"));
                                    in.putExtra("webUrl", webUrl);
                                    in.putExtra("customerId", customerId);
                                    in.putExtra("prefName", prefName);
                                    in.putExtra("accessCode", accessCode);
                                    in.putExtra("merchantId", merchantId);
                                    in.putExtra("orderId", orderId);
                                    in.putExtra("currencyCode", currencyCode);
                                    in.putExtra("amount", amount);
                                    break;
                                case "26":  /* Standard - MellaLix Gateway */
                                    in = new Intent(mContext, MellalixPaymentActivity.class);
                                    in.putExtra("homeActivity", getIntent().getStringExtra("homeActivity"));
                                    in.putExtra("webUrl", webUrl);
                                    in.putExtra("customerId", customerId);
                                    in.putExtra("prefName", prefName);
                                    in.putExtra("customerName", customerFirstName);
                                    in.putExtra("customerEmail", customerEmail);
                                    in.putExtra("customerPhone", customerPhone);
                                    in.putExtra("customerAddress", customerAddress);
                                    in.putExtra("customerCity", customerCity);
                                    in.putExtra("customerState", customerState);
                                    in.putExtra("customerCountry", customerCountry);
                                    in.putExtra("customerZip", customerZip);
                                    in.putExtra("transactionId", orderId);
                                    in.putExtra("transactionAmount", amount);

                                    String merchantKey = jObjChild.getString("value1");
                                    String transactionSalt = jObjChild.getString("value2");
                                    String environment = jObjChild.getString("value3");

                                    in.putExtra("merchantKey", merchantKey);
                                    in.putExtra("transactionSalt", transactionSalt);
                                    // The check ignores case, so "live" or "LIVE" gives payMode
                                    // "production". Any other value, including an empty one, gives
                                    // "test".
                                    if (environment.equalsIgnoreCase("live")) {
                                        in.putExtra("payMode", "production");
                                    } else {
                                        in.putExtra("payMode", "test");
                                    }
                                    in.putExtra("subMerchantId", jObjChild.getString("value5"));

                                    break;
                                case "13":  /* Standard - Razorpay Payment Gateway */
                                    in = new Intent(mContext, RazorpayPaymentActivity.class);

                                    // value2 is read as the company name and value16 as the offer
                                    // ids. razorpay_order_id must exist in the same entry, or
                                    // getString throws and the catch shows a JSON error instead of
                                    // opening the screen.
                                    String companyName = jObjChild.getString("value2");

                                    in.putExtra("companyName", companyName);
                                    in.putExtra("email", customerEmail);
                                    in.putExtra("phone", customerPhone);
                                    in.putExtra("currencyCode", currencyCode);
                                    in.putExtra("amount", amount);
                                    in.putExtra("orderId", orderId);
                                    in.putExtra("offerids", jObjChild.getString("value16"));
                                    in.putExtra("homeActivity", getIntent().getStringExtra("homeActivity"));
                                    in.putExtra("webUrl", webUrl);
                                    in.putExtra("customerId", customerId);
                                    in.putExtra("prefName", prefName);
                                    in.putExtra("razorpayOrderId", jObjChild.getString("razorpay_order_id"));

                                    break;
                                case "7": /* Standard - Paytm Payment Gateway */
                                    in = new Intent(mContext, PaytmPaymentActivity.class);
                                    in.putExtra("homeActivity", getIntent().getStringExtra("homeActivity"));
                                    in.putExtra("webUrl", webUrl);
                                    in.putExtra("customerId", customerId);
                                    in.putExtra("prefName", prefName);
                                    break;
                                case "30": /* Standard - Cashfree Payment Gateway */
                                    in = new Intent(mContext, CashfreePaymentActivity.class);
                                    // value1 goes out as appId and value2 as secretKey.
                                    // customerName joins the first and last names with one space,
                                    // unlike the cases that send the first name only.
                                    in.putExtra("appId", jObjChild.getString("value1"));
                                    in.putExtra("orderId", orderId);
                                    in.putExtra("orderNote", "");
                                    in.putExtra("webUrl", webUrl);
                                    in.putExtra("orderAmount", amount);
                                    in.putExtra("customerName", customerFirstName + " " + customerLastName);
                                    in.putExtra("customerPhone", customerPhone);
                                    in.putExtra("customerEmail", customerEmail);
                                    in.putExtra("currencyCode", currencyCode);
                                    in.putExtra("secretKey", jObjChild.getString("value2"));
                                    in.putExtra("homeActivity", getIntent().getStringExtra("homeActivity"));
                                    in.putExtra("webUrl", webUrl);
                                    in.putExtra("customerId", customerId);
                                    in.putExtra("prefName", prefName);

                                    break;
                                case "9": /* Standard - PayUmoney Gateway */
                                    in = new Intent(mContext, PayuPaymentActivity.class);

                                    in.putExtra("homeActivity", getIntent().getStringExtra("homeActivity"));
                                    in.putExtra("webUrl", webUrl);
                                    in.putExtra("customerId", customerId);
                                    in.putExtra("prefName", prefName);
                                    in.putExtra("customerName", customerFirstName);
                                    in.putExtra("customerEmail", customerEmail);
                                    in.putExtra("customerPhone", customerPhone);
                                    in.putExtra("customerAddress", customerAddress);
                                    in.putExtra("customerCity", customerCity);
                                    in.putExtra("customerState", customerState);
                                    in.putExtra("customerCountry", customerCountry);
                                    in.putExtra("customerZip", customerZip);
                                    in.putExtra("transactionId", orderId);
                                    in.putExtra("transactionAmount", amount);

                                    String payuMerchantKey = jObjChild.getString("value1");
                                    String payuTransactionSalt = jObjChild.getString("value2");
                                    String payuEnvironment = jObjChild.getString("value3");

                                    in.putExtra("merchantKey", payuMerchantKey);
                                    in.putExtra("transactionSalt", payuTransactionSalt);
                                    if (payuEnvironment.equalsIgnoreCase("live")) {
                                        in.putExtra("payMode", "production");
                                    } else {
                                        in.putExtra("payMode", "test");
                                    }
                                    in.putExtra("subMerchantId", jObjChild.getString("value5"));
                                    break;
                                case "29": /* Standard - Google Pay Gateway */
                                    in = new Intent(mContext, GooglePayActivity.class);
                                    // value1 is read as the merchant id, value6 as the merchant
                                    // name, value3 as the gateway name and value2 as the gateway's
                                    // own merchant id.
                                    String googlePayMerchantId = jObjChild.getString("value1");
                                    String googlePayMerchantName = jObjChild.getString("value6");

                                    String googlePayGatewayName = jObjChild.getString("value3");
                                    String googleGatewayMerchantId = jObjChild.getString("value2");

                                    in.putExtra("merchantId", googlePayMerchantId);
                                    in.putExtra("merchantName", googlePayMerchantName);
                                    in.putExtra("gatewayName", googlePayGatewayName);
                                    in.putExtra("gatewayMerchantId", googleGatewayMerchantId);
                                    in.putExtra("currencyCode", currencyCode);
                                    in.putExtra("amount", amount);
                                    in.putExtra("orderId", orderId);
                                    in.putExtra("homeActivity", getIntent().getStringExtra("homeActivity"));
                                    in.putExtra("webUrl", webUrl);
                                    in.putExtra("customerId", customerId);
                                    in.putExtra("prefName", prefName);

                                    break;
                                default:
                                    // Reached for any unknown id, including the initial "0" when
                                    // no review response has set paymentModeId; in stays null, so
                                    // nothing is started.
                                    Toast.makeText(getApplicationContext(),
                                            "Something went wrong, Please go back and try again.", Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        }

                        // An intent exists only when a known case ran, so both the start and the
                        // slide-in animation are skipped for the default and empty-array paths.
                        if (in != null) {
                            startActivity(in);
                            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                        }
                    } else {
                        // When success is false, the server's message is shown unchanged; if the
                        // message key is missing, getString throws and the catch handles it.
                        String message = jObj.getString("message");
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // JSON failures are caught here and shown with the parser's message; the
                    // dialog was already hidden above.
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(),
                            "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures end here. The dialog is hidden so the screen can be
                // used again, and the toast shows Volley's error message.
                Log.e(TAG, "Orders Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(),
                        error.getMessage(), Toast.LENGTH_LONG).show();
                hideDialog();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("customer_id", customerId);
                params.put("session_id", session.getCartSessionId());
                params.put("order_id", session.getCartOrderId());
                params.put("currency_id", session.getCurrencyId());

                Log.d(TAG, params.toString());
                return params;
            }
        };
        // Turning caching off keeps Volley from storing this response, so a later lookup never
        // reuses stale order figures.
        strReq.setShouldCache(false);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "req_order_details");
    }

    /**
     * Checks isShowing first so a repeated call does not show the dialog again; hideDialog uses
     * the same check so a second dismiss is skipped.
     */
    private void showDialog() {
        if (!pDialog.isShowing())
            pDialog.show();
    }

    private void hideDialog() {
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    /**
     * Loads the review for the current cart and fills every section of the page. It also sets
     * paymentModeId, storePaymentModeId and isOtpEnabled, which the place order and resend
     * handlers depend on.
     */
    private void getOrdersDetails() {

        pDialog.setMessage("Please Wait");
        showDialog();

        StringRequest strReq = new StringRequest(Request.Method.POST,
                webUrl + AppConfig.CHECKOUT_REVIEW, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Orders Response: " + response);
                hideDialog();

                try {
                    JSONObject jObjResp = new JSONObject(response);
                    JSONObject jObj = jObjResp.getJSONObject("response");

                    boolean status = jObj.getBoolean("success");
                    if (status) {
                        // The list is cleared only when success is true, so a false success or an
                        // unparsable body leaves the previous products on screen.
                        productsList.clear();

                        JSONObject jObjData = jObj.getJSONObject("data");

                        JSONObject jObjOrder = jObjData.getJSONObject("order");
                        paymentModeId = jObjOrder.getString("payment_mode_id");
                        txtPaymentMode.setText(jObjOrder.getString("payment_mode_name"));
                        // getBoolean accepts a JSON boolean or the text "true" or "false" in any
                        // case; any other value throws into the catch.
                        isOtpEnabled = jObjOrder.getBoolean("is_otp_enabled");
                        storePaymentModeId = jObjOrder.getString("store_payment_mode_id");

                        // With OTP on, every successful review load shows the code field and asks
                        // the server to send a code for the mode just read. A resume after
                        // returning from a payment screen therefore sends another code.
                        if (isOtpEnabled) {
                            otpLayout.setVisibility(View.VISIBLE);
                            sendOTPCode(paymentModeId, storePaymentModeId);
                        } else {
                            otpLayout.setVisibility(View.GONE);
                        }

                        // Names join the first and last names with one space. Address lines follow
                        // the pattern address, city, state, country - postal code.
                        String customerName = jObjOrder.getString("payment_first_name") + " " + jObjOrder.getString("payment_last_name");
                        txtCustomerName.setText(customerName);
                        txtCustomerEmail.setText(jObjOrder.getString("payment_email"));
                        txtCustomerPhone.setText(jObjOrder.getString("payment_phone"));
                        String billingAddress = jObjOrder.getString("payment_address") + ", " +
                                jObjOrder.getString("payment_city") + ", " +
                                jObjOrder.getString("payment_state") + ", " +
                                jObjOrder.getString("payment_country") + " - " +
                                jObjOrder.getString("payment_postal_code");
                        txtBillingAddress.setText(billingAddress);

                        String shippingName = jObjOrder.getString("shipping_first_name") + " " + jObjOrder.getString("shipping_last_name");
                        txtCustomerName1.setText(shippingName);
                        txtCustomerPhone1.setText(jObjOrder.getString("shipping_phone"));
                        String shippingAddress = jObjOrder.getString("shipping_address") + ", " +
                                jObjOrder.getString("shipping_city") + ", " +
                                jObjOrder.getString("shipping_state") + ", " +
                                jObjOrder.getString("shipping_country") + " - " +
                                jObjOrder.getString("shipping_postal_code");
                        txtShippingAddress.setText(shippingAddress);

                        String currency = jObjOrder.getString("currency_code");
                        // Every amount is shown as the currency code, a space and the server's
                        // string; for example, "INR" and "120.50" give "INR 120.50".
                        txtSubTotal.setText(currency + " " + jObjOrder.getString("total_order_amount"));

                        // The value is parsed only to decide visibility, and the row shows the
                        // original string. "0.00" hides the row, and "5.5" is shown as "5.5" with
                        // no reformatting.
                        float totalDiscount = Float.parseFloat(jObjOrder.getString("total_discount"));
                        if (totalDiscount > 0) {
                            viewDiscount.setVisibility(View.VISIBLE);
                            txtBundleDiscount.setText(currency + " " + jObjOrder.getString("total_discount"));
                        } else {
                            viewDiscount.setVisibility(View.GONE);
                        }

                        float totalGiftDiscount = Float.parseFloat(jObjOrder.getString("total_gift_discount"));
                        if (totalGiftDiscount > 0) {
                            viewGiftDiscount.setVisibility(View.VISIBLE);
                            txtGiftDiscount.setText(currency + " " + jObjOrder.getString("total_gift_discount"));
                        } else {
                            viewGiftDiscount.setVisibility(View.GONE);
                        }

                        //Adding reward points and discount.
                        String rewardPoints = jObjOrder.getString("total_spended_reward_points");
                        // Unlike the other rows, this check compares text, so the reward row is
                        // hidden only for the exact string "0". The label shows the points spent,
                        // and the amount comes from total_reward_discount.
                        if (!rewardPoints.equals("0")) {
                            viewRewardDiscount.setVisibility(View.VISIBLE);
                            txtRewardPoint.setText("Reward Point Discount (" + rewardPoints + "): ");
                            txtRewardDiscount.setText((currency + " " + jObjOrder.getString("total_reward_discount")));
                        } else {
                            viewRewardDiscount.setVisibility(View.GONE);
                        }

                        // The shipping row is visible in both branches; a zero or negative total
                        // shows "FREE" in place of an amount. The option name label is set either
                        // way.
                        float shipping = Float.parseFloat(jObjOrder.getString("total_shipping"));
                        txtShippingName.setText(jObjOrder.getString("shipping_option_name") + ": ");

                        if (shipping > 0) {
                            viewShipping.setVisibility(View.VISIBLE);
                            txtShipping.setText(currency + " " + jObjOrder.getString("total_shipping"));
                        } else {
                            viewShipping.setVisibility(View.VISIBLE);
                            txtShipping.setText("FREE");
                        }

                        // The tax row is hidden when the parsed tax is zero or less and shows the
                        // unformatted string otherwise.
                        float totalTax = Float.parseFloat(jObjOrder.getString("total_tax"));
                        if (totalTax > 0) {
                            viewTax.setVisibility(View.VISIBLE);
                            txtTax.setText(currency + " " + jObjOrder.getString("total_tax"));
                        } else {
                            viewTax.setVisibility(View.GONE);
                        }

                        // The net amount and the pay button both show total_payable_amount, the
                        // same figure getPaymentMethodInfo later passes to the gateway screens.
                        txtNetAmount.setText(currency + " " + jObjOrder.getString("total_payable_amount"));

                        // Modes "3" and "4" are the cases that open the bank transfer and cash on
                        // delivery screens, so the button reads "Confirm Order". Other modes show,
                        // for example, "Pay INR 499.00".
                        if (jObjOrder.getString("payment_mode_id").equals("3") ||
                                jObjOrder.getString("payment_mode_id").equals("4")) {
                            btnPlaceOrder.setText("Confirm Order");
                        } else {
                            btnPlaceOrder.setText("Pay " + currency + " " + jObjOrder.getString("total_payable_amount"));
                        }

                        JSONArray jsonArrChild = jObjData.getJSONArray("order_products");
                        for (int i = 0; i < jsonArrChild.length(); i++) {
                            // Each product entry becomes one OrderProducts, with every field kept
                            // as a string.
                            JSONObject jObjChild = jsonArrChild.getJSONObject(i);
                            OrderProducts models = new OrderProducts();
                            models.setId(jObjChild.getString("product_id"));
                            models.setProductName(jObjChild.getString("product_name"));
                            models.setQty(jObjChild.getString("quantity"));
                            models.setRate(jObjChild.getString("product_price"));
                            models.setSku(jObjChild.getString("sku"));
                            models.setVariant(jObjChild.getString("variant_description"));
                            models.setImgUrl(jObjChild.getString("medium_image"));

                            productsList.add(models);
                        }
                        // One full refresh after the loop, because the list was rebuilt rather
                        // than edited item by item.
                        mAdapter.notifyDataSetChanged();
                    } else {
                        String message = jObj.getString("message");
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(),
                            "Json error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Orders Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(),
                        error.getMessage(), Toast.LENGTH_LONG).show();
                hideDialog();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("customer_id", customerId);
                params.put("session_id", session.getCartSessionId());
                params.put("order_id", session.getCartOrderId());
                params.put("currency_id", session.getCurrencyId());

                Log.d(TAG, params.toString());
                return params;
            }
        };
        strReq.setShouldCache(false);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "req_order_details");
    }

    /**
     * Asks the server to send an OTP for the given modes. It shows no progress dialog and shows
     * the server's message as a toast whatever the success flag says.
     */
    private void sendOTPCode(final String paymentModeId, final String storePaymentModeId) {
        StringRequest strReq = new StringRequest(Request.Method.POST,
                webUrl + AppConfig.SEND_OTP, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Orders Response: " + response);

                try {
                    JSONObject jObjResp = new JSONObject(response);
                    JSONObject jObj = jObjResp.getJSONObject("response");

                    jObj.getBoolean("success");
                    String message = jObj.getString("message");
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Unable to send the OTP, Please try again.", Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Orders Error: " + error.getMessage());
                // Network and parse failures show the same fixed retry text; the user can try
                // again with the resend control.
                Toast.makeText(getApplicationContext(), "Unable to send the OTP, Please try again.", Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posts the same cart parameters as the other requests, plus both payment mode ids
                // taken from the final arguments, not read from the fields when the body is built.
                Map<String, String> params = new HashMap<String, String>();
                params.put("customer_id", customerId);
                params.put("session_id", session.getCartSessionId());
                params.put("order_id", session.getCartOrderId());
                params.put("currency_id", session.getCurrencyId());
                params.put("payment_mode_id", paymentModeId);
                params.put("store_payment_mode_id", storePaymentModeId);

                Log.d(TAG, params.toString());
                return params;
            }
        };
        strReq.setShouldCache(false);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "req_order_details");
    }

    /**
     * Sends the typed code for checking. It calls getPaymentMethodInfo only on success, so the
     * payment lookup and gateway launch follow an accepted code.
     */
    private void verifyOTPCode() {
        StringRequest strReq = new StringRequest(Request.Method.POST,
                webUrl + AppConfig.VERIFY_OTP, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                Log.d(TAG, "Orders Response: " + response);

                try {
                    JSONObject jObjResp = new JSONObject(response);
                    JSONObject jObj = jObjResp.getJSONObject("response");

                    boolean status = jObj.getBoolean("success");
                    if (status) {
                        // The message toast runs after either outcome, so on success it appears
                        // while the payment lookup is already under way.
                        getPaymentMethodInfo();
                    }
                    String message = jObj.getString("message");
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "Unable to verify the OTP, Please try again.", Toast.LENGTH_LONG).show();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Orders Error: " + error.getMessage());
                Toast.makeText(getApplicationContext(), "Unable to verify the OTP, Please try again.", Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("customer_id", customerId);
                params.put("session_id", session.getCartSessionId());
                params.put("order_id", session.getCartOrderId());
                params.put("currency_id", session.getCurrencyId());
                // The code is trimmed before sending, so " 1234 " goes out as "1234".
                params.put("otp_code", inputOtp.getText().toString().trim());

                // The OTP code is kept out of the log
                Map<String, String> logParams = new HashMap<String, String>(params);
                logParams.remove("otp_code");
                Log.d(TAG, logParams.toString());
                return params;
            }
        };
        // All four requests in this class are added to the shared queue under the same tag,
        // "req_order_details".
        strReq.setShouldCache(false);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "req_order_details");
    }
}
