/*
 * Table cell renderer that draws a cell with its V2CHighlightStyle. getTableCellRendererComponent
 * asks a V2CHighlightTableModel for the cell's alignment, style and default background, and stores
 * the style for paintComponent. paintComponent then paints the background, the text, simulated
 * bold and italic, strike-through and underline by hand. The constructors fix the final flags: the
 * no-argument one queries colours per cell, the colour-only one uses a fixed foreground and is not
 * always opaque, and the table one fixes both colours and can show the style name instead of the
 * cell value.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

public class	V2CHighlightTableCellRenderer	extends	DefaultTableCellRenderer
{
	/**
	 * The italic shear factor: each pixel of height shifts x by 0.3 pixels.
	 */
	static final	double			dItalicAngle		= 0.3;	// tan
	Color					cForeground;
	Color					cBackground;
	int						iRow;
	int						iColumn;
	V2CHighlightStyle			vHighlightStyle;
	/**
	 * Baseline y, computed on the first paint that needs it and never reset, so every cell is
	 * assumed to have the same height and font.
	 */
	int						nY;

	final boolean			bDrawStyleName;
	final boolean			bQueryColors;
	final boolean			bAlwaysOpaque;
	final boolean			bSetTextAAHint;

	/*
	 * foreground & background are set for each cell unless it is selected
	 */
	public	V2CHighlightTableCellRenderer()
	{
		bDrawStyleName	= false;
		bQueryColors	= true;
		bAlwaysOpaque	= true;
		bSetTextAAHint	= true;
	}

	public	V2CHighlightTableCellRenderer(Color fg)
	{
		bDrawStyleName	= false;
		bQueryColors	= false;
		cForeground		= fg;
		bAlwaysOpaque	= false;
		bSetTextAAHint	= false;
	}

	public	V2CHighlightTableCellRenderer(JTable jt, Color fg, Color bg, boolean dsn)
	{
		bDrawStyleName	= dsn;
		bQueryColors	= false;
		bAlwaysOpaque	= true;
		bSetTextAAHint	= true;
		cForeground		= (fg != null) ? fg : jt.getForeground();
		cBackground		= (bg != null) ? bg : jt.getBackground();
	}

	void setHighlightStyle(V2CHighlightStyle vs)
	{
		vHighlightStyle	= vs;
		// Opaque only when the style has its own background. getTableCellRendererComponent later
		// overwrites the stored style, but not the opacity.
		setOpaque(vs != null && vs.cBackground != null);
	}

	//-----
	// TableCellRenderer
	//-----
	public Component getTableCellRendererComponent(
		JTable jt, Object object, boolean isSelected, boolean hasFocus, int row, int column)
	{
		super.getTableCellRendererComponent(jt,object,isSelected,hasFocus,row,column);

		iRow		= row;
		iColumn		= column;

		// Per-cell colours apply only when querying is on and the cell is unselected, so selected
		// cells keep the selection colours set by super.
		boolean	bQC	= bQueryColors;
		TableModel						tm	= jt.getModel();
		V2CHighlightStyle		vs	= null;
		if(tm instanceof V2CHighlightTableModel)
		{
			V2CHighlightTableModel		v2m	= (V2CHighlightTableModel)tm;
			setHorizontalAlignment(v2m.getHorizontalAlignment(column));

			vs	= v2m.getHighlightStyle(row,column);
			if(bQC && isSelected == false)
				setBackground(v2m.getDefaultBG(row,column));

			if(bDrawStyleName)
			{
				String	sText;
				if(vs != null)
				{
					sText	= vs.getName();
					// An unnamed style shows one label when it is defined, and empty text
					// otherwise.
					if(sText == null)
						sText	= vs.isDefined() ? "（直接指定）" : "";
				}
				else
					sText	= "（なし）";

				setText(sText);
			}
		}

		// This stays null for models that are not highlight models, so paintComponent falls back
		// to normal label painting.
		vHighlightStyle	= vs;
		if(bQC && isSelected == false)
			setForeground(V2CListTable.cTextFG);

		return this;
	}

	public void paintComponent(Graphics g)
	{
		V2CHighlightStyle		vs	= vHighlightStyle;
		if(vs == null)
		{
			super.paintComponent(g);
			return;
		}

		Graphics2D	g2	= (Graphics2D)g;
		if(bSetTextAAHint)
			V2CThreadStyle.setTextAAHint(g2);

		int		iWidth		= getWidth();
		int		iHeight		= getHeight();

		// For the colour-only constructor, filling depends on setHighlightStyle's opacity;
		// otherwise the cell is always filled, using the table background when the style has none.
		if(bAlwaysOpaque || isOpaque())
		{
			Color	c	= vs.cBackground;
			g.setColor((c != null) ? c : getBackground());
			g.fillRect(0,0,iWidth,iHeight);
		}


		String		s		= getText();
		if(s == null || s.length() == 0)
			return;


		g.setFont(getFont());

		Insets		i		= getInsets();

		FontMetrics	m		= g.getFontMetrics();

		if(nY <= 0)
		{
			int	iAscent		= m.getAscent();
			int	iDescent	= m.getDescent();
			// Centres the text vertically. For example, height 20, no insets, ascent 12 and
			// descent 3 gives (20+12-3+1)/2 = 15.
			nY	= i.top +
				(iHeight - i.top - i.bottom + iAscent - iDescent + 1) / 2;
			if(nY <= 0)
				nY	= Math.max(iHeight - i.top - i.bottom,1);
		}


		int				x		= i.left;
		Rectangle2D		r2d		= m.getStringBounds(s, g);
		int				iWidth0	= (int)r2d.getWidth();
		int				iHeight0	= (int)r2d.getHeight();

		// Right alignment moves the text so it ends at the right inset; text wider than the cell
		// pushes x left of the left inset.
		if(getHorizontalAlignment() == SwingConstants.RIGHT)
			x	+= Math.max(iWidth - i.left - i.right,0) - iWidth0;


		// The foreground colour comes first from the style, then from the constructor's colour,
		// then from the component's foreground.
		Color	c	= vs.cForeground;
		if(c == null)
			c	= cForeground;
		g.setColor((c != null) ? c : getForeground());

		AffineTransform	org	= null;

		boolean	bItalic	= vs.bItalic;
		// The shear is x' = x - 0.3y + 0.3(nY - h0/2), which is zero at the middle of the text.
		// For example, with nY=15 and h0=16 the row y=7 is not shifted.
		if(bItalic)
		{
			// save original transform
			org	= g2.getTransform();
			// transform canvas to draw a line of strings aligned to the center
			g2.transform(new AffineTransform(
				1,0,-dItalicAngle,1,dItalicAngle*nY - iHeight0*dItalicAngle/2,0));
		}

		g.drawString(s,x,nY);
		// Bold is simulated by drawing the text a second time one pixel to the right.
		if(vs.bBold)
			g.drawString(s,x+1,nY);

		// The transform is restored before drawing the lines, so strike-through and underline stay
		// straight.
		if(bItalic)
			g2.setTransform(org);	// restore original transform

		// The strike line sits two fifths of the ascent above the baseline; an ascent of 12 gives
		// nY-4.
		if(vs.bStrike)
			g.drawLine(x,nY - 2*m.getAscent()/5,x+iWidth0,nY - 2*m.getAscent()/5);
		// The underline follows the bottom of the string bounds, since getY is the negative
		// ascent, and is clamped to iHeight-1 so it stays inside the cell.
		if(vs.bUnderline)
			g.drawLine(x,Math.min((int)(nY+r2d.getY()+iHeight0),iHeight-1),x+iWidth0,Math.min((int)(nY+r2d.getY()+iHeight0),iHeight-1));
	}
}
