/*
 * Robolectric tests that log a member in to AtrafMain and then drive its modal pages, the log-out
 * dialog, the login ad, the travel page and the back key. Robolectric's WebView fetches nothing,
 * so the tests call the WebView and chrome clients' callbacks by hand to play a page's events.
 * They check results through the modal stack, the intents the activity started, the WebView
 * shadows' last-loaded addresses and the test site's own feeds. Host.settle polls a condition
 * while the main looper advances, and Host.idle only advances it. Helpers not defined here come
 * from DrawerTest through its static import.
 */
package com.ixranix.android.atraf;

import static com.ixranix.android.atraf.DrawerTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** About and other pages, log out, ads and travel page, back. */
@RunWith(RobolectricTestRunner.class)
public class ModalsTest {
	/**
	 * Each page opened here is pushed as a modal over the base view, so after each one closes the
	 * stack count is 1 again.
	 */
	@Test
	public void aboutLinksSavedMessagesAndSearchFilterPages() throws Exception {
		AtrafMain a = Host.login(AtrafMain.class, "ronen");
		tapRow(a, "About");
		// Tell-a-friend must hand a VIEW intent with a mailto address to another app rather than
		// open a page in the app.
		top(a).findViewWithTag("tellFriend").performClick();
		// getNextStartedActivity removes the oldest queued intent, so each check reads the intent
		// started by the click just before it.
		Intent mail = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		top(a).findViewWithTag("termsUse").performClick();
		assertTrue(shadowOf(a).getNextStartedActivity().getDataString().endsWith("/members/takanon.asp"));
		top(a).findViewById(R.id.webViewBackButton).performClick();
		assertEquals(1, stack(a).getChildCount());

		a.findViewById(R.drawable.messages).performClick();
		// The saved-messages button only becomes visible once the messages screen has loaded, so
		// the test waits up to 5 s before tapping it.
		assertTrue(Host.settle(a, () -> a.findViewById(R.id.savedMessagesButton).getVisibility() == View.VISIBLE, 5000));
		a.findViewById(R.id.savedMessagesButton).performClick();
		assertEquals("http://mobile.chatsite.example/messages/savedMessages.aspx?a=A7F3C901&b=100001", page(a));
		a.onBackPressed();
		// The messages list is put back only after the idle, so the next tab tap starts from a
		// settled screen.
		Host.idle(a, 300);	// the messages list is put back once the modal is gone

		a.findViewById(R.drawable.online).performClick();
		assertTrue(Host.settle(a, () -> a.findViewById(R.id.searchfilterview).getVisibility() == View.VISIBLE, 5000));
		a.findViewById(R.id.searchfilterview).performClick();
		assertEquals("http://www.dating-site.example/members/searchSettings.aspx?a=A7F3C901&b=100001", page(a));
		WebView w = top(a).findViewById(R.id.modalWebViewContent);
		// onReceivedTitle is called by hand because no page really loads; this title must close
		// the modal and land on the online list.
		shadowOf(w).getWebChromeClient().onReceivedTitle(w, "goToOnlineIphoneApp");	// the title the page has once saved
		assertEquals(1, stack(a).getChildCount());
		assertTrue(Host.settle(a, () -> "online".equals(screen(a)), 5000));
	}

