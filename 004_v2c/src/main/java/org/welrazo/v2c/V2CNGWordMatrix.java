/*
 * Holds the NG and hide settings: class-wide flags read from the user property when the class
 * loads, plus per-thread name, mail and message NG word sets and an NGEx. Loading first runs a
 * one-time conversion of old-format NG word keys, then reads the packed recursive and
 * other-settings values. The settings dialog goes through setNGWord, then createNGWordSP, which
 * runs expiration and applied-time checks before building the dialog, then applyChanges and
 * finalizeConfig, with bConfiguring set meanwhile. Setters given decide=true save and refresh
 * panels at once; setNGFlags passes false and does one save and one refresh afterwards.
 */
package org.welrazo.v2c;

public class V2CNGWordMatrix{

	/**
	 * NG/非表示ワードのプロパティキーの接頭辞
	 */
	static final String sKeyPrefix = "ResHide.";
	/**
	 * New-format NG keys use this prefix, while the old "ResHide." name, mail and message keys
	 * remain only as conversion sources for checkNGWordFormat.
	 */
	static final String sNGWordPrefix = "ThreadView.NG";

	/**
	 * 各NGワードプロパティのキー
	 */
	static final String sNGNameKey = sNGWordPrefix + "Name:";
	static final String sNGMailKey = sNGWordPrefix + "Mail:";
	static final String sNGMessageKey = sNGWordPrefix + "Message:";

	//for conversion	
	private static final String sOldNameKey = sKeyPrefix + "Name:";
	private static final String sOldMailKey = sKeyPrefix + "Mail:";
	private static final String sOldMessageKey = sKeyPrefix + "Message:";

	/**
	 * IDを使った非表示プロパティのキー
	 */
	static final String sIDKey = sKeyPrefix + "ID:";
	
	/**
	 * IDを使った非表示プロパティのキー（板指定を可能にした拡張タイプ）
	 */
	static final String sIDExtKey = sKeyPrefix + "IDExt";

	/**
	 * Beを使った非表示プロパティのキー
	 */
	static final String sBeKey = sKeyPrefix + "Be:";

	/**
	 * 再帰的非表示プロパティのキー
	 */
	static final String sRecursiveKey = sKeyPrefix + "Recursive";

	/**
	 * 再帰設定プロパティのキー
	 */
	static final String sRecursiveConfKey = sKeyPrefix + "RecursiveConf";

	/**
	 * 透明非表示プロパティのキー
	 */
	static final String sTransparentKey = sKeyPrefix + "Transparent";

	/**
	 * 他の設定プロパティのキー
	 */
	static final String sConfKey = sKeyPrefix + "Conf";
	
	/**
	 * 非表示キャッシュを使用するかどうか
	 */
	static final String sUseCacheKey = sKeyPrefix + "UseCache";

	/**
	 * 非表示IDに有効期限を設けるか
	 */
	static final String sIDExpiresKey = sKeyPrefix + "IDExpires";

	/**
	 * One object per kind, handed to every matrix's set of that kind and passed on to
	 * V2CNGWord.getNGWord as its blSync argument.
	 */
	private static final byte[] blNGNameKey = new byte[0];
	private static final byte[] blNGMailKey = new byte[0];
	private static final byte[] blNGMessageKey = new byte[0];

	/**
	 * 再帰的に非表示にするフラグ
	 */
	static boolean bRecursive;

	/**
	 * 過去に再帰的非表示が設定されたことがあるかどうか
	 */
	static boolean bRecursiveUsed;

	/**
	 * 再帰的非表示の再帰の深さの最大値
	 */
	static int nMaxRecDepth;

	/**
	 * IDを使った再帰的非表示フラグ
	 */
	static boolean bIDRecursive;

	/**
	 * 透明レスを一律にするフラグ
	 */
	static boolean bTransparent;
	
	/**
	 * 強制途中送信を無視するフラグ
	 */
	static boolean bIgnoreItemTP;
	
	/**
	 * ポップアップ時に途中送信を透明に
	 */
	static boolean bIgnoreTPonPopup;

	/**
	 * 非表示設定を>>1にも適用するかどうか
	 */
	static boolean bApplyTo1;
	
