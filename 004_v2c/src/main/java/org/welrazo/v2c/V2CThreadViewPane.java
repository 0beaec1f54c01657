/*
 * Manages the thread-view area as a row of columns held in the array jlTabbedPane, each column a
 * V2CSingleThreadViewPane with its own tabs. performColumnAction builds or reorders that array to
 * insert, split, reconfigure, delete, merge or move columns, then postColumnConfig saves the
 * layout and re-adds the panes to the center panel in array order. Static helpers keep the graph,
 * gallery and write toolbar actions in step with the panel in the active column, and record a
 * last-painted panel for each enclosing pane. Other methods pass link and thumbnail events to
 * every column, hand history and restore calls to the active column, and keep a list of closed
 * thread items with the most recent at the end.
 */
package org.welrazo.v2c;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Window;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

public class V2CThreadViewPane extends V2CTabbedPane {

    /**
     * Key compared in checkSpecialIcon; once it is seen, bResetDisplayCustomIcon is set and
     * setResetDisplayButton stops touching that button.
     */
    static final String sResetThreadViewDisplay = "ResetThreadViewDisplay";
    /**
     * Set by checkSpecialIcon and never cleared in this class.
     */
    static boolean bResetDisplayCustomIcon;

    static final V2CPaneTabStateSaver vPaneTabStateSaver = new V2CPaneTabStateSaver(true);
    /**
     * Closed thread items, guarded by synchronizing on this list itself; addToClosedThreads keeps
     * the most recently added item last.
     */
    final ArrayList vClosedThreads = new ArrayList();
    /**
     * Holds each listener at most once; see addTabSelectionListner.
     */
    final ArrayList alSelectionListeners = new ArrayList();
    /**
     * Written by setLastPainted and compared by isLastPainted.
     */
    V2CPanel vpLastPainted;

    static void disableModeButtons(){
	setModeButtons(false, false, 0, false, false);
    }

    /**
     * Walks the parents from the panel up to the first Window and keeps the nearest
     * V2CSingleTabbedPane. If an active column exists and is not that one, nothing changes, so a
     * panel in an inactive column, or in no column at all, cannot reset the toolbar.
     */
    void setModeButtons(final V2CPanel vpanel){
	if(vpanel == null) return;

	V2CSingleTabbedPane vStpane = null;
	for(Container vContainer = ((Component)vpanel).getParent(); vContainer != null && !(vContainer instanceof Window); vContainer = vContainer.getParent()){
	    if(vContainer instanceof V2CSingleTabbedPane){
		vStpane = (V2CSingleTabbedPane)vContainer;
		break;
	    }
	}

	final V2CSingleTabbedPane vActivePane = getActiveSinglePane();
	if(vActivePane != null && vActivePane != vStpane) return;

	if(vpanel instanceof V2CThreadPanel){
	    ((V2CThreadPanel)vpanel).setModeButtons();
	}
	else disableModeButtons();
    }

    /**
     * mode 1 selects the graph action and 2 the gallery action; any other value selects neither.
     * enabled covers those two and the write action, editable covers the two write-opening
     * actions, and helpMode goes to the reset-display button. An action lookup that returns null
     * is skipped.
     */
    static void setModeButtons(final boolean enabled, final boolean editable,
    final int mode, final boolean writeMode, final boolean helpMode){
	final V2CAbstractAction graphAction = V2CAction.getAction("ToggleGraphMode");
	if(graphAction != null){
	    graphAction.setEnabled(enabled);
	    graphAction.setSelected(mode == 1);
	}

	final V2CAbstractAction galleryAction = V2CAction.getAction("ToggleGalleryMode");
	if(galleryAction != null){
	    galleryAction.setEnabled(enabled);
	    galleryAction.setSelected(mode == 2);
	}

	final V2CAbstractAction writeAction = V2CAction.getAction("OpenWritePanel");
	if(writeAction != null){
	    writeAction.setEnabled(enabled);
	    writeAction.setSelected(writeMode);
	}

	V2CAction.setEnabled("OpenWritePanelInside", editable);
	V2CAction.setEnabled("OpenWriteWindow", editable);
	setResetDisplayButton(helpMode);

	// Asks the mini search returned for these arguments, if any, to recheck its state after the
	// mode change.
	final V2CAbstractMiniSearch search = V2CAbstractMiniSearch.getInstance(2, false);
	if(search != null) search.checkISearch();
    }

