/*
 * Manages the V2C data folder on disk and the file I/O around it. A static initializer checks the
 * path separator. checkV2CDir(String) then picks the data folder, and initLocalFileHandler derives
 * every folder field from it, so those two calls must come before any path getter. Single-instance
 * protection pairs a lock file, held with an exclusive FileChannel lock, with a shareinf.txt
 * marker; createLockFile, askDeleteLockFile and deleteLockFile share the lock status, channel and
 * lock fields. Around that it keeps dated zip backups of settings, maps URLs and hashes to cache
 * paths, loads icons from folders or class-path resources, stores thumbnails in its own format,
 * and wraps stream helpers that return null or false instead of throwing.
 */
package org.welrazo.v2c;

import java.awt.Font;
import java.awt.Point;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.WritableRaster;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

//
//Local File Handler
//
public class V2CLocalFileHandler {
  final static char cBOM = '\uFEFF';

  /**
   * Name of the one-line file, in the launcher jar's folder, that getV2CDirTxt reads.
   */
  private static final String sV2CDirFName = "v2cdir.txt";

  /**
   * Marker file in the data folder. Only its presence matters: setBrushMetalLook creates or
   * deletes it, and isBrushMetalLook tests for it.
   */
  private static final String sBrushMetalLookFile = "BrushMetalLook";

  /**
   * Charset used by readers, writers and restoreFromFile when none is given. Configuration files
   * use UTF-8 instead.
   */
  final static String sDefCharset = "MS932";
  private static final String sConfigCharSet = "UTF-8";
  /**
   * Zero-padded counters for numbered cache file names. With dfFNum, index 7 formats as 00007.
   */
  static DecimalFormat dfFNum = new DecimalFormat("00000");
  static DecimalFormat dfFNum2 = new DecimalFormat("000000");

  /**
   * Set once by the static initializer from the file.separator property. bNeedsFSReplace is true
   * when the separator is not '/', which means URL paths must have their slashes rewritten.
   */
  final static String sFileSeparator;
  final static boolean bNeedsFSReplace;
  final static String sLogDir = "log";

  /**
   * Default data folder, cached on the first getDefaultV2CDir call.
   */
  static File v2cDefDir;
  /**
   * Active data folder chosen by checkV2CDir(String). initLocalFileHandler resolves every File
   * field below against it.
   */
  static File v2cDir;
  static File fLock;
  /**
   * Records whether the lock file was already present when createLockFile began, before any retry
   * or deletion.
   */
  static boolean bLockFileAlreadyExists;
  static File fShareInf;
  static File fV2CLogFile;
  static File fBBSDir;
  static File fRSSDir;
  static File fWebSearchDir;
  static File fScriptTLDir;
  static File fLogDir;
  static File fResStyleDir;
  static File fImageDir;
  static File fThumbnailCacheDir;
  static File fImagePropDir;
  static File fTmpImageDir;
  static File fTmpDir;
  static File fExpImageDir;
  static File fListDir;
  /**
   * Log stream installed by redirectOutput, kept so that closeSystemOut can close it.
   */
  static PrintStream vOutStream;

  /**
   * Key written as Locked=true to shareinf.txt while this process holds the lock-file lock.
   * askDeleteLockFile reads it back to tell a crashed run from a live one.
   */
  static final String sFileLockedKey = "Locked";
  static final String sNashi = "\uff08\u306a\u3057\uff09";

  /**
   * Runs at class load. The program exits unless the separator is exactly one character, because
   * the path rewriting here swaps single characters. bUsePNGResource is decided here so that the
   * field can stay final.
   */
  static
  {
    String str = System.getProperty("file.separator");
    sFileSeparator = str;
    if (str == null || str.length() != 1)
    {
      System.out.println("Sorry, currently not supporting multi character file separator.");
      V2CApp.immediateExit(1);
    }
    bNeedsFSReplace = sFileSeparator.charAt(0) != '/';

    // && binds tighter than ||. PNG resources are therefore used under Java Web Start on Java 1.6
    // or later or on Mac OS X 10.5, and on Mac OS X 10.2 whatever the launch mode.
    bUsePNGResource = V2CApp.isJavaWebStart() &&
        (V2CApp.javaVersionEqualOrGreaterThan(1,6)
               || V2CApp.isMacintosh() && System.getProperty("os.version").startsWith("10.5"))
           || V2CApp.isMacintosh() && System.getProperty("os.version").startsWith("10.2");
  }

  /**
   * Derives every folder and file field from v2cDir, so checkV2CDir(String) must have chosen
   * v2cDir first. The no-argument checkV2CDir call creates the folder, or exits when the path is a
   * plain file.
   */
  public static void initLocalFileHandler()
  {
    checkV2CDir();

    fV2CLogFile = new File(v2cDir, "v2clog.txt");
    fBBSDir = new File(v2cDir, "BBS");
    fRSSDir = new File(v2cDir, "RSS");
    fWebSearchDir = new File(v2cDir, "websrch");
    fScriptTLDir = new File(v2cDir, "tlbscr");
    fLogDir = new File(v2cDir, sLogDir);
    fResStyleDir = new File(v2cDir, "style");
    fImageDir = new File(v2cDir, "image");
    fThumbnailCacheDir = new File(fImageDir, "thumbs");
    fImagePropDir = new File(fImageDir, "props");

    fTmpDir = new File(v2cDir, "tmp");
    fTmpImageDir = new File(fTmpDir, "download");
    fExpImageDir = new File(fTmpDir, "img");

    fLock = new File(v2cDir, "lockfile");
    fShareInf = new File(v2cDir, "shareinf.txt");

    fListDir = new File(v2cDir, "list");
  }

  static File getLockFile()
  {
    return fLock;
  }

  static File getShareInfFile()
  {
    return fShareInf;
  }

  /**
   * Builds a 1-point Dialog font and asks whether it can draw one fixed test character. The answer
   * picks between the escaped-text messages and the English ones.
   */
  static boolean canDisplayJapanese()
  {
    Font f = new Font("Dialog", Font.PLAIN, 1);
    return f.canDisplay('\u4e9c');
  }

  static boolean isLockFileAlreadyExists()
  {
    return bLockFileAlreadyExists;
  }

  /**
   * Claims the single-instance lock. It makes up to ten attempts to create the lock file
   * atomically. When the file already exists, askDeleteLockFile decides whether to remove it, and
   * in CUI mode a refusal returns false. Once the file exists, any stale shareinf.txt is removed,
   * both files are set to be deleted on exit, and an exclusive lock is taken. LOCK_FAILED ends the
   * program, LOCK_SUCCESS writes Locked=true to shareinf.txt, and LOCK_ERROR carries on without
   * that marker.
   */
  static boolean createLockFile(boolean bCUI, V2CProperty prop)
  {
    File fl = fLock;
    // Sampled before any creation attempt, so a fresh start can later be told apart from one that
    // met a leftover lock file.
    bLockFileAlreadyExists = fl.exists();
    for (int i = 9; i >= 0; --i)
    {
      boolean bC = false;
      try
      {
        // createNewFile is atomic and returns false when the file exists, so two starting
        // instances cannot both succeed here.
        bC = fl.createNewFile();
      }
      catch (IOException ie) {}
      if (bC)
        break;
      // With attempts left and the file still present, control falls through to the delete prompt.
      // On the last attempt, or when creation failed although no file exists, there is nothing to
      // ask about, so the program exits.
      if (i > 0 && fl.exists());
      else
      {
        V2CApp.errorExit(canDisplayJapanese()
           ? V2CJStr.getCantCreateLockFileMessage(fl)
           : "Couldn't create lockfile:\n\n" + fl);
      }
      // In GUI mode askDeleteLockFile either exits or deletes the file and returns true, so only
      // CUI mode can leave here with false. After a true return the next pass can create the file.
      if (!askDeleteLockFile(bCUI, prop) && bCUI)
        return false;
    }

    // A leftover shareinf.txt would carry a stale Locked flag, so it must be removed before this
    // process writes its own.
    File f = fShareInf;
    if (f.exists() && !f.delete())
    {
      V2CApp.errorExit(canDisplayJapanese()
         ? f + "\n\n" + "\u3092\u524A\u9664\u3067\u304D\u307E\u305B\u3093\u3067\u3057\u305F\u3002"
         : "Couldn't delete " + f);
    }
    fl.deleteOnExit();
    // The lock covers the whole file. Its channel stays open in fchLockFile, so the lock lasts
    // until deleteLockFile runs or the process ends.
    int statusLock = lockFile(false);
    if (statusLock == LOCK_FAILED)
    {
      V2CApp.errorExit(canDisplayJapanese()
         ? fl + "\n\n" + "\u3092\u30ED\u30C3\u30AF\u3067\u304D\u307E\u305B\u3093\u3067\u3057\u305F\u3002"
         : "Couldn't lock " + fl);
    }

    // Only a lock that is actually held is advertised. On LOCK_ERROR no marker is written, so a
    // later start cannot use the lock test to detect this run.
    if (statusLock == LOCK_SUCCESS)
      emptyShareInfFile();

    fShareInf.deleteOnExit();
    return true;
  } // createLockFile()

  /**
   * Used when a request to the running instance failed. It shows a modal dialog with two buttons,
   * where Exit is the default. Any answer other than the first button (index 0, equal to
   * YES_OPTION) ends the program. Continue force-deletes the lock files and reruns createLockFile
   * with CUI off and no properties. The file is then normally absent, so the first attempt
   * succeeds.
   */
  static boolean createLockFile2(String sFLMsg)
  {
    File fl = fLock;
    String sMsg, sMsgTitle;
    sMsgTitle = "V2C \u591A\u91CD\u8D77\u52D5\u8B66\u544A";
    Object[] options = { "\u7D9A\u884C (Continue)",
                         "    \u7D42\u4E86 (Exit)    " };
    V2CHTMLPane htmlPane;

    StringBuffer sb = new StringBuffer();
    sb.append("<html><body>");
    sb.append("\u30A8\u30E9\u30FC\uFF1A ").append(sFLMsg).append("<br>");
    sb.append("<br>\u5B9F\u884C\u4E2D\u306EV2C\u3078\u306E\u8981\u6C42\u9001\u51FA\u306B");
    sb.append("\u5931\u6557\u3057\u307E\u3057\u305F\u3002");
    sb.append("<br>\u4E8C\u91CD\u8D77\u52D5\u3067\u306A\u3044\u3053\u3068\u304C\u78BA\u5B9F");
    sb.append("\u306A\u5834\u5408\u306F\u300C\u7D9A\u884C(Continue)\u300D\u3092\u30AF\u30EA");
    sb.append("\u30C3\u30AF\u3057\u3066\u304F\u3060\u3055\u3044\u3002<br>");
    sb.append("<br>\u3000<code><font size=\"+1\">").append(fl).append("</font></code><br>");
    sb.append("<br>\u3092\u524A\u9664\u3057\u3066\u73FE\u5728\u306E");
    sb.append("\u30D7\u30ED\u30BB\u30B9\u3067\u8D77\u52D5\u3057\u307E\u3059\u3002</body></html>");
    sMsg = sb.toString();

    htmlPane = new V2CHTMLPane(sMsg);
    htmlPane.setAntiAliasing(true);
    int whichOption = JOptionPane.showOptionDialog(null, // parent
                  htmlPane,
                  sMsgTitle,
                  JOptionPane.DEFAULT_OPTION,
                  JOptionPane.WARNING_MESSAGE,
                  null,     // icon
                  options, // button title
                  options[ 1 ]); // default button title
    if (whichOption != JOptionPane.YES_OPTION)
      V2CApp.immediateExit(0);

    deleteLockFile(true);
    return createLockFile(false, null);
  } // createLockFile2()

  /**
   * Leaves shareinf.txt holding only the Locked line, or deletes it when no lock is held.
   */
  static void emptyShareInfFile()
  {
    addToShareInfFile(null);
  }

  /**
   * Overwrites shareinf.txt with Locked=true (written only while the lock is held), followed by
   * sOtherInf. When both are absent the file is deleted rather than left empty. It is written in
   * the default charset through getBufferedWriter, and write errors are printed, not returned.
   */
  static void addToShareInfFile(String sOtherInf)
  {
    StringBuffer sb = new StringBuffer();
    if (nFileLockStatus == LOCK_SUCCESS)
    {
      sb.append(sFileLockedKey);
      sb.append("=true\n");
    }
    if (sOtherInf != null)
      sb.append(sOtherInf);
    File f = fShareInf;
    if (sb.length() > 0)
    {
      BufferedWriter bw = getBufferedWriter(f);
      if (bw != null)
      {
        try
        {
          bw.write(sb.toString());
        }
        catch (IOException ie) { ie.printStackTrace(); }
        finally
        {
          try
          {
            bw.close();
          }
          catch (IOException ie) { ie.printStackTrace(); }
        }
      }
    } // if (sb.length() > 0)
    else
      f.delete();
  } // addToShareInfFile()

  /**
   * Closing the channel releases the FileLock taken in lockFile, and the files are deleted only
   * after that. With bMustBeDeleted, a lock file that survives the delete ends the program.
   */
  static void deleteLockFile(boolean bMustBeDeleted)
  {
    if (fchLockFile != null)
    {
      try
      {
        fchLockFile.close();
      }
      catch (IOException ie)
      {
        System.out.println(ie.getMessage());
      }
      fchLockFile = null;
    }
    flFileLock = null;
    fLock.delete();
    fShareInf.delete();
    if (bMustBeDeleted)
    {
      if (fLock.exists())
        V2CApp.errorExit(V2CJStr.getCantDeleteLockFileMessage(fLock));
    }
  } // deleteLockFile()

  /**
   * Outcome codes of lockFile, kept in nFileLockStatus. LOCK_SUCCESS is the only value that lets
   * addToShareInfFile write the Locked marker.
   */
  static final int LOCK_FAILED = 0,
                   LOCK_ERROR = 1,
               LOCK_NOTSUPPORTED = 2,
                   LOCK_SUCCESS = 3;

  /**
   * Result of the last lockFile call. The channel must stay referenced and open for the lock to
   * remain held.
   */
  static int nFileLockStatus;
  static FileLock flFileLock;
  static FileChannel fchLockFile;

  /**
   * Opens the lock file and tries, without blocking, to lock its whole range. A shared lock needs
   * a readable channel and an exclusive one a writable channel, hence the two open modes. tryLock
   * returns null when another process holds a conflicting lock, which maps to LOCK_FAILED. Any
   * exception gives LOCK_ERROR and closes what was opened. The three shared fields are overwritten
   * with this call's results even on failure.
   */
  static int lockFile(boolean bShared)
  {
    RandomAccessFile raf = null;
    FileChannel fc = null;
    FileLock fl = null;
    int status = LOCK_SUCCESS;
    try
    {
      raf = new RandomAccessFile(fLock, bShared ? "r" : "rw");
      fc = raf.getChannel();
      // Long.MAX_VALUE from offset 0 covers the file however large it grows.
      fl = fc.tryLock(0L, Long.MAX_VALUE, bShared);
      status = (fl != null) ? LOCK_SUCCESS : LOCK_FAILED;
    }
    catch (Exception e)
    {
      status = LOCK_ERROR;
      e.printStackTrace();
      // Only one of the two is closed: the channel when it exists, otherwise the RandomAccessFile.
      if (fc != null)
      {
        try
        {
          fc.close();
        }
        catch (IOException ie) {}
      }
      else if (raf != null)
      {
        try
        {
          raf.close();
        }
        catch (IOException ie) {}
      }
    }
    nFileLockStatus = status;
    fchLockFile = fc;
    flFileLock = fl;
    return status;
  } // lockFile()

