/*
 * Shows usage reports for one device and user in a pull-to-refresh list: top apps by time, top
 * apps by open count, and total usage per weekday. On first creation it picks a device (the stored
 * last device, else an online one, else the last listed one), builds the allowed-user list, and
 * takes the stored user or asks the device for its current user, then sets up the device spinner.
 * Selecting a device or user clears the three cached result lists and starts three background
 * requests together. A shared counter shows one progress dialog per batch and lets the last task
 * to finish rebuild the list. Tapping a row starts a detail task or opens the show-more activity
 * with the full cached list.
 */
package com.zaldania.mobile.fr;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zaldania.mobile.ZaldaNiaMobileApplication;
import com.zaldania.mobile.R;
import com.zaldania.mobile.ReportShowMoreActivity;
import com.zaldania.mobile.adapter.DeviceSpinnerListAdapter;
import com.zaldania.mobile.adapter.ReportListAdapter;
import com.zaldania.mobile.adapter.UserNameSpinnerListAdapter;
import com.zaldania.mobile.common.Constants;
import com.zaldania.mobile.common.ReportItemTypes;
import com.zaldania.mobile.common.WeekdayCodes;
import com.zaldania.mobile.common.wz.ProgressDialogFactory;
import com.zaldania.mobile.common.wz.ToastFactory;
import com.zaldania.mobile.logic.AppService;
import com.zaldania.mobile.logic.UserService;
import com.zaldania.mobile.task.TotalUsageSpecifiedDayTask;
import com.zaldania.mobile.task.WeekDayAppUsageTask;
import com.zaldania.mobile.util.ExceptionUtil;
import com.zaldania.mobile.util.Logger;
import com.zaldania.mobile.util.NetworkUtil;
import com.zaldania.mobile.util.PrefsUtil;
import com.zaldania.mobile.util.StringUtil;
import com.zaldania.mobile.vo.DeviceVO;
import com.zaldania.mobile.vo.ReportAppVO;
import com.zaldania.mobile.vo.ReportItem;
import com.zaldania.mobile.vo.UserVO;
import com.zaldania.mobile.vo.WeekDayTimeVO;

import java.util.ArrayList;
import java.util.List;

public class ReportFragment extends Fragment {
	/**
	 * Log tag used by the fragment and by its inner tasks when they log under the fragment's name.
	 */
	static final String CNAME = ReportFragment.class.getSimpleName();

	/**
	 * Saved-state keys: onSaveInstanceState writes the selected device and user IDs under these,
	 * and onActivityCreated reads them back.
	 */
	private static final String DEVICE_ID = "REPORT_LIST_DEVICE_ID";
	private static final String USER_ID = "REPORT_LIST_USER_ID";
	private static final String SHOWMORE_TIME = "REPORT_LIST_SHOWMORE_TIME";
	private static final String SHOWMORE_FREQUENCY = "REPORT_LIST_SHOWMORE_FREQUENCY";

	/**
	 * Counts this fragment's report tasks still running. The first task to start shows the
	 * progress dialog, and the last to finish dismisses it and rebuilds the list.
	 */
	private int mCountDownLatch = 0;

	/**
	 * Set by CurrentUserTask: true when the device reported a logged-on user, false when it
	 * reported 0.
	 */
	private boolean mOnline = false;

	/**
	 * All devices from the local database, loaded in onActivityCreated; they back the device
	 * spinner and the fallback choice in initializeDevice.
	 */
	private List<DeviceVO> mDevices = new ArrayList<DeviceVO>();
	private Spinner mDeviceSpinner;
	private DeviceSpinnerListAdapter mDeviceSpinnerAdapter;
	/**
	 * Kept as a string because the tasks, preferences and saved state all take strings; it is
	 * parsed back to an int for database lookups.
	 */
	private String mDeviceId;

	/**
	 * Every user from the database; mAllowedUsers is the subset allowed on the selected device,
	 * rebuilt on each device selection and handed to the user spinner adapter.
	 */
	private List<UserVO> mUsers = new ArrayList<UserVO>();
	private List<UserVO> mAllowedUsers = new ArrayList<UserVO>();
	private Spinner mUserSpinner;
	private UserNameSpinnerListAdapter mUserSpinnerAdapter;
	/**
	 * Selected user ID as a string; it is null until initializeUser, CurrentUserTask or saved
	 * state sets it.
	 */
	private String mUserId;

	/**
	 * Shown in place of the user spinner when the selected device is headless.
	 */
	private ImageView mHeadlessImageView;

	private PullToRefreshListView mPullRefreshListView;
	private ListView mReportView;
	private ReportListAdapter mReportListAdapter;

