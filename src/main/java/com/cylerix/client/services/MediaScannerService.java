/*
 * Runs one media-folder update for the file whose URI string arrives in the start intent, then
 * stops itself.
 */
package com.cylerix.client.services;

import java.io.File;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.cylerix.client.utils.Utils;

/**
 * Hands the downloaded file named by the extra "uri" to the media scanner, then stops.
 */
public class MediaScannerService extends Service {

	@Override
	public int onStartCommand(Intent aIntent, int aFlags, int aStartId) {
		// The intent can be null, so the extra is read only when there is one.
		String uri = aIntent != null ? aIntent.getStringExtra("uri") : null;
		if (Utils.hasContent(uri)) {
			Utils.updateMediaFolderWithNewFile(this, new File(Uri.parse(uri).getPath()));
		}
		// Stopping with this start id leaves the service running if a newer start arrived
		// meanwhile.
		stopSelf(aStartId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent aIntent) {
		return null;
	}
}
