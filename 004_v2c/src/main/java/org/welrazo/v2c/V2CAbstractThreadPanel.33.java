package org.welrazo.v2c;

import java.awt.Component;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelListener;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuListener;

public abstract class V2CAbstractThreadPanel extends JPanel
               implements ActionListener, AdjustmentListener, KeyListener,
                          MouseWheelListener, V2CPanel, PopupMenuListener,
                          V2CImagePopupParent, V2CKeyPopupMenu {

	int lineHeight;
	static boolean bOmitOriginalRes;
	static boolean bNoTextPUForEmptyResPU;

	V2CThreadItem vtiThreadItem;
	V2CThreadRes vtrThreadRes;
	final boolean bTwitter;

	V2CThreadStyle vThreadStyle;

	final boolean bPopup;
        V2CPopupPanel vppChild;
        boolean bShowNGRes;
        boolean bPointerInsidePopupShape;
        ActiveShape asPopupWindow;
        int nPopupType;
        int iResToMark;
        int nTweetFilterMask;
        boolean bDrawWritePreview;

        V2CPopupPos getPopupPos(Point point, Shape shape, Component comp, boolean bMouse) {
		Rectangle re = shape.getBounds();
		// Keeps the popup anchor at least 4 px inside the right edge of the shape. For example,
		// pointer x 100 on a shape spanning 50..90 gives min(104, 86) = 86.
		int x = Math.min(point.x + 4, re.x + re.width - 4);
                int y = re.y;
		if (bMouse) {
			double d = Math.pow(1.2, V2CThreadPopup.nDefaultScale);
			V2CResRect rrect = vThreadStyle.getRootRect(true);
			// Lifts the anchor by one scaled line plus the root margin and padding. For example,
			// nDefaultScale 2 gives d = 1.44, and with line height 16, margin 2 and padding 2 the
			// lift is 28.8, so y 100 becomes (int) 71.2 = 71.
			y -= (lineHeight + rrect.nMarginTop + rrect.nPadTop) * d;
		}
		Point pp = convertPointToScreenX(point, comp);
		Point pp2 = convertPointToScreenX(new Point(x, y), comp);
		// Only the origin of the bounds is moved to screen coordinates; width and height are kept
		// as they are.
		Point pp3 = convertPointToScreenX(new Point(re.x, re.y), comp);
		re.x = pp3.x;
		re.y = pp3.y;
		return new V2CPopupPos(pp, pp2, re);
	}

	/**
	 * On UNIX inside a popup, a screen location equal to the local location is treated as
	 * unconverted, so the popup window's own location is added as the offset.
	 */
	private Point getLocationOnScreenX() {
		Point p = getLocationOnScreen();
		if (V2CApp.isUNIX() && bPopup) {
			if (p.equals(getLocation())) {
				Window w = ((V2CThreadPopup) this).jwPopupWindow;
				if (w != null) {
					SwingUtilities.convertPoint(this, p, w);
					Point p2 = w.getLocation();
					p.translate(p2.x, p2.y);
				}
			}
		}
		return p;
	}

	/**
	 * Same correction as getLocationOnScreenX, applied only when the point comes from this panel.
	 * The caller's point is copied and never modified.
	 */
	private Point convertPointToScreenX(Point point, Component from) {
		Point p = new Point(point);
		SwingUtilities.convertPointToScreen(p, from);
		if (V2CApp.isUNIX() && bPopup && from == this) {
			if (p.equals(point)) {
				Window w = ((V2CThreadPopup) this).jwPopupWindow;
				if (w != null) {
					SwingUtilities.convertPoint(from, p, w);
					Point p2 = w.getLocation();
					p.translate(p2.x, p2.y);
				}
			}
		}
		return p;
	}

	private boolean checkContainsVisibleRes(int[] ntblResNos) {
		return checkContainsVisibleRes(ntblResNos, 1);
	}

	/**
	 * A null table never counts. With bNoTextPUForEmptyResPU off, any non-null table counts, even
	 * an empty one. Otherwise at least minRes entries must be visible: missing items are always
	 * skipped, and NG-transparent items are skipped unless bShowNGRes.
	 */
	private boolean checkContainsVisibleRes(int[] ntblResNos, int minRes) {
		if (ntblResNos == null) return false;
		if (! bNoTextPUForEmptyResPU) return true;
		V2CThreadRes vres = vtrThreadRes;
		boolean bShowNGRes = this.bShowNGRes;
		for (int i = ntblResNos.length - 1, nRes = 0; i >= 0; i--) {
			V2CResItem ri = vres.getResItem(ntblResNos[i]);
			if (bShowNGRes) { if (ri == null) continue; }
                        else if (V2CNGWordMatrix.isTransparent(ri, true)) continue;
			if (++nRes >= minRes) return true;
                }
                return false;
        }

	boolean resNumPopup(ActiveShape asItem, MouseEvent e) {
		Shape shape = asItem.getShape();
		Point point = e.getPoint();
		Component comp = e.getComponent();
		if (shape != null && shape.contains(point)) {
			String type;
			// Alt takes priority over Ctrl/Meta, and a plain click gives the default reference
			// popup.
			if (e.isAltDown()) {
				type = "IP";
			} else if (V2CSwingUtil.isControlMetaDown(e)) {
				type = "SP";
			} else {
				type = "ZP";
			}
	                return performResPopupAction(asItem, e, type, false);
		}
		return false;
	}

	boolean ngReasonPopup(ActiveShape asItem, MouseEvent e) {
		Shape shape = asItem.getShape();
		Point point = e.getPoint();
		Component comp = e.getComponent();
		if (shape != null && shape.contains(point)) {
			V2CPopupPos posInfo = getPopupPos(point, shape, comp, true);
			V2CResItem ri = getResItem(asItem);
			if (ri != null) {
				V2CResItem riParent;
				// from stays -1 unless the NG cause is a valid res that comes before this one.
				// Only then is the cause shown together with this res.
				int from = -1;
				int n = ri.getResIndex();
				int to = n;
				if ((riParent = ri.getNGCause()) != null) {
					n = riParent.getResIndex();
					if (n >= 0 && n < to) {
						from = n;
						to = ri.getResIndex();
					}
				}
				int[] ntblResNos;
				if (from < 0) {
					// With no earlier cause, the single res is shown and no res is marked (-1).
					ntblResNos = new int[] { to };
					to = -1;
				} else {
					ntblResNos = new int[] { from, to };
				}
				vppChild = new V2CThreadPopup(this, 1/*NGReason*/,
				                              posInfo, ntblResNos, to, true);
			}
			// The shape is claimed and true returned even when no res item was found.
			this.asPopupWindow = asItem;
			bPointerInsidePopupShape = true;
			return true;
		}
		return false;
	}

	private boolean miscResPopup(ActiveShape asItem, MouseEvent e, String actStr) {
		Shape shape = asItem.getShape();
		Point point = e.getPoint();
		if (shape != null && shape.contains(point)) {
			if ((actStr = V2CMouseClickManager.checkOverAction(actStr, e)) == null) return false;
	                return performResPopupAction(asItem, e, actStr, false);
		}
		return false;
	}

	private boolean performResPopupAction(ActiveShape asItem, MouseEvent e, String action, boolean ignore) {
	                return performResPopupAction(asItem, e, action, ignore, (char)0);
	}

	private boolean performResPopupAction(ActiveShape asItem, MouseEvent e,
	                                      String action,
	                                      boolean ignore,
	                                      char secondary) {
	                return performResPopupAction(asItem, e.getPoint(), e.getComponent(),
	                                             action, ignore, secondary);
	}

	private boolean performResPopupAction(ActiveShape asItem,
	                                      Point point, Component comp,
	                                      String action,
	                                      boolean ignore,
	                                      char secondary) {
		V2CResItem ri = getResItem(asItem);
		if (ri == null) return false;
		Shape shape = asItem.getShape();
		V2CThreadItem vitem = vtiThreadItem;
		V2CThreadRes vres = vtrThreadRes;
		V2CPopupPos posInfo = getPopupPos(point, shape, comp, true);
		int[] ntblResNos;
		int n = ri.getResIndex();
		String noMatch = null;

		if (action.equals("ZP") || action.equals("SP")) {
			if (bTwitter) return false;
			// Hovering the res this back-reference popup already marks does nothing but still
			// consumes the event.
			if (bPopup && nPopupType == 0/*BackReferenceRes*/ && n == iResToMark) return true;
			boolean bRootRes = action.equals("SP");
			boolean om = bOmitOriginalRes;
			if (bRootRes) {
				ntblResNos = new int[] { n };
			} else {
				ntblResNos = vres.getReferenceNumber(n, !om);
			}
			// The "SP" table and an omitted-original table need one entry; otherwise the table
			// must hold at least two. Failing this shows the no-match text only when empty-popup
			// text is enabled.
			if (! checkContainsVisibleRes(ntblResNos) || ntblResNos.length < (bRootRes || om ? 1 : 2)) {
				if (! bNoTextPUForEmptyResPU) noMatch = "参照レスなし";
			} else {
				vppChild = new V2CThreadPopup(this, 0/*BackReferenceRes*/,
				                              posInfo, ntblResNos, bRootRes ? -1 : n, bRootRes);
			}

		} else if (action.equals("NP")) {
			if (bTwitter) return false;
			String name = ri.getNameString();
			if (name == null) return true;
			// Default names get no same-name popup unless ignore is set.
			if (! ignore && isNoName(ri)) return true;
			if (bPopup && nPopupType == 2/*SameNameRes*/) {
				V2CResItem r = vres.getResItem(iResToMark);
				if (r !=null) {
					String s = r.getNameString();
					if (s != null && s.equals(name)) return true;
				}
			}
			ntblResNos = vres.getResOfName(ri);
			// The write preview is the res at index getNRes, so a table holding only it still pops
			// up.
			boolean bWritePreview = bDrawWritePreview && n == vres.getNRes();
			if (checkContainsVisibleRes(ntblResNos) &&
			    (ntblResNos.length > 1 || bWritePreview && ntblResNos.length == 1)) {
				vppChild = new V2CThreadPopup(this, 2/*SameNameRes*/,
				                              posInfo, ntblResNos, n);
			} else if (! bNoTextPUForEmptyResPU) {
				noMatch = "同名レスなし";
			}

		} else if (action.equals("RP") ||
		           action.equals("MP") ||
		           action.equals("UP") || action.equals("TP") ||
		           action.equals("CP")) {
			// Twitter-only actions return false on other boards, while the same-popup checks below
			// return true.
			if (! bTwitter) return false;
			V2CTwitterThreadRes vtres = (V2CTwitterThreadRes) vres;
			V2CTweetItem item = (V2CTweetItem) ri;
			boolean bSameNameTweet = action.equals("UP");
			boolean bTweetsAt = action.equals("TP");
			if ((bSameNameTweet || bTweetsAt) &&
			    bPopup && nPopupType == 2/*SameNameTweet*/) {
				V2CTweetItem i = vtres.getTweetItem(iResToMark);
				if (i != null) {
					long uid = V2CTwitterBBS.getUserID(i, secondary);
					// Users with no positive ID never count as the same user, so they always get a
					// fresh popup.
					if (uid > 0 &&
					    uid == V2CTwitterBBS.getUserID(item, secondary)) return true;
				}
			}
			// Type 3 is used unless the action is "UP", which opens as a same-name popup (2).
			int ityp = 3;
			if (action.equals("CP")) {
				ntblResNos = vtres.getReplyChain(item);
			} else if (action.equals("MP")) {
				ntblResNos = vtres.getTweetsOfUser(item, secondary, null, true, false,
				                                   nTweetFilterMask);
			} else {
				ntblResNos = vtres.getTweetsOfUser(item, secondary, null,
				                                   ! bSameNameTweet && ! bTweetsAt,
				                                   ! bSameNameTweet && bTweetsAt,
				                                   nTweetFilterMask);
				if (bSameNameTweet) {
					ityp = 2/*SameNameTweet*/;
				}
			}
			boolean bWritePreview = bDrawWritePreview && n == vres.getNRes();
			if (checkContainsVisibleRes(ntblResNos) &&
			    (ntblResNos.length > 1 || bWritePreview && ntblResNos.length == 1)) {
				vppChild = new V2CThreadPopup(this, ityp, posInfo, ntblResNos, n);
			} else if (! bNoTextPUForEmptyResPU) {
				noMatch = "ポップアップするTweetがありません";
			}

		} else if (action.equals("SU")) {
			if (! bTwitter) return false;
			String userName = V2CTwitterBBS.getUserName((V2CTweetItem) ri, secondary);
			if (userName != null) {
				V2CTwitterBBS.createSearchThread(
					V2CTwitterBBS.addSearchFooter(
				  "from:" + userName + " OR @" + userName), userName + "検索", true);
			}

		} else if (action.equals("UT")) {
			if (! bTwitter) return false;
			V2CTwitterBBS.openUserTimeline((V2CTweetItem) ri, secondary, true, vitem, "");

		} else if (action.equals("XU")) {
			if (! bTwitter) return false;
			V2CTwitterBBS.openUserExt((V2CTweetItem) ri, secondary);

		} else if (action.equals("UI")) {
			if (! bTwitter) return false;
			V2CTwitterBBS.showUserInfo((V2CTweetItem) ri, (char)0, vitem);

		} else if (action.equals("IP")) {
			if (bTwitter) return false;
			String idString = ri.getIDForDupCheck2();
			// IDs of four characters or fewer are treated as no ID, and the event is consumed.
			if (idString == null || idString.length() <= 4) return true;

			V2CBoardItem bitem = vitem.getBoardItem();
			V2CIDHighlightItem vid = bitem.getIDHighlightColorItem(idString, true);
			String orgIDString = (vid != null ? vid.getOriginalID() : idString);

			// Inside a same-ID popup, nothing new is listed. The original ID text appears only
			// when the ID has an alias.
			if (bPopup && nPopupType == 5/*SameIDRes*/) {
				if (bitem.getIDAlias(idString, true) == null) return true;
				noMatch = "元ID：" + orgIDString;
			} else {
				ntblResNos = vres.getResOfID(n, idString);
				boolean bWritePreview = bDrawWritePreview && n == vres.getNRes();
				if (checkContainsVisibleRes(ntblResNos) &&
				    (ntblResNos.length > 1 || bWritePreview && ntblResNos.length == 1)) {
					vppChild = new V2CThreadPopup(this, 5/*SameIDRes*/,
					                              posInfo, ntblResNos, n);
				} else {
					// When the board has an alias for this ID, the original ID is shown even if
					// empty-popup text is disabled.
					String aliasString = bitem.getIDAlias(idString, true);
					if (! bNoTextPUForEmptyResPU) {
						noMatch = "同一IDレスなし";
						if (aliasString != null) {
							noMatch += "\n（元ID：" + orgIDString + '）';
						}
					} else if (aliasString != null) {
						noMatch = "元ID：" + orgIDString;
					}
				}
			}

		} else if (action.equals("AP")) {
			if (bTwitter) return false;
			String idString = ri.getIDForDupCheck2();
			if (idString == null || idString.length() <= 4) return true;

			V2CBoardItem bitem = vitem.getBoardItem();
			// Without an alias there is nothing to list, so the event is consumed silently.
			if (bitem.getIDAlias(idString, true) == null) return true;
			V2CIDHighlightItem vid = bitem.getIDHighlightColorItem(idString, true);
			String orgIDString = (vid != null ? vid.getOriginalID() : idString);

			if (bPopup && nPopupType == 6/*SameIDAliasRes*/) {
				noMatch = "元ID：" + orgIDString;
			} else {
				ntblResNos = vres.getResOfIDAlias(n, idString);
				// Alias popups need two visible entries, since one entry would be only this res.
				if (checkContainsVisibleRes(ntblResNos, 2)) {
					vppChild = new V2CThreadPopup(this, 6/*SameIDAliasRes*/,
					                              posInfo, ntblResNos, n);
				} else {
					if (! bNoTextPUForEmptyResPU) {
						noMatch = "同一ID別名レスなし\n（元ID：" + orgIDString + '）';
					} else {
						noMatch = "元ID：" + orgIDString;
					}
				}
			}

		} else if (action.equals("GP")) {
			if (bTwitter) return false;
			ntblResNos = ri.getAllResRef(vres);
			if (checkContainsVisibleRes(ntblResNos)) {
				vppChild = new V2CThreadPopup(this, 9,
				                              posInfo, ntblResNos, n);
			} else if (! bNoTextPUForEmptyResPU) {
				noMatch = "参照レスなし";
			}
		}
		// Shared tail: show any no-match text, then mark this shape as the popup owner. The event
		// is always consumed here, even when nothing was shown.
		if (noMatch != null) textPopup(noMatch, point, shape, comp);
		this.asPopupWindow = asItem;
		bPointerInsidePopupShape = true;
		return true;
	}

	boolean snsAvatarPopup(ActiveShape asItem, MouseEvent e) {
		return miscResPopup(asItem, e, "si");
	}

	boolean namePopup(ActiveShape asItem, MouseEvent e) {
		String typ = "nm";
		if (bTwitter) {
			// On Twitter, sub-type 128 selects "su"; every other name shape uses "sn".
			typ = (asItem.getType2() == 128 ? "su" : "sn");
		}
		return miscResPopup(asItem, e, typ);
	}

	boolean idPopup(ActiveShape asItem, MouseEvent e) {
		return miscResPopup(asItem, e, "id");
	}

	boolean mailPopup(ActiveShape asItem, MouseEvent e) {
		Shape shape = asItem.getShape();
		Point point = e.getPoint();
		Component comp = e.getComponent();
		if (shape != null && shape.contains(point)) {
			V2CResItem ri = getResItem(asItem);
			if (ri != null) {
				V2CPopupPos posInfo = getPopupPos(point, shape, comp, true);
				// In text mode the raw mail field is shown in brackets instead of the res numbers
				// it contains.
				if (V2CThreadStyle.getMailPopup()) { /* textPopup */
					point = getPopupPoint(point, shape, comp, false);
					vppChild = new V2CTextPopup2(new StringBuffer("[").append(ri.getMail()).append(']').toString(), point, this);
					((V2CTextPopup2) vppChild).showPopup();
				} else {
					String mailString = ri.getMail();
					if (mailString == null) return true;
					// A mail popup already opened for the same mail text is not reopened.
					if (bPopup && nPopupType == 4) {
						V2CResItem r = vtrThreadRes.getResItem(iResToMark);
						if (r !=null) {
							String s = r.getMail();
							if (V2CMiscUtil.isEqual(mailString, s)) return true;
						}
					}
					int n = ri.getResIndex();
					// Res numbers written in the mail field become the popup list. An empty result
					// shows nothing but still consumes the event.
					int[] ntblResNos = V2CResItem.getNumberInString(mailString,
					                                                n,
					                                                1001,
					                                                false);
					if (ntblResNos == null || ntblResNos.length <= 0) return true;
					vppChild = new V2CThreadPopup(this, 4,
					                              posInfo, ntblResNos, n);
				}
			}
			this.asPopupWindow = asItem;
			bPointerInsidePopupShape = true;
			return true;
		}
		return false;
	}

	boolean auxPopup(ActiveShape asItem, MouseEvent e) {
		Shape shape = asItem.getShape();
		Point point = e.getPoint();
		Component comp = e.getComponent();
		if (shape != null && shape.contains(point)) {
			// A same-aux popup does not open another one from inside itself.
			if (bPopup && nPopupType == 8/*SameAuxRes*/) return true;
			V2CPopupPos posInfo = getPopupPos(point, shape, comp, true);
			V2CResItem ri = getResItem(asItem);
			String noMatch = null;
			boolean bPopuped = false;
			if (ri != null) {
				String auxStr = ri.getAuxString();
				if (auxStr == null || auxStr.length() == 0) return true;
				int n = ri.getResIndex();
				int[] ntblResNos = vtrThreadRes.getResOfAux(n, auxStr);
				// More than one entry is required because the list includes this res itself.
				if (ntblResNos != null && ntblResNos.length > 1) {
					bPopuped = true;
					vppChild = new V2CThreadPopup(this, 8/*SameAuxRes*/,
					                              posInfo, ntblResNos, n);
				}
			}
			// The no-match text also appears when the res item could not be found.
			if (! bNoTextPUForEmptyResPU && ! bPopuped) noMatch = "同一補助情報なし";
			if (noMatch != null) textPopup(noMatch, point, shape, comp);
			this.asPopupWindow = asItem;
			bPointerInsidePopupShape = true;
			return true;
		}
		return false;
	}

	boolean profilePopup(ActiveShape asItem, MouseEvent e) {
		Shape shape = asItem.getShape();
		Point point = e.getPoint();
		Component comp = e.getComponent();
		if (shape != null && shape.contains(point)) {
			String action = V2CMouseClickManager.checkOverAction("be", e);
			if (action == null) return false;
			V2CResItem item = getResItem(asItem);
			if (item == null) return false;
			Integer beID = item.getBeID();
			if (beID == null) return false;

			// "BF" shows the cached profile popup and "BI" shows cached simple info. "BA" always
			// skips the cache and starts a background fetch.
			boolean bFetch = action.equals("BF");
			boolean bBA    = action.equals("BI");
			boolean bBJ    = action.equals("BA");
                        boolean bRelated;
			V2CPopupPos posInfo;
			String noMatch = null;

                        if (action.equals("BP")) {
				if (bPopup && nPopupType == 7/*SameBeIDRes*/) return true;
                                posInfo = getPopupPos(point, shape, comp, true);
				int n = item.getResIndex();
				// A BE ID shared only by this res gives no popup, and it falls through to the
				// no-match text.
				int[] ntblResNos = vtrThreadRes.getResOfBeID(beID);
				if (ntblResNos != null && ntblResNos.length > 1) {
					bRelated = true;
					vppChild = new V2CThreadPopup(this, 7/*SameBeIDRes*/,
					                              posInfo, ntblResNos, n);
				} else {
					bRelated = false;
				}
                        } else if (bFetch || bBA || bBJ) {
				bRelated = ! bBJ && V2CBePopup.hasCache(beID);
				if (bRelated) {
					if (bFetch) {
						point = getPopupPoint(point, shape, comp, false);
						vppChild = new V2CBePopup(this, point, beID);
					} else {
						String be = V2CBePopup.getSimpleInfo(beID);
						if (be != null) {
							V2CTextPopup2 ppup =
							  textPopup(extractBeInfo(be), point, shape, comp);
							if (ppup != null) {
								ppup.setTextFocusable(true);
								ppup.setTextMargin(new Insets(5, 20, 5, 5));
							}
						} else {
							// Cached simple info that has gone missing is handled as if nothing
							// were found.
							bRelated = false;
						}
					}
				} else {
					if (bBA || bBJ) {
						// The same object is passed to the background fetch and set as the text
						// popup's key, linking the two.
						Integer ref = new Integer(beID);
						if (V2CBePopup.getBeProfileBG(beID,
						                              createBeProfileURLString(item),
						                              this, ref)) {
							bRelated = true;
							V2CTextPopup2 ppup = textPopup("Beプロフィール情報取得中…",
							                               point, shape, comp);
							if (ppup != null) {
								ppup.setKeyObject(ref);
							}
						}
					}
                                }
			} else {
                                // Any other action leaves the event unhandled.
                                return false;
			}
			// beID is non-null here, so the number is always appended when the BE string exists.
			if (! bNoTextPUForEmptyResPU && ! bRelated) {
				String nym = (bFetch ? "プロフィール情報未取得" : "同一BEIDなし");
				String beStr = item.getBeNumber();
				if (beStr != null) {
					StringBuffer s = new StringBuffer(nym);
					s.append(" （");
					s.append(beStr);
					if (beID != null) {
						s.append(':');
						s.append(beID);
					}
			                s.append('）');
					noMatch = s.toString();
				} else {
					noMatch = nym;
				}
			}
			if (noMatch != null) textPopup(noMatch, point, shape, comp);
			this.asPopupWindow = asItem;
			bPointerInsidePopupShape = true;
			return true;
		}
		return false;
	}

}
