package ZenteTra;

import android.content.Context;
import android.content.SharedPreferences;

public class PWEUpiListHandler {

    private Context context;
    // Shared pref mode
    private int PRIVATE_MODE = Context.MODE_PRIVATE;
    // Shared preferences file name
    private static final String PREF_NAME = "pwe_upi_list_pref";
    private static final String UPI_LIST = "pwe_upi_list";
    // All Shared Preferences
    private SharedPreferences pref;
    // Editor for Shared preferences
    private SharedPreferences.Editor editor;

    // Constructor
    public PWEUpiListHandler(Context context) {
        this.context = context;
        // Private mode, so only this app can read the file.
        pref = this.context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    //set string of UPI list to shared prefs
    public void setUpiListString(String strUpiList){
        editor.putString(UPI_LIST,strUpiList);
        // commit writes to disk before returning; its success result is ignored.
        editor.commit();
    }

    //get string of UPI list from shared prefs
    public String getUpiListString(){
        // Returns null when no list has been stored yet, so callers must check before use.
        return pref.getString(UPI_LIST, null);
    }
}
