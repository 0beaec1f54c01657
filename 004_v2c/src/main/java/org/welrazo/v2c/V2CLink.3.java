package org.welrazo.v2c;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Holds static link and image settings. The setters update the fields and write changed values to
 * the user properties.
 */
public class V2CLink implements Comparable {
    private static final HashMap hmLinks = new HashMap();
    private static V2CLink[] vllSHA1Info;
    private static int nSHA1Info;
    static ImageViewURLReplaceEntry[] elImageViewURLReplace;
    static boolean bMosaicNewImage;
    static boolean bProtect2chBeIcon;
    static boolean bSaveImagesToSameFolder;
    static boolean bUseAWTFileDialog;
    static String sImageDLUserAgent;
    static int nImageDLThreadNum;
    static boolean bCreateThumbnail;
    static boolean bThumbnailUsed;
    static boolean bReleaseThumbnail;
    static boolean bReleaseThumbnailUsed;
    static boolean bAutoDisplayCachedThumbnail;
    static int nThumbnailWidth;
    static int nThumbnailHeight;
    static boolean bStopRedrawThumbnail;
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
    static int nViewerIconWidth;
    static int nViewerIconHeight;
    static int nViewerImageSize;
    static int nNextImageInitialSize;
    static boolean bNETimeOut;
    static boolean bNE503;
    static long ltAutoDownoadImageTime;
    static int nMaxAutoDLImageNum;
    static int nMaxDLImageFileSize;
    static int nMaxLoadImageSize;
    static int nMaxLoadImageArea;

