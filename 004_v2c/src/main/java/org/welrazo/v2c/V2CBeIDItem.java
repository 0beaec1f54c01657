/*
 * Keeps the user's per-Be-number entries (label, hide flag, weight, recursion depth, optional
 * highlight style) in a static map keyed by Integer. The map is filled from the user property
 * store under one packed key, lazily, on the first get or getAllIDs call. The static add(Integer,
 * boolean) drives an edit dialog for one number and then creates, relabels or removes the entry.
 * Each setter that changes a value writes the whole map back through saveState. The instance
 * getters serve the V2CNGItem side used by filtering and highlighting.
 */
package org.welrazo.v2c;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class V2CBeIDItem implements V2CNGItem {

	// I ID (Be番号)
	// L String (表示ラベル）
	// H boolean 非表示
	// t boolean BE.ID非表示スレッドも対象にする
	// T boolean 非表示項目も表示
	// w int 重み
	// D int 再帰深さ
	// h boolean 色設定

	private static final String sSaveKey = "Be.ID:";

	/**
	 * Null and non-positive numbers are ignored. An existing entry prefills the dialog with its
	 * label. A new one starts with the number as text, so 1234 gets the label "1234". Asking to
	 * hide an entry that is already hidden reports an error and stops before any dialog. The third
	 * dialog argument is true only when the entry exists, is not hidden, and this call is not a
	 * hide request.
	 */
	static void add(Integer integer, boolean bNG) {
		if (integer == null)
			return;
		int nID = integer.intValue();
		if (nID <= 0)
			return;
		boolean bExists;
		boolean bItemNG;
		String sLabel;
		V2CBeIDItem vItem = get(integer);
		if (vItem != null) {
			bExists = true;
			bItemNG = vItem.bNG;
			if (bNG &&	bItemNG) {
				V2CMain.setErrorMessage("既に非表示に設定されています。");
				return;
			}
			sLabel = vItem.getLabel();
		} else {
			bExists = false;
			bItemNG = false;
			sLabel = String.valueOf(nID);
		}
		V2CBeIDSP vBeIDSP = new V2CBeIDSP(nID, sLabel, bExists == true && bItemNG == false && bNG == false);
		if (vBeIDSP.showDialog() == false) {
			return;
		}
		// The dialog returns a null label to request removal, but an already hidden entry is kept
		// as is. remove saves the map itself, so only a style refresh follows.
		if ((sLabel = vBeIDSP.getLabel()) == null) {
			if (bItemNG) {
				return;
			}
			// N.B. Removeボタン
			remove(integer);
			V2CThreadPanel.styleChanged();
			return;
		}
		if (sLabel.length() == 0) {
			V2CSwingUtil.showErrorMessage("ラベルが空です。");
			return;
		}
		// On an existing entry the hide flag can only be turned on here, never off. A new entry
		// gets weight 0, depth -1 and no style; getSaveValue leaves such a depth out of the saved
		// record.
		if (bExists) {
			vItem.sLabel = sLabel;
			if (bNG) {
				vItem.bNG = true;
			}
		} else {
			add(nID, sLabel, bNG, false, false, 0, -1, null);
		}
		saveState();
		if (bNG) {
			// NGを追加したら、既に表示中のスレにも反映
			V2CThreadPanel.applyNGKWordToPanels();
		} else {
			// ハイライト設定が変わったら、アクティブな板・スレのハイライトを更新
			V2CThreadPanel.styleChanged();
		}
	}	

	/**
	 * Maps an Integer Be number to its V2CBeIDItem. Its monitor also guards bRestored and every
	 * read or write of the map.
	 */
	static final HashMap hmBeIDs = new HashMap();
	static boolean bRestored = false; // 初回呼び出し時のみ復元

	/**
	 * Copies the values while holding the lock, then sorts outside it by ascending number, so 30
	 * and 12 come out as 12, 30. The subtraction in the comparator cannot overflow because add
	 * only stores positive numbers.
	 */
	static ArrayList getAllIDs() {
		ArrayList lResults	= new ArrayList();
		V2CBeIDItem[] vaItems;
		int nItemCount;
		synchronized (hmBeIDs) {
			if (bRestored == false) {
				bRestored = true;
				restoreState();
			}
			if ((nItemCount = hmBeIDs.size()) == 0)
				return lResults;
			vaItems = new V2CBeIDItem[nItemCount];
			Iterator itr= hmBeIDs.values().iterator();
			for (int nN = 0;	nN < nItemCount;	nN ++) {
				vaItems[nN] = (V2CBeIDItem)itr.next();
			}
		}
		Arrays.sort(vaItems, new Comparator() {
			public int compare(Object o1, Object o2) {
				return ((V2CBeIDItem)o1).nID - ((V2CBeIDItem)o2).nID;
			} });
		for (int nN = 0;	nN < nItemCount;	nN ++) {
			lResults.add(vaItems[nN]);
		}
		return	lResults;
	}

	static V2CBeIDItem get(Integer integer) {
		V2CBeIDItem vItem;
		synchronized (hmBeIDs) {
			if (bRestored == false) {
				bRestored = true;
				restoreState();
			}
			vItem = (V2CBeIDItem)hmBeIDs.get(integer);
		}
		return vItem;
	}

	/**
	 * Runs under the hmBeIDs lock taken by get or getAllIDs, and add re-enters that lock. Weight
	 * is read within -9..9. Depth is read within 0..100, or -1 when the key is absent. A highlight
	 * style is rebuilt from the same record only when 'h' is true. Records with a non-positive
	 * number or an empty label are dropped by add.
	 */
	private static void restoreState() {
		V2CProperty vProp = V2CApp.getUserProperty();
		V2CPackedPropValue[] categoryItems = vProp.getPackedValueArray(sSaveKey);
		if (categoryItems == null)
			return;
		int nLen = categoryItems.length;
		for (int nN = 0; nN < nLen; ++nN) {
			V2CPackedPropValue vCategory = categoryItems[nN];
			int nID = vCategory.getInt('I');
			String sLabel = vCategory.getString('L');
			boolean gH = vCategory.getBoolean('H');
			boolean ht = vCategory.getBoolean('t');
			int nW = vCategory.getIntInRange('w', -9, 9);
			int nDepth = vCategory.getIntInRangeIfExists('D', -1, 0, 100);
			add(nID, sLabel, gH, ht, vCategory.getBoolean('T'),
										   nW, nDepth,
										   vCategory.getBoolean('h') ? new V2CGenHighlightStyle(vCategory) : null);
		}
	}

	/**
	 * Collects the packed values under the lock and writes them outside it. When the map is empty,
	 * or no entry yields a value, the key is removed instead of storing an empty array.
	 */
	private static void saveState() {
		ArrayList llStrings;
		HashMap hm = hmBeIDs;
		V2CProperty vProp = V2CApp.getUserProperty();
		synchronized (hm) {
			if (hm.size() == 0) {
				vProp.remove(sSaveKey);
				return;
			}
			llStrings = new ArrayList();
			Iterator itr = hm.values().iterator();
			while (itr.hasNext()) {
				V2CBeIDItem vItem = (V2CBeIDItem)itr.next();
				V2CPackedPropValue sValue = vItem.getSaveValue();
				if (sValue != null) {
					llStrings.add(sValue);
				}
			}
		}
		int nLen = llStrings.size();
		if (nLen > 0) {
			vProp.putPackedValueArray(sSaveKey, (V2CPackedPropValue[])llStrings.toArray(new V2CPackedPropValue[nLen]));
		} else {
			vProp.remove(sSaveKey);
		}
	}

	/**
	 * Rejects a non-positive number or a null or empty label. Otherwise it replaces any entry with
	 * the same number.
	 */
	static void add(int nID,
								  String sLabel, boolean bNGID, boolean bNGIDThread, boolean bHideNG,
								  int nWeight, int nDepth,
								  V2CGenHighlightStyle vStyle) {
		if (nID <= 0 || sLabel == null || sLabel.length() == 0)
			return;
		synchronized (hmBeIDs) {
			hmBeIDs.put(new Integer(nID), new V2CBeIDItem(nID, sLabel, bNGID, bNGIDThread, bHideNG,
										   nWeight, nDepth, vStyle	));
		}
	}

	static void remove(V2CBeIDItem vItem) {
		if (vItem == null)
			return;
		remove(new Integer(vItem.nID));
	}

	/**
	 * Saves even when the number was not in the map.
	 */
	static void remove(Integer id) {
		synchronized (hmBeIDs) {
			hmBeIDs.remove(id);
		}
		saveState();
	}

	//
	// 以下はインスタンスメソッド
	//

	final int	nID;
	boolean		bNG;
	int			iWeight;
	int			nMaxRecDepth;
	boolean		bTransparent;
	boolean		bNGThread;
	String		sLabel;
	V2CGenHighlightStyle vGenHighlightStyle;

	public V2CBeIDItem(int nID,
					   String sLabel, boolean bNG, boolean bNGThread, boolean bTransparent,
					   int iWeight, int nMaxRecDepth,
					   V2CGenHighlightStyle vStyle) {
		this.nID = nID;
		this.sLabel = sLabel;
		this.bNG = bNG;
		this.bNGThread = bNGThread;
		// The "show hidden items" flag only has meaning for a hidden entry, so it is forced false
		// otherwise.
		this.bTransparent = bNG ? bTransparent : false;
		this.iWeight = iWeight;
		this.nMaxRecDepth = nMaxRecDepth;
		// A positive depth tells V2CNGWordMatrix that recursive matching is in use.
		if (nMaxRecDepth > 0) {
			V2CNGWordMatrix.setRecursiveUsed();
		}
		this.vGenHighlightStyle= vStyle;
	}

	/**
	 * Returns null, which makes saveState skip the entry, for a non-positive number, an empty
	 * label or a label containing a tab. The record starts from the style's packed value so style
	 * keys and item keys share one record. Weight 0 and negative depth are left out.
	 */
	V2CPackedPropValue getSaveValue() {
		int nID = this.nID;
		String sLabel = this.sLabel;
		if (nID <= 0 || sLabel == null || sLabel.length() == 0 ||
			sLabel.indexOf('\t') >= 0) {
			return null;
		}
		V2CPackedPropValue result = vGenHighlightStyle != null ? vGenHighlightStyle.getSaveValue() : new V2CPackedPropValue();
		result.setInt('I', nID);
		result.setString('L', sLabel);
		result.setBoolean('H', bNG);
		result.setBoolean('t', bNGThread);
		result.setBoolean('T', bTransparent);
		if (iWeight != 0)
			result.setInt('w', iWeight);
		if (nMaxRecDepth >= 0)
			result.setInt('D', nMaxRecDepth);
		return result;
	}

	int getID() {
		return nID;
	}

	String getLabel() {
		return sLabel;
	}

	boolean isNG() {
		return bNG;
	}

	boolean isNGThread() {
		return bNGThread;
	}

	/**
	 * Tabs are replaced with spaces, which keeps the label savable by getSaveValue. Returns true
	 * only when the label actually changed.
	 */
	boolean setLabel(String sLabel) {
		if (sLabel == null || sLabel.length() == 0)
			return false;
		// タブ→スペース
		sLabel = V2CMiscUtil.replaceTab2SP(sLabel);
		if (sLabel.equals(this.sLabel))
			return false;
		this.sLabel = sLabel;
		saveState();
		return true;
	}

	void setNG(boolean bNG) {
		if (bNG == this.bNG)
			return;
		this.bNG = bNG;
		// Un-hiding also clears the transparent flag, keeping the same rule the constructor
		// applies.
		if (bNG == false)
			bTransparent = false;
		saveState();
	}

	void setNGThread(boolean bNGThread) {
		if (bNGThread == this.bNGThread)
			return;
		this.bNGThread= bNGThread;
		saveState();
	}

	void setWeight(String sWeight) {
		int iWeight = V2CKeywordUtil.toWeight(sWeight);
		if (this.iWeight == iWeight)
			return;
		this.iWeight = iWeight;
		saveState();
	}

	void setTransparent(boolean b) {
		if (b == this.bTransparent)
			return;
		this.bTransparent = b;
		saveState();
	}

	public String getReasonString() {
		StringBuffer sbBuffer = new StringBuffer("Be：");
		sbBuffer.append(sLabel);
		return sbBuffer.toString();
	}

	public int getWeight() {
		return iWeight;
	}

	public int getMaxRecDepth() {
		return nMaxRecDepth;
	}

	/**
	 * Raising the depth above zero marks recursion as used; lowering it does not undo that mark.
	 */
	void setMaxRecDepth(int nDepth) {
		if (nMaxRecDepth == nDepth)
			return;
		nMaxRecDepth =  nDepth;
		saveState();
		if (nDepth > 0) {
			V2CNGWordMatrix.setRecursiveUsed();
		}
	}

	public	boolean	isTransparent() {
		return bTransparent;
	}

	V2CHighlightStyle getHighlightStyle() {
		return (vGenHighlightStyle != null ? vGenHighlightStyle.getStyle() : null);
	}

	/**
	 * A null panel clears the style. The map is saved and the active panels are repainted even if
	 * the style did not change.
	 */
	void setHighlightStyle(V2CHighlightSelectionPanel vHLSelPanel) {
		if (vHLSelPanel != null) {
			vGenHighlightStyle = V2CGenHighlightStyle.getGenHighlightStyle(vHLSelPanel, true);
		} else {
			vGenHighlightStyle = null;
		}
		saveState();

		V2CThreadPanel.repaintActivePanels(true);
	}

}
