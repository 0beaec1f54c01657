/*
 * Shows one image window for a thread's gallery entries. It draws the current image scaled and
 * centred on black, and moves between images by clicks, the wheel, key bindings or a one-shot
 * Swing timer. show() saves and closes any existing window, then builds a panel whose start index
 * matches the given link's SHA1. It stores that panel in the static vSlideShowPanel and calls
 * showFrame(), which reads the packed settings and fits the frame to the screen. Each paint works
 * out which entry really has an image, fixes the index and title, and restarts the stopped timer.
 * saveConfig() writes the settings back under one property key.
 */
package org.welrazo.v2c;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.Timer;
import javax.swing.WindowConstants;

public class V2CSlideShowPanel extends JPanel implements
		ActionListener, MouseListener, MouseWheelListener, WindowListener {

	/**
	 * Key for the packed settings that showFrame() reads and saveConfig() writes; inside it the
	 * letters 'A', 'B', 'I', 'T' and 'X' select single values.
	 */
	private static final String sConfKey = "SlideShow.Conf";
	/**
	 * Default slide interval in milliseconds; saveConfig() stores 'I' only when the interval
	 * differs from it, and showFrame() falls back to it when 'I' is absent.
	 */
	private static final int DEF_INT = 1000;

	/**
	 * Static, so it outlives a single window; toggleThumbnailPanel keeps it equal to whether the
	 * strip currently exists.
	 */
	static boolean bShowThumbnailStrip;

	/**
	 * bAlwaysScale is passed to drawScaledAndCentered; bDontWrapTabSelection stops wheel
	 * navigation at either end of the gallery unless Shift is held.
	 */
	static boolean bAlwaysScale, bDontWrapTabSelection;

	static V2CSlideShowPanel getInstance() { return vSlideShowPanel; }

	/**
	 * Brings the existing frame to front and returns true when it already shows this thread panel,
	 * so the caller can skip building another window.
	 */
	static boolean checkExistingPanel(V2CThreadPanel vThreadPanel) {
		if (vSlideShowPanel != null && vSlideShowPanel.vThreadPanel == vThreadPanel) {
			vSlideShowPanel.jFrame.toFront();
			return true;
		}
		return false;
	}

	static void setFrameIcon(Image image) {
		if (vSlideShowPanel != null)
			vSlideShowPanel.jFrame.setIconImage(image);
	}

	/**
	 * Returns the frame's device only when it supports full screen, else null;
	 * toggleFullScreenMode and the popup menu both read null as "unsupported".
	 */
	static GraphicsDevice getGraphicsDevice(JFrame jFrame) {

		// full screen mode is treated as unsupported on this Mac OS X version
		if (V2CApp.isMacintosh() && V2CApp.getOSXVersion() == 3)
			return null;

		GraphicsDevice graphicsDevice = jFrame.getGraphicsConfiguration().getDevice();
		return graphicsDevice.isFullScreenSupported() ? graphicsDevice : null;
	}


	// FIELDS /////////////////////////////////////////////////////////////////

	static final Color cBG = Color.black;
	/**
	 * The one live window: set by show(), cleared by windowClosed only while it still points at
	 * the closing panel.
	 */
	static V2CSlideShowPanel vSlideShowPanel;

	JFrame jFrame;

	V2CThreadPanel vThreadPanel;
	V2CGalleryEntry[] vlGalleryEntry;

	/**
	 * Index into vlGalleryEntry; getImageToDraw may move it to a neighbouring entry that actually
	 * has an image.
	 */
	int iCurrentIndex;

	/**
	 * The link and image drawn at the last paint; they are null before the first paint and after
	 * an "Update". increaseMosaicTileSize relies on them.
	 */
	V2CLink vCurrentLink;
	V2CImageSet vicCurrentImage;

	int nChangeInterval;
	javax.swing.Timer tSlideTimer;
	/**
	 * True means forward. It decides which way getImageToDraw searches past entries without an
	 * image, and which way each timer tick steps.
	 */
	boolean bSlideDirection;

	V2CThumbnailStrip vThumbnailStrip;
	JScrollPane jScrollPane;

	/**
	 * Windowed bounds saved on Mac before full screen is entered, restored and cleared when it is
	 * left.
	 */
	Rectangle rNormalBounds;
	/**
	 * Set just before the dispose() in toggleFullScreenMode so that windowClosed ignores that
	 * close and resets the flag.
	 */
	boolean bTemporaryDispose;

	/**
	 * Activation time plus 50 ms. A press at or before it counts as the click that activated the
	 * window, and bClickToActivate then makes mouseClicked ignore that click.
	 */
	long ltActivated;
	boolean bClickToActivate;

	// OPERATIONS /////////////////////////////////////////////////////////////

	static void close() {
		// No-op when no window is open.
		if (vSlideShowPanel != null)
			vSlideShowPanel.closeWindow();
	}

	/**
	 * The old panel's windowClosed skips saving once vSlideShowPanel points at a different panel,
	 * so its settings are saved here before the new panel replaces it. With an empty gallery the
	 * old window is still closed and only an error is shown.
	 */
	static void show(V2CThreadPanel vThreadPanel, V2CGalleryEntry[] vlGalleryEntry, V2CLink vLinkToShow) {
		if (vSlideShowPanel != null) {
			vSlideShowPanel.saveConfig();
			vSlideShowPanel.closeWindow();
		}

		if (vlGalleryEntry == null || vlGalleryEntry.length == 0) {
			V2CSwingUtil.showErrorMessage("表示する画像ファイルが存在しません。", "Slide Show");
			return;
		}

		V2CSlideShowPanel vSlideShowPanel = new V2CSlideShowPanel(vThreadPanel, vlGalleryEntry, vLinkToShow);
		V2CSlideShowPanel.vSlideShowPanel = vSlideShowPanel;
		vSlideShowPanel.showFrame();
	}

	private V2CSlideShowPanel(V2CThreadPanel vThreadPanel, V2CGalleryEntry[] vlGalleryEntry, V2CLink vLinkToShow) {

		// Null layout; the panel itself is placed as the centre of the frame's BorderLayout by
		// showFrame().
		super(null);

		this.vThreadPanel = vThreadPanel;
		this.vlGalleryEntry = vlGalleryEntry;

		// Input methods are turned off so keystrokes reach the "ImageWindow" key bindings below.
		enableInputMethods(false);
		addMouseListener(new PopupListener());
		addMouseListener(this);
		addMouseWheelListener(this);
		setFocusable(true);

		V2CInputMap.setKeyBind(this, JComponent.WHEN_FOCUSED, "ImageWindow");

		// Selects the entry whose link hash equals that of vLinkToShow. If there is no match, or
		// the link has no image cache, the index stays 0. jFrame is still null here, so no title
		// is set.
		if (vLinkToShow != null && vLinkToShow.hasImageCache()) {
			V2CSHA1Value vLinkToShowSHA1 = vLinkToShow.createSHA1Value();
			for (int i = 0, length = vlGalleryEntry.length; i < length; i++)
				if (vLinkToShowSHA1.equals(vlGalleryEntry[i].getLink().createSHA1Value())) {
					setCurrentIndex(i);
					break;
				}
		}
	}

	void showFrame() {

		// When the property is missing, the static flags keep their previous values and the
		// interval stays DEF_INT.
		V2CPackedPropValue vPackedValue = V2CApp.getUserProperty().getPackedValue(sConfKey);
		Rectangle rInitBounds = null;
		int nChangeInterval = DEF_INT;

		if (vPackedValue != null) {
			bAlwaysScale = vPackedValue.getBoolean('A');
			rInitBounds = vPackedValue.getRectangle('B');
			nChangeInterval = vPackedValue.getInt('I', DEF_INT);
			bShowThumbnailStrip = vPackedValue.getBoolean('T');
			bDontWrapTabSelection = vPackedValue.getBoolean('X');
		}

		this.nChangeInterval = nChangeInterval;

		JFrame jFrame = new JFrame("画像表示ウィンドウ");
		this.jFrame = jFrame;
		jFrame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		// no title bar icon is set on Mac OS X
		if (!V2CApp.isMacintosh() && !V2CMain.bUseDefaultJavaIcon)
			jFrame.setIconImage(V2CMain.getV2CIcon(true).getImage());

		Container cContentPane = jFrame.getContentPane();
		cContentPane.add(this, BorderLayout.CENTER);

		Rectangle rMainBounds = V2CMain.v2cMain.getBounds();
		// The centre of the saved bounds, or of the main window when nothing is saved, picks the
		// screen to fit into.
		Rectangle rInitBase = rInitBounds != null ? rInitBounds : rMainBounds;
		Rectangle rScreenBounds = V2CSwingUtil.getScreenBoundsAt(
			rInitBase.x + rInitBase.width / 2,
			rInitBase.y + rInitBase.height / 2
		);

		int W = rScreenBounds.width, H = rScreenBounds.height;

		// Saved bounds are first shrunk to the screen size and then shifted inside it. Example: a
		// screen at x 0 with width 1920 and saved x 1800 with width 400 gives x = 1920 - 400 =
		// 1520.
		if (rInitBounds != null) {

			if (rInitBounds.width > W) rInitBounds.width = W;
			if (rInitBounds.height > H) rInitBounds.height = H;

			if (rInitBounds.x < rScreenBounds.x)
				rInitBounds.x = rScreenBounds.x;
			else if (rInitBounds.x + rInitBounds.width > rScreenBounds.x + rScreenBounds.width)
				rInitBounds.x = rScreenBounds.x + rScreenBounds.width - rInitBounds.width;

			if (rInitBounds.y < rScreenBounds.y)
				rInitBounds.y = rScreenBounds.y;
			else if (rInitBounds.y + rInitBounds.height > rScreenBounds.y + rScreenBounds.height)
				rInitBounds.y = rScreenBounds.y + rScreenBounds.height - rInitBounds.height;

			jFrame.setBounds(rInitBounds);

		} else
			jFrame.setBounds(
				(int) ((double) W * 0.1),
				(int) ((double) H * 0.1),
				(int) ((double) W * 0.8),
				(int) ((double) H * 0.8)
			);

		if (cContentPane instanceof JComponent)
			V2CInputMap.setKeyBind((JComponent) cContentPane, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, "Global");

		jFrame.setVisible(true);

		// The strip is added only after the frame is visible, because toggleThumbnailPanel works
		// on the frame's content pane.
		if (bShowThumbnailStrip)
			toggleThumbnailPanel();

		jFrame.addWindowListener(this);

		// Cleared again in windowClosed when the window truly closes.
		V2CLink.setSlideShowPanelShown(true);
	}

	private V2CImageSet getImageToDraw() {
		return getImageToDraw(iCurrentIndex);
	}

	/**
	 * If the requested entry has no image, searches onward in the slide direction, then wraps
	 * round from the other end. Example: 5 entries, forward, index 3 and 4 empty, 0 has an image,
	 * so index 0 is drawn. Index, link and image are then stored. When no entry has an image all
	 * three end up null and the index is left as asked. Because paintComponent calls this,
	 * painting changes state.
	 */
	private V2CImageSet getImageToDraw(int iIndexToDraw) {

		V2CGalleryEntry[] vlGalleryEntry = this.vlGalleryEntry;
		int iLength = vlGalleryEntry.length;

		V2CLink vLinkToDraw = null;
		V2CImageSet vImageToDraw = null;

		if (iIndexToDraw < iLength) {
			vImageToDraw = vlGalleryEntry[iIndexToDraw].getImage();
			if (vImageToDraw != null)
				vLinkToDraw = vlGalleryEntry[iIndexToDraw].getLink();
		}

		if (bSlideDirection) {

			if (vImageToDraw == null)
				for (int i = iIndexToDraw + 1; i < iLength; i++) {
					vImageToDraw = vlGalleryEntry[i].getImage();
					if (vImageToDraw != null) {
						iIndexToDraw = i;
						vLinkToDraw = vlGalleryEntry[i].getLink();
						break;
					}
				}

			if (vImageToDraw == null)
				for (int i = 0; i < iIndexToDraw; i++) {
					vImageToDraw = vlGalleryEntry[i].getImage();
					if (vImageToDraw != null) {
						iIndexToDraw = i;
						vLinkToDraw = vlGalleryEntry[i].getLink();
						break;
					}
				}

		} else {

			if (vImageToDraw == null)
				for (int i = iIndexToDraw - 1; i >= 0; i--) {
					vImageToDraw = vlGalleryEntry[i].getImage();
					if (vImageToDraw != null) {
						iIndexToDraw = i;
						vLinkToDraw = vlGalleryEntry[i].getLink();
						break;
					}
				}

			if (vImageToDraw == null)
				for (int i = iLength - 1; i > iIndexToDraw; i--) {
					vImageToDraw = vlGalleryEntry[i].getImage();
					if (vImageToDraw != null) {
						iIndexToDraw = i;
						vLinkToDraw = vlGalleryEntry[i].getLink();
						break;
					}
				}
		}

		setCurrentIndex(iIndexToDraw);
		vCurrentLink = vLinkToDraw;
		vicCurrentImage = vImageToDraw;

		return vImageToDraw;
	}

	V2CGalleryEntry vLastSelectedEntry;

	/**
	 * Builds the title as "[res number + 1] URL", so res index 4 gives "[5] ...". It returns early
	 * when the entry is the same as last time, so the title is only rewritten when the entry
	 * changes.
	 */
	private void setCurrentIndex(int iIndex) {
		iCurrentIndex = iIndex;

		String sInternalTitle;

		V2CGalleryEntry[] vlGalleryEntry = this.vlGalleryEntry;
		if (vlGalleryEntry != null && iIndex >= 0 && iIndex < vlGalleryEntry.length) {
			V2CGalleryEntry vEntry = vlGalleryEntry[iIndex];
			if (vEntry == vLastSelectedEntry) return;
			vLastSelectedEntry = vEntry;
			if (vEntry != null) {
				StringBuffer sbTitle = new StringBuffer();
				sbTitle.append('[');
				sbTitle.append(vEntry.getResItem().getResIndex()+1);
				sbTitle.append(']');
				sbTitle.append(' ');
				sbTitle.append(vEntry.getLink().getURLString());
				sInternalTitle = sbTitle.toString();
			} else
				sInternalTitle = "画像表示ウィンドウ";
		} else
			sInternalTitle = "画像表示ウィンドウ";

		if (jFrame != null)
			jFrame.setTitle(sInternalTitle);
	}

	V2CGalleryEntry[] getGalleryEntries() { return vlGalleryEntry; }

	/**
	 * Reads the entry at iCurrentIndex directly, not the vCurrentLink cached at paint time.
	 */
	V2CLink getCurrentLink() { return vlGalleryEntry[iCurrentIndex].getLink(); }

	void openLinkOutside() {
		V2CLink vLink = getCurrentLink();
		if (vLink != null)
			vLink.openLinkOutside();
	}

	void copyLinkLocation() {
		V2CLink vLink = getCurrentLink();
		if (vLink != null)
			vLink.copyLinkLocation();
	}

	void disableLink() {
		V2CLink vLink = getCurrentLink();
		if (vLink != null)
			vLink.disable();
	}

	void addToNGFile() {
		V2CLink vLink = getCurrentLink();
		if (vLink != null)
			vLink.addToNGFile();
	}

	void deleteLinkCache() {
		V2CLink vLink = getCurrentLink();
		if (vLink != null)
			vLink.deleteHistory();
	}

	void toggleMosaic() {
		V2CLink vLink = getCurrentLink();
		if (vLink != null) {
			vLink.toggleMosaic();
			repaint();
		}
	}

	/**
	 * Uses the link and image from the last paint. The mosaic on the link is toggled only when
	 * changeBlockSize reports true; the window is repainted either way.
	 */
	void increaseMosaicTileSize(boolean bIncrease) {
		V2CLink vLink = vCurrentLink;
		V2CImageSet vImage = vicCurrentImage;
		if (vLink != null && vImage != null) {
			if (vImage.changeBlockSize(bIncrease))
				vLink.toggleMosaic();
			repaint();
		}
	}

	void toggleProtectCache() {
		V2CLink vLink = getCurrentLink();
		if (vLink != null) {
			vLink.toggleProtectCache();
			if (vThumbnailStrip != null)
				vThumbnailStrip.repaint();
		}
	}

	void saveImage(File fDestination, boolean bOverwriteConfirmed) {
		saveImage(getCurrentLink(), fDestination, bOverwriteConfirmed);
	}

	void saveImage(V2CLink vLink, File fDestination, boolean bOverwriteConfirmed) {
		if (vLink != null)
			vLink.saveImage(jFrame, fDestination, vThreadPanel.getThreadItem(), bOverwriteConfirmed);
	}

	/**
	 * Repaints only when the updated image is the current link's thumbnail; the update is always
	 * passed on to the strip.
	 */
	void imageThumbnailUpdated(V2CImageSet vImage) {
		V2CLink vLink = getCurrentLink();
		if (vLink != null && vImage == vLink.getThumbnail())
			repaint();

		if (vThumbnailStrip != null)
			vThumbnailStrip.imageThumbnailUpdated(vImage);
	}

	void linkStateChanged(V2CLink vLink) {
		if (vLink == getCurrentLink())
			repaint();

		if (vThumbnailStrip != null)
			vThumbnailStrip.linkStateChanged(vLink);
	}

	/**
	 * "Update" stops the show and removes the strip. It then rebuilds the gallery from the thread
	 * panel, keeping the old entries if the new list is empty, and re-adds the strip so it is
	 * built from the current entries.
	 */
	void performAction(String sAction) {

		if (sAction == null)
			return;

		if (sAction.equals("Update")) {

			stopSlideShow();
			boolean bShowThumbnail = vThumbnailStrip != null;
			if (bShowThumbnail)
				toggleThumbnailPanel();

			V2CGalleryEntry[] vlEntry = vThreadPanel.createGalleryEntries();
			if (vlEntry.length > 0) {
				vlGalleryEntry = vlEntry;
				setCurrentIndex(0);
				vCurrentLink = null;
				vicCurrentImage = null;
			}

			if (bShowThumbnail)
				toggleThumbnailPanel();

		} else if (sAction.equals("SetInterval")) {

			V2CNumberInputPanel nipSetInt;
			nipSetInt = new V2CNumberInputPanel(
				"画像変更の時間間隔（msec単位）：",
				nChangeInterval, "時間間隔設定"
			);
			if (nipSetInt.showDialog(jFrame)) {
				// The value is clamped to 1..100000, so 0 becomes 1 and 250000 becomes 100000. A
				// running timer keeps its old delay until startSlideShow is called again.
				nChangeInterval = V2CMiscUtil.restrictRange(
					1, nipSetInt.getNumber(), 100000
				);
				saveConfig();
			}

		} else if (sAction.equals("OpenThread"))
			V2CThreadPanel.openWithNewTab(vThreadPanel.getThreadItem(), false);

		else if (sAction.equals("ShowRes")) {

			// Opens the thread scrolled to the response behind the current entry; an index out of
			// range does nothing.
			int iIndex = iCurrentIndex;
			V2CGalleryEntry[] vlGalleryEntry = this.vlGalleryEntry;
			if (iIndex >= 0 && iIndex < vlGalleryEntry.length) {
				int iResNumber = vlGalleryEntry[iIndex].getResItem().getResIndex();
				V2CThreadItem vThread = vThreadPanel.getThreadItem();

				V2CThreadOpenRequest vRequest = new V2CThreadOpenRequest();
				vRequest.setResNumToGo(iResNumber);
				V2CThreadPanel.open(vThread, false, true, vRequest);
			}
		}
	}

	void toggleAlwaysScale() {
		bAlwaysScale = !bAlwaysScale;
		saveConfig();
		repaint();
	}

	void toggleDontWrapTabSel() {
		bDontWrapTabSelection = !bDontWrapTabSelection;
		saveConfig();
		repaint();
	}

	/**
	 * Removes the scroll pane from the south of the frame, or adds it. The scroll step is one
	 * maximum thumbnail width, and thumbnails start being built in the background. revalidate is
	 * needed after the add or remove so the layout picks up the change.
	 */
	void toggleThumbnailPanel() {

		V2CThumbnailStrip vThumbnailStrip = this.vThumbnailStrip;
		JScrollPane jScrollPane = this.jScrollPane;
		JComponent cFrameContent = (JComponent) jFrame.getContentPane();

		if (vThumbnailStrip != null) {
			cFrameContent.remove(jScrollPane);
			this.vThumbnailStrip = null;
			this.jScrollPane = null;
			bShowThumbnailStrip = false;

		} else {
			this.vThumbnailStrip = vThumbnailStrip = new V2CThumbnailStrip(this);

			this.jScrollPane = jScrollPane = new JScrollPane(vThumbnailStrip);
			jScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
			jScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
			jScrollPane.getHorizontalScrollBar().setUnitIncrement(V2CLink.getMaxThumbnailWidth());
			cFrameContent.add(jScrollPane, BorderLayout.SOUTH);

			V2CLink.createThumbnailsBG(getLinks(), false);

			bShowThumbnailStrip = true;
		}

		cFrameContent.revalidate();
		cFrameContent.repaint();
	}

	/**
	 * Skips entries with a null link, so the array can be shorter than the gallery and its indexes
	 * may not match gallery indexes.
	 */
	V2CLink[] getLinks() {

		ArrayList<V2CLink> alLink = new ArrayList<V2CLink>();

		for (V2CGalleryEntry vEntry : vlGalleryEntry) {
			V2CLink vLink = vEntry.getLink();
			if (vLink != null)
				alLink.add(vLink);
		}

		return (V2CLink[]) alLink.toArray(new V2CLink[alLink.size()]);
	}

	/**
	 * Stops the timer before disposing; dispose() then leads to windowClosed, which does the
	 * remaining cleanup.
	 */
	void closeWindow() {
		stopSlideShow();
		if (jFrame != null) {
			jFrame.setVisible(false);
			jFrame.dispose();
		}
	}

	/**
	 * The frame is disposed before setUndecorated, since AWT allows that call only on a frame that
	 * is not displayable. bTemporaryDispose keeps windowClosed from treating this as closing the
	 * window. Settings are saved on the way in, while the frame still has its windowed bounds.
	 */
	void toggleFullScreenMode() {

		JFrame jFrame = this.jFrame;
		if (jFrame == null)
			return;

		GraphicsDevice graphicsDevice = getGraphicsDevice(jFrame);
		if (graphicsDevice == null) {
			V2CSwingUtil.showErrorMessage("フルスクリーンモードはサポートされていません。");
			return;
		}

		boolean bOldModeIsFullScreen = graphicsDevice.getFullScreenWindow() == jFrame;

		if (!bOldModeIsFullScreen && V2CApp.isMacintosh())
			rNormalBounds = jFrame.getBounds();

		jFrame.setVisible(false);
		bTemporaryDispose = true;
		jFrame.dispose();

		if (bOldModeIsFullScreen) {
			graphicsDevice.setFullScreenWindow(null);
			jFrame.setUndecorated(false);
			if (rNormalBounds != null) {
				jFrame.setBounds(rNormalBounds);
				rNormalBounds = null;
			}

		} else {

			saveConfig();
			jFrame.setUndecorated(true);
			graphicsDevice.setFullScreenWindow(jFrame);
		}

		jFrame.setVisible(true);
	}

	/**
	 * One timer is reused. It does not repeat, so each start gives one tick, and paintComponent
	 * restarts it after each repaint. The interval is therefore counted from the last paint, not
	 * from the last tick.
	 */
	void startSlideShow(boolean bSlideDirection) {

		this.bSlideDirection = bSlideDirection;

		javax.swing.Timer tSlideTimer = this.tSlideTimer;
		if (tSlideTimer != null) {
			if (tSlideTimer.isRunning())
				tSlideTimer.stop();
			tSlideTimer.setDelay(nChangeInterval);
		} else {
			this.tSlideTimer = tSlideTimer = new javax.swing.Timer(nChangeInterval, this);
			tSlideTimer.setRepeats(false);
		}

		tSlideTimer.start();
	}

	/**
	 * Nulling the field is what mouseClicked and paintComponent test to tell that the show is off.
	 */
	void stopSlideShow() {
		if (tSlideTimer != null) {
			tSlideTimer.stop();
			tSlideTimer = null;
		}
	}

	// overrides
	////////////////////////////////////////////////////////////////////////////

	public void paintComponent(Graphics gr) {

		Graphics2D g = (Graphics2D) gr;

		int W = getWidth(), H = getHeight();
		g.setColor(cBG);
		g.fillRect(0, 0, W, H);

		// May move iCurrentIndex to the entry really drawn, so the strip is synced after this
		// call, not before.
		V2CImageSet vImage = getImageToDraw();
		if (vImage != null)
			vImage.drawScaledAndCentered(g, W, H, bAlwaysScale);

		if (vThumbnailStrip != null)
			vThumbnailStrip.setCurrentIndex(iCurrentIndex);

		// The one-shot timer has fired and stopped by now; starting it again here schedules the
		// next image.
		javax.swing.Timer tSlideTimer = this.tSlideTimer;
		if (tSlideTimer != null && !tSlideTimer.isRunning())
			tSlideTimer.start();
	}

	/**
	 * Does nothing with 0 or 1 entries, but the direction is still updated. Backward wrap: with 5
	 * entries at index 0, (0 + 5 - 1) % 5 = 4.
	 */
	void showNextImage(boolean bForward, MouseWheelEvent vWheelEvent) {

		bSlideDirection = bForward;

		int iCurrentIndex = this.iCurrentIndex;
		int iNextIndex;
		int iGalSize = vlGalleryEntry.length;

		if (iGalSize <= 1)
			return;

		if (bForward)
			iNextIndex = (iCurrentIndex + 1) % iGalSize;
		else
			iNextIndex = (iCurrentIndex + iGalSize - 1) % iGalSize;

		// The no-wrap rule only applies to wheel events without Shift. The timer and clicks pass
		// null and always wrap.
		if (bDontWrapTabSelection &&
			iNextIndex == (bForward ? 0 : iGalSize - 1) &&
			vWheelEvent != null && !vWheelEvent.isShiftDown()) return;

		setCurrentIndex(iNextIndex);
		repaint();
	}

	void saveConfig() {

		// Writes only while the frame is NORMAL, so a maximized or iconified window saves nothing,
		// not even toggles. A fresh value is built each time, so a key left out means its default
		// on the next load.
		if (jFrame.getExtendedState() == Frame.NORMAL) {
			V2CPackedPropValue vPackedValue = new V2CPackedPropValue();
			vPackedValue.setRectangle('B', jFrame.getBounds());
			if (nChangeInterval != DEF_INT)
				vPackedValue.setInt('I', nChangeInterval);
			if (vThumbnailStrip != null)
				vPackedValue.setBoolean('T', true);
			vPackedValue.setBoolean('A', bAlwaysScale);
			vPackedValue.setBoolean('X', bDontWrapTabSelection);
			V2CApp.getUserProperty().putPackedValue(sConfKey, vPackedValue);
		}
	}

	// interface java.awt.event.ActionListener
	////////////////////////////////////////////////////////////////////////////

	public void actionPerformed(ActionEvent e) {
		Object oSource = e.getSource();
		// Compares against the current timer field, so a tick from a timer that stopSlideShow has
		// dropped is ignored.
		if (oSource == tSlideTimer) showNextImage(bSlideDirection, null);
	}

	// interface java.awt.event.MouseListener
	////////////////////////////////////////////////////////////////////////////

	public void mouseClicked(MouseEvent e) {

		// Ignores the click whose press activated the window, as decided in mousePressed.
		if (bClickToActivate) return;

		Component vComp = e.getComponent();

		if (vComp == this) {

			char cMouseAction = V2CMouseClickManager.checkMouseClick(e);

			// 'A' and 'B' step forward and back and stop the show first.
			if (cMouseAction == 'A') {
				stopSlideShow();
				showNextImage(true, null);

			} else if (cMouseAction == 'B') {
				stopSlideShow();
				showNextImage(false, null);

			} else if (cMouseAction == 'a') {
				Point ptLocation = e.getPoint();
				// The centre region is the middle half on each axis: for width 800, p = 200, and x
				// must lie strictly between 200 and 600. A click there opens the response popup; a
				// click outside starts or stops the show.
				int p = getWidth() / 4, q = getHeight() / 4;
				if (ptLocation.x > p && ptLocation.x < p*3 && ptLocation.y > q && ptLocation.y < q*3) {
					stopSlideShow();
					vThreadPanel.popupResNumPopup(
						vlGalleryEntry[iCurrentIndex].getResItem().getResIndex(),
						e, null, jFrame
					);
				} else {
					if (tSlideTimer != null)
						stopSlideShow();
					else
						startSlideShow(true);
				}
			}

		} else if (vComp == vThumbnailStrip) {

			// A negative index, meaning no thumbnail under the point, is ignored.
			int iIndex = vThumbnailStrip.indexAt(e.getPoint());
			if (iIndex >= 0) {
				stopSlideShow();
				setCurrentIndex(iIndex);
				repaint();
			}
		}
	}

	public void mousePressed(MouseEvent e) {
		// Compares the press time with ltActivated set in windowActivated.
		bClickToActivate = e.getWhen() <= ltActivated;
	}

	public void mouseReleased(MouseEvent e) { }
	public void mouseEntered(MouseEvent e) { }
	public void mouseExited(MouseEvent e) { }

	// interface java.awt.event.MouseWheelListener
	////////////////////////////////////////////////////////////////////////////

	public void mouseWheelMoved(MouseWheelEvent e) {
		// Positive rotation goes forward. With Alt held, the wheel changes the mosaic tile size
		// instead, and positive rotation shrinks it.
		boolean bForward = e.getWheelRotation() > 0;
		if (e.isAltDown())
			increaseMosaicTileSize(!bForward);
		else
			showNextImage(bForward, e);
	}

	// interface java.awt.event.WindowListener
	////////////////////////////////////////////////////////////////////////////

	public void windowOpened(WindowEvent e) { }
	public void windowClosing(WindowEvent e) { }

	public void windowClosed(WindowEvent e) {

		// A dispose made by toggleFullScreenMode does not count as a real close; the flag is reset
		// here.
		if (bTemporaryDispose) {
			bTemporaryDispose = false;
			return;
		}

		// If another panel has already replaced this one, that window now owns the shown flag and
		// the settings, so this one leaves both alone.
		if (V2CSlideShowPanel.vSlideShowPanel == this)
			V2CSlideShowPanel.vSlideShowPanel = null;
		else if (V2CSlideShowPanel.vSlideShowPanel != null)
			return;

		V2CLink.setSlideShowPanelShown(false);
		stopSlideShow();
		saveConfig();
	}

	public void windowIconified(WindowEvent e) { }
	public void windowDeiconified(WindowEvent e) { }
	public void windowActivated(WindowEvent e) {
		// Presses up to 50 ms after activation count as the activating click.
		ltActivated = System.currentTimeMillis() + 50;
	}
	public void windowDeactivated(WindowEvent e) { }

	// inner class PopupListener
	////////////////////////////////////////////////////////////////////////////

	private class PopupListener extends V2CPopupListener {

		/**
		 * No menu is shown without a current link. Action states are set before the menu is
		 * fetched. The same centre-region test as mouseClicked chooses between "SlideShowImage"
		 * and "SlideShow".
		 */
		JPopupMenu getPopupMenu(MouseEvent vMouseEvent) {

			JPopupMenu vPopupMenu;

			V2CLink vLink = getCurrentLink();

			if (vLink != null) {

				GraphicsDevice graphicsDevice = getGraphicsDevice(jFrame);
				boolean bSupported = graphicsDevice != null;
				boolean bFullScreen = bSupported && graphicsDevice.getFullScreenWindow() == jFrame;

				V2CAction.setEnabled("ToggleFullScreenImageWindow", bSupported);
				V2CAction.setSelected("ToggleFullScreenImageWindow", bFullScreen);

				V2CAction.setSelected("ToggleImageWindowAlwaysScale", bAlwaysScale);
				V2CAction.setSelected("ToggleImageWindowThumbnail", vThumbnailStrip != null);
				V2CAction.setSelected("ToggleImageWindowDontWrapTabSel", bDontWrapTabSelection);

				vLink.setupLinkActions();

				Point ptLocation = vMouseEvent.getPoint();
				int p = getWidth() / 4, q = getHeight() / 4;
				vPopupMenu = V2CMain.getPopupMenu(
					ptLocation.x > p && ptLocation.x < p*3 && ptLocation.y > q && ptLocation.y < q*3
					? "SlideShowImage" : "SlideShow"
				);
				if (vPopupMenu != null)
					vPopupMenu.setLightWeightPopupEnabled(true);

			} else
				vPopupMenu = null;

			return vPopupMenu;
		}
	}
}
