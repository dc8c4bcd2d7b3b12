/*
 * The recording screen: a single start/stop button whose look, label, progress bar and timers all
 * follow a RecordingState object passed to setRecordingState. User taps start or stop the
 * recording service. The service reports back through the static on... callbacks, which reach the
 * live screen through sInstance and post the state change to the UI thread. Three java.util.Timer
 * tasks post periodic label updates while their state allows it: blinking text, distance to the
 * track with a spinning ring, and elapsed time. An "EXIT" broadcast finishes the activity, and
 * onDestroy clears sInstance and cancels every timer.
 */
package com.cylerix.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cylerix.client.notification.Notfications;
import com.cylerix.client.objects.SiteDataOld;
import com.cylerix.client.services.RecordingService;
import com.cylerix.client.services.UploadingService;
import com.cylerix.client.utils.Alarm;
import com.cylerix.client.utils.TextAlignmentDetector;
import com.cylerix.client.utils.Utils;
import com.cylerix.dialogs.LoginDialog;
import com.cylerix.dialogs.LoginEvents;
import com.cylerix.dialogs.QueryDialog;
import com.cylerix.dialogs.UserDetails;

import java.util.Timer;
import java.util.TimerTask;

import states.recording.RecordingIdelState;
import states.recording.RecordingStartedState;
import states.recording.RecordingState;
import states.recording.RecordingStopingState;
import states.recording.RecordingWaitingToGetInTrackState;

import utils.task.GetMyVideosInBG;

public class RecordingTrackActivity extends MainActivity {
	CheckBox checkBoxRecordWithSound;
	ImageButton btnStartStopRecording;
	RecordingState iRecordingState;
	ProgressBar pbRecording;
    TextView lblRecordingState, lblTapInfo, title, selectedPark;
   
    private boolean iRecImageOn;
	private Button btnTabVideos;
	
	/**
	 * Each timer is null while stopped; the enable methods test for null so that enabling twice
	 * never schedules a second task.
	 */
	private Timer iBlinkingTimer, iDistanceTimer, iRecordingTimer;
	/**
	 * Blink phase for the state label; each disable path resets it to false.
	 */
	boolean iShow;
	/**
	 * Static, like r, so the started flag outlives any single activity; it keeps the ring from
	 * being restarted on every distance tick.
	 */
	private static boolean animStatrted;
	int iDefaultColor;
	View view, btnSettings, btnHelp;
	private ImageView ring;
	private ImageView ring_txt;
	
	private static boolean stopAnimation=false;
	private static RotateAnimation  r;
	/**
	 * The live screen, set in onCreate and cleared in onDestroy; static callbacks copy it into a
	 * final local so the posted runnable keeps the same object even if the field changes.
	 */
	static RecordingTrackActivity sInstance;
	public BroadcastReceiver receiver;
		
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Listens for the "EXIT" broadcast sent by onBackPressed so that this activity finishes
		// too; onDestroy unregisters the receiver.
		IntentFilter filter = new IntentFilter();
		filter.addAction("EXIT");
	    receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        registerReceiver(receiver, filter);
		
        setContentView(R.layout.recording_track);
        // Set before setLayout so that service callbacks arriving from now on can find this
        // screen.
        sInstance = this;
        
        setLayout();
        // Skipped once the user has picked "don't show again" in showHelpDialog, which saves
        // false.
        if (UserDetails.loadShowHelpDialog(this)) {
			showHelpDialog();
        }
		
