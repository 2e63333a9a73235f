/*
 * Fetches per-weekday usage for the last seven days and shows it in a dialog. The constructor's
 * time flag drives every later step: which AppService query runs in doInBackground, how
 * WeekdayUsageAdapter renders rows and which title the dialog gets. Control runs through
 * onPreExecute (progress dialog), then doInBackground, then onPostExecute on the UI thread. That
 * last step dismisses the progress dialog first and then builds the list dialog; a null result
 * from a failed call is logged instead of shown.
 */
package com.zaldania.mobile.task;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.zaldania.mobile.R;
import com.zaldania.mobile.adapter.WeekdayUsageAdapter;
import com.zaldania.mobile.common.Constants;
import com.zaldania.mobile.common.wz.ProgressDialogFactory;
import com.zaldania.mobile.logic.AppService;
import com.zaldania.mobile.util.ExceptionUtil;
import com.zaldania.mobile.util.Logger;
import com.zaldania.mobile.vo.WeekDayTimeVO;

import java.util.List;

public class WeekDayAppUsageTask extends AsyncTask<String, Integer, List<WeekDayTimeVO>> {
	private final String TNAME = WeekDayAppUsageTask.class.getSimpleName();

	private Context context;
	private String mDeviceId, mUserId, mGroupId;
	/**
	 * True selects usage time and false selects open counts. It is read in both doInBackground and
	 * onPostExecute, so the query and the display always agree.
	 */
	private boolean mTime;
	private ProgressDialog mProgressBar;

	/**
	 * Constructor to create instance
	 *
	 * @param ctx
	 * @param deviceId
	 * @param userId
	 * @param groupId
	 * @param time true for usage time, false for open frequency
	 */
	public WeekDayAppUsageTask(Context ctx, String deviceId, String userId, String groupId, boolean time) {
		this.context = ctx;
		this.mDeviceId = deviceId;
		this.mUserId = userId;
		this.mGroupId = groupId;
		this.mTime = time;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.os.AsyncTask#onPreExecute()
	 */
	@Override
	public void onPreExecute() {
		mProgressBar = ProgressDialogFactory.create(context, "",
				context.getString(R.string.load_default), false);
		if (mProgressBar != null) {
			mProgressBar.show();
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected List<WeekDayTimeVO> doInBackground(String... params) {
		List<WeekDayTimeVO> result = null;

		try {
			if (mTime) {
				// Both branches pass the same ids and the fixed 30000; the varargs params are not
				// read.
				result = AppService.newInstance().getWeekDayTimeUsage(this.context, mDeviceId, mUserId, mGroupId, 30000);
			} else {
				result = AppService.newInstance().getWeekDayFrequencyUsage(this.context, mDeviceId, mUserId, mGroupId, 30000);
			}
		} catch (Exception e) {
			if (Constants.DEBUG) {
				Logger.e(TNAME, ExceptionUtil.exception(e));
			}
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(final List<WeekDayTimeVO> result) {
		if (Constants.DEBUG) {
			Logger.d(TNAME, "result=" + result);
		}
		if (mProgressBar != null && mProgressBar.isShowing()) {
			mProgressBar.dismiss();
		}

		// A non-null empty list still produces the dialog, just with no rows.
		if (result == null) {
			Logger.e(TNAME, "WeekDayUsageTask Request failed");
		} else {
			try {
				// The adapter gets the same flag as the query, so its rows are formatted to match
				// the kind of data fetched.
				WeekdayUsageAdapter listAdapter = new WeekdayUsageAdapter(context, result, mTime);
				final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
				LayoutInflater inflater = LayoutInflater.from(context);
				final View customeView = inflater.inflate(R.layout.weekday_dialog, null);
				alertDialog.setView(customeView);
				// The title follows the flag: the last-7-days time label when true, the
				// last-7-days opened label when false.
				if (mTime) {
					alertDialog.setTitle(R.string.lbl_time_last_7_days);
				} else {
					alertDialog.setTitle(R.string.lbl_opened_last_7_days);
				}
				final ListView weekdayView = (ListView) customeView.findViewById(R.id.weekday_list);
				weekdayView.setAdapter(listAdapter);
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
						context.getString(R.string.lbl_ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								alertDialog.dismiss();
							}
						});
				alertDialog.show();
			} catch (Exception e) {
				// Errors while building or showing the dialog are swallowed here; only debug
				// builds log them.
				if (Constants.DEBUG) {
					Logger.e(TNAME, ExceptionUtil.exception(e));
				}
			}
		}
	}
}
