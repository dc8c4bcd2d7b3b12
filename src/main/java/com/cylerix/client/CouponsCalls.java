/*
 * Builds coupon requests to the server and handles their replies, each as an inner HttpToJsonTask
 * subclass that fills a Definitions URL template in its constructor and reacts to the parsed JSON
 * reply. Each constructor replaces the angle-bracket placeholders with UTF-8 URL-encoded values,
 * including the stored user ticket, stores the result in the inherited Url field and logs it with
 * the ticket masked. Failed replies are mapped from their message code to a user-facing text.
 * Loading changes and connection failures go to the enclosing instance's setLoadingState and
 * showError, so all four calls share that outer object and its getContext.
 */
package com.cylerix.client;

import android.content.Context;
import android.util.Log;

import com.cylerix.client.objects.Coupon;
import com.cylerix.dialogs.UserDetails;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import utils.http.HttpToJsonTask;

/**
 * The call classes are non-static inner classes, so each must be created through an existing
 * CouponsCalls instance, as in outer.new GetUserCouponsCall(siteId), and each reports through that
 * same instance.
 */
public class CouponsCalls {
    /**
     * Asks the server to validate a coupon code for one site and date; only a failed reply
     * produces visible feedback here.
     */
    public class ValidateCouponForUserCall extends HttpToJsonTask
    {

        /**
         * All three arguments must be non-null, because URLEncoder.encode is called on each of
         * them, on the stored ticket and on the locale language. Encoding keeps a value from
         * breaking the query string; for example, a code of A B&C becomes A+B%26C.
         */
        public ValidateCouponForUserCall(String aSiteId, String aCouponCode, String aForDate)
        {
            try
            {
            	String url = Definitions.URLValidateCouponForUser;
        		// ticket 
        		url = url.replace("<ticket>", URLEncoder.encode(UserDetails.loadUserTicket(getContext()), Definitions.ENCODING));
        		//site id
        		url = url.replace("<site_id>", URLEncoder.encode(aSiteId, Definitions.ENCODING));
        		//coupon code
        		url = url.replace("<coupons_code>", URLEncoder.encode(aCouponCode, Definitions.ENCODING));
        		//for date 
        		url = url.replace("<for_date>", URLEncoder.encode(aForDate, Definitions.ENCODING));
        		//locale
        		url = url.replace("<app_locale>", URLEncoder.encode(getContext().getResources().getConfiguration().locale.getLanguage(), Definitions.ENCODING));
        		
            	// Url is the inherited field that holds the finished address; if
            	// UnsupportedEncodingException is thrown, the catch below leaves it unassigned.
            	Url = url;
                // The regex masks the ticket before logging, and [^&]* stops at the next
                // parameter; for example, ...?ticket=abc&site_id=7 is logged as
                // ...?ticket=***&site_id=7.
                Log.i("url", Url.replaceAll("ticket=[^&]*", "ticket=***"));
            }
            catch (UnsupportedEncodingException e)
            {
                // Java requires every runtime to support UTF-8, so this branch is not expected to
                // run; it only prints the stack trace.
                e.printStackTrace();
            }
        }

        protected void onResponseJSONObject(JSONObject aJsonObject) throws Throwable
        {
            // equalsIgnoreCase accepts success in any letter case; a missing result key makes
            // getString throw JSONException, which leaves this method through its throws clause.
            boolean success = aJsonObject.getString("result").equalsIgnoreCase("success");
            if (success)
            {
            	// validated successfully
            }
            else
            {
                // Three of the known codes map to localized R.string texts;
                // COUPON_CODE_ALREADY_VALIDATED_FOR_THIS_DATE and any unrecognised code are shown
                // as the raw message string.
                String error = aJsonObject.getString("message");
            	//COUPON_CODE_NOT_VALID / COUPON_CODE_NOT_ADDED / COUPON_CODE_ALREADY_VALIDATED_FOR_THIS_DATE / COUPON_CODE_ALREADY_FULLY_USED
            	
            	if(error.equals("COUPON_CODE_NOT_VALID"))
                {
            		showError(getContext().getString(R.string.error_coupon_code_not_valid));
            	}
        		else if(error.equals("COUPON_CODE_NOT_ADDED"))
                {
        			showError("COUPON_CODE_NOT_ADDED - Logic app error, should not happen.");
            	}
        		else if(error.equals("COUPON_CODE_ALREADY_VALIDATED_FOR_THIS_DATE"))
                {
        			showError(error);
            	}
        		else if(error.equals("COUPON_CODE_ALREADY_FULLY_USED"))
                {
        			showError(getContext().getString(R.string.error_coupon_code_already_fully_used));
            	}
            	else
                {
            		showError(error);
            	}
            }
        }

