/*
 * Transparent GridBagLayout panel whose minimum and maximum sizes both report its preferred size,
 * so enclosing layouts neither stretch nor shrink it.
 */
package org.welrazo.v2c;

import java.awt.Dimension;
import java.awt.GridBagLayout;

import javax.swing.JPanel;

public class V2CFixedSizePanel extends JPanel {
	public V2CFixedSizePanel() {
		super(new GridBagLayout());
		setOpaque(false);
	}
	public Dimension getMaximumSize() {
		return getPreferredSize();
	}
	public Dimension getMinimumSize() {
		return getPreferredSize();
	}
}
