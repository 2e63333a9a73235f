/*
 * Shows a report as one list mixing section headers and rows of several kinds: each ReportItem's
 * type selects header (1) or row (0), and its subType selects the row layout and content. Rows
 * built without error are kept per position in mViewArray and returned unchanged on later calls;
 * in this class the cache is emptied only by recycle(), which also runs after an out-of-memory
 * error while building a row. App rows get a default icon first and the real one later from
 * GetAppIconTask, and section headers and the no-content row cannot be selected.
 */
package com.zaldania.mobile.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Debug;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldania.mobile.R;
import com.zaldania.mobile.common.Constants;
import com.zaldania.mobile.common.ReportItemTypes;
import com.zaldania.mobile.task.GetAppIconTask;
import com.zaldania.mobile.util.DateUtil;
import com.zaldania.mobile.util.ExceptionUtil;
import com.zaldania.mobile.util.Logger;
import com.zaldania.mobile.util.ResourceUtil;
import com.zaldania.mobile.vo.ReportItem;

import java.util.List;

/**
 * Report LISt Adapter 정의
 *
 */
public class ReportListAdapter extends ArrayAdapter<ReportItem> {

	private static final String	CNAME	= ReportListAdapter.class.getSimpleName();
	private Context				context;
	private List<ReportItem>			mValues;
	private final LayoutInflater	mInflater;
	private SparseArray<View>	mViewArray;

	public ReportListAdapter(Context context, List<ReportItem> values) {
		super(context, android.R.layout.simple_list_item_1, values);
		
		this.context = context;
		mValues = values;
		mInflater = LayoutInflater.from(context);
		// The size is only a capacity hint; the cache is keyed by list position.
		mViewArray = new SparseArray<View>(values.size());
		if (Constants.DEBUG)
			Logger.d(CNAME, "ReportItem Size : "+values.size());
	}

	@Override
	public boolean isEnabled(int position) {
		// type 1 is a section header
		return (getItem(position).type != 1 && getItem(position).subType != ReportItemTypes.TOP_APP_NO_CONTENT);
	}
	
	@Override
	public int getCount() {
		return mValues.size();
	}

