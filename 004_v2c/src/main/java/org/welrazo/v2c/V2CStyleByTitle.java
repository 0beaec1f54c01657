/*
 * A keyword list whose entries map thread-title words to style IDs, all saved under one property
 * key. getStyleByTitle returns the instance cached in the owning property's transient map, keyed
 * by class, or else constructs a new one.
 */
package org.welrazo.v2c;

/*
 * スレッドのタイトル単語に基づくスタイルを保持するクラス
 */
public class V2CStyleByTitle extends V2CKeyword {
	/* user property keyname */
	static final String sConfKey = "ThreadView.StyleByTitle:";

	/*
	 * スレッド用スタイル取得
	 */
	static V2CStyleByTitle getStyleByTitle(V2CProperty vpOwner) {
		// The Class object is loaded once by name and cached; replaceProperty stores the instance
		// under getClass(), so both use the same key for this class.
		Object o = vpOwner.getTransient(styleByTitleClass == null ? (styleByTitleClass = loadClass("org.welrazo.v2c.V2CStyleByTitle")) : styleByTitleClass);
		if (o instanceof V2CStyleByTitle) {
			return (V2CStyleByTitle) o;
		}
		return new V2CStyleByTitle(vpOwner);
	}

	/* コンストラクタ */
	public V2CStyleByTitle(V2CProperty vpOwner) {
		super(vpOwner);
	}

	/*
	 * スタイル－スレッドタイトルキーワードのエントリを生成
	 */
	V2CKeywordItem createItem(final V2CPackedPropValue ppv) {
		// Each stored packed value becomes a style-bearing title item.
		return new V2CStyleByTitleItem(this, ppv);
	}

	/*
	 * キーワード配列を保持するプロパティオブジェクト（vpOwner）を newVPOwner に置換する。
	 */
	void replaceProperty(V2CProperty newVPOwner) {
		final String sKeyName = sConfKey;
		// The raw saved string is copied to the new owner, and a missing key is removed there so
		// no stale value remains. The instance is then registered so that lookups on the new owner
		// find it.
		String sValue = vpOwner.get(sKeyName);
		if (sValue != null) {
			newVPOwner.put(sKeyName, sValue);
		} else {
			newVPOwner.remove(sKeyName);
		}
		newVPOwner.putTransient(getClass(), this);
		vpOwner = newVPOwner;
	}

	/*
	 * プロパティに保存するためのキー文字列を返す（オーバーライド）
	 */
	String getSaveKeyString() {
		return sConfKey;
	}

	/*
	 * Class loader
	 */
	static Class styleByTitleClass;

	static Class loadClass(String sClassName) {
		try {
			return Class.forName(sClassName);
		} catch (ClassNotFoundException ex) {
			// The checked exception is rethrown as an error, with the original kept as its cause.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
		}
	}
}
