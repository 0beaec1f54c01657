/*
 * Defines the program's Swing actions as nested subclasses of V2CAbstractAction, each routing a
 * menu, key or gesture command to a static entry point elsewhere. Actions that keep a selected
 * state here pass 2 to the super constructor, and the rest pass 0. Most toggles read the new state
 * from the source button with getButtonState, mirror it with setSelected, then push it to a static
 * setter. The edit actions try the component that invoked the action first and then fall back to
 * the permanent keyboard focus owner. The pane-mode actions find each other by name through
 * getAction so that paired selections stay consistent.
 */
package org.welrazo.v2c;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.text.JTextComponent;

/**
 * Only a container; each nested class is constructed on its own, and the class itself holds no
 * state.
 */
public class V2CAction implements V2CInputMapConstants, V2CGestureMapConstants {

  static class SetLauncher extends V2CAbstractAction {
    public SetLauncher() {
      super(0);
      // When the program was not started by the launcher, the action stays disabled from
      // construction.
      if (!V2CLauncher.startedByLauncher())
	setEnabled(false);
    }
    public void actionPerformed(ActionEvent event) {
      V2CLauncher.setLauncher();
    }
  }
  
  static class GetBoardList extends V2CAbstractAction {
    public GetBoardList() {
      super(0);
    }
    public void actionPerformed(ActionEvent event) {
      // The looked-up panel is used only when it is a V2CBoardTree; any other panel, or null,
      // fails the instanceof test, and the event does nothing.
      V2CPanel panel = getSourcePanel(event, "Board");
      if (panel instanceof V2CBoardTree)
	((V2CBoardTree) panel).updateTreeModel();
    }  
  }

  static class Cut extends V2CAbstractAction {
    public Cut() {
      super(0);
    }
    public void actionPerformed(ActionEvent event) {
      // The invoker takes the cut with the action command if it is a V2CEditOperation; otherwise
      // only a focused JTextComponent is cut, and any other focus owner is ignored.
      Component c = getInvoker(event);
      if (c instanceof V2CEditOperation)
	((V2CEditOperation) c).cut(event.getActionCommand());
      else {
	c = KeyboardFocusManager.getCurrentKeyboardFocusManager().
	  getPermanentFocusOwner();
	if (c instanceof JTextComponent)
	  ((JTextComponent) c).cut();
      }
    }
  }

  static class Copy extends V2CAbstractAction {
    public Copy() {
      super(0);
      nInputMapMask = 1;
      nGestureMapMask = 1;
    }
    public void actionPerformed(ActionEvent event) {
      Component c = null;
      // Gesture events skip the invoker lookup, so c stays null, every instanceof test fails, and
      // the copy goes through the focus-owner branch.
      if (!(event instanceof V2CGestureActionEvent))
	c = getInvoker(event);
      // V2CMessageField is tested first, so a message field uses copyMessage even if it would also
      // match a later test.
      if (c instanceof V2CMessageField)
	((V2CMessageField) c).copyMessage();
      else if (c instanceof V2CEditOperation)
	((V2CEditOperation) c).copy(event.getActionCommand());
      else if (c instanceof V2CAbstractThreadPanel)
	((V2CAbstractThreadPanel) c).copySelText();
      else {
	c = KeyboardFocusManager.getCurrentKeyboardFocusManager().
	  getPermanentFocusOwner();
	if (c instanceof JTextComponent)
	  ((JTextComponent) c).copy();
	else if (c instanceof V2CAbstractThreadPanel) {
	  ((V2CAbstractThreadPanel) c).copySelText();
	}
	else
	  V2CMain.copySelection();
      }
    }
  }
  
