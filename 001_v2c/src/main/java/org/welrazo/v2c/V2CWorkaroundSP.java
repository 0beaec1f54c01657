/*
 * Builds a panel of troubleshooting toggles, each set from its current value when constructed and
 * grouped into titled sub-panels stacked one per row. setWorkaround creates a panel and calls
 * showDialog. showDialog shows the panel in an OK/Cancel dialog and, only on OK, calls
 * applyChanges to write each checkbox back to the class that owns the setting. The DirectDraw
 * group is added only when V2CApp.isWinType() is true, so its checkbox may stay null.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.NumberFormat;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class V2CWorkaroundSP extends JPanel
{
	static void setWorkaround()
	{
		V2CWorkaroundSP p = new V2CWorkaroundSP();
		
		p.showDialog();
	}
	
	JCheckBox jcbSkipJPFontCheck;
	JCheckBox jcbIgnoreWritePanelFont;
	/**
	 * Snapshot of V2CWritePanel.bIgnoreWritePanelFont taken in the constructor. applyChanges
	 * compares the checkbox against it, so the config is saved and thread panels are notified only
	 * when the value actually changed.
	 */
	boolean bIgnoreWritePanelFont;
	/**
	 * Stays null unless the panel was built on a Windows-type platform; applyChanges checks for
	 * null before using it.
	 */
	JCheckBox jcbNoDDraw;
	JCheckBox jcbUseJST;
	JCheckBox jcbNotDrawDirect;
	JCheckBox jcbOfflaw2;
	
	public V2CWorkaroundSP()
	{
		super(new GridBagLayout());
		
		GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();
		
		Insets iCB = new Insets(0, 10, 3, 10);
		Insets iLB = new Insets(0, 20, 0, 10);
		
		NumberFormat nf = NumberFormat.getIntegerInstance();
		nf.setGroupingUsed(false);
		
		gbc.insets = iCB;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		
		JPanel jp = new JPanel(new GridBagLayout());
		jp.setBorder(new TitledBorder("フォント設定"));
		
		jcbSkipJPFontCheck = V2CSwingUtil.addCheckBox(
				"日本語フォントのチェックをスキップ",
				V2CBaseFont.getSkipJPFontCheck(), jp, gbc, true);
		
		gbc.insets = iLB;
		jp.add(new JLabel("フォント設定ダイアログを開く前の日本語フォントの"), gbc);
		gbc.gridy++;
		jp.add(new JLabel("チェックが正常に終了しない場合にオンにしてください。"), gbc);
		gbc.gridy++;
		
		// 書き込み欄フォントを強制適用
		gbc.insets = new Insets(5, 10, 3, 10);
		bIgnoreWritePanelFont = V2CWritePanel.bIgnoreWritePanelFont;
		
		jcbIgnoreWritePanelFont = V2CSwingUtil.addCheckBox(
				"書き込み欄でレス表示フォントを無視", bIgnoreWritePanelFont,
				jp, gbc, true);
		
		gbc.insets = iLB;
		jp.add(new JLabel("レス表示フォント設定によって書き込み欄で文字化けが起きる場合"), gbc);
		gbc.gridy++;
		jp.add(new JLabel("この設定で改善することがあります。"), gbc);
		
		
		GridBagConstraints gbc1 = V2CSwingUtil.createGridBagConstraints();
		
		gbc1.fill = GridBagConstraints.HORIZONTAL;
		gbc1.weightx = 1.0;
		gbc1.weighty = 1.0;
		
		// Each group panel goes in its own row of this panel. gbc1.gridy is incremented after
		// every add so the next group lands below, and weighty lets the rows share extra vertical
		// space.
		add(jp, gbc1);
		gbc1.gridy++;
		
		if(V2CApp.isWinType()){
			
			gbc = V2CSwingUtil.createGridBagConstraints();
			
			gbc.insets = iCB;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = 1.0;
			
			JPanel jp1 = new JPanel(new GridBagLayout());
			jp1.setBorder(new TitledBorder("DirectDraw & Direct3D"));
			
			String s = V2CApp.sNoDDraw;
			// A non-null V2CApp.sNoDDraw greys out the checkbox below. Because applyChanges skips
			// a disabled checkbox, the stored setting is then left untouched.
			boolean bDisabled = (s != null);
			boolean bNoDDraw = V2CApp.isDDrawDisabled();
			
			jcbNoDDraw = V2CSwingUtil.addCheckBox(
					"DirectDraw及びDirect3Dを使用しない（再起動後に有効）",
					bNoDDraw, jp1, gbc, true);
			
			if(bDisabled)
				jcbNoDDraw.setEnabled(false);
			
			gbc.insets = iLB;
			jp1.add(new JLabel("Windowsで表示に問題がある場合、"), gbc);
			gbc.gridy++;
			jp1.add(new JLabel("この設定をオンにすると問題が改善することがあります。"), gbc);
			
			
			add(jp1, gbc1);
			gbc1.gridy++;
			
		}
		
		gbc = V2CSwingUtil.createGridBagConstraints();
		
		gbc.insets = iCB;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		
		JPanel jp1 = new JPanel(new GridBagLayout());
		jp1.setBorder(new TitledBorder("TimeZone"));
		
		jcbUseJST = V2CSwingUtil.addCheckBox(
				"TimeZone設定をJSTに固定する（再起動後に有効）",
				V2CApp.getUseJST(), jp1, gbc, true);
		
		gbc.insets = iLB;
		jp1.add(new JLabel("PCのTimeZone設定がJREに反映されないために"), gbc);
		gbc.gridy++;
		jp1.add(new JLabel("時刻表示がずれる時にこの設定をオンにしてください。"), gbc);
		
		
		add(jp1, gbc1);
		gbc1.gridy++;
		
		
		gbc = V2CSwingUtil.createGridBagConstraints();
		
		gbc.insets = iCB;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		
		JPanel jp2 = new JPanel(new GridBagLayout());
		jp2.setBorder(new TitledBorder("レス表示"));
		
		jcbNotDrawDirect = V2CSwingUtil.addCheckBox(
				"描画に内部バッファを使用", ! V2CAbstractThreadPanel.bDrawDirect, jp2, gbc, true);
		
		gbc.insets = iLB;
		jp2.add(new JLabel("レス表示欄が正常に描画されない時に"), gbc);
		gbc.gridy++;
		jp2.add(new JLabel("この設定をオンにすると改善する場合があります。"), gbc);
		
		
		add(jp2, gbc1);
		gbc1.gridy++;
		
		
		gbc = V2CSwingUtil.createGridBagConstraints();
		
		gbc.insets = iCB;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		
		JPanel jp4 = new JPanel(new GridBagLayout());
		jp4.setBorder(new TitledBorder("2ch過去ログ取得"));
		
		jcbOfflaw2 = V2CSwingUtil.addCheckBox(
				"2chからの過去ログ取得にofflaw2.soを使用しない", V2C2chBBS.bNoOfflaw2, jp4, gbc, true);
		
		add(jp4, gbc1);
		gbc1.gridy++;
		
		
		
	}
	
	void showDialog()
	{
		// Returning early on cancel leaves every setting as it was; nothing is written until OK is
		// pressed.
		if(! V2CSwingUtil.showOKCancelDialog(this, "問題回避用特殊設定"))
			return;
		
		applyChanges();
	}
	
	void applyChanges()
	{
		V2CBaseFont.setSkipJPFontCheck(jcbSkipJPFontCheck.isSelected());
		
		JCheckBox jcb;
		
		// setNoDDraw is not called when jcbNoDDraw is null (non-Windows-type platform) or disabled
		// (sNoDDraw was set).
		if((jcb = jcbNoDDraw) != null && jcbNoDDraw.isEnabled())
			V2CApp.setNoDDraw(jcb.isSelected());
		
		boolean bNew = jcbIgnoreWritePanelFont.isSelected();
		if(bNew != bIgnoreWritePanelFont){
			V2CWritePanel.bIgnoreWritePanelFont = bNew;
			V2CWritePanel.saveConf();
			V2CThreadPanel.notifyUseDefaultFontChanged();
		}
		
		// The remaining settings are written unconditionally, whether or not the user changed
		// them.
		V2CApp.setUseJST(jcbUseJST.isSelected());
		
		V2CAbstractThreadPanel.setDrawDirect(! jcbNotDrawDirect.isSelected());
		
		V2C2chBBS.setOfflaw2(jcbOfflaw2.isSelected());
		
	}
	
	
	
}