	@Override
	public ReportItem getItem(int position) {
		// Reads the constructor's list directly; a position outside it throws
		// IndexOutOfBoundsException.
		return mValues.get(position);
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
			ReportItem item = getItem(position);
			if (Constants.DEBUG)
				Logger.d(CNAME, "ReportItem Info : "+item.toString());
			
			// There is no default branch: a type other than 0 or 1 leaves convertView as the list
			// passed it, and that view is then cached for this position.
			switch (getItemViewType(position)) 
			{
				case 0: // row
					if (item.subType == ReportItemTypes.TOP_APP_TIME_ITEM)
					{
						convertView = mInflater.inflate(R.layout.report_list, parent, false);
						
						TextView txtItemType = (TextView) convertView.findViewById(R.id.itemType);
						TextView txtListNumber = (TextView) convertView.findViewById(R.id.listNumber);
						ImageView imgAppIcon = (ImageView) convertView.findViewById(R.id.appIcon);
						TextView txtAppName = (TextView) convertView.findViewById(R.id.appName);
						TextView txtDuration = (TextView) convertView.findViewById(R.id.durationMinutes);
						TextView txtGroupId = (TextView) convertView.findViewById(R.id.groupId);
						TextView txtAppId = (TextView) convertView.findViewById(R.id.appId);
						TextView txtAppType = (TextView) convertView.findViewById(R.id.appType);
						TextView txtAppUrl = (TextView) convertView.findViewById(R.id.appUrl);
						
						txtItemType.setText(R.string.key_time_item);
						// item.text holds a zero-based rank, so "0" is shown as "1."; text that is
						// not a number throws NumberFormatException, which is logged, and the row
						// is not cached.
						int num = Integer.parseInt(item.text);
						txtListNumber.setText((num+1)+".");
						String durationTime;
						int applicationId;
						
						// The default icon is set before the null check so that a row without
						// appVO still shows an icon.
						imgAppIcon.setImageResource(R.drawable.appicon_default);
						
						// This break leaves the switch, so the row keeps only its label, rank and
						// default icon and is still cached.
						if (item.appVO == null)
							break;
						
						applicationId = item.appVO.mApplicationId;
						txtAppName.setText(item.appVO.mDisplayName);
						// Time rows show mActivityValue converted from minutes to hours and
						// minutes, while frequency rows below show the same field as a plain
						// count.
						durationTime = DateUtil.convertMinuteToHourMinute(item.appVO.mActivityValue);
						txtDuration.setText(durationTime);
						txtGroupId.setText(item.appVO.mGroupId);
						txtAppId.setText(Integer.toString(applicationId));
						txtAppType.setText(item.appVO.mActivityType);
						
						if (item.appVO.mDomainName != null)
							txtAppUrl.setText(item.appVO.mDomainName);
						
						//Application Icon Get
						new GetAppIconTask(context, imgAppIcon, item.appVO).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"");
					}
					else if (item.subType == ReportItemTypes.TOP_APP_TIME_SHOW_MORE)
					{
						convertView = mInflater.inflate(R.layout.report_show_more, parent, false);
						
						TextView txtItemType = (TextView) convertView.findViewById(R.id.itemType);
						
						txtItemType.setText(R.string.key_time_show_more);
					}
					else if (item.subType == ReportItemTypes.TOP_APP_FREQUENCY_ITEM)
					{
						convertView = mInflater.inflate(R.layout.report_list, parent, false);
						
						TextView txtItemType = (TextView) convertView.findViewById(R.id.itemType);
						
						TextView txtListNumber = (TextView) convertView.findViewById(R.id.listNumber);
						ImageView imgAppIcon = (ImageView) convertView.findViewById(R.id.appIcon);
						TextView txtAppName = (TextView) convertView.findViewById(R.id.appName);
						TextView txtDuration = (TextView) convertView.findViewById(R.id.durationMinutes);
						TextView txtGroupId = (TextView) convertView.findViewById(R.id.groupId);
						TextView txtAppId = (TextView) convertView.findViewById(R.id.appId);
						TextView txtAppType = (TextView) convertView.findViewById(R.id.appType);
						TextView txtAppUrl = (TextView) convertView.findViewById(R.id.appUrl);
						
						int applicationId;
						
						txtItemType.setText(R.string.key_frequency_item);
						int num = Integer.parseInt(item.text);
						txtListNumber.setText((num+1)+".");
						
						imgAppIcon.setImageResource(R.drawable.appicon_default);
						
						if (item.appVO == null)
							break;
						
						applicationId = item.appVO.mApplicationId;
						txtAppName.setText(item.appVO.mDisplayName);
						// Frequency rows write the raw value, e.g. 7 is shown as "7", into the
						// same field that time rows use for a duration.
						txtDuration.setText(Integer.toString(item.appVO.mActivityValue));
						txtGroupId.setText(item.appVO.mGroupId);
						txtAppId.setText(Integer.toString(applicationId));
						txtAppType.setText(item.appVO.mActivityType);
						
						if (item.appVO.mDomainName != null)
							txtAppUrl.setText(item.appVO.mDomainName);
						
						//Application Icon Get
						new GetAppIconTask(context, imgAppIcon, item.appVO).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"");
					}
					else if (item.subType == ReportItemTypes.TOP_APP_FREQUENCY_SHOW_MORE)
					{
						convertView = mInflater.inflate(R.layout.report_show_more, parent, false);
						TextView txtItemType = (TextView) convertView.findViewById(R.id.itemType);
						txtItemType.setText(R.string.key_frequency_show_more);
					}
					else if (item.subType == ReportItemTypes.WEEKDAY_ITEM)
					{
						convertView = mInflater.inflate(R.layout.report_weekday, parent, false);
						
						TextView txtItemType = (TextView) convertView.findViewById(R.id.itemType);
						txtItemType.setText(R.string.key_weekday_item);
						
						TextView txtWeekDay = (TextView) convertView.findViewById(R.id.weekday);
						// This reads timeVO and its mDayOfWeek without a null check; a failure
						// there is logged, and the row is rebuilt on the next call because it is
						// not cached.
						txtWeekDay.setText(item.timeVO.mDayOfWeek.getDayOfWeek());
						
						TextView txtDuration = (TextView) convertView.findViewById(R.id.durationMinutes);
						String durationTime = DateUtil.convertMinuteToHourMinute(item.timeVO.mActivityValue);
						txtDuration.setText(durationTime);
					}
					else if (item.subType == ReportItemTypes.TOP_APP_NO_CONTENT)
					{
						convertView = mInflater.inflate(R.layout.no_content, parent, false);
						TextView txtItemType = (TextView) convertView.findViewById(R.id.itemType);
						txtItemType.setText(R.string.key_time_no_content);
					}
					else
						Logger.e(CNAME, "No ReportItem Type");
					break;
					
				case 1: // section header
					convertView = mInflater.inflate(R.layout.report_section, parent, false);
					
					TextView txtSectionDescription = (TextView) convertView.findViewById(R.id.sectionDescription);
					txtSectionDescription.setText(item.text);
					break;
			}
			// Only a row built without error is kept; after an out-of-memory error the cache is
			// emptied by recycle() and this row is built again next time.
			if (mViewArray != null)
				mViewArray.append(position, convertView);
		} catch (Exception e) {
			if (Constants.DEBUG)
				Logger.e(CNAME, ExceptionUtil.exception(e));
		} catch (OutOfMemoryError e) {
			// The native heap's allocated and free sizes are logged to show the memory state at
			// the failure.
			if (Constants.DEBUG)
				Logger.e(CNAME, Debug.getNativeHeapAllocatedSize() + ", " + Debug.getNativeHeapFreeSize());
			// Releasing every cached row lets their memory be reclaimed; the convertView returned
			// here may be only partly built.
			recycle();
		}
		
		return convertView;
	} // end of getView
	
	@Override
	public int getViewTypeCount() {
		// This must cover every value getItemViewType returns, so item types are limited to 0 and
		// 1.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// The item's type field is used directly as the view type, so it must lie between 0 and
		// getViewTypeCount() minus 1.
		return getItem(position).type;
	}
	
	/**
	 * Releases the resources of the cached rows through ResourceUtil and empties the cache.
	 * Failures are logged only in debug builds.
	 */
	public void recycle() {
		try {
			// valueAt walks the cached views in key order, and each one's resources are released
			// through ResourceUtil.
			for (int i = 0; i < mViewArray.size(); i++)
				ResourceUtil.recursiveRecycle(mViewArray.valueAt(i));
			// recycled rows are dropped, so each position is built again
			mViewArray.clear();
		} catch (Exception e) {
			// An exception stops the loop before clear() is reached, so the cache keeps all its
			// rows, including any already released.
			if (Constants.DEBUG)
				Logger.e(CNAME, ExceptionUtil.exception(e));
		}
	} // end of recycle
} // end of class
