package org.welrazo.v2c;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import javax.swing.JPanel;
import javax.swing.event.PopupMenuListener;

/**
 * Abstract base for the panels that draw thread responses. Per-segment override and HTML request
 * fields are shared mutable state for the segment being drawn, so they are only meaningful during
 * one draw pass.
 */
public abstract class V2CAbstractThreadPanel extends JPanel implements ActionListener, AdjustmentListener, KeyListener, MouseWheelListener, V2CPanel, PopupMenuListener, V2CImagePopupParent, V2CKeyPopupMenu {

	static int nSNSAvatarSize;

	static boolean bNoMailIsAge = false;

	static boolean bHighlightReferredRes;
	static boolean bHighlightRepeatedID;
	static boolean bGroupThumbnail;

	final boolean bTwitter;

	V2CThreadRes vtrThreadRes;

	int nCalcTime;

	V2CThreadStyle vThreadStyle;
	boolean bDrawingInnerRes;
	Color cFGOverride;
	boolean bBOverride;
	boolean bULOverride;
	Color cULColor;
	boolean bBULOverride;
	boolean bSOverride;
	boolean bBSOverride;
	boolean bHTMLBoldRequest;
	boolean bHTMLItalicRequest;
	boolean bHTMLUnderlineRequest;
	boolean bHTMLStrikeRequest;
	Color cHTMLFontColorRequest;
	ArrayList alHTMLFontColorRequest;
	Color cHTMLBGColorRequest;
	boolean bHTMLIndentRequest;
	int nExtraHangOver;

	final ArrayList alShapes = new ArrayList();

	/**
	 * Clears the per-segment font overrides. cULColor is left as is, since it is only read
	 * together with an underline flag.
	 */
	void resetFontOverride() {
		cFGOverride = null;
		bBOverride = false;
		bULOverride = false;
		bBULOverride = false;
		bSOverride = false;
		bBSOverride = false;
	}

	/**
	 * The font colour list is cleared in place, not replaced, and may still be null if never
	 * created. nExtraHangOver restarts at 0 so each run collects its own overhang.
	 */
	void resetHTMLRequests() {
		bHTMLBoldRequest = false;
		bHTMLItalicRequest = false;
		bHTMLUnderlineRequest = false;
		bHTMLStrikeRequest = false;
		cHTMLFontColorRequest = null;
		if (alHTMLFontColorRequest != null) {
			alHTMLFontColorRequest.clear();
		}
		cHTMLBGColorRequest = null;
		bHTMLIndentRequest = false;
		nExtraHangOver = 0;
	}

	String[] slNoName;

	boolean bBBS_JP_CHECK;

