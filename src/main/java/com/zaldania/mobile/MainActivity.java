/*
 * Hosts the signed-in screens. A navigation drawer lists Monitor, Apps, Report and Settings under
 * a section header, and choosing one swaps the matching fragment into the content frame and
 * updates the action bar title and icon. Drawer positions and the *_INDEX constants share one
 * numbering: position 0 is the header and 1 to 4 are the screens. selectItem is the path from a
 * drawer tap to the shown screen. The action bar menu can also open Settings directly, send
 * feedback, or confirm and run a sign-out task. The ActionBarDrawerToggle is kept in step through
 * onPostCreate, onConfigurationChanged and onOptionsItemSelected.
 */
package com.zaldania.mobile;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zaldania.mobile.adapter.NavDrawerAdapter;
import com.zaldania.mobile.common.wz.IntentFactory;
import com.zaldania.mobile.common.wz.ToastFactory;
import com.zaldania.mobile.fr.AppsFragment;
import com.zaldania.mobile.fr.MonitorFragment;
import com.zaldania.mobile.fr.ReportFragment;
import com.zaldania.mobile.fr.SettingFragment;
import com.zaldania.mobile.navigation.NavDrawerItem;
import com.zaldania.mobile.navigation.NavMenuItem;
import com.zaldania.mobile.navigation.NavMenuSection;
import com.zaldania.mobile.task.LogOutTask;
import com.zaldania.mobile.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends FragmentActivity {

	private static final String CNAME = MainActivity.class.getSimpleName();

	/**
	 * Positions in mDrawerItems and the drawer list. Index 0 holds the Menu section header, so
	 * screens start at 1.
	 */
	private final int MONITOR_INDEX = 1;
	private final int APPS_INDEX = 2;
	private final int REPORT_INDEX = 3;
	private final int SETTINGS_INDEX = 4;

	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	private ActionBar mActionBar;

	/** Used to store the last shown interface's position */
	private int prevPosition;

	private List<NavDrawerItem> mDrawerItems;
	private NavDrawerAdapter mNavMenuAdapter;

	private CharSequence mDrawerTitle;
	private CharSequence mTitle;
	private String[] mMenuTitles;

	/**
	 * Same two-press exit rule as the login screen: the flag resets 2000 ms after the first press.
	 */
	boolean doubleBackToExitPressedOnce = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Both titles start from the activity title. mTitle is later replaced through setTitle and
		// put back on the bar when the drawer closes.
		mTitle = mDrawerTitle = getTitle();
		mMenuTitles = getResources().getStringArray(R.array.tab_menu_array);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);

		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

		mDrawerItems = new ArrayList<NavDrawerItem>();
		// Order matters: each item's list index is the position passed to selectItem, so inserting
		// an item shifts the meaning of every *_INDEX constant.
		mDrawerItems.add(NavMenuSection.newInstance(100, "Menu"));
		mDrawerItems.add(NavMenuItem.newInstance(101, "Monitor", "perm_group_monitor_normal", false, this));
		mDrawerItems.add(NavMenuItem.newInstance(102, "Apps", "perm_group_apps_normal", false, this));
		mDrawerItems.add(NavMenuItem.newInstance(103, "Report", "perm_group_report_normal", false, this));
		mDrawerItems.add(NavMenuItem.newInstance(104, "Settings", "perm_group_settings_normal", false, this));

		mNavMenuAdapter = new NavDrawerAdapter(ctx(), R.layout.navdrawer_item, mDrawerItems);

		mDrawerList.setAdapter(mNavMenuAdapter);
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		mActionBar = getActionBar();

		// Home-as-up turns the app icon into the drawer button that mDrawerToggle handles in
		// onOptionsItemSelected.
		if (mActionBar != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setHomeButtonEnabled(true);
		}

		mDrawerToggle = new ActionBarDrawerToggle(
				this,
				mDrawerLayout,
				R.drawable.ic_drawer,
				R.string.drawer_open,
				R.string.drawer_close) {

			/** Called when a drawer has settled in a completely closed state */
			public void onDrawerClosed(View view) {
				// Puts back the current screen's title once the drawer closes and rebuilds the
				// options menu; opening the drawer only rebuilds the menu.
				mActionBar.setTitle(mTitle);
				invalidateOptionsMenu();
			}

			/** Called when a drawer has settled in a completely open state */
			public void onDrawerOpened(View drawerView) {
				invalidateOptionsMenu();
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		// On recreation the fragment manager restores the shown fragment, so selectItem runs only
		// on first launch to show Monitor.
		if (savedInstanceState == null) {
			prevPosition = MONITOR_INDEX;	// first launch: show the monitor screen
			selectItem(prevPosition);
		}
	}

	@Override
	public void onBackPressed() {
		if (doubleBackToExitPressedOnce) {
			super.onBackPressed();
		} else {
			doubleBackToExitPressedOnce = true;
			ToastFactory.showShort(this, getString(R.string.lbl_exit));
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					doubleBackToExitPressedOnce = false;
				}
			}, 2000);

		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.i(CNAME, "onDestroy() is called");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_action_bar, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Starts true so every handled case returns true; only the default branch asks the
		// superclass.
		boolean handled = true;

		// The toggle looks first, so a tap on the home icon opens or closes the drawer instead of
		// reaching the switch.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			handled = true;
		} else {
			switch (item.getItemId()) {
				case R.id.settings:
					// Repeats selectItem's Settings steps inline but leaves the drawer open state
					// and prevPosition as they were.
					Fragment fragment = SettingFragment.newInstance(SETTINGS_INDEX);
					FragmentManager fragmentManager = getFragmentManager();
					fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();
					mDrawerList.setItemChecked(SETTINGS_INDEX, true);
					setTitle(mDrawerItems.get(SETTINGS_INDEX).getLabel());
					mActionBar.setIcon(R.drawable.perm_group_settings_selected);
					break;
				case R.id.item_send_feedback:
					// Any exception from building or starting the feedback intent, such as no app
					// to handle it, becomes a short generic error toast.
					try {
						Intent intent = IntentFactory.createFeedbackIntent(ctx());
						startActivity(intent);
					} catch (Exception e) {
						ToastFactory.showShort(ctx(), ctx().getString(R.string.err_etc));
					}
					break;
				case R.id.item_sign_out:
					AlertDialog.Builder builder = new AlertDialog.Builder(ctx());
					builder.setTitle("");
					builder.setMessage(getString(R.string.msg_logout));
					// Not cancelable, so the dialog closes only through Cancel or OK. OK runs
					// LogOutTask on the thread pool executor with a true flag.
					builder.setCancelable(false);
					builder.setNegativeButton(ctx().getString(R.string.lbl_cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
					builder.setPositiveButton(ctx().getString(R.string.lbl_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							LogOutTask logOutTask = new LogOutTask(ctx(), true);
							logOutTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
						}
					});
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
					break;
				default:
					handled = super.onOptionsItemSelected(item);
					break;
			}
		}

		return handled;
	}

	public Context ctx() {
		return this;
	}

	/**
	 * Example: position 2 builds AppsFragment and sets the apps icon. It then checks row 2, titles
	 * the bar with the label of mDrawerItems.get(2), "Apps", closes the drawer and records 2 in
	 * prevPosition.
	 */
	private void selectItem(int position) {
		// update the main content by replacing fragments
		Fragment fragment = null;

		switch (position) {
			case MONITOR_INDEX:
				fragment = MonitorFragment.newInstance(position);
				mActionBar.setIcon(R.drawable.perm_group_monitor_selected);
				break;
			case APPS_INDEX:
				fragment = AppsFragment.newInstance(position);
				mActionBar.setIcon(R.drawable.perm_group_apps_selected);
				break;
			case REPORT_INDEX:
				fragment = ReportFragment.newInstance(position);
				mActionBar.setIcon(R.drawable.perm_group_report_selected);
				break;
			case SETTINGS_INDEX:
				fragment = SettingFragment.newInstance(position);
				mActionBar.setIcon(R.drawable.perm_group_settings_selected);
				break;
			default:
				break;
		}

		FragmentManager fragmentManager = getFragmentManager();
		// replace removes whatever fragment was in content_frame, so only one screen fragment is
		// attached there at a time.
		fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();

		mDrawerList.setItemChecked(position, true);

		setTitle(mDrawerItems.get(position).getLabel());

		mDrawerLayout.closeDrawer(mDrawerList);

		prevPosition = position;
	}

	@Override
	public void setTitle(CharSequence title) {
		mTitle = title;
		getActionBar().setTitle(mTitle);
	}

	/**
	 * When using the ActionBarDrawerToggle, you must call it during
	 * onPostCreate() and onConfigurationChanged()...
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggles
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Maps a screen label, compared with the tab string resources, to its selected icon. A label
	 * matching none leaves the icon unchanged and logs an error.
	 */
	public void setIcon(String menu) {
		if (menu.equals(ctx().getString(R.string.tab_monitor))) {
			mActionBar.setIcon(R.drawable.perm_group_monitor_selected);
		} else if (menu.equals(ctx().getString(R.string.tab_apps))) {
			mActionBar.setIcon(R.drawable.perm_group_apps_selected);
		} else if (menu.equals(ctx().getString(R.string.tab_report))) {
			mActionBar.setIcon(R.drawable.perm_group_report_selected);
		} else if (menu.equals(ctx().getString(R.string.tab_settings))) {
			mActionBar.setIcon(R.drawable.perm_group_settings_selected);
		} else {
			Logger.e(CNAME, "No Icon");
		}
	}

	/**
	 * Passes the tapped row position straight to selectItem, so rows use the same numbering as the
	 * *_INDEX constants.
	 */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			selectItem(position);
		}
	}

}
