package utils.task;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.cylerix.client.BuyGooglePackagesActivity;
import com.cylerix.client.Definitions;
import com.cylerix.client.MyRecordingsListActivity;
import com.cylerix.client.R;
import com.cylerix.client.objects.RecData;
import com.cylerix.client.objects.UnauthorizedTicketHandler;
import com.cylerix.client.objects.UserCreditData;
import com.cylerix.client.objects.VideoData;
import com.cylerix.dialogs.CouponDialog;
import com.cylerix.dialogs.CreditDialog;
import com.cylerix.dialogs.UserDetails;

import java.io.InputStream;

import org.json.JSONObject;

import utils.AppAnalytics;
import utils.http.HttpAsyncTask;
import utils.http.HttpTaskCreator;
import utils.http.HttpToJsonTask;

/**
 * Checks credit on the server, then shows dialogs that end in listener approval or cancel, or open
 * the purchase screen whose result must be passed to handleActivityResult.
 */
public class PaymentOperation
{
	public enum OperationType {SINGLE_VIDEO, FULL_DAY}

	private PaymentOperationEvents iListener;

	private Activity iActivity;
	private OperationInfo iOperationInfo;

	public static class OperationInfo 
	{
		public String siteId;
		public OperationType type;
		public Object data; //If type=FULL_DAY, and data is 'DayData' - calls with 'entry', otherwise the function does not use it
		                    //If type=SINGLE_VIDEO and data is 'VideoData' calls with it
		public OperationInfo(String aSiteId, OperationType aType, Object aAdditionalData)
		{
			siteId = aSiteId;
			type = aType;
			data = aAdditionalData;
		}
	}
	
	public PaymentOperation(Activity aActivity, OperationInfo aOperationInfo, PaymentOperationEvents aListener)
	{
		iActivity = aActivity;
		iOperationInfo = aOperationInfo;
		iListener = aListener;
		
	}
	
