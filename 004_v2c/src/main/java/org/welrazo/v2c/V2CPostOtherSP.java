/*
 * Builds the posting options pane and applies it back. The constructor reads current values from
 * static settings held by other classes, such as the memo count, tab width, default post interval
 * and two posting flags, and fills one titled sub-panel per group. It then stacks the sub-panels
 * in a single column below the panel from V2CNinjaSP. postConfig writes the edited values back and
 * forwards the call to the two nested settings panels, so it must run after the constructor.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.border.TitledBorder;

public class V2CPostOtherSP extends JPanel {
	V2CNinjaSP vNinjaSP;
	JSpinner jspMemoCount;
	/**
	 * Radio buttons in the same order as the widths 1, 2, 4, 8; postConfig reads the width back
	 * from the selected button's label.
	 */
	JRadioButton jrblTabColumnWidth[];

	V2CImportMessageFromFileSP vImportMessageFromFileSP;

	JSpinner jspJBBSDefaultMinPostInterval;

	JCheckBox
		jcbTruncateLabel, jcbDontMaruLoginBeforePost;

	public V2CPostOtherSP() {
		super(new GridBagLayout());

		GridBagConstraints c = V2CSwingUtil.createGridBagConstraints();
		Insets
			insets = c.insets, gap = new Insets(0, 10, 0, 10), insets2 = new Insets(3, 10, 3, 10);

		JPanel jpMemoPanel, jpTabPanel, jpJBBSPanel, jpOtherPanel;

		// ----- メモ -----
		{
			JPanel jpPanel = new JPanel(new GridBagLayout());
			jpPanel.setBorder(new TitledBorder("メモ"));

			c.insets = new Insets(2, 10, 2, 2);
			jpPanel.add(new JLabel("メモ枚数（≧1）："), c);
			c.gridx++;
			jpPanel.add(
				jspMemoCount = V2CSwingUtil.createIntSpinner(
					V2CMemoItem.getMemoCount(), 1, 100), c);
			c.gridx++;
			// The last cell takes the spare width, which keeps the label and spinner packed to the
			// left.
			c.weightx = 1;
			jpPanel.add(new JLabel("（V2C再起動後に有効）"), c);

			jpMemoPanel = jpPanel;
		}

		// ----- タブ空白 -----
		{
			JPanel jpPanel = new JPanel(new GridBagLayout());
			jpPanel.setBorder(new TitledBorder("タブ・空白 → &nbsp;"));

			GridBagConstraints c2 = V2CSwingUtil.createGridBagConstraints();
			c2.insets = new Insets(2, 10, 2, 10);
			jpPanel.add(new JLabel("タブのカラム数："), c2);
			c2.gridx++;

			// The width choices live in a second constraints object, c2, so c keeps its gridx and
			// weightx from the memo panel until it is recreated further down.
			int i, tabWidth;
			int INITIAL_COLUMN_WIDTH[] = {
				1, 2, 4, 8
			};
			int nMaxColumn = INITIAL_COLUMN_WIDTH.length;
			int nActiveTabWidth = V2CWriteMessagePanel.nTabWidth;
			// If the current width is larger than every choice, the loop finds no match and the
			// last button, 8, stays selected.
			int nActiveIndex = nMaxColumn - 1;

			// worse case is selected by default
			for (i = 0; i < nMaxColumn; i++) {
				// Picks the first choice at least as wide as the current width; for example, a
				// width of 3 fails at 1 and 2, then matches 4, so index 2 is used.
				if (nActiveTabWidth <= INITIAL_COLUMN_WIDTH[i]) {
					nActiveIndex = i;
					break;
				}
			}
			c2.insets = new Insets(0, 0, 0, 10);
			JRadioButton jrbTabColumnWidth[] = new JRadioButton[nMaxColumn];
			jrblTabColumnWidth = jrbTabColumnWidth;
			ButtonGroup bg = new ButtonGroup();
			for (i = 0; i < nMaxColumn; i++) {
				tabWidth = INITIAL_COLUMN_WIDTH[i];
				JRadioButton jrb = new JRadioButton(String.valueOf(tabWidth));
				jrbTabColumnWidth[i] = jrb;
				bg.add(jrb);
				jrb.setFocusable(false);
				jpPanel.add(jrb, c2);
				c2.gridx++;
			}

			c2.weightx = 1;
			jpPanel.add(new JPanel(), c2);

			// Selection is done after every button joins the group, so the group keeps exactly one
			// button selected.
			jrbTabColumnWidth[nActiveIndex].setSelected(true);

			jpTabPanel = jpPanel;
		}

		// ----- ファイルから読み込み -----
		vImportMessageFromFileSP = new V2CImportMessageFromFileSP(false);

		// ----- したらば -----
		{
			JPanel jpPanel = new JPanel(new GridBagLayout());
			jpPanel.setBorder(new TitledBorder("したらば"));

			// Fresh constraints are needed here because c was advanced to gridx 2 with weightx 1
			// by the memo row.
			c = V2CSwingUtil.createGridBagConstraints();
			c.insets = gap;
			jpPanel.add(new JLabel("デフォルトの二重投稿制限時間："), c);
			c.gridx++;
			jpPanel.add(
				jspJBBSDefaultMinPostInterval = V2CSwingUtil.createIntSpinner(
					V2CBBS.getJBBSShitarabaBBS().getDefaultMinPostInterval(),
					0, 999), c);
			c.gridx++;
			// insets still refers to the insets object from the first createGridBagConstraints
			// call, whose fields are never reassigned.
			c.insets = insets;
			c.weightx = 1;
			jpPanel.add(new JLabel("（秒）"), c);

			jpJBBSPanel = jpPanel;
		}

		//----- その他 -----
		{
			JPanel jpPanel = new JPanel(new GridBagLayout());
			jpPanel.setBorder(new TitledBorder("その他"));

			GridBagConstraints c2 = V2CSwingUtil.createGridBagConstraints();
			c2.insets = gap;
			c2.fill = GridBagConstraints.HORIZONTAL;
			c2.weightx = 1;
			jcbTruncateLabel = V2CSwingUtil.addCheckBox(
				"ラベルを短縮（ツールバーの横幅短縮のため）",
				V2CWritePanel.bTruncateLabel,
				jpPanel, c2, true);
			jcbDontMaruLoginBeforePost = V2CSwingUtil.addCheckBox(
				"2ch●書き込み前に期限切れのセッションIDを再取得する",
				!V2C2chBBS.bDontMaruLoginBeforePost,
				jpPanel, c2, true);

			jpOtherPanel = jpPanel;
		}

		c = V2CSwingUtil.createGridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;

		// Each sub-panel gets its own row (gridy), and the horizontal fill with weightx 1 makes
		// all rows the same width.
		vNinjaSP = new V2CNinjaSP(true);
		add(vNinjaSP.getPanel(), c);
		c.gridy++;
		add(jpMemoPanel, c);
		c.gridy++;
		add(jpTabPanel, c);
		c.gridy++;
		add(vImportMessageFromFileSP, c);
		c.gridy++;
		add(jpJBBSPanel, c);
		c.gridy++;
		add(jpOtherPanel, c);
	}

	void postConfig() {
		int i;

		// タブ空白
		JRadioButton jrb[] = jrblTabColumnWidth;
		// If no button is selected, the loop ends without a match and the tab width is left
		// unchanged.
		for (i = 0; i < jrb.length; i++) {
			if (jrb[i].isSelected()) {
				V2CWriteMessagePanel.setTabWidth(
					V2CMiscUtil.parseInt(jrb[i].getText()));
				break;
			}
		}

		vNinjaSP.postConfig();
		// The adjacent label in the memo panel says the new count only takes effect after a
		// restart.
		V2CMemoItem.setMemoCount(V2CSwingUtil.getInt(jspMemoCount));

		vImportMessageFromFileSP.postConfig();

		V2CBBS.getJBBSShitarabaBBS()
			.setDefaultMinPostInterval(V2CSwingUtil.getInt(jspJBBSDefaultMinPostInterval));
		V2CWritePanel.setTruncateWriteToolBarLabel(jcbTruncateLabel.isSelected());
		V2C2chBBS.setDontMaruLoginBeforePost(!jcbDontMaruLoginBeforePost.isSelected());
		return;
	}
}