  /**
   * Decides what to do with a lock file left by another run. If shareinf.txt says Locked=true, a
   * fresh exclusive lock attempt separates the cases. Success means no live owner, so the earlier
   * run crashed. Failure means a live instance, which returns false in CUI mode and exits
   * otherwise. Without the marker, or on LOCK_ERROR, the case stays unclear and the user confirms
   * through dialogs. It returns true only after deleteLockFile(true) has succeeded.
   */
  static boolean askDeleteLockFile(boolean bCUI, V2CProperty prop)
  {
    File fl = fLock;
    boolean bCrashed = false;
    if (new V2CProperty(fShareInf).getBoolean(sFileLockedKey))
    {
      // A lock won here stays in the shared fields until the deleteLockFile call further down
      // closes it.
      int iLockRet = lockFile(false); // check instance is alive
      if (iLockRet == LOCK_SUCCESS)
        bCrashed = true; // crashed
      else if (iLockRet == LOCK_FAILED)
      {
        // another instance lives
        if (bCUI)
          return false;
        V2CApp.errorExit(canDisplayJapanese()
            ? getV2CDir() + "\n\n" + "\u3092\u4F7F\u7528\u3059\u308BV2C\u304C\u65E2\u306B\u5B9F\u884C\u4E2D\u3067\u3059\u3002"
            : "Other V2C using \n " + getV2CDir() + "\nis now executing.");
      }
    }

    // in CUI mode, give up silently unless the previous instance crashed
    if (bCUI && !bCrashed)
      return false;

    boolean bIgnoreCrashWarning;
    boolean bDetectMultipleCopy;

    // Flags come from the packed CrashWarningConf value. Flag 'c' skips the dialogs after a crash,
    // and flag 'w' being set skips the Windows note at the end. A property set without that value
    // turns both off. No property set at all turns both on, as happens in createLockFile2.
    if (prop != null)
    {
      V2CPackedPropValue prop2 = prop.getPackedValue("CrashWarningConf");
      if (prop2 != null)
      {
        bIgnoreCrashWarning = prop2.getBoolean('c');
        bDetectMultipleCopy = prop2.getBoolean('w');
      }
      else
        bDetectMultipleCopy = bIgnoreCrashWarning = false;
    }
    else
      bDetectMultipleCopy = bIgnoreCrashWarning = true;

    // After a crash with 'c' set, the lock is removed silently with no dialog.
    if (bCrashed && bIgnoreCrashWarning)
    {
      deleteLockFile(true);
      return true;
    }

    Object[] options = { "\u7D9A\u884C (Continue)",
                         "    \u7D42\u4E86 (Exit)    " };
    String sMsg, sMsgTitle;
    sMsgTitle = "V2C \u591A\u91CD\u8D77\u52D5\u8B66\u544A";

    // Only the unclear case shows this first dialog. After a detected crash the flow goes straight
    // to the confirmation below, whose text then gains one extra line.
    if (!bCrashed)
    {
      V2CHTMLPane h;
      StringBuffer sb = new StringBuffer();
      sb.append("<html><body>").append("\u524D\u56DEV2C\u304C");
      sb.append("\u7570\u5E38\u7D42\u4E86\u3057\u305F\u304B\u3001");
      sb.append("\u4ED6\u306B").append("<br>\u3000<code><font size=\"+1\">");
      sb.append(getV2CDir()).append("</font></code><br>\u3092\u4F7F\u7528\u3059");
      sb.append("\u308BV2C\u304C\u65E2\u306B\u5B9F\u884C\u4E2D\u3067\u3059\u3002<br>");
      sb.append("\u4E8C\u91CD\u8D77\u52D5\u306F\u30ED\u30B0\u3084\u8A2D\u5B9A\u3092\u7834");
      sb.append("\u58CA\u3059\u308B\u539F\u56E0\u306B\u306A\u308A\u307E\u3059\u3002");
      sb.append("<br>\u4E8C\u91CD\u8D77\u52D5\u3067\u306A\u3044\u5834\u5408\u306E\u307F\u7D9A");
      sb.append("\u884C(Continue)\u3057\u3066\u304F\u3060\u3055\u3044\u3002</body></html>");
      sMsg = sb.toString();

      h = new V2CHTMLPane(sMsg);
      h.setAntiAliasing(true);
      int whichOption = JOptionPane.showOptionDialog(V2CMain.v2cMain, // parent
                  h,
                  sMsgTitle,
                  JOptionPane.DEFAULT_OPTION,
                  JOptionPane.WARNING_MESSAGE,
                  null,     // icon
                  options, // button title
                  options[ 1 ]); // default button title
      // Index 0 is the Continue button and equals YES_OPTION. Exit, the default, or closing the
      // dialog ends the program.
      if (whichOption != JOptionPane.YES_OPTION)
        V2CApp.immediateExit(0);
    }

    StringBuffer sb = new StringBuffer();
    sb.append("<html><body>");
    if (bCrashed)
      sb.append("\u524D\u56DEV2C\u304C\u7570\u5E38\u7D42\u4E86\u3057\u307E\u3057\u305F\u3002<br>");
    sb.append("V2C\u304C\u8D77\u52D5\u4E2D\u3067\u3042\u308B\u3053\u3068\u3092\u793A\u3059");
    sb.append("\u30D5\u30A1\u30A4\u30EB<br>\u3000<code><font size=\"+1\">");
    sb.append(fl.toString()).append("</font></code><br>");
    sb.append("\u3092\u524A\u9664\u3057\u3066\u7D9A\u884C(Continue)\u3057\u307E\u3059\u3002");
    sb.append("</body></html>");
    sMsg = sb.toString();

    V2CHTMLPane htmlPane = new V2CHTMLPane(sMsg);
    htmlPane.setAntiAliasing(true);
    int whichOption = JOptionPane.showOptionDialog(V2CMain.v2cMain, // parent
                  htmlPane,
                  sMsgTitle,
                  JOptionPane.DEFAULT_OPTION,
                  JOptionPane.WARNING_MESSAGE,
                  null,     // icon
                  options, // button title
                  options[ 1 ]); // default button title
    if (whichOption != JOptionPane.YES_OPTION)
      V2CApp.immediateExit(0);

    // Both dialogs were accepted, so the lock file must go; a failed delete exits.
    deleteLockFile(true);

    // On Windows, when not started through the invocation API and flag 'w' is unset, one more
    // message dialog is shown before returning.
    if (!bDetectMultipleCopy)
    {
      if (V2CApp.isWinType())
      {
        if (!V2CLauncher.getStartedByInvocationAPI())
        {
          htmlPane = new V2CHTMLPane( "<html><body>\u524D\u56DEV2C\u8D77\u52D5\u4E2D\u306B"
           + "Windows\u3092\u30B7\u30E3\u30C3\u30C8\u30C0\u30A6\u30F3\u3057\u305F\u5834\u5408\u306E"
           + "\u6CE8\u610F\uFF1A<br>"
           + "<br>"
           + "\u73FE\u5728V2C\u3092\u8D77\u52D5\u4E2D\u306BWindows\u3092\u30B7\u30E3\u30C3\u30C8\u30C0\u30A6\u30F3"
           + "\u3059\u308B\u305F\u3081\u306E\u6700\u5584\u306E\u65B9\u6CD5\u306F\u3001<br>"
           + "V2C.exe\u306B\"/T\"\u30B3\u30DE\u30F3\u30C9\u30E9\u30A4\u30F3\u30AA\u30D7\u30B7\u30E7\u30F3\u3092"
           + "\u4ED8\u3051\u305F"
           + "\u30B7\u30E7\u30FC\u30C8\u30AB\u30C3\u30C8\u3067\u8D77\u52D5\u3059\u308B\u3053\u3068\u3067"
           + "\u3059\u3002<br>"
           + "\uFF08\u30A4\u30F3\u30B9\u30C8\u30FC\u30E9\u3067\u30A4\u30F3\u30B9\u30C8\u30FC\u30EB\u3057"
           + "\u3066\u3044\u308B"
           + "\u5834\u5408\u306F<br>"
           + "\u3000\u30B9\u30BF\u30FC\u30C8\u30E1\u30CB\u30E5\u30FC\u306E\u300C"
           + "V2C\uFF08\u30B3\u30DE\u30F3\u30C9\u30D7\u30ED\u30F3\u30D7\u30C8\uFF09\u300D"
           + "\u3067\u3082\u53EF\u3002\uFF09"
           + "<br>V2C\u306E\u8D77\u52D5\u3068\u540C\u6642\u306B\u8868\u793A\u3055\u308C\u308B"
           + "\u30B3\u30DE\u30F3\u30C9\u30D7\u30ED\u30F3"
           + "\u30D7\u30C8\u306F\u6700\u5C0F\u5316\u3057\u3066\u3082\u304B\u307E\u3044\u307E\u305B"
           + "\u3093\u3002"
           + "</body></html>");
          htmlPane.setAntiAliasing(true);
          JOptionPane.showMessageDialog(V2CMain.v2cMain, htmlPane,
                            sMsgTitle, JOptionPane.WARNING_MESSAGE);
        }
      }
    } // if (!bDetectMultipleCopy)
    return true;
  } // askDeleteLockFile()

  /**
   * Backups live in the backup subfolder of the current data folder.
   */
  private static File getBackupDir()
  {
    return new File(getV2CDir(), "backup");
  }

  /**
   * Trims the backup folder. The five newest dated backups are always kept; older ones are deleted
   * only when their 14-digit name parses to a time more than five days ago. Any other plain file
   * whose name is not 14 digits plus .zip is also removed, including a leftover backup.zip or
   * restore.txt. Subfolders are left alone.
   */
  private static void deleteOldBackups()
  {
    File parentDir = getBackupDir();
    if (!parentDir.isDirectory())
      return;
    String[] backupNames = getBackupNames();
    if (backupNames == null)
      return;

    long curTime = System.currentTimeMillis();
    SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");

    int iLastIndex;
    iLastIndex = 5;
    // getBackupNames sorts newest first, so starting at index 5 skips the five most recent. With
    // eight backups, indexes 5 to 7 are checked against a cutoff of now minus 5 × 86,400,000 ms.
    for (int i = iLastIndex; i < backupNames.length; i++)
    {
      Date date = null;
      try
      {
        // A name that does not parse is skipped and kept.
        date = df.parse(backupNames[i]);
      }
      catch (ParseException pe) { continue; }
      if (date.getTime() < curTime - 5L * (24 * 60 * 60 * 1000))
      {
        File file = new File(parentDir, backupNames[i] + ".zip");
        file.delete();
      }
    }

    // temporary contents

    Pattern p = Pattern.compile("\\d{14}\\.zip");
    Matcher m = p.matcher("");
    String fname;

    File[] files = parentDir.listFiles();
    for (int i = 0; i < files.length; i++)
    {
      File file = files[i];
      if (file.isFile())
      {
        fname = file.getName();
        m.reset(fname);
        // Only plain files reach this test; a non-matching one is deleted.
        if (!m.matches())
          file.delete();
      }
    }
  } // deleteOldBackups()

  /**
   * Lists the settings files to back up, as paths relative to the data folder without the .txt
   * that createSettingBackup appends. The list starts with twenty top-level names and two list
   * files. Then come per-board files: bbstree for all but JBBSShitaraba and Twitter, bbsprops for
   * all six, samba24 for all but UserDefined and Twitter, plus beid and otherbrd. That makes 38
   * names in total.
   */
  private static ArrayList getBackupFiles()
  {
    ArrayList resArray = new ArrayList();
    String[] aStr =
    {
      "usrprops",
      "favorite",
      "gesture",
      "inputmap",
      "linkhist",
      "listhist",
      "NGFiles",
      "ngfile",
      "shrtphrs",
      "tbbutton",
      "thrdhist",
      "toolbar",
      "basefont_def",
      "basefont_win",
      "basefont_mac",
      "extcmd_def",
      "extcmd_win",
      "extcmd_mac",
      "color",
      "cookie"
    };

    for (int i = 0; i < aStr.length; i++)
      resArray.add(aStr[i]);

    // The platform separator is used so that the File built from each name resolves locally.
    // createSettingBackup turns backslashes back into '/' for zip entry names.
    String sFSep = File.separator;
    resArray.add("list" + sFSep + "resnote");
    resArray.add("list" + sFSep + "txmarker");

    String[] aBBSNames =
    {
      "2ch",
      "2chEq",
      "JBBSShitaraba",
      "Machi",
      "Twitter",
      "UserDefined"
    };
    for (int i = 0; i < aBBSNames.length; i++)
    {
      String sBD = aBBSNames[i];
      if (!sBD.equals("JBBSShitaraba") && !sBD.equals("Twitter"))
        resArray.add("BBS" + sFSep + sBD + sFSep + "bbstree");
      resArray.add("BBS" + sFSep + sBD + sFSep + "bbsprops");
      if (!sBD.equals("UserDefined") && !sBD.equals("Twitter"))
        resArray.add("BBS" + sFSep + sBD + sFSep + "samba24");
    }
    resArray.add("BBS" + sFSep + "2ch" + sFSep + "beid");
    resArray.add("BBS" + sFSep + "UserDefined" + sFSep + "otherbrd");
    return resArray;
  } // getBackupFiles()

  /**
   * Returns the 14-digit stems of files named exactly 14 digits plus .zip. They are sorted in
   * reverse string order, which for fixed-width yyyyMMddHHmmss stamps means newest first. Returns
   * null, never an empty array, when the folder is missing or holds no such file.
   */
  static String[] getBackupNames()
  {
    File bkDir = getBackupDir();
    if (!bkDir.isDirectory())
      return null;

    Pattern p = Pattern.compile("\\d{14}\\.zip");
    Matcher m = p.matcher("");
    String fname;

    ArrayList resArray = new ArrayList();
    File[] files = bkDir.listFiles();

    for (int i = 0; i < files.length; i++)
    {
      File file = files[i];
      if (file.isFile())
      {
        fname = file.getName();
        m.reset(fname);
        if (m.matches())
          resArray.add(fname.substring(0, 14));
      }
    }
    int size = resArray.size();
    if (size == 0)
      return null;
    Collections.sort(resArray, Collections.reverseOrder());
    return (String[])resArray.toArray(new String[ size ]);
  } // getBackupNames()

  /**
   * Applies a restore requested through createSettingBackup. restore.txt names a zip in the backup
   * folder, and each entry of that zip is written over the matching file in the data folder,
   * taking the entry time as the modification time. The outer finally deletes restore.txt in every
   * case, so a restore is attempted at most once even when it fails.
   */
  static void checkRestoreBackup()
  {
    File bkDir = getBackupDir();
    if (!bkDir.isDirectory())
      return;
    File restore = new File(bkDir, "restore.txt");
    if (!restore.exists())
      return;
    try
    {
      // restoreFromFile decodes with the default charset and returns null for a missing or empty
      // file.
      String fName = restoreFromFile(restore);
      if (fName == null)
        return;
      fName = fName.trim();
      if (fName.length() == 0)
        return;

      File bkFile = new File(bkDir, fName);
      if (!bkFile.isFile())
        return;

      BufferedInputStream bi = null;
      BufferedOutputStream bo = null;
      ZipFile zf = null;
      try
      {
        File v2cDir = getV2CDir();
        byte[] temp = new byte[1024];
        int len;

        zf = new ZipFile(bkFile, ZipFile.OPEN_READ);
        Enumeration enumeration = zf.entries();
        outer:
        while (enumeration.hasMoreElements())
        {
          Object ob = enumeration.nextElement();
          if (!(ob instanceof ZipEntry))
            continue;
          ZipEntry ze = (ZipEntry)ob;

          File dest;
          fName = ze.getName();
          // An entry is skipped when any segment is '..', when it starts with '/', when it ends
          // with '/' (a folder entry), or when it contains an empty segment such as a//b.
          if (hasParentReference(fName))
            continue;
          if (fName.indexOf('/') >= 0)
          {
            if (fName.charAt(0) == '/')
              continue;
            if (fName.charAt(fName.length() - 1) == '/')
              continue;
            dest = v2cDir;
            // The name is split on '/' and rebuilt with File so that the local separator is used.
            // BBS/2ch/bbsprops.txt becomes <data folder>/BBS/2ch/bbsprops.txt.
            String[] aName = V2CMiscUtil.split(fName, '/', false);
            for (int i = 0; i < aName.length; i++)
            {
              fName = aName[i];
              if (fName.length() == 0)
                continue outer;
              dest = new File(dest, fName);
            }
          }
          else
            dest = new File(v2cDir, fName);

          bi = new BufferedInputStream(zf.getInputStream(ze));
          bo = new BufferedOutputStream(new FileOutputStream(dest));
          // read returns -1 at end of entry, and zero-length reads are skipped.
          while ((len = bi.read(temp)) >= 0)
          {
            if (len == 0)
              continue;
            bo.write(temp, 0, len);
          }
          // Streams are closed and nulled per entry, so the finally block only closes the ones an
          // exception left open.
          bo.close();
          bo = null;
          bi.close();
          bi = null;

          long millis = ze.getTime();
          if (millis > 0)
            dest.setLastModified(millis);
        } // while (enumeration.hasMoreElements())
      }
      catch (IOException ie) { ie.printStackTrace(); }
      finally
      {
        if (zf != null)
        {
          try
          {
            zf.close();
          }
          catch (IOException e) {}
        }
        if (bo != null)
          closeOutputStream(bo);
        if (bi != null)
          closeInputStream(bi);
      }
    } // try
    finally
    {
      restore.delete();
    }
  } // checkRestoreBackup()

