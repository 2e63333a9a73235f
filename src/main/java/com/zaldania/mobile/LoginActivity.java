/*
 * Collects an email and password, checks them locally, and signs in on a background AsyncTask. On
 * a successful reply it stores the credentials and token in preferences, hands them to AuthService
 * and opens MainActivity. attemptLogin is the single entry point, reached from the sign-in button
 * or the keyboard's Enter or Done action. It starts LoginTask only when both fields pass
 * validation and the network is available. LoginTask shares the progress dialog field pd with the
 * activity: onPreExecute shows it and onPostExecute dismisses it before reading the reply. In
 * debug builds, tapping the logo lets the user pick a server URL that is written to preferences
 * under server_url.
 */
package com.zaldania.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldania.mobile.common.Constants;
import com.zaldania.mobile.common.wz.ProgressDialogFactory;
import com.zaldania.mobile.common.wz.ToastFactory;
import com.zaldania.mobile.logic.AuthService;
import com.zaldania.mobile.util.Base64Util;
import com.zaldania.mobile.util.ExceptionUtil;
import com.zaldania.mobile.util.JsonUtil;
import com.zaldania.mobile.util.Logger;
import com.zaldania.mobile.util.NetworkUtil;
import com.zaldania.mobile.util.PrefsUtil;
import com.zaldania.mobile.util.StringUtil;
import com.zaldania.mobile.vo.UserInfo;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

	static final String CNAME = LoginActivity.class.getSimpleName();

	private EditText mEmailView;
	private EditText mPasswordView;

	private Button mSigninButtion;

	private ImageView mLogoView;

	private LoginTask mLoginTask;

	private LayoutInflater mInflater;

	/**
	 * Shared with LoginTask: created and shown in onPreExecute, dismissed in onPostExecute, and
	 * null until the first login attempt.
	 */
	ProgressDialog pd;
	/**
	 * Set by the first back press and cleared 2000 ms later by a posted Runnable; a second press
	 * while it is true lets the activity close.
	 */
	boolean doubleBackToExitPressedOnce = false;
	/**
	 * Index of the checked server in the debug dialog. -1 means nothing is chosen yet, so the
	 * dialog opens with no item checked and Set shows a warning toast instead of saving.
	 */
	private int server_selected = -1;

	/**
	 * Raw field text copied on each attemptLogin call and not cleared afterwards.
	 */
	private String mEmail;
	private String mPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		mInflater = LayoutInflater.from(this);

		mLogoView = (ImageView) findViewById(R.id.image_logo);
		mEmailView = (EditText) findViewById(R.id.email);
		mPasswordView = (EditText) findViewById(R.id.password);
		mSigninButtion = (Button) findViewById(R.id.sign_in_button);

		mPasswordView.setOnEditorActionListener( new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				if ( (keyEvent != null && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (id == EditorInfo.IME_ACTION_DONE) ) {
					Logger.i(CNAME, "Action Done");
					attemptLogin();
					return true;
				}
				return false;
			}
		});

		// Only debug builds get the server picker; release builds leave the logo without a click
		// listener.
		if (Constants.DEBUG) {
			mLogoView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Logger.d(CNAME, "Logo View clicked");

					CharSequence servers[] = new CharSequence[] { "Production", "Stage Ireland", "Stage Tokyo" };

					AlertDialog.Builder builder = new AlertDialog.Builder(ctx()).setTitle(R.string.lbl_server_title)
							.setCancelable(false)
							.setSingleChoiceItems(servers, server_selected, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Only records the choice; nothing is saved until Set is
									// tapped, so Cancel leaves the stored URL unchanged.
									server_selected = which;
								}
							})
							.setPositiveButton(R.string.lbl_set, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Logger.d(CNAME, "Selected value = " + server_selected);
									// Indices follow the order of the servers array: 0, 1 and 2
									// each map to one fixed base URL, and -1 (no pick) falls
									// through to the toast.
									if (server_selected == 0) {
										saveServer("https://prod.example/app");
									} else if (server_selected == 1) {
										saveServer("https://stage01.example/app");
									} else if (server_selected == 2) {
										saveServer("http://demo.example/app");
									} else {
										ToastFactory.showShort(ctx(), "You didn't select the server");
									}
								}
							}).setNegativeButton(R.string.lbl_cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Do nothing here.
								}
							});
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				}
			});
		}

		mPasswordView.setTypeface(Typeface.DEFAULT);
		mPasswordView.setTransformationMethod(new PasswordTransformationMethod());
		mPasswordView.setOnEditorActionListener( new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				// A hardware Enter counts only on ACTION_DOWN, so one key press, which also sends
				// ACTION_UP, starts a single login. The IME Done action needs no key event.
				if ( (keyEvent != null && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) && keyEvent.getAction() == KeyEvent.ACTION_DOWN) || (id == EditorInfo.IME_ACTION_DONE) ) {
					Logger.i(CNAME, "Action Done");
					attemptLogin();
					return true;
				}
				return false;
			}
		});

		mSigninButtion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				attemptLogin();
			}
		});

		makePasswordResetLink();

		// Asks for the soft keyboard to appear as soon as the screen is built.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
	}

	@Override
	public void onBackPressed() {
		// Example: a first press at 0 s shows the exit toast. A second press at 1.5 s reaches
		// super and closes the screen, while a second press at 2.5 s finds the flag reset and only
		// shows the toast again.
		if (doubleBackToExitPressedOnce) {
			super.onBackPressed();
		} else {
			doubleBackToExitPressedOnce = true;
			ToastFactory.showShort(this, getString(R.string.lbl_exit));
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					doubleBackToExitPressedOnce = false;
				}
			}, 2000);

		}
	}

	public void onStop() {
		super.onStop();
	}

	/**
	 * Returns the activity itself, so the inner listeners and LoginTask get a Context without
	 * writing LoginActivity.this.
	 */
	protected Context ctx() {
		return this;
	}

	private void makePasswordResetLink() {
		TextView clickView = (TextView) findViewById(R.id.activity_password_resetview);
		clickView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this, PasswordResetActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * Clears old errors, then validates: both fields must be non-empty and the email must contain
	 * '@'. Every failing field shows an error, but focus goes only to the last field that failed.
	 */
	public void attemptLogin() {
		mEmailView.setError(null);
		mPasswordView.setError(null);

		mEmail = mEmailView.getText().toString();
		mPassword = mPasswordView.getText().toString();

		boolean cancel = false;
		View focusView = null;

		if (TextUtils.isEmpty(mPassword)) {
			mPasswordView.setError(getString(R.string.err_field_required));
			focusView = mPasswordView;
			cancel = true;
		}

		// Runs after the password check so an email error takes the focus. For example, with both
		// fields empty, both show errors and the email field gets focus.
		if (TextUtils.isEmpty(mEmail)) {
			mEmailView.setError(getString(R.string.err_field_required));
			focusView = mEmailView;
			cancel = true;
		} else if (!mEmail.contains("@")) {
			mEmailView.setError(getString(R.string.err_invalid_email));
			focusView = mEmailView;
			cancel = true;
		}

		if (cancel) {
			// cancel to login and then set focus to the invalid view
			focusView.requestFocus();
		} else {
			// The values inside the built UserInfo are checked again before sending; if either is
			// empty, only a toast is shown.
			UserInfo vo = UserInfo.create(mEmail, mPassword);
			if (StringUtil.isAnyEmpty(vo.email, vo.pw)) {
				ToastFactory.showShort(ctx(), getString(R.string.err_login_blank_field));
			} else {
				//hide the sofkeybord before login.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// Both fields' window tokens are passed, so the keyboard is hidden whichever field
				// held focus, before the progress dialog appears.
				imm.hideSoftInputFromWindow(mEmailView.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(mPasswordView.getWindowToken(), 0);

				boolean isOnline = NetworkUtil.isAvailable(ctx());
				if (!isOnline) {
					ToastFactory.showShort(ctx(), getString(R.string.err_network));
				} else {
					// Perform login
					mLoginTask = new LoginTask(vo);
					// Uses the thread pool executor rather than the default serial one, so the
					// login does not wait behind other AsyncTasks.
					mLoginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
				}
			}
		}
	}

	/**
	 * Writes the chosen base URL under server_url and returns PrefsUtil's success flag. The debug
	 * log reads the value back to show what was stored.
	 */
	private boolean saveServer(String url) {
		boolean result = PrefsUtil.addString(ctx(), "server_url", url);
		if (Constants.DEBUG) {
			Logger.d(CNAME, result + ", " + "server_url" + "=" + PrefsUtil.getString(ctx(), "server_url"));
		}
		return result;
	}

	/**
	 * Stores four Base64-encoded values in order: email, password, session id, user id. The email
	 * write's outcome is replaced by the password write's. Each later write runs only if the
	 * previous one succeeded, so false means a later key was not written while earlier keys may
	 * already be stored.
	 */
	private boolean save(String email, String pw, String session_id, String user_id) throws UnsupportedEncodingException {
		boolean result = false;
		result = PrefsUtil.addString(ctx(), "zaldania_username", Base64Util.encode(email));
		if (Constants.DEBUG) {
			Logger.d(CNAME, result + ", " + "zaldania_username" + "="
					+ Base64Util.decode(PrefsUtil.getString(ctx(), "zaldania_username")));
		}
		result = PrefsUtil.addString(ctx(), "zaldania_password", Base64Util.encode(pw));
		if (Constants.DEBUG) {
			Logger.d(CNAME, result + ", " + "zaldania_password" + "=" + "******");
		}
		if (result) {
			result = PrefsUtil.addString(ctx(), "zaldania_session_id", Base64Util.encode(session_id));
			if (Constants.DEBUG) {
				Logger.d(CNAME, result + ", " + "zaldania_session_id" + "=" + "******");
			}
			if (result) {
				result = PrefsUtil.addString(ctx(), "zaldania_user_id", Base64Util.encode(user_id));
				if (Constants.DEBUG) {
					Logger.d(CNAME, result + ", " + "zaldania_user_id" + "="
							+ Base64Util.decode(PrefsUtil.getString(ctx(), "zaldania_user_id")));
				}
				if (result) {
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Runs one login request. The execute params are unused; the credentials come from the
	 * UserInfo given to the constructor. The result is the string from AuthService.login, or null.
	 */
	private class LoginTask extends AsyncTask<String, Integer, String> {
		final String TNAME = LoginTask.class.getSimpleName();

		UserInfo vo;

		public LoginTask(UserInfo vo) {
			this.vo = vo;
		}

		@Override
		public void onPreExecute() {
			if (Constants.DEBUG) Logger.d(TNAME, vo.toString());

			// Non-cancelable progress dialog with an empty title. The null check lets login go on
			// even if no dialog is created.
			pd = ProgressDialogFactory.create(ctx(), "", getString(R.string.load_login), false);
			if (pd != null) {
				pd.show();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			String result = null;

			if (vo != null) {
				try {
					AuthService auth = AuthService.newInstance();
					// 30*1000 = 30000 is passed as the timeout argument. Any exception is logged
					// in debug builds and leaves result null.
					result = auth.login(ctx(), vo.email, vo.pw, 30*1000);
				} catch (Exception e) {
					if (Constants.DEBUG) Logger.e(TNAME, ExceptionUtil.exception(e));
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if (Constants.DEBUG) Logger.d(TNAME, "result="+result);

			// Dismissed before parsing, so every outcome below, errors included, leaves no dialog
			// on screen.
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}

			if (result != null) {
				try {
					String code = JsonUtil.getString(result, "code");
					// Only the code string "10000" counts as success. Any other code shows the
					// generic login error and returns focus to the email field.
					if ("10000".equals(code)) {
						JSONObject jsonObj = JsonUtil.jsonObject(JsonUtil.getString(result, "data"));

						String user_email = vo.email;
						// The password is hashed with SHA-256 before it is stored or passed to
						// AuthService; the email is kept as typed.
						String user_pw = StringUtil.sha256(vo.pw);
						// The token is trimmed of surrounding whitespace, and userId is read as an
						// int and turned back into a string. A missing key throws JSONException,
						// handled below.
						String session_id = jsonObj.getString("accessToken").trim();
						String user_id = Integer.toString(jsonObj.getJSONObject("user").getInt("userId"));

						// AuthService is updated and the screen changes only when every
						// preferences write reports success. finish() removes the login screen so
						// Back from MainActivity does not return here. If save returns false,
						// nothing is shown and the user stays here.
						if (save(user_email, user_pw, session_id, user_id)) {
							//sync authInfo
							AuthService.setAuthInfo(user_email, user_pw, session_id, user_id);
							//switch to main screen
							startActivity(new Intent(ctx(), MainActivity.class));
							finish();
						}
					} else {
						ToastFactory.showLong(ctx(), getString(R.string.err_login));
						mEmailView.requestFocus();
					}
				} catch (JSONException e) {
					if (Constants.DEBUG) Logger.e(TNAME, ExceptionUtil.exception(e));
					// A reply that is not the expected JSON is reported as a wrong server URL,
					// naming the base URL currently in use.
					String baseUrl = Constants.authServerUrl(ctx(), true);
					ToastFactory.showLong(ctx(), "The current server url " + baseUrl + ctx().getString(R.string.err_login_incorrect_url));
				} catch (Exception e) {
					// Any other failure, such as an encoding error thrown by save, gets the
					// generic login error.
					if (Constants.DEBUG) Logger.e(TNAME, ExceptionUtil.exception(e));
					ToastFactory.showLong(ctx(), getString(R.string.err_login));
				}
			} else {
				// no answer: the request failed or timed out
				ToastFactory.showLong(ctx(), getString(R.string.err_login));
			}
		}
	}
}
