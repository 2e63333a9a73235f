/*
 * Fetches a server URL in the background and saves it to preferences. doInBackground returns the
 * raw JSON text from AuthService, or null if the call throws. onPostExecute treats only a "code"
 * value of "10000" as success and stores the "data" field under the key "cloud_front_server_url".
 * Any other code shows the login error toast. A null result does nothing on screen.
 */
package com.zaldania.mobile.task;

import android.content.Context;
import android.os.AsyncTask;

import com.zaldania.mobile.R;
import com.zaldania.mobile.common.Constants;
import com.zaldania.mobile.common.wz.ToastFactory;
import com.zaldania.mobile.logic.AuthService;
import com.zaldania.mobile.util.ExceptionUtil;
import com.zaldania.mobile.util.JsonUtil;
import com.zaldania.mobile.util.Logger;
import com.zaldania.mobile.util.PrefsUtil;

public class CheckCloudFrontUrlTask extends AsyncTask<String, Integer, String> {

	final String TNAME = CheckCloudFrontUrlTask.class.getSimpleName();
	private Context c;

	public CheckCloudFrontUrlTask(Context c) {
		super();
		this.c = c;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected String doInBackground(String... params) {
		try {
			return AuthService.newInstance().gerCloudFrontUrl(c);
		} catch (Exception e) {
			if (Constants.DEBUG) {
				Logger.e(TNAME, ExceptionUtil.exception(e));
			}
		}
		// Null means the request threw. onPostExecute then skips all handling, so no toast is
		// shown.
		return null;
	}

	@Override
	protected void onPostExecute(String result) {
		if (Constants.DEBUG) {
			Logger.d(TNAME, "result = " + result);
		}

		if (result != null) {
			try {
				// The code is compared as a string, so only the exact text "10000" counts as
				// success.
				if ("10000".equals(JsonUtil.getString(result, "code"))) {
					String cloudFrontUrl = JsonUtil.getString(result, "data");

					// 서버접근 URL Prefs에 저장
					boolean cloudFrontUrlResult = PrefsUtil.addString(c,
							"cloud_front_server_url", cloudFrontUrl);

					if (Constants.DEBUG) {
						// In debug builds, the value is read back from preferences and logged
						// together with the boolean that addString returned.
						Logger.d(TNAME, String.valueOf(cloudFrontUrlResult)
								+ ", "
								+ "cloud_front_server_url"
								+ "="
								+ PrefsUtil.getString(c,
										"cloud_front_server_url"));
					}
				} else {
					ToastFactory.showLong(c, c.getResources().getString(
							R.string.err_login));
				}
			} catch (Exception e) {
				if (Constants.DEBUG) {
					Logger.e(TNAME, ExceptionUtil.exception(e));
				}
			}
		}
	}
}
