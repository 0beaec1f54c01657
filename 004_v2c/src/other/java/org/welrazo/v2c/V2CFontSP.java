/*
 * Font settings panel holding three tabs, each a V2CBaseFontSP editing one base font from
 * V2CBaseFont: thread default, thread alternate and default. Only the first tab receives the
 * caller's border size; the other two pass -1. The tab pane opens on nLastSelectedIndex, a static
 * shared by all instances that starts at 0 and changes only when OK is chosen.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class V2CFontSP extends JPanel {
	JTabbedPane jTabbedPane;
	V2CBaseFontSP spThreadDefault;
	V2CBaseFontSP spThreadAlt;
	V2CBaseFontSP spDefault;
	public V2CFontSP(int borderSize, Object parent, boolean opaque) {
		super(new GridBagLayout());
		GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();
		jTabbedPane = new JTabbedPane();
		jTabbedPane.setFocusable(false);
		V2CBaseFont bf = V2CBaseFont.getThreadDefaultBaseFont();
		spThreadDefault = new V2CBaseFontSP(bf, false, borderSize, parent, opaque);
		jTabbedPane.addTab("\u30ec\u30b9\u8868\u793a", spThreadDefault);
		bf = V2CBaseFont.getThreadAltBaseFont(true);
		 spThreadAlt = new V2CBaseFontSP(bf, false, -1, parent, opaque);
		jTabbedPane.addTab("\u4ee3\u66ff\uff08AA\u7528\uff09", spThreadAlt);
		bf = V2CBaseFont.getDefaultBaseFont();
		spDefault = new V2CBaseFontSP(bf, true, -1, parent, opaque);
		jTabbedPane.addTab("\u305d\u306e\u4ed6\uff08UI\u7528\uff09", spDefault);
		jTabbedPane.setSelectedIndex(nLastSelectedIndex);
		add(jTabbedPane, gbc);
	}
	/**
	 * Returns whether OK was chosen; Cancel leaves the remembered tab as it was.
	 */
	boolean showDialog() {
		boolean bOK = V2CSwingUtil.showOKCancelDialog(this, "\u30d5\u30a9\u30f3\u30c8\u8a2d\u5b9a");
		if (bOK) nLastSelectedIndex = jTabbedPane.getSelectedIndex();
		return bOK;
	}
	V2CBaseFontSP getDefaultBaseFontSP() { return spDefault; }
	V2CBaseFontSP getThreadDefaultBaseFontSP() { return spThreadDefault; }
	V2CBaseFontSP getThreadAltBaseFontSP() { return spThreadAlt; }
	static int nLastSelectedIndex;
}
