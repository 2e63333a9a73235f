/*
 * Shows one user's recent activity, for a single device when a device id is given and for all of
 * the user's devices otherwise. ActivityListTask fetches the list through UserService on a worker
 * thread, then on the main thread fills the running-app header from the first entry and the
 * history list from the entries that are not running. The header's overflow menu reads
 * mLastActivity, which the load sets, and either sends remote commands (close app, log off, log
 * off and disable) through worker tasks or opens the time-limit or web view screens. The first
 * load shows a progress dialog, and pull-to-refresh reloads without one.
 */
package com.zaldania.mobile.fr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.zaldania.mobile.AppTimeLimitActivity;
import com.zaldania.mobile.ZaldaNiaMobileApplication;
import com.zaldania.mobile.R;
import com.zaldania.mobile.WebAppCenterViewActivity;
import com.zaldania.mobile.adapter.HistoryListAdapter;
import com.zaldania.mobile.common.Constants;
import com.zaldania.mobile.common.wz.ProgressDialogFactory;
import com.zaldania.mobile.common.wz.ToastFactory;
import com.zaldania.mobile.logic.DeviceService;
import com.zaldania.mobile.logic.UserService;
import com.zaldania.mobile.task.DisableUserTask;
import com.zaldania.mobile.task.GetAppIconTask;
import com.zaldania.mobile.util.DateUtil;
import com.zaldania.mobile.util.ExceptionUtil;
import com.zaldania.mobile.util.Logger;
import com.zaldania.mobile.util.NetworkUtil;
import com.zaldania.mobile.util.PrefsUtil;
import com.zaldania.mobile.vo.ActivityVO;
import com.zaldania.mobile.vo.DeviceVO;
import com.zaldania.mobile.vo.UserVO;

import java.util.ArrayList;

/**
 * zaldania user activity fragment
 * 
 */

public class DeviceHistoryFragment extends Fragment {

	/**
	 * Owner Class name
	 */
	private static final String CNAME = DeviceHistoryFragment.class
			.getSimpleName();

	/**
	 * Bundle keys
	 */
	private static final String DEVICE_ID = "DEVICE_ID";
	/**
	 * These keys are shared by the arguments written in newInstance and the state written in
	 * onSaveInstanceState, so onCreate can read both the same way.
	 */
	private static final String USER_ID = "USER_ID";
	private static final String ONLINE_DEVICE = "ONLINE_DEVICE";

	/**
	 * Null when no device was given, and a null id makes doInBackground call the all-devices
	 * query. When it is not null it must parse as a long in onCreate.
	 */
	private String mDeviceId;
	/**
	 * Must hold a numeric string: onCreate passes it to Long.parseLong, which throws on null or
	 * non-numeric text.
	 */
	private String mUserId;
	/**
	 * The header shows an app as now running only when this flag is true and the first entry is
	 * running.
	 */
	private boolean mOnline;
	/**
	 * Both flags stay false when the user or device record is not found, and they choose which
	 * popup menu the overflow control inflates.
	 */
	private boolean mSuperUser;
	private boolean mHeadeless;

	/**
	 * Loads started by a pull must end with onRefreshComplete, or the refresh indicator keeps
	 * spinning.
	 */
	private PullToRefreshScrollView mPullRefreshScrollView;
	private ScrollView mScrollView;
	private ListView mHistoryActivityView;
	private TextView mNoContent;
	private TextView mRunningDesc;
	private ImageView mRunningAppIcon;
	private TextView mRunningAppName;
	private TextView mRunningAppDuration;
	private ImageView mRunningAppControl;
	private HistoryListAdapter mHistoryAdapter;
	/**
	 * Set in the task's onPreExecute and dismissed either in onPostExecute or in doInBackground's
	 * catch block.
	 */
	private ProgressDialog mActivityProgressDialog;
	/**
	 * Each call to updateActivityData replaces this with a new task, and earlier tasks are not
	 * cancelled.
	 */
	private ActivityListTask mActivityTask;
	/**
	 * The first entry of the most recent non-empty result, and null until one arrives. The menu
	 * handlers and the close and log-off tasks read it for the device id, app id, type and domain.
	 */
	private ActivityVO mLastActivity;
	private View rootView;
	
	private int mProgressBarCount = 0;

	/**
	 * Both helpers return the host Activity, which Fragment.getActivity gives as null while the
	 * fragment is detached.
	 */
	protected Context ctx() {
		return getActivity();
	}

	protected Activity activity() {
		return getActivity();
	}

