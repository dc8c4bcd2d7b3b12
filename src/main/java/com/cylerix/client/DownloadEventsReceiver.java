/*
 * Reacts to system download broadcasts for the one download whose id the app keeps through
 * UserDetails. On completion it clears that id and reads the download's status. A successful file
 * is handed to MediaScannerService and gets a notification that plays the video. A failure gets a
 * notification carrying the reason code. A tap on the system download notification opens the
 * downloads list only while the saved id is still set, which is why completion resets it to 0.
 */
package com.cylerix.client;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.Toast;

import com.cylerix.client.services.MediaScannerService;
import com.cylerix.dialogs.UserDetails;

public class DownloadEventsReceiver extends BroadcastReceiver 
{
	    @Override
	    public void onReceive(Context context, Intent intent) 
	    {
	    	String action = intent.getAction();
	    	if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action))
	        {
	    		long savedDownloadId = UserDetails.loadDownloadId(context);
	    		long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
	    		// Completions of any other download are ignored, so only the download the app
	    		// recorded leads to a notification.
	    		if (savedDownloadId == downloadId)
	    		{
	    			// Clearing the saved id before anything else marks the download as finished,
	    			// so a later notification click no longer opens the downloads list.
	    			UserDetails.saveDownloadId(context, 0);
	    			DownloadManager.Query query = new DownloadManager.Query();
	    			query.setFilterById(downloadId);
	    			DownloadManager dm = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);  
	    			Cursor c = dm.query(query);
	    			if (c.moveToFirst()) 
	    			{
	    				int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
	    				int status = c.getInt(columnIndex);
	    				if (DownloadManager.STATUS_SUCCESSFUL == status)
	    				{
	    					String uriString = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
	    					
	    					// Let the media scanner pick up the new file
	    					Intent intentMediaScanner = new Intent(context, MediaScannerService.class);
    						intentMediaScanner.putExtra("uri", uriString);
    						context.startService(intentMediaScanner);

	    					try
	    					{
	    						setHDDownloadedNotification(context, uriString, null);
	    					} 
	    					catch (Throwable ex) 
	    					{
	    						Toast.makeText(context, "Unable to creae download complete notification:\n" + ex.toString(), Toast.LENGTH_LONG).show();
							}
	    				}
	    				else if (DownloadManager.STATUS_FAILED == status)
	    				{
	    					// COLUMN_REASON holds the DownloadManager reason code, which is
	    					// appended in parentheses to the localized failure text; a reason of
	    					// 1001 gives the message followed by " (1001)".
	    					int errorCode = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
	    					String errorMessage = context.getString(R.string.download_failure);
	    					errorMessage += " (" + errorCode + ")";
	    					setHDDownloadedNotification(context, null, errorMessage);
	    				}
	    			}
	    			c.close();
	    		}
	        }
	    	else if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action))
	    	{
	    		long savedDownloadId = UserDetails.loadDownloadId(context);
	    		if (savedDownloadId > 0) // download still in progress
	    		{
	    			Intent viewDownloadsIntent = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
	    			// The receiver's context is not an Activity, so starting an activity from it
	    			// needs FLAG_ACTIVITY_NEW_TASK.
	    			viewDownloadsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    			context.startActivity(viewDownloadsIntent);
	    		}
	    	}
	    }
	    
	    /**
	     * A non-null errorMessage selects the failure text and no tap action. Otherwise the
	     * completion text is used, with an intent that plays aVideoUri.
	     */
	    private static void setHDDownloadedNotification(Context aContext, String aVideoUri, String errorMessage)
	    {
	    	boolean showError = null != errorMessage;
	    	String tickerText = aContext.getString(R.string.StringVideoNotificationTitle);
	    	String contentTitle = aContext.getString(R.string.StringVideoNotificationTitle);
	    	String contentText = showError ? errorMessage : aContext.getString(R.string.StringVideoNotificationMessageHDDownloadCompleted);
	    	int icon = R.drawable.ic_notification_success;
	    	long random = System.currentTimeMillis() % 40000;
	    	// The id is taken from the clock so that successive notifications rarely replace each
	    	// other. A time ending in 123456 ms gives 123456 % 40000 = 3456, and so an id of
	    	// 13456.
	    	int notificationId = (int) (10000 + random); // 10000 - 50000

		    String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager notificationManager = (NotificationManager) aContext
					.getSystemService(ns);
			if (null != notificationManager)
			{
				// Set the notification properties.
				long when = System.currentTimeMillis();
				Notification notification = new Notification(icon, tickerText,
						when);
				// Plain assignment replaces any flags set earlier, leaving only auto-cancel.
				notification.flags = Notification.FLAG_AUTO_CANCEL; // cancel the notification after its selected
				notification.defaults |= Notification.DEFAULT_SOUND;

				// Define the notification's message and PendingIntent.
				Context context = aContext.getApplicationContext();
				Intent notificationIntent = showError? null : VideoInfoActivity.createIntentForPlayVideo(aVideoUri);
				
				notification.setLatestEventInfo(context, contentTitle,
						contentText, notificationIntent != null? PendingIntent.getActivity(aContext, 0,
								notificationIntent, 0) : null);
				
				notificationManager.notify(notificationId, notification);
			}
	    }
}
