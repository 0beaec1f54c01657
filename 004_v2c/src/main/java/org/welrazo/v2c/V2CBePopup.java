/*
 * Shows a Be user's profile as HTML in a borderless popup window placed at a screen point, caching
 * each profile page in a static map keyed by BeID. A remote popup shows a loading message and
 * starts GetProfileThread, which rewrites the page with putProfile, caches it and calls updateText
 * on the event thread. updateText runs checkFlog, which strips flog script tags and either starts
 * GetFlogThread or splices in the cached bookmark text. GetFlogThread caches the bookmark and
 * calls updateFlog, which re-renders with bFog false so no second fetch starts. A left click
 * without a drag closes the window and interrupts any running fetch.
 */
package org.welrazo.v2c;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.MouseInputAdapter;

public final class V2CBePopup extends V2CHTMLPane implements V2CPopupPanel, HyperlinkListener {
	static final String sBeCondKey = "ThreadView.BePopup";

	/**
	 * Group 1 must be a character other than = or a quote, so URLs already inside attribute values
	 * such as href="..." are not wrapped again. The replacement puts that character back before
	 * the new anchor.
	 */
	static Pattern pHTTP = Pattern.compile("([^=\"])(https?://[-_.!~*'()a-zA-Z0-9;/?:@&=+$,%#]+)");

	public V2CBePopup(final V2CAbstractThreadPanel parent, final Point pLocation, final Integer iBeID) {
		this(parent, null, pLocation, iBeID, false);
	}

	public V2CBePopup(final V2CAbstractThreadPanel parent, final String sProfileURL, final Point pLocation, final Integer iBeID) {
		this(parent, sProfileURL, pLocation, iBeID, true);
	}
		
	static boolean hasCache(final Integer iBeID) {
		return hmProfiles.containsKey(iBeID);
	}

	/**
	 * The cached profile page, or null when none has been fetched.
	 */
	static String getSimpleInfo(final Integer iBeID) {
		return (String) hmProfiles.get(iBeID);
	}

	/**
	 * Fetches the profile into the cache on a worker thread, then hands iKey to the panel's
	 * beProfileUpdated on the event thread. False, with nothing started, without a URL or offline.
	 */
	static boolean getBeProfileBG(final Integer iBeID, final String sProfileURL, final V2CAbstractThreadPanel vtp, final Integer iKey) {
		// On success the page is cached even when the download failed, because the failure message
		// is stored in its place, so hasCache then returns true.
		if (sProfileURL == null || !V2CMain.isOnlineMode())
			return false;
		new Thread() {
			public void run() {
				String html = V2CHttpUtil.getHTMLFile(sProfileURL, "EUC-JP");
				if (html == null || html.length() == 0) {
					html = "<html><body>ダウンロード失敗</body></html>";
				}
				putProfile(iBeID, html);
				vtp.repaint();
				SwingUtilities.invokeLater(new Runnable() {
					public void run() { vtp.beProfileUpdated(iKey); }
				});
			}
		}.start();
		return true;
	}

	V2CAbstractThreadPanel vtpParent;
	final boolean bRemote;
	/**
	 * Offset in the stripped page text where the bookmark script tag was removed and where
	 * insertFlog splices the bookmark text.
	 */
	int iFlogIndex;
	Window jwPopupWindow;    // either JDialog or JWindow
	Container cContainer;
	JScrollPane jScrollPane;
	JLabel jlURL;
	Point pLocation;
	Thread thGetProfile;
	Thread thGetFlogBookmark;
	Integer iBeID;

	/**
	 * Opening body tag with the popup background and default text colours, used for the
	 * placeholder messages.
	 */
	private static String getBodyTextTagString() {
		StringBuffer sb = new StringBuffer();
		sb.append("<body");
		sb.append(" bgcolor=\"");
		sb.append(V2CSwingUtil.colorToString(V2CThreadPopup.cPopupBG));
		sb.append("\"");

		final Color cDefaultTextColor = V2CThreadStyle.getDefaultForeground();
		sb.append(" text=\"");
		sb.append(V2CSwingUtil.colorToString(cDefaultTextColor));
		sb.append("\">");
		return sb.toString();
	}

