/*
 * Binds NavDrawerItem objects to rows of a single layout. Each row gets the item's label, and its
 * icon view is shown only when getIcon returns a nonzero resource. Because areAllItemsEnabled is
 * false, the list asks isEnabled for each row, so rows answering false take no taps.
 */
package com.zaldania.mobile.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldania.mobile.R;
import com.zaldania.mobile.navigation.NavDrawerItem;

import java.util.List;

/**
 * Navigation drawer adapter: one row layout for the section and the menu items; the section
 * shows no icon and is not enabled, so it can't be picked.
 */
public class NavDrawerAdapter extends ArrayAdapter<NavDrawerItem> {

	private final LayoutInflater mInflater;
	private final int mLayoutRes;

	public NavDrawerAdapter(Context context, int layoutRes, List<NavDrawerItem> items) {
		super(context, layoutRes, items);
		mInflater = LayoutInflater.from(context);
		mLayoutRes = layoutRes;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused as they are. Every field below is set again, so a row that once
		// showed an icon hides it when it is reused for a header.
		if (convertView == null) {
			convertView = mInflater.inflate(mLayoutRes, parent, false);
		}
		NavDrawerItem item = getItem(position);

		TextView label = (TextView) convertView.findViewById(R.id.navdrawer_label);
		label.setText(item.getLabel());

		ImageView icon = (ImageView) convertView.findViewById(R.id.navdrawer_icon);
		if (item.getIcon() != 0) {
			icon.setImageResource(item.getIcon());
			icon.setVisibility(View.VISIBLE);
		} else {
			icon.setVisibility(View.GONE);
		}
		return convertView;
	}

	@Override
	public long getItemId(int position) {
		// Row ids come from the item, so the id a click listener receives is the NavDrawerItem id,
		// not the position.
		return getItem(position).getId();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItem(position).isEnabled();
	}
}
