/*
 * Plays a video from a local file, downloading it first when the file is not there yet. The intent
 * extras give the file path, the remote URL and an optional local URL, an optional public copy
 * path, a play-file-only flag, and an id and type that are sent to analytics. An existing file is
 * played at once. Otherwise a DownloadManager fetches it, with this activity as its listener. When
 * all downloads complete, the file may be copied to the public path and is then played. Pausing
 * the activity remembers the position and resuming continues from it.
 */
package com.cylerix.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.aa.downloadmanager.DownloadManager;
import com.aa.downloadmanager.DownloadManagerEvents;
import com.aa.downloadmanager.FileInfo;
import com.cylerix.client.utils.Utils;

import java.io.File;

import utils.AppAnalytics;

public class VideoPlayerWithDownloadActivity extends Activity implements DownloadManagerEvents {

	private VideoView iVideoView;

	private File iVideoFile;
	private String iVideoFilenamePublic;

	private static final String TAG = "VideoPlayerActivity";

	private ProgressDialog iProgDialog;

	/**
	 * Set only by onPause, and only while the video was playing; onResume seeks back to it.
	 */
	private int iStopPosition = 0;

	private boolean iStarted = false;

	/**
	 * Created only on the download path, so it stays null when the file already existed. The retry
	 * button in onDownloadFailure reuses it.
	 */
	private DownloadManager iDownloadManager;

