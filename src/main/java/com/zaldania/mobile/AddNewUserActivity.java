/*
 * Collects a new user's name, age, email, password and three permission switches, checks them, and
 * registers the user with a background task. The task calls AuthService.createUser, and when the
 * returned JSON code is "10000" takes its data field as the new user id and calls
 * DeviceService.setEableUser for the device id received from the launching intent. On success it
 * records the device and user ids in the local database, finishes the screen and notifies
 * user-data observers. A running task is carried across configuration changes through
 * NonConfigurationInstance, while the device id is kept in the saved instance state.
 */
package com.zaldania.mobile;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.zaldania.mobile.common.Constants;
import com.zaldania.mobile.common.wz.ProgressDialogFactory;
import com.zaldania.mobile.common.wz.ToastFactory;
import com.zaldania.mobile.logic.AuthService;
import com.zaldania.mobile.logic.DeviceService;
import com.zaldania.mobile.misc.ExtendedAsyncTask;
import com.zaldania.mobile.misc.NonConfigurationInstance;
import com.zaldania.mobile.util.ExceptionUtil;
import com.zaldania.mobile.util.JsonUtil;
import com.zaldania.mobile.util.Logger;
import com.zaldania.mobile.vo.UserVO;

public class AddNewUserActivity extends Activity {
	
	private static final String CNAME = AddNewUserActivity.class.getSimpleName();
	
	/**
	 * These fields hold the values read by the latest attemptSignUp call.
	 */
	private String mFirstName;
	private String mLastName;
	private String mEmail;
	private String mPassword;
	
	private int mAge;
	
	private boolean bWebAppAllow;
	private boolean bWebAppkidAllow;
	private boolean bAdvanBrowser;
	
	/**
	 * Also stored as mNonConfigurationInstance while running, so it can be handed to a recreated
	 * activity.
	 */
	private UserRegistrationTask mRegisterTask = null;
    private NonConfigurationInstance mNonConfigurationInstance;
    
    /**
     * Parsed with Long.parseLong when the successful result is written to the database.
     */
    private String mDeviceId;
    
