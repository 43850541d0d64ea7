/*
 * Adds nothing to the platform ProgressDialog it extends.
 */
package com.almebex.app.lib.helper;

import android.content.Context;

public class ProgressDialog extends android.app.ProgressDialog {

    public ProgressDialog(Context context) {
        super(context);
    }
}
