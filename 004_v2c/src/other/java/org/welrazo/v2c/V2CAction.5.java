/*
 * Groups many commands as Swing actions, each a static nested subclass of V2CAbstractAction. Most
 * constructors pass an int to the superclass and then set the inherited nInputMapMask and
 * nGestureMapMask fields. Each actionPerformed finds a target: the panel from getSourcePanel
 * (sometimes narrowed by a pane name), a thread item, a default pane, or a static service. It
 * checks the target's class with instanceof and forwards to a single method on it. When the target
 * is missing or of another class, most actions do nothing, while LogSearch, WebThreadSearch and
 * Find fall back to other targets.
 */
package org.welrazo.v2c;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;

/**
 * Serves only as a container for the nested action classes. It implements the two constants
 * interfaces, so their constants are in scope for every nested class.
 */
public class V2CAction implements V2CInputMapConstants, V2CGestureMapConstants {
    static class ToggleAutoReloadWithoutFocus extends V2CAbstractAction {
	public ToggleAutoReloadWithoutFocus() { super(2); }
	public void actionPerformed(ActionEvent e) {
	    // The new state is read from the component that fired the event, not from the action's own
	    // flag. setSelected then stores it on the action, and V2CAutoReloader receives the same
	    // value, so the two cannot drift apart.
	    boolean selected = V2CAction.getButtonState(e.getSource());
	    setSelected(selected);
	    V2CAutoReloader.setAutoReloadWithoutFocus(selected);
	}
    }

    static class ToggleARJumpToNewRes extends V2CAbstractAction {
	public ToggleARJumpToNewRes() { super(2); }
	public void actionPerformed(ActionEvent e) {
	    // Same pattern as ToggleAutoReloadWithoutFocus: read the button state, mirror it on the
	    // action, and push it to V2CAutoReloader.
	    boolean selected = V2CAction.getButtonState(e.getSource());
	    setSelected(selected);
	    V2CAutoReloader.setJumpToNewRes(selected);
	}
    }

    static class ShowAutoReloadControllerM extends ShowAutoReloadController {
	/**
	 * The superclass constructor runs first and sets both masks to 16. This constructor then
	 * overwrites both with 0, so this variant behaves the same and differs only in its masks.
	 */
	public ShowAutoReloadControllerM() { nInputMapMask = nGestureMapMask = 0; }
    }

    static class ShowAutoReloadController extends V2CAbstractAction {
	public ShowAutoReloadController() {
	    super(0);
	    nInputMapMask = nGestureMapMask = 16;
	}
	public void actionPerformed(ActionEvent e) {
	    // getSourcePanel is called without a pane name here. The cast is to V2CThreadPanel, not
	    // V2CAbstractThreadPanel, so other thread panel subclasses are ignored.
	    V2CPanel p = getSourcePanel(e);
	    if (p instanceof V2CThreadPanel) ((V2CThreadPanel)p).showAutoReloadController(true);
	}
    }

    static class StartAutoScroll extends V2CAbstractAction {
	public StartAutoScroll() { super(0); }
	public void actionPerformed(ActionEvent e) {
	    // Passes the pane name "ThreadView". V2CMain.getDefaultPane is called with the same string
	    // further down.
	    V2CPanel p = getSourcePanel(e, "ThreadView");
	    if (p instanceof V2CAbstractThreadPanel) ((V2CAbstractThreadPanel)p).startAutoScroll();
	}
    }

    static class ConvertToHTML extends V2CAbstractAction {
	public ConvertToHTML() { super(0); }
	public void actionPerformed(ActionEvent e) {
	    V2CPanel p = getSourcePanel(e);
	    if (p instanceof V2CAbstractThreadPanel) ((V2CAbstractThreadPanel)p).convertToHTML();
	}
    }

    static class CloseThreadWithNoNewLink extends V2CAbstractAction {
	public CloseThreadWithNoNewLink() { super(0); }
	public void actionPerformed(ActionEvent e) {
	    // Works through a static call and never looks at the event, so it behaves the same
	    // whatever component triggered it.
	    V2CThreadPanel.closeThreadWithNoNewLink();
	}
    }

