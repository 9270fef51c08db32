/*
 * Robolectric tests of adding a profile picture. Each test opens the photos page through
 * openProfilePhotos and follows its add-picture link to get a dialog, then takes either the album
 * path or the camera path. The upload is confirmed against the test site: the profile feed's
 * picture counter and the images listed on its photos page. Two image sources give real bytes: a
 * Camera shadow, set through @Config, returns a JPEG, and a content-resolver stream supplier
 * serves the album row. AtrafPhotoManager serves as both preview and camera view, and preview and
 * camera tell the two apart by whether its camera field is null.
 */
package com.ixranix.android.atraf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

/** The photos page, its add link's camera/album chooser or limit message, album and camera uploads. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhotosTest.ShadowCameraWithPicture.class)
public class PhotosTest {

	@Test
	public void addLinkOnPhotosPageOffersCameraAndAlbum() throws Exception {
		AtrafMain a = Host.login(AtrafMain.class, "ronen");
		AlertDialog d = addNewPicture(a);
		// The chooser's rows read in this order, camera first and album second, so clickOnItem(0)
		// and clickOnItem(1) below rely on it.
		assertEquals(Arrays.asList("Take a selfie", "Choose from album"), rows(d));
	}

	@Test
	public void memberAtLimitGetsOnlyTheLimitMessage() throws Exception {
		AtrafMain a = Host.login(AtrafMain.class, "maxim");
		AlertDialog d = addNewPicture(a);
		assertTrue(Host.texts(d.getWindow().getDecorView()).contains("You can upload up to 6 pictures"));
		// A member already at the limit gets only a message dialog, which has no list view.
		assertNull(d.getListView());
	}

	@Test
	public void albumPickIsPreviewedConfirmedAndUploaded() throws Exception {
		AtrafMain a = Host.login(AtrafMain.class, "gilad");
		int before = counterPics(a);
		// The picture is 40 by 30, and the preview's drawable width of 40 below shows it is
		// decoded at its pixel size.
		byte[] jpeg = jpeg(40, 30);
		ContentValues v = new ContentValues();
		v.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, "beach.jpg");
		v.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
		v.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
		v.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
		// The inserted MediaStore row is what the album grid lists as its single cell.
		Uri item = a.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		// The row has no file behind it: its bytes come through the host's resolver, in pieces and with none
		// told as waiting ahead, as a provider's pipe gives them.
		shadowOf(a.getContentResolver()).registerInputStreamSupplier(item, () -> new ByteArrayInputStream(jpeg) {
			// Reporting nothing available and handing back at most 1024 bytes per read means only
			// a reader that loops to end of stream gets the whole file.
			public int available() {
				return 0;
			}

			public synchronized int read(byte[] b, int off, int len) {
				return super.read(b, off, Math.min(len, 1024));
			}
		});

		// Item 1 is the album choice; the grid must show exactly the one inserted image.
		shadowOf(addNewPicture(a)).clickOnItem(1);
		assertTrue(Host.settle(a, () -> album(a) != null && album(a).getChildCount() == 1, 10000));
		GridView grid = album(a);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertTrue(Host.settle(a, () -> preview(a) != null, 10000));
		assertEquals(40, ((ImageView) ((ViewGroup) preview(a)).getChildAt(0)).getDrawable().getIntrinsicWidth());
		// The preview's back returns to the album.
		((ViewGroup) ((ViewGroup) preview(a)).getChildAt(1)).getChildAt(0).performClick();
		// The grid stays on screen under the preview, so the same cell can be tapped again without
		// reopening the album.
		assertNull(preview(a));
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertTrue(Host.settle(a, () -> preview(a) != null, 10000));
		// Upload removes both the preview and the album at once, before the upload has finished.
		Host.find(preview(a), "Upload").performClick();
		assertNull(preview(a));
		assertNull(album(a));

		// The counter must rise by one. The last picture on the photos page must then equal the
		// sent bytes exactly, so the album path uploads the file unchanged.
		assertTrue(Host.settle(a, () -> counterPics(a) == before + 1, 20000));
		List<String> pics = pictures(a);
		assertArrayEquals(jpeg, get(pics.get(pics.size() - 1)));
	}

	@Test
	public void cameraCaptureIsUploaded() throws Exception {
		AtrafMain a = Host.login(AtrafMain.class, "ronen");
		int before = counterPics(a);
		shadowOf(addNewPicture(a)).clickOnItem(0);
		assertTrue(Host.settle(a, () -> camera(a) != null, 10000));
		// The camera is taken before the shutter tap because the view, and with it the field, is
		// gone afterwards.
		Camera cam = ((AtrafPhotoManager) camera(a)).camera;
		((ViewGroup) camera(a)).getChildAt(1).performClick();
		assertNull(camera(a));
		assertTrue(shadowOf(cam).isReleased());

		assertTrue(Host.settle(a, () -> counterPics(a) == before + 1, 20000));
		List<String> pics = pictures(a);
		// The shadow hands over a 48 by 64 JPEG, and the upload is decoded here to check its size
		// after scaling and turning.
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(get(pics.get(pics.size() - 1))));
		// Taken upright (orientation 0): read at the screen's density (x3 on xxhdpi), shrunk by 3 and turned by -90 before the upload.
		assertEquals(Arrays.asList(64, 48), Arrays.asList(img.getWidth(), img.getHeight()));
	}

	@Test
	public void failedUploadClosesItsProgressDialog() throws Exception {
		AtrafMain a = Host.login(AtrafMain.class, "ronen");
		shadowOf(addNewPicture(a)).clickOnItem(0);
		assertTrue(Host.settle(a, () -> camera(a) != null, 10000));
		// Stopping the site makes the upload fail. The finally block restarts it so later tests in
		// the same run can still reach the site.
		Site.stop();
		try {
			((ViewGroup) camera(a)).getChildAt(1).performClick();
			// Passes only once the latest dialog is a ProgressDialog that is no longer showing,
			// i.e. the failure closed it.
			assertTrue(Host.settle(a, () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing(), 20000));
		} finally {
			Site.start();
		}
	}

	// --- helpers (this class only) ---

	/** The host's camera that gives a real JPEG (Robolectric's gives none). */
	@Implements(Camera.class)
	public static class ShadowCameraWithPicture extends ShadowCamera {
		/**
		 * The Camera this shadow serves, handed back to the callback as the platform's own camera
		 * would be.
		 */
		@RealObject
		Camera real;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			// Only the JPEG callback is served, with a 48 wide by 64 high picture; shutter and raw
			// callbacks are ignored.
			if (jpeg != null)
				jpeg.onPictureTaken(PhotosTest.jpeg(48, 64), real);
		}
	}

	/** Opens the photos page (as the drawer's photos row does) and follows its add-picture link; returns the dialog it brings. */
	static AlertDialog addNewPicture(AtrafMain a) throws Exception {
		// openProfilePhotos(null) returns an object whose view holds the modal WebView, and that
		// WebView must have loaded the editPictures page.
		WebView wv = (WebView) a.openProfilePhotos(null).view.findViewById(R.id.modalWebViewContent);
		String page = shadowOf(wv).getLastLoadedUrl();
		assertTrue(page, page.contains("editPictures.aspx"));
		// The page is fetched straight from the site because the shadow WebView holds only its
		// address. The first href containing addNewPicture is taken, &amp; is decoded, and the
		// client must claim it.
		Matcher m = Pattern.compile("href=\"([^\"]*addNewPicture[^\"]*)\"").matcher(fetch(page));
		assertTrue(m.find());
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, m.group(1).replace("&amp;", "&")));
		assertTrue(Host.settle(a, () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static List<String> rows(AlertDialog d) {
		// Each row view is built fresh from the adapter, so rows the dialog has not laid out are
		// read too.
		List<String> out = new ArrayList<String>();
		ListAdapter ad = d.getListView().getAdapter();
		for (int i = 0; i < ad.getCount(); i++)
			out.addAll(Host.texts(ad.getView(i, null, d.getListView())));
		return out;
	}

	static GridView album(AtrafMain a) {
		View v = top(a, AtrafPhotoAlbum.class);
		return v == null ? null : (GridView) v.findViewById(R.id.albumview);
	}

	static View preview(AtrafMain a) {
		View v = top(a, AtrafPhotoManager.class);
		// Returns the manager only in preview mode, which is when it has no camera.
		return v != null && ((AtrafPhotoManager) v).camera == null ? v : null;
	}

	static View camera(AtrafMain a) {
		View v = top(a, AtrafPhotoManager.class);
		return v != null && ((AtrafPhotoManager) v).camera != null ? v : null;
	}

	/** A view of the class laid over the activity's content. */
	static View top(AtrafMain a, Class<?> cls) {
		// The scan runs from the last child, drawn on top, down to the first, so the newest
		// overlay wins. The class must match exactly, since getClass is compared with ==.
		ViewGroup content = (ViewGroup) a.findViewById(android.R.id.content);
		for (int i = content.getChildCount() - 1; i >= 0; i--)
			if (content.getChildAt(i).getClass() == cls)
				return content.getChildAt(i);
		return null;
	}


	static byte[] jpeg(int w, int h) {
		try {
			// Two flat halves of different colour give the JPEG some content while keeping its
			// size exact.
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++)
					img.setRGB(x, y, x < w / 2 ? 0xcc3333 : 0x3333cc);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "jpg", out);
			return out.toByteArray();
		} catch (Exception e) {
			// Checked exceptions are wrapped so the Camera shadow, whose method declares none, can
			// call this.
			throw new RuntimeException(e);
		}
	}

	/** counterPics of the member in the site's profile feed. */
	static int counterPics(AtrafMain a) {
		try {
			// The profile:urlxml template from atst is filled with mswStr and mcStr. The result is
			// -1 when the feed has no counter or any step throws, so the settle loops just keep
			// polling.
			Matcher m = Pattern.compile("<counterPics>(\\d+)</counterPics>").matcher(fetch(String.format(a.atst.get("profile:urlxml"), a.mswStr, a.mcStr)));
			return m.find() ? Integer.parseInt(m.group(1)) : -1;
		} catch (Exception e) {
			return -1;
		}
	}

	/** The member's pictures as the site's photos page lists them. */
	static List<String> pictures(AtrafMain a) throws Exception {
		List<String> out = new ArrayList<String>();
		// Collects every img src on the photos page in page order; the tests treat the last as the
		// newest upload.
		Matcher m = Pattern.compile("<img src=\"([^\"]*)\"").matcher(fetch(String.format(a.atst.get("profile:urleditpic2"), a.mswStr, a.mcStr)));
		while (m.find())
			out.add(m.group(1));
		return out;
	}

	static String fetch(String url) throws Exception {
		return new String(get(url), "UTF-8");
	}

	static byte[] get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			// readAllBytes reads the whole body into memory before the stream is closed.
			return in.readAllBytes();
		}
	}
}
