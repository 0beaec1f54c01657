/*
 * Wraps one response of a thread for scripts, reading its name, mail, date, ID, message, links and
 * NG state from the response item and the owning script thread. A replacement name, mail or
 * message set by a script is kept in fields for package code to read and is not written into the
 * item. Changes to shared state, namely hiding a response, NG IDs and labels, go through
 * V2CScriptApp.performPrivilegedEDTAction. NGAction chooses its work by an action code. A raw flag
 * switches getName, getTimeid and getMessage between formatted and raw item data.
 */
package org.welrazo.v2c;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;

public final class V2CScriptRes {

    /**
     * Returns null unless both the item and the thread are given. This is why getNgOrigin yields
     * null when getRecCauseResItem returns null.
     */
    static V2CScriptRes createScriptRes (V2CResItem vResItem, V2CScriptThread vThread) {
        return vResItem != null && vThread != null ? new V2CScriptRes(vResItem, vThread) : null;
    }


    private final V2CResItem vResItem;
    private final V2CScriptThread vScriptThread;
    /**
     * Fixed at construction by whether the item is a tweet. It disables the NG changes and enables
     * the Twitter getters.
     */
    private final boolean bTwitter;
    private boolean bRaw;
    private int nCheckType;

    /**
     * Takes three values: 0 while setNanasi has not been called, 1 for true and -1 for false. This
     * lets package code tell an unset value from false.
     */
    private byte bNanasi;
    private boolean bAA;
    private V2CScriptNGItem vNGItem;
    private String sReplacedName;
    private String sReplacedMail;
    private String sReplacedMessage;

    private V2CScriptRes (V2CResItem vResItem, V2CScriptThread vScriptThread) {
        this.vResItem = vResItem;
        this.vScriptThread = vScriptThread;
        bTwitter = vResItem instanceof V2CTweetItem;
    }
    public boolean getTwitter () { return bTwitter; }

    void setRaw (boolean b) { bRaw = b; }
    /**
     * Changing the check type also discards any NG marker the script set earlier.
     */
    void setCheckType (int i) { nCheckType = i; resetNG(); }
    public int _getCheckType () { return nCheckType; }
    public V2CScriptResCheckContext _getResCheckContext () {
        return vScriptThread._getResCheckContext();
    }

    V2CResItem getResItem () { return vResItem; }
    public V2CScriptBBS getBbs () { return vScriptThread.getBbs(); }

    public void setNanasi (boolean b) { bNanasi = b ? (byte)1 : (byte)-1; }
    byte isNanasi () { return bNanasi; }
    public void setAA (boolean b) { bAA = b; }
    boolean isAA () { return bAA; }

    V2CScriptNGItem getNGItem () { return vNGItem; }
    public void setNGRes () { setNGRes(true, false); }
    public void setNGRes (boolean bTemp) { setNGRes(true, bTemp); }
    public void resetNGRes () { setNGRes(false, false); }
    public void setNoNGRes () { setNGRes(false, true); }
    /**
     * Does nothing for tweets, new threads and threads under check. Otherwise NGAction with code 0
     * receives bSetNG as its hide flag and bTemp as its transparency flag, so setNoNGRes passes
     * hide false and transparent true.
     */
    private void setNGRes (boolean bSetNG, final boolean bTemp) {
        if (bTwitter || vScriptThread.isNewThread() || vScriptThread.isChecking()) return;

        V2CScriptApp.performPrivilegedEDTAction(new NGAction(0, bSetNG, bTemp, 0));
    }

    public void resetNG () { vNGItem = null; }
    public void setNG (String sReason) { setNG(sReason, false, 0); }
    public void setNG (String sReason, boolean bTransparent) { setNG(sReason, bTransparent, 0); }
    /**
     * Only records a script marker in vNGItem. The item's own NG state, which isNG and the getters
     * below read, is not changed here.
     */
    public void setNG (String sReason, boolean bTransparent, int iWeight) {
        vNGItem = new V2CScriptNGItem(sReason, bTransparent, iWeight);
    }

    boolean isNG () { return !vResItem.isNotNG(); }
    public boolean getNg () { return isNG(); }
    /**
     * Transparent only when the response is NG at all.
     */
    public boolean getNgTransparent () { return isNG() && vResItem.isTransparentNG(); }
    public int getWeight () { return vResItem.getNGWeight(); }
    public String getNgReason () { return isNG() ? vResItem.getNGReasonString() : null; }
    /**
     * Wraps the item that caused this response's recursive NG, sharing this script thread.
     */
    public V2CScriptRes getNgOrigin () {
        return createScriptRes(vResItem.getRecCauseResItem(), vScriptThread);
    }

