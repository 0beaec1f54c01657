package org.welrazo.v2c;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.Map;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Thread view panel. All changes to the updating state go through setUpdating, which holds
 * vUpdLockObj. Tweet edits below assume the res list is in ascending tweet-ID order.
 */
public class V2CThreadPanel extends V2CAbstractThreadPanel implements FocusListener {
	
	static boolean bJumpToNewResAutomatically;
	
	//状態
	
	V2CWritePanel vwpWritePanel;							//書き込みパネル
	
	boolean bSaveRequest;									//次セーブ予約中
	boolean bUpdateRequest;									//次更新予約中
	
	boolean bUpdatingOnline;								//オンライン更新中
	
	boolean bNew;											//新規
	
	boolean bAutoLoad;										//自動ロード
	boolean bLoadOnly;										//ロードのみ
	
	boolean bGoToLastViewPosition;							//次ロード時に最後の表示位置に移動
	
	//更新用定期実行タイマ
	javax.swing.Timer tTwitterReloadTimer;
	boolean bTwitterFirstUpdateChecked;
	
	//ユーザーストリーム
	V2CTwitterUserStream vTwitterUserStream;
	
	//更新用ロックオブジェクト
	private final Object vUpdLockObj = new Object();
	
	//--------------------
	//-- アクセッサ
	//--------------------
	V2CNGTwitterUserSet getNGTwitterUserSet() { return vNGTwitterUserSet; }
	V2CNGTwitterClientSet getNGTwitterClientSet() { return vNGTwitterClientSet; }
	
	//テキストマーカー・レスメモ
	V2CTextMarker getTextMarker() { return vTextMarker; }
	V2CResNote getResNote() { return vResNote; }
	
	//スレフィルタ
	V2CThreadFilterSelector getThreadFilterSelector() { return vThreadFilterSelector; }
	
	//--------------------
	//-- フローティング
	//--------------------
	
	//フローティング切替
	void toggleFloating() {
		
		//フローティングパネルなら
		if (vppChild instanceof V2CThreadPopup)
			((V2CThreadPopup)vppChild).toggleFloating(true);	//フローティング切替
	}
	
	//--------------------
	//-- 表示順処理
	//--------------------
	
	//表示順を反転する
	void revertDisplayIndices() {
		
		//Twitterでなければ中止
		if (!bTwitter)
			return;
		
		//表示順序反転
		V2CMiscUtil.revertIntArray(nlDisplayIndex, nDisplayIndex);
	}
	
	//--------------------
	//-- ツイートの反映
	//--------------------
	
	//ユーザーのツイート再計算
	void recalcTweetsOfUserID(long lUserID) {
		boolean bFound = false;
		
		V2CTwitterThreadRes vtrThreadRes = (V2CTwitterThreadRes) this.vtrThreadRes;
		int[] nlNLines = this.nlNLines;	//高速化
		for (int i = vtrThreadRes.getNRes()-1; i >= 0; --i) {
			V2CTweetItem vtiTweetItem = vtrThreadRes.getTweetItem(i);
			if (vtiTweetItem != null &&
					lUserID == vtiTweetItem.getUserID()) {
				int nNLines = nlNLines[i];
				if (nNLines > 0) {
					bFound = true;
					// Negating the line count forces a recalculation but keeps the old height.
					// Only positive counts are flipped, so a repeated call for the same user does
					// not flip them back.
					nlNLines[i] = -nNLines;
				}
			}
		}
		
		if (bFound)
			checkContentHeight();
	}
	
	//--------------------
	//-- ファボ更新
	//--------------------
	
