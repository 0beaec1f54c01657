package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.regex.Pattern;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.MouseInputAdapter;

public class V2CThreadPanel extends V2CAbstractThreadPanel implements FocusListener {
	/** 書き込みパネルです。 */
	V2CWritePanel vwpWritePanel;
	JPanel jpDivider;
	final V2CProgressState psProgState = new V2CProgressState();
	/** displayThread を表示されるまで遅延させるためのフラグです。 */
	boolean bAutoLoad;
	/** このスレッドが持ってる自動再読み込みクラスのインスタンスです。*/
	volatile V2CAutoReloader vAutoReloader;
	/** ページ最下部が表示済みなら true にします。 */
	boolean bPageBottomDisplayed;
	String sStatusStringL, sStatusStringR;
	boolean bInWheelSearch;
	String sLastISearchText;
	Pattern pLastMigemoPattern;
	boolean bAutoReloadControllerShown;
	static Timer tReplayTimer;
	static V2CThreadPanel vtpReplayTimerOwner;
	static long ltReplayStartTime;
	static long ltReplayTimeOrigin;
	static boolean bReplayBottomOrigin;
	long ltReplayArrayOrigin;
	boolean bReplaying;
	boolean bReplayPaused;
	int nReplayEntry;
	int[] ilReplayTimes;
	int[] ilReplayPosition;
	float[] flReplaySpeed;
	V2CReplayController vReplayController;
	boolean bReplayControllerShown;
	boolean bTemporaryFocusLost;
	
	/**
	 * @param bEndOfReplay タイマーの所有者を解除するなら true にします。
	 */
	static void stopReplayTimer(V2CThreadPanel panel, boolean bEndOfReplay) {
		// The timer is shared by all panels, and only the owning panel may stop it. With
		// bEndOfReplay false, the panel keeps ownership after stopping.
		Timer tReplayTimer = V2CThreadPanel.tReplayTimer;
		if (tReplayTimer != null) {
			// タイマーの所有者のときだけ停止する。
			if (panel == vtpReplayTimerOwner) {
				if (tReplayTimer.isRunning())
					tReplayTimer.stop();
				if (bEndOfReplay)
					vtpReplayTimerOwner = null;
			}
		}
	}

	/** このスレッドのリプレイを開始します。 */
	void startReplay(boolean bInit) {
		// Replay is refused while the thread is new or auto-reloading, or while the auto-reload
		// controller is shown.
		if (bNewThread || isAutoReloading() || bAutoReloadControllerShown) {
			return;
		}
		restoreReplayCond();
		if (!bReplaying && V2CAutoReloader.bDefExpandResAnchor)
			setExpandResAnchor(true);
		if (vReplayController == null) {
			showReplayController(false);
		}
		if (!bReplaying) {
			if (bInit) {
				long ltTime = vReplayController.getTime();
				if (ltTime <= 0) {
					// コントローラに時刻が無ければ現在のスクロール位置から求める。
					ltTime = replayCurrentTime();
					if (ltTime < 0) {
						// つまりこのスレッドがリプレイ不可能というわけ。
						return;
					}
					// The controller works in absolute milliseconds, while replayCurrentTime is
					// relative to the first res.
					ltTime += ltReplayArrayOrigin;
				}
				ltReplayTimeOrigin = ltTime;
				ltReplayStartTime = System.currentTimeMillis();
			}
			bReplayPaused = false;
			bReplaying = true;
		} else if (!bReplayPaused)
			return;
		else
			// 一時停止中に再開。
			bReplayPaused = false;
		vReplayController.started();
		startReplayTimer(this);
	}

