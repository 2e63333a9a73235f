/*
 * Builds a round avatar for a user and shows it in an ImageView. doInBackground downloads the
 * avatar through FileService, with any exception reported as null. On the UI thread the image is
 * scaled to THUMBNAIL_SIZE_96 in both dimensions, cropped to a circle, displayed, and cached under
 * userId. If no usable bitmap arrived, the bundled default profile drawable goes through the same
 * steps. Only the three-argument constructor sets userIcon and userId, which onPostExecute uses.
 */
package com.zaldania.mobile.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.zaldania.mobile.ZaldaNiaMobileApplication;
import com.zaldania.mobile.R;
import com.zaldania.mobile.common.Constants;
import com.zaldania.mobile.logic.FileService;
import com.zaldania.mobile.util.BitmapUtil;
import com.zaldania.mobile.util.ExceptionUtil;
import com.zaldania.mobile.util.Logger;

public class GetAvatarTask extends AsyncTask<String, Integer, Bitmap> {

	static final String TNAME = GetAvatarTask.class.getSimpleName();

	private Context c = null;

	private String userId;

	private ImageView userIcon;

	public GetAvatarTask(Context context, ImageView iconView, String userId) {
		c = context;
		userIcon = iconView;
		this.userId = userId;
	}

	public GetAvatarTask(Context context) {
		c = context;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		Bitmap bmUserIcon;
		try {
			bmUserIcon = FileService.newInstance().getAvatarBitmap(c, userId);
		} catch (Exception e) {
			if (Constants.DEBUG) {
				Logger.e(TNAME, ExceptionUtil.exception(e));
			}
			bmUserIcon = null;
		}

		return bmUserIcon;
	}

	@Override
	protected void onPostExecute(Bitmap bmUserIcon) {
		try {
			Bitmap resizedBitmap, trasedBitmap;

			if (bmUserIcon != null && bmUserIcon.getHeight() != -1
					&& bmUserIcon.getWidth() != -1) {
				// The scaled copy is only an intermediate; the circular bitmap made from it is
				// what gets displayed and cached.
				resizedBitmap = BitmapUtil.getResizedBitmap(bmUserIcon, Constants.THUMBNAIL_SIZE_96,
						Constants.THUMBNAIL_SIZE_96);
			} else {
				bmUserIcon = BitmapFactory.decodeResource(c.getResources(),
						R.drawable.profile_default);
				resizedBitmap = BitmapUtil.getResizedBitmap(bmUserIcon, Constants.THUMBNAIL_SIZE_96,
						Constants.THUMBNAIL_SIZE_96);
				// The decoded default image is recycled once the resized copy exists, because only
				// the copy is used from here on.
				bmUserIcon.recycle();
			}

			trasedBitmap = BitmapUtil.getCircularBitmap(resizedBitmap);

			userIcon.setImageBitmap(trasedBitmap);

			// The intermediate bitmap is recycled after the circular copy is made. The circular
			// copy is kept because the view shows it and the cache holds it.
			resizedBitmap.recycle();

			ZaldaNiaMobileApplication.addUserProfileImageToCache(userId,
					trasedBitmap);
		} catch (Exception e) {
			if (Constants.DEBUG) {
				Logger.e(TNAME, ExceptionUtil.exception(e));
			}
		}
	}
}
