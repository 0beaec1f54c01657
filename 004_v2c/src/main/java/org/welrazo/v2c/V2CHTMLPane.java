/*
 * Renders HTML text, or loads a URL, in a read-only editor pane. Hovering a link shows the URL as
 * a temporary message. If the link parses to responses of a thread that can be loaded, a popup is
 * scheduled through one static Timer shared by every pane. Clicks and form submissions go to the
 * attached eval script when it asks for them, and clicks otherwise open the link. The custom
 * editor kit builds documents whose style sheet swaps in a Japanese font on UNIX when the default
 * font cannot show Japanese.
 */
package org.welrazo.v2c;

import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.Timer;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

public class V2CHTMLPane extends JEditorPane implements HyperlinkListener {
    
    private static final Insets insMargin = new Insets(10, 10, 10, 10);
    
    /**
     * These statics are shared by all panes, so only the target of the most recent hover is popped
     * up.
     */
    private static Timer vPopupTimer;
    private static V2CThreadPanel vPopupThreadPanel;
    private static int[] ilPopupRes;
    private static Point vPopupPoint;
    
    private static void stopPopupTimer() {
        Timer vPopupTimer = V2CHTMLPane.vPopupTimer;
        if (vPopupTimer != null && vPopupTimer.isRunning()) {
            vPopupTimer.stop();
        }
    }
    
    boolean bAntiAliasing;
    boolean bAllowIntBrowser;
    boolean bLinkEntered;
    boolean bAlreadyPainted;
    
    /**
     * May be null; then form events are ignored and clicks open links directly.
     */
    final V2CEvalScript vEvalScript;
    
    public V2CHTMLPane() {
        this(null, false, null);
    }
    
    public V2CHTMLPane(String sText) {
        this(sText, false, null);
    }
    
    public V2CHTMLPane(URL url) {
        // A URL is loaded as a page rather than set as HTML text.
        this(url == null ? null : url.toExternalForm(), true, null);
    }
    
    public V2CHTMLPane(String sText, V2CEvalScript vEvalScript) {
        this(sText, false, vEvalScript);
    }
    
    public V2CHTMLPane(String sTextOrURL, boolean bInitWithURL, V2CEvalScript vEvalScript) {
        this.vEvalScript = vEvalScript;
        MyEditorKit editorKit = new MyEditorKit();
        // With automatic submission off, a form submit is delivered to hyperlink listeners as an
        // event, which hyperlinkUpdate passes to the script.
        if (vEvalScript != null && vEvalScript.getTrapFormSubmission()) {
            V2CJ2SE5Util.setAutoFormSubmission(editorKit, false);
        }
        setEditorKit(editorKit);
        // Display properties are honored only for text content, and only once the application has
        // initialized.
        if (!bInitWithURL && V2CApp.hasInitialized()) {
            setHonorDisplayProperties(true);
        }
        if (!bInitWithURL) {
            setMargin(insMargin);
            setContentType("text/html");
        }
        setEditable(false);
        addMouseListener(new V2CTCPopupListener(this));
        if (sTextOrURL != null) {
            if (bInitWithURL) {
                try {
                    // A failed page load is ignored, and the pane stays empty.
                    setPage(sTextOrURL);
                } catch (Exception e) {}
            } else {
                doSetText(sTextOrURL);
            }
        }
    }
    
    void setHonorDisplayProperties(boolean bHonor) {
        // Does nothing before Java 1.5.
        if (!V2CApp.javaVersionEqualOrGreaterThan(1, 5)) return;
        if (bHonor) {
            setForeground(V2CThreadStyle.getDefaultForeground());
            setBackground(V2CThreadStyle.getDefaultBackground());
            setFont(V2CSSFont.getDefaultFont().getAwtFont());
        } else {
            // Null colors make the component inherit them from its parent again.
            setForeground(null);
            setBackground(null);
        }
        V2CJ2SE5Util.setHonorDisplayProperties(this, bHonor);
    }
    
    void listenToHyperlinkEvent(boolean bAllowIntBrowser) {
        addHyperlinkListener(this);
        this.bAllowIntBrowser = bAllowIntBrowser;
    }
    
    void doSetText(String sText) {
        setText(sText);
    }
    
