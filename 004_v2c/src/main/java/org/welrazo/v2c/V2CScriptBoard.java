/*
 * Adapts a V2CBoardItem for scripts: board lookup, URL, key and name access, thread lookup, local
 * thread creation, cached anonymous-name lookup and NG ID registration. Work that reads settings
 * or touches files runs inside AccessController.doPrivileged, so it is checked against this
 * class's permissions rather than the calling script's. Opening the write panel, fetching the
 * settings map and adding an NG ID are packed into a PrivilegedEDTAction. Its action code selects
 * the branch of its run method, and it is handed to V2CScriptApp.performPrivilegedEDTAction.
 */
package org.welrazo.v2c;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.HashMap;

public final class V2CScriptBoard {
    private static final int ACTION_OPENWRITEPANEL = 0;
    private static final int ACTION_OPENLIST = 1;
    private static final int ACTION_GETSETTINGMAP = 2;
    private static final int ACTION_ADDNGID = 3;
    private static final int ACTION_GETNGID = 5;
    private final V2CBoardItem vBoardItem;
    /**
     * Filled by getAnonymousName on its first call and never cleared, so this instance keeps
     * returning the first value it read.
     */
    private String sNoName;
    /**
     * Filled by getAllAnonymousName on its first call.
     */
    private String[] slNoName;
    static V2CScriptBoard createInstance(V2CBoardItem item) {
        return (item != null) ? new V2CScriptBoard(item) : null;
    }
    /**
     * Tries a direct lookup on the normalized URL first. Only when dir is given does it then try a
     * shitaraba board and then a 2ch-compatible board built from the URL and dir; it returns null
     * if all of these fail or urlstr is null.
     */
    static V2CScriptBoard getScriptBoard(String urlstr, String dir) {
        if (urlstr == null) return null;
        urlstr = V2CJBBSShitarabaBBS.normalizeURL(urlstr);
        V2CBoardItem boardItem = V2CBoardItem.getBoardItem(urlstr);
        if (dir != null) {
            if (boardItem == null) {
                boardItem = V2CBBS.getJBBSShitarabaBBS().getBoardIfPossible(urlstr, dir);
            }
            if (boardItem == null) {
                boardItem = V2CBBS.get2chEqBBS().getBoardIfPossible(urlstr, dir, true);
            }
        }
        return (boardItem != null) ? new V2CScriptBoard(boardItem) : null;
    }
    V2CScriptBoard(V2CBoardItem item) {
        vBoardItem = item;
    }
    V2CBoardItem getBoardItem() {
        return vBoardItem;
    }
    public V2CScriptBBS getBbs() {
        return new V2CScriptBBS(vBoardItem.getBBS());
    }
    public URL getUrl() {
        return getURL();
    }
    public URL getURL() {
        try {
            return new URL(vBoardItem.getURLString());
        } catch (MalformedURLException e) {
            return null;
        }
    }
    public String getKey() {
        return vBoardItem.getBoardDir();
    }
    public String getName() {
        return vBoardItem.getName();
    }
    public boolean getLocal() {
        return vBoardItem.isLocalBoard();
    }
    /**
     * Returns null unless this is a local board and both the title and the response array are
     * non-empty.
     */
    public V2CScriptThread createLocalThread(final String title, Object[] ary) {
        if (!getLocal() || title == null || title.length() == 0 ||
            ary == null || ary.length == 0) {
            return null;
        }
        final ArrayList list = new ArrayList();
        // Keeps only V2CScriptRes and V2CScriptResSeparator elements, in their order; anything
        // else, including null, is dropped without error.
        for (int i = 0; i < ary.length; i++) {
            Object res = ary[i];
            if (res instanceof V2CScriptRes) {
                list.add(res);
            } else if (res instanceof V2CScriptResSeparator) {
                list.add(res);
            }
        }
        // Write permission on the V2C directory is checked against the calling script before
        // doPrivileged lifts the check, so a script without it gets a SecurityException and no
        // thread is created.
        SecurityManager sm = System.getSecurityManager();
        if (sm != null) {
            sm.checkWrite(V2CLocalFileHandler.getV2CDir().getPath());
        }
        PrivilegedAction action = new PrivilegedAction() {
            public Object run() {
                return V2CScriptThread.createInstance(
                           V2CLocalThreadUtil.createLocalThread(vBoardItem, title, list));
            }
        };
        return (V2CScriptThread) AccessController.doPrivileged(action);
    }
    public V2CScriptThread getThread(String dat, String urlstr) {
        return getThread(dat, urlstr, null, 0);
    }
    public V2CScriptThread getThread(String dat, String urlstr, String title) {
        return getThread(dat, urlstr, title, 0);
    }
    public V2CScriptThread getThread(String dat, String urlstr, String title, int mark) {
        // A null URL falls back to the board's own URL; a given one is normalized the same way as
        // in getScriptBoard.
        if (urlstr == null) {
            urlstr = vBoardItem.getURLString();
        } else {
            urlstr = V2CJBBSShitarabaBBS.normalizeURL(urlstr);
        }
        return V2CScriptThread.createScriptThread(vBoardItem, dat, urlstr, title, mark);
    }
    public V2CScriptThread getThread(String dat) {
        // Passes a null URL and a null title straight through, unlike the other overloads.
        return V2CScriptThread.createScriptThread(vBoardItem, dat, null, null, 0);
    }
    public V2CScriptThread[] getThreadsWithLog() {
        PrivilegedAction action = new PrivilegedAction() {
            public Object run() {
                V2CThreadItem[] a = vBoardItem.getBoardHashMap().getThreads(false);
                ArrayList list = new ArrayList();
                if (a != null) {
                    for (int i = 0; i < a.length; i++) {
                        V2CThreadItem item = a[i];
                        // Null entries and items whose getNResGet value is not above zero are left
                        // out of the result.
                        if (item != null && item.getNResGet() > 0) {
                            V2CScriptThread sthr = V2CScriptThread.createInstance(item);
                            list.add(sthr);
                        }
                    }
                }
                V2CScriptThread[] t = new V2CScriptThread[list.size()];
                return list.toArray(t);
            }
        };
        return (V2CScriptThread[]) AccessController.doPrivileged(action);
    }
    public String getAnonymousName() {
        String anonymousName = sNoName;
        // A missing setting is stored as the empty string, which is non-null, so the setting is
        // read only once.
        if (anonymousName == null) {
            PrivilegedAction action = new PrivilegedAction() {
                public Object run() {
                    String s = vBoardItem.getSettingNoName();
                    if (s != null) {
                        s = V2CResItem.replaceEscapes(s);
                    } else {
                        s = "";
                    }
                    return s;
                }
            };
            anonymousName = (String) AccessController.doPrivileged(action);
            sNoName = anonymousName;
        }
        return anonymousName;
    }
    /**
     * Drops null and empty entries and moves the last one to the front; for example {"A", "", "C"}
     * yields {"C", "A"}.
     */
    public String[] getAllAnonymousName() {
        String[] list = slNoName;
        if (list == null) {
            PrivilegedAction action = new PrivilegedAction() {
                public Object run() {
                    String[] a = vBoardItem.getNoName();
                    ArrayList list = new ArrayList();
                    // The last entry comes first, followed by the rest in order.
                    int last = a.length - 1;
                    String s = a[last];
                    if (s != null && s.length() > 0) {
                        list.add(s);
                    }
                    for (int j = 0; j < last; j++) {
                        String s1 = a[j];
                        if (s1 != null && s1.length() > 0) {
                            list.add(s1);
                        }
                    }
                    final String[] b = new String[list.size()];
                    return list.toArray(b);
                }
            };
            list = (String[]) AccessController.doPrivileged(action);
            slNoName = list;
        }
        return list;
    }
    public V2CScriptWritePanel openWritePanel() {
        // The flags are used only by the list-opening branch, so false is passed; a null item
        // gives a null panel.
        V2CNewThreadItem item = (V2CNewThreadItem) performPrivilegedEDTAction(ACTION_OPENWRITEPANEL, false, false, false);
        if (item == null) return null;
        V2CThreadPanel panel = V2CThreadPanel.getOpenPanel(item, true);
        return V2CScriptWritePanel.createScriptWritePanel(panel, true);
    }
    public HashMap getSettingMap() {
        // Null when the board has no setting property; otherwise the map built by
        // V2CProperty.createMap.
        return (HashMap) performPrivilegedEDTAction(ACTION_GETSETTINGMAP, false, false, false);
    }
    /**
     * Each public overload hides the ID (bHide true) and uses a time of 0, meaning now, and a
     * weight of 0 unless these are given.
     */
    public void addNGID(String s) {
        addNGID(s, 0, true, false, 0);
    }
    public void addNGID(String s, long time) {
        addNGID(s, time, true, false, 0);
    }
    public void addNGID(String s, long time, boolean bTransparent) {
        addNGID(s, time, true, bTransparent, 0);
    }
    public void addNGID(String s, long time, boolean bTransparent, int weight) {
        addNGID(s, time, true, bTransparent, weight);
    }
    private void addNGID(String s, long time, boolean bHide, boolean bTransparent, int weight) {
        // Twitter boards are skipped, as is any string that toIDForNGID turns into null.
        if (vBoardItem.isTwitter()) return;
        s = V2CResItem.toIDForNGID(s);
        if (s == null) return;
        // A non-positive time is taken as an offset from now: 0 becomes the current time and
        // -60000 one minute earlier. A result that is still not positive, which only a very large
        // negative offset gives, drops the request.
        if (time <= 0) time += System.currentTimeMillis();
        if (time <= 0) return;
        V2CScriptApp.performPrivilegedEDTAction(new PrivilegedEDTAction(s, time, bHide, bTransparent, weight));
    }
    private Object performPrivilegedEDTAction(int action, boolean bEnableOneClick, boolean bOpenInNewTab, boolean bOpenInBackground) {
        return V2CScriptApp.performPrivilegedEDTAction(new PrivilegedEDTAction(action, bEnableOneClick, bOpenInNewTab, bOpenInBackground));
    }
    /**
     * Carries one request: iAction picks the branch of run, bUpdate, bNewTab and bBackground feed
     * only ACTION_OPENLIST, and sNGID, lTime, bHide, bTransparent and iWeight feed only
     * ACTION_ADDNGID.
     */
    private class PrivilegedEDTAction implements PrivilegedAction {
        final int iAction;
        boolean bUpdate;
        boolean bNewTab;
        boolean bBackground;
        String sNGID;
        long lTime;
        boolean bHide;
        boolean bTransparent;
        int iWeight;
        PrivilegedEDTAction(int i, boolean b, boolean b2, boolean b3) {
            iAction = i;
            bUpdate = b;
            bNewTab = b2;
            bBackground = b3;
        }
        PrivilegedEDTAction(String s, long time, boolean b, boolean b2, int i) {
            iAction = V2CScriptBoard.ACTION_ADDNGID;
            sNGID = s;
            lTime = time;
            bHide = b;
            bTransparent = b2;
            iWeight = i;
        }
        PrivilegedEDTAction(String s) {
            iAction = V2CScriptBoard.ACTION_GETNGID;
            sNGID = s;
        }
        public Object run() {
            switch (iAction) {
            // Only the new-thread and settings branches return a value; every other branch reaches
            // the final null.
            case ACTION_OPENWRITEPANEL:
                return vBoardItem.createNewThread();
            case ACTION_OPENLIST:
                V2CBoardList.openBoard(vBoardItem, bUpdate, bNewTab, bBackground);
                break;
            case ACTION_GETSETTINGMAP:
                V2CProperty conf = vBoardItem.getSettingProperty();
                if (conf != null) {
                    return conf.createMap();
                }
                break;
            case ACTION_ADDNGID:
                // While V2CNGWordMatrix.bConfiguring is true no ID is added, and nothing is added
                // if the board has no ID hide list or bHide is false.
                if (!V2CNGWordMatrix.bConfiguring) {
                    V2CIDHideList idHideMap = vBoardItem.getIDHideList();
                    if (idHideMap != null && bHide) {
                        idHideMap.addNGID(lTime, sNGID, bTransparent, iWeight);
                    }
                }
                break;
            case ACTION_GETNGID:
                break;
            }
            return null;
        }
    }
}
