/*
 * Posts, updates and cancels the app's recording notification through one process-wide instance.
 * init must be called before getInstance, which otherwise throws IllegalStateException.
 * setRecordingNotification and removeRecordingNotification both begin from createDefaultParams and
 * pass through setNotification. setNotification either builds a notification with a blinking red
 * LED, optionally posts it and vibrates, or cancels by id.
 */
package com.cylerix.client.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import com.main.tab.MainTabActivity;
import com.cylerix.client.Definitions;
import com.cylerix.client.R;

public class Notfications
{
	private	static	Notfications	sInstance;
	private Context					iContext;

	public static void init( Context aContext )
	{
		// Each call replaces the previous instance and the context it holds.
		sInstance = new Notfications( aContext );
	}

	public static Notfications getInstance()
	{
        if ( sInstance == null )
        {
            throw new IllegalStateException( "sInstance is null. Did you forgot to call init() ?" );
        }

        return sInstance;
	}

	private Notfications( Context aContext )
	{
		iContext = aContext;
	}

	/**
	 * Builds the notification and returns it. With notify false it is not posted, but the start
	 * vibration still runs.
	 */
	public Notification setRecordingNotification( String ticker, String text, boolean startRecording, boolean recording, boolean notify )
	{
		NotficationParams params = createDefaultParams( text );
		params.flags				= Notification.FLAG_ONGOING_EVENT;
		params.notificationId		= Definitions.RecordingNotificationId;
		params.notificationIntent 	= new Intent( iContext.getApplicationContext(), MainTabActivity.class );
		// Tapping the notification brings an existing MainTabActivity to the front instead of
		// stacking a new one.
		params.notificationIntent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
		
		// Only the start of a recording gets 500 ms of vibration and the default sound; later
		// updates are silent.
		params.vibratateMS = startRecording ? 500 : 0;
		params.defaults = startRecording ? Notification.DEFAULT_SOUND : 0;
		params.ticker = ticker;
		// When not recording, the default icon from createDefaultParams stays.
		if ( recording )
		{
			params.icon = R.drawable.ic_notification_service_on;
		}
		
		return setNotification( true, params, notify);
	}
	
	public void removeRecordingNotification()
	{
		// The text does not matter here; only the id is used to cancel.
		NotficationParams params = createDefaultParams( "" );
		params.notificationId = Definitions.RecordingNotificationId;
		
		setNotification( false, params, false);
	}
	
	NotficationParams createDefaultParams( String aText )
	{
		NotficationParams retVal = new NotficationParams();

		retVal.title 				= iContext.getString(R.string.app_name);
		// Ticker reads "<app name> - <text>"; setRecordingNotification replaces it with the ticker
		// passed in.
		retVal.ticker 				= retVal.title + " - " + aText;
		retVal.text 					= aText;
		retVal.icon 					= R.drawable.ic_notification_default;

		return retVal;
	}

	private Notification setNotification( boolean aShow, NotficationParams aParams, boolean notify)
	{
		Notification notification = null;

		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager notificationManager = (NotificationManager)iContext.getSystemService( ns );

		// Without a notification manager nothing is shown or cancelled and null is returned.
		if ( notificationManager != null )
		{
			if ( aShow )
			{
				long when = System.currentTimeMillis();
				
				notification = new Notification( aParams.icon, aParams.ticker, when );
				// The lights flag lets the LED settings below take effect.
				notification.flags 	= aParams.flags | Notification.FLAG_SHOW_LIGHTS;

				// BLINK RED
				notification.ledARGB 	= 0xffff0000;
				notification.ledOnMS 	= 300;
				notification.ledOffMS 	= 1000;
				
				notification.defaults = notification.defaults | aParams.defaults;

				// Request code 0 and no flags mean an existing matching PendingIntent is reused as
				// it is.
				PendingIntent contentIntent = PendingIntent.getActivity(iContext, 0, aParams.notificationIntent, 0);
				notification.setLatestEventInfo( iContext.getApplicationContext(), aParams.title, aParams.text, contentIntent);

				if (notify)
				{
					notificationManager.notify(aParams.notificationId, notification);
				}

				vibratate( iContext, aParams.vibratateMS );
			}
			else
			{
				// Cancelling returns null, because no notification is built on this path.
				notificationManager.cancel( aParams.notificationId );
			}
		}

		return notification;
	}

	private  static void vibratate( Context aContext, int aVibratateMS )
	{
		// A duration of 0 or below skips the vibrator entirely.
		if ( aContext != null && aVibratateMS >= 1  )
		{
			Vibrator v = (Vibrator)aContext.getSystemService( Context.VIBRATOR_SERVICE );
			if ( v != null )
			{
				v.vibrate(aVibratateMS);
			}
		}
	}
}
