/*
 * Collects an email and password in a themed dialog and checks only that the email is present and
 * well formed. It reports the result through public fields, not a callback. On a valid OK the
 * typed values go into mEmail and mPassword, mOnOk is set, and the dialog is dismissed. Cancel
 * calls cancel() and leaves mOnOk false, so whoever handles the dismiss reads these fields to
 * learn the outcome.
 */
package com.cylerix.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cylerix.client.R;
import com.cylerix.client.utils.Utils;

public class LoginYoutubeDialog extends Dialog implements View.OnClickListener {
	LoginEvents iCommunication;
	EditText txtPassword, txtEmail;
	View progressBar;
	TextView lblErrorMessage;

	Context iContext;
	Button btnOk, btnCancel;
	TextView lblInfoMessage;
	String iTicket;
	/**
	 * Stays false unless OK passed validation, which lets a dismiss listener tell a confirmed
	 * close from a cancel or back press.
	 */
	public boolean mOnOk;
	public String mEmail;
	public String mPassword;

	public LoginYoutubeDialog(Context aContext) {
		super(aContext, R.style.Theme_CustomDialog);
		iContext = aContext;
		setContentView(R.layout.dialog_login_youtube);

		getWindow().getAttributes().windowAnimations = R.style.PopupDialogAnimation;

		txtEmail = (EditText) findViewById(R.id.txtEmail);
		txtPassword = (EditText) findViewById(R.id.txtPassword);
		btnOk = (Button) findViewById(R.id.btnOk);
		btnCancel = (Button) findViewById(R.id.btnCancel);
		lblErrorMessage = (TextView) findViewById(R.id.lblErrorMessage);
		lblInfoMessage = (TextView) findViewById(R.id.lblInfoRegister);

		btnOk.setOnClickListener(this);
		btnCancel.setOnClickListener(this);

		hideError();
	}

	public void setInterfaceListner(LoginEvents dailogConnection) {
		iCommunication = dailogConnection;
	}

	@Override
	public void onClick(View aView) {
		// Each click first clears the previous message, so only the latest validation result is
		// visible.
		hideError();
		if (aView == btnOk) {
			String email = txtEmail.getText().toString();
			String password = txtPassword.getText().toString();

			// Only the email is checked: empty shows missing_email and malformed shows
			// invalid_email, while the password is passed through as typed.
			if (email != null && email.length() == 0) {
				showError(R.string.missing_email);
			} else if (!Utils.checkEmailFormat(email)) {
				showError(R.string.invalid_email);
			} else {
				mEmail = email;
				mPassword = password;
				mOnOk = true;
				dismiss();
			}
		} else if (aView == btnCancel) {
			cancel();
		}
	}

	private void showError(int aStringResId) {
		showError(getContext().getString(aStringResId));
	}

	private void showError(String aMessage) {
		lblErrorMessage.setVisibility(View.VISIBLE);
		lblErrorMessage.setText(aMessage);
		lblErrorMessage.startAnimation(AnimationUtils.loadAnimation(iContext, android.R.anim.slide_in_left));
	}

	private void hideError() {
		lblErrorMessage.setVisibility(View.INVISIBLE);
		lblErrorMessage.setText(" ");
	}
}
