/*
 * Defines the program's Swing actions as nested subclasses of V2CAbstractAction. Each subclass's
 * actionPerformed first finds a target: the panel or tabbed pane resolved from the event, the
 * invoking component, or the panel selected in V2CMain.getTablePane(). It then checks the target's
 * type with instanceof and forwards to one method on it; if the type does not match, it does
 * nothing. Constructors pass an int to the superclass and may then overwrite the inherited
 * nInputMapMask and nGestureMapMask fields or disable the action. Toggle actions read the button
 * state, record it with setSelected, and pass it on.
 */
package org.welrazo.v2c;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

public class V2CAction implements V2CInputMapConstants, V2CGestureMapConstants
{
	/**
	 * Acts only when the panel resolved from the event is a V2CThreadPanel. Any other panel is
	 * ignored, and so is a null result, since instanceof is false for null.
	 */
	static class ResetThreadViewDisplay extends V2CAbstractAction
	{
		public ResetThreadViewDisplay()
		{
			super(0);
		}

		public void actionPerformed(ActionEvent e)
		{
			V2CPanel source = getSourcePanel(e);
			if (source instanceof V2CThreadPanel) {
				((V2CThreadPanel) source).resetDisplay();
			}
		}
	}

	static class GetThread extends V2CAbstractAction
	{
		public GetThread()
		{
			super(0);
		}

		public void actionPerformed(ActionEvent e)
		{
			V2CPanel source = getSourcePanel(e);
			if (source instanceof V2CThreadPanel) {
				((V2CThreadPanel) source).getThread();
			}
		}
	}

	/**
	 * Ignores the event entirely and calls the static openThreadTabList with all three flags true.
	 * UpdateThreadTabList differs only in passing false as the third flag.
	 */
	static class UpdateAndRoundThreadTabList extends V2CAbstractAction
	{
		public UpdateAndRoundThreadTabList()
		{
			super(0);
			nInputMapMask = 16;
			nGestureMapMask = 16;
		}

		public void actionPerformed(ActionEvent e)
		{
			V2CThreadTabList.openThreadTabList(true, true, true);
		}
	}

	static class UpdateThreadTabList extends V2CAbstractAction
	{
		public UpdateThreadTabList()
		{
			super(0);
			nInputMapMask = 16;
			nGestureMapMask = 16;
		}

		public void actionPerformed(ActionEvent e)
		{
			V2CThreadTabList.openThreadTabList(true, true, false);
		}
	}

	static class UpdateThread extends V2CAbstractAction
	{
		public UpdateThread()
		{
			super(0);
			nInputMapMask = 17;
			nGestureMapMask = 16;
		}

		/**
		 * Tries the resolved panel as a thread view, then as a browser panel, then as something
		 * nested inside a write panel. With no panel at all, it falls back to the thread view
		 * history.
		 */
		public void actionPerformed(ActionEvent e)
		{
			V2CPanel source = getSourcePanel(e);
			if (source != null) {
				if (source instanceof V2CThreadPanel) {
					((V2CThreadPanel) source).updateThreadExplicit();
				}
				else if (source instanceof V2CWebBrowserPanel) {
					((V2CWebBrowserPanel) source).refresh();
				}
				else {
					// Walks up the Swing hierarchy from the panel to an enclosing V2CWritePanel.
					// This needs the panel object to be a Component for the cast. If there is no
					// such ancestor, nothing happens.
					Container parent = SwingUtilities.getAncestorOfClass(V2CWritePanel.class, (Component) source);
					if (parent != null) {
						((V2CWritePanel) parent).updateThread();
					}
				}
			}
			else {
				// Reached only when getSourcePanel returned null; the event itself is handed to
				// the history so it can open its top item.
				V2CThreadViewHistory.openTopItem(e);
			}
		}
	}

	static class ListAllThread extends V2CAbstractAction
	{
		public ListAllThread()
		{
			super(0);
		}

		public void actionPerformed(ActionEvent e)
		{
			V2CPanel source = getSourcePanel(e);
			if (source instanceof V2CThreadList) {
				((V2CThreadList) source).listAllThread();
			}
		}
	}

