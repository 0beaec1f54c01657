/*
 * Shows a YouTube video in its own window. popup cleans a link and reads the video ID from it,
 * then brings an open panel for that ID to the front or builds a new one. showDialog starts a
 * background thread that fetches the watch page, stepping down from a preferred format until the
 * page reports that format. createHTMLFile takes the title, the head and body scripts and the
 * first listed format from that page, and createHTMLContents wraps those scripts into a small page
 * whose player fills the window. run creates the embedded browser and lays out a title, a function
 * button and a zoom box, and calcBrowserSize scales the video area by zoom and aspect ratio.
 */
package org.welrazo.v2c;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class V2CYTPanel extends V2CMoviePanel {
	private static final String sSiteID = "YT";
	private static final String sYTSaveDirKey = "YTSaveDir";
	private static final String sConfKey = "Movie.YTConf";
	/**
	 * Each entry is twice the zoom it offers, so 3 means 1.5x; the leading -1 marks index 0 as the
	 * combo box's label entry rather than a zoom.
	 */
	private static final int[] ilZoomFactor = { -1, 1, 2, 3, 4, 6, 10 };

	static int nDefaultWidth = 480;
	static int nDefaultHeight = 270 + 115;
	static int nDefaultWideWidth = 640;
	static int nDefaultWideHeight = 270 + 115;
	static int nFMT;
	static {
		// The stored setting picks the starting format: ":f18", ":f22", ":f35" or ":f37" give that
		// number, "n" gives 0 (no format requested), and anything else, or no setting, keeps 35.
		String sConf = V2CApp.getUserProperty().get(sConfKey);
		int n = 35; // Default
		if (sConf != null) {
			if (sConf.equals(":f18")) {
				n = 18;
			} else if (sConf.equals(":f35")) {
				n = 35;
			} else if (sConf.equals(":f22")) {
				n = 22;
			} else if (sConf.equals(":f37")) {
				n = 37;
			} else if (sConf.equals("n")) {
				n = 0;
			}
		}
		nFMT = n;
	}

	/**
	 * Writes back in the same form the static block reads, ":f" plus the number for positive
	 * values and "n" otherwise; an unchanged value is not written.
	 */
	static void setUseFMT(int n_fmt) {
		if (n_fmt == nFMT) {
			return;
		}
		nFMT = n_fmt;
		V2CApp.getUserProperty()
				.put(sConfKey, (n_fmt > 0) ? ":f"+n_fmt : "n");
	}
	static void popup(String url, int offset) {
		popup(url, offset, V2CSwingUtil
						.getMouseLocationOnScreen(null));
	}
	static void popup(String url, int offset, Point pt) {
		// The suffix "&guid=ON" is exactly 8 characters, which is what is cut off.
		if (url.endsWith("&guid=ON")) {
			url = url.substring(0, url.length()-8);
		}
		// remove client id.
		Matcher matcher = Pattern.compile(
				"&client=[\\w-]+(?=&|$)"
				).matcher(url);
		if (matcher.find()) {
			url = url.substring(0, matcher.start())
					+ url.substring(matcher.end(), url.length());
		}
		if (url.startsWith("http://m.")) {
			// smartphone
			//   URL is replaced with PC version.
			// e.g. replaces
			//   "http: //m.youtube.com/#/watch?v=Qh3pH1UIdJU"
			// with
			//   "http: //www.youtube.com/watch?v=Qh3pH1UIdJU"
			url = "http://www." + url.substring(9);
			offset += 2;
		}
		String ytid = extractID(url, offset, false);
		if (ytid == null) {
			return;
		}
		// One window per video ID: an already open panel is reused instead of opening a second
		// one.
		V2CYTPanel panel = getPanel(ytid);
		if (panel != null) {
			panel.moveToFront();
			return;
		}
		new V2CYTPanel(url, ytid, pt)
				.showDialog();
	}
	static String extractID(String s, int offset, boolean with_site_id) {
		// The ID is 10 to 12 characters of letters, digits, '_' or '-', and must start exactly at
		// offset and end at the end of the string or at a character outside that set.
		Matcher matcher = Pattern.compile(
				"([A-Za-z0-9_-]{10,12})(?:$|[^A-Za-z0-9_-])"
				).matcher(s.substring(offset));
		if (!matcher.lookingAt()) {
			return null;
		}
		String ytid = matcher.group(1);
		if (with_site_id) {
			return sSiteID + ytid;
		}
		return ytid;
	}
	static V2CYTPanel getPanel(String id) {
		return (V2CYTPanel)getPanel(sSiteID, id);
	}
	String sHost;
	String sFMT, sScript, sScript2;
	public V2CYTPanel(String url, String ytid, Point pt) {
		super(url, ytid, pt);
		Matcher matcher = Pattern.compile(
				"http://((?:\\w+\\.)?youtube.com)/"
				).matcher(url);
		if (matcher.lookingAt()) {
			sHost = matcher.group(1);
		} else {
			sHost = "www.youtube.com";
		}
	}
	String getSiteID() { return sSiteID; }
	String getTitlePrefix() {
		return "Youtube - ";
	}
	boolean executeCommand(char ch) {
		// 'G' and 'X' both count as handled, but only 'X' does anything here.
		boolean b = (ch == 'G') ? true : false;
		if (ch == 'X') {
			maximizeDialog();
			b = true;
		}
		return b;
	}
	void showDialog() {
		jDialog = new JFrame(getTitlePrefix() + sID);
		if (!isDialogResizable()) {
			jDialog.setResizable(false);
		}
		if (bRetainBrowser) {
			jDialog.setDefaultCloseOperation(
					JFrame.DO_NOTHING_ON_CLOSE);
		}
		jDialog.setContentPane(this);
		jDialog.addWindowListener(new WindowAdapter() {
			// Stops the page fetch, then either disposes the window or, when the browser is to be
			// kept, detaches it from the panel once, using bClosed to skip repeat closing events.
			public void windowClosing(WindowEvent e) {
				if (thGetKey.isAlive()) {
					thGetKey.interrupt();
				}
				unregisterPanel();
				if (!bRetainBrowser
						|| vWebBrowser == null) {
					disposeLater();
					return;
				}
				if (bClosed) {
					return;
				}
				bClosed = true;
				if (jPanel == null) {
					return;
				}
				jPanel.remove((Component)vWebBrowser);
				remove(jPanel);
			}
		});
		jDialog.pack();
		adjustDialogPosition(true);
		jDialog.setVisible(true);
		thGetKey = new Thread(new Runnable() {
			public void run() {
				int fmt = nFMT;
				// Four passes are enough to try 37, 22, 35 and 18 in turn.
				for (int i = 0; i < 4; i++) {
					String urlstr = "http://" + sHost
							+ "/watch?v=" + sID;
					Matcher matcher = Pattern.compile(
							"&fmt=\\d+"
							).matcher(sURL);
					// A "&fmt=N" already in the link wins over the preferred format and ends the
					// loop after the first fetch.
					boolean fmt_specified = matcher.find();
					String fmt_str;
					if (fmt_specified) {
						fmt_str = matcher.group();
					} else {
						if (fmt <= 0) {
							fmt_str = null;
						} else {
							fmt_str = "&fmt=" + fmt;
						}
					}
					if (fmt_str != null) {
						urlstr += fmt_str;
					}
					// A start time such as "#t=1m30s" at the end of the link is carried over to
					// the watch page URL.
					matcher = Pattern.compile(
							"#t=(?:\\d+h)?(?:\\d+m)?(?:\\d+s)?$"
							).matcher(sURL);
					if (matcher.find()) {
						urlstr += matcher.group();
					}
					String html = V2CHttpUtil.getHTMLFile(
							urlstr, "UTF-8", 2);
					if (Thread.currentThread()
							.isInterrupted()) {
						return;
					}
					if (html == null
							|| !createHTMLFile(html)) {
						setErrorMessage("ビデオ情報の取得に"
								+ "失敗しました。");
					}
					// Finishes when the link named a format, or the page gave a format and either
					// none was asked for or it equals the one asked for. For example, asking for
					// 22 and getting "18" moves on to 35.
					if (fmt_specified 
							|| sFMT != null 
							&& (fmt == 0
								|| V2CMiscUtil
								.parseInt(sFMT)
								== fmt)) {
						createLocalVideoURL();
						break;
					}
					// fall back to the next lower format
					if (fmt == 37) {
						fmt = 22;
					} else if (fmt == 22) {
						fmt = 35;
					} else if (fmt == 35) {
						fmt = 18;
					} else {
						return;
					}
				}
			}
		});
		thGetKey.start();
	}

	JComboBox jcbZoom;
	void maximizeDialog() {
		Rectangle rect = V2CSwingUtil.getScreenBoundsAt(
				jDialog.getLocation());
		jDialog.setSize(rect.width, rect.height);
		jDialog.setLocation(rect.x, rect.y);
	}
	void downloadLink(String arg) {
		String query = "";
		StringBuffer urlbuf = new StringBuffer(
				"http://");
		urlbuf.append(sHost);
		urlbuf.append("/get_video?");
		// Copies the video_id and t parameters, separated by "&amp;", from query into the request;
		// the download is dropped if either is missing.
		Matcher m = Pattern.compile(
				"(?<=(?:^|&amp;))video_id=[^&]+(?=(?:&amp;|$))"
				).matcher(query);
		if (!m.find()) { return; }
		urlbuf.append(m.group());
		urlbuf.append('&');
		m = Pattern.compile(
				"(?<=(?:^|&amp;))t=[^&]+(?=(?:&amp;|$))"
				).matcher(query);
		if (!m.find()) { return; }
		urlbuf.append(m.group());
		String fmt = sFMT;
		String ext = ".flv";
		// Formats 18, 22 and 37 are saved with .mp4, anything else with .flv.
		if (fmt != null && fmt.length() > 0) {
			urlbuf.append("&fmt=");
			urlbuf.append(fmt);
			if (fmt.equals("18")
					|| fmt.equals("22")
					|| fmt.equals("37")) {
				ext = ".mp4";
			}
		}
		// The argument "T" names the file after the video title when one is known; otherwise the
		// ID is used.
		String name = (arg != null && arg.equals("T")
				&& sTitle != null) ?
				sTitle : sID;
		if (name.length() > 250) {
			name = name.substring(0, 250);
		}
		name = V2CLocalFileHandler.checkFileName(name);
		if (name == null || name.length() == 0) {
			name = "unknown";
		}
		name += ext;
		File dir = V2CLocalFileHandler.getObjectSaveDir(
				sYTSaveDirKey);
		JFileChooser fc = V2CSwingUtil.createFileChooser();

		fc.setDialogTitle("保存： " + sID);
		fc.setSelectedFile(new File(dir, name));

		if (fc.showSaveDialog(V2CMain.v2cMain)
				!= JFileChooser.APPROVE_OPTION) {
			return;
		}
		File file = fc.getSelectedFile();
		// Remembers the chosen folder so the next save dialog opens there.
		V2CLocalFileHandler.saveObjectSaveDir(
				sYTSaveDirKey, file, true);
		if (file.exists()) {
			if (!V2CSwingUtil
					.showOKCancelDialog(
						V2CJStr
						.getFileExistsMessage(
							file),
						"Warning",
						JOptionPane.WARNING_MESSAGE)) {
				return;
			}
		}
		V2CDownloader.download(
				urlbuf.toString(), file);
	}

	float fZoomFactor = 1f;
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == jcbZoom) {
			// After a zoom is applied the box is reset to its label entry, so choosing the same
			// zoom again still fires an event.
			int idx = jcbZoom.getSelectedIndex();
			if (idx > 0) {
				// For example, index 3 gives 3 / 2 = 1.5.
				fZoomFactor = ilZoomFactor[idx] / 2f;
				setBrowserSize();
				jDialog.pack();
				adjustDialogPosition(false);
				jcbZoom.setSelectedIndex(0);
			}
			return;
		}
		// Keeps the wide mode toggle in step with bWideMode before the base class handles the
		// other actions.
		V2CAction.setSelected(
				"ToggleYTWideMode", bWideMode);
		super.actionPerformed(e);
	}

	boolean bWideMode = true;
	void seYTWideMode(boolean b) {
		if (b == bWideMode) {
			return;
		}
		bWideMode = b;
		setBrowserSize();
		jDialog.pack();
		adjustDialogPosition(false);
	}
	/**
	 * Only the video area scales with zoom: wh is the height left over after the video, and it
	 * stays fixed. In wide mode ww = 638, wh = 385 - 638*9/16 = 385 - 358 = 27. At zoom 1.5 this
	 * gives w = 957 + 2 = 959 and h = (int)(538.3) + 27 = 565.
	 */
	Dimension calcBrowserSize() {
		int ww = 0;
		int wh = 0;
		int rx, ry;
		if (bWideMode) {
			rx = 16;
			ry = 9;
			ww = nDefaultWideWidth - 2;
			wh = nDefaultWideHeight
					- ww * ry / rx;
		} else {
			rx = 4;
			ry = 3;
			ww = nDefaultWidth - 2;
			wh = nDefaultHeight
					- ww * ry / rx;
		}
		int w = (int)(ww * fZoomFactor) + 2;
		int h = (int)(ry * fZoomFactor * ww / rx) + wh;
		return new Dimension(w, h);
	}
	public boolean willOpenURL(final URL url) {
		if (url != null) {
			final String urlstr = url.toExternalForm();
			// A watch URL ending in "v=null" is refused and not opened.
			if (urlstr.endsWith("/watch?v=null")) {
				return false;
			}
			final int offset
					= V2CMovieUtil.getYTPrefix(
						urlstr);
			// Links the browser would follow to another YouTube video open in their own popup,
			// queued on the event thread, and the browser does not navigate.
			if (offset > 0) {
				SwingUtilities.invokeLater(
						new Runnable() {
					public void run() {
						popup(urlstr, offset);
					}
				});
				return false;
			}
		}
		return true;
	}
	public void run() {
		removeAll();
		V2CWebBrowser wb
				= V2CWebBrowserUtil
					.createJDICWebBrowser(uVideo);
		if (wb != null) {
			vWebBrowser = wb;
			createBPanel();
			wb.setV2CWebBrowserListener(this);
			GridBagConstraints c
					= new GridBagConstraints();

			c.gridx = 0;
			c.gridy = 1;
			c.anchor = GridBagConstraints.CENTER;
			c.insets = new Insets(0, 0, 0, 0);
			c.weightx = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			add(new TitleLabel(sTitle),c);
			c.weightx = 0.0;
			c.fill = GridBagConstraints.NONE;
			c.gridx++;
			jbFunction = new JButton("機能");
			jbFunction.setFocusable(false);
			jbFunction.addActionListener(this);
			c.insets = new Insets(1, 0, 1, 1);
			add(jbFunction, c);

			c.gridx++;
			String[] ss
				= new String[ilZoomFactor.length];
			for(int i=0;i<ss.length;i++) {
				int zf = ilZoomFactor[i];
				// A value of 3 shows as "×1.5"; the -1 entry shows the label text instead.
				ss[i] = (zf > 0) 
						? "×" + zf / 2.0
						: "倍率";
			}
			jcbZoom = V2CSwingUtil
					.createComboBox(ss);
			jcbZoom.setSelectedIndex(0);
			jcbZoom.setFocusable(false);
			jcbZoom.setLightWeightPopupEnabled(false);
			jcbZoom.addActionListener(this);
			add(jcbZoom, c);

			c.gridx++;
			jDialog.pack();
			adjustDialogPosition(false);
			jDialog.setTitle(getTitlePrefix() + sTitle);
			repaint();
		} else {
			setErrorMessage("WebBrowserを作成できませんでした。");
		}
	}
	boolean createHTMLFile(String body) {
		if (body == null) {
			return false;
		}
		String html = body;
		// Returns false when the page has no head or no "fmt_map". The title and head scripts are
		// already set before the format is checked, so they change even when false is returned.
		Matcher matcher = Pattern.compile(
		   "<head>.*?</head>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE
				).matcher(body);
		if (!matcher.find()) {
			return false;
		}
		String header = matcher.group();
		Matcher tmatcher = Pattern.compile(
				"<title>([^<]+)</title>", Pattern.CASE_INSENSITIVE
				).matcher(header);
		String title = null;
		if (tmatcher.find()) {
			String t = tmatcher.group(1);
			// Strips a leading "YouTube -" from the page title, ignoring case, before trimming.
			Matcher m = Pattern.compile(
					"\\s*YouTube\\s*-\\s*(.*)\\s*",
					Pattern.CASE_INSENSITIVE
					).matcher(t);
			if (m.matches()) {
				t = m.group(1);
			}
			title = t.trim();
		}
		if (title == null) {
			title = "タイトル不明";
		}
		setTitle(title);
		System.out.println("title: " + sTitle);
		Matcher matcher3 = Pattern.compile(
				   "<script[\\s>].*?</script>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE
						).matcher(header);
		StringBuffer scbuf = new StringBuffer();
		while (matcher3.find()) {
			scbuf.append(matcher3.group());
		}
		sScript = scbuf.toString();

		body = html.substring(matcher.end());
		// Only the first format in the list is kept. For example, "&fmt_map=35%2F..." sets sFMT to
		// "35", since %2F is an encoded '/'.
		matcher = Pattern.compile(
				"&fmt_map=(\\d+)%2F",
				Pattern.CASE_INSENSITIVE
				).matcher(body);
		if (!matcher.find()) {
			return false;
		}
		sFMT = matcher.group(1);
		System.out.println("sFMT: " + sFMT);
		   matcher3 = Pattern.compile(
				   "<script[\\s>].*?</script>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE
						).matcher(body);
		   scbuf.setLength(0);
		   while (matcher3.find()) {
			   scbuf.append(matcher3.group());
		   }
		   sScript2 = scbuf.toString();

		return true;
	}

	String createHTMLContents() {
		StringBuffer buf = new StringBuffer(10000);
		buf.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">\n");
		buf.append("<html>\n<head>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">\n<title>Youtube - ");
		buf.append(sID);
		buf.append("</title>\n");
		// The base points relative URLs in the copied scripts at the host the page was fetched
		// from.
		buf.append("<base href=\"http://");
		buf.append(sHost);
		buf.append("/\">\n");
		if (sScript != null) {
			buf.append(sScript);
		}
		buf.append("<style type=\"text/css\">html{height:100%;overflow:hidden;}\n");
		buf.append("body{height:100%;margin:0;padding:0;}</style>");
		buf.append("</head>\n");
		// Stretches the element with id "movie_player", if present, to fill the body, which the
		// style above sets to full height without scrolling.
		buf.append("<body onLoad='fp=document.getElementById(\"movie_player\");if(fp){fp.style.width=\"100%\";fp.style.height=\"100%\";};'>\n");

	    if (sScript2 != null) {
	    	buf.append(sScript2);
	    }

	    buf.append("</body>\n</html>\n");
	    
	    System.out.println(buf);
    	return buf.toString();
	}
}