    public void addNGID () { addNGID(true, false, 0); }
    public void addNGID (boolean bTransparent) { addNGID(true, bTransparent, 0); }
    public void addNGID (boolean bTransparent, int iWeight) { addNGID(true, bTransparent, iWeight); }
    public void removeNGID () { addNGID(false, false, 0); }
    /**
     * Besides the tweet and thread-state guards, an ID of four characters or fewer is skipped,
     * here and again inside NGAction. Example: "abcd" is ignored and "abcde" goes ahead. The flag
     * b decides between adding and removing.
     */
    private void addNGID (final boolean b, final boolean bTransparent, final int iWeight) {
        if (bTwitter || vScriptThread.isNewThread() || vScriptThread.isChecking()) return;

        String sID = vResItem.getIDForDupCheck();
        if (sID == null || sID.length() <= 4) return;

        V2CScriptApp.performPrivilegedEDTAction(new NGAction(1, b, bTransparent, iWeight));
    }


    public V2CScriptThread getThread () { return vScriptThread; }
    public int getIndex () { return vResItem.getResIndex(); }
    /**
     * The index is zero-based and the number one-based, so index 0 is number 1.
     */
    public int getNumber () { return getIndex() + 1; }

    public V2CScriptResLabel getResLabel () {
        V2CResLabel vResLabel = vResItem.getResLabel();
        // Only parent labels are exposed; any other label, or none, gives null.
        return vResLabel != null && vResLabel.isParent() ? V2CScriptResLabel.get(vResLabel) : null;
    }
    /**
     * A null or empty name clears the label. A name that V2CScriptResLabel.get does not resolve
     * returns null without changing anything.
     */
    public V2CScriptResLabel setResLabelOfName (String sRLName) {
        V2CScriptResLabel vScrResLabel;
        if (sRLName != null && sRLName.length() > 0) {
            vScrResLabel = V2CScriptResLabel.get(sRLName);
            if (vScrResLabel == null) return null;
        } else {
            vScrResLabel = null;
        }
        return setResLabel(vScrResLabel);
    }
    /**
     * Works only when the thread data is a V2CBBSThreadRes; otherwise it returns null and changes
     * nothing. A null argument clears the label. The result wraps the label read back from the
     * item after setting.
     */
    public V2CScriptResLabel setResLabel (V2CScriptResLabel vScrResLabel) {
        final V2CThreadRes tr = vScriptThread.getThreadRes();
        if (!(tr instanceof V2CBBSThreadRes)) return null;
        final V2CResLabel rl = vScrResLabel != null ? vScrResLabel.getResLabel() : null;
        return V2CScriptResLabel.get((V2CResLabel)V2CScriptApp.performPrivilegedEDTAction(new PrivilegedAction() {
            public Object run () {
                ((V2CBBSThreadRes)tr).setResLabel(vResItem, rl);
                return vResItem.getResLabel();
            }
        }));
    }

    public String getName () {
        // In raw mode the stored name field is returned, with null turned into an empty string.
        if (!bRaw) {
            return vResItem.getNameString();
        } else {
            String sName = vResItem.sName;
            return sName != null ? sName : "";
        }
    }
    String getReplacedName () { return sReplacedName; }
    /**
     * null is stored as an empty string, so a name set by a script is never null while an unset
     * one stays null. setMail and setMessage follow the same rule.
     */
    public void setName (String sName) {
        if (sName == null) sName = "";
        sReplacedName = sName;
    }

    public String getMail () { return vResItem.getMail(); }
    String getReplacedMail () { return sReplacedMail; }
    public void setMail (String sMail) {
        if (sMail == null) sMail = "";
        sReplacedMail = sMail;
    }

    public String getDate () { return vResItem.getTimeString(); }
    public String getTimeid () {
        // Available only in raw mode. Otherwise it returns null, even though getDate reads the
        // same time string.
        if (!bRaw) return null;
        String s = vResItem.getTimeString();
        return s != null ? s : "";
    }
    public long getTime () { return vResItem.getTime(); }

    public String getId () { return getID(); }
    public String getID () { return vResItem.getID(); }
    public int getBeID () { return vResItem.getBeID0(); }

    public String getAux () { return vResItem.getAuxString(); }

    /**
     * Formatted text comes from the item's toString, and raw text from getRawMessage.
     */
    public String getMessage () { return !bRaw ? vResItem.toString() : vResItem.getRawMessage(); }
    String getReplacedMessage () { return sReplacedMessage; }
    public void setMessage (String sMessage) {
        if (sMessage == null) sMessage = "";
        sReplacedMessage = sMessage;
    }

    public int getRefCount () { return vResItem.getRefCount(); }
    public int[] getRefResIndex () {
        V2CThreadRes vThreadRes = vScriptThread.getThreadRes();
        // Returns null when the thread has no response data. The second argument false is passed
        // through to getReferenceNumber unchanged.
        return vThreadRes != null ? vThreadRes.getReferenceNumber(getIndex(), false) : null;
    }

