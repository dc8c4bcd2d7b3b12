/*
 * Builds named analytics events and logs them through FirebaseAnalytics. init must run with a
 * non-null Context before getInstance, which throws until then. Each public send method starts
 * from getParams, which makes a fresh map holding the device UID. It then adds its own parameters,
 * with empty ids and reasons normalized, and passes the map to sendEvent. sendEvent joins category
 * and action into the event name, copies the entries into a Bundle with keys cut to 24 characters
 * and values cut to 36, and logs it.
 */
package utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import utils.http.DeviceUtils;

public class AppAnalytics
{
	/**
	 * Tag for the warnings sendEvent logs when it truncates a key or a value.
	 */
	private static final String TAG = AppAnalytics.class.getSimpleName();

	private static final boolean DBG = false;
	
	/**
	 * Public reason value that callers can pass as aReason; being non-empty, it passes through
	 * getReason unchanged.
	 */
	public static final String ERROR_REASON_DEVICE_OFFLINE = "DeviceOffline";

	/**
	 * First half of each event name. For example, CATEGORY_CONNECTIVITY with ACTION_RECORDING
	 * gives Connectivity_Recording.
	 */
	private static final String CATEGORY_ONBOARDING = "Onboarding"; 
	private static final String CATEGORY_RECORDING = "Recording";
	private static final String CATEGORY_CONNECTIVITY = "Connectivity";
	private static final String CATEGORY_PAYMENT = "Payment";
	private static final String CATEGORY_SAVE = "Save";
	private static final String CATEGORY_SHARE = "Share";
	private static final String CATEGORY_WATCH = "Watch";

	/**
	 * Second half of each event name. ACTION_LOGIN and ACTION_REGISTER are each used under both
	 * Onboarding and Connectivity.
	 */
	private static final String ACTION_APP_OPEN = "AppOpen";
	private static final String ACTION_LOGIN = "Login";
	private static final String ACTION_REGISTER = "Register";
	private static final String ACTION_SKIPPED_LOGIN = "SkippedLogin";
	private static final String ACTION_RECORDING_REJECTED = "RecordingRejected";
	private static final String ACTION_RECORDING_FAILURE = "RecordingFailure";
	private static final String ACTION_RECORDING = "Recording";
	private static final String ACTION_DOWNLOADING = "Downloading";
	private static final String ACTION_PAYMENT = "Payment";
	private static final String ACTION_PAYMENT_FAILURE = "PaymentFailure";
	private static final String ACTION_PAYMENT_ABANDON = "PaymentAbandon";
	private static final String ACTION_SHARE = "Share";
	private static final String ACTION_SAVE_VIDEO = "SaveVideo";
	private static final String ACTION_WATCH_VIDEO = "WatchVideo";

	/**
	 * Bundle keys. The longest, abandonStage, has 12 characters, so none of them reaches the
	 * 24-character cut in sendEvent.
	 */
	private static final String PARAM_SUCCESS = "success";
	private static final String PARAM_CALL_TYPE = "callType";
	private static final String PARAM_VIDEO_TYPE = "videoType";
	private static final String PARAM_REASON = "reason";
	private static final String PARAM_SITE_ID = "siteId";
	private static final String PARAM_TRACK_ID = "trackId";
	private static final String PARAM_RECORDING_ID = "recordingId";
	private static final String PARAM_PACKAGE_ID = "packageId";
	private static final String PARAM_ABANDON_STAGE = "abandonStage";
	private static final String PARAM_CREADIT_TYPE = "creaditType";
	private static final String PARAM_UID = "device_uid";
	
	/**
	 * Public values for the aVideoType arguments. The send methods store the video type without
	 * normalizing it, so any other string is logged as given.
	 */
	public static final String TYPE_VIDEO_HD = "hd";
	public static final String TYPE_VIDEO_MEDIUM = "medium";
	public static final String TYPE_VIDEO_FREE = "free";

	/**
	 * Set by the first init and never cleared, so later init calls, even with another Context,
	 * change nothing.
	 */
	private static AppAnalytics sInstance;
	private Context iContext;
	/**
	 * Computed once in the constructor and added to every event under device_uid by getParams.
	 */
	private String iDeviceUID;
	private FirebaseAnalytics mFirebaseAnalytics;

