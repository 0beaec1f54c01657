/*
 * A tabbed pane that can shorten tab titles once the tab count passes a limit, give tabs a fixed
 * width and mark a drop target while a tab is dragged. The constructor and reconfigure turn a tab
 * mode into flags: 1 limits title length, 2 fixes the width. Fixed width comes either from
 * V2CCustomTabbedPaneUI when tabs are flat, or from FixedWidthLabel tab components otherwise.
 * Every title passes through checkPanelTitle, and after each title change manageTooltip decides
 * whether the full title is kept as a tooltip. reconfigure compares new settings with the stored
 * fields and only retitles or rebuilds the UI when something differs.
 */
package org.welrazo.v2c;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.TabbedPaneUI;

public class V2CCustomTabbedPane extends JTabbedPane { 

  /**
   * Fallback text used in tooltips when a tab has no panel or the panel has no title.
   */
  private final static String UNKNOWN_TITLE = "名称未設定";
  int nTabPosition;
  boolean bFlatTab, bLimitTitleChars, bTruncateTitle;
  int nMaxFullLengthTab, nMaxTitleLength, nFixedTabWidth, nMaxFixedTabWidth;
  // Tab height for the flat UI; 0 or less keeps the height from the font.
  int nFixedTabHeight;
  // The column whose marks are painted over the tabs.
  final V2CSingleTabbedPane vOwner;
  // Tab marked as the drop target while a tab is dragged, -1 for none.
  int nDragTargetIndex = -1;

  boolean bFixTabWidth;

  boolean bUseTabComponent;

  /**
   * Label used as the tab component in fixed-width mode; it holds the title and icon that the tab
   * itself then leaves empty.
   */
  private static class FixedWidthLabel extends JLabel {
    private final V2CCustomTabbedPane owner;

    FixedWidthLabel(V2CCustomTabbedPane owner, String s, Icon icon, int a) {
      super(s, icon, a);
      this.owner = owner;
      setFont(owner.getFont());
      setHorizontalAlignment(SwingConstants.LEFT);
    }

    /**
     * Reads the owner's flag on every call, so labels left over after the mode is switched off
     * report their natural width again.
     */
    public Dimension getPreferredSize() {
      Dimension dim = super.getPreferredSize();
      if (owner.bUseTabComponent)
        dim.width = owner.nFixedTabWidth;
      return dim;
    }
  }

  public V2CCustomTabbedPane(V2CSingleTabbedPane vOwner,
      int nTabPosition,
      boolean bFlatTab,
      int nFixedTabHeight,
      int nTabMode, 
      int nMaxFullLengthTab,
      int nMaxTitleLength,
      int nFixedTabWidth,
      int nMaxFixedTabWidth) {

    this.vOwner = vOwner;
    this.nFixedTabHeight = nFixedTabHeight;
    setTabPosition(nTabPosition);

    // The same derivation as reconfigure: when tab components are wanted but
    // V2CApp.javaVersionEqualOrGreaterThan(1, 6) is false, the pane falls back to the flat UI for
    // fixed widths.
    boolean bLimitTitleChars = nTabMode == 1;
    boolean bFixTabWidth = nTabMode == 2;
    boolean bUseTabComponent = (!bFlatTab && bFixTabWidth);
    if (bUseTabComponent && !V2CApp.javaVersionEqualOrGreaterThan(1, 6)) {
      bUseTabComponent = false;
      bFlatTab = true;
    }

    this.bFlatTab = bFlatTab;
    this.bLimitTitleChars = bLimitTitleChars;
    this.nMaxFullLengthTab = nMaxFullLengthTab;
    this.nMaxTitleLength = nMaxTitleLength;
    this.bFixTabWidth = bFixTabWidth;
    this.nFixedTabWidth = nFixedTabWidth;
    this.nMaxFixedTabWidth = nMaxFixedTabWidth;
    this.bUseTabComponent = bUseTabComponent;

    // The superclass constructor already ran updateUI while bFlatTab was still false, so the
    // custom UI is only installed here, after the width fields are set.
    if (bFlatTab) {
      updateUI();
    }

  }

  private void setTabPosition(int pos) {
    // The field starts at 0 and a new JTabbedPane is already at TOP, so an early return for 0
    // still leaves the right placement; codes other than 1 to 3 also map to TOP.
    if (pos == nTabPosition)
      return;
    nTabPosition = pos;

    int tabPlacement;
    switch (pos) {
      case 1:
        tabPlacement = JTabbedPane.LEFT;
        break;
      case 2:
        tabPlacement = JTabbedPane.BOTTOM;
        break;
      case 3:
        tabPlacement = JTabbedPane.RIGHT;
        break;
      default:
        tabPlacement = JTabbedPane.TOP;
      break;
    }
    setTabPlacement(tabPlacement);
  }

