/*
 * Shows one user's three permission switches (web app access, restriction, advanced browser) and
 * changes them on a server. The user fields come from the launching intent or from saved state,
 * and the switches are seeded from those fields. Tapping a row, when the network is up, starts a
 * PermissionTask that asks for the inverse of that row's switch. On success the task records the
 * change in the local database and toggles the switch. The running task is kept as the
 * non-configuration instance so it can be handed to the recreated activity after a configuration
 * change.
 */
package com.zaldania.mobile;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import com.zaldania.mobile.common.Constants;
import com.zaldania.mobile.common.PermissionCodes;
import com.zaldania.mobile.common.wz.ProgressDialogFactory;
import com.zaldania.mobile.common.wz.ToastFactory;
import com.zaldania.mobile.logic.UserService;
import com.zaldania.mobile.misc.ExtendedAsyncTask;
import com.zaldania.mobile.misc.NonConfigurationInstance;
import com.zaldania.mobile.util.ExceptionUtil;
import com.zaldania.mobile.util.Logger;
import com.zaldania.mobile.util.NetworkUtil;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectView;

public class UserSettingsActivity extends RoboActivity {
	
	/**
	 * Log tag shared by the activity's debug output.
	 */
	private static final String CNAME = UserSettingsActivity.class.getSimpleName();
	
	/**
	 * Click listeners go on these row layouts. Each switch shows state and is only toggled by
	 * PermissionTask on success.
	 */
	@InjectView(R.id.allow_access_layout) private ViewGroup mWebAppAllowAccess;
	@InjectView(R.id.allow_access_switch) private Switch mmWebAppAllowSwitch;
	@InjectView(R.id.kid_only_layout) private ViewGroup mKidOnly;
	@InjectView(R.id.kid_only_switch) private Switch mKidOnlySwitch;
	@InjectView(R.id.zaldania_browser_layout) private ViewGroup mAdvancedBrowser;
	@InjectView(R.id.zaldania_browser_switch) private Switch mAdvancedBrowserSwitch;
	
