/*
 * Shows a registration screen that checks email, name and password locally, posts them as a form
 * and, when the server accepts them, stores the returned ticket and credentials, reports success
 * to a static LoginEvents listener and closes. The user can instead open a LoginDialog, skip, or
 * connect through the Facebook SDK. Once a Facebook session opens, the Graph "me" request supplies
 * the user id, which LoginUserCall sends together with the access token and an fb_login flag. Both
 * network tasks drive the spinner through onLoading and report problems through showError, which
 * also stops the spinner. The listener must be set with setLoginListener before this activity
 * starts, because onDestroy clears it.
 */
package com.cylerix.dialogs.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.cylerix.client.AppData;
import com.cylerix.client.MainActivity;
import com.cylerix.client.R;
import com.cylerix.client.utils.Utils;
import com.cylerix.dialogs.LoginDialog;
import com.cylerix.dialogs.LoginEvents;
import com.cylerix.dialogs.UserDetails;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import utils.AppAnalytics;
import utils.http.HttpToJsonTask;
import utils.http.HttpToStringTask;

public class RegisterV2Activity extends Activity implements View.OnClickListener{

	/**
	 * Static so callers can set it before any instance exists. Every outcome path checks it for
	 * null, because it may never have been set and onDestroy clears it.
	 */
	static LoginEvents iCommunication;
	Context iContext;
	RotateAnimation iRotateAnimation;
	EditText txtEmail, txtPassword, txtName;
	TextView lblErrorMessage, lblForgotPassword, lblInfoMessage, lblSkipLogin;
	View progressBar, btnOk, lblSignIn;
	/**
	 * Ticket from the last accepted login or registration; either task writes it here just before
	 * saving it.
	 */
	String iTicket;

	private View btnFacebookConnect;
	private String fbName = null;
	private boolean fbLogin = false;
	private String fbUserId = null;
	/**
	 * Passed unchanged to the Facebook open request; nothing in this class adds entries.
	 */
	private List<String> permissions = new ArrayList<String>();
	/**
	 * Set in the session callback before executeRequest runs, so the Graph callback can pass it to
	 * LoginUserCall as the password argument.
	 */
	private String fbAccessToken;
	// -------------------------------------------------------------------------
	
	private static boolean sIsCreated;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set true here and false in onDestroy, so isCreated reports whether an instance is alive;
		// if two instances overlap, the first one destroyed clears the flag.
		sIsCreated = true;

		setContentView(R.layout.activity_register_v2);
		
		iContext=this;
		
		txtEmail = (EditText) findViewById(R.id.txtEmail);
		txtPassword = (EditText) findViewById(R.id.txtPassword);
		txtName = (EditText) findViewById(R.id.txtName);
		btnOk = findViewById(R.id.btnOk);
		lblErrorMessage = (TextView) findViewById(R.id.lblErrorMessage);
		lblInfoMessage = (TextView) findViewById(R.id.lblInfoRegister);
		progressBar = findViewById(R.id.progressBar);

		lblSkipLogin = (TextView) findViewById(R.id.lblSkipLogin);
		lblSignIn = findViewById(R.id.lblSignIn);
		btnFacebookConnect = findViewById(R.id.btnFacebookConnect);


		Utils.setPressedState(btnFacebookConnect);
		Utils.setPressedState(btnOk);

		lblSkipLogin.setOnClickListener(this);
		// The skip link appears only when the launching intent sets with-skip-option to true; if
		// the extra is missing, the link stays hidden.
		lblSkipLogin.setVisibility(getIntent().getBooleanExtra("with-skip-option", false) ? View.VISIBLE : View.GONE);
		lblSignIn.setOnClickListener(this);
		btnFacebookConnect.setOnClickListener(this);
		btnOk.setOnClickListener(this);

