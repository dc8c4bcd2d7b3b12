/*
 * Starts the app by resolving storage folders and data files into static fields, which the rest of
 * the code relies on. If a folder can't be resolved, it shows a toast and quits; otherwise it
 * starts a background download of all sites data and sends the push token to the server. Static
 * helpers then build per-recording and per-video file paths from those cached folders, so
 * initAppParams must have run before any of them is used. Nested network tasks store their
 * responses in AppData and fall back to bundled data when no sites data is available yet.
 */
package com.cylerix.client;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.cylerix.client.objects.SiteDataOld;
import com.cylerix.client.utils.Utils;
import com.cylerix.dialogs.UserDetails;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

import utils.http.DeviceUtils;
import utils.http.HttpAsyncTask;
import utils.http.HttpErrorHandler;
import utils.http.HttpToJsonTask;
import utils.http.HttpToStringTask;

public class MainActivity extends Activity
{
	private static final String TAG = MainActivity.class.getSimpleName();
	/**
	 * Files in the app's internal files directory that hold the downloaded site XML and the recent
	 * videos list; initAppParams sets them only if they are still null.
	 */
	protected static File sSiteDataFile, sVideoDataFile;
	/**
	 * Static guard, so the paths are resolved only on the first initAppParams call in the process.
	 */
	private static boolean sBeenInit;
	private static final boolean DBG = false;
	public static String sSampleSitesData;
	public static String sSampleVideoData;
	private static String sVideosPathFree;//app private external storage
	/**
	 * App-private external folder for medium quality videos; null when getExternalFilesDir returns
	 * null.
	 */
	private static String sVideosPathMedium;
	/**
	 * Shared public Movies folder, used both for free public videos and for HD videos.
	 */
	private static String sVideosPathPublic;
	/**
	 * Absolute path of the private RecordingData directory; getDataPath and every recording
	 * filename helper build on it.
	 */
	private static String sDataFolder;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Must run before the checks below, which read the static paths it sets.
		initAppParams(getApplicationContext());
		
