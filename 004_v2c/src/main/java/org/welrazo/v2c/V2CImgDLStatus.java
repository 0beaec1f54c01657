/*
 * Status-bar cell that shows, right-aligned, the number of images being auto-downloaded, on a red
 * background while auto download is paused. One instance is created lazily by getInstance and kept
 * in a static field, so statusChanged and setWidth can repaint it. Its width is a number of digit
 * widths from 1 to 6 (default 3), kept in the user property as a packed "W" entry. A double click
 * toggles the pause.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;

import javax.swing.BorderFactory;
import javax.swing.SwingUtilities;

/*
 * 画像自動DLステータスバークラス。
 */
public class V2CImgDLStatus extends V2CStatusBarComponent {

	//設定キー
	private static final String sConfKey = "ImgDLStatus.Conf";

	//文字数範囲
	private static final int MAXWIDTH=6;
	/**
	 * The default is never stored: setWidth removes the key for it, and getCharWidth falls back to
	 * it.
	 */
	private static final int DEFWIDTH=3;

	private static V2CImgDLStatus vImgDLStatus;

	static void setWidth() {
		int current = getCharWidth();
		int size = new V2CIntSpinnerPanel(1, MAXWIDTH, current,
			"表示桁数： ", "表示桁数設定"
		).showDialog();
		// Example: with current 3, choosing 5 stores ":W5", and choosing 3 again removes the key.
		if (size != current && size >= 1 && size <= MAXWIDTH) {
			V2CProperty up = V2CApp.getUserProperty();
			if (size != DEFWIDTH) {
				up.put(sConfKey, new StringBuffer().append(":W").append(size).toString());
			} else {
				up.remove(sConfKey);
			}
			V2CImgDLStatus s = vImgDLStatus;
			if (s != null) {
				// revalidate is needed because the preferred size depends on getCharWidth.
				s.revalidate();
				s.repaint();
			}
		}
	}

	static V2CImgDLStatus getInstance() {
		V2CImgDLStatus i = vImgDLStatus;
		if (i == null) {
			i = new V2CImgDLStatus();
			vImgDLStatus = i;
		}
		return i;
	}

	static void statusChanged() {
		V2CImgDLStatus i = vImgDLStatus;
		if (i != null) {
			i.repaint();
		}
	}

	static int getCharWidth() {
		V2CPackedPropValue ppv =
			V2CApp.getUserProperty().getPackedValue(sConfKey);
		return (ppv != null)
			? ppv.getIntInRangeIfExists('W', DEFWIDTH, 1, MAXWIDTH)
			: DEFWIDTH;
	}

	private V2CImgDLStatus() {
		// On the Mac-special look the cell gets a 2-pixel empty border; otherwise no border is
		// passed.
		super(null, bMacSpecial ? BorderFactory.createEmptyBorder(2, 2, 2, 2) : null);

		this.addMouseListener(new V2CPopupListener("ImgDLStatus"));
		this.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent ev) {
				if (V2CSwingUtil.isSimpleClick(ev, 2)) {
					V2CLink.toggleAutoDLPaused();
					V2CImgDLStatus.this.repaint();
				}
			}
		});
	}

	public Dimension getPreferredSize() {
		// The width of "0" serves as the digit width. Example: three digits of width 7.0 plus 4
		// padding gives 25 pixels plus the insets.
		Rectangle2D r2d = this.getFont().getStringBounds("0", new FontRenderContext(null, false, false));
		Insets i = this.getInsets();
		return new Dimension(i.left + (int)(getCharWidth() * r2d.getWidth()) + 4 + i.right, this.nHeight);
	}

	public Dimension getMaximumSize() {
		return this.getPreferredSize();
	}

	public void paintComponent(Graphics g) {
		V2CSwingUtil.setRenderingHint((Graphics2D)g);
		Insets i = this.getInsets();
		int x = i.left, y = i.top, w = this.getWidth() - x - i.right, h = this.getHeight() - y - i.bottom;

		boolean bNoImage = V2CLink.bAutoDLPaused;
		// On the Mac-special look the background is filled only while paused, so the native
		// background shows otherwise.
		if (bNoImage || !bMacSpecial) {
			g.setColor(bNoImage ? Color.RED : this.getBackground());
			g.fillRect(x, y, w, h);
		}

		int nCount = V2CLink.getAutoDLImgCount();
		if (nCount <= 0) {
			return;
		}

		String s = Integer.toString(nCount);
		g.setFont(this.getFont());
		// Right-aligns the count by starting it at the content width minus the text width.
		drawString(g, s, w - SwingUtilities.computeStringWidth(((Graphics2D)g).getFontMetrics(), s));
	}
}
