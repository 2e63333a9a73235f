/*
 * Shows the settings screen for one device: its owner, a list of ordinary users with their access
 * to the device, and actions to add or remove users. onCreate fills these views from the local
 * database, then each resume or refresh starts a UserListTask that fetches users and the device's
 * allowed users from the server, rewrites the local user table and rebuilds the same views.
 * Removing users goes through a multi-choice dialog that starts a DeleteUserTask, which deletes on
 * the server, then locally, then notifies user-data observers. The running task is stored as the
 * NonConfigurationInstance so it can be kept across a configuration change and restored in
 * onCreate.
 */
package com.zaldania.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaldania.mobile.adapter.UserPermissionListAdapter;
import com.zaldania.mobile.common.Constants;
import com.zaldania.mobile.common.wz.ProgressDialogFactory;
import com.zaldania.mobile.common.wz.ToastFactory;
import com.zaldania.mobile.customview.UserListView;
import com.zaldania.mobile.listener.OnUserDataChangedListener;
import com.zaldania.mobile.logic.AuthService;
import com.zaldania.mobile.logic.DeviceService;
import com.zaldania.mobile.logic.UserService;
import com.zaldania.mobile.misc.ExtendedAsyncTask;
import com.zaldania.mobile.misc.NonConfigurationInstance;
import com.zaldania.mobile.util.ExceptionUtil;
import com.zaldania.mobile.util.ListViewUtil;
import com.zaldania.mobile.util.Logger;
import com.zaldania.mobile.vo.UserVO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registered as a user-data listener from onCreate until onDestroy; its onRefresh callback reloads
 * from the server without a progress dialog.
 */
public class DeviceSettingsActivity extends Activity implements OnUserDataChangedListener {

	private static final String CNAME = DeviceSettingsActivity.class.getSimpleName();
	private ViewGroup emptyView;
	private String mDeviceId;
	private String mDeviceName;
	

