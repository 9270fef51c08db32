/*
 * Runs the girls app under GirlsRunner: a Hebrew member logs in and sees feminine labels without a
 * chat row, a member of the main app is refused with a dialog, and sign-up and forgot password
 * open the girls web view with girls-audience urls.
 */
package com.ixranix.android.atrafgirls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixranix.android.atraf.AtrafWebView;
import com.ixranix.android.atraf.Host;
import com.ixranix.android.atraf.LoginTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

/** The girls app through AtrafGirlsMain. */
@RunWith(GirlsRunner.class)
public class GirlsTest {
	@Test
	public void hebrewGirlLogsInWithFeminineFormsAndNoChatRow() throws Exception {
		AtrafGirlsMain a = Host.login(AtrafGirlsMain.class, "noa");
		// atst gives the interface strings after login; for noa, tabs:friends is the feminine
		// Hebrew form that the drawer must also show.
		assertEquals("חברות", a.atst.get("tabs:friends"));
		List<String> rows = LoginTest.drawerRows(a);
		assertTrue(rows.contains("חברות"));
		// The chat label, whatever its text, must not be among the drawer rows.
		assertFalse(rows.contains(a.atst.get("general:chat")));

		a.displayScreen(R.drawable.updates);
		assertEquals(View.VISIBLE, a.findViewById(R.id.updateButton).getVisibility());
	}

	@Test
	public void atrafMemberIsSentToTheOtherApp() throws Exception {
		AtrafGirlsMain a = Host.start(AtrafGirlsMain.class);
		assertTrue(a.findViewById(R.id.atraf_logo_new).getPaddingBottom() > 0);
		Host.settle(a, () -> a.findViewById(R.id.loginButton) != null, 20000);
		((TextView) a.findViewById(R.id.userNameEdit)).setText("ronen");
		((TextView) a.findViewById(R.id.passwordEditText)).setText("ronen123");
		// These credentials are answered with the download-the-other-app dialog instead of a
		// login.
		a.findViewById(R.id.loginButton).performClick();
		assertTrue(Host.settle(a, () -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please download Meetly Android app in order to login to your account", shadowOf(d).getMessage().toString());
	}

	@Test
	public void signUpAndForgotOpenTheGirlsWebView() throws Exception {
		AtrafGirlsMain a = Host.start(AtrafGirlsMain.class);
		Host.settle(a, () -> a.findViewById(R.id.loginButton) != null, 20000);
		a.openSignUpWindow(null);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(AtrafGirlsWebView.class.getName(), i.getComponent().getClassName());
		// The title and url are read from static fields of AtrafWebView, not from the intent.
		assertEquals("AG Registration", AtrafWebView.screenTitle);
		assertEquals("https://iphone.site.example/mainAtraf/registration-languages.aspx?siteReg=iphone&siteAudience=girls", AtrafWebView.url);
		// forgotPassword overwrites the static url, so each url is checked right after the call
		// that set it.
		a.forgotPassword(null);
		assertEquals(AtrafGirlsWebView.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals("http://www.site.example/mainAtraf/forgot.aspx?siteAudience=girls", AtrafWebView.url);
	}

}