    static void setResetDisplayButton(final boolean enabled){
	if(!bResetDisplayCustomIcon){
	    V2CTabbedPane.setResetDisplayButton(sResetThreadViewDisplay, enabled);
	}
    }

    /**
     * key must be non-null unless the flag is already set, since equals is called on it.
     */
    static void checkSpecialIcon(final String key){
	if(bResetDisplayCustomIcon) return;

	if(key.equals(sResetThreadViewDisplay)){
	    bResetDisplayCustomIcon = true;
	}
    }

    static void setLastPainted(final V2CPanel vpanel){
	if(vpanel == null) return;
	// The class object is looked up once and cached in classV2CThreadViewPane; the nearest
	// enclosing V2CThreadViewPane receives the record, and a panel outside any such pane is
	// ignored.
	Container vParent = SwingUtilities.getAncestorOfClass((classV2CThreadViewPane == null) ? (classV2CThreadViewPane = classForName("org.welrazo.v2c.V2CThreadViewPane")) : classV2CThreadViewPane, (Component)vpanel);
	if(vParent != null){
	    ((V2CThreadViewPane)vParent).vpLastPainted = vpanel;
	}
    }

    /**
     * True only when the panel is the one stored by setLastPainted on its own enclosing pane; null
     * or no enclosing pane gives false.
     */
    static boolean isLastPainted(final V2CPanel vpanel){
	if(vpanel == null) return false;
	Container vParent = SwingUtilities.getAncestorOfClass((classV2CThreadViewPane == null) ? (classV2CThreadViewPane = classForName("org.welrazo.v2c.V2CThreadViewPane")) : classV2CThreadViewPane, (Component)vpanel);
	if(vParent != null){
	    return ((V2CThreadViewPane)vParent).vpLastPainted == vpanel;
	}
	return false;
    }

    //constructor
    public V2CThreadViewPane(final String key){
	super(key, "レス表示", "ThreadView");
	setMinimumSize(new Dimension(200, 200));
    }

    /**
     * Every column is a V2CSingleThreadViewPane, which the casts throughout this class rely on.
     */
    V2CSingleTabbedPane createSingleTabbedPane(final V2CPackedPropValue pval, final String key){
	return new V2CSingleThreadViewPane(pval, key, this);
    }

    void restoreLastClosedThreadPanel(){
	((V2CSingleThreadViewPane)getActiveSinglePane()).restoreLastClosedThreadPanel();
    }

    void addTabSelectionListner(final V2CTabSelectionListener l){
	if(l != null && !alSelectionListeners.contains(l)){
	    alSelectionListeners.add(l);
	}
    }

    void removeTabSelectionListner(final V2CTabSelectionListener l){
	alSelectionListeners.remove(l);
    }

    /**
     * Checks tabs after the selected one, wrapping around, and selects the first thread tab with
     * unread posts, skipping new-thread panels. With 5 tabs and index 3 selected it checks 4, 0,
     * 1, 2; the selected tab itself is never checked.
     */
    void selectNextTabWithUnreadRes(){
	final int vtabnum = getPanelCount();
	if(vtabnum <= 1) return;
	final int vActivePanelIndex = getSelectedIndex();
	V2CPanel vpanel;
	for(int i = 1; i < vtabnum; i++){
	    int vdestIndex = (vActivePanelIndex + i) % vtabnum;
	    vpanel = getPanelAt(vdestIndex);
	    if(vpanel instanceof V2CThreadPanel && !(vpanel instanceof V2CNewThreadPanel) && ((V2CThreadPanel)vpanel).getThreadItem().getUnread()){
		setSelectedIndex(vdestIndex);
		break;
	    }
	}
    }

