/*
 * Fills the left panel menu, one row per tab title, with an icon picked by comparing the title
 * against the localized tab names. Rows are built once per position, kept in mViewArray and
 * returned unchanged on later calls; nothing in this class clears that cache, so changing the
 * titles does not rebuild rows already drawn.
 */
package com.zaldania.mobile.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldania.mobile.R;
import com.zaldania.mobile.common.Constants;
import com.zaldania.mobile.util.ExceptionUtil;
import com.zaldania.mobile.util.Logger;

import java.util.List;

/**
 * Left Panel TAB List Adapter 영역 
 *
 */
public class TabListAdapter extends ArrayAdapter<String> {

	private static final String CNAME = OfflineDeviceListAdapter.class.getSimpleName();
	private List<String> values;
	private Context ctx;
	private final LayoutInflater mInflater;
	private SparseArray<View> mViewArray;

	public TabListAdapter(Context context, List<String> values) {
		super(context, R.layout.left_menu_list, values);
		this.values = values;
		ctx = context;
		mInflater = LayoutInflater.from(context);
		mViewArray = new SparseArray<View>(values.size());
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
			convertView = mInflater.inflate(R.layout.left_menu_list, parent, false);
			ImageView iconMenu = (ImageView) convertView.findViewById(R.id.menuIcon);
			TextView iconText = (TextView) convertView.findViewById(R.id.menuName);

			String menu = getItem(position);

			iconText.setText(menu);
			// Titles are matched by exact string equality with the resource text, so any title
			// that differs even in case or spacing falls through to the error log and keeps the
			// layout's own icon.
			if (menu.equals(ctx.getString(R.string.tab_monitor))) {
				iconMenu.setImageResource(R.drawable.perm_group_monitor_normal);
			} else if (menu.equals(ctx.getString(R.string.tab_apps))) {
				iconMenu.setImageResource(R.drawable.perm_group_apps_normal);
			} else if (menu.equals(ctx.getString(R.string.tab_report))) {
				iconMenu.setImageResource(R.drawable.perm_group_report_normal);
			} else if (menu.equals(ctx.getString(R.string.tab_settings))) {
				iconMenu.setImageResource(R.drawable.perm_group_settings_normal);
			} else {
				Logger.e(CNAME, "Something goes wrong");
			}
		} catch (Exception e) {
			if (Constants.DEBUG)
				Logger.e(CNAME, ExceptionUtil.exception(e));
		} finally {
			// This also runs after an exception, so a row that failed is cached as it stands, and
			// a null convertView is stored when inflation failed with no recycled view.
			if (mViewArray != null)
				mViewArray.append(position, convertView);
		}
		
		return convertView;
	} // end of getView
} // end of class
