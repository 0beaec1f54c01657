/*
 * Names the input maps and gives each one a bit flag. A mask equals 1 shifted by the name's index
 * in slInputMapName; for example, ThreadView at index 4 has MASK_THREADVIEW 16. The INDEX
 * constants point into that array and into V2CInputMap.vimlInputMaps.
 */
package org.welrazo.v2c;

public interface V2CInputMapConstants {
	
	int INDEX_THREADVIEW = 4;
	int INDEX_TVSELTEXT = 5;
	
	int MASK_GLOBAL = 1;
	int MASK_BOARDTREE = 2;
	int MASK_FAVORITE = 4;
	int MASK_THREADLIST = 8;
	int MASK_THREADVIEW = 16;
	int MASK_TVSELTEXT = 32;
	int MASK_WRITE = 64;
	int MASK_BOARDTREEMINISEARCH = 128;
	int MASK_THREADLISTMINISEARCH = 256;
	int MASK_THREADVIEWMINISEARCH = 512;
	int MASK_IMAGECACHELIST = 1024;
	int MASK_IMAGEPOPUP = 2048;
	int MASK_IMAGEWINDOW = 4096;
	
	public static final String[] slInputMapName = {
			"Global",
			"BoardTree",
			"Favorite",
			"ThreadList",
			"ThreadView",
			"TVSelText",
			"Write",
			"BoardTreeMiniSearch",
			"ThreadListMiniSearch",
			"ThreadViewMiniSearch",
			"ImageCacheList",
			"ImagePopup",
			"ImageWindow" };

}
