// Small working replacement for the Darcula look and feel (not served by any registry): a dark Metal theme
// that UIManager can set by this class name.
package com.bulenkov.darcula;

import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;
import javax.swing.plaf.metal.MetalLookAndFeel;

public class DarculaLaf extends MetalLookAndFeel
{
	public DarculaLaf(){
		setCurrentTheme(new DefaultMetalTheme(){
			public String getName(){ return "Darcula"; }
			protected ColorUIResource getPrimary1(){ return new ColorUIResource(0x4B6EAF); }
			protected ColorUIResource getPrimary2(){ return new ColorUIResource(0x515658); }
			protected ColorUIResource getPrimary3(){ return new ColorUIResource(0x45494A); }
			protected ColorUIResource getSecondary1(){ return new ColorUIResource(0x2B2B2B); }
			protected ColorUIResource getSecondary2(){ return new ColorUIResource(0x3C3F41); }
			protected ColorUIResource getSecondary3(){ return new ColorUIResource(0x3C3F41); }
			protected ColorUIResource getBlack(){ return new ColorUIResource(0xBBBBBB); }
			protected ColorUIResource getWhite(){ return new ColorUIResource(0x2B2B2B); }
		});
	}

	public String getName(){
		return "Darcula";
	}

	public String getID(){
		return "Darcula";
	}

	public String getDescription(){
		return "Dark look and feel";
	}
}
