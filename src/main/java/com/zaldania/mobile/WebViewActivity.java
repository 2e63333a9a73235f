/*
 * Builds a WebView in code as the whole content view, loads the page named by the intent, and
 * makes the action bar's Up item act as Back. Subclasses can change mWebView's settings once
 * super.onCreate has returned, because only then does it exist.
 */
package com.zaldania.mobile;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zaldania.mobile.common.Constants;
import com.zaldania.mobile.util.Logger;

/**
 * Shows the page of extra "URL" under the title of extra "TITLE" (terms of service, privacy
 * policy). Links open in the same view.
 */
public class WebViewActivity extends Activity {

	private static final String CNAME = WebViewActivity.class.getSimpleName();

	protected WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWebView = new WebView(this);
		// Without a WebViewClient, a tapped link would be handed to another app instead of loading
		// in this view.
		mWebView.setWebViewClient(new WebViewClient());
		setContentView(mWebView);

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		String url = getIntent().getStringExtra("URL");
		String title = getIntent().getStringExtra("TITLE");
		// The address is written to the log only when Constants.DEBUG is set.
		if (Constants.DEBUG) {
			Logger.d(CNAME, "URL : " + url);
		}
		if (title != null) {
			setTitle(title);
		}
		if (url != null) {
			mWebView.loadUrl(url);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up button goes back
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
