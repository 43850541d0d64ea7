package ZenteTra;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the bank code string in its own preference file, so its key cannot clash with keys of the
 * other handlers in this package.
 */
public class PWEBankCodeHandler{
    private Context _context;
    // Shared pref mode
    private int PRIVATE_MODE = Context.MODE_PRIVATE;
    // Shared preferences file name
    private static final String PREF_NAME = "pwe_bank_code_pref";
    private static final String BANK_CODES = "pwe_bank_codes";
    // All Shared Preferences
    private SharedPreferences pref;
    // Editor for Shared preferences
    private SharedPreferences.Editor editor;

    // Constructor
    public PWEBankCodeHandler(Context context) {
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        // One editor is created here and reused by every write made through this instance.
        editor = pref.edit();
    }

    //set string of bank codes to shared prefs
    public void setBankCodeString(String strBankCodes){
        editor.putString(BANK_CODES,strBankCodes);
        editor.commit();
    }

    //get string of bank codes from shared prefs
    public String getBankCodeString(){
        // Returns null until setBankCodeString has run, so callers must handle null.
        return pref.getString(BANK_CODES, null);
    }
}
