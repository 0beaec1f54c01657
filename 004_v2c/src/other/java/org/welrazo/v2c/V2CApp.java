/*
 * Starts and stops the application as a set of static services shared by the rest of the program.
 * A static initializer finds the Java version, the operating system and Java Web Start, and from
 * them derives per-system suffixes for file names and property keys. startApp builds the instance,
 * whose start method checks the storage directory, the release compatibility and a lock file, then
 * loads user properties, chooses a look and feel and creates V2CMain. Components queue persistent
 * state with registerStateSave, and a daemon timer flushes the queue every ten seconds until it is
 * empty. quitApp runs at most once, reached directly or from a JVM shutdown hook, and notifies
 * exit listeners before closing V2CMain.
 */
package org.welrazo.v2c;

import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * アプリの起動・終了処理を行います。主に、ホームディレクトリ等の確認、<CODE>V2CMain</CODE>の初期化、状態保存の制御を行います。
 */
public class V2CApp implements V2CPropertyOwner {

    static final String sDefaultName = "デフォルト";
    /**
     * Prefix joined to the key bodies below, so the look-and-feel setting is stored under
     * "Main.LookAndFeel".
     */
    static final String sKeyPrefix = "Main.";
    static final String sPackagePrefix = "v2c.";

    /**
     * User config file with two lines: the release sequence number last run, then the oldest
     * release number still compatible with the stored settings.
     */
    static final String sRelSeqNumFName = "relseqno.txt";

    /**
     * Marker file in the V2C directory; once it exists, the MS932 to UTF-8 conversion check in
     * checkReleaseSequenceNumber is not run again.
     */
    private static final String sCSConvFileName = "ms2udone";

    /**
     * Codes stored in nSys; the flags bWin, bOS2, bMac and bUNIX below mirror the same choice as
     * booleans.
     */
    static final int SYSTEM_UNIX = 0;
    static final int SYSTEM_WIN = 1;
    static final int SYSTEM_OS2 = 2;
    static final int SYSTEM_MAC = 3;

    /**
     * Both stay 0 when the version string cannot be split into at least two numbers.
     */
    static final int nJavaMajorVersion;
    static final int nJavaMinorVersion;

    // エンコーディング名
    static final String sMS932    = "MS932";
    static final String sEUCJP    = "EUC-JP";
    static final String sUTF8     = "UTF-8";
    static final String sISO88591 = "ISO-8859-1";
    static final String sASCII    = "ASCII";

    /**
     * Taken from the v2c.baseURL system property when it is non-empty, otherwise a built-in
     * default.
     */
    static String sV2CBaseURLString;

    static V2CApp v2cApp;
    static V2CMain v2cMain;
    static String[] slArgs;
    /**
     * Set only at the end of start, after V2CMain has been constructed.
     */
    static boolean bInitDone;

    /**
     * Comes from the first command-line argument, the launcher or the directory text file; it can
     * still be null when passed to V2CLocalFileHandler.checkV2CDir.
     */
    static String v2cDir;

    static int nSys;
    static boolean bWin;
    static boolean bWinVista;
    static boolean bOS2;
    static boolean bMac;
    static boolean bUNIX;

    /**
     * Web Start version string, or null when not running under Web Start; bJWS is true exactly
     * when it is non-null.
     */
    static final String sJWS;
    static final boolean bJWS;

    static boolean bInitialLookAndFeelSet;
    static final String sLookAndFeelKey = sKeyPrefix + "LookAndFeel";
    static final String sJavaLAFName    = "Metal";
    static final String sIgnoreFontDesktopHintsKey = sKeyPrefix + "IgnoreFontDesktopHints";
    static final String sAcceptExtRequestKey = "AcceptExtRequest";
    static final String sAWTStatesSavedKey  = sKeyPrefix + "AWTStatesSaved";
    /**
     * True when swing.defaultlaf was given on the command line, which overrides every stored
     * look-and-feel choice.
     */
    static boolean bDefaultLAFDefined;
    /**
     * Starts true so that the first Windows call of setInitialLookAndFeel made before properties
     * load switches to the native look and feel.
     */
    static boolean bUseJavaLAF = true;
    static boolean bIgnoreFontDesktopHints;
    private static boolean bAcceptExtRequest;
    /**
     * Set when any argument after the optional directory argument starts with "http"; passed to
     * createLockFile.
     */
    private static boolean bURLOnCmdLine;

    /**
     * Captured before the process default is switched to Locale.US, so getDefaultLocale still
     * returns the user's locale.
     */
    static Locale lcDefLocale;

    /**
     * Stays 0 when the sequence file is absent and becomes -1 when the file exists but its first
     * line is empty or cannot be read.
     */
    static int nLastRelSeqNum;

    /**
     * For Windows or OS/2, sSysExt is "_win.txt" and sSysPropExt is "__win", an underscore
     * followed by "_win".
     */
    static final String sSysExt;
    static final String sSysPropExt;

    static V2CProperty vProperty;

    static long ltStart;

