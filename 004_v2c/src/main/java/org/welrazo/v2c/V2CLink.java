/*
 * Keeps one record per link URL, holding its check result, header values and image cache state, in
 * a shared history map, and writes those records to a comma-separated history file. Cached images
 * are named by a SHA-1 split into three fields. Links that share a digest sit together in a sorted
 * array, so flags, images and thumbnails can be copied among them. Queued downloads are served by
 * worker threads, one host each; every download runs in its own thread, and the file is then
 * renamed by digest, checked against NG lists, thumbnailed and possibly auto-saved. Settings load
 * from packed user properties at class load, and setters write them back.
 */
package org.welrazo.v2c;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.io.File;
import java.lang.ref.Reference;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Pattern;
import javax.swing.JPanel;
import java.awt.EventQueue;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.io.BufferedReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.PatternSyntaxException;
import java.io.BufferedWriter;
import java.lang.ref.SoftReference;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedOutputStream;
import java.net.UnknownHostException;
import javax.net.ssl.SSLHandshakeException;
import javax.swing.JFileChooser;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import java.lang.ref.WeakReference;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.UnsupportedEncodingException;

/**
 * Instances compare by the three digest fields only, so links to different URLs that hold the same
 * image compare equal. The sorted digest array, the binary searches and the duplicate removal in
 * createLinkList all depend on this ordering, so compareTo and compare(V2CSHA1Value) must stay
 * consistent with each other.
 */
public class V2CLink implements Comparable {
  private static final boolean bDebugURLRepace = false;

  private static final int THUMBNAIL_STATIC = 1;
  private static final int THUMBNAIL_ANIMATED = 2;

  /**
   * These values match the iMsgType codes that downloadImage switches on. 2 picks the
   * selected-text viewer setting, 3 picks the auto-download setting, and any other value is
   * handled like a click. ImageLoadThread passes 3 or 2 depending on the entry's bAutoDownload
   * flag.
   */
  private static final int DOWNLOAD_CLICK = 0;
  private static final int DOWNLOAD_SELTEXT = 2;
  private static final int DOWNLOAD_AUTO = 3;


  /**
   * Accessory shown beside the save file chooser. It paints one fixed image set centred in
   * whatever space the chooser gives it.
   */
  class ThumbnailPanel extends JPanel{
    final V2CImageSet vThumbnailImage;

    ThumbnailPanel(V2CImageSet vIS){ vThumbnailImage = vIS; }
    public void paintComponent(Graphics g){
      // The panel can be larger than the image, so the whole area is cleared first; otherwise
      // stale pixels would show around the thumbnail.
      g.clearRect(0,0,getWidth(),getHeight());
      final V2CImageSet vIS = vThumbnailImage;
      // Centring offset: in a 100 pixel wide panel an 80 pixel wide image gets x = (100 - 80) / 2
      // = 10. If the panel is narrower than the image the offset goes negative and the image is
      // clipped on both sides.
      final int x = (getWidth() - vIS.getWidth()) / 2;
      final int y = (getHeight() - vIS.getHeight()) / 2;
      vIS.draw((Graphics2D)g,x,y);
    }
    public Dimension getPreferredSize(){
      // Asks for a 10 pixel margin on every side, so an 80 by 60 thumbnail requests 100 by 80.
      return new Dimension(vThumbnailImage.getWidth()+20,vThumbnailImage.getHeight()+20);
    }
    void imageThumbnailUpdated(V2CImageSet vIS){
      // Repaints only when the updated image set is the very object this panel shows; updates for
      // other links are ignored.
      if(vIS == vThumbnailImage) repaint();
    }
  }

  /**
   * Periodic saver for the link history. The value 600 goes to the base class constructor, and
   * each save the base class triggers runs saveTempState. requestSave() forwards false to the base
   * class's requestSave.
   */
  static class ClassStateSaver extends V2CClassStateSaver {
    ClassStateSaver(){ super(600); }
    public void doSaveState(){ V2CLink.saveTempState(); }
    void requestSave(){ requestSave(false); }
  }


  /**
   * Values of bAutoSaveImage: 'S' saves into the explicit image save folder and 'T' saves into a
   * folder named after the thread title under vAutoSaveImageDir. The last three are values of
   * nAutoSaveMethod: hard link, copy, or hard link falling back to copy, as autoSaveImage applies
   * them. The hard-link method is 0, the same as the unset value, so saveImageConf leaves letter
   * 'D' out for it.
   */
  static final int AUTOSAVE_IMAGESAVEDIR = 'S';
  static final int AUTOSAVE_THREADTITLE = 'T';
  static final int AUTOSAVE_HARDLINK = 0;
  static final int AUTOSAVE_COPY = 'c';
  static final int AUTOSAVE_HARDLINKORCOPY = 'h';

  /**
   * Keys in the per-image property file. createImageProps writes them, and showImageSource reads
   * them back to reopen the thread and response an image came from.
   */
  static final String PROPKEY_REFTHREAD = "RefThread";
  static final String PROPKEY_REFINDEX = "RefIndex";

  /**
   * The history is first written to the temporary file, which saveLinks0 then renames over the
   * main file, so a failed write does not truncate the previous history.
   */
  private static final String sLinkFile = "linkhist.txt";
  private static final String sTempLinkFile = "tmplink.txt";

  private static final String sLastImageSaveDirKey = "ImageSaveDir";

  /**
   * Prefix for user-property keys. Several methods spell the full keys out literally (for example
   * the expiration and image configuration keys), so changing the prefix also means changing those
   * literals.
   */
  static final String sKeyPrefix = "Link.";

  private static final String sCreateThumbnailKey = sKeyPrefix + "CreateThumbnail";
  private static final String sReleaseThumbnailKey = sKeyPrefix + "ReleaseThumbnail";
  private static final String sThumbnailWidthKey = sKeyPrefix + "ThumbnailWidth";
  private static final String sThumbnailHeightKey = sKeyPrefix + "ThumbnailHeight";
  private static final String sAutoDownoadImageKey = sKeyPrefix + "AutoDownoadImage";
  private static final String sMaxAutoDLImageNumKey = sKeyPrefix + "MaxAutoDLImageNum";
  private static final String sExpirationKey = sKeyPrefix + "Expiration";

  private static final String sImageConfKey = sKeyPrefix + "ImageConf";
  static final String sImageViewerConfKey = "ImageViewer.Conf";
  static final String sImageSaveDirKey = sKeyPrefix + "ImageSaveDir";

  /**
   * Formats the date and access-time columns of the image cache table rows built by
   * createLinkList.
   */
  private static final SimpleDateFormat dfDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");



 /**
  * Local result codes below 100 for failures that have no HTTP status. They live in nResponseCode
  * next to real HTTP codes, and getStateBG, getShortState and getPopupMessage treat every value
  * under 100 as local.
  */
 static final int UNKNOWN_HOST=1;
 static final int NO_ROUTE=2;
 static final int TIMEOUT=3;
 static final int MALFORMED_URL=4;
 static final int DISABLED=5;
 static final int CONNECTION_REFUSED=6;
 static final int EXT_BROWSER=7;
 static final int USER_INTERRUPT=8;
 static final int EXCEED_FILESIZE_LIMIT=9;
 static final int FILESIZE_MISMATCH=10;
 static final int SSL_HANDSHAKE_EXCEPITION=11;
 static final int NGFILE=12;
 static final int SCRIPT_INTERRUPT=13;
 /**
  * Message texts parallel to nlResponseCodes: getResponseMessage returns the entry at the same
  * position as the matching code. A new code needs a text inserted at the same index here, or
  * every later message shifts by one.
  */
 static final String[] slResponseMessages={
    "Unknown Host.","No Route to Host.","Timeout.",
    "不正なURL","無効化されたリンク","Connection Refused.",
    "外部ブラウザ","ダウンロード中断",
    "ファイルサイズが大き過ぎます",
    "ファイルサイズ不整合",
    "SSL接続エラー",
    "NGFile",
    "スクリプトによる中断",
    "OK.","Created.","Accepted.",
    "Non-Authoritative Information.","No Content.","Reset Content.",
    "Partial Content.","Multiple Choices.","Moved Permanently.",
    "Found.","See Other.","Not Modified.","Use Proxy.",
    "Temporary Redirect.","Bad Request.",
    "Unauthorized.","Payment Required.","Forbidden.",
    "Not Found.","Method Not Allowed.",
    "Not Acceptable.","Proxy Authentication Required.",
    "Request Time-Out.","Conflict.","Gone.",
    "Length Required.","Precondition Failed.",
    "Request Entity Too Large.","Request-URI Too Large.",
    "Unsupported Media Type.",
    "Requested Range Not Satisfiable.","Expectation Failed.",  "Precondition Required",
    "Too Many Requests", "Request Header Fields Too Large", "Internal Server Error.",
    "Not Implemented.","Bad Gateway.","Service Unavailable.",
    "Gateway Timeout.","HTTP Version Not Supported.",
    "Network Authentication Required"
  };
 /**
  * Codes searched in order by getResponseMessage; the first thirteen are the local constants
  * above, followed by HTTP statuses.
  */
 static final int[] nlResponseCodes={
    UNKNOWN_HOST,NO_ROUTE, TIMEOUT,MALFORMED_URL,DISABLED,
    CONNECTION_REFUSED,EXT_BROWSER,USER_INTERRUPT,EXCEED_FILESIZE_LIMIT,
    FILESIZE_MISMATCH,SSL_HANDSHAKE_EXCEPITION,NGFILE,SCRIPT_INTERRUPT,
    200,201,202,203,204,205, 206,
    300,301,302,303,304,305,307,
    400,401,402,403,404,405,406,407,408,409, 410,411,412,413,414, 415,416,417,428,429,431,
    500,501,502, 503,504,505,511
 };

  static final char CHECKTIME='0';
  static final char ACCESSTIME='1';
  static final char RESPONSECODE='2';
  static final char CONTENTTYPE='3';
  static final char CONTENTLENGTH='4';
  static final char EXPIRATION='5';
  static final char DATE='6';
  static final char LASTMODIFIED='7';
  static final char IMAGECACHE='8';
  static final char LOCATION='9';

  /**
   * States of nImageExt: -1 means nothing is known about an image, 0 means a digest is known but
   * no cache file exists (for example an NG file), 1 means a cache exists in an unknown format,
   * and 2 to 7 are detected formats. hasImageInfo tests >= 0 and hasImageCache tests >= 1.
   */
  static final int IMAGE_NOINFO = -1;
  static final int IMAGE_NOCACHE = 0;
  static final int IMAGEEXT_NONE = 1;
  static final int IMAGEEXT_GIF = 2;
  static final int IMAGEEXT_JPEG = 3;
  static final int IMAGEEXT_PNG = 4;
  static final int IMAGEEXT_TIFF = 5;
  static final int IMAGEEXT_BMP = 6;
  static final int IMAGEEXT_WEBP = 7;
  static final int NUMIMAGEEXT = 8;
  /**
   * Indexed by the nImageExt codes that checkImageExt returns. Slots 0 and 1 are null, so such
   * files get no extension from getImageExtension.
   */
  static final String[] slImageExt={null, null, ".gif", ".jpg", ".png", ".tiff", ".bmp", ".webp"};


  /**
   * URL string to link. Besides guarding this map, its monitor also guards vllSHA1Info and
   * nSHA1Info everywhere those are changed.
   */
  private static final HashMap hmLinks = new HashMap();
  /**
   * Links whose image was cached in this session, mapped to the thread and response they came
   * from. getTmpImageCacheFile fills it, clear and finalizeImageFile remove entries, and
   * clearNewCacheNums empties it.
   */
  private static final HashMap hmNewCache = new HashMap();
  /**
   * Maps a link to its DownloadInfo while doLoadImage runs, so that progress queries and
   * stopDownloading can find the waiting thread.
   */
  private static final HashMap hmDownloadThread = new HashMap();
  /**
   * Links removed from the history by clear, keyed by URL string, so that getLinkForNGFile can
   * still reach them.
   */
  private static final HashMap hmDeletedSHA1Info = new HashMap();
  /**
   * HTML page titles of responses that were pages instead of images; getPopupMessage shows them
   * for text/html results.
   */
  private static final HashMap vNoImageTitles = new HashMap();
  /**
   * Sorted by digest; only the first nSHA1Info slots are valid. addToSHA1Info0 grows the array by
   * half when it is full.
   */
  private static V2CLink[] vllSHA1Info;
  private static int nSHA1Info;
  /**
   * One-element array used both as the temporary cache file counter and as its lock; each
   * temporary file gets the next number.
   */
  private static int[] ilLowestUnusedCacheNumber={1};

  /**
   * Pending ImageLoadEntry objects; alImageLoadThreads below holds the workers that are currently
   * serving them.
   */
  private static final ArrayList alImageLinksToLoad=new ArrayList();
  private static final ArrayList alImageLoadThreads=new ArrayList();
  /**
   * Values of iImageDisplayable. The instance code uses the literals 0, 1 and 2 instead of these
   * names.
   */
  private static final int IMGDSP_NOTCHECKED = 0;
  private static final int IMGDSP_NOTDISPLAYABLE = 1;
  private static final int IMGDSP_DISPLAYABLE = 2;

  /**
   * Letters in the viewer configuration's 'E' string; each one turns on bNETimeOut or bNE503.
   */
  private static final char NOTERROR_TIMEOUT='T';
  private static final char NOTERROR_503='t';

  static final String[] slDisplayableImageTypes;
  static final Pattern[] plDisplayableImageTypes;
  static {
    String[] sl = V2CMiscUtil.getReaderMIMETypes();
    int nLen = sl.length;
    String sPJpeg = "image/pjpeg";
    boolean bPJpegFound = false;
    // Scans the reader MIME list so the progressive JPEG type is appended only when the readers do
    // not already report it.
    for(int i=0;i<nLen;i++)
        if(sl[i].equals(sPJpeg)){ bPJpegFound = true; break; }

    // image/pjpeg is always treated as displayable
    if(!bPJpegFound){
        String[] slNew = new String[nLen+1];
        System.arraycopy(sl,0,slNew,0,nLen);
        slNew[nLen] = sPJpeg;
        sl = slNew;
        nLen++;
    }

    slDisplayableImageTypes = sl;
    // The final list, including the added type, is handed back to the utility class so both agree
    // on which types are images.
    V2CMiscUtil.setImageTypes(slDisplayableImageTypes);

    Pattern[] plDIT = new Pattern[nLen];
    plDisplayableImageTypes = plDIT;

    // Each type is compiled as a case-insensitive regex that must be followed by a space, a
    // semicolon or the end. Used with lookingAt in checkImageDisplayable, a header such as
    // image/png; charset=x matches the image/png entry, while image/pngx does not.
    for(int i=0;i<nLen;i++)
        plDIT[i] = Pattern.compile(sl[i]+"(?:[ ;]|$)",Pattern.CASE_INSENSITIVE);
  }

  /**
   * Filled lazily by loadImageViewURLReplaceDat; reloadImageViewURLReplaceDat sets it to null to
   * force a rebuild.
   */
  static ImageViewURLReplaceEntry[] elImageViewURLReplace;

  static boolean bMosaicNewImage;
  static boolean bProtect2chBeIcon;
  static boolean bDLImageByMouseOver;
  static boolean bClickToCloseImagePopupFromLink;

  static boolean bSaveImagesToSameFolder;
  static boolean bUseAWTFileDialog;
  /**
   * 0 (off), 'S' or 'T'; see the AUTOSAVE constants and autoSaveImage.
   */
  static byte bAutoSaveImage;
  static byte nAutoSaveMethod;
  static File vAutoSaveImageDir;

  static String sImageDLUserAgent;
  static int nImageDLThreadNum;

  static boolean bCreateThumbnail;
  static boolean bThumbnailUsed;
  static boolean bReleaseThumbnail;
  static boolean bReleaseThumbnailUsed;
  private static final boolean bCacheThumbnail=true;
  static boolean bAutoDisplayCachedThumbnail;
  static int nThumbnailWidth;
  static int nThumbnailHeight;
  static boolean bStopRedrawThumbnail;

  /**
   * Set while a file chooser built by saveImage is open and reset to null after it closes.
   */
  static ThumbnailPanel jcThumbnailPanel;
  static boolean bSlideShowPanelShown;
  static boolean bImageViewerShown;
  static boolean bGrabViewerImageMemory;
  static boolean bNotShrinkViewer;
  static boolean bStartViewerShrinked;
  static boolean bUseViewerWhenClicked;
  static boolean bUseViewerWhenAutoDownload;
  static boolean bUseViewerWhenSelTextDownload;
  static boolean bScrollViewerByWheel;
  static boolean bCloseWindowHoldingTab;
  static boolean bWarnWrapTabSelection;
  static boolean bDontWrapTabSelection;
  /**
   * Used when the viewer configuration holds no positive icon size.
   */
  static final int VIEWER_DEFAULT_ICON_WIDTH = 34, VIEWER_DEFAULT_ICON_HEIGHT = 28;
  static int nViewerIconWidth;
  static int nViewerIconHeight;
  static int nViewerImageSize;
  static int nNextImageInitialSize;
  static boolean bNETimeOut;
  static boolean bNE503;

  /**
   * Milliseconds in a day: 24 * 60 * 60 * 1000 = 86,400,000.
   */
  static final long ltDay = 24L*60L*60L*1000L;

  /**
   * Auto-download interval in milliseconds; it is stored in the user property as whole days.
   */
  static long ltAutoDownoadImageTime;
  static int nMaxAutoDLImageNum;
  /**
   * Last time, from V2CApp.getCurrentIntTime, that a link was added to or removed from the
   * history; changedSince compares against it.
   */
  private static int nLastChangeTime;
  static boolean bAutoDLPaused;

  static V2CImageSet visError;
  static V2CImageSet visWarning;

  /**
   * -1 means not configured. restoreExpiration loads these values once, on first need, from the
   * expiration property.
   */
  private static boolean bExpirationRestored;
  private static boolean bExpireFromDLTime;
  private static int nImageExpiration=-1;
  private static int nDisabledExpiration=-1;
  private static int nNGFileExpiration=-1;
  private static int nNGFileItemExpiration=-1;
  private static int nOtherExpiration=-1;

  /**
   * Zero or less means no limit: exceedsFileSizeLimit checks > 0, and saveImageConf writes only
   * positive values.
   */
  static int nMaxDLImageFileSize;
  static int nMaxLoadImageSize;
  static int nMaxLoadImageArea;


  /**
   * bStateSaved makes the first save of the run back up the old history file. Once
   * bFinalStateSaved is set, periodic saves are skipped so they cannot overwrite the final,
   * expiration-filtered file.
   */
  private static boolean bStateSaved;
  private static boolean bFinalStateSaved;
  private static final ClassStateSaver classStateSaver = new ClassStateSaver();

  /**
   * One lock object per processor for image loading and another set for thumbnail creation.
   * Callers rotate through them, so up to that many loads can proceed at once while two threads on
   * the same slot still exclude each other.
   */
  private static final int nAvailableProcessors;
  private static int iImageLoadMonitor;
  private static final Object[] olImageLoadMonitor;
  private static int iCreateThumbnailMonitor;
  private static final Object[] olCreateThumbnailMonitor;

