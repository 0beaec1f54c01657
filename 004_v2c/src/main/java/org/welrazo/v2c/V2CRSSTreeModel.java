/*
 * Reads and writes the RSS tree as a text file with one line per node. Each line is a type digit,
 * a comma, a key, a comma and a value. The tree has three levels: a root (type 0), categories
 * (type 1) and feeds (type 2, with the URL as key and the title as value). The static hmItems
 * table maps feed URL strings to items; it is filled while loading and rebuilt by updateItems
 * after each successful save. contains and getNode search only the two levels under the root and
 * compare by identity.
 */
package org.welrazo.v2c;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.HashMap;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/*---------------------------------------------------------------------
 * rsstree.txt からＲＳＳツリーを復元する
 *
 * ０，Ｅ，ルート名
 *
 * １，Ｃ，カテゴリー名
 *
 * ２，ＲＳＳ URL，タイトル
 *
-------------------------------------------------------------------*/

public class V2CRSSTreeModel extends DefaultTreeModel {

	// RSSツリーファイル名
	static final String sFileName = "rsstree.txt";

	// URLからRSSアイテムを引く表
	static final HashMap hmItems = new HashMap();
	/**
	 * Returns null for a URL that is not in the table. The table is static, so all instances share
	 * it.
	 */
	static V2CRSSItem getRSSItem(String rssURI) {
		return (V2CRSSItem) hmItems.get(rssURI);
	}