  /**
   * Writes a zip of the settings files, named after the current second. When sSourceBKName names
   * an existing backup, restore.txt is written with that zip name for checkRestoreBackup to apply
   * later; a new backup is then skipped only if one for this exact second exists. Otherwise at
   * most one backup per day is made, judged by the first eight digits of the names. The zip is
   * built as backup.zip and renamed only after every file was written.
   */
  static void createSettingBackup(String sSourceBKName,
           boolean bIgnoreUserContents)
  {
    File bkDir, file;

    bkDir = getBackupDir();
    if (!bkDir.isDirectory())
    {
      // Backups are silently skipped when the folder cannot be created.
      if (!bkDir.mkdir())
        return;
    }
    if (sSourceBKName != null)
      sSourceBKName += ".zip";

    SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
    String sNow = df.format(new Date());
    sNow += ".zip";
    File[] files = bkDir.listFiles();
    boolean bImmediate = false;
    if (sSourceBKName != null)
    {
      for (int i = 0; i < files.length; i++)
      {
        file = files[i];
        if (file.isFile() && sSourceBKName.equals(file.getName()))
        {
          File restoreFile = new File(bkDir, "restore.txt");
          if (restoreFile.exists()) restoreFile.delete();
          if (saveToFile(restoreFile, sSourceBKName))
            bImmediate = true;
          break;
        }
      }
    }

    for (int i = 0; i < files.length; i++)
    {
      file = files[i];
      if (file.isFile())
      {
        String fName = file.getName();
        if (bImmediate)
        {
          if (fName.equals(sNow))
            return;
        }
        else
        {
          // regionMatches over eight characters compares the yyyyMMdd part, so any backup already
          // made today stops a new one.
          if (fName.regionMatches(0, sNow, 0, 8))
            return;
        }
      }
    }

    file = new File(bkDir, "backup.zip");
    if (file.exists()) file.delete();
    BufferedInputStream bi = null;
    ZipOutputStream zo = null;
    boolean isSuccess = false;
    try
    {
      CRC32 crc = new CRC32();
      ZipEntry ze;
      zo = new ZipOutputStream(new FileOutputStream(file));
      File v2cDir = getV2CDir();
      int i, arrSize, len;
      byte[] temp = new byte[1024];
      byte[] fileImg;
      String entryName;
      StringBuffer sb;
      ArrayList bkArray = getBackupFiles();
      arrSize = bkArray.size();

      for (i = 0; i < arrSize; i++)
      {
        sb = new StringBuffer();
        sb.append((String)bkArray.get(i)).append(".txt");
        entryName = sb.toString();
        // linkhist.txt is included only when bIgnoreUserContents is true; with false it is left
        // out.
        if (!bIgnoreUserContents && entryName.equals("linkhist.txt"))
          continue;
        File srcFile = new File(v2cDir, entryName);
        if (srcFile.isFile())
        {
          if (entryName.indexOf('\\') >= 0)
            entryName = V2CMiscUtil.replaceAll(entryName, "\\", "/");
          ze = new ZipEntry(entryName);
          long millis = srcFile.lastModified();
          if (millis > 0)
            ze.setTime(millis);
          // Files are handled by size. An empty file becomes a zero-length STORED entry. A file of
          // up to 128 bytes is read whole and STORED with its CRC. A larger file streams through
          // the default DEFLATED method. STORED entries need size, compressed size and CRC set
          // before putNextEntry, which is why small files are read fully first.
          len = (int)srcFile.length();
          if (len == 0)
          {
            ze.setMethod(ZipEntry.STORED);
            ze.setCrc(0L);
            ze.setSize(0L);
            ze.setCompressedSize(0L);
            zo.putNextEntry(ze);
            zo.closeEntry();
          }
          else if (len <= 128)
          {
            fileImg = restoreBytesFromFile(srcFile);
            // If the read returns a different length than expected, the small file is left out
            // rather than stored with a CRC that does not match.
            if (fileImg != null && fileImg.length == len)
            {
              ze.setMethod(ZipEntry.STORED);
              crc.reset();
              crc.update(fileImg);
              ze.setCrc(crc.getValue());
              ze.setSize(len);
              ze.setCompressedSize(len);
              zo.putNextEntry(ze);
              zo.write(fileImg);
              zo.closeEntry();
            }
          }
          else
          {
            bi = new BufferedInputStream(new FileInputStream(srcFile));
            zo.putNextEntry(ze);
            while ((len = bi.read(temp)) >= 0)
            {
              if (len == 0)
                continue;
              zo.write(temp, 0, len);
            }
            zo.closeEntry();
            bi.close();
            bi = null;
          }
        } // if (srcFile.isFile())
      } // for (i = 0; i < arrSize; i++)
      // Reached only when no exception escaped. The empty catch turns any failure into deleting
      // backup.zip.
      isSuccess = true;
    }
    catch (Exception e) {}
    finally
    {
      closeInputStream(bi);
      closeOutputStream(zo);
    }
    // A backup.zip left behind for any reason is later removed by deleteOldBackups, since its name
    // is not 14 digits.
    if (isSuccess)
      file.renameTo(new File(bkDir, sNow));
    else
      file.delete();
  } // createSettingBackup()

  static void closeSystemOut()
  {
    if (vOutStream != null)
      closeOutputStream(vOutStream);
  }

  /**
   * Keeps one older log: the previous v2clog0.txt is deleted and v2clog.txt is renamed to it. If
   * the old v2clog0.txt cannot be deleted, the current log is deleted instead. System.out and
   * System.err then both go to a new V2CPrintStream on v2clog.txt. Returns false when rotation or
   * opening fails, leaving the console streams unchanged.
   */
  static boolean redirectOutput()
  {
    File logFile = fV2CLogFile;
    if (logFile.exists())
    {
      // retains the latest logs only
      File logFile2 = new File(getV2CDir(), "v2clog0.txt");
      if (logFile2.exists()) logFile2.delete();
      if (logFile2.exists())
      {
        if (!logFile.delete())
          return false;
      }
      else
      {
        if (!logFile.renameTo(logFile2))
          return false;
      }
    }
    try
    {
      V2CPrintStream ps = new V2CPrintStream(logFile);
      vOutStream = ps;
      System.setOut(ps);
      System.setErr(ps);
      return true;
    }
    catch (Exception e) { e.printStackTrace(); }
    return false;
  } // redirectOutput()

  /**
   * Returns the first line of v2cdir.txt in the launcher jar's folder. It returns null when there
   * is no such folder or file, and an empty string for an empty file. The text is cut at the first
   * '\n' only.
   */
  static String getV2CDirTxt()
  {
    File launcherDir = V2CLauncher.getJarDir();
    if (launcherDir == null)
      return null;
    File file = new File(launcherDir, sV2CDirFName);
    if (!file.exists() || !file.isFile())
      return null;
    if (file.length() == 0L)
      return "";
    String ret = restoreFromFile(file);
    if (ret == null || ret.length() == 0)
      return ret;
    int ind = ret.indexOf('\n');
    if (ind < 0)
      return ret;
    else
      return ret.substring(0, ind);
  }

  /**
   * Creates script, sound and userdata when missing. It also makes each of the sixteen image
   * subfolders a directory, deleting a plain file of the same name first.
   */
  static void checkSubDirectories()
  {
    File f;
    String[] dirnames =
    {
      "script",
      "sound",
      "userdata"
    };
    for (int i = 0; i < dirnames.length; i++)
    {
      f = new File(v2cDir, dirnames[i]);
      if (!f.exists())
        f.mkdir();
    }
    File[] subdirs = getImageSubFolders();
    for (int i = 0; i < subdirs.length; i++)
    {
      File f2 = subdirs[i];
      if (!f2.isDirectory())
      {
        if (f2.isFile())
          f2.delete();
        f2.mkdirs();
      }
    }
  } // checkSubDirectories()

  /**
   * Deletes tmp/v2c_post.html if present, then prunes backups. getTempFile also creates tmp when
   * it is missing.
   */
  static void deleteTempFiles()
  {
    File f = getTempFile("v2c_post.html");
    if (f.isFile())
      f.delete();
    deleteOldBackups();
  }

  static void setBrushMetalLook(boolean bSet)
  {
     checkFile(sBrushMetalLookFile, bSet);
  }

  public static boolean isBrushMetalLook()
  {
    return checkFile(sBrushMetalLookFile);
  }

  static boolean extractToolBarIcons(File tbiFile)
  {
    return extractIcons(tbiFile, "toolbar");
  }

  static boolean extractItemIcons(File popIconFile)
  {
    return extractIcons(popIconFile, "item");
  }

  /**
   * Unpacks icons from a zip into icon/<sIconFolderName>. Only entries named <folder>/<name> are
   * copied, where name starts with a letter or digit and has at least two word characters and no
   * dot. So toolbar/ab is copied as ab, while toolbar/a.png is skipped. The source zip is deleted
   * in the finally block whatever the outcome. Returns false for a missing or empty file or an I/O
   * error.
   */
  static boolean extractIcons(File srcFile, String sIconFolderName)
  {
    if (!srcFile.exists())
      return false;
    ZipFile zf = null;
    InputStream in = null;

    try
    {
      if (srcFile.length() == 0)
        return false;
      File tbiDir = new File(getUserConfigFile("icon"), sIconFolderName);
      Pattern p = Pattern.compile(sIconFolderName + "/([a-zA-Z0-9]\\w+)");
      zf = new ZipFile(srcFile, ZipFile.OPEN_READ);
      Enumeration enumeration = zf.entries();
      ZipEntry ze;
      while (enumeration.hasMoreElements())
      {
        Object ob = enumeration.nextElement();
        if (!(ob instanceof ZipEntry))
          continue;
        ze = (ZipEntry)ob;
        Matcher m = p.matcher(ze.getName());
        if (!m.matches())
          continue;
        File dest = new File(tbiDir, m.group(1));
        // getSize returns -1 for an unknown size, so such entries are skipped together with empty
        // ones.
        int size = (int)ze.getSize();
        if (size <= 0)
          continue;
        byte[] imgContent = new byte[ size ];
        in = zf.getInputStream(ze);
        int index = 0, len;
        // read may return fewer bytes than asked. The loop keeps filling until size bytes are in
        // or the stream ends, and any unfilled tail stays zero.
        while ((len = in.read(imgContent, index, size - index)) >= 0)
        {
          if ((index += len) >= size)
            break;
        }
        in.close();
        in = null;
        saveToFile(dest, imgContent);
      }
    }
    catch (IOException ie) { return false; }
    finally
    {
      if (in != null)
      {
        try
        {
          in.close();
        }
        catch (IOException ie) {}
      }
      if (zf != null)
      {
        try
        {
          zf.close();
        }
        catch (IOException e) {}
      }
      srcFile.delete();
    }
    return true;
  } // extractIcons()

  /**
   * Reads the four-byte id entry of a V2C jar. The first byte must be zero, and the other three
   * are passed to V2CReleaseInfo.createUniqueRelSeqNum. An empty file, a missing or short entry, a
   * nonzero first byte or an I/O error each yield 0.
   */
  static int getV2CJarID(File jarFile)
  {
    if (jarFile.length() == 0L)
      return 0;
    JarFile jf = null;
    InputStream in = null;
    byte[] aID = null;
    try
    {
      // The false argument turns off signature verification, since only raw entry bytes are read.
      jf = new JarFile(jarFile, false, ZipFile.OPEN_READ);
      JarEntry je = jf.getJarEntry("org/welrazo/v2c/id");
      if (je == null)
        return 0;
      int size = (int)je.getSize();
      if (size < 4)
        return 0;

      aID = new byte[ 4 ];
      in = jf.getInputStream(je);
      int index = 0, len;
      while ((len = in.read(aID, index, 4 - index)) >= 0)
      {
        if ((index += len) >= 4)
          break;
      }
    }
    catch (IOException ie) { return 0; }
    finally
    {
      closeInputStream(in);
      if (jf != null)
      {
        try
        {
          jf.close();
        }
        catch (IOException e) {}
      }
    }
    if (aID == null || aID[0] != 0)
      return 0;
    return V2CReleaseInfo.createUniqueRelSeqNum(aID[1], aID[2], aID[3]);
  } // getV2CJarID()

  /**
   * Returns the entry's bytes. An entry of zero or unknown size gives an empty array; a null jar,
   * a missing entry or any exception gives null.
   */
  static byte[] getBytesFromJar(File jarFile, String sEntry)
  {
    if (jarFile == null) return null;
    JarFile jf = null;
    InputStream in = null;
    try
    {
      jf = new JarFile(jarFile, false, ZipFile.OPEN_READ);
      JarEntry je = jf.getJarEntry(sEntry);
      if (je == null)
        return null;
      int size = (int)je.getSize();
      if (size <= 0)
        return new byte[ 0 ];
      byte[] result = new byte[ size ];
      in = jf.getInputStream(je);
      int index = 0, len;
      while ((len = in.read(result, index, size - index)) >= 0)
      {
        if ((index += len) >= size)
          break;
      }
      return result;
    }
    catch (Exception e) { return null; }
    finally
    {
      closeInputStream(in);
      if (jf != null)
      {
        try
        {
          jf.close();
        }
        catch (IOException e) {}
      }
    }
  } // getBytesFromJar()

  /**
   * Encodes a path inside the data folder as V2C followed by comma-separated names, each escaped
   * with V2CMiscUtil.escapeComma; paths outside come back absolute and unchanged. It walks up from
   * the file, collecting names, until a parent equals sAbsV2CPath. <data>/log/a.dat gives
   * V2C,log,a.dat. A prefix match alone is not enough: <data>2/x starts with the same text but
   * never reaches that parent, so it is returned as is.
   */
  static String getV2CRelativePath(File file)
  {
    String fname = file.getAbsolutePath();
    if (!fname.startsWith(sAbsV2CPath))
      return fname;
    if (fname.equals(sAbsV2CPath))
      return "V2C";

    File fi = new File(fname);
    ArrayList stck = new ArrayList();
    int ind = sAbsV2CPath.length();
    do
    {
      stck.add(fi.getName());
      File fi2 = fi.getParentFile();
      if (fi2 == null)
        return fname;
      String parentName = fi2.getAbsolutePath();
      if (parentName.equals(sAbsV2CPath))
      {
        StringBuffer sb = new StringBuffer("V2C");
        for (int i = stck.size() - 1; i >= 0; i--)
        {
          sb.append(',');
          sb.append(V2CMiscUtil.escapeComma((String)stck.get(i)));
        }
        stck.clear();
        return sb.toString();
      }
      else
        ind = parentName.length();
      fi = fi2;
    } while (ind > sAbsV2CPath.length());
    return fname;
  } // getV2CRelativePath()

  /**
   * Reverses getV2CRelativePath. V2C and V2C, alone map to the data folder. V2C,log,a.dat becomes
   * <data>/log/a.dat by joining the names that V2CMiscUtil.split returns. Any other text is
   * returned unchanged as an ordinary path.
   */
  static String parseV2CRelativePath(String sPath)
  {
    if (sPath.equals("V2C"))
      return sAbsV2CPath;
    else if (!sPath.startsWith("V2C,"))
      return sPath;
    else if (sPath.length() == 4)
      return sAbsV2CPath;
    File fi = V2CLocalFileHandler.v2cDir;
    String[] dirs = V2CMiscUtil.split(sPath.substring(4));
    for (int i = 0; i < dirs.length; i++)
      fi = new File(fi, dirs[i]);
    return fi.getAbsolutePath();
  }

  static String getAbsolutePathInV2CDir(String sPathInV2CDir)
  {
    File getFile = new File(v2cDir, sPathInV2CDir);
    return getFile.exists() ? getFile.getAbsolutePath() : null;
  }

