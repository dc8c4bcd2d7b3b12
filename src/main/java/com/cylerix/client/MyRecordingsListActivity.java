/*
 * Runs a screen that merges recordings stored on the device with the user's videos from the server
 * into one expandable list, grouped by date and site, under a collapsible status panel driven by
 * the recording service and GPS. Local track files are parsed in loadTracks, and server videos
 * arrive from GetMyVideosTask (every 30 seconds while started) or from a cached JSON file.
 * handleNewVideosList reconciles the two, then prepareItems rebuilds iGroupItems, which the
 * adapter reads. Static callbacks reach the live activity through sInstance, and several post
 * their work to the list view. updateTopPanel derives a panel state from GPS and service status,
 * setPanelState swaps layouts and animations only when that state changes, and scrolling drives
 * updatePanelLayout to shrink the header.
 */
package com.cylerix.client;

import android.app.ListActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.aa.widget.AnimatedExpandableListView;
import com.cylerix.client.objects.RecData;
import com.cylerix.client.objects.SiteData;
import com.cylerix.client.objects.TrackData;
import com.cylerix.client.objects.UnauthorizedTicketHandler;
import com.cylerix.client.objects.VideoData;
import com.cylerix.client.objects.WeatherData;
import com.cylerix.client.services.RecordingService;
import com.cylerix.client.services.UploadingService;
import com.cylerix.client.utils.DrawerUtils;
import com.cylerix.client.utils.Utils;
import com.cylerix.dialogs.CouponDialog;
import com.cylerix.dialogs.CreditDialog;
import com.cylerix.dialogs.InfoDialog;
import com.cylerix.dialogs.LoginEvents;
import com.cylerix.dialogs.RegisterDialog;
import com.cylerix.dialogs.UserDetails;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;

import utils.http.HttpAsyncTask;
import utils.http.HttpTaskCreator;
import utils.http.HttpToBooleanTask;
import utils.http.HttpToJsonTask;
import utils.location.LocationUtils;
import utils.task.AsyncTaskScheduler;
import utils.task.PaymentOperation;
import utils.task.PaymentOperationEvents;

/**
 * Implements DeleteVideoEvents so the DeleteVideo task started from deleteItem reports loading,
 * errors and completion back to this activity.
 */
public class MyRecordingsListActivity extends ListActivity implements DeleteVideoEvents {
	
	public static final boolean DBG = false;
	private final static String TAG = MyRecordingsListActivity.class.getSimpleName();
	/**
	 * Milliseconds between visibility toggles of the poor-connection icon, so one full on/off
	 * blink takes two seconds.
	 */
	public static final int GPS_BLINKING_INTERVAL = 1000;
	/**
	 * Panel states held in iPanelState. UNSET is only the initial value, so the first
	 * setPanelState call always differs from it and lays out the panel.
	 */
	private static final int TOP_PANEL_STATE_UNSET = -1;
	private static final int TOP_PANEL_STATE_NOT_ACTIVE = 0;
	private static final int TOP_PANEL_STATE_GPS_OFF = 1;
	private static final int TOP_PANEL_STATE_WAITING_FOR_GPS = 2;
	private static final int TOP_PANEL_STATE_POOR_GPS = 3;
	private static final int TOP_PANEL_STATE_DISTANCE_FROM_TRACK = 4;
	private static final int TOP_PANEL_STATE_RECORDING = 5;
	/**
	 * Set while the progress overlay is shown. changePanelState stops the animations for it but
	 * leaves the layout as it was.
	 */
	private static final int TOP_PANEL_STATE_PAUSE_ANIMATIONS = 6;
	/**
	 * Period in milliseconds of iGPSStatusChecker, which polls whether GPS is enabled.
	 */
	private static final long GPS_STATUS_CHECKER_INTERVAL = 1000;
	/**
	 * Live instance for the static callbacks. It is set in onCreate and cleared in onDestroy, so
	 * each callback checks it for null first.
	 */
	private static MyRecordingsListActivity sInstance;
	private LayoutInflater iInflater;
	private int iPanelState = TOP_PANEL_STATE_UNSET;
	private AsyncTaskScheduler iTaskScheduler;
	/**
	 * Recordings parsed from local track files by loadTracks, which clears and refills the list on
	 * each load.
	 */
	private ArrayList<RecData> iRecordings;
	/**
	 * Server videos. handleNewVideosList replaces the list as a whole; the only edit in place is
	 * the single removal in onVideoDeleted.
	 */
	private ArrayList<VideoData> iVideolist=new ArrayList<VideoData>();
	/**
	 * Recordings and videos merged into one array and sorted newest first by prepareItems.
	 */
	private Object[] iItems= new Object[0];
	/**
	 * Groups the adapter reads directly. prepareItems rebuilds them, and refreshListView then
	 * calls notifyDataSetChanged.
	 */
	private ArrayList<GroupItem> iGroupItems=new ArrayList<MyRecordingsListActivity.GroupItem>();
	/**
	 * Coupon code from registration. It is kept here after being cleared in AppData, and is passed
	 * to the coupon dialog.
	 */
	protected String iCouponCodeFromRegister;

	public MyRecordingsListActivity() {
		iRecordings = new ArrayList<RecData>();
	}
	
	int[] testData=new int[]{
			R.raw.data_2,
			R.raw.data_3,
			R.raw.data_4
	};
	int testIndex = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screen is inflated inside the drawer layout first, since every findViewById call
		// below depends on it.
		View v =DrawerUtils.inflateWithDrawerLayout(this,R.layout.activity_my_recordings,R.id.right,0);
		setContentView(v);
		Utils.setAppBackground(findViewById(R.id.bgImage), true);
		
