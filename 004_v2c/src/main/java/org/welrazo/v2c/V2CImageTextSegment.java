/*
 * A header text segment that carries an image: styling goes to the superclass, while the image,
 * its ID check and its size are delegated to the V2CVariableImage given at construction.
 */
package org.welrazo.v2c;

import java.awt.image.BufferedImage;

public class V2CImageTextSegment
		extends V2CMessageHeaderNormalTextSegment
{
	final V2CVariableImage vVariableImage;
	public V2CImageTextSegment(V2CVariableImage vi, V2CSSFont[] fFont,
			V2CSSColor vBackground, boolean bOpaque, V2CSSColor vForeground)
	{
		super(fFont, vBackground, bOpaque, vForeground);
		vVariableImage = vi;
	}

	BufferedImage getImage(V2CResItem vStateRoot, boolean bRepaintOnWait)
	{
		return vVariableImage.getImage(vStateRoot, bRepaintOnWait);
	}

	boolean checkID(V2CResItem vStateRoot)
	{
		return vVariableImage.checkID(vStateRoot);
	}

	int getWidth()
	{
		return vVariableImage.getWidth();
	}

	int getHeight()
	{
		return vVariableImage.getHeight();
	}
}