    public int getIdCount () { return getIDCount(); }
    public int getIDCount () { return vResItem.getIDRepNum(); }

    public V2CScriptLink[] getLinks () {
        V2CLinkTextSegment[] vAry = vResItem.getLinkTextSegments();
        // A missing segment array gives an empty array, never null. Each segment gets its own link
        // wrapper holding it weakly.
        if (vAry == null) return new V2CScriptLink[0];
        int iLen = vAry.length;
        V2CScriptLink[] vRet = new V2CScriptLink[iLen];
        for (int i = 0; i < iLen; i++) {
            vRet[i] = new V2CScriptLink(vAry[i]);
        }
        return vRet;
    }

    public String getSource () {
        // A new thread gives null. Otherwise the source of this index is read from the thread data
        // inside a privileged block.
        return vScriptThread.isNewThread() ? null
                : (String)AccessController.doPrivileged(new PrivilegedAction() {
                    public Object run () { return vScriptThread.getThreadRes().getResSource(getIndex()); }
                });
    }

    public URL getUrl () {
        if (vScriptThread.isNewThread()) return null;
        // Returns null for a new thread, when the item gives no URL string for this thread, or
        // when the string is not a valid URL.
        String sURL = vResItem.getURLString(vScriptThread.getThreadItem());
        if (sURL == null) return null;
        try {
            return new URL(sURL);
        } catch (MalformedURLException ex) {
            return null;
        }
    }


    // for Twitter

    public boolean getRetweet () { return bTwitter ? ((V2CTweetItem)vResItem).isRetweet() : false; }
    /**
     * Boxed so that a non-tweet can return null instead of a number.
     */
    public Long getTweetID () { return bTwitter ? new Long(((V2CTweetItem)vResItem).getTweetID()) : null; }
    public V2CScriptTwitterUser getUser () {
        return bTwitter ? V2CScriptTwitterUser.createInstance((V2CTweetItem)vResItem) : null;
    }
    /**
     * Reads the item's source for any response, not only tweets.
     */
    public String getClientName () { return vResItem.getSource(); }


    private static final int ACTION_SETNGRES = 0;
    private static final int ACTION_ADDNGID = 1;
    /**
     * Runs the NG changes queued by setNGRes (code 0) and addNGID (code 1). bHide true means set
     * or add, and false means clear or remove. run always returns null.
     */
    private class NGAction implements PrivilegedAction {
        final int iAction;
        final boolean bHide;
        final boolean bTransparent;
        final int iWeight;

        NGAction (int iAction, boolean bHide, boolean bTransparent, int iWeight) {
            this.iAction = iAction;
            this.bHide = bHide;
            this.bTransparent = bTransparent;
            this.iWeight = iWeight;
        }

        public Object run () {
            switch (iAction) {
                case ACTION_SETNGRES :
                    {
                        int iIndex = getIndex();
                        // A negative index changes nothing. When the thread is open in a panel,
                        // the panel applies the hide state. Otherwise the thread data is changed
                        // directly and then told that this index's hide state changed.
                        if (iIndex >= 0) {
                            V2CThreadPanel vTP = vScriptThread.getOpenPanel();
                            if (vTP != null) {
                                vTP.setHideThisRes(new int[]{iIndex}, bHide, bTransparent);
                            } else {
                                V2CThreadRes vThreadRes = vScriptThread.getThreadRes();
                                if (vThreadRes != null) {
                                    vThreadRes.setResNumHide(iIndex, bHide, bTransparent);
                                    vThreadRes.resNumHideChanged(iIndex);
                                }
                            }
                        }
                    }
                    break;
                case ACTION_ADDNGID :
                    // Skipped while V2CNGWordMatrix.bConfiguring is set. It also needs a positive
                    // time, an ID longer than four characters, and an ID hide list on the board.
                    // Adding passes the time, ID, transparency and weight; removing passes only
                    // the time and ID.
                    if (!V2CNGWordMatrix.bConfiguring) {
                        long lT = vResItem.getTime();
                        String sID = vResItem.getIDForDupCheck();
                        if (lT > 0 && sID != null && sID.length() > 4) {
                            V2CBoardItem vBoardItem = vScriptThread.getThreadItem().getBoardItem();
                            V2CIDHideList vIdHL = vBoardItem.getIDHideList();
                            if (vIdHL != null) {
                                if (bHide) vIdHL.addNGID(lT, sID, bTransparent, iWeight);
                                else vIdHL.removeNGID(lT, sID);
                            }
                        }
                    }
                    break;
            }

            return null;
        }
    }
}
