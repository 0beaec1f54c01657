/*
 * Static Swing and AWT helpers shared across the application: tree-state persistence, color
 * parsing and formatting, icon and image caching and compositing, screen and window placement,
 * mouse-event tests, table sizing, component factories and dialogs. Several helpers keep static
 * state: an icon cache locked on itself, a color-name map filled on first use, one drag
 * auto-scroll timer with a single owning listener, cached screen configurations and their union
 * bounds, and look-and-feel flags. Icon compositing and image conversion run on the event dispatch
 * thread, waiting through invokeAndWait when called from another thread. Tree state is written by
 * saveTreeStates as a comma-separated string of child-index paths and "x+y" positions, and
 * restoreTreeStates reads it back. Dialog helpers build on FocusOptionPane and CloseButton and
 * identify the pressed button by object identity.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.LookAndFeel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.welrazo.v2c.mac.V2CMacApplicationHandler;

public class V2CSwingUtil
{
	/**
	 * Set once in the static block: true only on Java 1.5 when the swing.aatext system property
	 * equals "true". setRenderingHint reads it to choose between forcing text antialiasing and
	 * applying the desktop font hints.
	 */
	static boolean bAAText;
	/**
	 * Together with bSynth this caches isSynthLaF's answer, so the Synth check is redone only when
	 * UIManager reports a look-and-feel object other than the one seen last.
	 */
	private static LookAndFeel lafLastLaf;
	private static boolean bSynth;
	/**
	 * Written only by updateVistaTableHeaderFlag and read through needsVistaTableHeader, so it
	 * stays false until the update has run.
	 */
	static boolean bVistaTableHeader;

	static Color cTransparent = new Color(0x00, 0x00, 0x00, 0x00);
	/**
	 * ARGB 0x5FFFFFFF is white with alpha 0x5F, a partly transparent white.
	 */
	static Color cMacTextShadow = new Color(0x5FFFFFFF, true);

	/**
	 * Icon cache keyed by icon name, or by "name_c" for an item icon with overlay c; each access
	 * synchronizes on the map itself.
	 */
	private static final HashMap hmIcons = new HashMap();

	/**
	 * True only when the running Java is older than 1.5.
	 */
	static final boolean bListenToComboBoxButton = !V2CApp.javaVersionEqualOrGreaterThan(1, 5);

	/**
	 * One Timer shared by every drag auto-scroll; vDragScrollTimerOwner is the single listener
	 * currently attached to it, so starting a new scroll detaches the previous owner.
	 */
	static Timer tDragScrollTimer;
	static ActionListener vDragScrollTimerOwner;

	/**
	 * Color-name lookup table, created empty and filled on the first parseColorName call.
	 */
	static final HashMap hmColorNames;



	/**
	 * On Java 1.5 only, text antialiasing follows the swing.aatext property; the color-name map
	 * starts empty with room for 200 names.
	 */
	static
	{
		if (V2CApp.javaVersionEqualTo(1, 5))
		{
			String sText = System.getProperty("swing.aatext");
			bAAText = sText != null && sText.equals("true");
		}
		else
			bAAText = false;
		hmColorNames = new HashMap(200);
	}


	/**
	 * Returns the system clipboard's contents as a String, or null when there is no clipboard, no
	 * contents, no string flavor, or any exception while fetching the data; errors are swallowed,
	 * so callers only need a null check.
	 */
	static String getClipboardText()
	{
		String sReturn = null;

		Toolkit tk = Toolkit.getDefaultToolkit();
		Clipboard cbClipboard = tk.getSystemClipboard();
		if (cbClipboard != null)
		{
			Transferable tTransferable = cbClipboard.getContents(null);
			if (tTransferable != null)
			{
				try
				{
					Object obj = tTransferable.getTransferData(DataFlavor.stringFlavor);
					if (obj instanceof String)
						sReturn = (String)obj;
				}
				catch (Exception ex)
				{
				}
			}
		}

		return sReturn;
	}

	/**
	 * Forces text antialiasing when bAAText is set; otherwise applies the desktop font hints
	 * supplied by V2CMain.
	 */
	static void setRenderingHint(Graphics2D g2d)
	{
		if (bAAText)
			g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		else
			V2CMain.addFontDesktopHints(g2d);
	}


	/**
	 * Reads the comma-separated state saved under sKey in the user properties and replays it:
	 * entries containing '+' are "x+y" view positions, all others are colon-separated child-index
	 * paths to expand. Empty entries are skipped, so a state like "0:2,,0+120" is tolerated. The
	 * cast in the '+' branch requires treeTarget to be a V2CPanel.
	 */
	static void restoreTreeStates(JTree treeTarget, String sKey)
	{
		String sTreeState = (String)V2CMain.getUserProperty().get(sKey);
		if (sTreeState == null || sTreeState.length() == 0)
			return;

		String[] values = sTreeState.split(",");
		for (int i = 0; i < values.length; ++i)
		{
			String sNodeInfo = values[i];
			if (sNodeInfo == null || sNodeInfo.length() == 0)
				continue;

			if (sNodeInfo.indexOf('+') >= 0)
				restoreViewPosition((V2CPanel)treeTarget, sNodeInfo);
			else
				restoreExpandedFolder(treeTarget, sNodeInfo);
		}
	}

	/**
	 * Parses an "x+y" entry as written by getTreeStateString.
	 */
	static void restoreViewPosition(V2CPanel jscParent, String sValue)
	{
		// A '+' at index 0, or no '+' at all, leaves no x part, so the entry is ignored.
		int nIndex = sValue.indexOf('+');
		if (nIndex <= 0)
			return;

		int x = -1;
		int y = -1;

		try
		{
			x = Integer.parseInt(sValue.substring(0, nIndex));
			y = Integer.parseInt(sValue.substring(nIndex + 1));
		}
		catch (NumberFormatException ex)
		{
		}

		// An unparsable number leaves x or y at -1, so a failed parse, like a negative value,
		// skips the block below.
		if (!(x < 0 || y < 0))
		{
			Point point = jscParent.getViewPosition();
			if (point != null)
				point.y = y;
		}
	}

	/**
	 * Walks down from the model root along the colon-separated child indexes, extending a TreePath
	 * at each step, and expands the final path. Tracing "1:3": child 1 of the root is taken, then
	 * the segment "3" runs to the end of the string, nIndex becomes 4, which exceeds the length 3,
	 * and the path is expanded. A non-numeric or out-of-range index returns without expanding
	 * anything. Nodes must be DefaultMutableTreeNode.
	 */
	static void restoreExpandedFolder(JTree treeTarget, String sPath)
	{
		if (sPath == null || sPath.length() == 0)
			return;

		DefaultMutableTreeNode node = (DefaultMutableTreeNode)treeTarget.getModel().getRoot();
		if (node == null)
			return;
		TreePath path = new TreePath(node);

		int nIndex = 0;
		while (true)
		{
			int temp = sPath.indexOf(':', nIndex);
			// No further colon, or a colon at index 0: either the whole string is consumed, or the
			// last segment runs to the end of the string.
			if (temp <= 0)
			{
				if (nIndex >= sPath.length())
				{
					// After a final segment nIndex is one past the length, which triggers the
					// expansion; a trailing colon leaves nIndex equal to the length and returns
					// without expanding.
					if (sPath.length() < nIndex)
						treeTarget.expandPath(path);
					return;
				}
				else
					temp = sPath.length();
			}

			try
			{
				node = (DefaultMutableTreeNode)
					node.getChildAt(Integer.parseInt(sPath.substring(nIndex, temp)));
			}
			catch (NumberFormatException ex)
			{
				return;
			}
			catch (ArrayIndexOutOfBoundsException ex)
			{
				return;
			}
			path = path.pathByAddingChild(node);

			nIndex = temp + 1;
		}
	}


	/**
	 * Builds the state string and stores it under sKey. Each entry ends in a comma, so the last
	 * one is trimmed, e.g. "2:0,0+120," becomes "2:0,0+120". A tree with nothing to record stores
	 * an empty string, which restoreTreeStates treats as nothing to restore.
	 */
	static void saveTreeStates(JTree treeTarget, String sKey)
	{
		StringBuffer buf = new StringBuffer();

		getTreeStateString(treeTarget, buf);

		if (buf.length() > 0)
			buf.setLength(buf.length() - 1);
		V2CMain.getUserProperty().put(sKey, buf.toString());
	}

	static void getTreeStateString(JTree treeTarget, StringBuffer stateBuf)
	{
		getTreeStateString(treeTarget, stateBuf, null);
	}
	/**
	 * Appends one entry per expanded node below the root, made of the child indexes from the root
	 * joined by ':' and followed by ',', then an "x+y," entry for the scroll position unless it is
	 * 0,0. sPrefix, when given, starts every entry. Only V2CPanel trees are encoded; anything else
	 * appends nothing. Example: an expanded node reached through root child 2 and then its child 0
	 * yields "2:0,".
	 */
	static void getTreeStateString(JTree treeTarget, StringBuffer stateBuf, String sPrefix)
	{
		if (!(treeTarget instanceof V2CPanel))
			return;

		Object oRoot = treeTarget.getModel().getRoot();
		if (oRoot == null)
			return;

		Enumeration eTreePath = treeTarget.getExpandedDescendants(new TreePath(oRoot));
		if (eTreePath != null)
		{
			while (eTreePath.hasMoreElements())
			{
				DefaultMutableTreeNode node = (DefaultMutableTreeNode)
					((TreePath)eTreePath.nextElement()).getLastPathComponent();
				TreeNode tnodes[] = node.getPath();
				// A path of length 1 is the root itself, which has no index to record.
				if (tnodes != null && tnodes.length > 1)
				{
					if (sPrefix != null)
						stateBuf.append(sPrefix);
					DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode)tnodes[0];
					DefaultMutableTreeNode childNode;
					for (int i = 1; i < tnodes.length; ++i)
					{
						childNode = (DefaultMutableTreeNode)tnodes[i];
						stateBuf.append(parentNode.getIndex(childNode));
						stateBuf.append(':');
						parentNode = childNode;
					}
					// The loop leaves a ':' after the last index; it is dropped before the entry
					// separator is added.
					if (stateBuf.charAt(stateBuf.length() - 1) == ':')
						stateBuf.setLength(stateBuf.length() - 1);
					stateBuf.append(',');
				}
			}
		}

		int x;
		int y;
		// The JScrollPane Class is loaded once and cached in classJScrollPane. The position comes
		// from an enclosing scroll pane's viewport when there is one, otherwise from the panel
		// itself.
		Container cScrollPane = SwingUtilities.getAncestorOfClass(classJScrollPane == null ?
			classJScrollPane = loadClass("javax.swing.JScrollPane") : classJScrollPane, treeTarget);
		if (cScrollPane != null)
		{
			JScrollPane jsp = (JScrollPane)cScrollPane;
			Point point = jsp.getViewport().getViewPosition();
			x = point.x;
			y = point.y;
		}
		else
		{
			Point point = ((V2CPanel)treeTarget).getViewPosition();
			x = point.x;
			y = point.y;
		}
		if (x != 0 || y != 0)
		{
			if (sPrefix != null)
				stateBuf.append(sPrefix);
			stateBuf.append(x);
			stateBuf.append('+');
			stateBuf.append(y);
			stateBuf.append(',');
		}
	}

	/**
	 * Starts the shared 10 ms timer with awTask as its listener, creating the timer on first use.
	 * A previous owner's listener is removed before awTask is added, so ticks go only to the
	 * newest owner. The returned Timer is the shared one; stop it through stopDragAutoScrollTimer
	 * so the owner bookkeeping stays right.
	 */
	static Timer startDragAutoScrollTimer(ActionListener awTask)
	{
		// Stops any running tick without detaching the current owner; the else branch below does
		// the detaching.
		stopDragAutoScrollTimer(awTask, false);

		Timer tTimer = tDragScrollTimer;
		if (tTimer == null)
		{
			tTimer = new Timer(10, awTask);
			tDragScrollTimer = tTimer;
		}
		else
		{
			if (tTimer.isRunning())
				tTimer.stop();
			if (vDragScrollTimerOwner != null)
				tTimer.removeActionListener(vDragScrollTimerOwner);
			tTimer.addActionListener(awTask);
		}
		vDragScrollTimerOwner = awTask;

		tTimer.start();

		return tTimer;
	}

	/**
	 * Stops the shared timer; with bForceStop it also detaches the current owner's listener and
	 * clears the owner, so a later start begins with no stale listener. Does nothing if no timer
	 * has been created yet.
	 */
	static void stopDragAutoScrollTimer(ActionListener awOwner, boolean bForceStop)
	{
		Timer tTimer = tDragScrollTimer;
		if (tTimer == null)
			return;

		if (tTimer.isRunning())
			tTimer.stop();

		if (bForceStop && vDragScrollTimerOwner != null)
		{
			tTimer.removeActionListener(vDragScrollTimerOwner);
			vDragScrollTimerOwner = null;
		}
	}

	/**
	 * Debug helper that prints the component's class and then each ancestor's class to standard
	 * output, numbered from 0 upward.
	 */
	static void printParentClasses(Component compTarget)
	{
		if (compTarget == null)
			return;

		int nIndex = 0;

		System.out.println(new StringBuffer()
			.append(nIndex++).append(": ")
			.append(compTarget.getClass()).toString());

		Container compParent = compTarget.getParent();

		while (compParent != null)
		{
			System.out.println(new StringBuffer()
				.append(" ").append(nIndex++).append(": ")
				.append(compParent.getClass()).toString());
			compParent = compParent.getParent();
		}
	}



	/**
	 * Returns the scroll pane only when the component is the direct view of a JViewport whose
	 * parent is a JScrollPane; any other nesting yields null. compTarget must not be null.
	 */
	static JScrollPane getParentScrollPane(Component compTarget)
	{
		Container cViewPort = compTarget.getParent();
		if (!(cViewPort instanceof JViewport))
			return null;

		Container cScrollPane = cViewPort.getParent();
		if (!(cScrollPane instanceof JScrollPane))
			return null;

		return (JScrollPane)cScrollPane;
	}



	/**
	 * Null-aware equality: two nulls are equal, a single null is not, otherwise Color.equals
	 * compares the ARGB values.
	 */
	static boolean isEqual(Color cActual, Color cExpected)
	{
		if (cActual != null)
		{
			if (cActual.equals(cExpected))
				return true;
		}
		else
		{
			if (cExpected == null)
				return true;
		}
		return false;
	}


	/**
	 * Values starting with '#' are parsed as hex after the '#', everything else as a color name,
	 * which itself falls back to hex. The length check needs at least six characters after '#', so
	 * "#RRGGBB" and "#AARRGGBB" pass while the short "#RGB" forms return null. With alpha-first
	 * false, "#80FF0000" gives red with alpha 0x80, matching what colorToString writes.
	 */
	static Color parseColorString(String sColor)
	{
		if (sColor == null || sColor.length() == 0)
			return null;

		if (sColor.charAt(0) != '#')
			return parseColorName(sColor);

		int nLength = sColor.length();
		if (nLength < 7)
			return null;

		if (sColor.charAt(1) == '#')
			sColor = new StringBuffer().append("#0").append(sColor.substring(2, nLength - 1)).toString();

		return parseHexColorString(sColor, 1, false);
	}

	static Color parseHexColorString(String sColor)
	{
		return parseHexColorString(sColor, 0, sColor.length(), false);
	}

	static Color parseHexColorString(String sColor, int nOffset, boolean bAlphaFirst)
	{
		return parseHexColorString(sColor, nOffset, sColor.length(), bAlphaFirst);
	}

	/**
	 * Reads nTo - nOffset hex digits: lengths 6 and 8 hold full bytes, 3 and 4 one digit per
	 * channel, and any other length returns null. With alpha the value goes to Color(int, true),
	 * which takes the top byte as alpha. When bAlphaFirst is true the last byte is rotated to the
	 * top instead, so "11223344" becomes 0x44112233: alpha 0x44, red 0x11, green 0x22, blue 0x33.
	 */
	static Color parseHexColorString(String sColor, int nOffset, int nTo, boolean bAlphaFirst)
	{
		int nLength = nTo - nOffset;

		boolean bLong;
		boolean bAlpha;
		if (nLength == 3)
		{
			bLong = false;
			bAlpha = false;
		}
		else if (nLength == 6)
		{
			bLong = true;
			bAlpha = false;
		}
		else if (nLength == 4)
		{
			bLong = false;
			bAlpha = true;
		}
		else if (nLength == 8)
		{
			bLong = true;
			bAlpha = true;
		}
		else
			return null;

		int nRRGGBB = V2CMiscUtil.parseHexInt(sColor, nOffset, nTo, 0);
		// Short form: each nibble is doubled into a full byte. For the four digits F80C the value
		// 0xF80C becomes 0xFF8800CC, and with bAlphaFirst false Color then reads alpha 0xFF, red
		// 0x88, green 0x00, blue 0xCC.
		if (!bLong)
		{
			int nR000 = nRRGGBB & 0x0000F000;
			int nG00 =  nRRGGBB & 0x00000F00;
			int nB0 =   nRRGGBB & 0x000000F0;
			int nA =    nRRGGBB & 0x0000000F;
			nRRGGBB = (nR000 << 16) | (nR000 << 12) | (nG00 << 12) | (nG00 << 8) | (nB0 << 8) | (nB0 << 4) | (nA << 4) | (nA);
		}

		if (bAlpha)
		{
			if (bAlphaFirst)
				nRRGGBB = (nRRGGBB << 24) | (nRRGGBB >>> 8);
		}

		return new Color(nRRGGBB, bAlpha);
	}

	static Color parseColorName(String sColor)
	{
		return parseColorName(sColor, true);
	}

	/**
	 * Looks the name up by lowercasing the query, so only lowercase keys in the table can match.
	 * When bByHex is set and no name matches, the same string is tried as bare hex digits, e.g.
	 * "ff0000". The table is filled on the first call.
	 */
	static Color parseColorName(String sColor, boolean bByHex)
	{
		synchronized (hmColorNames)
		{
			if (hmColorNames.size() == 0)
				fillColorNameHashMap();
		}
		Color col = (Color)hmColorNames.get(sColor.toLowerCase());
		if (bByHex && col == null)
			return parseHexColorString(sColor);
		else
			return col;
	}

	/**
	 * Adds "transparent" as fully transparent black, then reads records from the bundled color.dat
	 * resource: a 4-byte int color followed by a modified-UTF-8 name, until a negative int ends
	 * the list. Colors are built without the alpha flag, so they are opaque. End of stream before
	 * the terminator throws EOFException, which is printed, leaving the names read so far. With
	 * the resource absent only "transparent" is present.
	 */
	static void fillColorNameHashMap()
	{
		HashMap hmNames = hmColorNames;
		hmNames.put("transparent", new Color(0x00000000, true));

		InputStream isColorFile = V2CLocalFileHandler.getJarFileInputStream("org/welrazo/v2c/conf/color.dat");
		if (isColorFile == null)
			return;

		DataInputStream disColorFile = null;
		try
		{
			disColorFile = new DataInputStream(isColorFile);

			int nARGB;
			while ((nARGB = disColorFile.readInt()) >= 0)
				hmNames.put(disColorFile.readUTF(), new Color(nARGB));
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			// Closing the DataInputStream also closes the stream it wraps; the raw stream is
			// closed directly only when the wrapper was never created.
			if (disColorFile != null)
			{
				try
				{
					disColorFile.close();
				}
				catch (IOException ex)
				{
				}
			}
			else
			{
				try
				{
					isColorFile.close();
				}
				catch (IOException ex)
				{
				}
			}
		}
	}

	/**
	 * Writes "#RRGGBB" in lowercase hex for opaque colors and "#AARRGGBB" otherwise, padding the
	 * front with zeros taken from the "#00000000" template. Examples: (0,0,255) gives "ff", padded
	 * to "#0000ff"; alpha 0x05 with 0x123456 gives "5123456", padded to "#05123456".
	 * Integer.toHexString treats the value as unsigned, so alpha 0x80 and above still prints eight
	 * digits.
	 */
	static String colorToString(Color col)
	{
		int nRGB = (((col.getRed() << 8) + col.getGreen()) << 8) + col.getBlue();
		int nAlpha = col.getAlpha();

		int nLength = 7;

		if (nAlpha != 0xFF)
		{
			nRGB |= nAlpha << 24;
			nLength = 9;
		}

		String sColor = Integer.toHexString(nRGB);

		return new StringBuffer().append("#00000000".substring(
			0, nLength - sColor.length())).append(sColor).toString();
	}


	public static ImageIcon getSystemIcon(String iconName)
	{
		return getSystemIcon(iconName, false);
	}

	public static ImageIcon getItemIcon(String iconName)
	{
		return getSystemIcon(iconName, true);
	}

	/**
	 * Returns the cached icon for the name, or loads it through V2CLocalFileHandler and caches it.
	 * A failed load returns null and is not cached, so it is retried on the next call. Loading
	 * happens while the cache lock is held.
	 */
	private static ImageIcon getSystemIcon(String iconName, boolean bItem)
	{
		if (iconName == null || iconName.length() == 0)
			return null;

		synchronized (hmIcons)
		{
			ImageIcon icon = (ImageIcon)hmIcons.get(iconName);
			if (icon != null)
				return icon;

			if ((icon = V2CLocalFileHandler.getSystemIcon(iconName, bItem)) == null)
				return null;
			hmIcons.put(iconName, icon);
			return icon;
		}
	}


	/**
	 * Returns iconName with the image "Overlay_c" drawn over it, cached under "iconName_c". The
	 * composite is drawn on the event dispatch thread, waiting for it when called from elsewhere.
	 * The cache is checked again after drawing, so if another thread stored a composite meanwhile,
	 * that one is returned and this one dropped. Java monitors are reentrant, so the getItemIcon
	 * calls inside the synchronized blocks do not deadlock.
	 */
	static ImageIcon getItemIcon(String iconName, char cOverlay)
	{
		String sCacheName = new StringBuffer().append(iconName).append('_').append(cOverlay).toString();

		synchronized (hmIcons)
		{
			ImageIcon ii = getItemIcon(sCacheName);
			if (ii != null)
				return ii;
		}

		final ImageIcon iiIcon = getItemIcon(iconName);
		final ImageIcon iiOverlay = getItemIcon(new StringBuffer().append("Overlay_").append(cOverlay).toString());
		final ImageIcon iiResult = new ImageIcon();

		if (SwingUtilities.isEventDispatchThread())
			overlayIcon(iiResult, iiIcon, iiOverlay);
		else
			try
			{
				EventQueue.invokeAndWait(new Runnable(){public void run(){
					overlayIcon(iiResult, iiIcon, iiOverlay);}});
			}
			catch (InvocationTargetException iEx)
			{
			}
			catch (InterruptedException iEx)
			{
			}

		synchronized (hmIcons)
		{
			ImageIcon ii = getItemIcon(sCacheName);
			if (ii != null)
				return ii;

			hmIcons.put(sCacheName, iiResult);
			return iiResult;
		}
	}

	/**
	 * Marks the icon with the Overlay_F image through createOverlayIcon.
	 */
	static ImageIcon createFavoriteIcon(ImageIcon iiIcon)
	{
		return createOverlayIcon(iiIcon, "Overlay_F");
	}

	static ImageIcon createUpdatingIcon(ImageIcon iiIcon)
	{
		return createOverlayIcon(iiIcon, "Overlay_U");
	}

	/**
	 * Returns a new icon with the named overlay drawn over iiIcon, or iiIcon itself when the
	 * overlay cannot be loaded. Results are not cached, so each call paints a fresh image;
	 * painting runs on the event dispatch thread.
	 */
	private static ImageIcon createOverlayIcon(final ImageIcon iiIcon, String sOverlayName)
	{
		final ImageIcon iiOverlay = getItemIcon(sOverlayName);
		if (iiOverlay == null)
			return iiIcon;

		final ImageIcon iiResult = new ImageIcon();

		if (SwingUtilities.isEventDispatchThread())
			overlayIcon(iiResult, iiIcon, iiOverlay);
		else
			try
			{
				EventQueue.invokeAndWait(new Runnable(){public void run(){
					overlayIcon(iiResult, iiIcon, iiOverlay);}});
			}
			catch (InvocationTargetException iEx)
			{
			}
			catch (InterruptedException iEx)
			{
			}

		return iiResult;
	}

	/**
	 * Copies the base image and paints the overlay onto its top-left corner, clipped to the
	 * smaller of the two sizes: a 16x16 icon with an 8x8 overlay gets the overlay in its top-left
	 * 8x8, while a 20x20 overlay is cut to 16x16. A BufferedImage base is copied with its own
	 * color model; other images get a fresh image from the main frame. iiResult receives an image
	 * only when a Graphics could be obtained.
	 */
	private static void overlayIcon(ImageIcon iiResult, ImageIcon iiIcon, ImageIcon iiOverlay)
	{
		boolean bOK = false;
		Image image = iiIcon.getImage();
		Image imageResult = null;
		if (image instanceof BufferedImage)
		{
			BufferedImage bi = (BufferedImage)image;
			bi.copyData(null);
			imageResult = new BufferedImage(bi.getColorModel(),
				bi.copyData(null), true, null);
		}
		else
			imageResult = V2CMain.v2cMain.createImage(iiIcon.getIconWidth(), iiIcon.getIconHeight());
		if (imageResult != null)
		{
			Graphics g2d = imageResult.getGraphics();
			if (g2d != null)
			{
				bOK = true;
				g2d.drawImage(iiIcon.getImage(), 0, 0, null);
				int nWidth = 0;
				int nHeight = 0;
				try
				{
					nWidth = Math.min(iiIcon.getIconWidth(), iiOverlay.getIconWidth());
					nHeight = Math.min(iiIcon.getIconHeight(), iiOverlay.getIconHeight());
					if (nWidth > 0 && nHeight > 0)
						g2d.drawImage(iiOverlay.getImage(), 0, 0, nWidth, nHeight, 0, 0, nWidth, nHeight, null);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
				g2d.dispose();
			}
		}
		if (bOK)
			iiResult.setImage(imageResult);
	}


	/**
	 * Null or empty names return null without touching the file handler.
	 */
	static ImageIcon getSystemImage(String imageName)
	{
		if (imageName == null || imageName.length() == 0)
			return null;
		return V2CLocalFileHandler.getSystemImage(imageName);
	}


	/**
	 * True for any non-null image on Java 1.5 or later; null images and older runtimes skip
	 * conversion.
	 */
	static boolean needsConversion(BufferedImage image)
	{
		return image == null ? false :
			V2CApp.javaVersionEqualOrGreaterThan(1, 5);
	}

	static BufferedImage convertToCompatibeImage(BufferedImage image)
	{
		return convertToCompatibeImage(image, null);
	}
	/**
	 * Redraws the image into one compatible with the main frame's graphics configuration,
	 * optionally over a solid background. The drawing happens on the event dispatch thread, and
	 * the one-element array carries the result back out of the Runnable.
	 */
	static BufferedImage convertToCompatibeImage(final BufferedImage image, final Color colorBackground)
	{
		if (!needsConversion(image))
			return image;

		if (EventQueue.isDispatchThread())
			return doConvertToCompatibeImage(image, colorBackground);

		// other thread
		final BufferedImage[] bis = new BufferedImage[1];
		// Seeded with the input, so if invokeAndWait fails the original image is returned
		// unchanged.
		bis[0] = image;
		try
		{
			EventQueue.invokeAndWait(new Runnable()
			{
				public void run()
				{
					bis[0] = doConvertToCompatibeImage(bis[0], colorBackground);
				}
			});
		}
		catch (Exception ex)
		{
		}
		return bis[0];
	}

	/**
	 * Creates a translucent compatible image of the same size; when colorBackground is given it is
	 * filled first, so transparent source pixels end up showing that color. Requires
	 * V2CMain.v2cMain to exist.
	 */
	private static BufferedImage doConvertToCompatibeImage(BufferedImage image, Color colorBackground)
	{
		GraphicsConfiguration gcfg = V2CMain.v2cMain.getGraphicsConfiguration();
		BufferedImage dstImage = gcfg.createCompatibleImage(image.getWidth(), image.getHeight(), Transparency.TRANSLUCENT);

		Graphics2D g2d = dstImage.createGraphics();

		if (colorBackground != null)
		{
			g2d.setColor(colorBackground);
			g2d.fillRect(0, 0, image.getWidth(), image.getHeight());
		}
		g2d.drawImage(image, 0, 0, null);
		g2d.dispose();
		return dstImage;
	}

	/**
	 * Copies the area from (x1,y1) up to (x2,y2) into a new translucent compatible image: x1=10,
	 * y1=20, x2=50, y2=60 gives a 40x40 image. An empty or inverted area returns null.
	 */
	static BufferedImage clipImage(BufferedImage bufferedImage, int x1, int y1, int x2, int y2)
	{
		final int nWidth = x2 - x1;
		final int nHeight = y2 - y1;
		if (!(nWidth <= 0 || nHeight <= 0))
		{
			GraphicsConfiguration gcfg = V2CMain.v2cMain.getGraphicsConfiguration();
			BufferedImage dstImage = gcfg.createCompatibleImage(nWidth, nHeight, Transparency.TRANSLUCENT);

			Graphics2D g2d = dstImage.createGraphics();
			g2d.drawImage(bufferedImage, 0, 0, nWidth, nHeight, x1, y1, x2, y2, null);
			g2d.dispose();
			return dstImage;
		}
		return null;
	}






	/**
	 * Maps a mnemonic to one usable as a key: space and NUL pass through, digits and A-Z are kept,
	 * a-z become uppercase ('a' gives 'A'), and everything else, including the punctuation between
	 * '9' and 'a' such as ':' or '_', becomes NUL.
	 */
	static char restrictMnemonic(char mnemonic)
	{
		if (mnemonic == ' ')
			return mnemonic;

		switch (mnemonic)
		{
		case (char)0x00:
			return (char)0x00;
		default:
			break;
		}

		if (mnemonic < '0' || mnemonic > 'z')
			return (char)0x00;

		if ((mnemonic >= '0' && mnemonic <= '9') ||
			(mnemonic >= 'A' && mnemonic <= 'Z'))
			return mnemonic;

		if (mnemonic >= 'a' && mnemonic <= 'z')
			return (char)(mnemonic - ('a' - 'A'));

		return (char)0x00;
	}


	/**
	 * Recursively walks the container and gives each JTextField its own popup listener that also
	 * requests focus; other text components such as JTextArea get no listener.
	 */
	static void addPopupToTextFields(Container compParent)
	{
		Component comp;
		for (int i = 0, nCount = compParent.getComponentCount(); i < nCount; ++i)
		{
			comp = compParent.getComponent(i);
			if (comp instanceof JTextField)
			{
				V2CPopupListener pl = new V2CPopupListener("TextComponent");
				pl.setRequestFocus(true);
				((JTextField)comp).addMouseListener(pl);
			}
			else if (comp instanceof Container)
				addPopupToTextFields((Container)comp);
		}
	}


	/**
	 * Wraps the "delete-previous" action in a V2CNoBeepDeletePrevAction in the first map of the
	 * parent chain that defines it; keys() lists only this map's own bindings, so the search
	 * climbs getParent() until the key is found or the chain ends. An already wrapped action is
	 * left alone, so repeated calls do not stack wrappers.
	 */
	static void replaceDeletePrevAction(ActionMap am)
	{
		if (am == null)
			return;

		Object[] oKeys = am.keys();
		if (oKeys != null)
		{
			for (int i = 0; i < oKeys.length; ++i)
			{
				if ("delete-previous".equals(oKeys[i]))
				{
					Action action = am.get("delete-previous");
					if (action != null && !(action instanceof V2CNoBeepDeletePrevAction))
						am.put("delete-previous", new V2CNoBeepDeletePrevAction(action));
					return;
				}
			}
		}
		replaceDeletePrevAction(am.getParent());
	}


	/**
	 * Applies only on Macintosh with Quaqua installed; elsewhere the component is untouched.
	 */
	static void disableQuaquaTextComponentPopup(JTextComponent jtc)
	{
		if (V2CApp.isMacintosh() && V2CMacQuaquaSupport.isQuaquaInstalled())
			jtc.putClientProperty("Quaqua.TextComponent.showPopup", Boolean.FALSE);
	}




	static JFileChooser createFileChooser()
	{
		return createFileChooser(null);
	}

	/**
	 * These remember, on Windows-type systems, whether the first JFileChooser construction failed,
	 * so later calls pick a chooser without retrying.
	 */
	static boolean bCreateFileChooserTried;
	static boolean bUseWinWOFileChooser;
	/**
	 * Non-Windows systems get a plain JFileChooser. On Windows-type systems the first call tries
	 * JFileChooser and, if its constructor throws an Exception, falls back to V2CWinWOFileChooser
	 * and keeps using it; later calls follow that recorded choice. A null directory is passed on
	 * to the constructors.
	 */
	static JFileChooser createFileChooser(File curDirectory)
	{
		JFileChooser jfc;
		if (!V2CApp.isWinType())
			jfc = new JFileChooser(curDirectory);
		else if (bCreateFileChooserTried)
			jfc = bUseWinWOFileChooser ? new V2CWinWOFileChooser(curDirectory)
				: new JFileChooser(curDirectory);
		else
		{
			bCreateFileChooserTried = true;
			jfc = null;
			try
			{
				jfc = new JFileChooser(curDirectory);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			if (jfc == null)
			{
				bUseWinWOFileChooser = true;
				jfc = new V2CWinWOFileChooser(curDirectory);
			}
		}
		return jfc;
	}

	static JTextField createTextField()
	{
		return createTextField(0);
	}
	/**
	 * Returns a V2CNoBeepTextField; a column count of zero or less keeps the default width.
	 */
	static JTextField createTextField(int nColumns)
	{
		JTextField tf = new V2CNoBeepTextField();
		if (nColumns > 0)
			tf.setColumns(nColumns);
		return tf;
	}


	static float getFloat(JFormattedTextField jftf)
	{
		return getFloat(jftf, 0.0f);
	}

	/**
	 * Returns defValue only for a null field. Under Quaqua on Macintosh the pending text is
	 * committed first; elsewhere the last committed value is read. A failed commit is ignored and
	 * the previous value kept. The field's value must be a Number.
	 */
	static float getFloat(JFormattedTextField jftf, float defValue)
	{
		if (jftf == null)
			return defValue;
		if (V2CApp.isMacintosh() && V2CMacQuaquaSupport.isQuaquaInstalled())
		{
			try
			{
				jftf.commitEdit();
			}
			catch (ParseException pEx)
			{
			}
		}
		return ((Number)jftf.getValue()).floatValue();
	}

	static int getInt(JFormattedTextField jftf)
	{
		return getInt(jftf, -1);
	}
	/**
	 * Unlike getFloat, always tries to commit the edited text first; text that does not parse
	 * leaves the previous value. A null field gives defValue, -1 in the one-argument form.
	 */
	static int getInt(JFormattedTextField jftf, int defValue)
	{
		if (jftf == null)
			return defValue;
		try
		{
			jftf.commitEdit();
		}
		catch (ParseException pEx)
		{
		}
		return ((Number)jftf.getValue()).intValue();
	}

	/**
	 * Commits typed text first, so a value typed but not yet confirmed is included; a parse
	 * failure returns the spinner's current value.
	 */
	static int getInt(JSpinner js)
	{
		try
		{
			js.commitEdit();
		}
		catch (ParseException pEx)
		{
		}
		return ((Number)js.getValue()).intValue();
	}


	static void armRequestFocus(final JComponent jComp)
	{
		armRequestFocus(jComp, false);
	}
	/**
	 * Requests focus later on the event dispatch thread, and only if the component is showing at
	 * call time. With bShouldBringToFront the window is raised first on Macintosh and requestFocus
	 * is used, which may change the focused window; otherwise requestFocusInWindow keeps focus
	 * within the current window.
	 */
	static void armRequestFocus(final JComponent jComp, final boolean bShouldBringToFront)
	{
		if (jComp.isShowing())
			SwingUtilities.invokeLater(new Runnable(){public void run(){
				if (bShouldBringToFront)
				{
					if (V2CApp.isMacintosh())
					{
						Window wAncestor = SwingUtilities.getWindowAncestor(jComp);
						if (wAncestor != null)
							wAncestor.toFront();
					}
					jComp.requestFocus();
				}
				else
					jComp.requestFocusInWindow();
			}});
	}

	/**
	 * Defers opening the thread item to the event dispatch thread with the given flags and
	 * request.
	 */
	static void openThreadLater(final V2CThreadItem v2cti,
		final boolean bSilent, final boolean bShouldCreate, final V2CThreadOpenRequest request)
	{
		SwingUtilities.invokeLater(new Runnable(){public void run(){
			v2cti.open(bSilent, bShouldCreate, request);}});
	}



	/**
	 * Soft cache of the screen configuration array; the garbage collector may clear it and
	 * clearGraphicsConfiguration drops it, and in either case the array is rebuilt on next use.
	 */
	static Reference refGraphicsConfigs;

	static void clearGraphicsConfiguration()
	{
		refGraphicsConfigs = null;
	}
	/**
	 * Builds one default configuration per screen device and moves the default screen's
	 * configuration to index 0, which callers treat as the primary screen. With no devices the
	 * array holds just the default configuration, so it is never empty.
	 */
	private static GraphicsConfiguration[] createGraphicsConfigArray()
	{
		Reference rGcfgs = refGraphicsConfigs;
		GraphicsConfiguration[] gcfgs = null;
		if (rGcfgs != null)
		{
			gcfgs = (GraphicsConfiguration[])rGcfgs.get();
			if (gcfgs != null)
				return gcfgs;
		}

		ArrayList arrayList = new ArrayList();
		GraphicsEnvironment gEnv = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice[] gDevices = gEnv.getScreenDevices();
		GraphicsConfiguration gcfg;
		for (int i = 0; i < gDevices.length; ++i)
		{
			gcfg = gDevices[i].getDefaultConfiguration();
			arrayList.add(gcfg);
		}
		GraphicsConfiguration gcfgDefault = GraphicsEnvironment.getLocalGraphicsEnvironment().
			getDefaultScreenDevice().getDefaultConfiguration();
		int nSize = arrayList.size();
		if (nSize > 0)
		{
			// Moves the default screen to the front when another device was listed first.
			if (arrayList.get(0) != gcfgDefault && arrayList.contains(gcfgDefault))
			{
				arrayList.remove(gcfgDefault);
				arrayList.add(0, gcfgDefault);
			}
		}
		else
		{
			arrayList.add(gcfgDefault);
		}

		gcfgs = new GraphicsConfiguration[arrayList.size()];
		for (int i = 0; i < arrayList.size(); ++i)
			gcfgs[i] = (GraphicsConfiguration)arrayList.get(i);

		refGraphicsConfigs = new SoftReference(gcfgs);

		return gcfgs;
	}

	/**
	 * With one screen, index 0 is returned without a bounds test; with several, the first screen
	 * whose bounds contain the point wins, and a point on no screen falls back to index 0.
	 */
	static GraphicsConfiguration getGraphicsConfigurationAt(Point point)
	{
		GraphicsConfiguration[] gcfgs = createGraphicsConfigArray();

		if (gcfgs.length > 1)
		{
			GraphicsConfiguration gcfg;
			for (int i = 0; i < gcfgs.length; ++i)
			{
				gcfg = gcfgs[i];
				if (gcfg.getBounds().contains(point))
					return gcfg;
			}
		}

		// fall back to the default screen
		return gcfgs[0];
	}


	static Rectangle getScreenBoundsAt(int x, int y)
	{
		return getScreenBoundsAt(new Point(x, y));
	}
	/**
	 * Returns the bounds of the screen under the point; only for the default screen are the
	 * toolkit's screen insets subtracted, so a 1920x1080 screen with a 40-pixel bottom inset gives
	 * 1920x1040.
	 */
	static Rectangle getScreenBoundsAt(Point point)
	{
		GraphicsConfiguration[] gcfgs = createGraphicsConfigArray();

		GraphicsConfiguration gcfg = getGraphicsConfigurationAt(point);
		Rectangle bounds = gcfg.getBounds();
		if (gcfg == gcfgs[0])
		{
			Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(gcfg);
			bounds = new Rectangle(bounds.x + insets.left, bounds.y + insets.top,
				bounds.width - insets.left - insets.right, bounds.height - insets.top - insets.bottom);
		}
		return bounds;
	}

	/**
	 * Checks the point as a 1x1 rectangle and, when it had to be moved, writes the corrected
	 * position back into the caller's Point. Null or an acceptable position returns true with no
	 * change.
	 */
	static boolean checkWindowPosition(Point point)
	{
		if (point == null)
			return true;

		Rectangle bounds = new Rectangle(point.x, point.y, 1, 1);
		boolean bResult = checkWindowPosition(bounds);
		if (!bResult)
		{
			point.x = bounds.x;
			point.y = bounds.y;
		}
		return bResult;
	}
	/**
	 * Union of all screen bounds, computed on the first checkWindowPosition call and then kept;
	 * clearGraphicsConfiguration does not reset it.
	 */
	static Rectangle rTotalBounds;
	/**
	 * Pulls the rectangle's location back so part of a window stays reachable within the union of
	 * all screens, editing bounds in place and returning false if anything changed. On a desktop
	 * at 0,0 of 1920x1080: x=-150 becomes 0, x=1900 becomes 1820, y=-10 becomes 0 and y=1050
	 * becomes 980. Only x and y are adjusted; width and height are not consulted.
	 */
	static boolean checkWindowPosition(Rectangle bounds)
	{
		if (bounds == null)
			return true;

		if (rTotalBounds == null)
		{
			Rectangle rTotal = null;

			GraphicsConfiguration[] gcfgs = createGraphicsConfigArray();

			GraphicsConfiguration gcfg;
			Rectangle rScreenBound;
			for (int i = 0; i < gcfgs.length; ++i)
			{
				gcfg = gcfgs[i];
				rScreenBound = gcfg.getBounds();
				if (rTotal == null)
					rTotal = rScreenBound;
				else
					SwingUtilities.computeUnion(
						rScreenBound.x, rScreenBound.y, rScreenBound.width, rScreenBound.height, rTotal);
			}

			rTotalBounds = rTotal;
		}

		boolean bResult = true;

		int nScreenLeft = rTotalBounds.x;
		int nScreenTop = rTotalBounds.y;
		int nScreenRight = nScreenLeft + rTotalBounds.width;
		int nScreenBottom = nScreenTop + rTotalBounds.height;
		if (bounds.x + 100 < nScreenLeft)
		{
			bResult = false;
			bounds.x = nScreenLeft;
		}
		if (bounds.y + 5 < nScreenTop)
		{
			bResult = false;
			bounds.y = nScreenTop;
		}
		if (bounds.x + 100 > nScreenRight)
		{
			bResult = false;
			bounds.x = nScreenRight - 100;
		}
		if (bounds.y + 100 > nScreenBottom)
		{
			bResult = false;
			bounds.y = nScreenBottom - 100;
		}

		return bResult;
	}



	/**
	 * On Java 1.6 and later the answer comes from V2CJSE6Util; Java 1.5 reports true and older
	 * versions false.
	 */
	static boolean isAlwaysOnTopSupported()
	{
		if (V2CApp.javaVersionEqualOrGreaterThan(1, 6))
			return V2CJSE6Util.isAlwaysOnTopSupported();

		return V2CApp.javaVersionEqualOrGreaterThan(1, 5);
	}


	/**
	 * Clears the iconified bit before raising while keeping the other state bits, e.g.
	 * ICONIFIED|MAXIMIZED_BOTH becomes MAXIMIZED_BOTH, so a minimized frame is restored as well as
	 * raised.
	 */
	static void toFront(JFrame jFrame)
	{
		int nState = jFrame.getExtendedState();
		if ((nState & JFrame.ICONIFIED) != 0)
			jFrame.setExtendedState(nState & ~JFrame.ICONIFIED);
		jFrame.toFront();
	}


	/**
	 * This and the following pane accessors handle JFrame, JWindow and JDialog; for any other
	 * Window the getters return null and the setters do nothing.
	 */
	static JRootPane getRootPane(Window window)
	{
		if (window instanceof JFrame)
			return ((JFrame)window).getRootPane();
		if (window instanceof JWindow)
			return ((JWindow)window).getRootPane();
		if (window instanceof JDialog)
			return ((JDialog)window).getRootPane();
		return null;
	}

	static Container getContentPane(Window window)
	{
		if (window instanceof JFrame)
			return ((JFrame)window).getContentPane();
		if (window instanceof JWindow)
			return ((JWindow)window).getContentPane();
		if (window instanceof JDialog)
			return ((JDialog)window).getContentPane();
		return null;
	}

	static void setContentPane(Window window, Container cContent)
	{
		if (window instanceof JFrame)
			((JFrame)window).setContentPane(cContent);
		else if (window instanceof JWindow)
			((JWindow)window).setContentPane(cContent);
		else if (window instanceof JDialog)
			((JDialog)window).setContentPane(cContent);
	}

	static Component getGlassPane(Window window)
	{
		if (window instanceof JFrame)
			return ((JFrame)window).getGlassPane();
		if (window instanceof JWindow)
			return ((JWindow)window).getGlassPane();
		if (window instanceof JDialog)
			return ((JDialog)window).getGlassPane();
		return null;
	}

	static void setGlassPane(Window window, Component cGlass)
	{
		if (window instanceof JFrame)
			((JFrame)window).setGlassPane(cGlass);
		else if (window instanceof JWindow)
			((JWindow)window).setGlassPane(cGlass);
		else if (window instanceof JDialog)
			((JDialog)window).setGlassPane(cGlass);
	}


	// replaces the submenu of the given name by its items
	static void expandMenuOfName(JPopupMenu jpm, String sName)
	{
		// Scanning from the end keeps the earlier indexes valid while the submenu at i is removed
		// and its items inserted there.
		for (int i = jpm.getComponentCount() - 1; i >= 0; --i)
		{
			Component comp = jpm.getComponent(i);
			if (!(comp instanceof JMenu))
				continue;
			JMenu jm = (JMenu)comp;
			if (!jm.getText().equals(sName))
				continue;

			jpm.remove(i);
			// Items are inserted at i from last to first, so they end up in their original order;
			// a null item, which getItem returns for a component that is not a menu item such as a
			// separator, becomes a popup separator. Only the first matching submenu is expanded.
			for (int j = jm.getItemCount() - 1; j >= 0; --j)
			{
				JMenuItem jmi = jm.getItem(j);
				if (jmi != null)
				{
					jm.remove(j);
					jpm.insert(jmi, i);
				}
				else
					jpm.insert(new JPopupMenu.Separator(), i);
			}
			return;
		}
	}


	static String addMnemonic(String sText, char mnemonic)
	{
		if (sText == null)
			sText = "";
		int nLength = sText.length();
		boolean bEllipsis = nLength > 0 && sText.charAt(nLength - 1) == '\u2026';
		StringBuffer buf = new StringBuffer(nLength + 3);
		buf.append(sText);
		if (bEllipsis)
			buf.setLength(nLength - 1);
		buf.append('(');
		buf.append(mnemonic);
		buf.append(')');
		if (bEllipsis)
			buf.append('\u2026');
		return buf.toString();
	}


	/**
	 * On UNIX systems, if converting the point to screen coordinates leaves it unchanged, the
	 * window's location is added to the point instead. The Point argument is changed in place and
	 * returned; on other systems it is returned untouched.
	 */
	static Point tweakMouseLocationOnScreen(Point point, Component comp)
	{
		if (V2CApp.isUNIX() && point != null)
		{
			Point pScreen = new Point(point.x, point.y);
			SwingUtilities.convertPointToScreen(pScreen, comp);
			if (pScreen.x == point.x && pScreen.y == point.y)
			{
				Window wAncestor = SwingUtilities.getWindowAncestor(comp);
				if (wAncestor != null)
				{
					Point pWindow = wAncestor.getLocation();
					point.x += pWindow.x;
					point.y += pWindow.y;
				}
			}
		}
		return point;
	}

	/**
	 * Prefers the pointer location from V2CJ2SE5Util on Java 1.5 and later, then the Macintosh
	 * handler, then the event's point converted to screen coordinates, and finally (0,0) when
	 * there is no event.
	 */
	static Point getMouseLocationOnScreen(MouseEvent e)
	{
		if (V2CApp.javaVersionEqualOrGreaterThan(1, 5))
			return V2CJ2SE5Util.getMouseLocation();
		if (V2CApp.isMacintosh())
			return V2CMacApplicationHandler.getMouseLocationOnScreen();
		if (e != null)
		{
			Point point = e.getPoint();
			SwingUtilities.convertPointToScreen(point, e.getComponent());
			return point;
		}
		return new Point(0, 0);
	}

	/**
	 * Uses the same sources as getMouseLocationOnScreen, converted into comp's coordinates; on
	 * older non-Macintosh runtimes it returns null instead of using an event.
	 */
	static Point getMouseLocation(Component comp)
	{
		Point point;
		if (V2CApp.javaVersionEqualOrGreaterThan(1, 5))
			point = V2CJ2SE5Util.getMouseLocation();
		else if (V2CApp.isMacintosh())
			point = V2CMacApplicationHandler.getMouseLocationOnScreen();
		else
			return null;
		SwingUtilities.convertPointFromScreen(point, comp);
		return point;
	}


	/**
	 * True when no Shift, Alt, AltGraph, Control or Meta key is held.
	 */
	static boolean isSimpleMouseOver(MouseEvent e)
	{
		return !e.isShiftDown() && !e.isAltDown() && !e.isAltGraphDown() && !e.isControlDown()
			&& !e.isMetaDown();
	}

	static boolean isSimpleClick(MouseEvent e)
	{
		return isSimpleClick(e, MouseEvent.BUTTON1);
	}
	/**
	 * The event's button must be nButton and none of the masked modifiers or other buttons may be
	 * held; nOnMask is zero, so the test is just that every masked bit is clear. Alt is not masked
	 * for BUTTON2 and Meta is not masked for BUTTON3, so a right click with Meta held still
	 * counts. Other button numbers check only Shift, Control and AltGraph.
	 */
	static boolean isSimpleClick(MouseEvent e, int nButton)
	{
		if (e.getButton() != nButton)
			return false;

		// no modifier keys and no other buttons may be down
		int nOnMask = 0;
		int nOffMask = InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_GRAPH_DOWN_MASK;
		switch (nButton)
		{
		case MouseEvent.BUTTON1:
			nOffMask |= InputEvent.META_DOWN_MASK | InputEvent.ALT_DOWN_MASK
				| InputEvent.BUTTON2_DOWN_MASK | InputEvent.BUTTON3_DOWN_MASK;
			break;
		case MouseEvent.BUTTON2:
			nOffMask |= InputEvent.META_DOWN_MASK
				| InputEvent.BUTTON1_DOWN_MASK | InputEvent.BUTTON3_DOWN_MASK;
			break;
		case MouseEvent.BUTTON3:
			nOffMask |= InputEvent.ALT_DOWN_MASK
				| InputEvent.BUTTON1_DOWN_MASK | InputEvent.BUTTON2_DOWN_MASK;
			break;
		default:
			break;
		}
		return (e.getModifiersEx() & (nOnMask | nOffMask)) == nOnMask;
	}

	/**
	 * Uses Meta on Macintosh and Control elsewhere as the shortcut modifier.
	 */
	static boolean isControlMetaDown(MouseEvent e)
	{
		return V2CApp.isMacintosh() ? e.isMetaDown() : e.isControlDown();
	}



	static final String sUIManagerTableFontKey = "Table.font";
	private static final int nDefAdditionalRowHeight = 0x04;
	/**
	 * Extra row padding added on top of the fixed 4 pixels in calcTableRowHeight; starts at zero.
	 */
	static int nAdditionalRowHeight;

	static void setTableRowHeight(JTable table)
	{
		table.setRowHeight(calcTableRowHeight(table.getFont()));
	}
	/**
	 * Fonts of 12 points or more get the padding added directly; smaller fonts scale it by
	 * size/12. With no extra padding, size 12 gives 16 and size 10 gives (int)(10 * (1 + 4/12.0))
	 * = 13. A null font uses the size of the UIManager "Table.font".
	 */
	static int calcTableRowHeight(Font font)
	{
		int nFontSize = font != null ? font.getSize() :
			UIManager.getFont(V2CSwingUtil.sUIManagerTableFontKey).getSize();
		int nHeight = nAdditionalRowHeight + nDefAdditionalRowHeight;
		return nFontSize >= 12 ? nFontSize + nHeight :
			(int)(nFontSize * (1 + (((nHeight) / 12.0))));
	}


	static JScrollPane createScrollPaneForTable(JTable jt, int height)
	{
		return createScrollPaneForTable(jt, height, -1);
	}
	/**
	 * Sets the row height, then sizes the columns: a non-negative nFixedColumnWidth is the padding
	 * passed to setTableColumnWidths, while a negative one only widens columns to their headers. A
	 * total width of zero, as for a table with no rows in the first case, is replaced by 0x190
	 * (400) pixels for the viewport, which gets the given height.
	 */
	static JScrollPane createScrollPaneForTable(JTable jt, int height, int nFixedColumnWidth)
	{
		setTableRowHeight(jt);
		int nWidth = nFixedColumnWidth >= 0 ? setTableColumnWidths(jt, nFixedColumnWidth) :
			ensureTableColumnWidths(jt);
		if (nWidth <= 0)
			nWidth = 0x190;
		jt.setPreferredScrollableViewportSize(new Dimension(nWidth, height));
		return new JScrollPane(jt);
	}


	/**
	 * Sizes each column to the widest of its header and its first ten rows' rendered cells, plus
	 * nIncrement, and returns the sum. Cells at most 60 wide, a header of 80 and an increment of
	 * 10 give 90. A table with no rows returns 0 without touching any column.
	 */
	static int setTableColumnWidths(JTable jt, int nIncrement)
	{
		int nTotalWidth = 0;

		int nRows = jt.getRowCount();
		if (nRows == 0)
			return 0;

		TableColumnModel tcm = jt.getColumnModel();
		int nColumns = tcm.getColumnCount();
		int nRowCount;
		int nWidth;
		int nPreferredWidth;
		int nHeaderWidth;
		TableColumn tc;
		Component rc;
		Dimension dim;
		TableCellRenderer tcr;
		for (int i = nColumns - 1; i >= 0; --i)
		{
			nWidth = 0;
			nRowCount = Math.min(nRows, 10);
			for (int j = nRowCount - 1; j >= 0; --j)
			{
				tcr = jt.getCellRenderer(j, i);
				rc = tcr.getTableCellRendererComponent(jt, jt.getValueAt(j, i),
					false,
					false,
					j,
					i);
				dim = rc.getPreferredSize();
				if ((nPreferredWidth = dim.width) > nWidth)
					nWidth = nPreferredWidth;
			}

			tc = tcm.getColumn(i);
			tcr = tc.getHeaderRenderer();
			if (tcr == null)
				tcr = jt.getTableHeader().getDefaultRenderer();
			rc = tcr.getTableCellRendererComponent(jt, tc.getHeaderValue(),
				false,
				false,
				0,
				i);
			dim = rc.getPreferredSize();

			if ((nHeaderWidth = dim.width) > nWidth)
				nWidth = nHeaderWidth;
			nWidth += nIncrement;
			tc.setPreferredWidth(nWidth);

			nTotalWidth += nWidth;
		}

		return nTotalWidth;
	}

	/**
	 * Only widens: a column narrower than its header's preferred width plus 2 is set to that
	 * width, and the sum of the resulting preferred widths is returned.
	 */
	static int ensureTableColumnWidths(JTable jt)
	{
		int nTotalWidth = 0;

		TableColumnModel tcm = jt.getColumnModel();
		int nColumns = tcm.getColumnCount();
		int nPreferredWidth;
		int nHeaderWidth;
		TableColumn tc;
		Component rc;
		Dimension dim;
		TableCellRenderer tcr;
		for (int i = nColumns - 1; i >= 0; --i)
		{
			tc = tcm.getColumn(i);
			tcr = tc.getHeaderRenderer();
			if (tcr == null)
				tcr = jt.getTableHeader().getDefaultRenderer();
			rc = tcr.getTableCellRendererComponent(jt, tc.getHeaderValue(),
				false,
				false,
				0,
				i);

			nPreferredWidth = tc.getPreferredWidth();
			dim = rc.getPreferredSize();
			nHeaderWidth = dim.width + 2;
			if (nPreferredWidth < nHeaderWidth)
			{
				tc.setPreferredWidth(nHeaderWidth);
				nPreferredWidth = nHeaderWidth;
			}

			nTotalWidth += nPreferredWidth;
		}

		return nTotalWidth;
	}



	/**
	 * Stops an active cell edit so the edited value reaches the model before the caller reads it;
	 * the editor may still decline and keep editing.
	 */
	static void checkEditing(JTable table)
	{
		if (table.isEditing())
		{
			TableCellEditor tce = table.getCellEditor();
			if (tce != null)
				tce.stopCellEditing();
		}
	}


	/**
	 * False before Java 1.5; otherwise recomputed only when the current look-and-feel instance
	 * differs from the last one seen, and a null look-and-feel returns the previous answer.
	 */
	static boolean isSynthLaF()
	{
		if (!V2CApp.javaVersionEqualOrGreaterThan(1, 5))
			return false;

		LookAndFeel lafCurrent = UIManager.getLookAndFeel();
		if (lafCurrent != null && lafCurrent != lafLastLaf)
		{
			lafLastLaf = lafCurrent;
			bSynth = V2CJ2SE5Util.isSynthLaF(lafCurrent);
		}
		return bSynth;
	}


	private static final String sWinXPSThemeActive = "win.xpstyle.themeActive";

	/**
	 * Sets the flag only on Windows Vista with Java 1.6 or later, the look-and-feel ID "Windows",
	 * and the desktop property for an active visual style being Boolean true; every other case
	 * clears it.
	 */
	static void updateVistaTableHeaderFlag()
	{
		boolean bTableHeader = false;
		if (!(!V2CApp.isWindowsVista() || !V2CApp.javaVersionEqualOrGreaterThan(1, 6)))
		{
			LookAndFeel laf = UIManager.getLookAndFeel();
			if (laf != null)
			{
				String sID = laf.getID();
				if (sID != null && sID.equals("Windows"))
				{
					boolean bFlag = false;
					Toolkit tk = Toolkit.getDefaultToolkit();
					Object obVisualStyle = tk.getDesktopProperty(sWinXPSThemeActive);
					if (obVisualStyle instanceof Boolean)
					{
						bFlag = (Boolean)obVisualStyle;
						if (bFlag)
							bTableHeader = true;
					}
				}
			}
		}
		bVistaTableHeader = bTableHeader;
	}


	static boolean needsVistaTableHeader()
	{
		return bVistaTableHeader;
	}


	/**
	 * Fresh constraints anchored west at cell (0,0); callers advance gridx and gridy themselves or
	 * through addButton and addCheckBox.
	 */
	static GridBagConstraints createGridBagConstraints()
	{
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridx = 0;
		gbc.gridy = 0;
		return gbc;
	}


	static BufferedImage biUnselectedCheckBox;
	static BufferedImage biSelectedCheckBox;
	/**
	 * Paints an unselected and a selected check box once into compatible images and caches both;
	 * later calls return the cached images. The anonymous subclass reports itself as showing so
	 * that paintAll draws it although it is never added to a window. Requires V2CMain.v2cMain for
	 * the graphics configuration.
	 */
	static BufferedImage getCheckBoxImage(boolean bSelected)
	{
		BufferedImage bi = bSelected ? biSelectedCheckBox : biUnselectedCheckBox;
		if (bi != null)
			return bi;

		JCheckBox jcFrame = new JCheckBox()
		{
			public boolean isShowing()
			{
				return true;
			}
		};
		jcFrame.setVisible(true);
		Dimension dim = jcFrame.getPreferredSize();
		GraphicsConfiguration gcfg = V2CMain.v2cMain.getGraphicsConfiguration();
		bi = gcfg.createCompatibleImage(dim.width, dim.height, Transparency.TRANSLUCENT);
		Graphics2D g2d = bi.createGraphics();
		jcFrame.paintAll(g2d);
		g2d.dispose();

		biUnselectedCheckBox = bi;

		jcFrame.setSelected(true);
		bi = gcfg.createCompatibleImage(dim.width, dim.height, Transparency.TRANSLUCENT);
		g2d = bi.createGraphics();
		g2d.setColor(Color.RED);
		g2d.fillRect(0, 0, bi.getWidth(), bi.getHeight());
		jcFrame.paintAll(g2d);
		g2d.dispose();

		biSelectedCheckBox = bi;

		return bSelected ? biSelectedCheckBox : biUnselectedCheckBox;
	}




	/**
	 * Adds a non-focusable button at gbc's current cell and then advances gbc, down one row when
	 * bNextRow is set, otherwise right one column, so consecutive calls sharing one gbc lay out in
	 * sequence.
	 */
	static JButton addButton(String sText, ActionListener awListener,
		JPanel jpControl, GridBagConstraints gbc, boolean bNextRow)
	{
		JButton jb = new JButton(sText);
		jb.setFocusable(false);
		if (awListener != null)
			jb.addActionListener(awListener);
		jpControl.add(jb, gbc);
		if (bNextRow)
			++gbc.gridy;
		else
			++gbc.gridx;
		return jb;
	}


	/**
	 * Same cell handling as addButton; the check box gets no listener, so the caller reads its
	 * state.
	 */
	static JCheckBox addCheckBox(String sLabel, boolean bSelected,
		JPanel jpControl, GridBagConstraints gbc, boolean bNextRow)
	{
		JCheckBox jcb = new JCheckBox(sLabel, bSelected);
		jcb.setFocusable(false);
		jpControl.add(jcb, gbc);
		if (bNextRow)
			++gbc.gridy;
		else
			++gbc.gridx;
		return jcb;
	}




	/**
	 * Windows-type systems get V2CWinComboBox, others a plain JComboBox, here and in the two
	 * overloads below.
	 */
	static JComboBox createComboBox(ComboBoxModel jcbModel)
	{
		return V2CApp.isWinType() ? new V2CWinComboBox(jcbModel) : new JComboBox(jcbModel);
	}

	static JComboBox createComboBox(Object[] items)
	{
		return V2CApp.isWinType() ? new V2CWinComboBox(items) : new JComboBox(items);
	}

	static JComboBox createComboBox()
	{
		return V2CApp.isWinType() ? new V2CWinComboBox() : new JComboBox();
	}



	/**
	 * Steps by 1; the preferred width is widened by a fifth, e.g. 50 becomes 60, with the compound
	 * assignment truncating back to int.
	 */
	static JSpinner createIntSpinner(int nValue, int nMin, int nMax)
	{
		JSpinner js = new JSpinner(new SpinnerNumberModel(nValue, nMin, nMax, 1));
		Dimension dim = js.getPreferredSize();
		dim.width *= 1.2;
		js.setPreferredSize(dim);
		return js;
	}


	/**
	 * On Windows-type systems only, sets the minimum width to 70 percent of the preferred width,
	 * e.g. 100 becomes 70, keeping the preferred height.
	 */
	static void stiffen(JComponent jcComp)
	{
		if (V2CApp.isWinType())
		{
			Dimension dim = jcComp.getPreferredSize();
			dim.width *= 0.7;
			jcComp.setMinimumSize(dim);
		}
	}



	/**
	 * Cached answer of shouldUseCoveredComboBox, decided on the first call and never re-evaluated,
	 * so a later look-and-feel change does not alter it.
	 */
	private static boolean bShouldUseCoveredComboBox;
	private static boolean bShouldUseCoveredComboBoxChecked;
	/**
	 * Macintosh gives false; Windows-type systems on Java 1.6 or later give true; elsewhere the
	 * answer is whether the current look-and-feel ID is "Motif" or "SkinLF".
	 */
	static boolean shouldUseCoveredComboBox()
	{
		if (!bShouldUseCoveredComboBoxChecked)
		{
			bShouldUseCoveredComboBoxChecked = true;

			boolean b;
			if (V2CApp.isMacintosh())
				b = false;
			else if (V2CApp.javaVersionEqualOrGreaterThan(1, 6) && V2CApp.isWinType())
				b = true;
			else
			{
				LookAndFeel laf = UIManager.getLookAndFeel();
				String sID = laf.getID();
				b = sID.equals("Motif") || sID.equals("SkinLF");
			}
			bShouldUseCoveredComboBox = b;
		}
		return bShouldUseCoveredComboBox;
	}

	/**
	 * Attaches the mouse listener to each JButton child of the combo box, such as its arrow
	 * button. Nothing is attached when the covered combo box is used or ml is null.
	 */
	static void listenToComboBoxButton(JComboBox jcb, MouseListener ml)
	{
		if (shouldUseCoveredComboBox())
			return;

		int nComponentCount;
		Component comp;
		if (ml != null)
		{
			nComponentCount = jcb.getComponentCount();
			for (int i = 0; i < nComponentCount; ++i)
			{
				comp = jcb.getComponent(i);
				if (comp instanceof JButton)
					comp.addMouseListener(ml);
			}
		}
	}


	/**
	 * Wraps jc in a scroll pane whose preferred and maximum size are the content size plus the
	 * pane insets, capped at the d1 and d2 fractions of the screen under the main frame's center.
	 * On a 1920x1080 screen with 0.5, 0.5 and 2-pixel insets, content of 500x1000 needs 504x1004
	 * and becomes 504x540. Because the height was capped but not the width, the scroll bar width
	 * is added to leave room for the vertical scroll bar.
	 */
	static JScrollPane createBoundedScrollPane(JComponent jc, double d1, double d2)
	{
		final double dWidthScale = d1;
		final double dHeightScale = d2;
		Rectangle rBounds = V2CMain.v2cMain.getBounds();
		int nCenterX = rBounds.x + rBounds.width / 2;
		int nCenterY = rBounds.y + rBounds.height / 2;
		final Rectangle rScreenBounds = getScreenBoundsAt(nCenterX, nCenterY);
		final int nBorderWidth = (int)(rScreenBounds.width * dWidthScale);
		final int nBorderHeight = (int)(rScreenBounds.height * dHeightScale);
		JScrollPane jScroll = new JScrollPane(jc);
		Insets insets = jScroll.getInsets();
		jScroll.getViewport().setSize(nBorderWidth - insets.left - insets.right, nBorderHeight - insets.top - insets.bottom);
		Dimension dim = jc.getPreferredSize();
		final int nDesiredWidth = dim.width + insets.left + insets.right;
		final int nDesiredHeight = dim.height + insets.top + insets.bottom;
		int nActualWidth = Math.min(nDesiredWidth, nBorderWidth);
		int nActualHeight = Math.min(nDesiredHeight, nBorderHeight);
		if (nActualHeight < nDesiredHeight && nActualWidth == nDesiredWidth)
			nActualWidth += UIManager.getInt("ScrollBar.width");
		dim = new Dimension(nActualWidth, nActualHeight);
		jScroll.setPreferredSize(dim);
		jScroll.setMaximumSize(dim);

		return jScroll;
	}



	/**
	 * A null phrase just beeps. A newline is stripped only when its first occurrence is the last
	 * character, so "abc\n" becomes "abc" but "a\nb\n" is kept. The phrase goes to the AA list if
	 * V2CAAListMenu accepts it, otherwise to the short phrase menu.
	 */
	static void addToShortPhrase(String sPhrase)
	{
		if (sPhrase == null)
		{
			Toolkit.getDefaultToolkit().beep();
			return;
		}

		if (sPhrase.indexOf('\n') == sPhrase.length() - 1)
			sPhrase = sPhrase.substring(0, sPhrase.length() - 1);
		if (V2CAAListMenu.addAA(sPhrase))
			return;
		V2CShortPhraseMenu.addPhrase(sPhrase);
	}



	static Component getFocusOwner()
	{
		return KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
	}



	/**
	 * Binds Escape, while focus is anywhere in the dialog, to a "close" action that disposes it;
	 * an existing "close" action in the root pane's map is kept, and Escape then runs that one.
	 */
	static void registerESCToDialog(final JDialog jDialog)
	{
		JRootPane jrp = jDialog.getRootPane();

		ActionMap am = jrp.getActionMap();
		if (am.get("close") == null)
			am.put("close", new AbstractAction(){
			public void actionPerformed(ActionEvent e)
			{
				jDialog.dispose();
			}});

		InputMap im = jrp.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		im.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "close");
	}


	/**
	 * JOptionPane that, once its initial value is selected, moves focus to a chosen component such
	 * as a text field. jcFocus is cleared after the first use, so later calls of
	 * selectInitialValue leave focus where it is.
	 */
	static class FocusOptionPane extends JOptionPane
	{
		JComponent jcFocus;

		public FocusOptionPane(Object message, int messageType, int optionType, Icon icon,
			Object[] options, Object initialValue, JComponent jcInitialFocus)
		{
			super(message, messageType, optionType, icon, options, initialValue);
			jcFocus = jcInitialFocus;
		}

	    public void selectInitialValue()
		{
			super.selectInitialValue();
			if (jcFocus != null)
			{
				jcFocus.requestFocus();
				jcFocus = null;
			}
		}
	}


	static boolean showDialogWithFocusRequest(JComponent jc, String sTitle, JComponent jcInitialFocus)
	{
		// True only when OK, the button at index 0, was pressed.
		return showDialogWithFocusRequest(jc, sTitle, jcInitialFocus, new String[]{"OK", "Cancel"}, 0) == 0;
	}

	/**
	 * Shows jc modally with the given button labels and returns the index of the pressed button,
	 * or -1 when the dialog is closed without one. Buttons are matched by identity against the
	 * objects createJButtonForOptionPane returned, whether Strings or CloseButtons. nInitialValue
	 * must be a valid index.
	 */
	static int showDialogWithFocusRequest(JComponent jc, String sTitle, JComponent jcInitialFocus,
		String[] sButtons, int nInitialValue)
	{
		Object[] oaButtons = createJButtonForOptionPane(sButtons);

		Object initialValue = oaButtons[nInitialValue];
		FocusOptionPane fop = new FocusOptionPane(jc, JOptionPane.DEFAULT_OPTION,
			JOptionPane.DEFAULT_OPTION, null, oaButtons, initialValue, jcInitialFocus);
		JDialog jd = fop.createDialog(V2CMain.v2cMain, sTitle);
		jd.setVisible(true);
		jd.dispose();
		Object selectedValue = fop.getValue();
		for (int i = 0; i < oaButtons.length; ++i)
			if (selectedValue == oaButtons[i])
				return i;
		return -1;
	}


	static Object showComboBoxDialog(List l, Object defValue, String sTitle, String sDialogTitle)
	{
		if (l == null || l.size() == 0)
			return null;
		return showComboBoxDialog(l.toArray(), defValue, sTitle, sDialogTitle);
	}
	/**
	 * Shows a label and a combo box of the values and returns the chosen item, or null when there
	 * are no values or the dialog is not confirmed with OK. defValue is matched by identity, not
	 * equals, so an equal but distinct object leaves the default selection.
	 */
	static Object showComboBoxDialog(Object[] aoValues, Object defValue, String sTitle, String sDialogTitle)
	{
		if (aoValues == null || aoValues.length == 0)
			return null;

		JPanel jpTop = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = createGridBagConstraints();
		gbc.insets = new Insets(5, 5, 5, 5);
		jpTop.add(new JLabel(sTitle), gbc);
		++gbc.gridy;
		JComboBox jcb = createComboBox(aoValues);
		if (defValue != null)
			for (int i = 0; i < aoValues.length; ++i)
				if (aoValues[i] == defValue)
				{
					jcb.setSelectedIndex(i);
					break;
				}
		gbc.insets = new Insets(5, 10, 5, 10);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		jpTop.add(jcb, gbc);
		if (!showDialogWithFocusRequest(jpTop, sDialogTitle, jcb))
			return null;
		return jcb.getSelectedItem();
	}


	/**
	 * Class objects fetched through loadClass for SwingUtilities.getAncestorOfClass; each is
	 * loaded on first use and then reused.
	 */
	static Class classJScrollPane;
	static Class classJOptionPane;
	static Class classJDialog;
	/**
	 * Lets a component inside an option pane act as a button: it sets the pane's value to the
	 * option at nIndex, if there are that many options, then hides without disposing the enclosing
	 * dialog, which ends a modal show.
	 */
	static void hideDialogWithSelection(Component cTarget, int nIndex)
	{
		Container cContainer = SwingUtilities.getAncestorOfClass(classJOptionPane == null ?
			classJOptionPane = loadClass("javax.swing.JOptionPane") : classJOptionPane, cTarget);
		if (cContainer != null)
		{
			JOptionPane jo = (JOptionPane)cContainer;
			Object[] os = jo.getOptions();
			if (os != null && os.length > nIndex)
			{
				jo.setValue(os[nIndex]);
			}
		}

		cContainer = SwingUtilities.getAncestorOfClass(classJDialog == null ?
			classJDialog = loadClass("javax.swing.JDialog") : classJDialog, cTarget);
		if (cContainer != null)
		{
			JDialog jdTop = (JDialog)cContainer;
			jdTop.setVisible(false);
		}
	}


	static Point showDialogWithClose(JComponent jc, JTextComponent jtc, String sTile)
	{
		return showDialogWithClose(V2CMain.v2cMain, jc, jtc, sTile, (String)null, null);
	}

	static Point showDialogWithClose(JComponent jc, JTextComponent jtc, String sTile, Point point)
	{
		return showDialogWithClose(V2CMain.v2cMain, jc, jtc, sTile, (String)null, point);
	}

	static Point showDialogWithClose(JFrame jFrameOwner, JComponent jc, JTextComponent jtc, String sTile)
	{
		return showDialogWithClose(jFrameOwner, jc, jtc, sTile, (String)null, null);
	}

	static Point showDialogWithClose(JComponent jc, JTextComponent jtc, String sTile, String sButton)
	{
		return showDialogWithClose(V2CMain.v2cMain, jc, jtc, sTile, sButton, null);
	}

	static Point showDialogWithClose(JFrame jFrameOwner, JComponent jc, JTextComponent jtc,
		String sTile, String sButton)
	{
		return showDialogWithClose(jFrameOwner, jc, jtc, sTile, sButton, null);
	}

	static Point showDialogWithClose(JFrame jFrameOwner, JComponent jc, JTextComponent jtc,
		String sTile, String sButton, Point pLocation)
	{
		String[] saButton = null;
		if (sButton != null)
			saButton = new String[]{sButton};
		return showDialogWithClose(jFrameOwner, jc, jtc, sTile, saButton, pLocation);
	}

	/**
	 * Shows jc in a resizable option-pane dialog and returns the dialog's location so the caller
	 * can reopen it there. With zero or one label a single CloseButton is used, and the label
	 * "MODELESS" instead makes the dialog modeless with the default label. With two or more labels
	 * CloseButtons are always created and an "OK" label becomes the initial value. A given
	 * location is first pulled onto the screens by checkWindowPosition.
	 */
	static Point showDialogWithClose(JFrame jFrameOwner, JComponent jc, JTextComponent jtc,
		String sTile, String[] saButtons, Point pLocation)
	{
		boolean bModeless = false;
		JButton jbClose = null;
		Object[] oaOptions;
		if (saButtons == null || saButtons.length <= 1)
		{
			String sButton;
			if (saButtons != null)
			{
				sButton = saButtons[0];
				if (V2CMiscUtil.isEqual(sButton, "MODELESS"))
				{
					bModeless = true;
					sButton = "\u9589\u3058\u308b";
				}
			}
			else
				sButton = "\u9589\u3058\u308b";
			oaOptions = new Object[]{new CloseButton(sButton)};
		}
		else
		{
			oaOptions = createJButtonForOptionPane(saButtons, true);
			for (int i = 0; i < saButtons.length; ++i)
				if (saButtons[i].equals("OK"))
				{
					jbClose = (JButton)oaOptions[i];
					break;
				}
		}
		FocusOptionPane fop = new FocusOptionPane(jc, JOptionPane.DEFAULT_OPTION,
			JOptionPane.DEFAULT_OPTION, null, oaOptions, jbClose, jtc);
		JDialog jd = fop.createDialog(jFrameOwner, sTile);
		jd.setResizable(true);
		if (pLocation != null)
		{
			checkWindowPosition(pLocation);
			jd.setLocation(pLocation);
		}
		jd.pack();
		addWheelScroller(jc);
		if (bModeless)
			jd.setModal(false);
		jd.setVisible(true);
		// After a modal dialog closes, the chosen button is reported through saButtons: each label
		// except the pressed one is set to null, so {"OK","Cancel"} with Cancel pressed becomes
		// {null,"Cancel"}, and closing the window clears them all. A modeless dialog is neither
		// disposed nor reported on.
		if (!bModeless)
		{
			jd.dispose();
			if (saButtons != null && saButtons.length > 1)
			{
				Object oSelectedValue = fop.getValue();
				for (int i = 0; i < oaOptions.length; ++i)
					if (oSelectedValue != oaOptions[i])
						saButtons[i] = null;
			}
		}
		return jd.getLocation();
	}

	/**
	 * Button that is its own listener: clicking it stores the button itself as the enclosing
	 * option pane's value, which showDialogWithFocusRequest and showDialogWithClose compare by
	 * identity, and then disposes the enclosing dialog.
	 */
	private static class CloseButton extends JButton implements ActionListener
	{
		CloseButton(String sButton)
		{
			super(sButton);
			addActionListener(this);
		}

		public void actionPerformed(ActionEvent e)
		{
			Container cContainer = SwingUtilities.getAncestorOfClass(classJOptionPane == null ?
				classJOptionPane = loadClass("javax.swing.JOptionPane") : classJOptionPane, this);
			if (cContainer != null)
			{
				JOptionPane jo = (JOptionPane)cContainer;
				jo.setValue(this);
			}
			cContainer = SwingUtilities.getAncestorOfClass(classJDialog == null ?
				classJDialog = loadClass("javax.swing.JDialog") : classJDialog, this);
			if (cContainer != null)
			{
				JDialog jdTop = (JDialog)cContainer;
				jdTop.dispose();
			}
		}
	}


	/**
	 * Deferred to the event queue so the target is already inside its dialog. The wheel then moves
	 * the dialog 15 pixels per event, up for a downward roll and down for an upward one, or
	 * sideways with Shift held; wheel events over any component inside a JScrollPane are left
	 * alone. Nothing is added when the target's window is not a JDialog.
	 */
	private static void addWheelScroller(final Component target)
	{
		SwingUtilities.invokeLater(new Runnable(){public void run(){
		Window window = SwingUtilities.getWindowAncestor(target);
		if (window instanceof JDialog)
		{
			final JDialog dialog = (JDialog)window;
			dialog.addMouseWheelListener(new MouseWheelListener()
			{
				public void mouseWheelMoved(MouseWheelEvent e)
				{
					Point point = e.getPoint();
					Component compTarget = SwingUtilities.getDeepestComponentAt(e.getComponent(), point.x, point.y);
					while (compTarget != null)
					{
						if (compTarget instanceof JScrollPane)
							return;
						compTarget = compTarget.getParent();
					}

					Point pt = dialog.getLocation();
					if (pt == null)
						return;

					int nDistance = e.getWheelRotation() > 0 ? -15 : 15;
					if (e.isShiftDown())
						pt.x += nDistance;
					else
						pt.y += nDistance;
					dialog.setLocation(pt);
				}
			});
	}}});
	}



	static boolean showOKCancelDialog(String sMessage, String sTitle)
	{
		return showOKCancelDialog(sMessage, sTitle, JOptionPane.DEFAULT_OPTION);
	}
	static boolean showOKCancelWarningDialog(String sMessage)
	{
		return showOKCancelDialog(sMessage, "\u8b66\u544a", JOptionPane.WARNING_MESSAGE);
	}
	static boolean showOKCancelWarningDialog(String sMessage, String sTitle)
	{
		return showOKCancelDialog(sMessage, sTitle, JOptionPane.WARNING_MESSAGE);
	}
	static boolean showOKCancelQuestionDialog(String sMessage, String sTitle)
	{
		return showOKCancelDialog(sMessage, sTitle, JOptionPane.QUESTION_MESSAGE);
	}
	/**
	 * True only when OK is pressed; the message may be wrapped in a component when needsWrapString
	 * says so.
	 */
	static boolean showOKCancelDialog(String sMessage, String sTitle, int nType)
	{
		return JOptionPane.showConfirmDialog(V2CMain.v2cMain,
			wrapString(sMessage), sTitle, JOptionPane.OK_CANCEL_OPTION, nType) ==
			JOptionPane.OK_OPTION;
	}

	/**
	 * On Windows-type systems with a nonzero UI font scale, equal-sized CloseButtons replace the
	 * stock buttons. showOptionDialog returns the index of the chosen option, and OK is first, so
	 * comparing with OK_OPTION (0) still works with the custom buttons.
	 */
	static boolean showOKCancelDialog(Component component, String sTitle)
	{
		Object[] oaButtons;
		Object defaultValue;
		if (V2CApp.isWinType() && V2CBaseFont.getUIFontScale() != 0)
		{
			oaButtons = createJButtonForOptionPane(new String[]{"OK", "Cancel"}, true);
			defaultValue = oaButtons[0];
		}
		else
		{
			oaButtons = null;
			defaultValue = null;
		}
		addWheelScroller(component);
		int nResult = JOptionPane.showOptionDialog(V2CMain.v2cMain,
			component, sTitle, JOptionPane.OK_CANCEL_OPTION, JOptionPane.DEFAULT_OPTION,
			null, oaButtons, defaultValue);
		return nResult == JOptionPane.OK_OPTION;
	}


	static String showInputDialog(String sMessage)
	{
		return JOptionPane.showInputDialog(wrapString(sMessage));
	}
	static String showInputDialog(String sMessage, String sInitialValue)
	{
		return JOptionPane.showInputDialog(wrapString(sMessage), sInitialValue);
	}
	static String showInputDialog(Component parentComponent, String sMessage, String sInitialValue)
	{
		return JOptionPane.showInputDialog(parentComponent, wrapString(sMessage), sInitialValue);
	}
	static String showInputDialog(String sMessage, String sTitle, int nType)
	{
		return JOptionPane.showInputDialog(V2CMain.v2cMain, wrapString(sMessage), sTitle, nType);
	}

	/**
	 * Returns null when cancelled or when the result is not a String.
	 */
	static String showInputDialog(String sMessage, String sTitle, String sInitialValue, int nType)
	{
		Object ob = JOptionPane.showInputDialog(V2CMain.v2cMain, wrapString(sMessage),
			sTitle, nType, null, null, sInitialValue);
		return ob instanceof String ? (String)ob : null;
	}


	static void showPlainMessage(String sText, String sTitle)
	{
		showMessage(sText, sTitle, JOptionPane.PLAIN_MESSAGE);
	}
	static void showInformationMessage(String sText)
	{
		showInformationMessage(sText, "\u60c5\u5831");
	}
	static void showInformationMessage(String sText, String sTitle)
	{
		showMessage(sText, sTitle, JOptionPane.INFORMATION_MESSAGE);
	}
	static void showWarningMessage(String sText)
	{
		showWarningMessage(sText, "\u8b66\u544a");
	}
	static void showWarningMessage(String sText, String sTitle)
	{
		showMessage(sText, sTitle, JOptionPane.WARNING_MESSAGE);
	}
	static void showErrorMessage(String sText)
	{
		showErrorMessage(sText, "\u30a8\u30e9\u30fc");
	}
	static void showErrorMessage(String sText, String sTitle)
	{
		showMessage(sText, sTitle, JOptionPane.ERROR_MESSAGE);
	}
	/**
	 * Does nothing once shutdown has started; error messages are also recorded through
	 * V2CApp.setErrorMessage before the modal dialog appears.
	 */
	static void showMessage(String sText, String sTitle, int nType)
	{
		if (V2CApp.isInShutdownThread())
			return;
		if (nType == JOptionPane.ERROR_MESSAGE)
			V2CApp.setErrorMessage(sText, sTitle);
		JOptionPane.showMessageDialog(V2CMain.v2cMain, wrapString(sText), sTitle, nType);
	}

	/**
	 * Queues showMessage on the event dispatch thread; the shutdown test is made now and again
	 * when the queued call runs.
	 */
	public static void showMessageLater(final String sText, final String sTitle, final int nType)
	{
		if (V2CApp.isInShutdownThread())
			return;
		SwingUtilities.invokeLater(new Runnable(){public void run(){
			showMessage(sText, sTitle, nType);}});
	}

	/**
	 * Like showMessageLater, but the message may be any object and error messages are not
	 * recorded.
	 */
	static void showMessageDialogLater(final Object message, final String sTitle, final int nType)
	{
		if (V2CApp.isInShutdownThread())
			return;
		SwingUtilities.invokeLater(new Runnable(){public void run(){
			JOptionPane.showMessageDialog(V2CMain.v2cMain,
				wrapString(message), sTitle, nType);}});
	}

	/**
	 * Puts the text in a read-only text area inside a scroll pane capped at half the screen in
	 * each direction, so long text scrolls instead of enlarging the dialog.
	 */
	static void showScrollableMessage(String sText, String sTitle, int nType)
	{
		JTextArea jta = new JTextArea(sText);
		jta.setEditable(false);

		JScrollPane scroller = V2CSwingUtil.createBoundedScrollPane(jta, 0.5, 0.5);
		JOptionPane.showMessageDialog(V2CMain.v2cMain, scroller, sTitle, nType);
	}

	/**
	 * True only on Windows-type systems whose current look-and-feel name is "Substance".
	 */
	static boolean needsWrapString()
	{
		if (!V2CApp.isWinType())
			return false;
		LookAndFeel laf = UIManager.getLookAndFeel();
		if (laf != null)
		{
			String sName = laf.getName();
			if (sName != null && sName.equals("Substance"))
				return true;
		}
		return false;
	}

	/**
	 * Text containing a newline becomes a read-only, transparent, borderless text area that keeps
	 * the line breaks; single-line text becomes a JLabel.
	 */
	static JComponent wrapStringIntoComponent(String sText)
	{
		if (sText.indexOf('\n') >= 0)
		{
			JTextArea jta = new JTextArea(sText);
			jta.setEditable(false);
			jta.setOpaque(false);
			jta.setBorder(null);
			return jta;
		}
		else
			return new JLabel(sText);
	}

	/**
	 * Non-string messages, and any message when no wrapping is needed, pass through unchanged.
	 */
	static Object wrapString(Object message)
	{
		return needsWrapString() && message instanceof String ?
			wrapStringIntoComponent((String)message) : message;
	}

	static Object[] createJButtonForOptionPane(String[] sButtons)
	{
		return createJButtonForOptionPane(sButtons, false);
	}
	/**
	 * Returns the labels themselves unless wrapping is needed or bForceCloseButton is set; then
	 * builds CloseButtons all sized to the largest preferred width and height, so buttons of 60x25
	 * and 80x23 both become 80x25.
	 */
	static Object[] createJButtonForOptionPane(String[] sButtons, boolean bForceCloseButton)
	{
		if (!bForceCloseButton && !needsWrapString())
			return sButtons;

		CloseButton[] closeButtons = new CloseButton[sButtons.length];
		int nWidth = 0;
		int nHeight = 0;
		CloseButton button;
		Dimension dim;
		for (int i = 0; i < sButtons.length; ++i)
		{
			button = new CloseButton(sButtons[i]);
			closeButtons[i] = button;
			dim = button.getPreferredSize();
			if (dim.width > nWidth)
				nWidth = dim.width;
			if (dim.height > nHeight)
				nHeight = dim.height;
		}
		dim = new Dimension(nWidth, nHeight);
		for (int i = 0; i < closeButtons.length; ++i)
			closeButtons[i].setPreferredSize(dim);
		return closeButtons;
	}



	/**
	 * Turns a ClassNotFoundException into an unchecked NoClassDefFoundError carrying the original
	 * as its cause, so callers can load classes inline inside expressions.
	 */
	static Class loadClass(String path)
	{
		try
		{
			return Class.forName(path);
		}
		catch (ClassNotFoundException cnf)
		{
			throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(cnf);
		}
	}


	/**
	 * Accepts directories so the chooser can navigate, and files ending in .gif, .jpg or .png in
	 * all-lowercase or all-uppercase; mixed case such as "a.Png" is rejected. Names shorter than
	 * five characters are rejected, so a bare ".gif" does not match.
	 */
	static class ImageFilter extends FileFilter
	{
		public boolean accept(File file)
		{
			if (file.isDirectory())
				return true;

			String sName = file.getName();
			if (sName == null || sName.length() < 5)
				return false;
			if (!(sName.endsWith(".gif") || sName.endsWith(".GIF") ||
				sName.endsWith(".jpg") || sName.endsWith(".JPG") ||
				sName.endsWith(".png") || sName.endsWith(".PNG")))
				return false;

			return true;
		}

		public String getDescription()
		{
			return "Image Files (*.gif; *.jpg; *.png)";
		}
	}
}
