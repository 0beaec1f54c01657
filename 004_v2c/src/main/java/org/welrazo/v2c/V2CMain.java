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

public class V2CMain extends JFrame implements ClipboardOwner, Runnable, ComponentListener, PropertyChangeListener
{
    private class HidableMenuBar extends JMenuBar
    {
        boolean bHidden;


        /**
         * This only sets the flag. The caller must revalidate before the bar's height changes on
         * screen.
         */
        void setShowMenuBar(boolean b)
        {
            bHidden = !b;
        }


        void toggleHidden() { bHidden = !bHidden; }


        public Dimension getPreferredSize()
        {
            Dimension dim = super.getPreferredSize();
            // Height is reported as 0 while width is kept, so the bar stays installed in the frame
            // but takes no vertical space.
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
     * Brings the frame forward in three event-queue turns: set always-on-top, clear it, then call
     * toFront(). Each stage queues the next rather than running inline, so the window system
     * handles one state change before the next begins. nStage only moves forward, so each
     * activation needs a new instance.
     */
    private class WinActivator implements Runnable
    {
        int nStage;


        public void run()
        {
            if (nStage == 0)
            {
                // Briefly pinning the window on top makes it come forward on Windows even when the
                // frame does not have focus.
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


    private static final String
        sAppName = "V2C";
    static final String
        sMS932 = "MS932";
    private static final String
        sOOMFileName = "oom.txt";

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

    static V2CMain v2cMain;
    static String v2cDir;
    static int nMaxRelSeqNum;

    static final HashMap hmPopupMenus = new HashMap();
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
    static Reference refFocusedComponentBeforeTree;
    static boolean bIgnoreFCBT;
    static boolean b2PaneMode;
    static boolean bTablePaneShown;
    static JComponent jcMainComponent;
    static boolean bShowTreePane = true;
    private static final int
        nLeftSensitiveWidth = 10,
        nRightSensitiveWidth = 4
        ;
    static int
        nPopupTreePaneLWidth,
        nPopupTreePaneRWidth,
        nPopupTreePaneDelay;

    static boolean bTablePaneHSpan;
    static boolean bTreePaneRight;
    static boolean bTablePaneBottom;
    static boolean bTreePaneInWindow;
    static boolean bTreePaneWindowShown;
    static boolean bAutoTablePane;
    static boolean bShowNameOnTitleBar;
    static boolean bUseDefaultJavaIcon;
    static boolean bHideTitleBar;
    static JFrame jfTreePane;
    static Window wTreePane;
    static boolean bTreePopupWatched;
    static V2CTripper vTripper;
    static boolean bNeedRestoreTreePane;
    static boolean bRightVerticalSplit;
    static V2CSplitPane vspMain, vspRight;
    static int nMainDividerLocation;
    static int nRightDividerLocation;
    static int nRightHorizontalDividerLocation;

    volatile V2CStartupPanel vStartupPanel;

    static ImageIcon icV2CIcon;

    static boolean bUseJapaneseMenuLabel;
    static boolean bUseJDialogForPopup;
    static Rectangle rBounds, rPrevBounds;
    static int nExtState, nPrevExtState;
    static boolean bUseSystemTray;
    static boolean bInSystemTray, bSystemTrayShown;
    static Object oLastAUCKey;
    static V2CWindowConfig wcLastSelected;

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


    // 余白がすべて0のテキストフィールド用Insetsを1に置き換える
    static void setTextFieldInsets()
    {
        Insets
            insets = UIManager.getInsets("TextField.margin")
            ;
        // Margins are replaced only when all four sides are zero. A null or partly non-zero margin
        // is left alone.
        if ((insets != null) &&
            (insets.left == 0 && insets.bottom == 0 &&
             insets.right == 0 && insets.top == 0))
        {
            InsetsUIResource
                ins = new InsetsUIResource(1, 1, 1, 1)
                ;
            UIManager.put("TextField.margin", ins);
            UIManager.put("FormattedTextField.margin", ins);
            UIManager.put("PasswordField.margin", ins);
        }
    }


    final static String sFontDesktophintsKey = "awt.font.desktophints";
    static Map mFontDesktopHints;

    private boolean bChangingTitleBar;
    static final String[] slAboutProps;
    static boolean bCopiedWithTitleAndURL;
    static boolean bUIInitialized;
    int nRunPhase;
    private static final boolean bPrintTime = false;
    static HidableMenuBar jMenuBar;
    static JMenu jmNotificationMenu;
    static JMenuItem jmiKosoEnqMenuItem;
    static JMenuItem jmiNewVersionMenuItem;
    static int iNewVerState;
    private static final boolean bDebugExit = false;
    static volatile boolean bAWTStatesSaved;
    Rectangle vUndecoratedMaximizedBounds;


    static
    {
        Locale
            lo = V2CApp.getDefaultLocale()
            ;
        // Japanese labels are used unless the locale is exactly en_US. A null locale, or any other
        // English locale, also gets Japanese labels.
        bUseJapaneseMenuLabel = lo == null || (!lo.equals(Locale.US));
        Object o = Toolkit.getDefaultToolkit().getDesktopProperty(sFontDesktophintsKey);
        // The desktop property may be absent or of another type, so only a Map is kept.
        if (o instanceof Map) mFontDesktopHints = (Map)o;
        slAboutProps = new String[] { "java.version", "java.runtime.version", "java.vendor", "os.name", "os.arch",
                "os.version" };
    }


    static void addFontDesktopHints(Graphics2D gx)
    {
        // Hints are added only if the desktop supplied them and the user has not chosen to ignore
        // them.
        if (mFontDesktopHints != null)
            if (!V2CApp.getIgnoreFontDesktopHints())
                gx.addRenderingHints(mFontDesktopHints);
    }


    static Object vTmp;


    static void toggleJavaLAF(V2CAbstractAction aa, boolean bConfirm)
    {
        // When a default L&F is defined, the toggle does nothing and the action's state is left as
        // it was.
        if (V2CApp.isDefaultLAFDefined()) return;

        String sClassName;
        boolean bToJava = !V2CApp.getUseJavaLAF();
        if (bToJava) sClassName = UIManager.getCrossPlatformLookAndFeelClassName();
        else sClassName = UIManager.getSystemLookAndFeelClassName();

        if (bConfirm)
        {
            String sMsg;
            if (bToJava) sMsg = "Java Look&Feel (Metal) を設定します。";
            else sMsg = "システムのLook&Feelを設定します。";
            if (JOptionPane.showConfirmDialog(v2cMain, sMsg,
                                              "Changing L&F",
                                              JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
            {
                // On cancel, the action's check state is put back to the L&F in use, since the
                // menu may already show the new value.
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

        // UI trees are refreshed before the property is recorded and before the toolbars are
        // re-tweaked.
        fontForUIChanged();
        V2CApp.setLookAndFeelProp(bToJava);
        if (V2CApp.needsToolBarUITweak()) V2CToolBar.updateAllUI(null);
    }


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
                    // Only roots (no parent) are updated, because the update recurses into
                    // children. Updating a child root as well would repeat the work.
                    if (c.getParent() == null) updateComponentTreeUI(c);
                }
            }
        }
        if (jfTreePane != null) updateComponentTreeUI(jfTreePane);

        clearMenus();

        V2CStatusBarComponent.setForceRecalcHeight();

        updateComponentTreeUI(v2cMain);
        // If the menu bar is detached from the frame, the frame's tree does not reach it, so it is
        // updated on its own.
        if (v2cMain.getJMenuBar() == null) updateComponentTreeUI(jMenuBar);

        // ウィンドウに配置されていないペインも更新する
        Component c[] =
            { vtpTreePane, vtpTablePane, vtpDisplayPane }
            ;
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
     * On Java 1.5 and later, Swing's own tree update is used. Older runtimes recurse by hand and
     * then invalidate, validate and repaint, so that sizes which depend on the new UI are computed
     * again.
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


    static void fontForUIChanged0(Component c)
    {
        Component[]
            ca = null
            ;
        // A JMenu keeps its items in its popup, not in getComponents(), so without this branch
        // menu items would keep the old UI.
        if (c instanceof JMenu) ca = ((JMenu)c).getMenuComponents();
        else if (c instanceof Container) ca = ((Container)c).getComponents();
        if (ca != null) for (int i = 0; i < ca.length; ++i) fontForUIChanged0(ca[i]);
        // Children are updated before their parent.
        if (c instanceof JComponent) ((JComponent)c).updateUI();
    }


    static void clearV2CIcon()
    {
        icV2CIcon = null;
    }


    /**
     * With bNeedMake false, the icon file is never read. Only the cached icon or the system icon
     * is returned.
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
        // If the file is missing or unreadable, this falls back to the system icon. A failed load
        // is retried on every call with bNeedMake true until an icon is cached.
        if (icV2CIcon == null) icV2CIcon = V2CSwingUtil.getSystemIcon("v2c");
        return icV2CIcon;
    }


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
        // The dialog is sized to 2/3 of the screen under the centre of the main window. For a
        // 1920x1080 screen that is 1280x720.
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
        // A null name means the dialog gave no name, and returns without a message. An empty name
        // is reported as an error.
        if (sName == null) return;
        if (sName.length() == 0)
        {
            V2CSwingUtil.showErrorMessage("名前を入力してください。");
            return;
        }
        // An existing name is overwritten only after confirmation. Cancelling keeps the stored
        // config.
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
            // The chosen config is remembered so the next restore dialog starts on it.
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
        // ca[0] is safe as the default because the empty case returned above.
        Object
            o = JOptionPane.showInputDialog(
                v2cMain, V2CSwingUtil.wrapString("削除する配置："),
                "ウィンドウ配置の削除", JOptionPane.QUESTION_MESSAGE, null, ca, ca[0])
            ;
        // Cancel yields a non-config value (null), which is ignored.
        if (!(o instanceof V2CWindowConfig)) return;
        V2CWindowConfig.remove((V2CWindowConfig)o);
    }


    static V2CBoardTreePane getTreePane() { return vtpTreePane; }


    static V2CThreadListPane getTablePane() { return vtpTablePane; }


    static public V2CThreadViewPane getDisplayPane() { return vtpDisplayPane; }


    static V2CTabbedPane getDefaultPane(String sName)
    {
        // HashMap accepts a null key, so this guard makes null always return null instead of
        // looking up a null entry.
        if (sName == null) return null;
        return (V2CTabbedPane)hmDefaultPanes.get(sName);
    }


    static void setFocusedComponentBeforeTree(Component c)
    {
        // This flag suppresses exactly one call, including one with a null argument, and then
        // clears itself.
        if (bIgnoreFCBT)
        {
            bIgnoreFCBT = false;
            return;
        }
        if (c == null) return;
        // Trees are never recorded, because this reference is where focus goes back to after
        // leaving the tree.
        if (c instanceof V2CTree) return;
        // Held weakly so a closed component can still be collected. A reader may get null.
        refFocusedComponentBeforeTree = new WeakReference(c);
    }


    static V2CProperty getUserProperty() { return v2cUserProperty; }


    static void setNameOnTitleBar(Object oTarget)
    {
        // When the option is off, the current title is left unchanged.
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
            // Example: board "news" and thread "abc" give "[news] abc - V2C".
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
        // Same as setMessage, plus a system beep.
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


    static boolean isOnlineMode()
    {
        V2CAbstractAction
            aa = V2CAction.getAction("ToggleOnline")
            ;
        // Reports offline when the ToggleOnline action is not registered.
        return aa != null ? aa.isSelected() : false;
    }


    static boolean getUseSystemTray() { return bUseSystemTray; }


    static void setUseSystemTray(boolean bValue)
    {
        // The field changes only when the property call reports that it applied the new value.
        if (V2CApp.setBooleanUserProperty(
                sUseSystemTrayKey, bUseSystemTray, bValue, false))
            bUseSystemTray = bValue;
    }


    static void setAutoTablePane(boolean bNew)
    {
        // Unchanged values return early, so the property is not rewritten.
        if (bNew == bAutoTablePane) return;
        bAutoTablePane = bNew;
        V2CProperty
            p = V2CApp.getUserProperty()
            ;
        // The setting is stored as the presence of the key. The value "d" is only a marker, and
        // removing the key means off.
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
        // The extended state is a bit set, so ICONIFIED is tested as a bit. A window can be
        // iconified and maximized at once.
        return (v2cMain.getExtendedState() & Frame.ICONIFIED) != 0;
    }


    void activateToFront(boolean bRestoreOnly)
    {
        // If the frame is iconified and bRestoreOnly is false, nothing happens. Otherwise it is
        // restored from the tray, or to the saved extended state nExtState.
        if (isIconified())
        {
            if (!bRestoreOnly) return;
            if (bInSystemTray) restoreFromTray();
            else setExtendedState(nExtState);
        }
        // The always-on-top trick is used only on Windows with Java 1.5 or later, and only if the
        // frame is not already focused and active. In that case the call returns before the window
        // has come forward.
        if (V2CApp.isWinType() && V2CApp.javaVersionEqualOrGreaterThan(1, 5))
        {
            // 一時的に最前面表示にしてから前面へ出す
            if (!isFocused() || !isActive())
                EventQueue.invokeLater(new WinActivator());
        }
        else toFront();
    }


}
