/*
 * Collects a display name and URL for a new web app in a dialog and, when both are filled in,
 * hands them to CreateCutsomWebAppTask together with this fragment. Add validates the fields and
 * either flags the empty ones or starts the task on the thread-pool executor; Cancel just
 * dismisses.
 */
package com.zaldania.mobile.dialog.fr;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.zaldania.mobile.R;
import com.zaldania.mobile.task.CreateCutsomWebAppTask;
import com.zaldania.mobile.util.Logger;

public class CustomWebAppDialogFragment extends DialogFragment implements View.OnClickListener {

	private static final String CNAME = CustomWebAppDialogFragment.class.getSimpleName();

    private CustomWebAppDialogFragmentListener mListener;

    private EditText mNameView;
    private EditText mUrlView;

    private Button mAddButton;
    private Button mCancelButton;
    
    private String mDisplayName;
    private String mApplicationUrl;

    private int num;

    public static DialogFragment newInstance(int num){
        DialogFragment f = new CustomWebAppDialogFragment();

        Bundle args = new Bundle();
        args.putInt("num" , num);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.lbl_new_web_app);
        // Taps outside the dialog no longer dismiss it, so typed input is not lost to a stray
        // touch.
        getDialog().setCanceledOnTouchOutside(false);

        View view = inflater.inflate(R.layout.dialog_fr_custom_webapp_url, container);

        mNameView = (EditText) view.findViewById(R.id.custom_webapp_name);
        mUrlView = (EditText) view.findViewById(R.id.custom_webapp_url);
        mAddButton = (Button) view.findViewById(R.id.custom_webapp_add);
        mCancelButton = (Button) view.findViewById(R.id.custom_webapp_cancel);

        mAddButton.setOnClickListener(this);
        mCancelButton.setOnClickListener(this);
        return view;
    }
  
    /**
     * Returns the host activity, which is null while the fragment is detached.
     */
    public Context ctx(){
        return getActivity();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

	@Override
    public void onClick(View v) {
        if (v.equals(mAddButton)) {
            // Reset errors.
            mNameView.setError(null);
            mUrlView.setError(null);

            // Text is taken as typed, without trimming, so a value of only spaces counts as filled
            // in.
            mDisplayName = mNameView.getText().toString();
            mApplicationUrl = mUrlView.getText().toString();
            

            boolean cancel = false;
            View focusView = null;

            // Check that the URL and the name are filled in.
            if (TextUtils.isEmpty(mApplicationUrl)) {
                mUrlView.setError(getString(R.string.err_field_required));
                focusView = mUrlView;
                cancel = true;
            }

            // The name is checked after the URL, so when both are empty the focus goes to the name
            // field.
            if (TextUtils.isEmpty(mDisplayName) ) {
                mNameView.setError(getString(R.string.err_field_required));
                focusView = mNameView;
                cancel = true;
            }

            if (cancel) {
                // There was an error; don't attempt create and focus the first form field with an error.
                focusView.requestFocus();
            } else {
                Logger.i(CNAME, "Custom Web App displayName : "
					+ mDisplayName + ", applicationUrl : " + mApplicationUrl);
                // The fragment is passed along with the two values. Execution uses the shared
                // thread pool rather than the serial default, so the task can run alongside other
                // AsyncTasks.
                new CreateCutsomWebAppTask(ctx(), CustomWebAppDialogFragment.this,
					mDisplayName, mApplicationUrl)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            }
        } else if (v.equals(mCancelButton)) {
            dismiss();
        }
    }

    /**
     * Callback contract with a login action and a reset action, each taking the entered id.
     */
    public interface CustomWebAppDialogFragmentListener {
        void onAuthenticationLoginClicked(String id, String password);
        void onAuthenticationResetClicked(String id);
    }
}
