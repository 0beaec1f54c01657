/*
 * A message text segment holding one link. It turns the raw link text into a full URL and keeps
 * the matching link-history entry in step with it. It also caches whether the link is an image, a
 * movie or on the NG list. The cache is refreshed when the short-URL or NG data it depends on is
 * reported as changed.
 */
package org.welrazo.v2c;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;

public final class V2CLinkTextSegment extends V2CResTextSegment implements V2CURLHolder {

    /**
     * Shared by all segments so that each malformed URL string is logged only once.
     */
    private static final HashSet hsWrongURLs = new HashSet();

    String sURL;
    V2CLink vlLink;
    Object oKey;
    int nLastCheckTime;
    boolean bSuppressAutoDL;
    boolean bTypeChecked;
    boolean bImage;
    boolean bMovie;
    short shShortURL;
    short shNGURL;

    public V2CLinkTextSegment(int nResId, char[] ca, int nStart, int nLen) {
        super(nResId, ca, nStart, nLen, 8);
    }

    public V2CLinkTextSegment(int nResId, char[] ca, int nStart, int nLen, String u, boolean fSuppressAutoDL) {
        super(nResId, ca, nStart, nLen, 8);
        bSuppressAutoDL = fSuppressAutoDL;
        parseURL(u);
    }

    /**
     * The thumbnail key is refetched only when the link object itself changes, so setting the same
     * link again keeps the cached key.
     */
    void setLink(V2CLink vLink) {
        V2CLink vOld = vlLink;
        vlLink = vLink;
        if(vLink != vOld) {
            if(vLink != null) {
                oKey = vLink.getThumbnailKey();
            }
            else {
                oKey = null;
            }
        }
    }

    /**
     * Fills in a key that getThumbnailKey did not yet have when the link was set.
     */
    void checkThumbnailKey() {
        if(vlLink != null && oKey == null) {
            oKey = vlLink.getThumbnailKey();
        }
    }

    public boolean parseURL() {
        return parseURL(new String(clMsg, iSegmentStart, nLength));
    }

    /**
     * nPos is an absolute index into clMsg, and nLen is the length of the host-name label.
     * Example: a segment starting at 10 with length 20, and a label at 17 of length 3, keeps chars
     * 10–16, inserts "xn--" plus the punycode, and then appends the 10 chars from 20 to 29.
     */
    public boolean parseURL(boolean fHostName, int nPos, int nLen) {
        if(!fHostName) return parseURL();
        // replace the host name part at nPos with its punycode form
        StringBuffer sb = new StringBuffer(nLength + nLen * 4);
        sb.append(clMsg, iSegmentStart, nPos - iSegmentStart);
        sb.append("xn--");
        String sPunycode;
        try {
            sPunycode = V2CMiscUtil2.toPunycode(new String(clMsg, nPos, nLen));
        }
        catch(Exception e) {
            return false;
        }
        if(sPunycode == null) return false;
        sb.append(sPunycode);
        sb.append(clMsg, nPos + nLen, nLength - (nPos + nLen - iSegmentStart));
        return parseURL(sb.toString());
    }

    private boolean parseURL(String u) {
        {
            char ch = u.charAt(0);
            if(ch != 'h') {
                if(ch == 't') {
                    if(u.charAt(1) == 't') {
                        u = "h" + u;
                    }
                    else {
                        u = "ht" + u;
                    }
                }
                else if(ch == 'w') {
                    u = "http://" + u;
                }
                else if(ch == '@') {
                    u = "http://twitter.com/" + u.substring(1);
                }
                else if(ch == '#') {
                    u = "http://twitter.com/#search?q=" + V2CJPConverter.urlEncode(u, "UTF-8");
                }
                else if(ch == '＃') {
                    u = "http://twitter.com/#search?q=%23" + V2CJPConverter.urlEncode(u.substring(1), "UTF-8");
                }
            }
        }
        if(u.length() > 14 && u.charAt(13) == '/' && u.startsWith("http://ime.nu")) {
            u = "http://" + u.substring(14);
        }

        int nFixedStart;
        if(u.charAt(0) == 'f') nFixedStart = 6;
        else {
            nFixedStart = u.charAt(4) == ':' ? 7 : 8;
        }
        if(u.length() <= nFixedStart) return false;

        return setURLString(u);
    }