	/**
	 * Unlike the neighbouring list actions, this one works only on a V2CBoardList, not a
	 * V2CThreadList.
	 */
	static class FilterThreadWithLog extends V2CAbstractAction
	{
		public FilterThreadWithLog()
		{
			super(0);
			nInputMapMask = 8;
		}

		public void actionPerformed(ActionEvent e)
		{
			V2CPanel source = getSourcePanel(e);
			if (source instanceof V2CBoardList) {
				((V2CBoardList) source).filterThreadWithLog();
			}
		}
	}

	/**
	 * Java runs DeleteLog's constructor first, which sets the masks to 24 and 16. This constructor
	 * then resets both to 0, so the class keeps DeleteLog's behaviour with zeroed masks.
	 */
	static class DeleteLogM extends DeleteLog
	{
		public DeleteLogM()
		{
			nInputMapMask = 0;
			nGestureMapMask = 0;
		}
	}

	static class DeleteLog extends V2CAbstractAction
	{
		public DeleteLog()
		{
			super(0);
			nInputMapMask = 24;
			nGestureMapMask = 16;
		}

		/**
		 * A thread list deletes the logs of its selected rows, while a thread panel deletes its
		 * own log with false. CloseDeletingLog makes the same call with true.
		 */
		public void actionPerformed(ActionEvent e)
		{
			V2CPanel source = getSourcePanel(e);
			if (source instanceof V2CThreadList) {
				((V2CThreadList) source).deleteSelectedLogs();
			}
			else if (source instanceof V2CThreadPanel) {
				((V2CThreadPanel) source).deleteLog(false);
			}
		}
	}

	/**
	 * The inheritance runs the other way from DeleteLogM. The M class is the base and leaves the
	 * masks at the superclass defaults, and this subclass adds 8 to both after the base
	 * constructor has run.
	 */
	static class UpdateAndRoundList extends UpdateAndRoundListM
	{
		public UpdateAndRoundList()
		{
			nInputMapMask = 8;
			nGestureMapMask = 8;
		}
	}

	static class UpdateAndRoundListM extends V2CAbstractAction
	{
		public UpdateAndRoundListM()
		{
			super(0);
		}

		public void actionPerformed(ActionEvent e)
		{
			// Uses the panel currently selected in the table pane rather than the event's source.
			// The list shown there is rounded no matter where the action was triggered from.
			V2CPanel source = V2CMain.getTablePane().getSelectedPanel();
			if (source instanceof V2CThreadList) {
				((V2CThreadList) source).updateAndRoundList();
			}
		}
	}

	/**
	 * Same pairing as UpdateAndRoundList: the subclass only adds masks on top of RoundM's
	 * behaviour.
	 */
	static class Round extends RoundM
	{
		public Round()
		{
			nInputMapMask = 8;
			nGestureMapMask = 8;
		}
	}

	static class RoundM extends V2CAbstractAction
	{
		public RoundM()
		{
			super(0);
		}

		public void actionPerformed(ActionEvent e)
		{
			V2CPanel source = V2CMain.getTablePane().getSelectedPanel();
			if (source instanceof V2CThreadList) {
				((V2CThreadList) source).roundList();
			}
		}
	}

	static class PeriodicRound extends V2CAbstractAction
	{
		public PeriodicRound()
		{
			super(2);
		}

		public void actionPerformed(ActionEvent e)
		{
			// Returns early unless the invoker is a JButton, so any other invoker leaves the round
			// setting unchanged. getButtonState then reads the state from that button.
			if (!(getInvoker(e) instanceof JButton)) {
				return;
			}
			boolean state = getButtonState(e.getSource());
			V2CPanel source = V2CMain.getTablePane().getSelectedPanel();
			// The state is applied only if the selected panel is a V2CThreadTabList; a plain
			// thread list is skipped here.
			if (source instanceof V2CThreadTabList) {
				((V2CThreadTabList) source).periodicRound(state);
			}
		}
	}

	static class AutoUpdateCheckAndMail extends V2CAbstractAction
	{
		public AutoUpdateCheckAndMail()
		{
			super(2);
		}

