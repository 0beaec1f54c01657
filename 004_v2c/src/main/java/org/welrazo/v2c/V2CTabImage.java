/*
 * Holds an immutable tab image setting: the image name, whether the image is drawn on the right,
 * and a horizontal offset. Instances come from a settings provider, from a saved string, or as
 * copies. setSaveValue writes the string form that createInstance(String) reads back, and
 * getTabImage loads the image through a cache shared by all instances.
 */
package org.welrazo.v2c;

import java.util.HashMap;

/* V2CTabImage.java

   タブイメージ情報

   private static final HashMap hmTabImags = new HashMap();
   final String sTabImg;
   final boolean bTabImageRight;
   final int nXOffset;
   static V2CTabImage createInstance(V2CTabImageSP vSP)
   static V2CTabImage createInstance(String sSaveValue)
   static V2CTabImage createInstance(V2CTabImage vOrig)
   private V2CTabImage(String sTabImg, boolean bTabImageRight, int nXOffset)
   void setSaveValue(V2CPackedPropValue vPackedValue)
   int getTabImageHOffset()
   boolean getTabImageRight()
   String getTabImageName()
   V2CImageSet getTabImage()
   public int hashCode()
   public boolean equals(Object o)

*/

public class V2CTabImage {

    private static final HashMap hmTabImags = new HashMap();

    final String sTabImg;
    final boolean bTabImageRight;
    final int nXOffset;

    static V2CTabImage createInstance(V2CTabImageSP vSP) {
	if (vSP == null) return null;
	String sTabImg = vSP.getTabImageName();
	// A null name is rejected, and so is a name containing a tab character.
	if (sTabImg == null || sTabImg.indexOf('\t') >= 0) return null;
	boolean bTabImageRight = vSP.getTabImageRight();
	int nXOffset = vSP.getTabImageHOffset();
	return new V2CTabImage(sTabImg, bTabImageRight, nXOffset);
    }

    static V2CTabImage createInstance(String sSaveValue) {
	// The saved form is an optional positive index, then ';', the offset digits, a '+' or '-'
	// sign, ';', and index+1 further ';' before the image name. For ';12+;;foo.png' the index is 0
	// and the ';' after the sign is at 4. One more ';' is found at 5, so the sign is '+', the
	// offset is 12 and the name is 'foo.png'.
	if (sSaveValue == null || sSaveValue.length() < 5) return null;
	int nIndexOffset, nIndex;
	if (sSaveValue.charAt(0) == ';') {
	    nIndexOffset = 1;
	    nIndex = 0;
	}
	else {
	    nIndexOffset = sSaveValue.indexOf(';') + 1;
	    if (nIndexOffset <= 0) return null;
	    nIndex = V2CMiscUtil.parseInt(sSaveValue, 0, nIndexOffset - 1, 0);
	    if (nIndex <= 0) return null;
	}
	int nSignPos = sSaveValue.indexOf(';', nIndexOffset);
	if (nSignPos < 3 || nSignPos + 2 >= sSaveValue.length()) {
	    return null;
	}
	// イメージ名の直前の区切りまで進める
	int nPos = nSignPos;
	// The loop runs nIndex+1 times, so a leading index of 2 skips three more semicolons; if any is
	// missing, the value is rejected.
	for (int i = nIndex; i >= 0; --i) {
	    if ((nPos = sSaveValue.indexOf(';', nPos + 1)) < 0) return null;
	}
	char cSign = sSaveValue.charAt(nSignPos - 1);
	int nXOffset = V2CMiscUtil.parseInt(sSaveValue, nIndexOffset,
	    nSignPos - 1, Integer.MIN_VALUE);
	if ((cSign != '+' && cSign != '-') ||
	    nXOffset == Integer.MIN_VALUE) {
	    return null;
	}
	boolean bTabImageRight = (cSign == '-');
	String sTabImg = sSaveValue.substring(nPos + 1);
	return new V2CTabImage(sTabImg, bTabImageRight, nXOffset);
    }

    static V2CTabImage createInstance(V2CTabImage vOrig) {
	return vOrig != null ? new V2CTabImage(vOrig.sTabImg,
	    vOrig.bTabImageRight, vOrig.nXOffset) : null;
    }

    private V2CTabImage(String sTabImg, boolean bTabImageRight, int nXOffset) {
	this.sTabImg = sTabImg;
	this.bTabImageRight = bTabImageRight;
	this.nXOffset = nXOffset;
    }

    void setSaveValue(V2CPackedPropValue vPackedValue) {
	if (vPackedValue != null) {
	    // No index prefix is written, so reading this value back takes the index-0 path.
	    vPackedValue.setString('t', ";" +
		String.valueOf(nXOffset) + (bTabImageRight ? '-' : '+') +
		";;" + sTabImg);
	}
    }

    int getTabImageHOffset() { return nXOffset; }

    boolean getTabImageRight() { return bTabImageRight; }

    String getTabImageName() { return sTabImg; }

    V2CImageSet getTabImage() {
	if (sTabImg == null) return null;
	final HashMap hm = hmTabImags;
	V2CImageSet vTabImg;
	synchronized (hm) {
	    // A name that fails to load is cached with the error image set, so it is not loaded again.
	    // Holding the map lock means concurrent callers get the same cached set.
	    if ((vTabImg = (V2CImageSet)hm.get(sTabImg)) == null) {
		vTabImg = V2CLocalFileHandler.getTabImg(sTabImg);
		if (vTabImg == null) {
		    vTabImg = V2CLink.getErrorImageSet(false);
		}
	    }
	    hm.put(sTabImg, vTabImg);
	}
	return vTabImg;
    }

    static Class classV2CTabImage;
    public int hashCode() {
	return sTabImg.hashCode() +
	    (bTabImageRight ? 1 : 0) + (nXOffset << 1);
    }
    public boolean equals(Object o) {
	if (o == null) return false;
	// Only objects of exactly this class compare equal, so subclass instances never do. The Class
	// object is looked up by name and kept in a static field.
	if (o.getClass() != (classV2CTabImage != null ? classV2CTabImage :
	   (classV2CTabImage = loadClass("org.welrazo.v2c.V2CTabImage")))) {
	    return false;
	}

	V2CTabImage vTabImage = (V2CTabImage)o;
	return (sTabImg.equals(vTabImage.sTabImg) &&
		bTabImageRight == vTabImage.bTabImageRight &&
		nXOffset == vTabImage.nXOffset);
    }
    static Class loadClass(String sClassName) {
        try {
            return Class.forName(sClassName);
        }
        catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError)new NoClassDefFoundError().
                initCause(e);
        }
    }
}
