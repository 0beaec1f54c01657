package org.welrazo.v2c;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseWheelListener;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuListener;

/**
 * Abstract base for thread and Twitter-timeline panels. It holds the shared selection, popup and
 * NG state, and routes menu actions. bNewThread and bTwitter are final, so the set of allowed
 * actions is fixed for the panel's lifetime.
 */
abstract public class V2CAbstractThreadPanel extends JPanel implements
    ActionListener,
    AdjustmentListener,
    KeyListener,
    MouseWheelListener,
    V2CPanel,
    PopupMenuListener,
    V2CImagePopupParent,
    V2CKeyPopupMenu
{
    final boolean bNewThread;
    final boolean bTwitter;

    V2CThreadItem vtiThreadItem;
    V2CThreadRes vtrThreadRes;
    V2CPopupPanel vppChild; // 開いている子ポップウインドウ
    ActiveShape asPopupMenu; // ポップアップメニューを開いたリンク

    V2CNGWordMatrix vNGWordMatrix;
    V2CNGTwitterUserSet vNGTwitterUserSet;
    V2CNGTwitterClientSet vNGTwitterClientSet;
    V2CTweetFilter vTweetFilter;

    /**
     * Only the first nDisplayIndex entries are valid res indexes; entries past that count must not
     * be read.
     */
    volatile int[] nlDisplayIndex; // 表示用の間引き済みマップ
    int nDisplayIndex;

    int iSelectedResIndex = -1; // 一時的に選択中のレス番インデックス
    int iSelResTop; // 選択中のレスのTOPのY
    ClickPosition cpSelStart, cpSelEnd; // 選択している範囲の始まり・終わり
    V2CResItem vResItemOfSelWritePreview;

    V2CThreadFilterSelector vThreadFilterSelector;
    boolean bThreadFilterSelectorShown;

    /**
     * An item with no NG match, or a BE-based NG match, only shows its explanation text. Any other
     * NG match opens the NG list on this thread's open panel and selects that entry there. Nothing
     * happens if the thread has no open panel.
     */
    void showNGReason() {
	V2CResItem vResItemOfPopup = getResItemOfPopup();
	if( vResItemOfPopup == null ) return;
	V2CNGItem ngiResItemOfPopup = vResItemOfPopup.getNGItem();

	// NGBEは普通にメッセージを出す
	if( ngiResItemOfPopup == null || ngiResItemOfPopup instanceof V2CNGBETxtItem ) {
	    String sNGExplanation = vResItemOfPopup.getNGExplanation();
	    if( sNGExplanation != null ) V2CSwingUtil.showInformationMessage(sNGExplanation);
	    return;
	}

	// それ以外は、NGワードなどの一覧に移動・選択する。
	V2CThreadPanel vtpThreadPanel = V2CThreadPanel.getOpenPanel(vtiThreadItem);
	if( vtpThreadPanel == null ) return;

	V2CNGWordMatrix.setNGWord(vtpThreadPanel, ngiResItemOfPopup);
    }

    abstract void toggleTempShowNGRes();

    void showTitlePicture() {
	V2CWriteMessagePanel.showTitlePicture(vtiThreadItem.getBoardItem(), this);
    }

    void showLocalRule() {
	V2CWriteMessagePanel.showLocalRule(vtiThreadItem.getBoardItem());
    }

    void showSettingTxt() {
	V2CWriteMessagePanel.showSettingTxt(vtiThreadItem.getBoardItem(), this);
    }

    void showPostProvisions() {
	V2CWriteMessagePanel.showPostProvisions(vtiThreadItem);
    }

    void selectAll() {
	selectAllRes(false);
    }

    /**
     * When not suppressing repaint, the request goes to the open child thread popup instead of
     * this panel, so the frontmost view gets the selection.
     */
    void selectAllRes(boolean bSuppressRepaint) {
	if( (!bSuppressRepaint) && vppChild instanceof V2CAbstractThreadPanel ) {
	    ((V2CAbstractThreadPanel)vppChild).selectAllRes(false);
	    return;
	}

	// The count is read once into a local; zero or less means nothing is displayed and no
	// selection is made.
	int nDispIndex = nDisplayIndex;
	if( nDispIndex <= 0 ) return;
	selectResFrom(nlDisplayIndex[0]);

	if( !bSuppressRepaint ) forceRepaint();
    }

    private void selectResFrom(int iResIndex) {
	vResItemOfSelWritePreview = null;
	cpSelStart = new ClickPosition(iResIndex, 0);
	// The selection always ends at the last displayed res, not the last res in the thread.
	iResIndex = nlDisplayIndex[nDisplayIndex-1]; // 表示中の最後のレスまで
	V2CResItem vri = vtrThreadRes.getResItem(iResIndex);
	// The end offset is -1 only when the res item exists; a missing item falls back to offset 0.
	cpSelEnd = new ClickPosition(iResIndex, vri != null ? (-1) : 0);
	setSelectionEnd(false);
    }

    void selectSelectedRes() {
	int iResIndex = iSelectedResIndex;
	if( iResIndex < 0 ) return;
	clearSelectionInfo(false);
	cpSelStart = new ClickPosition(iResIndex, 0);
	cpSelEnd = new ClickPosition(iResIndex, -1);
	setSelectionEnd(false);
	forceRepaint();
    }

    /**
     * The first character may be a prefix: 'c' copy, 'i' URL variant, 'r', 'u' or 'l' link. A
     * prefix is stripped, and a prefix with nothing after it does nothing. Any other first
     * character is part of the command, and cLinkType becomes 0.
     */
    void performTweetAction(final String _sItem, final ActionEvent _actEvi) {
	if( _sItem == null || _sItem.length() == 0 ) return;

	String sItem = _sItem;
	char cLinkType = sItem.charAt(0);
	boolean bCopy = (cLinkType == 'c');
	boolean bURL = (cLinkType == 'i');
	boolean bRT = (cLinkType == 'r');
	boolean bUIA = (cLinkType == 'u');
	boolean bLink = (cLinkType == 'l');
	int iTLDIndex =  -1;

	if( bLink ) {
	    V2CLinkTextSegment lts = getLinkTextSegmentOfPopup();
	    if( lts == null ) return;
	    iTLDIndex = lts.getSegmentStartIndex();
	    if( iTLDIndex < 0 ) return;
	    // A link segment's start index is carried as 256 plus the index, which keeps it apart from
	    // 0 and from the one-byte prefix letters. For example, start index 5 gives (char)261.
	    cLinkType = (char)(256 + iTLDIndex);
	}

	if( !(bCopy || bURL || bRT || bUIA || bLink) ) {
	    cLinkType = (char)0;
	} else {
	    if( sItem.length() <= 1 ) return;
	    sItem = sItem.substring(1);
	}

	V2CThreadItem vtiThreadItem = this.vtiThreadItem;

	// Thread-level commands come first because they need no tweet under the popup.
	if( sItem.equals("GP") ) {
	    V2CThreadPanel vtpThreadPanel = V2CThreadPanel.getOpenPanel(vtiThreadItem, true); // create
	    if( vtpThreadPanel != null ) vtpThreadPanel.getPastTweet();
	    return;
	} else if( sItem.equals("RMT") ) {
	    if( !bTwitter ) return;
	    if( !V2CSwingUtil.showOKCancelWarningDialog(new StringBuffer().append("Twitter仮想スレッド\n\n「").append(vtiThreadItem.getTitle()).append("」\n\nを削除しようとしています。続行しますか？").toString()) ) return;
	    V2CTwitterBBS.deleteThread(vtiThreadItem);
	    return;
	} else if( sItem.equals("TT") ) {
	    String sNewTitle;
	    String sOldTitle = vtiThreadItem.getTitle();
	    if( (sNewTitle = new V2CInputDialog("スレッドタイトル：", sOldTitle, 30, "Twitter スレタイ設定").showDialog()) != null && !sNewTitle.equals(sOldTitle) ) {
		vtiThreadItem.changeTitle(sNewTitle);
	    }
	    return;
	} else if( sItem.equals("UI") ) {
	    V2CTwitterUpdateSP.setUpdate(vtiThreadItem);
	    return;
	} else if( sItem.equals("SL") ) {
	    V2CTwitterBBS.configList(vtiThreadItem, false);
	    return;
	} else if( sItem.equals("SW") ) {
	    V2CTwitterSearchSP.configSearchCond(vtiThreadItem);
	    return;
	} else if( sItem.equals("SU") ) {
	    V2CTwitterBBS.setUTLAuthUser(vtiThreadItem);
	    return;
	} else if( sItem.equals("NT") ) {
	    V2CTwitterBBS.openNewTab();
	    return;
	} else if( sItem.equals("SB") ) {
	    bThreadFilterSelectorShown = true;
	    V2CThreadFilterSelector vThreadFilterSelector = this.vThreadFilterSelector;
	    if( vThreadFilterSelector != null && vThreadFilterSelector.showSelector(true) ) {
		revalidate();
		repaint();
		saveMiscPanelConf();
	    }
	    return;
	} else if( sItem.equals("HB") ) {
	    bThreadFilterSelectorShown = false;
	    V2CThreadFilterSelector vThreadFilterSelector = this.vThreadFilterSelector;
	    if( vThreadFilterSelector != null && vThreadFilterSelector.showSelector(false) ) {
		saveMiscPanelConf();
	    }
	    return;
	} else if( sItem.equals("FI") ) {
            V2CTwitterBBS.updateFollowersIds(vtiThreadItem);
	    return;
	} else if( sItem.equals("LM") ) {
	    if( !V2CTwitterBBS.isListThread(vtiThreadItem, true) ) {
		V2CSwingUtil.showErrorMessage("リストのタブではありません。");
	        return;
	    }
	    if( V2CTwitterBBS.getListMembers(vtiThreadItem) ) {
		V2CTwitterUserStream.restartFilterLater();
	    }
	} else if( sItem.equals("SH") ) {
	    V2CLinkTextSegment lts = getLinkTextSegmentOfPopup();
	    if( lts != null ) {
		String sSearch = lts.toString();
		if( sSearch != null && sSearch.startsWith("#") ) V2CTwitterBBS.createSearchThread(V2CTwitterBBS.addSearchFooter(sSearch), true);
	    }
	    return;
	} else if( sItem.equals("LT") ) {
	    V2CTwitterBBS.showLocalTrends();
	    return;
	} else if( sItem.equals("UL") ) {
	    V2CTwitterBBS.showUserList(V2CTwitterUtil.createUIDArray((V2CTwitterThreadRes)vtrThreadRes, nlDisplayIndex, nDisplayIndex), vtiThreadItem);
	    return;
	} else if( sItem.equals("NL") ) {
	    V2CTwitterBBS.configList(vtiThreadItem, true);
	    return;
	}

	V2CResItem vResItemOfPopup = getResItemOfPopup();
	// Commands below need the popup item to be a tweet, unless the command carries the 'u' prefix.
	if( !(bUIA || vResItemOfPopup instanceof V2CTweetItem) ) return;
	V2CTweetItem vTweetItemOfPopup = (V2CTweetItem)vResItemOfPopup;

	// ツイート
	if( sItem.equals("CU") ) { // ツイートのURLをコピー
	    // The 'i' prefix (bURL) selects which URL form getURLString returns.
	    V2CMain.copyString(vTweetItemOfPopup.getURLString(bURL));
	} else if( sItem.equals("CT") ) { // ツイートの内容をコピー
	    // The copied text comes from a new item built by the thread res from the popup tweet, not
	    // from the popup item itself.
	    V2CTweetItem tweetItem = (V2CTweetItem)vtrThreadRes.createNewResItem(vTweetItemOfPopup);
	    V2CMain.copyString(new StringBuffer().append(getMessageHeaderString(tweetItem)).append('\n').append((Object)tweetItem).toString());
	} else if( sItem.equals("CUT") ) { // ツイートのURLと内容をコピー
	    V2CTweetItem tweetItem = (V2CTweetItem)vtrThreadRes.createNewResItem(vTweetItemOfPopup);
	    V2CMain.copyString(new StringBuffer().append(vTweetItemOfPopup.getURLString(bURL)).append('\n').append(getMessageHeaderString(tweetItem)).append('\n').append((Object)tweetItem).toString());
	} else if( sItem.equals("CH") ) {
	    V2CMain.copyString(new StringBuffer().append("http://twitter.com/").append(vTweetItemOfPopup.getUserName()).toString());
	} else if( sItem.equals("TX") ) { // ツイートのURLを外部ブラウザでひらく
	    V2CMiscUtil.openLinkOutside(vTweetItemOfPopup.getURLString(bURL), this);
	} else if( sItem.equals("UFX") ) {
	    String sHandle = V2CTwitterBBS.getUserName(vTweetItemOfPopup, cLinkType);
	    if( sHandle != null ) V2CMiscUtil.openLinkOutside(new StringBuffer().append("http://favotter.net/user/").append(sHandle).toString(), this);
	} else if( sItem.equals("RET") ) { // ツイートをRT
	    V2CTwitterBBS.retweet(vTweetItemOfPopup, false, vtiThreadItem);
	} else if( sItem.startsWith("UK") ) {
	    // 新規タブで検索
	    String sHandle = V2CTwitterBBS.getUserName(vTweetItemOfPopup, cLinkType);
	    if( sHandle != null ) V2CTwitterBBS.createSearchThread(V2CTwitterBBS.addSearchFooter(new StringBuffer().append("from:").append(sHandle).append(" OR @").append(sHandle).toString()), new StringBuffer().append(sHandle).append("検索").toString(), true);
	} else if( sItem.startsWith("UT") ) {
	    // Whatever follows "UT" is passed on as an extra argument.
	    V2CTwitterBBS.openUserTimeline(vTweetItemOfPopup, cLinkType, true, vtiThreadItem, sItem.substring(2));
	} else if( sItem.equals("FA") || sItem.equals("FR") ) {
	    V2CTwitterBBS.favoriteAction(vTweetItemOfPopup, sItem.equals("FA"), vtiThreadItem);
	} else if( sItem.equals("TA") || sItem.equals("TR") ) {
	    V2CThreadPanel vtpThreadPanel = V2CThreadPanel.getOpenPanel(vtiThreadItem);
	    // The second letter picks the flag: "TA" passes true, "TR" passes false.
	    if( vtpThreadPanel != null ) vtpThreadPanel.vTweetFilter.addUser(vTweetItemOfPopup, sItem.charAt(1) == 'A');
	} else if( sItem.equals("F") || sItem.equals("UF") ) {
	    V2CTwitterBBS.followUser(vTweetItemOfPopup, sItem.equals("F"), vtiThreadItem, cLinkType);
	} else if( sItem.equals("NR") || sItem.equals("UNR") || sItem.equals("BK") || sItem.equals("UBK") || sItem.equals("SPM") ) {
	    V2CTwitterBBS.blockOrReportSPAM(vTweetItemOfPopup, sItem, vtiThreadItem, cLinkType);
	} else if( sItem.startsWith("NGU") ) {
	    // The text after "NGU" is the ID. When it is exactly one character, NG is reapplied: '0'
	    // uses mode 'T', any other character uses 'I'.
	    String sID = sItem.substring(3);
	    V2CTwitterBBS.addToNGUser(vTweetItemOfPopup, vNGTwitterUserSet, vtiThreadItem, sID);
	    if( sID.length() == 1 ) {
		applyNGWord(sID.charAt(0) == '0' ? 'T' : 'I');
	    }
	} else if( sItem.startsWith("NGC") ) {
	    V2CTwitterBBS.addToNGClient(vTweetItemOfPopup, vNGTwitterClientSet, sItem.substring(3));
	} else if( sItem.startsWith("NGH") ) {
	    // At least one character must follow "NGH". A NUL there selects mode 'T'; anything else
	    // selects 'B'.
	    if( sItem.length() < 4 ) return;
	    V2CLinkTextSegment lts = getLinkTextSegmentOfPopup();
	    if( lts == null ) return;
	    vNGWordMatrix.getNGMessage().addHash(lts.toString(), sItem.substring(3));
	    applyNGWord(sItem.charAt(3) == (char)0 ? 'T' : 'B');
	} else if( sItem.startsWith("RT") ) { // レスをつける...
	    sItem = sItem.substring(2);
	    V2CAbstractThreadPanel vtpRootPanel = getRootPanel();
	    if( vtpRootPanel instanceof V2CThreadPanel ) {
		V2CThreadPanel vtpThreadPanel = (V2CThreadPanel)vtpRootPanel;
		// Holding Shift on the action event passes true as the last argument.
		vtpThreadPanel.replyTo(vTweetItemOfPopup, sItem, cLinkType, (_actEvi.getModifiers() & ActionEvent.SHIFT_MASK) != 0);
	    }
	} else if( sItem.equals("DEL") ) {
	    V2CTwitterBBS.deleteTweet(vTweetItemOfPopup, vtiThreadItem);
	} else if( sItem.equals("LO") ) {
	    V2CTwitterBBS.getOriginalUserIcon(vTweetItemOfPopup);
	} else if( sItem.equals("LI") ) { // 画像表示
	    V2CLink vl = vTweetItemOfPopup.getLinkOrCreate(true);
	    if( vl != null ) vl.createLinkImage(true, false, new V2CThreadAndRes(vtrThreadRes, vResItemOfPopup.getResIndex()));
	} else if( sItem.equals("LIF") ) { // このツイート以降のアイコン画像を取得
	    V2CTwitterThreadRes vtrThreadRes = (V2CTwitterThreadRes)this.vtrThreadRes;
	    int nResNum = vtrThreadRes.getNRes();
	    // This walks from the popup tweet to the end of the thread. It queues both the user icon
	    // and the retweet user icon for every loaded tweet.
	    for( int index = vTweetItemOfPopup.getResIndex(); index < nResNum; index++ ) {
		V2CTweetItem tui = vtrThreadRes.getTweetItem(index);
		if( tui != null ) {
		    V2CLink.addImageLink(tui.getProfileImageURLString(), true, new V2CThreadAndRes(vtrThreadRes, index));
		    V2CLink.addImageLink(tui.getRetweetProfileImageURLString(), true, new V2CThreadAndRes(vtrThreadRes, index));
		}
	    }
	} else if( sItem.equals("DI") ) { // リンク履歴消去
	    V2CLink vl = vTweetItemOfPopup.getLink();
	    if( vl != null ) {
		vl.deleteHistory();
		forceRepaint();
	    }
	} else if( sItem.equals("UP") ) {
	    V2CTwitterBBS.showUserInfo(vTweetItemOfPopup, cLinkType, vtiThreadItem);
	} else if( sItem.equals("US") ) { // ユーザー設定
	    V2CTwitterBBS.setUserSetting(vTweetItemOfPopup, cLinkType, vtiThreadItem);
	}
    }

    void favThisTweet(Point _popupPosition) {
	if( !bTwitter ) return;
	// With no popup position, the selected res is used instead of the res under the pointer.
	V2CResItem selres = _popupPosition != null ? getResItemAt(_popupPosition.y) : getSelectedRes();
	if( selres == null ) return;
	V2CTwitterBBS.toggleFavorited((V2CTweetItem)selres, vtiThreadItem);
    }

    void retweetThisTweet(Point _popupPosition) {
	if( !bTwitter ) return;
	V2CTweetItem selres = ((V2CTweetItem)(_popupPosition != null ? (V2CTweetItem)getResItemAt(_popupPosition.y) : (V2CTweetItem)getSelectedRes()));
	if( selres == null ) return;
	// Tweets from protected users are never retweeted.
	if( selres.isProtectedUser() ) return;
	V2CTwitterBBS.retweet(selres, false, vtiThreadItem);
    }

    /**
     * This stores the filter selector's visibility, saved index and view positions in the thread's
     * properties. It only does so for Twitter panels.
     */
    void saveMiscPanelConf() {
	if( !bTwitter ) return;
	final boolean bThreadFilterSelectorShown = this.bThreadFilterSelectorShown;
	int iFilterButtonIndex = 0;
	int[] filterButtonPosition = null;
	V2CThreadFilterSelector vThreadFilterSelector = this.vThreadFilterSelector;

	if( vThreadFilterSelector != null ) {
	    iFilterButtonIndex = vThreadFilterSelector.getSaveIndex();
	    ViewPosition[] vp = vThreadFilterSelector.getViewPositions();
	    if( vp != null ) {
		// Each view position takes two ints, res then offset. For example, 3 positions give 6
		// ints, and a null entry leaves its pair at 0,0.
		filterButtonPosition = new int[vp.length * 2];
		for( int i = vp.length - 1 ; i >= 0 ; i-- ) {
		    ViewPosition vti = vp[i];
		    if( vti == null ) continue;
		    filterButtonPosition[i*2] = vti.iRes;
		    filterButtonPosition[i*2+1] = vti.iResOffset;
		}
	    }
	}

	V2CProperty vtiThreadItemProperty = vtiThreadItem.getProperty();

	// In the default state, the key is removed rather than stored, so only non-default settings
	// are kept.
	if( !bThreadFilterSelectorShown && (iFilterButtonIndex == 0) && (filterButtonPosition == null) ) { // Default
	    vtiThreadItemProperty.remove("ThreadView.MiscPanelConf:");
	    return;
	}

	V2CPackedPropValue vMiscPanelConfValue = new V2CPackedPropValue();

	vMiscPanelConfValue.setBoolean('f', bThreadFilterSelectorShown);
	vMiscPanelConfValue.setInt('F', iFilterButtonIndex);
	if( filterButtonPosition != null ) vMiscPanelConfValue.setIntArray('P', filterButtonPosition);

	vtiThreadItemProperty.putPackedValue("ThreadView.MiscPanelConf:", vMiscPanelConfValue);
    }

    /**
     * This maps 'R', 'N', 'I' and 'A' to an area type and a menu location; 'R' and 'A' share area
     * type 32. Any other character does nothing.
     */
    void resPopup(final char cType) {
	if( bNewThread || bTwitter ) return;

	// When keys are forwarded, the open child popup handles the request.
	if( checkKeyForwarding() ) {
	    ((V2CThreadPopup)vppChild).resPopup(cType);
	    return;
	}
	final int iResIndex = iSelectedResIndex;
	if( iResIndex < 0 ) return;

	vtrThreadRes.getResItem(iResIndex);
	// レス番か名前か(トリップ)かIDがターゲット
	int iActiveAreaType;
	String sMenuLocation;

	if( cType == 'R' ) {
	    iActiveAreaType = 32;
	    sMenuLocation = "ZP";
	} else if( cType == 'N' ) {
	    iActiveAreaType = 256;
	    sMenuLocation = "NP";
	} else if( cType == 'I' ) {
	    iActiveAreaType = 8192;
	    sMenuLocation = "IP";
	} else if( cType == 'A' ) {
	    iActiveAreaType = 32;
	    sMenuLocation = "GP";
	} else {
	    return;
	}

	ActiveShape as = findActiveShape(iResIndex, iActiveAreaType);
	// If the requested area is missing, the res-number area (type 32) is used. If that is missing
	// too, nothing happens.
	if( as == null ) {
	    // 見つからなければレス番の位置を使う
	    if( iActiveAreaType != 32 ) as = findActiveShape(iResIndex, 32);
	    if( as == null ) return;
	}
	Rectangle r = as.getShape().getBounds();
	// The popup opens below the shape, at most 20 px from its left edge. A width of 12 gives x+12;
	// a width of 80 gives x+20.
	Point popupPosition = new Point(r.x + Math.min(20, r.width), r.y + r.height);

	// Existing child popups are closed before the new one opens.
	closeChildPopups(false);

	performResPopupAction(as, popupPosition, this, sMenuLocation, false, (char)0);
    }

    /**
     * The location must be "ResNum", "Name", "Mail" or "ID"; otherwise nothing is shown. If the
     * area is not found, the menu opens at x 0 on the selected res's top.
     */
    void showPM(final String sLocation) {
	if( bNewThread || bTwitter ) return;
	final int iResIndex = this.iSelectedResIndex;
	if( iResIndex < 0 ) return;

	V2CResItem vri = vtrThreadRes.getResItem(iResIndex);
	int iActiveAreaType;
	if( sLocation.equals("ResNum") ) {
	    iActiveAreaType = 32;
	    prepareResNumActions(vri, iResIndex);
	} else if( sLocation.equals("Name") ) {
	    iActiveAreaType = 256;
	    prepareNameActions();
	} else if( sLocation.equals("Mail") ) {
	    iActiveAreaType = 512;
	    prepareMailActions();
	} else if( sLocation.equals("ID") ) {
	    iActiveAreaType = 8192;
	    prepareIDActions(vri);
	} else {
	    return;
	}
	ActiveShape ras = findActiveShape(iResIndex, iActiveAreaType);

	// ポップアップ表示位置決定...
	Point popupPosition;
	if( ras != null ) {
	    Rectangle r = ras.getShape().getBounds();
	    popupPosition = new Point(r.x, r.y + r.height);
	} else {
	    popupPosition = new Point(0, iSelResTop);
	}
	// The timer is stopped before the popup opens.
	stopTimer(false); // タイマー停止
	closeChildPopups(false);
	JPopupMenu vMenu = V2CMain.getPopupMenu(sLocation);
	if( vMenu == null ) return;
	// The current res is set before showing, so the menu's actions apply to this res.
	V2CResLabelMenu.setCurrentRes(vri, vtrThreadRes);
	asPopupMenu = ras;
	doShowPopup(vMenu, null, popupPosition);
    }

    void resToThisRes(Point _popupPosition, boolean _bConsideredBy2ch) {
	if( bNewThread ) return;
	final V2CResItem vResItem;

	// With no popup position, the popup's res item is used.
	vResItem = _popupPosition != null ? getResItemAt(_popupPosition.y) : getResItemOfPopup();
	if( vResItem == null ) return;
	// For Twitter, replying goes through the root thread panel with mode "T". Inside a popup whose
	// root is not a V2CThreadPanel, nothing is sent.
	if( bTwitter ) {
	    V2CAbstractThreadPanel vtpRootPanel = getRootPanel();
	    if( vtpRootPanel instanceof V2CThreadPanel ) {
		V2CThreadPanel vtpThreadPanel = (V2CThreadPanel)vtpRootPanel;
		vtpThreadPanel.replyTo((V2CTweetItem)vResItem, "T", (char)0, false);
	    }
	    return;
	}
	resToThisRes(new int[] { vResItem.getResIndex() }, _bConsideredBy2ch);
    }

    void resToSelRes() {
	int iSelectedResIndex = this.iSelectedResIndex;
	if( iSelectedResIndex >= 0 ) resToThisRes(new int[] { iSelectedResIndex }, false);
    }

    abstract void resToThisRes(final int[] iResIndexes, boolean _bConsideredBy2ch);

    void toggleShowThisRes(Point _popupPosition) {
	if( bTwitter || bNewThread ) return;

	final V2CResItem vResItem;

	vResItem = _popupPosition != null ? getResItemAt(_popupPosition.y) : getResItemOfPopup();
	if( vResItem == null ) return;
	final int iResIndex = vResItem.getResIndex();
	// This always unhides. The temporary flag is false only when the current hide state is 3.
	setHideThisRes(new int[] { iResIndex }, false, vtrThreadRes.getResNumHide(iResIndex) != 3);
    }

    void toggleHideThisRes(Point _popupPosition, final boolean _bTemp) {
	if( bTwitter || bNewThread ) return;

	final V2CResItem vResItem;

	// A non-null popup position is required here; there is no fallback to the popup res.
	vResItem = getResItemAt(_popupPosition.y);
	if( vResItem == null ) return;
	final int iResIndex = vResItem.getResIndex();
	int iResNumHide = vtrThreadRes.getResNumHide(iResIndex);
	// Temporary hiding compares against state 2 and permanent hiding against 1. If the res is
	// already in that state, it is unhidden. For example, temp with state 2 gives bHide false. The
	// temp flag is passed only when hiding.
	boolean bHide = iResNumHide != (_bTemp ? 2 : 1);
	setHideThisRes(new int[] { iResIndex }, bHide, _bTemp & bHide);
    }

    void setHideThisRes(boolean _bHide, boolean _bTemp) {
	if( bTwitter || bNewThread ) return;

	final V2CResItem vResItem = getResItemOfPopup();
	if( vResItem != null ) setHideThisRes(new int[] { vResItem.getResIndex() }, _bHide, _bTemp);
    }

    void toggleHideSelRes(final boolean _bTemp) {
	final int iSelectedResIndex = this.iSelectedResIndex;
	if( iSelectedResIndex >= 0 ) {
	    boolean bHide = vtrThreadRes.getResNumHide(iSelectedResIndex) != (_bTemp ? 2 : 1);
	    setHideThisRes(new int[] { iSelectedResIndex }, bHide, _bTemp & bHide);
	}
    }

}
