/*
 * Turns each DeviceVO into a row showing the device name, the signed-in user's avatar and the app
 * that user is running, with a description chosen from the device's login and activity state.
 * getView builds a row once per position and keeps it in mViewArray, so later calls for that
 * position return that same view until notifyDataSetChanged empties the cache. A missing first
 * name is looked up in the application database by currentUserId, and the avatar and app icons are
 * filled in later by background tasks that are handed the row's ImageView.
 */
package com.zaldania.mobile.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldania.mobile.ZaldaNiaMobileApplication;
import com.zaldania.mobile.R;
import com.zaldania.mobile.common.Constants;
import com.zaldania.mobile.task.GetAppIconTask;
import com.zaldania.mobile.task.GetAvatarTask;
import com.zaldania.mobile.util.DateUtil;
import com.zaldania.mobile.util.ExceptionUtil;
import com.zaldania.mobile.util.Logger;
import com.zaldania.mobile.vo.DeviceVO;
import com.zaldania.mobile.vo.UserVO;

import java.util.ArrayList;
import java.util.List;

/**
 * it will load current online device device List
 * Online List View Adapter 설정
 * it will retrieve application icons as bitmap with AsyncTask
 *
 */
public class OnlineDeviceListAdapter extends ArrayAdapter<DeviceVO> {
	
	private static final String	CNAME			= OnlineDeviceListAdapter.class.getSimpleName();
	private List<DeviceVO>		mValues;
	private Context				context;
	private final LayoutInflater	mInflater;
	/**
	 * Holds one built row per list position, emptied when the adapter is told its data changed.
	 */
	private SparseArray<View>	mViewArray;

	public OnlineDeviceListAdapter(Context context, ArrayList<DeviceVO> deviceVoList) {
		super(context, R.layout.online_device_list, deviceVoList);
		this.context = context;
		mValues = deviceVoList;
		mInflater = LayoutInflater.from(context);
		// The size is only an initial capacity; getView adds rows as positions are first drawn.
		mViewArray = new SparseArray<View>(deviceVoList.size());
	}
	
	@Override
	public int getCount() {
		return mValues.size();
	}

	@Override
	public void notifyDataSetChanged() {
		// Clearing first makes every row rebuild from current data; without it getView would keep
		// returning rows built for old items at their old positions.
		if (mViewArray != null)
			mViewArray.clear();
		super.notifyDataSetChanged();
	}