    static class FilterResWithLink extends V2CAbstractAction {
	public FilterResWithLink() {
	    super(0);
	    nInputMapMask = nGestureMapMask = 16;
	}
	public void actionPerformed(ActionEvent e) {
	    V2CPanel p = getSourcePanel(e);
	    if (p instanceof V2CThreadPanel) ((V2CThreadPanel)p).filterResWithLink();
	}
    }

    static class CopyLocalDatPath extends V2CAbstractAction {
	public CopyLocalDatPath() { super(0); }
	public void actionPerformed(ActionEvent e) {
	    // getThreadItem can return null, for example when no thread item goes with the event. The
	    // null check turns that case into a no-op instead of a NullPointerException.
	    V2CThreadItem item = getThreadItem(e);
	    if (item != null) item.copyLocalDatPath();
	}
    }

    static class CopyThreadURL extends V2CAbstractAction {
	public CopyThreadURL() { super(0); }
	public void actionPerformed(ActionEvent e) {
	    V2CThreadItem item = getThreadItem(e);
	    if (item != null) item.copyURL();
	}
    }

    static class CopyTitleAndURL extends V2CAbstractAction {
	public CopyTitleAndURL() { super(0); }
	public void actionPerformed(ActionEvent e) {
	    V2CThreadItem item = getThreadItem(e);
	    if (item != null) item.copyTitleAndURL();
	}
    }

    static class CopyTitle extends V2CAbstractAction {
	public CopyTitle() { super(0); }
	public void actionPerformed(ActionEvent e) {
	    V2CThreadItem item = getThreadItem(e);
	    if (item != null) item.copyTitle();
	}
    }

    static class CopyResURL extends V2CAbstractAction {
	public CopyResURL() { super(0); }
	public void actionPerformed(ActionEvent e) {
	    V2CPanel p = getSourcePanel(e);
	    if (p instanceof V2CAbstractThreadPanel) ((V2CAbstractThreadPanel)p).copyResURL();
	}
    }

    static class CopyThisMessageWithReferenceMark extends V2CAbstractAction {
	public CopyThisMessageWithReferenceMark() { super(0); }
	public void actionPerformed(ActionEvent e) {
	    V2CPanel p = getSourcePanel(e);
	    // Passes true to copyThisMessage. This is the only call to that method in this code.
	    if (p instanceof V2CAbstractThreadPanel) ((V2CAbstractThreadPanel)p).copyThisMessage(true);
	}
    }

    static class CopyThisRes extends V2CAbstractAction {
	public CopyThisRes() { super(0); }
	public void actionPerformed(ActionEvent e) {
	    V2CPanel p = getSourcePanel(e);
	    if (p instanceof V2CAbstractThreadPanel) ((V2CAbstractThreadPanel)p).copyThisRes();
	}
    }

    /**
     * Passes false into the shared DisplayPaneHistoryMove, while DisplayPaneHistoryForward passes
     * true. The history direction is the only difference between them.
     */
    static class DisplayPaneHistoryBack extends DisplayPaneHistoryMove {
	public DisplayPaneHistoryBack() { super(false); }
    }

    static class DisplayPaneHistoryForward extends DisplayPaneHistoryMove {
	public DisplayPaneHistoryForward() { super(true); }
    }

    static class DisplayPaneHistoryMove extends V2CAbstractAction {
	/**
	 * Set once in the constructor and read on every actionPerformed call, so each instance always
	 * moves in the same direction.
	 */
	final boolean bForward;
	public DisplayPaneHistoryMove(boolean bForward) {
	    super(0);
	    this.bForward = bForward;
	    nInputMapMask = nGestureMapMask = 16;
	}
	public void actionPerformed(ActionEvent e) {
	    // Ignores the event source and always acts on the default "ThreadView" pane. The move
	    // therefore happens even when the command comes from a component outside that pane.
	    V2CTabbedPane pane = V2CMain.getDefaultPane("ThreadView");
	    if (pane instanceof V2CThreadViewPane)
		((V2CThreadViewPane)pane).historyMove(bForward);
	}
    }

