/*
 * Shows, next to a write panel, either a countdown to the thread reload that follows a post or the
 * seconds elapsed since the last post. The settings are static, loaded from user properties and
 * shared by every instance. Each constructed panel registers in alCounters so the static setters
 * can update all of them, and close() must be called to unregister it. Each panel runs at most one
 * Swing Timer at a time, driving either ReloadCountDownAction or CountUpAction. A CardLayout
 * switches the leading label between the reload text and the elapsed-time text.
 */
package org.welrazo.v2c;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * 申し訳程度の待ち時間（というか書き込み後の経過時間）お知らせパネル
 */
public
class V2CWritePanelCounter
	extends JPanel
{
	static final String sReloadAfterWriteKey = "WritePanel.ReloadAfterWrite";
	static final String sReloadAfterWriteTimeKey = "WritePanel.ReloadAfterWriteTime";
	static final String sCountAfterWriteKey = "WritePanel.CountAfterWrite";

	/**
	 * Card names under which the two leading labels are added to the CardLayout panel.
	 */
	static final String sReloadAfterWriteName = "R", sCountAfterWriteName = "A";

	/**
	 * Limit in seconds: elapsed-time counting stops, or never starts, once the time since the post
	 * reaches this value.
	 */
	private final static int nMaxCountUp = 1000;

	/**
	 * Every live counter panel; all access synchronizes on the list itself because the static
	 * setters iterate over it.
	 */
	static final ArrayList alCounters = new ArrayList();
	static int nReloadTime;
	static boolean bReloadAfterWrite;
	static boolean bCountAfterWrite;

	static {
		V2CProperty vp = V2CMain.getUserProperty();
		if ( V2CApp.isFirstTime() ) {
			// On first run the reload delay is stored as zero, so the default of 2 applies only
			// when the key is absent on a later run.
			vp.put(sReloadAfterWriteTimeKey, "0");
		}
		bReloadAfterWrite = vp.getBoolean(sReloadAfterWriteKey, true);
		// The reload delay is clamped to 0..1000000 seconds and defaults to 2.
		nReloadTime = vp.getIntInRangeIfExists(sReloadAfterWriteTimeKey, 2, 0, 1000000);
		bCountAfterWrite = vp.getBoolean(sCountAfterWriteKey);
	}

	// 書き込み後にスレを更新するか

	static
	boolean
	getReloadAfterWrite()
	{
		return bReloadAfterWrite;
	}

	static
	void
	setReloadAfterWrite(boolean bNewReloadAfterWrite)
	{
		// The field is updated only when the helper call returns true.
		if ( V2CApp.setBooleanUserProperty(sReloadAfterWriteKey, bReloadAfterWrite,
										   bNewReloadAfterWrite, true) ) {
			bReloadAfterWrite = bNewReloadAfterWrite;
		}
	}

	// リロードするまでの経過時間を指定する
	static
	void
	setReloadAfterWriteTime(int nTime)
	{
		nReloadTime = Math.max(nTime, 0);
		V2CMain.getUserProperty().putInt(sReloadAfterWriteTimeKey, nTime);
		// resetReloadCountDown returns early on panels whose timer is running, so those keep their
		// current count until the timer stops.
		synchronized (alCounters) {
			for (int i = 0; i < alCounters.size(); i++) {
				((V2CWritePanelCounter)alCounters.get(i)).resetReloadCountDown();
			}
		}
	}

	// すべてのパネルのラベルを短縮表示にするか切り替える
	static
	void
	truncateLabel(boolean bFlag)
	{
		synchronized (alCounters) {
			for (int i = 0; i < alCounters.size(); i++) {
				((V2CWritePanelCounter)alCounters.get(i)).setLabelTexts(bFlag);
			}
		}
	}

	//書き込み後の経過時間をカウントアップ
	static
	boolean
	getCountUpAfterWrite()
	{
		return bCountAfterWrite;
	}

	static
	void
	setCountUpAfterWrite(boolean bNewCountAfterWrite)
	{
		// Returning when nothing changed avoids rewriting the property and refreshing every panel.
		if ( bNewCountAfterWrite == bCountAfterWrite ) return;
		bCountAfterWrite = bNewCountAfterWrite;
		if ( bNewCountAfterWrite ) {
			// Turning the option off removes the key rather than storing false.
			V2CMain.getUserProperty().putBoolean(sCountAfterWriteKey, true);
		} else {
			V2CMain.getUserProperty().remove(sCountAfterWriteKey);
		}

		synchronized (alCounters) {
			for (int i = 0; i < alCounters.size(); i++) {
				V2CWritePanelCounter vCounter = ((V2CWritePanelCounter)alCounters.get(i));

				// Switches each field between the formats "000" and "0", then refreshes the
				// layout.
				vCounter.resetFormat();
				vCounter.revalidate();
				vCounter.repaint();
			}
		}
	}

	//すべてのパネルで、書き込み後の経過時間のカウントアップをチェック
	static
	void
	checkCountUpAll(V2CBoardItem vBoardItem)
	{
		synchronized (alCounters) {
			for (int i = 0; i < alCounters.size(); i++) {
				V2CWritePanelCounter vCounter = ((V2CWritePanelCounter)alCounters.get(i));
				// After a post on a 2ch board every panel is checked; for other boards, only
				// panels on the same board item are checked.
				if ( vBoardItem.is2ch() ||
					 (vCounter.vBoardItem == vBoardItem) )
				{
					vCounter.checkCountUp();
				}
			}
		}
	}

	//フィールド

	V2CWritePanel vWritePanel;
	JLabel jlReloadAfterWrite, jlTimeAfterWrite;
	JPanel jpLabelPanel;
	V2CNumTextField jtfReloadAfterWriteTime;
	JLabel jlByouGoLabel;

	Timer tTimer;
	int nRemainingReloadTime;
	V2CBoardItem vBoardItem;
	V2CThreadPanel vThreadPanel;

	// ctor (V2CWritePanel)

	public
	V2CWritePanelCounter(V2CWritePanel vWritePanel,
						 V2CThreadPanel vThreadPanel)
	{
		super(new GridBagLayout());
		setOpaque(false);

		this.vWritePanel = vWritePanel;
		// Only the board item is kept here; the vThreadPanel field is set later by
		// startReloadTimer.
		this.vBoardItem = vThreadPanel.getThreadItem().getBoardItem();

		GridBagConstraints gc = new GridBagConstraints();
		gc.gridx = 0; gc.gridy = 0;
		Insets ins = gc.insets;

		jlReloadAfterWrite = new JLabel();
		jlTimeAfterWrite = new JLabel();

		if ( V2CApp.isMacintosh() &&
			 V2CMacQuaquaSupport.needsGeometryTweak() )
		{
			V2CMacQuaquaSupport.resetVisualMargin(jlReloadAfterWrite);
			V2CMacQuaquaSupport.resetVisualMargin(jlTimeAfterWrite);
		}

		jpLabelPanel = new JPanel(new CardLayout());
		jpLabelPanel.add(jlReloadAfterWrite, sReloadAfterWriteName);
		jpLabelPanel.add(jlTimeAfterWrite, sCountAfterWriteName);
		add(jpLabelPanel, gc);

		gc.gridx++;

		// The initial format matches the current count-up mode, as resetFormat does later.
		jtfReloadAfterWriteTime = new V2CNumTextField(bCountAfterWrite ? "000" : "0");
		jtfReloadAfterWriteTime.addMouseListener(new ClickListener());
		// No timer exists yet, so this always shows the configured reload delay.
		resetReloadCountDown();
		jtfReloadAfterWriteTime.setFocusable(false);
		jtfReloadAfterWriteTime.setEditable(false);

		if ( V2CSwingUtil.isSynthLaF() ) {
			gc.insets = new Insets(0, 0, 1, 0);
		}

		add(jtfReloadAfterWriteTime, gc);
		// Restores the original insets so the extra bottom inset used under Synth applies only to
		// the number field.
		gc.insets = ins;

		gc.gridx++;
		jlByouGoLabel = new JLabel("秒");
		if ( V2CApp.isMacintosh() &&
			 V2CMacQuaquaSupport.needsGeometryTweak() )
		{
			V2CMacQuaquaSupport.resetVisualMargin(jlByouGoLabel);
		}
		add(jlByouGoLabel, gc);
		gc.gridx++;

		// Registration is paired with the removal in close().
		synchronized (alCounters) { alCounters.add(this); }
		setLabelTexts( V2CWritePanel.getTruncateToolBarLabel() );
		// May start counting at once if a post on this board is still under the limit.
		checkCountUp();
	}

	void setLabelTexts(boolean bFlag)
	{
		jlReloadAfterWrite.setText( bFlag ? "後" : "更新まで" );
		jlTimeAfterWrite.setText( bFlag ? "" : "書込から" );
	}

	//書き込み後の経過時間のカウントアップを再開するかチェック
	void
	checkCountUp()
	{
		// Starts only when no timer is running, so a running reload countdown is never replaced.
		if ( bCountAfterWrite && (tTimer == null) &&
			 (vBoardItem.getTimeAfterWrite(false) < nMaxCountUp) )
		{
			startCountUp();
		}
	}

	// finalize

	void
	close()
	{
		stopTimer(false);
		synchronized (alCounters) {
			alCounters.remove(this);
		}
	}

	// タイマをやめる
	void
	stopTimer(boolean bContinuous)
	{
		if (tTimer == null) return;
		tTimer.stop();
		tTimer = null;
		// Passing true also returns the display to the reload countdown; close() passes false
		// because the panel is going away.
		if (bContinuous) resetReloadCountDown();
	}

	// スレ更新に伴う経過時間リセット
	void
	threadUpdated()
	{
		stopTimer(true);
	}

	// 表示方法の変更
	void
	resetFormat()
	{
		jtfReloadAfterWriteTime
			.setFormat(bCountAfterWrite ? "000" : "0");
	}

	// リロードまでの時間の初期化
	void
	resetReloadCountDown()
	{
		// Leaves a running countdown or count-up display untouched.
		if (tTimer != null) return;
		nRemainingReloadTime = nReloadTime;
		setCount(nReloadTime);
		setCharColor(false);
		((CardLayout)jpLabelPanel.getLayout()).show(jpLabelPanel, sReloadAfterWriteName);
	}

	//書き込み後の経過時間をセットする
	void
	setCountUp(boolean bJustCreated)
	{
		int nCurrent = vBoardItem.getTimeAfterWrite(vWritePanel.getPostViaP2());
		if (bCountAfterWrite && nCurrent < nMaxCountUp) {
			int nMinTime = vWritePanel.getMinPostInterval().getInt(0);
			// Example: with a minimum interval of 30 and 12 seconds elapsed, the field shows 18 in
			// red; at 45 seconds it shows 45 in the default color. An interval of 0 disables the
			// warning.
			boolean bWarning = (nMinTime > 0 && nCurrent <= nMinTime);
			setCharColor(bWarning);
			setCount(bWarning ? (nMinTime - nCurrent) : nCurrent);
		} else {
			// Once the limit is reached or counting is turned off, the timer stops and the display
			// reverts to the reload delay.
			stopTimer(true);
		}
		// Only the first tick switches the card, so the elapsed-time label appears when counting
		// starts.
		if ( bJustCreated ) {
			((CardLayout)jpLabelPanel.getLayout()).show(jpLabelPanel, sCountAfterWriteName);
		}
	}

	// 表示する数字を指定する
	void
	setCount(int nRemaining)
	{
		jtfReloadAfterWriteTime.setText(String.valueOf(nRemaining));
	}

	void
	setCharColor(boolean bRed)
	{
		// A null foreground falls back to the look-and-feel color.
		jtfReloadAfterWriteTime.setForeground (bRed ? Color.RED : null);
	}

	private
	boolean
	reallyReloadAfterWrite(V2CThreadPanel vThreadPanel)
	{
		// Twitter threads use their own setting, auto-reloading threads use the auto-reloader's
		// flag, and all other threads use this class's flag.
		if (vThreadPanel == null) {
			return false;
		} else if (vThreadPanel.bTwitter) {
			return V2CTwitterBBS.getReloadAfterWrite(vThreadPanel.getThreadItem());
		} else {
			return (vThreadPanel.isAutoReloading()
					? V2CAutoReloader.bReloadAfterWrite
					: bReloadAfterWrite);
		}
	}

	// 書き込み後のタイマーの転がし
	void
	startReloadTimer(V2CThreadPanel vThreadPanel)
	{
		// Cancels any previous timer without resetting the display, since a new one follows at
		// once.
		stopTimer(false);
		AbstractAction vAction = null;

		if ( reallyReloadAfterWrite(vThreadPanel) ) {
			vAction = new ReloadCountDownAction();
		} else if ( bCountAfterWrite ) {
			vAction = new CountUpAction();
		} else {
			resetReloadCountDown();
			return;
		}

		this.vThreadPanel = vThreadPanel;
		// Ticks every second; the first tick comes after 50 ms.
		tTimer = new Timer(1000 /* msec */, vAction);
		tTimer.setInitialDelay(50);
		tTimer.start();
		// Counting after a post also restarts counting on the other panels that checkCountUpAll
		// selects.
		if ( bCountAfterWrite ) { checkCountUpAll(vBoardItem); }
	}

	private
	void
	startCountUp()
	{
		if ( !bCountAfterWrite ) return;
		// Callers ensure tTimer is null before this, either through checkCountUp or after
		// stopTimer.
		tTimer = new Timer(1000 /* msec */, new CountUpAction());
		tTimer.setInitialDelay(50);
		tTimer.start();
	}

	// paranoiac layout management
	public
	Dimension
	getMaximumSize()
	{
		// Maximum and minimum both equal the preferred size, so the toolbar never stretches or
		// squeezes the panel.
		return super.getPreferredSize();
	}

	public
	Dimension
	getMinimumSize()
	{
		return super.getPreferredSize();
	}

	private
	class ClickListener
		extends MouseAdapter
	{
		public
		void
		mouseClicked(MouseEvent e)
		{
			// A click stops a running timer, or restarts counting when idle.
			if (tTimer == null) {
				checkCountUp();
			} else {
				stopTimer(true);
			}
		}
	};

	private
	class CountUpAction
		extends AbstractAction
	{
		boolean bFirst = true;
		public
		void
		actionPerformed(ActionEvent ae)
		{
			// The first tick passes true so the elapsed-time card is shown.
			if ( bFirst ) {
				bFirst = false;
				setCountUp(true);
				return;
			}
			setCountUp(false);
		}
	};

	private
	class ReloadCountDownAction
		extends AbstractAction
	{
		boolean bFirst = true;
		public
		void
		actionPerformed(ActionEvent ae)
		{
			// Example: with a delay of 5, the first tick shows 5 and returns, later ticks show 4,
			// 3, 2 and 1, and the next tick reloads. With a delay of 0, the first tick falls
			// through, the count drops to -1 and the reload happens at once.
			if ( bFirst ) { // 最初の秒だけ時間をリセット
				bFirst = false;
				resetReloadCountDown();
				if (nReloadTime > 0) return; // 元の時間が1以上ならここで中断する
			}

			// 以下では時間を減らしていく

			boolean bReloadAfterWrite = reallyReloadAfterWrite(vThreadPanel);
			nRemainingReloadTime --;
			if (!bReloadAfterWrite ||
				nRemainingReloadTime <= 0)
			{
				stopTimer(true);
				if (bReloadAfterWrite && vThreadPanel != null) {
					vWritePanel.updateThreadAfterPost();
				}
				// After the countdown, control passes to elapsed-time counting when that mode is
				// on.
				startCountUp();
				vThreadPanel = null;
				return;
			}

			setCount(nRemainingReloadTime);
		}
	};
}
