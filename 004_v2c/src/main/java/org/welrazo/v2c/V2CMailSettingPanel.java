/*
 * Provides a Swing form for editing mail-sending settings: the SMTP server, account, password,
 * sender and recipient addresses, a mail count limit, and three check boxes for what a mail
 * contains. The constructor builds it as two-column rows in a GridBagLayout through one shared
 * constraints object, and each addComponent call moves that object to the next row. The panel
 * listens to its own URL check box so the mobile-URL box is enabled only while URL is checked.
 * Callers call showDialog and then read the entered values through the getters.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.NumberFormat;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class V2CMailSettingPanel extends JPanel implements ChangeListener {
    JTextField jtfServer;
    JTextField jtfUser;
    JPasswordField jpfPasswd;
    JTextField jtfToAddress;
    JTextField jtfFromAddress;
    JFormattedTextField jftfNMax;
    JCheckBox jcbTitle;
    JCheckBox jcbURL;
    JCheckBox jcbKeitai;

    public V2CMailSettingPanel(String server, String user, String passwd,
			       String fromAddress, String toAddress, int nMax,
			       boolean title, boolean url, boolean keitai) {
	super(new GridBagLayout());
	GridBagConstraints gbc = new GridBagConstraints();
	// Every row reuses this one constraints object, and addComponent resets gridx to 0 and
	// advances gridy after each row.
	gbc.anchor = GridBagConstraints.LINE_START;
	gbc.gridx = 0;
	gbc.gridy = 0;
	gbc.insets = new Insets(1, 2, 1, 2);
	jtfServer
	    = createTextInput("SMTPサーバ：", server, 30, gbc);
	jtfUser
	    = createTextInput("   アカウント：", user, 20, gbc);
	jpfPasswd = new JPasswordField(passwd, 20);
	addComponent("   パスワード：", jpfPasswd, gbc);
	jtfFromAddress
	    = createTextInput("送信元アドレス：", fromAddress, 30, gbc);
	jtfToAddress
	    = createTextInput("宛先アドレス：", toAddress, 30, gbc);
	// Grouping is turned off so a limit such as 1000 is shown and parsed as "1000", not "1,000".
	NumberFormat format = NumberFormat.getIntegerInstance();
	format.setGroupingUsed(false);
	jftfNMax = new JFormattedTextField(format);
	jftfNMax.setHorizontalAlignment(SwingConstants.RIGHT);
	jftfNMax.setValue(new Integer(nMax));
	jftfNMax.setColumns(6);
	addComponent("メール上限回数：", jftfNMax, gbc);
	jcbTitle = createCheckBox("内容：", "スレッドタイトル（新着数）",
				  title, 10, gbc);
	jcbURL = createCheckBox(null, "スレッドのURL", url, 10, gbc);
	// Only the URL box is watched, because it alone controls whether another box is enabled.
	jcbURL.addChangeListener(this);
	jcbKeitai = createCheckBox(null, "携帯用（c.2ch.net）", keitai,
				   30, gbc);
	// The listener fires only on later changes, so the starting enabled state must be set here to
	// match stateChanged.
	if (!url) jcbKeitai.setEnabled(false);
    }

    /**
     * ChangeEvents also fire on rollover and press, but the state is recomputed from the selection
     * each time, so repeated calls give the same result.
     */
    public void stateChanged(ChangeEvent e) {
	jcbKeitai.setEnabled(jcbURL.isSelected());
    }

    private JTextField createTextInput(String label, String value,
				       int column, GridBagConstraints gbc) {
	JTextField ret = new V2CTextField(value, column);
	addComponent(label, ret, gbc);
	return ret;
    }

    private JCheckBox createCheckBox(String label, String value,
				     boolean checked, int indent,
				     GridBagConstraints gbc) {
	JCheckBox ret = new JCheckBox(value, checked);
	ret.setFocusable(false);
	// The indent becomes the left inset. A null label leaves column 0 empty, which puts follow-on
	// boxes under the first box.
	addComponent(label, ret, new Insets(1, indent, 1, 2), gbc);
	return ret;
    }

    private void addComponent(String label, JComponent component, GridBagConstraints gbc) {
	addComponent(label, component, null, gbc);
    }

    /**
     * Places the label in column 0 and the component in column 1, then starts the next row. For
     * example, from (0,3) the label goes to (0,3), the component to (1,3), and gbc ends at (0,4).
     */
    private void addComponent(String label, JComponent component, Insets insets, GridBagConstraints gbc) {
	if (label != null) add(new JLabel(label), gbc);
	gbc.gridx++;
	Insets tmp = null;
	if (insets != null) {
	    tmp = gbc.insets;
	    gbc.insets = insets;
	}
	add(component, gbc);
	// Restoring the saved insets keeps the override from leaking into later rows.
	if (insets != null) gbc.insets = tmp;
	gbc.gridx = 0;
	gbc.gridy++;
    }

    /**
     * Returns true only when OK is pressed; Cancel or closing the window gives false.
     */
    boolean showDialog() {
	return JOptionPane
	    .showConfirmDialog(V2CMain.v2cMain, this, "Set Mail",
			       JOptionPane.OK_CANCEL_OPTION,
			       JOptionPane.PLAIN_MESSAGE)
	    == JOptionPane.OK_OPTION;
    }

    String getServer() { return jtfServer.getText(); }

    String getUser() { return jtfUser.getText(); }

    /**
     * The password is kept as a char array. A null result becomes an empty string.
     */
    String getKey() {
	char[] tmp = jpfPasswd.getPassword();
	return tmp == null ? "" : new String(tmp);
    }

    String getTo() { return jtfToAddress.getText(); }

    String getFrom() { return jtfFromAddress.getText(); }

    int getNMax() { return V2CSwingUtil.getInt(jftfNMax); }

    boolean getTitle() { return jcbTitle.isSelected(); }

    boolean getURL() { return jcbURL.isSelected(); }

    boolean getKeitai() { return jcbKeitai.isSelected(); }
}
