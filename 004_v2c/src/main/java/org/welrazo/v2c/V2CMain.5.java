package org.welrazo.v2c;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

public class V2CMain extends JFrame
 implements ClipboardOwner, Runnable, ComponentListener, PropertyChangeListener {

  static JMenu jmBoardTree;
  static V2CBoardTreePane vtpTreePane;
  static V2CThreadListPane vtpTablePane;
  static Object oLastAUCKey;
  static HidableMenuBar jMenuBar;
  static JMenu jmNotificationMenu;
  static JMenuItem jmiKosoEnqMenuItem;
  static JMenuItem jmiNewVersionMenuItem;
  static int iNewVerState;

  private static class NotificationMenu extends JMenu {
    ImageIcon icNotification;
    NotificationMenu(boolean kosoEnq) {
      setNotificationIcon(kosoEnq);
    }
    void setNotificationIcon(boolean kosoEnq) {
      ImageIcon ici=V2CMain.getNotificationIcon(kosoEnq);
      // Compared by identity. Revalidation is needed because the preferred width depends on the
      // icon.
      if (ici!=icNotification) {
        icNotification=ici;
        revalidate();
        repaint();
      }
    }
    @Override
    public Dimension getMinimumSize() {
      // The minimum equals the preferred size, so layout never narrows the menu below the icon
      // plus 8 pixels of padding.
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

  /**
   * Walks submenus recursively and collects the actions of leaf items. The set holds an action
   * only once, even when several items share it.
   */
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

  static void addBoardTreeSeparator(boolean auc) {
    // A null pane adds a separator instead of an item.
    registerBoardTree(null,null,null,null);
    V2CLauncher.separatorAdded(auc);
  }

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
   * Does nothing until jmBoardTree exists. Keys use the same "B:", "F:" and "R:RSS" forms that
   * saveTreePaneTabs writes.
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

  static void updateNotificationMenu() {
    // Menu changes always run on the event dispatch thread.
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

  static void addKosoEnqNotification() {
    // Only adds the survey notice. An existing one is left in place, because passing true would
    // remove it.
    if (jmiKosoEnqMenuItem == null) {
      showNotificationMenu(true);
    }
  }

  private static ImageIcon getNotificationIcon(boolean kosoEnq) {
    return V2CSwingUtil.getSystemIcon(kosoEnq ? "kosoenq" : "newverdy");
  }

  static void showNotificationMenu(boolean addKosoEnq) {
    // Reset before anything else, so the state stays -1 unless a new-version item is present at
    // the end. The old value lets the menu bar be forced visible only on the switch from -1 to 1.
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
          if (jmiKosoEnqMenuItem == null) {
            V2C2chBBS.playKosoEnqNotifySound();

            JMenuItem jmi=new JMenuItem("コッソリアンケートを開く");
            jmi.addActionListener(new ActionListener() {
              public void actionPerformed(ActionEvent e) {
                V2CKosoEnqChecker.openEnqURL();
                V2C2chBBS.continueKosoEnqCheck();
                // The item is still set, so calling with true flips the survey state off and
                // removes the item after the survey has been opened.
                if (jmiKosoEnqMenuItem != null) {
                  showNotificationMenu(true);
                }
              }
            });
            jmiKosoEnqMenuItem=jmi;
            // Index 0 keeps the survey item above the new-version item, which is appended at the
            // end.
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
        iNewVerState=jmiNewVersionMenuItem != null ? 1 : -1;
        // The hidden menu bar is shown only when a new-version item first appears, not on every
        // refresh and not for survey notices.
        if (!isMac &&newVerPrevState==-1 &&iNewVerState==1) {
          setShowMenuBar(true);
        }
      }
      else {
        // With nothing to announce, both items are dropped together with the whole menu, so the
        // next notification rebuilds it from scratch.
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

  static void addMovieMenuItem(V2CMovieMenuItem jmiMovieMenuItem) {
    JMenuBar jmb=jMenuBar;
    JMenu jms=null;

    for (int i=jmb.getMenuCount()-1;i>=0;i--) {
      JMenu jmt=jmb.getMenu(i);
      String s=jmt.getText();
      // The Window menu is found by its text prefix, in either language, searching from the right.
      if (s.startsWith("ウィンドウ")
       || s.startsWith("Window")) {

        // A separator goes in only when the menu does not already end with a movie item, so all
        // movie items share one separator.
        if ((!((jms=jmt).getMenuComponent(jms.getItemCount()-1) instanceof V2CMovieMenuItem))) {
          jmt.addSeparator();
        }

        jms.add(jmiMovieMenuItem);
        break;
      }
    }
  }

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

        // Walks up from the bottom and removes this pane's items. A movie item for another pane
        // sets last, which keeps the separator.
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

  void createToolBars() {
    // The saved toolbars are restored first, so the visibility checks below read the restored
    // state.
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

  final static HashMap hmPopupMenus=new HashMap();

  static JPopupMenu getPopupMenu(String key) {
    if (key==null) {
      return null;
    }
    Object obj=hmPopupMenus.get(key);
    // Returns null for a missing key or for an entry that is not a PMHolder.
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

  static V2CProperty v2cUserProperty;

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
      // An empty string is stored, not nothing, so restore opens no tabs instead of falling back
      // to opening every tree.
      v2cUserProperty.put("TreePane.OpenTabs","");
    }
  }

  static void restoreTreePaneTabs() {
    String s=v2cUserProperty.get("TreePane.OpenTabs");
    // A null value means nothing was ever saved. In that case every registered tree is opened and
    // the first one is selected.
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
      // A lone index with no tabs opens nothing.
      if (n < 2) return;
      int ind=0;
      try {
        // A bad index falls back to the first tab.
        ind=Integer.parseInt(lbs[0]);
      }
      catch (NumberFormatException e) {
      }

      for (int i=1;i<n;i++) {
        s=lbs[i];
        // The shortest valid key is a type letter, a colon and one character, for example "R:x".
        if (s != null && s.length() >= 3) {
          BoardTreeMenuItem.showPanel(s);
        }
      }

      vtpTreePane.setInitialSelectedIndex(ind,0);
    }
  }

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
        // Every child pane after the first is preceded by a split marker. The active one is
        // written as "Ss:", and only when there is more than one pane.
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
            // For example "B:abc" becomes "Bs:abc". restoreOpenTableTabs reads the letters between
            // the type and the colon as flags.
            sts=sts.charAt(0)+"s"+sts.substring(1);
          }
          sb.append(sts);
          sb.append(',');
        }
      }
    }
    int nk=sb.length();
    if (nk > 0) {
      // Drops the trailing comma. An empty string is stored when nothing was written.
      sb.setLength(nk-1);
    }
    v2cUserProperty.put(key,sb.toString());
  }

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
      // An entry needs a type letter before the colon. Entries without one are skipped.
      if (ix > 0) {
        Object oK=null;
        // Flags: 'l' creates the list at once, 'u' records the entry as the last AUC key, 's'
        // marks the selected tab.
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
              // An unparsable favorite number skips the entry without counting it, so ind only
              // counts tabs that were actually opened.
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
            // Unknown type letters are skipped and are not counted in ind.
            continue;
          }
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
}