  /**
   * Reads a folder saved under sPropKey, decoding the V2C relative form. It falls back to the data
   * folder when the key is unset or the folder is no longer a directory.
   */
  static File getObjectSaveDir(String sPropKey)
  {
    V2CProperty pp = V2CApp.getUserProperty();
    String sPath;
    File savDir = null;
    if ((sPath = pp.get(sPropKey)) != null)
    {
      sPath = parseV2CRelativePath(sPath);
      savDir = new File(sPath);
    }
    if (savDir == null || !savDir.isDirectory())
      savDir = getV2CDir();
    return savDir;
  }

  /**
   * With bPackageBehavior the containing folder is remembered instead of the chosen item itself.
   */
  static void saveObjectSaveDir(String sPropKey,
                File objectFile,
                boolean bPackageBehavior)
  {
    if (bPackageBehavior)
      objectFile = objectFile.getParentFile();
    String v2cRelPath = getV2CRelativePath(objectFile);
    if (v2cRelPath != null)
      V2CApp.getUserProperty().put(sPropKey, v2cRelPath);
  }

  static File getScriptFile(String sPath)
  {
    return getScriptFile(null, sPath);
  }

  /**
   * Maps a script path using '/' or '\\' separators to a File. A leading separator, or a null
   * curDir, starts from the script folder; otherwise the path starts from curDir. Null or empty
   * input, a bare separator or an empty segment returns null. /system/a.js gives
   * script/system/a.js, and a//b gives null.
   */
  static File getScriptFile(File curDir, String sPath)
  {
    if (sPath == null || sPath.length() == 0)
      return null;
    String[] names = sPath.split("[\\\\/]");
    if (names == null || names.length == 0)
      return null;
    boolean bAbsolute = names[0].length() == 0;
    if (bAbsolute && names.length == 1)
      return null;
    File dir;
    if (curDir != null && !bAbsolute)
      dir = curDir;
    else
    {
      dir = new File(getV2CDir(), "script");
    }
    for (int i = bAbsolute ? 1 : 0; i < names.length; i++)
    {
      String name = names[i];
      if (name.length() == 0)
        return null;
      dir = new File(dir, name);
    }
    return dir;
  } // getScriptFile()

  static File getSystemScriptFile(String sScriptName)
  {
    return new File(getScriptFile("system"), sScriptName);
  }

  static String getV2CIconFileName()
  {
    return getAbsolutePathInV2CDir("iconimg");
  }

  /**
   * Turns both '/' and '\\' into the local separator, so names from settings work on any platform.
   * On a '/' system a backslash also becomes '/'.
   */
  private static String replaceFileSeparators(String val)
  {
    String fs = sFileSeparator;
    if (!fs.equals("/"))
      val = V2CMiscUtil.replaceAll(val, "/", fs);
    if (!fs.equals("\\"))
      val = V2CMiscUtil.replaceAll(val, "\\", fs);
    return val;
  } // replaceFileSeparators()

  /**
   * Lazy cache: icon/item is looked up once, and a null result is remembered too. This flag is
   * never cleared here, so a folder created later is not seen.
   */
  static boolean bSmallIconDirChecked;
  static File fSmallIconDir;

  static boolean iconDirExists()
  {
    if (!bSmallIconDirChecked)
    {
      bSmallIconDirChecked = true;
      fSmallIconDir = getIconDir("item");
    }
    return fSmallIconDir != null;
  }

  static boolean bAvatarDirChecked;
  static File fAvatarDir;

  /**
   * The avatar folder is looked up once, like the other icon folders. Avatar names are not
   * separator-converted, unlike the message, tab and command lookups.
   */
  static V2CImageSet getAvatarImage(String sAvatarName)
  {
    if (!bAvatarDirChecked)
    {
      bAvatarDirChecked = true;
      fAvatarDir = getIconDir("avatar");
    }
    return getSubIconImage(fAvatarDir, sAvatarName, false);
  }

  static boolean bInlineMsgImgDirChecked;
  static File fInlineMsgImgDir;

  static V2CImageSet getInlineMsgImg(String sImageName)
  {
    if (!bInlineMsgImgDirChecked)
    {
      bInlineMsgImgDirChecked = true;
      fInlineMsgImgDir = getIconDir("message");
    }
    sImageName = replaceFileSeparators(sImageName);
    return getSubIconImage(fInlineMsgImgDir, sImageName, true);
  }

  static boolean bTabImgDirChecked;
  static File fTabImgDir;

  static V2CImageSet getTabImg(String sTabImgName)
  {
    if (!bTabImgDirChecked)
    {
      bTabImgDirChecked = true;
      fTabImgDir = getIconDir("tab");
    }
    sTabImgName = replaceFileSeparators(sTabImgName);
    return getSubIconImage(fTabImgDir, sTabImgName, false);
  }

  static boolean bCMDImgDirChecked;
  static File fCMDImgDir;

  static V2CImageSet getCMDImg(String sCMDName)
  {
    if (!bCMDImgDirChecked)
    {
      bCMDImgDirChecked = true;
      fCMDImgDir = getIconDir("command");
    }
    sCMDName = replaceFileSeparators(sCMDName);
    return getSubIconImage(fCMDImgDir, sCMDName, false);
  }

  /**
   * Finds an image in fSubDir by base name, trying .png, .gif and then .jpg, and returns the first
   * that loads and reports isOK. With bUseHameCandidate, a name with a dot after its first
   * character is first tried as a complete file name. That direct lookup applies only when the
   * last path segment has the dot: a.b/c still goes through the extension search.
   */
  static V2CImageSet getSubIconImage(File fSubDir, String sImgName, boolean bUseHameCandidate)
  {
    if (fSubDir == null)
      return null;
    if (bUseHameCandidate && sImgName.indexOf('.') > 0)
    {
      // reference of complete file name
      File complete = new File(fSubDir, sImgName);
      if (complete.getName().indexOf('.') >= 0)
        return complete.isFile() ? V2CImageSet.createImageSet(complete, false)
                                 : null;
    }
    String[] extCands = { ".png", ".gif", ".jpg" };
    for (int i = 0; i < extCands.length; i++)
    {
      File tmpFile = new File(fSubDir, sImgName + extCands[ i ]);
      if (tmpFile.isFile())
      {
        V2CImageSet imgSet = V2CImageSet.createImageSet(tmpFile, false);
        if (imgSet != null && imgSet.isOK())
          return imgSet;
      }
    }
    return null;
  } // getSubIconImage()

  static String[] listAvatarDir()
  {
    if (!bAvatarDirChecked)
    {
      bAvatarDirChecked = true;
      fAvatarDir = getIconDir("avatar");
    }
    return listIconSubDir(fAvatarDir, true);
  } // listAvatarDir()

  static String[] listInlineMsgImgDir()
  {
    if (!bInlineMsgImgDirChecked)
    {
      bInlineMsgImgDirChecked = true;
      fInlineMsgImgDir = getIconDir("message");
    }
    return listIconSubDir(fInlineMsgImgDir, true);
  } // listInlineMsgImgDir()

  static String[] listTabImgDir()
  {
    if (!bTabImgDirChecked)
    {
      bTabImgDirChecked = true;
      fTabImgDir = getIconDir("tab");
    }
    return listIconSubDir(fTabImgDir, true);
  } // listTabImgDir()

  static String[] listCMDImgDir()
  {
    if (!bCMDImgDirChecked)
    {
      bCMDImgDirChecked = true;
      fCMDImgDir = getIconDir("command");
    }
    return listIconSubDir(fCMDImgDir, false);
  } // listCMDImgDir()

  /**
   * Builds a choice list. The first element is a fixed placeholder, sNashi or another escaped
   * label. It is followed by the distinct base names of non-empty files with a png, gif or jpg
   * extension, sorted while the placeholder stays first. On Windows the extension test and the
   * duplicate check ignore case, so a.PNG and A.gif yield a single entry.
   */
  private static String[] listIconSubDir(File fDir, boolean bIncludeNashi)
  {
    ArrayList resArray = new ArrayList();
    resArray.add(bIncludeNashi ? sNashi
                               : "\uFF08\u30C7\u30D5\u30A9\u30EB\u30C8\uFF09");
    if (fDir != null)
    {
      String extstr;
      File[] files = fDir.listFiles();
      if (files != null && files.length > 0)
      {
        boolean bWinType = V2CApp.isWinType();
        for (int i = 0; i < files.length; i++)
        {
          File file = files[i];
          if (file.isFile() && file.length() != 0)
          {
            extstr = file.getName();
            int len = extstr.length();
            // len > 4 requires at least one character before the dot, so a file named just .png is
            // skipped.
            if (len > 4 && extstr.charAt(len-4) == '.')
            {
              extstr = extstr.substring(len-3);
              if (bWinType)
                extstr = extstr.toLowerCase();
              if (extstr.equals("png") || extstr.equals("gif") ||
                   extstr.equals("jpg"))
              {
                extstr = file.getName().substring(0, len-4);
                int i2;
                for (i2 = resArray.size() - 1; i2 >= 0; i2--)
                {
                  String alStr = (String)resArray.get(i2);
                  if (!bWinType && extstr.equals(alStr) ||
                       bWinType && extstr.equalsIgnoreCase(alStr))
                    break;
                }
                if (i2 < 0)
                  resArray.add(extstr);
              } // match file extension here
            } // valid file name here
          } // file
        } // for
      } // if files exist
    } // if fDir != null

    int size = resArray.size();
    if (size > 1)
    {
      Collections.sort(resArray.subList(1, size));
    }

    return (String[])resArray.toArray(new String[ size ]);
  } // listIconSubDir()

  /**
   * Loads a class-path resource into buf. buf[0] holds the offset where data starts, and bytes 1
   * to iNameLen hold the resource name. A nonzero iWriteOffset is first added to every byte from 1
   * to buf[0]-1 before the name is built, and the data is afterwards passed through
   * V2CMiscUtil.convertResource. Returns the number of data bytes read, at most buf.length -
   * buf[0], or -1 when the resource is missing or reading fails.
   */
  static int getResource(byte[] buf, int iNameLen, int iWriteOffset)
  {
    InputStream is = null;
    int buflen = buf.length;
    int iStart = buf[ 0 ] & 0xFF; // offset of first read
    int readLen = iStart;
    try
    {
      if (iWriteOffset != 0)
      {
        // The name bytes are adjusted in place, so buf no longer holds its original values after
        // the call.
        for (int ind = iStart - 1; ind >= 1; ind--)
          buf[ ind ] += iWriteOffset;
      }
      is = (ownClass != null ? ownClass : (ownClass = loadClass("org.welrazo.v2c.V2CLocalFileHandler")))
      .getResourceAsStream(new String(buf, 1, iNameLen));

      if (is == null)
        return -1;
      int len;
      // Reading stops when the buffer is full, even if more data remains.
      while ((len = is.read(buf, readLen, buflen - readLen)) >= 0)
      {
        if (len > 0)
        {
          readLen += len;
          if (readLen >= buflen)
            break;
        }
      }
    }
    catch (Exception e) { return -1; }
    finally
    {
      closeInputStream(is);
    }
    if (iWriteOffset != 0)
      V2CMiscUtil.convertResource(buf, iStart, readLen - iStart);
    return readLen - iStart;
  } // getResource()

  /**
   * Always asks for the small variant, so the icon/item folder is tried before the class-path
   * resources.
   */
  static V2CImageSet getSystemImageSet(String sIconName)
  {
    V2CImageSet ret = V2CImageSet.createImageSet(
                       getSystemIconImage(sIconName, true));
    return ret.isOK() ? ret : null;
  }

  static ImageIcon getSystemIcon(String sIconName, boolean bSmall)
  {
    BufferedImage bImage = getSystemIconImage(sIconName, bSmall);
    return (bImage != null) ? new ImageIcon(bImage) : null;
  }

  /**
   * Looks for the image in this order. First a file of that name in icon/item, when bSmall is set
   * and the folder exists. Then a .png resource under pngicon, when bUsePNGResource is set. Last,
   * the raw resource under icon. An image with zero width or height counts as missing.
   */
  private static BufferedImage getSystemIconImage(String sIconName, boolean bSmall)
  {
    BufferedImage bImage = null;
    if (bSmall && iconDirExists())
    {
      File f = new File(fSmallIconDir, sIconName);
      if (f.isFile())
      {
        try
        {
          bImage = ImageIO.read(f);
        }
        catch (IOException e) { System.out.println(e.getMessage()); }
      }
    }
    if ((bImage == null || bImage.getWidth() <= 0 || bImage.getHeight() <= 0)
         && bImage == null)
    {
      if (bUsePNGResource)
        bImage = createImageFromPNGResource("pngicon", sIconName);
      if (bImage == null)
        bImage = createImageFromResource("icon", sIconName);
    }
    return (bImage != null && bImage.getWidth() > 0 && bImage.getHeight() > 0)
           ? bImage : null;
  }

  /**
   * Reads tbicon/<name> from the class path into a buffer sized by the reported content length;
   * lengths of 3 or less give null. Under Java Web Start the read is capped at 20000 bytes and
   * accepted from 1000 bytes up. Otherwise every byte of the reported length must arrive.
   */
  static byte[] getIconBytesFromResource(String sShortName)
  {
    URL url = (ownClass != null ? ownClass : (ownClass = loadClass("org.welrazo.v2c.V2CLocalFileHandler")))
                .getClassLoader().getResource("org/welrazo/v2c/tbicon/" + sShortName);
    if (url == null)
      return null;
    byte[] aRD = null;
    InputStream is = null;
    try
    {
      boolean bJWS = V2CApp.bJWS;
      URLConnection uc = url.openConnection();
      int iF = uc.getContentLength();
      if (iF <= 3)
        return null;
      if (bJWS && iF > 20000) // protection code
        iF = 20000;
      aRD = new byte[iF];
      is = uc.getInputStream();
      int iLen;
      for (iLen = 0; (iF = is.read(aRD, iLen, aRD.length - iLen)) >= 0; )
      {
        if ((iLen += iF) >= aRD.length)
          break;
      }
      if (bJWS ? iLen < 1000 : iLen < aRD.length)
        return null;
    }
    catch (IOException e) { System.out.println(e.getMessage()); }
    finally
    {
      closeInputStream(is);
    }
    return aRD;
  }

  /**
   * Decodes a raw image resource. All but the last two bytes are pixels, four bytes each, and
   * those last two bytes give width and height, so each is at most 255. The length must match
   * exactly: a 16 × 16 image has 16 × 16 × 4 = 1024 pixel bytes plus 2, so 1026 bytes. Band
   * offsets {3,2,1,0} for the R, G, B, A bands mean each pixel is stored as alpha, blue, green,
   * red.
   */
  private static BufferedImage createImageFromResource(String sPackSubstr,
                              String sImageName)
  {
    URL url = (ownClass != null ? ownClass : (ownClass = loadClass("org.welrazo.v2c.V2CLocalFileHandler")))
                .getClassLoader()
                 .getResource("org/welrazo/v2c/" + sPackSubstr + "/" + sImageName);
    BufferedImage ret = null;
    if (url == null)
      return null;
    try
    {
      URLConnection uc = url.openConnection();
      int iF = uc.getContentLength();
      if (iF <= 6)
        return null;
      byte[] aRD = new byte[ iF ];
      InputStream is = uc.getInputStream();
      int iLen;
      for (iLen = 0; (iF = is.read(aRD, iLen, aRD.length - iLen)) >= 0; )
      {
        if ((iLen += iF) >= aRD.length)
          break;
      }
      if (iLen < aRD.length)
        return null;
      int w = aRD[ aRD.length - 2 ] & 0xFF,
          h = aRD[ aRD.length - 1 ] & 0xFF;
      iF = w * h * 4;
      if (iF != aRD.length - 2)
        return null;

      ComponentColorModel cm;
      cm = new ComponentColorModel(
         ColorSpace.getInstance(ColorSpace.CS_sRGB),
         true, false,
         ColorModel.TRANSLUCENT, DataBuffer.TYPE_BYTE);

      WritableRaster raster = WritableRaster.createInterleavedRaster(
             new DataBufferByte(aRD, iF),
             w, h, w * 4, 4, new int[] { 3, 2, 1, 0 }, new Point(0, 0));

      ret = new BufferedImage(cm, raster, false, null);
    }
    catch (IOException e) { System.out.println(e.getMessage()); }
    return ret;
  } // createImageFromResource()

