/*
 * Walks the app's screens under Robolectric. The stub server starts first and its URL goes into
 * preferences. Each started activity is then built through its lifecycle, and the main looper runs
 * until another activity is requested. The last activity built is drawn into a bitmap, and native
 * graphics mode makes that bitmap hold real pixels.
 */
package com.zaldania.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.zaldania.mobile.util.PrefsUtil;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * The start (README): the host's part only. Starts the server stand-in, points the app at it,
 * launches the launcher activity and follows each activity the app starts until none follows,
 * printing each one's name, then saves a screenshot of the last screen to target/start-screen.png.
 * Left out of the default test run; run it with `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		StubServer server = StubServer.start(0);
		// This is written before the loop builds any activity, so the address is in place from the
		// first activity's creation onward.
		PrefsUtil.addString(app, "server_url", server.baseUrl());
		System.out.println("server stand-in at " + server.baseUrl());

		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity activity = null;
		while (intent != null) {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			activity = Robolectric.buildActivity(cls, intent).setup().get();
			System.out.println("started " + cls.getName());
			intent = null;
			// Polls for up to 100 rounds. Each round runs 100 ms of looper time and then sleeps 50
			// ms of real time so work off the main thread can finish. A screen that starts nothing
			// therefore ends the walk only after at least 5 s of sleep.
			for (int i = 0; i < 100 && intent == null; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(50);
				intent = shadowOf(app).getNextStartedActivity();
			}
		}
		View root = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot of " + activity.getClass().getName() + " saved to target/start-screen.png");
		server.stop();
	}
}
