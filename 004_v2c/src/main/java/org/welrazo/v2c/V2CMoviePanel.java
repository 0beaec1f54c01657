/*
 * Base panel for an embedded movie player window, shown first as a "loading" label with an
 * indeterminate progress bar. A static map keyed by site id plus movie id lets other code find a
 * live panel. registerPanel also adds a V2CMovieMenuItem to the main window's menu, and
 * unregisterPanel removes both. Subclasses supply the site id, browser size and HTML.
 * createLocalVideoURL registers the panel, starts the local server and builds a loopback URL, then
 * queues this panel's run() on the event thread. createBPanel sizes jPanel and defers adding the
 * web browser until that panel first paints.
 */
package org.welrazo.v2c;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

@SuppressWarnings("serial")
public abstract class V2CMoviePanel extends JPanel implements ActionListener, Runnable, V2CWebBrowserListener {

	/**
	 * Shared by all panels and guarded by synchronizing on itself; keys are the plain
	 * concatenation of site id and movie id.
	 */
	private static HashMap hmPanels = new HashMap();

	/**
	 * True only on macOS with that exact runtime version string.
	 */
	protected static final boolean bRetainBrowser =
		V2CApp.isMacintosh() && System.getProperty("java.runtime.version").equals("1.5.0_07-164");

	String sURL;

	String sID;

	String sTitle;

	Point pPopup;

	JFrame jDialog;

	JPanel jPanel;

	V2CWebBrowser vWebBrowser;

	JButton jbFunction;

	Thread thGetKey;

	URL uVideo;

	long lTime;

	V2CMovieMenuItem vMovieMenuItem;

	boolean bClosed;

	// --------------------------------------- static methods ----------------------------------------------------------------

	static void registerPanel(String sSite, String sID, V2CMoviePanel vpMoviePanel) {
		synchronized (hmPanels) {
			hmPanels.put(sSite + sID, vpMoviePanel);
		}
	}

	static void unregisterPanel(String sSite, String sID) {
		synchronized (hmPanels) {
			hmPanels.remove(sSite + sID);
		}
	}

	static V2CMoviePanel getPanel(String sSite, String sID) {
		synchronized (hmPanels) {
			return (V2CMoviePanel) hmPanels.get(sSite + sID);
		}
	}

	// --------------------------------------- initialization ----------------------------------------------------------------

	public V2CMoviePanel(String sURL, String sID, Point pPopup) {
		super(new GridBagLayout());
		setBackground(Color.WHITE);

		this.sURL = sURL;
		this.sID = sID;
		this.pPopup = pPopup;

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.LINE_START;

		gbc.gridx = gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.insets = new Insets(5, 5, 5, 5);
		add(new JLabel("ビデオ情報取得中…"), gbc);
		gbc.gridy++;
		JProgressBar jpBar = new JProgressBar();
		jpBar.setIndeterminate(true);
		gbc.insets = new Insets(0, 5, 5, 5);
		add(jpBar, gbc);
	}

	void unregisterPanel() {
		unregisterPanel(getSiteID(), sID);
		V2CMain.removeMovieMenuItem(this);
	}

	void registerPanel() {
		registerPanel(getSiteID(), sID, this);
		vMovieMenuItem = new V2CMovieMenuItem(this, sID, getSiteID(), sTitle);
		V2CMain.addMovieMenuItem(vMovieMenuItem);
	}

	String getID() {
		return sID;
	}

	abstract String getSiteID();

	abstract Dimension calcBrowserSize();

	abstract String createHTMLContents();

	abstract boolean createHTMLFile(String sURL);

	boolean isDialogResizable() {
		return true;
	}

	void setTitle(String sTitle) {
		// Escapes are resolved before storing, and the cleaned title is registered under the same
		// site-plus-id key the panel map uses.
		this.sTitle = V2CResItem.replaceEscapes(sTitle);
		V2CMovieUtil.registerTitle(getSiteID() + sID, this.sTitle);
	}

	void moveToFront() {
		if (jDialog == null)
			return;

		// A closed panel only drops its menu item instead of raising a dialog that is no longer
		// shown.
		if (bClosed) {
			V2CMain.removeMovieMenuItem(this);
			return;
		}

		V2CSwingUtil.toFront(jDialog);
	}

	// --------------------------------------- GUI management ----------------------------------------------------------------

	final void setBrowserSize() {
		setBrowserSize(calcBrowserSize());
	}

	final void setBrowserSize(Dimension dim) {
		jPanel.setPreferredSize(dim);
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// Once closed, every repaint queues disposal of the dialog.
		if (bClosed)
			disposeLater();
	}

	void disposeLater() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Tear-down of the browser happens only while not closed and with a browser
				// present; the dialog is disposed in every case, so jDialog must be set.
				if (!bClosed && vWebBrowser != null) {
					vWebBrowser.stop();
					Component c = (Component) vWebBrowser;
					Container cParent = c.getParent();
					if (cParent != null)
						cParent.remove(c);

					if (jPanel != null)
						remove(jPanel);
				}