	private V2CBePopup(final V2CAbstractThreadPanel parent, final String sProfileURL, final Point pLocation, final Integer iBeID, final boolean bRemote) {
		this.iBeID = iBeID;
		this.bRemote = bRemote;

		setBackground(V2CThreadPopup.cPopupBG);

		vtpParent = parent;
		this.pLocation     = pLocation;

		final ClickListener cll = new ClickListener();
		addMouseListener(cll);
		addMouseMotionListener(cll);
		addHyperlinkListener(this);

		jScrollPane = new JScrollPane(this);

		// On UNIX the popup is a JWindow. Elsewhere it is an undecorated non-modal JDialog. Both
		// are owned by the main window and start at size 0,0 until updateText packs them.
		if (V2CApp.isUNIX()) {
			JWindow w = new JWindow(V2CMain.v2cMain);
			jwPopupWindow = w;
			cContainer = w.getContentPane();
		} else {
			JDialog d = new JDialog(V2CMain.v2cMain, false);
			jwPopupWindow = d;
			d.setUndecorated(true);
			cContainer = d.getContentPane();
		}
		cContainer.add(jScrollPane, BorderLayout.CENTER);
		jwPopupWindow.setLocation(pLocation);
		jwPopupWindow.setSize(0, 0);
		jwPopupWindow.setVisible(true);

		String text = null;
		if (bRemote) {
			text = "<html>" + getBodyTextTagString() + "プロフィール取得中…</body></html>";
		} else {
			text = (String) hmProfiles.get(iBeID);
			if (text == null)
				text = "<html>" + getBodyTextTagString() + "プロフィール情報がありません。</body></html>";
		}
		updateText(text, true);
		if (bRemote) {
			thGetProfile = new GetProfileThread(this, sProfileURL);
			thGetProfile.start();
		}
	}

	public boolean isCloseOnExit() { return false; }

	public void closePopupWindow() {
		vtpParent.popupClosed();

		// The fetch threads check the interrupt flag after their download returns, and then drop
		// the result without caching it or touching this popup.
		if (thGetProfile != null && thGetProfile.isAlive())
			thGetProfile.interrupt();
		if (thGetFlogBookmark != null && thGetFlogBookmark.isAlive())
			thGetFlogBookmark.interrupt();
		jwPopupWindow.dispose();
	}

