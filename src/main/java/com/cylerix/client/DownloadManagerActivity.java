/*
 * On creation it starts a background thread that checks whether a fixed image address answers with
 * HTTP 200. It also builds a receiver that, on a download-complete broadcast, looks up the status
 * and local URI of the download whose id is held in enqueue. showDownload opens the system
 * downloads list.
 */
package com.cylerix.client;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadManagerActivity extends Activity {
    private DownloadManager dm;
    /**
     * Id of the download whose status and local URI the receiver queries.
     */
    private long enqueue;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                    long downloadId = intent.getLongExtra(
                            DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(enqueue);
                    Cursor c = dm.query(query);
                    if (c.moveToFirst()) {
                        int columnIndex = c
                                .getColumnIndex(DownloadManager.COLUMN_STATUS);
                        int status = c.getInt(columnIndex);
                        if (DownloadManager.STATUS_SUCCESSFUL == status) {
                            String uriString = c
                                    .getString(c
                                            .getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            
                            String fileAddressText = "" + uriString;
                        }
                    }
                }
            }
        };
         
        onClick(null);
    }

	public void onClick(View view) {
		// The check runs off the main thread because Android throws NetworkOnMainThreadException
		// for network calls made on it.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				isUrlAvailable("http://www.vogella.com/img/lars/LarsVogelArticle7.png");
			}
		});
 
		thread.start();
 
	}

	public void showDownload(View view) {
		Intent i = new Intent();
		i.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
		startActivity(i);
	}

	/**
	 * Blocks until the server answers. Only a 200 response yields true; other codes, malformed
	 * URLs and I/O failures all yield false. The finally block disconnects whenever a connection
	 * was opened.
	 */
	public boolean isUrlAvailable(String aUrl) {
		HttpURLConnection urlConnection = null;
		boolean retVal = false;

		try
		{
			URL url = new URL(aUrl);
			urlConnection = (HttpURLConnection) url.openConnection();
			retVal = HttpURLConnection.HTTP_OK == urlConnection.getResponseCode();
		} catch (Throwable e)
		{
			// any failure means the URL is treated as unavailable
		} finally
		{
			if (null != urlConnection)
			{
				urlConnection.disconnect();
			}
		}
		
		return retVal;
	}
}
