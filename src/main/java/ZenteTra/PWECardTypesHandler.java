/*
 * Stores one string under a single key in a private SharedPreferences file: setCardTypsExpJson
 * writes it and getCardTypsExpJson reads it back. The constructor opens the file and creates the
 * one editor that each write reuses.
 */
package ZenteTra;

import android.content.Context;
import android.content.SharedPreferences;

public class PWECardTypesHandler {
    private Context _context;
    // Shared pref mode
    private int PRIVATE_MODE = Context.MODE_PRIVATE;
    // Shared preferences file name
    private static final String PREF_NAME = "pwe_card_type_pref";
    private static final String CARD_TYPES_ARRAY = "card_types_array";
    // All Shared Preferences
    private SharedPreferences prefC;
    // Editor for Shared preferences
    private SharedPreferences.Editor editor;

    public PWECardTypesHandler(Context context){
        this._context = context;
        prefC = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = prefC.edit();
    }

    public void setCardTypsExpJson(String cardTypsArray) {
        editor.putString(CARD_TYPES_ARRAY, cardTypsArray);
        // commit writes to disk synchronously before returning, so a later read sees the new
        // value.
        editor.commit();
    }

    public String getCardTypsExpJson(){
        // Returns an empty string, not null, when nothing has been stored yet.
        return prefC.getString(CARD_TYPES_ARRAY, "");
    }
}
