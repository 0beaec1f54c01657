/*
 * Runs the write area of one thread panel: tabbed message panels with name and mail fields, a live
 * preview of the post as the board would show it, byte and line counters, pre-post checks and the
 * background post or thread creation. Settings shared by all panels load from the user property in
 * the static initializer and are written back by the set* methods through saveConf and
 * saveSavePostMessageConf. Edits reach previewChanged through the DocumentListener methods, which
 * rebuild vResItemForPreview and the counters. Posting goes through postMessage or createThread,
 * guarded by setUpdating, into a PostThread or CreateThread that checks on the event thread, sends
 * on a worker and then resets the UI.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.im.InputContext;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class V2CWritePanel extends V2CTabbedPane
	implements V2CPanel, DocumentListener
{
/*- 定数 --------------------------------------------------------------------*/

	static final String sKakikomiFileName = "kakikomi.txt";

	/** 書き込みパネルの識別子 */
	static final String sID = "Write";

	/** パネルプロパティキーのプレフィクス */
	static final String sKeyPrefix = "WritePanel.";

	// ユーザプロパティのキー
	static final String sPanelHeightKey            = sKeyPrefix + "Height";
	static final String sPanelNewThreadHeightKey   = sKeyPrefix + "NewThreadHeight";
	/**
	 * Per-tab keys are built by appending to these: the title list lives under
	 * sMessageTabTitleKey, and tab i's text under sMessageTabKey + i + ":", for example
	 * "WritePanel.MessageTab:0:" for the first tab.
	 */
	static final String sMessageTabTitleKey        = sKeyPrefix + "MessageTabTitle:";
	static final String sMessageTabKey             = sKeyPrefix + "MessageTab:";
	static final String sThreadTitleKey            = sKeyPrefix + "ThreadTitle:";
	static final String sSavePostMessageKey        = sKeyPrefix + "SavePostMessage";
	static final String sCloseAfterWriteKey        = sKeyPrefix + "CloseAfterWrite";
	static final String sCheckRedundantSpaceKey    = sKeyPrefix + "CheckRedundantSpace";
	static final String sMessageImportFileKey      = sKeyPrefix + "MessageImportFile";
	static final String sMessageImportCharsetKey   = sKeyPrefix + "MessageImportCharset";
	static final String sMessageImportEOILineKey   = sKeyPrefix + "MessageImportEOILine";

	static final String sTruncateToolBarLabelKey   = sKeyPrefix + "TruncateToolBarLabel";

	/**
	 * Key of the packed flags that the static initializer reads and saveConf writes, under the
	 * letters s, f, p, g, m, r, t, N, M and F.
	 */
	static final String sConfKey                   = sKeyPrefix + "Conf";

/*----------------------------------------------------------------------------*/

	/** 書き込みパネルのアイコン */
	static Icon icWritePanel;

	/** 書き込み確認状態を表示する JPanel */
	static JPanel jpWriteConfirm;

	/** 書き込み確認状態を表示する JEditorPane */
	static JEditorPane jepWriteConfirm;

	/** 書き込みエラーを表示する JEditorPane */
	static JEditorPane jepWriteError;

	/** 書き込み時刻を覚えない */
	static boolean bForgetPostTime;

	/** 書き込み時に書き込みメッセージを保存する */
	static boolean bSavePostMessage;

	/** 書き込み時に自分が書き込んだ内容をローカルスレとして保存する */
	static boolean bSavePostToLocalThread;

	/** 書き込み時に自分が書き込んだ内容をローカルスレとして保存
	 *  するローカル板の板 URL */
	static String sSavePostBoard;

	/** 書き込み時に自分が書き込んだ内容をローカルスレとして保存
	 *  するローカルスレのスレキー */
	static String sSavePostThread;

	/** 書き込み時に自分が書き込んだ内容をローカルスレとして保存
	 *  する期間 */
	static char cSavePostSpan;

	/** 書き込み時に自分が書き込んだ内容をローカルスレとして保存
	 *  するレス数 */
	static int nSavePostMaxResNum;

	/** 書き込み後に閉じる */
	static boolean bCloseAfterWrite;

	/** ふしあなさんチェックを抑制する */
	static boolean bOmitFusianaCheck;

	/** プレビューを表示する */
	static boolean bAutoPreview;

	/** 別レス表示スレの書き込みで警告する */
	static boolean bGobakuWarning;

	/** 不正な空白改行のチェックをする */
	static boolean bCheckRedundantSpace;

	/** 不正な空白改行を自動的に削除する */
	static boolean bAutoRemoveRedundantSpace;

	/** 数値文字参照の自動生成・文字コード判定をする */
	static boolean bAutoReferenceConversion;

	/** プレビュー更新時にページ末尾へ移動する */
	static boolean bAlwaysMakePreviewVisible = false;

	/** 書込パネルのフォントを無視する */
	static boolean bIgnoreWritePanelFont;

	/** 外部エディタを使用する書き込みパネル */
	static V2CWritePanel vwpUsingOutsideEditor;

	/** 「書き込み」のツールバーボタンのラベルを省略する */
	static boolean bTruncateLabel;

	/** 書き込み欄の状態表示をクリックしてパネルを開く */
	static boolean bOpenPanelWithStatusBarClick;

	/** 書き込み欄を開いたときに IME を ON にする (Win) */
	static final boolean bEIMWOSupported = V2CApp.isWinType();

	/** 書き込み欄を開いたときに IME を ON にする (Win) */
	static boolean bEnableInputMethodWhenOpened;

	/** 書き込み後に名前を消去する */
	static boolean bResetNameAfterWrite;

	/** 書き込み後にメールを消去する */
	static boolean bResetMailAfterWrite;

/*- クラスイニシャライザ ----------------------------------------------------*/

	static
	{
		icWritePanel = V2CSwingUtil.getSystemIcon("writepnl");

		V2CProperty userProperty = V2CApp.getUserProperty();
		V2CPackedPropValue propval;
		String value;

		// 書き込み時の保存 //

		String lpBoard = null;
		// Defaults used when the packed value is absent: no board or thread, span '\0' meaning
		// unset, and a response limit of 0.
		String lpThread = null;
		char cPostSpan = '\0';
		int nMaxResNum = 0;

		// The save-post settings form one packed value: k and t are the two save flags, B and T
		// the local board and thread key, P a one-character span and N a response limit.
		propval = userProperty.getPackedValue(sSavePostMessageKey);
		if (propval != null) {
			bSavePostMessage = propval.getBoolean('k');
			bSavePostToLocalThread = propval.getBoolean('t');

			lpBoard = propval.getString('B');
			lpThread = propval.getString('T');

			value = propval.getString('P');
			// A span is kept only when P holds exactly one character; an empty or longer value
			// leaves '\0'.
			if (value != null && value.length() == 1)
				cPostSpan = value.charAt(0);

			// The limit is read within the range 0 to 99999; getLocalThreadForSavePost applies it
			// only when it is positive.
			nMaxResNum = propval.getIntInRange('N', 0, 99999);
		}

		sSavePostBoard = lpBoard;
		sSavePostThread = lpThread;
		cSavePostSpan = cPostSpan;
		nSavePostMaxResNum = nMaxResNum;

		// 書き込み後に閉じる //

		bCloseAfterWrite = userProperty.getBoolean(sCloseAfterWriteKey);

		// 書き込み欄ツールバーラベル省略 //

		bTruncateLabel = userProperty.getBoolean(sTruncateToolBarLabelKey);

		// 空白改行チェック //

		boolean bCheckRedundantSpace = false;
		boolean bAutoRemoveRedundantSpace = false;

		// One stored code covers both flags: "A" turns on automatic removal only, "N" turns both
		// off, and any other value or no entry turns on checking only. setCheckRedundantSpace
		// writes the same codes.
		value = userProperty.get(sCheckRedundantSpaceKey);
		if (value != null) {
			if (value.equals("A"))
				bAutoRemoveRedundantSpace = true;
			else if (!value.equals("N"))
				bCheckRedundantSpace = true;
		} else {
			bCheckRedundantSpace = true;
		}
		// The locals above shadow the static fields, so these assignments must name the class.
		V2CWritePanel.bCheckRedundantSpace = bCheckRedundantSpace;
		V2CWritePanel.bAutoRemoveRedundantSpace = bAutoRemoveRedundantSpace;

		// 動作 //

		propval = userProperty.getPackedValue(sConfKey);
		// With the key absent, every flag below keeps its default of false.
		if (propval != null) {
			bOpenPanelWithStatusBarClick = propval.getBoolean('s');

			bOmitFusianaCheck = propval.getBoolean('f');
			bAutoPreview = propval.getBoolean('p');
			bGobakuWarning = propval.getBoolean('g');
			bEnableInputMethodWhenOpened = propval.getBoolean('m');
			bAutoReferenceConversion = propval.getBoolean('r');
			bForgetPostTime = propval.getBoolean('t');

			bResetNameAfterWrite = propval.getBoolean('N');
			bResetMailAfterWrite = propval.getBoolean('M');

			bIgnoreWritePanelFont = propval.getBoolean('F');
		}
	}

