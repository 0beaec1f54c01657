package org.welrazo.v2c;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.lang.ref.Reference;
import java.text.DecimalFormat;
import java.util.TimeZone;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputAdapter;

import org.welrazo.v2c.mac.V2CMacApplicationHandler;

public class V2CMain extends JFrame implements java.awt.datatransfer.ClipboardOwner, Runnable,
		java.awt.event.ComponentListener, java.beans.PropertyChangeListener {

	static V2CMain v2cMain;
	static V2CProperty v2cUserProperty;
	static V2CCenterPanel vCenterPanel;
	static V2CBoardTreePane vtpTreePane;
	static V2CThreadListPane vtpTablePane;
	static V2CThreadViewPane vtpDisplayPane;
	static Reference refFocusedComponentBeforeTree;
	static boolean bIgnoreFCBT;
	static boolean b2PaneMode;
	static boolean bTablePaneShown;
	static boolean bShowTreePane = true;
	static boolean bAutoTablePane;

	static int nPopupTreePaneLWidth;
	static int nPopupTreePaneRWidth;

	static boolean bTablePaneHSpan;
	static boolean bTreePaneRight;
	static boolean bTablePaneBottom;
	static boolean bTreePaneInWindow;

	static boolean bUseDefaultJavaIcon;

	static JFrame jfTreePane;

	static Window wTreePane;
	static boolean bTreePopupWatched;

	static private final class MouseExitGlassPane extends V2CMouseExitGlassPane {
		MouseExitGlassPane(Window w) {
			super(w);
		}
		void doExitAction(MouseEvent me) {
			closeTreePanePopup();
		}
	}
	static private final class PopupLabelListener extends MouseInputAdapter {
		public void mouseMoved(MouseEvent e) {
			final Window w = wTreePane;
			if (w == null) {
				return;
			} else {
				final Point pt;
				// On Macintosh the pointer position is read globally; elsewhere the event point is
				// converted to screen coordinates.
				if (V2CApp.isMacintosh())
					pt = V2CMacApplicationHandler.getMouseLocationOnScreen();
				else {
					pt = e.getPoint();
					SwingUtilities.convertPointToScreen(pt, e.getComponent());
				}
				if (!w.getBounds().contains(pt))
					closeTreePanePopup();
			}
		}
		public void mouseExited(MouseEvent e) {
			mouseMoved(e);
		}
	}

	/**
	 * A no-op when unchanged. Otherwise the focus owner is captured before the panes are rebuilt
	 * and asked to take focus again afterwards, since the rebuild can move focus. The other layout
	 * setters follow the same pattern.
	 */
	static void setRightDivderOrientation(boolean vertical) {
		if (vertical == bRightVerticalSplit)
			return;
		final Component fo = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		v2cMain.restorePaneConfig(b2PaneMode, bShowTreePane,
				vertical, bTablePaneShown, bTablePaneHSpan, bTreePaneRight, bTablePaneBottom);
		if (fo != null)
			fo.requestFocusInWindow();
	}
	static void setTablePaneHSpan(boolean hspan) {
		if (hspan == bTablePaneHSpan)
			return;
		// Horizontal spanning only matters in three-pane mode with the tree shown and a vertical
		// right split. In any other layout the flag is only stored and takes effect on a later
		// rebuild.
		if (b2PaneMode || !bShowTreePane || !bRightVerticalSplit) {
			bTablePaneHSpan = hspan;
			return;
		}
		final Component fo = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		v2cMain.restorePaneConfig(b2PaneMode, bShowTreePane,
				bRightVerticalSplit, bTablePaneShown, hspan, bTreePaneRight, bTablePaneBottom);
		if (fo != null)
			fo.requestFocusInWindow();
	}
	static void setTreePaneRight(boolean right) {
		if (right == bTreePaneRight)
			return;
		// With the tree hidden, the side is only recorded; the layout is not rebuilt.
		if (bShowTreePane) {
			final Component fo = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
			v2cMain.restorePaneConfig(b2PaneMode, bShowTreePane,
					bRightVerticalSplit, bTablePaneShown, bTablePaneHSpan, right, bTablePaneBottom);
			if (fo != null)
				fo.requestFocusInWindow();
		} else
			bTreePaneRight = right;
	}
	static void setTablePaneBottom(boolean bottom) {
		if (bottom == bTablePaneBottom)
			return;
		final Component fo = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		v2cMain.restorePaneConfig(b2PaneMode, bShowTreePane,
				bRightVerticalSplit, bTablePaneShown, bTablePaneHSpan, bTreePaneRight, bottom);
		if (fo != null)
			fo.requestFocusInWindow();
	}
	static boolean getRightDivderOrientation() {
		return bRightVerticalSplit;
	}
	static boolean is2PaneMode() {
		return b2PaneMode;
	}

	/**
	 * request 'L' shows the thread list and 'D' the thread view. Any other value picks the pane
	 * from vtp, or else from whether the focus owner sits inside the view pane. Open panels are
	 * notified before the layout is rebuilt.
	 */
	static void setPaneMode(boolean mode, V2CTabbedPane vtp, char request) {
		if (mode == b2PaneMode)
			return;
		final boolean tablePaneShown;
		Component fo = null;
		if (request == 'L')
			tablePaneShown = true;
		else if (request == 'D')
			tablePaneShown = false;
		else {
			boolean b = true;
			fo = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
			if (mode)
				if (vtp == vtpTablePane)
					b = true;
				else if (vtp == vtpDisplayPane)
					b = false;
				else if (fo instanceof Container)
					for (Container c = (Container)fo; c != null; c = c.getParent())
						if (c == vtpDisplayPane) {
							b = false;
							break;
						}
			tablePaneShown = b;
		}
		final V2CThreadPanel[] tpl = V2CThreadPanel.getActivePanels();
		for (int i = tpl.length - 1; i >= 0; --i)
			tpl[i].paneModeChanged();
		v2cMain.restorePaneConfig(mode, bShowTreePane,
				bRightVerticalSplit, tablePaneShown, bTablePaneHSpan, bTreePaneRight, bTablePaneBottom);
		// Focus goes back to the earlier owner only if it is still showing in the new layout;
		// otherwise the chosen pane gets focus.
		if (request == 'L')
			vtpTablePane.requestFocusToPanel(true);
		else if (request == 'D')
			vtpDisplayPane.requestFocusToPanel(true);
		else
			if (mode) {
				if (fo != null && fo.isShowing())
					fo.requestFocusInWindow();
				else
					(tablePaneShown ? vtpTablePane : vtpDisplayPane).requestFocusToPanel(true);
			} else {
				if (fo != null)
					fo.requestFocusInWindow();
			}
	}
	static void notifyAllDisplayTabClosed() {
		if (bAutoTablePane)
			showTablePane(true);
	}
	static void showTablePane(boolean request) {
		showRightTabbedPane(true, request);
	}
	static void showDisplayPane(boolean request) {
		showRightTabbedPane(false, request);
	}
	static void switchRightPane() {
		if (b2PaneMode)
			showRightTabbedPane(!bTablePaneShown, true);
	}
	private static void showRightTabbedPane(boolean table, boolean request) {
		if (b2PaneMode && table != bTablePaneShown)
			v2cMain.restorePaneConfig(true, bShowTreePane,
					bRightVerticalSplit, table, bTablePaneHSpan, bTreePaneRight, bTablePaneBottom);
		(table ? vtpTablePane : vtpDisplayPane).requestFocusToPanel(true);
	}
	static boolean isTreePaneShown() {
		return bShowTreePane;
	}
	/**
	 * Only relevant while the tree lives outside the main window. On Macintosh the frame is
	 * disposed and the tree goes back into the split pane; elsewhere the hidden frame is kept for
	 * reuse. When close is false, the main window is only brought to front.
	 */
	static void hideTreePaneFrame(boolean close) {
		if (bShowTreePane)
			return;
		if (close) {
			if (jfTreePane != null) {
				if (jfTreePane.isVisible())
					jfTreePane.setVisible(false);
				if (V2CApp.isMacintosh()) {
					bTreePaneInWindow = false;
					jfTreePane.getContentPane().remove(vtpTreePane);
					jfTreePane.dispose();
					jfTreePane = null;
					vspMain.setLeftComponent(vtpTreePane);
				}
			}
			vCenterPanel.setPopupEnabled();
			V2CAction.setEnabled("CloseTreePaneWindow", false);
		} else
			v2cMain.toFront();
	}
	static JFrame getTreePaneFrame() {
		return jfTreePane;
	}
	/**
	 * The frame uses DO_NOTHING_ON_CLOSE, so closing is handled here and deferred to a later
	 * event.
	 */
	static private final class TreePaneWindowListener extends java.awt.event.WindowAdapter {
		public void windowClosing(java.awt.event.WindowEvent we) {
			EventQueue.invokeLater(
			new Runnable() { public void run() { hideTreePaneFrame(true); }});
		}
	}
	static void showTreePane() {
		showTreePane(null);
	}
	/**
	 * A null argument means a user request: the frame is raised and the tree asked for focus. New
	 * frames then use saved bounds, or the main window bounds narrowed to the tree width. Explicit
	 * bounds are applied as given, without raising the frame or requesting focus.
	 */
	static void showTreePane(Rectangle initialWindowState) {
		final boolean doRequest = (initialWindowState == null);
		if (!bShowTreePane) {
			if (jfTreePane == null) {
				jfTreePane = new JFrame("板一覧");
				jfTreePane.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
				if (!V2CApp.isMacintosh() && !bUseDefaultJavaIcon)
					jfTreePane.setIconImage(getV2CIcon(true).getImage());
				jfTreePane.addWindowListener(new TreePaneWindowListener());
				final Container cp = jfTreePane.getContentPane();
				if (cp instanceof JComponent)
					V2CInputMap.setKeyBind((JComponent)cp, 1, "Global");
if (doRequest) {
				Rectangle r = v2cUserProperty.getBounds("TreePane.FrameBounds");
				if (r == null) {
					r = v2cMain.getBounds();
					r.width = vtpTreePane.getPaneWidthFromProperty();
				}
				V2CSwingUtil.checkWindowPosition(r);
				jfTreePane.setBounds(r);
}
			}
// Explicit bounds are applied even when the frame already exists.
if (!doRequest)
			{V2CSwingUtil.checkWindowPosition(initialWindowState);
			jfTreePane.setBounds(initialWindowState);}
			if (!bTreePaneInWindow) {
				bTreePaneInWindow = true;
				final Container cp = jfTreePane.getContentPane();
				cp.add(vtpTreePane, BorderLayout.CENTER);
				cp.invalidate();
				cp.validate();
			}
			if (!jfTreePane.isVisible()) {
				jfTreePane.setVisible(true);
				vCenterPanel.setPopupEnabled();
			}
			// A minimized frame is restored so showing it has a visible effect.
			if ((jfTreePane.getExtendedState() & JFrame.ICONIFIED) != 0)
				jfTreePane.setExtendedState(JFrame.NORMAL);
			if (doRequest)
				jfTreePane.toFront();
			V2CAction.setEnabled("CloseTreePaneWindow", true);
		}
		if (doRequest)
			vtpTreePane.requestFocusToPanel(false);
	}
	static void showTreePane(boolean b) {
		if (b == bShowTreePane)
			return;
		Component fo = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		// The tree may still sit in its own frame; it must be moved back into the split pane
		// before the layout is rebuilt.
		if (b) {
			bIgnoreFCBT = false;
			setFocusedComponentBeforeTree(fo);
			bIgnoreFCBT = true;
			if (bTreePaneInWindow) {
				if (jfTreePane.isVisible())
					jfTreePane.setVisible(false);
				bTreePaneInWindow = false;
				vspMain.setLeftComponent(vtpTreePane);
			}
		}
		v2cMain.restorePaneConfig(b2PaneMode, b,
				bRightVerticalSplit, bTablePaneShown, bTablePaneHSpan, bTreePaneRight, bTablePaneBottom);
		if (b)
			vtpTreePane.requestFocusToPanel(false);
		else {
			final Reference ref;
			// On hiding, if focus was in the tree or nowhere, it returns to the component
			// remembered before the tree was shown, provided that component is still showing.
			if (fo == null || fo instanceof V2CTree) {
				ref = refFocusedComponentBeforeTree;
				if (ref != null) {
					final Component c = (Component)ref.get();
					if (c != null && c.isShowing())
						fo = c;
				}
			}
			if (fo != null)
				fo.requestFocusInWindow();
		}
	}
	/**
	 * A zero or negative width disables popups on that side. A popup is also refused while the
	 * tree is docked or its own frame is visible.
	 */
	static boolean canPopupTreePane(boolean left) {
		return (left ? nPopupTreePaneLWidth : nPopupTreePaneRWidth) > 0 &&
				!bShowTreePane &&
				(jfTreePane == null || !jfTreePane.isVisible());
	}
	static void popupTreePane(boolean left) {
		if (!canPopupTreePane(left)) return;
		// A component can have only one parent, so the tree leaves its hidden frame before joining
		// the popup.
		if (bTreePaneInWindow) {
			bTreePaneInWindow = false;
			jfTreePane.getContentPane().remove(vtpTreePane);
		}
		final Window wtp;
		if (bUseJDialogForPopup) {
			final JDialog jd = new JDialog(v2cMain, false);
			wtp = jd;
			wTreePane = jd;
			jd.setUndecorated(true);
			jd.getContentPane().add(vtpTreePane, BorderLayout.CENTER);
		} else {
			final JWindow jw = new JWindow(v2cMain);
			wtp = jw;
			wTreePane = jw;
			jw.getContentPane().add(vtpTreePane, BorderLayout.CENTER);
		}
		new MouseExitGlassPane(wtp).addToWindow();
		final Point pt = new Point();
		SwingUtilities.convertPointToScreen(pt, vCenterPanel);
		int w = vtpTreePane.getWidth();
		// A width of 10 or less means the tree has no usable size yet, so the main divider
		// location is used instead.
		if (w <= 10)
			w = nMainDividerLocation;
		// A right-side popup is aligned to the right edge, e.g. a center panel 800 wide and tree
		// 200 gives an x offset of 600.
		if (!left)
			pt.x += vCenterPanel.getWidth() - w;
		wtp.setBounds(pt.x, pt.y, w, vCenterPanel.getHeight());
		wtp.setVisible(true);
		V2CPopupLabel.setExitListener(new PopupLabelListener());
		final Component glassPane = v2cMain.getGlassPane();
		// The glass pane persists, so its listener is added only once. Any mouse movement over the
		// main window then closes the popup.
		if (!bTreePopupWatched) {
			bTreePopupWatched = true;
			glassPane.addMouseMotionListener(new MouseMotionListener() {
				public void mouseDragged(MouseEvent me) { }
				public void mouseMoved(MouseEvent me) {
					v2cMain.getGlassPane().setVisible(false);
					closeTreePanePopup();
				}
			});
		}
		glassPane.setVisible(true);
	}
	/**
	 * wTreePane is cleared before hiding, so a nested call during setVisible or dispose returns at
	 * once. The tree is detached before dispose so it can be added elsewhere.
	 */
	static void closeTreePanePopup() {
		final Window w = wTreePane;
		if (w != null) {
			V2CPopupLabel.setExitListener(null);
			wTreePane = null;
			w.setVisible(false);
			final Container cp = V2CSwingUtil.getContentPane(w);
			if (cp != null)
				cp.remove(vtpTreePane);
			w.dispose();
			v2cMain.getGlassPane().setVisible(false);
		}
	}

	static V2CTripper vTripper;
	static void showTripperWindow() {
		if (vTripper == null)
			vTripper = new V2CTripper();
		vTripper.showWindow();
	}

	static boolean bRightVerticalSplit;
	static V2CSplitPane vspMain;
	static int nMainDividerLocation;
	static boolean bUseJDialogForPopup;

	static boolean hasFocusInApplication() {
		return (KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() != null);
	}
	/**
	 * The key must have a non-empty part before '|'; "a|b" yields "a" and "b", while "|b" or no
	 * '|' yields null.
	 */
	static V2CThreadItem getThreadItem(String urlpart) {
		final int idx = urlpart.indexOf('|');
		if (idx > 0)
			return V2CThreadItem.getThreadItem(
					urlpart.substring(0, idx), urlpart.substring(idx + 1));
		else
			return null;
	}
	static void performHelpAction(String cmd) {
		if (cmd == null)
			return;
		else if (cmd.equals("OpenV2CManual"))
			V2CMiscUtil.openLinkOutside(V2CApp.getV2CBaseURLString() + "manual/");
		else if (cmd.equals("SearchV2CManual"))
			V2CMiscUtil2.searchV2CManual();
		else if (cmd.equals("OpenReleaseNotes"))
			openReleaseNotes(true);
		else if (cmd.equals("OpenV2CHP"))
			V2CMiscUtil.openLinkOutside(V2CApp.getV2CBaseURLString());
		else if (cmd.equals("OpenV2Cwiki"))
			V2CMiscUtil.openLinkOutside("http://www39.atwiki.jp/v2cwiki/");
		else if (cmd.equals("OpenV2CBoard"))
			V2CBoardItem.openV2CBoard();
		else if (cmd.equals("CopyBRT"))
			copyString(V2CMiscUtil2.createBugReportTemplate());
		else if (cmd.equals("About"))
			showAboutDialog();
	}
	public static void showAboutDialog() {
		StringBuffer sb = new StringBuffer();
		sb.append("バージョン： ");
		sb.append(V2CReleaseInfo.getDisplayName());
		{
		String s = V2CLauncher.getLauncherVersion();
		if (s != null && s.length() > 0) {
			sb.append(" (L-"); sb.append(s);
			if (V2CApp.isWinType()) {
				s = V2CLauncher.getLauncherArch();
				if (s != null && s.length() > 0) {
					sb.append(':'); sb.append(s);
					s = V2CLauncher.getLauncherJavaCmd();
					if (s != null && s.length() > 0) {
						sb.append('-');
						// Only the file name after the last backslash is shown; "???" appears when
						// no backslash is found past the first character.
						int idx = s.lastIndexOf('\\');
						sb.append(idx > 0 ? s.substring(idx+1) : "???");
					}
				}
			}
			sb.append(')');
		} else if (V2CApp.isJavaWebStart())
			sb.append(" (JWS)");
		}
		if (V2CApp.isMacintosh())
			V2CMacQuaquaSupport.appendQuaquaInfo(sb);
		sb.append("\n保存用");
		sb.append(V2CApp.isUNIX() ? "ディレクトリ" : "フォルダ");
		sb.append("： ");
		sb.append(V2CLocalFileHandler.getV2CDir().toString());
		sb.append("\n\n");
		{
		boolean b = false;
		String s;
		if ((s = V2C2chBBS.getKosoEnqStatus()) != null) {
			b = true;
			sb.append(s); sb.append('\n');
		}
		if ((s = V2CPeriodicRounder.getStatusString()) != null) {
			b = true;
			sb.append(s); sb.append('\n');
		}
		if (b) sb.append('\n');
		}
		for (int i = 0; i < slAboutProps.length; ++i) {
			String s = slAboutProps[i];
			sb.append(s);
			sb.append(": ");
			s = System.getProperty(s);
			if (s != null)
				sb.append(s);
			sb.append('\n');
		}
		{
		DecimalFormat df = new DecimalFormat("####0.0");
		Runtime rt = Runtime.getRuntime();
		long mem;
		sb.append("\nJVM Memory (free, total, max): ");
		mem = rt.freeMemory();
		sb.append(df.format(mem / 1024.0 / 1024.0));
		sb.append("MB, ");
		mem = rt.totalMemory();
		sb.append(df.format(mem / 1024.0 / 1024.0));
		sb.append("MB, ");
		mem = rt.maxMemory();
		// With Java 1.4 on Macintosh, 80 MB (83,886,080 bytes) is subtracted from the reported
		// maximum.
		if (V2CApp.isMacintosh() && V2CApp.javaVersionEqualTo(1,4))
			mem -= (80L * 1024L * 1024L);
		sb.append(df.format(mem / 1024.0 / 1024.0));
		sb.append("MB\n");
		final int[] mi = V2CApp.getMemInfo();
		// Only the first two of exactly four entries are shown.
		if (mi != null && mi.length == 4) {
			sb.append("  Physical Memory (total, avail): ");
			sb.append(mi[0]); sb.append("MB, ");
			sb.append(mi[1]); sb.append("MB\n");
		} // mi != null
		}
		if (V2CApp.javaVersionEqualOrGreaterThan(1, 6)) {
		final long[] fsl;
		sb.append("File System (free, usable, total): ");
		fsl = V2CJSE6Util.getFileSystemSpaces(V2CLocalFileHandler.getV2CDir());
		// Bytes are shifted to MB; from 4096 MB on, they are shown in GB, e.g. 5,368,709,120 bytes
		// gives 5120 MB, shown as 5GB. Total space is always in GB.
		long s = fsl[1] >>> 20;
		if (s < 4096L) {
			sb.append(s); sb.append("MB, ");
		} else {
			sb.append(s >>> 10); sb.append("GB, ");
		}
		s = fsl[2] >>> 20;
		if (s < 4096L) {
			sb.append(s); sb.append("MB, ");
		} else {
			sb.append(s >>> 10); sb.append("GB, ");
		}
		sb.append(fsl[0] >>> 30); sb.append("GB\n");
		}
		sb.append("Displayable MIME types (image/): ");
		{
		int i;
		String s;
		final String[] sl = javax.imageio.ImageIO.getReaderMIMETypes();
		for (i = 0; i < sl.length; ++i) {
			// "image/x-png" is skipped and the "image/" prefix is stripped from the other entries.
			if ((s = sl[i]).equals("image/x-png"))
				continue;
			if (s.startsWith("image/"))
				sb.append(s.substring(6));
			else
				sb.append(s);
			sb.append(", ");
		}
		sb.setLength(sb.length() - 2);
		sb.append("\nDefault TimeZone: ");
		final TimeZone tz = TimeZone.getDefault();
		if (tz != null) {
			sb.append(tz.getID());
			sb.append(" (");
			// Raw offset in seconds, e.g. 32400 for UTC+9.
			sb.append(tz.getRawOffset() / 1000);
			sb.append(')');
		} else
			sb.append("none");
		}
		JOptionPane.showMessageDialog(v2cMain,
				sb.toString(),
				"V2Cについて", JOptionPane.INFORMATION_MESSAGE, getV2CIcon(true));
	}

	static final String[] slAboutProps;
}
