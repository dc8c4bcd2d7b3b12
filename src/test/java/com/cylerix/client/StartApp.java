/*
 * Walks up to four screens from the splash, giving each 2.5 seconds and a waitFor before its
 * screenshot. The next screen is built from the next activity intent the app started, and the walk
 * stops early when none was started.
 */
package com.cylerix.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import stubs.HttpClientRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app from its launcher under Robolectric against the backend stand-in,
 * follows each screen it opens and saves a PNG of each under target/screens/. Asserts nothing.
 */
@RunWith(HttpClientRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {
	@Test
	public void start() throws Exception {
		Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
		for (int i = 1; activity != null && i <= 4; i++) {
			Thread.sleep(2500);
			waitFor(() -> true);
			System.out.println("screen " + i + ": " + activity.getClass().getName() + " -> " + screenshot(activity, i + "-" + activity.getClass().getSimpleName()));
			Intent next = shadowOf(app()).getNextStartedActivity();
			// asSubclass turns the intent's component name into an activity class; the intent
			// itself is passed so its extras reach the new activity.
			activity = next == null ? null : (Activity) Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
	}
}
