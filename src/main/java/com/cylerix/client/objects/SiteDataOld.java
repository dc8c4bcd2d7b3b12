/*
 * Holds one site's outline and local server address in static fields, filled by parsing XML from a
 * string or from an Android XML resource. Both entry points pass into one private parser. It first
 * resets every static field and BeenInit, then walks the events. Each Coordinate start tag adds
 * one point to Points (converted by coordToDegree) and the raw decimal values to Coordinates. Text
 * inside SiteName and SiteLocalServerAddress is stored. BeenInit becomes true only after the whole
 * document is read, so a thrown error leaves it false with whatever points were already added.
 * generateLocalUrl uses the stored address to point URLs at the local server.
 */
package com.cylerix.client.objects;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.cylerix.client.Definitions;
import com.cylerix.client.utils.Utils;

import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import utils.location.LocationUtils;
import utils.location.PointD;

/**
 * Represents a ski site
 *
 */
public class SiteDataOld
{
	public static boolean BeenInit;
	public static ArrayList<PointD> Points; // per draw
	public static ArrayList<PointD> Coordinates; // double point
	public static String SiteName;
	public static String SiteLocalServerAddress;

	/**
	 * Starts with empty lists and strings, so code that reads them before any parse sees no nulls.
	 */
	static
	{
		BeenInit = false;
		Points = new ArrayList<PointD>();
		Coordinates = new ArrayList<PointD>();
		SiteName = "";
        SiteLocalServerAddress = "";
	}

	public static void setFromXml(Context context,String aXmlContent) throws Throwable {
		XmlPullParserFactory pullParserFactory=XmlPullParserFactory.newInstance();
		pullParserFactory.setNamespaceAware(true);
		XmlPullParser parser=pullParserFactory.newPullParser();
        parser.setInput(new StringReader(aXmlContent));
		setFromXml(context, parser);
	}

    /**
     * The resource parser is closed in finally, so it is released even when parsing throws.
     */
    public static void setFromXml(Context context,int aResourceId) throws Throwable {
        Resources resources=context.getResources();
        XmlResourceParser parser=resources.getXml(aResourceId);
		try {
			setFromXml(context,parser);
		} finally {
			parser.close();
		}
    }

    /**
     * Clears the shared static state before reading, so a second call replaces the previous site
     * instead of adding to it.
     */
    private static void setFromXml(Context context,XmlPullParser parser) throws Throwable
    {
        SiteDataOld.BeenInit = false;
        SiteDataOld.Points.clear();
        SiteDataOld.Coordinates.clear();
        SiteDataOld.SiteName = "";
        SiteDataOld.SiteLocalServerAddress = "";

        boolean siteNameTag = false;
        boolean siteLocalServerAddress = false;

        // Flags are set on START_TAG and cleared on END_TAG, so a TEXT event is stored only while
        // the parser is inside SiteName or SiteLocalServerAddress.
        for (int type = parser.getEventType(); type != XmlPullParser.END_DOCUMENT; type = parser
				.next())
		{
            // Parse Start Tag
			if (type == XmlPullParser.START_TAG)
            {
				String name = parser.getName();
                // Parse Coordinate tag
				if (name.equals("Coordinate"))
                {
                    // Attribute order does not matter and unknown attributes are ignored. A
                    // Coordinate that lacks either lat or long throws IllegalArgumentException,
                    // which ends the whole parse.
                    String lat = null;
                    String lng = null;
					int count = parser.getAttributeCount();

					for(int attributeIndex = 0;attributeIndex < count;attributeIndex += 1)
					{
						String aName = parser.getAttributeName(attributeIndex);
						if(aName.equals("lat"))
						{
							lat = parser.getAttributeValue(attributeIndex);
						}
						else if(aName.equals("long"))
						{
							lng = parser.getAttributeValue(attributeIndex);
						}
						
					}

					if(lat != null)
					{
						if(lng != null)
						{
							double degreesOfLat = LocationUtils.coordToDegree(lat);
							double degreesOfLong = LocationUtils.coordToDegree(lng);

							PointD point = new PointD(degreesOfLat, degreesOfLong);
							Points.add(point);
							// Coordinates holds plain decimal parses, so lat and long must also be
							// valid Double strings, or NumberFormatException is thrown.
							PointD coord = new PointD(Double.valueOf(lat).doubleValue(),
									Double.valueOf(lng).doubleValue());
							Coordinates.add(coord);
						}
						else
						{
							throw(new java.lang.IllegalArgumentException("illegal argument,longitude is missing from Coordinates"));
						}
					}
					else
					{
						throw(new java.lang.IllegalArgumentException("illegal argument,latitude is missing from Coordinates"));
					}
				}

                // Parse site name tag
				if (name.equals("SiteName"))
					siteNameTag = true;

                // Parse site local server address
                if (name.equals("SiteLocalServerAddress"))
                    siteLocalServerAddress = true;
			}
			
			if (type == XmlPullParser.END_TAG)
			{
				String name = parser.getName();
				if (name.equals("SiteName"))
					siteNameTag = false;
                if (name.equals("SiteLocalServerAddress"))
                    siteLocalServerAddress = false;
            }

            if (type == XmlPullParser.TEXT)
            {
				// Text events outside both flagged elements, such as whitespace between tags, are
				// ignored.
				if (siteNameTag)
					SiteName = parser.getText();
                if (siteLocalServerAddress)
                    SiteLocalServerAddress = parser.getText();
				parser.getName();
			}
		}
		SiteDataOld.BeenInit = true;
	}

    public static String generateLocalUrl(String aUrlStr) {
        String retVal = null;
        String localAddress = SiteLocalServerAddress;
        if (Utils.hasContent(Definitions.DBG_LOCAL_SERVER_ADDRESS))
            localAddress = Definitions.DBG_LOCAL_SERVER_ADDRESS;
        if(Utils.hasContent(localAddress) && aUrlStr != null) {
            URL url;
            try {
                url = new URL(aUrlStr);
                String originalHost = url.getHost();
                String originalProtocol = url.getProtocol();
                String originalHostStr = originalProtocol + "://" + originalHost;

                retVal = aUrlStr.replace(originalHostStr, localAddress);
                // Sanity check
                new URL(retVal);
            }
            catch (MalformedURLException e) {
                Log.w("CyleRix", "Unable to creat local url! Current url is:" + retVal + " and local url is: " + localAddress);
                retVal = null;
            }
        }

        return retVal;
    }

}
