/*
 * Keeps a static, newest-first list of wrapped thread items, capped at NMAXENT entries. showList
 * reports an empty list or lets the user pick an entry, opens it, and removes it. Adds and removes
 * lock the list. toString delegates to the thread item, so the picker shows the item's own text.
 */
package org.welrazo.v2c;

import java.util.ArrayList;

public class V2CDeletedThread{

	private static final int NMAXENT = 100;

	private static final ArrayList alThreads = new ArrayList();

	final V2CThreadItem vThreadItem;
	static void showList(){

		final ArrayList al = alThreads;
		if(al.size() == 0){
			V2CSwingUtil.showInformationMessage("V2Cを起動してから削除されたスレッドはありません。",
					"最近削除されたスレッド");
		}else{
			V2CDeletedThread vdt = (V2CDeletedThread) V2CSwingUtil.showComboBoxDialog(al, null, "選択したスレッドを開きます。", "最近削除されたスレッド");
			if(vdt != null){
				vdt.open();
				synchronized(al){
					al.remove(vdt);
				}
			}
		}
	}//showList

	/**
	 * 削除されたスレッドを追加
	 */
	static void add(V2CThreadItem vti){
		if(vti == null) return;
		ArrayList al = alThreads;
		synchronized(al){
			// A new entry goes to the head. When the size passes 100, the tail (the oldest entry)
			// is dropped, so the 101st add evicts the first.
			al.add(0, new V2CDeletedThread(vti));
			if(al.size() > NMAXENT){
				al.remove(al.size() - 1);
			}
		}
	}//add(V2CThreadItem)

	/**
	 * コンストラクタ
	 */
	private V2CDeletedThread(V2CThreadItem vti){
		vThreadItem = vti;
	}//new V2CDeletedThread

	/***
	 * スレッドを開く
	 */
	void open(){
		vThreadItem.open(true, true);
	}

	/***
	 * toString()の文字列表現
	 */
	public String toString(){
		return vThreadItem.toString();
	}//toString()

}//public class V2CDeletedThread
