/*
 * Fills a device row with a sentence about who is logged in and what they are running. The
 * constructor reads the current user id and first name from the DeviceVO. doInBackground asks
 * UserService for that user's last activity on the device, and stops early with false when
 * NetworkUtil reports no connection. onPostExecute picks one of three texts: no one logged in,
 * logged in but idle, or using an app for a given time. The app icon is shown only in the last
 * case. Only the four-argument constructor sets the fields that doInBackground and onPostExecute
 * dereference.
 */
package com.zaldania.mobile.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldania.mobile.R;
import com.zaldania.mobile.common.Constants;
import com.zaldania.mobile.logic.UserService;
import com.zaldania.mobile.util.DateUtil;
import com.zaldania.mobile.util.ExceptionUtil;
import com.zaldania.mobile.util.Logger;
import com.zaldania.mobile.util.NetworkUtil;
import com.zaldania.mobile.vo.ActivityVO;
import com.zaldania.mobile.vo.DeviceVO;

public class GetUserInfoTask extends AsyncTask<String, Integer, Boolean> {

	static final String TNAME = GetUserInfoTask.class.getSimpleName();

	private Context c = null;

	private DeviceVO deviceVO;

	private Bitmap bmAppIcon = null;

	private String userName = ""; // For Display User name

	private int userId;

	private ActivityVO lastActivity;

	private String lastAppName;

	private int duration;

	private boolean isLoading = false;

	private TextView deviceDesc;

	private ImageView appIcon;

	private ImageView userIcon;

	private TextView txtUserId;

	public GetUserInfoTask(Context context) {
		c = context;
	}

	public GetUserInfoTask(Context context, TextView deviceDesc,
			ImageView appIcon, DeviceVO deviceVO) {
		c = context;
		this.deviceDesc = deviceDesc;
		this.appIcon = appIcon;
		this.deviceVO = deviceVO;
		this.userId = deviceVO.currentUserId;
		// If the first name is null, userName stays an empty string, so the formatted text gets an
		// empty name instead of "null".
		if (deviceVO.currentFirstName != null) {
			this.userName = deviceVO.currentFirstName;
		}
	}

	public boolean isLoading() {
		return isLoading;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(String... params) {
		Boolean result;
		if (Constants.DEBUG) {
			Logger.d(TNAME, "Device id=" + deviceVO.deviceId);
		}
		// An offline device gives the same result as a missing activity, so the row says no one is
		// logged in.
		if (!NetworkUtil.isAvailable(c)) {
			result = false;
		} else {
			try {
				lastActivity = new ActivityVO();
				// The service result replaces the freshly built object. A null return is treated
				// as no one logged in.
				lastActivity = (ActivityVO) UserService.newInstance()
						.getLastActivitiesOfUser(c, Integer.toString(userId),
								Integer.toString(deviceVO.deviceId), false,
								30000);
				if (lastActivity == null) {
					result = false;
				} else {
					lastAppName = lastActivity.mDisplayName;
					// The duration stays in minutes here; it is converted for display only in
					// onPostExecute.
					duration = lastActivity.mDurationMinutes;
					result = true;
				}
			} catch (Exception e) {
				if (Constants.DEBUG) {
					Logger.e(TNAME, ExceptionUtil.exception(e));
				}
				result = false;
			}
		}

		return result;
	}

	@Override
	protected void onPostExecute(final Boolean result) {
		try {
			if (Constants.DEBUG) {
				Logger.d(TNAME, "result = " + result);
			}

			// Both failure causes (no network, or no activity) and any thrown exception end up in
			// this branch.
			if (!result) {
				// userIcon is never assigned by the constructors
				if (userIcon != null) {
					userIcon.setVisibility(View.INVISIBLE);
				}
				deviceDesc.setText(c.getString(R.string.lbl_no_one_logged));
				appIcon.setVisibility(View.INVISIBLE);
			} else {
				// 사용자 상태
				if (!lastActivity.mRunning) {
					appIcon.setVisibility(View.INVISIBLE);
					String descFormat = c
							.getString(R.string.lbl_logged_not_use);
					String desc = String.format(descFormat, userName);
					deviceDesc.setText(desc);
				} else {
					appIcon.setVisibility(View.VISIBLE);
					String descFormat = c
							.getString(R.string.lbl_logged_use_app);

					// The in-use format takes three values in order: the user's name, the app's
					// display name, and the duration converted by
					// DateUtil.convertMinuteToHourMinute.
					String desc = String.format(descFormat, userName,
							lastAppName,
							DateUtil.convertMinuteToHourMinute(duration));

					deviceDesc.setText(desc);
				}
			}
		} catch (Exception e) {
			if (Constants.DEBUG) {
				Logger.e(TNAME, ExceptionUtil.exception(e));
			}
		}
	}
}
