/*
 * Robolectric tests of push handling. Each push is a GCM RECEIVE or REGISTRATION intent, and push
 * or run executes the app's GCMIntentService on the test thread, so its effects can be checked
 * right after the call. Foreground and background are set through the host Instrumentation's
 * pause, new-intent and resume calls, as the system does. The checks read notifications, the
 * on-screen badge, alert and chat text, stored preferences, and the test site's feeds. tearDown
 * clears the process-wide CookieHandler that the registration test installs.
 */
package com.ixranix.android.atraf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.CookieHandler;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Push registration, message and new-member pushes in the background and in front, the sound setting. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * CHAT is the chat host's base address. RONEN is the a/b query pair of the member most tests
	 * log in as, used when a test calls the site directly.
	 */
	static final String CHAT = "http://mobile.chatsite.example", RONEN = "a=A7F3C901&b=100001";

	@After
	public void tearDown() {
		// The default CookieHandler is JVM-wide, so clearing it keeps the recorder below from
		// seeing requests made by later tests.
		CookieHandler.setDefault(null);
	}

	@Test
	public void registrationIdIsSentAtLogIn() throws Exception {
		List<URI> requests = new CopyOnWriteArrayList<URI>();
		// Java's URL connections ask the default CookieHandler before each request. This handler
		// records every URI the app fetches, returns no cookies and stores none.
		CookieHandler.setDefault(new CookieHandler() {
			public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) {
				requests.add(uri);
				return Map.of();
			}

			public void put(URI uri, Map<String, List<String>> headers) {
			}
		});
		AtrafMain a = Host.login(AtrafMain.class, "ronen");
		String id = GCMRegistrar.getRegistrationId(a);
		assertTrue(id.length() > 0);
		// The log-in request must carry the registration id in its phoneTalken query value.
		assertTrue(requests.stream().anyMatch(u -> u.getPath().endsWith("checkLogin.aspx") && u.getQuery().contains("phoneTalken=" + id)));
		// the registration the registrar handed to the service keeps the same id for later log-ins
		Intent registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTRATION", registration.getAction());
		// Running the REGISTRATION intent makes the service store the same id under gphoneTalken
		// in atrafdt.
		run(registration);
		assertEquals(id, a.getSharedPreferences("atrafdt", Context.MODE_PRIVATE).getString("gphoneTalken", ""));
	}

	@Test
	public void messagePushInBackgroundNotifiesAndOpensMessages() throws Exception {
		AtrafMain a = Host.login(AtrafMain.class, "ronen");
		// Pausing makes the app count as in the background, so the push becomes a notification
		// instead of an in-app update.
		host().callActivityOnPause(a);
		push("title", "dudu sent you a message");
		Notification n = notifications().getNotification(0);
		assertNotNull(n);
		// Sound is checked on both the notification's defaults flags and its channel, since from
		// Android 8 on a channel carries its own sound.
		assertTrue((n.defaults & Notification.DEFAULT_SOUND) != 0);
		assertNotNull(manager().getNotificationChannel(n.getChannelId()).getSound());
		// The content intent starts AtrafMain. The test then delivers it through onNewIntent and
		// resumes, as the system does for an activity that is already running.
		n.contentIntent.send();
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AtrafMain.class.getName(), open.getComponent().getClassName());
		host().callActivityOnNewIntent(a, open);
		host().callActivityOnResume(a);
		assertTrue(Host.settle(a, () -> content(a) instanceof AtrafListView2
				&& "messages".equals(((AtrafListView2) content(a)).getParams_2().get("screenName")), 10000));
		// Opening the messages screen cancels notification 0.
		assertNull(notifications().getNotification(0));

		// resume re-attaches the list 1 s later, which reloads page 1; the site answers that reload only after the
		// next-page load that page 1's last row asked for has started: still each conversation is listed once
		ListView l = (ListView) content(a);
		// Five rows are the first page of conversations; the next page is asked for when its last
		// row is shown.
		assertTrue(Host.settle(a, () -> l.getAdapter() != null && l.getAdapter().getCount() == 5, 10000));
		PausedExecutorService site = new PausedExecutorService();
		// The paused executor holds every AsyncTask started in the next 1.5 s, so both the page-1
		// reload and the next-page load start before either finishes. runAll then runs them in
		// start order.
		ShadowPausedAsyncTask.overrideExecutor(site);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		// Clearing the override lets later tasks run normally.
		ShadowPausedAsyncTask.overrideExecutor(null);
		site.runAll();
		Host.idle(a, 3000);
		List<String> names = ListsTest.rows(l, R.id.msgName);
		assertEquals(names.toString(), 7, names.size());
		// Seven names, all different: a conversation listed twice by the two loads would make the
		// set smaller than the list.
		assertEquals(names.toString(), 7, new HashSet<String>(names).size());
	}

	@Test
	public void messagePushInFrontUpdatesBadgeAndReloadsOpenChat() throws Exception {
		AtrafMain a = Host.login(AtrafMain.class, "ronen");
		// The site returns the unread count as plain text, and the badge shows it, or nothing when
		// it is 0.
		int unread = Integer.parseInt(get(CHAT + "/messages/getNewMessagesNumber.aspx?" + RONEN).trim());
		assertTrue(Host.settle(a, () -> badge(a).equals(unread > 0 ? "" + unread : ""), 10000));
		get(CHAT + "/messages/sendMessage.aspx?a=E40B7715&b=100005&membercode=100001&messageText=Party+moved+to+Saturday");
		push("title", "omer sent you a message");
		assertTrue(Host.settle(a, () -> badge(a).equals("" + (unread + 1)), 10000));
		assertTrue(shadowOf(AtrafMain.soundPool).wasResourcePlayed(R.raw.classicmessagealert));

		// a chat with maxim opened from the messages feed reloads on a push from maxim
		Matcher m = Pattern.compile("<urlXMLmessage><!\\[CDATA\\[([^\\]]*membercode=100004[^\\]]*)\\]\\]>").matcher(get(CHAT + "/iphone/messagesXML.aspx?" + RONEN + "&gmt=0&page=1")
				+ get(CHAT + "/iphone/messagesXML.aspx?" + RONEN + "&gmt=0&page=2"));
		assertTrue(m.find());
		AtrafChatView chat = new AtrafChatView(a, m.group(1));
		chat.show();
		assertTrue(Host.settle(a, () -> Host.texts(a.getWindow().getDecorView()).contains("Nice profile"), 10000));
		// the chat's own 30-second poll is stopped, so only the push can reload it
		Field poll = AtrafChatView.class.getDeclaredField("checkNewMessageTimer");
		// checkNewMessageTimer is private, so reflection is used to reach and cancel it.
		poll.setAccessible(true);
		((Timer) poll.get(chat)).cancel();
		get(CHAT + "/messages/sendMessage.aspx?a=D3FA6604&b=100004&membercode=100001&messageText=" + URLEncoder.encode("Coffee at the port?", "UTF-8"));
		push("title", "maxim sent you a message");
		// The new text can appear only through the reload the push triggers.
		assertTrue(Host.settle(a, () -> Host.texts(a.getWindow().getDecorView()).contains("Coffee at the port?"), 10000));
	}

	@Test
	public void newMemberPushShowsAlertWhoseShowOpensProfile() throws Exception {
		AtrafMain a = Host.login(AtrafMain.class, "ronen");
		String profile = "http://www.dating-site.example/members/memberDetails.aspx?" + RONEN + "&membercode=100010";
		push("pushType", "newJoinedMember", "msg", "itay joined near you", "pushMessageUrl", profile);
		AtrafTopBarAlert bar = (AtrafTopBarAlert) a.findViewById(R.id.topbaralert);
		// In front, the push shows the top-bar alert with its text and a Show button instead of a
		// notification.
		assertTrue(Host.settle(a, () -> bar.getVisibility() == View.VISIBLE && Host.texts(bar).contains("itay joined near you"), 5000));
		assertTrue(Host.texts(bar).contains("Show"));
		bar.button.performClick();
		assertEquals(profile, profilePageLoaded(a));

		// in the background the same push is notification 1, and tapping it opens the profile
		a.onBackPressed();
		assertTrue(Host.settle(a, () -> a.findViewById(R.id.modalWebViewContent) == null, 5000));
		host().callActivityOnPause(a);
		push("pushType", "newJoinedMember", "msg", "itay joined near you", "pushMessageUrl", profile);
		// This push type uses notification id 1, while the message pushes above use 0. Tapping it
		// opens the profile and cancels it.
		Notification n = notifications().getNotification(1);
		assertNotNull(n);
		n.contentIntent.send();
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		host().callActivityOnNewIntent(a, open);
		host().callActivityOnResume(a);
		assertEquals(profile, profilePageLoaded(a));
		assertNull(notifications().getNotification(1));
	}

	@Test
	public void screenMadeAgainAsOnARotationLeavesTheOldOneDeaf() throws Exception {
		AtrafMain a = Host.login(AtrafMain.class, "ronen");
		AtrafTopBarAlert old = (AtrafTopBarAlert) a.findViewById(R.id.topbaralert);
		// recreate builds a new activity from the same controller, as a rotation does.
		AtrafMain b = (AtrafMain) Host.last.recreate().get();
		assertTrue(Host.settle(b, () -> LoginTest.nearMeOf(b, "ronen"), 20000));
		push("pushType", "newJoinedMember", "msg", "itay joined near you", "pushMessageUrl", "");
		AtrafTopBarAlert bar = (AtrafTopBarAlert) b.findViewById(R.id.topbaralert);
		assertTrue(Host.settle(b, () -> Host.texts(bar).contains("itay joined near you"), 5000));
		// Only the new activity's top bar may show the alert; the old one, still held here, must
		// not receive it.
		assertFalse(Host.texts(old).contains("itay joined near you"));
	}

	@Test
	public void soundToggleOffGivesSilentNotification() throws Exception {
		AtrafMain a = Host.login(AtrafMain.class, "ronen");
		a.findViewById(R.id.menuButton).performClick();
		ListView drawer = (ListView) a.findViewById(R.id.left_drawer);
		// The drawer's profile row is found by its tab label from atst, even when it is below the
		// fold.
		assertTrue(Host.settle(a, () -> drawer.getAdapter() != null && row(drawer, a.atst.get("tabs:profile")) > 0, 5000));
		int row = row(drawer, a.atst.get("tabs:profile"));
		// The row view is built fresh for performItemClick because the row may not be laid out.
		drawer.performItemClick(drawer.getAdapter().getView(row, null, drawer), row, drawer.getItemIdAtPosition(row));
		assertTrue(Host.settle(a, () -> a.findViewById(R.id.soundAlertToggleButton) != null, 5000));
		// One tap turns the sound setting off. The later notification must then carry no default
		// sound and its channel no sound.
		a.findViewById(R.id.soundAlertToggleButton).performClick();
		host().callActivityOnPause(a);
		push("title", "dudu sent you a message");
		Notification n = notifications().getNotification(0);
		assertNotNull(n);
		assertEquals(0, n.defaults & Notification.DEFAULT_SOUND);
		assertNull(manager().getNotificationChannel(n.getChannelId()).getSound());
	}

	@Test
	public void girlsPushOpensGirlsApp() throws Exception {
		AtrafMain.isForeground = false;	// no activity of the app is shown here (the flag outlives earlier tests)
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "noa sent you a message");
		// The other app's service is run directly by class, since no activity or broadcast of that
		// app is involved.
		run(push, com.ixranix.android.atrafgirls.GCMIntentService.class);
		Intent open = shadowOf(notifications().getNotification(0).contentIntent).getSavedIntent();
		assertEquals(com.ixranix.android.atrafgirls.AtrafGirlsMain.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("pushMessage", false));
		// Its registration is stored in gatrafdt, apart from atrafdt, which the main app uses.
		run(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "girls-id"), com.ixranix.android.atrafgirls.GCMIntentService.class);
		assertEquals("girls-id", RuntimeEnvironment.getApplication().getSharedPreferences("gatrafdt", Context.MODE_PRIVATE).getString("gphoneTalken", ""));
	}

	// --- private helpers ---

	/** What the host does with a push: the GCM receiver in the manifest gets the RECEIVE broadcast and starts the app's service, which handles it. */
	static void push(String... extras) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		// Extras must come as name, value pairs.
		for (int i = 0; i < extras.length; i += 2)
			push.putExtra(extras[i], extras[i + 1]);
		// Idling the main looper lets the manifest's receiver take the broadcast and start the
		// service.
		app.sendBroadcast(push);
		shadowOf(Looper.getMainLooper()).idle();
		Intent started;
		// The loop has no body and skips other queued started services, such as a registration,
		// until it reaches the one carrying the RECEIVE action.
		while (!(started = shadowOf(app).getNextStartedService()).getAction().equals(push.getAction()))
			;
		run(started);
	}

	static void run(Intent intent) throws Exception {
		// The service class comes from the intent's component, and asSubclass throws unless it
		// extends GCMIntentService.
		run(intent, Class.forName(intent.getComponent().getClassName()).asSubclass(GCMIntentService.class));
	}

	/** The service as the host runs it: created, then its worker hands the intent to onHandleIntent (here on the test thread). */
	static void run(Intent intent, Class<? extends GCMIntentService> cls) throws Exception {
		ServiceController<? extends GCMIntentService> c = Robolectric.buildService(cls, intent).create();
		// onHandleIntent is declared protected in GCMBaseIntentService, so it is reached by
		// reflection and run on the test thread instead of the service's worker.
		Method handle = GCMBaseIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
		handle.setAccessible(true);
		handle.invoke(c.get(), intent);
		// Destroying the service after each intent means every push gets a newly created service.
		c.destroy();
	}

	/** The host's instrumentation: moves the activity through pause, new intent and resume as the system does. */
	static Instrumentation host() {
		// The Instrumentation of the current ActivityThread is the one that moves activities
		// through their lifecycle.
		return ActivityThread.currentActivityThread().getInstrumentation();
	}

	static NotificationManager manager() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	static org.robolectric.shadows.ShadowNotificationManager notifications() {
		return shadowOf(manager());
	}

	static View content(AtrafMain a) {
		ViewGroup content = (ViewGroup) a.findViewById(R.id.contentViews);
		// Returns null before the main layout exists, such as on the login screen.
		return content == null ? null : content.getChildAt(0);
	}

	/** The position of the list's row showing text, also below the fold (where a user scrolls to it). */
	static int row(ListView list, String text) {
		// Each row view is built fresh by position, so rows not on screen are found too; -1 when
		// no row shows the text.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (Host.texts(list.getAdapter().getView(i, null, list)).contains(text))
				return i;
		return -1;
	}

	static String badge(AtrafMain a) {
		// The text of the unread-messages badge, empty when it shows no count.
		return ((TextView) a.findViewById(R.id.numMsgAlert)).getText().toString();
	}

	/** The profile modal's page: its blank marker page is finished as a WebView would, then the URL it loads. */
	static String profilePageLoaded(AtrafMain a) throws Exception {
		assertTrue(Host.settle(a, () -> a.findViewById(R.id.modalWebViewContent) != null
				&& shadowOf((WebView) a.findViewById(R.id.modalWebViewContent)).getLastLoadData() != null, 20000));
		WebView web = (WebView) a.findViewById(R.id.modalWebViewContent);
		// Playing onPageFinished for the marker address is what makes the modal load the real
		// page, whose address is then returned.
		shadowOf(web).getWebViewClient().onPageFinished(web, "data:text/html,<body id='clearWV'>");
		return shadowOf(web).getLastLoadedUrl();
	}

	static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			// The response body is decoded as UTF-8.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
