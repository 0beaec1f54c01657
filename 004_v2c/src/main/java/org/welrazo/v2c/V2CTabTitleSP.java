/*
 * Builds the panel for editing the tab title of a board or a thread. The two public constructors
 * each pass exactly one non-null item to the private one, which reads that item's name and current
 * tab title. For threads that are not Twitter threads, an extra section is added for a numbering
 * format and a sequence number. Apply fills the title field from that format, and Reset restores
 * the original name. After showDialog returns, the caller reads the entered values through the
 * getters.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextField;

// 板またはスレのタブタイトル設定パネル
public class V2CTabTitleSP implements ActionListener
{
	JPanel jPanel;
	/**
	 * Board name or thread title shown in the first row; Reset copies it back into the title
	 * field.
	 */
	String sOriginalTitle;
	JTextField jtfTitle;
	JButton jbReset;
	/**
	 * Null unless the numbering section was built; the same holds for jtfFormat, jsSeqNum and
	 * jbApply.
	 */
	JCheckBox jcbUseFormat;
	JTextField jtfFormat;
	JSpinner jsSeqNum;
	JButton jbApply;

	public V2CTabTitleSP(V2CBoardItem item)
	{
		this(item,null);
	}

	public V2CTabTitleSP(V2CThreadItem thread)
	{
		this(null,thread);
	}

	private V2CTabTitleSP(V2CBoardItem item,V2CThreadItem thread)
	{
		// If both arguments were null, neither branch runs and the name and tab title stay null.
		boolean isBoard = (item != null);
		boolean isThread = (thread != null);
		String sName = null;
		String sTabTitle = null;
		if (isBoard) {
			sName = item.getName();
			sTabTitle = item.getTabTitle();
		} else if(isThread) {
			sName = thread.getTitle();
			sTabTitle = thread.getTabTitle();
		}

		JPanel pnl = new JPanel(new GridBagLayout());
		jPanel = pnl;
		GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();
		gbc.insets = new Insets(2,10,5,0);

		// 元の名前(板名/スレタイ)ラベルを表示
		sOriginalTitle = sName;
		gbc.anchor = GridBagConstraints.EAST;
		pnl.add(new JLabel(isBoard ? "板名： " : "スレタイ： "),gbc);
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridx++;
		// REMAINDER makes the name label take the rest of the first row.
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.insets = new Insets(0,5,0,3);
		pnl.add(new JLabel(sName),gbc);

		// タブタイトルテキストフィールドを配置
		gbc.gridwidth = 1;
		gbc.gridx = 0; gbc.gridy++;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets = new Insets(2,10,2,0);
		pnl.add(new JLabel("タブタイトル： "),gbc);
		gbc.gridx++;
		V2CTextField tfTitle = new V2CTextField(sTabTitle,30);
		jtfTitle = tfTitle;
		gbc.weightx = 2.0;
		gbc.insets = new Insets(0,0,0,3);
		// The field spans columns 1 and 2, so the reset button below is placed two columns further
		// on.
		gbc.gridwidth = 2;
		pnl.add(tfTitle,gbc);

		// タブタイトルリセットボタンを配置
		gbc.gridwidth = 1;
		gbc.weightx = 0.0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridx += 2;
		JButton btnReset = new JButton("リセット");
		jbReset = btnReset;
		btnReset.setFocusable(false);
		btnReset.addActionListener(this);
		gbc.insets = new Insets(0,0,0,10);
		pnl.add(btnReset,gbc);

		// スレの場合、通し番号書式を配置
		if (isThread && (!(thread.isTwitter())))
		{
			// セパレタを入れる
			gbc.gridy++; gbc.gridx = 0;
			gbc.insets = new Insets(10,20,5,20);
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			pnl.add(new JSeparator(),gbc);
			gbc.fill = GridBagConstraints.NONE;
			gbc.gridwidth = 1;

			gbc.gridy++;
			gbc.insets = new Insets(0,0,0,3);
			// A null packed value means no format is stored, so the defaults below are used and
			// the checkbox starts cleared.
			V2CPackedPropValue format = thread.getProperty().
				getPackedValue("Thread.TabTitleConf:");
			boolean bUseFormat = (format != null);
			int nSeqNum;
			String sFormat;
			if (bUseFormat) {
				nSeqNum = format.getInt('n');
				sFormat = format.getString('W');
			} else { // デフォルト値
				nSeqNum = 1;
				sFormat = "タイトル part%n";
			}

			// 通し番号チェックボックスを配置
			gbc.gridx = 1;
			jcbUseFormat = V2CSwingUtil.
				addCheckBox("通し番号を付ける",bUseFormat,pnl,gbc,false);

			// タブタイトル書式テキストフィールドを配置
			V2CTextField tfFormat = new V2CTextField(sFormat,15);
			jtfFormat = tfFormat;
			gbc.weightx = 1.0;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.insets = new Insets(0,3,0,10);
			pnl.add(tfFormat,gbc);
			gbc.weightx = 0.0;
			gbc.fill = GridBagConstraints.NONE;

			// 番号スピナを配置
			gbc.gridy++;
			gbc.gridx = 1;
			gbc.anchor = GridBagConstraints.EAST;
			gbc.insets = new Insets(0,0,0,3);
			pnl.add(new JLabel("番号： "),gbc);
			gbc.gridx++;
			// The number may be negative; the spinner is limited to plus or minus one billion.
			JSpinner spinner = V2CSwingUtil.createIntSpinner(nSeqNum,-1000000000,1000000000);
			jsSeqNum = spinner;
			gbc.anchor = GridBagConstraints.WEST;
			gbc.insets = new Insets(0,3,0,10);
			pnl.add(spinner,gbc);

			// 書式適用ボタンを配置
			gbc.gridx++;
			JButton btnApply = new JButton("適用");
			jbApply = btnApply;
			btnApply.setFocusable(false);
			btnApply.addActionListener(this);
			gbc.insets = new Insets(0,0,0,10);
			gbc.fill = GridBagConstraints.HORIZONTAL;
			pnl.add(btnApply,gbc);
			gbc.fill = GridBagConstraints.NONE;

			// 備考（%nと%%の説明）
			gbc.gridy++;
			gbc.gridx = 1;
			// The note spans the same two columns as the format row above it.
			gbc.gridwidth = 2;
			gbc.anchor = GridBagConstraints.CENTER;
			pnl.add(new JLabel("（%nは番号に、%%は%に置換されます）"),gbc);
		}
	}

	/**
	 * Returns whatever V2CSwingUtil.showOKCancelDialog reports for the dialog holding this panel.
	 */
	boolean showDialog()
	{
		return V2CSwingUtil.showOKCancelDialog(jPanel,"タブタイトル設定");
	}

	// リセットボタン、適用ボタンを押した時の処理
	public void actionPerformed(ActionEvent e)
	{
		Object o = e.getSource();
		// Reset also clears the numbering checkbox when that checkbox exists, so the restored name
		// is not marked as generated from the format.
		if (o == jbReset) {
			jtfTitle.setText(sOriginalTitle);
			JCheckBox jcb = jcbUseFormat;
			if (jcb != null) jcb.setSelected(false);
		} else if (o == jbApply) {
			// Per the note label, %n becomes the spinner value and %% becomes %. For example, the
			// default format with number 3 gives "タイトル part3".
			jtfTitle.setText(V2CThreadItem.replaceTabTitleString(jtfFormat.getText(),getSeqNum()));
			jcbUseFormat.setSelected(true); // チェックを自動的に付ける
		}
	}

	String getTabText()
	{
		return jtfTitle.getText();
	}

	boolean getUseFormat()
	{
		JCheckBox jcb = jcbUseFormat;
		// Returns false for boards and Twitter threads, which have no checkbox.
		return (jcb != null) ? jcb.isSelected() : false;
	}

	String getFormatText()
	{
		// Valid only when the numbering section exists, as jtfFormat is null otherwise; the same
		// holds for getSeqNum.
		return jtfFormat.getText();
	}

	int getSeqNum()
	{
		return V2CSwingUtil.getInt(jsSeqNum);
	}
}