  void reconfigure(int nTabPosition,
      boolean bFlatTab,
      int nFixedTabHeight,
      int nTabMode, 
      int nMaxFullLengthTab,
      int nMaxTitleLength,
      int nFixedTabWidth,
      int nMaxFixedTabWidth) {

    boolean flatTabChanged = false;
    boolean tabTitleChanged = false;

    boolean bLimitTitleChars = nTabMode == 1;
    boolean bFixTabWidth = nTabMode == 2;
    boolean bUseTabComponent = (!bFlatTab && bFixTabWidth);
    if (bUseTabComponent && !V2CApp.javaVersionEqualOrGreaterThan(1, 6)) {
      bUseTabComponent = false;
      bFlatTab = true;
    }

    setTabPosition(nTabPosition);

    // bUseTabComponent is stored before the loops, so the later resetTabTitles writes text into
    // the new labels, which are created with a null title.
    if (bUseTabComponent != this.bUseTabComponent) {
      this.bUseTabComponent = bUseTabComponent;
      tabTitleChanged = true;
      int nTabCount = getTabCount();
      if (bUseTabComponent) {
        for (int i = 0; i < nTabCount; i++) {
          V2CJSE6Util.setTabComponentAt(this, i, createTabComponent(null, getIconAt(i)));
        }
      } else {
        for (int i = 0; i < nTabCount; i++) {
          V2CJSE6Util.setTabComponentAt(this, i, null);
        }
      }
    }

    if (bFlatTab != this.bFlatTab) {
      this.bFlatTab = bFlatTab;
      flatTabChanged = true;
    }
    if (nFixedTabHeight != this.nFixedTabHeight) {
      this.nFixedTabHeight = nFixedTabHeight;
      flatTabChanged = true;
    }
    this.nMaxFullLengthTab = nMaxFullLengthTab;
    this.nMaxTitleLength = nMaxTitleLength;

    // Runs when the new or the old mode limits titles; truncation is recomputed from the current
    // tab count, e.g. 9 tabs with nMaxFullLengthTab 8 turns it on.
    if (bLimitTitleChars || this.bLimitTitleChars)
    {
      this.bLimitTitleChars = bLimitTitleChars;
      if (bLimitTitleChars) {
        bTruncateTitle = getTabCount() > nMaxFullLengthTab;
      } else {
        bTruncateTitle = false;
      }
      tabTitleChanged = true;
    }

    if (bFixTabWidth != this.bFixTabWidth) {
      this.bFixTabWidth = bFixTabWidth;
      flatTabChanged = true;
    }
    // Width values are only taken while widths are fixed; otherwise the stored ones are kept
    // unchanged.
    if (bFixTabWidth &&
        (nFixedTabWidth != this.nFixedTabWidth ||
         nMaxFixedTabWidth != this.nMaxFixedTabWidth)) {
      this.nFixedTabWidth = nFixedTabWidth;
      this.nMaxFixedTabWidth = nMaxFixedTabWidth;
      flatTabChanged = true;
    }

    if (tabTitleChanged) {
      resetTabTitles();
      resetTooltips();
    }

    // The custom UI copies the width settings when built, so any change to them, flatness or
    // height needs a fresh UI.
    if (flatTabChanged)
      updateUI();

  }


  int getFixedTabHeight() {
    return nFixedTabHeight;
  }

  /**
   * Repaints only when the index changes, so repeated drag events over the same tab cost nothing.
   */
  void setDragTargetIndex(int nIndex) {
    if (nIndex == nDragTargetIndex)
      return;
    nDragTargetIndex = nIndex;
    repaint();
  }

  /**
   * The column's marks go over the tabs, then the drop target: an outline round the target tab,
   * or a bar after the last tab when the index is past it.
   */
  public void paint(Graphics g) {
    super.paint(g);
    if (vOwner != null)
      vOwner.paintAttributes(g);
    int n = nDragTargetIndex;
    int nTabCount = getTabCount();
    if (n < 0 || nTabCount == 0)
      return;
    Rectangle r = getBoundsAt(Math.min(n, nTabCount - 1));
    if (r == null)
      return;
    g.setColor(getForeground());
    if (n < nTabCount)
      g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
    else if (getTabPlacement() == JTabbedPane.LEFT || getTabPlacement() == JTabbedPane.RIGHT)
      g.fillRect(r.x, r.y + r.height - 1, r.width, 2);
    else
      g.fillRect(r.x + r.width - 1, r.y, 2, r.height);
  }

