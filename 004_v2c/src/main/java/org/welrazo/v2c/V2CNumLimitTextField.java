package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.util.Arrays;

import javax.swing.JTextField;

/* Text field showing limited number.
*/
public class V2CNumLimitTextField extends JTextField {
	// Colors used for background
	static Color cWarning = Color.YELLOW;
	static Color cOver = Color.RED;

	// Templates to determine preferred size
	String sFormat;
	String sDenom;

	// Numbers used to change field background color
	int nWarn;
	int nError;

// Constructors

/* Create formatted text field showing limited number.
  If nWarn <= 0, no background color is applied.
 @param nDigit Number of digits for numerator/denominator.
 @param nWarn Numerator value which causes background color warning.
 @param nError Numerator value which causes background color error.
*/
V2CNumLimitTextField(int nDigit, int nWarn, int nError) {
	// Template for width only: a slash plus 2*nDigit+2 zeros, e.g. nDigit 3 gives "/" and eight
	// zeros.
	char sz[] = new char[nDigit * 2 + 3];
	Arrays.fill(sz, '0');
	sz[0] = '/';
	sFormat = new String(sz);
	if (nWarn > 0) {
		this.nWarn = nWarn;
		this.nError = nError;
	} else {
		// The String built from sz holds its own copy of the chars, so reusing sz here leaves
		// sFormat unchanged; nDigit 3 gives denominator "---".
		Arrays.fill(sz, 0, nDigit, '-');
		sDenom = new String(sz, 0, nDigit);
	}

	// Setup JTextField parameters
	setHorizontalAlignment(JTextField.RIGHT);
	setEditable(false);
	setFocusable(false);

	// Must come after nWarn/nError/sDenom are set, since setNumber reads them.
	setNumber(0);
}

// Public methods

/* Set numerator.
 If "nWarn" is <= 0, no background color is applied.
*/
void setNumber(int nNum) {
	// Denominator is nError when warnings are on, otherwise the dash string.
	String s = nNum + "/";
	if (nWarn > 0) {
		s += nError;
	} else {
		s += sDenom;
	}
	setText(s);

	// Change background color.
	Color cBack = null;
	// Both limits are strict: with nWarn 80 and nError 100, 81-100 is warning and 101 and up is
	// over.
	if (nWarn > 0) {
		if (nNum > nError) {
			cBack = cOver;
		} else if (nNum > nWarn) {
			cBack = cWarning;
		}
	}
	// null clears the color, so the default background is used again.
	setBackground(cBack);
}

/** Override JComponent method */
public Dimension getPreferredSize() {
	// Get default preferred size.
	setPreferredSize(null);
	// Clear the size stored by the previous call first, or super would just return it.
	Dimension d = super.getPreferredSize();

	// Get Font object
	Graphics2D g = (Graphics2D)getGraphics();
	// No graphics before the field is displayable; the default size is used then.
	if (g == null) return d;				// No graphics object
	Font font = g.getFont();
	if (font == null) return d;			// No font is set.

	// Correct width.
	d.width = (int)(font.getStringBounds(sFormat, g.getFontRenderContext()).getWidth());
	setPreferredSize(d);

	return d;
}

} // End of class