  static class Paste extends V2CAbstractAction {
    public Paste() {
      super(0);
      nGestureMapMask = 1;
    }
    public void actionPerformed(ActionEvent event) {
      boolean bIsGestureEvent = 
	(event instanceof V2CGestureActionEvent);
      getInvoker(event);
      // For gesture events c is null, so the paste always goes to the focused JTextComponent, if
      // there is one.
      Component c = bIsGestureEvent ? null :
	getInvoker(event);
      // An editor gets the action command; a V2C2chNameAndMail gets it through doPaste instead.
      if (c instanceof V2CEditOperation)
	((V2CEditOperation) c).paste(event.getActionCommand());
      else if (c instanceof V2C2chNameAndMail)
	((V2C2chNameAndMail) c).doPaste(event.getActionCommand());
      else {
	c = KeyboardFocusManager.getCurrentKeyboardFocusManager().
	  getPermanentFocusOwner();
	if (c instanceof JTextComponent)
	  ((JTextComponent) c).paste();
      }
    }
  }

  static class SelectAll extends V2CAbstractAction {
    public SelectAll() {
      super(0);
      nInputMapMask = 1;
    }
    public void actionPerformed(ActionEvent event) {
      Component c = getInvoker(event);
      // The tests run from most to least specific: editor, thread panel, then thread list; the
      // focus owner is consulted only when the invoker matches none.
      if (c instanceof V2CEditOperation)
	((V2CEditOperation) c).selectAll(event.getActionCommand());
      else if (c instanceof V2CAbstractThreadPanel)
	V2CAbstractThreadPanel.selectAll();
      else if (c instanceof V2CThreadList)
	((V2CThreadList) c).selectAll();
      else {
	c =  KeyboardFocusManager.getCurrentKeyboardFocusManager().
	  getPermanentFocusOwner();
	if (c instanceof JTextComponent)
	  ((JTextComponent) c).selectAll();
	else if (c instanceof V2CAbstractThreadPanel)
	  V2CAbstractThreadPanel.selectAll();
      }
    }
  }

  static class LoginBe2ch extends V2CAbstractAction {
    public LoginBe2ch() {
      super(0);
    }
    public void actionPerformed(ActionEvent event) {
      V2C2chBBS.beLogin();
    }  
  }

  static class Login2ch extends V2CAbstractAction {
    public Login2ch() {
      super(0);
    }
    public void actionPerformed(ActionEvent event) {
      V2C2chBBS.login();
    }  
  }

  static class ToggleDrawDirect extends V2CAbstractAction {
    public ToggleDrawDirect() {
      super(2);
    }
    public void actionPerformed(ActionEvent event) {
      // The selection is set from the clicked button before the global setting is changed, so menu
      // items and toolbar buttons sharing this action show the same state.
      boolean bDraw = getButtonState(event.getSource());
      setSelected(bDraw);
      V2CAbstractThreadPanel.setDrawDirect(bDraw);
    }
  }

  static class ToggleHighlightRepeatedID extends V2CAbstractAction {
    public ToggleHighlightRepeatedID() {
      super(2);
    }
    public void actionPerformed(ActionEvent event) {
      boolean bHighlight = getButtonState(event.getSource());
      setSelected(bHighlight);
      V2CAbstractThreadPanel.setHighlightRepeatedID(bHighlight);
    }
  }

  static class ToggleIDHighlight extends V2CAbstractAction {
    public ToggleIDHighlight() {
      super(2);
    }
    public void actionPerformed(ActionEvent event) {
      // The action command is passed as the key for setIDHighlight, together with the button
      // state; this toggle never calls setSelected, so the action's own state is not updated here.
      V2CPanel panel = getSourcePanel(event);
      if (panel instanceof V2CAbstractThreadPanel)
	((V2CAbstractThreadPanel) panel).
	  setIDHighlight(event.getActionCommand(),
			 getButtonState(event.getSource()));
    }
  }

  static class ToggleShowPostDevice extends V2CAbstractAction {
    public ToggleShowPostDevice() {
      super(2);
    }
    public void actionPerformed(ActionEvent event) {
      // Like ToggleIDHighlight, this toggle forwards the button state without mirroring it into
      // the action's selection.
      V2CThreadStyle.setShowPostDevice(
        getButtonState(event.getSource()));
    }
  }

  static class ToggleFixYearString extends V2CAbstractAction {
    public ToggleFixYearString() {
      super(2);
    }
    public void actionPerformed(ActionEvent event) {
      boolean bFix = getButtonState(event.getSource());
      setSelected(bFix);
      V2CAbstractThreadPanel.setFixYearString(bFix);
    }
  }

