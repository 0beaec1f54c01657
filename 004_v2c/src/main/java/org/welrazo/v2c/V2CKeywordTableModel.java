/*
 * Adapts a V2CKeywordSet to a Swing table. Each row is one keyword item of the set, and each view
 * column maps through ilColumns to an entry of the static lKeywordColumn table, which supplies the
 * column's name, class, editability and cell-editor kind. Reads go through getValueAt and writes
 * through setValueAt. Both switch on that global column index, so one body of code serves every
 * column layout a set may choose. Structural edits (add, delete, move, level change, clearing a
 * word) go to the set first and then fire the matching row events. Edits that alter an item raise
 * the bChanged flag, which callers read through isChanged.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Toolkit;
import java.util.Arrays;
import java.util.regex.PatternSyntaxException;

import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

/**
 * V2Cが管理するキーワード文字列のテーブルのモデル
 */
public          class
        V2CKeywordTableModel
    extends     AbstractTableModel
    implements  V2CKeywordConstants, V2CHighlightTableModel
{
    // 列名, ツールチップ, 幅, 列のクラス, セルエディタの種類
    static final V2CKeywordColumn lKeywordColumn[] =
    {
        new V2CKeywordColumn( "レベル",         null,             50, String.class   , 0       ),
        new V2CKeywordColumn( "Ac",     "有効",             25,                 Boolean.class   , 1        ),
        new V2CKeywordColumn( "RE",     "正規表現",             25,                 Boolean.class   , 1        ),
        new V2CKeywordColumn( "A/a",    "大・小文字を区別", 25,                 Boolean.class   , 1        ),
        new V2CKeywordColumn( "Eq",     "一致",             25,                 Boolean.class   , 1        ),
        new V2CKeywordColumn( "!",      "論理反転",             25,                 Boolean.class   , 1        ),
        new V2CKeywordColumn( "T",      "透明",             25,                 Boolean.class   , 1        ),
        new V2CKeywordColumn( "ウェイト",           null,                   50, String.class   , 2       ),
        new V2CKeywordColumn( "ウェイト",           null,                   50, String.class   , 3      ),
        new V2CKeywordColumn( "連鎖",           null,                   50, String.class   , 4       ),
        new V2CKeywordColumn( "有効期間",           null,                   50, String.class   , 5       ),
        new V2CKeywordColumn( "ハイライト",     null,                   80, String.class   , 6      ),
        new V2CKeywordColumn( "アイコン",           null,                   60, String.class   , 7   ),
        new V2CKeywordColumn( "画像",               null,                   80, String.class   , 9 ),
        new V2CKeywordColumn( "新着音",         null,                   60, String.class   , 8    ),
        new V2CKeywordColumn( "URL",    null,                  100, String.class   , 10      ),
        new V2CKeywordColumn( "ラベル",             null,                   80, String.class   , 10      ),
        new V2CKeywordColumn( "キーワード",         null,                   200, String.class  , 10      ),
        new V2CKeywordColumn( "NGワード",       null,                   200, String.class  , 10      ),
        new V2CKeywordColumn( "スタイル",                   null,                100, String.class  , 11    ),
        new V2CKeywordColumn( "その他",                 null,                40, String.class   , 12    ),
        new V2CKeywordColumn( "ユーザ名",         null,                  150, String.class   , -1    ),
        new V2CKeywordColumn( "@",                null,                    25, Boolean.class   , 1    )
    };

    /**
     * Looks up a descriptor by its global index into lKeywordColumn, not by view column. The index
     * is not checked, so a value outside 0 to 22 throws ArrayIndexOutOfBoundsException.
     */
    static final V2CKeywordColumn getKeywordColumn(int nColumn)
    {
        return  lKeywordColumn[nColumn];
    }

    /**
     * Keeps a reference to the set rather than a copy, so every edit made through this model
     * changes the set directly. The column layout is read once here, and later changes to the
     * set's column list are not seen.
     */
    public      V2CKeywordTableModel(
                    V2CKeywordSet       vKeywordSet ,
                    String[]            slLevels
                )
    {
            this.vKeywordSet = vKeywordSet;
            // The keyword set decides which descriptor columns appear and in what order. For
            // example, an ilColumns of {0, 17} would show only the level and keyword columns.
            ilColumns = vKeywordSet.getKeywordColumns();
            this.slLevels = slLevels;
    }

    void        add (int nLevel, String sKeyword)
    {
        // The model is marked changed before the add is attempted, so it stays marked even when
        // the set declines the keyword.
        bChanged = true;
        int nRow = vKeywordSet.add(nLevel, sKeyword);
        // A negative row from the set means nothing was inserted, so no event is fired. Otherwise
        // the row is where the set placed the item, which need not be the last row.
        if (nRow >= 0)
        {
            fireTableRowsInserted(nRow, nRow);
        }
    }

    void        delete(int lRows[])
    {
        bChanged = true;
        // Sorting ascending and then removing from the end keeps the earlier indices valid. For
        // rows {4, 1}: sorted to {1, 4}, row 4 is removed first, then row 1, and neither removal
        // shifts the other. The caller's array is sorted in place.
        if (lRows.length > 1)
        {
            Arrays.sort(lRows);
        }
        for (int nIndex = lRows.length - 1; nIndex >= 0; nIndex--)
        {
            int nRow = lRows[nIndex];
            V2CKeywordItem vOld = vKeywordSet.remove(nRow);
            // A null result means the set had no such row, so no delete event is sent for it.
            if (vOld != null)
            {
                fireTableRowsDeleted(nRow, nRow);
            }
        }
    }

    boolean     moveEntry(int nRow, boolean bUp)
    {
        // When the set refuses the move (for example at the top or bottom edge), the flag and the
        // table stay untouched.
        if (vKeywordSet.move(nRow, bUp) == false)
        {
            return  false;
        }

        bChanged = true;
        // A move swaps two neighbouring rows, so both are repainted. Moving row 3 up updates rows
        // 2 to 3; moving it down updates rows 3 to 4.
        if (bUp)
        {
            fireTableRowsUpdated(nRow - 1, nRow);
        }
        else
        {
            fireTableRowsUpdated(nRow, nRow + 1);
        }
        return  true;
    }

    /**
     * This method and the three column accessors below translate the view column through ilColumns
     * before reading the descriptor.
     */
    public Class
            getColumnClass(int nColumn)
    {
            return  lKeywordColumn[ilColumns[nColumn]].cColumnClass;
    }

    public boolean
            isCellEditable(int nRow, int nColumn)
    {
            return  lKeywordColumn[ilColumns[nColumn]].bEditable;
    }

    public int
            getRowCount()
    {
            return  vKeywordSet.size();
    }

    public int
            getColumnCount()
    {
            return  ilColumns.length;
    }

    public String
            getColumnName(int nColumn)
    {
            return  lKeywordColumn[ilColumns[nColumn]].sName;
    }

    /**
     * Returns the descriptor's editor-kind number, which the table's editor setup can use to pick
     * a cell editor for the column.
     */
    int     getCellEditorType(int nColumn)
    {
        return  lKeywordColumn[ilColumns[nColumn]].nCellEditor;
    }

    /**
     * One choice in a style list. bStyle is false only for the leading placeholder, so a name
     * lookup can never match the placeholder.
     */
    static private class StyleEntry
    {
        String      sName;
        boolean     bStyle;

        StyleEntry(String sName, boolean bStyle)
        {
            this.sName = sName;
            this.bStyle = bStyle;
        }

        /**
         * Returns the bare name, so any renderer that uses toString shows the style name.
         */
        public String   toString()
        {
            return  sName;
        }
    }

    /**
     * Holds the most recently built style list. getStyleEntry reads it, so createStyleEntryArray
     * must run first or the lookup dereferences null.
     */
    StyleEntry      lStyleEntries[];

    StyleEntry[]    createStyleEntryArray(boolean bDefault)
    {
        String[]    sStyleNames = V2CHighlightStyle.getStyleNames();
        // With bDefault the array gets one leading placeholder, so every real style shifts by one.
        // With three style names the array is [placeholder, s0, s1, s2]; without bDefault it is
        // [s0, s1, s2].
        int         nOffsetIndex = bDefault ? 1 : 0;

        StyleEntry lStyleEntries[] = new StyleEntry[nOffsetIndex +
                                                    sStyleNames.length];

        if (bDefault)
        {
            lStyleEntries[0] = new StyleEntry("(不使用)"  , false);
        }

        for (int nIndex = 0;
             nIndex < sStyleNames.length;
             nIndex++)
        {
            lStyleEntries[nOffsetIndex + nIndex] =
                new StyleEntry(sStyleNames[nIndex], true) ;
        }

        this.lStyleEntries = lStyleEntries;

        return  lStyleEntries;
    }

    /**
     * Finds the real style whose name equals sName by a linear scan. Names are compared with
     * equals, and the first match wins.
     */
    StyleEntry      getStyleEntry(String sName
                                 ,boolean bDefault
                                 )
    {
        StyleEntry lStyleEntries[] = this.lStyleEntries;

        if (sName != null)
        {
            for (int nIndex = 0; nIndex < lStyleEntries.length; nIndex++)
            {
                StyleEntry vEntry = lStyleEntries[nIndex];

                if (vEntry.bStyle && sName.equals(vEntry.sName))
                {
                    return  vEntry;
                }
            }
        }
        // Fallback when no style matches. With bDefault and a non-null unknown name, this returns
        // index 1, the first real style. With a null name it returns index 0, the placeholder when
        // one was built. bDefault should therefore match the flag used to build the array, or
        // index 1 may not exist.
        return  lStyleEntries[(bDefault && sName != null) ? 1 : 0];
    }

    /**
     * Stores an edited cell back into the item. The value is first sorted by type against the
     * column class, and values of any other type are dropped without a change.
     */
    public void setValueAt(Object oValue, int nRow, int nColumn)
    {
        boolean bBoolean = false;
        String sString = null;
        Color cColor = null;
        StyleEntry lStyleEntry = null;
        V2CThreadStyle.StyleEntry vStyleEntry = null;

        Class cColumnClass = getColumnClass(nColumn);

        // String columns accept several editor outputs: plain text, a StyleEntry, a Color or a
        // thread-style entry. Only the text and the thread-style entry are used by the cases
        // below.
        if (cColumnClass == String.class)
        {
            if (oValue instanceof String)
            {
                sString = (String)oValue;
            }
            else
            if (oValue instanceof StyleEntry)
            {
                lStyleEntry = (StyleEntry)oValue;
            }
            else
            if (oValue instanceof Color)
            {
                cColor = (Color)oValue;
            }
            else
            if (oValue instanceof V2CThreadStyle.StyleEntry)
            {
                vStyleEntry = (V2CThreadStyle.StyleEntry)oValue;
            }
            else
            {
                return;
            }
        }
        else
        if (cColumnClass == Boolean.class)
        {
            if (oValue instanceof Boolean)
            {
                bBoolean = ((Boolean)oValue).booleanValue();
            }
            else
            {
                return;
            }
        }
        else
        {
            return;
        }

        // A row the set no longer holds is ignored quietly.
        V2CKeywordItem  vItem = vKeywordSet.getItem(nRow);
        if (vItem == null)
        {
            return;
        }
        // This local flag shadows the field. Cases that do not apply to the item's type clear it,
        // so the field is raised only for edits that reach an item.
        boolean bChanged = true;

        // Dispatch is by global column index, so each case matches the descriptor of the same
        // position in lKeywordColumn.
        switch (ilColumns[nColumn])
        {
            case 0 : // Level
            {
                for (int nLevel = 0; nLevel < slLevels.length; nLevel++)
                {
                    // A level is matched by reference identity with an entry of slLevels. The
                    // value must therefore be the same String object the level editor was given,
                    // not an equal copy.
                    if (sString == slLevels[nLevel])
                    {
                        // The two Twitter sets show only two choices in the table but store the
                        // second one as level 2. A choice of slLevels[1] becomes changeLevel(nRow,
                        // 2), and getValueAt maps 2 back to slLevels[1].
                        if ((vKeywordSet instanceof V2CNGTwitterUserSet
                          || vKeywordSet instanceof V2CNGTwitterClientSet
                            ) &&
                            nLevel == 1)
                        {
                            // 一般or無視→無視ならば強制1足す
                            ++nLevel;
                        }
                        int nRow2 = vKeywordSet.changeLevel(nRow, nLevel);
                        // A level change can re-sort the item into another row. Moving from row 5
                        // to row 2 fires a delete at 5 and then an insert at 2. A negative result
                        // or the same row fires nothing.
                        if (nRow2 != nRow && nRow2 >= 0)
                        {
                            fireTableRowsDeleted(nRow, nRow);
                            fireTableRowsInserted(nRow2, nRow2);
                        }
                        break;
                    }
                }
                break;
            }
            case 1 : // Active
            {
                vItem.setActive(bBoolean);
                break;
            }
            case 2 : // Regular Expression
            {
                // Switching regex mode can recompile the pattern, so a bad pattern is reported to
                // the user instead of thrown to the table.
                try
                {
                    vItem.setRegEx(bBoolean);
                }
                catch (PatternSyntaxException e)
                {
                    warnPatternSyntaxException(e);
                }
                break;
            }
            case 3 : // CaseSensitive
            {
                try
                {
                    vItem.setCaseSensitive(bBoolean);
                }
                catch (PatternSyntaxException e)
                {
                    warnPatternSyntaxException(e);
                }
                break;
            }
            case 4 : // Match
            {
                if (vItem instanceof V2CNGWordItem)
                {
                    ((V2CNGWordItem)vItem).setMatch(bBoolean);
                }
                else
                {
                    bChanged = false;
                }
                break;
            }
            case 5 : // Not
            {
                if (vItem instanceof V2CNGWordItem)
                {
                    ((V2CNGWordItem)vItem).setNot(bBoolean);
                }
                else
                {
                    bChanged = false;
                }
                break;
            }
            case 6 : // Transparent
            {
                if (vItem instanceof V2CNGWordItem)
                {
                    ((V2CNGWordItem)vItem).setTransparent(bBoolean);
                }
                else
                {
                    bChanged = false;
                }
                break;
            }
            // Columns 7 and 8 are two views of the same weight value, so both write it through
            // setWeight.
            case 7 : // Weight
            case 8 : // Weight_on_Title
            {
                vItem.setWeight(sString);
                break;
            }
            // The depth column is shown but not written here, so an edit leaves the flag
            // untouched.
            case 9 : // deep
            {
                bChanged = false;
                break;
            }
            case 10: // Expiration
            {
                vItem.setExpiration(sString);
                break;
            }
            // The style column is not written here; setHighlightStyle stores it, and
            // getHighlightStyle reads it.
            case 11 : // Style
            {
                bChanged = false;
                break;
            }
            case 12 : // Icon
            {
                // The "（なし）" choice clears the avatar by storing null; any other string is stored
                // unchanged.
                if (vItem instanceof V2CNameKeywordHighlightItem)
                {
                    ((V2CNameKeywordHighlightItem)vItem). setAvatarName(
                        sString != null && sString.equals("（なし）") ? null :
                        sString);
                }
                else
                {
                    bChanged = false;
                }
                break;
            }
            case 13 :
            {
                // Unlike the icon and sound cases, a null string is also turned into null here.
                if (vItem instanceof V2CKeywordHighlightItem)
                {
                    ((V2CKeywordHighlightItem)vItem).setInlineMessageImage(
                        sString == null || sString.equals("（なし）") ? null :
                        sString);
                }
                break;
            }
            case 14 : // Sound
            {
                if (vItem instanceof V2CKeywordHighlightItem)
                {
                    ((V2CKeywordHighlightItem)vItem).setSoundName(
                        sString != null && sString.equals("（なし）") ? null :
                        sString);
                }
                else
                {
                    bChanged = false;
                }
                break;
            }
            case 15 : // URL
            {
                if (vItem instanceof V2CKeywordHighlightItem)
                {
                    ((V2CKeywordHighlightItem)vItem).setHREF(sString);
                }
                break;
            }
            case 16 : // Label
            {
                if (vItem instanceof V2CNGWordItem)
                {
                    ((V2CNGWordItem)vItem).setLabel(sString);
                }
                else
                {
                    bChanged = false;
                }
                break;
            }
            case 17 : // Word
            case 18 : // Word
            {
                // A non-empty text replaces the word, and a failed compile is reported through the
                // message area. Clearing the word instead deletes the whole row from the set and
                // the table.
                if (sString.length() > 0)
                {
                    try
                    {
                        vItem.setRawWord(sString);
                    }
                    catch (PatternSyntaxException e)
                    {
                        warnPatternSyntaxException(e);
                    }
                }
                else
                {
                    V2CKeywordItem vOld = vKeywordSet.remove(nRow);
                    if (vOld != null)
                    {
                        fireTableRowsDeleted(nRow, nRow);
                    }
                }
                break;
            }
            case 19 : // Style_on_Title
            {
                // Only a thread-style entry chosen from the editor is accepted, and its ID is what
                // the item stores.
                if (vStyleEntry != null &&
                    vItem instanceof V2CStyleByTitleItem)
                {
                    ((V2CStyleByTitleItem)vItem).setStyleID(vStyleEntry.sID);
                }
                else
                {
                    bChanged = false;
                }
                break;
            }
            case 20 : // Miscellaneous_Conditions
            {
                break;
            }
            case 21 : // User_Name
            {
                break;
            }
            case 22 : // Show_Mention_on_Top
            {
                if (vItem instanceof V2CNGTwitterUserItem)
                {
                    ((V2CNGTwitterUserItem)vItem).setShowMention(bBoolean);
                }
                else
                {
                    bChanged = false;
                }
                break;
            }
        }

        // Only ever raises the field. A later edit that applies to nothing never clears an earlier
        // change.
        if (bChanged && this.bChanged == false)
        {
            this.bChanged = true;
        }
    }

    /**
     * Shows the pattern error's description in the main message area and sounds the system beep.
     */
    private void warnPatternSyntaxException(PatternSyntaxException e)
    {
        V2CMain.setMessage( e.getDescription() );
        Toolkit.getDefaultToolkit().beep();
    }

    /**
     * Returns the display value for a cell. It returns null when the row is missing or the column
     * does not apply to the item's type; the Boolean columns give false instead.
     */
    public Object   getValueAt(int nRow, int nColumn)
    {
            V2CKeywordItem  vItem = vKeywordSet.getItem(nRow);
            if (vItem == null)
            {
                return  null;
            }
            switch (ilColumns[nColumn])
            {
                case 0 : // Level
                {
                    // For the Twitter sets only stored levels 0 and 2 are shown, with 2 shown as
                    // the second label. Any other stored level shows an empty cell.
                    int nLevel = vKeywordSet.getKeywordIndex(nRow);
                    if (vKeywordSet instanceof V2CNGTwitterUserSet ||
                        vKeywordSet instanceof V2CNGTwitterClientSet
                       )
                    {
                        if (nLevel == 2)
                        {
                            nLevel = 1;
                        }
                        else
                        if (nLevel != 0)
                        {
                            return  null;
                        }
                    }
                    // A negative index from the set yields an empty cell instead of an array
                    // access.
                    return  (nLevel >= 0) ? slLevels[nLevel] : null;
                }
                case 1 : // Active
                {
                        return  new Boolean(vItem.isActive());
                }
                case 2 : // Regular Expression
                {
                        return  new Boolean(vItem.isRegEx());
                }
                case 3 : // CaseSensitive
                {
                        return  new Boolean(vItem.isCaseSensitive());
                }
                case 4 : // Match
                {
                        return  new Boolean(vItem instanceof V2CNGWordItem &&
                                           ((V2CNGWordItem)vItem).isMatch());
                }
                case 5 : // Not
                {
                        return  new Boolean(vItem instanceof V2CNGWordItem &&
                                           ((V2CNGWordItem)vItem).isNot());
                }
                case 6 : // Transparent
                {
                    return  new Boolean(vItem instanceof V2CNGWordItem &&
                                       ((V2CNGWordItem)vItem).isTransparent());
                }
                case 7 : // weight
                case 8 : // weight_on_title
                {
                    return  vItem.getWeightString();
                }
                case 10 : // Expiration
                {
                    return  vItem.getExpirationString();
                }
                case 11 : // Style
                {
                    return  null;
                }
                case 12 : // Icon
                {
                    return  vItem instanceof V2CNameKeywordHighlightItem   ?
                        ((V2CNameKeywordHighlightItem)vItem).getAvatarName() :
                        null;
                }
                case 13 : // Image icon
                {
                    return  vItem instanceof V2CKeywordHighlightItem   ?
                        ((V2CKeywordHighlightItem)vItem).getInlineMessageImage() :
                        null;
                }
                case 9 : // deep
                {
                    // The stored maximum recursion depth is turned into display text by
                    // V2CNGWordSP.
                    return  vItem instanceof V2CNGWordItem   ?
                        V2CNGWordSP.getRecursiveString(((V2CNGWordItem)vItem).getMaxRecDepth()) :
                        null;
                }
                case 14 : // Sound
                {
                    return  vItem instanceof V2CKeywordHighlightItem ?
                        ((V2CKeywordHighlightItem)vItem).getSoundName() :
                        null;
                }
                case 15 : // URL
                {
                    return  vItem instanceof V2CKeywordHighlightItem ?
                        ((V2CKeywordHighlightItem)vItem).getHREF() :
                        null;
                }
                case 16 : // Label
                {
                    return  vItem instanceof V2CNGWordItem   ?
                        ((V2CNGWordItem)vItem).getLabel() :
                        null;
                }
                case 17 : // Word
                case 18 : // Word
                {
                    return  vItem.getRawWord();
                }
                case 19 : // Style_on_Title
                {
                    return  vItem instanceof V2CStyleByTitleItem
                          ? ((V2CStyleByTitleItem)vItem).getStyleID()
                          : null;
                }
                case 20 : // Miscellaneous_Conditions
                {
                    // Shows a fixed marker text when the item has extra conditions, and nothing
                    // otherwise.
                    return  vItem.hasMiscCond() ? "設定有" : null;
                }
                case 21 : // User_Name
                {
                    return  vItem instanceof V2CNGTwitterUserItem
                          ? ((V2CNGTwitterUserItem)vItem).getUserName()
                          : null;
                }
                case 22 : // Show_Mention_on_Top
                {
                    // Items that are not Twitter users show an unchecked box, unlike other
                    // non-applicable columns, which show empty.
                    return  vItem instanceof V2CNGTwitterUserItem
                          ? new Boolean(
                              ((V2CNGTwitterUserItem)vItem).getShowMention())
                          : Boolean.FALSE;
                }
            }
            return  null;
    }

            /**
             * Stores a highlight style chosen in a selection panel. Rows whose item cannot be
             * highlighted are ignored without marking a change.
             */
            void    setHighlightStyle
                    (
                        V2CHighlightSelectionPanel lStyle,
                        int                        nRow
                    )
            {
                V2CKeywordItem vItem = vKeywordSet.getItem(nRow);
                if (vItem instanceof V2CKeywordHighlightItem == false)
                    return;

                ((V2CKeywordHighlightItem)vItem).setStyle(lStyle);
                bChanged = true;
            }

    V2CKeywordItem  getKeywordItem(int nRow)
    {
            return  vKeywordSet.getItem(nRow);
    }

    /**
     * Gives the row's item only when it supports highlighting, else null, so callers can test
     * once.
     */
    V2CKeywordHighlightItem getKeywordHighlightItem(int nRow)
    {
        V2CKeywordItem vItem = vKeywordSet.getItem(nRow);

        return  vItem instanceof V2CKeywordHighlightItem
            ? (V2CKeywordHighlightItem)vItem
            : null;
    }

    public V2CHighlightStyle
            getHighlightStyle(int nRow, int nColumn)
    {
            // Only the style column reports a style; every other column, and any item that cannot
            // be highlighted, gets null.
            if ( ilColumns[nColumn] != 11 ) return null; // Style column
            V2CKeywordItem vItem = vKeywordSet.getItem(nRow);
            return  vItem instanceof V2CKeywordHighlightItem
                ? ((V2CKeywordHighlightItem)vItem).getStyle()
                : null;
    }

    /**
     * No column gets its own background colour, and every column is left-aligned.
     */
    public Color
            getDefaultBG(int nRow, int nColumn)
    {
            return  null;
    }

    public int
            getHorizontalAlignment(int nColumn)
    {
            return  SwingConstants.LEFT;
    }

    /**
     * 内容が変更されたことを伝えます
     */
    void setChanged()
    {
        bChanged = true;
    }

    /**
     * 内容が変更されたかどうかを返します
     *
     * @return boolean
     *         内容が変更されているならtrue
     */
    boolean isChanged()
    {
        return  bChanged;
    }

                /**
                 * Set by any applied edit and by setChanged; no method here clears it.
                 */
                boolean     bChanged;
        /**
         * The set behind the rows. As a transient field it is left out of Java serialization.
         */
        transient V2CKeywordSet     vKeywordSet;
                /**
                 * View column to global descriptor index, taken from the keyword set.
                 */
                int         ilColumns[];
                /**
                 * Level labels shown in column 0. Their positions are the level numbers passed to
                 * changeLevel, except for the Twitter remapping.
                 */
                String      slLevels[];


}