/*- クラスメソッド ----------------------------------------------------------*/

	static boolean getRememberWriteTime()
	{
		// Inverse of bForgetPostTime; PostThread skips ti.setPostTime when that flag is set.
		return !bForgetPostTime;
	}

	static void setPostConf()
	{
		new V2CPostSP().showDialog();
	}

	static void setSavePostMessage(boolean bSave, boolean bToLocalThread, String lpBoard,
			char cSpan, int nMaxResNum)
	{
		// Nothing is written when every argument equals the current value. The local thread key
		// sSavePostThread is not an argument and is left as it is.
		if (bSave == bSavePostMessage
		 && bToLocalThread == bSavePostToLocalThread
		 && V2CMiscUtil.isEqual(lpBoard, sSavePostBoard)
		 && cSpan == cSavePostSpan
		 && nMaxResNum == nSavePostMaxResNum)
			return;

		bSavePostMessage = bSave;
		bSavePostToLocalThread = bToLocalThread;
		sSavePostBoard = lpBoard;
		cSavePostSpan = cSpan;
		nSavePostMaxResNum = nMaxResNum;
		saveSavePostMessageConf();
	}

	static void saveSavePostMessageConf()
	{
		V2CProperty userProperty = V2CMain.getUserProperty();
		// The packed entry is stored only while some setting differs from its default (false,
		// null, '\0' or 0); otherwise the key is removed. P and N are written only when set,
		// matching what the static initializer treats as absent.
		if (bSavePostMessage || bSavePostToLocalThread
		 || sSavePostBoard != null || cSavePostSpan != '\0' || nSavePostMaxResNum > 0) {
			V2CPackedPropValue propval = new V2CPackedPropValue();
			propval.setBoolean('k', bSavePostMessage);
			propval.setBoolean('t', bSavePostToLocalThread);
			propval.setString('B', sSavePostBoard);
			propval.setString('T', sSavePostThread);
			if (cSavePostSpan != '\0')
				propval.setString('P', new String(new char[] {cSavePostSpan}));
			if (nSavePostMaxResNum > 0)
				propval.setInt('N', nSavePostMaxResNum);
			userProperty.putPackedValue(sSavePostMessageKey, propval);
		} else {
			userProperty.remove(sSavePostMessageKey);
		}
	}

	static void setCheckRedundantSpace(boolean bCheck, boolean bAutoRemove)
	{
		// Normalises the pair so at most one flag is on. (true, true) becomes check off and
		// auto-remove on, stored as "A"; (false, true) becomes both off, stored as "N"; (true,
		// false) is the default and removes the key.
		if (!bCheck) bAutoRemove = false;
		if (bAutoRemove) bCheck = false;

		if (bCheck == bCheckRedundantSpace && bAutoRemove == bAutoRemoveRedundantSpace)
			return;

		bCheckRedundantSpace = bCheck;
		bAutoRemoveRedundantSpace = bAutoRemove;

		V2CProperty userProperty = V2CApp.getUserProperty();
		if (bAutoRemove)
			userProperty.put(sCheckRedundantSpaceKey, "A");
		else if (!bCheck)
			userProperty.put(sCheckRedundantSpaceKey, "N");
		else
			userProperty.remove(sCheckRedundantSpaceKey);
	}

	static void setCloseAfterWrite(boolean bClose)
	{
		// The static field changes only when setBooleanUserProperty returns true for the new
		// value.
		if (V2CApp.setBooleanUserProperty(
				sCloseAfterWriteKey, bCloseAfterWrite, bClose, false))
		{
			bCloseAfterWrite = bClose;
		}
	}

	static boolean getTruncateToolBarLabel()
	{
		return bTruncateLabel;
	}

	static void setTruncateWriteToolBarLabel(boolean bTruncate)
	{
		if (bTruncate == bTruncateLabel) return;

		bTruncateLabel = bTruncate;

		// The other components with shortened labels are updated first, then the choice is stored;
		// false removes the key instead of storing false.
		V2CNameAndMail.truncateWriteToolBarLabel(bTruncate);
		V2CWritePanelCounter.truncateLabel(bTruncate);

		V2CProperty userProperty = V2CMain.getUserProperty();
		if (bTruncate)
			userProperty.putBoolean(sTruncateToolBarLabelKey, true);
		else
			userProperty.remove(sTruncateToolBarLabelKey);
	}

	static boolean setImportMessageFromFile()
	{
		V2CImportMessageFromFileSP sp = new V2CImportMessageFromFileSP(true);
		// postConfig runs only when the dialog was accepted, and the result is true only if both
		// calls return true.
		return sp.showDialog() && sp.postConfig();
	}

	static void setConf(boolean bIMEOpen, boolean bCheckFusiana, boolean bAutoPreview,
		boolean bGobakuWarning, boolean bAutoRef, boolean bForgetPostTime)
	{
		boolean bOmitFusianaCheck = !bCheckFusiana;

		// Returns without saving when no setting differs. The IME flag counts as a difference, and
		// is stored, only where bEIMWOSupported is true.
		if (!(bEIMWOSupported && bIMEOpen != bEnableInputMethodWhenOpened
		   || bOmitFusianaCheck != V2CWritePanel.bOmitFusianaCheck
		   || bAutoPreview != V2CWritePanel.bAutoPreview
		   || bGobakuWarning != V2CWritePanel.bGobakuWarning
		   || bAutoRef != V2CWritePanel.bAutoReferenceConversion
		   || bForgetPostTime != V2CWritePanel.bForgetPostTime)
		) {
			return;
		}

		V2CWritePanel.bOmitFusianaCheck = bOmitFusianaCheck;
		V2CWritePanel.bAutoPreview = bAutoPreview;
		V2CWritePanel.bGobakuWarning = bGobakuWarning;
		if (bEIMWOSupported)
			V2CWritePanel.bEnableInputMethodWhenOpened = bIMEOpen;
		V2CWritePanel.bAutoReferenceConversion = bAutoRef;
		V2CWritePanel.bForgetPostTime = bForgetPostTime;
		saveConf();
	}

	static void setResetNMAfterWrite(boolean bForNameOtherwiseMail, boolean bReset)
	{
		// The first argument picks which flag to change; an unchanged value returns without
		// calling saveConf.
		if (bForNameOtherwiseMail) {
			if (bReset == bResetNameAfterWrite) return;
			bResetNameAfterWrite = bReset;
		} else {
			if (bReset == bResetMailAfterWrite) return;
			bResetMailAfterWrite = bReset;
		}
		saveConf();
	}

	static boolean getOpenPanelWithStatusBarClick()
	{
		return bOpenPanelWithStatusBarClick;
	}

	static void setOpenPanelWithStatusBarClick(boolean bClick)
	{
		if (bClick == bOpenPanelWithStatusBarClick) return;

		bOpenPanelWithStatusBarClick = bClick;
		saveConf();
	}

	static void saveConf()
	{
		V2CProperty userProperty = V2CApp.getUserProperty();
		// As with the save-post settings, the packed value exists only while at least one flag is
		// true. f and s are written only when true; the others are written with their current
		// value.
		if (bOpenPanelWithStatusBarClick
		 || bOmitFusianaCheck
		 || bAutoPreview
		 || bGobakuWarning
		 || bEnableInputMethodWhenOpened
		 || bAutoReferenceConversion
		 || bForgetPostTime
		 || bResetNameAfterWrite
		 || bResetMailAfterWrite
		 || bIgnoreWritePanelFont)
		{
			V2CPackedPropValue pv = new V2CPackedPropValue();
			if (bOmitFusianaCheck)
				pv.setBoolean('f', true);
			pv.setBoolean('g', bGobakuWarning);
			if (bOpenPanelWithStatusBarClick)
				pv.setBoolean('s', true);
			pv.setBoolean('m', bEnableInputMethodWhenOpened);
			pv.setBoolean('p', bAutoPreview);
			pv.setBoolean('r', bAutoReferenceConversion);
			pv.setBoolean('t', bForgetPostTime);
			pv.setBoolean('N', bResetNameAfterWrite);
			pv.setBoolean('M', bResetMailAfterWrite);
			pv.setBoolean('F', bIgnoreWritePanelFont);
			userProperty.putPackedValue(sConfKey, pv);
		} else {
			userProperty.remove(sConfKey);
		}
	}

/*---------------------------------------------------------------------------*/

	final V2CThreadPanel vThreadPanel;

	/**
	 * Fixed at construction from the thread panel. It selects new-thread behaviour throughout: the
	 * board-level property in getProperty, a separate height key, the disabled preview button and
	 * the title handling.
	 */
	final boolean bNewThread;

	/**
	 *  プレビューの有効・無効を切り替えるツールバーのボタン
	 */
	AbstractButton abTogglePreview;

	/** 名前とメール */
	V2CNameAndMail vNameAndMail;

	/** 書き込み欄待機カウンタ */
	V2CWritePanelCounter vWritePanelCounter;

	V2CWriteMessageStatus vWriteMessageStatus;

	V2CMemoSelector vMemoSelector;

	/** プレビュー用の仮 V2CResItem */
	V2CResItem vResItemForPreview;

	/** 生成直後の高さ */
	int nInitialHeight;

	/** 生成直後のタブ数 */
	int nInitialTabCount;

	/** スレッドを作成済みかどうか */
	boolean bThreadAlreadyCreated;

	/** 書き込み欄を開いたときの IME ON を試行したか (Mac 以外) */
	boolean bEnableInputMethodTried;

	/** スレッドを書き込み中 */
	volatile boolean bUpdating;

	/** 進行状況を保持しているインスタンス */
	final V2CProgressState psProgState = new V2CProgressState();