	/**
	 * The null check runs only while no instance exists, so once one is created, init(null)
	 * returns without throwing.
	 */
	public static void init(Context aAppContext)
	{
		if (sInstance == null)
		{
			if (aAppContext == null)
			{
				throw new NullPointerException("aAppContext can not be null!");
			}

			sInstance = new AppAnalytics(aAppContext);
		}
	}

	/**
	 * Throws instead of returning null so that a missing init call fails at the first use, with a
	 * hint in the message.
	 */
	public static AppAnalytics getInstance()
	{
		if (sInstance == null)
		{
			throw new NullPointerException("sInstance is null! Did you forget to call AppAnalytics.init() ?");
		}

		return sInstance;
	}

	private AppAnalytics(Context aAppContext)
	{
		iContext = aAppContext;
		// Removing hyphens and adding the id_ prefix keeps the id short. For example, a
		// 36-character UUID with four hyphens becomes 3 + 32 = 35 characters, just under the
		// 36-character value cut.
		iDeviceUID = "id_" + DeviceUtils.getDeviceUUID(iContext).replace("-", "");
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(aAppContext);
	}

	/**
	 * The event carries only the device UID and is logged as Onboarding_App Open, that is,
	 * Onboarding_AppOpen.
	 */
	public void sendAppOpened(Intent aActivityIntent)
	{	
		sendEvent(CATEGORY_ONBOARDING, ACTION_APP_OPEN, getParams());
	}
	
	/**
	 * Success is logged as yes or no, and a null or empty reason becomes none.
	 */
	public void sendLoginEvent(boolean aSuccess, String aReason)
	{
		Map<String,String> params = getParams();
		
		params.put(PARAM_SUCCESS, getYesNo(aSuccess));
		params.put(PARAM_REASON, getReason(aReason));
		
		sendEvent(CATEGORY_ONBOARDING, ACTION_LOGIN, params);
	}

	public void sendRegisterEvent(boolean aSuccess, String aReason)
	{
		Map<String,String> params = getParams();
		
		params.put(PARAM_SUCCESS, getYesNo(aSuccess));
		params.put(PARAM_REASON, getReason(aReason));
		
		sendEvent(CATEGORY_ONBOARDING, ACTION_REGISTER, params);
	}

	public void sendSkippedLoginEvent()
	{
		Map<String,String> params = getParams();
		
		sendEvent(CATEGORY_ONBOARDING, ACTION_SKIPPED_LOGIN, params);
	}
	
	/**
	 * Missing site or track ids are logged as none rather than dropped, so every
	 * Recording_RecordingRejected event has the same keys.
	 */
	public void sendRecordingRejectedEvent(String aReason,String aSiteId,String aTrackId)
	{
		Map<String,String> params = getParams();
		params.put(PARAM_SITE_ID, getId(aSiteId));
		params.put(PARAM_TRACK_ID, getId(aTrackId));
		params.put(PARAM_REASON, getReason(aReason));
		
		sendEvent(CATEGORY_RECORDING, ACTION_RECORDING_REJECTED, params);
	}

	public void sendRecordingFailureEvent(String aReason,String aSiteId,String aTrackId)
	{
		Map<String,String> params = getParams();
		params.put(PARAM_SITE_ID, getId(aSiteId));
		params.put(PARAM_TRACK_ID, getId(aTrackId));
		params.put(PARAM_REASON, getReason(aReason));
		
		sendEvent(CATEGORY_RECORDING, ACTION_RECORDING_FAILURE, params);
	}

	/**
	 * Carries three ids, success and reason on top of the UID, all normalized, and is logged as
	 * Connectivity_Recording.
	 */
	public void sendRecordingConnectivityEvent(boolean aSuccess,String aReason,String aSiteId,String aTrackId,String aRecordingId)
	{
		Map<String,String> params = getParams();
		params.put(PARAM_SITE_ID, getId(aSiteId));
		params.put(PARAM_TRACK_ID, getId(aTrackId));
		params.put(PARAM_RECORDING_ID, getId(aRecordingId));
		params.put(PARAM_SUCCESS, getYesNo(aSuccess));
		params.put(PARAM_REASON, getReason(aReason));
		
		sendEvent(CATEGORY_CONNECTIVITY, ACTION_RECORDING, params);
	}

