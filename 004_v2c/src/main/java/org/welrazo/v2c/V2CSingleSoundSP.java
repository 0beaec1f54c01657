/*
 * Builds a compact sound picker from an optional label, a combo box of sound names and a play
 * button whose clicks come back to this object's actionPerformed. The entry at index 0 acts as no
 * sound: getSoundName returns null for it. Pressing play on that entry beeps only in an instance
 * built by the label-only constructor. A nonzero sound character preselects the name that
 * V2CSoundUtil maps it to.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class V2CSingleSoundSP implements ActionListener {
	static final ImageIcon icPlayIcon = V2CSwingUtil.getSystemIcon("arstart");
	JPanel jPanel;
	final String[] slSoundNames;
	final char cSound;
	JComboBox jcbSound;
	JButton jbPlay;
	boolean bBeep;
	public V2CSingleSoundSP() { this('\0', V2CSoundUtil.createSoundFileListForSetting(), null); }
	public V2CSingleSoundSP(String sLabel) { this('\0', V2CSoundUtil.createSoundFileListForSetting("（beep音）"), sLabel); bBeep = true; }
	public V2CSingleSoundSP(char b, String[] sl) { this(b, sl, null); }
	public V2CSingleSoundSP(char b, String[] sl, String sLabel) {
		cSound = b;
		slSoundNames = sl;
		JPanel jp = jPanel = new JPanel(new GridBagLayout());
		jp.setOpaque(false);
		GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();
		if (sLabel != null) {
			jp.add(new JLabel(sLabel), gbc);
			gbc.gridx++;
		}
		JComboBox jcb = jcbSound = V2CSwingUtil.createComboBox(new DefaultComboBoxModel(sl));
		jcb.setFocusable(false);
		if (b > 0) setSoundName(V2CSoundUtil.getSoundName(b));
		jp.add(jcb, gbc);
		gbc.gridx++;
		JButton jb = jbPlay = new JButton(icPlayIcon);
		jb.setFocusable(false);
		jb.setMargin(new Insets(2, 3, 2, 3));
		jb.addActionListener(this);
		gbc.insets = new Insets(0, 4, 0, 0);
		jp.add(jb, gbc);
	}
	JPanel getPanel() { return jPanel; }
	char getSoundChar() { return cSound; }
	/**
	 * Selects the first entry equal to sName; a null or unknown name falls back to index 0.
	 */
	void setSoundName(String sName) {
		int i, j;
		for (i = 0, j = 0; i < slSoundNames.length; i++)
			if (sName != null && sName.equals(slSoundNames[i])) {
				j = i; break;
			}
		jcbSound.setSelectedIndex(j);
	}
	String getSoundName() {
		int i = jcbSound.getSelectedIndex();
		// Index 0, and -1 when nothing is selected, both yield null.
		return i > 0 ? (String)jcbSound.getItemAt(i) : null;
	}
	public void actionPerformed(ActionEvent ae) {
		if (jcbSound.getSelectedIndex() > 0)
			V2CSoundUtil.playSoundFile((String)jcbSound.getSelectedItem());
		else if (bBeep) java.awt.Toolkit.getDefaultToolkit().beep();
	}
}