	/**
	 * 非表示キャッシュを使用するかどうか
	 */
	static boolean bUseCache;

	/**
	 * 非表示IDに有効期限を設ける場合の期限（0なら期限なし）
	 */
	static int nIDExpires;

	/**
	 * NGEx クラス
	 */
	V2CNGEx vNGEx;
	/**
	 * NGName セット
	 */
	V2CNGWordSet vNGNameSet;

	/**
	 * NGMail セット
	 */
	V2CNGWordSet vNGMailSet;

	/**
	 * NGMessage セット
	 */
	V2CNGWordSet vNGMessageSet;

	/**
	 * NG Word 設定中かどうか
	 */
	static boolean bConfiguring;

	static{
		//NGワードの書式変換
		checkNGWordFormat();

		//その他のNG/非表示設定
		V2CProperty vUserProperty = V2CApp.getUserProperty();
		
		// The packed recursive setting supplies the ID-recursive flag and the depth, while
		// bRecursive itself is read from its own key below.
		V2CPackedPropValue vRecursiveConf = vUserProperty.getPackedValue(sRecursiveConfKey);
		if (vRecursiveConf != null) {
			bIDRecursive = vRecursiveConf.getBoolean('i');
			// Without a packed value the depth is 100, the same value saveRecursiveConf leaves
			// unstored.
			nMaxRecDepth = vRecursiveConf.getIntInRangeIfExists('D', 100, 1, 100);
		} else
			nMaxRecDepth = 100;
		
		bRecursive = vUserProperty.getBoolean(sRecursiveKey);
		bTransparent = vUserProperty.getBoolean(sTransparentKey);
		
		bUseCache = vUserProperty.getBoolean(sUseCacheKey);
		// A value of 0 or less means IDs never expire, matching setNGIDExpires, which removes the
		// key for n <= 0.
		nIDExpires = vUserProperty.getInt(sIDExpiresKey);
		
		// When the key is absent all three flags stay false, which is exactly the state saveConf
		// stores by removing the key.
		V2CPackedPropValue vConf = vUserProperty.getPackedValue(sConfKey);
		if (vConf != null) {
			bIgnoreItemTP = vConf.getBoolean('I');
			bIgnoreTPonPopup = vConf.getBoolean('P');
			bApplyTo1 = vConf.getBoolean('1');
		}
	}
	
	/**
	 * NGWordを新しい書式に書き直す
	 */
	static void checkNGWordFormat() {
		// Runs once: the flag property is written at the end even when nothing was converted. Each
		// pair is converted only if the new key is absent and the old one exists. Each old
		// "prefix:text" entry becomes "prefix:W" plus the escaped text, and entries are joined by
		// commas, so "X:foo" becomes "X:Wfoo".
		String sFlag = "NGWordConversion";
		V2CProperty vUserProperty = V2CMain.getUserProperty();
		if (vUserProperty.get(sFlag) != null)
			return;

		//old になってこれまで新NGプロパティがない場合のみ変換する
		StringBuffer sb = new StringBuffer();
		String sames[][] = { {sOldNameKey, sNGNameKey}
						   , {sOldMailKey, sNGMailKey}
						   , {sOldMessageKey, sNGMessageKey}
						   };
		for (int i = 0; i < sames.length; i++) {
			String same[] = sames[i];
			if (vUserProperty.containsKey(same[1]))
				continue;

			String s = vUserProperty.get(same[0]);
			if (s == null)
				continue;

			// The buffer is shared across the three pairs, so it is cleared to keep one kind's
			// words out of the next.
			sb.setLength(0);
			String words[] = V2CMiscUtil.split(s);
			for (int j = 0; j < words.length; j++) {
				String word = words[j];
				if (word == null || word.length() == 0)
					continue;

				// For "a:b", c=1 is below length-1=2 and the word is kept; for "ab:", c=2 is not,
				// so it is dropped along with colon-less words.
				int c = word.indexOf(':');
				//':'が無いもの、':'が最終文字のものは無視する
				if (c < 0 || c >= word.length() - 1)
					continue;

				//':'までをコピーし、続いて有効/無効を表す 'W' キャラクタを
				//加える
				sb.append(word.substring(0, c + 1));
				sb.append('W');
				// The text is escaped because entries are joined with commas below.
				sb.append(V2CMiscUtil.escapeComma(word.substring(c + 1)));
				sb.append(',');
			}
			if (sb.length() != 0) {
				// The property is written only when at least one word survived, so a list with
				// only invalid entries leaves the new key absent.
				sb.setLength(sb.length() - 1); //最後のコンマを取る
				vUserProperty.put(same[1], sb.toString());
			}
		}

		//変換は済みなので次回からは不要
		vUserProperty.put(sFlag, "done");
	}
	