/*- インスタンスメソッド ----------------------------------------------------*/

	/**
	 *  書き込み欄を生成する
	 */
	public V2CWritePanel(V2CThreadPanel vThreadPanel)
	{
		// Order matters. The toolbar is built first, and name/mail, counter and status are created
		// only if building the toolbar left them null. restoreState then needs vNameAndMail, and
		// updateMessageStatus needs the restored tabs.
		super(sID, "書き込み");

		if (V2CApp.isMacintosh())
			setOpaque(true);

		this.vThreadPanel = vThreadPanel;
		this.bNewThread = vThreadPanel.isNewThread();

		createToolBar();
		// The preview cannot be toggled while a new thread is being written.
		if (abTogglePreview != null)
			abTogglePreview.setEnabled(!bNewThread);
		if (vNameAndMail == null)
			createNameAndMail();
		if (vWritePanelCounter == null)
			createCounter();
		if (vWriteMessageStatus == null)
			createWriteMessageStatus();

		restoreState();
		updateMessageStatus(false);
		// Arms the one-time input-method switch-on that messagePanelFocusGained performs.
		resetEIMWO();
		V2CInputMap.interceptNormalKeyForTextComponent(this);
	}

	void createToolBar()
	{
		createToolBar(sID);
	}

	void createToolBar(String id)
	{
		// After the toolbar is built, its components are searched from last to first through three
		// levels (V2CToolBar, nested JToolBar, JButton) for the button whose action is
		// ToggleWritePreview. The labelled break stops at the first match, which is disabled for
		// new threads and kept in abTogglePreview. If nothing matches, abTogglePreview stays null
		// and the preview-button methods skip it.
		V2CToolBar.createToolBar(this, id);

		V2CAbstractAction action = V2CAction.getAction("ToggleWritePreview");
		if (action != null) {
check:
			for (int i=getComponentCount()-1; i>=0; i--) {
				Component c1 = getComponent(i);
				if (c1 instanceof V2CToolBar) {
					V2CToolBar tb2 = (V2CToolBar) c1;
					for (int j=tb2.getComponentCount()-1; j>=0; j--) {
						Component c2 = tb2.getComponent(j);
						if (c2 instanceof JToolBar) {
							JToolBar tb3 = (JToolBar) c2;
							for (int k=tb3.getComponentCount()-1; k>=0; k--) {
								Component c3 = tb3.getComponent(k);
								if (c3 instanceof JButton) {
									JButton jb = (JButton) c3;
									if (jb.getAction() == action) {
										jb.setEnabled(!bNewThread);
										abTogglePreview = jb;
										break check;
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 *  ウィンドウに入っているインスタンスかどうか
	 */
	boolean isInWindow() { return false; }

	/**
	 *  パネルを表示する・しない
	 *
	 *  @return  パネルを隠そうとしたときは隠してよければ true、
	 *           隠してはいけなければ false
	 */
	boolean setPanelVisible(boolean bVisible)
	{
		// この時点ではまだ visible 状態になっている //

		V2CWriteMessagePanel wmp = (V2CWriteMessagePanel) getSelectedPanel();
		// Composition is ended while the panel is still visible, before setVisible hides it. The
		// selected tab then decides through writePanelHidden whether hiding is allowed. Showing
		// the panel, or having no tab, returns true.
		if (!bVisible && wmp != null)
			wmp.endMessageComposition();

		setVisible(bVisible);

		return !bVisible && wmp != null ? wmp.writePanelHidden() : true;
	}

/*---------------------------------------------------------------------------*/

	public String getTitleString()
	{
		return null;
	}

	public Icon getIcon()
	{
		return null;
	}

	/**
	 *  スクロールペインで包む必要があるかどうか
	 */
	public boolean needsScrollPane()
	{
		return true;
	}

	public Point getViewPosition()
	{
		return null;
	}

	public String getSaveTabString()
	{
		return null;
	}

	public void detouch() {
	}

	public boolean close()
	{
		if (vNameAndMail != null)
			vNameAndMail.close();
		if (vWritePanelCounter != null)
			vWritePanelCounter.close();
		return true;
	}

	public V2CProgressState getProgressState()
	{
		return psProgState;
	}

	public Icon getDefaultIcon()
	{
		return icWritePanel;
	}

	public boolean canLock() { return false; }

	public boolean isLocked() { return false; }

	public void setLocked(boolean b) { /* dummy */ }

	public void closeChildPopups() { /* dummy */ }

/*---------------------------------------------------------------------------*/

	boolean getPostViaP2()
	{
		// Posting through P2 needs both the BBS setting and the choice made in the name/mail
		// control.
		return vThreadPanel.getThreadItem().getBBS().getPostViaP2()
			&& vNameAndMail.postViaP2();
	}

	V2CIntString getMinPostInterval()
	{
		V2CBoardItem vBoardItem = vThreadPanel.getThreadItem().getBoardItem();
		// Starts from the board's Samba24 time and, where is2ch is true, compares it with the
		// ninja interval. With a session ID the ninja value is used even if it is smaller;
		// otherwise the larger one wins. Example: Samba24 30 and ninja 45 give 45 with the ninja
		// label. Samba24 60 and ninja 45 give 60 labelled Samba24, or 45 when a session ID is in
		// use.
		String err = "Samba24";
		boolean bPostViaP2 = getPostViaP2();
		int interval = vBoardItem.getSamba24Time(bPostViaP2);

		if (vBoardItem.is2ch()) {
			int nInterval = V2CNinjaUtil.getMinPostInterval(
				vBoardItem, vNameAndMail.getName(), bNewThread, bPostViaP2);

			vBoardItem.getBoardDir();
			if (((V2C2chNameAndMail)vNameAndMail).useSessionID()) {
				interval = nInterval;
				err = "忍法帖連投規制";
			} else if (nInterval > interval) {
				interval = nInterval;
				err = "忍法帖連投規制";
			}
		}
		return new V2CIntString(interval, err);
	}

/*---------------------------------------------------------------------------*/

	/** DocumentListener インターフェースの実装部 */
	public void insertUpdate(DocumentEvent e) { previewChanged(); }
	public void removeUpdate(DocumentEvent e) { previewChanged(); }
	public void changedUpdate(DocumentEvent e) { previewChanged(); }

/*---------------------------------------------------------------------------*/

	void memoSelectionChanged(V2CMemoItem item)
	{
		V2CWriteMessagePanel wmp = (V2CWriteMessagePanel)getSelectedPanel();
		if (wmp != null) {
			// The memo choice changes the message, so the preview is rebuilt right after.
			wmp.memoSelectionChanged(item);
			previewChanged();
		}
	}

	void defaultColorChanged()
	{
		V2CWriteMessagePanel wmp = (V2CWriteMessagePanel)getSelectedPanel();
		if (wmp != null)
			wmp.setColors();
	}

	/**
	 *  プレビュー情報を更新する必要があったら更新し
	 *  プレビューの有効な書き込みパネルだったら表示を更新する。
	 */
	void previewChanged()
	{
		if (!updateMessageStatus(true)) {
			// 更新しなかったとき (未確定入力中など) はプレビューも更新しない
			return;
		}

		// The thread panel is told to redraw only after the preview item has been rebuilt, so it
		// reads the new vResItemForPreview through getResItemForWritePreview.
		vThreadPanel.writePreviewChanged();

		if (bAlwaysMakePreviewVisible)
			vThreadPanel.goToPageBottom(true);
	}

	/**
	 *  書き込みメッセージ入力用の JEditorPane に
	 *  defaultFont の変更があったことを通知する。
	 */
	void defaultFontChanged()
	{
		V2CWriteMessagePanel wmp = (V2CWriteMessagePanel)getSelectedPanel();
		if (wmp == null)
			return;
		wmp.updateFont();
	}

	void armRequestFocus(boolean bForW)
	{
		V2CWriteMessagePanel wmp = (V2CWriteMessagePanel)getSelectedPanel();
		if (wmp == null)
			return;
		wmp.armRequestFocus(bForW);
	}

/*---------------------------------------------------------------------------*/

	/**
	 *  書き込み欄の直前の状態を復元する。
	 *  (生成された瞬間に実行される)
	 */
	void restoreState()
	{
		V2CProperty property = getProperty();

		// New-thread panels keep their state in the board property and may have their own height.
		// Without a stored new-thread height they fall back to the normal height, which itself
		// defaults to 100.
		nInitialHeight = property.getInt(sPanelHeightKey, 100);
		if (bNewThread)
			nInitialHeight = property.getInt(sPanelNewThreadHeightKey, nInitialHeight);

		String titles = property.get(sMessageTabTitleKey);
		// With no saved title list, a single empty tab is made.
		if (titles == null || titles.length() <= 0) {
			V2CWriteMessagePanel wmp = new V2CWriteMessagePanel(this, "書き込み");
			wmp.moveCaretToEnd();
			addPanel(wmp);
			nInitialTabCount = 1;
		} else {
			nInitialTabCount = 0;

			String[] tabTitleStrings = V2CMiscUtil.split(titles);

			for (int i=0; i<tabTitleStrings.length; i++) {
				V2CWriteMessagePanel wmp = new V2CWriteMessagePanel(this, tabTitleStrings[i]);
				// A panel that set its own content keeps it. Otherwise tab i's text is read from
				// the key built with its index, so the tab order must match the one saveState
				// writes.
				if (!wmp.isContentSet()) {
					String text = property.get(sMessageTabKey + i + ":");
					text = V2CMiscUtil.restoreNewLine(text);

					wmp.setText(text);
					wmp.moveCaretToEnd();

					wmp.selectMessageAll();

					// Every restored tab of a new thread gets the same stored title, because only
					// one title key exists.
					if (bNewThread) {
						String title = property.get(sThreadTitleKey);
						wmp.setTitle(title);
					}
				}
				addPanel(wmp);

				nInitialTabCount++;
			}
		}

		// Memo state is restored only for the selected tab; vMemoSelector may still be null if no
		// memo selector was created.
		V2CWriteMessagePanel wmp = (V2CWriteMessagePanel)getSelectedPanel();
		if (wmp != null)
			wmp.restoreMemoState(property, vMemoSelector);
		vNameAndMail.restoreState(property, bNewThread);
	}

	/**
	 *  設定されている高さ (一時格納用変数)
	 */
	int getInitialHeight() { return nInitialHeight; }

	/**
	 *  書き込み欄の現在の状態を保存する。
	 */
	public void saveState()
	{
		V2CProperty property = getProperty();
		int nTabs = getPanelCount();
		if (0 < nTabs) {
			// Titles are joined with a comma after each, with commas inside a title escaped, and
			// the trailing comma is then cut: tabs A and B build "A,B," and store "A,B". Each
			// tab's text is stored with its newlines escaped.
			StringBuffer titleTabsBuffer = new StringBuffer();
			for (int i=0; i<nTabs; i++) {
				titleTabsBuffer.append(V2CMiscUtil.escapeComma(getTitleAt(i)));
				titleTabsBuffer.append(',');
				V2CWriteMessagePanel writeMessagePanel =
					(V2CWriteMessagePanel) getPanelAt(i);
				String originalText = writeMessagePanel.getOriginalText();
				String text =
					V2CMiscUtil.escapeNewLine(originalText);
				property.put(sMessageTabKey + i + ":", text);

				if (bNewThread) {
					String title = writeMessagePanel.getTitle();
					// For a new thread every tab writes the same key, so the last tab's title is
					// the one that stays.
					property.put(sThreadTitleKey, title);
				}
			}
			titleTabsBuffer.setLength(titleTabsBuffer.length() - 1);
			String titles = titleTabsBuffer.toString();
			property.put(sMessageTabTitleKey, titles);
		}

		// Removes the text keys of tabs closed since construction. Example: started with 3 tabs
		// and now 1, the keys for indexes 1 and 2 are removed.
		for (int i=nTabs; i<nInitialTabCount; i++)
			property.remove(sMessageTabKey + i + ":");

		V2CWriteMessagePanel wmp = (V2CWriteMessagePanel)getSelectedPanel();
		if (wmp != null)
			wmp.saveMemoState(property);

		vNameAndMail.saveState();

		// Height is saved only when isInWindow returns false, under the key for new-thread or
		// reply mode.
		if (!isInWindow()) {
			if (!bNewThread)
				property.putInt(sPanelHeightKey, getHeight());
			else
				property.putInt(sPanelNewThreadHeightKey, getHeight());
		}
	}

	/**
	 *  現在の高さをデフォルトの高さとしてユーザ設定に保存する。
	 */
	void setDefaultHeight()
	{
		// Unlike saveState, which writes to the thread or board property, this writes the height
		// to the user property.
		V2CMain.getUserProperty().putInt(sPanelHeightKey, getHeight());
	}

/*---------------------------------------------------------------------------*/

	V2CNameAndMail createNameAndMail()
	{
		// Each BBS supplies its own name/mail control, so vNameAndMail may be a subtype that other
		// methods test with instanceof.
		return vNameAndMail =
			vThreadPanel.getThreadItem().getBBS().createNameAndMail(this);
	}

	V2CWritePanelCounter createCounter()
	{
		return vWritePanelCounter = new V2CWritePanelCounter(this, vThreadPanel);
	}

	V2CWriteMessageStatus createWriteMessageStatus()
	{
		return vWriteMessageStatus = new V2CWriteMessageStatus(this);
	}

	JComponent createMemoSelector()
	{
		vMemoSelector = new V2CMemoSelector(this, -1);
		return vMemoSelector.getComponent();
	}

	V2CMemoSelector getMemoSelector()
	{
		return vMemoSelector;
	}

	void resetNameAndMail()
	{
		if (vNameAndMail != null)
			vNameAndMail.resetState();
	}

	void updateMiscState(boolean isActive)
	{
		if (vNameAndMail != null)
			vNameAndMail.updateMiscState(isActive);
	}

/*---------------------------------------------------------------------------*/

	V2CThreadPanel getThreadPanel()
	{
		return vThreadPanel;
	}

	V2CThreadItem getThreadItem()
	{
		return vThreadPanel.getThreadItem();
	}

/*---------------------------------------------------------------------------*/

	Color getMessageBG()
	{
		Color color = null;
		// The colour of the user selected in a V2CTwitterName control is used when there is one;
		// otherwise, or when that user has none, the thread background is used.
		if (vNameAndMail instanceof V2CTwitterName) {
			V2CTwitterName twn = (V2CTwitterName) vNameAndMail;
			V2CTwitterUser tu = twn.getSelectedUser(false);
			if (tu != null)
				color = tu.getWritePanelBG();
		}
		if (color == null)
			color = V2CThreadStyle.getThreadBackground();
		return color;
	}

/*---------------------------------------------------------------------------*/

	/**
	 *  選択されている V2CWriteMessagePanel を返す。
	 */
	V2CWriteMessagePanel getWriteMessagePanel()
	{
		return (V2CWriteMessagePanel) getSelectedPanel();
	}

	/**
	 *  タイトルを返す。
	 */
	String getTitle()
	{
		V2CWriteMessagePanel wmp = (V2CWriteMessagePanel) getSelectedPanel();
		return wmp != null ? wmp.getTitle() : null;
	}

	/**
	 *  本文を返す。
	 */
	String getMessage()
	{
		V2CWriteMessagePanel wmp = (V2CWriteMessagePanel) getSelectedPanel();
		// Uses getText(true), the same form checkMessage starts from, while the previews use
		// getText(false).
		return wmp != null ? wmp.getText(true) : null;
	}

	/**
	 *  本文末尾にテキストを追加する。
	 */
	void appendText(String lpText, boolean bFocus)
	{
		V2CWriteMessagePanel wmp = (V2CWriteMessagePanel) getSelectedPanel();
		if (wmp != null)
			wmp.appendText(lpText, bFocus);
	}

	void insertText(String lpText, int nCCLeft, int nCCRight)
	{
		V2CWriteMessagePanel wmp = (V2CWriteMessagePanel) getSelectedPanel();
		if (wmp != null)
			wmp.insertText(lpText, nCCLeft, nCCRight);
	}

	/**
	 *  本文を設定する。
	 */
	void setText(String lpText)
	{
		V2CWriteMessagePanel wmp = (V2CWriteMessagePanel) getSelectedPanel();
		if (wmp != null)
			wmp.setText(lpText);
	}

/*---------------------------------------------------------------------------*/

	/**
	 *  ユーザ名の入力補助を表示する
	 */
	void showUserNameInputAssist()
	{
		V2CWriteMessagePanel wmp = (V2CWriteMessagePanel) getSelectedPanel();
		if (wmp != null)
			wmp.showUserNameInputAssist(true);
	}

/*---------------------------------------------------------------------------*/

	void titleChanged()
	{
		vThreadPanel.writePreviewChanged();
	}

	private static boolean checkSettingProp(String lpValue, String lpStandard)
	{
		// A board setting counts as on only when its value is exactly "checked"; null or any other
		// value is off.
		return lpValue != null && lpValue.equals(lpStandard);
	}

	void updateWritePanelStatus()
	{
		updateMessageStatus(false);
	}

	boolean updateMessageStatus(boolean bCheckUncommittedInput)
	{
		V2CWriteMessagePanel wmp = (V2CWriteMessagePanel) getSelectedPanel();
		if (wmp == null)
			return false;

		// While an input method holds uncommitted characters the two counts differ and nothing is
		// rebuilt, so the preview and counters wait for committed text.
		if (bCheckUncommittedInput
		 && wmp.nCommittedCharacterCount != wmp.nCombinedCharacterCount)
			return false;

		// Tweets and board replies are previewed by different builders; both return true.
		return vThreadPanel.bTwitter
			? createTweetItemForPreview(wmp)
			: createResItemForPreview(wmp);
	}

	boolean createTweetItemForPreview(V2CWriteMessagePanel wmp)
	{
		String lpMessage = wmp.getText(false);
		V2CTwitterName twn = (V2CTwitterName)vNameAndMail;
		// The footer is appended before measuring, so it counts toward the length.
		String lpPostedMessage = twn.appendFooter(lpMessage);

		V2CThreadItem vThreadItem = vThreadPanel.getThreadItem();
		V2CTweetItem tweet = V2CTwitterBBS.createTweetItemForPreview(
			(V2CTwitterThreadRes)
				vThreadPanel.getThreadRes(),
			vThreadItem,
			twn,
			replaceLtGtQuotTab(lpPostedMessage, false));

		// Stored before parsing, so getResItemForWritePreview returns this item.
		vResItemForPreview = tweet;

		tweet.doParse(vThreadPanel.getThreadRes(), null);

		// t.co による長さの差とメディアごとの予約文字数を加味する
		int nTotalLength = lpPostedMessage.length()
				- tweet.calcMessageLengthOffsetByTCO()
				+ twn.imageFileCount() * V2CTwitterBBS.CHARACTERS_RESERVED_PER_MEDIA;

		// Example: a 100-character text whose calcMessageLengthOffsetByTCO gives 10, with 2
		// images, counts 90 plus twice CHARACTERS_RESERVED_PER_MEDIA, shown against 140.
		vWriteMessageStatus.setNumbers(nTotalLength, 140);

		return true;
	}

	boolean createResItemForPreview(V2CWriteMessagePanel wmp)
	{
		// Rebuilds what the board would show for this post. Name, mail, ID string and body are
		// each escaped and converted as the board does, limits come from the board settings, and
		// the result feeds both vWriteMessageStatus and vResItemForPreview. Local boards skip the
		// charset round trip and get no ID string.
		V2CThreadItem vThreadItem = vThreadPanel.getThreadItem();
		V2CBBS vBBS = vThreadItem.getBBS();
		boolean b2chBBS = vBBS.is2ch();
		boolean bJBBSShitarabaBBS = vBBS == V2CBBS.getJBBSShitarabaBBS();
		V2CBoardItem vBoardItem = vThreadItem.getBoardItem();
		String lpCharsetName = vBoardItem.getCharsetString();
		boolean bDefaultMS932 = lpCharsetName.equals("MS932");
		boolean bLocalBoard = vBoardItem.isLocalBoard();
		// Local boards never use P2.
		boolean bPostViaP2 = bLocalBoard ? false : getPostViaP2();

		String lpPostName = null;
		String lpFixedName = null;
		{
			lpPostName = vNameAndMail.getPostName();

			if (lpPostName != null) {
				// Wave dashes are replaced first. For remote boards the name is then encoded to
				// the board charset and decoded back, so the preview shows the text after that
				// round trip.
				String lpCookedName =
					V2CJPConverter.replaceWaveDash(lpPostName, lpCharsetName);

				if (!bLocalBoard) {
					byte[] bytes = V2CJPConverter.getBytes(lpCookedName, lpCharsetName);
					lpCookedName = V2CJPConverter.createString(bytes, lpCharsetName);
				}

				if (b2chBBS) {
					// Where b2chBBS is true, everything from the first '#' is held back in
					// lpFixedName so the escaping below leaves it alone, and it is appended again
					// at the end: "name#key" gives "name" and "#key".
					int nHash = lpCookedName.indexOf('#');
					if (nHash >= 0) {
						lpFixedName = lpCookedName.substring(nHash);
						lpCookedName = lpCookedName.substring(0, nHash);
					}
				}

				int nAmp = lpCookedName.indexOf('&');
				// Only on the JBBSShitaraba BBS is '&' rewritten, and it happens before < and >
				// are escaped, so the entities added later are not rewritten.
				if (bJBBSShitarabaBBS && nAmp >= 0) {
					lpCookedName = V2CMiscUtil.replaceAll(lpCookedName, "&", "&amp");
				}

				// Quotes are kept as they are where b2chBBS is true; tabs become spaces.
				lpPostName = replaceLtGtQuotTab(lpCookedName, b2chBBS);

				if (bJBBSShitarabaBBS)
					lpPostName = V2CMiscUtil.trimLastLFSP(lpPostName);
			}
		}

		boolean bNinpochou = false;
		// The board default name is used when no name was given, or when the name is empty and has
		// no '#' part; "#key" alone keeps an empty name plus the fixed part. On b2chBBS boards the
		// substitution sets bNinpochou, which later keeps '●' from being swapped.
		if (lpPostName == null || lpFixedName == null && lpPostName.length() == 0) {
			lpPostName = vBoardItem.getSettingNoName();
			if (b2chBBS) {
				bNinpochou = true;
			}
		}

		if (lpPostName == null) {
			// If the settings give no default name, the first entry from getNoName is used when
			// there is one.
			String[] noName = vBoardItem.getNoName();
			if (noName != null && noName.length > 0)
				lpPostName = noName[0];
		}

		String lpPostMail = null;
		{
			lpPostMail = vNameAndMail.getPostMail();
			if (lpPostMail != null) {
				String lpCookedMail =
					V2CJPConverter.replaceWaveDash(lpPostMail, lpCharsetName);

				if (!bLocalBoard) {
					byte[] bytes = V2CJPConverter.getBytes(lpCookedMail, lpCharsetName);
					lpCookedMail = V2CJPConverter.createString(bytes, lpCharsetName);
				}

				int nAmp = lpCookedMail.indexOf('&');
				if (bJBBSShitarabaBBS && nAmp >= 0) {
					lpCookedMail = V2CMiscUtil.replaceAll(lpCookedMail, "&", "&amp");
				}

				// Mail gets the same conversion as the name, but it is never split at '#' and its
				// quotes are escaped.
				lpPostMail = replaceLtGtQuotTab(lpCookedMail, false);

				if (bJBBSShitarabaBBS)
					lpPostMail = V2CMiscUtil.trimLastLFSP(lpPostMail);
			}
		}

		boolean bID_SLIP = false;
		boolean bUNICODE = false;
		int nUBMessageLimit = 0;
		int nUBLineLimit = 0;
		String lpIDString = null;
		// Local boards take only the message and line limits and get no ID string, so lpIDString
		// stays null.
		if (bLocalBoard) {
			boolean bBBSSetting = vBBS.getSetting();
			if (bBBSSetting) {
				V2CProperty property = vBoardItem.getSettingProperty();
				nUBMessageLimit = property.getInt("BBS_MESSAGE_COUNT");
				nUBLineLimit = property.getInt("BBS_LINE_NUMBER");
			}
		} else {
			// The board's own ID for the current time is shown when known; otherwise a placeholder
			// of the expected shape is shown, a longer one for boards under the ipv6 host.
			String lpID = vBoardItem.getSelfID(System.currentTimeMillis(), bPostViaP2);

			if (lpID != null)
				lpIDString = " ID:" + lpID;
			else
				lpIDString = vBoardItem.getURLString().startsWith("http://ipv6.2ch.net/")
					? " ID:XxXxXxXx_XxXxXxXx_XxXxXxXx"
					: " ID:XxXxXxXx";

			boolean bBBSSetting = vBBS.getSetting();
			if (bBBSSetting) {
				V2CProperty property = vBoardItem.getSettingProperty();
				bID_SLIP = checkSettingProp(property.get("BBS_SLIP"), "checked");
				bUNICODE = vBoardItem.checkBBSUNICODE();

				boolean bFORCE_ID = checkSettingProp(property.get("BBS_FORCE_ID"), "checked");
				boolean bNO_ID = checkSettingProp(property.get("BBS_NO_ID"), "checked");

				// On MS932 boards without BBS_FORCE_ID, BBS_NO_ID hides the ID, and a non-empty
				// mail field shows it as " ID:???". With BBS_FORCE_ID the ID above is kept.
				if (bDefaultMS932 && !bFORCE_ID
						&& (bNO_ID || lpPostMail != null && lpPostMail.length() != 0)) {
					lpIDString = bNO_ID ? null : " ID:???";
				}

				nUBMessageLimit = property.getInt("BBS_MESSAGE_COUNT");
				nUBLineLimit = property.getInt("BBS_LINE_NUMBER");
			}

			// With BBS_SLIP on, a one-character suffix is added, "P" through P2 and "0" otherwise,
			// so " ID:abc" becomes " ID:abc0". With no ID string it stands alone as " P" or " 0".
			if (bID_SLIP) {
				if (lpIDString != null)
					lpIDString += bPostViaP2 ? "P" : "0";
				else
					lpIDString = bPostViaP2 ? " P" : " 0";
			}
		}

		boolean bUseSessionID = false;
		if (vNameAndMail instanceof V2C2chNameAndMail) {
			V2C2chNameAndMail cnam = (V2C2chNameAndMail) vNameAndMail;
			bUseSessionID = cnam.useSessionID();
			// '●' in the name is shown as '○' unless the board default was substituted on a
			// b2chBBS board or a session ID is in use.
			if (!bNinpochou && !bUseSessionID && lpPostName != null
					&& lpPostName.indexOf('●') >= 0) {
				lpPostName = V2CMiscUtil.replaceAll(lpPostName, "●", "○");
			}

			if (cnam.getBeIDListItem() != null) {
				// A selected BE entry adds a placeholder in the form the charset uses, after any
				// ID string.
				String lpBEIDString = bDefaultMS932 ? " BE:00000000- " : " <BE:00000000:0>";
				if (lpIDString != null)
					lpIDString += lpBEIDString;
				else
					lpIDString = lpBEIDString;
			}
		}

		// The '#' part held back earlier is joined again only now, after escaping and the ● swap.
		if (lpFixedName != null)
			lpPostName += lpFixedName;

		int nContentBytes = 0;
		int nContentLines = 0;
		String lpPostContent = null;

		String lpContent = wmp.getText(false);
		if (lpContent != null) {
			// Leading and trailing spaces and newlines are cut, as checkMessage cuts them before
			// sending.
			if (b2chBBS)
				lpContent = trimLFSP(lpContent);

			String lpFontColor = null;
			if (bJBBSShitarabaBBS) {
				// A leading JBBS font-color tag with six lower-case hex digits is taken off the
				// body and put back later as a <font> wrapper, so the < > escaping does not affect
				// it. Example: '<jbbs fontcolor="#ff0000">hi' becomes '<font
				// color="#ff0000">hi</font>'.
				Pattern fontColorTagPattern = Pattern.compile(
						"<jbbs fontcolor=\"#([\\da-f]{6,6})\">");
				Matcher matcher = fontColorTagPattern.matcher(lpContent);
				if (matcher.lookingAt()) {
					lpContent = lpContent.substring(matcher.end());
					lpFontColor = matcher.group(1);
				}
			}

			String lpCookedContent =
				V2CJPConverter.replaceWaveDash(lpContent, lpCharsetName);

			if (!bLocalBoard) {
				byte[] bytes = V2CJPConverter.getBytes(lpCookedContent, lpCharsetName);
				lpCookedContent = V2CJPConverter.createString(bytes, lpCharsetName);
			}

			if (b2chBBS) {
				int nAmp = lpCookedContent.indexOf('&');
				if (nAmp >= 0) {
					// 数値文字参照以外の & を &amp; にする
					Pattern coronInsertion = Pattern.compile("#\\d+;");
					StringBuffer sb = new StringBuffer();
					// Every '&' is followed by "amp;" unless what follows it is a decimal
					// reference such as "#12354;". On a UNICODE board every '&' is escaped. For
					// example, "&#12354;&x" becomes "&#12354;&amp;x", or "&amp;#12354;&amp;x" on a
					// UNICODE board.
					while ((nAmp = lpCookedContent.indexOf('&')) >= 0) {
						// The '&' itself is copied and the scan continues just after it, so each
						// '&' is visited once and an inserted "amp;" is never scanned again.
						nAmp++;
						sb.append(lpCookedContent.substring(0, nAmp));
						lpCookedContent = lpCookedContent.substring(nAmp);

						if (bUNICODE
						  || !coronInsertion.matcher(lpCookedContent).lookingAt()) {
							sb.append("amp;");
						}
					}
					sb.append(lpCookedContent);
					lpCookedContent = sb.toString();
				}
			} else if (bUNICODE && lpCookedContent.indexOf("&#") >= 0) {
				// 数値文字参照を ？ に置き換える
				lpCookedContent = lpCookedContent.replaceAll("&#\\d*;?","？");
			}

			// With bContentCheck set, tabs in the body are deleted instead of becoming spaces.
			String lpConvertedContent =
				replaceLtGtQuotTab(lpCookedContent, b2chBBS, true);
			if (bJBBSShitarabaBBS)
				lpConvertedContent = V2CMiscUtil.trimLastLFSP(lpConvertedContent);

			// 改行文字を変換
			int nCountLF = 0;
			// nLen is the length before newlines become <br>. Lines are counted as newlines plus
			// one, so "a\nb" is 2 lines and an empty body is 0.
			int nLen = lpConvertedContent.length();
			for (int i=0; i<nLen; i++) {
				if (lpConvertedContent.charAt(i) == '\n')
					nCountLF++;
			}
			// JBBS bodies get a bare "<br>" and all others " <br> " with spaces; the spaces count
			// toward the byte total.
			if (nCountLF > 0)
				lpConvertedContent = V2CMiscUtil.replaceAll(lpConvertedContent,
						"\n", bJBBSShitarabaBBS ? "<br>" : " <br> ");

			if (lpFontColor != null)
				lpConvertedContent = "<font color=\"#" + lpFontColor + "\">"
						+ lpConvertedContent + "</font>";

			lpPostContent = lpConvertedContent;
			// Bytes are counted in the board charset after every conversion, the font wrapper
			// included.
			nContentBytes = V2CJPConverter.getBytes(
				lpConvertedContent, lpCharsetName).length;
			nContentLines = nLen == 0 ? 0 : nCountLF + 1;

			// Bare anchors such as "&gt;&gt;12" or "&gt;&gt;3-5" are expanded into the link markup
			// the board produces. The regex matches the escaped form because the content has
			// already passed through replaceLtGtQuotTab.
			if (b2chBBS && nUBMessageLimit > 0) {
				// アンカーをリンクに展開した後のバイト数でも上限と比べる
				lpPostContent = lpPostContent.replaceAll(
						"&gt;&gt;(\\d+(?:-\\d+)?)",
						"<a href=\"../test/read.cgi/"
						+ vBoardItem.getBoardDir() + "/1000000000/$1\" target=\"_blank\">"
						+ "&gt;&gt;$1</a>");

				int nPostLength =
					V2CJPConverter.getBytes(lpPostContent, lpCharsetName).length;

				// Two more limits may replace the one shown: 1.2 times the board limit, measured
				// against the length with anchors expanded, and one from V2CNinjaUtil, a multiple
				// of the limit when the factor is non-negative or -fFactor itself when it is
				// negative. Whichever leaves less room replaces the current pair. Example: limit
				// 2048, body 2000 bytes, expanded 2450: nLimit1 is 2457, 2457 - 2450 = 7 is less
				// than 2048 - 2000 = 48, so the status shows 2450 of 2457.
				int nLimit1 = (int) (1.2 * nUBMessageLimit);

				int nLimit2;
				float fFactor = V2CNinjaUtil.getMaxPostCharFactor(
						vBoardItem, lpPostName, bUseSessionID, bNewThread, bPostViaP2);
				if (fFactor >= 0)
					nLimit2 = (int) (fFactor * nUBMessageLimit);
				else
					nLimit2 = (int) -fFactor;

				if (nLimit1 - nPostLength < nUBMessageLimit - nContentBytes) {
					nContentBytes = nPostLength;
					nUBMessageLimit = nLimit1;
				}

				// Compared against the pair that may have just been replaced, so the tightest of
				// the three wins; an nLimit2 of 0 or less is ignored.
				if (nLimit2 > 0
				 && nLimit2 - nPostLength < nUBMessageLimit - nContentBytes) {
					nContentBytes = nPostLength;
					nUBMessageLimit = nLimit2;
				}
			}
		}

		// The ninja level is taken for the final name, with the default name or fixed part
		// included.
		vWriteMessageStatus.setNumbers(nContentBytes, nUBMessageLimit, nContentLines,
				nUBLineLimit,
				V2CNinjaUtil.getNinjaLevel(vBoardItem, lpPostName, bNewThread, bPostViaP2),
				!bUNICODE);

		V2CThreadRes vThreadRes = vThreadPanel.getThreadRes();
		// lpPostContent carries expanded anchor links only when the limit adjustment above ran.
		vResItemForPreview = vBBS.createResItemForPreview(
			vThreadRes, vThreadItem,
			lpPostName, lpPostMail, lpIDString,
			lpPostContent, vThreadRes.getLastResItem(), lpCharsetName);

		return true;
	}

	/**
	 * Byte count of a message as sent, used by the interval checks before posting. Wave dashes are
	 * replaced, the text takes a charset round trip, references become '？' on UNICODE boards, <
	 * and > are escaped (quotes kept, tabs turned to spaces), newlines become " <br> ", anchors
	 * are expanded, and the result is encoded. Null or empty gives 0. These steps run whatever the
	 * board type.
	 */
	private int calcNumBytes(String lpPostContent, V2CThreadItem vThreadItem)
	{
		if (lpPostContent == null || lpPostContent.length() == 0)
			return 0;

		V2CBoardItem vBoardItem = vThreadItem.getBoardItem();
		String lpCharsetName = vBoardItem.getCharsetString();
		boolean bUniversalCharSet = vBoardItem.checkBBSUNICODE();
		String lpConvertedPostContent =
			V2CJPConverter.replaceWaveDash(lpPostContent, lpCharsetName);
		byte[] bytes = V2CJPConverter.getBytes(lpConvertedPostContent, lpCharsetName);
		lpConvertedPostContent = V2CJPConverter.createString(bytes, lpCharsetName);

		if (bUniversalCharSet && lpConvertedPostContent.indexOf("&#") >= 0)
			lpConvertedPostContent = lpConvertedPostContent.replaceAll("&#\\d*;?","？");

		// LF → " <br> "
		lpConvertedPostContent = V2CMiscUtil.replaceAll(
				replaceLtGtQuotTab(lpConvertedPostContent, true),
				 "\n", " <br> ");

		// アンカーをリンクに展開
		lpConvertedPostContent = lpConvertedPostContent.replaceAll(
				"&gt;&gt;(\\d+(?:-\\d+)?)",
				"<a href=\"../test/read.cgi/"
				+ vBoardItem.getBoardDir() + "/1000000000/$1\" target=\"_blank\">"
				+ "&gt;&gt;$1</a>");

		return V2CJPConverter.getBytes(
			lpConvertedPostContent, lpCharsetName).length;
	}

/*---------------------------------------------------------------------------*/

	private static String replaceLtGtQuotTab(String lpContent, boolean b2chBBS)
	{
		return replaceLtGtQuotTab(lpContent, b2chBBS, false);
	}

	/**
	 *  < > " を文字参照にし、タブを削除または空白に置き換える
	 */
	private static String replaceLtGtQuotTab(String lpContent, boolean b2chBBS, boolean bContentCheck)
	{
		// '&' is not escaped here, so callers deal with it first; escaping it afterwards would
		// double the entities made here.
		if (lpContent.indexOf('<') >= 0)
			lpContent = V2CMiscUtil.replaceAll(lpContent, "<", "&lt;");
		if (lpContent.indexOf('>') >= 0)
			lpContent = V2CMiscUtil.replaceAll(lpContent, ">", "&gt;");
		if (!b2chBBS && lpContent.indexOf('"') >= 0)
			lpContent = V2CMiscUtil.replaceAll(lpContent, "\"", "&quot;");

		// In body text tabs are deleted; in names and mail each tab becomes one space.
		int nIndex = lpContent.indexOf('\t');
		if (nIndex >= 0) {
			if (bContentCheck)
				lpContent = V2CMiscUtil.replaceAll(lpContent, "\t", "");
			else
				lpContent = V2CMiscUtil.replaceChar(lpContent, '\t', ' ');
		}
		return lpContent;
	}

	V2CResItem getResItemForWritePreview()
	{
		return getResItemForWritePreview(-1);
	}

	V2CResItem getResItemForWritePreview(int nResIndex)
	{
		// Null until updateMessageStatus has built an item. Each call parses it again against the
		// current thread; a negative index leaves the item's index unchanged.
		if (vResItemForPreview != null) {
			if (nResIndex >= 0)
				vResItemForPreview.setResIndex(nResIndex);
			vResItemForPreview.doParse(vThreadPanel.getThreadRes(), null);
		}
		return vResItemForPreview;
	}

/*-  ------------------------------------------------------------------------*/

	void importMessageFromFile()
	{
		V2CWriteMessagePanel wmp = (V2CWriteMessagePanel) getSelectedPanel();
		if (wmp == null)
			return;

		// bAlreadyTried keeps the settings dialog to one opening per call: it opens first when no
		// path is set, or once later when the set path cannot be read.
		boolean bAlreadyTried = false;

		V2CProperty userProperty = V2CMain.getUserProperty();
		String lpFilePath = userProperty.get(sMessageImportFileKey);
		if (lpFilePath == null || lpFilePath.length() == 0) {
			bAlreadyTried = true;
			if (!V2CWritePanel.setImportMessageFromFile())
				return;
		}

		lpFilePath = userProperty.get(sMessageImportFileKey);
		if (lpFilePath == null || lpFilePath.length() == 0)
			return;	// 何らかの問題

		File file = new File(V2CLocalFileHandler.parseV2CRelativePath(lpFilePath));

		if (!bAlreadyTried && !file.canRead()) {
			if (!V2CWritePanel.setImportMessageFromFile())
				return;

			lpFilePath = userProperty.get(sMessageImportFileKey);
			if (lpFilePath == null || lpFilePath.length() == 0)
				return;	// 何らかの問題

			file = new File(V2CLocalFileHandler.parseV2CRelativePath(lpFilePath));
		}

		if (!file.canRead()) {
			V2CSwingUtil.showErrorMessage(getCantReadImportFileMessage(file));
			return;
		}

		// Defaults are the MS932 charset and an end-marker line of "EOI".
		String lpEncodingName = userProperty.get(
				sMessageImportCharsetKey, "MS932");

		String lpEOILine = userProperty.get(
				sMessageImportEOILineKey, "EOI");

		StringBuffer sb = new StringBuffer();
		BufferedReader reader = null;

		try {
			reader = new BufferedReader(
					new InputStreamReader(
						new FileInputStream(file), lpEncodingName));

			String lpLine = null;
			// Reading stops at end of file, at a line longer than 1024 characters (left out), at
			// the end-marker line, or once the buffer passes 8192 characters. That last test comes
			// after appending, so the final line may take the buffer past it.
			while ((lpLine = reader.readLine()) != null && lpLine.length() <= 1024
					&& !lpLine.equals(lpEOILine))
			{
				sb.append(lpLine);
				sb.append('\n');

				if (sb.length() > 4096 * 2)
					break;
			}
		} catch (IOException e) {
			V2CSwingUtil.showErrorMessage(getCantReadImportFileMessage(file));
			return;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ioexc) { /* ignore */ }
			}
		}

		// 末尾の \n を消す
		for (int nLen = sb.length(), i = nLen-1;
				i >= 0 && sb.charAt(i) == '\n'; i--) {
			// Removes every trailing newline, including the one appended after the last line:
			// "a\n\n" becomes "a".
			sb.setLength(i);
		}

		wmp.setText(sb.toString());
	}

	private static String getCantReadImportFileMessage(File file)
	{
		return "インポートファイル\n  " + file + "\nを読み込みできませんでした。";
	}

/*-  ------------------------------------------------------------------------*/

	void toggleFixSage()
	{
		vNameAndMail.toggleFixSage();
	}
	void toggleMaru()
	{
		vNameAndMail.toggleMaru();
	}
	void toggleBe()
	{
		vNameAndMail.toggleBe();
	}
	void toggleP2()
	{
		vNameAndMail.toggleP2();
	}

	/**
	 *  プレビューの有効・無効を切り替えるキーアクションから呼ばれる
	 *  プレビューの有効・無効を同期させてボタンの状態を設定し直す
	 */
	void toggleWritePreview()
	{
		if ((V2CWriteMessagePanel) getSelectedPanel() == null)
			return;

		// The thread panel holds the preview state; the button is set to whatever state it
		// returns.
		boolean bNewState = vThreadPanel.toggleWritePreview();
		setPreviewButtonState(bNewState);
	}

	void toggleFooter()
	{
		if (vThreadPanel.bTwitter)
			((V2CTwitterName)vNameAndMail).toggleFooter();
	}

	/**
	 *  プレビューの有効・無効を表示するボタンに有効・無効状態を設定する
	 */
	void setPreviewButtonState(boolean state)
	{
		if (abTogglePreview != null)
			abTogglePreview.setSelected(state);
	}

	V2CAbstractAction getToggleWritePreviewAction()
	{
		return abTogglePreview != null
			? (V2CAbstractAction) abTogglePreview.getAction()
			: null;
	}

	/**
	 *  外部エディタを使用するかどうかを切り替える
	 */
	void toggleUseOutsideEditor(V2CAbstractAction action)
	{
		// One static slot holds the panel using the outside editor: choosing it here takes the
		// slot, and choosing it again on the same panel frees it.
		if (V2CWritePanel.vwpUsingOutsideEditor != this) {	// 外部エディタを使う
			vwpUsingOutsideEditor = this;
			// toggle button on
			action.setSelected(true);
		} else {	// 外部エディタを使わない
			vwpUsingOutsideEditor = null;
			// toggle button off
			action.setSelected(false);
		}
	}

/*-  ------------------------------------------------------------------------*/

	boolean isUpdating() { return bUpdating; }

	/**
	 * Test-and-set guard so only one post or creation runs at a time. A request for true is
	 * refused while already updating. The return is the new value, so setUpdating(false) returns
	 * false. The runnables release the guard in their finally blocks.
	 */
	synchronized boolean setUpdating(boolean b) {
		if (b && bUpdating) {
			return false;
		}
		return bUpdating = b;
	}

	boolean showCreateThreadWarning(
				V2CThreadItem vPreviousThread,
				boolean bTrimTitle,
				boolean bTitleSame,
				boolean bTitleNotFound,
				boolean bURLNotFound,
				boolean bTitleNotConvertible,
				boolean bThreadAlreadyCreated)
	{
		JTextArea textarea = new JTextArea(
			V2CJStr.getCreateThreadWarningMessage(
				vPreviousThread,
				bTrimTitle,
				bTitleSame,
				bTitleNotFound,
				bURLNotFound,
				bTitleNotConvertible,
				bThreadAlreadyCreated));

		textarea.setEditable(false);
		textarea.setOpaque(false);
		textarea.setBorder(null);

		Object[] buttons =
			V2CSwingUtil.createJButtonForOptionPane(new String[] { "進む", "戻る" });

		// The first button gives YES_OPTION (0). The default is the second button, and closing the
		// dialog gives a negative value, so only an explicit choice of the first button goes
		// ahead.
		return
			JOptionPane.showOptionDialog(
				V2CMain.v2cMain, textarea, "warning",
				JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
				null, buttons, buttons[1])
			== JOptionPane.YES_OPTION;
	}

	void createThreadByMultiPart(
			V2CFileUploadParameters params, V2CWriteMessagePanel wmp)
	{
		createThread(params, wmp);
	}

	void createThread(V2CWriteMessagePanel wmp)
	{
		createThread(null, wmp);
	}

	private void createThread(
			V2CFileUploadParameters params, V2CWriteMessagePanel wmp)
	{
		// If the guard is already taken nothing starts; otherwise the finally block of
		// CreateThread releases it.
		if (!setUpdating(true)) {
			V2CLogger.logInfo(vThreadPanel.getThreadItem().getURLString(),
					"    Create thread canceled: Thread is updating.");
			return;
		}

		new Thread(new CreateThread(params, wmp)).start();
	}

	boolean checkPostInterval(V2CBoardItem vBoardItem, String lpPostName,
			int nResBytes, boolean bIsPost, boolean bPostViaP2)
	{
		V2CThreadItem vWriteTarget = vThreadPanel.getThreadItem();

		// 書き込み間隔が Samba24/忍法帖連投規制の最大値より小さい
		V2CIntString ais = getMinPostInterval();
		String err = ais.getString();
		// last is the time since the board's last write, through P2 or not.
		int interval = ais.getInt(0), last = vWriteTarget.getBoardItem().getTimeAfterWrite(bPostViaP2);
		// A ninja check with a longer interval replaces the interval, the label and the elapsed
		// value with its own.
		ais = V2CNinjaUtil.checkBeforePost(
				vBoardItem, lpPostName, nResBytes, bIsPost, bPostViaP2);
		if (ais != null) {
			int i = ais.getInt(0);
			if (i > interval) {
				interval = i;
				err = ais.getString();
				last = ais.getInt(1);
			}
		}

		// Posting goes ahead at once when no interval applies or more than interval + 1 has
		// passed. With interval 60 and last 30, the message panel is shown with 30 remaining, and
		// its result decides.
		if (interval <= 0 || last > interval + 1)
			return true;

		return V2CSambaMessagePanel.showMessage(
			"<html><body>" +err +'=' +interval +"</body></html>",
			interval - last,
			vWriteTarget);
	}

	void postMessageByMultiPart(
			V2CFileUploadParameters params, V2CWriteMessagePanel wmp, char cmd)
	{
		postMessage(params, wmp, cmd);
	}

	void postMessage(V2CWriteMessagePanel wmp, char cmd)
	{
		postMessage(null, wmp, cmd);
	}

	private void postMessage(
			V2CFileUploadParameters params, V2CWriteMessagePanel wmp, char cmd)
	{
		V2CThreadItem threadItem = vThreadPanel.getThreadItem();

		// The wrong-tab warning applies only when isInWindow returns true; this class returns
		// false.
		if (isInWindow() && bGobakuWarning && !threadItem.isTwitter()
				&& vThreadPanel != V2CThreadPanel.getActivePanel())
			if (!V2CSwingUtil.showOKCancelWarningDialog(
				"書き込むスレッド「" + threadItem.getTitle() + "」と違うレス表示タブが選択されています。\n" +
				"書き込みを実行しますか？"))
				return;

		String warning = null;
		// An inactive thread is warned about first; only an active thread is then checked for
		// being writable.
		if (!threadItem.mayBeNotDatOchi())
			warning = "このスレッドはアクティブではありません。";
		else if (!threadItem.isWritable())
			warning = "このスレッドにはもう書き込めません。";

		if (warning != null && !V2CSwingUtil.showOKCancelWarningDialog(
				warning + "\n書き込みを実行しますか？"))
			return;

		// The guard is taken after the dialogs, so a declined warning leaves it free.
		if (!setUpdating(true)) {
			V2CLogger.logInfo(threadItem.getURLString(),
					"    Post canceled: Thread is updating.");
			return;
		}

		new Thread(new PostThread(params, wmp, cmd)).start();
	}

/*- 入力ダイアログ ----------------------------------------------------------*/

	static String trimLFSP(String lpMessage)
	{
		// Strips only leading and trailing ASCII spaces and newlines; tabs and full-width spaces
		// stay. The leading group is possessive and the middle one lazy, so "\n  abc \n" gives
		// "abc". With DOTALL the pattern matches any input.
		Matcher matcher = Pattern.compile("[\\n ]*+(.*?)[\\n ]*", Pattern.DOTALL).matcher(lpMessage);
		return matcher.matches() ? matcher.group(1) : lpMessage;
	}

	String checkMessage(V2CWriteMessagePanel wmp)
	{
		// Runs on the event thread and returns the text to send, or null when the user backs out.
		// Name, mail and body are each tested against the board charset; with
		// bAutoReferenceConversion, characters that cannot be converted are first turned into
		// references and tested again.
		String lpMessage = wmp.getText(true);

		boolean bAutoRefConv = V2CWritePanel.bAutoReferenceConversion;

		boolean bEmpty = false;
		boolean bRedundantWS = false;
		boolean bMessageNotConvertible = false;
		boolean bBadRemovePath = false;
		boolean bBELoginNeeded = false;
		boolean bFusiana = false;
		boolean bNameNotConvertible = false;
		boolean bMailNotConvertible = false;

		V2CThreadItem threadItem = vThreadPanel.getThreadItem();
		V2CBoardItem boardItem = threadItem.getBoardItem();

		boolean b2ch = false;
		boolean bLocalBoard = boardItem.isLocalBoard();
		V2CBBS bbs = threadItem.getBBS();
		b2ch = threadItem.is2ch();

		V2CNameAndMail nameAndMail = vNameAndMail;
		String lpCharsetName = boardItem.getCharsetString();



		// 名前のチェック //

		String lpPostName = nameAndMail.getPostName();
		if (lpPostName != null && lpPostName.length() != 0) {
			if (!bLocalBoard
			 && !V2CJPConverter.checkCharsetConversion(lpPostName, lpCharsetName))
			{
				if (bAutoRefConv) {
					nameAndMail.generateCharacterReference("Name");
					lpPostName = nameAndMail.getPostName();
					bNameNotConvertible =
						!V2CJPConverter.checkCharsetConversion(lpPostName, lpCharsetName);
				} else {
					bNameNotConvertible = true;
				}
			}
		} else {
			// With no name given, the board default is what the fusiana check looks at.
			lpPostName = boardItem.getSettingNoName();
		}

		if (!bOmitFusianaCheck && lpPostName != null) {
			// Where b2ch is true, "&r" is removed before searching, so the words are found even
			// when split by it; the second word is looked for only there.
			String valueLessLPostName = b2ch
				? V2CMiscUtil.replaceAll(lpPostName, "&r", "")
				: lpPostName;
			bFusiana = valueLessLPostName.indexOf("fusianasan") >= 0
				|| b2ch && valueLessLPostName.indexOf("山崎渉") >= 0;
		}



		// e-mail のチェック //

		String lpPostMail = nameAndMail.getPostMail();
		if (!bLocalBoard
				&& lpPostMail != null && lpPostMail.length() > 0) {
			if (!V2CJPConverter.checkCharsetConversion(lpPostMail, lpCharsetName)) {
				if (bAutoRefConv) {
					nameAndMail.generateCharacterReference("Mail");
					lpPostMail = nameAndMail.getPostMail();
					bMailNotConvertible =
						!V2CJPConverter.checkCharsetConversion(lpPostMail, lpCharsetName);
				} else {
					bMailNotConvertible = true;
				}
			}
		}

		// On b2ch boards, emptiness and trailing space are judged on the trimmed text.
		String lpWriteMessage = b2ch ? trimLFSP(lpMessage) : lpMessage;

		if (lpWriteMessage == null || lpWriteMessage.length() == 0)
			bEmpty = true;

		if (!bEmpty) {
			bRedundantWS = !checkRedundantWSLF(lpWriteMessage);

			if (!bLocalBoard
				&& !V2CJPConverter.checkCharsetConversion(lpWriteMessage, lpCharsetName))
			{
				if (bAutoRefConv) {
					wmp.forceGenerateCharacterReference("M");
					lpWriteMessage = wmp.getText(true);
					bMessageNotConvertible =
						!V2CJPConverter.checkCharsetConversion(lpWriteMessage, lpCharsetName);
				} else {
					bMessageNotConvertible = true;
				}
			}
		}

		if (V2C2chBBS.needsBeLogin(boardItem) && !V2C2chBBS.getBeLoginState())
			bBELoginNeeded = true;

		// Any hard warning shows the dialog. Trailing space alone shows it only when checking is
		// on; with checking off the text is returned, trimmed first if auto-removal is on. Text
		// with no problem is returned at once.
		if (bMessageNotConvertible || bBadRemovePath
				|| bNameNotConvertible || bMailNotConvertible
				|| bBELoginNeeded
				|| bEmpty || bFusiana)
			;	// 警告があるのでダイアログを表示する
		else if (bRedundantWS) {
			if (!bCheckRedundantSpace) {
				if (bAutoRemoveRedundantSpace) {
					wmp.trimMessage();
					lpWriteMessage = wmp.getText(false);
				}
				return lpWriteMessage;
			}
		} else {
			return lpWriteMessage;
		}

		boolean bRedundantUsageState = bRedundantWS && bCheckRedundantSpace;

		JTextArea textarea = new JTextArea(
			getCheckMessageWarningMessage(
				bEmpty,
				bRedundantUsageState,
				bNameNotConvertible,
				bMailNotConvertible,
				bMessageNotConvertible,
				bBELoginNeeded,
				bFusiana,
				bBadRemovePath));

		textarea.setEditable(false);
		textarea.setFocusable(false);
		textarea.setOpaque(false);
		textarea.setBorder(null);

		// With trailing space being checked there are three buttons, index 0 continue, 1 remove
		// and continue, 2 back; otherwise continue and back. The last button is the default.
		Object[] buttons = V2CSwingUtil.createJButtonForOptionPane(
			bRedundantUsageState
			? new String[] { "続行", "削除＆続行", "戻る" }
			: new String[] { "続行", "戻る" } );

		int nConfirm = JOptionPane.showOptionDialog(
			V2CMain.v2cMain, textarea, "書き込み警告",
			JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
			null, buttons, buttons[bRedundantUsageState ? 2 : 1]);

		// Index 1 equals NO_OPTION and counts as continue after trimming. Trimming also happens on
		// a plain continue when auto-removal is on, which covers a dialog opened by some other
		// warning.
		if ((bRedundantUsageState && nConfirm == JOptionPane.NO_OPTION)
				|| bRedundantWS && nConfirm == JOptionPane.YES_OPTION
				&& bAutoRemoveRedundantSpace) {
			wmp.trimMessage();
			lpWriteMessage = wmp.getText(false);
			nConfirm = JOptionPane.YES_OPTION;
		}

		// Back, in either layout, and closing the dialog both give null.
		return (nConfirm == JOptionPane.YES_OPTION) ? lpWriteMessage : null;
	}

	/**
	 *  末尾の空白・改行や、行末の空白があれば false を返す
	 */
	boolean checkRedundantWSLF(String lpWriteMessage)
	{
		// Scans backwards. The final character must not be a space, full-width space, tab or
		// newline; after that, the character just before each newline, blank lines skipped, must
		// not be a space of any of those kinds. "ab \ncd" fails; "ab\n\ncd", " ab" and an empty
		// string pass.
		int nLen = lpWriteMessage.length();
		boolean bNonSpaceFound = false;
		boolean bAfterLF = false;
		for (int i=nLen-1; i>=0; i--) {
			char cc = lpWriteMessage.charAt(i);

			if (bNonSpaceFound) {
				if (cc == '\n') {
					bAfterLF = true;
				} else if (bAfterLF) {
					if (cc == ' ' || cc == '　' || cc == '\t')
						return false;
					bAfterLF = false;
				}
			} else {
				if (cc == ' ' || cc == '　'
						|| cc == '\t' || cc == '\n') {
					return false;
				}
				bNonSpaceFound = true;
			}
		}
		return true;
	}

	static String getCheckMessageWarningMessage(
				boolean bEmpty,
				boolean bRedundantUsage,
				boolean bNameNotConvertible,
				boolean bMailNotConvertible,
				boolean bMessageNotConvertible,
				boolean bBELoginNeeded,
				boolean bFusiana,
				boolean bBadRemovePath)
	{
		// The lines appear in this fixed order whatever the argument order; the closing hint is
		// added only for the three-button dialog.
		StringBuffer sb = new StringBuffer();
		sb.append("以下の状況が検出されました。\n\n");

		if (bFusiana)
			sb.append(" ・名前欄に\"fusianasan\"または\"山崎渉\"が含まれています。\n");
		if (bNameNotConvertible)
			sb.append(" ・名前欄に文字化けの可能性があります。\n");
		if (bMailNotConvertible)
			sb.append(" ・メール欄に文字化けの可能性があります。\n");
		if (bEmpty)
			sb.append(" ・書き込み内容が空です。\n");
		if (bRedundantUsage)
			sb.append(" ・行末に空白または最後に改行があります。\n");
		if (bMessageNotConvertible)
			sb.append(" ・本文に文字化けの可能性があります。\n");
		if (bBELoginNeeded)
			sb.append(" ・Beにログインする必要があります。\n");
		if (bBadRemovePath)
			sb.append(" ・削除パスが不正です。（書き込み設定）\n");

		sb.append("\nこのまま続行しますか？");
		if (bRedundantUsage)
			sb.append("\n（削除＆続行：余分な空白と改行を削除して書き込み）");
		return sb.toString();
	}

/*- ローカルスレへの保存 ----------------------------------------------------*/

	static V2CBoardItem getLocalBoardForSavePost()
	{
		return V2CLocalThreadUtil.getLocalBoard(sSavePostBoard);
	}

	/**
	 *  書き込みを保存するローカルスレを返す。
	 *  期間またはレス数を超えたスレは dat 落ちにして null を返す。
	 */
	static V2CThreadItem getLocalThreadForSavePost()
	{
		if (!bSavePostToLocalThread)
			return null;

		V2CBoardItem localBoard = getLocalBoardForSavePost();
		if (localBoard == null)
			return null;

		String lpThreadKey = sSavePostThread;
		// A stored key that is not all digits is dropped, and so is a key whose thread no longer
		// exists, so the next append creates a new thread.
		if (lpThreadKey != null && !lpThreadKey.matches("\\d+")) {
			lpThreadKey = null;
			sSavePostThread = null;
		}

		V2CThreadItem localThread = null;
		if (lpThreadKey != null) {
			localThread = localBoard.getThreadItem(lpThreadKey + ".dat");
			if (localThread == null)
				sSavePostThread = null;
		}

		if (localThread != null) {
			boolean bExpired;
			// Span y expires a thread once the calendar year has moved on. Span m also expires it
			// when the month number is later, for example born in month 3 and now month 5 of the
			// same year. Other spans use the response count, and only with a positive limit: a
			// limit of 1000 expires the thread at 1000 responses.
			if (cSavePostSpan == 'y' || cSavePostSpan == 'm') {
				GregorianCalendar birthday = new GregorianCalendar();
				birthday.setTimeInMillis(localThread.getBirthday());
				GregorianCalendar now = new GregorianCalendar();
				bExpired = now.get(GregorianCalendar.YEAR) > birthday.get(GregorianCalendar.YEAR)
					|| cSavePostSpan == 'm'
					&& now.get(GregorianCalendar.MONTH) > birthday.get(GregorianCalendar.MONTH);
			} else {
				bExpired = nSavePostMaxResNum > 0
					&& localThread.getNRes() >= nSavePostMaxResNum;
			}
			if (bExpired) {
				// An expired thread is marked dat-ochi and null is returned, so
				// appendPostToLocalThread starts a new one.
				localThread.setDatOchi(true);
				localThread = null;
			}
		}
		return localThread;
	}

	static void appendPostToLocalThread(V2CThreadItem threadItem, V2CResItem resItem)
	{
		if (!bSavePostToLocalThread)
			return;

		V2CThreadItem localThread = getLocalThreadForSavePost();
		if (localThread != null) {
			// After a successful append, the local thread is read again if it is open in a panel.
			if (V2CLocalThreadUtil.appendResToLocalThread(
					threadItem, resItem, localThread, "%P%n%nURL： %H", true)) {
				V2CThreadPanel tp = V2CThreadPanel.getOpenPanel(localThread);
				if (tp != null)
					tp.reReadLocalFile(true);
			}
		} else {
			V2CBoardItem localBoard = getLocalBoardForSavePost();
			if (localBoard == null)
				return;

			String lpDateFormat;
			// The new thread's title carries the current year, month or day according to the span,
			// so each period gets its own thread.
			if (cSavePostSpan == 'y')
				lpDateFormat = "yyyy";
			else if (cSavePostSpan == 'm')
				lpDateFormat = "yyyy/MM";
			else
				lpDateFormat = "yyyy/MM/dd";

			V2CThreadItem newThread = V2CLocalThreadUtil.createLocalThread(
				"書き込み " + new SimpleDateFormat(lpDateFormat).format(new Date()),
				threadItem, resItem, localBoard, "%P%n%nURL： %H");
			if (newThread == null)
				return;

			// The new key is stored so that later posts append to this thread until it expires.
			sSavePostThread = newThread.getThreadKey();
			saveSavePostMessageConf();
		}
	}

/*- スレッド作成 ------------------------------------------------------------*/

	private class CreateThread implements Runnable
	{
		final V2CFileUploadParameters vFileUploadParameters;
		final V2CWriteMessagePanel vWriteMessagePanel;
		/**
		 * Set by the inner worker thread and read after join, which makes the value visible here.
		 */
		boolean bCreateResult;

		CreateThread(V2CFileUploadParameters params, V2CWriteMessagePanel wmp)
		{
			this.vFileUploadParameters = params;
			this.vWriteMessagePanel = wmp;
		}

		public void run()
		{
			try {
/*-----------------------------------------------------------------------*/
			final V2CWriteMessagePanel wmp = vWriteMessagePanel;
			final V2CFileUploadParameters params = vFileUploadParameters;

			final V2CThreadPanel tp = vThreadPanel;
			final V2CThreadItem ti = tp.getThreadItem();

			// A script hook may stop creation; returning here still runs the finally block that
			// frees the guard.
			if (!V2CPostScript.checkBeforeCreateThread(tp, V2CWritePanel.this)) {
				return;
			}

			// The UI checks run on the event thread through invokeAndWait; blr[0] says whether to
			// go on, and sltm carries the title and message back to this thread.
			final boolean[] blr = new boolean[1];
			final String[] sltm = new String[2];
			try {
				EventQueue.invokeAndWait(new Runnable() {
				public void run() {
					final String message = checkMessage(wmp);
					sltm[1] = message;
					if (message == null)
						return;

					V2CNewThreadItem ti2 = (V2CNewThreadItem) tp.getThreadItem();

					boolean bTrimTitle = false;
					boolean bTitleSame = false;
					boolean bTitleNotFound = false;
					boolean bURLNotFound = false;

					String lpCharsetName = ti2.getBBS().getCharsetString(
							ti2.getBoardItem());

					// Title references are generated before the title is read, so the charset
					// check sees the converted title.
					if (V2CWritePanel.bAutoReferenceConversion)
						wmp.forceGenerateCharacterReference("T");
					String title = wmp.getNewThreadTitle();
					sltm[0] = title;

					boolean bTitleNotConvertible =
						!V2CJPConverter.checkCharsetConversion(title, lpCharsetName);

					String titleTrim = V2CWriteMessagePanel.trimString(title, true);
					bTrimTitle = !title.equals(titleTrim);

					V2CThreadItem previousThread = ti2.getPreviousThread();
					if (previousThread != null) {
						String t2 = previousThread.getTitle();
						if (t2 == null)
							t2 = "";
						else
							t2 = V2CWriteMessagePanel.trimString(t2, true);
						bTitleSame = t2.equals(titleTrim);
						// The message is checked for the previous thread's trimmed title and
						// formal URL; a null title becomes "", which is always found.
						bTitleNotFound = message.indexOf(t2) < 0;
						bURLNotFound = message.indexOf(previousThread.getFormalURLString()) < 0;
					}

					if (bTrimTitle || bTitleSame || bTitleNotFound
							|| bURLNotFound || bTitleNotConvertible
							|| bThreadAlreadyCreated
						)
					{
						if (!showCreateThreadWarning(
									previousThread,
									bTrimTitle, bTitleSame, bTitleNotFound, bURLNotFound,
									bTitleNotConvertible,
									bThreadAlreadyCreated))
						{
							return;
						}
					}

					// Remote creation needs online mode; a local thread can be created offline.
					if (ti2.isLocalThread() || V2CMain.isOnlineMode()) {
						blr[0] = true;
					} else {
						V2CLogger.logInfo(
							vThreadPanel.getThreadItem().getURLString(),
							"    Create thread canceled: Not online.");
						V2CSwingUtil.showErrorMessage(
							"オンライン状態ではないので実行されませんでした");
					}
				}});
			} catch (Exception e) {
				// An interrupted or failed invokeAndWait ends the run.
				return;
			}
			if (!blr[0]) {
				return;
			}

			final String st = sltm[0];
			final String smsg = sltm[1];

			psProgState.setThread();
			psProgState.setInProgress(true);
			V2CProgressBar.setState(V2CWritePanel.this, psProgState);

			String lpPostName = vNameAndMail.getPostName();
			String lpPostMail = vNameAndMail.getPostMail();

			long nTime1 = System.currentTimeMillis();

			V2CBoardItem boardItem = ti.getBoardItem();
			boolean bPostViaP2 = getPostViaP2();

			boolean bUseSessionID = vNameAndMail.useSessionID();

			final int nResBytes = calcNumBytes(smsg, ti);
			if (!checkPostInterval(boardItem, lpPostName, nResBytes, true, bPostViaP2))
				return;

			// The board request runs on a separate thread that this one waits for; an interrupt
			// while waiting is passed on to it and the run ends.
			Thread thread = new Thread() {
			public void run() {
				vNameAndMail.setNinpochoSet(false);

				if (params == null) {
					bCreateResult = ti.getBBS().createThread(st, vNameAndMail, smsg, ti);
				} else {
					bCreateResult = V2CBBS.get2chEqBBS().createThreadByMultiPart(
						vNameAndMail, st, smsg, params, ti);
				}
			}};
			thread.start();

			try {
				thread.join();
			} catch (InterruptedException e)
			{
				thread.interrupt();
				return;
			}

			// The last-write time is recorded whether or not creation succeeded.
			boardItem.setTLastWrite(bPostViaP2);
			if (!bCreateResult)
				return;

			// Marks this panel, so a later creation attempt shows the already-created warning.
			bThreadAlreadyCreated = true;
			boardItem.setNewThreadTitle(st, tp);

			boolean bLocalBoard = boardItem.isLocalBoard();
			// Follow-ups for remote boards only: timing data, ninja bookkeeping when the request
			// set it, the reload timer and the message log.
			if (!bLocalBoard) {
				long nTime2 = System.currentTimeMillis();
				V2CPostDataHolder.putCreationData(ti, bPostViaP2, bUseSessionID,
					lpPostName, lpPostMail, smsg, (int) (nTime2 - nTime1));

				if (vNameAndMail.isNinpochoSet())
					V2CNinjaUtil.checkAfterPost(boardItem, nResBytes);

				if (vWritePanelCounter != null) {
					vWritePanelCounter.startReloadTimer(vThreadPanel);
				}
				if (bSavePostMessage)
					V2CWritePanel.this.savePostMessage(wmp);
			}

			// UI reset runs on the event thread; a local board is refreshed at once.
			SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				vNameAndMail.updateComboBoxModel(
					bResetNameAfterWrite, bResetMailAfterWrite);

				wmp.clear();
				if (bLocalBoard)
					updateThread();
			}});

/*-----------------------------------------------------------------------*/
			} finally {
				// Runs on every exit path, early returns included.
				setUpdating(false);
				psProgState.clearThread();
				psProgState.setInProgress(false);
			}
		}
	}

/*- 書き込み ----------------------------------------------------------------*/

	private class PostThread implements Runnable
	{
		final V2CFileUploadParameters vFileUploadParameters;
		final V2CWriteMessagePanel vWriteMessagePanel;
		final char cPostCmd;
		boolean bPostResult;

		PostThread(V2CFileUploadParameters params,
				V2CWriteMessagePanel wmp, char cmd)
		{
			this.vFileUploadParameters = params;
			this.vWriteMessagePanel = wmp;
			this.cPostCmd = cmd;
		}

		public void run()
		{
			try {
/*-----------------------------------------------------------------------*/
			final V2CWriteMessagePanel wmp = vWriteMessagePanel;

			final V2CThreadPanel tp = vThreadPanel;
			final V2CThreadItem ti = tp.getThreadItem();

			if (!V2CPostScript.checkBeforePost(tp, V2CWritePanel.this)) {
				return;
			}

			final boolean[] blr = new boolean[1];
			final String[] slm = new String[1];
			try {
				EventQueue.invokeAndWait(new Runnable() {
				public void run() {
					final String message = checkMessage(wmp);
					if (message == null)
						return;
					slm[0] = message;

					if (ti.isLocalThread() || V2CMain.isOnlineMode()) {
						blr[0] = true;
					} else {
						V2CLogger.logInfo(ti.getURLString(),
							"    Post canceled: Not online.");
						V2CSwingUtil.showErrorMessage(
							"オンライン状態ではないので実行されませんでした");
					}
				}});
			} catch (Exception e) {
				return;
			}
			if (!blr[0]) {
				return;
			}

			final String smsg = slm[0];

			psProgState.setThread();
			psProgState.setInProgress(true);
			V2CProgressBar.setState(V2CWritePanel.this, psProgState);

			String lpPostName = vNameAndMail.getPostName();
			String lpPostMail = vNameAndMail.getPostMail();

			long nTime1 = System.currentTimeMillis();

			boolean bDefaultSturdy = vNameAndMail.useSessionID();

			V2CBoardItem boardItem = ti.getBoardItem();
			boolean bPostViaP2 = getPostViaP2();

			final int nResBytes = calcNumBytes(smsg, ti);
			if (!checkPostInterval(boardItem, lpPostName, nResBytes, true, bPostViaP2))
				return;

			Thread thread = new Thread() {
			public void run() {
				vNameAndMail.setNinpochoSet(false);

				V2CFileUploadParameters params = vFileUploadParameters;
				if (params != null) {
					// ula.cc でファイル指定がなければ通常の書き込みにする
					boolean bNoFileOnUla =
						(params.sFileName == null || params.sFileName.length() == 0)
						&& boardItem.getURLString().
								matches("https?://[\\w-]+\\.ula\\.cc/.+");
					if (bNoFileOnUla)
						params = null;
				}

				if (params == null) {
					bPostResult = ti.getBBS().postMessage(vNameAndMail, smsg, ti);
				} else {
					bPostResult = V2CBBS.get2chEqBBS().postMessageByMultiPart(
						vNameAndMail, smsg, params, ti);
				}
			}};
			thread.start();

			try {
				thread.join();
			} catch (InterruptedException e)
			{
				thread.interrupt();
				return;
			}

			boardItem.setTLastWrite(bPostViaP2);
			if (!bPostResult)
				return;

			// With bForgetPostTime set, the thread's post time is not recorded.
			if (!V2CWritePanel.bForgetPostTime)
				ti.setPostTime(false);

			boardItem.setTLastWrite(bPostViaP2);

			boolean bTwitter = ti.isTwitter();
			boolean bLocalBoard = boardItem.isLocalBoard();
			if (!bTwitter && !bLocalBoard) {
				long nTime2 = System.currentTimeMillis();

				boolean bWarnopFusian = true;
				V2CThreadRes threadRes = tp.getThreadRes();
				// Scans from the newest response back to the latest one with a time and stores its
				// hasSecond flag with the post data; if none is found the flag stays true.
				for (int nTResIndex=threadRes.getNRes(); nTResIndex >= 0; nTResIndex--) {
					V2CResItem resitem = threadRes.getResItem(nTResIndex);
					if (resitem != null) {
						if (resitem.getTime() > 0) {
							bWarnopFusian = resitem.hasSecond();
							break;
						}
					}
				}

				V2CPostDataHolder.put(ti, bPostViaP2, bDefaultSturdy,
						lpPostName, lpPostMail, smsg,
						(int) (nTime2 - nTime1), bWarnopFusian);

				if (vNameAndMail.isNinpochoSet())
					V2CNinjaUtil.checkAfterPost(boardItem, nResBytes);
			}

			// 書き込みがあったことを通知する
			V2CThreadList.notifyUpdateThread(ti, true);

			if (!bLocalBoard) {
				if (vWritePanelCounter != null)
					vWritePanelCounter.startReloadTimer(tp);
				if (bSavePostMessage)
					V2CWritePanel.this.savePostMessage(vWriteMessagePanel);
			}

			SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (bTwitter)
					tp.clearTweetInfo();
				else
					vNameAndMail.updateComboBoxModel(
						bResetNameAfterWrite, bResetMailAfterWrite);
				resetNameAndMail();
				updateMiscState(false);

				vWriteMessagePanel.clear();
				// State is saved after clearing, so the empty tab text replaces what was stored.
				saveState();

				boolean bClose;
				boolean bIsActive = tp.isAutoReloading();
				// 'C' always closes and 'O' always keeps the panel open. Any other command follows
				// the auto-reloader's setting while the thread auto-reloads, and bCloseAfterWrite
				// otherwise.
				if (cPostCmd == 'C')
					bClose = true;
				else if (cPostCmd == 'O')
					bClose = false;
				else
					bClose = bIsActive
							? V2CAutoReloader.getCloseAfterWrite()
							: V2CWritePanel.bCloseAfterWrite;

				if (bClose) {
					tp.closeWritePanel(false);
				} else {
					tp.stopWritePreview();
					setPreviewButtonState(false);

					if (!bIsActive)
						tp.requestFocusInWindow();
				}
				if (bLocalBoard)
					tp.reReadLocalFile(true);
				}});

			// Cookies are saved after every successful post, local boards included.
			V2CCookie.saveCookies();

/*-----------------------------------------------------------------------*/
			} finally {
				setUpdating(false);
				psProgState.clearThread();
				psProgState.setInProgress(false);
			}
		}
	}

/*- 書き込みメッセージの保存 ------------------------------------------------*/

	void savePostMessage(V2CWriteMessagePanel wmp)
	{
		V2CThreadItem threadItem = vThreadPanel.getThreadItem();
		if (threadItem.isTwitter())
			return;

		V2CBoardItem boardItem = threadItem.getBoardItem();
		// Nothing is logged for tweets, for boards with history saving off, or when the writer
		// cannot be opened.
		if (!boardItem.getSaveHistory())
			return;

		BufferedWriter logWriter =
			V2CLocalFileHandler.getUserConfigWriter(sKakikomiFileName, "MS932", true);
		if (logWriter == null)
			return;

		SimpleDateFormat sdf = new SimpleDateFormat("yy/MM/dd HH:mm:ss");
		String lpTitle = null;
		String lpURL = null;
		// A new thread logs the title from the panel and the board URL; a reply logs the thread's
		// title and URL.
		if (bNewThread) {
			lpTitle = wmp.getTitle();
			lpURL = threadItem.getBoardURLString();
		} else {
			lpTitle = threadItem.getTitle();
			lpURL = threadItem.getFormalURLString();
		}
		try {
			logWriter.write("--------------------------------------------");
			logWriter.write("\r\nDate   : ");
			logWriter.write(sdf.format(new Date()));
			logWriter.write("\r\nSubject: ");
			logWriter.write(V2CJPConverter.replaceWaveDash(lpTitle));
			logWriter.write("\r\nURL    : ");
			logWriter.write(lpURL);
			logWriter.write("\r\nFROM   : ");
			String lpName = V2CJPConverter.replaceWaveDash(vNameAndMail.getPostName());
			if (lpName != null) {
				int nTripIndex = lpName.indexOf('#');
				// A trip is computed only when '#' has something after it: "name#key" is logged as
				// "name ◆" followed by the trip, while "name#" stays as typed.
				if (0 <= nTripIndex && nTripIndex < lpName.length()-1) {
					String trip = lpName.substring(nTripIndex+1);
					trip = V2CTrip.calc(trip, boardItem);
					if (trip != null)
						lpName = lpName.substring(0, nTripIndex) + " ◆" + trip;
				}
				logWriter.write(lpName);
			}
			logWriter.write("\r\nMAIL   : ");
			String lpMail = V2CJPConverter.replaceWaveDash(vNameAndMail.getPostMail());
			if (lpMail != null)
				logWriter.write(lpMail);
			logWriter.write("\r\n\r\n");
			String lpContent = V2CJPConverter.replaceWaveDash(wmp.getText(false));
			if (lpContent != null) {
				StringBuffer sb = new StringBuffer(lpContent);
				// Each LF gets a CR in front of it, and i skips past the inserted CR so the same
				// LF is not seen twice: "a\nb" becomes "a\r\nb".
				for (int i=0; i<sb.length(); i++)
					if (sb.charAt(i) == '\n') { sb.insert(i, '\r'); i++; }
				logWriter.write(sb.toString());
			}
			logWriter.write("\r\n\r\n");
		} catch (IOException e) {
			System.out.println(e.getMessage());
		} finally {
			V2CLocalFileHandler.closeWriter(logWriter);
		}
	}

/*- スレッド更新 ------------------------------------------------------------*/

	static void doUpdateThread(V2CThreadPanel tp)
	{
		// A new-thread panel reopens its board to show the new thread; a reply panel updates only
		// if responses were already fetched.
		if (tp.isNewThread())
			tp.getThreadItem().getBoardItem().open(true, false);
		else if (tp.getThreadItem().getNResGet() > 0)
			tp.updateThreadExplicit();
	}

	void updateThread()
	{
		doUpdateThread(vThreadPanel);
	}

	void updateThreadAfterPost()
	{
		// Tweets refresh through V2CTwitterBBS, passing whether a last DM target exists.
		if (vThreadPanel.bTwitter) {
			V2CTwitterName name = (V2CTwitterName)vNameAndMail;
			V2CTweetItem ti = name.getLastDMTarget();
			V2CTwitterBBS.updateThreadAfterPost(
					name.getLastSelectedUser(), ti != null);
		} else {
			updateThread();
		}
	}

/*- プロパティ --------------------------------------------------------------*/

	V2CProperty getProperty() {
		V2CThreadItem threadItem = vThreadPanel.getThreadItem();
		// New-thread state is kept on the board, reply state on the thread.
		return bNewThread
			? threadItem.getBoardItem().getProperty()
			: threadItem.getProperty();
	}

	/*- 選択されているパネルで Undo/Redo を実行する */

	void doUndo(String lpTarget) {
		V2CWriteMessagePanel wmp = (V2CWriteMessagePanel)getSelectedPanel();
		if (wmp == null)
			return;

		wmp.doUndo(lpTarget);
	}

	void doRedo(String lpTarget) {
		V2CWriteMessagePanel wmp = (V2CWriteMessagePanel)getSelectedPanel();
		if (wmp == null)
			return;

		wmp.doRedo(lpTarget);
	}

	void popupShortPhraseList(boolean atCaret, int menuKeyX)
	{
		V2CWriteMessagePanel wmp = (V2CWriteMessagePanel)getSelectedPanel();
		if (wmp == null)
			return;

		// The point is the caret, or the mouse moved by menuKeyX on both axes; with no point, (0,
		// 0) is used. The AA list menu is tried first, and the short phrase menu is shown only if
		// it is not.
		Point ple = atCaret
			? wmp.getCaretPositionOnScreen()
			: V2CSwingUtil.getMouseLocationOnScreen(null);
		if (ple != null && !atCaret)
			ple.translate(menuKeyX, menuKeyX);
		if (ple == null)
			ple = new Point(0, 0);
		if (!V2CAAListMenu.showAAListMenu(wmp, ple)) {
			V2CShortPhraseMenu.showShortPhraseMenu(wmp, ple);
		}
	}

/*-  ------------------------------------------------------------------------*/

	void showWriteErrorMessage(String lpMessage)
	{
		// One error pane is created on first use and reused by every panel.
		if (jepWriteError == null) {
			jepWriteError = new JEditorPane();
			jepWriteError.setContentType("text/html");
			jepWriteError.setEditable(false);
		}
		jepWriteError.setText(lpMessage != null ? lpMessage : "");
		JOptionPane.showMessageDialog(V2CMain.v2cMain, jepWriteError,
			"write error", JOptionPane.ERROR_MESSAGE);
	}

	int showWriteConfirmMessage(String lpMessage)
	{
		// The confirm panel and its red hint label are built once and shared by all panels; the
		// return value is the JOptionPane result code.
		if (jepWriteConfirm == null) {
			jpWriteConfirm = new JPanel();
			jpWriteConfirm.setLayout(new BoxLayout(jpWriteConfirm, BoxLayout.Y_AXIS));
			jpWriteConfirm.setBackground(Color.WHITE);

			JLabel jlabel = new JLabel("書き込みとキャンセルは最下段のボタンで");
			jlabel.setForeground(Color.RED);
			jpWriteConfirm.add(jlabel);

			jepWriteConfirm = new JEditorPane();
			jepWriteConfirm.setContentType("text/html");
			jepWriteConfirm.setEditable(false);
			jpWriteConfirm.add(jepWriteConfirm);
		}
		jepWriteConfirm.setText(lpMessage != null ? lpMessage : "");
		return JOptionPane.showConfirmDialog(V2CMain.v2cMain, jpWriteConfirm,
			"Write Confirm", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
	}

/*- InputContext 対応 -------------------------------------------------------*/

	public InputContext getInputContext() {
		// Outside macOS the main window's input context is used, so the IME state is shared with
		// the whole window.
		return V2CApp.isMacintosh()
			? super.getInputContext()
			: V2CMain.v2cMain.getInputContext();
	}

	void resetEIMWO() {
		// When the option is off, tried is preset to true, so gaining focus never touches the IME.
		bEnableInputMethodTried = !bEnableInputMethodWhenOpened;
	}

	void messagePanelFocusGained() {
		// Shows this panel's progress again if a post is running.
		if (psProgState.isInProgress())
			V2CProgressBar.setState(this, psProgState);	// 復帰

		// Only the first focus after opening or a reset turns composition on, in a later event;
		// any exception from that is ignored.
		if (bEIMWOSupported && !bEnableInputMethodTried) {
			bEnableInputMethodTried = true;
			if (!V2CApp.isMacintosh()) {
				EventQueue.invokeLater(new Runnable() {
				public void run() {
					try {
						InputContext ic = getInputContext();
						if (!ic.isCompositionEnabled())
							ic.setCompositionEnabled(true);
					} catch (Exception e) { /* ignore */ }
				}});
			}
		}
	}
}
