/*
 * Keeps a single shared map of named actions and the helpers those actions use to find what they
 * act on. Each nested action class is registered under the text after the last dollar sign of its
 * class name, and is later fetched by that name to be run, enabled or marked selected. When a menu
 * item or button fires, most actions look back through the event to a target: the component that
 * opened the popup menu, the panel that holds the source, or the selected panel of a tabbed pane.
 * They then call one method on that target, and do nothing if its type does not match.
 */
package org.welrazo.v2c;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.ActionMap;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * Holds only static state and methods; the nested action classes reach the shared registry and the
 * lookup helpers through it.
 */
public class V2CAction
  implements V2CInputMapConstants, V2CGestureMapConstants
{

  /**
   * Shared by every static method here and returned as is by getActionMap, so Swing components
   * that use this map see the same action objects.
   */
  static final V2CActionMap amActions = new V2CActionMap();

  /**
   * Built from amActions on the first call to getInputActionsToConfigure and then reused; the
   * first index is the events value passed in.
   */
  static V2CAbstractAction[][] alInputActions;
  /**
   * Cached the same way as alInputActions, but through getGestureActionsToConfigure.
   */
  static V2CAbstractAction[][] alGestureActions;

  /**
   * Derives the lookup key from the nested class name, so the name given to the action always
   * matches its class. For example, V2CAction$ToggleRealTime yields "ToggleRealTime". A top-level
   * class has no dollar sign, so it is reported on the console and left out of the map.
   */
  static void registerAction(V2CAbstractAction action) {
    String name = action.getClass().getName();
    int i = name.lastIndexOf("\u0024");
    if (i < 0) {
      System.out.println("Class name error: "+name);
      return;
    }
    name = name.substring(i+1);
    action.setName(name);
    amActions.put(name, action);
  }

  /**
   * Records the name with its flags in amActions for a later load, without creating an action
   * object now.
   */
  static void registerAction(String name, int type, boolean used,
        boolean needsIcon) {
    amActions.putActionsToLoad(name, type, used, needsIcon);
  }

  /**
   * An unknown name is only reported on the console, so a misspelled name fails quietly instead of
   * throwing.
   */
  static void setSelected(String name, boolean selected) {
    V2CAbstractAction action = getAction(name);
    if (action != null) { action.setSelected(selected); }
    else { System.out.println("No Action of Name: "+name); }
  }

  static void setEnabled(String name, boolean enabled) {
    V2CAbstractAction action = getAction(name);
    if (action != null) { action.setEnabled(enabled); }
    else { System.out.println("No Action of Name: "+name); }
  }

  /**
   * Calls checkIcon on every successful lookup before returning the action. A name that is not in
   * the map returns null and skips that call.
   */
  static V2CAbstractAction getAction(String name) {
    V2CAbstractAction action = (V2CAbstractAction)amActions.get(name);
    if (action != null) { action.checkIcon(); }
    return action;
  }

  static ActionMap getActionMap() {
    return amActions;
  }

  /**
   * Builds the table lazily on the first call, and every later call indexes the cached array. An
   * events value outside the array's range throws ArrayIndexOutOfBoundsException.
   */
  static V2CAbstractAction[] getInputActionsToConfigure(int events) {
    if (alInputActions == null)
      alInputActions = amActions.createInputActions();
    return alInputActions[events];
  }

  static V2CAbstractAction[] getGestureActionsToConfigure(int events) {
    if (alGestureActions == null)
      alGestureActions = amActions.createGestureActions();
    return alGestureActions[events];
  }

  /**
   * Gives the selected state of a toggle button or menu item. Any other source, such as a key
   * binding whose source is not a button, counts as false.
   */
  static boolean getButtonState(Object source) {
    if (source instanceof AbstractButton)
      return ((AbstractButton)source).isSelected();
    return false;
  }

  /**
   * Tries the invoker's known panel types in order and returns the first one's thread. It gives
   * null when the event did not come from a popup menu or when the invoker is some other
   * component.
   */
  private static V2CThreadItem getThreadItem(ActionEvent ae) {
    Component src = getInvoker(ae);
    if (src instanceof V2CFavoritePanel)
      return ((V2CFavoritePanel)src).getSelectedThread();
    if (src instanceof V2CThreadList)
      return ((V2CThreadList)src).getSelectedThread();
    if (src instanceof V2CAbstractThreadPanel)
      return ((V2CAbstractThreadPanel)src).getThreadItem();
    if (src instanceof V2CThreadPropertyPanel)
      return ((V2CThreadPropertyPanel)src).getThreadItem();
    return null;
  }

  /**
   * Picks the board from the event's panel in the ThreadList section, or else from the table
   * pane's selected panel. The history's top board is used only when no panel was found at all. If
   * a panel was found but it is not a board list, the result is null.
   */
  private static V2CBoardItem guessBoardItem(ActionEvent ae) {
    Component src = (Component)getSourcePanel(ae, "ThreadList");
    if (!(src instanceof V2CBoardList))
      src = (Component)V2CMain.getTablePane().getSelectedPanel();
    V2CBoardItem bi = null;
    if (src instanceof V2CBoardList)
      bi = (V2CBoardItem)((V2CBoardList)src).getItem();
    if (bi == null && src == null)
      bi = V2CThreadListHistory.getTopBoardItem();
    return bi;
  }

  /**
   * Follows the same order as guessBoardItem, using the ThreadView section and the display pane.
   * The thread-view history is used only when src is null.
   */
  private static V2CThreadItem guessThreadItem(ActionEvent ae) {
    Component src = (Component)getSourcePanel(ae, "ThreadView");
    if (!(src instanceof V2CAbstractThreadPanel))
      src = (Component)V2CMain.getDisplayPane().getSelectedPanel();
    V2CThreadItem ti = null;
    if (src instanceof V2CAbstractThreadPanel)
      ti = ((V2CAbstractThreadPanel)src).getThreadItem();
    if (ti == null && src == null)
      ti = V2CThreadViewHistory.getTopThreadItem();
    return ti;
  }

  /**
   * Only a menu item placed directly in a popup menu yields a component. Toolbar buttons, menu-bar
   * items and key bindings all give null.
   */
  static Component getInvoker(ActionEvent ae) {
    Object src = ae.getSource();
    if (!(src instanceof JMenuItem))
      return null;
    Container parent = ((JMenuItem)src).getParent();
    if (!(parent instanceof JPopupMenu))
      return null;
    return getInvoker((JPopupMenu)parent);
  }

  /**
   * Climbs through nested submenus to the component that opened the outermost popup. For an item
   * in a submenu, the invoker is the submenu's menu item; its parent is the outer popup, and the
   * loop repeats from there. It stops at the first invoker that is not a popup, or gives null if a
   * popup has no invoker.
   */
  static Component getInvoker(JPopupMenu popup) {
    Component inv;
    while ((inv = popup.getInvoker()) != null) {
      if (inv instanceof JMenuItem)
        inv = ((JMenuItem)inv).getParent();
      if (!(inv instanceof JPopupMenu))
        return inv;
      popup = (JPopupMenu)inv;
    }
    return null;
  }

  /**
   * Null comes back when the section is null or has no default tabbed pane.
   */
  static V2CPanel getSelectedPanel(String section) {
    if (section == null) return null;
    V2CTabbedPane tp = V2CMain.getDefaultPane(section);
    if (tp == null) return null;
    return tp.getSelectedPanel();
  }

  static V2CPanel getSourcePanel(ActionEvent ae) {
    return getSourcePanel(ae, null);
  }

  /**
   * Tries, in order: the source itself as a panel, then the component that opened the popup if it
   * is a panel, then the selected tab of the tabbed pane that holds the source. After those, it
   * uses the section's default pane. A popup whose invoker is not a panel, or a menu item outside
   * any popup, skips the ancestor search and goes straight to the section fallback.
   */
  static V2CPanel getSourcePanel(ActionEvent ae, String section) {
    V2CTabbedPane tp = null;
    Object src = ae.getSource();
    if (src instanceof V2CPanel)
      return (V2CPanel)src;
    if (src instanceof JMenuItem) {
      Container parent = ((JMenuItem)src).getParent();
      if (parent instanceof JPopupMenu) {
        Component inv = getInvoker((JPopupMenu)parent);
        if (inv instanceof V2CPanel)
          return (V2CPanel)inv;
      }
    }
    else if (src instanceof Component)
      tp = (V2CTabbedPane)SwingUtilities.getAncestorOfClass(V2CTabbedPane.class, (Component)src);
    if (tp == null && section != null)
      tp = V2CMain.getDefaultPane(section);
    if (tp != null)
      return tp.getSelectedPanel();
    return null;
  }

  static V2CTabbedPane getSourcePane(ActionEvent ae) {
    return getSourcePane(ae, null);
  }

  /**
   * Unlike getSourcePanel, this uses only the popup's direct invoker and does not climb nested
   * submenus. The default pane is looked up even when section is null.
   */
  static V2CTabbedPane getSourcePane(ActionEvent ae, String section) {
    V2CTabbedPane tp = null;
    Object src = ae.getSource();
    if (src instanceof JMenuItem) {
      Container parent = ((JMenuItem)src).getParent();
      if (parent instanceof JPopupMenu)
        src = ((JPopupMenu)parent).getInvoker();
    }
    if (src instanceof V2CTabbedPane)
      tp = (V2CTabbedPane)src;
    else if (src instanceof Component)
      tp = (V2CTabbedPane)SwingUtilities.getAncestorOfClass(V2CTabbedPane.class, (Component)src);
    if (tp == null)
      tp = V2CMain.getDefaultPane(section);
    return tp;
  }

  static class ToggleNVHideComment extends V2CAbstractAction {
    /**
     * Starts with the selected state taken from the current panel setting, so a control built from
     * this action shows the stored value.
     */
    public ToggleNVHideComment() {
      super(2);
      setSelected(V2CNVPanel.getNVHideComment());
    }

    /**
     * Copies the button's state onto the action before storing it as the panel setting.
     */
    public void actionPerformed(ActionEvent ae) {
      boolean sel = V2CAction.getButtonState(ae.getSource());
      setSelected(sel);
      V2CNVPanel.setNVHideComment(sel);
    }
  }

  static class ToggleMessageBodyOnly extends V2CAbstractAction {
    public ToggleMessageBodyOnly() {
      super(2);
    }

    /**
     * Unlike the history toggles, the mini-search toggles do not call setSelected on the action,
     * so the state is kept only by the search component that opened the popup.
     */
    public void actionPerformed(ActionEvent ae) {
      Component src = V2CAction.getInvoker(ae);
      if (src instanceof V2CAbstractMiniSearch)
        ((V2CAbstractMiniSearch)src).setMessageBodyOnly(V2CAction.getButtonState(ae.getSource()));
    }
  }

  static class ToggleRealTime extends V2CAbstractAction {
    public ToggleRealTime() {
      super(2);
    }

    public void actionPerformed(ActionEvent ae) {
      Component src = V2CAction.getInvoker(ae);
      if (src instanceof V2CAbstractMiniSearch)
        ((V2CAbstractMiniSearch)src).setRealTime(V2CAction.getButtonState(ae.getSource()));
    }
  }

  static class ToggleOrFilter extends V2CAbstractAction {
    public ToggleOrFilter() {
      super(2);
    }

    public void actionPerformed(ActionEvent ae) {
      Component src = V2CAction.getInvoker(ae);
      if (src instanceof V2CAbstractMiniSearch)
        ((V2CAbstractMiniSearch)src).setOr(V2CAction.getButtonState(ae.getSource()));
    }
  }

  static class ToggleAndFilter extends V2CAbstractAction {
    public ToggleAndFilter() {
      super(2);
    }

    public void actionPerformed(ActionEvent ae) {
      Component src = V2CAction.getInvoker(ae);
      if (src instanceof V2CAbstractMiniSearch)
        ((V2CAbstractMiniSearch)src).setAnd(V2CAction.getButtonState(ae.getSource()));
    }
  }

  static class ToggleCaseSens extends V2CAbstractAction {
    public ToggleCaseSens() {
      super(2);
    }

    public void actionPerformed(ActionEvent ae) {
      Component src = V2CAction.getInvoker(ae);
      if (src instanceof V2CAbstractMiniSearch)
        ((V2CAbstractMiniSearch)src).setCaseSensitive(V2CAction.getButtonState(ae.getSource()));
    }
  }

  static class ToggleRegExp extends V2CAbstractAction {
    public ToggleRegExp() {
      super(2);
    }

    public void actionPerformed(ActionEvent ae) {
      Component src = V2CAction.getInvoker(ae);
      if (src instanceof V2CAbstractMiniSearch)
        ((V2CAbstractMiniSearch)src).setRegExp(V2CAction.getButtonState(ae.getSource()));
    }
  }

  static class SetToolBarComponent extends V2CAbstractAction {
    public SetToolBarComponent() {
      super(0);
    }

    /**
     * Only popups opened from one of these four component kinds have any effect. The address bar
     * and both history bars resize through static calls, while the mini-search resizes itself
     * through its own instance.
     */
    public void actionPerformed(ActionEvent ae) {
      Component src = V2CAction.getInvoker(ae);
      if (src == null) return;
      if (src instanceof V2CAddressBar)
        V2CAddressBar.setComponentSize();
      else if (src instanceof V2CThreadListHistory)
        V2CThreadListHistory.setComponentSize();
      else if (src instanceof V2CThreadViewHistory)
        V2CThreadViewHistory.setComponentSize();
      else if (src instanceof V2CAbstractMiniSearch)
        ((V2CAbstractMiniSearch)src).setComponentSize();
    }
  }

  static class SetHistoryMaxSaveNum extends V2CAbstractAction {
    public SetHistoryMaxSaveNum() {
      super(0);
    }

    /**
     * The action command chooses which history is limited: "L" for the thread-list history and "V"
     * for the thread-view history. Any other command, or none, does nothing.
     */
    public void actionPerformed(ActionEvent ae) {
      String ac = ae.getActionCommand();
      if (ac == null) return;
      if (ac.equals("L")) {
        V2CThreadListHistory.setHistoryMaxSaveNumber();
        return;
      }
      if (ac.equals("V")) {
        V2CThreadViewHistory.setHistoryMaxSaveNumber();
        return;
      }
    }
  }

  static class ToggleBBSNameInThreadViewHistory extends V2CAbstractAction {
    public ToggleBBSNameInThreadViewHistory() {
      super(2);
    }

    public void actionPerformed(ActionEvent ae) {
      boolean sel = V2CAction.getButtonState(ae.getSource());
      setSelected(sel);
      V2CThreadViewHistory.setShowBBSName(sel);
    }
  }

  static class ToggleBBSNameInThreadListHistory extends V2CAbstractAction {
    public ToggleBBSNameInThreadListHistory() {
      super(2);
    }

    public void actionPerformed(ActionEvent ae) {
      boolean sel = V2CAction.getButtonState(ae.getSource());
      setSelected(sel);
      V2CThreadListHistory.setShowBBSName(sel);
    }
  }

  static class ToggleAlwaysUpdateOnThreadHistorySel extends V2CAbstractAction {
    public ToggleAlwaysUpdateOnThreadHistorySel() {
      super(2);
    }

    /**
     * Uses the same setter as ToggleCondUpdateOnThreadHistorySel and differs only in its first
     * argument, 2 here and 1 there.
     */
    public void actionPerformed(ActionEvent ae) {
      boolean sel = V2CAction.getButtonState(ae.getSource());
      setSelected(sel);
      V2CThreadViewHistory.setUpdateOnSelection(2, sel);
    }
  }

  static class ToggleCondUpdateOnThreadHistorySel extends V2CAbstractAction {
    public ToggleCondUpdateOnThreadHistorySel() {
      super(2);
    }

    public void actionPerformed(ActionEvent ae) {
      boolean sel = V2CAction.getButtonState(ae.getSource());
      setSelected(sel);
      V2CThreadViewHistory.setUpdateOnSelection(1, sel);
    }
  }

  static class ToggleUpdateOnBoardHistorySel extends V2CAbstractAction {
    public ToggleUpdateOnBoardHistorySel() {
      super(2);
    }

    public void actionPerformed(ActionEvent ae) {
      boolean sel = V2CAction.getButtonState(ae.getSource());
      setSelected(sel);
      V2CThreadListHistory.setUpdateOnSelection(sel);
    }
  }

  static class ToggleBoardNameInHistory extends V2CAbstractAction {
    public ToggleBoardNameInHistory() {
      super(2);
    }

    public void actionPerformed(ActionEvent ae) {
      boolean sel = V2CAction.getButtonState(ae.getSource());
      setSelected(sel);
      V2CThreadViewHistory.setShowBoardName(sel);
    }
  }

  static class RemoveFromThreadViewHistory extends V2CAbstractAction {
    public RemoveFromThreadViewHistory() {
      super(0);
    }

    /**
     * When the event does not point to a panel, the selected panel of the Favorite section is
     * used. Only a thread list responds.
     */
    public void actionPerformed(ActionEvent ae) {
      V2CPanel src = V2CAction.getSourcePanel(ae, "Favorite");
      if (src instanceof V2CThreadList) {
        ((V2CThreadList)src).removeSelectedThreadsFromHistory();
        return;
      }
    }
  }

  static class OpenThreadWriteHistory extends V2CAbstractAction {
    public OpenThreadWriteHistory() {
      super(0);
    }

    public void actionPerformed(ActionEvent ae) {
      // Whether the history opens in a new tab is decided by V2CMain from the event.
      V2CThreadViewHistory.openWriteHistoryAsThreadList(V2CMain.getOpenWithNewTab(ae));
    }
  }

  static class OpenThreadViewHistory extends V2CAbstractAction {
    public OpenThreadViewHistory() {
      super(0);
    }

    public void actionPerformed(ActionEvent ae) {
      V2CThreadViewHistory.openAsThreadList(V2CMain.getOpenWithNewTab(ae));
    }
  }

  static class OpenThreadTabList extends V2CAbstractAction {
    public OpenThreadTabList() {
      super(0);
    }

    public void actionPerformed(ActionEvent ae) {
      V2CThreadTabList.openThreadTabList(false, V2CMain.getOpenWithNewTab(ae), false);
    }
  }

  static class ClearHistory extends V2CAbstractAction {
    public ClearHistory() {
      super(0);
    }

    /**
     * The list history receives the action command as an argument, while the view history clears
     * with no argument.
     */
    public void actionPerformed(ActionEvent ae) {
      Component src = V2CAction.getInvoker(ae);
      if (src == null) return;
      if (src instanceof V2CThreadListHistory)
        ((V2CThreadListHistory)src).clearHistory(ae.getActionCommand());
      else if (src instanceof V2CThreadViewHistory)
        ((V2CThreadViewHistory)src).clearHistory();
    }
  }

  static class EditSettingTableEntry extends V2CAbstractAction {
    public EditSettingTableEntry() {
      super(0);
    }

    /**
     * The short-phrase panel is handled with restoreSelectedEntry; the other three panel kinds use
     * editSelectedEntry. Any other invoker is ignored.
     */
    public void actionPerformed(ActionEvent ae) {
      Component src = V2CAction.getInvoker(ae);
      if (src == null) return;
      if (src instanceof V2CShortPhraseSettingPanel)
        ((V2CShortPhraseSettingPanel)src).restoreSelectedEntry();
      else if (src instanceof V2CWebSearchSettingPanel)
        ((V2CWebSearchSettingPanel)src).editSelectedEntry();
      else if (src instanceof V2CExtCommandSettingPanel)
        ((V2CExtCommandSettingPanel)src).editSelectedEntry();
      else if (src instanceof V2CCountHighlightSP)
        ((V2CCountHighlightSP)src).editSelectedEntry();
    }
  }

  static class DeleteSettingTableEntry extends V2CAbstractAction {
    public DeleteSettingTableEntry() {
      super(0);
    }

    /**
     * Checks the invoker's type against each kind of panel in turn and calls deleteSelectedEntry
     * on the first match. An invoker that matches none of them is ignored.
     */
    public void actionPerformed(ActionEvent ae) {
      Component src = V2CAction.getInvoker(ae);
      if (src == null) return;
      if (src instanceof V2CKeywordPanel)
        ((V2CKeywordPanel)src).deleteSelectedEntry();
      else if (src instanceof V2CNGWordSettingPanel.IDPanel)
        ((V2CNGWordSettingPanel.IDPanel)src).deleteSelectedEntry();
      else if (src instanceof V2CNGWordSettingPanel.BePanel)
        ((V2CNGWordSettingPanel.BePanel)src).deleteSelectedEntry();
      else if (src instanceof V2CShortPhraseSettingPanel)
        ((V2CShortPhraseSettingPanel)src).deleteSelectedEntry();
      else if (src instanceof V2CWebSearchSettingPanel)
        ((V2CWebSearchSettingPanel)src).deleteSelectedEntry();
      else if (src instanceof V2CExtCommandSettingPanel)
        ((V2CExtCommandSettingPanel)src).deleteSelectedEntry();
      else if (src instanceof V2CCountHighlightSP)
        ((V2CCountHighlightSP)src).deleteSelectedEntry();
      else if (src instanceof V2CQuickImageSaveSP)
        ((V2CQuickImageSaveSP)src).deleteSelectedEntry();
      else if (src instanceof V2CReplayList)
        ((V2CReplayList)src).deleteSelectedEntry();
    }
  }

  static class DisableLink extends V2CAbstractAction {
    public DisableLink() {
      super(0);
    }

    /**
     * On a thread panel, the command "S" limits the change to links in the selected text, and any
     * other command, or none, goes to disableLink. An image cache list ignores the command.
     */
    public void actionPerformed(ActionEvent ae) {
      V2CPanel src = V2CAction.getSourcePanel(ae);
      if (src instanceof V2CAbstractThreadPanel) {
        String ac = ae.getActionCommand();
        if (ac != null && ac.equals("S"))
          ((V2CAbstractThreadPanel)src).disableLinkInSelText();
        else
          ((V2CAbstractThreadPanel)src).disableLink();
      }
      else if (src instanceof V2CImageCacheList)
        ((V2CImageCacheList)src).disableSelectedLink();
    }
  }

  static class DeleteLinkCache extends V2CAbstractAction {
    public DeleteLinkCache() {
      super(0);
    }

    /**
     * Branches on the same "S" command as DisableLink, but deletes the cached copies of the links.
     */
    public void actionPerformed(ActionEvent ae) {
      V2CPanel src = V2CAction.getSourcePanel(ae);
      if (src instanceof V2CAbstractThreadPanel) {
        String ac = ae.getActionCommand();
        if (ac != null && ac.equals("S"))
          ((V2CAbstractThreadPanel)src).deleteLinkCacheInSelText();
        else
          ((V2CAbstractThreadPanel)src).deleteLinkCache();
      }
      else if (src instanceof V2CImageCacheList)
        ((V2CImageCacheList)src).deleteSelectedLinkCache();
    }
  }

  static class ShowFavoriteItem extends V2CAbstractAction {
    public ShowFavoriteItem() {
      super(0);
    }

    /**
     * The action command is passed through unchanged for the thread panel to interpret.
     */
    public void actionPerformed(ActionEvent ae) {
      V2CPanel src = V2CAction.getSourcePanel(ae);
      if (src instanceof V2CAbstractThreadPanel)
        ((V2CAbstractThreadPanel)src).showFavoriteItem(ae.getActionCommand());
    }
  }

  static class ImportThreadProperty extends V2CAbstractAction {
    public ImportThreadProperty() {
      super(0);
    }

    public void actionPerformed(ActionEvent ae) {
      V2CPanel src = V2CAction.getSourcePanel(ae);
      if (src instanceof V2CAbstractThreadPanel)
        ((V2CAbstractThreadPanel)src).importThreadProperty();
    }
  }

  static class StopReadingLink extends V2CAbstractAction {
    public StopReadingLink() {
      super(0);
    }

    /**
     * Only a thread panel found through getSourcePanel responds; other sources do nothing.
     */
    public void actionPerformed(ActionEvent ae) {
      V2CPanel src = V2CAction.getSourcePanel(ae);
      if (src instanceof V2CAbstractThreadPanel)
        ((V2CAbstractThreadPanel)src).stopDownloadingLink();
    }
  }

  static class DownloadLink extends V2CAbstractAction {
    public DownloadLink() {
      super(0);
    }

    public void actionPerformed(ActionEvent ae) {
      // Relies on getInvoker, so this works only from a popup menu opened on a V2CYTPanel. The
      // action command is passed on unchanged.
      Component src = V2CAction.getInvoker(ae);
      if (src instanceof V2CYTPanel)
        ((V2CYTPanel)src).downloadLink(ae.getActionCommand());
    }
  }

}