	static void setNGWord(V2CThreadPanel vPanel) {
		setNGWord(vPanel, null);
	}

	static void setNGWord(V2CThreadPanel vPanel, V2CNGItem vItem) {
		// The finally clears the flag even if the dialog throws; finalizeConfig also clears it on
		// the normal path.
		bConfiguring = true;
		try {
			setNGWord0(vPanel, vItem);
		} finally {
			bConfiguring = false;
		}
	}

	/**
	 * Returns null after an error message when no thread is open. Otherwise it runs the expiration
	 * check, then the applied-time check, on all sets before the dialog is built, so the dialog
	 * starts from their updated state.
	 */
	private static V2CNGWordSP createNGWordSP(V2CThreadPanel vPanel, V2CNGItem vItem) {

		if (vPanel == null) {
			V2CSwingUtil.showErrorMessage("スレッドを開いてから実行してください。");
			return null;
		}
		V2CThreadItem vThreadItem = vPanel.getThreadItem();
		boolean isTwitter = vThreadItem.isTwitter();

		V2CNGWordMatrix vMatrix = vPanel.getNGWordMatrix();
		
		//キーワードセット関連
		V2CNameKeywordHighlightSet vNamesSet = null;
		V2CKeywordHighlightSet vKeywordsSet =  null;
		V2CNGTwitterUserSet vNGTUserSet = null;
		V2CNGTwitterClientSet vNGTClSet = null;

		// ID hiding is per board, so the list comes from the thread's board item, not from the
		// panel.
		V2CIDHideList vIDHideList = vThreadItem.getBoardItem().getIDHideList();

		if (vPanel != null) {
			vNamesSet = vPanel.getNameKWHighlightSet();
			vKeywordsSet = vPanel.getKeywordHighlightSet();
			vNGTUserSet = vPanel.getNGTwitterUserSet();
			vNGTClSet = vPanel.getNGTwitterClientSet();
		} else {
			vNamesSet = new V2CNameKeywordHighlightSet(vThreadItem);
			vKeywordsSet = new V2CKeywordHighlightSet(vThreadItem);
		}

		//保留中キーワードの期限チェック
		vMatrix.checkExpiration(vNamesSet, vKeywordsSet, vNGTUserSet, vNGTClSet);
		//適用時刻のチェック
		vMatrix.checkAppliedTimeChange(vNamesSet, vKeywordsSet, vNGTUserSet, vNGTClSet);

		boolean bApplyTo1 = vMatrix.bApplyTo1;
		return new V2CNGWordSP(vMatrix, vIDHideList,
										  vNamesSet, vKeywordsSet,
										  vNGTUserSet, vNGTClSet,
										  bApplyTo1, vItem, isTwitter);
	}

	private static void setNGWord0(V2CThreadPanel vPanel, V2CNGItem vItem) {
		V2CNGWordSP vSP = createNGWordSP(vPanel, vItem);
		if (vSP == null)
			return;

		// When a specific item was requested but the dialog could not select it, only an
		// information message is shown and no dialog opens.
		if (vItem != null && !vSP.isItemSelected()) {
			V2CSwingUtil.showInformationMessage("該当する項目が存在しません。");
			return;
		}
		
		// Changes are applied only when the dialog is confirmed, while finalizeConfig runs after
		// either answer.
		if (vSP.showDialog())
			applyChanges(vSP);
		finalizeConfig(vSP);
	}

