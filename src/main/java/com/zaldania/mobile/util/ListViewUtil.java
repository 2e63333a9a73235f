/*
 * Measures every row the adapter can build and fixes the list's height to the total, so a
 * scrolling parent sees the whole list. Each row is built fresh, with no recycled view, so the
 * cost grows with the row count.
 */
package com.zaldania.mobile.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Sizing for a ListView inside a ScrollView, where it cannot scroll itself.
 */
public class ListViewUtil {

	private ListViewUtil() {
	}

	/**
	 * Sets the list's height to the sum of its rows, dividers and padding, so every row shows.
	 * Call it again after the adapter changes.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}

		// Before the first layout the width is 0, so the rows are then measured unbounded.
		int widthSpec = (listView.getWidth() > 0)
				? View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST)
				: View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		// Height is unbounded, so each row reports its natural height.
		int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

		int totalHeight = listView.getPaddingTop() + listView.getPaddingBottom();
		int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			View item = adapter.getView(i, null, listView);
			item.measure(widthSpec, heightSpec);
			totalHeight += item.getMeasuredHeight();
		}
		// n rows have n - 1 dividers. Three 40px rows with 1px dividers and no padding give 122.
		if (count > 1) {
			totalHeight += listView.getDividerHeight() * (count - 1);
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// A list not yet attached to a parent may have no layout params, so new ones are made.
		if (params == null) {
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, totalHeight);
		} else {
			params.height = totalHeight;
		}
		listView.setLayoutParams(params);
		listView.requestLayout();
	}
}