    static final ArrayList alTimerJobs = new ArrayList();
    /**
     * Null whenever no flush is pending; created by startSlowTimer, cancelled and cleared by
     * saveStates once both reservation sets are empty, and cancelled by quitApp.
     */
    static Timer tSlowTimer;

    /**
     * Registrations go only into the second set, under its lock; saveStates moves them into the
     * first set and then iterates it without holding the lock while each doSaveState runs.
     */
    static final HashSet hsStateSaveReservations  = new HashSet();
    static final HashSet hsStateSaveReservations2 = new HashSet();

    /**
     * Guarded by its own monitor; quitApp iterates it under that monitor, so an add made during
     * shutdown waits until the listeners have been called.
     */
    static final HashSet hsAppExitListners = new HashSet();

    // JVMによる自身のシャットダウン中であることを示します。
    static volatile boolean bInShutdownThread;

    // アプリの終了処理に入ったことを示します。
    static boolean bQuitting;

    /**
     * Set by immediateExit so that a shutdown hook which still runs returns without calling
     * quitApp.
     */
    static boolean bShutdownThreadInvalidated;

    /**
     * Null until createShutdownThread registers the hook.
     */
    static Thread thShutdownThread;

    /**
     * Created lazily by getRefQueue, which also starts the thread draining it.
     */
    private static ReferenceQueue rqRefQueue;

    /**
     * Written only for Java versions before 1.5, and only when the user has not already set them.
     */
    private static final String sConnectTimeoutKey = "sun.net.client.defaultConnectTimeout";
    private static final String sReadTimeoutKey    = "sun.net.client.defaultReadTimeout";

    /**
     * Values 3 and 2: the timer thread lowers itself to the first, and getImagePriority hands out
     * the second.
     */
    private static final int nSlowTaskPriority = Thread.NORM_PRIORITY - 2;  // 3
    private static final int nImagePriority    = Thread.NORM_PRIORITY - 3;  // 2

    private static final String sSwingDefaultLAF = "swing.defaultlaf";

    static {

        // v2c.java.versionの指定があれば優先
        String sVer = System.getProperty("v2c.java.version");
        // An override shorter than three characters, such as "1", is ignored in favour of the
        // JVM's specification version.
        if(sVer == null || sVer.length() < 3){
            sVer = System.getProperty("java.specification.version");
        }

        //-----------------------------------------------------------------------
        // Javaバージョン取得
        //-----------------------------------------------------------------------
        int[] nl = V2CMiscUtil.parseDotSeparatedNumbers(sVer, 2);
        // An unparsable version leaves 0.0, which passes the check below because the major number
        // is not 1; "1.3" gives 1 and 3 and exits.
        int nMajor = 0, nMinor = 0;
        if(nl != null && nl.length >= 2){
            nMajor = nl[0];
            nMinor = nl[1];
        }
        nJavaMajorVersion = nMajor;
        nJavaMinorVersion = nMinor;

        if(nMajor == 1 && nMinor < 4){
            System.out.println("V2Cを実行するためにはJRE1.4以上が必要です。");
            System.exit(1);
        }

        ltStart     = System.currentTimeMillis();
        lcDefLocale = Locale.getDefault();

        // From here on the process default locale is US; the original stays available through
        // lcDefLocale.
        Locale.setDefault(Locale.US);

        //-----------------------------------------------------------------------
        // システム種別取得
        //-----------------------------------------------------------------------
        String sSystem = System.getProperty("os.name");
        // Any os.name containing "Windows" counts; an os.version beginning with "6.", such as
        // "6.1", also sets bWinVista.
        if(sSystem.indexOf("Windows") >= 0){
            nSys = SYSTEM_WIN;
            bWin = true;

            String sOSVersion = System.getProperty("os.version");
            if(sOSVersion != null && sOSVersion.startsWith("6.")){
                bWinVista = true;
            }

        }else if(sSystem.startsWith("OS/2")){
            nSys = SYSTEM_OS2;
            bOS2 = true;

        }else if(sSystem.startsWith("Mac OS")){
            nSys = SYSTEM_MAC;
            bMac = true;

            // On macOS menus go to the screen menu bar, and Cocoa compatibility mode is turned
            // off.
            System.setProperty("apple.laf.useScreenMenuBar", "true");
            System.setProperty("com.apple.eawt.CocoaComponent.CompatibilityMode", "false");

        }else{
            // Every system not matched above is treated as UNIX.
            nSys = SYSTEM_UNIX;
            bUNIX = true;
        }

        //-----------------------------------------------------------------------
        // 設定ファイル／プロパティ・キーの接尾辞を算出
        //-----------------------------------------------------------------------
        String sSys;
        // isWinType reads bWin and bOS2, so this step must follow the detection above; OS/2 shares
        // the "_win" suffix.
        if (isWinType()) {
            sSys = "_win";
        } else if (isMacintosh()) {
            sSys = "_mac";
        } else {
            sSys = "_def";
        }
        sSysExt     = new StringBuffer()
                          .append(sSys).append(".txt").toString();
        sSysPropExt = new StringBuffer()
                          .append('_').append(sSys).toString();

        //-----------------------------------------------------------------------
        // JavaWebStart動作かどうかの調査
        //-----------------------------------------------------------------------
        String sValue = System.getProperty("javawebstart.version");
        boolean bFlag = (sValue != null);

        sJWS  = sValue;
        bJWS  = bFlag;

        if(bFlag){
            // Under Web Start the security manager is cleared for the rest of the run.
            System.setSecurityManager(null);
        }

        // Done in the initializer so the timeouts are in place before any URL connection is
        // opened.
        setURLConnectionTimeouts();

        //-----------------------------------------------------------------------
        // V2CBaseURL
        //-----------------------------------------------------------------------
        String sURL = System.getProperty("v2c.baseURL");
        if(sURL != null && sURL.length() > 0){
            sV2CBaseURLString = sURL;
        }else{
            sV2CBaseURLString = "http://app-home.example/";
        }
    }