	/**
	 * Holds every non-headless user, owner included, in the order last loaded. It starts non-null
	 * and is cleared and refilled rather than replaced.
	 */
	private ArrayList<UserVO> users = new ArrayList<UserVO>();
	private UserListTask mUserTask;
	private NonConfigurationInstance mNonConfigurationInstance;
	/**
	 * Incremented in UserListTask.showProgressDialog and decremented in its onPostExecute, so
	 * overlapping reloads share one refresh spinner.
	 */
	private int runningTaskCount=0;
	private MenuItem refreshItem;
	/**
	 * Stays null when no allowed user is found locally; setUser treats null as an empty list.
	 * UserListTask replaces it from its background thread.
	 */
	private List<UserVO> allowedUserList;
	private UserPermissionListAdapter mPermissionAdapter;
	private TextView mDeviceOwnerView;
	private UserListView mUserList;
	private Menu optionsMenu;
	private ViewGroup mAddNewUser;
	private ViewGroup mDeleteUser;
	private DeleteUserTask mDeleteUserTask;
	private String logInUserId;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_device_settings);
		// Saved state is preferred over the launching intent; otherwise the intent must carry
		// DEVICE_ID and DEVICE_NAME extras.
		if(savedInstanceState!=null)
		{
			mDeviceId = savedInstanceState.getString("DEVICE_ID");
			mDeviceName = savedInstanceState.getString("DEVICE_NAME");
		}else
		{
			Bundle b = getIntent().getExtras();
			mDeviceId = b.getString("DEVICE_ID");
			mDeviceName = b.getString("DEVICE_NAME");
		}
    	logInUserId = AuthService.userId;
		if(Constants.DEBUG) Logger.d(CNAME, "Device ID : "+mDeviceId);
		if(Constants.DEBUG) Logger.d(CNAME, "Device Name : "+mDeviceName);
		if(Constants.DEBUG) Logger.d(CNAME, "User ID : "+logInUserId);
		setTitle(mDeviceName);
		mDeviceOwnerView = (TextView) findViewById(R.id.text_device_owner);
		mUserList = (UserListView) findViewById(R.id.list_user);
		mAddNewUser = (ViewGroup) findViewById(R.id.add_new_user);
		mDeleteUser = (ViewGroup) findViewById(R.id.delete_users);
		
		// DEVICE_ID is kept as a string but must parse as an int here, so a non-numeric id throws
		// NumberFormatException. Ids with no stored user are skipped.
		List<Integer> allowedUserIdList = ZaldaNiaMobileApplication.getDBInstance(ctx()).getAllowedUsersByDevice(Integer.parseInt(mDeviceId));
		for(Integer userId : allowedUserIdList)
		{
			UserVO u = ZaldaNiaMobileApplication.getDBInstance(ctx()).getUser(userId);
			if(u!=null) {
				if(allowedUserList==null) allowedUserList = new ArrayList<UserVO>();
				allowedUserList.add(u);
			}
		}
		// Headless default users are left out of users, so they never appear as owner or in either
		// list.
		List<UserVO> userList = ZaldaNiaMobileApplication.getDBInstance(ctx()).getAllUsers();
		for(UserVO u : userList)
			if(!u.headlessDefaultUser) {
				if(users==null) users = new ArrayList<UserVO>();
				users.add(u);
			}

		// Views are built from local data first, so the screen is filled before the server reload
		// started in onResume finishes.
		setDeviceOwner();
		setUser();
		setAddNewUser();
		setDeleteUsers();
		ZaldaNiaMobileApplication.registerUserDataChangedListener(this);
		// A task kept across a configuration change is reattached after the views exist.
		mNonConfigurationInstance = (NonConfigurationInstance)getLastNonConfigurationInstance();
		if(mNonConfigurationInstance!=null) mNonConfigurationInstance.restore(this);
		
	}
	
	@Override
    public Object onRetainNonConfigurationInstance() {
        Object retain = null;
        // Only an instance whose retain() returns true is passed on; otherwise nothing survives
        // the change.
        if(mNonConfigurationInstance!=null && mNonConfigurationInstance.retain()) retain = mNonConfigurationInstance;
        return retain;
    }
	
	public void setNonConfigurationInstance(NonConfigurationInstance instance)
	{
		mNonConfigurationInstance = instance;
	}

	@Override
	public void onSaveInstanceState (Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("DEVICE_ID", mDeviceId);
		outState.putString("DEVICE_NAME", mDeviceName);
	}

	@Override
	public void onDestroy() {
		ZaldaNiaMobileApplication.unregisterUserDataChangedListener(this);
		super.onDestroy();
	}


	@Override
	public void onResume() {
		Logger.d(CNAME, "onResume");
		// Runs on every resume, including the first one after onCreate.
		onRefresh();
		super.onResume();
	}

	@Override
	public void onRefresh() {
		Logger.d(CNAME, "onRefresh()");
		reloadInfo(false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		optionsMenu = menu;
		getMenuInflater().inflate(R.menu.device_settings_action_bar, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.item_refresh:
			reloadInfo(false);
			break;
		default:
			break;
		}
		return true;
	}
	
	private Context ctx() { return this; }
	
	private Activity activity() { return this; }
	
	/**
	 * The first superuser in users names the owner; if there is none, the label keeps its previous
	 * text.
	 */
	private void setDeviceOwner()
	{
		for(UserVO u : users) {
			if(u.bSuperUser) {
				mDeviceOwnerView.setText(u.firstName);
				break;
			}
		}
	}
	
	/**
	 * Superusers are filtered out of both lists, so the adapter sees only ordinary users. Called
	 * again after each successful reload, it builds a new adapter and then resizes the list to fit
	 * its rows.
	 */
	private void setUser()
	{
		
		ArrayList<UserVO> nonSuperUsers = new ArrayList<UserVO>();
		for(UserVO u : users) {
			if(!u.bSuperUser)
				nonSuperUsers.add(u);
		}
		ArrayList<UserVO> nonSuperAllowedUsers = new ArrayList<UserVO>();
		if(allowedUserList!=null) {
			for(UserVO u : allowedUserList) {
				if(!u.bSuperUser)
					nonSuperAllowedUsers.add(u);
			}
		}
		
		mPermissionAdapter = new UserPermissionListAdapter(activity(), ctx(), nonSuperUsers, nonSuperAllowedUsers, mDeviceId);
		emptyView = (ViewGroup) findViewById(R.id.empty_user_view);
		mUserList.setEmptyView(emptyView); 
		mUserList.setAdapter(mPermissionAdapter);
		ListViewUtil.setListViewHeightBasedOnChildren(mUserList);
	}
	
	
	private void setAddNewUser()
	{
		mAddNewUser.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the device id is passed on; the new screen does not get the device name.
				Intent i = new Intent(ctx(), AddNewUserActivity.class);
				Bundle b = new Bundle();
				b.putString("DEVICE_ID", mDeviceId);
				i.putExtras(b);
				startActivity(i);
			}
			
		});
	}
	
	
	private void setDeleteUsers()
	{
		
		mDeleteUser.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// nonSuperUsers and list are filled together, so a dialog index maps to the same
				// user in both.
				final List<UserVO> nonSuperUsers = new ArrayList<UserVO>();
				List<String> list = new ArrayList<String>();
				for(UserVO u : users) {
					if(!u.bSuperUser) {
						list.add(u.firstName);
						nonSuperUsers.add(u);
					}
				}
				final CharSequence[] items = list.toArray(new CharSequence[nonSuperUsers.size()]);
				// selected sets every item unchecked at the start, while state records each
				// toggle. For example, with three ordinary users, checking the second one sets
				// state[1] to true.
				boolean[] selected = new boolean[nonSuperUsers.size()];
				final boolean[] state = new boolean[nonSuperUsers.size()];
				
				AlertDialog dialog = new AlertDialog.Builder(ctx()).setTitle(R.string.lbl_remove_users).setMultiChoiceItems(items, selected, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
						state[whichButton] = isChecked;
					}

				}).setPositiveButton(R.string.lbl_remove, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						ArrayList<String> userlist = new ArrayList<String>();
						for (int i = 0; i < state.length; i++) 
							if(state[i])
							{
								userlist.add(Integer.toString(nonSuperUsers.get(i).userId));
							}							 
						// Pressing Remove with nothing checked shows a toast and starts no task.
						if(userlist.size()==0)
						{
							ToastFactory.showShort(ctx(), R.string.err_no_selected_item);
							return;
						}
						Logger.d(CNAME, userlist.toString());
						mDeleteUserTask = new DeleteUserTask(activity(), userlist);
						// Stored as the non-configuration instance, so the task can be kept if the
						// activity is recreated during the deletion.
						setNonConfigurationInstance(mDeleteUserTask);
						mDeleteUserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "" });

					}
				}).setNegativeButton(R.string.lbl_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create();
				dialog.show();			
			}
			
		});
	}
	
	
	
	private void reloadInfo(boolean progressDialog) {
		// Only a reload that starts while none is running turns the spinner on; the task raises
		// the count itself in showProgressDialog.
		if(runningTaskCount==0) setRefreshActionButtionState(true);
		mUserTask = new UserListTask(activity(), progressDialog);
		// Each new task replaces the stored instance, so only the newest one can be kept.
		setNonConfigurationInstance(mUserTask);
		mUserTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "" });
		
	}
	
	/**
	 * Does nothing until onCreateOptionsMenu has stored the menu. While refreshing, the refresh
	 * item shows an indeterminate progress view; afterwards the item is hidden.
	 */
	private void setRefreshActionButtionState(boolean refreshing) {
        if (optionsMenu != null) {
            refreshItem = optionsMenu.findItem(R.id.item_refresh);
            if (refreshItem != null) {
                if (refreshing) {
                    refreshItem.setVisible(true);
                    refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
                } else {
                    refreshItem.setVisible(false);
                    refreshItem.setActionView(null);
                }
            }
        }
    }
	
	

	private class UserListTask extends ExtendedAsyncTask<String, Integer, Boolean> {
		final String TNAME = UserListTask.class.getSimpleName();
		private List<UserVO> userList = new ArrayList<UserVO>();
		private boolean bProgressDialog;

		public UserListTask(Activity activity, boolean bProgressDialog) {
			super(activity);
			this.bProgressDialog = bProgressDialog;

		}

		@Override
		protected void showProgressDialog() {
			// Counted even when no dialog is shown, so silent refreshes still keep the spinner
			// state.
			runningTaskCount++;
			if(bProgressDialog) {
				mProgressDialog = ProgressDialogFactory.create(mActivity, "", mContext.getString(R.string.load_default), false);
				if (mProgressDialog != null) {
					mProgressDialog.show();
				}
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Any exception, or a null user or allowed list, yields false and leaves local data untouched.
			try {
				userList = UserService.newInstance().getUserListAdmin(ctx(), 30000);

				if(userList == null)
					return false;
				else {
					// Only the in-memory list is replaced; onPostExecute does not write allowed
					// users to the database.
					allowedUserList = DeviceService.newInstance().getAllowedUserforDevice(mContext, mDeviceId, 30000);
					if(allowedUserList == null)
						return false;
				}
			} catch (Exception e) {
				if(Constants.DEBUG) Logger.e(TNAME, ExceptionUtil.exception(e));
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Only runs that showed a dialog clear the stored instance and remove the dialog;
			// reloads started with false leave both alone.
			if(bProgressDialog) {
				((DeviceSettingsActivity) mActivity).setNonConfigurationInstance(null);
				removeProgressDialog();
			}

			try {
				runningTaskCount--;
				// The spinner stops only when the last overlapping reload finishes, whatever its
				// result.
				if(runningTaskCount==0) setRefreshActionButtionState(false);
			} catch (Exception e) {
				if(Constants.DEBUG) Logger.e(TNAME, ExceptionUtil.exception(e));
			} 
			if (result) {
				try {
					// Server users are sorted by UserVO's natural order. The local user table is
					// then wiped and refilled with all of them, headless defaults included, while
					// users gets only the rest.
					Collections.sort(userList);
					ZaldaNiaMobileApplication.getDBInstance(ctx()).deleteAllUsers();
					users.clear();
					for (UserVO u : userList) {
						ZaldaNiaMobileApplication.getDBInstance(ctx()).createUser(u);
						if(!u.headlessDefaultUser)
						{
							users.add(u);
						}
					}
					// Owner label and list are rebuilt from the new data, including the
					// allowedUserList fetched in doInBackground.
					setDeviceOwner();
					setUser();
				} catch (Exception e) {
					if(Constants.DEBUG) Logger.e(TNAME, ExceptionUtil.exception(e));
				}
			}
		}

	}
	

	
	/**
	 * Deletes the chosen user ids on the server. Local rows and entries in users are removed only
	 * if every server deletion succeeds.
	 */
	private class DeleteUserTask extends ExtendedAsyncTask<String, Integer, Boolean> {
		private final String TNAME = DeleteUserTask.class.getSimpleName();
		private ArrayList<String> userIdList;


		public DeleteUserTask(Activity activity, ArrayList<String> userIdList) {
			super(activity);
			this.userIdList = userIdList;

		}

		@Override
		protected void showProgressDialog() {
			// Unlike UserListTask, it always shows a dialog and does not touch runningTaskCount.
			mProgressDialog = ProgressDialogFactory.create(mActivity, "", mContext.getString(R.string.load_removing), false);
			if (mProgressDialog != null) {
				mProgressDialog.show();
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// Every deletion must succeed for the outcome to be success
				Boolean b = true;
				// A failure before the last id is kept in b; an exception partway returns false
				// even though earlier ids may already be deleted on the server.
				for(String userId : userIdList) {
					b = UserService.newInstance().deleteUser(activity(), userId, 30000) && b;
				}
				return b;
			} catch (Exception e) {
				if(Constants.DEBUG) Logger.e(TNAME, ExceptionUtil.exception(e));
			} 
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			((DeviceSettingsActivity) mActivity).setNonConfigurationInstance(null);
			removeProgressDialog();

			if(Constants.DEBUG) Logger.d(TNAME, "result="+result);
			try {
				if (result) {
					ToastFactory.showShort(mContext, mContext.getString(R.string.toast_user_removed));
					Logger.d(TNAME, mContext.getString(R.string.toast_user_removed));
					// Each id is matched by comparing it with the decimal string of userId.
					// Breaking right after remove stops the loop from iterating further over the
					// list it just changed, which would throw ConcurrentModificationException.
					for(String userId : userIdList) {
						ZaldaNiaMobileApplication.getDBInstance(ctx()).deleteUser(Long.parseLong(userId));
						for(UserVO u : users) {
							if(userId.equals(Integer.toString(u.userId))) {
								users.remove(u);
								break;
							}
						}
					}
					// Observers are notified only after the local database and users have been
					// updated.
					ZaldaNiaMobileApplication.notifyUserDataChangedObservers();
				} else {
					// On failure the local database and users stay as they were.
					ToastFactory.showShort(mContext, mContext.getString(R.string.toast_user_removal_failed));
					Logger.d(TNAME, mContext.getString(R.string.toast_user_removal_failed));
				}
			} catch (Exception e) {
				if(Constants.DEBUG) Logger.e(TNAME, ExceptionUtil.exception(e));
			} 
		}

	}
	

}
