package com.zaldania.mobile;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.zaldania.mobile.util.PrefsUtil;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Jobs of issue 6: launch, sign in, password reset, navigation, feedback, sign out.
 */
public class AccountJobsTest extends ServerTestCase {

	@Test
	public void launchOnFreshInstallStoresPreferredUrlAndOpensLogin() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Robolectric.buildActivity(IndexActivity.class, launch).setup();
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		nextStarted(LoginActivity.class);
		assertEquals(server.baseUrl(), PrefsUtil.getString(app, "cloud_front_server_url"));
	}
}
