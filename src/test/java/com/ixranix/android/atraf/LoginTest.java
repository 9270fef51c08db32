/*
 * Checks the ways into the app: the login form, a saved account, a start after log-out, and the
 * splash when the site does not answer. Account values travel through the "atrafdt" shared
 * preferences: save() writes mcStr and mswStr before Host.start, and a successful log-in fills
 * them. Texts expected in the account's language are read from the site's languages.xml by
 * strings(), keyed screen:string. Each step waits with Host.settle, which runs the main looper
 * until its condition holds or the time runs out.
 */
package com.ixranix.android.atraf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Log-in, auto log-in, strings in the account's language, the splash's server-down branch. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	@Test
	public void loginShowsMainScreenWithDrawerHeaderAndNearMe() throws Exception {
		AtrafMain a = Host.login(AtrafMain.class, "ronen");
		// login has waited for the drawer's adapter only; the header's nick may arrive later.
		assertTrue(Host.settle(a, () -> "ronen".equals(header(a, R.id.profileNick)), 20000));
		assertEquals("Tel Aviv", header(a, R.id.profileLocation));
		assertEquals("nearme", ((AtrafCarpetView2) ((ViewGroup) a.findViewById(R.id.contentViews)).getChildAt(0)).getParams_2().get("screenName"));
		// The selected tab's image gets an ADD filter with a transparent colour, leaving it
		// unchanged; the other tabs are multiplied by black.
		assertEquals(new PorterDuffColorFilter(0x00ffffff, PorterDuff.Mode.ADD), tabFilter(a, R.drawable.nearme));
		assertEquals(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY), tabFilter(a, R.drawable.online));
		// A successful log-in stores both account values under these keys; the saved-account tests
		// write the same keys.
		SharedPreferences sp = a.getSharedPreferences("atrafdt", Context.MODE_PRIVATE);
		assertEquals("100001", sp.getString("mcStr", null));
		assertEquals("A7F3C901", sp.getString("mswStr", null));
	}

	@Test
	public void wrongPasswordStaysOnLoginAndGirlsAccountAsksForTheOtherApp() throws Exception {
		AtrafMain a = Host.start(AtrafMain.class);
		assertTrue(Host.settle(a, () -> a.findViewById(R.id.loginButton) != null, 20000));
		type(a, "ronen", "wrong");
		// The toast is awaited by its text because it appears only after the site answers.
		assertTrue(Host.settle(a, () -> "Error: incorrect user name or password".equals(ShadowToast.getTextOfLatestToast()), 20000));
		assertNotNull(a.findViewById(R.id.loginButton));
		assertEquals(null, a.findViewById(R.id.mainLayout));

		// The login screen is still shown, so the same fields take a second account.
		type(a, "maya", "maya123");
		assertTrue(Host.settle(a, () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 20000));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please download Meetly Girls Android app in order to login to your account", shadowOf(d).getMessage().toString());
		assertEquals(null, a.findViewById(R.id.mainLayout));
		// This account is refused before anything is saved.
		assertFalse(a.getSharedPreferences("atrafdt", Context.MODE_PRIVATE).contains("mcStr"));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The positive button starts an ACTION_VIEW intent whose data must contain the app id in
		// the code.
		assertTrue(Host.settle(a, () -> shadowOf(a).peekNextStartedActivity() != null, 5000));
		Intent store = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString().contains("YOUR_GIRLS_APP_ID"));
	}

	@Test
	public void savedAccountLogsInWithoutTheLoginScreen() throws Exception {
		save("100001", "A7F3C901");
		AtrafMain a = Host.start(AtrafMain.class);
		// A one-element array lets the lambda record whether the login button showed on any pass.
		boolean[] sawLogin = { false };
		assertTrue(Host.settle(a, () -> {
			sawLogin[0] |= a.findViewById(R.id.loginButton) != null;
			return nearMeOf(a, "ronen");
		}, 20000));
		assertFalse(sawLogin[0]);
	}

	@Test
	public void startAfterLogOutShowsTheLoginScreenWithoutLoggingIn() throws Exception {
		// log-out saves empty strings, and a new process reads them back from the data file as new strings
		save(new String(""), new String(""));
		AtrafMain a = Host.start(AtrafMain.class);
		assertTrue(Host.settle(a, () -> a.findViewById(R.id.loginButton) != null, 20000));
		// No toast: the empty saved values lead straight to the login screen with no error shown.
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void stringsComeInTheAccountsLanguage() throws Exception {
		for (String[] m : new String[][] { { "dudu", "HE" }, { "ronen", "EN" } }) {
			// Clearing the preferences stops the first account's saved values from logging in on
			// the second pass.
			RuntimeEnvironment.getApplication().getSharedPreferences("atrafdt", Context.MODE_PRIVATE).edit().clear().commit();
			AtrafMain a = Host.login(AtrafMain.class, m[0]);
			Map<String, String> s = strings(m[1]);
			assertEquals(s.get("tabs:nearme"), ((TextView) a.findViewById(R.id.titleView)).getText().toString());
			assertTrue(Host.settle(a, () -> header(a, R.id.profileNick) != null, 20000));
			// Fixed texts mix with language strings; the order is checked as well, with header
			// views skipped.
			assertEquals(Arrays.asList("atraf extra", s.get("tabs:favorites"), s.get("tabs:friends"), s.get("general:chat"), "Boost",
					s.get("profile:updateprofsent"), s.get("general:about"), s.get("general:settings"), s.get("general:photos"),
					s.get("tabs:profile"), s.get("general:exit")), drawerRows(a));
			assertEquals(s.get("general:edit"), header(a, R.id.editb));
		}
	}

	@Test
	public void serverDownSaysNotRespondingAndTryAgainLogsIn() throws Exception {
		save("100001", "A7F3C901");
		AtrafMain a = Host.start(AtrafMain.class);
		// The site stops after start, so the saved-account log-in fails on the splash.
		Site.stop();
		try {
			boolean ok = Host.settle(a, () -> a.findViewById(R.id.splashText) != null && ((TextView) a.findViewById(R.id.splashText)).getText().toString().startsWith("Server not responding"), 20000);
			assertTrue(Host.texts(a.getWindow().getDecorView()).toString(), ok);
			View again = a.findViewById(R.id.tryagainbtn);
			assertEquals(View.VISIBLE, again.getVisibility());
			// The site is up again before the tap, so the retry can log in.
			Site.start();
			again.performClick();
			assertTrue(Host.settle(a, () -> nearMeOf(a, "ronen"), 20000));
		} finally {
			Site.start();
		}
	}

	// --- helpers private to this class ---

	/** Types nick and password in the login screen and taps the login button. */
	static void type(Activity a, String nick, String password) {
		((TextView) a.findViewById(R.id.userNameEdit)).setText(nick);
		((TextView) a.findViewById(R.id.passwordEditText)).setText(password);
		a.findViewById(R.id.loginButton).performClick();
	}

	/** The account as log-in saves it (membercode, MSW and the push id in the app's data file). */
	static void save(String mc, String msw) {
		// commit writes at once, so the values are there when Host.start reads them.
		RuntimeEnvironment.getApplication().getSharedPreferences("atrafdt", Context.MODE_PRIVATE).edit()
				.putString("mcStr", mc).putString("mswStr", msw).commit();
	}

	/** A text of the drawer's header (null while there is none). */
	static String header(Activity a, int id) {
		View list = a.findViewById(R.id.left_drawer);
		// Either lookup can be null, before the drawer exists or before its header is bound.
		View v = list == null ? null : list.findViewById(id);
		return v == null ? null : ((TextView) v).getText().toString();
	}

	/** The main screen shows Near me and the drawer header names the member. */
	static boolean nearMeOf(Activity a, String nick) {
		View c = a.findViewById(R.id.contentViews);
		// A null header makes nick.equals false.
		return nick.equals(header(a, R.id.profileNick)) && c != null && ((ViewGroup) c).getChildAt(0) instanceof AtrafCarpetView2;
	}

	static Object tabFilter(Activity a, int tabId) {
		// The tab's picture is found by its "tabimg" tag; its filter shows whether the tab is
		// selected.
		return ((ImageView) a.findViewById(tabId).findViewWithTag("tabimg")).getDrawable().getColorFilter();
	}

	/** The texts of the drawer's rows below the header, as its adapter makes them. */
	public static List<String> drawerRows(Activity a) {
		ListView list = (ListView) a.findViewById(R.id.left_drawer);
		ListAdapter ad = list.getAdapter();
		List<String> out = new ArrayList<String>();
		// Adapter positions count header views too, so starting at getHeaderViewsCount skips the
		// header.
		for (int i = list.getHeaderViewsCount(); i < ad.getCount(); i++)
			out.add(((TextView) ad.getView(i, null, list).findViewById(R.id.lsmitemtxtid)).getText().toString());
		return out;
	}

	/** The site's strings table (stubs/server/languages.xml) in one language, as screen:string → value. */
	static Map<String, String> strings(String lang) throws Exception {
		// Each screen element holds a screenName and string elements; each string has a stringName
		// and one stringValue element per language, such as stringValueHE.
		org.w3c.dom.NodeList screens = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("stubs/server/languages.xml")).getElementsByTagName("screen");
		Map<String, String> out = new HashMap<String, String>();
		for (int i = 0; i < screens.getLength(); i++) {
			org.w3c.dom.Element sc = (org.w3c.dom.Element) screens.item(i);
			String name = sc.getElementsByTagName("screenName").item(0).getTextContent();
			org.w3c.dom.NodeList strs = sc.getElementsByTagName("string");
			for (int j = 0; j < strs.getLength(); j++) {
				org.w3c.dom.Element st = (org.w3c.dom.Element) strs.item(j);
				// A string named nearme in screen tabs gives the key tabs:nearme.
				out.put(name + ":" + st.getElementsByTagName("stringName").item(0).getTextContent(),
						st.getElementsByTagName("stringValue" + lang).item(0).getTextContent());
			}
		}
		return out;
	}
}
