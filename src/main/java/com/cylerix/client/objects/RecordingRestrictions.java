/*
 * Reads six recording limits from JSON. Every key is required and capitalised, unlike the fields,
 * and getInt throws JSONException when one is missing or not numeric, so no partly filled object
 * is returned.
 */
package com.cylerix.client.objects;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordingRestrictions
{
	public int minStartEndDistanceInMeters;
	public int minRecordingTimeInSeconds;
	public int maxRecordingTimeInSeconds;
	public int maxTimeBetweenLocationsInSeconds;
	public int maxTimeOffTrackInSeconds;
	public int minAccuracyStabilizingTimeInSeconds;

	/**
	 * org.json's getInt also accepts numeric strings and truncates fractional values, so "30" and
	 * 30.9 both become 30.
	 */
	public RecordingRestrictions( JSONObject jsonObject ) throws JSONException
	{
		minStartEndDistanceInMeters = jsonObject.getInt( "MinStartEndDistanceInMeters" );
		minRecordingTimeInSeconds = jsonObject.getInt( "MinRecordingTimeInSeconds" );
		maxRecordingTimeInSeconds = jsonObject.getInt( "MaxRecordingTimeInSeconds" );
		maxTimeBetweenLocationsInSeconds = jsonObject.getInt( "MaxTimeBetweenLocationsInSeconds" );
		maxTimeOffTrackInSeconds = jsonObject.getInt( "MaxTimeOffTrackInSeconds" );
		minAccuracyStabilizingTimeInSeconds = jsonObject.getInt( "MinAccuracyStabilizingTimeInSeconds" );
	}
}
