/*
 * Calls window.ad.restart() on the loaded page if the page defines window.ad.
 */
package org.welrazo.v2c;

class RestartAdScript implements Runnable {
  final V2CMain.SwingFXWebView owner;

  RestartAdScript(V2CMain.SwingFXWebView owner_) {
    owner = owner_;
  }

  public void run() {
    owner._webEngine.executeScript("if (window.ad) window.ad.restart()");
  }
}