    /**
     * With animation, a new column is first inserted next to the source ('a' when bLeft, otherwise
     * 'b'), and the inherited two-argument movePanel is deferred to the event queue so it runs
     * after that insertion has been handled.
     */
    void movePanel(final boolean bLeft, final V2CSingleTabbedPane vSrcSinglePane, final boolean bAnim){
	if(bAnim){
	    performColumnAction((V2CSingleThreadViewPane)vSrcSinglePane, bLeft ? "a" : "b");
	    EventQueue.invokeLater(new Runnable(){
		public void run(){
		    movePanel(bLeft, vSrcSinglePane);
		}
	    });
	}
	else{
	    movePanel(bLeft, vSrcSinglePane);
	}
    }

    void performColumnAction(final V2CSingleThreadViewPane vSrcSinglePane,
    final String action){
	if(vSrcSinglePane == null || action == null || action.length() != 1) return;

	final char cAction = action.charAt(0);
	if(cAction == 'A' || cAction == 'a' || cAction == 'b'){
	    // 'A' and 'a' insert the new column after the source column, 'b' before it
	    final boolean bAfter = cAction == 'A' || cAction == 'a';
	    // Default column settings stored under sDefColumnKey.
	    V2CPackedPropValue pval = V2CApp.getUserProperty().getPackedValue(sDefColumnKey);

	    // For 'A' the dialog runs on a throwaway pane; cancelling returns before any column is
	    // changed, and its result replaces the default settings for the new column.
	    if(cAction == 'A'){
		final V2CSingleThreadViewPane vNewSinglePane = (V2CSingleThreadViewPane)createSingleTabbedPane(pval, "ThreadView");
		final V2CTabbedPaneColumnSP csp = new V2CTabbedPaneColumnSP(vNewSinglePane, true);
		if(!csp.showDialog()) return;
		pval = V2CSingleTabbedPane.getSaveValue(csp.getFitWidth(), csp.getWeight(), csp.getBaseWidth(), csp.getMinWidth(), csp.getTabGeometry());
	    }

	    // Copies into an array one longer. With [X,S,Y] and source S at 1, after gives [X,S,N,Y]
	    // with index 2 selected; before writes S to slot 2 and N to slot 1, giving [X,N,S,Y] with
	    // index 1 selected.
	    final V2CSingleTabbedPane[] vaStp = jlTabbedPane;
	    final int vStpNum = vaStp.length;
	    final V2CSingleTabbedPane[] vaStpNew = new V2CSingleTabbedPane[vStpNum + 1];
	    final V2CSingleTabbedPane vNewSinglePane = createSingleTabbedPane(pval, "ThreadView");
	    // The last slot is pre-filled, so if the source is not found the new column ends up last
	    // and vNewSelected stays -1, leaving the selection alone.
	    vaStpNew[vStpNum] = vNewSinglePane;

	    int vNewSelected = -1;
	    int vAddIndexDelta = 0;
	    boolean bAdded = false;

	    for(int i = 0; i < vStpNum; i++){
		V2CSingleTabbedPane vTmp = vaStp[i];
		vaStpNew[i + vAddIndexDelta] = vTmp;
		if(!bAdded && vTmp == vSrcSinglePane){
		    if(bAfter){
			vNewSelected = i + 1;
		    }
		    else{
			vNewSelected = i;
			vaStpNew[i + 1] = vTmp;
		    }
		    vaStpNew[vNewSelected] = vNewSinglePane;
		    vAddIndexDelta = 1;
		    bAdded = true;
		}
	    }

	    vTabbedPaneCenterPanel.add(vNewSinglePane);
	    jlTabbedPane = vaStpNew;
	    if(vNewSelected >= 0) setActiveSinglePane(vNewSelected, true);
	    postColumnConfig();
	}
	else if(cAction == 'I'){
	    final V2CProperty property = V2CApp.getUserProperty();
	    final V2CPackedPropValue pval = property.getPackedValue(sDefColumnKey);
	    final V2CSingleThreadViewPane vNewSinglePane = (V2CSingleThreadViewPane)createSingleTabbedPane(pval, "ThreadView");
	    final V2CTabbedPaneColumnSP csp = new V2CTabbedPaneColumnSP(vNewSinglePane, " デフォルト設定");
	    if(!csp.showDialog()) return;
	    V2CPackedPropValue pvalToSave = V2CSingleTabbedPane.getSaveValue(csp.getFitWidth(), csp.getWeight(), csp.getBaseWidth(), csp.getMinWidth(), csp.getTabGeometry());
	    property.putPackedValue(sDefColumnKey, pvalToSave);
	}
	else if(cAction == 'S'){ // スプリット
	    final V2CSingleTabbedPane[] vaStp = jlTabbedPane;
	    final int vStpNum = vaStp.length;
	    final V2CSingleTabbedPane[] vaStpNew = new V2CSingleTabbedPane[vStpNum + 1];
	    // The split column copies the source's width settings but gets no tab geometry of its own,
	    // and always goes directly after the source.
	    final V2CSingleTabbedPane vNewSinglePane = createSingleTabbedPane(null, "ThreadView");
	    vNewSinglePane.setGeomConf(vSrcSinglePane.bFitWidth, vSrcSinglePane.fWeight, vSrcSinglePane.nBaseWidth, vSrcSinglePane.nMinWidth);
	    vaStpNew[vStpNum] = vNewSinglePane;
	    int vNewSelected = -1;
	    int vAddIndexDelta = 0;
	    boolean bAdded = false;
	    for(int i = 0; i < vStpNum; i++){
		final V2CSingleTabbedPane vTmp = vaStp[i];
		vaStpNew[i + vAddIndexDelta] = vTmp;
		if(!bAdded && vTmp == vSrcSinglePane){
		    vNewSelected = i + 1;
		    vaStpNew[vNewSelected] = vNewSinglePane;
		    vAddIndexDelta = 1;
		    bAdded = true;
		}
	    }

	    vTabbedPaneCenterPanel.add(vNewSinglePane);
	    jlTabbedPane = vaStpNew;
	    if(vNewSelected >= 0) setActiveSinglePane(vNewSelected, true);
	    postColumnConfig();
	}
	else if(cAction == 'C'){ // 表示設定
	    // Applies the dialog's width settings, then compares old and new tab geometry and updates
	    // only the aspects that differ.
	    V2CTabGeometry oldGeom = vSrcSinglePane.vTabGeometry;
	    final V2CTabbedPaneColumnSP csp = new V2CTabbedPaneColumnSP(vSrcSinglePane, false);
	    if(!csp.showDialog()) return;
	    vSrcSinglePane.setGeomConf(csp.getFitWidth(), csp.getWeight(), csp.getBaseWidth(), csp.getMinWidth());
	    V2CTabGeometry newGeom = csp.getTabGeometry();
	    if(!V2CMiscUtil.isEqual(newGeom, oldGeom)){
		vSrcSinglePane.vTabGeometry = newGeom;
		// a column without its own geometry uses the shared one
		if(newGeom == null) newGeom = vTabGeometry;
		if(oldGeom == null) oldGeom = vTabGeometry;
		if(newGeom.bFlatTab != oldGeom.bFlatTab){
		    vSrcSinglePane.checkEdges(true);
		}
		if(newGeom.bShowSingleTab != oldGeom.bShowSingleTab && vSrcSinglePane.getPanelCount() == 1){
		    // remove the only tab under the old setting and add it back under the new one
		    final boolean bShowSingleTab = newGeom.bShowSingleTab;
		    // newGeom may be the shared vTabGeometry, so this brief flip of bShowSingleTab also
		    // affects columns that use the shared one until it is set back below.
		    newGeom.bShowSingleTab = !bShowSingleTab;
		    final V2CPanel vpanel = vSrcSinglePane.getPanelAt(0);
		    final boolean bLocked = vpanel.isLocked();
		    if(bLocked) vpanel.setLocked(false);
		    vSrcSinglePane.removePanel(vpanel);
		    newGeom.bShowSingleTab = bShowSingleTab;
		    vSrcSinglePane.addPanel(vpanel);
		    if(bLocked) vpanel.setLocked(true);
		}
		if(newGeom.bShowIcon != oldGeom.bShowIcon){
		    vSrcSinglePane.updateAllTabIcons();
		}
		final V2CCustomTabbedPane jTabbedPane = vSrcSinglePane.jTabbedPane;
		jTabbedPane.reconfigure(newGeom.nTabPosition, newGeom.bFlatTab, newGeom.nFixedTabHeight, newGeom.nLimitTabWidth, newGeom.nMaxFullLengthTab, newGeom.nMaxTitleLength, newGeom.nFixedTabWidth, newGeom.nMaxFixedTabWidth);
		// Scroll or wrap layout is applied only when layout changes are allowed or the tabs are
		// flat.
		if(bTabLayoutChangeable || newGeom.bFlatTab){
		    jTabbedPane.setTabLayoutPolicy(newGeom.bScrollTabLayout ? JTabbedPane.SCROLL_TAB_LAYOUT : JTabbedPane.WRAP_TAB_LAYOUT);
		}
		vSrcSinglePane.tabLayoutPolicyMaybeChange();
		if(newGeom.nFontSize != oldGeom.nFontSize){
		    vSrcSinglePane.setTabFont(true);
		}
	    }
	    // Weak reference, so remembering the last focused column does not keep a removed column
	    // alive.
	    refLastFocusedSinglePane = new WeakReference(vSrcSinglePane);
	    postColumnConfig();
	}
	else if(cAction == 'D'){ // カラム削除
	    final V2CSingleTabbedPane[] vaStp = jlTabbedPane;
	    final int vStpNum = vaStp.length;
	    // At least one column must remain.
	    if(vStpNum <= 1){
		V2CSwingUtil.showErrorMessage("全てのカラムを削除することはできません。");
		return;
	    }
	    // Asks for confirmation only when the column still has tabs.
	    if(vSrcSinglePane.getPanelCount() > 0){
		if(!V2CSwingUtil.showOKCancelWarningDialog("タブを開いているカラムを削除しようとしています。\n続行しますか？")){
		    return;
		}
	    }
	    // With [X,S,Y] and S at 1 the result is [X,Y] with index 1 (Y) selected; if S is last,
	    // vNewSelected 2 is clamped to vStpNum-2 = 1.
	    final V2CSingleTabbedPane[] vaStpNew = new V2CSingleTabbedPane[vStpNum - 1];
	    int vNewSelected = 0;
	    int k = 0;
	    boolean bRemoved = false;
	    for(int i = 0; i < vStpNum; i++){
		final V2CSingleTabbedPane vTmp = vaStp[i];
		if(!bRemoved && vTmp == vSrcSinglePane){
		    vTabbedPaneCenterPanel.remove(vSrcSinglePane);
		    vSrcSinglePane.removeAllTabs(true);
		    bRemoved = true;
		    k = 1;
		    vNewSelected = i;
		}
		else{
		    vaStpNew[i - k] = vTmp;
		}
	    }
	    // The new array and selection are committed only once the source column was found and
	    // removed.
	    if(bRemoved){
		if(vNewSelected >= vStpNum - 1){
		    vNewSelected = vStpNum - 2;
		}
		jlTabbedPane = vaStpNew;
		setActiveSinglePane(vNewSelected, true);
		postColumnConfig();
	    }
	}
	else if(cAction == 'M'){ // 前のカラムと統合
	    final V2CSingleTabbedPane[] vaStp = jlTabbedPane;
	    final int vStpNum = vaStp.length;
	    final V2CSingleTabbedPane[] vaStpNew = new V2CSingleTabbedPane[vStpNum - 1];
	    int vNewSelected = -1;
	    for(int i = 0; i < vStpNum; i++){
		final V2CSingleTabbedPane vTmp = vaStp[i];
		if(vNewSelected < 0 && vTmp == vSrcSinglePane){
		    if(i == 0){
			V2CSwingUtil.showErrorMessage("左端のカラムを統合することはできません。");
			return;
		    }
		    vNewSelected = i - 1;
		    final V2CSingleTabbedPane vPrevSinglePane = vaStp[vNewSelected];
		    // Tabs move from last to first into the same index, so the order is kept: source
		    // [p,q,r] into a column of 2 tabs yields r at 2, then q at 2, then p at 2, giving
		    // [.,.,p,q,r].
		    int toIndex = vPrevSinglePane.getPanelCount();
		    for(int j = vSrcSinglePane.getPanelCount() - 1; j >= 0; j--){
			movePanel(vSrcSinglePane, j, vPrevSinglePane, toIndex);
		    }
		    vTabbedPaneCenterPanel.remove(vSrcSinglePane);
		    vSrcSinglePane.removeAllTabs(true);
		}
		else{
		    // Columns before the source keep their index; those after it shift left by one.
		    vaStpNew[(vNewSelected < 0) ? i : i - 1] = vTmp;
		}
	    }
	    if(vNewSelected >= 0){
		jlTabbedPane = vaStpNew;
		setActiveSinglePane(vNewSelected, true);
		postColumnConfig();
	    }
	}
	else if(cAction == 'm'){ // 次のカラムと統合
	    final V2CSingleTabbedPane[] vaStp = jlTabbedPane;
	    final int vStpNum = vaStp.length;
	    final V2CSingleTabbedPane[] vaStpNew = new V2CSingleTabbedPane[vStpNum - 1];
	    int vNewSelected = -1;
	    for(int i = 0; i < vStpNum; i++){
		final V2CSingleTabbedPane vTmp = vaStp[i];
		if(vNewSelected < 0 && vTmp == vSrcSinglePane){
		    // The rightmost column has no next column to merge into.
		    if(i == vStpNum - 1){
			V2CSwingUtil.showErrorMessage("右端のカラムを統合することはできません。");
			return;
		    }
		    vNewSelected = i + 1;
		    final V2CSingleTabbedPane vNextSinglePane = vaStp[vNewSelected];
		    // As in 'M', the tabs are appended to the end of the next column in their original
		    // order.
		    int toIndex = vNextSinglePane.getPanelCount();
		    for(int j = vSrcSinglePane.getPanelCount() - 1; j >= 0; j--){
			movePanel(vSrcSinglePane, j, vNextSinglePane, toIndex);
		    }
		    vTabbedPaneCenterPanel.remove(vSrcSinglePane);
		    vSrcSinglePane.removeAllTabs(true);
		}
		else{
		    vaStpNew[(vNewSelected < 0) ? i : i - 1] = vTmp;
		}
	    }
	    if(vNewSelected >= 0){
		jlTabbedPane = vaStpNew;
		setActiveSinglePane(vNewSelected, true);
		postColumnConfig();
	    }
	}
	else if(cAction == 'L'){ // 左へ移動
	    final V2CSingleTabbedPane[] vaStp = jlTabbedPane;
	    final int vStpNum = vaStp.length;
	    for(int i = vStpNum - 1; i > 0; i--){
		V2CSingleTabbedPane vTmp = vaStp[i];
		if(vSrcSinglePane == vTmp){
		    vaStp[i] = vaStp[i - 1];
		    vaStp[i - 1] = vTmp;
		    postColumnConfig();
		    break;
		}
	    }
	}
	else if(cAction == 'R'){ // 右へ移動
	    final V2CSingleTabbedPane[] vaStp = jlTabbedPane;
	    final int vStpNum = vaStp.length;
	    // Starts at the second-to-last index, so the rightmost column does not move.
	    for(int i = vStpNum - 2; i >= 0; i--){
		V2CSingleTabbedPane vTmp = vaStp[i];
		if(vSrcSinglePane == vTmp){
		    vaStp[i] = vaStp[i + 1];
		    vaStp[i + 1] = vTmp;
		    postColumnConfig();
		    break;
		}
	    }
	}
    }

