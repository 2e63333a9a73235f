/*
 * Preference dialog for changing the user's password. As the retype field changes, a label shows
 * whether the two entries match. On OK, mismatched or blank entries produce a toast. Otherwise a
 * background task sends the new password through AuthService with a progress dialog, then toasts
 * the outcome. Only after the server reports success is the new password passed to
 * AuthService.changePasswordInfo.
 */
package com.zaldania.mobile.customview;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zaldania.mobile.R;
import com.zaldania.mobile.common.Constants;
import com.zaldania.mobile.common.wz.ProgressDialogFactory;
import com.zaldania.mobile.common.wz.ToastFactory;
import com.zaldania.mobile.logic.AuthService;
import com.zaldania.mobile.util.ExceptionUtil;
import com.zaldania.mobile.util.Logger;

public class ChangePasswordDialogPreference extends DialogPreference {

	/**
	 * Last values read by the watcher; onDialogClosed reads the fields again itself.
	 */
	private String mText;
	private String mReText;
	private EditText mNewPasswordText;
	private EditText mRePasswordText;
	private TextView errorText;
	private Button positiveBtn;
	/**
	 * Shared with ChangePasswordTask: it is created in onPreExecute and dismissed in
	 * onPostExecute.
	 */
	private ProgressDialog pd;
	private Context context;
	static final String CNAME = ChangePasswordDialogPreference.class
			.getSimpleName();

	public ChangePasswordDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setDialogLayoutResource(R.layout.dialog_change_password);
	}

	@Override
	protected void onBindDialogView(View view) {
		mNewPasswordText = (EditText) view
				.findViewById(R.id.new_password_edittext);
		// The default typeface and an explicit password transformation are set together, so input
		// is masked in the normal font.
		mNewPasswordText.setTypeface(Typeface.DEFAULT);
		mNewPasswordText.setTransformationMethod(new PasswordTransformationMethod());
		mRePasswordText = (EditText) view
				.findViewById(R.id.re_new_password_edittext);
		mRePasswordText.setTypeface(Typeface.DEFAULT);
		mRePasswordText.setTransformationMethod(new PasswordTransformationMethod());

		errorText = (TextView) view.findViewById(R.id.confirm_description_text);

		// The match check runs only when the retype field is edited. Changing the first field
		// afterwards leaves the old message until the retype field changes again.
		mRePasswordText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				mText = mNewPasswordText.getText().toString();
				mReText = mRePasswordText.getText().toString();

				// An empty retype field hides the label instead of showing a mismatch.
				if (mReText.length() == 0) {
					errorText.setVisibility(View.INVISIBLE);
				} else {

					errorText.setVisibility(View.VISIBLE);

					// Example: "abc" and "abc" show the match message in white, "abc" and "abd"
					// the problem message in red.
					if (mText.equals(mReText)) {
						errorText.setText(R.string.msg_change_password_equal);
						errorText.setTextColor(getContext().getResources()
								.getColor(R.color.white));
					}else{
						errorText.setText(R.string.msg_change_password_problem);
						errorText.setTextColor(getContext().getResources()
								.getColor(R.color.red));
					}
				}

			}
		});

		super.onBindDialogView(view);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// Cancel does nothing here.
		if (positiveResult) {
			String newText = mNewPasswordText.getText().toString();
			String ReText = mRePasswordText.getText().toString();

			// Mismatch is checked first. Two whitespace-only entries that match, such as "  " and
			// "  ", then fail the trimmed emptiness check.
			if (!newText.equals(ReText)) {
				ToastFactory.showShort(context,
						context.getString(R.string.err_not_matched_password));
				Logger.d(CNAME,
						context.getString(R.string.err_not_matched_password));
			}else if (newText.trim().isEmpty() || ReText.trim().isEmpty()) {
				ToastFactory.showShort(context,
						context.getString(R.string.err_password_empty));
				Logger.d(CNAME,
						context.getString(R.string.err_password_empty));
			} else {
				// The empty string parameter is not read by the task. The password comes in
				// through the constructor.
				new ChangePasswordTask(getContext(), newText).executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, "");
				// The superclass is reached only on this path, not after a rejected entry.
				super.onDialogClosed(positiveResult);
			}
		}
	}

	/**
	 * Runs the password change off the UI thread. Its pre and post steps run on the UI thread and
	 * share the outer pd.
	 */
	private class ChangePasswordTask extends AsyncTask<String, Integer, Boolean> {
		final String TNAME = ChangePasswordTask.class.getSimpleName();
		private Context context;
		private String newText;

		public ChangePasswordTask(Context context, String newText) {
			this.context = context;
			this.newText = newText;
		}

		@Override
		public void onPreExecute() {
			super.onPreExecute();
			pd = ProgressDialogFactory.create(context, "",
					context.getString(R.string.load_changing), false);
			if (pd != null) {
				pd.show();
			}
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Stays false if the service call throws, so onPostExecute reports a failure and never
			// receives null.
			Boolean result = false;
			try {
				result = AuthService.newInstance().changePassword(context,
						newText, 30000);
			} catch (Exception e) {
				if (Constants.DEBUG) {
					Logger.e(TNAME, ExceptionUtil.exception(e));
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (Constants.DEBUG) {
				Logger.d(TNAME, "result=" + result);
			}
			if (pd != null && pd.isShowing()) {
				pd.dismiss();
			}
			try {
				// Only a true result from the server reaches the local update below.
				if (!result) {
					ToastFactory.showShort(context,
							context.getString(R.string.toast_changing_password_failed));
					Logger.d(TNAME, context.getString(R.string.toast_changing_password_failed));
				} else {
					ToastFactory.showShort(context,
							context.getString(R.string.toast_changed_password));
					Logger.d(TNAME, context.getString(R.string.toast_changed_password));
					// The local copy is updated only after the server confirmed the change. An
					// exception here is logged only in DEBUG, after the success toast has already
					// shown.
					AuthService.changePasswordInfo(context, newText);
				}
			} catch (Exception e) {
				if (Constants.DEBUG) {
					Logger.e(TNAME, ExceptionUtil.exception(e));
				}
			}
		}

	}
}
