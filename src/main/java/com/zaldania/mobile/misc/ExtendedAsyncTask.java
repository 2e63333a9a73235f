/*
 * Keeps the activity, context and progress dialog in fields that a subclass uses from its
 * callbacks. The hand-over takes two steps. retain runs on the old activity, closes its dialog and
 * records whether one was up. restore runs on the new activity, rebinds both fields and calls
 * showProgressDialog again. A subclass that shows a dialog must store it in mProgressDialog, or
 * retain can neither see it nor close it.
 */
package com.zaldania.mobile.misc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.zaldania.mobile.common.Constants;
import com.zaldania.mobile.util.ExceptionUtil;
import com.zaldania.mobile.util.Logger;

/**
 * AsyncTask bound to an Activity that survives a configuration change: the old activity hands it
 * on through onRetainNonConfigurationInstance (retain), the new one takes it back with restore,
 * and the progress dialog moves with it.
 */
public abstract class ExtendedAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
		implements NonConfigurationInstance {

	static final String CNAME = ExtendedAsyncTask.class.getSimpleName();

	protected Activity mActivity;
	/**
	 * The same object as mActivity; restore replaces both.
	 */
	protected Context mContext;
	protected ProgressDialog mProgressDialog;

	/** Whether a dialog was up when the task was retained, so restore shows it again */
	private boolean mDialogRetained = false;

	public ExtendedAsyncTask(Activity activity) {
		mActivity = activity;
		mContext = activity;
	}

	/**
	 * Runs showProgressDialog on the UI thread before doInBackground.
	 */
	@Override
	protected void onPreExecute() {
		showProgressDialog();
	}

	/**
	 * Subclasses create mProgressDialog on mActivity and show it here; the default shows none.
	 */
	protected void showProgressDialog() {
	}

	/**
	 * Dismisses mProgressDialog if it is showing and forgets it.
	 */
	protected void removeProgressDialog() {
		try {
			if ((mProgressDialog != null) && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		} catch (Exception e) {
			if (Constants.DEBUG) {
				Logger.e(CNAME, ExceptionUtil.exception(e));
			}
		}
		// Cleared even when dismiss fails, so a later retain sees no dialog.
		mProgressDialog = null;
	}

	/**
	 * Agrees to be carried over only while still pending or running. The dialog of the old
	 * activity is closed here, since its window goes with that activity.
	 */
	@Override
	public boolean retain() {
		if ((getStatus() == Status.FINISHED) || isCancelled()) {
			return false;
		}
		mDialogRetained = (mProgressDialog != null) && mProgressDialog.isShowing();
		removeProgressDialog();
		return true;
	}

	/**
	 * Rebinds the task to the new activity and shows the progress dialog there again if one was
	 * up.
	 */
	@Override
	public void restore(Activity activity) {
		mActivity = activity;
		mContext = activity;
		// A task that finished during the change shows no dialog again.
		if (mDialogRetained && (getStatus() != Status.FINISHED)) {
			showProgressDialog();
		}
		mDialogRetained = false;
	}
}
