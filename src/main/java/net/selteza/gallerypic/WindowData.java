/*
 * Static screen size, density scale and asset manager shared by the views; these must be set
 * before a BitmapAdapter is created.
 */
package net.selteza.gallerypic;

import android.content.res.AssetManager;
import android.graphics.Matrix;

public class WindowData {

	public static AssetManager amanager = null;

	public static int width = 0;

	public static int height = 0;

	public static float scale = 0;

	public static Matrix matrix = null;

}
