/*
 * Base for objects whose state is saved later: requestSave records a save time of now plus an
 * offset and registers the object with V2CApp; zero means no pending request, which resetTime
 * restores.
 */
package org.welrazo.v2c;

/**
 * クラスの状態の永続化のための基底クラス
 *
 */
public abstract class V2CClassStateSaver implements V2CPersistentState {
	
	long lSaveRequestTime = 0;
	int nTimeOffset;

	/**
	 * @param saveTimeOffset 状態の保存の処理時間をずらす（秒単位）
	 */
	public V2CClassStateSaver(int saveTimeOffset) {
		this.nTimeOffset = saveTimeOffset * 1000;
	}

	/**
	 * 状態の永続化をリクエストする
	 * このメソッドはシンクロナイズされない
	 */
	void requestSave() { requestSave(true); }

	/**
	 * 状態の永続化をリクエストする
	 * このメソッドはシンクロナイズされない
	 */
	void requestSave(boolean bTimeReset) {
		// With bTimeReset false, an already pending time is kept; for example, an offset of 3 s
		// gives now plus 3000 ms.
		if(bTimeReset || lSaveRequestTime == 0) lSaveRequestTime = System.currentTimeMillis() + nTimeOffset;
		V2CApp.registerStateSave(this);
	}

	/**
	 * 永続化のためのホルダーに、状態をセーブする時間を記録させる
	 */
	public long getSaveRequestTime() { return lSaveRequestTime; }

	/**
	 * 状態の保存時間をリセットする
	 */
	void resetTime() { lSaveRequestTime = 0; }
}