	//ツイートのファボ更新
	void updateTweetFavoritedState(long lTweetID, V2CTwitterUser vtuFavoriter
			, boolean bFavorited, Map mapNewTweet) {
		
		//ファボすべきでなければ無視
		if (!V2CTwitterBBS.shouldChangeFavoritedState(vtiThreadItem, vtuFavoriter))
			return;
		
		V2CTwitterThreadRes vtrThreadRes = (V2CTwitterThreadRes) this.vtrThreadRes;
		
		if (V2CTwitterBBS.isFavoriteThread(vtiThreadItem)) {	//ファボ履歴スレなら
			if (bFavorited) {									//ファボなら
				//ツイートがなければ終了
				if (mapNewTweet == null)
					return;
				
				//最後からnResだけ遡る
				V2CTweetItem vtiBefore = null;
				// The list is scanned from the newest entry. vtiBefore ends as the oldest entry
				// with a larger ID. Example: IDs 10, 20, 30 and a new ID 25 give vtiBefore = 30,
				// and the scan stops at 20. An equal ID means the tweet is already present, so it
				// is not inserted twice.
				for (int i = vtrThreadRes.getNRes()-1; i >= 0; --i) {
					V2CTweetItem vtiTweetItem = vtrThreadRes.getTweetItem(i);
					if (vtiTweetItem != null) {
						long lListTweetID = vtiTweetItem.getTweetID();
						if (lListTweetID == lTweetID)			//既に挿入済みなら
							return;
						else if (lListTweetID < lTweetID)		//挿入位置なら
							break;
						else
							vtiBefore = vtiTweetItem;
					}
				}
				
				//更新中でなければ
				if (!bUpdating) {
					//ツイート挿入
					vtrThreadRes.insertTweetFrom(vtiBefore, mapNewTweet);
				}
			} else											//アンファボなら
				updateTweetDeleteState(lTweetID, false, true);	//ツイート削除状態更新
			
			//終了
			return;
		}
		
		//最後からnResだけ遡る
		for (int i = vtrThreadRes.getNRes()-1; i >= 0; --i) {
			V2CTweetItem vtiTweetItem = vtrThreadRes.getTweetItem(i);
			// Matching on the original tweet ID lets a retweet entry reflect the favorite. Only
			// the newest match is updated.
			if (vtiTweetItem != null &&
					vtiTweetItem.getOriginalTweetID() == lTweetID) {
				//現在のファボ状態を更新
				vtiTweetItem.setFavorited(bFavorited);
				//ファボ通知マークを付ける
				vtrThreadRes.markFavorited(vtiTweetItem);
				break;
			}
		}
		
		//全体再描画
		forceRepaintChildren();
	}
	
	//--------------------
	//-- RTの反映
	//--------------------
	
	//ツイート追加
	void addTwitterRetweet(long lTweetID, V2CTwitterUser vtuRetweeter, Map mapNewTweet) {
		//ツイートがなければ終了
		if (mapNewTweet == null)
			return;
		
		//追加すべきでなければ無視
		if (!V2CTwitterBBS.shouldAddTwitterRetweet(vtiThreadItem, vtuRetweeter))
			return;
		
		V2CTwitterThreadRes vtrThreadRes = (V2CTwitterThreadRes) this.vtrThreadRes;
		
		//最後からnResだけ遡る
		V2CTweetItem vtiBefore = null;
		// Same backward scan as for favorites: an equal ID returns, and the first smaller ID marks
		// the insertion point.
		for (int i = vtrThreadRes.getNRes()-1; i >= 0; --i) {
			V2CTweetItem vtiTweetItem = vtrThreadRes.getTweetItem(i);
			if (vtiTweetItem != null) {
				long lListTweetID = vtiTweetItem.getTweetID();
				if (lListTweetID == lTweetID)			//既に挿入済みなら
					return;
				else if (lListTweetID < lTweetID)		//挿入位置なら
					break;
				else
					vtiBefore = vtiTweetItem;
			}
		}
		
		//更新中でなければ
		if (!bUpdating) {
			//ツイート挿入
			vtrThreadRes.insertTweetFrom(vtiBefore, mapNewTweet);
		}
	}
	
	//--------------------
	//-- 削除更新
	//--------------------
	
	//ツイート削除更新
	void updateTweetDeleteState(long lTweetID,
			boolean bDeleteKey, boolean bUnfavorited) {
		
		//コンフィグ参照
		if (!V2CTwitterBBS.shouldUpdateDeleteState(vtiThreadItem, bDeleteKey))
			return;
		
		V2CTwitterThreadRes vtrThreadRes = (V2CTwitterThreadRes) this.vtrThreadRes;
		
		//最後からnResだけ遡る
		for (int i = vtrThreadRes.getNRes()-1; i >= 0; --i) {
			V2CTweetItem vtiTweetItem = vtrThreadRes.getTweetItem(i);
			
			if (vtiTweetItem != null && vtiTweetItem.getTweetID() == lTweetID) {	//発見したら
				//スレが隠しスレなら
				if (V2CTwitterBBS.hasHiddenDatName(vtiThreadItem))
					vtrThreadRes.deleteTweetFromHiddenThread(vtiTweetItem);	//隠しスレからツイート削除
				else {
					//表示位置記録
					rememberViewPosition();
					//ツイート削除
					if (vtrThreadRes.removeTweet(vtiTweetItem)) {
						// Zero means "not measured", so the height and width of this index are
						// recalculated.
						nlNLines[i] = 0;	//高さ再計算
						nlWidths[i] = 0;	//幅再計算
						//再フィルタ
						forceResetDisplay();
						//削除マーク設定
						vtrThreadRes.markDeleted(vtiTweetItem);
					}
				}
				
				//終了
				break;
			}
		}
	}
	
