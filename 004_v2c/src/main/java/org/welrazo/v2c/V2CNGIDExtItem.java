/*
 * NG match reason for an ID's final character, carrying that character in its text, zero weight, a
 * maximum depth of -1 and a given transparency.
 */
package org.welrazo.v2c;

public class V2CNGIDExtItem implements V2CNGItem {
	boolean bTransparent;
	String sReason;
	
	public V2CNGIDExtItem(char c, boolean bTransparent) {
		this.bTransparent = bTransparent;
		this.sReason = (new StringBuffer(" ID末尾 ")).append(c).toString();
	}
	
	public String getReasonString() {
		return sReason;
	}
	
	public int getWeight() {
		return 0;
	}

	public int getMaxRecDepth() {
		return -1;
	}
	
	public boolean isTransparent() {
		return bTransparent;
	}
}