  static {
    int nAP = Runtime.getRuntime().availableProcessors();
    // availableProcessors should not return less than 1, but the guard keeps the monitor arrays
    // and the modulo arithmetic valid anyway.
    if(nAP <= 0) nAP = 1;
    nAvailableProcessors = nAP;

    Object[] oLoadMonitors = new Object[nAP];
    Object[] oThumbnailCreationMonitors = new Object[nAP];
    for(int i=0;i<nAP;i++){
        // Empty byte arrays serve only as distinct lock objects.
        oLoadMonitors[i] = new byte[0];
        oThumbnailCreationMonitors[i] = new byte[0];
    }
    olImageLoadMonitor = oLoadMonitors;
    olCreateThumbnailMonitor = oThumbnailCreationMonitors;

    V2CProperty conf = V2CApp.getUserProperty();
    bCreateThumbnail = conf.getBoolean(sCreateThumbnailKey,true);
    bReleaseThumbnail = conf.getBoolean(sReleaseThumbnailKey,true);
    // The used flags latch: once thumbnails or releasing have been on in this run, they stay
    // marked as used even after being switched off.
    if(bCreateThumbnail) bThumbnailUsed = true;
    if(bReleaseThumbnail) bReleaseThumbnailUsed = true;
    nThumbnailWidth = conf.getInt(sThumbnailWidthKey, 80);
    nThumbnailHeight = conf.getInt(sThumbnailHeightKey, 60);

    {
        // On the first run ImageConf is stored before it is read, so the branch below finds a
        // packed value to parse.
        if(V2CApp.isFirstTime())
            conf.put(sImageConfKey, "d");
        int nInitialSize = 0;
        V2CPackedPropValue ppv = conf.getPackedValue(sImageConfKey);
        if(ppv != null){
            String sUA = ppv.getString('U');
            // Removes every character outside the printable ASCII range from space to tilde, so
            // the User-Agent header carries only those characters.
            if(sUA != null) sImageDLUserAgent = sUA.replaceAll("[^ -~]","");
            // Thread count from letter 'T', limited to 1 through 10 around 5. The else branch also
            // uses 5, which matches saveImageConf leaving out 'T' when the count is 5.
            nImageDLThreadNum = ppv.getIntInRangeIfExists('T',5,1,10);

            nMaxDLImageFileSize = ppv.getInt('F');
            nMaxLoadImageSize = ppv.getInt('S');
            nMaxLoadImageArea = ppv.getInt('A');

            bMosaicNewImage = ppv.getBoolean('m');
            bProtect2chBeIcon = ppv.getBoolean('p');
            bAutoDisplayCachedThumbnail = ppv.getBoolean('d');
            bDLImageByMouseOver = ppv.getBoolean('o');
            bClickToCloseImagePopupFromLink = ppv.getBoolean('c');
            bSaveImagesToSameFolder = ppv.getBoolean('s');
            bUseAWTFileDialog = ppv.getBoolean('a');

            nInitialSize = V2CImageUtil.charToSize(ppv.getString('N'), 0);

            // Mode 'T' also needs the absolute folder stored under 'p'. If that folder cannot be
            // resolved or is relative, auto-save falls back to off (0).
            byte bSave = (byte) ppv.getChar('h');
            File vDir = null;
            if(bSave == AUTOSAVE_THREADTITLE){
                String sDir = ppv.getString('p');
                if(sDir != null){
                    String sPath = V2CLocalFileHandler.parseV2CRelativePath(sDir);
                    if(sPath != null){
                        vDir = new File(sPath);
                        if(!vDir.isAbsolute()) vDir = null;
                    }
                }
                if(vDir == null) bSave = 0;
            }
            // Only a non-zero mode is copied into the statics, so a stored 0 leaves auto-save off.
            if(bSave != 0){
                bAutoSaveImage = bSave;
                vAutoSaveImageDir = vDir;
            }

            byte bMethod = (byte) ppv.getChar('D');
            // Any unknown method letter falls back to hard linking.
            if(!(bMethod == AUTOSAVE_HARDLINK || bMethod == AUTOSAVE_COPY || bMethod == AUTOSAVE_HARDLINKORCOPY))
                bMethod = AUTOSAVE_HARDLINK;
            nAutoSaveMethod = bMethod;
        }else
            nImageDLThreadNum = 5;
        nNextImageInitialSize = nInitialSize;
    }

    int nVW = 0;
    int nVH = 0;
    // 2 is the default viewer image size; the setter stores any other size and removes the letter
    // for 2.
    int nVISize = 2;

    V2CPackedPropValue ppv = conf.getPackedValue(sImageViewerConfKey);
    if(ppv != null){
        bGrabViewerImageMemory = ppv.getBoolean('m');
        bUseViewerWhenClicked = ppv.getBoolean('d');
        bUseViewerWhenAutoDownload = ppv.getBoolean('a');
        bUseViewerWhenSelTextDownload = ppv.getBoolean('s');

        bNotShrinkViewer = ppv.getBoolean('f');
        bStartViewerShrinked = ppv.getBoolean('i');

        bScrollViewerByWheel = ppv.getBoolean('t');
        bCloseWindowHoldingTab = ppv.getBoolean('h');
        bWarnWrapTabSelection = ppv.getBoolean('w');
        bDontWrapTabSelection = ppv.getBoolean('x');

        // Icon sizes are limited to 10 through 50. A result of zero or less keeps the default
        // chosen below.
        nVW = ppv.getIntInRangeIfExists('W',10,50);
        nVH = ppv.getIntInRangeIfExists('H',10,50);

        nVISize = V2CImageUtil.charToSize(ppv.getString('S'), 2);

        // The two letters are looked up independently, so 'E' may hold either one, both, or
        // neither.
        String sNEExp = ppv.getString('E');
        if(sNEExp != null){
            bNETimeOut = sNEExp.indexOf(NOTERROR_TIMEOUT) >= 0;
            bNE503 = sNEExp.indexOf(NOTERROR_503) >= 0;
        }
    }

    nViewerIconWidth = nVW > 0 ? nVW : VIEWER_DEFAULT_ICON_WIDTH;
    nViewerIconHeight = nVH > 0 ? nVH : VIEWER_DEFAULT_ICON_HEIGHT;
    nViewerImageSize = nVISize;

    {
        // Stored whole days times the milliseconds per day.
        ltAutoDownoadImageTime = conf.getInt(sAutoDownoadImageKey)*ltDay;
        nMaxAutoDLImageNum = conf.getInt(sMaxAutoDLImageNumKey);
        nLastChangeTime = V2CApp.getCurrentIntTime();
    }

    {
        // On the first run, restoreExpiration will read this string as: other links 90 days,
        // images 90 days, disabled links 90 days, and '!' with an odd value 1, which sets
        // bExpireFromDLTime.
        if(V2CApp.isFirstTime())
            conf.put(sExpirationKey,"90,I:90,D:90,!:1");
    }

  }




  /**
   * Either sURL or uURL is set by a constructor; getURL and getURLString fill in the missing one
   * on demand.
   */
  String sURL;

  URL uURL;
  String sResponseMessage;
  String sContentType;
  String sContentEncoding;
  /**
   * bChecking starts as the constructor's flag and is cleared by setFields and at the end of
   * doLoadImage. bImageLoading is the test-and-set guard in downloadImage. isChecking reports true
   * while either flag is set.
   */
  volatile boolean bChecking;
  volatile boolean bImageLoading;
  /**
   * Times are milliseconds in memory and seconds in the history file; restoreLongTime converts
   * them back.
   */
  long lTime;
  long lExpiration;

  /**
   * An HTTP status or a local code below 100. 0 means never checked or reset by clear, and
   * saveLinks0 skips such links.
   */
  short nResponseCode;
  volatile byte nImageExt = -1;

  /**
   * refImageSet is a weak reference, so a loaded image can be collected and later reloaded from
   * disk; visThumbnail is held strongly until it is cleared.
   */
  volatile byte iImageDisplayable;
  volatile Reference refImageSet;
  volatile V2CImageSet visThumbnail;
  int nContentLength;

  long lLastModified;
  long lAccessTime;
  long lDate;

  private String sLocation;
  /**
   * Soft reference to the current key object handed out by getThumbnailKey; see releaseThumbnail.
   */
  Reference refThumbnailKey;
  /**
   * The 160-bit digest split into a 32-bit field and two 64-bit fields, compared in that order.
   */
  int iImgSHA1H;
  long lImgSHA1M;
  long lImgSHA1L;

  /**
   * bMosaic and bProtectCache are saved as the 'm' and 'p' suffix letters of the IMAGECACHE
   * column.
   */
  boolean bProtectCache;
  boolean bMosaic;
  boolean bNewImage;

  /**
   * Entry kinds; they match the nKind values that loadImageViewURLReplaceDat assigns for a plain
   * rule, $COOKIE, $EXTRACT and $VIEWER.
   */
  private static final int IVURLREntry_NORMAL=0;
  private static final int IVURLREntry_COOKIE=1;
  private static final int IVURLREntry_EXTRACT=2;
  private static final int IVURLREntry_VIEWER=3;

  /**
   * parseSaveFieldOrder maps each header column to an index in this array, and restoreLinks0
   * switches on that index. Existing entries therefore must not be reordered, or old files would
   * restore fields into the wrong members.
   */
  static final String[] slSaveFields={
    "URL","CHECKTIME","ACCESSTIME","RESPONSECODE","CONTENTTYPE","CONTENTLENGTH",
    "EXPIRATION","DATE","LASTMODIFIED","LOCATION","IMAGECACHE"
  };


  /**
   * Serializes saveLinks so that a periodic save and the final save never write the temporary file
   * at the same time.
   */
  private static final byte[] oSaveLinkMonitor=new byte[0];
  /**
   * Links that clear has changed; notifyLinkStateChange drains the set, so a link changed several
   * times before a drain is announced once.
   */
  private static final HashSet hsChangedLinks = new HashSet();
  /**
   * Digest to the file that autoSaveImage last created for it; deleteAutoSaveImage uses it to
   * remove the copy.
   */
  private static final HashMap hmAutoSaveImages = new HashMap();
  /**
   * Directory path to lock object. Entries are added on first use of a path and stay for the run.
   */
  private static final HashMap hmImageSaveLockObjects = new HashMap();


  /**
   * Created on first use in setLoadingStatus.
   */
  static DecimalFormat dfContentLength;

  static void checkImageFolder(){
    V2CImageCacheChecker.checkImageFolder(hmLinks, vllSHA1Info, nSHA1Info);
  }

  static V2CLinkAndImageSP createLinkAndImageSP(){
    return new V2CLinkAndImageSP(V2CAbstractImagePanel.nSmallMaxWidth, V2CAbstractImagePanel.nSmallMaxHeight,
        V2CAbstractImagePanel.nMaxWidth, V2CAbstractImagePanel.nMaxHeight);
  }

  static void showGeneralSettingPanel(){
    // Expiration values are loaded first, so the panel shows the stored values instead of the -1
    // defaults.
    restoreExpiration();
    V2CLinkOtherSP los = new V2CLinkOtherSP(
        new V2CLinkExpirationSP(bExpireFromDLTime, nImageExpiration, nDisabledExpiration,
            nNGFileExpiration, nNGFileItemExpiration, nOtherExpiration));

    new V2CLinkSP(V2CLink.createLinkAndImageSP(), los).showDialog();
  }



  private V2CThreadAndRes getNewCacheThreadAndRes(){
    // Only cached links can have a session source; any other link returns null at once.
    if(!hasImageCache()) return null;
    V2CThreadAndRes tar;

    synchronized(hmNewCache){
        tar = (V2CThreadAndRes) hmNewCache.get(this);
    }

    return tar;
  }

  void showImageSource(){
    V2CThreadAndRes tar = getNewCacheThreadAndRes();
    V2CProperty prop;
    // Falls back to the per-image property file when the image was not cached in this session.
    if(tar == null && (prop = getImageProperty()) != null){
        String sRefThread = prop.get(PROPKEY_REFTHREAD);
        if(sRefThread != null){
            // createImageProps writes the board URL followed by the dat name. Splitting after the
            // last '/' gives back the board part with its trailing slash, and the name after it.
            int index = sRefThread.lastIndexOf('/');
            if(index > 0){
                V2CThreadItem ti = V2CThreadItem.getThreadItem(
                    sRefThread.substring(0,index+1),
                    sRefThread.substring(index+1)
                );
                if(ti != null)
                    tar = new V2CThreadAndRes(ti,V2CMiscUtil.parseLong(prop.get(PROPKEY_REFINDEX)));
            }
        }
    }

    // No source is found when neither the session map nor the property file names a known thread;
    // nothing is opened then.
    if(tar != null) tar.open();
  }

	/**
	 * Lists the images cached in this session for the cache table, leaving out icon links, then
	 * sorts them and merges links with equal digests through createLinkList.
	 */
	static ArrayList createLinkListWithNewImageCache() {
		Set s;
		synchronized (hmNewCache) {
			s = hmNewCache.keySet();
		}

		ArrayList al = new ArrayList();
		for (Iterator i = s.iterator(); i.hasNext();) {
			V2CLink l = (V2CLink) i.next();
			if (!l.isTwitterIcon()) {
				al.add(l);
			}
		}

		return createLinkList(al, true);
	}

	static ArrayList getLinksWithImageCache(boolean bTwitterIcon) {
		ArrayList al;

		// Copies the matching links while holding the lock that guards the digest array, so
		// callers can use the list without holding it; the capacity is at least 10.
		synchronized (hmLinks) {
			int n = nSHA1Info;
			V2CLink[] v = vllSHA1Info;

			al = new ArrayList(Math.max(n, 10));
			for (int i = 0; i < n; i++) {
				V2CLink l = v[i];
				if (bTwitterIcon == l.isTwitterIcon()) {
					al.add(l);
				}
			}
		}

		return al;
	}

	static ArrayList createLinkListWithImageCache(boolean bTwitterIcon) {
		return createLinkList(getLinksWithImageCache(bTwitterIcon), false);
	}

	/**
	 * Builds image cache table rows. Returns null for a null or empty collection and also when
	 * none of the links still has a cache.
	 */
	static ArrayList createLinkList(Collection s, boolean bSort) {
		if (s == null) {
			return null;
		}

		int n = s.size();
		if (n == 0) {
			return null;
		}

		V2CLink[] v = (V2CLink[]) s.toArray(new V2CLink[n]);

		// Compacts the array in place: the cached links move to the front and j counts them.
		int j = 0;
		for (int i = 0; i < n; i++) {
			V2CLink l = v[i];
			if (l.hasImageCache()) {
				v[j++] = l;
			}
		}

		if ((n = j) == 0) {
			return null;
		}

		if (bSort) {
			Arrays.sort(v, 0, n);
		}

		// Removes neighbouring links with equal digests, keeping the first of each run. For
		// digests A, A, B this leaves two rows, numbered 1 for A and 2 for B. Equal digests that
		// are not adjacent, as can happen when bSort is false, are not merged.
		j = 1;
		for (int i = 1; i < n; i++) {
			V2CLink l = v[i];
			if (l.compareTo(v[i - 1]) != 0) {
				v[j++] = l;
			}
		}

		ArrayList al = new ArrayList();
		for (int i = 0; i < j; i++) {
			V2CLink l = v[i];
			// table row; columns 1 to 3 stay empty
			Object[] o = new Object[10];
			o[0] = String.valueOf(i + 1);
			o[4] = l.getURLString();
			o[5] = String.valueOf(l.nContentLength);
			o[6] = dfDateFormat.format(new Date(l.lDate));
			o[7] = dfDateFormat.format(new Date(l.lAccessTime));
			o[8] = l;
			// While the row holds this key strongly, the soft reference in refThumbnailKey cannot
			// be cleared, so the thumbnail is not released while it is listed.
			o[9] = l.getThumbnailKey();
			al.add(o);
		}

		return al;
	}

	/**
	 * Removes cached icon links whose URL is not in the given set of URLs still in use, after a
	 * count message and confirmation. The removal runs on the event thread in slices.
	 */
	static void deleteUnusedTwitterUserIcons(Set s) {
		final ArrayList al = getLinksWithImageCache(true);

		final int nAll = al.size();

		for (int i = nAll - 1; i >= 0; i--) {
			String sURL = ((V2CLink) al.get(i)).getURLString();
			// Links without a URL are kept as well as those still in use.
			if (sURL == null || s.contains(sURL)) {
				al.remove(i);
			}
		}

		int n = al.size();
		if (n == 0) {
			V2CSwingUtil.showInformationMessage("削除するTwitterアイコンはありません。", "Twitterアイコンの整理");
			return;
		}

		String sMsg = nAll + "個のTwitterアイコンの内" + n + "個を削除します。";
		if (n > 1000) {
			sMsg += "\n （進捗状況はステータスバーに表示されます。）";
		}

		if (!V2CSwingUtil.showOKCancelDialog(sMsg, "Twitterアイコンの整理", 2)) {
			return;
		}

		EventQueue.invokeLater(new Runnable() {
			public void run() {
				// Handles at most 100 items per run and then reposts itself. With 250 items the
				// first run stops after index 200 and shows 200/250, the next stops after index
				// 100, and the last one finishes at index 0 and shows the completion message.
				for (int i = al.size() - 1; i >= 0; i--) {
					V2CLink l = (V2CLink) al.remove(i);
					// Resets the result code to 0, removes the link from the history and notifies
					// listeners; the false flags keep other links with the same digest untouched.
					l.clear(0, false, false, true, true);
					if (i > 0 && i % 100 == 0) {
						V2CMain.setMessage("Twitterアイコンの整理：" + i + "/" + nAll);
						V2CMessageField.updateImmediately();
						EventQueue.invokeLater(this);
						return;
					}
				}

				V2CMain.setMessage("Twitterアイコンの整理が完了しました。");
			}
		});
	}

	/**
	 * Parses the expiration property once per run, and the flag is set first, so a missing
	 * property leaves every value at -1. Entries are split by V2CMiscUtil.split. An entry starting
	 * with a digit sets the other-link days; otherwise it must look like a letter, a colon and a
	 * number. For example I:90 sets the image expiration to 90 days.
	 */
	static void restoreExpiration() {
		if (bExpirationRestored) {
			return;
		}
		bExpirationRestored = true;

		String s = V2CMain.getUserProperty().get("Link.Expiration");
		if (s == null || s.length() == 0) {
			return;
		}

		String[] vl = V2CMiscUtil.split(s);
		for (int i = 0; i < vl.length; i++) {
			s = vl[i];
			if (s == null || s.length() == 0) {
				continue;
			}

			char type = s.charAt(0);
			if (type >= '0' && type <= '9') {
				type = 0;
			} else {
				// A letter entry needs at least one character after the colon; anything else is
				// skipped.
				if (s.length() > 2 && s.charAt(1) == ':') {
					s = s.substring(2);
				} else {
					continue;
				}
			}

			int n;
			try {
				n = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				continue;
			}
			// Negative and unparsable numbers are ignored, so the earlier value (normally -1)
			// stays.
			if (n < 0) {
				continue;
			}

			switch (type) {
				case 0:
					nOtherExpiration = n;
					break;
				case 'I':
					nImageExpiration = n;
					break;
				case 'D':
					nDisabledExpiration = n;
					break;
				case 'N':
					nNGFileExpiration = n;
					break;
				case 'F':
					nNGFileItemExpiration = n;
					break;
				case '!':
					// For '!', only an odd number turns the flag on; an even number leaves it
					// unchanged.
					if ((n & 0x1) != 0) {
						bExpireFromDLTime = true;
					}
					break;
			}
		}
	}

	/**
	 * Sets the image, disabled and other expirations; the flag and the NG file ones stay as stored.
	 */
	static void setExipration(int nImageExpiration_, int nDisabledExpiration_, int nOtherExpiration_) {
		restoreExpiration();
		setExipration(bExpireFromDLTime, nImageExpiration_, nDisabledExpiration_,
				nNGFileExpiration, nNGFileItemExpiration, nOtherExpiration_);
	}

	/**
	 * Updates every value that differs and, only when something changed, rewrites the whole
	 * property from the arguments. The order is other, I, D, N, F, then !:1; negative values are
	 * left out and the trailing comma is cut. For example other 30, image 90, every other value -1
	 * and the flag off gives 30,I:90. When nothing is non-negative the property is removed.
	 */
	static void setExipration(boolean bExpireFromDLTime_,
			int nImageExpiration_, int nDisabledExpiration_,
			int nNGFileExpiration_, int nNGFileItemExpiration_,
			int nOtherExpiration_) {
		boolean bChanged = false;

		if (bExpireFromDLTime_ != bExpireFromDLTime) {
			bExpireFromDLTime = bExpireFromDLTime_;
			bChanged = true;
		}

		if (nImageExpiration_ != nImageExpiration) {
			nImageExpiration = nImageExpiration_;
			bChanged = true;
		}

		if (nDisabledExpiration_ != nDisabledExpiration) {
			nDisabledExpiration = nDisabledExpiration_;
			bChanged = true;
		}

		if (nNGFileExpiration_ != nNGFileExpiration) {
			nNGFileExpiration = nNGFileExpiration_;
			bChanged = true;
		}

		if (nNGFileItemExpiration_ != nNGFileItemExpiration) {
			nNGFileItemExpiration = nNGFileItemExpiration_;
			bChanged = true;
		}

		if (nOtherExpiration_ != nOtherExpiration) {
			nOtherExpiration = nOtherExpiration_;
			bChanged = true;
		}

		if (!bChanged) {
			return;
		}

		StringBuffer sb = new StringBuffer();

		if (nOtherExpiration_ >= 0) {
			sb.append(String.valueOf(nOtherExpiration_));
			sb.append(',');
		}

		if (nImageExpiration_ >= 0) {
			sb.append("I:");
			sb.append(String.valueOf(nImageExpiration_));
			sb.append(',');
		}

		if (nDisabledExpiration_ >= 0) {
			sb.append("D:");
			sb.append(String.valueOf(nDisabledExpiration_));
			sb.append(',');
		}

		if (nNGFileExpiration_ >= 0) {
			sb.append("N:");
			sb.append(String.valueOf(nNGFileExpiration_));
			sb.append(',');
		}

		if (nNGFileItemExpiration_ >= 0) {
			sb.append("F:");
			sb.append(String.valueOf(nNGFileItemExpiration_));
			sb.append(',');
		}

		if (bExpireFromDLTime_) {
			sb.append("!:1,");
		}

		V2CProperty prop = V2CMain.getUserProperty();
		if (sb.length() > 0) {
			sb.setLength(sb.length() - 1);
			prop.put("Link.Expiration", sb.toString());
		} else {
			prop.remove("Link.Expiration");
		}
	}

