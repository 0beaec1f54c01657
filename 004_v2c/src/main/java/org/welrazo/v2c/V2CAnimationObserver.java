/*
 * Declares a single no-argument callback that implementers supply to receive update notifications.
 */
package org.welrazo.v2c;

public interface V2CAnimationObserver {
	public void animationUpdate();
};
