/*
 * Base activity that other screens extend. On creation it records whether the screen started in
 * landscape and caches the default display; in debug builds it logs the top activity of the
 * current task. It turns off transition animations on resume and pause, and on each pause it looks
 * up the package at the top of the running task and logs it in debug builds. Subclasses that
 * assign searchItem and searchView get search focus cleared on resume and the search item
 * collapsed on stop. A static force-update flag is shared by every activity in the process.
 */
package com.zaldania.mobile;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.Display;
import android.view.MenuItem;
import android.view.Window;
import android.widget.SearchView;

import com.zaldania.mobile.common.Constants;
import com.zaldania.mobile.util.ExceptionUtil;
import com.zaldania.mobile.util.Logger;

import java.lang.reflect.Method;
import java.util.List;

public abstract class AbstractActivity extends Activity {

	/**
	 * Uses the runtime class, so a subclass named X logs under the tag "X".
	 */
	protected final String CNAME = getClass().getSimpleName();

	/**
	 * Static, so one value is shared across all activities; read and written through
	 * isForceUpdate() and setForceUpdate().
	 */
	public static boolean isForceUpdate = false;

	/**
	 * After the static block adds the second action, this filter matches both screen-on and
	 * screen-off broadcasts; this class itself never registers it.
	 */
	static IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
	static {
		filter.addAction(Intent.ACTION_SCREEN_OFF);
	}

	/**
	 * Set only once, in onCreate, from the configuration at that moment.
	 */
	boolean isLandscape = false;

	private Display display = null;
	
	protected MenuItem searchItem;
	protected SearchView searchView;

	/**
	 * Looks up Window.setUiOptions(int) by reflection and calls it; any failure, such as the
	 * method being absent, is swallowed and logged only in debug builds.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	protected void onLoadSplitActionBar() {
		Window w = getWindow();
		try {
			Method met = w.getClass().getMethod("setUiOptions", int.class);
			met.invoke(w, 9);
		} catch (Exception e) {
     		if (Constants.DEBUG) {
         		Logger.e(CNAME, ExceptionUtil.exception(e));
         	}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		if (Constants.DEBUG) {

			StrictMode.ThreadPolicy.Builder threadPolicyBuiler = new StrictMode.ThreadPolicy.Builder();
			threadPolicyBuiler.detectCustomSlowCalls();
			threadPolicyBuiler.penaltyLog();
			threadPolicyBuiler.penaltyDropBox();
			threadPolicyBuiler.penaltyDialog();
			threadPolicyBuiler.penaltyFlashScreen();

			// ActivityManager - 현재 액티비티를 확인할 메니져 클레스를 오브젝트를 만든다.
			ActivityManager mActivityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			// 현재 태스트의 액티비티 정보를 가져옴
			List<ActivityManager.RunningTaskInfo> taskList = mActivityManager.getRunningTasks(1);

			// getRunningTasks(1) returns at most the most recent task, so entry 0 is the current
			// task.
			ComponentName topActivity = taskList.get(0).topActivity;
			String strTopActivity = topActivity.toString();

			if (Constants.DEBUG) {
				Logger.w(CNAME, "TASK=" + strTopActivity);
			}
		}
		
		

		super.onCreate(savedInstanceState);

		this.display = this.getWindowManager().getDefaultDisplay();
		int nOrientation = getResources().getConfiguration().orientation;
		// Portrait or undefined orientation leaves isLandscape false.
		if (nOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			this.isLandscape = true;
		}
	}

	public void onResume() {
		super.onResume();
		// Passing 0 for both the enter and exit animation turns off the transition animation.
		overridePendingTransition(0, 0);
		// searchView stays null unless a subclass assigns it, so screens without search skip this.
		if (null != searchView){
			searchView.clearFocus();
		}
	}

	public void onPause() {
		super.onPause();
		overridePendingTransition(0, 0);
		hookPause();
	}
	
	public void onStop(){
		super.onStop();
		// This check matches the ICE_CREAM_SANDWICH target declared on closeSearchView.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			if (searchItem != null) {
				closeSearchView(searchItem);
			}
		}
	}

	public void onDestroy() {
		super.onDestroy();
	}

	public void onBackPressed() {
		super.onBackPressed();
		if (Constants.DEBUG) {
			Logger.d(CNAME, CNAME + ".onBackPressed() called~");
		}
	}

	/**
	 * Runs from onPause after super.onPause(); if the task lookup throws, it logs in debug builds
	 * and returns before the package comparison is logged.
	 */
	public void hookPause() {
		
		ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
		String runningPackageName = "";
		ActivityManager.RunningTaskInfo runningTaskinfo = null;
		try {
			runningTaskinfo = am.getRunningTasks(1).get(0);
			runningPackageName = runningTaskinfo.topActivity.getPackageName();
		} catch (Exception e) {
			if (Constants.DEBUG) {
				Logger.e(CNAME, ExceptionUtil.exception(e));
			}
			return;
		}

		if (Constants.DEBUG) {
			Logger.d(CNAME, this.getPackageName() + ", running packageName -> " + runningPackageName);
		}

		
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	protected void closeSearchView(MenuItem item) {
		// Nothing happens unless both the item and searchView are set; collapseActionView is
		// called by reflection and errors are logged only in debug builds.
		if (item != null && searchView != null) {
			try {
				Method method = item.getClass().getMethod("collapseActionView");
				method.invoke(item);
			} catch (Exception e) {
				if(Constants.DEBUG){
					Logger.e(CNAME, ExceptionUtil.exception(e));
				}
			}
		}
	}

	protected boolean isAlwaysExpanded() {
		return false;
	}

	public static boolean isForceUpdate() {
		return isForceUpdate;
	}

	public static void setForceUpdate(boolean isForceUpdate) {
		AbstractActivity.isForceUpdate = isForceUpdate;
	}

	/**
	 * Returns this activity as a Context, useful inside anonymous classes where this names the
	 * inner object.
	 */
	protected Context ctx() {
		return this;
	}
}
