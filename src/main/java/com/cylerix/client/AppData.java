/*
 * Lazily creates one shared instance that keeps the parsed sites list, the selected site and a
 * coupon code in memory, and stores two values in private shared preferences. Site JSON text
 * enters through setSitesData, which parses it, builds each site's sample-video list and writes
 * the text to the sites file; the first getInstance call reloads that file and deletes it if it no
 * longer parses. Lookups by site id, track id or location all scan the in-memory list. Weather is
 * fetched per site by GetWeatherTask, at most once every three hours through getSiteWeatherData,
 * and is stored on the site before the optional listener hears the result.
 */
package com.cylerix.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.util.Log;

import com.cylerix.client.objects.SiteData;
import com.cylerix.client.objects.TrackData;
import com.cylerix.client.objects.WeatherData;
import com.cylerix.client.utils.Utils;
import com.cylerix.dialogs.UserDetails;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.http.HttpToJsonTask;

/**
 * Singleton holding the app data: the sites list (persisted to a file),
 * the selected site, and a few values kept in shared preferences.
 */

public class AppData {
	
	private static final String TAG = AppData.class.getSimpleName();
	private static final boolean DBG = false;
	
	private static AppData sInstance = null;
	
	public static AppData getInstance() {
		if (sInstance == null) {
			sInstance = new AppData();
			// Loading right after construction means every caller gets an instance whose sites
			// list already reflects the saved file, or null if there is none.
			sInstance.loadPersistentData();
		}
		return sInstance;
	}
	
	private ArrayList<SiteData> iSites;
	private String iRegisterCouponCode;
	
	private SiteData iSelectedSite;
	
	private AppData() {
	}
	
	public boolean isSitesDataAvailable() {
		return (iSites != null);
	}
	
	public ArrayList<SiteData> getSites() {
		return iSites;
	}
	
	/**
	 * Returns null when no list is loaded, when the list is empty or when every site reports -1.
	 * For distances 500, -1 and 300 the result is the third site, and on a tie the earlier site
	 * wins because the comparison is strict.
	 */
	public SiteData getNearestSite(Location aLocation) {
		if (!isSitesDataAvailable()) return null;
		SiteData nearestSite = null;
		int minDistance = Integer.MAX_VALUE;
		for (SiteData site : iSites) {
			int distence = site.distanceFromLocation(aLocation);
			if ((distence != -1) && (distence < minDistance)) {
				minDistance = distence;
				nearestSite = site;
			}
		}
		return nearestSite;
	}
	
	/**
	 * The list is replaced even when parsing fails, so bad input leaves iSites null and
	 * isSitesDataAvailable false, and nothing is written to disk.
	 */
	public void setSitesData(String aData) {
		iSites = parseSitesList(aData);
		if (iSites != null) {
			// update the sample videos
			readSampleVideoList(iSites);
			// The caller's text is saved, not the sample text that parseSitesList may have parsed
			// instead.
			saveSites(aData);
		}
	}
	
	/**
	 * Returns null if the text is not a JSON object with a "Sites" array or if any entry fails to
	 * parse, so a list is all-or-nothing.
	 */
	private ArrayList<SiteData> parseSitesList(String aData) {
		if (MainActivity.sSampleSitesData != null) {
			aData = MainActivity.sSampleSitesData;
		}
		ArrayList<SiteData> retVal = new ArrayList<SiteData>();
		try {
			JSONObject jObj = new JSONObject(aData);
			JSONArray sitesArray = jObj.getJSONArray("Sites");
			for (int i = 0; i < sitesArray.length(); i++) {
				JSONObject entry = sitesArray.getJSONObject(i);
				retVal.add(new SiteData(entry));
			}
		} catch (JSONException e) {
			retVal = null;
		}
		return retVal;
	}

	private void loadPersistentData() {
		iSites = loadSites();
		if (iSites != null) {
			// update the sample videos
			readSampleVideoList(iSites);
		}
	}
	