        protected void onLoading(boolean aLoading)
        {
            super.onLoading(aLoading);
            // Runs after the base class has handled the flag, so the outer object sees the same
            // loading state.
            setLoadingState(aLoading);
        }

        protected void onHttpError(int aHttpCode, String aHttpMessage)
        {
            super.onHttpError(aHttpCode, aHttpMessage);
        }

        protected void onError(Throwable ex)
        {
            super.onError(ex);
            // The base handling runs first, then a fixed, unlocalized text is shown for any
            // failure that reaches this method.
            showError("Unable to connect to the host");
        }
    }
    
    
    /**
     * Links a coupon code to the user, with the site id optional.
     */
    public class AddCouponToUserCall extends HttpToJsonTask
    {

        public AddCouponToUserCall(String aSiteId, String aCouponsCode)
        {
        	
            try
            {
            	// A null aSiteId skips the site_id replacement, so URLEncoder.encode never
            	// receives null there; the coupon code must still be non-null. In this template
            	// <coupons_code> fills the coupon_code query key, so the replace must match the
            	// placeholder spelling, not the key.
            	String url = Definitions.URLAddCouponToUser;
        		// ticket 
        		url = url.replace("<ticket>", URLEncoder.encode(UserDetails.loadUserTicket(getContext()), Definitions.ENCODING));
        		//site id
        		if(aSiteId != null)
        			url = url.replace("<site_id>", URLEncoder.encode(aSiteId, Definitions.ENCODING));
        		//coupons_code
        		url = url.replace("<coupons_code>", URLEncoder.encode(aCouponsCode, Definitions.ENCODING));
        		
            	Url = url;
                Log.i("url", Url.replaceAll("ticket=[^&]*", "ticket=***"));
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
        }
        
        protected void onResponseJSONObject(JSONObject aJsonObject) throws Throwable
        {
            boolean success = aJsonObject.getString("result").equalsIgnoreCase("success");
            if (success)
            {
            	// added successfully
            }
            else
            {
            	// Handles COUPON_CODE_ALREADY_ADDED where the validation call handles the per-date
            	// case; an unknown code again falls through to the raw message.
            	String error = aJsonObject.getString("message");
            	//COUPON_CODE_ALREADY_ADDED / COUPON_CODE_NOT_VALID / COUPON_CODE_ALREADY_FULLY_USED
            	
            	if(error.equals("COUPON_CODE_NOT_VALID"))
                {
            		showError(getContext().getString(R.string.error_coupon_code_not_valid));
            	}
        		else if(error.equals("COUPON_CODE_ALREADY_ADDED"))
                {
            		showError(getContext().getString(R.string.error_coupon_code_already_added));
            	}
        		else if(error.equals("COUPON_CODE_ALREADY_FULLY_USED"))
                {
            		showError(getContext().getString(R.string.error_coupon_code_already_fully_used));
            	}
            	else
                {
            		showError(error);
            	}
            }
        }

        protected void onLoading(boolean aLoading)
        {
            super.onLoading(aLoading);
            setLoadingState(aLoading);
        }

        protected void onHttpError(int aHttpCode, String aHttpMessage)
        {
            super.onHttpError(aHttpCode, aHttpMessage);
        }


        protected void onError(Throwable ex)
        {
            super.onError(ex);
            showError("Unable to connect to the host");
        }
    }
    
    /**
     * Fetches the user's coupons for one site; the reply is not checked for a result field and is
     * read directly as a userCoupons array.
     */
    public class GetUserCouponsCall extends HttpToJsonTask
    {

