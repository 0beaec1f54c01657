/*
 * Pairs an index into a message array with that message's text, so a list or combo box can display
 * the text through toString while getIndex returns the index.
 */
package org.welrazo.v2c;

/*
 * インデックス付きラベル。
 */
public class V2CIndexedLabel {

	final int iIndex;
	final String sLabel;

	/**
	 * Returns null instead of a partial array if idx is null or empty, msg is null, or any index
	 * is out of range. Example: idx {2, 0} with three messages gives labels for msg[2] and msg[0].
	 */
	static V2CIndexedLabel[] createLabelArray(int[] idx, String[] msg) {
		if (idx == null || idx.length == 0 || msg == null) {
			return null;
		}
		int nLength = msg.length, nCount = idx.length;
		V2CIndexedLabel[] ss = new V2CIndexedLabel[nCount];
		for (int i = 0; i < nCount; i++) {
			int k = idx[i];
			if (k < 0 || k >= nLength) {
				return null;
			}
			ss[i] = new V2CIndexedLabel(k, msg[k]);
		}
		return ss;
	}

	private V2CIndexedLabel(int k, String s) {
		this.iIndex = k;
		// A null message is shown as a fixed placeholder text.
		this.sLabel = (s != null) ? s : "不明";
	}

	int getIndex() {
		return this.iIndex;
	}

	public String toString() {
		return this.sLabel;
	}
}
