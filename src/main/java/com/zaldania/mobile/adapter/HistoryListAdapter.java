/*
 * Shows a list of app activity records, each with a name, a duration in hours and minutes, an id,
 * an activity type, a domain, and an icon loaded in the background. Each position's row is
 * inflated once and kept in a position-keyed cache. update() empties that cache and asks the list
 * to redraw, so it is the way to show changed data.
 */
package com.zaldania.mobile.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldania.mobile.R;
import com.zaldania.mobile.common.Constants;
import com.zaldania.mobile.task.GetAppIconTask;
import com.zaldania.mobile.util.DateUtil;
import com.zaldania.mobile.util.ExceptionUtil;
import com.zaldania.mobile.util.Logger;
import com.zaldania.mobile.vo.ActivityVO;

import java.util.ArrayList;

public class HistoryListAdapter extends ArrayAdapter<ActivityVO> {
  static final String CNAME = HistoryListAdapter.class.getSimpleName();
  private final LayoutInflater mInflater;
  private Context context;
  private ArrayList<ActivityVO> values;
  private SparseArray<View> mViewArray;
    
  public HistoryListAdapter(Context context, ArrayList<ActivityVO> values) {
    super(context, R.layout.history_list, values);
    this.context = context;
    this.values = values;
    this.mInflater = LayoutInflater.from(context);
    this.mViewArray = new SparseArray<View>(values.size());
  }
  
  @Override
  public int getCount() {
    return values.size();
  }
  
  @Override
  public boolean isEnabled(int position) {
    return true;
  }
  
  @Override
  public View getView(int position, View rowView, ViewGroup parent) {
    // A cached row is returned as is, ignoring the recycled view passed in.
    if (mViewArray != null && mViewArray.get(position) != null) {
      rowView = mViewArray.get(position);
      if(rowView != null) {
        return rowView;
      }
    }
    
    try {
      rowView = mInflater.inflate(R.layout.history_list, parent, false);
      ImageView appIcon = (ImageView) rowView.findViewById(R.id.appIcon);
      TextView appName = (TextView) rowView.findViewById(R.id.appName);
      TextView durationMinutes = (TextView) rowView.findViewById(R.id.durationMinutes);
      TextView appId = (TextView) rowView.findViewById(R.id.appId);
      TextView appType = (TextView) rowView.findViewById(R.id.appType);
      TextView appUrl = (TextView) rowView.findViewById(R.id.appUrl);
      ActivityVO activity = getItem(position);
      if (Constants.DEBUG) {
        Logger.v(CNAME, "Activity Info : " + activity.toString());
      }
      int applicationId = activity.mApplicationId;
      appName.setText(activity.mDisplayName);
      // The stored minute count is turned into an hour-and-minute text by DateUtil.
      durationMinutes.setText(DateUtil.convertMinuteToHourMinute(activity.mDurationMinutes));
      appId.setText(Integer.toString(applicationId));
      appType.setText(activity.mActivityType);
      // With no domain name, the layout's default text is kept.
      if (activity.mDomainName != null) {
        appUrl.setText(activity.mDomainName);
      }
      // Load the app icon using an async task
      new GetAppIconTask(context, appIcon, activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }catch(Exception e) {
      if(Constants.DEBUG) {
        Logger.e(CNAME, ExceptionUtil.exception(e));
      }
    } finally {
      // Runs even after an exception, so a partly bound row is cached and returned again on later
      // calls until update() clears the cache.
      if (mViewArray != null) {
        mViewArray.append(position, rowView);
      }
    }
    return rowView;
  }
  
  /**
   * Call after the list behind this adapter changes, because without clearing the cache the
   * existing positions keep showing their old rows.
   */
  public void update() {
    mViewArray.clear();
    notifyDataSetChanged();
  }
}