	/**
	 * Request to perform operation.
	 * Begin start by checking user has enough credit for the requested operation
	 */
	public void requestOperation()
	{
		// Throws instead of notifying the listener, so callers must check login first.
		if (!UserDetails.isLoggedIn(iActivity))
			throw new IllegalStateException("User is not logged in!");

		//Check user has enough credit for operation
		CheckAllUserCredit userCredit = new CheckAllUserCredit(iOperationInfo);
		// Asynchronous; the server reply arrives in checkUserCreditForOperation.
		userCredit.execute();
	}

	
	/**
	 * Inform the class that an activity of purchase return
	 * @param aRequestCode
	 * @param aResultCode
	 * @param aReturnIntent
	 */
	public boolean handleActivityResult(int aRequestCode, int aResultCode, Intent aReturnIntent)
	{
		boolean res = false;
		Log.i("CyleRix_Purchase", "handleActivityResult requestCode = " + aRequestCode + " resultCode= "+aResultCode);

		switch (aRequestCode)
		{
			// Matches the request code used in openBuyPackageActivity; any other code returns
			// false so the caller can handle it.
			case Definitions.ACTIVITY_RESULT_CODE_BUY_GOOGLE_PACKAGES_ACTIVITY:
			{
				res = true;
				// After a purchase the whole credit check runs again instead of assuming new
				// credit.
				if (aResultCode==Activity.RESULT_OK)
				{
					//Try again to get the user credit
					requestOperation();
					
				}
				else
				{
					AppAnalytics.getInstance().sendPaymentAbandonEvent("BuyPackageScreen", getVideoId(), getCreditType());
					// Inform the listener operation is canceled
					iListener.onPaymentCanceled();
				}
				break;
			}
		}
		return res;
	}

	
	private void savePackageId(String aPackageId)
	{
		SharedPreferences sp = iActivity.getSharedPreferences("app-pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString("packageId", aPackageId);
		edit.commit();
	}

	private String loadPackageId()
	{
		SharedPreferences sp = iActivity.getSharedPreferences("app-pref", Context.MODE_PRIVATE);
		String packageId = sp.getString("packageId", "");
		return packageId; 
	}

	
	private void deletePackageId()
	{
		SharedPreferences sp = iActivity.getSharedPreferences("app-pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString("packageId", "");
		edit.commit();

	}	
	
	
	/**
	 * Check user credit and do the operation
	 * 
	 * @param aUserCredit
	 */
	public void checkUserCreditForOperation(UserCreditData aUserCredit)
	{
		// Both counts zero goes to the coupon dialog; the branches below assume at least one count
		// is above zero.
		if (aUserCredit.singleVideoUserCredits==0 && aUserCredit.fullDayUserCredits==0)
		{
			//No credit at all, let the user select to use coupon or buy credit
			openAddCouponOrBuyCreditDialog();
		}
		else 
		{
			OperationType type = iOperationInfo.type;
			// Single-video credit cannot pay for a full day, so the user can only add a coupon or
			// buy.
			if (type==OperationType.FULL_DAY && aUserCredit.fullDayUserCredits==0)
			{
				//Full day video, and user has no envury credit ==> Allow use next options:
				//		1)Give coupon
				//		2) Buy
				CreditDialog dialog = new CreditDialog(iActivity);
				dialog.showInfoMessage(iActivity.getString(R.string.dialog_title_credit_does_not_match), iActivity.getString(R.string.dialog_message_your_current_credit_are_not_for_full_day_videos_creations), true, true);
				dialog.setOnCreditDialogEventsListener(new CreditDialog.OnCreditDialogEvents() {
					//User choose coupon
					@Override
					public void OnCreditDialogOK() 
					{
						openAddCouponOrBuyCreditDialog();
					}
					
					//User choose buy
					@Override
					public void OnCreditDialogBuyCredit() 
					{
						openBuyPackageActivity();
					}

					@Override
					public void OnCreditDialogCancel() 
					{
						AppAnalytics.getInstance().sendPaymentAbandonEvent("CD_FDCreaditRequired", getVideoId(), getCreditType());
						iListener.onPaymentCanceled();
					}					
				});
				dialog.show();					
			}
			else if (type==OperationType.SINGLE_VIDEO && aUserCredit.singleVideoUserCredits==0)
			{
				//User want to create Single video but has no credit but has some full day credit;
				//This allows to user to transfer some of the full day video credit into single video
				//Ads a dialog saying can use. Really want?
				CreditDialog dialog = new CreditDialog(iActivity);
				// Reached only with no single credit and some full-day credit; the literal XXX in
				// the message becomes the full-day count.
				dialog.showInfoMessage(iActivity.getString(R.string.title_use_full_day_credit), iActivity.getString(R.string.message_you_only_have_xxx_credit_s_for_full_day_videos_creation).replace("XXX", "" + aUserCredit.fullDayUserCredits), true, true);
				dialog.setOnCreditDialogEventsListener(new CreditDialog.OnCreditDialogEvents() 
				{					
					// Approves FULL_DAY although SINGLE_VIDEO was requested, so the listener
					// spends a full-day credit.
					@Override
					public void OnCreditDialogOK() 
					{
						//User choose to use full day credit for the requested single video
						// Inform listener operation approved so listener on other 'user' can perform the operation
						iListener.onPaymentApproval(OperationType.FULL_DAY);
					}
					
					@Override
					public void OnCreditDialogBuyCredit() 
					{
						openBuyPackageActivity();
					}

					@Override
					public void OnCreditDialogCancel() 
					{
						AppAnalytics.getInstance().sendPaymentAbandonEvent("CD_WantsSingleHasFD", getVideoId(), getCreditType());
						iListener.onPaymentCanceled();
					}					
				});
				dialog.show();				
			}
			else
			{
				//For Full day credit or User has enourmos credit ==> Allow user to perform the operation
				CreditDialog dialog = new CreditDialog(iActivity);
				// Shows the count for the requested type; this branch is reached only when that
				// count is above zero.
				int credit = type==OperationType.FULL_DAY ? aUserCredit.fullDayUserCredits : aUserCredit.singleVideoUserCredits;
				String titleFull = iActivity.getString(R.string.title_credit_days);
				String messageFull = iActivity.getString(R.string.message_credit_days);
				
				String titleSingle = iActivity.getString(R.string.title_credit_singles);
				String messageSingle = iActivity.getString(R.string.message_credit_singles);
				
				String title = type==OperationType.FULL_DAY ? titleFull : titleSingle; 
				String message = type==OperationType.FULL_DAY ? messageFull : messageSingle;

				// DayData is unwrapped to its entry; only VideoData or RecData fill site and date,
				// otherwise "SITE" and "DATE" stay.
				Object data = iOperationInfo.data;
				if (data instanceof MyRecordingsListActivity.DayData)
					data = ((MyRecordingsListActivity.DayData)data).entry;
				
				String siteName= "SITE";
				String date = "DATE";
				String dateFormat="dd.MM.yy";  //Date format
				if (data instanceof VideoData)
				{
					date = ((VideoData)data).formatDate(dateFormat);
					siteName= ((VideoData)data).SiteName;						
				} else if (data instanceof RecData)
				{
					date = ((RecData)data).formatDate(dateFormat);
					siteName= ((RecData)data).getSiteName();						
				}
				
				//Replace in title and message siteName , date and count (of credit)
				siteName = siteName.toUpperCase();					
				// Example: "COUNT left at SITE_NAME" with credit 3 and site "park" gives "3 left
				// at PARK".
				title = title.replaceAll("SITE_NAME", siteName).replaceAll("DATE", date).replaceAll("COUNT", ""+credit);
				message =  message.replaceAll("SITE_NAME", siteName).replaceAll("DATE", date).replaceAll("COUNT", ""+credit);

				dialog.showInfoMessage(title, message, true, true);
				dialog.setOnCreditDialogEventsListener(new CreditDialog.OnCreditDialogEvents() 
				{					
					@Override
					public void OnCreditDialogOK() 
					{
						//Inform listener operation approved so listener on other 'user' can perform the operation
						iListener.onPaymentApproval(iOperationInfo.type);
					}

					@Override
					public void OnCreditDialogBuyCredit() 
					{
						openBuyPackageActivity();
					}

					@Override
					public void OnCreditDialogCancel() 
					{
						AppAnalytics.getInstance().sendPaymentAbandonEvent("CD_UseCreadit", getVideoId(), getCreditType());
						iListener.onPaymentCanceled();
					}					
				});
				dialog.show();				
			}
		}
	}
	
	
	/**
	 * Open coupon dialog and start to interact with it
	 */
	private void openAddCouponOrBuyCreditDialog()
	{
		CouponDialog couponDialog = new CouponDialog(iActivity);
		couponDialog.setOperationInfo(iOperationInfo);
		couponDialog.setOnCouponDialogEventsListener(new CouponDialog.OnCouponDialogEvents() {
			@Override
			public void onCouponDialogSuccess() 
			{
				//Initiate new attempt to get the requested file!
				requestOperation();
			}

			@Override
			public void onCouponDialogCancel() 
			{
				AppAnalytics.getInstance().sendPaymentAbandonEvent("CD_AddCouponOrBuyCredit", getVideoId(), getCreditType());
				iListener.onPaymentCanceled();
			}

			@Override
			public void onCouponDialogBuyCredit() 
			{
				openBuyPackageActivity();
			}
		});
		couponDialog.show();
	}	

	
	/**
	 * Open the Buy package activity and wait to result
	 */
	protected void openBuyPackageActivity()
	{
		Intent intent = new Intent(iActivity, BuyGooglePackagesActivity.class);
		intent.putExtra("video-id", getVideoId());
		intent.putExtra("site-id",iOperationInfo.siteId);
		intent.putExtra("close-after-purchase", true);
		iActivity.startActivityForResult(intent, Definitions.ACTIVITY_RESULT_CODE_BUY_GOOGLE_PACKAGES_ACTIVITY);				
	}

	private String getVideoId()
	{
		// Null unless data is VideoData; a DayData yields null.
		return (iOperationInfo.data!=null && iOperationInfo.data instanceof VideoData) ? ((VideoData)iOperationInfo.data).Id : null;
	}
	
	private String getCreditType()
	{
		// Empty only when the type is null.
		return iOperationInfo.type==OperationType.FULL_DAY ? "FullDay" : iOperationInfo.type==OperationType.SINGLE_VIDEO ? "SingleVideo" : ""; 
	}
	

	
	/**
	 * Server API: Check user credit
	 */
	class CheckAllUserCredit extends HttpToJsonTask implements HttpTaskCreator
	{
		/**
		 * Shadows the outer field; holds the same info passed to the constructor.
		 */
		private OperationInfo iOperationInfo;
		
		
		public CheckAllUserCredit(OperationInfo aOperationInfo)
		{
			iOperationInfo = aOperationInfo;
			
			String url = "https://app.videoservice.example/CheckAllUserCredit?site_id=<site_id>&ticket=<ticket>";		
			url = url.replace("<site_id>", aOperationInfo.siteId);			
			// The debug flag is cleared after one use, so a task rebuilt through createTask sends
			// the stored ticket.
			if (Definitions.DBG_SEND_INVAILD_TICKET_ON_CHECK_CREDIT)
			{
				url = url.replace("<ticket>", "1234-check-invalid-ticket-5678");
				Definitions.DBG_SEND_INVAILD_TICKET_ON_CHECK_CREDIT = false;
			}
			else			
				url = url.replace("<ticket>", UserDetails.loadUserTicket(iActivity));
			Url = url;
			
			setHttpErrorHandler(new UnauthorizedTicketHandler(iActivity, this));			
		}
		
		@Override
		public HttpAsyncTask createTask() 
		{
			// A fresh instance, since an AsyncTask can execute only once.
			return new CheckAllUserCredit(iOperationInfo);
		}
		
		
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			this.onLoading(true);	
			// The listener is told loading started; onPostExecute reports it finished.
			iListener.onPaymentLoading(true);
		}
		
		@Override
		protected void onPostExecute(InputStream aResponse) 
		{
			super.onPostExecute(aResponse);
			this.onLoading(false);
			iListener.onPaymentLoading(false);
		}
		
		@Override
		protected void onResponseJSONObject(JSONObject aJsonObject) throws Throwable 
		{
			super.onResponseJSONObject(aJsonObject);

			UserCreditData credit = new UserCreditData(aJsonObject);
			checkUserCreditForOperation(credit);
		}
		
		
		@Override
		protected void onError(Throwable ex) 
		{
			super.onError(ex);
			// Connection failures get a generic message; HTTP failures report code and message.
			iListener.onPaymentError("Error: " + iActivity.getString(R.string.error_message_failed_connect));
		}
		
		@Override
		protected void onHttpError(int aHttpCode, String aHttpMessage) 
		{
			super.onHttpError(aHttpCode, aHttpMessage);
			iListener.onPaymentError("Http Error " + aHttpCode + " - " + aHttpMessage);
			
		}
	}
}
