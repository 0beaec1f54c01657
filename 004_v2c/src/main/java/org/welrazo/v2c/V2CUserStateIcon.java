/*
 * Builds 14-pixel icons for a tweet's author on first use and caches them in two four-entry tables
 * indexed by follow state: one plain, and one with a lock overlay for protected users. The public
 * getStateIcon returns null for anything that is not a tweet and otherwise picks a table by the
 * protected flag.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

public class V2CUserStateIcon
{
	static final int ICON_SIZE = 14;
	/**
	 * Entry 0 of the plain table is always null, so follow state 0 shows no icon for an
	 * unprotected user.
	 */
	static final BufferedImage[] biFollowState = new BufferedImage[4];
	static final BufferedImage[] biProtectedFollowState = new BufferedImage[4];
	static BufferedImage biProtected;
	static boolean bImageCreated;

	static BufferedImage getStateIcon(V2CResItem res, char c, long l)
	{
		if (!(res instanceof V2CTweetItem)) return null;
		V2CTweetItem tweet = (V2CTweetItem)res;
		return getStateIcon(tweet.isProtectedUser(), V2CTwitterBBS.getFollowState(tweet, c, l));
	}

	/**
	 * Color index 0 draws the lock and indices 1 to 3 draw the follow states. With no lock color,
	 * the protected table copies the plain one. When a follow color is missing, its protected
	 * entry is the lock alone.
	 */
	static private void createImages()
	{
		Color[] clUserStateColor = V2CTwitterBBS.clUserStateColor;
		biFollowState[0] = null;
		for (int i = 1;i < 4;i++) biFollowState[i] = createFollowStateIcon(clUserStateColor[i]);
		BufferedImage biLock = createProtectedIcon(clUserStateColor[0]);
		if (biLock != null)
		{
			biProtectedFollowState[0] = biLock;
			for (int i = 1;i < 4;i++)
			{
				BufferedImage biUser = biFollowState[i];
				BufferedImage bi;
				if (biUser != null)
				{
					bi = new BufferedImage(ICON_SIZE, ICON_SIZE,
						BufferedImage.TYPE_INT_ARGB);
					Graphics2D g2 = (Graphics2D)bi.getGraphics();
					g2.drawImage(biUser, 0, 0, null);
					g2.drawImage(biLock, 0, 0, null);
					g2.dispose();
				}
				else bi = biLock;
				biProtectedFollowState[i] = bi;
			}
		}
		else
		for (int i = 0;i < 4;i++) biProtectedFollowState[i] = biFollowState[i];
	}


	static private BufferedImage getStateIcon(boolean bLock, int following)
	{
		if (!bImageCreated)
		{
			createImages();
			bImageCreated = true;
		}
		// Masking keeps the index in 0 to 3. For example, a following value of 5 selects entry 1.
		return (bLock ? biProtectedFollowState : biFollowState)[following & 3];
	}

	static private BufferedImage createFollowStateIcon(Color c)
	{
		if (c == null) return null;
		BufferedImage bi = new BufferedImage(ICON_SIZE, ICON_SIZE,
			BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = (Graphics2D)bi.getGraphics();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(c);
		g2.fillRoundRect(1, 1, ICON_SIZE - 2, ICON_SIZE - 1, 6, 6);
		g2.dispose();
		return bi;
	}

	static private BufferedImage createProtectedIcon(Color c)
	{
		if (c == null) return null;
		BufferedImage bi = new BufferedImage(ICON_SIZE, ICON_SIZE,
			BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = (Graphics2D)bi.getGraphics();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(c);
		// Lock body in the lower half with a shackle above it. With size 14 this is
		// fillRect(3,6,8,7) plus drawRoundRect(4,2,5,7).
		g2.fillRect(3, ICON_SIZE / 2 - 1, ICON_SIZE - 6, ICON_SIZE / 2);
		g2.drawRoundRect(4, 2, ICON_SIZE - 9, ICON_SIZE / 2, 4, 4);
		g2.dispose();
		return bi;
	}
}
