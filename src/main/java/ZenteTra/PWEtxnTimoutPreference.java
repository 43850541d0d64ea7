package ZenteTra;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Holds three independent transaction flags in one file; a fresh install reads as not minimized,
 * not expired and timer not stopped.
 */
public class PWEtxnTimoutPreference {

	    private Context _context;
	    // Shared pref mode
	    private int PRIVATE_MODE = Context.MODE_PRIVATE;
	    // Shared preferences file name
	    private static final String PREF_NAME = "pwe_txn_timeout_pref";
	    private static final String IS_MINIMIZE = "pwe_is_app_minimize";
	    private static final String IS_TXN_SESSION_EXPIRE = "pwe_is_txn_session_expire";
	    private static final String IS_TXN_TIMER_STOPPED ="pwe_is_txn_timer_stopped";

	    // All Shared Preferences
	    private SharedPreferences pref;
	    // Editor for Shared preferences
	    private SharedPreferences.Editor editor;

	    // Constructor
	    public PWEtxnTimoutPreference(Context context) {
	        this._context = context;
	        // Private mode, so only this app can read these flags.
	        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
	        editor = pref.edit();
	    }

	    /**
	     * This method set the minimizing app state
	     * */

	    public void setIsMinimize(boolean setState){
	        editor.putBoolean(IS_MINIMIZE,setState);
	        // commit writes synchronously, so the flag is already on disk once this returns.
	        editor.commit();
	    }

	    public void setIsTxnSessionExpire(boolean setState){
	        editor.putBoolean(IS_TXN_SESSION_EXPIRE,setState);
	        editor.commit();
	    }

	    public void setIsTxnTimerStopped(boolean setState){
	        editor.putBoolean(IS_TXN_TIMER_STOPPED,setState);
	        editor.commit();
	    }

	    public boolean IsTxnTimerStopped(){
	        // False both when never set and when explicitly cleared; the two cases cannot be told
	        // apart.
	        return pref.getBoolean(IS_TXN_TIMER_STOPPED, false);
	    }
	    /**
	     * This method get the minimizing app state
	     * */

	    public boolean IsMinimize(){
	        return pref.getBoolean(IS_MINIMIZE, false);
	    }

	    public boolean IsTxnSessionExpire(){
	        return pref.getBoolean(IS_TXN_SESSION_EXPIRE, false);
	    }

}
