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

public class V2CLink implements Comparable {
  private static final boolean bDebugURLRepace = false;

  private static final int THUMBNAIL_STATIC = 1;
  private static final int THUMBNAIL_ANIMATED = 2;

  private static final int DOWNLOAD_CLICK = 0;
  private static final int DOWNLOAD_SELTEXT = 2;
  private static final int DOWNLOAD_AUTO = 3;


  class ThumbnailPanel extends JPanel{
    final V2CImageSet vThumbnailImage;

    ThumbnailPanel(V2CImageSet vIS){ vThumbnailImage = vIS; }
    public void paintComponent(Graphics g){
      g.clearRect(0,0,getWidth(),getHeight());
      final V2CImageSet vIS = vThumbnailImage;
      // Centres the image; with an odd leftover the integer division puts the extra pixel on the
      // right or bottom.
      final int x = (getWidth() - vIS.getWidth()) / 2;
      final int y = (getHeight() - vIS.getHeight()) / 2;
      vIS.draw((Graphics2D)g,x,y);
    }
    public Dimension getPreferredSize(){
      // Adds 20 pixels to each dimension, leaving a 10-pixel margin on every side of the
      // thumbnail.
      return new Dimension(vThumbnailImage.getWidth()+20,vThumbnailImage.getHeight()+20);
    }
    void imageThumbnailUpdated(V2CImageSet vIS){
      // Compares by identity, so only an update to this panel's own image set triggers a repaint.
      if(vIS == vThumbnailImage) repaint();
    }
  }

  static class ClassStateSaver extends V2CClassStateSaver {
    ClassStateSaver(){ super(600); }
    public void doSaveState(){ V2CLink.saveTempState(); }
    /**
     * The no-argument form always passes false.
     */
    void requestSave(){ requestSave(false); }
  }


  static final int AUTOSAVE_IMAGESAVEDIR = 'S';
  static final int AUTOSAVE_THREADTITLE = 'T';
  /**
   * Hard link is 0 while the other methods are letters, so an unset method byte means hard link.
   */
  static final int AUTOSAVE_HARDLINK = 0;
  static final int AUTOSAVE_COPY = 'c';
  static final int AUTOSAVE_HARDLINKORCOPY = 'h';

  static final String PROPKEY_REFTHREAD = "RefThread";
  static final String PROPKEY_REFINDEX = "RefIndex";

  private static final String sLinkFile = "linkhist.txt";
  private static final String sTempLinkFile = "tmplink.txt";

  private static final String sLastImageSaveDirKey = "ImageSaveDir";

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

  private static final SimpleDateFormat dfDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");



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
  * Parallel to nlResponseCodes: the message at index i belongs to the code at index i, so both
  * arrays must be edited together and keep the same length.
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
  * Internal codes 1 to 13 sit below every HTTP status, so they never clash with a real server
  * response.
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
   * Indexed by the IMAGEEXT_ constants and sized NUMIMAGEEXT; IMAGE_NOCACHE and IMAGEEXT_NONE map
   * to null, and IMAGE_NOINFO (-1) is not a valid index.
   */
  static final String[] slImageExt={null, null, ".gif", ".jpg", ".png", ".tiff", ".bmp", ".webp"};


  private static final HashMap hmLinks = new HashMap();
  private static final HashMap hmNewCache = new HashMap();
  private static final HashMap hmDownloadThread = new HashMap();
  private static final HashMap hmDeletedSHA1Info = new HashMap();
  private static final HashMap vNoImageTitles = new HashMap();
  private static V2CLink[] vllSHA1Info;
  private static int nSHA1Info;
  private static int[] ilLowestUnusedCacheNumber={1};

  private static final ArrayList alImageLinksToLoad=new ArrayList();
  private static final ArrayList alImageLoadThreads=new ArrayList();
  private static final int IMGDSP_NOTCHECKED = 0;
  private static final int IMGDSP_NOTDISPLAYABLE = 1;
  private static final int IMGDSP_DISPLAYABLE = 2;

  private static final char NOTERROR_TIMEOUT='T';
  private static final char NOTERROR_503='t';

  static final String[] slDisplayableImageTypes;
  static final Pattern[] plDisplayableImageTypes;
  static {
    String[] sl = V2CMiscUtil.getReaderMIMETypes();
    int nLen = sl.length;
    String sPJpeg = "image/pjpeg";
    boolean bPJpegFound = false;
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
    // The list handed over already includes image/pjpeg.
    V2CMiscUtil.setImageTypes(slDisplayableImageTypes);

    Pattern[] plDIT = new Pattern[nLen];
    plDisplayableImageTypes = plDIT;

    for(int i=0;i<nLen;i++)
        plDIT[i] = Pattern.compile(sl[i]+"(?:[ ;]|$)",Pattern.CASE_INSENSITIVE);
  }

