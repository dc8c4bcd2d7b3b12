/*
 * Holds two lists of PointD and measures how far a position is from the nearest entry in
 * coordinates; points is not read by this class.
 */
package com.cylerix.client.objects;

import android.location.Location;

import java.util.ArrayList;

import utils.location.LocationUtils;
import utils.location.PointD;

public class GeoArea
{
    public ArrayList<PointD>   	points;
    public ArrayList<PointD>   	coordinates;

	public GeoArea()
	{
		points		= new ArrayList<PointD>();
		coordinates	= new ArrayList<PointD>();
	}

	public int distanceFromLocation( Location aLocation )
	{
		return distanceFromLocation( aLocation.getLatitude(), aLocation.getLongitude() );
	}
	
    /**
     * Returns -1 when coordinates is empty, otherwise the smallest distance in whole meters. x is
     * passed as latitude and y as longitude. For example, 0.2507 km becomes 250.7 m and is stored
     * as 250.
     */
    public int distanceFromLocation( double aLat, double aLong )
    {
        int closestPointToTrack = -1;

        if( !coordinates.isEmpty() )
        {
            closestPointToTrack = Integer.MAX_VALUE;

            for (int i = 0; i < coordinates.size(); i++ )
            {
                double distanceFromTrack = LocationUtils.distance(
                        aLat,
                        aLong,
                        coordinates.get(i).x,
                        coordinates.get(i).y,
                        'K' ) * 1000;

                // Each new distance is compared with the already truncated best, so 250.3 does not
                // replace a stored 250.
                if (distanceFromTrack < closestPointToTrack)
                {
                    closestPointToTrack = (int)distanceFromTrack;
                }
            }
        }

        return closestPointToTrack;
    }
    
    public boolean isEmpty()
    {
    	return coordinates.isEmpty();
    }
}
