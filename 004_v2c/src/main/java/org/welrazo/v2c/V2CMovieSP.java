/*
 * Builds the Swing panel for the movie settings dialog and reads the user's choices back from it.
 * The constructor lays out a YouTube group of mutually exclusive quality radio buttons,
 * preselected from the fmt code it is given. It adds a Nico Nico group of four integer fields
 * seeded from V2CNVPanel's current small-view offsets, and stacks both groups under a red notice
 * in jPanel. showDialog shows that panel in an OK/Cancel dialog. getFMT and getSmallOffsets read
 * the widgets at the moment they are called, so callers use them after the dialog closes.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.NumberFormat;

import javax.swing.ButtonGroup;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

public class V2CMovieSP
{
	JPanel jPanel;
	JRadioButton jrbNormal, jrbFMT18, jrbFMT35, jrbFMT22, jrbFMT37;
	JFormattedTextField jftfSmallXOffset, jftfSmallYOffset;
	JFormattedTextField jftfSmallWOffset, jftfSmallHOffset;
	public V2CMovieSP(int fmt)
	{
		JPanel jp;
		jPanel=jp=new JPanel(new GridBagLayout());
		GridBagConstraints gbc=V2CSwingUtil.createGridBagConstraints();
		////////////////////////////////////////////////////////////////////////////////////////////////////
		// YouTube ////
		JPanel jpYT=new JPanel(new GridBagLayout());
		jpYT.setBorder(new TitledBorder("Youtube"));
		{
			ButtonGroup bg=new ButtonGroup();
			// gbc is shared with createRadioButton, which advances gridy after each add, so every
			// button gets its own row and the separator below lands after the last button.
			gbc.insets=new Insets(0,10,0,10);
			gbc.weightx=1.0;
			jrbNormal=createRadioButton("URLを変更せずに再生", bg, jpYT, gbc);
			jrbFMT18=createRadioButton("高画質オプション（fmt=18）を追加", bg, jpYT, gbc);
			jrbFMT35=createRadioButton("高画質オプション（fmt=35）を追加", bg, jpYT, gbc);
			jrbFMT22=createRadioButton("HD[720p]画質オプション（fmt=22）を追加", bg, jpYT, gbc);
			jrbFMT37=createRadioButton("HD[1080p]画質オプション（fmt=37）を追加", bg, jpYT, gbc);
			// Maps any fmt code onto one button: below 18 selects the unchanged URL, 37 and 22 and
			// 35 select themselves, 18 to 21 select fmt=18, and any other value selects fmt=37.
			// For example, 20 selects fmt=18 and 40 selects fmt=37; the 0 that getFMT returns for
			// the plain option maps back to the plain button.
			if(fmt<18){jrbNormal.setSelected(true);}
			else if(fmt==37){jrbFMT37.setSelected(true);}
			else if(fmt==22){jrbFMT22.setSelected(true);}
			else if(fmt<22){jrbFMT18.setSelected(true);}
			else if(fmt==35){jrbFMT35.setSelected(true);}
			else {jrbFMT37.setSelected(true);}
		}
		// weightx is still 1.0 from the button rows, and HORIZONTAL fill lets the separator
		// stretch across the group; fill is reset to NONE straight after so the labels keep their
		// natural width.
		gbc.insets=new Insets(5,20,5,20);
		gbc.fill=GridBagConstraints.HORIZONTAL;
			jpYT.add(new JSeparator(), gbc);
		gbc.fill=GridBagConstraints.NONE;
		gbc.gridy++;
		gbc.insets=new Insets(0,10,2,10);
		{
			JLabel jlbl=new JLabel("URLに開始時刻が指定されている場合は");
			jpYT.add(jlbl, gbc);
			gbc.gridy++;
			jlbl=new JLabel("[高|HD]画質オプションを追加しません。");
			jpYT.add(jlbl, gbc);
		}
		////////////////////////////////////////////////////////////////////////////////////////////////////
		// Nico Nico ////
		JPanel jpNico=new JPanel(new GridBagLayout());
		jpNico.setBorder(new TitledBorder("ニコニコ動画"));
		// The Nico group gets its own constraints, so its rows and columns start fresh instead of
		// continuing from the YouTube group's gridy.
		GridBagConstraints gbcNico=V2CSwingUtil.createGridBagConstraints();
		{
			NumberFormat f=NumberFormat.getIntegerInstance();
			// With grouping off, a value such as 1200 shows and parses as "1200" rather than
			// "1,200".
			f.setGroupingUsed(false);
			// REMAINDER makes the title span every column that the offset pairs below will use.
			gbcNico.gridwidth=GridBagConstraints.REMAINDER;
			gbcNico.insets=new Insets(0,10,5,10);
			JLabel jlblTitle=new JLabel("縮小表示時のオフセット");
			jpNico.add(jlblTitle, gbcNico);
			gbcNico.gridwidth=1;
			gbcNico.gridy++;
			// A true flag leaves gridx after the trio so the next call continues the same row, and
			// false wraps to a new row, so X and Y share one row and width and height share the
			// next.
			jftfSmallXOffset=createFormattedTextField("X方向：", V2CNVPanel.nSmallXOffset, f, jpNico, gbcNico, true);
			jftfSmallYOffset=createFormattedTextField("Y方向：", V2CNVPanel.nSmallYOffset, f, jpNico, gbcNico, false);
			jftfSmallWOffset=createFormattedTextField("幅：", V2CNVPanel.nSmallWOffset, f, jpNico, gbcNico, true);
			jftfSmallHOffset=createFormattedTextField("高さ：", V2CNVPanel.nSmallHOffset, f, jpNico, gbcNico, false);
		}
		////////////////////////////////////////////////////////////////////////////////////////////////////
		// Main panel ////
		gbc=V2CSwingUtil.createGridBagConstraints();
		gbc.anchor=GridBagConstraints.CENTER;
		JLabel jlblJDIC1=new JLabel("JDICによる動画ポップアップは");
		jlblJDIC1.setForeground(Color.RED);
		JLabel jlblJDIC2=new JLabel("現在サポートされていません。");
		jlblJDIC2.setForeground(Color.RED);
		jp.add(jlblJDIC1, gbc);
		++gbc.gridy;
		jp.add(jlblJDIC2, gbc);
		++gbc.gridy;
		gbc.fill=GridBagConstraints.HORIZONTAL;
		jp.add(jpYT, gbc);
		++gbc.gridy;
		jp.add(jpNico, gbc);
	}
	/**
	 * Adds the button to both the group and the panel, then advances gridy so the next caller's
	 * component goes on the following row.
	 */
	private static JRadioButton createRadioButton(String l, ButtonGroup bg, JPanel jp, GridBagConstraints gbc)
	{
		JRadioButton jrb=new JRadioButton(l);
		bg.add(jrb);
		jrb.setFocusable(false);
		jp.add(jrb, gbc);
		++gbc.gridy;
		return jrb;
	}
	/**
	 * Places the label, field and "px" in three consecutive columns starting at gbc.gridx. For
	 * example, from gridx 0 a left pair uses columns 0, 1 and 2 and leaves gridx at 3; the right
	 * pair then uses columns 3, 4 and 5, resets gridx to 0 and moves to the next row.
	 */
	private static JFormattedTextField createFormattedTextField(String label, int val, NumberFormat f, JPanel jp, GridBagConstraints gbc, boolean bLeft)
	{
		// Only the left pair gets a 10px left margin; the right pair's label sits directly after
		// the left pair's "px".
		gbc.insets=new Insets(0,bLeft?10:0,0,5);
		jp.add(new JLabel(label), gbc);
		++gbc.gridx;
		JFormattedTextField jftf=new JFormattedTextField(f);
		jftf.setHorizontalAlignment(SwingConstants.RIGHT);
		jftf.setValue(new Integer(val));
		jftf.setColumns(4);
		// Only the text field has weight and horizontal fill, so extra width goes to the fields;
		// both are cleared again before the "px" label.
		gbc.weightx=1.0;
		gbc.insets=new Insets(0,0,0,0);
		gbc.fill=GridBagConstraints.HORIZONTAL;
		jp.add(jftf, gbc);
		gbc.fill=GridBagConstraints.NONE;
		gbc.weightx=0.0;
		++gbc.gridx;
		gbc.insets=new Insets(0,2,0,10);
		jp.add(new JLabel("px"), gbc);
		if(bLeft){++gbc.gridx;}
		else{gbc.gridx=0;++gbc.gridy;}
		return jftf;
	}
	JPanel getPanel(){return jPanel;}
	/**
	 * True only when OK is chosen; Cancel or closing the dialog returns false.
	 */
	boolean showDialog()
	{
		return JOptionPane.showConfirmDialog(V2CMain.v2cMain, jPanel, "動画の設定", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)==JOptionPane.OK_OPTION;
	}
	/**
	 * Returns 0 when the plain option is selected, and the constructor maps 0 back to that option.
	 */
	int getFMT()
	{
		if(jrbFMT37.isSelected()){return 37;}
		else if(jrbFMT22.isSelected()){return 22;}
		else if(jrbFMT35.isSelected()){return 35;}
		else if(jrbFMT18.isSelected()){return 18;}
		else return 0;
	}
	/**
	 * Returns four values in the order X, Y, width, height, matching the order the fields were
	 * built in.
	 */
	int[] getSmallOffsets()
	{
		return new int[]{
			V2CSwingUtil.getInt(jftfSmallXOffset), V2CSwingUtil.getInt(jftfSmallYOffset),
			V2CSwingUtil.getInt(jftfSmallWOffset), V2CSwingUtil.getInt(jftfSmallHOffset)
		};
	}
}