    static class CloseAllPopups extends V2CAbstractAction {
	public CloseAllPopups() {
	    super(0);
	    // Only nInputMapMask is set. nGestureMapMask keeps whatever value the V2CAbstractAction
	    // constructor leaves, unlike the actions above that set both.
	    nInputMapMask = 16;
	}
	public void actionPerformed(ActionEvent e) {
	    V2CPanel p = getSourcePanel(e, "ThreadView");
	    if (p instanceof V2CAbstractThreadPanel)
		((V2CAbstractThreadPanel)p).closeAllPopups();
	}
    }

    static class CloseOnePopup extends V2CAbstractAction {
	public CloseOnePopup() {
	    super(0);
	    nInputMapMask = 16;
	}
	public void actionPerformed(ActionEvent e) {
	    V2CPanel p = getSourcePanel(e, "ThreadView");
	    if (p instanceof V2CAbstractThreadPanel)
		((V2CAbstractThreadPanel)p).closeOnePopup();
	}
    }

    static class ToggleFixPopup extends V2CAbstractAction {
	public ToggleFixPopup() {
	    super(2);
	    nInputMapMask = 16;
	}
	public void actionPerformed(ActionEvent e) {
	    // Unlike the two auto-reload toggles, this toggle neither reads the button state nor calls
	    // setSelected. The toggling happens entirely inside V2CThreadPopup.
	    V2CThreadPopup.toggleFixPopup();
	}
    }

    static class GoToInputResNum extends V2CAbstractAction {
	public GoToInputResNum() {
	    super(0);
	    nInputMapMask = 16;
	}
	public void actionPerformed(ActionEvent e) {
	    V2CPanel p = getSourcePanel(e, "ThreadView");
	    if (p instanceof V2CAbstractThreadPanel)
		((V2CAbstractThreadPanel)p).goToInputResNum();
	}
    }

    static class GoToBookMark extends V2CAbstractAction {
	public GoToBookMark() {
	    super(0);
	    nInputMapMask = nGestureMapMask = 16;
	}
	public void actionPerformed(ActionEvent e) {
	    V2CPanel p = getSourcePanel(e, "ThreadView");
	    if (p instanceof V2CAbstractThreadPanel)
		((V2CAbstractThreadPanel)p).goToBookMark();
	}
    }

    static class ReturnToJumpPosition extends V2CAbstractAction {
	public ReturnToJumpPosition() {
	    super(0);
	    nInputMapMask = nGestureMapMask = 16;
	}
	public void actionPerformed(ActionEvent e) {
	    V2CPanel p = getSourcePanel(e, "ThreadView");
	    if (p instanceof V2CAbstractThreadPanel)
		((V2CAbstractThreadPanel)p).returnToJumpPosition();
	}
    }

    static class GoToMark extends V2CAbstractAction {
	public GoToMark() {
	    super(0);
	    nInputMapMask = nGestureMapMask = 16;
	}
	public void actionPerformed(ActionEvent e) {
	    V2CPanel p = getSourcePanel(e, "ThreadView");
	    if (p instanceof V2CAbstractThreadPanel)
		((V2CAbstractThreadPanel)p).goToMark();
	}
    }

    static class RestoreFilteredState extends V2CAbstractAction {
	public RestoreFilteredState() {
	    super(0);
	    nInputMapMask = nGestureMapMask = 16;
	}
	public void actionPerformed(ActionEvent e) {
	    V2CPanel p = getSourcePanel(e, "ThreadView");
	    if (p instanceof V2CThreadPanel)
		((V2CThreadPanel)p).restoreFilteredState();
	}
    }

    static class RememberFilteredState extends V2CAbstractAction {
	public RememberFilteredState() {
	    super(0);
	    nInputMapMask = nGestureMapMask = 16;
	}
	public void actionPerformed(ActionEvent e) {
	    V2CPanel p = getSourcePanel(e, "ThreadView");
	    if (p instanceof V2CThreadPanel)
		((V2CThreadPanel)p).rememberFilteredState();
	}
    }

    static class MarkViewPosition extends V2CAbstractAction {
	public MarkViewPosition() {
	    super(0);
	    nInputMapMask = nGestureMapMask = 16;
	}
	public void actionPerformed(ActionEvent e) {
	    V2CPanel p = getSourcePanel(e, "ThreadView");
	    if (p instanceof V2CThreadPanel)
		((V2CThreadPanel)p).markViewPosition();
	}
    }

