/*
 * Builds a small settings panel for the size of a saved graph image: a checkbox and integer width
 * and height fields, laid out on a grid. The constructor loads the last saved settings through
 * restoreInitialValues. Callers read the chosen values back, clamped, through useCustomeSize,
 * getGraphWidth and getGraphHeight. saveCondition writes them to the same user property as a
 * comma-separated string such as "T,W800,H600".
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.NumberFormat;

import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;

public class V2CGraphSavePanel extends JPanel {
	/**
	 * Key under which saveCondition stores the settings string and restoreInitialValues reads it
	 * back.
	 */
	private static final String sGraphSaveCondKey = "ThreadGraph.SaveCond";
	
	JCheckBox jcbCustomSize;
	JFormattedTextField jftfWidth;
	JFormattedTextField jftfHeight;
	
	public V2CGraphSavePanel() {
		super(new GridBagLayout());
		
		NumberFormat nf = NumberFormat.getIntegerInstance();
		// Turns off grouping so a width such as 1200 appears as plain digits.
		nf.setGroupingUsed(false);
		
		GridBagConstraints c = new GridBagConstraints();
		
		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(1,2,1,2);
		
		jcbCustomSize = new JCheckBox("サイズを指定する");
		jcbCustomSize.setFocusable(false);
		// REMAINDER makes the checkbox fill its whole row, and the width is reset to 1 afterwards
		// so later cells take one column each.
		c.gridwidth = GridBagConstraints.REMAINDER;
		add(jcbCustomSize,c);
		c.gridwidth = 1;
		c.gridy++;
		
		jftfWidth = createField("   幅：",nf,c);
		jftfHeight = createField("   高さ：",nf,c);
		c.gridwidth = GridBagConstraints.REMAINDER;
		add(new javax.swing.JLabel("（幅≧200、高さ≧150）"),c);
		c.gridwidth = 1;
		c.gridy++;
		
		restoreInitialValues();
	}
	
	/**
	 * Puts the label in the current column and the field in the next, then resets gridx to 0 and
	 * moves to the next row, so each call fills one row and leaves c ready for the next.
	 */
	private JFormattedTextField createField(String text,NumberFormat nf,GridBagConstraints c) {
		add(new javax.swing.JLabel(text),c);
		c.gridx++;
		
		JFormattedTextField jftf = new JFormattedTextField(nf);
		jftf.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
		jftf.setColumns(5);
		add(jftf,c);
		
		c.gridx = 0;
		c.gridy++;
		return jftf;
	}
	
	void restoreInitialValues() {
		// These defaults stay in effect when the property is missing or empty, or when an item
		// fails to parse.
		boolean bCustom = false;
		int iWidth = 800;
		int iHeight = 600;
		
		String cond = V2CMain.getUserProperty().get(sGraphSaveCondKey);
		if(cond!=null && cond.length()>0) {
			String[] sa = V2CMiscUtil.split(cond);
			String sItem;
			for(int i=0, sz=sa.length; i<sz; i++) {
				sItem = sa[i];
				if(sItem==null || sItem.length()==0) continue;
				
				char cTop = sItem.charAt(0);
				if(cTop=='T') {
					bCustom = true;
				} else if(cTop=='W') {
					if(sItem.length()>1) try {
						iWidth = Integer.parseInt(sItem.substring(1));
					} catch(NumberFormatException ex) {}
				} else if(cTop=='H') {
					if(sItem.length()>1) try {
						iHeight = Integer.parseInt(sItem.substring(1));
					} catch(NumberFormatException ex) {}
				} else {
					// Items are keyed by their first letter, and an unknown letter stops parsing;
					// for example "T,W1024,X1,H700" gives a checked box, width 1024 and height
					// 600.
					break;
				}
			}
		}
		
		jcbCustomSize.setSelected(bCustom);
		jftfWidth.setValue(new Integer(iWidth));
		jftfHeight.setValue(new Integer(iHeight));
	}
	
	boolean useCustomeSize() {
		return jcbCustomSize.isSelected();
	}
	
	int getGraphWidth() {
		// Limits the width to 200..10000, so 150 becomes 200 and 20000 becomes 10000.
		int iWidth = V2CSwingUtil.getInt(jftfWidth);
		iWidth = Math.max(iWidth,200);
		iWidth = Math.min(iWidth,10000);
		return iWidth;
	}
	
	int getGraphHeight() {
		int iHeight = V2CSwingUtil.getInt(jftfHeight);
		iHeight = Math.max(iHeight,150);
		iHeight = Math.min(iHeight,10000);
		return iHeight;
	}
	
	void saveCondition() {
		StringBuffer sb = new StringBuffer();
		// "T," is written only when the box is checked, and its absence means unchecked on reload;
		// width and height are always written after clamping.
		if(jcbCustomSize.isSelected()) sb.append("T,");
		sb.append('W').append(getGraphWidth());
		sb.append(",H").append(getGraphHeight());
		V2CMain.getUserProperty().put(sGraphSaveCondKey,sb.toString());
	}
	
}
