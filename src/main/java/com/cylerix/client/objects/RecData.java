/*
 * Describes one recording and stores it as a small XML metadata file. The Document constructor
 * reads the tags that getXML writes and keeps the no-argument defaults for any tag that is absent.
 * It then looks up track and site names through AppData, falling back to "N/A". saveRecData writes
 * the getXML output as UTF-8 to the file named for the internal ID, so a record without one is
 * never saved. formatDate renders timeMs in the time zone and language stored with the recording.
 */
package com.cylerix.client.objects;

import android.content.Context;
import android.util.Log;

import com.cylerix.client.AppData;
import com.cylerix.client.MainActivity;
import com.cylerix.client.R;
import com.cylerix.client.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RecData
{
	private long   	duration ;
    private String 	name;
    /**
     * Epoch milliseconds, turned into a Date by formatDate.
     */
    private long 	timeMs;
    private String 	time;
    private String 	ID;
    private String 	internalID;
    /**
     * Time zone ID stored with the recording, used by formatDate in place of the device's current
     * zone.
     */
    private String	originalTimezone;
	/**
	 * Language code used to build the Locale in formatDate.
	 */
	private	String	timezoneLocale;
    private String	siteId;
    private String	trackId;
    /**
     * trackName, trackSymbol and siteName are derived from AppData on load and are not written by
     * getXML.
     */
    private String	trackName;
    private String	trackSymbol;
    private String	siteName;
    private boolean	uploadFailed;

    public	RecData()
    {
        ID 				= "";
        internalID		= "";
        // Captures the device's zone and language at creation, so a new record keeps them even if
        // the device settings change later.
        originalTimezone= TimeZone.getDefault().getID();
        timezoneLocale	= Locale.getDefault().getLanguage();
        siteId			= "";
        trackId			= "";
        trackName		= "";
        trackSymbol		= "";
        siteName		= "";
        uploadFailed	= false;
    }

    /**
     * Tags absent from the document leave the defaults, so name and time stay null. A non-numeric
     * Duration or TimeMs throws NumberFormatException from this constructor.
     */
    public	RecData( Context aContext, Document aDom )
    {
        this();

        // Without a RecData root every field keeps its default, and the track and site names stay
        // "" rather than "N/A".
        Element root = Utils.getXmlTag( aDom, "RecData" );
        if (root != null)
        {
            Element tag;

            tag = Utils.getXmlTag( root, "InternalID" );
            if (tag != null)
            {
                setInternalID( tag.getTextContent() );
            }

            tag = Utils.getXmlTag( root, "ID" );
            if (tag != null)
            {
                setID( tag.getTextContent() );
            }

            tag = Utils.getXmlTag( root, "Name" );
            if (tag != null)
            {
                setName( tag.getTextContent() );
            }

            tag = Utils.getXmlTag( root, "Duration" );
            if (tag != null)
            {
                setDuration( Long.parseLong(tag.getTextContent() ) );
            }

            tag = Utils.getXmlTag( root, "Time" );
            if (tag != null)
            {
                setTime( tag.getTextContent() );
            }

            tag = Utils.getXmlTag( root, "TimeMs" );
            if (tag != null)
            {
                setTimeMs( Long.parseLong( tag.getTextContent() ) );
            }

            tag = Utils.getXmlTag( root, "originalTimezone" );
            if (tag != null)
            {
                originalTimezone = tag.getTextContent();
            }
            else
            {
                // Files without this tag are shown in the device's current zone.
                originalTimezone = TimeZone.getDefault().getID(); // default return!
            }
            
            tag = Utils.getXmlTag( root, "timezoneLocale" );
            if (tag != null)
            {
                timezoneLocale = tag.getTextContent();
            }
            else
            {
                // Unlike the no-argument constructor, a missing value falls back to the app
                // language from AppData, not the device language.
                timezoneLocale = AppData.getInstance().getAppLang( aContext ); // default return!
            }

            tag = Utils.getXmlTag(root, "SiteId");
            if (tag != null)
            {
                setSiteId(tag.getTextContent());
            }

            tag = Utils.getXmlTag(root, "TrackId");
            if (tag != null)
            {
                setTrackId(tag.getTextContent());
            }

            tag = Utils.getXmlTag( root, "UploadFailed" );
            if (tag != null)
            {
                // parseBoolean gives true only for "true" in any case; any other text means false.
                setUploadFailed( Boolean.parseBoolean( tag.getTextContent() ) );
            }

            // Needs both ids, which is why this runs after the SiteId and TrackId tags are read.
            TrackData track = AppData.getInstance().getTrack( getSiteId(), getTrackId() );
            if ( track != null )
            {
            	trackName		= track.trackName;
            	trackSymbol		= track.trackSymbol;
            }
            else
            {
            	trackName		= "N/A";
            	trackSymbol		= "N/A";
            }

            SiteData site = AppData.getInstance().getSite( getSiteId() );
			if ( site != null )
			{
				siteName		= site.siteName;
			}
			else
			{
            	siteName		= "N/A";
			}
        }
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setDuration(long duration)
    {
        this.duration = duration;
    }

    /**
     * If formatting throws, a zero duration is shown instead.
     */
    public String getDuration()
    {
        String timeAsString;
        try
        {
            timeAsString = Utils.getTimeAsString( duration, "hh:mm:ss" );
        }
        catch( Throwable t )
        {
            timeAsString = Utils.getTimeAsString( 0L, "hh:mm:ss" );
        }

        return timeAsString;
    }

    public long getDurationAsLong()
    {
    	return duration;
    }
    
    public void setTime(String time)
    {
        this.time = time;
    }

    public String getTime() {
        return time;
    }

    public void setInternalID( String internalID )
    {
    	// Null is stored as "" so saveRecData's emptiness check and the XML text node always get a
    	// string.
    	this.internalID = internalID == null ? "" : internalID;
    }

    public String getInternalID()
    {
        return internalID;
    }

    /**
     * Time and formatted duration joined by the StringItemSubTitle resource.
     */
    public String getItemSubInfo(Context aContext)
    {
        return  getTime() + aContext.getString(R.string.StringItemSubTitle) + getDuration();
    }

    public void setTimeMs(long timeMs) {
        this.timeMs = timeMs;
    }

    public long getTimeMs() {
        return timeMs;
    }

    public void setID(String iD) {
        ID = iD;
    }

    public String getID() {
        return ID;
    }

    /**
     * Site and track ids are set only from XML by the constructor.
     */
    private void setTrackId(String trackId)
    {
        this.trackId = trackId;
    }

    public String getTrackId() {
        return trackId;
    }

    private void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public String getSiteId() {
        return siteId;
    }

    public String getTrackName()
    {
    	return trackName;
    }

    public String getTrackSymbol()
    {
    	return trackSymbol;
    }

    public String getSiteName()
    {
    	return siteName;
    }

    public void setUploadFailed(boolean uploadFailed) {
        this.uploadFailed = uploadFailed;
    }

    public boolean getUploadFailed() {
        return uploadFailed;
    }

    /**
     * Builds a new DOM on each call. The tag names must match those the Document constructor
     * reads, or the values are lost on reload.
     */
    public Document getXML() throws ParserConfigurationException
    {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        Document retVal = dBuilder.newDocument();

        // root elements
        Element root = retVal.createElement( "RecData" );
        retVal.appendChild(root);

        Element element = retVal.createElement("InternalID");
        element.appendChild(retVal.createTextNode( getInternalID() ));
        root.appendChild(element);

        element = retVal.createElement("ID");
        element.appendChild(retVal.createTextNode( getID() ));
        root.appendChild(element);

        element = retVal.createElement("Name");
        element.appendChild(retVal.createTextNode(getName()));
        root.appendChild(element);

        element = retVal.createElement("Duration");
        // Written as a decimal string, which Long.parseLong reads back.
        element.appendChild(retVal.createTextNode(duration + "" ));
        root.appendChild(element);

        element = retVal.createElement("Time");
        element.appendChild(retVal.createTextNode( getTime() ));
        root.appendChild(element);

        element = retVal.createElement("TimeMs");
        element.appendChild(retVal.createTextNode( getTimeMs() + "" ));
        root.appendChild(element);

        element = retVal.createElement("SiteId");
        element.appendChild(retVal.createTextNode(getSiteId()));
        root.appendChild(element);

        element = retVal.createElement("TrackId");
        element.appendChild(retVal.createTextNode(getTrackId()));
        root.appendChild(element);

        element = retVal.createElement("UploadFailed");
        element.appendChild(retVal.createTextNode( Boolean.toString( getUploadFailed() ) ));
        root.appendChild(element);

        element = retVal.createElement("originalTimezone");
        element.appendChild(retVal.createTextNode( originalTimezone ));
        root.appendChild(element);
        
        element = retVal.createElement("timezoneLocale");
        element.appendChild(retVal.createTextNode( timezoneLocale ));
        root.appendChild(element);

        return retVal;
    }

    /**
     * The server ID starts as "", so a record counts as uploaded once setID gives it a non-empty
     * value.
     */
    public boolean isBeenUploaded()
    {
        return ID.length() > 0;
    }

    /**
     * Does nothing without an internal ID. Any failure while building or writing is logged rather
     * than thrown.
     */
    public void saveRecData()
    {
        if ( !Utils.isEmpty(getInternalID()) )
        {
            String filename = MainActivity.getMetaDataFilename(getInternalID());
            File file = new File(filename);
            FileOutputStream out = null;
            try
            {
                Document dom = getXML();
                String stringData = Utils.getXmlStringFromDom( dom );
                System.out.println( "Saving:\n" + stringData );

                out = new FileOutputStream( file );
                out.write( stringData.getBytes( "UTF-8") );
                out.flush();
                out.close();
                // Nulling out after the successful close means the finally block gets null in the
                // normal path and the open stream only when a step above threw.
                out = null;
            }
            catch( Throwable ex )
            {
                Log.e("RecData", "Unable to save rec data!", ex);
            }
            finally
            {
                Utils.closeStream( out );
            }
        }
    }
    
    public	String	getTimezoneLocale()
    {
    	return	timezoneLocale;
    }

    /**
     * For example, timeMs 0 with zone "UTC" and format "yyyy-MM-dd" gives "1970-01-01". The
     * language affects month and day names. An unknown zone ID makes TimeZone.getTimeZone fall
     * back to GMT.
     */
    public String formatDate( String aFormat )
    {
    	Date date = new Date( timeMs );
    	SimpleDateFormat df = new SimpleDateFormat( aFormat, new Locale( timezoneLocale ) );
    	df.setTimeZone( TimeZone.getTimeZone(originalTimezone) );
    	String retVal = df.format( date );
    	return retVal;
    }
}
