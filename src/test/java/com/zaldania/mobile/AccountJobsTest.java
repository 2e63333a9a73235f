/*
 * Drives the real activities under Robolectric against the test server from ServerTestCase. It
 * checks screens, toasts, stored preferences, caches, and whether the server still accepts a
 * session token. Work on the main looper runs only when the test idles it, so each step is
 * followed by idle, idleFor or idleUntil before its result is read. The helpers at the bottom act
 * as a user would: tap sends real touch events, clickPreference finds the preference's list row,
 * and answers makes its own HTTP call to test a token.
 */
package com.zaldania.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.zaldania.mobile.fr.AppsFragment;
import com.zaldania.mobile.fr.MonitorFragment;
import com.zaldania.mobile.fr.ReportFragment;
import com.zaldania.mobile.fr.SettingFragment;
import com.zaldania.mobile.logic.AuthService;
import com.zaldania.mobile.util.Base64Util;
import com.zaldania.mobile.util.PrefsUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Account jobs: launch, sign in, password reset, navigation, feedback, sign out.
 */
public class AccountJobsTest extends ServerTestCase {

	private void launch() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup runs create, start and resume. The one second of idling lets posted and delayed
		// main-thread work run before the test looks for the next activity.
		Robolectric.buildActivity(IndexActivity.class, launch).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void launchOnFreshInstallStoresPreferredUrlAndOpensLogin() throws Exception {
		launch();
		nextStarted(LoginActivity.class);
		// A fresh install must have stored the server address by the time the login screen opens.
		assertEquals(server.baseUrl(), PrefsUtil.getString(app, "cloud_front_server_url"));
	}

	@Test
	public void launchWithStoredSessionOpensMain() throws Exception {
		signIn();
		// Even after removeAuthInfo, launch must still reach MainActivity from what signIn stored.
		AuthService.removeAuthInfo();
		launch();
		nextStarted(MainActivity.class);
	}

	@Test
	public void signInOpensMonitorAndStoresSession() throws Exception {
		MainActivity main = signIn();
		assertTrue(content(main) instanceof MonitorFragment);
		assertEquals(PARENT_EMAIL, AuthService.getUserEmail(app));
		assertTrue(AuthService.isLogined(app));
		// The stored token must be one the server accepts, as checked through answers.
		assertTrue(answers(AuthService.getSessionId(app)));
		// the password is kept, in memory and stored, only as a digest
		assertFalse(Base64Util.decode(PrefsUtil.getString(app, "zaldania_password")).contains(PARENT_PASSWORD));
		assertFalse(AuthService.password.contains(PARENT_PASSWORD));
	}