	/**
	 * Builds the row view for an online device.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Reuse the view already built for this position, if any.
		
		if (mViewArray != null && mViewArray.get(position) != null) {
			// The cached row is returned as is, so the recycled convertView passed in by the list
			// is ignored and each position keeps its own view.
			convertView = mViewArray.get(position);
			if (convertView != null)
				return convertView;
		}
	
		try {
			convertView = mInflater.inflate(R.layout.online_device_list, parent, false);
			
			// device Name and description Area
			TextView deviceName = (TextView) convertView.findViewById(R.id.deviceName);
			ImageView userIcon = (ImageView) convertView.findViewById(R.id.userIcon);
			TextView deviceDesc = (TextView) convertView.findViewById(R.id.deviceDescription);
			ImageView appIcon = (ImageView) convertView.findViewById(R.id.appIcon);
			
			DeviceVO device = getItem(position);
			
			final int deviceId = device.deviceId;
			
			deviceName.setText(device.name);
			
			String currentFirstName = device.currentFirstName;
			
			// A device with neither a first name nor a user id shows only the no-one-logged-in
			// label; the return still runs the finally block, so this short row is cached too.
			if (currentFirstName == null && device.currentUserId == 0) // no one is logged in
			{
				userIcon.setVisibility(View.INVISIBLE);
				deviceDesc.setText(context.getString(R.string.lbl_no_one_logged));
				appIcon.setVisibility(View.INVISIBLE);
				return convertView;
			}
			else if (currentFirstName == null)
			{
				// Only the id is known here, so the name is read from the database; any exception
				// from this lookup is caught below and the row is cached with the fields set so
				// far.
				Logger.d(CNAME, "Getting User Info current user id : "+device.currentUserId);
				UserVO userVO = ZaldaNiaMobileApplication.getDBInstance(context).getUser(device.currentUserId);
				currentFirstName = userVO.firstName;
			}
			deviceDesc.setText(((currentFirstName != null) ? currentFirstName : ""));
			
			// Get User's Profile image
			if (currentFirstName != null)
			{
				// Avatars are cached under the user id as a string, e.g. user 42 uses key "42"; on
				// a miss GetAvatarTask gets the ImageView to fill once the image is loaded.
				Bitmap bitmap = ZaldaNiaMobileApplication.getUserProfileImageFromCache(Integer.toString(device.currentUserId));

				if (bitmap == null)
				{
					Logger.d(CNAME, "User Avatar Cache Missed");
					new GetAvatarTask(context, userIcon, Integer.toString(device.currentUserId)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"");
				}
				else
					userIcon.setImageBitmap(bitmap);
			}
			
			// Get Current Application's Icon
			if (device.lastActivity != null)
			{
				// The icon task starts whenever lastActivity exists, even when the activity is not
				// running and the icon is hidden below.
				new GetAppIconTask(context, appIcon, device.lastActivity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"");
			}
			
			if (device.lastActivity == null)
			{
				appIcon.setVisibility(View.INVISIBLE);
				String message = context.getString(R.string.lbl_logged_not_use);
				// A headless device or a user with no name gets the headless label, and the user
				// icon is removed from the layout with GONE rather than only hidden.
				if (currentFirstName == null || device.headless)
				{
					message = context.getString(R.string.lbl_logged_not_use_but_headless);
					userIcon.setVisibility(View.GONE);
				}
				else
					message = String.format(message, currentFirstName);
				deviceDesc.setText(message);
			} 
			else if (device.lastActivity.mRunning == false) {
				appIcon.setVisibility(View.INVISIBLE);
				String message = context.getString(R.string.lbl_logged_not_use);
				if (currentFirstName == null || device.headless)
				{
					message = context.getString(R.string.lbl_logged_not_use_but_headless);
					userIcon.setVisibility(View.GONE);
				}
				else
					message = String.format(message, currentFirstName);
				deviceDesc.setText(message);
			}
			else
			{
				if (device.headless) {
					appIcon.setVisibility(View.VISIBLE);
					String message = context.getString(R.string.lbl_logged_but_headless);
					String durationTime = DateUtil.convertMinuteToHourMinute(device.lastActivity.mDurationMinutes);
					// The headless label takes two arguments in order: the app's display name,
					// then the duration turned from minutes into an hour-and-minute string.
					message = String.format(message, device.lastActivity.mDisplayName, durationTime);
					deviceDesc.setText(message);
					// Headless 기기에는 User Icon을 노출하지 않는다.
					userIcon.setVisibility(View.GONE);
				} else {
					appIcon.setVisibility(View.VISIBLE);
					String message = context.getString(R.string.lbl_logged_use_app);
					String durationTime = DateUtil.convertMinuteToHourMinute(device.lastActivity.mDurationMinutes);
					// The running-app label takes three arguments in order: first name (empty if
					// unknown), app display name, duration.
					message = String.format(message, ((currentFirstName != null) ? currentFirstName : ""), device.lastActivity.mDisplayName, durationTime);
					deviceDesc.setText(message);
				}
			}

		} catch (Exception e) {
			// Errors are logged only in debug builds; the finally block still caches the row, even
			// if it was only partly filled.
			if (Constants.DEBUG)
				Logger.e(CNAME, ExceptionUtil.exception(e));
		} finally {
			if (mViewArray != null)
				mViewArray.append(position, convertView);
		}
		
		return convertView;
	} // end of getView

} // end of class
