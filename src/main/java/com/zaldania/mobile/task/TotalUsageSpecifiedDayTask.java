/*
 * Loads the top apps for one weekday and shows them in a dialog. onPreExecute shows a progress
 * dialog on the UI thread, doInBackground asks AppService for that day's list off the UI thread,
 * and onPostExecute dismisses the progress dialog before building an AlertDialog with one OK
 * button and a ListView backed by ReportUsageListAdapter. A failed request reaches onPostExecute
 * as a null list, which is only logged, so the user sees no result dialog.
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
import com.zaldania.mobile.adapter.ReportUsageListAdapter;
import com.zaldania.mobile.common.Constants;
import com.zaldania.mobile.common.WeekdayCodes;
import com.zaldania.mobile.common.wz.ProgressDialogFactory;
import com.zaldania.mobile.logic.AppService;
import com.zaldania.mobile.util.ExceptionUtil;
import com.zaldania.mobile.util.Logger;
import com.zaldania.mobile.vo.ReportAppVO;

import java.util.List;

public class TotalUsageSpecifiedDayTask extends AsyncTask<String, Integer, List<ReportAppVO>> {
	private final String TNAME = TotalUsageSpecifiedDayTask.class.getSimpleName();

	private Context context;
	private String mDeviceId, mUserId;
	/**
	 * The weekday both selects the data in the request and supplies the result dialog's title
	 * through getDayOfWeek().
	 */
	private WeekdayCodes mDayOfWeek;
	/**
	 * Created in onPreExecute and read in onPostExecute; it stays null if the factory returns
	 * null, and both methods check for that.
	 */
	private ProgressDialog mProgressBar;

	/**
	 * Constructor to create instance
	 *
	 * @param ctx
	 * @param deviceId
	 * @param userId
	 * @param dayOfWeek
	 */
	public TotalUsageSpecifiedDayTask(Context ctx, String deviceId, String userId,
									  WeekdayCodes dayOfWeek) {
		this.context = ctx;
		this.mDeviceId = deviceId;
		this.mUserId = userId;
		this.mDayOfWeek = dayOfWeek;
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
	protected List<ReportAppVO> doInBackground(String... params) {
		// Stays null when the service call throws, because the exception is swallowed below;
		// onPostExecute treats null as a failed request.
		List<ReportAppVO> result = null;

		try {
			// The params passed to execute are not read; every input comes from the constructor,
			// and 30000 is passed as the fixed last argument.
			result = AppService.newInstance()
					.getTopFiveAppSpecifiedDay(this.context, mDeviceId, mUserId, mDayOfWeek, 30000);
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
	protected void onPostExecute(final List<ReportAppVO> result) {
		if (Constants.DEBUG) {
			Logger.d(TNAME, "result=" + result);
		}
		// The isShowing check skips dismissing a dialog that was never shown or is already closed.
		if (mProgressBar != null && mProgressBar.isShowing()) {
			mProgressBar.dismiss();
		}

		// An empty but non-null list still opens the dialog, with an empty list view.
		if (result == null) {
			Logger.e(TNAME, "WeekDayUsageTask Request failed");
		} else {
			// Any exception while building or showing the dialog is caught so it cannot escape
			// onPostExecute; it is logged only in debug builds.
			try {
				ReportUsageListAdapter listAdapter = new ReportUsageListAdapter(context,
						result, true);
				final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
				LayoutInflater inflater = LayoutInflater.from(context);
				final View customeView = inflater.inflate(R.layout.weekday_dialog, null);
				alertDialog.setView(customeView);
				alertDialog.setTitle(mDayOfWeek.getDayOfWeek());
				final ListView weekdayView = (ListView) customeView.findViewById(R.id.weekday_list);
				weekdayView.setAdapter(listAdapter);
				// The button closes the dialog through the final local captured by the listener.
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
						context.getString(R.string.lbl_ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								alertDialog.dismiss();
							}
						});
				alertDialog.show();
			} catch (Exception e) {
				if (Constants.DEBUG) {
					Logger.e(TNAME, ExceptionUtil.exception(e));
				}
			}
		}
	}
}
