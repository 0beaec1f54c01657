/*
 * Holds up to five default sort keys, each a column index, a small auxiliary code and an ascending
 * flag, and converts them to and from a comma-separated text form. An instance built with a
 * property prefix reads that text from the user property named by the prefix plus
 * "DefaultSortColumn", and setColumn writes it back there. One built through creaetColumnSort
 * parses the given text, and setColumn returns the new text to the caller instead. Unused slots
 * hold column -1.
 */
package org.welrazo.v2c;

import java.util.Arrays;

public class V2CThreadListDefaultSort {
  private static final int MAXNDEFSORT = 5;

	final String sDefaultSortColumnKey;

	final int iTargetColumn;

	final int[] ilColumn = new int[MAXNDEFSORT];
	final byte[] blAuxInfo = new byte[MAXNDEFSORT];// 制御用付加情報（下位4ビットのみ使用）
	final boolean[]	blAscending = new boolean[MAXNDEFSORT];

	final String sLabel;

	/**
	 * Number of keys loaded by the constructor or stored by the last setColumn call.
	 */
	int nSetCount;

	static V2CThreadListDefaultSort creaetColumnSort(int iTargetColumn,
		String sColumnSortProp, String sLabel) {
		return new V2CThreadListDefaultSort(null, iTargetColumn, sColumnSortProp, sLabel);
	}

	public V2CThreadListDefaultSort(String sPropPrefix, String sLabel) {
		this(sPropPrefix, -1, null, sLabel);
	}
	
	private V2CThreadListDefaultSort(String sPropPrefix, int iTargetColumn,
		String sColumnSortProp, String sLabel) {
		this.iTargetColumn = iTargetColumn;
		this.sLabel = sLabel;
		Arrays.fill(ilColumn, -1);
		Arrays.fill(blAscending, true);
		String sp = null;
		if(null != sPropPrefix) {
			sp = sDefaultSortColumnKey = new StringBuffer().
					append(sPropPrefix).append("DefaultSortColumn").toString();
			sp = V2CMain.getUserProperty().get(sp);
		} else {
			sDefaultSortColumnKey = null;
			sp = sColumnSortProp;
		}
		if(sp == null || sp.length() == 0) return;
		String[] s = V2CMiscUtil.split(sp, ',', false);
		if(s == null) return;
		// Parsing stops at the first entry restoreConf rejects, so only the valid leading entries
		// are counted.
		int count = 0;
		for(int i = 0; i < s.length; i++) {
			if(!restoreConf(s[i], i)) break;
			count++;
		}
		nSetCount = count;
	}

	/**
	 * Parses one entry. The first character gives the direction: '+' is ascending, anything else
	 * descending. The rest is a column, given as a number or as the name in column 1 of
	 * V2CThreadList.slColumnLabel, with an optional '_' and hex digit for the aux code. So "-7_2"
	 * means column 7, descending, aux 2. Unknown names return false.
	 */
	private boolean restoreConf(String sp, int pos) {
		if(sp.length() < 2) return false;
		char ch;
		boolean b = '+' == (ch = sp.charAt(0));
		sp = sp.substring(1);
		if(sp.length() == 0) return false;
		byte blAuxInfo = 0;
		int iColumn;
		
		int b1 = sp.indexOf('_');
		if(b1 > 0 && b1 + 1 < sp.length()) {
			blAuxInfo = (byte) V2CMiscUtil.parseHexInt(sp, b1 + 1, b1 + 2, 0);
			sp = sp.substring(0, b1);
		}
		if((ch = sp.charAt(0)) < '0' || ch > '9') {
			String[][] sl = V2CThreadList.slColumnLabel;
			int i;
			for(i = 0; i < sl.length; i++) {
				if(sp.equals(sl[i][1])) break;
			}
			if(i >= sl.length) return false;
			iColumn = i;
		} else {
			iColumn = V2CMiscUtil.parseInt(sp);
		}
		ilColumn[pos]	= iColumn;
		this.blAuxInfo[pos] = blAuxInfo;
		blAscending[pos]= b;
		return true;
	}

	/**
	 * Reads keys up to the first negative column or five entries and writes columns by name, not
	 * number. E.g. ia {2, 0, -1}, ba {true, false} and aux {0, 3} give "+name2,-name0_3", where
	 * nameN is slColumnLabel[N][1]. Aux codes are kept as bytes, but only their low four bits are
	 * written.
	 */
	String setColumn(int[] ia, int[] iaAuxInfo, boolean[] ba) {
		int count = 0;
		StringBuffer sb = new StringBuffer();
		Arrays.fill(ilColumn, -1);
		Arrays.fill(blAuxInfo, (byte) 0);
		Arrays.fill(blAscending, true);
		for(int i = 0; i < MAXNDEFSORT; i++) {
			int ix = ia[i];
			if(ix < 0) break;
			count++;
			boolean b = ba[i];
			ilColumn[i] = ix;
			blAscending[i] = b;
			sb.append(b ? '+' : '-').
			append(V2CThreadList.slColumnLabel[ix][1]);
			{
				byte auxInfo = (byte) iaAuxInfo[i];
				if((this.blAuxInfo[i] = auxInfo) != 0) {
					sb.append('_').append(Integer.toHexString(auxInfo & 0x0f));
				}
			}
			sb.append(',');
		}
		nSetCount = count;
		String sCfValue;
		if(sb.length() > 0) {
			sb = sb.delete(sb.length() - 1, sb.length());
			sCfValue = sb.toString();
		} else {
			sCfValue = null;
		}
		// With a property key, the text is saved, or the property removed when no key is set; the
		// header of the selected thread list is repainted and null is returned. Without a key, the
		// text goes back to the caller, or null when it is empty.
		if(sDefaultSortColumnKey != null) {
			V2CProperty p = V2CApp.getUserProperty();
			if(sCfValue != null) {
				p.put(sDefaultSortColumnKey, sCfValue);
			} else {
				p.remove(sDefaultSortColumnKey);
			}
			
			V2CPanel panel = V2CMain.getTablePane().getSelectedPanel();
			if(panel instanceof V2CThreadList) {
				((V2CThreadList) panel).getTableHeader().repaint();
			}
			sCfValue = null;
		}
		return sCfValue;
	}

	/**
	 * Each of the three arrays must have room for five entries.
	 */
	void fillArray(int[] ia, byte[] auxInfo, boolean[] ba) {
		for(int i = 0; i < MAXNDEFSORT; i++) {
			ia[i] = ilColumn[i];
			auxInfo[i] = blAuxInfo[i];
			ba[i] = blAscending[i];
		}
	}

	/**
	 * Counts the leading slots whose column is 0 or more.
	 */
	int getNumColumns() {
		for(int i = 0; i < MAXNDEFSORT; i++) {
			if(ilColumn[i] < 0) return i;
		}
		return MAXNDEFSORT;
	}

	int getSetCount() {
		return nSetCount;
	}

	int getColumn() {
		return getColumn(0);
	}

	int getColumn(int i) {
		return ilColumn[i];
	}

	int getTargetColumn() {
		return iTargetColumn;
	}

	byte getAuxInfo(int i) {
		return blAuxInfo[i];
	}

	boolean isAscending() {
		return isAscending(0);
	}

	boolean isAscending(int i) {
		return blAscending[i];
	}

	public String toString() {
		return sLabel;
	}
}
