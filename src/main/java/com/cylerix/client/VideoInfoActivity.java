/*
 * Shows one server video, or one local recording still being uploaded, and offers actions on it:
 * play, save to the gallery, share, email the link, transfer to YouTube, Dropbox or Facebook,
 * request an HD version, and delete. onCreate wires the views and reads the intent extras.
 * onResume and every state callback run updateLayout, which works out the screen's state from the
 * VideoData flags, the local files, the UploadingService status and the stored DownloadManager id.
 * The static sInstance lets the static on... callbacks post work to the live screen's UI thread
 * and swap in fresh VideoData. The nested HTTP tasks and the payment flow all report progress
 * through setLoadingState.
 */
package com.cylerix.client;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;
import com.facebook.model.GraphUser;
import com.cylerix.client.MyRecordingsListActivity.DayData;
import com.cylerix.client.objects.RecData;
import com.cylerix.client.objects.SiteData;
import com.cylerix.client.objects.SiteDataOld;
import com.cylerix.client.objects.UnauthorizedTicketHandler;
import com.cylerix.client.objects.VideoData;
import com.cylerix.client.services.UploadingService;
import com.cylerix.client.utils.DrawerUtils;
import com.cylerix.client.utils.Utils;
import com.cylerix.dialogs.CreditDialog;
import com.cylerix.dialogs.InfoDialog;
import com.cylerix.dialogs.QueryDialog;
import com.cylerix.dialogs.RegisterDialog;
import com.cylerix.dialogs.UserDetails;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

import states.uploading.GeneratingHDVideoState;
import states.uploading.GeneratingVideoFailureState;
import states.uploading.GeneratingVideoState;
import states.uploading.UploadingIdelState;
import states.uploading.UploadingInBGState;
import states.uploading.UploadingStartedState;
import states.uploading.UploadingState;

import utils.AppAnalytics;
import utils.http.HttpAsyncTask;
import utils.http.HttpTaskCreator;
import utils.http.HttpToBooleanTask;
import utils.http.HttpToJsonTask;
import utils.http.HttpToStringTask;
import utils.task.GetMyVideosInBG;
import utils.task.PaymentOperation;
import utils.task.PaymentOperation.OperationInfo;
import utils.task.PaymentOperation.OperationType;
import utils.task.PaymentOperationEvents;

/**
 * Implements DeleteVideoEvents so the DeleteVideo task started in deleteVideo can report deletion,
 * errors and loading state back to this screen.
 */
@SuppressWarnings("deprecation")
public class VideoInfoActivity extends Activity implements DeleteVideoEvents {
	/**
	 * The server video being shown, read from the "videoData" extra. It is null when the screen is
	 * opened only for a local recording. The static generation callbacks replace it with the newer
	 * copy they receive.
	 */
	VideoData 		iVideoData;
	/**
	 * Id of a local recording from the "recording-id" extra. It locates the recording's metadata
	 * and data files and is compared with UploadingService's current recording. It is set to null
	 * once the recording has become a server video.
	 */
	private String			iRecordingId;	
	/**
	 * DOM parsed from the recording's metadata file by setTrackInfo; deleteTrack drops it.
	 */
	private Document		iDomOfEntry;
	
	TextView lblName;
	TextView lblDate;
	TextView lblDuration;
	TextView lblVideoExpiration;
	TextView lblErrorMessage;
	ImageView imagePreviewVideo;
	View btnPlayVideo;
	View btnFacebook;
	private View btnTransferToYouTube;
	View btnSendHdLink;
	View btnShare;
	private View btnSaveToGallery;
	private View layoutVideoSaved;
	private TextView lblVideoSaved;
	/**
	 * Points at the same view as lblName; the static callbacks post their Runnables through it so
	 * the work runs on the UI thread.
	 */
	View view;
	private View btnBack;
	private View btnCreateHD;
	
	View			layoutButtonsPanel;
	
	TextView 		lblExtraInfo;
	View			progressBar;

	/**
	 * Screen position of the back button, recomputed on every window focus change.
	 */
	Point p;
	RotateAnimation iRotateAnimation;
	
	/**
	 * Current upload or generation state; its enableProgressBar answer decides whether
	 * setUploadingState hides the buttons panel.
	 */
	private UploadingState 	iUploadingState;
	
	/**
	 * String resource of a generation failure. updateLayout resets it to 0 on each pass; a
	 * non-zero value selects GeneratingVideoFailureState, and setUploadingState then shows it in
	 * the error label.
	 */
	private int 			iErrorResId;	
	LinearLayout videoBtnsLayout;
	/**
	 * Non-null while a payment flow is running, which blocks a second generateHD request. Each
	 * payment callback except onPaymentLoading sets it back to null.
	 */
	private PaymentOperation iPaymentOperation;
	
	/**
	 * Last created screen, cleared in onDestroy. Static callbacks, the HD probe thread and the
	 * polling Runnables check it before touching the UI.
	 */
	private static VideoInfoActivity sInstance;
	public final static boolean DBG = false;
	private static final boolean SHOW_EXTRA_INFO = true;
	
	/**
	 * Reloaded from the metadata file on every updateLayout pass.
	 */
	private RecData iRecData;
	/**
	 * Set when an upload finds a stored Facebook token without publish permission. executeRequest
	 * then asks for the permission once and clears the flag.
	 */
	private boolean iRequestPermission;
	
	private static final String TAG = VideoInfoActivity.class.getSimpleName();

	/**
	 * Target labels passed to sendShareEvent for analytics.
	 */
	private static final String SHARE_WITH_FACEBOOK = "Facebook";
	private static final String SHARE_WITH_EMAIL = "Email";
	private static final String SHARE_WITH_YOUTUBE = "YouTube";
	private static final String SHARE_WITH_SYSTEM_SHARE = "SystemShare";

	/**
	 * DownloadManager fetched lazily by isDownloadingHD, startDownloadHD and cancelDownloadHD.
	 */
	private DownloadManager dm;
	/**
	 * Id returned by the last enqueue. It is also saved through UserDetails so that
	 * isDownloadingHD can find the job after the screen is recreated.
	 */
	private long currDownloadId = 0;
	
	private String iGenerateHDTitle;
	private static View bView = null;
	
	/**
	 * Views are looked up before setLayout runs, because setLayout and setTrackInfo write into
	 * them. sInstance is assigned only after the labels are filled, so callbacks posted from then
	 * on find a complete screen.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.activity_preview_video);       
        
        TextView title = (TextView)findViewById(R.id.title);
        title.setText(R.string.video_info_title);
        findViewById(R.id.btnEdit).setVisibility(View.VISIBLE);
        findViewById(R.id.btnEdit).setOnClickListener(iEditVideo);
        
        // The single permission requested at Facebook login and by requestPermissions; each new
        // instance adds it to its own list.
        permissions.add("publish_actions");
        
        // lblName is also stored as view, the post target the static callbacks use.
        view  = lblName = (TextView)findViewById(R.id.lblName);
        lblDate = (TextView)findViewById(R.id.lblDate);
        lblDuration = (TextView)findViewById(R.id.lblDuration);
        lblVideoExpiration = (TextView)findViewById(R.id.lblVideoExpiration);
        imagePreviewVideo = (ImageView)findViewById(R.id.imagePreviewVideo);
        lblErrorMessage = (TextView)findViewById(R.id.lblErrorMessage);
        
        btnPlayVideo = findViewById(R.id.btnPlayVideo);
        
        btnFacebook = findViewById(R.id.btnFacebook);  
        btnTransferToYouTube = findViewById(R.id.btnTransferToYouTube);
        
        btnSendHdLink = findViewById(R.id.btnSendHdLink);        
        btnShare =  findViewById(R.id.btnShare);
        btnSaveToGallery = findViewById(R.id.btnSaveToGallery);
        layoutVideoSaved = findViewById(R.id.layoutVideoSaved);
        lblVideoSaved = (TextView)findViewById(R.id.lblVideoSaved);
        btnCreateHD = findViewById(R.id.btnCreateHD);
        
        Utils.setPressedState(btnSendHdLink);
        Utils.setPressedState(btnSaveToGallery);
        Utils.setPressedState(btnFacebook);
        Utils.setPressedState(btnShare);
        Utils.setPressedState(btnCreateHD);
        Utils.setPressedState(btnTransferToYouTube);
                
        btnCreateHD.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Each action first clears any error left over from a previous action.
				hideError();
				generateHD(iVideoData);
			}
		});
        
        
        btnFacebook.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				hideError();				
				uploadVideoToFb();
			}
		});
        
        btnShare.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideError();
				shareVideoLink();
			}
		});
        
        btnSendHdLink.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View aView) {
				hideError();
				emailVideoLink();
			}
		});
        
        btnSaveToGallery.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View aView) {
				hideError();
				if (iVideoData == null) {		//unable to find video?
					return;
				}
				
				// The analytics tag is "hd" once HD is ready and "free" otherwise.
				AppAnalytics.getInstance().sendSaveVideoEvent(iVideoData.Id, iVideoData.isHDReady() ? "hd" : "free");
				
				// HD is preferred when ready. For a free video, a cached private copy that has no
				// public copy yet is copied locally; otherwise the player screen is opened with a
				// public target path so that it saves the file.
				if (iVideoData.isHDReady()) {
					playOrDownloadHD();
				}
				else if (iVideoData.isFreeReady()) {
					if (isFreeDownloaded() && !isFreeSavedInGallry()) {
						// try to copy the file from local cache to public folder
						boolean successCopy = copyFreeToGallery();
						if (successCopy) {
							// Redraws so the save button gives way to the saved label.
							updateLayout();
						}
					}
					else {
						// Passing true gives the player the public path, but
						// downloadAndPlayFreeOrMedium drops that path when a medium URL exists.
						downloadAndPlayFreeOrMedium(iVideoData, true);
					}
				}
			}
		});        	
        
        layoutButtonsPanel = findViewById(R.id.layout_buttons_panel);        
        progressBar = findViewById(R.id.progressBar);        
        videoBtnsLayout = (LinearLayout)findViewById(R.id.videoBtnsLayout);
        
        Intent intent = getIntent();
        // The extra may be missing; the layout methods, button handlers and share actions check
        // iVideoData for null before using it.
        iVideoData = (VideoData)intent.getSerializableExtra("videoData");        
        // setScreenTitle accepts null and then fills placeholder titles.
        setScreenTitle(iVideoData);        
        iRecordingId = intent.getStringExtra("recording-id"); 
        setLayout();
        // From here on the static callbacks reach this screen.
        sInstance = this;
        
        btnBack = findViewById(R.id.left);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				onBackPressed();				
			}
        	
        });
        // Starts with the progress overlay hidden and its rotation stopped.
        setLoadingState(false);
    }
	
	/**
	 * Copies the cached free file to its public path and asks the media store to index the new
	 * file. It returns Utils.copyFile's result. The only caller runs it after isFreeDownloaded, so
	 * FreeVideoUrl is known to be non-null.
	 */
	protected boolean copyFreeToGallery() {
		String freePath = MainActivity.getVideoFilenameFree(iVideoData.FreeVideoUrl);
		String freePublicPath = MainActivity.getVideoFilenameFreePublic(iVideoData.FreeVideoUrl);
		boolean success = Utils.copyFile(freePath, freePublicPath);
		if (success) {
			Utils.updateMediaFolderWithNewFile(this, new File(freePublicPath));
		}
		return success;
	}

