/*
 * Streams a video from the URL in the "video_url" extra, and closes at once with a toast when that
 * extra is missing or empty. While the stream starts, a spinner dialog is shown; cancelling it
 * closes the activity. A background thread watches the VideoView in two phases. First it waits
 * until the view reports playing and switches the dialog text. Then it waits until the playback
 * position moves past zero and dismisses the dialog. A playback error replaces all of this with a
 * non-cancelable alert whose OK button closes the activity.
 */
package com.cylerix.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

public class VideoPlayerActivity extends Activity {

	VideoView video;
	private String iVideoUrl;

	private static final String TAG = "VideoPlayerActivity";

	ProgressDialog iProgDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_play);

		iVideoUrl = getIntent().getStringExtra("video_url");

		Log.i(TAG, "Going to play:\n" + iVideoUrl);

		if (iVideoUrl == null || iVideoUrl.length() == 0) {
			Toast.makeText(this, "Error: video url is missing or empty !", Toast.LENGTH_LONG).show();
			finish();
		} else {

			Uri uri = Uri.parse(iVideoUrl);
			video = (VideoView) findViewById(R.id.videoViewId);

			// The optional "loading_type" extra overrides the spinner text; when it is absent the
			// default loading string is used.
			String videoLoading = getIntent().getStringExtra("loading_type");

			iProgDialog = new ProgressDialog(this);
			iProgDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			if (videoLoading == null)
				iProgDialog.setMessage(getString(R.string.loading));
			else
				iProgDialog.setMessage(videoLoading);
			// Only outside touches are blocked, so the back key can still cancel the dialog. The
			// cancel listener then finishes the activity, which lets the user leave while the
			// stream is still buffering.
			iProgDialog.setCanceledOnTouchOutside(false);
			iProgDialog.show();
			iProgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialogInterface) {
					finish();
				}
			});

			MediaController mc = new MediaController(this);
			mc.setAnchorView(video);
			mc.setMediaPlayer(video);
			video.setMediaController(mc);
			video.setVideoURI(uri);
			// start() is issued before the stream is prepared; the watcher thread below is what
			// detects when playback has actually begun.
			video.start();

			video.setOnErrorListener(new MediaPlayer.OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
					AlertDialog.Builder builder = new AlertDialog.Builder(VideoPlayerActivity.this);
					String msg = getString(R.string.error_occurred);

					// The two codes are appended for display; for example what=1 and extra=-1004
					// produce "...(1,-1004)".
					msg += "(" + what + "," + extra + ")";

					Log.e(TAG, "Failed to play:\n" + iVideoUrl);

					builder.setCancelable(false);

					builder.setMessage(msg);

					builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).show();

					return true;
				}
			});

			// The first loop ends once isPlaying() turns true, and the second once
			// getCurrentPosition() is above 0. The dialog is dismissed only after both.
			new Thread(new Runnable() {

				@Override
				public void run() {

					while (video != null && !video.isPlaying())
						Thread.yield();

					if (video != null)
						video.post(new Runnable() {

							@Override
							public void run() {
								if (iProgDialog != null)
									iProgDialog.setMessage(getString(R.string.preparing_playing));
							}
						});

					while (video != null && video.getCurrentPosition() <= 0)
						Thread.yield();

					if (iProgDialog != null)
						iProgDialog.dismiss();

				}
			}).start();

		}

	}

}
