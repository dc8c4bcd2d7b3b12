/*
 * Starts the recording and uploading services with commands. Each method builds an explicit intent
 * to RecordingService or UploadingService and calls startService, so the service is created if it
 * is not running. The "recording-command" or "uploading-command" extra selects what it does. Any
 * other extras qualify that command.
 */
package com.cylerix.client;

import android.content.Context;
import android.content.Intent;

import com.cylerix.client.services.RecordingService;
import com.cylerix.client.services.UploadingService;

/**
 * Every operation is an intent to the service, carrying one of its CMD_ commands. The extra keys,
 * spelling included, must match what the services read.
 */
public class AppOperations {

	//--- recording operations
	
	public static void startRecordingService(Context aContext, boolean aUseAudioInstead) {
		Intent i = new Intent(aContext, RecordingService.class);
		// A true aUseAudioInstead is passed under "recording-with-audio".
		i.putExtra("recording-command", RecordingService.CMD_RECORD);
		i.putExtra("recording-with-audio", aUseAudioInstead);
		aContext.startService(i);
	}
	
	/**
	 * Differs from stopCurrentRecording only in sending CMD_STOP_SERVICE instead of
	 * CMD_STOP_RECORDING.
	 */
	public static void stopRecordingService(Context aContext, boolean aIsForceCancel) {
		Intent i = new Intent(aContext, RecordingService.class);
		i.putExtra("recording-cancled", aIsForceCancel);
		i.putExtra("recording-command", RecordingService.CMD_STOP_SERVICE);
		aContext.startService(i);
	}
	
	public static void stopCurrentRecording(Context aContext, boolean aIsForceCancel) {
		Intent i = new Intent(aContext, RecordingService.class);
		i.putExtra("recording-cancled", aIsForceCancel);
		i.putExtra("recording-command", RecordingService.CMD_STOP_RECORDING);
		aContext.startService(i);
	}
	
	public static void timeoutCurrentRecording(Context aContext) {
		Intent i = new Intent(aContext, RecordingService.class);
		i.putExtra("recording-cancled", false);
		// A timeout is CMD_STOP_RECORDING without cancel, flagged by "timeout".
		i.putExtra("timeout", true);
		i.putExtra("recording-command", RecordingService.CMD_STOP_RECORDING);
		aContext.startService(i);
	}
	
	
	//--- upload operations
	
	public static void startUploadingService(Context aContext, String aRecordingId) {
		Intent i = new Intent(aContext, UploadingService.class);
		i.putExtra("uploading-command", UploadingService.CMD_SEND);
		i.putExtra("recording-id", aRecordingId);
		// Prints the id to standard output on every send.
		System.out.println("Sendnig to the service: " + aRecordingId);
		aContext.startService(i);
	}

	public static void cancelUploadingService(Context aContext) {
		Intent i = new Intent(aContext, UploadingService.class);
		i.putExtra("uploading-command", UploadingService.CMD_CANCEL);
		aContext.startService(i);
	}
	
}