	/**
	 * The settings dialog's NG page; null without a thread panel. Configuring lasts until
	 * finalizeConfig.
	 */
	static V2CNGWordSP getConfPanel(V2CThreadPanel vPanel) {
		V2CNGWordSP vSP = createNGWordSP(vPanel, null);
		if (vSP != null)
			bConfiguring = true;
		return vSP;
	}

	/**
	 * The >>1 flag is saved only when it differs from the value the dialog started with. Panels
	 * are always told that NG words changed. A name-keyword change takes precedence and
	 * re-highlights names and reapplies NG keywords to all panels; otherwise a plain keyword
	 * change re-highlights keywords.
	 */
	static void applyChanges(V2CNGWordSP vSP) {
		boolean bNewApplyTo1 = vSP.getApplyTo1();
		if (bNewApplyTo1 != vSP.bOrigApplyTo1) {
			V2CNGWordMatrix.bApplyTo1 = bNewApplyTo1;
			saveConf();
		}
		
		//各キーワードの変化に合わせレスのハイライトを変化
		V2CThreadPanel.notifyNGWordChanged();
		//キーワードのハイライトし直し
		if (vSP.isNameKeywordChanged()) {
			V2CName.keywordChanged();
			V2CThreadPanel.applyNGKWordToPanels();
		} else if (vSP.isKeywordChanged())
			V2CThreadPanel.keywordChanged();
	}

	static void finalizeConfig(V2CNGWordSP vSP) {
		// The dialog decides whether the extended ID-hide set needs its post-configuration step;
		// item descriptions are reset in every case.
		if (vSP.postConfigNGIDExt())
			V2CNGIDExtSet.postConfigNGIDExt();

		V2CNGEx.resetItemDescriptions();
		bConfiguring = false;
	}
	
	/**
	 * >>1にもNGを適用するか設定する
	 */
	static boolean ApplyTo1(boolean bToOne) {
		// Only the field changes here; the return value tells the caller whether a save is needed.
		if (bToOne != V2CNGWordMatrix.bApplyTo1) {
			V2CNGWordMatrix.bApplyTo1 = bToOne;
			return true;
		}
		//変化なし
		return false;
	}

	/**
	 * その他設定を保存
	 */
	static void saveConf() {
		V2CProperty vUserProperty = V2CApp.getUserProperty();
		
		// With all three flags off the key is removed rather than stored, and loading reads that
		// absence back as all false.
		if (!bIgnoreItemTP && !bIgnoreTPonPopup && !bApplyTo1)
			vUserProperty.remove(sConfKey);
		else {
			V2CPackedPropValue vConf = new V2CPackedPropValue();
			vConf.setBoolean('I', bIgnoreItemTP);
			vConf.setBoolean('P', bIgnoreTPonPopup);
			vConf.setBoolean('1', bApplyTo1);
			vUserProperty.putPackedValue(sConfKey, vConf);
		}
	}

	static void setupNGActions() {
		// Copies the current flags into the selection state of the matching toggle actions,
		// identified by these action names.
		V2CAction.setSelected("ToggleRecursiveHide", bRecursive);
		V2CAction.setSelected("ToggleIDRecursiveHide", bIDRecursive);
		V2CAction.setSelected("ToggleTransparentHide", bTransparent);
		V2CAction.setSelected("ToggleIgnoreItemTP", bIgnoreItemTP);
		V2CAction.setSelected("TogglePopupTPHide", bIgnoreTPonPopup);
		V2CAction.setSelected("ToggleUseResHideCache", bUseCache);
	}
	
