package ZenteTra;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * screenDimensionHandler Class.
 * Handles read and write for screen width and height in sharedpreference.
 */
public class screenDimensionHandler {

    private Context _context;
    // Shared pref mode
    private int PRIVATE_MODE = Context.MODE_PRIVATE;
    // Shared preferences file name
    private static final String PREF_NAME = "pwe_app_dimension_pref";
    /**
     * Width and height are stored under separate keys, so one may be set while the other still
     * reads 0.
     */
    private static final String SC_WIDTH = "pwe_screen_width";
    private static final String SC_HEIGHT = "pwe_screen_height";
    // All Shared Preferences
    private SharedPreferences pref;
    // Editor for Shared preferences
    private SharedPreferences.Editor editor;

    // Constructor
    public screenDimensionHandler(Context context) {
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }


    public void setScWidth(int scWidth){
        editor.putInt(SC_WIDTH,scWidth);
        editor.commit();
    }

    public int getScWidth(){
        // 0 means no width has been stored yet; callers should not take it as a real screen size.
        return pref.getInt(SC_WIDTH, 0);
    }

    public void setScHeight(int scHeight){
        editor.putInt(SC_HEIGHT,scHeight);
        editor.commit();
    }

    public int getScHeight(){
        // Same rule as width: 0 until setScHeight has run.
        return pref.getInt(SC_HEIGHT, 0);
    }
}