  /**
   * Each listener that is not a V2CTabbedPane gets its own event, posted later on the event queue
   * with this pane as the source.
   */
  void sendChangeEventToOthers() {
    ChangeListener[] lsnrs = getChangeListeners();
    for (int i = 0; i < lsnrs.length; i++) {
      final ChangeListener cl = lsnrs[i];
      if (cl instanceof V2CTabbedPane)
        continue;
      EventQueue.invokeLater(new Runnable() {
        public void run() {
          cl.stateChanged(new ChangeEvent(V2CCustomTabbedPane.this));
        }
      });
    }
  }

  /**
   * Example: with nMaxTitleLength 10, a 14-character title becomes its first 9 characters plus an
   * ellipsis, 10 in all.
   */
  String checkPanelTitle(String title) {
    if (bTruncateTitle && title.length() > nMaxTitleLength) {
      title = title.substring(0, nMaxTitleLength - 1) + '\u2026'; // '...'
    }
    return title;
  } 

  /**
   * タブの Tooltip を管理する。
   */
  void manageTooltip(int nIndex, boolean bForce) {
    // Unless forced, tooltips are only touched while titles are truncated or widths fixed. The
    // full title is kept only when it would be shortened or the width is fixed; otherwise the
    // tooltip is cleared.
    if (bForce || (bLimitTitleChars && bTruncateTitle) || bFixTabWidth) {
      String s = null;
      V2CPanel p = getPanelAt(nIndex);
      if (p != null)
        s = p.getTitleString();
      if (s == null)
        s = V2CCustomTabbedPane.UNKNOWN_TITLE;
      if ((bTruncateTitle && s.length() > nMaxTitleLength) || bFixTabWidth)
        ; // OK
      else
        s = null;
      setToolTipTextAt(nIndex, s);
    }
  }

  /**
   * TabIndex のインデックス位置にあるコンポーネントが V2CPanel だったら返す。
   */
  V2CPanel getPanelAt(int nIndex) {
    Component comp = getComponentAt(nIndex);
    if (!(comp instanceof V2CPanel)) {
      if (comp instanceof JScrollPane) {
        comp = ((JScrollPane) comp).getViewport().getView();
        if (!(comp instanceof V2CPanel))
          comp = null;
      } else
        comp = null;
    }
    return (V2CPanel) comp;
  }

  /**
   * タブ数に nDiff を加えた数に応じてタイトルの省略を切り替える。
   */
  void checkTabCount(int nDiff) {
    // Example: with nMaxFullLengthTab 8 and 8 tabs, addTab passes 1, the count becomes 9 and the
    // existing tabs are shortened before the new one is added.
    if (!bLimitTitleChars)
      return;
    int nTabCount = getTabCount() + nDiff;
    boolean bResetTab = false;
    if (bTruncateTitle) {
      if (nTabCount <= nMaxFullLengthTab) {
        bTruncateTitle = false;
        bResetTab = true;
      }
    } else { // !bTruncateTitle
      if (nTabCount > nMaxFullLengthTab) {
        bTruncateTitle = true;
        bResetTab = true;
      }
    }
    if (bResetTab) {
      resetTabTitles();
    }
  }

  /**
   * Tabs whose component is not a V2CPanel keep their title. The others go through setTitleAt
   * here, which shortens the title and refreshes the tooltip.
   */
  void resetTabTitles() {
    int count = getTabCount();
    for (int i = 0; i < count; i++) {
      V2CPanel p = getPanelAt(i);
      if (p != null) {
        setTitleAt(i, V2CSingleTabbedPane.getPanelTitle(p));
      }
    }
  }

  void resetTooltips() {
    int count = getTabCount();
    if (count > 0) {
      for (int i = 0; i < count; i++) {
        manageTooltip(i, true);
      }
    }
  }

  ///////////////////////////////////////////////////////

  public void insertTab(String title, Icon icon, Component c,
      String tip, int index) {
    // In tab-component mode the pane's own title stays null and the label carries the shortened
    // text.
    title = checkPanelTitle(title);
    if (bUseTabComponent) {
      super.insertTab(null, icon, c, tip, index);
      V2CJSE6Util.setTabComponentAt(this, index, createTabComponent(title, icon));
    } else {
      super.insertTab(title, icon, c, tip, index);
    }
    manageTooltip(index, false);
    TabbedPaneUI ui = getUI();
    // Tells the custom UI that the tabs changed so it checks tab visibility again.
    if (ui instanceof V2CCustomTabbedPaneUI)
      ((V2CCustomTabbedPaneUI) ui).resetTabVisibilityChecked();
  }

