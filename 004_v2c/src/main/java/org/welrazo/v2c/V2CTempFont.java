/*
 * Temporary V2CFont built from a given AWT Font under a name, copying its size and style.
 */
package org.welrazo.v2c;

import java.awt.Font;

public class V2CTempFont extends V2CFont {

	public V2CTempFont(String sName, Font f){

		bTemporary	= true;
		this.sName	= sName;

		sBaseFontName = sName;
		setBaseFont(new V2CBaseFont(f));

		setSize(f.getSize());
		setStyle(f.getStyle());
	}
}