	//--------------------
	//-- 表示位置処理
	//--------------------
	
	//表示位置を復元する
	void restoreViewPosition(int n) {
		//表示位置がなければ無視
		int[] nlIDs = vtiThreadItem.getViewPos();
		if (nlIDs == null)
			return;
		
		//表示位置取得
		int nPos = nlIDs[0], nIndent = nlIDs[1];
		// Shifts the saved position back by n. Example: position 10 with n = 3 gives 7. Position 2
		// with n = 3 falls before the start, so it becomes -1 with indent 0.
		if (n > 0) {		//補正が必要なら
			//nだけマイナス
			if (nPos >= n)
				nPos -= n;
			else {
				nPos = -1;
				nIndent = 0;
			}
		}
		
		//表示位置を反映
		ViewPosition vpCurrentPos = this.vpCurrentPos;	//高速化
		vpCurrentPos.setPosition(nPos, nIndent);
		vpMarkPos.setPosition(vpCurrentPos);
		vpDispPos.setPosition(vpCurrentPos);
	}
	
	//--------------------
	//-- スレッド処理
	//--------------------
	
	//スレッドのスタイルを再チェック
	void checkThreadStyleChange(V2CThreadStyle vsPrevStyle) {
		V2CThreadStyle vsOldStyle = vNormalThreadStyle;
		V2CThreadStyle vsNewStyle = V2CThreadStyle.getStyle(vtiThreadItem);
		
		// Returns early only when the style is unchanged and a previous style was given that
		// differs from it. With vsPrevStyle null, the style is always reapplied.
		if (vsOldStyle == vsNewStyle &&					//変化がない上、
				vsPrevStyle != null && vsNewStyle != vsPrevStyle)	//指定スタイルとも異なるなら
			return;										//変化なし
		
		//スタイル設定
		vNormalThreadStyle = vsNewStyle;
		//1行表示モードでなければ
		if (!bOneLineMode) {
			//本スタイル設定
			vThreadStyle = vsNewStyle;
			
			//デフォルトフォントスタイル変更
			defaultFontChanged();
			getDefaultResStyle(true);
			
			//自動ロード待ちなら中止
			if (bAutoLoad)
				return;
			
			//表示位置記録
			rememberViewPosition();
			//再描画パラメータクリア
			clearDrawingParameters();
			//次ロード時最終表示位置に
			bGoToLastViewPosition = true;
			//コンテントの高さを変更
			contentHeightCompletelyChanged();
		}
	}
	
	//--------------------
	//-- 更新動作
	//--------------------
	
	//更新ロックオブジェクト取得
	Object getUpdLockObj() { return vUpdLockObj; }
	
	//現在更新中かどうかを判定
	boolean isUpdating() { return bUpdating; }
	
	//更新動作のオンオフ
	boolean setUpdating(boolean bUpdating) {
		return setUpdating(bUpdating, false, false);
	}
	
	//更新動作のオンオフ
	boolean setUpdating(boolean bUpdating, boolean bUpdatingOnline, boolean bUserForced) {
		return setUpdating(bUpdating, bUpdatingOnline, bUserForced, null);
	}
	
	//更新動作のオンオフ
	boolean setUpdating(boolean bUpdating, boolean bUpdatingOnline, boolean bUserForced
			, V2CThreadOpenRequest vtorThreadOpenRequest) {
		// setUpdatingS relies on this lock. It also calls vUpdLockObj.notifyAll, which throws
		// IllegalMonitorStateException if the monitor is not held.
		synchronized (vUpdLockObj) {
			return setUpdatingS(bUpdating, bUpdatingOnline, bUserForced, vtorThreadOpenRequest);
		}
	}
	
