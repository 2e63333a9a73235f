/*
 * Lists ReportAppVO entries as non-clickable rows giving the app name, a usage value and
 * identifying fields, and mTime decides whether the value is shown as a duration or as a count.
 * Each position's row is built once, kept in mViewArray and returned unchanged afterwards; nothing
 * in this class clears the cache. Icons start as the default and are replaced by GetAppIconTask in
 * the background.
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
import com.zaldania.mobile.vo.ReportAppVO;

import java.util.List;

public class ReportUsageListAdapter extends ArrayAdapter<ReportAppVO> {

	private static final String	CNAME	= ReportUsageListAdapter.class.getSimpleName();
	private Context				context;
	private List<ReportAppVO>			values;
	private final LayoutInflater	mInflater;
	private SparseArray<View>	mViewArray;
	/**
	 * True for time reports: mActivityValue is treated as minutes and formatted as hours and
	 * minutes; false shows it as a plain number, e.g. 12 as "12".
	 */
	private boolean				mTime; 

	public ReportUsageListAdapter(Context context, List<ReportAppVO> values, boolean isTime) {
		super(context, R.layout.report_list, values);
		this.context = context;
		this.values = values;
		mTime = isTime;
		mInflater = LayoutInflater.from(context);
		mViewArray = new SparseArray<View>(values.size());
	}

	@Override
	public boolean isEnabled(int position) {
		// Every row is for display only, so no position can be selected.
		return false;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Reuse the view already built for this position, if any.
		
		if (mViewArray != null && mViewArray.get(position) != null) {
			convertView = mViewArray.get(position);
			if (convertView != null)
				return convertView;
		}
	
		try {
			convertView = mInflater.inflate(R.layout.report_list, parent, false);
			
			ImageView imgAppIcon = (ImageView) convertView.findViewById(R.id.appIcon);
			TextView txtAppName = (TextView) convertView.findViewById(R.id.appName);
			TextView txtDuration = (TextView) convertView.findViewById(R.id.durationMinutes);
			TextView txtGroupId = (TextView) convertView.findViewById(R.id.groupId);
			TextView txtAppId = (TextView) convertView.findViewById(R.id.appId);
			TextView txtAppType = (TextView) convertView.findViewById(R.id.appType);
			TextView txtAppUrl = (TextView) convertView.findViewById(R.id.appUrl);
			
			ReportAppVO item = getItem(position);
			
			if (Constants.DEBUG)
				Logger.d(CNAME, "AppVO Info : "+item.toString());
			
			imgAppIcon.setImageResource(R.drawable.appicon_default);
			
			// Fields are set only when present, so a null name, group id or domain, or an
			// application id of 0, leaves that view with the text from its layout.
			if (item.mDisplayName != null)
				txtAppName.setText(item.mDisplayName);
			if (mTime)
			{
				String durationTime = DateUtil.convertMinuteToHourMinute(item.mActivityValue);
				txtDuration.setText(durationTime);
			}
			else
				txtDuration.setText(Integer.toString(item.mActivityValue));
			if (item.mGroupId != null)
				txtGroupId.setText(item.mGroupId);
			if (item.mApplicationId != 0)
				txtAppId.setText(Integer.toString(item.mApplicationId));
			
			if (item.mDomainName != null)
				txtAppUrl.setText(item.mDomainName);
			
			//Application Icon Get
			new GetAppIconTask(context, imgAppIcon, item).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"");
		} catch (Exception e) {
			if (Constants.DEBUG)
				Logger.e(CNAME, ExceptionUtil.exception(e));
		} finally {
			// The row is cached even after an exception, so a row that failed part way stays that
			// way for its position.
			if (mViewArray != null)
				mViewArray.append(position, convertView);
		}
		
		return convertView;
	} // end of getView
} // end of class
