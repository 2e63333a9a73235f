/*
 * Multi-select preference whose checked entry values are user ids to delete. The dialog writes
 * each check into a boolean array parallel to the entries. On OK, the checked ids go to one
 * background task that asks UserService to delete each. Only if every deletion succeeds are the
 * users removed from the local database and observers notified.
 */
package com.zaldania.mobile.customview;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.preference.MultiSelectListPreference;
import android.util.AttributeSet;
import android.util.Log;

import com.zaldania.mobile.ZaldaNiaMobileApplication;
import com.zaldania.mobile.R;
import com.zaldania.mobile.common.Constants;
import com.zaldania.mobile.common.wz.ProgressDialogFactory;
import com.zaldania.mobile.common.wz.ToastFactory;
import com.zaldania.mobile.logic.UserService;
import com.zaldania.mobile.util.ExceptionUtil;
import com.zaldania.mobile.util.Logger;

import java.util.ArrayList;

public class DeleteUserMultiListSelectionPreference extends
		MultiSelectListPreference {

	/**
	 * Indexed like getEntries(): created by the two-argument constructor and rebuilt by
	 * setEntries. The one-argument constructor leaves it null until setEntries is called.
	 */
	private boolean[] entryChecked;
	static final String CNAME = DeleteUserMultiListSelectionPreference.class
			.getSimpleName();
	private ProgressDialog pd;

	public DeleteUserMultiListSelectionPreference(Context context) {
		super(context);
	}

	public DeleteUserMultiListSelectionPreference(Context context,
			AttributeSet attrs) {
		super(context, attrs);
		if (getEntries() != null) {
			entryChecked = new boolean[getEntries().length];
		}
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

		CharSequence[] entries = getEntries();
		CharSequence[] entryValues = getEntryValues();

		// Entries and values must pair one to one, because a checked index is used to read
		// entryValues.
		if (entries == null || entryValues == null
				|| entries.length != entryValues.length) {
			throw new IllegalStateException(
					"MultiSelectListPreference requires an entries array and an entryValues array which are both the same length");
		}
		DialogInterface.OnMultiChoiceClickListener listener = (new DialogInterface.OnMultiChoiceClickListener() {
			public void onClick(DialogInterface dialog, int which, boolean val) {
				entryChecked[which] = val;
			}
		});
		// The same array is handed to the dialog and is not cleared after closing, so earlier
		// checks reappear the next time it opens.
		builder.setMultiChoiceItems(entries, entryChecked, listener);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			Log.i(CNAME, "onDialogClosed" + positiveResult);
			ArrayList<String> values = new ArrayList<String>();

			CharSequence[] entryValues = getEntryValues();
			if (positiveResult && entryValues != null) {
				for (int i = 0; i < entryValues.length; i++) {
					if (entryChecked[i] == true) {
						// Entry values are cast to String, and later parsed as longs for the local
						// deletion.
						String val = (String) entryValues[i];
						values.add(val);
						Log.i(CNAME, "Checked Values : " + values);
					}
				}
				// One task deletes all checked users
				if (!values.isEmpty()) {
					new DeleteUserTask(getContext(), values)
							.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR, "");
				}
			}
		}
		super.onDialogClosed(positiveResult);
	}

	@Override
	public void setEntries(CharSequence[] entries) {
		// Replacing the entries clears all checks to the new length.
		entryChecked = new boolean[entries.length];

		super.setEntries(entries);
	}

	@Override
	protected void onClick() {
		Log.i(CNAME, "onClick");
		super.onClick();
	}

	private class DeleteUserTask extends AsyncTask<String, Integer, Boolean> {
		final String TNAME = DeleteUserTask.class.getSimpleName();
		private Context context;
		private ArrayList<String> userIdList;

		public DeleteUserTask(Context context, ArrayList<String> userIdList) {
			this.context = context;
			this.userIdList = userIdList;
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			pd = ProgressDialogFactory.create(context, "",
					context.getString(R.string.load_deleting), false);
			if (pd != null) {
				pd.show();
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			Boolean result = false;
			try {
				// The first exception stops the loop, so later ids are not tried and the result is
				// false. Any deletion the server refuses makes the whole result false.
				result = true;
				for(String userId : userIdList){
					// deleteUser is called before the && with result, so a false from one id does
					// not skip later ids. Example: results true, false, true give false.
					result = UserService.newInstance().deleteUser(context,
							userId,
							30000) && result;
				}
			} catch (Exception e) {
				if (Constants.DEBUG) {
					Logger.e(TNAME, ExceptionUtil.exception(e));
				}
				// Ids after the one that threw are not attempted.
				result = false;
			}
			return result;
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
				if (result) {
					ToastFactory.showShort(context,
							context.getString(R.string.toast_user_deleted));
					Logger.d(TNAME,
							context.getString(R.string.toast_user_deleted));

					// Long.parseLong throws on a non-numeric id. The catch below then stops the
					// remaining local deletions and skips the observer notification.
					for (int i = 0; i < userIdList.size(); i++) {
						ZaldaNiaMobileApplication
								.getDBInstance(context)
								.deleteUser(
										Long.parseLong(userIdList.get(i)));
					}

					// Observers are told only after every local row is gone.
					ZaldaNiaMobileApplication.notifyUserDataChangedObservers();
				} else {
					ToastFactory.showShort(context, context
							.getString(R.string.toast_user_deleting_failed));
					Logger.d(TNAME, context
							.getString(R.string.toast_user_deleting_failed));
				}
			} catch (Exception e) {
				if (Constants.DEBUG) {
					Logger.e(TNAME, ExceptionUtil.exception(e));
				}
			}
		}
	}
}
