/*
 * Stands for a link segment's thumbnail image as a text segment placed at that segment's start,
 * with a size taken from the link's thumbnail.
 */
package org.welrazo.v2c;

public class V2CThumbnailImageTextSegment extends V2CTextSegment
  implements V2CURLHolder {

	V2CLinkTextSegment vLinkTextSegment;
	V2CLink vLink;

	public V2CThumbnailImageTextSegment(V2CLinkTextSegment seg) {
		super(seg.clMsg, seg.iSegmentStart, seg.iSegmentStart,
		  16);
		vLinkTextSegment = seg;
		// The link is fetched once, without creation; width, height and image use this cached
		// value, while getLink(boolean) asks the link segment again each time.
		vLink = seg.getLink(false);
	}

	V2CImageSet getImage() {
		return vLink != null ? vLink.getThumbnail() : null;
	}

	V2CLinkTextSegment getLinkTextSegment() {
		return vLinkTextSegment;
	}

	V2CLink getLink() {
		return vLink;
	}

	public String getURLString() {
		return vLinkTextSegment.getURLString();
	}

	public V2CLink getLink(boolean bCreate) {
		return vLinkTextSegment.getLink(bCreate);
	}

	int getWidth() {
		// A null link or a negative thumbnail width gives 0, so layout never gets a negative size.
		return vLink != null ? Math.max(vLink.getThumbnailWidth(), 0) : 0;
	}

	int getHeight() {
		return vLink != null ? Math.max(vLink.getThumbnailHeight(), 0) : 0;
	}
}
