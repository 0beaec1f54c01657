/*
 * Shows a link's image in a borderless owned window, either a JDialog or a JWindow depending on a
 * setting, whose content pane is a scroll pane wrapping this panel. While the image is not yet
 * local, the panel shows a status label, a progress bar and a stop icon, and a 200 ms Swing timer
 * polls the link until the image arrives; it then switches to the image layout and resizes the
 * window. The static popupImage overloads are the entry points. They first close the current
 * popup, may drop a cached image that now fits the limits, and show a text popup instead when the
 * image has an error. A soft reference tracks the current popup that belongs to a parent.
 * Detaching clears the parent and moves the popup into a static set that the static notifications
 * walk. The inner mouse listener moves the window, resizes it from its four corners, and closes or
 * raises it on a click.
 */
package org.welrazo.v2c;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JWindow;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

public class V2CImagePopup extends
	V2CAbstractImagePanel
	implements V2CPopupPanel, ActionListener
{

  /*	constants		*/

	// resize window when dragging the corners
	// 		(1) (4)
	//		|   |
	//		(2) (3)
  private static final int RESIZE_NONE		= 0;
  /**
   * Values stored in iResizeWindow: mousePressed picks one from the corner that was pressed, and
   * dragAction branches on it. RESIZE_NONE means the press was away from every corner.
   */
  private static final int RESIZE_TOPLEFT	= 1;
  private static final int RESIZE_BOTTOMLEFT	= 2;
  private static final int RESIZE_BOTTOMRIGHT	= 3;
  private static final int RESIZE_TOPRIGHT	= 4;

  // all open popups
  static final HashSet hsOpenPopups = new HashSet();

  // current popup
  static Reference refCurrentImagePopup;

  /**
   * Returns null both when nothing is registered and when the soft reference has been cleared, so
   * every caller tests for null. The field is read once, so the null test and get() use the same
   * reference.
   */
  static V2CImagePopup getCurrentImagePopup() {
	final V2CImagePopup viPopup;
	final Reference ref = refCurrentImagePopup;

	if (ref != null) {

		viPopup = (V2CImagePopup) ref.get();
	}
	else {
		viPopup = null;
	}
	return viPopup;
  }

  /*	members		*/

  // screen bounds
  Rectangle rScreenBounds;

  // parent of this popup; null once detached
  V2CImagePopupParent vipParent;

  // the swing window which covers this panel
  Window jwPopupWindow;

  // initial popup position
  Point pInitialPoint;

  // ScrollPane (inner @ this)
  final JScrollPane jScrollPane;

  // loading indicator
  JLabel	jLabel;
  /**
   * The loading widgets, including jLabel, exist only when the constructor found no image;
   * otherwise they stay null, which downloadCompleted and closePopupWindow check.
   */
  JProgressBar	jProgressBar;
  /**
   * A simple click whose target component is this label stops the link's download after the popup
   * is closed or raised.
   */
  JLabel	jlStopButton;
  /**
   * Calls actionPerformed every 200 ms until the image is available or loading ends.
   * closePopupWindow stops it only if it is running.
   */
  Timer		tTimer;

  // resize window / dragging
  int		iResizeWindow;

  // close on mouse move
  boolean	bCloseOnMouseMove;

  /*	static	*/

  static void notifyDownloadCompleted(final V2CLink link) {
	// Only the current popup is told; detached popups are not, and downloadCompleted ignores any
	// link other than its own.
	final V2CImagePopup current = getCurrentImagePopup();

	if (current != null) {

		current.downloadCompleted(link);
	}
  }

  /**
   * Image sets are compared by identity. The current popup is repainted first, then each detached
   * popup that shows the same set.
   */
  static void imageUpdated(final V2CImageSet vImageSet) {
	final V2CImagePopup current = getCurrentImagePopup();

	if (current != null && current.vImageSet == vImageSet) {

		current.repaint();
	}

	for (Iterator i = hsOpenPopups.iterator(); i.hasNext();) {

		final V2CImagePopup viPopup = (V2CImagePopup) i.next();

		if (viPopup.vImageSet == vImageSet) {

			viPopup.repaint();
		}
	}
  }

  /**
   * Affects only detached popups; the current popup's window is left as it is.
   */
  static void setAllOpenPopupsVisibility(final boolean isVisible) {

	for (Iterator i = hsOpenPopups.iterator(); i.hasNext();) {

		final V2CImagePopup viPopup = (V2CImagePopup) i.next();

		viPopup.jwPopupWindow.setVisible(isVisible);
	}
  }

  /**
   * A null message gives the title plus a fixed cause text. The exact heap-space message gives
   * memory advice, with one extra line only when the program was started by the launcher. Any
   * other message follows the title on a new line.
   */
  static String createErrorText(final String err) {
	final String text;
	final String title = "画像エラー：";

	if (err != null) {
		if (err.equals("OutOfMemoryError: Java heap space")) {

			final StringBuffer sb = new StringBuffer(title);

			sb.append(" 割り当てメモリ不足\n");

			if (V2CLauncher.startedByLauncher()) {

				sb.append("「設定」メニューの「ランチャーの設定」で\n");
			}
			sb.append("メモリ使用量の上限を増やしてみてください。");

			text = sb.toString();
		}
		else {
			text = (new StringBuffer(title)).append('\n')
							.append(err)
							.toString();
		}
	}
	else {
		text = (new StringBuffer(title)).append(" （原因不明）")
						.toString();
	}
	return text;
  }

  static V2CPopupPanel popupImage(final V2CImagePopupParent vipParent,
			 final V2CLink vLink,
			 final Point pInitialPoint) {

	// Scale mode 0 is passed on unchanged to the constructor and, through it, to the superclass.
	return popupImage(vipParent, vLink, pInitialPoint, 0);
  }

  static V2CPopupPanel popupImage(final V2CImagePopupParent vipParent,
			 final V2CLink vLink,
			 final Point pInitialPoint,
			 final boolean isExpand) {

	// The flag is mapped to a scale mode by getScaleFromShiftState before the main overload runs.
	return popupImage(vipParent, vLink, pInitialPoint,
					getScaleFromShiftState(isExpand));
  }

  static V2CPopupPanel popupImage(final V2CImagePopupParent vipParent,
			 final V2CLink vLink,
			 final Point pInitialPoint,
			 final int nScaleMode) {

	// Asks the current popup to close before a new one is created. The parent may veto that close,
	// in which case the old window stays up.
	closeVolatilePopup();

	V2CImageSet vTempImageSet = vLink.getLocalImage();

	// ダウンロードしすぎの画像であった場合のチェック
	if (vTempImageSet != null && vTempImageSet.isSizeLimitExceeded()) {

		// Width and height limit: nMaxLoadImageSize when positive, otherwise 30000.
		final int limitSizeW = (V2CLink.nMaxLoadImageSize > 0) ?
					V2CLink.nMaxLoadImageSize : 30000;
		// An area limit of zero or less turns the area test off. Example with size limit 5000 and
		// area limit 10,000,000: a 4000x3000 image (12,000,000) is kept as over the limit, while a
		// 3000x3000 image (9,000,000) is cleared and reloaded.
		final int limitArea = V2CLink.nMaxLoadImageArea;
		final int imageW = vTempImageSet.getWidth();
		final int imageH = vTempImageSet.getHeight();

		// 現在の制限内に収まるなら画像をクリアして読み直す
		if (imageW <= limitSizeW && imageH <= limitSizeW &&
					(limitArea <= 0 || imageW * imageH <= limitArea)) {

			// Both the thumbnail and the image are dropped so the link loads again. Nulling the
			// local sends control to the constructor path rather than the error path.
			vLink.clearThumbnail(true);
			vLink.clearImage();
			vTempImageSet = null;
		}
	}

	// エラーがある場合OutOfMemoryErrorも含める
	if (vTempImageSet != null && !vTempImageSet.isOK()) {

		// The error path requires vipParent to be a Component because of the cast below. The
		// caller receives the text popup as a V2CPopupPanel, the same type as an image popup.
		vLink.createThumbnailBG(false);

		final V2CTextPopup2 v2tpPopup = new V2CTextPopup2(createErrorText(vTempImageSet.getErrorMessage()),
								pInitialPoint,
								(Component) vipParent);
		v2tpPopup.showPopup();

		return v2tpPopup;
	}
	else {
		// The constructor shows the window itself, so the caller only keeps the returned panel.
		return new V2CImagePopup(vipParent, vLink, pInitialPoint, nScaleMode);
	}
  }

  static void closeVolatilePopup() {
	final V2CImagePopup current = getCurrentImagePopup();

	if (current != null) {

		current.closePopupWindow();
	}
  }

  /*	internal class	*/

  private class PopupMouseListener extends
			V2CAbstractImagePanel.ImageMouseListener {

	// when resizing window, this is (sort of) the distance between the mouse cursor and
	// the edge of the rectangle/ corner
	int	nDX, nDY;

	// window bounds at mouse press
	Rectangle	rWindowRect;
	/**
	 * Set in mousePressed only for the bottom-right corner when neither scrollbar is showing.
	 * Dragging then rescales the image instead of setting window bounds directly.
	 */
	boolean	bZoomFollowWindowSize;

	// window dragging
	boolean	bDragWindow;

	/**
	 * Set when a press ends close-on-move mode, so the click that follows that press is swallowed
	 * once.
	 */
	boolean	bIgnoreClick;

	PopupMouseListener() {
		super("ImagePopup");
	}

	/**
	 * Three modes, checked in priority order: window drag, corner resize, then the superclass
	 * drag. dx and dy are used only for the window drag.
	 */
	void dragAction(final MouseEvent e, final int dx, final int dy) {
		 if (bDragWindow) {
			final Rectangle rThisWin = jwPopupWindow.getBounds();
			int x = rThisWin.x + dx;
			int y = rThisWin.y + dy;

			// rScreenBounds is first set by resizeWindow; before that, a window drag does nothing.
			if (rScreenBounds == null) {	// まだ初期化されていない
				return;
			}

			// スクリーン内に収める
			if (x < rScreenBounds.x + 1) {

				// The window is kept one pixel inside the screen. Example: screen x 0 width 1920,
				// window width 400 at x 1500 with dx 100 gives x 1600; 2000 exceeds 1919, so x
				// becomes 1920 - 400 - 1 = 1519.
				x = rScreenBounds.x + 1;
			}
			else if (x + rThisWin.width > // right boundary
				 rScreenBounds.x + rScreenBounds.width - 1) {

				x = (rScreenBounds.x + rScreenBounds.width)
					- rThisWin.width - 1;
			}
			if (y < rScreenBounds.y + 1) {

				y = rScreenBounds.y + 1;
			}
			else if (y + rThisWin.height > // bottom
				rScreenBounds.y + rScreenBounds.height - 1) {

				y = (rScreenBounds.y + rScreenBounds.height)
					- rThisWin.height - 1;
			}

			if (x != rThisWin.x || y != rThisWin.y) {

				// The window is moved only when the clamped position differs from the current one.
				jwPopupWindow.setLocation(x, y);
			}
		}
		else if (iResizeWindow != RESIZE_NONE)
		{
			final JScrollPane jsp = jScrollPane;
			final Point pRaw = e.getPoint();

 		if (bZoomFollowWindowSize) {

				// Because there is no scrollbar, the coordinates are
				// easily correlated between this panel and the content pane
				final Insets i = jsp.getInsets();
				final Point p = SwingUtilities.convertPoint(e.getComponent(),
												pRaw.x, pRaw.y,
												jsp);
				final int nVWidth = jsp.getWidth() -
								i.left - i.right;
				final int nVHeight = jsp.getHeight() -
								i.top - i.bottom;

				// really bottom-right resizing
				if (iResizeWindow == RESIZE_BOTTOMRIGHT) {

					// nDX and nDY hold the press-time distance from the pointer to the right and
					// bottom edges. So x and y are how far the grabbed corner now lies beyond the
					// scroll pane. Example: inner width 400, pane width 404, p.x 450, nDX 4 gives
					// x = 50 and a width ratio of 450/400 = 1.125. The smaller ratio is used so
					// the aspect ratio is kept, and each new size is floored at 20 pixels.
					final int x = (p.x + nDX) - jsp.getWidth();
					final int y = (p.y + nDY) - jsp.getHeight();

					final double dNewScale = Math.min(((double) Math.max(
							nVWidth + x, 20)) / nVWidth,
						((double) Math.max(nVHeight + y, 20)) / nVHeight);

					// Mode 10 makes resizeWindow keep dScale, and passing false sizes the window
					// from the screen rather than its current size.
					nSize = 10;
					dScale *= dNewScale;

					resizePanel(false);	// 現在のウィンドウサイズを使わない
					repaint();
				}
			}
			else {	// check 4 different repositioning

				// with the scrollpane, the window size
				// and the raw view size is not the same
				final Rectangle rThisWin = rWindowRect;
				jwPopupWindow.getBounds();

				// pRaw is changed in place to screen coordinates, because the window bounds below
				// are in screen space.
				SwingUtilities.convertPointToScreen(pRaw, e.getComponent());

				final Rectangle rScreenBounds = V2CImagePopup.this.rScreenBounds != null ?
					V2CImagePopup.this.rScreenBounds :
					V2CSwingUtil.getScreenBoundsAt(pRaw);

				int x, y, nWWidth, nWHeight;		// window x,y,w,h

				// Edges opposite the grabbed corner stay at their press-time position from
				// rWindowRect, and only the left and top edges are clamped to the screen. Example:
				// rWindowRect (100,100,300,200), pointer (80,90), nDX = nDY = 5 gives x 75, y 85,
				// width 325, height 215. Each size is floored at 20.
				if (iResizeWindow == RESIZE_TOPLEFT) {

					x = Math.max(pRaw.x - nDX,
						rScreenBounds.x + 1);
					y = Math.max(pRaw.y - nDY,
						rScreenBounds.y + 1);
					nWWidth = rThisWin.x + rThisWin.width - x;
					nWHeight = rThisWin.y + rThisWin.height - y;

					nWWidth = Math.max(nWWidth, 20);
					nWHeight = Math.max(nWHeight, 20);
				}
				else if (iResizeWindow == RESIZE_BOTTOMLEFT) {

					x = Math.max(pRaw.x - nDX,
						rScreenBounds.x + 1);
					y = rThisWin.y;

					nWWidth = rThisWin.x + rThisWin.width - x;
					nWHeight = (pRaw.y + nDY) - y;

					nWWidth = Math.max(nWWidth, 20);
					nWHeight = Math.max(nWHeight, 20);
				}
				else if (iResizeWindow == RESIZE_BOTTOMRIGHT) {

					x = rThisWin.x;
					y = rThisWin.y;

					nWWidth = (pRaw.x + nDX) - x;
					nWHeight = (pRaw.y + nDY) - y;

					nWWidth = Math.max(nWWidth, 20);
					nWHeight = Math.max(nWHeight, 20);
				}
				else if (iResizeWindow == RESIZE_TOPRIGHT) {

					x = rThisWin.x;
					y = Math.max(pRaw.y - nDY,
						rScreenBounds.y + 1);

					nWWidth = (pRaw.x + nDX) - x;
					nWHeight = rThisWin.y + rThisWin.height - y;

					nWWidth = Math.max(nWWidth, 20);
					nWHeight = Math.max(nWHeight, 20);
				}
				else {
					return;
				}
				// Later resizeWindow calls keep the current scale instead of refitting the image.
				nSize = 10;
				jwPopupWindow.setBounds(x, y, nWWidth, nWHeight);

				// Validation lays the scroll pane out again, so the viewport size read next
				// matches the new bounds.
				jwPopupWindow.invalidate();
				jwPopupWindow.validate();

				// enlarge the image if the viewport has become larger than it
				final Dimension dVSize = jsp.getViewport().getSize();

				// Takes the larger of the viewport-to-image ratios, so the image is only ever
				// enlarged here. Example: viewport 600x400, image 500x300 at scale 1 gives
				// max(1.2, 1.333) = 1.333, and a view of 666x400.
				final double dNewScaleInc = Math.max(((double) dVSize.width) / (dScale * nDispWidth),
							((double) dVSize.height) / (dScale * nDispHeight));

				if (dNewScaleInc > 1.0) {

					dScale *= dNewScaleInc;
					nViewWidth = (int) (dScale * nDispWidth);
					nViewHeight = (int) (dScale * nDispHeight);
					final Dimension d = new Dimension(nViewWidth, nViewHeight);

					setPreferredSize(d);
					setSize(d);

					repaint();
				}
			}
		}
		else {
			super.dragAction(e, dx, dy);
		}
	}

	/**
	 * Only in close-on-move mode with a parent: the pointer is converted to screen coordinates and
	 * passed to the parent.
	 */
	public void mouseMoved(final MouseEvent e) {
		if (!bCloseOnMouseMove || vipParent == null) {
			return;
		}
		final Point p = e.getPoint();

		SwingUtilities.convertPointToScreen(p, e.getComponent());

		vipParent.mouseMoved(V2CImagePopup.this, p);
	}

	/**
	 * A simple click closes an attached popup (the parent may veto) or raises a detached one. The
	 * stop-icon target is found before closing, and the download is stopped afterwards.
	 */
	public void mouseClicked(final MouseEvent e) {
		if (bIgnoreClick) {	// click that ended close-on-move
			bIgnoreClick = false;
			return;
		}

		if (!V2CSwingUtil.isSimpleClick(e)) {
			return;
		}

		// target coordinates
		final Point p = e.getPoint();

		final Component vTarget = findComponentAt(p);
		final boolean isStopButton = vTarget == jlStopButton;

		if (vipParent != null) {

			closePopupWindow();
		}
		else {
			jwPopupWindow.toFront();
		}
		if (isStopButton) {

			vLink.stopDownloading();
		}
	}

	public void mouseReleased(final MouseEvent e) {
		super.mouseReleased(e);

		// bDragged comes from the superclass. After a drag the pending ignore flag is cleared, so
		// the next real click is handled.
		if (bDragged) {
			if (bIgnoreClick) {
				bIgnoreClick = false;
			}
	    	}
	}

	/**
	 * A press while close-on-move mode is on ends that mode, and its click is marked to be
	 * ignored. bDragWindow is reset before the superclass sees the press.
	 */
	public void mousePressed(final MouseEvent e) {
		if (bCloseOnMouseMove) {
			bIgnoreClick = true;
			bCloseOnMouseMove = false;
		}

		bDragWindow = false;
		super.mousePressed(e);

		// A consumed or non-simple press returns before the corner test.
		if (e.isConsumed() || !V2CSwingUtil.isSimpleClick(e)) {
			return;
		}
		rWindowRect = jwPopupWindow.getBounds();
		final Rectangle rVisiblePart = getVisibleRect();
		final Point p = e.getPoint();
		final Rectangle rScrollPane = jScrollPane.getBounds();

		final Point pOffset = SwingUtilities.convertPoint(e.getComponent(),
				       	     p.x, p.y, jScrollPane);

		final int nMarginX = rVisiblePart.width;
		final int nMarginY = rVisiblePart.height;

		// The corner zone is min(20, a quarter of the visible size) on each axis. Example: a
		// 400x300 visible area gives zones at x ≤ 20 or ≥ 380 and y ≤ 20 or ≥ 280; a 60x40 area
		// gives 15 and 10.
		final int nMaxWW = Math.min(20, nMarginX/4);
		final int nMaxWH = Math.min(20, nMarginY/4);

		final int nValidX1 = rVisiblePart.x + nMaxWW;
		final int nValidX2 = rVisiblePart.x + nMarginX - nMaxWW;
		final int nValidY1 = rVisiblePart.y + nMaxWH;
		final int nValidY2 = rVisiblePart.y + rVisiblePart.height - nMaxWH;

		int nResizeWindow = RESIZE_NONE;

		// p is relative to this panel, pOffset to the scroll pane
		if (p.y <= nValidY1) {
			// upper corners
			if (p.x <= nValidX1) {

				// The offsets, relative to the scroll pane, are distances from the pointer to the
				// grabbed corner. dragAction adds or subtracts them so that corner stays at the
				// same spot relative to the pointer.
				nDX = pOffset.x;
				nDY = pOffset.y;

				nResizeWindow = RESIZE_TOPLEFT;
			}
			else if (p.x >= nValidX2) {

				nDX = rScrollPane.width - pOffset.x; // right edge - mouse
				nDY = pOffset.y;

				nResizeWindow = RESIZE_TOPRIGHT;
			}
		}
		else if (p.y >= nValidY2) {
			// bottom corners
			if (p.x <= nValidX1) {

				nDX = pOffset.x; // left
				nDY = rScrollPane.height - pOffset.y; // bottom

		 		nResizeWindow = RESIZE_BOTTOMLEFT;
			}
			else if (p.x >= nValidX2) {

				nDX = rScrollPane.width - pOffset.x; // right bottom corner
				nDY = rScrollPane.height - pOffset.y;

				nResizeWindow = RESIZE_BOTTOMRIGHT;
			}
		}

		iResizeWindow = nResizeWindow;

		// With neither scrollbar showing, the whole image is visible.
		final boolean isNoScrollbar = !jScrollPane.getVerticalScrollBar().isShowing() &&
					 !jScrollPane.getHorizontalScrollBar().isShowing();

		bZoomFollowWindowSize = isNoScrollbar &&
				iResizeWindow == RESIZE_BOTTOMRIGHT;

		if (nResizeWindow == RESIZE_NONE) {

			// Without scrollbars, any press outside the corners drags the window. With scrollbars,
			// only presses in the narrow edge bands do; presses inside go to the superclass drag.
			if (isNoScrollbar) {

				bDragWindow = true;
			}
			else {
				bDragWindow = p.x < nValidX1 || p.x > nValidX2 || p.y < nValidY1 || p.y > nValidY2;
			}
		}
	}
  }

  /*	constructor	*/

  private V2CImagePopup(final V2CImagePopupParent vipParent,
			 final V2CLink vLink,
			 final Point pInitialPoint,
			 final int nScaleMode) {

	super(vLink, nScaleMode);

	V2CInputMap.getInputMap("ImagePopup");

	bPopup = true;

	this.vipParent = vipParent;

	bFocusRequested = true;

	this.pInitialPoint = pInitialPoint;

	// One listener handles both presses and motion, so press-time state such as offsets and mode
	// carries into dragAction.
	final PopupMouseListener mia = new PopupMouseListener();
	addMouseListener(mia);
	addMouseMotionListener(mia);

	jScrollPane = new JScrollPane(this);


	// components

	// owner: the owner frame of the parent's window, or the main window
	JFrame jwOwner = null;

	// Owner is the owner of the parent's window if that is a JFrame; otherwise it is
	// V2CMain.v2cMain.
	if (vipParent instanceof Component) {
	Window w;
		if ((w = SwingUtilities.getWindowAncestor((Component) vipParent)) != null &&
			 (w = w.getOwner()) instanceof JFrame) {

			jwOwner = (JFrame) w;
		}
	}

	if (jwOwner == null) {

		jwOwner = V2CMain.v2cMain;
	}

	// Both window kinds wrap the same scroll pane. The JWindow branch makes the window focusable
	// and requests focus for this panel once it has opened.
	if (V2CMain.getUseJDialogForPopup()) {

		final JDialog jdPopup = new JDialog(jwOwner, false);

		jwPopupWindow = jdPopup;

		jdPopup.setUndecorated(true);
		jdPopup.setContentPane(jScrollPane);

		requestFocusInWindow();
	}
	else {
		final JWindow jwPopup = new JWindow(jwOwner);

		jwPopupWindow = jwPopup;

		jwPopup.setFocusableWindowState(true);
		jwPopup.addWindowListener(new WindowAdapter() {
			public void windowOpened(final WindowEvent e) {

				V2CImagePopup.this.requestFocus();
			}
		});
		jwPopup.setContentPane(jScrollPane);
	}

	if (vImageSet != null) {
		if (!vImageSet.isOK()) {
			// A set that is not OK ends construction before the window is placed, shown or
			// registered as current.
			return;
		}
		bNeedsUpdate = vImageSet.needsUpdate();
	}

	// The location is set before resizeWindow, because resizeWindow reads it to choose the screen
	// bounds.
	jwPopupWindow.setLocation(pInitialPoint);

	if (vImageSet != null) {
 		bResized = true;
 		// Sizes the window from the screen and scale mode rather than the window's current size,
 		// then shows it.
 		resizeWindow(false);	// not respecting the current size
		jwPopupWindow.setVisible(true);
	}
	else {
		// Loading layout: the label spans two columns on row 0, with the progress bar and stop
		// icon on row 1. Scrollbars are off while loading, and pack fits the window to these
		// widgets.
		jwPopupWindow.setVisible(true);

		setLayout(new GridBagLayout());

		final GridBagConstraints gbc = new GridBagConstraints();

		gbc.gridx = 0;
		gbc.gridy = 0;	// and increment before adding components
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(2, 2, 2, 2);

		jLabel = new JLabel("               ");
		jLabel.setHorizontalAlignment(SwingConstants.CENTER);
		gbc.gridwidth = 2;
		add(jLabel, gbc);

		gbc.gridwidth = 1;
		++gbc.gridy;

		jProgressBar = new JProgressBar(0, 100);
		jProgressBar.setStringPainted(true);
		add(jProgressBar, gbc);

		++gbc.gridx;
		gbc.insets = new Insets(2, 0, 2, 2);
		jlStopButton = new JLabel(icStop);
		add(jlStopButton, gbc);

		jScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		jScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);

		jwPopupWindow.pack();

		vLink.setLoadingStatus(jLabel, jProgressBar);

 		tTimer = new Timer(200, this);
 		tTimer.start();
	}

	// Registration happens last. Detaching or closing clears it again when this popup is still the
	// current one.
	refCurrentImagePopup = new SoftReference(this);
  }

  public boolean needsScrollPane() {
	return false;
  }

  /*	methods		*/

  public boolean isCloseOnExit() {
	// Reports whether close-on-move mode is on.
	return bCloseOnMouseMove;
  }

  public void closePopupWindow() {

	if (bCloseOnMouseMove) {
		bCloseOnMouseMove = false;
	}

	// vipParent is cleared before the parent is asked, so the parent can call back into this
	// method without asking again. If requestClosePopup returns true, the method returns at once
	// and the window stays up.
	if (vipParent != null) {
	final V2CImagePopupParent vipSave = vipParent;

		vipParent = null;

		if (vipSave.requestClosePopup(this)) {
			return;
		}
	}
	// Teardown order: timer, window, current registration, detached set, then the animation
	// controller for the image set.
	if (tTimer != null && tTimer.isRunning()) {

		tTimer.stop();
	}

	bNeedsUpdate = false;

	jwPopupWindow.dispose();

	if (getCurrentImagePopup() == this) {

		refCurrentImagePopup = null;
	}

	hsOpenPopups.remove(this);

	if (vImageSet != null) {

		V2CAnimationController.imagePopupClosed(vImageSet);
	}
	if (V2CApp.isMacintosh() && V2CApp.javaVersionEqualOrGreaterThan(1, 6)) {

		jScrollPane.setViewportView(null);
		V2CSwingUtil.setContentPane(jwPopupWindow, new JPanel());
	}
  }

  // detach from the parent so that the popup stays open
  void detouchImagePopup() {

	// Detaching tells the parent, drops it, adds the popup to the detached set and unregisters it
	// as current, so the next popupImage call does not close it.
	if (vipParent != null) {

		vipParent.imagePopupDetouched(this);
		vipParent = null;

		hsOpenPopups.add(this);

		if (getCurrentImagePopup() == this) {

			refCurrentImagePopup = null;
		}
	}
  }

  Point getWindowLocation() {

	return jwPopupWindow.getLocation();
  }

  V2CPopupPanel showErrorText(final String err) {

	// The window is closed first; the text popup then appears at the location the closed window
	// still reports.
	closePopupWindow();

	final V2CTextPopup2 v2tpPopup = new V2CTextPopup2(createErrorText(err),
							getWindowLocation(),
							this);
	v2tpPopup.showPopup();

	return v2tpPopup;
  }

  /*	ActionListener	*/

  // loading status timer
  public void actionPerformed(final ActionEvent ae) {

    // Each tick stores the link's local image in vImageSet, so the superclass sees it as soon as
    // it arrives.
    final V2CImageSet vTmpImageSet = vLink.getLocalImage();

    vImageSet = vTmpImageSet;

    if (vTmpImageSet == null) {		// loading...

	// While the link is checking or has a cache, the status is refreshed; otherwise loading has
	// ended without an image and the popup closes.
	if (vLink.isChecking() || vLink.hasImageCache()) {

		if (jLabel != null) {

			final long ltNow = System.currentTimeMillis();

			// The 250 ms floor against 200 ms ticks means every second tick refreshes. Example:
			// last 0, tick 200 is skipped, tick 400 refreshes.
			if (ltNow > ltLastUpdate + 250) {	// lower refresh limit

				ltLastUpdate = ltNow;

				vLink.setLoadingStatus(jLabel, jProgressBar);
				repaint();
			}
		}
	}
	else {	// not loading any more
		closePopupWindow();
	}
	return;
    }

    // loading completed:

    tTimer.stop();

    // Failed image: the timer is already stopped, the loading widgets stay, and only an attached
    // parent is told.
    if (!vTmpImageSet.isOK()) {

	if (vipParent != null) {

		vipParent.imageError(vTmpImageSet.getErrorMessage());
	}
	return;
    }

    // The loading widgets are replaced by a null layout, and the image size is recorded. The
    // resize itself is queued on the event thread through PanelResizer.
    remove(jProgressBar);
    remove(jLabel);
    remove(jlStopButton);
    setLayout(null);

    bNeedsUpdate = vTmpImageSet.needsUpdate();

    nDispWidth = nWidth = vTmpImageSet.getWidth();
    nDispHeight = nHeight = vTmpImageSet.getHeight();

    bResized = true;

    SwingUtilities.invokeLater(new PanelResizer());
  }

  /**
   * May be called off the event thread, so the widget updates are queued with invokeLater and
   * check for null.
   */
  void downloadCompleted(final V2CLink vLink) {
	if (vLink != this.vLink) {
		return;
	}

	SwingUtilities.invokeLater(new Runnable() {
		public void run() {

			if (jLabel != null) {

				jLabel.setText("done.");
			}
			if (jProgressBar != null) {

				jProgressBar.setValue(100);
			}
		}
	});
	return;
  }

  void resizePanel(final boolean isWindowResize) {

	// Passes the flag straight to resizeWindow.
	resizeWindow(isWindowResize);
  }

  /*	resize image popup window/jpanel	*/

  // useCurrentWindowSize	fit into the current window size instead of the screen
  void resizeWindow(final boolean useCurrentWindowSize) {
	// A width or height of 1 or less means no image yet, and nothing is changed.
	if (nWidth <= 1 || nHeight <= 1) {	// not loaded
		return;
	}
	bResized = true;
	bResizing = true;

	final Point pCurrentWindowPoint = jwPopupWindow.getLocation();
	final Insets insets = jwPopupWindow.getInsets();
	// The screen containing the window's location is stored here, and dragAction reads it.
	rScreenBounds = V2CSwingUtil.getScreenBoundsAt(pCurrentWindowPoint);

	final Insets scrollInsets = jScrollPane.getInsets();
	final int nWBy2 = scrollInsets.left + scrollInsets.right;
	final int nHBy2 = scrollInsets.top + scrollInsets.bottom;

	// available size
	int nAvailWidth, nAvailHeight;

	// Available area is either the current window minus scroll insets, or the screen minus window
	// and scroll insets and 2 pixels, capped at nMaxWidth and nMaxHeight.
	if (useCurrentWindowSize) {

		final Dimension dCW = jwPopupWindow.getSize();

		nAvailWidth = dCW.width - nWBy2;
		nAvailHeight = dCW.height - nHBy2;
	}
	else {
		nAvailWidth = Math.min(nMaxWidth,
			rScreenBounds.width - (insets.left + insets.right) - nWBy2 - 2);

		nAvailHeight = Math.min(nMaxHeight,
			rScreenBounds.height - (insets.top + insets.bottom) - nHBy2 - 2);
	}

	double dNewScale = 1.0;

	final int nWidth = nDispWidth;
	final int nHeight = nDispHeight;

	// Scale by nSize: 0 fits the small limits but never above 1; 1 only shrinks; 3 only enlarges
	// and needs room on both axes; 4 fits either way; 10 keeps dScale; any other value uses 1.0.
	// Example: image 2000x1000 in mode 1 with 1000x800 available gives min(0.5, 0.8) = 0.5, a
	// 1000x500 view.
	switch (nSize) {
	case 0:		// small
		dNewScale = Math.min(Math.min((double) nSmallMaxWidth/nWidth,
			      (double) nSmallMaxHeight/nHeight),
			 1.0);
		break;

	case 1:		// shrink to fit
		if (nAvailWidth < nWidth || nAvailHeight < nHeight) {

			dNewScale = Math.min((double) nAvailWidth / nWidth,
				  (double) nAvailHeight / nHeight);
		}
		break;

	case 3:		// enlarge to fit
		if (nAvailWidth > nWidth && nAvailHeight > nHeight) {

			dNewScale = Math.min((double) nAvailWidth / nWidth,
				  (double) nAvailHeight / nHeight);
		}
		break;

	case 4:		// fit
		dNewScale = Math.min((double) nAvailWidth / nWidth,
				     (double) nAvailHeight / nHeight);
		break;

	case 10:	// zoom
		dNewScale = dScale;
		break;

	default:
		break;
	}

	// snap a nearly unity scale to exactly 1
	if (Math.abs(dNewScale - 1) < 0.0001) {

		dNewScale = 1.0;
	}

	// Casting truncates the view size, so a fractional pixel is dropped.
	final int nViewWidth = (int) (dNewScale*nWidth);
	final int nViewHeight = (int) (dNewScale*nHeight);

	this.nViewWidth = nViewWidth;
	this.nViewHeight = nViewHeight;
	dScale = dNewScale;

	// setPreferredSize() must be called in order to show scrollbar
	this.setPreferredSize(new Dimension(nViewWidth, nViewHeight));
	this.setSize(nViewWidth, nViewHeight);

	int resultWidth = nViewWidth;
	int resultHeight = nViewHeight;

	final boolean isGTK = V2CApp.isGTK();

	// On GTK, 2 pixels are added. A scrollbar's width is added to the other axis when needed, then
	// each axis is clamped. Example: available 800x600, view 1000x500, scrollbar 16: a horizontal
	// bar is needed, width is clamped to 800, and height becomes 516.
	if (isGTK) {

		resultWidth += 2;
		resultHeight += 2;
	}

	final int nScrollWidth = UIManager.getInt("ScrollBar.width");
	boolean isHScroll;
	boolean isVScroll;

	isHScroll = nAvailWidth < resultWidth;
	isVScroll = nAvailHeight < resultHeight;

	if (isVScroll) {

		resultWidth += nScrollWidth;

		if (isGTK) {

			resultWidth += 2;
		}
	}
	if (nAvailWidth < resultWidth) {

		resultWidth = nAvailWidth;
	}
	if (isHScroll) {

		resultHeight += nScrollWidth;

		if (isGTK) {

			resultHeight += 2;
		}
	}
	if (nAvailHeight < resultHeight) {

		resultHeight = nAvailHeight;
	}

	// scrollpane view size
	final Dimension d = new Dimension(resultWidth + nWBy2, resultHeight + nHBy2);

	// This preferred size is what the pack at the end applies to the window.
	jScrollPane.setPreferredSize(d);

	jScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
	jScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

	// keep the popup on the screen unless it is centered
	if (!bAlwaysCenter && nSize != 3) {

		int x = (int) pCurrentWindowPoint.getX();
		int y = (int) pCurrentWindowPoint.getY();
		int w = (int) d.getWidth();
		int h = (int) d.getHeight();
		boolean isModified = false;

		if (pInitialPoint != null) {
			isModified = true;

			y = Math.max(pInitialPoint.y - h + 1,
		         rScreenBounds.y + 1
		         );

			pInitialPoint = null;
		}
		if (x + w + 2 > rScreenBounds.x + rScreenBounds.width) {
			isModified = true;

			x = rScreenBounds.x + rScreenBounds.width - w - 1;
		}
		if (y + h + 2 > rScreenBounds.y + rScreenBounds.height) {
			isModified = true;

			y = rScreenBounds.y + rScreenBounds.height - h - 1;
		}

		if (isModified) {

			jwPopupWindow.setLocation(x, y);
		}
	}
	else {
		centerImagePopup(pCurrentWindowPoint, rScreenBounds, d);
	}

	jwPopupWindow.pack();

	bResizing = false;
  }

  /**
   * Centers using the window's current size and the screen at its location.
   */
  void centerImagePopup() {

	final Point pCurrentWindowPoint = jwPopupWindow.getLocation();

	centerImagePopup(pCurrentWindowPoint,
		V2CSwingUtil.getScreenBoundsAt(pCurrentWindowPoint),
		jwPopupWindow.getSize()
		);
  }

  void centerImagePopup(final Point pCurrentWindowPoint,
		final Rectangle rScreenBounds,
		final Dimension d
		) {
	// A popup larger than the screen is pinned to the screen's top-left edge. Example: screen
	// 1920x1080 at origin, popup 800x600 goes to (560, 240). The window is moved only when that
	// position differs from its current one.
	int x = rScreenBounds.x
		+ ((rScreenBounds.width - d.width) / 2);

	if (x < rScreenBounds.x) {

		x = rScreenBounds.x;
	}

	int y = rScreenBounds.y
		+ ((rScreenBounds.height - d.height) / 2);

	if (y < rScreenBounds.y) {

		y = rScreenBounds.y;
	}

	if (x != pCurrentWindowPoint.x || y != pCurrentWindowPoint.y) {

		jwPopupWindow.setLocation(x, y);
	}
  }

  void saveImage(final File file, final boolean addRefererToHistory) {

	V2CThreadItem vtiRef = null;

	// The parent's thread item is used only while attached; a detached popup passes null.
	if (vipParent != null) {

		vtiRef = vipParent.getThreadItem();
	}

	saveImage(jwPopupWindow, file, vtiRef, addRefererToHistory);
  }

  void showImageProperty() {

	// On UNIX the window is hidden during the property display. The finally block shows it again
	// even if that call throws.
	if (V2CApp.isUNIX()) {

		jwPopupWindow.setVisible(false);
	}

	try {

		super.showImageProperty();

	} finally {

		if (V2CApp.isUNIX()) {

			jwPopupWindow.setVisible(true);
		}
	}
  }

  /*	users methods	*/

  void showNextImage(final boolean isForward) {

	// Only an attached popup can step to another image; for a detached one this does nothing.
	if (vipParent != null) {

		vipParent.popupNextImage(isForward);
	}
  }

  void disableLink() {

	// Without a loaded image nothing happens; otherwise the popup is closed before the link is
	// changed.
	if (!imageLoaded()) {
		return;
	}
	closePopupWindow();

	vLink.disable();
  }

  void deleteLinkCache() {

	if (!imageLoaded()) {
		return;
	}
	closePopupWindow();

	vLink.deleteHistory();
  }

  void addToNGFile(final boolean isAllMatch,
	final ActionEvent ae) {

	if (!imageLoaded()) {
		return;
	}
	final Window w = jwPopupWindow;
	// Hides a JWindow on UNIX while the comment prompt runs. A null comment cancels the action
	// before closing; an all-match entry uses an empty comment and shows no prompt.
	final boolean hide = V2CApp.isUNIX() && w instanceof JWindow;

	if (hide) {

		w.setVisible(false);
	}

	final String inputMes;

	if (isAllMatch) {
		inputMes = "";
	}
	else {
		try {
			inputMes = V2CNGFileItem.getInputComment();

		} finally {
			if (hide) {

				w.setVisible(true);
			}
		}
		if (inputMes == null) {
			return;
		}
	}
	closePopupWindow();

	vLink.addToNGFile(inputMes);
  }

  void setCloseOnMouseMove() {
	// Turns on close-on-move mode. The next press in the popup, or a close, turns it off.
	bCloseOnMouseMove = true;
  }
}
