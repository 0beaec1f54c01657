package org.welrazo.v2c;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelListener;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.event.PopupMenuListener;

public abstract class V2CAbstractThreadPanel extends JPanel
		implements ActionListener, AdjustmentListener, KeyListener, MouseWheelListener,
			V2CPanel, PopupMenuListener, V2CImagePopupParent, V2CKeyPopupMenu {

	static boolean bGroupThumbnail;	// group thumbnail popups

	final boolean bPopup;			// このインスタンスがポップアップか否か
	final boolean bTwitter;	// このインスタンスがTwitterのスレッドか否か

	// Twitterのインスタンス変数
	V2CThreadItem vtiThreadItem;
	V2CThreadRes vtrThreadRes;

	// メインの子スレッドパネル
	V2CPopupPanel vppChild;

	int nMode;				// カレントの表示モード
	ActiveShape asPopupWindow;		// 子画像ポップアップを起動した shape
	int nDrawTime;
	final ArrayList<ActiveShape> alShapes = new ArrayList<ActiveShape>();

	long ltSearch;

	// 子画像ポップアップ
	V2CLinkTextSegment ltsImagePopup;


	void linkClicked(ActiveShape as, MouseEvent me, int nMouseClicks) {
		// Clicks of three or more are ignored.
		if(nMouseClicks != 1 && nMouseClicks != 2) return;

		V2CLinkTextSegment ltsClicked = (V2CLinkTextSegment)as.getTextSegment();

		if(ltsClicked == null) return;
		if(ltsClicked.isNGURL()) return;

		String sURLClicked = ltsClicked.getURLString();

		// 短縮URLのキャッシュがあれば展開する
		String sOriginalURLClicked = V2CShortURLUtil.expandIfCacheExists(sURLClicked);

		boolean bImage = ltsClicked.isImageLink();

		if(!bImage) {
			V2CParseLinkResult plr = new V2CParseLinkResult(sOriginalURLClicked);
			if(plr.parse(true)) {
				String sClick = V2CMouseClickManager.checkClickAction("LT", me);
				if(sClick != null) {
					if(sClick.equals("OC")) openParseLinkResult(plr, true, false, false);
					else if(sClick.equals("ON")) openParseLinkResult(plr, true, true, false);
					else if(sClick.equals("BN")) openParseLinkResult(plr, true, true, true);
				}
				// A parsed thread link consumes the click even when the LT action is null or
				// unknown.
				return;
			}

			String sForBoard = V2CBBS.trimForBoardURL(sURLClicked);
			if(sForBoard != null) {
				// Board lookup order: a known board by normalized URL, then Shitaraba, then the
				// 2ch-like BBS.
				V2CBoardItem v2BoardClicked = V2CBoardItem.getBoardItem(V2CJBBSShitarabaBBS.normalizeURL(sForBoard));
				if(v2BoardClicked == null)
					v2BoardClicked = V2CBBS.getJBBSShitarabaBBS().getBoardIfPossible(sForBoard);
				if(v2BoardClicked == null)
					v2BoardClicked = V2CBBS.get2chEqBBS().getBoardIfPossible(sForBoard);
				if(v2BoardClicked != null) {
					String sClick = V2CMouseClickManager.checkClickAction("LB", me);
					if(sClick != null) {
						boolean bOpenNewTab = false;
						boolean bOpenBackground = false;
						// "OC" opens in the current tab with both flags false; any other unknown
						// action opens nothing.
						if(sClick.equals("OC")) {}
						else if(sClick.equals("ON")) bOpenNewTab = true;
						else if(sClick.equals("BN")) {
							bOpenNewTab = true;
							bOpenBackground = true;
						} else return;
						v2BoardClicked.open(true, bOpenNewTab, bOpenBackground);
					}
					// A recognized board consumes the click even when no LB action is bound.
					return;
				}
			}
		}

		if(V2CSwingUtil.isSimpleClick(me)) {
			// URL commands are checked only on a plain click; a matching command consumes it.
			if(V2CURLExec.checkCommand(sOriginalURLClicked, 0, this)) {
				closeChildPopups(true);
				return;
			}
		}

		boolean bForceOpenInBrowser = me.isShiftDown() || nMouseClicks == 2;

		if(!ltsClicked.isHTTP()) {
			closeChildPopups(true);
			String s = V2CMouseClickManager.checkClickAction("LO", me);
			if(s != null && (s.equals("EX") || s.equals("WC") || s.equals("WN"))) {
				V2CMiscUtil.openLinkWithWebBrowser(ltsClicked, s, this);
			}
			return;
		}

		// In a Twitter thread, a user name in the tweet wins over URL pattern checks.
		if(bTwitter) {
			V2CResItem ri = getResItem(as);
			if(ri instanceof V2CTweetItem) {
				String s = ((V2CTweetItem)ri).getUserName(ltsClicked);
				if(s != null) {
					V2CTwitterBBS.openUserTimeline(s, true);
					return;
				}
			}
		}
		Matcher m = V2CTwitterUtil.getUserURLMatcher(sURLClicked);
		if(m.matches()) {
			V2CTwitterBBS.openUserTimeline(m.group(1), true);
			return;
		}

		// Twitterの検索URL
		m = Pattern.compile("https?://twitter.com/#(?:!/search/|search\\?q=)").matcher(sURLClicked);
		if(m.lookingAt()) {
			String sClick = V2CMouseClickManager.checkClickAction("LT", me);
			if(sClick == null) return;
			boolean bOpenNewTab;
			boolean bOpenBackground;
			if(sClick.equals("OC")) {
				bOpenNewTab = false;
				bOpenBackground = false;
			} else if(sClick.equals("ON")) {
				bOpenNewTab = true;
				bOpenBackground = false;
			} else if(sClick.equals("BN")) {
				bOpenNewTab = true;
				bOpenBackground = true;
			} else return;
			try {
				V2CTwitterBBS.createSearchThread(URLDecoder.decode(sURLClicked.substring(m.end()), "UTF-8"), bOpenNewTab, bOpenBackground);
			} catch(UnsupportedEncodingException uee) {}
			return;
		}

		V2CLink lnkClicked = ltsClicked.getLink(false);
		if(lnkClicked != null) {
			if(!lnkClicked.isEnabled()) return;
		}

		boolean bMovieURL = V2CMovieUtil.isMovieURL(sURLClicked);
		String sClick = null;

		if(!bImage && !bMovieURL) {
			// 画像リンクではないので
			//  通常の　Enter/MouseDoubleClick　動作

			sClick = V2CMouseClickManager.checkClickAction("LO", me);
			boolean bOpen = true;

			if(sClick != null) {
				if(sClick.equals("DI")) bOpen = false;
				else V2CMiscUtil.openLinkWithWebBrowser(ltsClicked, sClick, this);
			}
			// bOpen stays true for no action and for every action except "DI", so only "DI" falls
			// through to the image handling below.
			if(bOpen) return;
		}

		// The cached-image path is skipped for movie URLs; an LC "FL" action downloads again
		// instead of showing the cache.
		if(!bMovieURL && lnkClicked != null && lnkClicked.hasImageCache()) {
			// 画像キャッシュあり
			stopTimer(false);
			closeChildPopups(true);

			String sCacheClick = V2CMouseClickManager.checkClickAction("LC", me);
			if(sCacheClick != null && sCacheClick.equals("FL")) {
				lnkClicked.forceDownloadImageAgain(new V2CThreadAndRes(vtrThreadRes, ltsClicked.getResIndex()));
				return;
			}
			Point pt = me.getPoint();
			// The popup is placed 5 px right of the pointer, in screen coordinates.
			pt.x += 5;
			popupImage(
				ltsClicked,
				lnkClicked,
				convertPointToScreenX(pt, me.getComponent()),
				as,
				sCacheClick,
				false);

			return;
		}

		boolean bShowOnline = V2CMain.isOnlineMode();

		if(bMovieURL) {
			sClick = V2CMouseClickManager.checkClickAction("LM", me);
			if(sClick != null) {
				if(sClick.equals("PM")) {
					if(V2CWebBrowserUtil.checkJDIC()) {
						closeChildPopups(true);
						Point pt = me.getPoint();
						pt.x += 5;
						V2CMovieUtil.popup(sURLClicked, convertPointToScreenX(pt, me.getComponent()));
						return;
					}
					// Without JDIC the movie falls back to "EX" and is opened in the browser
					// below.
					sClick = "EX";
				} else if(sClick.equals("FL")) {
					lnkClicked.forceDownloadImageAgain(new V2CThreadAndRes(vtrThreadRes, ltsClicked.getResIndex()));
					return;
				}
			}
		} else {
			// Here sClick is either null (image link) or "DI" kept from the LO check; a kept "DI"
			// skips the LN lookup and downloads the link as a non-forced image.
			if(sClick == null  || !sClick.equals("DI")) sClick = V2CMouseClickManager.checkClickAction("LN", me);
		}
		if(sClick != null) {
			boolean bForceImage = false;
			boolean bForceReload = false;
			boolean bEmbed = false;
			if(sClick.equals("DI")) bForceImage = false;
			else if(sClick.equals("DA")) bForceImage = true;
			else if(sClick.equals("DM")) bEmbed = true;
			else if(sClick.equals("FL")) bForceReload = true;
			else {
				if(sClick.equals("EX") || sClick.equals("WC") || sClick.equals("WN"))
					V2CMiscUtil.openLinkWithWebBrowser(ltsClicked, sClick, this);
				return;
			}
			// Offline, the DI/DA/DM/FL actions do nothing; the link is created on demand when
			// online.
			if(bShowOnline) {
				if(lnkClicked == null) {
					lnkClicked = ltsClicked.getLinkOrCreate(true);
					if(lnkClicked == null) return;
				}
				lnkClicked.createLinkImage(
								true,
								bForceImage,
								bForceReload,
								bEmbed,
								new V2CThreadAndRes(vtrThreadRes, ltsClicked.getResIndex()));
			}
		}
	}

	static void openParseLinkResult(V2CParseLinkResult plr) {
		// Opens without showing the window, activated and in the background.
		openParseLinkResult(plr, false, true, true);
	}

	private static void openParseLinkResult(V2CParseLinkResult plr, boolean bShowWindow, boolean bActivate, boolean bOpenBackground) {
		V2CThreadItem vti = plr.getThreadItem();
		if(vti == null) return;
		int[] anResNumbers = plr.getResNumbers();
		V2CThreadOpenRequest tor = new V2CThreadOpenRequest();
		tor.setBoardNameOnStatusBar(true);
		tor.setOriginalLink(plr.getURLString());
		// Jumps only to the first referenced number; a null or empty array opens the thread with
		// no target.
		if(anResNumbers != null && anResNumbers.length > 0)
			tor.setResNumToGo(anResNumbers[0]);
		if(bOpenBackground) tor.setOpenBackground(true);
		vti.open(bShowWindow, bActivate, tor);
	}

	private void popupImage(V2CLinkTextSegment tsImagePopup, V2CLink lnkImagePopup,
											Point ptPopup, String sClick, ActiveShape asLast, MouseEvent me) {
		popupImage(
				tsImagePopup,
				lnkImagePopup,
				ptPopup,
				asLast,
				V2CMouseClickManager.checkClickAction(sClick, me),
				false);
	}

	private void popupImage(V2CLinkTextSegment tsImagePopup, V2CLink lnkImagePopup,
											Point ptPopup, ActiveShape asLast, String sClick, boolean bThreadThumbnail) {

		// Null means no action is bound; the popup fields at the end change only when a popup was
		// opened.
		if(sClick == null) return;
		V2CPopupPanel vppOpened = null;

		if(sClick.equals("EX")) {
			V2CMiscUtil.openLinkWithWebBrowser(tsImagePopup, sClick, this);
			return;
		}
		if(sClick.equals("CT")) {
			lnkImagePopup.createThumbnailBG(false);
			return;
		}
		if(sClick.equals("RL")) {
			lnkImagePopup.deleteHistory();
			return;
		}
		if(sClick.equals("PH") || sClick.equals("PX")) {
			if(bThreadThumbnail) {	// For ThreadThumbnail
				if(lnkImagePopup == null) return;
				V2CImageSet vis = lnkImagePopup.getThumbnail();
				if(vis == null) return;
				String s = vis.getCaption(sClick.equals("PH"));
				if(s == null || s.length() == 0) return;
				// Grouped thumbnails get the URL on its own line above the caption; otherwise one
				// leading newline is dropped, e.g. "\nabc" becomes "abc".
				if(bGroupThumbnail) {
					s = lnkImagePopup.getURLString() + '\n' + s;
				} else {
					if(s.charAt(0) == '\n') s = s.substring(1);
				}
				V2CTextPopup2 vs2 = new V2CTextPopup2(s, ptPopup, this);
				vs2.showPopup();
				vppOpened = vs2;
			} else {
				String sPopup = lnkImagePopup.getPopupMessage();

				// URL デコードした文字列を付加して表示する
				String s = V2CMiscUtil.maybeGetURLDecodedString(tsImagePopup.getURLString());
				// The decoded URL line goes above the link message; with neither, a fixed
				// placeholder is shown.
				if(s != null) {
					if(sPopup != null) sPopup = s + '\n' + sPopup;
					else sPopup = s;
				}

				if(sPopup == null) sPopup = "? No information ?";
				V2CTextPopup2 vs2 = new V2CTextPopup2(sPopup, ptPopup, this);
				vs2.showPopup();
				vppOpened = vs2;
			}
		} else {
			// The viewer scale is tried before the popup scale; if neither matches, only "SI" and
			// "SS" save, else nothing happens.
			int nViewerIndex = V2CMouseClickManager.getViewerScaleIndex(sClick);
			if(nViewerIndex >= 0) {
				V2CImageViewer.addImage(
							lnkImagePopup, nViewerIndex,
							new V2CThreadAndRes(vtrThreadRes, asLast != null ? asLast.getResIndex() : -1), true);
				return;
			}
			int nPopupIndex = V2CMouseClickManager.getImageScaleIndex(sClick);

			if(nPopupIndex < 0) {
				boolean bSave = false;
				if(sClick.equals("SI")) bSave = true;
				else if(sClick.equals("SS")) bSave = false;
				else return;

				saveImage(lnkImagePopup,
						null,
						bSave);
				return;
			}
			V2CPopupPanel vip = V2CImagePopup.popupImage(this, lnkImagePopup, ptPopup, nPopupIndex);
			// Popups from thread thumbnails close on mouse move.
			if(bThreadThumbnail) {
				if(vip instanceof V2CImagePopup)
					((V2CImagePopup)vip).setCloseOnMouseMove();
			}
			vppOpened = vip;
		}
		// Remembered so redrawLinkState can later refresh or replace this popup.
		vppChild = vppOpened;
		asPopupWindow = asLast;
		ltsImagePopup = tsImagePopup;
	}

	void avatarClicked(ActiveShape as, MouseEvent me) {
		if(!V2CSwingUtil.isSimpleClick(me)) return;

		V2CTextSegment tsClicked = as.getTextSegment();

		// Only subtype 0 segments are cast to V2CSSSPTextSegment.
		if(tsClicked == null || tsClicked.getSubType() != 0)
			return;

		V2CSSSPTextSegment ssspClicked = (V2CSSSPTextSegment)tsClicked;

		boolean bShowOnline = V2CMain.isOnlineMode();

		if(bShowOnline) {
			V2CLink lnkClicked = ssspClicked.getLinkOrCreate(true);

			if(lnkClicked == null) return;

			lnkClicked.createLinkImage(
					true,
					false,
					new V2CThreadAndRes(vtrThreadRes, ssspClicked.getResIndex()));
		}
	}

	void snsProfileImageClicked(ActiveShape as, MouseEvent me) {
		String sClick = V2CMouseClickManager.checkClickAction("SI", me);
		if(sClick == null) return;

		V2CTextSegment ts = as.getTextSegment();
		if(ts == null || ts.getType() != 16777216)	// SNSプロフィール画像
			return;

		V2CResItem ri = getResItem(as);
		if(!(ri instanceof V2CTweetItem)) return;
		V2CTweetItem ti = (V2CTweetItem)ri;

		// Replies need the root to be a V2CThreadPanel; otherwise RS and RA do nothing.
		V2CAbstractThreadPanel pnlRoot = getRootPanel();
		V2CThreadItem vtiThread = vtiThreadItem;

		if(sClick.equals("DP")) {
			boolean bShowOnline = V2CMain.isOnlineMode();
			if(!bShowOnline) return;

			String sID = ti.getTweetID();

			V2CLink lnkClicked = ti.getLinkOrCreate(true);
			if(lnkClicked == null) return;

			lnkClicked.createLinkImage(
					true,
					false,
					new V2CThreadAndRes(vtrThreadRes, ri.getResIndex())
					);

		} else if(sClick.equals("RF")) {
			resNumClicked(ti.getResIndex());

		} else if(sClick.equals("TF")) {	// ふぁぼ/ふぁぼ解除
			V2CTwitterBBS.toggleFavorited(ti, vtiThread);

		} else if(sClick.equals("RT")) {	// Retweet
			// Tweets of protected users are never retweeted.
			if(!ti.isProtectedUser()) {
				V2CTwitterBBS.retweet(ti, false, vtiThread);
			}

		} else if(sClick.equals("RS")) {	// reply
			if(pnlRoot instanceof V2CThreadPanel)
				((V2CThreadPanel)pnlRoot).replyTo(ti, "T", (char)0, false);

		} else if(sClick.equals("RA")) {	// reply to all
			if(pnlRoot instanceof V2CThreadPanel)
				((V2CThreadPanel)pnlRoot).replyTo(ti, "U", (char)0, true);

		} else if(sClick.equals("XT")) {	// ツイートを外部で開く
			V2CMiscUtil.openLinkOutside(ti.getURLString(false), this);

		} else if(sClick.equals("SU")) {	// ユーザーで検索
			String sName = V2CTwitterBBS.getUserName(ti, (char)0);
			if(sName != null) {
				V2CTwitterBBS.createSearchThread(
					V2CTwitterBBS.addSearchFooter("from:" + sName + " OR @" + sName), sName + "\u691c\u7d22", true);
			}

		} else if(sClick.equals("UT")) {
			V2CTwitterBBS.openUserTimeline(ti, (char)0, true, vtiThread, "");

		} else if(sClick.equals("XU")) {
			V2CTwitterBBS.openUserExt(ti, (char)0);

		} else {
			closeChildPopups(false);
			performResPopupAction(as, me, sClick, true);
		}
	}


	void thumbnailClicked(ActiveShape as, MouseEvent me) {
		V2CThumbnailImageTextSegment tisClicked = (V2CThumbnailImageTextSegment)as.getTextSegment();
		if(tisClicked == null) return;
		Shape shp = as.getShape();
		Rectangle rc = shp.getBounds();
		thumbnailClicked(as, me, tisClicked.getLinkTextSegment(), tisClicked.getLink(),
											rc);
	}

	void thumbnailClicked(ActiveShape as, MouseEvent me, V2CLinkTextSegment ltsClicked, V2CLink lnkClicked,
											Rectangle rcClicked) {

		// Timer and popups are cleared before any action, even when none is bound.
		stopTimer(false);
		closeChildPopups(true);

		if(ltsClicked != null) {
			String sURLClicked = ltsClicked.getURLString();
			String sOriginalURLClicked = V2CShortURLUtil.expandIfCacheExists(sURLClicked);

			if(V2CSwingUtil.isSimpleClick(me)) {
				if(V2CURLExec.checkCommand(sOriginalURLClicked, 2, this)) return;
			}
		}

		String sClick = V2CMouseClickManager.checkClickAction("LG", me);
		if(sClick == null) return;

		if(sClick.equals("FL")) {
			lnkClicked.forceDownloadImageAgain(new V2CThreadAndRes(vtrThreadRes, ltsClicked.getResIndex()));
			return;
		}

		if("PF".equals(sClick)) {
			if(as != null) {
				int nRes = as.getResIndex();
				// A negative res index opens no popup.
				if(nRes >= 0) popupResNumPopup(nRes, me, null);
			}
			return;
		}

		popupImage(
				ltsClicked,
				lnkClicked,
				convertPointToScreenX(new Point(rcClicked.x + rcClicked.width + 1, rcClicked.y + rcClicked.height), me.getComponent()),
				as,
				sClick,
				false);
	}

	V2CThreadPopup popupResNumPopup(int nRes, MouseEvent me, Shape shp) {
		return popupResNumPopup(nRes, me, shp, null);
	}

	V2CThreadPopup popupResNumPopup(int nRes, MouseEvent me, Shape shp, JFrame frmOwner) {
		// Child popups are closed even when this returns null.
		closeChildPopups();
		int nAllRes = vtrThreadRes.getNRes();
		// Valid indices are 0 to getNRes()-1.
		if(nRes < 0 || nRes >= nAllRes) return null;

		int[] anResNumbers = vtrThreadRes.getReferenceNumber(nRes, true);
		// No popup when none of the referenced res is visible.
		if(!checkContainsVisibleRes(anResNumbers)) return null;

		V2CPopupPos ppp;
		if(shp != null) {
			ppp = getPopupPos(me.getPoint(), shp, this, false);
		} else {
			Point ptMouse = V2CSwingUtil.getMouseLocationOnScreen(me);
			// Shifted 3 px up and left of the pointer on screen.
			ptMouse.x -= 3;
			ptMouse.y -= 3;
			ppp = new V2CPopupPos(ptMouse);
		}
		V2CThreadPopupRequest tpr = new V2CThreadPopupRequest();
		tpr.setOwnerFrame(frmOwner);
		V2CThreadPopup tp = new V2CThreadPopup(this, 121, ppp,
																			anResNumbers, nRes, tpr);
		vppChild = tp;
		return tp;
	}

	void linkStateChanged(final V2CLink lnkToChange) {
		// Callers may be off the event thread; the work always runs on the EDT, directly when
		// already there.
		if(EventQueue.isDispatchThread()) {
			linkStateChanged0(lnkToChange);
		} else {
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					linkStateChanged0(lnkToChange);
				}
			});
		}
	}

	void linkStateChanged0(V2CLink lnkToChange) {
		// Mode 0 repaints per link, mode 2 recomputes the gallery height; other modes ignore link
		// changes.
		if(nMode == 0)	// サムネイル表示
			redrawLinkState(lnkToChange);
		else if(nMode == 2) {	// ギャラリ表示
			checkGalleryHeight(false);
			repaintDrawingArea();
		}
	}

	void redrawLinkState(V2CLink lnkToChange) {
		String sURLChangeState = lnkToChange.getURLString();

		int nCurTime = V2CApp.getCurrentIntTime();
		nDrawTime = nCurTime;

		ArrayList<?> al = alShapes;

		for(int i = 0; i < al.size(); i++) {
			ActiveShape as = (ActiveShape)al.get(i);
			V2CTextSegment vts = as.getTextSegment();
			if(vts == null) continue;
			int nTypeSeg = vts.getType();
			if(nTypeSeg == 536870912 && vts.getSubType() == 0) {
				V2CSSSPTextSegment sssp = (V2CSSSPTextSegment)vts;
				if(sssp != null) {
					if(sURLChangeState.equals(sssp.getURLString())) {
						forceRepaint();
						continue;
					}
				}
			}
			if(nTypeSeg == 16777216) {
				// A profile image is repainted only once its image is cached.
				if(lnkToChange.hasImageCache()) {
					V2CResItem ri = as.getResItem();
					if(ri instanceof V2CTweetItem) {
						if(sURLChangeState.equals(((V2CTweetItem)ri).getProfileImageURLString()) ||
							 sURLChangeState.equals(((V2CTweetItem)ri).getRetweetProfileImageURLString())) {
							forceRepaint();
							continue;
						}
					}
				}
			}
			// Only type 8 segments are cast to V2CLinkTextSegment.
			if(nTypeSeg != 8) continue;	// リンク以外
			V2CLinkTextSegment lts = (V2CLinkTextSegment)vts;
			if(lts == null) continue;
			String sURL = lts.getURLString();
			if(sURL == null) continue;

			if(sURLChangeState.equals(sURL)) {
				forceRepaint();

				// The text popup is replaced or updated only if it was opened from this shape (or
				// from no shape) and shows no link or the changed link.
				if(vppChild instanceof V2CTextPopup2 &&
						(asPopupWindow == null || as.equalsTo(asPopupWindow))
				) {
					V2CLink lnkText = ((V2CTextPopup2)vppChild).getLink();
					if(lnkText == null || lnkText == lnkToChange) {
						if(lnkToChange.isDisplayableImage()) {
							Point ptTopLeft = ((V2CTextPopup2)vppChild).getWindowLocation();
							// The shape is saved across closeChildPopups(true) and put back so the
							// replacing image popup stays tied to the same shape.
							ActiveShape asBak = asPopupWindow;
							closeChildPopups(true);
							asPopupWindow = asBak;
							V2CPopupPanel vpp = V2CImagePopup.popupImage(this, lnkToChange, ptTopLeft);
							vppChild = vpp;
							if(!V2CLink.bClickToCloseImagePopupFromLink &&
								vpp instanceof V2CImagePopup)
								((V2CImagePopup)vpp).setCloseOnMouseMove();
							ltsImagePopup = lts;
						} else {
							String sLinkMessage = lnkToChange.getPopupMessage();
							if(sLinkMessage == null) sLinkMessage = "? No information ?";
							((V2CTextPopup2)vppChild).setText(sLinkMessage);
						}
					}
				}
			}
		}
		// Nested thread popups are refreshed recursively.
		if(vppChild instanceof V2CAbstractThreadPanel) {
			((V2CAbstractThreadPanel)vppChild).redrawLinkState(lnkToChange);
		}
		// Only a non-popup panel forwards the change to floating popups.
		if(!bPopup) {
			V2CThreadPanel.notifyLinkStateChangeForFloatingPopup(lnkToChange, false);
		}
	}


	boolean searchRes(boolean bForward) {
		if(!V2CFindPanel.isDefined()) return false;
		// ltSearch lets the find panel tell whether the conditions changed since the last
		// successful search; it is updated only on success.
		boolean bRet = searchRes(bForward, V2CFindPanel.hasSearchConditionChanged(ltSearch),
										V2CFindPanel.bRegExp, V2CFindPanel.bCaseSens, V2CFindPanel.bMessageBodyOnly,
										V2CFindPanel.pFind, V2CFindPanel.sFindC, false, true);
		if(bRet)
			ltSearch = System.currentTimeMillis();
		return bRet;
	}

}