	private String iVideoId;
	private String iVideoType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_video_play);

		iVideoView = (VideoView) findViewById(R.id.videoViewId);

		iVideoId = getIntent().getStringExtra("video_id");
		iVideoType = getIntent().getStringExtra("video_type");

		String videoUrl = getIntent().getStringExtra("video_url");
		String videoLocalUrl = getIntent().getStringExtra("video_local_url");
		String videoFilename = getIntent().getStringExtra("video_filename");
		iVideoFilenamePublic = getIntent().getStringExtra("video_filename_public");
		boolean playFileOnly = getIntent().getBooleanExtra("play_file_only", false);

		// Validation order matters. The URL is required unless play_file_only is set, while the
		// filename is always required. For example, play_file_only=true with a null URL and a set
		// filename passes both checks.
		if (!playFileOnly && (videoUrl == null || videoUrl.length() == 0)) {
			Toast.makeText(this, "Error: video_url is missing or empty !", Toast.LENGTH_LONG).show();
			finish();
		} else if (videoFilename == null || videoFilename.length() == 0) {
			Toast.makeText(this, "Error: video_filename is missing or empty !", Toast.LENGTH_LONG).show();
			finish();
		} else {

			Log.i(TAG, "Going to play:\n" + videoUrl);

			iVideoFile = new File(videoFilename);
			// An existing file skips the download entirely, whatever URLs were supplied.
			if (iVideoFile.exists()) {
				playVideoFile(iVideoFile);
			} else {

				if (playFileOnly) {
					Toast.makeText(this, "Error: video file not exists while playFileOnly param is true !",
							Toast.LENGTH_LONG).show();
					finish();

				} else {
					FileInfo fi;
					if (videoLocalUrl == null)
						fi = new FileInfo(videoUrl, videoFilename);
					else {
						// When a local URL is given, both URLs go to FileInfo in the order local
						// first, then remote.
						String[] urls = { videoLocalUrl, videoUrl };
						fi = new FileInfo(urls, videoFilename);
					}

					iDownloadManager = new DownloadManager(this);

					iDownloadManager.setDownloadListener(this);
					iDownloadManager.setCancelable(true);
					// Cancelling through the manager ends the activity, just as onDownloadCanceled
					// does.
					iDownloadManager.setOnCancelListener(new Runnable() {

						@Override
						public void run() {

							finish();
						}
					});

					iDownloadManager
							.startDownloadIfNeeded(fi, true);
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The playing state is recorded at pause so that a video the user had paused is not
		// restarted on resume. For example, if it was playing at 42000 ms, onResume seeks to 42000
		// and starts it again.
		iStarted = iVideoView.isPlaying();
		if (iStarted) {
			iStopPosition = iVideoView.getCurrentPosition();
			iVideoView.pause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (iStarted) {
			// The flag is cleared so that a later resume, with no playback in between, does not
			// seek again.
			iStarted = false;
			iVideoView.seekTo(iStopPosition);
			iVideoView.start();
		}

	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration )
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
		}
	}

	/**
	 * Reached from onCreate when the file already exists and from onAllDownloadsComplited after a
	 * download. A null file does nothing. Each call builds a new progress dialog, media
	 * controller, error listener and watcher thread.
	 */
	private void playVideoFile(File aFile) {

		if (aFile != null) {

			final String path = aFile.getAbsolutePath();

			String videoLoading = getIntent().getStringExtra("loading_type");

			iProgDialog = new ProgressDialog(this);
			iProgDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			if (videoLoading == null)
				iProgDialog.setMessage(getString(R.string.loading));
			else
				iProgDialog.setMessage(videoLoading);
			iProgDialog.setCanceledOnTouchOutside(false);
			iProgDialog.show();
			iProgDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialogInterface) {
					finish();
				}
			});

			MediaController mc = new MediaController(this);
			mc.setAnchorView(iVideoView);
			mc.setMediaPlayer(iVideoView);
			iVideoView.setMediaController(mc);
			iVideoView.setVideoPath(path);
			iVideoView.start();

			// The watch event is sent every time playback is started through this method, before
			// the watcher confirms that the video is actually playing.
			AppAnalytics.getInstance().sendWatchVideoEvent(iVideoId, iVideoType);

			iVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
					AlertDialog.Builder builder = new AlertDialog.Builder(VideoPlayerWithDownloadActivity.this);
					String msg = getString(R.string.error_occurred);

					msg += "(" + what + "," + extra + ")";

					Log.e(TAG, "Failed to play:\n" + path);

					builder.setCancelable(false);

					builder.setMessage(msg);

					builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).show();

					// Returning true tells the VideoView the error is handled, so only this alert
					// is shown and its OK button closes the activity.
					return true;
				}
			});

			// The watcher works in two phases: it waits for isPlaying(), posts the new dialog text
			// to the UI thread, then waits for a position above 0 before dismissing the dialog.
			new Thread(new Runnable() {

				@Override
				public void run() {

					while (iVideoView != null && !iVideoView.isPlaying())
						Thread.yield();

					if (iVideoView != null)
						iVideoView.post(new Runnable() {

							@Override
							public void run() {
								if (iProgDialog != null)
									iProgDialog.setMessage(getString(R.string.preparing_playing));
							}
						});

					while (iVideoView != null && iVideoView.getCurrentPosition() <= 0)
						Thread.yield();

					if (iProgDialog != null)
						iProgDialog.dismiss();

				}
			}).start();
		}
	}

	@Override
	public void onDownloadFailure(DownloadManager aDownloadManager, final FileInfo aFileInfo, Throwable aException) {

		// The failure is reported with the exception's simple class name. For a
		// SocketTimeoutException, the alert text ends with "(error: SocketTimeoutException)".
		AppAnalytics.getInstance().sendDownloadConnectivityEvent(false, aException.getClass().getSimpleName(),
				iVideoId, iVideoType);

		String msg = getString(R.string.error_download_media_file) + "\n\n(error: "
				+ aException.getClass().getSimpleName() + ")";

		showAlert(msg, getString(R.string.btn_retry), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Retry restarts the same FileInfo on the existing manager, so success or failure
				// comes back through these same callbacks.
				iDownloadManager.startDownloadIfNeeded(aFileInfo, true);
			}
		}, getString(R.string.btn_exit), new DialogInterface.OnClickListener() {

			@Override
			public	void onClick(DialogInterface dialog, int which) {

				finish();
			}
		});
	}

	@Override
	public void onDownloadSuccess(DownloadManager aDownloadManager, FileInfo aFileInfo) {

		// This only records analytics; playback starts in onAllDownloadsComplited.
		AppAnalytics.getInstance().sendDownloadConnectivityEvent(true, null, iVideoId, iVideoType);
	}

	@Override
	public void onDownloadCanceled(DownloadManager aDownloadManager) {

		finish();

	}

	@Override
	public void onAllDownloadsComplited(DownloadManager aDownloadManager) {

		// The copy happens only when a public path was given and no file exists there yet. The
		// media folder is updated only if the copy succeeds. The private file is played whether or
		// not the copy succeeded.
		if (Utils.hasContent(iVideoFilenamePublic)) {

			if (new File(iVideoFilenamePublic).exists() == false) {

				boolean success = Utils.copyFile(iVideoFile.getAbsolutePath(), iVideoFilenamePublic);

				if (success) {

					Utils.updateMediaFolderWithNewFile(this, new File(iVideoFilenamePublic));
				}
			}
		}

		playVideoFile(iVideoFile);
	}

	public void finish() {
		super.finish();
	}

	/**
	 * A null positive label falls back to the platform OK string, and the negative button is added
	 * only when its label is non-null. The dialog cannot be cancelled or dismissed by an outside
	 * touch, so the user must press one of the buttons.
	 */
	private void showAlert(String aMessage, String aPositiveButton, DialogInterface.OnClickListener aPositiveListener,
			String aNegativeButton, DialogInterface.OnClickListener aNegativeListener) {

		AlertDialog.Builder b = new AlertDialog.Builder(this);

		b.setTitle(R.string.app_name);

		b.setMessage(aMessage);

		b.setCancelable(false);

		b.setPositiveButton(aPositiveButton == null ? getString(android.R.string.ok) : aPositiveButton,
				aPositiveListener);

		if (aNegativeButton != null)
			b.setNegativeButton(aNegativeButton, aNegativeListener);

		Dialog d = b.create();

		d.setCanceledOnTouchOutside(false);

		d.show();

	}
}