	//更新動作のオンオフ (内部使用メソッド)
	private boolean setUpdatingS(boolean bUpdating, boolean bUpdatingOnline, boolean bUserForced
			, V2CThreadOpenRequest vtorThreadOpenRequest) {
		//更新中なら
		if (bUpdating && this.bUpdating) {
			//オンライン更新の要求なら次の更新を予約
			if (bUpdatingOnline && !bUserForced)
				bUpdateRequest = true;		//更新リクエスト
			
			if (vtorThreadOpenRequest != null) {
				vtorThreadOpenRequest.setSetUpdFailed(true);
				// Tells the open request whether the running update is an online one.
				vtorThreadOpenRequest.setWasUpdating(this.bUpdatingOnline);
			}
			
			return false;
		}
		
		//更新動作設定
		this.bUpdating = bUpdating;
		
		//スレッドアイテム ローカル参照
		V2CThreadRes vtrThreadRes = this.vtrThreadRes;	//高速化
		
		//更新開始なら
		if (bUpdating) {
			this.bUpdatingOnline = bUpdatingOnline;	//本オンライン判定
			//NGワード等の期限切れチェック
			vNGWordMatrix.checkExpiration(vNameKWHighlightSet, vKeywordHighlightSet
					, vNGTwitterUserSet, vNGTwitterClientSet);
		}
		//更新終了なら
		else {
			vUpdLockObj.notifyAll();		//待機スレッドを起こす
			
			// Errors in the cleanup are printed and swallowed. This way the reopen, the timer
			// restart and the stopped check below still run, and bUpdating stays false.
			try {	//最大に保険
				//スレッドスクリプト終了処理
				vtrThreadRes.endCheckThreadScript();
				
				//レス数が変わっていればスレ情報更新
				if (!bNewThread) {
					// Thread info is rewritten only when the res count changed.
					if (vtiThreadItem.getNResGet() != vtrThreadRes.getNRes())
						vtrThreadRes.updateThreadInfo(false);
				}
				
				//セーブリクエストがある場合、行う
				if (bSaveRequest)
					saveState();
				
				//NGワードチェック状態更新 (最終適用時刻が変更されたものがあれば更新を行う)
				vNGWordMatrix.checkAppliedTimeChange(vNameKWHighlightSet, vKeywordHighlightSet
						, vNGTwitterUserSet, vNGTwitterClientSet);
			} catch (Exception ex) {		//例外発生時
				ex.printStackTrace();
			}
			
			//スレッドを開き直すか
			boolean bCreateTwitterUserStream = bUpdatingOnline && bUpdateRequest;
			
			V2CTwitterUserStream vTwitterUserStream = this.vTwitterUserStream;
			
			//Twitterなら
			if (bTwitter) {
				//ユーザーストリームがあれば開き直す
				if (vTwitterUserStream != null)
					bCreateTwitterUserStream = true;
				
				Timer tTwitterReloadTimer = this.tTwitterReloadTimer;
				//未だチェックしていないなら
				if (!bTwitterFirstUpdateChecked) {
					// The first-update check happens once per panel. displayThread also sets it
					// when an update is requested.
					bTwitterFirstUpdateChecked = true;
					//定期実行タイマがあれば開き直す
					if (tTwitterReloadTimer != null)
						bCreateTwitterUserStream = true;
				}
				
				//定期実行タイマがある場合
				if (tTwitterReloadTimer != null)
					tTwitterReloadTimer.restart();		//再開
				
				//未読NGチェック
				addTweet(null, null);
			} else {	//5chスレなら
				//停止判定
				V2CResItem vriItem = vtrThreadRes.getLastResItem();
				// With no last res, the stopped flag is left unchanged. Otherwise it is set only
				// for a special time ID whose time string is "停止", and cleared in every other
				// case.
				if (vriItem != null)
					vtiThreadItem.setStopped(vriItem.isSpecialTimeID()
							&& V2CMiscUtil.isEqual(vriItem.getTimeString(), "停止"));
			}
			
			if (bCreateTwitterUserStream) {
				// The reservation is cleared before reopening, so one request causes only one
				// background reopen. The current user stream is passed on to it.
				this.bUpdateRequest = false;
				
				//スレッド開きリクエスト設定 (バックグラウンドで開き直す)
				V2CThreadOpenRequest vtorOr = new V2CThreadOpenRequest();
				vtorOr.setOpenBackground(true);
				vtorOr.setTwitterUserStream(vTwitterUserStream);
				
				//スレッド開きリクエスト通知
				V2CSwingUtil.openThreadLater(vtiThreadItem, true, true, vtorOr);
			}
		}
		
		//更新動作を返す
		return bUpdating;
	}
	
