/*
 * Calls window.ad.stop() on the loaded page if the page defines window.ad.
 */
package org.welrazo.v2c;

class StopAdScript implements Runnable {
  final V2CMain.SwingFXWebView owner;

  StopAdScript(V2CMain.SwingFXWebView owner_) {
    owner = owner_;
  }

  public void run() {
    owner._webEngine.executeScript("if (window.ad) window.ad.stop()");
  }
}
