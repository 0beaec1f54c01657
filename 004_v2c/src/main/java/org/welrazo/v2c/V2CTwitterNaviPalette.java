/*
 * Shows a small floating strip of three icon buttons (favorite, retweet, reply) for one tweet,
 * positioned inside a thread panel. Icons are drawn once into the shared static table and then
 * picked per state by getIcon. The static popup factory builds the panel and its owned JWindow,
 * then places and shows it. Mouse movement swaps icons to show which one is hovered. A click
 * schedules the matching action on the event thread and closes the palette, and leaving the panel
 * also closes it.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

public class V2CTwitterNaviPalette extends JPanel implements MouseListener, MouseMotionListener, V2CPopupPanel {
	private static final int IDX_FAV = 0;
	private static final int IDX_RET = 1;
	private static final int IDX_REP = 2;
	
	static final int ICON_SIZE = 24;
	
	/**
	 * Indexed first by IDX_FAV, IDX_RET or IDX_REP, then by state: 0 is the light (idle) icon, 1
	 * the dark (hovered) icon, and 2 the filled star, which only the favorite set has.
	 */
	static ImageIcon[][] vllIcons = new ImageIcon[IDX_REP+1][];
	
	/**
	 * Stores the new 24x24 image icon in aIcons[i] before anything is drawn, so the icon shows
	 * whatever the caller paints next. The white fill makes the background opaque, and the caller
	 * must dispose the returned Graphics2D.
	 */
	private static Graphics2D createBufferedImage(ImageIcon[] aIcons, int i){
		BufferedImage bi = new BufferedImage(ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_ARGB);
		aIcons[i] = new ImageIcon(bi);
		Graphics2D g2 = bi.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(Color.WHITE);
		g2.fillRect(0, 0, ICON_SIZE, ICON_SIZE);
		return g2;
	}
	
	private static ImageIcon createIcon(Color c){
		BufferedImage bi = new BufferedImage(ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = (Graphics2D)bi.getGraphics();
		g2.setColor(c);
		g2.fillRect(0, 0, ICON_SIZE, ICON_SIZE);
		g2.dispose();
		return new ImageIcon(bi);
	}
	static {
		{
			Color cLight = Color.GRAY.brighter();
			Color cDark = Color.GRAY.darker();
			{
				ImageIcon[] aIcons = new ImageIcon[3];
				Graphics2D g2 = createBufferedImage(aIcons, 0);
				// Moves the origin to the middle of the 24-pixel icon, so the shared star path is
				// drawn centred.
				g2.translate(12, 12);
				g2.setStroke(V2CThreadGraph.bsCapStar);
				g2.setColor(cLight);
				g2.draw(V2CThreadGraph.gpStar);
				g2.dispose();
				g2 = createBufferedImage(aIcons, 1);
				g2.translate(12, 12);
				g2.setStroke(V2CThreadGraph.bsCapStar);
				g2.setColor(cDark);
				g2.draw(V2CThreadGraph.gpStar);
				g2.dispose();
				g2 = createBufferedImage(aIcons, 2);
				g2.translate(12, 12);
				g2.setColor(new Color(0xFFDD33));
				g2.fill(V2CThreadGraph.gpStar);
				g2.setStroke(V2CThreadGraph.bsCapStar);
				g2.setColor(new Color(0xEEBB22));
				g2.draw(V2CThreadGraph.gpStar);
				g2.dispose();
				vllIcons[IDX_FAV] = aIcons;
			}
			{
				ImageIcon[] aIcons = new ImageIcon[3];
				GeneralPath gp = new GeneralPath();
				gp.moveTo(6, 7);
				gp.lineTo(2, 11);
				gp.lineTo(5, 11);
				gp.lineTo(5, 16);
				gp.lineTo(6, 17);
				gp.lineTo(16, 17);
				gp.lineTo(13, 14);
				gp.lineTo(8, 14);
				gp.lineTo(8, 11);
				gp.lineTo(11, 11);
				gp.lineTo(7, 7);
				gp.closePath();
				
				Graphics2D g2 = createBufferedImage(aIcons, 0);
				g2.setColor(cLight);
				g2.fill(gp);
				// Turning 180 degrees about the centre (12,12) draws the same arrow again in the
				// opposite corner, which gives the two-arrow retweet mark.
				g2.rotate(Math.PI, 12, 12);
				g2.fill(gp);
				g2.dispose();
				g2 = createBufferedImage(aIcons, 1);
				g2.setColor(cDark);
				g2.fill(gp);
				g2.rotate(Math.PI, 12, 12);
				g2.fill(gp);
				g2.dispose();
				vllIcons[IDX_RET] = aIcons;
			}
			{
				ImageIcon[] aIcons = new ImageIcon[3];
				GeneralPath gp = new GeneralPath();
				gp.moveTo(4, 11);
				gp.lineTo(11, 18);
				gp.lineTo(11, 13);
				gp.quadTo(22, 13, 17, 21);
				gp.curveTo(23, 15, 22, 8, 11, 8);
				gp.lineTo(11, 3);
				gp.lineTo(4, 10);
				gp.closePath();
				
				Graphics2D g2 = createBufferedImage(aIcons, 0);
				g2.setColor(cLight);
				g2.fill(gp);
				g2.dispose();
				g2 = createBufferedImage(aIcons, 1);
				g2.setColor(cDark);
				g2.fill(gp);
				g2.dispose();
				vllIcons[IDX_REP] = aIcons;
			}
		}
	}
	
	static V2CTwitterNaviPalette popup(V2CAbstractThreadPanel vPopupParent, V2CTweetItem vTweetItem, int x, int y, boolean bRightAlign, boolean bBottomAlign){
		V2CTwitterNaviPalette ttp = new V2CTwitterNaviPalette(vPopupParent, vTweetItem);
		ttp.popup(x, y, bRightAlign, bBottomAlign);
		return ttp;
	}
	
	V2CAbstractThreadPanel vPopupParent;
	V2CTweetItem vTweetItem;
	
	JWindow jWindow;
	JLabel[] vlIcons;
	private V2CTwitterNaviPalette(V2CAbstractThreadPanel vPopupParent, V2CTweetItem vTweetItem){
		super(new GridBagLayout());
		this.vPopupParent = vPopupParent;
		this.vTweetItem = vTweetItem;
		// The window is owned by the main frame and uses this panel as its content pane.
		jWindow = new JWindow(V2CMain.v2cMain);
		GridBagConstraints gridBagConstraints = V2CSwingUtil.createGridBagConstraints();
		
		addMouseListener(this);
		addMouseMotionListener(this);
		
		vTweetItem.isFavorited();
		vlIcons = new JLabel[3];
		for(int i=0; i<vlIcons.length; i++){
			JLabel l = new JLabel(getIcon(i, false));
			vlIcons[i] = l;
			add(l, gridBagConstraints);
			// Each label goes one column to the right, so the icons sit in a single row in IDX
			// order.
			gridBagConstraints.gridx++;
		}
		jWindow.setContentPane(this);
	}

	/**
	 * A favorited tweet always shows the filled star, and a protected user's retweet icon always
	 * stays light. Neither case ever reaches index 2 of the retweet or reply sets.
	 */
	ImageIcon getIcon(int i, boolean bSelected){
		int j;
		if(i == IDX_FAV && vTweetItem.isFavorited()){
			j = 2;
		}else if(i == IDX_RET && vTweetItem.isProtectedUser()){
			j = 0;
		}else{
			j = bSelected ? 1: 0;
		}
		return vllIcons[i][j];
	}
	
	private void popup(int x, int y, boolean bRightAlign, boolean bBottomAlign){
		JWindow pane = jWindow;
		// The window is packed first so its width and height are known before the alignment
		// offsets are subtracted.
		pane.pack();
		if(bRightAlign) x -= pane.getWidth();
		if(bBottomAlign) y -= pane.getHeight();
		// Only y is clamped to the parent's height; x is left as it is. For example, y=300 with a
		// window 30 high in a parent 310 high gives 330 > 310, so y becomes 280.
		if(y < 0){
			y = 0;
		}else if(y + pane.getHeight() > vPopupParent.getHeight()){
			y = vPopupParent.getHeight() - pane.getHeight();
		}
		Point pt = new Point(x, y);
		SwingUtilities.convertPointToScreen(pt, vPopupParent);
		pane.setLocation(pt);
		pane.setVisible(true);
	}

	/**
	 * vPopupParent is cleared before the request, so a second call goes straight to dispose. If
	 * the parent's requestClosePopup returns true, the window is not disposed here.
	 */
	public void closePopupWindow(){
		if(vPopupParent != null){
			V2CAbstractThreadPanel atpr = vPopupParent;
			vPopupParent = null;
			if(atpr.requestClosePopup(this)) return;
		}
		jWindow.dispose();
	}
	
	public boolean isCloseOnExit(){
		return true;
	}
	
	/**
	 * The event point is in this panel's coordinates, which is the space the label bounds use.
	 * Returns -1 when the point is over no icon.
	 */
	int getIndex(MouseEvent evt){
		Point pt = evt.getPoint();
		int i = 0;
		for(;;i++){
			if(i >= vlIcons.length) return -1;
			if(vlIcons[i].getBounds().contains(pt)) break;
		}
		return i;
	}
	
	/**
	 * Index of the icon currently shown as hovered, or -1 for none.
	 */
	int iLastSelected = -1;
	
	public void mouseClicked(MouseEvent e){
		final int index = getIndex(e);
		if(V2CSwingUtil.isSimpleClick(e)
		|| (index == IDX_REP && e.isShiftDown())){
			// Root panel and thread item are read now, because closePopupWindow below sets
			// vPopupParent to null before the deferred task runs.
			V2CAbstractThreadPanel atpr = vPopupParent.getRootPanel();
			V2CThreadItem ti = vPopupParent.getThreadItem();
			final V2CTweetItem twi = vTweetItem;
			SwingUtilities.invokeLater(new Runnable(){
				@Override
				public void run(){
					// An index of -1 matches no case, so clicking between icons only closes the
					// palette.
					switch(index){
						case IDX_FAV:
							V2CTwitterBBS.toggleFavorited(twi, ti);
							break;
						case IDX_RET:
							if(!twi.isProtectedUser()) V2CTwitterBBS.retweet(twi, false, ti);
							break;
						case IDX_REP:{
							boolean bShift = e.isShiftDown();
							if(atpr instanceof V2CThreadPanel){
								((V2CThreadPanel)atpr).replyTo(twi, bShift ? "U" : "T", (char)0, bShift);
							}
							break;
						}
					}
				}
			});
		}
		closePopupWindow();
	}

	public void mousePressed(MouseEvent e){
	}

	public void mouseReleased(MouseEvent e){
	}

	public void mouseEntered(MouseEvent e){
	}

	public void mouseExited(MouseEvent e){
		closePopupWindow();
	}

	public void mouseDragged(MouseEvent e){
	}

	public void mouseMoved(MouseEvent e){
		int iOld = iLastSelected;
		int iNew = getIndex(e);
		// Icons are only redrawn when the hovered index changes.
		if(iNew == iOld) return;
		if(iOld >= 0) vlIcons[iOld].setIcon(getIcon(iOld, false));
		if(iNew >= 0) vlIcons[iNew].setIcon(getIcon(iNew, true));
		iLastSelected = iNew;
	}
}