	//--------------------
	//-- 表示処理
	//--------------------
	
	//自動ロード動作を有効にする
	void armAutoLoad() { bAutoLoad = true; }
	
	//スレッドをロードする (表示処理は行わない)
	void loadThread() {
		//ロード動作
		bLoadOnly = true;		//ロードのみフラグをオンに
		bNew = false;			//新規フラグをクリア
		vtrThreadRes.parseLocalDat(false);	//スレッド解析実行
	}
	
	//スレッドを表示する
	void displayThread(boolean bUpdateThread) {
		//自動ロードモードをオフに
		if (bAutoLoad) {
			bAutoLoad = false;
		}
		
		//更新するなら初回更新チェック済みとする
		if (bUpdateThread)
			bTwitterFirstUpdateChecked = true;
		
		V2CThreadItem vtiThreadItem = this.vtiThreadItem;
		
		//隠しスレなら
		if (V2CTwitterBBS.hasHiddenDatName(vtiThreadItem))
			return;
		
		Object oWaitObject = null;
		V2CTwitterUserStream vTwitterUserStream = null;
		Map mapNewTweet = null;
		boolean bNewDirectMessage = false;
		
		//参照適用
		V2CThreadOpenRequest vThreadOpenRequest = this.vThreadOpenRequest;
		if (vThreadOpenRequest != null) {
			// The wait object and the user stream are taken from the request and cleared there, so
			// each is handed over only once.
			oWaitObject = vThreadOpenRequest.getWaitObject();
			if (oWaitObject != null)
				vThreadOpenRequest.setWaitObject(null);
			
			vTwitterUserStream = vThreadOpenRequest.getTwitterUserStream();
			if (vTwitterUserStream != null)
				vThreadOpenRequest.setTwitterUserStream(null);
			
			mapNewTweet = vThreadOpenRequest.getNewTweetMap();
			bNewDirectMessage = vThreadOpenRequest.isNewDirectMessage();
		}
		
		//待ち合わせスレッドがあるか
		boolean bWaiting = oWaitObject != null;
		//オンラインで更新するか
		boolean bOnline = bUpdateThread && V2CMain.isOnlineMode() && !vtiThreadItem.isLocalThread();
		//解析スレッドを開始したか
		boolean bParseStarted = false;
		
		//更新動作
		if (setUpdating(true, bOnline, bWaiting, vThreadOpenRequest)) {
			//新着しきい値リセット
			if (bOnline && vtiThreadItem.getAutoNewThreshold() && !vtiThreadItem.getUnread()) {
				vtiThreadItem.resetNewThreshold();		//新着しきい値リセット
				vtiThreadItem.updateLocalThreadStatusLater();	//スレ状態保存リクエスト
			}
			
			//スレッド解析スレッド
			Thread updateThread = null;
			
			// A local copy is needed because the field is cleared here, but the old value decides
			// the branches below. In the new case the parse thread is started, and this method
			// does not end the update.
			boolean bNew = this.bNew;
			if (bNew) {
				this.bNew = false;				//新規フラグをクリア
				//スレッド解析スレッド実行
				updateThread = new Thread(new ParseLocalThread(
						bOnline, oWaitObject, vTwitterUserStream, mapNewTweet, bNewDirectMessage));
				updateThread.start();			//スレッド解析スレッド開始
				bParseStarted = true;
			} else {							//新規フラグがない場合
				//初期フィルタ適用
				applyInitialFilter();
				
				//ツイート追加
				addTweet(mapNewTweet, bNewDirectMessage);
			}
			
			// Offline and not new: the update is ended here, and waiters are woken right away.
			if (bOnline) {
				//オンラインモードでスレ取得
				updateThread(updateThread, true, false, false, oWaitObject, vTwitterUserStream);
			} else if (!bNew) {
				//更新終了
				setUpdating(false);
				notifyWaitingThread(oWaitObject, vTwitterUserStream);
				autoFavoriteRegister();
			}
			
			//自動リロード・リプレイ処理
			if (!bNew)
				processAutoReloadAndReplayRequest();
		} else {		//既に更新中の場合
			//待機スレッドを刺激
			notifyWaitingThread(oWaitObject, null);
			
			//ユーザーストリーム参照保持
			if (vTwitterUserStream != null)
				this.vTwitterUserStream = vTwitterUserStream;
			
			//お気に入り登録するなら
			autoFavoriteRegister();
			
			//自動リロード・リプレイ処理
			processAutoReloadAndReplayRequest();
		}
		
		//解析スレッドを開始していなければ読み込み完了
		if (!bParseStarted)
			localLogLoaded();
	}
	
