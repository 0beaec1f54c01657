/*
 * Reloads the ad on each timer tick, but only while the owner's _isShowingRouninBanner flag is
 * set.
 */
package org.welrazo.v2c;

import java.util.TimerTask;

class AdRefreshTask extends TimerTask {
  final V2CMain.SwingFXWebView owner;

  AdRefreshTask(V2CMain.SwingFXWebView owner_) {
    super();
    owner = owner_;
  }

  public void run() {
    if (owner._isShowingRouninBanner) {
      owner.loadAd();
    }
  }
}
