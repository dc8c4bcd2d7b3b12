/*
 * Base class of the app's Robolectric tests. It starts one backend server per test class and
 * resets static app state before each test. Its helpers create users and videos on the server
 * directly, wait on the main looper, follow started activities and work views by id. Server set-up
 * uses plain HTTP calls, while the app's screens are reached through Robolectric activity builders
 * and the intents they start.
 */
package com.cylerix.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.cylerix.dialogs.UserDetails;
import com.facebook.Session;

import stubs.BackendServer;

/** Helpers for running the app under Robolectric against the backend stand-in. */
public abstract class AppTest {
	/**
	 * Shared by every test of a class; tests that read its request log lock on it.
	 */
	protected static BackendServer	sBackend;

	@BeforeClass
	public static void startBackend() throws Exception {
		// Started once per class, before any of its tests.
		sBackend = BackendServer.start();
	}

	/** A new user registered on the stand-in and signed in on this device; returns the e-mail. */
	protected static String signedInUser() throws Exception {
		String email = "user" + System.nanoTime() + "@test.example";
		String answer = get("https://api.service.example/RegisterUser?user_id=" + email + "&password=secret1&name=Tester");
		UserDetails.saveUserEmail(app(), email);
		UserDetails.saveUserPassword(app(), "secret1");
		// The ticket is everything after the first '=' of the answer: "ticket=T1" gives "T1".
		UserDetails.saveUserATicket(app(), answer.substring(answer.indexOf('=') + 1));
		return email;
	}

	/** Loads the stand-in's sites through the app's own parser. */
	protected static void loadSites() throws Exception {
		AppData.getInstance().setSitesData(get("https://app.video-host.example/GetAllSitesData"));
	}

	/** A video of the signed-in user at site 130, made and rendered by the stand-in; returns its id. */
	protected static String renderedVideo(long aDateMs) throws Exception {
		return renderedVideo(aDateMs, "130", "7");
	}

	protected static String renderedVideo(long aDateMs, String aSiteId, String aTrackId) throws Exception {
		// Dates go into the XML in UTC in this pattern, so the result does not depend on the JVM's
		// time zone.
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm z");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		String xml = "<RecDetails><AppLocale>en</AppLocale><Ticket>" + UserDetails.loadUserTicket(app()) + "</Ticket><SiteId>" + aSiteId + "</SiteId><TrackId>" + aTrackId + "</TrackId><Date>"
				+ format.format(aDateMs) + "</Date><Duration>42000</Duration><RecName>Server run</RecName><CoordinateList><Coordinate lat=\"32.43\" long=\"34.87\"/>"
				+ "<Coordinate lat=\"32.44\" long=\"34.87\"/></CoordinateList></RecDetails>";
		// The video record is posted as XML, and the body of the answer is the new video's id.
		HttpURLConnection post = (HttpURLConnection) new URL("https://api.recorder.example/RecDetails").openConnection();
		post.setDoOutput(true);
		post.getOutputStream().write(xml.getBytes(StandardCharsets.UTF_8));
		String id = new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The user's video list is requested twice before returning; the answers are dropped.
		for (int i = 0; i < 2; i++) {
			get("https://app.clipserver.example/GetMyVideos?ticket=" + UserDetails.loadUserTicket(app()));
		}
		return id;
	}

	/** Opens the first tile of the list the way the user does. */
	protected static VideoInfoActivity openFirstTile() throws Exception {
		loadSites();
		MyRecordingsListActivity list = Robolectric.buildActivity(MyRecordingsListActivity.class).setup().get();
		waitFor(() -> list.findViewById(R.id.btnPlayVideo) != null && list.findViewById(R.id.btnPlayVideo).getVisibility() == View.VISIBLE);
		click(list, R.id.btnPlayVideo);
		return follow(VideoInfoActivity.class);
	}

	protected static void resetAppData() throws Exception {
		// AppData keeps its instance in a private static field, so the field is cleared by
		// reflection.
		Field field = AppData.class.getDeclaredField("sInstance");
		field.setAccessible(true);
		field.set(null, null);
	}

	protected static String get(String aUrl) throws Exception {
		// The stream is closed after the whole body is read as UTF-8.
		try (InputStream in = new URL(aUrl).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** AppData, the Facebook session and the files under static paths outlive each test's application: start from none, with a Facebook user of its own. */
	@Before
	public void clearAppState() throws Exception {
		resetAppData();
		// A new Facebook user id for each test, so accounts made through Facebook never repeat.
		Session.sUserId = String.valueOf(System.nanoTime());
		Session.setActiveSession(null);
		// Deletes the saved video data file and every file in the data folder, which sit at static
		// paths shared across tests.
		MainActivity.sVideoDataFile.delete();
		for (File file : new File(MainActivity.getDataPath()).listFiles()) {
			file.delete();
		}
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Runs the main looper, its clock moving with real time, until aCondition holds; real threads
	 * (AsyncTask, sleeps) go on meanwhile.
	 */
	protected static void waitFor(Callable<Boolean> aCondition) throws Exception {
		// Fails after 15 seconds of real time.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// The looper runs 50 ms of its clock before each check, so even a condition that
			// already holds drains pending main-thread work once; tests use waitFor(() -> true)
			// for just that.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (aCondition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// A real sleep lets background threads make progress between rounds.
			Thread.sleep(50);
		}
	}

	/** Builds the activity that the app started last, as the system would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T follow(Class<T> aClass) throws Exception {
		// Takes the next started intent off the queue, so each started activity can be followed
		// only once.
		Intent intent = shadowOf(app()).getNextStartedActivity();
		if (intent == null || !aClass.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("expected " + aClass.getSimpleName() + " but got " + intent);
		}
		// Built with the started intent, so its extras reach the new activity.
		return Robolectric.buildActivity(aClass, intent).setup().get();
	}

	protected static void type(Activity aActivity, int aId, String aText) {
		((TextView) aActivity.findViewById(aId)).setText(aText);
	}

	protected static void click(Activity aActivity, int aId) {
		aActivity.findViewById(aId).performClick();
	}

	protected static String text(View aRoot, int aId) {
		return ((TextView) aRoot.findViewById(aId)).getText().toString();
	}

	protected static File screenshot(Activity aActivity, String aName) throws Exception {
		View view = aActivity.getWindow().getDecorView();
		// Bitmap.createBitmap rejects zero sizes, so a view that has not been laid out gets a 1 by
		// 1 image.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// Written under target/screens as the name plus .png, creating the folder if needed.
		File file = new File("target/screens", aName + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
