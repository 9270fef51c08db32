/*
 * Starts the main activity under the host and waits for the splash to reach the login screen, or
 * for its offline message once no network is left.
 */
package com.ixranix.android.atraf;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Splash, location, push registration, then the login screen; offline and server-down branches. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {
	@Test
	public void freshInstallGoesFromSplashToLogin() throws Exception {
		AtrafMain a = Host.start(AtrafMain.class);
		assertNotNull(a.findViewById(R.id.splashscreen));
		assertTrue(Host.settle(a, () -> a.findViewById(R.id.loginButton) != null, 20000));
	}

	@Test
	public void offlineSplashSaysNetworkUnavailable() throws Exception {
		AtrafMain a = Host.start(AtrafMain.class);
		// Both network types are cleared after the start, so the connection check finds neither
		// wifi nor mobile.
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE })
			shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(type, null);
		assertTrue(Host.settle(a, () -> ((TextView) a.findViewById(R.id.splashText)).getText().toString().startsWith("Network connection unavailable"), 20000));
	}
}
