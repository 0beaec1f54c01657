package org.welrazo.v2c;
import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ComponentListener;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JWindow;

import org.welrazo.v2c.mac.V2CMacApplicationHandler;

public class V2CMain extends JFrame
	implements ClipboardOwner, Runnable, ComponentListener, PropertyChangeListener
{
	final static String	sStateKey = V2CApp.createPropertyKey("Main.State");
	
	static V2CMain v2cMain;

	static String v2cDir;

	static int nMaxRelSeqNum;

	static V2CProperty		v2cUserProperty;	
	static String		sCopyString;
	static StringSelection	ssCopyStringSelection;
	static V2CFileTransferable vFileTransferable;

	static V2CCenterPanel vCenterPanel;
	static V2CBoardTreePane	vtpTreePane;
	static V2CThreadListPane vtpTablePane;
	static V2CThreadViewPane vtpDisplayPane;
	static boolean	b2PaneMode;
	static boolean	bTablePaneShown;

	static boolean	bShowTreePane = true;

	static int	nPopupTreePaneLWidth;
	static int	nPopupTreePaneRWidth;
	static int	nPopupTreePaneDelay;
	static boolean	bTablePaneHSpan;
	static boolean	bTreePaneRight;
	static boolean	bTablePaneBottom;

	static boolean bShowNameOnTitleBar;
	static boolean bUseDefaultJavaIcon;
	static boolean bHideTitleBar;

	static JFrame jfTreePane;

	static boolean	bRightVerticalSplit;

	volatile V2CStartupPanel vStartupPanel;

	static Object	oLastAUCKey;

	static boolean	bCopiedWithTitleAndURL;

	static boolean bUIInitialized;

	int nRunPhase;

	static void reloadSettingFile(final String sName)
	{
		// A null name, or a name not listed here, reloads nothing.
		if (sName == null)		return;

		if (sName.equals("samba24.txt")) {
			V2CBBS.get2chBBS().reloadSamba24();
		}
		else if (sName.equals("msgkw.txt")) {
			V2CKeywordHighlightSet.reloadExtItems();
		}
		else if (sName.equals("AAList.txt")) {
			V2CAAListMenu.reloadAAListMenu();
		}
		else if (sName.equals("ImageViewURLReplace.dat")) {
			V2CLink.reloadImageViewURLReplaceDat(true, false);
		}
		else if (sName.equals("iurlrpl.txt")) {
			V2CLink.reloadImageViewURLReplaceDat(false, true);
		}
		else if (sName.equals("ivur")) {
			// "ivur" reloads both URL-replace sources at once.
			V2CLink.reloadImageViewURLReplaceDat(true, true);
		}
		else if (sName.equals("ReplaceStr.txt")) {
			V2CReplaceStr.reloadEntries(false);
		}
		else if (sName.equals("ReplaceStr_Tw.txt")) {
			V2CReplaceStr.reloadEntries(true);
		}
		else if (sName.equals("URLExec.dat")) {
			V2CURLExec.reloadCommands(0);
		}
		else if (sName.equals("URLExec2.dat")) {
			V2CURLExec.reloadCommands(1);
		}
		else if (sName.equals("URLExec3.dat")) {
			V2CURLExec.reloadCommands(2);
		}
		else if (sName.equals("NGBE.txt")) {
			V2CNGBETxtItem.reload();
		}
	}

	/*
	** 一般設定ダイアログを表示して結果を反映。
	*/
	static void setGeneralConfig()
	{
		boolean bTitleBarChanged;

		V2CProperty up = V2CApp.getUserProperty();

		String s = up.get("Main.StartupPanelConf");
		// A missing key or any value other than "h" means the startup panel is shown.
		boolean bOldShowStartupPanel = (s == null || !s.equals("h"));

		V2CGeneralSP sp = new V2CGeneralSP(bOldShowStartupPanel,
			V2CMain.bShowNameOnTitleBar, V2CMain.bUseDefaultJavaIcon);

		if (!sp.showDialog()) {
			return;
		}

		boolean b = sp.getShowStartupPanel();
		if (b != bOldShowStartupPanel) {
			if (b) {
				up.remove("Main.StartupPanelConf");
			}
			else {
				up.put("Main.StartupPanelConf", "h");
			}
		}

		bTitleBarChanged = false;

		b = !sp.getShowTitleBar();
		if (b != V2CMain.bHideTitleBar) {
			bTitleBarChanged = true;
			V2CMain.bHideTitleBar = b;

			// The frame's decoration change is deferred to the event queue.
			final boolean bht = 	b;
			EventQueue.invokeLater(new Runnable() {
				public void run()
				{
					v2cMain.changeUndecoratedState(bht);
				}
			});
		}
		
		b = sp.getShowNameOnTitleBar();
		if (b != V2CMain.bShowNameOnTitleBar) {
			V2CMain.bShowNameOnTitleBar = b;
			bTitleBarChanged = true;
			if (b) {
				// The title shows a name only when the selected panel is a thread panel. Otherwise
				// null is passed.
				V2CPanel vp = vtpDisplayPane.getSelectedPanel();
				setNameOnTitleBar((vp instanceof V2CThreadPanel) ?
					((V2CThreadPanel)vp).getThreadItem() : null);
			}
			else {
				v2cMain.setTitle("V2C");
			}
		}

		b = sp.getUseDefaultJavaIcon();
		if (b != V2CMain.bUseDefaultJavaIcon) {
			V2CMain.bUseDefaultJavaIcon = b;
			bTitleBarChanged = true;
			if (!V2CApp.isMacintosh()) {
				// A null image gives the frame the default Java icon. On Macintosh no window icon
				// is set.
				Image img = (b) ? null : getV2CIcon(true).getImage();
				v2cMain.setIconImage(img);
				if (jfTreePane != null) {
					jfTreePane.setIconImage(img);
				}
				// スライドショーパネル
				if (V2CLink.bSlideShowPanelShown) {
					V2CSlideShowPanel.setFrameIcon(img);
				}
			}
		}

		if (bTitleBarChanged) {
			saveTitleBarConf();
		}

		// The system tray API exists only from Java 6, so older runtimes leave the tray setting
		// untouched.
		if (V2CApp.javaVersionEqualOrGreaterThan(1, 6)) {
			V2CMain.setUseSystemTray(sp.getUseSystemTray());
		}
	}

	/*
	** タイトルバーの表示/非表示を切り替え。
	*/
	static void toggleHideTitleBar()
	{
		V2CMain.bHideTitleBar = !V2CMain.bHideTitleBar;
		V2CMain.saveTitleBarConf();
		EventQueue.invokeLater(new Runnable() {
			public void run()
			{
				v2cMain.changeUndecoratedState(V2CMain.bHideTitleBar);
			}
		});
	}

	/*
	** タイトルバー設定を保存。
	*/
	static void saveTitleBarConf()
	{
		V2CProperty up = V2CApp.getUserProperty();
		// When all three flags are false, the key is removed rather than saved.
		if (V2CMain.bUseDefaultJavaIcon || V2CMain.bHideTitleBar
				|| V2CMain.bShowNameOnTitleBar) {
			V2CPackedPropValue ppv = new V2CPackedPropValue();
			ppv.setBoolean('n', V2CMain.bShowNameOnTitleBar);
			ppv.setBoolean('h', V2CMain.bHideTitleBar);
			ppv.setBoolean('i', V2CMain.bUseDefaultJavaIcon);
			up.putPackedValue("Main.TitleBarConf", ppv);
		}
		else {
			up.remove("Main.TitleBarConf");
		}
	}

	/*
	** ツリーペインのポップアップ設定（左右の幅と遅延(ms)）を設定して保存。
	*/
	static void setPopupTreePane(int nLWidth, int nRWidth, int nDelay)
	{
		// The delay is restricted to 10 to 10000 ms before it is compared, so an out-of-range
		// value that clamps to the current delay counts as no change.
		nDelay = V2CMiscUtil.restrictRange(10, nDelay, 10000);

		if (nLWidth == V2CMain.nPopupTreePaneLWidth
				&& nRWidth == V2CMain.nPopupTreePaneRWidth
				&& nDelay == V2CMain.nPopupTreePaneDelay) {
			return;
		}

		V2CMain.nPopupTreePaneLWidth = nLWidth;
		V2CMain.nPopupTreePaneRWidth = nRWidth;
		V2CMain.nPopupTreePaneDelay = nDelay;

		V2CProperty up = V2CApp.getUserProperty();

		// With no popup widths and the 300 ms delay, the key is removed instead of stored. For
		// example, L=10, R=0, D=300 stores only the 'L' flag and D=300, because 10 is the width
		// written as a bare flag.
		if (nLWidth <= 0 && nRWidth <= 0 && nDelay == 300) {
			up.remove("Main.PanePopupConf");
		}
		else {
			V2CPackedPropValue ppv = new V2CPackedPropValue();
			if (nLWidth > 0) {
				ppv.setBoolean('L', true);
				if (nLWidth != 10) {
					ppv.setInt('L', nLWidth);
				}
			}
			if (nRWidth > 0) {
				ppv.setBoolean('R', true);
				if (nRWidth != 4) {
					ppv.setInt('R', nRWidth);
				}
			}
			ppv.setInt('D', nDelay);
			up.putPackedValue("Main.PanePopupConf", ppv);
		}

		vCenterPanel.setPopupEnabled();
		// ポップアップ遅延の変更を通知
		V2CCenterPanel.popupDelayChanged();
	}

	/*
	** 渡された文字列の後に選択文字列を付けてクリップボードへコピー。
	*/
	static void copyWithTitleAndURL(String sTitleAndURL)
	{
		if (bCopiedWithTitleAndURL) {
			return;
		}
		// This flag is set here, but the setSelectedString call below clears it again.
		bCopiedWithTitleAndURL = true;

		// For example, "T\nURL" with selection "abc" gives "T\nURL\nabc". With no selection the
		// result is the title plus a newline.
		StringBuffer sb = new StringBuffer(sTitleAndURL);
		sb.append('\n');
		if (sCopyString != null) {
			sb.append(sCopyString);
		}

		setSelectedString(sb.toString());
		copySelection();
	}

	/*
	** 文字列をコピー
	*/
	static void copyString(String s)
	{
		setSelectedString(s);
		copySelection();
	}

	/*
	** 選択文字列を設定し、システムセレクションに setContents する。
	*/
	static void setSelectedString(String s)
	{
		// Cleared on every call, even when the string is null or unchanged.
		V2CMain.bCopiedWithTitleAndURL = false;

		if (s == null) {
			return;
		}
		// An identical string keeps the existing StringSelection, so the system selection is not
		// set again.
		if (sCopyString != null && sCopyString.equals(s)) {
			return;
		}

		sCopyString = s;
		ssCopyStringSelection = new StringSelection(s);

		Clipboard cp = Toolkit.getDefaultToolkit().getSystemSelection();

		// getSystemSelection returns null on platforms without a system selection, and then only
		// sCopyString and the StringSelection are updated.
		if (cp == null)		return;
		try {
			cp.setContents(ssCopyStringSelection, v2cMain);
		}
		catch (java.lang.IllegalStateException e) {
			System.out.println(e.getMessage());
		}
	}

	/*
	** クリップボードに文字列をコピー
	*/
	static void copySelection()
	{
		// Nothing to copy until setSelectedString has stored a non-null string.
		if (ssCopyStringSelection == null)		return;

		Clipboard cp = Toolkit.getDefaultToolkit().getSystemClipboard();

		if (cp == null)		return;
		try {
			cp.setContents(ssCopyStringSelection, v2cMain);
		}
		catch (java.lang.IllegalStateException e) {
			System.out.println(e.getMessage());
		}
	}

	static String getSelectedString()
	{
		return sCopyString;
	}

	/*
	** ファイルをコピー
	*/
	static void copyFile(ArrayList al)
	{
		if (al == null || al.size() == 0)		return;

		V2CFileTransferable ft = new V2CFileTransferable(al);
		vFileTransferable = ft;

		Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();

		if (cb == null)		return;
		try {
			cb.setContents(ft, v2cMain);
		}
		catch (java.lang.IllegalStateException e) {
			System.out.println(e.getMessage());
		}
	}

	/*
	** 最後のエラーメッセージを表示
	*/
	static void showLastError()
	{
		Object[] options = V2CSwingUtil.createJButtonForOptionPane(
			new String[] { "閉じる", "コピー" } );

		final String sString = V2CApp.getLastErrorMessage();

		int n = JOptionPane.showOptionDialog(v2cMain,
			V2CSwingUtil.wrapStringIntoComponent(sString),
			"最後のエラーメッセージ",
			JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE,
			null, options, options[0]);

		// Index 1 is the copy button. Closing the dialog returns -1 and copies nothing.
		if (n == 1) {
			copyString(sString);
		}
	}

	/*
	** ウィンドウを最小化
	*/
	static void iconify()
	{
		// The separate tree pane frame, if open, is minimized together with the main window.
		if (jfTreePane != null) {
			jfTreePane.setState(JFrame.ICONIFIED);
		}
		v2cMain.setState(JFrame.ICONIFIED);
	}

	/*
	** ウィンドウを最大化
	*/
	static void maximizeWindow()
	{
		// Toggles the window. If it is maximized in either direction, it returns to normal;
		// otherwise it is maximized both ways.
		int n = (v2cMain.getExtendedState() & Frame.MAXIMIZED_BOTH) != 0
			? Frame.NORMAL : Frame.MAXIMIZED_BOTH;
		v2cMain.setExtendedState(n);
	}

	public V2CMain(String sDir)
	{
		super("V2C");

		v2cDir = sDir;
		v2cMain = this;

		if (V2CApp.isWinType()) {
			getRootPane().enableInputMethods(false);
		}
		
		V2CProperty up = V2CApp.getUserProperty();

		nMaxRelSeqNum = up.getInt("Main.MaxRelSeqNum");

		// Each flag turns on if its letter appears anywhere in the stored value.
		String s = up.get("Main.TitleBarConf");
		if (s != null) {
			if (s.indexOf('n') >= 0) {
				bShowNameOnTitleBar = true;
			}
			if (s.indexOf('h') >= 0) {
				bHideTitleBar = true;
			}
			if (s.indexOf('i') >= 0) {
				bUseDefaultJavaIcon = true;
			}
		}

		if (V2CApp.isMacintosh()) {
			new V2CMacApplicationHandler();
		}
		else {
			if (!bUseDefaultJavaIcon) {
				setIconImage(getV2CIcon(true).getImage());
			}
		}

		Toolkit.getDefaultToolkit().addPropertyChangeListener(
			"awt.font.desktophints", this);

		// Makes all popup menus created from now on heavyweight, for the whole application.
		JPopupMenu.setDefaultLightWeightPopupEnabled(false);

		createWindow();

		V2CApp.createShutdownThread();

		V2CUpdater.startAutoCheck();

		try {
			// Runs phase 0 on the event thread and blocks the constructor until it returns. Any
			// exception from that phase is swallowed here.
			EventQueue.invokeAndWait(this);		// run
		}
		catch (Exception e) {}
	}

	/*
	** 使用されている最大のバージョンシーケンス番号を取得
	*/
	static int getMaxRelSeqNum()
	{
		return nMaxRelSeqNum;
	}

	static boolean isUIInitialized()
	{
		return bUIInitialized;
	}

	int getRunPhase()
	{
		return nRunPhase;
	}

	/*
	** 起動処理を段階ごとにイベントキュー上で実行
	*/
	public void run()
	{
		// Startup runs in four phases, one per pass through the event queue. Each phase queues the
		// next one before doing its own work, so the next phase starts only after this event and
		// any events already pending. Phase 3 queues nothing, which ends the sequence.
		if (nRunPhase == 0) {
			++nRunPhase;

			EventQueue.invokeLater(this);
			
			// Read once into a local, because the show runnable in showStartupPanel nulls the
			// field on the event thread.
			V2CStartupPanel vsp = vStartupPanel;
			if (vsp != null) {
				vsp.hideStartupPanel();
			}

			// setUndecorated has to come before setVisible below, because AWT rejects it once the
			// frame is displayable.
			if (bHideTitleBar) {
				setUndecorated(true);
			}

			vCenterPanel = new V2CCenterPanel();

			getContentPane().add(vCenterPanel, BorderLayout.CENTER);

			if (V2CApp.isMacintosh()) {
				if (V2CMacQuaquaSupport.isQuaquaInstalled()) {
					V2CMacQuaquaSupport.setContextClassLoader();
				}
			}

			V2CProperty up = v2cUserProperty;

			// Moves a value stored under the plain "Main.state" key to sStateKey and removes the
			// old key.
			if (up.containsKey("Main.state")) {
				String s = up.get("Main.state");
				up.remove("Main.state");
				up.put(sStateKey, s);
			}

			int nLastState = up.getInt(sStateKey);
			// Clear the iconified bit so the window never comes back minimized.
			nLastState &= ~Frame.ICONIFIED;		// 念のため

			if (V2CApp.isMacintosh(7)) {
				boolean b = false;
				V2CPackedPropValue ppv;
				ppv = up.getPackedValue("Main.MacConf");
				if (ppv != null && ppv.getBoolean('f')) {
					b = true;
				}

				V2CJSE7Util.setWindowCanFullScreen(this, b);

				// When full screen is allowed, the saved maximized state is ignored and the window
				// opens normal.
				if (b)	nLastState = Frame.NORMAL;
			}

			setVisible(true);

			// The extended state is applied only after the frame has been shown.
			if (nLastState != Frame.NORMAL) {
				setExtendedState(nLastState);
			}
		}
		else if (nRunPhase == 1) {
			++nRunPhase;

			EventQueue.invokeLater(this);

			restorePaneConfig(b2PaneMode, bShowTreePane, bRightVerticalSplit,
				bTablePaneShown, bTablePaneHSpan, bTreePaneRight,
				bTablePaneBottom, true);

			V2CMain.restoreTreePaneTabs();

			// 初期フォーカスを設定
			if (!vtpTablePane.isShowing()
					|| !vtpTablePane.requestInitialFocusToPanel()) {

				if (vtpDisplayPane.isShowing()) {
					vtpDisplayPane.requestInitialFocusToPanel();
				}
			}

			if (V2CApp.needsToolBarUITweak()) {
				V2CToolBar.updateAllUI(null);
			}

			addWindowListener(new MainWindowListener());
			addComponentListener(this);

			V2CThreadList tl = V2CThreadList.getThreadList(V2CMain.oLastAUCKey);
			if (tl != null) {
				tl.startAutoUpdateCheckNow();
			}

			V2CSearchHistoryItem.restoreHistory();
		}
		else if (nRunPhase == 2) {
			++nRunPhase;

			EventQueue.invokeLater(this);

			String s = V2CApp.getUserProperty().get("TreePane.FrameConf");
			if (s != null && s.equals("v")) {
				showTreePane();
				toFront();
			}

			if (V2CTwitterBBS.useSystemTray()) {
				showTrayIcon();
			}

			if (V2CApp.acceptExtRequest()) {
				V2CExtServer.startServer(true);
			}

			V2CApp.checkAWTSaveState();

			V2C2chBBS.startKosoEnqCheck(false);

			if (V2CApp.isMacintosh(5)) {
				JWindow jw = new JWindow(this);
				jw.getRootPane().putClientProperty("Window.alpha", new Float(0.0f));
				jw.pack();
				jw.setVisible(true);
				toFront();
			}

			V2CAbstractThreadPanel.checkUseThumbnailGesture();

			// Runs this remaining startup work off the event thread at minimum priority.
			Thread t = new Thread(new Runnable() {
				public void run()
				{
					V2CTwitterBBS.readTwitterConfiguration();
					V2CLocalFileHandler.checkSubDirectories();
					V2CThreadPanel.requestLoadThread();
					V2CLocalFileHandler.deleteTempFiles();
				}
			});
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();

			if (V2CApp.isFirstTime()) {
				if (!V2CApp.isWinType()) {
					if (V2CApp.isMacintosh()) {
						if (V2CLocalFileHandler.isDefaultV2CDirUsed()
								&& V2CSwingUtil.showOKCancelDialog(
							"Webブラウザでアイコン変更に関するページ\n\n"
							+ "http://v2c.example/contrib/\n\n"
							+ "を開きますか？",
							"アイコンの情報", JOptionPane.DEFAULT_OPTION)) {
							V2CMiscUtil.openLinkWithWebBrowserLater(
								V2CApp.getV2CBaseURLString() + "contrib/", true, true,	true);
						}
					}
					else if (V2CApp.isUNIX()) {
					}
				}

				if (V2CLauncher.startedByLauncher()) {
					V2CMemorySettingInfo.showInitialInfo(true);
				}

				if (V2CSwingUtil.showOKCancelDialog(
						"2chの板一覧を最新のものに更新しますか？",
						"板一覧の更新", JOptionPane.QUESTION_MESSAGE)) {
					V2CBBS.get2chBBS().updateModel(false);
				}
			}
			else {
				// bTwitPic is switched on and saved only when the last release used is not newer
				// than the one checked, the flag is off, and a 'T' last directory exists.
				if (V2CApp.isLastUsedReleaseNewerThan(102, 49, 6)
						|| V2CTwitterBBS.bTwitPic
						|| V2CApp.getLastDir('T') == null) {
					// nop
				}
				else {
					V2CTwitterBBS.bTwitPic = true;
					V2CTwitterBBS.saveConf();
				}

				String sMessage = V2CReleaseInfo.checkVersionExpiration();
				if (sMessage != null) {
					V2CSwingUtil.showWarningMessage(sMessage);
				}

				if (nMaxRelSeqNum < 259 && V2CGestureMap.getUseGesture()) {
					sMessage =
						  "v1.0.3から左ボタンとホイールを使ったマウスジェスチャを\n"
						+ "任意に設定できるようになりました。\n"
						+ "これらのジェスチャはデフォルトでは設定されていないので\n"
						+ "マウスジェスチャ設定ダイアログで設定してください。";
					V2CSwingUtil.showInformationMessage(sMessage);
				}
			}

			// Set only after the dialogs above have closed, at the end of phase 2.
			bUIInitialized = true;

			V2CApp.getMainWindowHandle(true);
		}
		else if (nRunPhase == 3) {
			++nRunPhase;

			vtpTreePane.selectInitialTab();
			vtpTablePane.selectInitialTab();
			vtpDisplayPane.selectInitialTab();

			openCommandLineURLs();
			openReleaseNotes(false);

			V2CExtCommand.execStartup();
			V2CLauncher.setInitialMaxMem();

			V2CTwitterBBS.deleteIdleThreads();
			V2CAlarm.checkAlarm();
			V2C2chBBS.startCheckMaruLogin(true);
			V2CBBS.get2chBBS().updateModel(true);

			V2CTwitterUserStream.startFilterStream();
		}
	}

	void openCommandLineURLs()
	{
		// Command-line URLs are opened only on a fresh start, not on a restart.
		if (V2CApp.bRestart) {
			return;
		}

		String[] saURL = V2CApp.getArgs();
		if (saURL == null)		return;
		boolean bAssumeBoardURL = V2CApp.assumeBoardURL();
		boolean ttp = true;
		for (int i = 0; i < saURL.length; ++i) {
			String h = saURL[i];
			if (h != null) {
				// "-c" sets ttp to false for the next http argument only. Arguments that are
				// neither "-c" nor http are skipped, so the flag carries over to the next http
				// argument.
				if (h.equals("-c")) {
					ttp = false;
				}
				else {
					if (h.startsWith("ttp")) {
						h = "h" + h;
					}
					if (h.startsWith("http")) {
						V2CMiscUtil.openUnknownLink(h, true, ttp,
							false, false, false, false, true, bAssumeBoardURL);
						ttp = true;
					}
				}
			}
		}
	}

	void showStartupPanel()
	{
		String s = V2CApp.getUserProperty().get("Main.StartupPanelConf");
		if (s != null && s.equals("h"))		return;

		Thread.currentThread();

		// The field is set before the show is queued, so setStartupStatus and phase 0 can see the
		// panel until the runnable clears it.
		vStartupPanel = new V2CStartupPanel();

		EventQueue.invokeLater(new Runnable() {
			public void run()
			{
				if (V2CApp.isMacintosh()) {
					if (V2CMacQuaquaSupport.isQuaquaInstalled()) {
						V2CMacQuaquaSupport.setContextClassLoader();
					}
				}
				vStartupPanel.showStartupPanel();
				vStartupPanel = null;
			}
		});
	}

	void setStartupStatus(final String ss)
	{
		final V2CStartupPanel vsp = vStartupPanel;
		// Status updates are dropped once the panel has been shown or was never created.
		if (vsp == null)	return;

		try {
			// Blocks the caller until the status is set on the event thread. Interruption and
			// exceptions are ignored.
			EventQueue.invokeAndWait(new Runnable() {
				public void run()
				{
					vsp.setStatus(ss);
				}
			});
		}
		catch (InvocationTargetException e) {
		}
		catch (InterruptedException e) {
		}
	}
}
