/*
 * Shows the forgot-password screen by starting ForgotPasswordActivity from the stored context; the
 * single-top flag stops a second copy from stacking on one already at the top.
 */
package com.cylerix.dialogs;

import android.content.Context;
import android.content.Intent;

import com.cylerix.dialogs.activities.ForgotPasswordActivity;

public class ForgotPasswordDialog 
{
	Context iContext;
	
	public ForgotPasswordDialog(Context aContext)
	{
		iContext = aContext;
	}
	
	public void show()
	{
		Intent i = new Intent(iContext, ForgotPasswordActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		iContext.startActivity(i);
	}

}
