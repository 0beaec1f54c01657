/*
 * Opens a YouTube watch page as a full web page inside its own frame, instead of building a local
 * player page. popup either brings an existing panel for the same video ID to the front or builds
 * the URL and calls showDialog. showDialog then calls run, which creates the native browser and
 * the control row under it. The browser reports back through willOpenURL, titleChange and
 * documentCompleted. checkContents then runs a page script that strips everything but the player
 * and returns the player arguments through the page title, which checkTitle reads.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class V2CFullPageYTPanel extends V2CMoviePanel implements V2CWebBrowserListener {

    static void popup(String sURL, int ePrefix) {
        // Uses the current mouse position as the place where the new frame will appear.
        popup(sURL, ePrefix, V2CSwingUtil.getMouseLocationOnScreen(null));
    }

    static void popup(String sURL, int ePrefix, Point loc) {
        // The ID is taken without the site prefix here, so it is the bare key that is both looked
        // up and appended to a rebuilt mobile URL.
        String sKey = extractID(sURL, ePrefix, false);
        if (sKey == null) {
            return;
        }

        // Only one panel per video is kept: a second request for the same key reuses the
        // registered panel.
        V2CFullPageYTPanel panel = getPanel(sKey);
        if (panel != null) {
            panel.moveToFront();
        } else {
            // A quality parameter is forced only when V2CYTPanel.nFMT is positive, and never when
            // the URL carries a "#t=" start time after its first character.
            boolean bForceFMT = V2CYTPanel.nFMT > 0;

            if (sURL.indexOf("#t=") > 0) {
                bForceFMT = false;
            }

            if (bForceFMT) {
                int eKeyEnd = ePrefix + sKey.length();
                // Skips the insert when some "&fmt=<digits>" already appears at or after the end
                // of the key.
                if (!Pattern.compile("&fmt=\\d+").matcher(sURL).find(eKeyEnd)) {
                    int ix = sURL.indexOf('?');
                    // Inserts only when the '?' comes before the key's end, so the key sits in the
                    // query string. For example, "...watch?v=<11-char key>&feature=x" becomes
                    // "...watch?v=<key>&fmt=<nFMT>&feature=x".
                    if (ix > 0 && ix < eKeyEnd) {
                        StringBuffer sb = new StringBuffer();
                        sb.append(sURL.substring(0, eKeyEnd));
                        sb.append("&fmt=");
                        sb.append(V2CYTPanel.nFMT);
                        sb.append(sURL.substring(eKeyEnd));
                        sURL = sb.toString();
                    }
                }
            }

            // A mobile page URL that carries "&desktop_uri=" is replaced by a plain desktop watch
            // URL built from the key alone, which drops every other parameter.
            if (sURL.startsWith("http://m.youtube.com/watch?") &&
                sURL.indexOf("&desktop_uri=") > 0) {
                sURL = new StringBuffer("http://youtube.com/watch?v=").append(sKey).toString();
            }
            panel = new V2CFullPageYTPanel(sURL, sKey, loc);
            panel.showDialog();
        }
    }

    static String extractID(String sURL, int ePrefix, boolean bAddPrefix) {
        // lookingAt anchors the match at ePrefix. It takes a run of 10 to 12 ID characters that
        // must be followed by the end of the string or a non-ID character. "abcdefghijk&t=1"
        // yields "abcdefghijk". A run of 13 or more ID characters fails every backtrack, and null
        // is returned.
        Matcher m = Pattern.compile("([A-Za-z0-9_-]{10,12})(?:$|[^A-Za-z0-9_-])").matcher(sURL.substring(ePrefix));
        if (!m.lookingAt()) {
            return null;
        }

        String sKey = m.group(1);

        if (bAddPrefix) {
            // With bAddPrefix the result is "YT" plus the key, which is the form used as the
            // registry key.
            sKey = new StringBuffer().append(sSiteID).append(sKey).toString();
        }
        return sKey;
    }

    static V2CFullPageYTPanel getPanel(String sKey) {
        return (V2CFullPageYTPanel)getPanel(sSiteID, sKey);
    }

    static final String sSiteID = "YT";
    private static final String sYTSaveDirKey = "YTSaveDir";
    private static final String sConfKey = "Movie.YTConf";

    /**
     * Entry 0 matches the combo's label item and is never applied. Every other entry is twice the
     * zoom factor, so the choices are 0.5, 1, 1.5, 2, 3 and 5.
     */
    private static final int[] ilZoomFactor = { -1, 1, 2, 3, 4, 6, 10 };

    JComboBox jcbZoom;
    TitleLabel tlTitleLabel;
    boolean bContentsChecked;
    boolean bTitleSet;
    /**
     * Set true by checkContents. BPanelLayout reads it to switch the browser from its hidden
     * preload position to filling the panel.
     */
    boolean bNormalLocation;
    boolean bWrapper;
    float fZoomFactor = 1.0f;
    boolean bWideMode = true;
    V2CProperty vpSWFArg;
    String sHost;

    public V2CFullPageYTPanel(String sURL, String sKey, Point loc) {
        super(sURL, sKey, loc);
        Matcher m = Pattern.compile("http://((?:\\w+\\.)?youtube.com)/").matcher(sURL);
        if (m.lookingAt()) {
            sHost = m.group(1);
        } else {
            sHost = "www.youtube.com";
        }
    }

    String getSiteID() {
        return "YT";
    }

    String getTitlePrefix() {
        return "YouTube - ";
    }

    /**
     * Returns true when the key is handled. 'G' is accepted without any action, and 'X' fills the
     * screen the frame is on.
     */
    boolean executeCommand(char c) {
        boolean bMatch = false;

        if (c == 'G') {
            bMatch = true;
        }

        if (c == 'X') { //maximize dialog
            maximizeDialog();
            bMatch = true;
        }
        return bMatch;
    }

    void showDialog() {
        jDialog = new JFrame(new StringBuffer(getTitlePrefix()).append(sID).toString());
        // When the browser is retained, the frame is not hidden or disposed on close. The listener
        // below detaches the browser instead.
        if (bRetainBrowser) {
            jDialog.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        }
        jDialog.setContentPane(this);
        jDialog.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                unregisterPanel();
                if (bRetainBrowser && vWebBrowser != null) {
                    // The bClosed guard makes the detach happen only once, even if closing is
                    // requested again.
                    if (bClosed) { //すでに次回用に待機中
                    } else {
                        bClosed = true;
                        // Removes the native browser and the BPanel from this panel so the browser
                        // component survives the close and can be reused.
                        Component comp = (Component)vWebBrowser;
                        Container containerParent = comp.getParent();
                        if (containerParent != null) {
                            containerParent.remove(comp);
                        }
                        if (jPanel != null) {
                            V2CFullPageYTPanel.this.remove(jPanel);
                        }
                    }
                } else {
                    disposeLater();
                }
            }
        });
        registerPanel();
        try {
            // A malformed URL leaves uVideo as it was, and run then passes that value to the
            // browser factory.
            uVideo = new URL(sURL);
        } catch (MalformedURLException mfuex) {
        }
        // run must come before pack so that the frame is sized to the browser and the control row
        // it adds.
        run();
        jDialog.pack();
        adjustDialogPosition(true);
        jDialog.setVisible(true);
    }

    void maximizeDialog() {
        // Uses the bounds of the screen that holds the frame's current top-left corner, so on
        // several monitors the frame fills its own screen.
        Rectangle r = V2CSwingUtil.getScreenBoundsAt(jDialog.getLocation());
        jDialog.setSize(r.width, r.height);
        jDialog.setLocation(r.x, r.y);
    }

    /**
     * Finds 'movie_player', or else 'watch-player', and walks up through its ancestors. At each
     * level it makes the element fill its parent and hides every sibling element, so only the
     * player is left showing. It then writes the player's 't' and 'fmt_map' arguments into
     * document.title behind "SWFARGS:", separated by a literal backslash-n that checkTitle turns
     * back into a newline.
     */
    private static final String sFillScript =
        "function filljdicarea(){var e,ep,ec;" +
        "e=document.getElementById('movie_player');" +
        "if(!e){e=document.getElementById('watch-player');};" +
        "while(e){" +
            "if(e.style){e.style.margin='0';e.style.padding='0';e.style.width='100%';e.style.height='100%';};" +
            "ep=e.parentNode;" +
            "if(ep){" +
                "for(var i=0;i<ep.childNodes.length;i++){" +
                    "ec=ep.childNodes[i];if((ec!==e)&&(ec.nodeType==1)){ec.style.display='none';};" +
                "};" +
            "};" +
            "e=ep;" +
        "};" +
        "if(yt.getConfig){" +
            "var sa=yt.getConfig('SWF_ARGS');" +
            "if(sa){" +
                "document.title='SWFARGS:t='+sa['t']+'\\\\nfmt_map='+sa['fmt_map']" +
            "}" +
        "};" +
    "};" +
    "filljdicarea();";

    void createBPanel() {//override
        jPanel = new BPanel();
        setBrowserSize();
        Dimension d = jPanel.getPreferredSize();
        int nWidth = d.width;
        int nHeight = d.height;
        ((Component)vWebBrowser).setBounds(0, 0, nWidth, nHeight);
        addBrowserPanel();
    }

    void setTitleLabel(String sTitle) {
        setTitle(sTitle);
        tlTitleLabel.setText(sTitle);
        if (vMovieMenuItem != null) {
            vMovieMenuItem.setMovieTitle(sTitle);
        }
    }

    void checkContents() {
        // The checkContents pass runs once per panel, even though documentCompleted and, on Mac,
        // titleChange can both request it.
        if (bContentsChecked) {
            return;
        }

        bContentsChecked = true;

        int nSeek = 0;
        Matcher m = Pattern.compile("#t=(?:(\\d+)m)?(\\d+)s?$").matcher(sURL);
        // A URL ending in a "#t=" time such as "#t=1m30s" sets nSeek to -1, so no seek call is
        // added. Any other URL gets a seekTo(0) call on the player.
        if (m.find()) {
            nSeek = -1;
        }

        String sScript;
        if (nSeek >= 0) {
            sScript = new StringBuffer().
                append("if(e0){e0.seekTo(").
                append(nSeek).
                append(",true);};").
            toString();
        } else {
            sScript = "";
        }

        // Does the same work as sFillScript, but also keeps the first player element in e0 so that
        // the optional seek call placed inside the function can reach it.
        sScript = new StringBuffer().
            append("function filljdicarea(){var e,e0,ep,ec;" +
                   "e=document.getElementById('movie_player');" +
                   "if(!e){e=document.getElementById('watch-player');};" +
                   "e0=e;" +
                   "while(e){" +
                       "if(e.style){e.style.margin='0';e.style.padding='0';e.style.width='100%';e.style.height='100%';};" +
                       "ep=e.parentNode;" +
                       "if(ep){" +
                           "for(var i=0;i<ep.childNodes.length;i++){" +
                               "ec=ep.childNodes[i];if((ec!==e)&&(ec.nodeType==1)){ec.style.display='none';};" +
                           "};" +
                       "};" +
                       "e=ep;" +
                   "};" +
                   "if(yt.getConfig){" +
                       "var sa=yt.getConfig('SWF_ARGS');" +
                       "if(sa){" +
                           "document.title='SWFARGS:t='+sa['t']+'\\\\nfmt_map='+sa['fmt_map']" +
                       "}" +
                   "};").
            append(sScript).
            append("};filljdicarea();").
            toString();

        if (V2CApp.isWinType()) {
            // On Windows the page's root element also gets overflow hidden, which removes its
            // scrollbars.
            sScript = new StringBuffer().
                append("document.body.parentNode.style.overflow='hidden';").
                append(sScript).
                toString();
        }

        vWebBrowser.executeScript(sScript);
        // After this the layout stretches the browser over the whole panel instead of keeping it
        // hidden.
        bNormalLocation = true;
        jPanel.revalidate();
        jPanel.repaint();
        if (V2CApp.isMacintosh()) {
            // On Mac the fill script is run again on a single-shot 500 ms timer that restarts
            // itself while the count is below 5. That gives six extra runs about half a second
            // apart.
            Timer t = new Timer(500, new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    vWebBrowser.executeScript(sFillScript);
                    if (nMacFillScriptCount < 5) {
                        nMacFillScriptCount++;
                        ((Timer)e.getSource()).start();
                    }
                }
            });

            t.setRepeats(false);
            t.start();
        }
    }

    /**
     * Counts the Mac timer restarts. It is never reset, but checkContents runs only once.
     */
    int nMacFillScriptCount;

    void checkTitle(String sTitle) {
        if (sTitle == null) {
            return;
        }

        if (sTitle.startsWith("SWFARGS:")) {
            // Drops the 8-character "SWFARGS:" marker and turns each literal backslash-n into a
            // newline before the text is parsed into vpSWFArg. A title used this way never becomes
            // the window title.
            sTitle = V2CMiscUtil.replaceAll(sTitle.substring(8), "\\n", "\n");
            this.vpSWFArg = new V2CProperty(sTitle);
            return;
        }

        String sCheck = getTitlePrefix();
        // Only the first title that starts with "YouTube - " in any letter case and has text after
        // it is used. "YouTube - Cat video" sets the frame title to the full string and the label
        // to "Cat video".
        if (!bTitleSet && sTitle.toUpperCase().startsWith(sCheck.toUpperCase()) && sTitle.length() > sCheck.length()) {
            jDialog.setTitle(sTitle);
            setTitleLabel(sTitle.substring(sCheck.length()));
            bTitleSet = true;
        }
    }

    public void titleChange(String sTitle) {
        checkTitle(sTitle);
        // On Mac a title change also triggers the content pass. The bContentsChecked guard keeps
        // it to a single run.
        if (V2CApp.isMacintosh()) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    checkContents();
                }
            });
        }
    }

    public void documentCompleted() {
        // Deferred to the Swing event thread because the browser calls the listener from its own
        // thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                checkContents();
            }
        });
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == jcbZoom) {
            int ix = jcbZoom.getSelectedIndex();
            // Resetting the selection to 0 below fires this listener again with index 0, and this
            // check ignores it. The reset also lets the same factor be picked again.
            if (ix > 0) {
                int nf = ilZoomFactor[ix];
                // For example, index 3 gives 3/2 = 1.5.
                fZoomFactor = (float)nf/2.0f;
                setBrowserSize();
                jDialog.pack();
                adjustDialogPosition(false);
                jcbZoom.setSelectedIndex(0);
            }
        } else {
            // Syncs the toggle action's checked state with bWideMode before the inherited menu
            // handling runs.
            V2CAction.setSelected("ToggleYTWideMode", bWideMode);
            super.actionPerformed(e);
        }
    }

    void seYTWideMode(boolean b) {
        // Resizing and repacking happen only when the mode really changes.
        if (b == bWideMode) {
            return;
        }

        bWideMode = b;
        setBrowserSize();
        jDialog.pack();
        adjustDialogPosition(false);
    }

    Dimension calcBrowserSize() {
        int nWid;
        int nHei;
        int nBorder = 2;
        int nWidRatio;
        int nHeiRatio;

        if (bWideMode) {
            nWidRatio = 16;
            nHeiRatio = 9;
            nWid = V2CYTPanel.nDefaultWideWidth - nBorder;
            // nHei first becomes the non-video height, which is the default panel height minus the
            // video height implied by the aspect ratio. Only the video part is then scaled. With a
            // 642×400 wide default and zoom 1.5: nWid=640, extra = 400-360 = 40, height = 540+40 =
            // 580, width = 960+2 = 962.
            nHei = V2CYTPanel.nDefaultWideHeight - (nHeiRatio * nWid / nWidRatio);
        } else {
            nWidRatio = 4;
            nHeiRatio = 3;
            nWid = V2CYTPanel.nDefaultWidth - nBorder;
            nHei = V2CYTPanel.nDefaultHeight - (nHeiRatio * nWid / nWidRatio);
        }

        nHei = (int)(nHeiRatio * fZoomFactor * nWid / nWidRatio) + nHei;
        nWid = (int)(nWid * fZoomFactor) + nBorder;

        return new Dimension(nWid, nHei);
    }

    /**
     * Lays out only the first child, which is the browser component. Any further children are
     * ignored.
     */
    class BPanelLayout implements LayoutManager {
        public void addLayoutComponent(String name, Component comp) {            
        }

        public void removeLayoutComponent(Component comp) {
        }

        public Dimension preferredLayoutSize(Container parent) {
            Component comp = parent.getComponentCount() > 0 ? parent.getComponent(0) : null;
            // With no child, the preferred size falls back to the 100×100 minimum.
            return comp != null ? comp.getPreferredSize() : minimumLayoutSize(parent);
        }

        public Dimension minimumLayoutSize(Container parent) {
            return new Dimension(100, 100);
        }

        public void layoutContainer(Container parent) {
            synchronized (parent.getTreeLock()) {
                Component comp = parent.getComponentCount() > 0 ? parent.getComponent(0) : null;
                if (comp == null) {
                    return;
                }
                if (bNormalLocation) {
                    comp.setBounds(0, 0, parent.getWidth(), parent.getHeight());
                } else {
                    Dimension d = comp.getPreferredSize();
                    // Before checkContents has run, the browser keeps its preferred size but is
                    // shifted up and left by its current size less one pixel. The page loads while
                    // nearly all of it stays outside the panel.
                    comp.setBounds(1 - comp.getWidth(), 1 - comp.getHeight(), d.width, d.height);
                }
            }
        }
    }

    class BPanel extends JPanel implements Runnable {
        boolean bAdded;

        BPanel() {
            super(new BPanelLayout());
            setBackground(Color.WHITE);
        }

        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            // The browser is added only after the panel has first painted, and then later on the
            // event thread. The bAdded flag makes this happen exactly once.
            if (!bAdded) {
                bAdded = true;
                SwingUtilities.invokeLater(this);
            }
        }

        public void run() {
            add((Component)vWebBrowser);
            revalidate();
            repaint();
        }
    }

    public boolean willOpenURL(URL u) {
        if (u != null) {
            final String sURL = u.toExternalForm();
            // Navigation to the panel's own URL, or to a URL that getYTPrefix does not recognise,
            // is allowed. A different YouTube URL is blocked and opened in its own popup frame
            // instead.
            if (!sURL.equals(V2CFullPageYTPanel.this.sURL)) {
                final int e = V2CMovieUtil.getYTPrefix(sURL);
                if (e > 0) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            popup(sURL, e);
                        }
                    });
                    return false;
                }
            }
        }
        return true;
    }

    public void run() {
        // Clears any previous content before building the browser and the control row.
        removeAll();
        V2CWebBrowser b = V2CWebBrowserUtil.createJDICWebBrowser(uVideo);
        if (b != null) {
            vWebBrowser = b;
            createBPanel();
            b.setV2CWebBrowserListener(this);

            GridBagConstraints gc = new GridBagConstraints();
            gc.gridx = 0;
            // The controls sit on grid row 1, left to right: a title label that stretches
            // horizontally, the function button, then the zoom combo.
            gc.gridy = 1;
            gc.anchor = GridBagConstraints.CENTER;
            gc.insets = new Insets(0, 0, 0, 0);
            gc.weightx = 1.0;
            gc.fill = GridBagConstraints.HORIZONTAL;

            // Placeholder text ("fetching video info…"). setTitleLabel replaces it once checkTitle
            // sees the page title.
            tlTitleLabel = new TitleLabel("ビデオ情報取得中…");
            add(tlTitleLabel, gc);

            gc.weightx = 0;
            gc.fill = GridBagConstraints.NONE;
            gc.gridx++;

            jbFunction = new JButton("機能");
            jbFunction.setFocusable(false);
            jbFunction.addActionListener(this);
            gc.insets = new Insets(1, 0, 1, 1);
            add(jbFunction, gc);
            gc.gridx++;

            String sItems[] = new String[ilZoomFactor.length];
            for (int i=0; i<sItems.length; i++) {
                int nf = ilZoomFactor[i];
                // Item 0 reads "倍率" (zoom). The others read "×0.5", "×1.0", "×1.5", "×2.0", "×3.0"
                // and "×5.0".
                sItems[i] = nf > 0 ? new StringBuffer("×").append(nf / 2.0).toString() : "倍率";
            }

            JComboBox jcb = V2CSwingUtil.createComboBox(sItems);
            this.jcbZoom = jcb;
            jcb.setSelectedIndex(0);
            jcb.setFocusable(false);
            // A heavyweight popup lets the list show over the native browser component.
            jcb.setLightWeightPopupEnabled(false);
            jcb.addActionListener(this);
            add(jcb, gc);
            gc.gridx++;
            jDialog.pack();

            adjustDialogPosition(false);

            repaint();
        } else {
            // Shows the message "could not create WebBrowser" in place of the page when the
            // browser factory returns null.
            setErrorMessage("WebBrowserを作成できませんでした。");
        }
    }

    /**
     * Always returns false: no local HTML file is written, because the page is loaded straight
     * from the URL.
     */
    boolean createHTMLFile(String sVideo) {//override
        return false;
    }

    String createHTMLContents() {//override
        return "";
    }
}
