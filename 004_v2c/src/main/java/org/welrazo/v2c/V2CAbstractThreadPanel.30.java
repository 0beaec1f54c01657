package org.welrazo.v2c;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.SystemColor;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.regex.Matcher;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.PopupMenuListener;

///////////////////////////////////////////////////////////////////////////////
//
//	スレッド表示クラス
//
///////////////////////////////////////////////////////////////////////////////
public abstract class V2CAbstractThreadPanel extends JPanel
	implements ActionListener, AdjustmentListener, KeyListener, MouseWheelListener, V2CPanel, PopupMenuListener, V2CImagePopupParent, V2CKeyPopupMenu
{
	//-------------------------------------------------------------------------
	//	オプション状態
	//-------------------------------------------------------------------------
	// 選択した時に選択範囲をクリップボードにコピーするかどうか
	static boolean bCopyWhenSelect;

	static boolean bGroupThumbnail;

	//-------------------------------------------------------------------------
	//	描画用
	//-------------------------------------------------------------------------
	final boolean bPopup;
	final boolean bTwitter;
	int charSpace;

	//-------------------------------------------------------------------------
	//	描画範囲
	//-------------------------------------------------------------------------
	V2CThreadItem vtiThreadItem;
	V2CThreadRes vtrThreadRes;
	boolean bShowNGRes;
	boolean bDrawWritePreview;

	//-------------------------------------------------------------------------
	//	フォント設定
	//-------------------------------------------------------------------------
	V2CThreadStyle vThreadStyle;
	int nScale;

	//-------------------------------------------------------------------------
	//	クリックした部分がどのオブジェクトかを決定するためのリスト
	//-------------------------------------------------------------------------
	final ArrayList alShapes = new ArrayList();

	//-------------------------------------------------------------------------
	//	選択文字列表示用
	//-------------------------------------------------------------------------
	ArrayList alSelRects;

	//-------------------------------------------------------------------------
	//	レス表示順
	//-------------------------------------------------------------------------
	volatile int[] nlDisplayIndex; // 表示するレス番号
	/**
	 * Only the first nDisplayIndex entries of nlDisplayIndex are read by the loops here.
	 */
	int nDisplayIndex = 0; // 表示するレス数

	//-------------------------------------------------------------------------
	//	選択文字列
	//-------------------------------------------------------------------------
	boolean bSelectionActive;
	ClickPosition cpSelAnchor, cpSelStart, cpSelEnd;
	boolean bSelAnchorAtEnd;
	V2CResItem vResItemOfSelWritePreview;
	String sSelText, sTmpSelText;
	ClickPosition cpSearch;
	int ncSearch; // 検索文字列の文字数
	static Color cSelectionColor, cSelectedTextColor, cSelectedImageColor, cSearchColor;

	//-------------------------------------------------------------------------
	//	表示フィルター用
	//-------------------------------------------------------------------------
	String sFilterString;
	Matcher mFilterMatcher;
	boolean bFilterRegEx;     // 正規表現を使う
	boolean bFilterCaseSens;  // 大文字小文字を区別
	boolean bFilterMsgBody;

	//-------------------------------------------------------------------------
	//	@selection
	//-------------------------------------------------------------------------
	// 選択範囲を一文字分広げる
	void expandSelection(boolean bBackward) {
		if (!isSelectionActive()) {
			return;
		}
		ClickPosition cpAnchor = cpSelAnchor, cpStart = cpSelStart, cpEnd = cpSelEnd;
		// If the anchor is missing or no longer sits on either edge, it is reset to the start so
		// the caret is the end.
		if (cpAnchor == null
			|| (cpAnchor.compareTo(cpStart) != 0 && cpAnchor.compareTo(cpEnd) != 0)
		) {
			try {
				cpSelAnchor = cpAnchor = (ClickPosition)cpStart.clone();
			} catch (CloneNotSupportedException ce) {
				// この例外は絶対に発生することはない
			}
		}
		boolean bSwapAnchor;
		ClickPosition cpCaret;
		if (cpAnchor.compareTo(cpStart) == 0) {
			bSwapAnchor = false;
			cpCaret = cpEnd;
		} else {
			bSwapAnchor = true;
			cpCaret = cpStart;
		}
		int iRes, iChar;
		int nRes;

		V2CThreadRes vtrTmp = vtrThreadRes;
		nRes = vtrTmp.getNRes();
		iRes = cpCaret.iRes;
		iChar = cpCaret.iChar;

		if (bBackward) {
			if (iChar > 0) {
				--iChar;
			} else if (iChar == 0 && iRes < nRes) {
				boolean bPopup = this.bPopup, bShowFromNewest = getShowFromNewest();
				// Fields are copied to locals so the whole loop sees one display array even if the
				// volatile field is replaced meanwhile.
				int nDisplayIndex = this.nDisplayIndex, nlDisplayIndex[] = this.nlDisplayIndex, res, resPrev = -1;
				boolean bShowNGRes = this.bShowNGRes;
				V2CResItem resItem;
				for (int i = 0; i < nDisplayIndex; ++i) {
					resItem = vtrTmp.getResItem(res = nlDisplayIndex[i]);
					if (bShowNGRes ? resItem == null : V2CNGWordMatrix.isTransparent(resItem, bPopup)) {
						continue;
					}
					// In newest-first order the comparisons flip; resPrev ends as the last visible
					// res shown before the caret's res.
					if (bShowFromNewest ? (res <= iRes) : (res >= iRes)) {
						break;
					}
					resPrev = res;
				}
				if (resPrev >= 0) {
					iRes = resPrev;
					// Crossing into the previous res counts as one step, so the caret lands one
					// char before that res's end, clamped to 0 for empty text.
					iChar = getTotalLength(iRes) - 1;
					if (iChar < 0) {
						iChar = 0;
					}
				}
			}
		} else {
			if (iChar < getTotalLength(iRes)) {
				++iChar;
			} else if (iRes < nRes) {
				boolean bPopup = this.bPopup, bShowFromNewest = getShowFromNewest();
				int nDisplayIndex = this.nDisplayIndex, nlDisplayIndex[] = this.nlDisplayIndex, res;
				boolean bShowNGRes = this.bShowNGRes;
				V2CResItem resItem;
				for (int i = 0; i < nDisplayIndex; ++i) {
					resItem = vtrTmp.getResItem(res = nlDisplayIndex[i]);
					if (bShowNGRes ? resItem == null : V2CNGWordMatrix.isTransparent(resItem, bPopup)) {
						continue;
					}
					if (bShowFromNewest ? (res < iRes) : (res > iRes)) {
						iRes = res;
						// Likewise, moving forward into the next res lands one char in, not at 0.
						iChar = 1;
						break;
					}
				}
			}
		}
		cpCaret.iRes = iRes;
		cpCaret.iChar = iChar;

		setSelectionEnd(false);
		forceRepaint();
	}

	String getMessageHeaderString(int iRes) {
		return getMessageHeaderString(vtrThreadRes.getResItem(iRes));
	}

	String getMessageHeaderString(V2CResItem item) {
		if (item == null) {
			return null;
		}

		boolean bTwitter = this.bTwitter;
		StringBuffer sbTmp = new StringBuffer();
		if (bTwitter) {
			// In Twitter mode every item must be a V2CTweetItem, or this cast throws.
			V2CTweetItem vti = (V2CTweetItem)item;
			sbTmp.append(vti.getUserName()).append('/');
			V2CName vName = vti.getName();
			if (vName != null) {
				sbTmp.append(vName.toString());
			}
			sbTmp.append(' ').append(vti.getTimeString());
			String sSource = vti.getSource();
			if (sSource != null) {
				sbTmp.append(" via ").append(sSource);
			}
			String sPlaceName = vti.getPlaceName();
			if (sPlaceName != null) {
				sbTmp.append(" from ").append(sPlaceName);
			}
			String sContributorName = vti.getContributorName();
			if (sContributorName != null) {
				sbTmp.append(" by ").append(sContributorName);
			}
			sPlaceName = vti.getInReplyToName();
			if (sPlaceName != null) {
				sbTmp.append(' ').append(sPlaceName).append('宛');
			}
			sPlaceName = vti.getRetweetUserName();
			if (sPlaceName != null) {
				sbTmp.append(" [ RT by ").append(sPlaceName).append(" ]");
			}
		} else {
			// レス番号
			sbTmp.append(item.getResIndex() + 1);
			// Res numbers are shown 1-based, followed by a full-width colon separator.
			sbTmp.append(" \uff1a");
			// 名前
			sbTmp.append(item.getNameString());
			sbTmp.append(" \uff1a");
			// 日付
			String sTmp = item.getTimeString();
			if (sTmp != null) {
				sbTmp.append(sTmp);
			}
			// ストック
			sTmp = item.getStockString();
			// Stock, ID and Be parts are left out when null or empty; the time is appended
			// whenever it is non-null.
			if (sTmp != null && sTmp.length() > 0) {
				sbTmp.append(' ').append(sTmp);
			}
			// ID
			sTmp = item.getID();
			if (sTmp != null && sTmp.length() > 0) {
				sbTmp.append(' ');
				String sLabel = item.getIDLabel();
				if (sLabel != null) {
					sbTmp.append(sLabel);
				}
				sbTmp.append(sTmp);
			}
			// Be
			sTmp = item.getBePoint();
			if (sTmp != null && sTmp.length() > 0) {
				sbTmp.append(' ').append(sTmp);
			}
		}

		return sbTmp.toString();
	}

	//-------------------------------------------------------------------------
	// 選択範囲の両端の位置を、あるべき位置に強制的にリセットする
	//-------------------------------------------------------------------------
	private void adjustSelectionEdge() {
		int iStartRes = cpSelStart.iRes, iEndRes = cpSelEnd.iRes, nRes = vtrThreadRes.getNRes();

		if (iStartRes < nRes) {
			if (iEndRes >= nRes) {
				// Guards an empty display list, where there is no last res to index; res 0 is used
				// instead.
				cpSelEnd = new ClickPosition(nDisplayIndex > 0 ? nlDisplayIndex[nDisplayIndex - 1] : 0, - 1);
			}
		} else if (iStartRes == nRes) {
			if (bDrawWritePreview) {
				if (iEndRes < nRes) {
					cpSelEnd = new ClickPosition(nRes, 0);
				} else if (iEndRes > nRes) {
					cpSelEnd = new ClickPosition(nRes, - 1);
				}
			}
		} else if (iStartRes == 1073741823 && iEndRes < 1073741823) {
			cpSelEnd = new ClickPosition(1073741823, 0);
		}
		// After this swap start is never after end; bSelAnchorAtEnd records whether the swap
		// happened.
		bSelAnchorAtEnd = cpSelStart.compareTo(cpSelEnd) > 0;
		// 開始点が終了点より後なら入れ替える
		if (bSelAnchorAtEnd) {
			ClickPosition cpTmp = cpSelStart;
			cpSelStart = cpSelEnd;
			cpSelEnd = cpTmp;
		}

		// 各部分を修正
		iStartRes = cpSelStart.iRes;
		iEndRes = cpSelEnd.iRes;
		// 開始点: レスの末尾にあれば次に表示されるレスの先頭へ移す
		if (iStartRes != iEndRes) {
			int iChar = cpSelStart.iChar;
			String sText = getString(vtrThreadRes.getResItem(iStartRes));
			if (sText != null && iChar >= sText.length()) {
				boolean bShowFromNewest = getShowFromNewest();
				int nDisplayIndex = this.nDisplayIndex, nlDisplayIndex[] = this.nlDisplayIndex, res;
				V2CResItem resItem = null;
				for (int i = 0; i < nDisplayIndex; ++i) {
					res = nlDisplayIndex[i];
					if (!(bShowFromNewest ? res < iStartRes : res > iStartRes)) {
						continue;
					}
					if (bShowFromNewest ? res < iEndRes : res > iEndRes) {
						break;
					}
					if ((resItem = vtrThreadRes.getResItem(res)) != null) {
						iStartRes = res;
						break;
					}
				}
				// The start moves only if a loaded res lies between the old start and the end;
				// otherwise it stays at the old res's end.
				if (resItem != null) {
					cpSelStart = new ClickPosition(iStartRes, 0);
				}
			}
		}
		// 終了点: レスの先頭にあれば前に表示されるレスの末尾へ移す
		if (iStartRes != iEndRes && cpSelEnd.iChar <= 0) {
			boolean bShowFromNewest = getShowFromNewest();
			int nDisplayIndex = this.nDisplayIndex, nlDisplayIndex[] = this.nlDisplayIndex, res;
			V2CResItem resItem = null;
			for (int i = nDisplayIndex - 1; i >= 0; --i) {
				res = nlDisplayIndex[i];
				if (!(bShowFromNewest ? res > iEndRes : res < iEndRes)) {
					continue;
				}
				if (bShowFromNewest ? res > iStartRes : res < iStartRes) {
					break;
				}
				if ((resItem = vtrThreadRes.getResItem(res)) != null) {
					iEndRes = res;
					break;
				}
			}
			if (resItem != null) {
				cpSelEnd = new ClickPosition(iEndRes, - 1);
			}
		}

		// A selection wholly in the footer needs no clamping to the last selectable res.
		if (iStartRes == 1073741823 && iEndRes == 1073741823) {
			return;
		}

		// 選択可能な最後のレス番号
		int lastIndex = bDrawWritePreview ? nRes : (nRes - 1);
		// 表示範囲の最後のレス番号を求める
		if (nDisplayIndex > 0) {
			// nRes is reused as the last res on screen, which is the first array entry when
			// showing newest first.
			nRes = nlDisplayIndex[getShowFromNewest() ? 0 : (nDisplayIndex - 1)];
		} else {
			nRes = 0;
		}

		if (iStartRes > lastIndex) {
			cpSelStart = new ClickPosition(nRes, - 1);
			cpSelEnd = new ClickPosition(nRes, - 1);
		} else if (iEndRes > lastIndex) {
			cpSelEnd = new ClickPosition(nRes, - 1);
		}
	}

	//-------------------------------------------------------------------------
	// 選択終了
	//-------------------------------------------------------------------------
	boolean setSelectionEnd(final boolean bTemp) {
		// With no start yet, the selection collapses to the end point and produces no text.
		if (cpSelStart == null) {
			try {
				cpSelStart = (ClickPosition)cpSelEnd.clone();
			} catch (CloneNotSupportedException ce) {
				// この例外は絶対に発生することはない
			}
			return false;
		}

		adjustSelectionEdge();

		// 文字列を作成して保存
		String sText;

		// If building the text throws, the state is printed and the previously published selection
		// text is left as it was.
		try {
			sText = getString(cpSelStart, cpSelEnd);
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println(vtiThreadItem.getTitle());
			System.out.println(new StringBuffer().append(cpSelStart.iRes).append(",").append(cpSelStart.iChar).append(": ").append(cpSelEnd.iRes).append(",").append(cpSelEnd.iChar).toString());
			return false;
		}

		if (sText != null && sText.length() != 0) {
			// A temporary selection only updates sTmpSelText; the published text, clipboard and
			// active flag are untouched.
			if (bTemp) {
				sTmpSelText = sText;
				return true;
			} else {
				sTmpSelText = null;
			}
			sSelText = sText;
			V2CMain.setSelectedString(sText);
			int nRes = vtrThreadRes.getNRes();
			// The preview item is kept only when the selection starts in the write preview, whose
			// res index equals getNRes.
			vResItemOfSelWritePreview = bDrawWritePreview && cpSelStart.iRes == nRes ? getResItemForWritePreview(nRes) : null;

			bSelectionActive = true;
			setSelTextIM(true);
			if (bCopyWhenSelect) {
				copySelText(false);
			}
			return true;
		}
		return false;
	}

	//-------------------------------------------------------------------------
	// 検索文字列を反転表示
	//-------------------------------------------------------------------------
	void invertFindText(Graphics2D g) {
		// A find highlight covers ncSearch chars from cpSearch; zero means no highlight.
		if (cpSearch != null && ncSearch != 0) {
			int iRes = cpSearch.iRes, iChar = cpSearch.iChar;
			invertSelectedText0(g, iRes, iChar, iRes, iChar + ncSearch, false, true);
			return;
		}
	}

	//-------------------------------------------------------------------------
	// 文字列を反転表示
	//-------------------------------------------------------------------------
	void invertSelectedText(final Graphics2D g) {
		invertSelectedText(g, cpSelStart, cpSelEnd, false);
	}

	void invertSelectedText(final Graphics2D g, ClickPosition cpStart, ClickPosition cpEnd, boolean bRepaint) {
		if (cpStart != null && cpEnd != null) {
			invertSelectedText0(g, cpStart.iRes, cpStart.iChar, cpEnd.iRes, cpEnd.iChar, bRepaint, false);
		}
	}

	void invertSelectedText0(final Graphics2D g, final int iStartRes, int iStartChar, final int iEndRes, final int iEndChar, final boolean bRepaint, final boolean bFind) {
		// 選択範囲の色を最初に調べる
		if (cSelectionColor == null) {
			Color c;
			if (V2CApp.isMacintosh()) {
				c = SystemColor.textHighlight;
				cSelectedTextColor = SystemColor.textHighlightText;
			} else {
				JTextField jtf = V2CAddressBar.getInstance().jtfAddress;
				c = jtf.getSelectionColor();
				cSelectedTextColor = jtf.getSelectedTextColor();
			}
			cSelectionColor = c;
			// Selected images get a tint built from the selection color: channels are stretched so
			// the smallest becomes 127, then the part above that minimum becomes the color.
			// Example: (51,153,255) has min 51, scale 128/204; it becomes about (127,191,255), so
			// the tint is about (0, 0.5, 1.0) with alpha 1-127/255, about 0.5.
			int r = c.getRed(), g1 = c.getGreen(), b = c.getBlue();
			int min = Math.min(r, Math.min(g1, b));
			float x0;
			if (min < 127) {
				x0 = 128f / (255 - min);
				r = 127 + (int)((r - min) * x0);
				g1 = 127 + (int)((g1 - min) * x0);
				b = 127 + (int)((b - min) * x0);
				min = 127;
			}
			x0 = 255 - min;
			cSelectedImageColor = new Color((r - min) / x0, (g1 - min) / x0, (b - min) / x0, 1 - min / 255f);
			cSearchColor = new Color(V2CApp.isMacintosh() ? 0x00f0dd00 : 0x0038d878);
		}

		// alSelRects is replaced on every call and holds the segments drawn by this call.
		ArrayList alTmp = alSelRects = new ArrayList();
		if (bRepaint) {
			// Painting first erases the highlight of the previous call before the new one is drawn
			// over it.
			paintImmediately(getRealDrawingRect());
		}

		boolean bShowFromNewest = getShowFromNewest();
		boolean bGroupThumbnail = V2CAbstractThreadPanel.bGroupThumbnail;

		// 本文の部分は文字位置の順に並べ直す
		ArrayList alListTemp = new ArrayList();
		for (int i = 0; i < alShapes.size(); ++i) {
			ActiveShape as = (ActiveShape)alShapes.get(i);
			if (as.isInnerRes()) {
				continue;
			}

			V2CTextSegment vts = as.getTextSegment();
			if (vts == null) {
				continue;
			}

			int nType = vts.getType();
			if ((bGroupThumbnail && nType == 16) || nType == 536870912 || nType == 16777216
				|| (nType == 131072 && vts.getSubType() == 13)
			) {
				// 無視
				continue;
			}

			// Message shapes are insertion-sorted: scanning from the back, the new shape goes
			// right after the first stored shape that is not a message, belongs to an earlier res
			// in display order, or starts at or before its offset. Equal offsets keep arrival
			// order, and if nothing qualifies it goes to the front. Other shapes keep their order.
			if (as.isMessage() && alListTemp.size() != 0) {
				int nInputRes = as.getResIndex();
				int nInputOffset = vts.getSegmentStartIndex();
				int nInputStart = as.getStartIndex();
				if (nInputStart > 0) {
					nInputOffset += nInputStart;
				}
				for (int i2 = alListTemp.size() - 1; i2 >= 0; --i2) {
					ActiveShape as1 = (ActiveShape)alListTemp.get(i2);
					if (!as1.isMessage()
					|| (bShowFromNewest ? as1.getResIndex() > nInputRes : as1.getResIndex() < nInputRes)
					) {
						alListTemp.add(i2 + 1, as);
						as = null;
						break;
					}
					int nStored = as1.getTextSegment().getSegmentStartIndex();
					int nStored_Start = as1.getStartIndex();
					if (nStored_Start > 0) {
						nStored += nStored_Start;
					}
					if (nInputOffset >= nStored) {
						alListTemp.add(i2 + 1, as);
						as = null;
						break;
					}
				}
				if (as != null) {
					alListTemp.add(0, as);
				}
			} else {
				alListTemp.add(as);
			}
		}

		boolean bStarted = false;
		int nLastRes = -1, nTotalLen = 0;
		int nNameStartChar = -1, nMessageStartChar = -1;
		V2CResRect vrrTmp = null;
		V2CTextSegment vtsLast = null, vtsPrevLine = null;
		for (int i = 0; i < alListTemp.size(); ++i) {
			ActiveShape as = (ActiveShape)alListTemp.get(i);
			V2CTextSegment vts = as.getTextSegment();
			if (vts == null) {
				continue;
			}
			V2CTextSegment vtsParent = as.getParentElement();
			V2CResRect vrr = as.getResRect();
			boolean bName = as.isName();
			boolean bMessage = as.isMessage();
			boolean bHTML = as.isHTMLString();
			int nRes = as.getResIndex();
			boolean bFooter = nRes < 0 && isFooterShape(as);
			V2CResItem vri;
			if (bFooter) {
				// フッタの部分
				vri = null;
				// The footer takes the same res index that adjustSelectionEdge uses for it, so it
				// sorts after every real res in the range checks below.
				nRes = 1073741823;
			} else {
				vri = as.getResItem();
			}

			if (bShowFromNewest ? nRes < iEndRes : nRes > iEndRes) {
				// レスが範囲外になったら終了
				break;
			}
			if (!(bShowFromNewest ? nRes <= iStartRes : nRes >= iStartRes)) {
				continue;
			}
			int nCharIndex;
			// On the first shape of each res the name and message offsets are looked up again; a
			// res with no string is skipped.
			if (nLastRes != nRes) {
				if (getString(nRes) == null) {
					continue;
				}
				if (nRes > iStartRes) {
					iStartChar = 0;
				}
				// ユーザネーム等の文字位置を取得
				if (bFooter) {
					vThreadStyle.getFooterStyle(bPopup);
					nMessageStartChar = nNameStartChar = -1;
				} else {
					V2CResStyle vrs = getResStyle(vri);
					nNameStartChar = vrs.getNameCharIndex(vri, vtiThreadItem);
					nMessageStartChar = vrs.getMessageCharIndex(vri, vtiThreadItem);
				}
				vrrTmp = vrr;
				// Only the first res in the range gets its offset from the root; later res count
				// from 0.
				nTotalLen = (nLastRes < 0 && vrr != null) ? vrr.getRoot().getCharIndex(vri, vts, vtiThreadItem) : 0;
				nCharIndex = nTotalLen;
				nLastRes = nRes;
			} else if (vrr != null && (vrr != vrrTmp || (! bPopup && vts != vtsPrevLine))) {
				nCharIndex = vrr.getRoot().getCharIndex(vri, vts, vtiThreadItem);
				vrrTmp = vrr;
				vtsPrevLine = vts;
			} else {
				nCharIndex = nTotalLen;
			}
			CharSequence csText = vts.getTextToDraw(vri, vtiThreadItem);
			if (csText == null) {
				csText = "";
			}
			int nSegStart, nSegEnd;
			if (bMessage) {
				if (nMessageStartChar < 0) {
					continue;
				}
				nSegStart = vts.getSegmentStartIndex() + nMessageStartChar;
				nSegEnd = vts.getSegmentEndIndex() + nMessageStartChar;
			} else if (bName) {
				if (nNameStartChar < 0) {
					continue;
				}
				nSegStart = vts.getSegmentStartIndex() + nNameStartChar;
				nSegEnd = vts.getSegmentEndIndex() + nNameStartChar;
			} else {
				nSegStart = nCharIndex;
				nSegEnd = nSegStart + csText.length();
			}
			// テキストセグメントのカットが必要かどうかを調べる
			boolean bEndLine = true;
			int nt0 = as.getStartIndex();
			// A start index of 0 or more means the shape shows only chars [start, end) of the
			// segment; bEndLine is false when it stops short of the text's end.
			if (nt0 >= 0) {
				int nt1 = as.getEndIndex();
				if (nt1 < csText.length()) {
					bEndLine = false;
				}
				nSegEnd = nSegStart + nt1;
				nSegStart += nt0;
				csText = csText.subSequence(nt0, nt1);
			}
			// Stops once the shapes reach the end offset of the last res.
			if (nRes == iEndRes && iEndChar <= nSegStart) {
				break;
			}
			// The running offset advances by whole segments only, so a cut piece does not count
			// twice.
			if (bHTML || bEndLine) {
				nTotalLen = nSegEnd;
			}
			if (vts.getType() == 33554432) {
				++nTotalLen;
			}
			Shape shape = as.getShape();
			Rectangle2D.Float r2dShape;
			if (shape instanceof Rectangle2D.Float) {
				r2dShape = (Rectangle2D.Float)shape;
			} else {
				r2dShape = new Rectangle2D.Float();
				r2dShape.setRect(shape.getBounds());
			}
			boolean bRTL = vts.isRTL();
			float x0 = 0f;
			float x1 = r2dShape.width;
			int nStartChar = 0;
			// 選択範囲の開始位置
			if (!bStarted) {
				// A start offset equal to this segment's end begins here only when the segment
				// ends its line with a newline after it (so that break gets highlighted) or when
				// the segment is empty; otherwise the highlight starts in the next segment.
				if (nSegEnd < iStartChar || iStartChar == nSegEnd && (!bEndLine || !vts.newLineNext()) && nSegStart < nSegEnd) {
					continue;
				}
				nStartChar = iStartChar - nSegStart;
				bStarted = true;
				if (nStartChar > 0) {
					float width = getTextWidth(g, vts, vtsParent, csText, vri, nStartChar, bMessage);
					if (bRTL) {
						x1 = r2dShape.width - width;
					} else {
						x0 = width;
					}
				} else {
					x0 = 0f;
					nStartChar = 0;
				}
			}
			// 選択範囲の終了位置
			boolean bLast = false;
			int nLen = csText.length();
			int nEndChar = nLen;
			// bLast marks the segment holding the end offset; its highlight is cut at that char.
			if (nRes == iEndRes && nSegEnd >= iEndChar) {
				bLast = true;
				nEndChar = iEndChar - nSegStart;
			}
			if (bLast) {
				if (nEndChar < nLen) {
					float width = getTextWidth(g, vts, vtsParent, csText, vri, nEndChar, bMessage);
					if (bRTL) {
						x0 = r2dShape.width - width;
					} else {
						x1 = width;
					}
				} else if (nEndChar == csText.length() && bEndLine && vts.newLineNext()) {
					x1 -= (float)charSpace;
				}
			}
			String sText;
			// sText stays null when the segment contributes no characters.
			if (nStartChar >= 0 && nEndChar > nStartChar) {
				if (nStartChar <= 0 && nEndChar >= nLen) {
					sText = csText.toString();
				} else {
					sText = csText.subSequence(nStartChar, nEndChar).toString();
				}
			} else {
				sText = null;
			}
			// The last segment is skipped when its width is zero or negative.
			if (!bLast || x1 > x0) {
				alTmp.add(new HighlightSegment(
						r2dShape.x + x0, r2dShape.y, x1 - x0, r2dShape.height, as.getBaseLineY(),
						vts, vtsParent, vri, bMessage, sText, bFind, false
				));
				vtsLast = vts;
			}
			if (bLast) {
				break;
			}
		}

		// 最後がサムネイルなら除く
		if (vtsLast != null && vtsLast.getType() == 16) {
			alTmp.remove(alTmp.size() - 1);
		}

		AffineTransform atOrig = transformScale(g);
		for (int i = 0; i < alTmp.size(); ++i) {
			((HighlightSegment)alTmp.get(i)).draw(g);
		}
		if (nScale != 0) {
			g.setTransform(atOrig);
		}
	}

	//-------------------------------------------------------------------------
	// スレッドフィルタ入力欄
	//-------------------------------------------------------------------------
	void moveFilterCondTo(V2CAbstractThreadPanel vtp) {
		vtp.sFilterString = sFilterString;
		vtp.mFilterMatcher = mFilterMatcher;
		vtp.bFilterRegEx = bFilterRegEx;
		vtp.bFilterCaseSens = bFilterCaseSens;
		vtp.bFilterMsgBody = bFilterMsgBody;
		// The source keeps its flags but gives up its string and Matcher, so only the target panel
		// holds that stateful Matcher.
		sFilterString = null;
		mFilterMatcher = null;
	}
}