        Intent in = getIntent();
		handleIntent(in);
        Notfications.init(this);
    }	    
	
    /**
     * Only logs; it flags a launch from the upload notification that arrives when UploadingService
     * is no longer busy.
     */
    private void handleIntent(Intent aIntent) {
		System.out.println("*** Action: " + aIntent.getAction());
		boolean specialCall = aIntent.getBooleanExtra("from-upload-notification", false);
		if (specialCall && !UploadingService.isBusy()) {
			System.out.println("*** FALSE CALL !");
		}
    }
    
	/**
	 * Turns nothing on; it returns true only when a LocationManager exists and its GPS provider is
	 * enabled. With aShowError it alerts for each failing case, and the enabled-check alert offers
	 * to open the location settings screen.
	 */
	private boolean turnOnGPS(boolean aShowError) {
		boolean result = true;
		LocationManager locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
		if (locationManager == null) {
			if (aShowError) {
				Utils.showAlert(this, getString(R.string.StringGPSDiabledTitle), getString(R.string.StringGPSUnsupported));
			}
			result = false;
		} else if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			if (aShowError) {
				Utils.showQueryAlert(this, 
						getString(R.string.StringGPSDiabledTitle), 
						getString(R.string.StringGPSDiabled), 
						true, 
						getString(R.string.StringButtonGotoSettings), 
						getString(R.string.StringButtonCancel), 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								RecordingTrackActivity.this.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
							}
						}, 
						null);
			}
			result = false;
		}
		return result;
	}
    
    @Override
    protected void onDestroy() {
    	// Cleared first so that static callbacks stop posting to this closing screen; the timers
    	// must be cancelled or their threads keep posting to its views.
    	sInstance = null;
    	enableBlinkingTimer(false);
    	enableRecordingTimer(false);
    	enableDistanceTimer(false);
    	unregisterReceiver(receiver);
    	super.onDestroy();
    }
    
	@Override
	public void onBackPressed() {
		// On confirm it stops recording, cancels uploading and broadcasts "EXIT", which this
		// activity's own receiver turns into finish().
		QueryDialog dialog = new QueryDialog(this);
		dialog.setMessage(R.string.lbl_are_you_sure_quit_message);
		dialog.setOnConfirmListener(new java.lang.Runnable() {
			@Override
			public void run() {
				AppOperations.stopRecordingService(RecordingTrackActivity.this, true);
				AppOperations.cancelUploadingService(RecordingTrackActivity.this);
				Intent i = new Intent("EXIT");
				sendBroadcast(i);
			}
		});
		dialog.show();
	}
	/**
	 * Binds the views, wires the listeners and syncs the screen with the service; login() runs it
	 * again after a successful login.
	 */
	protected void setLayout()

	{
		title=(TextView)findViewById(R.id.title);
		 title.setText(R.string.recording_screen_title);
		
		
		// set title with pointer icon
		 title.setCompoundDrawablesWithIntrinsicBounds(null, null,
				 getResources().getDrawable(R.drawable.pointer), null);
		 
		ring= (ImageView)findViewById(R.id.image_ring);
		ring_txt = (ImageView)findViewById(R.id.image_txt);
		// The button is also kept as view, the handle that static callbacks post their runnables
		// through.
		view= btnStartStopRecording = (ImageButton)findViewById(R.id.btnStartStopRecording);
		btnSettings = findViewById(R.id.right);
		
		btnHelp=findViewById(R.id.left);
		pbRecording = (ProgressBar)findViewById(R.id.progressBarRecording);
		lblRecordingState = (TextView)findViewById(R.id.lblRecordingState);
		lblTapInfo = (TextView)findViewById(R.id.lblTapInfo);
  
		checkBoxRecordWithSound = (CheckBox)findViewById(R.id.checkBoxRecordWithSound);
		TextView lblCheckboxText = (TextView)findViewById(R.id.lblCheckBoxText);
		// Captured before any blinking starts, so each disable path can restore the original label
		// colour.
		iDefaultColor = lblRecordingState.getTextColors().getDefaultColor();

		checkBoxRecordWithSound.setChecked(false);
		// The record-with-sound row is hidden and its box unchecked, so the option is not offered
		// here.
		findViewById(R.id.layoutRecordWithSound).setVisibility(View.GONE);
		lblCheckboxText.setText(getString(R.string.StringCheckboxRecordWithSound));
		
		TextAlignmentDetector.swapAlignment(lblRecordingState);
		TextAlignmentDetector.swapAlignment(lblCheckboxText);
		
				
		// If the service is idle, it needs site data and an enabled GPS before starting the
		// service. If busy, it shows the stopping state at once and then asks the service to stop.
		// Later states arrive through the static callbacks.
		btnStartStopRecording.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View aView) {
				  if (!RecordingService.isBusy()) {
					  if (SiteDataOld.BeenInit == false){
						  Utils.showAlert(RecordingTrackActivity.this, getString(R.string.missing_data_title), getString(R.string.missing_data_message));
						  return;
					  }
					  if (turnOnGPS(true)) {
					      AppOperations.startRecordingService(RecordingTrackActivity.this, false);
					  }
				  } else {
				      setRecordingState(new RecordingStopingState());
				      AppOperations.stopRecordingService(RecordingTrackActivity.this, false);
				  }
			}
		});
		
		btnSettings.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
				startActivity(intent);
			}
		});
		
		
		btnHelp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Utils.showAlert(RecordingTrackActivity.this, 
						null, getString(R.string.message_body_short_help));

			}
		});
		
		
		// Mirrors a service that may already be running: busy and recording gives started, busy
		// but not recording gives waiting to get in track, and not busy gives idle.
		if (RecordingService.isBusy()) {
			checkBoxRecordWithSound.setChecked(RecordingService.isRecordingWithAudio());
			if (RecordingService.isRecording()) {
			    setRecordingState(new RecordingStartedState());
			} else {
			    setRecordingState(new RecordingWaitingToGetInTrackState());
			}
		} else {
		    setRecordingState(new RecordingIdelState());
		}
	}
	
	private void login() {
		LoginDialog loginDialog = new LoginDialog(RecordingTrackActivity.this);
		loginDialog.setLoginListener(new LoginEvents() {
			
			@Override
			public void onLoginSuccess() {
				setLayout();
				Toast.makeText(RecordingTrackActivity.this, R.string.lbl_logged_in, Toast.LENGTH_SHORT).show();
				GetMyVideosInBG task = new GetMyVideosInBG(RecordingTrackActivity.this);
				task.execute();
			}
			
			@Override
			public void onLoginSkipped() {
				
			}
			
			@Override
			public void onLoginFailure() {
				
			}
		});
		loginDialog.show();
	}
	
	/**
	 * The button is enabled when the state allows start or stop. Start takes precedence for image
	 * and texts; if neither is allowed, the previous image and texts stay. Each timer is then
	 * switched by the state's own flag.
	 */
	private void setRecordingState(RecordingState aNewState) {
		iRecordingState = aNewState;
		btnStartStopRecording.setEnabled(iRecordingState.enableStartOperation() || iRecordingState.enableStopOperation());
		pbRecording.setVisibility((!iRecordingState.enableProgressBar()) ? View.INVISIBLE : View.VISIBLE);
		lblRecordingState.setText(iRecordingState.getString(this));
		checkBoxRecordWithSound.setEnabled(iRecordingState.enableCheckboxWithSound());
		 
			if (iRecordingState.enableStartOperation()) {
				btnStartStopRecording.setImageResource(R.drawable.record_button_normal5);
				lblTapInfo.setText(R.string.lbl_tap_to_start_recording);
				title.setText(R.string.lbl_tap_to_start_recording);
			} else if (iRecordingState.enableStopOperation()) {
				btnStartStopRecording.setImageResource(R.drawable.record_button_pressed5);
				lblTapInfo.setText(R.string.lbl_tap_to_stop_recording);
				title.setText(R.string.lbl_tap_to_stop_recording);
			}
		
		enableBlinkingTimer(iRecordingState.enableBlinkingTimer());
		enableRecordingTimer(iRecordingState.enableRecordingTimer());
		enableDistanceTimer(iRecordingState.enableDistanceTimer());
	}
		
	public static void onDistanceChanged(int aDistance)
	{
		
	}
	
	/**
	 * Acts only while the service is busy. With no live screen it stops the service directly;
	 * otherwise it posts a button click, which takes the stop branch because the service is busy,
	 * so the UI shows the stopping state too.
	 */
	public static void onGPSReciverTurnedOff(final Context aContext) {
		if (RecordingService.isBusy()) {
			final RecordingTrackActivity instance = sInstance;
			Utils.showToast(aContext, aContext.getString(R.string.StringRecordingStopDueGPSOff), true);
			RecordingService.setRecordingStopMessage(aContext, 
				aContext.getString(R.string.StringRecordingStopNotificationTitle), 
				aContext.getString(R.string.StringRecordingStopDueGPSOff), 
				R.drawable.ic_notification_service_on, 
				true);
			if (instance == null) {
				AppOperations.stopRecordingService(aContext, false);
			} else {
				instance.view.post(new Runnable() {
					@Override
					public void run() {
						instance.btnStartStopRecording.performClick();
					}
				});
			}
		}
	}
	
	/**
	 * Every 750 ms the label flips between its default colour and dark grey. iShow starts false,
	 * so the tick at 0 ms shows the default colour, 750 ms grey, 1500 ms default. Disabling
	 * restores the colour and, if it was running, also stops the ring animation.
	 */
	private void enableBlinkingTimer(boolean aEnable) {
		if (aEnable) {
			if (iBlinkingTimer == null) {
				iBlinkingTimer = new Timer();
				iBlinkingTimer.scheduleAtFixedRate(new TimerTask() {
					@Override
					public void run() {
						lblRecordingState.post(new Runnable() {
							@Override
							public void run() {
								iShow = !iShow;
								lblRecordingState.setTextColor((iShow) ?  iDefaultColor : Color.DKGRAY);
							}
						});
					}
				}, 
				0, 
				750);
			} 
		} else {
			lblRecordingState.setTextColor(iDefaultColor);
			if (iBlinkingTimer != null) {
				iBlinkingTimer.cancel();
				iBlinkingTimer = null;
			
				if(r!=null)
				{
				       r.cancel();
					   r.reset();
					   animStatrted = false;
					   ring.clearAnimation();
					   ring.setVisibility(ImageView.GONE);
					   ring_txt.setVisibility(ImageView.GONE);
				}
				
				iShow = false;
			}
		}
	}
    
	/**
	 * Every second, on the UI thread: while the service waits for satellite reception it shows the
	 * waiting text and the spinning ring. At distance 0 or less it shows the state text. A
	 * positive distance shows the distance text and the recording image and stops the ring.
	 */
	private void enableDistanceTimer(boolean aEnable) {
		if (aEnable) {
			if (iDistanceTimer == null) {
				iDistanceTimer = new Timer();
				iDistanceTimer.scheduleAtFixedRate(new TimerTask() {
					@Override
					public void run() {
						lblRecordingState.post(new Runnable() {
							@Override
							public void run() {
								int distance = RecordingService.getDistanceFromTrack();
								boolean WaitingForSatelliteReception = RecordingService.isBusy() && RecordingService.getWaitingForSatelliteReception();
								if (WaitingForSatelliteReception) {
									lblRecordingState.setText(getString(R.string.StringRecordingWaitingForSignalState));
									
									ring.setVisibility(View.VISIBLE);
									ring_txt.setVisibility(ImageView.VISIBLE);
									
									  // A new animation object is built each tick, but it is only
									  // started while animStatrted is false. -3600 degrees over
									  // 30000 ms is ten turns counterclockwise, 120 degrees per
									  // second, about the ring's centre.
									  r = new RotateAnimation(0,-3600,
							            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
							            0.5f);
									  
									  r.setDuration(30000);
									  r.setRepeatCount(1000);
									  r.setFillAfter(true);
									  if(animStatrted == false)
									  {
										  ring.startAnimation(r);
										  animStatrted = true;
										  
									  }
									
								} else if (distance <= 0) {
									lblRecordingState.setText(iRecordingState.getString(RecordingTrackActivity.this));
								} else {
									lblRecordingState.setText(Utils.getDistanceFromTrackString(RecordingTrackActivity.this, distance));
									btnStartStopRecording.setImageResource(R.drawable.cylerix_record_button_recording_310);
									if(r!=null)
									{
									       r.cancel();
										   r.reset();
										   animStatrted = false;
										   ring.clearAnimation();
										   ring.setVisibility(ImageView.GONE);
										   ring_txt.setVisibility(ImageView.GONE);
									}
								}
							}
						});
					}
				}, 
				0, 
				1000);
			} 
		} else {
			// Resets the colour and iShow as well, because the blinking timer may have left the
			// label grey.
			lblRecordingState.setTextColor(iDefaultColor);
			if (iDistanceTimer != null) {
				iDistanceTimer.cancel();
				iDistanceTimer = null;
				iShow = false;
			}
		}
	}
    
	/**
	 * Every second the label becomes the state text plus the service's recording time formatted as
	 * "mm:ss", and the recording image is set again.
	 */
	private void enableRecordingTimer(boolean aEnable) {
		if (aEnable) {
			if (iRecordingTimer == null) {
				iRecordingTimer = new Timer();
				iRecordingTimer.scheduleAtFixedRate(new TimerTask() {
					@Override
					public void run() {
						lblRecordingState.post(new Runnable() {
							@Override
							public void run() {
								String strDuration = Utils.getTimeAsString(RecordingService.getRecordingTime(), "mm:ss");
								lblRecordingState.setText(iRecordingState.getString(RecordingTrackActivity.this) + " - " + strDuration);
								btnStartStopRecording.setImageResource(R.drawable.cylerix_record_button_recording_310);
								
								iRecImageOn = !iRecImageOn;	
							}
						});
					}
				}, 
				0, 
				1000);
			} 
		} else {
			lblRecordingState.setTextColor(iDefaultColor);
			if (iRecordingTimer != null) {
				iRecordingTimer.cancel();
				iRecordingTimer = null;
				iShow = false;
			}
		}
	}
	
	/**
	 * Service on moves the screen to waiting to get in track, and off moves it to idle; the change
	 * is posted so that setRecordingState runs on the button's UI thread.
	 */
	public static void onRecordingServiceStateChanged(boolean aOn) {
		final boolean on = aOn;
		final RecordingTrackActivity instance = sInstance;
		if (instance != null) {
		instance.view.post(new Runnable() {
			@Override
			public void run() {
				if (on) {
					instance.setRecordingState(new RecordingWaitingToGetInTrackState());
				} else {
					instance.setRecordingState(new RecordingIdelState());
				}
			}
		});
		}
	}
	
	/**
	 * Recording true moves the screen to started. False cancels the alarm and goes back to waiting
	 * to get in track, because the service is still running.
	 */
	public static void onStartStopRecordingChanged(boolean aRecording) {
		final boolean recording = aRecording;
		final RecordingTrackActivity instance = sInstance;
		if (instance != null) {
		instance.view.post(new Runnable() {
			@Override
			public void run() {
				if (recording) {
					instance.setRecordingState(new RecordingStartedState());
				} else {
					Alarm.cancelAlarm(instance);
					instance.setRecordingState(new RecordingWaitingToGetInTrackState());
				}
			}
		});
		}
	}
	
	/**
	 * Starts an upload only when the screen is alive and the user is logged in; otherwise this
	 * callback starts nothing.
	 */
	public static void onRecordingCompleted(Context aContext, String aRecordingId) {
		RecordingTrackActivity instance = sInstance;
		if (instance != null && UserDetails.isLoggedIn(aContext)) {
			AppOperations.startUploadingService(aContext, aRecordingId);
		}
	}
	
	/**
	 * aCmd 0 returns to idle and 1 to started; any other value keeps the current state. The toast
	 * always shows the exception text.
	 */
	public static void onStartRecordingServiceError(final int aCmd, final Throwable aException) {
		final RecordingTrackActivity instance = sInstance;
		if (instance != null) {
			instance.view.post(new Runnable() {
				@Override
				public void run() {
					if (aCmd == 0) {
						instance.setRecordingState(new RecordingIdelState());
					} else if (aCmd == 1) {
						instance.setRecordingState(new RecordingStartedState());
					}
					Utils.showToast(instance, instance.getString(R.string.operation_error) + "\n\n" + aException.toString(), true);
				}
			});
		}
	}

	/**
	 * OK just closes the dialog; "don't show again" saves false, so onCreate skips the dialog next
	 * time.
	 */
	private void showHelpDialog() {
		Utils.showQueryAlert(RecordingTrackActivity.this, null, getString(R.string.message_body_short_help), false, getString(R.string.ok),
		getString(R.string.dont_show_again), null, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				UserDetails.saveShowHelpDialog(RecordingTrackActivity.this,false);
			}
		});
	}


}
