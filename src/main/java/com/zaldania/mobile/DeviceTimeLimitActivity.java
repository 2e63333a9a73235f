/*
 * Lets the user view and change one device's daily usage limit for each non-headless user, who is
 * picked from an action-bar spinner. onCreate reads the device id, the device name and the user
 * list from saved state or from the launching intent. initDailyTimeLimit then resets the screen
 * and starts GetDeviceTimeRestrictionTask, whose answer sets the switch, the summary and
 * limitTime. Tapping the daily row either starts RemoveTimeRestrictionTask when the switch is on,
 * or only reveals the limit row and turns the switch on locally. Tapping the limit row opens the
 * time picker, and onTimeSet sends the picked minutes through SetTimeRestrictionTask. Each task
 * copies deviceId and currentUserId when it is built, so a later spinner change does not redirect
 * a request already running.
 */
package com.zaldania.mobile;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zaldania.mobile.adapter.UserNoNameSpinnerListAdapter;
import com.zaldania.mobile.common.Constants;
import com.zaldania.mobile.common.Time;
import com.zaldania.mobile.common.wz.ProgressDialogFactory;
import com.zaldania.mobile.common.wz.ToastFactory;
import com.zaldania.mobile.customview.LimitTimePickerDialog;
import com.zaldania.mobile.logic.AuthService;
import com.zaldania.mobile.logic.DeviceService;
import com.zaldania.mobile.util.DateUtil;
import com.zaldania.mobile.util.ExceptionUtil;
import com.zaldania.mobile.util.Logger;
import com.zaldania.mobile.util.NetworkUtil;
import com.zaldania.mobile.vo.TimeRestrictionVO;
import com.zaldania.mobile.vo.UserVO;

import java.util.ArrayList;
import java.util.List;