		// Puts the error label and the spinner into their idle state before the user can act.
		hideError();
		setLoadingState(false);
		// A stored email takes priority. Otherwise the value from
		// Utils.fillWithPrimaryEmailAddres, which also receives the info label and a message id,
		// is shown fully selected so that typing replaces it.
		if (UserDetails.loadUserEmail(iContext) != null) {
			txtEmail.setText(UserDetails.loadUserEmail(iContext));
		} else {
			String email = Utils.fillWithPrimaryEmailAddres(iContext, lblInfoMessage, R.string.lbl_register_dialog_info_confirm_email);
			txtEmail.setText(email);
			txtEmail.setSelection(0, email.length());
		}
		// Prefills the stored password so a returning user only has to confirm.
		if (UserDetails.loadUserPassword(iContext) != null) {
			txtPassword.setText(UserDetails.loadUserPassword(iContext));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reapplies the background on every resume, not only at creation.
		Utils.setAppBackground(findViewById(R.id.bgImage), false);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		sIsCreated = false;
		// Stops any spinner left running by a pending task, then drops the listener; a later
		// instance reports to nobody unless setLoginListener is called again.
		setLoadingState(false);
		iCommunication = null;
	}
	
	/**
	 * Replaces the single static listener shared by all instances; call it before starting the
	 * activity.
	 */
	public static void setLoginListener(LoginEvents dailogConnection) {
		iCommunication = dailogConnection;
	}
	
	@Override
	public void onClick(View aView) {
		// Any click first clears an error shown by an earlier attempt.
		hideError();
		
		if(aView==btnOk) {
			String email = txtEmail.getText().toString();
			String password = txtPassword.getText().toString();
			String name = txtName.getText().toString();
			
			
			// The checks run in order and stop at the first failure, so only one message and one
			// analytics event appear; for example, an empty email together with an empty name
			// reports only missing_email.
			if (email != null && email.length() == 0) {
				showError(R.string.missing_email);
				//Analytics
				AppAnalytics.getInstance().sendRegisterEvent(false, "LOCAL_MISSING_EMAIL");
			} else if (!Utils.checkEmailFormat(email)) {
				showError(R.string.invalid_email);
				//Analytics
				AppAnalytics.getInstance().sendRegisterEvent(false, "LOCAL_INVALID_EMAIL_FORMAT");
			} 
			else if (name != null && name.length() == 0) {
				showError(R.string.missing_name);
				//Analytics
				AppAnalytics.getInstance().sendRegisterEvent(false, "LOCAL_MISSING_NAME");
			}
			else if (Utils.checkPassword(password) != 0) {
				showError(Utils.checkPassword(password));
				//Analytics
				AppAnalytics.getInstance().sendRegisterEvent(false, "LOCAL_INVALID_PASSWORD");
			}
			else {
				// Reached only when every local check passes; the task's onLoading shows the
				// spinner while the post runs.
				RegisterUserCall registerCall = new RegisterUserCall(email, password, name);
				registerCall.execute();
			}
		}
		else if(aView==lblSignIn){
			LoginDialog loginDialog = new LoginDialog(getContext());
			// The dialog's listener forwards success and skip to this screen's listener and then
			// closes this screen. A failure leaves the screen open so the user can retry or
			// register instead.
			loginDialog.setLoginListener(new LoginEvents() {
				@Override
				public void onLoginSuccess() {
                    if(RegisterV2Activity.iCommunication!=null){
                        RegisterV2Activity.iCommunication.onLoginSuccess();
                    }
                    finish();
				}

				@Override
				public void onLoginSkipped() {
					if(RegisterV2Activity.iCommunication!=null){
						RegisterV2Activity.iCommunication.onLoginSkipped();
					}
					finish();
				}

				@Override
				public void onLoginFailure() {

				}
			});
			loginDialog.show();
		}else if(aView==lblSkipLogin){
			//Analytics
			AppAnalytics.getInstance().sendSkippedLoginEvent();
			cancelLogin();// close the screen, login cancelled
		}else if(aView==btnFacebookConnect){
			loginOnFaceBook();
		}
		
	}

