package org.welrazo.v2c;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.SystemColor;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.regex.Matcher;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.PopupMenuListener;

public abstract class V2CAbstractThreadPanel extends JPanel implements
	ActionListener, AdjustmentListener, KeyListener, MouseWheelListener,
	V2CPanel, PopupMenuListener, V2CImagePopupParent, V2CKeyPopupMenu
{
	static boolean bGroupThumbnail;
	static boolean bAutoAA;
	final boolean bPopup;
	V2CThreadItem vtiThreadItem;
	V2CThreadRes vtrThreadRes;
	V2CPopupPanel vppChild;
	boolean bPointerInsidePopupShape;
	ActiveShape asPopupWindow;
	boolean bAltMode;
	int nScale;
	double dScale;
	int charSpace;

	final ArrayList alShapes = new ArrayList();
	volatile int[] nlDisplayIndex;
	int nDisplayIndex;
	boolean bSelectionActive;
	ClickPosition cpSelStart;
	String sSelText;
	static Color cSelectionColor;
	static Color cSelectedTextColor;
	static Color cSelectedImageColor;
	static Color cSearchColor;
	String sFilterString;
	Matcher mFilterMatcher;
	boolean bFilterRegEx;
	boolean bFilterCaseSens;
	boolean bFilterMsgBody;

	boolean checkImageOwner() { return false; }

	/**
	 * Highlights every filter match inside the displayed res; returns at once when no pattern
	 * exists for the current mode.
	 */
	void invertFilterString(Graphics2D g) {
		String filterString = sFilterString;
		Matcher filterMatcher = mFilterMatcher;
		boolean bFilterRegEx = this.bFilterRegEx;
		if (bFilterRegEx ? filterMatcher == null : filterString == null) {
			return;
		}

		boolean bFilterCaseSens = this.bFilterCaseSens;
		boolean bFilterMsgBody = this.bFilterMsgBody;
		// The colours are static and computed once, on the first call, for all panels.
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
			int r, g_, b,
				min = Math.min((r = c.getRed()),
					Math.min((g_ = c.getGreen()), (b = c.getBlue())));
			// Channels of a dark selection colour are stretched into 127..255, so the image
			// overlay is never more than about half opaque. For (51,153,255), fac is 128/204,
			// giving (127,191,255).
			if (min < 127) {
				float fac = 128.0f / (255 - min);
				r = (int) ((r - min) * fac) + 127;
				g_ = (int) ((g_ - min) * fac) + 127;
				b = (int) ((b - min) * fac) + 127;
				min = 127;
			}
			// Composited over white, this translucent colour reproduces the selection colour:
			// alpha*(c-min)/range + (1-alpha) equals c/255. For (51,153,255), the lift above gives
			// (127,191,255), and the result is (0, 0.5, 1.0) at alpha about 0.5.
			float range = 255 - min;
			cSelectedImageColor = new Color((r - min) / range,
				(g_ - min) / range, (b - min) / range, 1.0f - (min / 255f));
			cSearchColor = new Color(V2CApp.isMacintosh() ?
				0xf0dd00 : 0x38d878);
		}

		ArrayList alHL = new ArrayList();
		// Marks that no message shape has been seen yet; res below the smallest message res
		// collected are skipped in the loop over displayed res.
		int firstFilterRes = 1000000;
		boolean bShowFromNewest = getShowFromNewest();
		boolean bGroupThumbnail = V2CAbstractThreadPanel.bGroupThumbnail;
		//--- collect text shapes; message pieces are kept in res and text order
		ArrayList alShapes = new ArrayList();
		for (int k = 0, size = this.alShapes.size(); k < size; k++) {
			ActiveShape as = (ActiveShape) this.alShapes.get(k);
			if (!as.isInnerRes()) {
				V2CTextSegment seg = as.getTextSegment();
				if (seg != null) {
					// These segment types never receive a search highlight.
					switch (seg.getType()) {
					    case 16:
					    case 536870912:
					    case 16777216:
						continue;
					    case 131072:
						if (seg.getSubType() == 13) {
							continue;
						}
						break;
					}
					if (!as.isMessage() || alShapes.size() == 0) {
						alShapes.add(as);
						continue;
					}
					int resIndex = as.getResIndex();
					if (resIndex < firstFilterRes) {
						firstFilterRes = resIndex;
					}
					int start = seg.getSegmentStartIndex();
					int ofs = as.getStartIndex();
					if (ofs > 0) {
						start += ofs;
					}
					boolean bInserted = false;
					// Scans backwards and inserts after the first non-message shape, shape from an
					// earlier res in display order, or piece starting at or before this one. This
					// keeps message pieces sorted by res, then by character offset.
					for (int l = alShapes.size()-1; l >= 0; l--) {
						ActiveShape as2 = (ActiveShape)
							alShapes.get(l);
						if (!as2.isMessage() || (bShowFromNewest ?
							as2.getResIndex() > resIndex :
							as2.getResIndex() < resIndex))
						{
							alShapes.add(l+1, as);
							bInserted = true;
							break;
						}
						int start2 = as2.getTextSegment()
							.getSegmentStartIndex();
						int ofs2 = as2.getStartIndex();
						if (ofs2 > 0) {
							start2 += ofs2;
						}
						if (start >= start2) {
							alShapes.add(l+1, as);
							bInserted = true;
							break;
						}
					}
					if (!bInserted) {
						alShapes.add(0, as);
					}
				}
			}
		}

		V2CThreadRes vtrThreadRes = this.vtrThreadRes;
		int nLen = nDisplayIndex;
		// The volatile array is read once so the whole pass uses the same display index list.
		int[] nlDisplayIndex = this.nlDisplayIndex;
		int sstart = 0;
		// sstart carries over between matches and res, so each shape scan resumes where the last
		// one stopped. This only works because alShapes and nlDisplayIndex follow the same display
		// order.
		for (int j = 0, size2 = alShapes.size(); j < nLen; j++) {
			V2CResItem vti = vtrThreadRes.getResItem(nlDisplayIndex[j]);
			if (vti == null) {
				continue;
			}
			int resIndex = vti.getResIndex();
			if (resIndex < firstFilterRes) {
				continue;
			}
			String sString;
			int msgOfs; {
				V2CResStyle rs = getResStyle(vti);
				sString = rs.getString(vti, vtiThreadItem);
				if (bFilterMsgBody) {
					msgOfs = rs.getMessageCharIndex(vti,
						vtiThreadItem);
					if (msgOfs < 0) {
						continue;
					}
					// Only the message body is searched; match offsets are shifted back by msgOfs
					// before being compared with shape offsets.
					sString = sString.substring(msgOfs,
						msgOfs+vti.length());
				} else {
					msgOfs = 0;
				}
				if (bFilterRegEx) {
					filterMatcher.reset(sString);
				} else if (!bFilterCaseSens) {
					sString =
					  V2CMiscUtil.normalizeCase(sString);
				}
			}

			//--- search shapes corresponding to matches
			int sEnd = 0, sFrom = 0, mlen;
			int firstShapeRes = resIndex;
			int refIndex = firstShapeRes;
			for (;;) {
				if (bFilterRegEx) {
					if (!filterMatcher.find()) {
						break;
					}
					sFrom = filterMatcher.start();
					sEnd = filterMatcher.end();
					mlen = sEnd - sFrom;
					// An empty regex match ends the search for this res, so no zero-width
					// highlight is made.
					if (mlen <= 0) {
						break;
					}
				} else {
					sFrom = sString.indexOf(filterString,
						sEnd);
					if (sFrom < 0) {
						break;
					}
					mlen = filterString.length();
					sEnd = sFrom + mlen;
				}
				int rFrom, rTo;
				if (bFilterMsgBody) {
					rFrom = sFrom + msgOfs;
					rTo = sEnd + msgOfs;
				} else {
					rFrom = sFrom;
					rTo = sEnd;
				}
				int nstart = 0;
				int lastRes = -1;
				int lastChar = 0;
				int nName = -1, nMessage = -1;
				V2CResRect lastRect = null;
				V2CTextSegment lastSeg = null;
				V2CTextSegment lastCharSeg = null;
				for (int l = sstart; l < size2; l++) {
					ActiveShape as = (ActiveShape)
						alShapes.get(l);
					V2CTextSegment seg =
						as.getTextSegment();
					if (seg == null) {
						continue;
					}
					V2CTextSegment topSeg =
						as.getParentElement();
					V2CResRect rect = as.getResRect();
					boolean bName = as.isName();
					boolean bMsg = as.isMessage();
					boolean bHTML = as.isHTMLString();
					V2CResItem vti2 = as.getResItem();
					int res = as.getResIndex();
					// A shape past the current res in display order ends the scan, and its
					// position is kept for the next res.
					if (bShowFromNewest ? res < refIndex :
						res > refIndex)
					{
						sstart = l;
						break;
					}
					if (bShowFromNewest ?
						res > firstShapeRes :
						res < firstShapeRes)
					{
						continue;
					}
					int mStart;
					// The first shape of a res loads the name and message offsets. Only the very
					// first res starts from the root character index; later res start at 0.
					if (lastRes != res) {
						if (getString(vti2) == null) {
							continue;
						}
						V2CResStyle rs2 = getResStyle(vti2);
						nName = rs2.getNameCharIndex(vti2,
							vtiThreadItem);
						nMessage = rs2.getMessageCharIndex(
							vti2, vtiThreadItem);
						lastRect = rect;
						if (lastRes < 0 && rect != null) {
							lastChar =
							  rect.getRoot()
							    .getCharIndex(vti2,
							      seg, vtiThreadItem);
						} else {
							lastChar = 0;
						}
						mStart = lastChar;
						lastRes = res;
					} else if (rect != null &&
						(rect != lastRect ||
						!bPopup && seg != lastCharSeg))
					{
						mStart =
						  rect.getRoot()
						    .getCharIndex(vti2,
						      seg, vtiThreadItem);
						lastRect = rect;
						lastCharSeg = seg;
					} else {
						mStart = lastChar;
					}
					CharSequence chars =
						seg.getTextToDraw(vti2,
							vtiThreadItem);
					if (chars == null) {
						chars = "";
					}
					int nOfs, nEnd;
					if (bMsg) {
						if (nMessage < 0) {
							continue;
						}
						nOfs = seg.getSegmentStartIndex()
							+ nMessage;
						nEnd = seg.getSegmentEndIndex()
							+ nMessage;
					} else if (bName) {
						if (nName < 0) {
							continue;
						}
						nOfs = seg.getSegmentStartIndex()
							+ nName;
						nEnd = seg.getSegmentEndIndex()
							+ nName;
					} else {
						nOfs = mStart;
						nEnd = nOfs + chars.length();
					}
					// false if the shape shows only a part of the segment's text
					boolean bWhole = true;
					int start = as.getStartIndex();
					if (start >= 0) {
						int end = as.getEndIndex();
						if (end < chars.length()) {
							bWhole = false;
						}
						nEnd = nOfs + end;
						nOfs += start;
						chars = chars.subSequence(
							start, end);
					}
					if (res == refIndex && rTo <= nOfs) {
						break;
					}
					// lastChar advances only past whole segments or HTML strings, since a partial
					// shape does not end the segment's text.
					if (bHTML || bWhole) {
						lastChar = nEnd;
					}
					// This segment type occupies one extra character in the res string.
					if (seg.getType() == 33554432) {
						++lastChar;
					}
					Shape shape = as.getShape();
					Rectangle2D.Float r;
					if (shape instanceof Rectangle2D.Float) {
						r = (Rectangle2D.Float)
							shape;
					} else {
						r = new
						    Rectangle2D.Float();
						r.setRect(shape.getBounds());
					}
					boolean bRightToLeft =
						seg.isRTL();
					float iOff = 0f;
					float dWid = r.width;
					int cFrom = 0;
					// nstart is 0 until the shape holding the match start is found. A match
					// starting exactly at a shape's end belongs to the next shape, unless this
					// shape is whole, non-empty and followed by a line break.
					if (nstart == 0) {
						if (nEnd < rFrom || (rFrom ==
							nEnd && (!bWhole ||
							!seg.newLineNext())
							&& nOfs < nEnd)) {
							continue;
						}
						cFrom = rFrom - nOfs;
						nstart = 1;
						// Right-to-left text is trimmed from the right edge instead of shifted
						// from the left.
						if (cFrom > 0) {
							float off =
							  getTextWidth(g,
							      seg, topSeg,
							      chars, vti2,
							      cFrom,
							      bMsg);
							if (bRightToLeft) {
								dWid = r.width
								    - off;
							} else {
								iOff =
								    off;
							}
						} else {
							iOff = 0f;
							cFrom = 0;
						}
					}
					boolean bEnd = false;
					int len = chars.length();
					int cTo = len;
					if (res == refIndex &&
						nEnd >= rTo)
					{
						bEnd = true;
						cTo = rTo - nOfs;
					}
					if (bEnd) {
						if (cTo < len) {
							float off =
							  getTextWidth(g,
							      seg, topSeg,
							      chars, vti2,
							      cTo, bMsg);
							if (bRightToLeft) {
								iOff = r.width
								    - off;
							} else {
								dWid = off;
							}
						} else if (cTo ==
							chars.length() &&
							bWhole &&
							seg.newLineNext())
						{
							dWid -= charSpace;
						}
					}
					String sNSearch = null;
					if (cFrom >= 0 && cTo > cFrom) {
						sNSearch = (cFrom <= 0 &&
						    cTo >= len) ?
						    chars.toString() :
						    chars.subSequence(
							cFrom, cTo)
							.toString();
					}
					// An end piece with no positive width adds nothing.
					if (!bEnd || dWid > iOff) {
						alHL.add(
						  new HighlightSegment(r.x
						    + iOff, r.y, dWid - iOff,
						    r.height,
						    as.getBaseLineY(),
						    seg, topSeg, vti2,
						    bMsg, sNSearch, true,
						    true));
						lastSeg = seg;
					}
					if (bEnd) {
						sstart = l;
						break;
					}
				}
				if (lastSeg != null && lastSeg
					.getType() == 16)
				{
					alHL.remove(alHL.size()-1);
				}
			}
		}

		AffineTransform resetTransform = transformScale(g);
		for (int k = 0; k < alHL.size(); k++) {
			((HighlightSegment)alHL.get(k)).draw(g);
		}
		// The previous transform is put back only when scaling is active.
		if (nScale != 0) {
			g.setTransform(resetTransform);
		}
	}

	abstract boolean checkMousePressInOtherMode(MouseEvent evt, boolean bRight);

	/**
	 * Opens a popup of the res referred to by a single-line selection, tried in turn as res
	 * numbers, as an ID, then as a name. Returns true only when the popup was opened.
	 */
	boolean selectedTextPopup(MouseEvent evt) {
		if (!bSelectionActive) {
			return false;
		}
		String sText = sSelText;
		if (sText == null || sText.length() == 0) {
			return false;
		}
		if (sText.indexOf('\n') >= 0) {
			return false;
		}
		int[] nParams = V2CResItem.getNumberInString(
			sText, vtrThreadRes.getNRes(), 1000, true);
		if (nParams == null || nParams.length == 0) {
			nParams = vtrThreadRes.getResOfID(
				cpSelStart.iRes, sText);
		}
		if (nParams == null || nParams.length == 0) {
			nParams = vtrThreadRes.getResOfName(sText);
		}
		if (!checkContainsVisibleRes(nParams)) {
			return false;
		}
		closeChildPopups(false);
		int x, y; {
			x = evt.getX();
			y = evt.getY();
			Point p = convertPointToScreenX(
				new Point(x-5, y-5), evt.getComponent());
			vppChild = new V2CThreadPopup(this,
				11,
				new V2CPopupPos(p), nParams);
		}
		asPopupWindow = new ActiveShape(x, y);
		bPointerInsidePopupShape = true;
		return true;
	}

	/**
	 * Font order: the alternate font for messages in AA mode, then the segment's fonts (the top
	 * segment's for HTML strings), then the res style's message font.
	 */
	private V2CSSFont[] getTextFont(
		Graphics2D g, V2CTextSegment seg,
		V2CTextSegment topseg, V2CResItem vti, boolean bMsg)
	{
		V2CSSFont[] font = null;
		if (bMsg && (bAltMode ||
			vtrThreadRes.isAARes(vti, bAutoAA)))
		{
			font = V2CSSFont.getAltFont(g);
		}
		if (font == null) {
			if (!seg.isHTMLString()) {
				font = seg.getFonts();
			} else if (topseg != null) {
				font = topseg.getFonts();
			}
			if (font == null) {
				font = getResStyle(vti).getMessageFont();
			}
		}
		return font;
	}

	private float getTextWidth(Graphics2D g,
		V2CTextSegment seg, V2CTextSegment topseg,
		CharSequence chars, V2CResItem vti,
		int cTo, boolean bMsg)
	{
		V2CSSFont[] font = getTextFont(g, seg, topseg, vti, bMsg);
		String sFrag = chars.subSequence(0, cTo).toString();
		float dWidth;
		// When scaled or right-to-left, the unscaled width is measured and multiplied by dScale.
		if (nScale != 0 || seg.isRTL()) {
			Rectangle2D r;
			AffineTransform af =
				transformScale(g);
			r = V2CFont.getStringBounds(font,
				0, sFrag, 0, sFrag.length(),
				g.getFontRenderContext(), false);
			if (af != null) {
				g.setTransform(af);
			}
			dWidth = (float) (r.getWidth() * dScale);
		} else {
			Rectangle2D r;
			r = V2CFont.getStringBounds(font, 0, sFrag, 0,
				sFrag.length(), g.getFontRenderContext(),
				true);
			dWidth = (float) r.getWidth();
		}
		return dWidth;
	}
}
