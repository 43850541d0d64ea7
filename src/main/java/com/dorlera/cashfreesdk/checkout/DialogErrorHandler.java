/*
 * Logs, as an error under this class's name, the type of loader dialog that failed; it shows
 * nothing and throws nothing.
 */
package com.dorlera.cashfreesdk.checkout;

import com.dorlera.cashfreesdk.utils.Constants.DialogType;
import com.dorlera.cashfreesdk.utils.SdkLogger;

/** A loader dialog that could not be shown is logged; the payment step goes on without it */
public class DialogErrorHandler {

    public static void handle(DialogType type) {
        SdkLogger.error(DialogErrorHandler.class.getName(), "Loader dialog not shown: " + type);
    }
}
