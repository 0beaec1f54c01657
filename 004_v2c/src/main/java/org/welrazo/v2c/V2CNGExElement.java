/*
 * Holds one condition of an NGEx item: a plain word, a regular expression, a set of ID-suffix
 * characters, or a list of Be IDs, chosen by the bIDExt and bBe flags. The constructor sends the
 * raw text to compileWord, parseIDExt or parseBe. Each fills only the field that matches its kind
 * (sWord, mWord, clIDExt or ilBe). isValid tests that field, and createElement and restore return
 * null when it is still unset. The check methods return false for entries of another kind, and
 * each XORs its raw match with bNot. addSaveValue and appendDescription turn the element back into
 * stored or readable text.
 */
package org.welrazo.v2c;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * NGEx の各項目の1エントリ要素に対応するクラス。
 * 単語または正規表現による検索や、
 * 単語の否定・大小文字の区別などの状態管理を行う。
 * ID末尾・BeID 専用のエントリでは、それぞれの照合を行う。
 */
public class V2CNGExElement {
	/**
	 * compileWord replaces a null raw text with an empty string; addSaveValue stores this text and
	 * appendDescription prints it.
	 */
	String sRawWord;	// Pane に表示するための元の字面
	boolean bRegEx;
	boolean bCaseSens;
	boolean bNot;
	boolean bIDExt;
	boolean bBe;
	/** 文字列として扱う場合に単語を格納する。 */
	String sWord;
	/** 正規表現として扱う場合にマッチャーを格納する。 */
	Matcher mWord;
	/** IDExt を有効にしている場合に使用する文字リスト */
	char[] clIDExt;
	/** BeID の設定 */
	int[] ilBe;
	/** エラーが発生した場合のエラー文字列 */
	String sError;

