package org.welrazo.v2c;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.text.JTextComponent;

// The application's command actions, such as image zooming and rotation, thread and tab
// selection, saving, and pane mode switching.
@SuppressWarnings("serial")
public
class V2CAction
implements V2CInputMapConstants, V2CGestureMapConstants
{

    /* Set3PaneMode <=> Set2PaneMode */
    static class SetPaneMode extends V2CAbstractAction {
	@Override
	public void actionPerformed(ActionEvent event) {
	    Object source = event.getSource();
	    if (source instanceof AbstractButton) {
		// A button whose state comes back false is put back to selected and the mode is left
		// alone, so clicking the active mode's own button cannot turn that mode off.
		if (getButtonState(source) == false) {
		    setSelected(true);
		    return;
		}
	    } else {
		// A key or gesture that asks for the mode already in effect does nothing, so setPaneMode
		// is not run again for the same mode.
		if (isSelected())
		    return;
	    }

	    setSelected(true);
	    // The two pane mode actions behave as a pair: selecting one clears the other. The lookup
	    // may find nothing, and then only this action's state changes.
	    V2CAbstractAction cmdToggle = getAction(sOtherPaneMode);
	    if (cmdToggle != null)
		cmdToggle.setSelected(false);

	    // The selection states of both actions are updated before the layout switch.
	    V2CMain.setPaneMode(b2PaneMode, null, (char)0);
	}

	boolean b2PaneMode;
	String sOtherPaneMode;

	public SetPaneMode(boolean b2PaneMode, String sOtherPaneMode) {
	    super(2);
	    this.b2PaneMode = b2PaneMode;
	    this.sOtherPaneMode = sOtherPaneMode;
	    // The initial selection follows the mode the main window is in when the action is built,
	    // so only one of the pair starts selected.
	    setSelected(b2PaneMode == V2CMain.is2PaneMode());
	}
    }

    private static class ZoomImage extends V2CAbstractAction {
	final double dFactor;	// not positive = rotate instead of zoom
	final boolean bLeft;

	@Override
	public void actionPerformed(ActionEvent event) {
	    V2CPanel panel = getSourcePanel(event);
	    if (panel instanceof V2CAbstractImagePanel) {
		// A positive factor zooms. Zero or a negative factor rotates instead, and only then is
		// bLeft read.
		if (dFactor > 0.0)
		    ((V2CAbstractImagePanel)panel).zoomImage(dFactor);
		else
		    ((V2CAbstractImagePanel)panel).rotateImage(bLeft);
	    }
	}

	public ZoomImage(boolean left) {
	    // A factor of 0.0 makes this instance a rotation. RotateImageL passes true and
	    // RotateImageR passes false.
	    this(0.0, left);
	}

	public ZoomImage(double factor) {
	    // For zooming, the direction flag is unused and is fixed to false.
	    this(factor, false);
	}

	private ZoomImage(double factor, boolean left) {
	    super(0);
	    dFactor = factor;
	    bLeft = left;

	    nInputMapMask = 2048;
	    nGestureMapMask = 512;
	}
    }

    static class Round
	extends RoundM
    {
	public Round() {
	    super();

	    // Round runs the same action as RoundM and differs only in these masks. RoundM keeps
	    // whatever masks the base constructor sets.
	    nInputMapMask = 9;
	    nGestureMapMask = 9;
	}
    }

    static class RoundM
	extends V2CAbstractAction
    {
	@Override
	public void actionPerformed(ActionEvent event) {
	    // This action works on the table pane's selected panel, not on the event source, so it
	    // acts the same no matter where it was triggered.
	    V2CPanel panel = V2CMain.getTablePane().getSelectedPanel();
	    if (panel instanceof V2CThreadList)
		((V2CThreadList)panel).roundList();
	}

	public RoundM() {
	    super(0);
	}
    }

    static class RoundThreadTabList
	extends V2CAbstractAction
    {
	@Override
	public void actionPerformed(ActionEvent event) {
	    V2CThreadTabList.openThreadTabList(false, true, true);
	}

	public RoundThreadTabList() {
	    super(0);
	    nInputMapMask = 16;
	    nGestureMapMask = 16;
	}
    }

    static class Set2PaneMode
	extends SetPaneMode
    {
	public Set2PaneMode() {
	    // This string must match the name the partner action is registered under, or the partner
	    // is never deselected.
	    super(true, "Set3PaneMode");
	}
    }

    static class Set3PaneMode
	extends SetPaneMode
    {
	public Set3PaneMode() {
	    super(false, "Set2PaneMode");
	}
    }

    static class SetSamba24Time
	extends V2CAbstractAction
    {
	@Override
	public void actionPerformed(ActionEvent event) {
	    V2CPanel panel = getSourcePanel(event);
	    if (panel instanceof V2CWriteMessagePanel)
		((V2CWriteMessagePanel)panel).setSamba24Time();
	}

	public SetSamba24Time() {
	    super(0);
	}
    }

    static class SaveImage
	extends V2CAbstractAction
    {
	private final boolean bAsk;

	@Override
	public void actionPerformed(ActionEvent event) {
	    String sCommand = event.getActionCommand();

	    V2CPanel panel;
	    // Panels are tried first, from most to least specific. Only the image cache list receives
	    // the gesture origin.
	    panel = getGestureSourcePanel(event, true);
	    if (panel instanceof V2CImageCacheList) {
		((V2CImageCacheList)panel)
		.saveSelectedImages(null, bAsk, getGestureOrigin(event));
	    } else if (panel instanceof V2CAbstractImagePanel) {
		((V2CAbstractImagePanel)panel).saveImage(null, bAsk);
	    } else if (panel instanceof V2CAbstractThreadPanel) {
		((V2CAbstractThreadPanel)panel).saveImage(event, bAsk);
	    } else {
		// Used only when no panel matched. The image viewer is the only target that receives the
		// action command.
		Component invoker = getInvoker(event);
		if (invoker instanceof V2CImageViewer)
		    ((V2CImageViewer)invoker).saveImage(sCommand, null, bAsk);
		else if (invoker instanceof V2CSlideShowPanel)
		    ((V2CSlideShowPanel)invoker).saveImage(null, bAsk);
		else if (invoker instanceof V2CThumbnailStrip)
		    ((V2CThumbnailStrip)invoker).saveImage(null, bAsk);
	    }
	}

	public SaveImage() {
	    // The public constructor asks before saving. SaveImageSilent passes false to skip the
	    // question.
	    this(true);
	}

	SaveImage(boolean bAsk) {
	    super(0);
	    this.bAsk = bAsk;
	    nInputMapMask = 2080;
	    nGestureMapMask = 752;
	}
    }

    static class SaveImageSilent
	extends SaveImage
    {
	public SaveImageSilent() {
	    super(false);
	}
    }

    static class SaveTabState
	extends V2CAbstractAction
    {
	@Override
	public void actionPerformed(ActionEvent event) {
	    V2CPanel panel = getSourcePanel(event, "Favorite");
	    if (panel instanceof V2CFavoritePanel)
		((V2CFavoritePanel)panel).saveTabs();
	}

	public SaveTabState() {
	    super(0);
	}
    }

    static class SaveGraph
	extends V2CAbstractAction
    {
	@Override
	public void actionPerformed(ActionEvent event) {
	    V2CPanel panel = getSourcePanel(event, "ThreadView");
	    if (panel instanceof V2CThreadPanel)
		((V2CThreadPanel)panel).saveGraph();
	}

	public SaveGraph() {
	    super(0);
	}
    }

    static class ReturnToJumpPosition
	extends V2CAbstractAction
    {
	@Override
	public void actionPerformed(ActionEvent event) {
	    V2CPanel panel = getGestureSourcePanel(event, "ThreadView");
	    if (panel instanceof V2CAbstractThreadPanel)
		((V2CAbstractThreadPanel)panel).returnToJumpPosition();
	}

	public ReturnToJumpPosition() {
	    super(0);
	    nInputMapMask = 16;
	    nGestureMapMask = 16;
	}
    }

    static class SelectResText
	extends V2CAbstractAction
    {
	@Override
	public void actionPerformed(ActionEvent event) {
	    V2CPanel panel = getSourcePanel(event);
	    if (panel instanceof V2CAbstractThreadPanel)
		((V2CAbstractThreadPanel)panel).selectSelectedRes();
	}

	public SelectResText() {
	    super(0);
	    nInputMapMask = 16;
	}
    }

    static class SelectPrevRes
	extends V2CAbstractAction
    {
	@Override
	public void actionPerformed(ActionEvent event) {
	    V2CPanel panel = getSourcePanel(event);
	    if (panel instanceof V2CAbstractThreadPanel)
		((V2CAbstractThreadPanel)panel).selectPrevRes(false);
	}

	public SelectPrevRes() {
	    super(0);
	    nInputMapMask = 16;
	}
    }

    static class SelectNextRes
	extends V2CAbstractAction
    {
	@Override
	public void actionPerformed(ActionEvent event) {
	    V2CPanel panel = getSourcePanel(event);
	    if (panel instanceof V2CAbstractThreadPanel)
		((V2CAbstractThreadPanel)panel).selectNextRes(false);
	}

	public SelectNextRes() {
	    super(0);
	    nInputMapMask = 16;
	}
    }

    /* SelTextFrom(Here) */
    static class SelTextFromHere
	extends V2CAbstractAction
    {
	@Override
	public void actionPerformed(ActionEvent event) {
	    V2CPanel panel = getGestureSourcePanel(event, "ThreadView");
	    // A gesture passes its start point so the panel can find the response under the stroke.
	    // Any other event passes null.
	    if (panel instanceof V2CAbstractThreadPanel)
		((V2CAbstractThreadPanel)panel)
		.selTextFromThisRes(
				    event instanceof V2CGestureActionEvent ?
				    ((V2CGestureActionEvent)event).getStartPoint() : null,
				    event.getActionCommand());
	}

	public SelTextFromHere() {
	    super(0);
	    nInputMapMask = 16;
	    nGestureMapMask = 16;
	}
    }

    static class RetweetThisTweet
	extends V2CAbstractAction
    {
	@Override
	public void actionPerformed(ActionEvent event) {
	    // A gesture supplies its start point, and a key or menu event supplies null.
	    V2CPanel panel = getGestureSourcePanel(event, "ThreadView");
	    if (panel instanceof V2CAbstractThreadPanel)
		((V2CAbstractThreadPanel)panel)
		.retweetThisTweet(
				  event instanceof V2CGestureActionEvent ?
				  ((V2CGestureActionEvent)event).getStartPoint() : null);
	}

	public RetweetThisTweet() {
	    super(0);
	    nInputMapMask = 16;
	    nGestureMapMask = 16;
	}
    }

    static class SetNGFile
	extends V2CAbstractAction
    {
	@Override
	public void actionPerformed(ActionEvent event) {
	    V2CPanel panel = getSourcePanel(event);
	    if (panel instanceof V2CAbstractThreadPanel)
		((V2CAbstractThreadPanel)panel).setNGFile();
	}

	public SetNGFile() {
	    super(0);
	}
    }

    static class SetNewMark
	extends V2CAbstractAction
    {
	@Override
	public void actionPerformed(ActionEvent event) {
	    V2CPanel panel = getGestureSourcePanel(event, "ThreadView");
	    // The method returns early unless the source is a thread panel, so setNewThreshold only
	    // ever sees a thread panel.
	    if (! (panel instanceof V2CAbstractThreadPanel))
		return;
	    ((V2CAbstractThreadPanel)panel)
		.setNewThreshold(
				 event instanceof V2CGestureActionEvent ?
				 ((V2CGestureActionEvent)event).getStartPoint() : null,
				 event.getActionCommand());
	}

	public SetNewMark() {
	    super(0);
	    nInputMapMask = 16;
	    nGestureMapMask = 16;
	}
    }

    static class SetIDHighlight
	extends V2CAbstractAction
    {
	@Override
	public void actionPerformed(ActionEvent event) {
	    V2CPanel panel = getGestureSourcePanel(event, "ThreadView");
	    // As with the other thread view actions, the gesture start point is passed when present,
	    // and null otherwise.
	    if (panel instanceof V2CAbstractThreadPanel)
		((V2CAbstractThreadPanel)panel)
		.setIDHighlight(
				event instanceof V2CGestureActionEvent ?
				((V2CGestureActionEvent)event).getStartPoint() : null,
				true);
	}

	public SetIDHighlight() {
	    super(0);
	    nGestureMapMask = 16;
	}
    }

    private static class SetImageScale
	extends V2CAbstractAction
    {
	final int nImageScale;

	@Override
	public void actionPerformed(ActionEvent event) {
	    V2CPanel panel = getSourcePanel(event);
	    if (panel instanceof V2CAbstractImagePanel)
		((V2CAbstractImagePanel)panel).setImageScale(nImageScale);
	}

	public SetImageScale(int imageScale) {
	    super(0);
	    nImageScale = imageScale;
	    nInputMapMask = 2048;
	    nGestureMapMask = 512;
	}
    }

    static class SelectColumn
	extends V2CAbstractAction
    {
	private final boolean bFirst;
	private final boolean bNext;

	@Override
	public void actionPerformed(ActionEvent event) {
	    V2CMain.getDisplayPane().selectColumn(bFirst, bNext);
	}

	/**
	 * The flag pairs used by the subclasses are (true, false) for first, (false, false) for left
	 * and (false, true) for right.
	 */
	public SelectColumn(boolean bFirst, boolean bNext) {
	    super(0);
	    this.bFirst = bFirst;
	    this.bNext = bNext;
	    nInputMapMask = 16;
	    nGestureMapMask = 16;
	}
    }

    static class SelectFirstColumn
	extends SelectColumn
    {
	public SelectFirstColumn() {
	    super(true, false);
	}
    }

    static class SelectLeftColumn
	extends SelectColumn
    {
	public SelectLeftColumn() {
	    super(false, false);
	}
    }

    static class SelectRightColumn
	extends SelectColumn
    {
	public SelectRightColumn() {
	    super(false, true);
	}
    }

    static class SetToolBarComponent
	extends V2CAbstractAction
    {
	@Override
	public void actionPerformed(ActionEvent event) {
	    Component invoker = V2CAction.getInvoker(event);
	    if (invoker == null)
		return;
	    invoker.getParent();

	    if (invoker instanceof V2CAddressBar)
		V2CAddressBar.setComponentSize();
	    else if (invoker instanceof V2CAbstractMiniSearch)
		((V2CAbstractMiniSearch)invoker).setComponentSize();
	}

	public SetToolBarComponent() {
	    super(0);
	}
    }

    static class SelectAll
	extends V2CAbstractAction
    {
	@Override
	public void actionPerformed(ActionEvent event) {
	    Component invoker = V2CAction.getInvoker(event);
	    // V2CEditOperation is checked first and is the only target that receives the action
	    // command. The later branches are reached only when the invoker is not an edit operation.
	    if (invoker instanceof V2CEditOperation)
		((V2CEditOperation)invoker).selectAll(event.getActionCommand());
	    else if (invoker instanceof V2CAbstractThreadPanel)
		((V2CAbstractThreadPanel)invoker).selectAll();
	    else if (invoker instanceof V2CThreadList)
		((V2CThreadList)invoker).selectAll();
	    else {
		// fall back to the permanent focus owner
		Component comp =
		    KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
		// A text component that owns focus wins over a thread panel. When neither owns focus,
		// nothing is selected.
		if (comp instanceof JTextComponent)
		    ((JTextComponent)comp).selectAll();
		else if (comp instanceof V2CAbstractThreadPanel)
		    ((V2CAbstractThreadPanel)comp).selectAll();
	    }
	}

	public SelectAll() {
	    super(0);
	    nInputMapMask = 17;
	    nGestureMapMask = 16;
	}
    }

    static class SendToFolder
	extends V2CAbstractAction
    {
	@Override
	public void actionPerformed(ActionEvent event) {
	    V2CPanel panel = getSourcePanel(event);
	    if (panel instanceof V2CFavoritePanel)
		((V2CFavoritePanel)panel).showSendToFolderMenu();
	    else if (panel instanceof V2CThreadList)
		((V2CThreadList)panel).showSendToFolderMenu();
	    else if (panel instanceof V2CAbstractThreadPanel)
		((V2CAbstractThreadPanel)panel).showSendToFolderMenu();
	    else {
		// Used only when the source panel is none of the three above. From a single thread list
		// pane, only a board list can open the menu.
		Component invoker = getInvoker(event);
		if (invoker instanceof V2CSingleThreadListPane) {
		    V2CPanel panel1 = ((V2CSingleThreadListPane)invoker).getSelectedPanel();
		    if (panel1 instanceof V2CBoardList) {
			V2CBoardItem boardItem = ((V2CBoardList)panel1).getBoardItem();
			// A board list with no board item opens no menu.
			if (boardItem == null)
			    return;
			V2CSendToFolderMenu sendToFolderMenu = new V2CSendToFolderMenu(boardItem);
			V2CPopupListener.showPopup(sendToFolderMenu, null, invoker);
		    }
		}
	    }
	}

	public SendToFolder() {
	    super(0);
	}
    }

    private static
    class SelectMemo
	extends V2CAbstractAction
    {
	final boolean bDirection;

	@Override
	public void actionPerformed(ActionEvent event) {
	    // The event source itself must be the write panel. Unlike most actions here, no source
	    // panel lookup is done, so events from any other component are ignored.
	    Object source = event.getSource();
	    if (source instanceof V2CWriteMessagePanel)
		((V2CWriteMessagePanel)source).selectNextMemo(bDirection);
	}

	public SelectMemo(boolean direction) {
	    super(0);
	    bDirection = direction;
	    nInputMapMask = 64;
	    nGestureMapMask = 256;
	}
    }

    static class SelectNextMemo
	extends SelectMemo
    {
	public SelectNextMemo() {
	    super(true);
	}
    }

    static class SelectPrevMemo
	extends SelectMemo
    {
	public SelectPrevMemo() {
	    super(false);
	}
    }

    static class SelectNextTableRow
	extends V2CAbstractAction
    {
	@Override
	public void actionPerformed(ActionEvent event) {
	    V2CPanel panel = getSourcePanel(event, "ThreadList");
	    // true moves to the next row. SelectPrevTableRow passes false for the same call.
	    if (panel instanceof V2CListTable)
		((V2CListTable)panel).selectNextRow(true);
	}

	public SelectNextTableRow() {
	    super(0);
	    nInputMapMask = 8;
	}
    }

    static class SelectPrevTableRow
	extends V2CAbstractAction
    {
	@Override
	public void actionPerformed(ActionEvent event) {
	    V2CPanel panel = getSourcePanel(event, "ThreadList");
	    if (panel instanceof V2CListTable)
		((V2CListTable)panel).selectNextRow(false);
	}

	public SelectPrevTableRow() {
	    super(0);
	    nInputMapMask = 8;
	}
    }

    static class SetLauncher
	extends V2CAbstractAction
    {
	@Override
	public void actionPerformed(ActionEvent event) {
	    V2CLauncher.setLauncher();
	}

	public SetLauncher() {
	    super(0);

	    // The enabled state is decided once, at construction, from how the application was
	    // started.
	    if (! V2CLauncher.startedByLauncher())
		setEnabled(false);
	}
    }

    static
    class SelEdgeL
	extends V2CAbstractAction
    {
	private final boolean bLeft;

	@Override
	public void actionPerformed(ActionEvent event) {
	    Component invoker = getInvoker(event);
	    // Used when the invoker is not a thread panel. In that case only a focused thread panel
	    // has its selection expanded, and any other focus owner is ignored.
	    if (invoker instanceof V2CAbstractThreadPanel)
		((V2CAbstractThreadPanel)invoker).expandSelection(bLeft);
	    else {
		// fall back to the permanent focus owner
		Component comp =
		    KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
		if (comp instanceof V2CAbstractThreadPanel)
		    ((V2CAbstractThreadPanel)comp).expandSelection(bLeft);
	    }
	}

	public SelEdgeL() {
	    this(true);
	}

	/**
	 * SelEdgeL passes true and SelEdgeR passes false.
	 */
	SelEdgeL(boolean left) {
	    super(0);
	    bLeft = left;
	}
    }

    static class SelEdgeR
	extends SelEdgeL
    {
	public SelEdgeR() {
	    super(false);
	}
    }

    static class SelectNextTabWithUnreadRes
	extends V2CAbstractAction
    {
	@Override
	public void actionPerformed(ActionEvent event) {
	    V2CMain.getDisplayPane().selectNextTabWithUnreadRes();
	}

	public SelectNextTabWithUnreadRes() {
	    super(0);
	    nInputMapMask = 16;
	    nGestureMapMask = 16;
	}
    }

    static class SelectTab
	extends V2CAbstractAction
    {
	private final boolean bFirst;
	private final boolean bNext;

	@Override
	public void actionPerformed(ActionEvent event) {
	    /* single pane or tabbed pane */
	    V2CSingleTabbedPane singlePane;
	    // A single thread view pane found from the gesture takes priority. After that the order
	    // is: image viewer panel, source single pane, invoker, source tabbed pane, and finally the
	    // focused pane.
	    singlePane = getGestureSourceSTP(event, true);
	    if (singlePane instanceof V2CSingleThreadViewPane)
		singlePane.selectTab(bFirst, bNext);
	    else {
		V2CPanel panel = getSourcePanel(event);
		if (panel instanceof V2CImageViewerPanel)
		    ((V2CImageViewerPanel)panel).selectTab(bFirst, bNext);
		else if (null != (singlePane = getSourceSinglePane(event, true)))
		    singlePane.selectTab(bFirst, bNext);
		else {
		    Component invoker = getInvoker(event);
		    if (invoker instanceof V2CSingleTabbedPane)
			((V2CSingleTabbedPane)invoker).selectTab(bFirst, bNext);
		    else if (invoker instanceof V2CImageViewer)
			((V2CImageViewer)invoker).selectTab(bFirst, bNext, null);
		    else {
			/* tabbedPane */
			V2CTabbedPane tabbedPane = getSourcePane(event);
			// When the event names no tabbed pane, the focused pane is used. If there is none,
			// nothing happens.
			if (tabbedPane == null)
			    tabbedPane = V2CTabbedPane.getFocusedPane();
			if (tabbedPane != null)
			    tabbedPane.selectTab(bFirst, bNext);
		    }
		}
	    }
	}

	public SelectTab(boolean bFirst, boolean bNext) {
	    super(0);
	    this.bFirst = bFirst;
	    this.bNext = bNext;
	    nInputMapMask = 2073;
	    nGestureMapMask = 513;
	}
    }

    static class SelectFirstTab
	extends SelectTab
    {
	public SelectFirstTab() {
	    super(true, false);
	}
    }

    static class SelectLeftTab
	extends SelectTab
    {
	public SelectLeftTab() {
	    super(false, false);
	}
    }

    static class SelectRightTab
	extends SelectTab
    {
	public SelectRightTab() {
	    super(false, true);
	}
    }

    static class ShowAutoReloadController
	extends V2CAbstractAction
    {
	@Override
	public void actionPerformed(ActionEvent event) {
	    V2CPanel panel = getGestureSourcePanel(event, true);
	    if (panel instanceof V2CThreadPanel)
		((V2CThreadPanel)panel).showAutoReloadController(true);
	}

	public ShowAutoReloadController() {
	    super(0);
	    nInputMapMask = 16;
	    nGestureMapMask = 16;
	}
    }

    static class ShowAutoReloadControllerM
	extends ShowAutoReloadController
    {
	public ShowAutoReloadControllerM() {
	    super();
	    // super() has already set both masks to 16. Zeroing them afterwards is what separates this
	    // variant from ShowAutoReloadController, so the order matters.
	    nInputMapMask = 0;
	    nGestureMapMask = 0;
	}
    }

    static class ShowAnimeController
	extends V2CAbstractAction
    {
	@Override
	public void actionPerformed(ActionEvent event) {
	    V2CPanel panel = getSourcePanel(event);
	    if (panel instanceof V2CAbstractImagePanel)
		((V2CAbstractImagePanel)panel).showAnimeController();
	    else if (panel instanceof V2CAbstractThreadPanel)
		((V2CAbstractThreadPanel)panel).showAnimeController();
	}

	public ShowAnimeController() {
	    super(0);
	}
    }

    static class RotateImageL
	extends ZoomImage
    {
	public RotateImageL() {
	    super(true);
	}
    }

    static class RotateImageR
	extends ZoomImage
    {
	public RotateImageR() {
	    super(false);
	}
    }

}
