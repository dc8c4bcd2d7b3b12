/*
 * Shows a confirm prompt whose message and button labels the caller sets after construction. An
 * optional Runnable runs when OK is pressed. Cancel goes through Dialog.cancel(), so any cancel
 * listener fires and the Runnable does not.
 */
package com.cylerix.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cylerix.client.R;

public class QueryDialog extends Dialog implements View.OnClickListener {

	Button btnOk, btnCancel;
	TextView lblInfoMessage;

	private Runnable iConfirmListener;

	public QueryDialog(Context aContext) {
		super(aContext, R.style.Theme_CustomDialog);
		setContentView(R.layout.dialog_query);

		getWindow().getAttributes().windowAnimations = R.style.PopupDialogAnimation;

		btnOk = (Button) findViewById(R.id.btnOk);
		btnCancel = (Button) findViewById(R.id.btnCancel);
		lblInfoMessage = (TextView) findViewById(R.id.lblInfo);

		btnOk.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
	}

	public void setOkButtonText(String aName) {
		btnOk.setText(aName);
	}

	public void setCencelButtonText(String aName) {
		btnCancel.setText(aName);
	}

	public void setMessage(String aMessage) {
		lblInfoMessage.setText(aMessage);
	}

	public void setMessage(int aMessageResId) {
		lblInfoMessage.setText(aMessageResId);
	}

	public void setOnConfirmListener(Runnable aConfirmListener) {
		iConfirmListener = aConfirmListener;
	}

	@Override
	public void onClick(View aView) {
		if (aView == btnOk) {
			// The prompt is dismissed before the listener runs, so the listener is free to open
			// another dialog or finish the activity.
			dismiss();
			if (iConfirmListener != null) {
				iConfirmListener.run();
			}
		} else if (aView == btnCancel) {
			cancel();
		}
	}
}
