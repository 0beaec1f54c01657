/*
 * Builds the settings panel for posting and the write window, and writes the choices back. The
 * constructor reads the current values from static fields and getters of V2CWritePanel,
 * V2CWriteWindow, V2CWritePanelCounter, V2C2chNameAndMail and V2CWriteMessagePanel into widgets
 * inside one titled inner panel. It lays them out by changing a single GridBagConstraints between
 * adds. actionPerformed keeps the auto-remove box tied to the redundant-space check box while the
 * panel is open. postConfig then pushes each widget state back through the matching setters. The
 * IME and shrink boxes exist only when supported, so they may stay null.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class V2CPostGeneralSP extends JPanel implements ActionListener {


    JCheckBox jcbEnableInputMethodWhenOpened;
    JCheckBox jcbShrinkWriteWindow;
    JCheckBox jcbAutoPreview;
    JCheckBox jcbSavePostMessage;
    JCheckBox jcbSavePostToLocalThread;
    JComboBox jcbLocalBoards;
    JRadioButton jrbLTYear;
    JRadioButton jrbLTMonth;
    JRadioButton jrbLTResNum;
    JSpinner jsLTMaxResNum;
    JCheckBox jcbFusianaCheck;
    JCheckBox jcbGobakuWarning;
    JCheckBox jcbCheckRedundantSpace;
    JCheckBox jcbAutoRemoveRedundantSpace;
    JCheckBox jcbAutoReferenceConversion;
    JCheckBox jcbOpenPanelWithSBClick;
    JCheckBox jcbCloseAfterWrite;
    JCheckBox jcbForgetPostTime;
    JCheckBox jcbReloadAfterWrite;
    JFormattedTextField jftfReloadTime;
    JCheckBox jcbCountUpAfterWrite;
    JCheckBox jcbDefault2chMaruPost;
    JCheckBox jcbUseDisplayFontForWritePanel;
    JCheckBox jcbReloadTime; 


    //コンストラクタ
    public V2CPostGeneralSP() {
        super(new GridBagLayout());

        GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();
        // Keeps the default insets so the nested row panels can go back to them after their
        // indented first label.
        Insets initInsets = gbc.insets;
        Insets insetsB = new Insets(0, 10, 0, 10);
        Insets insets = new Insets(3, 10, 3, 10);

        gbc.insets = insetsB;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.HORIZONTAL;


        JPanel jpTest = new JPanel(new GridBagLayout());
        jpTest.setBorder( new TitledBorder("動作") );
        if (V2CWritePanel.bEIMWOSupported) {
            jcbEnableInputMethodWhenOpened = V2CSwingUtil.addCheckBox("書き込み欄を開いた時IMEをONにする", V2CWritePanel.bEnableInputMethodWhenOpened, jpTest, gbc, true);
        }
        if ( V2CWriteWindow.isShrinkSupported() ) {
            jcbShrinkWriteWindow = V2CSwingUtil.addCheckBox( "非アクティブ時書き込みウィンドウを折り畳む",
                V2CWriteWindow.isShrinkable(), jpTest, gbc, true);
        }

        // Two options share one row: the first spans two columns, and the second starts at column
        // 2 and takes the rest; gridx goes back to 0 afterwards.
        gbc.gridwidth = 2;
        jcbDefault2chMaruPost = V2CSwingUtil.addCheckBox("デフォルトで●書き込み",
                V2C2chNameAndMail.bDefault2chMaruPost, jpTest, gbc, false);
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.gridx = 2;
        jcbAutoPreview = V2CSwingUtil.addCheckBox("デフォルトでプレビューを表示", V2CWritePanel.bAutoPreview, jpTest, gbc, true);

        gbc.gridx = 0;
        gbc.gridwidth = 2;
        // The stored flag means "omit the check", so it is inverted for a box that means "check".
        jcbFusianaCheck = V2CSwingUtil.addCheckBox("fusianasanをチェック", (!V2CWritePanel.bOmitFusianaCheck), jpTest, gbc, false);
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.gridx = 2;
        jcbGobakuWarning = V2CSwingUtil.addCheckBox("誤爆警告", V2CWritePanel.bGobakuWarning, jpTest, gbc, true);

        gbc.gridx = 0;

        boolean bCRS = V2CWritePanel.bAutoRemoveRedundantSpace;
        // Auto-removal implies checking, so the check box starts selected if either flag is set;
        // for example, auto-remove true and check false shows both boxes selected.
        boolean bEnableCRS = bCRS || V2CWritePanel.bCheckRedundantSpace;
        jcbCheckRedundantSpace = V2CSwingUtil.addCheckBox( "余分な空白・改行をチェック", bEnableCRS, jpTest, gbc, true);
        jcbCheckRedundantSpace.addActionListener(this);

        gbc.insets = new Insets(0, 20, 0, 10);
        jcbAutoRemoveRedundantSpace = V2CSwingUtil.addCheckBox( "余分な空白・改行を自動削除", bCRS, jpTest, gbc, true);
        gbc.insets = insetsB;
        // Auto-remove can only be chosen while checking is on; actionPerformed keeps this rule
        // after start-up.
        if ( ! bEnableCRS) {
            jcbAutoRemoveRedundantSpace.setEnabled(false);
        }
        jcbAutoRemoveRedundantSpace.addActionListener(this);


        jcbUseDisplayFontForWritePanel
            = V2CSwingUtil.addCheckBox("レス表示スタイルのフォントを使用", V2CWriteMessagePanel.bUseDisplayFont, jpTest, gbc, true);
        jcbAutoReferenceConversion = V2CSwingUtil.addCheckBox("文字化けの可能性がある文字を参照に自動変換", V2CWritePanel.bAutoReferenceConversion, jpTest, gbc, true);
        jcbOpenPanelWithSBClick = V2CSwingUtil.addCheckBox("ステータスバークリックで書き込み欄表示",
            V2CWritePanel.getOpenPanelWithStatusBarClick(), jpTest, gbc, true);

        jcbSavePostMessage = V2CSwingUtil.addCheckBox("書き込み内容をkakikomi.txtに保存", V2CWritePanel.bSavePostMessage, jpTest, gbc, true);

        V2CBoardItem board = V2CWritePanel.getLocalBoardForSavePost();
        V2CBoardItem[] boards = V2CBoardItem.getLocalBoards();
        // Saving to a local thread needs at least one local board, so the box starts selected only
        // when boards exist, a save board is set and the flag is on.
        boolean bHLB = boards != null;
        jcbSavePostToLocalThread = V2CSwingUtil.addCheckBox("書き込み内容をローカルスレッドに保存", 
                (bHLB && (board != null) && V2CWritePanel.bSavePostToLocalThread), jpTest, gbc, true );
        if ( ! bHLB) { // ローカル板無しなら選択不可
            jcbSavePostToLocalThread.setEnabled( false );
        }

        JPanel jpLT = new JPanel( new GridBagLayout() );
        GridBagConstraints gbc2 = V2CSwingUtil.createGridBagConstraints();
        gbc2.insets = new Insets(0, 25, 0, 0);
        jpLT.add( new JLabel("板："), gbc2 );

        gbc2.insets = initInsets;
        ++gbc2.gridx;
        if (bHLB) {
            int idx = 0;
            // Finds the saved board by identity, scanning from the end; idx stays 0 when there is
            // only one board or no match, so the first board is shown.
            if ((boards.length > 1) && (board != null)) {
                for (int i = boards.length - 1; i >= 0; --i) {
                    if (boards[i] == board) {
                        idx = i;
                        break;
                    }
                }
            }

            jcbLocalBoards = V2CSwingUtil.createComboBox(boards);
            jcbLocalBoards.setFocusable( false );
            jcbLocalBoards.setSelectedIndex( idx );
        }
        else {
            // A single placeholder string stands in for the board list; postConfig sees it is not
            // a V2CBoardItem and passes a null board path.
            jcbLocalBoards
                = V2CSwingUtil.createComboBox(new String[] { "ローカル板無し" });
            jcbLocalBoards.setFocusable( false );
            jcbLocalBoards.setEnabled(false);
        }
        gbc2.weightx = 1.0;
        jpLT.add( jcbLocalBoards, gbc2 );
        gbc.weightx = 1.0;
        jpTest.add( jpLT, gbc );

        gbc.gridy++;
        jpLT = new JPanel( new GridBagLayout() );
        gbc2 = V2CSwingUtil.createGridBagConstraints();
        gbc2.insets = new Insets(0, 25, 0, 0);
        jpLT.add( new JLabel("スレ切替え："), gbc2 );

        ++gbc2.gridx;
        gbc2.insets = initInsets;

        ButtonGroup group = new ButtonGroup();
        jrbLTYear = createRadioButton( "年", group, jpLT, gbc2 );
        jrbLTMonth = createRadioButton( "月", group, jpLT, gbc2 );
        jrbLTResNum = createRadioButton( "レス数", group, jpLT, gbc2 );
        // 'y' selects year and 'm' month; any other value, including 0, falls to the
        // response-count option, which postConfig stores back as char 0.
        switch( V2CWritePanel.cSavePostSpan ) {
            case 'y':
                jrbLTYear.setSelected( true );
                break;
            case 'm':
                jrbLTMonth.setSelected( true );
                break;
            default:
                jrbLTResNum.setSelected( true );
                break;
        }

        // The maximum response count is limited to 0 through 99999.
        jsLTMaxResNum = V2CSwingUtil.createIntSpinner( V2CWritePanel.nSavePostMaxResNum, 0, 99999);
        gbc2.weightx = 1.0;
        jpLT.add( jsLTMaxResNum, gbc2 );

        gbc.weightx = 1.0;
        jpTest.add( jpLT, gbc );
        gbc.weightx = 0.0;

        // 書込み後
        gbc.gridy++;
        // The box reads "remember post time", the opposite of bForgetPostTime, so it is inverted
        // here and again in postConfig.
        jcbForgetPostTime = V2CSwingUtil.addCheckBox( "書き込み時刻を記憶する",
            V2CWritePanel.bForgetPostTime == false, jpTest, gbc, true);
        jcbCloseAfterWrite = V2CSwingUtil.addCheckBox( "書き込み後自動で閉じる",
            V2CWritePanel.bCloseAfterWrite, jpTest, gbc, true);

        // Check box, seconds field and label share one row with gridwidth 1 and narrow insets;
        // only the label gets weightx 1, so it takes the spare width.
        gbc.insets = new Insets(0, 10, 0, 1);
        gbc.gridwidth = 1;
        jcbReloadAfterWrite
            = V2CSwingUtil.addCheckBox("書き込み後", V2CWritePanelCounter.getReloadAfterWrite(), jpTest, gbc, false);
        gbc.insets = new Insets(0, 2, 0, 2);

        // Grouping is turned off so that, for example, 1500 seconds shows as "1500" rather than
        // "1,500".
        NumberFormat format = NumberFormat.getIntegerInstance();
        format.setGroupingUsed( false );
        jftfReloadTime = new JFormattedTextField( format );
        // A negative stored reload time is shown as 0.
        jftfReloadTime.setValue( new Integer( Math.max(V2CWritePanelCounter.nReloadTime, 0) ) );
        jftfReloadTime.setColumns( 4 );
        jftfReloadTime.setHorizontalAlignment( JTextField.RIGHT );
        jpTest.add( jftfReloadTime, gbc );
        ++gbc.gridx;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        jpTest.add( new JLabel("秒で更新"), gbc );
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0.0;

        // Restores full-width, default-inset placement and moves to a new row for the last check
        // box.
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.insets = insetsB;
        gbc.gridx = 0;
        gbc.gridy++;
        jcbCountUpAfterWrite = V2CSwingUtil.addCheckBox( "書き込み後の時間をカウント",
            V2CWritePanelCounter.getCountUpAfterWrite(), jpTest, gbc, true);


        // Fresh constraints place the whole inner panel in this panel, stretched horizontally.
        gbc = V2CSwingUtil.createGridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        add( jpTest, gbc );
    }

    /**
     * Adds the button to both the group and the panel, then advances the caller's gridx, so
     * consecutive calls place the buttons side by side and leave gridx on the next free cell for
     * the spinner.
     */
    private static JRadioButton createRadioButton(
            String sLabel, ButtonGroup group, JPanel jp, GridBagConstraints gbc) {

        JRadioButton jrb = new JRadioButton(sLabel);
        group.add(jrb);
        jrb.setFocusable( false );
        jp.add( jrb, gbc );
        ++gbc.gridx;
        return jrb;
    }


    /**
     * Unchecking the redundant-space check also clears and disables auto-remove. Checking it again
     * only re-enables the box and does not restore the earlier selection.
     */
    public void actionPerformed( ActionEvent ae ) {

        Object obj = ae.getSource();
        if ( obj == jcbCheckRedundantSpace ) {
            boolean bEnableCRS = jcbCheckRedundantSpace.isSelected();
            if ((! bEnableCRS) && jcbAutoRemoveRedundantSpace.isSelected()) {
                jcbAutoRemoveRedundantSpace.setSelected( false );
            }
            jcbAutoRemoveRedundantSpace.setEnabled( bEnableCRS );
        }

    }

    void postConfig() {

        // The shrink option is written only when its box was created, that is, when shrinking is
        // supported.
        if (jcbShrinkWriteWindow != null) {
            V2CWriteWindow.setShrinkable( jcbShrinkWriteWindow.isSelected() );
        }

        // Encodes the span choice as a char: 'y' for year, 'm' for month, 0 for response count.
        int len =0;
        if ( jrbLTYear.isSelected() ) {
            len = 'y';
        }
        else if ( jrbLTMonth.isSelected() ) {
            len = 'm';
        }

        Object obj = jcbLocalBoards.getSelectedItem();
        String sBoardPath = null;
        if ( obj instanceof V2CBoardItem ) {
            sBoardPath = ((V2CBoardItem)obj).getBoardDir();
        }
        V2CWritePanel.setOpenPanelWithStatusBarClick( jcbOpenPanelWithSBClick.isSelected() );
        V2CWritePanel.setSavePostMessage( jcbSavePostMessage.isSelected(),
                jcbSavePostToLocalThread.isSelected(),
                sBoardPath, (char)len, V2CSwingUtil.getInt(jsLTMaxResNum) 
                );

        // When the IME box was not created because it is unsupported, false is passed for that
        // setting.
        V2CWritePanel.setConf( (jcbEnableInputMethodWhenOpened != null ?
                    jcbEnableInputMethodWhenOpened.isSelected() : false ),
                jcbFusianaCheck.isSelected(),
                jcbAutoPreview.isSelected(),
                jcbGobakuWarning.isSelected(),
                jcbAutoReferenceConversion.isSelected(),
                jcbForgetPostTime.isSelected() == false );
        V2CWritePanel.setCheckRedundantSpace( jcbCheckRedundantSpace.isSelected(),
                jcbAutoRemoveRedundantSpace.isSelected() );
        V2CWritePanel.setCloseAfterWrite( jcbCloseAfterWrite.isSelected() );

        V2CWritePanelCounter.setReloadAfterWrite( jcbReloadAfterWrite.isSelected() );
        V2CWritePanelCounter.setReloadAfterWriteTime(
                V2CSwingUtil.getInt(jftfReloadTime) );
        V2CWritePanelCounter.setCountUpAfterWrite( jcbCountUpAfterWrite.isSelected() );

        V2C2chNameAndMail.setDefault2chMaruPost( jcbDefault2chMaruPost.isSelected() );
        V2CWriteMessagePanel.setUseDisplayFont(
                jcbUseDisplayFontForWritePanel.isSelected() );
    }

}
