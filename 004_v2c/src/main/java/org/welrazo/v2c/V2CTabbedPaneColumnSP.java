/*
 * Builds a two-tab dialog for adding or configuring a thread-view column. The first tab edits the
 * width settings: fit to the response area, weight and minimum width. The second tab holds a
 * V2CTabStyleSP built from the column's and the parent's tab geometry. checkFitWidth disables the
 * two numeric fields while fit-width is checked; it runs once during building and again on every
 * toggle. After showDialog, the caller reads the values through the getters.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;

import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

// カラム幅設定パネル
public class V2CTabbedPaneColumnSP implements ActionListener
{
	/**
	 * Verb appended to "カラム" in the dialog title.
	 */
	final String sAction;

	JTabbedPane jTabbedPane;
	JCheckBox jcbFitWidth;
	JFormattedTextField jftfWeight;
	JFormattedTextField jftfMinWidth;
	V2CTabStyleSP vTabStyleSP;

	public V2CTabbedPaneColumnSP(V2CSingleThreadViewPane sp,boolean bAdd)
	{
		// bAdd picks the verb and also selects the defaults used for a new column.
		this(sp,bAdd,bAdd ? "追加" : "設定");
	}

	public V2CTabbedPaneColumnSP(V2CSingleThreadViewPane sp,String sAction2)
	{
		// Uses the add defaults but a caller-supplied verb.
		this(sp,true,sAction2);
	}

	private V2CTabbedPaneColumnSP(V2CSingleThreadViewPane sp,boolean bAdd,String sAction2)
	{
		sAction = sAction2;

		// カラム幅要素設定パネルを作成
		GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();
		JPanel pnlColumnConf = new JPanel(new GridBagLayout());
		pnlColumnConf.setBorder(new CompoundBorder(
			new TitledBorder("カラム幅設定"),
			new EmptyBorder(10,10,10,10)
		));

		// レス表示枠に合わせるチェックボックスを置く
		gbc.gridwidth = 0;
		boolean bFitWidth = sp.bFitWidth;
		jcbFitWidth = V2CSwingUtil.addCheckBox(
			"幅をレス表示欄に合わせる",
			bFitWidth,
			pnlColumnConf,
			gbc,
			true
		);
		jcbFitWidth.addActionListener(this);

		gbc.gridwidth = 1;
		pnlColumnConf.add(new JLabel("ウェイト[≧0]："),gbc);
		gbc.gridx++;
		// Shows one to five fraction digits without grouping, so a weight of 1 reads "1.0".
		NumberFormat nfFloat = NumberFormat.getNumberInstance();
		nfFloat.setMinimumFractionDigits(1);
		nfFloat.setMaximumFractionDigits(5);
		nfFloat.setGroupingUsed(false);
		JFormattedTextField jftfWeight = new JFormattedTextField(nfFloat);
		this.jftfWeight = jftfWeight;
		// A new column starts at weight 1.0; otherwise the column's current weight is shown.
		jftfWeight.setValue(new Float(bAdd ? 1.0f : sp.fWeight));
		jftfWeight.setColumns(3);
		jftfWeight.setHorizontalAlignment(JTextField.RIGHT);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		pnlColumnConf.add(jftfWeight,gbc);
		gbc.fill = GridBagConstraints.NONE;

		gbc.gridx = 0;
		gbc.gridy++;
		NumberFormat nfInt = NumberFormat.getIntegerInstance();
		nfInt.setGroupingUsed(false);
		pnlColumnConf.add(new JLabel("最小幅[≧100]："),gbc);
		gbc.gridx++;
		JFormattedTextField jftfMinWidth = new JFormattedTextField(nfInt);
		this.jftfMinWidth = jftfMinWidth;
		// With fit-width on, the column's actual current width is shown. Otherwise 100 is used for
		// a new column, or the stored minimum for an existing one.
		jftfMinWidth.setValue(new Integer(
			bFitWidth ? sp.getWidth() : (bAdd ? 100 : sp.nMinWidth)));
		jftfMinWidth.setColumns(5);
		jftfMinWidth.setHorizontalAlignment(JTextField.RIGHT);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		pnlColumnConf.add(jftfMinWidth,gbc);
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridx++;
		pnlColumnConf.add(new JLabel(" px"),gbc);

		gbc.gridx = 0;
		gbc.gridy++;

		// カラム幅設定パネルの設定が終り
		// もう一つ、super gridbaglayoutにカラム幅設定パネルを入れる
		JPanel superColumnConf = new JPanel(new GridBagLayout());
		superColumnConf.add(pnlColumnConf,V2CSwingUtil.createGridBagConstraints());

		// チェックボックスに合わせてコンポーネントの有効/無効化
		checkFitWidth();

		// タブ設定パネルを作成
		JTabbedPane tabbedPane = new JTabbedPane();
		jTabbedPane = tabbedPane;
		tabbedPane.addTab("カラム幅",superColumnConf);

		// Receives both the column's own tab geometry and the parent pane's geometry.
		V2CTabStyleSP tabStyleSP = new V2CTabStyleSP(sp.vTabGeometry,sp.getParentPane().vTabGeometry);
		vTabStyleSP = tabStyleSP;
		tabbedPane.addTab("タブ",tabStyleSP.getPanel());
	}

	boolean showDialog()
	{
		return V2CSwingUtil.showOKCancelDialog(jTabbedPane,"カラム"+sAction);
	}

	void checkFitWidth()
	{
		boolean bFitWidth = getFitWidth();
		jftfWeight.setEnabled(!bFitWidth);
		jftfMinWidth.setEnabled(!bFitWidth);
	}

	// ActionListener
	public void actionPerformed(ActionEvent e)
	{
		checkFitWidth();
	}

	// getter

	V2CTabGeometry getTabGeometry()
	{
		return vTabStyleSP.getTabGeometry();
	}

	boolean getFitWidth()
	{
		return jcbFitWidth.isSelected();
	}

	float getWeight()
	{
		return V2CSwingUtil.getFloat(jftfWeight);
	}

	int getBaseWidth()
	{
		// Always 0; nothing from the panel feeds it.
		return 0;
	}

	int getMinWidth()
	{
		// Reads the integer from the minimum-width field through V2CSwingUtil.getInt.
		return V2CSwingUtil.getInt(jftfMinWidth);
	}
}
