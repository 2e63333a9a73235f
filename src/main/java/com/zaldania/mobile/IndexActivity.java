/*
 * Shows a splash layout and, after SPLASH_TIME_OUT milliseconds, fetches a server URL in the
 * background. It then stores or clears that URL in preferences under "cloud_front_server_url".
 * Finally it opens MainActivity or LoginActivity, depending on AuthService.isLogined, and finishes
 * itself.
 */
package com.zaldania.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.crashlytics.android.Crashlytics;
import com.zaldania.mobile.common.Constants;
import com.zaldania.mobile.logic.AuthService;
import com.zaldania.mobile.util.ExceptionUtil;
import com.zaldania.mobile.util.JsonUtil;
import com.zaldania.mobile.util.Logger;
import com.zaldania.mobile.util.PrefsUtil;

import org.json.JSONException;

public class IndexActivity extends Activity {
	private static final String CNAME = IndexActivity.class.getSimpleName();

	/**
	 * Delay in milliseconds, as passed to Handler.postDelayed.
	 */
	private static int SPLASH_TIME_OUT = 1000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(Constants.CRASH_ANALYSIS){//Crash Analysis
			Crashlytics.start(this);
		}
		setContentView(R.layout.activity_index);

		// The check starts only after the delay, on the main thread whose looper this Handler
		// uses.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				// This method will be executed once the timer is over
				// 定时运行任务

				new CheckLoginTask().execute(new String[0]);
			}
		}, SPLASH_TIME_OUT);
	}

	public Context ctx() {
		return this;
	}

	private class CheckLoginTask extends AsyncTask<String, Integer, String> {
		final String TNAME = CheckLoginTask.class.getSimpleName();

		String result;

		@Override
		protected String doInBackground(String... params) {
			try {
				// When CLOUD_FRONT is off or the call throws, null is returned and onPostExecute
				// removes the stored URL.
				if(Constants.CLOUD_FRONT){
					result = AuthService.newInstance().gerCloudFrontUrl(ctx());
					return result;
				}
			} catch (Exception e) {
				if (Constants.DEBUG) {
					Logger.e(TNAME, ExceptionUtil.exception(e));
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if (Constants.DEBUG) {
				Logger.d(TNAME, "result = " + result);
			}

			try {
				if (null == result) {
					//Get cloudfront url failed
					PrefsUtil.remove(ctx(), "cloud_front_server_url");
					return;
				} else {
					String resultCode = JsonUtil.getString(result, "code");
					// Only code "10000" stores the data field; any other code removes the
					// preference.
					if(!"10000".equals(resultCode)){
						Logger.e(CNAME, getString(R.string.err_no_cloud_front_url));
						PrefsUtil.remove(ctx(), "cloud_front_server_url");
					}else{
						String cloudFrontUrl = JsonUtil.getString(result, "data");
						Logger.i(CNAME, "Cloud Front Url" + cloudFrontUrl);
						// A null data field leaves any value stored earlier in place.
						if (cloudFrontUrl != null) {
							boolean r = PrefsUtil.addString(ctx(), "cloud_front_server_url", cloudFrontUrl);
							if (Constants.DEBUG) {
								Logger.d(CNAME, r + ", " + "cloud_front_server_url" + "=" + PrefsUtil.getString(ctx(), "cloud_front_server_url"));
							}
						}
					}
				}
			} catch (JSONException e) {
				if (Constants.DEBUG) {
					Logger.e(CNAME, ExceptionUtil.exception(e));
				}
				PrefsUtil.remove(ctx(), "cloud_front_server_url");
				return;
			}finally{
				// This finally block runs even after the returns above, so navigation happens
				// whatever the URL outcome was.
				if (AuthService.isLogined(ctx())) {
					Intent i = new Intent(ctx(), MainActivity.class);
					startActivity(i);
				}else{
					Intent i = new Intent(ctx(), LoginActivity.class);
					startActivity(i);
				}
				// Finishing removes the splash screen, so Back from the next screen does not
				// return to it.
				finish();
			}
		}
	}
}