	/**
	 * Runs from onCreate and again from onGeneratingFreeDone after iVideoData is replaced. Each
	 * call registers fresh listeners, which replace the old ones, and refills the labels.
	 */
	private void setLayout(){
        View btnSettings = findViewById(R.id.right);        
        btnSettings.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);        		
        		startActivity(intent);        		
				
			}
		});
        
        hideError();
        
        // setTrackInfo resets the labels to their prefixes before appending, so repeated calls do
        // not pile up text.
        setTrackInfo();
        if (iVideoData != null) {	//playing a video
        	// The play listener exists only for a video. playHD returns false when the HD file is
        	// missing or its download is still pending, and playback then falls back to the free
        	// or medium player screen.
        	btnPlayVideo.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					hideError();
					if (iVideoData != null) {
						if (!playHD()) {
							downloadAndPlayFreeOrMedium(iVideoData, false);
						}
					}
				}
			});
        }
        if (iVideoData != null) {
        	// In the code shown here videoBtnsLayout is only ever made visible, and only once HD
        	// is ready.
        	if(iVideoData.isHDReady()){
        		videoBtnsLayout.setVisibility(View.VISIBLE);
        	}
        	
        	btnPlayVideo.setVisibility(View.VISIBLE);
        }
        else {
        	btnPlayVideo.setVisibility(View.GONE);
        }
        
        // YouTube transfer skips hideError, unlike the other action buttons.
        btnTransferToYouTube.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				uploadVideoToYoutube();
			}
        	
        });
        
	}
	
	private Context getContext(){		
		return this;
	}

	/**
	 * Recomputes the whole screen each time it comes back, for example after the player screen has
	 * saved a file.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		updateLayout();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Stops the HD frame animation while paused; updateLayout restarts it on resume through
		// showCreatingHDViews.
		pauseCreatingHDAnim();
	}
	
	
	/**
	 * Chooses one state in priority order: generation failure, then preview generation for the
	 * recording, then HD generation, then the UploadingService status. After that it sets the
	 * save, create-HD and play buttons for a video. For example, a video preparing HD whose
	 * recording reports isBeenUploaded gets GeneratingVideoState, because preview generation is
	 * checked first.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void updateLayout() {
		iErrorResId = 0;
		boolean generatingPreview = false;
		boolean generatingHD = false;
		if (iVideoData != null) {
			// Picasso loads the preview image asynchronously into the image view.
			if (Utils.hasText(iVideoData.VideoPreviewImageUrl)) {
				Picasso.with(getContext()).load(iVideoData.VideoPreviewImageUrl).into(imagePreviewVideo);
			}
			
			// The free failure is checked before the HD failure, so a video that failed both shows
			// the free message.
			if (iVideoData.isPreparingFreeFailure()) {
				iErrorResId = R.string.error_message_failed_to_generate_free;
			}
			else if (iVideoData.isPreparingHDFailure()) {
				iErrorResId = R.string.error_message_failed_to_generate_hd;
			}
			else if (iVideoData.isPreparingHD()) {
				generatingHD = true;
			}
		}
		
		// A metadata read error shows a toast naming the recording and finishes the screen. The
		// return stops any further layout work on a finishing screen.
		if (iRecordingId != null && iRecordingId.length() > 0) {
			try {
				iRecData = loadRecData(iRecordingId);			
				if (iRecData != null) {
					// A recording marked as uploaded means the server is now generating its
					// preview video.
					generatingPreview = iRecData.isBeenUploaded();
				}
			}
			catch (Throwable e) {
				Toast.makeText(this, getString(R.string.error_loading_track_file) + " (" + iRecordingId + ")", Toast.LENGTH_LONG).show();
				finish();
				return;
			}
		}
		
		if (iErrorResId != 0) {
			setUploadingState(new GeneratingVideoFailureState());
		}
		else if (generatingPreview) {
			setUploadingState(new GeneratingVideoState());
		}
		else if (generatingHD) {
			setUploadingState(new GeneratingHDVideoState());
		}
		else {
			// When the service is busy with this recording the upload is shown as started; busy
			// with another recording, as running in the background. With a null iRecordingId,
			// equals returns false, so the background state is chosen.
			if (UploadingService.isBusy()) {
				if (UploadingService.getRecordingId().equals(iRecordingId)) {
					setUploadingState(new UploadingStartedState());
				}
				else {
					setUploadingState(new UploadingInBGState());
				}
			}
			else {
				setUploadingState(new UploadingIdelState());				
			}
		}
		
		// A screen opened for a recording alone shows only its upload state.
		if (iVideoData == null) {
			return;
		}

		// btnCreateHD is visible only if current video is free or medium mode ready,
		// not under full day generation and not currently preparing it or not failing on generation
		if (iVideoData.isFreeOnlyReady() && !iVideoData.isPreparingHD() 
			&& !iVideoData.isUnderFullDayGeneration
			&& !iVideoData.isPreparingHDFailure()){
        	btnCreateHD.setVisibility(View.VISIBLE);
        }
        else{        	
        	btnCreateHD.setVisibility(View.GONE);
        }
		
        // The defaults hide both the save button and the saved label and reset the label text; the
        // branches below show exactly one of them.
        btnSaveToGallery.setVisibility(View.GONE);
        layoutVideoSaved.setVisibility(View.GONE);
        lblVideoSaved.setText(R.string.lbl_saved_video_screen);
        // An existing HD file is treated as saved. If the stored download is still pending or
        // running, the label switches to downloading and the check is repeated every second until
        // isDownloadingHD returns false.
        if (iVideoData.isHDReady()) {
        	if (isHDDownloaded()) {
        		btnSaveToGallery.setVisibility(View.GONE);
        		layoutVideoSaved.setVisibility(View.VISIBLE);
        		if (isDownloadingHD()) {
        			lblVideoSaved.setText(R.string.lbl_downloading_video_screen);
        			
        			// The sInstance check stops this one-second polling once the screen has been
        			// destroyed.
        			layoutVideoSaved.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							if (sInstance != null) {
								updateLayout();
							}}
					}, 1000);
        		}
        	}
        	else {
        		btnSaveToGallery.setVisibility(View.VISIBLE);        		
        		layoutVideoSaved.setVisibility(View.GONE);        		
        	}
        }
        else if (iVideoData.isFreeReady()) {  
        	// A free video counts as saved only when its public gallery copy exists.
        	if (isFreeSavedInGallry()) {
        		btnSaveToGallery.setVisibility(View.GONE);
        		layoutVideoSaved.setVisibility(View.VISIBLE);        		
        	}
        	else {
        		btnSaveToGallery.setVisibility(View.VISIBLE);
        		layoutVideoSaved.setVisibility(View.GONE);        		
        	}
        }
        
        
        // This decides the play button's final visibility for a video, overriding what
        // setUploadingState set earlier in this pass.
        btnPlayVideo.setVisibility(View.GONE);
        
        // While HD is being prepared, the mask, label and animation cover the preview and the play
        // button stays hidden.
        if (iVideoData.isPreparingHD()) { 	// Don't allow any button interactions
        	showCreatingHDViews();
        }
        else {
        	hideCreatingHDViews();
        	if(iVideoData.isFreeReady() || iVideoData.isHDReady()){
        		btnPlayVideo.setVisibility(View.VISIBLE);
        	}
        }
        
        
		// Sample videos cannot be deleted, so the edit (delete) button is hidden for them.
		findViewById(R.id.btnEdit).setVisibility(iVideoData.isSampleVideo ? View.GONE : View.VISIBLE);
	}

	/**
	 * Returns true only when a free URL exists and its public file is on disk.
	 */
	private boolean isFreeSavedInGallry() {
		if (iVideoData.FreeVideoUrl != null) {
			String filename = MainActivity.getVideoFilenameFreePublic(iVideoData.FreeVideoUrl);
			File file = new File(filename);
			if (file.exists()) {
				return true;
			}
		}
		return false;
	}
	

	private boolean isVideoDownloadingOrDownloaded(){
		boolean result;
		if(iVideoData == null)
			result = false;
		else if(!iVideoData.isHDReady()){
			String filename = MainActivity.getVideoFilenameFree(iVideoData.FreeVideoUrl);			
			File file = new File(filename);
			result = file.exists();
		}
		else{
			result = isHDDownloaded()? true : isDownloadingHD();			
		}		
		return result;
	}
	

	/**
	 * Checks only that the HD file exists; the callers use isDownloadingHD to tell a finished file
	 * from one still being written.
	 */
	private boolean isHDDownloaded() {
		if (iVideoData.HDVideoUrl != null) {
			String filename = MainActivity.getVideoFilenameHD(iVideoData.HDVideoUrl);
			File file = new File(filename);
			if (file.exists()) {
				return true;
			}
		}
		return false;		
	}
	
	
	/**
	 * Checks the private cache copy of the free video, not the public copy.
	 */
	private boolean isFreeDownloaded() {
		if (iVideoData.FreeVideoUrl != null) {
			String filename = MainActivity.getVideoFilenameFree(iVideoData.FreeVideoUrl);
			File file = new File(filename);
			if (file.exists()) {
				return true;
			}
		}
		return false;		
	}
	
	/**
	 * Returns null when the metadata file is missing. Parse and IO errors propagate to
	 * updateLayout, which then finishes the screen.
	 */
	private RecData loadRecData(String aRecordingId) throws Throwable{
		RecData recData;
		String filename = MainActivity.getMetaDataFilename(aRecordingId);
		File file = new File(filename);
		if (!file.exists()) {
			recData = null;
		}
		else {
			FileInputStream in = new FileInputStream(file);
			Document dom = Utils.getXmlDomFromStream(in);
			in.close();
			recData = new RecData(getApplicationContext(), dom);
		}
		
		return recData;
		
	}
		
	@Override
	protected void onDestroy() {
		super.onDestroy();
		sInstance = null;
	}
	
	/**
	 * Deletes the recording's local files through MainActivity; it does nothing on disk when there
	 * is no recording id.
	 */
	private void deleteTrack() {		
		iDomOfEntry = null;
		if (iRecordingId != null) {
			MainActivity.deleteTrackFiles(iRecordingId);
		}
	}

	/**
	 * Once a state is set on a recording screen, later changes are accepted only while
	 * UploadingService reports this same recording. The first call is always accepted because
	 * iUploadingState is still null. For example, a screen for recording A keeps its last state
	 * while the service handles recording B.
	 */
	private void setUploadingState(UploadingState aNewState){
		if ( iUploadingState != null && iRecordingId != null) {
			if (!UploadingService.getRecordingId().equals(iRecordingId)){
				return;
			}
		}		
		iUploadingState = aNewState;		
		
		// A loading state hides the play button and buttons panel and shows progress. While HD is
		// being prepared, progress is made invisible, which keeps its space, and the play button
		// is shown but made unclickable.
		boolean loading = iUploadingState.enableProgressBar();
		
		if (loading){
			btnPlayVideo.setVisibility(View.GONE);
			layoutButtonsPanel.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);			
			if (iVideoData != null && iVideoData.isPreparingHD()) {
				progressBar.setVisibility(View.INVISIBLE);
				btnPlayVideo.setVisibility(View.VISIBLE);
				btnPlayVideo.setClickable(false);
			}
		}
		else{
			// When not loading, a stored generation error is shown. The play button then stays
			// visible only if the free video is ready.
			layoutButtonsPanel.setVisibility(View.VISIBLE);
			if (iVideoData != null) {
				btnPlayVideo.setVisibility(View.VISIBLE);
				if (iErrorResId != 0) {
					showError(getString(iErrorResId), "");
					if (!iVideoData.isFreeReady()) {
						btnPlayVideo.setVisibility(View.GONE);
					}
				}
			}
			else {
				btnPlayVideo.setVisibility(View.GONE);				
			}
		}
	
	}
	
	private void doFinish()	{		
		finish();		
	}
	
	/**
	 * The labels hold resource prefixes set by resetVideoInfoLabels, and values are appended to
	 * them. A video fills them from VideoData; a recording fills them from its metadata file.
	 */
	private void setTrackInfo()	{
		resetVideoInfoLabels();
		lblVideoExpiration.setVisibility(View.GONE);
		
		if (iVideoData != null) {
			lblName.append(iVideoData.Name);
			lblDate.append(iVideoData.getTimeAsDateString());
			lblDuration.append(iVideoData.getDuration());			
			
			// The expiration date is shown only for videos that have the free version alone.
			if (iVideoData.isFreeOnlyReady()) {
				lblVideoExpiration.setVisibility(View.VISIBLE);
				lblVideoExpiration.append(" "); // space after the : from the string resource
				lblVideoExpiration.append(iVideoData.getVideoExperationAsDateString());
			}			
		}
		else if (iRecordingId != null) {
			// The parsed DOM is also kept in iDomOfEntry. A read or parse error shows a toast with
			// the exception and finishes the screen.
			RecData recData = null;
			try {					
				String filename = MainActivity.getMetaDataFilename(iRecordingId); 
				File file = new File(filename);
				if (file.exists()) {
					FileInputStream in = new FileInputStream(file);
					iDomOfEntry = Utils.getXmlDomFromStream(in);
					recData = new RecData(getApplicationContext(), iDomOfEntry);
				}
			}
			catch (Throwable e) {
				e.printStackTrace();
				Utils.showToast(this, getString(R.string.error_reading_track_xml) + "\n\n" + e.toString(), true);
				doFinish();
				return;
			}
	 		
			// A recording id with no metadata file shows a not-found name and leaves the other
			// labels at their prefixes.
			if (recData == null) {
				lblName.append(getString(R.string.record_not_found));
			}
			else {
				// Each size stays -1 when its file is missing. A missing audio file selects the
				// format variant without audio.
				long audioFileSize = -1;
				String filename =  MainActivity.getAudioFilename(iRecordingId);
				if(!Utils.isEmpty(filename)){
					File fileAudio = new File(filename);
					if(fileAudio.exists()) {
						audioFileSize = 	fileAudio.length();
					}
				}
				
				long gpsFileSize = -1;
				filename =  MainActivity.getGPSFilename(iRecordingId);
				if(!Utils.isEmpty(filename)){
					File fileGps = new File(filename);
					if(fileGps.exists()) {
						gpsFileSize = 	fileGps.length();
					}
				}
				
				long motionFileSize  = -1;
				filename =  MainActivity.getMotionFilename(iRecordingId);
				if(!Utils.isEmpty(filename)){
					File fileMotion = new File(filename);			
					if(fileMotion.exists()) {
						motionFileSize = 	fileMotion.length();
					}
				}			
				
				String format = getString(R.string.StringLabelRecInfoFormat);
				if(audioFileSize == -1){
					format = getString(R.string.StringLabelRecInfoFormatWithoutAudio);
				}
				
				format.replace("<audio_filesize>", "" + Utils.getBytesSizeAsString(audioFileSize))
					  .replace("<motion_filesize>", "" + Utils.getBytesSizeAsString(motionFileSize))
					  .replace("<track_duration>", "" + recData.getDuration())
					  .replace("<track_filesize>", "" + Utils.getBytesSizeAsString(gpsFileSize));
				
				lblName.append(recData.getName());
				lblDate.append(recData.getTime());
				lblDuration.append(recData.getDuration());
			}
		}
	}		
	
	/**
	 * Puts the name label back to empty and the other labels back to their prefix strings.
	 */
	void resetVideoInfoLabels(){
		lblName.setText("");
		lblDate.setText(R.string.lbl_date);
		lblDuration.setText(R.string.lbl_duration);	
		lblVideoExpiration.setText(R.string.date_of_video_expiration);
	}	
	
	/**
	 * When no screen is open, only the recordings list is notified. Otherwise the UI update is
	 * posted through the screen's view and runs only when aUploading is true; the list is not
	 * notified in that case.
	 */
	public static void onUploadingServiceStateChanged(final boolean aUploading) {
		final VideoInfoActivity instance = sInstance;
		if (instance == null || instance.view == null) {
			MyRecordingsListActivity.onUploadingServiceStatusChanged();
			return;
		}
		
		
		// A 1 ms postDelayed runs updateLayout on the view's UI thread rather than on the caller's
		// thread.
		instance.view.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (aUploading) {
					instance.updateLayout();
				}
			}}, 1);
	}

	/**
	 * The recordings list is notified first in every case. A live screen showing this recording
	 * then moves to GeneratingVideoState, subject to setUploadingState's recording check, and
	 * every live screen refreshes the user's videos.
	 */
	public static void onUploadingServiceCompleted(Context aContext, final String aRecordingId) {		
		MyRecordingsListActivity.onUploadingServiceCompleted(aContext, aRecordingId);
		
		final VideoInfoActivity instance = sInstance;
		if (instance != null) {
			instance.view.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (aRecordingId.equals(instance.iRecordingId)) {
						instance.setUploadingState(new GeneratingVideoState());
					}
					instance.refreshUserVideos();
				}}, 1);
		}
	}

	/**
	 * Matches the screen either by recording id or by video id, then turns a recording screen into
	 * a video screen. Clearing iRecordingId first lifts setUploadingState's recording check and
	 * stops updateLayout from reading metadata. setLayout then wires the play button and labels
	 * for the new data.
	 */
	public static void onGeneratingFreeDone(final String aInternalID, final VideoData aVideoData) {
		final VideoInfoActivity instance = sInstance;
		if (instance != null) {
			instance.view.postDelayed(new Runnable() {

				@Override
				public void run() {
		    		if ((instance.iRecordingId != null && instance.iRecordingId.equals(aInternalID)) ||
		    			(instance.iVideoData != null && instance.iVideoData.Id.equals(aVideoData.Id))) {
							instance.iRecordingId = null;
		    				instance.iVideoData = aVideoData;
		    				instance.setLayout();
		    				instance.updateLayout();
		    		}
				}}, 1);
		}
	}
	

	/**
	 * Uses the same matching as onGeneratingFreeDone but skips setLayout, so the labels keep their
	 * previous text.
	 */
	public static void onGeneratingFreeFailed(final String aInternalID, final VideoData aVideoData) {
		final VideoInfoActivity instance = sInstance;
		if (instance != null) {
			instance.view.postDelayed(new Runnable() {

				@Override
				public void run() {
		    		if ((instance.iRecordingId != null && instance.iRecordingId.equals(aInternalID)) ||
		    			(instance.iVideoData != null && instance.iVideoData.Id.equals(aVideoData.Id))) {
							instance.iRecordingId = null;
		    				instance.iVideoData = aVideoData;
		    				instance.updateLayout();
		    		}
				}}, 1);
		}
	}
	
	/**
	 * HD results are matched by video id only, since HD can be requested only for an existing
	 * video.
	 */
	public static void onGeneratingHDFailed(final VideoData aVideoData) {
		final VideoInfoActivity instance = sInstance;
		if (instance != null) {
			instance.view.postDelayed(new Runnable() {

				@Override
				public void run() {
		    		if ((instance.iVideoData != null && instance.iVideoData.Id.equals(aVideoData.Id))) {
						instance.iRecordingId = null;
	    				instance.iVideoData = aVideoData;
	    				instance.updateLayout();
		    		}
				}}, 1);
		}
	}

	/**
	 * Adopts the video that carries the HD result and redraws the screen.
	 */
	public static void onGeneratingHDDone(final VideoData aNewVideo) {
		final VideoInfoActivity instance = sInstance;
		if (instance != null) {
			instance.view.postDelayed(new Runnable() {

				@Override
				public void run() {
		    		if ((instance.iVideoData != null && instance.iVideoData.Id.equals(aNewVideo.Id))) {
						instance.iRecordingId = null;
	    				instance.iVideoData = aNewVideo;
	    				instance.updateLayout();
		    		}
				}}, 1);
		}
	}
	
	/**
	 * When offline, a toast is shown, a failed connectivity event is sent and nothing else
	 * happens. Without a stored token the authorization screen opens, and onActivityResult calls
	 * this method again after saving the token. Definitions.DBG_UPLOAD_VIDEO_ID replaces the real
	 * id whenever it is set.
	 */
	private void uploadVideoToDropbox() {
		if (iVideoData != null) {
			if (isDeviceOffline()) {
				AppAnalytics.getInstance().sendShareConnectivityEvent(false, "DeviceOffline", iVideoData.Id);
				return;
			}
			String accessToken = UserDetails.loadDropboxToken(this); 
			if (!Utils.hasContent(accessToken)) {
				openAuthenticationWindowForDropbox();
			}
			else {
				String videoId = (Definitions.DBG_UPLOAD_VIDEO_ID != null) ? Definitions.DBG_UPLOAD_VIDEO_ID : iVideoData.Id;
				String videoTitle = iVideoData.Name;
				UploadVideoToDropboxTask task = new UploadVideoToDropboxTask(videoId, videoTitle, accessToken);
				task.execute();
			}
		}
		
	}
	
	/**
	 * The share event is sent before the token check, so it is counted even when authorization has
	 * to run first. Dropbox uploads send no share event.
	 */
	protected void uploadVideoToYoutube() {
		if (iVideoData != null) {
			if (isDeviceOffline()) {
				AppAnalytics.getInstance().sendShareConnectivityEvent(false, "DeviceOffline", iVideoData.Id);
				return;
			}
			
			sendShareEvent(SHARE_WITH_YOUTUBE);			
			
			String accessToken = UserDetails.loadYoutubeAccessToken(this); 
			if (!Utils.hasContent(accessToken)) {
				openAuthenticationWindowForYoutube();
			}
			else {
				String videoId = (Definitions.DBG_UPLOAD_VIDEO_ID != null) ? Definitions.DBG_UPLOAD_VIDEO_ID : iVideoData.Id;
				String videoTitle = iVideoData.Name;
				UploadVideoToYoutubeTask task = new UploadVideoToYoutubeTask(videoId, videoTitle, accessToken);
				task.execute();
			}
		}		
	}
	
	/**
	 * The token is stored under "fbToken". With no token the login runs. With a token but without
	 * publish permission, iRequestPermission is set before login so that executeRequest asks for
	 * it.
	 */
	protected void uploadVideoToFb() {
		if (iVideoData != null) {
			if (isDeviceOffline()) {
				AppAnalytics.getInstance().sendShareConnectivityEvent(false, "DeviceOffline", iVideoData.Id);
				return;
			}

			sendShareEvent(SHARE_WITH_FACEBOOK);			
			
			String fbToken = SettingsActivity.getString(this, "fbToken");
			if(fbToken == null){
				loginOnFaceBook();				
			}
			else{
				if(!checkPermissions()){
					iRequestPermission = true;
					loginOnFaceBook();
				}
				else
					executeUploadVideoToFbTask();
			}			
		}				
	}
	
	/**
	 * Also run by FBConnectCall once the server has linked the Facebook account.
	 */
	private void executeUploadVideoToFbTask() {
		String videoId = (Definitions.DBG_UPLOAD_VIDEO_ID != null) ? Definitions.DBG_UPLOAD_VIDEO_ID : iVideoData.Id;
		UploadVideoToFBTask task = new UploadVideoToFBTask(videoId);
		task.execute();
	}

	/**
	 * Users who are not logged in get the register dialog. The iPaymentOperation check ignores
	 * taps while a payment flow is running. The approved type chooses the task: one HD video with
	 * credit, or a full-day request built from iVideoData.
	 */
	protected void generateHD(final VideoData aVideoData) {
		if (!AppData.getInstance().isUserLoggedIn(this)) {
			new RegisterDialog(this).show(false);
		}
		else if (iPaymentOperation == null) {
			OperationInfo info = new OperationInfo(aVideoData.SiteId, OperationType.SINGLE_VIDEO, iVideoData);
			iPaymentOperation = new PaymentOperation(this, info, new PaymentOperationEvents() {
				
				@Override
				public void onPaymentError(String error) {
					iPaymentOperation = null;
					showError(error, "");
				}
				
				@Override
				public void onPaymentCanceled() {
					iPaymentOperation = null;
				}
				
				@Override
				public void onPaymentApproval(OperationType aType) {
					iPaymentOperation = null;
					if (aType == OperationType.SINGLE_VIDEO) {
						GeneratePremiumTask task = new GeneratePremiumTask(aVideoData, true);
						task.execute();
					}
					else if (aType == OperationType.FULL_DAY) {
						// DayData wraps the shown video and its site for the full-day request.
						MyRecordingsListActivity.DayData dayData = 
								new MyRecordingsListActivity.DayData(iVideoData, iVideoData.SiteId);
						GeneratePremiumForFullDayTask task = new GeneratePremiumForFullDayTask(dayData);
						task.execute();
					}
				}

				@Override
				public void onPaymentLoading(boolean load) {
					setLoadingState( load);					
				}
			});
			
			// Results of any screen started by the payment flow come back through onActivityResult
			// to handleActivityResult.
			iPaymentOperation.requestOperation();
		}
	}

	/**
	 * The task reports to this screen through the DeleteVideoEvents callbacks below.
	 */
	private void deleteVideo(String aVideoId) {
		DeleteVideo task = new DeleteVideo(this, aVideoId, this);
		task.execute();
	}
	
	/**
	 * Details are appended only when the app_loacle resource is "en" and the details have content.
	 * For example, ("Request failed", "timeout") shows "Request failed: timeout" in English and
	 * "Request failed" otherwise. The label slides in on each call.
	 */
	private void showError(String aMessage, String aDetails) {
		lblErrorMessage.setVisibility(View.VISIBLE);
		if (getString(R.string.app_loacle).equals("en") && Utils.hasContent(aDetails)) {
			lblErrorMessage.setText(aMessage + ": " + aDetails);
		}
		else {
			lblErrorMessage.setText(aMessage);
		}
		lblErrorMessage.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left));
	}
	
	/**
	 * INVISIBLE keeps the label's space, so hiding an error does not shift the layout.
	 */
	public void hideError() {
		lblErrorMessage.setVisibility(View.INVISIBLE);
		lblErrorMessage.setText(" ");
	}

	
	public void refreshUserVideos() {
		GetMyVideosInBG task = new GetMyVideosInBG(this);
		task.execute();
	}

	/**
	 * When the deleted video is the one shown, its cached free, public, medium and HD files are
	 * removed and the screen finishes. The recordings list is notified and the video list
	 * refreshed in every case.
	 */
	@Override
	public void DeleteVideoEvents_onVideoDeleted(String aVideoId) {
		if (iVideoData != null && iVideoData.Id.equals(aVideoId)) {
			
			// delete free video files if exist
			if (iVideoData.FreeVideoUrl != null) {
				File file = new File(MainActivity.getVideoFilenameFree(iVideoData.FreeVideoUrl));
				if (file.exists()) {
					file.delete();
				}
				File publicFile = new File(MainActivity.getVideoFilenameFreePublic(iVideoData.FreeVideoUrl));
				if (publicFile.exists()) {
					publicFile.delete();
				}
			}
			// delete medium video files if exist
			if (iVideoData.MediumVideoUrl != null) {
				File file = new File(MainActivity.getVideoFilenameMedium(iVideoData.MediumVideoUrl));
				if (file.exists()) {
					file.delete();
				}
			}
			// delete hd video files if exist
			if (iVideoData.HDVideoUrl != null) {
				File file = new File(MainActivity.getVideoFilenameHD(iVideoData.HDVideoUrl));
				if (file.exists()) {
					file.delete();
				}
			}
			
			finish();
		}
		MyRecordingsListActivity.onVideoDeleted(aVideoId);
		refreshUserVideos();
	}

	@Override
	public void DeleteVideoEvents_showError(String aMessage, String aDetails) {
		showError(aMessage, aDetails);
	}

	@Override
	public void DeleteVideoEvents_onLoading(boolean aLoading) {
		setLoadingState(aLoading);
	} 	
	

	/**
	 * Plays an existing HD file, offers to cancel a running download, or starts one. After
	 * cancelDownloadHD the stored id is 0, so the call repeated in the confirm handler reaches
	 * downloadHD unless the file has appeared.
	 */
	protected void playOrDownloadHD() {
		if (iVideoData != null) {
			String filename = MainActivity.getVideoFilenameHD(iVideoData.HDVideoUrl);
			File file = new File(filename);
			if (file.exists()) {
				playHD();
			}
			else if (isDownloadingHD()) {
				QueryDialog dialog = new QueryDialog(this);
				dialog.setMessage(R.string.error_video_currently_downloading_cancel_it);
				dialog.setOnConfirmListener(new Runnable() {
					@Override
					public void run() {
						cancelDownloadHD();
						playOrDownloadHD();
					}
				});
				dialog.show();
			}
			else {
				downloadHD();
			}
		}
	}
	
	/**
	 * Returns true only when no HD download is pending and the file exists. The file is then
	 * handed to an external player through ACTION_VIEW.
	 */
	protected boolean playHD() {
		boolean retVal = false;
		if (iVideoData != null) {
			if (!isDownloadingHD()) {
				String filename = MainActivity.getVideoFilenameHD(iVideoData.HDVideoUrl);
				File file = new File(filename);
				if (file.exists()) {
					AppAnalytics.getInstance().sendWatchVideoEvent(iVideoData.Id, "hd");
					Intent intenet = createIntentForPlayVideo(Uri.fromFile(file).toString());
					intenet.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intenet);
					retVal = true;
				}
			}
		}
		
		return retVal;
	}
	
	/**
	 * When the medium URL equals the HD URL and the medium file is cached, the file is copied
	 * instead of downloaded. If the copy fails, the network path below runs.
	 */
	protected void downloadHD() {
		if (iVideoData != null) {
			final String filename = MainActivity.getVideoFilenameHD(iVideoData.HDVideoUrl);
			if (iVideoData.MediumVideoUrl != null && iVideoData.HDVideoUrl.equals(iVideoData.MediumVideoUrl)) {
				File file = new File(MainActivity.getVideoFilenameMedium(iVideoData.MediumVideoUrl));
				if (file.exists()) {
					boolean success = Utils.copyFile(file.getAbsolutePath(), filename);
					if (success) {
						Utils.updateMediaFolderWithNewFile(this, new File(filename));
						updateLayout();
						return;
					}
				}
			}
			
			// Candidates are tried in order, local URL first and then the remote one. The probing
			// runs on a background thread because network calls are not allowed on the main
			// thread.
			final String HDUrl = iVideoData.HDVideoUrl;
			final String localHDUrl = SiteDataOld.generateLocalUrl(HDUrl);
			final String[] urls = new String[] { localHDUrl, HDUrl };
			
			setLoadingState(true);
			Thread thread = new Thread(new Runnable() {

				@Override
				public void run() {
					boolean urlAvailable = false;
					// The loop stops at the first candidate that answers 200; empty candidates are
					// skipped without a request.
					for (int i = 0; i < urls.length && !urlAvailable; i++) {
						if (Utils.hasContent(urls[i])) {
							urlAvailable = isUrlAvailable(urls[i]);
							if (urlAvailable) {
								final String urlToDownload = urls[i];
								// UI work is posted through btnSaveToGallery only while a screen
								// is still alive. The layout is refreshed 500 ms after the
								// download is enqueued.
								if (sInstance != null) {
									sInstance.btnSaveToGallery.post(new Runnable() {
										
										@Override
										public void run() {
											setLoadingState(false);
											startDownloadHD(urlToDownload, filename, iVideoData.Name);
											
											// set timer to update the layout after connection
											btnSaveToGallery.postDelayed(new Runnable() {
												
												@Override
												public void run() {
													updateLayout();
												}
											}, 500);
										}
									});
								}
							}
						}
					}
					
					// When no candidate answered, a dialog reports that the media file cannot be
					// downloaded.
					if (!urlAvailable && sInstance != null) {
						sInstance.btnSaveToGallery.post(new Runnable() {
							
							@Override
							public void run() {
								setLoadingState(false);
								InfoDialog dialog = new InfoDialog(VideoInfoActivity.this);
								dialog.setMessage(R.string.error_download_media_file);
								dialog.show();
							}
						});
					}
				}
			});
			thread.start();
		}
	}
	
	/**
	 * Returns true only for HTTP 200. Any exception, such as a malformed URL or the 8000 ms
	 * connect timeout running out, returns false. The connection is closed in every case.
	 */
	public boolean isUrlAvailable(String aUrl){
		boolean retVal = false;
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(aUrl);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(8000);
			int code = urlConnection.getResponseCode();
			if (code == 200) {
				retVal = true;
			}
			else {
				retVal = false;
			}
		}
		catch (Throwable e) {
		}
		finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return retVal; 		
		
	}
		
	/**
	 * A stored id of 0 means no download. A finished job, successful or failed, is reported to
	 * analytics once and then cleared through cancelDownloadHD, and the method returns false. A
	 * pending, running or paused job returns true. An id the DownloadManager no longer knows is
	 * reset to 0.
	 */
	private boolean isDownloadingHD() {
		if (dm == null) {
			dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		}
		
		// check if downloads is currently downloading
		long id = UserDetails.loadDownloadId(this);
		if (id != 0) {
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(id);
			Cursor cursor = dm.query(query);
			if (cursor.moveToFirst()) {
				int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
				int status = cursor.getInt(columnIndex);
				// The status is all that is read, so the cursor is closed before the branches.
				cursor.close();
				if (status == DownloadManager.STATUS_FAILED ||
					status == DownloadManager.STATUS_SUCCESSFUL) {
					boolean success = (status == DownloadManager.STATUS_SUCCESSFUL);
					String errorMessage = success ? null : "DownloadManagerError";
					AppAnalytics.getInstance().sendDownloadConnectivityEvent(success, errorMessage, iVideoData.Id, "hd");
					
					cancelDownloadHD();
					return false;
				}
				return true;
			}
			else {
				cursor.close();
				UserDetails.saveDownloadId(this, 0);
			}
		}
		return false;
	}

	/**
	 * The DownloadManager writes straight to the HD file path. If enqueue throws, for example when
	 * the system download service is disabled, a toast is shown and no id is stored.
	 */
	private void startDownloadHD(String aURL, String filename, String name) {
		if (dm == null) {
			dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		}
				
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(aURL));		
		request.setDestinationUri(Uri.fromFile(new File(filename)));
		request.setDescription(getString(R.string.app_name) + " - Downloading " + name);		
		
		try {
			currDownloadId = dm.enqueue(request);
		} catch (Throwable e) {
			Toast.makeText(this, R.string.error_download_manager_is_off, Toast.LENGTH_LONG).show();
			return;
		}
		
		UserDetails.saveDownloadId(this, currDownloadId);		
	}
	
	/**
	 * Only a positive stored id is removed from the DownloadManager; the stored id is then reset
	 * to 0.
	 */
	protected void cancelDownloadHD() {
		// Cancel pending download
		if (dm == null) {
			dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);		
		}

		long id = UserDetails.loadDownloadId(this);
		if (id > 0) {                                                
			dm.remove(id);
			UserDetails.saveDownloadId(this, 0);
		}                
	}

	/**
	 * Built on first use; it maps server error codes to message resources.
	 */
	Hashtable<String, Integer> mappedErrorMessages;
	private void showUploadError(String errorStatus) {
		if (mappedErrorMessages == null) {
			mappedErrorMessages = new Hashtable<String, Integer>();
			mappedErrorMessages.put("ERROR_INVALID_AUTHENTICATION_TOKEN", R.string.error_invalid_authentication_token);
			mappedErrorMessages.put("ERROR_NO_LINKED_YOUTUBE_ACCOUNT_OR_NO_CHANNEL", R.string.error_no_linked_youtube_account_or_no_channel);
			mappedErrorMessages.put("ERROR_EXTERNAL_UPLOAD_FAILED", R.string.error_upload_failed);
			mappedErrorMessages.put("ERROR_CANNOT_READ_VIDEO_FILE", R.string.error_cannot_read_video_file);
			mappedErrorMessages.put("ERROR_WRONG_PARAMETERS", R.string.error_wrong_parameters);
			mappedErrorMessages.put("ERROR_VIDEO_CURRENTLY_UPLOADING", R.string.error_video_currently_uploading);	
		}
		
		// Codes missing from the map show error_unknown; for example "ERROR_WRONG_PARAMETERS"
		// shows error_wrong_parameters.
		int resId = R.string.error_unknown;
		if (mappedErrorMessages.containsKey(errorStatus)) {
			resId = mappedErrorMessages.get(errorStatus);			
		}
		
		InfoDialog dialog = new InfoDialog(this);
		dialog.setMessage(resId);
		dialog.show();
	}
		
	/**
	 * The token comes back in the "access_token" extra, which onActivityResult saves before
	 * retrying the upload.
	 */
	public void openAuthenticationWindowForDropbox() {
		Intent intent = new Intent(this, DropboxAccessTokenActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(intent, Definitions.ACTIVITY_RESULT_DROPBOX_ACCESS_TOKEN);		
	}
	
	public void openAuthenticationWindowForYoutube() {
		Intent intent = new Intent(this, YoutubeAccessTokenActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(intent, Definitions.ACTIVITY_RESULT_YOUTUBE_ACCESS_TOKEN); 
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean handled = false;
		// Any request code other than the Dropbox and YouTube token screens' is offered to the
		// Facebook session, then to the payment operation, and only then to the superclass.
		if (requestCode == Definitions.ACTIVITY_RESULT_DROPBOX_ACCESS_TOKEN) {			
			// Only RESULT_OK is handled; a cancelled authorization does nothing.
			if (resultCode == RESULT_OK) {
				String accessToken = data.getStringExtra("access_token");
				if (!Utils.hasContent(accessToken)) {
					Toast.makeText(this, "Dev problem: Access token returned null !", Toast.LENGTH_LONG).show();
				}
				else { // save the access token and start the upload process
					UserDetails.saveDropboxToken(this, accessToken);
					uploadVideoToDropbox();					
				}				
			}			
		}
		else if (requestCode == Definitions.ACTIVITY_RESULT_YOUTUBE_ACCESS_TOKEN) {
			if (resultCode == RESULT_OK) {
				String accessToken = data.getStringExtra("access_token");
				String refresh_token = data.getStringExtra("refresh_token");
				if (!Utils.hasContent(accessToken)) {
					Toast.makeText(this, "Dev problem: Access token returned null !", Toast.LENGTH_LONG).show();
				}
				else { // save the access token and refresh token and start the upload process
					// The refresh token is saved as returned, even when it is absent.
					UserDetails.saveYoutubeAccessToken(this, accessToken);
					UserDetails.saveYoutubeRefreshToken(this, refresh_token);
					uploadVideoToYoutube();					
				}				
			}			
		}	
		else if(handleActivityResultForFacebbok(requestCode, resultCode, data)){		
		}
		else {
			if (iPaymentOperation != null) {
				handled = iPaymentOperation.handleActivityResult(requestCode, resultCode, data);
			}
			
			if (!handled) {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}
	
	public static Intent createIntentForPlayVideo(String aVideoUri) {
		Uri uri = Uri.parse(aVideoUri);
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "video/*");
		return intent;
	}
	
	private Drawable getThumbnail(String path) {		
		File iVideoFile = new File(path);
		Drawable drawable = null;
		if (iVideoFile.exists()) {
			Bitmap thumb = ThumbnailUtils.createVideoThumbnail(path, 2);
			drawable = new BitmapDrawable(getResources(), thumb);
		}
		return drawable;
	}

	private Bitmap getThumbnailImage(String path) {		
		File iVideoFile = new File(path);
		Bitmap thumb = null;
		if (iVideoFile.exists()) {
			thumb = ThumbnailUtils.createVideoThumbnail(path, 2);
		}
		return thumb;
	}

	public byte[] readBytes(InputStream inputStream) throws IOException {
		// this dynamically extends to take the bytes you read
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

		// this is storage overwritten on each iteration with bytes
		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];

		// we need to know how may bytes were read to write them to the byteBuffer
		int len = 0;
		while ((len = inputStream.read(buffer)) != -1) {
			byteBuffer.write(buffer, 0, len);
		}

		// and then we can return your byte array.
		return byteBuffer.toByteArray();
	}
	
	private List<String> permissions = new ArrayList<String>();
	
	/**
	 * Returns true only when an active session exists and its permission list contains
	 * "publish_actions"; with no session it returns false.
	 */
	public boolean checkPermissions() {
		boolean retVal = false;

		Session s = Session.getActiveSession();
		if (s != null) {
			s.getPermissions();
			if(s.getPermissions().contains("publish_actions"))
				retVal = true;
			else
				retVal = false;
		}

		return retVal;
	}
	
	/**
	 * Asks for the publish permissions in permissions. The answer returns through onActivityResult
	 * to the session; nothing happens without an active session.
	 */
	public void requestPermissions() {		
		Session session = Session.getActiveSession();
		if (session != null) {
			Session.NewPermissionsRequest request = new Session.NewPermissionsRequest(this, permissions);
			session.requestNewPublishPermissions(request);
		}
	}	
	
	
	/**
	 * Records the back button's screen position on every focus change, both gained and lost.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		int[] location = new int[2];
		btnBack.getLocationOnScreen(location);

		//Initialize the Point with x, and y positions
		p = new Point();
		p.x = location[0];
		p.y = location[1];
	}
	
	@SuppressLint("NewApi")
	private void showPopup(final Activity context, Point p) {
		Display display = getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int width = size.x;
		int height = size.y;

		int popupWidth = width - 20;
		int popupHeight = height - 100;

		// Inflate the popup_layout.xml
		LinearLayout viewGroup = (LinearLayout) context.findViewById(R.id.popup);
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = layoutInflater.inflate(R.layout.popup_layout, viewGroup);

		// Creating the PopupWindow
		final PopupWindow popup = new PopupWindow(context);
		popup.setContentView(layout);
		popup.setWidth(popupWidth);
		popup.setHeight(popupHeight);
		popup.setFocusable(true);

		// Some offset to align the popup a bit to the right, and a bit down, relative to button's position.
		int OFFSET_X = 0;
		int OFFSET_Y = 0;

		// Clear the default translucent background
		popup.setBackgroundDrawable(new BitmapDrawable());

		// Displaying the popup at the specified location, + offsets.
		popup.showAtLocation(layout, Gravity.TOP, p.x + OFFSET_X, p.y - OFFSET_Y);

		ImageButton fbBtn = (ImageButton)layout.findViewById(R.id.btnFb);
		fbBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {				
				uploadVideoToFb();
				popup.dismiss();
			}				
		});

		ImageButton youTBtn = (ImageButton)layout.findViewById(R.id.btnYouTube);
		youTBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {			
				uploadVideoToYoutube();
				popup.dismiss();
			}				
		});		
	}
	
	/**
	 * With null data the track and time labels are empty and the name shows a missing-data text.
	 * The site name is looked up by SiteId and stays empty when the site is unknown.
	 */
	private void setScreenTitle(VideoData aData) {
		findViewById(R.id.layoutTitle).setVisibility(View.VISIBLE);
		TextView lblVideoTrack = (TextView)findViewById(R.id.lblVideoTrack);
		lblVideoTrack.setText(aData != null ? aData.getTrackSymbol() : "");
		
		TextView lblVideoName = (TextView)findViewById(R.id.lblVideoName);
		TextView lblVideoTime = (TextView)findViewById(R.id.lblVideoTime);
		lblVideoName.setText(aData != null ? aData.Name : "Video data missing!");
		lblVideoTime.setText(aData != null ? aData.formatDate("HH:mm") : "");
		
		TextView lblSiteName = (TextView)findViewById(R.id.lblSiteName);
		SiteData info = aData != null ? AppData.getInstance().getSite(aData.SiteId) : null;
		lblSiteName.setText(info != null ? info.siteName : "");
	}	

	
	/**
	 * Prefers the HD URL, then the free URL. It returns null when neither is ready, and its
	 * callers then show a toast. The medium URL is never offered.
	 */
	private String getVideoLink() {
		String link = null;
		
		if (iVideoData != null) {
			if (iVideoData.isHDReady()) {
				link = iVideoData.HDVideoUrl;
			}
			else if (iVideoData.isFreeReady()) {
				link = iVideoData.FreeVideoUrl;
			}
		}
		return link;
	}
	
	private void emailVideoLink() {	
		String link = getVideoLink();
		if (link == null) {
			Toast.makeText(getContext(), "Video url is missing!", Toast.LENGTH_SHORT).show();
		}
		else {
			sendShareEvent(SHARE_WITH_EMAIL);
			String username = UserDetails.loadUserEmail(getContext());
			// The user's stored email is passed to Utils.mail together with the video name and
			// link.
			Utils.mail(getContext(), username, "ClipShare - " + iVideoData.Name,  getString(R.string.watch_my_video_at) + "\n" + link + "\n\n" + getString(R.string.support_with_email));
		}
		
	}
	
	protected void shareVideoLink() {
		String link = getVideoLink();
		if (link == null) {
			Toast.makeText(getContext(), "Video url is missing!", Toast.LENGTH_SHORT).show();
		}
		else {
			sendShareEvent(SHARE_WITH_SYSTEM_SHARE);
			Utils.share(getContext(), "ClipShare - " + iVideoData.Name,  getString(R.string.watch_my_video_at) + "\n" + link);
		}
	}

/////////////FACEBOOK/////////////////////////////////////////////////////	
	protected boolean handleActivityResultForFacebbok(int aRequestCode, int aResultCode, Intent aData) {
		boolean retVal = false;
		
		if(aData == null)
			return false;
		
		Session session = Session.getActiveSession();
		retVal = session != null && session.onActivityResult(this, aRequestCode, aResultCode, aData);
		
		return retVal;
	}
	
	/**
	 * Without an active session, a new session is opened for publishing with the permission list
	 * and SUPPRESS_SSO, which makes the SDK use its web login dialog instead of the native app.
	 * With an existing session, openActiveSession is allowed to show login UI. In both paths an
	 * opened session saves "fbToken" and runs executeRequest. Exceptions are only printed.
	 */
	public void loginOnFaceBook() {		
		try {			
			final Session activeSession = Session.getActiveSession();   			
			if(activeSession == null)
			{
				Session session = new Session(this);			
				Session.OpenRequest openRequest = new Session.OpenRequest(this);
				openRequest.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
				openRequest.setPermissions(permissions);
				openRequest.setCallback( new Session.StatusCallback()
					{			    	
					@Override
					public void call(Session session, SessionState state,
							Exception exception) {
						if (state.isOpened()) {	
							String fbAccessToken = session.getAccessToken();
							SettingsActivity.setString(getContext(), "fbToken", fbAccessToken);
							executeRequest(session, fbAccessToken);
						}					
					}				
				});			

				// The session is made active before opening, so the login result reaches it
				// through handleActivityResultForFacebbok.
				Session.setActiveSession(session);
				session.openForPublish(openRequest);
			}
			else 
			{			
				Session.openActiveSession(this, true, new Session.StatusCallback() {						
					@Override
					public void call(Session session, SessionState state,
							Exception exception) {
						if (state.isOpened()) {
							String fbAccessToken = session.getAccessToken();
							SettingsActivity.setString(getContext(), "fbToken", fbAccessToken);
							executeRequest(session, fbAccessToken);
						}					
					}
				});							
			}			
		} 
		catch (Exception e) {
			e.printStackTrace();
		}  
   	}
	
	private void facebookSingOut() {
		Session session = Session.getActiveSession();
		if (session != null) { 
			session.closeAndClearTokenInformation();
			Session.setActiveSession(null);
		}    	    	
	}
	
	/**
	 * Fetches the Graph "me" user asynchronously and stores id, name and a connected flag. With
	 * publish permission missing, it asks for it once when iRequestPermission is set and otherwise
	 * shows a denial toast. With permission present, FBConnectCall links the account to the server
	 * user, and that call starts the upload on success. A null user does nothing.
	 */
	public void executeRequest(Session session, final String fbAccessToken) {
		Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {

			@Override
			public void onCompleted(GraphUser user, Response response) {					
				if(user!=null)
				{
					try {
						String fbUserId =  user.getId();
						SettingsActivity.setString(getContext(), "fbUserId", fbUserId);

						String fbName = user.getFirstName() + " " + user.getLastName();
						SettingsActivity.setString(getContext(), "fbName", fbName);
						SettingsActivity.setString(getContext(), "fb_connected", "ok");	
						
						if(!checkPermissions()){
							if(iRequestPermission){
								iRequestPermission = false;
								requestPermissions();
							}
							else{
								Toast.makeText(getContext(), R.string.facebook_publish_permission_denied, Toast.LENGTH_LONG).show();
							}
						}
						else{
							FBConnectCall fbc = new FBConnectCall(UserDetails.loadUserTicket(getContext()), fbUserId, fbAccessToken);
							fbc.execute();
						}
						
					} catch (Exception e) {
						e.printStackTrace();
					}					
				}					
			}
		});
	}	
	
	/**
	 * Toast variants, unlike the two-argument showError, which writes into the error label.
	 */
	private void showError(int resId){
		showError(getString(resId));
	}
	
	private void showError(String message){
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}	
	
	/**
	 * A non-empty medium URL replaces the free URL, the cache path and the local URL, and clears
	 * the public path, so only free videos are saved to the gallery. For example, free "a" with
	 * medium "b" plays "b" with type "medium" and an empty public path.
	 */
	private void downloadAndPlayFreeOrMedium(VideoData aVideoData, boolean aSaveFreeToGallery) {
		String url = aVideoData.FreeVideoUrl;
		String filepath = MainActivity.getVideoFilenameFree(aVideoData.FreeVideoUrl);
		String localUrl = SiteDataOld.generateLocalUrl(aVideoData.FreeVideoUrl);
		String publicFilePath = aSaveFreeToGallery ? MainActivity.getVideoFilenameFreePublic(aVideoData.FreeVideoUrl) : "";
		String videoType = "free";
		if (Utils.hasContent(aVideoData.MediumVideoUrl)) {
			url = aVideoData.MediumVideoUrl;
			filepath = MainActivity.getVideoFilenameMedium(aVideoData.MediumVideoUrl);
			localUrl = SiteDataOld.generateLocalUrl(aVideoData.MediumVideoUrl);
			videoType = "medium";
			publicFilePath = "";
		}
		
		Intent intenet = new Intent(this, VideoPlayerWithDownloadActivity.class);
		intenet.putExtra("video_type", videoType);
		// The id comes from the activity's iVideoData; the callers pass that same object as
		// aVideoData.
		intenet.putExtra("video_id", iVideoData.Id);
		intenet.putExtra("video_url", url);
		intenet.putExtra("video_local_url", localUrl);
		intenet.putExtra("video_filename", filepath);
		intenet.putExtra("video_filename_public", publicFilePath);
		intenet.putExtra("loading_type", getString(R.string.loading_video)); 		
		startActivity(intenet);
	}
	
	/**
	 * Asks the server to post the video to the linked Facebook account. This task is given to
	 * UnauthorizedTicketHandler as an HttpTaskCreator, and createTask builds an identical new task
	 * for it.
	 */
	class UploadVideoToFBTask extends HttpToJsonTask implements HttpTaskCreator
	{
		private String iVideoId;
		
		public UploadVideoToFBTask(String aVideoId){			
			iVideoId = aVideoId;
			try {
				String url = "https://api.clipstore.example/UploadVideoToFacebook?ticket=<ticket>&rec_id=<record_id>";				
				url = url.replace("<record_id>", aVideoId);
				url = url.replace("<ticket>", UserDetails.loadUserTicket(VideoInfoActivity.this));
				
				Url = url;	
				setHttpErrorHandler(new UnauthorizedTicketHandler(VideoInfoActivity.this, this));
			} catch (Throwable e) {
				// If composing fails, the error goes to the label and Url is left unset.
				showError("Error while composing task for upload", e.toString());
			}		
		}

		@Override
		public HttpAsyncTask createTask() {
			return new UploadVideoToFBTask(iVideoId);
		}	

		/**
		 * A missing "success" key makes getBoolean throw. Statuses meaning the Facebook link or
		 * session is invalid sign the user out of Facebook locally and show the session-expired
		 * message; other statuses use the mapped dialog. A parsed response is reported as a
		 * successful connection whatever its success flag.
		 */
		@Override
		protected void onResponseJSONObject(JSONObject aJsonObject) throws Throwable {
			super.onResponseJSONObject(aJsonObject);
			
			boolean success = aJsonObject.getBoolean("success");
			if (success) {
				InfoDialog dialog = new InfoDialog(VideoInfoActivity.this);
				dialog.setMessage(R.string.transfer_to_fb_success);
				dialog.show();				
			}
			else {
				String errorStatus = aJsonObject.optString("error", "Unknown error");
				// These three statuses are compared ignoring case.
				if(errorStatus.equalsIgnoreCase("ERROR_NO_LINKED_FACEBOOK_ACCOUNT")||
					errorStatus.equalsIgnoreCase("ERROR_INVALID_AUTHENTICATION_CREDENTIALS") || errorStatus.equalsIgnoreCase("ERROR_CANNOT_GET_FACEBOOK_USER_INFO")){
					
					DrawerUtils.singoutFromFacebook(getContext());					
					showError(getString(R.string.upload_error_facebook_session_expired), null);
				}else if(errorStatus.equals("ERROR_NO_LINKED_FACEBOOK_ACCOUNT")){
					
					String fbUserId = SettingsActivity.getString(getContext(), "fbUserId");
					String fbToken = SettingsActivity.getString(getContext(), "fbToken");
					
					FBConnectCall fbc = new FBConnectCall(UserDetails.loadUserTicket(getContext()),fbUserId ,fbToken);
					fbc.execute();
					return;
				}
				else {					
					showUploadError(errorStatus);
				}
			}
			AppAnalytics.getInstance().sendShareConnectivityEvent(true, null, iVideoData.Id);
		}

		@Override
		protected void onError(Throwable ex) {
			super.onError(ex);
			showError("Error: " + ex.toString(), "");
			// A failed connection is reported with the exception's simple class name as its
			// reason.
			AppAnalytics.getInstance().sendShareConnectivityEvent(false, ex.getClass().getSimpleName(), iVideoData.Id);
		}

		@Override
		protected void onHttpError(int aHttpCode, String aHttpMessage) {
			super.onHttpError(aHttpCode, aHttpMessage);
			showError("Http Error " + aHttpCode + " - " + aHttpMessage, "");
			// HTTP failures are reported to analytics as "HTTP - " plus the status code.
			AppAnalytics.getInstance().sendShareConnectivityEvent(false, "HTTP - " + aHttpCode, iVideoData.Id);
		}

		@Override
		protected void onLoading(boolean aLoading) {
			setLoadingState(aLoading);
		}
		
	}
	
	public class FBRequestListener implements AsyncFacebookRunner.RequestListener{

		@Override
		public void onComplete(String response, Object state) {
			Log.e("response", response);
			try {
				JSONObject jsonResponse = new JSONObject(response);
				String message = (String) jsonResponse.get("message");
			} catch (JSONException e) {		
				e.printStackTrace();
			}		
		}

		@Override
		public void onIOException(IOException e, Object state) {
			Log.e("", "onIOException");	
			e.printStackTrace();
		}

		@Override
		public void onFileNotFoundException(FileNotFoundException e,Object state) {	
			Log.e("", "onFileNotFoundException");
			e.printStackTrace();
		}

		@Override
		public void onMalformedURLException(MalformedURLException e,
				Object state) {
			Log.e("", "onMalformedURLException");
			e.printStackTrace();
		}

		@Override
		public void onFacebookError(FacebookError e, Object state) {
			Log.e("", "onFacebookError");
			e.printStackTrace();
		}		
	}
	
	/**
	 * Links the Facebook id and token to the server user. All three values are URL-encoded as
	 * UTF-8; an encoding error is printed and leaves Url unset.
	 */
	public class FBConnectCall extends HttpToStringTask{
	
		public FBConnectCall(String ticket, String fb_id, String access_token) {			
			try {				
				String url = "https://api.clipstore.example/ConnectToFacebook?ticket=<ticket>&facebook_id=<fb_id>&access_token=<access_token>";				
				url = url.replace("<ticket>", URLEncoder.encode(ticket, "UTF-8"));
				url = url.replace("<fb_id>", URLEncoder.encode(fb_id, "UTF-8"));		
				url = url.replace("<access_token>", URLEncoder.encode(access_token, "UTF-8"));				
				
				Url = url;	
			} catch (UnsupportedEncodingException e) {			
				e.printStackTrace();
			}		
		}	

		/**
		 * The overlay is hidden before parsing. A reply starting with "OK" starts the Facebook
		 * upload; known error strings map to messages, and any other reply is shown as it is in a
		 * toast.
		 */
		@Override
		protected void onResponseString(String aData) throws Throwable {
			setLoadingState(false);
			try {
				if (aData.startsWith("OK")){			
					executeUploadVideoToFbTask();
				}
				else if (aData.equals("ERROR;OPERATION_FAILD")) {
					showError(getString(R.string.server_failure));
				}
				else if (aData.equals("ERROR;WRONG_USERNAME_OR_PASSWORD")) {
					showError(getString(R.string.username_or_password_not_valid));
				}
				else if (aData.equals("ERROR;CANNOT_ATTACH_FACEBOOK_USER_ID_TO_USER")) {
					DrawerUtils.singoutFromFacebook(getContext());
					showError(getString(R.string.can_not_attach_facebook_user_id_to_user), null);
				}
				else {
					showError(aData);
				}				
			}		
			catch (Throwable e) {
				e.printStackTrace();
				Toast.makeText(getContext(), getString(R.string.operation_failure) + "\n\n" + e.toString(), Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected void onLoading(boolean aLoading) {
			setLoadingState(aLoading);
			
		}		
		
		@Override
		protected void onHttpError(int aHttpCode, String aHttpMessage) {
			super.onHttpError(aHttpCode, aHttpMessage);
			showError("HTTP error " + aHttpCode + " - " + aHttpMessage);
		}

		@Override
		protected void onError(Throwable ex) {
			super.onError(ex);
			showError("connection error - " + ex.toString());
		}		
	}
/////////////FACEBOOK/////////////////////////////////////////////////////
	
	/////////////YOUTUBE/////////////////////////////////////////////////////


	
	class UploadVideoToYoutubeTask extends HttpToJsonTask implements HttpTaskCreator
	{
		private String iVideoId;
		private String iVideoTitle;
		private String iPassword;
		private String iAccessToken;
		
		public UploadVideoToYoutubeTask(String aVideoId, String aVideoTitle, String aAccessToken){			
			iVideoId = aVideoId;
			iVideoTitle = aVideoTitle;
			iAccessToken = aAccessToken;			
			
			String url = "https://api.clipstore.example/UploadVideoToYoutube?ticket=<ticket>&rec_id=<rec_id>&video_title=<video_title>&access_token=<access_token>";
			
			try {
				url = url.replace("<ticket>", UserDetails.loadUserTicket(VideoInfoActivity.this)).replace("<rec_id>", aVideoId);
				url = url.replace("<video_title>", URLEncoder.encode(aVideoTitle, "UTF-8"));
				url = url.replace("<access_token>", iAccessToken);			
				Url = url;	
				setHttpErrorHandler(new UnauthorizedTicketHandler(VideoInfoActivity.this, this));
			} catch (Throwable e) {
				showError("Error while composing task for upload", e.toString());
			}		
		}

		@Override
		public HttpAsyncTask createTask() {
			return new UploadVideoToYoutubeTask(iVideoId, iVideoTitle, iAccessToken);
		}	

		/**
		 * An invalid token clears both stored YouTube tokens and reopens authorization, whose
		 * result retries the upload through onActivityResult.
		 */
		@Override
		protected void onResponseJSONObject(JSONObject aJsonObject) throws Throwable {
			super.onResponseJSONObject(aJsonObject);
			
			boolean success = aJsonObject.getBoolean("success");
			if (success) {
				InfoDialog dialog = new InfoDialog(VideoInfoActivity.this);
				dialog.setMessage(R.string.transfer_to_youtube_success);
				dialog.show();				
			}
			else {
				String errorStatus = aJsonObject.optString("error", "Unknown error");
				if(errorStatus.equals("ERROR_INVALID_AUTHENTICATION_TOKEN")){					
					UserDetails.saveYoutubeAccessToken(VideoInfoActivity.this, null);
					UserDetails.saveYoutubeRefreshToken(VideoInfoActivity.this, null);
					openAuthenticationWindowForYoutube();
					
				}else{
					showUploadError(errorStatus);
				}
			}
			AppAnalytics.getInstance().sendShareConnectivityEvent(true, null, iVideoData.Id);
		}

		@Override
		protected void onError(Throwable ex) {
			super.onError(ex);
			showError("Error: " + ex.toString(), "");
			AppAnalytics.getInstance().sendShareConnectivityEvent(false, ex.getClass().getSimpleName(), iVideoData.Id);
		}

		@Override
		protected void onHttpError(int aHttpCode, String aHttpMessage) {
			super.onHttpError(aHttpCode, aHttpMessage);
			showError("Http Error " + aHttpCode + " - " + aHttpMessage, "");
			AppAnalytics.getInstance().sendShareConnectivityEvent(false, "HTTP - " + aHttpCode, iVideoData.Id);
		}

		@Override
		protected void onLoading(boolean aLoading) {
			setLoadingState(aLoading);
		}
		
	}
/////////////YOUTUBE/////////////////////////////////////////////////////
	
/////////////DROPBOX/////////////////////////////////////////////////////
	
	class UploadVideoToDropboxTask extends HttpToJsonTask implements HttpTaskCreator
	{
		private String iVideoId;
		private String iVideoTitle;
		private String iAccessToken;
		
		public UploadVideoToDropboxTask(String aVideoId, String aVideoTitle, String aAccessToken){			
			iVideoId = aVideoId;
			iVideoTitle = aVideoTitle;
			iAccessToken = aAccessToken;
			
			String url = "https://api.clipstore.example/UploadVideoToDropbox?ticket=<ticket>&rec_id=<rec_id>&video_title=<video_title>&access_token=<access_token>";
			
			try {
				url = url.replace("<ticket>", UserDetails.loadUserTicket(VideoInfoActivity.this)).replace("<rec_id>", aVideoId);
				url = url.replace("<video_title>", URLEncoder.encode(aVideoTitle, "UTF-8")).replace("<access_token>", aAccessToken);			
				Url = url;	
				setHttpErrorHandler(new UnauthorizedTicketHandler(VideoInfoActivity.this, this));
			} catch (Throwable e) {
				showError("Error while composing task for upload", e.toString());
			}		
		}

		@Override
		public HttpAsyncTask createTask() {
			return new UploadVideoToDropboxTask(iVideoId, iVideoTitle, iAccessToken);
		}	

		@Override
		protected void onResponseJSONObject(JSONObject aJsonObject) throws Throwable {
			super.onResponseJSONObject(aJsonObject);
			
			boolean success = aJsonObject.getBoolean("success");
			if (success) {
				InfoDialog dialog = new InfoDialog(VideoInfoActivity.this);
				dialog.setMessage(R.string.transfer_to_dropbox_success);
				dialog.show();
				
			}
			else {
				String errorStatus = aJsonObject.optString("error", "Unknown error");
				// An invalid token clears the stored token and reopens authorization, whose result
				// retries the upload through onActivityResult.
				if (errorStatus.equals("ERROR_INVALID_AUTHENTICATION_TOKEN")) {					
					UserDetails.saveDropboxToken(VideoInfoActivity.this, null);					
					openAuthenticationWindowForDropbox();
				}
				else {
					showUploadError(errorStatus);
				}
			}
			AppAnalytics.getInstance().sendShareConnectivityEvent(true, null, iVideoData.Id);
		}

		@Override
		protected void onError(Throwable ex) {
			super.onError(ex);
			showError("Error: " + ex.toString(), "");
			AppAnalytics.getInstance().sendShareConnectivityEvent(false, ex.getClass().getSimpleName(), iVideoData.Id);
		}

		@Override
		protected void onHttpError(int aHttpCode, String aHttpMessage) {
			super.onHttpError(aHttpCode, aHttpMessage);
			showError("Http Error " + aHttpCode + " - " + aHttpMessage, "");
			AppAnalytics.getInstance().sendShareConnectivityEvent(false, "HTTP - " + aHttpCode, iVideoData.Id);
		}

		@Override
		protected void onLoading(boolean aLoading) {
			setLoadingState(aLoading);
		}
		
	}
	
/////////////DROPBOX/////////////////////////////////////////////////////
	private void startRotateAnimation(View aView, boolean aClockDirection) {
		if (aClockDirection) {
			iRotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		}
		else {
			iRotateAnimation = new RotateAnimation(360, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		}
		iRotateAnimation.setDuration(1600);
		iRotateAnimation.setRepeatCount(100000);
		iRotateAnimation.setRepeatMode(Animation.RESTART);
		iRotateAnimation.setInterpolator(new LinearInterpolator());
		
		aView.startAnimation(iRotateAnimation);
	}
	
	/**
	 * Cancels only the animation last stored in iRotateAnimation.
	 */
	private void stopRotateAnimation(){
		if (iRotateAnimation != null) {
			iRotateAnimation.cancel();
			iRotateAnimation = null;
		}
	}

	/**
	 * Shared by every task and by the payment flow. The fade-in runs only when the overlay is not
	 * already shown, and each true call starts a new rotation. Hiding uses INVISIBLE, which keeps
	 * the overlay's space.
	 */
	private void setLoadingState(boolean aLoading) {
		View progressParent = findViewById(R.id.progressParent);
		if (aLoading) {
			if (!progressParent.isShown()) {
				progressParent.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
			}
			progressParent.setVisibility(View.VISIBLE);
			
			startRotateAnimation(progressBar, false);
		}
		else {
			stopRotateAnimation();
			progressParent.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * A screen with a recording id deletes only the local track files, even when it also holds
	 * video data. A video is deleted through the DeleteVideo task, and the screen finishes right
	 * after the task starts.
	 */
	protected void deleteItemWithQuery(){
    	
		Utils.showQueryAlert(this,
		getString(R.string.StringConfirmDeleteTitle),
		getString(R.string.StringConfirmDeleteMessage),
		false, getString(R.string.StringButtonYes), getString(R.string.StringButtonNo),
		new DialogInterface.OnClickListener() {
	
		@Override
			public void onClick(DialogInterface dialog, int which) {
				if(iRecordingId != null){
					deleteTrack();
					Utils.showToast(VideoInfoActivity.this, getString(R.string.StringToastDeleteDone),
							false);
						
						doFinish();
				}
				else if (iVideoData != null) {
					deleteVideo(iVideoData.Id);
					doFinish();
				}
			}
		},
		null);
    }
	
	/**
	 * The edit button in the title bar opens the delete confirmation.
	 */
	private View.OnClickListener iEditVideo = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			deleteItemWithQuery();
		}
	};
	/**
	 * Shows a no-connection toast and returns true when Utils.isOnline reports no network.
	 */
	private boolean isDeviceOffline() {
		boolean retVal = false;
		if (!Utils.isOnline(this)) {
			Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
			retVal = true;			
		}
		return retVal;
	}

	/**
	 * The animation view's background must be an AnimationDrawable for this cast; it is started
	 * each time the views are shown.
	 */
	private void showCreatingHDViews() {
		findViewById(R.id.imageHD).setVisibility(View.VISIBLE);
        findViewById(R.id.lblPreparingHD).setVisibility(View.VISIBLE);
        findViewById(R.id.viewGeneratingHDMask).setVisibility(View.VISIBLE);
        
        View view =  findViewById(R.id.imagePreparingHDAnimation);
        view.setVisibility(View.VISIBLE);
        AnimationDrawable anim = (AnimationDrawable) view.getBackground();
        anim.start();
        
	}
	
	/**
	 * The animation is stopped only if its view was visible, so repeated calls are harmless.
	 */
	private void hideCreatingHDViews() {
        findViewById(R.id.imageHD).setVisibility(View.GONE);
        findViewById(R.id.lblPreparingHD).setVisibility(View.GONE);
        findViewById(R.id.viewGeneratingHDMask).setVisibility(View.GONE);
        
        View view =  findViewById(R.id.imagePreparingHDAnimation);
        if (view.getVisibility() == View.VISIBLE) {
	        view.setVisibility(View.GONE);
	        AnimationDrawable anim = (AnimationDrawable) view.getBackground();
	        anim.stop();
        }        
	}
	/**
	 * Stops the frames but leaves the views visible; showCreatingHDViews restarts them.
	 */
	private void pauseCreatingHDAnim() {
		View view =  findViewById(R.id.imagePreparingHDAnimation);
        if (view.getVisibility() == View.VISIBLE) {	       
	        AnimationDrawable anim = (AnimationDrawable) view.getBackground();
	        anim.stop();
        }   		
	}
	
	//send share event if iVideoData initialized before..
	private void sendShareEvent(String aShareWith) {
		// Tags the event "hd" once HD is ready and "free" otherwise.
		if (iVideoData != null) {
			AppAnalytics.getInstance().sendShareEvent(aShareWith, iVideoData.Id, iVideoData.isHDReady() ? "hd" : "free");
		}
	}

	
	/**
	 * The DayData entry may be a RecData or a VideoData; either gives the date as "dd/MM/yyyy z"
	 * and a timezone locale. Every parameter is URL-encoded, and "&with_music=1" is appended when
	 * the music setting is on.
	 */
	class GeneratePremiumForFullDayTask extends HttpToJsonTask implements HttpTaskCreator {
		private DayData iData;
		
		
		public GeneratePremiumForFullDayTask(DayData aData){
			iData = aData;
						
			try {
				String url = "https://api.clipstore.example/GeneratePremiumVideoForFullDayWithCredit?ticket=<ticket>&for_date=<for-date>&site_id=<site-id>&app_locale=<app-locale>";
				String forDate;
				String appLocale;
				if (iData.entry instanceof RecData) {
					forDate = ((RecData)iData.entry).formatDate( "dd/MM/yyyy z");
					appLocale = ((RecData)iData.entry).getTimezoneLocale();
				}
				else {
					forDate = ((VideoData)iData.entry).formatDate( "dd/MM/yyyy z");
					appLocale = ((VideoData)iData.entry).timezoneLocale;
				}
				url = url.replace("<ticket>", URLEncoder.encode(UserDetails.loadUserTicket(getContext()), "UTF-8"));
				url = url.replace("<site-id>", URLEncoder.encode(iData.siteId, "UTF-8"));
				url = url.replace("<app-locale>", URLEncoder.encode(appLocale, "UTF-8"));
				url = url.replace("<for-date>", URLEncoder.encode(forDate, "UTF-8"));			
				if (AppData.getInstance().getAddMusic(getContext())) {
					url += "&with_music=1";
				}
				Url = url;	
				setHttpErrorHandler(new UnauthorizedTicketHandler(getContext(), this));
			} catch (UnsupportedEncodingException e) {			
				// An encoding error is logged and leaves Url unset.
				Log.e(TAG, "Unable to init GeneratePremiumForFullDayTask", e);
			}	
		}

		@Override
		public HttpAsyncTask createTask() {
			return new GeneratePremiumForFullDayTask(iData);
		}
				
		@Override
		protected void onResponseJSONObject(JSONObject aJsonObject) throws Throwable {
			// Success means a "result" equal to "success" in any letter case; on failure the
			// server's "message" is appended to the error text.
			boolean success = aJsonObject.getString("result").equalsIgnoreCase("success");
			if(success){
				if (sInstance != null) {
					
					CreditDialog dialog = new CreditDialog(getContext());
					dialog.showInfoMessage("FULL DAY CREDIT ACTIVATED", "all videos from this day will be automatically generated in full HD quality", false, false);
					
					dialog.show();
					// The local copy is marked as under full-day generation, which makes
					// updateLayout hide btnCreateHD before the refreshed list arrives.
					iVideoData.HDVideoStatus = "6";
					iVideoData.isUnderFullDayGeneration = true;
					updateLayout();
					sInstance.refreshUserVideos();
				}
			}
			else{
				String message = aJsonObject.getString("message");
				showError(getString(R.string.error_requesting_hd) + " - " + message, "");
			}
		}
		
		@Override
		protected void onError(Throwable ex) {
			super.onError(ex);
			showError("Error: " + ex.toString(), "");
		}

		@Override
		protected void onHttpError(int aHttpCode, String aHttpMessage) {
			super.onHttpError(aHttpCode, aHttpMessage);
			showError("Http Error " + aHttpCode + " - " + aHttpMessage, "");
		}

		@Override
		protected void onLoading(boolean aLoading) {
			setLoadingState(aLoading);
		}		
	}

	class GeneratePremiumTask extends HttpToBooleanTask implements HttpTaskCreator
	{
		/**
		 * This field hides the activity's iVideoData, so inside this task the name refers to the
		 * object passed in.
		 */
		private VideoData 	iVideoData;
		private boolean		iWithCredit;
		
		public GeneratePremiumTask(VideoData aVideoData, boolean aWithCredit){			
			iVideoData = aVideoData;
			iWithCredit = aWithCredit;
			
			String url = "https://api.clipstore.example/GeneratePremiumVideo?ticket=<ticket>&rec_id=<video-id>";
			// The credit variant adds site_id. The plain template has no <site-id> placeholder, so
			// its replace leaves the URL unchanged.
			if (aWithCredit) {
				url = "https://api.clipstore.example/GeneratePremiumVideoWithCredit?ticket=<ticket>&rec_id=<video-id>&site_id=<site-id>";
			}
			url = url.replace("<ticket>", UserDetails.loadUserTicket(VideoInfoActivity.this));
			url = url.replace("<video-id>", aVideoData.Id);
			url = url.replace("<site-id>", aVideoData.SiteId);
			if (AppData.getInstance().getAddMusic(getContext())) {
				url += "&with_music=1";
			}
			Url = url;	
			setHttpErrorHandler(new UnauthorizedTicketHandler(VideoInfoActivity.this, this));
		}

		@Override
		public HttpAsyncTask createTask() {
			return new GeneratePremiumTask(iVideoData, iWithCredit);
		}				

		@Override
		protected void onResponseBoolean(boolean success) throws Throwable {			
			if (success) {
				if (sInstance != null) {
					// Changes the local HD status and redraws the screen before the refreshed
					// video list arrives.
					iVideoData.HDVideoStatus = "6";
					updateLayout();
					sInstance.refreshUserVideos();
				}
			}
			else {
				showError(getString(R.string.error_requesting_hd), "");
			}
		}
		
		@Override
		protected void onError(Throwable ex) {
			super.onError(ex);
			showError("Error: " + ex.toString(), "");
		}

		@Override
		protected void onHttpError(int aHttpCode, String aHttpMessage) {
			super.onHttpError(aHttpCode, aHttpMessage);
			// HTTP 402 on the credit variant runs generateHD again, starting a new payment flow,
			// unless HD is already being prepared. On the plain variant it shows the
			// not-authorized message.
			if (aHttpCode == 402) {
				if (iWithCredit) {
					if (iVideoData != null && !iVideoData.isPreparingHD()) {
						generateHD(iVideoData);
					}
				}
				else {
					showError(getString(R.string.error_client_not_authorized), "");	
				}
			}
			else {
				showError("Http Error " + aHttpCode + " - " + aHttpMessage, "");
			}
		}

		@Override
		protected void onLoading(boolean aLoading) {
			setLoadingState(aLoading);
		}		
	}
}
