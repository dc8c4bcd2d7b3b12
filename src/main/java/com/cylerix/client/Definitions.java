/*
 * Holds the client's shared constants in one static class: feature and debug switches, recording
 * limits, MIME types, date patterns, recording file names, request codes, notification ids, intent
 * keys, millisecond units, timeouts and server endpoint templates. Most endpoints come in pairs: a
 * full address made of URLBase plus a path, and the same path alone in a URLMethod constant.
 * Angle-bracket placeholders in them are replaced with String.replace by callers such as
 * CouponsCalls. SelectedPark, SiteID, DBG_SEND_INVAILD_TICKET_ON_CHECK_CREDIT and
 * DBG_LOCAL_SERVER_ADDRESS are not final, so they act as process-wide state that any class can
 * change.
 */
package com.cylerix.client;

import org.json.JSONObject;

public class Definitions
{
	//Pay Definition
	public static final boolean			ENABLE_PAYMENT									= true;
	/**
	 * These booleans are static final literals, so javac inlines them into the classes that read
	 * them; changing one requires recompiling those readers, not only this class.
	 */
	public static final boolean			ENABLE_ANALYTICS_EVENTS							= true;
	public static final boolean			TEST_ENVIROMENT									= false;	
	public static final boolean			USE_GOOGLE_IAB									= true;
	/**
	 * 403 is the HTTP Forbidden status, and it is kept here under the name of a ticket error.
	 */
	public static final int				HTTP_ERROR_TICKET 								= 403;
	
	public static final long			RECORDING_MAX_TIME_DIFF_BETWEEN_LOCATIONS		= 3000;
	/**
	 * 5 * 60 * 1000 = 300000, which is five minutes when counted in milliseconds, as MS_MINUTE
	 * counts them.
	 */
	public static final long			RECORDING_MAX_TIME_DEFAULT						= 5 * 60 * 1000;
	public static final double			RECORDING_MIN_DISTANCE_DIFF_BETWEEN_START_AND_END_LOCATIONS = 3;
	public static final long			RECORDING_MIN_TIME								= 3000;
	public static final float			LOCATION_MAX_ACCURACY							= 40;
	public static final boolean			ENABLE_AUDIO_RECORDING							= false;

	/**
	 * Key constants whose values equal their own names, so the value stored under a key reads the
	 * same as the constant.
	 */
	public static final String			SITE_ID 										= "SITE_ID";
	public static final String			SELECT_PARK						 				= "SELECT_PARK";
	public static final String 			TAG 											= "CyleRix";
	public static final String			DefaultTrackID									= "1";
	
	/**
	 * Read once when the class is initialised, from the running JVM's system properties rather
	 * than hard-coded.
	 */
	public static final String			FILE_SEPARATOR									= System.getProperty("file.separator");
	public static final String			EOL												= System.getProperty("line.separator");

	public static final String			ENCODING										= "UTF-8";
	/**
	 * Evaluates to text/xml; charset=utf-8, because ENCODING is lowercased when the string is
	 * built.
	 */
	public static final String			DATA_MIME_TYPE									= "text/xml; charset=" + ENCODING.toLowerCase();
	public static final String			MIME_THREE_GP									= "audio/3gpp";
	public static final String			MIME_MP4										= "audio/mp4";
	public static final String			MIME_AMR										= "audio/amr";
	
	/**
	 * Points at the 3GPP type, which matches the .3gp extension of AudioFilename below; change the
	 * two together.
	 */
	public static final String			AUDIO_MIME_TYPE_TO_USE							= MIME_THREE_GP;

	/**
	 * Pattern letters in java.text.SimpleDateFormat style: MM is the month while mm is minutes, HH
	 * is the 24-hour clock and z is the time zone name.
	 */
	public static final String			DATE_FORMAT										= "dd-MM-yy";
	public static final String			TIME_FORMAT										= "HH:mm";
	public static final String			DATE_UPLOAD_RECORD_FORMAT						= "dd/MM/yyyy HH:mm z";
	public static final String			DATE_CLIENT_SERVER_FORMAT						= "dd/MM/yyyy z";
	
	/**
	 * Names of the folder and the per-recording files: GPS coordinates, track metadata, audio and
	 * motion data.
	 */
	public static final String			DataFolder										= "RecordingData";
	public static final String			GPSFilename										= "coord.gps";
	public static final String			MetaDataFilename								= "track.xml";
	public static final String			AudioFilename									= "audio.3gp";
	public static final String			MotionFilename									= "motion.dat";