	@Test
	public void logoutAsksThenSignsOutAndClearsTheAccount() throws Exception {
		AtrafMain a = Host.login(AtrafMain.class, "eyal");
		// The online feed is fetched with another member's a/b pair, and it lists the logged-in
		// member only while that member's session is live.
		String online = "http://iphone.dating-site.example/iphone/onlineXML.aspx?a=A7F3C901&b=100001";	// as ronen sees it
		assertTrue(get(online).contains("<name>eyal</name>"));
		tapRow(a, "Log out");
		// The negative button cancels, so after half a second the main layout must still be
		// present.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.idle(a, 500);
		assertNotNull(a.findViewById(R.id.mainLayout));

		tapRow(a, "Log out");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Host.settle(a, () -> a.findViewById(R.id.loginButton) != null, 5000));
		// Log-out blanks mcStr to an empty string instead of removing it; a removed key would
		// return the null default here.
		assertEquals("", a.getSharedPreferences("atrafdt", Context.MODE_PRIVATE).getString("mcStr", null));
		// The site drops the member from the online feed some time after log-out, so the fetch is
		// retried for up to 10 s. A fetch that throws counts as not yet.
		assertTrue(Host.settle(a, () -> { try { return !get(online).contains("<name>eyal</name>"); } catch (Exception e) { return false; } }, 10000));
		// Back on the login screen finishes the activity.
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void loginAdShowsThreeSecondsThenTheBannerAndItsLinks() throws Exception {
		AtrafMain a = loginUntilAd("omer");
		View ad = a.getWindow().getDecorView().findViewWithTag("splashAd");
		// The ad must still be attached at 2.8 s and gone by 3.1 s, so it is removed somewhere
		// between those two times.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2800));
		assertNotNull(ad.getParent());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertNull(ad.getParent());
		// The timeout removes the ad without starting any activity; only a tap does that (next
		// test).
		assertNull(shadowOf(a).getNextStartedActivity());

		WebView banner = a.findViewById(R.id.atrafAdBannerView);
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertEquals("http://www.app-host.example/ads/banner.aspx?a=E40B7715&b=100005", shadowOf(banner).getLastLoadedUrl());
		String html = get(shadowOf(banner).getLastLoadedUrl());
		// link takes the first href containing each text: one that opens outside the app and one
		// that asks to buy an extra.
		String adLink = link(html, "opensafari"), extraLink = link(html, "buyextra=true");
		// The banner's client claims both links (returns true). The first goes out as an activity
		// intent with the same address, and the second opens the upgrade page as an in-app modal.
		assertTrue(shadowOf(banner).getWebViewClient().shouldOverrideUrlLoading(banner, adLink));
		assertEquals(adLink, shadowOf(a).getNextStartedActivity().getDataString());
		assertTrue(shadowOf(banner).getWebViewClient().shouldOverrideUrlLoading(banner, extraLink));
		assertEquals("https://www.app-host.example/upgradeMembers/upgradeDescPopUp.asp?a=E40B7715&b=100005", page(a));
	}

	@Test
	public void tapOnLoginAdOpensItsLink() throws Exception {
		AtrafMain a = loginUntilAd("omer");
		View ad = a.getWindow().getDecorView().findViewWithTag("splashAd");
		// A tap removes the ad within 300 ms and starts an activity for the ad's landing address.
		ad.performClick();
		Host.idle(a, 300);
		assertNull(ad.getParent());
		assertEquals("http://www.app-host.example/ads/landing.aspx?ad=summer", shadowOf(a).getNextStartedActivity().getDataString());
	}

	@Test
	public void travelPageOpensWhenAskedAfterALoginAdWithoutPictureAndItsCloseLinkRemovesIt() throws Exception {
		// gilad's log-in names an ad link but no picture, so the ad is never shown before the travel page
		AtrafMain a = Host.login(AtrafMain.class, "gilad");
		WebView travel = a.getWindow().getDecorView().findViewWithTag("travelWV");
		// The travel page's address carries the device location as a latitude query value.
		assertTrue(shadowOf(travel).getLastLoadedUrl().startsWith("https://mobile.example/english/travels/locationPopup.aspx?a=C2E955F3&b=100003&latitude=32.08"));
		// The close address is claimed by the client, which detaches the travel view from its
		// parent.
		assertTrue(shadowOf(travel).getWebViewClient().shouldOverrideUrlLoading(travel, "http://mobile.example/travels/closeUIWebView"));
		assertNull(travel.getParent());
	}

	/**
	 * The order checked is: chat options panel, chat modal, profile modal, open drawer, online
	 * list back to near-me, and only then finishing.
	 */
	@Test
	public void backClosesChatOptionsModalsDrawerThenNearMeThenFinishes() throws Exception {
		AtrafMain a = Host.login(AtrafMain.class, "ronen");
		a.findViewById(R.drawable.online).performClick();
		assertTrue(Host.settle(a, () -> "online".equals(screen(a)), 5000));
		openDrawer(a);
		ListView l = a.findViewById(R.id.left_drawer);
		// Row 0 of the drawer opens a profile modal; page(a) is called only to wait for its load.
		l.performItemClick(l.getChildAt(0), 0, 0);
		page(a);
		View profile = top(a);
		WebView w = profile.findViewById(R.id.modalWebViewContent);
		// The profile's messages link pushes the chat above the profile instead of replacing it,
		// which the back steps below rely on.
		shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "http://mobile.chatsite.example/members/memberDetailsMessages.aspx?a=A7F3C901&b=100001&membercode=100002");
		assertTrue(Host.settle(a, () -> top(a).getId() == R.id.chatmsgview, 5000));
		View chat = top(a), chatOptions = chat.findViewById(R.id.optionsView);
		chat.findViewById(R.id.chatOptionButton).performClick();	// the first tap brings the keyboard
		chat.findViewById(R.id.chatOptionButton).performClick();
		assertEquals(View.VISIBLE, chatOptions.getVisibility());