  static ImageIcon getSystemImage(String sIconName)
  {
    BufferedImage bImage = createImageFromPNGResource("image", sIconName);
    return (bImage != null) ? new ImageIcon(bImage) : null;
  }

  /**
   * Decided once in the static initializer.
   */
  private static final boolean bUsePNGResource;

  /**
   * Reads <sPackSubstr>/<name>.png from the class path with ImageIO. Catching NoClassDefFoundError
   * as well as IOException makes a missing image class yield null rather than an error in the
   * caller.
   */
  private static BufferedImage createImageFromPNGResource(String sPackSubstr,
                   String sImageName)
  {
    URL url = (ownClass != null ? ownClass : (ownClass = loadClass("org.welrazo.v2c.V2CLocalFileHandler")))
                 .getClassLoader().getResource("org/welrazo/v2c/" + sPackSubstr + "/" + sImageName + ".png");
    BufferedImage ret = null;
    if (url != null)
    {
      try
      {
        ret = ImageIO.read(url);
      } catch (IOException e) { System.out.println(e.getMessage()); }
      catch (NoClassDefFoundError ncdfe) { System.out.println(ncdfe.getMessage()); }
    }
    return (ret != null && ret.getWidth() > 0 && ret.getHeight() > 0) ? ret : null;
  } // createImageFromPNGResource()

  /**
   * Returns icon/toolbar/<name> only when it is a file. The folder lookup is cached with its flag,
   * like the other icon folders.
   */
  static File getToolBarIconFile(String sIconName)
  {
    if (sIconName == null)
      return null;
    if (!bToolBarIconDirChecked)
    {
      bToolBarIconDirChecked = true;
      fToolBarIconDir = getIconDir("toolbar");
    }
    if (fToolBarIconDir == null)
      return null;
    File f = new File(fToolBarIconDir, sIconName);
    return f.isFile() ? f : null;
  }

  static boolean bToolBarIconDirChecked;
  static File fToolBarIconDir;

  /**
   * Returns icon/<dirName> under the data folder, or null when either level is not a directory.
   */
  private static File getIconDir(String dirName)
  {
    File dir, icondir = new File(v2cDir, "icon");
    if (!icondir.isDirectory())
      return null;
    dir = new File(icondir, dirName);
    return dir.isDirectory() ? dir : null;
  }

  /**
   * Writes a thumbnail in a custom format. The first four bytes are 'V', '2', 'C' and a
   * compression flag. Then, inside gzip when flagged, come an alpha flag with a three-byte
   * big-endian width, a zero byte with a three-byte height, and each pixel as RGB or ARGB bytes.
   * Alpha is stored only when some pixel is not fully opaque. tryRestoreThumbnail reads the same
   * layout back.
   */
  static void saveThumbnail(File destFile, BufferedImage img)
  {
    if (destFile == null || img == null)
      return;
    OutputStream out = null;
    try
    {
      int w = img.getWidth();
      int h = img.getHeight();
      int iLen = w * h;
      if (iLen <= 0)
        return;
      out = new FileOutputStream(destFile);
      out = new BufferedOutputStream(out);
      int[] iMap = new int[ iLen ];
      img.getRGB(0, 0, w, h, iMap, 0, w);
      boolean bHasAlpha = false;
      for (int i = 0; i < iLen; i++)
      {
        if ((iMap[ i ] & 0xFF000000) != 0xFF000000)
        {
          bHasAlpha = true;
          break;
        }
      }
      // Compression is used when the body would exceed 512 bytes. An opaque 10 × 10 image needs 12
      // + 100 × 3 = 312 bytes and is stored plain; a 13 × 13 one needs 12 + 169 × 3 = 519 bytes
      // and is gzipped.
      boolean bCompress = 12 + iLen * (bHasAlpha ? 4 : 3) > 512;
      byte[] work = new byte[ 4 ];
      work[ 0 ] = 'V';
      work[ 1 ] = '2';
      work[ 2 ] = 'C';
      work[ 3 ] = (byte)(bCompress ? 1 : 0);
      out.write(work, 0, 4);
      // The four header bytes stay outside gzip, so the reader sees the flag before it wraps its
      // stream.
      if (bCompress)
        out = new GZIPOutputStream(out);
      work[ 0 ] = (byte)(bHasAlpha ? 1 : 0);
      work[ 1 ] = (byte)(w >>> 16);
      work[ 2 ] = (byte)(w >>> 8);
      work[ 3 ] = (byte) w;
      out.write(work, 0, 4);
      work[ 0 ] = (byte)0;
      work[ 1 ] = (byte)(h >>> 16);
      work[ 2 ] = (byte)(h >>> 8);
      work[ 3 ] = (byte) h;
      out.write(work, 0, 4);

      int i, j;
      for (i = 0; i < iLen; i++)
      {
        j = iMap[i];
        work[ 1 ] = (byte)(j >>> 16);
        work[ 2 ] = (byte)(j >>> 8);
        work[ 3 ] = (byte) j;
        // Opaque pixels write only work[1..3], dropping the alpha byte.
        if (bHasAlpha)
        {
          work[ 0 ] = (byte)(j >>> 24);
          out.write(work, 0, 4);
        }
        else
          out.write(work, 1, 3);
      }
      return;
    }
    catch (IOException ie) { ie.printStackTrace(); }
    finally
    {
      // Closing the outermost stream also finishes the gzip trailer when compression was used.
      closeOutputStream(out);
    }
  } // saveThumbnail()

  /**
   * Reads the saveThumbnail format back into an ARGB image. It returns null for a null file, a
   * wrong magic, any flag bit other than bit 0 in the fourth byte, a nonzero reserved byte before
   * the height, a zero-sized image or a truncated stream.
   */
  static BufferedImage tryRestoreThumbnail(File srcFile)
  {
    if (srcFile == null)
      return null;
    BufferedImage bi = null;
    InputStream in = null;
    try
    {
      in = new FileInputStream(srcFile);
      in = new BufferedInputStream(in);
      byte[] work = new byte[ 4 ];
      // Each header read must return exactly four bytes, or the file is rejected.
      int iLen = in.read(work, 0, 4);
      if (iLen != 4)
        return null;
      if (!(work[ 0 ] == 'V' && work[ 1 ] == '2' && work[ 2 ] == 'C'))
        return null;
      if ((work[ 3 ] & 0xFE) != 0)
        return null;
      boolean bCompress = (work[ 3 ] & 0x01) != 0;
      if (bCompress)
        in = new GZIPInputStream(in);

      iLen = in.read(work, 0, 4);
      if (iLen != 4)
        return null;
      boolean bHasAlpha = (work[ 0 ] & 0x01) != 0;
      int w = ((work[ 1 ] & 0xFF) << 16) | ((work[ 2 ] & 0xFF) << 8) | (work[ 3 ] & 0xFF);
      iLen = in.read(work, 0, 4);
      if (iLen != 4)
        return null;
      if (work[ 0 ] != 0)
        return null;
      int h = ((work[ 1 ] & 0xFF) << 16) | ((work[ 2 ] & 0xFF) << 8) | (work[ 3 ] & 0xFF);
      iLen = w * h;
      if (iLen <= 0)
        return null;
      int sLen = bHasAlpha ? 4 : 3;
      int index = 0;
      int[] iMap = new int[ iLen ];
      for (int i = 0, j; i < iLen; i++)
      {
        // Each pixel fills the tail of work: three bytes go to work[1..3] and four to work[0..3].
        // The loop repeats because read may return fewer bytes than asked.
        index = sLen;
        while (index > 0)
        {
          j = in.read(work, 4 - index, index);
          if (j <= 0)
            return null;
          index -= j;
        }
        // Opaque pixels get alpha 0xFF, and a stored alpha is shifted into the top byte.
        iMap[ i ] = (bHasAlpha ? (work[ 0 ] << 24) : 0xFF000000)
                           | ((work[ 1 ] & 0xFF) << 16)
                           | ((work[ 2 ] & 0xFF) << 8)
                           | (work[ 3 ] & 0xFF);
      }
      bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
      bi.setRGB(0, 0, w, h, iMap, 0, w);
      return bi;
    }
    catch (IOException ie) { ie.printStackTrace(); }
    finally
    {
      closeInputStream(in);
    }
    return bi;
  } // tryRestoreThumbnail()

  /**
   * Looks in the sound folder, found once and cached with its flag, for sValue with .wav, .au, .af
   * or .aiff, each tried in lower then upper case. Returns the first existing file, or null.
   */
  static File getSoundFile(String sValue)
  {
    if (!bSoundDirChecked)
    {
      bSoundDirChecked = true;
      fSoundDir = getSoundDir();
    }
    if (fSoundDir == null)
      return null;
    String[] extCand =
     { ".wav", ".WAV", ".au", ".AU", ".af", ".AF", ".aiff", ".AIFF" };
    File compFile;
    for (int i = 0; i < extCand.length; i++)
    {
      compFile = new File(fSoundDir, sValue + extCand[ i ]);
      if (compFile.isFile())
        return compFile;
    }
    return null;
  } // getSoundFile()

  static boolean bSoundDirChecked;
  static File fSoundDir;

  static File getSoundDir()
  {
    File soundDir = new File(v2cDir, "sound");
    return soundDir.isDirectory() ? soundDir : null;
  }

  static File getListFile(String sListName)
  {
    return new File(fListDir, sListName);
  }

  /**
   * Built-in configuration files come from the conf package on the class path and are read as
   * UTF-8.
   */
  static BufferedReader getConfigReader(String sFName)
  {
    return getJarFileReader("org/welrazo/v2c/conf/" + sFName, sConfigCharSet);
  }

  /**
   * Opens a class-path resource as a BufferedReader in sEncode. Returns null when the resource is
   * missing, the encoding is unknown or opening fails. The caller must close the reader.
   */
  static BufferedReader getJarFileReader(String sFName, String sEncode)
  {
    ClassLoader cl = (ownClass != null ? ownClass : (ownClass = loadClass("org.welrazo.v2c.V2CLocalFileHandler")))
                         .getClassLoader();
    URL url = cl.getResource(sFName);
    if (url == null)
      return null;
    InputStream in = null;
    InputStreamReader isr = null;
    try
    {
      in = url.openStream();
      if (in == null)
        return null;
      isr = new InputStreamReader(in, sEncode);
    }
    catch (UnsupportedEncodingException ue)
    { System.out.println(ue.getMessage()); }
    catch (IOException ie) { System.out.println(ie.getMessage()); }
    catch (NullPointerException ne)
    { System.out.println(ne.getMessage()); }
    if (isr == null)
      return null;
    return new BufferedReader(isr);
  } // getJarFileReader()

  static BufferedInputStream getJarFileInputStream(String sFName)
  {
    ClassLoader cl = (ownClass != null ? ownClass : (ownClass = loadClass("org.welrazo.v2c.V2CLocalFileHandler")))
                         .getClassLoader();
    URL url = cl.getResource(sFName);
    if (url == null)
      return null;
    InputStream in = null;
    try
    {
      in = url.openStream();
    }
    catch (IOException ie) { System.out.println(ie.getMessage()); }
    catch (NullPointerException ne)
    { System.out.println(ne.getMessage()); }
    return (in != null) ? new BufferedInputStream(in) : null;
  }

  static File getUserConfigFile(String sFName)
  {
    return new File(v2cDir, sFName);
  }

  /**
   * Reads a whole UTF-8 class-path resource, ending every line with '\n' whatever the original
   * line ends were, so non-empty text always ends with a newline. Returns null when the resource
   * is missing or unreadable.
   */
  static String restoreTextResource(String sFName)
  {
    ClassLoader cl = (ownClass != null ? ownClass : (ownClass = loadClass("org.welrazo.v2c.V2CLocalFileHandler")))
                         .getClassLoader();
    URL url = cl.getResource(sFName);
    if (url == null)
      return null;
    BufferedReader br = null;
    StringBuffer sb = new StringBuffer();
    String bStr;
    try
    {
      br = new BufferedReader(new InputStreamReader(url.openStream(), sConfigCharSet));
      while ((bStr = br.readLine()) != null)
      {
        sb.append(bStr).append('\n');
      }
    }
    catch (Exception e) { System.out.println(e.getMessage()); return null; }
    finally
    {
      closeReader(br);
    }
    return sb.toString();
  } // restoreTextResource()

  static BufferedReader getUserConfigReader(String sFName)
  {
    return getUserConfigReader(sFName, sConfigCharSet);
  }

  /**
   * The readers and writers here resolve sFName against the data folder, and configuration files
   * default to UTF-8.
   */
  static BufferedReader getUserConfigReader(String sFName, String sEncode)
  {
    InputStreamReader isr = getInputStreamReader(new File(v2cDir, sFName), sEncode);
    return (isr == null) ? null : new BufferedReader(isr);
  }

  static BufferedWriter getUserConfigWriter(String sFName)
  {
    return getUserConfigWriter(sFName, sConfigCharSet, false);
  }

  static BufferedWriter getUserConfigWriter(String sFName, boolean bAppend)
  {
    return getUserConfigWriter(sFName, sConfigCharSet, bAppend);
  }

  static BufferedWriter getUserConfigWriter(String sFName, String sEncode)
  {
    return getUserConfigWriter(sFName, sEncode, false);
  }

  /**
   * getOutputStreamWriter creates parent folders. A null result means they, or the file, could not
   * be opened.
   */
  static BufferedWriter getUserConfigWriter(String sFName, String sEncode,
         boolean bAppend)
  {
    OutputStreamWriter osw = getOutputStreamWriter(new File(v2cDir, sFName), bAppend, sEncode);
    return (osw == null) ? null : new BufferedWriter(osw);
  }

  static File getBBSDir()
  {
    return fBBSDir;
  }

  static File getBBSPropertyFile(V2CBBS bbs)
  {
    return new File(new File(fBBSDir, bbs.getID()), "bbsprops.txt");
  }

  static File getFileInBBSDir(V2CBBS bbs, String sFName)
  {
    return new File(new File(fBBSDir, bbs.getID()), sFName);
  }

  /**
   * True only when BBS is not a directory but bbs is. On a case-insensitive file system both names
   * reach the same folder, so there this returns false.
   */
  static boolean checkLCBBSDir()
  {
    if (fBBSDir.isDirectory())
      return false;
    return new File(v2cDir, "bbs").isDirectory();
  }

  /**
   * RSS files are read and written as UTF-8 inside the RSS folder.
   */
  static BufferedReader getRSSReader(String sFName)
  {
    return getBufferedReader(new File(fRSSDir, sFName), sConfigCharSet);
  }

  static BufferedWriter getRSSWriter(String sFName)
  {
    return getBufferedWriter(new File(fRSSDir, sFName), false, sConfigCharSet);
  }

  static File getWebSearchFile(String sFName)
  {
    return new File(fWebSearchDir, sFName);
  }

  static File getScriptTLFile(String sFName)
  {
    return new File(fScriptTLDir, sFName);
  }

  static void createTmpDir()
  {
    if (!fTmpDir.exists()) fTmpDir.mkdir();
  }

  /**
   * Creates tmp on demand and returns a path in it; the file itself is not created.
   */
  static File getTempFile(String sFName)
  {
    createTmpDir();
    return new File(fTmpDir, sFName);
  }

  /**
   * Counter for unnamed temp files, read and incremented only inside the synchronized getTempFile.
   */
  static int iTempFileNumber;

  /**
   * Yields tmp/tmpN with a rising N, deleting any old file of that name. If the delete fails the
   * next number is tried, so the returned path does not exist when it is returned.
   */
  static synchronized File getTempFile()
  {
    File f;
    do
    {
      f = getTempFile("tmp" + iTempFileNumber++);
      if (f.exists())
        f.delete();
    } while (f.exists());
    return f;
  }

  /**
   * Compares the last iLen bytes of f with b[0..iLen-1]. Returns false when the file is shorter,
   * cannot be opened or cannot be read.
   */
  static boolean fileEndEquals(File f, byte[] b, int iLen)
  {
    int len, fLen = (int)f.length();
    if (fLen < iLen) return false;
    RandomAccessFile raf = getRandomAccessFile(f);
    if (raf == null) return false;
    try
    {
      raf.seek(fLen - iLen);
      for (len = 0; len < iLen; len++)
        if (b[ len ] != raf.readByte())
          return false;
      return true;
    }
    catch (IOException ie) { System.out.println(ie.getMessage()); }
    finally
    {
      try { raf.close(); } catch (IOException ie) {}
    }
    return false;
  } // fileEndEquals()

