package org.welrazo.v2c;

/**
 * context の簡易抽象化クラス
 */
public final class V2CScriptTLBSContext
{
	/**
	 * context 内の progress 値
	 */
	public int getProgress() { return vProgressState.nValue; }
	/**
	 * Progress values live in the shared progress state, not in this object.
	 */
	public void setProgress(int iProgress) { vProgressState.setValue(iProgress); }

	/**
	 * context 内の progressMax 値
	 */
	public int getMaxProgress() { return vProgressState.nMax; }
	/**
	 * Setting the maximum also fixes the minimum at 0.
	 */
	public void setMaxProgress(int iMaxProgress) { vProgressState.setBounds(0,iMaxProgress); }

	/**
	 * context 内の message 値
	 */
	public String getMessage() { return sMessage; }
	public void setMessage(String sInitMessage) { sMessage=sInitMessage; }

	/**
	 * context 内の skip フラグ
	 */
	public boolean getSkip() { return bSkip; }
	public void setSkip(boolean bInitSkip) { bSkip=bInitSkip; }

	//以下内部用

	V2CScriptTLBSContext(V2CProgressState vProgressState) { this.vProgressState=vProgressState; vProgressState.setValue(0); }

	/**
	 * The constructor resets this state's value to 0, so each new context starts from zero
	 * progress.
	 */
	private final V2CProgressState vProgressState;
	private String sMessage;
	private boolean bSkip;
}
