/*
 * Adapts a list of UserVO items for a spinner and draws each user as a row with a first name and
 * an avatar icon. getView and getDropDownView build their rows the same way. Each inflates the row
 * layout, sets the name, then fills the icon from the application's profile image cache, or starts
 * a GetAvatarTask when the cache has no image. The current user id and the online flag are fixed
 * when the adapter is built.
 */
package com.zaldania.mobile.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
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

import java.util.List;

public class UserNameSpinnerListAdapter extends ArrayAdapter<UserVO> {
	/**
	 * Tag passed to Logger, taken from the class's simple name.
	 */
	static final String CNAME = 
			UserNameSpinnerListAdapter.class.getSimpleName();
    private Context context;
    private List<UserVO> values;
    /**
     * Matched as a string against Integer.toString of each user's numeric id, so "42" matches user
     * 42 but "042" does not.
     */
    private String currentUserId;
    private boolean mOnline;
    private final LayoutInflater mInflater;

    public UserNameSpinnerListAdapter(Context context, 
    		List<UserVO> values, String currentUserId,
    		boolean online) {
        // This is the same layout id that getView and getDropDownView inflate for each row.
        super(context, R.layout.allowed_user_name_list, values);
        this.context = context;
        this.values = values;
        this.currentUserId = currentUserId;
        mOnline = online;
        
        mInflater = LayoutInflater.from(context);
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {

    	// A new row is inflated on every call, and attachToRoot is false so the spinner adds the
    	// row itself.
    	View rowView = mInflater.inflate(R.layout.allowed_user_name_list,
    			parent, false);
		ImageView imgUserIcon = (ImageView) rowView
				.findViewById(R.id.userIcon);
		TextView txtUserName = (TextView) rowView.findViewById(R.id.userName);
		
		UserVO user = getItem(position);
		
		String userName = user.firstName;
		int userId = user.userId;

		if(mOnline)
			if(Integer.toString(user.userId).equals(currentUserId)) {
			}
		
		txtUserName.setText(userName);
		
		// The cache is keyed by the user id as a decimal string, for example "42".
		Bitmap bm_curr_user_icon = 
			ZaldaNiaMobileApplication.getUserProfileImageFromCache(Integer.toString(userId));
		if (bm_curr_user_icon == null) {
			Logger.d(CNAME, "User Profile Cache Missed");
	    	// On a miss, the icon view and the id go to GetAvatarTask. THREAD_POOL_EXECUTOR lets
	    	// the tasks for several rows run in parallel instead of queueing on AsyncTask's
	    	// default serial executor, and the row is returned before the task finishes.
	    	new GetAvatarTask(context, imgUserIcon, Integer.toString(userId)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
		}
		else {
			imgUserIcon.setImageBitmap(bm_curr_user_icon);
		}
		
		return rowView;
	}
    
    @Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {

    	// Builds the dropdown row exactly as getView does, with the same layout, name and avatar
    	// steps.
    	View rowView = mInflater.inflate(R.layout.allowed_user_name_list,
    			parent, false);
		ImageView imgUserIcon = (ImageView) rowView
				.findViewById(R.id.userIcon);
		TextView txtUserName = (TextView) rowView.findViewById(R.id.userName);
		
		UserVO user = getItem(position);
		
		String userName = user.firstName;
		int userId = user.userId;

		if(mOnline)
			if(Integer.toString(user.userId).equals(currentUserId)) {
			}
		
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
