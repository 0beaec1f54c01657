/*
 * A keyword highlight set whose createItem builds V2CNameKeywordHighlightItem entries saved under
 * the "ThreadView.NameKeyword:" key. getOrCreateNameKeyword reuses an instance stored as a
 * transient of the property under this class, and otherwise constructs a new one.
 */
package org.welrazo.v2c;

public class V2CNameKeywordHighlight extends V2CKeywordHighlight
{
	static final String sNameKWKey = "ThreadView.NameKeyword:";

	static V2CNameKeywordHighlight getOrCreateNameKeyword(
		V2CProperty vProperty)
	{
		Object vNameKWObj = vProperty.getTransient(
			V2CNameKeywordHighlight.class);
		return (vNameKWObj instanceof V2CNameKeywordHighlight) ?
			(V2CNameKeywordHighlight)vNameKWObj :
			new V2CNameKeywordHighlight(vProperty);
	}

	public V2CNameKeywordHighlight(V2CProperty vProperty) { super(vProperty); }

	V2CKeywordItem createItem(V2CPackedPropValue vPackedValue)
	{
		return new V2CNameKeywordHighlightItem(this, vPackedValue);
	}

	String getSaveKeyString() { return sNameKWKey; }
}