    /**
     * Called after every change to the column array or a column's settings: saves the column and
     * tab layout, then re-adds all panes in array order and lays out and repaints the view.
     */
    private void postColumnConfig(){
	saveColumnConf();
	V2CMain.saveDisplayTabs();
	vTabbedPaneCenterPanel.addAllPanes(true);
	vTabbedPaneCenterPanel.revalidate();
	repaint();
    }

    boolean goBackHistory(final V2CThreadPanel vpanel){
	return ((V2CSingleThreadViewPane)getActiveSinglePane()).goBackHistory(vpanel);
    }

    boolean historyMove(final boolean bForward){
	return ((V2CSingleThreadViewPane)getActiveSinglePane()).historyMove(bForward);
    }

    int[] getTabColorTypes(){
	return new int[]{0, 1, 2, 3, 4, 5};
    }

    /**
     * Collects thread tabs whose item is no longer active, or also finished ones when
     * bCheckDatInAdv is true, skipping new-thread tabs, and removes them only after the scan. If
     * the previously selected panel is locked, it is selected again.
     */
    void closeDatOchiTabs(final boolean bCheckDatInAdv){
	final int vtabnum = getPanelCount();
	if(vtabnum == 0) return;

	final V2CPanel vActivePanel = getSelectedPanel();
	final ArrayList vDeleteTabs = new ArrayList();
	V2CPanel vpanel;
	final boolean bCheckDat = bCheckDatInAdv;
	boolean bThAlive;
	V2CThreadItem vthi;

	for(int i = 0; i < vtabnum; i++){
	    vpanel = getPanelAt(i);
	    if(vpanel instanceof V2CThreadPanel){
		final V2CThreadPanel vthpane = (V2CThreadPanel)vpanel;
		if(!vthpane.isNewThread()){
		    vthi = vthpane.getThreadItem();
		    bThAlive = vthi.isActive();
		    if(!bThAlive || (bCheckDat && vthi.isFinished())){
			vDeleteTabs.add(vpanel);
		    }
		}
	    }
	}

	if(vDeleteTabs.size() == 0) return;
	final Object[] va = vDeleteTabs.toArray();
	for(int i = va.length - 1; i >= 0; i--){
	    removePanel((V2CPanel)va[i]);
	}
	if(vActivePanel != null && vActivePanel.isLocked()) setSelectedPanel(vActivePanel);
	repaint();
    }

