/*
 * Builds a Swing settings panel where, for each mouse-operation target, a row of combo boxes lets
 * the user pick an action code for each click character in clMouseClick, and writes the choices
 * back into the matching V2CMouseClickManager. createSPs stores two subclass instances in the
 * static vlMouseOperationSP. createEntry, called once per target, lazily adds one shared target
 * selector and one CardLayout panel to the caller's panel and registers a card per target. Any
 * selection edit sets bChanged through the listeners. saveStates later walks the stored instances,
 * lets each write back through saveState, and calls V2CMouseClickManager.saveCond once if any did.
 */
package org.welrazo.v2c;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashMap;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

abstract class V2CMouseOperationSP implements ItemListener, ActionListener {
	/**
	 * One item of the target selector: toString supplies the shown label, sTarget is both the card
	 * name and the manager key used on save, and the combo array is that target's per-click row.
	 */
	private static class TargetHolder {
		final String sLabel;
		final String sTarget;
		final JComboBox[] jcblComboBoxes;

		TargetHolder(String sLabel, String sTarget, JComboBox[] jcblComboBoxes) {
			this.sLabel = sLabel;
			this.sTarget = sTarget;
			this.jcblComboBoxes = jcblComboBoxes;
		}

		public String toString() {
			return sLabel;
		}
	}

	private static class ActionHolder {
		String sAction;
		String sLabel;

		/**
		 * The label comes from hmLabels, falling back to a fixed default text when the code is
		 * null or absent, so unknown codes still display and a null code can be chosen.
		 */
		ActionHolder(String sAction) {
			this.sAction = sAction;
			String s = (sAction != null) ? (String) hmLabels.get(sAction)
					: null;
			sLabel = (s != null) ? s : "なし";
		}

		public String toString() {
			return sLabel;
		}
	}

	/**
	 * Maps action codes to display labels; only ActionHolder reads it, so a code missing here
	 * shows the default label instead of failing.
	 */
	private static HashMap hmLabels = new HashMap();
	static {
		hmLabels.put("EX", "外部ブラウザで開く");

		hmLabels.put("WC", "ブラウザで開く （現在のタブ）");
		hmLabels.put("WN", "ブラウザで開く （新しいタブ）");
		hmLabels.put("OC", "開く （現在のタブ）");
		hmLabels.put("ON", "開く （新しいタブ）");
		hmLabels.put("BN", "裏で開く （新しいタブ）");

		hmLabels.put("lU", "更新チェック");
		hmLabels.put("lR", "巡回");
		hmLabels.put("lA", "更新チェック＋巡回");
		hmLabels.put("lT", "全板＆お気に入りタブの更新");

		hmLabels.put("tU", "スレッドの更新");
		hmLabels.put("tC", "全スレッドタブの更新チェック");
		hmLabels.put("tR", "全スレッドタブの未取得レスを取得");
		hmLabels.put("tA", "全スレッドタブの更新");
		hmLabels.put("tN", "次スレ検索");
		hmLabels.put("tS", "オートリロード開始");

		hmLabels.put("fF", "絞り込み実行");
		hmLabels.put("fD", "表示を元に戻す");
		hmLabels.put("fC", "入力をクリア");
		hmLabels.put("fN", "前方検索");
		hmLabels.put("fP", "後方検索");

		hmLabels.put("RL", "履歴の削除");

		hmLabels.put("PO", "画像ポップアップ（原寸）");
		hmLabels.put("PS", "画像ポップアップ（スケール表示）");
		hmLabels.put("PZ", "画像ポップアップ（最大表示）");
		hmLabels.put("PR", "画像ポップアップ（縮小表示）");
		hmLabels.put("PA", "画像ポップアップ（枠に合わせる）");

		hmLabels.put("VO", "ビューアで開く（原寸）");
		hmLabels.put("VS", "ビューアで開く（スケール表示）");
		hmLabels.put("VZ", "ビューアで開く（最大表示）");
		hmLabels.put("VR", "ビューアで開く（縮小表示）");
		hmLabels.put("VA", "ビューアで開く（枠に合わせる）");

		hmLabels.put("PF", "元レスをポップアップ表示");

		hmLabels.put("PH", "履歴情報の表示");
		hmLabels.put("PX", "履歴情報の表示（Exif情報無し）");

		hmLabels.put("SI", "名前を付けて画像を保存");
		hmLabels.put("SS", "画像を直接保存");

		hmLabels.put("CT", "サムネイル画像の作成");

		hmLabels.put("FL", "画像ファイルの再ダウンロード");
		hmLabels.put("DI", "画像ファイルのダウンロード");
		hmLabels.put("DA", "画像ファイルの強制ダウンロード");
		hmLabels.put("DM", "画像ファイルのダウンロード（モザイク）");

		hmLabels.put("PM", "動画ポップアップ");

		hmLabels.put("BI", "Be情報ポップアップ（無ければ取得）");
		hmLabels.put("BA", "Be情報ポップアップ（常に取得）");
		hmLabels.put("BF", "Be詳細情報ポップアップ");
		hmLabels.put("BP", "同一Beのレスポップアップ");

		hmLabels.put("PT", "レスポップアップ");
		hmLabels.put("PI", "リンク情報ポップアップ");

		hmLabels.put("JR", "レス番号へジャンプ");

		hmLabels.put("NP", "名前欄ポップアップ");
		hmLabels.put("UP", "ユーザ名ポップアップ");

		hmLabels.put("TP", "ユーザ名(+RT)ポップアップ");
		hmLabels.put("RP", "関連ユーザポップアップ");
		hmLabels.put("CP", "全返信先ポップアップ");
		hmLabels.put("MP", "Mentionポップアップ");
		hmLabels.put("IP", "IDポップアップ");
		hmLabels.put("AP", "ID別名ポップアップ");

		hmLabels.put("IH", "非表示のIDに追加");
		hmLabels.put("IT", "非表示のIDに追加（透明）");

		hmLabels.put("VP", "ユーザポップアップ");
		hmLabels.put("PP", "ユーザ＆Tweetのユーザポップアップ");

		hmLabels.put("HP", "ハッシュタグポップアップ");

		hmLabels.put("UI", "ユーザ情報表示");

		hmLabels.put("RF", "抽出を解除");

		hmLabels.put("DP", "アイコンをダウンロード");

		hmLabels.put("TF", "お気に入りに追加・解除");

		hmLabels.put("RT", "リツイート");

		hmLabels.put("RS", "このTweetに返信");
		hmLabels.put("RA", "全員に返信");

		hmLabels.put("XT", "外部ブラウザでTweetを開く");

		hmLabels.put("SU", "ユーザを検索");
		hmLabels.put("UT", "ユーザのUserTimeLineを開く");
		hmLabels.put("XU", "外部ブラウザでユーザのページを開く");
	}