	void startReplayLater(V2CThreadPanel tpp) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				showReplayController(false);
				if (tpp != null)
					vReplayController.setMode(tpp.vReplayController);
				startReplay(false);
			}
		});
	}

	void stopReplay(boolean bEndOfController) {
		if (bNewThread || !bReplaying) {
			return;
		}
		bReplaying = false;
		bReplayPaused = false;
		if (vReplayController != null) {
			vReplayController.stopped();
		}
		if (bEndOfController) {
			stopReplayTimer(this, false);
		}
	}

	void togglePauseReplay() {
		if (bNewThread || !bReplaying) {
			return;
		}
		// 一時停止を切り替える。
		boolean bPaused = !bReplayPaused;
		bReplayPaused = bPaused;
		if (bPaused) {
			// 一時停止した場合。
			if (vReplayController != null)
				vReplayController.paused();
		} else {
			// 一時停止から再開。
			if (vReplayController != null)
				vReplayController.started();
			startReplayTimer(this);
		}
	}

	/** リプレイ用の配列を作成します。 */
	boolean createReplayArrays() {
		int nlen = vtrThreadRes.getNRes();
		if (nlen <= 0)
			return false;
		int nTopMargin = getTopMargin();
		boolean bNewestInTop = bReplayBottomOrigin;
		int nNRes = nDisplayIndex;
		int[] ilDisplayNum = nlDisplayIndex;
		int[] ilRowNum = nlNLines;
		final int nBook = iBookMark;
		// しおりが無いか、しおりの高さを加算済みなら true。
		boolean bMarkDrawn = !(nBookMarkHeight > 0 && nBook >= 0);
		if (shouldDrawTitle()) {
			nTopMargin += lineHeight;
		}
		nTopMargin += nHeaderHeight;
		// 基準となる時刻 (sec) を取得。
		long lb = vtrThreadRes.getResItem(0).getTime() / 1000;
		int[] ilTimes = new int[nlen];
		int[] ilPos = new int[nlen];
		float[] flSpeed = new float[nlen];
		int nTime = -1;
		int nEntry = 0;
		int oldPos = nTopMargin;
		int nPos = nTopMargin;
		for (int i = 0; i < nNRes; i++) {
			int num = ilDisplayNum[i];
			V2CResItem rhTemp = vtrThreadRes.getResItem(num);
			if (rhTemp != null) {
				// bReplayBottomOrigin ならレスの下端、そうでなければ上端の位置を記録する。
				if (bNewestInTop)
					nPos += ilRowNum[num];
				// Times are whole seconds counted from the first res. An entry is added only when
				// the time rises above the previous entry's, so later res in the same or an
				// earlier second add no entry.
				int nt1sec = (int)((rhTemp.getTime() / 1000) - lb);
				if (nt1sec > nTime) {
					ilTimes[nEntry] = nt1sec;
					ilPos[nEntry] = nPos;
					if (nEntry > 0) {
						// Pixels per second from the previous entry to this one. For example,
						// entries at 0 s/100 px and 10 s/300 px give 20. The last entry's speed
						// stays 0.
						flSpeed[nEntry - 1] = (float)(nPos - oldPos) / (nt1sec - nTime);
					}
					oldPos = nPos;
					nTime = nt1sec;
					nEntry++;
				}
				if (!bNewestInTop) {
					nPos += ilRowNum[num];
				}
			}
			// しおりの高さを加える。
			if (!bMarkDrawn && num >= nBook) {
				bMarkDrawn = true;
				nPos += nBookMarkHeight;
			}
		}
		// This is the index of the last entry, not the count. A value of 0 or less means fewer
		// than two entries, and callers then treat the thread as not replayable.
		nReplayEntry = nEntry - 1;
		ilReplayTimes = ilTimes;
		ilReplayPosition = ilPos;
		flReplaySpeed = flSpeed;
		ltReplayArrayOrigin = lb * 1000;
		return true;
	}

	/** 最古のレスを 0 とするミリ秒単位の時刻から、スクロールビュー内の位置を取得します。 */
	int replayTimeToPosition(long ltTime) {
		final int nEntry = nReplayEntry;
		// Until createReplayArrays has built two entries, this returns before the arrays are read.
		if (nEntry <= 0)
			return -1;
		int sec = (int)(ltTime / 1000);
		int msec = (int)(ltTime % 1000);
		final int[] ilTimes = ilReplayTimes;
		final int[] ilPositions = ilReplayPosition;
		final float[] flSpeed = flReplaySpeed;
		if (ilTimes[0] > sec) {
			// 最初のエントリより前なら先頭の位置。
			return ilPositions[0];
		}
		// sec を超えない最後のエントリを探す。
		int i;
		for (i = 1; i < nEntry; i++) {
			if (ilTimes[i] > sec)
				break;
		}
		// If the loop ran off the end, this lands on the second-to-last entry, so times past it
		// extrapolate with that segment's speed instead of the zero speed of the last entry. For
		// example, 5500 ms from an entry at 0 s/100 px at 20 px/s gives 210.
		i--;
		return (int)(flSpeed[i] * (sec - ilTimes[i] + msec / 1000.0f)) + ilPositions[i];
	}

	/**
	 * 現在のスクロール位置から、最古のレスを 0 とした時刻 (ミリ秒) を逆算します。
	 */
	long replayCurrentTime() {
		JScrollBar jsbV = jsbVertical;
		int nCurPos = jsbV.getValue();
		// In bottom-origin mode the entries hold res bottoms, so the view's bottom edge is
		// compared.
		if (bReplayBottomOrigin)
			nCurPos += jsbV.getVisibleAmount();
		final int nEntry = nReplayEntry;
		final int[] ilTimes = ilReplayTimes;
		final int[] ilPositions = ilReplayPosition;
		final float[] flSpeed = flReplaySpeed;
		for (int i = 0; i < nEntry; i++) {
			if (ilPositions[i] >= nCurPos) {
				// 直前のエントリとの間を線形補間する。
				if (i > 0) {
					nCurPos -= ilPositions[i - 1];
					i--;
					// The value is cast to whole seconds before multiplying. For example, position
					// 210 after an entry at 100 px with 20 px/s gives 5.5 s, which becomes 5000
					// ms.
					return (long)((nCurPos / flSpeed[i]) + ilTimes[i]) * 1000;
				} else
					return 0;
			}
		}
		// エントリが無ければ -1 を返す。
		if (nEntry > 0)
			return ilTimes[nEntry - 1] * 1000L;
		else
			return -1;
	}

	boolean isAtPageBottom() {
		return isAtPageBottom(5, 5);
	}

	private boolean isAtPageBottom(final int nTop, final int nBot) {
		JScrollBar jsb = jsbVertical;
		if (!(isNormalMode() && bVSBShown))
			return true;
		// When the newest res are shown first, the top of the view counts as the page bottom.
		if (getShowFromNewest())
			return jsb.getValue() <= nTop;
		else {
			// Until a pending repaint finishes, the scroll metrics are stale, so this never
			// reports the bottom.
			if (bWaitingRepaint) {
				return false;
			} else {
				// A visible amount of 0 means the bar is not laid out yet. A gap of up to nBot
				// pixels still counts as the bottom.
				return jsb.getVisibleAmount() > 0 && jsb.getValue() >=
					(jsb.getMaximum() - jsb.getVisibleAmount() - nBot);
			}
		}
	}

	boolean hasPageBottomDisplayed() {
		if (!bPageBottomDisplayed)
			bPageBottomDisplayed = isAtPageBottom();
		return bPageBottomDisplayed;
	}

	boolean isNormalMode() {
		return nMode == 0;
	}

	public void adjustmentValueChanged(AdjustmentEvent e) {
		super.adjustmentValueChanged(e);
		if (!bReplaying && vReplayController != null) {
			// While not replaying, the controller's clock follows manual scrolling, converted back
			// to absolute time.
			vReplayController.setTime(replayCurrentTime() + ltReplayArrayOrigin);
		}
	}

	public void mouseWheelMoved(MouseWheelEvent e) {
		int i = e.getWheelRotation();
		// During a wheel search, the wheel steps through matches instead of scrolling. Rotating
		// down searches forward.
		if (bInWheelSearch && isNormalMode()) {
			V2CAbstractMiniSearch findPanel = V2CAbstractMiniSearch.getInstance(2, true);
			if (findPanel != null) {
				searchRes(findPanel, i > 0);
				return;
			}
		}
		super.mouseWheelMoved(e);
		if (!bDisableCtrlWheel && !e.isShiftDown()) {
			boolean bWheelScale = V2CApp.isMacintosh() ?
				e.isMetaDown() : e.isControlDown();
			if (bWheelScale) {
				// Wheeling up enlarges the scale and wheeling down shrinks it. Shift-wheel never
				// changes it.
				changeScale(i < 0 ? 1 : -1);
			}
		}
	}

	void createStatusString() {
		V2CThreadRes vtrThreadRes = this.vtrThreadRes;
		if (vtrThreadRes == null)
			return;
		String str = vtrThreadRes.getStatusFormat();
		if (str == null)
			str = "%T： %M";
		StringBuffer sb = new StringBuffer();
		String sL = null;
		String sTag = null;
		V2CThreadItem vtiThreadItem = this.vtiThreadItem;
		final int len = str.length();
		char ch;
		int i = 0;
		boolean bEscape = false;
		boolean bHasLeft = false;
		while (i < len) {
			ch = str.charAt(i++);
			if (!bEscape) {
				if (ch == '%')
					bEscape = true;
				else
					sb.append(ch);
				continue;
			}
			bEscape = false;
			sTag = null;
			// An unknown code letter, or a lone % at the end, produces nothing.
			if (ch == '%')
				sTag = "%";
			else if (ch == 'T') {
				sTag = getSkinTagString(3);
				if (sTag == null)
					sTag = vtiThreadItem.getFormalURLString();
			} else if (ch == 'M') {
				sTag = vtrThreadRes.getStatusMessage();
			} else if (ch == 'C') {
				sTag = V2CMiscUtil.stringValueOf(vtrThreadRes.getNumNewRes());
			} else if (ch == 'N') {
				sTag = getSkinTagString(6);
			} else if (ch == 'O') {
				sTag = getSkinTagString(7);
			} else if (ch == 'U') {
				sTag = getSkinTagString(1);
			} else if (ch == 'B') {
				sTag = getSkinTagString(2);
			} else if (ch == 'A') {
				sTag = V2CMiscUtil.stringValueOf(vtiThreadItem.getNRes());
			} else if (ch == 'L') {
				sTag = getSkinTagString(4);
			} else if (ch == 'G') {
				sTag = getSkinTagString(5);
			} else if (ch == 'S') {
				sTag = getSkinTagString(8);
			} else if (ch == 'K') {
				sTag = getSkinTagString(9);
			} else if (ch == 'R') {
				sTag = V2CThreadList.speedString(vtiThreadItem);
			} else if (ch == '<') {
				// ここまでを左側、以降を右側にする。
				if (bHasLeft) {
					// 二個目の < があれば打ち切る。
					break;
				} else {
					// Text before %< becomes the left string. A second %< ends parsing, and the
					// rest of the format is ignored.
					bHasLeft = true;
					sL = sb.toString();
					sb.setLength(0);
				}
			}
			if (sTag != null)
				sb.append(sTag);
		}
		if (bHasLeft) {
			sStatusStringL = sL;
			sStatusStringR = sb.toString();
		} else {
			// Without %<, sStatusStringR keeps its previous value.
			sStatusStringL = sb.toString();
		}
	}

	void createAndShowStatusString() {
		createStatusString();
		V2CMain.setDoubleMessage(sStatusStringL, sStatusStringR, this);
	}

	void resetStatusString() {
		if (V2CMessageField.isMessageOwner(this)) {
			createAndShowStatusString();
		} else {
			sStatusStringL = null;
			sStatusStringR = null;
		}
	}

	void subjectTxtChanged(V2CBoardItem b) {
		if (b != null && b != vtiThreadItem.getBoardItem()) {
			return;
		}
		resetStatusString();
	}

	void showStatusIfNotShown() {
		if (V2CMessageField.isMessageOwner(this))
			return;
		if (sStatusStringL == null)
			createStatusString();
		V2CMain.setDoubleMessage(sStatusStringL, sStatusStringR, this);
	}

	public void focusGained(FocusEvent e) {
		V2CTabbedPane.setFocusedPanel(this);
		// After a temporary focus loss, the progress bar, address bar and status are not refreshed
		// again.
		if (!bTemporaryFocusLost) {
			V2CProgressBar.setState(this, psProgState);
			V2CThreadItem vtiThreadItem = this.vtiThreadItem;
			if (vtrThreadRes != null) {
				V2CAddressBar.setAddressText(vtrThreadRes.getAddressBarString());
			}
			if (sStatusStringL == null)
				createStatusString();
			V2CMain.setDoubleMessage(sStatusStringL, sStatusStringR, this);
		}
	}

	public void focusLost(FocusEvent e) {
		bInWheelSearch = false;
		bTemporaryFocusLost = e.isTemporary();
	}

	boolean checkWidthChange(boolean bAsync) {
		if (bAutoLoad)
			return false;
		if (bAsync && !isShowing()) {
			threadPanelResized(this);
			return false;
		}
		boolean bChanged = contentHeightChangedIfWidthChanged();
		// The replay arrays hold pixel positions, so any change in content height makes them
		// stale.
		if (bChanged && (bReplayControllerShown || bReplaying)) {
			// 高さが変わったのでリプレイ用の配列を作り直す。
			createReplayArrays();
		}
		return bChanged;
	}

	class ThreadPanelComponentAdapter extends ComponentAdapter {
		public void componentResized(ComponentEvent e) {
			// The deferred displayThread runs on the first resize or show while the panel is on
			// screen.
			if (bAutoLoad && isShowing()) {
				bAutoLoad = false;
				displayThread(false);
			} else
				checkWidthChange(true);
		}

		public void componentShown(ComponentEvent e) {
			if (bAutoLoad && isShowing()) {
				bAutoLoad = false;
				displayThread(false);
			}
			requestFocusInWindow();
		}

		public void componentHidden(ComponentEvent e) {
			stopTimer(false);
			closeChildPopups(false);
		}
	}

	class PanelPopupListener extends V2CAbstractThreadPanel.PopupListener {
		PanelPopupListener() {
			super();
		}

		public void mousePressed(MouseEvent e) {
			if (isAutoReloading()) {
				if (V2CSwingUtil.isSimpleClick(e)) {
					vAutoReloader.setReloadOnlyAtBottom();
				}
				vAutoReloader.mousePressed(V2CThreadPanel.this);
			}
			super.mousePressed(e);
			if (bInWheelSearch) {
				bInWheelSearch = false;
				repaintDrawingArea();
			}
		}

		public void mouseReleased(MouseEvent e) {
			super.mouseReleased(e);
			if (isAutoReloading()) {
				vAutoReloader.mouseReleased(V2CThreadPanel.this);
			}
		}
	}

	private static class ReplayEntry {
		ReplayEntry(V2CThreadItem ti) {
			vReplayThread = ti;
			calcMeanTime();
		}

		void calcMeanTime() {
			long ltMeanTime = 0;
			V2CThreadPanel tp = V2CThreadPanel.loadThreadIfNotLoaded(vReplayThread);
			if (tp != null) {
				V2CThreadRes vtrThreadRes = tp.vtrThreadRes;
				int nNRes = vtrThreadRes.getNRes();
				V2CResItem rhTemp;
				long ltTime;
				int nMaxRes = 0;
				long lTimeAll = 0;
				for (int i = 0; i < nNRes; i++) {
					rhTemp = vtrThreadRes.getResItem(i);
					// Res with no positive time are left out. The mean is in seconds; for example,
					// 100 and 200 give 150.
					if (rhTemp != null && (ltTime = rhTemp.getTime()) > 0) {
						lTimeAll += ltTime / 1000;// 秒に直して加算する。
						nMaxRes++;
					}
				}
				if (nMaxRes > 0)
					ltMeanTime = lTimeAll / nMaxRes;
			}
			// If no usable time was found, the thread's birthday is used in seconds.
			if (ltMeanTime == 0) {
				// 求められなければスレッドの作成時刻を使う。
				ltMeanTime = vReplayThread.getBirthday() / 1000;
			}
			this.ltMeanTime = ltMeanTime;
		}

		V2CThreadItem vReplayThread, vNextReplayThread;
		long ltMeanTime;
	}

	private class UpdateBoardThread extends Thread {
		UpdateBoardThread(V2CProgressPanel progressPanel) {
			vProgressPanel = progressPanel;
		}

		public void run() {
			try {
				vtiThreadItem.getBoardItem().getAndParseSubjectTxt(false);
			} finally {
				// The progress panel is hidden even if fetching or parsing the subject list
				// throws.
				vProgressPanel.hidePanel();
			}
		}

		final V2CProgressPanel vProgressPanel;
	}

	private class DividerMouseMotionListener extends MouseInputAdapter {
		static final int ONMASK = InputEvent.BUTTON1_DOWN_MASK;
		static final int OFFMASK = InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK |
			InputEvent.META_DOWN_MASK | InputEvent.ALT_DOWN_MASK | InputEvent.ALT_GRAPH_DOWN_MASK;

		public void mouseDragged(MouseEvent e) {
			Component p = V2CMain.v2cMain.getRootPane().getGlassPane();
			JPanel jpd = jpDivider;
			Rectangle bounds = jpd.getBounds();
			if (!bDragging) {//一回目だけ
				bDragging = true;
				JPanel jp = new JPanel();
				// The marker starts fully transparent and turns black on the second drag event, so
				// a press with a one-event drag shows nothing.
				jp.setBackground(new Color(0, true));
				jpMarker = jp;
				Container cp = (Container)p;
				cp.add(jp);
				p.setVisible(true);
			}
			int nViewWY = V2CThreadPanel.this.getHeight();
			// The divider's new top is clamped between 0 and the panel height minus one.
			bounds.y = Math.min(Math.max(bounds.y + (e.getY() - nYStart), 0), nViewWY - 1);
			JPanel jp = jpMarker;
			Rectangle rc = SwingUtilities.convertRectangle(V2CThreadPanel.this, bounds, p);
			jpMarker.setBounds(rc);
			// 二回目のドラッグからマーカーを表示する。
			nDragCount++;
			if (nDragCount == 2)
				jp.setBackground(Color.BLACK);
		}

		public void mousePressed(MouseEvent e) {
			int nModifiers = e.getModifiersEx();
			// 左ボタンのみで、修飾キーが押されていない場合。
			if ((nModifiers & (ONMASK | OFFMASK)) == ONMASK) {
				bStartDrag = true;
				bDragging = false;
				nDragCount = 0;
				nYStart = e.getY();
				nYMarker = -1;
			}
		}

		public void mouseReleased(MouseEvent e) {
			if (bStartDrag && bDragging) {
				Point pt = jpDivider.getLocation();
				if (pt != null) {
					int nDY = e.getY() - nYStart;
					pt.y += nDY;
					jpDivider.setLocation(pt);
					// 書き込みパネルを仕切りの移動分だけ動かす。
					V2CWritePanel wp = vwpWritePanel;
					Rectangle bounds = wp.getBounds();
					// The write panel's top moves with the divider and its height shrinks by the
					// same amount, so its bottom edge stays put.
					bounds.y += nDY;
					bounds.height -= nDY;
					wp.setBounds(bounds);
					jpDivider.revalidate();
				}
				bStartDrag = false;
				bDragging = false;
			}
			// The marker is removed and the glass pane hidden even when no drag was completed.
			if (jpMarker != null) {
				Component p = V2CMain.v2cMain.getRootPane().getGlassPane(), c;
				Container cp = (Container)p;
				c = jpMarker;
				cp.remove(c);
				p.setVisible(false);
				jpMarker = null;
			}
		}

		int nYMarker, nYStart;
		JPanel jpMarker;
		boolean bStartDrag, bDragging;
		int nDragCount;

		int nc;
	}

	private class SearchHistEntry {
		SearchHistEntry(V2CAbstractThreadPanel.ClickPosition cp, int nColumn, String ss, Pattern pm) {
			cpMatch = cp;
			ncMatch = nColumn;
			sSearchString = ss;
			pMigemoPattern = pm;
		}

		void restore(boolean bCenter) {
			cpSearch = cpMatch;
			ncSearch = ncMatch;
			sLastISearchText = sSearchString;
			pLastMigemoPattern = pMigemoPattern;
			if (bCenter)
				centerFoundString();
		}

		V2CAbstractThreadPanel.ClickPosition cpMatch;
		int ncMatch;
		String sSearchString;
		Pattern pMigemoPattern;
	}
}