    /**
     * An entry equal to vthi is removed first, so each item appears once and the one added most
     * recently is last.
     */
    void addToClosedThreads(final V2CThreadItem vthi){
	synchronized(vClosedThreads){
	    final ArrayList al = vClosedThreads;
	    int index = al.indexOf(vthi);
	    if(index >= 0) al.remove(index);
	    al.add(vthi);
	}
    }

    /**
     * Returns a copy made under the lock, so callers can iterate without holding it.
     */
    ArrayList getClosedThreads(){
	synchronized(vClosedThreads){
	    return new ArrayList(vClosedThreads);
	}
    }

    void removeThreadPanelsWithoutNewRes(){
	((V2CSingleThreadViewPane)getActiveSinglePane()).removeThreadPanelsWithoutNewRes();
    }

    /**
     * Refreshes every thread tab's icon from its thread item.
     */
    void checkThreadIcon(){
	V2CPanel vpanel;
	for(int i = getPanelCount() - 1; i >= 0; i--){
	    vpanel = getPanelAt(i);
	    if(vpanel instanceof V2CThreadPanel){
		setIconAt(i, ((V2CThreadPanel)vpanel).getThreadItem().getIcon());
	    }
	}
    }

    /**
     * Forwards to every column, last to first.
     */
    void linkStateChanged(final V2CLink vlnk){
	final V2CSingleTabbedPane[] vaStp = jlTabbedPane;
	for(int i = vaStp.length - 1; i >= 0; i--){
	    ((V2CSingleThreadViewPane)vaStp[i]).linkStateChanged(vlnk);
	}
    }

