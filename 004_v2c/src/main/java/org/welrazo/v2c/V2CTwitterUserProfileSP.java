/*
 * Builds and runs a dialog for editing a user's own profile: an optional image file plus four text
 * fields, each with a checkbox, prefilled from the given user object. showDialog re-shows the
 * OK/Cancel dialog until the user cancels or every checked field is within its character limit. It
 * then stores the checked values, URL-encoded, in a map keyed by parameter name, which callers
 * read with getPostData. The browse button, handled in actionPerformed, checks the chosen file's
 * size and records it for getProfileImageFile. Each text field has a ProfChangeListener that keeps
 * a remaining-characters label next to it up to date.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.text.JTextComponent;

public class V2CTwitterUserProfileSP implements ActionListener
{
	/**
	 * Number of text fields; slNames, ilMaxChars, both component arrays and the key list in
	 * showDialog are all indexed 0..NE-1 in the same order, so a new field must be added to each
	 * of them.
	 */
	private static final int NE = 4;

	private final String[] slNames = { "名前", "位置情報", "URL", "自己紹介" };
	/**
	 * Per-field character limits in the same order as slNames, e.g. the last, multi-line field
	 * allows 160.
	 */
	private final int[] ilMaxChars = { 20, 30, 100, 160 };

	final V2CTwitterUser vTwitterUser;

	JPanel jPanel;
	JCheckBox jcbImage;
	File fImage;
	JTextField jtfImagePath;
	JButton jbBrowse;
	JCheckBox[] jlCheckBox = new JCheckBox[NE];
	JTextComponent[] jtclTextComponent = new JTextComponent[NE];

	/**
	 * Set only by showDialog on a valid OK; it is null when no text field was checked.
	 */
	HashMap hmPostData;

	public V2CTwitterUserProfileSP(final V2CTwitterUser vTwitterUser)
	{
		this.vTwitterUser = vTwitterUser;

		JPanel p = new JPanel(new GridBagLayout());
		jPanel = p;
		GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();
		gbc.insets = new Insets(3, 3, 3, 3);

		p.add(new JLabel("ユーザ名："), gbc);
		gbc.gridx++;
		p.add(new JLabel(vTwitterUser.getUserName()), gbc);

		gbc.gridx = 0;
		gbc.gridy++;

		// Starts unchecked and is checked by actionPerformed once a file is accepted.
		jcbImage = V2CSwingUtil.addCheckBox("プロフィール画像：", false, p, gbc, false);
		JTextField jtf = new JTextField(30);
		jtfImagePath = jtf;
		// Read-only because only the browse button sets the path.
		jtf.setEditable(false);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		p.add(jtf, gbc);
		gbc.weightx = 0;

		gbc.fill = GridBagConstraints.NONE;
		gbc.gridx++;

		JButton jb = new JButton("…");
		jbBrowse = jb;
		jb.setFocusable(false);
		jb.addActionListener(this);
		p.add(jb, gbc);

		gbc.gridx = 0;
		gbc.gridy++;

		JCheckBox[] jlCheckBox = this.jlCheckBox;
		JTextComponent[] jtclTextComponent = this.jtclTextComponent;
		String[] slValues = { vTwitterUser.getFullName(), vTwitterUser.getLocation(),
			vTwitterUser.getURL(), vTwitterUser.getDescription() };
		String[] slNames = this.slNames;
		int[] ilMaxChars = this.ilMaxChars;

		for (int i = 0; i < NE; ++i) {
			jlCheckBox[i] = V2CSwingUtil.addCheckBox(slNames[i] + '：', false, p, gbc, false);

			JTextComponent jtc;
			JComponent jc;

			// The first three fields are single-line and stretch horizontally; the fourth is a
			// wrapping 6-row text area in a scroll pane that also takes spare vertical space. jc
			// is what gets added to the panel, jtc is what gets read later.
			if (i < 3) {
				jc = jtc = V2CSwingUtil.createTextField(30);
				gbc.fill = GridBagConstraints.HORIZONTAL;
			}
			else {
				V2CTextArea vta = new V2CTextArea();
				jc = new JScrollPane(vta);
				jtc = vta;
				vta.setLineWrap(true);
				vta.setColumns(30);
				vta.setRows(6);
				gbc.fill = GridBagConstraints.BOTH;
				gbc.weighty = 1.0;
			}

			jtclTextComponent[i] = jtc;
			jtc.setText(slValues[i]);
			gbc.weightx = 1.0;
			p.add(jc, gbc);
			// Weights are reset so the count label and later rows do not inherit the stretching.
			gbc.weighty = gbc.weightx = 0;

			gbc.fill = GridBagConstraints.NONE;
			gbc.gridx++;

			int maxChars = ilMaxChars[i];
			// Starts out showing the full limit, e.g. "（20文字）" for the first field.
			JLabel jCount = new JLabel("（" + maxChars + "文字）");
			p.add(jCount, gbc);

			gbc.gridx = 0;
			gbc.gridy++;

			// The instance is not stored; it gets the text component through its superclass
			// constructor and updates jCount from there.
			new ProfChangeListener(jtc, jCount, maxChars);
		}

		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.anchor = GridBagConstraints.CENTER;
		p.add(new JLabel("チェックされた項目を変更します。"), gbc);
	}

	boolean showDialog()
	{
		// After an over-limit error the same panel is shown again, so the typed text is kept for
		// correcting; the loop only exits on cancel (false) or a valid OK (true).
		for (;;) {
			if (!V2CSwingUtil.showOKCancelDialog(jPanel, "Twitterプロフィール設定")) return false;
			JCheckBox[] jlCheckBox = this.jlCheckBox;
			JTextComponent[] jtclTextComponent = this.jtclTextComponent;
			String[] slNames = this.slNames;
			int[] ilMaxChars = this.ilMaxChars;
			String[] slKeys = { "name", "location", "url", "description" };
			String sa = "";
			HashMap newhm = new HashMap();

			for (int i = 0; i < NE; ++i) {
				if (jlCheckBox[i].isSelected()) {
					String s = jtclTextComponent[i].getText();
					// Lengths are counted as String.length. Over-limit names are joined with '・',
					// e.g. the first two fields too long gives "名前・位置情報・", and the trailing
					// separator is cut off before the message is shown.
					if (s.length() > ilMaxChars[i]) sa += slNames[i] + '・';

					// Values are put even when over the limit, but the whole map is discarded if
					// any field is too long.
					newhm.put(slKeys[i], V2CHttpUtil.oauthURLEncode(s));
				}
			}

			if (sa.length() > 0) {
				V2CSwingUtil.showErrorMessage(sa.substring(0, sa.length() - 1) + "の文字数が超過しています。",
					"Twitterプロフィール設定エラー");
			}
			else {
				hmPostData = newhm.size() > 0 ? newhm : null;
				return true;
			}
		}
	}

	File getProfileImageFile()
	{
		// The file is returned only while its checkbox is checked, so unchecking after browsing
		// drops the image.
		return jcbImage.isSelected() ? fImage : null;
	}

	HashMap getPostData()
	{
		return hmPostData;
	}

	public void actionPerformed(final ActionEvent ae)
	{
		if (ae.getSource() == jbBrowse) {
			String s = jtfImagePath.getText();

			JFileChooser jfc = V2CSwingUtil.createFileChooser();

			// Reopens the chooser on the previously accepted file.
			if (fImage != null) {
				jfc.setSelectedFile(fImage);
			}

			jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);

			if (jfc.showOpenDialog(jPanel) != JFileChooser.APPROVE_OPTION) return;

			File f = jfc.getSelectedFile();

			if (f == null) return;

			// s is reused as the error message; the old path text is not used.
			s = null;

			long n = f.length();

			// Rejects empty files and files over 700 × 1024 = 716800 bytes; on rejection the
			// earlier file, path and checkbox stay as they were.
			if (n == 0) s = "ファイルが空です。";
			else if (n > 700 * 1024) s = "ファイルサイズが700kBを越えています。";

			if (s != null) {
				V2CSwingUtil.showErrorMessage(s, "Twitterプロフィール設定エラー");
				return;
			}

			fImage = f;
			jtfImagePath.setText(f.getAbsolutePath());
			jcbImage.setSelected(true);
		}
	}

	/**
	 * Shows how many characters remain for one text component and turns the label red once the
	 * count goes negative.
	 */
	static class ProfChangeListener extends V2CTextChangeListener
	{
		/**
		 * Static, so every instance shares it: it is taken from the first label that updates and
		 * then used as the normal color for all labels.
		 */
		static Color cFG;

		final JLabel jLabel;
		final int nMaxChar;

		ProfChangeListener(final JTextComponent jtc, final JLabel jLabel, final int nMaxChar)
		{
			super(jtc);
			this.jLabel = jLabel;
			// Fixing the preferred size at the initial text keeps the layout from shifting as the
			// count text changes width.
			jLabel.setPreferredSize(jLabel.getPreferredSize());
			this.nMaxChar = nMaxChar;
		}

		public void changedUpdate(final DocumentEvent de)
		{
			if (isComposing()) return;	//念の為

			Color col = cFG;
			if (col == null) cFG = col = jLabel.getForeground();
			// E.g. a limit of 20 with 23 characters gives -3, shown in red.
			int n = nMaxChar - jTextComponent.getText().length();
			jLabel.setText("（" + n + "文字）");
			jLabel.setForeground(n >= 0 ? col : Color.RED);
		}
	}
}
