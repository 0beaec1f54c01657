/*
 * Keeps the NG Twitter user list for one property, reusing an instance stored as a transient on
 * that property when there is one. Items are identified by numeric user ID. contains scans for a
 * matching ID under a lock on the item list. add first removes a same-ID item under that lock,
 * then passes the new item to the superclass add.
 */
package org.welrazo.v2c;

import java.util.ArrayList;

/**
 * Twitterユーザ
 */
public class V2CNGTwitterUser extends V2CNGWord {
	static final String sNGUserKey = "ThreadView.NGTwitterUser:";
	
	// プロパティに保持されたインスタンスがあればそれを返し、なければ生成する
	static V2CNGTwitterUser getOrCreateNGUser(V2CProperty vP) {
		var o = vP.getTransient(V2CNGTwitterUser.class);
		// Anything else under that key, including nothing, leads to a new instance.
		if (o instanceof V2CNGTwitterUser) {
			return (V2CNGTwitterUser)o;
		} else {
			return new V2CNGTwitterUser(vP);
		}
	}
	
	public V2CNGTwitterUser(V2CProperty vP) {
		super(vP, sNGUserKey, null, "NGユーザ");
	}

	// 保存値からアイテムを生成する
	V2CKeywordItem createItem(V2CPackedPropValue vV) {
		return new V2CNGTwitterUserItem(this, vV);
	}

	boolean contains(V2CNGTwitterUserItem item) {
		// ユーザIDが一致するアイテムがあるか
		var id = item.getID();
		var als = this.alItems;
		synchronized(als) {
			// 既存のユーザなら true を返す
			for (var i=als.size()-1; i >= 0; i--) {
				var ou = (V2CNGTwitterUserItem)als.get(i);
				if (ou.getID() == id) {
					return true;
				}
			}
			return false;
		}
	}
	
	// NGユーザアイテムの追加
	boolean add(V2CNGTwitterUserItem item) {
		// ユーザID一致のアイテムに置き換える
		var id = item.getID();
		var als = this.alItems;
		synchronized(als) {
			// 同一IDの既存アイテムを削除
			for (var i=als.size()-1; i >= 0; i--) {
				var ou = (V2CNGTwitterUserItem)als.get(i);
				if (ou.getID() == id) {
					// At most one match is removed: the last one, since the scan runs from the end
					// and stops there.
					als.remove(i);
					break;
				}
			}
		}
		// アイテムを追加
		return super.add(item);
	}
	
}
