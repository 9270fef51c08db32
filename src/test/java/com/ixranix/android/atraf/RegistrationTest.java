/*
 * Drives the main activity from its login screen into AtrafWebView for sign-up and forgot
 * password, against the local site that Site.start brings up. loginScreen waits for the login
 * button, click presses a view found by its text, webView turns the started intent into a web view
 * activity while pausing the main one, and webViewOf digs the WebView out of that activity's
 * layout. The main activity is resumed only after the web view activity finishes.
 */
package com.ixranix.android.atraf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Registration and forgot password through AtrafWebView, from the login screen. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
	@Test
	public void signUpRegistersAndLogsTheNewMemberIn() throws Exception {
		ActivityController<AtrafMain> c = loginScreen();
		AtrafMain a = c.get();
		click(a, R.string.sign_up);
		ActivityController<AtrafWebView> w = webView(c);
		assertEquals(a.atrafRegistrationURL, shadowOf(webViewOf(w.get())).getLastLoadedUrl());
		assertEquals(Arrays.asList("Meetly Registration"), Host.texts(w.get().getWindow().getDecorView()));

		// the site's registration form, posted as the page would; its redirect is the hand-over the web view's client gets
		String nick = "joiner" + System.currentTimeMillis() % 100000;
		HttpURLConnection h = (HttpURLConnection) new URL(a.atrafRegistrationURL).openConnection();
		// Redirects are not followed so the site's 3xx answer stays readable: its Location header
		// is the hand-over url the web view would have been sent to.
		h.setInstanceFollowRedirects(false);
		h.setDoOutput(true);
		try (OutputStream o = h.getOutputStream()) {
			o.write(("nick=" + URLEncoder.encode(nick, "UTF-8") + "&password=secret1&language=EN").getBytes("UTF-8"));
		}
		String done = h.getHeaderField("Location");
		Uri u = Uri.parse(done);
		WebViewClient client = shadowOf(webViewOf(w.get())).getWebViewClient();
		assertFalse(client.shouldOverrideUrlLoading(webViewOf(w.get()), a.atrafRegistrationURL));	// the site's own pages stay in the web view
		// Still running here, so the finish asserted below comes from the hand-over url alone.
		assertFalse(w.get().isFinishing());
		assertTrue(client.shouldOverrideUrlLoading(webViewOf(w.get()), done));
		// Handling the hand-over copies its mc and msw query parameters into the atrafdt
		// preferences as mcStr and mswStr.
		assertEquals(u.getQueryParameter("mc"), a.getSharedPreferences("atrafdt", Context.MODE_PRIVATE).getString("mcStr", null));
		assertEquals(u.getQueryParameter("msw"), a.getSharedPreferences("atrafdt", Context.MODE_PRIVATE).getString("mswStr", null));
		assertTrue(w.get().isFinishing());

		// After the resume the main activity must reach its main layout with personal data, and
		// row 0's membername must be the nick posted above.
		c.resume();
		assertTrue(Host.settle(a, () -> a.findViewById(R.id.mainLayout) != null && a.personalData != null, 20000));
		assertEquals(nick, a.personalData.getData(0, "membername"));
		assertEquals(u.getQueryParameter("mc"), a.mcStr);
	}

	@Test
	public void forgotPasswordOpensForgotPageAndBackDoesNotReopenIt() throws Exception {
		ActivityController<AtrafMain> c = loginScreen();
		AtrafMain a = c.get();
		click(a, R.string.forgot_password);
		ActivityController<AtrafWebView> w = webView(c);
		assertEquals(a.forgotPswdURL, shadowOf(webViewOf(w.get())).getLastLoadedUrl());

		w.get().onBackPressed();
		assertTrue(w.get().isFinishing());
		c.resume();
		Host.idle(a, 300);
		// Drains every intent the main activity started after resuming; an intent with no
		// component passes, and any that names AtrafWebView fails.
		for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null;)
			assertNotEquals(AtrafWebView.class.getName(), i.getComponent() == null ? null : i.getComponent().getClassName());
	}

	// the main app at its login screen, kept as a controller so the test can pause and resume it as the web view comes and goes
	static ActivityController<AtrafMain> loginScreen() throws Exception {
		Site.start();
		ActivityController<AtrafMain> c = Robolectric.buildActivity(AtrafMain.class).setup();
		assertTrue(Host.settle(c.get(), () -> c.get().findViewById(R.id.loginButton) != null, 20000));
		return c;
	}

	static void click(AtrafMain a, int text) {
		View v = Host.find(a.getWindow().getDecorView(), a.getString(text));
		v.performClick();
	}


	// the activity the login screen started (the main activity pauses under it)
	static ActivityController<AtrafWebView> webView(ActivityController<AtrafMain> c) {
		// getNextStartedActivity removes the intent it returns, so each click yields one web view
		// activity here.
		Intent i = shadowOf(c.get()).getNextStartedActivity();
		c.pause();
		assertEquals(AtrafWebView.class.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(AtrafWebView.class, i).setup();
	}

	static WebView webViewOf(AtrafWebView w) {
		// Relies on the layout: the content frame's first child is a ViewGroup whose second child
		// is the WebView; reordering that layout breaks these casts.
		return (WebView) ((ViewGroup) ((ViewGroup) w.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
	}
}
