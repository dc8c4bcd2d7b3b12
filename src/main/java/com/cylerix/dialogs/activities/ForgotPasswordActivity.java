/*
 * Asks the server to send a user's password to their email. The screen validates the typed
 * address, then issues a request through SendPasswordCall, an HttpToStringTask whose callbacks
 * drive a spinner overlay and the error label. The field is prefilled from the saved user email,
 * or otherwise from a helper that supplies a device address. A success reply shows a toast and
 * finishes the activity; the two known error codes map to localized messages, and any other reply
 * is shown verbatim.
 */
package com.cylerix.dialogs.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cylerix.client.R;
import com.cylerix.client.utils.DrawerUtils;
import com.cylerix.client.utils.Utils;
import com.cylerix.dialogs.UserDetails;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import utils.http.HttpToStringTask;

public class ForgotPasswordActivity extends Activity implements View.OnClickListener {
	EditText txtEmail;
	View btnOk;
	TextView lblErrorMessage, lblInfoMessage;
	Context iContext;
	private RotateAnimation iRotateAnimation;
	View progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		iContext = this;

		setContentView(R.layout.activity_forgot_password);

		txtEmail = (EditText) findViewById(R.id.txtEmail);
		btnOk = findViewById(R.id.btnOk);
		lblErrorMessage = (TextView) findViewById(R.id.lblErrorMessage);
		lblInfoMessage = (TextView) findViewById(R.id.lblInfo);
		progressBar = findViewById(R.id.progressBar);

		btnOk.setOnClickListener(this);

		hideError();
		setLoadingState(false);

		if (UserDetails.loadUserEmail(iContext) != null) {
			txtEmail.setText(UserDetails.loadUserEmail(iContext));
		} else {
			String email = Utils.fillWithPrimaryEmailAddres(iContext, lblInfoMessage, R.string.enter_a_vaild_email);
			txtEmail.setText(email);
			// Selecting the whole prefilled address lets the user replace it just by typing.
			txtEmail.setSelection(0, email.length());
		}

		DrawerUtils.setBackButton(this);
		DrawerUtils.unsetMenuButton(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Utils.setAppBackground(findViewById(R.id.bgImage), false);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the rotation and hides the overlay if the activity is destroyed while a request is
		// still loading.
		setLoadingState(false);
	}

	@Override
	public void onClick(View aView) {
		hideError();
		if (aView == btnOk) {
			String email = txtEmail.getText().toString();

			if (email != null && email.length() == 0) {
				showError(R.string.missing_email);
			} else if (!Utils.checkEmailFormat(email)) {
				showError(R.string.invalid_email);
			} else {
				SendPasswordCall mail = new SendPasswordCall(email);
				mail.execute();
			}
		}
	}

	private void showError(int aStringResId) {
		showError(getContext().getString(aStringResId));
	}

	private Context getContext() {
		return this;
	}

	private void showError(String aMessage) {
		// Any error also ends the loading state, so the spinner never keeps running behind a
		// message.
		setLoadingState(false);
		lblErrorMessage.setVisibility(View.VISIBLE);
		lblErrorMessage.setText(aMessage);
		lblErrorMessage.startAnimation(AnimationUtils.loadAnimation(iContext, android.R.anim.slide_in_left));
	}

	private void hideError() {
		lblErrorMessage.setVisibility(View.INVISIBLE);
		lblErrorMessage.setText(" ");
	}

	public class SendPasswordCall extends HttpToStringTask {
		public SendPasswordCall(String aUserEmail) {
			try {
				String url = "https://api.service.example/SendPassword?user_id=<userEmail>";
				url = url.replace("<userEmail>", URLEncoder.encode(aUserEmail, "UTF-8"));
				Url = url;
				Log.i("url", Url);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onResponseString(String aData) {
			try {
				// SUCCESS is matched as a prefix, so trailing text is allowed, while the two error
				// codes must match exactly; any other body reaches the user unchanged.
				if (aData.startsWith("SUCCESS")) {
					Toast.makeText(iContext, iContext.getString(R.string.send_password_operation_success), Toast.LENGTH_LONG).show();
					finish();
				} else if (aData.equals("ERROR;OPERATION_FAILED")) {
					showError(iContext.getString(R.string.server_failure));
				} else if (aData.equals("ERROR;WRONG_USERNAME")) {
					showError(iContext.getString(R.string.username_failure));
				} else {
					showError(aData);
				}
			} catch (Throwable e) {
				e.printStackTrace();
				Toast.makeText(iContext, iContext.getString(R.string.operation_failure) + "\n\n" + e.toString(), Toast.LENGTH_LONG).show();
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
		}

		@Override
		protected void onError(Throwable ex) {
			super.onError(ex);
			showError("Unable to connect to the host");
		}
	}

	private void setLoadingState(boolean aLoading) {
		final View progressParent = findViewById(R.id.progressParent);
		if (aLoading) {
			// The isShown check makes the fade-in play only when the overlay goes from hidden to
			// visible, not on repeated loading calls.
			if (!progressParent.isShown()) progressParent.startAnimation(AnimationUtils.loadAnimation(iContext, android.R.anim.fade_in));
			progressParent.setVisibility(View.VISIBLE);
			startRotateAnimation(progressBar, false);
		} else {
			stopRotateAnimation();
			if (progressParent.isShown()) {
			}
			progressParent.setVisibility(View.INVISIBLE);
		}
	}

	private void startRotateAnimation(View aView, boolean aClockDirection) {
		if (aClockDirection) {
			iRotateAnimation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		} else {
			iRotateAnimation = new RotateAnimation(360, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		}
		// The 360-to-0 range turns the spinner counter-clockwise; 1600 ms per turn times 100000
		// repeats is about 44 hours, so in practice it runs until stopRotateAnimation cancels it.
		iRotateAnimation.setDuration(1600);
		iRotateAnimation.setRepeatCount(100000);
		iRotateAnimation.setRepeatMode(RotateAnimation.RESTART);
		iRotateAnimation.setInterpolator(new LinearInterpolator());
		aView.startAnimation(iRotateAnimation);
	}

	private void stopRotateAnimation() {
		// The null check lets stopping be called repeatedly, since setLoadingState(false) runs
		// from onCreate, showError and onDestroy even when nothing is spinning.
		if (iRotateAnimation != null) {
			iRotateAnimation.cancel();
			iRotateAnimation = null;
		}
	}

}
