/*
 * Drives the Report tab end to end against the stub server and checks the rows its list adapter
 * renders, using six activity records for one child on one device. Each test starts with
 * openReport, which signs in, waits for the stored allowed users and opens the tab. choose and
 * chooseChloe then change the spinners and wait until the tab installs a new adapter. Expected
 * rows are rebuilt from CHLOE relative to the current instant in the London zone, so weekday
 * totals and seven-day dialogs hold whatever day the test runs. The main and report fields are
 * shared by every helper, and report must be looked up again whenever the tab is reopened.
 */
package com.zaldania.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zaldania.mobile.util.DateUtil;
import com.zaldania.mobile.vo.DeviceVO;
import com.zaldania.mobile.vo.UserVO;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Jobs of the Report tab, for Chloe on the Family PC (six apps in the last week).
 */
public class ReportJobsTest extends ServerTestCase {

	/** Chloe's activity records on the Family PC in seed.json: name, days ago, minutes ago, minutes. */
	private static final Object[][] CHLOE = { { "Video Portal", 1, 60, 65 }, { "Solitaire", 1, 200, 20 },
			{ "School Portal", 2, 90, 45 }, { "Minecraft", 4, 300, 40 }, { "Encyclopedia", 3, 100, 10 },
			{ "games.example.com", 5, 120, 5 } };
	/**
	 * Every derived date and weekday uses this zone, so a record near midnight is counted on the
	 * day it falls on in London rather than in the machine's default zone.
	 */
	private static final ZoneId LONDON = ZoneId.of("Europe/London");

	/**
	 * Set by openReport; the drawer, spinners and pull-to-refresh wrapper are all found through
	 * it.
	 */
	private MainActivity main;
	/**
	 * The ListView inside the tab shown now; tests that reopen the tab look it up again before
	 * reading rows.
	 */
	private ListView report;

	@Test
	public void reportOfChosenDeviceAndUserShowsTopFiveAndWeekdays() throws Exception {
		// The first report comes from the default device and user, so it is checked before
		// anything is chosen.
		openReport();
		// the first report is of the online device last in the list: the Kitchen Kiosk
		assertEquals(Arrays.asList("1. Paint 18m", "2. Encyclopedia 12m", "3. Calculator 5m", "Top 5 most opened apps"),
				rows(report).subList(2, 6));
		chooseChloe();
		// Top apps by time are the CHLOE minutes in falling order: 65 shows as 1h 5m, then 45, 40,
		// 20 and 10, and the 5-minute record drops out. Every app was opened once, and the opens
		// ranking expected here is alphabetical ignoring case, with the sixth app left out.
		List<String> expected = new ArrayList<String>(Arrays.asList("Top 5 apps by time", "1. Video Portal 1h 5m",
				"2. School Portal 45m", "3. Minecraft 40m", "4. Solitaire 20m", "5. Encyclopedia 10m", "Show more",
				"Top 5 most opened apps", "1. Encyclopedia 1", "2. games.example.com 1", "3. Minecraft 1",
				"4. School Portal 1", "5. Solitaire 1", "Show more", "Total usage by day"));
		// One row per weekday from Sunday, each holding the sum of that weekday's minutes; a
		// weekday with no record sums to 0.
		for (DayOfWeek day : week()) {
			expected.add(name(day) + " " + DateUtil.convertMinuteToHourMinute(minutesOn(day)));
		}
		// Index 0 is skipped; the next 22 rows are the 15 fixed section rows plus the seven
		// weekday rows.
		assertEquals(expected, rows(report).subList(1, 23));

		// The adapter shown now is kept so that the wait below can tell the refreshed list from
		// the current one.
		ListAdapter before = report.getAdapter();
		// The drag goes to the wrapper view, not the inner list; the refresh loads the same data,
		// so the rows must come out identical.
		pullDown(main.findViewById(R.id.pull_refresh_list));
		idleUntil(() -> report.getAdapter() != before);
		assertEquals(expected, rows(report).subList(1, 23));

		// the parent has no activity on the Family PC
		choose(main.findViewById(R.id.user_spinner), "Pat");
		// With no records, each ranking shows a single No content row, and the daily section still
		// starts with a zero Sunday row.
		assertEquals(Arrays.asList("Top 5 apps by time", "No content", "Top 5 most opened apps", "No content",
				"Total usage by day", "Sunday 0m"), rows(report).subList(1, 7));
	}