	static void addToHistory(URL u, V2CLink l) {
		// Keys by the URL's toString, the same form getFromHistory(URL) looks up.
		addToHistory(u.toString(), l);
	}

	static void addToHistory(String s, V2CLink l) {
		// put replaces any record already stored under the same URL string.
		synchronized (hmLinks) {
			hmLinks.put(s, l);
		}

		nLastChangeTime = V2CApp.getCurrentIntTime();
		// Every addition marks the change time and schedules a periodic save of the history file.
		classStateSaver.requestSave();
	}

	static boolean changedSince(int nTime) {
		// Also true when nTime equals the last change time.
		return nTime <= nLastChangeTime;
	}

	static V2CLink getLinkForNGFile(String sha1) {
		if (sha1 == null) {
			return null;
		}

		// Looks the string up in the live history first, which also updates the access time, and
		// then among links that clear removed from the history.
		V2CLink l = getFromHistory(sha1);
		if (l != null) {
			return l;
		}

		HashMap hm = hmDeletedSHA1Info;
		synchronized (hm) {
			l = (V2CLink) hm.get(sha1);
		}
		if (l == null) {
			return null;
		}

		return l;
	}

	static V2CLink getFromHistory(URL u) {
		return getFromHistory(u.toString());
	}

	static V2CLink getFromHistory(String s) {
		V2CLink l;
		synchronized (hmLinks) {
			l = (V2CLink) hmLinks.get(s);
		}
		if (l != null) {
			// Any lookup counts as an access: the access time drives expiration in saveLinks0 and
			// removeExpiredImageLink.
			synchronized (l) {
				l.lAccessTime = System.currentTimeMillis();
			}
		}

		return l;
	}

	static V2CLink getLinkOrCreate(String s, boolean bReloading) {
		URL u = null;
		try {
			u = new URL(s);
		} catch (MalformedURLException e) {
			// A malformed string is reported and null is returned.
			V2CMiscUtil.printMalformedURLException(e);
		}

		if (u != null) {
			return getLinkOrCreate(u, bReloading);
		}

		return null;
	}

	static V2CLink getLinkOrCreate(URL u, boolean bReloading) {
		String s = u.toString();

		// Creates and registers a record only when none exists under the URL's string form.
		V2CLink l = getFromHistory(s);
		if (l == null) {
			l = new V2CLink(u, bReloading);
			addToHistory(u, l);
		}

		return l;
	}

	/**
	 * Like getLinkOrCreate but without parsing: the record keeps the string, and getURL parses it
	 * later on demand.
	 */
	static V2CLink getLinkOrCreate0(String s, boolean bReloading) {
		if (s == null) {
			return null;
		}

		V2CLink l = getFromHistory(s);
		if (l == null) {
			l = new V2CLink(s, bReloading);
			addToHistory(s, l);
		}

		return l;
	}

