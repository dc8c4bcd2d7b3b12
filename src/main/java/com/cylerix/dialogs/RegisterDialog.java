/*
 * Shows no dialog itself: it starts RegisterV2Activity with a flag for the skip option. The
 * listener is handed to a static setter on that activity, so it outlives this object.
 */
package com.cylerix.dialogs;

import android.content.Context;
import android.content.Intent;

import com.cylerix.dialogs.activities.RegisterV2Activity;

public class RegisterDialog {

	Context iContext;

	public RegisterDialog(Context aContext) {
		iContext = aContext;
	}

	public void setInterfaceListner(LoginEvents dailogConnection) {
		RegisterV2Activity.setLoginListener(dailogConnection);
	}

	public void show() {
		show(false);
	}

	public void show(boolean aWithSkipOption) {
		Intent intent = new Intent(iContext, RegisterV2Activity.class);
		intent.putExtra("with-skip-option", aWithSkipOption);
		// Together these flags bring an existing registration screen forward instead of stacking a
		// new copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		iContext.startActivity(intent);
	}

	public static boolean isCreated() {
		return RegisterV2Activity.isCreated();
	}

}
