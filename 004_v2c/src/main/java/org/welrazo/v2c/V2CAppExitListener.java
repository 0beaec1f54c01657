package org.welrazo.v2c;

/**
 * アプリケーションの終了を監視するリスナ。
 */

public interface V2CAppExitListener {
    
    /**
     * アプリケーションを終了しようとしたときに呼び出される。
     */
    public void appExiting( boolean bLast );

}
