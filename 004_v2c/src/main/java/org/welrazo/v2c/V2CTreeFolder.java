/*
 * Holds a folder name and an optional mnemonic; toString shows "name [c]" and caches it in sLabel,
 * which both setters clear so the label is rebuilt.
 */
package org.welrazo.v2c;

/* ツリーのフォルダ
 */
public class V2CTreeFolder {
    String sName;
    char cMnemonic;
    String sLabel;

    public V2CTreeFolder(String sName) {
	this(sName, '\000');
    }
    
    public V2CTreeFolder(String sName, char cMnemonic) {
	setName(sName);
	setMnemonic(cMnemonic);
    }

    public V2CTreeFolder(V2CTreeFolder clone) {
	setName(clone.sName);
	setMnemonic(clone.cMnemonic);
    }

    void setName(String sName) {
	sLabel = null;
	this.sName = (sName != null ? V2CMiscUtil.replaceChar(sName, '\t', ' ')
		      : "");
    }

    String getName() {
	return sName;
    }

    void setMnemonic(char c) {
	sLabel = null;
	cMnemonic = V2CSwingUtil.restrictMnemonic(c);
    }

    char getMnemonic() {
	return cMnemonic;
    }

    public String toString() {
	String s;
	if ((s = sLabel) == null) {
	    s = sName;
	    // A mnemonic of 0, which the one-argument constructor passes, adds no suffix.
	    if (cMnemonic > 0)
		s += " [" + cMnemonic + "]";
	    sLabel = s;
	}
	return s;
    }
}