	// UI references.
	private EditText mFirstNameView;
	private EditText mLastNameView;
	private EditText mAgeView;
	private EditText mEmailView;
	private EditText mPasswordView;
	private Switch mWebAppAllowView;
	private Switch mWebAppKidsView;
	private Switch mAdvancedBrow;
	private Button mAddNewUserButton;
	

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_add_new_user);
		
		// Show the Up button in the action bar.
		setupActionBar();
		
		// Saved state wins so the id survives recreation; on first launch it comes from the
		// launching intent's extras under the same key.
		if ( savedInstanceState != null )	{
			mDeviceId = savedInstanceState.getString("DEVICE_ID");
		}	else {
			mDeviceId = getIntent().getExtras().getString("DEVICE_ID");
		}
		
		Logger.d(CNAME, "Device Id : " + mDeviceId);
		
		// Set up the signup form.
		mFirstNameView = (EditText) findViewById(R.id.reg_firstname);
		mLastNameView = (EditText) findViewById(R.id.reg_lastname);
		mAgeView = (EditText) findViewById(R.id.reg_age);
		mEmailView = (EditText) findViewById(R.id.reg_email);
		mPasswordView = (EditText) findViewById(R.id.reg_password);
		mWebAppAllowView = (Switch) findViewById(R.id.allowToggleButton);
		mWebAppKidsView = (Switch) findViewById(R.id.kidsToggleButton);
		mAdvancedBrow = (Switch) findViewById(R.id.advancedToggleButton);
		mAddNewUserButton = (Button) findViewById(R.id.addNewUserButton);
		
		mPasswordView.setTypeface(Typeface.DEFAULT);
		mPasswordView.setTransformationMethod(new PasswordTransformationMethod());
		
		mPasswordView.setOnEditorActionListener(
			new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView textView
						, int id
						, KeyEvent keyEvent) {
					// && binds tighter than ||, so this fires on the key-down of an Enter key event,
					// or on IME_ACTION_DONE with or without an event.
					if (
							keyEvent != null 
							&& keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER
							&& keyEvent.getAction() == KeyEvent.ACTION_DOWN
							|| id == EditorInfo.IME_ACTION_DONE
					) {
						attemptSignUp();
						return true;
					}
					return false;
				}	// public boolean onEditorAction(...)
			} // OnEditorActionListener()
		); // setOnEditorActionListener().
		
		// The kids switch is shown only while the web-app switch is checked, and GONE removes it
		// from layout; its checked state is still read in attemptSignUp even while hidden.
		mWebAppAllowView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			/* (non-Javadoc)
			 * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton, boolean)
			 */
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if ( isChecked )	{
					mWebAppKidsView.setVisibility(View.VISIBLE);
				}	else {
					mWebAppKidsView.setVisibility(View.GONE);
				}
			}
		});
		
		mAddNewUserButton
			.setOnClickListener(new View.OnClickListener() {
				
				/* (non-Javadoc)
				 * @see android.view.View.OnClickListener#onClick(android.view.View)
				 */
				@Override
				public void onClick(View view) {
					attemptSignUp();					
				}
			}); // OnClickListener().
    
		// The object retained by the previous instance, if any, is handed this new activity
		// through restore.
		mNonConfigurationInstance = (NonConfigurationInstance)getLastNonConfigurationInstance();
		if ( mNonConfigurationInstance != null )	{
			mNonConfigurationInstance.restore(this);
		}
	}
	
	/**
	 * Called with the new task when sign-up starts and with null when the task finishes, so only a
	 * running task is retained.
	 */
	public void setNonConfigurationInstance(NonConfigurationInstance inst) {
        mNonConfigurationInstance = inst;
    }
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Hands a running registration task to the next instance when retain() agrees.
		if ( mNonConfigurationInstance != null && mNonConfigurationInstance.retain() )	{
			return mNonConfigurationInstance;
		}
		return null;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key matches the one read back in onCreate.
		outState.putString("DEVICE_ID", mDeviceId);
	}

	/**
	 * Set up the {@link android.app.ActionBar}, if the API is available.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
		// getActionBar() is only called on HONEYCOMB or later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	private Context ctx() {
		return this;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The Up button behaves the same as Back.
		case android.R.id.home:
			this.onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private Activity activity() {
		return this;
	}
	
	/**
	 * Validation rules: first name is required, last name is not checked, email is optional but
	 * must contain "@" when given, and email and password must both be given or both be empty.
	 * Each failing check overwrites focusView, so focus lands on the last failing field; for
	 * example an empty first name plus email "ab" with password "x" focuses the email field. Only
	 * when every check passes is a UserVO built and the registration task started.
	 */
	public void attemptSignUp()	{
		
		// Clearing errors first keeps messages from an earlier attempt from lingering on fields
		// that are now valid.
		mFirstNameView.setError(null);
		mLastNameView.setError(null);
		mAgeView.setError(null);
		mEmailView.setError(null);
		mPasswordView.setError(null);
		
		mFirstName = mFirstNameView.getText().toString();
		mLastName = mLastNameView.getText().toString();
		// Empty age becomes 0; text that isn't a valid int, such as "3000000000", is shown as an
		// error on the age field and nothing is sent.
		if ( mAgeView.getText().toString().length() != 0 )	{
			try {
				mAge = Integer.parseInt(mAgeView.getText().toString());
			} catch ( NumberFormatException e )	{
				mAgeView.setError(getString(R.string.err_invalid_age));
				mAgeView.requestFocus();
				return;
			}
		}	else {
			mAge = 0;
		}
		mEmail =  mEmailView.getText().toString();
		mPassword = mPasswordView.getText().toString();
		
		bWebAppAllow = mWebAppAllowView.isChecked();
		bWebAppkidAllow = mWebAppKidsView.isChecked();
		
		bAdvanBrowser = mAdvancedBrow.isChecked();
		
		boolean cancel = false;
		View focusView = null;
		
		if ( TextUtils.isEmpty(mFirstName) )	{
			mFirstNameView.setError(getString(R.string.err_field_required));
			focusView = mFirstNameView;
			cancel = true;
		}
		
		if ( !mEmail.isEmpty() )	{
			if ( !mEmail.contains("@")){
				mEmailView.setError(getString(R.string.err_invalid_email));
				focusView = mEmailView;
				cancel = true;
			}
		}
		
		// Example: email "a@b" with an empty password sets the password-required error.
		if ( !mEmail.isEmpty() ) 	{
			if ( mPassword.isEmpty() ) {
				mPasswordView.setError(getString(R.string.err_password_required));
				focusView = mPasswordView;
				cancel = true;
			}
		}
		
		// Example: an empty email with password "x" sets the email-required error.
		if ( mEmail.isEmpty() ) 	{
			if ( !mPassword.isEmpty() ) {
				mEmailView.setError(getString(R.string.err_email_required));
				focusView = mEmailView;
				cancel = true;
			}
		}
		
		if ( cancel ) {
			// There was an error; don't attempt add user and focus the first
			// form field with an error.
			focusView.requestFocus();
		} else {
			Logger.d(CNAME, "First Name : " + mFirstName);
			Logger.d(CNAME, "Last Name : " + mLastName);
			Logger.d(CNAME, "Full Name : " + mFirstName + " " + mLastName);
			Logger.d(CNAME, "Age : " + mAge);
			Logger.d(CNAME, "Email : " + mEmail);
			Logger.d(CNAME, "Web App : " + bWebAppAllow);
			Logger.d(CNAME, "Kid's Only : " + bWebAppkidAllow);
			Logger.d(CNAME, "ZaldaNia Browser : " + bAdvanBrowser);
			
			// The full name joins first and last with one space, so an empty last name leaves a
			// trailing space, e.g. "Ann ".
			UserVO vo = UserVO.newInstance(0, false, mEmail, mPassword, mFirstName
					, mLastName, mAge, "en_US", 0, 0, false, mFirstName + " " + mLastName
					, false, false, true, bWebAppAllow, bWebAppkidAllow, bAdvanBrowser);
			
			mRegisterTask = new UserRegistrationTask(activity(), mDeviceId, vo);
			// Registered before execution so that a rotation during the request retains this task.
			setNonConfigurationInstance(mRegisterTask);
			// THREAD_POOL_EXECUTOR lets the task run alongside other AsyncTasks instead of waiting
			// on the default serial executor; the "" argument is not read by doInBackground.
			mRegisterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
		}
	}
	
	/**
	 * Runs two requests in sequence, user creation and then device enabling, and returns true only
	 * if both succeed.
	 */
	public class UserRegistrationTask extends ExtendedAsyncTask<String, Integer, Boolean> {

		final String TNAME = UserRegistrationTask.class.getSimpleName();
		private String mDeviceId;
		private UserVO vo;
		private String mUserId;
		
		public UserRegistrationTask(Activity activity, String deviceId, UserVO vo) {
			super(activity);
			this.mDeviceId = deviceId;
			this.vo = vo;
		}

		@Override
		protected void showProgressDialog() {
			mProgressDialog = ProgressDialogFactory.create(mActivity, "",
					mContext.getString(R.string.load_adding), false);
			// The dialog is shown only if the factory returned one.
			if (mProgressDialog != null) {
				mProgressDialog.show();
			}

		}

		@Override
		protected Boolean doInBackground(String... params) {
			
			// A missing UserVO fails at once without any request.
			if ( vo == null ) {
				return false;
			}
			
			try	{
				// Create Add New User Request
				String jo = AuthService.newInstance().createUser(AddNewUserActivity.this.ctx(), vo,
						30000);
				
				// A null response from createUser counts as failure.
				if ( jo == null )	{
					return false;
				}	else {
					String resultCode = JsonUtil.getString(jo, "code");
					
					Logger.d(TNAME, "Result Data : " + JsonUtil.getString(jo, "data"));
					// Only code "10000" continues; the data field becomes the user id and the
					// result of setEableUser becomes the task result. Any other code, or any
					// exception, yields false.
					if("10000".equals(resultCode)) {
						mUserId = JsonUtil.getString(jo, "data");
						return DeviceService.newInstance().setEableUser(AddNewUserActivity.this.ctx(), mDeviceId, mUserId, 30000);
					} else {
						Logger.d(TNAME, AddNewUserActivity.this.ctx().getString(R.string.err_request_failed));
						return false;
					}
				}
				
			}	catch ( Exception e )	{
				if(Constants.DEBUG) {
					Logger.e(TNAME, ExceptionUtil.exception(e));
				}
				return false;
			}
		} // END doInBackground()
		
		@Override
		protected void onPostExecute(Boolean result) {
			
			((AddNewUserActivity)mActivity).setNonConfigurationInstance(null);
			removeProgressDialog();
			if(Constants.DEBUG) {
				Logger.d(TNAME, "result = " + result);
			}
			
			// On failure a long toast is shown and the screen stays open so the user can try
			// again.
			if(!result) {
				ToastFactory.showLong(AddNewUserActivity.this.ctx(), AddNewUserActivity.this.ctx().getString(
						R.string.err_add_new_user_request_failed));
				Logger.d(TNAME, AddNewUserActivity.this.ctx().getString(
							R.string.err_add_new_user_request_failed));
			} else {
				try {
					ToastFactory.showShort(AddNewUserActivity.this.ctx(),
							AddNewUserActivity.this.ctx().getString(R.string.success_add_new_user));
					Logger.d(TNAME, AddNewUserActivity.this.ctx().getString(R.string.success_add_new_user));
					// Both ids go through Long.parseLong; a non-numeric id throws, is logged only
					// in debug builds, and skips finish and the observer notification, so the
					// screen stays open after the success toast.
					ZaldaNiaMobileApplication.getDBInstance(AddNewUserActivity.this.ctx()).createAllowedUser(
							Long.parseLong(mDeviceId), Long.parseLong(mUserId));
					mActivity.finish();
					// Observers are notified only after the allowed-user row has been written.
					ZaldaNiaMobileApplication.notifyUserDataChangedObservers();
				} catch (Exception e) {
					if(Constants.DEBUG) {
						Logger.e(TNAME, ExceptionUtil.exception(e));
					}
				}
			}
		} // END onPostExecute()
	} // UserRegistrationTask.
}
