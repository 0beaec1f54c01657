/*
 * Holds one link inside a message's text. It turns the segment's characters into a repaired URL,
 * checks that URL with java.net.URL, and ties it to a V2CLink from history whose thumbnail key it
 * caches. sURL stays null when parsing fails or has not run, and the link, type and NG methods
 * then return little. Movie, image and NG flags are computed lazily by checkType and cached until
 * resetLinkTypeCheck runs or V2CShortURLUtil.isValid rejects the stored shShortURL.
 */
package org.welrazo.v2c;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;

public final class V2CLinkTextSegment extends V2CResTextSegment implements V2CURLHolder {
  String sURL;
  String expandedUrl;
  V2CLink vlLink;
  Object oKey;
  int nLastCheckTime;
  boolean bSuppressAutoDL;
  boolean bTypeChecked;
  boolean bMovie;
  boolean bImage;
  short shShortURL;
  short shNGURL;
  /**
   * Raw URL strings already reported as malformed; the set is shared by all segments, so each bad
   * string is printed only once.
   */
  private static final HashSet hsWrongURLs = new HashSet();

  /**
   * This constructor leaves sURL null; parseURL() must be called to fill it from the segment text.
   */
  public V2CLinkTextSegment(int nMessageNo,
      char[] clMsg_, int iSegmentStart_, int nLength_) {
    super(nMessageNo, clMsg_, iSegmentStart_, nLength_, 8);
  }

  public V2CLinkTextSegment(int nMessageNo,
      char[] clMsg_, int iSegmentStart_, int nLength_,
      String sURL_, boolean bSuppressAutoDL_) {
    super(nMessageNo, clMsg_, iSegmentStart_, nLength_, 8);

    bSuppressAutoDL = bSuppressAutoDL_;
    parseURL(sURL_);
  }

  /**
   * oKey is refreshed only when the link object changes, so setting the same link again keeps a
   * key already cached, and setting null clears the key.
   */
  void setLink(V2CLink vlLink_) {
    V2CLink vlLink_old = vlLink;

    vlLink = vlLink_;
    if (vlLink_ != vlLink_old) {
      if (vlLink_ != null)
        oKey = vlLink_.getThumbnailKey();
      else
        oKey = null;
    }
  }

  /**
   * Fills in the thumbnail key if it was still null when the link was set.
   */
  void checkThumbnailKey() {
    if ((vlLink != null) && (oKey == null))
     oKey = vlLink.getThumbnailKey();
  }

  public boolean parseURL() {
    return parseURL(new String(clMsg, iSegmentStart, nLength));
  }

  public boolean parseURL(boolean isHostPunyCode_, int iHostStart_, int nHostLength_) {
    if (!isHostPunyCode_)
      return parseURL();

    // Rebuilds the URL with the host in ASCII form: the text before the host, then "xn--", then
    // the host's punycode, then the rest of the segment. It returns false when the conversion
    // throws or yields null.
    StringBuffer sbURL = new StringBuffer(nLength + nHostLength_ * 4);

    sbURL.append(clMsg, iSegmentStart, iHostStart_ - iSegmentStart);
    sbURL.append("xn--");

    String sHostPunycode;
    try {
      sHostPunycode = V2CMiscUtil2.toPunycode(new String(clMsg, iHostStart_, nHostLength_));
    } catch (Exception ex) {
      return false;
    }
    if (sHostPunycode == null)
      return false;

    sbURL.append(sHostPunycode);
    // The tail length is the segment length minus the characters up to the host's end. For
    // example, with start 10, length 20 and a host at 17 of length 5, the tail copies 8
    // characters, from 22 to 30.
    sbURL.append(clMsg, iHostStart_ + nHostLength_, nLength - (iHostStart_ + nHostLength_ - iSegmentStart));

    return parseURL(sbURL.toString());
  }

