/*
 * Hosts the posting settings dialog as five tabs. It restores the tab that was last selected when
 * a dialog was confirmed, and showDialog applies every tab's postConfig only when the dialog is
 * closed with OK.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class V2CPostSP extends JPanel {
	//書き込みの設定ダイアログの一番最後に選択されていたタブ
	static int nLastSelectedIndex;

	JTabbedPane jTabbedPane;

	V2CPostGeneralSP vPostGeneralSP;
	V2CAutoPostLabelSP vAutoPostLabelSP;

	V2CPostNameSP vPostNameSP, vPostMailSP;

	V2CPostOtherSP vPostOtherSP;

	public V2CPostSP() {
		super(new GridBagLayout());

		GridBagConstraints c = V2CSwingUtil.createGridBagConstraints();

		JTabbedPane jTabbedPane = new JTabbedPane();
		this.jTabbedPane = jTabbedPane;
		jTabbedPane.setFocusable(false);

		vPostGeneralSP = new V2CPostGeneralSP();
		jTabbedPane.addTab("一般", vPostGeneralSP);

		vPostNameSP = V2CPostNameSP.createPostNameSP(true, true);
		jTabbedPane.addTab("名前欄", vPostNameSP);
		vPostMailSP = V2CPostNameSP.createPostNameSP(false, true);
		jTabbedPane.addTab("メール欄", vPostMailSP);

		vAutoPostLabelSP = V2CAutoPostLabelSP.createImageSaveDirSP();
		jTabbedPane.addTab("自動ラベル付け", vAutoPostLabelSP);

		vPostOtherSP = new V2CPostOtherSP();
		jTabbedPane.addTab("その他", vPostOtherSP);

		jTabbedPane.setSelectedIndex(nLastSelectedIndex);

		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1;
		c.weighty = 1;
		add(jTabbedPane, c);
	}

	void showDialog() {
		// On cancel, no settings are written.
		if (!V2CSwingUtil.showOKCancelDialog(this, "書き込みの設定"))
			return;

		vPostGeneralSP.postConfig();
		vPostOtherSP.postConfig();

		vPostNameSP.postConfig();
		vPostMailSP.postConfig();

		vAutoPostLabelSP.postConfig();

		nLastSelectedIndex = jTabbedPane.getSelectedIndex();
		return;
	}
}
