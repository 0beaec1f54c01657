/*
 * Builds a two-row form of user ID and password fields, prefilled with the last credentials, and
 * shows it as a modal option dialog. The constructor puts labels in column 0 and fields in column
 * 1. showDialog loops until each non-empty field hex-encodes, hands the values to V2C2chBBS and
 * sets its login status, then keeps the new pair in sID and sPW. It returns true only when the
 * data should be fetched again.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class V2C2chLoginPanel extends JPanel {
    // ログインパネル
    private String sID, sPW;
    JTextField jtfUser;
    JPasswordField jpfPasswd;

    public V2C2chLoginPanel(String sID, String sPW) {
        super(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0; gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.LINE_START;
        add(new JLabel("ユーザーID"), gbc);
        gbc.gridy++;
        add(new JLabel("パスワード"), gbc);
        gbc.gridy++;

        this.sID = sID;
        this.sPW = sPW;
        // Back to row 0 of column 1, so each field sits beside the label added for the same row.
        gbc.gridx = 1; gbc.gridy = 0;
        jtfUser = new V2CTextField(this.sID, 20);
        add(jtfUser, gbc);
        gbc.gridy++;

        jpfPasswd = new JPasswordField(this.sPW, 20);
        add(jpfPasswd, gbc);
        gbc.gridy++;
    }

    /**
     * The index of the pressed button is what showDialog branches on, so Logout must stay at index
     * 1 of the three-button set.
     */
    static final String[] slButtonLabels2 = { "OK", "Cancel" };
    static final String[] slButtonLabels3 = { "OK", "Logout", "Cancel" };

    boolean showDialog() {
        V2CBBS.get2chBBS();

        // The Logout button is offered only while already logged in.
        String[] options = V2C2chBBS.isMaruLoggedIn() ? slButtonLabels3 : slButtonLabels2;

        String user;
        String user_2chex;
        String pass;
        String pass_2chex;

        // On each pass a field that fails to encode is cleared and the dialog is shown again,
        // while the other field keeps its text.
        while (true) {
            int n = JOptionPane.showOptionDialog(
                    V2CMain.v2cMain, this, "2ch login", JOptionPane.DEFAULT_OPTION,
                    JOptionPane.PLAIN_MESSAGE, null, options, options[0]);

            if (options.length == 3 && n == 1) {
                V2C2chBBS.logout();
                return false;
            }

            // Any choice other than OK returns false, including closing the dialog, which yields
            // -1.
            if (n != 0)
                return false;

            user = jtfUser.getText();
            user_2chex = V2CMiscUtil.hexEncode(user, "ユーザーID");

            pass = null;
            char[] passwordChars = jpfPasswd.getPassword();
            // An empty password field leaves pass null rather than an empty string.
            if (passwordChars != null && passwordChars.length != 0)
                pass = new String(passwordChars);
            pass_2chex = V2CMiscUtil.hexEncode(pass, "パスワード");

            // 16進変換に失敗した入力欄はクリアして入力し直させる
            boolean ok1 = (user == null || user.length() <= 0 || user_2chex != null);
            if (!ok1)
                jtfUser.setText(null);

            boolean ok2 = (pass == null || pass.length() <= 0 || pass_2chex != null);
            if (!ok2)
                jpfPasswd.setText(null);

            if (ok1 && ok2)
                break;
        }

        V2C2chBBS.setMaruLoginInfo(user, pass);

        boolean restart = false;
        // Status 1 is set only when both hex forms are non-null; otherwise status 0 is set and no
        // restart is requested.
        if (user_2chex != null && pass_2chex != null) {
            V2C2chBBS.setMaruLoginStatus(1);

            if (V2C2chBBS.isMaruLoggedIn()) {
                // すでにログインしているときはIDかパスワードが以前と異なる場合のみ再取得
                restart = !user.equals(sID) || !pass.equals(sPW);
            }
            else {
                // 未ログインなら再取得
                restart = true;
            }
        }
        else {
            V2C2chBBS.setMaruLoginStatus(0);
        }

        // ログインIDとパスワードだけ覚えておく
        sID = user;
        sPW = pass;

        return restart;
    }
}
