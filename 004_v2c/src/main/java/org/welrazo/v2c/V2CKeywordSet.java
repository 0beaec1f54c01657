/*
 * Keeps keyword items in numbered levels, with default expiration times per keyword category
 * shared by every instance. A static initializer loads those defaults from the user property,
 * where they are stored in days, and holds them in minutes; the setters convert days back to
 * minutes and rewrite the whole table through saveDefExpiration. Each instance flattens its levels
 * into a cached item array that itemChanged discards, and getItemArrayA narrows that array to the
 * items that apply to vThreadItem, caching the result until the base array changes. Flat indices
 * count from level 0 upward, and getItem, remove and getKeywordIndex turn one into a level and a
 * position within it.
 */
package org.welrazo.v2c;

import java.util.ArrayList;

public abstract class V2CKeywordSet implements V2CKeywordConstants {

    private static final String sDefExpirationKey = "Keyword.DefExpiration";

    // Default expiration time index.
    static final int EXPIRATION_THREAD    =  0;
    static final int EXPIRATION_THRDKWD   =  1;
    static final int EXPIRATION_NAME      =  2;
    static final int EXPIRATION_EMAIL     =  3;
    static final int EXPIRATION_MESSAGE   =  4;
    static final int EXPIRATION_NGEX      =  5;
    static final int EXPIRATION_MSGKWD    =  6;
    static final int EXPIRATION_NAMEKWD   =  7;
    static final int EXPIRATION_TWUSER    =  8;
    static final int EXPIRATION_TWCLIENT  =  9;
    static final int EXPIRATION_NOEXP     = 10;
    /**
     * Slots 0 to 9 exist in the table, so EXPIRATION_NOEXP, equal to this size, never names a
     * slot.
     */
    private static final int EXPIRATION_SIZE = 10;   // Note: Not include EXPIRATION_NOEXP.

    /**
     * Values are minutes and start at 0 until the static initializer or a setter fills them.
     */
    static final int[] nlExpiration = new int[EXPIRATION_SIZE];

    /**
     * One key character per table slot inside the packed value; the loops stop at EXPIRATION_SIZE
     * and skip zero characters, so the trailing 0 is never used as a key.
     */
    static final byte[] blSaveKeyChar = new byte[]{
	'T', 'H', 'N', 'E', 'M', 'X', 'K', 'P', 'U', 'C', 0,
    };

    static {
	// With no stored value every slot stays 0; a stored 7 becomes 7 * 1440 = 10080 minutes.
	V2CPackedPropValue pv = V2CApp.getUserProperty().getPackedValue(sDefExpirationKey);
	if(pv != null) {
	    int[] l = nlExpiration;
	    byte[] bsa = blSaveKeyChar;
	    for(int i=0; i<EXPIRATION_SIZE; i++) {
		char c = (char)bsa[i];
		if(c > 0) {
		    l[i] = pv.getInt(c) * 1440;	    // Immediately converted to min.
		}
	    }
	}
    }

    static int getDefaultNGExExpirationInDays() {
	// Integer division truncates, so 10080 minutes gives 7 days.
	return nlExpiration[EXPIRATION_NGEX] / 1440;
    }

    /**
     * @return It represents that the min is unit.
     */
    static int getDefaultNGExExpiration() {
	return nlExpiration[EXPIRATION_NGEX];
    }

    static void setDefaultNGExExpiration(int iDays) {
	// Negative days clamp to 0, and an unchanged day count returns before anything is written.
	if(iDays < 0) {
	    iDays = 0;
	}
	if(iDays == getDefaultNGExExpirationInDays()) {
	    return;
	}
	nlExpiration[EXPIRATION_NGEX] = iDays * (24 * 60);
	saveDefExpiration();
    }

    static void saveDefExpiration() {
	// Only slots above 0 are written, in whole days; if none are, the key is removed, so the next
	// load leaves every slot at 0.
	V2CPackedPropValue pv = new V2CPackedPropValue();
	int[] l = nlExpiration;
	byte[] bsa = blSaveKeyChar;
	boolean bRtn = false;
	for(int i=0; i<EXPIRATION_SIZE; i++) {
	    char c = (char)bsa[i];
	    if(c > 0 && l[i] > 0) {
		pv.setInt(c, l[i]/1440);
		bRtn = true;
	    }
	}
	V2CProperty prop = V2CApp.getUserProperty();
	if(bRtn) {
	    prop.putPackedValue(sDefExpirationKey, pv);
	} else {
	    prop.remove(sDefExpirationKey);
	}
    }

    /*
     * Function depending on a format of V2CKeywordItem
     */

    abstract int getLevelCount();
    abstract V2CKeywordItem createItem(V2CKeyword kwd, String sPattern, boolean isDefault, boolean isHighlight);

    /*
     * Construction
     */

    public V2CKeywordSet(V2CProperty prop, int iDefExpTime) {
        // iDefExpTime is used as an index into nlExpiration, or EXPIRATION_NOEXP for a set without
        // a default expiration.
        vProperty = prop;
        iDefExpirationIndex = iDefExpTime;
    }

