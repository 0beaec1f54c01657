/*
 * Holds one filter condition: an optional list of user IDs to require or reject, a keyword or
 * regular-expression word list with and/or/not/case options, a text-only flag, and a retweet
 * exclusion. setParms applies settings from the editor and recompiles the words, undoing every
 * change if compilation fails. check tests one tweet against the condition. getSaveValue and the
 * packed-value constructor convert the condition to and from a property value whose fields are
 * keyed by single letters.
 */
package org.welrazo.v2c;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

// 抽出条件一項目分、テストを行うメソッド等
public class V2CTweetFilterItem {
	boolean bNot,bRegEx,bCaseSens,bAnd,bOr,bTextOnly;
					// : 定義されたキーワード/正規表現の否定
					// : 正規表現を使う(デフォルトはただのキーワード)
					// : キーワード/正規表現の大文字と小文字(デフォルトは区別する)
					// : キーワードの場合、and条件(andとorの指定が矛盾する場合、andが優先）
					// : キーワードの場合、or条件
					// : 本文以外の部分を含めないイメージ検索
	String sLabel;
	/**
	 * Compiled keyword list, case-normalized when matching ignores case; compileWord fills at most
	 * one of slWords and plWords, chosen by bRegEx.
	 */
	String[] slWords;
	/**
	 * The word text as entered; this is what gets saved, and both compiled lists are rebuilt from
	 * it.
	 */
	String sRawWord;
	Pattern[] plWords;
	/**
	 * Parallel to slUserNames, so the same index holds one user; null means the item has no user
	 * condition.
	 */
	long[] llUserID;
	String[] slUserNames;
	/**
	 * When true, tweets from the listed users fail the check instead of being the only ones that
	 * pass.
	 */
	boolean bNotID;
	boolean bExRT;

