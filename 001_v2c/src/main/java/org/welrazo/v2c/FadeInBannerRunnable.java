/*
 * Switches the view to the banner. When the root is fully opaque, it first fades the root to
 * transparent over 3.4 seconds and lets FadeInBannerFinishedHandler load the banner. Otherwise it
 * sets the same flags and loads the banner at once.
 */
package org.welrazo.v2c;

import javafx.animation.FadeTransition;
import javafx.util.Duration;

class FadeInBannerRunnable implements Runnable {
  final V2CMain.SwingFXWebView owner;

  FadeInBannerRunnable(V2CMain.SwingFXWebView owner_) {
    owner = owner_;
  }

  public void run() {
    // The comparison is exact, so any partial opacity, such as during a fade, takes the immediate
    // branch.
    if (owner._root.getOpacity() == 1) {
      final FadeTransition ft = new FadeTransition(Duration.millis(3400), owner._root);
      ft.setFromValue(1.0);
      ft.setToValue(0.0);
      ft.setOnFinished(new FadeInBannerFinishedHandler(this));
      ft.play();
    } else {
      owner._isShowingRouninBanner = true;
      owner._loaded = false;
      owner._webEngine.loadContent(V2CMain.getRouninBannerImageHtml());
    }
  }
}
