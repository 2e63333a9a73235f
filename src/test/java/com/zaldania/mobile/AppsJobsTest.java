/*
 * Runs the Apps tab of MainActivity end to end under Robolectric against the test server, signing
 * in, opening the tab through openApps and picking device and user with choose. After each action
 * a test calls waitForList with the ListView it saw before, because every reload puts a new
 * ListView in place and a changed instance is the sign the load finished. Several tests hold
 * AsyncTask runnables with ShadowPausedAsyncTask.overrideExecutor to control when and in what
 * order the tab's requests run, for example after a state save or after the server stops. The
 * field main is shared by the helpers and by leaveApps, which removes the tab after every test.
 */
package com.zaldania.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.zaldania.mobile.logic.AppService;
import com.zaldania.mobile.logic.AuthService;
import com.zaldania.mobile.vo.AppItem;
import com.zaldania.mobile.vo.AppsAppInfoVO;
import com.zaldania.mobile.vo.AppsAppVO;
import com.zaldania.mobile.vo.BaseAppVO;
import com.zaldania.mobile.vo.DeviceVO;
import com.zaldania.mobile.vo.TimeRestrictionVO;
import com.zaldania.mobile.vo.UserVO;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs of the Apps tab (browse, allow/block, time limits, Web App Center, custom web apps).
 */
public class AppsJobsTest extends ServerTestCase {

	/**
	 * Set by openApps and read by every helper. It stays null when a test never opened the tab or
	 * has already left it, and leaveApps then does nothing.
	 */
	private MainActivity main;

	/**
	 * Leaves the Apps tab, so that its fragment, destroyed, no longer takes the app's refreshes.
	 */
	@After
	public void leaveApps() {
		if (main != null) {
			// Uses commitNowAllowingStateLoss because a test may have called onSaveInstanceState,
			// after which a plain commit throws IllegalStateException.
			main.getFragmentManager().beginTransaction().remove(main.getFragmentManager().findFragmentById(R.id.content_frame)).commitNowAllowingStateLoss();
		}
	}