		// Published here so the static callbacks can reach this activity; onDestroy clears it
		// again.
		sInstance = this;
		iInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		progressBar = findViewById(R.id.progressBar);
		btnCouponBadge = findViewById(R.id.btnCouponBadge);
		// For a logged-in user, the coupon badge opens the coupon dialog with an empty code.
		// Otherwise it opens the login dialog without a skip option.
		btnCouponBadge.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(AppData.getInstance().isUserLoggedIn(v.getContext())){
					addCouponToUser("");
				}
				else{
					openLogin(null, false);
				}
			}
		});
		
		
		
		// The left bar button is hidden and the right one is shown. Either may be absent from the
		// layout, hence the null checks.
		View btnRec=findViewById(R.id.left);
		if(btnRec!=null){
			btnRec.setVisibility(View.INVISIBLE);
		}
		View btnbarMenu=findViewById(R.id.right);
		if(btnbarMenu!=null){
			btnbarMenu.setVisibility(View.VISIBLE);
			
		}
		
		
		// The scheduler asks this generator for a task on each tick. Returning null while logged
		// out means no video request is made on that tick. Ticks start in onStart and stop in
		// onStop.
		iTaskScheduler = new AsyncTaskScheduler(new Handler(Looper.getMainLooper()),
				new AsyncTaskScheduler.TaskGenerator() {
					@Override
					public AsyncTask<?, ?, ?> generateTask() {
						AsyncTask<?, ?, ?> task = null;
						if (!UserDetails.isLoggedIn(MyRecordingsListActivity.this)) {
							return null;
						}
						task = new GetMyVideosTask();
						return task;
					}
				});
		
		// initListView binds every panel view and creates iAdapter. The calls later in this
		// method, and refreshScreen from onResume, rely on both.
		initListView();
		setLayout();
		// Starts the one-second GPS poll. It reposts itself until onDestroy removes it.
		iHandler.postDelayed(iGPSStatusChecker, GPS_STATUS_CHECKER_INTERVAL);
		// A guest is offered the login dialog with a skip option, and recording starts only after
		// login succeeds or is skipped. A logged-in user starts recording at once.
		if(!AppData.getInstance().isUserLoggedIn(this)){
			openLogin(new LoginEvents(){

				@Override
				public void onLoginSuccess() {
					updatePanelBasicInfo();
					
					iFinishedLoginState=true; //must be before the startRecording, else we cant start recording until we reopen the app
					
					startRecording();
					// A coupon code entered at registration is taken from AppData once and cleared
					// there, so it is redeemed only on this success path.
					String code=AppData.getInstance().getRegisterCouponCode();
					if(Utils.hasContent(code)){
						iCouponCodeFromRegister=code;
						AppData.getInstance().setRegisterCouponCode(null);
						addCouponToUser(code);
					}
					
					// Fetches the videos right after login instead of waiting for the next
					// 30-second tick.
					refreshUserVideos();
				}

				@Override
				public void onLoginFailure() {
				}

				@Override
				public void onLoginSkipped() {
					iFinishedLoginState=true; //must be before the startRecording, else we cant start recording until we reopen the app
					

					startRecording();
				}
				
			}, true);
		}
		else{
			iFinishedLoginState=true; //must be before the startRecording, else we cant start recording until we reopen the app

			startRecording();
		}
		
		// Any broadcast with the action EXIT closes this activity. The receiver is unregistered in
		// onDestroy.
		IntentFilter filter = new IntentFilter();
		filter.addAction("EXIT");
		iExitReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};
		registerReceiver(iExitReceiver, filter);
	}

	private BroadcastReceiver iExitReceiver;
	@Override
	protected void onDestroy() {
		// Clears the animation flags so the self-reposting animation runnables stop on their next
		// tick, and stops the GPS poll, before sInstance is dropped.
		stopAnimations();
		iHandler.removeCallbacks(iGPSStatusChecker);
		sInstance = null;
		if(iExitReceiver!=null){
			unregisterReceiver(iExitReceiver);
			iExitReceiver=null;
		}
		super.onDestroy();
	}
	/**
	 * Returns null when no instance is alive.
	 */
	public static MyRecordingsListActivity getInstance() {
		return sInstance;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Fetches videos at once and then every 30 seconds while the activity is visible; onStop
		// halts this.
		iTaskScheduler.scheduleAtFixedRate(0, 30 * 1000);
	}

	@Override
	protected void onStop() {
		super.onStop();
		iTaskScheduler.stop(false);
	}

	@Override
	public void onBackPressed() {
		// Back goes through the exit query instead of simply closing the activity.
		showExitDialog();
	}
	/**
	 * Rebuilds iRecordings from each file in the data directory whose name ends with track.xml:
	 * each file is parsed into a DOM, then into a RecData. Returns how many were loaded. A missing
	 * directory leaves the list empty and returns 0. A read or parse failure propagates to the
	 * caller, and the files read before it stay in the list.
	 */
	private int loadTracks() throws Throwable{
	
		iRecordings.clear();
		
		String	dataPath=MainActivity.getDataPath();
		File dir=new File(dataPath);
		if(dir.exists()){
			File[] aFilesArr = null;
			
			aFilesArr = dir.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File aDir, String aFilename) {
					if (null == aFilename) {
						return false;
					}
					boolean isOurTrackFile = aFilename.endsWith("track.xml");
					return isOurTrackFile;
				}
			});
			
			File f;
			for (int i=0; i<aFilesArr.length; i++){
			 f=aFilesArr[i];
				FileInputStream in = new FileInputStream(f);
				
				Document dom=Utils.getXmlDomFromStream(in);			
				iRecordings.add(new RecData(getApplicationContext(),dom));
				Utils.closeStream(in);
			}
		}

		return iRecordings.size();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads local and cached data each time the screen returns, so changes made in other
		// activities appear.
		refreshScreen();
		DrawerUtils.setSelectedItem(this, 0);
	}
	/**
	 * Public so a full reload of the list and panel can be forced from outside.
	 */
	public void refreshScreen() {
		loadData();
		updateTopPanel();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Order matters. For a logged-out user, the cached video list is deleted and cleared first.
	 * Then local tracks are loaded and shown. Only for a logged-in user is the cached server list
	 * merged in, through handleNewVideosList. Any failure is logged and shown in a long toast with
	 * the exception text.
	 */
	private void loadData() {
		try {
			boolean isLoggedIn = UserDetails.isLoggedIn(this);

			if (!isLoggedIn) {
				// remove all previews videos 
				MainActivity.deleteRecentVideosList();
				iVideolist.clear();
			}
			loadTracks();
		    refreshListView();

		    if (isLoggedIn) {
				// load previews videos 
				JSONObject jsonRecentVideos = loadRecentVideosList();

				if (null != jsonRecentVideos) {
					// The cached JSON has the same shape as the server reply, so it is parsed the
					// same way GetMyVideosTask parses it.
					ArrayList<VideoData> recentVideos = MyRecordingsListActivity.createVideosListFromJson(jsonRecentVideos);
					handleNewVideosList(recentVideos);
				}
			}
		} catch (Throwable ex) {
			Log.e(TAG, "Error whie loading track files!", ex);
			Utils.showToast(this, getString(R.string.error_loading_track_files) + "\n\n" + ex.toString(), true);
		}
	}
	
	
	private void setLayout() {
		
	}
	
	/**
	 * Merges recordings and videos and sorts them newest first. It then walks them, building one
	 * GroupItem per run of consecutive entries with the same date and site ID, and packs the
	 * entries two per ChildItem row. If no group results and the selected site has sample videos,
	 * a single sample group is shown instead.
	 */
	private void prepareItems() {
		ArrayList<Object> all=new ArrayList<Object>(iRecordings);
		all.addAll(iVideolist);
		Object[] a=all.toArray();
		
		// Sorts descending on the text yyyy-MM-dd plus the site name, so a later day comes ahead
		// of an earlier one and, within one day, site names run in reverse alphabetical order.
		// Times within a day are not compared. Arrays.sort on objects is stable, so equal keys
		// keep their order: recordings before videos.
		Arrays.sort(a,new Comparator<Object>() {
			@Override
			public int compare(Object aEntry1, Object aEntry2) {
				String entry1Value = getRecordingCompareValue(aEntry1);
				String entry2Value = getRecordingCompareValue(aEntry2);
				
				return entry2Value.compareTo(entry1Value);
			}

			// Entries of any other type get a key of a single space, which sorts after all dated
			// keys. prepareItems skips such entries anyway.
			private String getRecordingCompareValue(Object aEntry1) {
				String entry = "";
				String siteName = "";

				if (aEntry1 instanceof RecData) {
					RecData data1 = (RecData) aEntry1;
					entry = data1.formatDate("yyyy-MM-dd");
					siteName = data1.getSiteName();
				}
				else if (aEntry1 instanceof VideoData) {
					VideoData data2 = (VideoData) aEntry1;
					entry = data2.formatDate("yyyy-MM-dd");
					siteName = data2.getSiteName();
				}
				
				entry += " " + siteName;

				return entry;
			}
			
		});
		iItems=a;
		iGroupItems.clear();
		ChildItem childItem=null;
		GroupItem group=null;
		
		String date="";
		String siteId="";
		// Today in the same dd-MM-yy form as entryDate, so groups from today get the today label
		// instead of a date.
		String todayDate = new SimpleDateFormat("dd-MM-yy").format(new Date(System.currentTimeMillis()));

		for(Object entry: iItems){
			String entryDate="";
			String entrySiteName=""; // for group title
			String entrySiteId="";
			long timeMs=0;
			boolean isUnderFullDayGeneration=false;
			boolean canRequestFullDayHDCreation=false;
			boolean isHDReady=false;
			if (entry instanceof RecData) {
				RecData rec = (RecData) entry;
				timeMs=rec.getTimeMs();
				entrySiteId=rec.getSiteId();
				entryDate=rec.formatDate("dd-MM-yy");
				entrySiteName=rec.getSiteName();
			}
			else if (entry instanceof VideoData) {
				VideoData video = (VideoData) entry;
				timeMs=video.DateMs;
				entrySiteId=video.SiteId;
				entryDate=video.formatDate("dd-MM-yy");
				entrySiteName=video.getSiteName();
				isUnderFullDayGeneration = video.isUnderFullDayGeneration;
				canRequestFullDayHDCreation = video.isFreeOnlyReady();
				isHDReady = video.isHDReady();
			}
			else {
				continue;
			}
			
			// A new group starts whenever the date or the site ID differs from the previous entry.
			// Example: entries A, B and C of one day and site, then D from another site, give
			// group one with rows (A,B) and (C,empty), and group two with row (D,empty).
			if(!(entryDate.equals(date) && entrySiteId.equals(siteId))){
				// new group
				group=new GroupItem();
				// Resetting childItem makes the first entry of a new group start a new row,
				// instead of filling the right slot of the previous group's last row.
				childItem=null;
				date = entryDate;
				siteId = entrySiteId;
				
				group.date=date.equals(todayDate) ? getString(R.string.lbl_today_title) : date;
				group.title=entrySiteName;
				group.data = new DayData(entry, siteId);
				iGroupItems.add(group);
			}
			
			if(childItem==null){
				childItem=new ChildItem();
				childItem.left=entry;
				group.items.add(childItem);
			}
			else {				
				childItem.right=entry;
				childItem=null;
			}
			// A group counts as under full-day generation if any of its videos is marked so and is
			// not yet HD ready. It can request full-day HD if any video has only its free version
			// ready. getGroupView shows the button only when the second holds and the first does
			// not.
			if (!group.isUnderFullDayGeneration && isUnderFullDayGeneration && !isHDReady ) {
				group.isUnderFullDayGeneration = true;
			}
			if (!group.canRequestFullDayHDCreation && canRequestFullDayHDCreation ) {
				group.canRequestFullDayHDCreation = true;
			}
			
		}
		
		// The sample group is added only when the user has nothing of their own. Its null data
		// gives no full-day target, and both of its flags stay false.
		if (iGroupItems.size() <= 0) {
			SiteData site = AppData.getInstance().getSelectedSite();
			if (null != site && null != site.sampleVideoList && site.sampleVideoList.size() != 0) { // add sample videos
				GroupItem group1=new GroupItem();
				group1.date=getString(R.string.lbl_sample_videos_title);
				group1.title="";
				group1.data = null;
				iGroupItems.add(0, group1);
				
				childItem = null;
				
				ArrayList<VideoData> sampleVideos = new ArrayList<VideoData>(site.sampleVideoList);
				// This placeholder has representFirstMovie set, so it is drawn by
				// setItemMode_FirstMovie, always as the last tile.
				VideoData video = new VideoData();
				video.representFirstMovie = true;
				sampleVideos.add(video);
				
				for (VideoData entry : sampleVideos) {
					if(childItem==null){
						childItem=new ChildItem();
						childItem.left=entry;
						group1.items.add(childItem);					
					}
					else {				
						childItem.right=entry;
						childItem=null;
					}
				}
			}
		}
	}
	/**
	 * Rebuilds the groups and notifies the adapter. The footer flags are reset so the next scroll
	 * recomputes the footer height for the new content. Groups are expanded automatically only
	 * when the list goes from empty to non-empty, so groups the user collapsed stay collapsed on
	 * later refreshes.
	 */
	private void refreshListView() {
		boolean wasEmpty = iGroupItems.isEmpty();
		prepareItems();
		footerAtMax = false;
		footerAtMin = false;
		if (null != iAdapter) { // null until initListView() creates it
			iAdapter.notifyDataSetChanged();
		}
		if (wasEmpty && !iGroupItems.isEmpty()) {
			expandAllGroups();
		}
	}
	

	/**
	 * Expands without animation, one call per group index.
	 */
	private void expandAllGroups() {
		if (null != iGroupItems) {
			for (int i =0; i < iGroupItems.size(); i++) {
				iListView.expandGroup(i);
			}
		}
	}

	/**
	 * Static entry point for upload status changes; it does nothing without a live instance and
	 * list. The work is posted to the list view, and a failure to reload the tracks closes the
	 * activity.
	 */
	public static void onUploadingServiceStatusChanged() {
		final MyRecordingsListActivity instance = sInstance;
		if (null != instance && null != instance.iListView) {
			instance.iListView.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {

						instance.loadTracks();
					    instance.refreshListView();
					} catch (Throwable aE) {
						instance.finish();
					}
				}
			}, 1);
		}
	}
	

	/**
	 * Reloads the tracks so the failed recording's state shows. Errors here only print a stack
	 * trace, unlike the callbacks that close the activity.
	 */
	public static void onDuringUploadingServiceError(Context aContext, String aMessage, boolean aUnauthorizedTicket, String aRecordingId) {
		final MyRecordingsListActivity instance = sInstance;
		if (null != instance) {
			instance.view.post(new Runnable() {
				@Override
				public void run() {
					try {
						instance.loadTracks();
					    instance.refreshListView();
					} catch (Throwable aE) {
						aE.printStackTrace();
					}
				}
			});
		}
	}
	
	/**
	 * Refreshes the list only when the starting upload belongs to a loaded recording. Tracks are
	 * not reloaded here.
	 */
	public static void onUploadingStarting(Context aContext, String aRecordingId) {
		final MyRecordingsListActivity instance = sInstance;
		if (null != instance) {
			final RecData data = instance.getRecordingViaId(aRecordingId);
			
			if (null != data) {
				instance.view.post(new Runnable() {
					@Override
					public void run() {
						instance.refreshListView();
					}
				});
			}
		}
	}
	
	/**
	 * For a logged-in user, a finished recording goes to upload at once. The panel updates right
	 * away, and the list updates after the tracks are reloaded.
	 */
	public static void onRecordingCompleted(Context aContext, String sRecordingId) {
		if (UserDetails.isLoggedIn(aContext)) {
			AppOperations.startUploadingService(aContext, sRecordingId);
		}
		
		final MyRecordingsListActivity instance = sInstance;
		if (null != instance && null != instance.iListView) {
			onUpdateTopPanel();
			instance.iListView.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						instance.loadTracks();
					    instance.refreshListView();
					} catch (Throwable aE) {
						instance.finish();
					}
				}
			}, 1);
		}
	}
	
	/**
	 * After an upload finishes, the tracks are reloaded and the next pending recording, if any, is
	 * sent, so uploads run one after another.
	 */
	public static void onUploadingServiceCompleted(Context aContext, String sRecordingId) {
		final MyRecordingsListActivity instance = sInstance;
		if (null != instance && null != instance.iListView) {
			instance.iListView.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						instance.loadTracks();
					    instance.refreshListView();
					    instance.uploadPendingRecordings();
					} catch (Throwable aE) {
						instance.finish();
					}
				}
			}, 1);
		}
	}
	
	/**
	 * Removes the first video with that ID from iVideolist. Breaking right after the removal keeps
	 * the for-each loop from going on over the changed list. Errors are swallowed.
	 */
	public static void onVideoDeleted(final String aVideoId) {
		final MyRecordingsListActivity instance = sInstance;
		if (null != instance && null != instance.iListView) {
			instance.iListView.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						for (VideoData d : instance.iVideolist) {
							if (d.Id.equals(aVideoId)) {
								instance.iVideolist.remove(d);
								break;
							}
						}
					    instance.refreshListView();
					} catch (Throwable aE) {
					}
				}
			}, 1);
		}
	}
	/**
	 * Reconciles a fresh server list with local state in three passes. Recordings whose server ID
	 * appears in the list have their track files deleted. Each known video whose free or HD
	 * version became ready, or failed, is reported to VideoInfoActivity. Then the new list
	 * replaces the old. Tracks are reloaded only if files were deleted, and the list is refreshed.
	 */
	private synchronized void handleNewVideosList(ArrayList<VideoData> aNewList) {
		// Indexes the new list by video ID; with duplicate IDs, the last entry wins.
		Hashtable<String, VideoData> newVideosIds = new Hashtable<String, VideoData>(aNewList.size());
		for (VideoData videoData : aNewList) {
			newVideosIds.put(videoData.Id, videoData);
		}
		
		VideoData preparedVideoData = null;
		
		// delete track files of recordings that already have a video on the server
		int deletedCount = 0;
		// Example: a recording whose getID() is v12 and a server video v12 mean the upload already
		// produced a video, so the local track files go and only the video stays listed.
		for (RecData recData : iRecordings) {
			if (!Utils.isEmpty(recData.getID())) {
				VideoData video = newVideosIds.get(recData.getID());
				if (null != video) {
					MainActivity.deleteTrackFiles(recData.getInternalID());
					deletedCount++;
				}
			}
		}
		
		int newFreeCount = 0;
		int newHDCount = 0;
		for (VideoData currVideo : iVideolist) {
			VideoData newVideo = newVideosIds.get(currVideo.Id);
			if (null != newVideo) {
				// Readiness fires only on a transition: a video already free-ready in the previous
				// list does not report again. A failure is reported on every list that still shows
				// it. Videos with no previous entry report nothing.
				if (newVideo.isFreeReady() && !currVideo.isFreeReady()) {
					VideoInfoActivity.onGeneratingFreeDone(null, newVideo);
					preparedVideoData = newVideo;
					newFreeCount++;
				}
				else if (newVideo.isPreparingFreeFailure()) {
					VideoInfoActivity.onGeneratingFreeFailed(null, newVideo);
				}
				
				if (newVideo.isHDReady() && !currVideo.isHDReady()) {
					VideoInfoActivity.onGeneratingHDDone(newVideo);
					preparedVideoData = newVideo;
					newHDCount++;
				}
				else if (newVideo.isPreparingHDFailure()) {
					VideoInfoActivity.onGeneratingHDFailed(newVideo);
				}
			}
		}
		
		// replace the old list only here so that the loop above compares against the state BEFORE the update
		iVideolist = aNewList;
		
		try {
			if (deletedCount > 0) {
				// if some files were deleted / uploaded we need to remove them
				loadTracks();
			}
			refreshListView();
		} catch (Throwable aE) {
			aE.printStackTrace();
		    Toast.makeText(this,"handleNewVideosList() failure\n\n"+aE.toString(), Toast.LENGTH_LONG).show();
		}
	}
	
	private void setVideoNotification (Context aContext, boolean aShow, boolean aHD, VideoData aPreparedVideoData) {
		int icon = R.drawable.ic_notification_success;
		String tickerText = aContext.getString(R.string.StringVideoNotificationTitle);
		String contentTitle = aContext.getString(R.string.StringVideoNotificationTitle);
		String contentText =aHD ? aContext.getString(R.string.StringVideoNotificationMessageHD) : aContext.getString(R.string.StringVideoNotificationMessageFREE);
		int notificationId = 5;

		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager notificationManager = (NotificationManager) aContext.getSystemService(ns);
		if (null != notificationManager) {
			if (aShow) {
				long when = System.currentTimeMillis();
				Notification notification = new Notification(icon, tickerText, when);
				// Hide the notification after its selected
				notification.flags = Notification.FLAG_AUTO_CANCEL;
				
				notification.ledARGB = Color.RED;
				notification.ledOnMS = 300;
				notification.ledOffMS = 1000;
				notification.flags |= Notification.FLAG_SHOW_LIGHTS;
				notification.defaults |= Notification.DEFAULT_SOUND;
				
		        Context context = aContext.getApplicationContext();
		        Intent notificationIntent = new Intent(context, VideoInfoActivity.class);
		        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		        notificationIntent.putExtra("videoData", aPreparedVideoData);
		        PendingIntent contentIntent = PendingIntent.getActivity(aContext, 0, notificationIntent, 0);
		        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		        
				notificationManager.notify(notificationId, notification);
			}
			else {
				notificationManager.cancel(notificationId);
			}
		}
	}
	
	/**
	 * Parses the MyVideoList array of a server or cached reply as the user's own videos.
	 */
	public static ArrayList<VideoData> createVideosListFromJson(JSONObject aJsonData) throws Throwable {
		return createVideosListFromJson(aJsonData, "MyVideoList", false);
	}
	
	/**
	 * Reads the named array; a missing key throws a JSONException to the caller.
	 */
	public static ArrayList<VideoData> createVideosListFromJson(JSONObject aJsonData, String aArrayName, boolean aSampleVideos) throws Throwable {
	  	JSONArray array=aJsonData.getJSONArray(aArrayName);
	  	return createVideosListFromJson(array, aSampleVideos);
	}
	
	/**
	 * Builds a VideoData from each array element, filling track and site names from the loaded
	 * site data. Only entries whose free version is preparing, ready or failed are kept. A missing
	 * required key throws and aborts the whole list.
	 */
	public static ArrayList<VideoData> createVideosListFromJson(JSONArray aArray, boolean aSampleVideos) throws Throwable {
		ArrayList<VideoData> newList =new ArrayList<VideoData>();
		String time=null;
		JSONObject Entry;
		int i = 0;
		while(i < aArray.length()) {
			VideoData data = new VideoData();
			Entry = aArray.getJSONObject(i);
			data.Id = Entry.getString("Id");
			data.Name = Entry.getString("Name");
			data.Date = Entry.getString("Date");
			data.SiteId = Entry.getString("SiteId");
			data.TrackId = Entry.getString("TrackId");
			data.isSampleVideo = aSampleVideos;
			
			// enrich with data from currently loaded tracks
			TrackData trackData = AppData.getInstance().getTrack(data.SiteId, data.TrackId);
			if (null != trackData) {
				data.TrackName= trackData.trackName;
				data.TrackSymbol = trackData.trackSymbol;
			}
			SiteData siteData = AppData.getInstance().getSite(data.SiteId);
			if (null != siteData) {
				data.SiteName = siteData.siteName;
			}
			
			// These optional fields default to 0 and false when absent.
			data.VideoExpiration=Entry.optLong("VideoExpiration",0);
			data.isAboutToExpire=Entry.optBoolean("IsAboutToExpire",false);

			try {
				// Date is numeric text that Long.decode turns into DateMs. An empty or unparsable
				// value is only logged, and DateMs is left as it was.
				time = data.Date;
				if (time == null || time.length() == 0) {
					Log.e(TAG, "Unable to convert VideoData.getTime() to long !\nValue is -> " + time);
				}
				else {
					data.DateMs = Long.decode(time);
				}
			}
			catch (Throwable ex) {
				Log.e(TAG, "Unable to convert VideoData.getTime() time to long !\nValue is -> " + time, ex);
			}
							
			// Video URLs stay unset when the JSON value is null or missing.
			if (!Entry.isNull("FreeVideoUrl")) {
				data.FreeVideoUrl= Entry.getString("FreeVideoUrl");
			}
			if (!Entry.isNull("HDVideoUrl")) {
				data.HDVideoUrl= Entry.getString("HDVideoUrl");
			}
			data.FreeVideoStatus= Entry.getString("FreeVideoStatus");
			data.HDVideoStatus= Entry.getString("HDVideoStatus");
			data.MediumVideoUrl= Entry.getString("MediumVideoUrl");
			data.MediumVideoStatus= Entry.getString("MediumVideoStatus");
			data.MediumVideoErrorMsg= Entry.getString("MediumVideoErrorMsg");
			data.originalTimezone=Entry.getString("originalTimezone");
			data.timezoneLocale=Entry.getString("timezoneLocale");
			data.Duration = Entry.getString("Duration");
			// Duration arrives in seconds and is stored as millisecond text: 90 becomes 90000.
			if (null != data.Duration) {	
				long miliSec=Long.parseLong(data.Duration)*1000;
				data.Duration=String.valueOf(miliSec);
			}
			data.VideoPreviewImageUrl= Entry.getString("VideoPreviewImageUrl");
			
			data.isUnderFullDayGeneration= Entry.optBoolean("isUnderFullDayGeneration", false);
			
			if (data.isPreparingFree() || data.isFreeReady() || data.isPreparingFreeFailure()) { 
				// keep only videos whose free version is preparing, ready or failed
				newList.add(data);
			}
			i++;
		}
		return newList;
	}

	/**
	 * Caches the raw reply, pretty-printed with a three-space indent, so loadData can show videos
	 * before the next fetch. Failures are only logged.
	 */
	private void saveRecentVideosList(JSONObject aJsonObject) {
		try {
			String data = aJsonObject.toString(3);
			FileOutputStream fos = new FileOutputStream(MainActivity.sVideoDataFile);
			byte byteArray[] = data.getBytes();
			fos.write(byteArray);
			fos.close();
		}
		catch (Throwable ex) {
			Log.e(TAG, "Unable to save videos list !", ex);
		}
	}
	
	/**
	 * Reads the cache file back line by line. The line breaks are dropped, which JSON parsing
	 * tolerates. Returns null when there is no path, no file, or any read or parse error.
	 */
	private JSONObject loadRecentVideosList() {
		if (null != MainActivity.sVideoDataFile) {
			boolean fileExists = MainActivity.sVideoDataFile.exists();
			if (fileExists) {
				try {
					InputStream in = new FileInputStream(MainActivity.sVideoDataFile);
				    InputStreamReader isr = new InputStreamReader(in);
				    BufferedReader br = new BufferedReader(isr);
				    StringBuilder sb = new StringBuilder();
				    String data = "";
				    String line;
				    while ((line = br.readLine()) != null) {
	            		sb.append(line);    
	        		}
				    data = sb.toString();
	        		br.close();
	        		in.close();
	        		
					JSONObject aJsonObject = new JSONObject(data);
					return aJsonObject;
				}
				catch (Throwable ex) {
					Log.e(TAG, "Unable to load videos list !", ex);
				}
			}
		}
		return null;
	}

	/**
	 * After a server delete, the video is dropped locally at once and a fresh list is requested.
	 */
	@Override
	public void DeleteVideoEvents_onVideoDeleted(String aVideoId) {
		onVideoDeleted(aVideoId);
		refreshUserVideos();
		
	}
	/**
	 * Details are appended only when the app_loacle string resource is en; other locales see the
	 * message alone.
	 */
	@Override
	public void DeleteVideoEvents_showError(String aMessage, String aDetails) {
		InfoDialog dialog=new InfoDialog(this);

		if(getString(R.string.app_loacle).equals("en")){
			dialog.setMessage(aMessage+": "+aDetails);
		}else{
			dialog.setMessage(aMessage);
		}
		dialog.show();	
	}
	@Override
	public void DeleteVideoEvents_onLoading(boolean isLoading) {
		setLoadingState(isLoading);
	}
	
	/**
	 * Redraws the list twice, 500 ms and 1000 ms after a group expands.
	 */
	ExpandableListView.OnGroupExpandListener iOnGroupExpandListener = new ExpandableListView.OnGroupExpandListener() {
		@Override
		public void onGroupExpand(int aGroupPosition) {
			iListView.postDelayed(new Runnable() {	
				int times = 2;
				@Override
				public void run() {
					iListView.postInvalidate();
					times--;
					if (0 < times) {
						// make post animation invalidation since it seems the item is not painted on touch lift 
						iListView.postDelayed(this, 500);
					}
				}
			}, 500);

		}
	};

	private ExampleAdapter iAdapter;
	View progressBar;
	/**
	 * Starts a one-off video fetch outside the scheduler. Its reply is handled by
	 * onResponseJSONObject like the scheduled ones.
	 */
	public void refreshUserVideos() {
		GetMyVideosTask task = new GetMyVideosTask();
		task.execute();
	}
	/**
	 * Starts the recording service, without sound, only when the service is idle, site data is
	 * loaded and GPS is on. Missing site data shows an alert instead. GPS being off skips the
	 * start silently, and onGPSEnabled tries again later.
	 */
	private void startRecording() {
		boolean isRecordingServiceBusy = RecordingService.isBusy();
		
		if (!isRecordingServiceBusy) {
			if (!AppData.getInstance().isSitesDataAvailable()) {
				Utils.showAlert(this, getString(R.string.missing_data_title), getString(R.string.missing_data_message));
			}
			else {
				if (LocationUtils.isGPSEnabled(this)) {
					boolean sound = false;
					AppOperations.startRecordingService(this, sound);
				}
			}
		}
	}
	
	public void showExitDialog() {
		DrawerUtils.closeAppWithQuery(this);
	}

	private void openMenu() {
		Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Logs the failure and recomputes the top panel. Like the callbacks below, the panel reads its
	 * state from RecordingService, not from these arguments.
	 */
	public static void onStartRecordingServiceError(int aErrorCode, Throwable aEx) {
		Log.e(TAG, "Unable to start recordign service!", aEx);
		onUpdateTopPanel();
	}
	
	public static void onStartStopRecordingChanged(boolean aStarted) {
		onUpdateTopPanel();
	}
	
	public static void onRecordingServiceStateChanged(boolean sIsBusy) {
		onUpdateTopPanel();
	}

	public static void onGPSReciverTurnedOff(RecordingService aRecordingService) {
		onUpdateTopPanel();
	}

	public static void onGPSReciverTurnedOn(RecordingService aRecordingService) {
		onUpdateTopPanel();
	}
	
	public static void onDistanceChanged(int aDistanceFromTrackMeters) {
		onUpdateTopPanel();
	}
	
	public static void onTrackSelected() {
		onUpdateTopPanel();
	}
	
	/**
	 * Requests weather for the newly selected site, and refreshes the list and background. The
	 * list refresh matters when the user has no items, since sample videos come from the selected
	 * site.
	 */
	public static void onSiteSelected() {
		if (null != sInstance) {
			AppData.getInstance().requestSiteWeatherData(AppData.getInstance().getSelectedSite(), null);
			sInstance.refreshListView();
			Utils.setAppBackground(sInstance.findViewById(R.id.bgImage), true);
		}
	}
	
	/**
	 * A timer tick ends the current recording by timeout when the recording service is busy.
	 */
	public static void onTimer(Context aContext) {
		boolean isRecordingServiceBusy = RecordingService.isBusy();
		if (isRecordingServiceBusy) {
			AppOperations.timeoutCurrentRecording(aContext);
		}
	}

	/**
	 * When logged in and the uploader is idle, starts uploading the oldest recording that was not
	 * yet uploaded. At most one upload starts per call; returns whether one started.
	 */
	private boolean uploadPendingRecordings() {
		boolean uploadOccured = false;
		boolean isLoggedIn = UserDetails.isLoggedIn(this);
		
		if (isLoggedIn) {
			boolean isUploadServiceBusy = UploadingService.isBusy();
			if (!isUploadServiceBusy) {
				RecData data = getOldestRecording(true);
				if (null != data) {
					uploadOccured = true;
					AppOperations.startUploadingService(this, data.getInternalID());
				}
			}
		}
		return uploadOccured;
	}

	/**
	 * Picks the recording with the smallest getTimeMs, optionally skipping uploaded ones. Ties
	 * keep the earlier list entry, and an empty or fully filtered list yields null.
	 */
	private RecData getOldestRecording(boolean aOnlyRecordingThatWasNotUploaded) {
		RecData oldestRec = null;
		
		boolean listIsEmpty = iRecordings.isEmpty();
		
		if (!listIsEmpty) {
			long oldestRecTimeMs = Long.MAX_VALUE;
			for (RecData data : iRecordings) {
				boolean fitsRequestedSelection = true;
				if (aOnlyRecordingThatWasNotUploaded) {
					boolean alreadyBeenUploaded = data.isBeenUploaded();
					if (alreadyBeenUploaded) {
						fitsRequestedSelection = false;
					}
				}
				if (fitsRequestedSelection) {
					if (data.getTimeMs() < oldestRecTimeMs) { 
						oldestRec = data;
						oldestRecTimeMs = data.getTimeMs();
					}
				}
			}
		}
		
		return oldestRec;
	}
	/**
	 * Linear search by internal ID; a null ID or no match returns null.
	 */
	private RecData getRecordingViaId(String aRecId) {
		RecData data = null;
		
		if (null != aRecId) {
			for (RecData testedData : iRecordings) {
				if (testedData.getInternalID().equals(aRecId)) {
					data = testedData;
					break;
				}
			}
		}
		return data;
	}
	
	
	
	/**
	 * The list view again, held as a plain View for posting callbacks.
	 */
	private View view;
	private FrameLayout iHeaderView;
	private FrameLayout iFooterView;
	/**
	 * Footer height used while the header is at least partly open; set in initListView.
	 */
	private int iFooterMaxHeight;
	private AnimatedExpandableListView iListView;
	/**
	 * These flags make the footer height change only when the phase switches, not on every scroll
	 * event.
	 */
	boolean footerAtMax;
	boolean footerAtMin;
	
	private View headerLayout;
	/**
	 * Header heights read from resources. Their difference, headerMovmentSize, is how far the list
	 * scrolls while the header collapses.
	 */
	private float headerOpenedSize;
	private float headerClosedSize;
	private float headerMovmentSize;
	private float headerImageOpenedSize;
	private float headerImageClosedSize;
	private float headerImageOpenedTopMax;
	
	private ScrollView bgImageScroller;
	/**
	 * Measured in onViewsCreated, after layout has run, because sizes read before layout are zero.
	 */
	private float bgImageHeight;
	private float bgScrollerHeight;
	
	
	private View spotLayout;
	private ImageView imageAnimation;
	private View animationCenteredInfoParent;
	
	private View layoutWeather;
	private TextView lblWeatherTemparature;
	private ImageView imageWeatherIcon;
	
	private TextView lblSiteName;
	private TextView lblDayTimeTitle;

	private TextView lblName;
	
	private TextView lblAutoRecLabelBig;
	private TextView lblDistanceFromTrackBig;
	private View layoutNearestText;
	private TextView lblNearest;
	private TextView lblRecLabelBig;
	
	private View distanceInfoSmallLayout;
	private TextView lblDistanceFromTrackSmall;
	private TextView lblSpottedText;
	
	private View layoutEnableGPSBig;
	private View layoutEnableGPSSmall;
	/**
	 * Set when the user cancels the big enable-GPS panel, so the small one is used instead;
	 * onGPSDisabled resets it.
	 */
	private boolean iShowSmallEnableGPSLayout;

	private View layoutPoorConnection;
	private TextView lblPoorConnection;
	
	private View imagePoorConnection;
	/**
	 * Flags that the self-reposting runnables check on each tick; clearing one ends its loop.
	 */
	private boolean iGpsBlinkingStarted;
	private boolean iRecordingAnimationActive;

	/**
	 * True once the login dialog has ended in success or skip, or when the user was already logged
	 * in. onGPSEnabled starts recording only after that.
	 */
	private boolean iFinishedLoginState;



	RotateAnimation iRotateAnimation;
	/**
	 * Next frame of the recording animation, reset to 0 on each start.
	 */
	private int iRecordingAnimationFrameIndex;
	private boolean iRadarAnimationActive;
	
	/**
	 * Binds all panel views, reads the header dimensions, adds the spacer header and the resizable
	 * footer, and installs the scroll, expand and click listeners along with the adapter.
	 */
	private void initListView(){
	    Resources res = getResources(); 

		iListView=(AnimatedExpandableListView) getListView();
		view=iListView;

		headerLayout=findViewById(R.id.headerLayout);
		bgImageScroller=(ScrollView) findViewById(R.id.bgImageScroller);
		
		headerOpenedSize = res.getDimension(R.dimen.header_opened_size);
		headerClosedSize = res.getDimension(R.dimen.header_closed_size);

		// Example: an opened header of 300 px and a closed one of 100 px give 200 px of movement,
		// which is also the height of the spacer header.
		headerMovmentSize = headerOpenedSize - headerClosedSize;
		headerImageOpenedSize = res.getDimension(R.dimen.header_image_opened_size);
		headerImageClosedSize = res.getDimension(R.dimen.header_image_closed_size);
		headerImageOpenedTopMax = res.getDimension(R.dimen.header_image_opened_margin_top);
		
		spotLayout=findViewById(R.id.spotLayout);
		imageAnimation = (ImageView) findViewById(R.id.imageAnimation);
		animationCenteredInfoParent=findViewById(R.id.animationCenteredInfoParent);

		layoutWeather=findViewById(R.id.layoutWeather);
		lblWeatherTemparature = (TextView) findViewById(R.id.lblWeatherTemparature);
		imageWeatherIcon = (ImageView) findViewById(R.id.imageWeatherIcon);
		
		lblSiteName = (TextView) findViewById(R.id.lblSiteName);
		lblDayTimeTitle = (TextView) findViewById(R.id.lblDayTimeTitle);
		
		lblName = (TextView) findViewById(R.id.lblName);
		
		lblAutoRecLabelBig = (TextView) findViewById(R.id.lblAutoRecLabelBig);
		lblDistanceFromTrackBig = (TextView) findViewById(R.id.lblDistanceFromTrackBig);
		layoutNearestText = findViewById(R.id.layoutNearestText);
		lblNearest = (TextView) findViewById(R.id.lblNearest);
		lblRecLabelBig = (TextView) findViewById(R.id.lblRecLabelBig);
		
		distanceInfoSmallLayout=findViewById(R.id.distanceInfoSmallLayout);
		lblDistanceFromTrackSmall = (TextView) findViewById(R.id.lblDistanceFromTrackSmall);
		lblSpottedText = (TextView) findViewById(R.id.lblSpottedText);
		
		layoutEnableGPSBig = findViewById(R.id.layoutEnableGPSBig);
		layoutEnableGPSSmall = findViewById(R.id.layoutEnableGPSSmall);
		layoutPoorConnection = findViewById(R.id.layoutPoorConnection);
		lblPoorConnection = (TextView) findViewById(R.id.lblPoorConnection);
		imagePoorConnection = findViewById(R.id.imagePoorConnection);
		
		// init click handlers
		View btnEnableGPSSmall = findViewById(R.id.btnEnableGPSSmall);
		btnEnableGPSSmall.setOnClickListener(iOnClickEnableGPS);
		findViewById(R.id.btnEnableGPS).setOnClickListener(iOnClickEnableGPS);
		// Cancelling the big GPS prompt switches to the small one instead of hiding it.
		findViewById(R.id.btnCancelEnableGPS).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View aView) {
				iShowSmallEnableGPSLayout = true;
				showEnableGpsPanel();
			}
		});
		
		// init layout views
		iHeaderView = new FrameLayout(this);
		// The header row is an empty spacer of headerMovmentSize, so the first real row starts
		// below the fully opened panel, and scrolling that far closes the panel fully.
		iHeaderView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) headerMovmentSize));
		iListView.addHeaderView(iHeaderView, null,false);
		
		// footer height view stays empty, only height is altered
		// footer max height will be when header is opened and we are scrolled to the top
		float topOffscreen = Math.abs(getResources().getDimension(R.dimen.header_image_margin_top_offscreen));
		// Example: an opened header of 300 px and an offscreen margin of -40 px give a maximum
		// footer of 340 px.
		iFooterMaxHeight = (int) (headerOpenedSize + topOffscreen );
		iFooterView = new FrameLayout(this);
		iFooterView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
		iListView.addFooterView(iFooterView, null, false);
		
		
		iListView.setOverScrollMode(View.OVER_SCROLL_NEVER );
		
		
		iListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			private boolean iViewsCreated;
			private boolean iStartedToScroll;
			@Override
			public void onScrollStateChanged(AbsListView aView, int aScrollState) {
				if (SCROLL_STATE_IDLE != aScrollState) {
					iStartedToScroll = true;
				}
			}
			
			@Override
			public void onScroll(AbsListView aView, int aFirstVisibleItem,int aVisibleItemCount, int aTotalItemCount) {
				// Runs on each scroll and layout pass. It turns the spacer's offset into how far
				// the header is open, resizes the header through updatePanelLayout, and switches
				// the footer between its two heights.
				View c = iListView.getChildAt(0);
				if (null != c) {
					// The first call with a child present means layout is done, so the sizes read
					// in onViewsCreated are valid.
					if (!iViewsCreated) {
						iViewsCreated = true;
						onViewsCreated();
					}
					
					float ratio=1; //when equals to 1 the header is fully closed
					
					int currPos = iListView.getFirstVisiblePosition();
					if (currPos == 0) {
				    	// Example: 200 px of movement with the spacer's top at -50 px gives a
				    	// ratio of 0.25, so the header is 75 percent open. Any later first row
				    	// keeps the ratio at 1, fully closed.
				    	int y = - c.getTop();
				    	ratio = (float) y / headerMovmentSize;
				    	if (ratio>1) {
				    		ratio=1;
				    	}
					}
					
					updatePanelLayout(1-ratio);
					
					// The total count includes the spacer header and the footer, so the footer is
					// adjusted only when at least one real row exists.
					if (aTotalItemCount - 2 > 0) { // first item is listView.addHeaderView() second is  listView.addFooterView()
						// While the header is partly open, the footer takes its maximum height,
						// which gives the list room to scroll.
						if(ratio<1){
							if(!footerAtMax){
								footerAtMax = true;
								footerAtMin = false;
								iFooterView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, iFooterMaxHeight));
							}
						}
						else if(!footerAtMin){
							// With the header closed, the footer only fills what the rows leave
							// empty: a 1000 px list with 700 px of content gets a 300 px footer,
							// and content taller than the list gets 0. The second-to-last child is
							// taken as the last content row, the footer being last.
							View firstItem = iListView.getChildAt(0);
							View lastItem = iListView.getChildAt(iListView.getChildCount() - 2);
							if (null != firstItem && null != lastItem) {
		
								int contentHeight = lastItem.getBottom() - firstItem.getTop();
								int footerHeight = iListView.getHeight() - contentHeight;
		
								if (footerHeight < 0) {
									footerHeight = 0;
								}
								
								if(!footerAtMin){
									footerAtMin = true;
									footerAtMax = false;
									iFooterView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, footerHeight));
								}
							}
						}
					}
				}

			}
		});
		
		
		iAdapter = new ExampleAdapter();
		iListView.setAdapter(iAdapter);
		iListView.setOnGroupExpandListener(iOnGroupExpandListener);
		// Returning true consumes the click, so the list's own non-animated toggle does not also
		// run.
		iListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView aParent, View aV, int aGroupPosition, long aId) {
				if (iListView.isGroupExpanded(aGroupPosition)) {
					iListView.collapseGroupWithAnimation(aGroupPosition);
				} else {
					iListView.expandGroupWithAnimation(aGroupPosition);
				}
				return true;
			}
		});
	}
	
	/**
	 * Reads the sizes of the background image and its scroller once they are laid out, then does a
	 * first panel update.
	 */
	protected void onViewsCreated() {
		bgImageHeight = findViewById(R.id.bgImage).getHeight();
		bgScrollerHeight = findViewById(R.id.bgImageScroller).getHeight();
		
		updateTopPanel();
	}

	/**
	 * Lays out the header for aRatio from 0 (closed) to 1 (open). It scrolls the background,
	 * interpolates the header height and the spot image's size and top margin, fades the text, and
	 * scales the centre block between half and full size.
	 */
	private void updatePanelLayout(final float aRatio) {
	    // when ratio is 1 the header is open and visible, when it s 0 it is closed
		float bgScrollMovment = bgImageHeight - bgScrollerHeight;
	    // Example: a 1200 px image in an 800 px scroller can move 400 px. At ratio 0.5 it is
	    // scrolled 200 px; at ratio 1, not at all. The labels are shifted by -y so they move up
	    // with the image.
	    int y = (int) (bgScrollMovment - (aRatio * bgScrollMovment));
	    // Fades four times as fast as the ratio: ratio 0.9 gives alpha 0.6, and ratio 0.75 or less
	    // gives 0 or below.
	    final float fasterAlpha = 1 - (1 - aRatio)*4;
	    bgImageScroller.setScrollY(y);

	    headerLayout.getLayoutParams().height =  (int) (headerClosedSize + (headerMovmentSize)* aRatio);

		float imageSizeDiff = headerImageOpenedSize - headerImageClosedSize;
		float newSize = headerImageClosedSize + (aRatio * imageSizeDiff);
		imageAnimation.getLayoutParams().width = (int) newSize;
		imageAnimation.getLayoutParams().height = (int) newSize;

		float top = headerImageOpenedTopMax * aRatio;
		((RelativeLayout.LayoutParams) spotLayout.getLayoutParams()).topMargin = (int) top;
	
		lblSiteName.setAlpha(aRatio);
		lblSiteName.setTranslationY(-y);
		
		layoutWeather.setAlpha(aRatio);
		layoutWeather.setTranslationY(-y);
		

		lblDayTimeTitle.setAlpha(aRatio);
		lblDayTimeTitle.setTranslationY(-y);
		
		lblName.setAlpha(aRatio);
		lblName.setTranslationY(-y);
		
		lblAutoRecLabelBig.setAlpha(fasterAlpha);
		
		layoutNearestText.setAlpha(fasterAlpha);

		lblNearest.setAlpha(fasterAlpha);
		
		// Scale is 0.5 when closed and 1 when open, e.g. 0.75 at ratio 0.5.
		final float scale = 0.5F + 0.5F * aRatio;
		animationCenteredInfoParent.setScaleX(scale);
		animationCenteredInfoParent.setScaleY(scale);
		// The small distance readout fades in only in the last quarter of closing, and only in the
		// distance state: ratio 0.1 gives alpha 0.6.
		if (aRatio < 0.25) {
			if (TOP_PANEL_STATE_DISTANCE_FROM_TRACK == getPanelState()) {
				distanceInfoSmallLayout.setAlpha(1 - 4 * aRatio);
			}
			else {
				distanceInfoSmallLayout.setAlpha(0);
			}
		}
		else {
			distanceInfoSmallLayout.setAlpha(0);
		}
		
		lblRecLabelBig.post(new Runnable() {
			@Override
			public void run() {
				// do the scale and move at once to the postRunnable so it does not move to out of panel
				float parentTop = animationCenteredInfoParent.getTop();
				// The parent scales around its centre, so its visible bottom is its top plus half
				// its full height plus half its scaled height. A height of 200 at scale 0.5 puts
				// it 150 px below the top, and the label sits 10 px times the ratio below that.
				float h = animationCenteredInfoParent.getMeasuredHeight();
				float realH = h * (scale);
				float parentBottom = parentTop + ((h)/2+realH/2);
				float newTop = parentBottom + 10*aRatio;
				
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) lblRecLabelBig.getLayoutParams();
				lp.topMargin = (int) newTop;
				
				lblRecLabelBig.setScaleX(scale);
				lblRecLabelBig.setScaleY(scale);
				
				headerLayout.requestLayout();
			}
		});
		
		
	}
	
	public int getPanelState() {
		return iPanelState;
	}
	
	/**
	 * Layout changes happen only on an actual change of state, so repeated updates from the GPS
	 * poll and service callbacks do not restart animations.
	 */
	public void setPanelState(int aPanelState) {
		if (iPanelState != aPanelState) {
			iPanelState = aPanelState;
			changePanelState();
		}
	}
	/**
	 * Every change first stops all animations. PAUSE_ANIMATIONS then leaves the layout alone.
	 * Other states hide the GPS and connection panels and the site info, then show only what they
	 * need.
	 */
	private void changePanelState() {
		int state = getPanelState();
		
		stopAnimations();
		
		if (state != TOP_PANEL_STATE_PAUSE_ANIMATIONS) { // pause animation and loading have same animations, so don't change any layout
			
			layoutEnableGPSBig.setVisibility(View.GONE);
			layoutEnableGPSSmall.setVisibility(View.GONE);
			layoutPoorConnection.setVisibility(View.GONE);
			lblSiteName.setVisibility(View.INVISIBLE);
			layoutWeather.setVisibility(View.INVISIBLE);
			
			switch (state) {
			// States without a nearby track hide the spot and all distance and recording labels.
			case TOP_PANEL_STATE_NOT_ACTIVE:
			case TOP_PANEL_STATE_GPS_OFF:
			case TOP_PANEL_STATE_WAITING_FOR_GPS:
			case TOP_PANEL_STATE_POOR_GPS:
				spotLayout.setVisibility(View.GONE);
				lblAutoRecLabelBig.setVisibility(View.GONE);
				layoutNearestText.setVisibility(View.GONE);
				lblNearest.setVisibility(View.GONE);
				lblRecLabelBig.setVisibility(View.GONE);
				distanceInfoSmallLayout.setVisibility(View.GONE);
				
				if (TOP_PANEL_STATE_GPS_OFF == state) {
					showEnableGpsPanel();
				}
				else if (TOP_PANEL_STATE_POOR_GPS == state || TOP_PANEL_STATE_WAITING_FOR_GPS == state) {
					layoutPoorConnection.setVisibility(View.VISIBLE);
					if (TOP_PANEL_STATE_WAITING_FOR_GPS == state) {
						lblPoorConnection.setText(R.string.top_panel_lbl_waiting_for_gps_connection);
						startGPSBlinking();
					}
					else {
						lblPoorConnection.setText(R.string.top_panel_lbl_poor_connection);
					}
				}
				break;

			case TOP_PANEL_STATE_DISTANCE_FROM_TRACK:
				layoutWeather.setVisibility(View.VISIBLE);
				lblSiteName.setVisibility(View.VISIBLE);
				spotLayout.setVisibility(View.VISIBLE);
				lblAutoRecLabelBig.setVisibility(View.VISIBLE);
				layoutNearestText.setVisibility(View.VISIBLE);
				lblNearest.setVisibility(View.VISIBLE);
				lblRecLabelBig.setVisibility(View.GONE);
				distanceInfoSmallLayout.setVisibility(View.VISIBLE);
				startRadarAnim(imageAnimation);
				break;

			case TOP_PANEL_STATE_RECORDING:
				layoutWeather.setVisibility(View.VISIBLE);
				lblSiteName.setVisibility(View.VISIBLE);
				spotLayout.setVisibility(View.VISIBLE);
				lblAutoRecLabelBig.setVisibility(View.GONE);
				layoutNearestText.setVisibility(View.GONE);
				lblNearest.setVisibility(View.GONE);
				lblRecLabelBig.setVisibility(View.VISIBLE);
				distanceInfoSmallLayout.setVisibility(View.GONE);
				startRecordingAnimation(imageAnimation);
				break;
			}

			

			
			iAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Toggles the poor-connection icon every second while the flag stays set. The tick after
	 * stopGPSBlinking leaves the icon visible and stops reposting. Calling this again while
	 * blinking does nothing.
	 */
	private void startGPSBlinking() {
		if (!iGpsBlinkingStarted) {
			iGpsBlinkingStarted = true;
			imagePoorConnection.post(new Runnable() {
				@Override
				public void run() {
					if (!iGpsBlinkingStarted) {
						imagePoorConnection.setVisibility(View.VISIBLE);
					}
					else {
						imagePoorConnection.setVisibility(imagePoorConnection.getVisibility() == View.VISIBLE ? View.INVISIBLE
								: View.VISIBLE);
						imagePoorConnection.postDelayed(this, GPS_BLINKING_INTERVAL);
					}
				}
			});
		}
	}

	private void stopGPSBlinking() {
		iGpsBlinkingStarted = false;
	}

	private void showEnableGpsPanel() {
		if (iShowSmallEnableGPSLayout) {
			layoutEnableGPSBig.setVisibility(View.GONE);
			layoutEnableGPSSmall.setVisibility(View.VISIBLE);
		}
		else {
			layoutEnableGPSSmall.setVisibility(View.GONE);
			layoutEnableGPSBig.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Turns the radar image 10 degrees every 30 ms, from 360 down to 0 and back to 360, about 1.1
	 * s per turn, until the flag clears.
	 */
	private void startRadarAnim(final ImageView aImage) {
		if (!iRadarAnimationActive) {
			iRadarAnimationActive = true;
			aImage.setImageResource(R.drawable.radarbig);

			aImage.post(new Runnable() {
				private float iRotationDgree = 360;
				private float iRotationDgreeStep = 10;
				private static final int DELAY = 30;

				@Override
				public void run() {
					if (iRadarAnimationActive) {
						aImage.setRotation(iRotationDgree);
						iRotationDgree -= iRotationDgreeStep;
						if (iRotationDgree < 0) {
							iRotationDgree = 360;
						}
						aImage.postDelayed(this, DELAY);
					}
				}
			});
		}
	}
	
	/**
	 * Cycles through 20 frames at 250 ms each, a five-second loop, until stopAnimations clears the
	 * flag.
	 */
	private synchronized void startRecordingAnimation(final ImageView aImage) {
		if (!iRecordingAnimationActive) {
			iRecordingAnimationFrameIndex = 0;
			iRecordingAnimationActive = true;
			final int[] res = {R.drawable.animation_spotted0001,R.drawable.animation_spotted0002,R.drawable.animation_spotted0003,R.drawable.animation_spotted0004,R.drawable.animation_spotted0005,R.drawable.animation_spotted0006,R.drawable.animation_spotted0007,R.drawable.animation_spotted0008,R.drawable.animation_spotted0009,R.drawable.animation_spotted0010,R.drawable.animation_spotted0011,R.drawable.animation_spotted0012,R.drawable.animation_spotted0013,R.drawable.animation_spotted0014,R.drawable.animation_spotted0015,R.drawable.animation_spotted0016,R.drawable.animation_spotted0017,R.drawable.animation_spotted0018,R.drawable.animation_spotted0019,R.drawable.animation_spotted0020};
			aImage.post(new Runnable() {
				private static final int DELAY = 250;
				@Override
				public void run() {
					if (iRecordingAnimationActive) {
						aImage.setImageResource(res[iRecordingAnimationFrameIndex]);
						iRecordingAnimationFrameIndex = (iRecordingAnimationFrameIndex + 1) % res.length;
						aImage.postDelayed(this, DELAY);
					}
				}
			});
		}
	}
	
	/**
	 * Only clears flags; each running loop notices on its next tick and stops posting.
	 */
	private synchronized void stopAnimations() {
		iRecordingAnimationActive = false;
		iRadarAnimationActive = false;
		stopGPSBlinking();
	}

	/**
	 * Static bridge that lets service callbacks update the panel of a live instance; without one,
	 * it does nothing.
	 */
	private static void onUpdateTopPanel() {
		if (null != sInstance) {
			sInstance.updateTopPanel();
		}
	}
	
	/**
	 * Picks the panel state in priority order: GPS off; service idle; waiting for satellites (poor
	 * if some location updates arrived, waiting if none); near a track but not recording;
	 * recording. Name, greeting, site and weather text are refreshed first, on every call.
	 */
	private void updateTopPanel() {
		updatePanelBasicInfo ();
		
		if (!LocationUtils.isGPSEnabled(this)) {
			setPanelState(TOP_PANEL_STATE_GPS_OFF);
		}
		else if (!RecordingService.isBusy()) {
			setPanelState(TOP_PANEL_STATE_NOT_ACTIVE);
		}
		else if (RecordingService.getWaitingForSatelliteReception()) {
			if (RecordingService.getLocationUpdateCount()> 0) {
				setPanelState(TOP_PANEL_STATE_POOR_GPS);
			}
			else {
				setPanelState(TOP_PANEL_STATE_WAITING_FOR_GPS);
			}
		}
		else if (!RecordingService.isRecording()) {
			setPanelState(TOP_PANEL_STATE_DISTANCE_FROM_TRACK);
			// Runs after setPanelState because the state change shows the nearest texts, and this
			// may then hide them when no distance is known.
			updateDistancePanel();
		}
		else {
			setPanelState(TOP_PANEL_STATE_RECORDING);
			updateRecordingPanel();
		}
	}
	
	/**
	 * Uses the guest label when logged out, and takes site and track from the recording service's
	 * selection. The weather views are hidden first and shown only when cached weather exists for
	 * the site.
	 */
	private void updatePanelBasicInfo() {
		String userName;
		if (AppData.getInstance().isUserLoggedIn(this)) {
			userName= AppData.getInstance().getNameOfUser(this);
		}
		else {
			userName= getString(R.string.guest);
		}
		lblName.setText(userName);
		
		lblDayTimeTitle.setText(getTimeInDay() + ",");
		
		SiteData site = RecordingService.getSelectedSite();
		lblSiteName.setText(site != null ? site.siteName:"");
		
		TrackData track = RecordingService.getSelectedTrack();
		lblSpottedText.setText(track != null ? track.trackSymbol: "");
		
		//we first set to invisible, then if it is needed we will setVisible later
		lblWeatherTemparature.setVisibility(View.INVISIBLE);
		imageWeatherIcon.setVisibility(View.INVISIBLE);
		if (null != site) {
			WeatherData weatherData = AppData.getInstance().getSiteWeatherData(site);
			if (null != weatherData) {
				setWeatherData(weatherData);
			}
		}
	}
	
	private void setWeatherData(WeatherData aWeatherData) {
		lblWeatherTemparature.setVisibility(View.VISIBLE);
		lblWeatherTemparature.setText(aWeatherData.temparature + "°");
		
		// Icon numbers are padded to two digits: 7 becomes 07, so the drawable looked up is
		// weather07. A missing drawable hides the icon.
		String num = "" + aWeatherData.iconNum;
		if (num.length() == 1) {
			num = "0" + num;
		}
		
		int iconResId = getResId("weather" + num, R.drawable.class);
		if (-1 != iconResId) {
			imageWeatherIcon.setVisibility(View.VISIBLE);
			imageWeatherIcon.setBackgroundResource(iconResId);
		}
		else {
			imageWeatherIcon.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Looks up a static int field by name in a resource class through reflection. Any failure, an
	 * unknown name included, returns -1.
	 */
	public static int getResId(String resName, Class<?> c) {
	    try {
	        Field idField = c.getDeclaredField(resName);
	        return idField.getInt(idField);
	    } catch (Exception e) {
	        e.printStackTrace();
	        return -1;
	    } 
	}
	
	/**
	 * A distance of 0 or less hides the nearest texts and the small readout, and leaves the old
	 * distance text in place.
	 */
	private void updateDistancePanel() {
		int num = RecordingService.getDistanceFromTrack();
		layoutNearestText.setVisibility(num > 0 ? View.VISIBLE:View.INVISIBLE);
		lblNearest.setVisibility(num > 0 ? View.VISIBLE: View.INVISIBLE);
		lblDistanceFromTrackSmall.setVisibility(num > 0 ? View.VISIBLE: View.INVISIBLE);
		
		if (num > 0) {
			String distance = Utils.getDistanceFromTrackStringOnlyNumbers(this, num, true);
			lblDistanceFromTrackBig.setText(distance);
			lblDistanceFromTrackSmall.setText(distance);
		}
	}

	
	private void updateRecordingPanel() {
	}
	
	/**
	 * Hours 0-11 give morning, 12-15 afternoon, 16-20 evening and 21-23 night; hour 14 gives
	 * afternoon.
	 */
	private String getTimeInDay() {
		int hours = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		return hours >= 0 && hours < 12 ? getString(R.string.lbl_morning) : (hours >= 12 && hours < 16 ? getString(R.string.lbl_afternoon) : (hours >= 16 && hours < 21 ? getString(R.string.lbl_evening) : getString(R.string.lbl_night)));
	}

	/**
	 * Fetches the user's videos with the stored ticket. HTTP errors go to an
	 * UnauthorizedTicketHandler that is given this task.
	 */
	class GetMyVideosTask extends HttpToJsonTask implements HttpTaskCreator {

		public GetMyVideosTask() {
			String URL = "https://app.clipserver.example/GetMyVideos?ticket=<ticket>";
			URL = URL.replace("<ticket>", UserDetails.loadUserTicket(MyRecordingsListActivity.this));
			Url = URL;
			setHttpErrorHandler(new UnauthorizedTicketHandler(MyRecordingsListActivity.this, this));
		}

		/**
		 * Returns a new task built the same way; the error handler receives this object as its
		 * creator.
		 */
		@Override
		public HttpAsyncTask createTask() {
			HttpAsyncTask task = new MyRecordingsListActivity.GetMyVideosTask();
			return task;
		}
		
		@Override
		protected void onResponseJSONObject(JSONObject aJsonObject) throws Throwable {
			// A reply that arrives after the activity is gone is dropped. Otherwise the reply is
			// parsed before it is cached, so one that fails to parse is not saved. It is then
			// merged, and a pending upload is started if there is one.
			if (null != sInstance) {
				ArrayList<VideoData> newVideos = MyRecordingsListActivity.createVideosListFromJson(aJsonObject);
				saveRecentVideosList(aJsonObject);
				handleNewVideosList(newVideos);
				uploadPendingRecordings();
			}
		}
		
		@Override
		protected void onLoading(boolean aLoading) {
			super.onLoading(aLoading);
		}
	}

	/**
	 * Adapter over iGroupItems. Group rows show the date and site; child rows show two tiles side
	 * by side.
	 */
	private class ExampleAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {

		@Override
		public ChildItem getChild(int groupPosition, int childPosition) {
			return iGroupItems.get(groupPosition).items.get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public View getRealChildView(int aGroupPosition, int aChildPosition, boolean aIsLastChild, View aConvertView, ViewGroup aParent) {
			// Recycled rows keep their listeners, which are shared and read the bound item from
			// view tags. So only newly inflated rows get setClickListeners, and every bind updates
			// the tags.
			View v=aConvertView;
			View frameLeft;
			View frameRight;
			if(v==null){
				v = iInflater.inflate(R.layout.video_duel_item_container, null);
				frameLeft = v.findViewById(R.id.videoLeftFrame);
				frameRight = v.findViewById(R.id.videoRightFrame);
				setClickListeners(frameLeft);
				setClickListeners(frameRight);
			}
			else{
				frameLeft = v.findViewById(R.id.videoLeftFrame);
				frameRight = v.findViewById(R.id.videoRightFrame);
			}
			
			
			ChildItem item=getChild(aGroupPosition, aChildPosition);
			setClickDataTags(frameLeft, item.left);
			if(item.left instanceof RecData){
				setRecDataItem(frameLeft, (RecData)item.left);
			}
			else{
				setVideoDataItem(frameLeft, (VideoData)item.left);
			}
			
			boolean hasRightItem=item.right!=null;
			// An odd last entry leaves the right tile INVISIBLE, which keeps its layout space.
			frameRight.setVisibility(hasRightItem? View.VISIBLE:View.INVISIBLE);
			if(hasRightItem){
				setClickDataTags(frameRight, item.right);
				if(item.right instanceof RecData){
					setRecDataItem(frameRight, (RecData)item.right);
				}
				else{
					setVideoDataItem(frameRight, (VideoData)item.right);
				}
			}
			
			return v;
		}
		
		/**
		 * Chooses the tile mode for a local recording: a login prompt for guests, upload failed
		 * with or without internet, or preparing preview otherwise.
		 */
		private void setRecDataItem(View aItem, RecData aData){
			if(!UserDetails.isLoggedIn(MyRecordingsListActivity.this)){
				setItemMode_Login(aItem);
			}
			else if(aData.getUploadFailed()){
				boolean noInternet=!Utils.isOnline(getContext());
				if(noInternet){
					setItemMode_UploadFailedNoInternet(aItem);
				}
				else{
					setItemMode_UploadFailed(aItem);
				}
			}
			else{
				setItemMode_PreparingPreview(aItem);		
			}
			
			TextView lblVideoTrack = (TextView) aItem.findViewById(R.id.lblVideoTrack);
			lblVideoTrack.setText(aData.getTrackSymbol());
			TextView lblVideoName = (TextView) aItem.findViewById(R.id.lblVideoName);
			lblVideoName.setText(aData.getName());
			TextView lblVideoDuration = (TextView) aItem.findViewById(R.id.lblVideoDuration);
			lblVideoDuration.setText("");
			
			TextView lblVideosDate = (TextView) aItem.findViewById(R.id.lblVideoTime);
			lblVideosDate.setText(aData.formatDate("HH:mm"));
			
			aItem.setSoundEffectsEnabled(false); // no click effect because item is not clickable
		}
		/**
		 * HD states are checked first, so an HD-ready video shows as HD even though its free
		 * version is also ready.
		 */
		private void setVideoDataItem(View aItem, VideoData aData){

			boolean showDefaultVideorInfo=false;
			
			if(aData.representFirstMovie){
				setItemMode_FirstMovie(aItem);
				
			}
			else{
				if(aData.isHDReady()){
					setItemMode_HDReady(aItem);
				}
				else if(aData.isPreparingHDFailure()){
					setItemMode_PreparingVideoFailureHD(aItem);
					showDefaultVideorInfo=true;
				}
				else if(aData.isPreparingHD()){
					setItemMode_PreparingHD(aItem);
				}
				
				else if(aData.isFreeReady()){
					setItemMode_PreviewReady(aItem);
				}
				else if(aData.isPreparingFreeFailure()){
					setItemMode_PreparingVideoFailure(aItem);
					showDefaultVideorInfo=true;
				}
				else if(aData.isPreparingFree()){
					setItemMode_PreparingPreview(aItem);		
				}

				TextView lblVideoTrack = (TextView) aItem.findViewById(R.id.lblVideoTrack);
				lblVideoTrack.setText(aData.getTrackSymbol());
				TextView lblVideoName = (TextView) aItem.findViewById(R.id.lblVideoName);
				TextView lblVideosDate = (TextView) aItem.findViewById(R.id.lblVideoTime);
				TextView lblVideoDuration = (TextView) aItem.findViewById(R.id.lblVideoDuration);
				TextView lblVideoExperaionDate=(TextView) aItem.findViewById(R.id.lblVideoExperaionDate);
				View imageExpires=aItem.findViewById(R.id.imageExpires);
				View imageSample=aItem.findViewById(R.id.imageSample);

				lblVideoName.setText(aData.Name);
				// The time is shown in the recording's original time zone and locale, not the
				// device's.
				SimpleDateFormat df=new SimpleDateFormat("HH:mm", new Locale(aData.timezoneLocale));
				df.setTimeZone(TimeZone.getTimeZone(aData.originalTimezone));
				lblVideosDate.setText(df.format(new Date(aData.getTime())));

				
				lblVideoDuration.setText(aData.getDurationAsLong()>0 ? aData.getDuration() : "");
				String expired=getString(R.string.expired_label_in_item);
				lblVideoExperaionDate.setText(expired+" "+aData.getVideoExperationAsDateString());
				boolean showExpires=aData.isAboutToExpire;
				imageExpires.setVisibility(showExpires ? View.VISIBLE : View.GONE);
				
				boolean isSample=aData.isSampleVideo;
				imageSample.setVisibility(isSample ? View.VISIBLE : View.GONE);
				
				// No preview image is shown in failure modes or without a preview URL. Picasso
				// loads the image asynchronously into the tile.
				boolean showPreviewImage = (!showDefaultVideorInfo && Utils.hasContent(aData.VideoPreviewImageUrl));
				
				
				ImageView imageVideoPreview = (ImageView) aItem.findViewById(R.id.imageVideoPreview);
				ImageView imageVideoPreviewMask = (ImageView) aItem.findViewById(R.id.imageVideoPreviewMask);
				imageVideoPreview.setVisibility(showPreviewImage? View.VISIBLE:View.GONE);
				imageVideoPreviewMask.setVisibility(showPreviewImage? View.VISIBLE:View.GONE);
				
				if(showPreviewImage){
					Picasso.with(getContext())
					.load(aData.VideoPreviewImageUrl)
					.into(imageVideoPreview);
				}
				aItem.setSoundEffectsEnabled(aItem.findViewById(R.id.btnPlayVideo).getVisibility() == View.VISIBLE); // no click effect when the play button is hidden
				
				if(showDefaultVideorInfo){
					int stringResId = R.string.thumbs_lbl_generate_video_falure_unknown;
					int status = 0;
					if (aData.isPreparingFreeFailure()) {
						status = aData.getFreeStatus();
					}
					else if (aData.isPreparingHDFailure()) {
						status = aData.getHDStatus();
					}
					// Status 4 selects the system-error text and 3 the poor-GPS-recording text;
					// any other value keeps the unknown-failure text. The free failure is checked
					// before the HD one.
					if (status == 4) {
						stringResId = R.string.thumbs_lbl_generate_video_falure_system_error;
					}
					else if (status == 3) {
						stringResId = R.string.thumbs_lbl_generate_video_falure_poor_gps_recording;
					}
					
					TextView textView = (TextView) aItem.findViewById(R.id.lblVideoGenerationFailure);
					textView.setText(stringResId);
				}
			}
		}
		

		@Override
		public int getRealChildrenCount(int groupPosition) {
			return iGroupItems.get(groupPosition).items.size();
		}

		@Override
		public GroupItem getGroup(int groupPosition) {
			return iGroupItems.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return iGroupItems.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
				ViewGroup parent) {
			GroupItem item = getGroup(groupPosition);
			
			GroupHolder holder;
			// Holder pattern: the views are found once per inflated row and kept in its tag.
			if (convertView == null) {
				holder = new GroupHolder();
				convertView = iInflater.inflate(R.layout.item_group, parent, false);
				holder.lblVideosDate = (TextView) convertView.findViewById(R.id.lblVideosDate);
				holder.lblVideosTitle = (TextView) convertView.findViewById(R.id.lblVideosTitle);
				holder.btnCreateFullDayHD = convertView.findViewById(R.id.btnCreateFullDayHD);
				holder.lblCreatingFullDayHD = convertView.findViewById(R.id.lblCreatingFullDayHD);
				holder.btnCreateFullDayHD.setOnClickListener(iOnCreateFullDayHDClickListener); 
				convertView.setTag(holder);
			} else {
				holder = (GroupHolder) convertView.getTag();
			}
			holder.lblVideosDate.setText(item.date);
			holder.lblVideosTitle.setText(item.title);
			// The group itself becomes the button's tag, which iOnCreateFullDayHDClickListener
			// reads.
			holder.btnCreateFullDayHD.setTag(item);
			holder.btnCreateFullDayHD.setVisibility(item.canRequestFullDayHDCreation && !item.isUnderFullDayGeneration ? View.VISIBLE : View.GONE);
			holder.lblCreatingFullDayHD.setVisibility(View.GONE);
			
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}
	
	private static class GroupHolder {
		TextView lblVideosDate;
		TextView lblVideosTitle;
		View btnCreateFullDayHD;
		public View lblCreatingFullDayHD;
	}

	@SuppressWarnings("unused")
	private static class ChildHolder {
		TextView title;
		TextView hint;
	}

	/**
	 * One row of two tiles. left is always set by prepareItems; right is null when the group has
	 * an odd count.
	 */
	private static class ChildItem {
		public Object left;
		public Object right;
	}

	/**
	 * Header data for one day at one site. data holds the group's first entry and its site ID, for
	 * full-day HD requests.
	 */
	private static class GroupItem {
		public boolean isUnderFullDayGeneration;
		public boolean canRequestFullDayHDCreation;
		public DayData data;
		String title;
		String date;
		List<ChildItem> items = new ArrayList<ChildItem>();
	}
	
	/**
	 * Every optional tile view that hideAllViews resets before a mode shows its own subset.
	 */
	int[] viewsIds=new int[]{
			R.id.imageVideoPreview,
			R.id.lblVideoName,
			R.id.lblVideoTime,
			R.id.lblVideoDuration,
			R.id.imageVideoHDReady,
			R.id.btnCreateHD,
			R.id.btnPlayVideo,
			R.id.imagePreparingPreviewAnimation,
			R.id.layoutPreparingPreview,
			R.id.imagePreparingHDAnimation,
			R.id.layoutPreparingHD,
			R.id.layoutUploadingFailed, 
			R.id.layoutUploadingFailedNoInternet, 
			R.id.layoutLogin,
			R.id.layoutVideoGenerationFailure,
			R.id.layoutVideoGenerationFailureHD,
			R.id.layoutFirstMovie,
			R.id.imageVideoPreviewMask,
			R.id.experation_layout,
			R.id.blueFrame,
			R.id.imageExpires,
			R.id.imageSample,
			

	};
	/**
	 * Text views that showVideoInfo makes visible and recolours.
	 */
	int[] textViewsIds=new int[]{
			R.id.lblVideoName,
			R.id.lblVideoTime,
			R.id.lblVideoDuration,
	};
	
	/**
	 * Serves both the play button and the whole tile. A tap on the tile opens the video only while
	 * its play button is on screen.
	 */
	View.OnClickListener iItemOnPlayVideo = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showClickToast("OnPlayVideo");
			if(v.getId()==R.id.btnPlayVideo ||v.findViewById(R.id.btnPlayVideo).isShown()){
				showVideoInfo(v.getTag());
			}
			
		}
	};
	/**
	 * Opens the same info screen as play, for the tapped item.
	 */
	View.OnClickListener iItemOnCreateHD = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showClickToast("onCreateHD");
			showVideoInfo(v.getTag());
		}
	};
	/**
	 * After login, uploads the tapped recording if the uploader is idle; failure and skip do
	 * nothing.
	 */
	View.OnClickListener iItemOnLogin = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			showClickToast("OnLogin");
			openLogin(new LoginEvents(){

				@Override
				public void onLoginSuccess() {
					if (UserDetails.isLoggedIn(getContext()) && !UploadingService.isBusy()) {
						RecData data = (RecData) v.getTag();
						AppOperations.startUploadingService(getContext(), data.getInternalID());
					}
				}

				@Override
				public void onLoginFailure() {
					
				}

				@Override
				public void onLoginSkipped() {
					
				}
				
			}, false);
		}
	};
	
	View.OnClickListener iItemOnContactUs = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			showClickToast("OnContactUs");
			DrawerUtils.openContactUs(getContext());
		}
	};
	
	
	/**
	 * The delete button deletes at once, without the confirmation that a long press asks for.
	 */
	View.OnClickListener iItemOnDeleteVideo = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showClickToast("OnDelete");
			deleteItem(v.getTag());
		}
	};
	
	/**
	 * A retry is ignored while another upload is running.
	 */
	View.OnClickListener iItemOnRetryUpload = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showClickToast("OnRetryUpload");
			if (!UploadingService.isBusy()) {
				RecData data = (RecData) v.getTag();
				AppOperations.startUploadingService(getContext(), data.getInternalID());

			}
		}
	};
	
	/**
	 * Attached once per inflated tile; the handlers find their item through the tags that
	 * setClickDataTags sets.
	 */
	private void setClickListeners(View aItem) {
		aItem.findViewById(R.id.btnPlayVideo).setOnClickListener(iItemOnPlayVideo);
		aItem.findViewById(R.id.btnCreateHD).setOnClickListener(iItemOnCreateHD);
		aItem.findViewById(R.id.layoutUploadingFailed).setOnClickListener(iItemOnRetryUpload);		
		aItem.findViewById(R.id.layoutLogin).setOnClickListener(iItemOnLogin);
		aItem.findViewById(R.id.btnDeleteVideo).setOnClickListener(iItemOnDeleteVideo);
		aItem.findViewById(R.id.btnContactUs).setOnClickListener(iItemOnContactUs);

		aItem.setOnClickListener(iItemOnPlayVideo);
		aItem.setOnLongClickListener(iOnItemLongClick);
	}
	/**
	 * Sets the bound item on each clickable part and on the tile itself, on every bind. The
	 * no-internet layout gets a tag but no listener.
	 */
	private void setClickDataTags(View aItem, Object aData) {
		aItem.findViewById(R.id.btnPlayVideo).setTag(aData);
		aItem.findViewById(R.id.btnCreateHD).setTag(aData);
		aItem.findViewById(R.id.layoutUploadingFailed).setTag(aData);
		aItem.findViewById(R.id.layoutUploadingFailedNoInternet).setTag(aData);
		aItem.findViewById(R.id.layoutLogin).setTag(aData);
		aItem.findViewById(R.id.btnDeleteVideo).setTag(aData);
		aItem.setTag(aData);
	}


	
	/**
	 * Each setItemMode method first resets the tile with hideAllViews, then shows its own views.
	 * The flag passed to showVideoInfo picks dark text on plain frames and light text over a
	 * preview image.
	 */
	private void setItemMode_PreparingPreview(View aItem){
		hideAllViews(aItem);
		startAnim(aItem.findViewById(R.id.imagePreparingPreviewAnimation));
		aItem.findViewById(R.id.layoutPreparingPreview).setVisibility(View.VISIBLE);
		showVideoInfo(aItem, true);
	}

	private void setItemMode_PreparingVideoFailure(View aItem){
		hideAllViews(aItem);
		aItem.findViewById(R.id.layoutVideoGenerationFailure).setVisibility(View.VISIBLE);
		aItem.findViewById(R.id.blueFrame).setVisibility(View.VISIBLE);
		showVideoInfo(aItem, true);
	}
	private void setItemMode_PreparingVideoFailureHD(View aItem){
		hideAllViews(aItem);
		aItem.findViewById(R.id.layoutVideoGenerationFailureHD).setVisibility(View.VISIBLE);
		aItem.findViewById(R.id.blueFrame).setVisibility(View.VISIBLE);
		showVideoInfo(aItem, true);
	}
	private void setItemMode_PreparingHD(View aItem){
		hideAllViews(aItem);
		aItem.findViewById(R.id.imageVideoPreview).setVisibility(View.VISIBLE);
		aItem.findViewById(R.id.imageVideoPreviewMask).setVisibility(View.VISIBLE);
		startAnim(aItem.findViewById(R.id.imagePreparingHDAnimation));
		aItem.findViewById(R.id.layoutPreparingHD).setVisibility(View.VISIBLE);
		aItem.findViewById(R.id.experation_layout).setVisibility(View.VISIBLE);
		showVideoInfo(aItem, false);
	}
	private void setItemMode_PreviewReady(View aItem){
		hideAllViews(aItem);
		aItem.findViewById(R.id.imageVideoPreview).setVisibility(View.VISIBLE);
		aItem.findViewById(R.id.imageVideoPreviewMask).setVisibility(View.VISIBLE);
		aItem.findViewById(R.id.btnPlayVideo).setVisibility(View.VISIBLE);
		aItem.findViewById(R.id.btnCreateHD).setVisibility(View.VISIBLE);
		aItem.findViewById(R.id.experation_layout).setVisibility(View.VISIBLE);
		showVideoInfo(aItem, false);
	}

	private void setItemMode_HDReady(View aItem){
		hideAllViews(aItem);
		aItem.findViewById(R.id.imageVideoPreview).setVisibility(View.VISIBLE);
		aItem.findViewById(R.id.imageVideoPreviewMask).setVisibility(View.VISIBLE);
		aItem.findViewById(R.id.btnPlayVideo).setVisibility(View.VISIBLE);
		aItem.findViewById(R.id.imageVideoHDReady).setVisibility(View.VISIBLE);
		showVideoInfo(aItem, false);
	}
	private void setItemMode_UploadFailed(View aItem){
		hideAllViews(aItem);
		aItem.findViewById(R.id.layoutUploadingFailed).setVisibility(View.VISIBLE);
		aItem.findViewById(R.id.blueFrame).setVisibility(View.VISIBLE);
		showVideoInfo(aItem, true);
	}
	private void setItemMode_UploadFailedNoInternet(View aItem){
		hideAllViews(aItem);
		aItem.findViewById(R.id.layoutUploadingFailedNoInternet).setVisibility(View.VISIBLE);
		aItem.findViewById(R.id.blueFrame).setVisibility(View.VISIBLE);
		showVideoInfo(aItem, true);
	}
	/**
	 * The placeholder tile shows no track circle and no text lines.
	 */
	private void setItemMode_FirstMovie(View aItem){
		hideAllViews(aItem);
		aItem.findViewById(R.id.layoutFirstMovie).setVisibility(View.VISIBLE);
		aItem.findViewById(R.id.blueFrame).setVisibility(View.VISIBLE);
		aItem.findViewById(R.id.circleVideoTrackParent).setVisibility(View.INVISIBLE);
	}
	private void setItemMode_Login(View aItem){
		hideAllViews(aItem);
		aItem.findViewById(R.id.layoutLogin).setVisibility(View.VISIBLE);
		aItem.findViewById(R.id.blueFrame).setVisibility(View.VISIBLE);
		showVideoInfo(aItem, true);
	}
	
	/**
	 * Shows name, time and duration in the dark or light item text colour.
	 */
	private void showVideoInfo(View aItem, boolean aDarkTextColor) {
		int color;
		if(aDarkTextColor){
			color=getResources().getColor(R.color.video_item_info_text_color_dark);
		}
		else{
			color=getResources().getColor(R.color.video_item_info_text_color_light);
		}
		for(int viewId : textViewsIds){
			TextView view=(TextView) aItem.findViewById(viewId);
			view.setVisibility(View.VISIBLE);
			view.setTextColor(color);
		}
	}

	/**
	 * Animation views are stopped as well as hidden, so their drawables do not keep running in
	 * recycled tiles.
	 */
	private void hideAllViews(View aItem) {
		for(int viewId : viewsIds){
			View view=aItem.findViewById(viewId);
			if(viewId==R.id.imagePreparingPreviewAnimation || viewId==R.id.imagePreparingHDAnimation){
				stopAnim(view);
			}
			else{
				view.setVisibility(View.GONE);
			}
		}
		// Only the first-movie mode hides the track circle, so every mode starts with it shown.
		aItem.findViewById(R.id.circleVideoTrackParent).setVisibility(View.VISIBLE);
	}
	
	/**
	 * The view's background must be an AnimationDrawable, or the cast fails.
	 */
	private void startAnim(View aView) {
		aView.setVisibility(View.VISIBLE);
		AnimationDrawable anim=(AnimationDrawable) aView.getBackground();
		anim.start();
	}
	private void stopAnim(View aView) {
		aView.setVisibility(View.GONE);
		AnimationDrawable anim=(AnimationDrawable) aView.getBackground();
		anim.stop();
	}

	
	protected void showClickToast(final String aMessage) {
	}
	

	private Context getContext() {
		return this;
	}

	/**
	 * Guests get the login dialog. Otherwise a single-video payment starts, unless one is already
	 * in progress. Every payment outcome clears iPaymentOperation. Approval sends the premium
	 * request with credit, or a full-day request if that type was approved.
	 */
	protected void generateHD(VideoData aVideoData) {
		if (!AppData.getInstance().isUserLoggedIn(this)) {
			openLogin(null, false);
		}
		else if (null == iPaymentOperation) {
			PaymentOperation.OperationInfo info = new PaymentOperation.OperationInfo(aVideoData.SiteId, PaymentOperation.OperationType.SINGLE_VIDEO, aVideoData);
			iPaymentOperation = new PaymentOperation(this, info, new PaymentOperationEvents() {
				@Override
				public void onPaymentError(String aError) {
					iPaymentOperation = null;
					showError(aError, "");
				}
				
				@Override
				public void onPaymentCanceled() {
					iPaymentOperation = null;
				}

				@Override
				public void onPaymentApproval(PaymentOperation.OperationType aType) {
					iPaymentOperation = null;
					if (aType == PaymentOperation.OperationType.SINGLE_VIDEO) {
						GeneratePremiumTask task = new GeneratePremiumTask(aVideoData, true);
						task.execute();
					}
					else if (aType == PaymentOperation.OperationType.FULL_DAY) {
						DayData data = new DayData(aVideoData, aVideoData.SiteId);
						GeneratePremiumForFullDayTask task = new GeneratePremiumForFullDayTask(data);
						task.execute();
					}
				}

				@Override
				public void onPaymentLoading(boolean aLoading) {
					setLoadingState(aLoading);
				}
			});
			iPaymentOperation.requestOperation();
		}
	}
	
	/**
	 * Results go to a pending payment operation first; only unhandled ones reach the default
	 * handling.
	 */
	@Override
	protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
		boolean handled = false;
		if (null != iPaymentOperation) {
			handled = iPaymentOperation.handleActivityResult(aRequestCode, aResultCode, aData);
		}
		
		if (!handled) {
	        super.onActivityResult(aRequestCode, aResultCode, aData);
		}
	}
	
	/**
	 * Requests an HD version of one video, either plainly or with credit for its site. with_music
	 * is appended when the user opted in.
	 */
	class GeneratePremiumTask extends HttpToBooleanTask implements HttpTaskCreator {
		private VideoData iVideoData;
		private boolean iWithCredit;

		public GeneratePremiumTask(VideoData aVideoData, boolean aWithCredit) {
			this.iVideoData = aVideoData;
			this.iWithCredit = aWithCredit;
			
			String URL = "https://app.clipserver.example/GeneratePremiumVideo?ticket=<ticket>&rec_id=<video-id>";
			if (aWithCredit) {
				URL = "https://app.clipserver.example/GeneratePremiumVideoWithCredit?ticket=<ticket>&rec_id=<video-id>&site_id=<site-id>";
			}
			URL = URL.replace("<ticket>", UserDetails.loadUserTicket(getContext()));
			URL = URL.replace("<video-id>", iVideoData.Id);
			// The site placeholder exists only in the credit URL, so this replace changes nothing
			// otherwise.
			URL = URL.replace("<site-id>", aVideoData.SiteId);
			boolean addMusic = AppData.getInstance().getAddMusic(getContext());
			if (addMusic) {
				URL += "&with_music=1";
			}
			Url = URL;
			setHttpErrorHandler(new UnauthorizedTicketHandler(getContext(), this));
		}

		@Override
		public HttpAsyncTask createTask() {
			HttpAsyncTask task = new MyRecordingsListActivity.GeneratePremiumTask(iVideoData, iWithCredit);
			return task;
		}
		
		@Override
		protected void onResponseBoolean(boolean aSuccess) throws Throwable {
			if (!aSuccess) {
				showError(getString(R.string.error_requesting_hd), "");
			}
			else {
				if (null != sInstance) {
					// Sets the local HD status so the tile redraws at once. The refetched server
					// list then replaces this object.
					iVideoData.HDVideoStatus="6";
					
					refreshListView();
					sInstance.loadCredit();
					sInstance.refreshUserVideos();
				}
			}
		}
		
		@Override
		protected void onError(Throwable aEx) {
			super.onError(aEx);
			showError("Error: "+aEx.toString(), "");
		}
		
		@Override
		protected void onHttpError(int aHttpCode, String aHttpMessage) {
			super.onHttpError(aHttpCode, aHttpMessage);
			
			// HTTP 402 (payment required) with credit starts the payment flow, unless the video is
			// already preparing HD. Without credit, it shows the not-authorized message. Other
			// codes show the code and message.
			if (aHttpCode == 402) {
				if (iWithCredit) {
					if (null != iVideoData) {
						if (iVideoData.isPreparingHD()) {
						}
						else {
							generateHD(iVideoData);
						}
					}
				}
				else {
					showError(getString(R.string.error_client_not_authorized), "");
				}
			}
			else {
				showError("Http Error " + aHttpCode + " - " +aHttpMessage, "");
			}
		}
		
		@Override
		protected void onLoading(boolean aLoading) {
			setLoadingState(aLoading);
		}
	}
	
	
	public void loadCredit() {
	}

	/**
	 * Shows only the message in an alert; the details argument is not displayed.
	 */
	private void showError(String aMessage, String aDetails) {
		Utils.showAlert(this, null, aMessage);
	}
	
	public void hideError() {
		
	}
	
	/**
	 * Asks for confirmation before deleting; used by the long press.
	 */
	private void deleteItemWithQuery(final Object aData){
		String moreInfo="";
		
		Utils.showQueryAlert(this,
				getString(R.string.StringConfirmDeleteTitle),
				getString(R.string.StringConfirmDeleteMessage)+ moreInfo,
				false,
				getString(R.string.StringButtonYes),
				getString(R.string.StringButtonNo),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface aDialog, int aWhich) {
						deleteItem(aData);
					}
				},
				null);
	}

	/**
	 * A recording loses its local track files and the list reloads. A video first has its cached
	 * free, public, medium and HD files deleted; then a DeleteVideo task removes it on the server
	 * and reports back through the DeleteVideoEvents methods. Items without an ID change nothing.
	 */
	private void deleteItem(Object aData) {
		if (aData instanceof RecData) {
			String recId = ((RecData) aData).getInternalID();
			// delete video if not uploaded yet to the server 
			if (null != recId) {
				MainActivity.deleteTrackFiles(recId);
				Utils.showToast(this, getString(R.string.StringToastDeleteDone), false);
				loadData();
			}
		}
		else if (aData instanceof VideoData) {
			VideoData videoData = (VideoData) aData;
			if (null != videoData.Id) {
				// delete cached local files
				if (null != videoData.FreeVideoUrl) {
					File filename = new File(MainActivity.getVideoFilenameFree(videoData.FreeVideoUrl));
					if (filename.exists()) filename.delete();
					File filenamePublic = new File(MainActivity.getVideoFilenameFreePublic(videoData.FreeVideoUrl));
					if (filenamePublic.exists()) filenamePublic.delete();
				}
				if (null != videoData.MediumVideoUrl) {
					File filename = new File(MainActivity.getVideoFilenameMedium(videoData.MediumVideoUrl));
					if (filename.exists()) filename.delete();
				}
				if (null != videoData.HDVideoUrl) {
					File filename = new File(MainActivity.getVideoFilenameHD(videoData.HDVideoUrl));
					if (filename.exists()) filename.delete();
				}
				
				// delete server videos
				DeleteVideo task = new DeleteVideo(this, videoData.Id, this);
				task.execute();
			}
		}
	}

	/**
	 * A recording is passed by its internal ID and a video as a whole object in the intent; other
	 * objects open nothing.
	 */
	private void showVideoInfo(Object aData) {
		Intent intent = new Intent(this, VideoInfoActivity.class);
		if (aData instanceof RecData) {
			String recId = ((RecData) aData).getInternalID();
			intent.putExtra("recording-id", recId);
			startActivity(intent);
		}
		else if (aData instanceof VideoData) {
			VideoData videoData = (VideoData) aData;
			if (videoData != null) {
				intent.putExtra("videoData", videoData);
				startActivity(intent);
			}
		}
	}
	
	/**
	 * Loading shows the rotating progress overlay, fading it in only if it was not already shown,
	 * and pauses the panel animations. Ending hides the overlay and recomputes the panel state,
	 * which restarts the right animation.
	 */
	private void setLoadingState(boolean aLoading) {
		View progressParent = findViewById(R.id.progressParent);
		if (aLoading) {
			if (!progressParent.isShown()) {
				progressParent.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
			}
			progressParent.setVisibility(View.VISIBLE);
			startRotateAnimation(progressBar, false);
			setPanelState(TOP_PANEL_STATE_PAUSE_ANIMATIONS);
		}
		else {
			stopRotateAnimation();
			progressParent.setVisibility(View.INVISIBLE);
			updateTopPanel();
		}
	}
	
	/**
	 * Rotates around the view's centre once per 1600 ms, counter-clockwise when aClockDirection is
	 * false. 100000 repeats last about 44 hours.
	 */
	private void startRotateAnimation(View aView, boolean aClockDirection) {
		if (aClockDirection) {
			iRotateAnimation = new RotateAnimation(0,360,Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		}
		else {
			iRotateAnimation =new RotateAnimation(360,0,Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		}
		iRotateAnimation.setDuration(1600);
		iRotateAnimation.setRepeatCount(100000);
		iRotateAnimation.setRepeatMode(Animation.RESTART);
		iRotateAnimation.setInterpolator(new LinearInterpolator());
		aView.startAnimation(iRotateAnimation);
	}
	private void stopRotateAnimation() {
		if (null != iRotateAnimation) {
			iRotateAnimation.cancel();
			iRotateAnimation = null;
		}
	}

	/**
	 * Identifies a day at a site by one entry from that day; the request tasks format the date and
	 * locale from that entry.
	 */
	public static class DayData {
		public Object entry;
		public String siteId;
		public DayData(Object aVideoFromThatDay, String aSiteId) {
			entry = aVideoFromThatDay;
			siteId = aSiteId;
		}
	}

	Handler iHandler = new Handler();
	
	/**
	 * Reposts itself every second. Both outcomes are reported on each tick, and the handlers act
	 * only on a change of panel state.
	 */
	Runnable iGPSStatusChecker = new Runnable() {
		@Override
		public void run() {
			boolean isGPSEnabled = LocationUtils.isGPSEnabled(getContext());
			if (isGPSEnabled) {
				onGPSEnabled();
			}
			else {
				onGPSDisabled();
			}
			
			iHandler.postDelayed(this, GPS_STATUS_CHECKER_INTERVAL);
		}
	};

	private View.OnClickListener iOnClickEnableGPS = new View.OnClickListener() {
		@Override
		public void onClick(View aView) {
			Utils.openGpsSettings(getContext());
		}
	};

	/**
	 * A long press asks to delete the tile's item; returning true keeps the click from firing too.
	 */
	private View.OnLongClickListener iOnItemLongClick = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View aView) {
			Object aData = aView.getTag();
			deleteItemWithQuery(aData);
			return true;
		}
	};

	/**
	 * Starts the full-day flow, checking first whether the day already has a credit.
	 */
	private View.OnClickListener iOnCreateFullDayHDClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View aView) {
			GroupItem item = (GroupItem) aView.getTag();
			generateHDForFullDay(item.data, true);
		}
	};


	private PaymentOperation iPaymentOperation;

	private View btnCouponBadge;

	
	/**
	 * Acts only when leaving the GPS-off state: it starts recording if login has ended, then
	 * recomputes the panel.
	 */
	protected void onGPSEnabled() {
		int state = getPanelState();
		if (state == TOP_PANEL_STATE_GPS_OFF) {
			if(iFinishedLoginState)
				startRecording();
			updateTopPanel();
		}
	}
	
	/**
	 * On entering the GPS-off state, the big enable prompt shows again, even if the user had
	 * shrunk it before.
	 */
	protected void onGPSDisabled() {
		int state = getPanelState();
		if (state != TOP_PANEL_STATE_GPS_OFF) {
			iShowSmallEnableGPSLayout = false;
			setPanelState(TOP_PANEL_STATE_GPS_OFF);
		}
	}
	
	/**
	 * Location updates recompute the panel, which refreshes the distance readout.
	 */
	public static void onPostonLocationChanged() {
		if (null != sInstance) {
			sInstance.updateTopPanel();
		}
	}
	
	/**
	 * Opens the register dialog; aEvents may be null when no follow-up is needed.
	 */
	private void openLogin(LoginEvents aEvents, boolean aWithSkipOption) {
		RegisterDialog dlg = new RegisterDialog(getContext()); // open register dialog
		dlg.setInterfaceListner(aEvents);
		dlg.show(aWithSkipOption);
	}

	/**
	 * Buying credit is hidden. With a non-empty code, the dialog's first button is pressed from
	 * code right after the dialog shows.
	 */
	private void addCouponToUser(final String aCouponsCode) {
		CouponDialog dialog = new CouponDialog(this);
		dialog.setOperationInfo(null);
		dialog.setCouponCode(aCouponsCode);
		dialog.hideBuyCreditOption(true);
		dialog.show();
		if (Utils.hasContent(aCouponsCode)) {
			dialog.clickFirstButton();
		}
	}

	/**
	 * Full-day HD flow. With aCheckIfAlreadyValidated, the server is asked first whether the day
	 * already has a credit. CheckIsDateValidatedTask then calls back with false, which starts a
	 * full-day payment unless one is in progress. Approval sends GeneratePremiumForFullDayTask.
	 */
	protected void generateHDForFullDay(DayData aData, boolean aCheckIfAlreadyValidated) {
		if (!AppData.getInstance().isUserLoggedIn(this)) {
			openLogin(null, false);
		}
		else if (aCheckIfAlreadyValidated) {
			CheckIsDateValidatedTask task = new CheckIsDateValidatedTask(aData);
			task.execute();
		}
		else if (null == iPaymentOperation) {
			PaymentOperation.OperationInfo info = new PaymentOperation.OperationInfo(aData.siteId, PaymentOperation.OperationType.FULL_DAY, aData);
			iPaymentOperation = new PaymentOperation(this, info, new PaymentOperationEvents() {
				@Override
				public void onPaymentError(String aError) {
					iPaymentOperation = null;
					showError(aError, "");
				}
				
				@Override
				public void onPaymentCanceled() {
					iPaymentOperation = null;
				}

				@Override
				public void onPaymentApproval(PaymentOperation.OperationType aType) {
					iPaymentOperation = null;
					if (aType == PaymentOperation.OperationType.FULL_DAY) {
						GeneratePremiumForFullDayTask task = new GeneratePremiumForFullDayTask(aData);
						task.execute();
					}
				}

				@Override
				public void onPaymentLoading(boolean aLoading) {
					setLoadingState(aLoading);
				}
			});
			iPaymentOperation.requestOperation();
		}
	}
	
	
	/**
	 * Requests full-day HD generation with credit for a day and site. All query values are
	 * URL-encoded; an encoding failure only logs and skips setting Url.
	 */
	class GeneratePremiumForFullDayTask extends HttpToJsonTask implements HttpTaskCreator {
		private DayData iData;

		public GeneratePremiumForFullDayTask(DayData aData) {
			this.iData = aData;
			
			String URL = "https://app.clipserver.example/GeneratePremiumVideoForFullDayWithCredit?ticket=<ticket>&for_date=<for-date>&site_id=<site-id>&app_locale=<app-locale>";
			String moviesTime = "";
			String appLocale = "";
			if (aData.entry instanceof RecData) {
				RecData entry = (RecData) aData.entry;
				// The date goes out as dd/MM/yyyy followed by the time-zone name from the entry's
				// formatting.
				moviesTime = entry.formatDate("dd/MM/yyyy z");
				appLocale = entry.getTimezoneLocale();
			}
			else {
				VideoData entry = (VideoData) aData.entry;
				moviesTime = entry.formatDate("dd/MM/yyyy z");
				appLocale = entry.timezoneLocale;
			}
			try {

				URL = URL.replace("<ticket>", URLEncoder.encode(UserDetails.loadUserTicket(getContext()), "UTF-8"));
				URL = URL.replace("<site-id>", URLEncoder.encode(iData.siteId, "UTF-8"));
				URL = URL.replace("<app-locale>", URLEncoder.encode(appLocale, "UTF-8"));
				URL = URL.replace("<for-date>", URLEncoder.encode(moviesTime, "UTF-8"));
				boolean addMusic=AppData.getInstance().getAddMusic(getContext());
				if(addMusic){
					URL +="&with_music=1";
				}
				Url = URL;
				setHttpErrorHandler(new UnauthorizedTicketHandler(getContext(), this));
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "Unable to init GeneratePremiumForFullDayTask", e);
			}
		}

		@Override
		public HttpAsyncTask createTask() {
			HttpAsyncTask task = new MyRecordingsListActivity.GeneratePremiumForFullDayTask(iData);
			return task;
		}
		
		@Override
		protected void onResponseJSONObject(JSONObject aJsonObject) throws Throwable {
			// result is compared case-insensitively with success. On any other value, the message
			// field is shown with the HD error text.
			String result = aJsonObject.getString("result");
			boolean success = result.equalsIgnoreCase("success"); 
			if (!success) {
				String message = aJsonObject.getString("message");
				showError(getString(R.string.error_requesting_hd) + " - " + message, "");
			}
			else {
				if (null != sInstance) {
					CreditDialog dialog=new CreditDialog(getContext());
					dialog.showInfoMessage("FULL DAY CREDIT ACTIVATED", "all videos from this day will be automatically generated in full HD quality",false, false);
					dialog.show();
					refreshListView();
					sInstance.loadCredit();
					sInstance.refreshUserVideos();
				}
			}
		}
		
		@Override
		protected void onError(Throwable aEx) {
			super.onError(aEx);
			showError("Error: " + aEx.toString(), "");
		}
		
		@Override
		protected void onHttpError(int aHttpCode, String aHttpMessage) {
			super.onHttpError(aHttpCode, aHttpMessage);
			// HTTP 402 (payment required) starts the payment flow without repeating the validity
			// check.
			if (aHttpCode == 402) {
				generateHDForFullDay(iData, false);
			}
			else {
				showError("Http Error " + aHttpCode + " - " +aHttpMessage, "");
			}
		}
		
		@Override
		protected void onLoading(boolean aLoading) {
			setLoadingState(aLoading);
		}
	}
	
	/**
	 * Asks the server whether a full-day credit already covers this day and site, before any
	 * payment.
	 */
	class CheckIsDateValidatedTask extends HttpToJsonTask implements HttpTaskCreator {
		private DayData iData;

		public CheckIsDateValidatedTask(DayData aData) {
			this.iData = aData;
			
			String URL = "https://app.clipserver.example/CheckIsDateValidated?ticket=<ticket>&for_date=<for-date>&site_id=<site-id>&app_locale=<app-locale>";
			String moviesTime = "";
			String appLocale = "";
			if (aData.entry instanceof RecData) {
				RecData entry = (RecData) aData.entry;
				moviesTime = entry.formatDate("dd/MM/yyyy z");
				appLocale = entry.getTimezoneLocale();
			}
			else {
				VideoData entry = (VideoData) aData.entry;
				moviesTime = entry.formatDate("dd/MM/yyyy z");
				appLocale = entry.timezoneLocale;
			}
			try {

				URL = URL.replace("<ticket>", URLEncoder.encode(UserDetails.loadUserTicket(getContext()), "UTF-8"));
				URL = URL.replace("<site-id>", URLEncoder.encode(iData.siteId, "UTF-8"));
				URL = URL.replace("<app-locale>", URLEncoder.encode(appLocale, "UTF-8"));
				URL = URL.replace("<for-date>", URLEncoder.encode(moviesTime, "UTF-8"));
				Url = URL;
				setHttpErrorHandler(new UnauthorizedTicketHandler(getContext(), this));
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "Unable to init CheckIsDateValidatedTask", e);
			}
		}

		@Override
		public HttpAsyncTask createTask() {
			HttpAsyncTask task = new MyRecordingsListActivity.CheckIsDateValidatedTask(iData);
			return task;
		}
		
		@Override
		protected void onResponseJSONObject(JSONObject aJsonObject) throws Throwable {
			String result = aJsonObject.getString("result");
			boolean success = result.equalsIgnoreCase("success"); 
			if (success) {
				// dateValidated is read as text and compared case-insensitively with true. A
				// validated day gets a toast; otherwise the payment flow runs.
				boolean dateValidated = aJsonObject.getString("dateValidated").equalsIgnoreCase("true");
				if (null != sInstance) {
					if (dateValidated) {
						Toast.makeText(getContext(), R.string.you_already_using_a_credit_for_this_day, Toast.LENGTH_LONG).show(); 
					}
					else {
						generateHDForFullDay(iData, false);
					}
				}
			}
			else {
				// A missing message falls back to the text no message.
				String message = aJsonObject.optString("message", "no message");
				showError(getString(R.string.error_requesting_hd) + " - " + message, "");
			}
		}
		
		@Override
		protected void onError(Throwable aEx) {
			super.onError(aEx);
			showError("Error: " + aEx.toString(), "");
		}
		
		@Override
		protected void onHttpError(int aHttpCode, String aHttpMessage) {
			super.onHttpError(aHttpCode, aHttpMessage);
			showError("Http Error " + aHttpCode + " - " +aHttpMessage, "");
		}
		
		@Override
		protected void onLoading(boolean aLoading) {
			setLoadingState(aLoading);
		}
	}
}
