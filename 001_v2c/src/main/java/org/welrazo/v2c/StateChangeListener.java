/*
 * Forwards each new state of the web engine's load worker, together with the root group, to the
 * owner's onStateChanged. It reaches the owner through the InitBrowserRunnable that created it,
 * and the old state is ignored.
 */
package org.welrazo.v2c;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;

class StateChangeListener implements ChangeListener<Worker.State> {
  final InitBrowserRunnable init;

  StateChangeListener(InitBrowserRunnable init_) {
    init = init_;
  }

  public void changed(
      final ObservableValue ov,
      final Worker.State oldState,
      final Worker.State newState) {
    init.owner.onStateChanged(init.owner._root, newState);
  }
}
