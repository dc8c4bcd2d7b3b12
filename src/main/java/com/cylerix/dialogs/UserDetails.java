/*
 * Persists the user's credentials, service tokens and a few UI flags in one private
 * SharedPreferences file named by USER_DETAILS, with a static save and load pair per key. Every
 * save uses commit(), which writes synchronously on the calling thread. Loaders return different
 * defaults for a missing key: null for email, password and the Dropbox and YouTube tokens, an
 * empty string for ticket and name, 0 for the download id, true for the help flag and 1 for the
 * video number. Login state is derived from the ticket, while the Facebook connection is read from
 * a separate SettingsActivity store.
 */
package com.cylerix.dialogs;

import android.content.Context;
import android.content.SharedPreferences;

import com.cylerix.client.Definitions;
import com.cylerix.client.SettingsActivity;
import com.cylerix.client.utils.Utils;

public class UserDetails {

	/**
	 * Name of the single preferences file used by every method here; changing it would leave all
	 * previously saved values unreachable.
	 */
	final static public String USER_DETAILS = "UserDetails";

	public static void saveUserEmail(Context aContext, String aEmail) {
		SharedPreferences preferences = aContext.getSharedPreferences(USER_DETAILS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("email", aEmail);
		editor.commit();
	}

	public static void saveUserPassword(Context aContext, String aPassword) {
		SharedPreferences preferences = aContext.getSharedPreferences(USER_DETAILS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("password", aPassword);
		editor.commit();
	}

	public static void saveUserATicket(Context aContext, String aTickt) {
		SharedPreferences preferences = aContext.getSharedPreferences(USER_DETAILS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("ticket", aTickt);
		editor.commit();
	}

	public static void saveUserName(Context aContext, String aName) {
		SharedPreferences preferences = aContext.getSharedPreferences(USER_DETAILS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("name", aName);
		editor.commit();
	}

	public static String loadUserEmail(Context aContext) {
		SharedPreferences preferences = aContext.getSharedPreferences(USER_DETAILS, Context.MODE_PRIVATE);
		// Returns null, not an empty string, when nothing was saved; ForgotPasswordActivity uses
		// that null to decide whether to prefill from the device instead.
		String info = preferences.getString("email", null);
		return info;
	}

	public static String loadUserPassword(Context aContext) {
		SharedPreferences preferences = aContext.getSharedPreferences(USER_DETAILS, Context.MODE_PRIVATE);
		String info = preferences.getString("password", null);
		return info;
	}

	public static String loadUserTicket(Context aContext) {
		// A non-empty Definitions.DBG_PREDEFINE_TICKET always takes precedence over the stored
		// ticket, and so it also makes isLoggedIn true whatever was saved.
		if (Utils.hasContent(Definitions.DBG_PREDEFINE_TICKET)) return Definitions.DBG_PREDEFINE_TICKET;
		SharedPreferences preferences = aContext.getSharedPreferences(USER_DETAILS, Context.MODE_PRIVATE);
		// A missing ticket yields "" rather than null, so string operations on the result do not
		// throw.
		String info = preferences.getString("ticket", "");
		return info;
	}

	public static String loadUserName(Context aContext) {
		SharedPreferences preferences = aContext.getSharedPreferences(USER_DETAILS, Context.MODE_PRIVATE);
		String name = preferences.getString("name", "");
		return name;
	}

	public static boolean isLoggedIn(Context aContext) {
		// Login state rests solely on the effective ticket, debug override included; with no
		// override, saving an empty ticket ends it.
		return Utils.hasText(loadUserTicket(aContext));
	}

	public static boolean isFBConnected(Context aContext) {
		// Unlike the rest of this class, reads through SettingsActivity, and any non-null value
		// under fb_connected counts as connected.
		return SettingsActivity.getString(aContext, "fb_connected") != null;
	}

	public static void saveDropboxToken(Context aContext, String aToken) {
		SharedPreferences preferences = aContext.getSharedPreferences(USER_DETAILS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("db-token", aToken);
		editor.commit();
	}

	public static String loadDropboxToken(Context aContext) {
		SharedPreferences preferences = aContext.getSharedPreferences(USER_DETAILS, Context.MODE_PRIVATE);
		String info = preferences.getString("db-token", null);
		return info;
	}

	public static void saveYoutubeAccessToken(Context aContext, String aValue) {
		SharedPreferences preferences = aContext.getSharedPreferences(USER_DETAILS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("yt-access-token", aValue);
		editor.commit();
	}

	public static void saveYoutubeRefreshToken(Context aContext, String aValue) {
		SharedPreferences preferences = aContext.getSharedPreferences(USER_DETAILS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("yt-refresh-token", aValue);
		editor.commit();
	}

	public static String loadYoutubeAccessToken(Context aContext) {
		SharedPreferences preferences = aContext.getSharedPreferences(USER_DETAILS, Context.MODE_PRIVATE);
		String info = preferences.getString("yt-access-token", null);
		return info;
	}

	public static String loadYoutubeRefreshToken(Context aContext) {
		SharedPreferences preferences = aContext.getSharedPreferences(USER_DETAILS, Context.MODE_PRIVATE);
		String info = preferences.getString("yt-refresh-token", null);
		return info;
	}

	public static long loadDownloadId(Context aContext) {
		SharedPreferences preferences = aContext.getSharedPreferences(USER_DETAILS, Context.MODE_PRIVATE);
		// 0 comes back when no id has been saved, so 0 stands for no recorded download.
		return preferences.getLong("download-id", 0);
	}

	public static void saveDownloadId(Context aContext, long aDownloadId) {
		SharedPreferences preferences = aContext.getSharedPreferences(USER_DETAILS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("download-id", aDownloadId);
		editor.commit();
	}

	public static void saveShowHelpDialog(Context aContext, boolean aValue) {
		SharedPreferences preferences = aContext.getSharedPreferences(USER_DETAILS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("show-dialog", aValue);
		editor.commit();
	}

	public static boolean loadShowHelpDialog(Context aContext) {
		SharedPreferences preferences = aContext.getSharedPreferences(USER_DETAILS, Context.MODE_PRIVATE);
		// Defaults to true, so the help dialog keeps showing until false has been saved.
		return preferences.getBoolean("show-dialog", true);
	}

	public static int loadVideoOrderNumber(Context aContext) {
		SharedPreferences pref = aContext.getSharedPreferences(USER_DETAILS, Context.MODE_PRIVATE);
		// Starts at 1 when nothing is stored; nothing here advances it, so the next number must be
		// written back through saveVideoOrderNumber.
		return pref.getInt("video-number", 1);
	}

	public static void saveVideoOrderNumber(Context aContext, int aNumber) {
		SharedPreferences preferences = aContext.getSharedPreferences(USER_DETAILS, Context.MODE_PRIVATE);
		SharedPreferences.Editor settings = preferences.edit();
		settings.putInt("video-number", aNumber);
		settings.commit();
	}

}
