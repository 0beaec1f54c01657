/*
 * Builds a small form that asks for a name for the window layout and whether thread-list column
 * state should also be remembered. It shows the form as a dialog with the name field focused, then
 * exposes the entered values. Callers invoke showDialog first and read the getters afterwards.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class V2CWindowConfInitSP extends JPanel
{
// 名前を付けるテキストフィールド
JTextField jtfName;

// スレ一覧のカラム状態も記憶するか
JCheckBox jcbSaveThreadListColumns;

///////////////////////////////////////////////////////////////////////////

public V2CWindowConfInitSP()
{// constructor

super(new GridBagLayout());

// One constraints object is reused for every row, so each setting carries over to later add calls
// unless it is changed back.
GridBagConstraints gbc = new GridBagConstraints();

// 1行目
gbc.gridx = 0;
gbc.gridy = 0;
gbc.anchor = GridBagConstraints.WEST;
gbc.insets = new Insets(3, 0, 3, 0);
add(new JLabel("この配置に付ける名前："), gbc);

// 2行目
gbc.gridy++;
jtfName = new V2CTextField(20);
// Horizontal fill stretches the name field across the column; it is reset to NONE afterwards so
// the checkbox keeps its natural width.
gbc.fill = GridBagConstraints.HORIZONTAL;
add(jtfName, gbc);
gbc.fill = GridBagConstraints.NONE;// 戻し

// 3行目
gbc.gridy++;
jcbSaveThreadListColumns = new JCheckBox("スレ一覧のカラム状態も記憶");
jcbSaveThreadListColumns.setFocusable(false);
add(jcbSaveThreadListColumns, gbc);

// 4行目
gbc.gridy++;

}// constructor

///////////////////////////////////////////////////////////////////////////

boolean showDialog()
{// instance method
// Passing jtfName gives that field the focus; the result is whatever the helper reports.
return V2CSwingUtil.showDialogWithFocusRequest(this,
	"ウィンドウ配置の記憶", jtfName);
}// instance method

String getConfName()
{// instance method
// Returns the raw text with no trimming or checks, so it may be empty.
return jtfName.getText();
}// instance method

boolean getSaveThreadListColumns()
{// instance method
return jcbSaveThreadListColumns.isSelected();
}// instance method

}// class V2CWindowConfInitSP
