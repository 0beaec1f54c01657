package org.welrazo.v2c;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Map;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.UIManager;

public class V2CMain extends JFrame implements ClipboardOwner, Runnable, ComponentListener, PropertyChangeListener{

    static final String sBoundsKey = V2CApp.createPropertyKey("Main.Bounds");
    static final String sStateKey = V2CApp.createPropertyKey("Main.State");

    static V2CMain v2cMain;
    static V2CProperty v2cUserProperty;
    static String sCopyString;
    static StringSelection ssCopyStringSelection;
    static V2CFileTransferable vFileTransferable;

    static V2CBoardTreePane vtpTreePane;
    static V2CThreadListPane vtpTablePane;
    static V2CThreadViewPane vtpDisplayPane;

    static boolean b2PaneMode;
    static boolean bTablePaneShown;
    static boolean bShowTreePane = true;
    static boolean bTablePaneHSpan;
    static boolean bTreePaneRight;
    static boolean bTablePaneBottom;
    static boolean bTreePaneWindowShown;
    static boolean bHideTitleBar;

    static JFrame jfTreePane;
    static V2CTripper vTripper;

    static boolean bNeedRestoreTreePane, bRightVerticalSplit;

    static int nMainDividerLocation, nRightDividerLocation, nRightHorizontalDividerLocation;
    static Rectangle rBounds, rPrevBounds;
    static int nExtState, nPrevExtState;
    static boolean bUseSystemTray, bInSystemTray, bSystemTrayShown;
    static boolean bThreadGraphLoaded, bImagePopupLoaded, bAutoReloaderLoaded, bAutoUpdateCheckerLoaded;
    static Map mFontDesktopHints;

    private boolean bChangingTitleBar;

    static HidableMenuBar jMenuBar;

    static volatile boolean bAWTStatesSaved;

    Rectangle vUndecoratedMaximizedBounds;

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

        // A location of 0 falls back to the last stored value. Only positive locations are
        // written, so a collapsed or unrealized split never overwrites a saved one.
        int nLocation = v2cMain.getMainDividerLocation();
        if(nLocation == 0){
            nLocation = nMainDividerLocation;
        }
        if(nLocation > 0){
            vUserProperty.putInt("Main.TreePaneDividerLocation", nLocation);
        }

        // The one right divider is stored under the key for its current orientation. The other
        // orientation keeps its remembered value.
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

        if(jfTreePane != null){
            vUserProperty.putBounds("TreePane.FrameBounds", jfTreePane.getBounds());
        }

        vtpTreePane.saveProperties();
        vtpTablePane.saveProperties();
        vtpDisplayPane.saveProperties();

        if(bAsync){
            V2CThreadPanel.saveStates();
        }
        V2CThreadList.saveProperties();
        V2CFavoritePanel.saveTreeStates();
        V2CBBS.saveTreeStates();
        saveTreePaneTabs();
        saveDisplayTabs();
        saveTableTabs();

        // Tabs are torn down only on a full close, after their states have been saved above. On
        // UNIX a 100 ms pause follows.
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

    private static void savePrefs(boolean bAsync){

        V2CCookie.saveCookies();

        V2CProperty vUserProperty = V2CApp.getUserProperty();

        vUserProperty.putBoolean("Main.online", V2CMain.isOnlineMode());
        vUserProperty.putBoolean("Main.ShowTreePane", bShowTreePane);

        boolean bTreePaneShown;

        // During a full close, closeV2CMain0 has already hidden the tree pane window and recorded
        // its visibility in bTreePaneWindowShown. Otherwise the window is still up and is read
        // directly.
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

        // Pane mode is 2 or 3, negated when the table pane is hidden. For example, 3-pane mode
        // with a hidden table is stored as -3.
        int nPaneMode = b2PaneMode ? 2 : 3;
        if(!bTablePaneShown) nPaneMode *= -1;
        vUserProperty.putInt("Main.PaneMode", nPaneMode);

        vUserProperty.putBoolean("Main.RightVerticalSplit", bRightVerticalSplit);
        vUserProperty.putBooleanOrRemoveIfFalse("Main.TablePaneHSpan", bTablePaneHSpan);

        vtpDisplayPane.saveLastColumnConf();
        vtpTablePane.saveLastColumnConf();
        vtpTreePane.saveLastColumnConf();

        V2CApp.saveAllStates();

        // When the main window stays up, the AWT states are saved on a separate thread and waited
        // on for at most 3 seconds. bAWTStatesSaved stays false if that thread has not finished by
        // then, and that value is what gets reported below.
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

        V2CApp.setAWTSaveState(bAWTStatesSaved);

        V2CLink.saveLinks(true);
        V2CTextMarker.saveMarkerList();
        V2CResNote.saveNoteList();

        V2CApp.saveAllStates();

        V2CLauncher.lastCheck();
    }

