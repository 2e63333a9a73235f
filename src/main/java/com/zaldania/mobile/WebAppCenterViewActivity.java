/*
 * Reuses the parent's WebView and its in-view link handling, then turns on scripts and DOM storage
 * and loads the "WEBAPP_URL" extra.
 */
package com.zaldania.mobile;

import android.os.Bundle;
import android.webkit.WebSettings;

/**
 * Shows the page of extra "WEBAPP_URL": the Web App Center, or a site a user visited. The Web App
 * Center is a web app, so JavaScript and DOM storage are on. Its address carries the session
 * token, so it is not logged.
 */
public class WebAppCenterViewActivity extends WebViewActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);

		// The parent has already loaded the "URL" extra if one was sent, so this load replaces
		// that page.
		String url = getIntent().getStringExtra("WEBAPP_URL");
		if (url != null) {
			mWebView.loadUrl(url);
		}
	}
}
