/*
 * Stores the cart's session id, order id and currency id in the SharedPreferences file the caller
 * names, and reads each back as "" when it was never set. setCart writes all three in one editor
 * with apply, so they change together. Reads in the same process see the new values at once, while
 * the disk write happens in the background.
 */
package com.almebex.app.lib.helper;

import android.content.Context;
import android.content.SharedPreferences;

// The cart session, kept in the preferences named prefName
public class SessionManager {

    private static final String KEY_CART_SESSION_ID = "cartSessionId";
    private static final String KEY_CART_ORDER_ID = "cartOrderId";
    private static final String KEY_CURRENCY_ID = "currencyId";

    private final SharedPreferences pref;

    public SessionManager(Context context, String prefName) {
        pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
    }

    public void setCart(String sessionId, String orderId, String currencyId) {
        pref.edit().putString(KEY_CART_SESSION_ID, sessionId).putString(KEY_CART_ORDER_ID, orderId)
                .putString(KEY_CURRENCY_ID, currencyId).apply();
    }

    public String getCartSessionId() {
        return pref.getString(KEY_CART_SESSION_ID, "");
    }

    public String getCartOrderId() {
        return pref.getString(KEY_CART_ORDER_ID, "");
    }

    public String getCurrencyId() {
        return pref.getString(KEY_CURRENCY_ID, "");
    }
}
