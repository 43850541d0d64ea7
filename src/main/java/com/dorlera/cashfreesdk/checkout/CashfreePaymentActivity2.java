/*
 * Runs a payment checkout as an abstract activity. initiatePayment sends an order-create request,
 * and orderCallback stores the returned transactionId and token in paymentParams before handing
 * the response to the subclass's onOrderCreated. verifyPayment sends a status request;
 * verifyCallback polls again every 2.5 seconds until it gets SUCCESS, FAILURE or FAILED, or the
 * retries pass four, then passes the flattened response to handleResult. handleResult returns a
 * final status to the caller through a RESULT_OK Intent and finishes; any other status instead
 * goes through cancelPayment, which ends in handleCancelled returning CANCELLED. One lazily
 * created ProgressDialog is shared by all requests, and paymentInProgress is saved with
 * paymentParams into instance state.
 */
package com.dorlera.cashfreesdk.checkout;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dorlera.cashfreesdk.core.network.requests.ErrorCallback;
import com.dorlera.cashfreesdk.core.network.requests.ResponseCallback;
import com.dorlera.cashfreesdk.core.network.requests.TransactionCancelRequest;
import com.dorlera.cashfreesdk.core.network.requests.OrderCreateRequest;
import com.dorlera.cashfreesdk.core.network.requests.PaymentVerifyRequest;
import com.dorlera.cashfreesdk.utils.SdkLogger;
import com.dorlera.cashfreesdk.utils.Constants.DialogType;
import com.dorlera.cashfreesdk.utils.Constants.TransactionStatus;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cash Free Payment Base Activity for sdk process.
 */
public abstract class CashfreePaymentActivity2 extends SdkBaseActivity {

    /**
     * Uses the runtime class name, so log lines from a subclass carry the concrete activity's
     * name.
     */
    protected final String logTag = this.getClass().getName();

    /**
     * Created once by showLoader and reused; callbacks dismiss it, and only onDestroy drops the
     * reference.
     */
    protected ProgressDialog progressDialog;

    /**
     * Set to false by the dismiss listener that showLoader attaches.
     */
    protected boolean loaderActive;

    /**
     * True while an order-create or verify request is outstanding; saved under
     * PAYMENT_IN_PROGRESS.
     */
    protected boolean paymentInProgress;

    /**
     * Null until handleResult or handleCancelled sets it to FINISHED.
     */
    protected PaymentState paymentState = null;

    /**
     * Stored by initiatePayment and sent again with every verify and cancel request.
     */
    protected OrderCreateRequest.PaymentType paymentRequest;

    /**
     * Counts non-final verify responses; at 0 to 4 another poll is scheduled, so the sixth
     * non-final response (after five retries) is passed to handleResult.
     */
    private int retryCount=0;

    private void markPaymentInProgress() {
        this.paymentInProgress = true;
    }

    @Override
    public String getStage() {
        // Defaults to "PROD"; the value is passed as the stage of every network request here.
        return configStore.get("stage", "PROD").toString();
    }

