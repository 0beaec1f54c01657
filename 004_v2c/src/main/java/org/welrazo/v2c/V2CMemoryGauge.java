/*
 * Draws the JVM heap as a horizontal bar in the status bar. The used part, the allocated-but-free
 * part and the remaining room up to the maximum heap are each scaled to the component's inner
 * width, and the used size is shown as text in MB. The colors come from the user property, and
 * updateColors saves changed colors and repaints the single shared instance, if it exists. A
 * simple click runs a GC and other clicks go to the popup listener. In the Mac special mode, hover
 * is tracked so painting can fade while the pointer is outside.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;

import javax.swing.SwingUtilities;

/**
 * メモリ使用量グラフ
 *
 */
public class V2CMemoryGauge extends V2CStatusBarComponent {
	
	static final String sUsedColorKey = "MemoryGauge.UsedColor";
	static final String sFreeColorKey = "MemoryGauge.FreeColor";
	
	/** 小数点以下１桁の書式 */
	static final DecimalFormat dfMemory = new DecimalFormat("####0.0");
	
	/** 表示幅定数 */
	static final int nWidth = 100;
	
	/** 使用部分の色設定 */
	static Color cUsedColor;
	
	/** まだ使用していない部分の色設定 */
	static Color cFreeColor;
	
	static {
		V2CProperty vCur = V2CMain.getUserProperty();
		cUsedColor = vCur.getColor(sUsedColorKey, Color.RED);
		cFreeColor = vCur.getColor(sFreeColorKey, Color.YELLOW);
	}
	
	/** シングルトン */
	static V2CMemoryGauge vMemoryGauge;
	
	/** 使用量記録 */
	int nLastUsed;
	
	/** フォント */
	V2CFont vFont;
	
	/** マウスポインタがグラフ上にあるか */
	boolean bPointerInside;
	
	/**
	 * 使用部分の色、まだ使用していない部分の色の設定を更新する。
	 * @param cUsedColor 使用部分の色
	 * @param cFreeColor まだ使用していない部分の色
	 */
	static void updateColors(Color cUsedColor, Color cFreeColor) {
		V2CProperty vCur = V2CMain.getUserProperty();
		boolean bChanged = false;
		if (!cUsedColor.equals(V2CMemoryGauge.cUsedColor)) {
			bChanged = true;
			V2CMemoryGauge.cUsedColor = cUsedColor;
			vCur.putColor(sUsedColorKey, cUsedColor);
		}
		if (!cFreeColor.equals(V2CMemoryGauge.cFreeColor)) {
			bChanged = true;
			V2CMemoryGauge.cFreeColor = cFreeColor;
			vCur.putColor(sFreeColorKey, cFreeColor);
		}
		// A repaint is done only when a color changed and the gauge has been created.
		if (bChanged && vMemoryGauge != null) vMemoryGauge.repaint();
	}
	
	/** シングルトンを取得する */
	static V2CMemoryGauge getInstance() {
		if (vMemoryGauge == null) {
			vMemoryGauge = new V2CMemoryGauge();
		}
		return vMemoryGauge;
	}
	
	/** 作成済みであれば再描画する */
	static void update() {
		// Before getInstance has run, this does nothing.
		if (vMemoryGauge == null) return; // 作成されていないなら必要なし
		vMemoryGauge.repaint();
	}
	
	/**
	 * メモリ使用量グラフ
	 */
	public V2CMemoryGauge() {
		super(null, null);
		addMouseListener(new PopupListener());
	}
	
	/**
	 * @see javax.swing.JComponent#getPreferredSize()
	 */
	public Dimension getPreferredSize() {
		return new Dimension(nWidth, nHeight);
	}
	
	/**
	 * @see javax.swing.JComponent#getMaximumSize()
	 */
	public Dimension getMaximumSize() {
		// nHeight comes from the parent class, and the gauge may grow up to five times that
		// height.
		return new Dimension(nWidth, nHeight * 5);
	}
	
	/**
	 * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
	 */
	public void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		// The fade is applied only in Mac mode while the pointer is outside.
		if (bMacSpecial && !bPointerInside) {
			checkFadeFactor(g2);
		}
		V2CSwingUtil.setRenderingHint(g2);

		int l = 0, t = 0, w = getWidth(), h = getHeight();
		Insets ins = getInsets();
		// Insets are removed so the bar fills only the inner area.
		l += ins.left;
		t += ins.top;
		w -= ins.left + ins.right;
		h -= ins.top + ins.bottom;
		
		// 使用量／取得量の取得
		Runtime jvm = Runtime.getRuntime();
		long nMax = jvm.maxMemory();
		// MacのJava 1.4では最大メモリ量を80MB少なく見積もる
		if (V2CApp.isMacintosh() && V2CApp.javaVersionEqualTo(1, 4))
			nMax -= 80L * 1024L * 1024L;
		// Sizes are scaled to pixels by width/max. With w=100, max=1024MB, total=512MB and
		// free=128MB, nTotal=50 and nUsed=50-12=38.
		int nTotal = (int) ((float) w * jvm.totalMemory() / nMax);
		int nUsed  = nTotal - (int) ((float) w * jvm.freeMemory() / nMax);
		
		// 描画
		if (nUsed > 0) {
			g.setColor(cUsedColor);
			g.fillRect(l, t, nUsed, h);
		}
		if (nTotal > nUsed) {
			g.setColor(cFreeColor);
			g.fillRect(l + nUsed, t, nTotal - nUsed, h);
		}
		if (w > nTotal) {
			if (bMacSpecial) { // Aqua
				g.setColor(cMacBG);
				g.fillRect(l + nTotal, t, w - nTotal, h);
			} else {
				g.setColor(getBackground());
				g.fillRect(l + nTotal, t, w - nTotal, h);
			}
		}
		// The text uses real byte counts rather than the pixel widths. For example, 400MB total
		// minus 100MB free shows "300.0MB".
		String sUsed = dfMemory.format(((double) (jvm.totalMemory() - jvm.freeMemory())) / (1024 * 1024));
		sUsed += "MB";
		g.setFont(getFont());
		// The text is right-aligned by placing it at the inner width minus its rendered width.
		drawString(g, sUsed, w - SwingUtilities.computeStringWidth(((Graphics2D) g).getFontMetrics(), sUsed));
	}
	
	/**
	 * クリックでGC、ポップアップメニュー表示を行うリスナ
	 *
	 */
	private class PopupListener extends V2CPopupListener {
		
		PopupListener() {
			super("MemoryGauge", V2CMemoryGauge.this);
		}
		
		/**
		 * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
		 */
		public void mouseClicked(MouseEvent e) {
			// A simple click runs a GC, and any other click goes to the popup menu handling.
			if (V2CSwingUtil.isSimpleClick(e)) { // 単純クリック
				V2CApp.doGC();
			} else {
				super.mouseClicked(e);
			}
		}
		public void mouseEntered(MouseEvent e) {
			if (bMacSpecial) {
				// The pointer flag is tracked only in Mac mode, and the repaint lets the fade
				// state change at once.
				bPointerInside = true;
				V2CMemoryGauge.this.repaint();
			}
		}
		public void mouseExited(MouseEvent e) {
			if (bMacSpecial) {
				bPointerInside = false;
				V2CMemoryGauge.this.repaint();
			}
		}
	}

}
