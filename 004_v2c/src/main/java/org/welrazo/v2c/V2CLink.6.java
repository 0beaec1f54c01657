package org.welrazo.v2c;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLHandshakeException;
import javax.swing.JFileChooser;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class V2CLink implements Comparable {

  private static class DownloadInfo {

    final Thread thDownloadThread;
    int nDownloadedLength;

    DownloadInfo(Thread th) {
      thDownloadThread = th;
    }

  }

  static final String[] slImageExt = {
    null, null, ".gif", ".jpg", ".png", ".tiff", ".bmp", ".webp" };
  private static final HashMap hmNewCache = new HashMap();
  private static final HashMap hmDownloadThread = new HashMap();
  private static final HashMap vNoImageTitles = new HashMap();
  private static int[] ilLowestUnusedCacheNumber = {1};
  static final Pattern[] plDisplayableImageTypes;
  static boolean bMosaicNewImage;
  static boolean bProtect2chBeIcon;
  static boolean bUseAWTFileDialog;
  static byte bAutoSaveImage;
  static byte nAutoSaveMethod;
  static File vAutoSaveImageDir;//Nullable
  static boolean bImageViewerShown;
  short nResponseCode;
  String sResponseMessage;
  private String sLocation;
  int nContentLength;
  String sContentType;
  long lExpiration;
  long lDate, lLastModified;
  long lTime, lAccessTime;
  volatile boolean bChecking;
  volatile boolean bImageLoading;
  volatile byte iImageDisplayable;
  int iImgSHA1H;
  long lImgSHA1M, lImgSHA1L;
  volatile byte nImageExt = -1;
  boolean bProtectCache, bMosaic, bNewImage;
  private static final HashMap hmAutoSaveImages;
  private static final HashMap hmImageSaveLockObjects;

  /**
   * Maps known connection failures to small internal codes. An exception of any other kind, or one
   * with a null message, leaves nResponseCode unchanged.
   */
  void setError(final IOException e) {
    if (e instanceof UnknownHostException) {
      nResponseCode = 1;
      return;
    } else if (e instanceof SSLHandshakeException) {
      nResponseCode = 11;
      return;
    }
    final String errMsg = e.getMessage();
    if (errMsg == null) {
      return;
    }
    if (errMsg.equals("No route to host")) {
      nResponseCode = 2;
    } else if (errMsg.endsWith("timed out")) {
      nResponseCode = 3;
    } else if (errMsg.equals("Connection refused")) {
      nResponseCode = 6;
    }
  }

  /**
   * Result is 1 (not displayable) or 2 (displayable). A detected extension index above 1 wins
   * outright; otherwise only a 200 or 201 response whose content type begins with one of the
   * displayable patterns counts.
   */
  void checkImageDisplayable() {
    iImageDisplayable = 1;//無効
    if (nImageExt > 1) {
      iImageDisplayable = 2;//有効
      return;
    }
    if (nResponseCode != 200 && nResponseCode != 201) {
      return;
    }
    String cType = sContentType;
    if (cType == null) {
      return;
    }
    cType.length();
    Pattern[] idt = plDisplayableImageTypes;
    for (int i = 0; i < idt.length; ++i) {
      if (idt[i].matcher(cType).lookingAt()) {
        iImageDisplayable = 2;//有効
        break;
      }
    }
  }

  /**
   * Each call takes a fresh number under the lock, so two loads never share a temporary file. It
   * also registers this link in hmNewCache with the given res.
   */
  private File getTmpImageCacheFile(final V2CThreadAndRes res) {
    int cacheNum;
    synchronized (ilLowestUnusedCacheNumber) {
      cacheNum = ilLowestUnusedCacheNumber[0]++;
    }
    final File fImgCache
      = V2CLocalFileHandler.getTmpImageCacheFile(cacheNum);
    synchronized (hmNewCache) {
      hmNewCache.put(this, res);
    }
    return fImgCache;
  }

  /**
   * Clears bNewImage on every link that shares each registered image cache, then empties the map.
   * The repaint runs after the lock is released.
   */
  static void clearNewCacheNums() {
    final HashMap hm = hmNewCache;
    synchronized (hm) {
      Iterator it = hm.keySet().iterator();
      while (it.hasNext()) {
        final V2CLink[] vCacheLinks
          = ((V2CLink) it.next()).getLinksOfThisImageCache();
        for (int i = vCacheLinks.length; --i >= 0;) {
          vCacheLinks[i].bNewImage = false;
        }
      }
      hm.clear();
    }
    V2CThreadPanel.repaintActivePanels();
  }

  /**
   * Ignores responses of 10 bytes or fewer and text that does not start with '<'. Only the first
   * TITLE element is recorded.
   */
  private void extractNoImageTitle(
          final String url, final byte[] rsp) {
    if (rsp == null || rsp.length <= 10) {
      return;
    }
    String html = V2CMiscUtil.jisAutoDetect(rsp, rsp.length);
    if (html == null || html.length() <= 10 || html.charAt(0) != '<') {
      return;
    }
    final Matcher m = Pattern.compile(
            "<TITLE(?: [^<>]*)?>([^<>]+)</TITLE>", Pattern.CASE_INSENSITIVE)
            .matcher(html);
    if (m.find()) {
      synchronized (vNoImageTitles) {
        vNoImageTitles.put(this, m.group(1));
      }
    }
  }

  void copyVCHFile(final File fSrc, final int copyMode, //
          final String contentType, final long lastModified) {
    if (hasImageCache() || !isEnabled()) {
      return;
    }
    // Set to 1 before loading. The finally block resets it to -1 on every path that does not reach
    // sucess = true.
    nImageExt = 1;
    final V2CSHA1Value sha1Calc = V2CSHA1Value.createInstance();
    if (sha1Calc == null) {
      return;
    }
    boolean sucess = false;
    try {
      clearSHA1InfoBeforeImageLoad();
      final File fImgCache = getTmpImageCacheFile(new V2CThreadAndRes());
      if (!V2CLocalFileHandler.copyFile(fSrc, fImgCache,
              copyMode, sha1Calc, true)) {
        return;
      }
      finalizeImageFile(fImgCache, sha1Calc, false, null);
      lAccessTime = System.currentTimeMillis();
      lTime = (lDate = fSrc.lastModified());
      nResponseCode = 200;
      nContentLength = (int) fImgCache.length();
      sContentType = contentType;
      // A non-positive lastModified is stored as 0.
      lLastModified = (lastModified > 0L ? lastModified : 0);
      checkImageDisplayable();
      if (iImageDisplayable == 2) {
        V2CMain.vtpDisplayPane.linkStateChanged(this);
      }
      sResponseMessage = null;
      lExpiration = 0;
      sLocation = null;
      sucess = true;
    } finally {
      if (!sucess) {
        nImageExt = -1;
      }
    }
  }

  void importImage(final V2CAbstractThreadPanel tp) {
    if (!isEnabled()) {
      return;
    }
    final String dialogTitle
      = "画像ファイルのインポート： " + getURLString();
    if (hasImageCache()) {
      V2CSwingUtil.showErrorMessage("既に画像キャッシュファイルが存在します。"
        , dialogTitle);
      return;
    }
    final Component cmp = V2CMain.v2cMain;
    final File imgDir = getImageSaveDir(null);
    final JFileChooser fc;
    final FileDialog fd;
    // The AWT dialog is never used on UNIX, whatever the setting.
    final boolean useAWTFileDialog =
      bUseAWTFileDialog && !V2CApp.isUNIX();
    if (useAWTFileDialog) 
    {
      fc = null;
      final Window window 
        = SwingUtilities.getWindowAncestor(cmp);
      if (window instanceof Frame) {
        fd = new FileDialog((Frame)window, dialogTitle, FileDialog.LOAD);
      } else if (V2CApp.javaVersionEqualOrGreaterThan(1, 5) 
                  && window instanceof Dialog) {
        fd = V2CJ2SE5Util.createFileDialog((Dialog)window, dialogTitle, FileDialog.LOAD);
      } else {
        fd = new FileDialog(V2CMain.v2cMain, dialogTitle, FileDialog.LOAD);
      }
      fd.setDirectory(imgDir.getAbsolutePath());
    }
    else
    {
      fd = null;
      fc = V2CSwingUtil.createFileChooser(imgDir);
      fc.setDialogTitle(dialogTitle);
      V2CSwingUtil.addPopupToTextFields(fc);
    }
    // On UNIX a JWindow main window is hidden while the chooser is open. The outer finally shows
    // it again, even when the user cancels.
    final boolean needMinimizingMainWindow =
      V2CApp.isUNIX() && (cmp instanceof JWindow);
    if (needMinimizingMainWindow) {
      cmp.setVisible(false);
    }
    final File fSrc;
    try {
      if (useAWTFileDialog) {
        Timer t = null;
        if (V2CApp.isWinType()) {
          final FileDialog fdf = fd;
          // setVisible blocks until the dialog closes, so this timer keeps raising the dialog
          // every 1000 ms on Windows. It is stopped in finally.
          t = new Timer(1000, new ActionListener() {

                    public void actionPerformed(final ActionEvent ae) {
                      fdf.toFront();
                    }
                  });
          t.start();
        }
        try {
          fd.setVisible(true);
        } finally {
          if (t != null) {
            t.stop();
          }
        }
        String dirName = fd.getDirectory();
        String fileName = fd.getFile();
        if (dirName == null || fileName == null) {
          return;
        }
        fSrc = new File(dirName, fileName);
      } else {
        if (fc.showOpenDialog(cmp) != JFileChooser.APPROVE_OPTION) {
          return;
        }
        fSrc = fc.getSelectedFile();
      }
    } finally {
      if (needMinimizingMainWindow) {
        cmp.setVisible(true);
      }
    }

    nImageExt = 1;
    final V2CSHA1Value sha1Calc = V2CSHA1Value.createInstance();
    if (sha1Calc == null) {
      return;
    }
    boolean sucess = false;
    try {
      clearSHA1InfoBeforeImageLoad();
      final File fImgCache = getTmpImageCacheFile(new V2CThreadAndRes());
      if (!V2CLocalFileHandler.copyFile(fSrc, fImgCache,
              0, sha1Calc, true)) {
        return;
      }
      finalizeImageFile(fImgCache, sha1Calc, false, null);
      lTime = lAccessTime = System.currentTimeMillis();
      lLastModified = (lDate = fSrc.lastModified());
      nResponseCode = 200;
      nContentLength = (int) fImgCache.length();
      checkImageDisplayable();
      if (iImageDisplayable == 2) {
        V2CMain.vtpDisplayPane.linkStateChanged(this);
      }

      // The content type is derived from the extension detected by finalizeImageFile; an
      // unrecognised type leaves sContentType null.
      String imageType = null;
      if (nImageExt == 2) {
        imageType = "image/gif";
      } else if (nImageExt == 3) {
        imageType = "image/jpeg";
      } else if (nImageExt == 4) {//png
        imageType = "image/png";
      } else if (nImageExt == 5) {//tiff
        imageType = "image/tiff";
      } else if (nImageExt == 6) {//bmp
        imageType = "image/bmp";
      } else if (nImageExt == 7) {//webp
        imageType = "image/webp";
      }
      sContentType = imageType;
      sResponseMessage = null;
      lExpiration = 0;
      sLocation = null;
      sucess = true;
    } finally {
      if (!sucess) {
        nImageExt = -1;
      }
    }
  }

  /**
   * Returns null for an empty file, for missing properties, for a URL shorter than 10 characters,
   * or for a URL already in history.
   */
  static V2CLink salvageImageCacheFile(final File fIF, final String localImageName,
          final V2CSHA1Value sha1Calc) {
    if (fIF.length() == 0L) {
      return null;
    }
    final V2CProperty prop = new V2CProperty(
            V2CLocalFileHandler.getImagePropFile(
            sha1Calc.iHV, sha1Calc.lMV, sha1Calc.lLV));
    if (prop.size() == 0) {
      return null;
    }
    final String url = prop.get("URL");
    if (url == null || url.length() < 10 || getFromHistory(url) != null) {
      return null;
    }
    final V2CLink link = getLinkOrCreate(url, false);
    return (link.salvageImageCacheFile0(fIF, localImageName, sha1Calc, prop)
            ? link : null);
  }

  private boolean salvageImageCacheFile0(final File fIF, final String localImageName,
          final V2CSHA1Value sha1Calc, final V2CProperty prop) {
    this.iImgSHA1H = sha1Calc.iHV;
    this.lImgSHA1M = sha1Calc.lMV;
    this.lImgSHA1L = sha1Calc.lLV;

    V2CNGFileItem ngItem = V2CNGFileItem.get(sha1Calc, true);
    if (ngItem == null) {
      final V2CJaneNGFileItem checkResult = V2CJaneNGFileItem.checkFile(fIF);
      if (checkResult != null) {
        ngItem = V2CNGFileItem.add(sha1Calc, checkResult.getComment());
        if (ngItem != null) {
          V2CJaneNGFileItem.delete(checkResult);
        }
      }
    }
    // A file matching an NG entry is cleared instead of being salvaged.
    if (ngItem != null) {
      clear(12, false, false, false, true);
      return false;
    }

    lTime = lAccessTime = System.currentTimeMillis();
    this.lDate = prop.getLong("Date");
    this.lLastModified = prop.getLong("LastModified");
    this.nResponseCode = 200;
    this.nContentLength = (int) fIF.length();
    byte ie = 1;
    final String[] extensions = slImageExt;
    // Scans from the end and skips the null entries at 0 and 1; if no extension matches, ie stays
    // 1.
    for (int i = extensions.length - 1; i >= 0; --i) {
      String extension = extensions[i];
      if (extension != null && localImageName.endsWith(extension)) {
        ie = (byte) i;
        break;
      }
    }
    this.nImageExt = ie;
    checkImageDisplayable();
    if (this.iImageDisplayable == 2) {
      V2CMain.vtpDisplayPane.linkStateChanged(this);
    }
    this.sContentType = prop.get("ContentType");
    this.sResponseMessage = null;
    this.lExpiration = 0;
    this.sLocation = null;
    return true;
  }

  private void doLoadImage(final boolean isIcon, final boolean canPreviewExtractable,
          final boolean mosaic, final V2CThreadAndRes res) {
    final V2CSHA1Value sha1Calc = V2CSHA1Value.createInstance();
    if (sha1Calc == null) {
      return;
    }
    File fImgCache = null;
    BufferedOutputStream fos = null;
    try {
      clearSHA1InfoBeforeImageLoad();
      fImgCache = getTmpImageCacheFile(res);
      fos = V2CLocalFileHandler.getBufferedOutputStream(fImgCache);
      if (fos == null) {
        nImageExt = -1;
        return;
      }
      // Registers the waiting thread, not the download thread, for this link while the download
      // runs.
      final DownloadInfo dlInfo = new DownloadInfo(Thread.currentThread());
      synchronized (hmDownloadThread) {
        hmDownloadThread.put(this, dlInfo);
      }

      final Thread th = new DownloadImageThread(
              fImgCache, fos, sha1Calc, isIcon, canPreviewExtractable, res);

      th.setPriority(V2CApp.getImagePriority());
      th.start();

      //画像の読み取り完了を待つ
      try {
        th.join();
      } catch (InterruptedException ie) {
        th.interrupt();
        clear(8, false, false, false, true);
      }
    } finally {
      // Cleanup order matters: the stream is closed before finalizeImageFile reads and renames the
      // file. The loading flags are reset even if that throws.
      try {
        synchronized (hmDownloadThread) {
          hmDownloadThread.remove(this);
        }
        V2CLocalFileHandler.closeOutputStream(fos);
        if (hasImageCache()) {
          finalizeImageFile(fImgCache, sha1Calc, mosaic, res);
        }
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        bChecking = false;
        bImageLoading = false;
      }

      if (hasImageCache()) {
        getImageFile();
        //画像が取得できたのでタイトルの記録を削る
        synchronized (vNoImageTitles) {
          vNoImageTitles.remove(this);
        }
      } else {
        // Without a cache, the temporary file is removed.
        fImgCache.delete();
      }
      V2CMain.vtpDisplayPane.linkStateChanged(this);
      createThumbnail(
        bImageViewerShown ? V2CImageViewer.contains(this) : false);
      if(bImageViewerShown) {
        V2CImageViewer.notifyLinkStateChange(this);
      }
      autoSaveImage(res);
    }
  }

  /**
   * Returns one shared lock object per path string, so saves into the same directory are
   * serialised. Entries are never removed.
   */
  private Object getImageSaveLockObject(final File saveFile) {
    final String saveFilePath = saveFile.getPath();
    final HashMap hm = hmImageSaveLockObjects;
    synchronized (hm) {
      Object lock = hm.get(saveFilePath);
      if (lock != null) {
        return lock;
      }
      lock = new Object();
      hm.put(saveFilePath, lock);
      return lock;
    }
  }

  void autoSaveImage(final V2CThreadAndRes res) {
    if (bAutoSaveImage == 0) {
      return;
    }
    if (!hasImageCache() || isSNSIcon()) {
      {
        return;
      }
    }
    V2CThreadItem threadItem = (res != null ? res.getThreadItem() : null);
    final File dir;
    // 'S' saves to the explicit save directory. 'T' saves to a folder named after the trimmed
    // thread title under the board's folder in vAutoSaveImageDir. Any other value saves nothing.
    if (bAutoSaveImage == 'S') {
      dir = getExplicitImageSaveDir(threadItem);
    } else if (bAutoSaveImage != 'T') {
      return;
    } else if (threadItem == null) {
      return;
    } else if (vAutoSaveImageDir == null) {
      return;
    } else {
      //自動画像保存階層
      String threadTitle = threadItem.getTitle();
      if (threadTitle != null) {
        threadTitle = threadTitle.trim();
      }
      final String dirName =
              V2CLocalFileHandler.checkFileName(threadTitle, "タイトル無し");
      dir = new File(threadItem.getBoardItem().getLocalBoardFile(
              vAutoSaveImageDir), dirName);
    }
    if (!isDirectory(dir)) {
      return;
    }
    // The writability check is skipped on Windows.
    if (!V2CApp.isWinType() && !dir.canWrite()) {
      return;
    }

    boolean saveSuccess = false;
    File saveFile;

    // The name choice and the existence check share one lock, so two links cannot pick the same
    // free name.
    synchronized (getImageSaveLockObject(dir)) {
      String saveName = getImageFileName(dir);
      if (saveName == null || saveName.length() == 0) {
        return;
      }
      saveFile = new File(dir, saveName);
      if (saveFile.exists()) {//既存のファイルは上書きしない
        return;
      }

      final File srcFile = getImageFile();
      byte saveMethod = nAutoSaveMethod;
      // Method 0 tries only a hard link, 'h' falls back to copying when linking fails, and 'c'
      // always copies.
      if (saveMethod == 0 || saveMethod == 'h') {
        saveSuccess = V2CLocalFileHandler.createHardLink(srcFile, saveFile);
      }
      if (saveMethod == 'c'
              || (!saveSuccess && saveMethod == 'h')) {
        saveSuccess = V2CLocalFileHandler.copyFile(srcFile, saveFile, false);
      }
    }

    if (saveSuccess) {
      synchronized (hmAutoSaveImages) {
        hmAutoSaveImages.put(createSHA1Value(), saveFile);
      }
    }
  }

  File getAutoSaveImageFile() {
    synchronized (hmAutoSaveImages) {
      return (File) hmAutoSaveImages.get(createSHA1Value());
    }
  }

  /**
   * Deletes the saved file only when its length and modification time equal those of the cache
   * file, so a file changed since saving is kept.
   */
  private void deleteAutoSaveImage() {
    final File saveFile;
    synchronized (hmAutoSaveImages) {
      saveFile = (File) hmAutoSaveImages.get(createSHA1Value());
    }
    if (saveFile == null || !saveFile.isFile()) {
      return;
    }
    final File srcFile = getImageFile0();
    if (srcFile != null && saveFile.length() == srcFile.length()
            && saveFile.lastModified() == srcFile.lastModified()) {
      saveFile.delete();
    }
  }

  boolean isSNSIcon() {
    return is2chBeIcon() || isTwitterIcon();
  }

  boolean is2chBeIcon() {
    final String url = getURLString();
    return (url != null && url.length() > 22 && url.charAt(22) == '/'
            && url.startsWith("http://img.2ch.net/ico"));
  }

  boolean isTwitterIcon() {
  // https:~/_normal.(png|jpeg|jpg|gif) or https:~name_normal.hoge

    final String url = getURLString();
    int len;
    int pos;
    if (url == null || (len = url.length()) < 30) {
      return false;
    }
    if(url.charAt(8)=='.'){ pos = 9; }
    else if(url.charAt(9)=='.'){ pos = 10; }
    else if(url.charAt(10)=='.'){ pos = 11; }
    else { return false; }
    if (!url.regionMatches(pos,"twimg.com/", 0, 10)) {
      return false;
    }
    // A dot at len - 4 means a three-letter extension, and one at len - 5 a four-letter one such
    // as "jpeg". Otherwise the URL must end in "_normal" itself, or its last dot must lie past
    // index 35.
    pos = len - 4;
    if(url.charAt(pos)!='.') {
      --pos;
      if (url.charAt(pos) != '.') {
        if (url.regionMatches(len - 7, "_normal", 0, 7)) {
          return true;
        }
        pos = url.lastIndexOf('.');
        if (pos <= 35) {
          return false;
        }
      }
    }
    return url.regionMatches(pos - 7, "_normal", 0, 7);
  }

  /**
   * Hashes the downloaded data, rejects NG files, detects the type from the first 12 bytes, and
   * renames the temporary file after the SHA-1 value.
   */
  void finalizeImageFile(final File fImgCache, final V2CSHA1Value sha1Calc,
          final boolean mosaic, final V2CThreadAndRes res) {
    final boolean is2chBeIcon = is2chBeIcon();
    final boolean isTwitterIcon = isTwitterIcon();
    boolean newImgCacheFileRemoved = false;
    try {
      sha1Calc.digest();
      iImgSHA1H = sha1Calc.iHV;
      lImgSHA1M = sha1Calc.lMV;
      lImgSHA1L = sha1Calc.lLV;
      V2CNGFileItem ngItem = V2CNGFileItem.get(createSHA1Value(), true);
      if (ngItem == null) {
        final V2CJaneNGFileItem checkResult
          = V2CJaneNGFileItem.checkFile(fImgCache);
        if (checkResult != null) {
          ngItem = V2CNGFileItem.add(createSHA1Value(), checkResult.getComment());
          if (ngItem != null) {
            V2CJaneNGFileItem.delete(checkResult);
          }
        }
      }
      if (ngItem != null) {
        newImgCacheFileRemoved = true;
        clear(12, false, false, false, true);
        ngItem.hasNGFile(res);
        return;
      }

      final byte[] rsp
        = V2CLocalFileHandler.restoreBytesFromFile(fImgCache, 12);
      if (rsp != null) {
        // A negative length, meaning unknown, is replaced by the actual file size when that size
        // is positive.
        if (nContentLength < 0) {
          int fileSize = (int) fImgCache.length();
          if (fileSize > 0) {
            nContentLength = fileSize;
          }
        }
        int newImageExt = checkImageExt(rsp, rsp.length);
        if (V2CLocalFileHandler.renameTmpImageFile(fImgCache,
                iImgSHA1H, lImgSHA1M, lImgSHA1L,
                getImageExtension(newImageExt))) {
          // Be icons take their protection from bProtect2chBeIcon. Twitter icons never get the
          // mosaic flag.
          if (is2chBeIcon) {
            this.bProtectCache = bProtect2chBeIcon;
          } else if (!isTwitterIcon) {
            bMosaic = bMosaicNewImage || mosaic;
          }
          newImgCacheFileRemoved = addToSHA1Info(newImageExt);
          createImageProps(res);
        } else {
          nImageExt = -1;
          newImgCacheFileRemoved = true;
        }
      } else {
        nImageExt = -1;
        newImgCacheFileRemoved = true;
      }
    } finally {
      // Icons and removed files leave the new-cache map; anything else is flagged as a new image.
      if (newImgCacheFileRemoved || is2chBeIcon || isTwitterIcon) {
        synchronized (hmNewCache) {
          hmNewCache.remove(this);
        }
      } else {
        bNewImage = true;
      }
    }

    if (!isDisplayableImage()) {
      checkImageDisplayable();
      if (iImageDisplayable == 2) {
        V2CMain.vtpDisplayPane.linkStateChanged(this);
      }
    }
  }

}
