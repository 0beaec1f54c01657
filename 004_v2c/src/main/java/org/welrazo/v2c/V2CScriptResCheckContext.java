/*
 * Carries the checks a response pass requested (raw text, AA, NG) and lets a script switch each
 * one off or back on. A check counts only when it was both requested at construction and is still
 * enabled. It also stores one object a script can set and read back.
 */
package org.welrazo.v2c;

public final class V2CScriptResCheckContext {

    private final boolean bCheckRawTextRequest;
    private final boolean bCheckAARequest;
    private final boolean bCheckNGRequest;

    private boolean bDoCheckRawText;
    private boolean bDoCheckAA;
    private boolean bDoCheckNG;

    private Object vCheckObject; // User defined object


    V2CScriptResCheckContext (boolean bRawText, boolean bAA, boolean bNG) {
        bCheckRawTextRequest = bRawText;
        bCheckAARequest = bAA;
        bCheckNGRequest = bNG;

        bDoCheckRawText = bRawText;
        bDoCheckAA = bAA;
        bDoCheckNG = bNG;
    }

    boolean shouldCheckAny () { return getCheckRawText() || getCheckAA() || getCheckNG(); }

    /**
     * Turns off all three checks, so shouldCheckAny becomes false.
     */
    public void _skipCheck () { bDoCheckNG = bDoCheckAA = bDoCheckRawText = false; }
    public boolean getCheckRawText () { return bCheckRawTextRequest && bDoCheckRawText; }
    /**
     * Setting true cannot enable a check that was not requested. Example: built with bAA false,
     * setCheckAA(true) still leaves getCheckAA false.
     */
    public void setCheckRawText (boolean b) { bDoCheckRawText = b; }
    public boolean getCheckAA () { return bCheckAARequest && bDoCheckAA; }
    public void setCheckAA (boolean b) { bDoCheckAA = b; }
    public boolean getCheckNG () { return bCheckNGRequest && bDoCheckNG; }
    public void setCheckNG (boolean b) { bDoCheckNG = b; }

    public void _setCheckObject (Object vObject) { vCheckObject = vObject; }
    public Object getCheckObject () { return vCheckObject; }
}
