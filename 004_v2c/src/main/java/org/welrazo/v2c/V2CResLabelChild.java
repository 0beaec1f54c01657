/*
 * Reply-style label owned by a V2CResLabel: it keeps only its own style name and style, and takes
 * its name, sound, tab image and active state from rlParent. Since isParent is false, getSaveValue
 * and createSaveString skip it.
 */
package org.welrazo.v2c;

class V2CResLabelChild extends V2CResLabel
{

    /**
     * With a null style name the style fields stay null; the implicit super() leaves sName and
     * vResLabelChild null.
     */
    V2CResLabelChild(V2CResLabel vParentLabel, String sStyleName)
    {
	rlParent = vParentLabel;
	if (sStyleName != null) {
	    this.sStyleName = sStyleName;
	    vHighlightStyle = V2CHighlightStyle.get(sStyleName);
	}
    }

    V2CResLabelChild(V2CResLabel vParentLabel, V2CResLabelChild vLabel)
    {
	rlParent = vParentLabel;
	sStyleName = vLabel.sStyleName;
	vHighlightStyle = vLabel.vHighlightStyle;
    }

    String getName()
    {
	return rlParent.getName();
    }

    String getReplySoundNameToPlay() {
	return rlParent.sSoundName;
    }

    int getReplySoundWeight() {
	return rlParent.iSoundWeight;
    }

    V2CTabImage getTabImageObject()
    {
	return rlParent.getTabImageObject();
    }

    boolean isParent()
    {
	return false;
    }

    boolean isActive() {
	return rlParent.bActive;
    }

    void copyFrom(V2CResLabelChild vLabel)
    {
	sStyleName = vLabel.sStyleName;
	vHighlightStyle = vLabel.vHighlightStyle;
    }

    final V2CResLabel rlParent;
}