		public void actionPerformed(ActionEvent e)
		{
			if (!(getInvoker(e) instanceof JButton)) {
				return;
			}
			// Same guard as PeriodicRound, but the target is any V2CThreadList, and the button
			// state switches its combined update check and mail setting.
			boolean state = getButtonState(e.getSource());
			V2CPanel source = V2CMain.getTablePane().getSelectedPanel();
			if (source instanceof V2CThreadList) {
				((V2CThreadList) source).setAutoUpdateCheckAndMail(state);
			}
		}
	}

	static class StartAutoUpdateCheck extends V2CAbstractAction
	{
		public StartAutoUpdateCheck()
		{
			super(2);
		}

		public void actionPerformed(ActionEvent e)
		{
			if (!(getInvoker(e) instanceof JButton)) {
				return;
			}
			boolean state = getButtonState(e.getSource());
			V2CPanel source = V2CMain.getTablePane().getSelectedPanel();
			if (source instanceof V2CThreadList) {
				((V2CThreadList) source).setAutoUpdateCheck(state);
			}
		}
	}

	static class ToggleOpenRoundThread extends V2CAbstractAction
	{
		public ToggleOpenRoundThread()
		{
			super(2);
		}

		public void actionPerformed(ActionEvent e)
		{
			// There is no invoker check, unlike the button-only toggles above. The state is
			// mirrored onto this action and then passed to a static setter, so it is not tied to
			// any one list.
			boolean state = getButtonState(e.getSource());
			setSelected(state);
			V2CThreadList.setOpenRoundThread(state);
		}
	}

	static class UpdateList extends V2CAbstractAction
	{
		public UpdateList()
		{
			super(0);
			nInputMapMask = 25;
			nGestureMapMask = 24;
		}

		public void actionPerformed(ActionEvent e)
		{
			// Only a V2CListTable taken from the event is kept. Any other panel, or null, is
			// replaced by the table pane's selected panel, which may itself be null.
			V2CPanel source = getSourcePanel(e);
			if (!(source instanceof V2CListTable)) {
				source = V2CMain.getTablePane().getSelectedPanel();
			}
			if (source != null) {
				if (source instanceof V2CThreadList) {
					// A shift-click on a toolbar JButton runs the heavier updateAndRoundList. The
					// same modifier from a non-button source still goes to checkList(true).
					if (e.getSource() instanceof JButton && (e.getModifiers() & ActionEvent.SHIFT_MASK) != 0) {
						((V2CThreadList) source).updateAndRoundList();
					}
					else {
						((V2CThreadList) source).checkList(true);
					}
				}
				else if (source instanceof V2CRSSEntryList) {
					((V2CRSSEntryList) source).openList(true);
				}
				else if (source instanceof V2CImageCacheList) {
					((V2CImageCacheList) source).openList(false);
				}
				else if (source instanceof V2CTextMarkerList) {
					((V2CTextMarkerList) source).openList(false);
				}
			}
			else {
				// Reached only when neither the event nor the table pane yielded a panel; the
				// thread list history then opens its top item from the event.
				V2CThreadListHistory.openTopItem(e);
			}
		}
	}

	static class ConfigurePaneTab extends V2CAbstractAction
	{
		public ConfigurePaneTab()
		{
			super(0);
		}

		public void actionPerformed(ActionEvent e)
		{
			// Uses the component the action was invoked on instead of a resolved panel, so it
			// reacts only when that component is itself a V2CTabbedPane.
			Component source = getInvoker(e);
			if (source instanceof V2CTabbedPane) {
				((V2CTabbedPane) source).configureTab();
			}
		}
	}

	static class ToggleRestoreOpenTabs extends V2CAbstractAction
	{
		public ToggleRestoreOpenTabs()
		{
			super(2);
		}

		public void actionPerformed(ActionEvent e)
		{
			// The action's own selected state is set before the pane is updated, so they stay in
			// step even when the invoker is not a tabbed pane.
			boolean state = getButtonState(e.getSource());
			setSelected(state);
			Component source = getInvoker(e);
			if (source instanceof V2CTabbedPane) {
				((V2CTabbedPane) source).setRestoreOpenTabs(state);
			}
		}
	}

