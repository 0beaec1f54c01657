/*
 * Lets a script view and edit a proxy host and port, starting from the values of a given proxy
 * item (none if it is null). getProxyItem turns the edited values into a new proxy item only when
 * they pass isDefined.
 */
package org.welrazo.v2c;

public final class V2CScriptProxy {

    final V2CProxyItem vProxyItem;
    private String sHost;
    private int iPort;

    V2CScriptProxy (V2CProxyItem vProxyItem) {
        this.vProxyItem = vProxyItem;
        if (vProxyItem != null) {
            sHost = vProxyItem.sHost;
            iPort = vProxyItem.nPort;
        }
    }


    /**
     * Clearing both values makes isDefined false, so getProxyItem returns null.
     */
    public void direct () { sHost = null; iPort = 0; }

    public String getHost () { return sHost; }
    public void setHost (String sHost) { this.sHost = sHost; }

    public int getPort () { return iPort; }
    public void setPort (int iPort) { this.iPort = iPort; }


    /**
     * The host must be non-empty and the port must lie in 1..65535. Example: port 0 or 70000 makes
     * getProxyItem return null.
     */
    private boolean isDefined () {
        return sHost != null && sHost.length() > 0
                && iPort > 0 && iPort <= 0xFFFF;
    }

    V2CProxyItem getProxyItem () { return isDefined() ? new V2CProxyItem(sHost, iPort) : null; }
}
