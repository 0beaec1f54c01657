package org.welrazo.v2c;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashSet;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.event.PopupMenuListener;

public abstract class V2CAbstractThreadPanel
	extends JPanel
	implements
		ActionListener,
		AdjustmentListener,
		KeyListener,
		MouseWheelListener,
		V2CPanel,
		PopupMenuListener,
		V2CImagePopupParent,
		V2CKeyPopupMenu
{
	V2CThreadItem vtiThreadItem;
	V2CThreadRes vtrThreadRes;
	V2CPopupPanel vppChild;
	int nMode;

	/**
	 * Carries the redraw arguments to the event dispatch thread when imageThumbnailUpdated runs on
	 * another thread.
	 */
	private class ThumbnailUpdater
		implements
			Runnable
	{
		Rectangle rRect;
		V2CTextSegment vTextSegment;
		boolean bSelected;
		ThumbnailUpdater(Rectangle rRect, V2CTextSegment vTextSegment, boolean bSelected)
		{
			this.rRect = rRect;
			this.vTextSegment = vTextSegment;
			this.bSelected = bSelected;
		}
		public void run()
		{
			redrawThumbnail(rRect, vTextSegment, bSelected);
		}
	}

	int lineHeight;

	static boolean bDrawNewMark;

	final boolean bPopup;

	final boolean bNewThread;

	V2CThreadGallery vThreadGallery;
	boolean bOneLineMode;
	int iBookMark = -1;
	int nBookMarkHeight;
	int nNewMarkHeight;

	/**
	 * Guards the mode-dependent thumbnail and gallery updates in imageThumbnailCreated;
	 * insertThumbnail expects its caller to hold it.
	 */
	final Object oDrawLock = new byte[0];
	boolean bImageChanged;
	boolean bDrawWritePreview;
	int nDrawTime;
	static boolean bGroupThumbnail;

	V2CThreadStyle vThreadStyle;

	int nScale;
	double dScale;

	JScrollBar jsbVertical;
	int lastVerticalScrollBarValue;

	final ArrayList<ActiveShape> alShapes = new ArrayList<ActiveShape>();

	int nHeaderExHeight;
	int nHeaderHeight;
	int nGalleryHeight;

	volatile int[] nlDisplayIndex;

	volatile int[] nlNLines;

	int nDisplayIndex;

	final ViewPosition vpDispPos = new ViewPosition();
	final ViewPosition vpCurrentPos = new ViewPosition();
	final ViewPosition vpCurrentPos0 = new ViewPosition();

	int iCurrentRes2 = -1;
	int iCurrentLine2;
	int iCurrentOffset2;
	boolean bCurrentEdge2;

	boolean bSelectionActive;
	ClickPosition cpSelStart;
	ClickPosition cpSelEnd;
	boolean bSelDragged;

	String sSeparatorText;
	static Color cSelectedImageColor;

	/**
	 * return string value of skin tag
	 */
	String getSkinTagString(int tag)
	{
		// Tags outside 1 to 10 return null.
		String ret = null;

		switch(tag){
		case 1:  // board name
			ret = vtiThreadItem.getBBS().getName(vtiThreadItem.getBoardItem());
			break;
		case 2:  // board title
			ret = vtiThreadItem.getBoardItem().getName();
			break;
		case 3:  // thread title
			ret = bNewThread ? getNewThreadTitle() : vtiThreadItem.getTitle();
			break;
		case 4:
			ret = V2CMiscUtil.stringValueOf(vtrThreadRes.getNRes());
			break;
		case 5:
			ret = V2CMiscUtil.stringValueOf(vtrThreadRes.getRemoteResThreshold());
			break;
		case 6:
			ret = V2CMiscUtil.stringValueOf(vtrThreadRes.getNumResAfterNewMark());
			break;
		case 7:
			ret = V2CMiscUtil.stringValueOf(vtrThreadRes.getNumResAfterNewMarkNoNG());
			break;
		case 8:  // log size
			ret = V2CMiscUtil.stringValueOf(vtiThreadItem.getLogSize());
			break;
		case 9:  // log size (KB)
			// Integer division truncates, so 2047 bytes gives 1.
			ret = V2CMiscUtil.stringValueOf(vtiThreadItem.getLogSize()/1024);
			break;
		case 10:
			ret = sSeparatorText;
			break;
		}
		return ret;
	}

	private int getStringWidth(String str)
	{
		Graphics2D g = getBufferGraphics();
		if(g == null){
		        g = (Graphics2D)this.getGraphics();
		}
		// Without any Graphics the width falls back to 0.
		if(g == null) return 0;

		V2CSSFont[] styles = vThreadStyle.getMessageFont();
		g.setFont(styles[0].getAwtFont());
		Rectangle2D r2 = V2CFont.getStringBounds(styles, 0, str, 0, str.length(), g.getFontRenderContext(), nScale == 0);

		// Both Graphics sources yield a Graphics owned here, so it is disposed before returning.
		g.dispose();
		return (int)r2.getWidth();
	}

	void setLinksToGallery()
	{
		vThreadGallery.setLinks(createGalleryEntries());
	}

	/**
	 * Collects one entry per distinct cached image, in res order, skipping NG res and NG links.
	 */
	V2CGalleryEntry[] createGalleryEntries()
	{
		int t = V2CApp.getCurrentIntTime();
		ArrayList<V2CGalleryEntry> alEntries = new ArrayList<V2CGalleryEntry>();
		HashSet<V2CSHA1Value> hsSHA1s = new HashSet<V2CSHA1Value>();

		V2CThreadRes tr = vtrThreadRes;
		int nres = tr.getNRes();
		for(int j = 0; j < nres; j++){
			V2CResItem item = tr.getResItem(j);
			if(item == null || !item.isNotNG()) continue;
			V2CTextSegment[] converted = item.getMessages();
			// Locks the segment array so the message count and the elements stay consistent while
			// iterating.
			synchronized(converted){
				int n = item.getMessageCount();
				for(int k = 0; k < n; k++){
					V2CTextSegment seg = converted[k];
					if(seg.getType() != 8) continue;  // link segments only
					V2CLinkTextSegment linkseg = (V2CLinkTextSegment)seg;
					if(linkseg.isNGURL()) continue;
					V2CLink vl = linkseg.getLink(t);
					if(vl == null || !vl.hasImageCache()) continue;
					V2CSHA1Value sha1 = vl.createSHA1Value();
					// The same image linked from several res keeps only its first occurrence.
					if(hsSHA1s.contains(sha1)) continue;
					alEntries.add(new V2CGalleryEntry(item, vl, linkseg));
					hsSHA1s.add(sha1);
				}
			}
		}

		return alEntries.toArray(new V2CGalleryEntry[alEntries.size()]);
	}

	void checkGalleryHeight(boolean forceResize)
	{
		int height = vThreadGallery.calcHeight(getRealDrawingRect());
		// The scroll bar is resized only when the gallery height changes, unless forced.
		if(forceResize || height != nGalleryHeight){
			nGalleryHeight = height;
			resizeScrollBar();
		}
	}

	void imageThumbnailCreated(V2CLink vl)
	{
		boolean bInserted = false;

		synchronized(oDrawLock){
			if(nMode == 0){
				if(V2CLink.getCreateThumbnail()){
					bInserted = insertThumbnail(vl);
				}
			}else
			if(nMode == 2){
				if(vThreadGallery != null){
					if(!vThreadGallery.contains(vl)){
						setLinksToGallery();
					}
					checkGalleryHeight(false);
					repaintDrawingArea();
				}
			}
		}

		// The child popup is told only when no thumbnail was inserted here.
		if(!bInserted && vppChild instanceof V2CThreadPopup){
			((V2CThreadPopup)vppChild).imageThumbnailCreated(vl);
		}

		if(!bPopup){
			V2CThreadPanel.notifyLinkStateChangeForFloatingPopup(vl, true);
		}
	}

	abstract boolean checkContentHeight();

	private boolean insertThumbnail(V2CLink vl)
	{
		// synchronized(oDrawLock){} にしておく

		boolean bInserted = false;
		boolean bMatch = false;
		V2CResItem prevItem = null;

		synchronized(alShapes){
			for(int j = 0; j < alShapes.size(); j++){
				ActiveShape s = alShapes.get(j);
				if(s.getType() == 8){  // link
					V2CLinkTextSegment vts = (V2CLinkTextSegment)s.getTextSegment();
					if(vts != null && vts.getLink(false) == vl){
						bMatch = true;
						int resindex = vts.getResIndex();
						V2CResItem item = vtrThreadRes.getResItem(resindex);
						// Consecutive shapes of the same res create its thumbnail once.
						if(item != null && item != prevItem){
							prevItem = item;
							if(item.createThumbNail(vts)){
								bInserted = true;
								imageInserted(resindex, false);

								if(vppChild instanceof V2CThreadPopup){
									((V2CThreadPopup)vppChild).imageInserted(resindex, true);
								}
							}
						}
					}
				}
			}
		}
		// The remembered position is taken before the content height is rechecked, so the view can
		// be kept after the insert.
		if(bInserted && !bPopup){
			rememberViewPosition();
			checkContentHeight();
		}

		if(bMatch){
			bImageChanged = true;
			repaint();
		}
		return bInserted;
	}

	boolean imageThumbnailUpdated(V2CImageSet vis)
	{
		// In gallery mode the gallery alone handles the update; shapes and the child popup are not
		// checked.
		if(nMode == 2){
			return vThreadGallery.imageThumbnailUpdated(vis);
		}

		boolean bMatch = false;
		synchronized(alShapes){
			int n = alShapes.size();
			for(int j = 0; j < n; j++){
				ActiveShape a = alShapes.get(j);
				V2CTextSegment s = a.getTextSegment();
				boolean bHit = false;
				int type = a.getType();
				int subtype = s.getSubType();

				if(type == 536870912){
					// other subtypes are always redrawn
					bHit = true;
					if(subtype == 0){
						V2CSSSPTextSegment ss = (V2CSSSPTextSegment)s;
						if(ss.getImage() != vis) bHit = false;
					}else if(subtype == 1){
						V2CAvatarTextSegment avatar = (V2CAvatarTextSegment)s;
						if(avatar.getImage() != vis) bHit = false;
					}
				}else
				if(type == 16777216){  // tweet icon
					V2CResItem item = a.getResItem();
					if(item.isNotNG() && item instanceof V2CTweetItem){
						V2CTweetItem tw = (V2CTweetItem)item;
						if(tw.getImage() == vis) bHit = true;
					}
				}else if(type == 16){  // thumbnail image
					V2CThumbnailImageTextSegment ti = (V2CThumbnailImageTextSegment)s;
					if(ti.getImage() == vis) bHit = true;
				}else if(type == 4194304){  // inline message image
					if(s instanceof V2CInlineMsgImgTextSegment){
						bHit = true;
					}
				}else if(type == 131072){  // highlighted ID
					if(subtype == 11 || subtype == 12){
						bHit = true;
					}
				}
				if(!bHit) continue;

				Rectangle clip = a.getShape().getBounds();

				boolean bSelected = false;
				if((bSelectionActive || bSelDragged) && a.isMessage()){
					if(type == 16){
						V2CResItem item = a.getResItem();
						int nres = item.getResIndex();
						int nres0 = cpSelStart.iRes;
						int nres1 = cpSelEnd.iRes;
						// Res strictly between the selection ends are wholly selected; at an end
						// the segment's character index is compared, with the start inclusive and
						// the end exclusive.
						if(nres > nres0 && nres < nres1){
							bSelected = true;
						}else if(nres == nres0 || nres == nres1){
							int istyle = getResStyle(item).getMessageCharIndex(item, vtiThreadItem);
							int isegmentstart = s.getSegmentStartIndex();
							bSelected = (nres != nres0 || isegmentstart + istyle >= cpSelStart.iChar)
								&& (nres != nres1 || isegmentstart + istyle < cpSelEnd.iChar);
						}
					}
				}

				{
					// Painting must happen on the event dispatch thread, so other callers queue
					// the redraw.
					if(EventQueue.isDispatchThread()){
						redrawThumbnail(clip, s, bSelected);
					}else{
						EventQueue.invokeLater(new ThumbnailUpdater(clip, s, bSelected));
					}
				}
				bMatch = true;
			}
		}

		// Nested popups are updated recursively; any match there counts as a match.
		if(vppChild instanceof V2CAbstractThreadPanel){
			V2CAbstractThreadPanel vtp = (V2CAbstractThreadPanel)vppChild;
			if(vtp.imageThumbnailUpdated(vis)) bMatch = true;
		}

		return bMatch;
	}

	/**
	 * Repaints only the one image whose shape bounds equal rectClip; it does nothing in mode 1.
	 */
	void redrawThumbnail(Rectangle rectClip, V2CTextSegment vts, boolean bSelected)
	{
		if(nMode == 1){
			return;
		}

		// Nothing is drawn when the shape lies outside the visible area.
		Rectangle rect1 = rectClip.intersection(getRealDrawingRect());
		if(rect1.width <= 0 || rect1.height <= 0){
			return;
		}

		V2CImageSet img = null;
		V2CTweetItem twItem = null;
		boolean bPrincipalImage = true;
		int n = alShapes.size();
		for(int j = 0; j < n; j++){
			ActiveShape a = alShapes.get(j);
			int type = a.getType();
			if(type != 536870912
			&& type != 16
			&& type != 16777216
			&& type != 4194304
			&& type != 131072
			) continue;

			if(a.getTextSegment() == vts){
				// Only the shape whose bounds equal the clip is redrawn, even if the same segment
				// has other shapes.
				if(!rectClip.equals(a.getShape())) continue;

				int subtype = vts.getSubType();
				if(type == 536870912){
					if(subtype == 0){
						V2CSSSPTextSegment vtssp = (V2CSSSPTextSegment)vts;
						img = vtssp.getImage(nDrawTime);
					}else if(subtype == 1){
						V2CAvatarTextSegment avatar = (V2CAvatarTextSegment)vts;
						img = avatar.getImage();
					}
				}else
				if(type == 16777216){
					twItem = (V2CTweetItem)a.getResItem();
				}else
				if(type == 16){
					V2CThumbnailImageTextSegment tiseg = (V2CThumbnailImageTextSegment)vts;
					img = tiseg.getImage();
				}else
				if(type == 4194304){
					if(!(vts instanceof V2CInlineMsgImgTextSegment)) continue;
					bPrincipalImage = false;
					V2CInlineMsgImgTextSegment inseg = (V2CInlineMsgImgTextSegment)vts;
					img = inseg.getImageSet();
				}else
				if(type == 131072){
					if(subtype != 11 && subtype != 12) continue;
					V2CResItem item = a.getResItem();
					if(item != null){
						boolean bDup = subtype == 11;
						String id = bDup ? item.getIDForDupCheck2() : item.getAuxString();
						// IDs of 4 characters or fewer are never highlighted.
						if(id != null && id.length() > 4){
							V2CBoardItem b = vtiThreadItem.getBoardItem();
							V2CIDHighlightItem idItem = b.getIDHighlightColorItem(id, bDup);
							if(idItem != null){
								bPrincipalImage = false;
								img = idItem.getImage();
							}
						}
					}
				}

				break;
			}
		}

		if(img == null && twItem == null) return;

		Graphics2D g2d = (Graphics2D)getGraphics();
		if(g2d == null) return;  // なんでいきなりnull?
		g2d.setClip(rect1);
		AffineTransform g2dscale = null;

		if(nScale != 0){
			g2dscale = g2d.getTransform();
			double d = dScale;
			// Scales about the point (x+1, y+1), which stays fixed: with d = 0.5 and x = 99 the
			// translation is 50, and 100 maps to 50 + 50 = 100.
			AffineTransform at = new AffineTransform(d, 0, 0, d, (1d - d) * (rectClip.x + 1), (1d - d) * (rectClip.y + 1));
			g2d.transform(at);
		}
		if(img != null){
			if(bPrincipalImage){
				drawThumbnailImage(g2d, rectClip, img);
			}else{
				drawInlineMsgImg(g2d, rectClip, img);
			}
		}
		if(twItem != null){
			drawTwitterIcon(g2d, rectClip.x, rectClip.y, twItem);

			if(twItem.isFavorited()){
				// Converts the res position into view coordinates by subtracting the current
				// scroll value.
				int y = calcResPos(twItem.getResIndex()) - lastVerticalScrollBarValue;

				Shape clip = g2d.getClip();
				g2d.setClip(rectClip);
				g2d.drawImage(getFavoritedMark(), 2, y, null);
				g2d.setClip(clip);
			}
		}
		if(nScale != 0){
			g2d.setTransform(g2dscale);
		}

		// The overlay is filled after the transform is restored, so it covers the unscaled
		// rectangle.
		if(bSelected && !bGroupThumbnail){
			g2d.setColor(cSelectedImageColor);
			g2d.fill(rectClip);
		}
		g2d.dispose();
	}

	void checkThumbnailKey()
	{
		int n = vtrThreadRes.getNRes();
		for(int j = 0; j < n; j++){
			V2CResItem item = vtrThreadRes.getResItem(j);
			if(item == null) continue;

			V2CTextSegment[] converted = item.getMessages();
			int len = item.getMessageCount();
			for(int k = 0; k < len; k++){
				V2CTextSegment vts = converted[k];
				if(vts instanceof V2CLinkTextSegment){
					V2CLinkTextSegment lts = (V2CLinkTextSegment)vts;
					lts.checkThumbnailKey();
				}
			}
		}
	}

	/**
	 * Only edge mode records a position; otherwise only the flag changes and restoreViewPosition2
	 * does nothing.
	 */
	void rememberViewPosition2(boolean bEdge)
	{
		bCurrentEdge2 = bEdge;

		ArrayList<ActiveShape> alShapes = this.alShapes;

		Rectangle rect = getRealDrawingRect();
		ActiveShape aNearestShape = null;

		if(bEdge){
			int y = rect.y + rect.height;
			int ii = alShapes.size();
			// Scans backward for the last res shape whose top is above the bottom edge.
			while(--ii >= 0){
				ActiveShape a = alShapes.get(ii);
				if(a.getResItem() == null) continue;

				Shape r = a.getShape();
				if(r instanceof Rectangle2D){
					int top = (int)((Rectangle2D)r).getY();
					if(top < y){
						aNearestShape = a;
						iCurrentOffset2 = y - top;
						break;
					}
				}
			}
			if(aNearestShape == null){
				iCurrentRes2 = -1;
				return;
			}

			V2CResItem r1 = aNearestShape.getResItem();
			iCurrentRes2 = r1.getResIndex();

			if(!aNearestShape.isMessage()){
				iCurrentLine2 = 0;
			}else{
				int offset = aNearestShape.getTextSegment().getSegmentStartIndex();
				String s1 = r1.toString();
				int line = 1;
				// Counts newlines before the segment start; the header line counts as 1 unless
				// one-line mode is on.
				if(bOneLineMode) line--;
				int iCR = 0;
				// 改行文字を数えて行番号を求める
				while((iCR = s1.indexOf('\n', iCR)) >= 0 && iCR < offset){
					line++;
					// Without this step indexOf would find the same newline again and never
					// advance.
					iCR++;  // Lfの次のindexからサーチを再開。
				}
				iCurrentLine2 = line;
			}
		}
	}

	void restoreViewPosition2()
	{
		// An index that is unset or no longer in range leaves the view unchanged.
		if(iCurrentRes2 < 0 || iCurrentRes2 >= vtrThreadRes.getNRes()) return;

		if(bCurrentEdge2){
			// Rebuilds the offset from line count and pixel offset, then measures it from the
			// bottom edge.
			int pos = iCurrentLine2 * lineHeight  + iCurrentOffset2;

			if(bCurrentEdge2){
				Rectangle rect = getRealDrawingRect();
				pos -= rect.height + rect.y;
			}
			int v = calcDispPos(iCurrentRes2, pos);

			vpDispPos.setPosition(iCurrentRes2, -pos);
			setLastVerticalScrollBarValue(v);
		}

	}

	ActiveShape getActiveShapeAt(Point pt)
	{
		// When shapes overlap, the first in list order wins.
		if(pt == null) return null;

		ArrayList<ActiveShape> alShapes = this.alShapes;
		for(int ii = 0; ii < alShapes.size(); ii++){
			ActiveShape ashp = alShapes.get(ii);
			Shape shp = ashp.getShape();
			if(shp != null && shp.contains(pt)) return ashp;
		}
		return null;
	}

	V2CResItem getResItemAt(int y)
	{
		int[] rinfo = getResInfoAt(y);
		V2CResItem item = (rinfo != null) ? vtrThreadRes.getResItem(rinfo[0]) : null;
		return item;
	}

	/**
	 * @return null or int[ res-index, yoffset ]
	 */
	int[] getResInfoAt(int y)
	{
		// Converts the screen y into unscaled content coordinates.
		if(nScale != 0){
			y /= dScale;
		}
		// y becomes a negative distance; the loop adds res heights until the sum turns positive.
		// E.g. margin 10, scroll 100, y 50, no headers: n = -140, and heights 60, 60, 60 give -80,
		// -20, 40, so the hit is the third res at offset 40.
		y = getTopMargin() - jsbVertical.getValue() - y;

		int newmarkpos = vtrThreadRes.getNewMarkPos();

		boolean bNewMark = nNewMarkHeight > 0;
		int iBookMark = this.iBookMark;
		boolean bBookMark = nBookMarkHeight > 0 && iBookMark >= 0;
		boolean bPopup = this.bPopup;

		boolean bNewmarkEntered = true;
		boolean bBookmarkEntered = true;
		boolean bNewSort = getShowFromNewest();

		int len = nDisplayIndex;
		if(len <= 0) return null;

		int[] lres = nlDisplayIndex;
		int[] nlines = nlNLines;

		if(bNewMark) bNewmarkEntered = false;
		if(bBookMark) bBookmarkEntered = false;

		int n = y + nHeaderExHeight + nHeaderHeight;
		int k = 0;
		while(k < len){
			// new mark height added in this step; removed again if the hit is in this res
			int nnewmarkadd = 0;
			// The new mark belongs above the next res once it crosses newmarkpos; the direction
			// depends on newest-first order.
			if(k + 1 < len){
				int i = lres[k + 1];
				if(!bNewmarkEntered
				&& (bNewSort ? (i < newmarkpos) : (i >= newmarkpos))){
					bNewmarkEntered = true;
					nnewmarkadd = nNewMarkHeight;
					n += nnewmarkadd;
				}
			}

			if(!bBookmarkEntered
			&& lres[k] >= iBookMark){
				bBookmarkEntered = true;
				n += nBookMarkHeight;
			}
			// Popups index line counts by display position, other panels by res number.
			int i = bPopup ? k : lres[k];
			i = nlines[i];
			// Negative line counts are heights stored with their sign flipped, so the absolute
			// value is used.
			n += (i >= 0) ? i : -i;
			if(n > 0){
				n -= nnewmarkadd;
				break;
			}
			k++;
		}

		// A y past all res falls into the write preview, whose line count sits at index nres.
		if(n <= 0 && bDrawWritePreview){
			int nres = vtrThreadRes.getNRes();
			int i = nlines[nres];  // プレビューのDAT行数を加算
			i = (i >= 0) ? i : -i;
			return new int[]{ nres, n + i };
		}
		// A y past the end is clamped to the last displayed res.
		return new int[]{ lres[Math.min(k, len - 1)], n };
	}

	void rememberViewPosition()
	{
		rememberViewPosition(vpCurrentPos);
	}

	void rememberViewPosition(ViewPosition vp)
	{
		vp.setPosition(vpDispPos);
	}

	void saveViewPosition()
	{
		ViewPosition vp = vpDispPos;
		vtiThreadItem.setViewPos(vp.iRes, vp.iResOffset);
	}

	/**
	 * Sums the heights of res displayed before nres; if nres is not found, falls back to the last
	 * displayed res.
	 */
	void rememberResPosition(int nres)
	{
		int pos = getTopMargin() - jsbVertical.getValue();

		boolean bNewSort = getShowFromNewest();
		int len = nDisplayIndex;
		int[] lres = nlDisplayIndex;
		int[] nlines = nlNLines;

		int k = 0;
		while(k < len){
			int i = lres[k];
			if(bNewSort ? i <= nres : i >= nres) break;

			pos += nlines[i];

			k++;
		}

		if(k == len){
			k--;
			pos -= nlines[lres[k]];
		}
		if(nBookMarkHeight > 0
		&& iBookMark >= 0 && nres > iBookMark){
			pos += nBookMarkHeight;
		}
		if(bDrawNewMark
		&& (bNewSort ? nres <= vtrThreadRes.getNewMarkPos() : nres >= vtrThreadRes.getNewMarkPos())){
			pos += nNewMarkHeight;
		}
		vpCurrentPos.setPosition(nres, pos);
	}

	/**
	 * Returns a display position, not a res number; it is clamped to the last entry.
	 */
	int getBottomResIndex()
	{
		int i = jsbVertical.getValue() + jsbVertical.getVisibleAmount();
		int k = 0;
		int n = getTopMargin();
		n -= i;
		int l = nDisplayIndex;
		int[] lres = nlDisplayIndex;
		int[] nlines = nlNLines;
		boolean bPopup = this.bPopup;
		// Stops at the first res whose bottom reaches within one pixel of the visible bottom.
		while(k < l && n <= 1){
			i = bPopup ? k : lres[k];
			i = nlines[i];
			n += (i >= 0) ? i : -i;
			k++;
		}
		if(k == l) k--;
		return k;
	}

	void returnToJumpPosition()
	{
		if(vpCurrentPos0.isDefined()) goToPosition(vpCurrentPos0);
	}
}
