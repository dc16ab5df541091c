/*
 * Robolectric tests of the image viewer opened from a folder: titles and dates, quality settings,
 * swipes and double-tap zoom, GIF playback, back handling, the ad band and the settings menu.
 * ShadowBitmapSurfaceView gives surface views, the viewer among them, a bitmap surface. await runs
 * the main looper while real time passes, because lockCanvas paces frames by the wall clock. Most
 * tests open folder A through openFolder, then its first image through openImage, and read the
 * viewer's fields to know when it has come to rest.
 */
package net.selteza.gallerypic;

import static net.selteza.gallerypic.MainActivityTest.back;
import static net.selteza.gallerypic.MainActivityTest.item;
import static net.selteza.gallerypic.MainActivityTest.jpeg;
import static net.selteza.gallerypic.MainActivityTest.tap;
import static net.selteza.gallerypic.MainActivityTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.PHONE, shadows = ShadowBitmapSurfaceView.class)
public class ViewerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Set by openFolder, or directly in the GIF test.
	 */
	private MainActivity activity;

	/**
	 * Starts the app with the "gallery" preferences given as name, value pairs and opens folder A:
	 * a3 (newest, with an EXIF date), a2 and a1.
	 */
	private void openFolder(String... prefs) throws IOException {
		File dir = new File(folder.getRoot(), "A");
		jpeg(dir, "a1.jpg", Color.RED, 1);
		jpeg(dir, "a2.jpg", Color.GREEN, 2);
		// Only a3 carries an EXIF date, and with second 3 it is the newest.
		jpeg(dir, "a3.jpg", Color.BLUE, 3, ExifInterface.TAG_DATETIME, "2024:05:06 07:08:09");
		// Preferences are committed before Start.launch, so they already hold when the activity
		// starts.
		for (int i = 0; i < prefs.length; i += 2) {
			RuntimeEnvironment.getApplication().getSharedPreferences("gallery",
					Context.MODE_PRIVATE).edit().putString(prefs[i], prefs[i + 1]).commit();
		}
		Start.scan(folder.getRoot());
		activity = Start.launch(Intent.ACTION_MAIN).get();
		tap(activity, 0);
	}

	/** Opens the first image of the folder and waits until it has slid into place. */
	private GestureDetectView openImage() {
		tap(activity, 0);
		GestureDetectView viewer = activity.gestureDetectView;
		// A positive width means the surface has been laid out; deltaX within 3 px of zero means
		// the slide has ended.
		await("image in place", () -> viewer.width > 0 && Math.abs(viewer.deltaX) < 3);
		return viewer;
	}

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	private static void await(String what, BooleanSupplier condition) {
		// The deadline is in wall-clock time, not the looper's.
		long end = System.nanoTime() + 10_000_000_000L;
		while (!condition.getAsBoolean()) {
			assertTrue("waiting for " + what, System.nanoTime() < end);
			// Each step advances the looper by 16 ms, about one frame, then sleeps 5 ms of real
			// time so that lockCanvas pacing and other threads make progress.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	private static void touch(View view, long down, long time, int action, float x) {
		// All touches share y = 900 and meta state 0; only x changes.
		MotionEvent event = MotionEvent.obtain(down, time, action, x, 900, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	private static void swipe(View view, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		// A 60 ms drag through the midpoint, with down time t shared by all four events so they
		// form one gesture.
		touch(view, t, t, MotionEvent.ACTION_DOWN, fromX);
		touch(view, t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2);
		touch(view, t, t + 40, MotionEvent.ACTION_MOVE, toX);
		touch(view, t, t + 60, MotionEvent.ACTION_UP, toX);
	}

	private String date() {
		return ((TextView) activity.findViewById(R.id.date)).getText().toString();
	}

	@Test
	public void folderOpensAndBackShowsTheFolders() throws IOException {
		openFolder();
		assertEquals("A", title(activity));
		assertEquals(3, ((GridView) activity.findViewById(R.id.gv)).getCount());
		// Newest first: a3, with second 3, is the first cell.
		assertTrue(item(activity, 0).ImagePath.contains("/A/a3"));

		back(activity);
		assertEquals("Gallery PIC", title(activity));
		assertEquals("A", item(activity, 0).DirectoryName);
	}

	@Test
	public void imageOpensWithTitleDateAndHighQuality() throws IOException {
		openFolder("DATETIME", "ON");
		GestureDetectView viewer = openImage();
		// Opening an image shrinks the ad band to zero height.
		assertEquals(0, activity.findViewById(R.id.ad).getHeight());
		assertEquals(viewer, ((ViewGroup) activity.findViewById(R.id.slide))
				.getChildAt(0));
		assertEquals("1/3", title(activity));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.menu).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.date).getVisibility());
		// The EXIF value 2024:05:06 07:08:09 is shown with slashes and without seconds.
		assertEquals("2024/05/06 07:08", date());
		// With no QUALITY preference the bitmap is RGB_565; BEST in the next test gives ARGB_8888.
		assertEquals(Bitmap.Config.RGB_565, viewer._img.getConfig());
	}

	@Test
	public void bestQualityAndTimeOffTakeTheOtherBranches() throws IOException {
		openFolder("QUALITY", "BEST");
		GestureDetectView viewer = openImage();
		// DATETIME is not set here, so the date line is hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.date).getVisibility());
		assertEquals(Bitmap.Config.ARGB_8888, viewer._img.getConfig());
	}

	@Test
	public void swipesStopAtTheEndsAndDoubleTapZooms() throws Exception {
		openFolder();
		GestureDetectView viewer = openImage();
		// Dragging right on the first image has no previous image to show, so prevFlag stays false
		// and the image springs back.
		swipe(viewer, 200, 800);
		assertFalse(viewer.prevFlag);
		await("image back in place", () -> Math.abs(viewer.deltaX) < 3);
		swipe(viewer, 800, 200);
		await("second image", () -> title(activity).equals("2/3"));
		// a2 has no EXIF date, so the date shows dashes.
		assertEquals("-/-/- -:-", date());
		await("image in place", () -> Math.abs(viewer.deltaX) < 3);
		swipe(viewer, 800, 200);
		await("third image", () -> title(activity).equals("3/3"));
		await("image in place", () -> Math.abs(viewer.deltaX) < 3);
		// Dragging left on the last image likewise leaves nextFlag false.
		swipe(viewer, 800, 200);
		assertFalse(viewer.nextFlag);
		await("image back in place", () -> Math.abs(viewer.deltaX) < 3);
		swipe(viewer, 200, 800);
		await("back to the second image", () -> title(activity).equals("2/3"));

		// The zoom factor is private, so it is read by reflection.
		Field target = GestureDetectView.class.getDeclaredField("_scaleFactor");
		target.setAccessible(true);
		// Starting a second later keeps these taps from joining the last swipe, and the 1000 ms
		// step between rounds keeps each round a separate double tap.
		long t = SystemClock.uptimeMillis() + 1000;
		for (int i = 0; i < 2; i++, t += 1000) {
			touch(viewer, t, t, MotionEvent.ACTION_DOWN, 540);
			touch(viewer, t, t + 50, MotionEvent.ACTION_UP, 540);
			touch(viewer, t + 150, t + 150, MotionEvent.ACTION_DOWN, 540);
			touch(viewer, t + 150, t + 200, MotionEvent.ACTION_UP, 540);
			// Two taps 150 ms apart at the same point form a double tap: the first round zooms to
			// 3, the second back to 1.
			assertEquals(i == 0 ? 3f : 1f, target.getFloat(viewer), 0f);
		}
	}

	@Test
	public void gifFramesPlayInTurn() throws IOException {
		// The GIF is copied from the test resources into its own folder G, so the grid's first
		// cell opens it.
		File dir = new File(folder.getRoot(), "G");
		dir.mkdirs();
		try (InputStream gif = getClass().getResourceAsStream("/anim.gif")) {
			Files.copy(gif, new File(dir, "anim.gif").toPath());
		}
		Start.scan(folder.getRoot());
		activity = Start.launch(Intent.ACTION_MAIN).get();
		tap(activity, 0);
		GestureDetectView viewer = openImage();
		// The right half of the 8 x 8 frames is red in the first and blue in the second.
		await("first frame", () -> viewer._img.getPixel(viewer._img.getWidth() * 3 / 4,
				viewer._img.getHeight() / 2) == Color.RED);
		// Seeing blue after red shows that the frames change over time rather than only the first
		// one being drawn.
		await("second frame", () -> viewer._img.getPixel(viewer._img.getWidth() * 3 / 4,
				viewer._img.getHeight() / 2) == Color.BLUE);
	}

	@Test
	public void backWhileTheAdBandShrinksIsIgnored() throws IOException {
		openFolder();
		GridView grid = (GridView) activity.findViewById(R.id.gv);
		// Clicked without settling, so the ad band's animation can be caught while it runs.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		View ad = activity.findViewById(R.id.ad);
		// Runs one looper task at a time until the band has a HeightAnimation; more than 1000
		// tasks fails the test.
		for (int i = 0; !(ad.getAnimation() instanceof HeightAnimation); i++) {
			assertTrue("waiting for the ad band to shrink", i < 1000);
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		// Back while the band shrinks must leave the viewer open on the first image.
		back(activity);
		assertEquals("1/3", title(activity));
		assertEquals(activity.gestureDetectView, ((ViewGroup) activity.findViewById(R.id.slide))
				.getChildAt(0));
	}

	@Test
	public void surfaceChangedAgainKeepsTheViewerDrawing() throws IOException {
		openFolder();
		GestureDetectView viewer = openImage();
		// A second surfaceChanged with the same size must not stop the viewer from coming to rest.
		viewer.surfaceChanged(viewer.getHolder(), PixelFormat.RGBA_8888, viewer.width,
				viewer.height);
		await("image in place again", () -> Math.abs(viewer.deltaX) < 3);
	}

	@Test
	public void onlyTheNewestGifDecodeEndsTheLoad() throws Exception {
		openFolder();
		GestureDetectView viewer = openImage();
		byte[] gif;
		try (InputStream in = getClass().getResourceAsStream("/anim.gif")) {
			gif = in.readAllBytes();
		}
		// Pipes let the test hand each decode thread its GIF when it chooses.
		File first = new File(folder.getRoot(), "first.gif");
		File second = new File(folder.getRoot(), "second.gif");
		// Needs a POSIX host with the mkfifo command.
		assertEquals(0, new ProcessBuilder("mkfifo", first.getPath(), second.getPath()).start()
				.waitFor());
		viewer.setImageFromNext(viewer._img, first.getPath(), 0);
		// Opening a pipe for writing blocks until a reader opens it, so each FileOutputStream
		// returns only once its decode thread has begun reading.
		OutputStream one = new FileOutputStream(first);
		viewer.setImageFromNext(viewer._img, second.getPath(), 0);
		try (OutputStream two = new FileOutputStream(second)) {
			// The second GIF gets only half its bytes while the first gets all of them and is
			// closed, so the older decode ends while the newer one still waits.
			two.write(gif, 0, gif.length / 2);
			two.flush();
			one.write(gif);
			one.close();
			// For half a second of busy waiting, load must stay true: the finished first decode
			// may not end the load.
			for (long end = System.currentTimeMillis() + 500; System.currentTimeMillis() < end;) {
				assertTrue("still reading the second GIF", viewer.load);
			}
			// The rest completes the second GIF, and closing the pipe gives its reader end of
			// stream.
			two.write(gif, gif.length / 2, gif.length - gif.length / 2);
		}
		await("second GIF read", () -> !viewer.load);
		assertEquals(3, viewer.decoder.getFrameCount());
	}

	@Test
	public void backLeavesTheViewerForTheFolder() throws IOException {
		openFolder();
		openImage();
		back(activity);
		// Once back has settled, the ad band is back to 100 times WindowData.scale, before the
		// grid title returns.
		assertEquals((int) (100 * WindowData.scale), activity.findViewById(R.id.ad).getHeight());
		await("folder grid", () -> title(activity).equals("A"));
		assertEquals(View.GONE, activity.findViewById(R.id.slide).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.gv).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.menu).getVisibility());
	}

	@Test
	public void secondBackAsksToClose() throws IOException {
		openFolder();
		openImage();
		// Two back-key downs, without ups and without settling, bring up the close dialog; its
		// positive button finishes the activity.
		for (int i = 0; i < 2; i++) {
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		}
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Close",
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void menuSendsTheImageAndSwitchesSettings() throws IOException {
		openFolder();
		openImage();
		View menu = activity.findViewById(R.id.menu);
		View panel = activity.findViewById(R.id.menu_container);
		menu.performClick();
		Start.settle();
		assertEquals(View.VISIBLE, panel.getVisibility());

		// menu1 shares the image on screen, a3, as a file URI.
		activity.findViewById(R.id.menu1).performClick();
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(stream.toString(), stream.toString().startsWith("file:///")
				&& stream.toString().contains("/A/a3"));

		// menu2 switches quality to BEST and menu3 turns the date on; both are stored in the
		// gallery preferences, and the date line shows at once.
		activity.findViewById(R.id.menu2).performClick();
		activity.findViewById(R.id.menu3).performClick();
		assertEquals("QUALITY:BEST", ((TextView) activity.findViewById(R.id.menu2)).getText()
				.toString());
		assertEquals("BEST", activity.sp.getString("QUALITY", ""));
		assertEquals("ON", activity.sp.getString("DATETIME", ""));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.date).getVisibility());

		activity.findViewById(R.id.close).performClick();
		Start.settle();
		assertEquals(View.GONE, panel.getVisibility());
		assertEquals(View.VISIBLE, menu.getVisibility());

		// With the panel open, back closes only the panel, and the menu button is shown again.
		menu.performClick();
		Start.settle();
		back(activity);
		assertEquals(View.GONE, panel.getVisibility());
		assertEquals(View.VISIBLE, menu.getVisibility());
	}
}
