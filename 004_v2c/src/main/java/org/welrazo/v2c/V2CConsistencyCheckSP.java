/*
 * A Swing panel that asks which log-folder repairs to apply, with one check box for each of the
 * four repairs. The constructor fills the panel top to bottom, and the caller gives each box its
 * starting state. showDialog shows the panel in a modal OK/Cancel dialog. The getters are read
 * afterwards to get the choices the user made.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class V2CConsistencyCheckSP extends JPanel {
    JCheckBox jcbDeleteEmptyDat;
    JCheckBox jcbDeletePropFile;
    JCheckBox jcbDeleteReg;
    JCheckBox jcbRegister;


    /**
     * Each flag sets whether its check box starts out ticked; the boxes are added in the same
     * order as the parameters.
     */
    public V2CConsistencyCheckSP ( boolean bDeleteEmptyDat,
                                   boolean bDeletePropFile,
                                   boolean bDeleteReg,
                                   boolean bRegister ) {
        super ( new GridBagLayout () );
        GridBagConstraints gbc;

        gbc = V2CSwingUtil.createGridBagConstraints ();
        Insets insTop = gbc.insets;
        gbc.insets = new Insets ( 10, 10, 10, 10 );
        add ( new JLabel ( "ログフォルダの状態をチェック・修復します。" ), gbc );
        gbc.gridy++;
        // The wider left inset indents the check boxes under the heading.
        gbc.insets = new Insets ( 0, 20, 0, 10 );
        jcbDeleteEmptyDat = createCheckBox ( "空のdatファイルを削除", bDeleteEmptyDat, gbc );
        jcbDeletePropFile = createCheckBox ( "対応するdatファイルが存在しないプロパティファイルを削除", bDeletePropFile, gbc );
        jcbDeleteReg = createCheckBox ( "datファイルが存在しないスレッドの登録を解除", bDeleteReg, gbc );
        jcbRegister = createCheckBox ( "未登録のdatファイルを登録", bRegister, gbc );
        // No gridy++ is needed here because createCheckBox already moved down one row after the
        // last box.
        gbc.insets = new Insets ( 10, 10, 0, 10 );
        add ( new JLabel ( "注意：安全のため起動直後等スレッドの状態が変化していない時に" ), gbc );
        gbc.gridy++;
        gbc.insets = new Insets ( 2, 10, 10, 10 );
        add ( new JLabel ( "　　　実行してください。" ), gbc );
    }


    /**
     * Adds the box at the current row and then advances gbc.gridy, so consecutive calls stack the
     * boxes in rows.
     */
    private JCheckBox createCheckBox ( String s, boolean bSelected, GridBagConstraints gbc ) {
        JCheckBox jcb = new JCheckBox ( s, bSelected );
        jcb.setFocusable ( false );
        add ( jcb, gbc );
        gbc.gridy++;
        return jcb;
    }


    /**
     * Returns true only when OK is pressed; Cancel or closing the window gives false.
     */
    boolean showDialog () {
        return ( JOptionPane.showConfirmDialog (
                                                 V2CMain.v2cMain,
                                                 this,
                                                 "ログフォルダのチェックと修復",
                                                 JOptionPane.OK_CANCEL_OPTION,
                                                 JOptionPane.PLAIN_MESSAGE ) == JOptionPane.OK_OPTION );
    }


    boolean getDeleteEmptyDat () {
        return jcbDeleteEmptyDat.isSelected ();
    }


    boolean getDeletePropFile () {
        return jcbDeletePropFile.isSelected ();
    }


    boolean getDeleteReg () {
        return jcbDeleteReg.isSelected ();
    }


    boolean getRegister () {
        return jcbRegister.isSelected ();
    }
}
