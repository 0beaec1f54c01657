package org.welrazo.v2c;

import java.awt.Component;
import java.awt.event.ActionEvent;

public class V2CAction implements V2CInputMapConstants, V2CGestureMapConstants {

    static class ResNumPopup extends V2CAbstractAction {

	private final char cPopupAction;

	@Override
	public void actionPerformed(ActionEvent ev) {
	    V2CPanel panel = getGestureSourcePanel(ev, "ThreadView");
	    // Does nothing unless the thread view resolves to a thread panel. cPopupAction is passed
	    // through unchanged.
	    if (!(panel instanceof V2CAbstractThreadPanel)) return;
	    ((V2CAbstractThreadPanel)panel).resPopup(cPopupAction);
	}

	public ResNumPopup() {
	    // The no-argument form uses 'R', and IDPopup passes 'I' through the char constructor.
	    this('R');
	}

	ResNumPopup(char cPopupAction) {
	    super(0);
	    this.cPopupAction = cPopupAction;
	    nInputMapMask = 16;
	}
    }

    private static class SetImageScale extends V2CAbstractAction {

	final int nImageScale;

	@Override
	public void actionPerformed(ActionEvent ev) {
	    V2CPanel panel = getSourcePanel(ev);
	    if (panel instanceof V2CAbstractImagePanel) {
		((V2CAbstractImagePanel)panel).setImageScale(nImageScale);
	    }
	}

	public SetImageScale(int scale) {
	    super(0);
	    nImageScale = scale;
	    nInputMapMask = 2048;
	    nGestureMapMask = 512;
	}
    }

    private static class ZoomImage extends V2CAbstractAction {

	final double dFactor;
	final boolean bLeft;

	@Override
	public void actionPerformed(ActionEvent ev) {
	    V2CPanel panel = getSourcePanel(ev);
	    if (panel instanceof V2CAbstractImagePanel) {
		// A positive factor zooms by that factor, and anything else rotates instead. The boolean
		// constructor passes 0.0, so it always rotates. The double constructor fixes bLeft to
		// false, so a factor of 0 or below rotates right rather than zooming.
		if (dFactor > 0.0) {  // zoom
		    ((V2CAbstractImagePanel)panel).zoomImage(dFactor);
		} else {  // rotate
		    ((V2CAbstractImagePanel)panel).rotateImage(bLeft);
		}
	    }
	}

	public ZoomImage(boolean left) {
	    this(0.0, left);
	}

	public ZoomImage(double factor) {
	    this(factor, false);
	}

	/**
	 * Zoom and rotate share this private constructor. Only the rotate path reads bLeft, and only
	 * the zoom path reads dFactor.
	 */
	private ZoomImage(double factor, boolean left) {
	    super(0);
	    dFactor = factor;
	    bLeft = left;
	    nInputMapMask = 2048;
	    nGestureMapMask = 512;
	}
    }

    static class FocusDisplaySearch extends V2CAbstractAction {

	public FocusDisplaySearch() {
	    super(0);
	    nInputMapMask = 17;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
	    V2CAbstractMiniSearch search =
		V2CAbstractMiniSearch.getInstance(2, false);
	    // Focus moves only if the instance exists and is showing. Otherwise the action does
	    // nothing and nothing is created, since false is passed.
	    if (search != null && search.isShowing()) {
		search.requestFocusToTextField();
	    }
	}
    }

    static class FocusTableSearch extends V2CAbstractAction {

	public FocusTableSearch() {
	    super(0);
	    nInputMapMask = 9;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
	    V2CAbstractMiniSearch search =
		V2CAbstractMiniSearch.getInstance(1, false);
	    // Same rule as FocusDisplaySearch, for the other mini-search instance: it never creates
	    // one and only focuses a visible instance.
	    if (search != null && search.isShowing()) {
		search.requestFocusToTextField();
	    }
	}
    }

    static class GenerateCharacterReference extends V2CAbstractAction {

	@Override
	public void actionPerformed(ActionEvent ev) {
	    V2CPanel panel = getSourcePanel(ev);
	    if (panel instanceof V2CWriteMessagePanel) {
		((V2CWriteMessagePanel)panel).generateCharacterReference
		    (ev.getActionCommand());
	    } else {
		// Without a write-message panel, the name/mail field that invoked the action gets the same
		// action command.
		Component invoker = getInvoker(ev);
		if (invoker instanceof V2CNameAndMail) {
		    ((V2CNameAndMail)invoker).generateCharacterReference
			(ev.getActionCommand());
		}
	    }
	}