    static boolean javaVersionEqualTo(int nMajor, int nMinor){
        return ((nJavaMajorVersion == nMajor) && (nJavaMinorVersion == nMinor));
    }
    /**
     * For example (1, 5) is true on Java 1.6 and on 2.0, and false on 1.4.
     */
    static boolean javaVersionEqualOrGreaterThan(int nMajor, int nMinor){
        return ((nJavaMajorVersion > nMajor)
                || (nJavaMajorVersion == nMajor && nJavaMinorVersion >= nMinor));
    }
    static boolean javaVersionLessThan(int nMajor, int nMinor){
        return ((nJavaMajorVersion < nMajor)
                || (nJavaMajorVersion == nMajor && nJavaMinorVersion < nMinor));
    }

    static String getJWSVersion(){
        return sJWS;
    }

    static boolean isJavaWebStart(){
        return bJWS;
    }

    /**
     * For example "foo" becomes "v2c.foo".
     */
    static String createPropertyName(String sName){
        return new StringBuffer(sPackagePrefix).append(sName).toString();
    }

    static boolean hasInitialized(){
        return bInitDone;
    }

    /**
     * Java 1.5 and later return at once; earlier versions get 60-second connect and 120-second
     * read timeouts unless already set.
     */
    private static void setURLConnectionTimeouts(){
        if(javaVersionEqualOrGreaterThan(1, 5)){
            return;
        }

        if(System.getProperty(sConnectTimeoutKey) == null){
            System.setProperty(sConnectTimeoutKey, "60000");    // 60秒
        }
        if(System.getProperty(sReadTimeoutKey) == null){
            System.setProperty(sReadTimeoutKey, "120000");      // 120秒
        }
    }

    /**
     * モーダルダイアログを使って、
     * アプリの実行を中断します。
     * これより前にある終了処理は実行されます。
     *
     * @param sMessage ダイアログ中に表示する文字列
     */
    static void errorExit(final String sMessage){
        // The dialog has a single Exit button and its answer is ignored, so closing it also leads
        // to exit status 1.
        final Object[] oa = { "Exit" };

        JOptionPane.showOptionDialog(v2cMain, sMessage, "致命的なエラー", JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, oa, oa[0]);

        immediateExit(1);
    }

    static void immediateExit(int nStatus){
        // Returns at once when called from the shutdown hook, because the JVM is already exiting.
        if(bInShutdownThread)return;

        // Set before the hook is removed, so a hook that has already started returns without
        // running quitApp.
        bShutdownThreadInvalidated = true;

        if(thShutdownThread != null){
            Runtime.getRuntime().removeShutdownHook(thShutdownThread);
        }

        System.exit(nStatus);
    }

    static void createShutdownThread(){
        thShutdownThread = new ShutdownThread();

        Runtime.getRuntime().addShutdownHook(thShutdownThread);
    }

    /**
     * 自アプリの終了を検出するリスナーを登録します。
     *
     * @param listenAppExit V2CAppExitListener
     */
    static void addAppExitListener(V2CAppExitListener listenAppExit){
        synchronized (hsAppExitListners) {
            hsAppExitListners.add(listenAppExit);
        }
    }

    /**
     * JVMによる自身のシャットダウン中である場合、<CODE>true</CODE>を返します。
     *
     * @return JVMによる自身のシャットダウン中である場合、<CODE>true</CODE>
     */
    static boolean isInShutdownThread(){
        return bInShutdownThread;
    }

    /**
     * このアプリの終了時に処理を行います。
     *
     */
    private static class ShutdownThread extends Thread{
        /**
         * スレッド実処理です。
         *
         */
        public void run(){
            // A hook running after immediateExit does nothing; otherwise it marks the JVM shutdown
            // so quitApp and the listeners know the reason.
            if(bShutdownThreadInvalidated)return;

            bInShutdownThread = true;

            quitApp();
        }

    }

