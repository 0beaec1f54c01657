package org.welrazo.v2c;

import java.net.URL;

/**
 * V2CWebBrowserUtil creates instances of this through reflection, from classes it loads out of the
 * JDIC jar at run time.
 */
public interface V2CWebBrowser {

    public void forward();
    public void back();
    public boolean isBackEnabled();
    public boolean isForwardEnabled();
    public void refresh();
    public void stop();
    public void dispose();

    /**
     * When open gets both a URL and content, it uses the URL and ignores the content.
     */
    public void setContent(String content);	
    public String getContent();
    public void setURL(URL url);
    public URL getURL();

    /**
     * Execute a JavaScript statement within a browser's document.
     *
     * @param script  The statement to execute.
     *
     * @return   The return value of the JavaScript code.
     */
    public String executeScript(String script);	

    /**
     * Set the V2CWebBrowserListener.
     *
     * The V2CWebBrowserListener's callback methods are called
     * when the corresponding events take place; for example,
     * when a URL is about to be opened, when a document is
     * completed, or when the title changes.
     */
    public void setV2CWebBrowserListener(V2CWebBrowserListener listener);
}