  static File getResStyleDir()
  {
    return fResStyleDir;
  }

  static File getResStyleDir(String sFName)
  {
    return (sFName != null) ? new File(fResStyleDir, sFName) : null;
  }

  /**
   * sResName uses '/' like a resource path and is converted to the local separator before the
   * lookup. Returns null when the file is missing or unreadable.
   */
  static BufferedImage readImage(File folderDir, String sResName)
  {
    String fs = sFileSeparator;
    if (!fs.equals("/"))
      sResName = V2CMiscUtil.replaceAll(sResName, "/", fs);
    File imageFile = new File(folderDir, sResName);
    BufferedImage res = null;
    if (imageFile.isFile())
    {
      try
      {
        res = ImageIO.read(imageFile);
      }
      catch (IOException ie) { System.out.println(ie.getMessage()); }
    }
    return res;
  } // readImage()

  /**
   * Sixteen image folders named 0-9 and a-f. getImageFile picks one by the first character of the
   * V2CSHA1Value string.
   */
  static File[] getImageSubFolders()
  {
    final String[] folders =
    { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f" };
    File[] files = new File[ folders.length ];
    for (int i = 0; i < files.length; i++)
      files[ i ] = new File(fImageDir, folders[ i ]);
    return files;
  }

  static File[] getThumbnailCacheSubFolders()
  {
    return getSubImageSubFolders(true);
  }

  static File[] getImagePropertySubFolders()
  {
    return getSubImageSubFolders(false);
  }

  /**
   * Thirty-two folders named 0-9 and A-V. Thumbnails are filed by the first character of
   * toB32HString, and image properties by the first character of toString.
   */
  private static File[] getSubImageSubFolders(boolean bThumbnailCache)
  {
    final String[] folders =
 { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C",
  "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
  "N", "O", "P", "Q", "R", "S", "T", "U", "V" };
    File[] files = new File[ folders.length ];
    for (int i = 0; i < files.length; i++)
      files[ i ] = new File(
                   (bThumbnailCache ? fThumbnailCacheDir : fImagePropDir),
                                      folders[ i ]);
    return files;
  } // getSubImageSubFolders()

  static boolean isThumbnailCacheRootExists()
  {
    return fThumbnailCacheDir.exists();
  }

  /**
   * The cache path is thumbs/<first character>/<full string>.
   */
  static File getThumbnailCacheFile(int stype, long ll0, long ll1)
  {
    String val = V2CSHA1Value.toB32HString(stype, ll0, ll1);
    return new File(new File(fThumbnailCacheDir, val.substring(0, 1)), val);
  }

  /**
   * Image property files get a .txt suffix, and their folder comes from the first character.
   */
  static File getImagePropFile(int stype, long ll0, long ll1)
  {
    String val = V2CSHA1Value.toString(stype, ll0, ll1);
    val += ".txt";
    return new File(new File(fImagePropDir, val.substring(0, 1)), val);
  }

  static File getImageFile(int stype, long ll0, long ll1, String sExt)
  {
    // The optional extension is appended to the hash string before the folder is chosen from its
    // first character.
    String val = V2CSHA1Value.toString(stype, ll0, ll1);
    if (sExt != null) val += sExt;
    return new File(new File(fImageDir, val.substring(0, 1)), val);
  }

  static File getTmpImageCacheFile(int index)
  {
    // The name is img plus five digits: index 3 gives tmp/download/img00003.
    return new File(fTmpImageDir, "img" + dfFNum.format(index));
  }

  /**
   * Moves a downloaded temp file to its hash-named place. If the target exists, the temp file is
   * dropped and true is returned. A plain file blocking the target folder is removed and the
   * folder created. When renameTo fails, the data is copied instead, the temp file is deleted, and
   * the copy result is returned.
   */
  static boolean renameTmpImageFile(File tmpFile, int stype,
            long ll0, long ll1, String sExt)
  {
    File dest = getImageFile(stype, ll0, ll1, sExt);
    if (dest.exists())
    {
      tmpFile.delete();
      return true;
    }
    File dstDir = dest.getParentFile();
    if (!dstDir.isDirectory())
    {
      if (dstDir.isFile() && !dstDir.delete())
        return false;
      if (!dstDir.mkdirs())
        return false;
    }
    if (tmpFile.renameTo(dest))
      return true;
    else
    {
      boolean bRet = copyFile(tmpFile, dest, false);
      tmpFile.delete();
      return bRet;
    }
  } // renameTmpImageFile()

  /**
   * Copies a cached image to tmp/img/<sDstFName>, overwriting any file there, and returns the
   * copy. Returns null when the cache file is missing or empty, or the folder cannot be made.
   */
  static File createExpImageFile(int stype, long ll0, long ll1,
                  String sExt, String sDstFName)
  {
    File dest;
    File f = getImageFile(stype, ll0, ll1, sExt);
    if (!f.isFile() || f.length() == 0L)
      return null;
    if (!fExpImageDir.isDirectory())
    {
      if (fExpImageDir.isFile())
        fExpImageDir.delete();
      fExpImageDir.mkdirs();
      if (!fExpImageDir.isDirectory())
        return null;
    }
    dest = new File(fExpImageDir, sDstFName);
    return copyFile(f, dest, true) ? dest : null;
  } // createExpImageFile()

  /**
   * Deletes every plain file in tmp/img and leaves subfolders alone.
   */
  static void clearExpImageFiles()
  {
    if (!fExpImageDir.isDirectory()) return;
    File[] files = fExpImageDir.listFiles();
    if (files == null) return;
    for (int i = 0; i < files.length; i++)
    {
      File f = files[ i ];
      if (f.isFile())
        f.delete();
    }
  }

  /**
   * Deletes plain files in tmp whose names start with YT_ and end with .html.
   */
  static void clearTempYTFiles()
  {
    if (!fTmpDir.isDirectory()) return;
    File[] files = fTmpDir.listFiles();
    if (files == null) return;
    for (int i = 0; i < files.length; i++)
    {
      File f = files[ i ];
      if (f.isFile())
      {
        String name = f.getName();
        if (name.startsWith("YT_") && name.endsWith(".html"))
          f.delete();
      }
    }
  }

  /**
   * Names are a prefix plus five digits: index 42 gives rss00042.rdf, rss00042.txt and
   * rsl00042.txt.
   */
  static File getRSSCacheFile(int index)
  {
    return new File(fRSSDir, "rss" + dfFNum.format(index) + ".rdf");
  }

  static File getRSSPropertyFile(int index)
  {
    return new File(fRSSDir, "rss" + dfFNum.format(index) + ".txt");
  }

  static File getRSSLastLinkFile(int index)
  {
    return new File(fRSSDir, "rsl" + dfFNum.format(index) + ".txt");
  }

  static File getThreadCacheFile(int index)
  {
    return new File(fWebSearchDir,
                    "wsc" + dfFNum.format(index) + ".txt");
  }

  static File getSTLCacheFile(int index)
  {
    return new File(fScriptTLDir,
                    "stl" + dfFNum.format(index) + ".txt");
  }

  /**
   * Memo files live in memo/<nid>. Ids of zero or below have no file, and getMemoText then returns
   * null through restoreFromFile.
   */
  private static File getMemoFile(int nid)
  {
    return nid > 0 ? new File(new File(v2cDir, "memo"), String.valueOf(nid))
                   : null;
  }

  static String getMemoText(int nid)
  {
    return restoreFromFile(getMemoFile(nid), sConfigCharSet);
  }

  /**
   * A null or empty text deletes the memo rather than saving an empty file.
   */
  static void saveMemoText(int nid, String sNewText)
  {
    File f = getMemoFile(nid);
    if (f == null)
      return;
    if (sNewText != null && sNewText.length() > 0)
      saveToFile(f, sNewText, sConfigCharSet);
    else
      f.delete();
  }

  /**
   * True when the file's bytes form a prefix of bMessage. An empty file matches; a longer file, or
   * one with any differing byte, does not. For the message abc, a file holding ab returns true and
   * one holding abd returns false.
   */
  static boolean checkFileContents(File f, byte[] bMessage)
  {
    if (f == null || bMessage == null)
      return false;
    int bmLen = bMessage.length;
    int len, fLen = (int)f.length();
    if (!f.isFile() || fLen > bmLen)
      return false;
    if (fLen == 0)
      return true;
    InputStream fi = getInputStream(f);
    if (fi == null)
      return false;
    byte[] temp = new byte[ 1024 ];
    int index = 0;
    try
    {
      while ((len = fi.read(temp)) > 0)
      {
        if (index + len > bmLen)
          return false;
        for (int i = 0; i < len; i++)
        {
          if (temp[ i ] != bMessage[ index++ ])
            return false;
        }
      }
      return true;
    }
    catch (IOException ie) {}
    finally
    {
      closeInputStream(fi);
    }
    return false;
  } // checkFileContents()

  static String restoreFromFile(File file)
  {
    return restoreFromFile(file, sDefCharset);
  }

  /**
   * Reads a whole text file into a String. Returns null for a null, missing, non-file or empty
   * input, or on an I/O error. EUC-JP is read one char per byte as ISO-8859-1 and then converted
   * by V2CJPConverter, so that class does the decoding rather than the JDK charset.
   */
  static String restoreFromFile(File file, String sEncoding)
  {
    if (file == null || !file.isFile() || file.length() == 0)
      return null;

    boolean bEUCJP = "EUC-JP".equals(sEncoding);

    if (bEUCJP)
      sEncoding = "ISO-8859-1";
    // The byte length is only a starting capacity; the number of chars can differ from it.
    StringBuffer sb = new StringBuffer((int)file.length());
    BufferedReader br = null;
    try
    {
      char[] cBuf = new char[ 1024 ];
      int len;
      br = new BufferedReader(new InputStreamReader(new FileInputStream(file), sEncoding));

      // For a non-empty buffer, Reader.read returns at least one char or -1, so this loop ends
      // only at end of stream.
      for ( ; (len = br.read(cBuf, 0, cBuf.length)) > 0 && len >= 0; )
      {
        if (len > 0)
          sb.append(cBuf, 0, len);
      }
    }
    catch (IOException ie)
    {
      return null;
    }
    finally
    {
      if (br != null)
      {
        try
        {
          br.close(); br = null;
        }
        catch (IOException ie) {}
      }
    }
    String ret = sb.toString();

    if (bEUCJP)
      ret = V2CJPConverter.convertISO88591ToCP51232(ret);
    return ret;
  } // restoreFromFile()

  /**
   * Returns all lines without their terminators, or null when the file cannot be opened or read.
   */
  static String[] readLines(File file, String sCharset)
  {
    ArrayList result = new ArrayList();
    BufferedReader br = null;
    try
    {
      String bStr;
      br = new BufferedReader(new InputStreamReader(new FileInputStream(file), sCharset));
      while ((bStr = br.readLine()) != null)
        result.add(bStr);
    }
    catch (IOException ie) { return null; }
    finally
    {
      if (br != null)
        try
        {
          br.close(); br = null;
        }
        catch (IOException ie) {}
    }
    return (String[])result.toArray(new String[ result.size() ]);
  } // readLines()

  /**
   * Appends the file's text, decoded in the default charset, to sb. On an error it returns false,
   * and sb may already hold part of the text.
   */
  static boolean restoreFromFile(File file, StringBuffer sb)
  {
    BufferedReader br = null;
    try
    {
      char[] cBuf = new char[ 1024 ];
      int len;
      br = new BufferedReader(new InputStreamReader(new FileInputStream(file), sDefCharset));

      for ( ; (len = br.read(cBuf, 0, cBuf.length)) > 0 && len >= 0; )
      {
        if (len > 0)
          sb.append(cBuf, 0, len);
      }
      br.close(); br = null;
    }
    catch (IOException ie)
    {
      System.out.println(ie.getMessage());
      return false;
    }
    finally
    {
      if (br != null)
      {
        try
        {
          br.close(); br = null;
        }
        catch (IOException ie) {}
      }
    }
    return true;
  } // restoreFromFile()

  static byte[] restoreBytesFromFile(File file)
  {
    return restoreBytesFromFile(file, (int)file.length());
  }

  /**
   * Reads the first tLen bytes of the file. Returns null when tLen is zero or larger than the
   * file, or when the file cannot be opened or read. If the stream ends early, the rest of the
   * array stays zero.
   */
  static byte[] restoreBytesFromFile(File file, int tLen)
  {
    if (tLen == 0 || tLen > (int)file.length())
      return null;

    InputStream fi = getInputStream(file);
    if (fi == null)
      return null;

    int len, index = 0;
    byte[] temp = new byte[ tLen ];

    try
    {
      while (true)
      {
        if ((len = fi.read(temp, index, tLen - index)) >= 0)
        {
          if (index + len < tLen)
            index += len;
          else
            break;
        }
        else
          break;
      }
    }
    catch (IOException ie)
    {
      System.out.println(ie.getMessage());
      return null;
    }
    finally
    {
      try
      {
        fi.close(); fi = null;
      }
      catch (IOException e) {}
    }
    return temp;
  } // restoreBytesFromFile()

  static String readLogFile()
  {
    int LINES = 1000;
    String[] sLogs = new String[ LINES ];
    BufferedReader br = null;
    StringBuffer sb;
    try
    {
      String bStr;
      int index = 0;
      br = new BufferedReader(new InputStreamReader(new FileInputStream(fV2CLogFile), sConfigCharSet));
      while ((bStr = br.readLine()) != null)
        sLogs[ index++ % LINES ] = bStr;
      if (index == 0)
        return "";
      sb = new StringBuffer();
      if (index > LINES)
      {
        sb.append("\u2026 ");
        sb.append(index - LINES);
        sb.append(" \u884C\u304C\u7701\u7565\u3055\u308C\u307E\u3057\u305F \u2026\n\n");
        index %= LINES;
        for (int i = index; i < LINES; i++)
        {
          sb.append(sLogs[ i ]);
          sb.append('\n');
        }
      }
      for (int i = 0; i < index; i++)
      {
        sb.append(sLogs[ i ]);
        sb.append('\n');
      }
    }
    catch (IOException ie) { return null; }
    finally
    {
      if (br != null)
        try
        {
          br.close(); br = null;
        }
        catch (IOException ie) {}
    }
    return sb.toString();
  } // readLogFile()

  static BufferedReader getUserSaveFileReader(String sFName)
  {
    return getSaveFileReader(getUserConfigFile(sFName), sConfigCharSet);
  }

  static BufferedReader getUserSaveFileReader(String sFName, String sEncode)
  {
    return getSaveFileReader(getUserConfigFile(sFName), sEncode);
  }

  static BufferedReader getSaveFileReader(File saveFile)
  {
    return getSaveFileReader(saveFile, sConfigCharSet);
  }

  /**
   * Opens a settings file, falling back to its _new twin from getTmpSaveFile. When only the twin
   * exists, it is first renamed to the real name. Returns null when neither file exists or the
   * rename fails.
   */
  static BufferedReader getSaveFileReader(File saveFile, String sEncode)
  {
    if (saveFile == null)
      return null;
    if (!saveFile.exists())
    {
      // fall back to the temporary save file, if one is left
      File saveFileTmp = getTmpSaveFile(saveFile);
      if (saveFileTmp == null || !saveFileTmp.exists())
        return null;
      saveFileTmp.renameTo(saveFile);
      if (!saveFile.exists())
        return null;
    }
    return getBufferedReader(saveFile, sEncode);
  }

  /**
   * Maps name.txt to name_new.txt in the same folder, so usrprops.txt gives usrprops_new.txt. A
   * name that does not end in .txt, or is only .txt, gives null.
   */
  static File getTmpSaveFile(File saveFile)
  {
    if (saveFile == null)
      return null;
    String name = saveFile.getName();
    if (name == null)
      return null;
    int len = name.length();
    if (len <= 4 || !name.endsWith(".txt"))
      return null;

    File parentDir = saveFile.getParentFile();
    if (parentDir == null)
      return null;
    return new File(parentDir, name.substring(0, len - 4) +
                     "_new" + name.substring(len - 4));
  }

  /**
   * These close helpers accept null and swallow IOException, so they can run in finally blocks
   * without hiding an earlier exception.
   */
  static void closeInputStream(InputStream is)
  {
    if (is != null)
    {
      try
      {
        is.close();
      }
      catch (IOException ie) {}
    }
  }

  static void closeOutputStream(OutputStream os)
  {
    if (os != null)
    {
      try
      {
        os.close();
      }
      catch (IOException ie) {}
    }
  }

  static void closeReader(Reader r)
  {
    if (r != null)
    {
      try
      {
        r.close();
      }
      catch (IOException ie) {}
    }
  }

  static void closeWriter(Writer w)
  {
    if (w != null)
    {
      try
      {
        w.close();
      }
      catch (IOException ie) {}
    }
  }

  static void closeRandomAccessFile(RandomAccessFile raf)
  {
    if (raf != null)
    {
      try
      {
        raf.close();
      }
      catch (IOException ie) {}
    }
  }

  /**
   * Opens the file read-only; a missing file prints a message and returns null.
   */
  static RandomAccessFile getRandomAccessFile(File f)
  {
    RandomAccessFile ret = null;
    try
    {
      ret = new RandomAccessFile(f, "r");
    }
    catch (FileNotFoundException fe)
    {
      System.out.println(fe.getMessage());
    }
    return ret;
  }

  static DataInputStream getDataInputStream(File file)
  {
    BufferedInputStream bi = getBufferedInputStream(file);
    return (bi != null) ? new DataInputStream(bi) : null;
  }

  static BufferedInputStream getBufferedInputStream(File file)
  {
    InputStream fi = getInputStream(file);
    if (fi == null)
      return null;
    return new BufferedInputStream(fi);
  }

  static InputStream getInputStream(File file)
  {
    InputStream fi = null;
    try
    {
      fi = new FileInputStream(file);
    }
    catch (FileNotFoundException fe) {}
    return fi;
  }

  static DataOutputStream getDataOutputStream(File file)
  {
    BufferedOutputStream bo = getBufferedOutputStream(file);
    return (bo != null) ? new DataOutputStream(bo) : null;
  }

  static BufferedOutputStream getBufferedOutputStream(File file)
  {
    return getBufferedOutputStream(file, false);
  }

  static BufferedOutputStream getBufferedOutputStream(File file, boolean bAppend)
  {
    OutputStream fo = getOutputStream(file, bAppend);
    if (fo == null)
      return null;
    return new BufferedOutputStream(fo);
  }

  static OutputStream getOutputStream(File file)
  {
    return getOutputStream(file, false);
  }

  /**
   * Creates missing parent folders before opening. Returns null when they cannot be made or the
   * file cannot be opened. With bAppend false, an existing file is truncated.
   */
  static OutputStream getOutputStream(File file, boolean bAppend)
  {
    File parentDir = file.getParentFile();
    if (!parentDir.exists())
    {
      if (!parentDir.mkdirs())
        return null;
    }
    FileOutputStream fo = null;
    try
    {
      fo = new FileOutputStream(file, bAppend);
    }
    catch (FileNotFoundException fe)
    {
      System.out.println(fe.getMessage());
    }
    return fo;
  } // getOutputStream()

  static BufferedReader getBufferedReader(File file)
  {
    return getBufferedReader(file, sDefCharset);
  }

  static BufferedReader getBufferedReader(File file, String sCharset)
  {
    InputStreamReader isr = getInputStreamReader(file, sCharset);
    return (isr == null) ? null : new BufferedReader(isr);
  }

  static InputStreamReader getInputStreamReader(File file)
  {
    return getInputStreamReader(file, sDefCharset);
  }

  static InputStreamReader getInputStreamReader(File file, String sCharset)
  {
    InputStreamReader isr = null;
    try
    {
      isr = new InputStreamReader(new FileInputStream(file), sCharset);
    }
    catch (UnsupportedEncodingException un)
    { System.out.println(un.getMessage()); }
    catch (FileNotFoundException fe) {}
    return isr;
  } // getInputStreamReader()

  static BufferedWriter getBufferedWriter(File file)
  {
    return getBufferedWriter(file, false, sDefCharset);
  }

  static BufferedWriter getBufferedWriter(File file, boolean bAppend)
  {
    return getBufferedWriter(file, bAppend, sDefCharset);
  }

  static BufferedWriter getBufferedWriter(File file, String sCharset)
  {
    return getBufferedWriter(file, false, sCharset);
  }

  static BufferedWriter getBufferedWriter(File file, boolean bAppend, String sCharset)
  {
    OutputStreamWriter osw = getOutputStreamWriter(file, bAppend, sCharset);
    return (osw == null) ? null : new BufferedWriter(osw);
  }

  static OutputStreamWriter getOutputStreamWriter(File file, boolean bAppend)
  {
    return getOutputStreamWriter(file, bAppend, sDefCharset);
  }

  /**
   * Returns null when the file has no parent path, the parent cannot be created, the charset is
   * unknown or the file cannot be opened.
   */
  static OutputStreamWriter getOutputStreamWriter(File file, boolean bAppend, String sCharset)
  {
    File parentDir = file.getParentFile();
    if (parentDir == null || !parentDir.exists()
         && !parentDir.mkdirs())
      return null;
    OutputStreamWriter osw = null;
    try
    {
      osw = new OutputStreamWriter(new FileOutputStream(file, bAppend), sCharset);
    }
    catch (UnsupportedEncodingException un)
    { System.out.println(un.getMessage()); }
    catch (FileNotFoundException fe)
    { System.out.println(fe.getMessage()); }
    return osw;
  } // getOutputStreamWriter()

  static boolean saveUserConfig(String sFName, String sText)
  {
    return saveToFile(new File(v2cDir, sFName), sText, sConfigCharSet);
  }

  /**
   * True only when f is a file whose length equals b.length and all of whose bytes match. The
   * bytes are compared 1024 at a time.
   */
  static boolean contentsEquals(File f, byte[] b)
  {
    if (f == null || b == null)
      return false;
    if (!f.isFile() || f.length() != b.length)
      return false;
    BufferedInputStream bi = getBufferedInputStream(f);
    if (bi == null)
      return false;
    try
    {
      byte[] temp = new byte[ 1024 ];
      int len, index = 0;
      while (true)
      {
        len = bi.read(temp);
        if (len < 0)
          break;
        if (len > 0)
        {
          for (int i = 0; i < len; i++)
          {
            if (temp[ i ] != b[ index + i ])
              return false;
          }
          index += len;
        }
      }
      return index == b.length;
    }
    catch (IOException ie) { System.out.println("error in contentsEquals !");
                 ie.printStackTrace(); }
    finally
    {
      try { bi.close(); } catch (IOException ie) {}
    }
    return false;
  } // contentsEquals()

  static boolean saveToFile(File file, String sText)
  {
    return saveToFile(file, sText, false, sDefCharset);
  }

  static boolean saveToFile(File file, String sText, String sCharset)
  {
    return saveToFile(file, sText, false, sCharset);
  }

  static boolean appendToFile(File file, String sText, String sCharset)
  {
    return saveToFile(file, sText, true, sCharset);
  }

  /**
   * Writes sText in sCharset, creating parent folders. EUC-JP text is first converted by
   * V2CJPConverter and written as ISO-8859-1, the reverse of restoreFromFile. Returns false when
   * the writer cannot be opened or the write fails; errors during close are ignored.
   */
  static boolean saveToFile(File file, String sText, boolean bAppend, String sCharset)
  {
    if ("EUC-JP".equals(sCharset))
    {
      sText = V2CJPConverter.convertCP51232ToISO88591(sText);
      sCharset = "ISO-8859-1";
    }
    OutputStreamWriter fw;
    fw = getOutputStreamWriter(file, bAppend, sCharset);
    if (fw == null)
    {
      System.out.println("error in getOutputStreamWriter: " + file);
      return false;
    }
    try
    {
      fw.write(sText, 0, sText.length());
    }
    catch (IOException ie)
    {
      System.out.println("error in saveToFile: write to " + file);
      return false;
    }
    finally
    {
      closeWriter(fw);
    }
    return true;
  }

  /**
   * Writes b as the whole new content of the file, creating parent folders.
   */
  static boolean saveToFile(File file, byte[] b)
  {
    OutputStream fo = getOutputStream(file);
    if (fo == null)
    {
      System.out.println("error in getOutputStream: " + file);
      return false;
    }
    try
    {
      fo.write(b);
    }
    catch (IOException ie)
    {
      System.out.println("error in saveToFile: write to " + file);
      return false;
    }
    finally
    {
      closeOutputStream(fo);
    }
    return true;
  }

  /**
   * Copies a class-path resource byte for byte to saveFile, overwriting it; parent folders are not
   * created here. Returns false when the resource is missing or copying fails.
   */
  static boolean copyFromJarFile(String sFName, File saveFile)
  {
    BufferedInputStream fi = getJarFileInputStream(sFName);
    if (fi == null)
      return false;
    BufferedOutputStream fo = null;
    try
    {
      fo = new BufferedOutputStream(new FileOutputStream(saveFile));
      byte[] temp = new byte[ 1024 ];
      int len;
      while ((len = fi.read(temp)) >= 0)
      {
        if (len > 0)
          fo.write(temp, 0, len);
      }
    }
    catch (IOException ie) { return false; }
    finally
    {
      try { fi.close(); } catch (IOException ie) {}
      if (fo != null)
      {
        try { fo.close(); } catch (IOException ie) {}
      }
    }
    return true;
  } // copyFromJarFile()

  /**
   * Seeds a missing settings file from deffile/<name> on the class path. It does nothing when the
   * file or its _new twin exists, since getSaveFileReader can recover from the twin. Lines are
   * copied one by one, so line ends become the platform's.
   */
  static void checkDefaultFile(String sFName)
  {
    File f = new File(v2cDir, sFName);
    if (f.exists())
      return;
    File saveFile = getTmpSaveFile(f);
    if (saveFile != null && saveFile.exists())
      return;
    BufferedReader br = null;
    BufferedWriter bw = null;
    try
    {
      br = getJarFileReader("org/welrazo/v2c/deffile/" + sFName, sConfigCharSet);
      if (br == null)
        return;

      bw = getBufferedWriter(f, false, sConfigCharSet);
      if (bw == null)
        return;

      String bStr;
      while ((bStr = br.readLine()) != null)
      {
        bw.write(bStr);
        bw.newLine();
      }
    }
    catch (IOException ie) {}
    finally
    {
      closeReader(br);
      closeWriter(bw);
    }
  } // checkDefaultFile()

  /**
   * Feeds the whole file to md5 and finishes it with digest. Returns false on an I/O error, in
   * which case digest is not called.
   */
  static boolean calcDigest(File file, V2CMD5Value md5)
  {
    int len;
    FileInputStream fi = null;
    try
    {
      fi = new FileInputStream(file);
      byte[] temp = new byte[ 1024 ];
      while ((len = fi.read(temp)) >= 0)
      {
        if (len == 0)
          continue;
        md5.update(temp, 0, len);
      }
    }
    catch (IOException ie)
    {
      System.out.println(ie.getMessage());
      return false;
    }
    finally
    {
      if (fi != null)
      {
        try
        {
          fi.close(); fi = null;
        }
        catch (IOException ie) {}
      }
    }
    md5.digest();
    return true;
  } // calcDigest()

  /**
   * Skips exactly skipNum bytes and returns true when all were skipped. skip may skip fewer bytes
   * than asked, so it is repeated; a skip of zero ends the loop with false. A count of zero or
   * less succeeds at once.
   */
  static boolean skipInputStream(InputStream is, int skipNum) throws IOException
  {
    if (skipNum <= 0) return true;
    int skipLen;
    do
    {
      skipLen = (int)is.skip(skipNum);
      if (skipLen > 0)
      {
        if ((skipNum -= skipLen) <= 0)
          break;
      }
      else
        break;
    } while (true);
    return skipNum == 0;
  } // skipInputStream()

  /**
   * Rewrites fSrc from MS932 to UTF-8, writing fTmp first and copying it back. A missing fSrc is
   * skipped. Returns null on success, otherwise the error message.
   */
  static String convertMS932ToUTF8(File fSrc, File fTmp)
  {
    if (!fSrc.isFile()) return null;
    BufferedReader br = getBufferedReader(fSrc, "MS932");
    if (br == null) return "cannot read " + fSrc;
    BufferedWriter bw = getBufferedWriter(fTmp, "UTF-8");
    if (bw == null)
    {
      closeReader(br);
      return "cannot write " + fTmp;
    }
    try
    {
      char[] buf = new char[ 4096 ];
      int len;
      while ((len = br.read(buf)) >= 0)
        bw.write(buf, 0, len);
    }
    catch (IOException ie)
    {
      return ie.getMessage();
    }
    finally
    {
      closeWriter(bw);
      closeReader(br);
    }
    // copyFile also gives fSrc the modification time of fTmp. fTmp itself is left in place.
    return copyFile(fTmp, fSrc, true) ? null : "cannot copy " + fTmp + " to " + fSrc;
  }

  static boolean copyFile(File fSrc, File fDst, boolean bOverwrite)
  {
    return copyFile(fSrc, fDst, 0, null, bOverwrite);
  }

  /**
   * Copies srcFile to destFile after skipping skipNum leading bytes, and feeds shaEntry with the
   * copied bytes when one is given. It fails when either file is null, the source is missing, both
   * are the same path, or the target exists and bOverwrite is false. On success the target takes
   * the source's modification time. shaEntry is only updated; calling digest is left to the
   * caller.
   */
  static boolean copyFile(File srcFile, File destFile,
         int skipNum, V2CSHA1Value shaEntry, boolean bOverwrite)
  {
    if (srcFile == null || destFile == null
         || !srcFile.exists() || srcFile.equals(destFile))
      return false;
    if (!bOverwrite && destFile.exists())
      return false;

    FileInputStream fi = null;
    OutputStream fo = null;
    try
    {
      fi = new FileInputStream(srcFile);
      if (!skipInputStream(fi, skipNum)) return false;
      fo = getOutputStream(destFile);
      if (fo == null) return false;
      int len;
      byte[] tmp = new byte[ 1024 ];
      while ((len = fi.read(tmp)) >= 0)
      {
        if (len == 0)
          continue;
        fo.write(tmp, 0, len);
        if (shaEntry != null)
          shaEntry.update(tmp, 0, len);
      }
    }
    catch (IOException ie)
    {
      System.out.println(ie.getMessage());
      return false;
    }
    finally
    {
      closeOutputStream(fo);
      closeInputStream(fi);
    }
    long millis = srcFile.lastModified();
    if (millis > 0) destFile.setLastModified(millis);
    return true;
  } // copyFile()

  /**
   * Hashes the whole file with a new V2CSHA1Value and finishes it. Returns null when the file is
   * missing, no instance can be made or reading fails.
   */
  static V2CSHA1Value calcSHA1Value(File file)
  {
    if (file == null || !file.isFile())
      return null;
    V2CSHA1Value shaEntry = V2CSHA1Value.createInstance();
    if (shaEntry == null) return null;
    int len;
    FileInputStream fi = null;
    try
    {
      fi = new FileInputStream(file);
      byte[] temp = new byte[ 1024 ];
      while ((len = fi.read(temp)) >= 0)
      {
        if (len > 0)
          shaEntry.update(temp, 0, len);
      }
    }
    catch (IOException ie) { return null; }
    finally
    {
      if (fi != null)
      {
        try { fi.close(); } catch (IOException ie) {}
      }
    }
    shaEntry.digest();
    return shaEntry;
  }

  static boolean appendFile(File srcFile, File destFile)
  {
    return appendFile(srcFile, destFile, 0);
  }

  /**
   * Appends srcFile, minus skipNum leading bytes, to destFile, creating it if needed. A missing
   * source counts as success, while the same file on both sides fails.
   */
  static boolean appendFile(File srcFile, File destFile, int skipNum)
  {
    if (srcFile == null || destFile == null || srcFile.equals(destFile))
      return false;
    if (!srcFile.exists())
      return true;

    FileInputStream fi = null;
    OutputStream fo = null;
    try
    {
      fi = new FileInputStream(srcFile);
      if (!skipInputStream(fi, skipNum)) return false;
      fo = getOutputStream(destFile, true);
      if (fo == null) return false;
      int len;
      byte[] tmp = new byte[ 1024 ];
      while ((len = fi.read(tmp)) >= 0)
      {
        if (len == 0)
          continue;
        fo.write(tmp, 0, len);
      }
    }
    catch (IOException ie)
    {
      System.out.println(ie.getMessage());
      return false;
    }
    finally
    {
      closeOutputStream(fo);
      closeInputStream(fi);
    }
    return true;
  } // appendFile()

  /**
   * After an OK/Cancel confirmation, walks the log folder with checkLogFolder, which prints what
   * it finds.
   */
  static void checkV2CFolderConsistency()
  {
    String sMsg = "V2C\u306E\u4FDD\u5B58\u7528\u30D5\u30A9\u30EB\u30C0"
                + "\n\n" + getV2CDir() + "\n\n\u3092\u30C1\u30A7"
                + "\u30C3\u30AF\u3057\u307E\u3059\u3002";
    String sTitle = "V2C\u4FDD\u5B58\u7528\u30D5\u30A9\u30EB\u30C0\u306E\u30C1"
                    + "\u30A7\u30C3\u30AF";
    if (!V2CSwingUtil.showOKCancelDialog(sMsg, sTitle, JOptionPane.PLAIN_MESSAGE))
      return;
    checkLogFolder(fLogDir, -1, null, null);
  }

  static void checkLogFolder(File parentDir, int iLevel, String sURLStrPart, ArrayList arFName)
  {
    boolean bHit = false;
    String prefix;
    V2CBoardItem curItem = null;

    ++iLevel;
    if (iLevel > 0)
    {
      String fName = parentDir.getName();
      arFName.add(fName);
      prefix = sURLStrPart + fName + '/';
      System.out.println(iLevel + ": " + prefix);
    }
    else
    {
      prefix = "http://";
      arFName = new ArrayList();
    }

    try
    {
      if (iLevel >= 2)
      {
        curItem = V2CBoardItem.getBoardItem(prefix);
        if (curItem != null)
          bHit = true;
      }

      if (bHit)
      {
        System.out.println(arFName.size());
        System.out.println(curItem.getName());
        return;
      }

      File[] subFiles = parentDir.listFiles();
      if (subFiles == null)
        return;

      for (int i = 0; i < subFiles.length; i++)
      {
        File subFile = subFiles[ i ];
        if (subFile.isDirectory())
          checkLogFolder(subFile, iLevel, prefix, arFName);
      }
    }
    finally
    {
      if (iLevel > 0)
        arFName.remove(iLevel-1);
    }
  } // checkLogFolder()

  static File getV2CDir()
  {
    return v2cDir;
  }

  static String getV2CDirPath()
  {
    // The path ends with the separator, so callers can append a file name directly.
    return getV2CDir().getAbsolutePath() + sFileSeparator;
  }

  static boolean isDefaultV2CDirUsed()
  {
    // File.equals compares path strings, so the same folder written another way counts as not the
    // default.
    return v2cDir.equals(getDefaultV2CDir());
  }

  /**
   * Data folder relative to the home directory, chosen per platform.
   */
  static String getRelativeDefaultDir()
  {
    if (V2CApp.isWinType())
      return "V2C";
    else if (V2CApp.isMacintosh())
      return "Library/Application Support/V2C";
    else
      return ".v2c";
  }

  /**
   * Computed once and cached: the home directory plus the platform folder, with 'h' appended when
   * not started by the launcher and the release name starts with H.
   */
  static File getDefaultV2CDir()
  {
    if (v2cDefDir == null)
    {
      String fStr = getRelativeDefaultDir();
      if (!V2CLauncher.startedByLauncher() && V2CReleaseInfo.getReleaseName().charAt(0) == 'H')
        fStr += 'h';
      v2cDefDir = new File(new File(System.getProperty("user.home")), fStr);
    }
    return v2cDefDir;
  }

  /**
   * Chooses v2cDir. An explicit path is used when given. Otherwise the default location is used,
   * unless it is a plain file under 1024 bytes, whose first line (cut at CR or LF) names the real
   * folder. An empty, oversized or blank file ends the program. Any chosen path must be absolute
   * or the program exits. sAbsV2CPath is set last, for the relative-path helpers.
   */
  public static File checkV2CDir(String sV2CDir)
  {
    v2cDir = getDefaultV2CDir();
    File tmpFd;
    String fName;
    tmpFd = null;
    if (sV2CDir == null)
    {
      // the default location may be a file holding the real folder path
      if (v2cDir.isFile())
      {
        if (v2cDir.length() < 1024)
        {
          fName = restoreFromFile(v2cDir);
          if (fName != null && fName.length() > 0)
          {
            for (int i = 0; i < fName.length(); i++)
            {
              if (fName.charAt(i) == '\n' || fName.charAt(i) == '\r')
              {
                fName = fName.substring(0, i);
                break;
              }
            }
            if (fName.length() > 0)
              tmpFd = new File(fName);
            else
              V2CApp.errorExit("file path length is 0 !!");
          }
          else
            V2CApp.errorExit(v2cDir + " has no contents !!");
        }
        else
          V2CApp.errorExit("length of " + v2cDir + " is " + v2cDir.length() + " >= 1024 !!");
      }
    } // if (sV2CDir == null)
    else
      tmpFd = new File(sV2CDir);
    if (tmpFd != null)
    {
      if (!tmpFd.isAbsolute())
        V2CApp.errorExit(tmpFd + " is not absolute !!");
      v2cDir = tmpFd;
    }

    sAbsV2CPath = v2cDir.getAbsolutePath();
    return v2cDir;
  } // checkV2CDir()

  static String sAbsV2CPath;

  /**
   * Makes sure v2cDir is a directory, creating it with its parents. An existing plain file, or a
   * failed creation, ends the program.
   */
  static void checkV2CDir()
  {
    if (v2cDir.exists())
    {
      if (!v2cDir.isDirectory())
      {
        System.out.println(v2cDir + " is not a directory !");
        V2CApp.errorExit(v2cDir + " \u306F\u30C7\u30A3\u30EC\u30AF\u30C8\u30EA"
          + "\u3067\u306F\u3042\u308A\u307E\u305B\u3093\u3002");
      }
    }
    else
    {
      if (!v2cDir.mkdirs())
        V2CApp.errorExit(V2CJStr.getCantCreateDirectoryMessage(v2cDir));
    }
  } // checkV2CDir()

  /**
   * Migrates the old log layout. For each host folder ending in .2ch.net or .bbspink.com, board
   * folders with word-character names move to log/2ch_/<board> or log/bbspink_/<board>. An empty
   * host folder is deleted, and any other host folder only when every child was a folder with no
   * clashing target. A target that already exists is left alone.
   */
  static void check2chLogFolder()
  {
    File[] dirFiles, files;
    File f, f2;
    int i, j;
    String fName, sITp;
    boolean bFound;

    dirFiles = fLogDir.listFiles();
    if (dirFiles == null)
      return;

    loopForDir:
    for (i = dirFiles.length - 1; i >= 0; i--)
    {
      f = dirFiles[ i ];
      if (!f.isDirectory())
        continue;
      fName = f.getName();
      if (fName.endsWith(".2ch.net"))
        sITp = "2ch_";
      else if (fName.endsWith(".bbspink.com"))
        sITp = "bbspink_";
      else
        continue loopForDir;
      files = f.listFiles();
      if (files == null || files.length == 0)
      {
        f.delete();
        continue loopForDir;
      }

      bFound = true;
      for (j = files.length - 1; j >= 0; j--)
      {
        f2 = files[ j ];
        if (!f2.isDirectory())
          bFound = false;
        else
        {
          String fName2 = f2.getName();
          if (!fName2.matches("\\w+"))
            bFound = false;
          else
          {
            // For example, log/x.2ch.net/board1 moves to log/2ch_/board1.
            File dest = new File(new File(fLogDir, sITp), fName2);
            if (dest.exists())
              bFound = false;
            else
              f2.renameTo(dest);
          }
        }
      } // for (j = files.length - 1; j >= 0; j--)
      if (bFound)
        f.delete();
    } // for (i = dirFiles.length - 1; i >= 0; i--)
  } // check2chLogFolder()

  static File getLocalFileRoot()
  {
    return fLogDir;
  }

  static File getLocalFileFromURL(String sURLStr, String sBaseFolder)
  {
    return getLocalFileFromURL(sURLStr, sBaseFolder, fLogDir);
  }

  static File getLocalFileFromURL(String sURLStr, String sBaseFolder, File rootDir)
  {
    URL url = null;
    try
    {
       url = new URL(sURLStr);
    }
    catch (MalformedURLException me) {
      V2CMiscUtil.printMalformedURLException(me);
      return null;
    }
    if (hasParentReference(url.getPath()))
      return null;
    if (sBaseFolder == null)
    {
      sBaseFolder = url.getHost();
      int port = url.getPort();
      if (port > 0)
        sBaseFolder = sBaseFolder + "_" + port;
    }
    if (sBaseFolder == null)
      return null;
    int len = sBaseFolder.length();
    if (len >= 2)
    {
      // IPv6 address literal
      if (sBaseFolder.charAt(0) == '[' && sBaseFolder.charAt(len - 1) == ']')
        sBaseFolder = V2CMiscUtil.replaceChar(sBaseFolder, ':', ' ');
    }

    File localFile = null;
    String fName = null;
    if (bNeedsFSReplace)
    {
      char fo = sFileSeparator.charAt(0);
      StringBuffer sb = new StringBuffer(sBaseFolder);
      int ind = sb.length();
      sb.append(url.getPath());
      len = sb.length();
      for (int i = ind; i < len; i++)
      {
        if (sb.charAt(i) == '/')
          sb.setCharAt(i, fo);
      }
      fName = sb.toString();
    }
    else
      fName = new StringBuffer(sBaseFolder).append(url.getPath()).toString();
    localFile = new File(rootDir, fName);
    return localFile;
  } // getLocalFileFromURL()

  /**
   * True when any segment, split on '/' or '\\', is exactly '..'; names such as ... or a..b do not
   * count.
   */
  private static boolean hasParentReference(String sPath)
  {
    if (sPath == null)
      return false;
    String[] names = sPath.split("[\\\\/]");
    for (int i = 0; i < names.length; i++)
    {
      if (names[i].equals(".."))
        return true;
    }
    return false;
  } // hasParentReference()

  /**
   * Uses an ETag of the form "hex-hex-hex" to check a local file's size: the middle group, read as
   * hex, must equal the file length. For "1a-2b-3c" the middle value is 0x2b = 43. Any other form,
   * a null input or a number that does not fit an int counts as a match.
   */
  static boolean checkETag(File localFile, String sETag)
  {
    if (localFile == null || sETag == null)
      return true;

    Pattern p = Pattern.compile("\"([a-f\\d]+)-([a-f\\d]+)-([a-f\\d]+)\"");
    Matcher m = p.matcher(sETag);
    if (!m.matches())
      return true;

    int num;
    try
    {
      num = Integer.parseInt(m.group(2), 16);
    }
    catch (Exception e)
    {
      return true;
    }
    return num < 0 ? true : num == localFile.length();
  } // checkETag()

  /**
   * Falls back to sDef when the cleaned name is null or empty.
   */
  static String checkFileName(String sFName, String sDef)
  {
    String result = checkFileName(sFName);
    return (result != null && result.length() > 0) ? result : sDef;
  }

  /**
   * Makes a name usable as a file name. On Windows each of \ / : * ? " < > | becomes '_', a
   * leading or trailing dot becomes '_', and the second dot of each adjacent pair is replaced, so
   * a..b becomes a._b and ... becomes _._. Elsewhere only '/' is replaced. Each replacement keeps
   * the length, so len stays valid.
   */
  static String checkFileName(String sFName)
  {
    if (sFName == null || sFName.length() == 0)
      return sFName;

    if (V2CApp.isWinType())
    {
      int len = sFName.length();
      String[] aStr = { "\\", "/", ":", "*", "?", "\"", "<", ">", "|" };

      for (int i = 0; i < aStr.length; i++)
        sFName = V2CMiscUtil.replaceAll(sFName, aStr[i], "_");

      if (sFName.charAt(0) == '.')
        sFName = '_' + sFName.substring(1);
      if (sFName.charAt(len-1) == '.')
        sFName = sFName.substring(0, len-1) + '_';

      for (int i = 1; i < len; i++)
      {
        boolean bThis = sFName.charAt(i) == '.';
        if (bThis && sFName.charAt(i-1) == '.')
        {
          sFName = sFName.substring(0, i) + '_'
                    + sFName.substring(i+1);
          bThis = false;
        }
      } // for (int i = 1; i < len; i++)

    } // if (isWinType())
    else
      sFName = V2CMiscUtil.replaceAll(sFName, "/", "_");

    return sFName;
  } // checkFileName()

  /**
   * Creates a hard link by running an external command, then judges success by the new file having
   * the source's length and modification time. It fails at once when the source is not a file or
   * the target exists. On Windows both absolute paths must start with the same drive letter. When
   * V2CApp.isWindows(6) is true, mklink /h runs through cmd, otherwise fsutil hardlink create,
   * both taking the target first. Elsewhere ln source target runs with escaped arguments.
   */
  static boolean createHardLink(File srcFile, File dstFile)
  {
    if (srcFile == null || !srcFile.isFile() ||
         dstFile == null || dstFile.exists())
      return false;

    String execStr;
    if (V2CApp.isWinType())
    {
      String srcName = srcFile.getAbsolutePath();
      String dstName = dstFile.getAbsolutePath();
      if (srcName.charAt(0) != dstName.charAt(0))
        return false;

      String execProg;
      if (V2CApp.isWindows(6))
        execProg = "cmd /e:off /c mklink /h \"";
      else
        execProg = "fsutil hardlink create \"";

      execStr = new StringBuffer(execProg)
             .append(dstName)
                .append("\" \"").append(srcName).append('\"').toString();
    } // if (isWinType())
    else
    {
      String srcName = V2CMiscUtil.escapeUNIXArgument(srcFile.getAbsolutePath());
      String dstName = V2CMiscUtil.escapeUNIXArgument(dstFile.getAbsolutePath());
      execStr = "ln " + srcName + ' ' + dstName;
    }

    V2CMiscUtil.execCommandString(execStr, null, true);

    return (dstFile.isFile() && dstFile.length() == srcFile.length() &&
               dstFile.lastModified() == srcFile.lastModified());
  } // createHardLink()

  /**
   * Presence-only flags: a file's existence in the data folder is the stored value.
   */
  static boolean checkFile(String sFName)
  {
    return new File(v2cDir, sFName).exists();
  }

  /**
   * Creates or deletes the marker file to match bShouldExist; creation errors are only printed.
   */
  static void checkFile(String sFName, boolean bShouldExist)
  {
    File f = new File(v2cDir, sFName);
    if (bShouldExist)
    {
      if (!f.exists())
      {
        try
        {
          f.createNewFile();
        }
        catch (IOException ie)
        { System.out.println(ie.getMessage()); }
      }
    }
    else
    {
      if (f.exists())
        f.delete();
    }
  } // checkFile()

  /**
   * Returns the lower-cased text after the last dot. Returns null when there is no dot, or the dot
   * is the first character (as in .cfg) or the last.
   */
  static String getFileExtension(File f)
  {
    String fName = f.getName();
    if (fName != null)
    {
      int index = fName.lastIndexOf('.');
      if (index > 0 && index < fName.length() - 1)
        return fName.substring(index + 1).toLowerCase();
    }
    return null;
  }

  /**
   * Filled with this class on first use by the resource helpers, through loadClass.
   */
  static Class ownClass;

  /**
   * Returns the named class. A ClassNotFoundException becomes a NoClassDefFoundError that carries
   * it as cause, and the outer catch passes that error, or any other Throwable, on unchanged
   * through rethrow.
   */
  static Class loadClass(String sCName)
  {
    try
    {
      try
      {
        return Class.forName(sCName);
      }
      catch (ClassNotFoundException cnfe)
      {
        NoClassDefFoundError ncde;
        ncde = new NoClassDefFoundError();
        throw (NoClassDefFoundError) ncde.initCause(cnfe);
      }
    }
    catch (Throwable ndfe) { throw rethrow(ndfe); }
  } // loadClass()

  /**
   * Throws t without wrapping it. The cast to T is erased, so checked exceptions pass without a
   * throws clause. The RuntimeException return type only lets callers write throw rethrow(t); the
   * method never returns.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T
  {
    throw (T)t;
  }
}
