package com.cylerix.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cylerix.client.R;

/**
 * A one-button message dialog. The confirm listener runs only on OK, after dismiss, and never on
 * back or cancel.
 */
public class InfoDialog extends Dialog implements View.OnClickListener
{
	Button btnOk;
	TextView lblInfoMessage;
	private Runnable iConfirmListener;

	/**
	 * Main construector
	 */
	public InfoDialog(Context aContext)
	{
		super(aContext, R.style.Theme_CustomDialog);
		setContentView(R.layout.dialog_info);
		// The window animation must be set before the dialog is shown to take effect.
		getWindow().getAttributes().windowAnimations = R.style.PopupDialogAnimation;
		
		btnOk = (Button)findViewById(R.id.btnOk);
		lblInfoMessage = (TextView)findViewById(R.id.lblInfo);
		
		btnOk.setOnClickListener(this);
	}
	
	/**
	 * set or change the ok button text
	 */
	public void setOkButtonText(String aName)
	{
		btnOk.setText(aName);
	}
	
	/**
	 * defing the message in the dialog
	 */
	public void setMessage(String aMessage)
	{
		lblInfoMessage.setText(aMessage);
	}
	
	/**
	 * define the message from a string resource
	 */
	public void setMessage(int aMessageResId)
	{
		lblInfoMessage.setText(aMessageResId);
	}
	
	/**
	 * listener to the event
	 */
	public void setOnConfirmListener(Runnable aConfirmListener)
	{
		iConfirmListener = aConfirmListener;
	}
	
	/**
	 * handles the ok button click
	 */
	@Override
	public void onClick(View aView)
	{
		// Only btnOk is registered with this listener.
		if(aView == btnOk)
		{
			dismiss();
			if(iConfirmListener != null)
				iConfirmListener.run();
		}
	}

}
