// Stand-in for Firebase Analytics (not available here): events go to the log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
	private static FirebaseAnalytics	sInstance;

	public static synchronized FirebaseAnalytics getInstance(Context aContext) {
		if (sInstance == null) {
			sInstance = new FirebaseAnalytics();
		}
		return sInstance;
	}

	public void logEvent(String aName, Bundle aParams) {
		Log.i("FirebaseAnalytics", aName + " " + aParams);
	}
}
