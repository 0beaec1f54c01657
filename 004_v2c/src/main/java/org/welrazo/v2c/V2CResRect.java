/*
 * Builds and queries a tree of layout boxes. A container node holds child rects stacked vertically
 * or placed side by side, and a leaf node holds a row of header text segments. The style setters
 * fill in box, background, border and text fields first. Then tree passes run top-down:
 * propagateParametes resolves inherited values, setSeqNum numbers the nodes, checkAutoMargin
 * computes nHMarginPad, and calcMinFullWidth caches the minimum widths that calcWidths reads.
 * calcWidths and calcMinHeightFill write into caller-owned arrays indexed by iSeqNum. The text
 * queries walk the leaves in order, skipping any subtree that hasNoChar excludes for the given
 * item.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.Arrays;

/**
 * Represents a small, usually rectangular block in a browser-like
 * layout, and thus can be used to render a complex laid out,
 * positioned element with a background, borders and text inside.
 */
public class V2CResRect {

	/**
	 * Index order for the four-element per-side arrays. setBorderImage uses the same order (top,
	 * left, bottom, right) when it pairs slices with the image's height, width, height, width.
	 */
	static final int SIDE_TOP = 0;
	static final int SIDE_LEFT = 1;
	static final int SIDE_BOTTOM = 2;
	static final int SIDE_RIGHT = 3;

	/**
	 * Three-way bTime state, tested in hasNoChar. DISP_ANYTIME (the default 0) sets no condition.
	 * DISP_TIME hides the rect when the item's time is <= 0, and DISP_NOTIME hides it when the
	 * time is > 0.
	 */
	static final byte DISP_NOTIME = -1;
	static final byte DISP_ANYTIME = 0;
	static final byte DISP_TIME = 1;

	/**
	 * Set by the container constructor on each child and null at the root; getRoot follows it
	 * upward.
	 */
	V2CResRect vParentRect;
	boolean bVertical;
	/**
	 * Non-null marks this node as a container (see isRectContainer). checkHBOX may replace it with
	 * a reordered copy, while vlDrawRects keeps the order given to the constructor.
	 */
	V2CResRect[] vlRects;
	V2CResRect[] vlDrawRects;
	/**
	 * Set by checkHBOX on the single zero-width child it moves to the end: the sum of nWidth of
	 * the children that originally followed it.
	 */
	int nRightSpace;
	/**
	 * Leaf content. removeTextSegments may shorten it or set it to null.
	 */
	V2CHeaderTextSegment[] vlResElements;
	boolean bContainsResNum;
	boolean bContainsMessage;
	/**
	 * Pre-order index assigned by setSeqNum; used as the slot in the width and height arrays.
	 */
	int iSeqNum;
	V2CSSColor sscBackground;
	Color cBackground;
	V2CSSColorGradation cgBGGradation;
	boolean bMarginLeftAuto, bMarginRightAuto;
	/**
	 * nMarginLeft and nMarginRight may hold the marker -2147483647 until checkAutoMargin replaces
	 * it with 0.
	 */
	int nMarginTop, nMarginLeft, nMarginBottom, nMarginRight;
	int nPadTop, nPadLeft, nPadBottom, nPadRight;
	int nTBMOfst, nBBMOfst;
	/**
	 * Sum of horizontal margins and padding, computed by checkAutoMargin and read by the width
	 * passes.
	 */
	int nHMarginPad;
	/**
	 * Cached by calcMinFullWidth, margins and padding included; calcWidths never lets an available
	 * width drop below it.
	 */
	int nMinFullWidth;
	int nMinWidth0;
	int nMaxWidth;
	/**
	 * A positive value is a fixed pixel width. A negative value is a share of the available width
	 * scaled by 10000, so -5000 gives half. Zero means the width is variable.
	 */
	int nWidth;
	int nMinHeight;
	boolean bFillHeight;
	float fOpacity = 1.0f;
	V2CSSBoxShadow ssBoxShadow;
	boolean bIgnoreThreadBG;
	V2CVariableImage[] vilBGImage;
	BGPos[] lBGPos;
	int[] ilBGRepeat;
	int[] ilBGAttachment;
	boolean[] blBGOverflow;
	BufferedImage[] bilBDImgSrc;
	int[] nlBDImgSlc;
	boolean bBDImgFill;
	int[] nlBDImgOS;
	int nBDImgRpt;
	BufferedImage[] bilBorderImage;
	boolean[] blBDOverflow;
	int[] nlBorderWidth;
	int[] nlBorderStyle;
	int[] nlBorderRadius;
	V2CSSColor[] ssclBorderColor;
	Color[] clBorderColor;
	/**
	 * -2 means inherit from the parent in propagateParametes, -1 means default leading, and values
	 * >= 0 come from setTextProperties. The no-arg constructor overrides this to -1.
	 */
	int nLineLeadingFactor = -2;
	/**
	 * A negative value means inherit from the parent in propagateParametes.
	 */
	int nTextAlignment = -1;
	V2CSSTextShadow ssTextShadow;
	boolean bThumbnail;
	boolean bRefCount;
	byte bTime;
	boolean bRTB;

	/**
	 * Vertical stacking needs the widest child, side-by-side placement needs the sum of the
	 * children. For children of 100 and 150 the result is 150 vertically and 250 horizontally. In
	 * horizontal mode, thumbnail children are skipped unless bGroupThumbnail is set. Each child
	 * call also caches that child's nMinFullWidth.
	 */
	static int calcMinFullWidth(final V2CResRect[] vlRects, final boolean bVertical) {
		int nWidth0 = 0;
		final int nSize = vlRects.length;
		for (int i = 0; i < nSize; i++) {
			final V2CResRect vRect = vlRects[i];
			if ((!bVertical
                              && vRect.bThumbnail
                              && !V2CAbstractThreadPanel.bGroupThumbnail)) {
				continue;
			}
			final int nMinWidth = vRect.calcMinFullWidth();
			if (bVertical) {
				if (nMinWidth > nWidth0) {
					nWidth0 = nMinWidth;
				}
			} else {
				nWidth0 += nMinWidth;
			}
		}
		return nWidth0;
	}

	/**
	 * Builds a rect that is neither container nor leaf. It starts with leading and alignment
	 * already resolved (-1 and 0), so propagateParametes will not inherit them. Both margin
	 * offsets start at Integer.MIN_VALUE until setMarginOffsets replaces them.
	 */
	public V2CResRect() {
		nLineLeadingFactor = -1;
		nTextAlignment = 0;
		nBBMOfst = Integer.MIN_VALUE;
		nTBMOfst = Integer.MIN_VALUE;
	}

	public V2CResRect(final V2CResRect[] vlRects, boolean bVertical) {
		// A horizontal container with fewer than two children is treated as vertical.
		if (!bVertical && vlRects.length < 2) {
			bVertical = true;
		}
		this.bVertical = bVertical;
		this.vlRects = vlRects;
		// Both lists share one array until checkHBOX installs a reordered copy in vlRects.
		vlDrawRects = vlRects;
		for (int i = 0; i < vlRects.length; i++) {
			vlRects[i].vParentRect = this;
		}
	}