	public GenerateCharacterReference() {
	    super(0);
	}
    }

    static class GetBoardList extends V2CAbstractAction {

	@Override
	public void actionPerformed(ActionEvent ev) {
	    V2CPanel panel = getSourcePanel(ev, "Board");
	    if (!(panel instanceof V2CBoardTree)) return;
	    ((V2CBoardTree)panel).updateTreeModel(false);
	}

	public GetBoardList() {
	    super(0);
	}
    }

    static class GetThread extends V2CAbstractAction {

	@Override
	public void actionPerformed(ActionEvent ev) {
	    V2CPanel panel = getSourcePanel(ev);
	    if (!(panel instanceof V2CThreadPanel)) return;
	    ((V2CThreadPanel)panel).getThread();
	}

	public GetThread() {
	    super(0);
	}
    }

    static class GetThreadWithMoritapo extends V2CAbstractAction {

	@Override
	public void actionPerformed(ActionEvent ev) {
	    Component invoker = getInvoker(ev);
	    // An address-bar invoker takes precedence over any source panel.
	    if (invoker instanceof V2CAddressBar) {
		((V2CAddressBar)invoker).getThreadWithMoritapo();
	    } else {
		Object panel = getSourcePanel(ev);
		boolean bSourceExists = (panel != null);
		// With no source panel, the active thread panel is used instead. bSourceExists tells the
		// panel which of the two it received.
		if (!bSourceExists) panel = V2CThreadPanel.getActivePanel();
		if (!(panel instanceof V2CAbstractThreadPanel)) return;
		((V2CAbstractThreadPanel)panel).getThreadWithMoritapo(bSourceExists);
	    }
	}

	public GetThreadWithMoritapo() {
	    super(0);
	}
    }

    static class GetTweetsFromNext extends V2CAbstractAction {

	public GetTweetsFromNext() {
	    super(0);
	    nGestureMapMask = 16;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
	    V2CPanel panel = getGestureSourcePanel(ev, "ThreadView");
	    if (!(panel instanceof V2CAbstractThreadPanel)) return;
	    ((V2CAbstractThreadPanel)panel).getTweetsFromNext
		(ev instanceof V2CGestureActionEvent
		 ? ((V2CGestureActionEvent)ev).getStartPoint() : null);
	}
    }

    static class GoToBookMark extends V2CAbstractAction {

	public GoToBookMark() {
	    super(0);
	    nInputMapMask = 16;
	    nGestureMapMask = 16;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
	    V2CPanel panel = getGestureSourcePanel(ev, "ThreadView");
	    if (!(panel instanceof V2CAbstractThreadPanel)) return;
	    ((V2CAbstractThreadPanel)panel).goToBookMark();
	}
    }

    static class GoToInputResNum extends V2CAbstractAction {

	public GoToInputResNum() {
	    super(0);
	    nInputMapMask = 16;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
	    V2CPanel panel = getGestureSourcePanel(ev, "ThreadView");
	    if (!(panel instanceof V2CAbstractThreadPanel)) return;
	    ((V2CAbstractThreadPanel)panel).goToInputResNum();
	}
    }

    static class GoToMark extends V2CAbstractAction {

	public GoToMark() {
	    super(0);
	    nInputMapMask = 16;
	    nGestureMapMask = 16;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
	    V2CPanel panel = getGestureSourcePanel(ev, "ThreadView");
	    if (!(panel instanceof V2CAbstractThreadPanel)) return;
	    ((V2CAbstractThreadPanel)panel).goToMark();
	}
    }

    static class HalfSizeImage extends ZoomImage {
	public HalfSizeImage() {
	    // A fixed factor of 0.5 is positive, so this always zooms and never rotates.
	    super(0.5);
	}
    }

    static class HideAllRes extends V2CAbstractAction {

	public HideAllRes() {
	    super(0);
	    nInputMapMask = 16;
	    nGestureMapMask = 16;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
	    V2CPanel panel = getGestureSourcePanel(ev, "ThreadView");
	    if (panel instanceof V2CAbstractThreadPanel) {
		((V2CAbstractThreadPanel)panel).hideAllRes(false);
	    }
	}
    }

    static class HideDatOchi extends V2CAbstractAction {

	public HideDatOchi() {
	    super(0);
	    nInputMapMask = 9;
	    nGestureMapMask = 9;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
	    V2CPanel panel = getSourcePanel(ev, "ThreadList");
	    if (panel instanceof V2CThreadList) {
		((V2CThreadList)panel).hideDatOchi();
	    }
	}
    }

