/*
 * Exercises GPS recording end to end. Setup signs in a user, loads the sites, turns location on
 * and starts the list screen, then builds the RecordingService that the screen asked for and
 * starts it by hand. Tests feed simulated fixes one second apart and check whether a run is kept
 * or dropped. They also check the files it leaves, the UploadingService it hands off to, the
 * notifications and the screens that show the result. The upload helper runs UploadingService by
 * hand and polls the track metadata; the backend's offline flag and the stored ticket make uploads
 * fail.
 */
package com.cylerix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.cylerix.client.services.RecordingService;
import com.cylerix.client.services.UploadingService;
import com.cylerix.dialogs.UserDetails;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import stubs.HttpClientRunner;
import utils.location.LocationUtils;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(HttpClientRunner.class)
public class RecordingTest extends AppTest {
	private RecordingService	iService;
	private ActivityController<MyRecordingsListActivity>	iList;
	/**
	 * Clock for the simulated fixes: it starts at the wall clock and fix adds 1000 ms per fix, so
	 * fixes look one second apart however fast the test runs.
	 */
	private long				iTime	= System.currentTimeMillis();

	@Before
	public void startAutoRecording() throws Exception {
		signedInUser();
		loadSites();
		Settings.Secure.putInt(app().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		iList = Robolectric.buildActivity(MyRecordingsListActivity.class).setup();
		// nextService skips to the RecordingService intent the list screen started, which is used
		// to build the service. The same intent is then taken from the queue at the next line and
		// delivered through onStartCommand with start id 1.
		iService = Robolectric.buildService(RecordingService.class, nextService(RecordingService.class)).create().get();
		iService.onStartCommand(shadowOf(app()).getNextStartedService(), 0, 1);
		assertTrue(RecordingService.isBusy());
	}

	@After
	public void stopService() {
		sBackend.offline = false;
		// Resets the offline flag and delivers a command-1 intent with the recording-cancled flag
		// and start id 9, so every test ends by sending the service this command whatever state
		// its run is in.
		iService.onStartCommand(new Intent().putExtra("recording-command", 1).putExtra("recording-cancled", true), 0, 9);
	}

	/** Peeks the next started service of that class, leaving it for the caller to take. */
	static Intent nextService(Class<?> aClass) {
		// Discards started services of other classes from the head of the queue until one of
		// aClass is on top. That one stays queued. When the queue runs dry the result is null and
		// everything has been consumed.
		Intent intent;
		while ((intent = shadowOf(app()).peekNextStartedService()) != null && !aClass.getName().equals(intent.getComponent().getClassName())) {
			shadowOf(app()).getNextStartedService();
		}
		return intent;
	}

	void fix(double aLat, double aLon) {
		fix(aLat, aLon, true);
	}

	/**
	 * Accuracy is 5 m only when asked for; otherwise the Location has no accuracy at all. Time and
	 * elapsed-realtime nanos come from the same advanced iTime (ms × 1,000,000). Idling the main
	 * looper lets listeners on it receive the fix before fix returns.
	 */
	void fix(double aLat, double aLon, boolean aWithAccuracy) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(aLat);
		location.setLongitude(aLon);
		if (aWithAccuracy) {
			location.setAccuracy(5);
		}
		location.setTime(iTime += 1000);
		location.setElapsedRealtimeNanos(iTime * 1000000L);
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/**
	 * Five fixes stepping north along one longitude, roughly 0.002 degrees apart: the same route
	 * as the first test, which ends with the run stopped and its files written.
	 */
	void recordRun() {
		fix(32.431234, 34.875123);
		fix(32.433123, 34.875123);
		fix(32.435123, 34.875123);
		fix(32.437123, 34.875123);
		fix(32.439123, 34.875123);
	}

	/** Runs the upload the app started and waits for its end; returns the track.xml text. */
	String upload(String aEnd) throws Exception {
		// Builds and starts UploadingService from the intent the app queued. It then polls until
		// the service is idle and the metadata of recording 1 contains aEnd, for example
		// "<UploadFailed>false", and reads the file again for the returned text.
		Robolectric.buildService(UploadingService.class, nextService(UploadingService.class)).create().startCommand(0, 1);
		File track = new File(MainActivity.getMetaDataFilename("1"));
		waitFor(() -> !UploadingService.isBusy() && new String(Files.readAllBytes(track.toPath())).contains(aEnd));
		return new String(Files.readAllBytes(track.toPath()));
	}

	String resultNotification() {
		// Title of the notification with id 3, which the upload tests read as the upload result.
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3).extras.getString(Notification.EXTRA_TITLE);
	}