	/**
	 * Builds a leaf. It records whether any segment has type 32 or type 1073741824; the later
	 * accessors report these two flags.
	 */
	public V2CResRect(final V2CHeaderTextSegment[] vlResElements) {
		this.vlResElements = vlResElements;
		for (final V2CHeaderTextSegment vSegment : vlResElements) {
			final int nType = vSegment.getType();
			if (nType == 32) {
				bContainsResNum = true;
			} else if (nType == 1073741824) {
				bContainsMessage = true;
			}
		}
	}

	void setThumbnail() {
		bThumbnail = true;
	}

	void setRefCount() {
		bRefCount = true;
	}

	/**
	 * Only DISP_TIME or DISP_NOTIME can be set here. DISP_ANYTIME is restored only by
	 * checkThumbnail.
	 */
	void setTime(final boolean b) {
		bTime = b ? DISP_TIME : DISP_NOTIME;
	}

	void setRTB() {
		bRTB = true;
	}

	/**
	 * For a positive version, reverses the order of the background layer arrays. Each array is
	 * copied before reversal, so an array handed to setBackground by reference is not reversed in
	 * place. Arrays of length 0 or 1 are left unchanged.
	 */
	void checkVersion(final int nVersion) {
		if (nVersion <= 0) return;
		V2CVariableImage[] vil = vilBGImage;
		if (null != vil && vil.length > 1) {
			V2CVariableImage[] vil_ = new V2CVariableImage[vil.length];
			System.arraycopy(vil, 0, vil_, 0, vil.length);
			vilBGImage = vil_;
			V2CMiscUtil.revertArray(vil_);
		}
		BGPos[] bp = lBGPos;
		// The position array is reversed only when the image list, not the position list, has more
		// than one entry.
		if (null != vil && vil.length > 1 && null != bp) {
			BGPos[] bp_ = new BGPos[bp.length];
			System.arraycopy(bp, 0, bp_, 0, bp.length);
			lBGPos = bp_;
			V2CMiscUtil.revertArray(lBGPos);
		}
		int[] i;
		i = ilBGRepeat;
		if (null != i && i.length > 1) {
			int[] i_ = new int[i.length];
			System.arraycopy(i, 0, i_, 0, i.length);
			ilBGRepeat = i_;
			V2CMiscUtil.revertIntArray(i_);
		}
		i = ilBGAttachment;
		if (null != i && i.length > 1) {
			int[] i_ = new int[i.length];
			System.arraycopy(i, 0, i_, 0, i.length);
			ilBGAttachment = i_;
			V2CMiscUtil.revertIntArray(i_);
		}
		boolean[] b;
		b = blBGOverflow;
		if (null != b && b.length > 1) {
			boolean[] b_ = new boolean[b.length];
			System.arraycopy(b, 0, b_, 0, b.length);
			blBGOverflow = b_;
			V2CMiscUtil.revertBoolArray(b_);
		}
	}

	/**
	 * Must run top-down: a node resolves its own values from an already-resolved parent and then
	 * recurses. Without a parent, leading falls back to -1 and alignment to 0. The display flags a
	 * parent passes down only switch flags on in a child. The exception is bTime, which is copied
	 * whenever the parent's value is not DISP_ANYTIME.
	 */
	void propagateParametes() {
		if (nLineLeadingFactor == -2) {
			if (vParentRect != null) {
				nLineLeadingFactor = vParentRect.nLineLeadingFactor;
			} else {
				nLineLeadingFactor = -1;
			}
		}
		if (nTextAlignment < 0) {
			if (vParentRect != null) {
				nTextAlignment = vParentRect.nTextAlignment;
			} else {
				nTextAlignment = 0;
			}
		}
		if (ssTextShadow == null && vParentRect != null) {
			ssTextShadow = vParentRect.ssTextShadow;
		}

		final boolean bThumbnail = this.bThumbnail;
		final boolean bRefCount = this.bRefCount;
		final byte bTime = this.bTime;
		final boolean bRTB = this.bRTB;
		final V2CResRect[] vlRects = this.vlRects;
		if (null != vlRects) {
			for (int i = 0; i < vlRects.length; i++) {
				final V2CResRect vRect = vlRects[i];
				if (bThumbnail) {
					vRect.bThumbnail = true;
				}
				if (bRefCount) {
					vRect.bRefCount = true;
				}
				if (bTime != DISP_ANYTIME) {
					vRect.bTime = bTime;
				}
				if (bRTB) {
					vRect.bRTB = true;
				}
				vRect.propagateParametes();
			}
		}
	}

	/**
	 * Returns true when some horizontal container in the subtree has a child with a negative width
	 * or more than one zero-width child. It returns false at once for a node with a positive
	 * nWidth, without looking at its children.
	 */
	boolean checkHBOX() {
		if (nWidth > 0) return false;
		final V2CResRect[] vlRects = this.vlRects;
		if (null != vlRects) {
			int nLength = vlRects.length;
			if (!bVertical && nLength > 0) {
				int autojust = -1;
				for (int i = nLength - 1; i >= 0; i--) {
					final int nWidth_ = vlRects[i].nWidth;
					// Scanning from the right, a percentage width or a second zero-width child
					// makes the row unsuitable.
					if (nWidth_ < 0) return true;
					if (nWidth_ == 0) {
						if (autojust >= 0) return true;
						autojust = i;
					}
				}
				// A single zero-width child that is not already last is moved to the end of
				// vlRects. For widths [50, 0, 30, 20] with children A, B, C, D, the order becomes
				// A, C, D, B and B.nRightSpace = 50. All later widths are positive here, because
				// the scan above already returned for negative or extra zero widths.
				if (autojust >= 0 && autojust < nLength - 1) {
					final V2CResRect vRect0 = vlRects[autojust];
					final V2CResRect[] vlRects0 = new V2CResRect[nLength];
					int nRightSpace = 0;
					int j = 0;
					for (int i = 0; i < nLength; i++) {
						final V2CResRect v = vlRects[i];
						if (i != autojust) {
							vlRects0[j++] = v;
						}
						if (i > autojust) {
							nRightSpace += v.nWidth;
						}
					}
					vRect0.nRightSpace = nRightSpace;
					vlRects0[j] = vRect0;
					this.vlRects = vlRects0;
				}
			}
			// Recurses over the original array; it holds the same children as the reordered copy.
			for (int i = 0; i < nLength; i++) {
				if (vlRects[i].checkHBOX()) return true;
			}
		}
		return false;
	}

	void checkAutoMargin(final boolean bTop) {
		// The top call treats this node as sitting in a horizontal parent when it is itself a
		// horizontal container.
		checkAutoMargin(bTop, vlRects != null && !bVertical);
	}

	/**
	 * The marker -2147483647 is replaced with 0 before nHMarginPad is summed, so the marker never
	 * enters the sum. Only the top call records the auto flags. Outside a horizontal parent, a
	 * negative (percentage) nWidth is reset to 0, so percentages only take effect inside
	 * horizontal containers. Children are told their parent is horizontal when this node is not
	 * vertical.
	 */
	void checkAutoMargin(final boolean bTop, final boolean bParentHBOX) {
		if (nMarginLeft == -2147483647) {
			nMarginLeft = 0;
			if (bTop) bMarginLeftAuto = true;
		}
		if (nMarginRight == -2147483647) {
			nMarginRight = 0;
			if (bTop) bMarginRightAuto = true;
		}
		nHMarginPad = nMarginLeft + nPadLeft + nPadRight + nMarginRight;

		if (!bParentHBOX) {
			if (nWidth < 0)	nWidth = 0;
		}

		final V2CResRect[] vlRects = this.vlRects;
		if (null != vlRects) {
			for (final V2CResRect r : vlRects) {
				r.checkAutoMargin(false, !bVertical);
			}
		}
	}

