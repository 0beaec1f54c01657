/*
 * Declares a named permission with no actions, passing the name straight to BasicPermission.
 */
package org.welrazo.v2c;

import java.security.BasicPermission;

class V2CRuntimePermission extends BasicPermission {
	
	public V2CRuntimePermission(String name) {
		super(name);
	}

}
