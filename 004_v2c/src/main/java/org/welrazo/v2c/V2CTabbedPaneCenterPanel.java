/*
 * Lays out the inner area of a multi-column tabbed pane. The parent's single panes (the columns)
 * are placed first, then a horizontal scroll bar, then a box holding one small button per column.
 * addAllPanes keeps button index i matched to child pane index i. With more than one column,
 * paintComponent draws a strip over the active column and colours its button. Clicking a button or
 * turning the wheel over it changes the active column, and the wheel over the scroll bar scrolls.
 * checkColumnPositionLater moves the scroll bar on the event queue so that a column becomes fully
 * visible.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;

// JTabbedPaneの中に表示される部分の領域
public class V2CTabbedPaneCenterPanel extends JPanel
implements
	AdjustmentListener,
	MouseWheelListener
{
	private final V2CTabbedPane vParentPane;

	// 横スクロールバー：全カラムがウィンドウ幅に収まりきらない時に表示される
	final JScrollBar vHScrollBar;
	/**
	 * False until the first paint, which then triggers a single scroll-position check.
	 */
	boolean bPainted;

	// 各カラム下端に配置されるボタンボックスの本体
	final Box vButtonBox;

	// 現在アクティブなカラムの下端ボタン
	Component vLastActiveButton;

	public V2CTabbedPaneCenterPanel(V2CTabbedPane parent)
	{
		super(new V2CTabbedPaneLayout());
		vParentPane = parent;

		// 横スクロールバーのインスタンスを作成
		JScrollBar sb = new JScrollBar(JScrollBar.HORIZONTAL);
		sb.addMouseWheelListener(this); // ホイールリスナを追加
		vHScrollBar = sb;
		sb.setVisible(false);
		sb.addAdjustmentListener(this); // スクロールバーステップリスナを追加

		Box bb = new Box(BoxLayout.X_AXIS);
		vButtonBox = bb;
		bb.setVisible(false);

		// Nothing has been added yet, so no removeAll is needed here.
		addAllPanes(false);
	}

	void addAllPanes(boolean bReplace)
	{
		// Replacing clears every child, so the order stays panes, scroll bar, then button box.
		if (bReplace) removeAll();

		V2CSingleTabbedPane[] array = vParentPane.getChildPanes();
		int nLen = array.length;
		for (int i=0 ; i<nLen ; ++i) {
			add(array[i]);
		}
		add(vHScrollBar);

		Box bb = vButtonBox;
		int nBoxLen = bb.getComponentCount();
		// Existing buttons are reused and only the count is adjusted. Removing at index nLen each
		// time deletes the tail: with 3 panes and 5 buttons, index 3 is removed twice.
		if (nBoxLen > nLen) { // 削除が必要なボタンの数
			for (int i=nLen ; i<nBoxLen ; ++i) {
				bb.remove(nLen);
			}
		} else if (nBoxLen < nLen) { // 追加が必要なボタンの数
			for (int i=nBoxLen ; i<nLen ; ++i) {
				bb.add(createNewButton());
			}
		}
		add(bb);
	}

	V2CSingleTabbedPane getSourceSinglePane(JPanel pnlButton)
	{
		Box bb = vButtonBox;
		// A button's position in the box is the index of its column in the parent.
		for (int i=bb.getComponentCount()-1 ; i>=0 ; --i) {
			if (bb.getComponent(i) == pnlButton) {
				return vParentPane.getChildPane(i);
			}
		}
		// Null when the panel is not one of the column buttons.
		return null;
	}

	private JPanel createNewButton()
	{
		JPanel panel = new JPanel();
		panel.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
		panel.setPreferredSize(new Dimension(14,16));

		// ポップアップメニューを追加
		panel.addMouseListener(new V2CPopupListener("ThreadViewColumn"));

		// ボタンをクリックすると、クリックしたカラム(シングルペイン)をアクティブにする
		panel.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				if (!V2CSwingUtil.isSimpleClick(e)) return;
				Component c = e.getComponent();

				Box bb = vButtonBox;
				// The index is looked up at click time, so one listener class serves every button
				// wherever it sits.
				for (int i=bb.getComponentCount()-1 ; i>=0 ; --i) {
					if (bb.getComponent(i) == c) {
						vParentPane.setActiveSinglePane(i,true);
						return;
					}
				}
			}
		});

		// ボタン領域上のホイールスクロールにも反応するようにする
		panel.addMouseWheelListener(this);

		return panel;
	}

	V2CTabbedPane getParentTabbedPane()
	{
		return vParentPane;
	}

	// インジケータ部分の再表示
	void repaintActiveIndicator(boolean bPosCheck)
	{
		// カラムが一つしかない場合は無視
		if (vParentPane.getChildPaneCount() <= 1) return;

		// Scroll correction is needed only when the bar is visible, because otherwise every column
		// already fits.
		if (bPosCheck && vHScrollBar.isVisible()) {
			// スクロールバーが表示されている場合の処理
			checkColumnPositionLater(null);
		}
		// Only the indicator strip at the top is repainted, not the whole panel.
		repaint(0,0,getWidth(),INDICATOR_WIDTH);
	}

	boolean isHSBVisible()
	{
		return vHScrollBar.isVisible();
	}

	/// スレッドペインを渡す(nullならアクティブなカラム)と、
	/// 後でイベントキューからそのカラムが見えるようにスクロールバーの位置を調整する
	void checkColumnPositionLater(final V2CPanel vp)
	{
		// Runs after the events already queued, so it uses the bounds the layout has set by then.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				JScrollBar vsb = vHScrollBar;
				if (!vsb.isVisible()) return;

				// スレッドペインを指定された場合、それが含まれるシングルペインを取得
				V2CSingleTabbedPane sp;
				boolean bFocus = (vp != null);
				if (bFocus) {
					// Finds the enclosing single pane of the given panel; the Class object is
					// looked up once and cached in singlePaneClass.
					sp = (V2CSingleTabbedPane)SwingUtilities.getAncestorOfClass(
						singlePaneClass == null ? (singlePaneClass = classForName("org.welrazo.v2c.V2CSingleTabbedPane")) : singlePaneClass,
						(Component)vp
					);
				} else {
					sp = vParentPane.getActiveSinglePane();
				}
				if (sp == null) return;

				Rectangle r = sp.getBounds();
				int nVpWidth = -1;
				int nPanelWidth = getWidth();
				// Bounds are relative to this panel, and the scroll value is shifted by the
				// overflow. For example, value 300 and x -50 gives 250. With width 800, x 600 and
				// column width 300, the overflow is 100, so 300 becomes 400.
				if (r.x < 0) {
					// カラムが左にはみだしている
					nVpWidth = vsb.getValue() + r.x;
				} else if (r.x+r.width > nPanelWidth) {
					// カラムが右にはみだしている
					nVpWidth = vsb.getValue() + (r.x+r.width-nPanelWidth);
				}

				// nVpWidth stays -1 when the column already fits, leaving the bar unchanged.
				if (nVpWidth >= 0) vsb.setValue(nVpWidth); // スクロールバー位置再設定
				// A thread panel flagged bAutoNextThread has the flag consumed here and does not
				// take focus.
				if (vp instanceof V2CThreadPanel &&
					((V2CThreadPanel)vp).bAutoNextThread
				) {
					((V2CThreadPanel)vp).bAutoNextThread = false;
					bFocus = false;
				}
				if (bFocus) ((Component)vp).requestFocusInWindow();
			}
		});
	}

	public void paintComponent(Graphics g)
	{
		super.paintComponent(g);

		// カラムが一つしかない場合は無視
		if (vParentPane.getChildPaneCount() <= 1) return;

		// インジケータ(カラム上部の線)の色
		Color activeCol = new Color(255,99,71);

		final V2CSingleTabbedPane activePane = vParentPane.getActiveSinglePane();
		if (activePane == null) return;
		final int nColumnNum = vParentPane.getSinglePaneIndex(activePane);

		// アクティブなカラムの下端ボタンの色を変更
		Box bb = vButtonBox;
		// Guards against index -1 and against a button count that does not match the columns.
		if (nColumnNum >= 0 && nColumnNum < bb.getComponentCount())
		{
			Component vLastActive = vLastActiveButton;
			Component active = bb.getComponent(nColumnNum);
			// Backgrounds change only when the active button changes. The previous button is reset
			// to null, so it falls back to its parent's background.
			if (active != vLastActive)
			{
				active.setBackground(activeCol);
				if (vLastActive != null) vLastActive.setBackground(null);
				vLastActiveButton = active;
			}
		}

		// インジケータ部分を描画
		Rectangle r = activePane.getBounds();
		g.setColor(activeCol);
		// The strip covers the active column's x range and is INDICATOR_WIDTH pixels high.
		g.fillRect(r.x,0,r.width,INDICATOR_WIDTH);

		// 初回描画時のインジケータ更新(スクロール位置調整)
		if (!bPainted) {
			bPainted = true;
			// The first paint requests a position check so the active column is scrolled into
			// view.
			repaintActiveIndicator(true);
		}
	}

	// AdjustmentListener
	// スクロールバーの値が変わった時に再レイアウト・再描画する
	public void adjustmentValueChanged(AdjustmentEvent e)
	{
		// Revalidating lets the layout reposition the columns for the new scroll value.
		revalidate();
		repaint();
	}

	// MouseWheelListener
	// マウスホイールによる画面スクロールを有効にする
	public void mouseWheelMoved(MouseWheelEvent e)
	{
		JScrollBar sb = vHScrollBar;
		boolean bPlus = e.getWheelRotation() > 0;
		Component c = e.getComponent();
		if (c == sb) {
			// スクロールバーへのイベント：スクロールを行う
			int nNow = sb.getValue();
			int nSetValue = -1;
			int nStep = sb.getUnitIncrement();
			if (bPlus) {
				// The largest usable value is the maximum minus the visible amount. With maximum
				// 1000, visible 400, value 580 and step 50, the result 630 is clamped to 600.
				int nMaxView = sb.getMaximum() - sb.getVisibleAmount();
				if (nNow < nMaxView) {
					nSetValue = nNow + nStep;
					if (nSetValue > nMaxView) nSetValue = nMaxView;
				}
			} else {
				if (nNow > 0) {
					nSetValue = nNow - nStep;
					if (nSetValue < 0) nSetValue = 0;
				}
			}
			// -1 means the bar was already at that end, so nothing changes.
			if (nSetValue >= 0) sb.setValue(nSetValue);
			return;
		}

		// 各カラムの下端ボタンのホイールイベントの場合
		// アクティブカラムを一つ左右に移動させる
		Box bb = vButtonBox;
		int nMax = bb.getComponentCount();
		boolean bHasE = false;
		int nActiveNum = -1;
		// One pass finds both whether the event came from a button and which button is active.
		for (int i=nMax-1 ; i>=0 ; --i) {
			Component b = bb.getComponent(i);
			if (b == c) bHasE = true;
			if (b == vLastActiveButton) nActiveNum = i; // 現在のアクティブ
		}
		// vLastActiveButton is set only by a paint with more than one column; until then the wheel
		// over the buttons does nothing.
		if (bHasE && nActiveNum >= 0) {
			int nVec = bPlus ? 1 : -1;
			int nSetValue = nActiveNum + nVec;
			// Wraps around at both ends. With 3 columns, moving forward from 2 gives (3+3)%3 = 0,
			// and moving back from 0 gives (-1+3)%3 = 2.
			nSetValue = (nSetValue + nMax) % nMax;
			vParentPane.setActiveSinglePane(nSetValue,true);
		}
	}

	// 選択されているシングルペインの上に表示する線の幅
	static final int INDICATOR_WIDTH = 2;

	private static Class singlePaneClass;

	static Class classForName(String sClass)
	{
		try {
			return Class.forName(sClass);
		} catch (ClassNotFoundException e) {
			// The checked exception is rethrown as an error with the original exception as its
			// cause.
			throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
		}
	}
}