	/**
	 * Set by restoreRSSTree when it reads a type-0 line. It stays null if the file can't be
	 * opened.
	 */
	DefaultMutableTreeNode tnRoot;

/*---------------------------------------------------------------------
 *
 *-------------------------------------------------------------------*/
	public V2CRSSTreeModel(){
		// The root starts null and is replaced while the file loads. The boolean from
		// restoreRSSTree is not used here, so a bad line leaves whatever nodes were read before
		// it.
		super(null);
		restoreRSSTree();
		V2CRSSItem.restoreURL2Num();
	}

/*---------------------------------------------------------------------
 * RSS Item コレクション更新
 *-------------------------------------------------------------------*/
	void updateItems() {

		if (tnRoot == null)
			return;

		V2CRSSItem item;
		DefaultMutableTreeNode catNode, tn;
		Object userObject;
		String rssURI;
		int catNum, itemNum;

		// The table is cleared and rebuilt, so removed or re-addressed feeds drop out. Feeds with
		// a null or empty URL are left out of it.
		hmItems.clear();
		for (catNum = 0; catNum < tnRoot.getChildCount(); catNum++) {
			catNode = (DefaultMutableTreeNode) tnRoot.getChildAt(catNum);
			if (catNode == null)
				continue;
			for (itemNum = 0; itemNum < catNode.getChildCount(); itemNum++) {
				tn = (DefaultMutableTreeNode) catNode.getChildAt(itemNum);
				userObject = tn.getUserObject();
				if (!(userObject instanceof V2CRSSItem))
					continue;
				item = (V2CRSSItem) userObject;
				rssURI = item.getURLString();
				if (rssURI != null && rssURI.length() > 0)
					hmItems.put(rssURI, item);
			}
		}
	}

/*---------------------------------------------------------------------
 * ツリーモデルの中に存在確認
 *-------------------------------------------------------------------*/
	synchronized boolean contains(V2CRSSItem targetItem) {
		if (tnRoot == null)
			return false;

		DefaultMutableTreeNode catNode, tn;
		int catNum, itemNum;

		for (catNum = 0; catNum < tnRoot.getChildCount(); catNum++) {
			catNode = (DefaultMutableTreeNode) tnRoot.getChildAt(catNum);
			if (catNode == null)
				continue;
			for (itemNum = 0; itemNum < catNode.getChildCount(); itemNum++) {
				tn = (DefaultMutableTreeNode) catNode.getChildAt(itemNum);
				// Compares by identity, not equals, so an equal but separate item is not found.
				if (targetItem == tn.getUserObject()) {
					return true;
				}
			}
		}
		return false;
	}

/*---------------------------------------------------------------------
 * object を含むノードを取得
 *-------------------------------------------------------------------*/
	synchronized DefaultMutableTreeNode getNode(Object target) {
		DefaultMutableTreeNode tnCategory, tn;

		// Expects tnRoot to be set. Categories are checked as well as feeds, so pasteItem can find
		// either one.
		for (int i = 0; i < tnRoot.getChildCount(); i++) {
			// カテゴリー
			tnCategory = (DefaultMutableTreeNode) tnRoot.getChildAt(i);
			if (tnCategory == null)
				continue;
			if (target == tnCategory.getUserObject())
				return tnCategory;
			for (int j = 0; j < tnCategory.getChildCount(); j++) {
				// RSS
				tn = (DefaultMutableTreeNode) tnCategory.getChildAt(j);
				if (target == tn.getUserObject())
					return tn;
			}
		}
		return null;
	}

/*---------------------------------------------------------------------
 * が〜〜〜〜〜とツリーをロードする
 *-------------------------------------------------------------------*/
	boolean restoreRSSTree() {

		BufferedReader reader = V2CLocalFileHandler.getRSSReader(sFileName);
		if (reader == null)
			return false;

		String	lineBuf;
		DefaultMutableTreeNode tnCategory = null;
		DefaultMutableTreeNode tnRoot = null;
		int itemType;
		String key, value;

		try {
			while ((lineBuf = reader.readLine()) != null) {
				// Parsing works like this for the line "1,C,News": charAt(1) is a comma, the type
				// is 1, and the next comma is found at 3. That gives key "C" and value "News". For
				// a feed, the key runs to the first comma from index 3 on, so the URL can't hold a
				// comma but the title can. Any malformed line returns false.
				if (lineBuf.length() < 2 || lineBuf.charAt(1) != ',')
					return false;

				itemType = lineBuf.charAt(0) - '0';
				if (itemType < 0 || itemType > 2) // 変なアイテムなら失敗
					return false;

				int comFpos = lineBuf.indexOf(',', 3);
				if (comFpos < 0)
					return false;

				key = lineBuf.substring(2, comFpos);
				value = lineBuf.substring(comFpos + 1);

				switch(itemType) {
				case 0: // これはルートノード
					// The local tnRoot hides the field, so both are set and the model's root is
					// replaced.
					tnRoot = new DefaultMutableTreeNode(value);
					this.tnRoot = tnRoot;
					setRoot(tnRoot);
					break;
				case 1: // カテゴリノード
					tnCategory =
						new DefaultMutableTreeNode(new V2CRSSCategoryItem(value));
					// Relies on the file order: the root line comes first, and each category line
					// comes before its feeds.
					tnRoot.add(tnCategory);
					break;
				case 2: // アイテムノード
					V2CRSSItem newItem = new V2CRSSItem(value, key);
					tnCategory.add(new DefaultMutableTreeNode(newItem, false));
					// A URL that appears again replaces the earlier entry in the table.
					hmItems.put(key, newItem);
					break;
				}
			}
		} catch (IOException e) {
			return false;
		} finally {
			// The reader is closed on every path, including the early false returns.
			V2CLocalFileHandler.closeReader(reader);
		}
		return true;
	}

/*---------------------------------------------------------------------
 * が〜〜〜〜〜とツリーをセーブする
 *-------------------------------------------------------------------*/
	synchronized boolean saveRSSTree() {
		BufferedWriter writer = V2CLocalFileHandler.getRSSWriter(sFileName);
		if (writer == null)
			return false;

		DefaultMutableTreeNode tnRoot =
								(DefaultMutableTreeNode) getRoot();
		try {
			// Writes the same layout restoreRSSTree reads: "E" as the root key, "C" as each
			// category key, and the URL as each feed key.
			writer.write("0,E,");
			writer.write(tnRoot.getUserObject().toString());
			writer.newLine();

			int childNum = tnRoot.getChildCount();
			DefaultMutableTreeNode tnCategory, tn;
			V2CRSSCategoryItem catItem;
			V2CRSSItem item;
			String urlString;

			for (int	catNum = 0; catNum < childNum; catNum++) {
				tnCategory = (DefaultMutableTreeNode) tnRoot.getChildAt(catNum);
				// The casts expect every child of the root to be a category and every child of a
				// category to be a feed.
				catItem = (V2CRSSCategoryItem) tnCategory.getUserObject();
				writer.write("1,C,");
				writer.write(catItem.getName());
				writer.newLine();
				for (int itemNum = 0; itemNum < tnCategory.getChildCount(); itemNum++) {
					tn = (DefaultMutableTreeNode) tnCategory.getChildAt(itemNum);
					item = (V2CRSSItem) tn.getUserObject();
					urlString = item.getURLString();
					writer.write("2,");
					writer.write(urlString);
					writer.write(',');
					writer.write(item.getName());
					writer.newLine();
				}
			}
		} catch (IOException e) {
			System.out.println(e.getMessage());
			return false;
		} finally {
			V2CLocalFileHandler.closeWriter(writer);
		}

		// Runs only after a successful write. If an IOException occurs, the table is left
		// unchanged.
		updateItems();
		return true;
	}
}
