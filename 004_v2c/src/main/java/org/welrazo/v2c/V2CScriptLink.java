/*
 * Represents a link for scripts, built from a link text segment, a URL string or a URL object. The
 * string is turned into a URL only when first asked for, and the result is cached. Image detection
 * prefers the segment's own flag while the weakly held segment is still reachable, and otherwise
 * checks the URL text. The image cache file is looked up through the link history.
 */
package org.welrazo.v2c;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;

public final class V2CScriptLink {

    private String sURL;
    private URL vURL;
    /**
     * Held weakly so the wrapper does not keep the segment alive. Once the segment is collected,
     * getType_IMAGE falls back to the URL text.
     */
    private Reference refLinkTextSegment;

    V2CScriptLink (V2CLinkTextSegment vSeg) {
        sURL = vSeg.getURLString();
        refLinkTextSegment = new WeakReference(vSeg);
    }

    V2CScriptLink (String sURL) { this.sURL = sURL; }

    V2CScriptLink (URL vURL) { this.vURL = vURL; }


    public URL getUrl () { return getURL(); }
    /**
     * The parsed URL is cached in vURL. A malformed string clears sURL, so later calls return null
     * without parsing again. Example: "not a url" throws MalformedURLException, sURL becomes null,
     * and every later call stops at the null check.
     */
    public URL getURL () {
        URL vURL = this.vURL;
        if (vURL != null) return vURL;

        String sURL = this.sURL;
        if (sURL == null) return null;
        try {
            vURL = new URL(sURL);
        } catch (MalformedURLException ex) {
            this.sURL = null;
            vURL = null;
        }
        this.vURL = vURL;

        return vURL;
    }

    public boolean getType_IMAGE () {
        // The check runs inside doPrivileged, so the segment and utility calls run with this
        // code's permissions rather than those of the calling script.
        return ((Boolean)AccessController.doPrivileged(new PrivilegedAction() {
            public Object run () { return checkType_IMAGE() ? Boolean.TRUE : Boolean.FALSE; }
            private boolean checkType_IMAGE () {
                Reference refLinkTextSegment = V2CScriptLink.this.refLinkTextSegment;
                if (refLinkTextSegment != null) {
                    V2CLinkTextSegment vSeg = (V2CLinkTextSegment)refLinkTextSegment.get();
                    if (vSeg != null) return vSeg.isImageLink();
                }
                URL vURL = V2CScriptLink.this.getURL();
                return (vURL != null) ? V2CMiscUtil.checkImageLink(vURL.toString()) : false;
            }
        })).booleanValue();
    }

    public File getImageCacheFile () {
        URL vURL = getURL();
        if (vURL == null) return null;
        // Returns null when there is no valid URL or when the link history has no entry for it.
        // Only the file lookup itself runs privileged.
        final V2CLink vl = V2CLink.getFromHistory(vURL);
        if (vl == null) return null;
        return (File)AccessController.doPrivileged(new PrivilegedAction() {
            public Object run () { return vl.getImageFile(); }
        });
    }

    /**
     * Returns null, not a string, when the link has no valid URL.
     */
    public String toString () {
        URL vURL = getURL();
        return (vURL != null) ? vURL.toString() : null;
    }
}
