/*
 * Loads an application's icon into an ImageView. Only the three-argument constructor sets
 * mActivity and mAppIcon, and both are dereferenced during execution. For the types LOCAL_APP,
 * LOCAL and WEB (case-insensitive), it checks the in-memory icon cache by application id and falls
 * back to FileService's small icon. Any other type is fetched by domain name instead. On the UI
 * thread, a usable bitmap is displayed and stored in the cache under the application id; otherwise
 * the bundled default icon is shown.
 */
package com.zaldania.mobile.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.zaldania.mobile.ZaldaNiaMobileApplication;
import com.zaldania.mobile.R;
import com.zaldania.mobile.common.Constants;
import com.zaldania.mobile.logic.FileService;
import com.zaldania.mobile.util.ExceptionUtil;
import com.zaldania.mobile.util.Logger;
import com.zaldania.mobile.vo.BaseAppVO;

public class GetAppIconTask extends AsyncTask<String, Integer, Bitmap> {

	static final String TNAME = GetAppIconTask.class.getSimpleName();

	private Context c = null;

	private BaseAppVO mActivity;

	private ImageView mAppIcon;

	private Bitmap bmAppIcon = null;

	public GetAppIconTask(Context context, ImageView appIcon,
			BaseAppVO activity) {
		c = context;
		mAppIcon = appIcon;
		mActivity = activity;
	}

	public GetAppIconTask(Context context) {
		c = context;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		// This local variable shadows the field of the same name, so the field is not what gets
		// returned.
		Bitmap bmAppIcon;
		try {
			if (mActivity.mActivityType.equalsIgnoreCase("LOCAL_APP")
					|| mActivity.mActivityType.equalsIgnoreCase("LOCAL")
					|| mActivity.mActivityType.equalsIgnoreCase("WEB")) {
				bmAppIcon = ZaldaNiaMobileApplication
						.getApplicationBitmapFromCache(Integer
								.toString(mActivity.mApplicationId));

				if (bmAppIcon == null) {
					Logger.d(TNAME, "App Icon Cache Missed");
					bmAppIcon = FileService.newInstance().getSmallIconBitmap(c,
							Integer.toString(mActivity.mApplicationId));
				}
			} else
				bmAppIcon = FileService.newInstance().getWebAppBitmap(c,
						mActivity.mDomainName);
		} catch (Exception e) {
			if (Constants.DEBUG) {
				Logger.e(TNAME, ExceptionUtil.exception(e));
			}
			bmAppIcon = null;
		}

		return bmAppIcon;
	}

	@Override
	protected void onPostExecute(Bitmap bmAppIcon) {
		try {
			// A bitmap is accepted only if it is non-null and neither dimension reports -1.
			// Anything else falls through to the default icon.
			if (bmAppIcon != null && bmAppIcon.getHeight() != -1
					&& bmAppIcon.getWidth() != -1) {
				mAppIcon.setImageBitmap(bmAppIcon);

				// Every bitmap that is displayed is put into the cache, including one that came
				// from the cache in the first place.
				ZaldaNiaMobileApplication.addApplicationImageToCache(Integer
						.toString(mActivity.mApplicationId), bmAppIcon);

			} else {
				// toString of the app is concatenated into the message, so a null mActivity would
				// throw here and be caught below.
				Logger.e(TNAME, "Error for Getting App Icon by ZaldaNia API"
						+ ", App Info : " + mActivity.toString());
				mAppIcon.setImageResource(R.drawable.appicon_default);
			}
		} catch (Exception e) {
			if (Constants.DEBUG) {
				Logger.e(TNAME, ExceptionUtil.exception(e));
			}
		}
	}
}