	/**
	 * True when a running worker is currently serving the given host; a worker's host is null
	 * while it is looking for its next entry.
	 */
	static boolean checkImageServerConnected(String s) {
		final ArrayList al = alImageLoadThreads;
		synchronized (al) {
			for (int i = 0; i < al.size(); i++) {
				if (s.equals(((ImageLoadThread) al.get(i)).getHost())) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Decides whether a URL may be queued for download and returns null to refuse it. URLs with a
	 * query need a rewrite rule, except one fixed prefix. A plain rewrite without referer or
	 * extraction must yield an image file name. URLs already queued are refused. An existing link
	 * is refused while it is being checked or when it has a result, unless bForce is set and that
	 * result is 503. A missing host and one fixed host name are refused too.
	 */
	static ImageLoadEntry createImageLoadEntry(String sURL, boolean bForce,
			V2CThreadAndRes t, boolean bSkipHost) {
		if (sURL == null) {
			return null;
		}

		// A true second argument makes the entry's find return a clone that holds the match, which
		// getNewURLString below needs.
		ImageViewURLReplaceEntry iv = checkImageViewURLReplace(sURL, true);
		if (sURL.indexOf('?') >= 0 && iv == null) {
			if (!sURL.startsWith("http://loda.jp/")) {
				return null;
			}
		}
		if (iv != null && iv.nEntryType == 0
				&& iv.sReferer == null && iv.sReferer4 == null
				&& iv.sExtract == null) {
			String s = iv.getNewURLString();
			if (s == null || !V2CMiscUtil.checkImageExtension(s)) {
				return null;
			}
		}

		final ArrayList al = alImageLinksToLoad;
		synchronized (al) {
			for (int i = 0; i < al.size(); i++) {
				if (sURL.equals(((ImageLoadEntry) al.get(i)).sImageLoadURL)) {
					return null;
				}
			}
		}

		V2CLink l = getFromHistory(sURL);
		if (l != null) {
			if (l.isChecking()) {
				return null;
			}

			int nResponse = l.getResponseCode();
			// For example a 404 result is refused, a result of 0 is allowed, and a 503 is retried
			// only when bForce is set.
			if (nResponse != 0
					&& (!bForce
							|| nResponse != HttpURLConnection.HTTP_UNAVAILABLE)) {
				return null;
			}
		}

		URL u = null;
		try {
			u = new URL(sURL);
		} catch (MalformedURLException e) {
			V2CMiscUtil.printMalformedURLException(e);
			return null;
		}

		String host = u.getHost();
		if (host == null || host.length() == 0) {
			return null;
		}

		if (host.equals("blocked-host.example")) {
			return null;
		}

		// bSkipHost becomes the entry's bAutoDownload flag, which later selects message type 3 or
		// 2.
		return new ImageLoadEntry(sURL, host, t, bSkipHost);
	}

	static void addImageLinks(ArrayList al) {
		final ArrayList a = alImageLinksToLoad;

		// Each entry is copied, so its constructor reserves a fresh viewer serial number; the
		// copies are queued from the last to the first.
		for (int i = al.size() - 1; i >= 0; i--) {
			addImageLink(new ImageLoadEntry((ImageLoadEntry) al.get(i)));
		}
	}

	static void addImageLink(String sURL, boolean bForce, V2CThreadAndRes t) {
		addImageLink(createImageLoadEntry(sURL, bForce, t, false));
	}

	private static void addImageLink(ImageLoadEntry e) {
		if (e == null) {
			return;
		}

		final ArrayList al = alImageLinksToLoad;
		synchronized (al) {
			al.add(e);
		}

		// While paused, the entry is queued but no worker is started; setAutoDLPaused(false)
		// starts them.
		if (!bAutoDLPaused) {
			ImageLoadThread t = null;
			final ArrayList a = alImageLoadThreads;
			synchronized (a) {
				// A new worker starts only if none serves this host and fewer than the configured
				// count (at least 1) are running. With 5 allowed and 5 running, the entry waits
				// until a finishing worker's loop picks it up.
				if (!checkImageServerConnected(e.sHost)
						&& a.size() < Math.max(nImageDLThreadNum, 1)) {
					t = new ImageLoadThread();
					a.add(t);
				}
			}

			if (t != null) {
				// Started outside the lock so the worker's own locking of the list cannot wait on
				// this caller.
				t.start();
			}
		}

		V2CImgDLStatus.statusChanged();
	}

	static void toggleAutoDLPaused() {
		setAutoDLPaused(!bAutoDLPaused);
	}

	/**
	 * Workers check the pause flag before taking each entry, so pausing lets every running
	 * download finish. Resuming starts at most 5 minus the running count workers, and no more than
	 * the queue holds.
	 */
	static void setAutoDLPaused(boolean b) {
		if (b == bAutoDLPaused) {
			return;
		}

		bAutoDLPaused = b;
		V2CImgDLStatus.statusChanged();
		if (!b) {
			int n = alImageLinksToLoad.size();
			if (n > 0) {
				final ArrayList al = alImageLoadThreads;
				synchronized (al) {
					n = Math.min(n, 5 - al.size());
					if (n > 0) {
						for (int i = 0; i < n; i++) {
							ImageLoadThread t = new ImageLoadThread();
							al.add(t);
							t.start();
						}
					}
				}
			}
		}
	}

	static void performAutoImgDLAction(String sCommand) {
		// Commands are single letters: P pauses, R resumes, W updates the status width and X
		// cancels everything.
		if (sCommand == null || sCommand.length() != 1) {
			return;
		}

		switch (sCommand.charAt(0)) {
			case 'P':
				setAutoDLPaused(true);
				break;
			case 'R':
				setAutoDLPaused(false);
				break;
			case 'W':
				V2CImgDLStatus.setWidth();
				break;
			case 'X':
				cancelAutoDownloadImage();
				break;
		}
	}

	/**
	 * Queued entries plus running workers, read under the two locks one after the other, so the
	 * total can be slightly off while entries move between them.
	 */
	static int getAutoDLImgCount() {
		int n;

		final ArrayList al = alImageLinksToLoad;
		synchronized (al) {
			n = al.size();
		}

		final ArrayList a = alImageLoadThreads;
		synchronized (a) {
			n += a.size();
		}

		return n;
	}

	static void cancelAutoDownloadImage() {
		cancelAutoDownloadImage0(null);
	}

	static void cancelAutoDownloadImage(V2CThreadItem item) {
		if (item == null) {
			return;
		}

		cancelAutoDownloadImage0(item);
	}

	/**
	 * A null item clears the whole queue and interrupts every worker; otherwise only entries and
	 * workers for that thread item are affected. A worker runs the download inside its own thread,
	 * so the interrupt breaks the join in doLoadImage, which marks the link as user-interrupted.
	 */
	private static void cancelAutoDownloadImage0(V2CThreadItem item) {
		boolean bAll = item == null;

		final ArrayList al = alImageLinksToLoad;
		synchronized (al) {
			if (bAll) {
				al.clear();
			} else {
				for (int i = al.size() - 1; i >= 0; i--) {
					V2CThreadAndRes t = ((ImageLoadEntry) al.get(i)).vThreadAndRes;
					if (t != null && t.getThreadItem() == item) {
						al.remove(i);
					}
				}
			}
		}

		final ArrayList a = alImageLoadThreads;
		synchronized (a) {
			for (int i = 0; i < a.size(); i++) {
				ImageLoadThread t = (ImageLoadThread) a.get(i);
				if (bAll || t.getThreadItem() == item) {
					t.interrupt();
				}
			}
		}

		V2CImgDLStatus.statusChanged();
	}

	static void reloadImageViewURLReplaceDat(boolean bReloadImageViewUrlReplace,
			boolean bReloadImageUrlReplace) {
		// Clearing the cached array first makes the loader rebuild it instead of returning the old
		// entries.
		if (bReloadImageViewUrlReplace) {
			elImageViewURLReplace = null;
			loadImageViewURLReplaceDat();
		}

		if (bReloadImageUrlReplace) {
			V2CImageURLReplace.reload();
		}

		if (bReloadImageViewUrlReplace || bReloadImageUrlReplace) {
			// Link types already computed in thread panels depend on these rules, so all of them
			// are re-evaluated.
			V2CThreadPanel.resetLinkTypeCheckAll();
		}
	}

	static ImageViewURLReplaceEntry[] getImageViewURLReplaceEntries() {
		ImageViewURLReplaceEntry[] el = elImageViewURLReplace;

		// The null check and the load are not atomic, but the loader is synchronized and checks
		// again, so concurrent callers still get one shared array.
		if (el == null) {
			el = loadImageViewURLReplaceDat();
		}

		return el;
	}

	private static void addOGIMAGEEntry(String s, ArrayList al) {
		// Viewer-type (3) entry whose replacement and referer are the whole match. The og:image
		// fallback in DownloadImageThread runs only for type 3 entries whose replacement is
		// exactly $&.
		al.add(new ImageViewURLReplaceEntry(Pattern.compile(s), "$&", "$&", 3, null, null));
	}

/*
* ImageViewURLReplace.dat の各行はタブ区切りで2～5列
* 0: URL正規表現パターン
* 1: URL置換文字列
* 2: 3番目の引数に渡す文字列
* 3: 種別 ($COOKIE, $EXTRACT, $VIEWER。"=" の後にURLを指定可能)
* 4: 取り出し用正規表現パターン
*/
    static synchronized ImageViewURLReplaceEntry[] loadImageViewURLReplaceDat() {
        ImageViewURLReplaceEntry[] vURL = elImageViewURLReplace;
        // The second check under the class lock keeps two callers from both parsing the file.
        if (vURL!=null) return vURL;
        
        ArrayList entries = new ArrayList();
        // 種別 0:URL作成 1:$COOKIE 2:$EXTRACT 3:$VIEWER
        int nKind = 0;
        // The user file is read as MS932; a missing file gives null, and only the built-in entries
        // are used.
        BufferedReader br = V2CLocalFileHandler.getUserConfigReader("ImageViewURLReplace.dat", "MS932");
        if (br!=null) { //解析部準備
            try {
            	String sURLPat;
            	String sURLExtractReplace;
            	String sURLExtractPattern;
            	String sTmpURLPat;
            	String sSource;
            	String sURLReplace;

            	Pattern pattern;
                Matcher matcher = null;
                // Finds a $ followed by a digit that has no backslash before it. For $EXTRACT
                // lines such a reference in the extract pattern needs groups from the URL pattern,
                // so lines whose URL pattern has no parentheses are skipped below.
                matcher = Pattern.compile("(?<!\\\\)\\$\\d").matcher("");
                
                String line;
                while ((line = br.readLine())!=null) {
                    // Lines shorter than 3 characters are skipped; this also makes charAt(1) safe
                    // in the comment test.
                    if (line.length()<3) continue;

                    // コメント行 (';', '\'', "//") は飛ばす
                    char ch;
                    // && binds tighter than ||, so a line is a comment when it starts with ';' or
                    // a quote, or with two slashes; a single leading slash is not a comment.
                    if ((ch = line.charAt(0))==';' || ch=='\'' || ch=='/'
                            && line.charAt(1)=='/') continue;

                    String[] sa = V2CMiscUtil.split(line, '\t', false);
                    // Lines with fewer than 2 or more than 5 tab-separated columns are ignored.
                    if (sa==null || sa.length<2 || sa.length>5) continue;
                    
                    try {
                        // "[^[" を "[^\\[" に置換
                        String sURLPattern = V2CMiscUtil.replaceAll(sa[0], "[^[", "[^\\[");
                        // URL patterns are case-insensitive; a line whose pattern does not compile
                        // is skipped without a message.
                        pattern = Pattern.compile(sURLPattern, Pattern.CASE_INSENSITIVE);
                    } catch(PatternSyntaxException e) {
                        continue;
                    }
                                        
                    sURLReplace = sa[1];
                    sURLPat = null;
                    sSource = null;
                    sURLExtractReplace = sa.length>=3 ? sa[2] : null;
                    if (sa.length>=5)
                        sURLExtractPattern = sa[4];
                    else
                        sURLExtractPattern = null;
                    // Reset for each line, since the kind is chosen per line.
                    nKind = 0;
                    
                    if (sa.length>=4) {
                        sSource = sa[3];
                        // An empty fourth column leaves the line a plain rule (kind 0).
                        if (sSource.length()>0) {
                            sTmpURLPat = null;
                            if (sSource.startsWith("$COOKIE")) {
                                sTmpURLPat = "$COOKIE";
                                nKind = 1;
                            } else if (sSource.startsWith("$EXTRACT")) {
                                sTmpURLPat = "$EXTRACT";
                                nKind = 2;
                            } else if (sSource.startsWith("$VIEWER")) {
                                sTmpURLPat = "$VIEWER";
                                nKind = 3;
                            }
                            // Kind 2 is the only kind that checks its extract pattern for URL
                            // group references.
                            if (nKind==2) {
                                if (sURLExtractPattern!=null) {
                                    matcher.reset(sURLExtractPattern);
                                    if (matcher.find()) {
                                        String s = pattern.pattern();
                                        if (s.indexOf('(')<0 || s.indexOf(')')<0) {
                                            continue;
                                        }
                                    }
                                }
                            }
                            if (sTmpURLPat!=null) {
                                int len = sTmpURLPat.length();
                                // Text after the kind word must start with '='; the rest becomes
                                // sURLPat, stored as the entry's sReferer4. For example $COOKIE=x
                                // gives x, and $COOKIEx drops the line. An unknown word keeps kind
                                // 0 with no sURLPat.
                                if (len!=sSource.length()) {
                                    if (sSource.charAt(len)!='=') continue;
                                    sURLPat = sSource.substring(len+1);
                                }
                            }
                        }
                    }
                    
                    // Argument order: replacement, third column as referer, kind, sURLPat as
                    // second referer, fifth column as extract pattern.
                    entries.add(new ImageViewURLReplaceEntry(pattern, sURLReplace,
                        sURLExtractReplace, nKind, sURLPat, sURLExtractPattern));
                }
            } catch(IOException e) {}
        }
        
        try {
        	String[] sAlias = { "^http://yfrog\\.com/\\w+$", "^http://p\\.twipple\\.jp/\\p{Alnum}+$",
        	    "^http://photozou\\.jp/photo/show/\\d+/\\d+$", "^http://www\\.eyeem\\.com/p/\\d+$" }; 

            // Built-in entries are added after the user's lines, and checkImageViewURLReplace
            // returns the first match, so a user rule for the same URL wins. These aliases are
            // added from the last to the first.
            for (int n=sAlias.length-1; n>=0; n--) {
        	    String s = sAlias[n];
        	    addOGIMAGEEntry(s, entries);
            }
            
            // Extraction entry whose extract pattern uses $1 from the URL pattern to pick the
            // matching image link from the page; the final URL puts the scheme before the
            // extracted group.
            entries.add(new ImageViewURLReplaceEntry(Pattern.compile("^https?://twitpic\\.com/(\\w+)$"),
                "https:$EXTRACT", "$&", 2, (String) null, 
            	"(?i)\"https?:(//twitpic.com/show/(?:large|full)/$1[^\"<>]*)\""));
            entries.add(new ImageViewURLReplaceEntry(Pattern.compile("^http://movapic\\.com/(?:.+/)?pic/\\w+$"),
            	"$EXTRACT", "$&", 2, (String) null, 
            	"(?i)<img\\s[^>]*src=\"(http://image\\.movapic\\.com/pic/m_\\p{Alnum}+\\.(?:jpe?g|png|gif))"));
            entries.add(new ImageViewURLReplaceEntry(Pattern.compile("^http://flic\\.kr/[ps]/\\p{Alnum}+$"),
            	"$EXTRACT", "$&", 2, (String) null, 
            	"(?i)<img\\s[^>]*src=\"(http://[^\">/]+flickr\\.com/\\d+/\\d+_\\w+\\.(?:jpe?g|png|gif|bmp)(?:\\?[^\"]+)?)\""));
            entries.add(new ImageViewURLReplaceEntry(Pattern.compile("^http://tweetphoto\\.com/\\d+$"),
            	"$EXTRACT", "$&", 2, (String) null, 
            	"(?i)<img\\s+src=\"(http://[^\"]+/x2_\\p{Alnum}+)\"\\s+(?:id|name)=\"medium_photo\""));
                      
            entries.add(new ImageViewURLReplaceEntry(Pattern.compile("^http://twitgoo\\.com/\\p{Alnum}+$"),
            	"$EXTRACT", "$&", 2, (String) null, 
            	"(?i)<img\\s[^>]*id=\"fullsize\"\\s[^>]*src=\"(http://[^>\"]+\\.(?:jpe?g|png|gif))\""));
            entries.add(new ImageViewURLReplaceEntry(Pattern.compile("^http://img\\.ly/\\p{Alnum}+$"),
                "$EXTRACT", "$&", 2, (String) null, 
            	"(?i)<img\\s[^>]*id=\"the-image\"\\s[^>]*src=\"([^>\"]+)\""));
            entries.add(new ImageViewURLReplaceEntry(Pattern.compile("^http://ow\\.ly/i/(\\p{Alnum}+)$"),
            	"$EXTRACT", "$&/original", 2, (String) null, 
            	"(?i)<img\\s[^>]*src=\"(http://static\\.ow\\.ly/photos/original/[^>\"]+)\""));

            entries.add(new ImageViewURLReplaceEntry(Pattern.compile("^http://moby\\.to/(\\p{Alnum}+)$"),
                "$EXTRACT", "$&", 2, (String) null, 
                "(?i)<img\\s[^>]*src=\"([^>\"]+)\"\\s[^>]*id=\"main_picture\""));
            entries.add(new ImageViewURLReplaceEntry(Pattern.compile("^http://plixi\\.com/p/(\\d+)$"),
                "$EXTRACT", "$&", 2, (String) null, 
                "(?i)<img\\s[^<>]*src=\"(http://[^<>\"]+)\"[^<>]* id=\"photo\"[^<>]*/>"));
            entries.add(new ImageViewURLReplaceEntry(Pattern.compile("^http://instagr\\.am/p/[\\w-]+/$"),
                "$EXTRACT", "$&", 2, (String) null, 
                "(?i)<img\\s+(?:class=\"photo\"\\s+src=\"([^>\"]+)\"|src=\"([^>\"]+)\"\\s+class=\"photo\")"));
            entries.add(new ImageViewURLReplaceEntry(Pattern.compile("^http://lockerz\\.com/s/\\d+$"),
                "$EXTRACT", "$&", 2, (String) null, 
                "(?is)<figure(?: [^>]*|)>.*?<img\\s+(?:[^>]+\\s)?src=\"([^>\"]+)\""));

            entries.add(new ImageViewURLReplaceEntry(Pattern.compile("^http://fotolog\\.cc/(\\p{Alnum}+)$"),
                "$EXTRACT", "$&", 2, (String) null, 
                "(?is)<a\\s+href=\"/$1/full\"[^>]*>\\s*<img [^>]*src=\"([^>\"]+)\""));
            entries.add(new ImageViewURLReplaceEntry(Pattern.compile("^http://miil\\.me/p/\\p{Alnum}+$"),
            	"$EXTRACT", "$&", 2, (String) null, 
            	"(?is)<img [^>]*class=\"photo\" [^>]*src=\"([^>\"]+)\""));
        } catch(PatternSyntaxException e) {}
        
        vURL = (ImageViewURLReplaceEntry[]) entries.toArray(
            new ImageViewURLReplaceEntry[entries.size()]);
        
        // The array is cached here, so later calls return it until a reload clears it.
        return elImageViewURLReplace = vURL;
    }
    
    /**
     * Returns the first entry that matches. With bCanViewer true, the result is a fresh clone
     * holding the matcher, so its replace methods can use that match.
     */
    static ImageViewURLReplaceEntry checkImageViewURLReplace(final String sOriginal, final boolean bCanViewer) {
        ImageViewURLReplaceEntry imageViewURLReplaceEntry;
        ImageViewURLReplaceEntry[] aIVURE = getImageViewURLReplaceEntries();
        int n = aIVURE.length;
        for (int i=0; i<n; i++) {
            if ((imageViewURLReplaceEntry = aIVURE[i].find(sOriginal, bCanViewer))!=null) {
                return imageViewURLReplaceEntry;
            }
        }
        return null;
    }
    
    static boolean getCreateThumbnail() {
        return bCreateThumbnail;
    }
    
    static boolean getThumbnailUsed() {
        return bThumbnailUsed;
    }
    
    static void stopRedrawThumbnail() {
        bStopRedrawThumbnail = true;
    }

    static void setCreateThumbnail(final boolean bValue) {
        // The property is written and the flag updated only when setBooleanUserProperty reports a
        // change; enabling also latches bThumbnailUsed.
        if (V2CApp.setBooleanUserProperty("Link.CreateThumbnail", bCreateThumbnail, bValue, true)) {
            if (!(bCreateThumbnail = bValue)) return;
            bThumbnailUsed = true;
        }
    }

    static void setReleaseThumbnail(final boolean bValue) {
        if (V2CApp.setBooleanUserProperty("Link.ReleaseThumbnail", bReleaseThumbnail, bValue, true)) {
            if (!(bReleaseThumbnail = bValue)) return;
            bReleaseThumbnailUsed = true;
            // On enabling, thread panels re-check their thumbnail keys so that release tracking
            // starts for thumbnails already shown.
            V2CThreadPanel.checkAllThumbnailKey();
        }
    }

    static int getMaxThumbnailWidth() {
        return nThumbnailWidth;
    }
        
    static int getMaxThumbnailHeight() {
        return nThumbnailHeight;
    }

    static int getAutoDownoadImageInDay() {
        // Whole days; any remainder of the interval in milliseconds is dropped.
        return (int) (ltAutoDownoadImageTime/(24*60*60*1000L));
    }

    static long getAutoDownoadImage() {
        return ltAutoDownoadImageTime;
    }
    
    static int getMaxAutoDLImageNum() {
        return nMaxAutoDLImageNum;
    }

    static void setThumbnailSize(final int width, final int height, final int nImgAutoDLDay,
        int nMaxAutoDLImage) {
        
        // A non-positive width or height rejects the whole call, including the interval and count
        // arguments.
        if (width<=0 || height<=0) return;
        
        V2CProperty userProp = V2CMain.getUserProperty();

        if (width!=nThumbnailWidth) {
            nThumbnailWidth = width;
            userProp.putInt("Link.ThumbnailWidth", width);
        }
        if (height!=nThumbnailHeight) {
            nThumbnailHeight = height;
            userProp.putInt("Link.ThumbnailHeight", height);
        }
        
        // The long factor keeps the product from overflowing int: 30 days gives 2,592,000,000 ms.
        // An interval of 0 removes the property instead of storing 0.
        long ltInterval = nImgAutoDLDay*(24*60*60*1000L);
        if (ltInterval!=ltAutoDownoadImageTime) {
            if ((ltAutoDownoadImageTime = ltInterval)!=0L) {
                userProp.putInt("Link.AutoDownoadImage", nImgAutoDLDay);
            } else {
                userProp.remove("Link.AutoDownoadImage");
            }
        }
        
        // Negative counts become 0, and 0 removes the property.
        if (nMaxAutoDLImage<0) nMaxAutoDLImage = 0;
        if (nMaxAutoDLImage!=nMaxAutoDLImageNum) {
            nMaxAutoDLImageNum = nMaxAutoDLImage;
            if (nMaxAutoDLImage>0)
                userProp.putInt("Link.MaxAutoDLImageNum", nMaxAutoDLImage);
            else
                userProp.remove("Link.MaxAutoDLImageNum");
        }
    }
    
    static void setImageViewerParms(final boolean bNewGrabViewerImageMemory,
    final boolean bNewUseViewerWhenAutoDownload, final boolean bNewUseViewerWhenSelTextDownload,
    final boolean bNewUseViewerWhenClicked, final boolean bNewNotShrinkViewer, 
    final boolean bNewStartViewerShrinked, final boolean bNewScrollViewerByWheel,
    final boolean bNewCloseWindowHoldingTab, final boolean bNewWarnWrapTabSelection,
    final boolean bNewDontWrapTabSelection, final int nNewViewerIconWidth, 
    final int nNewViewerIconHeight, final int nNewViewerImageSize,
    final boolean bHoldNETimeOutImages, final boolean bHoldNE503Images) {
        
        // Returns before touching the property when nothing differs; the icon sizes are compared
        // before they are limited.
        if (bNewGrabViewerImageMemory==bGrabViewerImageMemory
            && bNewUseViewerWhenClicked==bUseViewerWhenClicked
            && bNewUseViewerWhenAutoDownload==bUseViewerWhenAutoDownload
            && bNewUseViewerWhenSelTextDownload==bUseViewerWhenSelTextDownload
            && bNewNotShrinkViewer==bNotShrinkViewer
            && bNewStartViewerShrinked==bStartViewerShrinked
            && bNewScrollViewerByWheel==bScrollViewerByWheel
            && bNewCloseWindowHoldingTab==bCloseWindowHoldingTab
            && bNewWarnWrapTabSelection==bWarnWrapTabSelection
            && bNewDontWrapTabSelection==bDontWrapTabSelection
            && nNewViewerIconWidth==nViewerIconWidth
            && nNewViewerIconHeight==nViewerIconHeight
            && nNewViewerImageSize==nViewerImageSize
            && bHoldNETimeOutImages==bNETimeOut
            && bHoldNE503Images==bNE503) return;
        
        bNETimeOut = bHoldNETimeOutImages;
        bNE503 = bHoldNE503Images;
        bGrabViewerImageMemory = bNewGrabViewerImageMemory;
        bUseViewerWhenClicked = bNewUseViewerWhenClicked;
        bUseViewerWhenAutoDownload = bNewUseViewerWhenAutoDownload;
        bUseViewerWhenSelTextDownload = bNewUseViewerWhenSelTextDownload;
        bNotShrinkViewer = bNewNotShrinkViewer;
        bStartViewerShrinked = bNewStartViewerShrinked;
        bScrollViewerByWheel = bNewScrollViewerByWheel;
        bCloseWindowHoldingTab = bNewCloseWindowHoldingTab;
        bWarnWrapTabSelection = bNewWarnWrapTabSelection;
        bDontWrapTabSelection = bNewDontWrapTabSelection;
        // Icon sizes are limited to 10 through 50 before being stored, the same range the static
        // initializer reads.
        nViewerIconWidth = V2CMiscUtil.restrictRange(10, nNewViewerIconWidth, 50);
        nViewerIconHeight = V2CMiscUtil.restrictRange(10, nNewViewerIconHeight, 50);
        nViewerImageSize = nNewViewerImageSize;
            
        V2CProperty userProp = V2CMain.getUserProperty();
        V2CPackedPropValue ppv = userProp.getPackedValue("ImageViewer.Conf");
        if (ppv==null) ppv = new V2CPackedPropValue();
        ppv.setBoolean('m', bGrabViewerImageMemory);
        ppv.setBoolean('d', bUseViewerWhenClicked);
        ppv.setBoolean('a', bUseViewerWhenAutoDownload);
        ppv.setBoolean('s', bUseViewerWhenSelTextDownload);
        ppv.setBoolean('f', bNotShrinkViewer);
        ppv.setBoolean('i', bStartViewerShrinked);
        ppv.setBoolean('t', bScrollViewerByWheel);
        ppv.setBoolean('h', bCloseWindowHoldingTab);
        ppv.setBoolean('w', bWarnWrapTabSelection);
        ppv.setBoolean('x', bDontWrapTabSelection);
        ppv.setInt('W', nViewerIconWidth);
        ppv.setInt('H', nViewerIconHeight);
        // Size 2 is the default, so it is stored as null, which drops the letter.
        ppv.setString('S', nViewerImageSize!=2 ? V2CImageUtil
            .sizeToString(nViewerImageSize) : null);
        // The 'E' string holds 'T' for the time-out flag and 't' for the 503 flag; with both off
        // the letter is removed.
        if (bHoldNETimeOutImages || bHoldNE503Images) {
            StringBuffer sb = new StringBuffer();
            if (bNETimeOut) sb.append('T');
            if (bNE503) sb.append('t');
            ppv.setString('E', sb.toString());
        } else {
            ppv.setString('E', null);
       }
        userProp.putPackedValue("ImageViewer.Conf", ppv);
    }

    /**
     * Sets the three size limits and keeps every other image setting as it is.
     */
    static void setImageLimits(final int nNewMaxDLImageFileSize, final int nNewMaxLoadImageSize,
        final int nNewMaxLoadImageArea) {
        setImageLimits(nImageDLThreadNum, nNewMaxDLImageFileSize, sImageDLUserAgent,
            nNewMaxLoadImageSize, nNewMaxLoadImageArea, bMosaicNewImage, bProtect2chBeIcon,
            bAutoDisplayCachedThumbnail, bCreateThumbnail, bReleaseThumbnail,
            bSaveImagesToSameFolder, bUseAWTFileDialog, nNextImageInitialSize);
    }

    /**
     * Updates each changed image setting and saves ImageConf once if any changed; the thumbnail
     * flags go through their own setters, which save themselves. A change of the protection flag
     * is then applied to every cached link.
     */
    static void setImageLimits(final int nNewImageDLThreadNum, final int nNewMaxDLImageFileSize,
        String sNewImageDLUserAgent, final int nNewMaxLoadImageSize, final int nNewMaxLoadImageArea,
        final boolean bNewMosaicNewImage, final boolean bNewProtect2chBeIcon,
        final boolean bNewDisplayCachedThumbnail, final boolean bNewCreateThumbnail,
        final boolean bNewReleaseActiveSubwindowThumbnail,
        final boolean bNewSaveImagesToSameFolder, final boolean bNewUseAWTFileDialog,
        final int nNewNextImageInitialSize) {
        boolean bSucceeded = false;

        if (nNewImageDLThreadNum!=nImageDLThreadNum) {
            nImageDLThreadNum = nNewImageDLThreadNum;
            bSucceeded = true;
        }
        
        if (nNewMaxDLImageFileSize!=nMaxDLImageFileSize) {
            nMaxDLImageFileSize = nNewMaxDLImageFileSize;
            bSucceeded = true;
        }

        if (sNewImageDLUserAgent!=null) {
            // Stripped the same way as at load, so the comparison below sees the stored form.
            sNewImageDLUserAgent = sNewImageDLUserAgent.replaceAll("[^ -~]", "");
        }
        if (!V2CMiscUtil.isEqual(sNewImageDLUserAgent, sImageDLUserAgent)) {
            sImageDLUserAgent = sNewImageDLUserAgent;
            bSucceeded = true;
        }

        if (nNewMaxLoadImageSize!=nMaxLoadImageSize) {
            nMaxLoadImageSize = nNewMaxLoadImageSize;
            bSucceeded = true;
        }
        
        if (nNewMaxLoadImageArea!=nMaxLoadImageArea) {
            nMaxLoadImageArea = nNewMaxLoadImageArea;
            bSucceeded = true;
        }
        
        if (bNewMosaicNewImage!=bMosaicNewImage) {
            bMosaicNewImage = bNewMosaicNewImage;
            bSucceeded = true;
        }
        
        boolean bProportChanged = bNewProtect2chBeIcon!=bProtect2chBeIcon;
        if (bProportChanged) {
            bProtect2chBeIcon = bNewProtect2chBeIcon;
            bSucceeded = true;
        }

        if (bNewDisplayCachedThumbnail!=bAutoDisplayCachedThumbnail) {
            bAutoDisplayCachedThumbnail = bNewDisplayCachedThumbnail;
            bSucceeded = true;
        }
        
        if (bNewSaveImagesToSameFolder!=bSaveImagesToSameFolder) {
            bSaveImagesToSameFolder = bNewSaveImagesToSameFolder;
            bSucceeded = true;
        }

        if (bNewUseAWTFileDialog!=bUseAWTFileDialog) {
            bUseAWTFileDialog = bNewUseAWTFileDialog;
            bSucceeded = true;
        }
        
        if (nNewNextImageInitialSize!=nNextImageInitialSize) {
            nNextImageInitialSize = nNewNextImageInitialSize;
            bSucceeded = true;
        }
        
        if (bSucceeded) saveImageConf();
        
        setCreateThumbnail(bNewCreateThumbnail);
        setReleaseThumbnail(bNewReleaseActiveSubwindowThumbnail);
        
        // Links are collected under the lock that guards the digest array; the notifications and
        // the save request happen after it is released.
        if (bProportChanged) {
            ArrayList lstChanged = new ArrayList();
            synchronized (hmLinks) {
                int nLinks = nSHA1Info;
                V2CLink[] aLink = vllSHA1Info;
                for (int i=0; i<nLinks; i++) {
                    V2CLink link = aLink[i];
                    // protect2chBeIcon changes only icon links whose protection differs, and
                    // reports whether it did.
                    if (link.protect2chBeIcon(bNewProtect2chBeIcon)) {
                        lstChanged.add(link);
                    }
                }
            }
            if (lstChanged.size()>0) {
                for (int i=lstChanged.size()-1; i>=0; i--)
                    V2CImageCacheList.cacheFlagChanged((V2CLink) lstChanged.get(i));
                classStateSaver.requestSave();
            }
        }
    }

	static void setClickToCloseImagePopupFromLink(boolean b) {
		if (b != bClickToCloseImagePopupFromLink) {
			bClickToCloseImagePopupFromLink = b;
			saveImageConf();
		}
	}

	/**
	 * Mode 'T' needs an existing folder. With a missing folder the mode turns off, and that counts
	 * as a change only when auto-save was on. For example, 'T' with folder A followed by 'T' with
	 * an existing folder B counts as a change; 'T' with a missing folder after mode 'S' counts as
	 * a change because the mode becomes 0.
	 */
	static void setAutoImageSaveConf(byte nAuto, byte nMethod, String sDir) {
		File vDir = null;
		boolean bModified = (nAuto != bAutoSaveImage);
		if (nAuto == (byte)'T') {
			vDir = new File(sDir);
			if (vDir.isDirectory()) {
				if (!bModified && (vAutoSaveImageDir == null || !sDir.equals(vAutoSaveImageDir.getPath())))
					bModified = true;
			} else {
				vDir = null;
				nAuto = 0;
				bModified = (bAutoSaveImage != (byte)0);
			}
		}
		// For any mode other than 'T', vDir stays null, so a change of mode also clears the stored
		// folder.
		if (bModified) {
			vAutoSaveImageDir = vDir;
			bAutoSaveImage = nAuto;
		}
		if (nMethod != nAutoSaveMethod) {
			bModified = true;
			nAutoSaveMethod = nMethod;
		}
		if (bModified)
			saveImageConf();
	}
	
	/**
	 * When every value is at its default the property is removed; otherwise only non-default
	 * values are written. nImageDLThreadNum is not part of the default test.
	 */
	static void saveImageConf() {
		V2CProperty up = V2CApp.getUserProperty();
		if (nMaxDLImageFileSize <= 0 && sImageDLUserAgent == null &&
			nMaxLoadImageSize <= 0 && nMaxLoadImageArea <= 0 &&
			!bMosaicNewImage && !bAutoDisplayCachedThumbnail &&
			!bProtect2chBeIcon &&
			!bDLImageByMouseOver && !bClickToCloseImagePopupFromLink &&
			!bSaveImagesToSameFolder && !bUseAWTFileDialog &&
			nNextImageInitialSize == 0 &&
			bAutoSaveImage == 0 && nAutoSaveMethod == 0)
			up.remove("Link.ImageConf");
		else {
			V2CPackedPropValue v = new V2CPackedPropValue();
			v.setBoolean('m', bMosaicNewImage);
			v.setBoolean('p', bProtect2chBeIcon);
			v.setBoolean('d', bAutoDisplayCachedThumbnail);
			v.setBoolean('o', bDLImageByMouseOver);
			v.setBoolean('c', bClickToCloseImagePopupFromLink);
			v.setBoolean('s', bSaveImagesToSameFolder);
			v.setBoolean('a', bUseAWTFileDialog);
			v.setString('U', sImageDLUserAgent);
			if (nMaxDLImageFileSize > 0)
				v.setInt('F', nMaxDLImageFileSize);
			if (nMaxLoadImageSize > 0)
				v.setInt('S', nMaxLoadImageSize);
			if (nMaxLoadImageArea > 0)
				v.setInt('A', nMaxLoadImageArea);
			String sUI = (nNextImageInitialSize != 0 ?
									 V2CImageUtil.sizeToString(nNextImageInitialSize) : null);
			v.setString('N', sUI);
			if (nImageDLThreadNum != 5)
				v.setInt('T', nImageDLThreadNum);
			byte bType = bAutoSaveImage;
			// Mode 'T' is written only together with its folder; without a folder the mode is left
			// out and reads back as off.
			if (bType == (byte)'T') {
				if (vAutoSaveImageDir != null)
					v.setString('p', V2CLocalFileHandler.getV2CRelativePath(vAutoSaveImageDir));
				else
					bType = (byte)0;
			}
			if (bType != 0)
				v.setChar('h', (char)bType);
			if (nAutoSaveMethod != 0)
				v.setChar('D', (char)nAutoSaveMethod);
			up.putPackedValue("Link.ImageConf", v);
		}
	}

	/**
	 * Selects cached links that still need a thumbnail (or all cached ones when bRecreate is set)
	 * and builds the thumbnails one after another on a single background thread at image priority.
	 */
	static void createThumbnailsBG(final V2CLink[] vLinks,
			final boolean bRecreate) {
		if (vLinks == null || vLinks.length == 0)
			return;
		final ArrayList al = new ArrayList();
		for (int i = 0; i < vLinks.length; ++i) {
			final V2CLink vLink = vLinks[i];
			if (vLink == null || !vLink.hasImageCache() ||
					!bRecreate && vLink.getThumbnail() != null)
				continue;
			al.add(vLink);
		}
		if (al.size() == 0) {
			return;
		}
		final Thread t = new Thread() {
			public void run() {
				for (int i = 0; i < al.size(); ++i) {
					V2CLink vLink = (V2CLink)al.get(i);
					vLink.createThumbnail(bRecreate);
				}
			}
		};
		t.setPriority(V2CApp.getImagePriority());
		t.start();
	}

	/**
	 * Drops the in-memory thumbnail of each link that has one, also for its same-digest links.
	 * With bToo set the cached thumbnail file is deleted as well. Views are notified once, and
	 * only if something changed.
	 */
	static void deleteThumbnails(final V2CLink[] vLinks, boolean bToo) {
		if (vLinks == null || vLinks.length == 0)
			return;
		boolean bModified = false;
		for (int i = 0; i < vLinks.length; ++i) {
			V2CLink vLink = vLinks[i];
			if (vLink == null || !vLink.clearThumbnail(true))
				continue;
			bModified = true;
			if (bToo) {
				File fTCache = vLink.getThumbnailCacheFile();
				if (fTCache != null)
					fTCache.delete();
			}
		}
		if (bModified) {
			V2CThreadPanel.styleChanged();
			V2CImageCacheList.notifyImageThumbnailChange(null);
		}

	}

	/**
	 * History files store times in seconds; values below 2,000,000,000 are taken as seconds and
	 * scaled. For example 1,500,000 becomes 1,500,000,000 ms. Values of zero or less become 0.
	 */
	private static long restoreLongTime(String s) {
		long t = V2CMiscUtil.parseLong(s);
		if (t <= 0)
			return 0;
		if (t < 2000000000) // value saved in seconds
			t = t * 1000;
		return t;
	}

	static void restoreLinks() {
		restoreLinks0();
		// The NG lists are restored after the links are.
		V2CNGFileItem.restore();
		V2CJaneNGFileItem.restore();
	}

	private static void restoreLinks0() {
		final BufferedReader br = V2CLocalFileHandler.getUserConfigReader("linkhist.txt");
		// Without a history file the digest array starts empty with room for 10.
		if (br == null) {
			vllSHA1Info = new V2CLink[10];
			return;
		}

		final String sPath = "linkhist.txt";
		final File fLinkHist = V2CLocalFileHandler.getUserConfigFile(sPath);

		// Capacity is estimated as one record per 200 bytes of file, at least 10; addToSHA1Info0
		// grows it if the estimate is low.
		vllSHA1Info = new V2CLink[Math.max(((int)fLinkHist.length() / 200), 10)];
		try {
			int[] nOption = null;
			final HashMap hm = hmLinks;
			final HashMap cstr = new HashMap();
			V2CSHA1Value v = new V2CSHA1Value();
			for (;;) {
				final String sLine = br.readLine();
				if (sLine == null)
					break;
				if (sLine.length() == 0 || sLine.charAt(0) == '#')
					continue;
				// The first non-comment line is the header that fixes the column order; an
				// unreadable header stops the restore with no links.
				if (nOption == null) {
					nOption = V2CMiscUtil.parseSaveFieldOrder(sLine, slSaveFields);
					if (nOption == null)
						return;
				} else {
					final String[] sldata = V2CMiscUtil.split(sLine);
					int i, nLen = sldata.length;
					// A row whose column count differs from the header is reported and skipped.
					if (nLen != nOption.length) {
						System.out.println("restoreLinks: Field # Error !");
						System.out.println(sLine);
						continue;
					}
					V2CLink vLink = null;
					for(i = 0; i < nLen; ++i) {
						final String sField = sldata[i];
						switch (nOption[i]) {
						case 0: // URL
							if (sField == null || sField.length() == 0)
								i = nLen; // skip
							else {
								String sURL = new String(sField.toCharArray());
								vLink = new V2CLink(sURL, false);
								hm.put(sURL, vLink);
							}
							break;
						case 1: // Time
							vLink.lTime = restoreLongTime(sField);
							break;
						case 2: // AccessTime
							vLink.lAccessTime = restoreLongTime(sField);
							break;
						case 3: // ResponseCode
							vLink.nResponseCode = (short)V2CMiscUtil.parseInt(sField);
							vLink.sResponseMessage = getResponseMessage(vLink.nResponseCode);
							break;
						case 4: // ContentType
							if (sField != null && sField.length() > 0) {
								// Equal content type strings are shared through cstr, so records
								// with the same type reuse one String instance.
								Object obj = cstr.get(sField);
								String sCType;
								if (obj != null) sCType = (String)obj;
								else {
									sCType = new String(sField.toCharArray());
									cstr.put(sCType, sCType);
								}
								vLink.sContentType = sCType;
							}
							break;
						case 5: // ContentLength (int)
							vLink.nContentLength = V2CMiscUtil.parseInt(sField);
							break;
						case 6: // Expiration
							vLink.lExpiration = restoreLongTime(sField);
							break;
						case 7: // Date
							vLink.lDate = restoreLongTime(sField);
							break;
						case 8: // LastModified
							vLink.lLastModified = restoreLongTime(sField);
							break;
						case 9: // Location
							if (sField != null && sField.length() > 0)
								vLink.sLocation = new String(sField.toCharArray());
							break;
						case 10: // ImageFile
							// Column layout: 40 digest characters, one digit for the image kind at
							// index 40, then optional flag letters. For example, a digest followed
							// by 3m restores a JPEG that is shown mosaiced. Only kinds 0 to 7
							// enter the digest array; they are appended unsorted.
							if (sField != null && sField.length() >= 41 && v.parse(sField)) {
								vLink.iImgSHA1H = v.iHV;
								vLink.lImgSHA1M = v.lMV;
								vLink.lImgSHA1L = v.lLV;
								int ndx = ((int)sField.charAt(40)) - 48;
								if (ndx >= 0 && ndx < 8) {
									vLink.nImageExt = (byte)ndx;
									addToSHA1Info0(vLink, -1);
								}
								int nEnd = sField.length();
								for (int j = 41; j < nEnd; ++j) {
									char ch = sField.charAt(j);
									if (ch == 'm') vLink.bMosaic = true;
									if (ch == 'p') vLink.bProtectCache = true;
								}
							}
							break;
						}
					}
				}
			}
		}
		catch(IOException ioe) { System.out.println(ioe.getMessage()); return; }
		finally { try { br.close(); } catch (IOException ioe) {} }
		// The array was filled in file order, so it is sorted once here before any binary search
		// uses it.
		if (nSHA1Info > 1)
			Arrays.sort(vllSHA1Info, 0, nSHA1Info);
	}

	/**
	 * Binary search of the sorted digest array under its lock. Both ends are checked first, so a
	 * digest outside the range fails fast. It returns some link with that digest, not necessarily
	 * the first of a run.
	 */
	static V2CLink findLinkOfSHA1(V2CSHA1Value v) {
		synchronized (hmLinks) {
			int nEnd = nSHA1Info;
			if (nEnd <= 0)
				return null;
			final V2CLink[] vllSHA1Info = V2CLink.vllSHA1Info;
			int nCompare = vllSHA1Info[0].compare(v);
			if (nCompare >= 0)
				return (nCompare == 0 ? vllSHA1Info[0] : null);
			if (nEnd == 1)
				return null;

			int nStart = 0, nNew = nEnd - 1;
			nCompare = vllSHA1Info[nNew].compare(v);
			if (nCompare <= 0)
				return (nCompare == 0 ? vllSHA1Info[nNew] : null);
			nEnd = nNew;

			// Invariant: vllSHA1Info[nStart] is smaller than v and vllSHA1Info[nEnd] is larger;
			// once they are adjacent, v is not present.
			do { // binary search between the checked ends
				nNew = (nStart + nEnd) / 2;
				nCompare = vllSHA1Info[nNew].compare(v);
				if (nCompare == 0) {
					return vllSHA1Info[nNew];
				} else if (nStart + 1 >= nEnd) {
					break;
				}
				if (nCompare > 0)
					nEnd = nNew;
				else
					nStart = nNew;
			} while(true);
			return null;
		}
	}

	public int compare(V2CSHA1Value v) {
		// Fields are compared as signed numbers, from the high part to the low part; this matches
		// compareTo, so the array sorted by compareTo can be searched with it.
		if (iImgSHA1H > v.iHV)
			return 1;
		if (iImgSHA1H < v.iHV)
			return -1;
		if (lImgSHA1M > v.lMV)
			return 1;
		if (lImgSHA1M < v.lMV)
			return -1;
		if (lImgSHA1L > v.lLV)
			return 1;
		if (lImgSHA1L < v.lLV)
			return -1;
		return 0;
	}
	public int compareTo(Object o) {
		V2CLink vLink = (V2CLink)o;
		if (iImgSHA1H > vLink.iImgSHA1H)
			return 1;
		if (iImgSHA1H < vLink.iImgSHA1H)
			return -1;
		if (lImgSHA1M > vLink.lImgSHA1M)
			return 1;
		if (lImgSHA1M < vLink.lImgSHA1M)
			return -1;
		if (lImgSHA1L > vLink.lImgSHA1L)
			return 1;
		if (lImgSHA1L < vLink.lImgSHA1L)
			return -1;
		return 0;
	}

	// index in vllSHA1Info where this link's SHA-1 is found or would be inserted
	int findSHA1InfoStart() {
		// Not synchronized itself; the callers that change the array hold the hmLinks lock. The
		// result may be any index of an equal run, so callers scan both ways from it.
		int nEnd = nSHA1Info;
		if (nEnd <= 0)
			return 0;
		final V2CLink[] vllSHA1Info = V2CLink.vllSHA1Info;
		int nCompare = this.compareTo(vllSHA1Info[0]);
		if (nCompare <= 0)
			return 0;
		if (nEnd == 1)
			return 1;

		int nStart = 0, nNew = nEnd - 1;
		nCompare = this.compareTo(vllSHA1Info[nNew]);
		if (nCompare >= 0)
			return (nCompare == 0 ? nNew : nNew + 1);
		nEnd = nNew;

		// With digests 10, 20, 30 and this at 25: 25 is above the first and below the last, so
		// nEnd = 2; the middle index 1 holds 20, which is smaller, so nStart = 1; the ends are now
		// adjacent, and the insertion point 2 is returned.
		do {
			nNew = (nStart + nEnd) / 2;
			nCompare = this.compareTo(vllSHA1Info[nNew]);
			if (nCompare == 0)
				return nNew;
			else if (nStart + 1 >= nEnd)
				break;
			else if (nCompare > 0)
				nStart = nNew;
			else
				nEnd = nNew;
		} while(true);

		return nEnd;
	}

	private void clearSHA1InfoBeforeImageLoad() {
		// Marks a download or import in progress by setting nImageExt to 1. Because ext is not
		// negative, removeFromSHA1Info neither removes array entries nor deletes files here.
		removeFromSHA1Info(1, false, 0, false);
	}

	/**
	 * Walks the NG items and the digest array in one pass, so it relies on vNGsi being in the same
	 * ascending digest order as vllSHA1Info; each result slot holds a count of links whose digest
	 * equals an item's.
	 */
	static int[] createNGMatchingArray(V2CNGFileItem[] vNGsi) {
		final int nNGSI = vNGsi.length;
		final int[] nResult = new int[nNGSI];
		synchronized(hmLinks) {
			V2CLink[] vllSHA1Info = V2CLink.vllSHA1Info;
			int nEnd = V2CLink.nSHA1Info;
			int nStart = 0, nMatched = 0;
			for (int i = 0; i < nNGSI; ++i) {
				final V2CSHA1Value v = vNGsi[i].getSHA1Value();
				for (; nStart < nEnd; ++nStart) {
					int nCompare = vllSHA1Info[nStart].compare(v);
					if (nCompare == 0)
						++nMatched;
					else if (nCompare > 0) {
						nResult[i] = nMatched;
						nMatched = 0;
						break;
					}
				}
				if (nStart == nEnd) {
					nResult[nNGSI - 1] = nMatched;
					break;
				}
			}
		}
		return nResult;
	}

	/**
	 * Pushes this link's cache flags, image and thumbnail to every other link with the same
	 * digest, scanning outward from this link's position until the digest changes.
	 */
	private void syncCacheState() {
		int nEnd = V2CLink.nSHA1Info;
		if (nEnd <= 0)
			return;
		V2CLink[] vllSHA1Info = V2CLink.vllSHA1Info;
		int nStart = findSHA1InfoStart();
		for (int i = nStart; i < nEnd; ++i) {
			V2CLink vLink = vllSHA1Info[i];
			if (vLink == this)
				continue;
			if (this.compareTo(vLink) != 0)
				break;
			vLink.copyCacheStateFrom(this);
		}
		for (int i = nStart - 1; i >= 0; --i) {
			V2CLink vLink = vllSHA1Info[i];
			if (vLink == this)
				continue;
			if (this.compareTo(vLink) != 0)
				break;
			vLink.copyCacheStateFrom(this);
		}
	}

	void copyCacheStateFrom(V2CLink vLink) {
		nImageExt = vLink.nImageExt;
		bProtectCache = vLink.bProtectCache;
		bMosaic = vLink.bMosaic;
		bNewImage = vLink.bNewImage;
		// The image and thumbnail references are shared, not duplicated, so same-digest links show
		// one image object.
		refImageSet = vLink.refImageSet;
		visThumbnail = vLink.visThumbnail;
		refThumbnailKey = vLink.refThumbnailKey;
	}

	/**
	 * Applies expiration to cached and NG-file links. The sorted array is handled in runs of equal
	 * digests, and a run's image, thumbnail and property files are deleted only when no member
	 * keeps them. An expired member gets result 0, which saveLinks0 then leaves out of the
	 * history.
	 */
	static void removeExpiredImageLink(long lCacheExpire, long lNGLinkExpire, long lNGFileExpire) {
		if (lCacheExpire <= 0 && lNGLinkExpire <= 0 && lNGFileExpire <= 0)
			return;
		Set vNG = V2CNGFileItem.checkExpiration(lNGFileExpire);
		V2CLink[] vllSHA1Info = V2CLink.vllSHA1Info;
		int nEnd = V2CLink.nSHA1Info;
		if (nEnd <= 0)
			return;
		boolean bFromDLTime = V2CLink.bExpireFromDLTime;
		boolean bKeepCache = false;
		V2CLink vLastLink = null;
		// The loop runs one step past the end so the last run is also finished and its files
		// handled.
		for (int i = 0; i <= nEnd; ++i) {
			V2CLink vLink = null;
			final boolean bValid = i < nEnd;
			if (bValid)
				vLink = vllSHA1Info[i];
			// at the end of a group of equal SHA-1 links, delete its files unless one link keeps them
			if (vLink == null || vLastLink == null ||
					vLink.compareTo(vLastLink) != 0) {
				if (!bKeepCache && vLastLink != null) {
					File vICache = vLastLink.getImageFile0();
					if (vICache != null)
						vICache.delete();
					File vTCache = vLastLink.getThumbnailCacheFile();
					if (vTCache != null)
						vTCache.delete();
					File vProp = vLastLink.getImagePropFile();
					if (vProp != null)
						vProp.delete();
				}
				bKeepCache = false;
			}
			if (!bValid)
				break;
			// NG links are released when their NG item expired or they were last accessed before
			// the NG link limit; otherwise they keep the run.
			if (vLink.nResponseCode == 12) {
				if (vNG != null && vNG.contains(vLink.createSHA1Value()))
					vLink.nResponseCode = 0;
				else if (vLink.lAccessTime <= lNGLinkExpire)
					vLink.nResponseCode = 0;
				else
					bKeepCache = true;
			} else if (!vLink.hasImageCache())
				 ;
			else if (vLink.bProtectCache)
				bKeepCache = true;
			else if (((bFromDLTime) ? vLink.lTime : vLink.lAccessTime) <= lCacheExpire)
				vLink.nResponseCode = 0;
			else
				bKeepCache = true;
			vLastLink = vLink;
		}
	}

	/**
	 * Sets nImageExt to ext and updates this link's digest run. With bOnlySamePic the other
	 * members are cleared with the given code and the whole run is handled; otherwise only this
	 * link is. Entries are removed from the array only when ext is negative. Files are deleted
	 * when there was a cache, the new ext is at most 0, and either the whole run is cleared or
	 * this link was its only member.
	 */
	@SuppressWarnings("unchecked")
	void removeFromSHA1Info(
		int ext,
		boolean bOnlySamePic,
		int nResponseCode,
		boolean deleted
	) {
		synchronized (hmLinks) {
			int old = nImageExt;
			nImageExt = (byte)ext;

			// A link that had no image info was never in the array, so only ext is updated.
			if (old < 0 || nSHA1Info <= 0)
				return;

			boolean bDeleteImage = (ext < 0);

			int start = findSHA1InfoStart();
			V2CLink arr[] = vllSHA1Info;
			int nelem = nSHA1Info;

			// f and l become the first and last indexes of the equal run, and c is this link's own
			// index.
			int f = -1;
			int l = -1;
			int c = -1;

			for (int x = start; x < nelem; ++x) {
				V2CLink t = arr[x];
				if (t == this)
					l = c = x;
				else if (compareTo(t) == 0) {
					if (bOnlySamePic) {
						// The nested clear passes true as its only-same-image flag, so it neither
						// calls back into this method nor touches the change time.
						t.clear(nResponseCode, true, false, deleted, false);
						if (!bDeleteImage)
							t.copyCacheStateFrom(this);
					}
					l = x;
				} else
					break;
			}
			for (int x = start - 1; x >= 0; --x) {
				V2CLink t = arr[x];
				if (t == this)
					f = c = x;
				else if (compareTo(t) == 0) {
					if (bOnlySamePic) {
						t.clear(nResponseCode, true, false, deleted, false);
						if (!bDeleteImage)
							t.copyCacheStateFrom(this);
					}
					f = x;
				} else
					break;
			}

			if (f < 0 && l < 0)
				return;
			// With bOnlySamePic false, a link missing from the array has nothing to remove.
			if (!bOnlySamePic && c < 0)
				return;

			if (f < 0)
				f = start;
			if (l < 0)
				l = f;
			// l becomes exclusive. For example, a run at indexes 4 to 6 gives num = 3.
			++l;
			int num = l - f;

			int nd;
			if (bOnlySamePic) {
				nd = num;
			} else {
				// Single removal: only this link's slot is removed, and num still reflects the run
				// size for the file test below.
				nd = 1;
				f = c;
				l = c + 1;
			}

			if (bDeleteImage) {
				if (l < nelem) {
					System.arraycopy(arr, l, arr, f, nelem - l);
				}
				nSHA1Info = nelem - nd;
			}
			// For example, deleting one of three links with the same digest (bOnlySamePic false)
			// removes its slot but keeps the files for the other two.
			if (old > 0 && ext <= 0
				&& (bOnlySamePic || num == 1)
			) {
				File f0 = V2CLocalFileHandler.getImageFile(iImgSHA1H,
					lImgSHA1M, lImgSHA1L, getImageExtension(old));
				if (f0 != null)
					f0.delete();
				if ((f0 = getThumbnailCacheFile()) != null)
					f0.delete();
				if ((f0 = getImagePropFile()) != null)
					f0.delete();
			}
		}
	}

	/**
	 * Sets nImageExt and, for a non-negative kind, takes over the cache state of the first other
	 * link with the same digest, then inserts this link at its sorted position if it is not
	 * already there. Returns true when such a link existed; finalizeImageFile then does not mark
	 * the image as new.
	 */
	boolean addToSHA1Info(int ext) {
		synchronized (hmLinks) {
			nImageExt = (byte)ext;
			if (ext < 0)
				return false;

			int start = findSHA1InfoStart();
			V2CLink arr[] = vllSHA1Info;
			int nelem = nSHA1Info;
			boolean bDone = false;
			boolean myExist = false;
			for (int x = start; x < nelem; ++x) {
				V2CLink t = arr[x];
				if (t == this) {
					myExist = true;
				} else if (compareTo(t) == 0) {
					if (!bDone) {
						// copyCacheStateFrom also copies that link's nImageExt, protection and
						// mosaic flags, replacing the values set just before.
						copyCacheStateFrom(t);
						bDone = true;
					}
				} else
					break;
			}
			for (int x = start - 1; x >= 0; --x) {
				V2CLink t = arr[x];
				if (t == this) {
					myExist = true;
				} else if (compareTo(t) == 0) {
					if (!bDone) {
						copyCacheStateFrom(t);
						bDone = true;
					}
				} else
					break;
			}
			if (!myExist)
				addToSHA1Info0(this, start);
			return bDone;
		}
	}

	/**
	 * Inserts at pos, shifting later entries, or appends when pos is negative (the restore path,
	 * which sorts afterwards). When full, the array grows by half, for example from 10 to 15.
	 * Callers hold the hmLinks lock, except during the restore.
	 */
	static void addToSHA1Info0(V2CLink link, int pos) {
		V2CLink arr[] = vllSHA1Info;
		int nelem = nSHA1Info;
		if (arr.length <= nelem) {
			V2CLink tmp[] = new V2CLink[arr.length * 3 / 2];
			System.arraycopy(arr, 0, tmp, 0, nelem);
			arr = tmp;
			vllSHA1Info = tmp;
		}
		if (pos >= 0) {
			if (pos < nelem) {
				System.arraycopy(arr, pos, arr, pos + 1, nelem - pos);
			}
			arr[pos] = link;
		} else {
			arr[nelem] = link;
		}
		++nSHA1Info;
	}

	/**
	 * This link comes first, followed by every other link with the same digest.
	 */
	V2CLink[] getLinksOfThisImageCache() {
		ArrayList list = new ArrayList();
		list.add(this);

		int start = findSHA1InfoStart();
		V2CLink arr[] = vllSHA1Info;
		int nelem = nSHA1Info;
		for (int x = start; x < nelem; ++x) {
			V2CLink t = arr[x];
			if (t == this) {
			} else if (compareTo(t) == 0) {
				list.add(t);
			} else
				break;
		}
		for (int x = start - 1; x >= 0; --x) {
			V2CLink t = arr[x];
			if (t == this) {
			} else if (compareTo(t) == 0) {
				list.add(t);
			} else
				break;
		}

		return (V2CLink[])(V2CLink[])list.toArray(new V2CLink[list.size()]);
	}

	static String getResponseMessage(int code) {
		for (int x = 0; x < nlResponseCodes.length; ++x) {
			if (nlResponseCodes[x] == code)
				return slResponseMessages[x];
		}
		return null;
	}

	// 期限切れ判定の境界時刻。0日なら全て期限切れ、負なら無期限
	private static long calcExpirationTime(int nDay, long ct) {
		// For 90 days this is ct - 90 * 86,400,000 = ct - 7,776,000,000 ms; the long factor
		// prevents int overflow.
		if (nDay > 0) {
			return ct - (nDay * (1000L * 60 * 60 * 24));
		} else if (nDay == 0) {
			return Long.MAX_VALUE;
		} else
			return 0;
	}

	static void saveTempState() {
		saveLinks(false);
		// The saver's timer is reset after the write, so the next periodic save counts from now.
		classStateSaver.resetTime();
	}

	static void saveLinks(boolean bFinal) {
		synchronized (oSaveLinkMonitor) {
			// The final save sets the flag before writing, so any later periodic save returns
			// without touching the file.
			if (bFinal)
				bFinalStateSaved = true;
			else {
				if (bFinalStateSaved)
					return;
			}
			saveLinks0(bFinal);
		}
	}

	/**
	 * Writes every record with a non-zero result to the temporary file and then renames it over
	 * the history file. Times are written in seconds, and a link still being checked is written as
	 * user-interrupted with empty fields. The final save first applies image and NG expirations
	 * and drops stale links that have no image info.
	 */
	private static void saveLinks0(boolean bFinal) {
		BufferedWriter writer = V2CLocalFileHandler.getUserConfigWriter(
			"tmplink.txt");
		if (writer == null)
			return;

		long ctLimitDisabled = -1;
		long ctLimitOthers = -1;

		if (bFinal) {
			restoreExpiration();	// 一応。

			long ct = System.currentTimeMillis();

			ctLimitDisabled = calcExpirationTime(nDisabledExpiration, ct);
			ctLimitOthers = calcExpirationTime(nOtherExpiration, ct);

			long ctLimitImage = calcExpirationTime(nImageExpiration, ct);
			long ctLimitNGFile = calcExpirationTime(nNGFileExpiration, ct);
			long ctLimitNGFileItem = calcExpirationTime(
				nNGFileItemExpiration, ct);

			// Expired image links get result 0 here, so the loop below leaves them out.
			removeExpiredImageLink(ctLimitImage, ctLimitNGFile,
				ctLimitNGFileItem);
		}

		try {
			HashMap hm;
			// The final save iterates the live map under its own lock; periodic saves copy the map
			// under the lock and then work on the copy.
			if (bFinal) {
				hm = hmLinks;
			} else {
				synchronized (hmLinks) {
					hm = new HashMap(hmLinks);
				}
			}

			writer.write(
			"URL,CHECKTIME,ACCESSTIME,RESPONSECODE,CONTENTTYPE,"
				+ "CONTENTLENGTH,EXPIRATION,DATE,"
				+ "LASTMODIFIED,LOCATION,IMAGECACHE");
			writer.newLine();

			synchronized (hm) {
			for (Iterator it = hm.keySet().iterator(); it.hasNext(); ) {
				String domain = (String)it.next();
				V2CLink link = (V2CLink)hm.get(domain);
				if (link == null)
					continue;
				short l_nResponseCode = link.nResponseCode;
				if (l_nResponseCode == 0)
					continue;
				synchronized (link) {
					long l_lAccessTime = link.lAccessTime;

					if (bFinal && !link.hasImageInfo()) {
						// Disabled links (code 5) use their own expiration limit; all other links
						// without image info use the other-link limit.
						if (link.nResponseCode == 5) {
							if (l_lAccessTime <= ctLimitDisabled)
								continue;
						} else {
							if (l_lAccessTime <= ctLimitOthers)
								continue;
						}
					}
					writeString(writer,
						V2CMiscUtil.escapeComma(domain));

					if (link.isChecking()) {
						writeLong(writer, 0);
						writeLong(writer, l_lAccessTime / 1000);
						// 8 is USER_INTERRUPT, so a download cut off by shutdown restores as
						// interrupted rather than as in progress.
						writeLong(writer, 8);

						writeString(writer, null);

						writeLong(writer, 0);
						writeLong(writer, 0);
						writeLong(writer, 0);
						writeLong(writer, 0);

						writeString(writer, null);
					} else {
						writeLong(writer, link.lTime / 1000);
						writeLong(writer, l_lAccessTime / 1000);
						writeLong(writer, l_nResponseCode);

						writeString(writer, link.sContentType);

						writeLong(writer, link.nContentLength);
						writeLong(writer, link.lExpiration / 1000);
						writeLong(writer, link.lDate / 1000);
						writeLong(writer, link.lLastModified / 1000);

						writeString(writer, link.sLocation);

						byte image_info = link.nImageExt;
						// The digest is written only for a kind from 0 to 9 and never for a
						// disabled link, and the kind digit comes from adding '0'.
						if (image_info >= 0 && image_info < 10
							&& l_nResponseCode != 5) {
							writer.write(V2CSHA1Value.toString(
								link.iImgSHA1H, link.lImgSHA1M,
								link.lImgSHA1L));
							writer.write((char)(image_info + '0'));
							if (link.bMosaic)
								writer.write('m');
							if (link.bProtectCache)
								writer.write('p');
						}
					}
				}
				writer.newLine();
			}
			}
		} catch (IOException e) {

		} finally {
			V2CLocalFileHandler.closeWriter(writer);
		}

		File linkhist = V2CLocalFileHandler.getUserConfigFile("linkhist.txt");
		File tmplink = V2CLocalFileHandler.getUserConfigFile("tmplink.txt");

		// File.renameTo can fail when the target exists, so the old file is moved out of the way
		// first. The first save of the run keeps it as a backup in the temp area; later saves
		// delete it.
		if (!bStateSaved) {
			bStateSaved = true;

			if (linkhist.exists()) {
				File backup = V2CLocalFileHandler.getTempFile("linkhist.txt");
				if (backup.exists())
					backup.delete();
				linkhist.renameTo(backup);
			}
		} else {
			if (linkhist.exists())
				linkhist.delete();
		}

		tmplink.renameTo(linkhist);
	}

	static void writeLong(BufferedWriter writer, long x)
	throws IOException {
		writeLong(writer, x, true);
	}

	static void writeLong(BufferedWriter writer, long x, boolean comma)
	throws IOException {
		// Writes the decimal value, followed by a comma unless comma is false.
		writer.write(Long.toString(x));
		if (comma)
			writer.write(',');
	}

	static void writeString(BufferedWriter writer, String str)
	throws IOException {
		// A null string becomes an empty field.
		if (str != null) {
			writer.write(str);
		}
		writer.write(',');
	}

	static void writeHex(BufferedWriter writer, long x) throws IOException {
		// Writes all 16 nibbles starting with the lowest, so 0x1A comes out as a1 followed by
		// fourteen zeros.
		for (int y = 0; y < 16; ++y) {
			int xx = (int)x & 0x0F;
			writer.write(xx < 10 ? (int)((char)(xx + '0')) :
				(int)((char)(xx + 'a' - 10)));
			x >>>= 4;
		}
	}

	public V2CLink(String s, boolean b) {
		this(b);
		this.sURL = s;
	}

	public V2CLink(URL url, boolean b) {
		this(b);
		this.uURL = url;
	}

	/**
	 * The flag is the initial bChecking state; the check time and access time both start at now.
	 */
	public V2CLink(boolean b) {
		this.bChecking = b;
		lAccessTime = lTime = System.currentTimeMillis();
	}

	public V2CLink(HttpURLConnection con) {
		setFields(con);
	}

	/**
	 * Copies and empties the changed set under its lock, then notifies the display pane, the cache
	 * list and any open slide show or viewer without holding it.
	 */
	private static void notifyLinkStateChange() {
		V2CLink mtLinks[];
		int ntLinks;
		HashSet hs = hsChangedLinks;

		synchronized (hs) {
			ntLinks = hs.size();
			if (ntLinks == 0)
				return;
			mtLinks = (V2CLink[])(V2CLink[])hs.toArray(new V2CLink[ntLinks]);
			hs.clear();
		}

		V2CSlideShowPanel ssp =
			bSlideShowPanelShown ?
				V2CSlideShowPanel.getInstance() : null;
		V2CImageViewer iv =
			bImageViewerShown ?
				V2CImageViewer.getInstance() : null;

		for (int x = 0; x < ntLinks; ++x) {
			V2CLink link = mtLinks[x];

			V2CMain.vtpDisplayPane.linkStateChanged(link);
			V2CImageCacheList.notifyImageThumbnailChange(link);

			if (ssp != null)
				ssp.linkStateChanged(link);
			if (iv != null)
				iv.linkStateChanged(link);
		}
	}

	V2CSHA1Value createSHA1Value() {
		return new V2CSHA1Value(iImgSHA1H, lImgSHA1M, lImgSHA1L);
	}

	boolean toggleMosaic() {
		setMosaic(!bMosaic);
		return bMosaic;
	}

	void setMosaic(boolean b) {
		if (b == bMosaic)
			return;
		// Links without a cache, or being checked, ignore the request.
		if (!hasImageCache() || isChecking())
			return;

		bMosaic = b;

		// The flag is pushed to every link with the same digest, then saved, and the loaded image
		// is redrawn with the new setting.
		syncCacheState();

		classStateSaver.requestSave();

		V2CImageSet set = getImage0();
		if (set != null)
			set.setMosaic(b);

		V2CImageCacheList.cacheFlagChanged(this);
	}

	void toggleProtectCache() {
		setProtectCache(!bProtectCache);
	}

	/**
	 * Unlike setMosaic, the value is written even when it is unchanged.
	 */
	void setProtectCache(boolean b) {
		if (!hasImageCache() || isChecking())
			return;

		bProtectCache = b;

		syncCacheState();

		classStateSaver.requestSave();

		V2CImageCacheList.cacheFlagChanged(this);
	}

	boolean protect2chBeIcon(boolean b) {
		// Only icon links whose flag differs are changed; the caller handles saving and
		// notification.
		if (b != bProtectCache && is2chBeIcon()) {
			bProtectCache = b;

			syncCacheState();

			return true;
		}
		return false;
	}

	void disable() {
		if (bProtectCache)
			return;

		// Protected and icon links are never disabled.
		if (is2chBeIcon())
			return;

		// do not remove from history.
		clear(5, false, true, false, true);
	}

	void deleteHistory() {
		if (bProtectCache)
			return;

		// Result 0, removal from history and the delete-file flag, so same-digest links are
		// cleared and the files removed.
		clear(0, false, true, true, true);
	}

	void addToNGFile(String item) {
		// Links that are protected or have no digest cannot be marked.
		if (bProtectCache || nImageExt < 0)
			return;

		// The link is added to the history if it is missing, so its NG state is saved.
		synchronized (hmLinks) {
			String url = getURLString();
			if (getFromHistory(url) == null)
				addToHistory(url, this);
		}

		V2CNGFileItem.add(createSHA1Value(), item);

		// Code 12 makes removeFromSHA1Info run with ext 0: entries stay in the digest array, other
		// links with the same digest turn NG, and the files are deleted.
		clear(12, false, true, false, true);
	}

	/**
	 * Resets this link to the given result code unless it is protected. It leaves the session
	 * maps, optionally leaves the history, loses its header values, and if it had image info it
	 * drops its auto-saved copy, digest entries (unless bOnlySameImage), image and thumbnail. The
	 * link is queued for change notification, which is sent at once when bNotify is set.
	 */
	private void clear(
		int nResponseCode,
		boolean bOnlySameImage,
		boolean bDeleteImageFile,
		boolean bDeleteHistory,
		boolean bNotify
	) {
		if (bProtectCache)
			return;

		synchronized (hmNewCache) {
			hmNewCache.remove(this);
		}
		String domain = getURLString();

		synchronized (vNoImageTitles) {
			vNoImageTitles.remove(this);
		}

		if (bDeleteHistory) {
			synchronized (V2CLink.hmLinks) {
				hmLinks.remove(domain);
			}
			if (!bOnlySameImage)
				nLastChangeTime = V2CApp.getCurrentIntTime();
		}

		this.nResponseCode = (short)nResponseCode;
		sResponseMessage = sLocation = sContentType = sContentEncoding =
			null;
		lTime = lExpiration = lDate = lLastModified = 0L;
		nContentLength = 0;

		bNewImage = false;
		iImageDisplayable = 0;

		if (hasImageInfo()) {
			// Runs before removeFromSHA1Info deletes the cache file, because deleteAutoSaveImage
			// compares the saved copy with that file.
			deleteAutoSaveImage();

			if (!bOnlySameImage) {
				removeFromSHA1Info(
					nResponseCode == 12 ? 0 : -1, bDeleteImageFile,
					nResponseCode, bDeleteHistory);
			}

			// Whatever removeFromSHA1Info set, a link that had image info ends with nImageExt 0:
			// its digest is known but it has no cache.
			nImageExt = 0;

			clearImage();
			clearThumbnail(false);

			// Links removed from the history, except NG ones, stay findable by URL through
			// getLinkForNGFile.
			if (bDeleteHistory && nResponseCode != 12) {
				synchronized (hmDeletedSHA1Info) {
					hmDeletedSHA1Info.put(getURLString(), this);
				}
			}
		}

		if (bDeleteHistory && !bOnlySameImage) {
			classStateSaver.requestSave();
		}

		synchronized (hsChangedLinks) {
			hsChangedLinks.add(this);
		}

		if (bNotify)
			notifyLinkStateChange();
	}

	boolean containedInHistory() {
		synchronized (hmLinks) {
			return hmLinks.containsKey(getURLString());
		}
	}

	void releaseThumbnail(ThumbnailKeyReference key) {
		synchronized (this) {
			// A reference for an older key is stale; only the current key releases the thumbnail.
			if (key != refThumbnailKey)
				return;
			refThumbnailKey = null;
		}
		if (bReleaseThumbnail)
			clearThumbnail(true);
	}

	/**
	 * Returns null when releasing is off. Otherwise it returns the live key object, creating a new
	 * one registered with the application reference queue when the old key was collected. Holding
	 * the key keeps the thumbnail; ThumbnailKeyReference.release then calls releaseThumbnail.
	 */
	Object getThumbnailKey() {
		if (!bReleaseThumbnail)
			return null;

		synchronized (this) {
			Object key = null;
			if (refThumbnailKey != null)
				key = refThumbnailKey.get();
			if (key == null) {
				key = new byte[0];
				refThumbnailKey = new ThumbnailKeyReference(key, this);
			}
			return key;
		}
	}

	void openedWithExtBrowser() {
		// Only a link that was never checked is marked as opened in the external browser.
		if (nResponseCode != 0)
			return;

		nResponseCode = 7;

		V2CMain.vtpDisplayPane.linkStateChanged(this);
	}

	private static class ThumbnailKeyReference extends SoftReference
	implements V2CReference {
		final V2CLink vLink;
		ThumbnailKeyReference(Object key, V2CLink link) {
			super(key, V2CApp.getRefQueue());
			vLink = link;
		}
		public void release() {
			vLink.releaseThumbnail(this);
		}
	}

	/**
	 * Takes the result, header values and times from a finished connection. When getResponseCode
	 * throws, the previous result stays. Only 301 and 302 keep the Location header.
	 */
	synchronized void setFields(HttpURLConnection con) {
		bChecking = false;
		lAccessTime = lTime = System.currentTimeMillis();
		try {
			nResponseCode = (short)con.getResponseCode();
			sResponseMessage = con.getResponseMessage();
		} catch (IOException e) {}

		if (nResponseCode == HttpURLConnection.HTTP_MOVED_PERM
			|| nResponseCode == HttpURLConnection.HTTP_MOVED_TEMP
		) {
			sLocation = con.getHeaderField("Location");
		}

		nContentLength = con.getContentLength();

		String tmp = con.getContentType();
		if (tmp != null && tmp.equals("image/jpg"))
			tmp = "image/jpeg";
		sContentType = tmp;
		sContentEncoding = con.getContentEncoding();

		lExpiration = con.getExpiration();
		lDate = con.getDate();
		lLastModified = con.getLastModified();

		checkImageDisplayable();
		// The pane is told only when the link became displayable.
		if (iImageDisplayable == 2) {
			V2CMain.vtpDisplayPane.linkStateChanged(this);
		}
	}

  /**
   * Holds the thread to interrupt (the one waiting in doLoadImage) and the byte count received so
   * far.
   */
  private static class DownloadInfo {

    final Thread thDownloadThread;
    int nDownloadedLength;

    DownloadInfo(Thread th) {
      thDownloadThread = th;
    }

  }

  /**
   * Maps an exception to a local code by its type or by its message text; a message that matches
   * none of the texts leaves the code unchanged.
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

  void checkImageDisplayable() {
    iImageDisplayable = 1;//無効
    // A cache in a detected format (kind 2 or higher) is displayable whatever the headers say;
    // otherwise the result must be 200 or 201 with a content type that matches a reader pattern.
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
   * Gives a file number that is not reused in this run, and registers the link in the session map
   * together with its source.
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
   * Clears the new-image mark on every link sharing each session digest, then empties the map and
   * repaints the active panels.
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

  private void extractNoImageTitle(
          final String url, final byte[] rsp) {
    // Needs more than 10 bytes and decoded text starting with '<'; the first TITLE element's text
    // is stored for the popup.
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
    // Only for an enabled link without a cache; kind 1 marks the import in progress, and the
    // finally block resets it to -1 on any failure.
    if (hasImageCache() || !isEnabled()) {
      return;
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
              copyMode, sha1Calc, true)) {
        return;
      }
      // finalizeImageFile computes the digest, applies the NG checks, renames the file and may
      // change nImageExt.
      finalizeImageFile(fImgCache, sha1Calc, false, null);
      lAccessTime = System.currentTimeMillis();
      // The check time and date come from the source file's modification time.
      lTime = (lDate = fSrc.lastModified());
      nResponseCode = 200;
      nContentLength = (int) fImgCache.length();
      sContentType = contentType;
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

  /**
   * Lets the user pick a local file as this link's cached image. A link that is disabled or
   * already has a cache is refused. The picked file goes through the same copy and finalize path
   * as copyVCHFile, and the content type is set from the detected kind.
   */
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
    // The AWT dialog is used only when chosen and not on UNIX. Its parent is a Frame or, from Java
    // 1.5 on, a Dialog, and otherwise the main window.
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
    // On UNIX with a JWindow main window, that window is hidden while the dialog is open and shown
    // again in the finally block.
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
          // On Windows the dialog is brought to the front every second while it is open; the timer
          // stops in the finally block.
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

      String imageType = null;
      // The content type follows the detected kind; an unknown format (kind 1) leaves it null.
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
   * Rebuilds a history record for a cache file that has none, using the image property file named
   * by the digest. Empty files, a missing or empty property file, URLs shorter than 10 characters
   * and URLs already in the history give null.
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

    // A digest on the NG list, or found by the Jane NG check (which is then moved into the NG
    // list), turns the link into an NG link, and no record is salvaged.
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
    // The kind comes from the file name's extension, scanned from the last table entry down; an
    // unknown extension gives kind 1.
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

  /**
   * Downloads into a numbered temporary file on a separate DownloadImageThread and waits for it.
   * isIcon and canPreviewExtractable become the thread's bForce and bExplicit, and mosaic goes to
   * finalizeImageFile. Afterwards it finalizes or deletes the file, clears the busy flags, updates
   * the views, builds the thumbnail and runs auto-save.
   */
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
        // Without an output stream the download is abandoned; the finally block still deletes the
        // file and clears the flags.
        nImageExt = -1;
        return;
      }
      final DownloadInfo dlInfo = new DownloadInfo(Thread.currentThread());
      synchronized (hmDownloadThread) {
        // Registers the thread waiting here, which stopDownloading and cancelAutoDownloadImage
        // interrupt.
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
        // An interrupted wait stops the download thread and marks the link as user-interrupted
        // (code 8).
        th.interrupt();
        clear(8, false, false, false, true);
      }
    } finally {
      try {
        synchronized (hmDownloadThread) {
          hmDownloadThread.remove(this);
        }
        V2CLocalFileHandler.closeOutputStream(fos);
        // finalizeImageFile runs only while the in-progress marker (kind >= 1) survived; the
        // download thread sets -1 on failure.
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
   * The same directory path always gives the same lock, so two saves into one folder cannot choose
   * the same free name.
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

  /**
   * Saves a freshly cached image into the auto-save folder. Mode 'S' uses the explicit save
   * folder. Mode 'T' uses a folder named after the trimmed thread title (with a fixed fallback
   * name) inside the board's folder under vAutoSaveImageDir. Icon links and links without a cache
   * are skipped.
   */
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
    // isDirectory creates a missing folder; outside Windows the folder must also be writable.
    if (!isDirectory(dir)) {
      return;
    }
    if (!V2CApp.isWinType() && !dir.canWrite()) {
      return;
    }

    boolean saveSuccess = false;
    File saveFile;

    synchronized (getImageSaveLockObject(dir)) {
      // A null name means the folder already holds this image, so nothing is written.
      String saveName = getImageFileName(dir);
      if (saveName == null || saveName.length() == 0) {
        return;
      }
      saveFile = new File(dir, saveName);
      // Existing files are never overwritten.
      if (saveFile.exists()) {//既存のファイルは上書きしない
        return;
      }

      final File srcFile = getImageFile();
      byte saveMethod = nAutoSaveMethod;
      // Method 'h' tries a hard link first and copies only when that fails; method 'c' always
      // copies.
      if (saveMethod == 0 || saveMethod == 'h') {
        saveSuccess = V2CLocalFileHandler.createHardLink(srcFile, saveFile);
      }
      if (saveMethod == 'c'
              || (!saveSuccess && saveMethod == 'h')) {
        saveSuccess = V2CLocalFileHandler.copyFile(srcFile, saveFile, false);
      }
    }

    if (saveSuccess) {
      // Only a successful save is recorded, keyed by digest, for deleteAutoSaveImage.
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
   * Deletes the recorded auto-saved file only when its length and modification time equal the
   * cache file's, as they do for a hard link, so a file the user replaced is left alone.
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
    // The prefix is 22 characters long, so the character right after it must be '/'.
    return (url != null && url.length() > 22 && url.charAt(22) == '/'
            && url.startsWith("http://img.2ch.net/ico"));
  }

  /**
   * Needs at least 30 characters, and a dot at index 8, 9 or 10 followed by the 10-character host
   * suffix. After a 7-character scheme, that allows a host label of 1 to 3 characters.
   */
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
    // A dot 4 or 5 characters from the end means a 3 or 4 letter extension, and the 7 characters
    // before that dot must be _normal. With no such dot, the URL may end with _normal, or its last
    // dot must lie past index 35.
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
   * Finishes a temporary cache file: computes the digest, applies the NG lists, detects the format
   * from the first 12 bytes and renames the file by digest. Then it sets the icon protection or
   * mosaic flag, joins the digest run and writes the image properties. On failure nImageExt
   * becomes -1.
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
      // NG images become code 12 through clear; the NG item is told about the source, and the
      // temporary file is deleted later by doLoadImage.
      if (ngItem != null) {
        newImgCacheFileRemoved = true;
        clear(12, false, false, false, true);
        ngItem.hasNGFile(res);
        return;
      }

      final byte[] rsp
        = V2CLocalFileHandler.restoreBytesFromFile(fImgCache, 12);
      if (rsp != null) {
        // A negative content length (unknown) is replaced by the actual file size.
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
          // Icon links take the configured icon protection; ordinary images are mosaiced when new
          // images are mosaiced by default or the caller asked for it.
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
      // Failed files, images that duplicate an existing digest, and icons are removed from the
      // session list; all others are marked as new images.
      if (newImgCacheFileRemoved || is2chBeIcon || isTwitterIcon) {
        synchronized (hmNewCache) {
          hmNewCache.remove(this);
        }
      } else {
        bNewImage = true;
      }
    }

    // Rechecks the displayable state now that a format may have been detected.
    if (!isDisplayableImage()) {
      checkImageDisplayable();
      if (iImageDisplayable == 2) {
        V2CMain.vtpDisplayPane.linkStateChanged(this);
      }
    }
  }

  static boolean checkImageGIFJPGPNG(File file) {
    // Files shorter than 4 bytes cannot hold a signature and give false.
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
   * Detects the format from the leading magic bytes; for example 89 50 4E 47 gives 4 (PNG). WEBP
   * also needs bytes 8 to 11, which length guards. Anything unrecognised gives 1.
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
    // The property file is cleared and fully rewritten, so stale keys from an earlier download do
    // not survive.
    vp.clear();
    vp.put("URL", getURLString());
    if (vtr != null && vtr.isDefined()) {
      V2CThreadItem vt = vtr.getThreadItem();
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

  /**
   * Unless force is set, a length over the limit makes exceedsFileSizeLimit set code 9 and the
   * call return false. Otherwise it records the progress and tells the viewer. The popup counts
   * the download as complete once the length reaches the content length; with a length of zero or
   * less that holds on every call.
   */
  boolean setDownloadedLength(int length, boolean force) {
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
    if (length >= nContentLength)
      V2CImagePopup.notifyDownloadCompleted(this);
    return true;
  }

  int getLoadingPercentage() {
    int length0 = nContentLength, percentage;
    if (length0 <= 0)
      return 0;

    Object di;
    synchronized (hmDownloadThread) {
      di = hmDownloadThread.get(this);
    }
    if (di instanceof DownloadInfo) {
      int length1 = ((DownloadInfo) di).nDownloadedLength;
      // The long product avoids int overflow: 30,000,000 bytes times 100 exceeds the int range.
      // For example 1,500 of 6,000 bytes gives 25.
      percentage = length1 < length0 ? (int) ((long) length1 * 100 / length0) : 100;
    } else {
      return 0;
    }

    return percentage;
  }
  void setLoadingStatus(JLabel jlStatus, JProgressBar jpbStatus) {
    String status;
    int percentage;
    int length0 = nContentLength;

    // With an unknown size the bar is indeterminate and the label only says whether a connection
    // is in progress.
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

    // The indeterminate mode is changed only when it differs, so an unchanged bar is not
    // reconfigured on every update.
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
    // Out-of-range kinds, including -1, give null.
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
    // Resolved from the digest and the kind's extension; null when there is no cache.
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
    // The new thumbnail is also shared with same-digest links.
    syncCacheState();
  }

  V2CImageSet loadLocalImageFile(File file) {
    // A negative content length (unknown) is replaced by the file size.
    if (file != null && nContentLength < 0) {
      int size = (int) file.length();
      if (size > 0) {
        nContentLength = size;
      }
    }
    // Rotates through the load monitors; with 4 processors the slots go 0, 1, 2, 3, 0.
    int index = iImageLoadMonitor;
    Object mon = olImageLoadMonitor[index];
    if (V2CLink.nAvailableProcessors > 1) {
      V2CLink.iImageLoadMonitor = ((index + 1) % V2CLink.nAvailableProcessors);
    }
    synchronized (mon) {
      // Checks again under the monitor, so a thread that waited behind a load of the same image
      // reuses it instead of decoding it twice.
      V2CImageSet image0 = getImage0();
      if (image0 != null)
        return image0;

      V2CImageSet visNew = V2CImageSet.createImageSet(file, isMosaic());
      // Held weakly, so memory pressure can drop the image; getImage0 then returns null and the
      // next call reloads it from disk.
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
    // A cached file is used unless a download is forced, and a forced download never replaces a
    // protected cache.
    if ((!bForceDownload || bProtectCache) && hasImageCache()) {
      File file = getImageFile();
      if (file != null) {
        return loadLocalImageFile(file);
      }
    }
    // Starts a download and returns null; the image arrives later through the state notifications.
    if (download) {
      downloadImage(bShowViewer, true, bMiniFirst, vtr, 0, -1);
    }
    return null;
  }

  boolean forceDownloadImageAgain(V2CThreadAndRes vtr) {
    // Protected links and offline mode refuse the forced download.
    if (bProtectCache || !V2CMain.isOnlineMode())
      return false;

    downloadImage(false, true, false, vtr, 0, -1);
    return true;
  }

  /**
   * Starts a download unless offline, disabled, an NG file or already loading; bImageLoading is
   * tested and set under the link's lock. The link is reset to code 0 first. Icons never open the
   * viewer; other links open it according to iMsgType. On the event thread the download gets its
   * own thread; elsewhere it runs in the caller, which blocks a worker for the whole download.
   */
  private void downloadImage(final boolean bShowViewer, final boolean bLoadImg,
                             final boolean bMiniFirst, final V2CThreadAndRes vtr,
                             final int iMsgType, final int iAutoDownloadCount) {
    if (!V2CMain.isOnlineMode())
      return;
    if (isEnabled() && !isNGFile()) {
      synchronized (this) {
        if (bImageLoading)
          return;
        bImageLoading = true;
      }
      clear(0, false, false, false, true);
      V2CMain.vtpDisplayPane.linkStateChanged(this);

      boolean bShowViewerNow = false;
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

  /**
   * Creates a missing folder; an existing path that is not a folder gives false.
   */
  static boolean isDirectory(File saveDir) {
    if (saveDir == null)
      return false;

    if (saveDir.isDirectory())
      return true;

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

  /**
   * The thread's own property, or the user property when no thread is given, names the folder; a
   * missing or unusable folder falls back to the last used folder unless bExplicit is set.
   */
  static File getImageSaveDir(V2CThreadItem vt, boolean bExplicit) {
    File saveDir;
    String sSaveDir = (vt != null ? vt.getProperty() : V2CApp.getUserProperty()
                       ).get("Link.ImageSaveDir");
    if (sSaveDir != null) {
      saveDir = new File(V2CLocalFileHandler.parseV2CRelativePath(sSaveDir));
      if (!isDirectory(saveDir))
        saveDir = null;
    } else {
      saveDir = null;
    }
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

  /**
   * Saves every cached link once; a thread array of the wrong length cancels the call. In silent
   * mode with more than 10 links, if saving takes over 750 ms while less than half is done, the
   * rest moves to a background SaveImages task with a progress panel, and cancelling the panel
   * interrupts it. In chooser mode with same-folder saving, the first chosen folder is reused for
   * the rest, and a cancel stops the loop.
   */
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
    // -1 disables the progress panel; 0 means the timer starts at the first save.
    long timeProgressPanel = (len > 10 ? 0 : -1);
    ArrayList al = new ArrayList();
    for (int i = 0; i < len; i ++) {
      V2CLink link = vlArray[i];
      V2CThreadItem vt = vtArray[i];
      if (link == null || !link.hasImageCache() || al.contains(link))
        continue;

      if (!bUseFileChooser) {
        if (timeProgressPanel == 0)
          timeProgressPanel = System.currentTimeMillis();
        link.saveImage(V2CMain.v2cMain, saveDir, vt, false);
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
    // Without a thread, the one recorded for this session's download is used.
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
   * Lets the user choose the target file, pre-filled with the computed name in the save folder.
   * The file chooser shows the thumbnail unless it is an error or warning image. An existing
   * target needs confirmation. Returns the chosen folder, or null when cancelled or uncached.
   */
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

    boolean bModal = (V2CApp.isUNIX() && c instanceof JWindow);
    if (bModal)
      c.setVisible(false);
    try {
      if (bAWTFileDialog) {
        Timer timer;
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
        jcThumbnailPanel = null;
        switch (result) {
          case JFileChooser.APPROVE_OPTION:
            break;
          default:
            return null;
        }
        file = jfc.getSelectedFile();
      }
      // The folder is remembered before the overwrite question, so it is kept even when the user
      // declines.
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
    // The copy runs after the main window is visible again.
    V2CLocalFileHandler.copyFile(imgFile, file, true);
    return file.getParentFile();
  }

  private File saveImageSilent(Component c, File saveDir, V2CThreadItem vt) {
    if (!hasImageCache())
      return null;
    // A failed silent save reports its message and then opens the chooser instead.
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
    if (isDirectory(saveDir) && (V2CApp.isWinType() || saveDir.canWrite())) {
      String sSaveFileName = getImageFileName(saveDir);
      // A null name means the folder already holds the same image, which counts as success.
      if (sSaveFileName == null)
        return null;
      if (sSaveFileName.length() == 0)
        return "画像ファイル名が不明です";
      file = new File(saveDir, sSaveFileName);
      if (file.exists())
        return "既に保存先のファイルが存在しています";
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
   * Picks a file name from the URL. A query value with an image extension wins, and since the
   * values are scanned from the last to the first, the earliest one is used: a=x.jpg&b=y.png gives
   * x.jpg. Otherwise the last path segment is used, and failing that imc_ plus the digest. A
   * folder argument adds a check against existing files there.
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

    // A name with a non-image extension loses it, keeping it as a fallback extension; a name
    // without any dot is dropped.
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
      int i = szFileName.length();
      // Appends an extension unless the name already has a 3 or 4 letter one, preferring the
      // detected kind, then the fallback, then the URL's own ending.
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

    if (iddir == null || !iddir.isDirectory()) {
      return szFileName;
    }
    File file = new File(iddir, szFileName);
    if (!file.exists()) {
      return szFileName;
    }
    // An existing file with the same digest means the image is already saved, so null is returned.
    if (matches(V2CLocalFileHandler.calcSHA1Value(file))) {
      return null;
    }

    getImageFile();

    // look for a free "name(n).ext" that does not hold a different image
    int _i = szFileName.length(), _i2;
    String szFileName2;
    // The extension is split off only when the dot lies within the last 5 characters: pic.jpeg
    // gives pic(1).jpeg, pic(2).jpeg and so on.
    if ((_i2 = szFileName.lastIndexOf('.')) >= _i - 5) {
      szFileName2 = szFileName.substring(0, _i2);
      szExt = szFileName.substring(_i2);
    }
    else {
      szFileName2 = szFileName;
      szExt = "";
    }
    // Tries up to 9,999 numbered names; if all of them are taken by other images, the plain name
    // is returned.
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

    // Without a usable file name, no export file is made.
    if ((szFileName = getImageFileName(null)) == null || szFileName.length() == 0) {
      return null;
    }

    return V2CLocalFileHandler.createExpImageFile
      (iImgSHA1H, lImgSHA1M, lImgSHA1L, getImageExtension(), szFileName);
  }

  private static V2CImageSet getErrorImageSet(V2CImageSet visWarn) {
    return getErrorImageSet(visWarn != null && visWarn.isSizeLimitExceeded());
  }

  /**
   * The error and warning images are loaded once and kept; warning is used when an image exceeded
   * a size limit.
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

  /**
   * Loads this link's cached thumbnail file if it fits the current thumbnail size. A file under 4
   * bytes is corrupt. A file of exactly 4 bytes stores only the size of an image small enough to
   * be its own thumbnail. A larger file holds the thumbnail itself. Unusable or ill-fitting files
   * are deleted so that a new one is built.
   */
  boolean loadCachedThumbnail(boolean bForceCreate) {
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
      // Two big-endian 16-bit values: bytes 00 40 00 30 give 64 by 48.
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

  /**
   * Builds the thumbnail unless thumbnails are off and not forced, or there is no cache. A fitting
   * cached thumbnail is used first. Links still being checked are skipped. Otherwise the image is
   * loaded, or taken from memory, and scaled; an image that failed to load gets the error or
   * warning image.
   */
  void createThumbnail(boolean bForceCreate) {
    V2CImageSet vis;
    File iddir;

    if (!bForceCreate && !bCreateThumbnail || !hasImageCache()) {
      return;
    }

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
    // Rotating the monitors lets thumbnails for different links be built in parallel, up to one
    // per processor.
    Object oMon = V2CLink.olCreateThumbnailMonitor[i];
    if (nAvailableProcessors > 1) {
      V2CLink.iCreateThumbnailMonitor = (i + 1) % nAvailableProcessors;
    }

    synchronized (oMon) {
      if (vis != null && vis.isOK()) {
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

  /**
   * Scales by the smaller of the width and height ratios, capped at 1, so images are never
   * enlarged: 800 by 300 into 80 by 60 uses 0.1 and gives 80 by 30. The result is written to the
   * thumbnail cache file along with the original size; a scaling failure shows the error image.
   */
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

    // The cache may have been removed while scaling, in which case the result is dropped.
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
    // Runs createThumbnail with the same force flag on a new thread at image priority.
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

    // The original size is passed along, so a small image can be cached as a 4-byte size record
    // (see loadCachedThumbnail).
    vis.cacheThumbnailImage(getThumbnailCacheFile(), iWidth, iHeight);
  }

  static void setSlideShowPanelShown(boolean bSlideShowPanelShown) {
    V2CLink.bSlideShowPanelShown = bSlideShowPanelShown;
  }

  static void setImageViewerShown(boolean bImageViewerShown) {
    V2CLink.bImageViewerShown = bImageViewerShown;
  }

  int getThumbnailWidth() {
    return visThumbnail != null ? Math.max(visThumbnail.getWidth(), 0) : 0;
  }

  int getThumbnailHeight() {
    return visThumbnail != null ? Math.max(visThumbnail.getHeight(), 0) : 0;
  }

  void showImageProperty() {
    // The original size comes from the loaded image, or else from the thumbnail's record of it;
    // when neither is known nothing is shown.
    int iOrgWidth = 0, iOrgHeight = 0;
    V2CImageSet vis0, visThum;

    if ((vis0 = getImage0()) != null) {
      iOrgWidth = vis0.getWidth();
      iOrgHeight = vis0.getHeight();
    }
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

  /**
   * Interrupts the thread waiting in doLoadImage, not the download thread itself; doLoadImage then
   * interrupts the download thread and marks the link interrupted.
   */
  void stopDownloading() {
    Object oDownloadInfo;

    if (!isChecking()) {
      return;
    }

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
    // Only code 5 counts as disabled.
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
    // Parsed once and kept; a malformed string is reported and gives null every time.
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

    if ((vis = getImage0()) == null && !bImageLoading) {
      // bNoPostProc is passed as the download flag, so this call may start a download and return
      // null.
      vis = createLinkImage(bNoPostProc, false, new V2CThreadAndRes());
    }

    return vis;
  }

  private V2CImageSet getImage0() {
    return refImageSet != null ? (V2CImageSet) refImageSet.get() : null;
  }

  void clearImage() {
    // The image panel is told only when a reference was actually dropped.
    if (refImageSet != null) {
      refImageSet = null;
      V2CImagePanel.linkCacheCleared(this);
    }
  }

  void clearThumbnail0() {
    visThumbnail = null;
  }

  /**
   * Returns whether a thumbnail was dropped; with bSyncCacheState, same-digest links drop theirs
   * too.
   */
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

  /**
   * Returns the thumbnail as it was before the call; a build started here shows up only on a later
   * call.
   */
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
    // The shared error and warning images are reported as no thumbnail.
    return vis != visError && vis != visWarning ? vis : null;
  }

  String getPopupMessage() {
    // A link that was never checked has no popup text.
    if (nResponseCode == 0) {
      return null;
    }
    
    StringBuffer sb = new StringBuffer();

    if (nResponseCode < 100) {
      // NG links show the comment of their NG item.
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
        // The length is shown for local codes only when the size limit (code 9) was exceeded.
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
      // HTML answers add the page title that extractNoImageTitle recorded.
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
    // Has a side effect: a length over a positive limit sets code 9 and the method returns true.
    return nMaxDLImageFileSize > 0 && length > nMaxDLImageFileSize ?
      (nResponseCode = 9) != 0 : false;
  }

  boolean isNGFile() {
    return nResponseCode == 12;
  }

  boolean hasImageInfo() {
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
    // One colour per code band (local, 2xx, 3xx, 4xx, 5xx); the top byte 0x7F is the alpha,
    // applied only when bTransparent is set.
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
    // Two-letter tags cover the local codes; HTTP codes are shown as numbers.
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


	/**
	 * Continues a silent multi-image save in the background from iIndex, updating the progress
	 * panel. An interrupt stops it after the current file, and the panel is hidden in any case.
	 */
	private static class SaveImages implements Runnable {
		final V2CLink[] vLinks;
		final int iIndex;
		final File fSaveDir;
		final V2CThreadItem[] vlThreadItem;
		final ArrayList alSavedLinks;
		final V2CProgressPanel vProgressPanel;

		SaveImages(V2CLink[] vLinks, int iIndex, File fSaveDir, V2CThreadItem[] vlThreadItem, ArrayList alSavedLinks,
				V2CProgressPanel vProgressPanel) {
			this.vLinks = vLinks;
			this.iIndex = iIndex;
			this.fSaveDir = fSaveDir;
			this.vlThreadItem = vlThreadItem;
			this.alSavedLinks = alSavedLinks;
			this.vProgressPanel = vProgressPanel;
		}

		public void run() {
			Thread.currentThread();
			try {
				int length = vLinks.length;
				for (int i = iIndex; i < length; i++) {
					V2CLink link = vLinks[i];
					if (link != null && !alSavedLinks.contains(link)) {
						link.saveImage(V2CMain.v2cMain, fSaveDir, vlThreadItem[i], false);
						if (Thread.interrupted())
							return;
						alSavedLinks.add(link);
						vProgressPanel.setValue(i);
						vProgressPanel.setMessage("\u4fdd\u5b58\u4e2d\u2026 \uff08" + (i + 1) + "/" + length + "\uff09");
					}
				}
			}
			finally {
				vProgressPanel.hidePanel();
			}
		}
	}

	/**
	 * Queue entries are equal when their URLs are equal. A viewer serial number is reserved only
	 * when the viewer will be opened for that kind of download.
	 */
	static class ImageLoadEntry {
		final String sImageLoadURL, sHost;
		final V2CThreadAndRes vThreadAndRes;
		final boolean bAutoDownload;
		final int iSerialNumber;

		ImageLoadEntry(ImageLoadEntry e) {
			this(e.sImageLoadURL, e.sHost, e.vThreadAndRes, e.bAutoDownload);
		}

		ImageLoadEntry(String sImageLoadURL, String sHost, V2CThreadAndRes vThreadAndRes, boolean bAutoDownload) {
			this.sImageLoadURL = sImageLoadURL;
			this.sHost = sHost;
			this.vThreadAndRes = vThreadAndRes;
			this.bAutoDownload = bAutoDownload;

			if (bAutoDownload ? bUseViewerWhenAutoDownload : bUseViewerWhenSelTextDownload)
				iSerialNumber = V2CImageViewer.getSerialNumber();
			else
				iSerialNumber = -1;
		}

		public boolean equals(Object o) {
			if (!(o instanceof ImageLoadEntry))
				return false;
			if (o == this)
				return true;
			return sImageLoadURL.equals(((ImageLoadEntry) o).sImageLoadURL);
		}

		public int hashCode() {
			return sImageLoadURL.hashCode();
		}
	}

	private static class ImageLoadThread extends Thread {
		String sHost;
		V2CThreadItem vThreadItem;

		/**
		 * Repeatedly takes the first queued entry whose host no other worker serves, dropping
		 * entries whose link is being checked, has a result other than 503, or matches an NG URL.
		 * The worker exits when nothing is eligible or downloads are paused, and always removes
		 * itself from the worker list.
		 */
		public void run() {
			try {
				while (!bAutoDLPaused) {
					// The host is cleared before scanning so that this worker's previous host does
					// not block it.
					sHost = null;
					ImageLoadEntry entry = null;
					synchronized (alImageLinksToLoad) {
						for(int i = 0; i < alImageLinksToLoad.size(); i++) {
							ImageLoadEntry e = (ImageLoadEntry) alImageLinksToLoad.get(i);
							V2CLink link = getFromHistory(e.sImageLoadURL);
							if (link != null && (link.isChecking() || link.getResponseCode() != 503 ||
							    V2CNGUrl.getEntry(link.getURLString()) != null)) {
								alImageLinksToLoad.remove(i--);
							}
							else if (!checkImageServerConnected(e.sHost)) {
								entry = e;
								alImageLinksToLoad.remove(i);
								break;
							}
						}
					}
					V2CImgDLStatus.statusChanged();

					if (entry == null)
						break;

					sHost = entry.sHost;

					V2CThreadAndRes vThreadAndRes = entry.vThreadAndRes;
					vThreadItem = vThreadAndRes == null ? null : vThreadAndRes.getThreadItem();
					V2CLink link = getLinkOrCreate(entry.sImageLoadURL, false);
					// The download runs on this thread, so the worker stays busy with one host
					// until it finishes.
					link.downloadImage(false, false, false, entry.vThreadAndRes, entry.bAutoDownload ? 3 : 2,
							entry.iSerialNumber);
				}
			}
			finally {
				synchronized (alImageLoadThreads) {
					alImageLoadThreads.remove(this);
				}
				V2CImgDLStatus.statusChanged();
			}
		}

		String getHost() {
			return sHost;
		}

		V2CThreadItem getThreadItem() {
			return vThreadItem;
		}
	}

	private class DownloadImageThread extends Thread {
		final File vTempFile;
		final BufferedOutputStream bosOutputStream;
		V2CSHA1Value vSHA1Value;
		boolean bForce, bExplicit;
		V2CThreadAndRes vThreadAndRes;

		DownloadImageThread(File vTempFile, BufferedOutputStream bosOutputStream, V2CSHA1Value vSHA1Value,
				boolean bForce, boolean bExplicit, V2CThreadAndRes vThreadAndRes) {
			this.vTempFile = vTempFile;
			this.bosOutputStream = bosOutputStream;
			this.vSHA1Value = vSHA1Value;
			this.bForce = bForce;
			this.bExplicit = bExplicit;
			this.vThreadAndRes = vThreadAndRes;
		}

		/**
		 * Resolves the URL to fetch and downloads it into the temporary file. A cached short-URL
		 * expansion applies first, then any script rewrite, which may abort or set code 13, and
		 * then the image view rules. Cookie and extract rules fetch a page to find the image URL.
		 * If the download fails and the answer was HTML, a viewer rule with $& tries the page's
		 * og:image link, and the page title is recorded.
		 */
		public void run() {
			String sURL = V2CLink.this.sURL;
			String sReferer = null;
			if (sURL == null && V2CLink.this.uURL != null)
				sURL = V2CLink.this.uURL.toExternalForm();
			String sURLBak = sURL;
			synchronized (vNoImageTitles) {
				vNoImageTitles.remove(this);
			}
			String sExpandedURL = V2CShortURLUtil.checkExpandCache(sURL);
			if (sExpandedURL != null && !sURL.equals(sExpandedURL)) {
				sURL = sExpandedURL;
				V2CLink.this.sLocation = sExpandedURL;
			}

			boolean bApplyImageViewURLReplace = true;
			HashMap requestProperties = null;
			V2CImageURLReplace replace = V2CImageURLReplace.getEntry(sURL);
			if (replace != null) {
				V2CScriptIURContext context = replace.replace(sURL, vThreadAndRes);
				// A null script context ends the download quietly; the finally block in
				// doLoadImage cleans up.
				if (context == null)
					return;
				sURL = context.getURL();
				if (sURL == null || sURL.length() == 0) {
					V2CLink.this.nResponseCode = 13;
					return;
				}
				requestProperties = context.getRequestProperties();
				bApplyImageViewURLReplace = context.getApplyImageViewURLReplace();
			}

			ImageViewURLReplaceEntry imageViewURLReplace;
			if (bApplyImageViewURLReplace) {
				imageViewURLReplace = checkImageViewURLReplace(sURL, true);
			}
			else
				imageViewURLReplace = null;
			boolean bHintImageExt;
			if (imageViewURLReplace != null) {
				bHintImageExt = true;
				// Kinds 1 and 2 ($COOKIE and $EXTRACT) need the page first; kinds 0 and 3 rewrite
				// the URL directly.
				if (imageViewURLReplace.nEntryType != 0 && imageViewURLReplace.nEntryType != 3) {
					// Fetch the referring page and extract the image URL from it
					sReferer = imageViewURLReplace.getReferrer();
					String sReferer4 = imageViewURLReplace.getReferrer4();
					HashMap headers = null;
					if (sImageDLUserAgent != null) {
						headers = new HashMap();
						headers.put("User-Agent", sImageDLUserAgent);
					}
					int nRetryCount = 0;
					// At most three page fetches: one original fetch and up to two script
					// redirects.
					while (nRetryCount < 3) {
						V2CHttpUtil.CAndC cc = V2CHttpUtil.getRawHTTPFile(sReferer, sReferer4, null, 0L, null, 2, headers);
						if (Thread.currentThread().isInterrupted())
							return;
						sURL = null;
						if (cc == null)
							break;
						HttpURLConnection connection = cc.getConnection();
						byte[] rawContents = cc.getRawContents();
						if (connection != null && rawContents != null) {
							V2CLink.this.setFields(connection);
							// When the referer page answers with an image, that body is written as
							// the download and nothing else is fetched.
							if (V2CLink.this.isDisplayableImage()) {
								boolean bSuccess = false;
								try {
									bosOutputStream.write(rawContents);
									bSuccess = true;
								}
								catch (IOException e) {}
								if (bSuccess) {
									vSHA1Value.update(rawContents, 0, rawContents.length);
								}
								else {
									V2CLink.this.nImageExt = -1;
									V2CLink.this.iImageDisplayable = 0;
								}
								return;
							}
						}
						if (rawContents == null)
							break;
						String sHTML = null;
						try {
							// ISO-8859-1 maps every byte to one character, so the charset meta tag
							// can be found before the real encoding is known.
							sHTML = new String(rawContents, "ISO-8859-1");
						}
						catch (UnsupportedEncodingException e) {}
						Matcher mEncoding = Pattern.compile("<meta\\s+http-equiv=\"Content-Type\"\\s+content=\"text/html;\\s*charset=([\\w-]+)\"", Pattern.CASE_INSENSITIVE).matcher(sHTML);
						String sEncoding = mEncoding.find() ? mEncoding.group(1) : null;
						if (sEncoding == null) {
							String sContentType = cc.getContentType();
							if (sContentType != null) {
								mEncoding = Pattern.compile("text/\\w+;\\s*charset=([\\w-]+)", Pattern.CASE_INSENSITIVE).matcher(sContentType);
								if (mEncoding.matches())
									sEncoding = mEncoding.group(1);
							}
						}
						if (sEncoding != null) {
							// Shift_JIS spellings are read as MS932.
							if (Pattern.compile("Shift[_-]?JIS", Pattern.CASE_INSENSITIVE)
								.matcher(sEncoding).matches())
								sEncoding = "MS932";
							String sDecoded = null;
							try {
								sDecoded = new String(rawContents, sEncoding);
							}
							catch (UnsupportedEncodingException e) {}
							if (sDecoded != null)
								sHTML = sDecoded;
						}
						sURL = imageViewURLReplace.extract(sHTML);
						if (sURL != null || nRetryCount >= 2)
							break;
						Matcher mRedirect = Pattern.compile("<(?:/head|body)>(?:[^<>]*<script[^>]*>[^<]*</script>)*[^<>]*<script(?:\\s+(?:language=\"Javascript\"|type=\"text/javascript\"))?>\\s*(?:window\\.)?location(?:\\.href)?=\"([-_.!~*'()a-zA-Z0-9;/?:@&=+$,%#]+)\"[^<>]*</script>", Pattern.CASE_INSENSITIVE).matcher(sHTML);
						if (!mRedirect.find()) {
							String sSubContentType = V2CLink.this.sContentType;
							if (sSubContentType != null && sSubContentType.startsWith("text/html") &&
							    rawContents.length > 10)
								V2CLink.this.extractNoImageTitle(sURLBak, rawContents);
							break;
						}
						// The current page becomes the second referer, and the script target,
						// resolved against the current page, is fetched next.
						sReferer4 = sReferer;
						try {
							sReferer = new URL(new URL(sReferer), mRedirect.group(1)).toExternalForm();
						}
						catch (MalformedURLException e) {
							break;
						}
						nRetryCount++;
					}
				}
				else {
					sURL = imageViewURLReplace.getNewURLString();
					// A plain rule for a link not opened explicitly gives up when the new URL has
					// no image extension.
					if (!bExplicit && imageViewURLReplace.nEntryType != 3 && sURL != null && !V2CMiscUtil.checkImageExtension(sURL))
						return;
					sReferer = imageViewURLReplace.getReferrer();
				}
			}
			else
				bHintImageExt = sURL == null ? false : V2CMiscUtil.checkImageExtension(sURL);

			// Non-ASCII characters are encoded so that java.net.URL accepts the address.
			String sURLEnc = V2CMiscUtil2.encodeNonAsciiInURL(sURL, "ISO-8859-1");
			URL url = null;
			try {
				url = new URL(sURLEnc);
			}
			catch (MalformedURLException e) {
				V2CMiscUtil.printMalformedURLException(e);
			}
			boolean bSuccess = V2CHttpUtil.getImageFile(url, sReferer, sImageDLUserAgent, bosOutputStream, V2CLink.this, vSHA1Value, requestProperties, bForce, bHintImageExt, 4);
			if (bSuccess || Thread.currentThread().isInterrupted())
				return;

			// The failure clears the in-progress marker, so doLoadImage deletes the file instead
			// of finalizing it.
			V2CLink.this.nImageExt = -1;
			V2CLink.this.iImageDisplayable = 0;

			String sContentType = V2CLink.this.sContentType;
			if (sContentType != null && sContentType.startsWith("text/html")) {
				// The stream is closed so the HTML body can be read back from the temporary file.
				V2CLocalFileHandler.closeOutputStream(bosOutputStream);
				byte[] bytes = V2CLocalFileHandler.restoreBytesFromFile(vTempFile);

				// Fall back to the og:image meta tag of the returned page
				if (bytes != null && V2CLink.this.nResponseCode == 200 && imageViewURLReplace != null &&
				    imageViewURLReplace.nEntryType == 3 && V2CMiscUtil.isEqual(imageViewURLReplace.sRepalcedURL, "$&")) {
					String sHTML = new String(bytes);
					int iHeadStart = sHTML.indexOf("<head");
					int iHeadEnd = sHTML.indexOf("</head>", iHeadStart);
					if (iHeadStart >= 0 && iHeadEnd >= 0) {
						Matcher mPropertyOGImage = Pattern.compile("\\sproperty=[\"']og:image[\"']\\s").matcher("");
						// Searches only the head; each meta tag's text starts at the space after
						// meta, which the property pattern's leading whitespace needs.
						sHTML = sHTML.substring(iHeadStart + 6, iHeadEnd);
						int j = 0;
						for (int i; (i = sHTML.indexOf("<meta ", j)) >= 0 && (j = sHTML.indexOf('>', i)) > i; ) {
							String sMetaTag = sHTML.substring(i + 5, j);
							mPropertyOGImage.reset(sMetaTag);
							if (!mPropertyOGImage.find())
								continue;
							Matcher mContent = Pattern.compile("\\scontent=[\"'](http[^\"']++)[\"']").matcher(sMetaTag);
							if (!mContent.find())
								continue;
							URL urlOGImage = null;
							try {
								urlOGImage = new URL(mContent.group(1));
							}
							catch (MalformedURLException e) {
								V2CMiscUtil.printMalformedURLException(e);
							}
							if (urlOGImage != null) {
								// The first og:image meta tag with an http link is fetched into a
								// fresh temporary file, with the page URL as referer; the search
								// stops after that attempt.
								vTempFile.delete();
								BufferedOutputStream bos = V2CLocalFileHandler.getBufferedOutputStream(vTempFile);
								if (bos != null) {
									try {
										clearSHA1InfoBeforeImageLoad();
										bSuccess = V2CHttpUtil.getImageFile(urlOGImage, sURLEnc, sImageDLUserAgent, bos, V2CLink.this, vSHA1Value, requestProperties, bForce, bHintImageExt, 1);
										if (bSuccess || Thread.currentThread().isInterrupted())
											return;
									}
									finally {
										V2CLocalFileHandler.closeOutputStream(bos);
									}
								}
							}
							break;
						}
					}
				}

				String sSubContentType = V2CLink.this.sContentType;
				if (sSubContentType != null && sSubContentType.startsWith("text/html"))
					V2CLink.this.extractNoImageTitle(sURLBak, bytes);
			}
		}
	}

	/**
	 * One rule. find caches a matcher, and with bRentrant true it hands back a clone that owns the
	 * matcher from the successful match, leaving the shared entry to build a new one next time.
	 * The replace-based getters work only on an entry whose matcher has matched.
	 */
	static class ImageViewURLReplaceEntry implements Cloneable {
		final int nEntryType;
		final Pattern pOriginalURL;
		Matcher mOriginalURL;
		final String sRepalcedURL, sReferer, sReferer4, sExtract;

		ImageViewURLReplaceEntry(Pattern pOriginalURL, String sRepalcedURL, String sReferer, int nEntryType, String sReferer4, String sExtract) {
			this.pOriginalURL = pOriginalURL;
			this.sRepalcedURL = sRepalcedURL;
			this.sReferer = sReferer;
			this.nEntryType = nEntryType;
			this.sReferer4 = sReferer4;
			this.sExtract = sExtract;
		}

		Matcher matcher(String sURL) {
			return pOriginalURL.matcher(sURL);
		}

		/**
		 * Synchronized because the cached matcher is shared by every caller of a stored entry.
		 */
		synchronized ImageViewURLReplaceEntry find(String sURL, boolean bRentrant) {
			Matcher m = mOriginalURL;
			if (m != null)
				m.reset(sURL);
			else {
				m = pOriginalURL.matcher(sURL);
				mOriginalURL = m;
			}
			if (!m.find())
				return null;
			if (!bRentrant)
				return this;
			ImageViewURLReplaceEntry e;
			try {
				// The clone copies every field, including the matcher that just matched.
				e = (ImageViewURLReplaceEntry) clone();
			}
			catch (CloneNotSupportedException ex) {
				e = null;
			}
			mOriginalURL = null;
			return e;
		}

		/**
		 * Re-runs the stored match and expands the template with appendReplacement. No appendTail
		 * follows, so text after the match is dropped: pattern ^x(\d) on x5abc with template $1
		 * gives 5. An invalid template is printed, and whatever was appended is returned.
		 */
		private String replace(String sReplaceTemplate) {
			sReplaceTemplate = V2CMiscUtil.convertJaneRegExp(sReplaceTemplate);
			Matcher m = mOriginalURL;
			m.reset();
			m.find();
			StringBuffer sbNewURL = new StringBuffer();
			try {
				m.appendReplacement(sbNewURL, sReplaceTemplate);
			}
			catch (Exception ex) {
				ex.printStackTrace();
				System.out.println("Pattern: " + pOriginalURL);
				System.out.println("Replace: " + sReplaceTemplate);
			}
			return sbNewURL.toString();
		}

		String getNewURLString() {
			String sReplace = sRepalcedURL;
			return sReplace == null || sReplace.length() == 0 ? null : replace(sReplace);
		}

		String getReferrer() {
			String sReplace = sReferer;
			return sReplace == null || sReplace.length() == 0 ? null : replace(sReplace);
		}

		String getReferrer4() {
			String sReplace = sReferer4;
			return sReplace == null || sReplace.length() == 0 ? null : replace(sReplace);
		}

		String extract(String sHTML) {
			if (sHTML == null || sExtract == null)
				return null;
			Matcher m = Pattern.compile(replace(sExtract), Pattern.CASE_INSENSITIVE).matcher(sHTML);
			if (!m.find())
				return null;
			int nGroupCount = m.groupCount();
			if (nGroupCount < 1)
				return null;
			String sReplace = sRepalcedURL;
			int i = 0;
			for ( ; (i = sReplace.indexOf("$EXTRACT", i)) >= 0; ) {
				int n = 8;
				int nGroup = 1;
				if (sReplace.length() > i + 8) {
					char c = sReplace.charAt(i + 8);
					if (c >= '1' && c <= '9') {
						nGroup = c - '0';
						n++;
					}
				}
				String sEsc;
				if (nGroup <= nGroupCount && (sEsc = m.group(nGroup)) != null) {
					sEsc = V2CMiscUtil.replaceAll(sEsc, "$", "\\$");
					sReplace = sReplace.substring(0, i) + sEsc + sReplace.substring(i + n);
					// Skips past the inserted text so a $EXTRACT inside the extracted value is not
					// replaced again.
					i += sEsc.length();
				}
				else
					sReplace = sReplace.substring(0, i) + sReplace.substring(i + n);
			}
			return V2CMiscUtil.replaceAll(replace(sReplace), "&amp;", "&");
		}
	}
}