	@Override
	public void onBackPressed() {
		// Back behaves exactly like the skip link: the listener gets onLoginSkipped and the screen
		// closes.
		cancelLogin();
	}
	
	private Context getContext() {
		return this;
	}


	private void showError(int aStringResId) {
		showError(getContext().getString(aStringResId));
	}

	private void showError(String aMessage) {
		// Stopping the loading state here means every error path, whether local or from a task,
		// also hides the spinner.
		setLoadingState(false);
		
		lblErrorMessage.setVisibility(View.VISIBLE);
		lblErrorMessage.setText(aMessage);
		lblErrorMessage.startAnimation(AnimationUtils.loadAnimation(iContext, android.R.anim.fade_in));
	}

	private void hideError() {
		// INVISIBLE rather than GONE keeps the label's space in the layout, so nothing shifts when
		// an error later appears.
		lblErrorMessage.startAnimation(AnimationUtils.loadAnimation(iContext, android.R.anim.fade_out));
		lblErrorMessage.setVisibility(View.INVISIBLE);
		lblErrorMessage.setText(" ");
	}

	private void setLoadingState(boolean aLoading) {
		View progressParent = findViewById(R.id.progressParent);
		if (aLoading) {
			// Fades in only when the panel is not already showing, so repeated calls with true do
			// not replay the fade.
			if (!progressParent.isShown()) {
				progressParent.startAnimation(AnimationUtils.loadAnimation(iContext, android.R.anim.fade_in));
			}
			progressParent.setVisibility(View.VISIBLE);
			// Passing false selects the 360-to-0 rotation, which turns counter-clockwise.
			startRotateAnimation(progressBar, false);
		} else {
			stopRotateAnimation();
			if (progressParent.isShown()) {
			}
			progressParent.setVisibility(View.INVISIBLE);
		}

	}

	private void cancelLogin() {
		if(iCommunication!=null){
			// Skip is reported both for the skip link and for the back button.
			iCommunication.onLoginSkipped();
		}
		finish();
	}
	
	// ========================================================================
	// Call backs
	// ========================================================================
	public class LoginUserCall extends HttpToJsonTask {

		boolean iFacebookLogin;
		String iEmail, iPassword;

