/*
 * Lays out a panel of miscellaneous thread-list options: five checkboxes seeded from static
 * settings on other classes, a numeric field, and a text field of host names separated by spaces.
 * Each control's starting state is read once, in the constructor. The getters only read the
 * controls back and leave any write to their callers. One GridBagConstraints object is reused and
 * changed as rows are added, so the insets, gridwidth and weightx set for one row carry over to
 * the rows after it.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.NumberFormat;

import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class V2CThreadListMiscSP
extends		JPanel
{
	JCheckBox	jcbThreadHideTransparent;
	JCheckBox	jcbApplyNIBGToAllColumn;
	JCheckBox	jcbDefShowDatOchi;
	JCheckBox	jcbExpandDelPMItems;
	JCheckBox	jcbOpenRoundThread;

	JFormattedTextField	jftfNumOpenThreadWithNewRes;

	JTextField	jtfSkipHosts;

	public V2CThreadListMiscSP()
	{
		super(new GridBagLayout());
		GridBagConstraints gbc =
				V2CSwingUtil.createGridBagConstraints();

		// These insets go with the shared constraints passed to each addCheckBox call below, until
		// they are changed after the checkboxes.
		gbc.insets = new Insets(0,10,0,6);

		jcbThreadHideTransparent =
				V2CSwingUtil.addCheckBox(
						"\u900f\u660e\u975e\u8868\u793a",
						V2CBoardList.bThreadHideTransparent,
						this,
						gbc,
						true);

		jcbApplyNIBGToAllColumn =
				V2CSwingUtil.addCheckBox(
						"\u65b0\u7740\u80cc\u666f\u8272\u3092\u5168\u3066\u306e"
						+ "\u30ab\u30e9\u30e0\u306b\u9069\u7528",
						V2CListTable.bApplyNIBGToAllColumn,
						this,
						gbc,
						true);

		jcbDefShowDatOchi =
				V2CSwingUtil.addCheckBox(
						"\u30c7\u30d5\u30a9\u30eb\u30c8\u3067dat\u843d\u3061"
						+ "\u30b9\u30ec\u3092\u8868\u793a",
						V2CThreadList.bDefShowDatOchi,
						this,
						gbc,
						true);

		jcbExpandDelPMItems =
				V2CSwingUtil.addCheckBox(
						"\u524a\u9664\u7cfb\u306e"
						+ "\u30dd\u30c3\u30d7\u30a2\u30c3\u30d7\u30e1\u30cb"
						+ "\u30e5\u30fc\u9805\u76ee\u3092\u5c55\u958b",
						V2CThreadList.bExpandDelPMItems,
						this,
						gbc,
						true);

		jcbOpenRoundThread =
				V2CSwingUtil.addCheckBox(
						"\u5de1\u56de\u4e2d\u306b\u5bfe\u8c61\u306e"
						+ "\u30b9\u30ec\u30c3\u30c9\u3092\u8868\u793a",
						V2CThreadList.getOpenRoundThread(),
						this,
						gbc,
						true);

		gbc.fill = GridBagConstraints.NONE;

		// The label and the field share one row: the label takes one column and the field goes in
		// the next one through gridx++.
		gbc.gridwidth = 1;
		add(new JLabel(" \u300c\u65b0\u7740\u30ec\u30b9\u6570\u306e\u591a\u3044\u30b9\u30ec"
		 + "\u3092\u958b\u304f\u300d\u6700\u5927\u6570\uff08\u2266100\uff09\uff1a "),
		    gbc);

		gbc.gridx++;
		// Integer-only format with grouping turned off, so a value such as 1000 is shown and
		// parsed without a separator.
		NumberFormat nf = NumberFormat.getIntegerInstance();
		nf.setGroupingUsed(false);
		JFormattedTextField jftfNumOpenThreadWithNewRes =
				new JFormattedTextField(nf);
		this.jftfNumOpenThreadWithNewRes =
				jftfNumOpenThreadWithNewRes;
		jftfNumOpenThreadWithNewRes.
				setHorizontalAlignment(
						JFormattedTextField.RIGHT);

		// A positive stored maximum is capped at 100, so 250 shows as 100 and 40 stays 40; zero or
		// a negative value shows the default of 10.
		int m = V2CThreadList.nMaxOpenAllThreads;
		jftfNumOpenThreadWithNewRes.setValue(
				new Integer( m > 0 ? Math.min(m,100) : 10 ));
		jftfNumOpenThreadWithNewRes.setColumns(6);

		// Gives the field's column the extra width, and this weight stays set for the later rows
		// as well.
		gbc.weightx = 1;

		add(jftfNumOpenThreadWithNewRes, gbc);

		// Goes back to column 0 on a new row; REMAINDER below makes the label and the host field
		// span the whole width.
		gbc.gridx = 0;
		gbc.gridy++;

		gbc.insets = new Insets(20,10,0,6);

		gbc.gridwidth = GridBagConstraints.REMAINDER;

		add(new JLabel("\u66f4\u65b0\u30c1\u30a7\u30c3\u30af\u30fb"
		+ "\u5de1\u56de\u3067\u7121\u8996\u3059\u308b"
		+ "\u30db\u30b9\u30c8\uff08\u30b9\u30da\u30fc\u30b9\u533a\u5207\u308a"
		+ "\uff09\uff1a"), gbc);

		gbc.gridy++;

		JTextField jtfSkipHosts = new V2CTextField(25);
		this.jtfSkipHosts = jtfSkipHosts;

		// The stored hosts are joined with single spaces and the trailing space is cut off, so
		// {"a","b"} becomes "a b"; a null or empty array leaves the field blank.
		String[] s = V2CThreadList.slSkipHosts;
		if ( s != null && s.length > 0 )
		{
			StringBuffer sb = new StringBuffer();
			for ( int i = 0; i < s.length; i++ )
			{
				sb.append(s[i]);
				sb.append(' ');
			}
			jtfSkipHosts.setText(sb.substring(
				0, sb.length() - 1));
		}

		gbc.insets = new Insets(0,30,0,30);
		add(jtfSkipHosts,gbc);
	}

	boolean getThreadHideTransparent()
	{
		return jcbThreadHideTransparent.isSelected();
	}

	boolean getApplyNIBGToAllColumn()
	{
		return jcbApplyNIBGToAllColumn.isSelected();
	}

	boolean getDefShowDatOchi()
	{
		return jcbDefShowDatOchi.isSelected();
	}

	boolean getExpandDelPMItems()
	{
		return jcbExpandDelPMItems.isSelected();
	}

	boolean getOpenRoundThread()
	{
		return jcbOpenRoundThread.isSelected();
	}

	/**
	 * Parsing, and any fallback for a blank or bad entry, is left to V2CSwingUtil.getInt; this
	 * method adds no cap of 100 of its own.
	 */
	int getNumOpenThreadWithNewRes()
	{
        	return V2CSwingUtil.getInt( jftfNumOpenThreadWithNewRes );
	}

	String[] getSkipHosts()
	{
		// After trimming, the text is split on runs of whitespace or commas, so " a, b  c " gives
		// {"a","b","c"}; a blank field returns null rather than an empty array, matching the null
		// case the constructor accepts.
		String str = jtfSkipHosts.getText().trim();
		return ( str.length() == 0 ) ? null : str.split("[\\s,]+");
	}
}
