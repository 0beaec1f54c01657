/*
 * Builds the panel of eight check boxes for choosing which thread settings to import, either as a
 * standalone OK/Cancel dialog or as a titled section inside another form. The choices live in
 * static fields shared by all instances. They are loaded from the user property when the class
 * initialises, used as each new panel's initial ticks, and written back by saveState. Callers read
 * the live box states through the getImport methods.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class V2CPropertyImportPanel {
	/**
	 * User property key under which the eight choices are stored as one packed value, each flag
	 * under its own letter.
	 */
	private static final String sCondKey = "Thread.PropertyImportCond";
	static boolean bNGWord, bKeyword, bWrite, bBGImage,
		bImageSaveDir, bThreadLabel, bTabTitle, bThreadAlias;
	static {
		V2CPackedPropValue vProp = V2CApp.getUserProperty().getPackedValue(sCondKey);
		if (vProp != null) {
			bNGWord = vProp.getBoolean('W');
			bKeyword = vProp.getBoolean('K');
			bWrite = vProp.getBoolean('P');
			bBGImage = vProp.getBoolean('B');
			bImageSaveDir = vProp.getBoolean('F');
			bThreadLabel = vProp.getBoolean('L');
			bTabTitle = vProp.getBoolean('T');
			bThreadAlias = vProp.getBoolean('A');
		}
	}

	JPanel jPanel;
	/**
	 * True gives a single column headed by the source tab's title, for a standalone dialog; false
	 * gives a bordered two-row grid.
	 */
	final boolean bIndependent;

	JCheckBox jcbNGWord, jcbKeyword, jcbWrite, jcbBGImage,
		jcbImageSaveDir, jcbThreadLabel, jcbTabTitle, jcbThreadAlias;
	public V2CPropertyImportPanel(V2CThreadItem tab, boolean independent) {
		JPanel panel = new JPanel(new GridBagLayout());
		jPanel = panel;
		bIndependent = independent;
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.gridx = c.gridy = 0;
		// Standalone layout puts the tab title label at gridy 0 and the prompt at gridy 1 with a
		// 10-pixel bottom gap, then the boxes from gridy 2, indented 40 pixels.
		if (bIndependent) {
			c.insets = new Insets(1,2,1,2);
			panel.add(new JLabel(new StringBuffer("「"
				).append((tab != null) ? tab.getTitle() : "???"
				).append("」から").toString()), c);
			c.gridy++;
			c.insets = new Insets(1,2,10,2);
			panel.add(new JLabel("　以下の設定をインポートします："), c);
			c.gridy++;
			c.insets = new Insets(1,40,1,2);
		} else {
			panel.setBorder(BorderFactory.createTitledBorder("プロパティのインポート"));
			c.insets = new Insets(1,12,1,0);
		}
		jcbNGWord = createCheckBox("NGワード", bNGWord, panel, c);
		if (!bIndependent) {
			c.insets = new Insets(1,6,1,0);
		}
		jcbKeyword = createCheckBox(bIndependent ? "ハイライト用キーワード" : "キーワード", bKeyword, panel, c);
		jcbWrite = createCheckBox("書き込み関連", bWrite, panel, c);
		jcbBGImage = createCheckBox("背景画像・スタイル", bBGImage, panel, c);
		// The fifth box sits at gridx 4 and takes the row's spare width, so the columns stay
		// packed to the left.
		if (!bIndependent) { c.weightx = 1; }
		jcbImageSaveDir = createCheckBox("画像保存フォルダ", bImageSaveDir, panel, c);
		// The second row starts at gridx 0, gridy 1 and holds the label, tab title and alias
		// boxes; the weight is reset so only the fifth column stretches.
		if (!bIndependent) {
			c.gridx = 0;
			c.gridy++;
			c.insets = new Insets(1,12,1,0);
			c.weightx = 0;
		}
		jcbThreadLabel = createCheckBox("スレッドラベル", bThreadLabel, panel, c);
		if (!bIndependent) { c.insets = new Insets(1,6,1,0); }
		jcbTabTitle = createCheckBox("タブタイトル", bTabTitle, panel, c);
		jcbThreadAlias = createCheckBox("別名", bThreadAlias, panel, c);
	}
	/**
	 * Adds one box at the current cell, then advances the shared constraints down one row when
	 * standalone or right one column when embedded, so the call order fixes each box's position.
	 */
	private JCheckBox createCheckBox(String name, boolean check, JPanel panel, GridBagConstraints cons) {
		JCheckBox cb = new JCheckBox(name, check);
		cb.setFocusable(false);
		panel.add(cb, cons);
		if (bIndependent) {
			cons.gridy++;
		} else {
			cons.gridx++;
		}
		return cb;
	}
	JPanel getPanel() { return jPanel; }
	boolean showDialog() {
		if (JOptionPane.showConfirmDialog(V2CMain.v2cMain, jPanel, "プロパティのインポート", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
			return false;
		}
		saveState();
		return true;
	}
	/**
	 * Copies the ticks into the shared static fields so the next panel starts with them, then
	 * persists them under sCondKey.
	 */
	void saveState() {
		bNGWord = jcbNGWord.isSelected();
		bKeyword = jcbKeyword.isSelected();
		bWrite = jcbWrite.isSelected();
		bBGImage = jcbBGImage.isSelected();
		bImageSaveDir = jcbImageSaveDir.isSelected();
		bThreadLabel = jcbThreadLabel.isSelected();
		bTabTitle = jcbTabTitle.isSelected();
		bThreadAlias = jcbThreadAlias.isSelected();
		V2CPackedPropValue vProp = new V2CPackedPropValue();
		vProp.setBoolean('W', bNGWord);
		vProp.setBoolean('K', bKeyword);
		vProp.setBoolean('P', bWrite);
		vProp.setBoolean('B', bBGImage);
		vProp.setBoolean('F', bImageSaveDir);
		vProp.setBoolean('L', bThreadLabel);
		vProp.setBoolean('T', bTabTitle);
		vProp.setBoolean('A', bThreadAlias);
		V2CMain.getUserProperty().putPackedValue(sCondKey, vProp);
	}
	/**
	 * True when one of the NG word, keyword, write, background, image folder, label or tab title
	 * boxes is ticked; the alias box is not read here.
	 */
	boolean getImportAny() {
		return getImportNGWord() || getImportKeyword() || getImportWriteCond()
			|| getImportBGImage() || getImportImageSaveDir() || getImportThreadLabel() || getImportTabTitle();
	}
	boolean getImportNGWord() { return jcbNGWord.isSelected(); }
	boolean getImportKeyword() { return jcbKeyword.isSelected(); }
	boolean getImportWriteCond() { return jcbWrite.isSelected(); }
	boolean getImportBGImage() { return jcbBGImage.isSelected(); }
	boolean getImportImageSaveDir() { return jcbImageSaveDir.isSelected(); }
	boolean getImportThreadLabel() { return jcbThreadLabel.isSelected(); }
	boolean getImportTabTitle() { return jcbTabTitle.isSelected(); }
	boolean getImportThreadAlias() { return jcbThreadAlias.isSelected(); }
}
