package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/*
 * V2CURLPropSP.java
 */

/**
 * Property dialog of a URL item (favorite or toolbar button). showDialog only reads the fields;
 * the caller stores them through V2CURLItem.set or getURLItem.
 */
public class V2CURLPropSP {

	final JPanel jPanel;

	JTextField jtfLabel;
	JTextField jtfURL;
	JCheckBox jcbShowIcon;
	JComboBox jcbOpenAction;

	/**
	 * Set by showDialog from the URL field.
	 */
	URL uURL;

	public V2CURLPropSP(boolean bUseShowIcon) {
		this(null, null, bUseShowIcon);
	}

	public V2CURLPropSP(V2CURLItem vURLItem, boolean bUseShowIcon) {
		this(vURLItem, null, bUseShowIcon);
	}

	/**
	 * A null vURLItem starts with empty fields. When bUseShowIcon is false, jcbShowIcon stays null
	 * and getShowIcon returns false. A null vItemButton starts the box checked.
	 */
	public V2CURLPropSP(V2CURLItem vURLItem,
						V2CToolBarItemButton vItemButton, boolean bUseShowIcon) {
		JPanel jPanel = new JPanel(new GridBagLayout());
		this.jPanel = jPanel;

		GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();
		gbc.insets = new Insets(2, 2, 2, 2);

		jPanel.add(new JLabel("ラベル："), gbc);
		gbc.gridx++;
		JTextField jtfLabel = new V2CTextField(30);
		this.jtfLabel = jtfLabel;
		if (vURLItem != null)
			jtfLabel.setText(vURLItem.getLabel());
		addInput(jtfLabel, gbc, jPanel);

		jPanel.add(new JLabel("URL："), gbc);
		gbc.gridx++;
		JTextField jtfURL = new V2CTextField(30);
		this.jtfURL = jtfURL;
		if (vURLItem != null)
			jtfURL.setText(vURLItem.getURLString());
		addInput(jtfURL, gbc, jPanel);

		if (bUseShowIcon) {
			jPanel.add(new JLabel("アイコン："), gbc);
			gbc.gridx++;
			JCheckBox jcbShowIcon = new JCheckBox("アイコンを表示する",
				vItemButton == null || vItemButton.getShowIcon());
			this.jcbShowIcon = jcbShowIcon;
			jcbShowIcon.setFocusable(false);
			jPanel.add(jcbShowIcon, gbc);
			gbc.gridx = 0;
			gbc.gridy++;
		}

		jPanel.add(new JLabel("アクション："), gbc);
		gbc.gridx++;
		// The index is the open action: OPEN_EXTBROWSER, OPEN_WEBBROWSER, OPEN_THREADLIST.
		String[] items = { "外部ブラウザで開く", "内部ブラウザで開く", "スレ一覧で開く", };
		JComboBox jcbOpenAction = V2CSwingUtil.createComboBox(items);
		this.jcbOpenAction = jcbOpenAction;
		jcbOpenAction.setFocusable(false);
		int nOpenAction = vURLItem == null ?
						V2CURLItem.OPEN_EXTBROWSER : vURLItem.getOpenAction();
		// 範囲外の値は先頭の項目にする
		if (nOpenAction < 0 || nOpenAction >= items.length)
			nOpenAction = V2CURLItem.OPEN_EXTBROWSER;
		jcbOpenAction.setSelectedIndex(nOpenAction);
		jPanel.add(jcbOpenAction, gbc);
	}

	/**
	 * Adds a field that fills the rest of the row, then moves to the next row.
	 */
	private void addInput(JTextField jtf, GridBagConstraints gbc, JPanel jPanel) {
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0f;
		jPanel.add(jtf, gbc);
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridx = 0;
		gbc.gridy++;
	}

	/**
	 * Shown again until the user cancels or confirms with a valid URL.
	 */
	boolean showDialog() {
		for (;;) {
			int nApproved = JOptionPane.showOptionDialog(V2CMain.v2cMain,
				jPanel, "URLのプロパティ", JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE, null, null, null);
			if (nApproved != JOptionPane.OK_OPTION)
				return false;
			String sURL = V2CMiscUtil.trim(jtfURL.getText());
			try {
				uURL = new URL(sURL);
				return true;
			} catch (MalformedURLException e) {
				V2CSwingUtil.showErrorMessage("不正なURLです: " + sURL);
			}
		}
	}

	URL getURL() {
		return uURL;
	}

	/**
	 * An empty label gives the URL string.
	 */
	String getNewLabel() {
		String sLabel = V2CMiscUtil.replaceTab2SP(jtfLabel.getText());
		if (sLabel.length() == 0 && uURL != null)
			return uURL.toString();
		return sLabel;
	}

	int getOpenAction() {
		return jcbOpenAction.getSelectedIndex();
	}

	boolean getShowIcon() {
		return jcbShowIcon != null && jcbShowIcon.isSelected();
	}

	/**
	 * Builds a new item from the fields; null before a URL was accepted.
	 */
	V2CURLItem getURLItem() {
		return V2CURLItem.createItem(getURL(), getNewLabel(), getOpenAction());
	}
}
