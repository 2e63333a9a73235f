/*
 * Runs the Monitor tab of MainActivity and DeviceHistoryActivity against the test server.
 * monitorRow finds a device row by building views from the list's adapter; openHistory clicks that
 * row and builds the history screen from the intent it started. chooseUser changes the history's
 * user through the action bar spinner, and menu and command pick from the running app's ⋮ popup,
 * confirming commands in their dialog. Results are checked through toasts, on-screen text and by
 * reading the server back through the services.
 */
package com.zaldania.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.zaldania.mobile.adapter.HistoryListAdapter;
import com.zaldania.mobile.logic.DeviceService;
import com.zaldania.mobile.logic.UserService;
import com.zaldania.mobile.vo.ActivityVO;
import com.zaldania.mobile.vo.UserVO;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs of the Monitor tab: monitor devices, a device's history and the commands sent from it.
 */
public class MonitorJobsTest extends ServerTestCase {

	/**
	 * NATIVE graphics mode makes bitmaps hold real pixels, so the picture's colour can be read.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void monitorShowsWhoUsesWhatAndOfflineDevicesAndReloadsOnPull() throws Exception {
		MainActivity main = signIn();
		View family = monitorRow(main, R.id.list_running, "Family PC");
		// The minutes vary with when the test runs, so only their form is matched.
		assertTrue(text(family, R.id.deviceDescription).matches("Alice is using Minecraft for \\d+m"));
		// Alice's picture from the server: the stand-in draws it in one colour, cut to a circle
		ImageView picture = (ImageView) family.findViewById(R.id.userIcon);
		// Waits for the bitmap at its final 96-pixel width, after the picture has been loaded and
		// cut to a circle.
		idleUntil(() -> picture.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 96);
		// 48, 48 is the centre of the 96-pixel image, inside the circle.
		assertEquals(0xffa357d9, ((BitmapDrawable) picture.getDrawable()).getBitmap().getPixel(48, 48));
		monitorRow(main, R.id.list_offline, "Ben's Laptop");
		ListAdapter before = ((ListView) main.findViewById(R.id.list_running)).getAdapter();
		pullDown(main.findViewById(R.id.pull_refresh_scrollview));
		// A reload replaces the adapter, so a changed adapter shows the pull worked.
		idleUntil(() -> ((ListView) main.findViewById(R.id.list_running)).getAdapter() != before);
	}

	@Test
	public void unreachableServerShowsDeviceLoadError() throws Exception {
		MainActivity main = signIn();
		monitorRow(main, R.id.list_running, "Family PC");
		server.stop();
		pullDown(main.findViewById(R.id.pull_refresh_scrollview));
		// With the server down, the reload shows the device error toast and hides the running
		// list.
		idleUntil(() -> app.getString(R.string.err_no_device_network_fail).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, main.findViewById(R.id.running_entire_view).getVisibility());
	}

	@Test
	public void leavingMonitorWhileItLoadsClosesItsProgressDialog() throws Exception {
		Intent signedIn = signInIntent();
		// Tasks submitted from here on are dropped, so the progress dialog stays up.
		ShadowPausedAsyncTask.overrideExecutor(task -> { }); // the Monitor's load never ends
		MainActivity main = Robolectric.buildActivity(MainActivity.class, signedIn).setup().get();
		android.app.Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		// commitNow removes the fragment at once; closing the dialog must be part of that removal.
		main.getFragmentManager().beginTransaction().remove(main.getFragmentManager().findFragmentById(R.id.content_frame)).commitNow();
		assertFalse(loading.isShowing());
	}

	@Test
	public void historyShowsRunningAppAndPastActivitiesPerChosenUser() throws Exception {
		DeviceHistoryActivity history = openHistory(signIn(), "Family PC");
		assertEquals("Minecraft", text(history.getWindow().getDecorView(), R.id.running_activity_appName));
		ListView list = (ListView) history.findViewById(R.id.activity_history);
		// The history of the device's current user holds 11 entries.
		assertEquals(11, list.getAdapter().getCount());
		Spinner users = userChooser(history);
		assertTrue(shadowOf(history).getOptionsMenu().findItem(R.id.user_spinner).isVisible());
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < users.getCount(); i++) {
			names.add(((UserVO) users.getItemAtPosition(i)).firstName);
		}
		// The spinner lists the device's users in the server's order.
		assertEquals("[Pat, Alice, Ben, Chloe]", names.toString());
		chooseUser(history, "Pat");
		// The chosen user runs nothing and has no history, so both empty states show.
		assertEquals(app.getString(R.string.lbl_no_running), runningText(history));
		assertEquals(View.VISIBLE, history.findViewById(R.id.no_history).getVisibility());
	}

	@Test
	public void failedHistoryReloadSaysSo() throws Exception {
		DeviceHistoryActivity history = openHistory(signIn(), "Family PC");
		server.stop();
		pullDown(history.findViewById(R.id.pull_refresh_scrollview));
		// With the server down, reloading the history ends in the request error toast.
		idleUntil(() -> app.getString(R.string.err_request_failed).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void headlessDeviceHistoryHasNoUserChooser() throws Exception {
		DeviceHistoryActivity history = openHistory(signIn(), "Kitchen Kiosk");
		// A headless device hides the user chooser and shows its own 3 entries.
		assertFalse(shadowOf(history).getOptionsMenu().findItem(R.id.user_spinner).isVisible());
		assertEquals(3, ((ListView) history.findViewById(R.id.activity_history)).getAdapter().getCount());
	}

	@Test
	public void closeRunningAppOrSiteStopsItOnTheDevice() throws Exception {
		DeviceHistoryActivity history = openHistory(signIn(), "Family PC");
		command(history, R.string.lbl_close_app);
		// The command's toast shows the server accepted it; the pull reloads the history to check
		// the effect.
		idleUntil(() -> "Request Success!".equals(ShadowToast.getTextOfLatestToast()));
		pullDown(history.findViewById(R.id.pull_refresh_scrollview));
		idleUntil(() -> app.getString(R.string.lbl_no_running).equals(runningText(history)));
		// Ben has a site open: killBrowser closes it
		chooseUser(history, "Ben");
		assertEquals("Kids News", text(history.getWindow().getDecorView(), R.id.running_activity_appName));
		// Clears the first command's toast so the next wait sees only a new one.
		ShadowToast.reset();
		command(history, R.string.lbl_close_app);
		idleUntil(() -> "Request Success!".equals(ShadowToast.getTextOfLatestToast()));
		pullDown(history.findViewById(R.id.pull_refresh_scrollview));
		idleUntil(() -> app.getString(R.string.lbl_no_running).equals(runningText(history)));
	}

	@Test
	public void logOffUserLeavesDeviceWithNobodyOnIt() throws Exception {
		MainActivity main = signIn();
		DeviceHistoryActivity history = openHistory(main, "Family PC");
		command(history, R.string.lbl_logoff_user);
		idleUntil(() -> "Request Success!".equals(ShadowToast.getTextOfLatestToast()));
		// The pull is on the Monitor screen, whose row must now say nobody is logged on.
		pullDown(main.findViewById(R.id.pull_refresh_scrollview));
		idleUntil(() -> app.getString(R.string.lbl_no_one_logged).equals(
				text(monitorRow(main, R.id.list_running, "Family PC"), R.id.deviceDescription)));
	}

	@Test
	public void logOffAndBlockRemovesUserFromDevice() throws Exception {
		DeviceHistoryActivity history = openHistory(signIn(), "Family PC");
		command(history, R.string.lbl_logoff_disable);
		// Two toasts are shown, one for logging off and one for blocking.
		idleUntil(() -> ShadowToast.showedToast("Request Success!")
				&& ShadowToast.showedToast(app.getString(R.string.success_request_succeeded)));
		// The server now reports 0 as the logged-on user.
		assertEquals(0, UserService.newInstance().getCurrentUserLoggedOnDevice(app, "10", 30000));
		// The local database no longer lists user 2 as allowed on device 10.
		assertFalse(ZaldaNiaMobileApplication.getDBInstance(app).getAllowedUsersByDevice(10).contains(2));
		List<String> ids = new ArrayList<String>();
		for (UserVO u : DeviceService.newInstance().getAllowedUserforDevice(app, "10", 30000)) {
			ids.add(Integer.toString(u.userId));
		}
		assertEquals("[1, 3, 4]", ids.toString());
	}

	@Test
	public void visitedSiteOpensInWebView() throws Exception {
		DeviceHistoryActivity history = openHistory(signIn(), "Family PC");
		ListView list = (ListView) history.findViewById(R.id.activity_history);
		// Position 0 is a visited site, which opens its address in the web view.
		shadowOf(list).performItemClick(0);
		assertEquals("http://video.example.com/watch/cats", nextStarted(WebAppCenterViewActivity.class).getStringExtra("WEBAPP_URL"));
		list = chooseUser(history, "Ben");
		// The menu's view-site entry opens the address of the chosen user's running site.
		menu(history, R.string.lbl_view_site);
		assertEquals("http://news.example.net/kids/quiz", nextStarted(WebAppCenterViewActivity.class).getStringExtra("WEBAPP_URL"));
		ActivityVO noAddress = new ActivityVO();
		noAddress.mActivityType = "URL";
		noAddress.mApplicationId = 0;
		ArrayList<ActivityVO> rows = new ArrayList<ActivityVO>();
		rows.add(noAddress);
		// A URL row without an address must not open the web view; it shows the error toast
		// instead.
		list.setAdapter(new HistoryListAdapter(history, rows));
		shadowOf(list).performItemClick(0);
		assertEquals(app.getString(R.string.err_no_webapp_url), ShadowToast.getTextOfLatestToast());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void visitedSiteWithABarInItsAddressShowsTheSitesIcon() throws Exception {
		DeviceHistoryActivity history = openHistory(signIn(), "Family PC");
		ActivityVO site = new ActivityVO();
		site.mActivityType = "URL";
		site.mApplicationId = 0;
		site.mDomainName = "http://news.example.net/kids/search?q=cats|dogs";
		ArrayList<ActivityVO> rows = new ArrayList<ActivityVO>();
		rows.add(site);
		HistoryListAdapter adapter = new HistoryListAdapter(history, rows);
		ListView list = (ListView) history.findViewById(R.id.activity_history);
		// The address has a bar in its query, and the row must still find the site's icon.
		list.setAdapter(adapter);
		// the stand-in draws the Kids News icon in one colour
		ImageView icon = (ImageView) adapter.getView(0, null, list).findViewById(R.id.appIcon);
		idleUntil(() -> icon.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) icon.getDrawable()).getBitmap().getPixel(24, 24) == 0xffd9d157);
	}

	private View monitorRow(MainActivity main, int listId, String device) throws Exception {
		ListView list = (ListView) main.findViewById(listId);
		// One-element array so the lambda can hand the row back.
		final View[] row = new View[1];
		idleUntil(() -> {
			// Builds each row fresh from the adapter and waits until the adapter is set and a row
			// names the device.
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				View v = list.getAdapter().getView(i, null, list);
				if (device.equals(text(v, R.id.deviceName))) {
					row[0] = v;
					return true;
				}
			}
			return false;
		});
		return row[0];
	}

	private DeviceHistoryActivity openHistory(MainActivity main, String device) throws Exception {
		ListView list = (ListView) main.findViewById(R.id.list_running);
		// rows are built once per position, so the row found is the one the list shows
		View row = monitorRow(main, R.id.list_running, device);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Matches by identity to find the row's position, which only works because getView
			// returns the same row for a position.
			if (list.getAdapter().getView(i, null, list) == row) {
				shadowOf(list).performItemClick(i);
			}
		}
		DeviceHistoryActivity history = Robolectric.buildActivity(DeviceHistoryActivity.class,
				nextStarted(DeviceHistoryActivity.class)).setup().get();
		idleUntil(() -> history.findViewById(R.id.activity_history) != null
				&& ((ListView) history.findViewById(R.id.activity_history)).getAdapter() != null);
		return history;
	}

	private Spinner userChooser(DeviceHistoryActivity history) {
		// The user spinner is the action view of the options menu item.
		return (Spinner) shadowOf(history).getOptionsMenu().findItem(R.id.user_spinner).getActionView();
	}

	/** Picks another user in the action bar and waits for that user's history. */
	private ListView chooseUser(DeviceHistoryActivity history, String name) throws Exception {
		ListView before = (ListView) history.findViewById(R.id.activity_history);
		Spinner users = userChooser(history);
		for (int i = 0; i < users.getCount(); i++) {
			if (name.equals(((UserVO) users.getItemAtPosition(i)).firstName)) {
				users.setSelection(i);
			}
		}
		// Lets the spinner's posted selection run, which starts the user's load.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// The history list is replaced on reload; the dialog check waits for the load to end.
		idleUntil(() -> history.findViewById(R.id.activity_history) != before && !ShadowDialog.getLatestDialog().isShowing());
		return (ListView) history.findViewById(R.id.activity_history);
	}

	/** Picks the item from the running app's ⋮ menu. */
	private void menu(DeviceHistoryActivity history, int title) {
		history.findViewById(R.id.running_activity_moreflow).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		for (int i = 0; i < popup.getMenu().size(); i++) {
			MenuItem item = popup.getMenu().getItem(i);
			// Items are matched by title text, and every match is clicked.
			if (app.getString(title).equals(item.getTitle().toString())) {
				shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
			}
		}
	}

	/** Picks the command from the ⋮ menu and confirms it. */
	private void command(DeviceHistoryActivity history, int title) {
		menu(history, title);
		// Commands ask for confirmation; the positive button sends them.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private static String runningText(DeviceHistoryActivity history) {
		// Reads the text below the running app: its description, or the text for nothing running.
		return text(history.getWindow().getDecorView(), R.id.running_activity_desc);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