	/**
	 * setOn adds the user if absent and false removes it; both arrays are rebuilt so IDs and names
	 * stay aligned, and new users are appended at the end.
	 */
	void toggleUser(V2CTwitterUserID vuid,boolean setOn) {
		long l = vuid.getID();
		long[] als = llUserID;
		String[] asus = slUserNames;
		int i,n;
		if(als == null || asus == null) { // 新規設定の場合
			if(setOn) {
				llUserID = new long[]{l};
				slUserNames = new String[]{vuid.getUserName()};
			}
			return;
		}
		n = als.length;
		// create mutable data
		ArrayList lIDs = new ArrayList();
		ArrayList lNames = new ArrayList();
		{for(i=0; i<n; i++) {lIDs.add(new Long(als[i])); lNames.add(asus[i]);}}
		// check if setOn is consistent
		boolean blocked = false;
		for(i=0; i<n; i++) {
			if(als[i] == l) {
				blocked = true;
				// Removing at the same index from both lists keeps each ID paired with its name.
				lIDs.remove(i);
				lNames.remove(i);
				break;
			}
		}
		if(setOn == blocked) return; // すでに指定の状態なので変更無し
		if(blocked) {
			// Removing the last user sets both arrays to null, which turns the user condition off.
			if(lIDs.size() == 0) {
				llUserID = null;
				slUserNames = null;
				return;
			}
		} else {
			lIDs.add(new Long(l));
			lNames.add(vuid.getUserName());
		}
		long[] tmpIDs = new long[n=lIDs.size()];
		String[] tmpNames = new String[n];
		{for(i=0; i<n; i++) {
			tmpIDs[i] = ((Long)(lIDs.get(i))).longValue();
			tmpNames[i] = ((String)(lNames.get(i)));
		}}
		llUserID = tmpIDs;
		slUserNames = tmpNames;
	}
	/**
	 * Entries with an ID of zero or less are skipped; restoreUsers leaves 0 in entries it could
	 * not split.
	 */
	V2CTwitterUserID[] createUserIDArray() {
		long[] als = llUserID;
		String[] asus = slUserNames;
		if(als == null || asus == null) return new V2CTwitterUserID[0];
		ArrayList l = new ArrayList();
		{for(int i=0,n=Math.min(als.length,asus.length); i<n; i++)
			if(als[i] <= 0) continue; else l.add(new V2CTwitterUserID(als[i],asus[i],true));
		}
		V2CTwitterUserID[] rtid = (V2CTwitterUserID[])(l.toArray(new V2CTwitterUserID[l.size()]));
		Arrays.sort(rtid);
		return rtid;
	}
	boolean contains(long userID) {
		long[] als = llUserID;
		if(als == null) return false;
		for(int i=als.length-1; i>=0; i--)
			if(userID == als[i]) return true;
		return false;
	}
	/**
	 * The tests run in order: the retweet exclusion, then the user list, then the words, and any
	 * failing stage returns false.
	 */
	boolean check(V2CTweetItem tei,V2CThreadPanel vtp) {
		if(bExRT && tei.isRetweet()) return false;
		boolean b;
		{
			long[] als = llUserID;
			if(als != null) {
				b = false;
				long l = tei.getOwnerUserID();
				if(l > 0) for(int i=als.length-1; i>=0; --i) if(l == als[i]) {b = true; break;}
				// With bNotID false, a listed owner passes this stage and anyone else fails; an
				// owner ID of zero or less never counts as listed.
				if(!(bNotID ^ b)) return false;
			}
		}
		Pattern[] aplname = plWords;
		String[] aslname = slWords;
		int n;
		// If the active kind of word list is absent, the tweet passes on the earlier stages alone.
		if(bRegEx? (aplname == null):(aslname == null)) return true;
		n = bRegEx? aplname.length:aslname.length;
		String sText; // 本文またはそれ以外の部分の全文。
		boolean bCaseSens = this.bCaseSens,bAnd = this.bAnd,bOr = this.bOr;
		if(bTextOnly) {
			sText = tei.getMessage().toString();
		} else {
			sText = (vtp.getResStyle(tei)).getString(tei,vtp.vtiThreadItem);
		}
		if(!bRegEx) if(!bCaseSens) sText = V2CMiscUtil.normalizeCase(sText);
					// 正規表現の場合、大文字小文字の扱いはコンパイル時のフラグで行う。
		b = false;
		{for(int i=0; i<n; i++) {
			b = bRegEx? aplname[i].matcher(sText).find():(sText.indexOf(aslname[i])>=0);
			// In and-mode the loop stops at the first miss and in or-mode at the first hit; with
			// neither mode it runs to the end, so b holds only the last word's result.
			if(bAnd) {if(!b) break;} else if(bOr) {if(b) break;}
		}}
		// bNot inverts the word result but not the retweet or user stages.
		return bNot ^ b;
	}
	// コントローラで調べたい項目的なもの
	String getLabel() {return sLabel;}
	String getRawWord() {return sRawWord;}
	boolean isNot() {return bNot;}
	boolean isRegEx() {return bRegEx;}
	boolean isCaseSens() {return bCaseSens;}
	boolean isAnd() {return bAnd;}
	boolean isOr() {return bOr;}
	boolean isTextOnly() {return bTextOnly;}
	boolean isExRT() {return bExRT;}
	boolean getHideSelectedUsers() {return bNotID;}

