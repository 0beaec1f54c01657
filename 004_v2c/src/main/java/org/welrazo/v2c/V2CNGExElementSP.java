/*
 * A Swing panel that edits one NGEx item. It has nine SimpleEntry rows: thread title, URL, name,
 * mail, ID, ID suffix, Be, aux and message. Each row is preloaded from the matching element of the
 * item, and a checkbox for adding to NGID sits below them. showDialog shows the panel repeatedly
 * and builds a V2CNGExElement from every checked row. It reopens the dialog on invalid input or
 * when only thread rows are filled, and otherwise hands the array to setElements. Each row tracks
 * input-method composition and checks or unchecks itself when its text goes between empty and
 * non-empty, but only after the outer constructor has set bInitialized.
 */
package org.welrazo.v2c;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;
import java.text.AttributedCharacterIterator;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * NGEx項目の詳細設定を行うパネル。
 */
public class V2CNGExElementSP extends JPanel {
	/** このページが表示を行う NGExItem */
	final V2CNGExItem vNGExItem;

	/** 対象スレッドの「スレタイ」と呼ばれる部分を格納する */
	SimpleEntry seThreadTitle;
	/** 対象スレッドのURLを格納する */
	SimpleEntry seThreadURL;
	/** 名前としてマッチングさせる内容を表す */
	SimpleEntry seName;
	/** メールとしてマッチングさせる内容を表す */
	SimpleEntry seMail;
	SimpleEntry seID;
	SimpleEntry seIDExt;
	SimpleEntry seBe;
	SimpleEntry seAux;
	SimpleEntry seMessage;

	/** NGID に追加するかどうかの指定 */
	JCheckBox jcbAddToNGID;

	/** true なら初期化完了状態 */
	boolean bInitialized;

