/*
 * Shows the signed-in user's account screen: a music toggle stored through AppData, a sign-out
 * confirmation, a button to the pricing list, and two labels with full-day and single-video credit
 * counts. The counts come from CheckAllUserCredit, an HTTP task built from the intent's site id
 * and the saved user ticket. It runs on creation, on a new intent, and after a purchase returns
 * RESULT_OK. Its loading callbacks drive a fading overlay and a spinning progress view, its JSON
 * fills the labels through setLayout, and its failures reach an error dialog via showError,
 * complain and alert.
 */
package com.cylerix.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.cylerix.client.objects.UnauthorizedTicketHandler;
import com.cylerix.client.objects.UserCreditData;
import com.cylerix.client.utils.DrawerUtils;
import com.cylerix.client.utils.Utils;
import com.cylerix.dialogs.UserDetails;

import java.io.InputStream;

import org.json.JSONObject;

import utils.http.HttpAsyncTask;
import utils.http.HttpTaskCreator;
import utils.http.HttpToJsonTask;

public class MyAccountActivity extends Activity {

    // Debug tag, for logging
    private static final String TAG = "CyleRix_Purchase";

    /**
     * Request code for the pricing list; onActivityResult reloads credits only when this code
     * comes back with RESULT_OK.
     */
    protected static final int BUY_RESULT = 1000;

    /**
     * Set only in onCreate, so reloads from onNewIntent and onActivityResult use the site id from
     * the first intent.
     */
    private String iSiteId;

    private TextView lblFullDayCredit;
    private TextView lblSingleVideoCredit;

    private View btnBack;

    View progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The 3 given here matches the 3 passed to DrawerUtils.setSelectedItem in onResume.
        View content = DrawerUtils.inflateWithDrawerLayout(this, R.layout.activity_my_account, R.id.right, 3);
        setContentView(content);
        
        progressBar = findViewById(R.id.progressBar);

        iSiteId = getIntent().getStringExtra("site-id");

