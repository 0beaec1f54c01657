/*
 * Holds one mutable RSS category name; toString returns that name, or null if none was set.
 */
package org.welrazo.v2c;

/**
 * RSSのカテゴリ項目
 *
 */
public class V2CRSSCategoryItem {
	String sName;

	public V2CRSSCategoryItem(String sName) { this.sName = sName; }

	void setName(String sName) { this.sName = sName; }

	String getName() { return sName; }

	public String toString() { return sName; }
}
