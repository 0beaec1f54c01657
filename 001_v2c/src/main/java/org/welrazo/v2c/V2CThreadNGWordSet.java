/*
 * Holds the NG word list applied to thread titles, as a keyword set of three levels whose items
 * are V2CNGWordItem. The static methods open the NG word dialog for a board together with its
 * title keyword set. When either set changed, they notify the board list, the board items and the
 * thread list. check runs a thread title against every active item and returns the NG weight that
 * results.
 */
package org.welrazo.v2c;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class V2CThreadNGWordSet extends V2CKeywordSet {
	/** キーワード設定で使用するカラム */
	final static int ilColumns[] = {
			0, 1, 2, 3, 5, 8, 10, 16, 18
	};

	/**
	 * Returns null after an error message when no board list is open, and returns null without a
	 * message when the board has no NG word set. Both sets refresh their applied times before the
	 * panel is built from them.
	 */
	static V2CThreadTitleNGWordSP getConfPanel(V2CBoardItem boardItem){
		if(boardItem == null){
			V2CSwingUtil.showErrorMessage("板のスレ一覧を開いてから実行してください。");
			return null;
		}

		V2CThreadNGWordSet threadNGWordSet = boardItem.getThreadNGWordSet();
		if(threadNGWordSet == null){
			return null;
		}
		threadNGWordSet.checkAppliedTimeChange();

		V2CThreadTitleKeywordSet vThreadTitleKeywordSet = boardItem.getThreadTitleKeywordSet();
		vThreadTitleKeywordSet.checkAppliedTimeChange();
		
		V2CThreadTitleNGWordSP confPanel = new V2CThreadTitleNGWordSP(threadNGWordSet, vThreadTitleKeywordSet);

		return confPanel;
	}

	static void setNGWord(V2CBoardItem boardItem){
		V2CThreadTitleNGWordSP confPanel = getConfPanel(boardItem);
		if(confPanel == null){
			return;
		}
		
		// A cancelled dialog changes nothing.
		if(!confPanel.showDialog()){
			return;
		}
		
		applyChanges(confPanel);
	}
	
	/**
	 * Only NG word edits mark the NG set as changed, but edits to either set trigger all three
	 * notifications.
	 */
	static void applyChanges(V2CThreadTitleNGWordSP confPanel){
		boolean bNGWordChanged = confPanel.isNGWordChanged();
		boolean bKeywordChanged = confPanel.isKeywordChanged();
		
		if(bNGWordChanged || bKeywordChanged){
			if(bNGWordChanged){
				confPanel.npNGWord.vKeywordSet.itemChanged();
			}
			V2CBoardList.notifyNGWordChanged();
			V2CBoardItem.threadTitleKeywordChanged();
			V2CThreadList.threadTitleKeywordChanged();
		}
	}
	
	@Override
	V2CKeywordItem[] createKeywordItemArray(int nItems) {
		return new V2CNGWordItem[nItems];
	}

	V2CNGWordItem getNGWordItem(int nIndex){
		return (V2CNGWordItem) getItem(nIndex);
	}
	
	V2CNGWordItem[] getNGWordItemArray(){
		return (V2CNGWordItem[]) getItemArray();
	}
	
	V2CThreadNGWord getThreadNGWord(int nIndex){
		return (V2CThreadNGWord) get(nIndex);
	}

	/**
	 * The per-level keywords are replaced only when the property has exactly one sub-property per
	 * level, three in all. Otherwise the state set by the superclass stays.
	 */
	public V2CThreadNGWordSet(V2CProperty property){
		super(property, 0);
		
		V2CProperty[] lSubProperty = property.getProperties();
		int nLevelCount = getLevelCount();
		if(lSubProperty == null || lSubProperty.length != nLevelCount){
			return;
		}

		lKeyword = new V2CThreadNGWord[nLevelCount];
		for(int i = 0; i < nLevelCount; ++i){
			lKeyword[i] = V2CThreadNGWord.getThreadNGWord(lSubProperty[i]);
		}
	}

	@Override
	V2CKeywordItem
	createItem(V2CKeyword vParent, String strKey, boolean bActive, boolean bRegEx){
		return new V2CNGWordItem(vParent, strKey, bActive, bRegEx);
	}

	@Override
	int getLevelCount(){
		return 3;
	}

	@Override
	String getPopupMenuName(){
		return "KeywordEntry";
	}

	@Override
	int[] getKeywordColumns() {
		return ilColumns;
	}

	/**
	 * Marks the thread as checked even when the title is null or empty; in that case the weight
	 * passes through unchanged. Each matching item that is not skipped overrides the weight, so
	 * the last such match decides. For example, a title containing the words of two items ends
	 * with the second item's weight.
	 */
	int check(V2CThreadItem threadItem, int nCurrentWeight){
		threadItem.setNGChecked();

		V2CNGWordItem[] lNGWordItem = getNGWordItemArray();

		String threadTitle = threadItem.getTitle();

		if(threadTitle == null){
			return nCurrentWeight;
		}
		if(threadTitle.length() == 0){
			return nCurrentWeight;
		}

		// A positive incoming weight counts as already applied, which lets V2CResItem.skipNG skip
		// items.
		boolean bApplied = nCurrentWeight > 0;
		String threadTitleLower = null;
		
		for(int i = 0; i < lNGWordItem.length; ++i){
			V2CNGWordItem vNGWordItem = lNGWordItem[i];
			if(vNGWordItem == null){
				continue;
			}
			if(!vNGWordItem.isActive()){
				continue;
			}
			
			int nItemWeight = vNGWordItem.getWeight();
			// 既に適用済みの重みに応じて判定を省略する
			if(bApplied && V2CResItem.skipNG(nCurrentWeight, nItemWeight, true, true)){
				continue;
			}

			// A negated item applies when its word or pattern is absent from the title.
			boolean bPositive = !vNGWordItem.isNot();
			
			// Regex items whose pattern is null are skipped.
			if(vNGWordItem.isRegEx()){
				Pattern pattern = vNGWordItem.getPattern();
				if(pattern == null){
					continue;
				}
				Matcher matcher = pattern.matcher(threadTitle);
				boolean bFound = matcher.find();
				if(bFound == bPositive){
					bApplied = true;
					threadItem.setNGWordItem(vNGWordItem);
					nCurrentWeight = nItemWeight;
					vNGWordItem.setApplied();
				}
				continue;
			}

			String word = vNGWordItem.getWord();
			if(word == null || word.length() == 0){
				continue;
			}
			boolean bCaseSensitve = vNGWordItem.isCaseSensitive();
			String newThreadTitle = threadTitle;

			if(!bCaseSensitve){
				// The normalized title is computed at most once per call and shared by all
				// case-insensitive items.
				if(threadTitleLower == null){
					threadTitleLower = V2CMiscUtil.normalizeCase(threadTitle); 
				}
				newThreadTitle = threadTitleLower;
			}

			int nFoundIndex = newThreadTitle.indexOf(word);
			if((nFoundIndex >= 0) == bPositive){
				bApplied = true;
				threadItem.setNGWordItem(vNGWordItem);
				nCurrentWeight = nItemWeight;
				vNGWordItem.setApplied();
			}
		}
		return nCurrentWeight;
	}

	
}