	@Test
	public void browseShowsAddedAndNotAddedAppsOfChosenDeviceUserAndType() throws Exception {
		// The first list shows the last online device, so this opening state depends on the
		// server's device order.
		openApps();
		// the last online device is the headless kiosk: its image instead of the user chooser
		assertEquals(View.GONE, main.findViewById(R.id.user_spinner).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.headless_image).getVisibility());
		// rows() gives header text for section items and app names for app rows. "No content"
		// fills the Not added section when it is empty.
		assertEquals(Arrays.asList("Added", "Calculator", "Paint", "Not added", "No content"), rows());
		aliceOnFamilyPc();
		assertEquals(View.VISIBLE, main.findViewById(R.id.user_spinner).getVisibility());
		// Once a device with users is chosen, the list shows the chosen user's apps split into
		// Added and Not added, each sorted by name.
		assertEquals(Arrays.asList("Added", "Math Trainer", "Minecraft", "Paint", "Not added", "Calculator", "Solitaire"), rows());
		ListView before = list();
		// The web button switches the tab to web apps and starts a new load.
		main.findViewById(R.id.button_web).performClick();
		waitForList(before);
		assertEquals(Arrays.asList("Added", "Encyclopedia", "Video Portal", "Not added", "Kids News", "School Portal"), rows());
		before = list();
		// Only checks that a pull-down reload builds a fresh list.
		pullDown(main.findViewById(R.id.pull_refresh_scrollview));
		waitForList(before);
	}

	@Test
	public void leftAppsTabIsNoLongerKeptForRefreshes() throws Exception {
		openApps();
		// Kept before leaving so the test can check that this exact fragment left the observer
		// list.
		Object apps = main.getFragmentManager().findFragmentById(R.id.content_frame);
		leaveApps();
		// Cleared so the @After method does not try to remove the fragment a second time.
		main = null;
		// Reads the application's private static observer list by reflection, so get(null) needs
		// no instance.
		Field observers = ZaldaNiaMobileApplication.class.getDeclaredField("mAppsDataObservers");
		observers.setAccessible(true);
		assertFalse(((List<?>) observers.get(null)).contains(apps));
	}

	@Test
	public void listIsRebuiltWhenTheRequestFinishingLastFails() throws Exception {
		openApps();
		ListView before = list();
		main.findViewById(R.id.button_web).performClick();
		waitForList(before);
		// another parent adds a web app meanwhile
		assertTrue(AppService.newInstance().createCustomWebApplication(app, "Homework Help", "http://homework.example.org/", null, 30000));
		List<Runnable> held = new ArrayList<Runnable>();
		// Each AsyncTask the refresh submits is stored in held instead of running, so the test
		// decides the order.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		before = list();
		pullDown(main.findViewById(R.id.pull_refresh_scrollview));
		// The refresh submits three requests; all of them must be queued before the executor is
		// reset.
		idleUntil(() -> held.size() == 3);
		// Restores the normal executor so tasks started later run as usual.
		ShadowPausedAsyncTask.overrideExecutor(null);
		// the two app lists arrive first; the user's own list then fails
		held.get(1).run();
		held.get(2).run();
		// Delivers the two finished results on the main looper before the last request runs.
		shadowOf(Looper.getMainLooper()).idle();
		// Stopping the server makes the request run next fail.
		server.stop();
		held.get(0).run();
		waitForList(before);
		// The list must still be rebuilt from the two lists that arrived, so the app added
		// meanwhile shows up.
		assertTrue(rows().contains("Homework Help"));
	}

	@Test
	public void listIsRebuiltWhenItsLoadEndsAfterTheScreenSavedItsState() throws Exception {
		openApps();
		List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		ListView before = list();
		pullDown(main.findViewById(R.id.pull_refresh_scrollview));
		idleUntil(() -> held.size() == 3);
		ShadowPausedAsyncTask.overrideExecutor(null);
		// the user leaves the app while the lists load
		InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(main, new Bundle());
		// All three held requests run only after the save.
		held.forEach(Runnable::run);
		waitForList(before);
	}

	@Test
	public void pullEndsWhenADeviceChosenDuringItLoadsLast() throws Exception {
		openApps();
		List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		PullToRefreshScrollView pull = (PullToRefreshScrollView) main.findViewById(R.id.pull_refresh_scrollview);
		pullDown(pull);
		idleUntil(() -> held.size() == 3);
		// Choosing a device starts its own load while the pull's three requests are still held.
		choose(R.id.device_spinner, "Family PC");
		settle(held);
		// The pull's requests are run only after the device load, so they finish last.
		ShadowPausedAsyncTask.overrideExecutor(null);
		held.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();
		// Both the pull indicator and the progress dialog must end even though the pull's results
		// arrive after a newer load.
		assertFalse(pull.isRefreshing());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void tickingAndUntickingAnAppMovesItAndChangesTheServersAllowedSet() throws Exception {
		openApps();
		aliceOnFamilyPc();
		// Ticking moves the app from Not added into Added, which stays sorted by name.
		tapBox("Calculator");
		assertEquals(Arrays.asList("Added", "Calculator", "Math Trainer", "Minecraft", "Paint", "Not added", "Solitaire"), rows());
		// Unticking moves the app back into Not added, in its name order.
		tapBox("Minecraft");
		assertEquals(Arrays.asList("Added", "Calculator", "Math Trainer", "Paint", "Not added", "Minecraft", "Solitaire"), rows());
		List<Integer> allowed = new ArrayList<Integer>();
		// Reads back what the server now allows for this device and user.
		for (AppsAppInfoVO a : AppService.newInstance().getCurrentAppsForUser(app, "10", "2", 30000)) {
			allowed.add(a.mAppsAppVO.mApplicationId);
		}
		assertTrue(allowed.contains(102));
		// 100 is the id openLimit gives Minecraft in another test, the app unticked above.
		assertFalse(allowed.contains(100));
	}

	@Test
	public void failedAllowOrBlockPutsTheBoxBack() throws Exception {
		openApps();
		aliceOnFamilyPc();
		CheckBox calculator = (CheckBox) row("Calculator").findViewById(R.id.check_app);
		CheckBox minecraft = (CheckBox) row("Minecraft").findViewById(R.id.check_app);
		server.stop();
		// The box must toggle before the request fails, otherwise there is nothing to put back.
		tapBeforeRequest(calculator);
		idleUntil(() -> app.getString(R.string.err_allow_app_request_failed).equals(ShadowToast.getTextOfLatestToast()));
		// A failed allow leaves the box unticked again, with the allow error toast.
		assertFalse(calculator.isChecked());
		tapBeforeRequest(minecraft);
		idleUntil(() -> app.getString(R.string.err_disallow_app_request_failed).equals(ShadowToast.getTextOfLatestToast()));
		// A failed block leaves the box ticked again, with the block error toast.
		assertTrue(minecraft.isChecked());
	}

	@Test
	public void timeIconShowsTheLimitAndSetsOneAndAHalfHoursForEveryDay() throws Exception {
		openApps();
		aliceOnFamilyPc();
		// Tapping the clock icon starts AppTimeLimitActivity; nextStarted returns its intent,
		// which is used to build the screen.
		tap(row("Minecraft").findViewById(R.id.time_icon));
		AppTimeLimitActivity limit = Robolectric.buildActivity(AppTimeLimitActivity.class,
				nextStarted(AppTimeLimitActivity.class)).setup().get();
		// The summary first shows the limit already stored on the server.
		idleUntil(() -> "1h 0m".equals(summary(limit)));
		assertTrue(((Switch) limit.findViewById(R.id.app_daily_switch)).isChecked());
		pickTime(limit, 1, 30);
		idleUntil(() -> "1h 30m".equals(summary(limit)));
		// 1 hour 30 minutes is 1 * 60 + 30 = 90 minutes, stored once for each of the seven days.
		assertEquals("[90, 90, 90, 90, 90, 90, 90]", serverLimit("2", "100"));
	}

	@Test
	public void switchingOffOrChoosingZeroRemovesTheLimit() throws Exception {
		signIn();
		AppTimeLimitActivity minecraft = openLimit("2", 100, "Minecraft");
		// Tapping the daily row turns the switch off and removes the limit.
		minecraft.findViewById(R.id.app_daily_layout).performClick();
		idleUntil(() -> app.getString(R.string.lbl_not_set_summary).equals(summary(minecraft)));
		assertFalse(((Switch) minecraft.findViewById(R.id.app_daily_switch)).isChecked());
		// An empty list means the server holds no restriction for that app any more.
		assertEquals("[]", serverLimit("2", "100"));
		AppTimeLimitActivity video = openLimit("4", 201, "Video Portal");
		// A chosen time of 0h 0m is treated like switching off.
		pickTime(video, 0, 0);
		idleUntil(() -> app.getString(R.string.lbl_not_set_summary).equals(summary(video)));
		assertEquals("[]", serverLimit("4", "201"));
	}

	@Test
	public void timeLimitsOpenFromALocalAppInTheHistoryAndFromItsMenu() throws Exception {
		ListView online = (ListView) signIn().findViewById(R.id.list_running);
		idleUntil(() -> online.getAdapter() != null);
		// Position 0 of the online list opens that device's history.
		shadowOf(online).performItemClick(0);
		Activity history = Robolectric.buildActivity(DeviceHistoryActivity.class, nextStarted(DeviceHistoryActivity.class)).setup().get();
		idleUntil(() -> history.findViewById(R.id.activity_history) != null
				&& ((ListView) history.findViewById(R.id.activity_history)).getAdapter() != null);
		// Position 1 of the history is a local app, whose click opens its time limits.
		shadowOf((ListView) history.findViewById(R.id.activity_history)).performItemClick(1);
		assertEquals("Paint", ((BaseAppVO) nextStarted(AppTimeLimitActivity.class).getParcelableExtra("APP_VO")).mDisplayName);
		history.findViewById(R.id.running_activity_moreflow).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// The running app's menu has its own time-limit entry; the intent carries the app and the
		// user id.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.app_time_limits));
		Intent running = nextStarted(AppTimeLimitActivity.class);
		assertEquals("Minecraft", ((BaseAppVO) running.getParcelableExtra("APP_VO")).mDisplayName);
		assertEquals("2", running.getStringExtra("USER_ID"));
	}

	@Test
	public void webAppCenterOpensWithTheSessionToken() throws Exception {
		openApps();
		main.findViewById(R.id.button_web).performClick();
		main.findViewById(R.id.button_webapp_center).performClick();
		Intent wac = nextStarted(WebAppCenterViewActivity.class);
		// Checked so the URL comparison below cannot pass on a missing token.
		assertFalse(AuthService.sessionId.isEmpty());
		// The Web App Center URL is the server's base URL, the page path and the session token as
		// query parameter t.
		String url = server.baseUrl() + "/wac/index.html?t=" + AuthService.sessionId;
		assertEquals(url, wac.getStringExtra("WEBAPP_URL"));
		WebAppCenterViewActivity view = Robolectric.buildActivity(WebAppCenterViewActivity.class, wac).setup().get();
		// The activity's WebView is the first child of its content view.
		WebView web = (WebView) ((ViewGroup) view.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void customWebAppNeedsBothFieldsAndThenJoinsTheList() throws Exception {
		openApps();
		ListView before = list();
		main.findViewById(R.id.button_web).performClick();
		waitForList(before);
		main.findViewById(R.id.button_custom_webapp).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The tag is spelled as the app registers it.
		DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag("custome_webapp_dialog_fragment");
		EditText name = (EditText) dialog.getDialog().findViewById(R.id.custom_webapp_name);
		EditText url = (EditText) dialog.getDialog().findViewById(R.id.custom_webapp_url);
		// Submitting with both fields empty sets the required-field error on each and adds
		// nothing.
		dialog.getDialog().findViewById(R.id.custom_webapp_add).performClick();
		assertEquals(app.getString(R.string.err_field_required), String.valueOf(name.getError()));
		assertEquals(app.getString(R.string.err_field_required), String.valueOf(url.getError()));
		name.setText("Homework Help");
		url.setText("http://homework.example.org/");
		before = list();
		dialog.getDialog().findViewById(R.id.custom_webapp_add).performClick();
		waitForList(before);
		assertEquals(app.getString(R.string.success_create_custom_webapp), ShadowToast.getTextOfLatestToast());
		// After a successful add the dialog fragment is gone and the list is rebuilt with the new
		// app.
		assertNull(main.getFragmentManager().findFragmentByTag("custome_webapp_dialog_fragment"));
		assertTrue(rows().contains("Homework Help"));
	}

	/**
	 * Builds the time-limit intent directly, as the screen expects it. It waits until the switch
	 * is on, so the app must already have a limit on the server, or idleUntil never succeeds.
	 */
	private AppTimeLimitActivity openLimit(String userId, int appId, String name) throws Exception {
		AppsAppVO vo = new AppsAppVO();
		vo.mApplicationId = appId;
		vo.mDisplayName = name;
		Intent i = new Intent(app, AppTimeLimitActivity.class).putExtra("DEVICE_ID", "10").putExtra("USER_ID", userId)
				.putExtra("APP_VO", (Parcelable) vo);
		AppTimeLimitActivity limit = Robolectric.buildActivity(AppTimeLimitActivity.class, i).setup().get();
		idleUntil(() -> ((Switch) limit.findViewById(R.id.app_daily_switch)).isChecked());
		return limit;
	}

	/** Opens the picker from the time row and confirms hours and minutes. */
	private void pickTime(AppTimeLimitActivity limit, int hours, int minutes) {
		limit.findViewById(R.id.app_daily_time_limit_layout).performClick();
		// The time row opens a TimePickerDialog, which is the latest dialog shown.
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hours, minutes);
		picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
	}

	private static String summary(Activity limit) {
		// Reads the summary text shown for the daily limit, such as "1h 30m".
		return ((TextView) limit.findViewById(R.id.daily_summary)).getText().toString();
	}

	/** The app's daily minutes for the user on the Family PC, read back from the server. */
	private String serverLimit(String userId, String appId) throws Exception {
		List<Integer> minutes = new ArrayList<Integer>();
		// Device "10" is the device id every test here uses.
		for (TimeRestrictionVO t : AppService.newInstance().getAppUsageTimeRestriction(app, "10", userId, appId, 30000)) {
			minutes.add(t.allowedUsageTime);
		}
		// List.toString gives "[90, 90, 90, 90, 90, 90, 90]", or "[]" when there is no
		// restriction.
		return minutes.toString();
	}

	private void openApps() throws Exception {
		main = signIn();
		ListView online = (ListView) main.findViewById(R.id.list_running);
		// The Monitor list must be filled before the drawer is used, or the switch races its load.
		idleUntil(() -> online.getAdapter() != null);
		// Position 2 of the left drawer opens the Apps tab.
		shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(2);
		// null accepts any list, since there is none before the tab opens.
		waitForList(null);
	}

	private void aliceOnFamilyPc() throws Exception {
		// Each choice rebuilds the list, so the instance is taken before each one.
		ListView before = list();
		choose(R.id.device_spinner, "Family PC");
		waitForList(before);
		before = list();
		choose(R.id.user_spinner, "Alice");
		waitForList(before);
	}

	private void choose(int spinnerId, String name) {
		Spinner spinner = (Spinner) main.findViewById(spinnerId);
		for (int i = 0; i < spinner.getCount(); i++) {
			Object item = spinner.getItemAtPosition(i);
			// The device spinner holds DeviceVO and the user spinner UserVO, matched by name and
			// by first name. If several items match, the last one is selected; if none match,
			// nothing changes.
			if (name.equals(item instanceof DeviceVO ? ((DeviceVO) item).name : ((UserVO) item).firstName)) {
				spinner.setSelection(i);
			}
		}
		// Lets the spinner's posted selection callback run, which starts the load.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private ListView list() {
		// null until the tab's list is in the layout.
		return (ListView) main.findViewById(R.id.pinned_section_listview);
	}

	/** Waits for a list other than the one given, filled and with no progress dialog up. */
	private void waitForList(ListView before) throws Exception {
		// The dialog check keeps a list that was swapped in while the progress dialog is still up
		// from counting as loaded.
		idleUntil(() -> list() != null && list() != before && list().getAdapter() != null
				&& (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()));
	}

	private List<String> rows() {
		List<String> r = new ArrayList<String>();
		ListAdapter adapter = list().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			AppItem item = (AppItem) adapter.getItem(i);
			// Items with a nonzero type are section headers with text. Added apps carry appInfoVO
			// and the others only appVO.
			r.add(item.type != 0 ? item.text : item.appInfoVO != null ? item.appInfoVO.mAppsAppVO.mDisplayName : item.appVO.mDisplayName);
		}
		return r;
	}

	/** The row on screen that shows the app. */
	private View row(String app) {
		// Searches only child views that are laid out on screen, so an app scrolled out of view is
		// not found.
		ListView list = list();
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i);
			TextView name = (TextView) v.findViewById(R.id.app_name);
			if (name != null && app.contentEquals(name.getText())) {
				return v;
			}
		}
		throw new AssertionError("no row " + app);
	}

	private void tapBox(String app) throws Exception {
		ListView before = list();
		// Ticking or unticking rebuilds the list, so the instance is taken first.
		tap(row(app).findViewById(R.id.check_app));
		waitForList(before);
	}

	/** Taps the middle of the view as a finger does: the events go to the window at that spot. */
	private void tap(View v) {
		// Coordinates come from the window and the events go to the decor view, so the view that
		// takes the touch is found by hit-testing as on a device.
		int[] at = new int[2];
		v.getLocationInWindow(at);
		float x = at[0] + v.getWidth() / 2f;
		float y = at[1] + v.getHeight() / 2f;
		View window = main.getWindow().getDecorView();
		window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_UP, x, y, 0));
		// Runs whatever the tap posted, such as starting the request.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Taps the view and lets it take the tap before the request it starts runs: a refused loopback
	 * connection fails faster than the box toggles, which a device's network never does.
	 */
	private void tapBeforeRequest(View v) {
		List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		tap(v);
		// Resets the executor before the held tasks are passed on, so they run on the real thread
		// pool after the box has toggled.
		ShadowPausedAsyncTask.overrideExecutor(null);
		held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
	}
}