	@Test
	public void aRunFromStartToStopAreaIsKeptAndHandedToTheUpload() throws Exception {
		fix(32.431234, 34.875123);
		assertTrue(RecordingService.isRecording());
		assertNotNull(shadowOf(iService).getLastForegroundNotification());
		fix(32.433123, 34.875123);
		fix(32.435123, 34.875123);
		fix(32.437123, 34.875123);
		fix(32.439123, 34.875123);
		// The fifth fix ends the run; the GPS file of recording 1 and its metadata must have been
		// written by then.
		assertFalse(RecordingService.isRecording());
		assertEquals(132, new File(MainActivity.getGPSFilename("1")).length());
		String track = new String(Files.readAllBytes(new File(MainActivity.getMetaDataFilename("1")).toPath()));
		assertTrue(track, track.contains("<Name>My run 01</Name>") && track.contains("<SiteId>130</SiteId>"));
		// The kept run got recording id 1 and queued UploadingService with that id.
		assertEquals("1", nextService(UploadingService.class).getStringExtra("recording-id"));
	}

	@Test
	public void theTopPanelShowsTheDistanceToTheTrackAndTheWeather() throws Exception {
		// A fix about 0.006 degrees south of the route's first point. waitFor polls until the site
		// has weather data, and a second fix at the same spot follows before the panel is read.
		fix(32.425000, 34.875123);
		waitFor(() -> AppData.getInstance().getSite("130").weatherData != null);
		fix(32.425000, 34.875123);
		View panel = iList.get().getWindow().getDecorView();
		assertEquals("-4\u00b0", text(panel, R.id.lblWeatherTemparature));
		assertTrue(text(panel, R.id.lblDistanceFromTrackBig).matches("\\d+m"));
		assertEquals("Winterberg", text(panel, R.id.lblSiteName));
	}

	@Test
	public void runsBreakingTheRestrictionsAreDropped() throws Exception {
		// Skipping the middle points ends this run early, and it leaves no metadata for recording
		// 1.
		fix(32.431234, 34.875123);
		fix(32.433123, 34.875123);
		fix(32.439123, 34.875123);
		assertFalse(RecordingService.isRecording());
		assertFalse("one written fix is too few", new File(MainActivity.getMetaDataFilename("1")).exists());
		// A fix to the south, then one at the start point, begins a new run.
		fix(32.420000, 34.875123);
		fix(32.431234, 34.875123);
		assertTrue(RecordingService.isRecording());
		fix(32.433123, 34.875123);
		Thread.sleep(10500); // the off-track grace runs on the wall clock
		// After more than ten seconds, a fix far north stops the run as off-track. The data folder
		// must end with no files, so neither run left anything behind.
		fix(32.450000, 34.875123);
		assertFalse("left the track", RecordingService.isRecording());
		assertEquals(0, new File(MainActivity.getDataPath()).listFiles().length);
	}

	@Test
	public void theTimeoutAlarmStopsTheRun() throws Exception {
		fix(32.431234, 34.875123);
		fix(32.433123, 34.875123);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		// Two fixes start a run, which must have scheduled exactly one alarm. Firing it and idling
		// the main looper makes the app start RecordingService again. Delivering that intent ends
		// the run while the service stays busy, writes no metadata and leaves no alarm.
		assertEquals(1, alarms.getScheduledAlarms().size());
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
		iService.onStartCommand(nextService(RecordingService.class), 0, 2);
		assertFalse(RecordingService.isRecording());
		assertTrue(RecordingService.isBusy());
		assertFalse("overtime with a stop area", new File(MainActivity.getMetaDataFilename("1")).exists());
		assertEquals(0, alarms.getScheduledAlarms().size());
	}

