/*
 * Draws a fixed-size thumbnail icon for one link, used as a tab in an image viewer. The static
 * sizes are copied from V2CLink by updateIconSizes, which has to run before icons are built
 * because the constructor computes the scale and offsets from them. updateThumbnail fetches the
 * link's image set and fits it inside a one-pixel frame. paintIcon then draws the image with its
 * frame and status badge, or a short text state when there is no image. downloadStateChanged and
 * thumbnailImageUpdated let the owner pass link events in, and each reports whether this icon was
 * affected.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;

public class V2CImageIcon
		implements Icon
{
	/**
	 * Shared by every icon. The image area is the icon size less 2, which leaves room for a
	 * one-pixel frame on each side.
	 */
	private static int nIconWidth, nIconHeight;
	private static int nImageWidth, nImageHeight;

	static void updateIconSizes()
	{
		nIconWidth = V2CLink.nViewerIconWidth;
		nIconHeight = V2CLink.nViewerIconHeight;
		nImageWidth = nIconWidth - 2;
		nImageHeight = nIconHeight - 2;
	}

	static int getTabHeight()
	{
		return nIconHeight + 8;
	}

	static V2CImageIcon createIcon(V2CLink vLink, int iSerialNumber)
	{
		return vLink != null ? new V2CImageIcon(vLink, iSerialNumber) : null;
	}

	private final V2CLink vLink;
	private final int iSerialNumber;
	private V2CImageSet vImageSet;
	private Object oThumbnaiKey;
	private int nWidth, nHeight;
	private float fScale;
	private int iDX, iDY;

	/**
	 * Set on the first paint, so the cached-thumbnail lookup in paintIcon runs at most once per
	 * icon.
	 */
	private boolean bImageChecked;
	private int iLoadingPercentage;
	private boolean bTabChecked;
	boolean bSelected;

	private V2CImageIcon(V2CLink vLink, int iSerialNumber)
	{
		this.vLink = vLink;
		this.iSerialNumber = iSerialNumber;
		updateThumbnail(false);
	}

	V2CLink getLink()
	{
		return vLink;
	}

	int getSerialNumber()
	{
		return iSerialNumber;
	}

	boolean isChecked()
	{
		return bTabChecked;
	}

	void setChecked(boolean b)
	{
		bTabChecked = b;
	}

	void updateThumbnail(boolean bCheckCachedOnly)
	{
		V2CLink vLink = this.vLink;
		V2CImageSet vImageSet = vLink.getOrCreateThumbnail(bCheckCachedOnly);
		// If the image set is the same object, the scale and offsets are kept as they are, even if
		// the static sizes have changed since.
		if(vImageSet == this.vImageSet) return;
		this.vImageSet = vImageSet;
		oThumbnaiKey = vLink.getThumbnailKey();

		int width, height;
		if(vImageSet != null)
		{
			width = vImageSet.getWidth();
			height = vImageSet.getHeight();
		}
		else
		{
			width = height = 0;
		}

		int dx = 0, dy = 0;
		float fScale = 0.0f;
		if(width > 0 && height > 0)
		{
			// Fits the image into the area without enlarging it. Example: an 80x80 area and a
			// 160x100 image give min(0.5, 0.8) = 0.5, a drawn size of 80x50, dx 0 and dy (80-50)/2
			// = 15.
			fScale =
				Math.min(
					Math.min((float)nImageWidth / (float)width,
							 (float)nImageHeight / (float)height), 1.0f);

			if((int)((float)width * fScale) < nImageWidth)
				dx = (int)(((float)nImageWidth - (float)width * fScale) / 2.0f);

			if((int)((float)height * fScale) < nImageHeight)
				dy = (int)(((float)nImageHeight - (float)height * fScale) / 2.0f);
		}

		this.fScale = fScale;
		// The extra 1 skips the frame, so the example draws at offset (1, 16). Without an image
		// the scale is 0 and both offsets are 1.
		this.iDX = dx + 1;
		this.iDY = dy + 1;
	}

	void setSelected(boolean b)
	{
		bSelected = b;
	}

	public void paintIcon(Component parent, Graphics g, int x, int y)
	{
		V2CLink vLink = this.vLink;
		V2CImageSet vImageSet = this.vImageSet;
		if(!bImageChecked)
		{
			bImageChecked = true;
			// Only a link that reports an image cache is asked again, and only with the
			// cached-only flag.
			if(vImageSet == null && vLink.hasImageCache())
			{
				updateThumbnail(true);
				vImageSet = this.vImageSet;
			}
		}

		if(vImageSet != null)
		{
			vImageSet.draw((Graphics2D)g, x + iDX, y + iDY, fScale);
			// Frame colour 11 marks a new image and 10 any other. Selection adds a second frame
			// one pixel inside the first.
			g.setColor(V2CThreadStyle.getDefaultColor(
				vLink.isNewImage() ? 11 : 10));
			g.drawRect(x, y, nIconWidth - 1, nIconHeight - 1);
			if(bSelected)
				g.drawRect(x + 1, y + 1, nIconWidth - 3, nIconHeight - 3);

			// The badge depends on whether the set has more than one image and whether the link is
			// protected. It is drawn in the bottom-right corner.
			BufferedImage biStatus =
				V2CAbstractThreadPanel.getThumbnailStatusIcon(
					vImageSet.getImageCount() > 1, vLink.isProtected());
			if(biStatus != null)
				g.drawImage(biStatus,
					x + nIconWidth  - biStatus.getWidth(),
					y + nIconHeight - biStatus.getHeight(),
					null);
		}
		else
		{
			String strMsg;
			if(vLink.isChecking())
			{
				if(iLoadingPercentage > 0)
				{
					StringBuffer sbMsg = new StringBuffer();
					sbMsg.append(iLoadingPercentage);
					sbMsg.append('%');
					strMsg = sbMsg.toString();
				}
				else
				{
					strMsg = ">>>";
				}
			}
			else
			{
				// The background is filled with the link's state colour only when the link is not
				// checking. While it is checking, the text is drawn over whatever is already
				// there.
				g.setColor(vLink.getStateBG(false));
				g.fillRect(x, y, nIconWidth, nIconHeight);
				strMsg = vLink.getShortState();
			}

			g.setColor(Color.BLACK);
			Font f = g.getFont();
			// The baseline sits one font size down, or at half the icon height when there is no
			// font.
			g.drawString(strMsg, x + 2, y +
				(f != null ? f.getSize() : nIconHeight / 2));
		}

		if(parent instanceof V2CImageViewer)
		{
			V2CImageViewer v = (V2CImageViewer)parent;
			// The check box is drawn just below the icon area, at y plus the icon height.
			if(v.getDrawCheckBox())
				v.getCheckBoxRenderer().paintComponent(
					(Graphics2D)g, bTabChecked, v, x, y + nIconHeight);
		}
	}

	public int getIconWidth()
	{
		return nIconWidth;
	}

	public int getIconHeight()
	{
		return nIconHeight;
	}

	boolean downloadStateChanged(V2CLink vLink)
	{
		if(vLink != this.vLink) return false;
		int iLoadingPercentage = vLink.getLoadingPercentage();
		// Returns true only for this same link and only when the percentage has changed. Repeated
		// events with an equal value report no change.
		if(iLoadingPercentage == this.iLoadingPercentage) return false;
		this.iLoadingPercentage = iLoadingPercentage;
		return true;
	}

	boolean thumbnailImageUpdated(V2CLink vLink)
	{
		if(vLink != this.vLink) return false;
		updateThumbnail(true);
		return true;
	}

	String getStateString()
	{
		V2CLink vLink = this.vLink;
		if(vLink.isChecking())
		{
			int iLoadingPercentage = this.iLoadingPercentage;
			if(iLoadingPercentage > 0)
			{
				StringBuffer sb = new StringBuffer();
				sb.append(iLoadingPercentage);
				sb.append('%');
				return sb.toString();
			}
		}

		return vLink.getShortState();
	}

	V2CImageSet getImageSet()
	{
		return vImageSet;
	}
}
