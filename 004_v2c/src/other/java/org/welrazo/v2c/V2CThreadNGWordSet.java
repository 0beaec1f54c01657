/*
 * Holds a board's thread-title NG words in three levels, each a V2CThreadNGWord built from one
 * child property, and matches them against thread titles. setNGWord opens the editing dialog for a
 * board's NG and keyword sets and sends change notices when either one was edited. check tests
 * active items in order and returns the weight of the last item whose match result agrees with its
 * isNot flag. Once some weight is held, V2CResItem.skipNG decides which items are skipped.
 */
package org.welrazo.v2c;

import java.util.regex.Pattern;

public class V2CThreadNGWordSet extends V2CKeywordSet
{
	static final int[] ilColumns = new int[]
			{
			0,
			1,
			2,
			3,
			5,
			8,
			10,
			16,
			18
			};

	public V2CThreadNGWordSet( V2CProperty ngWordProperty )
	{
		super(ngWordProperty, 0);

		V2CProperty[] ngPropertyArray =
			ngWordProperty.getProperties();

		int levelCount = getLevelCount();

		// If the property has no children, or a count other than getLevelCount(), lKeyword is left
		// as the superclass set it.
		if ( ngPropertyArray == null
				||
				ngPropertyArray.length != levelCount )
			return;

		lKeyword = new V2CThreadNGWord [levelCount];
		for ( int i = 0; i < levelCount; i++ )
			lKeyword[i] = V2CThreadNGWord.getThreadNGWord(
					ngPropertyArray[i] );
	}

	V2CKeywordItem createItem(
			V2CKeyword vKeyword,
			String s,
			boolean b1,
			boolean b2
			)
	{
		return new V2CNGWordItem( vKeyword, s, b1, b2 );
	}

	V2CKeywordItem[] createKeywordItemArray(int cnt)
	{
		return new V2CNGWordItem[cnt];
	}

	V2CNGWordItem getNGWordItem(int idx)
	{
		return (V2CNGWordItem) getItem(idx);
	}

	V2CNGWordItem[] getNGWordItemArray()
	{
		return (V2CNGWordItem[]) getItemArray();
	}

	V2CThreadNGWord getThreadNGWord(int idx)
	{
		return (V2CThreadNGWord) get(idx);
	}

	int getLevelCount()
	{
		return 3;
	}

	String getPopupMenuName()
	{
		return "KeywordEntry";
	}

	int[] getKeywordColumns()
	{
		return ilColumns;
	}

	static void setNGWord( V2CBoardItem boardItem )
	{
		if ( boardItem == null )
		{
			V2CSwingUtil.showErrorMessage("\u677f\u306e\u30b9\u30ec\u4e00\u89a7\u3092\u958b\u3044\u3066\u304b"
			+ "\u3089\u5b9f\u884c\u3057\u3066\u304f\u3060\u3055\u3044\u3002");
			return;
		}

		V2CThreadNGWordSet myNgWordSet = boardItem.getThreadNGWordSet();
		if ( myNgWordSet == null )
			return;

		// Both sets are refreshed before the dialog is built, so it shows their current state.
		myNgWordSet.checkAppliedTimeChange();

		V2CThreadTitleKeywordSet myKeywordSet = boardItem.getThreadTitleKeywordSet();
		myKeywordSet.checkAppliedTimeChange();

		V2CThreadTitleNGWordSP threadTitleNGWordSP =
			new V2CThreadTitleNGWordSP( myNgWordSet, myKeywordSet );
		if ( !threadTitleNGWordSP.showDialog() )
			return;

		boolean bIWChanged = threadTitleNGWordSP.isNGWordChanged();
		boolean bKWChanged = threadTitleNGWordSP.isKeywordChanged();
		// The keyword sets are notified whenever either set changed, but itemChanged runs only for
		// an NG-word change.
		if ( bIWChanged || bKWChanged )
		{
			if ( bIWChanged )
				myNgWordSet.itemChanged();
			V2CBoardList.notifyNGWordChanged();
			V2CBoardItem.threadTitleKeywordChanged();
			V2CThreadList.threadTitleKeywordChanged();
		}
	}

	int check( V2CThreadItem threadItem, int iKeepWeight )
	{
		// The item is marked even when the title is null or empty, and in that case the keep
		// weight comes back unchanged.
		threadItem.setNGChecked();

		V2CNGWordItem[] ngWordItemArray = getNGWordItemArray();

		String s = threadItem.getTitle();
		if ( s == null || s.length() == 0 )
			return iKeepWeight;

		// A positive keep weight counts as an earlier match, so skipNG can skip items against it
		// from the first item on; with 0 or less, every active item is tested until one matches.
		boolean bMatched = iKeepWeight > 0;

		int iBestWeight = iKeepWeight;

		String sNormalizedTitle = null;

		for ( int i = 0; i < ngWordItemArray.length; i++ )
		{
		V2CNGWordItem itemTmp = ngWordItemArray[i];
		if ( itemTmp != null && itemTmp.isActive() )
		{
			int iWeight = itemTmp.getWeight();

			// After a match, skipNG compares the best weight so far with this item's weight and
			// decides whether to skip it.
			if ( !bMatched
					||
					!V2CResItem.skipNG(
					iBestWeight,
					iWeight,
					true,
					true
					)
					)
			{
			// For an isNot item a match means the pattern or word is absent; for example, a
			// negated word "abc" matches the title "xyz".
			boolean bDesiredResult = !itemTmp.isNot();
			if ( itemTmp.isRegEx() )
			{
			Pattern vNGPattern = itemTmp.getPattern();
			if ( vNGPattern != null )
			{
			if (vNGPattern.matcher(s).find()
			== bDesiredResult)
			{
			bMatched = true;
			threadItem.setNGWordItem( itemTmp );
			iBestWeight = iWeight;
			itemTmp.setApplied();
			}
			}
			}
			else
			{
			String sNGWord = itemTmp.getWord();
			if ( sNGWord != null && sNGWord.length() != 0 )
			{
			// For case-insensitive words the title is normalized once and reused by later items;
			// the stored word is not normalized here and is compared as it is.
			String sTmp =
				itemTmp.isCaseSensitive() ?
					s :
					( sNormalizedTitle != null ) ?
						sNormalizedTitle
						:
						(sNormalizedTitle =
							V2CMiscUtil.normalizeCase(
								s)
						);
			if (sTmp.indexOf(sNGWord) >= 0
				== bDesiredResult)
			{
			bMatched = true;
			threadItem.setNGWordItem( itemTmp );
			iBestWeight = iWeight;
			itemTmp.setApplied();
			}
			}
			}
			}
		}
		}
	// Equals iKeepWeight when no item matched.
	return iBestWeight;
	}
}