	/**
	 * The video type is stored as given. A null one ends up as an empty string in sendEvent, while
	 * a null id becomes none.
	 */
	public void sendDownloadConnectivityEvent(boolean aSuccess,String aReason,String aRecordingId,String aVideoType)
	{
		Map<String,String> params = getParams();
		params.put(PARAM_RECORDING_ID, getId(aRecordingId));
		params.put(PARAM_VIDEO_TYPE, aVideoType);
		params.put(PARAM_SUCCESS, getYesNo(aSuccess));
		params.put(PARAM_REASON, getReason(aReason));
		
		sendEvent(CATEGORY_CONNECTIVITY, ACTION_DOWNLOADING, params);
	}

	public void sendLoginConnectivityEvent(boolean aSuccess,String aReason)
	{
		Map<String,String> params = getParams();
		params.put(PARAM_SUCCESS, getYesNo(aSuccess));
		params.put(PARAM_REASON, getReason(aReason));
		
		sendEvent(CATEGORY_CONNECTIVITY, ACTION_LOGIN, params);
	}

	public void sendRegisterConnectivityEvent(boolean aSuccess,String aReason)
	{
		Map<String,String> params = getParams();
		params.put(PARAM_SUCCESS, getYesNo(aSuccess));
		params.put(PARAM_REASON, getReason(aReason));
		
		sendEvent(CATEGORY_CONNECTIVITY, ACTION_REGISTER, params);
	}

	public void sendShareConnectivityEvent(boolean aSuccess,String aReason,String aRecordingId)
	{
		Map<String,String> params = getParams();
		params.put(PARAM_RECORDING_ID, getId(aRecordingId));
		params.put(PARAM_SUCCESS, getYesNo(aSuccess));
		params.put(PARAM_REASON, getReason(aReason));

		sendEvent(CATEGORY_CONNECTIVITY, ACTION_SHARE, params);
	}

	/**
	 * The call type is stored without normalizing; the recording and package ids fall back to
	 * none.
	 */
	public void sendPaymentConnectivityEvent(String aCallType,boolean aSuccess,String aReason,String aRecordingId,String aPurchasePackageId)
	{
		Map<String,String> params = getParams();
		params.put(PARAM_CALL_TYPE, aCallType);
		params.put(PARAM_RECORDING_ID, getId(aRecordingId));
		params.put(PARAM_PACKAGE_ID, getId(aPurchasePackageId));
		params.put(PARAM_SUCCESS, getYesNo(aSuccess));
		params.put(PARAM_REASON, getReason(aReason));
		

		sendEvent(CATEGORY_CONNECTIVITY, ACTION_PAYMENT, params);
	}

	/**
	 * The abandon stage is stored as given, and an empty credit type becomes unknown rather than
	 * none.
	 */
	public void sendPaymentAbandonEvent(String aAbandonStage,String aRecordingId,String aCreaditType)
	{
		Map<String,String> params = getParams();
		params.put(PARAM_ABANDON_STAGE, aAbandonStage);
		params.put(PARAM_RECORDING_ID, getId(aRecordingId));
		params.put(PARAM_CREADIT_TYPE, getCreaditType(aCreaditType));

		sendEvent(CATEGORY_PAYMENT, ACTION_PAYMENT_ABANDON, params);
	}

	public void sendPaymentFailureEvent(String aReason,String aRecordingId)
	{
		Map<String,String> params = getParams();
		params.put(PARAM_RECORDING_ID, getId(aRecordingId));
		params.put(PARAM_REASON, getReason(aReason));

		sendEvent(CATEGORY_PAYMENT, ACTION_PAYMENT_FAILURE, params);
	}

	/**
	 * The action name comes from the caller, so the event is named Share_ plus that name; a null
	 * name gives Share_null through string concatenation.
	 */
	public void sendShareEvent(String aShareActionName,String aRecordingId,String aVideoType)
	{
		Map<String,String> params = getParams();
		params.put(PARAM_RECORDING_ID, getId(aRecordingId));
		params.put(PARAM_VIDEO_TYPE, aVideoType);

		sendEvent(CATEGORY_SHARE, aShareActionName, params);
	}

