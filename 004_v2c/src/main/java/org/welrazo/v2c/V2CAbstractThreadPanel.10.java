package org.welrazo.v2c;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import javax.swing.JPanel;
import javax.swing.event.PopupMenuListener;

public abstract class V2CAbstractThreadPanel extends JPanel
	implements ActionListener, AdjustmentListener, KeyListener, MouseWheelListener,
	V2CPanel, PopupMenuListener, V2CImagePopupParent, V2CKeyPopupMenu {
	int charSpace;
	int lineHeight;

	static final int[] iXResMark = new int[3];
	static final int[] iYResMark = new int[3];
	static Color cResMark = new Color(191, 255, 127);
	static Color cResMarkBorder = new Color(127, 255, 127);

	static boolean bGroupThumbnail;
	static boolean bShowSelRes;
	static boolean bNoThumbnailInInnerRes;
	static boolean bShowRectFrame;
	static boolean bDrawMarginFrame;
	static boolean bDrawBorderFrame;
	static boolean bDrawPaddingFrame;

	final boolean bPopup;
	final boolean bTwitter;

	V2CThreadItem vtiThreadItem;
	V2CThreadRes vtrThreadRes;

	char cTLType;
	V2CTwitterUser vTLOwner;

	int iResToMark;
	V2CNameKeywordHighlightSet vNameKWHighlightSet;
	V2CKeywordHighlightSet vKeywordHighlightSet;
	V2CSpecialKeywordHighlight vSpecialKeywordHighlight;
	V2CTextMarker vTextMarker;
	V2CResNote vResNote;

	private boolean bInlineImageChanged;

	int nCalcTime;

	V2CThreadStyle vThreadStyle;

	boolean bDrawingInnerRes;
	int lastHorizontalScrollBarValue;

	volatile int[] nlDisplayIndex;

	//レイアウト情報
	int[][] nllLayoutInfo;
	int[][] nllInnerLayoutInfo;

	int iSelectedResIndex = -1;

	//描画された可視レスの情報
	ArrayList alDrawnRes = new ArrayList();

	boolean bHasResCheckBox;
	boolean bHasThumbnail;
	boolean bHasResNote;

	int nTextAlign;
	int nThumbnailCount; // thumbnail counter for drawResElements()
	int nLineLength;
	V2CSSTextShadow ssTextShadow;

	V2CIDHighlightItem vCurrentIDHighlightItem;
	V2CIDHighlightItem vCurrentAuxHighlightItem;

	//サムネイル情報
	ArrayList alThumbnailSegments = new ArrayList();
	boolean bThumbnailRect;

	int drawRes(Graphics2D g, int nDisplayIndex, V2CResItem vri, int iScreenY,
			Rectangle rVisible, boolean bEven) {
		if (vri == null) {
			return iScreenY;
		}
		final boolean bPopup = this.bPopup;
		final int iResIndex = vri.getResIndex();
		vri.checkHighlight(
				vNameKWHighlightSet,
				vKeywordHighlightSet,
				vSpecialKeywordHighlight,
				vTextMarker);
		if (!bTwitter) {
			String sID = vri.getIDForDupCheck2();
			vCurrentIDHighlightItem = sID != null? vtiThreadItem.
				getBoardItem().getIDHighlightColorItem(sID, true) : null;
			String sAuxID = vri.getAuxString();
			vCurrentAuxHighlightItem = sAuxID != null? vtiThreadItem.
				getBoardItem().getIDHighlightColorItem(sAuxID, false) : null;
		}
		// Thumbnails or right-to-left text change the res layout, so the layout is reported. A
		// popup reports the res mapped from its display index.
		if ((V2CLink.getThumbnailUsed() && vri.checkThumbnail(nCalcTime)) || vri.checkRTLChars()) {
			if (bPopup) {
				imageInserted(nlDisplayIndex[nDisplayIndex], true);
			} else {
				bInlineImageChanged = true;
				imageInserted(iResIndex, false);
			}
		}
		// The marker is a triangle at the left edge. With lineHeight 20, charSpace 8 and iScreenY
		// 100 the points are (0,130), (0,110) and (16,120). The static arrays are overwritten on
		// every call.
		if (bPopup && iScreenY >= 0 && iResIndex == iResToMark) {
			int lineHeight = this.lineHeight;
			iXResMark[0] = 0; iYResMark[0] = iScreenY + 3 * lineHeight / 2;
			iXResMark[1] = 0; iYResMark[1] = iYResMark[0] - lineHeight;
			iXResMark[2] = 2 * charSpace; iYResMark[2] = iYResMark[1] + lineHeight / 2;
			g.setColor(cResMark);
			g.fillPolygon(iXResMark, iYResMark, 3);
			g.setColor(cResMarkBorder);
			g.drawPolygon(iXResMark, iYResMark, 3);
		}
		V2CResStyle vLastResStyle = getResStyle(vri, bEven);
		checkThumbnailCount(vLastResStyle, vri);
		bHasResCheckBox = vLastResStyle.hasResCheckBox();
		bHasThumbnail = vLastResStyle.hasThumbnail();
		bHasResNote = vResNote.getItem(iResIndex) != null;
		int iRetX = iScreenY;
		vLastResStyle.calcAscent(vri);
		int[] rectW = getRectWidths(vLastResStyle, rVisible.width);
		// Popups index layouts by display position and the main view by res number. A null entry
		// means there is no layout yet, and the res takes no height.
		int[] thisHeights = nllLayoutInfo[bPopup? nDisplayIndex : iResIndex];
		if (thisHeights == null) {
			return iRetX;
		}
		boolean bShowThisRes;
		int xb;
		int wb;
		int xp;
		int wp;
		int yt;
		int ht;
		int ybb;
		int yp;
		int hp;
		V2CResRect vResRect;
		// This local flag hides the static option of the same name. It records whether the under
		// layer was drawn, so the over layer is drawn only then.
		boolean bShowSelRes = false;
		bShowThisRes = (iRetX + thisHeights[0] >= rVisible.y) &&
			(iRetX <= rVisible.y + rVisible.height);
		int iRet;
		// The selected res is drawn in two layers. This layer goes under the contents and uses the
		// precomputed height thisHeights[0].
		if (bShowThisRes && this.bShowSelRes && iResIndex == iSelectedResIndex) {
			vResRect = vThreadStyle.getSelResRect(false, bPopup);
			int hr = thisHeights[0];
			xp = rVisible.x + vResRect.nMarginLeft -lastHorizontalScrollBarValue;
			wp = rVisible.width - vResRect.nMarginLeft - vResRect.nMarginRight;
			xb = xp + wp;
			yt = iRetX;
			yp = yt + vResRect.nMarginTop;
			hp = hr - vResRect.nMarginTop - vResRect.nMarginBottom;
			ybb = yp + hp;
			fillBackground(g, vResRect, xp, wp, yp, hp, rVisible, bEven);
			fillBGGradation(g, vResRect, xp, wp, yp, hp);
			drawBGImage(g, vri, vResRect, xp, xb, wp, yp, hp, yp, hp, bEven);
			drawBorder(g, vResRect, xp, xb, wp, yp, ybb, hp);
			drawBDImg(g, vResRect, xp, xb, wp, yp, ybb, hp);
			drawBorderImage(g, vResRect, xp, xb, wp, yp, ybb, hp, null);
			bShowSelRes = true;
		}
		iRetX = iRet = drawResRect(
				g, nDisplayIndex, vri, vLastResStyle.getRoot(),
				iScreenY, rVisible, rectW, thisHeights, bEven);
		// Each entry is {res index, top Y, bottom Y}. Only visible res below getNRes() are
		// recorded.
		if (bShowThisRes && iResIndex < vtrThreadRes.getNRes()) {
			alDrawnRes.add(new int[] {iResIndex, iScreenY, iRetX});
		}

		// The res came out taller than its layout height, so the layout is reported stale. A
		// shorter res is not reported here.
		if (thisHeights[0] < iRetX - iScreenY) {
			if (bPopup) {
				imageInserted(nlDisplayIndex[nDisplayIndex], true);
				bInlineImageChanged = true;
			} else {
				bInlineImageChanged = true;
				imageInserted(iResIndex, false);
			}
		}
		// This second layer goes over the drawn contents and uses the height actually drawn, iRetX
		// - iScreenY.
		if (bShowSelRes) {
			vResRect = vThreadStyle.getSelResRect(true, bPopup);
			int hr = iRetX - iScreenY;
			xp = rVisible.x + vResRect.nMarginLeft - lastHorizontalScrollBarValue;
			wp = rVisible.width - vResRect.nMarginLeft - vResRect.nMarginRight;
			xb = xp + wp;
			yt = iScreenY;
			yp = yt + vResRect.nMarginTop;
			hp = hr - vResRect.nMarginTop - vResRect.nMarginBottom;
			ybb = yp + hp;
			fillBackground(g, vResRect, xp, wp, yp, hp, rVisible, bEven);
			fillBGGradation(g, vResRect, xp, wp, yp, hp);
			drawBGImage(g, vri, vResRect, xp, xb, wp, yp, hp, yp, hp, bEven);
			drawBorder(g, vResRect, xp, xb, wp, yp, ybb, hp);
			drawBDImg(g, vResRect, xp, xb, wp, yp, ybb, hp);
			drawBorderImage(g, vResRect, xp, xb, wp, yp, ybb, hp, null);
		}
		return iRet;
	}

	int drawInnerRes(Graphics2D g, int nDisplayIndex, V2CResItem vri, int iScreenY,
			Rectangle rVisible, boolean bEven) {
		if (vri == null) {
			return iScreenY;
		}
		final boolean bPopup = this.bPopup;
		int iResIndex = vri.getResIndex();
		vri.checkHighlight(
				vNameKWHighlightSet,
				vKeywordHighlightSet,
				vSpecialKeywordHighlight,
				vTextMarker);
		if (!bTwitter) {
			String sID = vri.getIDForDupCheck2();
			vCurrentIDHighlightItem = sID != null? vtiThreadItem.getBoardItem().
				getIDHighlightColorItem(sID, true) : null;
			String sAuxID = vri.getAuxString();
			vCurrentAuxHighlightItem = sAuxID != null? vtiThreadItem.getBoardItem().
				getIDHighlightColorItem(sAuxID, false) : null;
		}

		V2CResStyle vLastInnerResStyle = getInnerResStyle(vri, bEven);
		checkThumbnailCount(vLastInnerResStyle, vri);
		bHasResCheckBox = vLastInnerResStyle.hasResCheckBox();
		bHasThumbnail = vLastInnerResStyle.hasThumbnail();
		bHasResNote = vResNote.getItem(iResIndex) != null;
		vLastInnerResStyle.calcAscent(vri);
		int[] rectW = getInnerRectWidths(vLastInnerResStyle, rVisible.width);
		int[] thisHeights = nllInnerLayoutInfo[bPopup? nDisplayIndex : iResIndex];
		if (thisHeights == null) {
			return iScreenY;
		}
		int iRetX = iScreenY;
		int iRet = drawResRect(
				g, nDisplayIndex, vri, vLastInnerResStyle.getRoot(),
				iScreenY, rVisible, rectW, thisHeights, bEven);
		return iRet;
	}

	int drawResRect(Graphics2D g, int nDisplayIndex, V2CResItem vri, V2CResRect vResRect, int iScreenY,
			Rectangle rVisible, int[] rectW, int[] rectH, boolean bEven) {
		if (rectH == null) {
			return iScreenY;
		}
		boolean bThumbnail = vResRect.bThumbnail;
		// A skipped thumbnail rect returns iScreenY, so it adds no height.
		if (bThumbnail && (
				!bGroupThumbnail
				|| bDrawingInnerRes && bNoThumbnailInInnerRes
				|| alThumbnailSegments.size() == 0)) {
			return iScreenY;
		}
		bThumbnailRect = bThumbnail;
		if (
				(vResRect.bRefCount && (
					!V2CThreadStyle.getShowRefCount() || vri == null || vri.getRefCount() <= 0))
				|| (vResRect.bTime != 0 && (vResRect.bTime > 0?
					vri.getTime() <= 0 : vri.getTime() > 0))
				|| (vResRect.bRTB && (
					vri == null || vri.getRetweetName() == null))) {
			return iScreenY;
		}
		int iSeqNum = vResRect.getSeqNum();
		// Only the root rect is clamped. The rectangle is copied first so the caller's rectangle
		// keeps its width.
		if (iSeqNum == 0 &&
				vResRect.isWidthLimited() &&
				!vResRect.isAutoMargin() &&
				rVisible.width > rectW[0]) {
			rVisible = new Rectangle(rVisible);
			rVisible.width = rectW[0];
		}

		drawBoxShadow(g, vResRect, iScreenY, rVisible, rectH[iSeqNum]);

		int hr = rectH[iSeqNum];
		// レスの枠をつくる
		int xp = rVisible.x + vResRect.nMarginLeft - lastHorizontalScrollBarValue;
		int wp = rVisible.width - vResRect.nMarginLeft - vResRect.nMarginRight;
		int xb = xp + wp;
		int yt = iScreenY + vResRect.nMarginTop;
		int hp = hr - vResRect.nMarginTop - vResRect.nMarginBottom;
		int yb = yt + hp;
		if (bShowRectFrame) {
			if (bDrawMarginFrame) {
				g.setColor(Color.BLUE);
				g.drawRect(rVisible.x - lastHorizontalScrollBarValue, iScreenY, rVisible.width, rectH[vResRect.getSeqNum()]);
			}
			if (bDrawBorderFrame) {
				g.setColor(Color.GREEN);
				g.drawRect(xp, yt, wp, hp);
			}
			if (bDrawPaddingFrame) {
				g.setColor(Color.RED);
				g.drawRect(rVisible.x + vResRect.nMarginLeft + vResRect.nPadLeft-lastHorizontalScrollBarValue,
						iScreenY + vResRect.nMarginTop + vResRect.nPadTop,
						rVisible.width - vResRect.nMarginLeft - vResRect.nMarginRight - vResRect.nPadLeft - vResRect.nPadRight,
						rectH[iSeqNum] - vResRect.nMarginTop - vResRect.nMarginBottom - vResRect.nPadTop - vResRect.nPadBottom);
			}
		}

		// The layers are painted in order, so each one covers the layers before it.
		fillBackground(g, vResRect, xp, wp, yt, hp, rVisible, bEven);
		fillBGGradation(g, vResRect, xp, wp, yt, hp);
		// 背景画像を描画する
		drawBGImage(g, vri, vResRect, xp, xb, wp, yt, hp, yt, hp, bEven);
		drawBorder(g, vResRect, xp, xb, wp, yt, yb, hp);
		drawBDImg(g, vResRect, xp, xb, wp, yt, yb, hp);
		drawBorderImage(g, vResRect, xp, xb, wp, yt, yb, hp, null);

		// 一部の要素に対して背景色を上書きする
		if (V2CResLabel.getFillDivBG() && vResRect.containsResNum()) {
			V2CResLabel vriCushion;
			V2CHighlightStyle aCushionStyle;
			if ((vriCushion = vri.getResLabel()) != null &&
					(aCushionStyle = vriCushion.getStyle()) != null &&
					aCushionStyle.cBackground != null) {
				fillSpecialBG(g, aCushionStyle.cBackground,
						vResRect, xp, yt, wp, hp);
			}
		}
		if (bTwitter && vResRect.containsMessage()) {
			// On a twitter panel every item is cast to V2CTweetItem.
			Color cTweetBG = ((V2CTweetItem)vri).getMentionBG(cTLType, vTLOwner);
			if (cTweetBG != null) {
				fillSpecialBG(g, cTweetBG,
						vResRect, xp, yt, wp, hp);
			}
		}

		int ypx = iScreenY + (vResRect.nMarginTop + vResRect.nPadTop);
		int iRetY = ypx;
		V2CResRect[] vSubResRects;
		if (vResRect.isRectContainer()) {
			final Rectangle rSubVisible = new Rectangle(rVisible);

			int xAddition = vResRect.nMarginLeft + vResRect.nPadLeft;
			int waAddition = vResRect.nMarginRight + vResRect.nPadRight;

			rSubVisible.x += xAddition;
			vSubResRects = vResRect.getDrawResRects();

			if (vResRect.isVertical()) {
				int wald = rSubVisible.width - (xAddition + waAddition);
				boolean bAutoMargin = iSeqNum == 0 && vResRect.isAutoMargin();

				// 縦に積む：ポップアップでは幅が足りない時、それ以外では自動マージン時に利用可能幅を使う
				for (int i = 0, wi; i < vSubResRects.length; i++) {
					V2CResRect vSResRect = vSubResRects[i];
					wi = rectW[vSResRect.getSeqNum()];
					rSubVisible.width = (bPopup? wald < wi : bAutoMargin)? wald : wi;
					iRetY = drawResRect(g, nDisplayIndex, vri, vSResRect, iRetY, rSubVisible, rectW, rectH, bEven);
				}
			} else {
			// The children sit side by side from the same top. The result is the bottom of the
			// tallest child.
			int iRetX;
			for (int i = 0, wi; i < vSubResRects.length; i++) {
				V2CResRect vSResRect = vSubResRects[i];
				wi = rectW[vSResRect.getSeqNum()];
				if (bPopup) {
					// A popup child without a fixed width shrinks to the space left, but only when
					// that space is positive and smaller.
					if (vSResRect.nWidth == 0) {
						int nMaxWidth = rVisible.x + rVisible.width - waAddition - rSubVisible.x -
								vSResRect.nRightSpace;
						if (nMaxWidth > 0 && nMaxWidth < wi) {
							wi = nMaxWidth;
						}
					}
				}
				rSubVisible.width = wi;
				iRetX = drawResRect(g, nDisplayIndex, vri, vSResRect, ypx, rSubVisible, rectW, rectH, bEven);
				if (iRetX > iRetY) {
					iRetY = iRetX;
				}
				rSubVisible.x += wi;
			}
			}
		} else {
		ssTextShadow = vResRect.ssTextShadow;
		int xs = lastHorizontalScrollBarValue - rVisible.x;
		int ws = rVisible.width;
		int wae = vResRect.nMarginRight + vResRect.nPadRight;
		int xpp = vResRect.nMarginLeft + vResRect.nPadLeft - xs;
		int wpp = ws - wae - xs;
		int nResTextAlign = vResRect.nTextAlignment;
		int iResIndex;
		if (vri != null) {
			iResIndex = vri.getResIndex();
		} else {
			iResIndex = nDisplayIndex;
		}
		// Alignment and notes need a measuring pass before drawing. Both passes start from the
		// same line length and thumbnail count.
		if (bHasResNote || nResTextAlign != 0) {
			nTextAlign = nResTextAlign;
			nLineLength = 0;
			nThumbnailCount = alThumbnailSegments.size();
			calcElementSize(g, iResIndex, vri, vResRect, ypx, xpp, wpp, bEven);
			nLineLength = 0;
		}
		nThumbnailCount = alThumbnailSegments.size();
		iRetY = drawResElements(g, iResIndex, vri, vResRect, ypx,
				xpp, wpp, wae, bEven);
		// Resetting the alignment keeps it from carrying over to the next rect.
		if (nResTextAlign != 0) {
			nTextAlign = 0;
		}
		}

		int iMinHeight = vResRect.nMinHeight;
		if (iMinHeight > 0) {
			// The minimum height applies to the content, which is below the top margin and
			// padding.
			if (iRetY - ypx < iMinHeight) {
				iRetY = ypx + iMinHeight;
			}
		}
		iRetY += vResRect.nMarginBottom + vResRect.nPadBottom;
		// Fill height stretches to the layout height, but only for leaves and vertical containers.
		if (vResRect.bFillHeight && iRetY - iScreenY < hr &&
				(!vResRect.isRectContainer() || vResRect.isVertical())) {
			iRetY = iScreenY + hr;
		} else if (!vResRect.isRectContainer() &&
				iRetY != iScreenY + hr) {
			if (bPopup) {
				if (nDisplayIndex >= 0) {
					imageInserted(nlDisplayIndex[nDisplayIndex], true);
					bInlineImageChanged = true;
				}
			} else {
				int iResIndex;
				if (vri != null) {
					iResIndex = vri.getResIndex();
				} else {
					iResIndex = nDisplayIndex;
				}
				if (iResIndex >= 0) {
					bInlineImageChanged = true;
					imageInserted(iResIndex, false);
				}
			}
		}
		return iRetY;
	}

	/**
	 * Each nesting level indents by two characters, capped at half of the width beyond 200. With
	 * charSpace 8, nest 3, left 0 and right 600 the cap is 200 and the indent is 48. A width of
	 * 200 or less gives 0.
	 */
	private int calcBQIndent(int nNestCount, int nLeft, int nRight) {
		if (nNestCount <= 0) {
			return 0;
		}
		int nWidth = (nRight - nLeft - 200) / 2;
		int nIndent = 0;
		if (nWidth > nIndent) {
			nIndent = Math.min(nNestCount * 2 * charSpace, nWidth);
		}
		return nIndent;
	}
}
