/*
 * Starts the application and holds its process-wide static state. The static initializer reads the
 * Java and OS versions, sets network system properties and picks a Tokyo time zone. startApp
 * builds the instance, and its start method runs the startup steps in order: charset and
 * save-directory checks, the release sequence file and its one-time conversions, loading
 * usrprops.txt, taking the lock file or forwarding the arguments to a running instance, applying
 * Java2D, anti-aliasing and look-and-feel settings, and finally constructing V2CMain. While the
 * program runs, persistent states register for delayed saving on a ten-second daemon timer that
 * cancels itself once nothing is pending. Shutdown goes through quitApp, reached directly or from
 * a JVM shutdown hook, while immediateExit removes the hook and exits at once.
 */
package org.welrazo.v2c;

import com.bulenkov.darcula.DarculaLaf;

import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.lang.ref.ReferenceQueue;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public
class V2CApp
    implements V2CPropertyOwner
{
    /**
     * Prefix for property keys owned by this class, as in "Main.LastDir" and "Main.UseJST".
     */
    static final String sKeyPrefix = "Main.";
    /**
     * Prefix for system property names built by createPropertyName; for example "restart" becomes
     * "v2c.restart".
     */
    static final String sPackagePrefix = "v2c.";
    /**
     * OS family codes; the static initializer stores one of them in nSys, and
     * setInitialLookAndFeel and setBrushMetalLook branch on it.
     */
    static final int SYSTEM_UNIX = 0;
    static final int SYSTEM_WIN = 1;
    static final int SYSTEM_OS2 = 2;
    static final int SYSTEM_MAC = 3;

    /**
     * Assigned by startApp and used as the lock in quitApp, so quitApp must not run before
     * startApp, because synchronizing on null throws NullPointerException.
     */
    static V2CApp v2cApp;
    static V2CMain v2cMain;
    /**
     * The argument array from the constructor; its first element is replaced with null when it was
     * taken as the save directory.
     */
    static String[] slArgs;
    /**
     * Set in start when usrprops.txt is not yet a file; isFirstTime also requires that no earlier
     * release number was read.
     */
    static boolean bFirstTime;
    static boolean bInitDone;
    /**
     * Save directory. It comes from a non-option first argument, or from the launcher, or from the
     * jar directory when the directory text file is empty.
     */
    static String v2cDir;

    static int nSys;
    static boolean bWin;
    static boolean bWinXP;
    static boolean bWinVista;
    static boolean bOS2;
    static boolean bMac;
    static boolean bUNIX;
    static boolean bLinux;
    static boolean bFreeBSD;

    /**
     * The static initializer sets these to null and false, so getJWSVersion and isJavaWebStart
     * report no Web Start in the code shown.
     */
    static final String sJWS;
    static final boolean bJWS;

    /**
     * nWinVersion is the leading digit of os.version on Windows, such as 6 for "6.1". nOSXVersion
     * uses the encoding worked through in the static initializer.
     */
    static int nWinVersion;
    static int nOSXVersion;

    static boolean bBrushMetalLook;

    static final String sJavaLAFName = "Metal";

    static final String sIgnoreFontDesktopHintsKey = "Main.IgnoreFontDesktopHints";
    static final String sAcceptExtRequestKey = "AcceptExtRequest";
    static final String sAWTStatesSavedKey = "Main.AWTStatesSaved";

    /**
     * True only when swing.defaultlaf was given at startup; only then are the Nimbus and GTK flags
     * detected.
     */
    static boolean bDefaultLAFDefined;
    /**
     * True means the cross-platform look-and-feel; setInitialLookAndFeel clears it when a platform
     * or configured look-and-feel is chosen.
     */
    static boolean bUseJavaLAF = true;
    static boolean bNimbus;
    static boolean bGTK;
    static boolean bIgnoreFontDesktopHints;
    /**
     * Mirrors the AcceptExtRequest user property; setAcceptExtRequest keeps the property, this
     * flag and V2CExtServer in step.
     */
    private static boolean bAcceptExtRequest;
    static TimeZone tzJST;

    /**
     * Field initializers and static blocks run in textual order, so this captures the default
     * locale before the static initializer below replaces it with Locale.US.
     */
    static Locale lcDefLocale = Locale.getDefault();
    /**
     * Filled by checkReleaseSequenceNumber with six ints, missing entries left 0; entries 0, 2 and
     * 4 are read as major, minor and release.
     */
    static int[] ilLastRelSeqNums;
    /**
     * Stays 0 when relseqno.txt could not be opened, is -1 when it opened but held no numbers, and
     * otherwise holds the value built from entries 0 and 2.
     */
    static int nLastRelSeqNum;

    static V2CProperty vProperty;
    /**
     * Taken when the class loads; getStartTime and getCurrentIntTime measure from here.
     */
    static long ltStart = System.currentTimeMillis();

    /**
     * A positive value enables the native helper calls made through V2CWinJNIUtil; at 0 or below
     * those wrappers return 0, null or false.
     */
    static int iV2CExeVersion;

    static final ArrayList alTimerJobs
            = new ArrayList();
    /**
     * Created lazily by startSlowTimer, cancelled and set to null by saveStates when no saves are
     * pending, and cancelled by quitApp.
     */
    static Timer tSlowTimer;

    /**
     * States waiting for their delayed save. saveStates holds this lock for the whole pass,
     * including each doSaveState.
     */
    private static final HashSet<V2CPersistentState> hsStateSaveReservations
            = new HashSet<V2CPersistentState>();
    /**
     * New registrations land here under a separate lock, so registerStateSave waits only for the
     * short merge step, not for a save pass in progress.
     */
    private static final HashSet<V2CPersistentState> hsStateSaveReservations2
            = new HashSet<V2CPersistentState>();

    /**
     * Listeners told about exit by quitApp; each access synchronizes on the set itself.
     */
    static final HashSet<V2CAppExitListener> hsAppExitListners
            = new HashSet<V2CAppExitListener>();

    /**
     * Set by the shutdown hook thread before it calls quitApp, so other threads see it at once;
     * immediateExit and quitApp check it.
     */
    static volatile boolean bInShutdownThread;
    static boolean bQuitting;
    static boolean bRestartRequest;
    /**
     * Set by immediateExit so that a hook started afterwards returns without running quitApp.
     */
    static boolean bShutdownThreadInvalidated;

    /**
     * True when the v2c.restart system property is present, whatever its value.
     */
    static final boolean bRestart = System.getProperty("v2c.restart") != null;

    static String sV2CBaseURLString;

    static Thread thShutdownThread;

    private static ReferenceQueue<V2CReference> rqRefQueue;

    /**
     * Passed to V2CMain.closeV2CMain and later to unhookWindProc in lastExit.
     */
    static boolean bWMQueryEndSession;
    /**
     * The static initializer sets this on Windows and OS/2; start overwrites it from the launcher
     * check.
     */
    static boolean bRedirectOutput;

    static final String sCrashWarningConfKey = "CrashWarningConf";
    static boolean bJDICUsed;
    /**
     * Holds a short flag string: 'D' means DirectDraw is disabled and '3' means Direct3D is
     * disabled, as in "3D" for both.
     */
    static final String sJava2DKey = sKeyPrefix + "Java2DConf";
    static final String sUSAAFSKey = sKeyPrefix + "USAAFS";

    /**
     * A stored value beginning with 'b' makes assumeBoardURL return true.
     */
    static final String sCmdLineArgConfKey = sKeyPrefix + "CmdLineArgConf";
    // -----
    private static final String sConnectTimeoutKey
            = "sun.net.client.defaultConnectTimeout";
    private static final String sReadTimeoutKey
            = "sun.net.client.defaultReadTimeout";
    /**
     * Save-directory path handed to V2CLocalFileHandler.createSettingBackup by
     * createSettingBackup.
     */
    static String sBackupToRestore;
    // -----
    static final String sBackupConfKey = "Backup.Conf";
    // -----
    private static final int nSlowTaskPriority = 3;
    /**
     * Returned by getImagePriority; the slow-timer thread uses the companion value 3 as its
     * priority cap.
     */
    private static final int nImagePriority = 2;
    // -----
    private static final String sSwingDefaultLAF = "swing.defaultlaf";
    // -----
    private static final String sUseJSTKey = sKeyPrefix + "UseJST";
    // -----
    private static final String sLastDirKeyBase = sKeyPrefix + "LastDir";
    /**
     * Site id char used as the slot key inside the packed LastDir value read and written by
     * setLastDir and getLastDir.
     */
    static final char LASTDIR_TWITPIC = 'T';
    // -----
    static String sNoDDraw;
    /**
     * Value of awt.useSystemAAFontSettings seen at startup, or null when it was not given on the
     * command line.
     */
    static String sUseSystemAAFontSettings;
    // -----
    public static boolean hasNeoFile;
    // -----
    static final String sDefaultName = "デフォルト";

    static String getJWSVersion()
    {
        return sJWS;
    }

    static boolean isJavaWebStart()
    {
        return bJWS;
    }

    /**
     * Example: "baseURL" becomes "v2c.baseURL".
     */
    static String createPropertyName(String name)
    {
        return sPackagePrefix + name;
    }

    static boolean hasInitialized()
    {
        return bInitDone;
    }

    static void setV2CExeVersion(int version)
    {
        iV2CExeVersion = version;
    }

    static void setJDICUsed()
    {
        bJDICUsed = true;
    }

    static boolean isJDICUsed()
    {
        return bJDICUsed;
    }

    /**
     * Installs the Swing look-and-feel at most once per successful decision. The order of
     * precedence is Darcula when hasNeoFile is set, then the swing.defaultlaf property, then a
     * per-OS default. On Windows before user settings are loaded, the guard is reset so that the
     * call in start after vProperty is assigned decides again.
     */
    static void setInitialLookAndFeel()
    {
        if (bInitialLookAndFeelSet) {
            return;
        } else {
            bInitialLookAndFeelSet = true;
        }

        String lafName = null;
        String cfgLAFName = System.getProperty(sSwingDefaultLAF);
        // hasNeoFile is assigned in start only after checkV2CDir, so a call made from the
        // directory dialog sees it as false.
        if (hasNeoFile) {
            lafName = DarculaLaf.class.getName();
            bUseJavaLAF = false;
        }
        else if (cfgLAFName != null && cfgLAFName.length() > 0) {
            bDefaultLAFDefined = true;
            bUseJavaLAF = false;
            lafName = cfgLAFName;
            // getDefaults triggers UIManager's one-time initialization, which reads
            // swing.defaultlaf; pointing it at the cross-platform class for that moment makes
            // initialization use Metal. The configured class is then restored and installed
            // explicitly below.
            System.setProperty(sSwingDefaultLAF, UIManager.getCrossPlatformLookAndFeelClassName());
            UIManager.getDefaults();
            System.setProperty(sSwingDefaultLAF, cfgLAFName);
        }
        else if (nSys == SYSTEM_WIN) {
            lafName = UIManager.getSystemLookAndFeelClassName();
            // A stored "Metal" selects the Java look-and-feel. Stored and currently false: switch
            // to cross-platform. Stored and already true, or not stored and already false: return
            // unchanged. Not stored and currently true: use the system look-and-feel.
            if (vProperty != null) {
                String laf = vProperty.get(sLookAndFeelKey);
                boolean bLAFSetting = (laf != null && laf.equals(sJavaLAFName));
                if (bLAFSetting && bUseJavaLAF == false) {
                    // JavaのLook&Feelを使う
                    bUseJavaLAF = true;
                    lafName = UIManager.getCrossPlatformLookAndFeelClassName();
                } else if (bLAFSetting || bUseJavaLAF == false) {
                    return;
                } else {
                    // プラットフォームのLook&Feelを使う
                    bUseJavaLAF = false;
                }
            } else {
                // Settings are not loaded yet, so the guard is cleared and the look-and-feel is
                // decided again once vProperty exists; the system look-and-feel is installed now
                // only on the first pass.
                bInitialLookAndFeelSet = false;
                if (bUseJavaLAF == false) {
                    return;
                }
                bUseJavaLAF = false;
            }
        }
        else if (nSys == SYSTEM_OS2) {
            bUseJavaLAF = false;
            lafName = UIManager.getSystemLookAndFeelClassName();
        } else if (nSys == SYSTEM_MAC) {
            bUseJavaLAF = false;
        }

        if (lafName == null) {
            return;
        }
        try {
            UIManager.setLookAndFeel(lafName);
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }

        if (bDefaultLAFDefined) {
            String id = UIManager.getLookAndFeel().getID();
            if (id.equals("Nimbus")) {
                bNimbus = true;
            } else if (id.equals("GTK")) {
                bGTK = true;
            }
        }
    }

    static boolean isNimbus()
    {
        return bNimbus;
    }

    static boolean isGTK()
    {
        return bGTK;
    }

    static V2CProperty getUserProperty()
    {
        return vProperty;
    }

    static boolean getBooleanUserProperty(String key)
    {
        return vProperty.getBoolean(key);
    }

    static boolean getBooleanUserProperty(String key,
                                          boolean defValue)
    {
        return vProperty.getBoolean(key, defValue);
    }

    static boolean setBooleanUserProperty(String key,
                                          boolean isSet,
                                          boolean defIsSet)
    {
        return vProperty.putOrRemoveBoolean(key, isSet, defIsSet);
    }

    static boolean setBooleanUserProperty(String key,
                                          boolean isSet,
                                          boolean defIsSet,
                                          boolean keepFalse)
    {
        return vProperty.putOrRemoveBoolean(key, isSet, defIsSet, keepFalse);
    }

    static Locale getDefaultLocale()
    {
        return lcDefLocale;
    }

    /**
     * Fixes v2cDir, then makes sure it names a directory. A plain file in its place is fatal
     * through errorExit. A missing directory brings up a confirmation dialog, where Exit ends the
     * process with status 0 and OK simply returns.
     */
    private static void checkV2CDir()
    {
        boolean bLauncher = V2CLauncher.startedByLauncher();

        // Launcher系
        if (bLauncher) {
            v2cDir = V2CLauncher.getV2CDirectory();
        } else {
            String fileContents = V2CLocalFileHandler.getV2CDirTxt();
            if (fileContents != null) {
                File fLauncherDir = V2CLauncher.getJarDir();
                if (fileContents.length() == 0) {
                    v2cDir = fLauncherDir.getAbsolutePath();
                }
                else if (fileContents.equals("..") == false) {
                }
            }
        }
        // V2CLocalFileHandler.checkV2CDir resolves the chosen path, including null when no source
        // set it.
        File file = V2CLocalFileHandler.checkV2CDir(v2cDir);
        if (file.isDirectory()) {
            return;
        }
        if (file.exists()) {
            errorExit(V2CJStr.getV2CDirectoryErrorMessage(file));
        }
        // The look-and-feel is installed first so that the dialog below is drawn with it.
        setInitialLookAndFeel();
        V2CHTMLPane html = new V2CHTMLPane(getDirectoryCreationConfirmMessage(file, bLauncher));
        html.setAntiAliasing(true);
        Object[] options = {" OK ", "Exit"};
        // v2cMain is assigned only at the end of start, so during startup this dialog has a null
        // parent and is centred on screen.
        int confirm = JOptionPane.showOptionDialog(v2cMain,
                html,
                "V2C保存用フォルダの作成",
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                options,
                options[0]);
        if (confirm == JOptionPane.YES_OPTION) {
        } else {
            immediateExit(0);
        }
    }

    /**
     * Builds the HTML prompt naming the directory, using the UNIX term for it on UNIX and the
     * folder term elsewhere. The paragraph pointing to the manual is added only when the program
     * was not started by the launcher.
     */
    private static String getDirectoryCreationConfirmMessage(File file, boolean bLauncher)
    {
        StringBuffer sb = new StringBuffer();
        String foldername = (isUNIX() ? "ディレクトリ":"フォルダ");
        sb.append("<html><p><font size=+1>V2Cの保存用");
        sb.append(foldername);
        sb.append("<br>　");
        sb.append(file);
        sb.append("<br>を作成しますか？</font></p>");
        if (! bLauncher) {
            sb.append("<p>参考：");
            sb.append("<br>");
            sb.append("違う");
            sb.append(foldername);
            sb.append("にしたい場合には");
            sb.append("<br>");
            sb.append("　http://app.example/manual/startup.html");
            sb.append("<br>");
            sb.append("を参照してください。");
        }
        return sb.toString();
    }

    /**
     * Compares the last used release (entries 0, 2 and 4) with the given one.
     * checkReleaseSequenceNumber always stores a six-element array, so the guard matters only
     * before that call. Entries missing from the file count as 0.
     */
    static boolean isLastUsedReleaseNewerThan(int major, int minor, int release)
    {
        if ((ilLastRelSeqNums == null)
                || (ilLastRelSeqNums.length < 6)) {
            return false;
        }
        int oldMajor = ilLastRelSeqNums[0];
        int oldMinor = ilLastRelSeqNums[2];
        int oldRelease = ilLastRelSeqNums[4];
        return V2CReleaseInfo.isNewer(oldMajor, oldMinor, oldRelease,
                major, minor, release);
    }
    // -----
    static final String sRelSeqNumFName = "relseqno.txt";

    /**
     * Reads up to six integer lines from relseqno.txt, stopping at end of file or at an empty
     * line. Startup stops when the stored release is too old or the settings are incompatible.
     * Next it runs the one-time image cache and log folder conversions, and last it rewrites the
     * file with the current release numbers unless the stored ones already match.
     */
    void checkReleaseSequenceNumber()
    {
        BufferedReader reader = null;
        BufferedWriter writer = null;
        int[] current = new int[6];
        int[] last = null;
        int numSize = 0;
        int newMajor = 0;
        int newMinor = 0;
        int oldMajor = 0;
        int oldMinor = 0;
        int intSeq;

        File file = V2CLocalFileHandler.getUserConfigFile(sRelSeqNumFName);
        reader = V2CLocalFileHandler.getSaveFileReader(file);
        if (reader != null) {
            // The file opened, so -1 marks "seen but empty" until a parsed value replaces it.
            nLastRelSeqNum = -1;
            try {
                for (int i = 0;
                     i < 6; ++i) {
                    String line;
                    if (((line = reader.readLine()) == null)
                            || (line.length() == 0)) {
                        break;
                    } else {
                        // A non-numeric line throws NumberFormatException, which is not caught
                        // here; an IOException only ends the reading loop.
                        intSeq = Integer.parseInt(line);
                        current[numSize++] = intSeq;
                    }
                }
            } catch (IOException ex) {
                System.out.println(ex.getMessage());
            } finally {
                V2CLocalFileHandler.closeReader(reader);
            }
        }
        // Stored even when nothing was read, leaving six zeros.
        ilLastRelSeqNums = current;
        if (numSize > 0) {
            last = current;
            newMajor = last[0];
            newMinor = last[2];
            nLastRelSeqNum = V2CReleaseInfo.createRelSeqNum(newMajor, newMinor);
            // A major of 0 (nothing usable read) skips the too-old check.
            if ((newMajor > 0)
                    && (newMajor < V2CReleaseInfo.getOldestCompatibleRelSeqNum())) {
                final String notice;
                Object[] options = {"Exit"};
                final String v2crel = V2CReleaseInfo.getReleaseName();
                // 古すぎるバージョンのログや設定は引き継げない
                if (V2CInitialUIUtil.shouldFindJapaneseFont()) {
                    notice = "You cannot use logs and settings created by V2C older than T20050507.";
                } else {
                    notice = ("T20050507より前のバージョンから\n"
                            + v2crel
                            + "に移行することはできません。");
                }
                JOptionPane.showOptionDialog(null,
                        notice,
                        "エラー",
                        JOptionPane.DEFAULT_OPTION,
                        JOptionPane.ERROR_MESSAGE,
                        null,
                        options,
                        options[0]);
                System.exit(0);
            }
            // With at least two numbers, entries 1 and 3 together with entry 5 go to the
            // three-argument isNewer, and a true result stops startup with an error dialog.
            if (numSize > 1) {
                oldMajor = last[1];
                oldMinor = last[3];

                // 設定ファイルの非互換性
                if (V2CReleaseInfo.isNewer(oldMajor, oldMinor,
                        last[5])) {
                    final String notice;
                    Object[] options = {"Exit"};
                    final String v2crel = V2CReleaseInfo.getReleaseName();
                    if (V2CInitialUIUtil.shouldFindJapaneseFont()) {
                        notice
                                = "Because of the incompatibility of setting files, \n"
                                + v2crel
                                + " cannot be used.\nYou should use a newer version of V2C.";
                    } else {
                        notice
                                = "設定ファイルの非互換性により\n"
                                + v2crel
                                + "を実行できません。\n"
                                + "V2Cを最新のバージョンに更新してから\n"
                                + "実行してください。";
                    }
                    JOptionPane.showOptionDialog(null,
                            notice,
                            "エラー",
                            JOptionPane.DEFAULT_OPTION,
                            JOptionPane.ERROR_MESSAGE,
                            null,
                            options,
                            options[0]);
                    System.exit(0);
                }
            }
        }

        // The presence of link.txt in the save directory triggers the image cache conversion; a
        // false result exits with status 0.
        File linkFile = new File(V2CLocalFileHandler.getV2CDir(), "link.txt");
        if (linkFile.exists()) {
            setInitialLookAndFeel();
            if (V2CImageCacheConverter.convert(linkFile) == false) {
                System.exit(0);
            }
        }

        File localRoot = V2CLocalFileHandler.getLocalFileRoot();
        if (localRoot.isDirectory()) {
            // A plain file under the local root with the subfolder's name is deleted before the
            // log folder conversion. The subfolder is then created if the conversion did not
            // create it, so the conversion runs only while the subfolder is missing.
            File _2call = new File(localRoot, "2ch_");
            if (_2call.isDirectory() == false) {
                if (_2call.isFile()) {
                    _2call.delete();
                }
                setInitialLookAndFeel();
                if (V2CLogFolderConverter.convert(localRoot) == false) {
                    System.exit(0);
                }
                if (_2call.isDirectory() == false) {
                    _2call.mkdir();
                }
            }

            // Runs on every start where the local root already exists.
            V2CLocalFileHandler.check2chLogFolder();
        } else {
            File _2call = new File(localRoot, "2ch_");
            // When the root is missing, mkdirs creates the root and the subfolder together.
            _2call.mkdirs();
        }

        // All six numbers were read and match the current release, so the file is left as it is.
        if ((numSize >= 6)
                && V2CReleaseInfo.isEqual(last[0], last[2],
                last[4])) {
            return;
        }
        // The current numbers are written one per line through a V2CSaveFile. setOK is reached
        // only after every line is written, and the temporary file replaces the real one after the
        // writer is closed.
        last = V2CReleaseInfo.getRelSeqNums();
        V2CSaveFile saveFile = new V2CSaveFile(file);
        writer = saveFile.getWriter();
        if (writer == null) {
            return;
        }
        try {
            for (int i = 0;
                 i < last.length; ++i) {
                writer.write(String.valueOf(last[i]));
                writer.newLine();
            }
            saveFile.setOK();
        } catch (IOException ex) {
            System.out.println(ex.getMessage());
        } finally {
            V2CLocalFileHandler.closeWriter(writer);
        }
        saveFile.replaceTmpFile();
    }
    // -----
    // 最後に使ったファイルのディレクトリ
    static void setLastDir(char siteID, File file)
    {
        String pathString;
        if ((file == null)
                || (file.isDirectory() == false)) {
            pathString = null;
        } else {
            pathString = V2CLocalFileHandler.getV2CRelativePath(file);
        }
        if ((pathString == null)
                || (pathString.indexOf('\t') >= 0)
                || (pathString.indexOf('\n') >= 0)) {
            return;
        }

        String key = createPropertyKey(sLastDirKeyBase);
        V2CPackedPropValue pv;

        pv = vProperty.getPackedValue(key);
        if (pv == null) {
            pv = new V2CPackedPropValue();
        }
        pv.setString(siteID, pathString);
        vProperty.putPackedValue(key, pv);
    }

    /**
     * Reverses setLastDir for one site id. It returns null unless the stored path resolves to an
     * absolute path that is currently an existing directory.
     */
    static File getLastDir(char siteID)
    {
        String key = createPropertyKey(sLastDirKeyBase);
        V2CPackedPropValue pv;
        File file;

        pv = vProperty.getPackedValue(key);
        if (pv != null) {
            String path = pv.getString(siteID);
            if (path != null) {
                path = V2CLocalFileHandler.parseV2CRelativePath(path);
                file = new File(path);
                if (file.isAbsolute()
                        && file.isDirectory()) {
                    return file;
                }
            }
        }
        return null;
    }
    // -----
    static void setBrushMetalLook()
    {
        if (nSys != SYSTEM_MAC) {
            return;
        }
        bBrushMetalLook = V2CLocalFileHandler.isBrushMetalLook();
        String strValue = String.valueOf(bBrushMetalLook);
        System.setProperty("apple.awt.brushMetalLook", strValue);
        if (nOSXVersion <= 3) {
            System.setProperty("apple.awt.brushMetalRounded", strValue);
        }
    }

    static void checkGCJ()
    {
        String vmName = System.getProperty("java.vm.name");
        // The warning frame is shown only when java.vm.name contains "libgcj"; a missing property
        // or any other VM returns at once.
        if (vmName == null
                || vmName.indexOf("libgcj") < 0) {
            return;
        }
        V2CGCJWarningFrame wf = new V2CGCJWarningFrame();
        wf.showFrame();
    }

    /**
     * Beeps and shows an error message when V2CMain reports offline; the result is returned either
     * way so callers can stop their action.
     */
    static boolean checkOnlineMode()
    {
        boolean onlineMode;
        onlineMode = V2CMain.isOnlineMode();
        if (onlineMode == false) {
            Toolkit.getDefaultToolkit().beep();
            V2CSwingUtil.showErrorMessage("オンライン状態ではありません。");
        }
        return onlineMode;
    }

    /**
     * Prints memory in use before and after. The graphics configuration and image viewer
     * references are cleared before System.gc so that those objects can be collected in the same
     * pass.
     */
    static void doGC()
    {
        Runtime runtime = Runtime.getRuntime();
        long usedBefore = runtime.totalMemory() - runtime.freeMemory();
        V2CSwingUtil.clearGraphicsConfiguration();
        V2CImageViewer.clearRefs();
        System.gc();
        V2CMemoryGauge.update();
        System.out.println("Memory usage: " + usedBefore + " -> GC -> "
                + (runtime.totalMemory() - runtime.freeMemory()));
    }

    static String[] getArgs()
    {
        return slArgs;
    }

    static boolean assumeBoardURL()
    {
        String value = vProperty.get(sCmdLineArgConfKey);
        if ((value != null)
                && (value.length() > 0)
                && (value.charAt(0) == 'b')) {
            return true;
        }
        return false;
    }

    /**
     * No-op when the value is unchanged. True is stored explicitly, while false removes the key so
     * that it reads as the default false. The server is updated, and the properties are saved at
     * once instead of waiting for the slow timer.
     */
    static void setAcceptExtRequest(boolean bAccept)
    {
        if (bAccept == bAcceptExtRequest) {
            return;
        }
        bAcceptExtRequest = bAccept;
        V2CProperty prop = vProperty;
        if (bAccept) {
            prop.putBoolean(sAcceptExtRequestKey, true);
        } else {
            prop.remove(sAcceptExtRequestKey);
        }
        V2CExtServer.setAcceptExtRequest(bAccept);
        prop.doSaveState();
    }

    static boolean acceptExtRequest()
    {
        return bAcceptExtRequest;
    }

    /**
     * Runs as the JVM shutdown hook. It does nothing after immediateExit, and it marks
     * bInShutdownThread so that quitApp does not try to remove the running hook, because
     * removeShutdownHook throws IllegalStateException once shutdown has begun.
     */
    private static
    class ShutdownThread
            extends Thread
    {
        public void run()
        {
            if (bShutdownThreadInvalidated) {
                return;
            }
            bInShutdownThread = true;
            quitApp(false);
        }
    }
    // -----
    static void errorExit(String message)
    {
        Object[] options = {"Exit"};
        JOptionPane.showOptionDialog(v2cMain,
                message,
                "致命的なエラー",
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.ERROR_MESSAGE,
                null,
                options,
                options[0]);
        immediateExit(1);
    }

    static void immediateExit(int result)
    {
        immediateExit(result, false);
    }

    /**
     * Inside the shutdown hook it returns without exiting, because calling System.exit from a hook
     * blocks forever. Otherwise it disables and removes the hook so that quitApp's path is
     * skipped, and it deletes the lock file only when indefinite is true, ignoring any failure.
     */
    static void immediateExit(int result, boolean indefinite)
    {
        if (bInShutdownThread) {
            return;
        }
        bShutdownThreadInvalidated = true;
        if (thShutdownThread != null) {
            Runtime.getRuntime().removeShutdownHook(thShutdownThread);
        }

        if (indefinite) {
            try {
                V2CLocalFileHandler.deleteLockFile(false);
            } catch (Exception ex) {
            }
        }

        System.exit(result);
    }

    /**
     * quitApp, when called outside the hook, passes this thread to removeShutdownHook, so it
     * relies on this method having run first.
     */
    static void createShutdownThread()
    {
        thShutdownThread = new ShutdownThread();
        Runtime.getRuntime().addShutdownHook(thShutdownThread);
    }

    static void addAppExitListener(V2CAppExitListener listener)
    {
        synchronized (hsAppExitListners) {
            hsAppExitListners.add(listener);
        }
    }

    static boolean isInShutdownThread()
    {
        return bInShutdownThread;
    }

    static boolean isQuitting()
    {
        return bQuitting;
    }

    public static void quitApp()
    {
        quitApp(false);
    }

    /**
     * Only the first call proceeds. It records the window-manager flag and removes the hook unless
     * already inside it. It then stops the slow timer and tells each exit listener whether the JVM
     * is already shutting down, before handing over to V2CMain.closeV2CMain together with any
     * pending restart request.
     */
    public static void quitApp(boolean bWMNotify)
    {
        synchronized (v2cApp) {
            if (bQuitting) {
                return;
            }
        }
        bQuitting = true;
        bWMQueryEndSession = bWMNotify;
        boolean inShutdown = bInShutdownThread;
        if (inShutdown == false) {
            Runtime.getRuntime().removeShutdownHook(thShutdownThread);
        }
        if (tSlowTimer != null) {
            tSlowTimer.cancel();
        }
        synchronized (hsAppExitListners) {
            if (hsAppExitListners.size() > 0) {
                Iterator iter
                        = hsAppExitListners.iterator();
                while (iter.hasNext()) {
                    V2CAppExitListener listener = (V2CAppExitListener) (iter.next());
                    listener.appExiting(inShutdown);
                }
            }
        }
        V2CMain.closeV2CMain(inShutdown,
                bWMNotify,
                bRestartRequest);
    }

    static String getV2CBaseURLString()
    {
        return sV2CBaseURLString;
    }

    static boolean isDefaultLAFDefined()
    {
        return bDefaultLAFDefined;
    }

    static int getLastRelSeqNum()
    {
        return nLastRelSeqNum;
    }

    static int getSystemType()
    {
        return nSys;
    }

    /**
     * OS/2 counts as a Windows-type system here, so the Windows-only checks such as mayDisableD3D
     * and canRestartV2C also apply to it.
     */
    public static boolean isWinType()
    {
        return ((bWin || bOS2) ? true:false);
    }

    public static boolean isWindows()
    {
        return bWin;
    }

    public static boolean isWindowsXP()
    {
        return bWinXP;
    }
    // -----
    public static boolean isWindowsVista()
    {
        return bWinVista;
    }

    /**
     * Compares with the leading digit of os.version; for example "6.1" gives 6, so isWindows(6) is
     * true. On non-Windows systems the value stays 0.
     */
    static boolean isWindows(int thisVer)
    {
        if (nWinVersion >= thisVer) {
            return true;
        }
        return false;
    }

    /**
     * Uses the encoded nOSXVersion; for example 10.14 encodes as 14, so isMacintosh(10) is true,
     * while 11.2 encodes as 1102.
     */
    public static boolean isMacintosh(int thisVer)
    {
        if (nOSXVersion >= thisVer) {
            return true;
        }
        return false;
    }

    public static boolean isMacintosh()
    {
        return bMac;
    }

    static int getOSXVersion()
    {
        return nOSXVersion;
    }

    static boolean isBrushMetalLook()
    {
        return bBrushMetalLook;
    }

    public static boolean isUNIX()
    {
        return bUNIX;
    }

    public static boolean isLinux()
    {
        return bLinux;
    }

    public static boolean isFreeBSD()
    {
        return bFreeBSD;
    }

    static boolean getUseJavaLAF()
    {
        return bUseJavaLAF;
    }

    static void setUseJavaLAF(boolean useJavaLAF)
    {
        bUseJavaLAF = useJavaLAF;
    }
    // -----
    static final String sSysExt;

    static final String sSysPropExt;

    /**
     * Appends the OS suffix, for example "Main.LastDir" becomes "Main.LastDir__win" on Windows and
     * "Main.LastDir__def" on other UNIX systems.
     */
    static String createPropertyKey(String baseName)
    {
        return baseName + sSysPropExt;
    }

    /**
     * For example "foo" becomes "foo_win.txt" on Windows-type systems, "foo_mac.txt" on Mac and
     * "foo_def.txt" elsewhere.
     */
    static String createConfigFileName(String baseName)
    {
        return baseName + sSysExt;
    }

    /**
     * True only for a Windows-type system running the platform look-and-feel on the exact Java
     * version string "1.5.0_08".
     */
    static boolean needsToolBarUITweak()
    {
        if (isWinType()
                && (getUseJavaLAF() == false)
                && System.getProperty("java.version").equals("1.5.0_08")) {
            return true;
        }
        return false;
    }
    // -----
    static boolean needsFocusTweak()
    {
        return isUNIX();
    }
    // -----
    static final String sLookAndFeelKey = "Main.LookAndFeel";

    /**
     * Updates the flag and the stored choice only; the look-and-feel already installed stays until
     * setInitialLookAndFeel decides again at a later start.
     */
    static void setLookAndFeelProp(boolean bJava)
    {
        bUseJavaLAF = bJava;
        if (bJava) {
            vProperty.put(sLookAndFeelKey, sJavaLAFName);
        } else {
            vProperty.remove(sLookAndFeelKey);
        }
    }

    /**
     * Guard for setInitialLookAndFeel; it is set on entry and cleared again on the Windows path
     * taken before settings are loaded.
     */
    static boolean bInitialLookAndFeelSet;

    /**
     * True on Windows-type systems whose java.version starts with "1.6.0_" and has more than seven
     * characters; for example "1.6.0_10" qualifies.
     */
    static boolean mayDisableD3D()
    {
        if (isWinType() == false) {
            return false;
        }
        String version = System.getProperty("java.version");
        if ((version != null)
                && version.startsWith("1.6.0_")
                && (version.length() > 7)) {
            return true;
        }
        return false;
    }

    static void setNoDDraw(boolean disabled)
    {
        setDDraw(true, disabled);
    }

    static void setD3DDisabled(boolean disabled)
    {
        setDDraw(false, disabled);
    }

    /**
     * Updates one of the two Java2D flags and keeps the other from the stored packed value. For
     * example, with "3" stored, setNoDDraw(true) reads '3' as set and stores "3D". When both flags
     * end up false, the key is removed.
     */
    private static void setDDraw(boolean bNoDDraw, boolean disabled)
    {
        V2CProperty prop = getUserProperty();
        boolean bNoD3D = false;

        // まず現在の設定を確認
        V2CPackedPropValue pv = prop.getPackedValue(sJava2DKey);
        if (bNoDDraw) {
            bNoDDraw = disabled;
            if (pv != null) {
                bNoD3D = pv.getBoolean('3');
            }
        } else {
            bNoD3D = disabled;
            if (pv != null) {
                bNoDDraw = pv.getBoolean('D');
            }
        }
        String value = (bNoD3D ? (bNoDDraw ? "3D"
                                           : "3")
                               : (bNoDDraw ? "D"
                                           : null));
        if (value != null) {
            prop.put(sJava2DKey, value);
        } else {
            prop.remove(sJava2DKey);
        }
    }

    static boolean isDDrawDisabled()
    {
        return getDDraw(true);
    }

    static boolean isD3DDisabled()
    {
        return getDDraw(false);
    }

    /**
     * Tests the raw stored string for 'D' or '3'; a missing key means not disabled.
     */
    private static boolean getDDraw(boolean bNoDDraw)
    {
        String value = getUserProperty().get(sJava2DKey);
        if ((value != null)
                && ((value.indexOf(bNoDDraw ? 'D':'3')) >= 0)) {
            return true;
        }
        return false;
    }

    /**
     * Windows-type systems only. It records the noddraw property given at startup, then turns the
     * stored flags into Java2D system properties. With "3D" stored and no noddraw given, only the
     * first branch runs.
     */
    private static void setDDrawProperty(V2CProperty prop)
    {
        if (isWinType() == false) {
            return;
        }
        // 起動時に設定されているシステムプロパティを保存
        String noDDraw = System.getProperty("sun.java2d.noddraw");
        sNoDDraw = noDDraw;

        String value = prop.get(sJava2DKey);
        if (value == null) {
            return;
        }

        if ((noDDraw == null)
                && (value.indexOf('D') >= 0)) {
            System.setProperty("sun.java2d.noddraw", "true");
        }
        else if (mayDisableD3D()) {
            if (value.indexOf('3') >= 0) {
                System.setProperty("sun.java2d.d3d", "false");
            }
        }
    }

    static String getUseSystemAAFontSettings()
    {
        return getUserProperty().get(sUSAAFSKey);
    }

    /**
     * Ignored below Java 1.6. The value is stored for the next start, and null removes it.
     */
    static void setUseSystemAAFontSettings(String value)
    {
        if (javaVersionEqualOrGreaterThan(1, 6) == false) {
            return;
        }
        V2CProperty prop = getUserProperty();
        if (value != null) {
            prop.put(sUSAAFSKey, value);
        } else {
            prop.remove(sUSAAFSKey);
        }
    }

    /* V2CApp初期化時に呼ばれる */
    static void setUseSystemAAFontSettings(V2CProperty prop)
    {
        // A value given on the command line is remembered and takes precedence over the stored
        // one; the stored value is copied into the system property only when none was given.
        if (javaVersionEqualOrGreaterThan(1, 6) == false) {
            return;
        }
        String uaafSP = System.getProperty("awt.useSystemAAFontSettings");
        sUseSystemAAFontSettings = uaafSP;
        if (uaafSP != null) {
            return;
        }
        String value = prop.get(sUSAAFSKey);
        if (value != null) {
            System.setProperty("awt.useSystemAAFontSettings", value);
        }
    }
    // -----
    static boolean getUseJST()
    {
        // from usrprops only
        String value = vProperty.get(sUseJSTKey);
        if ((value != null)
                && value.equals("j")) {
            return true;
        }
        return false;
    }

    static void setUseJST(boolean bOn)
    {
        V2CProperty prop = getUserProperty();
        if (bOn) {
            prop.put(sUseJSTKey, "j");
        } else {
            prop.remove(sUseJSTKey);
        }
    }
    // -----
    static boolean isFirstTime()
    {
        if (bFirstTime == false) {
            return false;
        } else if (nLastRelSeqNum > 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Runs the startup sequence; each step relies on the ones before it, as the directory must be
     * fixed before the file handler, release checks and settings can use it.
     */
    private void start()
    {
        checkGCJ();

        // Every platform except Mac requires the MS932 charset; without it startup stops with
        // status 0.
        if ((isMacintosh() == false)
                && (Charset.isSupported("MS932") == false)) {
            Object[] options = {"Exit"};
            JOptionPane.showOptionDialog(null,
                    "このJREでは \"MS932\" がサポートされていません。",
                    "エラー",
                    JOptionPane.DEFAULT_OPTION,
                    JOptionPane.ERROR_MESSAGE,
                    null,
                    options,
                    options[0]);
            System.exit(0);
        }

        if (javaVersionEqualOrGreaterThan(1, 5)) {
            V2CJ2SE5Util.unsetCookieHandler();
        }

        // V2Cの保存用ディレクトリを確認
        checkV2CDir();

        // Initialised only after checkV2CDir has settled v2cDir.
        V2CLocalFileHandler.initLocalFileHandler();

        hasNeoFile = V2CLocalFileHandler.checkFile("releaseInfo.txt");

        setBrushMetalLook();
        // リリース(サブ)バージョン情報の確認
        checkReleaseSequenceNumber();
        // 設定バックアップから復元
        V2CLocalFileHandler.checkRestoreBackup();

        // 初回起動判定 usrprops.txtの有無で判定
        File file = V2CLocalFileHandler.getUserConfigFile("usrprops.txt");
        // Checked before the V2CProperty below is built, so it reflects the state before this run.
        bFirstTime = ! file.isFile();

        // usrprops.txtからユーザ設定を読み込み
        V2CProperty prop = new V2CProperty("usrprops.txt", this);

        // Read from the local prop, because vProperty is not assigned until later and the static
        // property helpers cannot be used before then.
        bAcceptExtRequest = prop.getBoolean(sAcceptExtRequestKey);

        setDDrawProperty(prop);
        setUseSystemAAFontSettings(prop);

        // Another instance holds the lock, so the arguments are forwarded to it. With no error and
        // a known active window handle, start returns without creating V2CMain. Otherwise, no
        // error exits with status 0, and an error exits unless createLockFile2 accepts it, with
        // status 1 after an exception.
        if (V2CLocalFileHandler.createLockFile(bAcceptExtRequest, prop) == false) {
            String error = null;
            int status = 0;
            try {
                error = V2CExtServer.sendRequest(slArgs);
            } catch (Exception ex) {
                ex.printStackTrace();
                error = ex.getMessage();
                System.out.println(error);
                status = 1;
            }
            if ((error == null)
                    && (vActiveV2CWindowHandle > 0L)) {
                return;
            }

            if ((error == null)
                    || (V2CLocalFileHandler.createLockFile2(error) == false)) {
                immediateExit(status);
            }
        }

        // bJWS is always false here, so output redirection depends only on launcher startup.
        if (bJWS
                || V2CLauncher.startedByLauncher()) {
            bRedirectOutput = V2CLocalFileHandler.redirectOutput();
        } else {
            bRedirectOutput = false;
        }

        // From here on, the static property helpers such as getBooleanUserProperty work.
        vProperty = prop;
        // Needs Java 1.6 or newer, no awt.useSystemAAFontSettings on the command line, and the
        // stored flag.
        bIgnoreFontDesktopHints
                = (javaVersionEqualOrGreaterThan(1, 6)
                && (System.getProperty("awt.useSystemAAFontSettings") == null)
                && getBooleanUserProperty(sIgnoreFontDesktopHintsKey));

        // Second call, now with user settings loaded, which completes the Windows decision left
        // open in checkV2CDir.
        setInitialLookAndFeel();
        // flag is true, so on Java 1.6 or newer the condition in removeAATextProperty always
        // passes and the helper runs synchronously on this thread.
        removeAATextProperty(true, false, true);
        if (getUseJST()) {
            TimeZone.setDefault(tzJST);
        }

        // V2CMain is created last, and only then is initialization marked done.
        v2cMain = new V2CMain(v2cDir);
        bInitDone = true;
    }

    static String sLastErrorMessage;
    static String sLastErrorTitle;

    static void setErrorMessage(String message, String title)
    {
        sLastErrorMessage = message;
        sLastErrorTitle = title;
    }

    /**
     * Substitutes a placeholder word for a null title or message and returns a two-line "title /
     * message" text.
     */
    static String getLastErrorMessage()
    {
        String msg = sLastErrorMessage;
        if (msg == null) {
            msg = "不明";
        }
        String t = sLastErrorTitle;
        if (t == null) {
            t = "不明";
        }
        return ("タイトル： " + t
                + "\nメッセージ： "
                + msg);
    }

    /**
     * A null array becomes empty. A first argument not starting with "http", "ttp" or "-" is taken
     * as the save directory and replaced with null. For example {"D:\\v2c", "-x"} gives v2cDir
     * "D:\\v2c" and slArgs {null, "-x"}.
     */
    private V2CApp(String[] args)
    {
        if (args == null) {
            args = new String[0];
        }
        slArgs = args;
        if (args.length > 0) {
            String first = args[0];
            if (first.startsWith("http") == false
                    && first.startsWith("ttp") == false) {
                if (first.startsWith("-") == false) {
                    args[0] = null;
                    v2cDir = first;
                }
            }
        }
    }
    // -----
    /**
     *
     * @return V2CApp.rqRefQueue
     */
    static synchronized ReferenceQueue<V2CReference> getRefQueue()
    {
        if (rqRefQueue == null) {
            rqRefQueue = new ReferenceQueue<V2CReference>();
            startRefQueueCheck();
        }
        return rqRefQueue;
    }

    /**
     * 繰り返しReferenceQueueをチェックするスレッドを起動する。
     * キューに入った参照のリソースを解放する。
     */
    private static void startRefQueueCheck()
    {
        Runnable r = new Runnable() {
            public void run()
            {
                try {
                    while (true) {
                        V2CReference ref = (V2CReference)(rqRefQueue.remove());
                        ref.release();
                    }
                } catch (InterruptedException ex) {
                }
            }
        };
        Thread th = new Thread(r);
        th.start();
    }
    // -----
    static void setIgnoreFontDesktopHints(boolean bIgnore)
    {
        if (setBooleanUserProperty(sIgnoreFontDesktopHintsKey,
                bIgnoreFontDesktopHints,
                bIgnore, false)) {
            bIgnoreFontDesktopHints = bIgnore;

            removeAATextProperty(false, true, false);
        }
    }

    static boolean getIgnoreFontDesktopHints()
    {
        return bIgnoreFontDesktopHints;
    }

    /**
     * Does nothing below Java 1.6. In init mode the helper runs on the calling thread; otherwise
     * it is queued with invokeLater and followed by V2CMain.fontForUIChanged when font is set or
     * when both ignore and flag are set.
     */
    static void removeAATextProperty(boolean init,
                                     final boolean font,
                                     final boolean flag)
    {
        if (javaVersionEqualOrGreaterThan(1, 6) == false) {
            return;
        }

        final boolean ignore = getIgnoreFontDesktopHints();
        if ((init && ignore) || font || flag) {
            if (init) {
                V2CJSE6Util.removeAATextProperty(ignore, font, flag);
            } else {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run()
                    {
                        V2CJSE6Util.removeAATextProperty(ignore, font, flag);
                        if (font || (ignore && flag)) {
                            V2CMain.fontForUIChanged();
                        }
                    }
                });
            }
        }
    }

    // -----
    static long vActiveV2CWindowHandle;

    static void setActiveV2CWindowHandle(long handle)
    {
        vActiveV2CWindowHandle = handle;
    }

    static long getActiveV2CWindowHandle()
    {
        return vActiveV2CWindowHandle;
    }

    /**
     * The native helpers are used only when an exe version was set; otherwise the fallback is 0,
     * null or false, as in the wrappers below.
     */
    static long getMainWindowHandle(boolean useOtherHandle)
    {
        return ((iV2CExeVersion <= 0) ? 0L
                                      : V2CWinJNIUtil.getMainWindowHandle(useOtherHandle));
    }

    static String getCPUInfo()
    {
        return ((iV2CExeVersion <= 0) ? null
                                      : V2CWinJNIUtil.getCPUInfo());
    }

    static int[] getMemInfo()
    {
        return ((iV2CExeVersion <= 0) ? null
                                      : V2CWinJNIUtil.getMemInfo());
    }

    static String getOSInfo()
    {
        return ((iV2CExeVersion <= 0) ? null
                                      : V2CWinJNIUtil.getOSInfo());
    }

    // ウィンドウを最前面に出す
    static boolean bringWindowToTop(final long handle)
    {
        if (iV2CExeVersion <= 0) {
            return false;
        }
        return V2CWinJNIUtil.bringWindowToTop(handle);
    }

    /**
     * Windows-type systems only, where the native helper decides.
     */
    static boolean canRestartV2C()
    {
        return ((isWinType()) ? V2CWinJNIUtil.checkRestartV2C()
                              : false);
    }

    /**
     * Sets bRestartRequest before quitApp so that quitApp passes it to V2CMain.closeV2CMain; it
     * returns false without quitting when restarting is not possible.
     */
    static boolean restartV2C()
    {
        if (canRestartV2C() == false) {
            return false;
        }
        bRestartRequest = true;
        quitApp(false);
        return true;
    }

    /**
     * Closes the redirected output first, then on Windows-type systems asks the native helper to
     * start a new instance; elsewhere nothing is started.
     */
    static void startNewV2C()
    {
        V2CLocalFileHandler.closeSystemOut();
        if (isWinType()) {
            V2CWinJNIUtil.restartV2C();
        } else if (isMacintosh() == false) {
        }
    }

    // ウィンドウ・プロシージャのフックを外してから終了する
    static void lastExit(int status)
    {
        if (iV2CExeVersion > 0) {
            V2CWinJNIUtil.unhookWindProc(bWMQueryEndSession);
        }
        System.exit(status);
    }

    // JRE1.5未満では接続/読み込みのタイムアウトが未設定なら設定する
    private static void setURLConnectionTimeouts()
    {
        // Called from the static initializer after the Java version fields are set, which this
        // check needs; on Java 1.5 and newer nothing is set.
        if (javaVersionEqualOrGreaterThan(1, 5)) {
            return;
        }

        // 1分/2分
        String value = System.getProperty(sConnectTimeoutKey);
        if (value == null) {
            // Connect timeout 60000 ms and read timeout 120000 ms, applied only when the user did
            // not set them.
            System.setProperty(sConnectTimeoutKey, "60000");
        }
        value = System.getProperty(sReadTimeoutKey);
        if (value == null) {
            System.setProperty(sReadTimeoutKey, "120000");
        }
    }
    // -----
    static void setBackupToRestore(String v2cDirPath)
    {
        sBackupToRestore = v2cDirPath;
    }

    static String getBackupToRestore()
    {
        return sBackupToRestore;
    }

    /**
     * Passes the 'l' flag of the packed Backup.Conf value to the backup routine, or false when the
     * value is absent.
     */
    static void createSettingBackup()
    {
        V2CPackedPropValue pValue = getUserProperty().getPackedValue(sBackupConfKey);
        boolean bLastCheckOK = (pValue == null) ? false:pValue.getBoolean('l');
        V2CLocalFileHandler.createSettingBackup(sBackupToRestore, bLastCheckOK);
    }

    static void checkAWTSaveState()
    {
        // A missing key defaults to true, so the warning is shown only after
        // setAWTSaveState(false) was stored, and removing the key shows it only once.
        boolean saved = vProperty.getBoolean(sAWTStatesSavedKey, true);
        if (saved) {
            return;
        }
        vProperty.remove(sAWTStatesSavedKey);
        Toolkit.getDefaultToolkit().beep();
        V2CSwingUtil.showWarningMessage("前回終了時に一部の状態が保存できませんでした。");
    }

    /**
     * Success removes the key and failure stores false, to be read by checkAWTSaveState at the
     * next start.
     */
    static void setAWTSaveState(boolean saveOK)
    {
        if (saveOK) {
            vProperty.remove(sAWTStatesSavedKey);
        } else {
            vProperty.putBoolean(sAWTStatesSavedKey, false);
        }
    }

    /**
     * Builds the instance, which keeps the arguments and may take the save directory from them,
     * then runs the startup sequence.
     */
    public static void startApp(String[] args)
    {
        v2cApp = new V2CApp(args);
        v2cApp.start();
    }

    /**
     * Called by registerStateSave while that method holds the second set's lock. It creates a
     * daemon timer whose task runs after 10000 ms and then every 10000 ms. saveStates cancels the
     * timer once both sets are empty, and the next registration creates a new one.
     */
    private static void startSlowTimer()
    {
        if (tSlowTimer != null) {
            return;
        }
        TimerTask task = new TimerTask() {
            public void run()
            {
                Thread curThread = Thread.currentThread();
                // The timer thread's priority is capped at 3 so that the periodic saves yield to
                // other work.
                if (curThread.getPriority() > nSlowTaskPriority) {
                    curThread.setPriority(nSlowTaskPriority);
                }
                saveStates(false);
                V2CMemoryGauge.update();
            }
        };
        tSlowTimer = new Timer(true);
        // 10秒
        tSlowTimer.schedule(task, 10000L, 10000L);
    }

    static int getImagePriority()
    {
        return nImagePriority;
    }

    /**
     * Three forced passes. A state registered while a pass is saving is merged into the set by the
     * following pass, and any registered during the third pass stay queued for the timer.
     */
    static void saveAllStates()
    {
        saveStates(true);
        saveStates(true);
        saveStates(true);
    }

    /**
     * Merges new registrations, then saves and drops each state, either every state when forced,
     * or only those whose save request time is earlier than the time taken at the start of the
     * pass. A state requested at that same millisecond waits for the next tick.
     */
    private static void saveStates(boolean bForce)
    {
        long reqTime;
        reqTime = System.currentTimeMillis();
        synchronized (hsStateSaveReservations) {

            synchronized (hsStateSaveReservations2) {
                if (hsStateSaveReservations2.size() > 0) {
                    hsStateSaveReservations.addAll(hsStateSaveReservations2);
                    hsStateSaveReservations2.clear();
                }
            }
            Iterator iter = hsStateSaveReservations.iterator();
            while (iter.hasNext()) {
                V2CPersistentState state
                        = (V2CPersistentState)(iter.next());
                if (bForce
                        || (state.getSaveRequestTime() < reqTime)) {
                    state.doSaveState();
                    iter.remove();
                }
            }

            synchronized (hsStateSaveReservations2) {
                // 保存待ちが無くなったらタイマーを止める
                if (tSlowTimer != null) {
                    // The emptiness check is made while holding both locks, so no registration can
                    // slip in between the check and the cancel.
                    if ((hsStateSaveReservations.size() == 0)
                            && (hsStateSaveReservations2.size() == 0)) {
                        tSlowTimer.cancel();
                        tSlowTimer = null;
                    }
                }
            }
        }
    }

    /**
     * The timer is started before the state is added, both under the same lock; registering a
     * state that is already pending adds nothing because the set ignores duplicates.
     */
    static void registerStateSave(V2CPersistentState state)
    {
        synchronized (hsStateSaveReservations2) {
            startSlowTimer();
            hsStateSaveReservations2.add(state);
        }
    }

    static long getStartTime()
    {
        return ltStart;
    }

    /**
     * Milliseconds since class load cast to int; the value wraps to negative after 2^31 ms, about
     * 24.8 days.
     */
    static int getCurrentIntTime()
    {
        return (int)(System.currentTimeMillis() - ltStart);
    }

    // -------------------------------------------------------------------------
    final static String sMS932 = "MS932";
    final static String sEUCJP = "EUC-JP";
    final static String sUTF8 = "UTF-8";
    final static String sISO88591 = "ISO-8859-1";
    final static String sASCII = "ASCII";
    // -----
    final static int nJavaMajorVersion;
    final static int nJavaMinorVersion;
    final static int nJavaUpdateVersion;

    static boolean javaVersionEqualTo(int major, int minor)
    {
        return (((nJavaMajorVersion == major)
                && (nJavaMinorVersion == minor)) ? true:false);
    }

    /**
     * For example, with version 1.8, javaVersionEqualOrGreaterThan(1, 6) is true and
     * javaVersionLessThan(1, 6) is false.
     */
    static boolean javaVersionEqualOrGreaterThan(int major, int minor)
    {
        return (((nJavaMajorVersion > major)
                || ((nJavaMajorVersion == major)
                && (nJavaMinorVersion >= minor))) ? true:false);
    }

    static boolean javaVersionLessThan(int major, int minor)
    {
        return (((nJavaMajorVersion < major)
                || ((nJavaMajorVersion == major)
                && (nJavaMinorVersion < minor))) ? true:false);
    }

    static
    {
        int[] majorMinor;
        int major = 0, minor = 0;
        // A v2c.java.version override of at least three characters replaces
        // java.specification.version.
        String strVer = System.getProperty("v2c.java.version");
        if ((strVer == null) || (strVer.length() < 3)) {
            strVer = System.getProperty("java.specification.version");
        }

        majorMinor = V2CMiscUtil.parseDotSeparatedNumbers(strVer, 2);
        if ((majorMinor != null) && (majorMinor.length >= 2)) {
            major = majorMinor[0];
            minor = majorMinor[1];
        }

        // ドットを含まない版番号 ("9" 等) の場合
        if (major == 0) {
            major = 1;
            try {
                minor = Integer.parseInt(strVer);
            } catch (Exception ex) {
            }
            if (minor == 0) {
                minor = 8;
            }
        }
        nJavaMajorVersion = major;
        nJavaMinorVersion = minor;

        strVer = System.getProperty("java.runtime.version");
        int updateVersion = 0;

        if (strVer != null) {
            // Takes the first run of digits after an underscore; for example "1.6.0_10-b33" gives
            // update version 10, and a string without an underscore gives 0.
            Pattern pattern = Pattern.compile("_(\\d+)(?!\\d)");
            Matcher matcher = pattern.matcher(strVer);
            if (matcher.find()) {
                String group = matcher.group(1);
                updateVersion = V2CMiscUtil.parseInt(group);
            }
        }

        nJavaUpdateVersion = updateVersion;

        // JRE1.4未満で起動されたらエラーメッセージの後に終了。
        if ((major == 1) && (minor < 4)) {
            System.out.println("V2Cを実行するためにはJRE1.4以上が必要です（" + strVer + "）。");
            System.exit(1);
        }

        Locale.setDefault(Locale.US);
        String sysName = System.getProperty("os.name");
        String osVersion = System.getProperty("os.version");
        // "5." sets the XP flag and "6." the Vista flag. nWinVersion takes the first digit only
        // when the second character is a dot, so "10.0" sets neither flag and leaves nWinVersion
        // at 0.
        if (sysName.indexOf("Windows") >= 0) {
            nSys = SYSTEM_WIN;
            bWin = true;

            if (osVersion != null) {
                if (osVersion.startsWith("5.")) {
                    bWinXP = true;
                } else if (osVersion.startsWith("6.")) {
                    bWinVista = true;
                }
                if (osVersion.length() >= 2) {
                    if (osVersion.charAt(1) == '.') {
                        nWinVersion = (osVersion.charAt(0) - '0');
                    }
                }
            }
        }
        else if (sysName.startsWith("OS/2")) {
            nSys = SYSTEM_OS2;
            bOS2 = true;
        } else if (sysName.startsWith("Mac OS")) {
            nSys = SYSTEM_MAC;
            bMac = true;

            System.setProperty("apple.laf.useScreenMenuBar", "true");
            System.setProperty("com.apple.eawt.CocoaComponent.CompatibilityMode", "false");
            // Encodes the version as follows. Majors up to 10 count as 0, and later majors are
            // multiplied by 100. The minor is the digit at index 3, plus the digit at index 4 when
            // that is not a dot. For example "10.3.9" gives 3, "10.14.6" gives 14, and "11.2"
            // gives 1102.
            String strMajor = osVersion.substring(0, 2);
            int osMajor = Integer.parseInt(strMajor);
            if (osMajor <= 10) {
                osMajor = 0;
            } else {
                osMajor *= 100;
            }
            int osMinor = 0;
            if ((osVersion != null)
                    && (osVersion.length() >= 4)) {
                osMinor = osVersion.charAt(3) - 48;
            }
            if ((osVersion.length() > 4)
                    && (osVersion.charAt(4) != '.')) {
                osMinor = osMinor * 10 + (osVersion.charAt(4) - 48);
            }
            nOSXVersion = osMajor + osMinor;
        }
        else {
            // Any other OS name counts as UNIX, with the Linux and FreeBSD flags taken from
            // substrings of the name.
            nSys = SYSTEM_UNIX;
            bUNIX = true;

            bLinux = (sysName.indexOf("Linux") >= 0);
            bFreeBSD = (sysName.indexOf("FreeBSD") >= 0);
        }

        // Builds the two OS suffixes; for example on Windows sSysExt is "_win.txt" and sSysPropExt
        // is "__win".
        String mySysExt;
        if (isWinType()) {
            mySysExt = "_win";
            bRedirectOutput = true;
        } else if (isMacintosh()) {
            mySysExt = "_mac";
        } else {
            mySysExt = "_def";
        }
        sSysExt = mySysExt + ".txt";
        sSysPropExt = "_" + mySysExt;

        sJWS = null;
        bJWS = false;

        // -----
        // POSTの自動リトライを無効化
        System.setProperty("sun.net.http.retryPost", "false");
        // DNSキャッシュは60秒
        System.setProperty("sun.net.inetaddr.ttl", "60");
        // -----
        setURLConnectionTimeouts();

        // The v2c.baseURL system property overrides the built-in base URL when it is non-empty.
        String baseURL = System.getProperty("v2c.baseURL");
        if ((baseURL == null) || (baseURL.length() <= 0)) {
            baseURL = "http://app.example/";
        }
        sV2CBaseURLString = baseURL;
        // Resolved once here and applied as the default time zone by start only when the UseJST
        // setting is on.
        TimeZone tz = TimeZone.getTimeZone("Asia/Tokyo");
        if (tz == null) {
            tz = TimeZone.getTimeZone("JST");
        }
        if (tz == null) {
            tz = TimeZone.getTimeZone("GMT+9:00");
        }
        tzJST = tz;
    }
    // -------------------------------------------------------------------------
    public V2CProperty getProperty()
    {
        return vProperty;
    }

    /**
     * Returns the same fixed label for the application-wide level whatever the value of detailed.
     */
    public String getLevelString(boolean detailed)
    {
        return "全体";
    }

    public String getPropertyClassString()
    {
        return "All";
    }
}
