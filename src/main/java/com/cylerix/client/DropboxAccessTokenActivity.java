/*
 * Runs Dropbox's OAuth2 token flow in a full-screen WebView and returns the result to the calling
 * activity. The authorize page is loaded with a redirect to a custom scheme. The WebViewClient
 * lets ordinary links load in the same view and catches the redirect, whose fragment carries the
 * token. Token, type and user id go back as extras with RESULT_OK, or RESULT_CANCELED if no token
 * came back, and the activity finishes.
 */
package com.cylerix.client;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.cylerix.client.utils.Utils;

public class DropboxAccessTokenActivity extends Activity
{
	private final String REDIRECT_URL = "com-cylerix-client-dropbox://callback";
	 
	private WebView view;
	private WebViewClient client;
	private Toast iLoading;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		view = new WebView(this);
	    view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	    view.getSettings().setJavaScriptEnabled(true);
	    view.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
	    view.getSettings().setSupportMultipleWindows(false);
	    view.getSettings().setSupportZoom(false);	    
	    setContentView(view);
	    
	    client = new WebViewClient() {
	            @Override
	            public boolean shouldOverrideUrlLoading(WebView view, String url) {
	                // The redirect target is never loaded; its URL is parsed for the token
	                // instead.
	                if (url.startsWith(REDIRECT_URL)) {
	                    processDropboxResponse(url);
	                    finish();
	                } else {
	                    view.loadUrl(url);
	                }
	                    // Returning true causes the current WebView to abort loading the URL,
	                    // while returning false causes the WebView to continue loading the URL as usual.
	                return true;
	            }
	            
	            @Override
	            public void onLoadResource(WebView view, String url) 
	            {
	            }
	            
	            @Override
	            public void onPageFinished(WebView view, String url) 
	            {
	            	// The loading toast is cancelled on the first finished page and then cleared,
	            	// so later page loads skip this.
	            	if (null != iLoading)
	            	{
	            		iLoading.cancel();
	            		iLoading = null;
	            	}
	            }
	        };
	        view.setWebViewClient(client);
	    requestDropboxTokenViaWeb();
	}
	
    @Override
    public void onBackPressed() {
        // Back steps through the WebView's history first and closes the activity only from the
        // first page.
        if (view.copyBackForwardList().getCurrentIndex() > 0) {
            view.goBack();
        }
        else {
            super.onBackPressed();
        } 
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	// A new intent restarts the flow, reloading the authorize page and showing the loading
    	// toast again.
    	requestDropboxTokenViaWeb();
    }
    
	private void requestDropboxTokenViaWeb() 
	{
		String authorizeUrl = "https://www.dropbox.com/1/oauth2/authorize?response_type=token&client_id=<client_id>&redirect_uri=<redirect_uri>";
		authorizeUrl = authorizeUrl.replaceAll("<client_id>", "YOUR_DROPBOX_APP_KEY");
		// response_type=token asks for the token directly in the redirect's fragment, with no
		// separate exchange step.
		authorizeUrl = authorizeUrl.replace("<redirect_uri>", REDIRECT_URL);
		view.loadUrl(authorizeUrl);
		
		iLoading = Toast.makeText(this, R.string.loading, Toast.LENGTH_LONG);
		iLoading.show();
	}

	private boolean processDropboxResponse(String url) {
		boolean retVal = false;
		if (null != url)
		{
			String updatedUri = url.trim();
			if (updatedUri.startsWith("com-cylerix-client-dropbox"))
			{
				
				// e.g. com-cylerix-client-dropbox://callback#access_token=<token>&token_type=bearer&uid=<uid>
				retVal = true;
				// Uri.getQueryParameter reads only the query part, so the fragment separator is
				// turned into '?': "…//callback#access_token=abc&token_type=bearer&uid=7" becomes
				// "…//callback?access_token=abc&…", and access_token reads as "abc".
				Uri uri = Uri.parse(updatedUri.replaceAll("//callback#", "//callback?"));
				String access_token = uri.getQueryParameter("access_token");
				String token_type = uri.getQueryParameter("token_type");
				String uid = uri.getQueryParameter("uid");
				// A missing or empty token cancels the result even though the redirect was
				// recognized, and the method still returns true.
				if (Utils.hasContent(access_token))
				{
					Intent res = new Intent();
					res.putExtra("access_token", access_token);
					res.putExtra("token_type", token_type);
					res.putExtra("uid", uid);
					setResult(RESULT_OK, res);
				}
				else
				{
					setResult(RESULT_CANCELED);
				}
		        finish();
			}
		}
		return retVal;
	}

}