  static class ToggleHighlightReferredRes extends V2CAbstractAction {
    public ToggleHighlightReferredRes() {
      super(2);
    }
    public void actionPerformed(ActionEvent event) {
      boolean bHighlight = getButtonState(event.getSource());
      setSelected(bHighlight);
      V2CAbstractThreadPanel.setHighlightReferredRes(bHighlight);
    }
  }

  static class ToggleUseJDialogForPopup extends V2CAbstractAction {
    public ToggleUseJDialogForPopup() {
      super(2);
      // Enabled only on Macintosh; on other platforms the toggle stays disabled.
      setEnabled(V2CApp.isMacintosh());
    }
    public void actionPerformed(ActionEvent event) {
      boolean b = getButtonState(event.getSource());
      setSelected(b);
      V2CMain.setUseJDialogForPopup(b);
    }
  }

  static class ToggleAutoAA extends V2CAbstractAction {
    public ToggleAutoAA() {
      super(2);
    }
    public void actionPerformed(ActionEvent event) {
      boolean b = getButtonState(event.getSource());
      setSelected(b);
      V2CAbstractThreadPanel.setAutoAA(b);
    }
  }
  
  static class ToggleDrawNewMark extends V2CAbstractAction {
    public ToggleDrawNewMark() {
      super(2);
    }
    public void actionPerformed(ActionEvent event) {
      boolean b = getButtonState(event.getSource());
      setSelected(b);
      V2CAbstractThreadPanel.setDrawNewMark(b);
    }
  }

  static class ToggleJumpToNewRes extends V2CAbstractAction {
    public ToggleJumpToNewRes() {
      super(2);
    }
    public void actionPerformed(ActionEvent event) {
      boolean b = getButtonState(event.getSource());
      setSelected(b);
      V2CThreadPanel.setJumpToNewRes(b);
    }
  }

  static class ToggleMailPopup extends V2CAbstractAction {
    public ToggleMailPopup() {
      super(2);
      // The initial selection comes from the current mail-popup setting, so the checkbox matches
      // it before the first click.
      setSelected(V2CThreadStyle.getMailPopup());
    }
    public void actionPerformed(ActionEvent event) {
      boolean b = getButtonState(event.getSource());
      setSelected(b);
      V2CThreadStyle.setMailPopup(b);
    }
  }

  static class ShowLinkSetting extends V2CAbstractAction {
    public ShowLinkSetting() {
      super(0);
    }
    public void actionPerformed(ActionEvent event) {
      V2CLink.showSettingPanel();
    }
  }

  static class ToggleScaleByThumbnailClick extends V2CAbstractAction {
    public ToggleScaleByThumbnailClick() {
      super(2);
    }
    public void actionPerformed(ActionEvent event) {
      boolean b = getButtonState(event.getSource());
      setSelected(b);
      V2CAbstractImagePanel.setScaleByThumbnailClick(b);
    }
  }

  static class ToggleReleaseThumbnail extends V2CAbstractAction {
    public ToggleReleaseThumbnail() {
      super(2);
    }
    public void actionPerformed(ActionEvent event) {
      boolean b = getButtonState(event.getSource());
      setSelected(b);
      V2CLink.setReleaseThumbnail(b);
    }
  }

  static class ToggleCreateThumbnail extends V2CAbstractAction {
    public ToggleCreateThumbnail() {
      super(2);
    }
    public void actionPerformed(ActionEvent event) {
      boolean b = getButtonState(event.getSource());
      setSelected(b);
      V2CLink.setCreateThumbnail(b);
    }
  }

  static class TogglePopupResFromLink extends V2CAbstractAction {
    public TogglePopupResFromLink() {
      super(2);
    }
    public void actionPerformed(ActionEvent event) {
      boolean b = getButtonState(event.getSource());
      setSelected(b);
      V2CAbstractThreadPanel.setPopupResFromLink(b);
    }
  }

