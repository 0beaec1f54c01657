/*
 * Base panel for status-bar items that share one static foreground colour, text baseline and bar
 * height. The first instance computes the height from the panel font and its own insets, and later
 * instances reuse that value. setForceRecalcHeight makes the next updateUI recompute it.
 * drawString paints text at the shared baseline, adding a shadow on some Mac looks, and
 * updateColor saves a new colour and repaints the message field and memory gauge.
 */
package org.welrazo.v2c;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

/*
 * 下部ステータスバー用コンポーネント
 */
public class V2CStatusBarComponent extends JPanel {
	/* ----- Class Scope ---------------------------------- */
	/* user propertyキー名 */
	static final String sForegroundKey = "StatusBar.Foreground";
	/* ステータスバーの項目に対する基本縦マージン */
	static final int nExtraHInset = 2;
	/* コンポーネントの高さ */
	static int nHeight;
	/* テキスト描画y座標 */
	static int nYDrawString;

	/*
	 * フォアグラウンドカラー
	 */
	static Color cForeground;
	static {
		// Falls back to black when the look and feel defines no panel foreground; a saved user
		// colour overrides either one.
		Color cColor = UIManager.getColor("Panel.foreground");
		if (cColor == null) {
			cColor = Color.BLACK;
		}
		cForeground = V2CMain.getUserProperty().getColor(sForegroundKey, cColor);
	}

	/*
	 * バーの高さ再計算フラグ
	 */
	static boolean bForceRecalc;

	/*
	 * フェードファクタ
	 */
	static int nFadeFactor;

	/*
	 * フェードファクタのチェック/設定
	 */
	static void checkFadeFactor(Graphics2D g2) {
		// Values 0 to 9 set an alpha of nFadeFactor/10 (3 gives 0.3); a negative value or 10 and
		// above leaves the composite unchanged.
		if (nFadeFactor < 0 || nFadeFactor >= 10) {
			return;
		}
		g2.setComposite(AlphaComposite.getInstance(
			AlphaComposite.SRC_OVER, nFadeFactor / 10.0f));
	}

	/*
	 * 次回の updateUI で高さを再計算させる
	 */
	static void setForceRecalcHeight() {
		bForceRecalc = true;
	}

	/*
	 * 文字色を変更して保存する
	 */
	static void updateColor(Color cNewColor) {
		// If the colour is the same, the method returns early, so nothing is saved or repainted.
		if (cNewColor.equals(cForeground)) {
			return; // as before ...
		}
		/* let's change the color. */
		cForeground = cNewColor;
		/* set Property values */
		V2CMain.getUserProperty().putColor(sForegroundKey, cNewColor);
		/* repaint */
		V2CMessageField.update();
		V2CMemoryGauge.update();
	}

	/* ---- テキスト描画 ----- */
	static final Color cMacBG = new Color(0x00, true);
	static final boolean bMacSpecial = V2CApp.isMacintosh(5) || V2CApp.isBrushMetalLook();

	static void drawString(Graphics g, String sText, int xPos) {
		/* Mac では影付きで描画 */
		if (bMacSpecial && V2CApp.isMacintosh(5)) {
			g.setColor(V2CSwingUtil.cMacTextShadow);
			g.drawString(sText, xPos, nYDrawString + 1);
		}
		g.setColor(cForeground);
		g.drawString(sText, xPos, nYDrawString);
	}

	/*
	 * コンストラクタ
	 */
	public V2CStatusBarComponent(LayoutManager layout, Border border) {
		super(layout);
		/* 透過設定 */
		if (bMacSpecial) {
			setOpaque(false);
		}
		if (border == null) {
			border = bMacSpecial ? BorderFactory.createCompoundBorder(
				BorderFactory.createEmptyBorder(0, 1, 0, 1),
				BorderFactory.createLineBorder(cMacBG, 2)) : BorderFactory.createBevelBorder(BevelBorder.LOWERED);
		}
		setBorder(border);
		// The height is static, so only the first instance measures it, using that instance's
		// border insets.
		if (nHeight == 0) {
			recalcHeight();
		}
	}

	void recalcHeight() {
		final int nVInsets;
		final int nTopInset;
		{
			final Insets insets = getInsets();
			nVInsets = insets.top + insets.bottom;
			nTopInset = insets.top;
		}
		int top, bottom;
		Font font = UIManager.getFont("Panel.font");
		if (font != null) {
			LineMetrics lm = font.getLineMetrics(
				"Ag", new FontRenderContext(null, false, false));
			top = (int) lm.getAscent();
			bottom = (int) lm.getDescent();
		} else {
			// Fallback metrics used when no panel font is defined.
			top = 15;
			bottom = 3;
		}
		final int fadc = Math.min(top / 4, bottom);
		// With top 15 and bottom 3, fadc is min(3, 3) = 3; since 18 ≥ 15 the extra is 1, so
		// nHeight = 19 + vertical insets and the baseline is top inset + 16.
		nHeight = top + fadc + nVInsets + ((top + fadc >= 15) ? 1 : 2);
		nYDrawString = nTopInset + top + 1;
	}

	/*
	 * updateUI をオーバーライド
	 */
	public void updateUI() {
		super.updateUI();
		if (bForceRecalc) {
			bForceRecalc = false;
			// The flag is cleared by whichever instance updates first; if nHeight is still 0, the
			// constructor will compute it instead.
			if (nHeight > 0) {
				recalcHeight();
			}
		}
	}
}