	/**
	 * ユーザの指定でNG/非表示フラグをトグル
	 */
	static void setNGFlags(boolean bRecursive,
						   int nMaxRecDepth,
						   boolean bIDRecursive,
						   boolean bTransparent,
						   boolean bIgnoreItemTP,
						   boolean bTPonPopup,
						   boolean bUseCache) {

		// Every setter below gets decide=false, so none saves or refreshes by itself. useResHide
		// means the packed settings must be saved, allDecide that panels must be recomputed, and
		// recursiveChanged is passed on to that recomputation.
		boolean useResHide = false; // 設定の保存が必要か
		boolean allDecide = false;	// for setRecursiveOrTransparentHideAll()
		boolean recursiveChanged = false; // 再帰関連の設定が変わったか
		
		if (setRecursive(bRecursive, false))
			useResHide = allDecide = recursiveChanged = true;
		
		if (nMaxRecDepth != V2CNGWordMatrix.nMaxRecDepth) {
			V2CNGWordMatrix.nMaxRecDepth = nMaxRecDepth;
			useResHide = allDecide = recursiveChanged = true;
		}
		
		if (setIDRecursive(bIDRecursive, false))
			useResHide = allDecide = recursiveChanged = true;
		
		// The transparent flag is persisted under its own key by setTransparent, so only a refresh
		// is requested.
		if (setTransparent(bTransparent, false))
			allDecide = true;
		
		if (setIgnoreItemTP(bIgnoreItemTP, false)) {
			allDecide = true;
			useResHide = true;
		}
		
		// The popup setting needs saving but no panel refresh.
		if (setPopupTPHide(bTPonPopup, false))
			useResHide = true;
		
		// setUseCache writes its own key, so it takes no part in the batched save.
		setUseCache(bUseCache);
		
		// Both packed values are rewritten together even when only one of them changed.
		if (useResHide) {
			saveConf();
			saveRecursiveConf();
		}
		
		if (allDecide)
			V2CThreadPanel.setRecursiveOrTransparentHideAll(recursiveChanged);
	}
	
	/**
	 * 再帰的非表示フラグを設定
	 *
	 * @return 変更する場合は true
	 */
	static boolean setRecursive(boolean bNew, boolean decide) {
		// setBooleanUserProperty gets the old and new value and reports whether it changed, and
		// the field is updated only in that case. With decide, the packed recursive setting is
		// saved and panels are recomputed with the recursive flag set.
		if (V2CApp.setBooleanUserProperty(sRecursiveKey, bRecursive, bNew, false)) {
			V2CNGWordMatrix.bRecursive = bNew;
			if (decide) {
				saveRecursiveConf();
				V2CThreadPanel.setRecursiveOrTransparentHideAll(true);
			}
			return true;
		} else
			return false;
	}

	static boolean setIDRecursive(boolean bNew, boolean decide) {
		// The ID-recursive flag has no key of its own; it persists only inside the packed
		// recursive setting.
		if (bNew != V2CNGWordMatrix.bIDRecursive) {
			V2CNGWordMatrix.bIDRecursive = bNew;
			if (decide) {
				saveRecursiveConf();
				V2CThreadPanel.setRecursiveOrTransparentHideAll(true);
			}
			return true;
		} else
			return false;
	}

	static void saveRecursiveConf() {
		V2CProperty vUserProperty = V2CApp.getUserProperty();
		
		// The key is dropped when both flags are off and the depth is at least 100. 'D' is stored
		// only for 1..99, so depth 50 writes D=50, while depth 100 is omitted and reads back as
		// 100.
		if (!bRecursive && !bIDRecursive && nMaxRecDepth >= 100)
			vUserProperty.remove(sRecursiveConfKey);
		else {
			V2CPackedPropValue vRecursiveConf = new V2CPackedPropValue();
			vRecursiveConf.setBoolean('r', bRecursive);
			vRecursiveConf.setBoolean('i', bIDRecursive);
			int max = nMaxRecDepth;
			if (max > 0 && max < 100)
				vRecursiveConf.setInt('D', max);
			vUserProperty.putPackedValue(sRecursiveConfKey, vRecursiveConf);
		}
	}

	/**
	 * 透明レス設定フラグを設定
	 *
	 * @return 変更があった場合は true
	 */
	static boolean setTransparent(boolean bNew, boolean decide) {
		// Panels are recomputed with false because no recursive setting changed.
		if (V2CApp.setBooleanUserProperty(sTransparentKey, bTransparent, bNew, false)) {
			V2CNGWordMatrix.bTransparent = bNew;
			if (decide)
				V2CThreadPanel.setRecursiveOrTransparentHideAll(false);
			return true;
		} else
			return false;
	}
	
