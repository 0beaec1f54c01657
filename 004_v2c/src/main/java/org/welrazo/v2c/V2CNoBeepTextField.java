/*
 * Text field that first offers a copy to the topmost thread popup, and after each UI install
 * replaces the delete-previous action in its action map unless UI updates have been disabled.
 */
package org.welrazo.v2c;

import javax.swing.JTextField;

public class V2CNoBeepTextField extends JTextField {
    boolean bIgnoreUIUpdate;

    public V2CNoBeepTextField() {
	this(null, 0);
    }

    public V2CNoBeepTextField(int columns) {
	this(null, columns);
    }

    public V2CNoBeepTextField(String text, int columns) {
	super(text, columns);
	V2CSwingUtil.disableQuaquaTextComponentPopup(this);
    }

    public void copy() {
	if (V2CThreadPanel.copyTopThreadPopupSelText()) return;
	super.copy();
    }

    /**
     * Once set, the flag is never cleared, so later look-and-feel changes only reset the font.
     */
    void setIgnoreUIUpdate() {
	bIgnoreUIUpdate = true;
    }

    public void updateUI() {
	if (!bIgnoreUIUpdate) {
	    super.updateUI();
	    V2CSwingUtil.replaceDeletePrevAction(getActionMap());
	}
	else setFont(null);		/* UI update skipped; only the font is reset */
    }
}
