/*
 * Provides an abstract history combo box whose subclasses supply the tabbed pane it acts on, and
 * sets up its popup menu handling, fixed-width sizing and dragging of the current panel. On Java
 * 1.6 and later a popup listener keeps bPopupVisible in step with the list, so getSelectedIndex
 * reports -1 while the list is open. A fixed width above zero is saved in the user properties and
 * overrides the maximum, preferred and minimum widths. A drag that starts on the combo box carries
 * the tabbed pane's selected panel. The nested renderer keeps its font and measuring context in
 * static fields shared by every history.
 */
package org.welrazo.v2c;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JPopupMenu;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/********** 画面履歴コンボボックス（基底クラス） **********/
public abstract class V2CHistory extends JComboBox {

  /**
   * Shared by all histories: the most recent renderer seen in updateUI that is not a
   * HistoryRenderer.
   */
  static ListCellRenderer lcDefaultRenderer;

  static final DataFlavor dfObjectFlavor;
  static final DataFlavor[] dflFlavors;
  static {// 参照用の単なるDataFlavor（setDataは行わない）
    // If the class lookup fails, f stays null, so both the flavor and the single slot of
    // dflFlavors are null.
    DataFlavor f = null;
    try {
      f = new DataFlavor("application/x-java-jvm-local-objectref; class="+V2CPanel.class.getName());
    }
    catch (ClassNotFoundException ex) {}
    dfObjectFlavor = f;
    dflFlavors = new DataFlavor[] { f };
  }

  String sID;
  int nFixedWidth;
  V2CPopupListener vPopupListener;
  boolean bPopupVisible;
  boolean bActionEnabled = true;
  boolean bCleared;
  V2CPanel vDraggedPanel;
  V2CPanel vTargetPanel;

  V2CCoveredComboBox vCoveredComboBox;

  /**
   * Returns the component the caller should add to its container. Under Motif or SkinLF with
   * button listening on, that is a covering wrapper linked back through vCoveredComboBox;
   * otherwise it is the history itself. The history must already be constructed, since its
   * vPopupListener is passed on.
   */
  static Component createHistory(V2CHistory h) {
    if (V2CSwingUtil.bListenToComboBoxButton) {
      String sLookAndFeel = UIManager.getLookAndFeel().getID();
      if (sLookAndFeel.equals("Motif") || sLookAndFeel.equals("SkinLF")) {
        V2CCoveredComboBox v = new V2CCoveredComboBox(h,h.vPopupListener);
        h.vCoveredComboBox = v;
        return v;
      }
    }
    return h;
  }

  public V2CHistory(Vector vDataVector, String sID) {
    super(vDataVector);
    this.sID = sID;
    setLightWeightPopupEnabled(false);
    // Before 1.6 the listener is not added, so bPopupVisible stays false and getSelectedIndex is
    // never forced to -1.
    if (V2CApp.javaVersionEqualOrGreaterThan(1,6))
        addPopupMenuListener(new PopupMenuListener() {
                               public void popupMenuWillBecomeVisible(PopupMenuEvent event) {
                                 bPopupVisible = true;
                               }
                               public void popupMenuWillBecomeInvisible(PopupMenuEvent event) {
                                 bPopupVisible = false;
                               }
                               public void popupMenuCanceled(PopupMenuEvent event) {
                               }
                             });
    if (V2CSwingUtil.bListenToComboBoxButton) {
      vPopupListener = new V2CPopupListener(sID,this);
      V2CSwingUtil.listenToComboBoxButton(this,vPopupListener);
    }
    else
      setHistPopupMenu();
    DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(this,DnDConstants.ACTION_COPY,new DnDListener());
  }

  void setHistPopupMenu() {
    // With button listening the popup is handled by vPopupListener, and without an ID there is no
    // menu to look up.
    if (V2CSwingUtil.bListenToComboBoxButton || sID == null) return;
    JPopupMenu v = V2CMain.getPopupMenu(sID);
    if (v != null)
      V2CJ2SE5Util.setComponentPopupMenu(this,v);
  }

  public void doLayout() {
    super.doLayout();
    if (vCoveredComboBox != null)
      vCoveredComboBox.layoutComboBoxDone();
  }

  public int getSelectedIndex() {
    // Reports no selection while the list is open; getRealSelectedIndex bypasses this.
    return bPopupVisible? -1: super.getSelectedIndex();
  }

  public int getRealSelectedIndex() {
    return super.getSelectedIndex();
  }

