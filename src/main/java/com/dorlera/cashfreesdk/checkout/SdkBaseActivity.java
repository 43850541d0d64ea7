/*
 * Splits the launching Intent's extras into a String-only Bundle of payment params and a
 * ConfigStore over all extras. Both are ready before any subclass's onCreate body runs.
 */
package com.dorlera.cashfreesdk.checkout;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.dorlera.cashfreesdk.utils.SdkLogger;

/**
 * Base of the SDK's checkout screens: the launching Intent's extras are the payment params (its String extras) and
 * the settings (stage, confirmOnExit, orientation).
 */
public abstract class SdkBaseActivity extends AppCompatActivity {

    protected final Bundle paymentParams = new Bundle();

    protected ConfigStore configStore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no extras, both stores start empty rather than null.
        Bundle extras = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
        configStore = new ConfigStore(extras);
        for (String key : extras.keySet()) {
            // Non-String extras, such as boolean or int settings, stay only in configStore.
            if (extras.get(key) instanceof String) {
                paymentParams.putString(key, (String) extras.get(key));
            }
        }
        // getOrientation runs here, during super.onCreate, so a subclass must not rely on fields
        // it sets afterwards; configStore is already available to it.
        CashfreePaymentActivity2.applyOrientation(this, getOrientation());
    }

    protected void recordStatus(String status) {
        SdkLogger.debug(getClass().getName(), "Order " + paymentParams.getString("orderId") + ": " + status);
    }

    public abstract String getStage();

    public abstract boolean isConfirmOnExit();

    public abstract int getOrientation();

    public static class ConfigStore {

        private final Bundle settings;

        ConfigStore(Bundle settings) {
            this.settings = settings;
        }

        /**
         * A key that is absent or mapped to null yields defaultValue.
         */
        public Object get(String key, Object defaultValue) {
            Object value = settings.get(key);
            return value == null ? defaultValue : value;
        }
    }
}