	// Activity results
	public static final int				ACTIVITY_RESULT_CODE_ZOOZ_ACTIVITY						= 1;
	/**
	 * The request codes run 1 to 5 and must stay distinct, so each returning activity result can
	 * be told apart by its code alone.
	 */
	public static final int				ACTIVITY_RESULT_CODE_BUY_PACKAGES_ACTIVITY				= 2;
	public static final int				ACTIVITY_RESULT_DROPBOX_ACCESS_TOKEN					= 3;
	public static final int				ACTIVITY_RESULT_YOUTUBE_ACCESS_TOKEN					= 4;
	public static final int				ACTIVITY_RESULT_CODE_BUY_GOOGLE_PACKAGES_ACTIVITY		= 5;
	
	// Recording notification id
	public static final int				RecordingNotificationId							= 1;

	// Uploading notification ids
	public static final int				UploadingNotificationId							= 2;
	/**
	 * Android's NotificationManager replaces a shown notification that has the same id, so the ids
	 * 1 to 5 keep the recording, upload, result, stop and ready notifications separate.
	 */
	public static final int				UploadingNotificationResultId					= 3;
	public static final int				RecordingNotificationStopId						= 4;
	public static final int				VideoReadyNotificationId						= 5;
	
	public static final boolean			ADD_MUSIC_DEFAULT_VALUE							= true;
	
	/**
	 * Intent extras are stored under the string values, not the constant names, so the sender and
	 * the receiver must use the same constant for a lookup to match.
	 */
	public static final String 			INTENT_KEY_RECORDING_ID							= "recording-id";
	public static final String 			INTENT_KEY_RECORDING_WITH_AUDIO					= "recording-with-audio";
	public static final String 			INTENT_KEY_RECORDING_TIMEOUT					= "timeout";
	public static final String 			INTENT_KEY_RECORDING_CANCELD					= "recording-cancled";
	public static final String 			INTENT_KEY_RECORDING_SERVICE_COMMAND			= "recording-command";
	public static final String 			INTENT_KEY_UPLOADING_SERVICE_C0MMAND			= "uploading-command";
	public static final String 			INTENT_KEY_TRIGGERED_VIA_UPLOAD_NOTIFICATION	= "from-upload-notification";
	
	// Additional
	public static final int				MS_SECOND										= 1000;
	/**
	 * The units chain by int multiplication: MS_DAY = 1000 * 60 * 60 * 24 = 86,400,000, which fits
	 * in an int. Multiplying it by 25 or more as an int overflows past 2,147,483,647, so use long
	 * arithmetic for spans of many days.
	 */
	public static final int				MS_MINUTE										= MS_SECOND * 60;
	public static final int				MS_HOUR											= MS_MINUTE * 60;
	public static final int				MS_DAY											= MS_HOUR * 24;

	// Mains URL
	public static final String			URLBase 										= "https://app.video-service.example";


	// Site Related - GetSiteData
	public static final String			URLGetSiteData									= URLBase + "/GetSiteData?site_id=<site-id>";
	/**
	 * The placeholder here is spelled <site-id> with a hyphen, while most other templates use
	 * <site_id>. A replace must use the exact spelling of each template, or the placeholder stays
	 * in the address.
	 */
	public static final String			URLMethodGetSiteData							= "/GetSiteData?site_id=<site-id>";

	// Site Related - GetAllSiteData
	public static final String			URLGetAllSitesData								= URLBase + "/GetAllSitesData";
	public static final String			URLMethodGetAllSitesData						= "/GetAllSitesData";

	// Site Related - GetPackagesList
	public static final String			URLGetPackagesList								= URLBase + "/GetPackagesList?site_id=<site_id>";
	public static final String			URLMethodGetPackagesList						= "/GetPackagesList?site_id=<site_id>";

	// Site Related - GetWeather
	public static final String			URLGetWeather									= URLBase + "/GetWeather?site_id=<site_id>";
	public static final String			URLMethodGetWeather								= "/GetWeather?site_id=<site_id>";

	// user
	// RegisterUser
	public static final String			URLRegisterUser									= URLBase + "/RegisterUser?user_id=<userEmail>&password=<password>&name=<name>";
	/**
	 * Each URLMethod string repeats the path of its full URL without URLBase, so an edit to one of
	 * the pair must be made in the other too.
	 */
	public static final String			URLMethodRegisterUser							= "/RegisterUser?user_id=<userEmail>&password=<password>&name=<name>";

	// LoginUser
	public static final String			URLLoginUser									= URLBase + "/SignInUser?user_email=<userEmail>&user_password=<password>";
	/**
	 * The path is /SignInUser with user_email and user_password keys, while the Facebook template
	 * below uses /LoginUser with user_id and password keys.
	 */
	public static final String			URLMethodLoginUser 								= "/SignInUser?user_email=<userEmail>&user_password=<password>";

