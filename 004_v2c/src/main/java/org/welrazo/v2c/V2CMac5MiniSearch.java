/*
 * Builds a compact search box whose text field fills the whole component, with a small transparent
 * panel overlaid near its left edge. The panel draws a tinted oval and a down-arrow image, and a
 * simple press on it opens the popup from mlPopupListener. The class acts as its own layout
 * manager: it sizes the field to the full bounds and the overlay to a fixed strip. setISearchColor
 * and setNormalColor change the shared tint cTFBG and repaint the overlay, and the width is fixed
 * to nWidth, read from the user property under sWidthKey.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.LayoutManager2;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPanel;
import javax.swing.JTextField;

public class V2CMac5MiniSearch extends V2CAbstractMiniSearch implements LayoutManager, LayoutManager2, MouseListener {

	private static final boolean bUseCover = true;

	static final Image imgFindDownArrow	= V2CSwingUtil.getSystemImage("macfindda").getImage();
	JPanel jpFPDummy;

	/**
	 * Tint painted behind the arrow; null means no oval is drawn.
	 */
	Color cTFBG;

	public V2CMac5MiniSearch(int layoutType) {
		super(layoutType, (GridBagLayout) null);

		JTextField jtfSearch = jtfSearchWords;
		jtfSearch.putClientProperty("JTextField.variant", "search");
		// The cancel action clears the display only when neither incremental nor real-time search
		// is running and the field is already empty.
		jtfSearch.putClientProperty("JTextField.Search.CancelAction", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(!bInISearch && !bRealTime) {
					if(jtfSearchWords.getText().length() == 0) {
						resetDisplay();
					}
				}
			}
		});

		nWidth			= V2CMain.getUserProperty().getInt(sWidthKey, 110);

		JPanel jpFP = new JPanel() {

			public void paintComponent(Graphics gr) {
				Graphics2D gr2d = (Graphics2D) gr;

				int w = getWidth();
				int h = getHeight();

				if(cTFBG != null) {
					RenderingHints.Key key		= RenderingHints.KEY_ANTIALIASING;
					Object origValue	= gr2d.getRenderingHint(key);
					gr2d.setRenderingHint(key, RenderingHints.VALUE_ANTIALIAS_ON);
					gr.setColor(cTFBG);
					gr.fillOval(0, 0, w - 1, h - 1);
					gr2d.setRenderingHint(key, origValue);
				}

				// For the 16-pixel-wide panel set in layoutContainer this puts the arrow at x 10,
				// and for a panel 11 high at y 3.
				int x = w - 6;
				int y = (h / 2) - 2;
				gr.drawImage(imgFindDownArrow, x, y, null);
				return;
			}

		};
		jpFPDummy = jpFP;
		jpFP.setOpaque(false);
		jpFP.addMouseListener(this);

		// The overlay is added before the field so it sits at index 0, which Swing paints on top
		// of the field.
		this.add(jpFP);
		this.add(jtfSearch);

		setLayout(this);

		if(jtfSearch instanceof V2CNoBeepTextField) {
			((V2CNoBeepTextField)jtfSearch).setIgnoreUIUpdate();
		}
	}

	/**
	 * Any res other than 1 to 3 clears the tint; 1, 2 and 3 give translucent green, blue and
	 * yellow.
	 */
	void setISearchColor(int res) {
		switch(res) {
		case 1:
			cTFBG		= new Color(0x2F00FF00, true);
			break;
		case 2:
			cTFBG		= new Color(0x2F0000FF, true);
			break;
		case 3:
			cTFBG		= new Color(0x5FFFFF00, true);
			break;
		default:
			cTFBG		= null;
			break;
		}
		jpFPDummy.repaint();
	}

	void setNormalColor() {
		cTFBG		= bRegExpError ? (new Color(0x7fff0000)) : null;
		jpFPDummy.repaint();
	}

	int getMinimumWidth() {
		return 40;
	}

	public Dimension getMaximumSize() {
		return getPreferredSize();
	}

	/**
	 * Keeps the height the layout reports from the field but forces the width to nWidth; the
	 * minimum and maximum sizes reuse this, so the box never stretches.
	 */
	public Dimension getPreferredSize() {
		Dimension result	= super.getPreferredSize();
		return new Dimension(nWidth, result.height);
	}

	public Dimension getMinimumSize() {
		return getPreferredSize();
	}

	public void addLayoutComponent(String name, Component comp) {
	}

	public void removeLayoutComponent(Component comp) {
	}

	public Dimension preferredLayoutSize(Container parent) {
		return jtfSearchWords.getPreferredSize();
	}

	public Dimension minimumLayoutSize(Container parent) {
		return jtfSearchWords.getMinimumSize();
	}

	public void layoutContainer(Container parent) {
		synchronized(parent.getTreeLock()) {
			int w		= getWidth();
			int h		= getHeight();

			jtfSearchWords.setBounds(0, 0, w, h);

			// The overlay sits 9 pixels in and 6 down with a height of h - 11, so a 22-pixel-high
			// field gives an 11-pixel-high panel.
			jpFPDummy.setBounds(9, 6, 16, h - 11);
		}
	}

	public void addLayoutComponent(Component comp, Object constraints) {
	}

	public Dimension maximumLayoutSize(Container target) {
		return jtfSearchWords.getMaximumSize();
	}

	public float getLayoutAlignmentX(Container target) {
		return jtfSearchWords.getAlignmentX();
	}

	public float getLayoutAlignmentY(Container target) {
		return jtfSearchWords.getAlignmentY();
	}

	public void invalidateLayout(Container target) {
	}

	public void mouseEntered(MouseEvent me) {
	}

	public void mouseExited(MouseEvent me) {
	}

	/**
	 * Only presses on the overlay panel arrive here, since this listener is registered on that
	 * panel alone.
	 */
	public void mousePressed(MouseEvent me) {
		if(V2CSwingUtil.isSimpleClick(me)) {
			mlPopupListener.showPopup(me);
		}
	}

	public void mouseClicked(MouseEvent me) {
	}

	public void mouseReleased(MouseEvent me) {
	}
}