  /**
   * Shows the warning only until it is once accepted for this instance; after OK every call
   * returns true at once, while Cancel returns false and the next call asks again.
   */
  boolean askClearHistory(String sMessage) {
    if (!bCleared) {
      if (V2CSwingUtil.showOKCancelWarningDialog(sMessage+"の履歴を全て消去します\n（一旦OKするとV2Cの終了までこのダイアログは表示されません。）")) //以後無条件に消去  
        bCleared = true;
      else
        return false;
    }
    return true;
  }

  int getFixedWidth() {
    // Positive means fixed; otherwise the current width comes back negated, so an unfixed box 180
    // pixels wide returns -180.
    return nFixedWidth > 0? nFixedWidth: -getWidth();
  }

  /**
   * A value of zero or less removes the saved key and clears the fixed width; an unchanged value
   * returns before the properties are touched. After a change the enclosing toolbar, if any, is
   * revalidated so the new size takes effect.
   */
  void setComponentSize(String sConfKey, int nW) {
    V2CProperty vConf = V2CMain.getUserProperty();

    if (nW == nFixedWidth)
      return;
    nFixedWidth = nW;
    if (nW > 0)
      vConf.putInt(sConfKey,nW);
    else
      vConf.remove(sConfKey);
    invalidate();
    V2CToolBar v = (V2CToolBar)(SwingUtilities.getAncestorOfClass(V2CToolBar.class,this));
    if (v != null) {
      v.revalidate();
      v.repaint();
    }
  }

  private static final Dimension dMax = new Dimension(Integer.MAX_VALUE,Integer.MAX_VALUE);
  public Dimension getMaximumSize() {
    return nFixedWidth > 0? new Dimension(nFixedWidth,Integer.MAX_VALUE): dMax;
  }

  public Dimension getPreferredSize() {
    Dimension d = super.getPreferredSize();
    return nFixedWidth > 0? new Dimension(nFixedWidth,d.height): d;
  }

  public Dimension getMinimumSize() {
    Dimension d = super.getMinimumSize();
    return nFixedWidth > 0? new Dimension(nFixedWidth,d.height): d;
  }

  /**
   * Clears the shared font caches so the next render resolves the font again.
   */
  static void clearRendererFont() {
    HistoryRenderer.vFont = null;
    HistoryRenderer.fFont = null;
  }

  public void updateUI() {
    super.updateUI();
    // Remembers the look and feel's own renderer, then reattaches the popup handling for the new
    // UI.
    ListCellRenderer l = getRenderer();
    if (!(l instanceof HistoryRenderer))
      lcDefaultRenderer = l;
    if (V2CSwingUtil.bListenToComboBoxButton)
      V2CSwingUtil.listenToComboBoxButton(this,vPopupListener);
    else
      setHistPopupMenu();
  }

  void performHistoryAction(String sAction) {
    if (sAction == null) return;
    // Only "ClearAndRemove" is handled; other actions are ignored.
    if (sAction.equals("ClearAndRemove"))
      clearHistoryAndRemoveTab();
  }

  void clearHistoryAndRemoveTab() {
    Object first = getItemCount() > 0? getItemAt(0): null;
    V2CTabbedPane v = getTabbedPane();

    V2CPanel vPanel = v.getSelectedPanel();
    if (vPanel != null) {
      v.removePanel(vPanel);
      // The panel is still selected, so it was not removed, and the history is left untouched.
      if (v.getSelectedPanel() == vPanel)
        return;
    }
    if (first != null) {
      // The flag is false only while removeItem runs.
      bActionEnabled = false;
      removeItem(first);
      bActionEnabled = true;
    }
  }

  abstract V2CTabbedPane getTabbedPane();

  private class DnDListener implements DragGestureListener,DragSourceListener {
    V2CPanel vDraggedPanel;

    public void dragGestureRecognized(DragGestureEvent ev) {
      V2CPanel vPanel = getTabbedPane().getSelectedPanel(),
        vThis = vDraggedPanel = vPanel;
      if (vThis == null) return;
      Point pOrigin = ev.getDragOrigin(),
        pMouse = V2CSwingUtil.getMouseLocation(ev.getComponent());
      // Starts only when the pointer has moved upward; with the origin at y=10, a mouse at y=4
      // proceeds and one at y=12 returns.
      if (pMouse == null || pMouse.y >= pOrigin.y) return;
      V2CPanelTransferable tr = new V2CPanelTransferable(vThis);
      Cursor cNoDrop;
      // Any action other than copy or move returns without starting a drag.
      switch (ev.getDragAction()) {
        case DnDConstants.ACTION_COPY:
          cNoDrop = DragSource.DefaultMoveNoDrop;
          break;
        case DnDConstants.ACTION_MOVE:
          cNoDrop = DragSource.DefaultCopyNoDrop;
          break;
        default:
          return;
      }
      hidePopup();
      ev.getDragSource().startDrag(ev,cNoDrop,tr,this);
    }

