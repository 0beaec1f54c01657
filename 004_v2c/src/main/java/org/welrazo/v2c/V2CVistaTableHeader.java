/*
 * Table header that, when V2CSwingUtil.needsVistaTableHeader is true, draws the column titles
 * itself on top of the standard painting. It uses the font and color captured in setUI, colors the
 * current sort column, and draws a column being dragged at its moved position. Titles underneath
 * the dragged column are clipped so that the two texts do not overlap. updateUI gives the
 * component a 7-point derived font and the cTransparent foreground when this mode is on.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.TableHeaderUI;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class V2CVistaTableHeader extends JTableHeader
{
	V2CListTable vListTable;
	Font fHeaderFont;
	Color cForeground;
	private static final int nDummyFontSize = 7;

	public V2CVistaTableHeader(V2CListTable tl)
	{
		super(tl.getTableHeader().getColumnModel());
		vListTable = tl;
	}

	public void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		if (!V2CSwingUtil.needsVistaTableHeader()) return;
		TableColumnModel cm = getColumnModel();
		if (cm.getColumnCount() <= 0) return;
		TableModel model0 = vListTable.getModel();
		if (!(model0 instanceof V2CListTableModel)) return;
		V2CListTableModel tablemodel = (V2CListTableModel)model0;
		V2CThreadListDefaultSort tls;
		if (vListTable instanceof V2CThreadList)
		{
			tls = ((V2CThreadList)vListTable).getDefaultSort();
		}
		else
		tls = null;
		Rectangle r = g.getClipBounds();
		Point pFirst = r.getLocation();
		Point pLast = new Point(r.x + r.width - 1, r.y);
		int nColumn = cm.getColumnCount();
		// Only columns that meet the clip are drawn. A -1 from columnAtPoint means past the edge,
		// so it becomes column 0 on the left and the last column on the right.
		int nFirstColumn = Math.max(columnAtPoint(pFirst), 0);
		int nLastColumn = columnAtPoint(pLast);
		if (nLastColumn == -1) nLastColumn = nColumn - 1;
		g.setFont(fHeaderFont);

		V2CSwingUtil.setRenderingHint((Graphics2D)g);

		FontMetrics fm = getFontMetrics(fHeaderFont);
		int nHeight = fm.getAscent();

		Rectangle rHeader = getHeaderRect(nFirstColumn);
		Rectangle r3 = new Rectangle(rHeader);
		Rectangle r1 = new Rectangle();
		Rectangle r2 = new Rectangle();
		TableColumn tdDragged = getDraggedColumn();
		boolean bDragged = false;
		int xDraggedLeft = 0,xDraggedRight = 0;
		// Finds the dragged column's view index, then draws its title at its header rectangle
		// shifted by getDraggedDistance with the same 2-pixel left inset used for the others.
		if (tdDragged != null)
		{
			int nDraggedColumn = -1;
			for (int i = 0;i < nColumn;i++)
			{
				cm.getColumn(i);
				if (cm.getColumn(i) == tdDragged) { nDraggedColumn = i;break; }
			}
			if (nDraggedColumn >= 0)
			{
				bDragged = true;
				r = getHeaderRect(nDraggedColumn);
				xDraggedLeft = r.x + getDraggedDistance();
				r.x = xDraggedLeft;
				xDraggedRight = xDraggedLeft + r.width;
				r3.x = xDraggedLeft;
				r3.width = r.width;
				r1.x = r1.y = r2.x = r2.y = 0;
				r3.x += 2;
				r3.width -= 2;
				g.drawString(SwingUtilities.layoutCompoundLabel(this,
					fm, tablemodel.getRealColumnName(tdDragged.getModelIndex()),
				null, SwingUtilities.CENTER,
				SwingUtilities.LEFT,
				SwingUtilities.CENTER,
				SwingUtilities.TRAILING,
				r3, r1, r2, 0), r2.x, r2.y + nHeight);
			}
		}
		// Saved so that each partial clip below can be undone before the next column.
		Shape shape = g.getClip();
		for (int i = nFirstColumn;i <= nLastColumn;i++)
		{
			TableColumn tablecolumn = cm.getColumn(i);
			int nWidth = tablecolumn.getWidth();
			rHeader.width = nWidth;
			if (tablecolumn == tdDragged)
			{
				// The dragged column's slot is skipped, but x still advances so the following
				// columns stay aligned.
				rHeader.x += nWidth;
				continue;
			}
			r1.x = r1.y = r2.x = r2.y = 0;
			r3.x = rHeader.x + 2;
			r3.width = nWidth - 2;
			int c = tablecolumn.getModelIndex();
			String s = SwingUtilities.layoutCompoundLabel(this,
			fm, tablemodel.getRealColumnName(c),
			null, SwingUtilities.CENTER,
			SwingUtilities.LEFT,
			SwingUtilities.CENTER,
			SwingUtilities.TRAILING,
			r3, r1, r2, 0);
			Color cc = cForeground;
			if (tls != null)
			{
				// getColumnIndex maps the sort column to a model index. That column is drawn in
				// the ascending or descending color.
				int ci = tls.getColumn();
				if (ci >= 0)
				{
					if (c == ((V2CThreadList)vListTable).vtlTableModel.getColumnIndex(ci))
					cc = tls.isAscending() ? V2CThreadList.cAscending
						: V2CThreadList.cDescending;
				}
			}
			g.setColor(cc);
			int xLeft = 0;
			xLeft = r2.x;
			int xRight = xLeft + r2.width;
			/* ドラッグ中のカラムと重なる部分は描かない */
			if (!bDragged
				|| xDraggedLeft > xRight || xDraggedRight < xLeft)
			g.drawString(s, r2.x, r2.y + nHeight);
			else
			if (xLeft >= xDraggedLeft && xRight <= xDraggedRight)
			{	}
			else
			{
				if (xLeft < xDraggedLeft)
				{
					g.clipRect(xLeft, rHeader.y, xDraggedLeft - xLeft, rHeader.height);
					g.drawString(s, r2.x, r2.y + nHeight);
					g.setClip(shape);
				}
				if (xRight > xDraggedRight)
				{
					g.clipRect(xDraggedRight, rHeader.y, xRight - xDraggedRight, rHeader.height);
					g.drawString(s, r2.x, r2.y + nHeight);
					g.setClip(shape);
				}
			}

			rHeader.x += nWidth;
		}
	}

	public void setUI(TableHeaderUI ui)
	{
		super.setUI(ui);
		// These values feed the custom painting. The component's own font and foreground are
		// overridden in updateUI.
		fHeaderFont = UIManager.getFont("TableHeader.font");
		cForeground = UIManager.getColor("TableHeader.foreground");
	}

	public void updateUI()
	{
		// The flag is refreshed first so the check below reflects the new look and feel.
		// super.updateUI installs the UI through setUI, which refreshes fHeaderFont before it is
		// used here.
		V2CSwingUtil.updateVistaTableHeaderFlag();
		super.updateUI();
		boolean vista = V2CSwingUtil.needsVistaTableHeader();
		setFont(fHeaderFont == null || !vista ? null
			: fHeaderFont.deriveFont((float)nDummyFontSize));
		/* フォントが null のとき deriveFont すると例外 */
		setForeground(!vista ? null : V2CSwingUtil.cTransparent);
	}
}
