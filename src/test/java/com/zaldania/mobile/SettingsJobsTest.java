/*
 * Drives Settings and the screens it opens against the stub server: the device and user lists,
 * allowed users and admin rights per device, adding and deleting users, daily time limits, web
 * permissions, the password change and the About links. Every AsyncTask goes through a counting
 * executor on real threads, and settle waits until that count is zero and the main looper is idle.
 * Each tap or button press is therefore followed by settle before its result is checked. Later
 * screens come from intents the app starts, which open turns into real activities.
 */
package com.zaldania.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.zaldania.mobile.logic.DeviceService;
import com.zaldania.mobile.logic.UserService;
import com.zaldania.mobile.util.Base64Util;
import com.zaldania.mobile.util.PrefsUtil;
import com.zaldania.mobile.vo.TimeRestrictionVO;
import com.zaldania.mobile.vo.UserVO;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs of Settings: device and user management.
 */
public class SettingsJobsTest extends ServerTestCase {

	/**
	 * Signed in by the first settings call and reused for the rest of the test, so Settings can be
	 * shown again without a new sign-in.
	 */
	private MainActivity main;
	/**
	 * Tasks handed to the executor and not yet finished. Pool threads change it while the main
	 * thread reads it, hence the atomic type.
	 */
	private final AtomicInteger tasks = new AtomicInteger();

	/** Counts the app's running tasks. */
	@Before
	public void countTasks() throws Exception {
		// Tasks run on pool threads rather than the looper, so the stub server's answers arrive
		// while the main thread sleeps in idleUntil.
		ExecutorService threads = Executors.newCachedThreadPool();
		ShadowPausedAsyncTask.overrideExecutor(r -> {
			// Counted before the hand-off, so settle cannot see zero between a task's submission
			// and its start.
			tasks.incrementAndGet();
			threads.execute(() -> {
				try {
					r.run();
				} finally {
					// Decremented in finally, so a task that throws still releases its count and
					// settle does not wait forever.
					tasks.decrementAndGet();
				}
			});
		});
	}

