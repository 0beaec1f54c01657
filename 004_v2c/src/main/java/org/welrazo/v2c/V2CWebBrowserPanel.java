/*
 * Combines the browser and panel contracts, adding hiding and a key object.
 */
package org.welrazo.v2c;

public interface V2CWebBrowserPanel extends V2CWebBrowser, V2CPanel {
	static final String sUnknownTitle = "名称未設定";
	void hideBrowser();
	V2CWebBrowserKey getKeyObject();
}
