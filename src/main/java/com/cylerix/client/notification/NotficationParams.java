package com.cylerix.client.notification;

import android.content.Intent;

/**
 * Settings handed to Notfications.setNotification. notificationId defaults to 1, the id used for
 * the recording notification.
 */
public class NotficationParams
{
	public String title;
	public String ticker;
	public int icon;
	public String text;
	public int notificationId = 1;
	public int vibratateMS;
	public int defaults;
	public int flags;
	Intent notificationIntent;
}