	static class ToggleScrollTabLayout extends V2CAbstractAction
	{
		public ToggleScrollTabLayout()
		{
			super(2);
			// On Macintosh the action starts disabled, so the layout toggle cannot be used there.
			if (V2CApp.isMacintosh()) {
				setEnabled(false);
			}
		}

		public void actionPerformed(ActionEvent e)
		{
			boolean state = getButtonState(e.getSource());
			setSelected(state);
			Component source = getInvoker(e);
			if (source instanceof V2CTabbedPane) {
				((V2CTabbedPane) source).setScrollTabLayout(state);
			}
		}
	}

	static class SelectRightTab extends V2CAbstractAction
	{
		public SelectRightTab()
		{
			super(0);
			nInputMapMask = 25;
			nGestureMapMask = 1;
		}

		public void actionPerformed(ActionEvent e)
		{
			// If the event yields no pane, the focused pane is used instead. The boolean passed to
			// selectNextTab is true here and false in SelectLeftTab.
			V2CTabbedPane source = getSourcePane(e);
			if (source == null) {
				source = V2CTabbedPane.getFocusedPane();
			}
			if (source != null) {
				source.selectNextTab(true);
			}
		}
	}

	static class SelectLeftTab extends V2CAbstractAction
	{
		public SelectLeftTab()
		{
			super(0);
			nInputMapMask = 25;
			nGestureMapMask = 1;
		}

		public void actionPerformed(ActionEvent e)
		{
			V2CTabbedPane source = getSourcePane(e);
			if (source == null) {
				source = V2CTabbedPane.getFocusedPane();
			}
			if (source != null) {
				source.selectNextTab(false);
			}
		}
	}

	static class ToggleTabLock extends V2CAbstractAction
	{
		public ToggleTabLock()
		{
			super(2);
		}

		public void actionPerformed(ActionEvent e)
		{
			boolean state = getButtonState(e.getSource());
			setSelected(state);
			Component source = getInvoker(e);
			if (source instanceof V2CTabbedPane) {
				((V2CTabbedPane) source).setTabLock(state);
			}
		}
	}

	static class CloseRightTabs extends V2CAbstractAction
	{
		public CloseRightTabs()
		{
			super(0);
			nGestureMapMask = 1;
		}

		public void actionPerformed(ActionEvent e)
		{
			// Unlike SelectRightTab and CloseTab, there is no fallback to the focused pane, so a
			// null result from the event does nothing. The same holds for the other Close*Tabs
			// actions.
			V2CTabbedPane source = getSourcePane(e);
			if (source != null) {
				source.removeRightTabs();
			}
		}
	}

	static class CloseLeftTabs extends V2CAbstractAction
	{
		public CloseLeftTabs()
		{
			super(0);
			nGestureMapMask = 1;
		}

		public void actionPerformed(ActionEvent e)
		{
			V2CTabbedPane source = getSourcePane(e);
			if (source != null) {
				source.removeLeftTabs();
			}
		}
	}

	static class CloseOtherTabs extends V2CAbstractAction
	{
		public CloseOtherTabs()
		{
			super(0);
			nGestureMapMask = 1;
		}

		public void actionPerformed(ActionEvent e)
		{
			V2CTabbedPane source = getSourcePane(e);
			if (source != null) {
				source.removeOtherTabs();
			}
		}
	}

	static class CloseAllTabs extends V2CAbstractAction
	{
		public CloseAllTabs()
		{
			super(0);
			nGestureMapMask = 1;
		}

		public void actionPerformed(ActionEvent e)
		{
			V2CTabbedPane source = getSourcePane(e);
			if (source != null) {
				// The false passed to removeAllTabs is the only difference from a bare call and is
				// fixed for this action.
				source.removeAllTabs(false);
			}
		}
	}

	static class CloseDeletingLog extends V2CAbstractAction
	{
		public CloseDeletingLog()
		{
			super(0);
			nGestureMapMask = 16;
		}