	final void updateText(final String orgText, final boolean bFog) {
		// The scroll pane is sized from a separate pane holding the same text, so the size is
		// measured before this pane lays out. The width is capped by the popup maximum and the
		// screen width minus 2. The height also leaves room for the URL label. Example: a
		// preferred width of 500, insets totalling 2 and a cap of 600 give min(500+2+20, 600) =
		// 522.
		final Rectangle scrBound = V2CSwingUtil.getScreenBoundsAt(pLocation);
		final Dimension maxSize = V2CThreadPopup.getMaxPopupSize();

		Insets borderInsets = null;
		borderInsets = jScrollPane.getInsets();
		int insW = borderInsets.left + borderInsets.right;
		int insH = borderInsets.top + borderInsets.bottom;

		final int maxWidth = Math.min(maxSize.width, scrBound.width - 2);
		final int maxHeight = Math.min(maxSize.height, scrBound.height - 2);

		String text = checkFlog(orgText, bFog);
		createLabelIfNecessary(text);
		doSetText(text);

		final V2CHTMLPane pane = new V2CHTMLPane(text);
		final Dimension prefSize = pane.getPreferredSize();

		int midH = 0;
		if (jlURL != null) {
			final Dimension labelSize = jlURL.getPreferredSize();
			midH = labelSize.height;
		}

		final int popupWidth = Math.min(prefSize.width + insW + 20, maxWidth);
		// ideal size
		final int popupHeight = Math.min(prefSize.height + insH, maxHeight - midH);
		jScrollPane.setPreferredSize(new Dimension(popupWidth, popupHeight));

		final int winWidth = popupWidth;
		final int winHeight = popupHeight + midH;

		int x = (int) pLocation.getX();
		int y = (int) pLocation.getY();
		boolean bMoveWindow = false;
		
		// check whether window fits in the screen
		if ((x + winWidth + 2) > (scrBound.x + scrBound.width)) {
			bMoveWindow = true;
			x = scrBound.x + scrBound.width - winWidth - 1;
		}
		if ((y + winHeight + 2) > (scrBound.y + scrBound.height)) {
			bMoveWindow = true;
			y = scrBound.y + scrBound.height - winHeight - 1;
		}
		if (bMoveWindow)
			jwPopupWindow.setLocation(x, y);
		jwPopupWindow.pack();
		// Deferred until after the pack and layout, so the new text is shown from its top-left
		// corner.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() { scrollRectToVisible(new Rectangle(0, 0, 1, 1)); }
		});
	}

	static Pattern pFlogScript = Pattern.compile("<script src=\"(http://www.flog.jp/[-_a-zA-Z0-9/]+.js)\" type=\"text/javascript\">");
	private static final String sFlogStart = "document.write(\"";
	private static final String sFlogEnd = "\");";

	/**
	 * Each matched tag is removed and the search resumes at the removal point, so tags that follow
	 * are still found. Only a tag ending in /sb-euc.js is a bookmark. It starts a fetch only for a
	 * remote popup when bFog is set; otherwise cached text is inserted and n skips past it so that
	 * text is not scanned again. Every other matching script tag is simply dropped.
	 */
	String checkFlog(String s, boolean bFog) {
		int n = 0;
		for (;;) {
			Matcher m = pFlogScript.matcher(s);
			if (!m.find(n))
				break;
			n = m.start();
			s = s.substring(0, n) + s.substring(m.end());
			String spath = m.group(1);
			if (spath.endsWith("/sb-euc.js")) {
				iFlogIndex = n;
				if (bFog && bRemote) {
					thGetFlogBookmark = new GetFlogThread(this, spath);
					thGetFlogBookmark.start();
				} else {
					String text = (String) hmFlogBookmarks.get(spath);
					if (text != null) {
						s = insertFlog(s, text);
						n += text.length();
					}
				}
			}
		}
		return s;
	}

	/**
	 * Uses the cached page, not the displayed text, so checkFlog strips the tag again and sets
	 * iFlogIndex afresh. Returns when the page is missing or shorter than the recorded index.
	 */
	final void updateFlog() {
		String text = (String) hmProfiles.get(iBeID);
		if (text == null || text.length() < iFlogIndex)
			return;
		updateText(text, false);
	}

	private String insertFlog(final String text, final String sFlog) {
		String s = text.substring(0, iFlogIndex) + sFlog + text.substring(iFlogIndex);
		return s;
	}

	private void createLabelIfNecessary(final String text) {
		// The URL status bar is created at most once, the first time the text contains an anchor,
		// and sits below the scroll pane. updateText subtracts its height from the space for the
		// text.
		if (jlURL == null && (text.indexOf("<a ") >= 0 || text.indexOf("<A ") >= 0)) {
			jlURL = new JLabel(" ");
			jlURL.setOpaque(true);
			jlURL.setForeground(V2CThreadStyle.getDefaultForeground());
			jlURL.setBackground(V2CThreadPopup.cPopupBG);
			jlURL.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
			cContainer.add(jlURL, BorderLayout.SOUTH);
		}
	}

	private static final Pattern pDivLeft    = Pattern.compile("<div\\sid=\"leftside\">");
	private static final Pattern pDivRight   = Pattern.compile("<div\\sid=\"rightside\">");
	private static final Pattern pDivContent = Pattern.compile("<div\\sid=\"content\">");

	/**
	 * Removes form blocks. An unclosed <form skips 6 characters and keeps searching. The page is
	 * then tidied, bare URLs are linked, and the page is cached, as rebuilt or as is.
	 */
	private static String putProfile(final Integer iBeID, String s) {
		int n = 0;
		// first remove all <form></form>s
		for (;;) {
			n = s.indexOf("<form ", n);
			if (n <= 0)
				break;
			final int end = s.indexOf("</form>", n + 6);
			if (end <= 0) {
				n += 6;
				continue;
			}
			s = s.substring(0, n) + s.substring(end + 7);
		}

		// <p></p> is the funny looking inserters
		s = s.replaceAll("<p></p>", "");
		s = pHTTP.matcher(s).replaceAll("$1<a href=\"$2\">$2</a>");

		final Matcher mDivContent = pDivContent.matcher(s);
		final Matcher mDivLeft = pDivLeft.matcher(s);
		final Matcher mDivRight = pDivRight.matcher(s);
		// The page is cached unchanged, apart from the cleanup above, when any of the three column
		// divs or its closing tag is missing.
		if (!mDivContent.find() || !mDivLeft.find() || !mDivRight.find()) {
			hmProfiles.put(iBeID, s);
			return s;
		}

		// starting indices of </div>
		final int endContentDiv = s.indexOf("</div>", mDivContent.end());
		final int endLeftDiv = s.indexOf("</div>", mDivLeft.end());
		final int endRightDiv = s.indexOf("</div>", mDivRight.end());
		if (endContentDiv <= 0 || endLeftDiv <= 0 || endRightDiv <= 0) {
			hmProfiles.put(iBeID, s);
			return s;
		}
	
		// reorganize 3 columns
		final StringBuffer sb = new StringBuffer();
		sb.append("<html><body");
		sb.append(" bgcolor=\"");
		sb.append(V2CSwingUtil.colorToString(V2CThreadPopup.cPopupBG));
		sb.append("\"");

		final Color cDefaultTextColor = V2CThreadStyle.getDefaultForeground();
		sb.append(" text=\"");
		sb.append(V2CSwingUtil.colorToString(cDefaultTextColor));
		sb.append("\">");
		sb.append("<table border=\"1\" rules=\"all\" cellspacing=\"1\" cellpadding=\"5\">");
		sb.append("<tr><td width=\"170\" valign=\"top\">");
		sb.append(s.substring(mDivLeft.end(), endLeftDiv).replaceAll("/>", ">"));
		sb.append("</font></td>");
		sb.append("<td width=\"400\" valign=\"top\">");
		sb.append(s.substring(mDivContent.end(), endContentDiv).replaceAll("/>", ">"));
		sb.append("</font></td>");
		sb.append("<td width=\"150\" valign=\"top\">");
		sb.append(s.substring(mDivRight.end(), endRightDiv).replaceAll("/>", ">"));
		sb.append("</font></td>");
		sb.append("</tr></body></html>");

		s = sb.toString();
		
		hmProfiles.put(iBeID, s);

		return s;
	}

	/**
	 * A bookmark script is expected to be a single document.write("...") call, and only the string
	 * inside it is kept. A null (failed fetch) or any other shape is cached as an error message,
	 * so it is also what gets displayed.
	 */
	private String putFlog(final String sPath, String sFlog) {
		String sNewFlog = null;

		if (sFlog != null && sFlog.startsWith(sFlogStart) && sFlog.endsWith(sFlogEnd)) {
			sNewFlog = sFlog.substring(sFlogStart.length(), sFlog.length() - sFlogEnd.length());
		} else {
			sNewFlog = "flog error !!";
		}

		hmFlogBookmarks.put(sPath, sNewFlog);
		return sNewFlog;
	}

	public void hyperlinkUpdate(final HyperlinkEvent e) {
		final URL url = e.getURL();
		if (url == null)
			return;

		final String urlString = url.toString();
		// Hover shows the decoded URL, cut at its first line, or the raw URL when decoding gives
		// null. Leaving sets a single space rather than an empty string, so the label keeps its
		// one-line height.
		if (e.getEventType() == HyperlinkEvent.EventType.ENTERED) {
			if (jlURL == null)
				return;
			String newText = V2CMiscUtil.maybeGetURLDecodedString(urlString);
			if (newText != null) {
				final int i = newText.indexOf('\n');
				if (i >= 0)
					newText = newText.substring(0, i);
			} else {
				newText = urlString;
			}
			jlURL.setText(newText);
		} else if (e.getEventType() == HyperlinkEvent.EventType.EXITED) {
			if (jlURL != null)
				jlURL.setText(" ");
		} else if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
			V2CMiscUtil.openUnknownLink(urlString, true, false, true);
		}
	}

	/**
	 * Synchronized because worker threads write these maps while the event thread reads them.
	 * Entries are shared by all popups.
	 */
	static Map hmProfiles = Collections.synchronizedMap(new HashMap());
	static Map hmFlogBookmarks = Collections.synchronizedMap(new HashMap());

	static class GetProfileThread extends Thread {
		String sProfileURL;
		final V2CBePopup popup;
		
		GetProfileThread(V2CBePopup popup, String sProfileURL) {
			this.popup = popup;
			this.sProfileURL = sProfileURL;
		}
		/**
		 * The page is rewritten and cached before the UI is touched, and updateText is queued on
		 * the event thread with bFog true, so a bookmark fetch can start from there.
		 */
		public void run() {
			String html = V2CHttpUtil.getHTMLFile(sProfileURL, "EUC-JP");
			if (Thread.currentThread().isInterrupted())
				return;
			if (html == null || html.length() == 0) {
				html = "<html><body>ダウンロード失敗</body></html>";
			}
			final String text = putProfile(popup.iBeID, html);
			popup.vtpParent.repaint();
			SwingUtilities.invokeLater(new Runnable() {
				public void run() { popup.updateText(text, true); }
			});
		}
	}

	static class GetFlogThread extends Thread {
		String sFlogURL;
		final V2CBePopup popup;
		
		GetFlogThread(V2CBePopup popup, String sFlogURL) {
			this.popup = popup;
			this.sFlogURL = sFlogURL;
		}
		public void run() {
			// The contents stay null when the request returns nothing, and putFlog then stores the
			// error text.
			final V2CHttpUtil.CAndC cc = V2CHttpUtil.getHTTPFile(sFlogURL, null, "EUC-JP", "application/x-javascript", 0L);
			if (Thread.currentThread().isInterrupted())
				return;
			String script = null;
			if (cc != null)
				script = cc.getContents();
			popup.putFlog(sFlogURL, script);
			SwingUtilities.invokeLater(new Runnable() {
				public void run() { popup.updateFlog(); }
			});
		}
	}


	/**
	 * A press clears the flag and a drag sets it, so releasing after a drag (for example when
	 * selecting text) does not close the popup. Only the left button closes it.
	 */
	private class ClickListener extends MouseInputAdapter {
		boolean bDragged;

		public void mouseDragged(final MouseEvent e) {
			bDragged = true;
		}

		public void mousePressed(final MouseEvent e) {
			bDragged = false;
		}

		public void mouseClicked(final MouseEvent e) {
			if (bDragged || e.getButton() != MouseEvent.BUTTON1)
				return;
			closePopupWindow();
		}
	}
}
