/*
 * Redirects at once: onCreate opens the recordings list and finishes itself, so the tab-building
 * code in createTab is not reached from onCreate. gotoMainTab works only while sInstance is set;
 * it then moves the tab host back to its first tab.
 */
package com.main.tab;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.cylerix.client.MyRecordingsListActivity;
import com.cylerix.client.R;

@SuppressWarnings("deprecation")
public class MainTabActivity extends TabActivity {

	static MainTabActivity sInstance = null;

	@Override
	protected void onCreate(Bundle icicle) {
		
		super.onCreate(icicle);
		
		// Forward straight to the recordings list and close this activity
		Intent i = new Intent(MainTabActivity.this, MyRecordingsListActivity.class);
		// SINGLE_TOP reuses the list if it is already on top, and REORDER_TO_FRONT brings an
		// existing instance forward instead of stacking a new one.
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);  
		startActivity(i);
		finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the static reference keeps gotoMainTab from using a destroyed activity.
		sInstance = null;
	}

	/**
	 * Builds a tab spec whose indicator is the inflated tab_button layout with the given title and
	 * icon, and whose content launches intentClass.
	 */
	private TabHost.TabSpec createTab(Class<?> intentClass, String tag,
			int titleId, int iconId) {
		Intent intent = new Intent().setClass(this, intentClass);
		View indicator = LayoutInflater.from(getTabHost().getContext()).inflate(
				R.layout.tab_button, null);
		TextView tv = (TextView) indicator.findViewById(R.id.tab_text);
		tv.setText(titleId);
		ImageView iv = (ImageView) indicator.findViewById(R.id.tab_icon);
		iv.setImageResource(iconId);
		indicator.setBackgroundResource(R.drawable.tab_background);
		return getTabHost().newTabSpec(tag).setIndicator(indicator)
				.setContent(intent);
	}

	/**
	 * Returns true only when it moved from a tab with an index above 0 to tab 0; it returns false
	 * if there is no instance or tab 0 is already current.
	 */
	public static boolean gotoMainTab() {
		boolean switched = false;
		if (sInstance != null) {
			final TabHost tabHost = sInstance.getTabHost();
			if (tabHost.getCurrentTab() > 0) {
				tabHost.setCurrentTab(0);
				switched = true;
			}
		}
		return switched;
	}
}
