/*
 * Builds a site from a JSON object. SiteId and SiteName are required, appBackgroundType is
 * optional, each entry of the "Tracks" array becomes a TrackData, and the "SampleVideoList" array
 * is kept raw. Distance queries go to every track and keep the smallest result that is not -1, and
 * -1 means no track could be measured. The background type alone decides isSkiSite, isFastSite and
 * the drawable that getAppBackground returns.
 */
package com.cylerix.client.objects;

import android.location.Location;
import android.util.Log;

import com.cylerix.client.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiteData
{
    private static final String TAG = SiteData.class.getSimpleName();

    public String siteId;           // Site Id   "SiteId": "130",
    public String siteName;         // Site Name   "SiteName": "Winterberg",
    public ArrayList<TrackData> iTracks;         // Tracks array

    // Store sample videos info list here.
    // decode only upon request
    public ArrayList<VideoData> sampleVideoList;
    /**
     * Raw array kept as read. It is null when the key is absent or its value is not an array,
     * because optJSONArray returns null in both cases.
     */
    public JSONArray iSampleVideosJson;


    // "appBackgroundType": "ski"
    // this parameter holds which app background should be used for anything that is shown
    // nourd this site.
    private String appBackgroundType;

    // Weather related info
    public WeatherData weatherData;
    public long weatherDataRequestTime;

    /**
     * Throws JSONException when SiteId, SiteName or any track entry is missing or malformed.
     * appBackgroundType becomes an empty string when the key is absent.
     */
    public SiteData(JSONObject aJsonObject) throws JSONException {

        siteId = aJsonObject.getString("SiteId");
        siteName = aJsonObject.getString("SiteName");
        appBackgroundType = aJsonObject.optString("appBackgroundType");
        iTracks = readTracks(aJsonObject, "Tracks");

        try {
            iSampleVideosJson = aJsonObject.optJSONArray("SampleVideoList");
        }
        catch (Throwable t) {
            Log.e(TAG, "Unable to decode sample videos json array!", t);
        }

    }


    /**
     * Returns an empty list, never null, when the key is absent or holds JSON null. A present
     * value that is not an array, or an element that is not an object, makes getJSONArray or
     * getJSONObject throw.
     */
    private ArrayList<TrackData> readTracks(JSONObject aJsonObject, String aArrayName) throws JSONException {

        ArrayList<TrackData> retVal = new ArrayList<TrackData>();

        if (!aJsonObject.isNull(aArrayName)) {
            JSONArray tracks = aJsonObject.getJSONArray(aArrayName);
            for(int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                TrackData trackData = new TrackData(track);
                retVal.add(trackData);
            }
        }

        return retVal;

    }

    public int distanceFromLocation(Location aLocation) {
        double lat = aLocation.getLatitude();
        double lon = aLocation.getLongitude();

        return distanceFromLocation(lat, lon);

    }

    /**
     * Takes the minimum over the tracks and skips tracks that report -1. Example: tracks at 300,
     * -1 and 120 give 120. If every track reports -1, the MAX_VALUE sentinel is turned into -1.
     */
    private int distanceFromLocation(double aLat, double aLong) {

        int retVal = Integer.MAX_VALUE;
        // An empty track list returns -1, the same result as having no measurable track.
        if(iTracks.isEmpty()) {
            // Should not happen
            return -1;
        }


        for(TrackData track : iTracks) {
            int distence = track.distanceFromLocation(aLat, aLong);
            // todo : use separate internval for distance to the un-measured track!
            if (distence != -1) {
                retVal = Math.min(distence, retVal);
            }
        }

        if(retVal == Integer.MAX_VALUE) {
            retVal = -1;
        }

        return retVal;
    }

    /**
     * Returns the first track with the smallest distance that is not -1. On a tie the earlier
     * track is kept, because the test is a strict less-than. Returns null when the list is empty
     * or every track reports -1.
     */
    public TrackData getNearestTrack(Location aLocation) {

        TrackData retVal = null;
        int minDistance = Integer.MAX_VALUE;

        if (iTracks.isEmpty()) {
            // Should not happen
            return null;
        }


        for(TrackData track : iTracks) {
            int distence = track.distanceFromLocation(aLocation);
            if(distence != -1 && distence < minDistance) {
                retVal = track;
                minDistance = distence;
            }
        }

        return retVal;
    }


    @Override
    public String toString() {
        return siteId + ", " + siteName;
    }

    /**
     * Gives exactly the same answer as isSkiSite.
     */
    public boolean isFastSite() {
        return isSkiSite();
    }

    public boolean isSkiSite() {
        // The match ignores case, so "Ski" and "SKI" also count. An absent key leaves an empty
        // string, which gives false.
        return appBackgroundType != null && appBackgroundType.equalsIgnoreCase("ski");
    }

    public int getAppBackground() {
        return isSkiSite() ? R.drawable.bgmain : R.drawable.bgmain_general;
    }
}
