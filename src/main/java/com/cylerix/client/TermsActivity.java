/*
 * Shows the bundled terms-of-use HTML inside a drawer-wrapped web content layout. It reuses that
 * layout's title bar, hiding the name label and putting the terms title in the time label. The
 * left view acts as the back button, and the drawer selection is set to 2 on every resume, the
 * same value passed when the drawer layout is inflated.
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

public class TermsActivity extends Activity {

	private View btnBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final View drawerLayout = DrawerUtils.inflateWithDrawerLayout(this, R.layout.activity_web_content,
				R.id.right, 2);
		setContentView(drawerLayout);
		findViewById(R.id.layoutTitle).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.lblVideoName)).setVisibility(View.GONE);
		((TextView) findViewById(R.id.lblVideoTime)).setText(R.string.term_conditions_title);
		((TextView) findViewById(R.id.lblVideoTime)).setTextColor(getResources().getColor(
				R.color.text_color_gray_102));
		btnBack = findViewById(R.id.left);
		btnBack.setVisibility(View.VISIBLE);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TermsActivity.this.onBackPressed();
			}
		});

		// Find the WebView by ID
		WebView webView = (WebView) findViewById(R.id.webviewContentDisplayer);
		webView.setWebViewClient(new UrlLoadingWebViewClient());
		// The raw resource is read into a string. When it has no content, a toast is shown and the
		// WebView stays blank. Otherwise the HTML loads against an "about:blank" base with a null
		// history URL.
		String htmlContent = Utils.getRawAsString(this, R.raw.terms_of_use);
		if (Utils.hasContent(htmlContent)) {
			webView.loadDataWithBaseURL("about:blank", htmlContent, "text/html", "utf-8", null);
		} else {
			Toast.makeText(this, "failed to load html content", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This runs on every resume, not only at creation, so the drawer shows this entry as
		// selected each time the user comes back to the screen.
		DrawerUtils.setSelectedItem(this, 2);
	}
}
