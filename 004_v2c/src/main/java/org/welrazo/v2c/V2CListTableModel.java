/*
 * A table model that keeps a full row list and a filtered, displayed prefix of it. Subclasses
 * supply column names and row titles. setNewList loads the rows and resetDisplay restores them
 * all. filterTitle drops rows whose titles fail a plain or regex search, and searchTitle finds the
 * next or previous matching row. Each change to the displayed rows fires fireTableDataChanged.
 */
package org.welrazo.v2c;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.table.AbstractTableModel;

public abstract class V2CListTableModel extends AbstractTableModel implements Comparator {

    static final int MAXNDEFSORT = 5;

    /**
     * olOriginal holds every row. olTemp is the same length, but only its first nRowDisp slots are
     * the rows on display.
     */
    Object[] olOriginal;
    Object[] olTemp;
    HashMap hmItems;
    HashMap hmTmpItems;
    int nRowDisp;
    int nColSort;

    byte bAuxInfo;

    boolean bAscending;
    boolean bMultipleSortColomns;

    boolean isSortAscending() {
        return bAscending;
    }

    /**
     * Clears all sort state. A null list gives empty arrays, so the row count is 0 rather than an
     * error.
     */
    void setNewList(List list) {
        hmItems = null;
        hmTmpItems = null;
        nColSort = -1;
        bAuxInfo = 0;
        bAscending = false;
        bMultipleSortColomns = false;
        if(list != null) {
            olOriginal = list.toArray();
            nRowDisp = olOriginal.length;
            olTemp = new Object[nRowDisp];
            System.arraycopy(olOriginal, 0, olTemp, 0 , nRowDisp);
        }
        else {
            nRowDisp = 0;
            olOriginal = olTemp = new Object[0];
        }
        fireTableDataChanged();
    }

    abstract String getRealColumnName(int nCol);

    public final String getColumnName(int nCol) {
        return getRealColumnName(nCol);
    }

    public int getRowCount() {
        return getRowCount(false);
    }

    public int getRowCount(boolean fFullList) {
        // Before setNewList has run, both arrays are null and the table reports no rows.
        if(olTemp == null) return 0;
        else if(fFullList) return olOriginal.length;
        else return nRowDisp;
    }

    abstract String getTitle(int nRow);

    void initialSort() {
    }

    /**
     * Requires setNewList to have run first, since olOriginal is read without a null check.
     */
    void resetDisplay() {
        nRowDisp = olOriginal.length;
        System.arraycopy(olOriginal, 0, olTemp, 0 , nRowDisp);
        nColSort = -1;
        bAuxInfo = 0;
        bAscending = false;
        bMultipleSortColomns = false;
        hmTmpItems = null;
        fireTableDataChanged();
    }

    /**
     * When fFirstSrch is set, the search starts over from the full list; otherwise it narrows the
     * rows already shown. With fClearMark set, matching is case-sensitive. Without it, regexes use
     * CASE_INSENSITIVE and plain words and titles both go through normalizeCase.
     */
    void filterTitle(String sSearch, boolean fRegex, boolean fClearMark, boolean fANDSearch, boolean fNegSearch, boolean fFirstSrch) {
        if(olTemp == null) return;
        {
            if(fFirstSrch) {
                if(olOriginal == null) return;
                nRowDisp = olOriginal.length;
                System.arraycopy(olOriginal, 0, olTemp, 0 , nRowDisp);
            }
            String[] saSrchWord = V2CMiscUtil.turnStringToArray(sSearch, fANDSearch | fNegSearch);
            if(saSrchWord == null || saSrchWord.length == 0) return;
            Pattern[] srchPatterns = fRegex ? new Pattern[saSrchWord.length] : null;
            for(int i = 0; i < saSrchWord.length; i++) {
                String srchWord = saSrchWord[i];
                if(fRegex) {
                    try {
                        if(fClearMark) {
                            srchPatterns[i] = Pattern.compile(srchWord);
                        }
                        else {
                            srchPatterns[i] = Pattern.compile(srchWord, Pattern.CASE_INSENSITIVE);
                        }
                    }
                    catch(PatternSyntaxException e) {
                        // A bad pattern stops the filter before any row is removed.
                        V2CSwingUtil.showErrorMessage("正規表現文法エラー");
                        return;
                    }
                }
                else {
                    if(!fClearMark) srchWord = V2CMiscUtil.normalizeCase(srchWord);
                    saSrchWord[i] = srchWord;
                }
            }
            String sTitle;

            for(int i = 0; i < nRowDisp; i++) {
                sTitle = getTitle(i);
                if(!fRegex && !fClearMark) sTitle = V2CMiscUtil.normalizeCase(sTitle);
                boolean fAccept = false;
                for(int j = 0; j < saSrchWord.length; j++) {
                    if(fRegex) {
                        fAccept = srchPatterns[j].matcher(sTitle).find();
                    }
                    else {
                        fAccept = sTitle.indexOf(saSrchWord[j]) >= 0;
                    }
                    // In an AND search the loop stops at the first word that fails, so a row
                    // survives only if every word matched; in a negative search it stops at the
                    // first word that matches.
                    if(fANDSearch) {
                        if(!fAccept) break;
                    }
                    else {
                        if(fNegSearch) {
                            if(fAccept) break;
                        }
                    }
                }
                if(!fAccept) olTemp[i] = null;
            }
            // compact the remaining rows to the front
            int j = 0;
            // Stable compaction: for example [a, null, c] becomes [a, c] with nRowDisp 2. Slots
            // past nRowDisp keep stale entries and are never read.
            for(int i = 0; i < nRowDisp; i++) {
                if(olTemp[i] != null) {
                    if(j < i) olTemp[j] = olTemp[i];
                    j++;
                }
            }
            nRowDisp = j;
            if(fFirstSrch) initialSort();
            hmTmpItems = null;
            fireTableDataChanged();
        }
    }

    /**
     * Scans from the row after (or before) nRow, so nRow itself is skipped. Pass -1 going down to
     * start at row 0. For plain searches the caller must normalize sSearch, since only titles are
     * normalized here. One Matcher is reused via reset. Returns -1 when nothing matches.
     */
    int searchTitle(String sSearch, Pattern pattern, boolean fRegex, boolean fClearMark, boolean fDown, int nRow) {
        Matcher matcher = null;

        for(int i = fDown ? nRow + 1 : nRow - 1; fDown ? i < nRowDisp : i >= 0; i = fDown ? i + 1 : i - 1) {
            String sTitle = getTitle(i);
            if(!fRegex && !fClearMark) sTitle = V2CMiscUtil.normalizeCase(sTitle);
            if(fRegex) {
                if(matcher == null) {
                    matcher = pattern.matcher(sTitle);
                }
                else {
                    matcher.reset(sTitle);
                }
                if(matcher.find()) return i;
            }
            else if(sTitle.indexOf(sSearch) >= 0) return i;
        }
        return -1;
    }

}