	/**
	 * A non-zero getNanasi() value decides on its own: positive means no-name, negative means
	 * named. Only when it is 0 are the name and the slNoName list consulted.
	 */
	boolean isNoName(V2CResItem vtrResItem) {
		byte nNanasi = vtrResItem.getNanasi();
		if (nNanasi != 0) {
			return nNanasi > 0;
		}
		V2CName vName = vtrResItem.getName();
		if (vName == null) {
			return false;
		}
		if (vName.isNewsNoName()) {
			return true;
		}
		String s = vName.toStringWONegima();
		String[] slns = slNoName;
		if (s == null || slns == null) {
			return false;
		}
		int nLen = slns.length;
		if (bBBS_JP_CHECK) {
			// names ending in ')' are matched by prefix against the last entries
			int l = s.length();
			if (l > 0 && s.charAt(l - 1) == ')') {
				if (s.startsWith(slns[nLen - 1])) {
					return true;
				}
				// Each entry already tried by prefix is taken off nLen, so the last one or two
				// entries never take part in the exact match below.
				if (--nLen > 0) {
					if (s.startsWith(slns[nLen - 1])) {
						return true;
					}
					--nLen;
				}
			}
		}
		for (int i = 0; i < nLen; i++) {
			if (s.equals(slns[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Colour overrides are skipped when the segment has an important colour, but underline and
	 * bold overrides still apply. Returns the segment's own fonts, and the override fields tell
	 * the caller how to modify them.
	 */
	V2CSSFont[] getHeaderFont(V2CHeaderTextSegment hts, V2CResItem vtrResItem, boolean bNewRes) {
		resetFontOverride();
		boolean bIMPORTANT = hts.isImportantColor();
		if (hts.getUnderline()) {
			bHTMLUnderlineRequest = true;
			cULColor = hts.getDecColor();
		} else {
			bHTMLUnderlineRequest = false;
		}
		switch (hts.getType()) {
			case 32:
				if (!bIMPORTANT) {
					cFGOverride = V2CThreadStyle.getDefaultColor(1);
				}
				if (bHighlightReferredRes) {
					if (vtrResItem.getRefCount() > 0) {
						bULOverride = true;
					}
				}
				if (bNewRes == true) {
					if (!vThreadStyle.isNewResStyleDefined()) {
						bBOverride = true;
					}
				}
				break;
			case 1048576:
				if (!bIMPORTANT) {
					cFGOverride = V2CThreadStyle.getDefaultColor(2);
				}
				bULOverride = true;
				break;
			case 128:
				if (!bIMPORTANT) {
					cFGOverride = V2CThreadStyle.getDefaultColor(3);
				}
				break;
			case 256:
				if (bTwitter) {
					break;
				}
				boolean bNoName = this.isNoName(vtrResItem);
				if (!bIMPORTANT) {
					cFGOverride = V2CThreadStyle.getDefaultColor(bNoName ? 4 : 3);
				}
				if (!bNoName && vtrThreadRes.checkResOfName(vtrResItem)) {
					bULOverride = true;
				}
				break;
			case 512:
				switch (vtrResItem.getAgeSage()) {
					// With bNoMailIsAge set, a response without mail is coloured like age (case 1)
					// but not made bold.
					case 0:
						if (!bIMPORTANT) {
							if (bNoMailIsAge) {
								cFGOverride = V2CThreadStyle.getDefaultColor(6);
							}
						}
						break;
					case 1:
						if (!bIMPORTANT) {
							cFGOverride = V2CThreadStyle.getDefaultColor(6);
						}
						if (bNoMailIsAge) {
							bBOverride = true;
						}
						break;
					case 2:
						if (!bIMPORTANT) {
							cFGOverride = V2CThreadStyle.getDefaultColor(7);
						}
						break;
					default:
						if (!bIMPORTANT) {
							cFGOverride = V2CThreadStyle.getDefaultColor(5);
						}
						bBOverride = true;
						break;
				}
				break;
			case 1024:
				if (!bIMPORTANT) {
					if (!vtrResItem.isSpecialTimeID()) {
						cFGOverride = V2CThreadStyle.getDefaultColor(8);
					}
				}
				break;
			case 2048:
				if (!bIMPORTANT) {
					cFGOverride = V2CThreadStyle.getDefaultColor(10);
				}
				bULOverride = true;
				break;
			case 8192:
				if (!bIMPORTANT) {
					cFGOverride = V2CThreadStyle.getDefaultColor(9);
				}
				if (bHighlightRepeatedID) {
					if (vtrResItem.getIDRepNum() > 1) {
						bULOverride = true;
					}
				}
				break;
			case 65536:
				// If the Be popup is already cached, a bold underline is used instead of a plain
				// underline.
				if (vtrResItem.getBeNumber() != null) {
					if (V2CBePopup.hasCache(vtrResItem.getBeID())) {
						bBULOverride = true;
					} else {
						bULOverride = true;
					}
					if (!bIMPORTANT) {
						cFGOverride = V2CThreadStyle.getDefaultColor(10);
					}
				}
				break;
			case 262144:
				if (bHighlightRepeatedID) {
					if (vtrResItem.getAuxRepNum() > 1) {
						bULOverride = true;
					}
				}
				break;
			case 131072:
				int nSC = hts.getSubType();

				switch (nSC) {
					case 9:
					case 10:
						if (!bIMPORTANT) {
							cFGOverride = V2CThreadStyle.getDefaultColor(10);
						}
						break;
				}
			// Case 131072 falls through to here, which adds nothing.
			default:
				break;
		}

		return hts.getFonts();
	}

	/**
	 * Returns the x position after the thumbnail plus a gap of 10 when thumbnails are grouped,
	 * otherwise 3. Only layouts that overlap the visible range 0 to getDrawingHeight are recorded
	 * as clickable shapes.
	 */
	int drawThumbnail(Graphics2D g2d, V2CSSFont[] aVF, V2CResItem vtrResItem, V2CThumbnailImageTextSegment ttits, V2CTextSegment vtsBefs, V2CResRect xset, int nXPos, int nYPos) {
		V2CSSFont vhf = aVF[0];
		Rectangle rThumbnailLayout = drawThumbnail(g2d, nXPos, nYPos, ttits.getLink(), vhf.nAscent - 1);
		if (rThumbnailLayout != null) {
			// The image is lifted by at most ascent - 1. The rest hangs below the line, plus 2 for
			// the one-pixel frame on each side. For example, ascent 12 and height 20 give a
			// hangover of 10.
			nExtraHangOver = Math.max(ttits.getHeight() - vhf.nAscent + 2, nExtraHangOver);
			int nYPos0 = rThumbnailLayout.y;
			int nYPos1 = rThumbnailLayout.y + rThumbnailLayout.height;
			if (nYPos1 >= 0 && nYPos0 < getDrawingHeight(false)) {
				alShapes.add(new ActiveShape(16, rThumbnailLayout, ttits, vtsBefs, xset, vtrResItem, nYPos, bDrawingInnerRes));
			}
		}
		return nXPos + ttits.getWidth() + (bGroupThumbnail ? 10 : 3);
	}

	static Rectangle drawThumbnail(Graphics2D g2d, int nXPos, int nYPos, V2CLink vLink, int nAscent) {
		return drawThumbnail(g2d, nXPos, nYPos, null, vLink, nAscent);
	}

	/**
	 * With a null g2d it only computes the layout. Returns null when there is no image or its size
	 * is not positive.
	 */
	static Rectangle drawThumbnail(Graphics2D g2d, int nXPos, int nYPos, V2CImageSet vIS, V2CLink vLink, int nAscent) {
		Rectangle rThumbBounds;
		if (vIS == null) {
			if (vLink != null) {
				vIS = vLink.getThumbnail();
			}
			if (vIS == null) {
				return null;
			}
		}
		int nWidth = vIS.getWidth();
		int nHeight = vIS.getHeight();
		if (nWidth <= 0 || nHeight <= 0) {
			return null;
		}
		if (nAscent > 0) {
			nYPos -= (Math.min(vIS.getHeight(), nAscent));
		}
		// The frame is one pixel larger than the image and starts one pixel above it. The image
		// itself is drawn at (+1, +1) inside it.
		rThumbBounds = new Rectangle(nXPos, nYPos - 1, nWidth + 1, nHeight + 1);
		if (g2d != null) {
			drawThumbnailImage(g2d, rThumbBounds, vIS);
			g2d.setColor(V2CThreadStyle.getDefaultColor(vLink != null && vLink.isNewImage() ? 11 : 10));
			g2d.draw(rThumbBounds);
			BufferedImage biIcon = getThumbnailStatusIcon(vIS.getImageCount() > 1, vLink != null && vLink.isProtected());
			if (biIcon != null) {
				// The status icon sits just right of the frame, with its bottom aligned to the
				// frame's bottom.
				g2d.drawImage(biIcon, nXPos + nWidth + 1, nYPos + nHeight - biIcon.getHeight() + 1, null);
			}
		}
		return rThumbBounds;
	}

	static void drawThumbnailImage(Graphics2D g2d, Rectangle rThumb, V2CThumbnailImageTextSegment vTITS) {
		drawThumbnailImage(g2d, rThumb, vTITS.getImage());
	}

	static void drawThumbnailImage(Graphics2D g2d, Rectangle rThumb, V2CImageSet vIS) {
		if (vIS != null) {
			vIS.draw(g2d, rThumb.x + 1, rThumb.y + 1);
		}
	}

	int drawInlineMsgImg(Graphics2D g2d, V2CSSFont[] aVF, V2CResItem vtrResItem, V2CInlineMsgImgTextSegment vIMITS, V2CTextSegment vtsBefs, V2CResRect xset, int nXPos, int nYPos) {
		V2CSSFont vhf = aVF[0];
		Rectangle rThumbnailLayout = drawInlineMsgImg(g2d, nXPos, nYPos, vIMITS.getImageSet(), vhf.nAscent);
		if (rThumbnailLayout != null) {
			// Unlike thumbnails, there is no frame here, so there is no +2 and the full ascent is
			// used.
			nExtraHangOver = Math.max(vIMITS.getHeight() - vhf.nAscent, nExtraHangOver);
			int nYPos0 = rThumbnailLayout.y;
			int nYPos1 = rThumbnailLayout.y + rThumbnailLayout.height;
			if (nYPos1 >= 0 && nYPos0 < getDrawingHeight(false)) {
				alShapes.add(new ActiveShape(4194304, rThumbnailLayout, vIMITS, vtsBefs, xset, vtrResItem, nYPos, bDrawingInnerRes));
			}
		}
		return nXPos + vIMITS.getWidth();
	}

	static Rectangle drawInlineMsgImg(Graphics2D g2d, int nXPos, int nYPos, V2CImageSet vIS, int nAscent) {
		Rectangle rThumbBounds;
		if (vIS == null) {
			return null;
		}
		int nWidth = vIS.getWidth();
		int nHeight = vIS.getHeight();
		if (nWidth <= 0 || nHeight <= 0) {
			return null;
		}
		if (nAscent > 0) {
			nYPos -= (Math.min(vIS.getHeight(), nAscent));
		}
		rThumbBounds = new Rectangle(nXPos, nYPos, nWidth, nHeight);
		if (g2d != null) {
			drawInlineMsgImg(g2d, rThumbBounds, vIS);
		}
		return rThumbBounds;
	}

	static void drawInlineMsgImg(Graphics2D g2d, Rectangle rThumb, V2CImageSet vIS) {
		if (vIS != null) {
			vIS.draw(g2d, rThumb.x, rThumb.y);
		}
	}

	/**
	 * The avatar is right-aligned in an nSNSAvatarSize square and only ever scaled down. For
	 * example, with size 48 a 96x64 image scales by 0.5 to 48x32, and a 32x32 image is drawn at
	 * x+16.
	 */
	void drawTwitterIcon(Graphics2D g2d, int x, int y, V2CTweetItem vTI) {
		int nTime = nCalcTime;
		V2CImageSet vIS = vTI.getImage(nTime);
		if (vIS != null) {
			// Mosaic is cleared on both the image and its link so the avatar is never shown
			// masked.
			if (vIS.isMosaic()) {
				vIS.setMosaic(false);
				V2CLink vLink = vTI.getLink(nTime);
				if (vLink != null) {
					vLink.setMosaic(false);
				}
			}
			int nSize = nSNSAvatarSize, nWOrg = vIS.getWidth(), nHOrg = vIS.getHeight();
			if (nWOrg > nSize || nHOrg > nSize) {
				if (nWOrg > 0 && nHOrg > 0) {
					double dScale = (double) nSize / Math.max(nWOrg, nHOrg);
					vIS.draw(g2d, x + nSize - (int) (nWOrg * dScale), y, dScale);
				}
			} else {
				vIS.draw(g2d, x + nSize - nWOrg, y);
			}
		}
	}

}
