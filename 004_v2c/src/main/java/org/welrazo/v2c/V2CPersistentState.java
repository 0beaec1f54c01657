/*
 * Contract for saving state and reporting when a save was requested.
 */
package org.welrazo.v2c;

public interface V2CPersistentState {
    void doSaveState();

    long getSaveRequestTime();
}
