package utils.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.cylerix.client.utils.Utils;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Registers a test location provider and feeds it locations. addTestProvider throws
 * SecurityException unless the app is allowed to mock locations.
 */
public class MockLocationProvider {
	private String		iProviderName;
	private Context		iContext;
	private ArrayList<Location>	iLocationsToPush;

	public MockLocationProvider(String aLocationProviderName, Context aContext) {
		this.iProviderName = aLocationProviderName;
		this.iContext = aContext;
		LocationManager lm = (LocationManager) aContext.getSystemService(Context.LOCATION_SERVICE);

		boolean requiresNetwork = false;
		boolean requiresSatellite = false;
		boolean requiresCell = false;
		boolean hasMonetaryCost = false;
		boolean supportsAltitude = false;
		boolean supportsSpeed = true;
		boolean supportsBearing = true;
		int powerRequirement = 0;
		int accuracy = 5;
		lm.addTestProvider(aLocationProviderName, requiresNetwork, requiresSatellite, requiresCell, hasMonetaryCost,
				supportsAltitude, supportsSpeed, supportsBearing, powerRequirement, accuracy);
		// The provider must be enabled before locations pushed to it are delivered.
		lm.setTestProviderEnabled(aLocationProviderName, true);
	}

	public void pushLocation(double lat, double lon, float accuracy, long aTime) {
		LocationManager lm = (LocationManager) iContext.getSystemService(Context.LOCATION_SERVICE);
		Location mockLocation = new Location(iProviderName);
		/*
		 * makeComplete() is not available on every platform version, so it is invoked by reflection to fill in the
		 * fields a mock location needs.
		 */
		try {
	        Method locationJellyBeanFixMethod = Location.class.getMethod("makeComplete");
	        if (locationJellyBeanFixMethod != null) {
	            locationJellyBeanFixMethod.invoke(mockLocation);
	        }
	    } catch (Throwable e) {
	        // Method not found; likely not on Jelly Bean, ignore.
	        // Proceed, but be wary of errors with getElapsedRealtimeNanos()
	    }

		mockLocation.setLatitude(lat); // double
		mockLocation.setLongitude(lon); // double
		mockLocation.setAccuracy(accuracy);
		mockLocation.setAltitude(0);
		// The time is taken as given and not checked against the current clock.
		mockLocation.setTime(aTime);

		lm.setTestProviderLocation(iProviderName, mockLocation);
	}

	public void shutdown() {
		LocationManager lm = (LocationManager) iContext.getSystemService(Context.LOCATION_SERVICE);
		lm.removeTestProvider(iProviderName);
		// Clearing the list ends any push thread at its next check.
		iLocationsToPush = null;
	}
	
	/**
	 * Load from json array with format as follow: <code>
	 * [{"lat":31.76816,"lon":35.18755,"timeDiff":0,"acc":17.82700}]  ...]
	 * 
	 * @param aRawTextResource resource id to text file from raw that hold the locations data in json array format
	 */
	public void pushFromRawTextFile(int aRawTextResource) {
		String locationJsonData = Utils.getStringFromRawResource(iContext, aRawTextResource);
		if (locationJsonData != null) {
			// Each location's time is now plus the cumulative timeDiff, so the file replays in
			// real time from this call.
			iLocationsToPush = LocationUtils.parseJsonToLocations(locationJsonData, iProviderName);
			if (iLocationsToPush != null && iLocationsToPush.size() != 0) {
				// Each call starts its own thread. All threads read iLocationsToPush, so a later
				// call replaces the list an earlier thread is working on.
				Thread thread = new Thread(new Runnable() {

					@Override
					public void run() {
						while (iLocationsToPush != null && iLocationsToPush.size() > 0) {
							Location l = iLocationsToPush.get(0);
							long timeLeftToWaitToPush = l.getTime() - System.currentTimeMillis();
							// Past-due entries are pushed right away. After sleeping, the loop
							// checks again before pushing.
							if (timeLeftToWaitToPush > 0) {
								Utils.sleep(timeLeftToWaitToPush);
							} else {
								if (iLocationsToPush != null && iLocationsToPush.size() > 0) { // need to check again
																								// as may be another
																								// thread changed the
																								// list meanwhile
									pushLocation(l.getLatitude(), l.getLongitude(), l.getAccuracy(), l.getTime());
									// Removing the head only after pushing keeps the next due
									// location at index 0.
									iLocationsToPush.remove(0);
								}
							}
						}
					}
				});
				thread.start();
			}
		}
	}
}