  static ImageViewURLReplaceEntry[] elImageViewURLReplace;

  static boolean bMosaicNewImage;
  static boolean bProtect2chBeIcon;
  static boolean bDLImageByMouseOver;
  static boolean bClickToCloseImagePopupFromLink;

  static boolean bSaveImagesToSameFolder;
  static boolean bUseAWTFileDialog;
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
  static final int VIEWER_DEFAULT_ICON_WIDTH = 34, VIEWER_DEFAULT_ICON_HEIGHT = 28;
  static int nViewerIconWidth;
  static int nViewerIconHeight;
  static int nViewerImageSize;
  static int nNextImageInitialSize;
  static boolean bNETimeOut;
  static boolean bNE503;

  static final long ltDay = 24L*60L*60L*1000L;

  static long ltAutoDownoadImageTime;
  static int nMaxAutoDLImageNum;
  private static int nLastChangeTime;
  static boolean bAutoDLPaused;

  static V2CImageSet visError;
  static V2CImageSet visWarning;

  private static boolean bExpirationRestored;
  private static boolean bExpireFromDLTime;
  private static int nImageExpiration=-1;
  private static int nDisabledExpiration=-1;
  private static int nNGFileExpiration=-1;
  private static int nNGFileItemExpiration=-1;
  private static int nOtherExpiration=-1;

  static int nMaxDLImageFileSize;
  static int nMaxLoadImageSize;
  static int nMaxLoadImageArea;


  private static boolean bStateSaved;
  private static boolean bFinalStateSaved;
  private static final ClassStateSaver classStateSaver = new ClassStateSaver();

  private static final int nAvailableProcessors;
  private static int iImageLoadMonitor;
  private static final Object[] olImageLoadMonitor;
  private static int iCreateThumbnailMonitor;
  private static final Object[] olCreateThumbnailMonitor;

  static {
    int nAP = Runtime.getRuntime().availableProcessors();
    // Keeps at least one monitor, so the monitor arrays are never empty.
    if(nAP <= 0) nAP = 1;
    nAvailableProcessors = nAP;

    Object[] oLoadMonitors = new Object[nAP];
    Object[] oThumbnailCreationMonitors = new Object[nAP];
    for(int i=0;i<nAP;i++){
        // Each empty byte array serves only as a distinct lock object.
        oLoadMonitors[i] = new byte[0];
        oThumbnailCreationMonitors[i] = new byte[0];
    }
    olImageLoadMonitor = oLoadMonitors;
    olCreateThumbnailMonitor = oThumbnailCreationMonitors;

    V2CProperty conf = V2CApp.getUserProperty();
    bCreateThumbnail = conf.getBoolean(sCreateThumbnailKey,true);
    bReleaseThumbnail = conf.getBoolean(sReleaseThumbnailKey,true);
    // The Used flags are only ever set here, never cleared, so they stay true once either setting
    // is on at startup.
    if(bCreateThumbnail) bThumbnailUsed = true;
    if(bReleaseThumbnail) bReleaseThumbnailUsed = true;
    nThumbnailWidth = conf.getInt(sThumbnailWidthKey, 80);
    nThumbnailHeight = conf.getInt(sThumbnailHeightKey, 60);

    {
        // On the first run the image settings are seeded with "d", the flag read into
        // bAutoDisplayCachedThumbnail below.
        if(V2CApp.isFirstTime())
            conf.put(sImageConfKey, "d");
        int nInitialSize = 0;
        V2CPackedPropValue ppv = conf.getPackedValue(sImageConfKey);
        if(ppv != null){
            String sUA = ppv.getString('U');
            // Keeps only printable ASCII from space to tilde, so control characters and non-ASCII
            // text never reach the User-Agent header.
            if(sUA != null) sImageDLUserAgent = sUA.replaceAll("[^ -~]","");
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

            byte bSave = (byte) ppv.getChar('h');
            File vDir = null;
            // Saving by thread title needs a directory that resolves to an absolute path;
            // otherwise automatic saving is turned off.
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
            // Only a nonzero mode is stored, so a disabled or unusable setting leaves the existing
            // statics untouched.
            if(bSave != 0){
                bAutoSaveImage = bSave;
                vAutoSaveImageDir = vDir;
            }

            byte bMethod = (byte) ppv.getChar('D');
            // Any unknown method character falls back to hard link.
            if(!(bMethod == AUTOSAVE_HARDLINK || bMethod == AUTOSAVE_COPY || bMethod == AUTOSAVE_HARDLINKORCOPY))
                bMethod = AUTOSAVE_HARDLINK;
            nAutoSaveMethod = bMethod;
        }else
            nImageDLThreadNum = 5;
        nNextImageInitialSize = nInitialSize;
    }

    int nVW = 0;
    int nVH = 0;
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

        nVW = ppv.getIntInRangeIfExists('W',10,50);
        nVH = ppv.getIntInRangeIfExists('H',10,50);

        nVISize = V2CImageUtil.charToSize(ppv.getString('S'), 2);

        String sNEExp = ppv.getString('E');
        if(sNEExp != null){
            bNETimeOut = sNEExp.indexOf(NOTERROR_TIMEOUT) >= 0;
            bNE503 = sNEExp.indexOf(NOTERROR_503) >= 0;
        }
    }

