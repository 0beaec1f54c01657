/*
 * Holds one highlight keyword together with how matching text is shown: either a shared named
 * style resolved through V2CHighlightStyle by name, or an anonymous style kept inline in the
 * item's own properties, plus a sound name, link, inline message image with a side flag, and an
 * optional tab image. The packed-property constructor reads single-letter keys that getSaveValue
 * writes back under the same letters, so the two must change together. Each setter returns early
 * when the value is unchanged and otherwise asks the parent keyword to save.
 */
package org.welrazo.v2c;

import java.awt.Color;

public class V2CKeywordHighlightItem
  extends V2CKeywordItem
  implements V2CHighlightItem, V2CTabImageHolder
{
  final static Color cDefaultForeground = Color.RED;

  /*
   *  Some styles are used anonymously (i.e. no style name
   *  and no save file is used) and handled as properties.
   *  You must use getStyle() to get actual style.
   */

  boolean bSimple;
  /**
   * Style name stored when bSimple is false; it is the lookup key for vStyle.
   */
  String sStyleName;
  V2CHighlightStyle vStyle;
  /**
   * Inline style used instead of vStyle while bSimple is true.
   */
  V2CAnonHighlightStyle vAnonStyle;
  String sSound;
  String sHREF;
  String sInlimeMsgImg;
  boolean bIMIRight;
  
  V2CTabImage vTabImage;
  
  public V2CKeywordHighlightItem (V2CAnonHighlightStyle aStyle,String s,
				  boolean bActive,boolean bReg)
    {
      // No parent level is passed, and the given style becomes vStyle with bSimple left false, so
      // getStyle returns it.
      super(null,s,bActive,bReg);
      vStyle = aStyle;
    }
  public V2CKeywordHighlightItem (V2CKeyword khl,String s,
				  boolean bAct,boolean bReg)
    {
      super(khl,s,bAct,bReg);
      vStyle = V2CHighlightStyle.getDefault();
    }

  public V2CKeywordHighlightItem (V2CPackedPropValue ppv)
    {
      this(null,ppv);
    }

  public V2CKeywordHighlightItem (V2CKeywordHighlight parent, V2CPackedPropValue ppv)
    {
      super(parent,ppv);
      if (ppv != null)
	{
	  // Key 'd' chooses the anonymous style, which reads its own settings from the same packed
	  // value; otherwise only the name under 'N' is kept.
	  bSimple = ppv.getBoolean('d');
	  if (bSimple)
	    vAnonStyle = new V2CAnonHighlightStyle(ppv);
	  else
	    sStyleName = ppv.getString('N');
	  sSound = ppv.getString('s');
	  sHREF = ppv.getString('U');
	  sInlimeMsgImg = ppv.getString('m');
	  bIMIRight = ppv.getBoolean('e');
	  String sTabImageName = ppv.getString('t');
	  if (sTabImageName != null)
	    vTabImage = V2CTabImage.createInstance(sTabImageName);
	}
      // Also reached when ppv is null, where bSimple is false and the lookup uses a null name.
      if (!bSimple)
	vStyle = V2CHighlightStyle.get(sStyleName);
    }

  V2CPackedPropValue getSaveValue ()
    {
      V2CPackedPropValue ppv = super.getSaveValue();
      if (ppv != null)
	{
	  if (bSimple)
	    {
	      // The anonymous style's settings are merged into the item's own packed value and 'd' is
	      // set so the constructor rebuilds it as anonymous.
	      ppv.importFrom(vAnonStyle.getSaveValue());
	      ppv.setBoolean('d',true);
	    }
	  else
	    ppv.setString('N',sStyleName);
	  ppv.setString('s',sSound);
	  ppv.setString('U',sHREF);
	  ppv.setString('m',sInlimeMsgImg);
	  ppv.setBoolean('e',bIMIRight);
	  if (vTabImage != null)
	    vTabImage.setSaveValue(ppv);
	}
      return ppv;

    }
  /**
   * Re-resolves the named style after shared styles change; anonymous styles are unaffected.
   */
  void styleChanged ()
    {
      if (!bSimple)
	vStyle = V2CHighlightStyle.get(sStyleName);
    }
  public V2CHighlightStyle getStyle ()
    {
      return bSimple ? vAnonStyle : vStyle;
    }
  /**
   * True when the style is defined or a non-empty inline message image or link is set; a sound or
   * tab image alone does not count.
   */
  boolean isDefined ()
    {
      V2CHighlightStyle vs = getStyle();
      if ((vs != null) && vs.isDefined())
	return true;
      else if ((sInlimeMsgImg != null) && (sInlimeMsgImg.length() > 0))
	return true;
      else if ((sHREF != null) && (sHREF.length() > 0))
	return true;
      return false;
    }
  boolean isHighlightDefined ()
    {
      V2CHighlightStyle vs = getStyle();
      return (vs != null) ? vs.isDefined() : false;
    }
  
  /**
   * Switches between the two style modes and clears the other mode's fields, so getStyle and
   * getSaveValue only see one of them.
   */
  void setStyle (V2CHighlightSelectionPanel sp)
    {
      bSimple = !sp.getUseStyle();

      if (bSimple)
	{
	  vAnonStyle = new V2CAnonHighlightStyle(sp);
	  vStyle = null;
	  sStyleName = null;
	}
      else
	{
	  vStyle = sp.getHighlightStyle();
	  if (vStyle == null)
	    vStyle = V2CHighlightStyle.getDefault();
	  sStyleName = vStyle.getName();

	  vAnonStyle = null;
	}
      if (vParent != null)
	vParent.requestSave();
    }

  String getSoundName ()
    {
      return sSound;
    }
  boolean hasSoundName ()
    {
      return sSound != null;
    }
  void setSoundName (String s)
    {
      if (V2CMiscUtil.isEqual(s,sSound))
	return;
      sSound = s;
      if (vParent != null)
	vParent.requestSave();
    }
  String getHREF ()
    {
      return sHREF;
    }
  void setHREF (String s)
    {
      if (V2CMiscUtil.isEqual(s,sHREF))
	return;
      sHREF = s;
      if (vParent != null)
	vParent.requestSave();
    }
  String getInlineMessageImage ()
    {
      return sInlimeMsgImg;
    }
  void setInlineMessageImage (String s)
    {
      if (V2CMiscUtil.isEqual(s,sInlimeMsgImg))
	return;
      sInlimeMsgImg = s;
      if (vParent != null)
	vParent.requestSave();
    }

  boolean getIMIRight ()
    {
      return bIMIRight;
    }
  /**
   * Returns whether the flag actually changed.
   */
  boolean setIMIRight (boolean b)
    {
      if (b == bIMIRight)
	return false;
      bIMIRight = b;
      if (vParent != null)
	vParent.requestSave();
      return true;
    }
  
  boolean hasMiscCond ()
    {
      return bIMIRight
	|| isTabImageSet()
	|| super.hasMiscCond();
    }
  
  /**
   * The new tab image is built from the panel and compared with the current one, and a save is
   * requested only when they differ.
   */
  void setTabImage (V2CTabImageSP vSP)
    {
      V2CTabImage ti1 = vTabImage;
      V2CTabImage ti2 = V2CTabImage.createInstance(vSP);
      if (V2CMiscUtil.isEqual(ti1,ti2))
	return;
      vTabImage = ti2;
      if ((ti1 != null) || (ti2 != null))
	if (vParent != null)
	  vParent.requestSave();
    }

  /**
   * When no tab image is set, the getters return 0, false, null and null.
   */
  public int getTabImageHOffset ()
    {
      return (vTabImage != null) ? vTabImage.getTabImageHOffset() : 0;
    }
  public boolean getTabImageRight ()
    {
      return (vTabImage != null) ? vTabImage.getTabImageRight() : false;
    }
  public String getTabImageName ()
    {
      return (vTabImage != null) ? vTabImage.getTabImageName() : null;
    }
  public V2CImageSet getTabImage ()
    {
      return (vTabImage != null) ? vTabImage.getTabImage() : null;
    }
  public boolean isTabImageSet ()
    {
      return (vTabImage != null);
    }
}