	/**
	 * Returns false and leaves every field unchanged if the words fail to compile; a null ausID
	 * keeps the current users, while an empty array clears them.
	 */
	boolean setParms(String sLabel,V2CTwitterUserID[] ausID,boolean fNotID,String sWord,
						boolean fNot,boolean fRegEx,boolean fCaseSens,
						boolean fAnd,boolean fOr,boolean fTextOnly,boolean fExRT) {
		if(sWord != null && sWord.length() == 0) sWord = null;
		if(fAnd && fOr) fOr = false; // 間違っても両方trueにさせない
		String oWord = sRawWord,b[] = slWords;
		Pattern[] a = plWords;
		boolean fOldNot = bNot,fOldRegEx = bRegEx,fOldCaseSens = bCaseSens,
				fOldAnd = bAnd,fOldOr = bOr,fOldTextOnly = bTextOnly;
		// Words are recompiled only when the text or a word option changed.
		if(((sWord != null)?(!sWord.equals(oWord)):(oWord != null))
				|| fNot != fOldNot || fRegEx != fOldRegEx || fCaseSens != fOldCaseSens
				|| fAnd != fOldAnd || fOr != fOldOr ||fTextOnly != fOldTextOnly) {
			sRawWord = sWord;
			bNot = fNot;
			bRegEx = fRegEx;
			bCaseSens = fCaseSens;
			bAnd = fAnd;
			bOr = !fAnd && fOr;
			bTextOnly = fTextOnly;
			boolean bCompile;
			// Any exception from compileWord is treated like a pattern syntax error, so the
			// rollback below still runs.
			try {
				bCompile = compileWord();
			} catch(Exception ex) {
				bCompile = false;
			}			
			if(!bCompile) { // 変更無し
				sRawWord = oWord;
				plWords = a;
				slWords = b;
				bNot = fOldNot;
				bRegEx = fOldRegEx;
				bCaseSens = fOldCaseSens;
				bAnd = fOldAnd;
				bOr = fOldOr;
				bTextOnly = fOldTextOnly;
				return false;
			}
		}
		if(!sLabel.equals(this.sLabel)) this.sLabel = sLabel;

		if(ausID != null) {
			if(ausID.length > 0) {
				long[] aus = new long[ausID.length];
				String[] asus = new String[ausID.length];
				for(int i=0; i<aus.length; i++) {
					V2CTwitterUserID vuid = ausID[i];
					aus[i] = vuid.getID();
					asus[i] = vuid.getUserName();
				}
				llUserID = aus;
				slUserNames = asus;
			} else {
				llUserID = null;
				slUserNames = null;
			}
		}
		if(fNotID != bNotID) bNotID = fNotID;
		if(fExRT != bExRT) bExRT = fExRT;
		return true;
	}
	/**
	 * Both compiled lists are cleared first, so on failure neither list is set; an empty word is
	 * reset to null.
	 */
	private boolean compileWord() { // 正規表現の文法エラーの場合はfalse。
		plWords = null; slWords = null;
		String sWord = sRawWord;
		if(sWord == null) return true;
		if(sWord.length() == 0) {sRawWord = null; return true;}
		String[] itemArray = V2CMiscUtil.turnStringToArray(sWord,bAnd || bOr);
		if(itemArray == null || itemArray.length == 0) return true;
		int nItem = itemArray.length;
		if(bRegEx) {
			Pattern[] pArray = new Pattern[nItem];
			// Case for a regular expression is handled by the compile flag, so check leaves the
			// text as is for regex items.
			int sFlag = bCaseSens? 0:Pattern.CASE_INSENSITIVE;
			for(int i=0; i<nItem; i++) {
				String one = itemArray[i];
				try {
					pArray[i] = Pattern.compile(one,sFlag);
				} catch(PatternSyntaxException ex) {
					V2CSwingUtil.showErrorMessage("正規表現文法エラー");
					return false;
				}
			}
			plWords = pArray;
		} else {
			if(!bCaseSens) {
				// Keywords are normalized the same way check normalizes the tweet text, so the two
				// sides compare consistently.
				for(int i=0; i<nItem; i++) itemArray[i] = V2CMiscUtil.normalizeCase(itemArray[i]);
			}
			slWords = itemArray;
		}
		return true;
	}

