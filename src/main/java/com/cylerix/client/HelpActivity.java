/*
 * Shows the app's bundled help page inside the drawer layout. The shared title bar is set to the
 * help title, and its left button acts as Back. The HTML comes from a raw resource and is rendered
 * in a WebView; if it has no content, a toast reports the failure.
 */
package com.cylerix.client;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.cylerix.client.utils.DrawerUtils;
import com.cylerix.client.utils.UrlLoadingWebViewClient;
import com.cylerix.client.utils.Utils;

public class HelpActivity extends Activity
{
	private View btnBack;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// The drawer item index passed here must match the one reselected in onResume, so the
		// drawer keeps showing this screen as selected.
		View drawerLayout = DrawerUtils.inflateWithDrawerLayout(this, R.layout.activity_web_content, R.id.right, 4);
		
		setContentView(drawerLayout);
		findViewById(R.id.layoutTitle).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.lblVideoName)).setVisibility(View.GONE);
		((TextView) findViewById(R.id.lblVideoTime)).setText(R.string.help_title);
		((TextView) findViewById(R.id.lblVideoTime)).setTextColor(getResources().getColor(R.color.text_color_gray_102));
		
		btnBack = findViewById(R.id.left);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});
		WebView webView = (WebView)findViewById(R.id.webviewContentDisplayer);
		webView.setWebViewClient(new UrlLoadingWebViewClient());
		
		String htmlContent = Utils.getRawAsString(this, R.raw.help);
		if (Utils.hasContent(htmlContent))
		{
			webView.loadDataWithBaseURL("about:blank", htmlContent, "text/html", "utf-8", null);
		}
		else
		{
			Toast.makeText(this, "failed to load html content", Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		DrawerUtils.setSelectedItem(this, 4);
	}
}