	/** Idles until no task of the app runs and the main looper has nothing left. */
	private void settle() throws Exception {
		// Both conditions are needed: a finished task leaves its results posted on the looper, and
		// a callback run on the looper may start a new task.
		idleUntil(() -> tasks.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
	}

	private void press(AlertDialog d, int button) throws Exception {
		d.getButton(button).performClick();
		settle();
	}

	/** Builds the activity that the app started next and waits for its loads. */
	private <T extends Activity> T open(Class<T> c) throws Exception {
		// The recorded intent is replayed into a real activity, then settle waits for the loads
		// its setup starts.
		T a = Robolectric.buildActivity(c, nextStarted(c)).setup().get();
		settle();
		return a;
	}

	/** Shows Settings from the drawer (signing in first) once its server refresh is done. */
	private PreferenceFragment settings() throws Exception {
		// Every call taps the drawer again, which shows Settings afresh with a new server refresh.
		if (main == null) {
			main = signIn();
		}
		((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 4, 4);
		settle();
		return (PreferenceFragment) main.getFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** Taps the row of a preference, found by its title. */
	private void tap(PreferenceFragment f, String title) {
		ListView list = (ListView) f.getView().findViewById(android.R.id.list);
		list.performItemClick(null, at(list, title), 0);
	}

	private int at(ListView list, String title) {
		// Returns the first position whose item is a Preference with the given title.
		// PreferenceCategory is a Preference too, so a category with the same title would match
		// first.
		for (int i = 0;; i++) {
			Object p = list.getAdapter().getItem(i);
			if (p instanceof Preference && title.equals(String.valueOf(((Preference) p).getTitle()))) {
				return i;
			}
		}
	}

	/** The colour a device row's restriction icon shows. */
	private int iconColour(PreferenceFragment f, String device) {
		// getCurrent picks the drawable for the icon's current state, and the default colour of
		// its fill is returned as an ARGB int.
		return ((GradientDrawable) f.findPreference(device).getIcon().getCurrent()).getColor().getDefaultColor();
	}

	/** Opens Device settings from a device row and waits for its server load. */
	private DeviceSettingsActivity deviceSettings(String device) throws Exception {
		tap(settings(), device);
		return open(DeviceSettingsActivity.class);
	}

	private View row(DeviceSettingsActivity a, String name) {
		ListView list = (ListView) a.findViewById(R.id.list_user);
		// A fresh row view is built for each position and matched on the text of its check_user
		// view. The result is null when no row matches, which the delete test uses to show a user
		// is gone.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			if (name.equals(((TextView) v.findViewById(R.id.check_user)).getText().toString())) {
				return v;
			}
		}
		return null;
	}

	/** Whether a user's tick or admin switch is on. */
	private boolean on(DeviceSettingsActivity a, String name, int view) {
		// Checkable covers both the tick and the admin switch, so one helper reads either.
		return ((Checkable) row(a, name).findViewById(view)).isChecked();
	}

	private void tap(DeviceSettingsActivity a, String name, int view) throws Exception {
		row(a, name).findViewById(view).performClick();
		// settle waits for the request the click starts and for anything the screen refreshes
		// afterwards.
		settle();
	}

	private void reload(DeviceSettingsActivity a) throws Exception {
		// The refresh menu item reloads from the server, so later checks show what the server kept
		// rather than what the screen last set.
		shadowOf(a).clickMenuItem(R.id.item_refresh);
		settle();
	}

	private void toast(int id) {
		// Only the latest toast is compared, so each check must come right after the step that
		// shows it.
		assertEquals(app.getString(id), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void settingsShowsEmailDevicesAndUsers() throws Exception {
		PreferenceFragment f = settings();
		// The login row's title carries the signed-in email.
		assertEquals(PARENT_EMAIL, f.findPreference(f.getString(R.string.key_login_info)).getTitle());
		PreferenceCategory devices = (PreferenceCategory) f.findPreference(f.getString(R.string.key_category_add_remove_user));
		assertEquals(3, devices.getPreferenceCount());
		// The Family PC restriction icon is compared as a raw ARGB value; the time limit test
		// expects the same value once a limit is set.
		assertEquals(0xFFFF8800, iconColour(f, "Family PC"));
		assertFalse(f.findPreference("Kitchen Kiosk").isEnabled());
		PreferenceCategory users = (PreferenceCategory) f.findPreference(f.getString(R.string.key_category_user_permission));
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < users.getPreferenceCount(); i++) {
			names.append(users.getPreference(i).getTitle()).append(',');
		}
		// Titles in the category's order, each followed by a comma.
		assertEquals("Alice,Ben,Chloe,Pat,", names.toString());
	}

	@Test
	public void failedRefreshKeepsTheStoredDevices() throws Exception {
		settings();
		// The first Settings load has stored the devices; with the server stopped the second
		// refresh fails, and the three devices must still come from storage.
		server.stop();
		PreferenceFragment f = settings();
		PreferenceCategory devices = (PreferenceCategory) f.findPreference(f.getString(R.string.key_category_add_remove_user));
		assertEquals(3, devices.getPreferenceCount());
	}

	@Test
	public void tickingAllowsAndRemovesUsersOnTheDevice() throws Exception {
		DeviceSettingsActivity a = deviceSettings("Ben's Laptop");
		assertEquals("Pat", ((TextView) a.findViewById(R.id.text_device_owner)).getText().toString());
		assertTrue(on(a, "Ben", R.id.check_user));
		assertFalse(on(a, "Chloe", R.id.check_user));
		// Ticking a user who is not allowed adds them on the server and shows the success toast.
		tap(a, "Chloe", R.id.check_user);
		toast(R.string.success_request_succeeded);
		tap(a, "Ben", R.id.check_user);
		// The stored allowed-user rows for device 11 follow both changes: id 4 is added and id 3
		// is removed.
		List<Integer> allowed = ZaldaNiaMobileApplication.getDBInstance(app).getAllowedUsersByDevice(11);
		assertTrue(allowed.contains(4));
		assertFalse(allowed.contains(3));
		// After a reload the ticks come from the server, which shows that both changes were kept
		// there.
		reload(a);
		assertTrue(on(a, "Chloe", R.id.check_user));
		assertFalse(on(a, "Ben", R.id.check_user));

		// With the server down, the new tick must be undone on screen and an error toast shown.
		server.stop();
		tap(a, "Alice", R.id.check_user);
		assertFalse(on(a, "Alice", R.id.check_user));
		toast(R.string.err_request_failed);
	}

	@Test
	public void deviceSettingsOpensWithNoStoredUserAndKeepsTicksWhenTheDeviceListFails() throws Exception {
		settings();
		// With the stored users deleted, the screen has no local user rows to fall back on.
		ZaldaNiaMobileApplication.getDBInstance(app).deleteAllUsers();
		DeviceSettingsActivity a = Robolectric.buildActivity(DeviceSettingsActivity.class,
				new Intent(app, DeviceSettingsActivity.class).putExtra("DEVICE_ID", "11")).setup().get();
		settle();
		assertTrue(on(a, "Ben", R.id.check_user));
		assertEquals("Pat", ((TextView) a.findViewById(R.id.text_device_owner)).getText().toString());

		// a device the server no longer knows: its allowed users can't be fetched
		ZaldaNiaMobileApplication.getDBInstance(app).createAllowedUser(99, 3);
		// Device 99 has only the allowed-user row stored just above; the tick must survive the
		// server failing to answer for this device.
		a = Robolectric.buildActivity(DeviceSettingsActivity.class,
				new Intent(app, DeviceSettingsActivity.class).putExtra("DEVICE_ID", "99")).setup().get();
		settle();
		assertTrue(on(a, "Ben", R.id.check_user));
	}

	@Test
	public void adminSwitchGrantsAndRevokesAskingForAnEmailFirst() throws Exception {
		DeviceSettingsActivity a = deviceSettings("Family PC");
		// The tap goes to the layout around the switch, and the reload confirms that the server
		// stored the new admin flag.
		tap(a, "Chloe", R.id.permissionSwitchLayout);
		reload(a);
		assertTrue(on(a, "Chloe", R.id.permissionSwitch));
		// removing another user posts the device's list back with Chloe's admin flag kept
		tap(a, "Ben", R.id.check_user);
		reload(a);
		assertTrue(on(a, "Chloe", R.id.permissionSwitch));
		tap(a, "Chloe", R.id.permissionSwitchLayout);
		reload(a);
		assertFalse(on(a, "Chloe", R.id.permissionSwitch));

		// A user with no email is asked for one first. Pressing OK with empty fields shows
		// err_email_empty and leaves the switch off.
		tap(a, "Alice", R.id.permissionSwitchLayout);
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		toast(R.string.err_email_empty);
		assertFalse(on(a, "Alice", R.id.permissionSwitch));
		tap(a, "Alice", R.id.permissionSwitchLayout);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.email_edittext)).setText("alice@example.com");
		((EditText) d.findViewById(R.id.new_password_edittext)).setText("alice1");
		// With an email and a password filled in, the grant goes through and the email is stored
		// for user 2.
		press(d, AlertDialog.BUTTON_POSITIVE);
		assertEquals("alice@example.com", ZaldaNiaMobileApplication.getDBInstance(app).getUser(2).email);
		reload(a);
		assertTrue(on(a, "Alice", R.id.permissionSwitch));
	}