    /**
     * アプリが終了する際に必要な処理を行います。
     *
     */
    public static void quitApp(){

        // Needs startApp to have set v2cApp; the check-and-set under its monitor lets only the
        // first caller go on, and later calls return at once.
        synchronized (v2cApp) {
            if(bQuitting)return;

            bQuitting = true;
        }

        // Captured once and passed to every listener and to V2CMain.closeV2CMain, so they can tell
        // a JVM shutdown from a normal quit.
        boolean bJVMShutdown = bInShutdownThread;

        // On a normal quit the hook is removed so it does not run again when the JVM exits.
        if(!bJVMShutdown){
            Runtime.getRuntime().removeShutdownHook(thShutdownThread);
        }

        // スロータイマーを停止
        if(tSlowTimer != null){
            tSlowTimer.cancel();
        }

        // 各アプリの終了元処理を行う
        synchronized (hsAppExitListners) {
            // Each listener is called while the set's monitor is held, so listeners are notified
            // before V2CMain is closed.
            if(hsAppExitListners.size() > 0){
                for(Iterator iter = hsAppExitListners.iterator(); iter.hasNext(); ){
                    ((V2CAppExitListener)iter.next()).appExiting(bJVMShutdown);
                }
            }
        }

        // アプリ共通の終了処理等
        V2CMain.closeV2CMain(bJVMShutdown);
    }

    static void checkAWTSaveState(){
        // A missing key reads as true, meaning the last run saved its AWT state; only a stored
        // false leads to the warning.
        if(vProperty.getBoolean(sAWTStatesSavedKey, true)){
            return;
        }

        // The flag is removed before warning, so the warning appears once per failed save.
        vProperty.remove(sAWTStatesSavedKey);

        Toolkit.getDefaultToolkit().beep();

        V2CSwingUtil.showWarningMessage("前回終了時に一部の状態が保存できませんでした。");
    }

    /**
     * AWT状態保存が成功したかどうかを設定します。
     *
     * @param bSaved AWT状態が保存された場合、<CODE>true</CODE>
     */
    static void setAWTSaveState(boolean bSaved){
        // Success removes the key rather than storing true, matching the default of true read in
        // checkAWTSaveState.
        if(bSaved){
            vProperty.remove(sAWTStatesSavedKey);
        }else{
            vProperty.putBoolean(sAWTStatesSavedKey, false);
        }
    }

    /**
     * Entry point: the constructor parses the arguments, then start runs the startup sequence.
     */
    public static void startApp(String[] args){
        v2cApp = new V2CApp(args);
        v2cApp.start();
    }

    private static void startSlowTimer(){
        // Does nothing while a timer exists; registerStateSave calls it for every registration.
        if(tSlowTimer != null){
            return;
        }
        TimerTask task = new TimerTask(){
            public void run(){
                Thread thread = Thread.currentThread();
                // The timer thread lowers its own priority to 3 on each run, so saving does not
                // compete with the interface.
                if(thread.getPriority() > nSlowTaskPriority){
                    thread.setPriority(nSlowTaskPriority);
                }

                // Passing false saves only requests made before this run began; newer ones wait
                // for the next tick.
                saveStates(false);
                V2CMemoryGauge.update();
            }
        };
        // Daemon timer, so it never keeps the JVM alive; the first run comes 10 seconds after
        // creation, then every 10 seconds.
        tSlowTimer = new Timer(true);
        tSlowTimer.scheduleAtFixedRate(task, 10 * 1000, 10 * 1000); // per 10s
    }

    static int getImagePriority(){
        return nImagePriority;
    }

    /**
     * 状態保存を完了します。
     *
     */
    static void saveAllStates(){
        // さきにタイマーで分散的に保存している分を完了させておく
        for(int i = 0; i < 3; i++){
            saveStates(true);
        }
    }

    static void saveStates(boolean bShutdown) {
        // Pass start time: a request made at 1000 with a pass starting at 1000 is not saved,
        // because the test below is strict.
        long ltUpper = System.currentTimeMillis();

        // 保存予約リスト（予約用）
        synchronized (hsStateSaveReservations2) {
            if (hsStateSaveReservations2.size() > 0) {
                // Pending registrations are moved under the lock, so the iteration below sees a
                // fixed set and new registrations keep going to the second set.
                hsStateSaveReservations.addAll(hsStateSaveReservations2);
                hsStateSaveReservations2.clear();
            }
        }

        for (Iterator iter = hsStateSaveReservations.iterator(); iter.hasNext();) {
            V2CPersistentState pstate = (V2CPersistentState)iter.next();

            // At shutdown every queued state is saved whatever its request time.
            if (bShutdown || pstate.getSaveRequestTime() < ltUpper) {
                pstate.doSaveState();

                // A state leaves the queue only after doSaveState has been called for it.
                iter.remove();
            }
        }

        synchronized (hsStateSaveReservations2) {
            // The emptiness check and cancel run under the same lock as registerStateSave, so a
            // registration cannot slip in between the check and the cancel and be left without a
            // timer.
            if (tSlowTimer != null
                    && hsStateSaveReservations.size() == 0
                    && hsStateSaveReservations2.size() == 0) {
                tSlowTimer.cancel();
                tSlowTimer = null;
            }
        }
    }

