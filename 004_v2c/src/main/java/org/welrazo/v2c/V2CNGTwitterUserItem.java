/*
 * Holds one NG Twitter user entry: a user ID, the user name kept as the word, and a flag for
 * hiding @ replies. It is built either from a saved packed value or from explicit fields.
 * getSaveValue writes the ID and the flag back under the same 'I' and '@' keys that the loading
 * constructor reads.
 */
package org.welrazo.v2c;

/**
 * NG Twitterユーザ項目 
 */
public class V2CNGTwitterUserItem extends V2CNGWordItem {

		public V2CNGTwitterUserItem(V2CNGTwitterUser vkMaster, V2CPackedPropValue vpr) {
			super(vkMaster, vpr);
			if (vpr != null) {
				this.nID = vpr.getLong('I');
				this.bHideMention = vpr.getBoolean('@'); // @リプライを隠すか？
			} else {
				// Without saved data the ID is 0, and getSaveValue returns null for such an item.
				this.nID = 0L;
			}
		}

		public V2CNGTwitterUserItem(V2CNGTwitterUser vkMaster, long nID, String sWord,
				String sComment, boolean bTransparent, int iExpiration) {
			super(vkMaster, sWord, sComment, false, false);
			this.nID = nID;
			this.bTransparent = bTransparent;
			this.iExpiration = iExpiration;
		}

		long getID() { return this.nID; }
		private final long nID;

		String getUserName() { return this.sWord; }
		
		void setUserName(String s) {
			// Setting the same name again does not request a save.
			if (V2CMiscUtil.isEqual(s, this.sWord)) {
				return;
			}
			this.sWord = s;
			this.vParent.requestSave();
		}
		
		boolean getShowMention() {
			// @リプライを表示するか
			return !this.bHideMention;
		}
		
		void setShowMention(boolean showMention) {
			// @リプライを表示するか？
			if (showMention == !this.bHideMention) {
				return;
			}
			this.bHideMention = !showMention;
			this.vParent.requestSave();
		}
		
		private boolean bHideMention;

		// 保存用の値の取得
		V2CPackedPropValue getSaveValue() {
			// IDがないアイテムは保存しない
			if (this.nID <= 0) {
				return null;
			}
			var ppv = super.getSaveValue();
			// The '@' and 'I' keys are added only when the superclass produced a value.
			if (ppv != null) {
				// 各UI用属性
				ppv.setBoolean('@', this.bHideMention);
				// ユーザ固有属性
				ppv.setLong('I', this.nID);
			}
			return ppv;
		}
		
		}
