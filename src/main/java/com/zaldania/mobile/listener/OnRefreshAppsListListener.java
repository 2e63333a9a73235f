/*
 * Declares a single no-argument callback for requesting that the apps list be rebuilt.
 */
package com.zaldania.mobile.listener;

/**
 * Listener notified when the apps list should be refreshed
 *
 */
public interface OnRefreshAppsListListener {

	public void onRefresh();

}
