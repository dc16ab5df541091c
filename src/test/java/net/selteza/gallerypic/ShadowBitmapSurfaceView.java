/*
 * Tests opt in through Config shadows, as ViewerTest does. Drawing goes straight into the holder's
 * bitmap. The bitmap is made once, at the first layout with a nonzero width. Callbacks added
 * before that layout receive surfaceCreated and then surfaceChanged; callbacks added later receive
 * neither.
 */
package net.selteza.gallerypic;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewTreeObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part that Robolectric leaves out: a SurfaceView whose surface is a Bitmap. Once the
 * view is laid out, its callbacks get surfaceCreated and surfaceChanged as on Android, and
 * lockCanvas paces the frames at about 60 a second, as vsync does.
 */
@Implements(SurfaceView.class)
public class ShadowBitmapSurfaceView extends ShadowSurfaceView {

	/**
	 * One holder per shadowed view; getHolder always returns it.
	 */
	final BitmapHolder holder = new BitmapHolder();

	@Override
	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Override
	@Implementation
	protected void onAttachedToWindow() {
		realView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// The null check makes this run once, although the listener stays
						// registered for every later layout.
						if (holder.bitmap == null && realView.getWidth() > 0) {
							holder.bitmap = Bitmap.createBitmap(realView.getWidth(),
									realView.getHeight(), Bitmap.Config.ARGB_8888);
							for (SurfaceHolder.Callback callback : holder.callbacks) {
								callback.surfaceCreated(holder);
								callback.surfaceChanged(holder, PixelFormat.RGBA_8888,
										realView.getWidth(), realView.getHeight());
							}
						}
					}
				});
	}

	static class BitmapHolder implements SurfaceHolder {

		final List<Callback> callbacks = new ArrayList<>();
		volatile Bitmap bitmap;
		private long frame;

		@Override
		public void addCallback(Callback callback) {
			callbacks.add(callback);
		}

		@Override
		public void removeCallback(Callback callback) {
			callbacks.remove(callback);
		}

		@Override
		public Canvas lockCanvas() {
			// Keeps at least 16 ms between returned canvases: if the last frame was at 1000 ms and
			// it is now 1005, it sleeps 11 ms. The first call, with frame still 0, never waits.
			long wait = frame + 16 - System.currentTimeMillis();
			if (wait > 0) {
				try {
					Thread.sleep(wait);
				} catch (InterruptedException e) {
					// An interrupt yields no canvas, as does a surface that has not been made yet.
					return null;
				}
			}
			frame = System.currentTimeMillis();
			return bitmap == null ? null : new Canvas(bitmap);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			return lockCanvas();
		}

		/**
		 * Nothing to post, since the canvas drew straight into the bitmap.
		 */
		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
		}

		@Override
		public boolean isCreating() {
			return false;
		}

		@Override
		public void setType(int type) {
		}

		@Override
		public void setFixedSize(int width, int height) {
		}

		@Override
		public void setSizeFromLayout() {
		}

		@Override
		public void setFormat(int format) {
		}

		@Override
		public void setKeepScreenOn(boolean screenOn) {
		}

		@Override
		public Rect getSurfaceFrame() {
			return bitmap == null ? new Rect() : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		}

		@Override
		public Surface getSurface() {
			return null;
		}
	}
}
