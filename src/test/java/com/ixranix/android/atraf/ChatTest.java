/*
 * Drives the chat screens end to end under Robolectric against a local test site reached over real
 * HTTP. Each test logs a member in with Host.login and opens a chat from the Messages tab or a
 * profile page. It then acts on views and checks both the list adapter's items, read as maps keyed
 * by feed fields such as content and picNameSmall, and the site's XML feeds fetched with get. The
 * private helpers share no state: they locate screens (messagesRow, chat, top) and replay the
 * WebView client's page callbacks by hand, as profilePage does. Waits go through Host.settle with
 * a condition and a time limit, so a chat must be found with chat before its list is read.
 */
package com.ixranix.android.atraf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

/** Chat and gallery: a chat opened from a Messages row or a profile page, sending, polling, save/delete, archive, private pictures, the gallery. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	/**
	 * Base address of the test site and the query strings its URLs carry for the logged-in member
	 * and for the other party; feed URLs add membercode to pick which conversation is read.
	 */
	private static final String CHAT = "http://mobile.chatsite.example", RONEN = "a=A7F3C901&b=100001", DUDU = "a=B81D44E2&b=100002";

	@Test
	public void messagesRowOpensChatThatSendsAndReceives() throws Exception {
		AtrafMain a = Host.login(AtrafMain.class, "ronen");
		View row = messagesRow(a, "dudu");
		ImageView rowImg = (ImageView) row.findViewWithTag("image");
		// Waiting for the row's picture lets the later assertSame check that the chat header
		// reuses that very Drawable instead of loading it again.
		assertTrue(Host.settle(a, () -> rowImg.getDrawable() != null, 10000));
		row.performClick();
		ListView ml = chat(a);
		View chat = a.findViewById(R.id.chatmsgview);
		assertEquals("dudu", ((TextView) chat.findViewById(R.id.nick)).getText().toString());
		// The cast is part of the check: the online bar must be painted as a flat ColorDrawable,
		// and any other background type fails with ClassCastException.
		assertEquals(Color.rgb(125, 190, 42), ((ColorDrawable) chat.findViewById(R.id.onlinebar).getBackground()).getColor());
		assertSame(rowImg.getDrawable(), ((ImageView) chat.findViewById(R.id.topMemberImg)).getDrawable());
		List<String> order = Arrays.asList("Thursday at the port?", "Thursday works. Here is a photo of me", "See you there");
		// Filtering down to the three known texts checks their relative order without depending on
		// other messages the feed holds around them.
		assertEquals(order, contents(ml).stream().filter(order::contains).collect(Collectors.toList()));

		// the other member writes through the site; the chat's poll brings it in
		post(CHAT + "/messages/sendMessage.aspx?" + DUDU + "&membercode=100001", "messageText=" + URLEncoder.encode("Polled hello", "UTF-8"));
		// The 40-second limit leaves room for the chat's periodic poll to come round; the polled
		// message must end up as the list's last content.
		assertTrue(Host.settle(a, () -> "Polled hello".equals(last(ml)), 40000));

		// send: greyed while sending, then stored on the site, confirmed and reloaded from the feed
		((EditText) chat.findViewById(R.id.chatMsgTextView)).setText("On my way");
		chat.findViewById(R.id.chatSendButton).performClick();
		// Checked at once after the click, before any wait, so the row drawn for the pending
		// message must still be half transparent.
		assertEquals(0.5f, rowAt(ml, "On my way").getAlpha(), 0);
		// A messageDate on the item marks the version read back from the site's feed; only after
		// that does the row go back to full opacity.
		assertTrue(Host.settle(a, () -> item(ml, "On my way") != null && item(ml, "On my way").get("messageDate") != null, 10000));
		assertEquals(1f, rowAt(ml, "On my way").getAlpha(), 0);
		// Read from the other member's side of the conversation, where the stored message has to
		// appear with outbox False.
		assertTrue(get(CHAT + "/members/memberDetailsMessagesXML.aspx?" + DUDU + "&membercode=100001").contains("<content>On my way</content><outbox>False</outbox>"));

		// the member's profile from the chat: its messages link goes back to this chat instead of opening another
		chat.findViewById(R.id.memberFrame).performClick();
		Host.idle(a, 300);
		WebView wv = (WebView) top(a).findViewById(R.id.modalWebViewContent);
		// A true result from shouldOverrideUrlLoading means the app handled the link itself
		// instead of letting the WebView load it.
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, hrefs(profilePage(wv), "memberDetailsMessages").get(0)));
		Host.idle(a, 300);
		// Identity, not equality: the existing chat must be brought back rather than a new one
		// pushed on top.
		assertSame(chat, top(a));
	}

	@Test
	public void emptySendWithoutPrivatePicturesSendsNothing() throws Exception {
		AtrafMain a = Host.login(AtrafMain.class, "gilad");	// gilad has no private pictures: his chat feeds hold no picId
		messagesRow(a, "ronen").performClick();
		ListView ml = chat(a);
		// The row count and the raw feed text are taken before sending, so a change either in the
		// list or on the site fails the test.
		int rows = ml.getAdapter().getCount();
		String feed = CHAT + "/members/memberDetailsMessagesXML.aspx?a=C2E955F3&b=100003&membercode=100001", before = get(feed);
		View chat = a.findViewById(R.id.chatmsgview);
		((EditText) chat.findViewById(R.id.chatMsgTextView)).setText("  ");
		chat.findViewById(R.id.chatSendButton).performClick();
		// A fixed idle rather than settle, since there is no event to wait for; 1.5 seconds gives
		// any stray request time to show.
		Host.idle(a, 1500);
		assertEquals(rows, ml.getAdapter().getCount());
		assertEquals(before, get(feed));
	}

	@Test
	public void chatFeedRefusesOrRedirects() throws Exception {
		AtrafMain a = Host.login(AtrafMain.class, "ronen");
		// noam takes no messages: the input is off and an alert says so
		View chat = chatFromProfile(a, "noam");
		// The alert follows the reading of the feed, so it is awaited rather than checked at once.
		assertTrue(Host.settle(a, () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000));
		assertEquals("noam does not accept messages", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(chat.findViewById(R.id.chatMsgTextView).isEnabled());
		// Dismissing the alert and pressing back twice takes off the chat and then the profile
		// modal, so the Near me grid is in front for the next member.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		a.onBackPressed();
		a.onBackPressed();
		// tal's chat is for extra members: the chat shows the upgrade page instead
		View chat2 = chatFromProfile(a, "tal");
		WebView wv = (WebView) chat2.findViewById(R.id.msgWebView);
		assertTrue(Host.settle(a, () -> shadowOf(wv).getLastLoadedUrl() != null, 10000));
		// Only the start of the URL is compared; the query after it is left unchecked.
		assertTrue(shadowOf(wv).getLastLoadedUrl().startsWith("https://www.app-host.example/upgradeMembers/upgradeDescPopUp.asp?"));
		assertFalse(chat2.findViewById(R.id.chatMsgTextView).isEnabled());
	}

	@Test
	public void longPressSavesAndDeletesArchiveLoadsAndDeletes() throws Exception {
		AtrafMain a = Host.login(AtrafMain.class, "ronen");
		messagesRow(a, "dudu").performClick();
		ListView ml = chat(a);

		// A long press opens a dialog whose positive button saves the message on the site and
		// whose negative button deletes it, as the toasts and feeds checked after each show.
		longPress(ml, "Sure, which day?");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Host.settle(a, () -> "The message was saved".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertTrue(get(CHAT + "/messages/savedMessages.aspx?" + RONEN).contains("Sure, which day?"));

		longPress(ml, "Coffee this week?");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(Host.settle(a, () -> "Message deleted".equals(ShadowToast.getTextOfLatestToast()) && !contents(ml).contains("Coffee this week?"), 5000));
		// The deletion is checked in the logged-in member's feed on the site, not only in the
		// list.
		assertFalse(get(CHAT + "/members/memberDetailsMessagesXML.aspx?" + RONEN + "&membercode=100002").contains("Coffee this week?"));

		// tap on "Load Archived Messages": the archive comes first, in order, and the header goes
		touch(archiveHeader(ml), 10, 10, 100);
		assertTrue(Host.settle(a, () -> contents(ml).contains("Let's keep in touch"), 10000));
		List<String> c = contents(ml);
		// The three archived messages come first in their stored order, followed by the oldest
		// message of the live feed.
		assertEquals(Arrays.asList("Hi, didn't we meet at the beach last summer?", "Yes! Good to hear from you", "Let's keep in touch", "Sure, which day?"), c.subList(0, 4));
		// The header goes once the archive is in, so it cannot be loaded a second time.
		assertEquals(0, ml.getHeaderViewsCount());

		// in a chat opened again, a swipe on the header deletes the archive on the site
		a.onBackPressed();
		Host.idle(a, 300);
		messagesRow(a, "dudu").performClick();
		ListView ml2 = chat(a);
		Object cached = ml2.getAdapter();	// shown from the cache until the feed is read again
		// Waiting for a new adapter as well as the header makes sure the swipe hits the header
		// built from the fresh feed rather than the cached one.
		assertTrue(Host.settle(a, () -> ml2.getAdapter() != cached && ml2.getHeaderViewsCount() == 1, 10000));
		touch(archiveHeader(ml2), 10, 200, 100);
		assertTrue(Host.settle(a, () -> ShadowAlertDialog.getLatestAlertDialog().isShowing() && "Delete Archived Messages".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()), 5000));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Host.settle(a, () -> ml2.getHeaderViewsCount() == 0, 10000));
		// archive=1 asks the feed for the archived messages; with no message element left, the
		// site dropped them all.
		assertFalse(get(CHAT + "/members/memberDetailsMessagesXML.aspx?" + RONEN + "&membercode=100002&archive=1").contains("<message>"));
	}

	@Test
	public void profilePageOpensGalleryAndChatWithPrivatePictures() throws Exception {
		AtrafMain a = Host.login(AtrafMain.class, "ronen");
		WebView wv = profile(a, "maxim");
		// the page, then the script that hands over its pictures
		String page = profilePage(wv);
		// Once the page has finished, the app's last load is a script that calls setPicData on the
		// bridge.
		assertTrue(shadowOf(wv).getLastLoadedUrl().contains("profilePicDataJS.setPicData"));
		// The shadowed WebView does not run that script, so the registered bridge's setPicData is
		// called by reflection with the page's picData and titleData fields, as the script would
		// call it.
		Object bridge = shadowOf(wv).getJavascriptInterface("profilePicDataJS");
		java.lang.reflect.Method set = bridge.getClass().getDeclaredMethod("setPicData", String.class, String.class);
		set.setAccessible(true);
		set.invoke(bridge, value(page, "picData"), value(page, "titleData"));

		// tap on the third picture: the gallery opens at it with its title, and swipes to the others
		List<String> swipe = hrefs(page, "PhotoSwipe");
		// Six gallery links, one per picture; tapping the third (index 2) must open the pager at
		// index 2.
		assertEquals(6, swipe.size());
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, swipe.get(2)));
		AtrafGallery g = (AtrafGallery) top(a);
		assertEquals(2, g.pager.getCurrentItem());
		assertTrue(g.imgArr[2].endsWith("/100004-3.png"));
		// The title counts from 1: pager index 2 of six shows 3/6, and moving to index 3 updates
		// it to 4/6.
		assertEquals("maxim 3/6", g.titleView.getText().toString());
		g.pager.setCurrentItem(3);
		assertEquals("maxim 4/6", g.titleView.getText().toString());
		a.onBackPressed();

		// the page's messages link opens the chat with maxim
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, hrefs(page, "memberDetailsMessages").get(0)));
		ListView ml = chat(a);
		View chat = a.findViewById(R.id.chatmsgview);
		assertEquals("maxim", ((TextView) chat.findViewById(R.id.nick)).getText().toString());
		assertEquals(Arrays.asList("Nice profile", "Thanks!"), contents(ml));

		// options panel (the first tap asks for the keyboard, which this host never shows; the second opens the panel):
		// both private pictures picked go with the message
		chat.findViewById(R.id.chatOptionButton).performClick();
		chat.findViewById(R.id.chatOptionButton).performClick();
		ViewGroup pics = (ViewGroup) ((ViewGroup) chat.findViewById(R.id.privatePicsHV)).getChildAt(0);
		// Waiting until both thumbnails hold a LayerDrawable means both private pictures have
		// loaded before they are picked.
		assertTrue(Host.settle(a, () -> pics.getChildCount() == 2 && ((ImageView) pics.getChildAt(0)).getDrawable() instanceof LayerDrawable
				&& ((ImageView) pics.getChildAt(1)).getDrawable() instanceof LayerDrawable, 10000));
		// Tapping both thumbnails selects them to go with the next message.
		pics.getChildAt(0).performClick();
		pics.getChildAt(1).performClick();
		((EditText) chat.findViewById(R.id.chatMsgTextView)).setText("Two of me");
		chat.findViewById(R.id.chatSendButton).performClick();
		// picNameSmall on the item is present only once the feed's version of the message has
		// replaced the pending one.
		assertTrue(Host.settle(a, () -> item(ml, "Two of me") != null && item(ml, "Two of me").get("picNameSmall") != null, 10000));
		// (?s) lets . cross line breaks; both picture addresses must sit joined with no separator
		// inside a single picNameSmall element, with attachment type 0.
		assertTrue(get(CHAT + "/members/memberDetailsMessagesXML.aspx?" + RONEN + "&membercode=100004")
				.matches("(?s).*<content>Two of me</content>.*<messageAttachedType>0</messageAttachedType><picNameSmall>http://images.photoshare.example/pics/100001-p1.pnghttp://images.photoshare.example/pics/100001-p2.png</picNameSmall>.*"));

		// tap on the second attached picture: the gallery opens at it
		View sent = rowAt(ml, "Two of me");
		ViewGroup attached = (ViewGroup) sent.findViewById(R.id.attachPicLayout);
		assertEquals("Private Photos", ((TextView) sent.findViewById(R.id.attPicsHeader)).getText().toString());
		assertEquals(2, attached.getChildCount());
		// The second attached thumbnail opens the gallery at index 1, over the message's own
		// pictures rather than the profile's.
		attached.getChildAt(1).performClick();
		AtrafGallery g2 = (AtrafGallery) top(a);
		assertEquals(1, g2.pager.getCurrentItem());
		assertTrue(g2.imgArr[1].endsWith("/100001-p2.png"));
	}

	@Test
	@Config(shadows = PhotosTest.ShadowCameraWithPicture.class)
	public void albumAndCameraPhotosAreSentAsMessages() throws Exception {
		AtrafMain a = Host.login(AtrafMain.class, "ronen");
		// A default CameraInfo faces back, so this registers a back camera at index 0 and a
		// front-facing one at index 1 for the selfie button to use.
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		ShadowCamera.addCameraInfo(1, front);
		// A 40x30 JPEG goes into the media store with orientation 0, and its bytes are served by
		// the shadow content resolver, so the album lists exactly one picture that reads back as
		// these bytes.
		byte[] jpeg = PhotosTest.jpeg(40, 30);
		ContentValues v = new ContentValues();
		v.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
		Uri item = a.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		shadowOf(a.getContentResolver()).registerInputStreamSupplier(item, () -> new ByteArrayInputStream(jpeg));
		messagesRow(a, "dudu").performClick();
		ListView ml = chat(a);
		View chat = a.findViewById(R.id.chatmsgview);
		// Two taps open the options panel, as in the private pictures test.
		chat.findViewById(R.id.chatOptionButton).performClick();
		chat.findViewById(R.id.chatOptionButton).performClick();

		// album: the camera permission is asked first, then the album opens; the pick is previewed and sent
		chat.findViewById(R.id.albumB).performClick();
		assertTrue(Host.settle(a, () -> PhotosTest.album(a) != null && PhotosTest.album(a).getChildCount() == 1, 10000));
		PhotosTest.album(a).performItemClick(PhotosTest.album(a).getChildAt(0), 0, 0);
		assertTrue(Host.settle(a, () -> PhotosTest.preview(a) != null, 10000));
		Host.find(PhotosTest.preview(a), "Upload").performClick();
		// Type 2 is the album picture, headed Mobile Photo further down; attached waits until the
		// feed gives its real picture address.
		assertTrue(Host.settle(a, () -> attached(ml, "2") >= 0, 20000));

		// camera: the capture is sent as a selfie
		chat.findViewById(R.id.selfieB).performClick();
		assertTrue(Host.settle(a, () -> PhotosTest.camera(a) != null, 10000));
		((ViewGroup) PhotosTest.camera(a)).getChildAt(1).performClick();
		assertTrue(Host.settle(a, () -> attached(ml, "1") >= 0, 20000));

		// the site stored both as picture messages (the album's bytes as picked); the chat shows them from its feed
		String feed = get(CHAT + "/members/memberDetailsMessagesXML.aspx?" + RONEN + "&membercode=100002");
		// For each type, the picture address in the list must match the one the feed stores with
		// that type, and each row must show a single attached picture; the header texts are
		// collected in the order album, then selfie.
		List<String> headers = new ArrayList<String>();
		for (String type : new String[] { "2", "1" }) {
			String url = (String) ((Map<?, ?>) ml.getAdapter().getItem(attached(ml, type))).get("picNameSmall");
			assertTrue(feed, feed.contains("<messageAttachedType>" + type + "</messageAttachedType><picNameSmall>" + url + "</picNameSmall>"));
			View row = ml.getAdapter().getView(attached(ml, type), null, ml);
			assertEquals(1, ((ViewGroup) row.findViewById(R.id.attachPicLayout)).getChildCount());
			headers.add(((TextView) row.findViewById(R.id.attPicsHeader)).getText().toString());
		}
		assertEquals(Arrays.asList("Mobile Photo", "Current Selfie"), headers);
		// The album picture must reach the site byte for byte, with no re-encoding.
		assertArrayEquals(jpeg, PhotosTest.get((String) ((Map<?, ?>) ml.getAdapter().getItem(attached(ml, "2"))).get("picNameSmall")));
		// the selfie, taken upright, was read at the screen's density (x3 on xxhdpi), shrunk by 3 and turned by -90 before the upload
		BufferedImage selfie = ImageIO.read(new ByteArrayInputStream(PhotosTest.get((String) ((Map<?, ?>) ml.getAdapter().getItem(attached(ml, "1"))).get("picNameSmall"))));
		assertEquals(Arrays.asList(64, 48), Arrays.asList(selfie.getWidth(), selfie.getHeight()));
	}

	@Test
	public void saveAsksTheSiteOffTheMainThread() throws Exception {
		AtrafMain a = Host.login(AtrafMain.class, "ronen");
		messagesRow(a, "dudu").performClick();
		ListView ml = chat(a);
		List<Thread> asked = new CopyOnWriteArrayList<Thread>();	// the threads that asked the site to save
		// HttpURLConnection consults the default CookieHandler for each request, so this records
		// which thread asked to save; returning an empty map adds no cookies.
		CookieHandler.setDefault(new CookieHandler() {
			public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) {
				if (uri.getPath().endsWith("saveMessage.aspx"))
					asked.add(Thread.currentThread());
				return Map.of();
			}

			public void put(URI uri, Map<String, List<String>> headers) {
			}
		});
		try {
			longPress(ml, "Sure, which day?");
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertTrue(Host.settle(a, () -> "The message was saved".equals(ShadowToast.getTextOfLatestToast()), 5000));
		} finally {
			// Reset in finally so later tests run without this handler even when the wait fails.
			CookieHandler.setDefault(null);
		}
		assertEquals(1, asked.size());
		// The save request must not have run on the main looper's thread.
		assertNotSame(Looper.getMainLooper().getThread(), asked.get(0));
	}

	@Test
	public void pickedPhotoIsSentWhole() throws Exception {
		AtrafMain a = Host.login(AtrafMain.class, "ronen");
		byte[] jpeg = PhotosTest.jpeg(40, 30);
		ContentValues v = new ContentValues();
		v.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
		Uri item = a.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		// the provider's stream has only its first part at hand when read
		shadowOf(a.getContentResolver()).registerInputStreamSupplier(item, () -> new SequenceInputStream(
				new ByteArrayInputStream(jpeg, 0, 100), new ByteArrayInputStream(jpeg, 100, jpeg.length - 100)));
		messagesRow(a, "dudu").performClick();
		ListView ml = chat(a);
		// Hands the picked image straight to the chat's receiver, skipping the album screen.
		a.msgReceiver.pickedPhoto(item);
		assertTrue(Host.settle(a, () -> attached(ml, "2") >= 0, 20000));
		// Bytes equal to the source show that the split stream was read to its end and not only
		// its first 100 bytes.
		assertArrayEquals(jpeg, PhotosTest.get((String) ((Map<?, ?>) ml.getAdapter().getItem(attached(ml, "2"))).get("picNameSmall")));
	}

	@Test
	public void failedPhotoUploadIsTold() throws Exception {
		AtrafMain a = Host.login(AtrafMain.class, "ronen");
		messagesRow(a, "dudu").performClick();
		chat(a);
		// With the site stopped, the upload's connection fails, and that must surface as a toast
		// whose text includes refused.
		Site.stop();
		// The JPEG and a rotation of 270 are passed straight to the top chat view.
		a.msgReceiver.getTopActiveChatView().onManagerDone(PhotosTest.jpeg(40, 30), 270);
		// String.valueOf turns a missing toast text into "null", so contains does not throw while
		// waiting.
		assertTrue(Host.settle(a, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("refused"), 10000));
	}

	@Test
	public void failedSendIsTold() throws Exception {
		AtrafMain a = Host.login(AtrafMain.class, "ronen");
		messagesRow(a, "dudu").performClick();
		chat(a);
		View chat = a.findViewById(R.id.chatmsgview);
		Site.stop();
		((EditText) chat.findViewById(R.id.chatMsgTextView)).setText("Are you there?");
		chat.findViewById(R.id.chatSendButton).performClick();
		assertTrue(Host.settle(a, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("refused"), 10000));
	}

	@Test
	public void aFingerMovingOnHighlightsNoOtherRow() throws Exception {
		AtrafMain a = Host.login(AtrafMain.class, "ronen");
		messagesRow(a, "dudu").performClick();
		ListView ml = chat(a);
		List<View> rows = new ArrayList<View>();
		for (int i = 0; i < ml.getChildCount(); i++)
			if (ml.getChildAt(i).findViewById(R.id.chatMsgTextBox) != null)
				rows.add(ml.getChildAt(i));
		// The last two message rows on screen: the finger goes down on the last one and moves over
		// the one above it.
		View down = rows.get(rows.size() - 1), over = rows.get(rows.size() - 2);
		long t = SystemClock.uptimeMillis();
		// y is 5 pixels below each row's top, which is given in the list's own coordinates, the
		// same ones the event uses.
		ml.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, down.getTop() + 5, 0));
		ml.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, 20, over.getTop() + 5, 0));
		Host.idle(a, 200);
		// Fails only if the passed-over row took a ColorDrawable of exactly that colour; any other
		// background passes.
		assertFalse(over.getBackground() instanceof ColorDrawable && ((ColorDrawable) over.getBackground()).getColor() == 0xaaaeaeae);
	}

	// --- helpers (private to this test) ---

	/** Plays the profile modal's page loads as the WebView would (the blank marker page, then the profile) and gives the profile page. */
	private static String profilePage(WebView wv) throws Exception {
		shadowOf(wv).getWebViewClient().onPageFinished(wv, "data:text/html,<body id='clearWV'>");
		// The page text is fetched straight from the site so the test can parse its links and
		// hidden fields, which the shadowed WebView never renders.
		String url = shadowOf(wv).getLastLoadedUrl(), page = get(url);
		shadowOf(wv).getWebViewClient().onPageFinished(wv, url);
		return page;
	}

	/** Taps the member on Near me; gives the profile modal's WebView. */
	private static WebView profile(AtrafMain a, String nick) throws Exception {
		// The first child of the content area is the Near me grid, searched by the member's nick.
		ViewGroup carpet = (ViewGroup) ((ViewGroup) a.findViewById(R.id.contentViews)).getChildAt(0);
		assertTrue(Host.settle(a, () -> cellOf(carpet, nick) != null, 10000));
		cellOf(carpet, nick).performClick();
		Host.idle(a, 300);
		return (WebView) top(a).findViewById(R.id.modalWebViewContent);
	}

	/** Taps the member on Near me and the messages link of the profile page; gives the chat. */
	private static View chatFromProfile(AtrafMain a, String nick) throws Exception {
		WebView wv = profile(a, nick);
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, hrefs(profilePage(wv), "memberDetailsMessages").get(0)));
		// Fails unless the tap pushed a chat on top of the profile.
		assertEquals(R.id.chatmsgview, top(a).getId());
		return top(a);
	}

	/** Opens the Messages tab and gives the visible row of the member's conversation. */
	private static View messagesRow(AtrafMain a, String nick) throws Exception {
		// The Messages tab is tapped only when the content area does not already hold its list.
		if (!(((ViewGroup) a.findViewById(R.id.contentViews)).getChildAt(0) instanceof AtrafListView2))
			a.findViewById(R.drawable.messages).performClick();
		// A one-element array lets the lambda hand out the row it found.
		View[] row = new View[1];
		assertTrue(Host.settle(a, () -> {
			View l = ((ViewGroup) a.findViewById(R.id.contentViews)).getChildAt(0);
			if (l instanceof ListView)
				for (int i = 0; i < ((ListView) l).getChildCount(); i++)
					if (Host.texts(((ListView) l).getChildAt(i)).contains(nick))
						return (row[0] = ((ListView) l).getChildAt(i)) != null;
			return false;
		}, 20000));
		return row[0];
	}

	/** The open chat's message list once its messages are loaded. */
	private static ListView chat(AtrafMain a) {
		ListView[] ml = new ListView[1];
		try {
			// Retried until the list exists, has an adapter and holds at least one map item; a
			// list with headers only counts as not loaded.
			assertTrue(Host.settle(a, () -> (ml[0] = (ListView) a.findViewById(R.id.messageList)) != null && ml[0].getAdapter() != null && !contents(ml[0]).isEmpty(), 10000));
		} catch (Exception e) {
			// Turns the checked exception from Host.settle into an assertion failure.
			throw new AssertionError(e);
		}
		return ml[0];
	}

	private static List<String> contents(ListView ml) {
		List<String> out = new ArrayList<String>();
		// Only map items count, so headers are skipped; a missing adapter ends the loop and gives
		// an empty list.
		for (int i = 0; ml.getAdapter() != null && i < ml.getAdapter().getCount(); i++)
			if (ml.getAdapter().getItem(i) instanceof Map)
				out.add((String) ((Map<?, ?>) ml.getAdapter().getItem(i)).get("content"));
		return out;
	}

	private static String last(ListView ml) {
		List<String> c = contents(ml);
		// Assumes at least one message; an empty list throws IndexOutOfBoundsException.
		return c.get(c.size() - 1);
	}

	private static Map<?, ?> item(ListView ml, String content) {
		for (int i = 0; i < ml.getAdapter().getCount(); i++)
			if (ml.getAdapter().getItem(i) instanceof Map && content.equals(((Map<?, ?>) ml.getAdapter().getItem(i)).get("content")))
				return (Map<?, ?>) ml.getAdapter().getItem(i);
		return null;
	}

	private static int position(ListView ml, String content) {
		for (int i = 0; i < ml.getAdapter().getCount(); i++)
			if (ml.getAdapter().getItem(i) == item(ml, content))
				return i;
		throw new AssertionError("no message " + content + " in " + contents(ml));
	}

	/** The position of the last message with the attached type once the site's feed gave its picture (no longer "loading"); -1 if none. */
	private static int attached(ListView ml, String type) {
		int p = -1;
		for (int i = 0; i < ml.getAdapter().getCount(); i++)
			if (ml.getAdapter().getItem(i) instanceof Map && type.equals(((Map<?, ?>) ml.getAdapter().getItem(i)).get("messageAttachedType")))
				p = i;
		// For example, type 2 at positions 3 and 7 gives 7, unless position 7's picNameSmall still
		// contains loading, which gives -1 even though 3 was complete.
		return p < 0 || ((Map<?, ?>) ml.getAdapter().getItem(p)).get("picNameSmall").toString().contains("loading") ? -1 : p;
	}

	/** The row the list shows for the message, as it draws it. */
	private static View rowAt(ListView ml, String content) {
		// Builds a fresh row through the adapter instead of reading an on-screen child, so it also
		// works for rows scrolled out of sight.
		return ml.getAdapter().getView(position(ml, content), null, ml);
	}

	private static void longPress(ListView ml, String content) {
		int p = position(ml, content);
		// Calls the list's long-click listener directly, with id 0 and a freshly built row.
		ml.getOnItemLongClickListener().onItemLongClick(ml, rowAt(ml, content), p, 0);
	}

	private static View archiveHeader(ListView ml) {
		// The header is position 0 of the wrapped adapter, and it must be a lone TextView with
		// that label.
		assertEquals(1, ml.getHeaderViewsCount());
		View h = ml.getAdapter().getView(0, null, ml);
		assertEquals("Load Archived Messages", ((TextView) h).getText().toString());
		return h;
	}

	/** A finger down at x0 and up at x1 after ms. */
	private static void touch(View v, float x0, float x1, long ms) {
		long t = SystemClock.uptimeMillis();
		// y stays at 10 for both events and only x changes, so equal x values give a tap and a
		// large difference gives a horizontal swipe.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, x1, 10, 0));
	}

	private static View top(AtrafMain a) {
		ViewGroup root = (ViewGroup) a.findViewById(android.R.id.content);
		// The last child of the content frame is the screen pushed most recently.
		return root.getChildAt(root.getChildCount() - 1);
	}

	private static View cellOf(ViewGroup list, String nick) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (Host.texts(list.getChildAt(i)).contains(nick))
				return list.getChildAt(i);
		return null;
	}

	private static String unescape(String s) {
		// &amp; is replaced last so that an escaped &amp;lt; comes out as &lt; and not as <.
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
	}

	private static String value(String page, String id) {
		// Expects id directly before value inside the tag; a page written in any other order fails
		// the assertion, with the id as its message.
		Matcher m = Pattern.compile("id=\"" + id + "\" value=\"([^\"]*)\"").matcher(page);
		assertTrue(id, m.find());
		return unescape(m.group(1));
	}

	private static List<String> hrefs(String page, String part) {
		List<String> out = new ArrayList<String>();
		// Each href containing part is unescaped and kept in page order.
		Matcher m = Pattern.compile("href=\"([^\"]*)\"").matcher(page);
		while (m.find())
			if (m.group(1).contains(part))
				out.add(unescape(m.group(1)));
		return out;
	}

	private static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	private static String post(String url, String form) throws Exception {
		// setDoOutput turns the request into a POST; the body is written and closed before the
		// response is read.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes("UTF-8"));
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}
}