    static class HideSelectedThread extends V2CAbstractAction {

	public HideSelectedThread() {
	    super(0);
	    nInputMapMask = 8;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
	    V2CPanel panel = getSourcePanel(ev, "ThreadList");
	    if (panel instanceof V2CBoardList) {
		((V2CBoardList)panel).setSelectedThreadVisible(false);
	    }
	}
    }

    static class IDPopup extends ResNumPopup {
	public IDPopup() {
	    super('I');
	}
    }

    /**
     * ISearchBackward shares ISearchForward's source check and only flips the direction.
     */
    static class ISearchBackward extends ISearchForward {
	public ISearchBackward() {
	    super(false, false, 16);
	}
    }

    static class ISearchForward extends V2CAbstractAction {

	final boolean bForward;
	final boolean bMigemo;

	@Override
	public void actionPerformed(ActionEvent ev) {
	    V2CPanel panel = getSourcePanel(ev);
	    // A V2CListTable source is rejected before the V2CThreadPanel test, so such a panel never
	    // starts an incremental search even if it is also a V2CThreadPanel.
	    if (!(panel instanceof V2CListTable) &&
		panel instanceof V2CThreadPanel) {
		((V2CThreadPanel)panel).startISearch(bForward, bMigemo);
	    }
	}

	public ISearchForward() {
	    this(true, false, 16);
	}

	public ISearchForward(boolean forward, boolean migemo, int inputMapMask) {
	    super(0);
	    bForward = forward;
	    bMigemo = migemo;
	    nInputMapMask = inputMapMask;
	}
    }

    static class ISearchNext extends V2CAbstractAction {

	final boolean bForward;

	@Override
	public void actionPerformed(ActionEvent ev) {
	    V2CPanel panel = getSourcePanel(ev);
	    // Uses the same exclusion as ISearchForward: a V2CListTable source is skipped even if it
	    // is also a V2CThreadPanel.
	    if (!(panel instanceof V2CListTable) &&
		panel instanceof V2CThreadPanel) {
		((V2CThreadPanel)panel).iSearchNext(bForward);
	    }
	}

	public ISearchNext() {
	    this(true);
	}

	public ISearchNext(boolean forward) {
	    super(0);
	    bForward = forward;
	    nInputMapMask = 512;
	}
    }

    static class ISearchPrev extends ISearchNext {
	public ISearchPrev() {
	    super(false);
	}
    }

    static class Iconify extends V2CAbstractAction {

	public Iconify() {
	    super(0);
	    nInputMapMask = 1;
	    nGestureMapMask = 1;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
	    V2CMain.iconify();
	}
    }

    static class ImportMessageFromFile extends V2CAbstractAction {

	public ImportMessageFromFile() {
	    super(0);
	    nInputMapMask = 64;
	    nGestureMapMask = 256;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
	    // The tabbed pane is looked up here, not the panel, because V2CWritePanel is checked as a
	    // V2CTabbedPane.
	    V2CTabbedPane panel = getSourcePane(ev);
	    if (panel instanceof V2CWritePanel) {
		 ((V2CWritePanel)panel).importMessageFromFile();
	    }
	}
    }

    static class ImportThreadProperty extends V2CAbstractAction {

	@Override
	public void actionPerformed(ActionEvent ev) {
	    V2CPanel panel = getSourcePanel(ev);
	    if (!(panel instanceof V2CAbstractThreadPanel)) return;
	    ((V2CAbstractThreadPanel)panel).importThreadProperty();
	}

	public ImportThreadProperty() {
	    super(0);
	}
    }

    static class IncRCFThreshold extends V2CAbstractAction {

	public IncRCFThreshold() {
	    super(0);
	    nInputMapMask = 16;
	    nGestureMapMask = 16;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
	    // The boolean overload is used here rather than a view name.
	    V2CPanel panel = getGestureSourcePanel(ev, true);
	    if (panel instanceof V2CThreadPanel) {
		((V2CThreadPanel)panel).changeRCFThreshold(true);
	    }
	}
    }

    static class IncreaseMosaicSize extends V2CAbstractAction {

	private final boolean bInc;

