/*
 * Builds a warning panel that asks for confirmation before the image cache is switched to SHA-1
 * values. The constructor stacks one label per row, and showDialog shows the panel in an OK/Exit
 * option dialog, returning true only for OK.
 */
package org.welrazo.v2c;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class V2CImgCacheConvSP extends JPanel {

	public V2CImgCacheConvSP(Font labelFont) {
		super(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.WEST;
		Insets ins1 = new Insets(2, 2, 2, 2);
		// The larger bottom inset separates groups of lines.
		Insets ins2 = new Insets(2, 2, 8, 2);
		gbc.insets = ins2;
		addLabel("画像キャッシュの管理を通し番号からSHA-1値に変更します。",
			labelFont, gbc);
		gbc.insets = ins1;
		addLabel(" 注意：", labelFont, gbc);
		addLabel("　・画像キャッシュの移行に失敗する可能性があります。",
			labelFont, gbc);
		addLabel("　・画像キャッシュの数によっては移行に時間がかかる場合があります。",
			labelFont, gbc);
		gbc.insets = ins2;
		addLabel("　・変換を途中で中止することはできません。",
			labelFont, gbc);
		gbc.insets = ins1;
		addLabel("変換前の画像キャッシュの状態をバックアップしておきたい場合には、",
			labelFont, gbc);
		addLabel("V2C保存用フォルダ内の\"link.txt\"と\"image\"フォルダを別の場所に",
			labelFont, gbc);
		addLabel("コピーしておいてください。", labelFont, gbc);
	}

	// add JLabel and advance by 1 line
	void addLabel(String text, Font labelFont, GridBagConstraints gbc1) {
		JLabel jl = new JLabel(text);
		if (labelFont != null) { jl.setFont(labelFont); }
		add(jl, gbc1);
		// Advancing gridy here is what places each following label on the next row.
		gbc1.gridy++;
	}

	boolean showDialog() {
		Object[] labels = { " OK ", "Exit" };
		// OK is option 0, which equals YES_OPTION; choosing Exit or closing the dialog returns
		// false.
		return JOptionPane.YES_OPTION ==
			JOptionPane.showOptionDialog(null, this,
			"V2C 画像キャッシュ変換", JOptionPane.DEFAULT_OPTION,
			JOptionPane.WARNING_MESSAGE, null, labels, labels[0]);
	}

}
