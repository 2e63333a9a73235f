/*
 * Creates a custom web application from a display name and a URL, with a blocking progress dialog
 * shown while the request runs. doInBackground calls AppService and turns any exception into
 * false. onPostExecute dismisses the progress dialog and shows a success or failure toast. Only on
 * success does it close the DialogFragment that started the task and notify app-list observers. On
 * failure the fragment stays open with whatever it currently holds.
 */
package com.zaldania.mobile.task;

import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.zaldania.mobile.ZaldaNiaMobileApplication;
import com.zaldania.mobile.R;
import com.zaldania.mobile.common.Constants;
import com.zaldania.mobile.common.wz.ProgressDialogFactory;
import com.zaldania.mobile.common.wz.ToastFactory;
import com.zaldania.mobile.logic.AppService;
import com.zaldania.mobile.util.ExceptionUtil;
import com.zaldania.mobile.util.Logger;

public class CreateCutsomWebAppTask extends AsyncTask<String, Integer, Boolean> {

	private static final String TNAME = CreateCutsomWebAppTask.class
			.getSimpleName();

	private Context c = null;

	/**
	 * The fragment closed after a successful creation. It is left untouched when the request
	 * fails.
	 */
	private DialogFragment mFragment;

	private ProgressDialog mProgressBar;

	private String mDisplayName;

	private String mApplicationUrl;

	public CreateCutsomWebAppTask(Context context, DialogFragment fragment,
			String displayName, String applicationUrl) {
		c = context;
		mFragment = fragment;
		mDisplayName = displayName;
		mApplicationUrl = applicationUrl;
	}

	@Override
	protected void onPreExecute() {
		mProgressBar = ProgressDialogFactory.create(c, "",
				c.getString(R.string.load_creating), false);
		if (mProgressBar != null) {
			mProgressBar.show();
		}
	}

	@Override
	protected Boolean doInBackground(String... params) {
		Boolean result;
		try {
			// The fourth argument is passed as null. The call gets the same 30000 value that the
			// other tasks in this package use.
			result = AppService.newInstance().createCustomWebApplication(c,
					mDisplayName, mApplicationUrl, null, 30000);
		} catch (Exception e) {
			if (Constants.DEBUG) {
				Logger.e(TNAME, ExceptionUtil.exception(e));
			}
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
				Logger.e(TNAME, "CreateCutsomWebAppTask Request failed");
				ToastFactory.showShort(c,
						R.string.err_request_failed);
			} else {
				Logger.e(TNAME, "CreateCutsomWebAppTask Request success");
				ToastFactory.showShort(c, R.string.success_create_custom_webapp);

				// The fragment is dismissed before observers are notified, so any list refresh
				// happens after the dialog is gone.
				mFragment.dismiss();

				ZaldaNiaMobileApplication.notifyRefreshAppsListObservers();
			}
		} catch (Exception e) {
			if (Constants.DEBUG) {
				Logger.e(TNAME, ExceptionUtil.exception(e));
			}
		}
	}
}
