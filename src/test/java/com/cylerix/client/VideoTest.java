/*
 * Covers what the video info screen does with a user's videos: play, save to the gallery, delete,
 * and share by link, mail, Facebook and YouTube. It also covers the cancel path of the library
 * download manager. Videos are made on the backend through renderedVideo, and hdVideo adds a
 * coupon and a premium render through plain HTTP calls. Each test opens the first tile, clicks a
 * button, then follows the resulting activity, dialog, service or broadcast and checks its
 * outcome. The offline flag is reset after each test.
 */
package com.cylerix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import com.aa.downloadmanager.FileInfo;
import com.cylerix.client.services.MediaScannerService;
import com.cylerix.dialogs.UserDetails;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import stubs.HttpClientRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@RunWith(HttpClientRunner.class)
public class VideoTest extends AppTest {
	@After
	public void online() {
		sBackend.offline = false;
	}

	private static String hdVideo() throws Exception {
		// Renders a video now, redeems a coupon for site 130 and requests its premium version with
		// the user's ticket, then renders a second video one day older. The first id is returned.
		String id = renderedVideo(System.currentTimeMillis());
		String ticket = UserDetails.loadUserTicket(app());
		get("https://app.service.example/AddCouponToUser?ticket=" + ticket + "&coupon_code=WINTER5&site_id=130");
		get("https://api.clipstore.example/GeneratePremiumVideoWithCredit?ticket=" + ticket + "&rec_id=" + id + "&site_id=130");
		renderedVideo(System.currentTimeMillis() - 24 * 3600 * 1000L);
		return id;
	}