	/**
	 * The device id is stored only when it is non-null, so onCreate's getString returns null and
	 * the fragment runs in all-devices mode. The user id and the online flag are always stored.
	 */
	public static DeviceHistoryFragment newInstance(String userId,
			String deviceId, boolean online) {
		DeviceHistoryFragment fragment = new DeviceHistoryFragment();
		Bundle args = new Bundle();
		args.putString(USER_ID, userId);
		if (deviceId != null)
			args.putString(DEVICE_ID, deviceId);
		args.putBoolean(ONLINE_DEVICE, online);
		Logger.v(CNAME, "newInstance() Device Id : " + deviceId);
		Logger.v(CNAME, "newInstance() User Id : " + userId);
		Logger.v(CNAME, "newInstance() Online Device : " + online);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The order matters here. The last ids are saved to preferences, the superuser and headless
	 * flags are read from the local database using the argument ids, and only after that are the
	 * ids replaced from saved state. The flags therefore come from the arguments and never from
	 * the restored values.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDeviceId = getArguments().getString(DEVICE_ID);
		mUserId = getArguments().getString(USER_ID);
		mOnline = getArguments().getBoolean(ONLINE_DEVICE);

		// Both ids are written on every create, the null device id included.
		PrefsUtil.addString(ctx(), "zaldania_last_deviceid",
				mDeviceId);
		PrefsUtil.addString(ctx(), "zaldania_last_userid",
				mUserId);

		// A missing user only logs an error and leaves mSuperUser false, but a non-numeric id
		// throws before this point.
		UserVO u = ZaldaNiaMobileApplication.getDBInstance(ctx()).getUser(
				Long.parseLong(mUserId));
		if (u == null) {
			Logger.e(CNAME, "User info Not found");
		} else {
			mSuperUser = u.bSuperUser;
		}
		// The device id is optional
		DeviceVO d = mDeviceId == null ? null
				: ZaldaNiaMobileApplication.getDBInstance(ctx()).getDevice(
						Long.parseLong(mDeviceId));
		if (d == null) {
			Logger.e(CNAME, "Device info Not found");
		} else {
			mHeadeless = d.headless;
		}
		// onSaveInstanceState always writes DEVICE_ID, even when its value is null, so this branch
		// runs whenever the state came from this fragment.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(DEVICE_ID)) {
			mDeviceId = savedInstanceState.getString(DEVICE_ID);
			mUserId = savedInstanceState.getString(USER_ID);
			mOnline = savedInstanceState.getBoolean(ONLINE_DEVICE);
		}

	}

	/**
	 * Looks up the views, attaches the refresh, overflow and item-click listeners, then starts the
	 * first load with a progress dialog.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.fr_device_history, container,
				false);
		mPullRefreshScrollView = (PullToRefreshScrollView) rootView
				.findViewById(R.id.pull_refresh_scrollview);
		mHistoryActivityView = (ListView) rootView
				.findViewById(R.id.activity_history);
		mNoContent = (TextView) rootView.findViewById(R.id.no_history);
		mRunningDesc = (TextView) rootView
				.findViewById(R.id.running_activity_desc);
		mRunningAppIcon = (ImageView) rootView
				.findViewById(R.id.running_activity_appIcon);
		mRunningAppName = (TextView) rootView
				.findViewById(R.id.running_activity_appName);
		mRunningAppDuration = (TextView) rootView
				.findViewById(R.id.running_activity_appDuration);
		mRunningAppControl = (ImageView) rootView
				.findViewById(R.id.running_activity_moreflow);
		// A pull reloads with pd set to false, so the pull indicator is closed either in
		// onPostExecute or at once when the network is unavailable.
		mPullRefreshScrollView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

					@Override
					public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
						updateActivityData(false);
					}
				});
		mScrollView = mPullRefreshScrollView.getRefreshableView();
		// Builds a new popup on each click, so it always reflects the current flags and
		// mLastActivity.
		mRunningAppControl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PopupMenu popupMenu = new PopupMenu(ctx(), v);
				// The headless check comes first, so a headless device gets the headless menu even
				// for a superuser.
				if (mHeadeless) {
					popupMenu.getMenuInflater().inflate(
							R.menu.app_control_headless,
							popupMenu.getMenu());
				} else if (mSuperUser) {
					popupMenu.getMenuInflater().inflate(
							R.menu.app_control_superuser,
							popupMenu.getMenu());
				} else {
					popupMenu.getMenuInflater().inflate(R.menu.app_control,
							popupMenu.getMenu());
				}
				Menu menu = popupMenu.getMenu();
				// For a LOCAL_APP entry the web view item is hidden, and for every other type the
				// time-limit item is hidden.
				MenuItem appTimeMenu = menu.findItem(R.id.app_time_limits);
				MenuItem webViewMenu = menu.findItem(R.id.view_url);
				// The control is made visible only in the now-running branch of onPostExecute, and
				// that branch assigns mLastActivity first.
				if (mLastActivity.mActivityType.equalsIgnoreCase("LOCAL_APP")) {
					webViewMenu.setVisible(false);
				} else {
					appTimeMenu.setVisible(false);

				}
				popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// Picks the action by comparing the item's title text, case-insensitively,
						// against string resources, so menu titles must match those strings
						// exactly.
						String command = item.toString();
						Logger.v(CNAME, "Item clicked : " + command);
						if (command
								.equalsIgnoreCase(getString(R.string.lbl_close_app))) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									ctx());
							builder.setMessage(R.string.msg_close_app)
									.setPositiveButton(R.string.lbl_ok,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(DialogInterface dialog,
														int which) {
													// The network is checked when the user confirms. The
													// "Request Sent" toast appears as soon as the task
													// is queued, and the task adds a second toast only
													// if the request succeeds.
													if (!NetworkUtil
															.isAvailable(ctx())) {
														ToastFactory.showShort(ctx(), getString(R.string.err_network));
													} else {
														new CloseAppTask(
																ctx())
																.executeOnExecutor(
																		android.os.AsyncTask.THREAD_POOL_EXECUTOR,
																		"");
														ToastFactory.showShort(ctx(), "Request Sent");
													}
												}
											})
									.setNegativeButton(R.string.lbl_cancel,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													// 취소 클릭 (dialog 닫기)
												}
											});
							AlertDialog dialog = builder.create();
							dialog.show();
						} else if (command
								.equalsIgnoreCase(getString(R.string.lbl_logoff_user))) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									ctx());
							builder.setMessage(R.string.msg_log_off)
									.setPositiveButton(R.string.lbl_ok,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(DialogInterface dialog,
														int which) {
													if (!NetworkUtil
															.isAvailable(ctx())) {
														ToastFactory.showShort(ctx(), getString(R.string.err_network));
													} else {
														new LogOffUserTask(
																ctx())
																.executeOnExecutor(
																		android.os.AsyncTask.THREAD_POOL_EXECUTOR,
																		"");
														ToastFactory.showShort(ctx(), "Request Sent");
													}
												}
											})
									.setNegativeButton(R.string.lbl_cancel,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													// 취소 클릭 (dialog 닫기)
												}
											});
							AlertDialog dialog = builder.create();
							dialog.show();
						} else if (command
								.equalsIgnoreCase(getString(R.string.lbl_logoff_disable))) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									ctx());
							builder.setMessage(R.string.msg_log_off_disable)
									.setPositiveButton(R.string.lbl_ok,
											new DialogInterface.OnClickListener() {

												@Override
												public void onClick(DialogInterface dialog,
														int which) {
													if (!NetworkUtil
															.isAvailable(ctx())) {
														ToastFactory.showShort(ctx(), getString(R.string.err_network));
													} else {
														// The log-off and disable requests run as two
														// independent tasks on the thread pool, so nothing
														// orders them against each other.
														new LogOffUserTask(
																ctx())
																.executeOnExecutor(
																		android.os.AsyncTask.THREAD_POOL_EXECUTOR,
																		"");
														new DisableUserTask(
																ctx(),
																Integer.toString(mLastActivity.mDeviceId),
																mUserId)
																.executeOnExecutor(
																		android.os.AsyncTask.THREAD_POOL_EXECUTOR,
																		"");
														ToastFactory.showShort(ctx(), "Request Sent");
													}
												}
											})
									.setNegativeButton(R.string.lbl_cancel,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													// 취소 클릭 (dialog 닫기)
												}
											});
							AlertDialog dialog = builder.create();
							dialog.show();
						} else if (command
								.equalsIgnoreCase(getString(R.string.lbl_app_time_limits))) {
							Logger.d(CNAME,
									"LOCAL_APP, Device Id : " + mDeviceId
											+ ", User Id : " + mUserId
											+ ", appId : " + mLastActivity.mApplicationId);
							// Passes the same extras as a LOCAL_APP list click, with mLastActivity
							// as the parcelable app.
							Intent i = new Intent(ctx(),
									AppTimeLimitActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("DEVICE_ID",
									mDeviceId);
							bundle.putString("USER_ID",
									mUserId);
							bundle.putParcelable(
									"APP_VO",
									mLastActivity);
							i.putExtras(bundle);
							startActivity(i);
						} else if (command
								.equalsIgnoreCase(getString(R.string.lbl_view_site))) {
							Logger.d(CNAME, "View Site");
							Logger.i(CNAME,
									"WEB_APP, Domain Name : " + mLastActivity.mDomainName);
							// The last activity's domain name is passed as WEBAPP_URL for the web
							// view screen.
							Intent i = new Intent(ctx(),
									WebAppCenterViewActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("WEBAPP_URL",
									mLastActivity.mDomainName);
							i.putExtras(bundle);
							startActivity(i);
						}
						// Returns true for every item, so the click counts as consumed even when
						// no title matched.
						return true;
					}
				});
				popupMenu.show();
			}
		});

		// The "no history" text is shown whenever the list has no adapter or the adapter is empty.
		mHistoryActivityView.setEmptyView(mNoContent);
		// Routes by activity type using case-sensitive equals. A URL entry needs a non-null, valid
		// URL before the web view opens, a LOCAL_APP entry opens the time-limit screen, and any
		// other type is only logged.
		mHistoryActivityView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				ActivityVO history = (ActivityVO) parent.getAdapter().getItem(
						position);
				int appId = history.mApplicationId;
				String appType = history.mActivityType;
				String appUrl = history.mDomainName;
				if (appType.equals("URL")) {
					if (appUrl == null) {
						Logger.e(CNAME, "Null appUrl");
						ToastFactory.showShort(ctx(), R.string.err_no_webapp_url);
					} else if (!URLUtil.isValidUrl(appUrl)) {
						Logger.e(CNAME, "Not Valid appUrl");
						ToastFactory.showShort(ctx(), R.string.err_not_valid_url);
					} else {
						Intent i = new Intent(ctx(),
								WebAppCenterViewActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("WEBAPP_URL", appUrl);
						i.putExtras(bundle);
						startActivity(i);
					}
				} else if (appType.equals("LOCAL_APP")) {
					Logger.d(CNAME, "LOCAL_APP, Device Id : " + mDeviceId
							+ ", User Id : " + mUserId + ", appId : " + appId);
					Intent i = new Intent(ctx(), AppTimeLimitActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("DEVICE_ID", mDeviceId);
					bundle.putString("USER_ID", mUserId);
					bundle.putParcelable("APP_VO", history);
					i.putExtras(bundle);
					startActivity(i);
				} else {
					Logger.e(CNAME, "Something wrong");
				}

			}

		});

		// The first load uses a progress dialog, because there is no pull indicator to end.
		updateActivityData(true);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Logger.v(CNAME, "onActivityCreated()");
		super.onActivityCreated(savedInstanceState);
		Logger.v("ListsavedInstanceState", savedInstanceState == null ? "true"
				: "false");
	}

	/**
	 * Saves the ids and online flag so a recreated fragment can restore them in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(DEVICE_ID, mDeviceId);
		outState.putString(USER_ID, mUserId);
		outState.putBoolean(ONLINE_DEVICE, mOnline);
	}

	/**
	 * Task for activity data
	 * 
	 */
	private class ActivityListTask extends
			AsyncTask<String, Integer, ArrayList<ActivityVO>> {
		final String TNAME = ActivityListTask.class.getSimpleName();
		private Context c;
		private boolean bProgressDialog;
		/** Set when the request threw, so the empty screen comes with an error. */
		private boolean failed = false;

		public ActivityListTask(Context c, boolean bProgressDialog) {
			this.c = c;
			this.bProgressDialog = bProgressDialog;
		}

		@Override
		public void onPreExecute() {
			// The factory may return null, so the dialog is shown only when one was created.
			if (bProgressDialog) {
				mActivityProgressDialog = ProgressDialogFactory.create(c, "",
						getString(R.string.load_activity), false);
				if (mActivityProgressDialog != null) {
					mActivityProgressDialog.show();
				}
			}

		}

		@Override
		protected ArrayList<ActivityVO> doInBackground(String... arg0) {
			ArrayList<ActivityVO> result = null;
			try {
				// The query depends on whether a device id is set, and any non-ArrayList return is
				// treated the same as no data.
				if (mDeviceId != null) {
					Object o = UserService.newInstance()
							.getLastActivitiesOfUser(c, mUserId, mDeviceId,
									true, 30000);
					result = (o == null) ? null
							: (o instanceof ArrayList) ? (ArrayList<ActivityVO>) o
									: null;
				} else {
					Object o = UserService.newInstance()
							.getLastActivitiesOfUser(c, mUserId, true,
									30000);
					result = (o == null) ? null
							: (o instanceof ArrayList) ? (ArrayList<ActivityVO>) o
									: null;
				}
			} catch (Exception e) {
				if (bProgressDialog && mActivityProgressDialog != null
						&& mActivityProgressDialog.isShowing()) {
					mActivityProgressDialog.dismiss();
				}
				if (Constants.DEBUG)
					Logger.e(TNAME, ExceptionUtil.exception(e));
				result = null;
				failed = true;
			}
			return result;
		}

		@Override
		protected void onPostExecute(ArrayList<ActivityVO> result) {
			if (Constants.DEBUG)
				Logger.v(TNAME, "result=" + result);
			// Only the feedback that this load started is closed: the dialog for a first load, or
			// the pull indicator for a refresh.
			if (bProgressDialog) {
				if (mActivityProgressDialog != null
						&& mActivityProgressDialog.isShowing()) {
					mActivityProgressDialog.dismiss();
				}
			} else {
					mPullRefreshScrollView.onRefreshComplete();
			}
			// A null result (failure or timeout) and an empty list produce the same "no running"
			// layout; a failed request also shows an error.
			if (result == null || result.size() == 0) {
				if (failed) {
					ToastFactory.showShort(c, c.getString(R.string.err_request_failed));
				}
				mRunningDesc.setText(c.getString(R.string.lbl_no_running));
				mRunningDesc.setGravity(Gravity.CENTER);
				mRunningDesc.setPadding(5, 60, 5, 20);
				mRunningAppControl.setVisibility(View.INVISIBLE);
				mRunningAppIcon.setVisibility(View.GONE);
				mRunningAppName.setVisibility(View.INVISIBLE);
				mRunningAppDuration.setVisibility(View.GONE);
			} else {
				try {
					// The first entry is taken as the current activity. For example, with mOnline
					// true and the first entry running, the header shows its display name, "for "
					// plus its converted duration, and an icon loaded by GetAppIconTask. With
					// mOnline false, the no-running layout is used even if that entry is running.
					mLastActivity = result.get(0);
					if (mOnline && mLastActivity.mRunning) {
						mRunningDesc.setText(ctx().getString(
								R.string.lbl_now_running));
						mRunningDesc.setPadding(5, 5, 5, 5);
						mRunningAppControl.setVisibility(View.VISIBLE);
						mRunningAppIcon.setVisibility(View.VISIBLE);
						mRunningAppName.setVisibility(View.VISIBLE);
						mRunningAppDuration.setVisibility(View.VISIBLE);
						mRunningAppName
								.setText(mLastActivity.mDisplayName);
						mRunningAppDuration.setText("for "
								+ DateUtil
										.convertMinuteToHourMinute(mLastActivity.mDurationMinutes));
						new GetAppIconTask(
								c, mRunningAppIcon,
								mLastActivity)
								.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR, "");
					} else {
						mRunningDesc.setText(ctx().getString(
								R.string.lbl_no_running));
						mRunningDesc.setGravity(Gravity.CENTER);
						mRunningDesc.setPadding(5, 60, 5, 20);
						mRunningAppControl.setVisibility(View.INVISIBLE);
						mRunningAppIcon.setVisibility(View.GONE);
						mRunningAppName.setVisibility(View.INVISIBLE);
						mRunningAppDuration.setVisibility(View.GONE);
					}
					// Installed again on every successful load. ACTION_DOWN stops the enclosing
					// ScrollView from taking the gesture so the list can scroll, and ACTION_UP
					// gives control back.
					mHistoryActivityView
							.setOnTouchListener(new View.OnTouchListener() {

								@Override
								public boolean onTouch(View v, MotionEvent event) {
									int action = event.getAction();
									switch (action) {
									case MotionEvent.ACTION_DOWN:
										// Disallow ScrollView to intercept
										// touch
										// events.
										v.getParent()
												.requestDisallowInterceptTouchEvent(
														true);
										break;

									case MotionEvent.ACTION_UP:
										// Allow ScrollView to intercept
										// touch
										// events.
										v.getParent()
												.requestDisallowInterceptTouchEvent(
														false);
										break;
									}

									// Handle ListView touch events here, once, and
									// report them handled.
									return v.onTouchEvent(event);
								}
							});
					// Running entries never appear in the list. For example, a result of [A
					// running, B, C] lists B and C even when A is not shown in the header because
					// the device is offline.
					ArrayList<ActivityVO> history = new ArrayList<ActivityVO>();
					for (ActivityVO actitivy : result) {
						if (!actitivy.mRunning) {
							history.add(actitivy);
						}
					}
					// A new adapter is built on each load, replacing the previous list contents.
					mHistoryAdapter = new HistoryListAdapter(ctx(), history);
					mHistoryActivityView.setAdapter(mHistoryAdapter);
				} catch (Exception e) {
					if (Constants.DEBUG)
						Logger.e(TNAME, ExceptionUtil.exception(e));
				}
			}
		}
	}

	/**
	 * When pd is true the task shows a progress dialog. Without a network no task starts, and for
	 * a refresh the pull indicator is closed here, since no onPostExecute will run.
	 */
	private void updateActivityData(boolean pd) {
		// Network Error
		if (!NetworkUtil.isAvailable(ctx())) {
			ToastFactory.showShort(ctx(), getString(R.string.err_network));
			if (!pd) {
				mPullRefreshScrollView.onRefreshComplete();
			}
		} else {
			mActivityTask = new ActivityListTask(
					ctx(), pd);
			mActivityTask.executeOnExecutor(
					android.os.AsyncTask.THREAD_POOL_EXECUTOR, "");
		}

	}

	/**
	 * Sends a close command for the device in mLastActivity. For a LOCAL_APP entry it includes
	 * that app's id, and for any other type it passes null as the application id.
	 */
	private class CloseAppTask extends AsyncTask<String, Integer, Boolean> {
		private final String TNAME = CloseAppTask.class.getSimpleName();
		private Context c;

		public CloseAppTask(Context c) {
			this.c = c;
		}

		@Override
		public void onPreExecute() {

		}

		@Override
		protected Boolean doInBackground(String... arg0) {
			// Starts false and is set back to false on any exception, so onPostExecute sees only
			// true or false from this code.
			Boolean result = false;
			try {
				if (mLastActivity.mActivityType.equalsIgnoreCase("LOCAL_APP")) {
					result = DeviceService.newInstance().sendCloseApp(ctx(),
							Integer.toString(mLastActivity.mDeviceId), mUserId,
							Integer.toString(mLastActivity.mApplicationId), 30000);
				} else {
					result = DeviceService.newInstance().sendCloseApp(ctx(),
							Integer.toString(mLastActivity.mDeviceId), mUserId,
							null, 30000);
				}
			} catch (Exception e) {
				if (Constants.DEBUG)
					Logger.e(TNAME, ExceptionUtil.exception(e));
				result = false;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (Constants.DEBUG)
				Logger.v(TNAME, "result=" + result);
			// Only success gives feedback, so a failed close shows nothing beyond the earlier
			// "Request Sent" toast.
			if (result) {
				try {
					ToastFactory.showShort(c, "Request Success!");
					Logger.d(TNAME, "Request Success!");
				} catch (Exception e) {
					if (Constants.DEBUG)
						Logger.e(TNAME, ExceptionUtil.exception(e));
				}
			}
		}
	}

	/**
	 * Sends a log-off command for mUserId on the device named in mLastActivity. It is used alone
	 * for "log off" and together with DisableUserTask for "log off and disable".
	 */
	private class LogOffUserTask extends AsyncTask<String, Integer, Boolean> {
		private final String TNAME = CloseAppTask.class.getSimpleName();
		private Context c;

		public LogOffUserTask(Context c) {
			this.c = c;
		}

		@Override
		public void onPreExecute() {

		}

		@Override
		protected Boolean doInBackground(String... arg0) {
			// Starts false and is reset to false on any exception, so a failure only stops the
			// success toast from appearing.
			Boolean result = false;
			try {
				result = DeviceService.newInstance().sendLogOffUser(ctx(),
						Integer.toString(mLastActivity.mDeviceId), mUserId, 30000);
			} catch (Exception e) {
				if (Constants.DEBUG)
					Logger.e(TNAME, ExceptionUtil.exception(e));
				result = false;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (Constants.DEBUG)
				Logger.d(TNAME, "result=" + result);
			// As with closing an app, a toast appears only when the request reports success.
			if (result) {
				try {
					ToastFactory.showShort(c, "Request Success!");
					Logger.d(TNAME, "Request Success!");
				} catch (Exception e) {
					if (Constants.DEBUG)
						Logger.e(TNAME, ExceptionUtil.exception(e));
				}
			}
		}
	}
}
