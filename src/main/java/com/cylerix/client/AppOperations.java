package com.cylerix.client;

import android.content.Context;
import android.content.Intent;

import com.cylerix.client.services.RecordingService;
import com.cylerix.client.services.UploadingService;

/**
 * Every operation is an intent to the service. "recording-command" 0 starts, 1 stops the service,
 * 2 stops the current recording. The extra keys, spelling included, must match what the services
 * read.
 */
public class AppOperations {

	//--- recording operations
	
	public static void startRecordingService(Context aContext, boolean aUseAudioInstead) {
		Intent i = new Intent(aContext, RecordingService.class);
		i.putExtra("recording-command", 0);
		i.putExtra("recording-with-audio", aUseAudioInstead);
		aContext.startService(i);
	}
	
	public static void stopRecordingService(Context aContext, boolean aIsForceCancel) {
		Intent i = new Intent(aContext, RecordingService.class);
		i.putExtra("recording-cancled", aIsForceCancel);
		i.putExtra("recording-command", 1);
		aContext.startService(i);
	}
	
	public static void stopCurrentRecording(Context aContext, boolean aIsForceCancel) {
		Intent i = new Intent(aContext, RecordingService.class);
		i.putExtra("recording-cancled", aIsForceCancel);
		i.putExtra("recording-command", 2);
		aContext.startService(i);
	}
	
	public static void timeoutCurrentRecording(Context aContext) {
		Intent i = new Intent(aContext, RecordingService.class);
		i.putExtra("recording-cancled", false);
		// A timeout is command 2 without cancel, flagged by "timeout".
		i.putExtra("timeout", true);
		i.putExtra("recording-command", 2);
		aContext.startService(i);
	}
	
	
	//--- upload operations
	
	public static void startUploadingService(Context aContext, String aRecordingId) {
		Intent i = new Intent(aContext, UploadingService.class);
		i.putExtra("uploading-command", 0);
		i.putExtra("recording-id", aRecordingId);
		System.out.println("Sendnig to the service: " + aRecordingId);
		aContext.startService(i);
	}

	public static void cancelUploadingService(Context aContext) {
		Intent i = new Intent(aContext, UploadingService.class);
		// Upload command 1 cancels; command 0 starts an upload for "recording-id".
		i.putExtra("uploading-command", 1);
		aContext.startService(i);
	}
	
}
