/*
 * Shows a preference screen inflated from the device_time_limit XML resource. It reads a device id
 * and a user id from the fragment arguments and carries one string across instance-state saves.
 */
package com.zaldania.mobile.fr;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.zaldania.mobile.R;

public class DeviceTimeLimitFragment extends PreferenceFragment {
	
	private static final String CNAME = DeviceHistoryFragment.class.getSimpleName();

	public static final String ARG_DEVICE_ID = "device_id";
	public static final String ARG_USER_ID = "user_id";
	
	private static final String KEY_CONTENT = "DeviceActivityFragment";

	private String mContent;

	private String mDeviceId;
	private String mUserId;
	
	
	protected Context ctx() {
		return getActivity();
	}

	protected Activity activity() {
		return getActivity();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initialize();
		// Falls back to an empty bundle, so missing arguments leave both ids null instead of
		// throwing.
		Bundle b = getArguments() != null ? getArguments() : new Bundle();

		mDeviceId = b.getString(ARG_DEVICE_ID);
		mUserId = b.getString(ARG_USER_ID);
		// On a first creation there is no saved state, so mContent stays null until a later save
		// and restore round-trips it.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(KEY_CONTENT)) {
			this.mContent = savedInstanceState.getString(KEY_CONTENT);
		}
		
		addPreferencesFromResource(R.xml.device_time_limit);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(KEY_CONTENT, mContent);
	}
	
	private void initialize(){
	}
}