    /*
     * Default expiration time
     */

    final int iDefExpirationIndex;

    /**
     * @return Default expiration period(min).
     */
    int getDefaultExpiration() {
        return nlExpiration[iDefExpirationIndex];
    }

    /**
     * @return Default expiration period(day).
     */
    int getDefaultExpirationInDays() {
        return getDefaultExpiration() / 1440;
    }

    /**
     * Is default expiration is valid?
     **/
    boolean isDefExpAvailable() {
        return iDefExpirationIndex != EXPIRATION_NOEXP;
    }

    void setDefaultExpiration(int iDays) {
	// EXPIRATION_NOEXP has no slot in nlExpiration, so there is nothing to store.
	if(!isDefExpAvailable()) {
            return;
        }
	if(iDays < 0) {
	    iDays = 0;
	}
	if(iDays == getDefaultExpirationInDays()) {
	    return;
	}
	// The table is static, so every set using this index sees the new value at once.
	nlExpiration[iDefExpirationIndex] = iDays * (24 * 60);	// Immediately converted to min.
	saveDefExpiration();
    }

    /*
     * Implementation for Highlight function.
     */

    V2CKeyword[] lKeyword;	// Order is 0 -> lowest level.

    void resetFirst() {
        // Level 0 is the lowest level, and clearing the cache makes the next getItemArray rebuild
        // from it.
        lKeyword[0].reset();
        itemChanged();
    }

    V2CKeywordItem[] lItems;

    void itemChanged() {
        // getItemArrayA compares array identity, so the rebuilt array also refreshes its filtered
        // copy.
        lItems = null;
    }

    /**
     * Rechecks the applied time of the keywords at every level.
     */
    void checkAppliedTimeChange() {
        checkAppliedTimeChange(V2CMiscUtil.currentTimeMins());
    }

    /**
     * Rechecks the applied time of the keywords at every level.
     */
    void checkAppliedTimeChange(int iVal) {
        V2CKeyword[] l = lKeyword;
        if(l == null) {
            return;
        }
        // Levels are read up to getLevelCount, and empty (null) levels are skipped.
        for(int i=0; i<getLevelCount(); i++) {
            V2CKeyword kwd = l[i];
            if(kwd == null) {
                continue;
            }
            kwd.checkAppliedTimeChanged(iVal);
        }
    }

    void checkExpiration(int iNow) {
        V2CKeyword[] l = lKeyword;
        if(l == null) {
            return;
        }
        // Every level is checked against the same default, in minutes.
        int iDefExp = getDefaultExpiration();
        for(int i=0; i<getLevelCount(); i++) {
            V2CKeyword kwd = l[i];
            if(kwd == null) {
                continue;
            }
            kwd.checkExpiration(iNow, iDefExp);
        }
    }

    abstract V2CKeywordItem[] createKeywordItemArray(int size);

    V2CKeywordItem[] getItemArray() {
        V2CKeywordItem[] out = lItems;
        if(out != null) {
            return out;
        }
        if(lKeyword != null) {
            ArrayList l = new ArrayList();
            // Levels are walked from highest to lowest, so higher-level items come first in this
            // array, which is the reverse of the flat index order used by getItem.
            for(int i=getLevelCount()-1; i>=0; i--) {
                V2CKeyword kwd = lKeyword[i];
                if(kwd == null) {
                    continue;
                }
                // Holding the level's lock keeps size and get consistent while its items are
                // copied.
                synchronized(kwd) {
                    for(int iCnt=0, iSize=kwd.size(); iCnt<iSize; iCnt++) {
                        l.add(kwd.get(iCnt));
                    }
                }
            }
            out = (V2CKeywordItem[])l.toArray(createKeywordItemArray(l.size()));
        } else {
            out = createKeywordItemArray(0);
        }
        // The result stays cached until itemChanged clears it.
        return lItems = out;
    }

    V2CKeywordItem[] vLastItems;
    V2CKeywordItem[] vLastItemsForCheck;

    V2CKeywordItem[] getItemArrayA() {
        V2CKeywordItem[] out = getItemArray();
        // Same base array as last time, so the earlier filtered result is still current.
        if(out == vLastItems) {
            return vLastItemsForCheck;
        }
        vLastItems = out;
	int iMax = out.length;
        // With no items or no thread item the unfiltered array is returned.
        if(iMax > 0 && vThreadItem != null) {
            String sURL = vThreadItem.getFormalURLString();
            String sTitle = vThreadItem.getTitle();
            int iIndex = 0;
            // Applying items are shifted to the front of out; for A, B, C where only B fails, out
            // starts A, C and then a two-slot copy is returned.
            for(int iSrc=0; iSrc<iMax; iSrc++) {
                V2CKeywordItem item = out[iSrc];
                if(item.checkApply(sURL, sTitle)) {
                    if(iIndex < iSrc) {
                        out[iIndex] = item;
                    }
                    iIndex++;
                }
            }
            if(iIndex < iMax) {
                V2CKeywordItem[] outs = createKeywordItemArray(iIndex);
                System.arraycopy(out, 0, outs, 0, iIndex);
                out = outs;
            }
        }
        return vLastItemsForCheck = out;
    }