	@Test
	public void anUploadedRunBecomesAVideoOfTheUser() throws Exception {
		recordRun();
		String track = upload("<UploadFailed>false");
		// Cuts the server's id out between the first <ID> and </ID>; the +4 skips the four
		// characters of the opening tag.
		String id = track.substring(track.indexOf("<ID>") + 4, track.indexOf("</ID>"));
		assertEquals(app().getString(R.string.StringUploadingNotificationTitleSuccess), resultNotification());
		// After one restart of the list the local metadata must be gone. After another, the video
		// data file must name the id's free mp4.
		iList.stop().start();
		waitFor(() -> !new File(MainActivity.getMetaDataFilename("1")).exists());
		iList.stop().start();
		waitFor(() -> new String(Files.readAllBytes(MainActivity.sVideoDataFile.toPath())).contains(id + "-free.mp4"));
	}

	@Test
	public void aFailedUploadIsRetriedFromItsTile() throws Exception {
		recordRun();
		// With the backend offline the upload ends failed. Back online, pause and resume show the
		// failed-upload tile, and its click starts UploadingService again, which upload runs to
		// success.
		sBackend.offline = true;
		upload("<UploadFailed>true");
		assertEquals(app().getString(R.string.StringUploadingNotificationTitleFailure), resultNotification());
		sBackend.offline = false;
		iList.pause().resume();
		View tile = iList.get().findViewById(R.id.layoutUploadingFailed);
		assertEquals(View.VISIBLE, tile.getVisibility());
		tile.performClick();
		upload("<UploadFailed>false");
	}

	@Test
	public void anExpiredTicketFailsTheUploadAndTheRecordingScreenShowsIt() throws Exception {
		recordRun();
		// The ticket "expired" makes the upload fail with the ticket-expired text on notification
		// 3. The recording's info screen then stays open and shows its button panel.
		UserDetails.saveUserATicket(app(), "expired");
		upload("<UploadFailed>true");
		Notification failure = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3);
		assertEquals(app().getString(R.string.ticket_expired), failure.extras.getString(Notification.EXTRA_TEXT));
		VideoInfoActivity info = Robolectric.buildActivity(VideoInfoActivity.class,
				new Intent(app(), VideoInfoActivity.class).putExtra("recording-id", "1")).setup().get();
		assertFalse(info.isFinishing());
		assertEquals(View.VISIBLE, info.findViewById(R.id.layout_buttons_panel).getVisibility());
	}

	@Test
	public void aFixWithoutAccuracyIsUploadedWithoutIt() throws Exception {
		fix(32.431234, 34.875123);
		// The second fix has no accuracy and the third route point is skipped. The uploaded
		// details must still hold that coordinate and must not contain Float.MAX_VALUE written as
		// text.
		fix(32.433123, 34.875123, false);
		fix(32.437123, 34.875123);
		fix(32.439123, 34.875123);
		upload("<UploadFailed>false");
		assertTrue(sBackend.lastRecDetails.contains("<Coordinate lat=\"32.433123\""));
		assertFalse(sBackend.lastRecDetails, sBackend.lastRecDetails.contains("3.4028235E38"));
	}

	@Test
	public void coordinatesAndDistancesKeepTheirRules() {
		// The distance from a point to itself must be 0 within 0.001. coordToDegree reads degrees
		// and minutes: 32.2595 is 32° 25.95', and 25.95 / 60 = 0.4325 gives 32.4325; trailing
		// zeros change nothing.
		assertEquals("one point, where rounding passes 1", 0, LocationUtils.distance(30.1155, 34.875, 30.1155, 34.875, 'K'), 0.001);
		assertEquals("minutes and their fraction", 32.4325, LocationUtils.coordToDegree("32.2595"), 1e-9);
		assertEquals(LocationUtils.coordToDegree("32.43800"), LocationUtils.coordToDegree("32.438"), 1e-9);
	}
}
