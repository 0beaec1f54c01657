/*
 * Lets the user pick a color with a V2CColorSelectButton. When that button cannot edit alpha, an
 * extra field takes an alpha value from 0 to 1 with two decimals, and getColor merges it into the
 * chosen color.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.text.NumberFormat;

import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class V2CAlphaColorSelector
	extends JPanel
{
	V2CColorSelectButton csbColor;
	JFormattedTextField jftfAlpha;

	public V2CAlphaColorSelector(Color color)
	{
		super(new GridBagLayout());
		// A null color falls back to opaque white.
		if (color == null) color = Color.white;

		GridBagConstraints vC = V2CSwingUtil.createGridBagConstraints();

		csbColor = new V2CColorSelectButton(color, true);
		add(csbColor, vC);

		// The alpha field stays null here; getColor returns early under the same flag, so it never
		// reads the field.
		if (V2CColorSelectButton.bHasAlpha) return;

		vC.gridx++;
		add(new JLabel(" α:"), vC);
		vC.gridx++;
		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setMinimumFractionDigits(2);
		nf.setMaximumFractionDigits(2);
		nf.setGroupingUsed(false);
		jftfAlpha = new JFormattedTextField(nf);
		jftfAlpha.setValue(new Float(color.getAlpha() / 255f));
		jftfAlpha.setColumns(6);
		jftfAlpha.setHorizontalAlignment(JTextField.RIGHT);
		add(jftfAlpha, vC);
	}

	Color getColor()
	{
		Color c = csbColor.getColor();

		if (V2CColorSelectButton.bHasAlpha) return c;

		float f = V2CSwingUtil.getFloat(jftfAlpha);
		if (f < 0f) f = 0f;
		else if (f > 1f) f = 1f;
		// Alpha is clamped to 0..1 and rounded to 0..255: 0.5 gives (int)(127.5 + 0.5) = 128.
		return new Color(c.getRed(), c.getGreen(), c.getBlue(), (int)(f * 255 + 0.5));
	}
}
