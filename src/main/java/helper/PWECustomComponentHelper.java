/*
 * Builds the kit's loading dialog: a title-less dialog that cannot be cancelled, whose whole
 * content is a PWELoader drawing the factory's animation in the loader color.
 */
package helper;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import com.mellalix.payment.kit.R;

import custom_ui_components.loader.PWELoader;
import custom_ui_components.loader.PWELoaderAnimation;
import custom_ui_components.loader.PWELoaderFactory;

public class PWECustomComponentHelper {

    private Context context;

    public PWECustomComponentHelper(Context context) {
        this.context = context;
    }

    /**
     * A modal dialog holding only the loader, for the screens to show while a request runs.
     */
    public Dialog getPWELoader(Context context, int loaderStyle) {
        Dialog dialog = new Dialog(context);
        // The window feature must be requested before setContentView, or Android throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back and outside touches do not close the dialog, so the screen that shows it must
        // dismiss it.
        dialog.setCancelable(false);
        PWELoaderAnimation animation = PWELoaderFactory.create(loaderStyle);
        // The animation is colored here because the factory returns an uncolored one.
        animation.setColor(context.getResources().getColor(R.color.pwe_loader_color));
        PWELoader loader = new PWELoader(context);
        loader.setIndeterminateDrawable(animation);
        dialog.setContentView(loader);
        // A transparent window background leaves only the ring visible over the screen.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The dialog is returned unshown, so the caller must call show.
        return dialog;
    }
}