	@Override
	public void actionPerformed(ActionEvent ev) {
	    V2CPanel panel = getSourcePanel(ev);
	    // An image panel wins and returns early. Only without one is the raw source component
	    // checked for a slide show or thumbnail strip.
	    if (panel instanceof V2CAbstractImagePanel) {
		((V2CAbstractImagePanel)panel).increaseMosaicTileSize(bInc);
		return;
	    }
	    Component source = getSourceComponent(ev);
	    if (source instanceof V2CSlideShowPanel) {
		((V2CSlideShowPanel)source).increaseMosaicTileSize(bInc);
	    } else if (source instanceof V2CThumbnailStrip) {
		((V2CThumbnailStrip)source).increaseMosaicTileSize(bInc);
	    }
	}

	public IncreaseMosaicSize() {
	    this(true);
	}

	public IncreaseMosaicSize(boolean increase) {
	    super(0);
	    nInputMapMask = 6144;
	    nGestureMapMask = 512;
	    bInc = increase;
	}
    }

    static class InsertBugReportTemplate extends V2CAbstractAction {

	@Override
	public void actionPerformed(ActionEvent ev) {
	    V2CPanel panel = getSourcePanel(ev);
	    if (panel instanceof V2CWriteMessagePanel) {
		((V2CWriteMessagePanel)panel).insertBugReportTemplate();
	    }
	}

	public InsertBugReportTemplate() {
	    super(0);
	}
    }

    static class InsertFillWidthSpace extends V2CAbstractAction {

	public InsertFillWidthSpace() {
	    super(0);
	    nInputMapMask = 64;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
	    Object source = ev.getSource();
	    // The event source itself is checked here, not the panel found through getSourcePanel, so
	    // it only acts when the write-message panel fires the event directly.
	    if (source instanceof V2CWriteMessagePanel) {
		((V2CWriteMessagePanel)source).insertFullWidthSpace();
	    }
	}
    }

    static class InterruptProgress extends V2CAbstractAction {

	public InterruptProgress() {
	    super(0);
	    nInputMapMask = 1;
	    nGestureMapMask = 1;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
	    V2CProgressBar.stopProgress();
	}
    }

    static class Keyword2ch extends V2CAbstractAction {

	@Override
	public void actionPerformed(ActionEvent ev) {
	    V2CThreadItem item = getThreadItem(ev);
	    // A null item means there is no target, and nothing is shown.
	    if (item != null) item.show2chKeyword(false);
	}

	public Keyword2ch() {
	    super(0);
	}
    }

    static class ListAllThread extends V2CAbstractAction {

	public ListAllThread() {
	    super(0);
	    nInputMapMask = 9;
	    nGestureMapMask = 9;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
	    V2CPanel panel = getSourcePanel(ev, "ThreadList");
	    if (panel instanceof V2CThreadList) {
		((V2CThreadList)panel).listAllThread();
	    }
	}
    }

    static class ListImageCache extends V2CAbstractAction {

	@Override
	public void actionPerformed(ActionEvent ev) {
	    String command = ev.getActionCommand();
	    // The "ClearNew" command only clears the new-cache numbers and skips the listing. The null
	    // check means a null command falls through to the listing.
	    if (command != null && command.equals("ClearNew")) {
		V2CLink.clearNewCacheNums();
		return;
	    }
	    V2CPanel panel = getSourcePanel(ev);
	    V2CAbstractThreadPanel view;
	    if (panel instanceof V2CAbstractThreadPanel) {
		view = (V2CAbstractThreadPanel)panel;
	    } else {
		view = null;
	    }
	    // Holding Shift passes false as the first argument. The view is null whenever the source
	    // is not a thread panel.
	    V2CImageCacheList.listImageCache(!isShiftDown(ev), view, command);
	}

	public ListImageCache() {
	    super(0);
	}
    }

    static class ListPastThread extends V2CAbstractAction {

	public ListPastThread() {
	    super(0);
	    nInputMapMask = 16;
	    nGestureMapMask = 16;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
	    V2CPanel panel = getGestureSourcePanel(ev, true);
	    if (panel instanceof V2CAbstractThreadPanel) {
		((V2CAbstractThreadPanel)panel).showPastThread();
	    }
	}
    }

    static class LockAllTab extends V2CAbstractAction {

	public LockAllTab() {
	    super(0);
	    nInputMapMask = 17;
	    nGestureMapMask = 17;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
	    V2CSingleTabbedPane pane = getSourceSinglePane(ev, true);
	    // A null pane means there is no target, so no tab is locked.
	    if (pane != null) pane.setAllTabLock(true);
	}
    }

    static class LogSearch extends V2CAbstractAction {

