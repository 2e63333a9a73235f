/*
 * Lists the admin's devices in two sections, online and offline, each backed by its own adapter.
 * onActivityCreated starts a load with a progress dialog, and pull-to-refresh starts one without
 * it. Both go through loadDevice into DeviceListTask. The task fetches users, devices, current
 * users, last activities, allowed users and time restrictions off the UI thread. On the UI thread
 * it then rewrites the local database and fills both lists. Tapping a row opens
 * DeviceHistoryActivity with a user list read back from that database, so the list reflects the
 * last successful load.
 */
package com.zaldania.mobile.fr;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.zaldania.mobile.DeviceHistoryActivity;
import com.zaldania.mobile.ZaldaNiaMobileApplication;
import com.zaldania.mobile.R;
import com.zaldania.mobile.adapter.OfflineDeviceListAdapter;
import com.zaldania.mobile.adapter.OnlineDeviceListAdapter;
import com.zaldania.mobile.common.Constants;
import com.zaldania.mobile.common.wz.ProgressDialogFactory;
import com.zaldania.mobile.common.wz.ToastFactory;
import com.zaldania.mobile.logic.DeviceService;
import com.zaldania.mobile.logic.UserService;
import com.zaldania.mobile.util.ExceptionUtil;
import com.zaldania.mobile.util.Logger;
import com.zaldania.mobile.util.NetworkUtil;
import com.zaldania.mobile.vo.ActivityVO;
import com.zaldania.mobile.vo.DeviceVO;
import com.zaldania.mobile.vo.UserVO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MonitorFragment extends Fragment {
	private static final String CNAME = MonitorFragment.class.getSimpleName();
	private LinearLayout mOnlineDevicesEntireView;
	private LinearLayout mOfflineDevicesEntireView;
	private PullToRefreshScrollView mPullRefreshScrollView;
	private ScrollView mScrollView;
	private ListView mOnlineDevicesView;
	private ListView mOfflineDevicesView;
	private OnlineDeviceListAdapter mOnlineAdapter;
	private OfflineDeviceListAdapter mOfflineAdapter;
	/**
	 * Shared by the task's onPreExecute and onPostExecute and by onDestroy, which all check it for
	 * null before use.
	 */
	private ProgressDialog mDeviceProgressDialog;
	/**
	 * Holds the most recently started load so onDestroy can cancel it.
	 */
	private DeviceListTask mDeviceTask;
	private ZaldaNiaMobileApplication mApp;

	/**
	 * Creates a new monitor fragment with the given value stored in its
	 * arguments under "VALUE".
	 * 
	 * @param value
	 * @return fragment
	 */
	public static Fragment newInstance(int value) {
		Fragment fragment = new MonitorFragment();
		Bundle args = new Bundle();
		args.putInt("VALUE", value);
		Logger.v(CNAME,"newInstance() value : " + value);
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
		
		Logger.v(CNAME,"onCreateView()");
		
		View rootView = null;

		// Without a container the fragment has no UI, so no views, listeners or refresh handler
		// are set up.
		if (container == null) {
			return null;
		} else {

			rootView = inflater.inflate(R.layout.fr_monitor, container, false);
			mApp = new ZaldaNiaMobileApplication();
			mApp.setUpDiskCache();
			// Get all the components we will be interacting with from the id's
			// in the correct xml layout file
			mOnlineDevicesEntireView = (LinearLayout) rootView
					.findViewById(R.id.running_entire_view);
			mOfflineDevicesEntireView = (LinearLayout) rootView
					.findViewById(R.id.offline_entire_view);
			mOnlineDevicesView = (ListView) rootView
					.findViewById(R.id.list_running);
			mOfflineDevicesView = (ListView) rootView
					.findViewById(R.id.list_offline);
			mPullRefreshScrollView = (PullToRefreshScrollView) rootView
					.findViewById(R.id.pull_refresh_scrollview);
			mPullRefreshScrollView
					.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
						@Override
						public void onRefresh(
								PullToRefreshBase<ScrollView> refreshView) {
							// A pull reloads without the dialog; the pull indicator is then ended
							// by loadDevice when offline or by onPostExecute.
							loadDevice(false);
						}
					});
			mScrollView = mPullRefreshScrollView.getRefreshableView();

			mOnlineDevicesView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int pos, long id) {

							// Rows hold DeviceVO objects from the device list, so the cast matches
							// what the adapters were built with.
							DeviceVO dv = (DeviceVO) parent.getAdapter()
									.getItem(pos);

							final int deviceId = dv.deviceId;
							final int userId = dv.currentUserId;
							final String deviceName = dv.name;
							boolean headless = dv.headless;
							// A non-headless online device gets every user allowed on it. A
							// headless one gets only the user currently logged on.
							if (!headless) {
								final Intent i = new Intent(ctx(),
										DeviceHistoryActivity.class);
								Bundle b = new Bundle();
								b.putString("HISTORY_DEVICE_ID",
										Integer.toString(deviceId));
								b.putString("HISTORY_USER_ID",
										Integer.toString(userId));
								b.putBoolean("HISTORY_ONILNE", true);
								b.putBoolean("HISTORY_HEADLESS", false);
								b.putString("HISTORY_DEVICE_NAME", deviceName);
								ArrayList<UserVO> userVOList = new ArrayList<UserVO>();
								// These ids come from the allowed-user table that onPostExecute
								// rebuilds on each successful load.
								List<Integer> userIdList = ZaldaNiaMobileApplication
										.getDBInstance(ctx())
										.getAllowedUsersByDevice(deviceId);
								// Each id is resolved separately against the local user table, so
								// the list keeps the allowed-user order.
								for (Integer itemUserId : userIdList) {
									userVOList
											.add(ZaldaNiaMobileApplication
													.getDBInstance(ctx())
													.getUser(itemUserId));
								}

								b.putSerializable("HISTORY_USER_VO_LIST", userVOList);
								Logger.d(CNAME, "deviceId = " + deviceId
										+ "userId = " + userId + "deviceName="
										+ deviceName + "userVOList="
										+ userVOList);
								i.putExtras(b);
								startActivity(i);
							} else {
								final Intent i = new Intent(ctx(),
										DeviceHistoryActivity.class);
								Bundle b = new Bundle();
								b.putString("HISTORY_DEVICE_ID",
										Integer.toString(deviceId));
								b.putString("HISTORY_USER_ID",
										Integer.toString(userId));
								b.putBoolean("HISTORY_ONILNE", true);
								b.putBoolean("HISTORY_HEADLESS", true);
								b.putString("HISTORY_DEVICE_NAME", deviceName);

								ArrayList<UserVO> userVOList = new ArrayList<UserVO>();
								if(Constants.DEBUG){
								Logger.d(CNAME, "Current User Id for Headless "
										+ userId);
								}
								// The current user id here was filled in by doInBackground from
								// the server, and is 0 when nobody was logged on.
								userVOList.add(ZaldaNiaMobileApplication
										.getDBInstance(ctx()).getUser(userId));

								b.putSerializable("HISTORY_USER_VO_LIST", userVOList);
								Logger.d(CNAME, "deviceId = " + deviceId
										+ "userId = " + userId + "deviceName="
										+ deviceName + "userVOList="
										+ userVOList);
								i.putExtras(b);
								startActivity(i);
							}
						}
					});

			mOfflineDevicesView
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int pos, long id) {
							DeviceVO dv = (DeviceVO) parent.getAdapter()
									.getItem(pos);
							final int deviceId = dv.deviceId;
							final String deviceName = dv.name;
							boolean headless = dv.headless;
							final Intent i = new Intent(ctx(),
									DeviceHistoryActivity.class);
							Bundle b = new Bundle();
							b.putString("HISTORY_DEVICE_ID",
									Integer.toString(deviceId));
							// Offline devices have no current user, so "0" is sent as the user id,
							// and the device's own headless flag is passed through.
							b.putString("HISTORY_USER_ID", "0");
							b.putBoolean("HISTORY_ONILNE", false);
							b.putBoolean("HISTORY_HEADLESS", headless);
							b.putString("HISTORY_DEVICE_NAME", deviceName);
							ArrayList<UserVO> userVOList = new ArrayList<UserVO>();
							// Unlike the headless online case, offline devices always get their
							// full allowed-user list.
							List<Integer> userIdList = ZaldaNiaMobileApplication
									.getDBInstance(ctx()).getAllowedUsersByDevice(deviceId);
							for (Integer userId : userIdList) {
								userVOList.add(ZaldaNiaMobileApplication
										.getDBInstance(ctx()).getUser(userId));
							}

							b.putSerializable("HISTORY_USER_VO_LIST", userVOList);
							i.putExtras(b);
							startActivity(i);
						}
					});
		}

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The first load runs only once the activity exists, because the task needs getActivity()
		// for its context, dialog and database.
		loadDevice(true);
	}

	public Context ctx() {
		return getActivity();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		// The load's dialog belongs to this activity's window, so it goes with the fragment.
		if (mDeviceTask != null) {
			// Cancelling with interruption stops the background work, and AsyncTask then skips
			// onPostExecute, so no views or database writes follow destruction.
			mDeviceTask.cancel(true);
		}
		if (mDeviceProgressDialog != null && mDeviceProgressDialog.isShowing()) {
			mDeviceProgressDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Loads the device list in the background.
	 *
	 * @param pd true to show a progress dialog, false when triggered by
	 *           pull-to-refresh
	 */
	private void loadDevice(boolean pd) {

		// With no network no task is started. A pull-to-refresh must therefore end its indicator
		// here, since nothing else would.
		if (!NetworkUtil.isAvailable(ctx())) {
			ToastFactory.showShort(ctx(), getString(R.string.err_network));
			if (!pd) {
				mPullRefreshScrollView.onRefreshComplete();
			}
		} else {
			this.mDeviceTask = new DeviceListTask(ctx(), pd);
			// Uses the thread-pool executor rather than the default serial one; the empty-string
			// argument is never read by doInBackground.
			mDeviceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
		}

	}

	/**
	 * An Async Task class to handle device Loading
	 *
	 */
	private class DeviceListTask extends AsyncTask<String, Integer, List<DeviceVO>> {
		/**
		 * Server results are kept in fields so onPostExecute can write them to the database after
		 * the background step returns.
		 */
		private List<DeviceVO> devices;
		private List<UserVO> users;
		private final String TNAME = DeviceListTask.class.getSimpleName();
		/**
		 * Both update flags are set in doInBackground and read in onPostExecute. AsyncTask orders
		 * those two calls, so the values are visible on the UI thread.
		 */
		private boolean deviceUpdate = false;
		private boolean userUpdate = false;
		private Context c;
		/**
		 * True for the dialog-driven first load, false for pull-to-refresh; it decides which
		 * loading indicator onPostExecute ends.
		 */
		private boolean bProgressDialog;

		public DeviceListTask(Context c, boolean bProgressDialog) {
			this.c = c;
			this.bProgressDialog = bProgressDialog;
		}

		@Override
		public void onPreExecute() {

			try {
				// Any failure building or showing the dialog is swallowed, so the load still runs
				// without it.
				if (bProgressDialog) {
					mDeviceProgressDialog = ProgressDialogFactory
							.create(ctx(), "",
									getString(R.string.load_default), false);
					if (mDeviceProgressDialog != null) {
						mDeviceProgressDialog.show();
					}
				}

			} catch (Exception e) {
				if (Constants.DEBUG) {
					Logger.e(TNAME, ExceptionUtil.exception(e));
				}
			}
		}

		@Override
		protected List<DeviceVO> doInBackground(String... params) {
			try {

				users = UserService.newInstance().getUserListAdmin(ctx(),
						30000);
				// A null server list fails the whole load before any comparison, leaving the
				// stored users untouched.
				if (users == null) {
					return null;
				}
				// check the user list to identify if we need full refresh of
				// user/alloweduser

				List<UserVO> storedUsers = ZaldaNiaMobileApplication.getDBInstance(ctx())
						.getAllUsers();
				int storedUserCount;
				if (storedUsers == null) {
					storedUserCount = 0;
				} else {
					storedUserCount = storedUsers.size();
				}

				// A count mismatch forces a full user rewrite without comparing. For example, 3
				// server users against 2 stored ones sets the flag at once. Otherwise both lists
				// are sorted by natural order and compared by userId position by position, and the
				// first difference sets the flag.
				if (users == null || storedUserCount != users.size()) {
					userUpdate = true;
				} else {
					Collections.sort(users);
					Collections.sort(storedUsers);

					for (int i = 0; i < users.size() && i < storedUsers.size(); i++) {
						if (users.get(i).userId != storedUsers.get(i).userId) {
							userUpdate = true;
							break;
						}
					}
				}
				devices = DeviceService.newInstance().getDeviceListAdmin(ctx(),
						30000);
				if (devices == null) {
					return null;
				}
				List<DeviceVO> storedDevices = ZaldaNiaMobileApplication.getDBInstance(ctx())
						.getAllDevices();
				int storedDeviceCount;
				if (storedDevices == null) {
					storedDeviceCount = 0;
				} else {
					storedDeviceCount = storedDevices.size();
				}
				// Same decision as for users, applied to deviceId. When the flag stays false, the
				// device table is kept as is.
				if (devices == null || storedDeviceCount != devices.size()) {
					deviceUpdate = true;
				} else {
					Collections.sort(devices);
					Collections.sort(storedDevices);
					for (int i = 0; i < devices.size() && i < storedDevices.size(); i++) {
						if (devices.get(i).deviceId != storedDevices.get(i).deviceId) {
							deviceUpdate = true;
							break;
						}
					}
				}

				List<Integer> restrictedDevices;
				List<Integer> deviceIds = new ArrayList<Integer>();
				// Every device costs at least one extra server call, for allowed users. An online
				// device costs one or two more.
				for (DeviceVO d : devices) {
					// Collect the ids to check for time restrictions
					deviceIds.add(d.deviceId);
					if (d.online) {
						d.currentUserId = UserService.newInstance()
								.getCurrentUserLoggedOnDevice(
										c,
										Integer.toString(d.deviceId),
										30000);

						// A current user id of 0 means nobody is logged on, so any last activity
						// is cleared. When the activity fetch returns null, the previous
						// lastActivity value is left unchanged.
						if (d.currentUserId == 0) {
							d.lastActivity = null;
						} else {
							ActivityVO a = (ActivityVO) UserService
									.newInstance()
									.getLastActivitiesOfUser(
											c,
											Integer.toString(d.currentUserId),
											Integer.toString(d.deviceId),
											false,
											30000);
							if (a != null) {
								d.lastActivity = a;
							}
						}
					}

					// Fetched for offline devices too, because onPostExecute rebuilds the
					// allowed-user table for every device.
					d.allowedUsers = DeviceService
							.newInstance()
							.getAllowedUserforDevice(ctx(),
									Integer.toString(d.deviceId),
									30000);
					// As for the user list, a missing allowed-user list fails the whole load, so
					// the stored allowed users are kept as they were.
					if (d.allowedUsers == null) {
						return null;
					}

				}
				restrictedDevices = DeviceService.newInstance()
						.checkDeviceTimeRestriction(ctx(), deviceIds, 30000);
				
				// A failed restriction check still returns the device list, with no device marked
				// as restricted.
				if (restrictedDevices == null) {
					return devices;

				}
				for (Integer i : restrictedDevices) {
					for (DeviceVO d : devices) {
						// The Integer is unboxed and compared with the int id numerically. Each
						// device whose id is in the restricted list gets restrictions set.
						if (i == d.deviceId) {
							d.restrictions = true;
						}
					}
				}
				return devices;

			} catch (Exception e) {
				if (Constants.DEBUG) {
					Logger.e(TNAME, ExceptionUtil.exception(e));
				}
			}
			// Any exception ends up here as null, which onPostExecute handles the same as a failed
			// load.
			return null;
		}

		@Override
		protected void onPostExecute(List<DeviceVO> result) {

			if (Constants.DEBUG) {
				Logger.d(TNAME, "result=" + result);
			}
			// Ends only the indicator this task started: the dialog for the first load, the pull
			// animation for a refresh.
			if (bProgressDialog) {
				if (mDeviceProgressDialog != null
						&& mDeviceProgressDialog.isShowing()) {
					mDeviceProgressDialog.dismiss();
				}
			} else {
				mPullRefreshScrollView.onRefreshComplete();
			}

			try {
				// Null and empty results are treated alike. Both sections are hidden, the toast is
				// shown, and the database is not touched.
				if (result == null || result.size() == 0) {
					ToastFactory.showLong(ctx(),
							ctx().getString(R.string.err_no_device_network_fail));
					mOnlineDevicesEntireView.setVisibility(View.GONE);
					mOfflineDevicesEntireView.setVisibility(View.GONE);

					return;
				}
				// update user DB
				if (userUpdate) {
					Logger.i(TNAME, "User full update");
					// The full user update clears the table and refills it from the server list,
					// so stale users do not survive.
					ZaldaNiaMobileApplication.getDBInstance(ctx()).deleteAllUsers();
					if (users != null && users.size() != 0) {
						for (UserVO u : users) {
							Logger.v(CNAME, "Inserting UserVO : "
									+ u.toString());
							ZaldaNiaMobileApplication.getDBInstance(ctx()).createUser(u);
						}
					}
				}

				List<DeviceVO> online = new ArrayList<DeviceVO>();
				List<DeviceVO> offline = new ArrayList<DeviceVO>();
				// First delete all the devices
				if (deviceUpdate) {
					// The device table is rewritten only when the set of device ids changed. The
					// allowed-user table below is rebuilt on every successful load.
					ZaldaNiaMobileApplication.getDBInstance(ctx()).deleteAllDevices();
				}

				ZaldaNiaMobileApplication.getDBInstance(ctx())
						.deleteAllAllowedUsers();

				for (DeviceVO d : result) {

					if (d.online) {
						online.add(d);
					} else {
						offline.add(d);
					}
					if (Constants.DEBUG) {
						Logger.v(CNAME, "Inserting DeviceVO : " + d.toString());
					}
					if (deviceUpdate) {
						ZaldaNiaMobileApplication.getDBInstance(ctx())
								.createDevice(d);
					}
					// Update the allowed users from the list.
					for (UserVO u : d.allowedUsers) {
						ZaldaNiaMobileApplication.getDBInstance(ctx())
								.createAllowedUser(d.deviceId, u.userId);
					}
				}

				if (online.size() == 0) {
					mOnlineDevicesEntireView.setVisibility(View.GONE);
				} else {
					mOnlineDevicesEntireView.setVisibility(View.VISIBLE);
					// Sorted by DeviceVO natural order before the adapter is built, so display
					// order does not depend on server order.
					Collections.sort(online);
					// The cast holds because online was created as an ArrayList above; the same
					// holds for offline.
					mOnlineAdapter = new OnlineDeviceListAdapter(ctx(),
							(ArrayList<DeviceVO>) online);

					mOnlineDevicesView.setAdapter(mOnlineAdapter);
				}

				if (offline.size() == 0) {
					mOfflineDevicesEntireView.setVisibility(View.GONE);
				} else {
					mOfflineDevicesEntireView.setVisibility(View.VISIBLE);
					Collections.sort(offline);
					mOfflineAdapter = new OfflineDeviceListAdapter(ctx(),
							(ArrayList<DeviceVO>) offline);
					mOfflineDevicesView.setAdapter(mOfflineAdapter);

				}
			} catch (Exception e) {
				if (Constants.DEBUG) {
					Logger.e(TNAME, ExceptionUtil.exception(e));
				}
			}
		}
	}

}