    /**
     * Asked to save after links' 2ch Be icon protection flags change.
     */
    private final static ClassStateSaver classStateSaver = new ClassStateSaver();

/*
* ImageViewURLReplace.dat の各行はタブ区切りで2～5列
* 0: URL正規表現パターン
* 1: URL置換文字列
* 2: 3番目の引数に渡す文字列
* 3: 種別 ($COOKIE, $EXTRACT, $VIEWER。"=" の後にURLを指定可能)
* 4: 取り出し用正規表現パターン
*/
    static synchronized ImageViewURLReplaceEntry[] loadImageViewURLReplaceDat() {
        // Returns the cached table. The whole table is built once under the class lock and reused,
        // even when the file was missing. It is rebuilt only after elImageViewURLReplace is set
        // back to null.
        ImageViewURLReplaceEntry[] vURL = elImageViewURLReplace;
        if (vURL!=null) return vURL;
        
        ArrayList entries = new ArrayList();
        // 種別 0:URL作成 1:$COOKIE 2:$EXTRACT 3:$VIEWER
        int nKind = 0;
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
                // Finds an unescaped "$" followed by a digit, i.e. a group reference such as "$1".
                // One matcher is reset for each line instead of being rebuilt.
                matcher = Pattern.compile("(?<!\\\\)\\$\\d").matcher("");
                
                String line;
                while ((line = br.readLine())!=null) {
                    // Lines shorter than 3 characters cannot hold a pattern, a tab and a
                    // replacement. Skipping them also makes charAt(1) below safe.
                    if (line.length()<3) continue;

                    // コメント行 (';', '\'', "//") は飛ばす
                    char ch;
                    // && binds tighter than ||, so a line is a comment when it starts with ';',
                    // with '\'', or with "//". A single leading '/' is not a comment. The length
                    // check above keeps charAt(1) in range.
                    if ((ch = line.charAt(0))==';' || ch=='\'' || ch=='/'
                            && line.charAt(1)=='/') continue;

                    String[] sa = V2CMiscUtil.split(line, '\t', false);
                    // Lines with fewer than 2 or more than 5 tab-separated columns are skipped
                    // silently.
                    if (sa==null || sa.length<2 || sa.length>5) continue;
                    
                    try {
                        // "[^[" を "[^\\[" に置換
                        String sURLPattern = V2CMiscUtil.replaceAll(sa[0], "[^[", "[^\\[");
                        // Matching is case-insensitive. A line whose pattern does not compile is
                        // skipped, not reported.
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
                    // nKind is declared outside the loop, so it must be reset here. Otherwise a
                    // previous line's kind would leak into this one.
                    nKind = 0;
                    
                    if (sa.length>=4) {
                        sSource = sa[3];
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
                            // An $EXTRACT line whose extract pattern refers to a group ("$1") is
                            // dropped unless the URL pattern has both '(' and ')'. Only their
                            // presence is checked, not whether they form a capturing group.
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
                                if (len!=sSource.length()) {
                                    if (sSource.charAt(len)!='=') continue;
                                    sURLPat = sSource.substring(len+1);
                                }
                            }
                        }
                    }
                    
                    entries.add(new ImageViewURLReplaceEntry(pattern, sURLReplace,
                        sURLExtractReplace, nKind, sURLPat, sURLExtractPattern));
                }
            } catch(IOException e) {}
        }
        
        // Built-in entries come after the user file's entries. Lookup returns the first match, so
        // a user line for the same URL wins.
        try {
        	String[] sAlias = { "^http://yfrog\\.com/\\w+$", "^http://p\\.twipple\\.jp/\\p{Alnum}+$",
        	    "^http://photozou\\.jp/photo/show/\\d+/\\d+$", "^http://www\\.eyeem\\.com/p/\\d+$" }; 

            // Alias patterns are handed to addOGIMAGEEntry from the last element to the first.
            for (int n=sAlias.length-1; n>=0; n--) {
        	    String s = sAlias[n];
        	    addOGIMAGEEntry(s, entries);
            }
            
            // Built-in entries are all kind 2 ($EXTRACT). Group 1 of the extract pattern yields
            // the image URL, and "$1" inside it refers to the URL pattern's own group.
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
        
        return elImageViewURLReplace = vURL;
    }
    
    /**
     * Returns the first non-null find() result in table order, or null when no entry matches.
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
        // The field changes only when setBooleanUserProperty returns true. bThumbnailUsed is set
        // once thumbnails are enabled and is never cleared here.
        if (V2CApp.setBooleanUserProperty("Link.CreateThumbnail", bCreateThumbnail, bValue, true)) {
            if (!(bCreateThumbnail = bValue)) return;
            bThumbnailUsed = true;
        }
    }

    static void setReleaseThumbnail(final boolean bValue) {
        // Enabling re-checks thumbnail keys on all thread panels. Disabling does not, and
        // bReleaseThumbnailUsed stays set.
        if (V2CApp.setBooleanUserProperty("Link.ReleaseThumbnail", bReleaseThumbnail, bValue, true)) {
            if (!(bReleaseThumbnail = bValue)) return;
            bReleaseThumbnailUsed = true;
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
        // Milliseconds to whole days, truncated. For example, 259200000 ms / 86400000 = 3.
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
        
        // A non-positive width or height rejects the whole call, including the auto-download
        // settings.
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
        
        // The long literal forces 64-bit multiplication, so a large day count cannot overflow int.
        // Zero days removes the property instead of storing 0.
        long ltInterval = nImgAutoDLDay*(24*60*60*1000L);
        if (ltInterval!=ltAutoDownoadImageTime) {
            if ((ltAutoDownoadImageTime = ltInterval)!=0L) {
                userProp.putInt("Link.AutoDownoadImage", nImgAutoDLDay);
            } else {
                userProp.remove("Link.AutoDownoadImage");
            }
        }
        
        // Negative counts are treated as 0, and 0 is persisted by removing the key.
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
        
        // Nothing is written when every argument equals the current value.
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
        // Icon sizes are clamped to 10..50. An out-of-range argument therefore never equals the
        // stored field, and a repeat call rewrites the settings.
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
        // A size of 2 is stored as null rather than as a string.
        ppv.setString('S', nViewerImageSize!=2 ? V2CImageUtil
            .sizeToString(nViewerImageSize) : null);
        // 'E' packs the two hold flags: 'T' for time-out, 't' for 503. When neither is set, it is
        // cleared.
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
            // Removes every character outside printable ASCII (space through '~'), such as tabs or
            // non-ASCII text. The result may be an empty string.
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
        
        // saveImageConf runs once, only if one of the fields above changed. The two thumbnail
        // setters persist their own properties.
        if (bSucceeded) saveImageConf();
        
        setCreateThumbnail(bNewCreateThumbnail);
        setReleaseThumbnail(bNewReleaseActiveSubwindowThumbnail);
        
        // Changed links are collected while holding hmLinks, and only the first nSHA1Info entries
        // of vllSHA1Info are valid. The cache callbacks run after the lock is released, and one
        // state save covers all of them.
        if (bProportChanged) {
            ArrayList lstChanged = new ArrayList();
            synchronized (hmLinks) {
                int nLinks = nSHA1Info;
                V2CLink[] aLink = vllSHA1Info;
                for (int i=0; i<nLinks; i++) {
                    V2CLink link = aLink[i];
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
}