	@Test
	public void addNewUserCreatesAndAllowsThemOnTheDevice() throws Exception {
		DeviceSettingsActivity a = deviceSettings("Ben's Laptop");
		a.findViewById(R.id.add_new_user).performClick();
		AddNewUserActivity add = open(AddNewUserActivity.class);
		EditText first = (EditText) add.findViewById(R.id.reg_firstname);
		EditText password = (EditText) add.findViewById(R.id.reg_password);
		View button = add.findViewById(R.id.addNewUserButton);
		// Validation reports the empty first name first, before any other field.
		button.performClick();
		assertEquals(app.getString(R.string.err_field_required), first.getError().toString());
		first.setText("Dan");
		((EditText) add.findViewById(R.id.reg_email)).setText("dan@example.com");
		button.performClick();
		// With a first name and an email but no password, the password field gets the error.
		assertEquals(app.getString(R.string.err_password_required), password.getError().toString());

		password.setText("dan123");
		EditText age = (EditText) add.findViewById(R.id.reg_age);
		// 3000000000 is above Integer.MAX_VALUE (2147483647); the form is expected to report it as
		// an invalid age.
		age.setText("3000000000");
		button.performClick();
		assertEquals(app.getString(R.string.err_invalid_age), age.getError().toString());
		age.setText("9");
		button.performClick();
		settle();
		toast(R.string.success_add_new_user);
		assertTrue(add.isFinishing());
		// The device screen that opened the form lists the new user, ticked, once settle returns.
		assertTrue(on(a, "Dan", R.id.check_user));
	}

	@Test
	public void closedDeviceSettingsTakeNoMoreUserRefreshes() throws Exception {
		tap(settings(), "Family PC");
		// The screen goes through pause, stop and destroy in one chain before any user-data
		// change.
		Robolectric.buildActivity(DeviceSettingsActivity.class, nextStarted(DeviceSettingsActivity.class)).setup().pause().stop().destroy();
		settle();
		// Fires the user-data observers directly; a screen still listening would start a refresh
		// task and raise the count above zero.
		ZaldaNiaMobileApplication.notifyUserDataChangedObservers();
		assertEquals(0, tasks.get());
	}