	// Empty until a request succeeds, so a list built after a failed first request has no nulls.
	private List<ReportAppVO> mTopAppsTime = new ArrayList<ReportAppVO>();
	private List<ReportAppVO> mTopAppsFrequency = new ArrayList<ReportAppVO>();
	private List<WeekDayTimeVO> mWeekDayTime = new ArrayList<WeekDayTimeVO>();

	/**
	 * One dialog shared by CurrentUserTask and the three report tasks; whichever starts a batch
	 * creates it, and the last to finish dismisses it.
	 */
	private ProgressDialog mProgressDialog;

	/**
	 * Each field holds the most recently started task of its kind.
	 */
	private CurrentUserTask mCurrentUserTask;
	private TopAppsTimeTask mTopAppsTimeTask;
	private TopAppsFrequencyTask mTopAppsFrequencyTask;
	private TotalTimePerDayTask mTotalTimePerDayTask;

	/**
	 * Creates the fragment with the given value stored in its arguments under the key VALUE.
	 */
	public static ReportFragment newInstance(int value) {
		ReportFragment fragment = new ReportFragment();
		Bundle args = new Bundle();
		args.putInt("VALUE", value);
		Logger.v(CNAME, "newInstance() value : " + value);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Logger.v(CNAME, "onCreateView()");
		View view = null;
		// With no parent container there is nothing to attach to, so no view is built and every
		// view field stays null.
		if (container == null) {
			return null;
		}
		view = inflater.inflate(R.layout.fr_report, container, false);

		mDeviceSpinner = (Spinner) view.findViewById(R.id.device_spinner);

		mUserSpinner = (Spinner) view.findViewById(R.id.user_spinner);

		mHeadlessImageView = (ImageView) view.findViewById(R.id.headless_image);

		mPullRefreshListView = (PullToRefreshListView) view
				.findViewById(R.id.pull_refresh_list);
		// A pull sets the last-updated label to the current date and time, then reloads with no
		// progress dialog because the pull indicator already shows progress; the last finishing
		// task, or updateReportData when offline, ends that indicator.
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onRefresh(PullToRefreshBase<ListView> refreshView) {
						String label = DateUtils.formatDateTime(ctx(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						// Update the LastUpdatedLabel
						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);
						updateReportData(false);
					}
				});
		mReportView = mPullRefreshListView.getRefreshableView();
		registerForContextMenu(mReportView);
		mReportView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent,
							final View view, int position, long id) {
						// Each row carries a ReportItem whose subType, set in initializeAdapter,
						// picks the action; no-content rows reach the final logging branch.
						ReportItem item = (ReportItem) parent.getAdapter()
								.getItem(position);

						ReportItemTypes itemSubType = item.subType;
						if (itemSubType == ReportItemTypes.TOP_APP_TIME_ITEM) {
							String groupId = item.appVO.mGroupId;
							// Top-app-by-time row: starts a weekday usage task for that app's
							// group, passing true here and false for frequency rows so the task
							// can tell the two lists apart.
							new WeekDayAppUsageTask(ctx(), mDeviceId, mUserId,
									groupId, true)
									.executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR, "");

						} else if (itemSubType == ReportItemTypes.TOP_APP_TIME_SHOW_MORE) {
							// Show-more row: opens the detail activity with the current device,
							// user, a type label and the whole cached list, not only the five rows
							// shown.
							Intent i = new Intent(ctx(),
									ReportShowMoreActivity.class);
							Bundle b = new Bundle();
							b.putString("DEVICE_ID", mDeviceId);
							b.putString("USER_ID", mUserId);
							b.putString("SHOW_MORE_TYPE", "Time");
							b.putParcelableArrayList("APP_VO_LIST",
									(ArrayList<? extends Parcelable>) mTopAppsTime);
							i.putExtras(b);
							ctx().startActivity(i);

						} else if (itemSubType == ReportItemTypes.TOP_APP_FREQUENCY_ITEM) {
							String groupId = item.appVO.mGroupId;
							new WeekDayAppUsageTask(ctx(), mDeviceId, mUserId,
									groupId, false)
									.executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR, "");

						} else if (itemSubType == ReportItemTypes.TOP_APP_FREQUENCY_SHOW_MORE) {
							Intent i = new Intent(ctx(),
									ReportShowMoreActivity.class);
							Bundle b = new Bundle();
							b.putString("DEVICE_ID", mDeviceId);
							b.putString("USER_ID", mUserId);
							b.putString("SHOW_MORE_TYPE", "Frequency");
							b.putParcelableArrayList("APP_VO_LIST",
									(ArrayList<? extends Parcelable>) mTopAppsFrequency);
							i.putExtras(b);
							ctx().startActivity(i);

						} else if (itemSubType == ReportItemTypes.WEEKDAY_ITEM) {
							// Weekday row: starts a task for the total usage of that row's day.
							WeekdayCodes weekDay = item.timeVO.mDayOfWeek;
							new TotalUsageSpecifiedDayTask(ctx(), mDeviceId,
									mUserId, weekDay)
									.executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR, "");

						} else {
							Logger.d(CNAME,
									"Something goes wrong in Listview OnItemClickListener");
						}

					}
				});

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// If either database list is null the method returns before any spinner is set up, so no
		// report loads.
		super.onActivityCreated(savedInstanceState);
		Logger.v(CNAME,
				(savedInstanceState == null ? "savedInstance true"
						: "savedInstance false"));

		// initialize mDevices.
		mDevices = ZaldaNiaMobileApplication.getDBInstance(ctx()).getAllDevices();
		// initialize mUsers, not mAllowedUsers
		mUsers = ZaldaNiaMobileApplication.getDBInstance(ctx()).getAllUsers();
		if (mDevices == null || mUsers == null)
			return;

		// On recreation the saved IDs are used directly and mAllowedUsers is not built here; the
		// device spinner's selection handler rebuilds it when the device is selected.
		if (savedInstanceState != null) {
			Logger.i(CNAME, "Using saved Instance State");
			mDeviceId = savedInstanceState.getString(DEVICE_ID);
			mUserId = savedInstanceState.getString(USER_ID);
			Logger.i(CNAME, "Device Id, User Id : " + mDeviceId + ", "
					+ mUserId);
			initializeSpinner();

		} else {
			Logger.i(CNAME, "Using one of criteria");
			// initializeUser parses mDeviceId as an int, so it runs only once a device ID has been
			// found.
			boolean ok = initializeDevice();
			if (ok) {
				initializeUser();
			} else {
				Logger.e(CNAME, "Device Id is null");
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A null ID is stored as null, and the recreated fragment then takes that null from the
		// bundle.
		outState.putString(DEVICE_ID, mDeviceId);
		outState.putString(USER_ID, mUserId);
	}

	public Context ctx() {
		return getActivity();
	}

	/**
	 * Picks the device ID: Last Device > Any Online Device > Last device in
	 * the list (offline device)
	 */
	private boolean initializeDevice() {
		boolean ok = true;
		String lastDeviceId = PrefsUtil.getString(ctx(),
				"zaldania_last_deviceid");
		// With no stored device, the loop scans from the end: the last device is taken first as a
		// fallback, then replaced by the first online device met going backwards. Example: A
		// offline, B online, C offline gives C and then B, so B is chosen and the online flag is
		// stored.
		if (StringUtil.isEmpty(lastDeviceId)) {
			int deviceSize = mDevices.size();
			for (int i = deviceSize - 1; i >= 0; i--) {
				DeviceVO d = mDevices.get(i);
				if (i == deviceSize - 1) {
					mDeviceId = Integer.toString(d.deviceId);
				}
				if (d.online) {
					mDeviceId = Integer.toString(d.deviceId);
					Logger.d(CNAME, "Second Point matched : " + mDeviceId);
					// This preference is read by initializeUserSpinner and passed to the user
					// adapter; it is not written on the other paths.
					PrefsUtil.addBoolean(ctx(), "zaldania_last_online",
							true);
					break;
				}

			}
			// The last entry always sets mDeviceId, so it stays null only when the device list is
			// empty and the loop never runs.
			if (mDeviceId != null) {
				Logger.d(CNAME, "Second or Third Point matched : " + mDeviceId);
			} else {
				Logger.e(CNAME, "Device Id is null");
				ok = false;
				return ok;
			}
		} else {
			// The stored ID is used as is; getDeviceIndex falls back to position 0 if it is not in
			// the spinner.
			mDeviceId = lastDeviceId;
			Logger.i(CNAME, "Last Point matched : " + mDeviceId);
		}
		return ok;
	}

	/**
	 * Builds the list of users allowed on the device (the headless default
	 * user only for a headless device), then takes the last user ID or asks
	 * the device for the current user.
	 */
	private void initializeUser() {
		// Both lookups parse mDeviceId, so it must be a numeric string here.
		List<Integer> allowedUserIdlist = ZaldaNiaMobileApplication
				.getDBInstance(ctx()).getAllowedUsersByDevice(
						Integer.parseInt(mDeviceId));
		DeviceVO device = ZaldaNiaMobileApplication.getDBInstance(ctx())
				.getDevice(Integer.parseInt(mDeviceId));

		// A user must be in the device's allowed list; the headless default user is kept only when
		// the device itself is headless, and every other allowed user is kept. Users are appended
		// to mAllowedUsers, not replacing it.
		for (UserVO u : mUsers) {
			if (allowedUserIdlist.contains(u.userId)) {
				if (u.headlessDefaultUser) {
					if (device.headless) {
						mAllowedUsers.add(u);
					}
				} else {
					mAllowedUsers.add(u);
				}
			}
		}
		String lastUserId = PrefsUtil.getString(ctx(),
				"zaldania_last_userid");
		// With no stored user the ID is fetched from the device in the background, and
		// CurrentUserTask sets up the spinner when it gets a result; otherwise the spinner is set
		// up at once.
		if (StringUtil.isEmpty(lastUserId)) {
			mCurrentUserTask = new CurrentUserTask(ctx(), mDeviceId);
			mCurrentUserTask.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, "");
		} else {
			mUserId = lastUserId;
			Logger.i(CNAME, "User Id : " + mUserId);
			initializeSpinner();
		}

	}

	/**
	 * Only the device spinner is set up here; the user spinner or the headless view follows from
	 * the device selection handler.
	 */
	private void initializeSpinner() {
		initializeDeviceSpinner();
	}

	private void initializeDeviceSpinner() {
		mDeviceSpinnerAdapter = new DeviceSpinnerListAdapter(ctx(), mDevices);
		mDeviceSpinnerAdapter
				.setDropDownViewResource(R.layout.device_icon_list);
		mDeviceSpinner.setAdapter(mDeviceSpinnerAdapter);
		// The selection is set before the listener is attached, so this call itself does not run
		// the handler below.
		mDeviceSpinner.setSelection(getDeviceIndex(mDeviceSpinner, mDeviceId));
		mDeviceSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int pos, long id) {
						// Rebuilds everything for the chosen device in order: the allowed-user
						// list, the user ID, cleared caches, then the headless view or user
						// spinner, each of which starts a report load with the dialog.
						DeviceVO item = (DeviceVO) parent
								.getItemAtPosition(pos);
						if (mAllowedUsers != null) {
							mAllowedUsers.clear();
						}
						mDeviceId = Integer.toString(item.deviceId);

						List<Integer> allowedUserIdlist = ZaldaNiaMobileApplication
								.getDBInstance(ctx()).getAllowedUsersByDevice(
										item.deviceId);
						for (UserVO u : mUsers) {
							if (allowedUserIdlist.contains(u.userId)) {

								if (u.headlessDefaultUser) {
									if (item.headless) {
										mAllowedUsers.add(u);
									}
								} else {
									mAllowedUsers.add(u);
								}
							}
						}

						// Default User Id.
						if (item.headless) {
							if (mAllowedUsers != null) {
								for (UserVO u : mAllowedUsers) {
									Logger.d(CNAME, "User : " + u.toString());
									if (u.headlessDefaultUser) {
										mUserId = Integer.toString(u.userId);
									}
								}
							}
						} else {
							// With no allowed users mUserId keeps the value from the previous
							// device.
							if (mAllowedUsers != null && !mAllowedUsers.isEmpty()) {
								// Defaults to the first allowed user, then switches to the stored
								// last user if that user is allowed on this device.
								mUserId = Integer.toString(mAllowedUsers.get(0).userId);
								String lastUserId = PrefsUtil.getString(ctx(), "zaldania_last_userid");
								for (UserVO u : mAllowedUsers) {
									Logger.d(CNAME, "User : " + u.toString());
									if (Integer.toString(u.userId).equals(lastUserId)) {
										mUserId = lastUserId;
										break;
									}
								}
							} 
						}

						// Clearing before the load means failed requests rebuild as no-content
						// rows rather than showing the previous device's data.
						if (mTopAppsTime != null) {
							mTopAppsTime.clear();
						}
						if (mTopAppsFrequency != null) {
							mTopAppsFrequency.clear();
						}
						if (mWeekDayTime != null) {
							mWeekDayTime.clear();
						}

						if (item.headless) {
							initializeHeadless();
						} else {
							initializeUserSpinner();
						}

					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						Logger.v(CNAME, "onNothingSelected()");
					}
				});
	}

	/**
	 * Hides the user spinner, shows the headless image and loads the report for the default user
	 * chosen by the device handler.
	 */
	private void initializeHeadless() {
		Logger.d(CNAME, "initializeHeadless()");
		mUserSpinner.setVisibility(View.GONE);
		mHeadlessImageView.setVisibility(View.VISIBLE);

		updateReportData(true);
	}

	/**
	 * Shows the user spinner for the allowed users of the selected device.
	 */
	private void initializeUserSpinner() {
		mUserSpinner.setVisibility(View.VISIBLE);
		mHeadlessImageView.setVisibility(View.GONE);

		// The online flag comes from preferences and is written only by initializeDevice when it
		// picks an online device.
		boolean lastOnline = PrefsUtil.getBoolean(ctx(),
				"zaldania_last_online");
		mUserSpinnerAdapter = new UserNameSpinnerListAdapter(ctx(),
				mAllowedUsers, mUserId, lastOnline);
		mUserSpinnerAdapter
				.setDropDownViewResource(R.layout.allowed_user_name_list);
		mUserSpinner.setAdapter(mUserSpinnerAdapter);
		// getUserIndex gives 0 when mUserId is not among the allowed users, so the first user is
		// shown selected.
		mUserSpinner.setSelection(getUserIndex(mUserSpinner, mUserId));
		mUserSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int pos, long id) {
						UserVO item = (UserVO) parent.getItemAtPosition(pos);
						if (Constants.DEBUG)
							Logger.i(CNAME, item.toString());

						mUserId = Integer.toString(item.userId);
						// Stored at once so the next creation of the fragment starts with this
						// user.
						PrefsUtil.addString(ctx(), "zaldania_last_userid",
								mUserId);
						// As for a device, a failed request rebuilds as no content rather than
						// showing the previous user's rows.
						mTopAppsTime.clear();
						mTopAppsFrequency.clear();
						mWeekDayTime.clear();
						
						updateReportData(true);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						Logger.i(CNAME, "onNothingSelected()");
					}
				});
	}

	/**
	 * 초기 Device 설정을 위한 보조용 함수
	 */
	private int getDeviceIndex(Spinner spinner, String deviceId) {
		// Returns the position of the last item whose ID matches, or 0 when none matches or the ID
		// is null, so an unknown stored ID selects the first device.
		int index = 0;
		for (int i = 0; i < spinner.getCount(); i++) {
			DeviceVO d = (DeviceVO) spinner.getItemAtPosition(i);
			if (Integer.toString(d.deviceId).equalsIgnoreCase(deviceId)) {
				index = i;
			}
		}
		return index;
	}

	/**
	 * User 설정을 위한 보조용 함수
	 */
	private int getUserIndex(Spinner spinner, String userId) {
		// Same search for users: last matching position, or 0 when none matches or the ID is null.
		int index = 0;
		for (int i = 0; i < spinner.getCount(); i++) {
			UserVO u = (UserVO) spinner.getItemAtPosition(i);
			if (Integer.toString(u.userId).equalsIgnoreCase(userId)) {
				index = i;
			}
		}
		return index;
	}

	/**
	 * 네트웍 상태에 따라 Report 내용을 불러오기 위해
	 * 
	 */
	private void updateReportData(boolean pd) {
		// Offline, no task starts and the counter is untouched; a pull must be ended here because
		// no task will end it, while a dialog load has shown nothing yet.
		if (!NetworkUtil.isAvailable(ctx())) {
			ToastFactory.showShort(ctx(), getString(R.string.err_network));
			if (!pd) {
				mPullRefreshListView.onRefreshComplete();
			}
		} else {
			// Each task copies the current IDs when it is created, so changing the selection later
			// does not change requests already running; the three run in parallel on the thread
			// pool.
			mTopAppsTimeTask = new TopAppsTimeTask(ctx(), mDeviceId, mUserId,
					pd);
			mTopAppsTimeTask.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, "");

			mTopAppsFrequencyTask = new TopAppsFrequencyTask(ctx(), mDeviceId,
					mUserId, pd);
			mTopAppsFrequencyTask.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, "");

			mTotalTimePerDayTask = new TotalTimePerDayTask(ctx(), mDeviceId,
					mUserId, pd);
			mTotalTimePerDayTask.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, "");

		}
	}

	/**
	 * Stores the selection as last used, then flattens the three cached lists into a sectioned row
	 * list and replaces the list adapter.
	 */
	private void initializeAdapter() {
		PrefsUtil.addString(ctx(), "zaldania_last_deviceid", mDeviceId);
		PrefsUtil.addString(ctx(), "zaldania_last_userid", mUserId);

		List<ReportItem> items = new ArrayList<ReportItem>();

		int index = 0;
		// listPosition counts every row across sections while sectionPosition counts titles.
		// Example: two time apps, no frequency apps, one weekday entry give positions 0 title, 1
		// and 2 apps, 3 title, 4 no-content, 5 title, 6 weekday.
		int listPosition = 0;
		int sectionPosition = 0;

		// view type 1 is a section title, 0 is a content row
		items.add(new ReportItem(1,
				ctx().getString(R.string.lbl_top5_apps_time), sectionPosition,
				listPosition++));
		// An empty list gets a single no-content row under its title.
		if (mTopAppsTime.size() == 0) {
			items.add(new ReportItem(0, ctx().getString(
					R.string.lbl_no_content), ReportItemTypes.TOP_APP_NO_CONTENT,
					sectionPosition, listPosition++));
		}
		// At most five apps are shown and the loop stops early on a shorter list. Example: with 3
		// apps, index 3 is greater than 2 and breaks after three rows; with 8, five rows are added
		// and a show-more row follows.
		for (index = 0; index < 5; index++) {

			if (index > mTopAppsTime.size() - 1)
				break;

			ReportItem item = new ReportItem(0,
					Integer.toString(index), ReportItemTypes.TOP_APP_TIME_ITEM);
			item.sectionPosition = sectionPosition;
			item.listPosition = listPosition++;
			ReportAppVO vo = mTopAppsTime.get(index);
			item.appVO = vo;
			items.add(item);
		}

		// The show-more row appears only when more than five apps exist, that is, when some are
		// hidden.
		if (mTopAppsTime.size() > 5) {
			items.add(new ReportItem(0, ctx().getString(
					R.string.lbl_show_more), ReportItemTypes.TOP_APP_TIME_SHOW_MORE,
					sectionPosition, listPosition++));
		}

		sectionPosition++;
		items.add(new ReportItem(1,
				ctx().getString(R.string.lbl_top5_opened), sectionPosition,
				listPosition++));
		// Same no-content, five-row cap and show-more rules as the time section.
		if (mTopAppsFrequency.size() == 0) {
			items.add(new ReportItem(0, ctx().getString(
					R.string.lbl_no_content), ReportItemTypes.TOP_APP_NO_CONTENT,
					sectionPosition, listPosition++));
		}
		for (index = 0; index < 5; index++) {

			if (index > mTopAppsFrequency.size() - 1)
				break;

			ReportItem item = new ReportItem(0,
					Integer.toString(index),
					ReportItemTypes.TOP_APP_FREQUENCY_ITEM);
			item.sectionPosition = sectionPosition;
			item.listPosition = listPosition++;
			ReportAppVO vo = mTopAppsFrequency.get(index);
			item.appVO = vo;
			items.add(item);
		}

		if (mTopAppsFrequency.size() > 5) {
			items.add(new ReportItem(0, ctx().getString(
					R.string.lbl_show_more),
					ReportItemTypes.TOP_APP_FREQUENCY_SHOW_MORE, sectionPosition,
					listPosition++));
		}

		sectionPosition++;
		items.add(new ReportItem(1,
				ctx().getString(R.string.lbl_total_apps_usage),
				sectionPosition, listPosition++));

		// Weekday rows take every entry with no cap and no no-content row; an empty list leaves
		// just the section title.
		for (WeekDayTimeVO vo : mWeekDayTime) {
			ReportItem item = new ReportItem(0, "",
					ReportItemTypes.WEEKDAY_ITEM);
			item.sectionPosition = sectionPosition;
			item.listPosition = listPosition++;
			item.timeVO = vo;
			items.add(item);
		}

		// A new adapter is built on each rebuild rather than updating the old one.
		mReportListAdapter = new ReportListAdapter(ctx(), items);
		mReportView.setAdapter(mReportListAdapter);

	}

	/**
	 * Asks the device which user is logged on, then sets mUserId and mOnline, stores the selection
	 * as last used and sets up the device spinner.
	 */
	private class CurrentUserTask extends
			AsyncTask<String, Integer, Integer> {
		final String TNAME = CurrentUserTask.class.getSimpleName();

		private Context c;
		private String mDeviceId;
		private boolean bProgressDialog = true;

		public CurrentUserTask(Context c, String deviceId) {
			this.c = c;
			this.mDeviceId = deviceId;
		}

		@Override
		public void onPreExecute() {
			if (bProgressDialog) {
				// The dialog uses the fragment's activity and goes into the shared field, where a
				// later report task may replace it.
				mProgressDialog = ProgressDialogFactory.create(ReportFragment.this.ctx(), "",
						getString(R.string.load_default), false);
				if (mProgressDialog != null) {
					mProgressDialog.show();
				}
			}
		}

		@Override
		protected Integer doInBackground(String... params) {
			// Any exception is only logged in debug builds and leaves the result null, which
			// onPostExecute treats as a failed request.
			Integer result = null;
			try {
				result = UserService.newInstance().getCurrentUserLoggedOnDevice(
						c, this.mDeviceId,
						30000);
			} catch (Exception e) {
				if (Constants.DEBUG) {
					Logger.e(TNAME, ExceptionUtil.exception(e));
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if (Constants.DEBUG)
				Logger.d(TNAME, "result=" + result);
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}

			// On failure nothing more is set up: the device spinner gets no adapter and no report
			// loads.
			if (result == null) {
				Logger.e(CNAME, "Current User Request failed");
			} else {
				try {
					// 0 means no user is logged on (offline).
					if (result == 0) {
						// For 0 the loop takes the last allowed user and stops on its first pass;
						// with no allowed users mUserId stays unset.
						int userSize = mAllowedUsers.size();
						for (int i = userSize - 1; i >= 0; i--) {
							UserVO u = mAllowedUsers.get(i);
							if (i == userSize - 1) {
								mUserId = Integer.toString(u.userId);
								break;
							}
						}
						mOnline = false;

					} else {
						mUserId = Integer.toString(result);
						mOnline = true;
					}
					if (Constants.DEBUG)
						Logger.i(
								TNAME,
								"Device Id, User Id, Online : " + mDeviceId
										+ ", " + mUserId + ", " + mOnline);

					// Storing both IDs lets the next creation skip this request and use the stored
					// user.
					PrefsUtil.addString(ctx(), "zaldania_last_deviceid",
							this.mDeviceId);
					PrefsUtil.addString(ctx(), "zaldania_last_userid",
							mUserId);

					initializeSpinner();

				} catch (Exception e) {
					if (Constants.DEBUG) {
						Logger.e(TNAME, ExceptionUtil.exception(e));
					}
				}
			}
		}

	}

	/**
	 * Loads the top apps by usage time for the IDs it was created with; the two sibling tasks
	 * below follow the same counter steps.
	 */
	private class TopAppsTimeTask extends
			AsyncTask<String, Integer, List<ReportAppVO>> {
		private final String TNAME = TopAppsTimeTask.class.getSimpleName();

		private Context c;
		private String mDeviceId;
		private String mUserId;
		private boolean mPd;

		public TopAppsTimeTask(Context c, String deviceId, String userId,
				boolean pd) {
			this.c = c;
			this.mDeviceId = deviceId;
			this.mUserId = userId;
			this.mPd = pd;
		}

		@Override
		public void onPreExecute() {
			// The counter is changed only in onPreExecute and onPostExecute, which run on the main
			// thread, so the three tasks share it without locking. Only the first task of a batch,
			// and only when mPd is set, creates the dialog.
			mCountDownLatch++;
			if (mCountDownLatch == 1 && mPd) {
				mProgressDialog = ProgressDialogFactory.create(ReportFragment.this.ctx(), "",
						getString(R.string.load_default), false);
				if (mProgressDialog != null) {
					mProgressDialog.show();
				}
			}

		}

		@Override
		protected List<ReportAppVO> doInBackground(String... params) {
			List<ReportAppVO> result = null;
			try {
				result = AppService.newInstance().getTopApplicationByTime(
						c, mDeviceId, mUserId,
						30000);
			} catch (Exception e) {
				if (Constants.DEBUG) {
					Logger.e(TNAME, ExceptionUtil.exception(e));
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(List<ReportAppVO> result) {
			if (Constants.DEBUG)
				Logger.d(TNAME, "result=" + result);
			// Example: three tasks start and the counter goes 1, 2, 3; as they finish it goes 2,
			// 1, 0 and only the third ends the indicators and builds the list.
			mCountDownLatch--;
			if (mCountDownLatch == 0) {
				// A batch may mix a dialog load and a pull, so both indicators are ended.
				if (mProgressDialog != null
						&& mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				mPullRefreshListView.onRefreshComplete();
			}

			// A failed request keeps the previous list, which the selection handlers cleared
			// before loading.
			if (result == null) {
				Logger.e(CNAME, "TopAppsTimeTask Request failed");
			} else {
				// The service's list replaces the field, so the show-more intent later passes this
				// list.
				mTopAppsTime = result;
			}
			try {
				// When another task is still running, the result is only stored here, and the
				// last task to finish builds the list from it, even when its own request failed.
				if (mCountDownLatch == 0) {
					initializeAdapter();
				}
			} catch (Exception e) {
				if (Constants.DEBUG) {
					Logger.e(TNAME, ExceptionUtil.exception(e));
				}
			}
		}
	}

	/**
	 * Loads the top apps by open count; counter, dialog and rebuild work as in TopAppsTimeTask.
	 */
	private class TopAppsFrequencyTask extends
			AsyncTask<String, Integer, List<ReportAppVO>> {
		private final String TNAME = TopAppsFrequencyTask.class.getSimpleName();

		private Context c;
		private String mDeviceId;
		private String mUserId;
		private boolean mPd;

		public TopAppsFrequencyTask(Context c, String deviceId, String userId,
				boolean pd) {
			this.c = c;
			this.mDeviceId = deviceId;
			this.mUserId = userId;
			this.mPd = pd;
		}

		@Override
		public void onPreExecute() {
			// Joins the shared batch; only the first task of a batch with mPd set shows the
			// dialog.
			mCountDownLatch++;
			if (mCountDownLatch == 1 && mPd) {
				mProgressDialog = ProgressDialogFactory.create(ReportFragment.this.ctx(), "",
						getString(R.string.load_default), false);
				if (mProgressDialog != null) {
					mProgressDialog.show();
				}
			}
		}

		@Override
		protected List<ReportAppVO> doInBackground(String... params) {
			List<ReportAppVO> result = null;
			try {
				result = AppService.newInstance().getTopApplicationByFrequency(
						c, mDeviceId, mUserId,
						30000);
			} catch (Exception e) {
				if (Constants.DEBUG) {
					Logger.e(TNAME, ExceptionUtil.exception(e));
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(List<ReportAppVO> result) {
			if (Constants.DEBUG)
				Logger.d(TNAME, "result=" + result);
			mCountDownLatch--;
			if (mCountDownLatch == 0) {
				// A batch may mix a dialog load and a pull, so both indicators are ended.
				if (mProgressDialog != null
						&& mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				mPullRefreshListView.onRefreshComplete();
			}

			if (result == null) {
				Logger.e(CNAME, "TopAppsTimeTask Request failed");
			} else {
				// Stored for initializeAdapter and for the frequency show-more intent.
				mTopAppsFrequency = result;
			}
			try {
				if (mCountDownLatch == 0) {
					initializeAdapter();
				}
			} catch (Exception e) {
				if (Constants.DEBUG) {
					Logger.e(TNAME, ExceptionUtil.exception(e));
				}
			}
		}
	}

	/**
	 * Loads the total usage per weekday; counter, dialog and rebuild work as in TopAppsTimeTask.
	 */
	private class TotalTimePerDayTask extends
			AsyncTask<String, Integer, List<WeekDayTimeVO>> {
		private final String TNAME = TotalTimePerDayTask.class.getSimpleName();

		private Context c;
		private String mDeviceId;
		private String mUserId;
		private boolean mPd;

		public TotalTimePerDayTask(Context c, String deviceId, String userId,
				boolean pd) {
			this.c = c;
			this.mDeviceId = deviceId;
			this.mUserId = userId;
			this.mPd = pd;
		}

		@Override
		public void onPreExecute() {
			// Joins the shared batch; only the first task of a batch with mPd set shows the
			// dialog.
			mCountDownLatch++;
			if (mCountDownLatch == 1 && mPd) {
				mProgressDialog = ProgressDialogFactory.create(ReportFragment.this.ctx(), "",
						getString(R.string.load_default), false);
				if (mProgressDialog != null) {
					mProgressDialog.show();
				}
			}
		}

		@Override
		protected List<WeekDayTimeVO> doInBackground(String... params) {
			List<WeekDayTimeVO> result = null;
			try {
				result = AppService.newInstance().getTotalTimePerDay(c,
						mDeviceId, mUserId, 30000);
			} catch (Exception e) {
				if (Constants.DEBUG) {
					Logger.e(TNAME, ExceptionUtil.exception(e));
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(List<WeekDayTimeVO> result) {
			if (Constants.DEBUG)
				Logger.d(TNAME, "result=" + result);
			mCountDownLatch--;
			if (mCountDownLatch == 0) {
				// A batch may mix a dialog load and a pull, so both indicators are ended.
				if (mProgressDialog != null
						&& mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				mPullRefreshListView.onRefreshComplete();
			}

			if (result == null) {
				Logger.e(CNAME, "TopAppsTimeTask Request failed");
			} else {
				// Replaces the weekday list, which initializeAdapter shows in full with one row
				// per entry.
				mWeekDayTime = result;
			}
			try {
				if (mCountDownLatch == 0) {
					initializeAdapter();
				}
			} catch (Exception e) {
				if (Constants.DEBUG) {
					Logger.e(TNAME, ExceptionUtil.exception(e));
				}
			}
		}
	}

}
