/*
 * Callbacks for URL opening, document completion and title changes.
 */
package org.welrazo.v2c;

import java.net.URL;

public interface V2CWebBrowserListener {
	boolean willOpenURL(URL url);
	void documentCompleted();
	void titleChange(String title);
}