  private boolean parseURL(String sURL_) {
    byte nPrefixLen;
    char firstChar = sURL_.charAt(0);

    if (firstChar != 'h') {
      if (firstChar == 't')
        if (sURL_.charAt(1) == 't')    // tt
          sURL_ = "h" + sURL_;
        else    // tp
          sURL_ = "ht" + sURL_;
      else if (firstChar == 'w')  // ww
        sURL_ = "http://" + sURL_;
      else if (firstChar == '@')
        sURL_ = "http://twitter.com/" + sURL_.substring(1);
      else if (firstChar == '#')
        sURL_ = "http://twitter.com/#search?q=" + V2CJPConverter.urlEncode(sURL_, "UTF-8");
      else if (firstChar == '＃')
        sURL_ = "http://twitter.com/#search?q=%23" + V2CJPConverter.urlEncode(sURL_.substring(1), "UTF-8");
    }

    int len = sURL_.length();

    // ime.nu のリダイレクトを外す
    if ((len > 14) && (sURL_.charAt(13) == '/') && sURL_.startsWith("http://ime.nu"))
      sURL_ = "http://" + sURL_.substring(14);

    if (firstChar == 'f')
      nPrefixLen = 6;
    else
      nPrefixLen = (sURL_.charAt(4) != ':') ? (byte)8 : (byte)7;

    if (sURL_.length() <= nPrefixLen)
      return false;

    return setURLString(sURL_);
  }

  /**
   * sURL holds the unescaped form and keeps it only if java.net.URL accepts it. On failure sURL
   * becomes null, the exception is printed the first time this raw string fails, and false is
   * returned. On success the link is looked up in history by the unescaped form.
   */
  boolean setURLString(final String sURL_) {
    final String sURL_unescape = V2CMiscUtil.replaceURLEscapes(sURL_);

    sURL = sURL_unescape;
    try {
      new URL(sURL_unescape);
    } catch (MalformedURLException ex) {
      sURL = null;
      if (!hsWrongURLs.contains(sURL_)) {
        V2CMiscUtil.printMalformedURLException(ex);
        hsWrongURLs.add(sURL_);
      }
      return false;
    }

    setLink(V2CLink.getFromHistory(sURL_unescape));

    return true;
  }

  @Override
  public String getURLString() {
    return sURL;
  }

  String getInstagramImageUrl(final String sUrl_) {
    if (sUrl_ == null) {
      return null;
    }

    if (sUrl_.indexOf("https://www.instagram.com/p/") == 0) {
      return sUrl_ + "media/";
    }

    if (sUrl_.indexOf("https://instagram.com/p/") == 0) {
      return sUrl_ + "media/";
    }

    return null;
  }

  /**
   * Only for segments marked as images, this tries sURL and then expandedUrl for an Instagram
   * media URL. bImage is set only by checkType, so before isImageLink, isMovieLink or isNGURL has
   * run, sURL is returned.
   */
  public String getImageURLString() {
    if (bImage) {
      String sUrl = getInstagramImageUrl(sURL);
      if (sUrl != null) {
        return sUrl;
      }

      sUrl = getInstagramImageUrl(expandedUrl);
      if (sUrl != null) {
        return sUrl;
      }
    }

    return sURL;
  }