  static class ToggleIgnoreFontDesktopHints extends V2CAbstractAction {
    public ToggleIgnoreFontDesktopHints() {
      super(2);
      // Enabled only on Java 1.6 or later and only when the awt.useSystemAAFontSettings system
      // property is unset; in any other case it is disabled and its selection is left unset.
      if (V2CApp.javaVersionEqualOrGreaterThan(1, 6) &&
	  System.getProperty("awt.useSystemAAFontSettings") == null)
	setSelected(V2CApp.getIgnoreFontDesktopHints());
      else
	setEnabled(false);
    }
    public void actionPerformed(ActionEvent event) {
      boolean b = getButtonState(event.getSource());
      setSelected(b);
      V2CApp.setIgnoreFontDesktopHints(b);
    }
  }

  static class ToggleJavaLAF extends V2CAbstractAction {
    public ToggleJavaLAF() {
      super(2);
      // If a default look and feel is defined, or the platform is not a Windows type, the action
      // is skipped in menus and disabled; in both cases the selection still reflects the stored
      // setting.
      if (V2CApp.isDefaultLAFDefined() ||
	  !V2CApp.isWinType()) {
	setMenuSkip(true);
	setEnabled(false);
      }
      setSelected(V2CApp.getUseJavaLAF());
    }
    public void actionPerformed(ActionEvent event) {
      // The action passes itself, so toggleJavaLAF can read or change this action's selection;
      // nothing here touches it directly.
      V2CMain.toggleJavaLAF(this, true);
    }
  }

  static class ToggleToolBar extends V2CAbstractAction {
    /**
     * sID names the toolbar group ("Main", "Tree", "Table", "Display") and sPos its edge ("Top" or
     * "Bottom"), as passed by the subclasses below.
     */
    String sID, sPos;
    public ToggleToolBar(String sID, String sPos) {
      super(2);
      this.sID = sID;
      this.sPos = sPos;
    }
    public void actionPerformed(ActionEvent event) {
      Object o = event.getSource();
      // A button source supplies its own new state, while any other source, such as a key binding,
      // flips the current selection.
      if (o instanceof AbstractButton)
	setSelected(getButtonState(o));
      else
	invertSelected();
      boolean b = isSelected(); // new state
      // setToolBarVisible reports the visibility actually reached. For example, if the user
      // selects true but it returns false, the selection is reset to false so the UI does not show
      // a bar that is not there.
      boolean b2 = V2CToolBar.setToolBarVisible(sID, sPos, b);
      if (b != b2) // actual state is not the same as user's selection.
	setSelected(b2);
    }
  }

  /**
   * Each subclass only fixes the group and position pair; all behavior comes from ToggleToolBar.
   */
  static class ToggleMainToolBar extends ToggleToolBar {
    public ToggleMainToolBar() {
      super("Main", "Top");
    }
  }
  
  static class ToggleStatusBar extends ToggleToolBar {
    public ToggleStatusBar() {
      super("Main", "Bottom");
    }
  }

  static class ToggleTreePaneToolBar extends ToggleToolBar {
    public ToggleTreePaneToolBar() {
      super("Tree", "Top");
    }
  }
  
  static class ToggleTablePaneToolBar extends ToggleToolBar {
    public ToggleTablePaneToolBar() {
      super("Table", "Top");
    }
  }
  
  static class ToggleDisplayPaneToolBar extends ToggleToolBar {
    public ToggleDisplayPaneToolBar() {
      super("Display", "Top");
    }
  }

  static class ShowLog extends V2CAbstractAction {
    public ShowLog() {
      super(0);
    }
    public void actionPerformed(ActionEvent event) {
      V2CLogger.showLog();
    }
  }

  static class ToggleAutoTablePane extends V2CAbstractAction {
    public ToggleAutoTablePane() { 
      super(2);
      // The initial selection is read straight from the V2CMain field, not through a getter.
      setSelected(V2CMain.bAutoTablePane);
    }
    public void actionPerformed(ActionEvent event) {
      boolean b = getButtonState(event.getSource());
      setSelected(b);
      V2CMain.setAutoTablePane(b);
    }
  }

  static class SwitchRightPane extends V2CAbstractAction {
    public SwitchRightPane() {
      super(0);
      // The action starts disabled.
      setEnabled(false);
      nInputMapMask = 1;
      nGestureMapMask = 1;
    }
    public void actionPerformed(ActionEvent event) {
      V2CMain.switchRightPane();
    }
  }

