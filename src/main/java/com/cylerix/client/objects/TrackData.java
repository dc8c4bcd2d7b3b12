/*
 * Builds one track from JSON. TrackId and TrackName are required, the symbol falls back to the
 * name and the color falls back to "blue". It then reads three coordinate areas and the recording
 * restrictions. The start and stop areas may be missing or null and then stay empty, while
 * CoordinateList and RecordingRestrictions must be present or JSONException is thrown. Each
 * coordinate is stored twice: as raw decimal values and as coordToDegree results. Distance queries
 * take the minimum over the non-empty areas, and return -1 when all three are empty.
 */
package com.cylerix.client.objects;

import android.location.Location;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.location.LocationUtils;
import utils.location.PointD;

public class TrackData {

    public String trackId;          // track Id   "TrackId": "7",
    public String trackName;        // track name   "TrackName": "NINJA",
    public String trackSymbol;      //   "TrackSymbol": "n",
    public String trackColor;       //   "TrackColor": "#FF0000"
    public GeoArea startRecordingArea;  // "StartRecordingArea": [
    public GeoArea trackRecordingArea;  // "CoordinateList": [
    public GeoArea stopRecordingArea;   // "StopRecordingArea": [

    //Stuct containing, what are the restrictions (if one)
    //to locked videos on that track.
    public RecordingRestrictions recordingRestrictions;


    public TrackData(JSONObject aJsonObject) throws JSONException {

        trackId = aJsonObject.getString("TrackId");
        trackName = aJsonObject.getString("TrackName");
        trackSymbol = aJsonObject.optString("TrackSymbol", trackName);
        trackColor = aJsonObject.optString("TrackColor", "blue");

        startRecordingArea = readArea(aJsonObject, "StartRecordingArea", true);
        trackRecordingArea = readArea(aJsonObject, "CoordinateList", false);
        stopRecordingArea = readArea(aJsonObject, "StopRecordingArea", true);

        recordingRestrictions = new RecordingRestrictions(aJsonObject.getJSONObject("RecordingRestrictions"));

    }

    /**
     * aOptional only covers a missing or null key. A present value that is not an array still
     * throws, and so does a required area that is absent.
     */
    private GeoArea readArea(JSONObject aJsonObject, String aArrayName, boolean aOptional) throws JSONException {

        GeoArea retVal = new GeoArea();

        if (aOptional && (!aJsonObject.has(aArrayName) || aJsonObject.isNull(aArrayName))) {
            return retVal;
        }

        JSONArray coordinates = aJsonObject.getJSONArray(aArrayName);
        for(int i = 0; i < coordinates.length(); i++) {
            JSONObject coord = coordinates.getJSONObject(i);
            String lat = coord.getString("lat");
            String lng = coord.getString("long");
            // Double.valueOf throws NumberFormatException, not JSONException, when the string is
            // not numeric.
            PointD pointD = new PointD(Double.valueOf(lat), Double.valueOf(lng));
            retVal.coordinates.add(pointD);

            PointD point = new PointD(LocationUtils.coordToDegree(lat), LocationUtils.coordToDegree(lng));
            retVal.points.add(point);

        }

        return retVal;
    }

    /**
     *
     * @param aLocation Location to test
     * @return distance from location or -1 if all areas empty
     */
    public int distanceFromLocation(Location aLocation) {
        double lat = aLocation.getLatitude();
        double lon = aLocation.getLongitude();
        return distanceFromLocation(lat, lon);
    }


    /**
     * Example: an empty start area, a track area at 50 and a stop area at 80 give 50. Empty areas
     * are skipped, never counted as a distance.
     */
    public int distanceFromLocation(double aLat, double aLong) {
        int retVal = Integer.MAX_VALUE;
        GeoArea[] areas = getAllAreas();
        for (GeoArea area : areas) {

            if(area.isEmpty()) {
                continue;
            }

            int distence = area.distanceFromLocation(aLat, aLong);
            retVal = Math.min(distence, retVal);
        }
        if(retVal == Integer.MAX_VALUE) {
            retVal = -1;
        }

        return retVal;
    }

    private GeoArea[] getAllAreas() {
        // The order is fixed as start, track, stop, but the order does not change the minimum.
        GeoArea[] retVal = {startRecordingArea, trackRecordingArea, stopRecordingArea};
        return retVal;
    }


    @Override
    public String toString() {
        return trackId + ", " + trackName;
    }
}
