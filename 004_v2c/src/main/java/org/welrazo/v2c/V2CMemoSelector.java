/*
 * Builds a small panel with a combo box and previous/next arrow buttons for choosing between the
 * per-thread draft and the memos. The combo box lists "スレ毎" first, followed by every memo from
 * V2CMemoItem.restore, so combo index 0 means per-thread and index k means memo k. The buttons
 * only change the combo selection by rotating its index. The combo's action event is the one place
 * that reports a new selection to the owning V2CWritePanel, and it skips events whose index equals
 * the remembered iSelectedIndex. The arrow icons are painted once into static fields and shared by
 * all selectors.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * 下書き・メモ選択コンボボックスと
 * 前後のメモ選択ボタン群をひとまとめにしたパネル。
 *
 */
public class V2CMemoSelector implements ActionListener {
	
	/** 前のアイコン */
	static ImageIcon vPrevIcon;
	/** 次のアイコン */
	static ImageIcon vNextIcon;
	/** 前のロールオーバーアイコン */
	static ImageIcon vPrevRolloverIcon;
	/** 次のロールオーバーアイコン */
	static ImageIcon vNextRolloverIcon;
	
	/** アイコンを作成する */
	private static void createIcons() {
		// The four icons are created together, so a non-null first icon means the set exists.
		if (vPrevIcon != null) return; // 作成済み
		
		// 左向き三角アイコン
		BufferedImage bi = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = (Graphics2D) bi.getGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		// These are the vertices of a triangle pointing left inside the 16x16 image.
		int[] x = { 2, 11, 11 };
		int[] y = { 9, 13, 4 };
		// The grey copy is drawn first, and the black copy is drawn one pixel higher, so the grey
		// shows below it as a shadow.
		g.setColor(new Color(0x7F7F7F7F, true)); // 半透明の灰色
		g.fillPolygon(x, y, 3);
		g.setColor(Color.BLACK);
		g.translate(0, -1);
		g.fillPolygon(x, y, 3);
		g.dispose();
		vPrevIcon = new ImageIcon(bi);
		
		// 右向き三角アイコン（左向きを左右反転）
		BufferedImage bi2 = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = (Graphics2D) bi2.getGraphics();
		// The transform maps x to 16-x, which mirrors the left arrow into a right arrow within the
		// same 16-pixel width.
		g2.setTransform(new AffineTransform(-1, 0, 0, 1, 16, 0));
		g2.drawImage(bi, 0, 0, null);
		g2.dispose();
		vNextIcon = new ImageIcon(bi2);
		
		// ロールオーバーアイコン用に背景色もつけた左向きアイコン
		BufferedImage bi3 = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g3 = (Graphics2D) bi3.getGraphics();
		g3.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		g3.setColor(new Color(0x7FBFBFBF, true)); // 半透明の背景色
		// The rollover version adds a translucent circle behind the same arrow.
		g3.fillOval(0, 0, 16, 16);
		g3.setColor(new Color(0x7F7F7F7F, true)); // 半透明の灰色
		g3.fillPolygon(x, y, 3);
		g3.setColor(Color.BLACK);
		g3.translate(0, -1);
		g3.fillPolygon(x, y, 3);
		g3.dispose();
		vPrevRolloverIcon = new ImageIcon(bi3);
		
		// 右向きロールオーバーアイコン（左向きを左右反転）
		BufferedImage bi4 = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g4 = (Graphics2D) bi4.getGraphics();
		g4.setTransform(new AffineTransform(-1, 0, 0, 1, 16, 0));
		g4.drawImage(bi3, 0, 0, null);
		g4.dispose();
		vNextRolloverIcon = new ImageIcon(bi4);
		
		// Mac OSX系の場合はロールオーバー効果ON状態にする
		if (V2CApp.isMacintosh()) {
			vPrevIcon = vPrevRolloverIcon;
			vNextIcon = vNextRolloverIcon;
			vPrevRolloverIcon = null;
			vNextRolloverIcon = null;
		}
	}
	
	/**
	 * コンボボックスのデータモデルを作成して返す
	 * @return コンボボックスのデータモデル
	 */
	private static DefaultComboBoxModel createComboBoxModel() {
		DefaultComboBoxModel model = new DefaultComboBoxModel();
		// Putting the string at position 0 makes each combo index equal to the memo's own index.
		model.addElement("スレ毎");
		V2CMemoItem[] vMemos = V2CMemoItem.restore();
		for (int i = 0; i < vMemos.length; i++) {
			model.addElement(vMemos[i]);
		}
		return model;
	}
	
	/**
	 * 指定のインデックスのメモを取得する。
	 * @param nIndex インデックス。0なら「スレ毎」（→null）
	 * @return インデックスのメモ
	 */
	static V2CMemoItem getMemo(int nIndex) {
		// The decrement turns a combo index into an array index, so 0 gives null for per-thread.
		if (--nIndex < 0) return null;
		V2CMemoItem[] vMemos = V2CMemoItem.restore();
		// An index past the end falls back to the first memo. With 6 memos, index 10 returns memo
		// 1.
		if (nIndex >= vMemos.length) nIndex = 0;
		return vMemos[nIndex];
	}
	
	/** メモ選択パネル（コンポーネント） */
	final JPanel jPanel;
	
	/** 下書き・メモ選択用コンボボックス */
	final JComboBox jcbMemo;
	