  static class ShowDisplayPane extends V2CAbstractAction {
    public ShowDisplayPane() {
      super(0);
      nInputMapMask = 1;
    }
    public void actionPerformed(ActionEvent event) {
      V2CMain.showDisplayPane(true);
    }
  }

  static class ShowTablePane extends V2CAbstractAction {
    public ShowTablePane() {
      super(0);
      nInputMapMask = 1;
    }
    public void actionPerformed(ActionEvent event) {
      V2CMain.showTablePane(true);
    }
  }

  static class CloseTreePaneWindow extends V2CAbstractAction {
    public CloseTreePaneWindow() {
      super(0);
      setEnabled(false);
      nInputMapMask = 1;
      nGestureMapMask = 1;
    }
    public void actionPerformed(ActionEvent event) {
      V2CMain.hideTreePaneFrame(true);
    }
  }

  static class ShowTreePane extends V2CAbstractAction {
    public ShowTreePane() {
      super(0);
      nInputMapMask = 1;
      nGestureMapMask = 1;
    }
    public void actionPerformed(ActionEvent event) {
      V2CMain.showTreePane();
    }
  }

  static class ToggleRightDividerOrientation extends V2CAbstractAction {
    public ToggleRightDividerOrientation() {
      super(2);
      nInputMapMask = 1;
      nGestureMapMask = 1;
    }
    public void actionPerformed(ActionEvent event) {
      // The selection is updated the same way as ToggleToolBar: from a button's state, or by
      // inversion for other sources.
      Object o = event.getSource();
      if (o instanceof AbstractButton)
	setSelected(getButtonState(o));
      else
	invertSelected();
      // The orientation receives the inverse of the selection, so a selected toggle passes false.
      V2CMain.setRightDivderOrientation(!isSelected());
    }
  }

  static class SwitchPaneMode extends V2CAbstractAction {
    public SwitchPaneMode() {
      super(0);
      nInputMapMask = 1;
      nGestureMapMask = 1;
    }
    public void actionPerformed(ActionEvent event) {
      // b is the current mode. Both radio actions are synced to the mode about to be set, and then
      // the mode is flipped. Example: in 2-pane mode (b true), Set2PaneMode is deselected,
      // Set3PaneMode is selected, and setPaneMode(false) follows. A name that getAction cannot
      // find is skipped.
      boolean b = V2CMain.is2PaneMode();
      V2CAbstractAction action = getAction("Set2PaneMode");
      if (action != null && action.isSelected() == b)
	action.setSelected(!b);
      action = getAction("Set3PaneMode");
      if (action != null && action.isSelected() != b)
	action.setSelected(b);
      V2CMain.setPaneMode(!b);
    }
  }

  static class SetPaneMode extends V2CAbstractAction {
    boolean b2PaneMode;
    String sOtherPaneMode;
    public SetPaneMode(boolean b2PaneMode,
		       String sOtherPaneMode) {
      super(2);
      this.b2PaneMode = b2PaneMode;
      this.sOtherPaneMode = sOtherPaneMode;
      // The initial selection is true only for the action whose mode matches the current one, so
      // at most one of the pair starts selected.
      setSelected(this.b2PaneMode == V2CMain.is2PaneMode());
    }
    public void actionPerformed(ActionEvent event) {
      Object o = event.getSource();
      // The actions behave like radio buttons. Clicking an already selected button unchecks it, so
      // it is reselected and nothing else happens. A non-button source while already selected is
      // likewise a no-op.
      if (o instanceof AbstractButton) {
	boolean b = getButtonState(o);
	if (!b) {
	  setSelected(true);
	  return;
	}
      }
      else if (isSelected())
	return;
      // Reached only when switching into this mode: this action is selected, its partner found by
      // name is cleared, and then the mode is applied.
      setSelected(true);
      V2CAbstractAction action = getAction(sOtherPaneMode);
      if (action != null)
	action.setSelected(false);
      V2CMain.setPaneMode(b2PaneMode);
    }
  }
  