	/**
	 * Holds the instances from the latest createSPs call; saveStates clears it.
	 */
	static V2CMouseOperationSP[] vlMouseOperationSP;

	JPanel jPanel = new JPanel(new GridBagLayout());
	JComboBox jcbTarget;
	CardLayout vCardLayout;
	JPanel jEntryPanel;

	final String sTabText;
	/**
	 * Index i here, in plActionLabel and in each target's combo array all refer to the same click,
	 * and the length fixes how many rows createEntry builds; it must be set before createEntry or
	 * saveState runs.
	 */
	char[] clMouseClick;
	/**
	 * Set by any item event or by an action event not from jcbTarget; saveState writes nothing
	 * while it is false.
	 */
	boolean bChanged;

	static V2CMouseOperationSP[] createSPs() {
		V2CMouseOperationSP[] pv = V2CMouseOperationSP.vlMouseOperationSP = new V2CMouseOperationSP[] {
				new V2CMouseClickSP("マウスクリック"), new V2CMouseOverSP("マウスオーバー") };
		return pv;
	}

	static void saveStates() {
		V2CMouseOperationSP[] pv = V2CMouseOperationSP.vlMouseOperationSP;
		if (pv == null)
			return;
		// Cleared before saving so a repeated call returns early until createSPs runs again.
		V2CMouseOperationSP.vlMouseOperationSP = null;
		boolean b = false;
		// No short-circuit: every instance saves even after one has returned true.
		for (int i = 0; i < pv.length; i++)
			if (pv[i].saveState())
				b = true;
		if (b)
			V2CMouseClickManager.saveCond();
	}

	public V2CMouseOperationSP(String sTabText) {
		this.sTabText = sTabText;
	}

	JPanel getPanel() {
		return jPanel;
	}

	/**
	 * Moving gbc one column right lets consecutive calls lay the red labels out in a row.
	 */
	void apppendClickLabel(String s, Font font, GridBagConstraints gbc) {
		JLabel jl = new JLabel(s);
		jl.setForeground(Color.RED);
		jl.setFont(font);
		jPanel.add(jl, gbc);
		gbc.gridx++;
	}

