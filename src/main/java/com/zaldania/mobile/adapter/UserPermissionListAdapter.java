/*
 * Shows each user as a row with a checked label marking whether the user is allowed on one device,
 * plus a switch for that user's admin access. Both are read from the allowed-users list. Tapping
 * the label runs UserCheckTask, which enables or disables the user on the device. On success it
 * shows or hides the switch area and adds or removes the local allowed-user record; on failure it
 * toggles the label back. Tapping the switch area either revokes admin through UserPermissionTask,
 * or runs UserAdminCheckTask, which grants admin only once the user has an email, asking for one
 * first if needed. Each click handler registers its task with the DeviceSettingsActivity before
 * executing it, and the task clears that registration in onPostExecute.
 */
package com.zaldania.mobile.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.method.PasswordTransformationMethod;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.zaldania.mobile.DeviceSettingsActivity;
import com.zaldania.mobile.ZaldaNiaMobileApplication;
import com.zaldania.mobile.R;
import com.zaldania.mobile.common.Constants;
import com.zaldania.mobile.common.PermissionCodes;
import com.zaldania.mobile.common.wz.ProgressDialogFactory;
import com.zaldania.mobile.common.wz.ToastFactory;
import com.zaldania.mobile.logic.DeviceService;
import com.zaldania.mobile.logic.UserService;
import com.zaldania.mobile.misc.ExtendedAsyncTask;
import com.zaldania.mobile.util.ExceptionUtil;
import com.zaldania.mobile.util.Logger;
import com.zaldania.mobile.util.StringUtil;
import com.zaldania.mobile.vo.UserVO;

import java.util.ArrayList;
import java.util.List;

/**
 * UserPermissionListAdapter.java : Adapter for UserPermission
 * 
 */
public class UserPermissionListAdapter extends ArrayAdapter<UserVO>{
	/**
	 * Log tag for the adapter, its row click handlers and the email dialog buttons.
	 */
	private static final String CNAME = UserPermissionListAdapter.class.getSimpleName();
	
	/**
	 * Same list that is handed to the ArrayAdapter superclass, so getItem and getCount read one
	 * list; UserPermissionTask edits its entries in place.
	 */
	private List<UserVO> mUsers;
	/**
	 * Users allowed on the device: membership by userId decides the checked state, and the
	 * matching entry's bMcaAccess decides the switch state.
	 */
	private List<UserVO> mAllowedUsers;
	private final LayoutInflater mInflater;
	// rows are built once per position and reused from here
	private SparseArray<View> mViewArray;
	/**
	 * Used for the local database and for building the email dialog.
	 */
	private Context context;
	/**
	 * Cast to DeviceSettingsActivity in every click handler, so it must be that type or the cast
	 * throws.
	 */
	private Activity activity;
	/**
	 * Kept as a string for the services; UserCheckTask parses it with Long.parseLong, so it must
	 * be numeric.
	 */
	private String mDeviceId;
	
	/**
	 * Last task started of each kind; each click replaces the reference with a new task.
	 */
	private UserCheckTask mUserCheckTask;
	private UserPermissionTask mUserPermissionTask;
	private UserAdminCheckTask mUserAdminCheckTask;

	public UserPermissionListAdapter(Activity activity,Context context, ArrayList<UserVO> users, ArrayList<UserVO> allowedUsers, String deviceId){
		super(context, R.layout.user_permission_list, users);
		this.activity = activity;
		this.context = context;
		mUsers = users;
		mAllowedUsers = allowedUsers;
		mDeviceId = deviceId;
		mInflater = LayoutInflater.from(context);
		// The size is only a capacity hint; rows are added lazily in getView.
		mViewArray = new SparseArray<View>(users.size());
    }
	   
	@Override
    public int getCount() {
    	// Count comes from mUsers, the same list given to the superclass.
    	return mUsers.size();
    }

	@Override
	public boolean isEnabled(int position) {
		return true;
	}
    
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		// A cached row is returned unchanged and the recycled convertView is ignored, so each
		// position keeps its own view. Later list changes appear only through what the tasks did
		// to that row's widgets.
		if(mViewArray != null && mViewArray.get(position) != null) {
			convertView = mViewArray.get(position);
			if(convertView != null) {
				return convertView;
			}
		}
		
