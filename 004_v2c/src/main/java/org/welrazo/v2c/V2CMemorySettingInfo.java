/*
 * Shows a message dialog telling the user to raise the memory limit when the gauge stays mostly
 * red after a few clicks. The text depends on whether the program was started by the launcher, and
 * the initial form adds a large red heading and mentions where the gauge is. Every line becomes
 * its own JLabel, stacked in one GridBag column by a shared constraints object.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * メモリ使用量設定に関する案内
 *
 */
public class V2CMemorySettingInfo {
	
	static void showInitialInfo(boolean bFirst) {
		new V2CMemorySettingInfo(bFirst).showDialog();
	}
	
	/** メッセージパネル */
	JPanel jPanel;
	
	/**
	 * メッセージ表示
	 */
	public V2CMemorySettingInfo(boolean bInitial) {
		JPanel jPanel = new JPanel(new GridBagLayout());
		this.jPanel = jPanel;
		GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();
		gbc.anchor = GridBagConstraints.CENTER;
		JLabel jlbl = new JLabel("重要");
		Font f = jlbl.getFont();
		if (bInitial) {
			// The heading appears only in the initial form, at twice the base font size.
			Font f2 = f.deriveFont(f.getSize() * 2.0f);
			jlbl.setForeground(Color.RED);
			jlbl.setFont(f2);
			jPanel.add(jlbl, gbc);
			gbc.gridy++;
		}
		if (V2CLauncher.startedByLauncher()) {
			// The leading " \n" becomes a label holding a single space, which puts a spacer line
			// above each block.
			addMesasgeLines(" \n" +
					(bInitial ? "V2Cメインウィンドウ右下にある" : "") +
					"「メモリ使用量表示」の大部分が赤くなって、\n" +
					"「メモリ使用量表示」を2,3回クリックしても赤い部分があまり減少しなくなった場合は、\n" +
					"ランチャー設定の「メモリ使用量の上限」設定を増やしてください。", f, 1.5f, jPanel, gbc);
			addMesasgeLines(" \n" +
					"注意：「メモリ使用量の上限」で指定しているのは\n" +
					"（大雑把に言って）「JREがV2C実行のために使用するメモリ量」で、\n" +
					"V2Cの実行に必要とされる（JREを含む）全メモリ量はこの値よりも大きくなります。", f, 1.2f, jPanel, gbc);
		} else {
			addMesasgeLines(" \n" +
					"「メモリ使用量表示」の大部分が赤くなって、\n" +
					"「メモリ使用量表示」を2,3回クリックしても赤い部分があまり減少しなくなった場合は、\n" +
					"JVMのメモリ割り当てを増やしてください。", f, 1.5f, jPanel, gbc);
		}
	}
	
	/**
	 * 複数行のメッセージを追加する
	 * @param sMessage メッセージ文字列
	 * @param fText ベースのフォント
	 * @param fSize ベースのフォントに対するサイズ倍率
	 * @param jPanel 追加するパネル
	 * @param gbc 追加に使用するGridBagConstraints
	 */
	private void addMesasgeLines(String sMessage, Font fText, float fSize, JPanel jPanel, GridBagConstraints gbc) {
		// The size is relative to the base font. A 12pt font with factor 1.5 becomes 18pt.
		fText = fText.deriveFont(fText.getSize() * fSize);
		String[] lines = V2CMiscUtil.split(sMessage, '\n', false);
		for (int i = 0; i < lines.length; i++) {
			JLabel jlbl = new JLabel(lines[i]);
			jlbl.setFont(fText);
			jPanel.add(jlbl, gbc);
			// gbc is shared across calls, so each line, including later blocks, goes below the
			// previous one.
			gbc.gridy++;
		}
	}
	
	/**
	 * ダイアログとして表示する
	 */
	void showDialog() {
		JOptionPane.showMessageDialog(V2CMain.v2cMain, jPanel, "メモリ使用量設定に関する情報", JOptionPane.INFORMATION_MESSAGE);
	}
}
