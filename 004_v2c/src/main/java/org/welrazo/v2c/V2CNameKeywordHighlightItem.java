/*
 * Extends a keyword highlight item with an optional avatar name that is read from and written to
 * the packed value's 'i' field, alongside the inherited fields. The sound-or-avatar accessors pick
 * the inherited sound name or the avatar according to the flag.
 */
package org.welrazo.v2c;

public class V2CNameKeywordHighlightItem extends V2CKeywordHighlightItem
{
	String sAvatar; // アバタ名 @ PackedProp の 'i'

	public V2CNameKeywordHighlightItem(V2CKeyword vParent, String sName,
		boolean bCaseSensitive, boolean bOnDemand)
	{
		super(vParent, sName, bCaseSensitive, bOnDemand);
	}

	public V2CNameKeywordHighlightItem(V2CNameKeywordHighlight vNameKeyword,
		V2CPackedPropValue vPackedValue)
	{
		super(vNameKeyword, vPackedValue);
		if (vPackedValue != null) {
			sAvatar = vPackedValue.getString('i');
		}
	}

	String getAvatarName() { return sAvatar; }
	String getSoundOrAvatarName(boolean bSoundFirst)
	{
		return bSoundFirst ? sSound : sAvatar;
	}
	boolean hasSoundOrAvatarName(boolean bSoundFirst)
	{
		return (bSoundFirst ? sSound : sAvatar) != null;
	}

	void setAvatarName(String sAvatarName)
	{
		// Equal values, including null to null, return early so the parent is not asked to save;
		// any real change stores the value and calls requestSave.
		if ((sAvatarName != null) ? sAvatarName.equals(sAvatar) :
			(sAvatar == null)) return; // avoid requesting save
		sAvatar = sAvatarName;
		vParent.requestSave();
	}

	V2CPackedPropValue getSaveValue()
	{
		V2CPackedPropValue vPackedValue = super.getSaveValue();
		// The avatar is added to the value built by the superclass only when that value is
		// non-null.
		if (vPackedValue != null)
			vPackedValue.setString('i', sAvatar);

		return vPackedValue;
	}
}