    /**
     * テキストをコピーする。
     */
    void copyText() {
        // With no selection, everything is selected briefly to read the whole text, then the
        // selection collapses to the start.
        String str = getSelectedText();
        if (str == null) {
            selectAll();
            str = getSelectedText();
            select(0, 0);
        }
        V2CMain.copyString(str);
    }
    
    void setAntiAliasing(boolean bAntiAliasing) {
        this.bAntiAliasing = bAntiAliasing;
    }
    
    public void paintComponent(final Graphics g) {
        // On the first paint inside a scroll pane, painting is skipped; a scroll to the top-left
        // corner is queued and a repaint requested, so the content is first drawn from its top.
        if (!bAlreadyPainted) {
            bAlreadyPainted = true;
            if (V2CSwingUtil.getParentScrollPane(this) != null) {
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        scrollRectToVisible(new Rectangle(0, 0, 1, 1));
                    }
                });
                repaint();
                return;
            }
        }
        if (bAntiAliasing) {
            Graphics2D g2 = (Graphics2D)g;
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        }
        super.paintComponent(g);
    }
    
    public void hyperlinkUpdate(HyperlinkEvent event) {
        HyperlinkEvent.EventType type = event.getEventType();
        URL url = event.getURL();
        // Form submissions are handled before the null URL check, because they go to the script or
        // are dropped.
        if (V2CApp.javaVersionEqualOrGreaterThan(1, 5) &&
            V2CJ2SE5Util.isFormSubmittedEvent(event)) {
            V2CEvalScript vEvalScript = this.vEvalScript;
            if (vEvalScript != null) {
                try {
                    // A clone is used so that setOriginalPopup does not alter the shared script;
                    // if cloning is unsupported, the original is used.
                    vEvalScript = (V2CEvalScript)vEvalScript.clone();
                } catch (CloneNotSupportedException e) {}
                vEvalScript.setOriginalPopup(this);
                V2CScriptUtil.formSubmitted(vEvalScript,
                                            url,
                                            V2CJ2SE5Util.getFormMethod(event),
                                            V2CJ2SE5Util.getFormData(event));
            }
            return;
        }
        if (url == null) return;
        String surl = url.toString();
        if (type == HyperlinkEvent.EventType.ENTERED) {
            bLinkEntered = true;
            // The decoded URL is cut at its first newline for the message; if decoding gives null,
            // the raw URL is shown.
            String sEnteredLinkURL = V2CMiscUtil.maybeGetURLDecodedString(surl);
            if (sEnteredLinkURL != null) {
                int nLfPos = sEnteredLinkURL.indexOf('\n');
                if (nLfPos >= 0) {
                    sEnteredLinkURL = sEnteredLinkURL.substring(0, nLfPos);
                }
            } else {
                sEnteredLinkURL = surl;
            }
            V2CMain.setTempMessage(sEnteredLinkURL, this);
            V2CParseLinkResult parseResult = new V2CParseLinkResult(url);
            // A popup is scheduled only when the link parses to at least one response number and
            // its thread panel can be loaded.
            if (parseResult.parse(true)) {
                int[] ilRes = parseResult.getResNumbers();
                if (ilRes != null && ilRes.length > 0) {
                    V2CThreadPanel vThreadPanel =
                        V2CThreadPanel.loadThreadIfNotLoaded(parseResult.getThreadItem());
                    if (vThreadPanel != null) {
                        Point vLocation = V2CSwingUtil.getMouseLocationOnScreen(null);
                        // The popup is placed 15 pixels up and left of the pointer.
                        vLocation.x -= 15;
                        vLocation.y -= 15;
                        // ポップアップに必要な情報をセットする。
                        vPopupThreadPanel = vThreadPanel;
                        ilPopupRes = ilRes;
                        vPopupPoint = vLocation;
                        int nPopupDelay = V2CAbstractThreadPanel.nPopupDelay;
                        Timer timer = vPopupTimer;
                        // The existing timer is reused: a running one is stopped so the countdown
                        // restarts, and its delay is synced with the current popup delay.
                        if (timer != null) {
                            // ポップアップが既に要求されていたらやめる。
                            if (timer.isRunning()) {
                                timer.stop();
                            }
                            // 必要ならディレイも設定し直しておく。
                            if (timer.getDelay() != nPopupDelay) {
                                timer.setDelay(nPopupDelay);
                            }
                        } else {
                            ActionListener vAction = new ActionListener() {
                                public void actionPerformed(ActionEvent event) {
                                    // Stopping on the first tick makes the repeating Swing timer
                                    // fire only once per start.
                                    vPopupTimer.stop();
                                    V2CThreadPanel vThreadPanel = vPopupThreadPanel;
                                    int[] ilRes = ilPopupRes;
                                    Point vLocation = vPopupPoint;
                                    if (vThreadPanel != null && ilRes != null && vLocation != null) {
                                        vThreadPanel.popupRes(ilRes, vLocation, -1);
                                    }
                                }
                            };
                            timer = new Timer(nPopupDelay, vAction);
                            vPopupTimer = timer;
                        }
                        timer.start();
                    }
                }
            }
        } else if (type == HyperlinkEvent.EventType.EXITED) {
            bLinkEntered = false;
            V2CMain.endTempMessage(this);
            // Leaving the link cancels a pending popup.
            stopPopupTimer();
        } else if (type == HyperlinkEvent.EventType.ACTIVATED) {
            stopPopupTimer();
            // A click is acted on only after an ENTERED event for the link, and only until the
            // next EXITED.
            if (!bLinkEntered) return;
            V2CEvalScript vEvalScript = this.vEvalScript;
            if (vEvalScript != null && vEvalScript.getRedirectURL()) {
                try {
                    vEvalScript = (V2CEvalScript)vEvalScript.clone();
                } catch (CloneNotSupportedException e) {}
                vEvalScript.setOriginalPopup(this);
                V2CScriptUtil.redirectURL(vEvalScript, url);
            } else {
                V2CMiscUtil.openUnknownLink(surl, true, false, bAllowIntBrowser, true);
            }
        }
    }
    
    boolean isLinkEntered() {
        return bLinkEntered;
    }
    
    private static class MyStyleSheet extends StyleSheet {
        
        /**
         * Checked once when the class loads; other platforms skip the substitution.
         */
        static boolean bUNIX = V2CApp.isUNIX();
        String sJapaneseFontName;
        /**
         * Starts true; findJapaneseFont clears it first, so a failed search is not repeated for
         * later fonts.
         */
        boolean bJapaneseFontExists = true;
        
        public Font getFont(AttributeSet set) {
            if (!bUNIX) return super.getFont(set);
            // デフォルト
            Font font = super.getFont(set);
            // 日本語を表示できないフォントなら日本語フォントに置き換える。
            if (bJapaneseFontExists && !font.canDisplay('亜')) {
                if (sJapaneseFontName == null) findJapaneseFont();
                if (sJapaneseFontName != null) {
                    // The substitute keeps the original style and size.
                    font = getFont(sJapaneseFontName, font.getStyle(), font.getSize());
                }
            }
            return font;
        }
        
        void findJapaneseFont() {
            bJapaneseFontExists = false;
            Font vJapaneseFont = null;
            // Search order: the ThreadDefault base font, then the default base font, then a
            // physical Japanese font.
            V2CBaseFont vThreadDefaultFont = V2CBaseFont.getBaseFont("ThreadDefault");
            if (vThreadDefaultFont == null) {
                vThreadDefaultFont = V2CBaseFont.getDefaultBaseFont();
            }
            if (vThreadDefaultFont != null) {
                vJapaneseFont = vThreadDefaultFont.getFont();
            }
            if (vJapaneseFont == null) {
                vJapaneseFont = V2CBaseFont.findJapanesePhysicalFont();
            }
            if (vJapaneseFont != null) {
                sJapaneseFontName = vJapaneseFont.getFamily();
                bJapaneseFontExists = true;
            }
        }
    }
    
    private static class MyEditorKit extends HTMLEditorKit {
        
        public Document createDefaultDocument() {
            StyleSheet styles = new MyStyleSheet();
            // The kit's shared style sheet is linked into each new per-document sheet.
            styles.addStyleSheet(getStyleSheet());
            
            HTMLDocument doc = new HTMLDocument(styles);
            // Charset meta tags in the HTML are ignored instead of causing a reload with another
            // encoding.
            doc.putProperty("IgnoreCharsetDirective", Boolean.TRUE);
            doc.setParser(getParser());
            // A non-negative priority makes setPage load the document on a background thread.
            doc.setAsynchronousLoadPriority(4);
            doc.setTokenThreshold(100);
            return doc;
        }
    }
}
