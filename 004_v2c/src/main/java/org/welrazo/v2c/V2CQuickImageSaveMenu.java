/*
 * Shows a submenu that saves the current image straight into one of a set of user-configured
 * folders. The static entry point picks the target component and a save command, reuses one weakly
 * held menu instance and pops it up near the mouse. The folder tree is cached in a static list and
 * stored in the user properties as a flat array of packed values, where a depth field records the
 * nesting. A config timestamp tells the menu to rebuild its items just before the popup becomes
 * visible. Choosing an item calls the save method of the source panel or viewer, and hovering at a
 * screen edge starts a chain of one-shot timers that slides an oversized popup window into view.
 */
package org.welrazo.v2c;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class V2CQuickImageSaveMenu extends JMenu implements ActionListener, MouseMotionListener, PopupMenuListener
{
  /**
   * Weak reference, so the single cached menu can be garbage collected when unused; a new one is
   * built whenever get() returns null.
   */
  private static Reference refQuickImageSaveMenu;
  private static final String sFoldersKey = "Link.QuickImageSaveFolders";
  /**
   * Folder tree shared by every menu instance, holding V2CSubMenuFolder and V2CQuickImageSaveEntry
   * objects; null until restoreFolders or postConfigFolders fills it.
   */
  static ArrayList alRootEntries;
  /**
   * Time of the last folder configuration; stays 0 until the folders are set, and createMenu
   * compares it with ltCreationTime to decide whether to rebuild.
   */
  static long ltConfigTime;
  String sCmd;
  Timer tScrollTimer;
  /**
   * True when the pointer sits at the top screen edge and the window is moved down; false for the
   * bottom edge, where it is moved up.
   */
  boolean bOnTop;
  Window wPopupWindow;
  /**
   * Starts at -1 so the first createMenu builds the items even while ltConfigTime is still 0. The
   * JMenu constructor calls updateUI, which sets 0, but this initializer runs after that call and
   * overrides it.
   */
  long ltCreationTime = -1L;

	// 静的
  static void showQuickImageSavePopupMenu( Object evtsrc, ActionEvent evt )
  {
    // Only a JComponent can anchor the popup.
    if (!(evtsrc instanceof JComponent)) {
      return;
    }

    String sCmd = evt.getActionCommand();
    JComponent com = (JComponent)evtsrc;

    // ジェスチャーから呼ばれた場合
    boolean bSTSuccessFlick = false;
    if ((evt instanceof V2CGestureActionEvent)) {
      bSTSuccessFlick = true;
    }
    else {
      // For a thread panel invoked without a gesture and without "ST": a two-character command
      // starting with M drops the M, so "MC" becomes "C", while "M-" clears the command. Any other
      // command aims at the topmost popup when one is open and becomes "ST".
      if (!bSTSuccessFlick && (com instanceof V2CAbstractThreadPanel) &&
          !V2CMiscUtil.isEqual(sCmd,"ST")) {
        if ((sCmd != null) && sCmd.length() == 2 && sCmd.charAt(0) == 'M') {
          // 先頭の M を除いたコマンドを使う
          if (sCmd.charAt(1) != '-') {
            sCmd = sCmd.substring(1);
          }
          else {
            sCmd = null;
          }
        }
        else {
          V2CAbstractThreadPanel panel = (V2CAbstractThreadPanel)com;
          // A thread panel that is not in normal mode gets no menu.
          if (!panel.isNormalMode()) {
            return;
          }
          // ポップアップが出ていればそちらを対象にする
					V2CPopupPanel popup_panel = panel.getTopPopup();
					if (popup_panel != null) {
						if ((popup_panel instanceof V2CAbstractThreadPanel)) {
							com = (JComponent)popup_panel;
						}
						else {
							// A popup on top that is not a thread panel cancels the menu.
							return;
						}
					}
          sCmd = "ST";
        }
      }
    }

    Point pt = null;

    // Panel sources must be image panels, thread panels or the cache list. A gesture gives "S" if
    // the thread panel reports a selected-text gesture, else "T". "ST" becomes "S" and is shown at
    // the mouse, "C" keeps no point, and every other command becomes "T".
    if ((com instanceof V2CPanel dynamic)) {
      if (!(dynamic instanceof V2CAbstractImagePanel) &&
          !(dynamic instanceof V2CAbstractThreadPanel) &&
          !(dynamic instanceof V2CImageCacheList)) {
        return;
      }

      if (bSTSuccessFlick) {
        V2CGestureActionEvent event = (V2CGestureActionEvent)evt;

        // The gesture start point is read only so the cache list can check the origin; it is then
        // replaced by the current mouse location.
        pt = event.getStartPoint();
        if (dynamic instanceof V2CImageCacheList) {
          ((V2CImageCacheList)dynamic).checkGestureOrigin(pt);
        }

        if (((dynamic instanceof V2CAbstractThreadPanel)) && 
            ((V2CAbstractThreadPanel)dynamic).isSelTextGesture()) {
          sCmd = "S";
        }
        else {
          sCmd = "T";
        }

        pt = V2CSwingUtil.getMouseLocation(com);
      }
      else if ((sCmd != null) && (sCmd.equals("ST"))) {
        pt = V2CSwingUtil.getMouseLocation(com);
        sCmd = "S";
      }
      else if ((sCmd != null) && (sCmd.equals("C"))) {
        // なにもしない
      }
      else {
        sCmd = "T";
      }
    }
    else if (!(com instanceof V2CImageViewer)) {
      return;
    }
    else {
      pt = V2CSwingUtil.getMouseLocation(com);
    }

    {
      V2CQuickImageSaveMenu menu = null;

      if (refQuickImageSaveMenu != null) {
        menu = (V2CQuickImageSaveMenu)refQuickImageSaveMenu.get();
      }

      if (menu == null) {
        menu = new V2CQuickImageSaveMenu(sCmd);
        refQuickImageSaveMenu = new WeakReference(menu);
      }
      else {
        menu.sCmd = sCmd;
      }

      // With no point, the viewport's view position puts the popup at the visible top-left of
      // scrolled content; otherwise it opens at (0,0).
      if (pt == null) {
        Container parent = com.getParent();
        if ((parent instanceof JViewport)) {
          pt = ((JViewport)parent).getViewPosition();
        }
      }

      int x = 0;
      int y = 0;

      if (pt != null) {
        x = pt.x;
        y = pt.y;
      }

      V2CPopupListener.showPopup(menu.getPopupMenu(), null, com, x, y);
    }
  }

  static void setFolders()
  {
    V2CQuickImageSaveSP dialog = new V2CQuickImageSaveSP();
    // A cancelled dialog leaves both the cached tree and the properties untouched.
    if (!dialog.showDialog()) {
      return;
    }

    postConfigFolders(dialog);
  }

  /**
   * Replaces the cached tree with the dialog result and persists it, removing the key when the
   * list is empty. The timestamp is updated in both branches, so the menu rebuilds on its next
   * show.
   */
  static void postConfigFolders( V2CQuickImageSaveSP dialog )
  {
    {
      ArrayList list = dialog.getResult();
      alRootEntries = list;

      V2CProperty property = V2CApp.getUserProperty();

      if (list.size() == 0) {
        property.remove(sFoldersKey);
        ltConfigTime = System.currentTimeMillis();
      }
      else {
        ArrayList result = new ArrayList();
        saveEntries(0, list, result);

        property.putPackedValueArray(sFoldersKey, (V2CPackedPropValue[])result.toArray(new V2CPackedPropValue[result.size()]));

        ltConfigTime = System.currentTimeMillis(); // 今
      }
    }
  }

  /**
   * Flattens the tree depth-first: each folder record is followed by its children, and any record
   * below the root gets a 'D' depth. For example, folder A holding entry B yields [A(L,f,M),
   * B(L,F,M,D=1)].
   */
  static void saveEntries( int depth, ArrayList alEntries, ArrayList alResult )
  {
    for (int i = 0; i < alEntries.size(); ++i) {
      V2CPackedPropValue propvalue = new V2CPackedPropValue();

      // The record is appended before its type is checked, so a folder comes before its children;
      // an unknown entry's record is taken back off the end.
      alResult.add(propvalue);

      Object entry = alEntries.get(i);

      if ((entry instanceof V2CSubMenuFolder)) {
        V2CSubMenuFolder folder = (V2CSubMenuFolder)entry;
        propvalue.setString('L', folder.sName);
        propvalue.setBoolean('f', true);
        propvalue.setChar('M', folder.cMnemonic);

        saveEntries(depth + 1, folder.alSubEntries, alResult);
      }
      else if ((entry instanceof V2CQuickImageSaveEntry)) {
        V2CQuickImageSaveEntry quickentry = (V2CQuickImageSaveEntry)entry;

        if (quickentry.isSeparator()) {
          propvalue.setBoolean('s', true);
        }
        else {
          propvalue.setString('L', quickentry.getName());
          // The folder is stored as a path relative to the V2C directory.
          propvalue.setString('F',
            V2CLocalFileHandler.getV2CRelativePath(quickentry.getFolder()));
          propvalue.setChar('M', quickentry.getMnemonic());
        }
      }
      else {
        // 不明なエントリは保存しない
        int lastIndex = alResult.size() - 1;
        alResult.remove(lastIndex);
        continue;
      }

      if (depth > 0)
        propvalue.setInt('D', depth);
    }
  }

  // 静的
  static ArrayList restoreFolders()
  {
    // The properties are read only once; later calls return the cache until postConfigFolders
    // replaces it.
    if (alRootEntries != null)
    {
      return alRootEntries;
    }

    ArrayList alRoot = new ArrayList();
    alRootEntries = alRoot;

    // Stack of parent lists; its size equals the depth of alChildren.
    ArrayList alStack = new ArrayList();

    {
      int oldDepth = 0;
      ArrayList alChildren = alRoot;

      V2CProperty property = V2CApp.getUserProperty();

      V2CPackedPropValue[] propvalues = property.getPackedValueArray(sFoldersKey);

      if (propvalues != null) {
        for (int i = 0; i < propvalues.length; ++i) {
          V2CPackedPropValue propvalue = propvalues[i];

          V2CQuickImageSaveEntry entry = null;
          boolean bSeparator = propvalue.getBoolean('s');
          String sFolder = propvalue.getString('L');

          // A record with neither a separator flag nor a label is skipped.
          if (!bSeparator && (sFolder == null)) {
            // アイテムとして保持すべきものがないエントリは無視する
          }
          else {
            char mnemonic = V2CSwingUtil.restrictMnemonic(propvalue.getChar('M'));
            int newDepth = propvalue.getInt('D');

            // A record deeper than the current depth is ignored, because only a folder record
            // opens a deeper level.
            if (newDepth <= oldDepth)
            {
              if (newDepth < oldDepth) {
                // 新しい深さまで戻す
                for (int d = oldDepth - 1; d >= newDepth; --d) {
                  // Pops back to the new depth. For example, oldDepth 2 and newDepth 0 remove
                  // indexes 1 and then 0, leaving alChildren as the root list.
                  alChildren = (ArrayList)alStack.remove(d);
                }
                oldDepth = alStack.size();
              }

              if (bSeparator) {
                alChildren.add(V2CQuickImageSaveEntry.createSeparator());
              }
              else if (propvalue.getBoolean('f')) {
                // A folder pushes the current list and makes its own list the target for the
                // following records.
                V2CSubMenuFolder folder = new V2CSubMenuFolder(sFolder, mnemonic);
                alChildren.add(folder);
                alStack.add(alChildren);
                oldDepth = alStack.size();
                alChildren = folder.alSubEntries;
              }
              else {
                entry = V2CQuickImageSaveEntry.createEntry(sFolder, propvalue.getString('F'), mnemonic);
                alChildren.add(entry);
              }
            }
          }
        }
      }
    }
    return alRootEntries;
  }

  public V2CQuickImageSaveMenu( String cmd ) {
    super("フォルダに直接保存");
    sCmd = cmd;
  }

  public void updateUI()
  {
    super.updateUI();

    ltCreationTime = 0L; // 作り直し

    JPopupMenu mi = getPopupMenu();
    PopupMenuListener[] listeners;
    // Checking for this listener first prevents duplicate registration when the look and feel
    // changes again; resetting ltCreationTime marks the items for rebuilding.
    if ((listeners = mi.getPopupMenuListeners()) != null) {
      for (int i = 0; i < listeners.length; ++i) {
        if (listeners[i] == this)
          return;
      }
    }
    mi.addPopupMenuListener(this);
  }

  void createMenu() {
    // Loads the tree first; the items are rebuilt only when the configuration is newer than the
    // last build.
    ArrayList alEntries = restoreFolders();
    if (ltCreationTime >= ltConfigTime) {
      return;
    }
    ltCreationTime = ltConfigTime;

    removeAll();
    createMenu(this, alEntries);
  }

  /**
   * Builds items recursively. A folder label gets a " [m]" suffix when it has a mnemonic, entries
   * that are not isOK are skipped, and every item and submenu reports mouse motion here for edge
   * scrolling.
   */
  private void createMenu( JMenu jmenu, ArrayList alEntries )
  {
    for (int i = 0; i < alEntries.size(); ++i) {
      Object entry = alEntries.get(i);
      if ((entry instanceof V2CSubMenuFolder)) {
        V2CSubMenuFolder folder = (V2CSubMenuFolder)entry;
        String label = folder.sName;
        char mnemonic = folder.cMnemonic;

        if (mnemonic > 0) {
          label = label + " [" + mnemonic + "]";
        }

        JMenu menu = new JMenu(label);

        if (mnemonic > 0) {
          menu.setMnemonic(mnemonic);
        }

        createMenu(menu, folder.alSubEntries);

        menu.addMouseMotionListener(this);

        jmenu.add(menu);
      }
      else if ((entry instanceof V2CQuickImageSaveEntry)) {
        V2CQuickImageSaveEntry quickentry = (V2CQuickImageSaveEntry)entry;

        if (quickentry.isSeparator()) {
          jmenu.addSeparator();
        }
        else if (quickentry.isOK()) {
          JMenuItem menuitem = new QuickSaveMenuItem(quickentry);
          menuitem.addActionListener(this);
          menuitem.addMouseMotionListener(this);
          jmenu.add(menuitem);
        }
      }
    }

    // メニュー項目としてなにもない！
    if (jmenu.getItemCount() == 0) {
      JMenuItem mi = new JMenuItem("（なし）");
      mi.setEnabled(false);
      jmenu.add(mi);
    }
  }

  public void actionPerformed( ActionEvent evt ) {
    Object evtsrc = evt.getSource();
    if ((evtsrc instanceof QuickSaveMenuItem)) {
      File folder = ((QuickSaveMenuItem)evtsrc).fFolder;

      // Records the chosen folder as the last image save directory before saving.
      V2CLink.saveLastImageSaveDir(folder, false);
      
      // The source panel is tried first, then the invoking component; the current command is
      // passed to the thread panel and the image viewer.
      V2CPanel panel = V2CAction.getSourcePanel(evt);

      if ((panel instanceof V2CImageCacheList)) {
        ((V2CImageCacheList)panel).saveSelectedImages(folder, false, null);
      }
      else if ((panel instanceof V2CAbstractImagePanel)) {
        ((V2CAbstractImagePanel)panel).saveImage(folder, false);
      }
      else if ((panel instanceof V2CAbstractThreadPanel)) {
        ((V2CAbstractThreadPanel)panel).saveImage(sCmd, folder, false);
      }
      else {
        Component com = V2CAction.getInvoker(evt);

        if ((com instanceof V2CImageViewer)) {
          ((V2CImageViewer)com).saveImage(sCmd, folder, false);
        }
        else if ((com instanceof V2CSlideShowPanel)) {
          ((V2CSlideShowPanel)com).saveImage(folder, false);
        }
        else if ((com instanceof V2CThumbnailStrip)) {
          ((V2CThumbnailStrip)com).saveImage(folder, false);
        }
      }
    }
    else if ((evtsrc instanceof Timer)) {
      Timer timer = (Timer)evtsrc;

      // A tick from a replaced timer, or one with no window recorded, just ends scrolling.
      if (timer != tScrollTimer)
      {
        tScrollTimer = null;
      }
      else if (wPopupWindow == null)
      {
        tScrollTimer = null;
      }
      else {
        Point ptScreen = V2CSwingUtil.getMouseLocationOnScreen(null);
        Rectangle rectScreen = V2CSwingUtil.getScreenBoundsAt(ptScreen);

        Window window = wPopupWindow;
        Rectangle rectWindow = window.getBounds();
        int x = ptScreen.x;
        int y = ptScreen.y;

        // ポインタがウインドウの横幅外か、画面端から離れたらスクロールをやめる
        if ((x <= rectWindow.x) || (x >= rectWindow.x + rectWindow.width) || 
          (bOnTop ? 
          y >= rectScreen.y + 5 : 
          y <= rectScreen.y + rectScreen.height - 5)) {
          tScrollTimer = null;
          return;
        }

        if (bOnTop) {
          if (rectWindow.y >= rectScreen.y) {
            tScrollTimer = null;
            return;
          }

          // Moves 20 px per tick. For example, with the screen top at 0 and the window at -55, the
          // window goes to -35, -15 and then 0, and the next tick stops.
          rectWindow.y = Math.min(rectScreen.y, rectWindow.y + 20);
        }
        else {
          if (rectWindow.y + rectWindow.height <= rectScreen.y + rectScreen.height) {
            tScrollTimer = null;
            return;
          }

          // Moves up 20 px per tick until the window's bottom meets the screen's bottom.
          rectWindow.y = Math.max(rectScreen.y + rectScreen.height - rectWindow.height, rectWindow.y - 20);
        }

        window.setBounds(rectWindow);

        // The same one-shot timer is restarted, giving a 50 ms step loop.
        timer.start();
      }
    }
  }

  // MouseMotionListener の実装
  public void mouseDragged( MouseEvent evt)
  {
  }

  public void mouseMoved( MouseEvent evt ) {
    // Does nothing on Java before 1.5 except on Macintosh, or while a scroll is already running.
    if (((V2CApp.javaVersionLessThan(1, 5)) && (!V2CApp.isMacintosh())) || (tScrollTimer != null)) {
      return;
    }

    Window window = SwingUtilities.getWindowAncestor(evt.getComponent());
    if (window == null) {
      return;
    }
    wPopupWindow = window;

    Point ptScreen = evt.getPoint();
    Rectangle rectScreen = V2CSwingUtil.getScreenBoundsAt(ptScreen);
    ptScreen = V2CSwingUtil.getMouseLocationOnScreen(evt);

    // The edge band is the 5 px at the top or bottom of the screen; the pointer anywhere else does
    // nothing.
    boolean bOnTopWork = ptScreen.y < rectScreen.y + 5;
    if (bOnTopWork) {
      // TOP!
    }
    else if (ptScreen.y > rectScreen.y + rectScreen.height - 5)
    {
      bOnTopWork = false;
    }
    else {
      return;
    }

    bOnTop = bOnTopWork;

    Rectangle rectWindow = window.getBounds();

    // Scrolling starts only when the window actually extends past that edge.
    if (bOnTop) {
      if (rectWindow.y >= rectScreen.y) {
        return;
      }
    }
    else if (rectWindow.y + rectWindow.height <= rectScreen.y + rectScreen.height) {
      return;
    }

    // A one-shot timer; actionPerformed restarts it for each step.
    tScrollTimer = new Timer(50, this);
    tScrollTimer.setRepeats(false);
    tScrollTimer.start();
  }

  // PopupMenuListener の実装
  public void popupMenuWillBecomeVisible( PopupMenuEvent evt ) {
    // Rebuilds the items, if the configuration changed, just before they are shown.
    createMenu();
  }

  public void popupMenuWillBecomeInvisible( PopupMenuEvent evt )
  {
  }

  public void popupMenuCanceled( PopupMenuEvent evt)
  {
  }

  // 静的
  static class QuickSaveMenuItem extends JMenuItem
  {
    /**
     * Destination folder taken from the entry when the item is built.
     */
    File fFolder;

    QuickSaveMenuItem( V2CQuickImageSaveEntry folder )
    {
      super(folder.toString());

      fFolder = folder.getFolder();

      char mnemonic = folder.getMnemonic();

      if (mnemonic > 0) {
        setMnemonic(mnemonic);
      }
    }
  }
}