	/**
	 * 強制途中送信を無視する設定フラグの変更
	 */
	static boolean setIgnoreItemTP(boolean bNew, boolean decide) {
		// With decide, the packed settings are saved and panels recomputed without recursion;
		// without it the caller must do both.
		if (bNew != V2CNGWordMatrix.bIgnoreItemTP) {
			V2CNGWordMatrix.bIgnoreItemTP = bNew;
			if (decide) {
				saveConf();
				V2CThreadPanel.setRecursiveOrTransparentHideAll(false);
			}
			return true;
		}
		
		return false;
	}
	
	/**
	 * ポップアップ時に途中送信を透明にする設定フラグの変更
	 */
	static boolean setPopupTPHide(boolean bNew, boolean decide) {
		// Even with decide, this only saves; panels are not recomputed.
		if (bNew != V2CNGWordMatrix.bIgnoreTPonPopup) {
			V2CNGWordMatrix.bIgnoreTPonPopup = bNew;
			if (decide)
				saveConf();
			return true;
		}
		
		return false;
	}
	
	static void setUseCache(boolean bNew) {
		if (bUseCache != bNew) {
			bUseCache = bNew;
			// Saved immediately; unlike the other setters there is no decide step and no return
			// value.
			V2CMain.getUserProperty().putBoolean(sUseCacheKey, bNew);
		}
	}
	
	/**
	 * 非表示IDの有効期限を設定する
	 */
	static void setNGIDExpires(int n) {
		// The field keeps n even when it is negative, while the stored key exists only for
		// positive values.
		if (n != nIDExpires) {
			nIDExpires = n;
			//0以下なら期限なしとしてプロパティを削除
			V2CProperty user = V2CApp.getUserProperty();
			if (n > 0)
				user.putInt(sIDExpiresKey, n);
			else
				user.remove(sIDExpiresKey);
		}
	}

	static boolean getRecursive() {
		return bRecursive;
	}

	/**
	 * 再帰的非表示が使われたことを記録する
	 */
	static void setRecursiveUsed() {
		// The flag is sticky: nothing in this class clears it.
		if (!bRecursiveUsed)
			bRecursiveUsed = true;
	}

	static boolean getRecursiveUsed() {
		// True while recursive hiding is on, or at any time after it was once used.
		return bRecursive || bRecursiveUsed;
	}

	/**
	 * 再帰の深さの最大値を取得する
	 */
	static int getMaxRecDepth() {
		return nMaxRecDepth;
	}
	
	static boolean getIDRecursive() {
		return bIDRecursive;
	}

	/**
	 * inline 化のための item だけで済むレベルのメソッド
	 */
	static boolean isTransparent(V2CResItem v, boolean isPopup) {
		// A null item counts as transparent. In a popup with bIgnoreTPonPopup set, nothing is
		// transparent. Otherwise an item is transparent if it is a transparent NG and item
		// transparency is not ignored, or if global transparency is on and the item is NG. For
		// example, bTransparent=true and an NG item outside a popup gives true.
		return v == null
				|| (!isPopup || !bIgnoreTPonPopup)
				   && (!bIgnoreItemTP && v.isTransparentNG()
					   || bTransparent && !v.isNotNG());
	}
	
	static boolean getApplyTo1() {
		return bApplyTo1;
	}
	
	static boolean getUseCache() {
		return bUseCache;
	}
	
	static int getNGIDExpires() {
		// Returns a cutoff in calcNDate's units: with now at N and nIDExpires at 30 it returns
		// N-30, and 0 when expiry is off.
		return nIDExpires > 0 ? (V2CMiscUtil.calcNDate(System.currentTimeMillis()) - nIDExpires) : 0;
	}

	/**
	 * The three sets differ only in key, sync object, label and URL type; each loads its words
	 * from the thread's level properties.
	 */
	public V2CNGWordMatrix(V2CThreadItem vThreadItem) {
		//プロパティからのNAME/MAIL/WORD登録
		vNGNameSet = new V2CNGWordSet(vThreadItem, sNGNameKey,
									  blNGNameKey,
									  "名前",
									  2);
		vNGMailSet = new V2CNGWordSet(vThreadItem, sNGMailKey,
									  blNGMailKey,
									  "メール",
									  3);
		vNGMessageSet = new V2CNGWordSet(vThreadItem, sNGMessageKey,
										 blNGMessageKey,
										 "本文",
										 4);
		vNGEx = new V2CNGEx(vThreadItem);
	}

