/*
 * Builds a photo gallery screen that groups the device's images by parent folder and leads the
 * user through three screens: a grid of folders, a grid of one folder's images, and a full-screen
 * viewer with a slide-in menu. The screen in view is held in currentPage, and pageNum and slideNum
 * say which folder and which image are open. Grid clicks, Back presses and animation-end callbacks
 * move between the screens, and each screen change runs only once its animation has ended. When
 * the activity is started to pick content, tapping an image returns its file URI instead of
 * opening the viewer. Image quality and the EXIF date overlay are stored in private preferences
 * and read again each time an image is decoded.
 */
package net.selteza.gallerypic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.util.ArrayList;

import jp.co.imobile.sdkads.android.ImobileInlineView;
import jp.co.imobile.sdkads.android.ImobileSdkAd;
import jp.co.imobile.sdkads.android.ImobileSdkAdListener;

import net.selteza.gallerypic.GestureDetectView.MovePage;

/**
 * Each screen change first sets currentPage to MOVING and assigns the target page only when its
 * animation ends, so taps and Back presses made during a transition are ignored.
 */
public class MainActivity extends Activity {
	/**
	 * One entry per folder: DirectoryName holds the folder name and ImageFolderArray holds one
	 * entry per image, each with an empty name. The list is filled in onCreate and not changed
	 * after that.
	 */
	private ArrayList<ImageFolderSet> imageFolderSetArray;
	/**
	 * Page states for currentPage. They are plain instance ints and are only compared with ==, so
	 * their values matter only in that they differ.
	 */
	private int HOME = 0;
	private int CATEGORY = 1;
	private int GALARY = 2;
	private int MENU = 3;
	private int MOVING = 4;
	/**
	 * Only the grid click listener, onKeyDown, the menu handlers and the animation callbacks
	 * change this value, and every branch of those handlers reads it to decide what to do.
	 */
	private int currentPage = HOME;
	/**
	 * True when the activity was started with ACTION_PICK or ACTION_GET_CONTENT. A tap on an image
	 * then returns it to the caller and the viewer is never opened.
	 */
	private Boolean photoSelect = false;
	/**
	 * Created when the activity is built on the main thread, so runnables posted to it from the
	 * worker threads below update views on the UI thread.
	 */
	Handler mHandler = new Handler();
	GestureDetectView gestureDetectView;
	/**
	 * Last formatted EXIF date. A posted runnable reads this field when it runs, not when it is
	 * posted, so it shows the most recent value.
	 */
	String date = "";
	/**
	 * Index into imageFolderSetArray of the folder that is open, or -1 while the folder grid is
	 * shown.
	 */
	int pageNum = -1;
	SharedPreferences sp;
	/**
	 * Index of the open image within the open folder's ImageFolderArray.
	 */
	int slideNum = -1;
	/**
	 * Set by a Back press in the viewer and cleared by MoveFinish. A second Back press in the
	 * viewer before MoveFinish runs shows the close dialog.
	 */
	Boolean finshBool = false;
	// 起動時処理
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The root stays hidden from onCreate until the window first gains focus, so views whose
		// sizes onCreate changed are not shown before those changes apply.
		LinearLayout llRoot = (LinearLayout)findViewById(R.id.root);
		llRoot.setVisibility(View.VISIBLE);	// root要素表示
	    super.onWindowFocusChanged(hasFocus);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// アプリケーション起動後の表示状態
		LinearLayout llRoot = (LinearLayout)findViewById(R.id.root);
		// Hidden until onWindowFocusChanged shows it again.
		llRoot.setVisibility(View.GONE);
		sp = getSharedPreferences("gallery",MODE_PRIVATE);
		final LinearLayout adLayout = (LinearLayout) findViewById(R.id.ad);
		// pick用
		if(getIntent().getAction().equals(Intent.ACTION_PICK) || getIntent().getAction().equals(Intent.ACTION_GET_CONTENT)){
			// Picking mode. See the grid click handler for how the chosen image is returned.
			this.photoSelect = true;
		}else{
			this.photoSelect = false;
		}
		// Ad fullscreen
        ImobileSdkAd.setImobileSdkAdListener("IMOBILE_SPOT_ID", new ImobileSdkAdListener(){
        	@Override
        	public void onAdShowCompleted() {
        		// Stretches the first child of the ad area, and that child's own first child, to
        		// fill their parent. Any Error or Exception is swallowed so a layout mismatch
        		// cannot crash the screen.
        		try {
            		ImobileInlineView inline = (ImobileInlineView)findViewById(R.id.adarea);
            		if(inline.getChildCount()>0){
                		inline.getChildAt(0).setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
                		// 2重
                		if(((ViewGroup)inline.getChildAt(0)).getChildCount()>0)
                		((ViewGroup)inline.getChildAt(0)).getChildAt(0).setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
            		}
            	} catch (Error et) {
            	} catch (Exception e) {
            	}
        	}
        });
		// Layout設定
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		// Every size on the screen is laid out for a 640-unit-wide design. For example, with a
		// width of 1080 px the scale is 1.6875, so 72-unit text becomes 121.5 px.
		WindowData.scale = (float)displaymetrics.widthPixels / (float)640;
		WindowData.height = displaymetrics.heightPixels;
		WindowData.width = displaymetrics.widthPixels;
		WindowData.matrix = new Matrix();
		WindowData.matrix.postScale(WindowData.scale, WindowData.scale);
		WindowData.amanager = getAssets();
		// The ad strip is given a 320:50 aspect ratio: at 1080 px wide it is 1080*50/320 = 168 px
		// tall.
		adLayout.setLayoutParams(new LinearLayout.LayoutParams(WindowData.width,50 * WindowData.width /320));
		// 広告の設定
		AdView mAdView = (AdView) findViewById(R.id.adView);
		   // The banner ad loads only when the lang string resource is "en". For any other
		   // language it is removed from the layout.
		   if(getString(R.string.lang).equals("en")==true){
		   AdRequest adRequest = new AdRequest.Builder().build();
		   mAdView.loadAd(adRequest);
		   }else{
			   mAdView.setVisibility(View.GONE);
		   }
		((GridView)findViewById(R.id.gv)).getLayoutParams().height = (int) (WindowData.height -100*WindowData.scale); 
		((GridView)findViewById(R.id.gv)).requestLayout();
		// SlideShowの初期設定
		((LinearLayout)findViewById(R.id.slide)).setVisibility(View.GONE);
		// date layout 設定
		((TextView)findViewById(R.id.date)).setTextSize(TypedValue.COMPLEX_UNIT_PX, 60 * WindowData.scale);
		((TextView)findViewById(R.id.date)).setTypeface(Typeface.DEFAULT_BOLD);
		((TextView)findViewById(R.id.date)).setPadding((int)(5*WindowData.scale), (int)(5*WindowData.scale), (int)(5*WindowData.scale), 0);
		((TextView)findViewById(R.id.date)).setVisibility(View.GONE);
		// menu setting
		((TextView)findViewById(R.id.menu1)).setTextSize(TypedValue.COMPLEX_UNIT_PX, 72 * WindowData.scale);
		((TextView)findViewById(R.id.menu2)).setTextSize(TypedValue.COMPLEX_UNIT_PX, 72 * WindowData.scale);
		((TextView)findViewById(R.id.menu3)).setTextSize(TypedValue.COMPLEX_UNIT_PX, 72 * WindowData.scale);
		((TextView)findViewById(R.id.close)).setTextSize(TypedValue.COMPLEX_UNIT_PX, 72 * WindowData.scale);
		((TextView)findViewById(R.id.menu1)).setTypeface(Typeface.DEFAULT_BOLD);
		((TextView)findViewById(R.id.menu2)).setTypeface(Typeface.DEFAULT_BOLD);
		((TextView)findViewById(R.id.menu3)).setTypeface(Typeface.DEFAULT_BOLD);
		((TextView)findViewById(R.id.close)).setTypeface(Typeface.DEFAULT_BOLD);
		((TextView)findViewById(R.id.menu1)).setPadding(0, (int)(5*WindowData.scale), (int)(5*WindowData.scale), 0);
		((TextView)findViewById(R.id.menu2)).setPadding(0, (int)(5*WindowData.scale), (int)(5*WindowData.scale), 0);
		((TextView)findViewById(R.id.menu3)).setPadding(0, (int)(5*WindowData.scale), (int)(5*WindowData.scale), 0);
		// The menu labels start from the stored preferences, with HIGH and OFF as the defaults.
		String quality = sp.getString("QUALITY","HIGH");
		((TextView)findViewById(R.id.menu2)).setText("QUALITY:"+quality);
		String datetime = sp.getString("DATETIME","OFF");
		((TextView)findViewById(R.id.menu3)).setText("TIME:"+datetime);
		((TextView)findViewById(R.id.close)).setPadding(0, (int)(5*WindowData.scale), (int)(5*WindowData.scale), 0);
		// buttonSet and then buttonUnSet leave the menu in its closed state: the menu button is
		// clickable and the menu items are not.
		buttonSet();
		((TextView)findViewById(R.id.menu)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.menu)).setTextSize(TypedValue.COMPLEX_UNIT_PX, 72 * WindowData.scale);
		((TextView)findViewById(R.id.menu)).setTypeface(Typeface.DEFAULT_BOLD);
		((TextView)findViewById(R.id.menu)).setPadding(0, (int)(5*WindowData.scale), (int)(5*WindowData.scale), 0);
		buttonUnSet();
		((TextView)findViewById(R.id.tv)).setTextSize(TypedValue.COMPLEX_UNIT_PX, 72 * WindowData.scale);
		((TextView)findViewById(R.id.tv)).setTypeface(Typeface.DEFAULT_BOLD);
		((TextView)findViewById(R.id.tv)).setPadding((int)(5*WindowData.scale), 0, 0, 0);
		// SDカード
		if(sdcardReadReady() == false){

				// If external storage is neither mounted nor mounted read-only, the only choice is
				// a dialog whose OK button closes the activity, and the media query is skipped.
				AlertDialog.Builder ad = new AlertDialog.Builder(this);
		        ad.setMessage("SDCARD DENY.");
		        ad.setNeutralButton("OK", new DialogInterface.OnClickListener() {
		          @Override
		          public void onClick(DialogInterface dialog, int which) {
		        	  finish();
		          }
		        });
		        ad.show();
		        return;

		}
		this.imageFolderSetArray = new ArrayList<>();
		// 取り込み
		Cursor cursor = this.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, "_id desc");
		// If the external images query returns null, the internal images store is queried instead.
		if(cursor == null){
			cursor = this.getContentResolver().query(MediaStore.Images.Media.INTERNAL_CONTENT_URI, null, null, null, "_id desc");
		}
		// The do/while runs its body once even when the cursor has no rows. Any exception a row
		// throws is caught below, so a bad row is skipped and the folder list may end up empty.
		cursor.moveToFirst();
		do{
		try {
		// The string in column 1 is split on '/', and the second-to-last segment is used as the
		// folder name. For "/a/b/c.jpg" the folder name is "b".
		String[] paths = cursor.getString(1).split("/");
		if(this.imageFolderSetArray.size()>0){
			Boolean res = true;
			// Every folder entry is scanned, and the image is added to each one whose
			// DirectoryName equals this folder name. Because a new entry is only created when no
			// match is found, names are unique and each image lands in exactly one folder.
			for(int i=0;i<this.imageFolderSetArray.size();i++)
			{
				// Rows arrive newest _id first, so each folder's images stay newest first.
				if(paths[paths.length-2].equals(imageFolderSetArray.get(i).DirectoryName)){
					imageFolderSetArray.get(i).ImageFolderArray.add(new ImageFolderSet("", cursor.getString(1), cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)), cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION))));
					res = false;
				}
			}
			// New folder: the folder entry takes its path, id and orientation from this first
			// image, which is the folder's newest image, and the image is also added as the
			// folder's first child.
			if(res){
				// 新しく作成
				imageFolderSetArray.add(new ImageFolderSet(paths[paths.length-2], cursor.getString(1), cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)), cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION))));
				imageFolderSetArray.get(imageFolderSetArray.size()-1).ImageFolderArray.add(new ImageFolderSet("", cursor.getString(1), cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)), cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION))));
			}
		}else{
			imageFolderSetArray.add(new ImageFolderSet(paths[paths.length-2], cursor.getString(1), cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)), cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION))));
			imageFolderSetArray.get(imageFolderSetArray.size()-1).ImageFolderArray.add(new ImageFolderSet("", cursor.getString(1), cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)), cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION))));
		}
		}catch(Exception e){}
		}while(cursor.moveToNext());
		// The cursor is closed once all rows are read. Later code uses only the copied
		// ImageFolderSet lists.
		cursor.close();
		// The first grid shows one cell per folder.
		BitmapAdapter adapter=new BitmapAdapter(getApplicationContext(), R.layout.grid_top,imageFolderSetArray);
		//要素格納
		GridView gridView = (GridView)findViewById(R.id.gv);
		// Every adapter swap in this class keeps the grid at three columns and zero padding.
		gridView.setNumColumns(3);
		gridView.setAdapter(adapter);
		//ここにアダプタの取得とクリックイベントの定義
		gridView.setOnItemClickListener(new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Folder grid tap: the position becomes pageNum, and the grid slides left by 1.1 times
			// its width so it is fully off screen before it is refilled.
			if(currentPage == HOME){
			currentPage = MOVING;
			pageNum = position;
			GridView gridView = (GridView)findViewById(R.id.gv);
			gridView.setNumColumns(3);
			gridView.setPadding(0, 0, 0, 0);
			TranslateAnimation trans = new TranslateAnimation(0, (int) (-gridView.getWidth()*1.1), 0, 0);
			trans.setDuration(300);
			trans.setAnimationListener(new AnimationListener(){

				@Override
				public void onAnimationStart(Animation animation) {
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					((TextView)findViewById(R.id.tv)).setText(imageFolderSetArray.get(pageNum).DirectoryName);
					// currentPage is still MOVING here, not HOME, so categoryPage fills the grid
					// with the tapped folder's images. CATEGORY is set only after that.
					categoryPage();
					currentPage = CATEGORY;
				}
				});
				gridView.startAnimation(trans);
			}else if(currentPage == CATEGORY){
			currentPage = MOVING;
			slideNum = position;
			if(photoSelect){
			Intent intent = getIntent();
			intent.setData(Uri.parse("file://"+imageFolderSetArray.get(pageNum).ImageFolderArray.get(slideNum).ImagePath));
		    setResult(RESULT_OK, intent);
		    finish();
			}else{
			// The date label's visibility follows the DATETIME preference. Its text is cleared
			// here and filled in by startGallery2.
			if(sp.getString("DATETIME", "OFF").equals("OFF")){
				((TextView)findViewById(R.id.date)).setVisibility(View.GONE);
			}else{
				((TextView)findViewById(R.id.date)).setText("");
				((TextView)findViewById(R.id.date)).setVisibility(View.VISIBLE);
			}
			GridView gridView = (GridView)findViewById(R.id.gv);
			gridView.setNumColumns(3);
			gridView.setPadding(0, 0, 0, 0);
			TranslateAnimation trans = new TranslateAnimation(0, (int) (-gridView.getWidth()*1.1), 0, 0);
			trans.setDuration(300);
			trans.setAnimationListener(new AnimationListener(){

				@Override
				public void onAnimationStart(
						android.view.animation.Animation arg0) {
				}
				@Override
				public void onAnimationEnd(
						android.view.animation.Animation arg0) {
					((GridView)findViewById(R.id.gv)).setVisibility(View.GONE);
					((GridView)findViewById(R.id.gv)).setAdapter(null);
					// The grid is hidden and its adapter is dropped before the viewer is built, so
					// the grid stops holding its cells while an image is shown.
					startGallery();

				}
				@Override
				public void onAnimationRepeat(
						android.view.animation.Animation arg0) {
				}
				
			});
			gridView.startAnimation(trans);
			}
			}
		}
		});
	}
	/**
	 * Open-menu wiring: menu_container is brought to the front and catches touches, the menu
	 * button stops responding, and the three items and close get their handlers. buttonUnSet
	 * reverses this.
	 */
	private void buttonSet(){
		((FrameLayout)findViewById(R.id.menu_container)).bringToFront();
		((FrameLayout)findViewById(R.id.menu_container)).setClickable(true);
		((TextView)findViewById(R.id.menu)).setOnClickListener(null);
		((TextView)findViewById(R.id.close)).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Close leaves the menu state for the viewer. closeMenu2 then checks for GALARY
				// before it shows the menu button again.
				if(currentPage == MENU){
					currentPage = GALARY;
				}
				closeMenu();
			}
		});
		((TextView)findViewById(R.id.menu1)).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.setData(Uri.parse("mailto:"));
				intent.putExtra(Intent.EXTRA_SUBJECT, "Subject");
				Uri uri = Uri.parse("file://"+imageFolderSetArray.get(pageNum).ImageFolderArray.get(slideNum).ImagePath);
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				intent.setType("image/*");
				startActivity(intent);
			}
		});
		((TextView)findViewById(R.id.menu2)).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Toggles QUALITY between HIGH and BEST and saves it at once with commit(). The
				// next decode in startGallery2, MoveNext or MoveBack reads the new value.
				String str = "";
				if(sp.getString("QUALITY","HIGH").equals("HIGH")){
					str = "BEST";
				}else{
					str = "HIGH";
				}
				((TextView)findViewById(R.id.menu2)).setText("QUALITY:"+str);
				sp.edit().putString("QUALITY", str).commit();
			}
		});
		((TextView)findViewById(R.id.menu3)).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				String str = "";
				// Toggles DATETIME between OFF and ON, shows or hides the date label to match, and
				// saves the value.
				if(sp.getString("DATETIME", "OFF").equals("OFF")){
					str = "ON";
					((TextView)findViewById(R.id.date)).setVisibility(View.VISIBLE);
				}else{
					str = "OFF";
					((TextView)findViewById(R.id.date)).setVisibility(View.GONE);
				}
				((TextView)findViewById(R.id.menu3)).setText("TIME:"+str);
				sp.edit().putString("DATETIME", str).commit();
			}
		});
	}
	/**
	 * Closed-menu wiring: only the menu button responds, and the menu items are detached so
	 * touches on the hidden panel do nothing.
	 */
	private void buttonUnSet(){
		((FrameLayout)findViewById(R.id.menu_container)).setClickable(false);
		((TextView)findViewById(R.id.menu)).bringToFront();
		((TextView)findViewById(R.id.menu)).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// MENU is set before the slide starts, so a Back press during the animation goes
				// to the MENU branch of onKeyDown.
				currentPage = MENU;
				// The menu button slides right by half the screen width. Only when that ends is it
				// hidden and the panel opened.
				TranslateAnimation trans = new TranslateAnimation(0, WindowData.width/2, 0, 0);
				trans.setDuration(200);
				trans.setAnimationListener(new AnimationListener(){

					@Override
					public void onAnimationStart(Animation animation) {
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					@Override
					public void onAnimationEnd(Animation animation) {
						((TextView)findViewById(R.id.menu)).setVisibility(View.GONE);
						showMenu();
					}
					});
					((TextView)findViewById(R.id.menu)).startAnimation(trans);

			}
		});
		((TextView)findViewById(R.id.menu1)).setOnClickListener(null);
		((TextView)findViewById(R.id.menu2)).setOnClickListener(null);
		((TextView)findViewById(R.id.menu3)).setOnClickListener(null);
		((TextView)findViewById(R.id.close)).setOnClickListener(null);
	}
	/**
	 * Wires the menu items and then brings the panel in: the inner layout slides from the right
	 * edge while the container fades in over the same 200 ms.
	 */
	private void showMenu(){
		buttonSet();
		((FrameLayout) findViewById(R.id.menu_container)).setVisibility(View.VISIBLE);
		TranslateAnimation trans = new TranslateAnimation(WindowData.width,0, 0, 0);
		trans.setDuration(200);
		((LinearLayout)findViewById(R.id.menu_container_in)).startAnimation(trans);
		AlphaAnimation aa = new AlphaAnimation(0, 1);
		aa.setDuration(200);
		((FrameLayout)findViewById(R.id.menu_container)).startAnimation(aa);
	}
	/**
	 * Fades and slides the panel out together. The fade's end listener hides the container and
	 * then calls closeMenu2, so the closed wiring is applied only after the panel has gone.
	 */
	private void closeMenu(){
		AlphaAnimation aa = new AlphaAnimation(1, 0);
		aa.setDuration(200);
		((FrameLayout)findViewById(R.id.menu_container)).startAnimation(aa);
		TranslateAnimation trans = new TranslateAnimation(0,WindowData.width,0, 0);
		trans.setDuration(200);
		aa.setAnimationListener(new AnimationListener(){

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				((FrameLayout) findViewById(R.id.menu_container)).setVisibility(View.GONE);
				closeMenu2();
			}
			
		});
		((LinearLayout)findViewById(R.id.menu_container_in)).startAnimation(trans);
		
	}
	/**
	 * The menu button comes back only if the viewer is still the current page. It slides in from
	 * half the screen width, the reverse of the move that hid it.
	 */
	private void closeMenu2(){
		buttonUnSet();
		if(currentPage == GALARY){
			((TextView)findViewById(R.id.menu)).setVisibility(View.VISIBLE);
			TranslateAnimation trans = new TranslateAnimation(WindowData.width/2, 0, 0, 0);
			trans.setDuration(200);
			((TextView)findViewById(R.id.menu)).startAnimation(trans);
		}
	}
	/**
	 * Collapses the ad strip from its current height to 0 over 400 ms and only then builds the
	 * viewer, so the viewer is sized without the ad strip on screen.
	 */
	private void startGallery(){
		((TextView)findViewById(R.id.date)).setText("");
    	final LinearLayout expandable = (LinearLayout) findViewById(R.id.ad);
    	final HeightAnimation heightAnim = new HeightAnimation(expandable, expandable.getHeight(), 0);
    	heightAnim.setDuration(400);
    	heightAnim.setAnimationListener(new AnimationListener(){

			@Override
			public void onAnimationEnd(Animation animation) {
				// The page stays MOVING, where Back does nothing, until the viewer exists.
				currentPage = GALARY;
				startGallery2();
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationStart(Animation animation) {
			}
    		
    	});
    	expandable.startAnimation(heightAnim);
	}
	/**
	 * Sets the header to "n/total" using the 1-based slideNum, reads the EXIF date, decodes the
	 * image to roughly screen size and puts a new GestureDetectView into the full-screen slide
	 * layout.
	 */
	private void startGallery2(){
		((TextView)findViewById(R.id.menu)).setTextSize(TypedValue.COMPLEX_UNIT_PX, 72 * WindowData.scale);
		((TextView)findViewById(R.id.tv)).setTextSize(TypedValue.COMPLEX_UNIT_PX, 72 * WindowData.scale);
    	((TextView)findViewById(R.id.menu)).setVisibility(View.VISIBLE);
    	((TextView)findViewById(R.id.tv)).setText(Integer.toString(slideNum + 1)+"/"+Integer.toString(imageFolderSetArray.get(pageNum).ImageFolderArray.size())); 
    	String str = imageFolderSetArray.get(pageNum).ImageFolderArray.get(slideNum).ImagePath;
		ExifInterface ex;
		try {
			ex = new ExifInterface(str);
			date = ex.getAttribute(ExifInterface.TAG_DATETIME);
			// A missing or empty EXIF date and a file that cannot be read both show the
			// placeholder "-/-/- -:-".
			if((date == null)||(date.equals(""))){
				date = "-/-/- -:-";
			}else{
				// An EXIF value "YYYY:MM:DD hh:mm:ss" splits on ':' into "YYYY","MM","DD
				// hh","mm","ss". The first four pieces give "YYYY/MM/DD hh:mm", so the seconds are
				// dropped.
				date = date.split(":")[0]+"/"+date.split(":")[1]+"/"+date.split(":")[2]+":"+date.split(":")[3];
			}
		} catch (IOException e) {
			date = "-/-/- -:-";
		}
		((TextView)findViewById(R.id.date)).setText(date);
	    BitmapFactory.Options options = new BitmapFactory.Options();
    	// The first decode reads only the image size into options, without allocating pixels.
    	options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(str, options);
        // Both sides are divided by the screen width using integer division, and 1 is added. A
        // 4000x3000 image on a 1080 px screen gives max(3, 2) + 1 = 4.
        int sampleSize = Math.max((int)Math.ceil(options.outWidth / WindowData.width), (int)Math.ceil(options.outHeight / WindowData.width)) + 1;

		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		// QUALITY HIGH decodes with RGB_565 at 2 bytes per pixel. Any other value (BEST) uses
		// ARGB_8888 at 4 bytes per pixel.
		if(sp.getString("QUALITY", "HIGH").equals("HIGH")){
			options.inPreferredConfig = Bitmap.Config.RGB_565;
		}else{
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(str, options);
		// The view gets the decoded bitmap, its path and the orientation stored from the media
		// query.
		gestureDetectView = new GestureDetectView(getApplicationContext(),bitmap,str,imageFolderSetArray.get(pageNum).ImageFolderArray.get(slideNum).Orientation);
		((LinearLayout)findViewById(R.id.slide)).setVisibility(View.VISIBLE);
		((LinearLayout)findViewById(R.id.slide)).setLayoutParams(new FrameLayout.LayoutParams(WindowData.width, WindowData.height));
		((LinearLayout)findViewById(R.id.slide)).addView(gestureDetectView);
		// Navigation callbacks for the viewer. MoveNext and MoveBack change slideNum first, then
		// read the EXIF date and decode the new image the same way as above.
		gestureDetectView.setOnPageNavi(new MovePage(){
			@Override
			public void MoveNext() {
				// MoveNext does not check bounds itself. CheckNext reports whether slideNum + 1 is
				// a valid index.
				slideNum++;
				String str = imageFolderSetArray.get(pageNum).ImageFolderArray.get(slideNum).ImagePath;
				try {
					ExifInterface ex = new ExifInterface(str);
					date = ex.getAttribute(ExifInterface.TAG_DATETIME);
					if((date == null)||(date.equals(""))){
						date = "-/-/- -:-";
					}else{
						date = date.split(":")[0]+"/"+date.split(":")[1]+"/"+date.split(":")[2]+":"+date.split(":")[3];
					}
				} catch (IOException e1) {
					date = "-/-/- -:-";
				}
				// The worker thread only posts to mHandler, so the labels are updated on the UI
				// thread. The bitmap below is decoded on the calling thread.
				new Thread(new Runnable(){
					@Override
					public void run() {
						mHandler.post(new Runnable(){
							@Override
							public void run() {
								((TextView)findViewById(R.id.date)).setText(date);
								((TextView)findViewById(R.id.tv)).setText(Integer.toString(slideNum + 1)+"/"+Integer.toString(imageFolderSetArray.get(pageNum).ImageFolderArray.size()));
							}
						});
					} 
				}).start();
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
			    BitmapFactory.decodeFile(str, options);
			    int sampleSize = Math.max((int)Math.ceil(options.outWidth / WindowData.width), (int)Math.ceil(options.outHeight / WindowData.width)) + 1;
					
				options.inJustDecodeBounds = false;
				options.inSampleSize = sampleSize;
				if(sp.getString("QUALITY", "HIGH").equals("HIGH")){
					options.inPreferredConfig = Bitmap.Config.RGB_565;
				}else{
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				}
				Bitmap bitmap = BitmapFactory.decodeFile(str, options);
				gestureDetectView.setImageFromNext(bitmap,str,imageFolderSetArray.get(pageNum).ImageFolderArray.get(slideNum).Orientation);
			}
			@Override
			public void MoveBack() {
				// MoveBack does not check bounds itself either. CheckBack reports whether slideNum
				// - 1 is valid.
				slideNum--;
				String str = imageFolderSetArray.get(pageNum).ImageFolderArray.get(slideNum).ImagePath;
				try {
					ExifInterface ex = new ExifInterface(str);
					date = ex.getAttribute(ExifInterface.TAG_DATETIME);
					if((date == null)||(date.equals(""))){
						date = "-/-/- -:-";
					}else{
						date = date.split(":")[0]+"/"+date.split(":")[1]+"/"+date.split(":")[2]+":"+date.split(":")[3];
					}
				} catch (IOException e2) {
					date = "-/-/- -:-";
				}
				new Thread(new Runnable(){
					@Override
					public void run() {
						mHandler.post(new Runnable(){
							@Override
							public void run() {
								((TextView)findViewById(R.id.tv)).setText(Integer.toString(slideNum + 1)+"/"+Integer.toString(imageFolderSetArray.get(pageNum).ImageFolderArray.size()));
							((TextView)findViewById(R.id.date)).setText(date);
							}
						});
					} 
				}).start();
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
			    BitmapFactory.decodeFile(str, options);
			    int sampleSize = Math.max((int)Math.ceil(options.outWidth / WindowData.width), (int)Math.ceil(options.outHeight / WindowData.width)) + 1;
					
				options.inJustDecodeBounds = false;
				options.inSampleSize = sampleSize;
				if(sp.getString("QUALITY", "HIGH").equals("HIGH")){
					options.inPreferredConfig = Bitmap.Config.RGB_565;
				}else{
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				}
				Bitmap bitmap = BitmapFactory.decodeFile(str, options);
				gestureDetectView.setImageFromPrev(bitmap,str,imageFolderSetArray.get(pageNum).ImageFolderArray.get(slideNum).Orientation);
			}
			@Override
			public Boolean CheckNext() {
				// False on the folder's last image. In a folder of 5 images, CheckNext is false
				// when slideNum is 4.
				if(slideNum == imageFolderSetArray.get(pageNum).ImageFolderArray.size()-1){
					return false;
				}else{
					return true;
				}
			}
			@Override
			public Boolean CheckBack() {
				// False on the first image.
				if(slideNum == 0){
					return false;
				}else{
					return true;
				}
			}
			// Leaves the viewer for the folder grid. CATEGORY is set before categoryPage2 runs so
			// it takes the branch that tears down the viewer.
			@Override
			public void MoveFinish() {
				currentPage = CATEGORY;
				// Clearing this means the next Back press in a new viewer does not ask to close
				// the app.
				finshBool = false;
				new Thread(new Runnable(){
					@Override
					public void run() {
						mHandler.post(new Runnable(){
							@Override
							public void run() {
								categoryPage2();
							}
						});
					} 
				}).start();
			}
		});
	}
	/**
	 * Fills the grid for the screen being entered and slides it in from the right. The list chosen
	 * depends on currentPage when this is called: HOME means the folder list, and any other value
	 * means the open folder's images.
	 */
	private void categoryPage(){
		BitmapAdapter adapter = null;
		GridView gridView = (GridView)findViewById(R.id.gv);
		gridView.setNumColumns(3);
		if(currentPage == HOME){
			adapter=new BitmapAdapter(getApplicationContext(), R.layout.grid_top,imageFolderSetArray);
		}else{
			adapter=new BitmapAdapter(getApplicationContext(), R.layout.grid_top,imageFolderSetArray.get(pageNum).ImageFolderArray);
		}	
		gridView.setAdapter(adapter);
		gridView.setPadding(0, 0, 0, 0);
		TranslateAnimation trans = new TranslateAnimation(gridView.getWidth(), 0, 0, 0);
		trans.setDuration(300);
		gridView.startAnimation(trans);
	}
	/**
	 * Slides the grid in from the left, on the way back up from the viewer or a folder. With HOME
	 * it shows the folders with pageNum's cell selected. Otherwise it removes the viewer, restores
	 * the folder header and selects slideNum's cell.
	 */
	private void categoryPage2(){
		BitmapAdapter adapter = null;
		GridView gridView = (GridView)findViewById(R.id.gv);
		gridView.setNumColumns(3);
		if(currentPage == HOME){
			adapter=new BitmapAdapter(getApplicationContext(), R.layout.grid_top,imageFolderSetArray);
		}else{

			((TextView)findViewById(R.id.date)).setVisibility(View.GONE);
			((TextView)findViewById(R.id.menu)).setTextSize(TypedValue.COMPLEX_UNIT_PX, 72 * WindowData.scale);
			((TextView)findViewById(R.id.tv)).setTextSize(TypedValue.COMPLEX_UNIT_PX, 72 * WindowData.scale);
			((LinearLayout)findViewById(R.id.slide)).setVisibility(View.GONE);
			((LinearLayout)findViewById(R.id.slide)).removeView(gestureDetectView);
	    	((TextView)findViewById(R.id.menu)).setVisibility(View.GONE);
	    	((TextView)findViewById(R.id.tv)).setText(imageFolderSetArray.get(pageNum).DirectoryName);
	    	// The header text changes back from "n/total" to the folder name and the menu button
	    	// is hidden, since both exist only for the viewer.
	    	adapter=new BitmapAdapter(getApplicationContext(), R.layout.grid_top,imageFolderSetArray.get(pageNum).ImageFolderArray);
		}	
		gridView.setVisibility(View.VISIBLE);
		gridView.setAdapter(adapter);
		gridView.setPadding(0, 0, 0, 0);
		if(currentPage == HOME){
			gridView.setSelection(pageNum);
		}else{
			gridView.setSelection(slideNum);
		}
		// The grid enters from the left, opposite to the forward transitions, which leave to the
		// left.
		TranslateAnimation trans = new TranslateAnimation(-gridView.getWidth(),0, 0, 0);
		trans.setDuration(300);
		gridView.startAnimation(trans);
	}
	  /**
	   * Back walks up one level: the folder's images go to the folder grid, the viewer closes and
	   * the ad strip comes back, and an open menu closes. During MOVING, Back is ignored, and only
	   * from the folder grid is the press passed to the default handling.
	   */
	  @Override
	  public boolean onKeyDown( int keyCode, KeyEvent event ) {
	    boolean ret = false;
	    switch( keyCode ) {
	    	case KeyEvent.KEYCODE_BACK:
	    		// HOME is set at once, and the grid slides out to the right before it is refilled.
	    		if(currentPage == CATEGORY){
	    			currentPage = HOME;
					GridView gridView = (GridView)findViewById(R.id.gv);
					gridView.setNumColumns(3);
					gridView.setPadding(0, 0, 0, 0);
					TranslateAnimation trans = new TranslateAnimation(0, gridView.getWidth(), 0, 0);
					trans.setDuration(300);
					trans.setAnimationListener(new AnimationListener(){
						@Override
						public void onAnimationStart(Animation animation) {
						}
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						@Override
						public void onAnimationEnd(Animation animation) {
							((TextView)findViewById(R.id.tv)).setText("Gallery PIC");
							// categoryPage2 needs pageNum to select the folder just left, so
							// pageNum is reset to -1 only after it returns.
							categoryPage2();
							pageNum = -1;
						}
						});
					gridView.startAnimation(trans);
	    		}else if(currentPage == GALARY){
	    			// Grows the ad strip from 0 back to 100 * scale over 400 ms, with a fade-in
	    			// that starts 600 ms later and lasts 600 ms.
	    			final LinearLayout expandable = (LinearLayout) findViewById(R.id.ad);
	    	    	AnimationSet as  = new AnimationSet(true);
	    	    	final HeightAnimation heightAnim = new HeightAnimation(expandable, 0, (int) (100 * WindowData.scale));
	    	    	heightAnim.setDuration(400);
	    	    	AlphaAnimation aa = new AlphaAnimation(0, 1);
	    	    	aa.setStartOffset(600);
	    	    	aa.setDuration(600);
	    	    	as.addAnimation(heightAnim);
	    	    	as.addAnimation(aa);
	    	    	expandable.startAnimation(as);
	    	    	// The viewer is asked to finish. currentPage stays GALARY until MoveFinish
	    	    	// sets CATEGORY.
	    	    	gestureDetectView.finishView();
	    	    	// The dialog appears only when a previous Back press already set the flag and
	    	    	// no MoveFinish has cleared it since. OK finishes the activity, and cancel
	    	    	// does nothing.
	    	    	if(finshBool){
	    	    		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
	    	    		alertDialogBuilder.setTitle("GalleryPic");
	    	    		alertDialogBuilder.setMessage("Close");
	    	    		alertDialogBuilder.setPositiveButton("ok",
	    	    		                new DialogInterface.OnClickListener() {
	    	    		                    @Override
	    	    		                    public void onClick(DialogInterface dialog, int which) {
	    	    		        				finish();
	    	    		                    }
	    	    		                });
	    	    		alertDialogBuilder.setNegativeButton("cancel",new DialogInterface.OnClickListener() {
    		                @Override
    		                public void onClick(DialogInterface dialog, int which) {
    		                	// 処理なし
    		                }
    	    		});
	    	    		alertDialogBuilder.setCancelable(true);
	    	    		AlertDialog alertDialog = alertDialogBuilder.create();
	    	    		alertDialog.show();
	    	    	}
	    	    	// Set after the check, so the first Back press in the viewer never shows the
	    	    	// dialog.
	    	    	finshBool=true;
	    		}else if(currentPage == MENU){
	    			// Same path as the close button: the state returns to the viewer and closeMenu
	    			// restores the menu button once the panel is gone.
	    			currentPage = GALARY;
	    			closeMenu();
	    		}else if(currentPage == MOVING){
	    			// 処理なし
	    		}else{
	    			// Only from the folder grid does Back reach the default Activity handling. The
	    			// handled branches return false.
	    			ret = super.onKeyDown( keyCode, event );
	    		}
	    		break;
	    	default:
	    		ret = super.onKeyDown( keyCode, event );
	    		break;
	    }
	    return ret;
	  }

	  /**
	   * True only when external storage is mounted, read-write or read-only. Any other state makes
	   * onCreate show the SDCARD DENY dialog.
	   */
	  private boolean sdcardReadReady() {
		    String state = Environment.getExternalStorageState();
		    return Environment.MEDIA_MOUNTED.equals( state ) || Environment.MEDIA_MOUNTED_READ_ONLY.equals( state );
		  }
}