    // A stored size of 0, or no stored viewer settings at all, selects the default 34 x 28 icon.
    nViewerIconWidth = nVW > 0 ? nVW : VIEWER_DEFAULT_ICON_WIDTH;
    nViewerIconHeight = nVH > 0 ? nVH : VIEWER_DEFAULT_ICON_HEIGHT;
    nViewerImageSize = nVISize;

    {
        // The stored value is in days; multiplying by the long ltDay keeps the arithmetic in long,
        // e.g. 7 days gives 604,800,000 ms.
        ltAutoDownoadImageTime = conf.getInt(sAutoDownoadImageKey)*ltDay;
        nMaxAutoDLImageNum = conf.getInt(sMaxAutoDLImageNumKey);
        nLastChangeTime = V2CApp.getCurrentIntTime();
    }

    {
        // The default expiration string is written only on the first run; the expiration fields
        // stay -1 until restoreExpiration runs.
        if(V2CApp.isFirstTime())
            conf.put(sExpirationKey,"90,I:90,D:90,!:1");
    }

  }




  String sURL;

  URL uURL;
  String sResponseMessage;
  String sContentType;
  String sContentEncoding;
  volatile boolean bChecking;
  volatile boolean bImageLoading;
  long lTime;
  long lExpiration;

  short nResponseCode;
  /**
   * -1 equals IMAGE_NOINFO, meaning no image information yet.
   */
  volatile byte nImageExt = -1;

  /**
   * Starts at 0, the value of IMGDSP_NOTCHECKED.
   */
  volatile byte iImageDisplayable;
  volatile Reference refImageSet;
  volatile V2CImageSet visThumbnail;
  int nContentLength;

  long lLastModified;
  long lAccessTime;
  long lDate;

  private String sLocation;
  Reference refThumbnailKey;
  int iImgSHA1H;
  long lImgSHA1M;
  long lImgSHA1L;

  boolean bProtectCache;
  boolean bMosaic;
  boolean bNewImage;

  private static final int IVURLREntry_NORMAL=0;
  private static final int IVURLREntry_COOKIE=1;
  private static final int IVURLREntry_EXTRACT=2;
  private static final int IVURLREntry_VIEWER=3;

  static final String[] slSaveFields={
    "URL","CHECKTIME","ACCESSTIME","RESPONSECODE","CONTENTTYPE","CONTENTLENGTH",
    "EXPIRATION","DATE","LASTMODIFIED","LOCATION","IMAGECACHE"
  };


  private static final byte[] oSaveLinkMonitor=new byte[0];
  private static final HashSet hsChangedLinks = new HashSet();
  private static final HashMap hmAutoSaveImages = new HashMap();
  private static final HashMap hmImageSaveLockObjects = new HashMap();


  static DecimalFormat dfContentLength;

  static void checkImageFolder(){
    V2CImageCacheChecker.checkImageFolder(hmLinks, vllSHA1Info, nSHA1Info);
  }

  static V2CLinkAndImageSP createLinkAndImageSP(){
    return new V2CLinkAndImageSP(V2CAbstractImagePanel.nSmallMaxWidth, V2CAbstractImagePanel.nSmallMaxHeight,
        V2CAbstractImagePanel.nMaxWidth, V2CAbstractImagePanel.nMaxHeight);
  }

  static void showGeneralSettingPanel(){
    // Must run first so the panel receives the restored expiration values instead of the initial
    // -1.
    restoreExpiration();
    V2CLinkOtherSP los = new V2CLinkOtherSP(
        new V2CLinkExpirationSP(bExpireFromDLTime, nImageExpiration, nDisabledExpiration,
            nNGFileExpiration, nNGFileItemExpiration, nOtherExpiration));

    new V2CLinkSP(V2CLink.createLinkAndImageSP(), los).showDialog();
  }



  /**
   * Returns null when there is no image cache; the lookup holds the hmNewCache lock because that
   * map is shared.
   */
  private V2CThreadAndRes getNewCacheThreadAndRes(){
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
    // The stored reference is used only when no new-cache entry exists.
    if(tar == null && (prop = getImageProperty()) != null){
        String sRefThread = prop.get(PROPKEY_REFTHREAD);
        if(sRefThread != null){
            int index = sRefThread.lastIndexOf('/');
            // Needs a '/' after the first character; "a/b/123" splits into "a/b/" (slash kept) and
            // "123".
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

    if(tar != null) tar.open();
  }


}
