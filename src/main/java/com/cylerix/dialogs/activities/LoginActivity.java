/*
 * Runs a sign-in screen that accepts either an email and password or a Facebook account, and
 * reports the outcome to a listener kept in a static field. Email login first checks the fields
 * locally. LoginUserCall then posts them as a form and, on a success reply, stores the password,
 * ticket, email and name through UserDetails before it notifies the listener and finishes.
 * Facebook login opens a session, fetches the user's profile, then reuses LoginUserCall with the
 * profile id, the access token and a Facebook flag. onDestroy clears the shared listener, so
 * setLoginListener must be called again before each launch.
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

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.cylerix.client.MainActivity;
import com.cylerix.client.R;
import com.cylerix.client.utils.Utils;
import com.cylerix.dialogs.ForgotPasswordDialog;
import com.cylerix.dialogs.LoginEvents;
import com.cylerix.dialogs.RegisterDialog;
import com.cylerix.dialogs.UserDetails;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import utils.AppAnalytics;
import utils.http.HttpToJsonTask;

public class LoginActivity extends Activity implements View.OnClickListener {

	/**
	 * Shared by every instance and set from outside through setLoginListener. Every use checks it
	 * for null, so the screen still works when no listener is registered.
	 */
	static LoginEvents iCommunication;

	EditText txtEmail;
	EditText txtPassword;
	View btnOk;
	RotateAnimation iRotateAnimation;

	TextView lblInfoMessage;
	TextView lblErrorMessage;
	TextView lblSkipLogin;
	TextView lblForgotPassword;
	View lblRegister;

	View progressBar;

	Context iContext;

	/**
	 * Holds the ticket from the last successful sign-in reply, which is also written to
	 * UserDetails.
	 */
	String iTicket;

	private String fbName = null;
	private boolean fbLogin = false;
	private String fbUserId = null;
	private String fbAccessToken;
	private View btnFacebookConnect;

	private List<String> permissions = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);

		iContext = this;

		txtEmail = (EditText) findViewById(R.id.txtEmail);
		txtPassword = (EditText) findViewById(R.id.txtPassword);
		btnOk = findViewById(R.id.btnOk);

		lblErrorMessage = (TextView) findViewById(R.id.lblErrorMessage);

		lblInfoMessage = (TextView) findViewById(R.id.lblInfoRegister);
		progressBar = findViewById(R.id.progressBar);

		lblForgotPassword = (TextView) findViewById(R.id.lblForgotPassword);
		lblSkipLogin = (TextView) findViewById(R.id.lblSkipLogin);
		lblRegister = findViewById(R.id.lblRegister);

		btnFacebookConnect = findViewById(R.id.btnFacebookConnect);

		Utils.setPressedState(btnFacebookConnect);
		Utils.setPressedState(btnOk);

		lblForgotPassword.setOnClickListener(this);
		lblSkipLogin.setOnClickListener(this);
		// The skip link is shown only when the launching intent sets the "with-skip-option" extra
		// to true.
		lblSkipLogin.setVisibility(getIntent().getBooleanExtra("with-skip-option", false) ? View.VISIBLE : View.GONE);
		lblRegister.setOnClickListener(this);
		btnFacebookConnect.setOnClickListener(this);

		btnOk.setOnClickListener(this);

		hideError();
		setLoadingState(false);

		// A saved email takes priority. Otherwise Utils proposes an address, and the whole text is
		// selected so that typing replaces it.
		if (UserDetails.loadUserEmail(iContext) != null)
			txtEmail.setText(UserDetails.loadUserEmail(iContext));
		else
		{
			String email = Utils
					.fillWithPrimaryEmailAddres(iContext, lblInfoMessage,
							R.string.lbl_register_dialog_info_confirm_email);
			txtEmail.setText(email);
			txtEmail.setSelection(0, email.length());
		}

		if (UserDetails.loadUserPassword(iContext) != null)
			txtPassword.setText(UserDetails.loadUserPassword(iContext));

	}

	@Override
	protected void onResume() {
		super.onResume();
		Utils.setAppBackground(findViewById(R.id.bgImage), false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		setLoadingState(false);
		// Dropping the listener here means a task that finishes after the screen is gone reports
		// to no one.
		iCommunication = null;
	}

	public static void setLoginListener(LoginEvents dailogConnection) {
		iCommunication = dailogConnection;
	}

	@Override
	public void onClick(View aView) {

		hideError();

		if (aView == btnOk) {
			String email = txtEmail.getText().toString();
			String password = txtPassword.getText().toString();

			// An empty field gets its own message before the format check. Each local rejection is
			// logged to analytics with a distinct reason code and stops before any network call.
			if (email != null && email.length() == 0) {
				showError(R.string.missing_email);

				AppAnalytics.getInstance().sendLoginEvent(
						false,
						"LOCAL_MISSING_EMAIL");

				return;
			}

			if (!Utils.checkEmailFormat(email)) {
				showError(R.string.invalid_email);

				AppAnalytics.getInstance().sendLoginEvent(
						false,
						"LOCAL_INVALID_EMAIL_FORMAT");

				return;
			}

			// checkPassword returns 0 when the password passes. Any other value is used as a
			// string resource id for the error text.
			if (Utils.checkPassword(password) != 0) {

				showError(Utils.checkPassword(password));

				AppAnalytics.getInstance().sendLoginEvent(
						false,
						"LOCAL_INVALID_PASSWORD");

				return;
			}

			LoginUserCall loginCall = new LoginUserCall(email, password, false);
			loginCall.execute();

		} else if (aView == lblForgotPassword) {

			ForgotPasswordDialog forgotPasswordDialog = new ForgotPasswordDialog(
					getContext());
			forgotPasswordDialog.show();

		} else if (aView == lblRegister) {
			// If a register dialog already exists, this screen just finishes instead of opening
			// another one.
			if(RegisterDialog.isCreated())
			{
				finish();
			}
			else {
				RegisterDialog registerDialog = new RegisterDialog(getContext());

				// A successful registration is forwarded to this screen's listener as a login
				// success, and the screen then closes.
				registerDialog.setInterfaceListner(new LoginEvents() {
					@Override
					public void onLoginSuccess() {
						if (iCommunication != null)
							iCommunication.onLoginSuccess();
						finish();
					}

					@Override
					public void onLoginSkipped() {
					}

					@Override
					public void onLoginFailure() {
					}
				});

				registerDialog.show();
			}

		}

		else if (aView == lblSkipLogin) {
			AppAnalytics.getInstance().sendSkippedLoginEvent();
			// Skipping tells the listener onLoginSkipped and closes the screen.
			cancelLogin();
		} else if (aView == btnFacebookConnect) {
			loginOnFaceBook();
		}

	}

	private Context getContext() {
		return this;
	}

	private void showError(int aStringResId) {
		showError(getContext().getString(aStringResId));
	}

	private void showError(String aMessage) {
		// Showing an error always ends the loading state, so the spinner never stays up beside a
		// message.
		setLoadingState(false);
		lblErrorMessage.setVisibility(View.VISIBLE);
		lblErrorMessage.setText(aMessage);
		lblErrorMessage.startAnimation(AnimationUtils.loadAnimation(iContext,
				android.R.anim.fade_in));
	}

	private void hideError() {
		lblErrorMessage.startAnimation(AnimationUtils.loadAnimation(
				iContext, android.R.anim.fade_out));
		lblErrorMessage.setVisibility(View.INVISIBLE);
		// INVISIBLE plus a single space keeps the label's space in the layout, so the form does
		// not jump when an error appears.
		lblErrorMessage.setText(" ");
	}

	private void setLoadingState(boolean aLoading) {
		View progressParent = findViewById(R.id.progressParent);
		if (aLoading) {
			// Fades in only when the panel is not already visible, so repeated calls with true do
			// not restart the fade.
			if (!progressParent.isShown()) {
				progressParent.startAnimation(AnimationUtils.loadAnimation(iContext,
						android.R.anim.fade_in));
			}
			progressParent.setVisibility(View.VISIBLE);
			startRotateAnimation(progressBar, false);

		} else {
			// Stops the spinner's rotation before the panel is hidden.
			stopRotateAnimation();

			if (progressParent.isShown()) {
			}
			progressParent.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Used by the skip link.
	 */
	private void cancelLogin() {
		if (iCommunication != null)
			iCommunication.onLoginSkipped();
		finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * One request per instance. Url, DataToPost and DataMimeType are filled in the constructor and
	 * read by execute().
	 */
	public class LoginUserCall extends HttpToJsonTask {

		boolean iFacebookLogin;
		String iEmail, iPassword;

		public LoginUserCall(String aUserEmail, String aPassword,
				boolean aFacebookLogin) {
			try {
				// The credentials go in a form body, never in the URL.
				String data = "user_email=<userEmail>&user_password=<password>";

				data = data.replace("<userEmail>",
						URLEncoder.encode(aUserEmail, "UTF-8"));
				data = data.replace("<password>",
						URLEncoder.encode(aPassword, "UTF-8"));

				Url = "https://app.login-service.example/SignInUser";
				iEmail = aUserEmail;
				iPassword = aPassword;

				iFacebookLogin = aFacebookLogin;
				// For Facebook sign-in the email slot carries the profile id and the password slot
				// carries the access token, and fb_login=1 marks the request.
				if (aFacebookLogin)
					data += "&fb_login=1";
				DataToPost = data.getBytes("UTF-8");
				DataMimeType = "application/x-www-form-urlencoded";

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

		}

		@Override
		protected void onResponseJSONObject(JSONObject aJsonObject)
				throws Throwable {
			// The reply's "result" is compared without regard to case, so "SUCCESS" also counts as
			// success.
			boolean success = aJsonObject.getString("result")
					.equalsIgnoreCase("success");

			if (success) {
				AppAnalytics.getInstance().sendLoginEvent(true, null);

				iTicket = aJsonObject.getString("ticket");

				String name = aJsonObject.getString("name");

				UserDetails.saveUserPassword(iContext, iPassword);
				UserDetails.saveUserATicket(iContext, iTicket);
				UserDetails.saveUserEmail(iContext, iEmail);
				MainActivity.addPushInstallationId(iContext);
				// On Facebook sign-in an empty server name is not saved, so the name stored from
				// the profile stays.
				if (!iFacebookLogin || Utils.hasContent(name))
					UserDetails.saveUserName(iContext, name);

				if (iCommunication != null)
					iCommunication.onLoginSuccess();

				// Finishes the outer activity, not the task.
				LoginActivity.this.finish();

			} else {
				String error = aJsonObject.getString("message");

				// Only these two known codes notify the listener of failure and show a localized
				// text. Any other message is shown as received.
				if (error.equals("OPERATION_FAILD")) {
					if (iCommunication != null)
						iCommunication.onLoginFailure();
					showError(iContext.getString(R.string.server_failure));
				} else if (error.equals("WRONG_USERNAME_OR_PASSWORD")) {
					if (iCommunication != null)
						iCommunication.onLoginFailure();
					showError(iContext
							.getString(R.string.username_or_password_not_valid));
				} else
					showError(error);

				AppAnalytics.getInstance().sendLoginEvent(false, error);
				// The connectivity event is sent with true, since the server did answer.
				AppAnalytics.getInstance().sendLoginConnectivityEvent(true,
						null);
			}
		}

		@Override
		protected void onLoading(boolean aLoading) {
			super.onLoading(aLoading);
			// Ties the spinner to the request's own loading callbacks.
			setLoadingState(aLoading);
		}

		@Override
		protected void onHttpError(int aHttpCode, String aHttpMessage) {
			super.onHttpError(aHttpCode, aHttpMessage);

			// An HTTP error status is shown with its numeric code, for example "Server response
			// error (500)".
			showError("Server response error (" + aHttpCode + ")");
			AppAnalytics.getInstance().sendLoginConnectivityEvent(false,
					"HTTP " + aHttpCode);
		}

		@Override
		protected void onError(Throwable ex) {
			super.onError(ex);

			showError("Unable to connect to the host");
			// Records the exception's class name, such as SocketTimeoutException, as the reason.
			AppAnalytics.getInstance().sendLoginConnectivityEvent(false,
					ex.getClass().getSimpleName());
		}

	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Results for request code 110 are only logged. All other results go to the active
		// Facebook session so that it can finish opening.
		if (requestCode == 110) {
			Log.d("Tag", "Call result");
		} else {
			Session.getActiveSession().onActivityResult(this,
					requestCode, resultCode, data);
		}
	}

	public void loginOnFaceBook() {
		try {
			Session mSession = Session.getActiveSession();

			// With no active session, a new one is built that opens in the web dialog
			// (SUPPRESS_SSO) and asks for publish permissions.
			if (mSession == null) {
				mSession = new Session(this);

				Session.OpenRequest openRequest = new Session.OpenRequest(
						this);
				openRequest
						.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
				openRequest.setPermissions(permissions);
				openRequest
						.setCallback(new Session.StatusCallback() {

							@Override
							public void call(Session session,
									SessionState state,
									Exception exception) {
								// Acts only once the session is open. Earlier states and errors
								// are ignored, so a failed Facebook login shows no message.
								if (state.isOpened()) {

									fbAccessToken = session
											.getAccessToken();
									setString(LoginActivity.this,
											"fbToken", fbAccessToken);

									executeRequest(session);
								}
							}
						});

				Session.setActiveSession(mSession);
				mSession.openForPublish(openRequest);

			} else {
				// With an existing session, it is reopened and the login UI may be shown. The same
				// open-state handling follows.
				Session.openActiveSession(this, true,
						new Session.StatusCallback() {
							@Override
							public void call(Session session,
									SessionState state, Exception exception) {

								if (state.isOpened()) {
									fbAccessToken = session.getAccessToken();
									setString(LoginActivity.this, "fbToken",
											fbAccessToken);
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
	 * Closes the active session, clears its cached token and unsets it.
	 */
	private void facebookSingOut() {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.closeAndClearTokenInformation();
			Session.setActiveSession(null);
		}
	}

	/**
	 * Asks the Graph API for the current user. A null user, which is what a failed request gives,
	 * leads to nothing further.
	 */
	public void executeRequest(Session session) {
		Request.executeMeRequestAsync(session,
				new Request.GraphUserCallback() {

					@Override
					public void onCompleted(GraphUser user, Response response) {
						if (user != null) {
							try {
								fbUserId = user.getId();
								setString(LoginActivity.this, "fbUserId",
										fbUserId);
								// The name is built from first and last name, for example "Ann"
								// and "Lee" give "Ann Lee". It is saved before the server call,
								// which keeps it when the reply's name is empty.
								fbName = user.getFirstName() + " "
										+ user.getLastName();
								setString(LoginActivity.this, "fbName", fbName);
								fbLogin = true;
								setString(LoginActivity.this, "fb_connected",
										"ok");

								UserDetails.saveUserName(getContext(), fbName);
								
								// The server sign-in can start only after both the token and the
								// profile id are known.
								LoginUserCall facebookLoginCall = new LoginUserCall(fbUserId, fbAccessToken, true);
								facebookLoginCall.execute();
								
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					}
				});

	}

	/**
	 * Writes one string into the private "app-pref" preferences. commit() writes synchronously
	 * before returning.
	 */
	public static void setString(Context aContext, String name, String value) {
		SharedPreferences.Editor editor = aContext.getSharedPreferences(
				"app-pref", Context.MODE_PRIVATE).edit();
		editor.putString(name, value);
		editor.commit();
	}

	private void startRotateAnimation(View aView, boolean aClockDirection) {
		// Rotation pivots on the view's centre. false, as used by the spinner, runs from 360 to 0
		// degrees, which is counter-clockwise.
		if (aClockDirection)
			iRotateAnimation = new RotateAnimation(0, 360,
					Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		else
			iRotateAnimation = new RotateAnimation(360, 0,
					Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

		// One turn takes 1600 ms. With 100000 repeats this comes to about 44 hours, so in practice
		// the spin lasts until stopRotateAnimation cancels it.
		iRotateAnimation.setDuration(1600);
		iRotateAnimation.setRepeatCount(100000);
		iRotateAnimation.setRepeatMode(Animation.RESTART);
		iRotateAnimation.setInterpolator(new LinearInterpolator());
		aView.startAnimation(iRotateAnimation);
	}

	/**
	 * Does nothing if no rotation is running, so the loading state can be cleared more than once.
	 */
	private void stopRotateAnimation() {
		if (iRotateAnimation != null) {
			iRotateAnimation.cancel();
			iRotateAnimation = null;
		}
	}

}