	/** 文字列エントリ格納用ロジカルグループ */
	class SimpleEntry extends JPanel implements DocumentListener,
	/** エントリの入力に日本語入力の変換中かチェックするためのリスナー */
	InputMethodListener {
		final boolean bIDExt;	// IDExt の C, R が無効なことを知るために
		final boolean bBe;		// Be の C, R が無効なことを知るために
		JCheckBox jcbLabel;
		JTextField jtfWords;
		JCheckBox jcbNot;
		JCheckBox jcbRegExp;
		JCheckBox jcbCaseSens;
		/**
		 * Text length last seen while no input-method composition was pending; changedUpdate
		 * compares the new length with it.
		 */
		int nCharCount;
		/**
		 * Both counts come from input method events; while they differ, composition is in progress
		 * and document changes are ignored.
		 */
		int nCommittedCharacterCount;
		int nCombinedCharacterCount;
		SimpleEntry(String sTitle, V2CNGExElement nee, boolean bIDExt, boolean bBe) {
			super(new GridBagLayout());
			this.bIDExt = bIDExt;
			this.bBe = bBe;
			boolean bRestricted = (bIDExt || bBe);
			GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();
			gbc.insets = new Insets(2, 2, 2, 0);
			JCheckBox jcb = new JCheckBox(sTitle);
			this.jcbLabel = jcb;
			jcb.setFocusable(false);
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = 1.0;
			add(jcb, gbc);
			gbc.fill = GridBagConstraints.NONE;
			gbc.weightx = 0;
			++gbc.gridx;
			JTextField jtf = new V2CTextField(30);
			this.jtfWords = jtf;
			jtf.addInputMethodListener(this);
			jtf.getDocument().addDocumentListener(this);
			gbc.insets = new Insets(2, 0, 2, 4);
			add(jtf, gbc);
			++gbc.gridx;
			gbc.insets = new Insets(2, 0, 2, 0);
			this.jcbNot = createCheckBox("!", "論理反転", false, this, gbc);
			this.jcbRegExp = createCheckBox("RE", (bRestricted ? null : "正規表現"), false, this, gbc);
			this.jcbCaseSens = createCheckBox("A/a", (bRestricted ? null : "大/小文字を区別"), false, this, gbc);
			// IDExt, Be の場合は無条件で Regex, CaseSens を無効とする
			if (bRestricted) {
				jcbRegExp.setEnabled(false);
				jcbCaseSens.setSelected(true);
				jcbCaseSens.setEnabled(false);
			}
			if (nee != null) {
				jcb.setSelected(true);
				jtf.setText(nee.sRawWord);
				jcbNot.setSelected(nee.bNot);
				jcbRegExp.setSelected(nee.bRegEx);
				jcbCaseSens.setSelected(nee.bCaseSens);
			} else {
				// New rows default to case-sensitive.
				jcbCaseSens.setSelected(true);
			}
		}

		/* implements DocumentListener */

		public void insertUpdate(DocumentEvent e) {
			changedUpdate(e);
		}
		public void removeUpdate(DocumentEvent e) {
			changedUpdate(e);
		}
		public void changedUpdate(DocumentEvent e) {
			// 日本語入力の変換途中は処理しない
			if (nCommittedCharacterCount != nCombinedCharacterCount) return;
			// The count is updated even before bInitialized, so the text loaded by the constructor
			// becomes the baseline.
			int nOldCharCount = nCharCount;
			int nNewCharCount = jtfWords.getText().length();
			nCharCount = nNewCharCount;
			if (!bInitialized) return;
			// 空→文字数 の場合に有効にする
			// 文字数→空 の場合に無効にする
			boolean bAlterMode;
			// Example: going from 0 to 3 characters checks the row, 3 to 0 unchecks it, and 2 to 5
			// leaves any manual choice untouched.
			if (nOldCharCount == 0 && nNewCharCount > 0) {
				bAlterMode = true;
			} else
			if (nOldCharCount > 0 && nNewCharCount == 0) {
				bAlterMode = false;
			} else {
				return;
			}
			JCheckBox jcb = jcbLabel;
			if (jcb.isSelected() != bAlterMode) jcb.setSelected(bAlterMode);
		}

		/* implements InputMethodListener */

		public void inputMethodTextChanged(InputMethodEvent e) {
			nCommittedCharacterCount = e.getCommittedCharacterCount();
			AttributedCharacterIterator aci = e.getText();
			if (aci != null) {
				// The event text covers committed and composed characters, so it equals the
				// committed count only when nothing is left in composition.
				nCombinedCharacterCount = aci.getEndIndex() - aci.getBeginIndex();
			} else {
				nCombinedCharacterCount = 0;
			}
		}
		public void caretPositionChanged(InputMethodEvent e) { }
	}