    void checkDrag(DragSourceDragEvent ev) {
      DragSourceContext ctx = ev.getDragSourceContext();
      // True when the drop target accepts any action.
      boolean bCopy = ev.getDropAction() != DnDConstants.ACTION_NONE;
      Cursor c = null;
      switch (ev.getUserAction()) {
        case DnDConstants.ACTION_COPY:
          c = bCopy? DragSource.DefaultCopyDrop: DragSource.DefaultCopyNoDrop;
          break;
        case DnDConstants.ACTION_MOVE:
          c = bCopy? DragSource.DefaultMoveDrop: DragSource.DefaultMoveNoDrop;
          break;
        case DnDConstants.ACTION_LINK:
          c = DragSource.DefaultLinkNoDrop;
          break;
      }
      // For a user action other than copy, move or link, c stays null, which lets the drag source
      // pick its default cursor.
      ctx.setCursor(c);
    }
    public void dragEnter(DragSourceDragEvent ev) {
      checkDrag(ev);
    }
    public void dragOver(DragSourceDragEvent ev) {
      checkDrag(ev);
    }
    public void dragExit(DragSourceEvent ev) {
      ev.getDragSourceContext().setCursor(DragSource.DefaultMoveNoDrop);
    }
    public void dropActionChanged(DragSourceDragEvent ev) {
      checkDrag(ev);
    }
    public void dragDropEnd(DragSourceDropEvent ev) {
      vDraggedPanel = null;
    }
  }

  /********** 履歴リストセル描画 **********/
  static class HistoryRenderer extends DefaultListCellRenderer {

    final static StringBuffer sbTextBuffer = new StringBuffer();
    final static Insets insInsets = new Insets(0,0,0,0);
    static V2CFont vFont;
    static Font fFont;
    final static boolean bCalcLayout = V2CApp.isMacintosh();
    static FontRenderContext vFontRenderContext;
    final static boolean bSetFont = V2CApp.isNimbus();

    /**
     * Returns true only when fFont was empty and has just been filled: from the look and feel's
     * ComboBox.font under Nimbus, else from this renderer's font.
     */
    boolean checkRendererFont() {
      if (fFont != null)
        return false;
      Font f = null;
      if (bSetFont) {
        Object o = UIManager.getDefaults().get("ComboBox.font");
        if (o instanceof Font)
          f = (Font)o;
      }
      if (f == null)
        f = getFont();
      fFont = f;
      return true;
    }

    /**
     * Outside macOS the default size is used. On macOS the text is measured with a cached
     * temporary font. Width is the side insets plus the text width, plus the icon width and gap;
     * height is the larger of the text and icon heights plus the top and bottom insets. With
     * insets of 2, text 100 wide, a 16-pixel icon and a gap of 4, the width is 4+100+20=124.
     */
    public Dimension getPreferredSize() {
      if (!bCalcLayout) return super.getPreferredSize();

      if (vFont == null) {
        vFont = new V2CTempFont("TempHistory",getFont());
        vFont.createWidthCache();
      }
      Insets ins = getInsets(insInsets);
      String sText = getText();
      int w = ins.left+ins.right, h;
      if (sText != null && sText.length() > 0) {
        FontRenderContext frc = vFontRenderContext;
        if (frc == null) {
          // Without a Graphics a plain context is used for this call only and is not cached, so a
          // later call can still pick up the real one.
          Graphics2D g = (Graphics2D)getGraphics();
          if (g != null) {
            frc = g.getFontRenderContext();
            vFontRenderContext = frc;
          }
          else
            frc = new FontRenderContext(null,false,false);
        }
        Rectangle2D r = vFont.getStringBounds(sText,0,sText.length(),frc);
        w += r.getWidth();
        h = (int)r.getHeight();
      }
      else
        h = getFontMetrics(vFont.getAwtFont()).getHeight();
      Icon i = getIcon();
      if (i != null){
        w += i.getIconWidth()+getIconTextGap();
        h = Math.max(h,i.getIconHeight());
      }
      h += ins.top+ins.bottom;
      return new Dimension(w,h);
    }

  }//end class HistoryRenderer  

}