	/**
	 * このNGEx要素が指定された文字列にマッチするかどうかを調べる。
	 * @param cs マッチングの対象となる文字列
	 * @param asCache 文字列変換の結果をキャッシュするための配列（要素数2）。
	 *                最初の要素は対象文字列そのもの、2番目は大小文字を正規化したもの。
	 *                null のエントリには、最初に使用した時点で値が格納される。
	 * @return マッチした場合、つまり検索すべき文字列を含んでいる、または否定条件が満たされている場合に true
	 */
	boolean checkString(CharSequence cs, String[] asCache) {
		// ID-suffix and Be entries never match text here; they are checked only through checkIDExt
		// and checkBe.
		if (bIDExt || bBe) return false;
		if (cs == null) cs = "";
		if (bRegEx) {
			Matcher mWord = this.mWord;
			// reset and find change the Matcher's state, so callers that share this element must
			// not interleave on it.
			synchronized (mWord) {	// このインスタンスだけ排他
				mWord.reset(cs);
				// 見つからない && not || 見つける && !not
				return (mWord.find() ^ bNot);
			}
		}
		// asCache lets several elements checking the same target share one toString and one case
		// normalization, so the array belongs to a single target string.
		String sTarget = asCache[0];
		if (sTarget == null) {
			sTarget = cs.toString();
			asCache[0] = sTarget;
		}
		if (!bCaseSens) {
			String sNC = asCache[1];
			if (sNC == null) {
				// compileWord normalized sWord in the same way, so both sides are compared in one
				// form.
				sNC = V2CMiscUtil.normalizeCase(sTarget);
				asCache[1] = sNC;
			}
			sTarget = sNC;
		}
		// Example: word "abc", target "xabcx", bNot true gives indexOf 1, so true ^ true returns
		// false.
		return ((sTarget.indexOf(sWord) >= 0) ^ bNot);
	}
	boolean checkIDExt(char c) {
		if (!bIDExt) return false;
		// A zero character counts as not being in the list, so only a negated entry matches.
		if (c <= 0) return bNot;
		char[] clIDExt = this.clIDExt;
		for (int i = clIDExt.length - 1; i >= 0; i--) {
			if (c == clIDExt[i]) return !bNot;	// 否定ではない条件なのでtrue
		}
		return bNot;
	}
	boolean checkBe(int nBeID) {
		if (!bBe) return false;
		if (nBeID <= 0) return bNot;
		// 指定がない場合は即マッチ
		int[] an = ilBe;
		int nLength = an.length;
		// An empty list, built from "*", matches every positive Be ID.
		if (nLength == 0) return !bNot;
		for (int i = 0; i < nLength; ++i) {
			if (nBeID == an[i]) return !bNot;	// 否定ではない条件なのでtrue
		}
		return bNot;
	}
	void addSaveValue(ArrayList vrec, char cKey) {
		// Invalid entries and entries with empty raw text add nothing to vrec.
		if (!isValid() || sRawWord == null || sRawWord.length() == 0) return;
		V2CPackedPropValue v = new V2CPackedPropValue('W');
		v.setString('K', new String(new char[] { cKey }));
		v.setBoolean('C', bCaseSens);
		v.setBoolean('R', bRegEx);
		v.setBoolean('!', bNot);
		// restore reads back W, !, R and C; it does not read K, and restore's caller supplies the
		// entry kind.
		v.setString('W', sRawWord);
		vrec.add(v);
	}
	void appendDescription(StringBuffer sb) {
		// Example: bNot and bRegEx with the word "foo" append "[!R]:foo、".
		if (bCaseSens || bRegEx || bNot) {
			sb.append('[');
			if (bNot) sb.append('!');
			if (bRegEx) sb.append('R');
			if (bCaseSens) sb.append('C');
			sb.append(']');
		}
		sb.append(':');
		sb.append(sRawWord);
		sb.append('、');
	}
	static V2CNGExElement createElement(
			String sWord, boolean bNot, boolean bRegEx, boolean bCaseSens,
			boolean bIDExt, boolean bBe) {
		if (sWord == null || sWord.length() == 0) return null;
		V2CNGExElement nee = new V2CNGExElement(sWord, bNot, bRegEx, bCaseSens, bIDExt, bBe);
		return (nee.isValid() ? nee : null);
	}
	static V2CNGExElement restore(
			V2CPackedPropValue vp, boolean bIDExt, boolean bBe) {
		V2CNGExElement nee = new V2CNGExElement(vp, bIDExt, bBe);
		return (nee.isValid() ? nee : null);
	}
	public V2CNGExElement(V2CPackedPropValue vp, boolean bIDExt, boolean bBe) {
		this(vp.getString('W'), vp.getBoolean('!'),
				vp.getBoolean('R'), vp.getBoolean('C'), bIDExt, bBe);
	}
	/**
	 * コンストラクタ。必要なデータの読み込みを行う。
	 * 文字列として扱う場合は検索文字列を保持。
	 * 正規表現として扱う場合はコンパイルに失敗すると Matcher が null で終了。
	 * @param sWord 設定された単語または正規表現
	 * @param bNot 文字列の否定を指定
	 * @param bRegEx 正規表現を指定
	 * @param bCaseSens 大小文字の区別を指定
	 * @param bIDExt ID末尾専用エントリかどうか
	 * @param bBe BeID専用エントリかどうか
	 */
	public V2CNGExElement(
			String sWord, boolean bNot, boolean bRegEx, boolean bCaseSens,
			boolean bIDExt, boolean bBe) {
		this.bIDExt = bIDExt;
		this.bBe = bBe;
		this.bNot = bNot;
		this.bRegEx = bRegEx;
		this.bCaseSens = bCaseSens;
		this.sRawWord = sWord;
		if (bIDExt) {
			// The results of the parse methods are not used here, so validity shows only through
			// the field that each one sets.
			parseIDExt();
		} else if (bBe) {
			parseBe();
		} else {
			compileWord();
		}
	}
	boolean isValid() {
		if (bIDExt) return (clIDExt != null);
		if (bBe) return (ilBe != null);
		return (bRegEx ? (mWord != null) : (sWord != null));
	}
	private void compileWord() {
		String sWord = this.sRawWord;
		if (sWord == null) {
			sWord = "";
			this.sRawWord = sWord;
		}
		if (bRegEx) {
			// 正規表現の場合、コンパイルに失敗したら null
			if (sWord.length() > 0) {
				try {
					// A bad pattern throws and leaves mWord null, so isValid fails and
					// createElement returns null.
					mWord = Pattern.compile(sWord,
							bCaseSens ? 0 : Pattern.CASE_INSENSITIVE).matcher("");
				} catch (Exception e) { }
			} else {
				mWord = null;
			}
		} else {
			if (sWord.length() > 0) {
				if (bCaseSens) {
					this.sWord = sRawWord;
				} else {
					this.sWord = V2CMiscUtil.normalizeCase(sRawWord);
				}
			} else {
				this.sWord = null;
			}
		}
	}
	boolean parseIDExt() {
		if (!bIDExt) return false;
		String sWord = this.sRawWord;
		// Empty text returns true but leaves clIDExt null, so the element still counts as invalid.
		if (sWord == null || sWord.length() == 0) return true;
		// パースするというよりバリデーションを行う（英数字のみ許可）
		char[] cl = sWord.toCharArray();
		for (int i = cl.length - 1; i >= 0; i--) {
			char c = cl[i];
			// Only ASCII 0-9, A-Z and a-z pass; "a1Z" is accepted, while "a-" fails because '-' is
			// below '0'.
			if (c < '0') return false;
			if (c <= '9') continue;
			if (c < 'A') return false;
			if (c <= 'Z') continue;
			if (c < 'a') return false;
			if (c <= 'z') continue;
			return false;
		}
		this.clIDExt = cl;
		return true;
	}
	boolean parseBe() {
		if (!bBe) return false;
		String[] asBeID = V2CMiscUtil.split(sRawWord);
		if (asBeID == null) {
			return true;
		}
		int nBeID;
		int nLength = asBeID.length;
		int[] ilBe;
		// "*" のみの場合は空配列（すべてのBeIDにマッチ）
		if (nLength == 1 && asBeID[0].equals("*")) {
			ilBe = new int[0];
		} else {
			ilBe = new int[nLength];
			for (int i = 0; i < nLength; ++i) {
				// A token that does not parse to a positive number ends parsing, sets sError and
				// leaves ilBe null, so the element is invalid.
				if ((nBeID = V2CMiscUtil.parseInt(asBeID[i])) <= 0) {
					sError = "'" + asBeID[i] + "'をBeIDに変換できませんでした。";
					return false;
				}
				ilBe[i] = nBeID;
			}
		}
		this.ilBe = ilBe;
		return true;
	}
}
