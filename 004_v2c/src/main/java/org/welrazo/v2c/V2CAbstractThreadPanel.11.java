package org.welrazo.v2c;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashSet;
import javax.swing.JPanel;
import javax.swing.event.PopupMenuListener;

/**
 * Base panel that lays out and paints thread res: header segments, name, message, note, anchored
 * inner res and thumbnails. Most draw state is kept in fields, so one panel draws one res at a
 * time.
 */
public abstract class V2CAbstractThreadPanel extends JPanel implements
ActionListener, AdjustmentListener, KeyListener, MouseWheelListener, V2CPanel,
PopupMenuListener, V2CImagePopupParent, V2CKeyPopupMenu
{
	/////////////////////////////////////////////////////////////////////////
	//// Global, constants, static variables

	static int nSNSAvatarSize;
	int charSpace;
	int lineHeight;

	/**
	 * One point shared by every panel. drawStringLineWrap gets the start position in it and leaves
	 * the end position there, so read it back right after each call.
	 */
	static final Point pTempPoint = new Point ();

	/////////////////////////////////////////////////////////////////////////
	//// Global: appearance params

	static boolean bHideBeIcon;
	static boolean bGroupThumbnail;
	static boolean bGroupThumbnailBeforeMessage;
	static boolean bDrawLinkState;
	static boolean bAlwaysShowResCheckBox;
	static boolean bExpandResAnchorBeforeMessage;
	static boolean bNoThumbnailInInnerRes;
	static int nMaxInnerResMsgLines;
	static int nMinInnerResIndex;
	/**
	 * Holds the indexes of the inner res already expanded under the current anchor. Its length is
	 * the most inner res one anchor can show.
	 */
	static int[] ilInnerResDrawn;
	static boolean bAutoAA;
	static int nThumbnailIconWidth, nThumbnailIconHeight;

	// off-screen buffer for the link state labels
	private static final boolean bUseLinkStateBuffer;
	/**
	 * Shared by all panels. It is created on first use and replaced only when a label no longer
	 * fits.
	 */
	private static BufferedImage vLinkStateBuffer;
	private static Graphics2D vLinkStateBufferGraphics;

	final boolean bPopup, bTwitter;
	V2CThreadRes vtrThreadRes;
	char cTLType;
	long lTLOwnerID;
	boolean bOneLineMode;
	boolean bShowNGRes;
	V2CResNote vResNote;
	int nDrawTime;
	V2CThreadStyle vThreadStyle;
	boolean bExpandResAnchor;
	boolean bDrawingInnerRes;
	int[] ilResRefBuffer;

	/////////////////////////////////////////////////////////////////////////
	//// draw()...

	// lines drawn in the current inner res
	int nInnerResMsgLines;
	// set when an inner res was cut off
	boolean bMoreLinesInInnerRes;

	boolean bAltMode;

	// current font color override
	Color cFGOverride;
	// current underline override
	boolean bULOverride;
	Color cULColor;
	boolean bHTMLBoldRequest, bHTMLItalicRequest,
		bHTMLUnderlineRequest, bHTMLStrikeRequest;
	Color cHTMLFontColorRequest;
	ArrayList alHTMLFontColorRequest;

	Color cHTMLBGColorRequest;
	ArrayList alHTMLBGColorRequest;

	boolean bHTMLFontRequestOverride;
	boolean bHTMLIndentRequest;
	int nExtraHangOver;

	int nScale;

	final ArrayList alShapes = new ArrayList ();

	// check box shown beside a res
	static class ResCheckBox  {
		final int iRes;
		final Rectangle rBox;
		final boolean bExplicitTag;

		ResCheckBox (int iRes, int nX, int nY, boolean bExplicitTag) {
			this.iRes = iRes;
			this.rBox = new Rectangle (nX, nY,
				0, 0);
			this.bExplicitTag = bExplicitTag;
		}
	}

	// box of a drawn res note
	static class ResNote {
		final int iRes;
		final Rectangle rBox;

		ResNote (int iRes, Rectangle rBox) {
			this.iRes = iRes;
			this.rBox = rBox;
		}
	}

	ArrayList alResCheckBoxes;
	ArrayList alResNotes;

	// SSSP images drawn
	final HashSet hsSSSP = new HashSet ();

	int nMaxLineLength;
	int[][] nllInnerLayoutInfo;

	Rectangle rDrawingRect;

	boolean bHasResCheckBox, bHasThumbnail;
	int nTextAlign, nThumbnailCount, nResNoteHeight;
	V2CIDHighlightItem vCurrentIDHighlightItem, vCurrentAuxHighlightItem;
	ArrayList alThumbnailSegments = new ArrayList ();
	boolean bThumbnailRect;

	/////////////////////////////////////////////////////////////////////////
	//// Draws the header and body elements of one res; returns the y below it.

	int drawResElements (
			final Graphics2D vGraphics,
			final int iRes,
			final V2CResItem vResItem,
			final V2CResRect vResRect,
			int nY,
			int nLeftX, int nRightX, int nAscent,
			boolean bNew) {
		final int nStartY = nY;
		final V2CHeaderTextSegment[] vllTextSegments = vResRect.getResElements ();
		final int nTextAlign = this.nTextAlign;
		final boolean bUseAlign = nTextAlign != 0;
		final int nLineLeadingFactor = vResRect.nLineLeadingFactor;
		// A negative leading factor means no minimum. Integer.MIN_VALUE is then passed on to
		// newLine.
		final int nLineLeadingMin = nLineLeadingFactor >= 0 ? nLineLeadingFactor : Integer.MIN_VALUE;
		// The unindented margins are kept so each blockquote change works out its indent from
		// these. The offset never builds up from the previous one.
		final int nBaseLeftX = nLeftX, nBaseRightX = nRightX;
		int nBQDepth = 0;
		boolean bAscent = false;
		// false while a line feed is still pending
		boolean bLineFed = true;
		int nX = nLeftX;
		boolean bLineStart = true;
		if (bUseAlign) {
			nX = addTextAlignOffset (nTextAlign, nX, nRightX);
		}
		// Inner res and one-line mode use single-line rules. Hidden segments are not counted here,
		// and an empty text segment right after a line feed is skipped.
		final boolean bSingleLineMode = bOneLineMode || bDrawingInnerRes;
		final Point pTempPoint = V2CAbstractThreadPanel.pTempPoint;

		resetHTMLRequests ();

		V2CSSFont[] vllFont = null;
		V2CSSFont vFont = null;
		Color vFGColor = null;
		int nHiddenLines = 0;
		int iLastSegmentType = 0;
		// Popups draw with flags 7 and threads with 6. The note block replaces this with 3.
		final int nThreadSegmentDefaultBitmask = bPopup ? 7 : 6;

		for (int iTextSegment = 0, nTextSegments = vllTextSegments.length;
				iTextSegment < nTextSegments;
				iTextSegment ++)
		{
			int nDrawFlags = nThreadSegmentDefaultBitmask;
			final V2CHeaderTextSegment vTextSegment = vllTextSegments[iTextSegment];

			final int nTextSegmentType = vTextSegment.getType ();
			final int nTextSegmentSubType = vTextSegment.getSubType ();
			// Name blocks are handled as rich segments only when not in Twitter mode.
			final boolean bNameBlock = !bTwitter && nTextSegmentType == 256;
			final boolean bMessageBlock = nTextSegmentType == 1073741824;
			final boolean bResNoteBlock = nTextSegmentType == 134217728;
			final boolean bAnchorBlock = nTextSegmentType == 268435456;
			final boolean bIconBlock = nTextSegmentType == 4194304
				|| nTextSegmentType == 16777216
				|| (nTextSegmentType == 131072
					&& (nTextSegmentSubType == 4
						|| nTextSegmentSubType == 2
						|| nTextSegmentSubType == 11
						|| nTextSegmentSubType == 12));
			// these blocks keep a pending line feed to themselves
			final boolean bKeepLine = bAnchorBlock || bResNoteBlock
				|| (iLastSegmentType == 1073741824 && nTextSegmentType == 67108864);
			iLastSegmentType = nTextSegmentType;
			// The pending feed waits until fonts are known, because newLine needs them.
			if (!bKeepLine && !bLineFed && vllFont != null) {
				bLineFed = true;
				nY = newLine (nY, vllFont, nLineLeadingMin, true);
				bLineStart = true;
			}
			// A header line-break segment never replaces fonts that are already set. The first
			// segment always tries to load fonts.
			if (vllFont == null
					|| nTextSegmentType != 33554432)
			{
				final V2CSSFont[] vllSegmentFont = vTextSegment.getFonts ();
				if (vllSegmentFont != null) {
					vllFont = vllSegmentFont;
					vFont = vllFont[0];
				}
			}
			// The baseline drops by the ascent once per line. bAscent is cleared whenever a line
			// break is taken.
			if (!bKeepLine && !bAscent) {
				if (bMessageBlock) {
					nY += vFont.nAscent;
					bAscent = true;
				} else {
					nY += vTextSegment.getAscent ();
					bAscent = true;
				}
			}

			if (nHiddenLines > 0) {
				vGraphics.setColor (Color.GRAY);
				vGraphics.drawString ("\u2026 " + nHiddenLines + " lines hidden \u2026", nX + lineHeight, 0);
				nHiddenLines = 0;
			}
			final Color vSegmentColor = vTextSegment.getColor ();
			if (vSegmentColor != null) {
				vFGColor = vSegmentColor;
			}

			if (bResNoteBlock || bNameBlock || bMessageBlock) {
				boolean bNoteFramed = false;
				final V2CTextSegment[] vllInnerTextSegments;
				final int[] ilInnerDrawOrder;
				final int nInnerTextSegments;
				final int nResNoteHalfRadius;
				final V2CResNoteStyle vStyle;

				if (bResNoteBlock) {
					if (bDrawingInnerRes) { continue; }
					final V2CResNoteItem vResNoteItem = vResNote.getItem (iRes);
					if (vResNoteItem == null) { continue; }
					nDrawFlags = 3;
					vllInnerTextSegments = vResNoteItem.getNoteSegments ();
					ilInnerDrawOrder = null;
					nInnerTextSegments = vllInnerTextSegments.length;
					nResNoteHalfRadius = lineHeight / 2;
					// Note text is inset by half a line height on both sides. The inset and the
					// bottom padding are undone after the inner loop.
					nLeftX += nResNoteHalfRadius;
					nRightX -= nResNoteHalfRadius;
					vStyle = vResNoteItem.getStyle ();
					final Color vNoteFGColor = vStyle.getForeground ();
					vFGColor = vNoteFGColor != null ? vNoteFGColor : vSegmentColor;
				} else {
					if (bNameBlock) {
						final V2CName vName = vResItem.getName ();
						if (vName == null) { continue; }
						vllInnerTextSegments = vName.getTextSegments ();
						ilInnerDrawOrder = vName.getDrawOrder ();
						nInnerTextSegments = vName.getSegmentCount ();
						// Names are drawn bold except in Twitter mode. The request is cleared
						// after the name block.
						bHTMLBoldRequest = !bTwitter;
					} else {
						vllInnerTextSegments = vResItem.getMessages ();
						ilInnerDrawOrder = vResItem.getDrawOrder ();
						nInnerTextSegments = vResItem.getMessageCount ();
						if (bDrawingInnerRes) {
							nInnerResMsgLines = 0;
						}
					}
					nResNoteHalfRadius = 0;
					vStyle = null;
				}

				final int nLeading = V2CThreadStyle.getLeading ();
				// A non-negative style leading is passed negated; a negative one falls back to the
				// res rect minimum. AA res override it with -1 and switch to the alt font when one
				// exists.
				int nLineLeading = nLeading >= 0 ? -nLeading : nLineLeadingMin;
				if (bMessageBlock && (bAltMode || vtrThreadRes.isAARes (vResItem, bAutoAA))) {
					final V2CSSFont[] vllAltFont = V2CSSFont.getAltFont (vGraphics);
					if (vllAltFont != null) {
						vllFont = vllAltFont;
						vFont = vllFont[0];
					}
					nLineLeading = -1;
				}

				char[] clLinkState = null;
				int nStateY = 0;
				int nStateWidth = 0;
				int nStateHeight = 0;
				boolean bPrevNewLine = true;
				// The name goes on from the current position. The note and message always start at
				// the left margin with the block's underline request.
				if (!bNameBlock) {
					nX = nLeftX;
					bLineStart = true;
					if (bUseAlign) {
						nX = addTextAlignOffset (nTextAlign, nX, nRightX);
					}
					if (vTextSegment.getUnderline ()) {
						bHTMLUnderlineRequest = true;
						cULColor = vTextSegment.getDecColor ();
					} else {
						bHTMLUnderlineRequest = false;
					}
				}
				int nLastY = nY;
				int nPrevY = nY;
				boolean bSkipEmpty = false;
				for (int iSegment = 0;
					iSegment < nInnerTextSegments;
					iSegment ++)
				{
					final V2CTextSegment vSegment;
					if (ilInnerDrawOrder != null) {
						vSegment = vllInnerTextSegments[ilInnerDrawOrder[iSegment]];
					} else {
						vSegment = vllInnerTextSegments[iSegment];
					}
					final int nSegmentType = vSegment.getType ();
					boolean bNewLine = vSegment.newLineNext ();
					if (bSingleLineMode) {
						// This is recomputed for every segment, and only its last value is used
						// after the loop. So only a trailing empty line is taken back.
						bSkipEmpty = bPrevNewLine && nSegmentType == 1 && vSegment.length () == 0;
						// Once the inner res has used its line limit, drawing stops at the next
						// line break. bMoreLinesInInnerRes lets the anchor loop mark the res as
						// cut off.
						if (bNewLine && bMessageBlock && bDrawingInnerRes
								&& nInnerResMsgLines >= nMaxInnerResMsgLines) {
							bMoreLinesInInnerRes = true;
							bSkipEmpty = false;
							break;
						}
					} else {
						if (vSegment.isHidden ()) {
							nHiddenLines ++;
							continue;
						}
						if (nHiddenLines > 0) {
							final Color vSavedColor = vGraphics.getColor ();
							vGraphics.setColor (Color.GRAY);
							if (vllFont != null) {
								vGraphics.setFont (vFont.getAwtFont ());
							}
							vGraphics.drawString ("\u2026 " + nHiddenLines + " lines hidden \u2026", nX + lineHeight, nY);
							vGraphics.setColor (vSavedColor);
							nHiddenLines = 0;
						}
					}

					if (!bLineFed && vllFont != null) {
						bLineFed = true;
						nY = newLine (nY, vllFont, nLineLeading, true);
					}
					// frame of the res note
					if (bResNoteBlock && !bNoteFramed) {
						bNoteFramed = true;
						final int nFrameY = nY + nResNoteHalfRadius;
						vGraphics.setColor (vStyle.getBackground ());
						final Rectangle vResNoteBox = new Rectangle (nLeftX - nResNoteHalfRadius,
							nFrameY,
							nRightX - nLeftX + 2 * nResNoteHalfRadius,
							nResNoteHeight);
						vGraphics.fillRoundRect (vResNoteBox.x, vResNoteBox.y,
							vResNoteBox.width, vResNoteBox.height,
							nResNoteHalfRadius,
							nResNoteHalfRadius);
						ArrayList alResNotes = this.alResNotes;
						if (alResNotes == null) {
							alResNotes = new ArrayList ();
							this.alResNotes = alResNotes;
						}
						alResNotes.add (new ResNote (iRes, vResNoteBox));
						// The text starts one full radius below the incoming y. With lineHeight 16
						// the half radius is 8: the box top is y+8 and the text top is y+16.
						// Another 8 is added below after the loop.
						nY = nFrameY + nResNoteHalfRadius;
					}
					if (!bAscent && vllFont != null) {
						nY += vFont.nAscent;
						bAscent = true;
					}
					// Overrides last for one segment only. The font request override stays on for
					// everything except plain text segments, type 1.
					resetFontOverride ();
					bHTMLFontRequestOverride = true;
					int nLinkState = 0;
					if (nSegmentType == 8388608) {
						// HTML tags
						final int nSubType = vSegment.getSubType ();
						// Subtype 8 draws a sunken 2-pixel rule across the rest of the line and
						// draws no text. A line feed is left pending if the segment ends the line.
						if (nSubType == 8) {
							vGraphics.setColor (Color.GRAY);
							vGraphics.draw3DRect (nX, nY - 3, nRightX - nX - charSpace, 2, false);
							if (vSegment.newLineNext ()) {
								bLineFed = false;
								bAscent = false;
							}
							continue;
						}
						if (nSubType == 2) {
							bHTMLBoldRequest = true;
						} else if (nSubType == -2) {
							bHTMLBoldRequest = false;
						} else if (nSubType == 3) {
							bHTMLItalicRequest = true;
						} else if (nSubType == -3) {
							bHTMLItalicRequest = false;
						} else if (nSubType == 5) {
							bHTMLStrikeRequest = true;
						} else if (nSubType == -5) {
							bHTMLStrikeRequest = false;
						} else if (nSubType == 6 || nSubType == 1025) {
							final Color vReq = vSegment.getColor ();
							if (vReq != null) {
								final Color cHTMLFontColorRequest = this.cHTMLFontColorRequest;
								if (cHTMLFontColorRequest != null) {
									ArrayList alHTMLFontColorRequest = this.alHTMLFontColorRequest;
									if (alHTMLFontColorRequest == null) {
										alHTMLFontColorRequest = new ArrayList ();
										this.alHTMLFontColorRequest = alHTMLFontColorRequest;
									}
									alHTMLFontColorRequest.add (cHTMLFontColorRequest);
								}
								this.cHTMLFontColorRequest = vReq;
							}
						} else if (nSubType == -6 || nSubType == -1025) {
							final ArrayList vStyleRestores = this.alHTMLFontColorRequest;
							if (vStyleRestores != null) {
								final int nSize = vStyleRestores.size ();
								if (nSize > 0) {
									this.cHTMLFontColorRequest = (Color)vStyleRestores.get (nSize - 1);
									vStyleRestores.remove (nSize - 1);
								} else {
									this.cHTMLFontColorRequest = null;
								}
							} else {
								this.cHTMLFontColorRequest = null;
							}
						} else if (nSubType == 1026) {
							final Color vReq = vSegment.getColor ();
							if (vReq != null) {
								final Color cHTMLBGColorRequest = this.cHTMLBGColorRequest;
								if (cHTMLBGColorRequest != null) {
									ArrayList alHTMLBGColorRequest = this.alHTMLBGColorRequest;
									if (alHTMLBGColorRequest == null) {
										alHTMLBGColorRequest = new ArrayList ();
										this.alHTMLBGColorRequest = alHTMLBGColorRequest;
									}
									alHTMLBGColorRequest.add (cHTMLBGColorRequest);
								}
								this.cHTMLBGColorRequest = vReq;
							}
						} else if (nSubType == -1026) {
							final ArrayList vStyleRestores = this.alHTMLBGColorRequest;
							if (vStyleRestores != null) {
								final int nSize = vStyleRestores.size ();
								if (nSize > 0) {
									this.cHTMLBGColorRequest = (Color)vStyleRestores.get (nSize - 1);
									vStyleRestores.remove (nSize - 1);
								} else {
									this.cHTMLBGColorRequest = null;
								}
							} else {
								this.cHTMLBGColorRequest = null;
							}
						} else if (nSubType == 7) {
							bHTMLIndentRequest = true;
						} else if (nSubType == -7) {
							bHTMLIndentRequest = false;
						} else if (nSubType == 10) {
							// blockquote start
							nBQDepth ++;
							final int nBQSpacing = calcBQIndent (nBQDepth, nBaseLeftX, nBaseRightX);
							nLeftX = nBaseLeftX + nBQSpacing;
							nRightX = nBaseRightX - nBQSpacing;
							if (!bNameBlock) {
								nX = nLeftX;
							}
						} else if (nSubType == -10 && nBQDepth > 0) {
							// blockquote end
							nBQDepth --;
							final int nBQSpacing = calcBQIndent (nBQDepth, nBaseLeftX, nBaseRightX);
							nLeftX = nBaseLeftX + nBQSpacing;
							nRightX = nBaseRightX - nBQSpacing;
							if (!bNameBlock) {
								nX = nLeftX;
							}
						}
					} else if (nSegmentType == 1) {
						bHTMLFontRequestOverride = false;
					} else if (nSegmentType == 2) {
						final int[] ilResLinkNumber = vSegment.getResLinkNumber ();
						// A res link is highlighted only if its first number is below the res
						// count.
						if (ilResLinkNumber != null && ilResLinkNumber.length > 0
								&& ilResLinkNumber[0] < vtrThreadRes.getNRes ()) {
							cFGOverride = V2CThreadStyle.getDefaultColor (10);
							bULOverride = true;
						}
					} else if (nSegmentType == 4) {
						if (vtrThreadRes.getIDRepNum (vSegment.getLinkID ()) > 0) {
							cFGOverride = V2CThreadStyle.getDefaultColor (10);
							bULOverride = true;
						}
					} else if (nSegmentType == 8) {
						nLinkState = setLinkFontStyle ((V2CLinkTextSegment)vSegment);
					} else if (nSegmentType == 536870912) {
						V2CImageSet vImageSet = null;
						final int nSubType = vSegment.getSubType ();
						if (nSubType == 0) {
							if (!bHideBeIcon) {
								final V2CSSSPTextSegment vSSSPSegment = (V2CSSSPTextSegment)vSegment;
								final V2CLink vLink = vSSSPSegment.getLink ();
								// The mosaic flag is cleared before the image is fetched for this
								// draw time.
								if (vLink != null && vLink.isMosaic ()) {
									vLink.setMosaic (false);
								}
								vImageSet = vSSSPSegment.getImage (nDrawTime);
								if (vImageSet != null) {
									hsSSSP.add (vImageSet);
								}
							}
						} else if (nSubType == 1) {
							vImageSet = ((V2CAvatarTextSegment)vSegment).getImage ();
						}
						if (vImageSet != null) {
							final int nWidth = vImageSet.getWidth ();
							// Each image cell adds 10 pixels of spacing. It wraps only when it is
							// not at the line start and would pass the right edge. Example: x 300,
							// width 90, right 380 gives 300+100 > 380, so it wraps.
							final int nCellWidth = nWidth + 10;
							final int nHeight = vImageSet.getHeight ();
							bLineStart = nWidth > 0 && nX > nLeftX && nX + nCellWidth > nRightX;
							if (bLineStart) {
								if (nX > nMaxLineLength) { nMaxLineLength = nX; }
								nX = nLeftX;
								if (bUseAlign) { nX = addTextAlignOffset (nTextAlign, nX, nRightX); }
								if (vllFont != null) {
									nY = newLine (nY, vllFont, nLineLeadingMin, true) + vFont.nAscent;
								}
								bLineFed = true;
								bAscent = true;
							}
							// Without fonts the image sits 16 pixels above the baseline.
							final int nImageAscent = vllFont != null ? vFont.nAscent : 16;
							final Rectangle vImageBox = new Rectangle (nX - 1, nY - nImageAscent - 1, nWidth + 1, nHeight + 1);
							vImageSet.draw (vGraphics, nX, nY - nImageAscent);
							// Active shapes are recorded only when the box overlaps the visible
							// height, from 0 to getDrawingHeight.
							if (vImageBox.y + vImageBox.height >= 0 && vImageBox.y < getDrawingHeight (false)) {
								alShapes.add (new ActiveShape (536870912, vImageBox, vSegment, vTextSegment, vResRect,
									vResItem, nY, bDrawingInnerRes));
							}
							nX += nCellWidth;
							if (nWidth > 0 && nHeight > 0) {
								// The extra hang-over is the part of the image below the baseline
								// plus 2. Example: height 40, ascent 12 gives 30. The largest
								// value is kept.
								nExtraHangOver = Math.max (nHeight - nImageAscent + 2, nExtraHangOver);
							}
						}
					} else if ((bPopup || !bDrawingInnerRes || !bNoThumbnailInInnerRes) && nSegmentType == 16) {
						final V2CThumbnailImageTextSegment vThumbnail = (V2CThumbnailImageTextSegment)vSegment;
						if (bGroupThumbnail) {
							// thumbnails are drawn together later; only mark the place here
							if (nThumbnailCount == 0) {
								this.alThumbnailSegments.add (vThumbnail);
							}
							vGraphics.drawImage (getThumbnailIcon (vThumbnail.getLink ().isNewImage ()),
								nX - nThumbnailIconWidth / 2, nY - nThumbnailIconHeight, null);
						} else {
							final int nWidth = vThumbnail.getWidth ();
							bLineStart = !bUseAlign && nWidth > 0 && nX > nLeftX && nX + nWidth > nRightX;
							if (bLineStart) {
								if (nX > nMaxLineLength) { nMaxLineLength = nX; }
								nX = nLeftX;
								if (bUseAlign) { nX = addTextAlignOffset (nTextAlign, nX, nRightX); }
								if (vllFont != null) {
									nY = newLine (nY, vllFont, nLineLeading, true) + vFont.nAscent;
								}
								bLineFed = true;
								bAscent = true;
							}
							nX = drawThumbnail (vGraphics, vllFont, vResItem, vThumbnail, vTextSegment, vResRect, nX, nY);
						}
					} else if (nSegmentType == 4194304) {
						final V2CInlineMsgImgTextSegment vInlineSegment = (V2CInlineMsgImgTextSegment)vSegment;
						final V2CImageSet vImageSet = vInlineSegment.getImageSet ();
						if (vImageSet != null) {
							final int nWidth = vImageSet.getWidth ();
							bLineStart = nX > nLeftX && nX + nWidth > nRightX;
							if (bLineStart) {
								if (nX > nMaxLineLength) { nMaxLineLength = nX; }
								nX = nLeftX;
								if (bUseAlign) { nX = addTextAlignOffset (nTextAlign, nX, nRightX); }
								if (vllFont != null) {
									nY = newLine (nY, vllFont, nLineLeadingMin, true) + vFont.nAscent;
								}
								bLineFed = true;
								bAscent = true;
							}
							nX = drawInlineMsgImg (vGraphics, vllFont, vResItem, vInlineSegment, vTextSegment, vResRect, nX, nY);
						}
					}

					if (vSegment.length () > 0) {
						pTempPoint.setLocation (nX, nY);
						if (bNameBlock) {
							setFGColor (vGraphics, vFGColor, getHeaderFont (vTextSegment, vResItem, bNew));
						} else {
							setFGColor (vGraphics, vFGColor, vllFont);
						}
						drawStringLineWrap (vGraphics, vllFont, vResItem, vSegment, vTextSegment, vResRect, pTempPoint,
							nLeftX, nRightX, bLineStart, nLineLeading, nDrawFlags);
						// bLineStart stays set only if the call did not move x.
						if (bLineStart && pTempPoint.x != nX) {
							bLineStart = false;
						}
						// link state label
						if (bDrawLinkState && nLinkState > 0) {
							if (clLinkState == null) {
								clLinkState = new char [3];
							}
							// The label is always three chars. Values of 100 or more show their
							// last three digits, so 404 shows "404". Smaller values use the short
							// state written from index 0, which must be at most three chars, with
							// a space as the third char by default.
							if (nLinkState >= 100) {
								int nValue = nLinkState;
								for (int iDigit = 2; iDigit >= 0; iDigit --) {
									clLinkState[iDigit] = (char)(nValue % 10 + 48);
									nValue /= 10;
								}
							} else {
								clLinkState[2] = ' ';
								final String vShortState = V2CLink.getShortState (nLinkState);
								for (int iChar = vShortState.length () - 1; iChar >= 0; iChar --) {
									clLinkState[iChar] = vShortState.charAt (iChar);
								}
							}
							// The size is measured once per block from "000", with 2 pixels of
							// padding on each side of the width.
							if (nStateWidth <= 0 && vllFont != null) {
								final Rectangle2D vStateBounds = V2CFont.getStringBounds (vllFont, 0, "000", 0, 3,
									vGraphics.getFontRenderContext (), nScale == 0);
								nStateY = (int)vStateBounds.getY ();
								nStateWidth = (int)vStateBounds.getWidth () + 4;
								nStateHeight = (int)vStateBounds.getHeight ();
							}
							if (nStateWidth > 0 && nY + nStateY + nStateHeight >= 0 && nY + nStateY < getDrawingHeight (false)) {
								Graphics2D vStateGraphics;
								int nStateX;
								int nStateBaseY;
								// With the buffer, the label is drawn at the buffer origin and
								// then copied in at half opacity. Without it, the label is drawn
								// in place and its colours keep their alpha.
								if (bUseLinkStateBuffer) {
									BufferedImage vStateBuffer = V2CAbstractThreadPanel.vLinkStateBuffer;
									if (vStateBuffer != null && (vStateBuffer.getWidth () < nStateWidth
											|| vStateBuffer.getHeight () < nStateHeight)) {
										vStateBuffer = null;
										V2CAbstractThreadPanel.vLinkStateBufferGraphics = null;
									}
									if (vStateBuffer == null) {
										// Type 2 is TYPE_INT_ARGB, so the unfilled area stays
										// transparent.
										vStateBuffer = new BufferedImage (nStateWidth, nStateHeight, 2);
										V2CAbstractThreadPanel.vLinkStateBuffer = vStateBuffer;
									}
									vStateGraphics = V2CAbstractThreadPanel.vLinkStateBufferGraphics;
									if (vStateGraphics == null) {
										vStateGraphics = vStateBuffer.createGraphics ();
										V2CThreadStyle.setTextAAHint (vStateGraphics);
										V2CAbstractThreadPanel.vLinkStateBufferGraphics = vStateGraphics;
									}
									// The cached graphics outlives this call, so the font is
									// copied every time.
									vStateGraphics.setFont (vGraphics.getFont ());
									nStateX = 0;
									nStateBaseY = -nStateY;
								} else {
									vStateGraphics = vGraphics;
									nStateX = nX;
									nStateBaseY = nY;
								}
								final Color vSavedColor = vGraphics.getColor ();
								vStateGraphics.setColor (V2CLink.getStateBG (nLinkState, !bUseLinkStateBuffer));
								vStateGraphics.fillRect (nStateX, nStateBaseY + nStateY, nStateWidth, nStateHeight);
								vStateGraphics.setColor (new Color (2130706432, !bUseLinkStateBuffer));
								vStateGraphics.drawChars (clLinkState, 0, 3, nStateX + 2, nStateBaseY);
								// The text is drawn twice, one pixel apart, to thicken the glyphs.
								vStateGraphics.drawChars (clLinkState, 0, 3, nStateX + 3, nStateBaseY);
								vStateGraphics.setColor (vSavedColor);
								if (bUseLinkStateBuffer) {
									final Composite vSavedComposite = vGraphics.getComposite ();
									vGraphics.setComposite (AlphaComposite.getInstance (3, 0.5F));
									vGraphics.drawImage (V2CAbstractThreadPanel.vLinkStateBuffer, nX, nY + nStateY,
										nX + nStateWidth, nY + nStateY + nStateHeight, 0, 0, nStateWidth, nStateHeight, null);
									vGraphics.setComposite (vSavedComposite);
								}
							}
						}
						nX = pTempPoint.x;
						nY = pTempPoint.y;
					}
					// The last two different y values are kept so a trailing skipped line can be
					// undone when no fonts exist.
					if (nY > nLastY) {
						nPrevY = nLastY;
						nLastY = nY;
					}
					// a run of images ends with a line feed
					if (!bNewLine && nSegmentType == 536870912 && iSegment + 1 < nInnerTextSegments) {
						final V2CTextSegment vNextSegment;
						if (ilInnerDrawOrder != null) {
							vNextSegment = vllInnerTextSegments[ilInnerDrawOrder[iSegment + 1]];
						} else {
							vNextSegment = vllInnerTextSegments[iSegment + 1];
						}
						if (vNextSegment.getType () != 536870912) {
							bNewLine = true;
						}
					}
					if (bNewLine && !bSkipEmpty) {
						// An empty line ending gets an active shape where the newline would be, if
						// it is visible.
						if (vSegment.length () == 0 && nSegmentType != 536870912) {
							final Rectangle2D vNewLineRect = vFont.getNewLineRect (nX, nY);
							final int nRectY = (int)vNewLineRect.getY ();
							if (Math.max (nRectY + (int)vNewLineRect.getHeight (), nY + vFont.nDescent) >= 0
									&& nRectY < getDrawingHeight (false)) {
								alShapes.add (new ActiveShape (nSegmentType, vNewLineRect, vSegment, vTextSegment, vResRect,
									vResItem, nY, bDrawingInnerRes));
							}
						}
						if (nX > nMaxLineLength) {
							nMaxLineLength = nX;
						}
						nX = nLeftX;
						if (bUseAlign) {
							nX = addTextAlignOffset (nTextAlign, nX, nRightX);
						}
						// While an indent request is open, each new line starts 3 character widths
						// in.
						if (bHTMLIndentRequest) {
							nX += 3 * charSpace;
						}
						bLineStart = true;
						bLineFed = false;
						bAscent = false;
						if (bMessageBlock && bDrawingInnerRes) {
							nInnerResMsgLines ++;
						}
					}
					bPrevNewLine = bNewLine;
				}
				// A skipped trailing empty line is taken back: y moves up by the ascent plus one
				// line step. Without fonts, y goes back to the previous y.
				if (bSkipEmpty) {
					if (vllFont != null) {
						nY = nY - vFont.nAscent - (newLine (nY, vllFont, 0, false) - nY);
					} else {
						nY = nPrevY;
					}
				}
				if (bResNoteBlock) {
					nLeftX -= nResNoteHalfRadius;
					nRightX += nResNoteHalfRadius;
					nY += nResNoteHalfRadius;
				} else if (bNameBlock) {
					bHTMLBoldRequest = false;
				}
			} else if (bAnchorBlock) {
				// expand the anchored res inline
				if (bExpandResAnchor && !bDrawingInnerRes && !bPopup && iRes < vtrThreadRes.getNRes ()) {
					final boolean bNoAnchoredMargin = vThreadStyle.getNoAnchoredMargin ();
					final boolean bExpandResAnchorBeforeMessage = V2CAbstractThreadPanel.bExpandResAnchorBeforeMessage;
					int[] ilResRefBuffer = this.ilResRefBuffer;
					if (ilResRefBuffer == null) {
						ilResRefBuffer = new int [100];
						this.ilResRefBuffer = ilResRefBuffer;
					}
					// Element 0 of the buffer holds the count, and the referenced indexes follow
					// from element 1.
					if (vResItem.getAllResRef (ilResRefBuffer, vtrThreadRes)) {
						// element 0 holds the number of references
						final int nResRefs = ilResRefBuffer[0];
						final int nAnchorY = nY;
						if (vllFont != null) {
							if (bNoAnchoredMargin) {
								if (!bLineFed) {
									bLineFed = true;
									nY = newLine (nY, vllFont, nLineLeadingMin, true);
								}
							} else {
								final int nOldY = nY;
								final int nNextY = newLine (nY, vllFont, nLineLeadingMin, true) + vFont.nAscent;
								// Spacing before the inner res. Example: y 100 and next line 120
								// give 107 when the inner res goes before the message, or 114
								// otherwise.
								nY = nNextY - (bExpandResAnchorBeforeMessage ? 2 * (nNextY - nOldY) / 3 : (nNextY - nOldY) / 3);
							}
						}
						final int nInnerStartY = nY;
						int nInnerLeftX = nLeftX;
						if (!bNoAnchoredMargin) {
							nInnerLeftX += 10;
						}
						final Rectangle vInnerRect = new Rectangle (nInnerLeftX, rDrawingRect.y, nRightX - nInnerLeftX, rDrawingRect.height);
						final int[] ilInnerResDrawn = V2CAbstractThreadPanel.ilInnerResDrawn;
						int nInnerResDrawn = 0;
						// While this is set, the recursive draw skips notes and anchors and
						// applies the line limit.
						bDrawingInnerRes = true;
						preInnerRes ();
						for (int iRef = 1; iRef <= nResRefs; iRef ++) {
							final int iRefRes = ilResRefBuffer[iRef];
							if (iRefRes < nMinInnerResIndex) {
								continue;
							}
							final V2CResItem vRefItem = vtrThreadRes.getResItem (iRefRes);
							// When NG res are shown, any existing item is drawn. Otherwise only
							// items that are not transparent are drawn.
							if (!(bShowNGRes ? vRefItem != null
									: !V2CNGWordMatrix.isTransparent (vRefItem, false))) {
								continue;
							}
							boolean bAlreadyDrawn = false;
							// A linear scan skips res already drawn under this anchor.
							for (int iDrawn = 0; iDrawn < nInnerResDrawn; iDrawn ++) {
								if (ilInnerResDrawn[iDrawn] == iRefRes) {
									bAlreadyDrawn = true;
									break;
								}
							}
							if (bAlreadyDrawn) {
								continue;
							}
							final int nBarWidth = 10;
							// Element 0 of the layout info is the inner res height from an earlier
							// layout. It sizes the background and bar before the res is drawn.
							final int[] ilLayoutInfo = nllInnerLayoutInfo[iRefRes];
							if (ilLayoutInfo != null) {
								final int nInnerHeight = ilLayoutInfo[0];
								if (!vThreadStyle.getNoAnchoredBG () && nInnerHeight > 0) {
									vGraphics.setColor (new Color (528449407, true));
									vGraphics.fillRect (nLeftX + (nBarWidth + 1), nY + 1, nRightX - nLeftX - (nBarWidth + 2),
										ilLayoutInfo[0] - 2);
									vGraphics.setColor (new Color (2139062143, true));
									vGraphics.fillRect (nLeftX, nY + 1, nBarWidth, nInnerHeight - 2);
								}
							}
							final int nBeforeY = nY;
							bMoreLinesInInnerRes = false;
							nY = drawInnerRes (vGraphics, -1, vRefItem, nY, vInnerRect,
								iRefRes >= vtrThreadRes.getNewMarkPos ());
							// mark a cut-off inner res
							if (bMoreLinesInInnerRes && ilLayoutInfo != null) {
								final int nInnerHeight = ilLayoutInfo[0];
								if (nInnerHeight > 0) {
									vGraphics.setColor (Color.RED);
									vGraphics.fillRect (nLeftX, nBeforeY + nInnerHeight - nBarWidth + 1, nBarWidth, nBarWidth - 2);
								}
							}
							// Only res that took up space are counted toward the capacity.
							if (nY > nBeforeY) {
								ilInnerResDrawn[nInnerResDrawn ++] = iRefRes;
								if (nInnerResDrawn >= ilInnerResDrawn.length) {
									break;
								}
							}
						}
						// If nothing was drawn, the margin is dropped and y returns to the anchor.
						if (!bNoAnchoredMargin && nY == nInnerStartY) {
							nY = nAnchorY;
						}
						postInnerRes ();
						resetHTMLRequests ();
						bDrawingInnerRes = false;
						if (vllFont != null) {
							if (bNoAnchoredMargin) {
								if (!bExpandResAnchorBeforeMessage) {
									// With no margin and the inner res after the message, y moves
									// back by one line gap.
									nY -= newLine (nY, vllFont, 0, false) - nY;
								}
							} else if (bExpandResAnchorBeforeMessage) {
								final int nOldY = nY;
								final int nNextY = newLine (nY, vllFont, nLineLeadingMin, true) + vFont.nAscent;
								// Half a line step is added after an inner res drawn before the
								// message.
								nY = nNextY - (nNextY - nOldY) / 2;
							}
						}
					}
				}
			} else if (nTextSegmentType == 33554432) {
				// line break in the header
				if (((V2CMessageHeaderNormalTextSegment)vTextSegment).checkDraw (vResItem)) {
					if (!bThumbnailRect) {
						final Rectangle2D vNewLineRect = vFont.getNewLineRect (nX, nY);
						final int nRectY = nY + (int)vNewLineRect.getY ();
						if (Math.max (nRectY + (int)vNewLineRect.getHeight (), nY + vFont.nDescent) >= 0
								&& nRectY < getDrawingHeight (false)) {
							alShapes.add (new ActiveShape (nTextSegmentType, vNewLineRect, vTextSegment, vResRect, vResItem,
								nY, bDrawingInnerRes));
						}
					}
					if (nX > nMaxLineLength) {
						nMaxLineLength = nX;
					}
					nX = nLeftX;
					if (bUseAlign) {
						nX = addTextAlignOffset (nTextAlign, nX, nRightX);
					}
					bLineStart = true;
					bLineFed = false;
					bAscent = false;
				}
			} else if (bIconBlock) {
				int nIconWidth = 0;
				if (nTextSegmentType == 131072) {
					if (nTextSegmentSubType == 2) {
						nIconWidth = V2CCheckBoxRenderer.getBoxWidth ();
						if ((bAlwaysShowResCheckBox || vtrThreadRes.isAnyResChecked ()) && iRes < vtrThreadRes.getNRes ()) {
							ArrayList alResCheckBoxes = this.alResCheckBoxes;
							if (alResCheckBoxes == null) {
								alResCheckBoxes = new ArrayList ();
								this.alResCheckBoxes = alResCheckBoxes;
							}
							alResCheckBoxes.add (new ResCheckBox (iRes, nX, nY, true));
						}
					} else if (nTextSegmentSubType == 4) {
						nIconWidth = 14;
					} else if (nTextSegmentSubType == 11 || nTextSegmentSubType == 12) {
						final V2CIDHighlightItem vHLItem = nTextSegmentSubType == 11 ?
							vCurrentIDHighlightItem : vCurrentAuxHighlightItem;
						if (vHLItem != null) {
							final V2CImageSet vHLImage = vHLItem.getImage ();
							if (vHLImage != null) {
								nIconWidth = vHLImage.getWidth ();
								final int nHLImageHeight = vHLImage.getHeight ();
								if (nIconWidth > 0 && nHLImageHeight > 0) {
									// Highlight images taller than the ascent hang below the
									// baseline by the difference.
									nExtraHangOver = Math.max (nHLImageHeight - vFont.nAscent, nExtraHangOver);
								}
							}
						}
					}
				} else if (nTextSegmentType == 4194304) {
					final V2CImageTextSegment vImageSegment = (V2CImageTextSegment)vTextSegment;
					if (vImageSegment.checkDraw (vResItem) && vImageSegment.checkID (vResItem)) {
						nIconWidth = vImageSegment.getWidth ();
					}
				} else if (nTextSegmentType == 16777216) {
					nIconWidth = nSNSAvatarSize;
				}

				if (nIconWidth > 0) {
					bLineStart = nX > nLeftX && nX + nIconWidth > nRightX;
					if (bLineStart) {
						if (nX > nMaxLineLength) { nMaxLineLength = nX; }
						nX = nLeftX;
						if (bUseAlign) { nX = addTextAlignOffset (nTextAlign, nX, nRightX); }
						if (vllFont != null) {
							nY = newLine (nY, vllFont, nLineLeadingMin, true) + vFont.nAscent;
						}
						bLineFed = true;
						bAscent = true;
					}
					if (vTextSegment.getUnderline ()) {
						final V2CSSFont[] vllHeaderFont = getHeaderFont (vTextSegment, vResItem, bNew);
						vGraphics.setColor (vFGColor);
						drawUnderLine (vGraphics, nX, nY + vllHeaderFont[0].nULDescent, nIconWidth, false, false);
					}
					if (nTextSegmentType == 131072) {
						if (nTextSegmentSubType == 4) {
							final BufferedImage vStateIcon = V2CUserStateIcon.getStateIcon (vResItem, cTLType, lTLOwnerID);
							if (vStateIcon != null) {
								vGraphics.drawImage (vStateIcon, nX, nY - vStateIcon.getHeight (), null);
							}
						} else if (nTextSegmentSubType == 11 || nTextSegmentSubType == 12) {
							final V2CIDHighlightItem vHLItem = nTextSegmentSubType == 11 ?
								vCurrentIDHighlightItem : vCurrentAuxHighlightItem;
							if (vHLItem != null) {
								final V2CImageSet vHLImage = vHLItem.getImage ();
								if (vHLImage != null) {
									final int nHLImageHeight = vHLImage.getHeight ();
									// The image top sits at most one ascent above the baseline, so
									// a tall image extends down instead of up.
									final int nImageY = nY - Math.min (nHLImageHeight, vFont.nAscent);
									vHLImage.draw (vGraphics, nX, nImageY);
									final Rectangle vHLBox = new Rectangle (nX, nImageY, nIconWidth, nHLImageHeight);
									if (vHLBox.y + vHLBox.height >= 0 && vHLBox.y < getDrawingHeight (false)) {
										alShapes.add (new ActiveShape (nTextSegmentType, vHLBox, vTextSegment, vResRect, vResItem,
											nY, bDrawingInnerRes));
									}
								}
							}
						}
					} else if (nTextSegmentType == 4194304) {
						final V2CImageTextSegment vImageSegment = (V2CImageTextSegment)vTextSegment;
						final BufferedImage vImage = vImageSegment.getImage (vResItem, bNew);
						if (vImage != null) {
							vGraphics.drawImage (vImage, nX, nY - vImageSegment.getHeight (), null);
						}
					} else if (nTextSegmentType == 16777216 && vResItem instanceof V2CTweetItem) {
						drawTwitterIcon (vGraphics, nX, nY - nSNSAvatarSize, (V2CTweetItem)vResItem);
						final Rectangle vAvatarBox = new Rectangle (nX, nY - nIconWidth, nIconWidth, nIconWidth);
						if (vAvatarBox.y + vAvatarBox.height >= 0 && vAvatarBox.y < getDrawingHeight (false)) {
							alShapes.add (new ActiveShape (nTextSegmentType, vAvatarBox, vTextSegment, vResRect, vResItem,
								nY, bDrawingInnerRes));
						}
					}
					nX += nIconWidth;
					if (nX > nMaxLineLength) {
						nMaxLineLength = nX;
					}
				}
			} else if (nTextSegmentType == 67108864) {
				// grouped thumbnails
				if (bGroupThumbnail && (!bDrawingInnerRes || !bNoThumbnailInInnerRes)) {
					final ArrayList alThumbnailSegments = this.alThumbnailSegments;
					final int nThumbnails = alThumbnailSegments.size ();
					// Without an existing thumbnail area, one blank line goes on each side. A
					// second line is added after the group when it is drawn before the message,
					// and before the group otherwise.
					if (nThumbnails > 0) {
						if (!bHasThumbnail && vllFont != null) {
							nY = newLine (nY, vllFont, nLineLeadingMin, true) + vFont.nAscent;
							if (!bGroupThumbnailBeforeMessage) {
								nY = newLine (nY, vllFont, nLineLeadingMin, true) + vFont.nAscent;
							}
						}
						for (int iThumbnail = 0; iThumbnail < nThumbnails; iThumbnail ++) {
							final V2CThumbnailImageTextSegment vThumbnail =
								(V2CThumbnailImageTextSegment)alThumbnailSegments.get (iThumbnail);
							final int nWidth = vThumbnail.getWidth ();
							final int nCellWidth = nWidth + 10;
							vThumbnail.getHeight ();
							bLineStart = nWidth > 0 && nX > nLeftX && nX + nCellWidth > nRightX;
							if (bLineStart) {
								if (nX > nMaxLineLength) { nMaxLineLength = nX; }
								nX = nLeftX;
								if (bUseAlign) { nX = addTextAlignOffset (nTextAlign, nX, nRightX); }
								if (vllFont != null) {
									nY = newLine (nY, vllFont, nLineLeadingMin, true) + vFont.nAscent;
								}
								bLineFed = true;
								bAscent = true;
							}
							nX = drawThumbnail (vGraphics, vllFont, vResItem, vThumbnail, vTextSegment, vResRect, nX, nY);
						}
						if (!bHasThumbnail && vllFont != null) {
							nY = newLine (nY, vllFont, nLineLeadingMin, true) + vFont.nAscent;
							if (bGroupThumbnailBeforeMessage) {
								nY = newLine (nY, vllFont, nLineLeadingMin, true) + vFont.nAscent;
							}
						}
					}
				}
			} else {
				// The header checkbox, type 32, is added only when no explicit checkbox segment
				// exists. Boxes start with zero size.
				if (nTextSegmentType == 32 && !bHasResCheckBox && (bAlwaysShowResCheckBox || vtrThreadRes.isAnyResChecked ())
						&& iRes < vtrThreadRes.getNRes ()) {
					ArrayList alResCheckBoxes = this.alResCheckBoxes;
					if (alResCheckBoxes == null) {
						alResCheckBoxes = new ArrayList ();
						this.alResCheckBoxes = alResCheckBoxes;
					}
					alResCheckBoxes.add (new ResCheckBox (iRes, nX, nY, false));
				}
				if (nTextSegmentType == 2097152) {
					setSkinTagString (vTextSegment);
				}
				final V2CSSFont[] vllHeaderFont = getHeaderFont (vTextSegment, vResItem, bNew);
				pTempPoint.setLocation (nX, nY);
				setFGColor (vGraphics, vFGColor, vllHeaderFont);
				drawStringLineWrap (vGraphics, vllHeaderFont, vResItem, vTextSegment, null, vResRect, pTempPoint,
					nLeftX, nRightX, bLineStart, nLineLeadingMin, nDrawFlags);
				if (bLineStart && pTempPoint.x != nX) {
					bLineStart = false;
				}
				nX = pTempPoint.x;
				nY = pTempPoint.y;
			}
		}
		// Hidden lines at the very end are reported here, since no later segment will do it.
		if (nHiddenLines > 0) {
			vGraphics.setColor (Color.GRAY);
			if (vllFont != null) {
				vGraphics.setFont (vFont.getAwtFont ());
			}
			vGraphics.drawString ("\u2026 " + nHiddenLines + " lines hidden \u2026", nX + lineHeight, nY);
		}
		// The final line step uses leading 0.
		if (vllFont != null) {
			nY = newLine (nY, vllFont, 0, false);
		}
		return nY;
	}
}
