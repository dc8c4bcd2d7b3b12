/*
 * Shows a themed dialog where the user types a coupon code, sends it to a remote AddCouponToUser
 * service and reports the result. A Mode decides which views are visible and what the main button,
 * btnFirst, does. setMode stores a ButtonMode in that button's tag, and one shared click listener
 * acts on whatever tag the pressed view carries. AddCouponToUserCall builds the request, turns the
 * spinner on and off through setLoadingState, and sends success, server rejections, HTTP errors
 * and failures to showSuccessMessage or showCouponError. Set the listener, the operation info and
 * hideBuyCreditOption before show(), because the entry screen reads iHideBuyCredit only at the
 * moment that mode is entered.
 */
package com.cylerix.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cylerix.client.R;
import com.cylerix.client.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

import utils.http.HttpToJsonTask;
import utils.task.PaymentOperation;

public class CouponDialog extends Dialog 
{
	private enum Mode
	{
		AddCoupon,
		ErrorMessage,
		InfoMessage,
		CouponExample
	}
	
	/**
	 * Actions are stored as view tags and read back by the click listener, so changing a tag
	 * changes what a button does without registering a new listener.
	 */
	private enum ButtonMode
	{
		Close,
		Back,
		AddCoupon,
		BuyCredit,
		WhereToFind,
		Success
	}
	
	/**
	 * Each callback fires only after the dialog has already been cancelled or dismissed.
	 */
	public interface OnCouponDialogEvents
	{
		void onCouponDialogCancel();
		void onCouponDialogBuyCredit();
		void onCouponDialogSuccess();
	}
	
	private OnCouponDialogEvents iListener;
	private EditText txtCouponCode;
	private View imageNoConnection;
	private TextView lblErrorMessage;
	private View lblErrorLayout;
	private TextView btnFirst;
	private View btnSecond;
	private View btnWhereToFindCoupon;
	private View btnClose;
	private View lblOr;
	private View progressBar;
	private View layoutCouponExample;
	private PaymentOperation.OperationInfo iOperationInfo;
	/**
	 * Current screen; it stays null until show() or a show*Message call sets it.
	 */
	private Mode iMode;
	/**
	 * Screen that Back returns to; onBack clears it after use, so a second Back from the restored
	 * screen cancels the dialog.
	 */
	private Mode iPrevMode;
	/**
	 * Set by showErrorMessage; decides whether the error screen offers Close or Try again.
	 */
	private boolean iNetworkError;
	/**
	 * When true, the entry screen hides the "or" label and the buy-credit button.
	 */
	private boolean iHideBuyCredit;
	private RotateAnimation iRotateAnimation;
	/**
	 * Opaque ARGB colours used on the same label: red for error text and black for info text.
	 */
	private int redColorMessage = 0xffdd0000;
	private int blackColorMessage = 0xff000000;
	
	public CouponDialog(Context context) 
	{
		super(context, R.style.Theme_CustomDialog);
		setContentView(R.layout.dialog_coupon);
		
		txtCouponCode = (EditText)findViewById(R.id.txtCouponCode);
		btnWhereToFindCoupon = findViewById(R.id.btnWhereToFindCoupon);
		lblErrorMessage = (TextView)findViewById(R.id.lblErrorMessage);
		imageNoConnection = findViewById(R.id.imageNoConnection);
		lblErrorLayout = findViewById(R.id.lblErrorLayout);
		lblOr = findViewById(R.id.lblOr);
		btnFirst = (TextView)findViewById(R.id.btnFirst);
		btnSecond = findViewById(R.id.btnSecond);
		progressBar = findViewById(R.id.progressBar);
		layoutCouponExample = findViewById(R.id.layoutCouponExample);
		btnClose = findViewById(R.id.btnClose);
		
		Utils.setPressedState(btnFirst);
		Utils.setPressedState(btnSecond);
		
		btnFirst.setOnClickListener(iButtonClickListener);
		btnSecond.setOnClickListener(iButtonClickListener);
		btnWhereToFindCoupon.setOnClickListener(iButtonClickListener);
		// Buttons with a fixed role get their tag once here; btnFirst and btnSecond get theirs in
		// setMode.
		btnWhereToFindCoupon.setTag(ButtonMode.WhereToFind);
		btnClose.setOnClickListener(iButtonClickListener);
		btnClose.setTag(ButtonMode.Close);
	}