	public LogSearch() {
	    super(0);
	    nInputMapMask = 9;
	    nGestureMapMask = 9;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
	    String command = ev.getActionCommand();
	    // The "TL" command searches via the thread list and ignores the source panel.
	    if (command != null && command.equals("TL")) {
		V2CThreadList.logSearch();
		return;
	    }
	    V2CPanel panel = getSourcePanel(ev);
	    // With no source panel, the search scope comes from the toolbar button's item. Any other
	    // invoker falls back to V2CBBS.logSearch().
	    if (panel == null) {
		Component invoker = getInvoker(ev);
		if (invoker instanceof V2CToolBarItemButton) {
		    Object item = ((V2CToolBarItemButton)invoker).getItem();
		    if (item instanceof V2CBoardItem) {
			V2CBoardItem boardItem = (V2CBoardItem)item;
			// A single board is searched on its own and titled with its board name.
			V2CLogSearchPanel.showPanel
			    (new V2CBoardItem[] {boardItem},
			     boardItem.getName(), false);
		    } else if (item instanceof V2CFavoritePanel) {
			((V2CFavoritePanel)item).logSearch();
		    } else if (item instanceof V2CBoardCategoryItem) {
			V2CBoardCategoryItem categoryItem =
			    (V2CBoardCategoryItem)item;
			V2CBoardItem[] boardItems =
			    categoryItem.createBoardList();
			// If createBoardList() returns null, nothing is shown and no message is set.
			if (boardItems != null) {
			    V2CLogSearchPanel.showPanel
				(boardItems, categoryItem.getName(), false);
			}
		    }
		} else {
		    V2CBBS.logSearch();
		}
	    } else if (panel instanceof V2CBoardTree) {
		((V2CBoardTree)panel).logSearchInSelectedItem(ev);
	    } else if (panel instanceof V2CFavoritePanel) {
		((V2CFavoritePanel)panel).logSearchInSelectedItem(ev);
	    } else if (panel instanceof V2CThreadList) {
		((V2CThreadList)panel).logSearch(true);
	    } else if (panel instanceof V2CListTable) {
		// Shown for a list table that is not a thread list. Other panel types fall through
		// silently.
		V2CMain.setErrorMessage("スレッド一覧が選択されていません。");
	    }
	}
    }

    static class MarkViewPosition extends V2CAbstractAction {

	public MarkViewPosition() {
	    super(0);
	    nInputMapMask = 16;
	    nGestureMapMask = 16;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
	    V2CPanel panel = getGestureSourcePanel(ev, "ThreadView");
	    if (panel instanceof V2CThreadPanel) {
		((V2CThreadPanel)panel).markViewPosition();
	    }
	}
    }

    static class MaximizeImage extends SetImageScale {
	public MaximizeImage() {
	    // Reuses SetImageScale with the fixed scale value 3.
	    super(3);
	}
    }

    static class MaximizeWindow extends V2CAbstractAction {

	public MaximizeWindow() {
	    super(0);
	    nInputMapMask = 2049;
	    nGestureMapMask = 513;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
	    V2CPanel panel = getGestureSourcePanel(ev, true);
	    // Tried in order: the image viewer panel, then an image viewer invoker, and only then the
	    // main window.
	    if (panel instanceof V2CImageViewerPanel) {
		((V2CImageViewerPanel)panel).maximizeWindow();
		return;
	    }
	    Component invoker = getInvoker(ev);
	    if (invoker instanceof V2CImageViewer) {
		((V2CImageViewer)invoker).maximizeWindow();
		return;
	    }
	    V2CMain.maximizeWindow();
	}
    }

    static class MergePaneColumn extends PaneColumnAction {

	public MergePaneColumn() {
	    super("M");
	}
    }

    static class MergePaneColumnL extends PaneColumnAction {

	public MergePaneColumnL() {
	    super("m");
	}
    }

    static class MigemoBackward extends ISearchForward {
	public MigemoBackward() {
	    super(false, true, 16);
	}
    }

    static class MigemoForward extends ISearchForward {
	public MigemoForward() {
	    super(true, true, 16);
	}
    }

    private static class MirrorImage extends V2CAbstractAction {

	public MirrorImage() {
	    super(0);
	    nInputMapMask = 2048;
	    nGestureMapMask = 512;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
	    V2CPanel panel = getSourcePanel(ev);
	    if (panel instanceof V2CAbstractImagePanel) {
		((V2CAbstractImagePanel)panel).mirrorImage();
	    }
	}
    }
}
