/*
 * Holds the fixed set of ten sticky-note styles (label, background, optional foreground) and
 * persists them to the user properties. getStyles loads them once into a static cache, taking
 * stored entries first and filling any missing slots with built-in defaults. Editing works on
 * copies: createResNoteStyleSP hands copies to the editor panel, and postConfigStyle installs the
 * edited array and saves it only when something changed.
 */
package org.welrazo.v2c;

import java.awt.Color;

public class V2CResNoteStyle {

    static final int STYLENUM = 10;

    private static final String sSaveKey = "ResNote.Style:";

    /**
     * This is a lazily built cache shared by all callers. It stays null until the first getStyles
     * call, and postConfigStyle replaces it.
     */
    private static V2CResNoteStyle[] vlResNoteStyle = null;

    Color cBackground, cForeground;
    String sLabel;

    /**
     * Copies are made so that edits in the panel do not reach the live styles until
     * postConfigStyle accepts them.
     */
    static V2CResNoteStyleSP createResNoteStyleSP() {
	V2CResNoteStyle[] vlResNoteStyle = V2CResNoteStyle.getStyles();
	int sz = vlResNoteStyle.length;
	V2CResNoteStyle[] vlResNoteStyle2 = new V2CResNoteStyle[sz];
	for (int i = 0; i < sz; i++)
	    vlResNoteStyle2[i] = new V2CResNoteStyle(vlResNoteStyle[i]);
	return new V2CResNoteStyleSP(vlResNoteStyle2);
    }

    /**
     * Returns 1 after installing and saving the edited styles. Returns 0 when the panel reports no
     * change, leaving the cache untouched.
     */
    static int postConfigStyle(V2CResNoteStyleSP resNoteStyleSP) {
	V2CResNoteStyle[] vlResNoteStyle2 = resNoteStyleSP.getResult();
	if (vlResNoteStyle2 == null) return 0;
	vlResNoteStyle = vlResNoteStyle2;
	saveStyles();
	return 1;
    }

    static V2CResNoteStyle get(int ind) {
	// Any out-of-range index falls back to the first style.
	if (ind < 0 || ind >= STYLENUM) ind = 0;
	return getStyles()[ind];
    }

    static V2CResNoteStyle[] getStyles() {
	V2CResNoteStyle[] vl = vlResNoteStyle;
	if (vl != null) return vl;
	vl = new V2CResNoteStyle[STYLENUM];

	V2CPackedPropValue[] values = V2CApp.getUserProperty().getPackedValueArray(sSaveKey);
	int ind = 0;
	if (values != null) {
	    // Stored entries beyond ten are ignored. If only 4 are stored, slots 0 to 3 come from
	    // storage and slots 4 to 9 get the defaults below.
	    ind = Math.min(values.length, STYLENUM);
	    for (int i = 0; i < ind; i++)
		vl[i] = new V2CResNoteStyle(values[i]);
	}

	if (ind < STYLENUM) {
	    String[] sl =
		new String[] {
		    "デフォルト",
		    "名称未設定 1",
		    "名称未設定 2",
		    "名称未設定 3",
		    "名称未設定 4",
		    "名称未設定 5",
		    "名称未設定 6",
		    "名称未設定 7",
		    "名称未設定 8",
		    "名称未設定 9"
	    };
	    int[] cl =
		new int[] {
		    0xEFEF8F,
		    0xEFCFAF,
		    0xEFAFCF,
		    0xEF8FEF,
		    0xCFAFEF,
		    0xAFCFEF,
		    0x8FEFEF,
		    0xAFEFCF,
		    0xCFEFAF,
		    0xBFBFBF
	    };

	    // The default label and colour are picked by slot number, so slot i always gets the i-th
	    // entry of both arrays.
	    for (int i = ind; i < STYLENUM; i++)
		vl[i] = new V2CResNoteStyle(sl[i], new Color(cl[i]));
	}

	vlResNoteStyle = vl;
	return vl;
    }

    static void saveStyles() {
	V2CResNoteStyle[] vl = vlResNoteStyle;
	// Nothing is written before the styles have been loaded or set.
	if (vl == null) return;
	int n = vl.length;
	V2CPackedPropValue[] values = new V2CPackedPropValue[n];
	for (int i = 0; i < n; i++) values[i] = vl[i].getSaveValue();
	V2CApp.getUserProperty().putPackedValueArray(sSaveKey, values);
    }

    public V2CResNoteStyle(V2CPackedPropValue pv) {
	setValues0(pv.getString('L'), pv.getColor('B'), pv.getColor('F'));
    }

    /**
     * This constructor sets no foreground, and a null foreground means the thread default
     * foreground applies.
     */
    public V2CResNoteStyle(String sLabel, Color cBackground) {
	this.sLabel = sLabel;
	this.cBackground = cBackground;
    }

    public V2CResNoteStyle(V2CResNoteStyle src) {
	setValues0(src.getLabel(), src.getBackground(), src.getForeground());
    }

    V2CPackedPropValue getSaveValue() {
	V2CPackedPropValue values = new V2CPackedPropValue();
	values.setString('L', sLabel);
	values.setColor('B', cBackground);
	// The foreground key is omitted when unset, so loading it back yields null.
	if (cForeground != null) values.setColor('F', cForeground);
	values.setBoolean('d', true);
	return values;
    }

    /**
     * A missing label becomes the untitled label and a missing background becomes a fixed yellow.
     * The foreground is kept as given, including null.
     */
    private void setValues0(String sLabel, Color cBackground, Color cForeground) {
	sLabel = V2CMiscUtil.replaceTab2SP(sLabel);
	this.sLabel = sLabel != null ? sLabel : "名称未設定";
	this.cBackground = cBackground != null ? cBackground : new Color(0xFFFF7F);
	this.cForeground = cForeground;
    }

    /**
     * Returns true if the normalised label, background or foreground differs from the previous
     * values. For example, if only the foreground goes from set to null, the last line returns
     * true.
     */
    boolean setValues(String sLabel, Color cBackground, Color cForeground) {
	String sLabel0 = this.sLabel;
	Color cBackground0 = this.cBackground;
	Color cForeground0 = this.cForeground;
	setValues0(sLabel, cBackground, cForeground);
	if (!this.sLabel.equals(sLabel0)
	    || !this.cBackground.equals(cBackground0))
	    return true;
	if (this.cForeground != null)
	    return !this.cForeground.equals(cForeground0);
	return cForeground0 != null;
    }

    Color getBackground() { return cBackground; }

    Color getForeground() { return cForeground; }

    String getLabel() { return sLabel; }

    public String toString() { return sLabel; }

}