	/**
	 * 最初からやり直すとき
	 */
	void resetFirst() {
		// Only the three word sets are reset; the NGEx is left as it is.
		vNGNameSet.resetFirst();
		vNGMailSet.resetFirst();
		vNGMessageSet.resetFirst();
	}

	void itemChanged() {
		vNGNameSet.itemChanged();
		vNGMailSet.itemChanged();
		vNGMessageSet.itemChanged();
	}

	/**
	 * 適用時刻をチェック（現在時刻が適用時刻以降になっていないかどうか）
	 *
	 * 各セットだけではなくNGExも同様
	 */
	void checkAppliedTimeChange(V2CNameKeywordHighlightSet vNames,
								V2CKeywordHighlightSet vKeywords,
								V2CNGTwitterUserSet vNGTUser,
								V2CNGTwitterClientSet vNGTCl) {
		// One minute timestamp is shared by every check, so all sets are compared against the same
		// instant. vKeywords is called without a null check, so callers must pass a non-null set.
		int nCurrent = V2CMiscUtil.currentTimeMins();
		vNGNameSet.checkAppliedTimeChange(nCurrent);
		vNGMailSet.checkAppliedTimeChange(nCurrent);
		vNGMessageSet.checkAppliedTimeChange(nCurrent);

		// The NGEx check is a static call rather than one on vNGEx.
		V2CNGEx.checkAppliedTimeChange(nCurrent);
		
		if (vNames != null)
			vNames.checkAppliedTimeChange(nCurrent);
		vKeywords.checkAppliedTimeChange(nCurrent);
		if (vNGTUser != null)
			vNGTUser.checkAppliedTimeChange(nCurrent);
		if (vNGTCl != null)
			vNGTCl.checkAppliedTimeChange(nCurrent);
	}

	/**
	 * 保留中キーワードの期限チェック
	 */
	void checkExpiration(V2CNameKeywordHighlightSet vNames,
						 V2CKeywordHighlightSet vKeywords,
						 V2CNGTwitterUserSet vNGTUser,
						 V2CNGTwitterClientSet vNGTCl) {
		//各セットに関しての期限チェック
		int nCurrent = V2CMiscUtil.currentTimeMins();
		// Same order and the same shared timestamp as checkAppliedTimeChange; the same
		// precondition holds for vKeywords.
		vNGNameSet.checkExpiration(nCurrent);
		vNGMailSet.checkExpiration(nCurrent);
		vNGMessageSet.checkExpiration(nCurrent);

		V2CNGEx.checkExpiration(nCurrent);
		
		if (vNames != null)
			vNames.checkExpiration(nCurrent);
		vKeywords.checkExpiration(nCurrent);
		if (vNGTUser != null)
			vNGTUser.checkExpiration(nCurrent);
		if (vNGTCl != null)
			vNGTCl.checkExpiration(nCurrent);
	}
	
	void addNGName(char type, String ix, String word, boolean bRegex,
			boolean bUndo, boolean transparent) {
		// The type character picks the level inside V2CNGWordSet.add, and an unknown character
		// adds nothing.
		vNGNameSet.add(type, ix, word, bRegex, bUndo, transparent);
	}
	void addNGMail(char type, String ix, boolean bRegex, boolean bUndo) {
		// Mail entries have no separate display text and no transparent flag; the shorter add
		// leaves text null and transparency off.
		vNGMailSet.add(type, ix, bRegex, bUndo);
	}
	void addNGWord(char type, String ix, String word, boolean bRegex,
			boolean bUndo, boolean transparent) {
		vNGMessageSet.add(type, ix, word, bRegex, bUndo, transparent);
	}

	V2CNGWordSet getNGName() {
		return vNGNameSet;
	}
	V2CNGWordSet getNGMail() {
		return vNGMailSet;
	}
	V2CNGWordSet getNGMessage() {
		return vNGMessageSet;
	}
	V2CNGEx getNGEx() {
		return vNGEx;
	}
}
