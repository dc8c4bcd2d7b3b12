/*
 * Mutable set of values that Notfications fills in and turns into a system notification;
 * notificationId starts as the recording notification's id.
 */
package com.cylerix.client.notification;

import android.content.Intent;

import com.cylerix.client.Definitions;

public class NotficationParams
{
	public String title;
	public String ticker;
	public int icon;
	public String text;
	public int notificationId = Definitions.RecordingNotificationId;
	public int vibratateMS;
	public int defaults;
	public int flags;
	Intent notificationIntent;
}
