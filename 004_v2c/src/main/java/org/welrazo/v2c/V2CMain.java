/*
 * Builds and runs the main browser window, keeping most of its state in static fields that other
 * code reaches through the v2cMain singleton. The constructor reads user properties and
 * createWindow restores fonts, actions, key and gesture maps, the panes, the menu bar parsed from
 * menu.txt, the BBS sources, toolbars, frame bounds and open tabs. It then hands over to run(),
 * which advances nRunPhase through four phases on the event queue to show the frame, lay out the
 * panes, start background services and open the initial content. The pane arrangement (two or
 * three panes; tree embedded, in its own frame or popped up; split orientation and sides) lives in
 * static flags that restorePaneConfig turns into split panes. The class also handles clipboard
 * copying, the notification and board-tree menus, popup menus built lazily by PMHolder, the tray
 * icon, a JavaFX ad banner, and the exit path closeV2CMain, savePrefs, saveAWTStates, which writes
 * everything back to the user property.
 */
package org.welrazo.v2c;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ComponentListener;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.InsetsUIResource;
import java.awt.BorderLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.text.DecimalFormat;
import java.util.TimeZone;
import javax.swing.JDialog;
import javax.swing.JWindow;
import javax.swing.event.MouseInputAdapter;
import org.welrazo.v2c.mac.V2CMacApplicationHandler;
import java.awt.Image;
import java.awt.datatransfer.Clipboard;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import javax.swing.JPopupMenu;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.io.BufferedReader;
import java.io.IOException;
import java.util.Collection;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSplitPane;
import javax.swing.ToolTipManager;
import javax.swing.border.Border;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Vector;
import javax.swing.Action;
import javax.swing.Icon;
import java.net.MalformedURLException;
import java.awt.GraphicsConfiguration;
import java.awt.datatransfer.Transferable;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import javax.swing.JPanel;
import javax.swing.Timer;
import java.lang.ref.SoftReference;
import java.util.Enumeration;
import java.util.Hashtable;
import javax.swing.JSeparator;
import java.awt.FlowLayout;
import javafx.animation.FadeTransition;
import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Group;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.util.Duration;

/**
 * ２ちゃんねるブラウザ
 */
public class V2CMain extends JFrame implements ClipboardOwner, Runnable, ComponentListener, PropertyChangeListener
{
    /**
     * Menu bar that can be collapsed without being removed from the frame. While bHidden is set,
     * both preferred and minimum heights read as zero, so the layout gives the bar no room, and
     * its items stay as they are. Changing the flag does not revalidate anything by itself;
     * toggleMenuBar revalidates the content pane after toggling.
     */
    private class HidableMenuBar extends JMenuBar
    {
        /**
         * True while the bar is collapsed. On non-Mac platforms saveAWTStates stores it as "h" in
         * Main.MenuBarConf, and getShowMenuBar reads that letter back at startup.
         */
        boolean bHidden;


        void setShowMenuBar(boolean b)
        {
            bHidden = !b;
        }


        void toggleHidden() { bHidden = !bHidden; }


        /**
         * Only the height of the dimension returned by the superclass is cleared, so a bar that
         * would be 22 pixels tall reports its usual width by 0 while hidden.
         */
        public Dimension getPreferredSize()
        {
            Dimension dim = super.getPreferredSize();
            if (bHidden) dim.height = 0;
            return dim;
        }


        public Dimension getMinimumSize()
        {
            Dimension dim = super.getMinimumSize();
            if (bHidden) dim.height = 0;
            return dim;
        }


    }


    /**
     * Brings the frame forward in three steps, each run as its own event. Stage 0 turns
     * always-on-top on and queues itself again, stage 1 turns it off and queues again, and stage 2
     * calls toFront and stops. nStage is never reset, so activateToFront creates a fresh instance
     * for each activation.
     */
    private class WinActivator implements Runnable
    {
        int nStage;


        public void run()
        {
            if (nStage == 0)
            {
                V2CJ2SE5Util.setAlwaysOnTop(V2CMain.this, true);
                nStage = 1;
                EventQueue.invokeLater(this);
            }
            else if (nStage == 1)
            {
                V2CJ2SE5Util.setAlwaysOnTop(V2CMain.this, false);
                nStage = 2;
                EventQueue.invokeLater(this);
            }
            else if (nStage == 2)
            {
                V2CMain.this.toFront();
            }
        }


    }


    /**
     * Used as the title suffix that setNameOnTitleBar builds and as the description of an icon
     * loaded from file.
     */
    private static final String
        sAppName = "V2C";
    static final String
        sMS932 = "MS932";
    private static final String
        sOOMFileName = "oom.txt";

    /**
     * Property keys, mostly prefixed by "Main.". sXKey to sHeightKey and sOldStateKey are legacy
     * names that setFrameGeometry and run phase 0 migrate into sBoundsKey and sStateKey. Several
     * methods below read and write the same keys through string literals rather than these
     * constants, so a key renamed here must also be renamed there.
     */
    static final String
        sKeyPrefix = "Main.",
        sXKey = sKeyPrefix + "x",
        sYKey = sKeyPrefix + "y",
        sWidthKey = sKeyPrefix + "width",
        sHeightKey = sKeyPrefix + "height",
        sBoundsKey = V2CApp.createPropertyKey(sKeyPrefix + "Bounds"),
        sStateKey = V2CApp.createPropertyKey(sKeyPrefix + "State"),
        sOldStateKey = sKeyPrefix + "state",
        sStartupPanelConfKey = sKeyPrefix + "StartupPanelConf",
        sOnlineKey = sKeyPrefix + "online",
        sMenuBarConfKey = sKeyPrefix + "MenuBarConf",
        sTreePaneOpenTabsKey = "TreePane.OpenTabs",
        sAutoTablePaneKey = sKeyPrefix + "AutoPane",
        sTreePaneFrameConfKey = "TreePane.FrameConf",
        sTreePaneFrameBoundsKey = "TreePane.FrameBounds",
        sTablePaneOpenTabsKey = "TablePane.OpenTabs",
        sDisplayPaneOpenTabsKey = "DisplayPane.OpenTabs",
        sRestoreOpenTableTabsKey = "TablePane.RestoreOpenTabs",
        sRestoreOpenDisplayTabsKey = sKeyPrefix + "RestoreOpenTabs",
        sShowTreePaneKey = sKeyPrefix + "ShowTreePane",
        sRightVerticalSplitKey = sKeyPrefix + "RightVerticalSplit",
        sTablePaneHSpanKey = sKeyPrefix + "TablePaneHSpan",
        sTreePaneRightKey = sKeyPrefix + "TreePaneRight",
        sTablePaneBottomKey = sKeyPrefix + "TablePaneBottom",
        sTreePaneDividerLocationKey = sKeyPrefix + "TreePaneDividerLocation",
        sTablePaneDividerLocationKey = sKeyPrefix + "TablePaneDividerLocation",
        sTablePaneHorizontalDividerLocationKey = sKeyPrefix + "TablePaneHorizontalDividerLocation",
        sPaneModeKey = sKeyPrefix + "PaneMode",
        sUseJREFontsKey = sKeyPrefix + "UseJREFonts",
        sMaxRelSeqNumKey = sKeyPrefix + "MaxRelSeqNum",
        sNewTabWithSimpleClickKey = sKeyPrefix + "NewTabWithSimpleClick",
        sUseSystemTrayKey = sKeyPrefix + "UseSystemTray",
        sUseJDialogForPopupKey = sKeyPrefix + "UseJDialogForPopup",
        sTitleBarConfKey = sKeyPrefix + "TitleBarConf",
        sPanePopupConfKey = sKeyPrefix + "PanePopupConf",
        sMacConfKey = sKeyPrefix + "MacConf"
        ;
    /**
     * The single main frame. The constructor sets it first; nearly every static method below
     * dereferences it and so needs the constructor to have started.
     */
    static V2CMain v2cMain = null;
    static String v2cDir;
    /**
     * Highest release sequence number recorded in Main.MaxRelSeqNum, read in the constructor.
     * openReleaseNotes uses it to show only notes not seen yet, and run phase 2 compares it for a
     * one-time notice.
     */
    static int nMaxRelSeqNum;

    /**
     * Maps the name in the second field of a SubMenu or PopupMenu line of menu.txt to its
     * PMHolder. A later line with the same name replaces the earlier holder, and getSubMenuItem
     * with bofRemove set takes an entry out.
     */
    static final HashMap hmPopupMenus = new HashMap();
    /**
     * Maps a content kind to the tabbed pane that shows it. It is filled in createPanes, where
     * both Board and Favorite map to the tree pane.
     */
    static final HashMap hmDefaultPanes = new HashMap();

    static JMenu jmBoardTree;
    static V2CProperty v2cUserProperty;
    static String sCopyString;
    static StringSelection ssCopyStringSelection;
    static V2CFileTransferable vFileTransferable;
    static V2CAbstractAction gaToggleOnline;

    static V2CCenterPanel vCenterPanel;
    static V2CBoardTreePane vtpTreePane;
    static V2CThreadListPane vtpTablePane;
    static V2CThreadViewPane vtpDisplayPane;
    /**
     * Held weakly so that a component removed from the UI can still be collected.
     * showTreePane(false) hands focus back to it if it is still showing.
     */
    static Reference refFocusedComponentBeforeTree;
    /**
     * One-shot flag: when set, the next setFocusedComponentBeforeTree call only clears it and
     * records nothing.
     */
    static boolean bIgnoreFCBT;
    /**
     * Layout flags that restorePaneConfig applies and savePrefs persists. bTablePaneShown says
     * which right pane is visible and matters only in two-pane mode.
     */
    static boolean b2PaneMode = false;
    static boolean bTablePaneShown = false;
    static JComponent jcMainComponent;
    static boolean bShowTreePane = true;
    private static final int
        nLeftSensitiveWidth = 10,
        nRightSensitiveWidth = 4
        ;
    /**
     * Width of the sensitive edge on each side that pops the tree pane up, and the popup delay in
     * milliseconds. A width of 0 turns that side off. createWindow loads these from
     * Main.PanePopupConf and setPopupTreePane changes them.
     */
    static int
        nPopupTreePaneLWidth,
        nPopupTreePaneRWidth,
        nPopupTreePaneDelay;
    static boolean bTablePaneHSpan = false;
    static boolean bTreePaneRight = false;
    static boolean bTablePaneBottom = false;
    /**
     * True while vtpTreePane sits in jfTreePane's content pane rather than in vspMain. It tells
     * restorePaneConfig, popupTreePane and showTreePane whether the pane must first be taken out
     * of that window.
     */
    static boolean bTreePaneInWindow;
    /**
     * Set at shutdown when the tree frame was visible before closeV2CMain0 hid it, so savePrefs
     * can still store TreePane.FrameConf.
     */
    static boolean bTreePaneWindowShown;
    static boolean bAutoTablePane = false;
    static boolean bShowNameOnTitleBar;
    static boolean bUseDefaultJavaIcon;
    static boolean bHideTitleBar;
    static JFrame jfTreePane;
    /**
     * The undecorated window of the open tree popup, or null when none is open.
     */
    static Window wTreePane;
    /**
     * Set once the glass-pane motion listener that closes the popup has been added, so later
     * popups do not add it again.
     */
    static boolean bTreePopupWatched;
    static V2CTripper vTripper;
    /**
     * Set when hiding into the tray also hides a visible tree frame, so restoreFromTray shows that
     * frame again only in that case.
     */
    static boolean bNeedRestoreTreePane;
    static boolean bRightVerticalSplit;
    /**
     * vspMain splits the tree pane from the rest horizontally. vspRight holds the table and
     * display panes or, in the table-spanning layout, the table pane and vspMain.
     */
    static V2CSplitPane vspMain, vspRight;
    /**
     * Last known divider positions in pixels, kept so a relayout or a save can fall back on them
     * when the live split pane reads 0. The main value is the tree pane's width measured from its
     * own side. The right values are the table pane's size: one for the vertical orientation and
     * one for the horizontal.
     */
    static int nMainDividerLocation;
    static int nRightDividerLocation;
    static int nRightHorizontalDividerLocation;

    /**
     * Written by showStartupPanel on the thread that runs the constructor and cleared on the event
     * thread once the panel's show call returns. It is volatile so that setStartupStatus and run
     * phase 0 see the current value.
     */
    volatile V2CStartupPanel vStartupPanel;

    static ImageIcon icV2CIcon;
    static boolean bUseJapaneseMenuLabel = false;
    static boolean bUseJDialogForPopup = false;
    /**
     * Current and previous frame bounds and extended state. saveWindowState updates them on every
     * move or resize, and restoreFromTray returns the frame to nExtState.
     */
    static Rectangle rBounds, rPrevBounds;
    static int nExtState, nPrevExtState;
    static boolean bUseSystemTray;
    /**
     * bInSystemTray is true while the frame is hidden into the tray; bSystemTrayShown is true
     * while a tray icon has been added.
     */
    static boolean bInSystemTray, bSystemTrayShown;
    /**
     * Key of the table tab marked with 'u' in TablePane.OpenTabs, set by restoreOpenTableTabs. Run
     * phase 1 starts the auto update check of that thread list.
     */
    static Object oLastAUCKey;
    /**
     * Layout last picked in restoreWindowConf, offered as the default the next time.
     */
    static V2CWindowConfig wcLastSelected;

    /**
     * Set by the matching *Loaded methods. The shutdown code calls into those features only when
     * the flag is set, so closing does not initialize classes that never ran.
     */
    static boolean
        bThreadGraphLoaded,
        bImagePopupLoaded,
        bAutoReloaderLoaded,
        bAutoUpdateCheckerLoaded
        ;


    static void threadGraphLoaded() { bThreadGraphLoaded = true; }


    static void imagePopupLoaded() { bImagePopupLoaded = true; }


    static void autoReloaderLoaded() { bAutoReloaderLoaded = true; }


    static void autoUpdateCheckerLoaded() { bAutoUpdateCheckerLoaded = true; }


	// 広告バナーの大きさ
	static final int _adWidth = 468, _adHeight = 60;
	/**
	 * Created by updateAdView on the first show and kept afterwards; hiding only changes its
	 * visibility.
	 */
	static SwingFXWebView vAdView;
	static boolean bAdVisibleWithRounin;

	/**
	 * The main window's ad banner: a JavaFX WebView in a JFXPanel. The Rounin banner shows at
	 * start and whenever the ad page fails; AdRefreshTask brings the ad back after an interval.
	 */
	static class SwingFXWebView extends JPanel implements V2CAppExitListener
	{
		// 広告を読み直すまでの間隔(ミリ秒)
		static final long nAdRefreshInterval = 60 * 1000;

		final String adUrl;
		final JFXPanel _jfxPanel;
		final java.util.Timer _timer;
		/**
		 * The single periodic refresh task. It is replaced rather than rescheduled, because a
		 * cancelled TimerTask cannot be scheduled again.
		 */
		AdRefreshTask _adRefreshTask;
		Stage _stage;
		Group _root;
		WebView _browser;
		WebEngine _webEngine;
		StateChangeListener _stateChangeListener;
		/**
		 * While true, a failed load does not restart the interval in onStateChanged.
		 */
		volatile boolean _isShowingRouninBanner;
		/**
		 * Set on the first page load that finishes.
		 */
		boolean _loaded;
		/**
		 * Whether the last load that ended succeeded; a failure clears it.
		 */
		boolean _previousValidSucceeded;

		SwingFXWebView()
		{
			// Zero gaps centre the fixed 468 by 60 JFXPanel with no padding around it.
			super(new FlowLayout(FlowLayout.CENTER, 0, 0));
			// The stand-in ad page shipped with the program; no ad service is used. WebKit reports
			// a file URL as file:///..., so adUrl takes that form for NavigateRunnable to match.
			adUrl = V2CMain.class.getResource("ad/banner.html").toExternalForm()
				.replaceFirst("^file:/(?!/)", "file:///");
			_jfxPanel = new JFXPanel();
			_jfxPanel.setPreferredSize(new Dimension(_adWidth, _adHeight));
			add(_jfxPanel);
			// Daemon thread, so the timer by itself never keeps the JVM running.
			_timer = new java.util.Timer("AdRefresh", true);
			// Keeps the FX toolkit alive while the banner is hidden.
			Platform.setImplicitExit(false);
			// Posted after the event that adds this panel, so JFXPanel.addNotify has set up the
			// FX scene classes on this thread before the FX thread builds the browser.
			SwingUtilities.invokeLater(new Runnable(){public void run(){
				Platform.runLater(new InitBrowserRunnable(SwingFXWebView.this));}});
			// Registered so that appExiting can cancel the timer and reset the page on exit.
			V2CApp.addAppExitListener(this);
		}

		// Fades out what is shown and loads the ad page. Callable from any thread.
		void loadAd()
		{
			Platform.runLater(new FadeOutAdRunnable(this));
		}

		/**
		 * FX thread. Shows the Rounin banner and restarts AdRefreshTask's count, so the banner
		 * stays a whole interval before the ad is tried again.
		 */
		void showRouninBannerAndWaitInterval()
		{
			Platform.runLater(new FadeInBannerRunnable(this));
			// The previous task is cancelled first, so two refresh tasks never run side by side.
			if (_adRefreshTask != null) {
				_adRefreshTask.cancel();
			}
			_adRefreshTask = new AdRefreshTask(this);
			// Fixed-delay schedule: with the 60 000 ms interval, a banner shown at t=0 gets its
			// first retry at 60 s, then about every 60 s after each run.
			_timer.schedule(_adRefreshTask, nAdRefreshInterval, nAdRefreshInterval);
		}

		/**
		 * FX thread. Every new load passes NavigateRunnable, which keeps clicked links out of the
		 * view. A finished page fades in; a failed ad gives way to the Rounin banner. A cancelled
		 * load leaves _previousValidSucceeded as it was.
		 */
		void onStateChanged(Group root, Worker.State newState)
		{
			// Each load begins with SCHEDULED. The location goes to NavigateRunnable through
			// runLater, so that check runs after this listener returns.
			if (newState == Worker.State.SCHEDULED) {
				Platform.runLater(new NavigateRunnable(this, _webEngine.getLocation()));
			}
			else if (newState == Worker.State.SUCCEEDED) {
				_loaded = true;
				_previousValidSucceeded = true;
				// A page that is already fully opaque is left alone. Otherwise it fades from its
				// current opacity to 1.0 over 3.4 s, for example from 0.2 to full in 3400 ms.
				if (root.getOpacity() < 1) {
					FadeTransition ft = new FadeTransition(Duration.millis(3400), root);
					ft.setFromValue(root.getOpacity());
					ft.setToValue(1.0);
					ft.play();
				}
			}
			else if (newState == Worker.State.FAILED) {
				_previousValidSucceeded = false;
				// Skipped while the banner is already up, so repeated failures do not keep pushing
				// the next retry back.
				if (!_isShowingRouninBanner) {
					showRouninBannerAndWaitInterval();
				}
			}
		}

		// implements V2CAppExitListener
		public void appExiting(boolean bLast)
		{
			// bLast is not consulted. Cancelling the timer stops further refresh attempts, and the
			// page reset runs on the FX thread.
			_timer.cancel();
			Platform.runLater(new ResetLoadRunnable(this));
		}
	}

	/**
	 * The banner shows unless a Rounin (Maru) account is logged in and the user did not ask for
	 * ads with it. V2CGeneralSP passes its setting here on every apply.
	 */
	static void setAdVisibleWithRounin(boolean b)
	{
		bAdVisibleWithRounin = b;
		updateAdView();
	}

	// Creates the banner on its first show, at the bottom of the main window.
	private static void updateAdView()
	{
		// Visible unless a Maru login is active and the setting is off. Not logged in gives true;
		// logged in with the setting on gives true; logged in with it off gives false.
		boolean bVisible = bAdVisibleWithRounin || !V2C2chBBS.isMaruLoggedIn();
		SwingFXWebView v = vAdView;
		if (v == null) {
			// Nothing is created while the banner would be hidden or before the main frame exists;
			// the flag stays set. Run phase 0 calls this again once the center panel is in place.
			if (!bVisible || v2cMain == null) return;
			vAdView = v = new SwingFXWebView();
			// The status bar (the Main toolbar at the bottom) holds SOUTH already; the banner goes
			// under it in one panel, as a second SOUTH component would push it out of the layout.
			Container cp = v2cMain.getContentPane();
			// Requires the content pane to use BorderLayout. Adding cBar to p detaches it from the
			// content pane, so the content pane ends with one SOUTH component holding the bar
			// above the banner.
			Component cBar = ((BorderLayout)cp.getLayout()).getLayoutComponent(BorderLayout.SOUTH);
			JPanel p = new JPanel(new BorderLayout());
			if (cBar != null) p.add(cBar, BorderLayout.NORTH);
			p.add(v, BorderLayout.SOUTH);
			cp.add(p, BorderLayout.SOUTH);
		}
		else if (v.isVisible() == bVisible) {
			return;
		}
		else {
			// The JFXPanel and its browser are kept; only visibility changes, and the page script
			// is stopped or restarted on the FX thread.
			v.setVisible(bVisible);
			// The ad page's own rotation pauses while the banner is hidden.
			if (bVisible) {
				Platform.runLater(new RestartAdScript(v));
			}
			else {
				Platform.runLater(new StopAdScript(v));
			}
		}
		// Relayouts so that the new or toggled banner takes or gives back its 60 pixels of height.
		v2cMain.getRootPane().revalidate();
	}

	/**
	 * The Rounin banner: the program's own page, naming no outside address.
	 */
	static String getRouninBannerImageHtml()
	{
		// Inline page as wide as the banner. A line-height equal to the banner height (60 px)
		// centres the single line vertically.
		return "<html><body style=\"margin:0;width:" + _adWidth + "px;background:#eeeeee;"
			+ "font:bold 14px sans-serif;color:#336;text-align:center;"
			+ "line-height:" + _adHeight + "px\">"
			+ "2ch\u25cf(浪人)にログインすると広告を表示しません</body></html>";
	}


    // 余白がすべて0のテキストフィールド用Insetsを1に置き換える
    static void setTextFieldInsets()
    {
        // Runs in createWindow before any component is created. A null margin means the look and
        // feel defines none, and nothing changes; a margin with any nonzero side is also left as
        // it is.
        Insets
            insets = UIManager.getInsets("TextField.margin")
            ;
        if ((insets != null) &&
            (insets.left == 0 && insets.bottom == 0 &&
             insets.right == 0 && insets.top == 0))
        {
            // One InsetsUIResource instance is shared by the three field types. Because it is a
            // UIResource, the next look and feel replaces it with its own value.
            InsetsUIResource
                ins = new InsetsUIResource(1, 1, 1, 1)
                ;
            UIManager.put("TextField.margin", ins);
            UIManager.put("FormattedTextField.margin", ins);
            UIManager.put("PasswordField.margin", ins);
        }
    }


    final static String sFontDesktophintsKey = "awt.font.desktophints";
    /**
     * Font rendering hints from the desktop. They are read in the static initializer and refreshed
     * by propertyChange, and are null when the toolkit supplies no map.
     */
    static Map mFontDesktopHints;

    /**
     * Set while changeUndecoratedState disposes the frame, so that MainWindowListener.windowClosed
     * ignores that close instead of ending the program.
     */
    private boolean bChangingTitleBar;
    static final String[] slAboutProps;
    static boolean bCopiedWithTitleAndURL;
    static boolean bUIInitialized;
    /**
     * 0 until run's first phase starts and 4 after the last phase. restorePaneConfig does nothing
     * in phase 0 unless forced.
     */
    int nRunPhase;
    private static final boolean bPrintTime = false;
    static HidableMenuBar jMenuBar;
    static JMenu jmNotificationMenu;
    static JMenuItem jmiKosoEnqMenuItem;
    static JMenuItem jmiNewVersionMenuItem;
    static int iNewVerState;
    private static final boolean bDebugExit = false;
    /**
     * Set by saveAWTStates as its final step, possibly on a helper thread. It is volatile so that
     * savePrefs sees the value after its timed join.
     */
    static volatile boolean bAWTStatesSaved;
    /**
     * Maximized bounds for the undecorated frame, computed by checkMaximizedBounds; null when no
     * override applies.
     */
    Rectangle vUndecoratedMaximizedBounds;