	public void setOnCouponDialogEventsListener(OnCouponDialogEvents aOnCouponDialogEvents)
	{
		iListener = aOnCouponDialogEvents;
	}
	
	public void setCouponCode(String aCouponCode)
	{
		txtCouponCode.setText(aCouponCode);
	}
	
	public void showErrorMessage(String aErrorMessage, boolean aNetworkError)
	{
		iNetworkError = aNetworkError;
		imageNoConnection.setVisibility(iNetworkError ? View.VISIBLE : View.GONE);
		lblErrorMessage.setText(aErrorMessage);
		lblErrorMessage.setTextColor(redColorMessage);
		setMode(Mode.ErrorMessage);
	}
	
	public void showInfoMessage(String aInfoMessage)
	{
		iNetworkError = false;
		imageNoConnection.setVisibility(View.GONE);
		lblErrorMessage.setText(aInfoMessage);
		lblErrorMessage.setTextColor(blackColorMessage);
		setMode(Mode.InfoMessage);
	}
	
	public void showCouponExample()
	{
		setMode(Mode.CouponExample);
	}
	
	@Override
	public void show() 
	{
		// Falls back to the entry screen only when no message screen was chosen earlier, so a
		// caller can open the dialog straight on an error or info message.
		if(iMode == null)
		{
			setMode(Mode.AddCoupon);
		}
		super.show();
	}
	
	private void setMode(Mode aNewMode)
	{
		// The old mode is saved before switching so that onBack can restore it.
		iPrevMode = iMode;
		iMode = aNewMode;
		
		if(iMode == Mode.AddCoupon)
		{
			lblErrorLayout.setVisibility(View.GONE);
			layoutCouponExample.setVisibility(View.GONE);
			txtCouponCode.setVisibility(View.VISIBLE);
			btnWhereToFindCoupon.setVisibility(View.VISIBLE);
			lblOr.setVisibility(iHideBuyCredit ? View.GONE : View.VISIBLE);
			btnSecond.setVisibility(iHideBuyCredit ? View.GONE : View.VISIBLE);
			btnFirst.setText(R.string.btn_continue);
			btnFirst.setTag(ButtonMode.AddCoupon);
			btnSecond.setTag(ButtonMode.BuyCredit);
		}
		else if(iMode == Mode.ErrorMessage || iMode == Mode.InfoMessage)
		{
			lblErrorLayout.setVisibility(View.VISIBLE);
			layoutCouponExample.setVisibility(View.GONE);
			txtCouponCode.setVisibility(View.GONE);
			btnWhereToFindCoupon.setVisibility(View.GONE);
			lblOr.setVisibility(View.GONE);
			btnSecond.setVisibility(View.GONE);
			// info messages and network errors close the dialog, other errors go back to try again
			boolean closeButton = iMode == Mode.InfoMessage || iNetworkError;
			btnFirst.setText(closeButton ? R.string.btn_close_coupon_dialog : R.string.btn_try_again_coupon_dialog);
			// Close cancels the dialog and Back returns to iPrevMode. For example, a
			// COUPON_CODE_NOT_VALID reply arrives with aNetworkError false, so the button reads
			// "try again" and leads back to code entry; a failed request passes true, so the
			// button closes the dialog.
			btnFirst.setTag(closeButton ? ButtonMode.Close : ButtonMode.Back);
		}
		else if(iMode == Mode.CouponExample)
		{
			layoutCouponExample.setVisibility(View.VISIBLE);
			lblErrorLayout.setVisibility(View.GONE);
			txtCouponCode.setVisibility(View.GONE);
			btnWhereToFindCoupon.setVisibility(View.GONE);
			lblOr.setVisibility(View.GONE);
			btnSecond.setVisibility(View.GONE);
			btnFirst.setText(R.string.btn_back_coupon_dialog);
			btnFirst.setTag(ButtonMode.Back);
		}
	}
	
	/**
	 * Runs whatever action the tag on btnFirst currently holds, as if the user had pressed it.
	 */
	public void clickFirstButton()
	{
		btnFirst.performClick();
	}
	