    static class ThreadPanelZoomOut extends V2CAbstractAction {
	public ThreadPanelZoomOut() {
	    super(0);
	    // Only the gesture mask is set here. ThreadPanelZoomIn does the same and differs only in
	    // passing true to changeScale instead of false.
	    nGestureMapMask = 16;
	}
	public void actionPerformed(ActionEvent e) {
	    V2CPanel p = getSourcePanel(e, "ThreadView");
	    if (p instanceof V2CThreadPanel)
		((V2CThreadPanel)p).changeScale(false);
	}
    }

    static class ThreadPanelZoomIn extends V2CAbstractAction {
	public ThreadPanelZoomIn() {
	    super(0);
	    nGestureMapMask = 16;
	}
	public void actionPerformed(ActionEvent e) {
	    V2CPanel p = getSourcePanel(e, "ThreadView");
	    if (p instanceof V2CThreadPanel)
		((V2CThreadPanel)p).changeScale(true);
	}
    }

    static class ThreadPanelPageBottom extends V2CAbstractAction {
	public ThreadPanelPageBottom() {
	    super(0);
	    // The input mask is 17 while the gesture mask stays 16. The eight page and line navigation
	    // actions below all share this pair.
	    nInputMapMask = 17;
	    nGestureMapMask = 16;
	}
	public void actionPerformed(ActionEvent e) {
	    V2CPanel p = getSourcePanel(e, "ThreadView");
	    if (p instanceof V2CAbstractThreadPanel)
		((V2CAbstractThreadPanel)p).goToPageBottom(false);
	}
    }

    static class ThreadPanelPageTop extends V2CAbstractAction {
	public ThreadPanelPageTop() {
	    super(0);
	    nInputMapMask = 17;
	    nGestureMapMask = 16;
	}
	public void actionPerformed(ActionEvent e) {
	    V2CPanel p = getSourcePanel(e, "ThreadView");
	    if (p instanceof V2CAbstractThreadPanel)
		((V2CAbstractThreadPanel)p).goToPageTop(false);
	}
    }

    static class ThreadPanelPageDown extends V2CAbstractAction {
	public ThreadPanelPageDown() {
	    super(0);
	    nInputMapMask = 17;
	    nGestureMapMask = 16;
	}
	public void actionPerformed(ActionEvent e) {
	    V2CPanel p = getSourcePanel(e, "ThreadView");
	    if (p instanceof V2CAbstractThreadPanel)
		((V2CAbstractThreadPanel)p).pageDown(false);
	}
    }

    static class ThreadPanelPageUp extends V2CAbstractAction {
	public ThreadPanelPageUp() {
	    super(0);
	    nInputMapMask = 17;
	    nGestureMapMask = 16;
	}
	public void actionPerformed(ActionEvent e) {
	    V2CPanel p = getSourcePanel(e, "ThreadView");
	    if (p instanceof V2CAbstractThreadPanel)
		((V2CAbstractThreadPanel)p).pageUp(false);
	}
    }

    static class ThreadPanelPreviousRes extends V2CAbstractAction {
	public ThreadPanelPreviousRes() {
	    super(0);
	    nInputMapMask = 17;
	    nGestureMapMask = 16;
	}
	public void actionPerformed(ActionEvent e) {
	    V2CPanel p = getSourcePanel(e, "ThreadView");
	    if (p instanceof V2CAbstractThreadPanel)
		((V2CAbstractThreadPanel)p).goToPreviousRes(false);
	}
    }

    static class ThreadPanelTopOfNewRes extends V2CAbstractAction {
	public ThreadPanelTopOfNewRes() {
	    super(0);
	    nInputMapMask = 17;
	    nGestureMapMask = 16;
	}
	public void actionPerformed(ActionEvent e) {
	    V2CPanel p = getSourcePanel(e, "ThreadView");
	    if (p instanceof V2CAbstractThreadPanel)
		((V2CAbstractThreadPanel)p).goToTopOfNewRes(false);
	}
    }