	void createEntry(String sLabel, String sHeader, String sTarget,
			String[] plAction, String[] plActionLabel, boolean bExtend,
			JPanel jp1, GridBagConstraints gbc1) {

		// 項目パネルの作成

		JPanel jp2 = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();

		// ヘッダーラベルの追加

		if (sHeader != null) {
			gbc.insets = new Insets(0, 30, 2, 2);
			jp2.add(new JLabel(sHeader), gbc);
			gbc.gridy++;
		}

		// 各項目パネルの作成

		gbc.gridwidth = 1;
		ActionHolder[] pcAct = new ActionHolder[plAction.length];
		for (int i = 0; i < plAction.length; i++) {
			pcAct[i] = new ActionHolder(plAction[i]);
		}
		char[] pcmc = clMouseClick;
		int iLength = pcmc.length;
		JComboBox[] jcblComboBoxes = new JComboBox[iLength];
		// Without a manager nothing is added, so this target never appears in the selector or gets
		// saved.
		V2CMouseClickManager vmcm = V2CMouseClickManager.get(sTarget);
		if (vmcm == null)
			return;

		gbc.gridx = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(2, 4, 2, 4);
		for (int i = 0; i < iLength; i++) {
			// plActionLabel must have at least clMouseClick.length entries.
			jp2.add(new JLabel(plActionLabel[i]), gbc);
			gbc.gridx++;
			JComboBox jcb = V2CSwingUtil.createComboBox(pcAct);
			jcblComboBoxes[i] = jcb;
			jcb.setFocusable(false);
			jcb.setMaximumRowCount(20);
			String sAct = vmcm.getClickAction(pcmc[i]);
			// A null or unlisted stored action leaves index 0; for plAction {null, "EX"} and a
			// stored "WC" the first item is selected.
			int index = 0;
			if (sAct != null) {
				for (int j = 0; j < plAction.length; j++)
					if (sAct.equals(plAction[j])) {
						index = j;
						break;
					}
			}
			jcb.setSelectedIndex(index);
			// Added after setSelectedIndex so the initial selection does not set bChanged.
			jcb.addItemListener(this);
			jp2.add(jcb, gbc);
			gbc.gridx = 0;
			gbc.gridy++;
		}
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridy++;

		// コンボボックスの作成

		JComboBox jcb = jcbTarget;
		// Only the first call creates the selector in jp1; later calls reuse it, and its action
		// events go to actionPerformed to switch cards.
		if (jcb == null) {
			jcb = V2CSwingUtil.createComboBox();
			jcbTarget = jcb;
			jcb.setFocusable(false);
			jcb.setMaximumRowCount(20);
			jcb.addActionListener(this);
			gbc1.insets = new Insets(5, 10, 5, 10);
			jp1.add(jcb, gbc1);
			gbc1.gridy++;
		}

		// カードレイアウトパネルの作成

		JPanel jp = jEntryPanel;
		// Only the first call creates the card panel below the selector, stretched horizontally;
		// weightx and fill are reset afterwards so later jp1 cells are not stretched.
		if (jp == null) {
			vCardLayout = new CardLayout();
			jp = jEntryPanel = new JPanel(vCardLayout);
			gbc1.insets = new Insets(5, 5, 5, 5);
			gbc1.fill = GridBagConstraints.BOTH;
			gbc1.weightx = 1;
			jp1.add(jp, gbc1);
			gbc1.weightx = 0;
			gbc1.fill = GridBagConstraints.NONE;
			gbc1.gridy++;
		}

		// カードレイアウトに項目パネルを追加

		jp.add(jp2, sTarget);

		// コンボボックスに項目を追加

		jcb.addItem(new TargetHolder(sLabel, sTarget, jcblComboBoxes));
	}

	public void actionPerformed(ActionEvent ae) {
		// Selector events show the card whose name is the selected target's sTarget.
		if (ae.getSource() == jcbTarget) {
			TargetHolder th = (TargetHolder) jcbTarget.getSelectedItem();
			vCardLayout.show(jEntryPanel, th.sTarget);
		} else {
			bChanged = true;
		}
	}

	public void itemStateChanged(ItemEvent ie) {
		bChanged = true;
	}

	String getTabText() {
		return sTabText;
	}

	/**
	 * Returns true only when bChanged is set and the selector exists; targets are visited from
	 * last to first, and each row's choice goes to the click character at the same index.
	 */
	boolean saveState() {
		if (!bChanged)
			return false;
		char[] chl = clMouseClick;
		int iLength = chl.length;
		JComboBox jcb = jcbTarget;
		if (jcb == null)
			return false;
		for (int ii = jcb.getItemCount() - 1; ii >= 0; ii--) {
			TargetHolder th = (TargetHolder) jcb.getItemAt(ii);
			V2CMouseClickManager vmcm = V2CMouseClickManager.get(th.sTarget);
			JComboBox[] pjcb = th.jcblComboBoxes;
			// A target whose manager has since disappeared is skipped rather than failing the
			// whole save.
			if (vmcm == null || pjcb == null)
				continue;

			for (int i = 0; i < iLength; i++) {
				ActionHolder ah = (ActionHolder) pjcb[i].getSelectedItem();
				// A missing selection leaves that click's stored action unchanged.
				if (ah == null)
					continue;
				// The default entry's sAction can be null and is passed on as is.
				vmcm.setClickAction(chl[i], ah.sAction);
			}
		}
		return true;
	}
}
