/*
 * Builds a dialog panel for the label attached automatically to posts. It always has a global
 * section, and for a saved thread item it also has BBS, board and thread sections. Each section is
 * a radio group (follow parent, no label, or the label chosen in a combo box) stored in parallel
 * arrays at its level index, from 3 for global down to 0 for thread. The constructor loads the
 * current values into the controls, and postConfig writes them back once the dialog is accepted.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

public class V2CAutoPostLabelSP extends JPanel implements ActionListener
{
	/**
	 * When true, section index ii reads vlProperty[ii]; when false, only the global section exists
	 * and it uses vlProperty[0].
	 */
	final boolean bThread;

	V2CProperty vlProperty[];
	JRadioButton jrblFollowParent[] = new JRadioButton[4];
	JRadioButton jrblNoLabel[] = new JRadioButton[4];
	JRadioButton jrblUseLabel[] = new JRadioButton[4];
	JComboBox jcblLabel[] = new JComboBox[4];

	/**
	 * Takes the active thread panel's item, or none when no panel is active or it shows a new
	 * thread, which limits the panel to the global section.
	 */
	static V2CAutoPostLabelSP createImageSaveDirSP()
	{
		V2CThreadItem vti = null;

		V2CThreadPanel vtp = V2CThreadPanel.getActivePanel();
		if (vtp != null && !vtp.isNewThread()) {
			vti = vtp.getThreadItem();
		}

		return new V2CAutoPostLabelSP(vti);
	}

	static void showPanel(V2CThreadItem vti)
	{
		// New-thread items are refused with an error before any panel is built.
		if (vti instanceof V2CNewThreadItem) {
			V2CSwingUtil.showErrorMessage(
					"新規スレッドでは設定できません。");
			return;
		}

		V2CAutoPostLabelSP vsp = new V2CAutoPostLabelSP(vti);
		if (vsp.showDialog()) {
			vsp.postConfig();
		}
	}

	public V2CAutoPostLabelSP(V2CThreadItem vti)
	{
		super(new GridBagLayout());

		boolean bGT = (vti != null && !(vti instanceof V2CNewThreadItem));
		bThread = bGT;
		V2CProperty vProp;
		if (bGT) {
			vProp = vti.getProperty();
		} else {
			vProp = V2CApp.getUserProperty();
		}
		vlProperty = vProp.getProperties();

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		V2CResLabel vrl[] = V2CResLabel.getLabels();
		add(createSinglePanel(3, "全体", null, vrl), gbc);
		gbc.gridy++;
		if (bGT) {
			V2CBoardItem vbi = vti.getBoardItem();
			add(createSinglePanel(2, 
				"BBS [" + vbi.getBBS().getName(vbi) + ']',
				"全体", vrl), gbc);
			gbc.gridy++;
			add(createSinglePanel(1, 
				"板 [" + vbi.getName() + ']',
				"BBS", vrl), gbc);
			gbc.gridy++;
			add(createSinglePanel(0, 
				"スレ [" + vti.getTitle() + ']',
				"板", vrl), gbc);
			gbc.gridy++;
		}
	}

	private JPanel createSinglePanel(int ii, String sTitle, String sParent,
			V2CResLabel vrl[])
	{
		V2CProperty vProp = vlProperty[bThread ? ii : 0];
		boolean bNoParent = (sParent == null);

		JPanel vPanel = new JPanel(new GridBagLayout());
		vPanel.setBorder(new TitledBorder(sTitle));

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(0, 10, 0, 0);
		gbc.gridwidth = GridBagConstraints.REMAINDER;

		ButtonGroup vbg = new ButtonGroup();

		JRadioButton jrbFollowParent = new JRadioButton(sParent + "の設定に従う");
		jrbFollowParent.setFocusable(false);
		vbg.add(jrbFollowParent);
		jrblFollowParent[ii] = jrbFollowParent;
		// The global section has no parent, so its follow-parent button is disabled and not added
		// to the panel, though it is still grouped and stored.
		if (bNoParent) {
			jrbFollowParent.setEnabled(false);	
		} else {
			vPanel.add(jrbFollowParent, gbc);
			gbc.gridy++;
		}

		JRadioButton jrbNone = new JRadioButton("ラベルを付けない");
		jrbNone.setFocusable(false);
		vbg.add(jrbNone);
		jrblNoLabel[ii] = jrbNone;
		vPanel.add(jrbNone, gbc);
		gbc.gridy++;

		JRadioButton jrbLabel = new JRadioButton("ラベルを付ける：");
		jrbLabel.setFocusable(false);
		vbg.add(jrbLabel);
		jrblUseLabel[ii] = jrbLabel;
		gbc.gridwidth = 1;
		vPanel.add(jrbLabel, gbc);
		gbc.gridx++;

		JComboBox jcbLabel = V2CSwingUtil.createComboBox(vrl);
		jcbLabel.setFocusable(false);
		jcblLabel[ii] = jcbLabel;
		// The default is set before the listener is attached, so it does not switch the radio to
		// use-label.
		if (vrl.length > 0)
			jcbLabel.setSelectedIndex(0);
		jcbLabel.addActionListener(this);

		gbc.insets = new Insets(0, 5, 3, 10);
		vPanel.add(jcbLabel, gbc);

		// No local value selects follow-parent, or no label at global. A value naming a known
		// label selects that label, and any other value selects no label.
		String sLabel = vProp.getLocal("ThreadView.AutoPostLabel");
		if (sLabel != null) {
			V2CResLabel vrL = V2CResLabel.get(sLabel);
			if (vrL != null) {
				jrbLabel.setSelected(true);
				jcbLabel.setSelectedItem(vrL);
			} else {
				jrbNone.setSelected(true);
			}
		} else {
			(bNoParent ? jrbNone : jrbFollowParent).setSelected(true);
		}

		return vPanel;
	}

	boolean showDialog()
	{
		return V2CSwingUtil.showOKCancelDialog(this,
				"書き込み自動ラベル付けの設定");
	}

	void postConfig()
	{
		final String k = "ThreadView.AutoPostLabel";

		for (int i = (bThread ? 0 : 3); i < 4; i++) {
			V2CProperty vProp = vlProperty[bThread ? i : 0];
			// Below global, no label is saved as an empty value. At global it falls through and
			// removes the key, as follow-parent does at the lower levels.
			if (i != 3 && jrblNoLabel[i].isSelected()) {
				vProp.put(k, "");
			} else if (jrblUseLabel[i].isSelected()) {
				V2CResLabel vLabel = (V2CResLabel)jcblLabel[i].getSelectedItem();
				vProp.put(k, vLabel.getName());
			} else {
				vProp.remove(k);
			}
		}
	}

	/**
	 * Choosing a combo entry also selects that level's use-label radio.
	 */
	public void actionPerformed(ActionEvent e)
	{
		Object src = e.getSource();
		JComboBox jcbLabel[] = jcblLabel;
		for (int i = 0; i < jcbLabel.length; i++) {
			if (src == jcbLabel[i]) {
				JRadioButton jrB = jrblUseLabel[i];
				if (!jrB.isSelected()) {
					jrB.setSelected(true);
				}
				return;
			}
		}
	}
}