    static void registerStateSave(V2CPersistentState pstate) {
        synchronized (hsStateSaveReservations2) {
            // Starting the timer inside the lock pairs with the cancel in saveStates, so a new
            // registration always has a running timer.
            startSlowTimer();

            hsStateSaveReservations2.add(pstate);
        }
    }

    static long getStartTime() {
        return ltStart;
    }

    static String getV2CBaseURLString(){
        return sV2CBaseURLString;
    }

    static boolean isDefaultLAFDefined(){
        return bDefaultLAFDefined;
    }

    static int getLastRelSeqNum(){
        return nLastRelSeqNum;
    }

    static int getSystemType(){
        return nSys;
    }

    /**
     * OS/2 counts as a Windows type here and in the suffix choice.
     */
    public static boolean isWinType(){
        return (bWin || bOS2);
    }

    public static boolean isWindows(){
        return bWin;
    }

    public static boolean isWindowsVista(){
        return bWinVista;
    }

    public static boolean isMacintosh(){
        return bMac;
    }

    public static boolean isUNIX(){
        return bUNIX;
    }

    static boolean getUseJavaLAF(){
        return bUseJavaLAF;
    }

    static void setUseJavaLAF(boolean bUseJavaLAF){
        V2CApp.bUseJavaLAF = bUseJavaLAF;
    }

    static String createPropertyKey(String sKeyBody){
        // For example "Foo" becomes "Foo__win" on Windows and OS/2.
        return new StringBuffer().append(sKeyBody).append(sSysPropExt).toString();
    }

    static String createConfigFileName(String sFileBody){
        // For example "keys" becomes "keys_win.txt" on Windows and "keys_mac.txt" on macOS.
        return new StringBuffer().append(sFileBody).append(sSysExt).toString();
    }

    static boolean needsToolBarUITweak(){
        // True only on a Windows type using the native look and feel with java.version exactly
        // "1.5.0_08".
        return (isWinType() && !getUseJavaLAF()) && System.getProperty("java.version").equals("1.5.0_08");
    }

    static void setLookAndFeelProp(boolean bUseJavaLAF){
        V2CApp.bUseJavaLAF = bUseJavaLAF;

        // The stored "Metal" value is what setInitialLookAndFeel later reads on Windows; removing
        // the key means native at the next start.
        if(bUseJavaLAF){
            vProperty.put(sLookAndFeelKey, sJavaLAFName);
        }else{
            vProperty.remove(sLookAndFeelKey);
        }
    }

    static void setInitialLookAndFeel(){
        // Runs once, except when the Windows branch clears the flag because properties were not
        // yet loaded.
        if(bInitialLookAndFeelSet){
            return;
        }
        bInitialLookAndFeelSet = true;

        String sLAFClassName = null;

        String sProp = System.getProperty(sSwingDefaultLAF);
        if(sProp != null && sProp.length() > 0){
            // コマンドラインでの設定優先
            bDefaultLAFDefined = true;
            bUseJavaLAF        = false;
            sLAFClassName      = sProp;

            // UIManager is first set up with the cross-platform look and feel while the property
            // is swapped; the property is then restored, and the requested class is applied by
            // setLookAndFeel below.
            System.setProperty(sSwingDefaultLAF, UIManager.getCrossPlatformLookAndFeelClassName());
            UIManager.getDefaults();    // set an internal LAF
            System.setProperty(sSwingDefaultLAF, sProp);

        }else if(nSys == SYSTEM_WIN){
            // Windowsではネイティブを優先
            sLAFClassName = UIManager.getSystemLookAndFeelClassName();

            // Three cases: "Metal" is stored while native is active, so switch to the Java look
            // and feel; nothing is stored while Java is active, so switch to native; otherwise
            // what is already applied matches and the method returns.
            if(vProperty != null){
                String sInitLAF = vProperty.get(sLookAndFeelKey);
                boolean bLAFChanged = (sInitLAF != null && sInitLAF.equals(sJavaLAFName));

                if(bLAFChanged && !bUseJavaLAF){
                    // 終了時とLAFが変わっている
                    bUseJavaLAF   = true;
                    sLAFClassName = UIManager.getCrossPlatformLookAndFeelClassName();

                }else if(!bLAFChanged && bUseJavaLAF){
                    bUseJavaLAF   = false;

                }else{
                    return; // 同じ場合は設定済みでOK
                }
            }else{
                // Properties are not loaded yet, so the flag is cleared to let the call from start
                // run again; because bUseJavaLAF starts true, this first call applies the native
                // look and feel.
                bInitialLookAndFeelSet = false;

                if(bUseJavaLAF){
                    // プロパティ未ロードの場合はとりあえずネイティブLAF
                    bUseJavaLAF   = false;

                }else{
                    return; // 同じ場合は設定済み
                }
            }

        }else if(nSys == SYSTEM_OS2){
            // OS/2ではシステムLAF
            bUseJavaLAF   = false;
            // OS/2 always uses the system look and feel.
            sLAFClassName = UIManager.getSystemLookAndFeelClassName();

        }else if(nSys == SYSTEM_MAC){
            // Macではデフォルトのまま
            bUseJavaLAF = false;
        }

        // Reached with null on macOS and on UNIX, so both keep the default look and feel; on UNIX
        // bUseJavaLAF stays true.
        if(sLAFClassName == null){
            return;
        }

        try{
            UIManager.setLookAndFeel(sLAFClassName);

        }catch(Exception e){
            // A failure only prints its message and leaves the current look and feel in place.
            System.out.println(e.getMessage());
            return;
        }
    }