  /**
   * Set2PaneMode and Set3PaneMode name each other as partners; renaming either one must update the
   * string in the other.
   */
  static class Set2PaneMode extends SetPaneMode {
    public Set2PaneMode() {
      super(true, "Set3PaneMode");
    }
  }

  static class Set3PaneMode extends SetPaneMode {
    public Set3PaneMode() {
      super(false, "Set2PaneMode");
    }
  }

  static class ToggleTreePaneRight extends V2CAbstractAction {
    public ToggleTreePaneRight() {
      super(2);
    }
    public void actionPerformed(ActionEvent event) {
      // The selection is taken from the clicked button and then read back, so the setter always
      // receives the state the action now shows.
      setSelected(getButtonState(event.getSource()));
      V2CMain.setTreePaneRight(isSelected());
    }
  }

  static class ToggleTablePaneHSpan extends V2CAbstractAction {
    public ToggleTablePaneHSpan() {
      super(2);
    }
    public void actionPerformed(ActionEvent event) {
      setSelected(getButtonState(event.getSource()));
      V2CMain.setTablePaneHSpan(isSelected());
    }
  }

  static class ToggleTreePane extends V2CAbstractAction {
    public ToggleTreePane() {
      super(2);
      nInputMapMask = 1;
      nGestureMapMask = 1;
    }
    public void actionPerformed(ActionEvent event) {
      Object o = event.getSource();
      // As in ToggleToolBar, a non-button source inverts the selection; the resulting state
      // decides whether the tree pane is shown.
      if (o instanceof AbstractButton) {
	setSelected(getButtonState(o));
      }
      else
	invertSelected();
      V2CMain.showTreePane(isSelected());
    }
  }

  static class ToggleUseSystemTray extends V2CAbstractAction {
    public ToggleUseSystemTray() {
      super(2);
      // The action is enabled only on Java 1.6 or later; the stored setting is read only in that
      // case, so older runtimes leave the toggle unselected.
      boolean b = V2CApp.javaVersionEqualOrGreaterThan(1, 6);
      setEnabled(b);
      if (b)
	setSelected(V2CMain.getUseSystemTray());
    }
    public void actionPerformed(ActionEvent event) {
      boolean b = getButtonState(event.getSource());
      setSelected(b);
      V2CMain.setUseSystemTray(b);
    }
  }

  static class MaximizeWindow extends V2CAbstractAction {
    public MaximizeWindow() {
      super(0);
      nInputMapMask = 1;
      nGestureMapMask = 1;
    }
    public void actionPerformed(ActionEvent event) {
      V2CMain.maximizeWindow();
    }
  }

  static class Iconify extends V2CAbstractAction {
    public Iconify() {
      super(0);
      nInputMapMask = 1;
      nGestureMapMask = 1;
    }
    public void actionPerformed(ActionEvent event) {
      V2CMain.iconify();
    }
  }

  static class ToggleAcceptExtRequest extends V2CAbstractAction {
    public ToggleAcceptExtRequest() {
      super(2);
      // On Macintosh the toggle is disabled and never reads the stored setting; elsewhere it
      // starts with the current acceptExtRequest value.
      if (V2CApp.isMacintosh())
	setEnabled(false);
      else
	setSelected(V2CApp.acceptExtRequest());
    }
    
    public void actionPerformed(ActionEvent event) {
      boolean b = getButtonState(event.getSource());
      setSelected(b);
      V2CApp.setAcceptExtRequest(b);
    }
  }

  static class ToggleOnline extends V2CAbstractAction {
    public ToggleOnline() {
      super(2);
      // The initial online state comes from the user property "Main.online".
      setSelected(V2CApp.getUserProperty().
		  getBoolean("Main.online"));
      nInputMapMask = 1;
      nGestureMapMask = 1;
    }
    public void actionPerformed(ActionEvent event) {
      Object o = event.getSource();
      if (o instanceof AbstractButton)
	setSelected(getButtonState(o));
      else
	invertSelected();
      // No state is passed here; the progress bar is only told that the online state may have
      // changed after the selection update above.
      V2CProgressBar.notifyOnlineStateChange();
    }
  }

};
