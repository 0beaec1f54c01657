/*
 * Builds the choice list of thread-list columns: a first "none" entry with column -1, then one
 * entry per column of V2CThreadList.slColumnLabel. When nAuxCount is zero or more, indented extra
 * entries with aux values 1 or 2 follow columns 1, 2 and 9. matches finds the entry for a stored
 * column and aux pair.
 */
package org.welrazo.v2c;

import java.util.ArrayList;
import java.util.List;

class V2CDSLEnt {
	int iColumn;
	byte bAuxInfo;
	String sLabel;

	static V2CDSLEnt[] createColumnLabelArray(int nAuxCount) {
		String[][] slColumnLabel = V2CThreadList.slColumnLabel;
		int iColumnCount = slColumnLabel.length;

		List lsEntries = new ArrayList();
		lsEntries.add(new V2CDSLEnt());
		for(int i = 0;i < iColumnCount; ++i) {
			String sLabel = slColumnLabel[i][2];
			lsEntries.add(new V2CDSLEnt(i, (byte)0, sLabel));
			// Only the sign of nAuxCount matters; with it non-negative and ten or more columns,
			// the list has the column count plus five entries.
			if(nAuxCount >= 0) {
				if(i == 1) {
					lsEntries.add(new V2CDSLEnt(
									  i,
									  (byte)1,
									  new StringBuffer().append('　').append(
										  sLabel).append("（Live/dat落ち）").toString()));
				}
				else if(i == 2) {
					lsEntries.add(new V2CDSLEnt(
									  i,
									  (byte)1,
									  new StringBuffer().append('　').append(
										  sLabel).append("（ラベル）").toString()));
					lsEntries.add(new V2CDSLEnt(
									  i,
									  (byte)2,
									  new StringBuffer().append('　').append(
										  sLabel).append("（キーワード）").toString()));
				}
				else if(i == 9) {
					lsEntries.add(new V2CDSLEnt(
									  i,
									  (byte)1,
									  new StringBuffer().append('　').append(
										  sLabel).append("（新規スレッド）").toString()));
				}
			}
		}
		return ((V2CDSLEnt[])lsEntries.toArray(new V2CDSLEnt[lsEntries.size()]));
	}








	/**
	 * Marks "no column": -1 matches no real column index, and bAuxInfo stays 0.
	 */
	V2CDSLEnt() {
		iColumn = -1;
		sLabel  = "（なし）";
	}

	V2CDSLEnt(int index, byte auxinfo, String label) {
		iColumn  = index;
		bAuxInfo = auxinfo;
		sLabel   = label;
	}




	boolean matches(int iIn, byte bAux) {
		return iIn == iColumn && bAux == bAuxInfo;
	}

	public String toString() {
		return sLabel;
	}
}