		public void actionPerformed(ActionEvent e)
		{
			V2CPanel source = getSourcePanel(e);
			if (source instanceof V2CThreadPanel) {
				((V2CThreadPanel) source).deleteLog(true);
			}
		}
	}

	static class CloseTab extends V2CAbstractAction
	{
		public CloseTab()
		{
			super(0);
			nInputMapMask = 17;
			nGestureMapMask = 17;
		}

		public void actionPerformed(ActionEvent e)
		{
			// Falls back to the focused pane when the event names none.
			V2CTabbedPane source = getSourcePane(e);
			if (source == null) {
				source = V2CTabbedPane.getFocusedPane();
			}
			// A write panel resolved here is swapped for its enclosing V2CTabbedPane, so the
			// selected tab of the containing pane is closed instead. If there is no such ancestor,
			// source becomes null and nothing is removed.
			if (source instanceof V2CWritePanel) {
				source = (V2CTabbedPane) SwingUtilities.getAncestorOfClass(V2CTabbedPane.class, source);
			}
			if (source != null) {
				source.removeSelectedTab();
			}
		}
	}

	static class SaveGraph extends V2CAbstractAction
	{
		public SaveGraph()
		{
			super(0);
		}

		public void actionPerformed(ActionEvent e)
		{
			// The panel is resolved with the "ThreadView" argument, and the graph is saved only
			// for a V2CThreadPanel.
			V2CPanel source = getSourcePanel(e, "ThreadView");
			if (source instanceof V2CThreadPanel) {
				((V2CThreadPanel) source).saveGraph();
			}
		}
	}

	static class ShowGraphController extends V2CAbstractAction
	{
		public ShowGraphController()
		{
			super(0);
			nInputMapMask = 16;
		}

		public void actionPerformed(ActionEvent e)
		{
			V2CPanel source = getSourcePanel(e, "ThreadView");
			if (source instanceof V2CThreadPanel) {
				((V2CThreadPanel) source).showGraphController();
			}
		}
	}

	static class ToggleGraphMode extends V2CAbstractAction
	{
		public ToggleGraphMode()
		{
			// The action starts disabled, so it does nothing until enabled elsewhere.
			super(2);
			nInputMapMask = 16;
			nGestureMapMask = 16;
			setEnabled(false);
		}

		public void actionPerformed(ActionEvent e)
		{
			Object source = e.getSource();
			// A button gives its own isSelected value. Any other source flips the inherited
			// bSelectedState: if bSelectedState is true, selected becomes false.
			boolean selected = source instanceof AbstractButton ? ((AbstractButton) source).isSelected() : !bSelectedState;
			V2CPanel panel = getSourcePanel(e, "ThreadView");
			if (panel instanceof V2CThreadPanel) {
				((V2CThreadPanel) panel).setGraphMode(selected, false);
			}
		}
	}

	static class OpenWriteWindow extends V2CAbstractAction
	{
		public OpenWriteWindow()
		{
			super(0);
			nInputMapMask = 48;
			nGestureMapMask = 16;
			setEnabled(false);
		}

		public void actionPerformed(ActionEvent e)
		{
			// Both panel types receive toggleWritePanel(true). OpenWritePanelInside makes the same
			// calls with false, and OpenWritePanel calls the no-argument toggle or closeWritePanel
			// instead.
			V2CPanel source = getSourcePanel(e, "ThreadView");
			if (source instanceof V2CThreadPanel) {
				((V2CThreadPanel) source).toggleWritePanel(true);
			}
			else if (source instanceof V2CWriteMessagePanel) {
				((V2CWriteMessagePanel) source).toggleWritePanel(true);
			}
		}
	}

	static class OpenWritePanelInside extends V2CAbstractAction
	{
		public OpenWritePanelInside()
		{
			super(0);
			nInputMapMask = 48;
			nGestureMapMask = 16;
			setEnabled(false);
		}

