/*
 * Shows a dialog with either a titled info message, which can carry buy-credit and cancel buttons,
 * or an error message, and reports the user's choice to an OnCreditDialogEvents listener. setMode
 * switches which parts are visible and stores a ButtonMode in the tag of btnFirst, and one click
 * listener acts on the tag of each view. setLoadingState shows a fading overlay with a spinning
 * progress view while a caller's work runs. The dialog opens on the info screen unless a message
 * method set a mode first.
 */
package com.cylerix.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import com.cylerix.client.R;
import com.cylerix.client.utils.Utils;

public class CreditDialog extends Dialog 
{
	private enum Mode
	{
		ErrorMessage,
		InfoMessage
	}
	
	private enum ButtonMode
	{
		OK,
		Cancel,
		Back,
		BuyCredit
	}

	private TextView lblTitle;
	private TextView lblMessage;
	private View infoPart;
	private TextView lblErrorMessage;
	private View imageNoConnection;
	private View lblErrorLayout;
	private TextView btnFirst;
	private View btnSecond;
	private View progressBar;
	private View btnBuyCredit;
	private View btnClose;
	
	private OnCreditDialogEvents iListener;
	private Mode iMode;
	/**
	 * Screen that a Back-tagged button returns to; restoring it leaves the field unchanged.
	 */
	private Mode iPrevMode;
	
	/**
	 * Only controls the no-connection image; the error button is the same either way.
	 */
	private boolean iNetworkError;
	
	private RotateAnimation iRotateAnimation;
	
	/**
	 * main Constractor
	 */
	public CreditDialog(Context context) 
	{
		super(context, R.style.Theme_CustomDialog);
		setContentView(R.layout.dialog_credit);
		setCancelable(true);
		
		lblTitle = (TextView)findViewById(R.id.lblTitle);
		lblMessage = (TextView)findViewById(R.id.lblMessage);
		infoPart = findViewById(R.id.infoPart);
		lblErrorMessage = (TextView)findViewById(R.id.lblErrorMessage);
		imageNoConnection = findViewById(R.id.imageNoConnection);
		lblErrorLayout = findViewById(R.id.lblErrorLayout);
		
		btnFirst = (TextView)findViewById(R.id.btnFirst);
		btnSecond = findViewById(R.id.btnSecond);
		progressBar = findViewById(R.id.progressBar);
		btnBuyCredit = findViewById(R.id.btnBuyCredit);
		// The BuyCredit and Cancel tags are fixed here, while btnFirst and btnSecond get their
		// tags for each mode.
		btnBuyCredit.setTag(ButtonMode.BuyCredit);
		btnClose = findViewById(R.id.btnClose);
		
		// add pressed state feature
		Utils.setPressedState(btnFirst);
		Utils.setPressedState(btnSecond);
		
		btnFirst.setOnClickListener(iButtonClickListener);
		btnSecond.setOnClickListener(iButtonClickListener);
		btnBuyCredit.setOnClickListener(iButtonClickListener);
		btnClose.setOnClickListener(iButtonClickListener);
		btnClose.setTag(ButtonMode.Cancel);
	}

	/**
	 * send the onCancel to the listener
	 */
	private void sendOnCancel()
	{
		if(iListener != null)
			iListener.OnCreditDialogCancel();	
	}
	
	/**
	 * send OnOK to the listener
	 */
	private void sendOnOK()
	{
		if(iListener != null)
			iListener.OnCreditDialogOK();	
	}
	
	/**
	 * define the listener to the dialog events
	 */
	public void setOnCreditDialogEventsListener(OnCreditDialogEvents aOnCreditDialogEvents)
	{
		iListener = aOnCreditDialogEvents;
	}
	
	/**
	 * show an error message
	 */
	public void showErrorMessage(String aErrorMessage, boolean aNetworkError)
	{
		iNetworkError = aNetworkError;
		imageNoConnection.setVisibility(iNetworkError ? View.VISIBLE : View.GONE);
		lblErrorMessage.setText(aErrorMessage);
		setMode(Mode.ErrorMessage);
	}
	
	/**
	 * show an info message with a title
	 */
	public void showInfoMessage(String aTitle, String aMessage, boolean aShowBuyPackage, boolean aShowCancelButton)
	{
		iNetworkError = false;
		imageNoConnection.setVisibility(View.GONE);
		// Title and message are parsed as HTML, so callers can pass simple markup.
		lblTitle.setText(Html.fromHtml(aTitle));
		lblMessage.setText(Html.fromHtml(aMessage));
		// These visibilities stay in place because the info branch of setMode does not touch
		// btnBuyCredit or btnSecond.
		btnBuyCredit.setVisibility(aShowBuyPackage ? View.VISIBLE : View.GONE);
		btnSecond.setVisibility(aShowCancelButton ? View.VISIBLE : View.GONE);
		btnSecond.setTag(ButtonMode.Cancel);
		setMode(Mode.InfoMessage);
	}

