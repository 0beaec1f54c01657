/*
 * Shows a dialog of checkboxes that picks which parts of a thread response to copy, such as title,
 * URL, response number, header line and body, and how to format them. The choices are held in
 * static fields loaded from the user property at class load, so every dialog starts from the last
 * confirmed state. After a confirm button, showDialog reads the boxes, passes them to the thread
 * panel's customCopy, and stores them again as a packed value keyed by the letters listed above
 * the constructor.
 */
package org.welrazo.v2c;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

// スレッド表示において、レスの内容から選んだ項目をコピーするためのダイアログ
public class V2CCopyDialog extends JPanel {

    // コピー条件を保存するユーザー設定のキー
    private static final String sCustomCopyCond = "ThreadView.CustomCopyCond";
    private static boolean bResNum;
    private static boolean bThreadTitle;
    private static boolean bURL;
    private static boolean bHeaderLine;
    private static boolean bMessage;
    private static boolean bAddCitationMark;
    private static boolean bTrimTrailingSpace;

    static {
        V2CPackedPropValue packedValue = V2CApp.getUserProperty().
            getPackedValue(sCustomCopyCond);
        if (packedValue != null) {
            bResNum = packedValue.getBoolean('N');
            bThreadTitle = packedValue.getBoolean('T');
            bURL = packedValue.getBoolean('U');
            bHeaderLine = packedValue.getBoolean('H');
            bMessage = packedValue.getBoolean('M');
            bAddCitationMark = packedValue.getBoolean('C');
            bTrimTrailingSpace = packedValue.getBoolean('S');
        } else {
            // With no saved value, only the body and trimming of trailing space start checked.
            bMessage = true;
            bTrimTrailingSpace = true;
        }
    }

    static void showPanel(V2CAbstractThreadPanel threadPanel, 
        V2CResItem resItem) {
        new V2CCopyDialog(threadPanel, resItem).showDialog();
    }

    private V2CAbstractThreadPanel vThreadPanel;
    private V2CResItem vResItem;

    private JCheckBox jcbResNum;
    private JCheckBox jcbThreadTitle;
    private JCheckBox jcbURL;
    private JCheckBox jcbHeaderLine;
    private JCheckBox jcbMessage;
    private JCheckBox jcbAddCitationMark;
    private JCheckBox jcbTrimTrailingSpace;

    // key
    // N = res number prefix
    // T = thread title
    // U = url
    // H = res header line
    // M = message
    // C = citation mark
    // S = trim trailing space
    public V2CCopyDialog(V2CAbstractThreadPanel threadPanel, 
        V2CResItem resItem) {
        super(new GridBagLayout());
        vThreadPanel = threadPanel;
        vResItem = resItem;
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        // The same constraints object is reused for every box; createCheckBox advances gridy, so
        // it is reset to 0 before filling each panel and before stacking the panels.
        c.gridx = c.gridy = 0;
        c.weightx = 1.0;
        c.insets = new Insets(2, 10, 2, 20);
        JPanel panel1 = new JPanel(new GridBagLayout());
        panel1.setBorder(new TitledBorder("内容"));
        jcbThreadTitle = createCheckBox("スレッドタイトル", 
            bThreadTitle, panel1, c);
        jcbURL = createCheckBox("URL", bURL, panel1, c);
        jcbResNum = createCheckBox("レス番号（>>n）", bResNum, panel1, c);
        jcbHeaderLine = createCheckBox("レス番号・名前の行", 
            bHeaderLine, panel1, c);
        jcbMessage = createCheckBox("本文", bMessage, panel1, c);
        // NGのレスは本文をコピーできないようにする。
        if (!vResItem.isNotNG()) {
            jcbMessage.setEnabled(false);
        }
        c.gridy = 0;
        JPanel panel2 = new JPanel(new GridBagLayout());
        panel2.setBorder(new TitledBorder("条件"));
        jcbAddCitationMark = createCheckBox("引用記号を付ける", 
            bAddCitationMark, panel2, c);
        jcbTrimTrailingSpace = createCheckBox("余分な空白と改行を削除", 
            bTrimTrailingSpace, panel2, c);
        c.gridy = 0;
        c.insets = new Insets(2, 10, 2, 10);
        c.fill = GridBagConstraints.HORIZONTAL;
        add(panel1, c);
        c.gridy++;
        add(panel2, c);
    }

    private JCheckBox createCheckBox(String key, boolean value, 
        Container target, GridBagConstraints c) {
        JCheckBox resJCheckBox = new JCheckBox(key, value);
        target.add(resJCheckBox, c);
        c.gridy++;
        return resJCheckBox;
    }

    void showDialog() {
        String[] buttons = { "→書込欄", "コピー", "キャンセル" };
        // The -1 arguments are JOptionPane's default option type and plain message type. Closing
        // the window returns -1, which is treated like Cancel at index 2.
        int selectedButtonIndex = JOptionPane.showOptionDialog(V2CMain.
            v2cMain, this, "コピー", -1, -1, null, buttons, buttons[0]);
        if ((selectedButtonIndex != 0) && (selectedButtonIndex != 1)) {
            return;
        }

        bResNum = jcbResNum.isSelected();
        bThreadTitle = jcbThreadTitle.isSelected();
        bURL = jcbURL.isSelected();
        bHeaderLine = jcbHeaderLine.isSelected();
        bMessage = jcbMessage.isSelected();

        // nothing selected ?
        if (!bResNum && !bThreadTitle && !bURL && !bHeaderLine && !bMessage) {
            return;
        }
        
        bAddCitationMark = jcbAddCitationMark.isSelected();
        bTrimTrailingSpace = jcbTrimTrailingSpace.isSelected();
        // The boolean is true for the Copy button and false for "→書込欄" at index 0.
        vThreadPanel.customCopy(vResItem, selectedButtonIndex == 1, bResNum, 
            bThreadTitle, bURL, bHeaderLine, bMessage, bAddCitationMark, 
            bTrimTrailingSpace);
        saveState();
    }

    private void saveState() {
        V2CPackedPropValue packedValue = new V2CPackedPropValue();
        packedValue.setBoolean('N', bResNum);
        packedValue.setBoolean('T', bThreadTitle);        
        packedValue.setBoolean('U', bURL);        
        packedValue.setBoolean('H', bHeaderLine);
        packedValue.setBoolean('M', bMessage);
        packedValue.setBoolean('C', bAddCitationMark);
        packedValue.setBoolean('S', bTrimTrailingSpace);
        V2CApp.getUserProperty().putPackedValue(sCustomCopyCond, packedValue);
    }
}
