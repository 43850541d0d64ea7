/*
 * A plain ProgressBar subclass; PWECustomComponentHelper gives it a PWELoaderAnimation as its
 * indeterminate drawable.
 */
package custom_ui_components.loader;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * The kit's spinning loader; it shows the PWELoaderAnimation set as its indeterminate drawable.
 */
public class PWELoader extends ProgressBar {

    public PWELoader(Context context) {
        super(context);
    }

    public PWELoader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
