/*
 * Wraps the call V2CMain.hideTreePaneFrame(true) as a Runnable; the listener it holds is not read.
 */
package org.welrazo.v2c;

class HideTreePaneRunnable implements Runnable {
  final V2CMain.TreePaneWindowListener owner;

  HideTreePaneRunnable(V2CMain.TreePaneWindowListener owner_) {
    owner = owner_;
  }

  public void run() {
    V2CMain.hideTreePaneFrame(true);
  }
}
