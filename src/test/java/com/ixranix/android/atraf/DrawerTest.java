/*
 * Checks the side drawer and the screens it opens under Robolectric against the test site. Each
 * test logs in, taps drawer rows or bar buttons, then reads the URL the top modal's web view loads
 * through page, or the drawer, bar and preference state. freshSite restarts the site once before
 * the class runs. The helpers build on each other: tapRow calls openDrawer, page and top read the
 * screen stack given by stack, and find, dialogSays and sentence serve the checks.
 */
package com.ixranix.android.atraf;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Drawer, boost, profile sentence, top-bar alerts, profile/settings modal. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
	// other classes change gilad's pictures and dudu's tags on the shared site: start from its data
	@BeforeClass
	public static void freshSite() throws Exception {
		Site.stop();
		Site.start();
	}

	@Test
	public void drawerHeaderAndRowsDoTheirJobs() throws Exception {
		AtrafMain a = Host.login(AtrafMain.class, "ronen");
		openDrawer(a);
		ListView l = a.findViewById(R.id.left_drawer);
		assertEquals("ronen", ((TextView) l.findViewById(R.id.profileNick)).getText().toString());
		assertEquals("Tel Aviv", ((TextView) l.findViewById(R.id.profileLocation)).getText().toString());
		// A BitmapDrawable here means the profile picture was set as a decoded bitmap.
		assertTrue(((ImageView) l.findViewById(R.id.profilePic)).getDrawable() instanceof BitmapDrawable);

		// Position 0 is the header with the profile; tapping it opens the member's own details
		// page.
		l.performItemClick(l.getChildAt(0), 0, 0);
		assertTrue(page(a).contains("/members/memberDetails.aspx?a=A7F3C901&b=100001&membercode=100001"));
		a.onBackPressed();
		l.findViewById(R.id.editb).performClick();
		assertTrue(page(a).contains("/members/editAccount.aspx?a=A7F3C901&b=100001"));
		a.onBackPressed();

		// Each pair is a row label and a URL fragment the opened page must contain; every row
		// opens a modal, which back closes before the next row is tapped.
		String[][] rows = { { "atraf extra", "/upgradeMembers/upgradeDescPopUp.asp?a=A7F3C901&b=100001" }, { "Chat room", "/chat/chatRoom.aspx?a=A7F3C901" },
				{ "Settings", "/members/surfSettings.aspx?a=A7F3C901" }, { "My photos", "/membersNew/editPictures.aspx?a=A7F3C901" } };
		for (String[] r : rows) {
			tapRow(a, r[0]);
			assertTrue(r[0], page(a).contains(r[1]));
			a.onBackPressed();
		}
		tapRow(a, "About");
		assertNotNull(top(a).findViewWithTag("tellFriend"));
		a.onBackPressed();
		tapRow(a, "Profile");
		assertEquals("Profile settings", ((TextView) top(a).findViewById(R.id.profileTitleView)).getText().toString());
		a.onBackPressed();
		for (String r : new String[] { "Favorites", "Friends" }) {
			tapRow(a, r);
			// These rows replace the main list instead of opening a modal; the list's xmlurl
			// parameter shows which feed it reads, named after the lower-cased row text.
			assertTrue(Host.settle(a, () -> ((ViewGroup) a.findViewById(R.id.contentViews)).getChildAt(0) instanceof AtrafListView2, 5000));
			String xml = (String) ((AtrafListView2) ((ViewGroup) a.findViewById(R.id.contentViews)).getChildAt(0)).getParams_2().get("xmlurl");
			assertTrue(xml, xml.contains("/" + r.toLowerCase() + "XML.aspx?a=A7F3C901&b=100001"));
		}
		tapRow(a, "Log out");
		// Only the confirmation is checked; the test ends before answering it.
		assertEquals("Are you sure you want to log out?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void boostIsRecordedAndDisablesTheRowForThreeMinutes() throws Exception {
		AtrafMain a = Host.login(AtrafMain.class, "ronen");
		tapRow(a, "Boost");
		assertTrue(Host.settle(a, () -> dialogSays("boosted"), 10000));
		ViewGroup cell = ((ListView) a.findViewById(R.id.left_drawer)).findViewById(R.drawable.boost2);
		// While disabled, the row holds a child tagged disabledItem.
		assertNotNull(cell.findViewWithTag("disabledItem"));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		tapRow(a, "Boost");	// ignored while disabled
		Host.idle(a, 1500);
		// The earlier dialog was dismissed, so a showing latest dialog would mean the ignored tap
		// got through.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		// Advances the main looper's clock by exactly three minutes, after which the disabled mark
		// must be gone.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
		assertNull(cell.findViewWithTag("disabledItem"));
		tapRow(a, "Boost");	// the site refuses a second boost within 3 minutes
		assertTrue(Host.settle(a, () -> dialogSays("You can boost again in"), 10000));
	}

	@Test
	public void refusedBoostWithRedirectOpensItsPage() throws Exception {
		AtrafMain a = Host.login(AtrafMain.class, "omer");
		tapRow(a, "Boost");
		assertTrue(Host.settle(a, () -> dialogSays("boosted"), 10000));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
		// The screen count is taken before the second boost, so the wait detects a page pushed by
		// the refusal instead of a dialog.
		int screens = stack(a).getChildCount();
		tapRow(a, "Boost");
		assertTrue(Host.settle(a, () -> stack(a).getChildCount() > screens, 10000));
		// This member's refusal carries a redirect, which opens as a page with no alert showing.
		assertEquals("https://www.app-host.example/upgradeMembers/upgradeDescPopUp.asp?a=E40B7715&b=100005", page(a));
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void sentenceEditorShowsCurrentAndStoresNewUpToFiftyCharacters() throws Exception {
		AtrafMain a = Host.login(AtrafMain.class, "ronen");
		String feed = "http://iphone.dating-site.example/iphone/profileXML.aspx?a=A7F3C901&b=100001";
		// The current sentence is read from the profile feed first, so the editor must show the
		// stored value.
		String before = sentence(get(feed));
		tapRow(a, "Update profile sentence");
		assertTrue(Host.settle(a, () -> top(a) instanceof AtrafEditDataView, 5000));
		EditText edit = find(top(a), EditText.class);
		assertTrue(Host.settle(a, () -> edit.getText().toString().equals(before), 5000));

		String typed = "Long walks on the beach, jazz and cooking for friends at home";
		edit.setText(typed);
		find(top(a), Button.class).performClick();
		assertTrue(Host.settle(a, () -> !(top(a) instanceof AtrafEditDataView), 10000));
		// The typed text is 61 characters long; only its first 50 are stored.
		assertEquals(typed.substring(0, 50), sentence(get(feed)));
	}

	@Test
	public void missingPhotoAlertOpensPhotosAndTheChooser() throws Exception {
		AtrafMain a = Host.login(AtrafMain.class, "gilad");
		AtrafTopBarAlert bar = a.findViewById(R.id.topbaralert);
		// on Near me, with no tab switched
		assertTrue(Host.settle(a, () -> bar.getVisibility() == View.VISIBLE && Host.texts(bar).contains("Add a profile picture so members can see you"), 10000));
		// Tapping the bar's button hides the bar, opens the photos page and shows a dialog on top.
		find(bar, Button.class).performClick();
		assertEquals(View.GONE, bar.getVisibility());
		assertTrue(Host.settle(a, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000));
		assertTrue(page(a).contains("/membersNew/editPictures.aspx?a=C2E955F3&b=100003"));
	}

	@Test
	public void tagsUpdateAlertGivesWayToAHighOneThenOpensTheTagsPage() throws Exception {
		AtrafMain a = Host.login(AtrafMain.class, "dudu");
		AtrafTopBarAlert bar = a.findViewById(R.id.topbaralert);
		assertTrue(Host.settle(a, () -> bar.getVisibility() == View.VISIBLE, 5000));
		assertTrue(Host.texts(bar).contains("עדכן את תגיות הפרופיל שלך"));

		String member = "http://www.dating-site.example/members/memberDetails.aspx?a=B81D44E2&b=100002&membercode=100007";
		LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("newJoinedMember").putExtra("msg", "noam joined near you").putExtra("pushMessageUrl", member));	// a new-member push in front
		Host.idle(a, 300);
		// The pushed message takes the bar's place in front of the tags alert.
		assertTrue(Host.texts(bar).contains("noam joined near you"));
		find(bar, Button.class).performClick();
		// The bar's button opens exactly the URL the push carried.
		assertEquals(member, page(a));
		a.onBackPressed();
		// Switching to the online tab brings the tags alert back in place of the push.
		a.findViewById(R.drawable.online).performClick();
		assertTrue(Host.settle(a, () -> bar.getVisibility() == View.VISIBLE, 5000));
		assertTrue(Host.texts(bar).contains("עדכן את תגיות הפרופיל שלך"));
		find(bar, Button.class).performClick();
		assertTrue(page(a).contains("/members/editTags.aspx?a=B81D44E2&b=100002"));
		// Acting on the alert hides the bar.
		assertEquals(View.GONE, bar.getVisibility());
	}

	@Test
	public void settingsModalOpensPagesAndSavesTheSoundToggle() throws Exception {
		AtrafMain a = Host.login(AtrafMain.class, "ronen");
		tapRow(a, "Profile");
		View settings = top(a);
		String[][] buttons = { { "Personal profile", "/members/editProfile.aspx?a=A7F3C901&b=100001" }, { "Account details", "/members/editAccount.aspx?a=A7F3C901&b=100001" },
				{ "Update tags", "/members/editTags.aspx?a=A7F3C901&b=100001" } };
		int[] ids = { R.id.profileButton1, R.id.profileButton2, R.id.profileButton3 };
		// Each button opens its page in a modal; back must return to the same settings view
		// instance, not a rebuilt one.
		for (int i = 0; i < 3; i++) {
			Button b = settings.findViewById(ids[i]);
			assertEquals(buttons[i][0], b.getText().toString());
			b.performClick();
			assertTrue(buttons[i][0], page(a).contains(buttons[i][1]));
			a.onBackPressed();
			assertSame(settings, top(a));
		}
		ToggleButton sound = settings.findViewById(R.id.soundAlertToggleButton);
		// The toggle starts on; each click stores "0" or "1" as a string under soundAlert in the
		// atrafdt preferences and mirrors it in GCMIntentService.soundAlert.
		assertTrue(sound.isChecked());
		sound.performClick();
		assertEquals("0", a.getSharedPreferences("atrafdt", Context.MODE_PRIVATE).getString("soundAlert", null));
		assertFalse(GCMIntentService.soundAlert);
		sound.performClick();
		assertEquals("1", a.getSharedPreferences("atrafdt", Context.MODE_PRIVATE).getString("soundAlert", null));
		assertTrue(GCMIntentService.soundAlert);
	}

	// --- helpers of this class ---

	static ViewGroup stack(AtrafMain a) {
		// Screens are stacked as children of the main view's parent, so the last child is the one
		// on top.
		return (ViewGroup) a.mainView.getParent();
	}

	static View top(AtrafMain a) {
		return stack(a).getChildAt(stack(a).getChildCount() - 1);
	}

	/** Taps the menu button once the drawer is built (after the profile and its picture are in). */
	static void openDrawer(AtrafMain a) throws Exception {
		assertTrue(Host.settle(a, () -> ((ListView) a.findViewById(R.id.left_drawer)).getAdapter() != null, 10000));
		a.findViewById(R.id.menuButton).performClick();
		DrawerLayout d = a.findViewById(R.id.drawer_layout);
		assertTrue(Host.settle(a, () -> { d.computeScroll(); return d.isDrawerOpen(Gravity.LEFT); }, 5000));	// computeScroll: the frames the host doesn't draw
	}

	/** Opens the drawer and taps the row with this text, scrolling down to it when it is not in sight. */
	static void tapRow(AtrafMain a, String text) throws Exception {
		openDrawer(a);
		ListView l = a.findViewById(R.id.left_drawer);
		// Starts from the top and searches the children on screen; the second pass first scrolls
		// to the last position so lower rows are laid out, and a row found in neither pass fails.
		l.setSelection(0);
		for (int pass = 0; pass < 2; pass++) {
			Host.idle(a, 200);
			for (int i = 0; i < l.getChildCount(); i++) {
				TextView t = l.getChildAt(i).findViewById(R.id.lsmitemtxtid);
				if (t != null && t.getText().toString().equals(text)) {
					// Child index i maps to adapter position first visible plus i, and the item id
					// is passed on as the list reports it.
					int p = l.getFirstVisiblePosition() + i;
					l.performItemClick(l.getChildAt(i), p, l.getItemIdAtPosition(p));
					Host.idle(a, 800);
					return;
				}
			}
			l.setSelection(l.getAdapter().getCount() - 1);
		}
		fail("no row " + text);
	}

	/** The URL the top modal's web view loads (its blank first page done, as the WebView would report). */
	static String page(AtrafMain a) throws Exception {
		Host.idle(a, 400);
		WebView w = top(a).findViewById(R.id.modalWebViewContent);
		// When nothing has loaded yet, the blank page's finish is reported so the modal goes on to
		// load its real URL.
		if (shadowOf(w).getLastLoadedUrl() == null)
			shadowOf(w).getWebViewClient().onPageFinished(w, "data:text/html,<body id='clearWV'></body>");
		return shadowOf(w).getLastLoadedUrl();
	}

	static boolean dialogSays(String text) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// String.valueOf turns a missing message into "null", so contains does not throw.
		return d != null && d.isShowing() && String.valueOf(shadowOf(d).getMessage()).contains(text);
	}

	static <T extends View> T find(View v, Class<T> c) {
		// Depth-first: returns the first match in child order, v itself included, or null when
		// none.
		if (c.isInstance(v))
			return c.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), c);
				if (t != null)
					return t;
			}
		return null;
	}

	static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static String sentence(String feed) {
		// The leading .* is greedy, so this gives the CDATA text of the last profileTextLine
		// element; with no such element nothing matches and the whole feed comes back unchanged.
		return feed.replaceAll("(?s).*<im:profileTextLine><!\\[CDATA\\[(.*?)]]>.*", "$1");
	}
}
