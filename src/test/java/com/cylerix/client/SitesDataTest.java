/*
 * Checks how the site list reaches AppData. At splash start it is downloaded from the backend and
 * cached in sSiteDataFile, or taken from a bundled copy when the backend is offline. A further
 * test covers the push token registration. The offline flag is reset after each test.
 */
package com.cylerix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cylerix.client.objects.SiteData;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import stubs.HttpClientRunner;

import utils.http.DeviceUtils;

@RunWith(HttpClientRunner.class)
public class SitesDataTest extends AppTest {
	@After
	public void online() {
		sBackend.offline = false;
	}

	private SiteData startAndWaitForSites() throws Exception {
		// Resets AppData and deletes the cache first, so any list can only come from this start;
		// it then polls until AppData reports sites and the cache file exists.
		resetAppData();
		MainActivity.sSiteDataFile.delete();
		assertNull("no list yet", AppData.getInstance().getTrack("130", "7"));
		Robolectric.buildActivity(SplashActivity.class).create();
		waitFor(() -> AppData.getInstance().isSitesDataAvailable());
		assertTrue(MainActivity.sSiteDataFile.exists());
		return AppData.getInstance().getSite("130");
	}

	@Test
	public void sitesAreDownloadedAndCached() throws Exception {
		SiteData site = startAndWaitForSites();
		assertEquals("Winterberg", site.siteName);
		assertTrue(site.sampleVideoList.get(0).FreeVideoUrl.startsWith("https://app.video-host.example/media/"));
		// After resetAppData the two sites are there again without a new start.
		resetAppData();
		assertEquals(2, AppData.getInstance().getSites().size());
	}

	@Test
	public void bundledSitesAreLoadedWhenTheDownloadFails() throws Exception {
		sBackend.offline = true;
		SiteData site = startAndWaitForSites();
		// The sample video host differs from the downloaded list's, which tells the bundled copy
		// apart.
		assertTrue(site.sampleVideoList.get(0).FreeVideoUrl.startsWith("https://app.clipserver.example/media/"));
	}

	@Test
	public void startRegistersThePushToken() throws Exception {
		Robolectric.buildActivity(SplashActivity.class).create();
		String device = DeviceUtils.getDeviceUUID(app());
		// Polls until the backend holds an entry under this device's id, whose value must be the
		// Firebase token.
		waitFor(() -> sBackend.devices.containsKey(device));
		assertEquals(FirebaseInstanceId.getInstance().getToken(), sBackend.devices.get(device));
	}
}
