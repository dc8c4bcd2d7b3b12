/*
 * Opens LoginActivity instead of a real dialog and passes a with-skip-option extra. The listener
 * reaches the activity through its static setter. The single-top and reorder-to-front flags reuse
 * an existing instance instead of starting another one.
 */
package com.cylerix.dialogs;

import android.content.Context;
import android.content.Intent;

import com.cylerix.dialogs.activities.LoginActivity;

public class LoginDialog 
{
	Context iContext;
	
	public LoginDialog(Context aContext)
	{
		iContext = aContext;
	}
	
	public void setLoginListener(LoginEvents dailogConnection)
	{
		LoginActivity.setLoginListener(dailogConnection);		
	}
	
	
	public void show()
	{
		show(false);
	}
	
	public void show(boolean aWithSkipOption)
	{
		Intent i = new Intent(iContext, LoginActivity.class);
		i.putExtra("with-skip-option", aWithSkipOption);
		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		iContext.startActivity(i);
	}

}
