/*
 * Creates the JavaFX side of an ad view and stores each piece in its owner: a Stage and a Scene
 * sized to V2CMain._adWidth and _adHeight, a Group root holding a WebView, and a load-state
 * listener. The scene is handed to the owner's JFXPanel, the root is made transparent, and then
 * the ad and the banner start loading. Because it creates a Stage and a WebView, it must run on
 * the JavaFX application thread.
 */
package org.welrazo.v2c;

import java.util.Locale;

import javafx.collections.ObservableList;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.paint.Color;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

class InitBrowserRunnable implements Runnable {
  final V2CMain.SwingFXWebView owner;

  InitBrowserRunnable(V2CMain.SwingFXWebView owner_) {
    owner = owner_;
  }

  public void run() {
    owner._stage = new Stage();
    owner._stage.setTitle("Hello Java FX");
    Group root = owner._root = new Group();
    Scene scene = new Scene(root, V2CMain._adWidth, V2CMain._adHeight, Color.BLACK);
    // This fill replaces the black passed to the constructor with an opaque light gray.
    scene.setFill(new Color(0.9333333373069763, 0.9333333373069763, 0.9333333373069763, 1.0));
    owner._stage.setScene(scene);
    owner._stage.setWidth(V2CMain._adWidth);
    owner._stage.setHeight(V2CMain._adHeight);
    owner._browser = new WebView();
    owner._webEngine = owner._browser.getEngine();
    // The web engine makes its cookie store the JVM-wide handler, which would add the boards' cookies
    // a second time to the program's own requests; a handler keeping none replaces it.
    java.net.CookieHandler.setDefault(new java.net.CookieManager(null, java.net.CookiePolicy.ACCEPT_NONE));
    // The listener is kept in the owner so that ResetLoadRunnable can later remove this same
    // instance.
    owner._stateChangeListener = new StateChangeListener(this);
    owner._webEngine.getLoadWorker().stateProperty().addListener(owner._stateChangeListener);
    owner._browser.setContextMenuEnabled(false);
    final ObservableList<Node> children = root.getChildren();
    children.add(owner._browser);
    owner._jfxPanel.setScene(scene);
    // This changes the default locale for the whole JVM, not only for this view.
    Locale.setDefault(new Locale("us", "EN"));
    // The root starts fully transparent; while opacity is below 1, FadeInBannerRunnable and
    // FadeOutAdRunnable load their content without a fade.
    owner._root.setOpacity(0);
    owner.loadAd();
    owner.showRouninBannerAndWaitInterval();
  }
}