    void imageThumbnailCreated(final V2CLink vlnk){
	final V2CSingleTabbedPane[] vaStp = jlTabbedPane;
	for(int i = vaStp.length - 1; i >= 0; i--){
	    ((V2CSingleThreadViewPane)vaStp[i]).imageThumbnailCreated(vlnk);
	}
    }

    /**
     * Every column is called even after one reports an update; the result is true if any did.
     */
    boolean imageThumbnailUpdated(final V2CImageSet vis){
	boolean bRet = false;
	final V2CSingleTabbedPane[] vaStp = jlTabbedPane;
	for(int i = vaStp.length - 1; i >= 0; i--){
	    if(((V2CSingleThreadViewPane)vaStp[i]).imageThumbnailUpdated(vis)) bRet = true;
	}
	return bRet;
    }

    String getRestoreTabByWheelClickName(){
	return "スレッド";
    }

    int getUpdateSelectedTab(){
	return V2CMiscUtil.bool2Int(V2CThreadPanel.bUpdateSelectedTab);
    }

    String getRestoreOpenTabsKey(){
	return "Main.RestoreOpenTabs";
    }

    String getPopupName(final V2CPanel vpanel){
	return "ResPaneTab";
    }

    /**
     * Collects thread items in overall tab order, leaving out null items and new-thread items.
     */
    ArrayList getThreadItems(){
	final ArrayList al = new ArrayList();
	for(int i = 0; i < getPanelCount(); i++){
	    final V2CPanel vpanel = getPanelAt(i);
	    if(vpanel instanceof V2CThreadPanel){
		final V2CThreadItem vthi = ((V2CThreadPanel)vpanel).getThreadItem();
		if(vthi != null && !(vthi instanceof V2CNewThreadItem)){
		    al.add(vthi);
		}
	    }
	}
	return al;
    }

