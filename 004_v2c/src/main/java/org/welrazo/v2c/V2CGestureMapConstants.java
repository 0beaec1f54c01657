/*
 * Numbers the gesture maps by index, gives each a one-bit mask at the bit position equal to its
 * index, and lists their names in index order.
 */
package org.welrazo.v2c;

public interface V2CGestureMapConstants
{
	int GESTUREINDEX_GLOBAL		= 0;
	int GESTUREINDEX_BOARDTREE	= 1;
	int GESTUREINDEX_FAVORITE	= 2;
	int GESTUREINDEX_THREADLIST	= 3;
	int GESTUREINDEX_THREADVIEW	= 4;
	int GESTUREINDEX_TVLINK		= 5;
	int GESTUREINDEX_TVTHUMBNAIL= 6;
	int GESTUREINDEX_TVSELTEXT	= 7;
	int GESTUREINDEX_WRITE		= 8;
	int GESTUREINDEX_IMAGEPOPUP = 9;

	int GESTUREMASK_GLOBAL		= 0x0001;
	int GESTUREMASK_BOARDTREE	= 0x0002;
	int GESTUREMASK_FAVORITE	= 0x0004;
	int GESTUREMASK_THREADLIST	= 0x0008;
	int GESTUREMASK_THREADVIEW	= 0x0010;
	int GESTUREMASK_TVLINK		= 0x0020;
	int GESTUREMASK_TVTHUMBNAIL	= 0x0040;
	int GESTUREMASK_TVSELTEXT	= 0x0080;
	int GESTUREMASK_WRITE		= 0x0100;
	int GESTUREMASK_IMAGEPOPUP  = 0x0200;
	/**
	 * The TVLINK, TVTHUMBNAIL and TVSELTEXT masks combined, which is 0x00E0.
	 */
	int GESTUREMASK_TVLTS = GESTUREMASK_TVLINK | GESTUREMASK_TVTHUMBNAIL | GESTUREMASK_TVSELTEXT;

	/**
	 * Indexed by the GESTUREINDEX values, so entry 4 is "ThreadView".
	 */
	String[] slGestureMapName = {
			"Global",
			"BoardTree",
			"Favorite",
			"ThreadList",
			"ThreadView",
			"TVLink",
			"TVThumbnail",
			"TVSelText",
			"Write",
			"ImagePopup"
	};
}