        // Reuses the shared title bar: the video name is hidden and the video-time label shows the
        // screen title.
        findViewById(R.id.layoutTitle).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.lblVideoName)).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.lblVideoTime)).setText(R.string.title_my_account);
        ((TextView) findViewById(R.id.lblVideoTime)).setTextColor(getResources().getColor(R.color.text_color_gray_102));

        final Switch switchAddMusic = (Switch) findViewById(R.id.switchAddMusic);

        // The stored value is applied before the listener is attached, so this initial setChecked
        // does not write the value back.
        boolean isAddMusic = AppData.getInstance().getAddMusic(getContext());
        switchAddMusic.setChecked(isAddMusic);
        switchAddMusic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppData.getInstance().setAddMusic(getContext(), isChecked);
			}
		});
        
        findViewById(R.id.layoutSignout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Only the Yes button has a listener, which signs out and closes this screen; null
            	// is passed for the No button's listener.
            	Utils.showQueryAlert(MyAccountActivity.this, 
            	getString(R.string.StringConfirmDeleteTitle),
            	getString(R.string.StringConfirmSignoutMessage), 
            	false,
            	getString(R.string.StringButtonYes), 
            	getString(R.string.StringButtonNo), 
            	new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DrawerUtils.signout(MyAccountActivity.this);
		            	finish();
					}
				}, null);
            }
        });

        // Both credit rows contain a view with the id lblTitle, so each lookup is scoped to its
        // own row container; the labels stay blank until a response arrives.
        lblFullDayCredit =             ((TextView) findViewById(R.id.layout_credit_full_day     ).findViewById(R.id.lblTitle));
        lblSingleVideoCredit =         ((TextView) findViewById(R.id.layout_credit_single_video ).findViewById(R.id.lblTitle));

        lblFullDayCredit.setText("");
        lblSingleVideoCredit.setText("");
        
        btnBack = findViewById(R.id.left);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
        
        findViewById(R.id.btn_add_credit).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DrawerUtils.openPricingListActivityForResult(MyAccountActivity.this, iSiteId, BUY_RESULT);
			}
		});

        CheckAllUserCredit task = new CheckAllUserCredit(iSiteId);
        task.execute();
    }

    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	
    	CheckAllUserCredit task = new CheckAllUserCredit(iSiteId);
        task.execute();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == BUY_RESULT && resultCode == Activity.RESULT_OK) {
        	CheckAllUserCredit task = new CheckAllUserCredit(iSiteId);
            task.execute();
        } else {
        	super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	DrawerUtils.setSelectedItem(this, 3);
    }
    
    /**
     * Fetches all credit counts for one site. It passes itself to UnauthorizedTicketHandler as the
     * creator, so the handler can obtain a new task with the same site id through createTask.
     */
    class CheckAllUserCredit extends HttpToJsonTask implements HttpTaskCreator {
        String iSiteId;

        public CheckAllUserCredit(String aSiteId) {
            iSiteId = aSiteId;

            // The placeholders are filled by text replacement; site id "42" gives site_id=42. The
            // ticket is read when the task is constructed, so a task from createTask picks up
            // whatever ticket is stored at that moment.
            String url = "https://app.video-service.example/CheckAllUserCredit?site_id=<site_id>&ticket=<ticket>"
                    .replace("<site_id>", aSiteId);
            url = url.replace("<ticket>", UserDetails.loadUserTicket(getContext()));
            Url = url;
            
            this.setHttpErrorHandler(new UnauthorizedTicketHandler(getContext(), this));
        }

        @Override
        public HttpAsyncTask createTask() {
            return new CheckAllUserCredit(iSiteId);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // This call and the one in onPostExecute bracket the request, showing the spinner
            // before it starts and hiding it after the response.
            onLoading(true);
        }

        @Override
        protected void onPostExecute(InputStream aResponse) {
            super.onPostExecute(aResponse);

            onLoading(false);
        }

        @Override
        protected void onResponseJSONObject(JSONObject aJsonObject) throws Throwable {
            super.onResponseJSONObject(aJsonObject);

            // The parsed counts are shown through setLayout on the activity's labels.
            UserCreditData credit = new UserCreditData(aJsonObject);

            setLayout(credit);

        }

        @Override
        protected void onError(Throwable ex) {
            super.onError(ex);

            int iErrorResId = R.string.error_message_failed_connect;

            // complain adds a second "Error: " prefix, so the dialog reads "Error: Error: "
            // followed by the connect-failure text.
            showError("Error: " + getContext().getString(iErrorResId));
        }

        @Override
        protected void onHttpError(int aHttpCode, String aHttpMessage) {
            super.onHttpError(aHttpCode, aHttpMessage);

            // For example, code 500 with message "Internal Server Error" shows "Http Error 500 -
            // Internal Server Error".
            showError("Http Error " + aHttpCode + " - " + aHttpMessage);
        }

        @Override
        protected void onLoading(boolean aLoading) {
            super.onLoading(aLoading);

            setLoadingState(aLoading);
        }

    }

    private void setLayout(UserCreditData aUserCredits) {

        // Each label is the count, a space, then a localized unit, e.g. a count of 3 gives "3 "
        // plus the full_day string.
        lblFullDayCredit.setText(aUserCredits.fullDayUserCredits + " " + getString(R.string.full_day));
        lblSingleVideoCredit.setText(aUserCredits.singleVideoUserCredits + " " + getString(R.string.single_video));

    }

    private Context getContext() {
        return this;
    }

    private void showError(String aMessage) {
    	complain(aMessage);
    }

    /**
     * Shows the overlay and spins the progress view while loading. The fade-in plays only when the
     * overlay is not already shown, and INVISIBLE hides it while keeping its space in the layout.
     */
    private void setLoadingState(boolean aLoading) {
        View view = findViewById(R.id.progressParent);

        if (aLoading) {
            if (!view.isShown())
                view.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
            view.setVisibility(View.VISIBLE);

            startRotateAnimation(progressBar, false);

        } else {
            stopRotateAnimation();

            view.setVisibility(View.INVISIBLE);
        }


    }

    RotateAnimation iRotateAnimation;

    private void startRotateAnimation(View aView, boolean aClockDirection) {

        // true rotates 0 to 360 degrees (clockwise), false 360 to 0 (counter-clockwise); both
        // pivot on the view's center.
        if (aClockDirection)
            iRotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        else
            iRotateAnimation = new RotateAnimation(360, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        // One turn every 1.6 s; 100000 repeats run about 160000 s, roughly 44 hours, unless
        // stopRotateAnimation cancels first.
        iRotateAnimation.setDuration(1600);
        iRotateAnimation.setRepeatCount(100000);
        iRotateAnimation.setRepeatMode(Animation.RESTART);
        iRotateAnimation.setInterpolator(new LinearInterpolator());

        aView.startAnimation(iRotateAnimation);

    }

    /**
     * The null check allows a call when no spinner was started; clearing the field means the next
     * start builds a fresh animation.
     */
    private void stopRotateAnimation() {
        if (iRotateAnimation != null) {
            iRotateAnimation.cancel();

            iRotateAnimation = null;
        }
    }

    /**
     * Logs the message at error level, then shows it in a dialog.
     */
    void complain(String message) {
        Log.e(TAG, "**** Purchase Error: " + message);
        
        alert("Error: " + message);
    }

    /**
     * A plain dialog whose OK button has no listener.
     */
    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

}
