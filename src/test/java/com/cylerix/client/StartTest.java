/*
 * Checks the launch chain: the application is AppCyleRix, the splash finishes, the tab activity it
 * opens finishes as well, and the recordings list it hands over to has a list view.
 */
package com.cylerix.client;

import static org.junit.Assert.assertTrue;

import com.main.tab.MainTabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import stubs.HttpClientRunner;

import utils.AppCyleRix;

@RunWith(HttpClientRunner.class)
public class StartTest extends AppTest {
	@Test
	public void launcherHandsOverToTheVideoList() throws Exception {
		assertTrue(app() instanceof AppCyleRix);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		waitFor(splash::isFinishing);
		MainTabActivity tabs = follow(MainTabActivity.class);
		assertTrue(tabs.isFinishing());
		assertTrue(follow(MyRecordingsListActivity.class).findViewById(android.R.id.list) != null);
	}
}
