/*
 * Shows one image full-screen on a SurfaceView, drawn frame by frame on its own thread, with drag,
 * pinch and double-tap zoom plus swipe paging. Touch handlers on the UI thread only set the target
 * state (deltaX, deltaY, _scaleFactor and the slide flags). run() eases the drawn state toward
 * that target, pulls the image back into bounds and calls the MovePage callbacks once the image
 * has slid far enough. surfaceCreated makes the thread and surfaceChanged starts it once the size
 * is known. For a non-empty path a GIF is decoded on a further thread, and its frames replace _img
 * as they come due.
 */
package net.selteza.gallerypic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

@SuppressLint("ClickableViewAccessibility")
public class GestureDetectView extends SurfaceView implements
		SurfaceHolder.Callback, Runnable {

	/**
	 * Set by decode() and cleared by release(); while it is non-null and loading has finished, the
	 * loop replaces _img with the current GIF frame.
	 */
	GifDecoder decoder;

	Resources res = getContext().getResources();
	Boolean running = true;

	/**
	 * _scaleFactor is the target zoom set by gestures; _scale is the zoom actually drawn, and it
	 * eases toward the target each frame.
	 */
	private float _scaleFactor = 1.f;
	private float _scale = 1.f;
	int width = 0;
	int height = 0;
	Boolean startZoom = false;
	Boolean startDrag = false;
	/**
	 * nextFlag, prevFlag and finishBool each make the loop slide the image sideways every frame
	 * until a MovePage callback fires.
	 */
	Boolean nextFlag = false;
	Boolean prevFlag = false;
	Boolean finishBool = false;
	/**
	 * Frame counter, used only to blink the loading text.
	 */
	private int c = 0;
	private int index = 0;
	/**
	 * Time at which the GIF frame at index started showing.
	 */
	private long time;

	public void finishView() {
		finishBool = true;
	}

	@Override
	public void run() {
		while (running) {
			c++;
			if (finishBool) {
				// For example, WindowData.width 1080 at _scale 1 moves 108 px per frame; the int
				// division happens before the multiplication by _scale.
				deltaX += WindowData.width / 10 * _scale;
			} else if (nextFlag) {
				deltaX -= WindowData.width / 10 * _scale;
			} else if (prevFlag) {
				deltaX += WindowData.width / 10 * _scale;
			} else {
				// Ease the image back inside the view bounds
				for (int i = 0; i < 12; i++) {
					// The left edge in unscaled image units is -imgWidth/2 + width/2/_scale +
					// deltaX/_scale, and a deltaX of 0 centres the image, so each pull shrinks
					// deltaX toward the centre. Twelve passes of 0.98^_scale at _scale 1 multiply
					// it by about 0.785 per frame.
					if (!startDrag && _scale * _img.getWidth() < width) {
						deltaX *= Math.pow(0.98, _scale);
					} else if (!startDrag
							&& (-_img.getWidth() / 2f + width / 2 / _scale + deltaX
									/ _scale > 0)) {
						deltaX *= Math.pow(0.98, _scale);
					} else if (!startDrag
							&& (-_img.getWidth() / 2f + width / 2 / _scale + deltaX
									/ _scale < (width - _img.getWidth() * _scale)
									/ _scale)) {
						deltaX *= Math.pow(0.98, _scale);
					}
					// Vertical pulls use the same edge test on the height; none of these pulls run
					// while a finger is dragging.
					if (!startDrag
							&& (-_img.getHeight() / 2f + height / 2 / _scale + deltaY
									/ _scale > 0)) {
						deltaY *= Math.pow(0.98, _scale);
					} else if (!startDrag
							&& (-_img.getHeight() / 2f + height / 2 / _scale + deltaY
									/ _scale < (height - _img.getHeight()
									* _scale)
									/ _scale)) {
						deltaY *= Math.pow(0.98, _scale);
					}
				}
				// Outside a pinch, the target zoom moves a quarter of the way back into the range
				// 1 to 3 each frame, so 4 becomes 3.75.
				if (!startZoom && _scaleFactor < 1.f) {
					_scaleFactor += (1.f - _scaleFactor) / 4f;
				} else if (!startZoom && _scaleFactor > 3.f) {
					_scaleFactor += (3.f - _scaleFactor) / 4f;
				}
				// The drawn zoom covers a sixth of the remaining gap per frame: going from 1
				// toward 3 it reads 1.333, then 1.611, and so on.
				_scale += (_scaleFactor - _scale) / 6f;
			}

			// Once the left edge passes two view widths to the right, the finishing slide is over:
			// MoveFinish is called, the loop stops and the decoder is dropped.
			if (finishBool) {
				if (-_img.getWidth() / 2f + width / 2 / _scale + deltaX
						/ _scale > width * 2 / _scale) {
					_movepager.MoveFinish();
					running = false;
					release();
				}
			} else if (-_img.getWidth() / 2f + width / 2 / _scale + deltaX
					/ _scale > width * 2 / _scale) {
				// The image has been pushed two widths to the right, so the pager is asked for the
				// previous page; this test runs again on every frame.
				if (_movepager != null) {
					_movepager.MoveBack();
				}
			} else if (-_img.getWidth() / 2f + width / 2 / _scale + deltaX
					/ _scale < (-width - _img.getWidth() * _scale) / _scale) {
				// The image lies a full view width beyond the left side, so the pager is asked for
				// the next page.
				if (_movepager != null) {
					_movepager.MoveNext();
				}
			}
			Matrix matrix = new Matrix();
			// A null canvas means the surface is gone, which ends the loop.
			Canvas canvas = sufaceHolder.lockCanvas();
			if (canvas != null) {
				if (decoder != null) {
					if (!(finishBool || nextFlag || prevFlag)) {
						long now = System.currentTimeMillis();
						try {
							if (!load) {
								// Advance to the GIF frame due at the current time
								while (time + decoder.getDelay(index) < now) {
									time += decoder.getDelay(index);
									index++;
									if (index >= decoder.getFrameCount()) {
										index = 0;
										time = System.currentTimeMillis();
									}
								}
								// Each GIF frame is scaled to fit the full view; a 200x100 frame
								// in a 1080x1920 view gets min(5.4, 19.2) = 5.4 and becomes
								// 1080x540.
								Bitmap rb = decoder.getFrame(index);
								if (rb != null) {
									float scale = Math.min(
											(float) width / rb.getWidth(),
											(float) height / rb.getHeight());
									Matrix rbmatrix = new Matrix();
									rbmatrix.setScale(scale, scale);
									_img = Bitmap.createBitmap(rb, 0, 0,
											rb.getWidth(), rb.getHeight(),
											rbmatrix, true);
								}
							}
						} catch (Exception e) {
						}
					}
				}

				// The translation is applied before the scale, so it is in image units; dividing
				// deltaX and deltaY by _scale keeps them in screen pixels. With both at 0 the
				// scaled image is centred.
				matrix.postTranslate(-_img.getWidth() / 2f + width / 2 / _scale
						+ deltaX / _scale, -_img.getHeight() / 2f + height / 2
						/ _scale + deltaY / _scale);
				matrix.postScale(_scale, _scale);
				if (startDrag || _movepager != null) {
					canvas.drawColor(Color.BLACK);
				}
				canvas.drawBitmap(_img, matrix, null);
				if (load) {
					// The loading text appears on four of every six frames, which makes it blink.
					if ((c % 6) < 4) {
						Paint p = new Paint();
						p.setColor(Color.argb(200, 255, 255, 255));
						p.setTextSize(60.0F * WindowData.scale);
						p.setTypeface(Typeface.DEFAULT_BOLD);
						p.setAntiAlias(true);
						p.setTextAlign(Paint.Align.CENTER);
						canvas.drawText("NOW ENCODING", width / 2, height / 2, p);
					}
				}
			} else {
				running = false;
			}
			try {
				// A failed post also ends the loop.
				sufaceHolder.unlockCanvasAndPost(canvas);
			} catch (Exception e) {
				running = false;
			}
		}
	}

	private SurfaceHolder sufaceHolder;
	private Thread thread;

	public GestureDetectView(Context context, Bitmap bitmap, String path,
			int orientation) {
		super(context);
		_path = path;
		// A non-empty path starts GIF decoding in the background; otherwise any decoder is cleared
		// and only the bitmap is shown.
		if (!_path.equals("")) {
			decode();
		} else {
			release();
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(orientation);
		// A null bitmap is replaced by the error drawable before it is rotated by orientation
		// degrees.
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.error);
		}
		_img = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
		// Registering the callback leads to surfaceCreated and surfaceChanged, which create and
		// start the render thread.
		this.holder = getHolder();
		this.holder.addCallback(this);
		_gestureDetector = new GestureDetector(context, onGestureListener);
		_scaleGestureDetector = new ScaleGestureDetector(context,
				_simpleListener);
	}

	private SurfaceHolder holder;
	private GestureDetector _gestureDetector;
	private GestureDetector.SimpleOnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {
		public boolean onDoubleTap(MotionEvent e) {
			// Double tap toggles the target zoom: a value above 2 returns to 1, anything else goes
			// to 3, and the loop then eases _scale toward it.
			if (_scaleFactor > 2.f) {
				_scaleFactor = 1f;
			} else {
				_scaleFactor = 3f;
			}
			return super.onDoubleTap(e);
		}

		public boolean onDoubleTapEvent(MotionEvent e) {
			return super.onDoubleTapEvent(e);
		}

		public boolean onDown(MotionEvent e) {
			startDrag = true;
			// The offsets at finger-down are the base to which onScroll adds the total movement.
			oldX = deltaX;
			oldY = deltaY;
			return super.onDown(e);
		}

		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return super.onFling(e1, e2, velocityX, velocityY);
		}

		public void onLongPress(MotionEvent e) {
			super.onLongPress(e);
		}

		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			if (startDrag) {
				// e1 is the gesture's first down event, so the offset is the total distance moved,
				// not the last step. Vertical movement is allowed only when the zoomed image is
				// taller than the view, and it follows the finger at half speed.
				deltaX = (int) e2.getX() - (int) e1.getX() + oldX;
				if (_scale * _img.getHeight() < height + 1) {
					deltaY = 0;
				} else {
					deltaY = ((int) e2.getY() - (int) e1.getY()) / 2 + oldY;
				}
			}
			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		@Override
		public void onShowPress(MotionEvent e) {
			super.onShowPress(e);
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return super.onSingleTapConfirmed(e);
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return super.onSingleTapUp(e);
		}
	};
	private ScaleGestureDetector _scaleGestureDetector;
	private ScaleGestureDetector.SimpleOnScaleGestureListener _simpleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			_scaleFactor *= detector.getScaleFactor();
			invalidate();
			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// A pinch cancels dragging, so releasing it does not count as a page swipe.
			startZoom = true;
			startDrag = false;
			invalidate();
			return super.onScaleBegin(detector);
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			startZoom = false;
			_scaleFactor *= detector.getScaleFactor();
			invalidate();
			super.onScaleEnd(detector);
		}

	};
	int deltaX = 0;
	int deltaY = 0;
	int oldX = 0;
	int oldY = 0;
	Boolean load = false;

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Fits the image into the view with 100 scaled pixels of height left free. For example, a
		// 2000x1500 image in a 1080x1920 view at scale 3 gets min(0.54, 1.08) = 0.54 and becomes
		// 1080x810.
		float scale = Math.min((float) width / _img.getWidth(),
				(float) (height - 100 * WindowData.scale) / _img.getHeight());
		Matrix matix = new Matrix();
		matix.setScale(scale, scale);
		this.width = width;
		this.height = height;
		// Starting one view width to the right, the image slides in as the loop eases deltaX to 0.
		deltaX = width;
		_img = Bitmap.createBitmap(_img, 0, 0, _img.getWidth(), _img.getHeight(),
				matix, true);
		// The thread is created in surfaceCreated but only started once the size is known, since
		// run() uses width and height. A later change finds it already started.
		if (thread != null && thread.getState() == Thread.State.NEW)
			thread.start();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		this.sufaceHolder = holder;
		this.thread = new Thread(this);
		this.running = true;
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		this.thread = null;
		// The loop sees running false after its current frame and exits.
		running = false;
	}

	Bitmap _img;
	String _path;

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Both detectors see every event, and the method always returns true so the view keeps
		// receiving the rest of the gesture.
		_scaleGestureDetector.onTouchEvent(ev);
		_gestureDetector.onTouchEvent(ev);
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			startDrag = true;
			break;
		case MotionEvent.ACTION_UP:
			// On release, a drag that left a gap of more than a quarter view width on the left,
			// with the zoom settled within 0.1 of its target, asks the pager for a previous page.
			// The mirrored case on the right asks for a next page. setOnPageNavi must have been
			// called before such a release.
			if (startDrag) {
				startDrag = false;
				if (-_img.getWidth() / 2f + width / 2 / _scale + deltaX
						/ _scale > width / 4 / _scale
						&& Math.abs(_scaleFactor - _scale) < 0.1F) {
					if (_movepager.CheckBack()) {
						prevFlag = true;
					}
				} else if (-_img.getWidth() / 2f + width / 2 / _scale + deltaX
						/ _scale < (width * 3 / 4 - _img.getWidth() * _scale)
						/ _scale && Math.abs(_scaleFactor - _scale) < 0.1F) {
					if (_movepager.CheckNext()) {
						nextFlag = true;
					}
				}
			}
			break;
		}
		return true;
	}

	private InputStream getInputStream() {
		// Returns null when the file cannot be opened, and that null is passed to GifDecoder.read
		// as it is.
		InputStream is = null;
		try {
			is = new FileInputStream(_path);
		} catch (FileNotFoundException e) {
		}
		return is;
	}

	private synchronized void decode() {
		load = true;
		// Playback of the new GIF begins at frame 0.
		index = 0;
		// The old decoder is dropped at once. load stays true until read() of the newest decoder
		// returns or throws; an older thread that ends later leaves it alone.
		release();
		final GifDecoder gif = new GifDecoder();
		decoder = gif;
		Thread th = new Thread() {
			@Override
			public void run() {
				try {
					gif.read(getInputStream());
				} catch (Throwable e) {
				}
				synchronized (GestureDetectView.this) {
					if (decoder == gif) {
						// time is set only once reading ends, so the first frame's delay counts
						// from then.
						time = System.currentTimeMillis();
						load = false;
					}
				}
			}
		};
		th.start();
	}

	public void release() {
		// With no decoder, the loop keeps drawing _img as last set.
		decoder = null;
	}

	/**
	 * MoveNext, MoveBack and MoveFinish are called from the render thread; CheckNext and CheckBack
	 * are called from onTouchEvent, where true lets the slide start.
	 */
	public interface MovePage {
		void MoveNext();

		void MoveBack();

		void MoveFinish();

		Boolean CheckNext();

		Boolean CheckBack();
	}

	/**
	 * Null means no paging, and the loop then skips MoveNext and MoveBack.
	 */
	MovePage _movepager = null;

	public void setImageFromNext(Bitmap bitmap, String str_path, int orientation) {
		_path = str_path;
		if (!_path.equals("")) {
			decode();
		} else {
			release();
		}
		nextFlag = false;
		prevFlag = false;
		_scaleFactor = 1.f;
		_scale = 1.f;
		// Resets the zoom and the flags, then starts the new image one view width to the right so
		// it slides in; unlike surfaceChanged, this fits the image to the full view height.
		deltaX = width;
		deltaY = 0;
		Matrix matrix = new Matrix();
		matrix.setRotate(orientation);
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.error);
		}
		_img = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
		float scale = Math.min((float) width / _img.getWidth(),
				(float) height / _img.getHeight());
		Matrix matix = new Matrix();
		matix.setScale(scale, scale);
		_img = Bitmap.createBitmap(_img, 0, 0, _img.getWidth(), _img.getHeight(),
				matix, true);
	}

	public void setImageFromPrev(Bitmap bitmap, String str_path, int orientation) {
		_path = str_path;
		if (!_path.equals("")) {
			decode();
		} else {
			release();
		}
		nextFlag = false;
		prevFlag = false;
		_scaleFactor = 1.f;
		_scale = 1.f;
		// Same as setImageFromNext, except that the image enters from the left.
		deltaX = -width;
		deltaY = 0;
		Matrix matrix = new Matrix();
		matrix.setRotate(orientation);
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.error);
		}
		_img = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
		float scale = Math.min((float) width / _img.getWidth(),
				(float) height / _img.getHeight());
		Matrix matix = new Matrix();
		matix.setScale(scale, scale);
		_img = Bitmap.createBitmap(_img, 0, 0, _img.getWidth(), _img.getHeight(),
				matix, true);
	}

	public void setOnPageNavi(MovePage pager) {
		_movepager = pager;
	}
}
