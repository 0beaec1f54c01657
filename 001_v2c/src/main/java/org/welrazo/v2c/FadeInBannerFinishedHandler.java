/*
 * Runs when the fade started by FadeInBannerRunnable ends: it marks the banner as showing, clears
 * the loaded flag and loads the banner HTML into the web engine.
 */
package org.welrazo.v2c;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;

class FadeInBannerFinishedHandler implements EventHandler<ActionEvent> {
  final FadeInBannerRunnable fadeIn;

  FadeInBannerFinishedHandler(FadeInBannerRunnable owner_) {
    fadeIn = owner_;
  }

  public void handle(ActionEvent arg0) {
    fadeIn.owner._isShowingRouninBanner = true;
    fadeIn.owner._loaded = false;
    fadeIn.owner._webEngine.loadContent(V2CMain.getRouninBannerImageHtml());
  }
}