    @Override
    public void onBackPressed() {
        // "No" has no listener, so it only closes the dialog and the payment continues.
        if (this.isConfirmOnExit()) {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Exiting payment")
                    .setMessage("Are you sure you want to exit payment?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SdkLogger.debug(CashfreePaymentActivity2.this.logTag, "onBackPressed");
                            CashfreePaymentActivity2.this.cancelPayment();
                        }
                    }).setNegativeButton("No", null).show();

        } else {
            SdkLogger.debug(this.logTag, "onBackPressed");
            this.cancelPayment();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // After an order is created, paymentParams holds transactionId and token, so they survive
        // recreation along with the flag.
        outState.putBoolean("PAYMENT_IN_PROGRESS", this.paymentInProgress);
        outState.putAll(this.paymentParams);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Hides the dialog but keeps the reference, so a later showLoader shows the same dialog
        // again.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Layout 0 requests portrait; any other value requests landscape. The up arrow is only
     * enabled on API 19 and above.
     */
    public static void applyOrientation(AppCompatActivity activity, int layout) {
        // requireNonNull throws when there is no action bar; that is caught and logged, so
        // orientation is still applied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                Objects.requireNonNull(activity.getSupportActionBar())
                        .setDisplayHomeAsUpEnabled(true);
            } catch (Exception e) {
                SdkLogger.debug(activity.getClass().getName(), "Action bar not available");
            }
        }

        // A failure to set orientation is swallowed.
        try {
            if (layout == 0) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shared by the order-create and verify requests, so any network error on either ends in a
     * FAILED result with a fixed message.
     */
    ErrorCallback errorCallback = new ErrorCallback() {
        @Override
        public void onError(String error) {
            progressDialog.dismiss();
            markPaymentIdle();
            failPayment("Unable to process request.", false);
        }
    };

    ResponseCallback orderCallback = new ResponseCallback() {
        @Override
        public void onResponse(String response) {
            SdkLogger.debug(logTag, "Order Create Resp received");
            markPaymentIdle();
            progressDialog.dismiss();
            try {
                JSONObject jsonResp = new JSONObject(response);
                // A status of "OK" means success; jwtToken is stored under the key "token", and a
                // missing field throws and lands in the catch below.
                if (jsonResp.get("status").equals("OK")) {
                    SdkLogger.debug(logTag, "Order created successfully");
                    paymentParams.putString("transactionId", jsonResp.getString("transactionId"));
                    paymentParams.putString("token", jsonResp.getString("jwtToken"));
                    onOrderCreated(jsonResp);
                } else {
                    SdkLogger.debug(logTag, "Order creation failed");
                    failPayment(jsonResp.getString("message"), false);
                }
            } catch (Exception e) {
                e.printStackTrace();
                failPayment("Unable to process this request", false);
            }
        }
    };

    ResponseCallback verifyCallback = new ResponseCallback() {
        @Override
        public void onResponse(String response) {
            SdkLogger.debug(logTag, "On Response payment verification" + response);
            // Cleared before the poll decision; a retry sets it again through verifyPayment.
            markPaymentIdle();
            Map<String, String> responseMap = new HashMap<>();
            try {
                final JSONObject jsonResp = new JSONObject(response);
                // Poll again until a final status arrives or five retries are used up
                if (jsonResp.get("txStatus").equals(TransactionStatus.SUCCESS.name())
                        || jsonResp.get("txStatus").equals(TransactionStatus.FAILURE.name())
                        || jsonResp.get("txStatus").equals(TransactionStatus.FAILED.name())
                        || retryCount>4) {
                    // Copies every top-level key as a string, e.g.
                    // {"txStatus":"SUCCESS","orderAmount":10} gives "txStatus"→"SUCCESS" and
                    // "orderAmount"→"10".
                    Iterator<String> iter = jsonResp.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        if (key != null) {
                            responseMap.put(key, jsonResp.get(key).toString());
                        }

                    }
                    progressDialog.dismiss();
                    handleResult(responseMap);
                }
                else{
                    // The dialog is left showing during retries, so showLoader in verifyPayment
                    // sees it visible and does not reset its text.
                    retryCount++;
                    SdkLogger.debug(logTag, "paymentVerification retryCount : "+retryCount);
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            verifyPayment();
                        }
                    }, 2500);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                // Reached for unparsable JSON or a response without txStatus.
                SdkLogger.error(logTag, "onResponse(): Error in verification response JSON");
                failPayment("Error in payment verification", false);
            }
        }
    };

    /**
     * The server reply is not inspected: both the success and error callbacks call
     * handleCancelled, so the caller gets CANCELLED whenever either callback runs.
     */
    protected void cancelPayment() {

        try {
            // If the loader cannot be shown, the error goes to DialogErrorHandler and the cancel
            // request is still sent.
            showLoader("", "Please wait...");
        } catch (Exception e) {
            DialogErrorHandler.handle(DialogType.DLG_EXP_CANCEL);
        }

        new TransactionCancelRequest().execute(getApplicationContext(), getStage(), this.paymentRequest, paymentParams, new ResponseCallback() {
            @Override
            public void onResponse(String response) {
                SdkLogger.debug(logTag, response);
                progressDialog.dismiss();
                handleCancelled();
            }

        }, new ErrorCallback() {
            @Override
            public void onError(String error) {
                progressDialog.dismiss();
                handleCancelled();

            }
        });
    }

    /**
     * The returned map holds only txStatus=CANCELLED, without any message.
     */
    protected void handleCancelled() {
        this.paymentState = PaymentState.FINISHED;
        recordStatus(TransactionStatus.CANCELLED.name());
        SdkLogger.debug(logTag, "message = Unable to process payment.");
        Map<String, String> cancelledResult = new HashMap<String, String>();
        cancelledResult.put("txStatus", TransactionStatus.CANCELLED.toString());
        CashfreePaymentActivity2.returnResult(this, cancelledResult);
    }

    protected void markPaymentIdle() {
        this.paymentInProgress = false;
    }

    /**
     * Each call, including each scheduled retry, sends a new verify request with the same
     * paymentRequest and paymentParams.
     */
    protected void verifyPayment() {
        SdkLogger.debug(this.logTag, "verifying Payment ....");
        markPaymentInProgress();
        try {
            showLoader("Checking", "Please wait while we check the status of your payment.");
        } catch (Exception e) {
            DialogErrorHandler.handle(DialogType.DLG_EXP_VERIFY);
        }
        new PaymentVerifyRequest().execute(getApplicationContext(), getStage(), this.paymentRequest, paymentParams, verifyCallback, errorCallback);
    }

    /**
     * Does nothing once the activity is finishing. The first call builds a non-cancelable dialog;
     * later calls update title and message only when the dialog is hidden, so a visible dialog
     * keeps its old text.
     */
    protected void showLoader(String title, String msg) {
        SdkLogger.debug(logTag, "Loader title : " + title + ", msg : " + msg);
        if (this.isFinishing()) {
            return;
        }
        if (this.progressDialog == null) {
            this.progressDialog = new ProgressDialog(this);
            this.progressDialog.setTitle(title);
            progressDialog.setMessage(msg);
            this.progressDialog.setCancelable(false);
            this.progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    loaderActive = false;
                }
            });
            this.progressDialog.show();
        } else if (!this.progressDialog.isShowing()) {
            this.progressDialog.setTitle(title);
            progressDialog.setMessage(msg);
            this.progressDialog.show();
        }
    }

    /**
     * The map's status is FAILED, so handleResult returns it directly instead of cancelling.
     */
    protected void failPayment(final String message, boolean showToast) {
        Map<String, String> failureResponse = new HashMap<String, String>();
        failureResponse.put("txMsg", message);
        failureResponse.put("txStatus", TransactionStatus.FAILED.name());
        SdkLogger.debug(logTag, "failureResponse = " + message);
        if (showToast) {
            showToast(this, "Payment failed.");
        }
        handleResult(failureResponse);
    }

    public void showToast(final Context context, final String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * paymentRequest must be stored before the request, because verify and cancel calls read it
     * later; unlike the others, this request is given the activity rather than the application
     * context.
     */
    protected void initiatePayment(OrderCreateRequest.PaymentType orderRequest) {

        this.paymentRequest = orderRequest;
        this.showLoader("Initiating Payment", "Please wait...");
        markPaymentInProgress();
        new OrderCreateRequest().execute(this, this.getStage(), orderRequest, paymentParams, orderCallback, errorCallback);
    }

    @Override
    public boolean isConfirmOnExit() {
        // Defaults to true when no value is configured; the stored value is cast to Boolean.
        return (Boolean) configStore.get("confirmOnExit", true);
    }

    /**
     * Static so any activity can end with a FAILED result; unlike handleResult, it calls no
     * recordStatus.
     */
    public static void finishWithFailure(Activity activity, String message) {
        final Map<String, String> failureResponse = new HashMap<>();
        failureResponse.put("txStatus", TransactionStatus.FAILED.name());
        failureResponse.put("txMsg", message);
        CashfreePaymentActivity2.returnResult(activity, failureResponse);
    }

    /**
     * Called after transactionId and token are in paymentParams; a JSONException thrown here is
     * caught by orderCallback and turned into failPayment.
     */
    protected abstract void onOrderCreated(JSONObject jsonResp) throws JSONException;

    /**
     * Of these values, this class only assigns FINISHED.
     */
    public enum PaymentState {
        CREATE,
        VERIFY,
        CANCEL,
        FINISHED
    }

    /**
     * Status matching ignores case, so "success" counts as final; a missing txStatus or any other
     * value, e.g. "PENDING", triggers cancelPayment and the caller receives CANCELLED.
     */
    protected void handleResult(final Map<String, String> resultMap) {
        this.paymentState = PaymentState.FINISHED;
        if (!resultMap.containsKey("txStatus") || !(resultMap.get("txStatus").equalsIgnoreCase(TransactionStatus.SUCCESS.name())
                || resultMap.get("txStatus").equalsIgnoreCase(TransactionStatus.FAILURE.name())
                || resultMap.get("txStatus").equalsIgnoreCase(TransactionStatus.FAILED.name()))) {
            this.cancelPayment();
        } else {
            recordStatus(resultMap.get("txStatus"));
            CashfreePaymentActivity2.returnResult(this, resultMap);
        }
    }

    /**
     * The code is RESULT_OK even for failures, so callers must read txStatus; map entries are
     * added after "type", so a "type" key in the map replaces "CashFreeResponse".
     */
    public static void returnResult(final Activity activity, final Map<String, String> resultMap) {
        final Intent intent = new Intent();
        intent.putExtra("type", "CashFreeResponse");
        for (Map.Entry<String, String> entry : resultMap.entrySet()) {
            intent.putExtra(entry.getKey(), entry.getValue());
        }

        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }

    @Override
    public int getOrientation() {
        // Defaults to 0, the value applyOrientation maps to portrait; the stored value is cast to
        // Integer.
        return (Integer) configStore.get("orientation", 0);
    }

}
