/*
 * Robolectric tests of MainActivity's folder grid: the dialog shown when storage is denied,
 * grouping and ordering of scanned images, picking an image, back on the grid, and the banner and
 * inline ad. The static helpers build JPEG fixtures and drive the grid, and ViewerTest imports
 * them. tap and back call Start.settle so the looper and thumbnail tasks finish before the next
 * check. Tests that need images call Start.scan to fill the MediaStore before Start.launch starts
 * the activity.
 */
package net.selteza.gallerypic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;

import com.google.android.gms.ads.AdView;

import jp.co.imobile.sdkads.android.ImobileSdkAd;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.PHONE)
public class MainActivityTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * A 60 x 40 JPEG of one colour, modified at the given second, with EXIF tags given as name,
	 * value pairs.
	 */
	static File jpeg(File dir, String name, int color, long second, String... exif)
			throws IOException {
		dir.mkdirs();
		File file = new File(dir, name);
		Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// EXIF is written after compress because ExifInterface edits an existing file; pairs are
		// read two at a time, so an odd count throws.
		if (exif.length > 0) {
			ExifInterface tags = new ExifInterface(file.getPath());
			for (int i = 0; i < exif.length; i += 2) {
				tags.setAttribute(exif[i], exif[i + 1]);
			}
			tags.saveAttributes();
		}
		// The time is in milliseconds, and Start.scan orders images by it, so the second argument
		// sets the scan order.
		file.setLastModified(second * 1000);
		return file;
	}

	static String title(Activity activity) {
		return ((TextView) activity.findViewById(R.id.tv)).getText().toString();
	}

	static void tap(Activity activity, int position) {
		GridView grid = (GridView) activity.findViewById(R.id.gv);
		// getChildAt counts from the first visible cell, so position must be on screen; the same
		// number is passed as the item id.
		grid.performItemClick(grid.getChildAt(position), position, position);
		Start.settle();
	}

	static void back(Activity activity) {
		// A down and an up together make one full press of the back key.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Start.settle();
	}

	static ImageFolderSet item(Activity activity, int position) {
		return (ImageFolderSet) ((GridView) activity.findViewById(R.id.gv)).getAdapter()
				.getItem(position);
	}

	/**
	 * Built directly rather than through Start.launch, which is what marks external storage
	 * mounted, so the deny dialog appears.
	 */
	@Test
	public void unmountedStorageShowsDenyAndOkCloses() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN)).setup().get();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("SDCARD DENY.",
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// Runs the main looper so that work queued by the click is done before finishing is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void foldersAreGroupedNewestFirstWithTurnedThumbnails() throws IOException {
		jpeg(new File(folder.getRoot(), "A"), "a1.jpg", Color.RED, 1);
		// Orientation 6 is a 90-degree turn; the nested folder x/B is labelled by its own name, B.
		jpeg(new File(folder.getRoot(), "x/B"), "b1.jpg", Color.BLUE, 2,
				ExifInterface.TAG_ORIENTATION, "6");
		jpeg(new File(folder.getRoot(), "A"), "a2.jpg", Color.RED, 3);
		Start.scan(folder.getRoot());
		MainActivity activity = Start.launch(Intent.ACTION_MAIN).get();

		assertEquals("Gallery PIC", title(activity));
		// A's newest image (second 3) is newer than B's (second 2), so A comes first, and within A
		// a2 precedes a1.
		assertEquals(Arrays.asList("A", "B"), Start.labels(activity));
		assertEquals(2, item(activity, 0).ImageFolderArray.size());
		assertTrue(item(activity, 0).ImageFolderArray.get(0).ImagePath.contains("/A/a2"));
		assertTrue(item(activity, 0).ImageFolderArray.get(1).ImagePath.contains("/A/a1"));
		assertEquals(1, item(activity, 1).ImageFolderArray.size());
		View cell = ((GridView) activity.findViewById(R.id.gv)).getChildAt(1);
		Bitmap thumb = ((BitmapDrawable) ((ImageView) cell.findViewById(R.id.iv_thumb))
				.getDrawable()).getBitmap();
		// B's 60 x 40 image, turned by 90 degrees, gives a thumbnail 40 wide and 60 high.
		assertEquals(40, thumb.getWidth());
		assertEquals(60, thumb.getHeight());
	}

	@Test
	public void pickReturnsTheTappedImageAndCloses() throws IOException {
		jpeg(new File(folder.getRoot(), "A"), "a1.jpg", Color.RED, 1);
		jpeg(new File(folder.getRoot(), "A"), "a2.jpg", Color.RED, 2);
		Start.scan(folder.getRoot());
		MainActivity activity = Start.launch(Intent.ACTION_PICK).get();
		// The first tap opens folder A; the second picks its second cell, which is a1, the older
		// image, as images run newest first.
		tap(activity, 0);
		tap(activity, 1);

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		String uri = shadowOf(activity).getResultIntent().getData().toString();
		assertTrue(uri, uri.startsWith("file:///") && uri.contains("/A/a1"));
		assertTrue(new File(uri.substring(7)).isFile());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backOnTheFolderGridCloses() throws IOException {
		jpeg(new File(folder.getRoot(), "A"), "a1.jpg", Color.RED, 1);
		Start.scan(folder.getRoot());
		MainActivity activity = Start.launch(Intent.ACTION_MAIN).get();
		back(activity);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void bannerLoadsInEnglishAndTheInlineAdFillsItsArea() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN)).setup().get();
		View banner = activity.findViewById(R.id.adView);
		assertEquals(View.VISIBLE, banner.getVisibility());
		// Reads the banner's private request field by reflection and requires it to be set.
		Field request = AdView.class.getDeclaredField("request");
		request.setAccessible(true);
		assertNotNull(request.get(banner));

		ViewGroup inline = (ViewGroup) activity.findViewById(R.id.adarea);
		// Adds a 10 x 10 frame holding a 10 x 10 child to the ad area, then fires the
		// show-completed callback registered under that spot key; the frame's height and the
		// child's width must both end up matching the parent.
		FrameLayout ad = new FrameLayout(activity);
		ad.addView(new View(activity), new FrameLayout.LayoutParams(10, 10));
		inline.addView(ad, new RelativeLayout.LayoutParams(10, 10));
		ImobileSdkAd.listeners.get("IMOBILE_SPOT_ID").onAdShowCompleted();
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, ad.getLayoutParams().height);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, ad.getChildAt(0).getLayoutParams().width);
	}

	/**
	 * The +ja qualifier adds a Japanese locale to the phone configuration, and there the banner
	 * must be gone.
	 */
	@Test
	@Config(qualifiers = "+ja")
	public void bannerIsHiddenOutsideEnglish() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_MAIN)).setup().get();
		assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
	}
}
