/*
 * Built only through newInstance, which resolves the icon name to a resource id once. The getters
 * then return fixed values, and every item accepts taps.
 */
package com.zaldania.mobile.navigation;

import android.content.Context;

/**
 * A drawer entry that opens a screen, with an icon looked up by drawable name.
 */
public class NavMenuItem implements NavDrawerItem {

	private int id;
	private String label;
	private int icon;

	private NavMenuItem() {
	}

	/**
	 * iconDrawableName is the name of a drawable of this package; an unknown name gives no icon.
	 * MainActivity.selectItem sets the title itself, so updateActionBarTitle is not kept.
	 */
	public static NavMenuItem newInstance(int id, String label, String iconDrawableName,
			boolean updateActionBarTitle, Context context) {
		NavMenuItem item = new NavMenuItem();
		item.id = id;
		item.label = label;
		// getIdentifier returns 0 for an unknown name, which NavDrawerAdapter treats as no icon.
		item.icon = context.getResources().getIdentifier(iconDrawableName, "drawable",
				context.getPackageName());
		return item;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public int getIcon() {
		return icon;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}
}
