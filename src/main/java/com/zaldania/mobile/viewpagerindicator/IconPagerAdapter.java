package com.zaldania.mobile.viewpagerindicator;

/**
 * Supplies one icon resource per page; index runs from 0 to getCount() - 1.
 */
public interface IconPagerAdapter {
    /**
     * Get icon representing the page at {@code index} in the adapter.
     */
	int getIconResId(int index);

    /**
     * Return the number of pages in the ViewPagerIndicator.
     *
     * @return Count of pages to indicate
     */
    int getCount();
}