public class DeviceTimeLimitActivity extends Activity implements
		ActionBar.OnNavigationListener, TimePickerDialog.OnTimeSetListener {

	private static final String CNAME = DeviceTimeLimitActivity.class
			.getSimpleName();

	/**
	 * Static, so it is shared by every instance of this activity and keeps its value until the
	 * next onCreate overwrites it.
	 */
	public static String deviceId;
	public String mDeviceName;
	/**
	 * This is the full list as received, kept so that onSaveInstanceState can store it again;
	 * mNonHeadlessuserVOList is the spinner's subset and is rebuilt from it in each onCreate.
	 */
	public ArrayList<UserVO> mUserVOList = new ArrayList<UserVO>();
	public ArrayList<UserVO> mNonHeadlessuserVOList = new ArrayList<UserVO>();
	private UserNoNameSpinnerListAdapter mUserSpinnerAdapter;
	public String logInUserId;
	/**
	 * Holds the user whose limit is shown and edited. It starts as the logged-in user and is then
	 * replaced by the spinner selection, written as the decimal string of UserVO.userId.
	 */
	public static String currentUserId;
	private ActionBar actionBar;
	private MenuItem mSpinnerItem = null;

	/* daily time limits */
	private ViewGroup mDailyTime;
	private Switch mDailyTimeSwitch;
	private TextView mDailySummary;
	private ViewGroup mDailyTimeLimit;
	private static final int TIME_DIALOG_ID = 1;
	private LimitTimePickerDialog mTimePicker = null;
	/**
	 * Current daily limit in minutes, used to preset the time picker. It stays 0 until a fetch
	 * finds a full week or a set succeeds.
	 */
	private int limitTime;
	/**
	 * True means the next onTimeSet sends the picked time; creating or preparing the dialog sets
	 * it, and the back key clears it.
	 */
	private boolean mTimeCancel;

	private SetTimeRestrictionTask mSetTimeTask = null;
	private RemoveTimeRestrictionTask mRemoveTimeTask = null;
	/**
	 * Holds the fetch started last; GetDeviceTimeRestrictionTask.onPostExecute compares itself
	 * with this to drop older answers.
	 */
	private GetDeviceTimeRestrictionTask mDeviceGetTimeRestrictionTask = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_device_time_limit);

		// Saved state takes priority over the intent, so values written in onSaveInstanceState
		// come back after recreation. Both branches filter headless default users out of the
		// spinner list.
		if (savedInstanceState != null) {
			// restore from Bundle
			deviceId = savedInstanceState.getString("DEVICE_ID");
			mDeviceName = savedInstanceState.getString("DEVICE_NAME");
			if (savedInstanceState.getSerializable("USER_VO_LIST") != null) {
				mUserVOList = (ArrayList<UserVO>) savedInstanceState
						.getSerializable("USER_VO_LIST");
				for (UserVO u : mUserVOList) {
					if (!u.headlessDefaultUser) {
						mNonHeadlessuserVOList.add(u);
					}
				}
			}
		} else {
			// extract deviceId from Intent Extras
			Bundle bundle = this.getIntent().getExtras();
			deviceId = bundle.getString("DEVICE_ID");
			mDeviceName = bundle.getString("DEVICE_NAME");
			if (bundle.getSerializable("USER_VO_LIST") != null) {
				mUserVOList = (ArrayList<UserVO>) bundle
						.getSerializable("USER_VO_LIST");
				for (UserVO u : mUserVOList) {
					if (!u.headlessDefaultUser) {
						mNonHeadlessuserVOList.add(u);
					}
				}
			}
		}
		logInUserId = AuthService.userId;
		// Each creation resets the shown user to the logged-in one, so a spinner choice made
		// before recreation is not restored.
		currentUserId = logInUserId;
		if (mDeviceName != null)
			setTitle(mDeviceName);

		actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);

			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayUseLogoEnabled(true);
			// The adapter receives only non-headless users and the current user id; it is attached
			// to the spinner later, in onCreateOptionsMenu.
			mUserSpinnerAdapter = new UserNoNameSpinnerListAdapter(actionBar
					.getThemedContext(), mNonHeadlessuserVOList, currentUserId,
					false);
		}
		Logger.d(CNAME, "Device ID : " + deviceId);
		Logger.d(CNAME, "Device Name : " + mDeviceName);
		Logger.d(CNAME, "User ID : " + currentUserId);
		mDailyTime = (ViewGroup) findViewById(R.id.device_daily_layout);
		mDailyTimeSwitch = (Switch) findViewById(R.id.device_daily_switch);
		mDailyTimeLimit = (ViewGroup) findViewById(R.id.device_daily_time_limit_layout);
		mDailySummary = (TextView) findViewById(R.id.daily_summary);
		// Starts the first fetch, for the logged-in user.
		initDailyTimeLimit();

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// save state to Bundle
		outState.putString("DEVICE_ID", deviceId);
		outState.putString("DEVICE_NAME", mDeviceName);
		// Only the full list is saved, because onCreate rebuilds the non-headless subset from it.
		outState.putSerializable("USER_VO_LIST", mUserVOList);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		LimitTimePickerDialog dlg;
		switch (id) {
		// With managed dialogs this case runs only when the dialog is first built; later showings
		// go through onPrepareDialog.
		case TIME_DIALOG_ID:
			/* Set Time Limits for Daily */
			mTimeCancel = true;
			// Presets the picker from limitTime, split into an hour and a minute by
			// DateUtil.convertMinuteToTime.
			Time tm = DateUtil.convertMinuteToTime(limitTime);
			mTimePicker = new LimitTimePickerDialog(ctx(), this,
					(int) tm.getHour(), (int) tm.getMinute(), true);
			// Only back is consumed. Back clears mTimeCancel before dismiss so no limit is sent.
			mTimePicker.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface arg0, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						Logger.i(CNAME, "onBackPressed()");
						mTimeCancel = false;
						mTimePicker.dismiss();
					}
					// Returning true only for back leaves every other key to the dialog's default
					// handling.
					return keyCode == KeyEvent.KEYCODE_BACK;
				}
			});
			dlg = mTimePicker;
			break;
		default:
			dlg = null;
			break;
		}
		return dlg;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		switch (id) {
		case TIME_DIALOG_ID:
			// Re-arms sending on every showing, because a back press on the previous showing left
			// the flag false. It also refreshes the time and title from the latest limitTime.
			mTimeCancel = true;
			Time tm = DateUtil.convertMinuteToTime(limitTime);
			String title = ctx().getString(R.string.lbl_time_limits,
					tm.getHour(), tm.getMinute());
			mTimePicker.updateTime((int) tm.getHour(), (int) tm.getMinute());
			mTimePicker.setTitle(title);
			break;
		default:
			super.onPrepareDialog(id, dialog);
			break;
		}
	}

	/** Inflating Menu for ActionBar */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.device_detail_action_bar, menu);
		// The spinner is the action view of the user_spinner item; if that view is not a Spinner,
		// no user can be picked.
		mSpinnerItem = menu.findItem(R.id.user_spinner);
		View view = mSpinnerItem.getActionView();
		if (view instanceof Spinner) {
			final Spinner spinner = (Spinner) view;
			spinner.setAdapter(mUserSpinnerAdapter);
			spinner.setSelection(getIndex(spinner, currentUserId));
			spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int pos, long id) {
					Logger.i(CNAME, "onItemSelected()");
					UserVO item = (UserVO) parent.getItemAtPosition(pos);
					Logger.d(CNAME, item.toString());
					// Switching user reloads the limit. initDailyTimeLimit replaces
					// mDeviceGetTimeRestrictionTask, so a fetch still running for the previous
					// user, or for the same user, is ignored when it finishes.
					currentUserId = Integer.toString(item.userId);
					initDailyTimeLimit();
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					Logger.i(CNAME, "onNothingSelected()");
				}
			});
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onTimeSet(TimePicker view, final int lastHour,
			final int lastMinute) {
		Logger.i(CNAME, "onTimeSet()");
		// Skipped when back closed the picker.
		if (mTimeCancel) {
			// Example: 1 h 30 m gives 1 * 60 + 30 = 90 minutes, sent as the daily limit.
			int min = lastHour * 60 + lastMinute;
			String time = String.valueOf(lastHour) + "h "
					+ String.valueOf(lastMinute) + "m";
			Logger.d(CNAME, "Time : " + time);
			if (!NetworkUtil.isAvailable(ctx())) {
				ToastFactory.showShort(ctx(), getString(R.string.err_network));
			} else {
				// The summary and limitTime change only if this server call succeeds; offline,
				// nothing changes apart from the toast.
				mSetTimeTask = new SetTimeRestrictionTask(ctx(), deviceId,
						currentUserId, true, min);
				mSetTimeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						"");
			}
		}
	}

	/**
	 * Finds the spinner position of the given user; the last match wins, 0 if
	 * none matches.
	 */
	private int getIndex(Spinner spinner, String currentUserId) {
		int index = 0;
		for (int i = 0; i < spinner.getCount(); i++) {
			UserVO u = (UserVO) (spinner.getItemAtPosition(i));
			// userId is an int, so it is compared as its decimal string; for example 42 matches
			// "42".
			if (Integer.toString(u.userId).equalsIgnoreCase(currentUserId))
				index = i;
		}
		return index;
	}

	/** Respond to Menu Items */

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		if (item.getItemId() != android.R.id.home && !NetworkUtil.isAvailable(ctx())) {
			ToastFactory.showShort(ctx(), getString(R.string.err_network));
			return false;
		}
		switch (item.getItemId()) {
		case android.R.id.home:

			this.onBackPressed();
			return true;

		default:
			return true;
		}
	}

	/**
	 * 获取Context
	 * 
	 * @return Context
	 */
	private Context ctx() {

		return this;
	}

	/*
	 * Setup daily time limitations
	 */
	private void initDailyTimeLimit() {
		// limitTime and the limit row are reset at once, but the switch and summary keep the
		// previous user's state until the fetch answers.
		limitTime = 0;
		mDailyTimeLimit.setVisibility(View.INVISIBLE);
		// Listeners are set again on each call, replacing the earlier ones; they read deviceId and
		// currentUserId when clicked.
		mDailyTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The switch state decides the action. When it is on, the limit is removed on the
				// server. When it is off, the limit row is only revealed and the switch is turned
				// on locally, and nothing is sent until a time is picked; offline, a toast is also
				// shown.
				boolean checked = mDailyTimeSwitch.isChecked();
				if (!checked && !NetworkUtil.isAvailable(ctx())) {
					ToastFactory.showShort(ctx(),
							ctx().getString(R.string.err_network));
				}
				if (checked) {
					if (!NetworkUtil.isAvailable(ctx())) {
						ToastFactory.showShort(ctx(),
								getString(R.string.err_network));
					} else {
						mRemoveTimeTask = new RemoveTimeRestrictionTask(ctx(),
								deviceId, currentUserId);
						mRemoveTimeTask
								.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR, "");
					}
				} else {
					mDailyTimeLimit.setVisibility(View.VISIBLE);
					mDailyTimeSwitch.toggle();
				}
			}
		});

		// Opens the managed time picker: onCreateDialog builds it the first time, and
		// onPrepareDialog refreshes it on every showing.
		mDailyTimeLimit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Logger.d(CNAME, "Click Daily Time Limit");
				showDialog(TIME_DIALOG_ID);
			}
		});

		// Offline, no fetch runs, so the switch and summary keep whatever they showed before.
		if (!NetworkUtil.isAvailable(ctx())) {
			ToastFactory.showShort(ctx(), getString(R.string.err_network));
		} else {
			mDeviceGetTimeRestrictionTask = new GetDeviceTimeRestrictionTask(
					ctx(), deviceId, currentUserId, true);
			mDeviceGetTimeRestrictionTask.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, "");
		}
	}

	@Override
	public boolean onNavigationItemSelected(int position, long id) {
		Logger.d(CNAME, "onNavigationItemSelected()");
		// Returning false reports the navigation event as not handled.
		return false;
	}

	/**
	 * Sends a limit in minutes for one device and user off the UI thread, with a progress dialog
	 * shown while it runs.
	 */
	public class SetTimeRestrictionTask extends
			AsyncTask<String, Integer, Boolean> {
		final String TNAME = SetTimeRestrictionTask.class.getSimpleName();

		private Context c = null;

		private String mDeviceId;

		private String mUserId;

		private boolean mbDaily;

		private int mTime;

		private ProgressDialog pd;

		public SetTimeRestrictionTask(Context context, String deviceId,
				String userId, boolean bDaily, int min) {
			c = context;
			mDeviceId = deviceId;
			mUserId = userId;
			mbDaily = bDaily;
			mTime = min;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pd = ProgressDialogFactory.create(c, "", c
					.getString(R.string.load_updating), false);
			if (pd != null) {
				pd.show();
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = false;
			try {
				// Any exception leaves result false, so onPostExecute shows the error toast.
				result = DeviceService.newInstance()
						.setDeviceUsageTimeRestriction(c, mDeviceId, mUserId,
								mbDaily, mTime, 30000);
			} catch (Exception e) {
				if (Constants.DEBUG) {
					Logger.e(TNAME, ExceptionUtil.exception(e));
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			// On failure the switch and summary stay as they were. On success limitTime takes the
			// sent minutes, so the next picker starts there.
			if (!result) {
				ToastFactory.showShort(ctx(), ctx().getString(
						R.string.err_time_limit));
				return;
			} else {
				try {
					mDailySummary.setText(DateUtil
							.convertMinuteToHourMinute(mTime));
					limitTime = mTime;
				} catch (Exception e) {
					if (Constants.DEBUG) {
						Logger.e(TNAME, ExceptionUtil.exception(e));
					}
				}
			}
		}
	}

	/**
	 * Deletes the limit for one device and user; on success it turns the switch off and marks the
	 * device as unrestricted in the local database.
	 */
	public class RemoveTimeRestrictionTask extends
			AsyncTask<String, Integer, Boolean> {
		final String TNAME = RemoveTimeRestrictionTask.class.getSimpleName();

		private Context c = null;

		private String mDeviceId;

		private String mUserId;

		private ProgressDialog pd;

		public RemoveTimeRestrictionTask(Context context, String deviceId,
				String userId) {
			c = context;
			mDeviceId = deviceId;
			mUserId = userId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pd = ProgressDialogFactory.create(c, "", c
					.getString(R.string.load_updating), false);

			if (pd != null) {
				pd.show();
			}

		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Exceptions are logged only in debug builds and otherwise reported as false.
			boolean result = false;
			try {
				result = DeviceService.newInstance()
						.removeDeviceUsageTimeRestriction(c, mDeviceId, mUserId,
								30000);
			} catch (Exception e) {
				if (Constants.DEBUG) {
					Logger.e(TNAME, ExceptionUtil.exception(e));
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}

			// On failure the switch stays on and the limit row is shown again, with no message.
			if (!result) {
				mDailyTimeLimit.setVisibility(View.VISIBLE);
				return;
			} else {
				try {
					mDailyTimeSwitch.setChecked(false);
					mDailySummary.setText(R.string.lbl_not_set_summary);
					mDailyTimeLimit.setVisibility(View.INVISIBLE);
					limitTime = 0;
					// The local record is updated by device id alone, not per user.
					ZaldaNiaMobileApplication.getDBInstance(ctx())
							.updateDeviceRestriction(mDeviceId, false);
				} catch (Exception e) {
					if (Constants.DEBUG) {
						Logger.e(TNAME, ExceptionUtil.exception(e));
					}
				}
			}
		}
	}

	/**
	 * Loads the per-day restrictions for one device and user, and turns them into the switch
	 * state, the summary and limitTime. The initial flag picks the loading text.
	 */
	public class GetDeviceTimeRestrictionTask extends
			AsyncTask<String, Integer, List<TimeRestrictionVO>> {
		final String TNAME = GetDeviceTimeRestrictionTask.class
				.getSimpleName();

		private Context c = null;

		private String mDeviceId = null;
		private String mUserId;
		private boolean initial = false;
		private ProgressDialog pd;

		public GetDeviceTimeRestrictionTask(Context context, String deviceId,
				String userId, boolean initial) {
			c = context;
			mDeviceId = deviceId;
			mUserId = userId;
			this.initial = initial;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (initial) {
				pd = ProgressDialogFactory.create(c, "", c
						.getString(R.string.load_default), false);
			} else {
				pd = ProgressDialogFactory.create(c, "", c
						.getString(R.string.load_updating), false);
			}
			if (pd != null) {
				pd.show();
			}
		}

		@Override
		protected List<TimeRestrictionVO> doInBackground(String... params) {
			// Stays null if the call throws, which onPostExecute reports as a failed request.
			List<TimeRestrictionVO> tRVOList = null;
			try {
				tRVOList = DeviceService.newInstance()
						.getDeviceUsageTimeRestriction(c, mDeviceId, mUserId,
								30000);
			} catch (Exception e) {
				if (Constants.DEBUG) {
					Logger.e(CNAME, ExceptionUtil.exception(e));
				}
			}
			return tRVOList;
		}

		@Override
		protected void onPostExecute(List<TimeRestrictionVO> result) {
			// The dialog is dismissed before the staleness check, so a superseded fetch does not
			// leave its dialog on screen.
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			// Only the fetch started last, for the user now picked, fills the screen.
			if (this != mDeviceGetTimeRestrictionTask) {
				return;
			}
			// A failed call (null) and an empty answer both show as "not set"; a failed one also
			// says so.
			if (result == null || result.size() == 0) {
				if (result == null) {
					ToastFactory.showShort(ctx(), getString(R.string.err_request_failed));
				}
				mDailyTimeSwitch.setChecked(false);
				mDailyTimeLimit.setVisibility(View.INVISIBLE);
				mDailySummary.setText(ctx().getString(
						R.string.lbl_not_set_summary));
				return;
			}
			try {
				// a daily limit is only considered set when all 7 days are present
				if (result.size() != 7) {
					mDailyTimeSwitch.setChecked(false);
					mDailyTimeLimit.setVisibility(View.INVISIBLE);

					mDailySummary.setText(ctx().getString(
							R.string.lbl_not_set_summary));
				} else {
					mDailyTimeSwitch.setChecked(true);
					// The highest allowed time over the week becomes limitTime; for example, six
					// days at 60 and one at 120 give 120.
					int max = 0;
					for (TimeRestrictionVO tRVO : result) {
						if (max < tRVO.allowedUsageTime)
							max = tRVO.allowedUsageTime;
					}
					limitTime = max;
					mDailyTimeLimit.setVisibility(View.VISIBLE);
					mDailySummary.setText(DateUtil
							.convertMinuteToHourMinute(limitTime));
				}
			} catch (Exception e) {
				if (Constants.DEBUG) {
					Logger.e(CNAME, ExceptionUtil.exception(e));
				}
			}
		}
	}

}
