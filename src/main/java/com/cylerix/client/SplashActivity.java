package com.cylerix.client;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import com.main.tab.MainTabActivity;
import com.cylerix.client.services.RecordingService;

import utils.AppAnalytics;

/**
 * The activity to host the splash-screen, that closes itself and initiate the {@link MainTabActivity} after 2
 * seconds.
 */
public class SplashActivity extends MainActivity {

	/**
	 * The duration (in msec) to count before running {@link MainTabActivity}.
	 */
	private final int SPLASH_DISPLAY_LENGHT = 2000;

	private RotateAnimation iRotateAnimation;

	/**
	 * The {@link Context} of this activity.
	 */
	private Context mContext;
	
	private View imageRadar;

	static final int MSG_CLOSE_SPLASH = 0;

	/**
	 * This handler is bound to the thread that builds the activity, so gotoMain runs there and not
	 * on the sleeping worker thread.
	 */
	private Handler activityHandler = new Handler() {

		public void handleMessage(Message msg) {

			switch (msg.what) {

			case MSG_CLOSE_SPLASH:
				gotoMain();
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		mContext = this;
		setContentView(R.layout.activity_splash);
		
		imageRadar = findViewById(R.id.imageRadar); 

		AppAnalytics.getInstance().sendAppOpened(getIntent());

		// While a recording is in progress the splash is skipped and the main tabs open at once,
		// with no 2-second wait.
		if (RecordingService.isBusy()) {
			gotoMain();
		} else {
			countDownAndCloseSplash();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// A new animation is built on every start and cancelled in onStop, so it runs only while
		// the screen is visible.
		startRotateAnimation(imageRadar, false);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		stopRotateAnimation();
	}

	/**
	 * Invoked to wait {@link #SPLASH_DISPLAY_LENGHT} msec and then execute the {@link MainTabActivity}.
	 */
	void countDownAndCloseSplash() {
		/**
		 * Start new thread to handle tasks.
		 */
		new Thread(new Runnable() {
			public void run() {
				// The close message is sent from finally, so an interrupted sleep still closes the
				// splash, only sooner.
				try {
					Thread.sleep(SPLASH_DISPLAY_LENGHT);
				} catch (Exception e) {
				} finally {
					// in any case send the message to close splash
					activityHandler.sendEmptyMessage(MSG_CLOSE_SPLASH);
				}
			}
		}).start();
	}

	/**
	 * Ignores all key presses while the splash is shown.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		return false;
	}

	/**
	 * Invoked to start the MainTabActivity.
	 */
	private void gotoMain() {
		Intent intent = new Intent(SplashActivity.this, MainTabActivity.class);
		startActivity(intent);
		// finish() removes the splash so Back from the tabs does not return here.
		finish();
	}

	public boolean isNetworkAvailable() {

		ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);

		// A null active network counts as unavailable.
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork != null && activeNetwork.isConnected()) {
			return true;
		}

		return false;
	}
	
	private void startRotateAnimation(View aView, boolean aClockDirection) {

		// false turns counter-clockwise (360 to 0 degrees), pivoting on the view's centre (0.5 of
		// its own width and height).
		if (aClockDirection)
			iRotateAnimation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
					RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		else
			iRotateAnimation = new RotateAnimation(360, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
					RotateAnimation.RELATIVE_TO_SELF, 0.5f);

		// One turn takes 1.6 s, so 100000 repeats last 160,000 s, about 44 hours.
		iRotateAnimation.setDuration(1600);

		iRotateAnimation.setRepeatCount(100000);

		iRotateAnimation.setRepeatMode(Animation.RESTART);

		iRotateAnimation.setInterpolator(new LinearInterpolator());

		aView.startAnimation(iRotateAnimation);
	}

	private void stopRotateAnimation() {

		if (iRotateAnimation != null) {

			iRotateAnimation.cancel();
			iRotateAnimation = null;

		}

	}

}
