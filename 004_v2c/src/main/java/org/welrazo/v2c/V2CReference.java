package org.welrazo.v2c;

/**
 * Declares a handle whose referent is read with get and released with release.
 */
public interface V2CReference {

	void release();
	
	Object get();
}