    static class ThreadPanelNextRes extends V2CAbstractAction {
	public ThreadPanelNextRes() {
	    super(0);
	    nInputMapMask = 17;
	    nGestureMapMask = 16;
	}
	public void actionPerformed(ActionEvent e) {
	    V2CPanel p = getSourcePanel(e, "ThreadView");
	    if (p instanceof V2CAbstractThreadPanel)
		((V2CAbstractThreadPanel)p).goToNextRes(false);
	}
    }

    static class ThreadPanelLineDown extends V2CAbstractAction {
	public ThreadPanelLineDown() {
	    super(0);
	    nInputMapMask = 17;
	    nGestureMapMask = 16;
	}
	public void actionPerformed(ActionEvent e) {
	    V2CPanel p = getSourcePanel(e, "ThreadView");
	    if (p instanceof V2CAbstractThreadPanel)
		((V2CAbstractThreadPanel)p).unitDown(false);
	}
    }

    static class ThreadPanelLineUp extends V2CAbstractAction {
	public ThreadPanelLineUp() {
	    super(0);
	    nInputMapMask = 17;
	    nGestureMapMask = 16;
	}
	public void actionPerformed(ActionEvent e) {
	    V2CPanel p = getSourcePanel(e, "ThreadView");
	    if (p instanceof V2CAbstractThreadPanel)
		((V2CAbstractThreadPanel)p).unitUp(false);
	}
    }

    static class TablePageDown extends V2CAbstractAction {
	public TablePageDown() {
	    super(0);
	    // Uses mask 8 on the input map only and looks up the panel under the "ThreadList" name. It
	    // acts only when that panel is a V2CListTable, passing true to page down; TablePageUp
	    // passes false.
	    nInputMapMask = 8;
	}
	public void actionPerformed(ActionEvent e) {
	    V2CPanel p = getSourcePanel(e, "ThreadList");
	    if (p instanceof V2CListTable)
		((V2CListTable)p).pageScroll(true);
	}
    }

    static class TablePageUp extends V2CAbstractAction {
	public TablePageUp() {
	    super(0);
	    nInputMapMask = 8;
	}
	public void actionPerformed(ActionEvent e) {
	    V2CPanel p = getSourcePanel(e, "ThreadList");
	    if (p instanceof V2CListTable)
		((V2CListTable)p).pageScroll(false);
	}
    }

    static class ShowClearLogPanel extends V2CAbstractAction {
	public ShowClearLogPanel() { super(0); }
	public void actionPerformed(ActionEvent e) {
	    // Looks up the panel under the name "Board" and accepts two unrelated panel classes. Each
	    // class has its own showClearLogPanel, so both casts are needed.
	    V2CPanel p = getSourcePanel(e, "Board");
	    if (p instanceof V2CBoardTree)
		((V2CBoardTree)p).showClearLogPanel();
	    else if (p instanceof V2CFavoritePanel)
		((V2CFavoritePanel)p).showClearLogPanel();
	}
    }

    static class LogSearch extends V2CAbstractAction {
	public LogSearch() {
	    super(0);
	    nInputMapMask = 1;
	}
	public void actionPerformed(ActionEvent e) {
	    // Without a source panel, the target is taken from the invoking component instead. With a
	    // panel, dispatch goes by panel class, and classes other than the three below do nothing.
	    V2CPanel p = getSourcePanel(e);
	    if (p == null) {
		Component c = getInvoker(e);
		// Only a V2CToolBarItemButton carries an item to search in. Any other invoker, including
		// none, ends in the global V2CBBS.logSearch call.
		if (c instanceof V2CToolBarItemButton) {
		    Object obj = ((V2CToolBarItemButton)c).getItem();
		    if (obj instanceof V2CBoardItem) {
			V2CBoardItem item = (V2CBoardItem)obj;
			// A single board is wrapped in a one-element array so it uses the same showPanel entry
			// as a whole category. The board's name becomes the panel label.
			V2CLogSearchPanel.showPanel(new V2CBoardItem[] { item }, item.getName(), false);
		    } else if (obj instanceof V2CFavoritePanel) {
			((V2CFavoritePanel)obj).logSearch();
		    } else if (obj instanceof V2CBoardCategoryItem) {
			V2CBoardCategoryItem item = (V2CBoardCategoryItem)obj;
			// createBoardList may yield null, and the check skips showing the panel in that case.
			// A toolbar item of any other class does nothing at all.
			V2CBoardItem[] boardList = item.createBoardList();
			if (boardList != null) V2CLogSearchPanel.showPanel(boardList, item.getName(), false);
		    }
		} else V2CBBS.logSearch();
	    } else if (p instanceof V2CBoardTree)
		((V2CBoardTree)p).logSearchInSelectedItem();
	    else if (p instanceof V2CFavoritePanel)
		((V2CFavoritePanel)p).logSearchInSelectedItem();
	    else if (p instanceof V2CThreadList)
		((V2CThreadList)p).logSearchInSelectedThreads();
	}
    }

