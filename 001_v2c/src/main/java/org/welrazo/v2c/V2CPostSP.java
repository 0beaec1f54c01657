/*
 * Builds a tabbed panel of posting settings with five tabs: general, name field, mail field,
 * auto-label and other. showDialog shows it in an OK/Cancel dialog; on OK, applyChanges calls
 * postConfig on every tab and saves the selected tab index in a static field for the next
 * instance.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class V2CPostSP
	extends JPanel
{
	public V2CPostSP()
	{
		super(new GridBagLayout());

		GridBagConstraints c = V2CSwingUtil.createGridBagConstraints();

		JTabbedPane jtp = new JTabbedPane();
		jTabbedPane = jtp;
		jtp.setFocusable(false);

		vPostGeneralSP = new V2CPostGeneralSP();
		jtp.addTab("一般", vPostGeneralSP);
		// The name and mail tabs come from the same factory and differ only in the first argument,
		// true here and false below.
		vPostNameSP = V2CPostNameSP.createPostNameSP(true, true);
		jtp.addTab("名前欄", vPostNameSP);
		vPostMailSP = V2CPostNameSP.createPostNameSP(false, true);
		jtp.addTab("メール欄", vPostMailSP);
		vAutoPostLabelSP = V2CAutoPostLabelSP.createImageSaveDirSP();
		jtp.addTab("自動ラベル付け", vAutoPostLabelSP);
		vPostOtherSP = new V2CPostOtherSP();
		jtp.addTab("その他", vPostOtherSP);

		// The static index is never initialised, so it starts at 0 and the first dialog opens on
		// the general tab.
		jtp.setSelectedIndex(nLastSelectedIndex);

		c.fill = GridBagConstraints.BOTH;
		c.weightx = c.weighty = 1.0;
		add(jtp, c);
	}

//////////////////////////////////////////////////////////////////////

	static int nLastSelectedIndex;
	JTabbedPane jTabbedPane;
	V2CPostGeneralSP vPostGeneralSP;
	V2CAutoPostLabelSP vAutoPostLabelSP;
	V2CPostNameSP vPostNameSP;
	V2CPostNameSP vPostMailSP;
	V2CPostOtherSP vPostOtherSP;

//////////////////////////////////////////////////////////////////////

	void showDialog()
	{
		if (!V2CSwingUtil.showOKCancelDialog(this, "書き込みの設定"))
			return;
		applyChanges();
	}

	void applyChanges()
	{
		vPostGeneralSP.postConfig();
		vPostOtherSP.postConfig();
		vPostNameSP.postConfig();
		vPostMailSP.postConfig();
		vAutoPostLabelSP.postConfig();
		// Saved only after OK, so Cancel leaves the remembered tab unchanged.
		nLastSelectedIndex = jTabbedPane.getSelectedIndex();
	}

//////////////////////////////////////////////////////////////////////
}