    static V2CProperty getUserProperty(){
        return vProperty;
    }

    static boolean getBooleanUserProperty(String sKeySuffix){
        return vProperty.getBoolean(sKeySuffix);
    }

    static boolean getBooleanUserProperty(String sKeySuffix, boolean bDefault){
        return vProperty.getBoolean(sKeySuffix, bDefault);
    }

    static boolean setBooleanUserProperty(String sKeySuffix, boolean bNewValue, boolean bDefault){
        // Returns whatever V2CProperty.putOrRemoveBoolean returns; setIgnoreFontDesktopHints acts
        // only when this is true.
        return vProperty.putOrRemoveBoolean(sKeySuffix, bNewValue, bDefault);
    }

    static boolean setBooleanUserProperty(String sKeySuffix, boolean bNewValue, boolean bDefault, boolean bImmediate){
        return vProperty.putOrRemoveBoolean(sKeySuffix, bNewValue, bDefault, bImmediate);
    }

    static Locale getDefaultLocale(){
        return lcDefLocale;
    }

    private static void checkV2CDir(){
        // The launcher's directory wins; otherwise the directory text file is read, where an empty
        // entry means the jar's directory, ".." is ignored, and any other entry leaves v2cDir as
        // the constructor set it.
        boolean bStartedByLauncher = V2CLauncher.startedByLauncher();

        if(bStartedByLauncher){
            v2cDir = V2CLauncher.getV2CDirectory();

        }else{
            String sV2CDirTxt = V2CLocalFileHandler.getV2CDirTxt();

            if(sV2CDirTxt != null){
                File fV2C = V2CLauncher.getJarDir();

                if(sV2CDirTxt.length() == 0){
                    // 実行ファイルＪＡＲと同じディレクトリ
                    v2cDir = fV2C.getAbsolutePath();

                }else if(sV2CDirTxt.equals("..")){
                    // 「..」の指定は無視する
                }
            }
        }

        // An existing directory needs nothing more; an existing non-directory is fatal through
        // errorExit.
        File fbase = V2CLocalFileHandler.checkV2CDir(v2cDir);
        if((fbase).isDirectory()){
            return;
        }

        if(fbase.exists()){
            errorExit(V2CJStr.getV2CDirectoryErrorMessage(fbase));
        }

        // Applied before the dialog so it is shown in the chosen look and feel; properties are not
        // loaded yet, so on Windows this is the native look and feel.
        setInitialLookAndFeel();

        String sMessage = getDirectoryCreationConfirmMessage(fbase, bStartedByLauncher);

        V2CHTMLPane v2cHTMLMessage = new V2CHTMLPane(sMessage);
        v2cHTMLMessage.setAntiAliasing(true);

        final Object[] oa = { " OK ", "Exit" };

        // v2cMain is still null here, so the dialog has no parent window.
        int nAnswer = JOptionPane.showOptionDialog(v2cMain, v2cHTMLMessage, "V2C保存用フォルダの作成", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, oa, oa[0]);

        // Any answer but OK exits with status 0, including closing the dialog, which returns -1.
        if(nAnswer != 0){
            immediateExit(0);
        }
    }

    private static String getDirectoryCreationConfirmMessage(File fBase, boolean bStartedByLauncher){
        StringBuffer sb = new StringBuffer();

        // UNIX users see the word "ディレクトリ", others "フォルダ"; the pointer to the manual is left out
        // when the launcher chose the folder.
        String sFolder = isUNIX() ? "ディレクトリ" : "フォルダ";

        sb.append("<html><p><font size=+1>V2Cの保存用").append(sFolder)
          .append("<br>　").append(fBase)
          .append("<br>を作成しますか？</font></p>");

        if(!bStartedByLauncher){
            sb.append("<p>参考：<br>違う").append(sFolder).append("にしたい場合には<br>"
                    + "　http://app-home.example/manual/startup.html<br>を参照してください。");
        }

        return sb.toString();
    }

