/*
 * Implemented by V2CNGIDItem, whose getReasonString returns null without a parent list.
 */
package org.welrazo.v2c;

public interface V2CNGItem {
   public String getReasonString();
}
