package org.welrazo.v2c;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.geom.Rectangle2D;

import javax.swing.JTextField;

/** This class is used for component whose width should be decided by its preferred string.
 * (Template string is specified by "sFormat").<p>
 * Preferred string is also used for minimum size.
 * (Minimum size is used to keep form layout.)
*/
public class V2CNumTextField extends JTextField {
	// Template string to determine the "prefferedSize"
	String sFormat;
	/**
	 * Cached size; null means it must be recalculated on next request.
	 */
	Dimension dPreferredSize;

	// Constructors
/** Create text field whose preffered size is determined
 * by given template string.
*/
public V2CNumTextField(String sFormat) {
	this.sFormat = sFormat;
	setHorizontalAlignment(JTextField.RIGHT);
	setFocusable(false);
}

// Public methods
void setFormat(String sFormat) {
	this.sFormat = sFormat;
	// Only clears the cache; no revalidation, so layout picks up the new width on its next pass.
	dPreferredSize = null;
}

// Methods which override JComponent methods.
/** Override JTextField method:
 * Get preferred size determined by template string (given from constructor).
*/
public Dimension getPreferredSize() {
	// A size calculated before graphics exist (the default size) is cached too, until setFormat,
	// setFormatString or updateUI clears it.
	if (dPreferredSize == null) dPreferredSize = calcPreferredSize();
	return	dPreferredSize;
}

/** Override JTextField method:
 * Get preferred size determined by template string (given from constructor).
*/
public Dimension getMinimumSize() {
	// Minimum equals preferred so the layout never shrinks the field below the template width.
	if (dPreferredSize == null) dPreferredSize = calcPreferredSize();
	return	dPreferredSize;
}

/** Set given format string and re-calculate preferred size by it.	*/
void setFormatString(String a_sFormat) {
	sFormat = a_sFormat;
	dPreferredSize = calcPreferredSize();
	// Invalidate this field, then schedule a new layout of its container so the new width is
	// applied.
	invalidate();
	revalidate();
}

// Private methods
/** Return preferred size. <p>
 * note: The width is widened by 1 beyond the bounds of the template string.
*/
private Dimension calcPreferredSize() {
	// Copy, so changing dPref never alters the Dimension returned by super.
	Dimension d = super.getPreferredSize(), dPref = new Dimension(d);

	// Get Font object.
	Graphics2D g2d = (Graphics2D)getGraphics();
	if (g2d == null) return dPref;			// No graphics object.
	Font font = g2d.getFont();
	if (font == null) return dPref;			// No font is set.

	// Calculate bounds.
	Insets ins = getInsets();
	Rectangle2D rect = font.getStringBounds(sFormat, g2d.getFontRenderContext());
	// Width is truncated, then padded: 37.6 px text with insets 2+2 gives 37+4+1 = 42.
	dPref.width  = (int)rect.getWidth()  + ins.left + ins.right + 1;
	dPref.height = (int)rect.getHeight() + ins.top +ins.bottom;

	return	dPref;
}

// Methods which override JComponent method
/** Override JTextField method to clear "dPreferredSize".	*/
public void updateUI() {
	// Font and insets can change with the look and feel, so the cached size is dropped before
	// super applies the new UI.
	dPreferredSize = null;
	super.updateUI();
}

} // End of class V2CNumTextField