    static void checkReleaseSequenceNumber() {
        int nRelSeqNumber = V2CReleaseInfo.getReleaseSequenceNumber();
        int nOldestCompatible = 0;

        BufferedReader brSeqNum = V2CLocalFileHandler.getUserConfigReader(sRelSeqNumFName);
        if(brSeqNum != null){
            // Marks that the file exists; it stays -1 if the first line is empty or reading fails.
            nLastRelSeqNum = -1;

            try{
                String s = brSeqNum.readLine();

                if(s != null && s.length() > 0){
                    nLastRelSeqNum = Integer.parseInt(s);

                    s = brSeqNum.readLine();
                    if(s != null && s.length() > 0){
                        nOldestCompatible = Integer.parseInt(s);
                    }
                }

            }catch(IOException e){
                System.out.println(e.getMessage());

            }finally{

                try{
                    brSeqNum.close();
                }catch(IOException e){
                }
            }
        }

        // Exits when the running release is older than the oldest compatible one recorded; for
        // example a recorded 60 and a running 58 stop the start.
        if(nRelSeqNumber < nOldestCompatible){
            final Object[] options = { "Exit" };

            JOptionPane.showOptionDialog(null, "設定ファイルの非互換性により\n"
                                               + V2CReleaseInfo.getReleaseName()
                                               + "を実行できません。",
                                               "Error",
                                               JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE,
                                               null, options, options[0]);
            System.exit(0);
        }

        // 文字コード変換（MS932→UTF-8）処理完了フラグファイルの確認
        File fms2udone = new File(V2CLocalFileHandler.getV2CDir(), sCSConvFileName);
        // The check runs once per V2C directory, since the marker is created whether or not a
        // conversion ran; only a previous release from 1 to 54 converts, so a missing file (0) or
        // an unreadable one (-1) skips it.
        if(!fms2udone.exists()){
            if(nLastRelSeqNum > 0 && nLastRelSeqNum < 55){
                V2CMS932ToUTF8.convertIfNecessary();
            }

            try{
                fms2udone.createNewFile();
            }catch(IOException e){
            }
        }

        // The file is rewritten only when the number changed, in either direction, with the
        // current number and the oldest compatible one.
        if(nLastRelSeqNum == nRelSeqNumber){
            return;
        }

        BufferedWriter bwSeqNum = V2CLocalFileHandler.getUserConfigWriter(sRelSeqNumFName);
        if(bwSeqNum == null){
            return;
        }

        try{
            bwSeqNum.write(String.valueOf(nRelSeqNumber));
            bwSeqNum.newLine();
            bwSeqNum.write(String.valueOf(V2CReleaseInfo.getOldestCompatibleRelSeqNum()));
            bwSeqNum.newLine();

        }catch(IOException e){
            System.out.println(e.getMessage());

        }finally{

            try{
                bwSeqNum.close();
            }catch(IOException e){
            }
        }
    }

    static void setBrushMetalLook(){
        // Only macOS reads this property; the value comes from the local file handler's setting.
        if(nSys != SYSTEM_MAC){
            return;
        }
        System.setProperty("apple.awt.brushMetalLook", String.valueOf(V2CLocalFileHandler.isBrushMetalLook()));
    }

    static void checkGCJ(){
        String sVM = System.getProperty("java.vm.name");

        if(sVM == null){
            return;
        }

        // Only a VM whose java.vm.name contains "libgcj" gets the warning frame.
        if(sVM.indexOf("libgcj") < 0){
            return;
        }

        new V2CGCJWarningFrame().showFrame();
    }

    static boolean checkOnlineMode(){

        boolean bOnlineMode = V2CMain.isOnlineMode();

        // Beeps and shows an error when offline; callers use the result to decide whether to go
        // on.
        if(!bOnlineMode){
            Toolkit.getDefaultToolkit().beep();
            V2CSwingUtil.showErrorMessage("オンライン状態ではありません。");
        }

        return bOnlineMode;
    }

    static void doGC(){
        Runtime rt = Runtime.getRuntime();

        // Prints used heap, total minus free, before and after the collection request, and
        // refreshes the memory gauge in between.
        long lBefor = rt.totalMemory() - rt.freeMemory();

        System.gc();

        V2CMemoryGauge.update();

        System.out.println(new StringBuffer("Memory usage: ")
                                              .append(lBefor).append(" -> GC -> ")
                                              .append(rt.totalMemory() - rt.freeMemory()).toString());
    }

    static String[] getArgs(){
        return slArgs;
    }

    static void setAcceptExtRequest(boolean bFlag){
        // No-op when unchanged; true is stored and false removes the key, since a missing key
        // reads as false when start loads it.
        if(bFlag == bAcceptExtRequest){
            return;
        }
        bAcceptExtRequest = bFlag;

        if(bFlag){
            vProperty.putBoolean(sAcceptExtRequestKey, true);
        }else{
            vProperty.remove(sAcceptExtRequestKey);
        }

        // The external request server is told of every real change.
        V2CExtServer.setAcceptExtRequest(bFlag);
    }

    static boolean acceptExtRequest(){
        return bAcceptExtRequest;
    }

    private V2CApp(String[] args){
        slArgs = args;

        if(args.length > 0){
            int nOffset = 0;

            String sArg = args[0];
            if(!sArg.startsWith("http")){
                args[0] = null;     // V2Cホームディレクトリは保持しない
                v2cDir = sArg;
                nOffset++;
            }

            for(int i = nOffset; i < args.length; i++){
                if(args[i].startsWith("http")){
                    bURLOnCmdLine = true;
                    break;
                }
            }
        }
    }