		public LoginUserCall(String aUserEmail, String aPassword, boolean aFacebookLogin) {
			// Placeholders are replaced with URL-encoded values so that characters such as & or =
			// in a value cannot split the form; for example, a&b is sent as a%26b. Java guarantees
			// UTF-8 support, so the catch is not reached in practice.
			try {
				// The credentials go in a form body, never in the URL.
				String data = "user_email=<userEmail>&user_password=<password>";
				data = data.replace("<userEmail>", URLEncoder.encode(aUserEmail, "UTF-8"));
				data = data.replace("<password>", URLEncoder.encode(aPassword, "UTF-8"));
				Url = "https://api.service.example/SignInUser";
				iEmail = aUserEmail;
				iPassword = aPassword;
				iFacebookLogin = aFacebookLogin;
				if (aFacebookLogin) {
					// Lets the server tell a Facebook login, whose fields carry an id and a token,
					// apart from an email login.
					data += "&fb_login=1";
				}
				DataToPost = data.getBytes("UTF-8");
				DataMimeType = "application/x-www-form-urlencoded";
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onResponseJSONObject(JSONObject aJsonObject) throws Throwable {
			String name;
			// The result field is compared without regard to case; anything other than success
			// takes the error branch.
			boolean success = aJsonObject.getString("result").equalsIgnoreCase("success");
			if (success) {
				// Analytics
				AppAnalytics.getInstance().sendLoginEvent(true, null);

				iTicket = aJsonObject.getString("ticket");
				name = aJsonObject.getString("name");

				// Password, ticket and email are all saved before the push installation id is
				// registered.
				UserDetails.saveUserPassword(iContext, iPassword);
				UserDetails.saveUserATicket(iContext, iTicket);
				UserDetails.saveUserEmail(iContext, iEmail);
				MainActivity.addPushInstallationId(iContext);

				// A plain login always saves the returned name. A Facebook login saves it only
				// when Utils.hasContent accepts it, so the profile name already saved in
				// executeRequest is not replaced by an empty value.
				if (!iFacebookLogin || Utils.hasContent(name)) {
					UserDetails.saveUserName(iContext, name);
				}

				if (iCommunication != null) {
					iCommunication.onLoginSuccess();
				}
				finish();
			} else {
				String error = aJsonObject.getString("message");

				// The two known codes map to localized messages and notify the listener of
				// failure. Any other message is shown as sent, and the listener is not called.
				if (error.equals("OPERATION_FAILD")) {
					if (iCommunication != null) {
						iCommunication.onLoginFailure();
					}
					showError(iContext.getString(R.string.server_failure));
				} else if (error.equals("WRONG_USERNAME_OR_PASSWORD")) {
					if (iCommunication != null) {
						iCommunication.onLoginFailure();
					}
					showError(iContext.getString(R.string.username_or_password_not_valid));
				} else {
					showError(error);
				}

				// Analytics
				AppAnalytics.getInstance().sendLoginEvent(false, error);
				// Connectivity is reported as successful even when the login is rejected, because
				// the server did answer.
				AppAnalytics.getInstance().sendLoginConnectivityEvent(true, null);
			}
		}

		@Override
		protected void onLoading(boolean aLoading) {
			super.onLoading(aLoading);
			// Mirrors the task's loading flag onto the spinner panel.
			setLoadingState(aLoading);
		}

		@Override
		protected void onHttpError(int aHttpCode, String aHttpMessage) {
			super.onHttpError(aHttpCode, aHttpMessage);
			// Shows the raw status code, for example "Server response error (503)".
			showError("Server response error (" + aHttpCode + ")");
			//Analytics
			AppAnalytics.getInstance().sendLoginConnectivityEvent(false, "HTTP " + aHttpCode);
		}

		@Override
		protected void onError(Throwable ex) {
			super.onError(ex);
			showError("Unable to connect to the host");
			//Analytics
			AppAnalytics.getInstance().sendLoginConnectivityEvent(false, ex.getClass().getSimpleName());
		}

	}
	// ---------------------------------------------------------------------------------------------------

	public class RegisterUserCall extends HttpToStringTask {

		/**
		 * Uses the same encoding as LoginUserCall, but with the field names user_id, password and
		 * name.
		 */
		public RegisterUserCall(String aUserEmail, String aPassword, String aName) {
			try {
				// The credentials go in a form body, never in the URL.
				String data = "user_id=<userEmail>&password=<password>&name=<name>";
				data = data.replace("<userEmail>", URLEncoder.encode(aUserEmail, "UTF-8"));
				data = data.replace("<password>", URLEncoder.encode(aPassword, "UTF-8"));
				data = data.replace("<name>", URLEncoder.encode(aName, "UTF-8"));
				Url = "https://api.service.example/RegisterUser";
				DataToPost = data.getBytes("UTF-8");
				DataMimeType = "application/x-www-form-urlencoded";
			} catch (UnsupportedEncodingException e) {
			}
		}

		/*
		 * 			response is in the form:
		 * 		ERROR;OPERATION_FAILED
		 * 		ERROR;USERNAME_ALREADY_EXISTS
		 * 		ERROR;PASSWORD_TOO_SHORT
		 * 		SUCCESS;TICKET=<ticket>
		  */

		@Override
		protected void onResponseString(String aData) throws Throwable {
			try {
				// On success the ticket is the trimmed text after the first = that follows TICKET;
				// for example, SUCCESS;TICKET=ab12 with a trailing newline gives ab12. If TICKET
				// or the = is missing, nothing is saved and the screen stays open.
				if (aData.startsWith("SUCCESS")) {
					//Analytics
					AppAnalytics.getInstance().sendRegisterEvent(true, null);

					String token = "TICKET";
					int index = aData.indexOf(token);
					if (index != -1) {
						index = aData.indexOf("=", index);
						if (index != -1) {
							iTicket = aData.substring(index + 1).trim();

							// The values are read from the fields when the response arrives, not
							// kept from the constructor arguments.
							String validPassword = txtPassword.getText().toString();
							String validEmail = txtEmail.getText().toString();
							String validName = txtName.getText().toString();

							UserDetails.saveUserPassword(iContext, validPassword);
							UserDetails.saveUserATicket(iContext, iTicket);
							UserDetails.saveUserEmail(iContext, validEmail);
							UserDetails.saveUserName(iContext, validName);
							MainActivity.addPushInstallationId(iContext);
							// The coupon code is trimmed and stored only when something remains.
							String couponCode = ((EditText) findViewById(R.id.txtCouponCode)).getText().toString().trim();
							if (couponCode.length() > 0) {
								AppData.getInstance().setRegisterCouponCode(couponCode);
							}

							if (iCommunication != null) {
								iCommunication.onLoginSuccess();
							}
							finish();
							// Returning here also skips the connectivity event below, so that
							// event is sent only when no ticket was stored.
							return;
						}
					}
				} else {
					// The codes must match exactly. Any other error string is shown as sent, and
					// the listener is not called.
					if (aData.equals("ERROR;OPERATION_FAILED")) {
						showError(iContext.getString(R.string.server_failure));
						if (iCommunication != null) {
							iCommunication.onLoginFailure();
						}
					} else if (aData.equals("ERROR;USERNAME_ALREADY_EXISTS")) {
						showError(iContext.getString(R.string.username_already_exists));
						if (iCommunication != null) {
							iCommunication.onLoginFailure();
						}
					} else if (aData.equals("ERROR;PASSWORD_TOO_SHORT")) {
						showError(iContext.getString(R.string.invalid_password_range));
						if (iCommunication != null) {
							iCommunication.onLoginFailure();
						}
					} else {
						showError(aData);
					}

					//Analytics
					AppAnalytics.getInstance().sendRegisterEvent(false, aData);
				}
				AppAnalytics.getInstance().sendRegisterConnectivityEvent(true, null);
			} catch (Throwable ex) {
				// Any exception while handling the response shows a toast containing the exception
				// text and reports a connectivity failure named by the exception's class.
				Toast.makeText(iContext, iContext.getString(R.string.operation_failure) + "\n\n" + ex.toString(),
						Toast.LENGTH_LONG).show();
				//Analytics
				AppAnalytics.getInstance().sendRegisterConnectivityEvent(false, ex.getClass().getSimpleName());
			}
		}

		@Override
		protected void onLoading(boolean aLoading) {
			super.onLoading(aLoading);
			setLoadingState(aLoading);
		}

		@Override
		protected void onHttpError(int aHttpCode, String aHttpMessage) {
			super.onHttpError(aHttpCode, aHttpMessage);
			showError("Server response error (" + aHttpCode + ")");
			//Analytics
			AppAnalytics.getInstance().sendRegisterConnectivityEvent(false, "HTTP " + aHttpCode);
		}

		@Override
		protected void onError(Throwable ex) {
			super.onError(ex);
			showError("Unable to connect to the host");
			//Analytics
			AppAnalytics.getInstance().sendRegisterConnectivityEvent(false, ex.getClass().getSimpleName());
		}

	}

	// ============================================================
	// Facebook Login
	// ============================================================

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// request code 110 is not passed to the Facebook session
		if (requestCode != 110) {
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		} else {
			Log.d("Tag", "Call result");
		}
	}