    static class WebThreadSearch extends V2CAbstractAction {
	public WebThreadSearch() {
	    super(0);
	    nInputMapMask = nGestureMapMask = 1;
	}
	public void actionPerformed(ActionEvent e) {
	    V2CPanel p = getSourcePanel(e);
	    // Only a thread panel searches with its selected text. Every other outcome, including a
	    // null panel, opens the general web search panel.
	    if (p instanceof V2CAbstractThreadPanel)
		((V2CAbstractThreadPanel)p).webSearchWithSelText();
	    else
		V2CWebThreadSearchPanel.showPanel();
	}
    }

    static class FindPrevious extends V2CAbstractAction {
	public FindPrevious() {
	    super(0);
	    nInputMapMask = 25;
	    nGestureMapMask = 1;
	}
	public void actionPerformed(ActionEvent e) {
	    // FindPrevious and FindNext ignore the event and differ only in the direction flag passed
	    // to V2CFindPanel.doFind: false here, true in FindNext.
	    V2CFindPanel.doFind(false);
	}
    }

    static class FindNext extends V2CAbstractAction {
	public FindNext() {
	    super(0);
	    nInputMapMask = 25;
	    nGestureMapMask = 1;
	}
	public void actionPerformed(ActionEvent e) {
	    V2CFindPanel.doFind(true);
	}
    }

    static class Find extends V2CAbstractAction {
	public Find() {
	    super(0);
	    nInputMapMask = 25;
	    nGestureMapMask = 1;
	}
	public void actionPerformed(ActionEvent e) {
	    // The standard KeyboardFocusManager returns null when no component in this application's
	    // context holds focus, so the search is skipped in that case.
	    if (KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() == null) return;

	    V2CPanel lfp = V2CTabbedPane.getLastFocusedPanel();
	    V2CPanel p = null;
	    V2CTabbedPane pane = null;

	    // The last focused panel's class picks the pane to check: V2CThreadPanel gives the display
	    // pane, V2CListTable the table pane, V2CTree the tree pane. A web browser panel ends the
	    // action silently, and any other class leaves pane null.
	    if (lfp instanceof V2CThreadPanel)
		pane = V2CMain.getDisplayPane();
	    else if (lfp instanceof V2CListTable)
		pane = V2CMain.getTablePane();
	    else if (lfp instanceof V2CTree)
		pane = V2CMain.getTreePane();
	    else if (lfp instanceof V2CWebBrowserPanel)
		return;

	    if (pane != null) p = pane.getSelectedPanel();

	    // The last focused panel is trusted only while it is still the selected panel of its own
	    // pane. Example: a list table that lost its tab to another table fails the test, so p is
	    // chosen again from the fallback chain.
	    if (lfp == null || lfp != p) {
		p = V2CMain.getDisplayPane().getSelectedPanel();
		// The display pane may select a panel that is not a V2CThreadPanel, and such a panel is
		// dropped here. The search then tries the table pane and then the tree pane, stopping at
		// the first non-null selection.
		if (!(p instanceof V2CThreadPanel)) p = null;
		if (p == null) p = V2CMain.getTablePane().getSelectedPanel();
		if (p == null) p = V2CMain.getTreePane().getSelectedPanel();
	    }

	    // A fallback from the table or tree pane may be of any class. Only the three classes below
	    // get a find call; anything else, or null, does nothing.
	    if (p instanceof V2CThreadPanel)
		((V2CThreadPanel)p).find();
	    else if (p instanceof V2CListTable)
		((V2CListTable)p).find();
	    else if (p instanceof V2CTree)
		((V2CTree)p).find();
	}
    }
}
