/*
 * Sends a request that allows or disallows a list of applications for one user on one device, with
 * a blocking progress dialog shown while it runs. onPreExecute shows the dialog, doInBackground
 * calls AppService, and onPostExecute dismisses the dialog and reacts to the Boolean outcome. On
 * success, app-list observers are notified through the application class. On failure, the toggle
 * that started the request is set back to its previous state and a toast names the failed
 * direction. Arguments passed to execute are ignored; every input comes from the constructor.
 */
package com.zaldania.mobile.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.CompoundButton;

import com.zaldania.mobile.ZaldaNiaMobileApplication;
import com.zaldania.mobile.R;
import com.zaldania.mobile.common.Constants;
import com.zaldania.mobile.common.wz.ProgressDialogFactory;
import com.zaldania.mobile.common.wz.ToastFactory;
import com.zaldania.mobile.logic.AppService;
import com.zaldania.mobile.util.ExceptionUtil;
import com.zaldania.mobile.util.Logger;

import java.util.List;

public class AllowApplicationTask extends AsyncTask<String, Integer, Boolean> {

	private static final String TNAME = AllowApplicationTask.class
			.getSimpleName();

	private Context c = null;

	private CompoundButton mCheckButton;

	private ProgressDialog mProgressBar;

	private String mDeviceId;

	private String mUserId;

	private List<Integer> mAppIdList;

	/**
	 * The state the user asked for. onPostExecute uses it to undo the toggle and to choose between
	 * the allow and disallow error messages.
	 */
	private boolean mIsAllow;

	public AllowApplicationTask(Context context, CompoundButton checkButton,
			String deviceId, String userId, List<Integer> appIdList,
			boolean isAllow) {
		c = context;
		mCheckButton = checkButton;
		mDeviceId = deviceId;
		mUserId = userId;
		mAppIdList = appIdList;
		mIsAllow = isAllow;
	}

	@Override
	protected void onPreExecute() {
		// The dialog is created with its fourth argument false and shown only when the factory
		// returns one, so later code checks it for null.
		mProgressBar = ProgressDialogFactory.create(c, "",
				c.getString(R.string.load_updating), false);
		if (mProgressBar != null) {
			mProgressBar.show();
		}
	}

	@Override
	protected Boolean doInBackground(String... params) {
		Boolean result;
		try {
			result = AppService.newInstance().allowAppForUser(c, mDeviceId,
					mUserId, mAppIdList, 30000);
		} catch (Exception e) {
			if (Constants.DEBUG) {
				Logger.e(TNAME, ExceptionUtil.exception(e));
			}
			// Any exception from the service is reported as false, so the UI takes the same path
			// as a rejected request.
			result = false;
		}

		return result;
	}

	@Override
	protected void onPostExecute(final Boolean result) {
		if (Constants.DEBUG) {
			Logger.d(TNAME, "result = " + result);
		}

		if (mProgressBar != null && mProgressBar.isShowing()) {
			mProgressBar.dismiss();
		}

		try {
			if (!result) {
				// Restores the opposite of the requested state. For example, a switch turned on
				// (mIsAllow true) whose request fails goes back to unchecked.
				mCheckButton.setChecked(!mIsAllow);

				if (mIsAllow) {
					Logger.e(TNAME, "AllowApplicationTask Request failed");
					ToastFactory.showShort(c,
							R.string.err_allow_app_request_failed);
				} else if (!mIsAllow) {
					Logger.e(TNAME, "DisAllowApplicationTask Request failed");
					ToastFactory.showShort(c,
							R.string.err_disallow_app_request_failed);
				}
			} else {
				// Allow/Disallow applications on Activity for User.
				ZaldaNiaMobileApplication.notifyRefreshAppsListObservers();
			}
		} catch (Exception e) {
			if (Constants.DEBUG) {
				Logger.e(TNAME, ExceptionUtil.exception(e));
			}
		}
	}
}
