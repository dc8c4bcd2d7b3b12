package utils.location;

import android.annotation.TargetApi;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationUtils {

	private static final String	TAG	= LocationUtils.class.getSimpleName();

	/**
	 * Calculates the diff distance between two location points using lat and long!
	 * 
	 * @param unit
	 *            'K' for kilometers, 'N' for nautical miles, anything else for miles
	 */
	public static double distance(double lat1, double lon1, double lat2, double lon2, char unit) {
		// Spherical law of cosines. acos gives the arc in radians, which is then turned into
		// degrees.
		double theta = lon1 - lon2; // get the lat, long diff
		double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1))
				* Math.cos(deg2rad(lat2)) * Math.cos(deg2rad(theta));
		// Each degree of arc is 60 nautical miles, and 1.1515 converts that to statute miles. So 1
		// degree is about 69.09 miles, or 111.19 km.
		// Rounding can take the sum just past 1 for one point, where acos would give NaN.
		dist = rad2deg(Math.acos(Math.min(dist, 1)));
		// the dist in miles
		dist = dist * 60 * 1.1515;
		// ok tranform the miles into other units as well
		if (unit == 'K') {
			// kilometer
			dist = dist * 1.609344;
		} else if (unit == 'N') {
			// Nautical miles
			dist = dist * 0.8684;
		}
		return (dist);
	}

	private static double deg2rad(double deg) {
		return (deg * Math.PI / 180.0);
	}

	// Converts Radians to Degrees
	private static double rad2deg(double rad) {
		return (rad * 180 / Math.PI);
	}

	/**
	 * Converts coordinate in format "AB.CDEF" (degrees, then minutes and their fraction after the point) to decimal
	 * degrees
	 */
	public static double coordToDegree(String location) {

		String strDegrees;
		String strMinutes;
		String strMinuteFraction;
		int intTillDot;
		double decMinuteFraction;
		double decMinutes;
		double decDegrees;

		intTillDot = location.indexOf('.');
		
		if(intTillDot == -1){
			throw new IllegalArgumentException("the coordinte does not contain a point in it -> " + location);
		}
		
		// Minutes are always the two digits right after the point, so fewer than two is rejected.
		if(location.length() - (intTillDot+1) < 2){
			throw new IllegalArgumentException("the coordinte must have at least 2 numbers after the point -> " + location);
		}
		
		strDegrees = location.substring(0, intTillDot);
		strMinutes = location.substring(intTillDot + 1, intTillDot + 3);
		// The digits after the minutes are their fraction, and anything past three of them is
		// dropped.
		strMinuteFraction = location.substring(intTillDot + 3, location.length());
		if(strMinuteFraction.length() == 0){
			strMinuteFraction = "0";
		}else if(strMinuteFraction.length() > 3){
			strMinuteFraction = strMinuteFraction.substring(0,3);
		}
		

		// For "32.2595": 25.95 / 60 = 0.4325, giving 32.4325.
		decMinuteFraction = Double.valueOf("0." + strMinuteFraction);

		decMinutes = (Double.valueOf(strMinutes) + decMinuteFraction) / 60;

		decDegrees = Double.valueOf(strDegrees) + decMinutes;

		return decDegrees;

	}

	/**
	 * @param aJsonArrayData the json data to parse, need to be in a such fromat
	 * <code>
	 * [{"lat":31.76816,"lon":35.18755,"timeDiff":0,"acc":17.82700},  ...]
	 * <code>
	 * @param aProviderName name of the provider to use
	 * @return the parsed locations, or null if the data could not be parsed
	 */
	public static ArrayList<Location> parseJsonToLocations(String aJsonArrayData, String aProviderName){
		ArrayList<Location> retVal = new ArrayList<Location>();
		
		try {
			JSONArray array = new JSONArray(aJsonArrayData);
			// Times accumulate: timeDiff values 0, 1000, 2000 give now, now+1s and now+3s.
			long startTime = System.currentTimeMillis();
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				Location location = new Location(aProviderName);
				location.setLatitude(object.getDouble("lat"));
				location.setLongitude(object.getDouble("lon"));
				location.setAccuracy((float) object.getDouble("acc"));
				startTime = startTime + object.getLong("timeDiff");
				location.setTime(startTime);
				retVal.add(location);
			}
			
		} catch (JSONException e) {
			// A missing key or bad value anywhere returns null, not a partial list.
			Log.e(TAG, "Unable to parse json data of locatins", e);
			retVal = null;
		}
		
		return retVal;
	}

	
	/**
	 * checks if gps is enabled on the phone.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static  boolean isGPSEnabled(Context aContext){
		int locationMode = 0;
		boolean retVal = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			try {
				locationMode = Settings.Secure.getInt(aContext.getContentResolver(), Settings.Secure.LOCATION_MODE);

			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}

			// On API 19 and later, only high-accuracy mode counts. Sensors-only, battery-saving,
			// off or an unreadable setting (which stays 0) all give false.
			retVal = (locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);

		} else {
			LocationManager locService = (LocationManager) aContext.getSystemService(Context.LOCATION_SERVICE);

			// Before API 19, only the GPS provider flag is checked, and a missing LocationManager
			// gives false.
			retVal = locService!=null && locService.isProviderEnabled(LocationManager.GPS_PROVIDER);
		}
		
		return retVal;

	}
	
	
	
}