	/**
	 * These user fields are written to outState on every save and read back in onCreate, so a
	 * recreated activity does not need the intent again.
	 */
	private String mFirstname;
	private int mUserId;
	private boolean mSuperUser;
	private boolean mWacAccess;
	private boolean mWacRestrictions;
	private boolean mAdvancedBrowserMode;
	/**
	 * Holds the most recently started task; each tap replaces it.
	 */
	private PermissionTask permission;
	/**
	 * Non-null only while a task registered by a click has not yet finished.
	 */
	private NonConfigurationInstance mNonConfigurationInstance;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_user_settings);
        
        // Saved state wins over the intent; the fallback defaults are the fresh instance's field
        // values (0, null or false).
        if (savedInstanceState != null) {
        	this.mUserId = savedInstanceState.getInt("USER_ID", mUserId);
        	this.mFirstname = savedInstanceState.getString("USER_NAME", mFirstname);
        	this.mSuperUser = savedInstanceState.getBoolean("USER_SUPER_USER", mSuperUser);
        	this.mWacAccess = savedInstanceState.getBoolean("USER_WAC_ACCESS", mWacAccess);
        	this.mWacRestrictions = savedInstanceState.getBoolean("USER_WAC_RESTRICTIONS", mWacRestrictions);
        	this.mAdvancedBrowserMode = savedInstanceState.getBoolean("USER_ADVANCED_BROWSER", mAdvancedBrowserMode);
        } else {
        	// A key missing from the extras reads as 0, null or false.
        	Bundle bundle = getIntent().getExtras();
        	this.mUserId = bundle.getInt("USER_ID");
        	this.mFirstname = bundle.getString("USER_NAME");
        	this.mSuperUser = bundle.getBoolean("USER_SUPER_USER");
        	this.mWacAccess = bundle.getBoolean("USER_WAC_ACCESS");
        	this.mWacRestrictions = bundle.getBoolean("USER_WAC_RESTRICTIONS");
        	this.mAdvancedBrowserMode = bundle.getBoolean("USER_ADVANCED_BROWSER"); 
        }
        Logger.d(CNAME, "User ID : " + mUserId);
        Logger.d(CNAME, "User First name : " + mFirstname);
        Logger.d(CNAME, "bWacAccess : " + mWacAccess);
        Logger.d(CNAME, "bWacRestrictions : " + mWacRestrictions);
        Logger.d(CNAME, "bAdvancedBrowser : " + mAdvancedBrowserMode);
        // The title is left unchanged when no name was passed.
        if (mFirstname != null) setTitle(mFirstname);
        
        // These must run after the fields are loaded, because each switch's checked state is taken
        // from them.
        initWebAppCenter();
        initKidOnlyCenter();
        initZaldaNiaBrowser();

        // Restoring comes after the views are initialized, so a retained task finds the new
        // activity's switches ready.
        this.mNonConfigurationInstance = (NonConfigurationInstance) getLastNonConfigurationInstance();

        if (mNonConfigurationInstance != null) {
            mNonConfigurationInstance.restore(this);
        }
	}
	
	@Override
    public Object onRetainNonConfigurationInstance() {
        NonConfigurationInstance nci = null;

        // Returns null unless a task is in flight and agrees to be retained.
        if (mNonConfigurationInstance != null && mNonConfigurationInstance.retain()) {
            nci = mNonConfigurationInstance;
        }
        return nci;
    }
	
	private void setNonConfigurationInstance(NonConfigurationInstance inst) {
        this.mNonConfigurationInstance = inst;
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	         // Always call the superclass so it can save the view hierarchy state
	    super.onSaveInstanceState(outState);
	    // Keys must match those read in onCreate, or the values fall back to defaults after
	    // recreation.
	    outState.putInt("USER_ID", mUserId);
	    outState.putString("USER_NAME", mFirstname);
	    outState.putBoolean("USER_SUPER_USER", mSuperUser);
	    outState.putBoolean("USER_WAC_ACCESS", mWacAccess);
	    outState.putBoolean("USER_WAC_RESTRICTIONS", mWacRestrictions);
	    outState.putBoolean("USER_ADVANCED_BROWSER", mAdvancedBrowserMode);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    int itemId = item.getItemId();
	    switch (itemId)
	    {
	        case android.R.id.home:
	            onBackPressed();
	            break;
	        default:
	        	break;
	    }
	    // Returns true for every item, so the menu event counts as handled even when nothing was
	    // done.
	    return true;
	}
	
	/**
	 * Inside the anonymous listeners "this" is the listener, so these helpers return the activity
	 * itself.
	 */
	private Context ctx() {
		return this;
	}
	
	private Activity activity() {
		return this;
	}
	
	private void initWebAppCenter() {
		mmWebAppAllowSwitch.setChecked(mWacAccess);
		mWebAppAllowAccess.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The requested value is the inverse of the current state: a checked switch sends
				// false, an unchecked one sends true.
				boolean value = mmWebAppAllowSwitch.isChecked();
				if(!NetworkUtil.isAvailable(ctx()))
					ToastFactory.showShort(ctx(), ctx().getString(R.string.err_network));
				else {
					if(value) /* change it to false */
						permission = new PermissionTask(activity(), PermissionCodes.WAC_ACCESS, false);
					else 	  /* change it to true */
						permission = new PermissionTask(activity(), PermissionCodes.WAC_ACCESS, true);
					// Registered before execution, so a rotation during the request retains this
					// task.
					setNonConfigurationInstance(permission);
					// The thread-pool executor lets the request run alongside other AsyncTasks;
					// doInBackground ignores the empty-string argument.
					permission.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
				}
			}
		});
		// Super users cannot change these two settings here; the rows and switches are disabled
		// but still show their state.
		if(mSuperUser) {
			mWebAppAllowAccess.setEnabled(false);
			mmWebAppAllowSwitch.setEnabled(false);
		}
	}
	
	private void initKidOnlyCenter() {
		mKidOnlySwitch.setChecked(mWacRestrictions);
		mKidOnly.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				boolean value = mKidOnlySwitch.isChecked();
				if(!NetworkUtil.isAvailable(ctx()))
					ToastFactory.showShort(ctx(), ctx().getString(R.string.err_network));
				else {
					if(value) /* change it to false */
						permission = new PermissionTask(activity(), PermissionCodes.WAC_RESTICTION, false);
					else 	  /* change it to true */
						permission = new PermissionTask(activity(), PermissionCodes.WAC_RESTICTION, true);
					setNonConfigurationInstance(permission);
					permission.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
				}
			}
		});
		if(mSuperUser) {
			mKidOnly.setEnabled(false);
			mKidOnlySwitch.setEnabled(false);
		}
	}
	
	private void initZaldaNiaBrowser() {
		mAdvancedBrowserSwitch.setChecked(mAdvancedBrowserMode);
		mAdvancedBrowser.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				boolean value = mAdvancedBrowserSwitch.isChecked();
				if(!NetworkUtil.isAvailable(ctx()))
					ToastFactory.showShort(ctx(), ctx().getString(R.string.err_network));
				else {
					if(value) /* change it to false */
						permission = new PermissionTask(activity(), PermissionCodes.ADVANCED_BROWSER, false);
					else 	  /* change it to true */
						permission = new PermissionTask(activity(), PermissionCodes.ADVANCED_BROWSER, true);
					setNonConfigurationInstance(permission);
					permission.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
				}
			}
		});
	}
	
	/**
	 * Sends one permission change in the background and updates the database and switch on
	 * success; value is the state being requested.
	 */
	private class PermissionTask extends ExtendedAsyncTask<String, Integer, Boolean> {
		final String TNAME = PermissionTask.class.getSimpleName();
		private PermissionCodes permission;
		private boolean value;

		public PermissionTask(Activity activity, PermissionCodes permission, boolean value) {
			super(activity);
			this.permission = permission;
			this.value = value;
		}
		
		@Override
		protected void showProgressDialog() {
			// The null check lets the factory return no dialog without failing the task.
			mProgressDialog = ProgressDialogFactory.create(mActivity, "", mContext.getString(R.string.load_updating), false);
			if(mProgressDialog != null){
				mProgressDialog.show();
			}
		}
		
		@Override
		protected Boolean doInBackground(final String... args) {
			boolean bSuccess;
			try {
				// The user id is sent as a string. Any exception, including a timeout, is logged
				// in debug builds and reported as failure.
				bSuccess = UserService.newInstance().updateUserPermission(mContext, Integer.toString(mUserId), permission, value, 30*1000);
			} catch (Exception e) {
				if(Constants.DEBUG)
					Logger.e(TNAME, ExceptionUtil.exception(e));
				bSuccess = false;
			}
			return bSuccess;
		}
		
		@Override
		protected void onPostExecute(final Boolean result) {
			((UserSettingsActivity)mActivity).setNonConfigurationInstance(null);
			removeProgressDialog();
			if(Constants.DEBUG)
				Logger.d(TNAME, "result=" + result);
			try {
				// Any exception in this block, including unboxing a null result, is swallowed
				// after debug logging.
				if(!result) {
					ToastFactory.showShort(mContext, "Request Failed!");
					Logger.e(TNAME, "Request Failed!");
				} else {
					ToastFactory.showShort(mContext, "Request Success!");
					Logger.d(TNAME, "Request Success!");
					// The local copy is written only after the server confirms, keeping it in step
					// with the server.
					ZaldaNiaMobileApplication.getDBInstance(ctx()).updateUserPermission(mUserId, permission, value);
					// Toggling brings the switch to "value", which was the inverse of its checked
					// state at tap time. mActivity is the instance the task was last restored to.
					if(permission == PermissionCodes.WAC_ACCESS)
						((UserSettingsActivity)mActivity).mmWebAppAllowSwitch.toggle();
					// At most one of these matches, since permission holds a single code.
					if(permission == PermissionCodes.WAC_RESTICTION)
						((UserSettingsActivity)mActivity).mKidOnlySwitch.toggle();
					if(permission == PermissionCodes.ADVANCED_BROWSER)
						((UserSettingsActivity)mActivity).mAdvancedBrowserSwitch.toggle();
				}
			} catch (Exception e) {
				if(Constants.DEBUG)
					Logger.e(TNAME, ExceptionUtil.exception(e));
			}
		}
	}
}
