package org.welrazo.v2c;

/**
 * スレッドアップデート時にスクリプトへ渡す情報。
 * 外部からは生成できない。
 */
public final class V2CScriptThreadUpdateContext {

    /**
     * 設定された音の名前。
     */
    private String sSoundName;

    /**
     * 巡回中ならtrue。
     */
    private boolean bRounding;

    /**
     * 新着レス数。
     */
    private int nNewRes;

    /**
     * エラー状態ならtrue。
     */
    private boolean bError;

    /**
     * スレッドアップデート情報用のオブジェクトを生成する。
     * @param sSoundName 設定された音
     * @param bRounding 巡回中ならtrue
     * @param nNewRes 新着レス数
     * @param bError エラー状態ならtrue
     */
    V2CScriptThreadUpdateContext(final String sSoundName, final boolean bRounding,
                                 final int nNewRes, final boolean bError) {
        // The constructor is package-private, so only code in this package creates these objects.
        this.sSoundName = sSoundName;
        this.bRounding = bRounding;
        this.nNewRes = nNewRes;
        this.bError = bError;
    }

    /**
     * 設定された音を返す。
     * @return 設定された音
     */
    public String getSoundName() {
        return sSoundName;
    }

    /**
     * 設定する音を変更する。
     * @param sSoundName 設定する音
     */
    public void setSoundName(final String sSoundName) {
        // The only setter. A script can change the sound to use, while the other values stay as
        // given at construction.
        this.sSoundName = sSoundName;
    }

    /**
     * 巡回中ならtrue。
     * @return 巡回中ならtrue
     */
    public boolean getRounding() {
        return bRounding;
    }

    /**
     * 新着レス数。
     * @return 新着レス数
     */
    public int getNumNewRes() {
        return nNewRes;
    }

    /**
     * エラー状態ならtrue。
     * @return エラー状態ならtrue
     */
    public boolean getError() {
        return bError;
    }
}