		public void actionPerformed(ActionEvent e)
		{
			V2CPanel source = getSourcePanel(e, "ThreadView");
			if (source instanceof V2CThreadPanel) {
				((V2CThreadPanel) source).toggleWritePanel(false);
			}
			else if (source instanceof V2CWriteMessagePanel) {
				((V2CWriteMessagePanel) source).toggleWritePanel(false);
			}
		}
	}

	static class OpenWritePanel extends V2CAbstractAction
	{
		public OpenWritePanel()
		{
			super(2);
			nInputMapMask = 48;
			nGestureMapMask = 16;
			setEnabled(false);
		}

		public void actionPerformed(ActionEvent e)
		{
			// For a write message panel this always closes rather than toggles, whatever its
			// current state.
			V2CPanel source = getSourcePanel(e, "ThreadView");
			if (source instanceof V2CThreadPanel) {
				((V2CThreadPanel) source).toggleWritePanel();
			}
			else if (source instanceof V2CWriteMessagePanel) {
				((V2CWriteMessagePanel) source).closeWritePanel();
			}
		}
	}

	static class OpenNextThreadWithNewResWithNewTab extends V2CAbstractAction
	{
		public OpenNextThreadWithNewResWithNewTab()
		{
			super(0);
			nInputMapMask = 24;
			nGestureMapMask = 24;
		}

		public void actionPerformed(ActionEvent e)
		{
			// Works on the panel selected under "ThreadList" rather than the event source. The
			// boolean is true here and false in OpenNextThreadWithNewRes.
			V2CPanel source = getSelectedPanel("ThreadList");
			if (source instanceof V2CThreadList) {
				((V2CThreadList) source).openNextThreadWithNewRes(true);
			}
		}
	}

	static class OpenNextThreadWithNewRes extends V2CAbstractAction
	{
		public OpenNextThreadWithNewRes()
		{
			super(0);
			nInputMapMask = 24;
			nGestureMapMask = 24;
		}

		public void actionPerformed(ActionEvent e)
		{
			V2CPanel source = getSelectedPanel("ThreadList");
			if (source instanceof V2CThreadList) {
				((V2CThreadList) source).openNextThreadWithNewRes(false);
			}
		}
	}

	static class GetThreadWithMoritapo extends V2CAbstractAction
	{
		public GetThreadWithMoritapo()
		{
			super(0);
		}

		public void actionPerformed(ActionEvent e)
		{
			// Accepts any V2CAbstractThreadPanel, a broader check than the V2CThreadPanel tests
			// used by most actions in this class.
			V2CPanel source = getSourcePanel(e);
			if (source instanceof V2CAbstractThreadPanel) {
				((V2CAbstractThreadPanel) source).getThreadWithMoritapo();
			}
		}
	}

	static class OpenThreadOutside extends V2CAbstractAction
	{
		public OpenThreadOutside()
		{
			super(0);
		}

		public void actionPerformed(ActionEvent evt)
		{
			// Checks thread list, then favorites panel, then thread panel, and only the first
			// match is used.
			V2CPanel source = getSourcePanel(evt);
			if (source instanceof V2CThreadList) {
				((V2CThreadList) source).openSelectedThreadOutside();
			}
			else if (source instanceof V2CFavoritePanel) {
				((V2CFavoritePanel) source).openSelectedItemOutside();
			}
			else if (source instanceof V2CAbstractThreadPanel) {
				((V2CAbstractThreadPanel) source).openThreadOutside();
			}
		}
	}

	/**
	 * Each OpenThread subclass only chooses the boolean pair for the superclass constructor:
	 * (true, true) here, (false, true) in OpenThreadBackground and (true, false) in
	 * OpenThreadWithNewTab. The first two then set the gesture mask to 8.
	 */
	static class OpenThreadWithNewTabBackground extends OpenThread
	{
		public OpenThreadWithNewTabBackground()
		{
			super(true, true);
			nGestureMapMask = 8;
		}
	}

	static class OpenThreadBackground extends OpenThread
	{
		public OpenThreadBackground()
		{
			super(false, true);
			nGestureMapMask = 8;
		}
	}

	static class OpenThreadWithNewTab extends OpenThread
	{
		public OpenThreadWithNewTab()
		{
			super(true, false);
		}
	}
}
