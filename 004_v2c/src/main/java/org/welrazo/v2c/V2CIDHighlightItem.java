/*
 * Holds the highlight settings for one ID or auxiliary-info value: colour, alias, sound with
 * weight 0..9, tab image, avatar and expiry days. It converts to and from a packed property value
 * keyed by single letters. Items with no ID act as the default template stored under sDefHLIDKey
 * or sDefHLAuxKey. On disk, an absent 'V' means the default of nHLIDEx days and -1 means no
 * expiry, which is 0 in memory. Restored items are discarded once creation time plus expiry has
 * passed, with times in seconds.
 */
package org.welrazo.v2c;

import java.awt.Color;

class V2CIDHighlightItem implements V2CTabImageHolder {

  static final String sDefHLIDKey = "ID.DefHL", sDefHLAuxKey = "Aux.DefHL";
  /**
   * Default expiry in days; a stored 0 is also read as this value.
   */
  static final int nHLIDEx = 2;

  final String sID;

  /**
   * Normalised form of sID used for matching; getID returns this, getOriginalID the raw form.
   */
  String sID2;

  Color vHighlightColor;
  String vIDAlias;
  long ltCreateTime;
  String sSound;
  int iSoundWeight;
  V2CTabImage vTabImage;
  String sAvatar;
  V2CImageSet vImageSet;
  int nExpireDays;

  static V2CIDHighlightItem getDefault(boolean bID) {
    return createDefault(null, bID);
  }

  static V2CIDHighlightItem createDefault(String sID, boolean bID) {
    return new V2CIDHighlightItem(sID, bID);
  }

  static V2CIDHighlightItem restoreItem(V2CPackedPropValue vValue, long lTCurrent) {
    if (vValue == null) {
      return null;
    }
    long t0 = vValue.getLong('T');
		// 'V' is tried first; only when it yields the default is 'D' consulted as a fallback.
		int nExp = vValue.getInt('V', nHLIDEx);
		if (nExp == nHLIDEx) {
			nExp = vValue.getInt('D', nHLIDEx);
		}
		if (nExp == 0)
			nExp = nHLIDEx;
		else if (nExp == -1)
			nExp = 0;
    // Times are in seconds, e.g. T=1000000 with 2 days expires once the current time exceeds
    // 1172800; 0 days never expires.
    if (nExp != 0 && t0 + nExp * 86400 < lTCurrent) {
      return null;
    }
    V2CIDHighlightItem h = new V2CIDHighlightItem(vValue, t0, nExp);
    // Items that would show nothing are dropped as if expired.
    return h.isDefined() ? h : null;
  }

  /**
   * New items start from the user's default template, with the same expiry decoding as
   * restoreItem.
   */
  private V2CIDHighlightItem(String sID, boolean bID) {
    this.sID = sID;
    this.sID2 = V2CResItem.toIDForDupCheck2(sID);
    V2CProperty vProperty = V2CApp.getUserProperty();
    V2CPackedPropValue vValue = vProperty.getPackedValue(bID ?
        sDefHLIDKey : sDefHLAuxKey);
    if (vValue != null) {
      this.vHighlightColor = vValue.getColor('B');
      this.vIDAlias = vValue.getString('L');
			int nExp = vValue.getInt('V', nHLIDEx);
			if (nExp == 0)
				nExp = nHLIDEx;
			else if (nExp == -1)
				nExp = 0;
      this.nExpireDays = nExp;
      this.sSound = vValue.getString('s');
      this.iSoundWeight = vValue.getIntInRange('w', 0, 9);
      String s = vValue.getString('t');
      if (s != null) {
        this.vTabImage = V2CTabImage.createInstance(s);
      }
      this.sAvatar = vValue.getString('i');
    } else {
      this.nExpireDays = nHLIDEx;
    }
  }

  private V2CIDHighlightItem(V2CPackedPropValue vValue, long ltCreateTime,
      int nExpireDays) {
    this.sID = vValue.getString('I');
    this.sID2 = V2CResItem.toIDForDupCheck2(sID);
    this.vHighlightColor = vValue.getColor('B');
    this.vIDAlias = vValue.getString('L');
    this.ltCreateTime = ltCreateTime;
    this.nExpireDays = nExpireDays;
    this.sSound = vValue.getString('s');
    int iSoundWeight = vValue.getIntInRange('w', 0, 9);
    // When 'w' gives 0, a positive 'y' value is used instead.
    if (iSoundWeight == 0) {
      int w = vValue.getIntInRange('y', 0, 9);
      if (w > 0)
        iSoundWeight = w;
    }
    this.iSoundWeight = iSoundWeight;
    String s = vValue.getString('t');
    if (s != null) {
      this.vTabImage = V2CTabImage.createInstance(s);
    }
    this.sAvatar = vValue.getString('i');
  }

