/*
 * Declares clipboard-style edit actions, each applied to the target named by an id string.
 */
package org.welrazo.v2c;

public interface V2CEditOperation {
    void cut(String sId);
    void copy(String sId);
    void paste(String sId);
    void selectAll(String sId);
}
