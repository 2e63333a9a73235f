package com.zaldania.mobile;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zaldania.mobile.common.ActivityManager;
import com.zaldania.mobile.common.Constants;
import com.zaldania.mobile.common.wz.ProgressDialogFactory;
import com.zaldania.mobile.common.wz.ToastFactory;
import com.zaldania.mobile.logic.AuthService;
import com.zaldania.mobile.util.ExceptionUtil;
import com.zaldania.mobile.util.JsonUtil;
import com.zaldania.mobile.util.Logger;
import com.zaldania.mobile.util.NetworkUtil;
import com.zaldania.mobile.util.StringUtil;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectView;

/**
 * Password Reset Activity
 */
@SuppressLint("ParserError")
public class PasswordResetActivity extends RoboActivity {

    private static final String CNAME = PasswordResetActivity.class.getSimpleName();

    // UI references.
    @InjectView(R.id.reset_email_edittext) private EditText emailText;
    @InjectView(R.id.send_email_button) private Button sendBtn;
    
    private String email;
    ProgressDialog pd;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        //Show the Up button in the action bar.
        super.getActionBar().setDisplayHomeAsUpEnabled(true);
        
        ActivityManager.addTemp(this);
        setContentView(R.layout.activity_password_reset);
        
        // The Done key runs the same validation as the send button.
        emailText.setOnEditorActionListener(new ClickDoneKeyboardListener());
        sendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { 
				
				// Reset errors.
				emailText.setError(null);

				// Store values at the time of the reset attempt.
				email = emailText.getText().toString();

				boolean cancel = false;
				View focusView = null;

				// Check for a valid email address.
				if (TextUtils.isEmpty(email)) {
					emailText.setError(getString(R.string.err_field_required));
					focusView = emailText;
					cancel = true;
				} else if (!email.contains("@")) {
					emailText.setError(getString(R.string.err_invalid_email));
					focusView = emailText;
					cancel = true;
				}

				if (cancel) {
					// There was an error; don't attempt the reset and focus the
					// form field with an error.
					focusView.requestFocus();
				} else {
					Logger.d(CNAME, "Send Request for Password Reset");
					// Begin async task to attempt to reset password
					sendPasswordReset(v);
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(emailText.getWindowToken(), 0);
				}
			}
		}); 
        
    }
    
    @Override 
	public void onBackPressed() {
		super.onBackPressed();
 		finish();
	}
    
	@Override
	public void onPause () {
		super.onPause();
	}
    
	protected Context ctx() {
        return this;
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	// No menu items are added.
		return true;
	}
    
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		// Up button goes back
		if (itemId == android.R.id.home) {
			onBackPressed(); 
			return true;
		} 
		return super.onOptionsItemSelected(item);
	}
    /**
     * Sends a password reset request for the entered email.
     * @param view
     */
    public void sendPasswordReset(View view) {
        if (!NetworkUtil.isAvailable(ctx())) {
            ToastFactory.showShort(ctx(), this.getString(R.string.err_network));    
        } else {
    		try {
    			email = emailText.getText().toString();
    			// The thread pool lets this run alongside other tasks instead of queueing behind
    			// them. The "" argument is unused because the email is passed through the
    			// constructor.
    			new PasswordResetTask(email).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    		} catch (Exception e) {
    			// Any failure to start the task shows the blank-field message.
    			ToastFactory.showShort(ctx(), this.getString(R.string.err_login_blank_field));
    			if (Constants.DEBUG) Logger.e(CNAME, ExceptionUtil.exception(e));
    		}
        }
    }
    
    /**
     * Sends the reset request when the keyboard's Done action is pressed.
     */
    class ClickDoneKeyboardListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        	if(actionId == EditorInfo.IME_ACTION_DONE) {
                // Reset errors.
                emailText.setError(null);

                // Store values at the time of the reset attempt.
                email = emailText.getText().toString();

                boolean cancel = false;
                View focusView = null;

                // Check for a valid email address.
                if (TextUtils.isEmpty(email)) {
                	emailText.setError(getString(R.string.err_field_required));
                    focusView = emailText;
                    cancel = true;
                } else if (!email.contains("@")) {
                	emailText.setError(getString(R.string.err_invalid_email));
                    focusView = emailText;
                    cancel = true;
                }

                if (cancel) {
                    // There was an error; don't attempt the reset and focus the
                    // form field with an error.
                    focusView.requestFocus();
                } else if (!NetworkUtil.isAvailable(ctx())) {
	                ToastFactory.showShort(ctx(), PasswordResetActivity.this.getString(R.string.err_network));
	            } else {
                    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    // toggleSoftInput toggles the keyboard, so it closes it only when it is
                    // currently shown.
                    imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,  0);
                    Logger.d(CNAME, "Send Request for Password Reset");
                    // Begin async task to attempt to reset password
                    sendPasswordReset(textView);
                }
            } else {
            	return false;
            } 
            // Returning true consumes the Done action so the keyboard's default handling does not
            // run. Other actions return false and keep it.
            return true;
        }
    
    }
    
    /**
     * This AsyncTask requests a password reset for the input email.
     */
    class PasswordResetTask extends AsyncTask<String, Integer, String> {

        final String TNAME = PasswordResetTask.class.getSimpleName();

        private String email;
        
        public PasswordResetTask(final String email) {
            this.email = email;
        }

        @Override
        public void onPreExecute() {
          	if (Constants.DEBUG) Logger.d(TNAME, email);
          	// Initialize Progress Dialog properties
			pd = ProgressDialogFactory.create(ctx(), "", getString(R.string.load_sending_email), false);
    		if (pd != null) {
            	pd.show();
    		}
        }
        @Override
        protected String doInBackground(String... s) {
            String result = null;

            // An empty email sends no request and yields null.
            if (!StringUtil.isEmpty(email)) {

                if (Constants.DEBUG) Logger.d(CNAME, "email=" + email);

                try {

                    // Any exception leaves result null, which onPostExecute reports as a failure.
                    result = AuthService.newInstance().resetPassword(ctx(), email, 30000);    

                } catch (Exception e) {
                    if (Constants.DEBUG) Logger.e(CNAME, ExceptionUtil.exception(e));
                }  
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            if ((Constants.DEBUG) && (result != null)) {Logger.d(CNAME, "result=" + result);}
    		if (pd != null && pd.isShowing()) {
    			pd.dismiss();
    		}
            // A null result, from an empty email or a failed request, shows the reset failure.
            if (result != null) {
                try { 
                   // Request accepted, therefore go to the login screen.
                   if("10000".equals(JsonUtil.getString(result, "code"))) {

                       ToastFactory.showShort(ctx(), PasswordResetActivity.this.getString(R.string.success_password_reset));
                       Intent i = new Intent(PasswordResetActivity.this, LoginActivity.class);
                       // This activity is not finished here, so it stays below the login screen on
                       // the back stack.
                       startActivity(i);
                   } else {

                       ToastFactory.showShort(ctx(), PasswordResetActivity.this.getString(R.string.err_password_reset_field));

                   }

                } catch (Exception e) {
                    if (Constants.DEBUG) Logger.e(CNAME, ExceptionUtil.exception(e));
                }
            } else {
                ToastFactory.showShort(ctx(), PasswordResetActivity.this.getString(R.string.err_password_reset_field));
            }
        }
    }

}
