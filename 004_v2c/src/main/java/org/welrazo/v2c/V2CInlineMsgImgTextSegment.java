package org.welrazo.v2c;

import java.util.HashMap;

/**
 * A text segment for an inline image in a message: an image from the "message" icon folder, drawn
 * at its place in the text.
 */
public class V2CInlineMsgImgTextSegment extends V2CTextSegment
{
	/**
	 * Each image name is loaded once and shared. A failed load caches the error image set, so the
	 * file is not looked up again.
	 */
	private static final HashMap hmImages = new HashMap();

	final String sImageName;

	/**
	 * Start and end are both i, so the segment covers no text.
	 */
	public V2CInlineMsgImgTextSegment(char[] c, int i, String sImageName)
	{
		super(c, i, i, MASK_IMAGE);
		this.sImageName = sImageName;
	}

	V2CImageSet getImageSet()
	{
		if (sImageName == null) return null;
		V2CImageSet vis;
		synchronized (hmImages) {
			if ((vis = (V2CImageSet)hmImages.get(sImageName)) == null) {
				vis = V2CLocalFileHandler.getInlineMsgImg(sImageName);
				if (vis == null)
					vis = V2CLink.getErrorImageSet(false);
				hmImages.put(sImageName, vis);
			}
		}
		return vis;
	}

	int getWidth()
	{
		V2CImageSet vis = getImageSet();
		return vis != null ? Math.max(vis.getWidth(), 0) : 0;
	}

	int getHeight()
	{
		V2CImageSet vis = getImageSet();
		return vis != null ? Math.max(vis.getHeight(), 0) : 0;
	}
}