		try {
			convertView = mInflater.inflate(R.layout.user_permission_list, parent, false);
			
			final CheckedTextView checkedTextView = (CheckedTextView)convertView.findViewById(R.id.check_user);
			final LinearLayout switchLayout = (LinearLayout)convertView.findViewById(R.id.permissionSwitchLayout);
			Switch permissionSwitch = (Switch)convertView.findViewById(R.id.permissionSwitch);
			
			final UserVO user = getItem(position);
			
			checkedTextView.setText(user.firstName);
			boolean allow = false;
			boolean admin = false;
			
			// Linear scan matching on the int userId. Example: user 7 listed as allowed with
			// bMcaAccess true gives a checked label and a visible switch that is on.
			for(UserVO u : mAllowedUsers) {
				if(user.userId == u.userId) {
					allow = true;
					admin = u.bMcaAccess;
					break;
				}
			}
			
			checkedTextView.setChecked(allow);
			if(allow) {
				switchLayout.setVisibility(LinearLayout.VISIBLE);
			} else {
				// INVISIBLE rather than GONE keeps the switch's space, so allowed and not-allowed
				// rows line up.
				switchLayout.setVisibility(LinearLayout.INVISIBLE);
			}

			// Only allowed users can tap the admin area.
			switchLayout.setClickable(allow);
			
			// The switch itself ignores taps, so taps reach the layout listener and the switch
			// changes only after a successful UserPermissionTask.
			permissionSwitch.setClickable(false);
			permissionSwitch.setChecked(admin);
			
			checkedTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckedTextView ct = (CheckedTextView)v;
					// The layout is found through the tapped view's parent, so it is the switch
					// area of this same row.
					LinearLayout layout = (LinearLayout)((ViewGroup)v.getParent()).findViewById(R.id.permissionSwitchLayout);
					// Toggling first makes isChecked report the requested state; UserCheckTask
					// toggles it back if the request fails.
					ct.toggle();

					if(ct.isChecked()) {
						Logger.d(CNAME, "Checked");
						// The task is registered with the activity before it starts; its
						// onPostExecute clears the registration again.
						mUserCheckTask = new UserCheckTask(activity, ct, layout, mDeviceId, Integer.toString(user.userId), true, true);
						((DeviceSettingsActivity)activity).setNonConfigurationInstance(mUserCheckTask);
						// The thread-pool executor lets this task run alongside other tasks
						// instead of queuing on the serial default.
						mUserCheckTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
					} else {
						Logger.d(CNAME, "UnChecked");
						mUserCheckTask = new UserCheckTask(activity, ct, layout, mDeviceId, Integer.toString(user.userId), false, true);
						((DeviceSettingsActivity)activity).setNonConfigurationInstance(mUserCheckTask);
						mUserCheckTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
					}
				}
			});
			
			switchLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Switch sw = (Switch)v.findViewById(R.id.permissionSwitch);
					// The requested state is the opposite of the current one: a switch that is off
					// means grant admin.
					boolean bAdmin = sw.isChecked()?false:true;
					
					if(bAdmin) {
						// Granting goes through the admin check first, so the user's email can be
						// verified or collected.
						mUserAdminCheckTask = new UserAdminCheckTask(activity, sw, Integer.toString(user.userId), true);
				    	((DeviceSettingsActivity)activity).setNonConfigurationInstance(mUserAdminCheckTask);
				    	mUserAdminCheckTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");						
					} else {			
						Logger.d("Switch State Admin : ", "" + bAdmin);
						// Revoking needs no email check and goes straight to the permission call
						// with admin false.
						mUserPermissionTask = new UserPermissionTask(activity, sw, mDeviceId, Integer.toString(user.userId), false);
						((DeviceSettingsActivity)activity).setNonConfigurationInstance(mUserPermissionTask);
						mUserPermissionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
					}
				}
			});
			
		} catch(Exception e) {
			// Any binding error is only logged; the finally block still caches the inflated row,
			// and it is returned.
			if(Constants.DEBUG) {
				Logger.e(CNAME , ExceptionUtil.exception(e));
			}
		} finally {
			if(mViewArray != null) {
				// append behaves like put but is fastest when positions arrive in increasing
				// order, as they do on a first scroll.
				mViewArray.append(position, convertView);
			}
		}
		
		return convertView;
	}
    
	/**
	 * UserAdminCheckTask : Background Task that checks Administrator
	 *
	 */
	public class UserAdminCheckTask extends ExtendedAsyncTask<String, Integer, UserVO> {
		private final String TNAME = UserAdminCheckTask.class.getSimpleName();
		
		private boolean bProgressDialog;
		/**
		 * User id as a string; it is passed to UserService and then to UserPermissionTask.
		 */
		private String userId = null;
		/**
		 * Switch of the tapped row; it is handed on to UserPermissionTask, which sets it on
		 * success.
		 */
		private Switch sw;
	
		public UserAdminCheckTask(Activity activity, Switch sw, String userId, boolean bProgressDialog) {
			super(activity);
			this.sw = sw;
			this.userId = userId;
			this.bProgressDialog = bProgressDialog;
		}
		
		@Override
	    protected void showProgressDialog() {
	    	// The dialog appears only when the flag is set; the adapter always passes true.
	    	if(bProgressDialog) {
		    	mProgressDialog = ProgressDialogFactory.create(mActivity, "", mContext.getString(R.string.load_updating), false);
		    	if(mProgressDialog != null) {
		    		mProgressDialog.show();
		    	}
	    	}
	    }
		
		@Override
		protected UserVO doInBackground(String... arg0) {	
			UserVO res = null;
		
			try {
				// Fetches the user record; an exception yields null, which onPostExecute treats
				// like a missing email.
				res = UserService.newInstance().getUserById(context, userId, 30000);
			} catch(Exception e) {
				if(Constants.DEBUG) {
					Logger.e(TNAME, ExceptionUtil.exception(e));
				}
				res = null;
			} 
		
			return res;
		}	
		
		@Override
		protected void onPostExecute(UserVO result) {
			DeviceSettingsActivity activity = (DeviceSettingsActivity)mActivity;
			// Clears the registration made by the click handler before the task ran.
			activity.setNonConfigurationInstance(null);
			
			if(bProgressDialog) {
				removeProgressDialog();
			}
			
			if(Constants.DEBUG) {
				Logger.d(TNAME, "result="+result);
			}
			
			try {
				// True only for a non-null user with a non-empty email. Example: email "" leads to
				// the dialog branch.
				boolean enable = result!=null&&result.email!=null&&!result.email.isEmpty();
				
				if(enable) {
					// The email is already present, so admin is granted at once without updating
					// the user.
					final UserPermissionTask up = new UserPermissionTask(activity, sw,mDeviceId, userId, true);
					up.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");					
				} else {
					View customeView = mInflater.inflate(R.layout.dialog_email_required, null);					
					final EditText emailView = (EditText) customeView.findViewById(R.id.email_edittext);
					final EditText passwordView = (EditText) customeView.findViewById(R.id.new_password_edittext);
					passwordView.setTypeface(Typeface.DEFAULT);
					passwordView.setTransformationMethod(new PasswordTransformationMethod());
					
					final String updateUserId = userId;
					// The dialog cannot be cancelled by back or outside taps; only OK or Cancel
					// close it.
					AlertDialog.Builder builder = new AlertDialog.Builder(context)
							.setTitle(R.string.lbl_email_required)
				       		.setView(customeView)
				       		.setCancelable(false)
				       		.setPositiveButton(R.string.lbl_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									Logger.d(CNAME, "Ok buttion : Admin");
									String email = emailView.getText().toString();
									String password = passwordView.getText().toString();
									
									// Email is checked before password, so at most one toast
									// appears. On either error no request is sent, and the
									// standard button still closes the dialog.
									if(StringUtil.isEmpty(email)){
										Logger.e(CNAME, "Email is empty");
										ToastFactory.showShort(context, R.string.err_email_empty);
									}else if(StringUtil.isEmpty(password)){
										Logger.e(CNAME, "Password is empty");
										ToastFactory.showShort(context, R.string.err_password_empty);
									}else{
										Logger.d(CNAME, email);								
										// Update mode first saves the email and password to the
										// user, then grants admin.
										final UserPermissionTask up = new UserPermissionTask(activity, sw, mDeviceId, updateUserId, true, true, email, password);
										up.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
									}					
								}
				       		})
							.setNegativeButton(R.string.lbl_cancel, new DialogInterface.OnClickListener() {
								// Cancel sends nothing, so the switch stays off.
								public void onClick(DialogInterface dialog, int id) {
									Logger.d(CNAME, "Cancel buttion : Standard");			
							}
                   });
					AlertDialog alertDialog = builder.create(); 
					alertDialog.show();
				}							
			} catch(Exception e) {
				if(Constants.DEBUG) {
					Logger.e(TNAME, ExceptionUtil.exception(e));
				}
			}
		}
	}
		
	/**
	 * UserCheckTask : Background Task that checks authorized user
	 *
	 */
	public class UserCheckTask extends ExtendedAsyncTask<String, Integer, Boolean> {
		final String TNAME = UserCheckTask.class.getSimpleName();
		
		private boolean bProgressDialog;
		private CheckedTextView ct;
		private LinearLayout layout;
		private String deviceId;
		private String userId = null;
		/**
		 * Requested state after the label was toggled: true enables the user on the device, false
		 * disables it.
		 */
		private boolean checked;
		
		private ProgressDialog pd;
	
		public UserCheckTask(Activity activity, CheckedTextView ct, LinearLayout layout, String deviceId, String userId, boolean checked, boolean bProgressDialog) {
			super(activity);
			this.ct = ct;
			this.layout = layout;
			this.deviceId = deviceId;
			this.userId = userId;
			this.checked = checked;
			this.bProgressDialog = bProgressDialog;
		}
		
		@Override
	    protected void showProgressDialog() {
	    	if(bProgressDialog) {
		    	mProgressDialog = ProgressDialogFactory.create(mActivity, "", mContext.getString(R.string.load_updating), false);
		    	if(mProgressDialog != null) {
		    		mProgressDialog.show();
		    	}
	    	}
	    }
		
		@Override
		protected Boolean doInBackground(String... arg0) {	
			Boolean res = null;
		
			try {
				if(checked) { 
					// Chooses the enable or the disable request from the requested state.
					res = DeviceService.newInstance().setEableUser(mContext, deviceId, userId, 30000);
				} else {
					res = DeviceService.newInstance().setDisableUser(mContext, deviceId, userId, 30000);
				}
			} catch(Exception e) {
				if(Constants.DEBUG) {
					Logger.e(TNAME, ExceptionUtil.exception(e));
				}
				// A thrown error counts as a failed request.
				res = false;
			} 
		
			return res;
		}	
		
		@Override
		protected void onPostExecute(Boolean result) {
			((DeviceSettingsActivity)mActivity).setNonConfigurationInstance(null);
			
			if(bProgressDialog) {
				removeProgressDialog();
			}
			
			if(Constants.DEBUG) {
				Logger.d(TNAME, "result=" + result);
			}
			
			try {
				// On failure the label is toggled back. The switch area becomes not clickable
				// after a failed enable and stays clickable after a failed disable; visibility is
				// untouched because it changes only on success.
				if(!result) {
					ct.toggle();
					if(checked) {
						layout.setClickable(false);
					} else {
						layout.setClickable(true);
					}
					ToastFactory.showShort(mContext, mContext.getString(R.string.err_request_failed));
				
				} else {
					if(checked) { 
						layout.setVisibility(LinearLayout.VISIBLE);
						layout.setClickable(true);
						// Success also mirrors the change into the local database, with both ids
						// parsed as longs.
						ZaldaNiaMobileApplication.getDBInstance(context).createAllowedUser(Long.parseLong(deviceId), Long.parseLong(userId));
					} else {
						layout.setVisibility(LinearLayout.INVISIBLE);
						layout.setClickable(false); 
						ZaldaNiaMobileApplication.getDBInstance(context).deleteAllowedUseronDevice(Long.parseLong(deviceId), Long.parseLong(userId));
					}
					ToastFactory.showShort(mContext, mContext.getString(R.string.success_request_succeeded));						
				}
			} catch(Exception e) {
				if(Constants.DEBUG) {
					Logger.e(TNAME, ExceptionUtil.exception(e));
				}
			}
		}
	}

	/**
	 * UserPermissionTask : Background Task that changes permission user
	 *
	 */	
	public class UserPermissionTask extends ExtendedAsyncTask<String, Integer, Boolean> {
		final String TNAME = UserPermissionTask.class.getSimpleName();
		
		private Switch switchBtn;
		private boolean bProgressDialog;
		
		// parameters
		private String userId = null;
		/**
		 * Target admin state; on success the switch is set to this value.
		 */
		private boolean admin;
		private String email = null;
		private String password;
		/**
		 * Set only by the eight-argument constructor; the five-argument one leaves update false
		 * and email null.
		 */
		private boolean update;
		private String deviceId;
	
		public UserPermissionTask(Activity activity, Switch sw, String deviceId, String userId, boolean admin) {
			super(activity);
			this.switchBtn = sw;
			this.deviceId = deviceId;
			this.userId = userId;
			this.admin = admin;
		}
		
		public UserPermissionTask(Activity activity, Switch sw, String deviceId, String userId, boolean admin, boolean update, String email, String password){
			this(activity, sw, deviceId, userId, admin);
			this.update = update;
			this.email = email;								
			this.password = password;
		}
		
		@Override
	    protected void showProgressDialog() {
	    	// Unlike the other two tasks, no flag gates the dialog; onPostExecute likewise always
	    	// removes it.
	    	mProgressDialog = ProgressDialogFactory.create(mActivity, "", mContext.getString(R.string.load_updating), false);
	    	if(mProgressDialog != null) {
	    		mProgressDialog.show();
	    	}
	    }
		
		@Override
		protected Boolean doInBackground(String... arg0) {	
			Boolean res = null;
		
			try {
				if(update){
					// If the user update fails, the result is false and the permission call is
					// skipped.
					if(!UserService.newInstance().updateUser(mContext, userId, email, password, 30000)){
						res = false;	
					}else{
						if(admin) {
							res = DeviceService.newInstance().setEnablePermissionUser(mContext, deviceId, userId, 30000);
						} else {
							res = DeviceService.newInstance().setDisablePermissionUser(mContext, deviceId, userId, 30000);
						}						
					}
				}else{
					// Without update mode, only the permission call is made.
					if(admin) {
						res = DeviceService.newInstance().setEnablePermissionUser(mContext, deviceId, userId, 30000);
					} else {
						res = DeviceService.newInstance().setDisablePermissionUser(mContext, deviceId, userId, 30000);
					}
				}
			
			} catch(Exception e) {
				if(Constants.DEBUG) {
					Logger.e(TNAME, ExceptionUtil.exception(e));
				}
				res = false;
			} 
		
			return res;
		}	
		
		@Override
		protected void onPostExecute(Boolean result) {
			((DeviceSettingsActivity)mActivity).setNonConfigurationInstance(null);
			removeProgressDialog();
			
			if(Constants.DEBUG) {
				Logger.d(TNAME, "result=" + result);
			}
			
			try {
				// On failure the switch stays as it was, since it was never changed before the
				// request.
				if(!result) {
					ToastFactory.showShort(mContext, mContext.getString(R.string.err_request_failed));
				} else {
					ToastFactory.showShort(mContext, mContext.getString(R.string.success_request_succeeded));
					if(admin) {
						switchBtn.setChecked(true);
					} else {
						switchBtn.setChecked(false);
					}
					// Email is non-null only in update mode. Then the new admin flag and email are
					// copied into both lists and the local database. Matching compares strings, so
					// userId "42" matches an entry whose int userId is 42.
					if(email!=null){
						for(UserVO u : mAllowedUsers) {
							if(userId.equals(Integer.toString(u.userId))) {
								u.bMcaAccess = admin;
								u.email = email;
								break;
							}					
						}
						for(UserVO u : mUsers){
							if(userId.equals(Integer.toString(u.userId))) {
								u.bMcaAccess = admin;
								u.email = email;
								break;
							}				
						}
						
						// Here the id is parsed as an int, unlike the long parse in UserCheckTask.
						ZaldaNiaMobileApplication.getDBInstance(context).updateUserEmail(Integer.parseInt(userId), email);
						ZaldaNiaMobileApplication.getDBInstance(context).updateUserPermission(Integer.parseInt(userId), PermissionCodes.MCA_ACCESS, admin);
					}
				}
			} catch(Exception e) {
				if(Constants.DEBUG) {
					Logger.e(TNAME, ExceptionUtil.exception(e));
				}
			}
		}
		
	}
}
