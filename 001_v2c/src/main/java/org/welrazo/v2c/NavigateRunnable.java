/*
 * Handles a navigation to location inside the ad view. A request for the ad URL reloads the ad
 * only while _loaded is set. Any other non-empty location is cancelled in the view and, when
 * _previousValidSucceeded is set, opened in the system browser through java.awt.Desktop.
 */
package org.welrazo.v2c;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

class NavigateRunnable implements Runnable {
  final V2CMain.SwingFXWebView owner;
  private final String location;

  NavigateRunnable(V2CMain.SwingFXWebView owner_, String location_) {
    owner = owner_;
    location = location_;
  }

  public void run() {
    if (owner.adUrl.equals(location)) {
      if (owner._loaded) {
        owner._webEngine.getLoadWorker().cancel();
        owner.loadAd();
      }
    } else if (location != null && !"".equals(location)) {
      owner._webEngine.getLoadWorker().cancel();
      if (owner._previousValidSucceeded) {
        final Desktop d = Desktop.getDesktop();
        try {
          final URI address = new URI(location);
          d.browse(address);
        } catch (URISyntaxException e) {
          // Failures to parse or open the address are printed and otherwise ignored.
          e.printStackTrace();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }
}
