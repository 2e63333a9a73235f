/*
 * Declares a single no-argument callback, onRefresh, fired after user data has changed.
 */
package com.zaldania.mobile.listener;

/**
 * Listener notified when user data has changed
 *
 */
public interface OnUserDataChangedListener {

	public void onRefresh();

}