	private View.OnClickListener iButtonClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View aView) 
		{
			// Views without a ButtonMode tag are ignored.
			ButtonMode bm = (ButtonMode)aView.getTag();
			if(bm != null)
			{
				if(bm == ButtonMode.Close)
				{
					cancel();
					sendOnCancel();
				}
				else if(bm == ButtonMode.Back)
				{
					onBack();
				}
				else if(bm == ButtonMode.AddCoupon)
				{
					addCouponToUser();
				}
				else if(bm == ButtonMode.BuyCredit)
				{
					dismiss();
					if(iListener != null)
						iListener.onCouponDialogBuyCredit();
				}
				else if(bm == ButtonMode.WhereToFind)
				{
					showCouponExample();
				}
				else if(bm == ButtonMode.Success)
				{
					dismiss();
					if(iListener != null)
						iListener.onCouponDialogSuccess();
				}
			}
		}
	};
	
	private void addCouponToUser()
	{
		// The code is trimmed, so input made only of spaces counts as empty and shows a toast
		// instead of sending a request.
		String couponCode = txtCouponCode.getText().toString().trim();
		if(Utils.isEmpty(couponCode))
		{
			Toast.makeText(getContext(), getContext().getString(R.string.message_please_fill_a_coupon_code), Toast.LENGTH_LONG).show();
		}
		else
		{
			Utils.closeKeyboard(txtCouponCode);
			addCouponToUser(couponCode);
		}
	}
	
	protected void addCouponToUser(String aCouponsCode)
	{
		// A null site id is passed when no operation info was set; the call's constructor turns it
		// into "-1".
		AddCouponToUserCall addCouponCall = new AddCouponToUserCall(iOperationInfo != null ? iOperationInfo.siteId : null, aCouponsCode);
		addCouponCall.execute();
	}
	
	public class AddCouponToUserCall extends HttpToJsonTask 
	{
		public AddCouponToUserCall(String aSiteId, String aCouponsCode)
		{
			if(aSiteId == null)
				aSiteId = "-1";
			try 
			{
				// Each placeholder is replaced with a URL-encoded value, so a code containing
				// spaces or "&" cannot break the query.
				String url = "https://app.service.example/AddCouponToUser?ticket=<ticket>&coupon_code=<coupons_code>&site_id=<site_id>";
				url = url.replace("<ticket>", URLEncoder.encode(UserDetails.loadUserTicket(CouponDialog.this.getContext()) , "UTF-8"));
				url = url.replace("<site_id>", URLEncoder.encode(aSiteId , "UTF-8"));
				url = url.replace("<coupons_code>", URLEncoder.encode(aCouponsCode , "UTF-8"));
				// The request is stored in the inherited Url field; if encoding throws, this
				// assignment is skipped.
				Url = url;
			} 
			catch (UnsupportedEncodingException e) 
			{
				e.printStackTrace();
			}
		}
		
		@Override
		protected void onResponseJSONObject(JSONObject aJsonObject) throws Throwable 
		{
			// "result" is compared without regard to case, so "SUCCESS" also counts as success.
			boolean success = aJsonObject.getString("result").equalsIgnoreCase("success");
			if(success)
			{
				String creditsType = aJsonObject.getString("creditsType");
				int numOfCredits = aJsonObject.getInt("numOfCredits");
				showSuccessMessage(creditsType, numOfCredits);
			}
			else
			{
				String error = aJsonObject.getString("message");
				// Known server codes map to localized strings, and any other message is shown
				// exactly as sent. None of them count as network errors, so the screen offers "try
				// again".
				if(error.equals("COUPON_CODE_NOT_VALID"))
				{
					showCouponError(CouponDialog.this.getContext().getString(R.string.error_coupon_code_not_valid), false);
				}
				else if(error.equals("COUPON_CODE_ALREADY_ADDED"))
				{
					showCouponError(CouponDialog.this.getContext().getString(R.string.error_coupon_code_already_added), false);
				}
				else if(error.equals("COUPON_CODE_ALREADY_FULLY_USED"))
				{
					showCouponError(CouponDialog.this.getContext().getString(R.string.error_coupon_code_already_fully_used), false);
				}
				else if(error.equals("COUPON_NOT_BELONG_TO_SITE"))
				{
					showCouponError(CouponDialog.this.getContext().getString(R.string.error_coupon_code_not_belong_to_site), false);
				}
				else
				{
					showCouponError(error, false);
				}
			}
		}
	
		@Override
		protected void onLoading(boolean aLoading) 
		{
			super.onLoading(aLoading);
			
			// Shows or hides the spinner overlay as the request starts and ends.
			setLoadingState(aLoading);
		}
		
		@Override
		protected void onHttpError(int aHttpCode, String aHttpMessage) 
		{
			super.onHttpError(aHttpCode, aHttpMessage);
			// Example: a 500 reply shows the host message, then a new line and "http 500", with a
			// "try again" button.
			showCouponError("the host was unable to handle the request\nhttp " + aHttpCode, false);
		}
	
		@Override
		protected void onError(Throwable ex) 
		{
			super.onError(ex);
			// Any other failure is treated as a connection problem: the no-connection image
			// appears and the button closes the dialog.
			showCouponError(CouponDialog.this.getContext().getString(R.string.no_internet_connection_please_try_again_later), true);
		}
	}
	
	public void showCouponError(String aMessage, boolean aNetworkError)
	{
		showErrorMessage(aMessage, aNetworkError);
	}
	
	public void setLoadingState(boolean aLoading)
	{
		// The overlay is looked up on each call because it is not kept in a field.
		View progressParent = findViewById(R.id.progressParent);
		if(aLoading)
		{
			// The fade runs only when the overlay is not already visible, so repeated loading
			// calls don't restart it.
			if(!progressParent.isShown())
			{
				progressParent.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
			}
			progressParent.setVisibility(View.VISIBLE);
			startRotateAnimation(progressBar, false);
		}
		else
		{
			stopRotateAnimation();
			// INVISIBLE rather than GONE keeps the overlay's space in the layout.
			progressParent.setVisibility(View.INVISIBLE);
		}
	}
	
	private void startRotateAnimation(View aView, boolean aClockDirection)
	{
		// Passing false rotates from 360 to 0 degrees, counter-clockwise, around the view's
		// centre.
		if(aClockDirection)
			iRotateAnimation = new RotateAnimation(0.0f, 360.0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		else
			iRotateAnimation = new RotateAnimation(360.0f, 0.0f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		// One full turn every 1600 ms at constant speed. The animation is kept in a field so
		// stopRotateAnimation can cancel it.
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
			// The reference is dropped so that a second stop does nothing.
			iRotateAnimation = null;
		}
	}
	
	private void sendOnCancel()
	{
		if(iListener != null)
			iListener.onCouponDialogCancel();
	}
	
	@Override
	public void onBackPressed() 
	{
		// The system back key takes the same path as a Back button.
		onBack();
	}
	
	private void onBack()
	{
		// With no saved screen, whether this is the first screen or one Back has already restored
		// it, back cancels the dialog and notifies the listener.
		if(iPrevMode == null)
		{
			cancel();
			sendOnCancel();
		}
		else
		{
			setMode(iPrevMode);
			// Cleared because setMode has just saved the screen being left; keeping it would let
			// back swap between two screens forever.
			iPrevMode = null;
		}
	}
	
	public void setOperationInfo(PaymentOperation.OperationInfo aOperationInfo)
	{
		iOperationInfo = aOperationInfo;
	}
	
	public void hideBuyCreditOption(boolean aHide)
	{
		// Takes effect only if it is called before the entry screen is set up.
		iHideBuyCredit = aHide;
	}
	
	public void showSuccessMessage(String creditsType, int numOfCredits)
	{
		// Fills the resource template; for 5 credits of type "sms", "XXX" becomes "5" and
		// "CREDIT_TYPE" becomes "sms".
		String message = getContext().getString(R.string.message_success_purchace_credit).replace("XXX", ""+numOfCredits).replace("CREDIT_TYPE", creditsType);
		showInfoMessage(message);
		// Set after showInfoMessage has tagged the button Close, replacing that tag so the press
		// dismisses the dialog and reports success instead of cancellation.
		btnFirst.setTag(ButtonMode.Success);
	}
}
