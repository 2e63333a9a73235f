/*
 * Declares a single no-argument callback that implementers receive once a thread's work has ended.
 */
package com.zaldania.mobile.listener;

/**
 * Listener notified when a thread has finished
 *
 */
public interface OnThreadFinishListener {

	public void onThreadFinish();

}