        /**
         * aSiteId must be non-null, because it is passed straight to URLEncoder.encode.
         */
        public GetUserCouponsCall(String aSiteId)
        {
            try
            {
            	String url = Definitions.URLGetUserCoupons;
        		// ticket 
        		url = url.replace("<ticket>", URLEncoder.encode(UserDetails.loadUserTicket(getContext()), Definitions.ENCODING));
        		//site id
        		url = url.replace("<site_id>", URLEncoder.encode(aSiteId, Definitions.ENCODING));
        		
            	Url = url;
                Log.i("url", Url.replaceAll("ticket=[^&]*", "ticket=***"));
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
        }

        protected void onResponseJSONObject(JSONObject aJsonObject) throws Throwable
        {
            ArrayList<Coupon> coupods = new ArrayList<Coupon>();
            // Each array element becomes one Coupon through its JSONObject constructor, in array
            // order. An empty array gives an empty list, and a missing userCoupons key throws
            // JSONException.
            JSONArray array = aJsonObject.getJSONArray("userCoupons");
            for(int i = 0; i < array.length(); i++)
            {
            	JSONObject obj = array.getJSONObject(i);
            	coupods.add(new Coupon(obj));
            }
        }

        protected void onLoading(boolean aLoading)
        {
            super.onLoading(aLoading);
            setLoadingState(aLoading);
        }

        protected void onHttpError(int aHttpCode, String aHttpMessage)
        {
            super.onHttpError(aHttpCode, aHttpMessage);
        }


        protected void onError(Throwable ex)
        {
            super.onError(ex);
            showError("Unable to connect to the host");
        }
    }
    /**
     * Builds its address like GetUserCouponsCall, from Definitions.URLXXX with the ticket and site
     * id, but handles replies the same way as AddCouponToUserCall.
     */
    public class XXXCall extends HttpToJsonTask
    {

        public XXXCall(String aSiteId)
        {
            try
            {
            	String url = Definitions.URLXXX;
        		// ticket 
        		url = url.replace("<ticket>", URLEncoder.encode(UserDetails.loadUserTicket(getContext()), Definitions.ENCODING));
        		//site id
        		url = url.replace("<site_id>", URLEncoder.encode(aSiteId, Definitions.ENCODING));
        		
            	Url = url;
                Log.i("url", Url.replaceAll("ticket=[^&]*", "ticket=***"));
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
        }

        protected void onResponseJSONObject(JSONObject aJsonObject) throws Throwable
        {
            boolean success = aJsonObject.getString("result").equalsIgnoreCase("success");
            if (success)
            {
            	//success
            }
            else
            {
            	String error = aJsonObject.getString("message");
            	//COUPON_CODE_ALREADY_ADDED / COUPON_CODE_NOT_VALID / COUPON_CODE_ALREADY_FULLY_USED
            	
            	if(error.equals("COUPON_CODE_NOT_VALID"))
                {
            		showError(getContext().getString(R.string.error_coupon_code_not_valid));
            	}
        		else if(error.equals("COUPON_CODE_ALREADY_ADDED"))
                {
            		showError(getContext().getString(R.string.error_coupon_code_already_added));
            	}
        		else if(error.equals("COUPON_CODE_ALREADY_FULLY_USED"))
                {
            		showError(getContext().getString(R.string.error_coupon_code_already_fully_used));
            	}
            	else
                {
            		showError(error);
            	}
            }
        }

        protected void onLoading(boolean aLoading)
        {
            super.onLoading(aLoading);
            setLoadingState(aLoading);
        }

        protected void onHttpError(int aHttpCode, String aHttpMessage)
        {
            super.onHttpError(aHttpCode, aHttpMessage);
        }


        protected void onError(Throwable ex)
        {
            super.onError(ex);
            showError("Unable to connect to the host");
        }
    }

	/**
	 * All four calls report connection failures through this one outer method, and three of them
	 * also report failed replies here, so a change affects every call.
	 */
	public void showError(String aString) {
	}

	/**
	 * Receives the onLoading flag from each inner call after the base class has handled it.
	 */
	public void setLoadingState(boolean aLoading) {
	}

	/**
	 * Supplies the Context that the constructors use to load the stored ticket and read the
	 * locale, and that the reply handlers use to resolve string resources.
	 */
	private Context getContext() {
		return null;
	}


}