	@Test
	public void addNewUserFinishesTheScreenShownAfterARotation() throws Exception {
		deviceSettings("Ben's Laptop").findViewById(R.id.add_new_user).performClick();
		ActivityController<AddNewUserActivity> c = Robolectric
				.buildActivity(AddNewUserActivity.class, nextStarted(AddNewUserActivity.class)).setup();
		((EditText) c.get().findViewById(R.id.reg_firstname)).setText("Eve");
		c.get().findViewById(R.id.addNewUserButton).performClick();
		// recreate swaps in a new activity before the add request has answered, and c.get() then
		// returns that new instance, which must be the one finishing.
		c.recreate();
		settle();
		toast(R.string.success_add_new_user);
		assertTrue(c.get().isFinishing());
	}

	@Test
	public void deleteUsersRemovesTheChosenOnes() throws Exception {
		DeviceSettingsActivity a = deviceSettings("Family PC");
		a.findViewById(R.id.delete_users).performClick();
		// Confirming with nothing picked gives err_no_selected_item and deletes nothing.
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		toast(R.string.err_no_selected_item);

		a.findViewById(R.id.delete_users).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// clickOnItem(1) picks the dialog's second entry; that user must then be gone from storage
		// and, after a reload, from the list.
		shadowOf(d).clickOnItem(1);
		press(d, AlertDialog.BUTTON_POSITIVE);
		toast(R.string.toast_user_removed);
		assertNull(ZaldaNiaMobileApplication.getDBInstance(app).getUser(3));
		reload(a);
		assertNull(row(a, "Ben"));

		// Alice was removed elsewhere meanwhile, so only Chloe's removal succeeds
		UserService.newInstance().deleteUser(app, "2", 30000);
		a.findViewById(R.id.delete_users).performClick();
		d = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(d).clickOnItem(0);
		shadowOf(d).clickOnItem(1);
		press(d, AlertDialog.BUTTON_POSITIVE);
		// A partial failure is reported with toast_user_removal_failed.
		toast(R.string.toast_user_removal_failed);
	}

	@Test
	public void deviceTimeLimitIsSetAndRemovedForAUser() throws Exception {
		ListView list = (ListView) settings().getView().findViewById(android.R.id.list);
		// The icon view of the device row comes from a freshly built row; a down then an up on it
		// opens the time limit screen.
		View laptop = list.getAdapter().getView(at(list, "Ben's Laptop"), null, list).findViewById(R.id.icon);
		laptop.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		laptop.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		settle();
		DeviceTimeLimitActivity t = open(DeviceTimeLimitActivity.class);
		// The user chooser is an action view in the options menu, so it is read through the
		// shadow's menu.
		Spinner users = (Spinner) shadowOf(t).getOptionsMenu().findItem(R.id.user_spinner).getActionView();
		assertEquals(2, users.getCount());
		assertEquals("Ben", ((UserVO) users.getItemAtPosition(0)).firstName);
		assertEquals("Pat", ((UserVO) users.getSelectedItem()).firstName);
		// Selecting position 0 loads that user's limits; settle waits for the load.
		users.setSelection(0);
		settle();
		Switch on = (Switch) t.findViewById(R.id.device_daily_switch);
		assertTrue(on.isChecked());

		// Tapping the layout toggles the daily switch, and the device's icon in Settings takes the
		// colour checked next.
		t.findViewById(R.id.device_daily_layout).performClick();
		settle();
		assertFalse(on.isChecked());
		assertEquals(0xFFBDBDBD, iconColour(settings(), "Ben's Laptop"));

		// Turned back on before the time row is tapped, which opens a TimePickerDialog.
		t.findViewById(R.id.device_daily_layout).performClick();
		t.findViewById(R.id.device_daily_time_limit_layout).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// 2 hours 0 minutes is 2 * 60 + 0 = 120 minutes, expected for all seven days when read
		// back from the server.
		picker.updateTime(2, 0);
		press(picker, Dialog.BUTTON_POSITIVE);
		List<TimeRestrictionVO> days = DeviceService.newInstance().getDeviceUsageTimeRestriction(app, "11", "3", 30000);
		assertEquals(7, days.size());
		for (TimeRestrictionVO d : days) {
			assertEquals(120, d.allowedUsageTime);
		}
		// The icon is back to the colour seen for a device with a limit.
		assertEquals(0xFFFF8800, iconColour(settings(), "Ben's Laptop"));
	}