  V2CPackedPropValue getSaveValue() {
    V2CPackedPropValue save = new V2CPackedPropValue();
    save.setString('I', sID);
    save.setColor('B', vHighlightColor);
    save.setString('L', vIDAlias);
    save.setLong('T', ltCreateTime);
	  // Expiry is written only when non-default, with "no expiry" (0) encoded as -1 so it differs
	  // from the default.
	  if (nExpireDays != nHLIDEx)
			save.setInt('V', nExpireDays != 0 ? nExpireDays : -1);
    if (sSound != null) {
      save.setString('s', sSound);
      // Weight is stored only alongside a sound and only when positive.
      if (iSoundWeight > 0)
        save.setInt('w', iSoundWeight);
    }
    if (vTabImage != null)
      this.vTabImage.setSaveValue(save);
    save.setString('i', sAvatar);
    return save;
  }

  /**
   * Only the template (sID null) is saved. An all-default template removes its key instead of
   * storing an empty value.
   */
  void saveAsDefault(boolean bID) {
    if (sID != null) {
      return;
    }
    String sKey = bID ? sDefHLIDKey : sDefHLAuxKey;
    V2CProperty vProperty = V2CApp.getUserProperty();
    if (this.vHighlightColor == null &&
        (this.vIDAlias == null || this.vIDAlias.length() <= 0) &&
        this.nExpireDays == nHLIDEx &&
        this.sSound == null && this.vTabImage == null && this.sAvatar == null) {
      vProperty.remove(sKey);
    } else {
      V2CPackedPropValue vValue = getSaveValue();
      // The template keeps no creation time.
      vValue.setString('T', null);
      vProperty.putPackedValue(sKey, vValue);
    }
  }

  /**
   * The alias is kept only if non-empty and different from the ID. The weight is clamped to 0..9,
   * or 0 without a sound. The cached avatar image is reset only when the avatar name changes. The
   * creation time is reset to now, which restarts the expiry period.
   */
  void setProps(Color vHighlightColor, String sIDAlias, String sSound,
      int iSoundWeight, V2CTabImageSP vTabImageSP, String sAvatar, int nExpireDays) {
    this.vHighlightColor = vHighlightColor;
    this.vIDAlias = sIDAlias != null && sIDAlias.length() > 0 &&
      !V2CMiscUtil.isEqual(sIDAlias, sID) ? sIDAlias : null;
    this.sSound = V2CMiscUtil.emptyStringToNull(sSound);
    this.iSoundWeight = this.sSound != null ? V2CMiscUtil.restrictRange(0, iSoundWeight, 9) : 0;
    this.vTabImage = V2CTabImage.createInstance(vTabImageSP);
    String sAvatar0 = V2CMiscUtil.emptyStringToNull(sAvatar);
    if (!V2CMiscUtil.isEqual(sAvatar0, this.sAvatar)) {
      this.sAvatar = sAvatar0;
      vImageSet = null;
    }
    this.nExpireDays = nExpireDays;
    ltCreateTime = System.currentTimeMillis() / 1000L;
  }

  String getID() {
    return sID2;
  }

  String getOriginalID() {
    return sID;
  }

  boolean isDefined() {
    // Colour, alias or sound count only for an ID longer than four characters; a tab image or
    // avatar counts even without an ID.
    return (sID != null && sID.length() > 4 &&
        (vHighlightColor != null || (vIDAlias != null && vIDAlias.length() > 0) || sSound != null))
      || vTabImage != null || sAvatar != null;
  }

  String getSoundName() {
    return sSound;
  }

  int getSoundWeight() {
    return iSoundWeight;
  }

  void setTabImage() {
  }

  V2CTabImage getTabImageObject() {
    return V2CIDHighlightItem.this.vTabImage;
  }

  public int getTabImageHOffset() {
    V2CTabImage vTabImage = getTabImageObject();
    return vTabImage != null ? vTabImage.getTabImageHOffset() : 0;
  }

  public boolean getTabImageRight() {
    V2CTabImage vTabImage = getTabImageObject();
    return vTabImage != null ? vTabImage.getTabImageRight() : false;
  }

  public String getTabImageName() {
    V2CTabImage vTabImage = getTabImageObject();
    return vTabImage != null ? vTabImage.getTabImageName() : null;
  }

  public V2CImageSet getTabImage() {
    V2CTabImage vTabImage = getTabImageObject();
    return vTabImage != null ? vTabImage.getTabImage() : null;
  }

  public boolean isTabImageSet() {
    return getTabImageObject() != null;
  }

  String getAvatarName() {
    return sAvatar;
  }

  /**
   * Loads the avatar lazily and caches it. A failed load caches the error image, so it is not
   * retried until setProps changes the avatar.
   */
  V2CImageSet getImage() {
    if (sAvatar == null) {
      return null;
    }
    V2CImageSet vImageSet = this.vImageSet;
    if (vImageSet != null) {
      return vImageSet;
    }
    vImageSet = V2CLocalFileHandler.getAvatarImage(sAvatar);
    if (vImageSet == null) {
      vImageSet = V2CLink.getErrorImageSet(false);
    }
    this.vImageSet = vImageSet;
    return vImageSet;
  }

}