	public void sendSaveVideoEvent(String aRecordingId,String aVideoType)
	{
		Map<String,String> params = getParams();
		params.put(PARAM_RECORDING_ID, getId(aRecordingId));
		params.put(PARAM_VIDEO_TYPE, aVideoType);

		sendEvent(CATEGORY_SAVE, ACTION_SAVE_VIDEO, params);
	}

	public void sendWatchVideoEvent(String aRecordingId,String aVideoType)
	{
		Map<String,String> params = getParams();
		params.put(PARAM_RECORDING_ID, getId(aRecordingId));
		params.put(PARAM_VIDEO_TYPE, aVideoType);

		sendEvent(CATEGORY_WATCH, ACTION_WATCH_VIDEO, params);
	}

	/**
	 * Turns the map into a Bundle and logs it under the combined name. Entries are copied in
	 * HashMap iteration order, so when two keys truncate to the same 24 characters, the one put
	 * last wins.
	 */
	private void sendEvent(String aCategory,String aAction,Map<String,String> aParams)
	{
		String eventName = getEventName(aCategory, aAction);
		Bundle bundle = null;
		
		// With a null map, the event is logged with a null Bundle. Every caller here passes a map
		// from getParams.
		if (aParams != null)
		{
			bundle = new Bundle();
			
			Set<Map.Entry<String, String>> set = aParams.entrySet();
		    Iterator<Map.Entry<String, String>> iter = set.iterator();
		    while (iter.hasNext())
		    {
		        Map.Entry<String, String> entry = iter.next();
		    	String key = entry.getKey();

		    	// Entries with a null or empty key are skipped without a warning.
		    	if (key != null && key.length() != 0)
		    	{
		    		String value = entry.getValue();
		    		// A null value is sent as an empty string instead of being dropped, so the key
		    		// still appears.
		    		if (value == null)
		    		{
		    			value = "";
		    		}
		    		
		    		// For example, a 30-character key keeps only its first 24 characters. Both the
		    		// original and the cut key are logged as warnings.
		    		if (key.length() > 24)
		    		{
		    			Log.w(TAG,"the key: " + key + " is over the length limit of 24. length is: " + key.length());
		    			key = key.substring(0, 24);
		    			Log.w(TAG,"key been cut to: " + key);
		    		}
		    		
		    		// For example, a 50-character reason is cut to its first 36 characters before
		    		// it is put in the Bundle.
		    		if (value.length() > 36)
		    		{
		    			Log.w(TAG,"the value: " + value + " is over the length limit of 36. length is: " + value.length());
		    			value = value.substring(0, 36);
		    			Log.w(TAG,"Value been cut to: " + value);
		    		}
		    		
		    		bundle.putString(key, value);
		    	}
		    }
		}

		// The logged name is the category and the action, so Login in Onboarding and in
		// Connectivity stay apart.
		mFirebaseAnalytics.logEvent(eventName, bundle);
	}

	/**
	 * Gives none for null or empty input, so the reason key is always present with a non-empty
	 * value.
	 */
	private String getReason(String aReason)
	{
		return ((aReason == null) || (aReason.length() == 0)) ? "none" : aReason;
	}
	
	private String getId(String aId)
	{
		return ((aId == null) || (aId.length() == 0)) ? "none" : aId;
	}
	
	/**
	 * Uses unknown instead of none as the fallback, so a missing credit type can be told apart
	 * from a missing id.
	 */
	private String getCreaditType(String aCreaditType)
	{
		return ((aCreaditType == null) || (aCreaditType.length() == 0)) ? "unknown" : aCreaditType;
	}
	
	/**
	 * For example, Payment and PaymentAbandon give Payment_PaymentAbandon.
	 */
	private String getEventName(String aCategory,String aAction)
	{
		return aCategory + "_" + aAction;
	}

	private String getYesNo(boolean aSuccess)
	{
		return aSuccess ? "yes" : "no";
	}

	/**
	 * Returns a new map on each call, so parameters from one event never carry into the next. The
	 * device UID is seeded first, and callers add their own keys after it.
	 */
	private Map<String,String> getParams()
	{
		Map<String,String> retVal = new HashMap<String,String>();
		
		retVal.put(PARAM_UID, iDeviceUID);
		
		return retVal;
	}

}
