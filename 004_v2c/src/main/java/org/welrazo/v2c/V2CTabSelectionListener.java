/*
 * Callback that receives the V2CPanel passed when a tab is reported as selected.
 */
package org.welrazo.v2c;

public interface V2CTabSelectionListener{

	void tabSelected(V2CPanel panel);
}
