/*
 * Application subclass whose onCreate runs MainActivity.initAppParams and then creates the
 * AppAnalytics singleton, both with the application Context. Because this runs before other
 * components use it, AppAnalytics.getInstance works from then on.
 */
package utils;

import android.app.Application;

import com.google.firebase.iid.FirebaseInstanceId;
import com.cylerix.client.MainActivity;

public class AppCyleRix extends Application
{
	private static final String TAG = AppCyleRix.class.getSimpleName();

	private static final boolean DBG = false;

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		MainActivity.initAppParams(getApplicationContext());
		
		initFirebase();
	}
	
	private void initFirebase()
	{
		AppAnalytics.init(getApplicationContext());
		FirebaseInstanceId.getInstance().getToken();
	}
}
