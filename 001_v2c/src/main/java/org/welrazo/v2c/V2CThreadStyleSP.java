/*
 * Shows the reply display style settings in a tabbed OK/Cancel dialog, with fewer tabs when used
 * for Twitter. On OK, showDialog saves the direct style page, the title-keyword styles, the
 * rectangle background and the Direct3D switch. On Cancel, it ends the title-keyword configuration
 * with false. The selected tab is remembered separately for the two modes.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/** レス表示スタイルの設定パネル */
public class V2CThreadStyleSP extends JPanel {
	public V2CThreadStyleSP(V2CThreadItem threadItem, V2CThreadStyle.StyleEntry[] lStyleEntry, boolean bTwitter){
		super(new GridBagLayout());
		this.bTwitter = bTwitter;

		GridBagConstraints c = V2CSwingUtil.createGridBagConstraints();
		c.insets = new Insets(1, 1, 1, 1);

		JTabbedPane jTabbedPane = new JTabbedPane();
		jTabbedPane.setFocusable(false);
		this.jTabbedPane = jTabbedPane;

		vThreadStyleDirectSP = new V2CThreadStyleDirectSP(threadItem, lStyleEntry, bTwitter);
		jTabbedPane.addTab("直接指定", vThreadStyleDirectSP);
		
		// The title-keyword and Rectangle tabs exist only outside Twitter mode. Otherwise their
		// fields stay null, and applyChanges and cancelConfig check bTwitter before using them.
		if(!bTwitter){
			vKeywordPanel= new V2CKeywordPanel(V2CStyleByTitleSet.getStyleByTitleSet(true), null, false);
			jTabbedPane.addTab("スレタイ指定", vKeywordPanel);
			
			vRectangleResBGSP = new V2CRectangleResBGSP();
			jTabbedPane.addTab("Rectangle", vRectangleResBGSP);
		}
		else{
			vKeywordPanel = null;
			vRectangleResBGSP = null;
		}
		
		// The Direct3D tab is added only when V2CApp.mayDisableD3D allows it. Otherwise
		// jcbDisableD3D stays null, which applyChanges tests.
		if(V2CApp.mayDisableD3D()){
			JPanel extraPanel = new JPanel(new GridBagLayout());
			GridBagConstraints c1 = V2CSwingUtil.createGridBagConstraints();
			
			JCheckBox jcbDisableD3D = new JCheckBox("Direct3Dを使用しない（再起動後に有効）", V2CApp.isD3DDisabled());
			jcbDisableD3D.setFocusable(false);
			this.jcbDisableD3D = jcbDisableD3D;
			c1.insets = new Insets(0, 20, 0, 20);
			c1.weightx = 1.0;
			c1.fill = GridBagConstraints.HORIZONTAL;
			extraPanel.add(jcbDisableD3D, c1);

			c1.gridy++;
			c1.insets = new Insets(5, 20, 0, 20);
			extraPanel.add(new JLabel("JRE6u10以降で画像を多用したレス表示スタイルの表示が"), c1);
			
			c1.gridy++;
			c1.insets = new Insets(2, 20, 5, 20);
			extraPanel.add(new JLabel("極端に遅くなる場合にこの設定をチェックしてください。"), c1);

			jTabbedPane.addTab("Windows用特殊設定", extraPanel);
		}

		// Each mode keeps its own index because the two modes build different numbers of tabs.
		jTabbedPane.setSelectedIndex(bTwitter ? nTWLastSelectedIndex : nLastSelectedIndex);
		
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;

		add(jTabbedPane, c);
	}
	
	boolean showDialog(){
		if(!V2CSwingUtil.showOKCancelDialog(this, (bTwitter ? "Tweet" : "レス") + "表示スタイル設定")){
			cancelConfig();
			return false;
		}
		applyChanges();
		
		return true;
	}

	/**
	 * Saves each page in the order shown, then stores the selected tab index for the current mode.
	 */
	void applyChanges(){
		boolean bTwitter = this.bTwitter;

		vThreadStyleDirectSP.saveChange();
		if(!bTwitter){
			V2CStyleByTitleSet.finishConfig(true);
			V2CRectBG.settingChanged(vRectangleResBGSP);
		}

		if(jcbDisableD3D != null){
			V2CApp.setD3DDisabled(jcbDisableD3D.isSelected());
		}

		int nSelectedIndex = jTabbedPane.getSelectedIndex();
		if(bTwitter){
			nTWLastSelectedIndex = nSelectedIndex;
		}
		else{
			nLastSelectedIndex = nSelectedIndex;
		}
	}

	/**
	 * Ends the title-keyword configuration with false; Twitter mode never opened it.
	 */
	void cancelConfig(){
		if(!bTwitter){
			V2CStyleByTitleSet.finishConfig(false);
		}
	}
	
	final boolean bTwitter;
	JTabbedPane jTabbedPane;
	final V2CThreadStyleDirectSP vThreadStyleDirectSP;
	final V2CKeywordPanel vKeywordPanel;
	final V2CRectangleResBGSP vRectangleResBGSP;
	/**
	 * Static, so the last selected tab carries over between dialogs.
	 */
	private static int nLastSelectedIndex;
	private static int nTWLastSelectedIndex;
	JCheckBox jcbDisableD3D;
}
