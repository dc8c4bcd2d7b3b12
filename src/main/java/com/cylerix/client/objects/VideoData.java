package com.cylerix.client.objects;

import android.content.Context;

import com.cylerix.client.R;
import com.cylerix.client.utils.Utils;

import java.io.Serializable;
import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

//TODO - Use camelCase for all variables?
public class VideoData implements Serializable
{
    /**
     * Processing states that FreeVideoStatus and HDVideoStatus hold as decimal strings.
     */
    public static final int WAITING_FOR_REC_AUDIO = 0;
	public static final int WAITING_FOR_PROCESSING = 1;
	public static final int FINISHED_PROCESSING = 2;
	public static final int FAILED_PROCESSING = 3;
    public static final int FATAL_ERROR_WHILE_PROCESSING = 4;
    public static final int NOT_PROCESSED = 5;
    public static final int IN_PROCESS = 6;

    public String Id;
	public String Name;     // not used as setItemName. Use setSampleVideoName for currently used name.
	public String Date;
    public long DateMs;    // The date in ms without timezone conversion (as it appears in xml)
    public String timezoneLocale; // The locale of the timezone
    public String originalTimezone; // The original time zone
	public String FreeVideoUrl;
    public String HDVideoUrl;
	public String FreeVideoStatus = "";
	public String HDVideoStatus = "";
	public String Duration = "0";
	public String VideoPreviewImageUrl; // A preview image URL (png) for the video
	public long VideoExpiration;
	public boolean isAboutToExpire = false;
	public boolean isUnderFullDayGeneration = false;
	
	public boolean isSampleVideo;   // it represents a sample video
	public boolean representFirstMovie; // MUST be used only for sample videos, this indicates that the represented item is the first movie in sampleVideoList

	// the following variables are used when isSampleVideo is true
	// shouldn't be here, but rather separete class.. think about it..
	// some of these may be moved (like medium quality video) to base class
    public String MediumVideoUrl;
    public String MediumVideoStatus;
    public String MediumVideoErrorMsg;

	public String SiteId = "";
	public String TrackId = "";
	public String TrackName = "N/A";
    public String TrackSymbol = "N/A";
	public String SiteName = "N/A";

	/**
	 * A null or empty status counts as NOT_PROCESSED. Non-numeric text throws
	 * NumberFormatException.
	 */
	public int getFreeStatus()
	{
		int result = VideoData.NOT_PROCESSED;
		if(FreeVideoStatus != null && FreeVideoStatus.length() > 0){
			result = Integer.parseInt(FreeVideoStatus);
        }
		return result;
	}

	public int getHDStatus()
	{
		int result = VideoData.NOT_PROCESSED;
		if(HDVideoStatus != null && HDVideoStatus.length() > 0){
			result = Integer.parseInt(HDVideoStatus);
        }
		return result;
	}
	
	public boolean isFreeReady(){
		return (FreeVideoUrl != null) && (FreeVideoUrl.length()>0);
	}
	
	public boolean isHDReady(){
		return (HDVideoUrl != null) && (HDVideoUrl.length()>0);
	}
	
	/**
	 * A present URL overrides any status. Unlike the free video, WAITING_FOR_REC_AUDIO does not
	 * count as preparing here.
	 */
	public boolean isPreparingHD(){
		if(isHDReady()) {
			return false;
		}
		
		return (getHDStatus() == VideoData.WAITING_FOR_PROCESSING ||
				getHDStatus() == VideoData.IN_PROCESS);
	}
	
	public boolean isPreparingFree(){
		if (isFreeReady()) {
			return false;
		}
		
		return getFreeStatus() == VideoData.WAITING_FOR_REC_AUDIO || 
				getFreeStatus() == VideoData.WAITING_FOR_PROCESSING ||
				getFreeStatus() == VideoData.IN_PROCESS;
	}
	
	public boolean isPreparingFreeFailure(){
		if (isFreeReady()) {
			return false;
		}
		
		return getFreeStatus() == VideoData.FATAL_ERROR_WHILE_PROCESSING ||
				getFreeStatus() == VideoData.FAILED_PROCESSING;
	}
	
	public boolean isPreparingHDFailure(){
		if (isHDReady()) {
			return false;
		}
		
		return getHDStatus() == VideoData.FATAL_ERROR_WHILE_PROCESSING ||
				getHDStatus() == VideoData.FAILED_PROCESSING;
	}
	
	@Override
	public String toString()
	{
		return( Id + " " +  Name + " " +  Date + " " + FreeVideoUrl + " " + HDVideoUrl  + " " + HDVideoStatus + " " + Duration + " "+VideoPreviewImageUrl+"  "+VideoExpiration);
	}
	
	public String getItemSubInfo(Context context)
	{
        //TODO - use string formatting!
        return getTimeAsDateString() + context.getString(R.string.StringItemSubTitle) + getDuration();
	}


	/**
	 * Reads the Date string, not DateMs, and throws when Date is null or not numeric.
	 */
	public long getTime()
    {
        // TODO - Convert to timezone
        return Long.parseLong(Date);
    }

    /**
     * Get the time as readable string, does not take into account
     * different time zones, but works properly.
     */
    public String getTimeAsDateString()
    {
        String result = "";
        try
        {
            // Any failure yields an empty string.
            Date aTime = new java.sql.Date(DateMs);
            result = java.text.DateFormat.getInstance().format(aTime);
        }
        catch(Throwable t){}

        return result;
    }

    public String getVideoExperationAsDateString()
    {
        // Zero means no expiration is known.
        if(VideoExpiration == 0)
            return "";

        TimeZone tz = TimeZone.getDefault();
        // The raw offset ignores daylight saving time.
        long offSet = tz.getRawOffset();
        long t = VideoExpiration + offSet;
        String result = android.text.format.DateFormat.format("dd/MM/yy", new Date(t)).toString();
        return result;
    }

	public String getDuration()
	{
        // TODO - Show duration vs userCredits consumed for user (if necessary)
        String duration = "";
        // A missing or non-numeric Duration is shown as zero time.
        try {
            long aDuration = Long.parseLong(Duration);
            duration = Utils.getTimeAsString(aDuration, "hh:mm:ss");
        }
        catch (Throwable t) {
            duration = Utils.getTimeAsString(0, "hh:mm:ss");
        }
		return duration;
	}

	public long getDurationAsLong()
	{
		// TODO - Change duration variable to long
		long result = 0;
		// Unlike getDuration, non-numeric text here throws NumberFormatException.
		if (Utils.hasContent(Duration)) {
			result = Long.parseLong(Duration);
		}
		
		return result;
	}
	
	/**
	 * A failed HD video also counts as free-only, because failure is neither ready nor preparing.
	 */
	public boolean isFreeOnlyReady() {
		// Free is ready, and HD is not ready or is not expected to be ready
		return isFreeReady() && !isPreparingHD() && !isHDReady();
	}
	
	public String getTrackName()
	{
		return TrackName;
	}

	public String getSiteName()
	{
		return SiteName;
	}

    public String getTrackSymbol()
	{
		return TrackSymbol;
	}

	public String formatDate(String aNewFormat){
		String result = null;

		// Needs timezoneLocale to be non-null, since the Locale constructor rejects null. An
		// unknown originalTimezone ID makes TimeZone fall back to GMT.
		SimpleDateFormat parser = new SimpleDateFormat(aNewFormat, new Locale(timezoneLocale));
		Date itemTime = new java.sql.Date(DateMs);
		parser.setTimeZone(TimeZone.getTimeZone(originalTimezone));
		result = parser.format(itemTime);
		
		return result;
	}
}
