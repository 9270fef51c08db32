/*
 * Exercises the app's list screens end to end: each test logs in through Host, opens a screen by
 * tapping a tab or drawer row, and waits with screen() until the content area's first child is an
 * AbsListView whose xmlurl names the feed and whose adapter holds enough rows. Expected rows come
 * either as literal lists or from the site's members.txt through member(), so the checks follow
 * the data files. column() reads only the cells currently laid out, while rows() asks the adapter
 * for every row, so order checks on shown cells use column and whole-feed checks use rows. Between
 * actions Host.settle runs the main looper, answers permission prompts and feeds the fixed
 * position.
 */
package com.ixranix.android.atraf;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Near me, Online, Tracks/Favorites/Friends/Updates, Messages, member search: the list screens against the site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
	/** The rows below are those of the site's data files: a site that other test classes have changed is started afresh. */
	@BeforeClass
	public static void freshSite() throws Exception {
		Site.stop();
		Site.start();
	}

	@Test
	public void nearMeGridInDistanceOrderAndCellTapOpensProfile() throws Exception {
		// login returns only once Near me's grid is the content, so screen() below just waits for
		// its rows to fill.
		AtrafMain a = Host.login(AtrafMain.class, "ronen");
		// screen waits for at least nine adapter rows and at least one laid-out cell.
		AbsListView g = screen(a, "nearMe", 9);
		// The feed URL carries Host.LAT and Host.LON with six decimals: 32.0853 becomes 32.085300
		// and 34.7818 becomes 34.781800.
		assertTrue(((String) params(g).get("xmlurl")).contains("latitude=32.085300&longitude=34.781800"));
		// column reads only laid-out cells, so this also checks that all nine fit on the screen,
		// nearest first.
		assertEquals(Arrays.asList("dudu", "omer", "maxim", "eyal", "gilad", "noam", "tal", "itay", "shai"), column(g, R.id.nickNameLabel));
		// The ninth cell has an empty distance label; the next line checks its distance icon is
		// INVISIBLE, which keeps the cell's layout space.
		assertEquals(Arrays.asList("4.5 km", "4.8 km", "7.7 km", "10.0 km", "10.4 km", "12.5 km", "27.1 km", "53.9 km", ""), column(g, R.id.distLabel));
		assertEquals(View.INVISIBLE, g.getChildAt(8).findViewById(R.id.distIcon).getVisibility());
		// The first and fourth cells get different online-bar colours, an opaque one and a
		// half-transparent white (alpha 0x80).
		assertEquals(0xff7dbe2a, ((ColorDrawable) g.getChildAt(0).findViewById(R.id.onlinebar).getBackground()).getColor());
		assertEquals(0x80ffffff, ((ColorDrawable) g.getChildAt(3).findViewById(R.id.onlinebar).getBackground()).getColor());
		// Pictures load in the background, so the first cell's image, its first child, is awaited
		// rather than asserted at once.
		assertTrue(Host.settle(a, () -> ((ImageView) ((ViewGroup) g.getChildAt(0)).getChildAt(0)).getDrawable() != null, 10000));

		// Tapping the second cell opens a modal whose WebView loads that member's profile with the
		// saved account values in the query.
		g.getChildAt(1).performClick();
		WebView w = modalWebView(a);
		assertEquals("http://www.dating-site.example/members/memberDetails.aspx?a=A7F3C901&b=100001&membercode=100005", shadowOf(w).getLastLoadedUrl());
		// The modal's title view sits two parents above its WebView.
		assertEquals("omer", ((TextView) ((View) w.getParent().getParent()).findViewById(R.id.webViewTitleView)).getText().toString());
	}

	@Test
	public void onlineShowsOnlyOnlineMembersAndFilterOpensSearchSettings() throws Exception {
		AtrafMain a = Host.login(AtrafMain.class, "ronen");
		// Tabs are found by their drawable ids, used as view ids.
		a.findViewById(R.drawable.online).performClick();
		AbsListView g = screen(a, "online", 6);
		List<String> names = rows(g, R.id.nickNameLabel);
		// Sets compare contents only, ignoring the feed's order; member("", "online=1") reads the
		// expected nicks from members.txt.
		assertEquals(new TreeSet<String>(member("", "online=1")), new TreeSet<String>(names));
		assertEquals(View.VISIBLE, a.findViewById(R.id.searchfilterview).getVisibility());
		// The count in the filter text is the number of rows the adapter makes, so a change to the
		// data file changes this string too.
		assertEquals("Online now: " + names.size() + "\nRegion: All", ((TextView) a.findViewById(R.id.searchFilterText)).getText().toString());

		a.findViewById(R.id.searchfilterview).performClick();
		WebView w = modalWebView(a);
		assertEquals("http://www.dating-site.example/members/searchSettings.aspx?a=A7F3C901&b=100001", shadowOf(w).getLastLoadedUrl());
		assertEquals("Search settings", ((TextView) ((View) w.getParent().getParent()).findViewById(R.id.webViewTitleView)).getText().toString());
		// Passing this title to the chrome client acts as the page shown after saving; the app
		// then closes the modal, which the next line waits for, and Online is shown again.
		shadowOf(w).getWebChromeClient().onReceivedTitle(w, "goToOnlineIphoneApp");	// the page after saving the settings
		assertTrue(Host.settle(a, () -> a.findViewById(R.id.modalWebViewContent) == null, 5000));
		screen(a, "online", 6);
	}

	@Test
	public void onlineWhoseFeedFailsToLoadLeavesTheAppRunning() throws Exception {
		AtrafMain a = Host.login(AtrafMain.class, "ronen");
		// With the site stopped the feed request fails; the test passes once the Online view is in
		// place and its background task has FINISHED without the app failing.
		Site.stop();
		try {
			a.findViewById(R.drawable.online).performClick();
			assertTrue(Host.settle(a, () -> {
				View v = ((ViewGroup) a.findViewById(R.id.contentViews)).getChildAt(0);
				return v instanceof AtrafCarpetView2 && "online".equals(params((AbsListView) v).get("screenName"))
						&& ((AtrafCarpetView2) v).atrafAbsListView.bgProcess.getStatus() == AsyncTask.Status.FINISHED;
			}, 10000));
		} finally {
			// Restarting in finally keeps later tests in this class from running against a stopped
			// site even when the assertion fails.
			Site.start();
		}
	}

	@Test
	public void tracksFavoritesFriendsAndUpdatesShowTheMembersLists() throws Exception {
		AtrafMain a = Host.login(AtrafMain.class, "ronen");
		a.findViewById(R.drawable.tracks).performClick();
		// Tracks shows the member's visitors field from members.txt, in file order, as rows()
		// keeps adapter order.
		AbsListView t = screen(a, "tracks", 3);
		assertEquals(member("ronen", "visitors"), rows(t, R.id.nickNameLabel));
		// Beyond the texts, laidOut checks that the first row's picture, nick and online bar fit
		// inside the row.
		laidOut(a, t);
		drawerRow(a, "Favorites");
		assertEquals(member("ronen", "favorites"), rows(screen(a, "favorites", 3), R.id.nickNameLabel));
		drawerRow(a, "Friends");
		assertEquals(member("ronen", "friends"), rows(screen(a, "friends", 2), R.id.nickNameLabel));
		// The title bar follows the last chosen drawer row.
		assertEquals("Friends", ((TextView) a.findViewById(R.id.titleView)).getText().toString());

		a.findViewById(R.drawable.updates).performClick();
		AbsListView u = screen(a, "updates", 9);
		// rows makes a fresh view for each adapter position in both calls, so names and dates line
		// up index by index.
		List<String> names = rows(u, R.id.nickNameLabel), dates = rows(u, R.id.updateText);
		assertEquals(new TreeSet<String>(member("", "audience=atraf")), new TreeSet<String>(names));
		SimpleDateFormat f = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		// Each date must not be after the one before, so updates come newest first; equal times
		// pass.
		for (int i = 1; i < dates.size(); i++)
			assertFalse(dates.toString(), f.parse(dates.get(i)).after(f.parse(dates.get(i - 1))));
		// the row fades in once its wide picture is there
		assertTrue(Host.settle(a, () -> ((ImageView) u.getChildAt(0).findViewById(R.id.wideImg)).getDrawable() != null && u.getChildAt(0).getAlpha() == 1f, 10000));
	}

	@Test
	public void offlineListShowsTheNetworkMessageInsteadOfRows() throws Exception {
		AtrafMain a = Host.login(AtrafMain.class, "ronen");
		// Setting both WIFI and MOBILE network info to null leaves the app with no network.
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE })
			shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(type, null);
		a.findViewById(R.drawable.tracks).performClick();
		// The label view already exists; only its visibility and text change, so it is fetched
		// before the wait.
		TextView label = (TextView) a.findViewById(R.id.messageLabel);
		assertTrue(Host.settle(a, () -> label.getVisibility() == View.VISIBLE && label.getText().toString().equals("Network connection unavailable"), 5000));
		AbsListView l = (AbsListView) ((ViewGroup) a.findViewById(R.id.contentViews)).getChildAt(0);
		// The view is still created with the tracks feed URL, but with no network no adapter is
		// ever set.
		assertTrue(((String) params(l).get("xmlurl")).contains("/tracksXML"));
		assertNull(l.getAdapter());
	}

	@Test
	public void messagesPagedUntilAnEmptyPageWithTheUnreadBadge() throws Exception {
		AtrafMain a = Host.login(AtrafMain.class, "ronen");
		a.findViewById(R.drawable.messages).performClick();
		AbsListView l = screen(a, "messages", 5);
		// The wait's result is ignored; the next assertion reports the badge text if it never
		// became 3.
		Host.settle(a, () -> "3".equals(((TextView) a.findViewById(R.id.numMsgAlert)).getText().toString()), 10000);
		assertEquals("3", ((TextView) a.findViewById(R.id.numMsgAlert)).getText().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.numMsgAlert).getVisibility());
		// the badge lies on the Messages tab
		View badge = a.findViewById(R.id.numMsgAlert), tab = a.findViewById(R.drawable.messages);
		// getLocationInWindow fills x at index 0 and y at index 1; the badge's whole rectangle
		// must lie within the tab's.
		int[] b = new int[2], t = new int[2];
		badge.getLocationInWindow(b);
		tab.getLocationInWindow(t);
		assertTrue(b[0] >= t[0] && b[0] + badge.getWidth() <= t[0] + tab.getWidth() && b[1] >= t[1] && b[1] + badge.getHeight() <= t[1] + tab.getHeight());
		assertEquals(Arrays.asList("dudu", "omer", "maxim", "gilad", "eyal"), column(l, R.id.msgName).subList(0, 5));
		// The fourth child of the first row holds its message preview.
		assertEquals("See you there", ((TextView) ((ViewGroup) l.getChildAt(0)).getChildAt(3)).getText().toString());

		// the first page's last row shows on a phone's screen: the second page is appended
		assertTrue(Host.settle(a, () -> l.getAdapter().getCount() == 7, 10000));
		// Position 6 is the seventh row, the last of the five first-page rows plus two second-page
		// rows.
		l.setSelection(6);
		assertTrue(Host.settle(a, () -> l.getLastVisiblePosition() == 6, 5000));
		// The last three laid-out rows are positions 4 to 6.
		assertEquals(Arrays.asList("eyal", "noam", "tal"), column(l, R.id.msgName).subList(l.getChildCount() - 3, l.getChildCount()));
		// its last row asks for the third page, which is empty: paging ends there
		AtrafAbsListView abs = ((AtrafListView2) l).atrafAbsListView;
		// The current task is kept so the wait can tell when a newer task replaces it.
		PageLoader.asyncParse page2 = abs.bgProcess;
		// A different task that has finished means the third page was requested and parsed.
		assertTrue(Host.settle(a, () -> abs.bgProcess != page2 && abs.bgProcess.getStatus() == AsyncTask.Status.FINISHED, 10000));
		PageLoader.asyncParse page3 = abs.bgProcess;
		// Scrolling away and back shows the last row again; had paging not ended, a new task would
		// start and the assertSame below would fail.
		l.setSelection(0);
		Host.idle(a, 500);
		l.setSelection(6);
		Host.idle(a, 2500);
		// The same task object and still seven rows: no request followed the empty page.
		assertSame(page3, abs.bgProcess);
		assertEquals(7, l.getAdapter().getCount());

		// Saved messages open in a modal on a different host from the profile pages.
		a.findViewById(R.id.savedMessagesButton).performClick();
		assertEquals("http://mobile.chatsite.example/messages/savedMessages.aspx?a=A7F3C901&b=100001", shadowOf(modalWebView(a)).getLastLoadedUrl());
	}

	@Test
	public void drawerSearchNeedsThreeCharactersAndShowsTheMatches() throws Exception {
		AtrafMain a = Host.login(AtrafMain.class, "ronen");
		// The search box lives in the drawer, so the drawer is opened first.
		a.findViewById(R.id.menuButton).performClick();
		assertTrue(Host.settle(a, () -> a.findViewById(R.id.searchEditBox) != null, 5000));
		EditText box = (EditText) a.findViewById(R.id.searchEditBox);
		box.performClick();
		// The padded text holds only two letters and is rejected, so the length check does not
		// count the surrounding spaces.
		box.setText(" ab ");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Host.idle(a, 200);
		assertEquals("At least 3 characters", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// getLatestAlertDialog keeps returning this dialog, so it is dismissed before the next
		// search.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		box.performClick();
		// Upper-case input finds the lower-case nick in the results.
		box.setText("ITA");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		AbsListView s = screen(a, "search", 1);
		assertEquals(Arrays.asList("itay"), rows(s, R.id.nickNameLabel));
		laidOut(a, s);
		assertEquals("Search", ((TextView) a.findViewById(R.id.titleView)).getText().toString());
	}

	@Test
	public void gridAndListMadeWithLayoutAttributesShowTheirRows() throws Exception {
		AtrafMain a = Host.login(AtrafMain.class, "ronen");
		ViewGroup content = (ViewGroup) a.findViewById(R.id.contentViews);
		// Near me's parameters are taken from the screen shown after login and given to views
		// built from an empty attribute set.
		HashMap<String, Object> p = params(screen(a, "nearMe", 9));
		// as a layout inflates them
		for (AbsListView v : new AbsListView[] { new AtrafCarpetView2(a, Robolectric.buildAttributeSet().build()), new AtrafListView2(a, Robolectric.buildAttributeSet().build()) }) {
			((AtrafAbsListView.Methods) v).setParams(p);
			// Replacing the first child puts the new view where screen() looks; both the grid and
			// the list must load the same feed, nearest two first.
			content.removeViewAt(0);
			content.addView(v, 0);
			assertEquals(Arrays.asList("dudu", "omer"), column(screen(a, "nearMe", 9), R.id.nickNameLabel).subList(0, 2));
		}
	}

	@Test
	public void pagedFeedWhoseUrlHoldsPercentEscapesLoads() throws Exception {
		AtrafMain a = Host.login(AtrafMain.class, "ronen");
		a.findViewById(R.drawable.messages).performClick();
		HashMap<String, Object> p = new HashMap<String, Object>(params(screen(a, "messages", 5)));
		// The escaped query must reach the loader as given; the feed still has to load its first
		// row.
		p.put("xmlurl", p.get("xmlurl") + "&q=%D7%90");	// a Hebrew letter, URL-encoded
		// Built with the one-argument constructor, unlike the attribute-set form in the test
		// above.
		AtrafListView2 l = new AtrafListView2(a);
		l.setParams(p);
		ViewGroup content = (ViewGroup) a.findViewById(R.id.contentViews);
		content.removeViewAt(0);
		content.addView(l, 0);
		assertEquals("dudu", column(screen(a, "messages", 5), R.id.msgName).get(0));
	}

	@Test
	public void updateRowReboundBeforeItsPictureArrivesStaysVisible() throws Exception {
		AtrafMain a = Host.login(AtrafMain.class, "ronen");
		a.findViewById(R.drawable.updates).performClick();
		AbsListView u = screen(a, "updates", 9);
		// the last update as a later load brings it: not shown yet, its picture not in the cache
		HashMap<String, Object> last = (HashMap<String, Object>) u.getAdapter().getItem(8);
		last.remove("visited");
		a.imageCache.remove((String) last.get("wideImg"));
		// a new row for it fades in; before its picture is there, the row is reused for the first update, shown already
		View row = u.getAdapter().getView(8, null, u);
		u.getAdapter().getView(0, row, u);
		Host.idle(a, 2000);
		// After two seconds the reused row must be fully opaque: the pending fade or picture of
		// position 8 must not leave it faded.
		assertEquals(1f, row.getAlpha(), 0f);
	}

	// --- helpers (this class only) ---

	/** Waits for the list screen of the feed name (nearMe, online, …) in the content area to hold at least n rows. */
	static AbsListView screen(AtrafMain a, String name, int n) throws Exception {
		// The condition reads the content area's first child afresh on every pass, since opening a
		// screen replaces that child.
		boolean ok = Host.settle(a, () -> {
			View v = ((ViewGroup) a.findViewById(R.id.contentViews)).getChildAt(0);
			// The feed is matched by "/" + name + "XML", so "nearMe" needs /nearMeXML in xmlurl; a
			// laid-out child is required because column reads shown cells.
			return v instanceof AbsListView && ((String) params((AbsListView) v).get("xmlurl")).contains("/" + name + "XML") && ((AbsListView) v).getAdapter() != null
					&& ((AbsListView) v).getAdapter().getCount() >= n && ((AbsListView) v).getChildCount() > 0;
		}, 20000);
		AbsListView l = (AbsListView) ((ViewGroup) a.findViewById(R.id.contentViews)).getChildAt(0);
		// On timeout the message lists the window's texts, the view, and its row and shown counts,
		// or "-" when no adapter is set.
		assertTrue("no " + name + " screen: " + Host.texts(a.getWindow().getDecorView()) + " " + l + " " + (l.getAdapter() == null ? "-" : l.getAdapter().getCount() + " rows, " + l.getChildCount() + " shown"), ok);
		return l;
	}

	/** Waits until the first shown row's picture, name and online bar are laid out inside it. */
	static void laidOut(AtrafMain a, AbsListView l) throws Exception {
		View row = l.getChildAt(0);
		assertTrue(Host.settle(a, () -> inside(row, row.findViewWithTag("image")) && inside(row, row.findViewById(R.id.nickNameLabel)) && inside(row, row.findViewById(R.id.onlinebar)), 5000));
	}

	static boolean inside(View row, View v) {
		// Positions are relative to the row, so a view fits when left and top are non-negative and
		// right and bottom stay within the row's width and height; a zero-size view fails.
		return v.getWidth() > 0 && v.getHeight() > 0 && v.getLeft() >= 0 && v.getTop() >= 0 && v.getRight() <= row.getWidth() && v.getBottom() <= row.getHeight();
	}

	static HashMap<String, Object> params(AbsListView v) {
		// Any AbsListView that is not the grid is cast to the list class.
		return v instanceof AtrafCarpetView2 ? ((AtrafCarpetView2) v).getParams_2() : ((AtrafListView2) v).getParams_2();
	}

	/** The texts of the view id in the shown cells, in order. */
	static List<String> column(AbsListView g, int id) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < g.getChildCount(); i++)
			out.add(((TextView) g.getChildAt(i).findViewById(id)).getText().toString());
		return out;
	}

	/** The texts of the view id in every row, as the list's adapter makes them. */
	static List<String> rows(AbsListView g, int id) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < g.getAdapter().getCount(); i++)
			out.add(((TextView) g.getAdapter().getView(i, null, g).findViewById(id)).getText().toString());
		return out;
	}

	/** With nick: that member's list field from the site's data (stubs/server/members.txt); with "" and "key=value": the nicks of ronen's audience other than ronen that have it. */
	static List<String> member(String nick, String field) throws Exception {
		List<String> out = new ArrayList<String>();
		for (String line : Files.readAllLines(Path.of("stubs/server/members.txt"))) {
			if (line.startsWith("#")) continue;
			// Spaces are dropped and the line wrapped in semicolons so each key=value matches
			// whole: ";online=1;" cannot match online=10.
			String fields = ";" + line.replace(" ", "") + ";";
			// Without a nick a line counts only if it has audience=atraf and the given key=value
			// and is not the logged-in member's.
			if (nick.isEmpty() && fields.contains(";audience=atraf;") && fields.contains(";" + field + ";") && !fields.contains(";nick=ronen;"))
				out.add(fields.replaceAll(".*;nick=([^;]*);.*", "$1"));
			else if (!nick.isEmpty() && fields.contains(";nick=" + nick + ";"))
				out.addAll(Arrays.asList(fields.replaceAll(".*;" + field + "=([^;]*);.*", "$1").split(",")));
		}
		return out;
	}

	/** Taps the drawer row with that text. */
	static void drawerRow(AtrafMain a, String text) throws Exception {
		a.findViewById(R.id.menuButton).performClick();
		ListView d = (ListView) a.findViewById(R.id.left_drawer);
		// The drawer needs time to open and lay out its rows before its children are read.
		Host.idle(a, 300);
		for (int i = 0; i < d.getChildCount(); i++) {
			TextView t = (TextView) d.getChildAt(i).findViewById(R.id.lsmitemtxtid);
			if (t != null && t.getText().toString().equals(text)) {
				// Children are only the shown rows, so the adapter position is the child index
				// plus the first visible position.
				d.performItemClick(d.getChildAt(i), d.getFirstVisiblePosition() + i, 0);
				return;
			}
		}
		fail("no drawer row " + text);
	}

	/** The WebView of the topmost modal. A profile modal loads a blank page first and its page when that one finishes: WebViews here finish no page, so that finish is given as the WebView would. */
	static WebView modalWebView(AtrafMain a) throws Exception {
		assertTrue(Host.settle(a, () -> a.findViewById(R.id.modalWebViewContent) != null, 5000));
		ViewGroup root = (ViewGroup) a.findViewById(android.R.id.content);
		// The topmost modal is the content root's last child, so with several open the newest is
		// used.
		WebView w = (WebView) root.getChildAt(root.getChildCount() - 1).findViewById(R.id.modalWebViewContent);
		Host.idle(a, 300);
		// A null URL means the page has not been requested yet; finishing the blank page with that
		// URL lets the client go on to load it.
		if (shadowOf(w).getLastLoadedUrl() == null)
			shadowOf(w).getWebViewClient().onPageFinished(w, "data:text/html,<body id='clearWV'></body>");
		return w;
	}
}
