package org.welrazo.v2c;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import javax.swing.JPanel;
import javax.swing.event.PopupMenuListener;

@SuppressWarnings("serial")
public abstract class V2CAbstractThreadPanel extends JPanel implements ActionListener, AdjustmentListener, KeyListener, MouseWheelListener, V2CPanel, PopupMenuListener, V2CImagePopupParent, V2CKeyPopupMenu
{
	/**
	 * Shared by all panels. While false, only box-shadow images are painted.
	 */
	static boolean bDrawBorderImage = false;

	void drawBorderImage(Graphics2D g, V2CResRect res, int x1, int x4, int width, int y1, int y4, int height, V2CSSBoxShadow boxShadow)
	{
		boolean bBoxShadow = (boxShadow != null);
		// Nothing is drawn unless a shadow is given or the static flag is set.
		if(bBoxShadow || bDrawBorderImage)
		{
			BufferedImage[] parts;
			if(bBoxShadow)
			{
				parts = boxShadow.getBorderImage();
			}
			else
			{
				parts = res.getBorderImage();
			}
			if(parts != null)
			{
				boolean bBDOverflow = false, bBIOverflow = true;
				if(bBoxShadow)
				{
					// A box shadow is never clipped to margin or padding.
					bBIOverflow = true;
					bBDOverflow = true;
				}
				else
				{
					// Element 0 lets the outer pieces (parts 8 to 15) spill past the margin box.
					// Element 1 lets the inner pieces spill past the padding. When the array is
					// null, outer pieces are clipped to the margin and inner pieces are not
					// clipped.
					boolean[] blBDOverflow = res.blBDOverflow;
					if(blBDOverflow != null)
					{
						bBDOverflow = blBDOverflow[0];
						bBIOverflow = blBDOverflow[1];
					}
				}
				int bi1 = 0, bi2 = 0, bi3 = 0, bi4 = 0;
				// bi1..bi4 bound the margin box. They are only read when outer pieces may not
				// overflow.
				if(bBDOverflow == false)
				{
					bi1 = x1 - res.nMarginLeft;
					bi2 = x4 + res.nMarginRight;
					bi3 = y1 - res.nMarginTop;
					bi4 = y4 + res.nMarginBottom;
				}
				int p1 = 0, p2 = 0, p3 = 0, p4 = 0;
				if(bBIOverflow == false)
				{
					p1 = res.nPadLeft;
					p2 = res.nPadRight;
					p3 = res.nPadTop;
					p4 = res.nPadBottom;
				}
				// edge ranges between the corners: top (x2..x3), bottom (xb2..xb3), left (y2..y3), right (yr2..yr3)
				int x2 = x1, x3 = x4, y2 = y1, y3 = y4;
				int xb2 = x1, xb3 = x4, yr2 = y1, yr3 = y4;
				BufferedImage part;
				if((part = parts[1]) != null)
				{
					x2 += part.getWidth();
					y2 += part.getHeight();
				}
				if((part = parts[3]) != null)
				{
					xb2 += part.getWidth();
					y3 -= part.getHeight();
				}
				if((part = parts[5]) != null)
				{
					xb3 -= part.getWidth();
					yr3 -= part.getHeight();
				}
				if((part = parts[7]) != null)
				{
					x3 -= part.getWidth();
					yr2 += part.getHeight();
				}
				// If two corners together are wider or taller than the box, they meet at the
				// midpoint. With x1=0, x4=10 and corners 8 and 6 wide, x2=8 and x3=4 both become
				// 6.
				if(x2 > x3)
				{
					x2 = x3 = (x2 + x3) / 2;
				}
				if(xb2 > xb3)
				{
					xb2 = xb3 = (xb2 + xb3) / 2;
				}
				if(y2 > y3)
				{
					y2 = y3 = (y2 + y3) / 2;
				}
				if(yr2 > yr3)
				{
					yr2 = yr3 = (yr2 + yr3) / 2;
				}
				int h, v, w;
				if((part = parts[1]) != null && (h = x2 - x1) > 0 && (v = y2 - y1) > 0)
				{
					int dx2 = x2;
					int sw = h;
					// Without overflow, the corner is drawn as an L shape: the top p3 rows to the
					// right of the left padding, then the left p1 columns at full height. The
					// content area inside the padding stays unpainted. Source and destination
					// sizes always match, so nothing is scaled.
					if(bBIOverflow == false && p1 < h && p3 < v)
					{
						g.drawImage(part, x1 + p1, y1, x2, y1 + p3, p1, 0, h, p3, null);
						dx2 = x1 + p1;
						sw = p1;
					}
					g.drawImage(part, x1, y1, dx2, y2, 0, 0, sw, v, null);
				}
				if((part = parts[3]) != null && (h = xb2 - x1) > 0 && (v = y4 - y3) > 0)
				{
					// Bottom corners read from the bottom of the source (sh - v), so a corner
					// shrunk by the midpoint clamp keeps its lower rows against y4.
					int sh = part.getHeight();
					int dx2 = xb2;
					if(bBIOverflow == false && p1 < h && p4 < v)
					{
						g.drawImage(part, x1 + p1, y4 - p4, dx2, y4, p1, sh - p4, h, sh, null);
						dx2 = x1 + p1;
						h = p1;
					}
					g.drawImage(part, x1, y3, dx2, y4, 0, sh - v, h, sh, null);
				}
				if((part = parts[5]) != null && (h = x4 - xb3) > 0 && (v = y4 - yr3) > 0)
				{
					// Right corners read from the right of the source (w - h), so a shrunk corner
					// keeps its outer columns against x4.
					w = part.getWidth();
					int sh = part.getHeight();
					int dx1 = xb3;
					if(bBIOverflow == false && p2 < h && p4 < v)
					{
						g.drawImage(part, xb3, y4 - p4, x4 - p2, y4, w - h, sh - p4, w - p2, sh, null);
						dx1 = x4 - p2;
						h = p2;
					}
					g.drawImage(part, dx1, yr3, x4, y4, w - h, sh - v, w, sh, null);
				}
				if((part = parts[7]) != null && (h = x4 - x3) > 0 && (v = yr2 - y1) > 0)
				{
					w = part.getWidth();
					int dx1 = x3;
					if(bBIOverflow == false && p2 < h && p3 < v)
					{
						g.drawImage(part, x3, y1, x4 - p2, y1 + p3, w - h, 0, w - p2, p3, null);
						dx1 = x4 - p2;
						h = p2;
					}
					g.drawImage(part, dx1, y1, x4, yr2, w - h, 0, w, v, null);
				}
				if((part = parts[9]) != null)
				{
					w = part.getWidth();
					h = part.getHeight();
					// Outer corners are drawn whole when allowed to overflow. Otherwise they are
					// clipped to the margin box, and only when the margin extends past that side.
					if(bBDOverflow)
					{
						g.drawImage(part, x1 - w, y1 - h, null);
					}
					else if(bi1 < x1 && bi3 < y1)
					{
						drawImageInRectangle(g, part, x1 - w, x1, y1 - h, y1, bi1, bi2, bi3, bi4);
					}
				}
				if((part = parts[11]) != null)
				{
					w = part.getWidth();
					if(bBDOverflow)
					{
						g.drawImage(part, x1 - w, y4, null);
					}
					else if(bi1 < x1 && bi4 > y4)
					{
						drawImageInRectangle(g, part, x1 - w, x1, y4, y4 + part.getHeight(), bi1, bi2, bi3, bi4);
					}
				}
				if((part = parts[13]) != null)
				{
					if(bBDOverflow)
					{
						g.drawImage(part, x4, y4, null);
					}
					else if(bi2 > x4 && bi4 > y4)
					{
						drawImageInRectangle(g, part, x4, x4 + part.getWidth(), y4, y4 + part.getHeight(), bi1, bi2, bi3, bi4);
					}
				}
				if((part = parts[15]) != null)
				{
					h = part.getHeight();
					if(bBDOverflow)
					{
						g.drawImage(part, x4, y1 - h, null);
					}
					else if(bi2 > x4 && bi3 < y1)
					{
						drawImageInRectangle(g, part, x4, x4 + part.getWidth(), y1 - h, y4, bi1, bi2, bi3, bi4);
					}
				}
				Rectangle rect1 = new Rectangle();
				Rectangle rect2 = new Rectangle();
				BufferedImage center;
				// The center tile is inset by the edge thicknesses, not the corners, and is only
				// drawn when inner pieces may overflow. Its texture is anchored at (x1,y1), so
				// tiling starts at the box corner.
				if(bBIOverflow && (center = parts[16]) != null)
				{
					int x5 = x1, y5 = y1, w2 = width, h2 = height;
					if((part = parts[2]) != null)
					{
						int pw = part.getWidth();
						x5 += pw;
						w2 -= pw;
					}
					if((part = parts[6]) != null)
					{
						w2 -= part.getWidth();
					}
					if((part = parts[0]) != null)
					{
						int ph = part.getHeight();
						y5 += ph;
						h2 -= ph;
					}
					if((part = parts[4]) != null)
					{
						h2 -= part.getHeight();
					}
					w = center.getWidth();
					h = center.getHeight();
					if(w2 > 0 && h2 > 0 && w > 0 && h > 0)
					{
						rect1.setBounds(x1, y1, w, h);
						g.setPaint(new TexturePaint(center, rect1));
						rect2.setBounds(x5, y5, w2, h2);
						g.fill(rect2);
					}
				}
				int y6 = y1;
				int x5 = x1;
				int w2 = x3 - x2;
				if(w2 > 0 && (part = parts[0]) != null)
				{
					w = part.getWidth();
					h = part.getHeight();
					if(w > 0 && (bBIOverflow || p3 > 0))
					{
						// Anchoring the texture at the edge start keeps the first tile whole at
						// x2.
						rect1.setBounds(x2, y1, w, h);
						g.setPaint(new TexturePaint(part, rect1));
						if(bBIOverflow == false && h > p3)
						{
							h = p3;
						}
						rect2.setBounds(x2, y1, w2, h);
						g.fill(rect2);
						// y6 records how far the top edge reached, for trimming the bottom edge.
						y6 += h;
					}
				}
				int h2 = y3 - y2;
				if(h2 > 0 && (part = parts[2]) != null)
				{
					w = part.getWidth();
					h = part.getHeight();
					if(h > 0 && (bBIOverflow || p1 > 0))
					{
						rect1.setBounds(x1, y2, w, h);
						g.setPaint(new TexturePaint(part, rect1));
						if(bBIOverflow == false && w > p1)
						{
							w = p1;
						}
						rect2.setBounds(x1, y2, w, h2);
						g.fill(rect2);
						// x5 records how far the left edge reached, for trimming the right edge.
						x5 += w;
					}
				}
				if((w2 = xb3 - xb2) > 0 && (part = parts[4]) != null)
				{
					w = part.getWidth();
					h = part.getHeight();
					int dy1 = y4 - h;
					if(w > 0 && (bBIOverflow || p4 > 0))
					{
						rect1.setBounds(xb2, dy1, w, h);
						g.setPaint(new TexturePaint(part, rect1));
						// The bottom edge starts no higher than where the top edge stopped (y6),
						// so the two never overlap. With y1=0, y4=10, a top height of 6 and a
						// bottom height of 6, dy1 goes from 4 to 6 and h from 6 to 4.
						if(dy1 < y6)
						{
							int off = y6 - dy1;
							dy1 += off;
							h -= off;
						}
						if(bBIOverflow == false && h > p4)
						{
							dy1 = y4 - p4;
							h = p4;
						}
						if(h > 0)
						{
							rect2.setBounds(xb2, dy1, w2, h);
							g.fill(rect2);
						}
					}
				}
				if((h2 = yr3 - yr2) > 0 && (part = parts[6]) != null)
				{
					w = part.getWidth();
					h = part.getHeight();
					int dx1 = x4 - w;
					if(h > 0 && (bBIOverflow || p2 > 0))
					{
						rect1.setBounds(dx1, yr2, w, h);
						g.setPaint(new TexturePaint(part, rect1));
						// The right edge starts no further left than where the left edge stopped
						// (x5), so the two never overlap.
						if(dx1 < x5)
						{
							int off = x5 - dx1;
							dx1 += off;
							w -= off;
						}
						if(bBIOverflow == false && w > p2)
						{
							dx1 = x4 - p2;
							w = p2;
						}
						if(w > 0)
						{
							rect2.setBounds(dx1, yr2, w, h2);
							g.fill(rect2);
						}
					}
				}
				if((part = parts[8]) != null)
				{
					w = part.getWidth();
					h = part.getHeight();
					int dx1 = y1 - h;
					if(w > 0 && (bBDOverflow || bi3 < y1))
					{
						rect1.setBounds(x1, dx1, w , h);
						g.setPaint(new TexturePaint(part, rect1));
						// The outer top strip spans the full width and is cut off at the margin
						// box's top.
						if(bBDOverflow == false && dx1 < bi3)
						{
							int off = bi3 - dx1;
							dx1 += off;
							h -= off;
						}
						rect2.setBounds(x1, dx1, width, h);
						g.fill(rect2);
					}
				}
				if((part = parts[10]) != null)
				{
					w = part.getWidth();
					h = part.getHeight();
					int dx1 = x1 - w;
					if(h > 0 && (bBDOverflow || bi1 < x1))
					{
						rect1.setBounds(dx1, y1, w , h);
						g.setPaint(new TexturePaint(part, rect1));
						if(bBDOverflow == false && dx1 < bi1)
						{
							int off = bi1 - dx1;
							dx1 += off;
							w -= off;
						}
						rect2.setBounds(dx1, y1, w, height);
						g.fill(rect2);
					}
				}
				if((part = parts[12]) != null)
				{
					w = part.getWidth();
					h = part.getHeight();
					if(w > 0 && (bBDOverflow || bi4 > y4))
					{
						rect1.setBounds(x1, y4, w , h);
						g.setPaint(new TexturePaint(part, rect1));
						if(bBDOverflow == false && y4 + h > bi4)
						{
							h = bi4 - y4;
						}
						rect2.setBounds(x1, y4, width, h);
						g.fill(rect2);
					}
				}
				if((part = parts[14]) != null)
				{
					w = part.getWidth();
					h = part.getHeight();
					if(h > 0 && (bBDOverflow || bi2 > x4))
					{
						rect1.setBounds(x4, y1, w , h);
						g.setPaint(new TexturePaint(part, rect1));
						if(bBDOverflow == false && x4 + w > bi2)
						{
							w = bi2 - x4;
						}
						rect2.setBounds(x4, y1, w, height);
						g.fill(rect2);
					}
				}
				g.setPaint(null);
			}
		}
	}
}