		a.onBackPressed();
		assertNotEquals(View.VISIBLE, chatOptions.getVisibility());
		assertSame(chat, top(a));
		a.onBackPressed();
		assertSame(profile, top(a));
		a.onBackPressed();
		assertEquals(1, stack(a).getChildCount());
		DrawerLayout d = a.findViewById(R.id.drawer_layout);
		assertTrue(d.isDrawerOpen(Gravity.LEFT));
		a.onBackPressed();
		// DrawerLayout advances its closing slide only in computeScroll, so each poll calls it;
		// without this the drawer would stay open under Robolectric.
		assertTrue(Host.settle(a, () -> { d.computeScroll(); return !d.isDrawerOpen(Gravity.LEFT); }, 5000));
		assertEquals("online", screen(a));
		// From the online list, back returns to the near-me screen instead of finishing; only a
		// back from near-me finishes.
		a.onBackPressed();
		assertTrue(Host.settle(a, () -> "nearme".equals(screen(a)), 5000));
		assertFalse(a.isFinishing());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void profilePageThatFailsIsNotLoadedAgainAndAgain() throws Exception {
		AtrafMain a = Host.login(AtrafMain.class, "ronen");
		openDrawer(a);
		ListView l = a.findViewById(R.id.left_drawer);
		l.performItemClick(l.getChildAt(0), 0, 0);
		String url = page(a);
		WebView w = top(a).findViewById(R.id.modalWebViewContent);
		// Once the page finishes, the modal loads a different address (the picture script), so the
		// last-loaded URL no longer matches the page.
		shadowOf(w).getWebViewClient().onPageFinished(w, url);	// then the page's picture script is loaded
		assertNotEquals(url, shadowOf(w).getLastLoadedUrl());
		// An error reported for the page's address must not reload that address, which would
		// repeat the failure without end.
		shadowOf(w).getWebViewClient().onReceivedError(w, WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED", url);
		assertNotEquals(url, shadowOf(w).getLastLoadedUrl());
	}

	// --- helpers of this class (the others are DrawerTest's) ---

	/** Logs in from the login screen like Host.login, but returns as soon as the login ad shows (Host.login may outwait it). */
	static AtrafMain loginUntilAd(String nick) throws Exception {
		// Host.start opens the activity without logging in, so the login form is filled and
		// submitted by hand below.
		AtrafMain a = Host.start(AtrafMain.class);
		assertTrue(Host.settle(a, () -> a.findViewById(R.id.loginButton) != null, 20000));
		((TextView) a.findViewById(R.id.userNameEdit)).setText(nick);
		((TextView) a.findViewById(R.id.passwordEditText)).setText(nick + "123");
		a.findViewById(R.id.loginButton).performClick();
		// The ad is looked up on the decor view because it is laid over the whole window, not put
		// inside contentViews.
		assertTrue(Host.settle(a, () -> a.getWindow().getDecorView().findViewWithTag("splashAd") != null, 20000));
		while (shadowOf(a).getNextStartedActivity() != null);	// the permission dialog's
		return a;
	}

	/** The screenName of the list screen shown. */
	static String screen(AtrafMain a) {
		// Only the first child of contentViews is read. The result is null when that child is not
		// an AtrafAbsListView.Methods or has no params map.
		View v = ((ViewGroup) a.findViewById(R.id.contentViews)).getChildAt(0);
		return v instanceof AtrafAbsListView.Methods && ((AtrafAbsListView.Methods) v).getParams_2() != null ? (String) ((AtrafAbsListView.Methods) v).getParams_2().get("screenName") : null;
	}

	/** The first link of a page whose address contains this text. */
	static String link(String html, String text) {
		// After splitting on href=", each piece after the first starts with an address. Pieces
		// starting with '<', such as markup before the first link, are skipped. The address is cut
		// at its closing quote and &amp; turned back to &, so href="x?a=1&amp;b=2" gives
		// x?a=1&b=2.
		for (String part : html.split("href=\""))
			if (part.contains(text) && !part.startsWith("<"))
				return part.substring(0, part.indexOf('"')).replace("&amp;", "&");
		// When no address contains the text, the test fails with this message.
		throw new AssertionError("no link with " + text);
	}
}
