/*
 * Shared base for the job tests. Before each test it resets the application's static state by
 * reflection, starts the stub server on a port the system picks, and stores its address in the
 * server_url preference; after the test it stops the server. Subclasses drive the app through
 * signIn or signInIntent with real views. They then use idleUntil, settle and nextStarted to wait
 * for background work to reach the main looper.
 */
package com.zaldania.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.zaldania.mobile.logic.AuthService;
import com.zaldania.mobile.util.PrefsUtil;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * Base of the job tests: the server stand-in on a free loopback port, the app pointed at it with
 * the server_url preference, and the waits for the app's background tasks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestCase {
	/**
	 * The parent account the stub server is seeded with; signInIntent types these into the login
	 * screen.
	 */
	protected static final String PARENT_EMAIL = "parent@example.com";
	protected static final String PARENT_PASSWORD = "parent123";

	protected StubServer server;
	protected Application app;

	@Before
	public void startServer() throws Exception {
		// as a new process would: no signed-in user in memory, no listeners, and a database helper of its own
		AuthService.removeAuthInfo();
		// These fields are static, so without this reset their values would carry over between
		// tests that share a class loader.
		Field database = ZaldaNiaMobileApplication.class.getDeclaredField("database");
		database.setAccessible(true);
		database.set(null, null);
		for (String observers : new String[] { "mUserDataObservers", "mAppsDataObservers" }) {
			Field list = ZaldaNiaMobileApplication.class.getDeclaredField(observers);
			list.setAccessible(true);
			((java.util.List<?>) list.get(null)).clear();
		}
		app = RuntimeEnvironment.getApplication();
		// Port 0 lets the system choose a free port; baseUrl then carries the chosen one into the
		// preference.
		server = StubServer.start(0);
		PrefsUtil.addString(app, "server_url", server.baseUrl());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Idles the main looper until the condition holds; fails after about fifteen seconds. */
	protected void idleUntil(Callable<Boolean> condition) throws Exception {
		// 300 rounds with a 50 ms sleep give about 15 seconds. The looper is idled before each
		// check so that results already posted are delivered first.
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("condition not reached");
	}

	/** Idles until no more tasks are handed to the executor. */
	protected static void settle(List<Runnable> held) {
		// n starts at -1, so at least one 500 ms idle runs, and the loop ends after a round that
		// added no task. If the list grows from 0 to 2 and then to 3, three rounds run.
		for (int n = -1; n != held.size();) {
			n = held.size();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
	}

	/** Waits for the activity that the app starts next and fails when it is not of the class. */
	protected Intent nextStarted(Class<? extends Activity> expected) throws Exception {
		// A one-element array lets the lambda store the intent, since captured locals must be
		// effectively final.
		final Intent[] next = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so each started activity is seen
		// only once.
		idleUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		org.junit.Assert.assertEquals(expected.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	/** Signs in as the seeded parent through the login screen and opens the main screen it starts. */
	protected MainActivity signIn() throws Exception {
		return Robolectric.buildActivity(MainActivity.class, signInIntent()).setup().get();
	}

	/** Signs in as the seeded parent through the login screen; returns the main screen's intent. */
	protected Intent signInIntent() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.email)).setText(PARENT_EMAIL);
		((EditText) login.findViewById(R.id.password)).setText(PARENT_PASSWORD);
		// The click starts sign-in in the background; nextStarted then waits for the main screen's
		// intent.
		login.findViewById(R.id.sign_in_button).performClick();
		return nextStarted(MainActivity.class);
	}

	/** A drag down the pull-to-refresh view, as a finger would make it. */
	protected static void pullDown(View view) {
		long t = SystemClock.uptimeMillis();
		// A down at y 10, moves to 40, 50 and 600, and an up at 600: a pull of 590 pixels in all.
		int[] ys = { 10, 40, 50, 600, 600 };
		for (int i = 0; i < ys.length; i++) {
			// Every event is at x 100 and is stamped 20 ms after the one before it.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, action, 100, ys[i], 0));
		}
	}
}
