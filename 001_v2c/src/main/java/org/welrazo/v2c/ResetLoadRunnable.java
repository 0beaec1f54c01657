/*
 * Detaches the load-state listener first, so state changes from the following load(null) no longer
 * reach onStateChanged.
 */
package org.welrazo.v2c;

class ResetLoadRunnable implements Runnable {
  final V2CMain.SwingFXWebView owner;

  ResetLoadRunnable(V2CMain.SwingFXWebView owner_) {
    owner = owner_;
  }

  public void run() {
    owner._webEngine.getLoadWorker().stateProperty().removeListener(owner._stateChangeListener);
    owner._webEngine.load(null);
  }
}
