/*
 * Shows the apps for one chosen device and user, split into a local tab and a web tab, with
 * pull-to-refresh. On first creation it picks a device from preferences or the stored device list
 * and works out which users may use that device. It then takes the last user from preferences or
 * asks the server which user is logged on; after a recreate it restores both ids from the saved
 * state instead. Picking a device or user, pulling the list, or a refresh call from the
 * application starts three background requests that share one counter and one progress dialog.
 * When the last of them finishes, the fragment puts a new AppsListFragment for the current tab
 * into the list frame, built from the three stored lists.
 */
package com.zaldania.mobile.fr;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.makeramen.segmented.SegmentedRadioGroup;
import com.zaldania.mobile.ZaldaNiaMobileApplication;
import com.zaldania.mobile.R;
import com.zaldania.mobile.WebAppCenterViewActivity;
import com.zaldania.mobile.adapter.DeviceSpinnerListAdapter;
import com.zaldania.mobile.adapter.UserNameSpinnerListAdapter;
import com.zaldania.mobile.common.AppTypes;
import com.zaldania.mobile.common.Constants;
import com.zaldania.mobile.common.wz.ProgressDialogFactory;
import com.zaldania.mobile.common.wz.ToastFactory;
import com.zaldania.mobile.dialog.fr.CustomWebAppDialogFragment;
import com.zaldania.mobile.listener.OnRefreshAppsListListener;
import com.zaldania.mobile.logic.AppService;
import com.zaldania.mobile.logic.AuthService;
import com.zaldania.mobile.logic.UserService;
import com.zaldania.mobile.util.ExceptionUtil;
import com.zaldania.mobile.util.Logger;
import com.zaldania.mobile.util.NetworkUtil;
import com.zaldania.mobile.util.PrefsUtil;
import com.zaldania.mobile.util.StringUtil;
import com.zaldania.mobile.vo.AppsAppInfoVO;
import com.zaldania.mobile.vo.AppsAppVO;
import com.zaldania.mobile.vo.DeviceVO;
import com.zaldania.mobile.vo.UserVO;

import java.util.ArrayList;
import java.util.List;

public class AppsFragment extends Fragment implements OnRefreshAppsListListener {

	static final String CNAME = AppsFragment.class.getSimpleName();
	/**
	 * Bundle keys under which onSaveInstanceState stores the chosen ids and onActivityCreated
	 * reads them back.
	 */
	private static final String DEVICE_ID = "APPS_DEVICE_ID";
	private static final String USER_ID = "APPS_USER_ID";

	// Device, User
	private PullToRefreshScrollView mPullRefreshScrollView;
	private ScrollView mScrollView;
	private Spinner mDeviceSpinner;
	private DeviceSpinnerListAdapter mDeviceSpinnerAdapter;

	private Spinner mUserSpinner;
	private UserNameSpinnerListAdapter mUserSpinnerAdapter;

	private ImageView mHeadlessImageView;

	// App Types
	private SegmentedRadioGroup mSegmentedGroupAppType;

	// Web App Center
	private LinearLayout mWebAppCenterView;
	private Button mWebAppCenter;
	private ImageButton mCustomWebApp;

	// Apps
	private FrameLayout mAppListFrameLayout;
	private Fragment mAppsListFragment;

	private ProgressDialog mProgressBar;
	/**
	 * This counts this fragment's list tasks that have started but not yet finished. Each task
	 * adds one in onPreExecute and removes one in onPostExecute, both on
	 * the main thread. The first task of a round (count 1) shows the dialog, and the last to
	 * finish (count 0) dismisses it and ends the pull gesture, then rebuilds the list.
	 */
	private int mCountDownLatch = 0;

	/**
	 * Both lists are replaced from the database in onActivityCreated; if either comes back null,
	 * setup stops there and no spinner is built.
	 */
	private List<DeviceVO> mDevices = new ArrayList<DeviceVO>();
	private List<UserVO> mUsers = new ArrayList<UserVO>();

	/**
	 * Ids are kept as decimal strings; initializeUser passes mDeviceId to Integer.parseInt, so it
	 * must hold a number by then.
	 */
	private String mDeviceId;
	private String mUserId;

