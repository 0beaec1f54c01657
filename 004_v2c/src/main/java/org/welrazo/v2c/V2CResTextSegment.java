/*
 * A text segment that also records which post (iRes) it belongs to, alongside the character range
 * kept by V2CTextSegment.
 */
package org.welrazo.v2c;

public class V2CResTextSegment extends V2CTextSegment {

    final int iRes;

    public V2CResTextSegment(int cind, int sind, int eind) {
	super(sind, eind);
	this.iRes = cind;
    }


    public V2CResTextSegment(int cind, char[] cArray, int oind, int len, int sind) {
	super(cArray, oind, len, sind);
	this.iRes = cind;
    }

    int getResIndex() { return iRes; }

}