	@Test
	public void signInRejectsWrongPasswordAndBadFields() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		EditText email = login.findViewById(R.id.email), password = login.findViewById(R.id.password);
		email.setText(PARENT_EMAIL);
		password.setText("wrong");
		login.findViewById(R.id.sign_in_button).performClick();
		String errLogin = app.getString(R.string.err_login);
		// The toast follows a server round trip, so the test waits for it instead of reading it at
		// once.
		idleUntil(() -> errLogin.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		// No next activity: a failed sign-in leaves the user on the login screen.
		assertNull(shadowOf(app).getNextStartedActivity());

		// The field checks below give their errors before any request, so they are read at once
		// without idling.
		password.setText("");
		login.findViewById(R.id.sign_in_button).performClick();
		assertEquals(app.getString(R.string.err_field_required), password.getError().toString());
		password.setText(PARENT_PASSWORD);
		email.setText("parent.example.com");
		login.findViewById(R.id.sign_in_button).performClick();
		assertEquals(app.getString(R.string.err_invalid_email), email.getError().toString());
		assertNull(shadowOf(app).getNextStartedActivity());

		// the server doesn't answer
		server.stop();
		email.setText(PARENT_EMAIL);
		// Counting toasts tells a new toast apart from the earlier one with the same text.
		int shown = ShadowToast.shownToastCount();
		login.findViewById(R.id.sign_in_button).performClick();
		idleUntil(() -> ShadowToast.shownToastCount() > shown);
		assertEquals(errLogin, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void passwordResetFromLoginShowsSuccessAndReturnsToLogin() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.activity_password_resetview).performClick();
		// nextStarted returns the intent that was started, so the reset screen is built exactly as
		// the app asked for it.
		PasswordResetActivity reset = Robolectric
				.buildActivity(PasswordResetActivity.class, nextStarted(PasswordResetActivity.class)).setup().get();
		EditText email = reset.findViewById(R.id.reset_email_edittext);
		reset.findViewById(R.id.send_email_button).performClick();
		assertEquals(app.getString(R.string.err_field_required), email.getError().toString());

		email.setText(PARENT_EMAIL);
		reset.findViewById(R.id.send_email_button).performClick();
		// Sending returns to the login screen, and the success toast is the latest one shown.
		nextStarted(LoginActivity.class);
		assertEquals(app.getString(R.string.success_password_reset), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void drawerItemsShowTheirScreensAndHeaderChangesNothing() throws Exception {
		MainActivity main = signIn();
		ListView drawer = main.findViewById(R.id.left_drawer);
		// Drawer row 0 is the section header, so the four screens sit at rows 1 to 4.
		Class<?>[] screens = { MonitorFragment.class, AppsFragment.class, ReportFragment.class, SettingFragment.class };
		int[] icons = { R.drawable.perm_group_monitor_selected, R.drawable.perm_group_apps_selected,
				R.drawable.perm_group_report_selected, R.drawable.perm_group_settings_selected };
		String[] titles = { "Monitor", "Apps", "Report", "Settings" };
		for (int i = 0; i < 4; i++) {
			// performItemClick calls the click handling directly, without the list's enabled
			// check, which is why the header is tested through tap.
			shadowOf(drawer).performItemClick(i + 1);
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(screens[i].isInstance(content(main)));
			assertEquals(titles[i], main.getActionBar().getTitle());
			// The action bar icon must be that screen's selected icon, compared by the resource it
			// was created from.
			assertEquals(icons[i], actionBarIconRes(main));
		}
		// a tap on the "Menu" section header
		tap(drawer, 0);
		// The header is disabled, so the tap changes nothing and the last screen, Settings, stays.
		assertTrue(content(main) instanceof SettingFragment);
		assertEquals("Settings", main.getActionBar().getTitle());

		// Monitor is shown first, so the Settings overflow item has a screen to switch away from.
		shadowOf(drawer).performItemClick(1);
		shadowOf(main).clickMenuItem(R.id.settings);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(content(main) instanceof SettingFragment);
		assertEquals("Settings", main.getActionBar().getTitle());
		assertEquals(R.drawable.perm_group_settings_selected, actionBarIconRes(main));
	}

	@Test
	public void backTwiceWithinTwoSecondsLeaves() throws Exception {
		MainActivity main = signIn();
		// The first Back only shows the exit toast.
		main.onBackPressed();
		assertEquals(app.getString(R.string.lbl_exit), ShadowToast.getTextOfLatestToast());
		// 2.1 seconds is past the two-second window, so the next Back counts as a first press
		// again and the activity stays.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		main.onBackPressed();
		assertFalse(main.isFinishing());
		// Two presses with no time between them finish it.
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void feedbackFromOverflowAndSettingsOpensMailChooser() throws Exception {
		MainActivity main = signIn();
		shadowOf(main).clickMenuItem(R.id.item_send_feedback);
		assertFeedbackChooser(shadowOf(main).getNextStartedActivity());

		// The settings row must build the same chooser as the overflow item.
		shadowOf(main).clickMenuItem(R.id.settings);
		shadowOf(Looper.getMainLooper()).idle();
		SettingFragment settings = (SettingFragment) content(main);
		clickPreference(settings, R.string.key_feedback_info);
		assertFeedbackChooser(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void signOutFromOverflowClearsEverythingAndLaunchShowsLogin() throws Exception {
		MainActivity main = signIn();
		String session = AuthService.getSessionId(app);
		// Devices arrive after sign-in in the background; waiting ensures sign-out has rows to
		// delete.
		idleUntil(() -> !ZaldaNiaMobileApplication.getDBInstance(app).getAllDevices().isEmpty());
		Bitmap icon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		// Entries go into all four image caches and the last-device and last-user preferences, so
		// the test can see sign-out clear each one.
		ZaldaNiaMobileApplication.mApplicationImageMemCache.put("100", icon);
		ZaldaNiaMobileApplication.mUserProfileMemCache.put("2", icon);
		ZaldaNiaMobileApplication.mAppImageDiskCache.put("100", icon);
		ZaldaNiaMobileApplication.mUserProfileDiskCache.put("2", icon);
		PrefsUtil.addString(app, "zaldania_last_deviceid", "10");
		PrefsUtil.addString(app, "zaldania_last_userid", "2");
		shadowOf(main).clickMenuItem(R.id.item_sign_out);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.msg_logout), shadowOf(confirm).getMessage().toString());
		// Only confirming the dialog signs out.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		nextStarted(LoginActivity.class);

		assertTrue(main.isFinishing());
		// The server must no longer accept the old token, so sign-out ended the session there too.
		assertFalse(answers(session));
		for (String key : new String[] { "zaldania_session_id", "zaldania_last_deviceid", "zaldania_last_userid" }) {
			assertFalse(key, PrefsUtil.getSharedPreference(app).contains(key));
		}
		assertTrue(ZaldaNiaMobileApplication.getDBInstance(app).getAllDevices().isEmpty());
		assertTrue(ZaldaNiaMobileApplication.getDBInstance(app).getAllUsers().isEmpty());
		assertTrue(ZaldaNiaMobileApplication.mApplicationImageMemCache.snapshot().isEmpty());
		assertTrue(ZaldaNiaMobileApplication.mUserProfileMemCache.snapshot().isEmpty());
		assertFalse(ZaldaNiaMobileApplication.mAppImageDiskCache.containsKey("100"));
		assertFalse(ZaldaNiaMobileApplication.mUserProfileDiskCache.containsKey("2"));

		// A launch after sign-out must open login, not the main screen.
		launch();
		nextStarted(LoginActivity.class);
	}

	@Test
	public void signOutFromSettingsOpensLogin() throws Exception {
		MainActivity main = signIn();
		String session = AuthService.getSessionId(app);
		shadowOf(main).clickMenuItem(R.id.settings);
		shadowOf(Looper.getMainLooper()).idle();
		clickPreference((SettingFragment) content(main), R.string.key_sign_out);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		nextStarted(LoginActivity.class);
		assertFalse(answers(session));
		assertFalse(AuthService.isLogined(app));
	}

	private static Fragment content(MainActivity main) {
		// The fragment in the content frame is the screen the drawer or menu last put there.
		return main.getFragmentManager().findFragmentById(R.id.content_frame);
	}

	private static int actionBarIconRes(MainActivity main) {
		ImageView home = main.getWindow().getDecorView().findViewById(android.R.id.home);
		// Robolectric's drawable shadow records the resource id the drawable was loaded from.
		return shadowOf(home.getDrawable()).getCreatedFromResId();
	}

	/** A real touch on a list row, so that the list's own enabled check applies. */
	private static void tap(ListView list, int position) {
		// getChildAt counts only the rows on screen, so the position is made relative to the first
		// visible one.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Down and up 50 ms apart at the row's centre make a click the list handles itself,
		// including its isEnabled check.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Clicks the preference's row in the settings list. */
	private static void clickPreference(PreferenceFragment settings, int keyRes) {
		Preference pref = settings.findPreference(settings.getString(keyRes));
		ListView list = settings.getView().findViewById(android.R.id.list);
		// The row index isn't known in advance, so the adapter is searched for the very same
		// Preference object.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == pref) {
				shadowOf(list).performItemClick(i);
				return;
			}
		}
		throw new AssertionError("no row for " + pref.getKey());
	}

	private void assertFeedbackChooser(Intent chooser) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(app.getString(R.string.feedback_email_address), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// The subject and body are only checked to contain the app tag and the device model.
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("[ZaldaNia1.0]"));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(Build.MODEL));
	}

	/** Whether the server still takes the session token. */
	private boolean answers(String session) throws Exception {
		// The request runs on its own connection, outside the app's code, so only the given token
		// is tested.
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/api/mca/v1/users/list-all").openConnection();
		c.setRequestProperty("x-zerodesktop-zaldania-access-token", session);
		try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
			// The "\\A" delimiter makes next() return the whole body, in which the result code is
			// looked for.
			return s.useDelimiter("\\A").next().contains("\"code\":\"10000\"");
		}
	}
}
