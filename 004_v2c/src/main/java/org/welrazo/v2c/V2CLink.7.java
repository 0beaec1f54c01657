package org.welrazo.v2c;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class V2CLink implements Comparable
{
  /**
   * Indexed by the codes from checkImageExt: 2 GIF, 3 JPEG, 4 PNG, 5 TIFF, 6 BMP, 7 WebP. 0 and 1
   * have no extension.
   */
  static final String[] slImageExt = {
    null, null, ".gif", ".jpg", ".png", ".tiff", ".bmp", ".webp",
  };

  static boolean bImageViewerShown;
  static boolean bUseViewerWhenClicked;
  static boolean bUseViewerWhenAutoDownload;
  static boolean bUseViewerWhenSelTextDownload;
  static boolean bUseAWTFileDialog;
  static boolean bSaveImagesToSameFolder;

  static V2CImageSet visError;
  static V2CImageSet visWarning;

  private static final HashMap hmDownloadThread = new HashMap();
  private static final int nAvailableProcessors;
  private static int iImageLoadMonitor;
  private static final Object[] olImageLoadMonitor;

  static ThumbnailPanel jcThumbnailPanel;

  String sURL;
  short nResponseCode;
  int nContentLength;
  String sContentType;
  long lDate;
  long lLastModified;
  // 画像ハッシュ値
  int iImgSHA1H;
  long lImgSHA1M;
  long lImgSHA1L;

  /**
   * Volatile because download threads and the event thread read and write these fields.
   */
  volatile boolean bImageLoading;
  volatile byte iImageDisplayable;
  /**
   * -1 means the format is not yet known; getImageExtension then returns null.
   */
  volatile byte nImageExt = -1;
  volatile Reference refImageSet;
  volatile V2CImageSet visThumbnail;
  boolean bProtectCache;

  static boolean checkImageGIFJPGPNG(File file) {
    // Files under four bytes are rejected before reading. Only GIF, JPEG and PNG pass.
    if (file == null || file.length() < 4) {
      return false;
    }
    byte[] baHeaderTemp = V2CLocalFileHandler.restoreBytesFromFile(file, 12);
    if (baHeaderTemp == null) {
      return false;
    }
    int format = checkImageExt(baHeaderTemp, baHeaderTemp.length);
    return (format == 2 || format == 3 || format == 4);
  }

  /**
   * The first four bytes are packed big-endian; for example 89 50 4E 47 gives 0x89504E47, which is
   * PNG. Return codes index slImageExt. Null input, fewer than four bytes or no match gives 1.
   */
  static int checkImageExt(byte[] data, int length) {
    if (data != null && data.length >= 4) {
      int value =
        (data[0] & 0xFF) << 24 | (data[1] & 0xFF) << 16 |
        (data[2] & 0xFF) << 8 | data[3] & 0xFF;
      if ((value & 0xFFFFFF00) == 0x47494600) { // 47 49 46 ("GIF")
        return 2;
      } else if ((value & 0xFFFF0000) == 0xFFD80000) { // ff d8
        return 3;
      } else if (value == 0x89504E47) { // 89 50 4e 47
        return 4;
      } else if (value == 0x49492A00 || value == 0x4D4D002A) { // 49 49 2a 00 / 4D 4D 00 2A
        return 5;
      } else if ((value & 0xFFFF0000) == 0x424D0000) { // 42 4d ("BM")
        return 6;
      } else if (length >= 12 &&
                 value == 0x52494646 && (data[8] & 0xFF) == 0x57 &&
                 (data[9] & 0xFF) == 0x45 && (data[10] & 0xFF) == 0x42 &&
                 (data[11] & 0xFF) == 0x50) { // RIFF WEBP
        return 7;
      }
    }
    return 1;
  }

  void createImageProps(V2CThreadAndRes vtr) {
    V2CProperty vp = getImageProperty();
    if (vp == null)
      return;
    // Earlier entries are cleared; date, last-modified and content type are written only when set.
    vp.clear();
    vp.put("URL", getURLString());
    if (vtr != null && vtr.isDefined()) {
      V2CThreadItem vt = vtr.getThreadItem();
      // RefThread is the board URL followed by the dat name.
      vp.put("RefThread", new StringBuffer().append(vt.getBoardURLString()).append(vt.getDatName()).toString());
      vp.putLong("RefIndex", vtr.getIndex());
    }

    if (lDate > 0) {
      vp.putLong("Date", lDate);
    }
    if (lLastModified > 0) {
      vp.putLong("LastModified", lLastModified);
    }
    if (sContentType != null) {
      vp.put("ContentType", sContentType);
    }

    vp.doSaveState();
  }

  boolean setDownloadedLength(int length, boolean force) {
    // Unless forced, a length over the size limit is rejected and nothing is recorded.
    if (!force && exceedsFileSizeLimit(length))
      return false;
    Object di;
    synchronized (hmDownloadThread) {
      di = hmDownloadThread.get(this);
    }
    if (di instanceof DownloadInfo) {
      ((DownloadInfo) di).nDownloadedLength = length;
    }
    if (bImageViewerShown) {
      V2CImageViewer ivTemp = V2CImageViewer.getInstance();
      if (ivTemp != null)
        ivTemp.downloadStateChanged(this);
    }
    // With an unknown size (0 or less), any length counts as completed.
    if (length >= nContentLength)
      V2CImagePopup.notifyDownloadCompleted(this);
    return true;
  }

  int getLoadingPercentage() {
    int length0 = nContentLength, percentage;
    // An unknown size, or no registered download, reports 0 percent.
    if (length0 <= 0)
      return 0;

    Object di;
    synchronized (hmDownloadThread) {
      di = hmDownloadThread.get(this);
    }
    if (di instanceof DownloadInfo) {
      int length1 = ((DownloadInfo) di).nDownloadedLength;
      // The long cast keeps the product from overflowing; 30,000,000 bytes times 100 would exceed
      // the int range.
      percentage = length1 < length0 ? (int) ((long) length1 * 100 / length0) : 100;
    } else {
      return 0;
    }

    return percentage;
  }

  static DecimalFormat dfContentLength;
  void setLoadingStatus(JLabel jlStatus, JProgressBar jpbStatus) {
    String status;
    int percentage;
    int length0 = nContentLength;

    // An unknown size shows an indeterminate bar; otherwise the status reads like "12,345/67,890".
    boolean bUnknowtSize = length0 <= 0;
    if (bUnknowtSize) {
      status = (bImageLoading ? "connecting..." : "");
      percentage = 0;
    } else {
      Object di;
      synchronized (hmDownloadThread) {
        di = hmDownloadThread.get(this);
      }
      int length1 = 0;
      if (di instanceof DownloadInfo) {
        length1 = ((DownloadInfo) di).nDownloadedLength;
      }
      if (length1 < length0) {
        if (dfContentLength == null) {
          dfContentLength = new DecimalFormat("#,##0");
        }
        status = new StringBuffer().append(dfContentLength.format(length1))
          .append("/").append(dfContentLength.format(length0)).toString();
        percentage = (int) ((long) length1 * 100 / length0);
      } else {
        status = "done.";
        percentage = 100;
      }
    }

    if (jpbStatus.isIndeterminate() != bUnknowtSize) {
      jpbStatus.setIndeterminate(bUnknowtSize);
    }
    jpbStatus.setValue(percentage);
    jlStatus.setText(status);
  }

  String getImageExtension() {
    return getImageExtension(nImageExt);
  }
  static String getImageExtension(int type) {
    return (type >= 0 && type < slImageExt.length ? slImageExt[type] : null);
  }

  File getThumbnailCacheFile() {
    return V2CLocalFileHandler.getThumbnailCacheFile(iImgSHA1H, lImgSHA1M, lImgSHA1L);
  }

  File getImagePropFile() {
    return V2CLocalFileHandler.getImagePropFile(iImgSHA1H, lImgSHA1M, lImgSHA1L);
  }

  // A property file object always will be returned except
  //   that this link does not have cache entity.
  V2CProperty getImageProperty() {
    return (hasImageCache() ? new V2CProperty(getImagePropFile()) : null);
  }

  private File getImageFile0() {
    if (hasImageCache()) {
      return V2CLocalFileHandler.getImageFile
          (iImgSHA1H, lImgSHA1M, lImgSHA1L, getImageExtension());
    }
    return null;
  }

  File getImageFile() {
    File file = getImageFile0();
    // ロード中でないのにファイルサイズが 0 ならキャッシュ状態をリセット
    if (!bImageLoading && file != null && file.length() == 0) {
      System.out.println(new StringBuffer().append("FILESIZE_MISMATCH: ").append(file.length()).append(",").append(nContentLength).append(",").append(nImageExt).toString());
      nImageExt = -1;
      iImageDisplayable = 0;
      nResponseCode = 10;
      return null;
    }
    return file;
  }

  void setThumbnailImage(V2CImageSet thumb) {
    this.visThumbnail = thumb;
    syncCacheState();
  }

  /**
   * Loads are spread round-robin over one lock per available processor, so different links can
   * decode in parallel. With a single processor the index stays at 0 and every load shares one
   * lock.
   */
  V2CImageSet loadLocalImageFile(File file) {
    // The size is taken from the file only while it is still unknown (negative) and the file is
    // not empty.
    if (file != null && nContentLength < 0) {
      int size = (int) file.length();
      if (size > 0) {
        nContentLength = size;
      }
    }
    int index = iImageLoadMonitor;
    Object mon = olImageLoadMonitor[index];
    if (V2CLink.nAvailableProcessors > 1) {
      V2CLink.iImageLoadMonitor = ((index + 1) % V2CLink.nAvailableProcessors);
    }
    // The cache is checked again after taking the lock, so a thread that waited on this monitor
    // returns the set already loaded instead of decoding the file a second time.
    synchronized (mon) {
      V2CImageSet image0 = getImage0();
      if (image0 != null)
        return image0;

      V2CImageSet visNew = V2CImageSet.createImageSet(file, isMosaic());
      // Only a weak reference is kept, so the decoded set can be reclaimed and loaded again from
      // the file later.
      refImageSet = (visNew != null ? new WeakReference(visNew) : null);
      syncCacheState();
      if (visNew != null) {
        visNew.setImageProperty(getImageProperty());
      }
      return visNew;
    }
  }

  V2CImageSet createLinkImage(boolean download, boolean bShowViewer, V2CThreadAndRes vtr) {
    return createLinkImage(download, bShowViewer, false, false, vtr);
  }

  V2CImageSet createLinkImage(boolean download, boolean bShowViewer,
                              boolean bForceDownload, V2CThreadAndRes vtr) {
    return createLinkImage(download, bShowViewer, bForceDownload, false, vtr);
  }

  V2CImageSet createLinkImage(boolean download, boolean bShowViewer,
                              boolean bForceDownload, boolean bMiniFirst,
                              V2CThreadAndRes vtr) {
    // The cache is used unless a download is forced. bProtectCache keeps the cache even when
    // forced. A started download returns null; the image arrives later.
    if ((!bForceDownload || bProtectCache) && hasImageCache()) {
      File file = getImageFile();
      if (file != null) {
        return loadLocalImageFile(file);
      }
    }
    if (download) {
      downloadImage(bShowViewer, true, bMiniFirst, vtr, 0, -1);
    }
    return null;
  }

  boolean forceDownloadImageAgain(V2CThreadAndRes vtr) {
    // Protected caches and offline mode refuse a re-download.
    if (bProtectCache || !V2CMain.isOnlineMode())
      return false;

    downloadImage(false, true, false, vtr, 0, -1);
    return true;
  }

  private void downloadImage(final boolean bShowViewer, final boolean bLoadImg,
                             final boolean bMiniFirst, final V2CThreadAndRes vtr,
                             final int iMsgType, final int iAutoDownloadCount) {
    if (!V2CMain.isOnlineMode())
      return;
    if (isEnabled() && !isNGFile()) {
      // The test and the set of bImageLoading happen under one lock, so a second request for the
      // same link returns while the first download is running.
      synchronized (this) {
        if (bImageLoading)
          return;
        bImageLoading = true;
      }
      clear(0, false, false, false, true);
      V2CMain.vtpDisplayPane.linkStateChanged(this);

      boolean bShowViewerNow = false;
      // Be icons and Twitter icons never open the viewer. Message type 2 is a selected-text
      // download and 3 an auto download; any other type uses the click setting.
      if (!is2chBeIcon() && !isTwitterIcon()) {
        switch (iMsgType) {
          case 2:
            bShowViewerNow = bUseViewerWhenSelTextDownload;
            break;
          case 3:
            bShowViewerNow = bUseViewerWhenAutoDownload;
            break;
          default:
            bShowViewerNow = bUseViewerWhenClicked;
            break;
        }
        if (bShowViewerNow) {
          V2CImageViewer.addImage(this, vtr, iAutoDownloadCount);
        }
      }

      // On the event thread the download moves to a new thread so the UI stays responsive; any
      // other caller downloads in its own thread.
      if (SwingUtilities.isEventDispatchThread()) {
        new Thread() {
          public void run() {
            doLoadImage(bShowViewer, bLoadImg, bMiniFirst, vtr);
          }
        }.start();
      } else {
        doLoadImage(bShowViewer, bLoadImg, bMiniFirst, vtr);
      }
    }
  }

  static boolean isDirectory(File saveDir) {
    if (saveDir == null)
      return false;

    if (saveDir.isDirectory())
      return true;

    // A missing directory is created. A path that exists as a plain file gives false.
    if (!saveDir.exists()) {
      saveDir.mkdirs();
      return saveDir.isDirectory();
    }
    return false;
  }

  static File getImageSaveDir(V2CThreadItem vt) {
    return getImageSaveDir(vt, false);
  }

  static File getExplicitImageSaveDir(V2CThreadItem vt) {
    return getImageSaveDir(vt, true);
  }

  static File getImageSaveDir(V2CThreadItem vt, boolean bExplicit) {
    File saveDir;
    // The thread's own setting is used when a thread is given, otherwise the user setting.
    String sSaveDir = (vt != null ? vt.getProperty() : V2CApp.getUserProperty()
                       ).get("Link.ImageSaveDir");
    if (sSaveDir != null) {
      saveDir = new File(V2CLocalFileHandler.parseV2CRelativePath(sSaveDir));
      if (!isDirectory(saveDir))
        saveDir = null;
    } else {
      saveDir = null;
    }
    // A missing or unusable configured folder falls back to the last save folder, unless only an
    // explicit folder is wanted.
    return (!bExplicit && saveDir == null ? getLastImageSaveDir() : saveDir);
  }

  static File getLastImageSaveDir() {
    return V2CLocalFileHandler.getObjectSaveDir("ImageSaveDir");
  }

  static void saveLastImageSaveDir(File saveDir, boolean bForce) {
    V2CLocalFileHandler.saveObjectSaveDir("ImageSaveDir", saveDir, bForce);
  }

  static void saveImages(V2CLink[] vlArray, Component c, File saveDir,
                         V2CThreadItem vt, boolean bUseFileChooser) {
    V2CThreadItem[] vtArray = null;
    if (vlArray != null && vt != null) {
      vtArray = new V2CThreadItem[vlArray.length];
      Arrays.fill(vtArray, vt);
    }
    saveImages(vlArray, c, saveDir, vtArray, bUseFileChooser);
  }

  static void saveImages(V2CLink[] vlArray, Component c, File saveDir,
                         V2CThreadItem[] vtArray, boolean bUseFileChooser) {
    if (vlArray == null)
      return;
    int len = vlArray.length;
    if (vtArray == null) {
      vtArray = new V2CThreadItem[len];
    } else if (vtArray.length != len) {
      return;
    }
    // timeProgressPanel is -1 when no progress panel may appear, 0 while armed and waiting for the
    // first save, and otherwise the start time of the first save.
    long timeProgressPanel = (len > 10 ? 0 : -1);
    ArrayList al = new ArrayList();
    for (int i = 0; i < len; i ++) {
      V2CLink link = vlArray[i];
      V2CThreadItem vt = vtArray[i];
      // Links without a cached image, and links already saved in this batch, are skipped.
      if (link == null || !link.hasImageCache() || al.contains(link))
        continue;

      if (!bUseFileChooser) {
        if (timeProgressPanel == 0)
          timeProgressPanel = System.currentTimeMillis();
        link.saveImage(V2CMain.v2cMain, saveDir, vt, false);
        // If saving takes over 750 ms and fewer than half the links are done, the rest (from i +
        // 1) move to a background thread behind a progress panel. Cancelling the panel interrupts
        // that thread.
        if (timeProgressPanel > 0 &&
            System.currentTimeMillis() > timeProgressPanel + 750) {
          if (i < len / 2) {
            V2CProgressPanel progress = new V2CProgressPanel("保存中…", len, "画像を保存…");
            progress.setValue(i);
            Thread thread = new Thread(new SaveImages(vlArray, i + 1, saveDir, vtArray, al, progress));
            thread.start();
            if (!progress.showPanel()) {
              thread.interrupt();
            }
            return;
          } else {
            timeProgressPanel = -1; // Do not use V2CProgressPanel
          }
        }
      } else {
        File newDir = link.saveImage(V2CMain.v2cMain, saveDir, vt, true);
        // With bSaveImagesToSameFolder, the first folder chosen is reused silently for every later
        // link. Cancelling the chooser stops the whole batch.
        if (bSaveImagesToSameFolder) {
          if (newDir != null) {
            bUseFileChooser = false;
            saveDir = newDir;
          } else {
            break;
          }
        }
      }
      al.add(link);
    }
  }

  File saveImage(Component c, boolean bWithFileChooser) {
    return saveImage(c, null, null, bWithFileChooser);
  }

  File saveImage(Component c, File saveDir, V2CThreadItem vt, boolean bWithFileChooser) {
    if (vt == null) {
      V2CThreadAndRes vtr = getNewCacheThreadAndRes();
      if (vtr != null) {
        vt = vtr.getThreadItem();
      }
    }
    if (bWithFileChooser) {
      return saveImage(c, vt);
    } else {
      saveImageSilent(c, saveDir, vt);
      return null;
    }
  }

  /**
   * Draws the thumbnail centred, with a 10 pixel margin on each side of the preferred size.
   */
  class ThumbnailPanel extends JPanel {
    final V2CImageSet vThumbnailImage;

    ThumbnailPanel(V2CImageSet vThumbnailImage) {
      super();
      this.vThumbnailImage = vThumbnailImage;
    }

    public void paintComponent(Graphics g) {
      g.clearRect(0, 0, getWidth(), getHeight());
      V2CImageSet vThumb = vThumbnailImage;
      int x = (getWidth() - vThumb.getWidth()) / 2;
      int y = (getHeight() - vThumb.getHeight()) / 2;
      vThumb.draw((Graphics2D) g, x, y);
    }

    public Dimension getPreferredSize() {
      return new Dimension(vThumbnailImage.getWidth() + 20, vThumbnailImage.getHeight() + 20);
    }

    /**
     * Repaints only when the updated image is the one shown.
     */
    void imageThumbnailUpdated(V2CImageSet storedImage) {
      if (storedImage == vThumbnailImage) {
        repaint();
      }
    }
  }

  private File saveImage(Component c, V2CThreadItem vt) {
    if (!hasImageCache())
      return null;
    File file;
    File imgFile;

    String sTitle = new StringBuffer().append("保存： ").append(sURL).toString();
    File saveDir = getImageSaveDir(vt);
    String sSaveName = getImageFileName(null);

    JFileChooser jfc = null;
    FileDialog fdf = null;
    // The AWT dialog is never used on UNIX.
    boolean bAWTFileDialog = (bUseAWTFileDialog && !V2CApp.isUNIX());
    if (bAWTFileDialog) {
      int mode = FileDialog.SAVE;
      Window parent = SwingUtilities.getWindowAncestor(c);
      if (parent instanceof Frame) {
        fdf = new FileDialog((Frame) parent, sTitle, mode);
      } else if (V2CApp.javaVersionEqualOrGreaterThan(1, 5) && parent instanceof Dialog) {
        fdf = V2CJ2SE5Util.createFileDialog((Dialog) parent, sTitle, mode);
      } else {
        fdf = new FileDialog(V2CMain.v2cMain, sTitle, mode);
      }
      fdf.setDirectory(saveDir.getAbsolutePath());
      if (sSaveName != null)
        fdf.setFile(sSaveName);
    } else {
      jfc = V2CSwingUtil.createFileChooser(saveDir);
      jfc.setDialogTitle(sTitle);
      V2CSwingUtil.addPopupToTextFields(jfc);
      V2CImageSet vThumb = visThumbnail;
      if (vThumb != null && vThumb.isOK() &&
          vThumb != visError && vThumb != visWarning) {
        jcThumbnailPanel = new ThumbnailPanel(vThumb);
        jfc.setAccessory(jcThumbnailPanel);
      }
      if (sSaveName != null)
        jfc.setSelectedFile(new File(saveDir, sSaveName));
    }

    // On UNIX a JWindow owner is hidden while the dialog is open and shown again in the finally
    // block.
    boolean bModal = (V2CApp.isUNIX() && c instanceof JWindow);
    if (bModal)
      c.setVisible(false);
    try {
      if (bAWTFileDialog) {
        Timer timer;
        // On Windows the dialog is brought to the front every second while open. The timer stops
        // even if showing the dialog throws.
        if (V2CApp.isWinType()) {
          final FileDialog fdf1 = fdf;
          timer = new Timer(1000, new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
              fdf1.toFront();
            }
          });
          timer.start();
        } else {
          timer = null;
        }
        try {
          fdf.setVisible(true);
        } finally {
          if (timer != null)
            timer.stop();
        }
        String sDirName = fdf.getDirectory();
        String sFileName = fdf.getFile();
        if (sDirName != null && sFileName != null)
          file = new File(sDirName, sFileName);
        else
          return null;
      } else {
        int result = jfc.showSaveDialog(c);
        // The static accessory reference is cleared once the chooser closes.
        jcThumbnailPanel = null;
        switch (result) {
          case JFileChooser.APPROVE_OPTION:
            break;
          default:
            return null;
        }
        file = jfc.getSelectedFile();
      }
      saveLastImageSaveDir(file, true);
      if (file.exists()) {
        if (!V2CSwingUtil.showOKCancelDialog(V2CJStr.getFileExistsMessage(file),
                                             "Warning", JOptionPane.WARNING_MESSAGE))
          return null;
      }
      imgFile = getImageFile();
    } finally {
      if (bModal)
        c.setVisible(true);
    }
    V2CLocalFileHandler.copyFile(imgFile, file, true);
    // The parent folder is returned so a batch can reuse it for later links.
    return file.getParentFile();
  }

  private File saveImageSilent(Component c, File saveDir, V2CThreadItem vt) {
    if (!hasImageCache())
      return null;
    // A failed silent save reports the message and falls back to the file chooser.
    String message = trySaveImage(saveDir, vt);
    if (message != null) {
      V2CMain.setErrorMessage(message);
      return saveImage(c, vt);
    }
    return null;
  }

  private String trySaveImage(File saveDir, V2CThreadItem vt) {
    File file;
    if (saveDir == null) {
      saveDir = getImageSaveDir(vt);
    }
    // The write check is skipped on Windows.
    if (isDirectory(saveDir) && (V2CApp.isWinType() || saveDir.canWrite())) {
      String sSaveFileName = getImageFileName(saveDir);
      // A null name saves nothing and reports no error. An empty name is an error.
      if (sSaveFileName == null)
        return null;
      if (sSaveFileName.length() == 0)
        return "画像ファイル名が不明です";
      file = new File(saveDir, sSaveFileName);
      if (file.exists())
        return "既に保存先のファイルが存在しています";
      // Existing files are never overwritten here; that case returns a message earlier.
      if (V2CLocalFileHandler.copyFile(getImageFile(), file, false)) {
        V2CMain.setMessage(new StringBuffer().append("画像を ").append(file.getPath()).append(" に保存しました").toString());
        return null;
      } else {
        return "ファイルコピーに失敗しました。";
      }
    }
    return new StringBuffer().append("画像保存フォルダが存在しないか書き込み禁止です： ").append(saveDir).toString();
  }

  /**
   * Stored in hmDownloadThread keyed by link. Every access is synchronized on that map.
   */
  private static class DownloadInfo {
    final Thread thDownloadThread;
    int nDownloadedLength;
    DownloadInfo(Thread thDownloadThread) {
      this.thDownloadThread = thDownloadThread;
    }
  }
}
