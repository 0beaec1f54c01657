/*
 * Package-private contract for types that expose a V2CProperty and descriptive strings.
 */
package org.welrazo.v2c;

interface V2CPropertyOwner {

	public V2CProperty getProperty();

	public String getLevelString(boolean bShort);

	public String getPropertyClassString();

}
