/*
 * Fills a grid with one tile per ImageFolderSet, showing the folder name over a shared background
 * image and a thumbnail. The thumbnail is fetched from MediaStore by the item's BitmapLong on an
 * AsyncTask, rotated, then faded in. Tiles are recycled through a ViewHolder kept in the view's
 * tag. The item stored in the image view's tag lets each load detect that its view was rebound
 * meanwhile. Tile sizes and margins are read from WindowData when the adapter is built, so
 * WindowData must be filled first.
 */
package net.selteza.gallerypic;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.List;

public class BitmapAdapter extends ArrayAdapter<ImageFolderSet> {

	private LayoutInflater inflater;
	/**
	 * Each tile is a third of the screen width wide and width*8/15 tall, with integer division at
	 * each step; for a width of 1080 that is 360 by 576.
	 */
	AbsListView.LayoutParams gridParam = new AbsListView.LayoutParams(
			WindowData.width / 3, WindowData.width * 8 / 3 / 5);
	/**
	 * Thumbnail and background are 10 px smaller than the tile each way (350 by 566 for a width of
	 * 1080), and the constructor adds margins of 8 scaled pixels on every side.
	 */
	FrameLayout.LayoutParams thumbParam = new FrameLayout.LayoutParams(
			WindowData.width / 3 - 10, WindowData.width * 8 / 3 / 5 - 10);
	/**
	 * Decoded once in the constructor and shared by every tile; it stays null if the asset cannot
	 * be opened, since the IOException is ignored.
	 */
	private Bitmap bg;
	ContentResolver cr;

	public BitmapAdapter(Context context, int textViewResourceId,
			List<ImageFolderSet> objects) {
		super(context, textViewResourceId, objects);
		inflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		thumbParam.setMargins((int) (8.0F * WindowData.scale),
				(int) (8.0F * WindowData.scale),
				(int) (8.0F * WindowData.scale),
				(int) (8.0F * WindowData.scale));
		thumbParam.gravity = Gravity.CENTER;
		cr = context.getContentResolver();
		try {
			BufferedInputStream buf = new BufferedInputStream(
					WindowData.amanager.open("bg.png"), 8192);
			bg = BitmapFactory.decodeStream(buf);
			buf.close();
		} catch (IOException e) {
		}
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (null == convertView) {
			// Only freshly inflated views get sizes, the background and the bold font; recycled
			// views keep those and only their holder is fetched from the tag.
			convertView = this.inflater.inflate(R.layout.grid_top, null, false);
			((FrameLayout) convertView.findViewById(R.id.grid_frame))
					.setLayoutParams(gridParam);
			((ImageView) convertView.findViewById(R.id.iv_thumb))
					.setLayoutParams(thumbParam);
			((ImageView) convertView.findViewById(R.id.bg))
					.setLayoutParams(thumbParam);
			holder = new ViewHolder();
			holder.bg = (ImageView) convertView.findViewById(R.id.bg);
			holder.bg.setImageBitmap(bg);
			holder.img = (ImageView) convertView.findViewById(R.id.iv_thumb);
			holder.txt = (TextView) convertView.findViewById(R.id.tv_thumb);
			holder.txt.setTypeface(Typeface.DEFAULT_BOLD);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// holder.position keeps the position last bound to this view, so binding the same position
		// again does not reload the thumbnail.
		if (holder.position != position) {
			holder.txt
					.setText(getItem(position).DirectoryName);
			// The item itself becomes the image view's tag, and PhotoTask compares against it to
			// tell whether the view still shows that item.
			holder.img.setTag(getItem(position));
			// Clearing the old thumbnail keeps a recycled view from showing the previous item's
			// picture while the new one loads.
			holder.img.setImageDrawable(null);
			holder.position = position;
			holder.loadImage();
		}
		return convertView;
	}

	private class ViewHolder {

		ImageView img;
		ImageView bg;
		TextView txt;
		/**
		 * -1 matches no adapter position, so the first bind of a new holder always loads.
		 */
		int position = -1;

		public void loadImage() {
			PhotoTask pt = new PhotoTask();
			pt.execute((ImageFolderSet) img.getTag());
		}

		/**
		 * One lookup per bind; ifs remembers which item it loaded for and is checked again in
		 * onPostExecute on the UI thread.
		 */
		private class PhotoTask extends
				AsyncTask<ImageFolderSet, Runnable, Bitmap> {

			private ImageFolderSet ifs;

			@Override
			protected Bitmap doInBackground(ImageFolderSet... params) {
				ifs = params[0];
				Bitmap bm = null;
				// The view may already have been recycled for another item
				if (ifs != img.getTag()) {
					return null;
				}
				// BitmapLong is passed as the MediaStore image id; the MINI_KIND thumbnail is
				// tried first and the smaller MICRO_KIND only if that returns null.
				bm = MediaStore.Images.Thumbnails.getThumbnail(cr,
						ifs.BitmapLong, MediaStore.Images.Thumbnails.MINI_KIND, null);
				if (bm == null) {
					bm = MediaStore.Images.Thumbnails.getThumbnail(cr,
							ifs.BitmapLong, MediaStore.Images.Thumbnails.MICRO_KIND,
							null);
				}
				if (bm == null) {
					return null;
				}
				// Orientation is in degrees; a rotation of 90 or 270 turns a w by h thumbnail into
				// h by w.
				if (ifs.Orientation != 0) {
					Matrix matrix = new Matrix();
					matrix.postRotate(ifs.Orientation);
					bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
							bm.getHeight(), matrix, true);
				}
				return bm;
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				// Checked again because the view may have been rebound while the lookup ran; a
				// null result leaves the view empty.
				if (ifs != img.getTag()) {
					return;
				}
				if (result == null) {
					return;
				}
				img.setImageBitmap(result);
				// Fades the new thumbnail from transparent to opaque over 300 ms.
				ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(img,
						"alpha", 0.0F, 1.0F);
				objectAnimator.setDuration(300);
				objectAnimator.start();
			}
		}
	}
}
