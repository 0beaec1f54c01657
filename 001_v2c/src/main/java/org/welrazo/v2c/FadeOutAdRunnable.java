/*
 * Switches the view to the ad page. When the root is fully opaque, it first fades the root out
 * over 3.4 seconds and lets FadeOutFinishedHandler load adUrl. Otherwise it clears the banner flag
 * and loads adUrl at once.
 */
package org.welrazo.v2c;

import javafx.animation.FadeTransition;
import javafx.util.Duration;

class FadeOutAdRunnable implements Runnable {
  final V2CMain.SwingFXWebView owner;

  FadeOutAdRunnable(V2CMain.SwingFXWebView owner_) {
    owner = owner_;
  }

  public void run() {
    if (owner._root.getOpacity() == 1) {
      final FadeTransition ft = new FadeTransition(Duration.millis(3400), owner._root);
      ft.setFromValue(1.0);
      ft.setToValue(0.0);
      ft.setOnFinished(new FadeOutFinishedHandler(this));
      ft.play();
    } else {
      owner._isShowingRouninBanner = false;
      owner._loaded = false;
      owner._webEngine.load(owner.adUrl);
    }
  }
}
