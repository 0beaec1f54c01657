package org.welrazo.v2c;
import java.awt.Container;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.Map;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class V2CThreadPanel extends V2CAbstractThreadPanel implements FocusListener
{
	boolean	bFiltered;				/** フィルタ機能が適用されていればtrue */
	boolean	bWithTab;				/** タブに組み込まれていればtrue      */
	boolean	bTitleUnknown;			/** タイトルが未確定なら true          */
	boolean	bGoToLastViewPosition;	/** 記憶した表示位置に戻る場合に true  */
	boolean	bReallyJumpToNewResTop;	/** Tweetを追加する前に決定される      */
	boolean bPageBottomDisplayed;	/** 末尾表示していれば true            */
	Timer	tTwitterReloadTimer;	/** FilterStream使用時の更新タイマ     */
	boolean bTwitterAutoUpdateRequest;	/** Twitter::タイマ更新リクエスト      */

	/**
	 * 更新中などで追加できなかったツイートを溜めておくバッファ。
	 * ArrayListにはaddTweetの引数 [0]:Map, [1]:V2CTweetItem の配列が格納される
	 */
	ArrayList	vFilterStreamBuffer;

	/** 自動更新を行う。タブに組み込まれていてオンライン状態の場合のみ実行される */
	void autoUpdateThread()
	{
		if( !bWithTab || !V2CMain.isOnlineMode() ) return;

		if( bTwitter ){
			boolean bF = false;
			if( cTLType=='L' || cTLType=='K' ){
				bF = V2CTwitterBBS.getUseFilterStream( vtiThreadItem, vTLOwner );
			}else if( cTLType=='U' ){
				bF = V2CTwitterBBS.getUseFilterStream( vtiThreadItem );
			}
			// With the filter stream in use, polling is replaced by restarting the reload timer.
			if( bF ){
				if( tTwitterReloadTimer != null )
					tTwitterReloadTimer.restart();
				return;
			}
			// Deferred while not in normal mode or while filtered. The flag records that an update
			// is still owed.
			if( V2CTwitterBBS.bConditionalAutoUpdate && (!isNormalMode()||bFiltered) ){
				bTwitterAutoUpdateRequest = true;
				return;
			}
			bTwitterAutoUpdateRequest = false;
		}
		updateThread( null, false, false, true, null, null );
	}

	/**
	 * スレの更新を行う。
	 * @param updatingSet setUpdating(true)が済んでいれば true。
	 * @param bPause UserStreamを一時停止しなければならない場合に true。
	 * @param keepDisplay 表示設定をキープするかの指定。
	 * @param oPendingUpdateObject 更新を待っているオブジェクト。
	 * @param vPendingUpdateSwitch UserStreamの接続スイッチ。
	 */
	private void updateThread( Thread tDefaultThread, boolean updatingSet, boolean bPause,
							   boolean keepDisplay, Object oPendingUpdateObject,
							   V2CTwitterUserStream vPendingUpdateSwitch )
	{
		V2CThreadItem vti = vtiThreadItem;
		if( vti.isLocalThread() ){ // ローカルスレの場合
			rememberViewPosition();
			reloadLocalDat(); // ログを再読み込み
			vti.setNResGet( vtrThreadRes.getNRes(), true );
			vti.registerLocalThreadStatus( false, true, true );
			vti.getBoardItem().createLocalSubjectFile();
			bGoToLastViewPosition = true;
			contentHeightChanged(); return;
		}

		if( bNewThread ) return; // 新規スレッド

		if( bTwitter ){
			if( cTLType == 'C' ) return;
			boolean bUnable = false;
			if( V2CTwitterBBS.hasHiddenDatName( vti ) )  bUnable = true;
			else if( updatingByTwitterUserStream() ){
				// Under UserStream the update runs only if a switch was passed in, or a pause was
				// requested and granted.
				if( vPendingUpdateSwitch == null ){ bUnable = true;
					if( bPause ){
						vPendingUpdateSwitch =
								((V2CTwitterThreadRes)vtrThreadRes).
								requestPauseUserStream( true );
						if( vPendingUpdateSwitch != null ) bUnable = false;
					}
				}
			}
			if( bUnable ){
				// The updating flag is released only when the caller had set it.
				if( updatingSet ) setUpdating( false ); return;
			}
		}
		if( !updatingSet && !setUpdating(true) ){
			// Already updating: any waiter is notified so it is not left blocked.
			notifyWaitingThread( oPendingUpdateObject, vPendingUpdateSwitch );
			autoFavoriteRegister(); return;
		}
		if( isAutoReloading() && V2CAutoReloader.bKeepNormalInterval &&
			vti.getAutoNewThreshold() && jumpToNewResAutomatically() ){
			vti.resetNewThreshold();
			vti.updateLocalThreadStatusLater();
		}
		if( !keepDisplay ) resetDisplay();

		V2CThreadOpenRequest vtor;
		// A forced update request is consumed once and handled as a pause.
		if( (vtor=this.vThreadOpenRequest) != null &&
			vtor.getForceUpdate() ){
			bPause = true; // 強制更新の要求
			vtor.setForceUpdate( false );
		}

		// スレッドの動作開始
		new Thread( new UpdateThread( tDefaultThread, bPause,
						oPendingUpdateObject, vPendingUpdateSwitch ) ).start();
	}

	/**
	 * 新着Tweetのフィルタ状態を調べてフィルタボタンの色を設定する。
	 */
	void checkNewTweets()
	{
		if( !bTwitter ) return;
		V2CThreadFilterSelector vtfs =
			vThreadFilterSelector; if( vtfs==null ) return;
		V2CTwitterThreadRes vttr = (V2CTwitterThreadRes) vtrThreadRes;
		int il = vttr.getRemoteResThreshold();
		int ir = vttr.getNRes(); int t; V2CTweetItem vti; int s=0x00;
		boolean bAnyMatch = false, bAnyRes = false;
		// Only tweets from the remote threshold up are scanned, and NG tweets are skipped. s
		// collects every filter state bit. bAnyMatch is true if any tweet has state 0. With no
		// such tweets, s stays 0 and bAnyRes stays false.
		for( ; il<ir; il++ ){
			if( (vti=vttr.getTweetItem(il)) == null || !vti.isNotNG() )
				continue;
			bAnyRes = true;
			t = vti.getFilteredState();
			s |= t; if( !bAnyMatch && t==0 ) bAnyMatch = true;
		}
		vtfs.setButtonColor( s, bAnyMatch, bAnyRes );
	}

	/* ツイート過去分を取得するアクション */
	void getPastTweet()
	{
		if( !bTwitter ) return;
		if( V2CTwitterBBS.isFavoriteThread( vtiThreadItem ) ||
			V2CTwitterBBS.isRetweetThread( vtiThreadItem ) ){
			V2CSwingUtil.showErrorMessage(
					"\u3053\u306e\u30bf\u30d6\u3067\u904e\u53bbTweet\u3092\u53d6\u5f97\u3059\u308b\u3053\u3068\u306f\u3067\u304d\u307e\u305b\u3093\u3002" );
			return;
		}
		if( !V2CMain.isOnlineMode() ){
			V2CMain.setMessage(
					"\u30aa\u30f3\u30e9\u30a4\u30f3\u72b6\u614b\u3067\u306f\u306a\u3044\u306e\u3067\u5b9f\u884c\u3055\u308c\u307e\u305b\u3093\u3067\u3057\u305f" ); return;
		}
		// The updating flag is taken before the dialog, so other updates are blocked while it is
		// open. Cancelling releases it.
		if( !setUpdating(true) ) return;
		int np = (new V2CIntSelectionPanel( 1, 20, 1,
						"\u53d6\u5f97\u3059\u308b\u30da\u30fc\u30b8\u6570\uff1a ", "Twitter \u904e\u53bbTweet\u53d6\u5f97" )).showDialog();
		if( np <= 0 ){ setUpdating( false ); return; }
		if( !bFiltered ){
			rememberViewPosition();
			bGoToLastViewPosition = true;
		}
		resetDisplay();
		new Thread( new GetPastTweet( np ) ).start();
	}

	/* 「再取得」を行うアクション */
	void getThread()
	{
		if( bNewThread || vtiThreadItem.isLocalThread() ) return;

		if( bTwitter && (updatingByTwitterUserStream() ||
			V2CTwitterBBS.hasHiddenDatName( vtiThreadItem ))){
			return;
		}
		if( !V2CMain.isOnlineMode() ){
			V2CMain.setMessage(
					"\u30aa\u30f3\u30e9\u30a4\u30f3\u72b6\u614b\u3067\u306f\u306a\u3044\u306e\u3067\u5b9f\u884c\u3055\u308c\u307e\u305b\u3093\u3067\u3057\u305f" ); return;
		}
		if( bTwitter ){
			String msg = "\u4eee\u60f3\u30b9\u30ec\u30c3\u30c9\u306e\u30ed\u30b0\u3092\u524a\u9664\u3057\u3066\u65b0\u898f\u306b\u53d6\u5f97\u3057\u307e\u3059\u3002";
			if( !V2CSwingUtil.showOKCancelWarningDialog(msg) ) return;
		}
		if( !setUpdating(true) ) return;
		if( !bFiltered ){
			rememberViewPosition();
			bGoToLastViewPosition = true;
		}
		closeChildPopups();
		resetDisplay();
		new Thread( new GetThread() ).start();
	}

	/* 「ここから再取得」を行うアクション */
	void getThreadFrom( V2CTweetItem from )
	{
		// bNewThreadの場合は実行されない
		if( bNewThread ) return;

		if( !bTwitter || from==null ) return;
		if( cTLType =='S' || cTLType =='F'            ||
			cTLType =='R' || cTLType =='C' ){
			V2CSwingUtil.showErrorMessage( "\u3053\u306e\u30bf\u30d6\u3067\u306f\u300c\u3053\u3053\u304b\u3089\u518d\u53d6\u5f97\u300d\u306f\u5b9f\u884c\u3067\u304d\u307e\u305b\u3093\u3002" ); return;
		}
		if( !V2CMain.isOnlineMode() ){
			V2CMain.setMessage(
					"\u30aa\u30f3\u30e9\u30a4\u30f3\u72b6\u614b\u3067\u306f\u306a\u3044\u306e\u3067\u5b9f\u884c\u3055\u308c\u307e\u305b\u3093\u3067\u3057\u305f" ); return;
		}

		boolean bRestore = false, bUnacquired = false;
		if( V2CTwitterBBS.hasHiddenDatName( vtiThreadItem ) )
			bUnacquired = true;
		else if( updatingByTwitterUserStream() ){
			bUnacquired =
			((V2CTwitterThreadRes)vtrThreadRes).requestPauseUserStream( true ) == null;
			// bRestore marks a granted pause. Each later early return resumes the stream.
			bRestore = !bUnacquired;
		}
		if( bUnacquired ){ // UserStream一時停止が許可されない場合はリターン
			if( bRestore )((V2CTwitterThreadRes)vtrThreadRes).requestPauseUserStream( false );
			return;
		}

		if( !setUpdating(true) ){
			if( bRestore )((V2CTwitterThreadRes)vtrThreadRes).requestPauseUserStream( false );
			return;
		}
		int nMaxPage = (new V2CIntSelectionPanel( 1, 20, 1,
						"\u53d6\u5f97\u3059\u308b\u6700\u5927\u30da\u30fc\u30b8\u6570\uff1a ", "Twitter Tweet\u518d\u53d6\u5f97" )).showDialog();
		if( nMaxPage <= 0 ){
			setUpdating( false );
			if( bRestore )((V2CTwitterThreadRes)vtrThreadRes).requestPauseUserStream( false );
			return;
		}
		if( !bFiltered ){
			rememberViewPosition();
			bGoToLastViewPosition = true;
		}
		closeChildPopups();
		resetDisplay();
		new Thread( new GetThreadFrom( from, nMaxPage, bRestore ) ).start();
	}

	/* 新規Tweetを追加表示する */
	boolean addTweet( Map ht, boolean bNoDuplication )
	{
		return addTweet( ht, null, bNoDuplication );
	}
	// バッファに溜まったTweetを先に追加してから新規Tweetを追加する
	boolean addTweet( Map ht, V2CTweetItem iot )
	{
		ArrayList vfb = this.vFilterStreamBuffer;
		// Buffered tweets are drained first so that they keep their order ahead of the new one.
		// Draining stops while an update runs or the thread state is below 2, leaving the rest for
		// a later call.
		while( vfb != null && vfb.size() > 0 && !bUpdating &&
			   vtrThreadRes.getState() >= 2 )
		{
			Object[] array;
			synchronized( vfb ){
				array = (Object[]) vfb.remove( 0 );
			}
			addTweet( (Map)array[0], (V2CTweetItem)array[1], false );
		}
		return addTweet( ht, iot, false );
	}
	private boolean addTweet( Map ht, V2CTweetItem iot, boolean bNoDupCheck )
	{
		if( !bTwitter || ht == null ) return false;
		V2CTwitterThreadRes vtr = (V2CTwitterThreadRes) vtrThreadRes;
		V2CThreadItem vti = vtiThreadItem;
		if( !bNoDupCheck ){
			Map rt = V2CTwitterThreadRes.getMapFromMap( ht, "retweeted_status" );
			// A retweet whose original tweet ID already appears among the loaded items is
			// rejected, scanning from newest to oldest.
			if( rt != null ){ // リツイートの場合に重複チェック
				long oid = V2CTwitterThreadRes.getIDFromMap(rt);
				V2CTweetItem iotn; for( int i=vtr.getNRes()-1; i >= 0; i-- ){
					if( (iotn=vtr.getTweetItem(i)) != null && oid == iotn.getOriginalTweetID() ){
						return false;
					}
				}
			}
		}
		if( iot != null && V2CTwitterUtil.isFilterStreamType(cTLType) ){
			long ouid = iot.getOwnerUserID();
			if( cTLType=='U' ){
				if( !V2CTwitterBBS.getUseFilterStream( vti ) ) return false;
				long id = V2CTwitterBBS.getThreadConfLong( vtiThreadItem, 'I' );
				// For 'U' only tweets owned by the configured 'I' id pass. An id of 0 or less
				// rejects every tweet.
				if( id <= 0L || id != ouid ) return false;
			}else{
			if( !V2CTwitterBBS.getUseFilterStream( vti,vTLOwner ) ) return false;
			boolean rt = iot.isRetweet();
			if( vTLOwner.isBlocking(ouid) ||
				(rt && vTLOwner.isBlocking(iot.getUserID())) ){
				return false;
			}
			long listid = V2CTwitterBBS.getThreadConfLong( vtiThreadItem, 'K' );
			if( listid <= 0L ) return false;
			long[] mbr = V2CTwitterListItem.getMemberArray( listid );
			if( mbr == null ) return false;
			// The owner must be a list member. A reply to a different user passes only if that
			// user is also a member. With members {10,20}, user 10 replying to 30 is dropped,
			// replying to 20 is kept, and a non-reply or a reply to self is kept.
			boolean b = false; for( int i=mbr.length-1; i >= 0; i-- ){
				if( mbr[i] == ouid ){ long ireu;
					if( (ireu=iot.getInReplyToUserID()) > 0L &&
						ireu != ouid ){
						b = false; for( int j=mbr.length-1;j>=0;j-- ){
							if( mbr[j] == ireu ){ b = true; break; }
						}
					}else b = true; break;
				}
			} if( !b ) return false;
			}
			// During an update, or before the state reaches 2, the tweet is queued and true is
			// returned even though nothing is shown yet. The buffer list is created lazily on
			// first use.
			if( bUpdating || vtr.getState() < 2 ){
				ArrayList vfb = this.vFilterStreamBuffer;
				if( vfb == null ) vfb = this.vFilterStreamBuffer = new ArrayList();
				synchronized( vfb ){
					vfb.add( new Object[]{ ht, iot } );
				}
				return true;
			}
		}
		// Evaluated before vtr.addTweet, while the view still shows the content as it was before
		// the tweet is added.
		bReallyJumpToNewResTop =
			jumpToNewResAutomatically() &&
			isAtPageBottom( 5, 2 * V2CLink.getMaxThumbnailHeight() );
		bSelectionActive = false;
		vtr.getNRes();
		if( !vtr.addTweet( ht, bNoDupCheck ) ) return false;

		if( vtr.getNumResAfterNewMark() > 0 ){
			int nm = vtr.getNewMarkPos();
			// The new threshold follows the new mark only with the auto threshold on and the
			// thread not marked unread.
			if( vti.getAutoNewThreshold() && !vti.getUnread() ){
				vti.setNewThreshold( nm );
				if( V2CMain.getDisplayPane().isPanelShown(this) )
					repaintDrawingArea();
			}
		}
		vti.registerLocalThreadStatus();
		vti.threadStatusChanged();
		bPageBottomDisplayed = false;
		displayCachedThumbnails( true );
		vtr.checkReply( !vtr.bLogDeleted );
		vtr.displayNotification();
		vtr.checkAfterUpdate( false );
		checkNewTweets();
		loadRecentImages();
		return true;
	}
	boolean setTabText()
	{
		// Once the title is known, nothing more is done. false means the panel is not inside a
		// tabbed pane yet, or the title is still unknown.
		if( !bTitleUnknown ) return true;
		Container vtp = SwingUtilities.getAncestorOfClass( V2CTabbedPane.class, this );
		if( vtp == null ) return false;
		V2CTabbedPane vTabbedPane = (V2CTabbedPane) vtp;

		V2CThreadItem vti = vtiThreadItem;
		String title = vti.getTitle();
		// The title counts as known once any res has been retrieved or the title is non-empty.
		boolean bK = vti.getNResGet() > 0 ||
			( title != null && title.length() > 0 );
		SwingUtilities.invokeLater( new TabTextSetter( vTabbedPane, bK ));
		return bK;
	}
	/**
	 * Passed to invokeLater and run on the event thread, where bTitleUnknown is cleared.
	 */
	private class TabTextSetter extends Thread
	{
		V2CTabbedPane vTabbedPane;
		boolean bTitleKnown;

		TabTextSetter( V2CTabbedPane p, boolean b )
		{
			vTabbedPane = p;
			bTitleKnown = b;
		}
		public void run()
		{
			if( bTitleKnown ){
				bTitleUnknown = false;
				vTabbedPane.titleChanged( V2CThreadPanel.this );
				V2CMain.setNameOnTitleBar( vtiThreadItem );
			}
		}
	}

	void goBackHistoryOrCloseTab( boolean bCouldClose )
	{
		if( bWithTab ){
			V2CThreadViewPane vtvp = V2CMain.getDisplayPane();
			if( bCouldClose || !vtvp.goBackHistory( V2CThreadPanel.this ) )
				vtvp.removePanel( V2CThreadPanel.this );
		}
		// Runs in every case, whether the panel went back in history or was removed.
		close();
	}

	private void checkResWithNGFile()
	{
		if( bTwitter || !V2CNGFileItem.getAddToNGID() ) return;

		int now = V2CApp.getCurrentIntTime();
		V2CThreadRes vt = vtrThreadRes;
		// Only res from the remote threshold onward are checked.
		for( int rrm=vt.getRemoteResThreshold(); rrm<vt.getNRes(); rrm++ ){
			V2CResItem ri;
			if( (ri = vt.getResItem( rrm )) != null ){
				V2CTextSegment[] vl = ri.getMessages();
				// The message array is locked while it is read. Only segments of type 8 are cast
				// to link segments.
				synchronized( vl ){
					V2CTextSegment vts; V2CLink lnk;
					for( int is=0,it=ri.getMessageCount()-1;is<=it;is++ ){
						if( (vts = vl[is]).getType() != 8 ) continue;
						if( (lnk = ((V2CLinkTextSegment)vts).
							getLink(now) ) != null &&
							lnk.isNGFile() ){
							V2CNGFileItem.hasNGFile( lnk,
							 new V2CThreadAndRes(vt,rrm) );
						}
					}
				}
			}
		}
	}
	private void loadRecentImages()
	{
		loadRecentImages0();

		if( V2CTwitterBBS.isFavoriteThread( vtiThreadItem ) ||
			V2CTwitterBBS.isRetweetThread( vtiThreadItem ) ){
			V2CThreadRes vt = vtrThreadRes;
			int m = vt.getNRes();
			// In favorite and retweet threads, nothing stays marked new after images load.
			if( vt.getNewMarkPos() < m ){
				vt.resetNewMarkPos();
				checkContentHeight();
			}
		}
	}

} // End of V2CThreadPanel
