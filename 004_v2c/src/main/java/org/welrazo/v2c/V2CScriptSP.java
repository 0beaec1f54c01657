/*
 * Builds a Swing panel for editing each script's permission string and writes back any edits. The
 * constructor lays out one label and one text field per script name and records the current
 * permission strings. These sit in arrays indexed in parallel with the script names. postConfig,
 * called after the user edits, cleans up each field and compares it with the recorded value. If
 * any value differs, it passes every name and value to V2CSystemScript.setPermissions in a single
 * call.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * コンフィグ関係のクラス
 */
public class V2CScriptSP
{
	/*
	 * スクリプトの実行権限設定
	 */

	public V2CScriptSP(String[] asScriptNames)
	{
		slScriptNames=asScriptNames;

		// The outer panel is stored in the field for getPanel and is also kept locally for adding
		// the bordered inner panel at the end.
		JPanel jPanelPermissions=jPanel=new JPanel(new GridBagLayout());
		GridBagConstraints c=V2CSwingUtil.createGridBagConstraints();

		JPanel jPanel1=new JPanel(new GridBagLayout());
		jPanel1.setBorder(new TitledBorder("パーミッション"));
		c.insets=new Insets(2,7,2,7);

		int iLen=asScriptNames.length;

		JTextField[] ajtf=jtflPermissions=new JTextField[iLen];
		String[] as=slOriginalPermissions=new String[iLen];

		for(int i=0;i<iLen;i++)
		{
			String sScriptName=asScriptNames[i];

			jPanel1.add(new JLabel(sScriptName+"："),c);
			c.gridx++;

			String s=V2CSystemScript.getPermissionString(sScriptName);
			// A missing permission is shown and recorded as empty, so postConfig compares against
			// "" rather than null.
			if(s==null) s="";
			as[i]=s;
			JTextField jtf=new JTextField(s,10);
			ajtf[i]=jtf;
			c.weightx=1; c.fill=GridBagConstraints.HORIZONTAL; jPanel1.add(jtf,c);
			c.fill=GridBagConstraints.NONE; c.weightx=0;

			// Each script takes one row: the label goes in column 0 and the stretching text field
			// in column 1.
			c.gridx=0; c.gridy++;
		}

		// REMAINDER lets the two note labels span both columns below the rows.
		c.gridwidth=GridBagConstraints.REMAINDER;
		jPanel1.add(new JLabel("（デフォルト値は getdat.js のみ S, その他は空）"),c); c.gridy++;

		c.anchor=GridBagConstraints.CENTER;
		jPanel1.add(new JLabel("＊ 変更はスクリプトの再読み込み後に有効 ＊"),c);

		GridBagConstraints c1=V2CSwingUtil.createGridBagConstraints();
		c1.insets=new Insets(2,5,2,5);
		jPanelPermissions.add(jPanel1,c1);
	}

	JPanel getPanel()
	{
		return jPanel;
	}

	void postConfig()
	{
		String[] as=slOriginalPermissions;
		int iLen=as.length;
		String[] asPermissions=new String[iLen];
		boolean b=false;

		for(int i=0;i<iLen;i++)
		{
			// For example, a field holding " S " trims to "S" and matches an original "S", so it
			// counts as unchanged.
			String sPermission=jtflPermissions[i].getText().trim();
			//英字以外を含む入力は空として扱う
			if(!sPermission.matches("\\p{Alpha}*")) sPermission="";
			asPermissions[i]=sPermission;
			// For example, an original "S" edited to "S1" fails the letters-only check, becomes
			// "", and counts as a change.
			if(!sPermission.equals(as[i])) b=true;
		}

		// Sends the values for all scripts, not only the ones that changed.
		if(b) V2CSystemScript.setPermissions(slScriptNames,asPermissions);
	}

	JPanel jPanel;
	JTextField[] jtflPermissions;
	final String[] slScriptNames;
	String[] slOriginalPermissions;
}
