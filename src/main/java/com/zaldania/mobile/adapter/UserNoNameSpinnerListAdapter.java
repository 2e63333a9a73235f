/*
 * Adapts a list of UserVO items for a spinner that shows only an avatar when closed and an avatar
 * plus first name in its dropdown. Each call inflates a new row and marks the icon with a border
 * when the device is online and the row's user id matches the current user. It then fills the icon
 * from the application's profile image cache, or starts a GetAvatarTask when the cache has no
 * image. The closed view and the dropdown use different row layouts.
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
import com.zaldania.mobile.task.GetAvatarTask;
import com.zaldania.mobile.util.Logger;
import com.zaldania.mobile.vo.UserVO;

import java.util.ArrayList;

public class UserNoNameSpinnerListAdapter extends ArrayAdapter<UserVO> {
	static final String CNAME = 
		UserNoNameSpinnerListAdapter.class.getSimpleName();
    private Context context;
    private ArrayList<UserVO> values;
    /**
     * The row's user matches only when Integer.toString(userId) equals this id exactly, and a null
     * id matches no user.
     */
    private String currentUserId;
    /**
     * Gates the current-user border: when false, no row gets it.
     */
    private boolean onlineDevice;
    private final LayoutInflater mInflater;
    
    private SparseArray<View> viewDropDownArray;

    public UserNoNameSpinnerListAdapter(Context context, 
    		ArrayList<UserVO> values, String currentUserId,
    		boolean onlineDevice) {
        // This is the closed-state layout, and dropdown rows inflate a separate one.
        super(context, R.layout.allowed_user_no_name_list, values);
        this.context = context;
        this.values = values;
        this.currentUserId = currentUserId;
        this.onlineDevice = onlineDevice;

        mInflater = LayoutInflater.from(context);
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {

    	// This layout holds only the icon, so no name view is looked up.
    	View rowView = mInflater.inflate(R.layout.allowed_user_no_name_list,
    			parent, false);

		ImageView imgUserIcon = (ImageView) rowView
				.findViewById(R.id.userIcon);
		
		UserVO user = getItem(position);
		
		int userId = user.userId;

		// Both conditions must hold. For example, online with current id "7" borders user 7, while
		// being offline or the row being user 8 gives no border. The border is set as the
		// background, behind the image.
		if(onlineDevice)
			if(Integer.toString(user.userId).equals(currentUserId)) {
				// Mark the user currently signed in on an online device
				imgUserIcon.setBackgroundResource(R.drawable.online_user_border);
			}
		
		Bitmap bm_curr_user_icon = 
			ZaldaNiaMobileApplication.getUserProfileImageFromCache(Integer.toString(userId));
		if (bm_curr_user_icon == null) {
			Logger.d(CNAME, "User Profile Cache Missed");
	    	// The row is returned before GetAvatarTask completes, and the thread pool executor
	    	// lets rows load concurrently.
	    	new GetAvatarTask(context, imgUserIcon, Integer.toString(userId)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
		}
		else {
			imgUserIcon.setImageBitmap(bm_curr_user_icon);
		}
		
		return rowView;
	}
    
    @Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {

    	// The dropdown layout has a name view as well as the icon.
    	View rowView = mInflater.inflate(
    			R.layout.allowed_user_list_dropdown_item,
    			parent, false);
		ImageView imgUserIcon = (ImageView) rowView
				.findViewById(R.id.userIcon);

		TextView txtUserName = (TextView) rowView.findViewById(R.id.userName);
		
		UserVO user = getItem(position);
		
		String userName = user.firstName;
		int userId = user.userId;

		if(onlineDevice)
			if(Integer.toString(user.userId).equals(currentUserId)) {
				// Mark the user currently signed in on an online device
				imgUserIcon.setBackgroundResource(R.drawable.online_user_border);
			}
		
		// A default image is set first so the row shows it while GetAvatarTask runs, and a cache
		// hit below replaces it.
		imgUserIcon.setImageResource(R.drawable.profile_default);
		txtUserName.setText(userName);
		
		Bitmap bm_curr_user_icon = 
			ZaldaNiaMobileApplication.getUserProfileImageFromCache(Integer.toString(userId));
		if (bm_curr_user_icon == null) {
			Logger.d(CNAME, "User Profile Cache Missed");
	    	new GetAvatarTask(context, imgUserIcon, Integer.toString(userId)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
		}
		else {
			imgUserIcon.setImageBitmap(bm_curr_user_icon);
		}
		
		return rowView;
	}
}
