/*
 * Adds no behaviour to ListView. The three constructors let it be built in code, inflated from
 * XML, or inflated with a default style.
 */
package com.zaldania.mobile.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The users list of the device settings page. It sits in a scrolling page, so it does not
 * scroll itself: ListViewUtil.setListViewHeightBasedOnChildren gives it the height of all rows.
 */
public class UserListView extends ListView {

	public UserListView(Context context) {
		super(context);
	}

	public UserListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public UserListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
