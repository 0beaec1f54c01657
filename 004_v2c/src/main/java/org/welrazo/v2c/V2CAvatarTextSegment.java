/*
 * Keeps one shared V2CAvatarTextSegment per avatar name in a static map, and synchronizing on that
 * map makes lookup and insertion atomic. Each segment loads its avatar image lazily once and falls
 * back to an error image set when the local loader returns null.
 */
package org.welrazo.v2c;

import java.util.HashMap;

public class V2CAvatarTextSegment extends V2CTextSegment {
	private static final HashMap hmTextSegments = new HashMap();
	static V2CAvatarTextSegment createTextSegment(String sAvatar) {
		// Null or empty names return null and are never cached.
		if (sAvatar == null || sAvatar.length() == 0)
			return null;
		V2CAvatarTextSegment rv;
		synchronized (hmTextSegments) {
			rv = (V2CAvatarTextSegment)hmTextSegments.get(sAvatar);
			if (rv == null) {
				rv = new V2CAvatarTextSegment(sAvatar);
				hmTextSegments.put(sAvatar, rv);
			}
		}
		return rv;
	}

	final String sAvatar;

	public V2CAvatarTextSegment(String sAvatar) {
		super(0, 536870912);
		nSubType = 1;
		this.sAvatar = sAvatar;
	}

	String getAvatarName() {
		return sAvatar;
	}

	V2CImageSet visImage;
	synchronized V2CImageSet getImage() {
		if (visImage != null)
			return visImage;
		V2CImageSet vis = V2CLocalFileHandler.getAvatarImage(sAvatar);
		if (vis == null)
			vis = V2CLink.getErrorImageSet(false);
		return visImage = vis;
	}
}