    /**
     * On a malformed URL, sURL is left null, so the link-lookup methods do nothing for this
     * segment.
     */
    boolean setURLString(String u) {
        sURL = V2CMiscUtil.replaceURLEscapes(u);
        try {
            new URL(sURL);
        }
        catch(MalformedURLException e) {
            sURL = null;
            if(!hsWrongURLs.contains(u)) {
                V2CMiscUtil.printMalformedURLException(e);
                hsWrongURLs.add(u);
            }
            return false;
        }
        setLink(V2CLink.getFromHistory(sURL));
        return true;
    }

    public String getURLString() {
        return sURL;
    }

    boolean isHTTP() {
        return sURL != null && sURL.toLowerCase().startsWith("http");
    }

    /**
     * The history is reread only when V2CLink reports a change since the last check; nTime becomes
     * the new check time.
     */
    V2CLink getLink(int nTime) {
        if(sURL != null && V2CLink.changedSince(nLastCheckTime)) {
            setLink(V2CLink.getFromHistory(sURL));
            nLastCheckTime = nTime;
        }
        return vlLink;
    }

    public V2CLink getLink(boolean fForce) {
        if(fForce && sURL != null) {
            setLink(V2CLink.getFromHistory(sURL));
        }
        return vlLink;
    }

    V2CLink getLinkForNGFile() {
        return vlLink != null
            ? vlLink
            : V2CLink.getLinkForNGFile(sURL);
    }

    /**
     * Only a missing link is created, and an existing one is returned unchanged.
     */
    V2CLink getLinkOrCreate(boolean fHistory) {
        if(vlLink == null && sURL != null) {
            setLink(V2CLink.getLinkOrCreate0(sURL, fHistory));
        }
        return vlLink;
    }

    void addToNGFile(String img) {
        V2CLink vl = getLinkForNGFile();
        if(vl != null) {
            vl.addToNGFile(img);
        }
    }

    void deleteLinkCache() {
        V2CLink vl = vlLink;
        setLink(null);
        if(vl != null) {
            vl.deleteHistory();
        }
    }

    void disableLink() {
        if(vlLink == null) {
            if(sURL == null) return;
            setLink(V2CLink.getLinkOrCreate0(sURL, false));
        }
        if(vlLink != null) {
            vlLink.disable();
        }
    }

    boolean getSuppressAutoDL() {
        return bSuppressAutoDL;
    }

    void resetLinkTypeCheck() {
        bMovie = bImage = false;
        bTypeChecked = false;
        shNGURL = 0;
    }

    /**
     * Results are computed once and then reused until the short-URL change count they were stamped
     * with is no longer valid. At that point all flags are cleared and recomputed from the
     * expanded URL.
     */
    private synchronized void checkType() {
        if(bTypeChecked) {
            if(V2CShortURLUtil.isValid(shShortURL)) return;
            shShortURL = V2CShortURLUtil.getChangeCount();
            resetLinkTypeCheck();
        }
        bTypeChecked = true;
        String sExpanded = V2CShortURLUtil.expandTCo(sURL);
        if(sExpanded != null) {
            if(V2CMovieUtil.isMovieURL(sExpanded)) {
                bMovie = true;
            }
            if(V2CMiscUtil.checkImageLink(sExpanded)) {
                bImage = true;
            }
            shNGURL = V2CNGUrl.isNG(sExpanded);
        }
    }

    boolean isMovieLink() {
        checkType();
        return bMovie;
    }

    boolean isImageLink() {
        checkType();
        return bImage;
    }

    boolean isNGURL() {
        checkType();
        short sTemp = shNGURL;
        // The NG flag is rechecked by itself when the NG list has changed, without redoing the
        // image and movie checks.
        if(!V2CNGUrl.isValid(sTemp)) {
            sTemp = V2CNGUrl.isNG(V2CShortURLUtil.expandTCo(sURL));
            shNGURL = sTemp;
        }
        // the high bit marks the URL as NG
        return (sTemp & 0x8000) != 0;
    }
}