    /**
     * getItemArrayA reads this only when the base array changes, so a new value takes effect after
     * itemChanged.
     */
    V2CThreadItem vThreadItem;

    /**
     * Return the vector of keywords at the designated level.
     */
    V2CKeyword get(int iLevel) {
        return (lKeyword != null) ? lKeyword[iLevel] : null;
    }

    V2CKeywordItem getItem(int iIndex) {
        if(lKeyword != null) {
            // With level sizes 2 and 3, index 3 skips the first two items and returns item 1 of
            // level 1.
            for(int iLevel=0; iLevel<getLevelCount(); iLevel++) {
                V2CKeyword kwd = lKeyword[iLevel];
                if(kwd == null) {
                    continue;
                }
                int iSize = kwd.size();
                if(iIndex < iSize) {
                    return kwd.get(iIndex);
                }
                iIndex -= iSize;
            }
        }
        return null;
    }

    /**
     * Add a highlight item at the designated level.
     * @return Location of added item.
     * @see #size()
     */
    int add(int iLevel, String sPattern) {
        if(lKeyword != null) {
            V2CKeyword kwd = lKeyword[iLevel];
            kwd.add(createItem(kwd, sPattern, false, true));
            // Resolve index of the added item.
            int iSize = 0;
            // The new item is last in its level, so its flat index is the count through that level
            // minus one: sizes 2 and 3, adding at level 1, give 2 + 4 - 1 = 5.
            for(int i=0; i<=iLevel; i++) {
                iSize += lKeyword[i].size();
            }
            return iSize - 1;
        }
        return -1;
    }

    boolean move(int iIndex, boolean isUp) {
        if(isUp) {
            // The first item cannot move up and the last cannot move down.
            if(iIndex <= 0) {
                return false;
            }
        } else {
            if(iIndex >= size()-1) {
                return false;
            }
        }
        int iLevel = getKeywordIndex(iIndex);
        V2CKeyword kwd = lKeyword[iLevel];
        // size(iLevel-1) counts the items in lower levels; for level 0 it is size(-1), whose loop
        // runs zero times and gives 0.
        return kwd.move(iIndex - size(iLevel-1), isUp);
    }

    /**
     * @return -1:Identifier is illegal.
     */
    int getKeywordIndex(int iIndex) {
        if(lKeyword != null) {
            for(int iLevel=0; iLevel<getLevelCount(); iLevel++) {
                V2CKeyword kwd = lKeyword[iLevel];
                if(kwd == null) {
                    continue;
                }
                int iSize = kwd.size();
                // Returns the level holding the flat index, or -1 once the index passes every
                // item.
                if(iIndex < iSize) {
                    return iLevel;
                }
                iIndex -= iSize;
            }
        }
        return -1;
    }

    /**
     * @return Location of item. -1:Error.
     */
    int changeLevel(int iIndex, int iLevel) {
        // An item already at the target level keeps its place; otherwise it is removed and
        // appended to that level, and its new flat index is the count through that level minus
        // one.
        if(getKeywordIndex(iIndex) == iLevel) {
            return iIndex;
        } else {
            V2CKeywordItem item = remove(iIndex);
            if(item == null) {
                return -1;
            }
            lKeyword[iLevel].add(item);
            return size(iLevel)-1;
        }
    }

    V2CKeywordItem remove(int iIndex) {
        if(lKeyword != null) {
            for(int iLevel=0; iLevel<getLevelCount(); iLevel++) {
                V2CKeyword kwd = lKeyword[iLevel];
                if(kwd == null) {
                    continue;
                }
                int iSize = kwd.size();
                if(iIndex < iSize) {
                    V2CKeywordItem out = kwd.get(iIndex);
                    // iIndex has been reduced to a position within this level by the loop above.
                    kwd.remove(iIndex);
                    return out;
                }
                iIndex -= iSize;
            }
        }
        return null;
    }

    int size() {
        // Counts every level, giving the total number of items.
        return size(getLevelCount()-1);
    }

    int size(int iLevel) {
        if(lKeyword != null) {
            int iSize = 0;
            // Levels from 0 through iLevel are summed, with null levels counting as 0.
            for(int i=0; i<=iLevel; i++) {
                V2CKeyword kwd = lKeyword[i];
                if(kwd != null) {
                    iSize += kwd.size();
                }
            }
            return iSize;
        }
        return 0;
    }

    String getLowestLevelString() {
        return vProperty.getLevelString();
    }

    String[] getLevelStrings() {
        return vProperty.getLevelArray(false);
    }

    /**
     * Set once by the constructor and used for the level names.
     */
    final V2CProperty vProperty;

    abstract int[] getKeywordColumns();
    abstract String getPopupMenuName();

}