	/**
	 * Returns null when the file is missing, cannot be read or fails to parse. Only a parse
	 * failure deletes the file, so a read error leaves it in place for the next attempt.
	 */
	private ArrayList<SiteData> loadSites() {
		ArrayList<SiteData> retVal = null;
		if (MainActivity.sSiteDataFile.exists()) {
			String data = null;
			InputStream in = null;
			try {
				in = new FileInputStream(MainActivity.sSiteDataFile);
				InputStreamReader inputStreamReader = new InputStreamReader(in);
				BufferedReader bufferReader = new BufferedReader(inputStreamReader);
				StringBuilder sb = new StringBuilder();
				String line = null;
	
				while ((line = bufferReader.readLine()) != null) {
					// readLine drops line breaks, so the lines are joined with nothing between
					// them before parsing.
					sb.append(line);
				}
				bufferReader.close();
				line = sb.toString();
				data = line;
			} catch (Throwable e) {
			} finally {
				Utils.closeStream(in);
			}
			if (data == null) {
				retVal = null;
			} else {
				retVal = parseSitesList(data);
				if (retVal == null) {
					// the stored file is corrupted
					MainActivity.sSiteDataFile.delete();
					retVal = null;
				}
			}
		}
		return retVal;
	}
	
	/**
	 * A site whose sample-video JSON fails to parse is logged and skipped, and the remaining sites
	 * are still processed.
	 */
	private void readSampleVideoList(ArrayList<SiteData> aSites) {
		for (SiteData site : aSites) {
			if (site.iSampleVideosJson != null) {
				try {
					site.sampleVideoList = MyRecordingsListActivity.createVideosListFromJson(site.iSampleVideosJson, true);
				} catch (Throwable ex) {
					Log.e(TAG, "Unable to parse sample videos list!", ex);
				}
			}
		}
	}
	
	private void saveSites(String aData) {
		FileOutputStream fos = null;
		try {  
			fos = new FileOutputStream(MainActivity.sSiteDataFile);
			// Encodes with the platform default charset, and any write error is ignored, which can
			// leave a partial file; loadSites deletes it later if it does not parse.
			byte[] byteArray = aData.getBytes();
			fos.write(byteArray);
		} catch (Throwable t) {
		} finally {
			Utils.closeStream(fos);
		}
	}
	
	public String getNameOfUser(Context aContext) {
		return UserDetails.loadUserName(aContext);
	}
	
	public boolean isUserLoggedIn(Context aContext) {
		return UserDetails.isLoggedIn(aContext);
	}
	
	public TrackData getTrack(String aSiteId, String aTrackId) {
		if ((aSiteId != null) && (aTrackId != null)) {
			SiteData site = getSite(aSiteId);
			if (site != null) {
				// Matches the first track whose trackId equals the given id exactly.
				for (TrackData track : site.iTracks) {
					if (track.trackId.equals(aTrackId))
						return track;
				}
			}
		}
		return null;
	}
		
	public SiteData getSite(String aSiteId) {
		if (aSiteId != null && iSites != null) {
			for (SiteData site : iSites) {
				if (site.siteId.equals(aSiteId)) return site;
			}
		}
		return null;
	}
	
	public void setRegisterCouponCode(String aCouponeCode) {
		iRegisterCouponCode = aCouponeCode;
	}

	public String getRegisterCouponCode() {
		return iRegisterCouponCode;
	}
	
	public Locale getAppLocale(Context aContext) {
		Configuration config = aContext.getResources().getConfiguration();
		return config.locale;
	}
	
	public String getAppLang(Context aContext) {
		return getAppLocale(aContext).getLanguage();
	}

	public SiteData getSelectedSite() {
		return iSelectedSite;
	}
	
	public void setSelectedSite(SiteData aSite) {
		iSelectedSite = aSite;
	}
	
	public boolean hasSelectedSite() {
		return (iSelectedSite != null);
	}
	
	public boolean getAddMusic(Context aContext) {
		boolean retVal = true;
		retVal = getSharedPreferences(aContext).getBoolean("add-music", true);
		return retVal;
	}
	
	public void setAddMusic(Context aContext, boolean aIsChecked) {
		SharedPreferences sp = getSharedPreferences(aContext);
		SharedPreferences.Editor edit = sp.edit();
		edit.putBoolean("add-music", aIsChecked);
		// commit writes synchronously on the calling thread.
		edit.commit();
	}
	
