/*
 * Shows one full image in a tab of the main display pane. open reuses an existing tab of this
 * class rather than adding a second: it resets that tab to the new link and scale, then selects or
 * focuses it. If no such tab exists, open adds a new panel. The static linkCacheCleared and
 * imageUpdated pass link and image events to that tab, which acts only when they concern its own
 * link or image set.
 */
package org.welrazo.v2c;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.File;

public class V2CImagePanel
		extends V2CAbstractImagePanel
		implements ComponentListener
{
	static void open(V2CLink vLink, V2CThreadItem vThreadItem)
	{
		open(vLink, vThreadItem, 0);
	}

	static void open(V2CLink vLink, V2CThreadItem vThreadItem,
			boolean bShiftPressed)
	{
		open(vLink, vThreadItem, getScaleFromShiftState(bShiftPressed));
	}

	/**
	 * If the panel is already the selected tab, only focus is requested, and only when it is on
	 * screen. A new panel is selected only when addPanel returns an index above 0.
	 */
	private static void open(
		V2CLink vLink, V2CThreadItem vThreadItem, int iScale)
	{
		V2CTabbedPane vtpDisplayPane = V2CMain.vtpDisplayPane;
		V2CImagePanel v = getOpenPanel();
		if(v != null)
		{
			v.reset(vLink, iScale, true);
			if(vtpDisplayPane.getSelectedPanel() == v)
			{
				if(v.isShowing()) v.requestFocusInWindow();
				return;
			}

			vtpDisplayPane.setSelectedPanel(v);
			return;
		}

		v = new V2CImagePanel(vLink, iScale, vThreadItem);
		int index = vtpDisplayPane.addPanel(v);
		if(index > 0) vtpDisplayPane.setSelectedIndex(index);
	}

	static Class imagePanelClass;
	/**
	 * The Class object is looked up by name once and then kept in imagePanelClass.
	 */
	static V2CImagePanel getOpenPanel()
	{
		V2CPanel p = V2CMain.vtpDisplayPane.getPanelOfClass(
			imagePanelClass != null ? imagePanelClass :
				(imagePanelClass = classForName(
					"org.welrazo.v2c.V2CImagePanel")));
		return p != null ? (V2CImagePanel)p : null;
	}

	static void linkCacheCleared(V2CLink vLink)
	{
		V2CImagePanel v = getOpenPanel();
		if(v != null) v.clear(vLink);
	}

	static void imageUpdated(V2CImageSet vImageSet)
	{
		V2CImagePanel imagePanel = getOpenPanel();
		// The image sets are compared by identity, so only the set this panel shows triggers a
		// repaint.
		if(imagePanel != null && imagePanel.vImageSet == vImageSet)
			imagePanel.repaint();
	}

	V2CThreadItem vThreadItem;
	public V2CImagePanel(
		V2CLink vLink, int iScale, V2CThreadItem vThreadItem)
	{
		super(vLink, iScale);
		this.vThreadItem = vThreadItem;
		bFocusRequest = true;
		ImageMouseListener l = new ImageMouseListener("ImagePanel");
		addMouseListener(l);
		addMouseMotionListener(l);
		addComponentListener(this);
	}

	void clear(V2CLink vLink)
	{
		if(vLink == this.vLink)
		{
			// Marks the panel as cleared and repaints when the cleared cache belongs to the shown
			// link. Other links are ignored.
			bCleared = true;
			repaint();
		}
	}

	public void detouch()
	{
		if(vImageSet != null)
			V2CAnimationController.imagePopupClosed(vImageSet);
	}

	public boolean needsScrollPane()
	{
		return true;
	}

	void resizePanel(boolean bFromConfigDialog)
	{
		resizePanel(null);
	}

	void saveImage(File f, boolean bSaveAsRaw)
	{
		saveImage(V2CMain.v2cMain, f, vThreadItem, bSaveAsRaw);
	}

	void showNextImage(boolean b)
	{
		V2CImageCacheList.displayNextImage(b, false);
	}

	void disableLink()
	{
		// Does nothing until the image has loaded. deleteLinkCache has the same guard.
		if(!imageLoaded()) return;
		vLink.disable();
	}

	void deleteLinkCache()
	{
		if(!imageLoaded()) return;
		vLink.deleteHistory();
	}

	// implements ComponentListener ////////////////////////////////////////////

	public void componentResized(ComponentEvent e)
	{
	}

	/**
	 * Moving the panel closes any volatile image popup.
	 */
	public void componentMoved(ComponentEvent e)
	{
		V2CImagePopup.closeVolatilePopup();
	}

	public void componentShown(ComponentEvent e)
	{
	}

	public void componentHidden(ComponentEvent e)
	{
	}



	///////////////////////////////////////////////////////////////////////////
	// class loading ////////////////////////////////////////////////////////////
	static Class classForName(String s)
	{
		try {
			return Class.forName(s);
		} catch(ClassNotFoundException e) {
			// A missing class is rethrown as an Error, with the original exception as its cause.
			throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
		}
	}
	// class loading ////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////////

}
