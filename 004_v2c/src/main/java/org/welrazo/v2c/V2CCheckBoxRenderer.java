/*
 * Paints a single JCheckBox as a stamp through a CellRendererPane at requested positions, for
 * lists of results drawn by hand. The static box size is measured lazily from a fresh JCheckBox
 * and stored with its height reduced by 4.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.CellRendererPane;
import javax.swing.JCheckBox;

/*
 * V2CCheckBoxRenderer.java
 */

public class V2CCheckBoxRenderer {

	/**
	 * Both are zero until calcBoxSize runs; the getters run it on first use.
	 */
	static int nBoxWidth;
	static int nBoxHeight;

	static int getBoxWidth() {
		if (nBoxWidth > 0)
			return nBoxWidth;
		calcBoxSize();
		return nBoxWidth;
	}

	static int getBoxHeight() {
		if (nBoxHeight > 0)
			return nBoxHeight;
		calcBoxSize();
		return nBoxHeight;
	}

	static void calcBoxSize() {
		Dimension dBox = new JCheckBox().getPreferredSize();
		nBoxWidth = dBox.width;
		nBoxHeight = dBox.height - 4;
	}

	private static final int nInset = 2;
	private static final int nInset2 = nInset * 2;

	final CellRendererPane cellRendererPane = new CellRendererPane();

	final JCheckBox jcbResCheckBox;

	final int nWidth;
	final int nHeight;

	public V2CCheckBoxRenderer() {
		// Reports itself as showing even though it is only stamped through the renderer pane and
		// never displayed itself.
		JCheckBox jcbResCheckBox = new JCheckBox() {
			@Override
			public boolean isShowing() {
				return true;
			}
		};
		this.jcbResCheckBox = jcbResCheckBox;
		jcbResCheckBox.setFocusable(false);
		jcbResCheckBox.setOpaque(false);
		jcbResCheckBox.setBackground(new Color(0, 0, 0, 0));
		Dimension dBox = jcbResCheckBox.getPreferredSize();
		nWidth = dBox.width;
		nHeight = dBox.height;
	}

	void paintComponent(Graphics2D gGrapthics,
							boolean bSelected, Container p, int x, int y) {
		jcbResCheckBox.setSelected(bSelected);
		// Draws the box up and left of the given point, for example at x-4 and y-16 for a 20x20
		// box.
		cellRendererPane.paintComponent(gGrapthics, jcbResCheckBox, p, x - nWidth / 5, y - 4 * nHeight / 5, nWidth, nHeight);
	}

	/**
	 * Also rewrites the checkbox's rBox hit area. With an explicit tag, the box moves up by
	 * nBoxHeight and takes the static box size. Otherwise the image shifts 2 pixels up-left (plus
	 * a third of the height higher when bContainsTag), and rBox becomes its inner area, 4 pixels
	 * smaller in each dimension.
	 */
	void paintComponent(Graphics2D gGrapthics, boolean bSelected, V2CAbstractThreadPanel ltp, V2CAbstractThreadPanel.ResCheckBox cnrCheckBox, boolean bContainsTag) {
		Rectangle rBox = cnrCheckBox.rBox;
		jcbResCheckBox.setSelected(bSelected);
		int nImgX;
		int nImgY;
		if (cnrCheckBox.bExplicitTag) {
			nImgX = rBox.x;
			rBox.y -= nBoxHeight;
			nImgY = rBox.y - 2;
			rBox.width = nBoxWidth;
			rBox.height = nBoxHeight;

		} else {
			nImgX = rBox.x - 2;
			nImgY = rBox.y - 2;
			if (bContainsTag)
				nImgY -= nHeight / 3;
			rBox.x = nImgX + 2;
			rBox.y = nImgY + 2;
			rBox.width = nWidth - 4;
			rBox.height = nHeight - 4;
		}
		cellRendererPane.paintComponent(gGrapthics, jcbResCheckBox, ltp, nImgX, nImgY, nWidth, nHeight);
	}
}
