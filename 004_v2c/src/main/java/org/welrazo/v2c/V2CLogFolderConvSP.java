/*
 * Builds the warning panel shown before log folders are converted to a layout that does not depend
 * on the server host name, and shows it in a modal dialog with OK and Exit buttons. The text is a
 * column of labels, one per GridBag row. addLabel advances gridy after each label, so the shared
 * constraints object must be used in display order.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class V2CLogFolderConvSP extends JPanel {

	public V2CLogFolderConvSP(Font font){
		super(new GridBagLayout());
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		Insets nrmIns = new Insets(2,2,2,2);
		// The larger bottom inset separates label groups; it is set for the last label of a group
		// and reset afterwards.
		Insets ainIns = new Insets(2,2,8,2);
		gridBagConstraints.insets = nrmIns;
		addLabel("ログ保存フォルダをサーバのホスト名に依存しない新しい方式に変換します。",font,gridBagConstraints);
		gridBagConstraints.insets = ainIns;
		// The example path uses backslashes on Windows-type systems and slashes elsewhere.
		addLabel(V2CApp.isWinType() ? "　（例：V2C\\log\\pc11.2ch.net\\software -> V2C\\log\\2ch_\\software）" : "　（例：V2C/log/pc11.2ch.net/software -> V2C/log/2ch_/software）",font,gridBagConstraints);
		gridBagConstraints.insets = nrmIns;
		addLabel(" 注意：",font,gridBagConstraints);
		addLabel("　・変換に失敗する可能性があります。",font,gridBagConstraints);
		addLabel("　・サーバ違いで同じ板のフォルダが複数存在する場合現在の板一覧に",font,gridBagConstraints);
		addLabel("　　対応するフォルダが優先的に移行され、残りは移行されません。",font,gridBagConstraints);
		addLabel("　・変換するフォルダの数によっては変換に時間がかかる場合があります。",font,gridBagConstraints);
		addLabel("　・変換を途中で中止することはできません。",font,gridBagConstraints);
		gridBagConstraints.insets = ainIns;
		addLabel("　・変換後はT20081001より前のバージョンを実行することはできません。",Color.RED,font,gridBagConstraints);
		gridBagConstraints.insets = nrmIns;
		addLabel("変換前の状態をバックアップしておきたい場合には、",font,gridBagConstraints);
		addLabel("V2C保存用フォルダ内の\"log\"フォルダを別の場所に",font,gridBagConstraints);
		addLabel("コピーしておいてください。",font,gridBagConstraints);
	}

	void addLabel(String text, Font font, GridBagConstraints gridBagConstraints){
		addLabel(text,null,font,gridBagConstraints);
	}

	/**
	 * A null font or color keeps the label's default.
	 */
	void addLabel(String text, Color color, Font font, GridBagConstraints gridBagConstraints){
		JLabel jl = new JLabel(text);
		if (font != null){
			jl.setFont(font);
		}
		if (color != null){
			jl.setForeground(color);
		}
		add(jl,gridBagConstraints);
		gridBagConstraints.gridy++;
	}

	boolean showDialog(){
		Object[] option = new Object[]{
			" OK ", "Exit"
		};
		// True only for the first button; Exit or closing the dialog, which returns -1, gives
		// false.
		int selection = JOptionPane.showOptionDialog(null, this, "ログ保存フォルダの変換", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, option, option[0]);
		return (selection == 0);
	}
}
