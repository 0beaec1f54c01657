/*
 * Draws a horizontal strip of slide-show thumbnails and handles the popup menu for them. One draw
 * routine does both jobs: with a Graphics it paints and records each visible entry's rectangle,
 * and with null it only sums widths for layout. indexAt hit-tests against those recorded
 * rectangles, so it only finds entries that were drawn in the last paint. The popup listener
 * remembers the clicked entry in gePopupEntry, and the link actions then work on that entry.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class V2CThumbnailStrip extends JPanel {

	private static final Color cMarkerColor = new Color(0xe0e0e0);
	private static final int nThumbnailSpacing = 10;

	private class PopupListener extends V2CPopupListener {

		JPopupMenu getPopupMenu(MouseEvent e) {
			// Cleared first, so the menu actions do nothing after a click that hits no entry.
			gePopupEntry = null;
			int i = indexAt(e.getPoint());
			if (i < 0) {
				return null;
			}
			V2CGalleryEntry[] vEntries = vSlideShowPanel.getGalleryEntries();
			if (i >= vEntries.length) {
				return null;
			}
			V2CGalleryEntry ge = vEntries[i];
			V2CLink link = ge.getLink();
			if (link == null) {
				return null;
			}
			gePopupEntry = ge;
			link.setupLinkActions();
			return V2CMain.getPopupMenu("SlideShowImage");
		}
	}

	V2CSlideShowPanel vSlideShowPanel;
	V2CGalleryEntry gePopupEntry;
	int nLastWidth;
	int iCurrentIndex;

	public V2CThumbnailStrip(V2CSlideShowPanel panel) {
		vSlideShowPanel = panel;
		addMouseListener(new PopupListener());
		addMouseListener(panel);
	}

	V2CLink getLinkOfPopup() {
		return gePopupEntry != null ? gePopupEntry.getLink() : null;
	}

	void openLinkOutside() {
		V2CLink link = getLinkOfPopup();
		if (link != null) {
			link.openLinkOutside();
		}
	}

	void copyLinkLocation() {
		V2CLink link = getLinkOfPopup();
		if (link != null) {
			link.copyLinkLocation();
		}
	}

	void disableLink() {
		V2CLink link = getLinkOfPopup();
		if (link != null) {
			link.disable();
		}
	}

	void addToNGFile() {
		V2CLink link = getLinkOfPopup();
		if (link != null) {
			link.addToNGFile();
		}
	}

	void deleteLinkCache() {
		V2CLink link = getLinkOfPopup();
		if (link != null) {
			link.deleteHistory();
		}
	}

	void toggleMosaic() {
		V2CLink link = getLinkOfPopup();
		if (link != null) {
			link.toggleMosaic();
			V2CLink currentLink = vSlideShowPanel.getCurrentLink();
			// Links are compared by SHA-1 value, so the main view repaints when it shows the same
			// image, even through another link object.
			if (currentLink != null && link.createSHA1Value().equals(
			  currentLink.createSHA1Value())) {
				vSlideShowPanel.repaint();
			}
		}
	}

	void increaseMosaicTileSize(boolean bIncrease) {
		V2CLink link = getLinkOfPopup();
		if (link != null) {
			V2CImageSet set = link.getLocalImage();
			if (set != null) {
				// Mosaic is toggled only when the block size actually changed.
				if (set.changeBlockSize(bIncrease)) {
					link.toggleMosaic();
				}
				V2CLink currentLink = vSlideShowPanel.getCurrentLink();
				if (currentLink != null && link.createSHA1Value().equals(
				  currentLink.createSHA1Value())) {
					vSlideShowPanel.repaint();
				}
			}
		}
	}

	void toggleProtectCache() {
		V2CLink link = getLinkOfPopup();
		if (link != null) {
			link.toggleProtectCache();
			repaint();
		}
	}

	void saveImage(File dir, boolean bDecompressGIF) {
		vSlideShowPanel.saveImage(getLinkOfPopup(), dir, bDecompressGIF);
	}

	void setCurrentIndex(int i) {
		if (i != iCurrentIndex) {
			iCurrentIndex = i;
			final Rectangle rv = getRect(i);
			if (rv != null) {
				// Scrolling is deferred to a later event, after the current event finishes.
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						scrollRectToVisible(rv);
					}
				});
			}
			repaint();
		}
	}

	/**
	 * Walks entries 0..iIndex, skipping those without a valid thumbnail; each thumbnail spans its
	 * width plus 10 on both sides. With widths 50 and 30, index 0 gives x=0,width 70, and index 1
	 * gives x=60,width 50.
	 */
	Rectangle getRect(int iIndex) {
		int x = 0;
		int xNext = nThumbnailSpacing;
		V2CGalleryEntry[] vEntries = vSlideShowPanel.getGalleryEntries();
		int n = vEntries.length;
		for (int i = 0; i <= iIndex; i++) {
			V2CImageSet set = vEntries[i].getLink().getValidThumbnail();
			if (set != null) {
				x = xNext - nThumbnailSpacing;
				xNext = x + set.getWidth() + nThumbnailSpacing * 2;
			}
		}
		return new Rectangle(x, 0, xNext - x, 1);
	}

	int indexAt(Point p) {
		int x = p.x, y = p.y;
		V2CGalleryEntry[] vEntries = vSlideShowPanel.getGalleryEntries();
		int n = vEntries.length;
		for (int i = 0; i < n; i++) {
			 if (vEntries[i].contains(x, y)) {
				 return i;
			 }
		}
		return -1;
	}

	boolean imageThumbnailUpdated(V2CImageSet set) {
		// Obtained lazily, and only once, for the first matching entry.
		Graphics2D g2d = null;
		boolean bRet = false;
		for (V2CGalleryEntry e : vSlideShowPanel.getGalleryEntries()) {
			// Only entries with a rectangle from the last paint are redrawn in place; the others
			// are painted on the next full paint.
			if (e.isRectSet()) {
				V2CImageSet entrySet = e.getValidThumbnail();
				if (entrySet == set) {
					if (g2d == null) {
						g2d = (Graphics2D)getGraphics();
					}
					if (g2d != null) {
						Rectangle r = e.getRect();
						g2d.setClip(r);
						V2CAbstractThreadPanel.drawThumbnail(g2d,
						  r.x, r.y + 1, entrySet, e.getLink(), 0);
						bRet = true;
					} else {
						// getGraphics returns null when the component is not displayable; false is
						// returned then.
						return false;
					}
				}
			}
		}
		if (g2d != null) {
			g2d.dispose();
		}
		return bRet;
	}

	void linkStateChanged(V2CLink link) {
		int nOldWidth = nLastWidth;
		// calcWidth also updates nLastWidth, so the old value must be read before it is called.
		if (calcWidth() != nOldWidth) {
			revalidate();
			repaint();
		}
	}

	public Dimension getPreferredSize() {
		return new Dimension(calcWidth(),
		  V2CLink.getMaxThumbnailHeight() + nThumbnailSpacing * 2);
	}

	public void paintComponent(Graphics g) {
		draw((Graphics2D)g);
	}

	int calcWidth() {
		// Measures without painting; the result is cached in nLastWidth for linkStateChanged.
		return nLastWidth = draw(null);
	}

	private int draw(Graphics2D g2d) {
		boolean bDraw = g2d != null;
		int xLeftClip, xRightClip;
		V2CLink currentLink = null;
		if (bDraw) {
			g2d.setColor(V2CSlideShowPanel.cBG);
			g2d.fillRect(0, 0, getWidth(), getHeight());
			Rectangle r = getVisibleRect();
			xLeftClip = r.x;
			xRightClip = r.x + r.width;
			currentLink = vSlideShowPanel.getCurrentLink();
		} else {
			xLeftClip = 0;
			// In measurement mode nothing is clipped, so every thumbnail's width is counted.
			xRightClip = Integer.MAX_VALUE;
		}
		boolean bClipped = false;
		int y = nThumbnailSpacing;
		int x = nThumbnailSpacing;
		for (V2CGalleryEntry ge : vSlideShowPanel.getGalleryEntries()) {
			// Once one entry starts past the right edge, all later entries are cleared without
			// checking their thumbnails.
			if (bClipped) {
				ge.clearRect();
				continue;
			}
			V2CLink link = ge.getLink();
			V2CImageSet set = link.getValidThumbnail();
			if (set == null) {
				ge.clearRect();
				continue;
			}
			int w = set.getWidth();
			int xNext = x + w + nThumbnailSpacing * 2;
			if (bDraw) {
				if (xNext < xLeftClip) {
					// Entries scrolled off to the left lose their rectangle, so indexAt and
					// imageThumbnailUpdated ignore them.
					ge.clearRect();
					continue;
				}
				if (x > xRightClip) {
					bClipped = true;
					ge.clearRect();
					continue;
				}
				if (link == currentLink) {
					g2d.setColor(cMarkerColor);
					// The marker is a downward triangle centred over the current thumbnail; s=9
					// gives points (xm-9,0), (xm,9), (xm+9,0).
					int xMarker = x + w / 2;
					int s = nThumbnailSpacing - 1;
					g2d.fillPolygon(new int[] {
					  xMarker - s,
					  xMarker,
					  xMarker + s },
					  new int[] { 0, s, 0, }, 3);
				}
				ge.setRect(V2CAbstractThreadPanel.drawThumbnail(g2d,
				  x, y, link, 0));
			}
			x = xNext;
		}
		// The total is 10 plus, for each thumbnail, its width plus 20; widths 50 and 30 give 10,
		// 80, then 130.
		return x;
	}
}
