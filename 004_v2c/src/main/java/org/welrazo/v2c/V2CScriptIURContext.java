/*
 * Holds request settings a script can fill in: a URL, extra request properties, and a flag for
 * applying the image view URL replacement. Scripts may only add properties and read or set the
 * flag. The URL and the property map are read and set from package code.
 */
package org.welrazo.v2c;

import java.util.HashMap;

public final class V2CScriptIURContext {

    private String sURL;
    private HashMap hmRequestProperty;
    private boolean bReplace;

    String getURL () { return sURL; }
    HashMap getRequestProperties () { return hmRequestProperty; }

    void setURL (String sURL) { this.sURL = sURL; }
    /**
     * The map is created on the first property, so getRequestProperties returns null until one is
     * set. Setting a name again overwrites its earlier value.
     */
    public void setRequestProperty (String sName, String sValue) {
        HashMap hmReqProp = hmRequestProperty;
        if (hmReqProp == null) hmRequestProperty = hmReqProp = new HashMap();
        hmReqProp.put(sName, sValue);
    }

    public boolean getApplyImageViewURLReplace () { return bReplace; }
    public void setApplyImageViewURLReplace (boolean b) { bReplace = b; }
}
