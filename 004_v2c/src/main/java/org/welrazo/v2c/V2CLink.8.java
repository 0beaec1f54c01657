package org.welrazo.v2c;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.ref.Reference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class V2CLink implements Comparable {

  private static final HashMap hmDownloadThread = new HashMap();
  private static final HashMap vNoImageTitles = new HashMap();

  static boolean bCreateThumbnail;
  static boolean bAutoDisplayCachedThumbnail;
  static int nThumbnailWidth, nThumbnailHeight;

  static boolean bSlideShowPanelShown, bImageViewerShown;

  static V2CImageSet visError, visWarning;

  static int nMaxDLImageFileSize;

  private static final int nAvailableProcessors;
  private static int iCreateThumbnailMonitor;
  private static final Object[] olCreateThumbnailMonitor;

  String sURL;
  URL uURL;
  short nResponseCode;
  String sResponseMessage;

  private String sLocation;
  int nContentLength;
  String sContentType;
  long lDate;

  volatile boolean bChecking, bImageLoading;
  volatile byte iImageDisplayable;
  volatile Reference refImageSet;

  volatile V2CImageSet visThumbnail;
  int iImgSHA1H;
  long lImgSHA1M, lImgSHA1L;

  volatile byte nImageExt = -1;

  boolean bProtectCache;
  boolean bMosaic;
  boolean bNewImage;

  private static class DownloadInfo {
    final Thread thDownloadThread;
    int nDownloadedLength;

    DownloadInfo(Thread thDownloadThread) {
      this.thDownloadThread = thDownloadThread;
    }
  }

  /**
   * Picks a file name for saving the image into iddir. Returns null when iddir already holds a
   * file with this image's SHA-1, either under the chosen name or under one of its numbered
   * variants.
   */
  String getImageFileName(File iddir) {
    String szFileName = null;
    String szExt = null;
    URL url = getURL();

    if (url != null) {
      String szQS = url.getQuery();
      if (szQS != null) {
        String[] saQS = V2CMiscUtil.split(szQS, '&', true);
        if (saQS != null) {
          // Scans the query parameters from last to first, and every match overwrites the one
          // before. The earliest parameter whose value looks like an image file name therefore
          // wins. A value that is only an extension, such as ".jpg", is not used. Neither is a
          // value that ends in '/'.
          for (int i = saQS.length - 1; i >=0; i--) {
            String s = saQS[i];
            int j = s.indexOf('=');
            if (j >= 0) {
              String t = s.substring(j + 1);
              if (V2CMiscUtil.checkImageExtension(t) && t.lastIndexOf('.') != 0) {
                j = t.lastIndexOf('/');
                if (j < 0) {
                  szFileName = t;
                }
                else if (j < t.length() - 1) {
                  szFileName = t.substring(j + 1);
                }
              }
            }
          }
        }
      }
      if (szFileName == null) {
        String szFile = url.getPath();
        int k = szFile.lastIndexOf('/');
        if (k >= 0 && k != szFile.length() - 1) {
          szFileName = szFile.substring(k + 1);
        }
      }
    }

    // A name without an image extension keeps its base, and its own extension goes to szExt as a
    // fallback. A name whose only dot is at position 0, or that has no dot at all, is dropped in
    // favour of the SHA-1 based name.
    if (szFileName != null && !V2CMiscUtil.checkImageExtension(szFileName)) {
      int k = szFileName.lastIndexOf('.');
      if (k > 0) {
        szExt = szFileName.substring(k);
        szFileName = szFileName.substring(0, k);
      }
      else {
        szFileName = null;
      }
    }
    if (szFileName == null) {
      szFileName = new StringBuffer().append("imc_").append(V2CSHA1Value.toString(iImgSHA1H, lImgSHA1M, lImgSHA1L)).toString();
    }

    {
      // A '.' fourth or fifth from the end counts as an existing 3- or 4-letter extension.
      // Otherwise the extension comes from getImageExtension, then from the split-off szExt, and
      // last from the tail of the URL. For example, "photo" becomes "photo.jpg".
      int i = szFileName.length();
      if (i < 4 || szFileName.charAt(i - 4) != '.') {
        if (i < 5 || szFileName.charAt(i - 5) != '.') {
          String szImgExt;
          if ((szImgExt = getImageExtension()) == null) {
            szImgExt = szExt;
          }
          if (szImgExt != null) {
            szFileName += szImgExt;
          }
          else if (sURL.charAt(sURL.length() - 4) == '.') {
            szFileName += sURL.substring(sURL.length() - 4);
          }
          else if (sURL.charAt(sURL.length() - 5) == '.') {
            szFileName += sURL.substring(sURL.length() - 5);
          }
        }
      }
    }

    szFileName = V2CLocalFileHandler.checkFileName(szFileName);

    // Without a usable directory there is nothing to collide with, so no existence check is made.
    if (iddir == null || !iddir.isDirectory()) {
      return szFileName;
    }
    File file = new File(iddir, szFileName);
    if (!file.exists()) {
      return szFileName;
    }
    // The same image is already saved under this name, so nothing needs writing.
    if (matches(V2CLocalFileHandler.calcSHA1Value(file))) {
      return null;
    }

    getImageFile();

    // look for a free "name(n).ext" that does not hold a different image
    int _i = szFileName.length(), _i2;
    String szFileName2;
    // The last dot is treated as an extension only if it lies within the last five characters.
    // "pic.jpg" is tried as "pic(1).jpg", "pic(2).jpg" and so on.
    if ((_i2 = szFileName.lastIndexOf('.')) >= _i - 5) {
      szFileName2 = szFileName.substring(0, _i2);
      szExt = szFileName.substring(_i2);
    }
    else {
      szFileName2 = szFileName;
      szExt = "";
    }
    // At most 9999 numbered names are tried. If every one is taken by a different image, the
    // unnumbered name is returned.
    for (int n = 1; n < 10000; n++) {
      String szFileName3 = new StringBuffer().append(szFileName2).append("(").append(n).append(")").append(szExt).toString();
      file = new File(iddir, szFileName3);
      if (!file.exists()) {
        return szFileName3;
      }
      if (matches(V2CLocalFileHandler.calcSHA1Value(file))) {
        return null;
      }
    }

    return szFileName;
  }

  boolean matches(V2CSHA1Value sv) {
    return sv != null && iImgSHA1H == sv.iHV && lImgSHA1M == sv.lMV && lImgSHA1L == sv.lLV;
  }

  File createExpImageFile() {
    String szFileName;

    if (!hasImageCache()) {
      return null;
    }

    // getImageFileName with a null directory skips all collision checks.
    if ((szFileName = getImageFileName(null)) == null || szFileName.length() == 0) {
      return null;
    }

    return V2CLocalFileHandler.createExpImageFile
      (iImgSHA1H, lImgSHA1M, lImgSHA1L, getImageExtension(), szFileName);
  }

  /**
   * The warning image is used only when the failed set reports an exceeded size limit. A null set
   * gives the error image.
   */
  private static V2CImageSet getErrorImageSet(V2CImageSet visWarn) {
    return getErrorImageSet(visWarn != null && visWarn.isSizeLimitExceeded());
  }

  /**
   * Both placeholder sets are loaded on first use and then kept in static fields, with their
   * captions cleared.
   */
  static V2CImageSet getErrorImageSet(boolean bWarning) {
    V2CImageSet vis;
    if (bWarning) {
      if ((vis = visWarning) == null) {
        vis = V2CLocalFileHandler.getSystemImageSet("ImageWarning");
        vis.setNullCaption();
        visWarning = vis;
      }
    }
    else {
      if ((vis = visError) == null) {
        vis = V2CLocalFileHandler.getSystemImageSet("ImageError");
        vis.setNullCaption();
        visError = vis;
      }
    }
    return vis;
  }

  boolean loadCachedThumbnail(boolean bForceCreate) {
    // && binds before ||. The method gives up when thumbnails are off and not forced, or when a
    // thumbnail already exists.
    if (!bForceCreate && !bCreateThumbnail || visThumbnail != null) {
      return false;
    }

    int i;
    V2CImageSet vis;
    BufferedImage bi;
    File file = getThumbnailCacheFile();

    if (!file.exists()) {
      return false;
    }

    i = (int) file.length();

    // Cache files shorter than 4 bytes are unusable and are deleted.
    if (i < 4) {
      file.delete();
      return false;
    }

    if (i > 4) {
      if ((bi = V2CLocalFileHandler.tryRestoreThumbnail(file)) != null) {
        vis = V2CImageSet.createImageSet(bi);
      }
      else {
        vis = V2CImageSet.createImageSet(file, false);
      }
      if (vis == null || !vis.isOK()) {
        return false;
      }
      vis.setOriginalFile(getImageFile0());
      int iWidth = vis.getWidth(), iHeight = vis.getHeight();
      // the cached thumbnail does not fit the current thumbnail size
      if (iWidth > nThumbnailWidth || iHeight > nThumbnailHeight
          || iWidth < nThumbnailWidth && iHeight < nThumbnailHeight) {
        file.delete();
        return false;
      }
    }
    else {
      // a 4-byte cache file holds only the size of an image small enough to be its own thumbnail
      byte bData[];
      int iWidth, iHeight;

      if ((bData = V2CLocalFileHandler.restoreBytesFromFile(file)) == null || bData.length != 4) {
        return false;
      }
      // Width and height are stored as big-endian 16-bit values. The bytes 0x01 0x2C give 300.
      iWidth = (bData[0] & 0xff) << 8 | bData[1] & 0xff;
      iHeight = (bData[2] & 0xff) << 8 | bData[3] & 0xff;
      if (iWidth > nThumbnailWidth || iHeight > nThumbnailHeight) {
        file.delete();
        return false;
      }
      File imageFile;
      if ((imageFile = getImageFile()) == null) {
        file.delete();
        return false;
      }
      vis = V2CImageSet.createImageSet(imageFile, false);
      if (vis == null || !vis.isOK()) {
        file.delete();
        return false;
      }
      // The cache file is kept here. Only this attempt fails.
      if (vis.getWidth() > nThumbnailWidth || vis.getHeight() > nThumbnailHeight) {
        return false;
      }
    }

    setThumbnailImage(vis);
    V2CMain.vtpDisplayPane.imageThumbnailCreated(this);
    V2CImageCacheList.notifyImageThumbnailChange(this);
    if (bSlideShowPanelShown) {
      V2CSlideShowPanel ssp = V2CSlideShowPanel.getInstance();
      if (ssp != null) {
        ssp.linkStateChanged(this);
      }
    }
    if (bImageViewerShown) {
      V2CImageViewer.notifyLinkStateChange(this);
    }

    return true;
  }

  static boolean getAutoDisplayCachedThumbnail() {
    return bAutoDisplayCachedThumbnail && V2CLocalFileHandler.isThumbnailCacheRootExists();
  }

  void createThumbnail(boolean bForceCreate) {
    V2CImageSet vis;
    File iddir;

    if (!bForceCreate && !bCreateThumbnail || !hasImageCache()) {
      return;
    }

    // The order matters. A cached thumbnail is used first. Nothing is done while the link is being
    // checked or loaded. A local image file is needed before decoding.
    if (loadCachedThumbnail(bForceCreate)) {
      return;
    }
    else if (isChecking()) {
      return;
    }
    else if ((iddir = getImageFile()) == null) {
      return;
    }
    else {
      vis = getImage0();
      if (vis == null) {
        vis = loadLocalImageFile(iddir);
      }
    }

    // rotate among the monitors so that thumbnails can be created in parallel
    int i = V2CLink.iCreateThumbnailMonitor;
    Object oMon = V2CLink.olCreateThumbnailMonitor[i];
    if (nAvailableProcessors > 1) {
      V2CLink.iCreateThumbnailMonitor = (i + 1) % nAvailableProcessors;
    }

    synchronized (oMon) {
      if (vis != null && vis.isOK()) {
        // createScaledInstance sends its own notifications, so the return skips the ones below.
        createScaledInstance(vis, bForceCreate);
        return;
      }
      else {
        setThumbnailImage(getErrorImageSet(vis));
      }

      V2CMain.vtpDisplayPane.imageThumbnailCreated(this);
      V2CImageCacheList.notifyImageThumbnailChange(this);

      if (bSlideShowPanelShown) {
        V2CSlideShowPanel ssp = V2CSlideShowPanel.getInstance();
        if (ssp != null) {
          ssp.linkStateChanged(this);
        }
      }
      if (bImageViewerShown) {
        V2CImageViewer.notifyLinkStateChange(this);
      }
    }
  }

  private void createScaledInstance(V2CImageSet vis, boolean bForceCreate) {

    if (!bForceCreate && !bCreateThumbnail || visThumbnail != null || vis == null || !vis.isOK()) {
      return;
    }

    int iWidth, iHeight;

    iWidth = vis.getWidth();
    iHeight = vis.getHeight();
    vis = V2CImageSet.createImageSet
      (vis, Math.min(Math.min((double) nThumbnailWidth / iWidth, (double) nThumbnailHeight / iHeight), 1.),
       getImageFile());

    // hasImageCache is checked again after scaling. When it no longer holds, neither the cache
    // file nor the thumbnail is set.
    if (!hasImageCache()) {
      return;
    }

    if (vis != null && vis.isOK()) {
      cacheThumbnailImage(vis, iWidth, iHeight);
    }
    else {
      vis = getErrorImageSet(null);
    }

    setThumbnailImage(vis);

    V2CMain.vtpDisplayPane.imageThumbnailCreated(this);
    V2CImageCacheList.notifyImageThumbnailChange(this);
    if (bSlideShowPanelShown) {
      V2CSlideShowPanel ssp = V2CSlideShowPanel.getInstance();
      if (ssp != null) {
        ssp.linkStateChanged(this);
      }
    }
    if (bImageViewerShown) {
      V2CImageViewer.notifyLinkStateChange(this);
    }

    return;
  }

  void createThumbnailBG(boolean bForceCreate) {
    if (!bForceCreate && !bCreateThumbnail || visThumbnail != null || !hasImageCache()) {
      return;
    }
    Thread th = new Thread() {
      public void run() {
        createThumbnail(bForceCreate);
      }
    };
    th.setPriority(V2CApp.getImagePriority());
    th.start();
    return;
  }

  void cacheThumbnailImage(V2CImageSet vis, int iWidth, int iHeight) {
    if (vis == null) {
      return;
    }

    vis.cacheThumbnailImage(getThumbnailCacheFile(), iWidth, iHeight);
  }

  static void setSlideShowPanelShown(boolean bSlideShowPanelShown) {
    V2CLink.bSlideShowPanelShown = bSlideShowPanelShown;
  }

  static void setImageViewerShown(boolean bImageViewerShown) {
    V2CLink.bImageViewerShown = bImageViewerShown;
  }

  int getThumbnailWidth() {
    // A negative width reported by the set reads as 0.
    return visThumbnail != null ? Math.max(visThumbnail.getWidth(), 0) : 0;
  }

  int getThumbnailHeight() {
    return visThumbnail != null ? Math.max(visThumbnail.getHeight(), 0) : 0;
  }

  void showImageProperty() {
    int iOrgWidth = 0, iOrgHeight = 0;
    V2CImageSet vis0, visThum;

    if ((vis0 = getImage0()) != null) {
      iOrgWidth = vis0.getWidth();
      iOrgHeight = vis0.getHeight();
    }
    // The full image may no longer be in memory, so the original size recorded in the thumbnail is
    // used.
    if ((iOrgWidth <= 0 || iOrgHeight <= 0) && (visThum = visThumbnail) != null) {
      iOrgWidth = visThum.getOriginalWidth();
      iOrgHeight = visThum.getOriginalHeight();
    }
    if (iOrgWidth <= 0 || iOrgHeight <= 0) {
      return;
    }

    File file = getImageFile();
    if (file == null) {
      return;
    }

    V2CImageInfo.showPanel(file, iOrgWidth, iOrgHeight);
  }

  void stopDownloading() {
    Object oDownloadInfo;

    if (!isChecking()) {
      return;
    }

    // Only the lookup runs under the map's lock. instanceof also filters out a missing entry.
    synchronized (hmDownloadThread) {
      oDownloadInfo = hmDownloadThread.get(this);
    }

    if (oDownloadInfo instanceof DownloadInfo) {
      ((DownloadInfo) oDownloadInfo).thDownloadThread.interrupt();
    }

    return;
  }

  int getResponseCode() {
    return nResponseCode;
  }

  boolean isEnabled() {
    // Response code 5 marks a disabled link.
    return nResponseCode != 5;
  }

  void setLocationString(String sLocation) {
    this.sLocation = sLocation;
  }

  String getContentType() {
    return sContentType;
  }

  long getDate() {
    return lDate;
  }

  URL getURL() {
    // The parsed URL is cached. A malformed string yields null and is parsed again on the next
    // call.
    if (uURL == null && sURL != null) {
      try {
        uURL = new URL(sURL);
      }
      catch (MalformedURLException e) {
        V2CMiscUtil.printMalformedURLException(e);
        return null;
      }
    }

    return uURL;
  }

  String getURLString() {
    if (sURL == null && uURL != null) {
      sURL = uURL.toString();
    }

    return sURL;
  }

  // may return null
  V2CImageSet getLocalImage() {
    return getImage(false);
  }

  // may return null
  private V2CImageSet getImage(boolean bNoPostProc) {
    V2CImageSet vis;

    // No second load starts while one is running. In that case null is returned.
    if ((vis = getImage0()) == null && !bImageLoading) {
      vis = createLinkImage(bNoPostProc, false, new V2CThreadAndRes());
    }

    return vis;
  }

  private V2CImageSet getImage0() {
    // refImageSet is a Reference, so the image may already be reclaimed. Callers must handle null.
    return refImageSet != null ? (V2CImageSet) refImageSet.get() : null;
  }

  void clearImage() {
    // The panel is notified only when an image reference was actually dropped.
    if (refImageSet != null) {
      refImageSet = null;
      V2CImagePanel.linkCacheCleared(this);
    }
  }

  void clearThumbnail0() {
    visThumbnail = null;
  }

  boolean clearThumbnail(boolean bSyncCacheState) {
    boolean b = visThumbnail != null;

    if (b) {
      visThumbnail = null;
      if (bSyncCacheState) {
        syncCacheState();
      }
    }

    return b;
  }

  V2CImageSet getOrCreateThumbnail(boolean bBackground) {
    V2CImageSet vis;

    if ((vis = visThumbnail) == null && !isChecking() && hasImageCache()) {
      if (bBackground) {
        createThumbnailBG(true);
      }
      else {
        createThumbnail(true);
      }
    }

    return vis;
  }

  V2CImageSet getThumbnail() {
    return visThumbnail;
  }

  V2CImageSet getValidThumbnail() {
    V2CImageSet vis = visThumbnail;
    // The error and warning placeholders do not count as a valid thumbnail.
    return vis != visError && vis != visWarning ? vis : null;
  }

  String getPopupMessage() {
    // Code 0 means not checked yet, so there is no popup. Codes below 100 are internal states, and
    // codes from 100 up are HTTP statuses.
    if (nResponseCode == 0) {
      return null;
    }
    
    StringBuffer sb = new StringBuffer();

    if (nResponseCode < 100) {
      if (nResponseCode == 12) {
        sb.append("NG File: ");
        V2CNGFileItem nfi = V2CNGFileItem.get(createSHA1Value(), false);
        if (nfi != null) {
          sb.append(nfi.getComment());
        }
      }
      else {
        String sMessage = getResponseMessage(nResponseCode);

        if (sMessage != null) {
          sb.append(sMessage);
        }
        else {
          sb.append("unknown code: ").append(nResponseCode);
        }
        if (sContentType != null) {
          sb.append("\nContent-Type: ").append(sContentType);
        }
        // Content-Length is shown for internal codes only with code 9, the size-limit state.
        if (nResponseCode == 9 && nContentLength > 0) {
          sb.append("\nContent-Length: ").append(nContentLength);
        }
      }

    }
    else {
      sb.append(nResponseCode);

      if (sResponseMessage != null) {
        sb.append(' ').append(sResponseMessage);
      }
      if (sContentType != null) {
        sb.append("\nContent-Type: ").append(sContentType);
      }
      if (nContentLength > 0) {
        sb.append("\nContent-Length: ").append(nContentLength);
      }
      // The HTML title is shown only for text/html responses.
      if (sContentType != null && sContentType.startsWith("text/html")) {
        String s;
        synchronized (vNoImageTitles) {
          s = (String) vNoImageTitles.get(this);
        }
        if (s != null) {
          sb.append("\n  HTML Title: ").append(s);
        }
      }
    }

    return sb.toString();
  }

  boolean alreadyChecked() {
    return nResponseCode > 0;
  }

  boolean isChecking() {
    return bChecking || bImageLoading;
  }

  boolean isDisplayableImage() {
    // 0 means not determined yet, and only 2 means displayable.
    if (iImageDisplayable == 0) {
      checkImageDisplayable();
    }

    return iImageDisplayable == 2;
  }

  boolean checkImageFile() {
    if (!hasImageCache()) {
      return false;
    }

    if (iImageDisplayable == 2) {
      getImageFile();
    }

    return iImageDisplayable == 2;
  }

  boolean exceedsFileSizeLimit(int length) {
    // This has a side effect: when the length is over the limit, nResponseCode becomes 9 and the
    // result is true. A limit of 0 or less disables the check. With a limit of 1000000, a length
    // of 1500000 sets code 9.
    return nMaxDLImageFileSize > 0 && length > nMaxDLImageFileSize ?
      (nResponseCode = 9) != 0 : false;
  }

  boolean isNGFile() {
    return nResponseCode == 12;
  }

  boolean hasImageInfo() {
    // nImageExt starts at -1. 0 or more means image info is known, and 1 or more means a cached
    // file exists.
    return nImageExt >= 0;
  }

  boolean hasImageCache() {
    return nImageExt >= 1;
  }

  boolean isMosaic() {
    return bMosaic;
  }

  boolean isProtected() {
    return bProtectCache;
  }

  boolean isNewImage() {
    return bNewImage;
  }

  int getContentLength() {
    return nContentLength;
  }

  void setResponseCode(int nResponseCode, String sContentType) {
    // The cast to short keeps only the low 16 bits of the code.
    this.nResponseCode = (short) nResponseCode;
    this.sContentType = sContentType;
  }

  void openLinkOutside() {
    V2CMiscUtil.openLinkOutside(getURLString());
  }

  void copyLinkLocation() {
    V2CMain.copyString(getURLString());
  }

  void addToNGFile() {
    if (isNGFile() || !hasImageInfo()) {
      return;
    }

    String szInput;
    if ((szInput = V2CNGFileItem.getInputComment()) != null) {
      addToNGFile(szInput);
    }
  }

  void setupLinkActions() {
    boolean isProtected = isProtected();
    V2CAction.setEnabled("DisableLinkM", !isProtected);
    V2CAction.setEnabled("AddToNGFile", !isProtected && !isNGFile() && hasImageInfo());
    V2CAction.setEnabled("StopReadingLink", isChecking());
    V2CAction.setSelected("ToggleMosaic", isMosaic());
    V2CAction.setSelected("ToggleProtectCache", isProtected);
  }

  Color getStateBG(boolean bTransparent) {
    return getStateBG(nResponseCode, bTransparent);
  }

  static Color getStateBG(int iRC, boolean bTransparent) {
    // Colors are ARGB with alpha 0x7F, and the alpha is honoured only when bTransparent is true.
    // All internal codes below 100 share one color, and HTTP codes are grouped by class.
    if (iRC < 100) {
      return new Color(0x7F7F7FFF, bTransparent);
    }
    else if (iRC < 300) {
      return new Color(0x7F7FFFFF, bTransparent);
    }
    else if (iRC < 400) {
      return new Color(0x7F7FFF00, bTransparent);
    }
    else if (iRC < 500) {
      return new Color(0x7FFFFF7F, bTransparent);
    }
    else {
      return new Color(0x7FFF7F7F, bTransparent);
    }
  }

  String getShortState() {
    if (isChecking()) {
      return ">>>";
    }
    // Codes from 100 up are shown as numbers. Internal codes use two-letter abbreviations, and
    // unlisted ones, including 0, 5 and 12, show "???".
    return nResponseCode >= 100 ? String.valueOf(nResponseCode) :
      getShortState(nResponseCode);
  }

  static String getShortState(int iRC) {
    switch (iRC) {
    case 1: return "UH";
    case 2: return "NR";
    case 3: return "TO";
    case 6: return "CR";
    case 7: return "XB";
    case 8: return "UI";
    case 9: return "SL";
    case 10: return "SM";
    case 11: return "HX";
    case 13: return "SI";
    default: return "???";
    }
  }
}
