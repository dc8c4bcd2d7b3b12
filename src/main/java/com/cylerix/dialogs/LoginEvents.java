/*
 * Callbacks for the login outcome: success, failure, or the user skipping login.
 */
package com.cylerix.dialogs;

public interface LoginEvents 
{
	void onLoginSuccess();
	void onLoginFailure();
	void onLoginSkipped();
	
}