	/**
	 * Returns true when any leaf in the subtree holds a type 1073741824 segment. On the way back
	 * up, each child on the path to the first such leaf has its display flags reset (the node
	 * itself is not reset). The walk stops at that first hit.
	 */
	boolean checkThumbnail() {
		final V2CResRect[] vlRects = this.vlRects;
		if (null != vlRects) {
			for (final V2CResRect r : vlRects) {
				if (r.checkThumbnail()) {
					r.bThumbnail = false;
					r.bRefCount = false;
					r.bTime = DISP_ANYTIME;
					r.bRTB = false;
					return true;
				}
			}
		} else {
			final V2CHeaderTextSegment[] vlResElements = this.vlResElements;
			if (null != vlResElements) {
				for (final V2CHeaderTextSegment vSegment : vlResElements) {
					if (vSegment.getType() == 1073741824) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * True if this node or any descendant has bFillHeight set.
	 */
	boolean checkMinHeightFill() {
		if (bFillHeight) return true;
		final V2CResRect[] vlRects = this.vlRects;
		if (null != vlRects) {
			for (final V2CResRect r : vlRects) {
				if (r.checkMinHeightFill()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True if any node in the subtree has a background layer marked as overflowing, or a border
	 * overflow flag set at SIDE_TOP.
	 */
	boolean checkOverflow() {
		final boolean[] blBGOverflow = this.blBGOverflow;
		if (null != blBGOverflow) {
			for (int i = 0; i < blBGOverflow.length; i++) {
				if (blBGOverflow[i]) return true;
			}
		}
		final boolean[] blBDOverflow = this.blBDOverflow;
		if (null != blBDOverflow && blBDOverflow[SIDE_TOP]) return true;
		final V2CResRect[] vlRects = this.vlRects;
		if (null != vlRects) {
			for (final V2CResRect r : vlRects) {
				if (r.checkOverflow()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * nlHeight must already hold every node's height at its iSeqNum. The inner height is this
	 * node's height minus its vertical margins and padding. Parents are processed before children
	 * recurse, so each child reads a height its parent already adjusted.
	 */
	void calcMinHeightFill(final int[] nlHeight) {
		final V2CResRect[] vlRects = this.vlRects;
		if (null != vlRects) {
			final int nSize = vlRects.length;
			final int nHeight0 = nlHeight[iSeqNum]
                                - nMarginTop - nPadTop
                                - nMarginBottom - nPadBottom;
			if (bVertical) {
				int nHeight = 0;
				int nCount = 0;
				for (int i = 0; i < nSize; i++) {
					final V2CResRect vRect = vlRects[i];
					nHeight += nlHeight[vRect.iSeqNum];
					if (vRect.bFillHeight) ++nCount;
				}
				// Height left over after the children is shared among fill children, with later
				// ones taking the rounding remainder. Remainder 31 with two fill children gives
				// 31/2 = 15, then 16/1 = 16.
				if (nCount > 0) {
					int nRemain = nHeight0 - nHeight;
					if (nRemain > 0) {
						for (int i = 0; i < nSize; i++) {
							final V2CResRect vRect = vlRects[i];
							if (vRect.bFillHeight) {
								final int nAppend = nRemain / nCount;
								nlHeight[vRect.iSeqNum] += nAppend;
								nRemain -= nAppend;
								--nCount;
							}
						}
					}
				}
			} else {
				// Side by side, each fill child gets the full inner height, even when that is
				// smaller than its current height.
				for (int i = 0; i < nSize; i++) {
					if (vlRects[i].bFillHeight) {
						nlHeight[vlRects[i].iSeqNum] = nHeight0;
					}
				}
			}
			for (int i = 0; i < nSize; i++) {
				vlRects[i].calcMinHeightFill(nlHeight);
			}
		}
	}

	/**
	 * Numbers nodes in pre-order and returns the next free number. For a root with two leaves,
	 * setSeqNum(0) gives the root 0 and the leaves 1 and 2, and returns 3, which is the size the
	 * width and height arrays need.
	 */
	int setSeqNum(int iSeqNum) {
		this.iSeqNum = iSeqNum++;
		final V2CResRect[] vlRects = this.vlRects;
		if (null != vlRects) {
			for (int i = 0; i < vlRects.length; i++) {
				iSeqNum = vlRects[i].setSeqNum(iSeqNum);
			}
		}
		return iSeqNum;
	}

	final int getSeqNum() {
		return iSeqNum;
	}

	final boolean containsResNum() {
		return bContainsResNum;
	}

	final boolean containsMessage() {
		return bContainsMessage;
	}

	final boolean isRectContainer() {
		return vlRects != null;
	}

	final boolean isVertical() {
		return bVertical;
	}

	final V2CResRect[] getResRects() {
		return vlRects;
	}

	final V2CResRect[] getDrawResRects() {
		return vlDrawRects;
	}

	final V2CHeaderTextSegment[] getResElements() {
		return vlResElements;
	}

	/**
	 * Removes segments matched by identity, not equals, from every leaf, keeping the order of the
	 * rest. The kept entries are shifted forward inside the existing array. A trimmed copy then
	 * replaces it, or null when nothing is left. The parameter is reused to hold that copy.
	 */
	void removeTextSegments(V2CHeaderTextSegment[] vlSegments) {
		final V2CResRect[] vlRects = this.vlRects;
		if (vlRects != null) {
			for (final V2CResRect v : vlRects) {
				v.removeTextSegments(vlSegments);
			}
		} else {
			V2CHeaderTextSegment[] vlElements = vlResElements;
			if (vlElements != null) {
				final int nLen0 = vlElements.length;
				int j = 0;
				for (int i = 0; i < nLen0; i++) {
					boolean b = false;
					final V2CHeaderTextSegment v0 = vlElements[i];
					for (int nx = 0; nx < vlSegments.length; nx++) {
						if (vlSegments[nx] == v0) {
							b = true;
							break;
						}
					}
					if (!b) {
						vlElements[j++] = vlElements[i];
					}
				}
				if (j < nLen0) {
					if (j > 0) {
						vlSegments = (V2CHeaderTextSegment[])new V2CHeaderTextSegment[j];
						System.arraycopy(vlElements, 0, vlSegments, 0, j);
					} else {
						vlSegments = null;
					}
					vlResElements = vlSegments;
				}
			}
		}
	}

	/**
	 * Colors are resolved now; userColorChanged resolves them again later. A per-layer array
	 * shorter than the image list is widened. A single entry is copied to every layer, an empty
	 * array becomes all defaults, and a longer but still short array keeps its entries with
	 * defaults after them. With three images, repeat {R} becomes {R, R, R} and {R1, R2} becomes
	 * {R1, R2, 0}.
	 */
	void setBackground(final V2CSSColor sscBGColor,
	                   final V2CSSColorGradation cgBGGradation,
	                   final V2CVariableImage[] vilBGImage,
	                   V2CSSDistance[][] lBGPos,
	                   int[] ilBGRepeat,
	                   int[] ilBGAttachment,
	                   boolean[] blBGOverflow,
	                   final boolean bIgnoreThreadBG,
	                   final V2CStyleSheet vSheet) {
		sscBackground = sscBGColor;
		cBackground = sscBGColor != null
		    ? ((V2CSSColor)sscBGColor).getColor()
		    : null;
		this.cgBGGradation = cgBGGradation;
		// A null or empty image list leaves any earlier vilBGImage in place.
		final boolean bBGImage = vilBGImage != null && vilBGImage.length > 0;
		if (bBGImage) {
			this.vilBGImage = vilBGImage;
		}
		if (bBGImage && lBGPos != null) {
			final int sz = lBGPos.length;
			if (sz < vilBGImage.length) {
				V2CSSDistance[][] lBGPos0 = new V2CSSDistance[vilBGImage.length][];
				if (sz > 1) {
					System.arraycopy(lBGPos, 0, lBGPos0, 0, sz);
				} else if (sz == 1) {
					Arrays.fill(lBGPos0, lBGPos[0]);
				}
				lBGPos = lBGPos0;
			}
		}
		// Each position pair becomes a BGPos with sheet-resolved values. A null pair leaves a null
		// slot, and getBGPosition returns 0 for it.
		if (lBGPos != null) {
			final int sz = lBGPos.length;
			final BGPos[] bp = new BGPos[sz];
			for (int i = 0; i < sz; i++) {
				final V2CSSDistance[] pos = lBGPos[i];
				if (pos == null) continue;
				final BGPos bp0 = new BGPos();
				V2CSSDistance ds = pos[0];
				if (ds != null) {
					bp0.bBGPosXPct = ds.isPercent();
					bp0.fBGPosX = vSheet.getValue(ds);
				}
				ds = pos[1];
				if (ds != null) {
					bp0.bBGPosYPct = ds.isPercent();
					bp0.fBGPosY = vSheet.getValue(ds);
				}
				bp[i] = bp0;
			}
			this.lBGPos = bp;
		}
		if (bBGImage && ilBGRepeat != null) {
			final int sz = ilBGRepeat.length;
			if (sz < vilBGImage.length) {
				final int[] ilBGRepeat0 = new int[vilBGImage.length];
				if (sz > 1) {
					System.arraycopy(ilBGRepeat, 0, ilBGRepeat0, 0, sz);
				} else if (sz == 1) {
					Arrays.fill(ilBGRepeat0, ilBGRepeat[0]);
				}
				ilBGRepeat = ilBGRepeat0;
			}
		}
		this.ilBGRepeat = ilBGRepeat;
		if (bBGImage && ilBGAttachment != null) {
			final int sz = ilBGAttachment.length;
			if (sz < vilBGImage.length) {
				final int[] ilBGAttachment0 = new int[vilBGImage.length];
				if (sz > 1) {
					System.arraycopy(ilBGAttachment, 0, ilBGAttachment0, 0, sz);
				} else if (sz == 1) {
					Arrays.fill(ilBGAttachment0, ilBGAttachment[0]);
				}
				ilBGAttachment = ilBGAttachment0;
			}
		}
		this.ilBGAttachment = ilBGAttachment;
		if (bBGImage && blBGOverflow != null) {
			final int sz = blBGOverflow.length;
			if (sz < vilBGImage.length) {
				final boolean[] blBGOverflow0 = new boolean[vilBGImage.length];
				if (sz > 1) {
					System.arraycopy(blBGOverflow, 0, blBGOverflow0, 0, sz);
				} else if (sz == 1 && blBGOverflow[0]) {
					Arrays.fill(blBGOverflow0, true);
				}
				blBGOverflow = blBGOverflow0;
			}
		}
		this.blBGOverflow = blBGOverflow;
		// Stores true only when an image layer is present and the argument is false.
		this.bIgnoreThreadBG = bBGImage && !bIgnoreThreadBG;
	}

	Color getBGColor() {
		return cBackground;
	}

	/**
	 * A percentage position places the image within the free space: a container of 200, an image
	 * of 50 and a stored value of 0.5 give (200 - 50) * 0.5 = 75. A non-percentage value is used
	 * directly. The int cast truncates toward zero. nIndex must be within the position array.
	 */
	int getBGPosition(final int nIndex,
	                  final int nImageMetric,
	                  final int nWidth,
	                  final boolean bVertical) {
		final BGPos[] lBGPos = this.lBGPos;
		if (null != lBGPos) {
			final BGPos bp = lBGPos[nIndex];
			if (null != bp) {
				final boolean bBGPosPct = bVertical ? bp.bBGPosYPct : bp.bBGPosXPct;
				final float fBGPos = bVertical ? bp.fBGPosY : bp.fBGPosX;
				float nResult;
				if (bBGPosPct) {
					nResult = (nWidth - nImageMetric) * fBGPos;
				} else {
					nResult = fBGPos;
				}
				return (int)nResult;
			}
		}
		return 0;
	}

	/**
	 * Border colors are resolved to Color values now, and every color entry is dereferenced. The
	 * other arrays are stored by reference.
	 */
	void setBorder(final int[] nlBorderWidth, final int[] nlBorderStyle, final V2CSSColor[] ssclBorderColor, final int[] nlBorderRadius, final boolean[] blBDOverflow) {
		this.nlBorderWidth = nlBorderWidth;
		this.nlBorderStyle = nlBorderStyle;
		this.ssclBorderColor = ssclBorderColor;
		if (null != ssclBorderColor) {
			final Color[] clBorderColor = new Color[ssclBorderColor.length];
			for (int i = 0; i < ssclBorderColor.length; i++) {
				clBorderColor[i] = ssclBorderColor[i].getColor();
			}
			this.clBorderColor = clBorderColor;
		} else {
			this.clBorderColor = null;
		}
		this.nlBorderRadius = nlBorderRadius;
		this.blBDOverflow = blBDOverflow;
	}

	/**
	 * A line height of 1.5 gives (1.5 - 1) * 256 = 128, and 1.0 gives 0. A null value sets -2 so
	 * that propagateParametes inherits from the parent.
	 */
	void setTextProperties(final Float fLineHeight,
	                       final int nTextAlignment,
	                       final V2CSSTextShadow ssTextShadow) {
		if (fLineHeight != null) {
			final float fLineHeight_ = fLineHeight.floatValue();
			if (fLineHeight_ >= 1.0f) {
				nLineLeadingFactor = (int)((fLineHeight_ - 1.0f) * 256f);
			} else {
	                        // Values below 1 fall back to the default leading
				nLineLeadingFactor = -1;
			}
		} else {
	                // Inherit
			nLineLeadingFactor = -2;
		}
		this.nTextAlignment = nTextAlignment;
		this.ssTextShadow = ssTextShadow;
	}

	void setBorderImage(final BufferedImage[] bilBorderImage) {
		this.bilBorderImage = bilBorderImage;
	}

	BufferedImage[] getBorderImage() {
		return bilBorderImage;
	}

	/**
	 * Converts slices into pixel sizes against the image's height, width, height, width in side
	 * order. Unit 10 scales the value by the dimension and unit 13 uses it directly; both are
	 * capped at the dimension. For a 100x60 image, unit 10 with 0.25 gives 25 on top and 15 on the
	 * left. A null slice or any other unit returns early, leaving the slice and source fields
	 * unchanged, although bBDImgFill may already be set.
	 */
	void setBorderImage(final BufferedImage bImg,
	                    final V2CSSDistance[] ssdistSlices,
	                    final int nlBDImgOS[],
	                    final int[] nlBDImgRpt) {
		final int nWidth = bImg.getWidth();
		final int nHeight = bImg.getHeight();
		if (nWidth <= 0 || nHeight <= 0) return;
		if (ssdistSlices.length == 5) {
			bBDImgFill = true;
		}
		final int[] dimens = {nHeight, nWidth, nHeight, nWidth};
		for (int nSide = 0; nSide < 4; nSide++) {
			final V2CSSDistance ssdistSlice = ssdistSlices[nSide];
			if (ssdistSlice == null) return;
			final int dimension = dimens[nSide];
			final int nValue;
			final int nUnit = ssdistSlice.getUnit();
			if (nUnit == 10) {
				nValue = Math.min((int)(ssdistSlice.getValue() * dimension), dimension);
			} else if (nUnit == 13) {
				nValue = Math.min((int)ssdistSlice.getValue(), dimension);
			} else {
				return;
			}
			dimens[nSide] = nValue;
		}
		nlBDImgSlc = dimens;
		// Six slots are allocated, and only slot 0, the source image, is filled here.
		bilBDImgSrc = new BufferedImage[6];
		bilBDImgSrc[0] = bImg;
		this.nlBDImgOS = nlBDImgOS;
		if (nlBDImgRpt != null) {
			// Packs the two repeat values with the second shifted left by 8. For {1, 2} the result
			// is (2 << 8) | 1 = 513.
			nBDImgRpt = (nlBDImgRpt[1] << 8) | nlBDImgRpt[0];
		}
	}

	/**
	 * Margins and padding are applied only from four-element arrays. Negative entries become 0,
	 * except that the left and right margin marker -2147483647 is kept for checkAutoMargin. Width,
	 * minimum, maximum, fill and opacity overwrite earlier values only when given (width nonzero,
	 * so a negative percentage is accepted). ssBoxShadow is always replaced, even with null.
	 */
	void setBox(final int[] nlMargin, final int[] nlPadding, final int nWidth, final int nMinWidth, final int nMaxWidth, final int nMinHeight, final boolean bFillHeight, final Float fOpacity, final V2CSSBoxShadow ssBoxShadow) {
		if (nlMargin != null && nlMargin.length == 4) {
			nMarginTop = Math.max(nlMargin[0], 0);
			nMarginLeft = nlMargin[1];
			if (nMarginLeft < 0 && nMarginLeft != -2147483647) {
				nMarginLeft = 0;
			}
			nMarginBottom = Math.max(nlMargin[2], 0);
			nMarginRight = nlMargin[3];
			if (nMarginRight < 0 && nMarginRight != -2147483647) {
				nMarginRight = 0;
			}
		}
		if (nlPadding != null && nlPadding.length == 4) {
			nPadTop = Math.max(nlPadding[0], 0);
			nPadLeft = Math.max(nlPadding[1], 0);
			nPadBottom = Math.max(nlPadding[2], 0);
			nPadRight = Math.max(nlPadding[3], 0);
		}
		if (nWidth != 0) this.nWidth = nWidth;
		if (nMinWidth > 0) nMinWidth0 = nMinWidth;
		if (nMaxWidth > 0) this.nMaxWidth = nMaxWidth;
		if (nMinHeight > 0) this.nMinHeight = nMinHeight;
		if (bFillHeight) this.bFillHeight = true;
		if (fOpacity != null) this.fOpacity = fOpacity;
		this.ssBoxShadow = ssBoxShadow;
	}

	void setMarginOffsets(final int[] offsets) {
		if (offsets != null && offsets.length == 2) {
			nTBMOfst = offsets[0];
			nBBMOfst = offsets[1];
		}
	}

	V2CResRect getRoot() {
		return vParentRect != null ? vParentRect.getRoot() : this;
	}

	/**
	 * Total text length: getCharIndex with a null segment counts every character without stopping.
	 */
	int getStringLength(final V2CResItem vResItem,
	                    final V2CThreadItem vThreadItem
	) {
		return getCharIndex(vResItem, null, vThreadItem);
	}

	/**
	 * Resolves stored colors to Color values again and recurses through the tree down to the leaf
	 * segments.
	 */
	void userColorChanged() {
		if (sscBackground != null) {
			cBackground = sscBackground.getColor();
		}
		final V2CSSColor[] ssclBorderColor = this.ssclBorderColor;
		if (null != ssclBorderColor) {
			final Color[] clBorderColor = new Color[ssclBorderColor.length];
			for (int i = 0; i < ssclBorderColor.length; i++) {
				clBorderColor[i] = ssclBorderColor[i].getColor();
			}
			this.clBorderColor = clBorderColor;
		}
		final V2CResRect[] vlRects = this.vlRects;
		if (null != vlRects) {
			for (final V2CResRect r : vlRects) {
				r.userColorChanged();
			}
		} else {
			final V2CHeaderTextSegment[] vlResElements = this.vlResElements;
			if (null != vlResElements) {
				for (final V2CHeaderTextSegment v : vlResElements) {
					v.userColorChanged();
				}
			}
		}
	}

	/**
	 * A rect yields no text for this item when it is a thumbnail, or when its ref-count, time or
	 * retweet condition fails. Because each recursive text walk checks this at every level, a
	 * flagged container hides its whole subtree.
	 */
	private boolean hasNoChar(final V2CResItem vResItem) {
		return bThumbnail
		    || (bRefCount && (vResItem == null
		                      || !V2CThreadStyle.getShowRefCount()
		                      || vResItem.getRefCount() <= 0))
		    || (bTime != DISP_ANYTIME && (vResItem == null
		                                  || (bTime > 0
		                                      ? vResItem.getTime() <= 0L
		                                      : vResItem.getTime() > 0L)))
		    || (bRTB && (vResItem == null
		                 || vResItem.getRetweetName() == null));
	}

	/**
	     * Returns index to the specified <code>V2CTextSegment</code>
	     * instance <code>vSegment</code> in the string. If
	     * <code>vSegment</code> is null, returns the length of the
	     * string; returns -1 if there is no such element in the string.
	     * @param vResItem a resitem instance.
	     * @param vSegment a text segment instance.
	     * @param vThreadItem a threaditem instance.
	     * @return index to the specified <code>V2CTextSegment</code>
	     * instance <code>vSegment</code> in the string.
	     */
	int getCharIndex(final V2CResItem vResItem,
	                 final V2CTextSegment vSegment,
	                 final V2CThreadItem vThreadItem
	) {
		// The one-element array is a counter shared across the recursion. A found segment returns
		// its offset. A null segment returns the full length, since no segment then compares
		// equal. Anything else returns -1.
		final int[] nlResult = new int[1];
		nlResult[0] = 0;
		return getCharIndex(vResItem, vSegment, vThreadItem, nlResult)
		    || vSegment == null
			? nlResult[0]
			: -1;
	}

	/**
	 * Returns true as soon as the segment is found, leaving the counter at the number of
	 * characters before it. Type 33554432 counts as one character, matching the '\n' that
	 * getString writes for it. Without an item, a segment's own string is measured instead of its
	 * drawn text.
	 */
	boolean getCharIndex(final V2CResItem vResItem,
	                     final V2CTextSegment vSegment,
	                     final V2CThreadItem vThreadItem,
	                     final int[] nlResult
	) {
		if (hasNoChar(vResItem)) return false;
		final V2CResRect[] vlRects = this.vlRects;
		if (null != vlRects) {
			for (final V2CResRect r : vlRects) {
				if (r.getCharIndex(vResItem,
				                   vSegment,
				                   vThreadItem,
				                   nlResult)) {
					return true;
				}
			}
		} else {
			final V2CHeaderTextSegment[] vlResElements = this.vlResElements;
			if (null != vlResElements) {
				final int nLen = vlResElements.length;
				for (int i = 0; i < nLen; i++) {
					final V2CTextSegment v = vlResElements[i];
					if (v == vSegment) {
						return true;
					} else if (v.getType() == 33554432) {
						nlResult[0]++;
					} else {
						final CharSequence seq;
						if (vResItem != null) {
							seq = v.getTextToDraw(vResItem, vThreadItem);
						} else {
							seq = v.getString();
						}
						if (null != seq) nlResult[0] += seq.length();
					}
				}
				// The trailing character matches the newline getString appends after a leaf. It is
				// skipped when the last segment, or the one before a trailing type 67108864, has
				// type 1073741824 or 33554432, and also when the leaf holds only a type 67108864
				// segment. A leaf with "ab" and "c" counts 2 + 1 + 1 = 4, the length of "abc\n".
				if (nLen > 0) {
					int type = vlResElements[nLen - 1].getType();
					boolean i = true;
					if (type == 67108864) {
						if (nLen > 1) {
							type = vlResElements[nLen - 2].getType();
						} else {
							i = false;
						}
					}
					if (i) {
						i = type != 1073741824
						    && type != 33554432;
					}
					if (i) {
						nlResult[0]++;
					}
				}
			}
		}
		return false;
	}

	/**
	     * Returns the character index in the string at which the
	     * segment selected by <code>bBegin</code> is found.
	     * @param vResItem a resitem instance.
	     * @param vThreadItem a threaditem instance.
	     * @param bBegin true to search for the message segment, false
	     * for the other segment type.
	     * @return the character index, or -1 if no such segment is found.
	     */
	int getMessageCharIndex(final V2CResItem vResItem,
	                        final V2CThreadItem vThreadItem,
	                        final boolean bBegin
	) {
		// The counter starts at 0 from the array default.
		final int[] nlResult = new int[1];
		return getMessageCharIndex(vResItem,
		                           vThreadItem,
		                           nlResult,
		                           bBegin)
		       ? nlResult[0]
		       : -1;
	}

	/**
	 * The same walk as getCharIndex, but it stops at the first segment of type 1073741824 when
	 * bBegin is true, or of type 256 otherwise. It always measures drawn text, even when vResItem
	 * is null.
	 */
	boolean getMessageCharIndex(final V2CResItem vResItem,
	                            final V2CThreadItem vThreadItem,
	                            final int[] nlResult,
	                            final boolean bBegin
	) {
		if (hasNoChar(vResItem)) return false;
		final V2CResRect[] vlRects = this.vlRects;
		if (null != vlRects) {
			for (final V2CResRect r : vlRects) {
				if (r.getMessageCharIndex(vResItem,
				                          vThreadItem,
				                          nlResult,
				                          bBegin)) {
					return true;
				}
			}
		} else {
			final V2CHeaderTextSegment[] vlResElements = this.vlResElements;
			if (null != vlResElements) {
				final int nLen = vlResElements.length;
				for (int i = 0; i < nLen; i++) {
					final V2CTextSegment v = vlResElements[i];
					final int type = v.getType();
					if (type == (bBegin
					             ? 1073741824
					             : 256)) {
						return true;
			 		} else if (type == 33554432) {
						nlResult[0]++;
					} else {
						final CharSequence seq = v.getTextToDraw(vResItem,
						                                         vThreadItem);
						if (null != seq) nlResult[0] += seq.length();
					}
				}
				if (nLen > 0) {
					int type = vlResElements[nLen - 1].getType();
					boolean i = true;
					if (type == 67108864) {
						if (nLen > 1) {
							type = vlResElements[nLen - 2].getType();
						} else {
							i = false;
						}
					}
					if (i) {
						i = type != 1073741824
						    && type != 33554432;
					}
					if (i) {
						nlResult[0]++;
					}
				}
			}
		}
		return false;
	}

	String getString(final V2CResItem vResItem, final V2CThreadItem vThreadItem) {
		final StringBuffer vBuffer = new StringBuffer();
		getString(vResItem, vThreadItem, vBuffer);
		return vBuffer.toString();
	}

	/**
	 * Appends leaf text in tree order, writing '\n' for type 33554432 segments and after a leaf
	 * under the rule described at getCharIndex.
	 */
	private void getString(final V2CResItem vResItem,
	                       final V2CThreadItem vThreadItem,
	                       final StringBuffer vBuffer
	) {
		if (hasNoChar(vResItem)) return;
		final V2CResRect[] vlRects = this.vlRects;
		if (null != vlRects) {
			for (final V2CResRect r : vlRects) {
				r.getString(vResItem, vThreadItem, vBuffer);
			}
		} else {
			final V2CHeaderTextSegment[] vlResElements = this.vlResElements;
			if (null != vlResElements) {
				final int nLen = vlResElements.length;
				for (int i = 0; i < nLen; i++) {
					final V2CTextSegment v = vlResElements[i];
					if (v.getType() == 33554432) {
						vBuffer.append('\n');
					} else {
						final CharSequence seq = v.getTextToDraw(vResItem,
						                                         vThreadItem);
						if (null != seq) {
							// The CharSequence overload of StringBuffer.append exists from Java
							// 1.5; older runtimes get a String instead.
							if (V2CApp.javaVersionEqualOrGreaterThan(1, 5)) {
								vBuffer.append(seq);
							} else {
								vBuffer.append(seq.toString());
							}
						}
					}
				}
				if (nLen > 0) {
					int type = vlResElements[nLen - 1].getType();
					boolean i = true;
					if (type == 67108864) {
						if (nLen > 1) {
							type = vlResElements[nLen - 2].getType();
						} else {
							i = false;
						}
					}
					if (i) {
						i = type != 1073741824
						    && type != 33554432;
					}
					if (i) {
						vBuffer.append('\n');
					}
				}
			}
		}
	}

	/**
	 * Splits each leaf into groups that each end at a type 33554432 segment, and gives every
	 * segment in a group the largest ascent found in it. Check boxes, images that pass checkID,
	 * avatars and the first font of each segment all count; type 1073741824 segments do not. Fonts
	 * of 12 and an image of 20, followed by a break, give all three segments 20.
	 */
	void calcAscent(final V2CResItem vResItem) {
		final V2CResRect[] vlRects = this.vlRects;
		if (null != vlRects) {
			for (final V2CResRect r : vlRects) {
				r.calcAscent(vResItem);
			}
		} else {
			final V2CHeaderTextSegment[] vlResElements = this.vlResElements;
			if (null != vlResElements) {
				int nGroupStart = 0;
				int nAscent = 0;
				final int nSize = vlResElements.length;
				for (int i = 0; i < nSize; i++) {
					final V2CHeaderTextSegment vSegment = vlResElements[i];
					final int nType = vSegment.getType();
					if (nType == 131072
					    && vSegment.getSubType() == 2) {
						final int nBoxHeight = V2CCheckBoxRenderer.getBoxHeight();
						if (nBoxHeight > nAscent) {
							nAscent = nBoxHeight;
						}
					} else if (nType == 4194304) {
						if (((V2CImageTextSegment)vSegment).checkID(vResItem)) {
							final int nImgHeight = ((V2CImageTextSegment)vSegment).getHeight();
							if (nImgHeight > nAscent) {
								nAscent = nImgHeight;
							}
						}
					} else if (nType == 16777216) {
						final int nAvaSize = V2CAbstractThreadPanel.nSNSAvatarSize;
						if (nAvaSize > nAscent) {
							nAscent = nAvaSize;
						}
					} else if (nType == 33554432) {
						// A group ending at a break with nothing measured yet takes the break
						// segment's own font ascent.
						if (nAscent <= 0) {
							final V2CSSFont[] lFont = vSegment.getFonts();
							if (null != lFont) {
								final V2CSSFont vFont = lFont[0];
								if (vFont.nAscent > nAscent) {
									nAscent = vFont.nAscent;
								}
							}
						}
						for (int nStart = nGroupStart; nStart <= i; nStart++) {
							vlResElements[nStart].setAscent(nAscent);
						}
						nGroupStart = i + 1;
						nAscent = 0;
					} else if (nType != 1073741824) {
						final V2CSSFont[] lFont = vSegment.getFonts();
						if (null != lFont) {
							final V2CSSFont vFont = lFont[0];
							if (vFont.nAscent > nAscent) {
								nAscent = vFont.nAscent;
							}
						}
					}
				}
				// Segments after the last break form a final group.
				for (int i = nGroupStart; i < nSize; i++) {
					vlResElements[i].setAscent(nAscent);
				}
			}
		}
	}

	boolean isAutoMargin() {
		return bMarginLeftAuto || bMarginRightAuto;
	}

	/**
	 * A negative (percentage) width also counts as a limit.
	 */
	boolean isWidthLimited() {
		return nWidth != 0 || nMaxWidth > 0;
	}

	void calcWidths(final int nAvailWidth, final int[] nlWidth) {
		calcWidths(nAvailWidth, nlWidth, true);
	}

	/**
	 * With bTest set, the available width is narrowed to a fixed or maximum width plus margins and
	 * padding, but never below nMinFullWidth. Horizontal parents pass false because they have
	 * already worked out each child's exact share. Every entry written includes the node's own
	 * margins and padding.
	 */
	void calcWidths(int nAvailWidth, final int[] nlWidth, final boolean bTest) {
		final int nHMarginPad = this.nHMarginPad;
		if (bTest) {
			if (nWidth > 0 && nWidth + nHMarginPad < nAvailWidth) {
				nAvailWidth = nWidth + nHMarginPad;
			}
			if (nMaxWidth > 0 && nMaxWidth + nHMarginPad < nAvailWidth) {
				nAvailWidth = nMaxWidth + nHMarginPad;
			}
			if (nAvailWidth < nMinFullWidth) {
				nAvailWidth = nMinFullWidth;
			}
		}
		if (!isRectContainer()) {
			nlWidth[iSeqNum] = nAvailWidth;
		} else {
			final int nAvail = nAvailWidth - nHMarginPad;
			final V2CResRect[] vlRects = this.vlRects;
			final int nRectsLength = vlRects.length;

			// Each child is laid out at the inner width. A child that comes out wider sets nAvail0
			// to its own width, with the last such child winning, and then all children are laid
			// out again at nAvail0.
			if (bVertical) {
				int nAvail0 = nAvail;
				for (int i = 0; i < nRectsLength; i++) {
					final V2CResRect vRect = vlRects[i];
					vRect.calcWidths(nAvail, nlWidth, true);
					if (nlWidth[vRect.iSeqNum] > nAvail) {
						nAvail0 = nlWidth[vRect.iSeqNum];
					}
				}
				if (nAvail0 > nAvail) {
					for (int i = 0; i < nRectsLength; i++) {
						vlRects[i].calcWidths(nAvail0, nlWidth, true);
					}
				}
				nlWidth[iSeqNum] = nAvail0 + nHMarginPad;
			} else {
				final boolean bGroupThumbnail = V2CAbstractThreadPanel.bGroupThumbnail;
				final int[] nlAvailPX = new int[nRectsLength];
				int nRemainingPX = nAvail;
				int nPercentAppend = 0;
				final int[] nlRectWidths = new int[nRectsLength];

				// Base widths. A fixed child gets min(width, max) plus padding. A percentage child
				// gets its share of nAvailWidth, capped the same way: 400 at -2500 with padding 10
				// gives 110. A variable child starts at its minimum and is counted as growable
				// unless its maximum leaves no room. Each child's floor is its minimum full width,
				// kept in nlRectWidths.
				int nVariableCount = 0;
				for (int i = 0; i < nRectsLength; i++) {
					final V2CResRect vRect = vlRects[i];
					if (!bGroupThumbnail && vRect.bThumbnail) {
						continue;
					}
					final int nWdth_ = vRect.nWidth;
					final int nWdthMin = vRect.nMinFullWidth;
					final int nMaxWdth = vRect.nMaxWidth;
					int nRectWidth = 0;
					nlRectWidths[i] = nWdthMin;
					if (nWdth_ > 0) {
						int nWdth = nWdth_;
						if (nMaxWdth > 0 && nWdth > nMaxWdth) {
							nWdth = nMaxWdth;
						}
						nRectWidth = nWdth + vRect.nHMarginPad;
						if (nRectWidth < nWdthMin) {
							nRectWidth = nWdthMin;
						}
					} else if (nWdth_ < 0) {
						nPercentAppend -= nWdth_;
						int nWdth = (int)(nAvailWidth * (-nWdth_ / 10000f));
						if (nMaxWdth > 0 && nWdth > nMaxWdth) {
							nWdth = nMaxWdth;
						}
						nRectWidth = nWdth + vRect.nHMarginPad;
						if (nRectWidth < nWdthMin) {
							nRectWidth = nWdthMin;
						}
					} else {
						if (nMaxWdth <= 0
						    || nMaxWdth + vRect.nHMarginPad > nWdthMin) {
							nVariableCount++;
						}
						nRectWidth = nWdthMin;
					}
					nRemainingPX -= nRectWidth;
					nlAvailPX[i] = nRectWidth;
				}

				// assign remaining place to auto element(s)
				if (nRemainingPX > 0) {
					if (nVariableCount > 0) {
						// Spreads the leftover evenly, with the rounding remainder going to the
						// first child of the round. 100 px over three children gives 100 - 66 =
						// 34, then 66 - 33 = 33, then 33. Children capped at their maximum stop
						// counting, and the loop repeats while space and uncapped children remain.
						while (nRemainingPX > 0 && nVariableCount > 0) {
							final float nAppend = 1f * nRemainingPX / nVariableCount;
							int nVarCount0 = nVariableCount;
							nVariableCount = 0;
							for (int i = 0; i < nRectsLength; i++) {
								final V2CResRect vRect = vlRects[i];
								if (!bGroupThumbnail && vRect.bThumbnail) {
									continue;
								}
								if (vRect.nWidth == 0) {
									final int nMaxWdth = vRect.nMaxWidth;
									final int nHMarginPad_ = vRect.nHMarginPad;
									final int nAvlPX = nlAvailPX[i];
									if (nMaxWdth <= 0
									    || nAvlPX < nMaxWdth + nHMarginPad_) {
										--nVarCount0;
										int nIncr = nRemainingPX
										    - (int)(nAppend * nVarCount0);
										if (nMaxWdth > 0
										    && nAvlPX + nIncr > nMaxWdth + nHMarginPad_) {
											nIncr = nMaxWdth + nHMarginPad_ - nAvlPX;
										} else {
											++nVariableCount;
										}
										nlAvailPX[i] += nIncr;
										nRemainingPX -= nIncr;
									}
								}
							}
						}
					} else if (nPercentAppend > 0) {
						int nWidth0 = 0;
						for (int i = nRectsLength - 1; i >= 0; i--) {
							final V2CResRect vRect = vlRects[i];
							if (!bGroupThumbnail && vRect.bThumbnail) {
								continue;
							}
							final int nWdth = vRect.nWidth;
							if (nWdth != 0) {
								final int nHMargin = vRect.nMarginLeft
								    + vRect.nPadLeft
								    + vRect.nPadRight
								    + vRect.nMarginRight;
								if (nWdth > 0) {
									nWidth0 += nWdth * 10000 + nHMargin * 10000;
								} else if (nWdth < 0) {
									nWidth0 += (-nAvailWidth * nWdth + nHMargin * 10000);
								}
							}
						}
						if (nWidth0 >= nAvail * 10000) {
							for (int i = nRectsLength - 1; i >= 0; i--) {
								final V2CResRect vRect = vlRects[i];
								if (!bGroupThumbnail && vRect.bThumbnail) {
									continue;
								}
								if (vRect.nWidth < 0) {
									nlAvailPX[i]++;
									if (--nRemainingPX <= 0) break;
								}
							}
						}
					}
				} else if (nRemainingPX < 0 && nPercentAppend > 0) {
					for (int j = 0; j < nRectsLength; j++) {
						boolean bGoAway = false;
						for (int i = 0; i < nRectsLength; i++) {
							final V2CResRect vRect = vlRects[i];
							if (!bGroupThumbnail && vRect.bThumbnail) {
								continue;
							}
							final int nWdth_ = vRect.nWidth;
							if (nWdth_ < 0) {
								final int nMinWidth = nlAvailPX[i] - nlRectWidths[i];
								if (nMinWidth > 0) {
									int nDecr = -(int)(1f * nMinWidth * nWdth_ / nPercentAppend);
									if (nDecr == 0) nDecr = 1;
									if (nRemainingPX + nDecr > 0) {
										nDecr = -nRemainingPX;
									}
									nlAvailPX[i] -= nDecr;
									nRemainingPX += nDecr;
									if (nRemainingPX >= 0) {
										bGoAway = true;
										break;
									}
								} else {
									nPercentAppend += nWdth_;
									if (nPercentAppend <= 0) {
										bGoAway = true;
										break;
									}
								}
							}
						}
						if (bGoAway || nRemainingPX >= 0) {
							break;
						}
					}
				}
				// Children are laid out at their final shares without bTest. Skipped thumbnail
				// children leave their slots untouched.
				int nWidth = 0;
				for (int i = 0; i < nRectsLength; i++) {
					final V2CResRect vRect = vlRects[i];
					if (!bGroupThumbnail && vRect.bThumbnail) {
						continue;
					}
					vRect.calcWidths(nlAvailPX[i], nlWidth, false);
					nWidth += nlWidth[vRect.iSeqNum];
				}
				nlWidth[iSeqNum] = nWidth + nHMarginPad;
			}
		}
	}

	int getMinFullWidth() {
		return nMinFullWidth;
	}

	/**
	 * Needs nHMarginPad from checkAutoMargin. A container uses its children's combined minimum. A
	 * leaf uses nMinWidth0, or else 200 when it holds a type 1073741824 segment and 30 otherwise.
	 * The result is raised to nMinWidth0 and to the fixed width capped by the maximum. A leaf with
	 * nWidth 50, maximum 40 and padding 10 caches max(30, 40) + 10 = 50.
	 */
	int calcMinFullWidth() {
		final int nHMarginPad = this.nHMarginPad;
		int nResult = 0;
		final V2CResRect[] vlRects = this.vlRects;
		if (null != vlRects) {
			nResult = calcMinFullWidth(vlRects, bVertical);
		} else {
			final V2CHeaderTextSegment[] vlResElements = this.vlResElements;
			if (null != vlResElements) {
				if (nMinWidth0 <= 0) {
					boolean bOtherTextEmphasize = false;
					for (int i = 0; i < vlResElements.length; i++) {
						if (vlResElements[i].getType() == 1073741824) {
							bOtherTextEmphasize = true;
							break;
						}
					}
					nResult = bOtherTextEmphasize
					    ? 200
					    : 30;
				} else {
					nResult = nMinWidth0;
				}
			}
		}
		if (nResult < nMinWidth0) {
			nResult = nMinWidth0;
		}
		final int nWidth = this.nWidth;
		if (nWidth > 0) {
			int nResult_ = nWidth;
			if (nMaxWidth > 0 && nMaxWidth < nWidth) {
				nResult_ = nMaxWidth;
			}
			if (nResult < nResult_) nResult = nResult_;
		}
		nMinFullWidth = nResult + nHMarginPad;
		return nResult + nHMarginPad;
	}

	/**
     * Returns the <code>V2CResRect</code> in this container that
     * is rendered at (<code>nX</code>, <code>nY</code>).
     * @param nX X.
     * @param nY Y.
     * @param nlWidths an array of widths of each container rect.
     * @param nlHeights an array of height of each container rect.
     * @return the <code>V2CResRect</code> in this container that
     * is rendered at (<code>nX</code>, <code>nY</code>).
     */
	V2CResRect getRectAt(final int nX, final int nY, final int[] nlWidths, final int[] nlHeights) {
		final V2CResRect[] vlRects = this.vlRects;
		if (null != vlRects) {
			final int nSize = vlRects.length;
			if (nSize == 0) return null;
			if (bVertical) {
				int nY0 = 0;
				int nY1 = 0;
				V2CResRect vRect = null;
				for (int i = 0; i < nSize; i++) {
					vRect = vlRects[i];
					nY1 = nY0;
					nY0 += nlHeights[vRect.getSeqNum()];
					if (nY <= nY0) break;
				}
				return vRect.getRectAt(nX, nY - nY1, nlWidths, nlHeights);
			} else {
				int nX0 = 0;
				int nX1 = 0;
				V2CResRect vRect = null;
				for (int i = 0; i < nSize; i++) {
					vRect = vlRects[i];
					nX1 = nX0;
					nX0 += nlWidths[vRect.getSeqNum()];
					if (nX <= nX0) break;
				}
				return vRect.getRectAt(nX - nX1, nY, nlWidths, nlHeights);
			}
		} else {
			final V2CHeaderTextSegment[] vlResElements = this.vlResElements;
			if (null != vlResElements) {
				return this;
			}
		}
		return null;
	}

	/**
	 * Per-layer background position. Each percentage flag selects the free-space formula in
	 * getBGPosition for its axis.
	 */
	private static class BGPos {
		boolean bBGPosXPct;
		boolean bBGPosYPct;
		float fBGPosX;
		float fBGPosY;
	}

}