	/** 指定された NGExItem を管理対象とするページを生成する。 */
	public V2CNGExElementSP(V2CNGExItem vNGExItem) {
		super(new GridBagLayout());
		this.vNGExItem = vNGExItem;
		// Both group panels share gbc, so gridy is reset to 0 before the NG word panel is filled.
		GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		// 対象スレッド関連の入力領域
		JPanel jpThread = new JPanel(new GridBagLayout());
		jpThread.setBorder(new TitledBorder("対象スレッド指定"));
		seThreadTitle = new SimpleEntry("ｽﾚﾀｲ:", vNGExItem.vNGExThreadTitle, false, false);
		jpThread.add(seThreadTitle, gbc);
		++gbc.gridy;
		seThreadURL = new SimpleEntry("URL:", vNGExItem.vNGExThreadURL, false, false);
		jpThread.add(seThreadURL, gbc);
		++gbc.gridy;
		// NGワード関連の入力領域
		gbc.gridy = 0;
		JPanel jpNG = new JPanel(new GridBagLayout());
		jpNG.setBorder(new TitledBorder("NGワード"));
		seName = new SimpleEntry("名前:", vNGExItem.vNGExName, false, false);
		jpNG.add(seName, gbc);
		++gbc.gridy;
		seMail = new SimpleEntry("ﾒｰﾙ:", vNGExItem.vNGExMail, false, false);
		jpNG.add(seMail, gbc);
		++gbc.gridy;
		seID = new SimpleEntry("ID:", vNGExItem.vNGExID, false, false);
		jpNG.add(seID, gbc);
		++gbc.gridy;
		seIDExt = new SimpleEntry("ID末尾:", vNGExItem.vNGExIDExt, true, false);
		jpNG.add(seIDExt, gbc);
		++gbc.gridy;
		seBe = new SimpleEntry("Be:", vNGExItem.vNGExBe, false, true);
		jpNG.add(seBe, gbc);
		++gbc.gridy;
		seAux = new SimpleEntry("Aux:", vNGExItem.vNGExAux, false, false);
		jpNG.add(seAux, gbc);
		++gbc.gridy;
		seMessage = new SimpleEntry("本文:", vNGExItem.vNGExMessage, false, false);
		jpNG.add(seMessage, gbc);
		++gbc.gridy;
		GridBagConstraints gbcTop = V2CSwingUtil.createGridBagConstraints();
		gbcTop.fill = GridBagConstraints.HORIZONTAL;
		gbcTop.weightx = 1.0;
		add(jpThread, gbcTop);
		gbcTop.gridy++;
		add(jpNG, gbcTop);
		gbcTop.gridy++;
		gbcTop.insets = new Insets(2, 20, 2, 20);
		jcbAddToNGID = V2CSwingUtil.addCheckBox("NGIDに自動で追加", vNGExItem.isAddToNGID(), this, gbcTop, true);
		// bInitialized is set last, so document events fired while rows load their text do not
		// toggle their checkboxes.
		bInitialized = true;	// 全て追加完了したら初期化完了
	}
	private static JCheckBox createCheckBox(
			String sTitle, String sTip, boolean bSelected,
			JPanel jp, GridBagConstraints gbc) {
		JCheckBox jcb = new JCheckBox(sTitle, bSelected);
		jcb.setFocusable(false);
		jcb.setToolTipText(sTip);
		jp.add(jcb, gbc);
		// Advancing gridx places each new checkbox to the right of the one before it.
		++gbc.gridx;
		return jcb;
	}
	boolean showDialog() {
		// Each pass shows the dialog again with the fields as the user left them; when the dialog
		// call returns false, the method returns false and nothing is saved.
		l: while (V2CSwingUtil.showDialogWithFocusRequest(this, "NGEx詳細設定", seMessage.jtfWords)) {
			SimpleEntry[] ase = {
					seThreadTitle, seThreadURL, seName, seMail, seID,
					seIDExt, seBe, seAux, seMessage};
			String[] asTitles = {
					"スレタイ", "URL", "名前", "メール", "ID", "ID末尾",
					"Be", "補助情報", "本文" };
			// anee uses the same indexes as ase and stays null for unchecked or empty rows.
			V2CNGExElement[] anee = new V2CNGExElement[ase.length];
			boolean bFoundFilled = false;
			for (int n = 0; n < ase.length; ++n) {
				SimpleEntry se = ase[n];
				if (!se.jcbLabel.isSelected()) continue;
				String sWord = se.jtfWords.getText();
				if (sWord.length() == 0) {
					// A checked but empty row is unchecked and skipped without an error.
					se.jcbLabel.setSelected(false);
					continue;
				}
				V2CNGExElement nee = V2CNGExElement.createElement(
						sWord,
						se.jcbNot.isSelected(),
						se.jcbRegExp.isSelected(),
						se.jcbCaseSens.isSelected(),
						se.bIDExt, se.bBe);
				if (nee == null) {
					V2CSwingUtil.showErrorMessage(asTitles[n] + " の入力が不正です。");
					// continue l abandons this pass, and the dialog reopens after the message.
					continue l;
				}
				anee[n] = nee;
				// 対象スレッド指定以外の入力があるか
				if (n >= 2) bFoundFilled = true;
			}
			if (!bFoundFilled) {
				V2CSwingUtil.showErrorMessage("NGワードが入力されていません。");
				continue;
			}
			// The method returns only when setElements reports success; otherwise it shows an
			// error and the dialog reopens.
			if (vNGExItem.setElements(anee, jcbAddToNGID.isSelected())) {
				return true;
			}
			V2CSwingUtil.showErrorMessage("設定に失敗しました（原因不明）。");
		}
		return false;
	}
}