	//スレッド更新を待つウェイトスレッドを刺激する
	void notifyWaitingThread(Object oWaitObject, V2CTwitterUserStream vTwitterUserStream) {
		//待機スレッドを刺激する
		if (oWaitObject != null) {
			// notifyAll needs the monitor of the wait object.
			synchronized (oWaitObject) {
				oWaitObject.notifyAll();
			}
		}
		
		try {
			//Twitterなら
			if (bTwitter) {
				//ユーザーストリームがあれば
				if (vTwitterUserStream != null)
					vTwitterUserStream.setRESTTried(cTLType);	//API試行済み設定
			} else {
				//参照があるなら
				V2CThreadOpenRequest vtorOr = vThreadOpenRequest;
				// The panel reference is cleared first, so the new-thread check runs once per
				// request.
				if (vtorOr != null && vtorOr.getNewThreadPanel() != null) {
					vtorOr.setNewThreadPanel(null);		//新スレパネル参照をnull化
					
					//0番レスを取得
					V2CBBSThreadRes vtrThreadRes = (V2CBBSThreadRes) this.vtrThreadRes;
					V2CResItem vriItem = vtrThreadRes.getResItem(0);
					int nIndex = 0;
					
					boolean bIsNewThread = V2CPostDataHolder.guessNewThread(vtiThreadItem.getBoardItem()
							,vriItem, vtrThreadRes.getDatLine(nIndex));
					
					//新スレなら
					if (bIsNewThread) {
						//マイスレに加え、マークをつける
						vtrThreadRes.appendToLocalThreadAndSetResLabel(vriItem
								, getAutoCreateThreadLabel());
					}
				}
			}
		} catch (Exception ex) {		//例外発生時
			ex.printStackTrace();
		}
	}
	