		// Each failing branch shows a long toast and finishes the activity, so neither the
		// download nor the token upload starts when a folder is missing.
		if (sVideosPathFree == null)
		{
			Utils.showToast(this, getString(R.string.launch_application_error) + " due:\nExternal storage not mounted!", true);
			finish();
		}
		else if (sVideosPathMedium == null)
		{
			Utils.showToast(this, getString(R.string.launch_application_error) + " due:\nExternal storage not mounted!", true);
			finish();
		}
		else if (sVideosPathPublic == null)
		{
			Utils.showToast(this, getString(R.string.launch_application_error) + " due:\nPublic movies dierctory not avialble!!", true);
			finish();
		}
		else if (sDataFolder == null)
		{
			Utils.showToast(this, getString(R.string.launch_application_error) + " due:\nError in getDir for + /RecordingData", true);
			finish();
		}
		else
		{
			// The task's callbacks store the response in AppData and load the bundled local sites
			// data when nothing is available yet.
			HttpToStringTask aTask = new GetAllSitesData();
		
			// OVERIDE ERROR HANDLER - MUST COME BEFORE execute()
			aTask.setHttpErrorHandler(new HttpErrorHandler()
			{
				@Override
				public boolean onHttpError(HttpAsyncTask aTask, int aHttpCode, String aHttpMessage)
				{
					// RETURN TRUE IF THE ERROR WAS HANDLED HERE, OTHERWISE FALSE
					return false;
				}
			});
		
			// The handler above returns false, so no HTTP error is handled there.
			aTask.execute();
			
			// Trigger AppData initialization
			AppData.getInstance();
			
			// Sends the current Firebase token whenever getToken returns one.
			addNewOrUpdateParseInstallationId();
		}
	}
	
	/**
	 * Later calls change nothing, even with another context, because sBeenInit is set first. The
	 * two private external folders stay null when getExternalFilesDir returns null, which onCreate
	 * checks. The data folder is set only when getDir returns a directory that exists.
	 */
	public static void initAppParams(Context aContext)
	{
		if (sBeenInit == false)
		{
			sBeenInit = true;

			File appFilesPath = aContext.getFilesDir();
			
			File videosPathFree = aContext.getExternalFilesDir("FreeVideos");
			sVideosPathFree = videosPathFree != null ? videosPathFree.getAbsolutePath() : null;
			
			File videosPathMedium = aContext.getExternalFilesDir("MediumVideos");
			sVideosPathMedium = videosPathMedium != null ? videosPathMedium.getAbsolutePath() : null;

			File videosPathPublic = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
			sVideosPathPublic = videosPathPublic.getAbsolutePath();
			
			if (sSiteDataFile == null)
				sSiteDataFile = new File(appFilesPath.getAbsolutePath() + "/SiteDataV3.txt");
			
			if (sVideoDataFile == null)
				sVideoDataFile = new File(appFilesPath.getAbsolutePath() + "/VideosData.txt");
			
			if (sDataFolder == null)
			{
				File aDataFile = aContext.getDir("RecordingData", MODE_PRIVATE);
				if ((aDataFile != null) && (aDataFile.exists()))
				{
					sDataFolder = aDataFile.getAbsolutePath();
				}
			}
		}
	}
	
	/**
	 * Formats a fixed epoch-millisecond timestamp with an English locale in the GMT+02:00 zone and
	 * writes the text to the log.
	 */
	private void test()
	{
		long aLong = 1440143580000L;
		Date aDate = new Date(aLong);

		DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm z", new Locale("en"));
		df.setTimeZone(TimeZone.getTimeZone("GMT+02:00"));

		String dateAsString = df.format(aDate);
		
		Log.i("DateTest", "dateAsString: " + dateAsString);			
	}
	
	/**
	 * Reads the locale from the given context's current resource configuration, not from this
	 * activity's own.
	 */
	public Locale getAppLocale(Context aContext)
	{
		Locale aLocale = aContext.getResources().getConfiguration().locale;
		return aLocale;
	}
	
	/**
	 * Returns the locale's toString form, for example "en_US", with language and country joined by
	 * an underscore.
	 */
	public String getAppLocaleAsString(Context aContext)
	{
		String aString = getAppLocale(aContext).toString();
		return aString;
	}

	// Logs the Base64 SHA hash of the app signatures
	private void printCerForFacebook()
	{
		PackageInfo info;
		try
		{
			info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures)
			{
				MessageDigest md;
				try
				{
					// A digest is created for each signature; if the algorithm is unavailable the
					// whole method returns and skips the remaining signatures.
					md = MessageDigest.getInstance("SHA");
				}
				catch (NoSuchAlgorithmException e)
				{
					e.printStackTrace();
					return;
				}
				md.update(signature.toByteArray());
				// DEFAULT adds a trailing newline to the logged hash.
				String hash = new String(Base64.encode(md.digest(), Base64.DEFAULT));
				Log.i("MainActivity", "Signature hashcode : " + hash);
			}
		}
		catch (PackageManager.NameNotFoundException e1)
		{
			e1.printStackTrace();
		}
	}
	
	/**
	 * When initAppParams has not set the folder, this returns a fixed message string instead of
	 * null, and callers build their paths from that string.
	 */
	public static String getDataPath()
	{
		String aString;
		if (sDataFolder == null)
		{
			System.out.println("Error: sDataFolder == null !!!");
			aString = "Create MainActivity first !!!";
		}
		else
			aString = sDataFolder;
		
		return aString;
	}
	
	/**
	 * Loads the site XML for Definitions.SiteID and passes it to SiteDataOld; any parse failure is
	 * only printed. A copy on external storage takes precedence over the raw resource of the same
	 * name.
	 */
	private void readRawSiteData()
	{
		// GET EXTERNAL SITE DATA, FALL BACK TO RAW RESOURCE
		String fileLocationExternal = Environment.getExternalStorageDirectory().getAbsolutePath() + "/CyleRix/sitedata_" + Definitions.SiteID + ".xml";
		File aSite = new File(fileLocationExternal);
		String xmlString;
		if (aSite.exists())
		{
			xmlString = getStringFromFile(fileLocationExternal);
		}
		else
		{
			// The raw resource is looked up by name at runtime, so its name must match "sitedata_"
			// followed by the site id.
			int resID = getResources().getIdentifier("sitedata_" + Definitions.SiteID, "raw", getPackageName());
			InputStream is = getResources().openRawResource(resID);
			xmlString = convertStreamToString(is);
		}
		try
		{
			SiteDataOld.setFromXml(MainActivity.this, xmlString);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Reads the stream as UTF-8 line by line and adds "\n" after every line, so "a\r\nb" becomes
	 * "a\nb\n". The stream is always closed, and on a read error the text read so far is returned.
	 */
	private static String convertStreamToString(InputStream is)
	{
		StringBuilder sb = new StringBuilder();
		try
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
			String line = null;
			while ((line = reader.readLine()) != null)
			{
				 sb.append(line).append("\n");
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try { is.close(); }
			catch (IOException e) { e.printStackTrace(); }
		}
		return sb.toString();
	}
	
	/**
	 * Each recording has up to four files in the data folder, named by its id and a suffix; for
	 * example, id 42 gives 42_coord.gps, 42_audio.3gp, 42_track.xml and 42_motion.dat.
	 */
	public static String getGPSFilename(String aRecordingId)
	{
		String aFilename = getDataPath() + Definitions.FILE_SEPARATOR + aRecordingId + "_coord.gps";
		return aFilename;
	}

	public static String getAudioFilename(String aRecordingId)
	{
		String aFilename = getDataPath() + Definitions.FILE_SEPARATOR + aRecordingId + "_audio.3gp";
		return aFilename;
	}

	public static String getMetaDataFilename(String aRecordingId)
	{
		String aFilename = getDataPath() + Definitions.FILE_SEPARATOR + aRecordingId + "_track.xml";
		return aFilename;
	}
	
	public static String getMotionFilename(String sRecordingId)
	{
		String aMotionFilename = getDataPath() + Definitions.FILE_SEPARATOR + sRecordingId + "_motion.dat";
		return aMotionFilename;
	}
	
	/**
	 * Deletes those of the recording's four files that exist; missing files are skipped and delete
	 * failures are ignored.
	 */
	public static void deleteTrackFiles(String aRecordingId)
	{
		String aString;
		aString = getAudioFilename(aRecordingId);
		if (aString != null)
		{
			File aFile = new File(aString);
			aFile.delete();
		}
		aString = getMetaDataFilename(aRecordingId);
		File aFile = new File(aString);
		if (aFile.exists())
		{
			aFile = new File(aString);
			aFile.delete();
		}
		
		aString = getGPSFilename(aRecordingId);
		aFile = new File(aString);
		if (aFile.exists())
		{
			aFile = new File(aString);
			aFile.delete();
		}
		
		aString = getMotionFilename(aRecordingId);
		aFile = new File(aString);
		if (aFile.exists())
		{
			aFile = new File(aString);
			aFile.delete();
		}
	}
	
	/**
	 * A recording counts as present only when its track XML file exists, regardless of its other
	 * files.
	 */
	public static boolean isRecordExists(String sRecordingId)
	{
		String sFileName = getMetaDataFilename(sRecordingId);
		File aFile = new File(sFileName);
		return aFile.exists();
	}
	
	/**
	 * Deletes every file in the data folder except those whose names start with the given id; when
	 * Utils.isEmpty reports the id empty, all files go. The match is by prefix, so protecting id 4
	 * also keeps the files of id 42.
	 */
	public static void deleteAllTracksFiles(final String aPreventDeletingThisId)
	{
		File aDirectory = new File(getDataPath());
		FilenameFilter aFileFilter = new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String filename)
			{
				if (filename == null)
					return true;
				if (Utils.isEmpty(aPreventDeletingThisId))
					return true;
				// Keep files belonging to the protected id
				if (filename.startsWith(aPreventDeletingThisId))
					return false;
    			return true;
            }
		};
		
		File[] aFilesToDelete = aDirectory.listFiles(aFileFilter);
		// listFiles returns null when the directory can't be listed, for example when it doesn't
		// exist; nothing is deleted then.
		if (aFilesToDelete == null)
			return;
		for (int i = 0; i < aFilesToDelete.length; i++)
		{
			System.out.println("Deleting file: " + aFilesToDelete[i].getName());
			aFilesToDelete[i].delete();
		}
	}
	
	/**
	 * Free videos go to the app-private FreeVideos folder, with no quality tag in the name.
	 */
	public static String getVideoFilenameFree(String videoUrl)
	{
		return getVideoFilename(null, videoUrl, sVideosPathFree);
	}
	
	/**
	 * Fallback for when the server gave no usable sites data: loads the bundled local_sites_data
	 * resource into AppData, and any failure is swallowed.
	 */
	public void setSitesDataFromLocalFile()
	{
		try
		{
			String LocalSitesData = Utils.getStringFromRawResource(this, R.raw.local_sites_data);
			AppData.getInstance().setSitesData(LocalSitesData);
		}
		catch (Throwable e)
		{
			// ignored
		}
	}
	
	/**
	 * Same file name as the free video, but placed in the public Movies folder.
	 */
	public static String getVideoFilenameFreePublic(String videoUrl)
	{
		return getVideoFilename(null, videoUrl, sVideosPathPublic);
	}
	
	/**
	 * Medium videos use the app-private MediumVideos folder, also with no quality tag.
	 */
	public static String getVideoFilenameMedium(String videoUrl)
	{
		return getVideoFilename(null, videoUrl, sVideosPathMedium);
	}

	/**
	 * HD videos share the public Movies folder with free public ones; the HD tag in the name keeps
	 * them apart.
	 */
	public static String getVideoFilenameHD(String videoUrl)
	{
		return getVideoFilename("HD", videoUrl, sVideosPathPublic);
	}
	
	/**
	 * The name comes from the URL hash, so different URLs may share a file. Examples: quality null
	 * and hash 123 give "cylerix_video__123.mp4", and "HD" gives "cylerix_video_HD_123.mp4".
	 * Math.abs(Integer.MIN_VALUE) stays negative, so that one hash keeps its minus sign.
	 */
	private static String getVideoFilename(String aVideoQuality, String videoUrl, String aVideoPath)
	{
		String filePrefix = "cylerix_video_";
		int hash = Math.abs(videoUrl.hashCode());
		String prefix = aVideoQuality == null ? "" : aVideoQuality;
		String path = aVideoPath + File.separator + filePrefix + prefix + "_" + hash + ".mp4";
		return path;
	}
	
	/**
	 * Overwrites the recent videos file with the text encoded in the platform default charset.
	 * Every failure is swallowed, including a null file when initAppParams has not run.
	 */
	public static void setVideosDataFile(Context aContext, String aData)
	{
		try (FileOutputStream fos = new FileOutputStream(sVideoDataFile))
		{
	        byte[] buffer = aData.getBytes();
			fos.write(buffer);
		}
		catch (Throwable e)
		{
		}
	}
	
	/**
	 * Removes the recent videos file only if its path is set and the file exists.
	 */
	public static void deleteRecentVideosList()
	{
		if ((sVideoDataFile != null) && (sVideoDataFile.exists()))
			sVideoDataFile.delete();
	}
	
	/**
	 * Returns the file's whole text through convertStreamToString, or an empty string when the
	 * file can't be opened.
	 */
	public static String getStringFromFile (String filePath)
	{
		File fl = new File(filePath);  
		String ret = "";
		try
		{
			FileInputStream fin = new FileInputStream(fl);
			ret = convertStreamToString(fin);
			fin.close();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		} 
		return ret;
	}	
	
	private void addNewOrUpdateParseInstallationId()
	{
    	String addedId = null;
    	
		String installId = FirebaseInstanceId.getInstance().getToken();
        if ((installId != null) && ((addedId == null) || (addedId.equals(installId) == false)))
        	addPushInstallationId(this, installId);
	}
	
	
	/**
	 * Fetches the current token and passes it on; a null token sends nothing.
	 */
	public static void addPushInstallationId(Context aContext)
	{
		String installId = FirebaseInstanceId.getInstance().getToken();
		addPushInstallationId(aContext, installId);
	}

	/**
	 * Starts one background request per call; a null id is ignored.
	 */
	public static void addPushInstallationId(Context aContext, String aId)
	{
		if (aId != null)
		{
			AddPushInstallation aTask = new AddPushInstallation(aContext, aId);
			aTask.execute();
		}
	}
	
	/**
	 * Sends the push token and the device UUID to the server, plus the user's ticket when logged
	 * in. On a success status, it records the id in AppData.
	 */
	private static class AddPushInstallation extends HttpToJsonTask
	{
		/**
		 * Kept for the response callback, which stores the id only after the server confirms.
		 */
		Context iContext;
		String iInstallationId;
		
		public AddPushInstallation(Context aContext, String aInstallationId)
		{
			// Each placeholder is replaced with its URL-encoded value; if UTF-8 encoding throws,
			// the exception is swallowed and any placeholder not yet replaced stays in the URL.
			String url = "https://app.video-host.example/AddPushInstallation?app_token=<app_token>&firebase_installation_id=<installation_id>&cylerix_device_id=<cylerix_device_id>";
			
			iContext = aContext;
			iInstallationId = aInstallationId;
			
			String replaceString;
			try
			{
				replaceString = URLEncoder.encode("YOUR_APP_TOKEN", "UTF-8");
				url = url.replace("<app_token>", replaceString);
				
				replaceString = URLEncoder.encode(aInstallationId, "UTF-8");
				url = url.replace("<installation_id>", replaceString);
				
				replaceString = URLEncoder.encode(DeviceUtils.getDeviceUUID(iContext), "UTF-8");
				url = url.replace("<cylerix_device_id>", replaceString);
				
				// The ticket parameter is added only for a logged-in user.
				if (AppData.getInstance().isUserLoggedIn(iContext))
					url += "&ticket=" + URLEncoder.encode(UserDetails.loadUserTicket(iContext), "UTF-8");
			}
			catch (UnsupportedEncodingException e)
			{
			}
			
			// Assigns the inherited Url field, which holds the address the task requests.
			Url = url;
		}
		
		@Override
		protected void onResponseJSONObject(JSONObject aJsonObject) throws Throwable
		{
			super.onResponseJSONObject(aJsonObject);
			// optString gives an empty string for a missing key, so a response without a status
			// counts as a failure.
			String status = aJsonObject.optString("status");
			boolean isSuccess = (status != null) && status.equalsIgnoreCase("success");
			if (isSuccess)
			{
				AppData.getInstance().setAddedPushInstallationId(iContext, iInstallationId);
			}
			else
			{
				// A missing message logs empty text, because optString gives "" here rather than
				// null.
				String message = aJsonObject.optString("message");
				if (message != null)
					Log.e(TAG, "AddPushInstallation falied with the message: " + message);
			}
		}
		
		@Override
		protected void onResponseReadError(Throwable aError)
		{
			super.onResponseReadError(aError);
			Log.e(TAG, "AddPushInstallation response read error!", aError);
		}
		
		@Override
		protected void onError(Throwable ex)
		{
			super.onError(ex);
			Log.e(TAG, "AddPushInstallation falied!", ex);
		}
		
		@Override
		protected void onLoading(boolean aLoading)
		{
			super.onLoading(aLoading);		
		}
	}
	
	/**
	 * Downloads all sites data as text. When AppData already has sites data, the connect and read
	 * timeouts are set to 4000 each; otherwise the base task's values apply.
	 */
	class GetAllSitesData extends HttpToStringTask
	{
		public GetAllSitesData()
		{
			String url = "https://app.video-host.example/GetAllSitesData";
			
			Url = url;
			
			if (AppData.getInstance().isSitesDataAvailable())
			{
				ConnectTimeout = 4000;
				ReadTimeout = 4000;
			}
		}
		
		@Override
		protected void onResponseString(String aData) throws Throwable
		{
			// Captured before setSitesData so the check below can tell a first download from a
			// refresh. On a first load, a toast confirms data that AppData accepted; otherwise the
			// bundled local file is loaded.
			boolean isFirstLoad = AppData.getInstance().isSitesDataAvailable() == false;
			AppData.getInstance().setSitesData(aData);

			// If first time 
			if (isFirstLoad)
			{
				if (AppData.getInstance().isSitesDataAvailable())
					Toast.makeText(MainActivity.this, R.string.download_completed, Toast.LENGTH_SHORT).show();
				else
					setSitesDataFromLocalFile();
			}
		}

		@Override
		protected void onResponseReadError(Throwable aError)
		{
			super.onResponseReadError(aError);
			// Falls back to the local file only when no sites data exists yet, so existing data is
			// kept on errors.
			if (AppData.getInstance().isSitesDataAvailable() == false)
				setSitesDataFromLocalFile();
		}

		@Override
		protected void onError(Throwable ex)
		{
			super.onError(ex);
			if (AppData.getInstance().isSitesDataAvailable() == false)
				setSitesDataFromLocalFile();
		}

		@Override
		protected void onLoading(boolean aLoading)
		{
			super.onLoading(aLoading);
			// The download toast appears only when loading starts while no sites data is
			// available.
			if (aLoading)
			{
				// If sites still not available 
				if (AppData.getInstance().isSitesDataAvailable() == false)
					Toast.makeText(MainActivity.this, getString(R.string.download_app_data), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Downloads one site's XML by id, parses it into SiteDataOld and saves it to the site data
	 * file. If the request fails, it loads local XML through readRawSiteData instead.
	 */
	class GetSiteDataOld extends HttpToStringTask
	{
		public GetSiteDataOld(String aSiteId)
		{
			String url = "https://app.video-host.example/GetSiteData?site_id=<site-id>";
			url = url.replace("<site-id>", aSiteId);
			
			Url = url;
		}
		
		@Override
		protected void onResponseString(String aData) throws Throwable
		{
			try
			{
				// Read before parsing, so only a first successful load shows the completion toast;
				// any parse or write failure shows a long toast with the exception text instead.
				boolean isFirstLoad = AppData.getInstance().isSitesDataAvailable() == false;
				SiteDataOld.setFromXml(MainActivity.this, aData);
	
				// The file is written only after parsing succeeds, so XML that fails to parse is
				// never saved.
				try (FileOutputStream fos = new FileOutputStream(MainActivity.sSiteDataFile))
				{
					byte[] buffer = aData.getBytes();
					fos.write(buffer);
				}
	
				// If first time 
				if (isFirstLoad)
					Toast.makeText(MainActivity.this, R.string.download_completed, Toast.LENGTH_SHORT).show();
			}
			catch (Throwable e)
			{
				e.printStackTrace();
				Toast.makeText(MainActivity.this, getString(R.string.download_failure) + "\n\n" + e.toString(), Toast.LENGTH_LONG).show();
			}			
		}

		@Override
		protected void onResponseReadError(Throwable aError)
		{
			super.onResponseReadError(aError);
			readRawSiteData();
		}

		@Override
		protected void onError(Throwable ex)
		{
			super.onError(ex);
			readRawSiteData();
		}

		@Override
		protected void onLoading(boolean aLoading)
		{
			super.onLoading(aLoading);
			// This toast depends on SiteDataOld.BeenInit rather than on AppData.
			if (aLoading && (SiteDataOld.BeenInit == false))
				Toast.makeText(MainActivity.this, getString(R.string.download_app_data), Toast.LENGTH_SHORT).show();
		}

	}
}