    /**
     * Adds the panel in the column holding vbasepanel and returns its overall index: the tab
     * counts of earlier columns plus the index within that column, so columns of 3 and 4 tabs with
     * a local index of 2 in the second give 5. If no column takes it, the inherited addPanel is
     * used.
     */
    int addPanelNextTo(final V2CPanel vpanel, final V2CPanel vbasepanel){
	int nIndex = 0;
	if(vbasepanel != null){
	    final V2CSingleTabbedPane[] vaStp = jlTabbedPane;
	    for(int i = 0; i < vaStp.length; i++){
		V2CSingleTabbedPane vStp = vaStp[i];
		if(vStp.indexOfPanel(vbasepanel) >= 0){
		    int nTmpIndex = vStp.addPanel(vpanel, 1, -1);
		    if(nTmpIndex >= 0){
			return nIndex + nTmpIndex;
		    }
		}
		nIndex += vStp.getPanelCount();
	    }
	}
	return addPanel(vpanel, 1, -1);
    }

    boolean movePanel(final V2CSingleTabbedPane fromSTPane,
    final int nFromIndex, final V2CSingleTabbedPane toSTPane,
    final int nToIndex){
	final V2CSingleThreadViewPane vSTVPaneFrom = (V2CSingleThreadViewPane)fromSTPane;
	final V2CSingleThreadViewPane vSTVPaneTo = (V2CSingleThreadViewPane)toSTPane;
	// An empty target column shows jpKeyPanel, which is removed before the first tab arrives at
	// index 0.
	if(vSTVPaneTo.getPanelCount() == 0  && nToIndex == 0){
	    vSTVPaneTo.remove(vSTVPaneTo.jpKeyPanel);
	}
	if(!super.movePanel(fromSTPane, nFromIndex, toSTPane, nToIndex))
	    return false;
	ArrayList vHistories = vSTVPaneFrom.alHistories;
	// Moves the history entry in step with the tab so alHistories stays parallel to each column's
	// tab order.
	vSTVPaneTo.alHistories.add(nToIndex, vHistories.remove(nFromIndex));
	// A column left with no tabs shows jpKeyPanel again.
	if(vSTVPaneFrom.getPanelCount() == 0){
	    vSTVPaneFrom.add(vSTVPaneFrom.jpKeyPanel, BorderLayout.CENTER);
	}
	return true;
    }

    /**
     * Turns a missing class into NoClassDefFoundError with the original exception as its cause.
     */
    static Class classForName(final String className){
	try{
	    return Class.forName(className);
	}
	catch(ClassNotFoundException e){
	    throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
	}
    }

    // caches
    static Class classV2CThreadViewPane;

}
