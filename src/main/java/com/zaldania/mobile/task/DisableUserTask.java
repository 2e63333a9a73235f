/*
 * Asks DeviceService to disable one user on one device, then updates local state to match. Any
 * exception during the request is reported as false, which shows the generic failure toast. On
 * success it shows a success toast, deletes the matching allowed-user row from the local database,
 * and notifies user-data observers. Nothing is displayed before the request starts.
 */
package com.zaldania.mobile.task;

import android.content.Context;
import android.os.AsyncTask;

import com.zaldania.mobile.ZaldaNiaMobileApplication;
import com.zaldania.mobile.R;
import com.zaldania.mobile.common.Constants;
import com.zaldania.mobile.common.wz.ToastFactory;
import com.zaldania.mobile.logic.DeviceService;
import com.zaldania.mobile.util.ExceptionUtil;
import com.zaldania.mobile.util.Logger;

public class DisableUserTask extends AsyncTask<String, Integer, Boolean> {

	final String TNAME = DisableUserTask.class.getSimpleName();
	private Context c;
	/**
	 * Both ids are kept as strings for the service call. The success path also parses them with
	 * Long.parseLong, so they must be numeric.
	 */
	private String deviceId, userId;

	public DisableUserTask(Context c, String deviceId, String userId) {
		super();
		this.c = c;
		this.deviceId = deviceId;
		this.userId = userId;
	}

	@Override
	public void onPreExecute() {
	}

	@Override
	protected Boolean doInBackground(String... params) {
		Boolean result;

		try {
			result = DeviceService.newInstance().setDisableUser(c, deviceId,
					userId, 30000);
		} catch (Exception e) {
			if (Constants.DEBUG) {
				Logger.e(TNAME, ExceptionUtil.exception(e));
			}
			result = false;
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (Constants.DEBUG) {
			Logger.d(TNAME, "result=" + result);
		}

		if (result == false) {
			ToastFactory.showShort(c, c.getString(R.string.err_request_failed));
			Logger.d(TNAME, c.getString(R.string.err_request_failed));
		} else {// SUCCESS
			// A NumberFormatException from parsing the ids lands in this catch after the success
			// toast has already appeared. In that case the row is not deleted and observers are
			// not notified.
			try {
				ToastFactory.showShort(c,
						c.getString(R.string.success_request_succeeded));
				Logger.d(TNAME,
						c.getString(R.string.success_request_succeeded));

				// delete DEVICEID/USERID Data at UserDB
				ZaldaNiaMobileApplication.getDBInstance(c)
						.deleteAllowedUseronDevice(Long.parseLong(deviceId),
								Long.parseLong(userId));

				// Observers are notified only after the local row is deleted, so any reload they
				// do reads the updated table.
				ZaldaNiaMobileApplication.notifyUserDataChangedObservers();
			} catch (Exception e) {
				if (Constants.DEBUG) {
					Logger.e(TNAME, ExceptionUtil.exception(e));
				}
			}
		}
	}
}
