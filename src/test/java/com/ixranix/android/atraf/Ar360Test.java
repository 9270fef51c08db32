package com.ixranix.android.atraf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evvivo.architect.ArchitectView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The AR 360 button by show360Flag, the AR world's data, tap → profile, long press → removed. */
@RunWith(RobolectricTestRunner.class)
public class Ar360Test {
	@Test
	public void flagMinusOneShowsTheSoonImage() throws Exception {
		AtrafMain a = Host.login(AtrafMain.class, "gilad");
		tapArButton(a);
		FrameLayout top = (FrameLayout) a.getTopViewObject();
		assertEquals(1, top.getChildCount());
		assertEquals(R.drawable.soon360_en, shadowOf(((ImageView) top.getChildAt(0)).getDrawable()).getCreatedFromResId());
		// another tab hides the button
		a.findViewById(R.drawable.tracks).performClick();
		assertEquals(View.GONE, a.findViewById(R.id.ar_button).getVisibility());
	}

	@Test
	public void flagZeroShowsInfoAndConfirmOpensTheArView() throws Exception {
		AtrafMain a = Host.login(AtrafMain.class, "dudu");
		tapArButton(a);
		FrameLayout top = (FrameLayout) a.getTopViewObject();
		assertEquals(R.drawable.info360, shadowOf(((ImageView) top.getChildAt(0)).getDrawable()).getCreatedFromResId());
		ImageView confirm = (ImageView) top.getChildAt(1);
		assertEquals(R.drawable.confirmb360, shadowOf(confirm.getDrawable()).getCreatedFromResId());
		confirm.performClick();
		assertTrue(Host.settle(a, () -> a.getTopViewObject() instanceof AtrafAR360View, 5000));
		assertEquals(2, ((ViewGroup) a.mainView.getParent()).getChildCount());
	}

	@Test
	public void arViewGetsValidMembersTapOpensProfileLongPressRemoves() throws Exception {
		AtrafMain a = Host.login(AtrafMain.class, "ronen");
		tapArButton(a);
		assertNull(a.getTopViewObject());
		assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CAMERA));
		assertTrue(Host.settle(a, () -> a.getTopViewObject() instanceof AtrafAR360View && ((AtrafAR360View) a.getTopViewObject()).jsonData != null, 20000));
		AtrafAR360View ar = (AtrafAR360View) a.getTopViewObject();
		ArchitectView world = ar.findViewById(R.id.architectView);

		// the site's 360 feed within 50 km: shai has no position, so all but shai
		String load = world.getCalledJavascript().stream().filter(s -> s.startsWith("World.loadData(")).findFirst().get();
		JSONArray items = new JSONArray(load.substring("World.loadData(".length(), load.length() - 1));
		List<String> codes = new ArrayList<String>();
		for (int i = 0; i < items.length(); i++)
			codes.add(items.getJSONObject(i).getString("membercode"));
		assertEquals(new HashSet<String>(Arrays.asList("100002", "100003", "100004", "100005", "100006", "100007", "100008")), new HashSet<String>(codes));
		assertEquals(7, codes.size());

		// a tap on item 2 opens that member's profile
		touch(ar, 0);
		world.openUrl("architectsdk://openMemberProfile?index=2");
		assertEquals(codes.get(2), profileShown(a));
		a.closeModalView(null);

		// a long press on item 2 removes it from the world and the list: a tap on item 2 then opens the next member's
		touch(ar, 1500);
		world.openUrl("architectsdk://openMemberProfile?index=2");
		Host.idle(a, 300);
		assertTrue(a.getTopViewObject() == ar);
		assertTrue(world.getCalledJavascript().contains("World.deleteItem(2);"));
		touch(ar, 0);
		world.openUrl("architectsdk://openMemberProfile?index=2");
		assertEquals(codes.get(3), profileShown(a));
	}

	// the 360 button shows on Near me, where log-in lands, and a tap on it starts AR 360
	static void tapArButton(AtrafMain a) throws Exception {
		View button = a.findViewById(R.id.ar_button);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
	}

	// a finger on the AR view's action layer for holdMs, then lifted
	static void touch(AtrafAR360View ar, long holdMs) throws Exception {
		View layer = ar.findViewById(R.id.action_layer);
		long t = SystemClock.uptimeMillis();
		layer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		Host.idle((AtrafMain) ar.getContext(), holdMs);
		layer.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
	}

	// the membercode of the profile the modal on top loads (the modal first shows a blank marker page, then the profile)
	static String profileShown(AtrafMain a) throws Exception {
		assertTrue(Host.settle(a, () -> a.getTopViewObject() instanceof ViewGroup && ((View) a.getTopViewObject()).findViewById(R.id.modalWebViewContent) != null, 5000));
		WebView w = ((View) a.getTopViewObject()).findViewById(R.id.modalWebViewContent);
		assertTrue(Host.settle(a, () -> shadowOf(w).getLastLoadData() != null, 5000));
		shadowOf(w).getWebViewClient().onPageFinished(w, "data:text/html," + shadowOf(w).getLastLoadData().data);
		String url = shadowOf(w).getLastLoadedUrl();
		return url.replaceAll(".*membercode=", "");
	}
}