    /**
     * Identity comparison clears only the content that lost ownership. Other clipboard contents
     * set by this frame are kept.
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
     * The previous state and bounds are kept whenever they change. On the Mac the stored state is
     * forced to 0. Bounds are written only for state 0, so maximized or iconified bounds never
     * replace the normal window size.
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
     * The finally block always deletes the lock file and optionally starts a new instance, even if
     * closing failed. The frame is disposed only on a full close. A failure there exits with
     * status 1.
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

    private static void closeV2CMain0(boolean bNoupdate, boolean bSet){

        if(!bNoupdate){
            if(jfTreePane != null && jfTreePane.isVisible()){
                bTreePaneWindowShown = true;
                jfTreePane.setVisible(false);
            }
            if(V2CLink.bSlideShowPanelShown) V2CSlideShowPanel.close();
            if(vTripper != null) vTripper.close();

            // Without a main frame, nothing after this point runs, including the preference save.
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

        // A close that leaves the window up saves asynchronously.
        savePrefs(bNoupdate);

        V2CApp.createSettingBackup();

        V2CLocalFileHandler.clearExpImageFiles();
        V2CLocalFileHandler.clearTempYTFiles();
    }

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

    static void hideTrayIcon(){

        if(V2CApp.javaVersionLessThan(1, 6)) return;
        if(!bSystemTrayShown) return;

        V2CJSE6Util.removeTrayIcon();

        bSystemTrayShown = false;
    }

    /**
     * Needs Java 1.6 for the system tray. The shown flag is set before the icon is added, so a
     * nested call returns true at once. It is reset if adding fails.
     */
    boolean showTrayIcon(){

        if(V2CApp.javaVersionLessThan(1, 6)) return false;

        if(bSystemTrayShown) return true;

        bSystemTrayShown = true;

        // Slot 0 is the application icon, falling back to the question icon. Slot 1 is the
        // information icon. When those are not image icons, the frame icon and then the "Blank"
        // item icon are used.
        Image[] aImages = new Image[2];

        ImageIcon v2cIcon = V2CMain.getV2CIcon(false);
        if(v2cIcon != null){
            aImages[0] = v2cIcon.getImage();
        }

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

            // This one-shot check runs 1 second after the icon is added.
            final Timer timer = new Timer(1000, new ActionListener(){

                public void actionPerformed(ActionEvent evt){

                    // On Linux, focus can land on the tray icon while the window is not in the
                    // tray.
                    if(V2CApp.isLinux() && bSystemTrayShown &&
                       !V2CMain.bInSystemTray && !V2CMain.isIconified()){
                        Component cComp = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();

                        // the tray icon holds the focus; move it away with a transient dialog
                        if(cComp != null && cComp.getClass().getName().indexOf("TrayIcon") > 0){
                            // This undecorated, zero-size dialog takes the focus and disposes
                            // itself as soon as it gets it.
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

                    // If the window is hidden in the tray but the icon check fails, the window is
                    // restored so that it is not left unreachable.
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

    static void displayTrayMessage(String sTitle, String sMessage){
        if(v2cMain.showTrayIcon()){
            V2CJSE6Util.displayTrayMessage(sTitle, sMessage);
        }
    }

    void restoreFromTray(){

        V2CImagePopup.setAllOpenPopupsVisibility(true);

        if(vTripper != null) vTripper.restoreFromTaskTray();
        // bNeedRestoreTreePane was recorded when iconifying, so the tree pane window reopens only
        // if it was visible then.
        if(jfTreePane != null && bNeedRestoreTreePane){
            jfTreePane.setVisible(true);
        }

        // On UNIX the state is set before showing the frame and again after it is shown. Elsewhere
        // the frame is shown first and the state set afterwards.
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

    public void propertyChange(PropertyChangeEvent evt){

        Object vHints = Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");

        // The cached hints become null whenever the desktop property is not a Map.
        mFontDesktopHints = vHints instanceof Map ? (Map)vHints : null;

        V2CApp.removeAATextProperty(false, false, true);
    }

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
     * Not used on Windows-type systems. Elsewhere, focus requests are retried every 50 ms.
     */
    void requestFocusToLastFocused(){
        if(V2CApp.isWinType()) return;

        new FocusRequester().start();
    }

    private class FocusRequester implements ActionListener{

        final Timer tFocusTimer;
        int nRequestCount = 10;

        FocusRequester(){
            tFocusTimer = new Timer(50, this);
            tFocusTimer.setRepeats(false);
        }
        /**
         * The counter starts at 10 and is decremented before each start, so at most 9 requests are
         * made. Retries stop early once the frame is active or has no focus owner.
         */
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
     * Decoration can only be changed while the frame is not displayable, so it is hidden and
     * disposed first. bChangingTitleBar makes the resulting windowClosed event skip the
     * application exit. The finally block shows the frame again even if setUndecorated throws.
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
     * Acts only on Windows-type systems when both maximize bits are set. Only a screen at the
     * origin gets explicit bounds: its full size minus the screen insets. For example, a 1920x1080
     * screen with a 40 px bottom inset gives (0, 0, 1920, 1040). On any other screen the stored
     * bounds become null. They are applied to the frame only while the title bar is hidden.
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
     * Every state change goes through here so that the maximized bounds are recomputed for the
     * target state before the frame applies it.
     */
    public synchronized void setExtendedState(int state){
        checkMaximizedBounds(state);
        super.setExtendedState(state);
    }

    private class TrayAction implements ActionListener{

        public void actionPerformed(ActionEvent evt){

            String sCommand = evt.getActionCommand();
            if(sCommand == null) return;

            // "R" restores and "X" quits. Any other command is ignored.
            if(sCommand.equals("R")){
                restoreFromTray();
                return;
            }
            if(sCommand.equals("X")){
                V2CApp.quitApp(false);
            }
        }
    }

    private class TrayMouseListener extends MouseAdapter{

        public void mouseClicked(MouseEvent e){

            // Only a plain left click restores the window. Any modifier key makes the click
            // ignored.
            if(e.getButton() != MouseEvent.BUTTON1) return;

            if(e.isAltDown() || e.isMetaDown() || e.isControlDown()
               || e.isShiftDown() || e.isAltGraphDown()){
                return;
            }

            restoreFromTray();
        }
    }

    private class MainWindowListener extends WindowAdapter{

        public void windowClosing(WindowEvent evt){

            V2CApp.quitApp(false);
        }

        public void windowClosed(WindowEvent evt){

            // A close caused by a title bar change must not end the program. The flag is consumed
            // by this one event.
            if(bChangingTitleBar){
                bChangingTitleBar = false;
                return;
            }

            if(!V2CApp.isInShutdownThread()){
                V2CApp.lastExit(0);
            }
        }

        /**
         * The window moves to the tray only when tray use is on, it is not already there, Java is
         * 1.6 or later, and the icon could be shown. If the icon fails, the window stays a plain
         * iconified window.
         */
        public void windowIconified(WindowEvent evt){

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

            if(!bUseSystemTray || V2CApp.javaVersionLessThan(1, 6)) return;

            // The tray icon stays after deiconifying while V2CTwitterBBS.useSystemTray() is true.
            if(!V2CTwitterBBS.useSystemTray()){
                hideTrayIcon();
            }

            bInSystemTray = false;
            requestFocusToLastFocused();
        }
    }

    private static class NotificationMenu extends JMenu{

        ImageIcon icNotification;

        NotificationMenu(boolean bNotification){
            setNotificationIcon(bNotification);
        }

        /**
         * Icons are compared by identity. Revalidation is needed because the preferred width
         * depends on the icon.
         */
        void setNotificationIcon(boolean bNotification){
            ImageIcon ic = V2CMain.getNotificationIcon(bNotification);
            if(ic != icNotification){
                icNotification = ic;
                revalidate();
                repaint();
            }
        }

        public Dimension getMinimumSize(){
            return getPreferredSize();
        }

        /**
         * Width is the icon width plus 8 and height is fixed at 16. For example, a 16 px icon
         * gives 24x16.
         */
        public Dimension getPreferredSize(){
            return new Dimension(icNotification.getIconWidth() + 8, 16);
        }

        protected void paintComponent(Graphics g){
            super.paintComponent(g);
            // Centers the icon in the current size, which may differ from the preferred size.
            int x = (getWidth() - icNotification.getIconWidth()) / 2;
            int y = (getHeight() - icNotification.getIconHeight()) / 2;
            icNotification.paintIcon(this, g, x, y);
        }
    }
}
