/*
 * Plain record for one gallery entry. It holds the folder name, the image path, the MediaStore
 * image id used for thumbnails, a rotation in degrees, and a child list that starts empty.
 */
package net.selteza.gallerypic;

import java.util.ArrayList;

public class ImageFolderSet {
	
	public String DirectoryName = "";

	public String ImagePath = "";

	public long BitmapLong = 0;

	public int Orientation = 0;

	public ArrayList<ImageFolderSet> ImageFolderArray;

	public ImageFolderSet(String _DirectoryName, String _ImagePath,
			long _BitmapLong, int _Orientation) {
		this.DirectoryName = _DirectoryName;
		this.ImagePath = _ImagePath;
		this.BitmapLong = _BitmapLong;
		this.Orientation = _Orientation;
		this.ImageFolderArray = new ArrayList<ImageFolderSet>();
	}
}
