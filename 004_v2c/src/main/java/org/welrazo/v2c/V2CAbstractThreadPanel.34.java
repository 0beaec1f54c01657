package org.welrazo.v2c;
import java.awt.Component;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Shape;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelListener;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.JPanel;
import javax.swing.event.PopupMenuListener;

public abstract class V2CAbstractThreadPanel extends JPanel implements ActionListener, AdjustmentListener, KeyListener, MouseWheelListener, V2CPanel, PopupMenuListener, V2CImagePopupParent, V2CKeyPopupMenu {
	static boolean bNoNoLinkInfo;
	V2CThreadItem vtiThreadItem;
	V2CThreadRes vtrThreadRes;
	final boolean bTwitter;
	ActiveShape asPopupWindow;
	boolean bPointerInsidePopupShape;
	V2CPopupPanel vppChild; // current child popup, or null
	int nTweetFilterMask;

	private String extractBeInfo(String html) {
		// Groups 1 to 3 are the name, points and registration date; group 4 is the description up
		// to the closing font tag. DOTALL lets that last group span lines.
		Pattern p = Pattern.compile("<p>\\n*([^<>\n]+)</p>\\s*<p><b>beポイント</b>:\\s*(\\d+)</p>\\s*<p><b>登録日</b>:([\\d-]+)</p>.+?<p><b>紹介文</b></p>(.*?)</font>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(html);
		String msg;
		if (m.find()) {
			String descr = m.group(4);
			// Source newlines are dropped first, so only the paragraph and line-break tags turned
			// into newlines on the next line survive as breaks.
			descr = V2CMiscUtil.replaceAll(descr, "\n", "");
			descr = descr.replaceAll("(?i)<(?:/p|br */?)>", "\n");
			descr = V2CMiscUtil.removeHTMLTags(descr);
			// Escapes are decoded after tag removal so that decoded angle brackets are not
			// stripped as tags.
			descr = V2CResItem.replaceEscapes(descr);
			msg = new StringBuffer().append("名前： ").append(m.group(1)).append("\nbeポイント： ").append(m.group(2)).append("\n登録日： ").append(m.group(3)).append("\n紹介文：\n").append(descr).toString();
		} else {
			msg = "HTMLから情報を抽出できませんでした。";
		}
		return msg;
	}

	/**
	 * Runs when a Be profile result arrives. It only acts if the current child popup is a text
	 * popup keyed to this same Integer; a result for a popup that has since been replaced is
	 * dropped.
	 */
	void beProfileUpdated(Object o) {
		if (!(o instanceof Integer)) {
			return;
		}
		// Read once so every check and the update use the same popup even if vppChild is
		// reassigned.
		V2CPopupPanel ppp = vppChild;
		if (!(ppp instanceof V2CTextPopup2)) {
			return;
		}
		V2CTextPopup2 tp = (V2CTextPopup2)ppp;
		if (!tp.checkKeyObject(o)) {
			return;
		}
		Integer be = (Integer)o;
		String msg;
		String s = V2CBePopup.getSimpleInfo(be);
		if (s != null) {
			msg = extractBeInfo(s).trim();
			// Focus and margin are set only for a successful result; on failure only the message
			// text changes.
			tp.setTextFocusable(true);
			tp.setTextMargin(new Insets(5, 20, 5, 5));
		} else {
			msg = "Beプロフィールの取得に失敗しました。";
		}
		tp.setText(msg);
		forceRepaint();
	}

	/**
	 * shows a popup
	 * @param activeShape the active shape under the mouse pointer
	 * @param me the mouse event
	 * @return true if the pointer is within the shape and the event was processed
	 */
	boolean miscPopup(ActiveShape activeShape, MouseEvent me) {
		Shape shp = activeShape.getShape();
		Point p = me.getPoint();
		Component comp = me.getComponent();
		if (shp == null || !shp.contains(p)) {
			return false;
		}
		V2CTextSegment ts = activeShape.getTextSegment();
		if (ts == null) {
			return false;
		}
		int subType = ts.getSubType();
		// This subtype is handed to resNumPopup before the switch, so the checks in the switch
		// never apply to it.
		if (subType == 13) {
			return resNumPopup(activeShape, me);
		}
		switch (subType) {
			case 8: // reply target
				// With Shift held the reply-target popup is not shown and the event is reported as
				// unhandled.
				if (me.isShiftDown()) {
					return false;
				}
				boolean bTextPopup = true;
				{
					String msg;
					int[] lines = null;
					V2CResItem ri = getResItem(activeShape);
					msg = "参照先未取得\n（\u301c宛クリックで取得）";
					if (ri instanceof V2CTweetItem) {
						V2CThreadPanel tp = null;
						V2CTweetItem tri = (V2CTweetItem)ri;
						V2CTwitterThreadRes rsTwitterThreadRes = (V2CTwitterThreadRes)vtrThreadRes;
						long replyID;
						// A positive reply ID is looked up in this thread first and then in other
						// threads. Only a hit in another thread sets tp, so the popup shows that
						// thread's panel.
						if ((replyID = tri.getInReplyToTweetID()) > 0L) {
							V2CTweetItem ri2;
							if ((ri2 = rsTwitterThreadRes.getResOfTweetID(replyID)) != null) {
								lines = new int[] {ri2.getResIndex()};
							} else {
								V2CThreadAndRes tr;
								if ((tr = V2CThreadPanel.searchTweetOfID(replyID, vtiThreadItem)) != null) {
									V2CThreadItem sti = tr.getThreadItem();
									tp = V2CThreadPanel.getOpenPanel(sti);
									lines = new int[] {tr.getResIndex()};
								}
							}
						} else {
							// Without a reply ID the replied-to user's tweets are collected
							// instead. The message is changed so that an empty result shows "no
							// tweet" rather than "not fetched".
							lines = rsTwitterThreadRes.getTweetsOfUser(tri, '\0', tri.getInReplyToName(), false, false, nTweetFilterMask);
							msg = "ポップアップするTweetがありません。";
						}
						if (lines != null) {
							bTextPopup = false;
							V2CPopupPos popupPos = getPopupPos(p, shp, comp, true);
							if (tp != null) {
								vppChild = new V2CThreadPopup(this, tp, 14, popupPos, lines);
							} else {
								vppChild = new V2CThreadPopup(this, 14, popupPos, lines);
							}
						}
					}
					if (bTextPopup) {
						textPopup(msg, p, shp, comp);
					}
				}
				break;
			case 9:
				String action;
				// A null action means no popup is configured for this click, so the event is left
				// unhandled.
				if ((action = V2CMouseClickManager.checkOverAction("sr", me)) == null) {
					return false;
				}
				closeChildPopups(false);
				performResPopupAction(activeShape, me, action, true, 'r');
				break;
			default:
				break;
		}
		// Every handled case, including ones that showed nothing, records the shape so the popup
		// state follows the pointer.
		asPopupWindow = activeShape;
		bPointerInsidePopupShape = true;
		return true;
	}

	/**
	 * shows a popup
	 * @param activeShape the active shape under the mouse pointer
	 * @param me the mouse event
	 * @return true if the pointer is within the shape and the event was processed
	 */
	boolean resLinkPopup(ActiveShape activeShape, MouseEvent me) {
		Shape shp = activeShape.getShape();
		Point p = me.getPoint();
		Component comp = me.getComponent();
		if (shp == null || !shp.contains(p)) {
			return false;
		}
		V2CPopupPos popupPos = getPopupPos(p, shp, comp, true);
		Point normalPopupPoint = popupPos.vNormalPopupPoint;
		V2CTextSegment ts;
		if ((ts = activeShape.getTextSegment()) != null) {
			boolean bHandled = false;
			int[] lines;
			V2CResItem ri = getResItem(activeShape);
			V2CParseLinkResult plr;
			// An annotation source points into another thread or board. Such a link is never
			// resolved against this thread's responses.
			if (ri != null && (plr = ri.getAnnotationSrc()) != null) {
				bHandled = true;
				V2CThreadPanel tp = null;
				V2CThreadItem ti;
				String msg = null;
				lines = null;
				if ((ti = plr.getThreadItem()) != null) {
					tp = V2CThreadPanel.loadThreadIfNotLoaded(ti);
					V2CThreadRes tr;
					if (tp != null && (tr = tp.getThreadRes()) != null) {
						int nRes;
						if ((nRes = tr.getNRes()) > 0) {
							lines = ts.getResLinkNumber(nRes);
							// If none of the linked responses is visible, the thread popup is
							// dropped and the thread's popup string is shown instead.
							if (!checkContainsVisibleRes(lines)) {
								tp = null;
							}
						}
					}
					if (tp == null) {
						msg = ti.getPopupString();
					}
				}
				if (tp == null) {
					V2CBoardItem bi;
					if ((bi = plr.getBoardItem()) != null) {
						msg = bi.getPopupString();
					}
				}
				if (tp != null) {
					vppChild = new V2CThreadPopup(this, tp, 9, popupPos, lines);
				} else {
					if (msg == null) {
						msg = "ポップアップする情報がありません。";
					}
					V2CTextPopup2 popup = new V2CTextPopup2(msg, normalPopupPoint, this);
					vppChild = popup;
					popup.showPopup();
				}
			}
			// A plain response link uses this thread's response count.
			if (!bHandled && checkContainsVisibleRes(lines = ts.getResLinkNumber(vtrThreadRes.getNRes()))) {
				vppChild = new V2CThreadPopup(this, 9, popupPos, lines);
			}
		}
		asPopupWindow = activeShape;
		bPointerInsidePopupShape = true;
		return true;
	}

	boolean idLinkPopup(ActiveShape activeShape, MouseEvent me) {
		Shape shp = activeShape.getShape();
		Point p = me.getPoint();
		Component comp = me.getComponent();
		if (shp == null || !shp.contains(p)) {
			return false;
		}
		V2CPopupPos popupPos = getPopupPos(p, shp, comp, true);
		V2CTextSegment ts;
		int[] lines;
		int lineIndex;
		if ((ts = activeShape.getTextSegment()) != null) {
			// A negative response index means the segment is not inside a response, so no popup is
			// shown.
			if ((lineIndex = activeShape.getResIndex()) >= 0) {
				String id = V2CResItem.toIDForDupCheck2(ts.getLinkID());
				lines = vtrThreadRes.getResOfID(lineIndex, id);
				if (checkContainsVisibleRes(lines)) {
					vppChild = new V2CThreadPopup(this, 5, popupPos, lines, lineIndex);
				}
			}
		}
		asPopupWindow = activeShape;
		bPointerInsidePopupShape = true;
		return true;
	}

	/**
	 * shows a popup
	 * @param activeShape the active shape under the mouse pointer
	 * @param me the mouse event
	 * @return true if the pointer is within the shape and the event was processed
	 */
	boolean linkPopup(ActiveShape activeShape, MouseEvent me) {
		Shape shp = activeShape.getShape();
		Point p = me.getPoint();
		Component comp = me.getComponent();
		if (shp == null || !shp.contains(p)) {
			return false;
		}
		{
			V2CLinkTextSegment LTS;
			// A null segment still counts as handled, so no other popup handler runs.
			if ((LTS = (V2CLinkTextSegment)activeShape.getTextSegment()) == null) {
				return true;
			}
			V2CPopupPos ppPos = getPopupPos(p, shp, comp, true);
			boolean bAlt = me.isShiftDown();
			boolean bNGURL = LTS.isNGURL();
			boolean bNoBoardJump = V2CSwingUtil.isControlMetaDown(me);
			String urlString = LTS.getURLString();
			// The cached expansion is used for parsing and command checks. The raw URL is still
			// used for image, Twitter and NG matching.
			String urlStringExpandedFromCache = V2CShortURLUtil.expandIfCacheExists(urlString);
			V2CLink vl;
			boolean bImagePopup = LTS.isImageLink();
			boolean bImagePopupFromText = bImagePopup;
			String popupMessage = null;
			boolean bThreadOrBoard = false;
			V2CThreadPanel tp = null;
			String action = null;
			int[] lines = null;
			if (!bImagePopup) {
				V2CParseLinkResult ppl = new V2CParseLinkResult(urlStringExpandedFromCache);
				boolean bParsed = ppl.parse(true);
				V2CThreadItem ti = null;
				if (bParsed) {
					bThreadOrBoard = true;
					ti = ppl.getThreadItem();
				}
				if (ti != null) {
					if ((action = V2CMouseClickManager.checkOverAction("lt", me)) == null) {
						return false;
					}
					if (action.equals("PT")) {
						tp = V2CThreadPanel.loadThreadIfNotLoaded(ti);
						if (tp != null) {
							lines = ppl.getResNumbers();
							if (lines == null) {
								// With no response numbers in the link, the first min(10, max(1,
								// fetched)) indexes are shown. For example, 0 fetched gives [0]
								// and 25 fetched gives 0..9.
								int n = Math.min(10, Math.max(1, ti.getNResGet()));
								lines = new int[n];
								for (int i = 0; i < n; ++i) {
									lines[i] = i;
								}
							}
							// The thread popup is dropped if the target has no loaded responses,
							// none of them is visible, or the first index is past the last
							// response.
							if (tp.vtrThreadRes == null || !((V2CAbstractThreadPanel)tp).checkContainsVisibleRes(lines) || lines[0] > tp.vtrThreadRes.getNRes() - 1) {
								tp = null;
							}
						}
						if (tp == null) {
							popupMessage = ti.getPopupString();
						}
					} else if (action.equals("PI")) {
						popupMessage = ti.getPopupString();
					}
				} else if (!bAlt && !bNoBoardJump) {
					if (bParsed) {
						popupMessage = ppl.getBoardItem().getPopupString();
					} else {
						String urlBoard = V2CBBS.trimForBoardURL(urlString);
						if (urlBoard != null) {
							V2CBoardItem boardItem = null;
							// Board lookup order is the known board under its normalized form,
							// then the JBBS board, then the 2ch-equivalent board.
							if ((boardItem = V2CBoardItem.getBoardItem(V2CJBBSShitarabaBBS.normalizeURL(urlBoard))) == null) {
								boardItem = V2CBBS.getJBBSShitarabaBBS().getBoardIfPossible(urlBoard);
							}
							if (boardItem == null) {
								boardItem = V2CBBS.get2chEqBBS().getBoardIfPossible(urlBoard);
							}
							if (boardItem != null) {
								bThreadOrBoard = true;
								popupMessage = boardItem.getPopupString() + " [" + boardItem.getBBS().getName(boardItem) + "]";
							}
						}
					}
				}
				if (tp != null) {
					vppChild = new V2CThreadPopup(this, tp, 10, ppPos, lines);
				} else if (popupMessage != null) {
					textPopup(popupMessage, p, shp, comp);
				} else {
					// Nothing to show as thread or board, so the link is treated as a plain link.
					// bImagePopupFromText stays false, so no download prompt follows.
					bImagePopup = true;
				}
			}
			if (bImagePopup) {
				vl = LTS.getLink(false);
			} else {
				vl = null;
			}
			if (!bNGURL && bImagePopupFromText) {
				boolean bLoadLink = true;
				if (vl != null) {
					// Only an image without a cache asks for the "ln" action; a cached image goes
					// straight to the popup.
					bLoadLink = !vl.hasImageCache();
				}
				if (bLoadLink) {
					if ((action = V2CMouseClickManager.checkOverAction("ln", me)) == null) {
						return true;
					}
					if (action.equals("DI")) {
						// DownloadImageAndPopup
						if (vl == null) {
							vl = LTS.getLinkOrCreate(true);
						}
						vl.createLinkImage(true, false, new V2CThreadAndRes(vtrThreadRes, LTS.getResIndex()));
					} else if (action.equals("PI")) {
						// PopupImage
					} else {
						return true;
					}
					// Clearing Shift here keeps the later Shift checks from suppressing the image
					// popup the user just chose.
					bAlt = false;
				}
			}
			if (!bThreadOrBoard && !bNGURL && !bAlt && !bNoBoardJump) {
				// External commands are tried only for plain links with no Shift, Ctrl or Meta; a
				// command that takes the URL ends handling.
				if (V2CURLExec.checkCommand(urlStringExpandedFromCache, 1, this)) {
					return true;
				}
			}
			if (bImagePopup) {
				if (!bNGURL && bTwitter && urlString != null) {
					V2CTweetItem ri = (V2CTweetItem)getResItem(activeShape);
					V2CTwitterThreadRes rsTwitterThreadRes = (V2CTwitterThreadRes)vtrThreadRes;
					String searchUrlPrefix = "http://twitter.com/#search?q=";
					// Hashtag search links always end handling here, whether or not a popup was
					// shown.
					if (urlString.startsWith(searchUrlPrefix)) {
						// lh: LinkHashtag
						if ((action = V2CMouseClickManager.checkOverAction("lh", me)) != null) {
							if (action.equals("HP")) { // hashtag popup
								lines = rsTwitterThreadRes.getTweetsContainsLink(searchUrlPrefix, urlString.substring(searchUrlPrefix.length()), nTweetFilterMask);
								if (checkContainsVisibleRes(lines)) {
									vppChild = new V2CThreadPopup(this, 10, ppPos, lines, ri.getResIndex());
									asPopupWindow = activeShape;
									bPointerInsidePopupShape = true;
								} else {
									textPopup("ポップアップするTweetがありません。", p, shp, comp);
								}
							}
						}
						return true;
					}
					Matcher m = V2CTwitterUtil.getUserURLMatcher(urlString);
					if (m.matches() && ri != null) {
						// lu: LinkUser
						if ((action = V2CMouseClickManager.checkOverAction("lu", me)) != null) {
							boolean bPostBy;
							if (action.equals("PP")) {
								bPostBy = true;
							} else if (action.equals("VP")) {
								bPostBy = false;
							} else {
								return true;
							}
							int pageno = ri.getResIndex();
							String name = m.group(1);
							if (bPostBy) {
								lines = rsTwitterThreadRes.getTweetsOfUser(ri, '\0', name, false, false, nTweetFilterMask);
							} else {
								lines = rsTwitterThreadRes.getResOfName(name, nTweetFilterMask);
							}
							if (checkContainsVisibleRes(lines)) {
								vppChild = new V2CThreadPopup(this, 10, ppPos, lines, pageno);
								asPopupWindow = activeShape;
								bPointerInsidePopupShape = true;
							} else {
								textPopup("ポップアップするTweetがありません。", p, shp, comp);
							}
						}
						return true;
					}
				}
				// (expanded != null): expanded by short URL service
				String expanded = null;
				if (!bAlt && urlString != null) {
					expanded = V2CShortURLUtil.expand(urlString);
				}
				if (bNGURL) {
					String ngMessage = "NGURL";
					// The NG entry is looked up by the t.co-expanded URL first, then by the raw
					// URL.
					V2CNGUrl entry = V2CNGUrl.getEntry(V2CShortURLUtil.expandTCo(urlString));
					if (entry == null) {
						entry = V2CNGUrl.getEntry(urlString);
					}
					if (entry != null) {
						ngMessage = new StringBuffer().append(ngMessage).append("： ").append(entry.getComment()).toString();
					}
					if (vl != null) {
						String linkMessage = vl.getPopupMessage();
						if (linkMessage != null) {
							ngMessage = new StringBuffer().append(ngMessage).append('\n').append(linkMessage).toString();
						}
					}
					textPopup(ngMessage, p, shp, comp);
				} else if (vl != null) {
					if (vl.checkImageFile()) {
						// lc: LinkClick
						if ((action = V2CMouseClickManager.checkOverAction("lc", me)) != null) {
							boolean bEventIntended = !V2CLink.bClickToCloseImagePopupFromLink;
							popupImage(LTS, vl, convertPointToScreenX(p, comp), activeShape, action, bEventIntended);
						}
					} else {
						if (bAlt) {
							return true;
						}
						popupMessage = vl.getPopupMessage();
						String urlStringDecoded = V2CMiscUtil.maybeGetURLDecodedString(urlString);
						if (urlStringDecoded != null) {
							if (popupMessage != null) {
								popupMessage = new StringBuffer().append(urlStringDecoded).append('\n').append(popupMessage).toString();
							} else {
								popupMessage = urlStringDecoded;
							}
						}
						if (popupMessage == null) {
							popupMessage = "? No information ?";
						}
						String arrow = null;
						if (expanded != null) {
							arrow = expanded;
						} else {
							String exp1 = V2CShortURLUtil.checkExpandCache(urlString);
							if (exp1 != null) {
								arrow = " → " + exp1;
							}
						}
						if (arrow != null) {
							if (arrow.startsWith(" → ")) {
								String exp2 = V2CMiscUtil.maybeGetURLDecodedString(arrow.substring(" → ".length()));
								if (exp2 != null) {
									arrow = " → " + exp2;
								}
							}
							popupMessage = new StringBuffer().append(popupMessage).append("\n[ → ").append(arrow).append(']').toString();
						}
						textPopup(popupMessage, p, shp, comp);
					}
				} else {
					if (bAlt) {
						return true;
					}
					String popupString = V2CMovieUtil.getPopupString(urlString);
					String urlStringDecoded = V2CMiscUtil.maybeGetURLDecodedString(urlString);
					if (urlStringDecoded != null) {
						if (popupString != null) {
							popupString = new StringBuffer().append(urlStringDecoded).append('\n').append(popupString).toString();
						} else {
							popupString = urlStringDecoded;
						}
					}
					// The raw URL is shown only when the visible link text is not already its
					// tail.
					if (popupString == null && !urlString.endsWith(LTS.toString())) {
						popupString = urlString;
					}
					boolean bNoPopupString = popupString == null;
					if (bNoPopupString) {
						popupString = "情報なし";
					}
					String arrow = null;
					if (expanded != null) {
						arrow = expanded;
					} else {
						String exp1 = V2CShortURLUtil.checkExpandCache(urlString);
						if (exp1 != null) {
							arrow = " → " + exp1;
						}
					}
					if (arrow != null) {
						if (arrow.startsWith(" → ")) {
							String exp2 = V2CMiscUtil.maybeGetURLDecodedString(arrow.substring(" → ".length()));
							if (exp2 != null) {
								arrow = " → " + exp2;
							}
						}
						popupString = new StringBuffer().append(popupString).append("\n[").append(arrow).append(']').toString();
					}
					// With bNoNoLinkInfo set, a link with no information and no arrow is not
					// shown. The placeholder alone is 4 characters, while any appended arrow line
					// makes it longer.
					if (!bNoNoLinkInfo || !bNoPopupString || popupString.length() > 4) {
						V2CTextPopup2 popi = textPopup(popupString, p, shp, comp);
						if (expanded != null) {
							// The key lets shortURLExpanded find this popup once the expansion
							// completes.
							popi.setKeyObject(urlString);
						}
					}
				}
			}
		}
		asPopupWindow = activeShape;
		bPointerInsidePopupShape = true;
		return true;
	}

	/**
	 * Updates the child popup when a short URL finishes expanding. Thread popups are passed the
	 * update; a text popup is changed only if it is keyed to this URL.
	 */
	void shortURLExpanded(String urlString, String urlStringExpanded) {
		V2CPopupPanel p = vppChild;
		V2CTextPopup2 tp;
		V2CThreadPopup thp;
		if (p instanceof V2CThreadPopup) {
			thp = (V2CThreadPopup)p;
			thp.shortURLExpanded(urlString, urlStringExpanded);
			return;
		}
		if (!(p instanceof V2CTextPopup2)) {
			return;
		}
		tp = (V2CTextPopup2)p;
		if (!tp.checkKeyObjectEq(urlString)) {
			return;
		}
		String popupMessage = tp.getText();
		int indexLast1LF = popupMessage.lastIndexOf('\n');
		// The arrow line is the last line as built by linkPopup. With no newline, or one at
		// position 0, there is nothing to replace.
		if (indexLast1LF <= 0) {
			return;
		}
		String arrow = urlStringExpanded;
		if (arrow.startsWith(" → ")) {
			String exp2 = V2CMiscUtil.maybeGetURLDecodedString(arrow.substring(" → ".length()));
			if (exp2 != null) {
				arrow = " → " + exp2;
			}
		}
		// Everything after the last newline is replaced by the bracketed expansion; the text
		// before it is kept.
		tp.setText(new StringBuffer().append(popupMessage.substring(0, indexLast1LF + 1)).append('[').append(arrow).append(']').toString());
	}

}
