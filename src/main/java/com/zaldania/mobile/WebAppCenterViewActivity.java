package com.zaldania.mobile;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zaldania.mobile.common.Constants;
import com.zaldania.mobile.util.Logger;

/**
 * Shows the page of extra "WEBAPP_URL": the Web App Center, or a site a user visited. The Web App
 * Center is a web app, so JavaScript and DOM storage are on; links open in the same view.
 */
public class WebAppCenterViewActivity extends Activity {

	private static final String CNAME = WebAppCenterViewActivity.class.getSimpleName();

	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWebView = new WebView(this);
		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		mWebView.setWebViewClient(new WebViewClient());
		setContentView(mWebView);

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		String url = getIntent().getStringExtra("WEBAPP_URL");
		// The Web App Center address carries the session token, so it is not logged.
		if (Constants.DEBUG) {
			Logger.d(CNAME, "WEBAPP_URL set : " + (url != null));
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