  public void addTab(String title, Icon icon, Component c, String tip) {
    // Counts the tab being added, so truncation is decided before its title is checked.
    checkTabCount(1);
    title = checkPanelTitle(title);
    if (bUseTabComponent) {
      super.addTab(null, icon, c, tip);
      V2CJSE6Util.setTabComponentAt(this, getTabCount() - 1, createTabComponent(title, icon));
    } else {
      super.addTab(title, icon, c, tip);
    }
    manageTooltip(getTabCount() - 1, false);
    TabbedPaneUI ui = getUI();
    if (ui instanceof V2CCustomTabbedPaneUI)
      ((V2CCustomTabbedPaneUI) ui).resetTabVisibilityChecked();
  }

  public void addTab(String title, Icon icon, Component c) {
    addTab(title, icon, c, null);
  }

  public void addTab(String title, Component c) {
    addTab(title, null, c, null);
  }

  public void remove(Component c) {
    int n = getTabCount();
    // checkTabCount runs only when a tab was really removed; by then the count is already lowered,
    // so no difference is passed.
    super.remove(c);
    if (getTabCount() < n)
      checkTabCount(0);
  }

  public void remove(int index) {
    int n = getTabCount();
    super.remove(index);
    if (getTabCount() < n)
      checkTabCount(0);
  }

  public void setIconAt(int index, Icon icon) {
    super.setIconAt(index, icon);
    // The label keeps its own copy of the icon and must be updated as well.
    if (bUseTabComponent) {
      Component c = V2CJSE6Util.getTabComponentAt(this, index);
      if (c instanceof JLabel) {
        ((JLabel) c).setIcon(icon);
      }
    }
  }

  /**
   * Returns the untruncated panel title, unlike getTitleAt, which gives the shortened text or null
   * in tab-component mode.
   */
  String getRealTitleAt(int index) {
    V2CPanel v2cp = getPanelAt(index);
    return v2cp != null ? v2cp.getTitleString() : null;
  }

  public void setTitleAt(int index, String title) {
    title = checkPanelTitle(title);
    if (bUseTabComponent) {
      Component c = V2CJSE6Util.getTabComponentAt(this, index);
      if (c instanceof JLabel) {
        ((JLabel) c).setText(title);
      }
    } else {
      super.setTitleAt(index, title);
    }
    manageTooltip(index, true);
  }

  Component createTabComponent(String title, Icon icon) {
    return new FixedWidthLabel(this, title, icon, SwingConstants.RIGHT);
  }

  /**
   * Labels copy the pane's font when they are created, so a later change has to be pushed to each
   * of them.
   */
  public void setFont(Font font) {
    super.setFont(font);
    if (bUseTabComponent) {
      int nTabCount = getTabCount();
      for (int i = 0; i < nTabCount; i++) {
        Component c = V2CJSE6Util.getTabComponentAt(this, i);
        if (c instanceof FixedWidthLabel) {
          ((FixedWidthLabel) c).setFont(font);
        }
      }
    }
  }

  public void setTabLayoutPolicy(int nLayoutPolicy) {
    super.setTabLayoutPolicy(nLayoutPolicy);

    TabbedPaneUI baseUI = getUI();
    if (baseUI instanceof V2CCustomTabbedPaneUI)
      ((V2CCustomTabbedPaneUI) baseUI).tabLayoutPolicyChanged(nLayoutPolicy);
  }

  public void doLayout() {
    TabbedPaneUI baseUI = getUI();
    V2CCustomTabbedPaneUI ui = null;
    if (baseUI instanceof V2CCustomTabbedPaneUI)
      ui = (V2CCustomTabbedPaneUI) baseUI;

    boolean bScrollTab =
      getTabLayoutPolicy() ==
      JTabbedPane.SCROLL_TAB_LAYOUT;

    // Tab widths are computed before the superclass lays out the tabs; the last argument is true
    // when tabs wrap instead of scrolling.
    if (ui != null)
      ui.calculateTabWidth(getTabPlacement(), getTabCount(), !bScrollTab);

    super.doLayout();

    // Scroll buttons are resized after layout, once the tab area is placed.
    if (bScrollTab && ui != null)
      ui.adjustScrollTabButtonSize(getTabPlacement());
  }

  public void updateUI() {
    TabbedPaneUI ui = null;
    // Only flat tabs use the custom UI, built from the current width settings; otherwise the look
    // and feel's default UI is installed.
    if (bFlatTab) {
      ui = new V2CCustomTabbedPaneUI(bFixTabWidth, nFixedTabWidth, nMaxFixedTabWidth);
    }
    if (ui != null)
      setUI(ui);
    else
      super.updateUI();
  }
}