  /**
   * The test for the "http" prefix ignores case, so https URLs count too; it returns false when
   * sURL is null.
   */
  boolean isHTTP() {
    if ((sURL != null)
        && sURL.toLowerCase().startsWith("http")) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * The link is re-read from history only when V2CLink.changedSince is true for the counter saved
   * at the last refresh, and then the caller's counter is saved. With sURL null, the cached link
   * is returned as it is.
   */
  V2CLink getLink(int nAutoReloadCheckCounter) {
    if ((sURL != null)
        && V2CLink.changedSince(nLastCheckTime)) {
      setLink(V2CLink.getFromHistory(sURL));
      nLastCheckTime = nAutoReloadCheckCounter;
    }
    return vlLink;
  }

  /**
   * The link is re-read from history only when the caller asks and sURL is set; otherwise the
   * cached link, possibly null, is returned.
   */
  @Override
  public V2CLink getLink(boolean bRefresh) {
    if (bRefresh) {
      if (sURL != null)
        setLink(V2CLink.getFromHistory(sURL));
    }
    return vlLink;
  }

  /**
   * Returns the cached link or, without caching it, the one V2CLink.getLinkForNGFile gives for
   * sURL.
   */
  V2CLink getLinkForNGFile() {
    return (vlLink == null) ? V2CLink.getLinkForNGFile(sURL) : vlLink; 
  }

  /**
   * A link is fetched or created only when none is cached, and it is stored through setLink so
   * later calls reuse it.
   */
  V2CLink getLinkOrCreate(boolean bGetAnyway_) {
    if ((vlLink == null) && (sURL != null))
      setLink(V2CLink.getLinkOrCreate0(sURL, bGetAnyway_));
    return vlLink;
  }

  void addToNGFile(String entry_) {
    V2CLink vlLink = getLinkForNGFile();

    if (vlLink != null)
      vlLink.addToNGFile(entry_);
  }

  /**
   * The cached link and key are cleared before the old link's history is deleted.
   */
  void deleteLinkCache() {
    V2CLink vlLink_old = vlLink;

    setLink(null);
    if (vlLink_old != null)
      vlLink_old.deleteHistory();
  }

  /**
   * A link is fetched and cached first if none is cached; nothing happens when sURL is null.
   */
  void disableLink() {
    if (vlLink == null) {
      if (sURL == null)
        return;
      setLink(V2CLink.getLinkOrCreate0(sURL, false));
    }

    if (vlLink != null)
      vlLink.disable();
  }

  boolean getSuppressAutoDL() {
    return bSuppressAutoDL;
  }

  /**
   * Makes the next checkType recompute the flags; shShortURL and expandedUrl are kept.
   */
  void resetLinkTypeCheck() {
    bTypeChecked = false;
    bMovie = false;
    bImage = false;
    shNGURL = 0;
  }

  /**
   * Synchronized so that one caller at a time computes the flags. A cached result stands while
   * V2CShortURLUtil.isValid accepts shShortURL; otherwise the current change count is stored and
   * the flags are cleared. bTypeChecked is set before the work, so if expandTCo returns null the
   * flags stay false until the next invalidation.
   */
  private synchronized void checkType() {
    if (bTypeChecked) {
      if (V2CShortURLUtil.isValid(shShortURL))
        return;

      shShortURL = V2CShortURLUtil.getChangeCount();
      resetLinkTypeCheck();
    }
    bTypeChecked = true;

    String url = V2CShortURLUtil.expandTCo(sURL);
    if (url == null) {
      return;
    }

    expandedUrl = url;

    // The tests use the expanded URL and each one only sets its own flag, so a URL can be marked
    // as both a movie and an image.
    if (V2CMovieUtil.isMovieURL(url)) {
      bMovie = true;
    }

    if (url.contains(".jpg:")) {
      bImage = true;
    }

    if (getInstagramImageUrl(url) != null) {
      bImage = true;
    }

    if (V2CMiscUtil.checkImageLink(url)) {
      bImage = true;
    }

    shNGURL = V2CNGUrl.isNG(url);
  }

  boolean isMovieLink() {
    checkType();
    return bMovie;
  }

  boolean isImageLink() {
    checkType();
    return bImage;
  }

  /**
   * The NG code is recomputed when V2CNGUrl.isValid rejects the cached one. Only bit 0x8000 of the
   * code decides the answer.
   */
  boolean isNGURL() {
    checkType();

    short sh = shNGURL;
    if (!V2CNGUrl.isValid(sh)) {
      sh = V2CNGUrl.isNG(V2CShortURLUtil.expandTCo(sURL));
      shNGURL = sh;
    }
 
    return (sh & 0x8000) != 0;
  }
}
