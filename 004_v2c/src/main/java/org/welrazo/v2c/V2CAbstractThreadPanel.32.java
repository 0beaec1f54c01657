package org.welrazo.v2c;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public abstract class V2CAbstractThreadPanel extends JPanel
	implements ActionListener, AdjustmentListener, KeyListener, MouseWheelListener,
				V2CPanel, PopupMenuListener, V2CImagePopupParent, V2CKeyPopupMenu {

	/**
	 * Listener is added on every show in doShowPopup, so it must come off here or listeners pile
	 * up on the shared menu.
	 */
	public void popupMenuWillBecomeInvisible( PopupMenuEvent e ) {
		final JPopupMenu popup = (JPopupMenu)(e.getSource());
		popup.removePopupMenuListener( this );
		bPopupMenuShowing = false;
	}

	public void popupMenuWillBecomeVisible( PopupMenuEvent e ) {
		bPopupMenuShowing = true;
	}

	public void popupMenuCanceled(PopupMenuEvent e) {
		// does nothing
	}

	/**
	 * Walks up the parent chain. If the point is inside this panel but not on the shape that
	 * opened its child window, the children are closed. If it is outside every panel, the root
	 * panel closes them.
	 */
	void  checkPopupTree( Point pointScreenX ) {
		boolean contains;
		Point origin;

		if( isShowing() ) {
			origin = getLocationOnScreenX();
			// Panel bounds in screen coordinates, built from the on-screen origin and the current
			// size.
			contains = (new Rectangle(origin,getSize())).contains( pointScreenX );
		} else {
			origin = null;
			contains = false;
		}
		if( contains ) {
			// The shape is kept relative to the panel, so the screen point is shifted by the
			// origin before the test.
			if( asPopupWindow == null || asPopupWindow.getShape().contains(
										pointScreenX.getX()-origin.getX(),
										pointScreenX.getY()-origin.getY() ) == false )
				closeChildPopups( true );
			return;
		}
		if( vtpParent != null )
			vtpParent.checkPopupTree( pointScreenX );
		else
			closeChildPopups( true );
	}

	/**
	 * Returns whether a gesture may start at this point. As a side effect it sets the shared
	 * static gesture map, link segment and selection flag that the gesture code reads.
	 */
	boolean isGestureOK( final Point pointImage ) {
		// 0x10822 = 65536|2048|32|2. A shape whose type shares any of these bits blocks the
		// gesture.
		final int nOKTypeMask = 0x10822;
		boolean bTypeOK = true;
		boolean bSelText = false;
		int index = -1;

		vCurrentGestureMap = vGestureMap;
		vGestureLinkTextSegment = null;
		if( nMode == 0 ) {
			if( isSelectionActive() ) {
				bSelText = true;
				index = 7;
			} else {
				// The loop does not stop at the first hit, so the last shape containing the point
				// decides bTypeOK and index.
				for( int i = 0; i < alShapes.size(); i++ ) {
					V2CAbstractThreadPanel.ActiveShape as;
					if( (as = (V2CAbstractThreadPanel.ActiveShape)(alShapes.get(i))).getShape().contains(pointImage) == false )
						continue;

					int type = as.getType();
					if( type == 8 ) {
						vGestureLinkTextSegment = (V2CLinkTextSegment)(as.getTextSegment());
						index = 5;
					} else if( type == 16 ) {
						V2CThumbnailImageTextSegment ts
							= (V2CThumbnailImageTextSegment)(as.getTextSegment());
						vGestureLinkTextSegment = ts != null ? ts.getLinkTextSegment()
															 : null;
						index = 6;
					}
					bTypeOK = (type & nOKTypeMask) == 0;
				}
			}
		} else if( nMode == 2 ) {
			V2CGalleryEntry ge;

			if( (ge = vThreadGallery.getEntryAt( pointImage )) != null ) {
				vGestureLinkTextSegment = ge.getLinkTextSegment();
				index = 6;
			}
		}
		// With left-button gestures, an empty link or thumbnail map means no gesture there. The
		// click then keeps its normal meaning and the default map stays.
		if( bTypeOK && V2CGestureMap.getUseLeftButton() ) {
			if( index == 5 || index == 6 ) {
				final V2CGestureMap gm = V2CGestureMap.getGestureMap(index);

				if( gm != null && gm.size() == 0 ) {
					bTypeOK = false;
					index = -1;
				}
			}
		}
		// index stays -1 when nothing specific was hit, and vGestureMap is used. 5, 6 and 7 select
		// the link, thumbnail and selected-text maps.
		if( index > 0 ) {
			final V2CGestureMap gm = V2CGestureMap.getGestureMap(index);

			if( gm != null ) vCurrentGestureMap = gm;
		}
		bSelTextGesture = bSelText;
		return bTypeOK;
	}

	void  showPopup( final MouseEvent ev ) {
		// Null when the menu is requested from the keyboard; every point-based lookup below is
		// skipped then.
		Point pointScreenX = ( ev != null ? ev.getPoint() : null );

		if( nMode == 1 ) {
			JPopupMenu popup = V2CMain.getPopupMenu( "ThreadGraph" );

			if( popup != null ) doShowPopup( popup, ev, pointScreenX );
			return;
		}
		String menuName = null;
		ActiveShape as = null;
		V2CResItem resItem = null;

		rcbPopupMenu = null;

		V2CLink link = null;

		// Later checks override earlier ones: gallery, then check box, then note, then text
		// selection. Shape lookup runs only when none of them chose a menu.
		if( nMode == 2 ) {
			V2CGalleryEntry entry;
			entry = pointScreenX != null ? vThreadGallery.getEntryAt( pointScreenX )
										 : null;
			if( entry != null ) {
				menuName = "GalleryThumbnail";
				link = entry.getLink();
			} else
				menuName = "Gallery";
		}

		V2CResItem resItemhere;

		if( pointScreenX != null ) {
			ResCheckBox cb;

			if( alResCheckBoxes != null ) {
				// Searched from the last entry backwards, so the most recently added box wins.
				for( int i = alResCheckBoxes.size()-1; i >= 0; i-- ) {
					cb = (ResCheckBox)(alResCheckBoxes.get(i));
					if( cb.rBox.contains(pointScreenX) ) {
						menuName = "ResCheck";
						rcbPopupMenu = cb;
						break;
					}
				}
			}
			if( alResNotes != null ) {
				ResNote sn;
				for( int i = alResNotes.size()-1; i >= 0; i-- ) {
					sn = (ResNote)(alResNotes.get(i));
					if( sn.rBox.contains(pointScreenX) ) {
						menuName = "ResNote";
						asPopupMenu = null;
						rnPopupMenu = sn;
						break;
					}
				}
			}
		}

		if( bSelectionActive == true ) {
			menuName = ( ev != null && ev.isShiftDown() == true ) ? "SelTextLink"
																  : "SelText";
			V2CAction.setEnabled( "DisableLinkM", true );
			V2CAction.setEnabled( "AddToNGFile", true );
		}

		V2CThreadItem ti = vtiThreadItem;
		final V2CBoardItem bi = ti.getBoardItem();

		// the menu is chosen by the type of the first shape under the pointer
		if( pointScreenX != null && menuName == null ) {
			for( int i = 0; i < alShapes.size(); i++ ) {
				final ActiveShape asHere;
				if( ( asHere = (V2CAbstractThreadPanel.ActiveShape)(alShapes.get(i)) )
									.getShape().contains(pointScreenX) == false )
					continue;
				as = asHere;

				resItemhere = ( as.isMessage() == false ) ? as.getResItem() : null;
				final V2CTextSegment ts = as.getTextSegment();
				final int type = as.getType2();
				final int subtype = ( ts != null ? ts.getSubType() : 0 );

				if( type == 32
				||  ( type == 131072 && subtype == 13 ) ) {
					int nres;
					// Only existing responses get the ResNum menu; an index at or past getNRes is
					// ignored.
					if( bNewThread == false && resItemhere != null
										&& (nres = resItemhere.getResIndex()) < vtrThreadRes.getNRes() ) {
						menuName = "ResNum";
						prepareResNumActions( resItemhere, nres );
						resItem = resItemhere;
					}
				} else if( type == 128 || type == 256 ) {
					menuName = bTwitter ? "TwitterUserName"
										: "Name";
					prepareNameActions();
				} else if( type == 512 ) {
					menuName = "Mail";
					prepareMailActions();
				} else if( type == 1024 ) {
					if( resItemhere == null || resItemhere.isSpecialTimeID() == false )
						menuName = "Time";
				} else if( type == 8192
				||  ( type == 131072 && subtype == 11 ) ) {
					menuName = "ID";
					prepareIDActions( resItemhere );
				} else if( type == 4 ) {
					menuName = "IDLink";
					if( ts != null ) {
						String id = ts.toString();
						// Everything up to and including the first colon is dropped, e.g.
						// "ID:abc1" gives "abc1". Adding to the NG list needs more than 2
						// characters.
						final int iColon = id.indexOf( ':' );
						if( iColon >= 0 )
							id = id.substring( iColon+1 );
						V2CAction.setEnabled( "AddToNGID", id != null && id.length() > 2 );
						final V2CResItem ri = as.getResItem();
						V2CAction.setEnabled( "RemoveNGID", ri != null && bi.getIDHideList().contains( ri.getTime(), id ) );
					}
				} else if( type == 262144
				||  ( type == 131072 && subtype == 12 ) ) {
					menuName = "Aux";
					V2CAction.setEnabled( "ShowRanking", !bPopup );
				} else if( type == 1048576 ) {
					menuName = "NGReason";
				} else if( type == 8 ) {
					V2CLinkTextSegment lts = (V2CLinkTextSegment)(as.getTextSegment());
					menuName = "Link";
					if( bTwitter ) {
						V2CTweetItem ti2;
						if( (ti2 = (V2CTweetItem)(as.getResItem())) != null ) {
							if( ti2.isUserLink(lts) ) menuName = "TwitterUserLink";
							else if( ti2.isHashLink(lts) ) menuName = "TwitterHashLink";
						}
					}
					prepareLinkActions( as );
				} else if( type == 16 ) {
					menuName = "Thumbnail";
					V2CThumbnailImageTextSegment tits
							= (V2CThumbnailImageTextSegment)(as.getTextSegment());
					if( tits != null )
						link = tits.getLink();
				} else if( type == 65536 ) {
					menuName = "Be";
				} else if( type == 131072 ) {
					if( ts != null ) {
						if( subtype == 6 )
							menuName = "TwitterSource";
						else if( subtype == 8 ) {
							if( resItemhere instanceof V2CTweetItem
							&&  ( (V2CTweetItem)resItemhere ).getInReplyToTweetID() > 0L )
								menuName = "TwitterIRT";
							else
								menuName = "TwitterDMTo";
						} else if( subtype == 9 )
							menuName = "TwitterRTB";
					}
				} else if( type == 536870912 ) {
					if( ts != null && subtype == 0 )
						menuName = "SSSP";
				} else if( type == 16777216 ) {
					menuName = "TwitterIcon";
				}
				// Stops at the first shape under the pointer even when its type chose no menu.
				break;
			}
		}

		// link comes only from a gallery entry or a thumbnail segment.
		if( link != null ) {
			final boolean prot = link.isProtected();

			V2CAction.setEnabled( "DisableLinkM", !prot );
			V2CAction.setEnabled( "AddToNGFile", !prot );
			V2CAction.setSelected( "ToggleMosaic", link.isMosaic() );
			V2CAction.setSelected( "ToggleProtectCache", prot );
		}

		cpPopupPosition = null;

		// Text markers are offered only for a mouse event when nothing else claimed the click.
		if( ev != null && menuName == null && vTextMarker.getMarkerCount() > 0 ) {
			ClickPosition cp;

			if( (cp = calcClickPosition( ev, true, false, false )) != null
			&& vTextMarker.anyTextMarkerItemAt( cp.iRes, cp.iChar ) == true ) {
				menuName = "TextMarker";
				cpPopupPosition = cp;
			}
		}

		boolean bPanel = false;

		// A click within 20 pixels of the left edge of a popup panel gives the popup's own menu.
		if( bPopup == true && ev != null && menuName == null
		&&  ev.getX() < 20 ) {
			menuName = "ThreadPopup";
			V2CAction.setSelected( "ToggleFloatResPopup", bFloating );
		}
		if( menuName == null && bNewThread == false ) {
			if( ev != null && ev.isShiftDown() ) {
				// ev is non-null here, so pointScreenX is set.
				resItemhere = getResItemAt( pointScreenX.y );
				if( resItemhere != null ) {
					int nres;
					if( (nres = resItemhere.getResIndex()) < vtrThreadRes.getNRes() ) {
						if( bTwitter ) {
							menuName = "TwitterUserName";
							V2CAction.setEnabled( "ShowRanking", !bPopup );

						} else {
							menuName = "ResNum";
							prepareResNumActions( resItemhere, nres );
							resItem = resItemhere;
						}
						as = new ActiveShape( 32, pointScreenX, resItemhere );
					}
				}
			}

			if( menuName == null ) {
				menuName = bTwitter ? "TwitterPanel" : "ThreadPanel";
				bPanel = true;
				V2CAction.setEnabled( "AddToFavoriteM", V2CFavoritePanel.isAddableToDefault(ti) );
				V2CAction.setEnabled( "SendToFolder", V2CSendToFolderMenu.checkItem(ti) );
				boolean b;
				b = ( V2CFavoritePanel.numFavoriteRegister(ti) > 0 );
				V2CAction.setEnabled( "DeleteFavoriteThreadM", b );
				V2CAction.setEnabled( "ShowFavoriteItem", b );
				V2CSendToMenu.setItemAndPoint( ti, pointScreenX );
				V2CAction.setEnabled( "CopyLocalDatPath", true );
				V2CAction.setEnabled( "ShowTitlePicture", bi.titlePictureAvailable() );
				V2CAction.setEnabled( "ShowLocalRule", ti.getBBS().getHeadTxt() );
				V2CAction.setEnabled( "ShowSettingTxt", ti.getBBS().getSetting() );
				b = ti.is2ch();
				V2CAction.setEnabled( "ShowPostProvisions", b );
				V2CAction.setEnabled( "Keyword2ch", b );
				V2CNGWordMatrix.setupNGActions();
			}
		}

		// Timer and child popups are left alone when no menu will be shown.
		if( menuName == null ) return;

		stopTimer( false );
		closeChildPopups( false );

		JPopupMenu popup = V2CMain.getPopupMenu(menuName);

		if( popup == null ) return;

		if( resItem != null )
			V2CResLabelMenu.setCurrentRes( resItem, vtrThreadRes );
		asPopupMenu = as;
		if( bPanel )
			V2CThreadLabelMenu.setSelectedThread( new V2CThreadItem[]{ti}, popup );
		doShowPopup( popup, ev, pointScreenX );
	}

	void  doShowPopup( final JPopupMenu popup, final MouseEvent ev, Point pointScreenX ) {
		// Keyboard-triggered menus open at (0,0).
		if( pointScreenX == null )
			pointScreenX = new Point();
		if( nMode == 1 )
			vtgThreadGraph.updateGraphCursor(null);
		popup.addPopupMenuListener( this );
		this.pPopupMenu = pointScreenX;
		V2CPopupListener.showPopup( popup, ev, this, pointScreenX.x, pointScreenX.y );
	}

	/**
	 * Forwards to the innermost child thread panel, so the menu opens in the panel the user last
	 * opened.
	 */
	public void  showPopupMenuByKB( final ActionEvent ev ) {
			if( vppChild instanceof V2CAbstractThreadPanel )
				( (V2CAbstractThreadPanel)vppChild ).showPopupMenuByKB( ev );
			else
				showPopup( null );
	}

	boolean  popupTwitterPalette( final MouseEvent ev, final Point pointImage ) {
		if( bTwitter && V2CTwitterBBS.bPopupToolPalette && V2CSwingUtil.isSimpleMouseOver( ev )
		&&  !V2CTwitterBBS.isDirectMessageThread( vtiThreadItem ) && !( vppChild instanceof V2CTwitterPalette )
		&&  pointImage != null ) {
			// width of the mouse band at the left edge (negative: at the right edge) and vertical limit
			int nXBand = 20;
			int nYLimit = -20;
			if( nXBand != 0 && nYLimit != 0 ) {
				Rectangle rDraw = getDrawingRect();
				int x = pointImage.x;
				if( nXBand > 0 ? x > nXBand || x < rDraw.x : x < getWidth()+nXBand )
					return false;
				int y = pointImage.y;
				int[] resInfo = getResInfoAt( y );
				if( resInfo != null && resInfo.length >= 2 ) {
					int nOffset = resInfo[1];
					// A non-positive offset means the pointer is not inside a response body.
					if( nOffset <= 0 )
						return false;
					V2CTweetItem tweet = ( (V2CTwitterThreadRes)vtrThreadRes ).getTweetItem( resInfo[0] );
					if( tweet != null && tweet.isNotNG() ) {
						int yPalette = y+nOffset;
						if( nYLimit > 0 ) {
							int nLines = nlNLines[resInfo[0]];
							// The sign of a line count is ignored here; only its size is used.
							if( nLines < 0 )
								nLines = -nLines;
							if( nLines-nOffset > nYLimit )
								return false;
							// The palette is placed that many lines above the pointer's response
							// row.
							yPalette -= nLines;
						} else {
							if( nOffset+nYLimit > 0 )
								return false;
							// The palette is kept inside the drawing area.
							if( yPalette > rDraw.y+rDraw.height )
								yPalette = rDraw.y+rDraw.height;
						}
						closeChildPopups();
						vppChild = V2CTwitterNaviPalette.popup( this, tweet,
								nXBand > 0 ? rDraw.x : rDraw.x+rDraw.width, yPalette, nXBand < 0, nYLimit < 0 );
						return true;
					}
					return false;
				}
				return false;
			}
			return false;
		}
		return false;
	}

	/**
	 * Off by default. When set, the named submenu is expanded only in the thread and Twitter panel
	 * menus.
	 */
	static boolean bExpandGetDelPMItems = false;
	static void  mayExpandGetDelPMItems( final JPopupMenu popup, final String menuName ) {
		if( bExpandGetDelPMItems == false ) return;
		if( menuName.equals("ThreadPanel")
		||  menuName.equals("TwitterPanel") ) V2CSwingUtil.expandMenuOfName( popup, "\u518d\u53d6\u5f97\u30fb\u524a\u9664" );
	}

	void  prepareResNumActions( V2CResItem resItem, final int iRes ) {
		final int resNumHide = vtrThreadRes.getResNumHide( iRes );
		final int aaRes = vtrThreadRes.getAARes( iRes );
		// Hide state 3, 1 and 2 select one toggle each. Any other value leaves all three off.
		V2CAction.setSelected( "ToggleShowThisResA", resNumHide == 3 );
		V2CAction.setSelected( "ToggleHideThisRes", resNumHide == 1 );
		V2CAction.setSelected( "ToggleHideThisResTP", resNumHide == 2 );
		V2CAction.setSelected( "ToggleCheckThisRes", vtrThreadRes.isResChecked(resItem.getResIndex()) );
		V2CAction.setSelected( "ToggleBookmark", iBookMark == resItem.getResIndex() );
		V2CAction.setSelected( "ToggleAARes", aaRes == 1 );
		V2CAction.setSelected( "ToggleNoAARes", aaRes == 2 );
		V2CAction.setEnabled( "ToggleAARes", !bPopup );
		V2CAction.setEnabled( "ToggleNoAARes", !bPopup );
		V2CAction.setSelected( "ToggleShowRefCount", V2CThreadStyle.getShowRefCount() );
		// Inside a popup, replying is allowed only when the popup shows the same thread as the
		// root panel.
		V2CAction.setEnabled( "ResToThisRes", (!bPopup) || (getRootPanel().vtiThreadItem == vtiThreadItem) );
	}

	void  prepareNameActions() {
		V2CAction.setEnabled( "ShowRanking", !bPopup );
	}

	void  prepareMailActions() {
		V2CAction.setSelected( "ToggleMailPopup", V2CThreadStyle.getMailPopup() );
	}

	void  prepareIDActions( V2CResItem resItem ) {
		V2CAction.setEnabled( "ShowRanking", !bPopup );
		V2CAction.setSelected( "ToggleShowIDNum", V2CThreadStyle.getShowIDNum() );
		V2CAction.setSelected( "ToggleShowPostDevice", V2CThreadStyle.getShowPostDevice() );
		String s = ( resItem != null ? resItem.getIDForDupCheck2() : null );
		V2CAction.setEnabled( "AddToNGID", s != null && s.length() > 2 );
		V2CAction.setEnabled( "RemoveNGID", resItem != null && vtiThreadItem.getBoardItem().getIDHideList().contains( resItem.getTime(), s ) );
	}

	void  prepareLinkActions( final V2CAbstractThreadPanel.ActiveShape as ) {
		V2CLink link;
		// Each action stays disabled when there is no link segment or its URL does not parse to a
		// thread.
		boolean ticache = false, fr = false, board = false, mop = false;
		final V2CLinkTextSegment tsl = ( (V2CLinkTextSegment)(as.getTextSegment()) );
		if( tsl != null ) {
			link = tsl.getLink(false);
			boolean lprot = ( link != null && link.isProtected() );
			V2CAction.setEnabled( "StopReadingLink", link != null && link.isChecking() );
			V2CAction.setEnabled( "DisableLinkM", link == null || (link.isEnabled() && link.isChecking() == false && lprot == false) );
			V2CAction.setEnabled( "SetNGFile", link != null && link.isNGFile() );
			link = tsl.getLinkForNGFile();
			V2CAction.setEnabled( "AddToNGFile", link != null && link.hasImageInfo() && link.isProtected() == false );
			V2CParseLinkResult plr = new V2CParseLinkResult( tsl.getURLString() );
			if( plr.parse(false) == true ) {
				V2CThreadItem ti = plr.getThreadItem();
				if( ti != null ) {
					board = true;
					ticache = ( ti.getNResGet() > 0 );
					fr = ( V2CFavoritePanel.numFavoriteRegister(ti) > 0 );
					mop = ( V2C2chBBS.isMoritapoLoggedIn() && ti.getBBS().is2ch() );
				}
			}
		}
		V2CAction.setEnabled( "ImportThreadProperty", ticache );
		V2CAction.setEnabled( "ShowFavoriteItem", fr );
		V2CAction.setEnabled( "OpenBoardOfLink", board );
		V2CAction.setEnabled( "GetThreadWithMoritapo", mop );
	}

	V2CTextPopup2  textPopup( final String text, final Point pt, final Shape shape, final Component comp ) {
		V2CTextPopup2 popup = new V2CTextPopup2( text, getPopupPos( pt, shape, comp, false ), this );
		vppChild = popup;
		popup.showPopup();
		return popup;
	}

	Point getPopupPoint( final Point pt, final Shape shape, final Component comp, final boolean bAbove ) {
		Rectangle r;
		Point p;
		final int nXOffset = 4;
		final int nYOffset = 0;
		final int nXSeparation = 4;

		// x = min(pt.x+4, right edge-4). With bounds x 50 and width 60: pt.x 100 gives 104, pt.x
		// 105 gives 106. y is the shape's top.
		p = new Point( Math.min( pt.x+nXOffset, (r=shape.getBounds()).x+r.width-nXSeparation ), r.y+nYOffset );
		if( bAbove ) {
			// Moves up by one line plus the root margin and padding, scaled by 1.2^scale. With
			// line 16, margin+pad 4 and scale 2: y 100 gives (int)(100-28.8) = 71.
			double zoom = Math.pow( 1.2, V2CThreadPopup.nDefaultScale );
			V2CResRect g = vThreadStyle.getRootRect(true);
			p.setLocation( p.x, (int)((double)p.y-(double)( lineHeight+(g.nMarginTop+g.nPadTop) )*zoom) );
		}
		return convertPointToScreenX( p, comp );
	}

	static  class  ResCheckBox {
		final int iRes;
		final Rectangle rBox;
		final boolean bExplicitTag;

		ResCheckBox( final int res, final int x, final int y, boolean tag ) {
			iRes = res;
			rBox = new Rectangle( x, y, 0, 0 );
			bExplicitTag = tag;
		}
	}

	static final V2CGestureMap vGestureMap;
	static V2CGestureMap vCurrentGestureMap;
	static V2CLinkTextSegment vGestureLinkTextSegment;
	static boolean bSelTextGesture = false;

	int lineHeight;
	final boolean bPopup;
	final boolean bNewThread;
	final boolean bTwitter;
	V2CThreadItem vtiThreadItem;
	V2CThreadRes vtrThreadRes;
	Point pPopupMenu;

	V2CAbstractThreadPanel vtpParent;

	V2CPopupPanel vppChild;

	boolean bFloating;

	int nMode;
	V2CThreadGraph vtgThreadGraph;
	V2CThreadGallery vThreadGallery;

	/**
	 * -1 until set. ToggleBookmark is selected only when this equals the clicked response's index.
	 */
	int iBookMark = -1;

	V2CAbstractThreadPanel.ActiveShape asPopupWindow;

	ActiveShape asPopupMenu;
	ResCheckBox rcbPopupMenu;
	ResNote rnPopupMenu;
	boolean bPopupMenuShowing;

	V2CTextMarker vTextMarker;
	V2CThreadStyle vThreadStyle;
	final ArrayList alShapes = new ArrayList();
	ArrayList alResCheckBoxes;
	ArrayList alResNotes;

	/**
	 * Read without locking, so readers use whatever array reference is current.
	 */
	volatile int[] nlNLines;

	boolean bSelectionActive;

	ClickPosition cpPopupPosition;

	static  class  ResNote {
		ResNote( int res, Rectangle r ) {
			iRes = res;
			rBox = r;
		}
		final int iRes;
		final Rectangle rBox;
	}
}