	public void loginOnFaceBook() {

		try {
			Session mSession = Session.getActiveSession();
			// With no active session, a new one is created with SUPPRESS_SSO and made active
			// before openForPublish. Otherwise openActiveSession is used, with login UI allowed.
			if (mSession == null) {

				Session newSession = new Session(this);
				Session.OpenRequest openRequest = new Session.OpenRequest(this);
				openRequest.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
				openRequest.setPermissions(permissions);
				openRequest.setCallback(new Session.StatusCallback() {

					@Override
					public void call(Session session, SessionState state, Exception exception) {



						// Only an opened state continues. The token is stored in preferences and
						// kept in the field before the profile request starts.
						if (state.isOpened()) {


							fbAccessToken = session.getAccessToken();
							setString(getContext(),"fbToken", fbAccessToken);

							executeRequest(session);
						}
					}
				});


				Session.setActiveSession(newSession);
				newSession.openForPublish(openRequest);

			} else {


				Session.openActiveSession(this, true, new Session.StatusCallback() {

					@Override
					public void call(Session session, SessionState state, Exception exception) {


						if (state.isOpened()) {


							fbAccessToken = session.getAccessToken();
							setString(getContext(),"fbToken", fbAccessToken);

							executeRequest(session);
						}
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Closes the active session, clears its stored token and detaches it, so the next
	 * loginOnFaceBook call builds a new session.
	 */
	private void facebookSingOut() {

		Session session = Session.getActiveSession();
		if (session != null) {

			session.closeAndClearTokenInformation();

			// clear the session
			Session.setActiveSession(null);
		}
	}

	public void executeRequest(final Session session) {

		Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {

			@Override
			public void onCompleted(GraphUser user, Response response) {

				// A null user, which is what a failed request delivers, ends the flow silently.
				if (user != null) {
					try {
						fbUserId = user.getId();
						setString(getContext(),"fbUserId", fbUserId);

						// The display name is first and last name joined by one space; it is saved
						// before the server login starts.
						fbName = user.getFirstName() + " " + user.getLastName();
						setString(getContext(),"fbName", fbName);

						fbLogin = true;
						setString(getContext(),"fb_connected", "ok");

						UserDetails.saveUserName(getContext(), fbName);


						// The Facebook user id is sent as user_email and the access token as
						// user_password, with fb_login=1 added.
						LoginUserCall loginCall = new LoginUserCall(fbUserId, fbAccessToken,true);
						loginCall.execute();

					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			}
		});
	}

	public static void setString(Context aContext, String name, String value) {
		// Writes to the private app-pref file; commit writes synchronously, and its result is
		// ignored.
		SharedPreferences sp = aContext.getSharedPreferences("app-pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();

		editor.putString(name, value);
		editor.commit();
	}



	
	// ========================================================================
	
	private void startRotateAnimation(View aView, boolean aClockDirection) {
	    //View animation
	    
	    if (aClockDirection) {
		    iRotateAnimation = new RotateAnimation(0f, +360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	    } else {
		    iRotateAnimation = new RotateAnimation(360f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	    }
	    
	    // One full turn every 1.6 seconds; RESTART with a linear interpolator keeps the speed
	    // constant from turn to turn.
	    iRotateAnimation.setDuration(1600);  //1.6 sec 
	    iRotateAnimation.setRepeatCount(100000);
	    iRotateAnimation.setRepeatMode(Animation.RESTART);
	    iRotateAnimation.setInterpolator(new LinearInterpolator());
	    aView.startAnimation(iRotateAnimation);
		
	}
	private void stopRotateAnimation() {
		// Cancels the rotation and clears the reference, so a second call does nothing.
		if (iRotateAnimation != null)  {
			iRotateAnimation.cancel();
			iRotateAnimation = null;
		}
	}
	// ========================================================================
	
	public static boolean isCreated() {
		// Reads the flag that onCreate sets and onDestroy clears.
		return sIsCreated;
	}


}
