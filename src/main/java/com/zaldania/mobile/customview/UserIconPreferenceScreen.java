/*
 * Draws a preference row from its own layout. On each bind it fills the view with id icon from the
 * profile image cache, keyed by the user id as decimal text, or starts GetAvatarTask on the thread
 * pool when the cache has nothing. setUserId must be called before the row is bound; otherwise the
 * key is "0".
 */
package com.zaldania.mobile.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.preference.Preference;
import android.view.View;
import android.widget.ImageView;

import com.zaldania.mobile.R;
import com.zaldania.mobile.ZaldaNiaMobileApplication;
import com.zaldania.mobile.common.Constants;
import com.zaldania.mobile.task.GetAvatarTask;
import com.zaldania.mobile.util.Logger;

/**
 * A user's row in Settings: the user's name (the title) with the user's picture, taken from the
 * profile image cache or loaded by GetAvatarTask on a miss.
 */
public class UserIconPreferenceScreen extends Preference {

	static final String CNAME = UserIconPreferenceScreen.class.getSimpleName();

	private int userId;

	public UserIconPreferenceScreen(final Context context) {
		super(context);
		setLayoutResource(R.layout.preference_device_time);
	}

	@Override
	public void onBindView(final View view) {
		super.onBindView(view);

		ImageView userIcon = (ImageView) view.findViewById(R.id.icon);
		// A layout without that view gets no picture and starts no load.
		if (userIcon == null) {
			return;
		}
		Bitmap bitmap = ZaldaNiaMobileApplication.getUserProfileImageFromCache(Integer.toString(userId));
		if (bitmap == null) {
			if (Constants.DEBUG) {
				Logger.d(CNAME, "User Profile Cache Missed");
			}
			// The thread pool executor lets several rows load at once instead of waiting on
			// AsyncTask's serial executor.
			new GetAvatarTask(getContext(), userIcon, Integer.toString(userId)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
		} else {
			userIcon.setImageBitmap(bitmap);
		}
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getUserId() {
		return userId;
	}
}