	@Test
	public void failedRequestsShowEmptySectionsNotOldRows() throws Exception {
		List<String> empty = Arrays.asList("Top 5 apps by time", "No content", "Top 5 most opened apps", "No content",
				"Total usage by day");
		openReport();
		chooseChloe();
		// Waits for the last load's progress dialog to close, so the failure below starts from a
		// finished state.
		idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		// From here every request fails while the previous user's rows are still on screen.
		server.stop();
		choose(main.findViewById(R.id.user_spinner), "Pat");
		idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		// Only headers and No content rows may remain; any leftover row of the previous user would
		// shift these positions.
		assertEquals(empty, rows(report).subList(1, 6));

		// the tab opened again while the server is down: the first load fails too
		shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(1);
		// Switching to drawer item 1 and back to 3 builds a new tab, and its first load now fails
		// as well.
		shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(3);
		shadowOf(Looper.getMainLooper()).idle();
		// The old ListView belonged to the replaced tab, so the field is pointed at the new one
		// before waiting on its adapter.
		report = ((PullToRefreshListView) main.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		idleUntil(() -> report.getAdapter() != null);
		assertEquals(empty, rows(report).subList(1, 6));
	}

	@Test
	public void reportOpenedAgainWhileTheOldOneLoadsIsBuilt() throws Exception {
		openReport();
		// Tasks handed to the AsyncTask executor are collected here instead of being run, so the
		// test chooses the order in which they complete.
		List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		pullDown(main.findViewById(R.id.pull_refresh_list));
		settle(held);
		// After settle, old is the number of requests queued by the first tab's refresh;
		// everything after that index belongs to the new tab.
		int old = held.size();
		shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(1);
		shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(3);
		settle(held);
		// The override is cleared before the held tasks run, so any task they start is not
		// swallowed by the list.
		ShadowPausedAsyncTask.overrideExecutor(null);
		// the new report's requests finish first, the old one's last
		held.subList(old, held.size()).forEach(Runnable::run);
		// Each batch's results are delivered on the main looper, so it is idled after each batch
		// to keep the two completion orders apart.
		shadowOf(Looper.getMainLooper()).idle();
		held.subList(0, old).forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();
		// Looked up again because the drawer clicks replaced the tab; the old tab's late results
		// must neither leave the new one unbuilt nor keep a progress dialog open.
		report = ((PullToRefreshListView) main.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		assertEquals("Top 5 apps by time", rows(report).get(1));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void deviceWithNoAllowedUserShowsAnEmptyUserChooser() throws Exception {
		openReport();
		// Removes every allowed-user row stored for device 11, so the user chooser has nothing to
		// list.
		ZaldaNiaMobileApplication.getDBInstance(app).deleteAllAllowedUseronDevice(11);
		// a spinner with no items reports no selection, as on a device
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		try {
			Spinner devices = main.findViewById(R.id.device_spinner);
			// Selects every device whose name matches, so the last match wins.
			for (int i = 0; i < devices.getCount(); i++) {
				if ("Ben's Laptop".equals(((DeviceVO) devices.getItemAtPosition(i)).name)) {
					devices.setSelection(i);
				}
			}
			// Idling delivers the selection, and the user chooser is rebuilt before the counts are
			// read.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("Ben's Laptop", ((DeviceVO) devices.getSelectedItem()).name);
			assertEquals(0, ((Spinner) main.findViewById(R.id.user_spinner)).getCount());
		} finally {
			// Cleared in finally, so the property does not carry into later tests in the same JVM
			// when an assertion fails.
			System.clearProperty("robolectric.useRealSpinnerSelection");
		}
	}

	@Test
	public void topAppRowShowsItsLastSevenDays() throws Exception {
		openReport();
		chooseChloe();
		// A row of the by-time ranking opens a dialog of that app's minutes per day.
		tapRow("1. Video Portal 1h 5m");
		// null accepts any showing alert dialog; the second call passes this dialog so the wait
		// cannot return it again.
		AlertDialog dialog = nextDialog(null);
		assertEquals(app.getString(R.string.lbl_time_last_7_days), shadowOf(dialog).getTitle().toString());
		// The Video Portal record started 86400 + 60 * 60 = 90000 seconds ago, so it lands on the
		// date 25 hours back; every other day sums to zero.
		assertEquals(lastSevenDays("Video Portal", true), rows((ListView) dialog.findViewById(R.id.weekday_list)));

		// A row of the opens ranking gives the count title, and each record counts as one open
		// instead of its minutes.
		tapRow("3. Minecraft 1");
		dialog = nextDialog(dialog);
		assertEquals(app.getString(R.string.lbl_opened_last_7_days), shadowOf(dialog).getTitle().toString());
		assertEquals(lastSevenDays("Minecraft", false), rows((ListView) dialog.findViewById(R.id.weekday_list)));
	}

	@Test
	public void showMoreListsTheWholeRanking() throws Exception {
		openReport();
		chooseChloe();
		// indexOf finds the first Show more row, which belongs to the by-time ranking.
		tapRow("Show more");
		// Robolectric only records startActivity, so the recorded intent is replayed into a real
		// activity.
		ReportShowMoreActivity more = Robolectric
				.buildActivity(ReportShowMoreActivity.class, nextStarted(ReportShowMoreActivity.class)).setup().get();
		assertEquals(app.getString(R.string.lbl_time_last_7_days), more.getTitle().toString());
		// All six records appear, including the 5-minute one cut from the top five, with no rank
		// numbers.
		assertEquals(Arrays.asList("Video Portal 1h 5m", "School Portal 45m", "Minecraft 40m", "Solitaire 20m",
				"Encyclopedia 10m", "games.example.com 5m"), rows((ListView) more.findViewById(R.id.list)));
	}

	@Test
	public void weekdayRowShowsThatDaysTopApps() throws Exception {
		openReport();
		chooseChloe();
		// Uses the weekday of the first record's start, 25 hours ago, so the tapped row always has
		// at least one record behind it.
		DayOfWeek day = start(CHLOE[0]).getDayOfWeek();
		tapRow(name(day) + " " + DateUtil.convertMinuteToHourMinute(minutesOn(day)));
		AlertDialog dialog = nextDialog(null);
		assertEquals(name(day), shadowOf(dialog).getTitle().toString());
		// Matching by weekday alone is enough: the oldest record started about 5 days 2 hours ago,
		// so no two records on different dates share a weekday.
		List<Object[]> onDay = new ArrayList<Object[]>();
		for (Object[] r : CHLOE) {
			if (start(r).getDayOfWeek() == day) {
				onDay.add(r);
			}
		}
		// Largest minutes first; List.sort is stable, so records with equal minutes keep their
		// CHLOE order.
		onDay.sort((x, y) -> (Integer) y[3] - (Integer) x[3]);
		List<String> expected = new ArrayList<String>();
		for (Object[] r : onDay) {
			expected.add(r[0] + " " + DateUtil.convertMinuteToHourMinute((Integer) r[3]));
		}
		assertEquals(expected, rows((ListView) dialog.findViewById(R.id.weekday_list)));
	}

	/** Signs in, waits for Monitor to store the family, and opens the Report tab from the drawer. */
	private void openReport() throws Exception {
		main = signIn();
		// The count is read from the app's database, which sign-in fills in the background, so the
		// tab is opened only once allowed users are stored.
		idleUntil(() -> ZaldaNiaMobileApplication.getDBInstance(app).getAllowedCount() > 0);
		// Drawer position 3 is the Report tab; the shadow click also fires the list's item
		// listener.
		shadowOf((ListView) main.findViewById(R.id.left_drawer)).performItemClick(3);
		shadowOf(Looper.getMainLooper()).idle();
		// getRefreshableView returns the ListView inside the pull-to-refresh wrapper; that inner
		// list carries the report adapter.
		report = ((PullToRefreshListView) main.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		// A null adapter means the tab's first load has not finished yet.
		idleUntil(() -> report.getAdapter() != null);
	}

	/** Chooses the Family PC in the device chooser, then Chloe in the user chooser. */
	private void chooseChloe() throws Exception {
		choose(main.findViewById(R.id.device_spinner), "Family PC");
		choose(main.findViewById(R.id.user_spinner), "Chloe");
	}

	/**
	 * Selects the item whose device name or user first name equals name, then waits until the
	 * report's adapter is replaced. Anything that is not a DeviceVO is cast to UserVO, so the
	 * spinner must hold one of these two types. When nothing matches or no new adapter appears,
	 * idleUntil fails after its timeout.
	 */
	private void choose(Spinner spinner, String name) throws Exception {
		ListAdapter before = report.getAdapter();
		for (int i = 0; i < spinner.getCount(); i++) {
			Object item = spinner.getItemAtPosition(i);
			if (name.equals(item instanceof DeviceVO ? ((DeviceVO) item).name : ((UserVO) item).firstName)) {
				spinner.setSelection(i);
			}
		}
		idleUntil(() -> report.getAdapter() != before);
	}

	private void tapRow(String text) {
		// Positions from rows match adapter positions one to one, so the index of the first row
		// with this exact text is the position clicked.
		shadowOf(report).performItemClick(rows(report).indexOf(text));
	}

	/** Waits for a dialog other than the previous one and the tasks' progress dialogs. */
	private AlertDialog nextDialog(Dialog previous) throws Exception {
		// ProgressDialog extends AlertDialog, so it is excluded explicitly; otherwise the wait
		// could stop on a loading dialog.
		idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != previous
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** The seven weekdays in the order the report lists them. */
	private static DayOfWeek[] week() {
		return new DayOfWeek[] { DayOfWeek.SUNDAY, DayOfWeek.MONDAY, DayOfWeek.TUESDAY, DayOfWeek.WEDNESDAY,
				DayOfWeek.THURSDAY, DayOfWeek.FRIDAY, DayOfWeek.SATURDAY };
	}

	private static String name(DayOfWeek day) {
		// English full names such as Sunday, whatever the JVM's default locale.
		return day.getDisplayName(TextStyle.FULL, Locale.ENGLISH);
	}

	private static ZonedDateTime start(Object[] r) {
		// For a record with 1 day and 60 minutes this is 86400 * 1 + 60 * 60 = 90000 seconds, 25
		// hours before now; the long literals keep the arithmetic in long.
		return Instant.now().minusSeconds(86400L * (Integer) r[1] + 60L * (Integer) r[2]).atZone(LONDON);
	}

	/** The app's minutes (or opens) on each of the last seven days, oldest first. */
	private static List<String> lastSevenDays(String app, boolean minutes) {
		List<String> out = new ArrayList<String>();
		// i counts down from 6, so the oldest date comes first and today is last.
		for (int i = 6; i >= 0; i--) {
			LocalDate date = Instant.now().atZone(LONDON).toLocalDate().minusDays(i);
			int sum = 0;
			for (Object[] r : CHLOE) {
				if (r[0].equals(app) && start(r).toLocalDate().equals(date)) {
					// With minutes, the record's length is added; otherwise each record counts as
					// one open.
					sum += minutes ? (Integer) r[3] : 1;
				}
			}
			// Minutes are formatted as the report formats them; opens are shown as a plain number.
			out.add(name(date.getDayOfWeek()) + " " + (minutes ? DateUtil.convertMinuteToHourMinute(sum) : sum));
		}
		return out;
	}

	/** Chloe's minutes on the weekday. */
	private static int minutesOn(DayOfWeek day) {
		int sum = 0;
		for (Object[] r : CHLOE) {
			// Only the weekday is compared, which is enough because every record started within
			// the last six days.
			if (start(r).getDayOfWeek() == day) {
				sum += (Integer) r[3];
			}
		}
		return sum;
	}

	/** The visible texts of each row the list's adapter makes. */
	private static List<String> rows(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getView with a null convertView inflates a fresh row for every position, so rows off
			// screen are read too.
			out.add(text(list.getAdapter().getView(i, null, list)));
		}
		return out;
	}

	private static String text(View v) {
		// A hidden view contributes nothing, and neither does anything under it.
		if (v.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (v instanceof TextView) {
			return ((TextView) v).getText().toString();
		}
		StringBuilder b = new StringBuilder();
		// A view that is neither a TextView nor a ViewGroup skips the loop and gives an empty
		// string.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			String t = text(((ViewGroup) v).getChildAt(i));
			if (!t.isEmpty()) {
				// Non-empty child texts are joined with single spaces, so a row with name and time
				// views reads as "Video Portal 1h 5m".
				b.append(b.length() > 0 ? " " : "").append(t);
			}
		}
		return b.toString();
	}
}