	/** 前のメモ選択ボタン */
	JButton jbPrev;
	
	/** 次のメモ選択ボタン */
	JButton jbNext;

	/** 親となるV2CWritePanelへの参照 */
	final V2CWritePanel vWritePanel;

	/** 現在選択中のインデックス */
	int iSelectedIndex;
	
	public V2CMemoSelector(V2CWritePanel vWritePanel, int nIndex) {
		super();
		final V2CMemoSelector me = this;
		
		// コンポーネントの作成
		JPanel jPanel = new V2CFixedSizePanel();
		this.jPanel = jPanel;
		GridBagConstraints gbc = V2CSwingUtil.createGridBagConstraints();
		gbc.weightx = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		final JComboBox jcbMemo = V2CSwingUtil.createComboBox(createComboBoxModel());
		this.jcbMemo = jcbMemo;
		jcbMemo.setFocusable(false);
		gbc.insets = new Insets(0, 1, 0, 1);
		jPanel.add(jcbMemo, gbc);
		// Moving gridx places each button to the right of the combo box in the same row.
		gbc.gridx++;
		gbc.fill = GridBagConstraints.NONE;
		
		// 選択内容の初期設定とイベントリスナの設定
		this.vWritePanel = vWritePanel;
		// The index is clamped to 0..count, for example 9 with 6 memos becomes 6. The selection is
		// made before the listener is added, so the initial choice is not reported to the write
		// panel.
		iSelectedIndex = V2CMiscUtil.restrictRange(0, nIndex, V2CMemoItem.getMemoCount());
		jcbMemo.setSelectedIndex(iSelectedIndex);
		jcbMemo.addActionListener(me);
		
		// アイコンの用意
		createIcons();
		// Each button is 20x20 and holds a 16x16 icon.
		Dimension d = new Dimension(20, 20);
		
		// ボタンの生成
		final JButton jbPrev = new JButton(vPrevIcon);
		this.jbPrev = jbPrev;
		jbPrev.setRolloverIcon(vPrevRolloverIcon);
		jbPrev.setPreferredSize(d);
		jbPrev.setMinimumSize(d);
		// With fill and border off, only the icon is visible.
		jbPrev.setContentAreaFilled(false);
		jbPrev.setBorderPainted(false);
		// The buttons and the combo box cannot take focus, so clicking them leaves focus where it
		// was.
		jbPrev.setFocusable(false);
		jbPrev.addActionListener(me);
		gbc.insets = new Insets(0, 0, 0, 0);
		jPanel.add(jbPrev, gbc);
		gbc.gridx++;
		final JButton jbNext = new JButton(vNextIcon);
		this.jbNext = jbNext;
		jbNext.setRolloverIcon(vNextRolloverIcon);
		jbNext.setPreferredSize(d);
		jbNext.setMinimumSize(d);
		jbNext.setContentAreaFilled(false);
		jbNext.setBorderPainted(false);
		jbNext.setFocusable(false);
		jbNext.addActionListener(me);
		gbc.insets = new Insets(0, 0, 0, 1);
		jPanel.add(jbNext, gbc);
	}
	
	/**
	 * パネル全体をコンポーネントとして取得する
	 * @return パネル全体のコンポーネント
	 */
	JComponent getComponent() {
		return jPanel;
	}

	/**
	 * 指定のメモを選択する
	 * @param nIndex 選択するメモのインデックス
	 */
	void selectMemo(int nIndex) {
		V2CMemoItem memo = getMemo(nIndex);
		// Index 0 is ignored, so this cannot switch to the per-thread slot. A real change fires
		// the combo's action event, which reaches actionPerformed.
		if (memo != null) {
			jcbMemo.setSelectedItem(memo);
		}
	}
	
	/**
	 * 次（または前）のメモへ移る
	 * @param bForward trueの場合は次のメモ、falseの場合は前のメモへ移る
	 */
	void selectNext(boolean bForward) {
		int nCount = V2CMemoItem.getMemoCount();
		if (nCount <= 0) return;
		
		// 「スレ毎」をrotationに加えるため、実際のメモの最大インデックスは+1する。
		nCount++;
		
		// 現在のインデックスを取得し、+1または-1したインデックスを設定する。
		int i = jcbMemo.getSelectedIndex();
		if (i < 0) return; // 何か変な状態
		// nCount-1 acts as a step back without going negative. With 6 memos nCount is 7: forward
		// from 6 gives 0 (スレ毎), and backward from 0 gives 6.
		i = (i + (bForward ? 1 : nCount - 1)) % nCount;
		jcbMemo.setSelectedIndex(i);
	}
	
	/**
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		if (src == jcbMemo) {
			// 選択されたアイテムから、メモのインデックスを取得する。
			int nIndex = jcbMemo.getSelectedIndex();
			// Equal indexes are skipped, which avoids reporting the same selection twice.
			if (nIndex == iSelectedIndex) return; // 選択に変化なし
			iSelectedIndex = nIndex;
			Object sel = jcbMemo.getItemAt(nIndex);
			// Index 0 holds the plain string, so memo is null for the per-thread slot.
			V2CMemoItem memo = (sel instanceof V2CMemoItem ? (V2CMemoItem) sel : null);
			vWritePanel.memoSelectionChanged(memo);
		} else
		if (src == jbPrev) {
			selectNext(false);
		} else
		if (src == jbNext) {
			selectNext(true);
		}
	}
}
