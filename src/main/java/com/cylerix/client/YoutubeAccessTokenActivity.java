/*
 * Runs an OAuth authorization in a full-screen WebView and hands the resulting tokens back to the
 * activity that started it. onCreate and onNewIntent load the Google authorization page, and the
 * WebViewClient keeps every navigation inside the WebView until a URL starting with REDIRECT_URL
 * appears. processYoutubeResponse reads the "code" parameter from that URL.
 * postRequestForAccessToken then exchanges the code for tokens on a background thread. The body or
 * exception goes back on the UI thread to processYoutubeAccessTokenResponse, which finishes with
 * RESULT_OK and "access_token"/"refresh_token" extras or shows an alert whose button finishes with
 * RESULT_CANCELED.
 */
package com.cylerix.client;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.cylerix.client.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class YoutubeAccessTokenActivity extends Activity
{
	private WebView view;
	private WebViewClient client;
	/**
	 * Toast shown while the authorization page loads; onPageFinished cancels it and clears the
	 * field, so later page loads do not touch it again.
	 */
	private Toast 		iLoading;
	final String APP_KEY = "<YOUR_CLIENT_ID>";
	final String APP_SECRET = "<YOUR_CLIENT_SECRET>";
	/**
	 * Used three ways: as the redirect_uri of the authorization URL, as the redirect_uri of the
	 * token request, and as the prefix that marks the callback navigation.
	 */
	private final String REDIRECT_URL = "http://localhost/oauth2callback";
		
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		view = new WebView( this );
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		
		view.setLayoutParams(params);
		view.getSettings().setJavaScriptEnabled( true );
		view.getSettings().setJavaScriptCanOpenWindowsAutomatically( false );
		view.getSettings().setSupportMultipleWindows( false );
		view.getSettings().setSupportZoom( false );
		setContentView( view );
		
		client = new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// The callback URL is never loaded, only parsed. Every other URL is loaded into
				// this same WebView, and returning true in both branches keeps all navigation in
				// the app.
				if (url.startsWith( REDIRECT_URL ))
				{
					processYoutubeResponse(url);
				}
				else
				{					
					view.loadUrl( url );
				}
				
				return true;
			}
			
			@Override
			public void onLoadResource(WebView view, String url)
			{
			}
			
			@Override
			public void onPageFinished(WebView view, String url)
			{
				// onPageFinished fires for every page, and the toast is already gone after the
				// first one.
				if ( iLoading != null )
				{
					iLoading.cancel();
					iLoading = null;
				}
			}			
		};
		view.setWebViewClient( client );
		
		requestYoutubeTokenViaWeb();
	}	
	
	@Override
	public void onBackPressed()
	{
		// Back first walks the WebView history; only from the first entry does it leave, and the
		// activity then ends with the default RESULT_CANCELED.
		if (view.copyBackForwardList().getCurrentIndex() > 0)
		{
		    view.goBack();
		}
		else
		{
		    super.onBackPressed();
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		
		// A new intent reuses this instance and restarts the flow by reloading the authorization
		// page.
		requestYoutubeTokenViaWeb();
	}
	
	private void requestYoutubeTokenViaWeb()
	{
		String urlFormat =
				"https://accounts.google.com/o/oauth2/auth?" +
				"client_id=<client_id>&" +
				"redirect_uri=<redirect_uri>&" +
				"scope=https://gdata.youtube.com&" +
				"response_type=code&" +
				"access_type=offline";
		
		// The client ID and redirect URL are spliced into the template as they are, without URL
		// encoding.
		String url = urlFormat.replaceAll( "<client_id>", APP_KEY ).replace("<redirect_uri>", REDIRECT_URL);
		
		view.loadUrl( url );
		
		// The toast is kept so onPageFinished can cancel it.
		iLoading = Toast.makeText( this, R.string.loading, Toast.LENGTH_LONG);
		iLoading.show();
	}
	
	// Returns 'true' if it is responsible for parsing given URL
	private boolean processYoutubeResponse(String url)
	{
		// The result is true for any URL with the callback prefix, even when no code is present
		// and the activity is cancelled.
		boolean retVal = false;
		
		if ( url != null )
		{
			url = url.trim();
			
			if (url.startsWith( REDIRECT_URL ))
			{
				retVal = true;
				// Turns a fragment after "//callback" into a query string so getQueryParameter can
				// read it; URLs without that text pass through unchanged.
				Uri uri = Uri.parse( url.replaceAll( "//callback#", "//callback?" ) );
				
				final String code = uri.getQueryParameter( "code" );
				// A callback without a non-empty code, for example one carrying an error parameter
				// instead, ends the activity as cancelled.
				if( Utils.hasContent( code ) )
				{
					Toast.makeText( this, getString(R.string.loading), Toast.LENGTH_SHORT ).show();
					
					// The token request is network I/O, which Android does not allow on the main
					// thread.
					Thread thread = new Thread( new Runnable()
					{	
						@Override
						public void run()
						{
							// Exactly one of res and ex ends up set, because
							// postRequestForAccessToken either returns the body or throws.
							Throwable ex = null;
							String res = null;
							
							try
							{
								res = postRequestForAccessToken( code );
							}
							catch( Throwable e )
							{
								ex = e;
							}
							
							final String response = res;
							final Throwable exception = ex;
							
							// Parsing, setResult, finish and the alert all act on the activity, so
							// they are posted back to the UI thread.
							runOnUiThread( new Runnable(){
								@Override
								public void run()
								{
									processYoutubeAccessTokenResponse(response, exception);
								}
							});							
						}
					} );
					
					thread.start();
				}
				else
				{
	                setResult( Activity.RESULT_CANCELED );
	                finish();
				}
			}
		}
		
		return retVal;
	}
	
	private void processYoutubeAccessTokenResponse(String json, Throwable exception)
	{
		try
		{
			if ( exception != null )
			{
				showErrorAndExist("Error during getting access token from service\nError is: " + exception.toString());
			}
			else
			{
				JSONObject object = new JSONObject(json);
				
				// The token endpoint reports failures as a JSON object with an "error" key.
				if ( object.has("error") )
				{
					String error = object.getString("error");
					
					showErrorAndExist("Unable to get access token\nReturned error: " + error);
				}
				else
				{
					// getString throws when access_token is missing, and the catch below turns
					// that into an alert. optString yields "" when no refresh_token is returned.
					String access_token = object.getString("access_token");
					String refresh_token = object.optString("refresh_token");
					
			        Intent res = new Intent();
			        res.putExtra( "access_token", access_token );
			        res.putExtra( "refresh_token", refresh_token );
			        setResult( RESULT_OK, res );
			        finish();
				}
			}
		}
		catch(Throwable ex)
		{
			// Also reached when the body is not valid JSON.
			showErrorAndExist("Unable to get access token\nError is: " + ex.toString());
		}
	}
	
	private void showErrorAndExist(String string)
	{
		// The activity stays open behind the alert; only the button's listener sets
		// RESULT_CANCELED and finishes.
		Utils.showAlert(
				this, 
				"CyleRix", 
				string, 
				true, 
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface arg0, int arg1)
					{
		                setResult( Activity.RESULT_CANCELED );
		                finish();
					}
				});
	}	

	/**
	 * Sends a form-encoded POST with grant_type authorization_code and returns the raw body
	 * whatever the HTTP status, so an error JSON still reaches the parser. Network failures are
	 * thrown to the caller.
	 */
	private String postRequestForAccessToken(String code) throws Throwable
	{
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost( "https://accounts.google.com/o/oauth2/token" );
		
		httppost.setHeader("Host", "accounts.google.com" );
		httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");
		
		// 2 is only the initial capacity; the list grows to five pairs.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("code", code));
		nameValuePairs.add(new BasicNameValuePair("client_id", "<YOUR_CLIENT_ID>" ));
		nameValuePairs.add(new BasicNameValuePair("client_secret", "<YOUR_CLIENT_SECRET>" ));
		nameValuePairs.add(new BasicNameValuePair("redirect_uri", REDIRECT_URL ));
		nameValuePairs.add(new BasicNameValuePair("grant_type", "authorization_code" ));
		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		
		// Execute HTTP Post Request
		HttpResponse response = httpclient.execute(httppost);
		response.toString();
		
		InputStream is = response.getEntity().getContent();
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		String line = "";
		String content = "";
		try
		{
			// Lines are joined without separators, which leaves JSON intact because its newlines
			// are only whitespace.
			while( ( line = br.readLine() ) != null)
			{
				content += line;
			}
		}
		finally
		{
			// Runs even when reading fails. Each call creates its own client, so shutting its
			// connection manager affects no other request.
			br.close();
			httpclient.getConnectionManager().shutdown();
		}
		
		return content;
	}
}
