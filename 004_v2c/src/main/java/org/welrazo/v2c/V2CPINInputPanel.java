/*
 * Shows step-by-step instructions for an OAuth PIN flow, with a button that copies the
 * authorisation URL and an enlarged field for the PIN. sService names the service in step 2.
 * showDialog returns the entered PIN, or null when cancelled.
 */
package org.welrazo.v2c;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class V2CPINInputPanel implements ActionListener {

	// メンバ
	final JPanel jPanel;
    final String sURL;
	JButton jbCopyURL;
	JTextField jtfPIN;

	// コンストラクタ
	public V2CPINInputPanel(final String sService, final String sURL) {
		this.sURL = sURL;
		jPanel = new JPanel(new GridBagLayout());
		final GridBagConstraints c = V2CSwingUtil.createGridBagConstraints();
		c.insets = new Insets(5, 0, 10, 0);
		jPanel.add(new JLabel("以下の手順に従ってPINコードを入力し、「OK」ボタンをクリックしてください。"), c);
		c.gridy ++;
		// ins1 is the inset for text rows; the button row switches to centred layout and other
		// insets, and both are restored before the next label.
		Insets ins1 = new Insets(1, 10, 1, 10);
		c.insets = ins1;
		jPanel.add(new JLabel("1. 外部Webブラウザでアプリケーション認証ページが開きます。"), c);
		c.gridy ++;
		jPanel.add(new JLabel("　（自動で開かない場合は下のボタンをクリックしてコピーしたアドレスをWebブラウザで開いてください。）"), c);
		c.gridy ++;
		jbCopyURL = new JButton("URLをコピー");
		jbCopyURL.addActionListener(this);
		c.anchor = GridBagConstraints.CENTER;
		c.insets = new Insets(3, 10, 3, 10);
		jPanel.add(jbCopyURL, c);
		c.insets = ins1;
		c.gridy ++;
		c.anchor = GridBagConstraints.WEST;
		jPanel.add(new JLabel("2. "+sService+
		  "のパスワードを入力して「アプリを認証」ボタンをクリックしてください。"), c);
		c.gridy ++;
		jPanel.add(new JLabel("3. PINコードが表示されるのでその数字を下の入力欄に入力してください。"), c);
		c.gridy ++;
		jtfPIN = new V2CTextField(10);
		Font font = jtfPIN.getFont();
		// Doubles the current font size, e.g. 12 pt becomes 24 pt, so the digits are easy to read.
		jtfPIN.setFont(font.deriveFont(font.getSize()*2.0f));
		c.insets = new Insets(3, 50, 10, 10);
		jPanel.add(jtfPIN, c);
	}

	String showDialog() {
		if (! V2CSwingUtil.showOKCancelDialog(jPanel, "Twitter OAuth認証"))
			return null;
		// Trimmed text; OK with an empty field yields "", not null, so the caller must check for
		// both.
		return jtfPIN.getText().trim();
	}

	public void actionPerformed(final ActionEvent e) {
		// Hands the URL given at construction to V2CMain.copyString so the user can open it in a
		// browser by hand.
		if (e.getSource() == jbCopyURL)
			V2CMain.copyString(sURL);
	}

}
