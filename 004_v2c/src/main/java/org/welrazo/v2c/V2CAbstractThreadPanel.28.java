package org.welrazo.v2c;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import javax.swing.JPanel;
import javax.swing.event.PopupMenuListener;

public abstract class V2CAbstractThreadPanel
		extends JPanel
		implements ActionListener,
		AdjustmentListener,
		KeyListener,
		MouseWheelListener,
		V2CPanel,
		PopupMenuListener,
		V2CImagePopupParent,
		V2CKeyPopupMenu {
	
	static V2CLinkTextSegment		vGestureLinkTextSegment;
	
	final boolean					bPopup, bNewThread;
	
	V2CThreadItem					vtiThreadItem;
	
	V2CThreadRes					vtrThreadRes;
	
	V2CAbstractThreadPanel			vtpParent;
	
	V2CPopupPanel					vppChild;
	
	int								nMode;
	
	V2CThreadGallery				vThreadGallery;
	
	boolean							bShowNGRes;
	
	Point							pPopupMenu;
	
	ActiveShape						asPopupMenu;
	
	boolean							bDrawWritePreview;
	
	V2CThreadStyle					vThreadStyle;
	
	volatile int[]					nlDisplayIndex;
	
	int								nDisplayIndex;
	
	boolean							bSelectionActive;
	
	ClickPosition					cpSelStart, cpSelEnd;
	
	V2CResItem						vResItemOfSelWritePreview;
	
	V2CLinkTextSegment				ltsImagePopup;
	
	boolean							bSTIMSet;
	
	/**
	 * Returns null when no response is checked, and an empty array when the checked responses hold
	 * no links.
	 */
	V2CLink[] getLinkInCheckedRes() {
		V2CLink[] link = null;
		V2CThreadRes vtrThreadRes = this.vtrThreadRes;
		int[] n = vtrThreadRes.getCheckedResNums();
		if (n != null && n.length != 0) {
			ArrayList<V2CLink> list = new ArrayList<V2CLink>();
			V2CResItem vri;
			int i, j, k = n.length;
			for (i = 0; i < k; ++i) {
				vri = vtrThreadRes.getResItem(n[i]);
				if (vri != null) {
					V2CLinkTextSegment[] vlts = vri.getLinkTextSegments();
					if (vlts != null && vlts.length != 0) {
						for (j = 0; j < vlts.length; ++j) {
							list.add(vlts[j].getLink(false));
						}
					}
				}
			}
			link = (V2CLink[]) list.toArray(new V2CLink[list.size()]);
		}
		return link;
	}
	
	V2CLink[] getLinkInSelectedText() {
		V2CLinkTextSegment vlts[] = getLinkTextSegmentInSelectedText();
		if (vlts == null || vlts.length == 0) {
			return null;
		}
		V2CLink link[] = new V2CLink[vlts.length];
		for (int i = 0; i < vlts.length; ++i) {
			link[i] = vlts[i].getLink(false);
		}
		return link;
	}
	
	String[] getLinkURLStringInSelectedText() {
		V2CLinkTextSegment vlts[] = getLinkTextSegmentInSelectedText();
		if (vlts == null || vlts.length == 0) {
			return null;
		}
		String[] str = new String[vlts.length];
		for (int i = 0; i < vlts.length; ++i) {
			str[i] = vlts[i].getURLString();
		}
		return str;
	}
	
	V2CLinkTextSegment[] getLinkTextSegmentInSelectedText() {
		if (!isSelectionActive()) {
			return null;
		}
		return (V2CLinkTextSegment[]) getLinkTextSegmentInSelectedText(cpSelStart.iRes, cpSelStart.getMessageCharIndex(), cpSelEnd.iRes, cpSelEnd.getMessageCharIndex(), false);
	}
	
	private V2CLinkTextSegment[] getLinkTextSegmentInSelectedText(int iResBegin, int iCharBegin, int iResEnd, int iCharEnd) {
		return (V2CLinkTextSegment[]) getLinkTextSegmentInSelectedText(iResBegin, iCharBegin, iResEnd, iCharEnd, false);
	}
	
	V2CTextSegment[] getIDLinkTextSegmentInSelectedText() {
		if (!isSelectionActive()) {
			return null;
		}
		return getLinkTextSegmentInSelectedText(cpSelStart.iRes, cpSelStart.getMessageCharIndex(), cpSelEnd.iRes, cpSelEnd.getMessageCharIndex(), true);
	}
	
	/**
	 * Walks the displayed responses in display order, plus the write preview slot when it is
	 * drawn, and collects the link segments between two positions. With bFromNewest the order runs
	 * from high to low response numbers, so every comparison flips. The array type follows bIDLink
	 * so callers can cast the result. Returns null when nothing matches.
	 */
	private V2CTextSegment[] getLinkTextSegmentInSelectedText(int iResBegin, int iCharBegin, int iResEnd, int iCharEnd, boolean bIDLink) {
		boolean bFromNewest = getShowFromNewest();
		int nDisplayIndex = this.nDisplayIndex;
		// The field is volatile and may be replaced, so a local copy keeps one array for the whole
		// loop.
		int[] nlDisplayIndex = this.nlDisplayIndex;
		ArrayList<V2CTextSegment> list = new ArrayList<V2CTextSegment>();
		int i, iRes, k;
		for (i = 0; i <= nDisplayIndex; ++i) {
			// The extra pass after the last display index stands for the write preview, numbered
			// getNRes().
			if (i == nDisplayIndex) {
				if (!bDrawWritePreview) {
					break;
				}
				iRes = vtrThreadRes.getNRes();
			} else {
				iRes = nlDisplayIndex[i];
			}
			if (bFromNewest ? iRes >  iResBegin : iRes <  iResBegin) {
				continue;
			}
			if (bFromNewest ? iRes <  iResEnd : iRes >  iResEnd) {
				break;
			}
			V2CResItem vri = getGenResItem(iRes);
			if (vri == null || !(bShowNGRes || vri.isNotNG())) {
				continue;
			}
			boolean bSTIFirst = (iRes == iResBegin);
			boolean bSTILast = (iRes == iResEnd);
			V2CTextSegment[] vts = vri.getMessages();
			k = vri.getMessageCount();
			for (int j = 0; j < k; j++) {
				V2CTextSegment vts2 = vts[j];
				// segment type 4: ID link, 8: link
				if (vts2.getType() == (bIDLink ? 4 : 8)) {
					// In the first response only segments ending after iCharBegin count. In the
					// last, scanning stops at the first segment starting at or after iCharEnd.
					if (!bSTIFirst || iCharBegin < vts2.getSegmentEndIndex()) {
						if (bSTILast && iCharEnd <= vts2.getSegmentStartIndex()) {
							break;
						}
						list.add(vts2);
					}
				}
			}
		}
		if ((k = list.size()) == 0) {
			return null;
		}
		return bIDLink ? (V2CTextSegment[]) list.toArray(new V2CTextSegment[k]) : (V2CLinkTextSegment[]) list.toArray(new V2CLinkTextSegment[k]);
	}
	
	/**
	 * Starts from the image popup link if there is one. Otherwise a forward search starts at the
	 * new mark, wrapping to 0 past the end, and a backward search starts at the last response.
	 * Returns null when the popup link has no response index.
	 */
	V2CLinkTextSegment getNextLinkTextSegment(boolean bForward) {
		V2CThreadRes vtrThreadRes = this.vtrThreadRes;
		V2CLinkTextSegment vlt = ltsImagePopup;
		int iNMRes = vtrThreadRes.getNewMarkPos();
		int iNextRes;
		boolean bFound;
		if (vlt != null) {
			iNextRes = vlt.getResIndex();
			if (iNextRes < 0) {
				return null;
			}
			// With a starting link, a forward search must first pass that link before any match
			// counts. A backward search is ready at once.
			bFound = !bForward;
		} else {
			if (bForward) {
				iNextRes = iNMRes;
				if (iNextRes >= vtrThreadRes.getNRes()) {
					iNextRes = 0;
				}
			} else {
				iNextRes = vtrThreadRes.getNRes() - 1;
			}
			bFound = true;
		}
		boolean bFromNewest = getShowFromNewest();
		int nDisplayIndex = this.nDisplayIndex;
		int[] nlDisplayIndex = this.nlDisplayIndex;
		int iRes;
		V2CResItem vri;
		// last matching link seen so far when searching backwards
		V2CLinkTextSegment vltLast = null;
		for (int i = 0; i < nDisplayIndex; ++i) {
			iRes = nlDisplayIndex[i];
			// A forward search skips responses that come before the start response in display
			// order.
			if (bForward && !(bFromNewest ? iRes <= iNextRes : iRes >= iNextRes)) {
				continue;
			}
			vri = vtrThreadRes.getResItem(iRes);
			if (vri == null || !(bShowNGRes || vri.isNotNG())) {
				continue;
			}
			if (bForward) {
				if (!bFound) {
					if (bFromNewest ? iRes < iNextRes : iRes > iNextRes) {
						bFound = true;
					}
				}
			} else if (!bForward) {
				// A backward search stops once it is past the start response and returns the last
				// match seen before it.
				if (bFromNewest ? iRes < iNextRes : iRes > iNextRes) {
					return vltLast;
				}
			}
			V2CTextSegment[] vts = vri.getMessages();
			int k = vri.getMessageCount();
			lMessage: for (int j = 0; j < k; j++) {
				V2CTextSegment vts2 = vts[j];
				if (vts2 instanceof V2CLinkTextSegment) {
				} else {
					continue lMessage;
				}
				if (bForward) {
					if (!bFound) {
						if (vts2 == vlt) {
							bFound = true;
						}
						continue lMessage;
					}
				} else {
					if (vts2 == vlt) {
						return vltLast;
					}
				}
				V2CLinkTextSegment vlt2 = (V2CLinkTextSegment) vts2;
				if (vlt2.isNGURL()) {
					continue lMessage;
				}
				V2CLink vl = vlt2.getLink(false);
				// A link qualifies when it is being fetched or has a cached image, or when its
				// response is at or after the new mark and it either got a 503 or, with no link
				// object yet, is an image link.
				if (!(vl != null && (vl.isChecking() || vl.hasImageCache()) || iRes >= iNMRes && (vl != null ? vl.getResponseCode() == 503 : vlt2.isImageLink()))) {
					continue lMessage;
				}
				if (bForward) {
					return vlt2;
				} else {
					vltLast = vlt2;
				}
			}
		}
		// A backward search without a starting link returns the last match in the whole list.
		// Every other search that ends here found nothing.
		return !bForward && vlt == null ? vltLast : null;
	}
	
	void stopDownloadingLink() {
		V2CLink link = getLinkOfPopup();
		if (link != null && link.isChecking()) {
			link.stopDownloading();
		}
	}
	
	void showAnimeController() {
		V2CLinkTextSegment vlts = getLinkTextSegmentOfPopup();
		V2CLink vl = vlts.getLink(false);
		if (vl != null) {
			Rectangle rect = null;
			if (nMode == 0) {
				rect = asPopupMenu.getShape().getBounds();
			} else if (nMode == 2) {
				V2CGalleryEntry vge = vThreadGallery.gePopupWindow;
				if (vge != null) {
					rect = vge.getRect();
				}
			}
			if (rect != null) {
				V2CImageSet vis = vl.getThumbnail();
				if (vis != null) {
					// The controller is placed at the lower left corner of the link's shape or
					// gallery entry.
					vis.showAnimeController(this, convertPointToScreenX(new Point(rect.x, rect.y + rect.height), this));
				}
			}
		}
	}
	
	private V2CThreadItem getThreadItemOfPopupLink() {
		V2CLinkTextSegment vlts = getLinkTextSegmentOfPopup();
		if (vlts != null) {
			return V2CParseLinkResult.parseAndGetThreadItem(vlts.getURLString());
		}
		return null;
	}
	
	private V2CTextSegment getTextSegmentOfPopup() {
		// mode 0: popup over a shape in the text, mode 2: popup in the gallery
		if (nMode == 0) {
			return asPopupMenu != null ? asPopupMenu.getTextSegment() : null;
		} else if (nMode == 2) {
			V2CGalleryEntry vge = vThreadGallery.gePopupWindow;
			return vge != null ? vge.getLinkTextSegment() : null;
		}
		return null;
	}
	
	private V2CTextSegment getActionTextSegment(boolean bGesture) {
		return bGesture ? vGestureLinkTextSegment : getTextSegmentOfPopup();
	}
	
	private V2CLink getActionLink(boolean bGesture) {
		V2CTextSegment vts = getActionTextSegment(bGesture);
		return vts instanceof V2CURLHolder ? ((V2CURLHolder) vts).getLink(false) : null;
	}
	
	String getActionLinkString(boolean bGesture) {
		V2CTextSegment vts = getActionTextSegment(bGesture);
		return vts instanceof V2CURLHolder ? ((V2CURLHolder) vts).getURLString() : null;
	}
	
	String getLinkStringOfPopup() {
		return getActionLinkString(false);
	}
	
	private V2CLink getLinkOfPopup() {
		return getActionLink(false);
	}
	
	private V2CLinkTextSegment getActionLinkTextSegment(boolean bGesture) {
		return bGesture ? vGestureLinkTextSegment : getLinkTextSegmentOfPopup();
	}
	
	private V2CLinkTextSegment getLinkTextSegmentOfPopup(V2CTextSegment vts) {
		if (vts instanceof V2CLinkTextSegment) {
			return (V2CLinkTextSegment) vts;
		} else if (vts instanceof V2CThumbnailImageTextSegment) {
			return ((V2CThumbnailImageTextSegment) vts).getLinkTextSegment();
		}
		return null;
	}
	
	private V2CLinkTextSegment getLinkTextSegmentOfActiveShape(ActiveShape activeShape) {
		return getLinkTextSegmentOfPopup(activeShape.getTextSegment());
	}
	
	private V2CLinkTextSegment getLinkTextSegmentOfPopup() {
		return getLinkTextSegmentOfPopup(getTextSegmentOfPopup());
	}
	
	/**
	 * Uses the stored popup point for gestures, then the gesture origin from the event, and last
	 * the current mouse location.
	 */
	Point getActionPoint(ActionEvent event, boolean bGesture) {
		Point point = bGesture ? pPopupMenu : null;
		if (point == null) {
			point = V2CAction.getGestureOrigin(event);
		}
		return point != null ? point : V2CSwingUtil.getMouseLocation(this);
	}
	
	void showSendToFolderMenu() {
		if (bNewThread) {
			return;
		}
		V2CSendToFolderMenu menu = new V2CSendToFolderMenu(vtiThreadItem);
		V2CPopupListener.showPopup(menu, null, this);
	}
	
	/**
	 * The set drops links shared by several responses. iNow is read once so every segment is
	 * resolved against the same time.
	 */
	Set createImageCacheArray(boolean bTweetImage) {
		int iNow = V2CApp.getCurrentIntTime();
		HashSet hs = new HashSet();
		for (int i = 0; i < nDisplayIndex; ++i) {
			int iRes = nlDisplayIndex[i];
			V2CResItem vri = vtrThreadRes.getResItem(iRes);
			if (vri == null || !(bShowNGRes || vri.isNotNG())) {
				continue;
			}
			if (bTweetImage) {
				if (!(vri instanceof V2CTweetItem)) {
					continue;
				}
				V2CTweetItem vti = (V2CTweetItem) vri;
				V2CLink vl = vti.getLink();
				if (vl != null && vl.hasImageCache()) {
					hs.add(vl);
				}
				vl = vti.getRetweetLink();
				if (vl != null && vl.hasImageCache()) {
					hs.add(vl);
				}
			} else {
				V2CTextSegment[] vts = vri.getMessages();
				int k = vri.getMessageCount();
				for (int j = 0; j < k; j++) {
					V2CTextSegment vts2 = vts[j];
					if (vts2 instanceof V2CLinkTextSegment) {
						V2CLink vl = ((V2CLinkTextSegment) vts2).getLink(iNow);
						if (vl != null && vl.hasImageCache()) {
							hs.add(vl);
						}
					}
				}
			}
		}
		return hs;
	}
	
	boolean isSelectionActive() {
		// A selection counts only when both ends are set, so callers can use cpSelStart and
		// cpSelEnd right after this check.
		return bSelectionActive && cpSelStart != null && cpSelEnd != null;
	}
	
	/**
	 * While a child thread panel is shown, the selection belongs to it, so it is cleared there.
	 */
	void unselect() {
		if (vppChild instanceof V2CAbstractThreadPanel) {
			((V2CAbstractThreadPanel) vppChild).unselect();
		} else {
			clearSelectionInfo(true);
		}
	}
	
	void clearSelectionInfo(boolean bRepaint) {
		bSelectionActive = false;
		setSelTextIM(false);
		cpSelStart = null;
		cpSelEnd = null;
		vResItemOfSelWritePreview = null;
		if (bRepaint) {
			forceRepaint();
		}
	}
	
	void setSelTextIM(boolean b) {
		setSelTextIM(b, false);
	}
	
	/**
	 * Only the root panel switches the input map, and child panels forward the call upward.
	 * bSTIMSet keeps textSelected from being called again with the same state.
	 */
	private void setSelTextIM(boolean b, boolean bFromChild) {
		if (vtpParent != null) {
			vtpParent.setSelTextIM(b, true);
		} else {
			if (b != bSTIMSet) {
				V2CInputMap.textSelected(this, b);
				bSTIMSet = b;
			}
		}
	}
	
	int getTotalLength(int iRes) {
		// indices from 1073741823 on stand for the footer
		if (iRes < 1073741823) {
			return getTotalLength(getGenResItem(iRes));
		}
		V2CResStyle vrs = vThreadStyle.getFooterStyle(bPopup);
		return vrs != null ? vrs.getStringLength(null, vtiThreadItem) : 0;
	}
	
	int getTotalLength(V2CResItem vri) {
		if (vri == null) {
			return 0;
		}
		V2CResStyle vrs = getResStyle(vri);
		return vrs != null ? vrs.getStringLength(vri, vtiThreadItem) : 0;
	}
	
	String getString(int iRes) {
		if (iRes < 1073741823) {
			return getString(getGenResItem(iRes));
		}
		V2CResStyle vrs = vThreadStyle.getFooterStyle(bPopup);
		return vrs != null ? vrs.getString(null, vtiThreadItem) : null;
	}
	
	String getString(V2CResItem vri) {
		if (vri == null) {
			return null;
		}
		V2CResStyle vrs = getResStyle(vri);
		return vrs.getString(vri, vtiThreadItem);
	}
	
	/**
	 * The positions may come in either order and are swapped first. Across responses the result is
	 * the tail of the first, the filtered responses between, and the head of the last, joined by
	 * newlines with the final newline removed. Example: "abc" from char 1 to "xyz" up to char 2
	 * gives "bc\nxy".
	 */
	String getString(ClickPosition cpSelStart, ClickPosition cpSelEnd) {
		if (cpSelStart == null || cpSelEnd == null) {
			return null;
		}
		if (cpSelStart.compareTo(cpSelEnd) > 0) {
			ClickPosition cpTmp = cpSelStart;
			cpSelStart = cpSelEnd;
			cpSelEnd = cpTmp;
		}
		int iAnResStart = cpSelStart.iRes;
		int iAnResEnd = cpSelEnd.iRes;
		if (iAnResStart == iAnResEnd) {
			String str = getString(iAnResStart);
			int i;
			// A start past the end of the text yields an empty string, and the end is clamped to
			// the length.
			if (str == null || cpSelStart.iChar >= (i = str.length())) {
				return "";
			}
			return str.substring(cpSelStart.iChar, Math.min(cpSelEnd.iChar, i));
		}
		StringBuffer sb = new StringBuffer(1024);
		int i, j;
		String str = getString(iAnResStart);
		if (str != null) {
			j = str.length();
			sb.append(str.substring(Math.min(cpSelStart.iChar, j)));
			sb.append('\n');
		}
		boolean bFromNewest = getShowFromNewest();
		int nDisplayIndex = this.nDisplayIndex;
		int[] nlDisplayIndex = this.nlDisplayIndex;
		boolean bPopup = this.bPopup;
		for (i = 0; i < nDisplayIndex; ++i) {
			int iRes = nlDisplayIndex[i];
			if (bFromNewest ? iRes >= iAnResStart : iRes <= iAnResStart) {
				continue;
			} else if (bFromNewest ? iRes <= iAnResEnd : iRes >= iAnResEnd) {
				break;
			}
			V2CResItem vri = vtrThreadRes.getResItem(iRes);
			// Without bShowNGRes, responses that the NG word matrix makes transparent are left
			// out.
			if (!(bShowNGRes ? vri != null : !V2CNGWordMatrix.isTransparent(vri, bPopup))) {
				continue;
			}
			str = getString(vri);
			if (str != null) {
				sb.append(str);
				sb.append('\n');
			}
		}
		i = iAnResEnd;
		str = getString(vtrThreadRes.getResItem(i));
		if (str != null) {
			j = str.length();
			sb.append(str.substring(0, Math.min(cpSelEnd.iChar, j)));
			sb.append('\n');
		}
		if (sb.length() > 0) {
			sb.setLength(sb.length() - 1);
		}
		return sb.toString();
	}
	
	/**
	 * A shape counts as footer when its root is the root of the footer style.
	 */
	private boolean isFooterShape(ActiveShape as) {
		V2CResRect vrr = as.getResRect();
		V2CResStyle vrs = vThreadStyle.getFooterStyle(bPopup);
		return vrr != null && vrs != null && vrr.getRoot() == vrs.getRoot();
	}
}