	/**
	 * The arrays are copied, so later changes to either item's arrays do not affect the other;
	 * Pattern objects are immutable and are shared.
	 */
	public V2CTweetFilterItem(V2CTweetFilterItem vif) {
		sLabel = vif.sLabel;
		bNotID = vif.bNotID;
		long[] als = vif.llUserID;
		if(als != null) {
			long[] tmp = new long[als.length];
			System.arraycopy(als,0,tmp,0,als.length);
			llUserID = tmp;
		}
		String[] asus = vif.slUserNames;
		if(asus != null) {
			String[] tmp = new String[asus.length];
			System.arraycopy(asus,0,tmp,0,asus.length);
			slUserNames = tmp;
		}
		bNot = vif.bNot;
		bRegEx = vif.bRegEx;
		bCaseSens = vif.bCaseSens;
		bAnd = vif.bAnd;
		bOr = vif.bOr;
		bTextOnly = vif.bTextOnly;
		bExRT = vif.bExRT;
		sRawWord = vif.sRawWord;
		String[] slWords = vif.slWords;
		if(slWords != null) {
			String[] tmp = new String[slWords.length];
			System.arraycopy(slWords,0,tmp,0,slWords.length);
			this.slWords = tmp;
		}
		Pattern[] plWords = vif.plWords;
		if(plWords != null) {
			Pattern[] tmp = new Pattern[plWords.length];
			System.arraycopy(plWords,0,tmp,0,plWords.length);
			this.plWords = tmp;
		}
	}
	/**
	 * A new item starts case-sensitive with the label "??".
	 */
	public V2CTweetFilterItem() {bCaseSens = true; sLabel = "??";}
	public V2CTweetFilterItem(V2CPackedPropValue vppv){
		if(vppv == null) return;
		bNot = vppv.getBoolean('!');
		sLabel = ((sLabel = vppv.getString('L')) == null)? "??":sLabel;
		restoreUsers(vppv.getString('U'));
		bCaseSens = vppv.getBoolean('C');
		bRegEx = vppv.getBoolean('R');
		sRawWord = vppv.getString('W');
		// 'o' is read only when 'a' is false, so a restored item never has both and and or set.
		if(!(bAnd = vppv.getBoolean('a'))) bOr = vppv.getBoolean('o');
		bTextOnly = vppv.getBoolean('t');
		// If a stored pattern no longer compiles, both compiled lists stay null, so check skips
		// the word stage and getSaveValue omits 'W' and the word options.
		compileWord();
		bExRT = vppv.getBoolean('r');
	}
	V2CPackedPropValue getSaveValue() {
		// U: 先頭の"!"はNotID。続いて id:userName を';'で区切る
		V2CPackedPropValue rt = new V2CPackedPropValue();
		rt.setString('L',sLabel);
		long[] aId = llUserID;
		String[] asus = slUserNames;
		if(aId != null && asus != null) {
			StringBuffer sb = new StringBuffer();
			if(bNotID) sb.append('!');
			// Example: bNotID true with IDs 12, 0, 34 and names "a", "b", null produces
			// "!12:a;34:;", and the trailing ';' is then cut, giving "!12:a;34:".
			for(int i=0,n=Math.min(aId.length,asus.length); i<n; i++) {
				long l = aId[i];
				if(l > 0) {
					sb.append(l); sb.append(':');
					String su = asus[i];
					if(su != null) sb.append(su);
					sb.append(';');
				}
			}
			int n = sb.length();
			if(n > 0) rt.setString('U',sb.substring(0,n-1));
		}
		String w = sRawWord;
		String[] as = slWords;
		Pattern[] ap = plWords;
		// Word options are saved only with a word that compiled; otherwise a restored item falls
		// back to the default of false for each.
		if(w != null && (as != null || ap != null)) {
			rt.setString('W',w);
			rt.setBoolean('!',bNot);
			rt.setBoolean('R',bRegEx);
			rt.setBoolean('C',bCaseSens);
			rt.setBoolean('a',bAnd);
			rt.setBoolean('o',bOr);
			rt.setBoolean('t',bTextOnly);
		}
		rt.setBoolean('r',bExRT);
		return rt;
	}
	private void restoreUsers(String s) {
		// Strings shorter than two characters are ignored; a leading '!' sets bNotID before the
		// entries are split on ';'.
		if(s == null || s.length() < 2) return;
		if(s.charAt(0) == '!') {
			s = s.substring(1);
			bNotID = true;
		}
		String[] as = V2CMiscUtil.split(s,';',true);
		if(as == null) return;
		int j;
		long[] aId = new long[j = as.length];
		String[] asus = new String[j];
		for(int i=0; i<j; i++) {
			s = as[i];
			int l = s.indexOf(':');
			// Each entry is split at its first ':'; "34:" gives ID 34 with an empty name, and an
			// entry with no colon keeps ID 0 and a null name.
			if(l > 0) {
				aId[i] = V2CMiscUtil.parseLong(s,0,l,0L);
				asus[i] = s.substring(l+1);
			}
		}
		llUserID = aId;
		slUserNames = asus;
	}
	/**
	 * Returns the label as the item's text.
	 */
	public String toString() {return sLabel;}
}
