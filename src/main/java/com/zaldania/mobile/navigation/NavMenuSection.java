/*
 * Created only through newInstance. The fixed icon 0 makes NavDrawerAdapter hide the icon view,
 * and isEnabled returning false makes the list ignore taps on the row.
 */
package com.zaldania.mobile.navigation;

/**
 * A drawer section header: text only, and it can't be picked.
 */
public class NavMenuSection implements NavDrawerItem {

	private int id;
	private String label;

	private NavMenuSection() {
	}

	public static NavMenuSection newInstance(int id, String label) {
		NavMenuSection section = new NavMenuSection();
		section.id = id;
		section.label = label;
		return section;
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
		return 0;
	}

	@Override
	public boolean isEnabled() {
		return false;
	}
}