    /**
     * Synchronized so that only one queue and one draining thread are ever created.
     */
    static synchronized ReferenceQueue getRefQueue(){
        if(rqRefQueue == null){
            rqRefQueue = new ReferenceQueue();
            startRefQueueCheck();
        }
        return rqRefQueue;
    }

    /**
     * 参照キューを監視し、
     * キューに入った<CODE>V2CReference</CODE>を解放します。
     *
     */
    private static void startRefQueueCheck(){
        Runnable r = new Runnable(){
            public void run(){
                try {
                    while(true){
                        // Blocks until a reference is enqueued; each one must be a V2CReference
                        // and is released. The loop ends only when the thread is interrupted.
                        Reference ref = rqRefQueue.remove();
                        ((V2CReference)ref).release();
                    }
                }catch(InterruptedException e){
                }
            }
        };
        new Thread(r).start();
    }

    static void setIgnoreFontDesktopHints(boolean bFlag){
        // The property is written first; the field and rendering are updated only when that call
        // returns true.
        if(setBooleanUserProperty(sIgnoreFontDesktopHintsKey, bIgnoreFontDesktopHints, bFlag, false)){
            bIgnoreFontDesktopHints = bFlag;

            removeAATextProperty(false, true, false);
        }
    }

    static boolean getIgnoreFontDesktopHints(){
        return bIgnoreFontDesktopHints;
    }

    static void removeAATextProperty(boolean bInit, boolean bRemoveOnly, boolean bRemoveSwingAA){
        // Only Java 1.6 and later are handled.
        if(!javaVersionEqualOrGreaterThan(1, 6)){
            return;
        }

        boolean bSetIgnoreAATextProperty = getIgnoreFontDesktopHints();

        // The check always passes when bRemoveOnly or bRemoveSwingAA is set; start passes
        // bRemoveSwingAA true, so on Java 1.6 and later it always reaches the direct call below.
        if((bInit && bSetIgnoreAATextProperty) || bRemoveOnly || bRemoveSwingAA){
            if(bInit){
                V2CJSE6Util.removeAATextProperty(bSetIgnoreAATextProperty, bRemoveOnly, bRemoveSwingAA);
            }else{
                // イベントディスパッチスレッドで実行
                SwingUtilities.invokeLater(new Runnable(){
                    // Later changes run on the event dispatch thread, and UI fonts are refreshed
                    // when hints were removed, or when hints are ignored and Swing antialiasing
                    // was removed.
                    public void run(){
                        V2CJSE6Util.removeAATextProperty(bSetIgnoreAATextProperty, bRemoveOnly, bRemoveSwingAA);

                        if(bRemoveOnly || (bSetIgnoreAATextProperty && bRemoveSwingAA)){
                            V2CMain.fontForUIChanged();
                        }
                    }
                });
            }
        }
    }

    private void start(){
        checkGCJ();

        // CookieHandlerを解除
        if(javaVersionEqualOrGreaterThan(1, 5)){
            V2CJ2SE5Util.unsetCookieHandler();
        }

        // The directory must be settled before the file handler is initialised, and the release
        // check below reads files through that handler.
        checkV2CDir();

        V2CLocalFileHandler.initLocalFileHandler();

        setBrushMetalLook();

        checkReleaseSequenceNumber();

        // When the lock file cannot be created, the arguments are sent through
        // V2CExtServer.sendRequest and this process exits, with status 1 only if sending failed.
        if(!V2CLocalFileHandler.createLockFile(bURLOnCmdLine)){
            int i = 0;
            try{
                V2CExtServer.sendRequest(slArgs);

            }catch(IOException e){
                e.printStackTrace();
                i = 1;
            }
            immediateExit(i);
        }

        // User properties load only after the lock is held, and everything after this line may
        // rely on vProperty.
        V2CProperty prop  = new V2CProperty("usrprops.txt", this, true, true);
        vProperty = prop;

        // Font desktop hints are ignored only on Java 1.6 and later, when
        // awt.useSystemAAFontSettings is unset and the stored flag is true.
        bIgnoreFontDesktopHints = javaVersionEqualOrGreaterThan(1, 6)
                      && (System.getProperty("awt.useSystemAAFontSettings") == null)
                      && prop.getBoolean(sIgnoreFontDesktopHintsKey);
        bAcceptExtRequest = prop.getBoolean(sAcceptExtRequestKey);

        setInitialLookAndFeel();

        removeAATextProperty(true, false, true);

        // V2CMain is created last; bInitDone becomes true only after it exists.
        v2cMain = new V2CMain(v2cDir);

        bInitDone = true;
    }

    public V2CProperty getProperty(){
        return vProperty;
    }

    /**
     * Property owner level shown to the user: "全体", the whole application.
     */
    public String getLevelString(boolean bTable){
        return "全体";
    }

    public String getPropertyClassString(){
        return "All";
    }
}
