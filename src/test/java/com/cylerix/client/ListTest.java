/*
 * Drives the recordings list screen through Robolectric: its expandable groups of local recordings
 * and server videos, the sample videos of a chosen site, the side drawer entries and the turn-off
 * dialog. Each test sets up the user and the site list through AppTest helpers and builds
 * MyRecordingsListActivity. It then acts on views and checks what the app started, showed or
 * deleted. Results are read back from the shadow application's queues of started activities,
 * services and broadcasts, and from the latest dialog that Robolectric recorded.
 */
package com.cylerix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.cylerix.client.services.UploadingService;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import stubs.HttpClientRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(HttpClientRunner.class)
public class ListTest extends AppTest {

	/**
	 * Builds a fresh group view from the adapter, with a throwaway FrameLayout as its parent, and
	 * joins the date and title labels with one space. An empty label still leaves that space,
	 * which is why the sample-video test expects a trailing blank.
	 */
	private static String groupTitle(ExpandableListAdapter aAdapter, int aGroup) {
		View view = aAdapter.getGroupView(aGroup, true, null, new android.widget.FrameLayout(app()));
		return text(view, R.id.lblVideosDate) + " " + text(view, R.id.lblVideosTitle);
	}

	@Test
	public void recordingsAndVideosAreGroupedByDayAndSiteAndGroupsFold() throws Exception {
		signedInUser();
		loadSites();
		// A server video dated three days back, so it falls on a different day than the local
		// recording written below.
		renderedVideo(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L);
		// Writes the metadata of a local recording with internal id 5 by hand, dated now and
		// placed at site 130, so that a today group exists.
		try (FileWriter out = new FileWriter(MainActivity.getMetaDataFilename("5"))) {
			out.write("<RecData><ID></ID><InternalID>5</InternalID><Name>Local run</Name><Duration>60000</Duration><TimeMs>"
					+ System.currentTimeMillis() + "</TimeMs><SiteId>130</SiteId><TrackId>7</TrackId></RecData>");
		}
		MyRecordingsListActivity list = Robolectric.buildActivity(MyRecordingsListActivity.class).setup().get();
		ExpandableListView view = (ExpandableListView) list.getListView();
		// Two groups are expected: today's local recording and the older video, both under the
		// same site name.
		waitFor(() -> view.getExpandableListAdapter().getGroupCount() == 2);
		ExpandableListAdapter adapter = view.getExpandableListAdapter();
		assertEquals(app().getString(R.string.lbl_today_title) + " Winterberg", groupTitle(adapter, 0));
		assertTrue(groupTitle(adapter, 1).endsWith(" Winterberg"));
		assertTrue(view.isGroupExpanded(0));
		// A click at flat position 1 toggles the first group, so the first press folds it and the
		// second unfolds it; waitFor polls for each change.
		view.performItemClick(view.getChildAt(1), 1, 0);
		waitFor(() -> !view.isGroupExpanded(0));
		view.performItemClick(view.getChildAt(1), 1, 0);
		waitFor(() -> view.isGroupExpanded(0));
		// With the group open again, the child at view index 2 is the local recording's tile. A
		// long press on its left frame brings up a confirm dialog, and its positive button must
		// delete the recording's metadata file.
		view.getChildAt(2).findViewById(R.id.videoLeftFrame).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> !new File(MainActivity.getMetaDataFilename("5")).exists());
	}

	/**
	 * No signed-in user here: with site 130 selected, the list holds one group, the site's sample
	 * videos with an empty second label, and that group has one child.
	 */
	@Test
	public void theSelectedSiteSamplesShowWithoutOwnVideos() throws Exception {
		loadSites();
		AppData.getInstance().setSelectedSite(AppData.getInstance().getSite("130"));
		MyRecordingsListActivity list = Robolectric.buildActivity(MyRecordingsListActivity.class).setup().get();
		ExpandableListAdapter adapter = ((ExpandableListView) list.getListView()).getExpandableListAdapter();
		assertEquals(1, adapter.getGroupCount());
		assertEquals(app().getString(R.string.lbl_sample_videos_title) + " ", groupTitle(adapter, 0));
		assertEquals(1, adapter.getChildrenCount(0));
	}

	/**
	 * Opens the drawer through the R.id.right view, then clicks the entry at aPosition with a null
	 * view. The trailing waitFor has a condition that holds at once, so it matters only for
	 * whatever waitFor does before it checks.
	 */
	private static void tapDrawerItem(android.app.Activity aActivity, int aPosition) throws Exception {
		click(aActivity, R.id.right);
		ListView items = (ListView) aActivity.findViewById(R.id.drawerList);
		items.performItemClick(null, aPosition, 0);
		waitFor(() -> true);
	}

	/**
	 * Drawer positions used below: 2 mails support through a chooser, 3 opens the terms, 5 opens
	 * help, 4 opens the account page for the selected site, and 1 opens the recordings list.
	 */
	@Test
	public void drawerItemsOpenTheirScreens() throws Exception {
		signedInUser();
		loadSites();
		AppData.getInstance().setSelectedSite(AppData.getInstance().getSite("130"));
		MyRecordingsListActivity list = Robolectric.buildActivity(MyRecordingsListActivity.class).setup().get();
		tapDrawerItem(list, 2);
		Intent mail = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
		// The chooser wraps the real intent; the scheme-specific part of that intent's data is the
		// mail address, which must equal the support address string.
		assertEquals(app().getString(R.string.contact_us_email_support), ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getData().getSchemeSpecificPart());
		tapDrawerItem(list, 3);
		TermsActivity terms = follow(TermsActivity.class);
		assertTrue(shadowOf((WebView) terms.findViewById(R.id.webviewContentDisplayer)).getLastLoadDataWithBaseURL().data.contains("Terms of use"));
		tapDrawerItem(terms, 2);
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(app()).getNextStartedActivity().getAction());
		// Contact leaves the current screen open, while opening help finishes the terms screen, so
		// drawer screens replace one another except for the mail chooser.
		assertFalse("Contact keeps the screen", terms.isFinishing());
		tapDrawerItem(terms, 5);
		HelpActivity help = follow(HelpActivity.class);
		assertTrue(shadowOf((WebView) help.findViewById(R.id.webviewContentDisplayer)).getLastLoadDataWithBaseURL().data.contains("CyleRix help"));
		assertTrue(terms.isFinishing());
		tapDrawerItem(help, 4);
		assertEquals("130", follow(MyAccountActivity.class).getIntent().getStringExtra("site-id"));
		tapDrawerItem(help, 1);
		assertEquals(MyRecordingsListActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void turnOffAsksThenStopsTheServicesAndCloses() throws Exception {
		loadSites();
		MyRecordingsListActivity list = Robolectric.buildActivity(MyRecordingsListActivity.class).setup().get();
		// Drains the services started while the activity was set up, so the reads below see only
		// what the turn-off starts.
		while (shadowOf(app()).getNextStartedService() != null) {
		}
		click(list, R.id.layoutTurnOff);
		// The first click only asks; the activity stays until OK is pressed in the dialog.
		assertFalse(list.isFinishing());
		ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
		// Order is checked: first a service with recording-command 1, then UploadingService, and
		// EXIT as the first broadcast; only then is the activity finishing.
		assertEquals(1, shadowOf(app()).getNextStartedService().getIntExtra("recording-command", 0));
		assertEquals(UploadingService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		assertEquals("EXIT", shadowOf(app()).getBroadcastIntents().get(0).getAction());
		assertTrue(list.isFinishing());
	}
}