	@Test
	public void userWebPermissionsFollowTheServer() throws Exception {
		tap(settings(), "Chloe");
		UserSettingsActivity u = open(UserSettingsActivity.class);
		// Each pair is the tappable layout and the switch it drives.
		int[][] rows = { { R.id.allow_access_layout, R.id.allow_access_switch }, { R.id.kid_only_layout, R.id.kid_only_switch },
				{ R.id.zaldania_browser_layout, R.id.zaldania_browser_switch } };
		// The starting values the stub server holds for this user.
		boolean[] before = { true, false, true };
		for (int i = 0; i < rows.length; i++) {
			assertEquals(before[i], ((Switch) u.findViewById(rows[i][1])).isChecked());
			u.findViewById(rows[i][0]).performClick();
			settle();
			assertEquals(!before[i], ((Switch) u.findViewById(rows[i][1])).isChecked());
		}
		// Reopening fetches again, so the flipped values must have been stored on the server.
		tap(settings(), "Chloe");
		u = open(UserSettingsActivity.class);
		for (int i = 0; i < rows.length; i++) {
			assertEquals(!before[i], ((Switch) u.findViewById(rows[i][1])).isChecked());
		}

		// a rotation while a change is on its way
		tap(settings(), "Chloe");
		ActivityController<UserSettingsActivity> c = Robolectric
				.buildActivity(UserSettingsActivity.class, nextStarted(UserSettingsActivity.class)).setup();
		// Allow access was turned off by the loop; this click turns it back on. The recreated
		// screen must show before[0], which is true, once the request lands.
		c.get().findViewById(R.id.allow_access_layout).performClick();
		c.recreate();
		settle();
		assertEquals(before[0], ((Switch) c.get().findViewById(R.id.allow_access_switch)).isChecked());

		tap(settings(), "Pat");
		u = open(UserSettingsActivity.class);
		// For the parent user the access rows are shown disabled.
		assertFalse(u.findViewById(R.id.allow_access_layout).isEnabled());
		assertFalse(u.findViewById(R.id.kid_only_layout).isEnabled());
	}

	@Test
	public void changePasswordSignsInWithTheNewOne() throws Exception {
		PreferenceFragment f = settings();
		// The first pass has a mismatched confirmation and must be refused; the second matches and
		// must succeed.
		for (String confirm : new String[] { "new457", "new456" }) {
			tap(f, app.getString(R.string.lbl_change_password));
			AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
			((EditText) d.findViewById(R.id.new_password_edittext)).setText("new456");
			((EditText) d.findViewById(R.id.re_new_password_edittext)).setText(confirm);
			press(d, AlertDialog.BUTTON_POSITIVE);
			toast(confirm.equals("new456") ? R.string.toast_changed_password : R.string.err_not_matched_password);
		}
		// The stored password value, Base64-decoded, must not contain the new password text.
		assertFalse(Base64Util.decode(PrefsUtil.getString(app, "zaldania_password")).contains("new456"));

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.email)).setText(PARENT_EMAIL);
		((EditText) login.findViewById(R.id.password)).setText("new456");
		// Signing in again with the new password must reach the main screen; nextStarted fails
		// otherwise.
		login.findViewById(R.id.sign_in_button).performClick();
		nextStarted(MainActivity.class);
	}

	@Test
	public void aboutOpensTutorialTermsPrivacyAndLicences() throws Exception {
		PreferenceFragment f = settings();
		tap(f, app.getString(R.string.key_zaldania_tutorial_info_title));
		Intent i = shadowOf(app).getNextStartedActivity();
		// The tutorial opens an ACTION_VIEW intent for the homepage string rather than an in-app
		// screen.
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(app.getString(R.string.zaldania_tutorial_homepage), i.getDataString());
		int[][] pages = { { R.string.key_terms_of_service_info_title, R.string.key_terms_of_service_info_url },
				{ R.string.key_privacy_policy_info_title, R.string.key_privacy_policy_info_url } };
		for (int[] p : pages) {
			tap(f, app.getString(p[0]));
			// Terms and privacy open WebViewActivity, with the page title as the activity title
			// and the URL loaded into mWebView.
			WebViewActivity w = open(WebViewActivity.class);
			assertEquals(app.getString(p[0]), w.getTitle().toString());
			assertEquals(app.getString(p[1]), shadowOf(w.mWebView).getLastLoadedUrl());
		}
		tap(f, app.getString(R.string.lbl_open_source_licenses));
		Dialog licences = ShadowDialog.getLatestDialog();
		assertTrue(licences.isShowing());
		// The licences dialog holds a WebView as the first child of its custom view. Its HTML is
		// loaded with a base URL, so the check reads the data of that call.
		WebView text = (WebView) ((ViewGroup) licences.findViewById(android.R.id.custom)).getChildAt(0);
		assertTrue(shadowOf(text).getLastLoadDataWithBaseURL().data.contains("RoboGuice"));
	}
}
