package org.welrazo.v2c;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.PopupMenuListener;

public abstract class V2CAbstractThreadPanel extends JPanel implements
	ActionListener, AdjustmentListener, KeyListener,
	MouseWheelListener,
	V2CPanel, PopupMenuListener, V2CImagePopupParent, V2CKeyPopupMenu {
	static boolean bShowSelRes = false;
	final boolean bPopup;
	V2CThreadRes vtrThreadRes;
	int nMode;
	final ArrayList alShapes = new ArrayList();
	ArrayList alSelRects;
	ArrayList alResCheckBoxes;
	int iSelectedResIndex = -1;
	boolean bSelectionActive;
	boolean bSelDragged;
	static boolean bNumKeyStartByZero;
	final boolean bTwitter;

	/**
	 * Implements key handlers.
	 */
	public void keyTyped(KeyEvent e) {
	}

	public void keyPressed(KeyEvent e) {
		if (!V2CInputMap.isNumKeyPopupPossible()) {
			return;
		}
		if (e.isMetaDown() || e.isControlDown() || e.isShiftDown()
			|| e.isAltDown()) {
			return;
		}
		char c = e.getKeyChar();
		if (c >= '0' && c <= '9') {
			int n = c - '0';
			if (bTwitter) {
				if (vThreadFilterSelector != null) {
					vThreadFilterSelector.selectFilter(n);
				}
			} else {
				if (iNumKeyPopupResIndex < 0) {
					iNumKeyPopupResIndex = 0;
					// Only the first digit of a sequence sets this flag. Later digits leave it
					// unchanged.
					bNumKeyStartByZero = n == 0;
				}

				if (iNumKeyPopupResIndex > 0) {
					// Digits build a decimal number within the timer window: 1 then 2 gives 12. A
					// leading 0 is replaced by the next digit, so 0 then 5 gives 5, and
					// bNumKeyStartByZero keeps track of the zero.
					iNumKeyPopupResIndex *= 10;
					iNumKeyPopupResIndex += n;
				} else {
					iNumKeyPopupResIndex = n;
				}
				// Every digit restarts the 750 ms wait, so the typed sequence stays open while
				// keys keep coming.
				startNumKeyPopupTimer(this);
			}
		}
	}

	public void keyReleased(KeyEvent e) {
	}

	static class ActiveShape {
		final V2CResItem vResItem;
		final int nType;
		Shape shActive;
		V2CTextSegment vTextSegment;
		V2CTextSegment reParentElement;
		int nBaseLineY;
		/**
		 * -1 means no indices have been set yet.
		 */
		int nStartIndex = -1, nEndIndex;
		boolean bInnerRes;
		V2CResRect rrParentRect;

		/**
		 * Minimal.
		 */
		public ActiveShape(int x, int y) {
			vResItem = null;
			nType = 0;
			shActive = new Rectangle(x, y, 1, 1);
		}

		public ActiveShape(int nType, Point pos, V2CResItem vResItem) {
			this.nType = nType;
			this.vResItem = vResItem;
			shActive = new Rectangle(pos.x, pos.y, 1, 1);
		}

		public ActiveShape(int nType, Shape shActive,
			V2CTextSegment vTextSegment,
			V2CTextSegment reParentElement, V2CResRect rrParentRect,
			V2CResItem vResItem, int nBaseLineY, boolean bInnerRes) {
			this.vResItem = vResItem;
			this.nType = nType;
			this.shActive = shActive;
			this.vTextSegment = vTextSegment;
			this.reParentElement = reParentElement;
			this.rrParentRect = rrParentRect;
			this.nBaseLineY = nBaseLineY;
			this.bInnerRes = bInnerRes;
		}

		public ActiveShape(int nType, Shape shActive,
			V2CTextSegment vTextSegment, V2CResRect rrParentRect,
			V2CResItem vResItem, int nBaseLineY, boolean bInnerRes) {
			this(nType, shActive, vTextSegment, null, rrParentRect, vResItem,
				nBaseLineY, bInnerRes);
		}

		boolean isHTMLString() {
			return vTextSegment != null && vTextSegment.isHTMLString();
		}

		boolean isName() {
			return reParentElement != null
				&& reParentElement.getType() == 256;
		}

		boolean isMessage() {
			return reParentElement != null
				&& reParentElement.getType() == 1073741824;
		}

		boolean isInnerRes() {
			return bInnerRes;
		}

		/**
		 * Maps each coordinate to a * v + offset, using b1 for x and b2 for y. Width and height
		 * are only multiplied by a. For example, a = 2, b1 = 10 and x = 5 gives x = 20. Integer
		 * rectangles are truncated toward zero.
		 */
		void scaleShape(double a, float b1, float b2) {
			nBaseLineY = (int) (a * nBaseLineY + b2);
			if (shActive instanceof Rectangle2D.Double) {
				Rectangle2D.Double rc = (Rectangle2D.Double) shActive;
				rc.height *= a;
				rc.width *= a;
				rc.x = a * rc.x + b1;
				rc.y = a * rc.y + b2;
			} else if (shActive instanceof Rectangle2D.Float) {
				Rectangle2D.Float rc = (Rectangle2D.Float) shActive;
				rc.height *= (float) a;
				rc.width *= (float) a;
				rc.x = (float) (a * rc.x) + b1;
				rc.y = (float) (a * rc.y) + b2;
			} else if (shActive instanceof Rectangle) {
				Rectangle rc = (Rectangle) shActive;
				rc.height = (int) (a * rc.height);
				rc.width = (int) (a * rc.width);
				rc.x = (int) (a * rc.x + b1);
				rc.y = (int) (a * rc.y + b2);
			} else {
				System.out.println(
					"ActiveShape.scaleShape: unexpected shape: "
						+ shActive);
			}
		}

		int getType() {
			return nType;
		}

		int getType2() {
			return isName() ? 256 : nType;
		}

		Shape getShape() {
			return shActive;
		}

		int getBaseLineY() {
			return nBaseLineY;
		}

		V2CResItem getResItem() {
			return vResItem;
		}

		/**
		 * -1 when the shape has no response item.
		 */
		int getResIndex() {
			return vResItem != null ? vResItem.getResIndex() : -1;
		}

		V2CTextSegment getTextSegment() {
			return vTextSegment;
		}

		int getStartIndex() {
			return nStartIndex;
		}

		int getEndIndex() {
			return nEndIndex;
		}

		void setIndices(int nStartIndex, int nEndIndex) {
			this.nStartIndex = nStartIndex;
			this.nEndIndex = nEndIndex;
		}

		/**
		 * The text segment is compared by identity and nEndIndex is not compared. atsOther must
		 * not be null.
		 */
		boolean equalsTo(ActiveShape atsOther) {
			return shActive != null && shActive.equals(atsOther.shActive)
				&& vTextSegment == atsOther.vTextSegment
				&& nStartIndex == atsOther.nStartIndex;
		}

		V2CResRect getResRect() {
			return rrParentRect;
		}

		V2CTextSegment getParentElement() {
			return reParentElement;
		}
	}

	/**
	 * Searches from the end, so the shape added last wins. getType2 reports name shapes as 256.
	 */
	ActiveShape findActiveShape(int resIndex, int type) {
		synchronized (alShapes) {
			for (int i = alShapes.size() - 1; i >= 0; --i) {
				ActiveShape shape = (ActiveShape) alShapes.get(i);
				if (shape.getType2() == type && shape.getResIndex() == resIndex) {
					return shape;
				}
			}
		}
		return null;
	}

	static class ResCheckBox {
		final int iRes;
		final Rectangle rBox;
		final boolean bExplicitTag;

		ResCheckBox(int resIndex, int x, int y, boolean bExplicitTag) {
			this.iRes = resIndex;
			// A zero-sized box contains no point, so it cannot be clicked until its size is set.
			rBox = new Rectangle(x, y, 0, 0);
			this.bExplicitTag = bExplicitTag;
		}
	}

	class PopupListener extends MouseInputAdapter {
		boolean bDragged;
		Point pPressed;
		boolean bPressedOnText;
		boolean bPressedOnSelText;
		MouseEvent mePressed;
		boolean bAutoScrollStopped;
		boolean bTryRequestFocus;
		boolean bShiftInHover;
		int nC;

		public void mouseDragged(MouseEvent e) {
			// A drag only counts once the pointer moves more than 5 px from the press point.
			// Without a press point, any drag counts.
			if (!bDragged) {
				if (pPressed != null) {
					if (pPressed.distance(e.getPoint()) > 5.0)
						bDragged = true;
				} else
					bDragged = true;
			}
			closeChildPopups(false);

			if (bDragScrolling) {
				int iYDS1 = e.getY();
				// A positive difference means the pointer moved up since the last event. The base
				// point moves each time, so the scroll is incremental.
				int iYDiff = iYDS0 - iYDS1;
				iYDS0 = iYDS1;
				verticalScrollByPixel(iYDiff);
				return;
			}

			if (getGestureMap().mouseDragged(e)) {
				return;
			}

			if (bPressedOnSelText || vlClickedThumbnail != null) {
				if (mePressed == null) {
					return;
				}
				// Export starts after more than 10 px on either axis. mePressed is cleared so that
				// export happens only once per press.
				if (Math.abs(e.getX() - mePressed.getX()) > 10
					|| Math.abs(e.getY() - mePressed.getY()) > 10) {
					exportDrag();
					mePressed = null;
				}
				return;
			}

			if (!bPressedOnText) {
				return;
			}
			normalTextClicked(e);
			if (bSelDragged) {
				// autoscroll when dragging above or below the drawing area
				Rectangle rc = getRealDrawingRect();
				int x = e.getX();
				int y = e.getY();
				int x0 = rc.x;
				int y0 = rc.y;
				int bDirection = 0;
				// Auto-scroll runs only while the pointer is above or below the drawing area
				// within its horizontal span. Anywhere else it stops.
				if (x >= x0 && x <= x0 + rc.width) {
					if (y < y0) {
						bDirection = -1;
					} else if (y > y0 + rc.height) {
						bDirection = 1;
					}
				}
				if (bDirection != 0) {
					V2CAbstractThreadPanel.this.bDragAutoScrollDirection = bDirection > 0;
					V2CAbstractThreadPanel.this.startDragAutoScrollTimer();
				} else {
					V2CAbstractThreadPanel.this.stopDragAutoScrollTimer();
				}
			}
		}

		private void exportDrag() {
			final int nAction;
			TransferHandler handler = getTransferHandler();
			// Selected text is copied and thumbnails are moved. A handler is installed only when
			// the current one is of a different type.
			if (bPressedOnSelText) {
				if (!(handler instanceof V2CSelTextTransferHandler)) {
					handler = new V2CSelTextTransferHandler();
					setTransferHandler(handler);
				}
				nAction = TransferHandler.COPY;
			} else if (vlClickedThumbnail != null) {
				if (!(handler instanceof V2CImageFileTransferHandler)) {
					handler = new V2CImageFileTransferHandler();
					setTransferHandler(handler);
				}
				nAction = TransferHandler.MOVE;
			} else {
				return;
			}

			handler.exportAsDrag(V2CAbstractThreadPanel.this, mePressed,
				nAction);
		}

		public void mousePressed(MouseEvent e) {
			if (!V2CPopupListener.isDefined(e)) {
				return;
			}
			mePressed = null;
			V2CGestureMap vgm = getGestureMap();
			int mouseButton = e.getButton();
			// Remembers whether this press interrupted auto-scrolling, because the code below
			// changes bAutoScrolling.
			bAutoScrollStopped = bAutoScrolling;
			if (bAutoScrolling) {
				// The middle button switches fixed-speed scrolling instead of stopping it. When
				// fixed speed is switched off, the origin is reset to the pointer.
				if (mouseButton == MouseEvent.BUTTON2) {
					bFixASSpeed = !bFixASSpeed;
					if (!bFixASSpeed) {
						nXScrollOrigin = e.getX();
						nYScrollOrigin -= nYScroll + nYSpeedOffset * lineHeight - e.getY();
					}
					nYSpeedOffset = 0;
					forceRepaint();
				} else {
					stopAutoScroll(false);
				}
			}
			closeImagePopup();
			bDragged = false;
			bSelDragged = false;
			bDragScrolling = false;
			bTryRequestFocus = false;

			Point p = e.getPoint();
			pPressed = p;

			bPressedOnSelText = false;

			ResCheckBox checkClicked = null;
			boolean bSingleClick = V2CSwingUtil.isSimpleClick(e);
			vlClickedThumbnail = null;

			bDrawBottomBar = bDrawTopBar = false;

			V2CResItem ri = getResItemAt(p.y);
			if (ri != null) {
				int ix = ri.getResIndex();
				// Only indices below the response count become selected.
				if (ix < vtrThreadRes.getNRes()) {
					if (ix != iSelectedResIndex) {
						iSelectedResIndex = ix;
						if (bShowSelRes) {
							forceRepaint();
						}
					}
				}
			}

			// Check boxes are tested before the selection logic, so a check box click leaves the
			// selection intact.
			if (bSingleClick) {
				if (alResCheckBoxes != null) {
					for (int i = alResCheckBoxes.size() - 1; i >= 0; --i) {
						ResCheckBox rcbx = (ResCheckBox) alResCheckBoxes
							.get(i);
						if (rcbx.rBox.contains(p)) {
							checkClicked = rcbx;
							break;
						}
					}
				}

				if (checkClicked != null) {
					toggleCheckThisRes(checkClicked.iRes);
					return;
				}
			}

			// don't clear selection if left drag (selection)
			if (!V2CGestureMap.isInGesture()
				&& e.getClickCount() == 1 && bSelectionActive) {
				if (alSelRects != null) {
					for (int i = alSelRects.size() - 1; i >= 0; --i) {
						HighlightSegment hs = (HighlightSegment) alSelRects
							.get(i);
						if (hs.contains(p)) {
							bPressedOnSelText = true;
							break;
						}
					}
				}

				// A single press on selected text keeps the selection and prepares a drag export.
				if (bPressedOnSelText) {
					if (bSingleClick) {
						mePressed = e;
						return; // >>>> EXIT <<<<
					}
				} else if (mouseButton != MouseEvent.BUTTON3 && (!V2CApp.isMacintosh() || !e.isControlDown())) {
					clearSelectionInfo(true);
				}
			}

			if (bSingleClick) {
				/*
				 * Image popup
				 * (only if thumbnail and clicked on it)
				 */
				calcClickPosition(e, false, false, false);
				for (int i = 0; i < alShapes.size(); i++) {
					ActiveShape as = (ActiveShape) alShapes
						.get(i);
					// Shapes of type 16 are assumed to hold a V2CThumbnailImageTextSegment. The
					// loop stops at the first thumbnail containing the point, even if it has no
					// link.
					if (as.getType() == 16) {
						Shape shape = as.getShape();
						if (shape != null) {
							if (shape.contains(p)) {
								V2CLink vl = ((V2CThumbnailImageTextSegment) as
									.getTextSegment()).getLink(false);
								if (vl != null) {
									vlClickedThumbnail = vl;
									mePressed = e;
									return; // >>>> EXIT <<<<
								}
								break;
							}
						}
					}
				}
			}

			// While a popup menu is showing, the press is not passed to gesture handling or focus
			// logic.
			if (bPopupMenuShowing) {
				return; // >>>> EXIT <<<<
			}

			boolean bGesturePopup = vgm.mousePressed(e, isGestureOK(e.getPoint()));
			if (!V2CGestureMap.isInGesture()) {
				bTryRequestFocus = true;
				// Popup panels never take focus. Other panels always request focus on the Mac, and
				// elsewhere only when they do not already own it.
				if (!bPopup) {
					if (V2CApp.isMacintosh() || !isFocusOwner())
						requestFocus();
				}
			}
			if (bGesturePopup) {
				showPopup(e);
				return; // >>>> EXIT <<<<
			}

			showStatusIfNotShown();

			if (nMode == 0 && mouseButton == MouseEvent.BUTTON1) {
				if (V2CSwingUtil.isControlMetaDown(e)) {
					iYDS0 = p.y;
					bDragScrolling = true;
					setCursor(Cursor
						.getPredefinedCursor(Cursor.MOVE_CURSOR));
				} else {
					bPressedOnText = normalTextClicked(e);
				}
			}
		}

	}

	void showStatusIfNotShown() {
	}

	static V2CAbstractThreadPanel atpNumKeyPopupTimerOwner;
	static Timer tNumKeyPopupTimer;
	static int iNumKeyPopupResIndex;

	/**
	 * One timer is shared by all panels. The listener is moved to the most recent panel, so only
	 * that panel receives the timeout.
	 */
	static void startNumKeyPopupTimer(V2CAbstractThreadPanel atpThis) {
		if (tNumKeyPopupTimer == null) {
			tNumKeyPopupTimer = new Timer(
				750, atpThis);
		} else {
			if (tNumKeyPopupTimer.isRunning()) {
				tNumKeyPopupTimer.stop();
			}
			if (atpNumKeyPopupTimerOwner != null) {
				tNumKeyPopupTimer.removeActionListener(atpNumKeyPopupTimerOwner);
			}
			tNumKeyPopupTimer.addActionListener(atpThis);
		}
		atpNumKeyPopupTimerOwner = atpThis;
		tNumKeyPopupTimer.start();
	}

	static void stopNumKeyPopupTimer(
		V2CAbstractThreadPanel atpThis, boolean bRemove) {
		if (tNumKeyPopupTimer != null) {
			// Only the panel that currently owns the timer may stop it. Calls from any other panel
			// are ignored.
			if (atpThis != atpNumKeyPopupTimerOwner) {
				return;
			}
			if (tNumKeyPopupTimer.isRunning()) {
				tNumKeyPopupTimer.stop();
			}
			if (bRemove) {
				tNumKeyPopupTimer.removeActionListener(atpThis);
				atpNumKeyPopupTimerOwner = null;
			}
		}
	}

	int lineHeight;
	boolean bPopupMenuShowing;
	boolean bAutoScrolling;
	boolean bFixASSpeed;
	int nXScrollOrigin, nYScrollOrigin;
	int nYScroll, nYSpeedOffset;

	// true: down, false: up
	boolean bDragAutoScrollDirection;

	boolean bDragScrolling;
	int iYDS0;

	boolean bDrawBottomBar, bDrawTopBar;

	V2CLink vlClickedThumbnail;

	V2CThreadFilterSelector vThreadFilterSelector;
}