	/**
	 * show the dialog 
	 * InfoMessage as default
	 */
	@Override
	public void show() 
	{
		if(iMode == null)
		{
			// Without an earlier show*Message call, the info screen opens with whatever title and
			// message the layout already holds.
			setMode(Mode.InfoMessage);
		}
		super.show();
	}
	
	/**
	 * set the mode
	 */
	private void setMode(Mode aNewMode)
	{
		iPrevMode = iMode;
		iMode = aNewMode;
		
		if(iMode == Mode.ErrorMessage)
		{
			lblErrorLayout.setVisibility(View.VISIBLE);
			infoPart.setVisibility(View.GONE);
			// The error screen hides the extra buttons; a later info message sets their visibility
			// again.
			btnSecond.setVisibility(View.GONE);
			btnBuyCredit.setVisibility(View.GONE);
			btnFirst.setText("Close");
			// On the error screen, pressing btnFirst cancels the dialog and notifies the listener.
			btnFirst.setTag(ButtonMode.Cancel);
		}
		else if(iMode == Mode.InfoMessage)
		{
			lblErrorLayout.setVisibility(View.GONE);
			infoPart.setVisibility(View.VISIBLE);
			btnFirst.setText("Continue");
			btnFirst.setTag(ButtonMode.OK);
		}
	}
	
	/**
	 * handles the dialog buttons according to their tag
	 */
	private View.OnClickListener iButtonClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View aView) 
		{
			ButtonMode bm = (ButtonMode)aView.getTag();
			if(bm != null)
			{
				if(bm == ButtonMode.Cancel)
				{
					cancel();
					sendOnCancel();
				}
				else if(bm == ButtonMode.OK)
				{
					// OK dismisses the dialog instead of cancelling it, then reports OK to the
					// listener.
					dismiss();
					sendOnOK();
				}
				else if(bm == ButtonMode.Back)
				{
					// With no earlier screen, Back behaves like Cancel; otherwise it restores that
					// screen.
					if(iPrevMode == null)
					{
						cancel();
						sendOnCancel();
					}
					else
					{
						setMode(iPrevMode);
					}
				}
				else if(bm == ButtonMode.BuyCredit)
				{
					dismiss();
					if(iListener != null)
						iListener.OnCreditDialogBuyCredit();
				}
			}
		}
	};
	
	public void showCouponError(String aMessage, boolean aNetworkError)
	{
		// Forwards to showErrorMessage unchanged.
		showErrorMessage(aMessage, aNetworkError);
	}
	
	/**
	 * set the loading state
	 */
	public void setLoadingState(boolean aLoading)
	{
		View progressParent = findViewById(R.id.progressParent);
		if(aLoading)
		{
			if(!progressParent.isShown())
			{
				progressParent.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
			}
			progressParent.setVisibility(View.VISIBLE);
			// The progress view spins counter-clockwise, one turn every 1600 ms.
			startRotateAnimation(progressBar, false);
		}
		else
		{
			stopRotateAnimation();
			progressParent.setVisibility(View.INVISIBLE);
		}
	}
	
	private void startRotateAnimation(View aView, boolean aClockDirection)
	{
		if(aClockDirection)
			iRotateAnimation = new RotateAnimation(0.0f, 360.0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		else
			iRotateAnimation = new RotateAnimation(360.0f, 0.0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		iRotateAnimation.setDuration(1600);
		iRotateAnimation.setRepeatCount(100000);
		iRotateAnimation.setRepeatMode(RotateAnimation.RESTART);
		iRotateAnimation.setInterpolator(new LinearInterpolator());
		aView.startAnimation(iRotateAnimation);
	}
	
	private void stopRotateAnimation()
	{
		if(iRotateAnimation != null)
		{
			iRotateAnimation.cancel();
			iRotateAnimation = null;
		}
	}
	
	@Override
	public void onBackPressed() 
	{
		// Because the constructor made the dialog cancelable, the base handling cancels it; the
		// listener is told afterwards.
		super.onBackPressed();
		sendOnCancel();
	}
	
	/**
	 * Interface for event passing
	 */
	public interface OnCreditDialogEvents
	{
		void OnCreditDialogOK();
		void OnCreditDialogCancel();
		void OnCreditDialogBuyCredit();
	}
	
}