	/**
	 * Tab shown in the list frame. Each task rebuild calls addAppList with it, so a reload keeps
	 * the tab the user had picked.
	 */
	private AppTypes mType = AppTypes.LOCAL_APP;

	/**
	 * Users offered for the current device. It is refilled each time a device is picked, and
	 * CurrentUserTask reads it when no user is logged on.
	 */
	private List<UserVO> mAllowedUsers = new ArrayList<UserVO>();

	/**
	 * Latest results of the three list tasks. A failed request leaves the previous list in place,
	 * so these start as null and can stay null.
	 */
	public List<AppsAppInfoVO> mCurrentAppsList = null;
	public List<AppsAppVO> mAdminAppsList = null;
	public List<AppsAppVO> mAllAppsList = null; // Web App

	/**
	 * Only the most recent task of each kind is held here; starting a new round replaces these
	 * references.
	 */
	private CurrentUserAppsListTask mCurrentUserAppsListTask;
	private AvailableAdminAppsListTask mAvailableAdminAppsListTask;
	private AvailableAllAppsListTask mAvailableWebAppsListTask;
	private CurrentUserTask mCurrentUserTask;

	/**
	 * Create a new instance of AppsFragment, providing "value" as an argument.
	 */
	public static AppsFragment newInstance(int value) {
		// The value is stored in the arguments under "VALUE" so it survives the framework
		// recreating the fragment.
		AppsFragment f = new AppsFragment();

		// Supply index input as an argument.
		Bundle args = new Bundle();
		args.putInt("VALUE", value);
		Logger.v(CNAME, "newInstance() value : " + value);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		// Paired with the unregister call in onDestroy, so the application stops calling onRefresh
		// on this fragment once it is destroyed.
		ZaldaNiaMobileApplication.registerRefreshAppsListListener(this);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup parent, final Bundle bundle) {
		Log.v(CNAME, "onCreateView()");
		View view = null;
		// With no parent container the fragment builds no view at all and returns null.
		if (parent == null) {
			return view;
		}
		view = inflater.inflate(R.layout.fr_apps, parent, false);

		// device, user
		mPullRefreshScrollView = (PullToRefreshScrollView) view.findViewById(R.id.pull_refresh_scrollview);
		mDeviceSpinner = (Spinner) view.findViewById(R.id.device_spinner);
		mUserSpinner = (Spinner) view.findViewById(R.id.user_spinner);
		mHeadlessImageView = (ImageView) view.findViewById(R.id.headless_image);

		mSegmentedGroupAppType = (SegmentedRadioGroup) view.findViewById(R.id.segment_text);

		// Web App Center
		mWebAppCenterView = (LinearLayout) view.findViewById(R.id.web_center_view);
		mWebAppCenter = (Button) view.findViewById(R.id.button_webapp_center);
		mCustomWebApp = (ImageButton) view.findViewById(R.id.button_custom_webapp);

		// apps
		mAppListFrameLayout = (FrameLayout) view.findViewById(R.id.apps_list_frame);

		// A pull reloads with pd false: no dialog is shown, and the pull indicator is ended by the
		// task that finishes last.
		mPullRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				updateAppsData(false);

				Logger.d(CNAME, "onRefresh()");
			}
		});

		mScrollView = mPullRefreshScrollView.getRefreshableView();

		// Switching tabs only rebuilds the list from the lists already stored and makes no network
		// request. The web center bar is visible only on the web tab, and any other checked id is
		// ignored.
		mSegmentedGroupAppType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.button_android) {
					Logger.i(CNAME, "button local app");
					mWebAppCenterView.setVisibility(View.GONE);
					addAppList(AppTypes.LOCAL_APP);
				} else if (checkedId == R.id.button_web) {
					Logger.i(CNAME, "button web app");
					mWebAppCenterView.setVisibility(View.VISIBLE);
					addAppList(AppTypes.WEB_APP);
				} else {
					Logger.d(CNAME, "button error");
					return;
				}
			}
		});

		mWebAppCenter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Logger.d(CNAME, "Web App Center");

				Intent intent = new Intent(ctx(), WebAppCenterViewActivity.class);
				Bundle b = new Bundle();

				// The URL is the auth server base plus "/wac/index.html?t=" and the current
				// session id, passed to the activity in the "WEBAPP_URL" extra.
				String fullUrl = Constants.authServerUrl(ctx(), true);
				String token = AuthService.sessionId;
				String subUrl = String.format("/wac/index.html?t=%s", token);

				// the session token is kept out of the log
				if (Constants.DEBUG) Logger.d(CNAME, "full.url=" + fullUrl + "/wac/index.html?t=***");

				fullUrl += subUrl;

				b.putString("WEBAPP_URL", fullUrl);

				intent.putExtras(b);

				startActivity(intent);
			}
		});

		mCustomWebApp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Logger.d(CNAME, "Custeom Web App");

				// Any dialog already shown under the same tag is removed in the same transaction,
				// so only one copy stays on screen. The back stack entry lets the back key undo
				// the transaction.
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				Fragment prev = getFragmentManager().findFragmentByTag("custome_webapp_dialog_fragment");
				if (prev != null) {
					ft.remove(prev);
				}
				ft.addToBackStack(null);

				final String tag = "custome_webapp_dialog_fragment";
				// Create and show the dialog.
				CustomWebAppDialogFragment c = (CustomWebAppDialogFragment) CustomWebAppDialogFragment.newInstance(0);
				c.show(ft, tag);
			}
		});

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Log.v("AppsFragment savedInstanceState", (savedInstanceState == null) ? "true" : "false");

		// Runs after onCreateView, so the views exist before the spinners are filled.
		mDevices = ZaldaNiaMobileApplication.getDBInstance(ctx()).getAllDevices();
		mUsers = ZaldaNiaMobileApplication.getDBInstance(ctx()).getAllUsers();

		if (mDevices == null || mUsers == null) {
			return;
		}

		// A saved state means a recreate: the ids come back as they were and no server request is
		// made, while first creation has to choose them.
		if (savedInstanceState != null) {
			Logger.i(CNAME, "Using saved Instance State");

			// Restore last state
			mDeviceId = savedInstanceState.getString(DEVICE_ID);
			mUserId = savedInstanceState.getString(USER_ID);
			Logger.i(CNAME, "Device Id, User Id : " + mDeviceId + ", " + mUserId);
			// mAllowedUsers is not filled on this path; the device spinner's selection listener
			// rebuilds it when the spinner reports its selection.
			initializeSpinner();
		} else {
			Logger.i(CNAME, "Using one of criteria");
			// When no device can be chosen, nothing further is set up and the user spinner stays
			// empty.
			boolean bSuccess = initializeDevice();

			// check if we have at least one device
			if (bSuccess) {
				initializeUser();
			} else {
				Logger.e(CNAME, "Device Id is null");
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save the current device & user settings in case we have to recreate the activity

		outState.putString(DEVICE_ID, mDeviceId);
		outState.putString(USER_ID, mUserId);
	}

	@Override
	public void onDestroy() {
		ZaldaNiaMobileApplication.unregisterRefreshAppsListListener(this);
		super.onDestroy();
	}

	@Override
	public void onRefresh() {
		updateAppsData(true);
	}

	public Context ctx() {
		// This is the host activity, so it is null while the fragment is not attached.
		return getActivity();
	}

	/**
	 * Chooses the starting device in order: the last device id saved in preferences, then an
	 * online device, then the last device in the list. Returns false only when the saved id is
	 * empty and the device list is empty.
	 */
	private boolean initializeDevice() {
		boolean result = true;

		String deviceId = PrefsUtil.getString(ctx(), "zaldania_last_deviceid");

		// Use one of criteria
		// First Point : Last Device Id which I was using
		// Second Point : The device currently online
		// Third Point : use the latest one of devices.
		if (!StringUtil.isEmpty(deviceId)) {
			// First Point
			mDeviceId = deviceId;

			Logger.i(CNAME, "Last Point matched : " + mDeviceId);

		} else {
			// latest valid device

			int size = mDevices.size();

			// Scans from the end of the list. The last entry is taken first as the fallback, and
			// the first online device met going backwards replaces it and stops the scan. Example:
			// devices A online, B offline, C offline gives C at i 2, then B is skipped, then A is
			// online at i 0, so A is chosen.
			for (int i = size - 1; i >= 0; i--) {
				DeviceVO device = mDevices.get(i);

				if (i == size - 1) {
					// third point
					mDeviceId = Integer.toString(device.deviceId);
				}

				if (device.online) {
					// second point
					mDeviceId = Integer.toString(device.deviceId);

					Logger.d(CNAME, "Second Point matched : " + mDeviceId);
					// The online flag is only written true here; when no device is online it keeps
					// whatever value it had, and CurrentUserTask writes it later.
					PrefsUtil.addBoolean(ctx(), "zaldania_last_online", true);
					break;
				}

			}

			if (mDeviceId != null) {
				// second or third point
				Logger.d(CNAME, "Second or Third Point matched : " + mDeviceId);
			} else {
				Logger.e(CNAME, "Device Id is null");
				result = false;
			}
		}

		return result;
	}

	/**
	 * A user is allowed when the database lists it for the device. A headless default user is
	 * allowed only on a headless device, while any other listed user is always allowed.
	 */
	private void initializeUser() {
		// Allowed Users
		List<Integer> allowedUserIdlist = ZaldaNiaMobileApplication.getDBInstance(ctx()).getAllowedUsersByDevice(Integer.parseInt(mDeviceId));

		DeviceVO device = ZaldaNiaMobileApplication.getDBInstance(ctx()).getDevice(Integer.parseInt(mDeviceId));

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

		String userId = PrefsUtil.getString(ctx(), "zaldania_last_userid");

		// With a saved user id the spinners are set up at once; otherwise the server is asked
		// first, and CurrentUserTask sets up the spinners only if its request succeeds.
		if (!StringUtil.isEmpty(userId)) {
			// Use last User Id which I was using
			mUserId = userId;

			Logger.d(CNAME, "User Id : " + mUserId);

			initializeSpinner();

		} else {
			// Ask to Server to the user currently logged in
			mCurrentUserTask = new CurrentUserTask(ctx(), mDeviceId);
			mCurrentUserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
		}
	}

	private void initializeSpinner() {
		// Device Spinner
		initializeDeviceSpinner();
	}

	/**
	 * Setting the adapter and selection leads the spinner to report a selection, and that listener
	 * is what fills the allowed users and starts the first load.
	 */
	private void initializeDeviceSpinner() {
		// Device Adapter
		mDeviceSpinnerAdapter = new DeviceSpinnerListAdapter(ctx(), mDevices);

		mDeviceSpinnerAdapter.setDropDownViewResource(R.layout.device_icon_list);

		mDeviceSpinner.setAdapter(mDeviceSpinnerAdapter);
		mDeviceSpinner.setSelection(getDeviceIndex(mDeviceSpinner, mDeviceId));
		mDeviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, final View view, int pos, long id) {
				// On selecting a spinner item
				DeviceVO item = (DeviceVO) parent.getItemAtPosition(pos);

				if (Constants.DEBUG) Logger.i(CNAME, "Device Info : " + item.toString());

				// The allowed list is rebuilt from scratch on every device pick, with the same
				// filter as initializeUser but using the picked item's headless flag.
				if (mAllowedUsers != null) {
					mAllowedUsers.clear();
				}

				mDeviceId = Integer.toString(item.deviceId);

				// Allowed Users
				List<Integer> allowedUserIdlist = ZaldaNiaMobileApplication.getDBInstance(ctx()).getAllowedUsersByDevice(item.deviceId);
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

				// On a headless device the user is the last allowed headless default user; when
				// there is none, mUserId keeps its previous value.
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
					// For other devices the first allowed user is the default, replaced by the
					// saved last user id when that id is in the list. Example: allowed ids 5, 7, 9
					// with saved "7" gives "7", and with saved "3" gives "5". When the list is
					// empty, mUserId keeps its previous value.
					if (mAllowedUsers != null && !mAllowedUsers.isEmpty()) {
						// first point;
						mUserId = Integer.toString(mAllowedUsers.get(0).userId);

						String userId = PrefsUtil.getString(ctx(), "zaldania_last_userid");

						// second point
						for (UserVO u : mAllowedUsers) {
							Logger.d(CNAME, "User : " + u.toString());
							if (Integer.toString(u.userId).equals(userId)) {
								mUserId = userId;
								break;
							}
						}
					}
				}

				// A headless device hides the user spinner and loads at once; otherwise loading
				// waits for the user spinner's selection.
				if (item.headless) {
					initializeHeadless();
				} else {
					initializeUserSpinner();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				Logger.i(CNAME, "onNothingSelected()");
			}
		});
	}

	private void initializeHeadless() {
		Logger.d(CNAME, "initializeHeadless()");

		mUserSpinner.setVisibility(View.GONE);
		mHeadlessImageView.setVisibility(View.VISIBLE);

		// update local apps
		updateAppsData(true);
	}

	private void initializeUserSpinner() {
		mUserSpinner.setVisibility(View.VISIBLE);
		mHeadlessImageView.setVisibility(View.GONE);

		// The last online flag is passed to the adapter together with the chosen user id.
		boolean bOnline = PrefsUtil.getBoolean(ctx(), "zaldania_last_online");

		// User Adapter
		mUserSpinnerAdapter = new UserNameSpinnerListAdapter(ctx(), mAllowedUsers, mUserId, bOnline);

		mUserSpinnerAdapter.setDropDownViewResource(R.layout.allowed_user_name_list);

		mUserSpinner.setAdapter(mUserSpinnerAdapter);
		mUserSpinner.setSelection(getUserIndex(mUserSpinner, mUserId));
		// Each reported selection, including the one after setup, stores the user id in
		// preferences and reloads with the dialog.
		mUserSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, final View view, int pos, long id) {
				// On selecting a spinner item
				UserVO item = (UserVO) parent.getItemAtPosition(pos);

				if (Constants.DEBUG) Logger.d(CNAME, item.toString());

				mUserId = Integer.toString(item.userId);

				PrefsUtil.addString(ctx(), "zaldania_last_userid", mUserId);

				updateAppsData(true);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				Logger.i(CNAME, "onNothingSelected()");
			}
		});
	}

	/**
	 * Returns the position of the last item whose id matches, or 0 when nothing matches or the id
	 * is null, so the first device is selected by default.
	 */
	private int getDeviceIndex(Spinner spinner, String deviceId) {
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
	 * Same matching as getDeviceIndex, over the user spinner: last match wins, and 0 is returned
	 * when nothing matches.
	 */
	private int getUserIndex(Spinner spinner, String userId) {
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
	 * pd chooses the progress indicator: true shows the dialog, false means the pull gesture is
	 * already showing its own. With no network only a toast is shown, and a pull is ended here
	 * because no task will end it.
	 */
	private void updateAppsData(boolean pd) {
		// check network
		if (!NetworkUtil.isAvailable(ctx())) {
			ToastFactory.showShort(ctx(), getString(R.string.err_network));

			if (!pd) {
				mPullRefreshScrollView.onRefreshComplete();
			}
		} else {
			// All three executeOnExecutor calls run onPreExecute at once on the main thread, so
			// the counter reaches 3 before any task can finish. The tasks run in parallel on the
			// thread pool.
			mCurrentUserAppsListTask = new CurrentUserAppsListTask(ctx(), mDeviceId, mUserId, pd);
			mCurrentUserAppsListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");

			// Local Apps
			mAvailableAdminAppsListTask = new AvailableAdminAppsListTask(ctx(), mDeviceId, pd);
			mAvailableAdminAppsListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");

			// Web App
			mAvailableWebAppsListTask = new AvailableAllAppsListTask(ctx(), pd);
			mAvailableWebAppsListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
		}
	}

	/**
	 * The lists are handed over as they are now, including any that are still null.
	 */
	private void addAppList(AppTypes type) {
		mType = type;

		if (mType == AppTypes.LOCAL_APP) {
			mAppsListFragment = AppsListFragment
					.newInstance(mDeviceId, mUserId, "LOCAL", (ArrayList<AppsAppInfoVO>) mCurrentAppsList, (ArrayList<AppsAppVO>) mAdminAppsList, (ArrayList<AppsAppVO>) mAllAppsList);

			FragmentManager fragmentManager = getFragmentManager();
			// commitAllowingStateLoss lets the replace go through even when a task finishes after
			// the activity has saved its state, where a plain commit would throw.
			fragmentManager.beginTransaction().replace(R.id.apps_list_frame, mAppsListFragment).commitAllowingStateLoss();

		} else if (mType == AppTypes.WEB_APP) {
			mAppsListFragment = AppsListFragment
					.newInstance(mDeviceId, mUserId, "WEB", (ArrayList<AppsAppInfoVO>) mCurrentAppsList, (ArrayList<AppsAppVO>) mAdminAppsList, (ArrayList<AppsAppVO>) mAllAppsList);

			FragmentManager fragmentManager = getFragmentManager();
			fragmentManager.beginTransaction().replace(R.id.apps_list_frame, mAppsListFragment).commitAllowingStateLoss();

		} else {
			Logger.e(CNAME, "Something goes wrong!");
		}
	}

	// AsyncTask - CurrentUserAppsList
	public class CurrentUserAppsListTask extends AsyncTask<String, Integer, List<AppsAppInfoVO>> {
		/**
		 * TNAME is the log tag for this task's messages.
		 */
		private final String TNAME = CurrentUserAppsListTask.class.getSimpleName();

		private Context c;
		private String deviceId;
		private String userId;
		private boolean pd = false;

		public CurrentUserAppsListTask(Context c, String deviceId, String userId, boolean pd) {
			this.c = c;
			this.deviceId = deviceId;
			this.userId = userId;
			this.pd = pd;
		}

		@Override
		public void onPreExecute() {
			// Only the task that moves the counter from 0 to 1 can show the dialog, and only if
			// its own pd is true. In a round from updateAppsData that is always
			// CurrentUserAppsListTask. If a round starts while another is still running, no new
			// dialog appears and both rounds end together.
			mCountDownLatch++;

			if (mCountDownLatch == 1) {
				if (pd) {
					mProgressBar = ProgressDialogFactory.create(ctx(), "", getString(R.string.load_default), false);
					if (mProgressBar != null) {
						mProgressBar.show();
					}
				}
			}
		}

		@Override
		protected List<AppsAppInfoVO> doInBackground(String... params) {
			List<AppsAppInfoVO> result = null;
			try {
				// Any exception is caught and turned into a null result, and it is logged only in
				// debug builds.
				result = AppService.newInstance().getCurrentAppsForUser(c, deviceId, userId, 30000);
			} catch (Exception e) {
				if (Constants.DEBUG) Logger.e(TNAME, ExceptionUtil.exception(e));
			}
			return result;
		}

		@Override
		protected void onPostExecute(final List<AppsAppInfoVO> result) {
			if (Constants.DEBUG) Logger.d(TNAME, "result=" + result);

			// Example: a round starts at 3 and the finishing tasks bring the counter to 2, 1 and
			// 0; only the third dismisses the dialog, ends the pull and rebuilds. The dialog is
			// dismissed whatever this task's pd was.
			mCountDownLatch--;

			if (mCountDownLatch == 0) {
				// dismiss progress bar; a round may mix a dialog load and a pull, so both end here
				if (mProgressBar != null && mProgressBar.isShowing()) {
					mProgressBar.dismiss();
				}
				mPullRefreshScrollView.onRefreshComplete();
			}

			if (result == null) {
				Logger.e(this.TNAME, "CurrentUserAppsListTask Request failed");
			} else {
				// The old list object is emptied before the field is pointed at the new result.
				if (mCurrentAppsList != null) {
					mCurrentAppsList.clear();
				}

				mCurrentAppsList = result;
			}

			try {
				// Only the task that finishes last rebuilds the list, after the other two have
				// stored their results, even when its own request failed.
				if (mCountDownLatch == 0) {
					addAppList(mType);
				}

			} catch (Exception e) {
				if (Constants.DEBUG) Logger.e(this.TNAME, ExceptionUtil.exception(e));
			}

		}
	}

	// AsyncTask - AvailableAdminAppsList
	public class AvailableAdminAppsListTask extends AsyncTask<String, Integer, List<AppsAppVO>> {
		private final String TNAME = AvailableAdminAppsListTask.class.getSimpleName();

		private Context c;
		private String deviceId;
		private boolean pd = false;

		public AvailableAdminAppsListTask(Context c, String deviceId, boolean pd) {
			this.c = c;
			this.deviceId = deviceId;
			this.pd = pd;
		}

		@Override
		public void onPreExecute() {
			// Same counter rule as in CurrentUserAppsListTask; in a normal round this increment
			// takes the counter from 1 to 2, so it shows no dialog.
			mCountDownLatch++;

			if (mCountDownLatch == 1) {
				if (pd) {
					mProgressBar = ProgressDialogFactory.create(ctx(), "", getString(R.string.load_default), false);
					if (mProgressBar != null) {
						mProgressBar.show();
					}
				}
			}
		}

		@Override
		protected List<AppsAppVO> doInBackground(String... params) {
			List<AppsAppVO> result = null;
			try {
				// Fetches the admin apps for the device; failures become a null result as in the
				// other tasks.
				result = AppService.newInstance().getAvailableAdminAppsforDevice(c, deviceId, 30000);
			} catch (Exception e) {
				if (Constants.DEBUG) Logger.e(TNAME, ExceptionUtil.exception(e));
			}
			return result;
		}

		@Override
		protected void onPostExecute(final List<AppsAppVO> result) {
			if (Constants.DEBUG) Logger.d(TNAME, "result=" + result);

			// Whichever of the three tasks finishes last does the cleanup and the rebuild, so the
			// order in which they finish does not matter.
			mCountDownLatch--;

			if (mCountDownLatch == 0) {
				// dismiss progress bar; a round may mix a dialog load and a pull, so both end here
				if (mProgressBar != null && mProgressBar.isShowing()) {
					mProgressBar.dismiss();
				}
				mPullRefreshScrollView.onRefreshComplete();
			}

			// On failure the previous admin list is kept and the list is rebuilt with it.
			if (result == null) {
				Logger.e(this.TNAME, "AvailableLocalAppsListTask Request failed");
			} else {
				if (mAdminAppsList != null) {
					mAdminAppsList.clear();
				}

				mAdminAppsList = result;
			}

			try {
				if (mCountDownLatch == 0) {
					addAppList(mType);
				}

			} catch (Exception e) {
				if (Constants.DEBUG) Logger.e(this.TNAME, ExceptionUtil.exception(e));
			}

		}
	}

	// AsyncTask - AvailableAllAppsList
	public class AvailableAllAppsListTask extends AsyncTask<String, Integer, List<AppsAppVO>> {
		private final String TNAME = AvailableAllAppsListTask.class.getSimpleName();

		private Context c;
		private boolean pd = false;

		public AvailableAllAppsListTask(Context c, boolean pd) {
			this.c = c;
			this.pd = pd;
		}

		@Override
		public void onPreExecute() {
			// This task takes no device or user id, so its request is the same whichever device is
			// picked.
			mCountDownLatch++;

			if (mCountDownLatch == 1) {
				if (pd) {
					mProgressBar = ProgressDialogFactory.create(ctx(), "", getString(R.string.load_default), false);
					if (mProgressBar != null) {
						mProgressBar.show();
					}
				}
			}
		}

		@Override
		protected List<AppsAppVO> doInBackground(String... params) {
			List<AppsAppVO> result = null;
			try {
				// Fetches the list shown on the web tab; a failure becomes a null result.
				result = AppService.newInstance().getAvailableAllAppsforAdmin(c, 30000);
			} catch (Exception e) {
				if (Constants.DEBUG) Logger.e(TNAME, ExceptionUtil.exception(e));
			}
			return result;
		}

		@Override
		protected void onPostExecute(final List<AppsAppVO> result) {
			if (Constants.DEBUG) Logger.d(TNAME, "result=" + result);

			mCountDownLatch--;

			if (mCountDownLatch == 0) {
				// dismiss progress bar; a round may mix a dialog load and a pull, so both end here
				if (mProgressBar != null && mProgressBar.isShowing()) {
					mProgressBar.dismiss();
				}
				mPullRefreshScrollView.onRefreshComplete();
			}

			// On failure the previous web list is kept for the rebuild.
			if (result == null) {
				Logger.e(this.TNAME, "AvailableWebAppsListTask Request failed");
			} else {
				if (mAllAppsList != null) {
					mAllAppsList.clear();
				}

				mAllAppsList = result;
			}

			try {
				if (mCountDownLatch == 0) {
					addAppList(mType);
				}

			} catch (Exception e) {
				if (Constants.DEBUG) Logger.e(this.TNAME, ExceptionUtil.exception(e));
			}

		}
	}

	// AsyncTask - CurrentUser
	private class CurrentUserTask extends AsyncTask<String, Integer, Integer> {
		final String TNAME = CurrentUserTask.class.getSimpleName();

		private Context c;
		
		/**
		 * This copy of the device id hides the fragment field of the same name inside the task;
		 * the log line and the saved preference use this copy.
		 */
		private String mDeviceId;

		/**
		 * Always true as set, so this task always tries to show the dialog.
		 */
		private boolean bProgressDialog = true;

		public CurrentUserTask(Context c, String deviceId) {
			this.c = c;
			this.mDeviceId = deviceId;
		}

		@Override
		public void onPreExecute() {

			if (bProgressDialog) {
				mProgressBar = ProgressDialogFactory.create(ctx(), "", getString(R.string.load_default), false);
				if (mProgressBar != null) {
					mProgressBar.show();
				}
			}
		}

		@Override
		protected Integer doInBackground(String... params) {
			Integer result = null;

			try {
				result = UserService.newInstance().getCurrentUserLoggedOnDevice(c, mDeviceId, 30000);
			} catch (Exception e) {
				if (Constants.DEBUG) Logger.e(TNAME, ExceptionUtil.exception(e));
			}

			return result;
		}

		@Override
		protected void onPostExecute(final Integer result) {

			if (Constants.DEBUG) Logger.d(this.TNAME, "result=" + result);

			// dismiss progress bar
			if (mProgressBar != null && mProgressBar.isShowing()) {
				mProgressBar.dismiss();
			}

			// A null result only dismisses the dialog, so the spinners are not set up and no
			// preferences are written.
			if (result == null) {
				Logger.e(CNAME, "Current User Request failed");
			} else {

				try {
					// A result of 0 is treated as no user logged on: the last allowed user is
					// chosen, since the loop breaks on its first pass at index size minus 1. With
					// no allowed users, mUserId stays as it was, and the online flag is written
					// false.
					if (result == 0) {
						// Using the first point
						// select the latest one of users
						int size = mAllowedUsers.size();

						for (int i = size - 1; i >= 0; i -= 1) {
							UserVO u = mAllowedUsers.get(i);
							if (i == size - 1) {
								mUserId = Integer.toString(u.userId);
								break;
							}
						}

						PrefsUtil.addBoolean(ctx(), "zaldania_last_online", false);
					} else {
						// select the current user
						mUserId = Integer.toString(result);
						PrefsUtil.addBoolean(ctx(), "zaldania_last_online", true);
					}

					if (Constants.DEBUG) Logger.i(TNAME, "Device Id, User Id, Online : " + mDeviceId + ", " + mUserId);

					// Saving both ids means the next first creation takes the saved id branches in
					// initializeDevice and initializeUser and makes no server request.
					PrefsUtil.addString(ctx(), "zaldania_last_deviceid", mDeviceId);
					PrefsUtil.addString(ctx(), "zaldania_last_userid", mUserId);

					initializeSpinner();

				} catch (Exception e) {
					if (Constants.DEBUG) Logger.e(TNAME, ExceptionUtil.exception(e));
				}
			}
		}
	}
}