	//お気に入り登録する
	void autoFavoriteRegister() {
		//スレッド開きリクエストがなければ終了
		V2CThreadOpenRequest vThreadOpenRequest = this.vThreadOpenRequest;
		if (vThreadOpenRequest == null)
			return;
		//次スレ情報がなければ終了
		V2CNextThreadPanel vNextThreadPanel = vThreadOpenRequest.getNextThreadPanel();
		if (vNextThreadPanel == null)
			return;
		
		//参照除去
		vThreadOpenRequest.setNextThreadPanel(null);
		
		//挿入動作スレッド実行
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				//スレッドアイテム取得
				V2CThreadItem vtiOriginalThread = vNextThreadPanel.getOriginalThread();
				V2CThreadItem vtiNextThread = vNextThreadPanel.getNextThread();
				
				//スレッドアイテムがnullなら終了
				if (vtiOriginalThread == null || vtiNextThread == null)
					return;
				
				//ログ削除するか
				boolean bDeleteLog = vNextThreadPanel.getDeletePreviousLog();
				
				//お気に入りに追加するなら
				if (vNextThreadPanel.getAddToFavorite()) {
					boolean bAfter = vNextThreadPanel.isAfter();
					boolean bRemoveOriginal = vNextThreadPanel.getRemoveOriginal();
					
					//お気に入り内で挿入
					V2CFavoritePanel.insertThreadAfter(
							vtiNextThread, vtiOriginalThread, bAfter, bRemoveOriginal);
					
					//元スレ除去しないならログ削除しない
					if (bDeleteLog && !bRemoveOriginal)
						bDeleteLog = false;
				}
				
				//このスレが次スレなら
				if (vtiNextThread == vtiThreadItem) {
					//プロパティ引き継ぎ
					importThreadProperty(vtiOriginalThread, vNextThreadPanel.getPropertyImportPanel());
				}
				
				//ログ削除するか
				if (bDeleteLog)
					vtiOriginalThread.tryDeleteLog(false);
				
				//開き直すなら
				if (vNextThreadPanel.getOpenAgain())
					filterNextThread(true);
			}
		});
	}
	
	//ロード済みサムネイルを表示する
	void displayCachedThumbnails(boolean bNewResOnly) {
		//自動表示しないなら終了
		if (!V2CLink.getAutoDisplayCachedThumbnail())
			return;
		
		V2CThreadRes vtrThreadRes = this.vtrThreadRes;	//高速化
		// The threshold is read at call time. The res count is read later, inside the worker
		// thread.
		int nrl = vtrThreadRes.getRemoteResThreshold();		//更新レス番号しきい値取得
		
		//サムネイル読み込みスレッド
		Thread vtViewThread = new Thread(new Runnable() {
			public void run() {
				//開始・終了インデックス決定
				int nStartIndex;
				int nEndIndex;
				if (bNewResOnly) {				//新着のみなら
					//新たなレス以降
					nStartIndex = nrl;
					nEndIndex = vtrThreadRes.getNRes();
				} else {						//そうでなければ
					//全部のレス
					nStartIndex = 0;
					nEndIndex = vtrThreadRes.getNRes();
				}
				
				ArrayList liList = new ArrayList();
				for (int i = nStartIndex; i < nEndIndex; ++i) {
					//レスを取得
					V2CResItem vriItem = vtrThreadRes.getResItem(i);
					//レスがNGレスでなければ
					if (vriItem != null && vriItem.isNotNG()) {
						//リンクリストをクリア
						liList.clear();
						//メッセージ参照取得
						V2CTextSegment[] vtsMessages = vriItem.getMessages();
						//メッセージをロックしてリンクを集める
						synchronized (vtsMessages) {
							int nMessageCount = vriItem.getMessageCount();
							for (int k = 0; k < nMessageCount; ++k) {
								V2CTextSegment vtsItem = vtsMessages[k];
								if (vtsItem.getType() == 8) {	//リンク
									V2CLink vlLink = ((V2CLinkTextSegment)vtsItem).getLink(false);
									if (vlLink != null)
										liList.add(vlLink);
								}
							}
						}
						//キャッシュ済みサムネイル読み込み
						for (int k = 0; k < liList.size(); ++k)
							((V2CLink) liList.get(k)).loadCachedThumbnail(false);
					}
				}
			}
		});
		vtViewThread.setPriority(V2CApp.getImagePriority());
		vtViewThread.start();		//リンクキャッシュ確認スレッド開始
	}
	
	//スレッド再読み込み
	void reloadLocalDat() {
		//更新動作
		if (setUpdating(true)) {
			// finally makes sure the update ends even if parsing throws.
			try {
				//ローカルdat再解析
				vtrThreadRes.parseLocalDat(false, true);
			} finally {
				setUpdating(false);	//更新終了
			}
		}
	}
	
	//スレッドローカル読み込み
	void reReadLocalFile(boolean bJumpToNewResAfterRead) {
		//新着へ自動ジャンプしないなら表示位置記録
		boolean bJumpToNewResAutomatically = V2CThreadPanel.bJumpToNewResAutomatically;
		// The position is only saved when it will be restored, meaning no automatic jump to new
		// res follows.
		if (bJumpToNewResAfterRead && !bJumpToNewResAutomatically)
			rememberViewPosition();		//表示位置記録
		
		//ローカルスレッド再読み込み・フィルタ処理
		vtrThreadRes.reReadLocalFile();
		//まだ更新中でなければ
		synchronized (this) {
			if (!bUpdating) {
				//ログ読み込み終了処理
				vtrThreadRes.endCheckThreadScript();
			}
		}
		
		//移動処理
		if (bJumpToNewResAfterRead && bJumpToNewResAutomatically) {
			//新着レスへ移動
			goToResNumber(vtrThreadRes.getNewMarkPos()
					, -lineHeight * 3);
		} else {
			//表示位置をリセット
			goToPosition(vpCurrentPos);
		}
	}
	
	//スレッドもう一度読み込み
	void reReadLocalDat() {
		//表示位置記録
		rememberViewPosition();
		//ローカルスレッド再読み込み・フィルタ処理
		vtrThreadRes.reReadLocalFile();
		//まだ更新中でなければ
		synchronized (this) {
			if (!bUpdating) {
				//ログ読み込み終了処理
				vtrThreadRes.endCheckThreadScript();
			}
		}
		
		//表示位置をリセット
		goToPosition(vpCurrentPos);
	}
	
	//新着レスへ自動ジャンプするか
	boolean jumpToNewResAutomatically() {
		// Twitter panels use the flag in V2CTwitterBBS. Others use the static flag here, which all
		// panels share.
		return bTwitter
				? V2CTwitterBBS.bJumpToNewResAutomatically : bJumpToNewResAutomatically;
	}
	
	void processAutoReloadAndReplayRequest() {
		//スレッド開きリクエストがあれば
		V2CThreadOpenRequest vThreadOpenRequest = this.vThreadOpenRequest;	//高速化
		if (vThreadOpenRequest != null) {
			boolean bStartAutoReload = vThreadOpenRequest.getStartAutoReload();
			boolean bOpenAutoReloadPanel = vThreadOpenRequest.getOpenAutoReloadPanel();
			boolean bAutoReloadProcess = bStartAutoReload || bOpenAutoReloadPanel;	//処理判定
			
			boolean bStartReplay = vThreadOpenRequest.getStartReplay(true);
			V2CThreadPanel vtpPrevious = vThreadOpenRequest.getPreviousPanel();
			// Evaluated before the previous-panel reference is cleared below.
			boolean bPreviousPanel = vtpPrevious != null && vThreadOpenRequest.isWritePanelShown();
			
			//前パネルがあり、
			if (vtpPrevious != null) {
				//参照除去
				vThreadOpenRequest.setPreviousPanel(null);
				
				//書き込みパネル表示中なら
				if (vtpPrevious.bWritePanelShown) {
					//書き込みパネル情報を保存
					vtpPrevious.vwpWritePanel.saveState();
				}
			}
			
			//自動リロード処理
			if (bAutoReloadProcess) {
				//前パネルがあり、
				if (vtpPrevious != null) {
					//スレッドのプロパティを引き継ぐ
					vtiThreadItem.importThreadPropertyFrom(
							vtpPrevious.getThreadItem(), false, false, true, false, false, false, false, false);
					
					//前パネルで書き込みパネルを表示していたなら
					if (bPreviousPanel)
						openWritePanelIfPossible();		//書き込みパネルを表示
				}
				
				//自動リロード開始
				if (bStartAutoReload) {
					//自動リロード
					vThreadOpenRequest.setStartAutoReload(false);
					//自動リロードを開始する
					startAutoReloadLater(true, vtpPrevious);
				} else if (bOpenAutoReloadPanel) {
					//自動リロードパネルを開く
					vThreadOpenRequest.setOpenAutoReloadPanel(false);
					//自動リロードパネルを開く
					startAutoReloadLater(false, vtpPrevious);
					
				}
			} else if (bStartReplay) {
				//リプレイ開始
				
				//前パネルがあるなら、
				if (vtpPrevious != null) {
					//前パネルと同じ1行表示モードにする
					setOneLineMode(vtpPrevious.bOneLineMode);
				}
				//リプレイを開始する
				startReplayLater(vtpPrevious);
			}
			
			//前パネルで書き込みパネルを表示していて、まだ開いていなければ開くリクエスト
			if (!bWritePanelShown && bPreviousPanel) {
				// The write panel is opened later through this request flag.
				bOpenWritePanelRequest = true;
			}
		}
	}
	
	void applyInitialFilter() {
		// Any earlier filter is dropped before the requested res numbers are applied.
		sFilterString = null;
		mFilterMatcher = null;
		
		//開きリクエストを取得し、
		V2CThreadOpenRequest vtorRequest = this.vThreadOpenRequest;
		if (vtorRequest != null) {
			//表示するレス番号があれば
			int[] nlBigResNums = vtorRequest.getResNumsToDisplay();
			if (nlBigResNums != null) {
				V2CLogSearcher vs = vtorRequest.getLogSearcher();
				setLogSearcherCond(vs);
				filterRes(nlBigResNums, false, false);
			}
		}
	}
	
	//明示的なスレッド更新
	void updateThreadExplicit() {
		if (V2CMain.isOnlineMode()) {
			updateThread(null, false, true, false, null, null);
		}
	}
	
	//スレッド更新
	void updateThread() {
		if (V2CMain.isOnlineMode()) {
			updateThread(null, false, false, false, null, null);
		}
	}
	
	//ユーザーストリーム付きスレッド更新 (オフラインならtrue)
	boolean updateThread(V2CTwitterUserStream vTwitterUserStream) {
		if (V2CMain.isOnlineMode()) {
			updateThread(null, false, false, false, null, vTwitterUserStream);
			return false;
		}
		return true;
	}
	
}