	// LoginFacebookUser
	public static final String			URLFBLoginUser									= URLBase + "/LoginUser?fblogin=1&user_id=<userEmail>&password=<password>";
	public static final String			URLMethodLoginFBUser							= "/LoginUser?fblogin=1&user_id=<userEmail>&password=<password>";
	
	// SendPassword
	public static final String			URLSendPassword        							= URLBase + "/SendPassword?user_id=<userEmail>";
	public static final String			URLMethodSendPassword							= "/SendPassword?user_id=<userEmail>";

	// ConnectToFacebook
	public static final String			URLConnectToFacebook							= URLBase + "/ConnectToFacebook?ticket=<ticket>&facebook_id=<fb_id>&access_token=<access_token>";
	/**
	 * Each template carries the user ticket as a query parameter, and the CouponsCalls logging
	 * masks that parameter.
	 */
	public static final String			URLMethodConnectToFacebook						= "/ConnectToFacebook?ticket=<ticket>&facebook_id=<fb_id>&access_token=<access_token>";
	
	public static final String			URLUploadVideoToDropbox							= URLBase + "/UploadVideoToDropbox?ticket=<ticket>&rec_id=<rec_id>&video_title=<video_title>&access_token=<access_token>";
	public static final String			URLMethodUploadVideoToDropbox					= "/UploadVideoToDropbox?ticket=<ticket>&rec_id=<rec_id>&video_title=<video_title>&access_token=<access_token>";

	public static final String			URLUploadVideoToYoutube							= URLBase + "/UploadVideoToYoutube?ticket=<ticket>&rec_id=<rec_id>&video_title=<video_title>&access_token=<access_token>";
	public static final String			URLMethodUploadVideoToYoutube					= "/UploadVideoToYoutube?ticket=<ticket>&rec_id=<rec_id>&video_title=<video_title>&access_token=<access_token>";

	/**
	 * This template names its placeholder <record_id>, while the Dropbox and YouTube templates use
	 * <rec_id> for the same rec_id key.
	 */
	public static final String			URLUploadVideoToFB								= URLBase + "/UploadVideoToFacebook?ticket=<ticket>&rec_id=<record_id>";
	public static final String			URLMethodUploadVideoToFB 						= "/UploadVideoToFacebook?ticket=<ticket>&rec_id=<record_id>";
	
	// CheckUserCredit
	public static final String			URLCheckCredit 									= URLBase + "/CheckCredit?site_id=<site_id>&ticket=<ticket>";
	public static final String			URLMethodCheckCredit 							= "/CheckCredit?site_id=<site_id>&ticket=<ticket>";
	
	// CheckAllUserCredit
	public static final String			URLCheckAllUserCredit 							= URLBase + "/CheckAllUserCredit?site_id=<site_id>&ticket=<ticket>";
	public static final String			URLMethodCheckAllUserCredit 					= "/CheckAllUserCredit?site_id=<site_id>&ticket=<ticket>";
	
	// CheckIsDateValidated 
	public static final String			URLCheckIsDateValidated 						= URLBase + "/CheckIsDateValidated?ticket=<ticket>&for_date=<for-date>&site_id=<site-id>&app_locale=<app-locale>";
	/**
	 * The date, site and locale placeholders here use hyphens, unlike the <for_date>, <site_id>
	 * and <app_locale> spelling in the coupon validation template.
	 */
	public static final String			URLMethodCheckIsDateValidated 					= "/CheckIsDateValidated?ticket=<ticket>&for_date=<for-date>&site_id=<site-id>&app_locale=<app-locale>";				

	// GeneratePremiumVideoWithCredit 
	public static final String			URLGeneratePremiumVideoWithCredit 				= URLBase + "/GeneratePremiumVideoWithCredit?ticket=<ticket>&rec_id=<video-id>&site_id=<site-id>";
	public static final String			URLMethodGeneratePremiumVideoWithCredit 		= "/GeneratePremiumVideoWithCredit?ticket=<ticket>&rec_id=<video-id>&site_id=<site-id>";				

