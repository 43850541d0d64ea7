/*
 * Forwards SDK debug and error messages to android.util.Log under the given tag.
 */
package com.dorlera.cashfreesdk.utils;

import android.util.Log;

public class SdkLogger {

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
