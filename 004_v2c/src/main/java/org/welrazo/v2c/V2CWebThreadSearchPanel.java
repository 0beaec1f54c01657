/*
 * Shows a modal dialog for searching threads through a web search site. The user picks a site
 * entry and either types a search word or picks one keyword from a supplied list, then chooses a
 * button. The static showPanel methods refuse to run when offline; otherwise they build the panel
 * and call showDialog. showDialog builds a V2CWebSearchItem from the chosen entry and word and
 * acts on the button that was pressed. The last entry and word are kept in static fields, so the
 * next dialog starts from them.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

public class V2CWebThreadSearchPanel implements ActionListener {
	static void showPanel() {
		showPanel(null);
	}
	static void showPanel(final String s) {
		if (!V2CMain.isOnlineMode()) {
			V2CSwingUtil.showErrorMessage("オンライン状態ではありません。");
			return;
		}
		final V2CWebThreadSearchPanel wtsPanel = new V2CWebThreadSearchPanel(s, null, null);
		wtsPanel.showDialog();
	}
	static void showPanel(final String[] keywords, final V2CThreadItem item) {
		if (!V2CMain.isOnlineMode()) {
			V2CSwingUtil.showErrorMessage("オンライン状態ではありません。");
			return;
		}
		final V2CWebThreadSearchPanel wtsPanel = new V2CWebThreadSearchPanel(null, keywords, item);
		wtsPanel.showDialog();
	}
	/**
	 * Shared by all dialogs; showDialog writes both fields and the constructor reads them back as
	 * initial values.
	 */
	private static V2CWebSearchEntry vwtsLastEntry = null;
	private static String sLastSearchWord = null;

	private V2CWebThreadSearchPanel(final String s, final String[] keywords, final V2CThreadItem item) {
		this.jPanel = new JPanel(new GridBagLayout());
		// Keyword mode is chosen only by whether a keyword array was passed. It decides which of
		// jlKeywords or jtfSearchWord is created; the other stays null.
		this.b2chKeyword = (keywords != null);
		this.vThreadItem = item;

		final GridBagConstraints c = V2CSwingUtil.createGridBagConstraints();
		c.insets = new Insets(5, 5, 5, 5);

		// サイト選択コンボボックス
		this.jPanel.add(new JLabel("サイト： "), c);
		c.gridx++;
		final ArrayList wtsEntryList = V2CWebSearchEntry.getEntries();
		this.jcbEntry = V2CSwingUtil.createComboBox(wtsEntryList.toArray());
		// The listener is registered before the initial selection at the end of the constructor.
		this.jcbEntry.addActionListener(this);
		this.jPanel.add(this.jcbEntry, c);

		c.gridy++;
		c.gridx = 0;

		this.jPanel.add(new JLabel("検索語： "), c);
		c.gridx++;

		if (this.b2chKeyword) {
			// キーワードのリスト
			this.jlKeywords = new JList(keywords);
			this.jlKeywords.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			if (keywords.length > 0) {
				this.jlKeywords.setSelectedIndex(0);
			}
			c.fill = GridBagConstraints.HORIZONTAL;
			c.insets = new Insets(5, 5, 5, 20);
			this.jPanel.add(this.jlKeywords, c);
			c.insets = new Insets(5, 5, 5, 5);
			c.fill = GridBagConstraints.NONE;
		}
		else {
			// 検索語入力
			this.jtfSearchWord = V2CSwingUtil.createTextField(25);
			// An explicit word takes precedence over the remembered one. The text is fully
			// selected so that typing replaces it.
			final String _s = (s != null ? s : V2CWebThreadSearchPanel.sLastSearchWord);
			if (_s != null && _s.length() > 0) {
				this.jtfSearchWord.setText(_s);
				this.jtfSearchWord.setSelectionStart(0);
				this.jtfSearchWord.setSelectionEnd(_s.length());
			}
			this.jtfSearchWord.addMouseListener(new V2CPopupListener("WebSearchPanel", this.jtfSearchWord));
			this.jPanel.add(this.jtfSearchWord, c);
		}

		c.gridx = 0;
		c.gridy++;

		if (V2CWebThreadSearchPanel.vwtsLastEntry != null) {
			this.jcbEntry.setSelectedItem(V2CWebThreadSearchPanel.vwtsLastEntry);
		}
		else if (wtsEntryList.size() > 0) {
			this.jcbEntry.setSelectedIndex(0);
		}
	}

	void showDialog() {
		final String[] options;
		if (this.b2chKeyword) {
			options = new String[]{ "スレ一覧", "スレ一覧（新タブ）", "Webブラウザ", "リスト再取得", "キャンセル" };
		}
		else {
			options = new String[]{ "スレ一覧", "スレ一覧（新タブ）", "Webブラウザ", "URLコピー", "キャンセル" };
		}
		// Focus goes to whichever input exists in this mode.
		final JComponent focusComponent = (this.b2chKeyword ? this.jlKeywords : this.jtfSearchWord);
		// 戻り値は options の添字
		final int dialogResult = V2CSwingUtil.showDialogWithFocusRequest(this.jPanel, "Webスレッド検索", focusComponent, options, 1);
		// Index 3 means something different in each mode. In keyword mode it calls
		// show2chKeyword(true) on the thread item and skips the search; otherwise it falls through
		// to the URL copy below. A negative result or the cancel button at index 4 ends here.
		if (this.b2chKeyword && dialogResult == 3) {
			this.vThreadItem.show2chKeyword(true);
			return;
		}
		else if (dialogResult < 0 || dialogResult > 3) return;
		this.wtseSelected = (V2CWebSearchEntry) this.jcbEntry.getSelectedItem();
		// The entry is stored before the null check, so a null selection also clears the
		// remembered entry.
		V2CWebThreadSearchPanel.vwtsLastEntry = this.wtseSelected;
		if (this.wtseSelected == null) return;
		final String s;
		if (this.b2chKeyword) {
			final Object oSelected = this.jlKeywords.getSelectedValue();
			// With no keyword selected, the search word is the empty string.
			s = (oSelected != null ? oSelected.toString() : "");
		}
		else {
			s = this.jtfSearchWord.getText();
		}
		V2CWebThreadSearchPanel.sLastSearchWord = s;
		final V2CWebSearchItem item = V2CWebSearchItem.createItem(this.wtseSelected, s);
		// If createItem returns null, none of the actions runs.
		if (item == null) return;
		switch (dialogResult) {
		// YES_OPTION is 0 and NO_OPTION is 1, matching the first two buttons. The flag is
		// therefore true only for index 1, the new-tab button.
		case JOptionPane.YES_OPTION:
		case JOptionPane.NO_OPTION:
			V2CWebSearchList.openWebSearchList(item, (dialogResult == JOptionPane.NO_OPTION));
			break;
		case 2:
			V2CMiscUtil.openLinkWithWebBrowser(item.getSearchURL());
			break;
		case 3:
			V2CMain.copyString(item.getSearchURL());
			break;
		}
	}

	String getSearchURL() { return this.sURL; }
	String getTitleString() { return this.sTitle; }

	JPanel jPanel;

	final boolean b2chKeyword;
	JComboBox jcbEntry;
	JTextField jtfSearchWord;
	V2CThreadItem vThreadItem;

	JList jlKeywords;

	V2CWebSearchEntry wtseSelected;
	String sURL;
	String sTitle;

	/**
	 * Only combo box events are handled. The active input is enabled exactly when the selected
	 * entry reports that it needs a search word.
	 */
	public void actionPerformed(final ActionEvent e) {
		if (e.getSource() == this.jcbEntry) {
			final V2CWebSearchEntry wtse = (V2CWebSearchEntry) this.jcbEntry.getSelectedItem();
			final boolean bNeeds = wtse.needsSearchWord();
			if (this.b2chKeyword) {
				this.jlKeywords.setEnabled(bNeeds);
			}
			else {
				this.jtfSearchWord.setEnabled(bNeeds);
			}
		}
	}
}