				jDialog.dispose();
			}
		});
	}

	void adjustDialogPosition(boolean bOffset) {
		// With bOffset the popup point plus 5 px to the right is used, otherwise the dialog's
		// current spot. Size is cut to the screen, then the window is shifted left or up only.
		// E.g. screen 0,0,1920x1080, 800x600 at popup 1500,700: x=1505 → 1920-800=1120, y=700 →
		// 1080-600=480.
		Point p = (bOffset && pPopup != null) ? pPopup : jDialog.getLocation();
		int x = p.x;
		int y = p.y;
		if (bOffset)
			x += 5;
		Rectangle r = V2CSwingUtil.getScreenBoundsAt(p);
		int w = jDialog.getWidth(), h = jDialog.getHeight();
		boolean bResize = false;
		if (w > r.width) {
			w = r.width;
			bResize = true;
		}
		if (h > r.height) {
			h = r.height;
			bResize = true;
		}
		if (bResize)
			jDialog.setSize(w, h);
		if (x + w > r.x + r.width)
			x = r.x + r.width - w;
		if (y + h > r.y + r.height)
			y = r.y + r.height - h;
		jDialog.setLocation(x, y);
	}

	public void actionPerformed(ActionEvent ae) {
		if (ae.getSource() == jbFunction) {
			// The function menu is looked up by site id plus "Function" and opened just below the
			// button; nothing shows if no such menu exists.
			JPopupMenu jPopup = V2CMain.getPopupMenu(getSiteID() + "Function");
			Point p = jbFunction.getLocation();
			if (jPopup != null)
				V2CPopupListener.showPopup(jPopup, null, this, p.x, p.y + jbFunction.getHeight());
		}
	}

	void createBPanel() {
		jPanel = new BPanel();
		setBrowserSize();

		Dimension dim = jPanel.getPreferredSize();
		((Component) vWebBrowser).setBounds(0, 0, dim.width, dim.height);

		addBrowserPanel();
	}

	void addBrowserPanel() {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.insets = new Insets(0, 0, 0, 0);
		gbc.weightx = gbc.weighty = 1.0;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		add(jPanel, gbc);
	}

	// --------------------------------------- event processing methods ------------------------------------------------------

	public void documentCompleted() {
	}

	public void titleChange(String sText) {
	}

	public boolean willOpenURL(URL url) {
		return true;
	}

	boolean executeCommand(char cCommand) {
		switch (cCommand) {
			case 'G' :
				return true;
		}
		return false;
	}

	void openLinkOutside() {
		V2CMiscUtil.openLinkOutside(sURL);
	}

	void openLinkInside() {
		V2CMiscUtil.openLinkWithWebBrowser(sURL, true, true, false, false);
	}

	void setErrorMessage(String sMessage) {
		Toolkit.getDefaultToolkit().beep();
		// Replaces all content with a red 20-point message, and a click anywhere on the panel then
		// disposes the dialog.
		removeAll();

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.insets = new Insets(40, 40, 20, 20);
		JLabel jl = new JLabel(sMessage);
		jl.setForeground(Color.RED);
		jl.setFont(jl.getFont().deriveFont(20f));
		add(jl, gbc);

		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent me) {
				jDialog.dispose();
			}
		});

		jDialog.pack();
		repaint();
	}

	void createLocalVideoURL() {
		lTime = System.currentTimeMillis();
		// Registration comes before the server check, so the panel and its menu item stay
		// registered even when the method returns early.
		registerPanel();

		if (!V2CExtServer.startServer(false)) {
			V2CSwingUtil.showErrorMessage("ServerSocketの作成に失敗しました。");
			return;
		}

		try {
			uVideo = new URL("http", "127.0.0.1", V2CExtServer.getServerPort(),
				'/' + getSiteID() + '/' + sID + "/G");
		} catch (MalformedURLException mue) {
			return;
		}

		SwingUtilities.invokeLater(this);
	}

	static class TitleLabel extends JLabel {
		TitleLabel(String sTitle) {
			super(sTitle);
			setHorizontalAlignment(CENTER);
			setFont(getFont().deriveFont(16f));
		}

		/**
		 * Reports a fixed preferred width of 100 with the normal text height, so a layout does not
		 * widen to fit a long title.
		 */
		public Dimension getPreferredSize() {
			Dimension dim = super.getPreferredSize();
			return new Dimension(100, dim.height);
		}
	}

	class BPanel extends JPanel implements Runnable {

		boolean bAdded;

		BPanel() {
			super(new BorderLayout());
			setBackground(Color.WHITE);
		}

		protected void paintComponent(Graphics g) {
			super.paintComponent(g);

			// bAdded makes the browser get added once, on the event thread after the first paint
			// rather than during it.
			if (!bAdded) {
				bAdded = true;
				SwingUtilities.invokeLater(this);
			}
		}

		public void run() {
			add((Component) vWebBrowser, BorderLayout.CENTER);

			revalidate();
			repaint();
		}

	}

}
