/*
 * Lets a user view, set and remove one app's daily usage time limit for a given device and user,
 * calling AppService from background tasks. onCreate reads the ids from the launching intent or
 * from saved state. initDailyTimeLimit then wires the two rows and starts
 * GetAppTimeRestrictionTask, whose result sets the switch, the summary and limitTime. Picking a
 * time in the dialog reaches onTimeSet, which starts either SetAppTimeRestrictionTask or
 * RemoveAppTimeRestrictionTask. The three inner tasks share limitTime and the row views with the
 * activity and update them in onPostExecute on the UI thread, so the picker opens at the last
 * known limit.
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
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zaldania.mobile.common.Constants;
import com.zaldania.mobile.common.Time;
import com.zaldania.mobile.common.wz.ProgressDialogFactory;
import com.zaldania.mobile.common.wz.ToastFactory;
import com.zaldania.mobile.customview.LimitTimePickerDialog;
import com.zaldania.mobile.logic.AppService;
import com.zaldania.mobile.task.GetAppIconTask;
import com.zaldania.mobile.util.DateUtil;
import com.zaldania.mobile.util.ExceptionUtil;
import com.zaldania.mobile.util.Logger;
import com.zaldania.mobile.util.NetworkUtil;
import com.zaldania.mobile.vo.BaseAppVO;
import com.zaldania.mobile.vo.TimeRestrictionVO;
import com.zaldania.mobile.vo.UserVO;

import java.util.ArrayList;

public class AppTimeLimitActivity extends Activity implements TimePickerDialog.OnTimeSetListener {

	private static final String CNAME = AppTimeLimitActivity.class.getSimpleName();

	/**
	 * Keys shared by the launching intent extras and the saved state bundle; APP_VO is only read
	 * from the intent.
	 */
	private static final String APP_VO = "APP_VO";
	private static final String APP_ID = "APP_ID";
	private static final String APP_NAME = "APP_NAME";
	private static final String USER_ID = "USER_ID";
	private static final String DEVICE_ID = "DEVICE_ID";


	public ArrayList<UserVO> mUserVOList = new ArrayList<UserVO>();
	public ArrayList<UserVO> mNonHeadlessuserVOList = new ArrayList<UserVO>();


	/**
	 * Set only from the intent extras in onCreate; the saved state bundle restores the four
	 * strings but not this object.
	 */
	public BaseAppVO mAppVO;

	private ActionBar mActionBar;

	private SetAppTimeRestrictionTask mSetAppTimeTask = null;
	private RemoveAppTimeRestrictionTask mRemoveAppTimeTask = null;
	private GetAppTimeRestrictionTask mGetAppTimeRestrictionTask = null;

	private LimitTimePickerDialog mTimePicker = null;

	/**
	 * Id passed to showDialog, onCreateDialog and onPrepareDialog for the time picker.
	 */
	private static final int TIME_DIALOG_ID = 1;

	/**
	 * Must be true for onTimeSet to send a request; the dialog callbacks set it to true and the
	 * back key sets it to false.
	 */
	private boolean mTimeCancel;

	public static String deviceId;
	public String mDeviceId;
	public String mAppId;
	public String mAppName;
	public String mUserId;

	private TextView mDailySummary;
	private ViewGroup mDailyTime;
	private ViewGroup mDailyTimeLimit;
	private Switch mDailyTimeSwitch;

	/**
	 * Current daily limit in minutes, with 0 meaning none; it seeds the picker and is updated by
	 * the fetch, set and remove tasks.
	 */
	private int limitTime;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_time_limit);

		if(savedInstanceState != null) {

			mDeviceId = savedInstanceState.getString(DEVICE_ID);
			mUserId = savedInstanceState.getString(USER_ID);
			mAppId = savedInstanceState.getString(APP_ID);
			mAppName = savedInstanceState.getString(APP_NAME);

		} else if(savedInstanceState == null) {

			Bundle bundle = this.getIntent().getExtras();

			mDeviceId = bundle.getString(DEVICE_ID);
			mUserId = bundle.getString(USER_ID);
			mAppVO = bundle.getParcelable(APP_VO);

			// The numeric application id is sent as a string, e.g. 42 becomes "42".
			mAppId = Integer.toString(mAppVO.mApplicationId.intValue());
			mAppName = mAppVO.mDisplayName;

		}

		mActionBar = getActionBar();

		if(mActionBar != null) {

			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setDisplayShowTitleEnabled(true);
			mActionBar.setDisplayUseLogoEnabled(true);

			// The action bar title is the app name, and its home icon is filled in asynchronously
			// by GetAppIconTask.
			setTitle(mAppName);

			ImageView logo = (ImageView)findViewById(android.R.id.home);
			new GetAppIconTask(ctx(), logo, mAppVO).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
		}

		mDailyTime = (ViewGroup)findViewById(R.id.app_daily_layout);
		mDailyTimeSwitch = (Switch)findViewById(R.id.app_daily_switch);
		mDailyTimeLimit = (ViewGroup)findViewById(R.id.app_daily_time_limit_layout);
		mDailySummary = (TextView)findViewById(R.id.daily_summary);

		// Runs after the views are looked up, since it sets listeners and visibility on them.
		initDailyTimeLimit();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		outState.putString(DEVICE_ID, mDeviceId);
		outState.putString(USER_ID, mUserId);
		outState.putString(APP_ID, mAppId);
		outState.putString(APP_NAME, mAppName);

	}

	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;

		switch (id) {

			case TIME_DIALOG_ID:
			{
				// Arms the flag so a confirmed pick is applied; onPrepareDialog arms it again on
				// each later showing.
				mTimeCancel = true;

				// The picker starts at the stored limit split into hours and minutes, in 24-hour
				// mode.
				Time time = DateUtil.convertMinuteToTime(limitTime);
				mTimePicker = new LimitTimePickerDialog(ctx(), this, (int)time.getHour(), (int)time.getMinute(), true);
				mTimePicker.setOnKeyListener(new DialogInterface.OnKeyListener() {

					@Override
					public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
							// Back closes the picker without applying the selected time
							if(keyCode == KeyEvent.KEYCODE_BACK) {
								Logger.i(CNAME, "onBackPressed()");
								mTimeCancel = false;
								mTimePicker.dismiss();
							}
							// Other keys go on to the picker
							return keyCode == KeyEvent.KEYCODE_BACK;
					}
				});

				dialog = mTimePicker;

				break;
			}
		}

		return dialog;

	}

	@Override
	public void onBackPressed() {

		// Tells the app list screens to refresh before leaving, so a changed limit shows there;
		// the home button also goes through here.
		ZaldaNiaMobileApplication.notifyRefreshAppsListObservers();

		super.onBackPressed();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		switch(id) {

			case TIME_DIALOG_ID:
			{
				// Runs every time showDialog is called, re-arming the flag a back press may have
				// cleared and moving the reused picker to the latest limitTime, which the tasks
				// may have changed since the dialog was built.
				mTimeCancel = true;

				Time time = DateUtil.convertMinuteToTime(limitTime);

				String title = ctx().getString(R.string.lbl_time_limits, time.getHour(), time.getMinute());
				mTimePicker.updateTime((int)time.getHour(), (int)time.getMinute());
				mTimePicker.setTitle(title);

				break;
			}
			default:
				super.onPrepareDialog(id, dialog);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Returns true without adding items, so the options menu is empty.
		return true;

	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// Skipped when the picker was closed with the back key.
		if(mTimeCancel == true) {

			// Picked time in minutes, e.g. 1:30 gives 90; 0:00 gives 0, which removes the limit
			// instead of setting it.
			int time = hourOfDay * 60 + minute;

			String t = String.valueOf(hourOfDay) + "h " + String.valueOf(minute) + "m";
			Logger.d(CNAME, "Time : " + t);

			if(!NetworkUtil.isAvailable(ctx())) {

				ToastFactory.showShort(ctx(), getString(R.string.err_network));

			} else if (time == 0){

				mRemoveAppTimeTask = new RemoveAppTimeRestrictionTask(ctx(), mDeviceId, mUserId, mAppId);
				mRemoveAppTimeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");

			} else {

				// The true argument marks the limit as daily.
				mSetAppTimeTask = new SetAppTimeRestrictionTask(ctx(), mDeviceId, mUserId, mAppId, true, time);
				mSetAppTimeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");

			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		switch(id) {

			// The up arrow acts like back, so the refresh notice is sent.
			case(android.R.id.home):
			{
				onBackPressed();
				break;
			}
			case(R.id.item_bookmark):
			{
				Logger.i(CNAME, "Bookmark");
				break;
			}
		}

		return true;
	}

	private Context ctx() {
		return this;
	}

	private void initDailyTimeLimit() {

		// Starts with no limit and the limit row hidden until the fetch below reports what the
		// server has.
		this.limitTime = 0;

		mDailyTimeLimit.setVisibility(View.INVISIBLE);
		mDailyTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// The switch is only read here, not driven by its own touch; its state decides
				// between removing the limit and revealing the limit row.
				boolean checked = mDailyTimeSwitch.isChecked();

				// When turning on without network the toast only warns; the row is still revealed
				// below, since that step sends nothing.
				if(!checked && !NetworkUtil.isAvailable(ctx())) {
					ToastFactory.showShort(ctx(), ctx().getString(R.string.err_network));
				}

				if(checked) {

					if(!NetworkUtil.isAvailable(ctx())) {

						ToastFactory.showShort(ctx(), getString(R.string.err_network));

					} else {

						// The switch stays on until RemoveAppTimeRestrictionTask succeeds and
						// clears it.
						mRemoveAppTimeTask = new RemoveAppTimeRestrictionTask(ctx(), mDeviceId, mUserId, mAppId);
						mRemoveAppTimeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
					}

				} else {

					// Turning on is local only: the row shows and the switch flips, and nothing
					// reaches the server until a time is picked.
					mDailyTimeLimit.setVisibility(View.VISIBLE);
					mDailyTimeSwitch.toggle();

				}
			}
		});

		mDailyTimeLimit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Logger.d(CNAME, "Click Daily Time Limit");

				// Opens the picker, built by onCreateDialog on first use and refreshed by
				// onPrepareDialog each time.
				showDialog(TIME_DIALOG_ID);
			}
		});

		if (!NetworkUtil.isAvailable(ctx())) {

			ToastFactory.showShort(ctx(), getString(R.string.err_network));

		} else {

			// The true argument selects the initial loading message.
			mGetAppTimeRestrictionTask = new GetAppTimeRestrictionTask(ctx(), mDeviceId, mUserId, mAppId, true);
			mGetAppTimeRestrictionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
		}
	}

	/**
	 * Fetches the app's time restrictions and updates the switch, row, summary and limitTime from
	 * them; it keeps its own copies of the ids.
	 */
	public class GetAppTimeRestrictionTask extends AsyncTask<String, Integer, ArrayList<TimeRestrictionVO>> {

		final String TNAME = GetAppTimeRestrictionTask.class.getSimpleName();

		private Context c = null;
		private ProgressDialog pd;

		private String mDeviceId;
		private String mUserId;
		private String mAppId;
		private boolean initial;

		public GetAppTimeRestrictionTask(Context c, String deviceId, String userId, String appId, boolean initial) {

			this.c = c;

			mDeviceId = deviceId;
			mUserId = userId;
			mAppId = appId;
			this.initial = initial;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The initial flag only picks the loading message text.
			if(initial) {

				pd = ProgressDialogFactory.create(c, "", c.getString(R.string.load_default), false);

			} else {

				pd = ProgressDialogFactory.create(c, "", c.getString(R.string.load_updating), false);

			}
			if(pd != null) {
				pd.show();
			}
		}

		@Override
		protected ArrayList<TimeRestrictionVO> doInBackground(String... params) {

			// Stays null when the call throws or the server refuses, which is shown as no limit set
			// with an error.
			ArrayList<TimeRestrictionVO> result = null;

			try {

				result = AppService.newInstance().getAppUsageTimeRestriction(c, mDeviceId, mUserId, mAppId, 30000);

			} catch (Exception e) {

				if(Constants.DEBUG) {
					Logger.e(CNAME, ExceptionUtil.exception(e));
				}

			}

			return result;
		}

		@Override
		protected void onPostExecute(ArrayList<TimeRestrictionVO> result) {

			// The dialog is dismissed before any view update, so it closes even if the update
			// throws.
			if(pd != null && pd.isShowing()) {
				pd.dismiss();
			}

			// An empty list means no limit and shows no error; only a null result shows the
			// failure toast.
			if(result != null && result.size() != 0) {

				try {

					// A restriction for all seven days counts as a daily limit
					if(result.size() == 7) {

						mDailyTimeSwitch.setChecked(true);

						// The largest allowed time among the seven becomes the daily limit, e.g.
						// six entries of 60 and one of 90 give 90 minutes.
						int max = 0;

						for(TimeRestrictionVO tRVO : result) {
							if(max < tRVO.allowedUsageTime) {
								max = tRVO.allowedUsageTime;
							}
						}

						limitTime = max;

						mDailyTimeLimit.setVisibility(View.VISIBLE);
						mDailySummary.setText(DateUtil.convertMinuteToHourMinute(limitTime));

					} else {

						// Any other count is shown as not set.
						mDailyTimeSwitch.setChecked(false);
						mDailyTimeLimit.setVisibility(View.INVISIBLE);
						mDailySummary.setText(ctx().getString(R.string.lbl_not_set_summary));
					}

				} catch (Exception e) {
					if(Constants.DEBUG) {

						Logger.e(CNAME, ExceptionUtil.exception(e));

					}

				}

			} else {

				mDailyTimeSwitch.setChecked(false);
				mDailyTimeLimit.setVisibility(View.INVISIBLE);
				mDailySummary.setText(ctx().getString(R.string.lbl_not_set_summary));
				if(result == null) {
					ToastFactory.showShort(c, R.string.err_request_failed);
				}

			}

		}

	}

	/**
	 * Removes the app's limit and, on success, clears the switch, summary and limitTime.
	 */
	public class RemoveAppTimeRestrictionTask extends AsyncTask<String, Integer, Boolean> {

		final String TNAME = RemoveAppTimeRestrictionTask.class.getSimpleName();

		private Context c = null;
		private ProgressDialog pd;

		private String mDeviceId;
		private String mUserId;
		private String mAppId;

		public RemoveAppTimeRestrictionTask(Context c, String deviceId, String userId, String appId) {

			this.c = c;

			mDeviceId = deviceId;
			mUserId = userId;
			mAppId = appId;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pd = ProgressDialogFactory.create(c, "", c.getString(R.string.load_removing_time_limit), false);

			if(pd != null) {
				pd.show();
			}

		}

		@Override
		protected Boolean doInBackground(String... params) {

			// Stays false when the call throws, so a failure and a refusal look the same to
			// onPostExecute.
			Boolean result = false;

			try {

				result = AppService.newInstance().removeAppUsageTimeRestriction(c, mDeviceId, mUserId, mAppId, 30000);

			} catch (Exception e) {

				if(Constants.DEBUG) {

					Logger.e(TNAME, ExceptionUtil.exception(e));
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(pd != null && pd.isShowing()) {
				pd.dismiss();
			}

			try {

				if(!result) {

					// On failure the row is shown and the switch left as it is, so the user can
					// retry.
					mDailyTimeLimit.setVisibility(View.VISIBLE);
					ToastFactory.showShort(c, R.string.err_request_failed);
					Logger.e(TNAME, c.getResources().getString(R.string.err_request_failed));

				} else {

					mDailyTimeSwitch.setChecked(false);
					mDailySummary.setText(R.string.lbl_not_set_summary);

					mDailyTimeLimit.setVisibility(View.INVISIBLE);

					// Reset so the next picker opens at 0:00.
					limitTime = 0;

					ToastFactory.showShort(c, R.string.success_request_succeeded);

				}

			} catch (Exception e) {

				if(Constants.DEBUG) {

					Logger.e(TNAME, ExceptionUtil.exception(e));

				}
			}
		}
	}

	/**
	 * Sends a new limit in minutes and, on success, stores it in limitTime and the summary.
	 */
	public class SetAppTimeRestrictionTask extends AsyncTask<String, Integer, Boolean> {

		final String TNAME = SetAppTimeRestrictionTask.class.getSimpleName();

		private Context c = null;
		private ProgressDialog pd;

		private String mDeviceId;
		private String mUserId;
		private String mAppId;

		private boolean mbDaily;
		private int mTime;

		public SetAppTimeRestrictionTask(Context c, String deviceId, String userId, String appId, boolean bdaily, int time) {

			this.c = c;

			mDeviceId = deviceId;
			mUserId = userId;
			mAppId = appId;

			mbDaily = bdaily;
			mTime = time;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			pd = ProgressDialogFactory.create(c, "", c.getString(R.string.load_setting_time_limit), false);

			if(pd != null) {
				pd.show();
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {

			// Defaults to false, so an exception counts as a refused request.
			Boolean result = false;

			try {

				result = AppService.newInstance().setAppUsageTimeRestriction(c, mDeviceId, mUserId, mAppId, mbDaily, mTime, 30000);

			} catch (Exception e) {

				if(Constants.DEBUG) {

					Logger.e(TNAME, ExceptionUtil.exception(e));

				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(pd != null && pd.isShowing()) {
				pd.dismiss();
			}

			try {

				// On failure limitTime and the summary keep their previous values, while the
				// switch stays as the click left it.
				if(!result) {

					ToastFactory.showShort(ctx(), ctx().getString(R.string.err_time_limit));
					Logger.e(TNAME, c.getResources().getString(R.string.err_time_limit));

				} else {

					mDailySummary.setText(DateUtil.convertMinuteToHourMinute(mTime));
					// Stored so the next picker opens at the new limit.
					limitTime = mTime;

					ToastFactory.showShort(c, R.string.success_request_succeeded);

				}
			} catch (Exception e) {

				if(Constants.DEBUG) {
					Logger.e(TNAME, ExceptionUtil.exception(e));
				}
			}
		}

	}

}
