/*
 * Static helpers that read and write named values in the private "app-pref" preferences file; the
 * class keeps no state of its own. Setters commit at once. getString returns null for a missing
 * key, and getInt picks the default by key name.
 */
package com.cylerix.client;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsActivity {

	public static final int AUTO = 0;
	public static final int MANUAL = 1;
	
	public static final boolean DEFUALT_RECORD_WITH_AUDIO = false;
	
	
	/**
	 * commit() writes synchronously before returning.
	 */
	static void setBool(Context aContext, String aName, boolean aValue) {
		SharedPreferences.Editor editor = aContext.getSharedPreferences("app-pref", 
				Context.MODE_PRIVATE).edit();
		editor.putBoolean(aName, aValue);
		editor.commit();
	}
	
	public static boolean getBool(Context aContext, String aName, boolean aDefVal) {
		SharedPreferences pref = aContext.getSharedPreferences("app-pref", 
				Context.MODE_PRIVATE);
		return pref.getBoolean(aName, aDefVal);
	}
	
	
	public static void setString(Context aContext, String aName, String aValue) {
		SharedPreferences.Editor editor = aContext.getSharedPreferences("app-pref", 
				Context.MODE_PRIVATE).edit();
		editor.putString(aName, aValue);
		editor.commit();
	}
	
	public static int getInt(Context aContext, String aName) {
		// "radioGroupAutoLoading" defaults to MANUAL (1); every other key defaults to AUTO (0).
		int defVal = AUTO;
		if (aName.equals("radioGroupAutoLoading")) {
			defVal = MANUAL;
		}
		SharedPreferences pref = aContext.getSharedPreferences("app-pref", 
				Context.MODE_PRIVATE);
		return pref.getInt(aName, defVal);
	}
	
	public static String getString(Context aContext, String aName) {
		return aContext.getSharedPreferences("app-pref", 
				Context.MODE_PRIVATE).getString(aName, null);
	}
}
