/*
 * Shows the sites held by AppData in a list and returns the one picked to the caller. A tap stores
 * that site's id and finishes. The finish override turns the stored id into the result: RESULT_OK
 * with a "selected-site-id" extra, or RESULT_CANCELED when nothing was picked, as after Cancel or
 * Back. The adapter reads the same list the click handler indexes, so positions match.
 */
package com.cylerix.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cylerix.client.objects.SiteData;

import java.util.ArrayList;

public class SelectLocationActivity extends Activity {
	private LayoutInflater iInflater;
	private ArrayList<SiteData> iSites;
	/**
	 * Stays null until a row is tapped; finish() uses null to mean cancelled.
	 */
	private String iSelectedSiteId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_location);
		iInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		iSites = AppData.getInstance().getSites();
		ListView listView = (ListView)findViewById(R.id.listSites);
		SitesAdapter adapter = new SitesAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				iSelectedSiteId = iSites.get(position).siteId;
				finish();
			}
		});
		View btnCancel = findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * Each exit path runs through here, so the result is always set before the activity closes.
	 */
	@Override
	public void finish() {
		if (iSelectedSiteId == null) {
			setResult(RESULT_CANCELED);
		} else {
			Intent data = new Intent();
			data.putExtra("selected-site-id", iSelectedSiteId);
			setResult(RESULT_OK, data);
		}
		super.finish();
	}
	
	/**
	 * Uses the list position as item id, and onItemClick indexes iSites by that same position.
	 */
	private final class SitesAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return iSites.size();
		}

		@Override
		public Object getItem(int position) {
			return iSites.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Reuses a recycled row when the list supplies one and inflates a new one only when it
			// does not.
			if (view == null) {
				view = iInflater.inflate(R.layout.raw_site_location, null);
			}
			TextView tv = (TextView)view.findViewById(R.id.lblLocationName);
			tv.setText(iSites.get(position).siteName);
			
			return view;
		}
	}
}
