/*
 * Backs a thread list table in which each row is an Object[]: slot 19 holds the V2CThreadItem,
 * slot 2 its V2CThreadTitleHolder and slot 15 its dat name. olOriginal keeps every loaded row, and
 * the first nRowDisp entries of olTemp are the filtered, sorted rows the table shows. The
 * displayed columns are static state shared by all instances: nlColDisp maps display position to
 * raw column, nlColDispR maps back, and both are saved to user properties and pushed to every live
 * model through weak references. The model is its own Comparator, routing each raw column to a
 * compare method in compare0, with tie-break sort sets for the title and "!" columns read from
 * properties. Filters compact olTemp in place, and any change to either array must clear the
 * row-index caches hmItems and hmTmpItems.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class V2CThreadListTableModel extends V2CListTableModel
    implements V2CHighlightTableModel {
    private static final String sColumnSortKey = "ThreadList.ColumnSort";
    protected static final String[][] sllColn = V2CThreadList.slColumnLabel;
    /**
     * Number of leading entries of nlColDisp that are shown; the table reports this as its column
     * count.
     */
    private static int nColDisp;
    /**
     * Display position to raw column index, e.g. {1, 2, 5} shows raw columns 1, 2 and 5 in that
     * order; entries at and after nColDisp are unused.
     */
    private static int[] nlColDisp
	= new int[V2CThreadListTableModel.sllColn.length];
    /**
     * Reverse of nlColDisp: raw column index to display position, or -1 when that column is
     * hidden; rebuilt by setIndexReverseArray after every change to nlColDisp.
     */
    private static int[] nlColDispR
	= new int[V2CThreadListTableModel.sllColn.length];
    /**
     * Holds WeakReferences to every model built, so a column change reaches all open tables
     * without keeping closed ones alive.
     */
    private static final HashSet hsTableModels = new HashSet();
    private static V2CThreadListDefaultSort vExclAscSort;
    private static V2CThreadListDefaultSort vExclDesSort;
    private static V2CThreadListDefaultSort vTitleAscSort;
    private static V2CThreadListDefaultSort vTitleDesSort;
    /**
     * Equals -2^30; calcNewRes uses it as the floor for threads never fetched.
     */
    private static final int NMIN = -1073741824;
    static
    {
	// Columns must be restored first, because the sort objects below are built after the reverse
	// map exists.
	restoreColumns();

	V2CPackedPropValue vPPV
	    = V2CApp.getUserProperty().getPackedValue(sColumnSortKey);
	String sExclAscSort = null;
	String sExclDesSort = null;
	String sTitleAscSort = null;
	String sTitleDesSort = null;
	// Stored settings use four keys: x and X for the "!" column ascending and descending, t and T
	// for the title column.
	if (vPPV != null) {
	    sExclAscSort = vPPV.getString('x');
	    sExclDesSort = vPPV.getString('X');
	    sTitleAscSort = vPPV.getString('t');
	    sTitleDesSort = vPPV.getString('T');
	} else if (!V2CApp.isLastUsedReleaseNewerThan(102, 42, 3)) {
	    sExclAscSort = null;
	    sExclDesSort = null;
	    sTitleAscSort = "-TITLE_1,+TITLE";
	    sTitleDesSort = "-TITLE_1,-TITLE";
	    vPPV = new V2CPackedPropValue();
	    vPPV.setString('t', sTitleAscSort);
	    vPPV.setString('T', sTitleDesSort);
	    V2CApp.getUserProperty().putPackedValue(sColumnSortKey, vPPV);
	}
	// Builds the tie-break sort sets for raw column 18 ("!") and raw column 2 (title); a null spec
	// string is passed through as is, and the last argument is the set's display label.
	vExclAscSort
	    = V2CThreadListDefaultSort.creaetColumnSort
	    (18,
	     sExclAscSort,
	     "\u0021\uff08\u6607\u9806\uff09");
	vExclDesSort
	    = V2CThreadListDefaultSort.creaetColumnSort
	    (18,
	     sExclDesSort,
	     "\u0021\uff08\u964D\u9806\uff09");
	vTitleAscSort
	    = V2CThreadListDefaultSort.creaetColumnSort
	    (2,
	     sTitleAscSort,
	     "\u30BF\u30A4\u30C8\u30EB\uff08\u6607\u9806\uff09");
	vTitleDesSort
	    = V2CThreadListDefaultSort.creaetColumnSort
	    (2,
	     sTitleDesSort,
	     "\u30BF\u30A4\u30C8\u30EB\uff08\u964D\u9806\uff09");
    }

    /**
     * Pruning happens during the walk: a cleared reference is removed with iter.remove(), which is
     * the only removal that is valid while iterating the HashSet.
     */
    static void fireAllTableStructureChanged() {
	Iterator iter = hsTableModels.iterator();
	while (iter.hasNext()) {
	    WeakReference wr = (WeakReference)iter.next();
	    V2CThreadListTableModel vTLTM
		= (V2CThreadListTableModel)wr.get();
	    if (vTLTM != null)
		vTLTM.fireTableStructureChanged();
	    else
		iter.remove();
	}
    }

    /**
     * Array order here (excl asc, excl desc, title asc, title desc) matches the index order
     * postConfigColumnSort reads back.
     */
    static V2CThreadListColumnSortSP createColumnSortSP() {
	return new V2CThreadListColumnSortSP
	    (new V2CThreadListDefaultSort[]
	     {vExclAscSort, vExclDesSort, vTitleAscSort, vTitleDesSort});
    }

    /**
     * Expects four entries in the same order createColumnSortSP passes, and writes them under keys
     * x, X, t and T.
     */
    static void postConfigColumnSort(String[] sColumnSort) {
	V2CPackedPropValue vPPV = new V2CPackedPropValue();
	vPPV.setString('x', sColumnSort[0]);
	vPPV.setString('X', sColumnSort[1]);
	vPPV.setString('t', sColumnSort[2]);
	vPPV.setString('T', sColumnSort[3]);
	V2CApp.getUserProperty().putPackedValue(sColumnSortKey, vPPV);
    }

    static V2CThreadListColumnSP createColumnSP() {
	return new V2CThreadListColumnSP(nColDisp, nlColDisp, sllColn);
    }

    static void postConfigColumn(V2CThreadListColumnSP TLCSP) {
	// getResults fills nlColDisp in place and returns the new count; the reverse map, properties
	// and open tables are then updated in that order.
	nColDisp = TLCSP.getResults(nlColDisp);
	setIndexReverseArray();

	saveColumns();
	fireAllTableStructureChanged();
    }

    /**
     * Returns false without side effects when the requested order equals the current one, e.g.
     * {1,2,5} against nlColDisp starting {1,2,5} with nColDisp 3; otherwise it copies, persists
     * and refreshes every table.
     */
    static boolean resetColumn(int[] ncsColumns) {
	int numColumns = ncsColumns.length;
	if (numColumns == nColDisp) {
	    boolean isSame = true;
	    for (int i = 0; i < numColumns; ++i) {
		if (ncsColumns[i] != nlColDisp[i]) {
		    isSame = false;
		    break;
		}
	    }
	    if (isSame)
		return false;
	}

	System.arraycopy(ncsColumns, 0, nlColDisp, 0, ncsColumns.length);
	nColDisp = ncsColumns.length;
	setIndexReverseArray();

	saveColumns();
	fireAllTableStructureChanged();

	return true;
    }

    /**
     * rearrangedColumnIndices[i] is the old display position now at position i; with nlColDisp
     * {3,5,7} and {2,0,1} the result is {7,3,5}. Building into a new array first keeps old entries
     * from being overwritten while they are still being read.
     */
    void columnReordered(int[] rearrangedColumnIndices) {
	int[] nlColDispNew = new int[nlColDisp.length];
	for (int i = 0; i < rearrangedColumnIndices.length; ++i)
	    nlColDispNew[i] = nlColDisp[rearrangedColumnIndices[i]];
	System.arraycopy(nlColDispNew, 0, nlColDisp, 0,
			 rearrangedColumnIndices.length);
	setIndexReverseArray();
	saveColumns();
	fireAllTableStructureChanged();
    }

    /**
     * Returns a copy of the displayed prefix, so callers cannot change nlColDisp, or null when no
     * column is shown.
     */
    static int[] getColumnIndices() {
	if (nColDisp > 0) {
	    int[] nlColIndices = new int[nColDisp];
	    System.arraycopy(nlColDisp, 0, nlColIndices, 0, nColDisp);
	    return nlColIndices;
	} else
	    return null;
    }

    private static void restoreColumns() {
	String sColName
	    = V2CMain.getUserProperty().get("ThreadList.SelectedColumns");
	int i, j;

	// Each stored name is matched against key slot [1] of the column table; blank or unknown names
	// are skipped, so the restored count can be smaller than the number of stored names.
	if (sColName != null && sColName.length() != 0) {
	    nColDisp = 0;
	    String[] slColName = V2CMiscUtil.split(sColName);
	    for (i = 0; i < slColName.length; ++i) {
		sColName = slColName[i];
		if (sColName == null || sColName.length() == 0)
		    continue;
		for (j = 0; j < sllColn.length; ++j) {
		    if (sColName.equals(sllColn[j][1])) {
			// Match
			nlColDisp[nColDisp++] = j;
			break;
		    }
		}
	    }
	    setIndexReverseArray();
	} else {
	    // With nothing stored, every raw column is shown in its natural order.
	    nColDisp = sllColn.length;
	    for (i = 0; i < nColDisp; ++i)
		nlColDisp[i] = i;
	}
    }

    static void saveColumns() {
	V2CProperty vProp = V2CMain.getUserProperty();
	StringBuffer sbColName = new StringBuffer();

	for (int i = 0; i < nColDisp ; ++i) {
	    // Columns are stored by key name ([1]), not by index, so reordering the column table does
	    // not break saved settings; the trailing comma is cut on the next step.
	    sbColName.append(sllColn[nlColDisp[i]][1]).append(',');
	}
	sbColName.setLength(sbColName.length() - 1);
	vProp.put("ThreadList.SelectedColumns", sbColName.toString());

	// A changed label in slot [3] becomes the live label [0] and is stored under
	// ThreadList.ColumnLabel_ plus the key name; unchanged labels write nothing.
	for (int i = 0; i < sllColn.length; ++i) {
	    String sLabelModified = sllColn[i][3];
	    if (sLabelModified != null
		&& !sLabelModified.equals(sllColn[i][0])) {
		sllColn[i][0] = sLabelModified;
		vProp.put(new StringBuffer("ThreadList.ColumnLabel_")
			  .append(sllColn[i][1]).toString(),
			  sLabelModified);
	    }
	}
    }

    static void setIndexReverseArray() {
	// Filling with -1 first marks every column hidden before the shown ones get their positions.
	Arrays.fill(nlColDispR, -1);
	for (int i = 0; i < nColDisp; ++i)
	    nlColDispR[nlColDisp[i]] = i;
    }

    private V2CThreadListDefaultSort vThreadListDefaultSort;
    private boolean bBoardList;
    private final int[] nlColSort = new int[5];
    private final byte[] blAuxInfo
	= new byte[5];
    private final boolean[] blAscending
	= new boolean[5];

    /**
     * nColSort of -1 means unsorted: compare then returns 0 for every pair, and the stable object
     * sort in Arrays.sort keeps load order.
     */
    public V2CThreadListTableModel(boolean bBoardList) {
	this.bBoardList = bBoardList;
	nColSort = -1;
	hsTableModels.add
	    (new WeakReference((V2CThreadListTableModel)this));
    }

    public int getHorizontalAlignment(int nColumn) {
	// right-aligned for every column
	return 4;
    }

    public V2CHighlightStyle getHighlightStyle(int nRow, int ncsColumn) {
	V2CThreadItem vItem = getThreadItem(nRow);
	// Thread924 items get no speed highlight; for others the speed is multiplied by 86400 before
	// the style lookup.
	if (vItem.isThread924())
	    return null;
	return V2CCountHighlight.getThreadSpeedHilightStyle
	    (vItem.getSpeed() * 86400f);
    }

    public Color getDefaultBG(int nRow, int nCol) {
	// New, non-local threads on a board list get the new-item background, in column 0 only unless
	// bApplyNIBGToAllColumn is set; other cells alternate by row, with row 0 using cOddBG.
	if (bBoardList
	    && (V2CListTable.bApplyNIBGToAllColumn
		|| nCol == 0)) {
	    V2CThreadItem vThreadItem = getThreadItem(nRow);
	    if (vThreadItem.isNewThread() && !vThreadItem.isLocalThread())
		return V2CListTable.cNewItemBG;
	}
	return (nRow % 2 == 0) ? V2CListTable.cOddBG : V2CListTable.cEvenBG;
    }

    public void fireTableCellUpdated(int nRow, int nCol) {
	// The table passes a display position; super receives the raw column index from nlColDisp.
	super.fireTableCellUpdated(nRow, getDispColumns()[nCol]);
    }

    /* package */ void setFilterdThreads(V2CThreadItem[] vItems) {
	// An empty or null filter hides every row.
	if (vItems == null || vItems.length == 0) {
	    nRowDisp = 0;
	    return;
	}

	Object[] olOriginal = this.olOriginal;
	Object[] olTemp = this.olTemp;
	int nRawRows = this.olOriginal.length;
	int nMaxThateItems = vItems.length;
	int nRowDisp = 0;

	// Walks raw rows in raw order and keeps those whose item is in vItems by identity, so the
	// result follows raw order, not the order of vItems; this costs rows × items comparisons.
	for (int i = 0; i < nRawRows; ++i) {
	    V2CThreadItem vItem = getThreadItem(i, true);
	    for (int j = 0; j < nMaxThateItems; ++j) {
		if (vItem == vItems[j]) {
		    olTemp[nRowDisp++] = olOriginal[i];
		    break;
		}
	    }
	}

	this.nRowDisp = nRowDisp;
	fireTableDataChanged();
    }

    /* package */ void filterNGThreadOut(V2CBoardList vBoardList) {
	int nRowNew = 0;
	// Compacts olTemp in place: kept rows slide down to nRowNew, which never passes i, so no
	// unread row is overwritten.
	for (int i = 0; i < nRowDisp; ++i) {
	    if (vBoardList.getThreadVisibility
		((V2CThreadItem)((Object[])olTemp[i])[19])){
		if (nRowNew < i)
		    olTemp[nRowNew] = olTemp[i];
		++nRowNew;
	    }
	}
	// The display-index cache is cleared only when some row was removed, as kept rows then move.
	if (nRowNew < nRowDisp)
	    hmTmpItems = null;
	nRowDisp = nRowNew;
	fireTableDataChanged();
    }

    /* package */ void initialSort() {
	initialSort(null);
    }

    /* package */ void initialSort(V2CThreadListDefaultSort vTLDS) {
	// A passed sort set replaces the stored one; with null the last set is reused, and with none
	// at all nothing is sorted.
	if (vTLDS != null)
	    vThreadListDefaultSort = vTLDS;
	if (vThreadListDefaultSort == null)
	    return;

	// fillArray loads up to five sort keys; entry 0 is the primary key and an entry below 0 ends
	// the list.
	vThreadListDefaultSort.fillArray(nlColSort, blAuxInfo, blAscending);

	int nSortSetIndex = 0;
	int nSortColumn = nlColSort[nSortSetIndex];
	if (nSortColumn >= 0) {
	    nColSort = nSortColumn;
	    bAuxInfo = blAuxInfo[nSortSetIndex];
	    bAscending = blAscending[nSortSetIndex];
	} else {
	    // Undefined
	    if (!bBoardList)
		return;
	    // When no primary key is set, board lists fall back to raw column 1 ascending; other lists
	    // stay in load order.
	    nColSort = 1;
	    bAuxInfo = 0;
	    bAscending = true;
	}
	// compare consults entries 1 to 4 only when entry 1 is set.
	bMultipleSortColomns = (nlColSort[1] >= 0);

	hmTmpItems = null;
	Arrays.sort(olTemp, 0, getRowCount(), this);
    }

    /* package */ void sortByWriteTime() {
	sort(8, false);
    }

    /* package */ void sortByBirthday() {
	sort(9, false);
    }

    /* package */ void sort(int nCol) {
	int[] nlColDisp = getDispColumns();
	if (nCol >= 0 && nCol < nlColDisp.length)
	    sort0(nlColDisp[nCol]);
    }

    /* package */ void sort0(int nCol) {
	// Clicking the current sort column flips its direction; a new column starts ascending only for
	// raw columns 1 and 2 and descending for the rest, e.g. a first click on column 8 sorts newest
	// write time first.
	sort(nCol, (nCol == nColSort)
	     ? !bAscending
	     : (nCol == 1
		|| nCol == 2));
    }

    /* package */ void sort(int nCol, boolean bAsc) {
	// A single-column sort drops the aux key and the tie-break keys from initialSort.
	bAscending = bAsc;
	bAuxInfo = 0;
	nColSort = nCol;
	bMultipleSortColomns = false;
	Arrays.sort(olTemp, 0, getRowCount(), this);
	// Rows have moved, so cached display indexes are dropped.
	hmTmpItems = null;
	fireTableDataChanged();
    }

    /* package */ int getRealIndex(int nCol) {
	return getDispColumns()[nCol];
    }

    /* package */ int getColumnIndex(int nCol) {
	return getDispColumnsR()[nCol];
    }

    /**
     * Appends rows after the current ones, then resets olTemp to a full copy of olOriginal, which
     * drops any filter and sort order, and clears both index caches.
     */
    public void addThreadList(List vThreadList) {
	if (vThreadList == null || vThreadList.size() == 0)
	    return;

	final int nLength1 = vThreadList.size();
	final int nLength2 = nRowDisp + nLength1;
	Object[] ol = new Object[nLength2];

	int i;
	for (i = 0; i < nRowDisp; ++i)
	    ol[i] = olOriginal[i];
	for (i = 0; i < nLength1; ++i)
	    ol[i + nRowDisp] = vThreadList.get(i);
	olOriginal = ol;
	nRowDisp = nLength2;
	olTemp = new Object[nRowDisp];
	System.arraycopy(olOriginal, 0, olTemp, 0, nRowDisp);
	hmItems = null;
	hmTmpItems = null;

	fireTableDataChanged();
    }

    /**
     * Same rebuild as addThreadList for one row, but it reports only the inserted last row.
     */
    public void addThread(Object[] ol) {
	final int nLength2 = nRowDisp + 1;
	Object[] olNew = new Object[nLength2];

	for (int i = 0; i < nRowDisp; ++i)
	    olNew[i] = olOriginal[i];
	olNew[nRowDisp] = ol;
	olOriginal = olNew;
	nRowDisp = nLength2;
	olTemp = new Object[nRowDisp];
	System.arraycopy(olOriginal, 0, olTemp, 0, nRowDisp);
	hmItems = null;
	hmTmpItems = null;

	fireTableRowsInserted(nLength2 - 1, nLength2 - 1);
    }

    /* package */ int[] getDispColumns() {
	return nlColDisp;
    }

    /* package */ int[] getDispColumnsR() {
	return nlColDispR;
    }

    public int getColumnCount() {
	return nColDisp;
    }

    /* package */ String getRealColumnName(int nCol) {
	return sllColn[getDispColumns()[nCol]][0];
    }

    /* package */ Object[] getRow(int nRow, boolean bRawData) {
	return (Object[])(bRawData ? olOriginal[nRow] : olTemp[nRow]);
    }

    /* package */ boolean isRawColumnDisplayed(int nCol) {
	// Scans only the displayed prefix of nlColDisp, so hidden columns return false.
	int[] nlColDisp = getDispColumns();
	for (int i = getColumnCount() - 1; i >= 0; --i)
	    if (nlColDisp[i] == nCol)
		return true;
	return false;
    }

    public Object getValueAt(int nRow, int nCol) {
	// nCol is a display position and is mapped to the raw slot of the row array.
	return ((Object[])olTemp[nRow])[getDispColumns()[nCol]];
    }

    public void setValueAt(int nRow, int nCol, Object vObj) {
	((Object[])olTemp[nRow])[nCol] = vObj;
    }

    /* package */ void resetThreadTitleKeyword() {
	// Resets every raw row's title holder, including rows a filter hides.
	if (olOriginal != null) {
	    for (int i = 0, n = olOriginal.length; i < n; ++i) {
		V2CThreadTitleHolder vHolder
		    = (V2CThreadTitleHolder)
		    ((Object[])olOriginal[i])
		    [2];
		if (vHolder != null)
		    vHolder.reset();
	    }
	}
    }

    public String getTitle(int nRow) {
	Object vObj = ((Object[])olTemp[nRow])[2];
	return vObj != null ? ((V2CThreadTitleHolder)vObj).getTitle() : null;
    }

    public String getDatName(int nRow) {
	return (String)
	    ((Object[])olTemp[nRow])[15];
    }

    public V2CThreadItem getThreadItem(int nRow) {
	return getThreadItem(nRow, false);
    }

    public V2CThreadItem getThreadItem(int nRow, boolean bRawData) {
	return (V2CThreadItem)
	    ((Object[])(bRawData ? olOriginal : olTemp)[nRow])
	    [19];
    }

    /* package */ ArrayList getThreadItems(boolean bRawList) {
	// bRawList picks all loaded rows or only the displayed ones; rows without an item are skipped.
	if (olOriginal == null)
	    return null;
	int nRows = getRowCount(bRawList);
	ArrayList vList = new ArrayList();
	for (int i = 0; i < nRows; ++i) {
	    V2CThreadItem vItem = getThreadItem(i, bRawList);
	    if (vItem != null)
		vList.add(vItem);
	}
	return vList;
    }

    /* package */ ArrayList getThreadsWithNewRes() {
	final ArrayList vResultList = new ArrayList();
	// Keeps displayed threads with new responses to fetch that are not low priority, then orders
	// them by getNResToGet descending (o2 minus o1), so the one with most pending responses comes
	// first.
	for (int i = 0, n = nRowDisp; i < n; ++i) {
	    final V2CThreadItem vThreadItem = getThreadItem(i);
	    if (vThreadItem != null
		&& vThreadItem.newResToGetExists()
		&& !vThreadItem.isLowPriority()) {
		vResultList.add(vThreadItem);
	    }
	}
	if (vResultList.size() > 1) {
	    Collections.sort(vResultList, new Comparator() {
		    public int compare(Object o1, Object o2) {
			return
			((V2CThreadItem)o2).getNResToGet()
			- ((V2CThreadItem)o1).getNResToGet();
		    }
		});
	}

	return vResultList;
    }

    /* package */ boolean newResToGetExists() {
	// Checks raw rows, so threads hidden by a filter also count.
	for (int i = 0; i < olOriginal.length; ++i) {
	    if (getThreadItem(i, true).newResToGetExists())
		return true;
	}
	return false;
    }

    /* package */ void filterThreadWithKW() {
	int nRowNew = 0;
	for (int i = 0; i < nRowDisp; ++i) {
	    V2CThreadItem vThreadItem
		= (V2CThreadItem)
		((Object[])olTemp[i])[19];
	    // A row stays only when its title holder reports a highlight match for the item, i.e.
	    // checkHighlight returns non-null.
	    if (((V2CThreadTitleHolder)
		 ((Object[])olTemp[i])
		 [2]).checkHighlight
		(vThreadItem)
		!= null) {
		if (nRowNew < i)
		    olTemp[nRowNew] = olTemp[i];
		++nRowNew;
	    }
	}
	if (nRowNew < nRowDisp)
	    hmTmpItems = null;
	nRowDisp = nRowNew;
	fireTableDataChanged();
    }

    /* package */ void filterThreadWithLog() {
	int nRowNew = 0;
	for (int i = 0; i < nRowDisp; ++i) {
	    // Keeps only threads with at least one response already fetched.
	    if (((V2CThreadItem)
		 ((Object[])olTemp[i])
		 [19]).getNResGet() > 0) {
		if (nRowNew < i)
		    olTemp[nRowNew] = olTemp[i];
		++nRowNew;
	    }
	}
	if (nRowNew < nRowDisp)
	    hmTmpItems = null;
	nRowDisp = nRowNew;
	fireTableDataChanged();
    }

    /* package */ void removeInactiveThread() {
	if (olOriginal == null)
	    return;
	final int nLength1 = olOriginal.length;
	final ArrayList vResultList = new ArrayList(nLength1);
	for (int i = 0; i < nLength1; ++i) {
	    V2CThreadItem vThreadItem
		= (V2CThreadItem)
		((Object[])olOriginal[i])[19];
	    // Rows with no item or a negative number are dropped; if none remain, the list is left as
	    // it was.
	    if (vThreadItem != null && vThreadItem.getNumber() >= 0)
		vResultList.add(olOriginal[i]);
	}

	if (vResultList.size() > 0)
	    setNewList(vResultList);
    }

    /* package */ void removeInactiveThreads() {
	// Raw rows are filtered first; if none were inactive, or all were so the raw list is kept, the
	// displayed rows are not touched.
	if (!removeInactiveThreads(true))
	    return;
	if (removeInactiveThreads(false)) {
	    hmItems = null;
	    hmTmpItems = null;
	    fireTableDataChanged();
	}
    }

    /* package */ boolean removeInactiveThreads(boolean bRawData) {
	Object[] olDat = (bRawData ? olOriginal : olTemp);
	if (olDat == null)
	    return false;
	final int nLength1 = bRawData ? olDat.length : nRowDisp;
	ArrayList vList = new ArrayList(nLength1);
	for (int i = 0; i < nLength1; ++i) {
	    V2CThreadItem vThreadItem
		= (V2CThreadItem)
		((Object[])olDat[i])[19];
	    if (vThreadItem.isActive())
		vList.add(olDat[i]);
	}
	int nLengthNew = vList.size();
	// Emptying the raw list is refused; the displayed list may still become empty.
	if (bRawData && nLengthNew == 0)
	    return false;
	// True means rows were removed, which tells removeInactiveThreads to go on and refresh.
	boolean bRetryNeeded = nLengthNew < nLength1;
	if (bRetryNeeded)
	if (bRawData)
	    olOriginal = vList.toArray();
	else {
	    olTemp = vList.toArray();
	    nRowDisp = nLengthNew;
	}
	return bRetryNeeded;
    }

    public int getRowIndexOf(V2CThreadItem vTI) {
	return getRowIndexOf(vTI, false);
    }

    public int getRowIndexOf(V2CThreadItem vTI, boolean bRawData) {
	int nRowMax = getRowCount(bRawData);
	// Below 1000 rows a linear scan by identity is used; larger lists build a HashMap from item to
	// index once and cache it until a row change clears it.
	if (nRowMax < 1000) {
	    // N / 2 程度の平均線形探索
	    for (int i = 0; i < nRowMax; ++i) {
		if (vTI == getThreadItem(i, bRawData))
		    return i;
	    }
	    return -1;
	}

	HashMap hmObjectIndex;
	if (bRawData) {
	    if ((hmObjectIndex = hmItems) == null) {
		hmObjectIndex = new HashMap(nRowMax + 100);
		for (int i = 0; i < nRowMax; ++i)
		    hmObjectIndex.put
			(getThreadItem(i, true), new Integer(i));
		hmItems = hmObjectIndex;
	    }
	} else{
	    if ((hmObjectIndex = hmTmpItems) == null) {
		hmObjectIndex = new HashMap(nRowMax + 100);
		for (int i = 0; i < nRowMax; ++i)
		    hmObjectIndex.put
			(getThreadItem(i, false), new Integer(i));
		hmTmpItems = hmObjectIndex;
	    }
	}
	Object vObj = hmObjectIndex.get(vTI);
	return vObj != null ? ((Integer)vObj).intValue() : -1;
    }

    /**
     * aux 0 compares thread numbers, with a negative number replaced by 2^30 so it sorts as the
     * largest; aux 1 puts isActiveScr threads first when ascending; any other aux value makes all
     * rows equal.
     */
    private int compareThreadNumber(Object o1, Object o2, int nAuxInfo) {
	V2CThreadItem vIThread1
	    = (V2CThreadItem)
	    ((Object[])o1)[19];
	V2CThreadItem vIThread2
	    = (V2CThreadItem)
	    ((Object[])o2)[19];
	int nValue1 = 0;
	int nValue2 = 0;

	if (nAuxInfo == 0) {
	    nValue1 = vIThread1.getNumber();
	    // dat が未取得のとき、大きく(=数が多い・番号が高い方が)新規と表示
	    if (nValue1 < 0)
		nValue1 = 0x40000000;
	    nValue2 = vIThread2.getNumber();
	    if (nValue2 < 0)
		nValue2 = 0x40000000;
	} else if (nAuxInfo == 1) {
	    nValue1 = vIThread1.isActiveScr() ? 0 : 1;
	    nValue2 = vIThread2.isActiveScr() ? 0 : 1;
	}
        return nValue1 - nValue2;
    }

    /**
     * Thread924 items and threads with no responses or at most nZeroSpeedThreshold responses count
     * as speed 0; with bIgnore1001Speed, finished or inactive threads get a negated speed so they
     * fall below every live thread.
     */
    private float getSortSpeed(Object o) {
	V2CThreadItem vIThread
	    = (V2CThreadItem)
	    ((Object[])o)[19];
	if (vIThread.isThread924())
	    return 0f;
	int nRes = vIThread.getNRes();
	if (nRes <= 0 || nRes <= V2CThreadList.nZeroSpeedThreshold)
	    return 0f;
	float fSpeed = vIThread.getSpeed();
	if (V2CThreadList.bIgnore1001Speed
	    && (vIThread.getBBS().isFinished(vIThread)
		|| !vIThread.isActive())) {
	    fSpeed = -fSpeed;
	}
	return fSpeed;
    }

    /**
     * Floats are compared with < and > rather than by subtraction, so small differences still give
     * -1 or 1.
     */
    private int compareSpeed(Object o1, Object o2) {
	float fSpeed1 = getSortSpeed(o1);
	float fSpeed2 = getSortSpeed(o2);
	if (fSpeed1 < fSpeed2)
	    return -1;
	if (fSpeed1 > fSpeed2)
	    return 1;
	return 0;
    }

    private int compareTime(Object o1, Object o2, int nCol, int nAuxInfo) {
	V2CThreadItem vIThread1
	    = (V2CThreadItem)
	    ((Object[])o1)[19];
	  V2CThreadItem vIThread2
	    = (V2CThreadItem)
	    ((Object[])o2)[19];
	  long lTime1 = 0;
	  long lTime2 = 0;

	  // Raw column 10 uses first time, 11 last time, 9 birthday (or the new-thread flag with aux
	  // 1), 7 last fetch and 8 last write; other columns leave both times 0 and compare equal.
	  switch (nCol) {
	  case 10:
	      lTime1 = vIThread1.getTFirst();
	      lTime2 = vIThread2.getTFirst();
	      break;
	  case 11:
	      lTime1 = vIThread1.getTLast();
	      lTime2 = vIThread2.getTLast();
	      break;
	  case 9:
	      if (nAuxInfo == 0) {
		  lTime1 = vIThread1.getBirthday();
		  lTime2 = vIThread2.getBirthday();
	      } else if (nAuxInfo == 1) {
		  int nValue1 = vIThread1.isNewThread() ? 1 : 0;
		  int nValue2 = vIThread2.isNewThread() ? 1 : 0;
		  return nValue1 - nValue2;
	      }
	      break;
	  case 7:
	      lTime1 = vIThread1.getTLastGet();
	      lTime2 = vIThread2.getTLastGet();
	      break;
	  case 8:
	      lTime1 = vIThread1.getTLastWrite();
	      lTime2 = vIThread2.getTLastWrite();
	      break;
	  }
	  return (lTime1 < lTime2) ? -1 : ((lTime1 > lTime2) ? 1 : 0);
    }

    private int compareResNumNew(Object o1, Object o2) {
	V2CThreadItem vIThread1
	    = (V2CThreadItem)
	    ((Object[])o1)[19];
	V2CThreadItem vIThread2
	    = (V2CThreadItem)
	    ((Object[])o2)[19];
	int nNewRes1 = V2CThreadListTableModel.calcNewRes(vIThread1);

	int nNewRes2 = V2CThreadListTableModel.calcNewRes(vIThread2);

	return nNewRes1 - nNewRes2;
    }

    /**
     * Threads with fetched responses rank by pending count when it is above 0; at 0 or below they
     * get NMIN + 1 - count, e.g. 0 gives -1073741823, above never-fetched threads, which get NMIN
     * (-1073741824).
     */
    private static int calcNewRes(V2CThreadItem vItem) {
	if (vItem.getNResGetP() > 0) {
	    int nNResToGet = vItem.getNResToGet();
	    if (nNResToGet > 0)
		return nNResToGet;
	    else
		return NMIN + 1 - nNResToGet;
	}
	return NMIN;
    }

    private static String getTitleFromObjectArray(Object o) {
	Object vObj = ((Object[])o)[2];
	return vObj != null
	    ? ((V2CThreadTitleHolder)vObj).getTitle() : null;
    }

    private int compareTitle0(Object o1, Object o2,
			      int nAuxInfo, boolean bAsc) {
	V2CThreadItem vThreadItem1
	    = (V2CThreadItem)
	    ((Object[])o1)[19];
	V2CThreadItem vThreadItem2
	    = (V2CThreadItem)
	    ((Object[])o2)[19];

	int nResult = 0;
 	// aux 0 compares titles ignoring case, aux 1 the label's inverse index with a missing label as
 	// 0, aux 2 highlighted (1) against not (0); each result is negated here for descending, so
 	// compare0 returns it without flipping again.
 	if (nAuxInfo == 0) {
	    nResult = getTitleFromObjectArray(o1)
		.compareToIgnoreCase(getTitleFromObjectArray(o2));
	    return bAsc ? nResult : -nResult;
 	}
	if (nAuxInfo == 1) {
	    V2CThreadLabel vThreadLabel1 = vThreadItem1.getThreadLabel();
	    V2CThreadLabel vThreadLabel2 = vThreadItem2.getThreadLabel();
	    nResult
		= (vThreadLabel1 != null
		   ? vThreadLabel1.getInvIndex() : 0)
		- (vThreadLabel2 != null
		   ? vThreadLabel2.getInvIndex() : 0);
	    return bAsc ? nResult : -nResult;
	}
	if (nAuxInfo == 2) {
	    int nHilite1
		= ((V2CThreadTitleHolder)
		   ((Object[])o1)
		   [2])
		.checkHighlight(vThreadItem1)
		!= null ? 1 : 0;
	    int nHilite2
		= ((V2CThreadTitleHolder)
		   ((Object[])o2)
		   [2])
		.checkHighlight(vThreadItem2)
		!= null ? 1 : 0;
	    nResult = nHilite1 - nHilite2;
	    return bAsc ? nResult : -nResult;
	}
	return nResult;
    }

    private int compareTitle(Object o1, Object o2, int nAuxInfo,
			     boolean bAsc, int nNestLevel) {
	// A non-negative nest level means this call came from a tie-break list, so the plain
	// comparison is used; this stops title tie-breaks from recursing into themselves.
	if (nNestLevel >= 0)
	    return compareTitle0(o1, o2, nAuxInfo, bAsc);

	V2CThreadListDefaultSort vTLDS
	    = bAsc ? vTitleAscSort : vTitleDesSort;

	int nSortSetCount = vTLDS.getSetCount();
	if (nSortSetCount <= 0)
	    return compareTitle0(o1, o2, nAuxInfo, bAsc);

	// Sort-set entries are tried in order until one differs; a negative column ends the list. Nest
	// level 2 passed down keeps a title entry from expanding again.
	for (int i = 0; i < nSortSetCount; ++i) {
	    int nColumn = vTLDS.getColumn(i);
	    if (nColumn < 0)
		break;
	    int nResult
		= compare0(o1, o2, nColumn,
			   vTLDS.getAuxInfo(i), vTLDS.isAscending(i),
			   2);
	    if (nResult != 0)
		return nResult;
	}

	return 0;
    }

    private int compareExclam0(Object o1, Object o2, boolean bAsc) {
	V2CThreadItem vIThread1
	    = (V2CThreadItem)
	    ((Object[])o1)[19];
	  V2CThreadItem vIThread2
	    = (V2CThreadItem)
	    ((Object[])o2)[19];

	int nResult = calcExclam(vIThread1) - calcExclam(vIThread2);
	return bAsc ? nResult : -nResult;
    }

    /**
     * Ranks for the "!" column: 4 new thread on a board list, 3 more responses than fetched, 2
     * unread, 1 fetched and read, 0 never fetched.
     */
    private int calcExclam(V2CThreadItem vItem) {
	// !マークを新規スレッドにもつけるかどうかは、
	// ここの最初の if を削除すればよい。
	if (bBoardList && vItem.isNewThread())
	    return 4;

	int nResGetP = vItem.getNResGetP();
	if (nResGetP <= 0)
	    return 0;
	if (vItem.getNRes() > nResGetP)
	    return 3;
	if (vItem.getUnread())
	    return 2;
	return 1;
    }

    /**
     * Works like compareTitle but uses the "!" sort sets, passing nest level 18 to block
     * re-expansion.
     */
    private int compareExclam(Object o1, Object o2, boolean bAsc, int nNestLevel) {
	if (nNestLevel >= 0)
	    return compareExclam0(o1, o2, bAsc);
	V2CThreadListDefaultSort vTLDS
	    = bAsc ? vExclAscSort : vExclDesSort;

	int nSortSetCount = vTLDS.getSetCount();
	if (nSortSetCount <= 0)
	    return compareExclam0(o1, o2, bAsc);
	for (int i = 0; i < nSortSetCount; ++i) {
	    int nColumn = vTLDS.getColumn(i);
	    if (nColumn < 0)
		break;
	    int nResult
		= compare0(o1, o2, nColumn, vTLDS.getAuxInfo(i),
			   vTLDS.isAscending(i),
			   18);
	    if (nResult != 0)
		return nResult;
	}

	return 0;
    }

    /**
     * The primary key comes from nColSort, bAuxInfo and bAscending; on a tie with
     * bMultipleSortColomns set, keys 1 to 4 from initialSort are tried in turn.
     */
    public int compare(Object o1, Object o2) {
	if (nColSort < 0)
	    return 0;

	int nResult = compare0(o1, o2, nColSort, bAuxInfo, bAscending, -1);
	if (nResult != 0 || !bMultipleSortColomns)
	    return nResult;

	for (int i = 1; i < nlColSort.length; ++i) {
	    int nColumn = nlColSort[i];
	    if (nColumn < 0)
		break;
	    nResult = compare0(o1, o2, nColumn, blAuxInfo[i], blAscending[i], -1);
	    if (nResult != 0)
		return nResult;
	}

	return nResult;
    }

    /* package */ int compare0(Object o1, Object o2, int nDispCol, int nAuxInfo, boolean bAsc, int nNestLevel) {
	int nResult = 0;
	switch (nDispCol) {
	case 8:
	case 9:
	case 11:
	case 10:
	case 7:
	    nResult = compareTime(o1, o2, nDispCol, nAuxInfo);
	    break;
	case 1:
	    nResult = compareThreadNumber(o1, o2, nAuxInfo);
	    break;
	case 5:
	    nResult = compareResNumNew(o1, o2);
	    break;
	case 2:
	    // Title and "!" comparisons already apply bAsc themselves, so they return before the
	    // negation at the end.
	    return compareTitle(o1, o2, nAuxInfo, bAsc, nNestLevel);
	case 12:
	    // Raw column 12 compares in reverse argument order to column 13, so the same direction
	    // flag gives opposite speed order.
	    nResult = compareSpeed(o2, o1);
	    break;
	case 13:
	    nResult = compareSpeed(o1, o2);
	    break;
	case 18:
	    return compareExclam(o1, o2, bAsc, nNestLevel);
	default:
	    // Other columns hold Strings; null sorts before any value. Column 16 compares
	    // lexicographically, while the others compare by length first, so "9" sorts before "10".
	    String sData1 = (String)(((Object[])o1)[nDispCol]);
	    String sData2 = (String)(((Object[])o2)[nDispCol]);
	    if (sData1 == null)
		nResult = (sData2 == null) ? 0 : -1;
	    else {
		if (sData2 == null)
		    nResult = 1;
		else {
		    if (nDispCol == 16)
	    		nResult = sData1.compareTo(sData2);
		    else {
	    		int nDiff = sData1.length() - sData2.length();
	    		nResult = (nDiff != 0) ? nDiff : sData1.compareTo(sData2);
		    }
		}
	    }
	    break;
	}
	// Every result that breaks out of the switch is negated here for descending order.
	return bAsc ? nResult : -nResult;
    }
}
