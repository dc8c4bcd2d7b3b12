/*
 * Keeps web links inside the WebView and hands every other scheme to an app chosen through
 * ACTION_VIEW.
 */
package com.cylerix.client.utils;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * http(s) links load in the same WebView; other schemes (mailto:) go out as ACTION_VIEW.
 */
public class UrlLoadingWebViewClient extends WebViewClient {

	@Override
	public boolean shouldOverrideUrlLoading(WebView aView, String aUrl) {
		if (aUrl.startsWith("http:") || aUrl.startsWith("https:")) {
			aView.loadUrl(aUrl);
		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(aUrl));
			// The view's context need not be an Activity, and starting an activity from another
			// context requires NEW_TASK.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			aView.getContext().startActivity(intent);
		}
		// True in both branches, so the WebView never loads the URL on its own.
		return true;
	}
}
