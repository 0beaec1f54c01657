package org.welrazo.v2c;

// Helper panel shown while posting on 2ch; its check box skips fetching time and cert when a thread is made.

import java.awt.FlowLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class V2CYosoHelperPanel extends JPanel
{
	/** The panel while it exists, else null. */
	static V2CYosoHelperPanel vYosoHelperPanel;

	/** Checked: a new thread is posted without fetching time and cert first. */
	static final JCheckBox jcbthreTate = new JCheckBox("スレ立て時にtime/certを取得しない");

	V2CYosoHelperPanel()
	{
		super(new FlowLayout(FlowLayout.LEFT));
		add(jcbthreTate);
		vYosoHelperPanel = this;
	}
}
