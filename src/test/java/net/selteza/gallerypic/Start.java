package net.selteza.gallerypic;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Starts the app under Robolectric as Android would, on the images of the folder given by
 * -Dfolder (with -Dpick=true as an image picker): prints the title and each grid cell's label and
 * writes target/screen.png. The tests start the app through the same methods.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Start.PHONE)
public class Start {

	static final String PHONE = "w360dp-h640dp-xxhdpi";

	private static PausedExecutorService tasks;

	@Test
	public void start() throws IOException {
		scan(new File(System.getProperty("folder", "images")));
		MainActivity activity = launch(Boolean.getBoolean("pick") ? Intent.ACTION_PICK
				: Intent.ACTION_MAIN).get();
		System.out.println(((TextView) activity.findViewById(R.id.tv)).getText());
		for (String label : labels(activity)) {
			System.out.println(label);
		}
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
				Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: target/screen.png");
	}

	/**
	 * Puts each image file under the folder into the MediaStore as the media scanner does, the
	 * oldest first: its folder's name ends the relative path, and the orientation comes from EXIF.
	 */
	static void scan(File folder) throws IOException {
		Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
		List<File> images = new ArrayList<>();
		collect(folder, images);
		images.sort(Comparator.comparingLong(File::lastModified).thenComparing(File::getPath));
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		for (File image : images) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DISPLAY_NAME, image.getName());
			values.put(MediaStore.Images.Media.MIME_TYPE, mimeType(image));
			values.put(MediaStore.Images.Media.RELATIVE_PATH,
					Environment.DIRECTORY_PICTURES + "/" + image.getParentFile().getName() + "/");
			values.put(MediaStore.Images.Media.ORIENTATION, degrees(image));
			Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			try (OutputStream out = cr.openOutputStream(uri)) {
				out.write(Files.readAllBytes(image.toPath()));
			}
		}
	}

	private static void collect(File folder, List<File> images) {
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		Arrays.sort(files);
		for (File file : files) {
			if (file.isDirectory()) {
				collect(file, images);
			} else if (mimeType(file) != null) {
				images.add(file);
			}
		}
	}

	private static String mimeType(File file) {
		String name = file.getName().toLowerCase();
		if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
			return "image/jpeg";
		}
		if (name.endsWith(".png") || name.endsWith(".gif") || name.endsWith(".webp")) {
			return "image/" + name.substring(name.lastIndexOf('.') + 1);
		}
		return null;
	}

	private static int degrees(File image) throws IOException {
		switch (new ExifInterface(image.getPath()).getAttributeInt(
				ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			return 90;
		case ExifInterface.ORIENTATION_ROTATE_180:
			return 180;
		case ExifInterface.ORIENTATION_ROTATE_270:
			return 270;
		default:
			return 0;
		}
	}

	/**
	 * Starts MainActivity with the action and mounted storage, gives it window focus and runs
	 * everything to rest.
	 */
	static ActivityController<MainActivity> launch(String action) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(
				MainActivity.class, new Intent(action)).setup();
		controller.windowFocusChanged(true);
		settle();
		return controller;
	}

	/**
	 * Runs the main looper, its animations and the thumbnail tasks until none is left, or for a
	 * minute of the looper's time at most.
	 */
	static void settle() {
		for (int i = 0; i < 600; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			tasks.runAll();
			if (shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero()
					&& !tasks.hasQueuedTasks()) {
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
	}

	static List<String> labels(MainActivity activity) {
		GridView grid = (GridView) activity.findViewById(R.id.gv);
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			labels.add(((TextView) grid.getChildAt(i).findViewById(R.id.tv_thumb)).getText()
					.toString());
		}
		return labels;
	}
}