	private static String dialogText() {
		// Info label of the latest dialog, compared with the success strings in the share tests.
		return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.lblInfo);
	}

	/** Follows the player that the app opened and waits until it plays. */
	private static VideoPlayerWithDownloadActivity playing() throws Exception {
		VideoPlayerWithDownloadActivity player = follow(VideoPlayerWithDownloadActivity.class);
		VideoView video = (VideoView) player.findViewById(R.id.videoViewId);
		// Polls until the player's VideoView has been given a path, then seeks to 1 ms.
		waitFor(() -> shadowOf(video).getVideoPath() != null);
		video.seekTo(1);
		return player;
	}

	@Test
	public void playDownloadsTheVideoAndPlaysIt() throws Exception {
		signedInUser();
		renderedVideo(System.currentTimeMillis());
		VideoInfoActivity info = openFirstTile();
		click(info, R.id.btnPlayVideo);
		String path = shadowOf((VideoView) playing().findViewById(R.id.videoViewId)).getVideoPath();
		// The played file must exist with content and lie under a MediumVideos folder.
		assertTrue(new File(path).length() > 0);
		assertTrue(path.contains("MediumVideos"));
	}

	@Test
	public void anOwnFreeVideoWithoutAMediumVersionIsSavedToTheGallery() throws Exception {
		signedInUser();
		// The extra arguments give a video that this test treats as free and without a medium
		// version. Saving it must create the file named by the player's video_filename_public
		// extra and hand that file to the media scanner.
		renderedVideo(System.currentTimeMillis(), "49", "3");
		VideoInfoActivity info = openFirstTile();
		click(info, R.id.btnSaveToGallery);
		String saved = playing().getIntent().getStringExtra("video_filename_public");
		assertTrue(new File(saved).exists());
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved));
	}

	@Test
	public void anHDVideoIsSavedThroughTheDownloadManager() throws Exception {
		signedInUser();
		hdVideo();
		VideoInfoActivity info = openFirstTile();
		DownloadManager dm = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
		// An unrelated request is queued first, so the app's own download is not the only one in
		// the manager.
		dm.enqueue(new DownloadManager.Request(Uri.parse("https://app.clipserver.example/media/first")));
		click(info, R.id.btnSaveToGallery);
		waitFor(() -> UserDetails.loadDownloadId(app()) != 0);
		long id = UserDetails.loadDownloadId(app());
		// Marks the app's request successful and sends the completion broadcast. Idling the main
		// looper delivers it, and the receiver must start MediaScannerService with the target's
		// uri.
		shadowOf(shadowOf(dm).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		shadowOf(Looper.getMainLooper()).idle();
		Intent scan = shadowOf(app()).getNextStartedService();
		assertEquals(MediaScannerService.class.getName(), scan.getComponent().getClassName());
		File hd = new File(Uri.parse(scan.getStringExtra("uri")).getPath());
		// The shadow manager downloads nothing, so the file is created by hand for the scanner to
		// record. Afterwards the stored download id must be back to 0.
		hd.createNewFile();
		Robolectric.buildService(MediaScannerService.class, scan).create().startCommand(0, 1);
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(hd.getPath()));
		assertEquals(0, UserDetails.loadDownloadId(app()));
	}

	@Test
	public void deleteRemovesTheVideoOnTheServer() throws Exception {
		signedInUser();
		String id = renderedVideo(System.currentTimeMillis());
		VideoInfoActivity info = openFirstTile();
		click(info, R.id.btnEdit);
		// Confirming the edit button's dialog deletes the video. The info screen finishes, and the
		// test polls the user's video list until the quoted id is gone.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(info::isFinishing);
		String videos = "https://app.clipserver.example/GetMyVideos?ticket=" + UserDetails.loadUserTicket(app());
		waitFor(() -> !get(videos).contains("\"" + id + "\""));
	}

	@Test
	public void linksAreSharedByMailAndByTheShareChooser() throws Exception {
		signedInUser();
		String id = hdVideo();
		VideoInfoActivity info = openFirstTile();
		assertEquals(View.VISIBLE, info.findViewById(R.id.videoBtnsLayout).getVisibility());
		click(info, R.id.btnShare);
		// Share goes through a chooser whose wrapped intent is ACTION_SEND with the HD file name
		// in its text; the HD link button wraps an ACTION_SENDTO mail.
		Intent share = shadowOf(app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(id + "-hd.mp4"));
		click(info, R.id.btnSendHdLink);
		Intent mail = shadowOf(app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
	}

	@Test
	public void facebookShareConnectsTheAccountAndUploads() throws Exception {
		signedInUser();
		hdVideo();
		VideoInfoActivity info = openFirstTile();
		click(info, R.id.btnFacebook);
		String success = app().getString(R.string.transfer_to_fb_success);
		// Polls until the latest dialog shows the Facebook success text.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && success.equals(dialogText()));
	}

	@Test
	public void youTubeShareGetsATokenAndUploads() throws Exception {
		signedInUser();
		hdVideo();
		VideoInfoActivity info = openFirstTile();
		click(info, R.id.btnTransferToYouTube);
		// The request is peeked, not taken, so it stays queued for follow and can be answered
		// later with its own request code.
		Intent request = shadowOf(app()).peekNextStartedActivityForResult().intent;
		YoutubeAccessTokenActivity auth = follow(YoutubeAccessTokenActivity.class);
		WebView web = (WebView) ((ViewGroup) auth.findViewById(android.R.id.content)).getChildAt(0);
		// Feeds the web client a redirect to the local callback carrying a code, as the consent
		// page would. The auth activity must then finish with RESULT_OK.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost/oauth2callback?code=4/abc");
		waitFor(auth::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
		// Delivers that result to the info screen for the original request. The upload must then
		// report success and leave a stored YouTube token.
		shadowOf(info).receiveResult(request, Activity.RESULT_OK, shadowOf(auth).getResultIntent());
		String success = app().getString(R.string.transfer_to_youtube_success);
		waitFor(() -> ShadowDialog.getLatestDialog() != null && success.equals(dialogText()));
		assertFalse(UserDetails.loadYoutubeAccessToken(app()).isEmpty());
	}

	@Test
	public void aDownloadCancelledWithBackLeavesTheManagerFree() throws Exception {
		// Uses the library manager on a plain Activity: cancelling its progress dialog must end
		// the download, so that a second start for the same file returns true again.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		com.aa.downloadmanager.DownloadManager manager = new com.aa.downloadmanager.DownloadManager(activity);
		manager.setCancelable(true);
		FileInfo file = new FileInfo("https://app.clipserver.example/media/first.mp4", new File(activity.getCacheDir(), "first.mp4").getPath());
		assertTrue(manager.startDownloadIfNeeded(file, true));
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(manager.isDownloading());
		assertTrue(manager.startDownloadIfNeeded(file, true));
	}
}