	public String getAddedPushInstallationId(Context aContext) {
		String retVal = null;
		retVal = getSharedPreferences(aContext).getString("added-firebase-installation-id", null);
		return retVal;
	}
	
	public void setAddedPushInstallationId(Context aContext, String aId) {
		SharedPreferences sp = getSharedPreferences(aContext);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString("added-firebase-installation-id", aId);
		edit.commit();
	}
	
	private SharedPreferences getSharedPreferences(Context aContext) {
		return aContext.getSharedPreferences("app-data", Context.MODE_PRIVATE);
	}
	
	public WeatherData getSiteWeatherData(SiteData site) {
		// The window is 3 * 60 * 60 * 1000 = 10,800,000 ms. When it has passed, a request starts
		// in the background, but this call still returns the old value, which may be null; the new
		// value shows up only on a later call.
		if ((site.weatherDataRequestTime + 3 * 60 * 60 * 1000) < System.currentTimeMillis()) {
			// get the weather data in a 3 hours cycle
			requestSiteWeatherData(site, null);
		}
		return site.weatherData;
	}

	public void requestSiteWeatherData(SiteData aSite, OnRequestSiteWeatherData aOnRequestSiteWeatherData) {
		// The request time is stamped before the task runs, so calls within the next three hours
		// start no duplicate request, even if this one fails.
		aSite.weatherDataRequestTime = System.currentTimeMillis();
		GetWeatherTask task = new GetWeatherTask(aSite, aOnRequestSiteWeatherData);
		task.execute();
	}

	class GetWeatherTask extends HttpToJsonTask {
		
		private SiteData iSiteData = null;
		private OnRequestSiteWeatherData iOnRequestSiteWeatherDataListener = null;
		
		public GetWeatherTask(SiteData aSiteData, OnRequestSiteWeatherData aOnRequestSiteWeatherDataListener) {
			iSiteData = aSiteData;
			iOnRequestSiteWeatherDataListener = aOnRequestSiteWeatherDataListener;
			String url = "https://app.weather-host.example/GetWeather?site_id=<site_id>";
			url = url.replace("<site_id>", iSiteData.siteId);
			Url = url;
		}
		
		@Override
		protected void onResponseJSONObject(JSONObject aJsonObject) throws Throwable {
			super.onResponseJSONObject(aJsonObject);
			// A "result" key marks an error response; without it, all five fields are required,
			// and a missing one makes getString throw before the site or the listener is updated.
			String errorResult = aJsonObject.optString("result", null);
			if (errorResult == null) {
				// success
				WeatherData weatherData = new WeatherData();
				weatherData.skyStatus = aJsonObject.getString("SkyStatus");
				weatherData.temparature = aJsonObject.getString("Temperature");
				weatherData.tempType = aJsonObject.getString("TempType");
				weatherData.forDate = aJsonObject.getString("ForDate");
				weatherData.iconNum = aJsonObject.getString("Icon");
				iSiteData.weatherData = weatherData;
				if (iOnRequestSiteWeatherDataListener != null) {
					iOnRequestSiteWeatherDataListener.onSuccess(weatherData);
				}
			} else {
				// failure
				if (iOnRequestSiteWeatherDataListener != null) {
					iOnRequestSiteWeatherDataListener.onFailure();
				}
			}
		}
		
		@Override
		protected void onError(Throwable ex) {
			super.onError(ex);
			// failure
			if (iOnRequestSiteWeatherDataListener != null) {
				iOnRequestSiteWeatherDataListener.onFailure();
			}
		}

		@Override
		protected void onLoading(boolean aLoading) {
		}

		@Override
		protected void onHttpError(int aHttpCode, String aHttpMessage) {
			super.onHttpError(aHttpCode, aHttpMessage);
			// failure
			if (iOnRequestSiteWeatherDataListener != null) {
				iOnRequestSiteWeatherDataListener.onFailure();
			}
		}

	}

	/**
	 * onFailure is reported for an error result, an HTTP error or an exception; onSuccess is
	 * reported only after the site's weatherData has been replaced.
	 */
	public interface OnRequestSiteWeatherData {
		void onSuccess(WeatherData aWeatherData);
		void onFailure();
	}

}