	// GeneratePremiumVideoForFullDayWithCredit 
	public static final String			URLGeneratePremiumVideoForFullDayWithCredit 	= URLBase + "/GeneratePremiumVideoForFullDayWithCredit?ticket=<ticket>&for_date=<for-date>&site_id=<site-id>&app_locale=<app-locale>";
	public static final String			URLMethodGeneratePremiumVideoForFullDayWithCredit = "/GeneratePremiumVideoForFullDayWithCredit?ticket=<ticket>&for_date=<for-date>&site_id=<site-id>&app_locale=<app-locale>";				
	
	
	// Buy Package System
	public static final String			URLPreparePurchasePackage         				= URLBase + "/PreparePurchasePackage?ticket=<ticket>&site_id=<site_id>&package_id=<package_id>";
	public static final String			URLMethodPreparePurchasePackage         		= "/PreparePurchasePackage?ticket=<ticket>&site_id=<site_id>&package_id=<package_id>";

	public static final String			URLPurchasePackageTask          =   URLBase + "/PurchasePackage?site_id=<site_id>&ticket=<ticket>&package_id=<package_id>&order_id=<order_id>&pre_order_guid=<pre_order_guid>";
	/**
	 * Holds the same path as URLPurchasePackageTask, with five placeholders to fill.
	 */
	public static final String			URLMethodPurchasePackageTask          		= "/PurchasePackage?site_id=<site_id>&ticket=<ticket>&package_id=<package_id>&order_id=<order_id>&pre_order_guid=<pre_order_guid>";
	
	// Upload Recording Related
	public static final String  		URLUploadRecAudio                				= URLBase + "/RecAudio/";
	/**
	 * Both upload paths end or stand without a query string; the audio path ends in a slash, so
	 * anything appended follows directly after it.
	 */
	public static final String 			URLMethodUploadAudioFile         				= "/RecAudio/";

	public static final String          URLUploadRecDetails								= URLBase + "/RecDetails";
	public static final String          URLMethodUploadRecData							= "/RecDetails";
	
	public static final String          URLDeleteVideo									= URLBase + "/DeleteVideo?ticket=<ticket>&rec_id=<video-id>";
	public static final String          URLMethodDeleteVideo							= "/DeleteVideo?ticket=<ticket>&rec_id=<video-id>";
	
	public static final String          URLGeneratePremiumVideo							= URLBase + "/GeneratePremiumVideo?ticket=<ticket>&rec_id=<video-id>";
	public static final String          URLMethodGeneratePremiumVideo					= "/GeneratePremiumVideo?ticket=<ticket>&rec_id=<video-id>";
	
	public static final String          URLGetMyVideos									= URLBase + "/GetMyVideos?ticket=<ticket>";
	public static final String          URLMethodGetMyVideos							= "/GetMyVideos?ticket=<ticket>";
	
	/**
	 * Together these span 10000 to 50000 when the length is added to the start.
	 */
	public final static long 			NotificationRandomStartRange					= 10000;
	public final static long 			NotificationRandomRangeLen						= 40000;
	
	/**
	 * Not final and null until assigned; it is shared by the whole process, so every reader sees
	 * the last value written.
	 */
	public static JSONObject			SelectedPark;

	/**
	 * Not final, so any class can reassign it, and its value at a given read depends on what has
	 * run before.
	 */
	public static String				SiteID											= "123456789";
	
	// AddPushInstallation - Firebase installation id for the device
	public final static String			URLAddPushInstallation 									= URLBase + "/AddPushInstallation?app_token=<app_token>&firebase_installation_id=<installation_id>&cylerix_device_id=<cylerix_device_id>";
	public final static String			URLMethodAddPushInstallation 							= "/AddPushInstallation?app_token=<app_token>&firebase_installation_id=<installation_id>&cylerix_device_id=<cylerix_device_id>";
	
	//validate coupon
	public final static String			URLValidateCouponForUser 							= URLBase + "/ValidateCouponForUser?ticket=<ticket>&coupons_code=<coupons_code>&site_id=<site_id>&for_date=<for_date>&app_locale=<app_locale>";
	/**
	 * The placeholders here are <coupons_code>, <site_id>, <for_date> and <app_locale>, and
	 * ValidateCouponForUserCall replaces them with exactly those spellings.
	 */
	public final static String			URLMethodValidateCouponForUser			 			= "/ValidateCouponForUser?ticket=<ticket>&coupons_code=<coupons_code>&site_id=<site_id>&for_date=<for_date>&app_locale=<app_locale>";
	
	//add coupon to user
	public final static String			URLAddCouponToUser 						= URLBase + "/AddCouponToUser?ticket=<ticket>&coupon_code=<coupons_code>&site_id=<site_id>";
	/**
	 * The query key is coupon_code but the placeholder is <coupons_code>; AddCouponToUserCall
	 * replaces the placeholder.
	 */
	public final static String			URLMethodAddCouponToUser 	= "/AddCouponToUser?ticket=<ticket>&coupon_code=<coupons_code>&site_id=<site_id>";
	
