/*
 * Shows a settings row whose icon, when tapped, fetches the users allowed on one device and opens
 * DeviceTimeLimitActivity with them. The icon comes from the IconPreferenceScreen styled attribute
 * at construction, and onBindView wires a touch listener to it on each bind. A touch-up starts
 * UserAllowedListTask with the deviceId stored through setDeviceId and the row's visible title.
 * The task shows a progress dialog, loads the list off the main thread, records each user in the
 * local database, then passes the sorted list on to the next screen.
 */
package com.zaldania.mobile.customview;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldania.mobile.DeviceTimeLimitActivity;
import com.zaldania.mobile.ZaldaNiaMobileApplication;
import com.zaldania.mobile.R;
import com.zaldania.mobile.common.Constants;
import com.zaldania.mobile.common.wz.ProgressDialogFactory;
import com.zaldania.mobile.common.wz.ToastFactory;
import com.zaldania.mobile.logic.DeviceService;
import com.zaldania.mobile.util.ExceptionUtil;
import com.zaldania.mobile.util.Logger;
import com.zaldania.mobile.vo.UserVO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeviceTimeIconPreferenceScreen extends Preference {

	static final String CNAME = DeviceTimeIconPreferenceScreen.class.getSimpleName();

	private Drawable mIcon;
	private ImageView mImageView;
	private TextView deviceNameView;
	private String deviceId;
	private Context ctx;

	public DeviceTimeIconPreferenceScreen(final Context context) {
		this(context, null);

	}

	public DeviceTimeIconPreferenceScreen(final Context context, final AttributeSet attrs) {
		this(context, attrs, android.R.attr.preferenceStyle);
	}

	public DeviceTimeIconPreferenceScreen(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		setLayoutResource(R.layout.preference_device_time);

		// Index 0 is the first attribute of the IconPreferenceScreen styleable; recycle must
		// follow the read because the TypedArray is pooled.
		final TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.IconPreferenceScreen, defStyle, 0);

		mIcon = styledAttrs.getDrawable(0);

		styledAttrs.recycle();
	}

	@Override
	public void onBindView(final View view) {
		super.onBindView(view);

		mImageView = ((ImageView) view.findViewById(R.id.icon));

		if ((mImageView != null) && (mIcon != null) && (mImageView instanceof ImageView)) {
			mImageView.setImageDrawable(mIcon);
			if (mImageView instanceof ImageView) {
				mImageView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						boolean bReturn = true;

						// Down only marks the icon selected; returning true for it keeps the rest
						// of the gesture coming to this listener, so the matching up can start the
						// task.
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							v.setSelected(true);
						} else if (event.getAction() == MotionEvent.ACTION_UP) {
							v.setSelected(false);
							ViewGroup row = (ViewGroup) v.getParent();

							// The title is read from the icon's parent row rather than from the
							// preference, so the name passed on is whatever text the bound row
							// shows.
							deviceNameView = (TextView) row.findViewById(android.R.id.title);
							
							String deviceName = deviceNameView.getText().toString();
							Logger.d(CNAME, "Device name : " + deviceName);

							// deviceId is whatever setDeviceId stored before the tap; it is null
							// if it was never set.
							new UserAllowedListTask(getContext(), deviceId, deviceName, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");

						} else {
							bReturn = false;
						}

						return bReturn;
					}
				});
			}
		}

	}

	@Override
	public void setIcon(final Drawable icon) {
		// Notifies only on a real change: null to non-null, non-null to null, or a drawable not
		// equal to the current one, so repeated equal calls cause no rebind.
		if (((icon == null) && (mIcon != null)) || ((icon != null) && !icon.equals(mIcon))) {
			mIcon = icon;
			notifyChanged();
		}
	}

	@Override
	public Drawable getIcon() {
		return mIcon;
	}

	/**
	 * Applies only to the view from the most recent bind; before any bind, only notifyChanged
	 * runs.
	 */
	public void setIconVisibility(final int visibility) {
		if (mImageView != null) {
			mImageView.setVisibility(visibility);
		}

		notifyChanged();
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	
	public String getDeviceId() {
		return deviceId;
	}

	public class UserAllowedListTask extends AsyncTask<String, Integer, List<UserVO>> {
		final String TNAME = UserAllowedListTask.class.getSimpleName();

		private Context c;
		private boolean bProgressDialog;
		private ProgressDialog pd;
		private String deviceId;
		private String deviceName;

		public UserAllowedListTask(Context c, String deviceId, String deviceName,
				boolean bProgressDialog) {
			this.c = c;
			this.deviceId = deviceId;
			this.deviceName = deviceName;
			this.bProgressDialog = bProgressDialog;
		}

		@Override
		public void onPreExecute() {
			if (Constants.DEBUG) {
				Logger.d(TNAME, "onPreExecute()");
			}

			if (bProgressDialog) {
				pd = ProgressDialogFactory.create(c, "", c.getString(R.string.load_default), false);
				if (pd != null) {
					pd.show();
				}
			}

		}

		protected List<UserVO> doInBackground(String... params) {
			List<UserVO> result = null;

			try {
				result = DeviceService.newInstance().getAllowedUserforDevice(c, deviceId, 30000);

			} catch (Exception e) {
				if (Constants.DEBUG) {
					Logger.e(TNAME, ExceptionUtil.exception(e));
				}
			}

			return result;
		}

		protected void onPostExecute(List<UserVO> result) {
			if (Constants.DEBUG) {
				Logger.d(TNAME, "result=" + result);
			}

			if (bProgressDialog) {
				if ((pd != null) && pd.isShowing()) {
					pd.dismiss();
				}
			}

			if ((result == null) || (result.size() == 0)) {
				ToastFactory.showShort(c, c.getString(R.string.err_no_information));
				return;
			}

			// Long.parseLong runs outside the try, so deviceId must be a decimal long string by
			// this point.
			for (UserVO user : result) {
				ZaldaNiaMobileApplication.getDBInstance(c).createAllowedUser(Long.parseLong(deviceId),
						user.userId);
			}

			try {

				Intent i = new Intent(getContext(), DeviceTimeLimitActivity.class);

				Bundle b = new Bundle();
				b.putString("DEVICE_ID", deviceId);
				b.putString("DEVICE_NAME", deviceName);

				// Sorting in place uses UserVO's natural order. The cast below needs the returned
				// list to be an ArrayList. Any exception in this block is only logged, so no
				// screen opens.
				Collections.sort(result);
				b.putSerializable("USER_VO_LIST", (ArrayList<UserVO>) result);

				i.putExtras(b);

				getContext().startActivity(i);

			} catch (Exception e) {
				if (Constants.DEBUG) {
					Logger.e(TNAME, ExceptionUtil.exception(e));
				}

			}
		}
	}

}
