/*
 * Runs when the fade started by FadeOutAdRunnable ends: it clears the banner and loaded flags,
 * then loads the owner's adUrl into the web engine.
 */
package org.welrazo.v2c;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class FadeOutFinishedHandler implements EventHandler<ActionEvent> {
  final FadeOutAdRunnable fadeOut;

  FadeOutFinishedHandler(FadeOutAdRunnable owner_) {
    fadeOut = owner_;
  }

  public void handle(ActionEvent arg0) {
    fadeOut.owner._isShowingRouninBanner = false;
    fadeOut.owner._loaded = false;
    fadeOut.owner._webEngine.load(fadeOut.owner.adUrl);
  }
}
