/*
 * Stores string settings in a shared-preferences file named "userPref" and reads them back. Every
 * read and write reopens that file through getUserPreferences. The save and login-check methods
 * hold the lock of a single static instance, but getForKey does not. initPreferences writes XML
 * defaults into the default shared preferences, which is a different file from "userPref".
 */
package com.teldafen.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.teldafen.TKApp;
import com.teldafen.models.TKLogger;
import com.trekea.androidapp.R;

public class PreferencesUtility {

	/**
	 * Used only as a monitor by the synchronized blocks in this class.
	 */
	private static PreferencesUtility instance = new PreferencesUtility();

	/** Inititalize a settings*/
	public static void initPreferences(Context ctx) {
		// With readAgain set to true the defaults are reapplied on every call, but keys that
		// already have a value are left alone.
		PreferenceManager.setDefaultValues(ctx, R.xml.preferences, true);
	}

	/** Returns the user's shared preference object */
	private static SharedPreferences getUserPreferences() {
		synchronized (instance) {
			// From API 11 on, MODE_MULTI_PROCESS makes the file reload when other processes have
			// written to it.
			return TKApp.getCtx().getSharedPreferences("userPref",
					(ApplicationHelper.getSDKVersion() >= 11 ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE));
		}
	}
	
	/** Returns true if a user login is stored */
	public static boolean loadPreferences() {
		synchronized (instance) {
			boolean result = false;
			String userLogin = getUserPreferences().getString("LOGIN","");
			Log.e("userLogin",userLogin);
			// A stored empty login counts as no login, the same as a missing key.
			if(!getUserPreferences().getString("LOGIN","").equals("")){
				Log.e("grid",getUserPreferences().getString("GRID",""));
				result = true;
			}
			return result;
		}
	}
	
	
	/** Save preferences*/
	 public static void savePreferences(String key, String val) {
		synchronized (instance) {
			SharedPreferences.Editor editor = getUserPreferences().edit();
			// A null value deletes the key, so getForKey later returns the caller's default.
			if (val == null) {
				editor.remove(key);
			} else {
				editor.putString(key, val);
			}
			// commit writes synchronously, and a failure is only logged; the caller is not told.
			boolean r = editor.commit();
			if (!r) {
				TKLogger.logMsg("Settings could not be saved", TKLogger.kTRACEERRORS);
			}
		}
	}

	/** Retrieve the value corresponding to the key. If the key is not found defaultValue is returned */
	static public String getForKey(String key, String defaultValue) {
		String result = defaultValue;
		// A key that is present but holds "" returns "", not the default.
		if (getUserPreferences().contains(key)) {
			result = getUserPreferences().getString(key,"");
		}
		return result;
	}
	
}
