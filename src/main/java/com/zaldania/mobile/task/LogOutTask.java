/*
 * Logs the user out and resets local state. A progress dialog is shown while AuthService.logout
 * runs in the background. Failures of that call are only logged, and true is always returned. On
 * the UI thread it removes the stored auth info and the last device/user preferences, empties the
 * device and user tables, and evicts both memory image caches. It clears the disk caches only when
 * the deleted flag is set. It then starts LoginActivity and finishes the calling screen only when
 * that screen is MainActivity.
 */
package com.zaldania.mobile.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.zaldania.mobile.LoginActivity;
import com.zaldania.mobile.MainActivity;
import com.zaldania.mobile.ZaldaNiaMobileApplication;
import com.zaldania.mobile.R;
import com.zaldania.mobile.common.Constants;
import com.zaldania.mobile.common.wz.ProgressDialogFactory;
import com.zaldania.mobile.logic.AuthService;
import com.zaldania.mobile.util.ExceptionUtil;
import com.zaldania.mobile.util.Logger;
import com.zaldania.mobile.util.PrefsUtil;

public class LogOutTask extends AsyncTask<String, Integer, Boolean> {
	static final String TNAME = LogOutTask.class.getSimpleName();
	/**
	 * When true, the app-image and user-profile disk caches are also cleared, beyond the memory
	 * caches that are always evicted.
	 */
	private boolean deleted = false;
	private Context c = null;
	private ProgressDialog pd;

	public LogOutTask(Context context, boolean deleted) {
		c = context;
		this.deleted = deleted;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		pd = ProgressDialogFactory.create(c, "",
				c.getString(R.string.load_logout), false);
		if (pd != null) {
			pd.show();
		}
	}

	@Override
	protected Boolean doInBackground(String... params) {
		try {
			AuthService.newInstance().logout(c);
		} catch (Exception e) {
			if (Constants.DEBUG) {
				Logger.e(TNAME, ExceptionUtil.exception(e));
			}
		}
		// Always returns true, so the local cleanup in onPostExecute runs even when the server
		// logout threw.
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (Constants.DEBUG) {
			Logger.d(TNAME, "result=" + result);
		}

		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}

		try {
			AuthService.removeAuthInfo(c);
			PrefsUtil.remove(c, "zaldania_last_deviceid");
			PrefsUtil.remove(c, "zaldania_last_userid");

			// 로그아웃시 Device, User 관련 DB Table 제거
			ZaldaNiaMobileApplication.getDBInstance(c).deleteAllDevices();
			ZaldaNiaMobileApplication.getDBInstance(c).deleteAllUsers();

			// The memory caches are evicted on every logout, so images from the previous account
			// are not reused.
			ZaldaNiaMobileApplication.mApplicationImageMemCache.evictAll();
			ZaldaNiaMobileApplication.mUserProfileMemCache.evictAll();

			if (deleted) {
				ZaldaNiaMobileApplication.mAppImageDiskCache.clearCache();
				ZaldaNiaMobileApplication.mUserProfileDiskCache.clearCache();
			}

			Intent intent = new Intent(c, LoginActivity.class);
			c.startActivity(intent);

			// 메인에서 로그아웃했을때만 메인을 종료합니다.
			Activity closeActivity = (Activity) c;
			if (closeActivity instanceof MainActivity) {
				closeActivity.finish();
			}
		} catch (Exception e) {
			if (Constants.DEBUG) {
				Logger.e(TNAME, ExceptionUtil.exception(e));
			}
		}
	}

}
