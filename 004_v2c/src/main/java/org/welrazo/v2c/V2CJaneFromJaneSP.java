/*
 * Builds a confirmation panel for importing data from Jane: three notice labels and four check
 * boxes, all initially checked. The caller shows it with showDialog and, on OK, reads the choices
 * through the four boolean accessors. The board-registration box depends on the log box through
 * actionPerformed.
 */
package org.welrazo.v2c;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class V2CJaneFromJaneSP implements ActionListener {
    JPanel jPanel;

    JCheckBox jcbLogFavorite;
    JCheckBox jcbImageCache;
    JCheckBox jcbTab;
    JCheckBox jcbAddBoard;

    public V2CJaneFromJaneSP() {
	JPanel jPanel = new JPanel(new GridBagLayout());
	this.jPanel = jPanel;
	GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();

	jPanel.add(new JLabel("Jane系のログ・お気に入り等をインポートします。"), gbc);
	gbc.gridy++;
	jPanel.add(new JLabel("実行の前にV2Cのログ・設定保存用フォルダの"), gbc);
	gbc.gridy++;
	jPanel.add(new JLabel("バックアップをお勧めします。"), gbc);
	gbc.gridy++;

	gbc.insets = new Insets(2, 20, 0, 10);
	jcbLogFavorite = V2CSwingUtil.addCheckBox("ログ・お気に入り", true, jPanel, gbc, true);
	jcbLogFavorite.addActionListener(this);
	// The board box is indented a further 20 pixels and drawn at 80% font size, placing it under
	// the log box; insets.left is then reset to 20 for the remaining boxes.
	gbc.insets.left += 20;
	jcbAddBoard = V2CSwingUtil.addCheckBox("未登録の板をユーザ定義板一覧に追加する", true, jPanel, gbc, true);
	{
	    Font font = jcbAddBoard.getFont();
	    jcbAddBoard.setFont(font.deriveFont(font.getSize() * 0.8f));
	}
	gbc.insets.left = 20;
	jcbImageCache = V2CSwingUtil.addCheckBox("画像キャッシュ", true, jPanel, gbc, true);
	jcbTab = V2CSwingUtil.addCheckBox("スレ一覧・レス表示タブ", true, jPanel, gbc, true);
    }

    boolean showDialog() {
	// True only when OK is pressed; Cancel or closing the dialog gives false.
	return (JOptionPane.showConfirmDialog(V2CMain.v2cMain, jPanel, "Janeからのインポート", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION);
    }

    /**
     * Only the log box has this listener: unchecking it disables and clears the board box, and
     * checking it re-enables and checks it.
     */
    public void actionPerformed(ActionEvent e) {
	boolean b = jcbLogFavorite.isSelected();
	jcbAddBoard.setEnabled(b);
	jcbAddBoard.setSelected(b);
    }

    boolean importLog() { return jcbLogFavorite.isSelected(); }
    boolean importImage() { return jcbImageCache.isSelected(); }
    boolean restoreTab() { return jcbTab.isSelected(); }
    boolean addBoard() { return jcbAddBoard.isSelected(); }
}