    static
    {
        Locale
            lo = V2CApp.getDefaultLocale()
            ;
        // Japanese labels unless the default locale is exactly Locale.US; a null locale counts as
        // Japanese. createMainMenu later forces Japanese labels on every platform except Mac.
        bUseJapaneseMenuLabel = lo == null || (!lo.equals(Locale.US));
        Object o = Toolkit.getDefaultToolkit().getDesktopProperty(sFontDesktophintsKey);
        if (o instanceof Map) mFontDesktopHints = (Map)o;
        slAboutProps = new String[] { "java.version", "java.runtime.version", "java.vendor", "os.name", "os.arch",
                "os.version" };
    }


    /**
     * Adds nothing when the toolkit supplied no map or the application is set to ignore desktop
     * hints.
     */
    static void addFontDesktopHints(Graphics2D gx)
    {
        if (mFontDesktopHints != null)
            if (!V2CApp.getIgnoreFontDesktopHints())
                gx.addRenderingHints(mFontDesktopHints);
    }


    static Object vTmp;


    /**
     * Switches between the cross-platform and the system look and feel. If the application fixes a
     * default look and feel, it returns at once and leaves the action unchanged.
     */
    static void toggleJavaLAF(V2CAbstractAction aa, boolean bConfirm)
    {
        if (V2CApp.isDefaultLAFDefined()) return;

        String sClassName;
        boolean bToJava = !V2CApp.getUseJavaLAF();
        if (bToJava) sClassName = UIManager.getCrossPlatformLookAndFeelClassName();
        else sClassName = UIManager.getSystemLookAndFeelClassName();

        // Cancelling resets the action's check mark to the current state (the opposite of bToJava)
        // and changes nothing else.
        if (bConfirm)
        {
            String sMsg;
            if (bToJava) sMsg = "Java Look&Feel (Metal) を設定します。";
            else sMsg = "システムのLook&Feelを設定します。";
            if (JOptionPane.showConfirmDialog(v2cMain, sMsg,
                                              "Changing L&F",
                                              JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
            {
                aa.setSelected(!bToJava);
                return;
            }
        }
        V2CApp.setUseJavaLAF(bToJava);
        aa.setSelected(bToJava);
        try
        {
            UIManager.setLookAndFeel(sClassName);
        }
        catch (Exception ex)
        {
            V2CSwingUtil.showErrorMessage("Look&Feelの設定中に例外が発生したので\nLook&Feelは変更できませんでした。");
            return;
        }

        // After a successful switch, existing components are brought up to date, the choice is
        // stored as a look-and-feel property, and toolbars are refreshed where needed.
        fontForUIChanged();
        V2CApp.setLookAndFeelProp(bToJava);
        if (V2CApp.needsToolBarUITweak()) V2CToolBar.updateAllUI(null);
    }


    /**
     * Pushes the current look and feel and fonts through every component, including ones not
     * attached to a window. Detached board-tree panels and the separate tree frame come first,
     * cached popups are dropped, then the main frame, a detached menu bar and panes outside any
     * window are updated, before lists and trees recompute their fonts.
     */
    static void fontForUIChanged()
    {
        Object oArr[] = getTrees();
        if (oArr != null)
        {
            for (int i = 0; i < oArr.length; ++i)
            {
                Object o = oArr[i];
                if (o instanceof Component)
                {
                    Component c = (Component)o;
                    // Panels that have a parent are reached through their window later, so only
                    // detached ones are updated here.
                    if (c.getParent() == null) updateComponentTreeUI(c);
                }
            }
        }
        if (jfTreePane != null) updateComponentTreeUI(jfTreePane);

        // Cached popup and submenu instances still carry the old UI; clearing them makes each one
        // rebuild on its next request.
        clearMenus();

        V2CStatusBarComponent.setForceRecalcHeight();

        updateComponentTreeUI(v2cMain);
        // When the bar is not installed on the frame, updating the main frame would not reach it.
        if (v2cMain.getJMenuBar() == null) updateComponentTreeUI(jMenuBar);

        // ウィンドウに配置されていないペインも更新する
        Component c[] =
            { vtpTreePane, vtpTablePane, vtpDisplayPane }
            ;
        // Panes currently outside any window, such as the hidden pane in two-pane mode, would
        // otherwise keep the old UI.
        for (int i = 0; i < c.length; ++i)
        {
            Component cc = c[i];
            if ((cc != null) && (SwingUtilities.getWindowAncestor(cc) == null))
                updateComponentTreeUI(cc);
        }

        V2CListTable.fontChanged(false);
        V2CTree.fontChanged(false);

        if (V2CApp.isMacintosh())
        {
            V2CAddressBar.resetFont();
            V2CThreadListHistory.resetFont();
            V2CThreadViewHistory.resetFont();
        }
    }


    /**
     * From Java 1.5 the library call is used. Older runtimes update each JComponent through
     * fontForUIChanged0 and then relayout and repaint by hand.
     */
    static void updateComponentTreeUI(Component c)
    {
        if (V2CApp.javaVersionEqualOrGreaterThan(1, 5))
            SwingUtilities.updateComponentTreeUI(c);
        else
        {
            fontForUIChanged0(c);
            c.invalidate();
            c.validate();
            c.repaint();
        }
    }


    /**
     * Visits children before the parent. A JMenu keeps its items in its popup menu rather than as
     * its own children, so getMenuComponents is used for menus.
     */
    static void fontForUIChanged0(Component c)
    {
        Component[]
            ca = null
            ;
        if (c instanceof JMenu) ca = ((JMenu)c).getMenuComponents();
        else if (c instanceof Container) ca = ((Container)c).getComponents();
        if (ca != null) for (int i = 0; i < ca.length; ++i) fontForUIChanged0(ca[i]);
        if (c instanceof JComponent) ((JComponent)c).updateUI();
    }


    static void clearV2CIcon()
    {
        icV2CIcon = null;
    }


    /**
     * Returns the cached icon. The user's icon file is loaded only when bNeedMake is true and
     * nothing is cached yet; the system icon "v2c" is the fallback. Once any icon is cached, the
     * file is not read again until clearV2CIcon empties the cache, so calling with false before
     * any call with true caches the system icon.
     */
    static ImageIcon getV2CIcon(boolean bNeedMake)
    {
        if (bNeedMake)
        {
            if (icV2CIcon == null)
            {
                String sName = V2CLocalFileHandler.getV2CIconFileName();
                if (sName != null)
                {
                    File f = new File(sName);
                    byte ba[] = V2CLocalFileHandler.restoreBytesFromFile(f);
                    if (ba != null)
                    {
                        icV2CIcon = new ImageIcon(ba, sAppName);
                    }
                }
            }
        }
        if (icV2CIcon == null) icV2CIcon = V2CSwingUtil.getSystemIcon("v2c");
        return icV2CIcon;
    }


    /**
     * Shows the log in a read-only text area inside a dialog two thirds the size of the screen
     * that holds the main frame's centre; on a 1920 by 1080 screen the scroll pane asks for 1280
     * by 720. If the log cannot be read, an error is shown instead.
     */
    static void showLog()
    {
        String rc = V2CLocalFileHandler.readLogFile();
        if (rc == null)
        {
            V2CSwingUtil.showErrorMessage("ログファイルの読み込みに失敗しました。");
            return;
        }
        JTextArea
            ta = new V2CTextArea()
            ;
        ta.setEditable(false);
        ta.setText(rc);
        JScrollPane
            sp = new JScrollPane(ta)
            ;
        Rectangle
            r = v2cMain.getBounds()
            ;
        r = V2CSwingUtil.getScreenBoundsAt(r.x + r.width / 2, r.y + r.height / 2);
        sp.setPreferredSize(new Dimension(2 * r.width / 3, 2 * r.height / 3));
        JOptionPane.showMessageDialog(v2cMain, sp, "コンソール出力", JOptionPane.PLAIN_MESSAGE);
    }


    static void rememberWindowConf()
    {
        V2CWindowConfInitSP
            p = new V2CWindowConfInitSP()
            ;
        if (!p.showDialog()) return;
        String
            sName = p.getConfName()
            ;
        // A null name is treated like cancelling; an empty name is refused with a message.
        if (sName == null) return;
        if (sName.length() == 0)
        {
            V2CSwingUtil.showErrorMessage("名前を入力してください。");
            return;
        }
        // An existing name is overwritten only after the user confirms.
        if (V2CWindowConfig.containsName(sName))
            if (!V2CSwingUtil.showOKCancelDialog(
                    "「" + sName + "」は既に登録されています。\n上書きしますか？",
                    "上書き警告",
                    JOptionPane.WARNING_MESSAGE)) return;
        V2CWindowConfig
            c = v2cMain.createWindowConfig(sName, p.getSaveThreadListColumns())
            ;
        V2CWindowConfig.add(c);
    }


    static void restoreWindowConf()
    {
        V2CWindowConfig
            ca[] = V2CWindowConfig.getConfigArray()
            ;
        if (ca.length == 0)
        {
            V2CSwingUtil.showErrorMessage("配置が記憶されていません。");
            return;
        }
        V2CRestoreWindowConfPanel
            p = new V2CRestoreWindowConfPanel(ca, wcLastSelected)
            ;
        V2CWindowConfig
            c = p.showDialog()
            ;
        if (c != null)
        {
            // Remembered so the next dialog preselects this layout.
            wcLastSelected = c;
            v2cMain.restoreWindowConfig(c);
        }
    }


    static void deleteWindowConf()
    {
        V2CWindowConfig
            ca[] = V2CWindowConfig.getConfigArray()
            ;
        if (ca.length == 0)
        {
            V2CSwingUtil.showErrorMessage("配置が記憶されていません。");
            return;
        }
        Object
            o = JOptionPane.showInputDialog(
                v2cMain, V2CSwingUtil.wrapString("削除する配置："),
                "ウィンドウ配置の削除", JOptionPane.QUESTION_MESSAGE, null, ca, ca[0])
            ;
        // Cancelling yields null, which is not a V2CWindowConfig, so nothing is removed.
        if (!(o instanceof V2CWindowConfig)) return;
        V2CWindowConfig.remove((V2CWindowConfig)o);
    }


    static V2CBoardTreePane getTreePane() { return vtpTreePane; }


    static V2CThreadListPane getTablePane() { return vtpTablePane; }


    static public V2CThreadViewPane getDisplayPane() { return vtpDisplayPane; }


    /**
     * Null for a null name or for a kind that createPanes did not register.
     */
    static V2CTabbedPane getDefaultPane(String sName)
    {
        if (sName == null) return null;
        return (V2CTabbedPane)hmDefaultPanes.get(sName);
    }


    /**
     * Remembers where focus was before the tree pane took it. A pending bIgnoreFCBT swallows the
     * call, and null or V2CTree components are never recorded, so the stored target is never the
     * tree itself.
     */
    static void setFocusedComponentBeforeTree(Component c)
    {
        if (bIgnoreFCBT)
        {
            bIgnoreFCBT = false;
            return;
        }
        if (c == null) return;
        if (c instanceof V2CTree) return;
        refFocusedComponentBeforeTree = new WeakReference(c);
    }


    static V2CProperty getUserProperty() { return v2cUserProperty; }


    /**
     * Does nothing unless the setting is on. A thread item gives "[board] thread - V2C", e.g.
     * "[News] Some title - V2C", and a thread without a title gets a placeholder. Anything else,
     * including null, gives just "V2C".
     */
    static void setNameOnTitleBar(Object oTarget)
    {
        if (!bShowNameOnTitleBar) return;
        String sTitle;
        if (oTarget instanceof V2CThreadItem)
        {
            V2CThreadItem
                item = (V2CThreadItem)oTarget
                ;
            String
                sThread = item.getTitle()
                ;
            if (sThread == null) sThread = "タイトル不明";
            StringBuffer
                sb = new StringBuffer()
                ;
            sb.append('[').append(item.getBoardItem().getName()).append("] ")
              .append(sThread).append(" - ").append(sAppName)
              ;
            sTitle = sb.toString();
        }
        else
        {
            sTitle = sAppName;
        }
        v2cMain.setTitle(sTitle);
    }


    static String getMessage()
    {
        return V2CMessageField.getMessage();
    }


    public static void endTempMessage(Object sender)
    {
        V2CMessageField.endTempMessage(sender);
    }


    public static void setErrorMessage(String text)
    {
        setMessage(text);
        Toolkit.getDefaultToolkit().beep();
    }


    public static void setMessage(String text)
    {
        V2CMessageField.setMessage(text, null);
    }


    public static void setDoubleMessage(String text, String text2, Object sender)
    {
        V2CMessageField.setDoubleMessage(text, text2, sender);
    }


    public static void setTempMessage(String text, Object sender)
    {
        V2CMessageField.setTempMessage(text, sender);
    }


    /**
     * Reads the selection state of the ToggleOnline action, so it returns false before the actions
     * exist.
     */
    static boolean isOnlineMode()
    {
        V2CAbstractAction
            aa = V2CAction.getAction("ToggleOnline")
            ;
        return aa != null ? aa.isSelected() : false;
    }


    static boolean getUseSystemTray() { return bUseSystemTray; }


    /**
     * The field changes only when V2CApp.setBooleanUserProperty returns true.
     */
    static void setUseSystemTray(boolean bValue)
    {
        if (V2CApp.setBooleanUserProperty(
                sUseSystemTrayKey, bUseSystemTray, bValue, false))
            bUseSystemTray = bValue;
    }


    /**
     * Stores "d" under Main.AutoPane when on and removes the key when off; createWindow reads it
     * back by looking for 'd'.
     */
    static void setAutoTablePane(boolean bNew)
    {
        if (bNew == bAutoTablePane) return;
        bAutoTablePane = bNew;
        V2CProperty
            p = V2CApp.getUserProperty()
            ;
        if (bNew) p.put(sAutoTablePaneKey, "d");
        else p.remove(sAutoTablePaneKey);
    }


    static boolean getUseJDialogForPopup() { return bUseJDialogForPopup; }


    static void setUseJDialogForPopup(boolean bValue)
    {
        if (V2CApp.setBooleanUserProperty(
                sUseJDialogForPopupKey, bUseJDialogForPopup, bValue, false))
            bUseJDialogForPopup = bValue;
    }


    static boolean isIconified()
    {
        return (v2cMain.getExtendedState() & Frame.ICONIFIED) != 0;
    }


    /**
     * If the frame is iconified and bRestoreOnly is false, nothing happens. Otherwise an iconified
     * frame is first restored, from the tray or to its last state, and then brought forward. On
     * Windows with Java 1.5 or later this is done by WinActivator, and only when the frame is not
     * already focused and active.
     */
    void activateToFront(boolean bRestoreOnly)
    {
        if (isIconified())
        {
            if (!bRestoreOnly) return;
            if (bInSystemTray) restoreFromTray();
            else setExtendedState(nExtState);
        }
        if (V2CApp.isWinType() && V2CApp.javaVersionEqualOrGreaterThan(1, 5))
        {
            // 一時的に最前面表示にしてから前面へ出す
            if (!isFocused() || !isActive())
                EventQueue.invokeLater(new WinActivator());
        }
        else toFront();
    }

	/**
	 * Glass pane on the tree popup window that closes the popup once the mouse leaves it.
	 */
	static private final class MouseExitGlassPane extends V2CMouseExitGlassPane {
		MouseExitGlassPane(Window w) {
			super(w);
		}
		void doExitAction(MouseEvent me) {
			closeTreePanePopup();
		}
	}
	/**
	 * Installed on V2CPopupLabel while the tree popup is open. Any move or exit whose screen point
	 * lies outside the popup window closes the popup.
	 */
	static private final class PopupLabelListener extends MouseInputAdapter {
		public void mouseMoved(MouseEvent e) {
			final Window w = wTreePane;
			if (w == null) {
				return;
			} else {
				final Point pt;
				// On Mac the pointer position comes from the application handler; elsewhere the
				// event point is converted to screen coordinates.
				if (V2CApp.isMacintosh())
					pt = V2CMacApplicationHandler.getMouseLocationOnScreen();
				else {
					pt = e.getPoint();
					SwingUtilities.convertPointToScreen(pt, e.getComponent());
				}
				if (!w.getBounds().contains(pt))
					closeTreePanePopup();
			}
		}
		public void mouseExited(MouseEvent e) {
			mouseMoved(e);
		}
	}

	/**
	 * Rebuilding the layout removes and re-adds the panes, so the focus owner is saved first and
	 * asked for focus again afterwards. The setters below follow the same pattern.
	 */
	static void setRightDivderOrientation(boolean vertical) {
		if (vertical == bRightVerticalSplit)
			return;
		final Component fo = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		v2cMain.restorePaneConfig(b2PaneMode, bShowTreePane,
				vertical, bTablePaneShown, bTablePaneHSpan, bTreePaneRight, bTablePaneBottom);
		if (fo != null)
			fo.requestFocusInWindow();
	}
	static void setTablePaneHSpan(boolean hspan) {
		if (hspan == bTablePaneHSpan)
			return;
		// The spanning layout exists only in three-pane mode with the tree pane shown and a
		// vertical right split. In any other state the flag is only stored for later.
		if (b2PaneMode || !bShowTreePane || !bRightVerticalSplit) {
			bTablePaneHSpan = hspan;
			return;
		}
		final Component fo = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		v2cMain.restorePaneConfig(b2PaneMode, bShowTreePane,
				bRightVerticalSplit, bTablePaneShown, hspan, bTreePaneRight, bTablePaneBottom);
		if (fo != null)
			fo.requestFocusInWindow();
	}
	/**
	 * When the tree pane is not embedded, its side does not affect the layout, so only the flag
	 * changes.
	 */
	static void setTreePaneRight(boolean right) {
		if (right == bTreePaneRight)
			return;
		if (bShowTreePane) {
			final Component fo = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
			v2cMain.restorePaneConfig(b2PaneMode, bShowTreePane,
					bRightVerticalSplit, bTablePaneShown, bTablePaneHSpan, right, bTablePaneBottom);
			if (fo != null)
				fo.requestFocusInWindow();
		} else
			bTreePaneRight = right;
	}
	static void setTablePaneBottom(boolean bottom) {
		if (bottom == bTablePaneBottom)
			return;
		final Component fo = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		v2cMain.restorePaneConfig(b2PaneMode, bShowTreePane,
				bRightVerticalSplit, bTablePaneShown, bTablePaneHSpan, bTreePaneRight, bottom);
		if (fo != null)
			fo.requestFocusInWindow();
	}
	static boolean getRightDivderOrientation() {
		return bRightVerticalSplit;
	}
	static boolean is2PaneMode() {
		return b2PaneMode;
	}

	/**
	 * Switches between two and three panes. request 'L' shows and focuses the table pane after the
	 * switch, and 'D' the display pane. Any other value lets the method pick the pane to show and
	 * keeps the current focus.
	 */
	static void setPaneMode(boolean mode, V2CTabbedPane vtp, char request) {
		if (mode == b2PaneMode)
			return;
		final boolean tablePaneShown;
		Component fo = null;
		if (request == 'L')
			tablePaneShown = true;
		else if (request == 'D')
			tablePaneShown = false;
		else {
			boolean b = true;
			fo = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
			// Applies only when entering two-pane mode: the table pane is shown unless vtp is the
			// display pane or the focus owner lies inside the display pane. When leaving two-pane
			// mode b stays true, and restorePaneConfig ignores it outside two-pane mode.
			if (mode)
				if (vtp == vtpTablePane)
					b = true;
				else if (vtp == vtpDisplayPane)
					b = false;
				else if (fo instanceof Container)
					for (Container c = (Container)fo; c != null; c = c.getParent())
						if (c == vtpDisplayPane) {
							b = false;
							break;
						}
			tablePaneShown = b;
		}
		// Each active thread panel is told about the change before the panes are rearranged.
		final V2CThreadPanel[] tpl = V2CThreadPanel.getActivePanels();
		for (int i = tpl.length - 1; i >= 0; --i)
			tpl[i].paneModeChanged();
		v2cMain.restorePaneConfig(mode, bShowTreePane,
				bRightVerticalSplit, tablePaneShown, bTablePaneHSpan, bTreePaneRight, bTablePaneBottom);
		if (request == 'L')
			vtpTablePane.requestFocusToPanel(true);
		else if (request == 'D')
			vtpDisplayPane.requestFocusToPanel(true);
		else
			if (mode) {
				// A focus owner that is still showing keeps focus; otherwise the pane now shown
				// gets it.
				if (fo != null && fo.isShowing())
					fo.requestFocusInWindow();
				else
					(tablePaneShown ? vtpTablePane : vtpDisplayPane).requestFocusToPanel(true);
			} else {
				if (fo != null)
					fo.requestFocusInWindow();
			}
	}
	/**
	 * With automatic table-pane switching on, closing the last display tab brings the table pane
	 * forward.
	 */
	static void notifyAllDisplayTabClosed() {
		if (bAutoTablePane)
			showTablePane(true);
	}
	static void showTablePane(boolean request) {
		showRightTabbedPane(true, request);
	}
	static void showDisplayPane(boolean request) {
		showRightTabbedPane(false, request);
	}
	static void switchRightPane() {
		if (b2PaneMode)
			showRightTabbedPane(!bTablePaneShown, true);
	}
	/**
	 * In three-pane mode both panes are visible, so only focus moves. In two-pane mode the layout
	 * is rebuilt first when the other pane is requested.
	 */
	private static void showRightTabbedPane(boolean table, boolean request) {
		if (b2PaneMode && table != bTablePaneShown)
			v2cMain.restorePaneConfig(true, bShowTreePane,
					bRightVerticalSplit, table, bTablePaneHSpan, bTreePaneRight, bTablePaneBottom);
		(table ? vtpTablePane : vtpDisplayPane).requestFocusToPanel(true);
	}
	static boolean isTreePaneShown() {
		return bShowTreePane;
	}
	/**
	 * Does nothing while the tree pane is embedded in the main frame. With close set, the tree
	 * frame is hidden; on Mac it is also disposed and the pane is returned to vspMain. Without
	 * close, the main frame is brought to the front.
	 */
	static void hideTreePaneFrame(boolean close) {
		if (bShowTreePane)
			return;
		if (close) {
			if (jfTreePane != null) {
				if (jfTreePane.isVisible())
					jfTreePane.setVisible(false);
				if (V2CApp.isMacintosh()) {
					bTreePaneInWindow = false;
					jfTreePane.getContentPane().remove(vtpTreePane);
					jfTreePane.dispose();
					jfTreePane = null;
					vspMain.setLeftComponent(vtpTreePane);
				}
			}
			vCenterPanel.setPopupEnabled();
			V2CAction.setEnabled("CloseTreePaneWindow", false);
		} else
			v2cMain.toFront();
	}
	static JFrame getTreePaneFrame() {
		return jfTreePane;
	}
	/**
	 * The tree frame uses DO_NOTHING_ON_CLOSE, so its close request is handled here and posted as
	 * a later event.
	 */
	static final class TreePaneWindowListener extends java.awt.event.WindowAdapter {
		public void windowClosing(java.awt.event.WindowEvent we) {
			EventQueue.invokeLater(
			new Runnable() { public void run() { hideTreePaneFrame(true); }});
		}
	}
	static void showTreePane() {
		showTreePane(null);
	}
	/**
	 * Shows the tree pane in its own frame when it is not embedded, or only focuses it when it is.
	 * A null argument means an interactive request: a new frame takes saved or derived bounds, and
	 * the frame is raised and focused. A non-null argument, as from restoreWindowConfig, sets
	 * those bounds every time and moves no focus.
	 */
	static void showTreePane(Rectangle initialWindowState) {
		final boolean doRequest = (initialWindowState == null);
		if (!bShowTreePane) {
			if (jfTreePane == null) {
				jfTreePane = new JFrame("板一覧");
				jfTreePane.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
				if (!V2CApp.isMacintosh() && !bUseDefaultJavaIcon)
					jfTreePane.setIconImage(getV2CIcon(true).getImage());
				jfTreePane.addWindowListener(new TreePaneWindowListener());
				final Container cp = jfTreePane.getContentPane();
				if (cp instanceof JComponent)
					V2CInputMap.setKeyBind((JComponent)cp, 1, "Global");
if (doRequest) {
				Rectangle r = v2cUserProperty.getBounds("TreePane.FrameBounds");
				// Without saved bounds the frame starts at the main frame's position and height,
				// using the tree pane's stored width. A main frame at (100,50) sized 1000 by 700
				// with a width of 250 gives (100,50,250,700).
				if (r == null) {
					r = v2cMain.getBounds();
					r.width = vtpTreePane.getPaneWidthFromProperty();
				}
				V2CSwingUtil.checkWindowPosition(r);
				jfTreePane.setBounds(r);
}
			}
if (!doRequest)
			{V2CSwingUtil.checkWindowPosition(initialWindowState);
			jfTreePane.setBounds(initialWindowState);}
			// The pane is moved into the frame only if it is not already there.
			if (!bTreePaneInWindow) {
				bTreePaneInWindow = true;
				final Container cp = jfTreePane.getContentPane();
				cp.add(vtpTreePane, BorderLayout.CENTER);
				cp.invalidate();
				cp.validate();
			}
			// setPopupEnabled is called whenever the frame is made visible here; canPopupTreePane
			// is false while the frame is visible.
			if (!jfTreePane.isVisible()) {
				jfTreePane.setVisible(true);
				vCenterPanel.setPopupEnabled();
			}
			if ((jfTreePane.getExtendedState() & JFrame.ICONIFIED) != 0)
				jfTreePane.setExtendedState(JFrame.NORMAL);
			if (doRequest)
				jfTreePane.toFront();
			V2CAction.setEnabled("CloseTreePaneWindow", true);
		}
		if (doRequest)
			vtpTreePane.requestFocusToPanel(false);
	}
	/**
	 * Embeds (true) or un-embeds (false) the tree pane in the main frame. When embedding, the
	 * current focus owner is recorded first and bIgnoreFCBT is then set, so the next recording
	 * call is skipped. A pane sitting in the tree frame is pulled back into vspMain, with that
	 * frame hidden.
	 */
	static void showTreePane(boolean b) {
		if (b == bShowTreePane)
			return;
		Component fo = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		if (b) {
			bIgnoreFCBT = false;
			setFocusedComponentBeforeTree(fo);
			bIgnoreFCBT = true;
			if (bTreePaneInWindow) {
				if (jfTreePane.isVisible())
					jfTreePane.setVisible(false);
				bTreePaneInWindow = false;
				vspMain.setLeftComponent(vtpTreePane);
			}
		}
		v2cMain.restorePaneConfig(b2PaneMode, b,
				bRightVerticalSplit, bTablePaneShown, bTablePaneHSpan, bTreePaneRight, bTablePaneBottom);
		if (b)
			vtpTreePane.requestFocusToPanel(false);
		else {
			final Reference ref;
			// When un-embedding took focus from the tree or left no focus owner, focus goes back
			// to the component recorded before the tree, if it is still showing.
			if (fo == null || fo instanceof V2CTree) {
				ref = refFocusedComponentBeforeTree;
				if (ref != null) {
					final Component c = (Component)ref.get();
					if (c != null && c.isShowing())
						fo = c;
				}
			}
			if (fo != null)
				fo.requestFocusInWindow();
		}
	}
	/**
	 * True only when that side has a positive width, the pane is not embedded, and no tree frame
	 * is visible.
	 */
	static boolean canPopupTreePane(boolean left) {
		return (left ? nPopupTreePaneLWidth : nPopupTreePaneRWidth) > 0 &&
				!bShowTreePane &&
				(jfTreePane == null || !jfTreePane.isVisible());
	}
	/**
	 * Shows the tree pane in an undecorated JDialog or JWindow owned by the main frame, placed
	 * over the left or right edge of the center panel at the panel's full height. The pane is
	 * first taken out of the tree frame if it is there.
	 */
	static void popupTreePane(boolean left) {
		if (!canPopupTreePane(left)) return;
		if (bTreePaneInWindow) {
			bTreePaneInWindow = false;
			jfTreePane.getContentPane().remove(vtpTreePane);
		}
		final Window wtp;
		if (bUseJDialogForPopup) {
			final JDialog jd = new JDialog(v2cMain, false);
			wtp = jd;
			wTreePane = jd;
			jd.setUndecorated(true);
			jd.getContentPane().add(vtpTreePane, BorderLayout.CENTER);
		} else {
			final JWindow jw = new JWindow(v2cMain);
			wtp = jw;
			wTreePane = jw;
			jw.getContentPane().add(vtpTreePane, BorderLayout.CENTER);
		}
		new MouseExitGlassPane(wtp).addToWindow();
		final Point pt = new Point();
		SwingUtilities.convertPointToScreen(pt, vCenterPanel);
		// A width of 10 pixels or less is replaced by the remembered main divider position. On the
		// right edge, a panel at screen x 0 that is 1000 wide with a 250 pixel pane gives x 750.
		int w = vtpTreePane.getWidth();
		if (w <= 10)
			w = nMainDividerLocation;
		if (!left)
			pt.x += vCenterPanel.getWidth() - w;
		wtp.setBounds(pt.x, pt.y, w, vCenterPanel.getHeight());
		wtp.setVisible(true);
		V2CPopupLabel.setExitListener(new PopupLabelListener());
		final Component glassPane = v2cMain.getGlassPane();
		// The motion listener is added to the shared glass pane only once. Making the glass pane
		// visible lets any movement over the main frame close the popup, and the listener then
		// hides the glass pane again.
		if (!bTreePopupWatched) {
			bTreePopupWatched = true;
			glassPane.addMouseMotionListener(new MouseMotionListener() {
				public void mouseDragged(MouseEvent me) { }
				public void mouseMoved(MouseEvent me) {
					v2cMain.getGlassPane().setVisible(false);
					closeTreePanePopup();
				}
			});
		}
		glassPane.setVisible(true);
	}
	/**
	 * wTreePane is cleared before hiding, so a repeated call made while closing finds null and
	 * returns. The pane is removed from the window before dispose and is left without a parent;
	 * the glass pane is hidden as well.
	 */
	static void closeTreePanePopup() {
		final Window w = wTreePane;
		if (w != null) {
			V2CPopupLabel.setExitListener(null);
			wTreePane = null;
			w.setVisible(false);
			final Container cp = V2CSwingUtil.getContentPane(w);
			if (cp != null)
				cp.remove(vtpTreePane);
			w.dispose();
			v2cMain.getGlassPane().setVisible(false);
		}
	}
	static void showTripperWindow() {
		if (vTripper == null)
			vTripper = new V2CTripper();
		vTripper.showWindow();
	}

	static boolean hasFocusInApplication() {
		return (KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() != null);
	}
	/**
	 * Splits "board|thread" at the first '|', so "abc|123" looks up ("abc", "123"). A missing '|',
	 * or one at index 0, gives null.
	 */
	static V2CThreadItem getThreadItem(String urlpart) {
		final int idx = urlpart.indexOf('|');
		if (idx > 0)
			return V2CThreadItem.getThreadItem(
					urlpart.substring(0, idx), urlpart.substring(idx + 1));
		else
			return null;
	}
	/**
	 * Dispatches help-menu commands by name; null and unknown commands do nothing.
	 */
	static void performHelpAction(String cmd) {
		if (cmd == null)
			return;
		else if (cmd.equals("OpenV2CManual"))
			V2CMiscUtil.openLinkOutside(V2CApp.getV2CBaseURLString() + "manual/");
		else if (cmd.equals("SearchV2CManual"))
			V2CMiscUtil2.searchV2CManual();
		else if (cmd.equals("OpenReleaseNotes"))
			openReleaseNotes(true);
		else if (cmd.equals("OpenV2CHP"))
			V2CMiscUtil.openLinkOutside(V2CApp.getV2CBaseURLString());
		else if (cmd.equals("OpenV2Cwiki"))
			V2CMiscUtil.openLinkOutside("http://www39.atwiki.jp/v2cwiki/");
		else if (cmd.equals("OpenV2CBoard"))
			V2CBoardItem.openV2CBoard();
		else if (cmd.equals("CopyBRT"))
			copyString(V2CMiscUtil2.createBugReportTemplate());
		else if (cmd.equals("About"))
			showAboutDialog();
	}
	/**
	 * Builds the About text: version and launcher details, storage folder, survey and
	 * periodic-rounder status when present, selected system properties, JVM and physical memory,
	 * file-system space on Java 1.6 or later, readable image MIME types, and the default time
	 * zone.
	 */
	public static void showAboutDialog() {
		StringBuffer sb = new StringBuffer();
		sb.append("バージョン： ");
		sb.append(V2CReleaseInfo.getDisplayName());
		{
		// With a launcher version the suffix reads " (L-version)". On Windows it becomes "
		// (L-version:arch-javaexe)", where javaexe is the part of the Java command after its last
		// backslash, or "???" when no backslash appears after the first character.
		String s = V2CLauncher.getLauncherVersion();
		if (s != null && s.length() > 0) {
			sb.append(" (L-"); sb.append(s);
			if (V2CApp.isWinType()) {
				s = V2CLauncher.getLauncherArch();
				if (s != null && s.length() > 0) {
					sb.append(':'); sb.append(s);
					s = V2CLauncher.getLauncherJavaCmd();
					if (s != null && s.length() > 0) {
						sb.append('-');
						int idx = s.lastIndexOf('\\');
						sb.append(idx > 0 ? s.substring(idx+1) : "???");
					}
				}
			}
			sb.append(')');
		} else if (V2CApp.isJavaWebStart())
			sb.append(" (JWS)");
		}
		if (V2CApp.isMacintosh())
			V2CMacQuaquaSupport.appendQuaquaInfo(sb);
		sb.append("\n保存用");
		sb.append(V2CApp.isUNIX() ? "ディレクトリ" : "フォルダ");
		sb.append("： ");
		sb.append(V2CLocalFileHandler.getV2CDir().toString());
		sb.append("\n\n");
		{
		boolean b = false;
		String s;
		if ((s = V2C2chBBS.getKosoEnqStatus()) != null) {
			b = true;
			sb.append(s); sb.append('\n');
		}
		if ((s = V2CPeriodicRounder.getStatusString()) != null) {
			b = true;
			sb.append(s); sb.append('\n');
		}
		if (b) sb.append('\n');
		}
		for (int i = 0; i < slAboutProps.length; ++i) {
			String s = slAboutProps[i];
			sb.append(s);
			sb.append(": ");
			s = System.getProperty(s);
			if (s != null)
				sb.append(s);
			sb.append('\n');
		}
		{
		DecimalFormat df = new DecimalFormat("####0.0");
		Runtime rt = Runtime.getRuntime();
		long mem;
		// Byte counts are shown in megabytes with one decimal: 268435456 bytes gives 256.0MB.
		sb.append("\nJVM Memory (free, total, max): ");
		mem = rt.freeMemory();
		sb.append(df.format(mem / 1024.0 / 1024.0));
		sb.append("MB, ");
		mem = rt.totalMemory();
		sb.append(df.format(mem / 1024.0 / 1024.0));
		sb.append("MB, ");
		mem = rt.maxMemory();
		// On Mac with Java 1.4 the reported maximum is shown 80 MB lower.
		if (V2CApp.isMacintosh() && V2CApp.javaVersionEqualTo(1,4))
			mem -= (80L * 1024L * 1024L);
		sb.append(df.format(mem / 1024.0 / 1024.0));
		sb.append("MB\n");
		// Physical memory appears only when the returned array has exactly four entries, and only
		// the first two are printed.
		final int[] mi = V2CApp.getMemInfo();
		if (mi != null && mi.length == 4) {
			sb.append("  Physical Memory (total, avail): ");
			sb.append(mi[0]); sb.append("MB, ");
			sb.append(mi[1]); sb.append("MB\n");
		} // mi != null
		}
		if (V2CApp.javaVersionEqualOrGreaterThan(1, 6)) {
		final long[] fsl;
		sb.append("File System (free, usable, total): ");
		fsl = V2CJSE6Util.getFileSystemSpaces(V2CLocalFileHandler.getV2CDir());
		// The unsigned shifts divide by 2^20 and 2^30. Free and usable space appear in MB below
		// 4096 MB and in GB from there: 10737418240 bytes shifts to 10240 MB and prints as 10GB.
		// The total is printed in GB.
		long s = fsl[1] >>> 20;
		if (s < 4096L) {
			sb.append(s); sb.append("MB, ");
		} else {
			sb.append(s >>> 10); sb.append("GB, ");
		}
		s = fsl[2] >>> 20;
		if (s < 4096L) {
			sb.append(s); sb.append("MB, ");
		} else {
			sb.append(s >>> 10); sb.append("GB, ");
		}
		sb.append(fsl[0] >>> 30); sb.append("GB\n");
		}
		sb.append("Displayable MIME types (image/): ");
		{
		int i;
		String s;
		// image/x-png is skipped and the "image/" prefix dropped, so image/jpeg shows as jpeg;
		// setLength then cuts the final ", ".
		final String[] sl = javax.imageio.ImageIO.getReaderMIMETypes();
		for (i = 0; i < sl.length; ++i) {
			if ((s = sl[i]).equals("image/x-png"))
				continue;
			if (s.startsWith("image/"))
				sb.append(s.substring(6));
			else
				sb.append(s);
			sb.append(", ");
		}
		sb.setLength(sb.length() - 2);
		sb.append("\nDefault TimeZone: ");
		final TimeZone tz = TimeZone.getDefault();
		if (tz != null) {
			sb.append(tz.getID());
			sb.append(" (");
			// The raw offset is printed in seconds, e.g. 32400 for a zone nine hours ahead of UTC.
			sb.append(tz.getRawOffset() / 1000);
			sb.append(')');
		} else
			sb.append("none");
		}
		JOptionPane.showMessageDialog(v2cMain,
				sb.toString(),
				"V2Cについて", JOptionPane.INFORMATION_MESSAGE, getV2CIcon(true));
	}

	/**
	 * Reloads one configuration file after an edit, chosen by file name; "ivur" reloads both URL
	 * replacement files. Null or unknown names do nothing.
	 */
	static void reloadSettingFile(final String sName)
	{
		if (sName == null)		return;

		if (sName.equals("samba24.txt")) {
			V2CBBS.get2chBBS().reloadSamba24();
		}
		else if (sName.equals("msgkw.txt")) {
			V2CKeywordHighlightSet.reloadExtItems();
		}
		else if (sName.equals("AAList.txt")) {
			V2CAAListMenu.reloadAAListMenu();
		}
		else if (sName.equals("ImageViewURLReplace.dat")) {
			V2CLink.reloadImageViewURLReplaceDat(true, false);
		}
		else if (sName.equals("iurlrpl.txt")) {
			V2CLink.reloadImageViewURLReplaceDat(false, true);
		}
		else if (sName.equals("ivur")) {
			V2CLink.reloadImageViewURLReplaceDat(true, true);
		}
		else if (sName.equals("ReplaceStr.txt")) {
			V2CReplaceStr.reloadEntries(false);
		}
		else if (sName.equals("ReplaceStr_Tw.txt")) {
			V2CReplaceStr.reloadEntries(true);
		}
		else if (sName.equals("URLExec.dat")) {
			V2CURLExec.reloadCommands(0);
		}
		else if (sName.equals("URLExec2.dat")) {
			V2CURLExec.reloadCommands(1);
		}
		else if (sName.equals("URLExec3.dat")) {
			V2CURLExec.reloadCommands(2);
		}
		else if (sName.equals("NGBE.txt")) {
			V2CNGBETxtItem.reload();
		}
	}

	/*
	** 一般設定ダイアログを表示して結果を反映。
	*/
	static void setGeneralConfig()
	{
		// Settings are applied only when the dialog is confirmed.
		V2CGeneralSP sp = getGeneralConfPanel();

		if (sp.showDialog()) {
			applyGenealConf(sp);
		}
	}

	/*
	** 一般設定パネルを作成。
	*/
	static V2CGeneralSP getGeneralConfPanel()
	{
		// The startup panel counts as shown unless Main.StartupPanelConf is exactly "h".
		String s = V2CApp.getUserProperty().get("Main.StartupPanelConf");
		return new V2CGeneralSP(s == null || !s.equals("h"),
			V2CMain.bShowNameOnTitleBar, V2CMain.bUseDefaultJavaIcon);
	}

	/*
	** 一般設定パネルの結果を反映。
	*/
	static void applyGenealConf(V2CGeneralSP sp)
	{
		// Compares each setting in the panel with the current state and applies only what changed.
		// Any title-bar change is stored once at the end through saveTitleBarConf.
		boolean bTitleBarChanged;

		V2CProperty up = V2CApp.getUserProperty();

		String s = up.get("Main.StartupPanelConf");
		boolean bOldShowStartupPanel = (s == null || !s.equals("h"));

		boolean b = sp.getShowStartupPanel();
		// Showing the startup panel is the default, so the key is removed to show it and set to
		// "h" to hide it.
		if (b != bOldShowStartupPanel) {
			if (b) {
				up.remove("Main.StartupPanelConf");
			}
			else {
				up.put("Main.StartupPanelConf", "h");
			}
		}

		bTitleBarChanged = false;

		b = !sp.getShowTitleBar();
		if (b != V2CMain.bHideTitleBar) {
			bTitleBarChanged = true;
			V2CMain.bHideTitleBar = b;

			final boolean bht = 	b;
			// The decoration change disposes and reshows the frame, so it is posted to run as its
			// own event after this method returns.
			EventQueue.invokeLater(new Runnable() {
				public void run()
				{
					v2cMain.changeUndecoratedState(bht);
				}
			});
		}
		
		b = sp.getShowNameOnTitleBar();
		if (b != V2CMain.bShowNameOnTitleBar) {
			V2CMain.bShowNameOnTitleBar = b;
			bTitleBarChanged = true;
			if (b) {
				// The title is rebuilt from the selected display panel; a panel that is not a
				// thread panel yields the plain application name.
				V2CPanel vp = vtpDisplayPane.getSelectedPanel();
				setNameOnTitleBar((vp instanceof V2CThreadPanel) ?
					((V2CThreadPanel)vp).getThreadItem() : null);
			}
			else {
				v2cMain.setTitle("V2C");
			}
		}

		b = sp.getUseDefaultJavaIcon();
		if (b != V2CMain.bUseDefaultJavaIcon) {
			V2CMain.bUseDefaultJavaIcon = b;
			bTitleBarChanged = true;
			if (!V2CApp.isMacintosh()) {
				// A null image makes the frames fall back to the default Java icon; on Mac the
				// icons are left alone.
				Image img = (b) ? null : getV2CIcon(true).getImage();
				v2cMain.setIconImage(img);
				if (jfTreePane != null) {
					jfTreePane.setIconImage(img);
				}
				// スライドショーパネル
				if (V2CLink.bSlideShowPanelShown) {
					V2CSlideShowPanel.setFrameIcon(img);
				}
			}
		}

		if (bTitleBarChanged) {
			saveTitleBarConf();
		}

		// The tray setting is applied only from Java 1.6.
		if (V2CApp.javaVersionEqualOrGreaterThan(1, 6)) {
			V2CMain.setUseSystemTray(sp.getUseSystemTray());
		}
	}

	/*
	** タイトルバーの表示/非表示を切り替え。
	*/
	static void toggleHideTitleBar()
	{
		// The flag is stored at once; the frame itself changes in a later event, as in
		// applyGenealConf.
		V2CMain.bHideTitleBar = !V2CMain.bHideTitleBar;
		V2CMain.saveTitleBarConf();
		EventQueue.invokeLater(new Runnable() {
			public void run()
			{
				v2cMain.changeUndecoratedState(V2CMain.bHideTitleBar);
			}
		});
	}

	/*
	** タイトルバー設定を保存。
	*/
	static void saveTitleBarConf()
	{
		// Stores the three title-bar flags packed under Main.TitleBarConf, or removes the key when
		// all three are off. The constructor reads them back by looking for the letters 'n', 'h'
		// and 'i' in the stored string.
		V2CProperty up = V2CApp.getUserProperty();
		if (V2CMain.bUseDefaultJavaIcon || V2CMain.bHideTitleBar
				|| V2CMain.bShowNameOnTitleBar) {
			V2CPackedPropValue ppv = new V2CPackedPropValue();
			ppv.setBoolean('n', V2CMain.bShowNameOnTitleBar);
			ppv.setBoolean('h', V2CMain.bHideTitleBar);
			ppv.setBoolean('i', V2CMain.bUseDefaultJavaIcon);
			up.putPackedValue("Main.TitleBarConf", ppv);
		}
		else {
			up.remove("Main.TitleBarConf");
		}
	}

	/*
	** ツリーペインのポップアップ設定（左右の幅と遅延(ms)）を設定して保存。
	*/
	static void setPopupTreePane(int nLWidth, int nRWidth, int nDelay)
	{
		// The delay is clamped to 10..10000 ms before the comparison, so 5 becomes 10; the widths
		// are kept as given.
		nDelay = V2CMiscUtil.restrictRange(10, nDelay, 10000);

		if (nLWidth == V2CMain.nPopupTreePaneLWidth
				&& nRWidth == V2CMain.nPopupTreePaneRWidth
				&& nDelay == V2CMain.nPopupTreePaneDelay) {
			return;
		}

		V2CMain.nPopupTreePaneLWidth = nLWidth;
		V2CMain.nPopupTreePaneRWidth = nRWidth;
		V2CMain.nPopupTreePaneDelay = nDelay;

		V2CProperty up = V2CApp.getUserProperty();

		// When everything is at its default (both sides off, 300 ms) the key is removed. A width
		// equal to its default, 10 on the left or 4 on the right, is stored as the flag alone
		// without a number. Widths are not capped here, but createWindow caps them at 20 when
		// reading, so 30 comes back as 20 after a restart.
		if (nLWidth <= 0 && nRWidth <= 0 && nDelay == 300) {
			up.remove("Main.PanePopupConf");
		}
		else {
			V2CPackedPropValue ppv = new V2CPackedPropValue();
			if (nLWidth > 0) {
				ppv.setBoolean('L', true);
				if (nLWidth != 10) {
					ppv.setInt('L', nLWidth);
				}
			}
			if (nRWidth > 0) {
				ppv.setBoolean('R', true);
				if (nRWidth != 4) {
					ppv.setInt('R', nRWidth);
				}
			}
			ppv.setInt('D', nDelay);
			up.putPackedValue("Main.PanePopupConf", ppv);
		}

		// The center panel re-evaluates its sensitive edges before the delay change is announced.
		vCenterPanel.setPopupEnabled();
		// ポップアップ遅延の変更を通知
		V2CCenterPanel.popupDelayChanged();
	}

	/*
	** 渡された文字列の後に選択文字列を付けてクリップボードへコピー。
	*/
	static void copyWithTitleAndURL(String sTitleAndURL)
	{
		if (bCopiedWithTitleAndURL) {
			return;
		}
		bCopiedWithTitleAndURL = true;

		// The copied text is the given title-and-URL text, a newline, then the current selection
		// if any: "T\nURL" with selection "abc" copies "T\nURL\nabc".
		StringBuffer sb = new StringBuffer(sTitleAndURL);
		sb.append('\n');
		if (sCopyString != null) {
			sb.append(sCopyString);
		}

		setSelectedString(sb.toString());
		copySelection();
	}

	/*
	** 文字列をコピー
	*/
	static void copyString(String s)
	{
		setSelectedString(s);
		copySelection();
	}

	/*
	** 選択文字列を設定し、システムセレクションに setContents する。
	*/
	static void setSelectedString(String s)
	{
		// Caches the text and, where the platform has a system selection, puts it there too.
		// bCopiedWithTitleAndURL is cleared on every call, even for null.
		V2CMain.bCopiedWithTitleAndURL = false;

		if (s == null) {
			return;
		}
		// Text equal to the cache keeps the existing StringSelection and leaves the selection
		// untouched.
		if (sCopyString != null && sCopyString.equals(s)) {
			return;
		}

		sCopyString = s;
		ssCopyStringSelection = new StringSelection(s);

		// getSystemSelection returns null on platforms without a primary selection, such as
		// Windows; the text stays cached for copySelection.
		Clipboard cp = Toolkit.getDefaultToolkit().getSystemSelection();

		if (cp == null)		return;
		try {
			// The main frame is the owner, so lostOwnership clears the cache when another program
			// takes the selection. setContents throws IllegalStateException while the clipboard is
			// unavailable; the message is printed and the copy is dropped.
			cp.setContents(ssCopyStringSelection, v2cMain);
		}
		catch (java.lang.IllegalStateException e) {
			System.out.println(e.getMessage());
		}
	}

	/*
	** クリップボードに文字列をコピー
	*/
	static void copySelection()
	{
		// Puts the StringSelection made by setSelectedString on the system clipboard. Because it
		// is the same object, lostOwnership can recognize it by identity. Nothing happens before
		// any text has been selected.
		if (ssCopyStringSelection == null)		return;

		Clipboard cp = Toolkit.getDefaultToolkit().getSystemClipboard();

		if (cp == null)		return;
		try {
			cp.setContents(ssCopyStringSelection, v2cMain);
		}
		catch (java.lang.IllegalStateException e) {
			System.out.println(e.getMessage());
		}
	}

	static String getSelectedString()
	{
		return sCopyString;
	}

	/*
	** ファイルをコピー
	*/
	static void copyFile(ArrayList al)
	{
		if (al == null || al.size() == 0)		return;

		V2CFileTransferable ft = new V2CFileTransferable(al);
		// Kept so lostOwnership can tell when this transfer has been replaced.
		vFileTransferable = ft;

		Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();

		if (cb == null)		return;
		try {
			cb.setContents(ft, v2cMain);
		}
		catch (java.lang.IllegalStateException e) {
			System.out.println(e.getMessage());
		}
	}

	/*
	** 最後のエラーメッセージを表示
	*/
	static void showLastError()
	{
		Object[] options = V2CSwingUtil.createJButtonForOptionPane(
			new String[] { "閉じる", "コピー" } );

		final String sString = V2CApp.getLastErrorMessage();

		int n = JOptionPane.showOptionDialog(v2cMain,
			V2CSwingUtil.wrapStringIntoComponent(sString),
			"最後のエラーメッセージ",
			JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE,
			null, options, options[0]);

		// Option index 1 is the second button, which copies the message.
		if (n == 1) {
			copyString(sString);
		}
	}

	/*
	** ウィンドウを最小化
	*/
	static void iconify()
	{
		// The tree frame, if one exists, is minimized along with the main frame.
		if (jfTreePane != null) {
			jfTreePane.setState(JFrame.ICONIFIED);
		}
		v2cMain.setState(JFrame.ICONIFIED);
	}

	/*
	** ウィンドウを最大化
	*/
	static void maximizeWindow()
	{
		// Any maximized bit counts, so a frame maximized in one direction only also returns to
		// NORMAL.
		int n = (v2cMain.getExtendedState() & Frame.MAXIMIZED_BOTH) != 0
			? Frame.NORMAL : Frame.MAXIMIZED_BOTH;
		v2cMain.setExtendedState(n);
	}

	/**
	 * Must not run on the event dispatch thread. After createWindow it calls
	 * EventQueue.invokeAndWait for the first run phase, and invokeAndWait throws an Error on that
	 * thread, which the catch below does not handle. setStartupStatus waits on the event thread in
	 * the same way.
	 */
	public V2CMain(String sDir)
	{
		super("V2C");

		// The singleton is published before any setup, since createWindow and the methods it calls
		// reach the frame through v2cMain.
		v2cDir = sDir;
		v2cMain = this;

		if (V2CApp.isWinType()) {
			getRootPane().enableInputMethods(false);
		}
		
		V2CProperty up = V2CApp.getUserProperty();

		nMaxRelSeqNum = up.getInt("Main.MaxRelSeqNum");

		// The title-bar flags are read here, before createWindow and the first run phase use
		// bHideTitleBar and bUseDefaultJavaIcon.
		String s = up.get("Main.TitleBarConf");
		if (s != null) {
			if (s.indexOf('n') >= 0) {
				bShowNameOnTitleBar = true;
			}
			if (s.indexOf('h') >= 0) {
				bHideTitleBar = true;
			}
			if (s.indexOf('i') >= 0) {
				bUseDefaultJavaIcon = true;
			}
		}

		if (V2CApp.isMacintosh()) {
			new V2CMacApplicationHandler();
		}
		else {
			if (!bUseDefaultJavaIcon) {
				setIconImage(getV2CIcon(true).getImage());
			}
		}

		// propertyChange refreshes the font hints whenever the toolkit reports a change to them.
		Toolkit.getDefaultToolkit().addPropertyChangeListener(
			"awt.font.desktophints", this);

		// Makes heavyweight popups the default for all popup menus created afterwards.
		JPopupMenu.setDefaultLightWeightPopupEnabled(false);

		createWindow();

		V2CApp.createShutdownThread();

		V2CUpdater.startAutoCheck();

		// Runs phase 0 on the event thread and waits for it; phases 1 to 3 follow as later events.
		// Exceptions from the wait are ignored.
		try {
			EventQueue.invokeAndWait(this);		// run
		}
		catch (Exception e) {}
	}

	/*
	** 使用されている最大のバージョンシーケンス番号を取得
	*/
	static int getMaxRelSeqNum()
	{
		return nMaxRelSeqNum;
	}

	static boolean isUIInitialized()
	{
		return bUIInitialized;
	}

	int getRunPhase()
	{
		return nRunPhase;
	}

	/*
	** 起動処理を段階ごとにイベントキュー上で実行
	*/
	public void run()
	{
		// Each phase first increments nRunPhase and queues this Runnable again, so the next phase
		// runs as a separate event even if the current phase's work throws. Phase 3 queues
		// nothing, which ends the sequence.
		if (nRunPhase == 0) {
			++nRunPhase;

			EventQueue.invokeLater(this);
			
			V2CStartupPanel vsp = vStartupPanel;
			if (vsp != null) {
				vsp.hideStartupPanel();
			}

			// setUndecorated is allowed only while the frame is not displayable, so it comes
			// before setVisible.
			if (bHideTitleBar) {
				setUndecorated(true);
			}

			vCenterPanel = new V2CCenterPanel();

			getContentPane().add(vCenterPanel, BorderLayout.CENTER);

			if (V2CApp.isMacintosh()) {
				if (V2CMacQuaquaSupport.isQuaquaInstalled()) {
					V2CMacQuaquaSupport.setContextClassLoader();
				}
			}

			V2CProperty up = v2cUserProperty;

			// Moves a value stored under the legacy lower-case "Main.state" key to sStateKey.
			if (up.containsKey("Main.state")) {
				String s = up.get("Main.state");
				up.remove("Main.state");
				up.put(sStateKey, s);
			}

			// 広告バナー
			bAdVisibleWithRounin = up.getBoolean("ShowAdWithRounin", false);
			updateAdView();

			int nLastState = up.getInt(sStateKey);
			// The iconified bit is cleared so the frame never starts minimized: a stored 7
			// (ICONIFIED 1 plus MAXIMIZED_BOTH 6) becomes 6.
			nLastState &= ~Frame.ICONIFIED;		// 念のため

			// When full screen was on at exit ('f' in Main.MacConf), the frame is allowed to go
			// full screen and starts in the NORMAL state.
			if (V2CApp.isMacintosh(7)) {
				boolean b = false;
				V2CPackedPropValue ppv;
				ppv = up.getPackedValue("Main.MacConf");
				if (ppv != null && ppv.getBoolean('f')) {
					b = true;
				}

				V2CJSE7Util.setWindowCanFullScreen(this, b);

				if (b)	nLastState = Frame.NORMAL;
			}

			setVisible(true);

			// The extended state is applied after the frame is visible; NORMAL needs no call.
			if (nLastState != Frame.NORMAL) {
				setExtendedState(nLastState);
			}
		}
		else if (nRunPhase == 1) {
			++nRunPhase;

			EventQueue.invokeLater(this);

			// Forced because the flags already equal those loaded in createPanes, and the
			// no-change shortcut would otherwise skip building the first layout. Forcing also
			// fills missing divider positions with 200 and 150.
			restorePaneConfig(b2PaneMode, bShowTreePane, bRightVerticalSplit,
				bTablePaneShown, bTablePaneHSpan, bTreePaneRight,
				bTablePaneBottom, true);

			// Tree tabs are restored once the layout exists.
			V2CMain.restoreTreePaneTabs();

			// 初期フォーカスを設定
			if (!vtpTablePane.isShowing()
					|| !vtpTablePane.requestInitialFocusToPanel()) {

				if (vtpDisplayPane.isShowing()) {
					vtpDisplayPane.requestInitialFocusToPanel();
				}
			}

			if (V2CApp.needsToolBarUITweak()) {
				V2CToolBar.updateAllUI(null);
			}

			// The window and component listeners are added only now, so they do not see the events
			// from earlier setup.
			addWindowListener(new MainWindowListener());
			addComponentListener(this);

			// oLastAUCKey was set while table tabs were restored; the matching thread list starts
			// its auto update check at once.
			V2CThreadList tl = V2CThreadList.getThreadList(V2CMain.oLastAUCKey);
			if (tl != null) {
				tl.startAutoUpdateCheckNow();
			}

			V2CSearchHistoryItem.restoreHistory();
		}
		else if (nRunPhase == 2) {
			++nRunPhase;

			EventQueue.invokeLater(this);

			// "v" means the tree frame was visible at the last exit, so it is opened again and the
			// main frame is raised above it.
			String s = V2CApp.getUserProperty().get("TreePane.FrameConf");
			if (s != null && s.equals("v")) {
				showTreePane();
				toFront();
			}

			if (V2CTwitterBBS.useSystemTray()) {
				showTrayIcon();
			}

			if (V2CApp.acceptExtRequest()) {
				V2CExtServer.startServer(true);
			}

			V2CApp.checkAWTSaveState();

			V2C2chBBS.startKosoEnqCheck(false);

			// When isMacintosh(5) holds, a fully transparent JWindow owned by the frame is shown,
			// then the frame is raised.
			if (V2CApp.isMacintosh(5)) {
				JWindow jw = new JWindow(this);
				jw.getRootPane().putClientProperty("Window.alpha", new Float(0.0f));
				jw.pack();
				jw.setVisible(true);
				toFront();
			}

			V2CAbstractThreadPanel.checkUseThumbnailGesture();

			// Housekeeping that needs no UI runs on a minimum-priority background thread.
			Thread t = new Thread(new Runnable() {
				public void run()
				{
					V2CTwitterBBS.readTwitterConfiguration();
					V2CLocalFileHandler.checkSubDirectories();
					V2CThreadPanel.requestLoadThread();
					V2CLocalFileHandler.deleteTempFiles();
				}
			});
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();

			// First launch: on Mac with the default data folder it offers to open the icon page;
			// when started by the launcher it shows the memory setting info; then it offers to
			// update the board list.
			if (V2CApp.isFirstTime()) {
				if (!V2CApp.isWinType()) {
					if (V2CApp.isMacintosh()) {
						if (V2CLocalFileHandler.isDefaultV2CDirUsed()
								&& V2CSwingUtil.showOKCancelDialog(
							"Webブラウザでアイコン変更に関するページ\n\n"
							+ "http://v2c.example/contrib/\n\n"
							+ "を開きますか？",
							"アイコンの情報", JOptionPane.DEFAULT_OPTION)) {
							V2CMiscUtil.openLinkWithWebBrowserLater(
								V2CApp.getV2CBaseURLString() + "contrib/", true, true,	true);
						}
					}
					else if (V2CApp.isUNIX()) {
					}
				}

				if (V2CLauncher.startedByLauncher()) {
					V2CMemorySettingInfo.showInitialInfo(true);
				}

				if (V2CSwingUtil.showOKCancelDialog(
						"2chの板一覧を最新のものに更新しますか？",
						"板一覧の更新", JOptionPane.QUESTION_MESSAGE)) {
					V2CBBS.get2chBBS().updateModel(false);
				}
			}
			else {
				// The TwitPic setting is turned on and saved only when the last used release is
				// not newer than the given one, the setting is still off, and a last directory for
				// 'T' exists.
				if (V2CApp.isLastUsedReleaseNewerThan(102, 49, 6)
						|| V2CTwitterBBS.bTwitPic
						|| V2CApp.getLastDir('T') == null) {
					// nop
				}
				else {
					V2CTwitterBBS.bTwitPic = true;
					V2CTwitterBBS.saveConf();
				}

				String sMessage = V2CReleaseInfo.checkVersionExpiration();
				if (sMessage != null) {
					V2CSwingUtil.showWarningMessage(sMessage);
				}

				// A one-time notice about configurable gestures, shown while the recorded maximum
				// release number is below 259 and gestures are in use.
				if (nMaxRelSeqNum < 259 && V2CGestureMap.getUseGesture()) {
					sMessage =
						  "v1.0.3から左ボタンとホイールを使ったマウスジェスチャを\n"
						+ "任意に設定できるようになりました。\n"
						+ "これらのジェスチャはデフォルトでは設定されていないので\n"
						+ "マウスジェスチャ設定ダイアログで設定してください。";
					V2CSwingUtil.showInformationMessage(sMessage);
				}
			}

			// From here on isUIInitialized reports true.
			bUIInitialized = true;

			V2CApp.getMainWindowHandle(true);
		}
		else if (nRunPhase == 3) {
			++nRunPhase;

			// Last phase; nothing is queued after it. Initial tabs are selected, then command-line
			// URLs, release notes and startup commands run before the network checks start.
			vtpTreePane.selectInitialTab();
			vtpTablePane.selectInitialTab();
			vtpDisplayPane.selectInitialTab();

			openCommandLineURLs();
			openReleaseNotes(false);

			V2CExtCommand.execStartup();
			V2CLauncher.setInitialMaxMem();

			V2CTwitterBBS.deleteIdleThreads();
			V2CAlarm.checkAlarm();
			V2C2chBBS.startCheckMaruLogin(true);
			V2CBBS.get2chBBS().updateModel(true);

			V2CTwitterUserStream.startFilterStream();
		}
	}

	void openCommandLineURLs()
	{
		if (V2CApp.bRestart) {
			return;
		}

		String[] saURL = V2CApp.getArgs();
		if (saURL == null)		return;
		boolean bAssumeBoardURL = V2CApp.assumeBoardURL();
		boolean ttp = true;
		for (int i = 0; i < saURL.length; ++i) {
			String h = saURL[i];
			if (h != null) {
				if (h.equals("-c")) {
					ttp = false;
				}
				else {
					if (h.startsWith("ttp")) {
						h = "h" + h;
					}
					if (h.startsWith("http")) {
						V2CMiscUtil.openUnknownLink(h, true, ttp,
							false, false, false, false, true, bAssumeBoardURL);
						ttp = true;
					}
				}
			}
		}
	}

	/**
	 * Does nothing when the startup panel is turned off ("h"). The panel is created on the calling
	 * thread and shown on the event thread, where vStartupPanel is cleared once showStartupPanel
	 * returns; after that setStartupStatus does nothing.
	 */
	void showStartupPanel()
	{
		String s = V2CApp.getUserProperty().get("Main.StartupPanelConf");
		if (s != null && s.equals("h"))		return;

		Thread.currentThread();

		vStartupPanel = new V2CStartupPanel();

		EventQueue.invokeLater(new Runnable() {
			public void run()
			{
				if (V2CApp.isMacintosh()) {
					if (V2CMacQuaquaSupport.isQuaquaInstalled()) {
						V2CMacQuaquaSupport.setContextClassLoader();
					}
				}
				vStartupPanel.showStartupPanel();
				vStartupPanel = null;
			}
		});
	}

	/**
	 * Blocks until the event thread has set the text, so each status appears before the next setup
	 * step. Without a startup panel it returns at once. Exceptions from the wait are ignored.
	 */
	void setStartupStatus(final String ss)
	{
		final V2CStartupPanel vsp = vStartupPanel;
		if (vsp == null)	return;

		try {
			EventQueue.invokeAndWait(new Runnable() {
				public void run()
				{
					vsp.setStatus(ss);
				}
			});
		}
		catch (InvocationTargetException e) {
		}
		catch (InterruptedException e) {
		}
	}

    /**
     * Prints the milliseconds elapsed since lofTime and returns the current time, so calls can be
     * chained.
     */
    private static long printTime(final long lofTime, String sofMessage) {
	long lofCurrentTime = System.currentTimeMillis();
	System.out.println(sofMessage+ ": "+ (lofCurrentTime - lofTime));
	return lofCurrentTime;
    }

    /**
     * Runs in the constructor before the first run phase, and its order matters. The user property
     * is published first because later steps read V2CMain.v2cUserProperty. Actions are created
     * before the menus, whose items look actions up by name. createMainMenu sets jmBoardTree
     * before the BBS, RSS and favorite panels are restored, because registerBoardTree adds nothing
     * while it is null.
     */
    void createWindow() {
	System.currentTimeMillis();

	setTextFieldInsets();

	final V2CProperty v2cUserProperty = V2CApp.getUserProperty();
	V2CMain.v2cUserProperty = v2cUserProperty;

	// On Mac the Quaqua look and feel is tried before any component is built, unless a default
	// look and feel is set.
	if (V2CApp.isMacintosh()) {
	    if (!V2CApp.isDefaultLAFDefined()) {
		V2CMacQuaquaSupport.tryQuaquaLookAndFeel();
	    }

	    if (V2CApp.isMacintosh(5)) {
		Border v2cCTB =
		    UIManager.getBorder("TitledBorder.aquaVariant");
		if (v2cCTB != null)
		    UIManager.put("TitledBorder.border", v2cCTB);
		UIManager.put("SplitPane.dividerSize", new Integer(6));
	    }
	}

	bUseSystemTray =
	    v2cUserProperty.getBoolean("Main.UseSystemTray");

	final String sfPaneStartMode =
	    v2cUserProperty.get("Main.AutoPane");
	bAutoTablePane =
	    (sfPaneStartMode != null &&
	     sfPaneStartMode.indexOf('d') >= 0);
	V2CProxySetting.createSettings();

	final V2CPackedPropValue vfPanePopupConf =
	    v2cUserProperty.getPackedValue("Main.PanePopupConf");
	// A side is enabled by its flag. A stored width of 0 or less becomes the default (10 on the
	// left, 4 on the right), and anything above 20 is capped, so 35 gives 20. Without the key both
	// sides stay 0 (off) and the delay is 300 ms; with it the delay is read within 10..10000,
	// defaulting to 300.
	if (vfPanePopupConf != null) {
	    if (vfPanePopupConf.getBoolean('L')) {
		int l = vfPanePopupConf.getInt('L');
		if (l > 0) {
		    if (l > 20) l = 20;
		} else {
		    l = 10;
		}
		nPopupTreePaneLWidth = l;
	    }
	    if (vfPanePopupConf.getBoolean('R')) {
		int l = vfPanePopupConf.getInt('R');
		if (l > 0) {
		    if (l > 20) l = 20;
		} else {
		    l = 4;
		}
		nPopupTreePaneRWidth = l;
	    }
	    nPopupTreePaneDelay = vfPanePopupConf.getIntInRange('D', 300, 10, 10000);
	} else {
	    nPopupTreePaneDelay = 300;
	}

	createFonts();
	showStartupPanel();
	setStartupStatus("checking default files ...");
	checkDefaultFiles();
	setStartupStatus("reading actions ...");
	V2CAction.createActions();
	setStartupStatus("creating key binds  ...");
	V2CInputMap.restoreInputMap();
	setStartupStatus("creating mouse gestures  ...");
	V2CGestureMap.restoreGestureMap();
	setStartupStatus("creating menus ...");
	createPanes();
	createMainMenu();
	setStartupStatus("reading thread styles ...");
	setStartupStatus("creating BBS classes ...");
	V2CBBS.restoreBBS();
	V2CTwitterBBS.createTwitterBoard();
	setStartupStatus("creating RSS panel ...");
	V2CRSSPanel.createRSSPanel();
	setStartupStatus("reading favorite ...");
	V2CFavoritePanel.restoreFavorites();
	setStartupStatus("creating toolbar buttons ...");
	V2CToolBarButtonPanel.restoreButtons();
	setStartupStatus("reading link cache ...");
	V2CLink.restoreLinks();
	setStartupStatus("creating toolbars ...");
	createToolBars();
	V2CThreadItem.getDefaultIcon(); //create system icons
	setStartupStatus("restoring frame geometry ...");
	setFrameGeometry();
	
	final boolean bofTableStartUp;
	final boolean bofDisplayStartUp;
	// Whether to restore tabs comes from the startup panel when one exists, otherwise from the
	// properties, defaulting to true.
	if (vStartupPanel != null) {
	    bofTableStartUp = vStartupPanel.getRestoreOpenTableTabs();
	    bofDisplayStartUp = vStartupPanel.getRestoreOpenDisplayTabs();
	} else {
	    bofTableStartUp =
		v2cUserProperty.getBoolean("TablePane.RestoreOpenTabs", true);
	    bofDisplayStartUp =
		v2cUserProperty.getBoolean("Main.RestoreOpenTabs", true);
	}

	if (bofTableStartUp || bofDisplayStartUp)
	    setStartupStatus("restore open tabs ...");
	// Display tabs are restored before table tabs.
	if (bofDisplayStartUp) restoreOpenDisplayTabs();
	if (bofTableStartUp) restoreOpenTableTabs();
	V2CActionMap.putTLSortActions();
	updateNotificationMenu();

	if (V2CApp.isMacintosh()) {
	    bUseJDialogForPopup = v2cUserProperty.getBoolean("Main.UseJDialogForPopup");
	}
	// Tooltips use lightweight popups only on Mac.
	ToolTipManager.sharedInstance().setLightWeightPopupEnabled(V2CApp.isMacintosh());
	setStartupStatus("done.");
    }

    /**
     * Loads the pane layout flags, creates the three tabbed panes and the two split panes, and
     * reads the remembered divider positions.
     */
    void createPanes() {
	V2CProperty v2cUserProperty = V2CApp.getUserProperty();

	// Main.PaneMode stores the mode as 2 or 3, negated when the display pane rather than the table
	// pane is shown (see savePrefs). -2 gives two-pane mode showing the display pane; 3 gives
	// three-pane mode with bTablePaneShown true. A 0 counts as three-pane with the table shown.
	int i = v2cUserProperty.getInt("Main.PaneMode");
	if (i >= 0) {
	    bTablePaneShown = true;
	} else {
	    i *= -1;
	}
	b2PaneMode = (i == 2);

	bShowTreePane = v2cUserProperty.getBoolean("Main.ShowTreePane", true);
	bRightVerticalSplit =
	    v2cUserProperty.getBoolean("Main.RightVerticalSplit", true);
	bTablePaneHSpan =
	    v2cUserProperty.getBoolean("Main.TablePaneHSpan");
	bTreePaneRight =
	    v2cUserProperty.getBoolean("Main.TreePaneRight");
	bTablePaneBottom =
	    v2cUserProperty.getBoolean("Main.TablePaneBottom");

	vtpTreePane = new V2CBoardTreePane("Tree");
	vtpTablePane = new V2CThreadListPane("Table");
	vtpDisplayPane = new V2CThreadViewPane("Display");

	hmDefaultPanes.put("Board", vtpTreePane);
	hmDefaultPanes.put("Favorite", vtpTreePane);
	hmDefaultPanes.put("ThreadList", vtpTablePane);
	hmDefaultPanes.put("ThreadView", vtpDisplayPane);

	vspRight = new V2CSplitPane();
	// For each divider, a stored 0 falls back to the pane's own stored size, and only a positive
	// result replaces the field.
	i  = v2cUserProperty.getInt("Main.TablePaneDividerLocation", 150);
	if (i == 0) i = vtpTablePane.getPaneHeightFromProperty();
	if (i > 0) nRightDividerLocation = i;

	i = v2cUserProperty.getInt("Main.TablePaneHorizontalDividerLocation", 200);
	if (i == 0) i = vtpTablePane.getPaneWidthFromProperty();
	if (i > 0) nRightHorizontalDividerLocation = i;

	vspMain = new V2CSplitPane(JSplitPane.HORIZONTAL_SPLIT);
	i = v2cUserProperty.getInt("Main.TreePaneDividerLocation", 200);
	if (i == 0) i = vtpTreePane.getPaneWidthFromProperty();
	if (i > 0) {
	    nMainDividerLocation = i;
	}
    }

    /**
     * Migrates the four legacy Main.x, y, width and height keys into one "x,y,width,height" value
     * under sBoundsKey. The old keys are removed even when one of them is empty, and in that case
     * nothing is written.
     */
    void setFrameGeometry() {
	if (v2cUserProperty.containsKey("Main.x")) {
	    String x = v2cUserProperty.get("Main.x");
	    String y = v2cUserProperty.get("Main.y");
	    String width = v2cUserProperty.get("Main.width");
	    String height = v2cUserProperty.get("Main.height");
	    v2cUserProperty.remove("Main.x");
	    v2cUserProperty.remove("Main.y");
	    v2cUserProperty.remove("Main.width");
	    v2cUserProperty.remove("Main.height");
	    if (x != null && x.length() > 0 &&
		y != null && y.length() > 0 &&
		width != null && width.length() > 0 &&
		height != null && height.length() > 0) {
		v2cUserProperty.put(sBoundsKey,
				    x
				    + "," + y
				    + "," + width
				    + "," + height);
	    }
	}
		
	// Missing or empty bounds give a default frame the size of the screen, capped at 1024 by 768,
	// minus the screen insets. On a 1920 by 1080 screen with a 40 pixel taskbar at the bottom this
	// is 1024 by 728 at (0,0). The stored pane sizes then become a tree width of 716 (70%), a
	// table height of 291 (40%) and a display height of 436 (60%).
	Rectangle r = v2cUserProperty.getBounds(sBoundsKey);
	if (r == null ||
	    r.width <= 0 || r.height <= 0) {
	    final Toolkit kit = Toolkit.getDefaultToolkit();
	    final GraphicsDevice gdGD =
		GraphicsEnvironment.
		getLocalGraphicsEnvironment().getDefaultScreenDevice();
	    final Dimension dmScreen = kit.getScreenSize();
	    final Insets isScreen = kit.getScreenInsets(gdGD.getDefaultConfiguration());
	    int realScreenWidth = (int)dmScreen.getWidth();
	    if (realScreenWidth > 1024) realScreenWidth = 1024;
	    int realScreenHeight = (int)dmScreen.getHeight();
	    if (realScreenHeight > 768) realScreenHeight = 768;
	    final int ofnFrameWidth = realScreenWidth
		- (isScreen.left + isScreen.right);
	    final int ofnFrameHeight = realScreenHeight
		- (isScreen.top + isScreen.bottom);
	    final int ofnFrameX = isScreen.left;
	    final int ofnFrameY = isScreen.top;
	    r = new Rectangle(ofnFrameX, ofnFrameY, ofnFrameWidth, ofnFrameHeight);
	    v2cUserProperty.putBounds(sBoundsKey, r);
	    v2cUserProperty.putInt("TreePane.width", (int)(ofnFrameWidth * 0.7));
	    v2cUserProperty.putInt("TreePane.height", ofnFrameHeight);
	    v2cUserProperty.putInt("TablePane.width", ofnFrameWidth);
	    v2cUserProperty.putInt("TablePane.height", (int)(ofnFrameHeight * 0.4));
	    v2cUserProperty.putInt("DisplayPane.width", ofnFrameWidth);
	    v2cUserProperty.putInt("DisplayPane.height", (int)(ofnFrameHeight * 0.6));
	}
	V2CSwingUtil.checkWindowPosition(r);
	setBounds(r);
    }

    void createFonts() {
	V2CBaseFont.restoreBaseFonts();
    }

    /**
     * Drops the cached menu of every PMHolder so each one is rebuilt on its next request.
     */
    static void clearMenus() {
	for (PMHolder pmh: (Collection<PMHolder>)hmPopupMenus.values()) {
	    pmh.clear();
	}
    }

    /**
     * Builds the menu bar from menu.txt, one element per line, dispatched on the first character;
     * empty and '#' lines are skipped. Either a top-level menu (menu) or a PMHolder (pmhMenu) is
     * open at a time, and starting one closes the other, so item lines go into whichever is open.
     * A missing file exits the program with status 1; a read error prints the message and returns
     * without installing a bar.
     */
    void createMainMenu() {
	// Japanese labels are forced on every platform except Mac, overriding the locale check in the
	// static initializer.
	if (!V2CApp.isMacintosh()) bUseJapaneseMenuLabel = true;
	final HidableMenuBar menubar = new HidableMenuBar();
	BufferedReader br = V2CLocalFileHandler.getConfigReader("menu.txt");
	if (br == null) {
	    System.out.println("cannot read menu.txt !");
	    V2CApp.immediateExit(1);
	    return;
	}

	try {
	    JMenu menu = null;
	    PMHolder pmhMenu = null;
	    for (int i = 0; ; i++) {
		String s = br.readLine();
		if (s == null) break;
		if (s.length() == 0) continue;
		final char c = s.charAt(0);
		if (c == '#') continue;
		// "BoardTreeMenu," opens the board-tree menu that is kept in jmBoardTree; a bare
		// "BoardHistoryMenu" line counts only inside a holder.
		if (c == 'B') {
		    if (s.startsWith("BoardTreeMenu,")) {
			pmhMenu = null;
			menu = createBoardTreeMenu(V2CMiscUtil.split(s));
			if (menu != null) menubar.add(menu);
		    } else if (s.equals("BoardHistoryMenu")
			       && pmhMenu != null) {
			pmhMenu.add(s);
		    }
		} else if (c == 'M') {
		    // Items of a top-level menu are built at once. Inside a holder the raw line is kept,
		    // and PMHolder.createMenu builds it later.
		    if (s.startsWith("Menu,")) {
			pmhMenu = null;
			menu = createJMenu(V2CMiscUtil.split(s));
			if (menu != null) menubar.add(menu);
		    } else if (s.startsWith("MenuItem,")) {
			if (menu != null) {
			    JMenuItem mi = createJMenuItem(V2CMiscUtil.split(s));
			    if (mi != null) menu.add(mi);
			} else if (pmhMenu != null) {
			    pmhMenu.add(s);
			}
		    }
		} else if (c == 'S') {
		    // "SubMenu," and "PopupMenu," each open a holder under the name in the second field.
		    if (s.startsWith("SubMenu,")) {
			menu = null;
			pmhMenu = createPMHolder(s, false);
		    } else if (s.startsWith("SubMenuItem,")) {
			if (menu != null) {
			    // Placing a submenu in the menu bar takes its holder out of hmPopupMenus, so
			    // getSubMenu can no longer find it by name.
			    JMenu m
				= getSubMenuItem(V2CMiscUtil.split(s), true);
			    if (m != null) menu.add(m);
			} else if (pmhMenu != null) {
			    pmhMenu.add(s);
			}
		    } else if (s.equals("SendToMenuItem")) {
			if (pmhMenu != null) pmhMenu.add(s);
		    } else if (s.equals("SearchHistory")) {
			if (pmhMenu != null) pmhMenu.add(s);
		    } else if (s.equals("Separator")) {
			if (menu != null) {
			    menu.addSeparator();
			} else if (pmhMenu != null) {
			    pmhMenu.add(s);
			}
		    }
		} else if (c == 'P') {
		    if (s.startsWith("PopupMenu,")) {
			menu = null;
			pmhMenu = createPMHolder(s, true);
		    }
		} else if (c == 'Q') {
                    if (s.startsWith("QuickImageSaveMenu")) {
                        if (pmhMenu != null) pmhMenu.add(s);
                    }
		} else if (c == 'R') {
		    if (s.equals("ResLabelMenuItem")) {
			if (pmhMenu != null) pmhMenu.add(s);
		    }
		} else if (c == 'T') {
		    if (s.equals("ThreadLabelMenuItem")) {
			if (pmhMenu != null) pmhMenu.add(s);
		    }
		} else if (c == 'E') {
		    if (s.startsWith("ExtCommand,")) {
			if (pmhMenu != null) pmhMenu.add(s);
		    }
                } else if (c == 'W') {
                    if (s.equals("WebSearchMenu")) {
                        if (pmhMenu != null) pmhMenu.add(s);
                    }
		} else {
		    System.out.println("unknown element: " + s);
		}
	    }
	    br.close();
	} catch (java.io.IOException ioe) {
	    System.out.println(ioe.getMessage());
	    return;
	}

	if (V2CApp.isMacintosh()) {
	    // drop the last two items of the first menu when the last one is disabled
	    final JMenu socialMenu = menubar.getMenu(0);
	    final int iofItemCount = socialMenu.getItemCount();
	    if (iofItemCount > 2) {
		final JMenuItem ofQuit = socialMenu.getItem(iofItemCount - 1);
		final JMenuItem ofAbout = socialMenu.getItem(iofItemCount - 2);
		if (!ofQuit.isEnabled()) {
		    socialMenu.remove(iofItemCount - 1);
		    socialMenu.remove(iofItemCount - 2);
		}
	    }
	}

	jMenuBar = menubar;
	setJMenuBar(menubar);
	// A hidden bar stays installed but collapsed; otherwise the ToggleMenuBar check mark is set.
	if (!getShowMenuBar()) {
	    jMenuBar.setShowMenuBar(false);
	} else {
	    V2CAbstractAction action = V2CAction.getAction("ToggleMenuBar");
	    if (action != null)
		action.setSelected(true);
	}
	V2CExtCommand.createGlobalMenu(true);
	V2CInputMap.checkGlobal();
    }

    /**
     * Always shown on Mac; elsewhere hidden when Main.MenuBarConf contains 'h'.
     */
    static boolean getShowMenuBar() {
	if (V2CApp.isMacintosh()) return true;
	String sMenuBarConf = V2CApp.getUserProperty().get("Main.MenuBarConf");
	return (sMenuBarConf == null || sMenuBarConf.indexOf('h') < 0);
    }

    /**
     * Changes only the flag and the check mark; no revalidation is done here.
     */
    static void setShowMenuBar(boolean bofShow) {
	if (jMenuBar != null) jMenuBar.setShowMenuBar(bofShow);
	V2CAbstractAction action = V2CAction.getAction("ToggleMenuBar");
	if (action != null)
	    action.setSelected(bofShow);
    }

    static JMenu getCommandMenu() {
	return jMenuBar.getMenu(8);
    }

    /**
     * Ignored on Mac. Revalidation makes the zero or restored height take effect.
     */
    static void toggleMenuBar() {
	if (V2CApp.isMacintosh()) return;
	jMenuBar.toggleHidden();
	JComponent jc = (JComponent)v2cMain.getContentPane();
	jc.revalidate();
    }

    /**
     * Requires a name in the second field. Without one it returns null and registers nothing.
     */
    static PMHolder createPMHolder(final String sofSource,
				   final boolean bofPopup) {
	final String[] sArray = V2CMiscUtil.split(sofSource);
	if (sArray.length < 2) return null;
	final PMHolder pmh = new PMHolder(sArray, bofPopup);
	hmPopupMenus.put(sArray[1], pmh);
	return pmh;
    }

    /**
     * Fields: [1] Japanese label, [2] English label, [3] optional one-letter mnemonic. With
     * English labels, "Menu,<ja>,File,F" yields "File" with mnemonic F. Mnemonics are skipped on
     * Mac and when the field is not exactly one character; fewer than three fields gives null.
     */
    static JMenu createJMenu(final String[] sArray) {
	final int iofArrayLength = sArray.length;
	if (iofArrayLength < 3) return null;
	final String label = sArray[bUseJapaneseMenuLabel ? 1 : 2];
	final JMenu jm = new JMenu(label);
	if (!V2CApp.isMacintosh()
	    && iofArrayLength >= 4 && sArray[3].length() == 1) {
	    final char mne = sArray[3].charAt(0);

	    jm.setMnemonic(mne);
	    jm.setText(V2CSwingUtil.addMnemonic(label, mne));
	}
	V2CScrollablePopupMenu.addMWListener(jm);
	return jm;
    }

    /**
     * Same fields as createJMenu, but exactly four are required. The menu is also kept in
     * jmBoardTree for registerBoardTree.
     */
    static JMenu createBoardTreeMenu(final String[] sArray) {
	final int iofArrayLength = sArray.length;
	if (iofArrayLength != 4) return null;
	final String label = sArray[bUseJapaneseMenuLabel ? 1 : 2];
	final JMenu jm = new JMenu(label);
	jmBoardTree = jm;
	if (!V2CApp.isMacintosh() && sArray[3].length() == 1) {
	    final char mne = sArray[3].charAt(0);

	    jm.setMnemonic(mne);
	    jm.setText(V2CSwingUtil.addMnemonic(label, mne));
	}
	V2CScrollablePopupMenu.addMWListener(jm);
	return jm;
    }

    /**
     * Fields: [1] action name, [2] one-letter mnemonic, [3] label overriding the action's, [4]
     * action command. Returns null for an unknown action or for an action type other than 0 (plain
     * item), 2 (check box) or 3 (radio button).
     */
    static JMenuItem createJMenuItem(final String[] sArray) {
	final int iofArrayLength = sArray.length;
	if (iofArrayLength < 2) return null;
	final String sofActionName = sArray[1];
	final V2CAbstractAction action
	    = V2CAction.getAction(sofActionName);
	if (action == null) {
	    System.out.println("unknown action: " + sofActionName);
	    return null;
	} else {
	    JMenuItem mi = null;
	    switch (action.getType()) {
	    case 0:
		mi = new JMenuItem(action);
		break;
	    case 2:
		{
		    final JCheckBoxMenuItem cbmi = new JCheckBoxMenuItem(action);
		    cbmi.setSelected(action.isSelected());
		    mi = cbmi;
		}
		break;
	    case 3:
		{
		    final JRadioButtonMenuItem rbmi = new JRadioButtonMenuItem(action);
		    final ButtonGroup bg = action.getButtonGroup();
		    if (bg != null) {
			bg.add(rbmi);
			// The first radio item added to a group starts selected.
			if (bg.getButtonCount() == 1) rbmi.setSelected(true);
		    }
		    mi = rbmi;
		}
		break;
	    default:
		break;
	    }
	    if (mi == null) return null;
	    action.add(mi);
	    // Item icons are taken from the action only when the icon folder does not exist.
	    if (!V2CLocalFileHandler.iconDirExists()) {
		mi.setIcon(action.getIcon());
		mi.setDisabledIcon(action.getDisabledIcon());
	    }
	    // An empty label field falls back to the action's menu label; a null label is printed and
	    // replaced by "unknown action".
	    String sLabel = (iofArrayLength < 4)? action.getMenuLabel(): sArray[3];
	    if (sLabel == null) {
		System.out.println(sArray[1]);
		sLabel = "unknown action";
	    }
	    if (sLabel.length() == 0) sLabel = action.getMenuLabel();

	    if (iofArrayLength >= 3 && !V2CApp.isMacintosh()
		&& sArray[2].length() == 1) {
		final char mne = sArray[2].charAt(0);
		mi.setMnemonic(mne);
		// The mnemonic is added to the label only when the label contains neither the letter nor
		// its lower-case form (mne-'A'+'a' maps 'S' to 's'), so "Save" with mnemonic S stays
		// "Save".
		if (sLabel.indexOf(mne) < 0
		    && sLabel.indexOf(mne-'A'+'a') < 0)
		    sLabel = V2CSwingUtil.addMnemonic(sLabel, mne);
	    }
	    mi.setText(sLabel);
	    if (iofArrayLength >= 5)
		mi.setActionCommand(sArray[4]);
	    return mi;
	}
    }

    /**
     * Adds a Restart item to the first menu: at the end on Mac, elsewhere before the last two
     * items. Inserting the item and then a separator at the same index puts the separator just
     * above the item; with 10 items the item ends at index 9 and the separator at 8.
     */
    static void addRestartV2C() {
	V2CAbstractAction action = V2CAction.getAction("Restart");
	if (action != null) {
	    JMenu socialMenu = jMenuBar.getMenu(0);
	    if (socialMenu != null) {
		boolean bofMac = V2CApp.isMacintosh();
		int iofItemCount = socialMenu.getItemCount();
		JMenuItem jmi = new JMenuItem(action);
		action.add(jmi);
		if (bofMac) {
		    jmi.setText("再起動");
		} else {
		    iofItemCount -= 2;
		    jmi.setMnemonic('R');
		    jmi.setText("再起動(R)");
		}
		socialMenu.insert(jmi, iofItemCount);
		socialMenu.insertSeparator(iofItemCount);
	    }
	}
    }

    /**
     * Returns the built submenu of the named holder, or null when the name is unknown or the
     * holder is a popup. With bofRemove set, the entry is also removed from the map.
     */
    static JMenu getSubMenuItem(final String[] sArray, final boolean bofRemove) {
	if (sArray.length < 2) return null;
	final String se = sArray[1];
	Object o = hmPopupMenus.get(se);
	if (bofRemove) {
	    if (o != null) hmPopupMenus.remove(se);
	}
	if (o instanceof PMHolder) {
	    return ((PMHolder)o).getSubMenu();
	}
	return null;
    }

  /**
   * Notification menu that shows only an icon, at a fixed size: the icon width plus 8 wide and 16
   * high, so a 16 pixel icon gives 24 by 16. The icon is painted centred.
   */
  private static class NotificationMenu extends JMenu {
    ImageIcon icNotification;
    NotificationMenu(boolean kosoEnq) {
      setNotificationIcon(kosoEnq);
    }
    /**
     * Relayout and repaint happen only when a different icon object is returned.
     */
    void setNotificationIcon(boolean kosoEnq) {
      ImageIcon ici=V2CMain.getNotificationIcon(kosoEnq);
      if (ici!=icNotification) {
        icNotification=ici;
        revalidate();
        repaint();
      }
    }
    @Override
    public Dimension getMinimumSize() {
      return getPreferredSize();
    }
    @Override
    public Dimension getPreferredSize() {
      return new Dimension(icNotification.getIconWidth()+8,16);
    }
    @Override
    protected void paintComponent(Graphics g) {
      super.paintComponent(g);
      icNotification.paintIcon(this,g,
        (getWidth()-icNotification.getIconWidth())/2,
        (getHeight()-icNotification.getIconHeight())/2);
    }
  }

  /**
   * Collects every distinct Action reachable from the menu bar, descending into submenus; items
   * without an action are skipped.
   */
  HashSet createActionSet() {
    HashSet ret=new HashSet();
    JMenuBar jm=jMenuBar;
    int ic=jm.getMenuCount();
    for (int i=0;i<ic;i++) {
      JMenu jmi=jm.getMenu(i);
      if (jmi != null) {
        createActionSet(ret,jmi);
      }
    }
    return ret;
  }

  private void createActionSet(HashSet set
    ,JMenu jmx) {

    int ic=jmx.getItemCount();
    for (int i=0;i<ic;i++) {
      JMenuItem jmi=jmx.getItem(i);
      if (jmi != null) {
        if (jmi instanceof JMenu) {
          createActionSet(set,(JMenu)jmi);
        }
        else {
          Action action=jmi.getAction();
          if (action != null) {
            set.add(action);
          }
        }
      }
    }
  }

  /**
   * A null pane makes registerBoardTree add a separator.
   */
  static void addBoardTreeSeparator(boolean auc) {
    registerBoardTree(null,null,null,null);
    V2CLauncher.separatorAdded(auc);
  }

  /**
   * Menu keys are "B:" plus the BBS ID, "R:RSS", and "F:" plus the favorite index.
   * saveTreePaneTabs writes the same keys, and restoreTreePaneTabs opens panels by them.
   */
  static void registerBBS(V2CBoardTree pane) {
    V2CBBS bbs=pane.getBBS();
    registerBoardTree(pane,bbs.getName()
                          ,bbs.getIcon()
                          ,new StringBuffer("B:")
                            .append(bbs.getID())
                            .toString());
  }
 
  static void registerRSS(V2CRSSPanel pane) {
    registerBoardTree(pane,"RSS"
                          ,V2CRSSPanel.icRSS
                          ,"R:RSS");
  }

  static void registerFavoritePanel(V2CFavoritePanel pane) {
    registerBoardTree(pane,pane.getFavoriteName()
                          ,pane.getIcon()
                          ,new StringBuffer("F:")
                            .append(String.valueOf(pane.getIndex()))
                            .toString());
  }

  /**
   * Nothing is added while jmBoardTree is null. Each item is also stored in
   * BoardTreeMenuItem.htKeys under its key.
   */
  static void registerBoardTree(V2CPanel pane
    ,String name,Icon icon,String key) {

    if (jmBoardTree == null) {
      return;
    }
    if (pane != null) {
      BoardTreeMenuItem item=new BoardTreeMenuItem(pane,name,icon,key);
      jmBoardTree.add(item);
    }
    else {
      jmBoardTree.addSeparator();
    }
  }

  static void unregisterFavoritePanel(int ix) {
    BoardTreeMenuItem.removeFavorite(ix);
  }

  static void renameFavoritePanel(int ix,String name) {
    BoardTreeMenuItem.renameFavorite(ix,name);
  }

  static void favoritePanelMoved(int oi,int ni) {
    BoardTreeMenuItem.favoritePanelMoved(oi,ni);
  }

  static Object[] getTrees() {
    return BoardTreeMenuItem.getTrees();
  }

  static V2CBoardHash getBoardHashMap(V2CBoardItem bi) {
    return new V2CBoardHash(bi);
  }

  /**
   * Callable from any thread; off the event thread the update is posted to it.
   */
  static void updateNotificationMenu() {
    if (SwingUtilities.isEventDispatchThread()) {
      showNotificationMenu(false);
    }
    else {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          showNotificationMenu(false);
        }
      });
    }
  }

  static void showNewVersionMenu() {
    updateNotificationMenu();
  }

  /**
   * Passing true toggles whether the survey item is present, so the call is made only while there
   * is none.
   */
  static void addKosoEnqNotification() {
    if (jmiKosoEnqMenuItem == null) {
      showNotificationMenu(true);
    }
  }

  private static ImageIcon getNotificationIcon(boolean kosoEnq) {
    return V2CSwingUtil.getSystemIcon(kosoEnq ? "kosoenq" : "newverdy");
  }

  /**
   * Shows, changes or removes the notification menu. The survey item is wanted when its presence
   * XOR addKosoEnq is true, so passing true toggles it: with the item showing, true removes it,
   * which is what the item's own action listener does after opening the survey. With neither a
   * survey nor a new version, the menu and both items are removed.
   */
  static void showNotificationMenu(boolean addKosoEnq) {
    final int newVerPrevState=iNewVerState;
    iNewVerState=-1;
    {
      final boolean newVerDly=V2CUpdater.isNewVersionAvailable();
      // addKosoEnq toggles the current survey notification state
      final boolean kosoEnqDly=
        (jmiKosoEnqMenuItem != null) ^ addKosoEnq;
      final boolean isMac=V2CApp.isMacintosh();
      final JMenuBar jmb=jMenuBar;
      JMenu jmn=jmNotificationMenu;
      // On Mac the menu shows text, on Windows Vista it is a NotificationMenu, and elsewhere a
      // plain menu with an icon. An existing menu is updated in the same style it was created
      // with.
      if (newVerDly ||kosoEnqDly) {
        final boolean wv=V2CApp.isWindowsVista();
        if (jmn != null) {
          if (isMac) {
            jmn.setText(kosoEnqDly ? "◆◆ コソアン ◆◆"
                                   : "★★ New V2C ★★");
          }
          else if (wv) {
            ((NotificationMenu)jmn).setNotificationIcon(kosoEnqDly);
          }
          else {
            jmn.setIcon(getNotificationIcon(kosoEnqDly));
          }
        }
        else {
          JMenu newMenu;
          if (isMac) {
            newMenu=new JMenu(kosoEnqDly ? "◆◆ コソアン ◆◆"
                                         : "★★ New V2C ★★");
          }
          else if (wv) {
            newMenu=new NotificationMenu(kosoEnqDly);
          }
          else {
            newMenu=new JMenu();
            newMenu.setIcon(getNotificationIcon(kosoEnqDly));
          }
          jmNotificationMenu=jmn=newMenu;
          jmb.add(newMenu);
          if (!isMac) {
            jmb.revalidate();
            jmb.repaint();
          }
        }
        if (kosoEnqDly) {
          // A sound plays only when the survey item is first added.
          if (jmiKosoEnqMenuItem == null) {
            V2C2chBBS.playKosoEnqNotifySound();

            JMenuItem jmi=new JMenuItem("コッソリアンケートを開く");
            jmi.addActionListener(new ActionListener() {
              public void actionPerformed(ActionEvent e) {
                V2CKosoEnqChecker.openEnqURL();
                V2C2chBBS.continueKosoEnqCheck();
                if (jmiKosoEnqMenuItem != null) {
                  showNotificationMenu(true);
                }
              }
            });
            jmiKosoEnqMenuItem=jmi;
            jmn.insert(jmi,0);
          }
        }
        else if (jmiKosoEnqMenuItem != null) {
          jmn.remove(jmiKosoEnqMenuItem);
          jmiKosoEnqMenuItem=null;
        }
        if (newVerDly) {
          if (jmiNewVersionMenuItem == null) {
            JMenuItem jmi=new JMenuItem("新バージョンの情報を見る…");
            jmi.addActionListener(new ActionListener() {
              public void actionPerformed(ActionEvent e) {
                new V2CNewVersionInfoPanel().showDialog();
              }
            });
            jmiNewVersionMenuItem=jmi;
            jmn.add(jmi);
          }
        }
        else if (jmiNewVersionMenuItem != null) {
          jmn.remove(jmiNewVersionMenuItem);
          jmiNewVersionMenuItem=null;
        }
        // iNewVerState is 1 while the new-version item exists. When it goes from -1 to 1, a hidden
        // menu bar is shown again, except on Mac.
        iNewVerState=jmiNewVersionMenuItem != null ? 1 : -1;
        if (!isMac &&newVerPrevState==-1 &&iNewVerState==1) {
          setShowMenuBar(true);
        }
      }
      else {
        // Nothing to show: both item references are dropped and the menu is taken off the bar.
        jmiKosoEnqMenuItem=null;
        jmiNewVersionMenuItem=null;
        if (jmn != null) {
          jmb.remove(jmn);
          jmNotificationMenu=null;
          if (!isMac) {
            jmb.revalidate();
            jmb.repaint();
          }
        }
      }
    }
  }

  /**
   * Adds the item to the last top-level menu whose label starts with the Japanese or English word
   * for window. A separator is added first unless the menu's last component is already a movie
   * item, so all movie items share one separator.
   */
  static void addMovieMenuItem(V2CMovieMenuItem jmiMovieMenuItem) {
    JMenuBar jmb=jMenuBar;
    JMenu jms=null;

    for (int i=jmb.getMenuCount()-1;i>=0;i--) {
      JMenu jmt=jmb.getMenu(i);
      String s=jmt.getText();
      if (s.startsWith("ウィンドウ")
       || s.startsWith("Window")) {

        if ((!((jms=jmt).getMenuComponent(jms.getItemCount()-1) instanceof V2CMovieMenuItem))) {
          jmt.addSeparator();
        }

        jms.add(jmiMovieMenuItem);
        break;
      }
    }
  }

  /**
   * Scans the window menu from the bottom through the run of movie items, removing those of the
   * given pane. It stops at the first other component, which is also removed when no movie item
   * remains and it is not a JMenuItem; that drops the separator.
   */
  static void removeMovieMenuItem(V2CMoviePanel pane) {
    JMenuBar jmb=jMenuBar;
    JMenu jms=null;

    for (int i=jmb.getMenuCount()-1;i>=0;i--) {
      JMenu jmt=jmb.getMenu(i);
      String s=jmt.getText();
      if (s.startsWith("ウィンドウ")
       || s.startsWith("Window")) {

        Component jmi;
        boolean last=false;

        for (int j=(jms=jmt).getItemCount()-1;j>=0;j--) {

          if ((jmi=jms.getMenuComponent(j)) instanceof V2CMovieMenuItem) {

            if (((V2CMovieMenuItem)jmi).getMoviePanel()==pane) {
              jms.remove(j);
            }
            else {
              last=true;
            }
          }
          else {
            // drop the separator once no movie item is left
            if (!last
              && !(jmi instanceof JMenuItem)) {
              jms.remove(j);
            }
            break;
          }
        }
        break;
      }
    }
  }

  /**
   * After the toolbars are restored, the toggle actions of the visible ones are checked.
   */
  void createToolBars() {
    V2CToolBar.restoreToolBar();
    V2CThreadList.addMouseListenerToUpdateList();
    if (V2CToolBar.isToolBarVisible("Main","Top"))
      V2CAction.setSelected("ToggleMainToolBar",true);
    if (V2CToolBar.isToolBarVisible("Main","Bottom"))
      V2CAction.setSelected("ToggleStatusBar",true);
    if (V2CToolBar.isToolBarVisible("Tree", "Top"))
      V2CAction.setSelected("ToggleTreePaneToolBar",true);
    if (V2CToolBar.isToolBarVisible("Table", "Top"))
      V2CAction.setSelected("ToggleTablePaneToolBar",true);
    if (V2CToolBar.isToolBarVisible("Display", "Top"))
      V2CAction.setSelected("ToggleDisplayPaneToolBar",true);
  }

  /**
   * Null for a null or unknown key and for a holder that is a submenu.
   */
  static JPopupMenu getPopupMenu(String key) {
    if (key==null) {
      return null;
    }
    Object obj=hmPopupMenus.get(key);
    if (obj instanceof PMHolder) {
      return ((PMHolder)obj).getPopupMenu();
    }
    return null;
  }

  static JMenu getSubMenu(String key) {
    if (key==null) {
      return null;
    }
    Object obj=hmPopupMenus.get(key);
    if (obj instanceof PMHolder) {
      return ((PMHolder)obj).getSubMenu();
    }
    return null;
  }

  /**
   * Each non-empty line not starting with '#' names a default file to check. A read error ends the
   * loop silently; the reader is closed in every case.
   */
  static void checkDefaultFiles() {
    BufferedReader r=V2CLocalFileHandler.getConfigReader("deffile.txt");
    if (r==null) {
      System.out.println("cannot read deffile.txt !");
      return;
    }
    try {
      String s;
      while ((s=r.readLine()) != null) {
        if (s.length() > 0
          && s.charAt(0)!='#') {

          V2CLocalFileHandler.checkDefaultFile(s);
        }
      }
    }
    catch (IOException e) {
    }
    finally {
      V2CLocalFileHandler.closeReader(r);
    }
  }

  public static void showMacPreferencesDialog() {
    new V2CMacPreferencesPanel().showDialog();
  }

  /**
   * Saves the tree pane's tabs as a list whose first element is the selected index (at least 0),
   * followed by one board-tree key per tab, e.g. 0, B:id, F:2. Panels of other kinds are left out.
   */
  static void saveTreePaneTabs() {
    Vector vlb=new Vector();
    for (int i=0,n=vtpTreePane.getPanelCount();i<n;i++) {

      V2CPanel vp=vtpTreePane.getPanelAt(i);
      String s=null;
      if (vp instanceof V2CBoardTree) {
        s=new StringBuffer("B:")
          .append(((V2CBoardTree)vp)
            .getBBS()
            .getID())
          .toString();
      }
      else if (vp instanceof V2CFavoritePanel) {
        s=new StringBuffer("F:")
          .append(((V2CFavoritePanel)vp)
            .getIndex())
          .toString();
      }
      else if (vp instanceof V2CRSSPanel) {
        s="R:RSS";
      }
      if (s != null) {
        vlb.add(s);
      }
    }
    if (vlb.size() > 0) {
      // first element holds the selected tab index
      vlb.insertElementAt(String.valueOf(Math.max(vtpTreePane.getSelectedIndex(),0)), 0);
      V2CMiscUtil.putStringInVector(v2cUserProperty,"TreePane.OpenTabs",vlb);
    }
    else {
      // An empty value means no tabs. restoreTreePaneTabs treats it differently from a missing
      // key, which reopens every registered panel.
      v2cUserProperty.put("TreePane.OpenTabs","");
    }
  }

  /**
   * A missing key opens the panel of every board-tree menu item in menu order and selects the
   * first; an empty value opens nothing. Otherwise at least two elements are needed, an unparsable
   * index becomes 0, and keys shorter than three characters, the length of "F:0", are skipped.
   */
  static void restoreTreePaneTabs() {
    String s=v2cUserProperty.get("TreePane.OpenTabs");
    if (s==null) {
      if (jmBoardTree==null) {
        return;
      }

      for (Component com:jmBoardTree.getMenuComponents()) {
        if (com instanceof BoardTreeMenuItem) {
          ((BoardTreeMenuItem)com).showPanel();
        }
      }

      vtpTreePane.setInitialSelectedIndex(0,0);
      return;
    }

    if (s.length() > 0) {
      String[] lbs=V2CMiscUtil.split(s);
      int n=lbs.length;
      if (n < 2) return;
      int ind=0;
      try {
        ind=Integer.parseInt(lbs[0]);
      }
      catch (NumberFormatException e) {
      }

      for (int i=1;i<n;i++) {
        s=lbs[i];
        if (s != null && s.length() >= 3) {
          BoardTreeMenuItem.showPanel(s);
        }
      }

      vtpTreePane.setInitialSelectedIndex(ind,0);
    }
  }

  /**
   * Writes the tabs of each single pane in order as one comma-separated string. Each pane after
   * the first starts with "S:", or "Ss:" for the active pane, which is tracked only when there is
   * more than one pane. A selected tab gets an 's' after the first character of its save string,
   * so "T:x/123" becomes "Ts:x/123". Panels with a null save string are left out, and the trailing
   * comma is removed.
   */
  static void saveOpenTabs(V2CTabbedPane tPane,String key) {
    int nn,ni;
    boolean debug=false;

    StringBuffer sb=new StringBuffer();
    nn=tPane.getChildPaneCount();
    if (debug) System.out.println("np: "+nn);
    V2CSingleTabbedPane sActive=null;
    if (nn > 1) {
      sActive=tPane.getActiveSinglePane();
    }

    for (int ip=0;ip<nn;ip++) {
      if (debug) System.out.println("ip: "+ip);
      V2CSingleTabbedPane sPane=tPane.getChildPane(ip);
      if (ip > 0) {
        sb.append(sPane==sActive ? "Ss:," : "S:,");
      }
      ni=sPane.getPanelCount();
      if (debug) System.out.println("nc: "+ni);
      int nSelected=sPane.getSelectedIndex();
      for (int i=0;i<ni;i++) {
        if (debug) System.out.println("i: "+i);
        V2CPanel vp=sPane.getPanelAt(i);
        if (vp==null) {
          if (debug) System.out.println("vp==null");
          continue;
        }
        String sts=vp.getSaveTabString();
        if (debug) System.out.println("sts: "+sts);
        if (sts != null) {
          // mark the selected tab with an "s" after its type letter
          if (i==nSelected
           && sts.length() > 0) {
            sts=sts.charAt(0)+"s"+sts.substring(1);
          }
          sb.append(sts);
          sb.append(',');
        }
      }
    }
    int nk=sb.length();
    if (nk > 0) {
      sb.setLength(nk-1);
    }
    v2cUserProperty.put(key,sb.toString());
  }

  /**
   * Each entry is "<kind><flags>:<body>"; flag 'l' creates the list at once, 'u' marks the
   * auto-update key and 's' the selected tab. ind counts only entries that reach the end of the
   * try block, so the 's' index matches the tabs actually opened. Unknown kinds, an unparsable
   * favorite number and entries that throw are not counted.
   */
  static void restoreOpenTableTabs() {
    String str=v2cUserProperty.get("TablePane.OpenTabs");
    if (str==null
      || str.length()==0) {
      return;
    }
    String[] sArr=V2CMiscUtil.split(str);
    int ind=0,nSelected=-1;
    for (int i=0,n=sArr.length;i<n;i++) {
      String ss=sArr[i];
      int ix=ss.indexOf(':');
      if (ix > 0) {
        Object oK=null;
        String p1=ss.substring(1,ix);
        String p2=ss.substring(ix+1);
        boolean createImm=p1.indexOf('l') >= 0;

        final char c0=ss.charAt(0);
        try {
          if (c0=='A') {
            if (createImm) {
              V2CAllLogList.openAllLogs(true,true);
            }
          }
          else if (c0=='B') {
            V2CBoardItem board=V2CBoardItem.getBoardItem(p2);
            oK=board;
            if (board != null) {
              V2CBoardList.openBoard(board,false,true,false,createImm);
            }
          }
          else if (c0=='F') {
            int nn=-1;
            try {
              nn=Integer.parseInt(p2);
            }
            catch (NumberFormatException e2) {
              continue;
            }
            V2CFavoritePanel fav=V2CFavoritePanel.getFavoritePanel(nn);
            oK=fav;
            if (fav != null) {
              V2CFavoriteList.openFavorite(fav,false,true,false,createImm);
            }
          }
          else if (c0=='U') {

            V2CWebSearchList.openWebSearchList(p2,createImm);
          }
          else if (c0=='S') {

            V2CThreadListByScript.openThreadListByScriptList(p2,createImm);
          }
          else if (c0=='T') {
            V2CThreadTabList.openThreadTabList(false,true,false,createImm);
            oK=getDisplayPane();
          }
          else if (c0=='R') {

            V2CRSSItem rss=V2CRSSTreeModel.getRSSItem(p2);
            if (rss != null) {
              V2CRSSEntryList.openRSS(rss,false,true,createImm);
            }
          }
          else if (c0=='H') {
            V2CThreadViewHistory.openAsThreadList(true,createImm);
          }
          else if (c0=='W') {
            V2CThreadViewHistory.openWriteHistoryAsThreadList(true,createImm);
          }
          else if (c0=='I') {
            if (createImm) {
              V2CImageCacheList.listImageCache(true,createImm);
            }
          }
          else {
            continue;
          }
          // For "Bs:x,Fu:3", the board becomes index 0 and the selected tab, and favorite 3
          // becomes index 1 with its panel as oLastAUCKey.
          if (p1.indexOf('u',0) >= 0) {
            oLastAUCKey=oK;
          }
          if (p1.indexOf('s',0) >= 0) {
            nSelected=ind;
          }
          ind++;
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }
    if (nSelected >= 0) {
      vtpTablePane.setInitialSelectedIndex(nSelected,0);
    }
  }

	static void restoreOpenDisplayTabs() {
		String sOpenTabs;
		sOpenTabs = v2cUserProperty.get("DisplayPane.OpenTabs");
		if (sOpenTabs != null && sOpenTabs.length() != 0) {
			// Each entry is "<kind><flags>:<body>"; 'T' opens a thread tab,
			// 'S' moves on to the next display pane.
			String[] asOpenTabs = V2CMiscUtil.split(sOpenTabs, ',', false);
			int nSelectedTabIndex = -1;
			int ns = 0;
			int nSelectedPaneIndex = 0;
			int nTabIndex = 0;
			for (int nh = 0; nh < asOpenTabs.length; ++nh) {
				String sTabSpec = asOpenTabs[nh];
				int ni = sTabSpec.indexOf(':');
				if (ni <= 0) {
					continue;
				}
				String sMode = sTabSpec.substring(1, ni);
				String sTabSpecBody = sTabSpec.substring(ni + 1);
				char chTabSpecId = sTabSpec.charAt(0);
				try {
					if (chTabSpecId == 'T') {
						// The body is split at its last '/': "x/y/123" gives board "x/y/" and
						// thread "123". A thread not known yet is created from its board and
						// registered; an unknown board skips the entry.
						final int nj = sTabSpecBody.lastIndexOf('/');
						if (nj >= 0) {
							String sBoardUrl = sTabSpecBody.substring(0, nj + 1);
							String sThreadNo = sTabSpecBody.substring(nj + 1);
							V2CThreadItem vThreadItem = V2CThreadItem
									.getThreadItem(sBoardUrl, sThreadNo);
							if (vThreadItem == null) {
								V2CBoardItem vBoardItem = V2CBoardItem
										.getBoardItem(sBoardUrl);
								if (vBoardItem == null) {
									continue;
								}
								vThreadItem = new V2CThreadItem(sThreadNo,
										vBoardItem, sBoardUrl);
								vThreadItem.registerLocalThreadStatus();
							}
							V2CThreadOpenRequest vThreadOpenRequest = new V2CThreadOpenRequest();
							// ns is the single pane the tab goes into; an 'l' flag locks the tab.
							vThreadOpenRequest.setPaneIndex(ns);
							if (sMode.indexOf('l') >= 0) {
								vThreadOpenRequest.setTabLock(true);
							}
							V2CThreadPanel.openWithoutLoading(vThreadItem,
									true, vThreadOpenRequest);
							if (sMode.indexOf('s', 0) >= 0) {
								nSelectedTabIndex = nTabIndex;
							}
							++nTabIndex;
						}
					} else if (chTabSpecId == 'S') {
						// An 'S' marker ends the current pane: its selected tab is applied, the
						// pane counter advances, the tab index restarts at 0, and an 's' in the
						// marker selects that pane.
						if (nSelectedTabIndex >= 0) {
							vtpDisplayPane.setInitialSelectedIndex(
									nSelectedTabIndex, ns);
							nSelectedTabIndex = -1;
						}
						ns++;
						if (sMode.indexOf('s', 0) >= 0) {
							nSelectedPaneIndex = ns;
						}
						nTabIndex = 0;
					}
				} catch (Exception vme) {
					vme.printStackTrace();
				}
			}
			// The last pane has no closing marker, so its selection is applied here.
			if (nSelectedTabIndex >= 0) {
				vtpDisplayPane.setInitialSelectedIndex(nSelectedTabIndex, ns);
			}
			vtpDisplayPane.setInitialSelectedSinglePane(nSelectedPaneIndex);
			return;
		}
	}

	/**
	 * Builds one HTML page from the release notes of the current release, the known-bug notes and
	 * older releases, newest first. When forced, it goes back to a fixed lower bound. Otherwise it
	 * covers only releases newer than the recorded maximum, records the current number, and shows
	 * nothing on a first run or when nothing is new.
	 */
	static void openReleaseNotes(boolean bOpenForcibly) {
		boolean bMacintosh = V2CApp.isMacintosh();
		V2CProperty vUserProperty = V2CApp.getUserProperty();
		int nCurrentRelSeqNum = V2CReleaseInfo.getReleaseSequenceNumber();
		int nFromRelSeqNum = 575;
		if (!bOpenForcibly) {
			final int nLastRelSeqNum = V2CApp.getLastRelSeqNum();
			int nMaxRelSeqNum = V2CMain.nMaxRelSeqNum;
			// A missing maximum is seeded from the last used release number and stored.
			if (nMaxRelSeqNum == 0 && nLastRelSeqNum > 0) {
				nMaxRelSeqNum = nLastRelSeqNum;
				vUserProperty.putInt("Main.MaxRelSeqNum", nMaxRelSeqNum);
			}
			if (nMaxRelSeqNum >= nCurrentRelSeqNum) {
				return;
			}
			vUserProperty.putInt("Main.MaxRelSeqNum", nCurrentRelSeqNum);
			if (nLastRelSeqNum <= 0) {
				return;
			}
			nFromRelSeqNum = nMaxRelSeqNum;
		}
		StringBuffer sbAggregatedNotesBuf = new StringBuffer(
				"<html><head><title>V2C Release Notes</title>" + "<base href=\""
						+ V2CApp.getV2CBaseURLString() + "\"></head><body>");
		appendRelNotes(String.valueOf(nCurrentRelSeqNum), sbAggregatedNotesBuf);
		appendRelNotes("knownbug", sbAggregatedNotesBuf);
		// Walks down through the releases strictly between nFromRelSeqNum and the current one:
		// current 600 and maximum 597 give 600, knownbug, 599, 598. A read error stops the walk; a
		// missing file is skipped.
		for (int ni = nCurrentRelSeqNum - 1; ni > nFromRelSeqNum; --ni) {
			if (!appendRelNotes(String.valueOf(ni), sbAggregatedNotesBuf)) {
				break;
			}
		}
		sbAggregatedNotesBuf.append("</body></html>");
		if (bMacintosh) {
			// Index 12 lies just past "<html><head>" (6 + 6 characters), so the charset meta comes
			// first in the head. The page is written as UTF-8 and opened in the browser.
			sbAggregatedNotesBuf.insert(12,
					"<meta http-equiv=\"Content-Type\" "
							+ "content=\"text/html; charset=UTF-8\">");
			File vRelNotesFile = V2CLocalFileHandler.getTempFile("relnotes.html");
			if (V2CLocalFileHandler.saveToFile(vRelNotesFile,
					sbAggregatedNotesBuf.toString(), "UTF-8")) {
				try {
					V2CMiscUtil.openLinkWithWebBrowserLater(vRelNotesFile
							.toURI().toURL().toString(), true,
							bOpenForcibly || !V2CLocalFileHandler
									.isLockFileAlreadyExists(), true);
				} catch (MalformedURLException vme) {
					return;
				}
			}
		} else {
			// On other platforms the page opens as an HTML tab and the display pane is shown.
			V2CTextPanel.openHTMLTab(sbAggregatedNotesBuf.toString(), "リリースノート");
			showDisplayPane(false);
		}
	}

	/**
	 * Appends the lines of one bundled note file, read as MS932, joined without line breaks and
	 * followed by one newline. A missing file returns true so the caller moves on; only a read
	 * error returns false.
	 */
	private static boolean appendRelNotes(String sRelSeq,
			StringBuffer sbAggregatedNotesBuf) {
		BufferedReader vrReader = V2CLocalFileHandler.getJarFileReader(
				"org/welrazo/v2c/relnotes/" + sRelSeq + ".html", "MS932");
		if (vrReader == null) {
			return true;
		}
		try {
			for (String sLine; (sLine = vrReader.readLine()) != null;) {
				sbAggregatedNotesBuf.append(sLine);
			}
			sbAggregatedNotesBuf.append('\n');
		} catch (IOException vie) {
			System.out.println(vie.getMessage());
			return false;
		} finally {
			V2CLocalFileHandler.closeReader(vrReader);
		}
		return true;
	}

	/**
	 * Removes only tabbed panes and nested split panes; a JSplitPane's divider is one of its child
	 * components and must stay.
	 */
	private static void removeSplitPaneComponents(JSplitPane vspTarget) {
		Component[] aspTablePaneComponents = vspTarget.getComponents();
		if (aspTablePaneComponents != null) {
			for (int ni = 0; ni < aspTablePaneComponents.length; ++ni) {
				Component vTargetComponent = aspTablePaneComponents[ni];
				if (vTargetComponent instanceof V2CTabbedPane
						|| vTargetComponent instanceof JSplitPane) {
					vspTarget.remove(vTargetComponent);
				}
			}
		}
	}

	/**
	 * Divider positions of 0 mean none is given, so the remembered positions are used.
	 */
	void restorePaneConfig(final boolean b2Pane, final boolean bShowTree,
			final boolean bRightVerticalSplit, final boolean bTableShown,
			final boolean bTableHSpan, final boolean bTreeRight,
			final boolean bTableBottom) {
		restorePaneConfig(b2Pane, bShowTree, bRightVerticalSplit, bTableShown,
				bTableHSpan, bTreeRight, bTableBottom, 0, 0, 0, false);
	}

	void restorePaneConfig(final boolean b2Pane, final boolean bShowTree,
			final boolean bRightVerticalSplit, final boolean bTableShown,
			final boolean bTableHSpan, final boolean bTreeRight,
			final boolean bTableBottom, final boolean bForceRestore) {
		restorePaneConfig(b2Pane, bShowTree, bRightVerticalSplit, bTableShown,
				bTableHSpan, bTreeRight, bTableBottom, 0, 0, 0, bForceRestore);
	}

	/**
	 * Rearranges the main content for the given flags. Current divider positions are remembered
	 * first and child popups are closed. When nothing that shapes the layout changes, only the
	 * flags and dividers are updated. Otherwise the flags and action labels are updated, the old
	 * content is taken apart, and the split panes are rebuilt.
	 */
	void restorePaneConfig(final boolean bNew2PaneMode,
			final boolean bNewShowTreePane,
			final boolean bNewRightVerticalSplit,
			final boolean bNewTablePaneShown, final boolean bNewTablePaneHSpan,
			final boolean bNewTreePaneRight,
			final boolean bNewTablePaneBottom, final int nMainDividerPos,
			final int nRightDividerPos, final int nRightHorizontalDividerPos,
			final boolean bForceRestore) {
		// Ignored before run has started, unless forced.
		if (!bForceRestore && nRunPhase == 0) {
			return;
		}
		// Live divider positions are saved before rebuilding, converted to pane sizes by
		// getMainDividerLocation and getRightDividerLocation; negative readings are ignored.
		if (!bForceRestore) {
			if (bShowTreePane) {
				V2CTree.clearObscuredTitlePopup();
				int nCurrentMainDividerLocation = getMainDividerLocation();
				if (nCurrentMainDividerLocation >= 0) {
					nMainDividerLocation = nCurrentMainDividerLocation;
				}
			}
			int nCurrentRightDividerLocation = getRightDividerLocation();
			if (nCurrentRightDividerLocation >= 0) {
				if (bRightVerticalSplit) {
					nRightDividerLocation = nCurrentRightDividerLocation;
				} else {
					nRightHorizontalDividerLocation = nCurrentRightDividerLocation;
				}
			}
		}
		vtpTreePane.closeChildPopups();
		vtpTablePane.closeChildPopups();
		vtpDisplayPane.closeChildPopups();
		// Shortcut for when the layout keeps its shape. In two-pane mode the shown pane must
		// match, in three-pane mode the orientation. Spanning is compared only where it applies
		// (three panes, tree shown, vertical split), the tree side only when the tree is shown,
		// and the table side only in three-pane mode.
		if (!bForceRestore && bNew2PaneMode == b2PaneMode
				&& bNewShowTreePane == bShowTreePane
				&& (bNew2PaneMode ? bNewTablePaneShown == bTablePaneShown
						: bNewRightVerticalSplit == bRightVerticalSplit)
				&& (bNew2PaneMode || !bNewShowTreePane
						|| !bNewRightVerticalSplit || bNewTablePaneHSpan == bTablePaneHSpan)
				&& (!bNewShowTreePane || bNewTreePaneRight == bTreePaneRight)
				&& (bNew2PaneMode || bNewTablePaneBottom == bTablePaneBottom)) {
			bRightVerticalSplit = bNewRightVerticalSplit;
			bTablePaneHSpan = bNewTablePaneHSpan;
			bTreePaneRight = bNewTreePaneRight;
			// In two-pane mode the table side only changes vspRight's resize weight.
			if (bNew2PaneMode && bNewTablePaneBottom != bTablePaneBottom) {
				bTablePaneBottom = bNewTablePaneBottom;
				vspRight.setResizeWeight(bNewTablePaneBottom ? 1.0 : 0.0);
			}
			setDividerLocations(nMainDividerPos, nRightDividerPos,
					nRightHorizontalDividerPos, bForceRestore, false);
			return;
		}
		// bTablePaneShown keeps its value outside two-pane mode.
		b2PaneMode = bNew2PaneMode;
		bShowTreePane = bNewShowTreePane;
		bRightVerticalSplit = bNewRightVerticalSplit;
		bTreePaneRight = bNewTreePaneRight;
		bTablePaneBottom = bNewTablePaneBottom;
		bTablePaneHSpan = bNewTablePaneHSpan;
		if (bNew2PaneMode) {
			bTablePaneShown = bNewTablePaneShown;
		}
		// The menu labels of the pane actions follow the mode.
		V2CAbstractAction vaction = V2CAction.getAction("ShowTablePane");
		if (vaction != null) {
			vaction.setMenuLabel(bNew2PaneMode ? "スレ一覧ペインの表示" : "スレ一覧にフォーカス");
		}
		vaction = V2CAction.getAction("ShowDisplayPane");
		if (vaction != null) {
			vaction.setMenuLabel(bNew2PaneMode ? "レス表示ペインの表示" : "レス表示にフォーカス");
		}
		vaction = V2CAction.getAction("ShowTreePane");
		if (vaction != null) {
			vaction.setMenuLabel(bNewShowTreePane ? "板一覧にフォーカス" : "板一覧を別ウィンドウで表示");
		}
		V2CAction.setEnabled("SwitchRightPane", bNew2PaneMode);
		V2CAction.setSelected("Set3PaneMode", !bNew2PaneMode);
		V2CAction.setSelected("Set2PaneMode", bNew2PaneMode);
		V2CAction.setSelected("ToggleTreePane", bShowTreePane);
		V2CAction.setSelected("ToggleRightDividerOrientation",
				!bRightVerticalSplit);
		V2CAction.setSelected("ToggleTreePaneRight", bTreePaneRight);
		V2CAction.setSelected("ToggleTablePaneBottom", bTablePaneBottom);
		V2CAction.setSelected("ToggleTablePaneHSpan", bTablePaneHSpan);
		if (jcMainComponent != null) {
			vCenterPanel.removeContent(jcMainComponent);
		}
		// An embedded tree pane must first be taken out of the tree frame.
		if (bShowTreePane && bTreePaneInWindow) {
			bTreePaneInWindow = false;
			jfTreePane.getContentPane().remove(vtpTreePane);
		}
		removeSplitPaneComponents(vspRight);
		removeSplitPaneComponents(vspMain);
		// Spanning layout: the tree and display panes share vspMain, which sits in a vertical
		// vspRight with the table pane, so the table pane spans the full width.
		if (bTablePaneHSpan && !bNew2PaneMode && bShowTreePane
				&& bRightVerticalSplit) {
			if (bNewTreePaneRight) {
				vspMain.setLeftComponent(vtpDisplayPane);
				vspMain.setRightComponent(vtpTreePane);
				// A resize weight of 1.0 gives extra space to the left or top component, so a tree
				// or table pane on the right or bottom keeps its size; 0.0 does the reverse.
				vspMain.setResizeWeight(1.0);
			} else {
				vspMain.setLeftComponent(vtpTreePane);
				vspMain.setRightComponent(vtpDisplayPane);
				vspMain.setResizeWeight(0.0);
			}
			vspRight.setOrientation(JSplitPane.VERTICAL_SPLIT);
			if (bNewTablePaneBottom) {
				vspRight.setTopComponent(vspMain);
				vspRight.setBottomComponent(vtpTablePane);
				vspRight.setResizeWeight(1.0);
			} else {
				vspRight.setTopComponent(vtpTablePane);
				vspRight.setBottomComponent(vspMain);
				vspRight.setResizeWeight(0.0);
			}
			jcMainComponent = vspRight;
		} else {
			// Otherwise the right-hand component is a single pane in two-pane mode, or vspRight
			// with both panes, and vspMain puts the tree pane beside it when the tree is shown.
			JComponent vComponent;
			if (bNew2PaneMode) {
				vComponent = bNewTablePaneShown ? vtpTablePane : vtpDisplayPane;
			} else {
				vComponent = vspRight;
				vspRight
						.setOrientation(bNewRightVerticalSplit ? JSplitPane.VERTICAL_SPLIT
								: JSplitPane.HORIZONTAL_SPLIT);
				if (bNewTablePaneBottom) {
					vspRight.setTopComponent(vtpDisplayPane);
					vspRight.setBottomComponent(vtpTablePane);
					vspRight.setResizeWeight(1.0);
				} else {
					vspRight.setTopComponent(vtpTablePane);
					vspRight.setBottomComponent(vtpDisplayPane);
					vspRight.setResizeWeight(0.0);
				}
			}
			if (bShowTreePane) {
				jcMainComponent = vspMain;
				if (bNewTreePaneRight) {
					vspMain.setLeftComponent(vComponent);
					vspMain.setRightComponent(vtpTreePane);
					vspMain.setResizeWeight(1.0);
				} else {
					vspMain.setLeftComponent(vtpTreePane);
					vspMain.setRightComponent(vComponent);
					vspMain.setResizeWeight(0.0);
				}
			} else {
				jcMainComponent = vComponent;
			}
		}
		// The late update forces a relayout once the new content has been added.
		vCenterPanel.addContent(jcMainComponent);
		setDividerLocations(nMainDividerPos, nRightDividerPos,
				nRightHorizontalDividerPos, bForceRestore, true);
		vCenterPanel.setPopupEnabled();
		repaint();
	}

	/**
	 * Applies divider positions. An explicit value above 0 wins; otherwise a forced or late update
	 * uses the remembered value; and a forced update with nothing remembered uses 200 for the main
	 * divider and 150 for the right one. A rejected request marks the layout for revalidation.
	 */
	private void setDividerLocations(final int nMainDividerPos,
			final int nRightDividerPos,
			final int nRightHorizontalDividerPos, final boolean bForceRestore,
			final boolean bLateUpdate) {
		boolean bLayoutNeedsUpdate = false;
		Container vcontentpane = getContentPane();
		int nActualMainDividerPos;
		int nActualRightDividerPos;
		if (bShowTreePane) {
			nActualMainDividerPos = nMainDividerPos;
			if ((bForceRestore || bLateUpdate) && nActualMainDividerPos <= 0) {
				nActualMainDividerPos = nMainDividerLocation;
			}
			if (bForceRestore && nActualMainDividerPos <= 0) {
				nActualMainDividerPos = 200;
			}
			if (nActualMainDividerPos > 0) {
				if (!vspMain.requestDividerLocation(nActualMainDividerPos)) {
					bLayoutNeedsUpdate = true;
				}
			}
		}
		// The right divider uses the vertical or horizontal memory that matches the current
		// orientation. In two-pane mode that memory also applies, but a rejected request there
		// does not trigger a relayout.
		nActualRightDividerPos = bRightVerticalSplit ? nRightDividerPos
				: nRightHorizontalDividerPos;
		if ((bForceRestore || bLateUpdate || b2PaneMode)
				&& nActualRightDividerPos <= 0) {
			nActualRightDividerPos = bRightVerticalSplit ? nRightDividerLocation
					: nRightHorizontalDividerLocation;
		}
		if (bForceRestore && nActualRightDividerPos <= 0) {
			nActualRightDividerPos = 150;
		}
		if (nActualRightDividerPos > 0) {
			if (!vspRight.requestDividerLocation(nActualRightDividerPos)
					&& !b2PaneMode) {
				bLayoutNeedsUpdate = true;
			}
		}
		if (bLateUpdate || bLayoutNeedsUpdate) {
			vcontentpane.invalidate();
			getRootPane().revalidate();
		}
		if (V2CApp.needsToolBarUITweak()) {
			V2CToolBar.updateAllUI(null);
		}
	}

	/**
	 * Returns the tree pane's width. With the tree on the right it is measured from the right
	 * edge: content width 1000, divider size 6 and location 744 give 250. In that case a location
	 * of 0 or less gives 0.
	 */
	private int getMainDividerLocation() {
		int nDividerLocation = vspMain.getDividerLocation();
		if (bTreePaneRight) {
			if (nDividerLocation > 0) {
				return getContentPane().getWidth()
						- vspMain.getDividerSize() - nDividerLocation;
			} else {
				return 0;
			}
		} else {
			return nDividerLocation;
		}
	}

	/**
	 * Returns the table pane's size along the split. With the table at the bottom or right it is
	 * measured from the far edge: height 700, divider size 6 and location 494 give 200.
	 */
	private int getRightDividerLocation() {
		V2CSplitPane vTargetPane = vspRight;
		int nDividerLocation = vTargetPane.getDividerLocation();
		if (bTablePaneBottom) {
			if (nDividerLocation > 0) {
				return (bRightVerticalSplit ? vTargetPane.getHeight()
						: vTargetPane.getWidth()) - vTargetPane.getDividerSize()
						- nDividerLocation;
			} else {
				return 0;
			}
		} else {
			return nDividerLocation;
		}
	}

	/**
	 * Applies a saved layout. The tree frame is closed if the layout has none; the frame is
	 * maximized or given the saved bounds; the pane layout, dividers, toolbars and optionally the
	 * thread-list columns are restored; and a saved tree frame is shown last at its bounds without
	 * moving focus.
	 */
	void restoreWindowConfig(V2CWindowConfig vposition) {
		Rectangle rTreePaneBounds = vposition.rTreeBounds;
		if (rTreePaneBounds == null) {
			hideTreePaneFrame(true);
		}
		// Either maximize bit counts as maximized on both sides of the comparison.
		boolean bAlreadyMaximized = (getExtendedState() & (Frame.MAXIMIZED_HORIZ | Frame.MAXIMIZED_VERT)) != 0;
		if ((vposition.nState & (Frame.MAXIMIZED_HORIZ | Frame.MAXIMIZED_VERT)) != 0) {
			if (!bAlreadyMaximized) {
				setExtendedState(Frame.MAXIMIZED_HORIZ | Frame.MAXIMIZED_VERT);
			}
		} else {
			if (bAlreadyMaximized) {
				setExtendedState(Frame.NORMAL);
			}
			Rectangle vBounds = vposition.rBounds;
			if (vBounds != null) {
				V2CSwingUtil.checkWindowPosition(vBounds);
				setBounds(vBounds);
			}
		}
		int nMainDividerPos = 0;
		int nRightDividerPos = 0;
		int nRightHorizontalDividerPos = 0;
		int[] anDividerPos = vposition.nlDividerLocations;
		// Divider positions apply only when all three are present; otherwise the zeros leave the
		// remembered ones in use.
		if (anDividerPos != null && anDividerPos.length >= 3) {
			nMainDividerPos = anDividerPos[0];
			nRightDividerPos = anDividerPos[1];
			nRightHorizontalDividerPos = anDividerPos[2];
		}
		restorePaneConfig(vposition.b2PaneMode, vposition.bShowTreePane,
				vposition.bRightVerticalSplit, vposition.bTablePaneShown,
				vposition.bTablePaneHSpan, vposition.bTreePaneRight,
				vposition.bTablePaneBottom, nMainDividerPos,
				nRightDividerPos, nRightHorizontalDividerPos, false);
		setToolBarVisible("Main", "Top", "ToggleMainToolBar",
				vposition.bMainToolBar);
		setToolBarVisible("Main", "Bottom", "ToggleStatusBar",
				vposition.bStatusBar);
		setToolBarVisible("Tree", "Top", "ToggleTreePaneToolBar",
				vposition.bTreeToolBar);
		setToolBarVisible("Table", "Top", "ToggleTablePaneToolBar",
				vposition.bTableToolBar);
		setToolBarVisible("Display", "Top", "ToggleDisplayPaneToolBar",
				vposition.bDisplayToolBar);
		if (vposition.ilThreadListColumns != null) {
			V2CThreadList.restoreColumnSettingArray(vposition.ilThreadListColumns);
		}
		if (rTreePaneBounds != null) {
			showTreePane(rTreePaneBounds);
		}
	}

	private static void setToolBarVisible(String sToolBarId,
			String sToolBarPosition, String sActionId, boolean bVisible) {
		V2CToolBar.setToolBarVisible(sToolBarId, sToolBarPosition, bVisible);
		V2CAction.setSelected(sActionId, bVisible);
	}

	/**
	 * Captures the current layout. Tree frame bounds are kept only while the frame is showing and
	 * not minimized, and the two-pane fields are set only in two-pane mode. Each divider uses its
	 * live position when available, else the remembered one; the right divider of the unused
	 * orientation comes from memory only. Negative values become 0.
	 */
	private V2CWindowConfig createWindowConfig(String sLayoutName,
			boolean bTrackTableSetting) {
		V2CWindowConfig vconfig = new V2CWindowConfig(sLayoutName);
		vconfig.rBounds = getBounds();
		if (jfTreePane != null && jfTreePane.isShowing()
				&& (jfTreePane.getExtendedState() & Frame.ICONIFIED) == 0) {
			vconfig.rTreeBounds = jfTreePane.getBounds();
		}
		vconfig.nState = getExtendedState();
		vconfig.bShowTreePane = bShowTreePane;
		if (b2PaneMode) {
			vconfig.b2PaneMode = true;
			vconfig.bTablePaneShown = bTablePaneShown;
		}
		vconfig.bRightVerticalSplit = bRightVerticalSplit;
		vconfig.bTablePaneHSpan = bTablePaneHSpan;
		vconfig.bTreePaneRight = bTreePaneRight;
		vconfig.bTablePaneBottom = bTablePaneBottom;
		int[] anDividerLocations = new int[3];
		int nDividerLocation = getMainDividerLocation();
		if (nDividerLocation == 0) {
			nDividerLocation = nMainDividerLocation;
		}
		anDividerLocations[0] = Math.max(nDividerLocation, 0);
		nDividerLocation = 0;
		if (bRightVerticalSplit) {
			nDividerLocation = getRightDividerLocation();
		}
		if (nDividerLocation == 0) {
			nDividerLocation = nRightDividerLocation;
		}
		anDividerLocations[1] = Math.max(nDividerLocation, 0);
		nDividerLocation = 0;
		if (!bRightVerticalSplit) {
			nDividerLocation = getRightDividerLocation();
		}
		if (nDividerLocation == 0) {
			nDividerLocation = nRightHorizontalDividerLocation;
		}
		anDividerLocations[2] = Math.max(nDividerLocation, 0);
		vconfig.nlDividerLocations = anDividerLocations;
		vconfig.bMainToolBar = V2CToolBar.isToolBarVisible("Main", "Top");
		vconfig.bStatusBar = V2CToolBar.isToolBarVisible("Main", "Bottom");
		vconfig.bTreeToolBar = V2CToolBar.isToolBarVisible("Tree", "Top");
		vconfig.bTableToolBar = V2CToolBar.isToolBarVisible("Table", "Top");
		vconfig.bDisplayToolBar = V2CToolBar.isToolBarVisible("Display", "Top");
		if (bTrackTableSetting) {
			vconfig.ilThreadListColumns = V2CThreadList
					.getColumnSettingArray();
		}
		return vconfig;
	}

	static void saveTableTabs() {
		saveOpenTabs(vtpTablePane, "TablePane.OpenTabs");
	}

	static void saveDisplayTabs() {
		saveOpenTabs(vtpDisplayPane, "DisplayPane.OpenTabs");
	}

	static void saveCurrentState() {
		saveTableTabs();
		saveDisplayTabs();
	}

    /**
     * Saves window and pane state from the Swing side: the menu bar flag, divider positions, tree
     * frame bounds, pane properties, tree states and all tab lists. With bAsync false, the table
     * and display tabs are closed after their lists are saved, and on UNIX there is a 100 ms
     * pause. bAWTStatesSaved is set only when the method reaches its end.
     */
    private static void saveAWTStates(boolean bAsync){

        V2CProperty vUserProperty = V2CApp.getUserProperty();

        if(!V2CApp.isMacintosh()){
            if(jMenuBar.bHidden){
                vUserProperty.put("Main.MenuBarConf", "h");
            }
            else{
                vUserProperty.remove("Main.MenuBarConf");
            }
        }

        // Each divider falls back to its remembered position when the live one reads 0; only
        // positive values are written.
        int nLocation = v2cMain.getMainDividerLocation();
        if(nLocation == 0){
            nLocation = nMainDividerLocation;
        }
        if(nLocation > 0){
            vUserProperty.putInt("Main.TreePaneDividerLocation", nLocation);
        }

        nLocation = 0;
        if(bRightVerticalSplit){
            nLocation = v2cMain.getRightDividerLocation();
        }
        if(nLocation == 0){
            nLocation = nRightDividerLocation;
        }
        if(nLocation > 0){
            vUserProperty.putInt("Main.TablePaneDividerLocation", nLocation);
        }

        nLocation = 0;
        if(!bRightVerticalSplit){
            nLocation = v2cMain.getRightDividerLocation();
        }
        if(nLocation == 0){
            nLocation = nRightHorizontalDividerLocation;
        }
        if(nLocation > 0){
            vUserProperty.putInt("Main.TablePaneHorizontalDividerLocation", nLocation);
        }

        // The tree frame's bounds are stored whenever a frame exists, even a hidden one.
        if(jfTreePane != null){
            vUserProperty.putBounds("TreePane.FrameBounds", jfTreePane.getBounds());
        }

        vtpTreePane.saveProperties();
        vtpTablePane.saveProperties();
        vtpDisplayPane.saveProperties();

        // Thread panel states are saved only on the bAsync path.
        if(bAsync){
            V2CThreadPanel.saveStates();
        }
        V2CThreadList.saveProperties();
        V2CFavoritePanel.saveTreeStates();
        V2CBBS.saveTreeStates();
        // The tab lists are written before the synchronous path below closes the tabs.
        saveTreePaneTabs();
        saveDisplayTabs();
        saveTableTabs();

        if(!bAsync){
            vtpTablePane.removeAllTabs(true);
            vtpDisplayPane.removeAllTabsBeforeQuit();
            if(V2CApp.isUNIX()){
                try{
                    Thread.sleep(100);
                }
                catch(InterruptedException e){}
            }
        }

        if(bImagePopupLoaded){
            V2CImagePopup.saveProperties();
        }
        V2CRSSEntryList.saveProperties();
        V2CRSSPanel.saveTreeStates();

        if(bThreadGraphLoaded){
            V2CThreadGraph.saveStates();
        }

        V2CAbstractMiniSearch.saveAllStates();

        bAWTStatesSaved = true;
    }

    /**
     * Writes all preferences at exit. The Swing-side part runs on a helper thread with a 3-second
     * limit when bAsync is set, or directly otherwise, and setAWTSaveState records whether it
     * finished. saveAllStates runs both before and after it, so later changes are also written.
     */
    private static void savePrefs(boolean bAsync){

        V2CCookie.saveCookies();

        V2CProperty vUserProperty = V2CApp.getUserProperty();

        vUserProperty.putBoolean("Main.online", V2CMain.isOnlineMode());
        vUserProperty.putBoolean("Main.ShowTreePane", bShowTreePane);

        boolean bTreePaneShown;

        // On the bAsync path the tree frame's visibility is read live. Otherwise closeV2CMain0 has
        // already hidden the frame and recorded its earlier state in bTreePaneWindowShown.
        if(bAsync){
            bTreePaneShown = jfTreePane != null && jfTreePane.isVisible();
        }
        else{
            bTreePaneShown = bTreePaneWindowShown;
        }

        if(bTreePaneShown){
            vUserProperty.put("TreePane.FrameConf", "v");
        }
        else{
            vUserProperty.remove("TreePane.FrameConf");
        }

        vUserProperty.putBooleanOrRemoveIfFalse("Main.TreePaneRight", bTreePaneRight);
        vUserProperty.putBooleanOrRemoveIfFalse("Main.TablePaneBottom", bTablePaneBottom);

        // Two or three panes, negated when the table pane is not shown: three-pane mode with the
        // table pane not shown stores -3.
        int nPaneMode = b2PaneMode ? 2 : 3;
        if(!bTablePaneShown) nPaneMode *= -1;
        vUserProperty.putInt("Main.PaneMode", nPaneMode);

        vUserProperty.putBoolean("Main.RightVerticalSplit", bRightVerticalSplit);
        vUserProperty.putBooleanOrRemoveIfFalse("Main.TablePaneHSpan", bTablePaneHSpan);

        vtpDisplayPane.saveLastColumnConf();
        vtpTablePane.saveLastColumnConf();
        vtpTreePane.saveLastColumnConf();

        V2CApp.saveAllStates();

        if(bAsync){
            Thread vThread = new Thread(){

                public void run(){
                    saveAWTStates(true);
                }
            };
            vThread.start();
            try{
                // wait at most 3 seconds for the AWT states to be saved
                vThread.join(3000);
            }
            catch(InterruptedException e){}
        }
        else{
            saveAWTStates(false);
        }

        // Records false when the helper thread did not finish within the limit.
        V2CApp.setAWTSaveState(bAWTStatesSaved);

        V2CLink.saveLinks(true);
        V2CTextMarker.saveMarkerList();
        V2CResNote.saveNoteList();

        V2CApp.saveAllStates();

        V2CLauncher.lastCheck();
    }

    /**
     * Compares by identity with the transferables this class put on the clipboard. For text only
     * the cached string is dropped, so the next setSelectedString builds a new selection even for
     * the same text.
     */
    public void lostOwnership(Clipboard clip, Transferable type){
        if(type == ssCopyStringSelection){
            sCopyString = null;
        }
        else if(type == vFileTransferable){
            vFileTransferable = null;
        }
    }

    public void componentResized(ComponentEvent e){
        saveWindowState();
    }

    public void componentMoved(ComponentEvent e){
        saveWindowState();
    }

    public void componentShown(ComponentEvent e){
    }

    public void componentHidden(ComponentEvent e){
    }

    /**
     * Stores window state on every move or resize. Bounds are saved only in the normal state (0),
     * so a maximized frame keeps its last normal bounds; maximizing saves state 6 and leaves the
     * bounds alone. On Mac the state is written as 0, bounds are always saved, and when
     * isMacintosh(7) holds the full-screen flag goes to Main.MacConf.
     */
    void saveWindowState(){

        int nER = getExtendedState();

        if(nER != nExtState){
            nPrevExtState = nExtState;
            nExtState = nER;
        }

        Rectangle r = getBounds();

        if(!r.equals(rBounds)){
            rPrevBounds = rBounds;
            rBounds = r;
        }

        if(V2CApp.isMacintosh()){
            nER = 0;
            if(V2CApp.isMacintosh(7)){
                if(V2CJSE7Util.bMacFullScreen){
                    v2cUserProperty.put("Main.MacConf", "f");
                }
                else{
                    v2cUserProperty.remove("Main.MacConf");
                }
            }
        }

        if(nER == 0){
            v2cUserProperty.putBounds(sBoundsKey, r);
        }

        v2cUserProperty.putInt(sStateKey, nER);
    }

    /**
     * Saves and shuts down. Any Throwable from the save is printed; in every case the lock file is
     * then deleted, a restart is started if requested, and the frame is disposed unless bNoupdate
     * is set. A failed dispose ends the program with status 1.
     */
    static void closeV2CMain(boolean bNoupdate, boolean bSet, boolean bRestart){

        try{
            closeV2CMain0(bNoupdate, bSet);
        }
        catch(Throwable e){
            e.printStackTrace();
        }
        finally{
            V2CLocalFileHandler.deleteLockFile(false);

            if(bRestart){
                V2CApp.startNewV2C();
            }

            if(!bNoupdate){
                try{
                    v2cMain.dispose();
                }
                catch(Exception e){
                    e.printStackTrace();

                    V2CApp.lastExit(1);
                }
            }
        }
    }

    /**
     * With bNoupdate false, windows are hidden first, recording whether the tree frame was
     * visible; a missing main frame stops here without saving. Background updaters are stopped
     * before preferences are saved, then a backup is made and temporary files are removed.
     */
    private static void closeV2CMain0(boolean bNoupdate, boolean bSet){

        if(!bNoupdate){
            if(jfTreePane != null && jfTreePane.isVisible()){
                bTreePaneWindowShown = true;
                jfTreePane.setVisible(false);
            }
            if(V2CLink.bSlideShowPanelShown) V2CSlideShowPanel.close();
            if(vTripper != null) vTripper.close();

            if(v2cMain == null) return;

            v2cMain.setVisible(false);
        }

        if(bAutoUpdateCheckerLoaded){
            V2CAutoUpdateChecker.stop();
        }
        if(bAutoReloaderLoaded){
            V2CAutoReloader.stopAll();
        }

        V2CLink.stopRedrawThumbnail();
        V2CTwitterUserStream.stopFilter();

        // bNoupdate becomes savePrefs's bAsync.
        savePrefs(bNoupdate);

        V2CApp.createSettingBackup();

        V2CLocalFileHandler.clearExpImageFiles();
        V2CLocalFileHandler.clearTempYTFiles();
    }

    /**
     * In the tray means minimized and hidden.
     */
    boolean isInTray(){
        return isIconified() && !isVisible();
    }

    static void setTrayIconVisible(boolean bVisible){

        if(bVisible){
            v2cMain.showTrayIcon();
        }
        else{
            hideTrayIcon();
        }
    }

    /**
     * Nothing to do before Java 1.6 or when no icon is shown.
     */
    static void hideTrayIcon(){

        if(V2CApp.javaVersionLessThan(1, 6)) return;
        if(!bSystemTrayShown) return;

        V2CJSE6Util.removeTrayIcon();

        bSystemTrayShown = false;
    }

    /**
     * Adds the tray icon and returns true if one is shown. bSystemTrayShown is set before the
     * attempt, so a call made during it returns true. On failure the flag is reset, the error is
     * shown later, and false is returned.
     */
    boolean showTrayIcon(){

        if(V2CApp.javaVersionLessThan(1, 6)) return false;

        if(bSystemTrayShown) return true;

        bSystemTrayShown = true;

        Image[] aImages = new Image[2];

        ImageIcon v2cIcon = V2CMain.getV2CIcon(false);
        if(v2cIcon != null){
            aImages[0] = v2cIcon.getImage();
        }

        // Slot 0 holds the application icon when one exists. Empty slots get the look and feel's
        // question icon (slot 0) or information icon (slot 1), else the frame icon, else the Blank
        // item icon.
        for(int i = 0; i < 2; i++){
            if(aImages[i] != null){
                continue;
            }
            Image vImage = null;
            Icon icon = UIManager.getIcon(i == 0 ? "OptionPane.questionIcon" : "OptionPane.informationIcon");

            if(icon instanceof ImageIcon){
                vImage = ((ImageIcon)icon).getImage();
            }
            else{
                vImage = getIconImage();

                if(vImage == null){
                    vImage = V2CSwingUtil.getItemIcon("Blank").getImage();
                }
            }
            aImages[i] = vImage;
        }

        String sResult = V2CJSE6Util.addTrayIcon(aImages, V2CAutoUpdateChecker.getNewResToGetExists(),
                                                 new TrayMouseListener(), new TrayAction());

        if(sResult == null){

            // A one-shot check one second later. On Linux, when the tray icon holds focus while
            // the frame is up, a zero-size undecorated dialog takes focus and disposes itself as
            // soon as it has it. When the frame is hidden in the tray and checkTrayIcon reports
            // false, the frame is restored.
            final Timer timer = new Timer(1000, new ActionListener(){

                public void actionPerformed(ActionEvent evt){

                    if(V2CApp.isLinux() && bSystemTrayShown &&
                       !V2CMain.bInSystemTray && !V2CMain.isIconified()){
                        Component cComp = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();

                        // the tray icon holds the focus; move it away with a transient dialog
                        if(cComp != null && cComp.getClass().getName().indexOf("TrayIcon") > 0){
                            final JDialog jd = new JDialog(v2cMain);
                            jd.setUndecorated(true);
                            JPanel jp = new JPanel();
                            jp.setPreferredSize(new Dimension(0, 0));
                            jd.setContentPane(jp);
                            jp.setFocusable(true);
                            jp.addFocusListener(new FocusAdapter(){

                                public void focusGained(FocusEvent evt){
                                    jd.dispose();
                                }
                            });
                            jd.setVisible(true);
                        }
                    }

                    if(bInSystemTray && !v2cMain.isVisible()){

                        if(!V2CJSE6Util.checkTrayIcon()){
                            restoreFromTray();
                        }
                    }
                }
            });

            timer.setRepeats(false);
            timer.start();
            return true;
        }
        bSystemTrayShown = false;
        V2CSwingUtil.showMessageDialogLater(sResult, "エラー", JOptionPane.ERROR_MESSAGE);

        return false;
    }

    /**
     * Makes sure the icon exists before showing the message; nothing is shown if the icon cannot
     * be added.
     */
    static void displayTrayMessage(String sTitle, String sMessage){
        if(v2cMain.showTrayIcon()){
            V2CJSE6Util.displayTrayMessage(sTitle, sMessage);
        }
    }

    /**
     * Shows image popups and the tripper again, and the tree frame if it was visible when hidden.
     * On UNIX the state is set before showing and once more, with the same value, in a later
     * event; elsewhere the frame is shown first and then given its state.
     */
    void restoreFromTray(){

        V2CImagePopup.setAllOpenPopupsVisibility(true);

        if(vTripper != null) vTripper.restoreFromTaskTray();
        if(jfTreePane != null && bNeedRestoreTreePane){
            jfTreePane.setVisible(true);
        }

        if(V2CApp.isUNIX()){
            setExtendedState(nExtState);

            if(!isVisible()){
                setVisible(true);
            }

            // set the state once more after the frame has been shown
            final int nst = nExtState;
            EventQueue.invokeLater(new Runnable(){

                public void run(){
                    setExtendedState(nst);
                }
            });
        }
        else{
            if(!isVisible()){
                setVisible(true);
            }
            setExtendedState(nExtState);
        }
    }

    /**
     * A value that is not a Map clears the hints, after which addFontDesktopHints adds nothing.
     */
    public void propertyChange(PropertyChangeEvent evt){

        Object vHints = Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");

        mFontDesktopHints = vHints instanceof Map ? (Map)vHints : null;

        V2CApp.removeAATextProperty(false, false, true);
    }

    /**
     * Focuses the most recent focus owner, or the frame itself when there is none.
     */
    void activateWindow(){

        Component c = getMostRecentFocusOwner();
        if(c != null){
            c.requestFocus();
        }
        else{
            requestFocus();
        }
    }

    /**
     * Not used on Windows. Starts a chain of focus requests spaced 50 ms apart.
     */
    void requestFocusToLastFocused(){
        if(V2CApp.isWinType()) return;

        new FocusRequester().start();
    }

    /**
     * nRequestCount starts at 10 and is decremented before each start, so the timer fires at most
     * 9 times, about 450 ms in all. The chain stops early once the frame is active or has no
     * recent focus owner.
     */
    private class FocusRequester implements ActionListener{

        final Timer tFocusTimer;
        int nRequestCount = 10;

        FocusRequester(){
            tFocusTimer = new Timer(50, this);
            tFocusTimer.setRepeats(false);
        }
        void start(){
            nRequestCount--;
            if(nRequestCount > 0){
                tFocusTimer.start();
            }
        }
        public void actionPerformed(ActionEvent e){
            if(isActive()) return;
            Component c = getMostRecentFocusOwner();
            if(c == null) return;
            c.requestFocus();
            start();
        }
    }

    /**
     * setUndecorated throws on a displayable frame, so the frame is disposed first.
     * bChangingTitleBar keeps windowClosed from exiting on that dispose, and the frame is shown
     * again even if the change fails. The maximized bounds for undecorated mode are set beforehand
     * and cleared for decorated mode.
     */
    private void changeUndecoratedState(boolean b){
        super.setMaximizedBounds(b ? vUndecoratedMaximizedBounds : null);
        checkMaximizedBounds(v2cMain.getExtendedState());
        bChangingTitleBar = true;
        setVisible(false);
        try{
            dispose();
            setUndecorated(b);
        }
        finally{
            setVisible(true);
        }
    }

    /**
     * Applies only on Windows and only to a fully maximized state. For a screen at the origin the
     * bounds are the screen minus its insets: 1920 by 1080 with a 40 pixel taskbar at the bottom
     * gives (0,0,1920,1040). A screen elsewhere gives null. The bounds take effect at once only
     * while the title bar is hidden.
     */
    private void checkMaximizedBounds(int nState){
        if(V2CApp.isWinType() && (nState & MAXIMIZED_BOTH) == MAXIMIZED_BOTH){
            Rectangle r = null;
            GraphicsConfiguration gc = getGraphicsConfiguration();
            Rectangle r1 = gc.getBounds();
            if(r1.x == 0 && r1.y == 0){ /* screen at the origin */
                Insets vInsets = getToolkit().getScreenInsets(gc);
                r = new Rectangle(vInsets.left, vInsets.top,
                                  r1.width - vInsets.right - vInsets.left,
                                  r1.height - vInsets.bottom - vInsets.top);
            }
            vUndecoratedMaximizedBounds = r;
            if(bHideTitleBar){
                super.setMaximizedBounds(r);
            }
        }
    }

    /**
     * Every state change first recomputes the undecorated maximized bounds.
     */
    public synchronized void setExtendedState(int state){
        checkMaximizedBounds(state);
        super.setExtendedState(state);
    }

    /**
     * Tray menu commands: "R" restores and "X" quits; anything else is ignored.
     */
    private class TrayAction implements ActionListener{

        public void actionPerformed(ActionEvent evt){

            String sCommand = evt.getActionCommand();
            if(sCommand == null) return;

            if(sCommand.equals("R")){
                restoreFromTray();
                return;
            }
            if(sCommand.equals("X")){
                V2CApp.quitApp(false);
            }
        }
    }

    /**
     * Restores only on a plain left click with no modifier keys.
     */
    private class TrayMouseListener extends MouseAdapter{

        public void mouseClicked(MouseEvent e){

            if(e.getButton() != MouseEvent.BUTTON1) return;

            if(e.isAltDown() || e.isMetaDown() || e.isControlDown()
               || e.isShiftDown() || e.isAltGraphDown()){
                return;
            }

            restoreFromTray();
        }
    }

    /**
     * The Macintosh updater replaces V2C only after it has quit.
     */
    void quitWindowForMacintoshUpdate(){
        V2CApp.quitApp(false);
    }

    /**
     * Closing the frame quits the application.
     */
    private class MainWindowListener extends WindowAdapter{

        public void windowClosing(WindowEvent evt){

            V2CApp.quitApp(false);
        }

        public void windowClosed(WindowEvent evt){

            // Ignores the close caused by changeUndecoratedState's dispose; otherwise exits unless
            // already running in the shutdown thread.
            if(bChangingTitleBar){
                bChangingTitleBar = false;
                return;
            }

            if(!V2CApp.isInShutdownThread()){
                V2CApp.lastExit(0);
            }
        }

        public void windowIconified(WindowEvent evt){

            // Hides into the tray only when tray use is on, the frame is not already there, Java
            // is 1.6 or later and the tray icon shows. The frame, a visible tree frame (remembered
            // in bNeedRestoreTreePane), the tripper and the image popups are then hidden.
            if(!bUseSystemTray ||
               bInSystemTray ||
               V2CApp.javaVersionLessThan(1, 6)){
                return;
            }
            if(!showTrayIcon()) return;

            bInSystemTray = true;

            setVisible(false);

            if(jfTreePane != null && (bNeedRestoreTreePane = jfTreePane.isVisible())){
                jfTreePane.setVisible(false);
            }
            if(vTripper != null) vTripper.hideToTaskTray();

            V2CImagePopup.setAllOpenPopupsVisibility(false);
        }

        public void windowDeiconified(WindowEvent evt){

            // The tray icon stays while V2CTwitterBBS uses the tray.
            if(!bUseSystemTray || V2CApp.javaVersionLessThan(1, 6)) return;

            if(!V2CTwitterBBS.useSystemTray()){
                hideTrayIcon();
            }

            bInSystemTray = false;
            requestFocusToLastFocused();
        }
    }

	//--------------------------------------------------
	private static class BoardTreeMenuItem extends JMenuItem implements ActionListener
	{
		/**
		 * Maps board-tree keys ("B:", "R:RSS", "F:" plus index) to menu items. Favorite keys
		 * follow the favorite order and are shifted when favorites are removed or moved. Hashtable
		 * enumeration order is unspecified, so getTrees returns panels in no fixed order.
		 */
		static Hashtable htKeys = new Hashtable();

		//--------------------------------------------------
		static Object[] getTrees()
		{
			// One slot per registered item; the loop also stops if the enumeration runs out early.
			int nLen = htKeys.size();
			Object[] oTrees = new Object[nLen];
			Enumeration eItems = htKeys.elements();

			for (int i = 0; i < nLen && eItems.hasMoreElements(); i++)
			{
				BoardTreeMenuItem item
					= (BoardTreeMenuItem)eItems.nextElement();
				oTrees[i] = item.vPanel;
			}
			return oTrees;
		}

		//--------------------------------------------------
		static void showPanel(String key)
		{
			BoardTreeMenuItem item = (BoardTreeMenuItem)htKeys.get(key);
			if (item == null) return;
			item.showPanel();
		}

		//--------------------------------------------------
		static void removeFavorite(int pos)
		{
			String keyN = ("F:" + pos);
			BoardTreeMenuItem itemRemoved
				= (BoardTreeMenuItem)htKeys.get(keyN);

			String keyNextN;
			int nLen = V2CFavoritePanel.getFavoriteCount();

			for (int i = pos + 1; i < nLen; i++)
			{
				keyNextN = ("F:" + i);
				htKeys.put(keyN, htKeys.get(keyNextN));
				keyN = keyNextN;
			}
			htKeys.remove(keyN);

			if (itemRemoved == null) return;
			itemRemoved.removePanel();
		}

		//--------------------------------------------------
		static void favoritePanelMoved(int nFrom, int nTo)
		{
			JMenu menu = jmBoardTree;
			if (menu == null) return;

			String key0 = ("F:" + nFrom);
			String keyN = ("F:" + nTo);
			BoardTreeMenuItem itemFrom
				= (BoardTreeMenuItem)htKeys.get(key0);
			BoardTreeMenuItem itemTo
				= (BoardTreeMenuItem)htKeys.get(keyN);

			String keyNext0;
			if (nTo < nFrom)
			{
				for (int i = nFrom - 1; i >= nTo; i--)
				{
					keyNext0 = ("F:" + i);
					htKeys.put(key0, htKeys.get(keyNext0));
					key0 = keyNext0;
				}
			}
			else
			{
				for (int i = nFrom + 1; i <= nTo; i++)
				{
					keyNext0 = ("F:" + i);
					htKeys.put(key0, htKeys.get(keyNext0));
					key0 = keyNext0;
				}
			}
			htKeys.put(keyN, itemFrom);

			Component[] components = menu.getMenuComponents();
			for (int i = components.length - 1; i >= 0; i--)
			{
				if (components[i] == itemTo)
				{
					menu.remove(itemFrom);
					menu.add(itemFrom, i);
					break;
				}
			}
		}

		//--------------------------------------------------
		static void renameFavorite(int pos, String sName)
		{
			String key = ("F:" + pos);
			BoardTreeMenuItem mi
				= (BoardTreeMenuItem)htKeys.get(key);
			if (mi == null) return;
			mi.setText(sName);
			mi.sName = sName;
		}

		//--------------------------------------------------
		V2CPanel vPanel;
		String sName;
		Icon iIcon;

		/**
		 * Registers itself under key, replacing any earlier item with the same key.
		 */
		BoardTreeMenuItem(
				V2CPanel vPanel,
				String sName, Icon iIcon, String key)
		{
			super(sName);
			this.setIcon(iIcon);
			this.addActionListener(this);
			this.vPanel = vPanel;
			this.sName = sName;
			this.iIcon = iIcon;
			htKeys.put(key, this);
		}

		//--------------------------------------------------
		void showPanel()
		{
			vtpTreePane.showPanel(vPanel);
		}

		//--------------------------------------------------
		void removePanel()
		{
			if (jmBoardTree == null) return;

			jmBoardTree.remove(this);
			vtpTreePane.removePanel(vPanel);
		}

		//--------------------------------------------------
		public void actionPerformed(ActionEvent e)
		{
			showPanel();
		}
	}

	//--------------------------------------------------
	/**
	 * ポップアップメニューとサブメニューの保持
	 */
	private static class PMHolder
	{

		/**
		 * True for a popup menu, false for a submenu; the getter for the other kind returns null.
		 */
		boolean bPopupMenu;

		/**
		 * The split SubMenu or PopupMenu line: [1] name, [2] optional submenu label.
		 */
		String[] slParam;
		/**
		 * Raw menu.txt lines, built into items each time the menu is created.
		 */
		ArrayList alItems;
		/**
		 * Soft reference to the built menu, so it can be reclaimed under memory pressure and
		 * rebuilt on demand; clear drops it.
		 */
		Reference refMenu;

		PMHolder(final String[] slParam, boolean bPopupMenu)
		{
			this.slParam = slParam;
			this.bPopupMenu = bPopupMenu;
			alItems = new ArrayList();
		}

		void clear()
		{
			refMenu = null;
		}

		void add(String sItem)
		{
			alItems.add(sItem);
		}

		/**
		 * Returns the cached popup or builds a new one. Popups named SelText, ThreadPanel or Link,
		 * or ending in MiniSearch, are scrollable; the others are plain popups with a mouse-wheel
		 * listener.
		 */
		JPopupMenu getPopupMenu()
		{
			if (!bPopupMenu) return null;

			if (refMenu != null)
			{
				Object oKeep = refMenu.get();
				if (oKeep instanceof JPopupMenu)
				{
					return (JPopupMenu)oKeep;
				}
			}

			String sCommand = slParam[1];
			JPopupMenu pmPopup;

			if ((sCommand.equals("SelText")
			||   sCommand.endsWith("MiniSearch")
			||   sCommand.equals("ThreadPanel")
			||   sCommand.equals("Link")))
			{
				pmPopup = new V2CScrollablePopupMenu();
			}
			else
			{
				pmPopup = new JPopupMenu();
				V2CScrollablePopupMenu.addMWListener(pmPopup);
			}

			boolean bExtCommand;
			bExtCommand = createMenu(null, pmPopup);

			// The popup may be extended for its command name before trailing separators are
			// removed.
			V2CAbstractThreadPanel.mayExpandGetDelPMItems(pmPopup, sCommand);

			// Duplicate mnemonics are checked only when an ExtCommand line added items.
			if (bExtCommand)
			{
				V2CExtCommand.checkDuplicatedMnemonic(pmPopup);
			}

			removeTrailingSeparator(pmPopup);

			// When NG files are in use, the NGFilesTxt submenu is inserted just before the last
			// component unless it is already last: with 10 components it goes to index 9.
			if ((sCommand.equals("SelText")
			&&   V2CJaneNGFileItem.isJaneNGFileUsed()))
			{
				int index = pmPopup.getComponentCount();
				JMenu mNGFiles = V2CMain.getSubMenu("NGFilesTxt");
				if (mNGFiles != null
				&&  pmPopup.getComponent(index - 1) != mNGFiles)
				{
					pmPopup.insert(mNGFiles, index - 1);
				}
			}
			V2CMenuScript.checkPopupMenu(pmPopup, sCommand);

			refMenu = new SoftReference(pmPopup);

			return pmPopup;
		}

		/**
		 * Builds the submenu, using the third field as its text when present.
		 */
		JMenu getSubMenu()
		{
			if (bPopupMenu) return null;

			if (refMenu != null)
			{
				Object oKeep = refMenu.get();
				if (oKeep instanceof JMenu)
				{
					return (JMenu)oKeep;
				}
			}

			JMenu mMenu = new JMenu();
			if (slParam.length >= 3) mMenu.setText(slParam[2]);
			createMenu(mMenu, null);

			removeTrailingSeparator(mMenu.getPopupMenu());
			refMenu = new SoftReference(mMenu);
			return mMenu;
		}

		/**
		 * Removes every separator at the end, stopping at the first component of another kind.
		 */
		private void removeTrailingSeparator(JPopupMenu pMenu)
		{
			int index;

			for (index = pMenu.getComponentCount() - 1; index >= 0; index--)
			{
				if (pMenu.getComponent(index) instanceof JSeparator)
				{
					pMenu.remove(index);
				}
				else break;
			}
		}

		/**
		 * Builds the stored lines into either the submenu (mMenu) or the popup (pMenu). Items on a
		 * scrollable popup also get the popup's mouse listeners. Board history, web search and
		 * search history entries are added only to popups. Returns whether any ExtCommand line was
		 * present.
		 */
		private boolean createMenu(JMenu mMenu, JPopupMenu pMenu)
		{
			String[] sParam;
			boolean bExtCommand = false;
			final boolean bScrollable = (pMenu instanceof V2CScrollablePopupMenu);

			ArrayList alList = alItems;
			JMenuItem mItem;
			for (int i = 0; i < alList.size(); i++)
			{
				sParam = V2CMiscUtil.split((String)alList.get(i));
				String sKey = sParam[0];

				if (sKey.equals("MenuItem"))
				{
					mItem = V2CMain.createJMenuItem(sParam);
					if (mItem != null)
					{
						if (mMenu != null)
						{
							mMenu.add(mItem);
						}
						else if (pMenu != null)
						{
							if (bScrollable)
							{
								mItem.addMouseListener((V2CScrollablePopupMenu)pMenu);
								mItem.addMouseMotionListener((V2CScrollablePopupMenu)pMenu);
							}
							pMenu.add(mItem);
						}
					}
				}
				else if (sKey.equals("SubMenuItem"))
				{
					// Nested submenus are looked up without removing their holder, so the same
					// named submenu stays available.
					JMenu mSubMenu = V2CMain.getSubMenuItem(sParam, false);
					V2CScrollablePopupMenu.addMWListener(mSubMenu);
					addSPMenu(mMenu, pMenu, mSubMenu);
				}
				else if (sKey.equals("SendToMenuItem"))
				{
					addSPMenu(mMenu, pMenu, new V2CSendToMenu("送る"));
				}
				else if (sKey.equals("BoardHistoryMenu"))
				{
					if (pMenu != null)
					{
						pMenu.add(new V2CBoardHistoryMenu());
					}
				}
				else if (sKey.equals("QuickImageSaveMenu"))
				{
					mItem = new V2CQuickImageSaveMenu((sParam.length > 1) ? sParam[1] : null);
					if (pMenu != null)
					{
						pMenu.add(mItem);
					}
					else if (mMenu != null)
					{
						mMenu.add(mItem);
					}
				}
				else if (sKey.equals("WebSearchMenu"))
				{
					mItem = new V2CWebSearchMenu();
					if (pMenu != null)
					{
						pMenu.add(mItem);
					}
				}
				else if (sKey.equals("ExtCommand"))
				{
					bExtCommand = true;
					if (pMenu != null)
					{
						V2CExtCommand.addCmdItems(pMenu, sParam[1]);
					}
					else if (mMenu != null)
					{
						V2CExtCommand.addCmdItems(mMenu.getPopupMenu(), sParam[1]);
					}
				}
				else if (sKey.equals("SearchHistory"))
				{
					if (pMenu != null)
					{
						V2CSearchHistoryItem.addHistoryItems(pMenu);
					}
				}
				else if (sKey.equals("ResLabelMenuItem"))
				{
					addSPMenu(mMenu, pMenu, V2CResLabelMenu.getInstance("ラベル"));
				}
				else if (sKey.equals("ThreadLabelMenuItem"))
				{
					addSPMenu(mMenu, pMenu, new V2CThreadLabelMenu());
				}
				else if (sKey.equals("Separator"))
				{
					if (mMenu != null)
					{
						mMenu.addSeparator();
					}
					else if (pMenu != null)
					{
						pMenu.addSeparator();
					}
				}
			}
			return bExtCommand;
		}

		/**
		 * Adds the submenu to whichever target is non-null; a null submenu is skipped.
		 */
		private void addSPMenu(JMenu mMenu, JPopupMenu pMenu, JMenu mItem)
		{
			if (mItem != null)
			{
				if (mMenu != null)
				{
					mMenu.add(mItem);
				}
				if (pMenu != null)
				{
					pMenu.add(mItem);
				}
			}
		}
	}
}