	//get user coupons
	public final static String			URLGetUserCoupons 						= URLBase + "/GetUserCoupons?ticket=<ticket>&site_id=<site_id>";
	public final static String			URLMethodGetUserCoupons 	= "/GetUserCoupons?ticket=<ticket>&site_id=<site_id>";
	
	
	public final static String 			URLXXX									=	null;
	//
	// Debug Related
	//
	// Send a ticket that is not valid, just to simulate and fail the call with ticket error
	public static boolean				DBG_SEND_INVAILD_TICKET_ON_CHECK_CREDIT	= false;
	/**
	 * A static final boolean false, so code guarded by if (DBG) is compiled out of the classes
	 * that test it.
	 */
	public static final boolean			DBG									= false;
	// Debug purchase issues
	public static final boolean			DBG_PURCHASE									= false;
	/**
	 * Evaluates to "CyleRix_Purchase".
	 */
	public static final String			DBG_PURCHASE_TAG								= TAG + "_Purchase";

	public static final int				DBG_FAKE_SITE_DATA = 0;
	
	//fake-url
	public static final boolean			DBG_USE_FAKE_URLS								= false; 
	/**
	 * Not final and null by default, so it can be set while the app runs.
	 */
	public static String				DBG_LOCAL_SERVER_ADDRESS						= null;
	/**
	 * A final field set to null is not a compile-time constant, so readers get its value at run
	 * time rather than as an inlined literal.
	 */
	public static final String			DBG_UPLOAD_VIDEO_ID								= null;

	public static final boolean			DBG_SAMPLE_VIDOES								= false;

	public static final String			DBG_PREDEFINE_TICKET = null;

	public static final boolean			DBG_TEST_VIDEO_FREE								= false;
	public static final boolean			DBG_TEST_VIDEO_MEDIUM								= false;
	public static final boolean			DBG_TEST_VIDEO_HD								= false;
	public static final boolean			DBG_FAKE_VIDEO_FAILURES_FREE					= false;
	public static final boolean			DBG_FAKE_VIDEO_FAILURES_HD						= false;
	public static final boolean			DBG_SHOW_LOCAL_DOWNLOAD_FAILURE_IN_TOAST		= false;

	public static final boolean			CHECK_VIDEOS_ABOUT_TO_GET_EXPIRED 				= false;
		
	/**
	 * 30 * 1000 = 30000, which is thirty seconds on the same millisecond scale as MS_SECOND.
	 */
	public static final long 			MY_VIDEOS_POLLING_INTERVAL						= 30 * 1000;
	
	public static final boolean			DBG_FAIL_BUY_PACKAGE_CALL						= false;

	public static final boolean			DBG_VERSION_PRINT_ON_STARTUP					= false;

	public static final boolean			sRecordWithMotions								= true;

	public static final boolean ZOOZ_IS_SANDBOX = false;
	
	public static final boolean GENERATE_LOCAL_VIDEO_READY_NOTIFICATION = false;
	
	//Error codes
	public static final String ERROR_WRONG_PARAMETERS = "ERROR_WRONG_PARAMETERS";
	/**
	 * Each error code string equals its constant name, so a received string can be compared
	 * against these with equals.
	 */
	public static final String ERROR_CANNOT_READ_VIDEO_FILE = "ERROR_CANNOT_READ_VIDEO_FILE";
	public static final String ERROR_EXTERNAL_UPLOAD_FAILED = "ERROR_EXTERNAL_UPLOAD_FAILED";
	public static final String ERROR_NO_LINKED_YOUTUBE_ACCOUNT_OR_NO_CHANNEL = "ERROR_NO_LINKED_YOUTUBE_ACCOUNT_OR_NO_CHANNEL";
	public static final String ERROR_INVALID_AUTHENTICATION_TOKEN = "ERROR_INVALID_AUTHENTICATION_TOKEN";
	public static final String ERROR_VIDEO_CURRENTLY_UPLOADING = "ERROR_VIDEO_CURRENTLY_UPLOADING";
	
	//Geofencing
	public static final boolean ENABLE_GEO_FANCING = true;
	public static final boolean ENABLE_AUTO_UPLOADING = true;
	
	
	/**
	 * (int) (1000 * 12) = 12000, which is twelve seconds in milliseconds; the read timeout below
	 * has the same value.
	 */
	public static final int	ConnectTimeout										= (int) (MS_SECOND * 12);
	public static final int	readTimeout										= (int) (MS_SECOND * 12);
}
