/*
 * A text segment that carries a URL and is drawn with the linked V2CLink's local image when one
 * exists, otherwise with the shared "SSSP" system image set. The link is looked up lazily and
 * cached in vLink.
 */
package org.welrazo.v2c;

public class V2CSSSPTextSegment
    extends V2CResTextSegment
    implements V2CURLHolder {

    String sURL;
    V2CLink vLink;
    int nLastCheckTime;

    private static final V2CImageSet visSSSP;

    static {
	// The fallback image set is loaded once for the class, with its caption cleared.
	V2CImageSet vis = visSSSP = V2CLocalFileHandler.getSystemImageSet("SSSP");
	vis.setNullCaption();
    }

    public V2CSSSPTextSegment(int nFlags, char[] chContent, String sURL) {
	super(nFlags, chContent, 0,
	      0, 0x20000000);
	this.sURL = sURL;
    }

    public String getURLString() {
	return sURL;
    }

    V2CLink getLink() {
	return vLink;
    }

    V2CLink getLink(int nCheckTime) {
	// vLink is re-read from history only when V2CLink reports changes since the last check, and
	// the caller's check time is then recorded.
	if (V2CLink.changedSince(nLastCheckTime)) {
	    vLink = V2CLink.getFromHistory(sURL);
	    nLastCheckTime = nCheckTime;
	}
	return vLink;
    }

    /**
     * With bCreate true, the link is re-read from history. With false, the cached one is returned.
     */
    public V2CLink getLink(boolean bCreate) {
	if (bCreate) {
	    vLink = V2CLink.getFromHistory(sURL);
	}
	return vLink;
    }

    V2CLink getLinkOrCreate(boolean bForUser) {
	if (vLink == null) {
	    if (sURL != null)
		vLink = V2CLink.getLinkOrCreate(sURL, bForUser);
	}
	return vLink;
    }

    V2CImageSet getImage() {
	return getImage(vLink);
    }

    V2CImageSet getImage(int nCheckTime) {
	return getImage(getLink(nCheckTime));
    }

    private V2CImageSet getImage(V2CLink link) {
	if (link == null) return visSSSP;
	V2CImageSet vis = link.getLocalImage();
	return (vis != null) ? vis : visSSSP;
    }

    /**
     * Does nothing if no link has been resolved yet.
     */
    void deleteIcon() {
	if (vLink != null) {
	    vLink.setProtectCache(false);
	    vLink.deleteHistory();
	}
    }
}
