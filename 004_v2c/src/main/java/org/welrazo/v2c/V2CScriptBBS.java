/*
 * Wraps a V2CBBS for scripts, exposing its board-type flags as getters and, for 2ch only, looking
 * up an active board by directory name; any other type or a null directory gives null.
 */
package org.welrazo.v2c;

public final class V2CScriptBBS {
    private final V2CBBS vBBS;
    V2CScriptBBS(V2CBBS bbs) {
        vBBS = bbs;
    }
    public boolean getIs2ch() {
        return vBBS.is2ch();
    }
    public boolean getIs2cheq() {
        return vBBS.is2chEq();
    }
    public boolean getMachi() {
        return vBBS.isMachiBBS();
    }
    public boolean getShitaraba() {
        return vBBS.isJBBSShitarabaBBS();
    }
    public boolean getTwitter() {
        return vBBS.isTwitter();
    }
    public V2CScriptBoard getBoard(String dir) {
        if (getIs2ch() && dir != null) {
            return V2CScriptBoard.createInstance(V2C2chTreeModel.getActiveBoardFromDir(dir));
        }
        return null;
    }
}
