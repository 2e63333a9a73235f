/*
 * A common contract for drawer rows. NavDrawerAdapter reads text, icon, row id and whether a tap
 * is accepted from it.
 */
package com.zaldania.mobile.navigation;

/**
 * A row of the navigation drawer: a section header or a menu item.
 */
public interface NavDrawerItem {

	int getId();

	/** The row's text; MainActivity also shows it as the screen title */
	String getLabel();

	/** Drawable resource id of the row's icon, 0 for none */
	int getIcon();

	/** Whether the row can be picked */
	boolean isEnabled();
}
