/*
 * Holds a boolean flag and a string value for each key character '!' through '~' and packs them
 * into one line of text and back. The packed form is the flagged keys, then ':', then each string
 * as its key character followed by the value, with tabs between entries. An optional last key
 * (cLast) is written at the end with no tab after it, so its value may contain tabs; restore reads
 * it to the end of the text. Typed getters and setters convert ints, longs, floats, chars, points,
 * rectangles and colours to and from these strings. The static helpers join several packed values
 * with escaped commas.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;

// '!' - '~' のキーに対しブーリアン値・文字列を保持することができます
public class V2CPackedPropValue {

	// 定数
	private static final int KEY_MIN = '!';
	private static final int KEY_MAX = '~';

	// 指定文字列（','区切りで'\,'エスケープ）からV2CPackedPropValueの配列を生成
	static V2CPackedPropValue[] createPackedValueArray(final String sPacked) {
		// '\0' means there is no last key, so every value ends at a tab.
		return createPackedValueArray(sPacked, '\0');
	}

	static V2CPackedPropValue[] createPackedValueArray(final String sPacked, final char cLast) {
		// Null or empty input gives null, not an empty array; every element gets the same cLast.
		if (null == sPacked || sPacked.length() == 0) return null;
		final String[] sSeparated = V2CMiscUtil.split(sPacked);
		if (null == sSeparated) return null;

		final V2CPackedPropValue vPackedPropValue[] = new V2CPackedPropValue[sSeparated.length];
		for (int i=0; i<sSeparated.length; i++) {
			vPackedPropValue[i] = new V2CPackedPropValue(sSeparated[i], cLast);
		}
		return vPackedPropValue;
	}

	// 保存文字列（','区切りで'\,'エスケープ）を生成
	static String createArraySaveString(final V2CPackedPropValue vPackedPropValue[]) {
		if (null == vPackedPropValue || vPackedPropValue.length == 0)
			return "";
		final StringBuffer sb = new StringBuffer();
		// Null entries are skipped, and each save string is comma-escaped so split can separate
		// them again. The trailing comma is then cut; if every entry was null the result is "".
		for (int i=0; i<vPackedPropValue.length; i++) {
			final V2CPackedPropValue packedValue = vPackedPropValue[i];
			if (null == packedValue) continue;
			sb.append(V2CMiscUtil.escapeComma(packedValue.getSaveString()));
			sb.append(',');
		}
		final int iLen = sb.length();
		if (iLen == 0) return "";
		sb.setLength(iLen - 1);
		return sb.toString();
	}

	// 各キーに対するブーリアンオプション
	// ブーリアンオプションはキーが存在すれば true を示す
	private boolean blOptions[] = new boolean[KEY_MAX + 1];

	// 各キーに対する文字列オプション
	private String slOptions[] = new String[KEY_MAX + 1];

	// 最後のオプション値 (\0 = 無効)
	private char cLast;

	// コンストラクタ
	public V2CPackedPropValue() {
		// 最後のオプション値なし (\0)
	}

	public V2CPackedPropValue(final char cLast) {
		// 最後のオプション値を指定
		this.cLast = cLast;
	}

	public V2CPackedPropValue(final String sPacked) {
		this(sPacked, '\0');
	}

	public V2CPackedPropValue(final String sPacked, final char cLast) {
		// 最後のオプション値を指定
		restore(sPacked, cLast);
	}

	// 値のコピー
	void importFrom(final V2CPackedPropValue vSource) {
		if (null == vSource) return;
		// Merges rather than replaces: only true flags and non-null strings are copied, so keys
		// absent in the source keep this object's values. cLast is not copied.
		for (int c=KEY_MIN; c<=KEY_MAX; c++) {
			if (vSource.getBoolean((char) c))
				setBoolean((char) c, true);
			String sOption = vSource.getString((char) c);
			if (null != sOption)
				setString((char) c, sOption);
		}
	}

	// キーの存在確認
	boolean getBoolean(final char c) {
		// Keys outside '!'..'~' read as false or null, and writes to them are ignored.
		if (c < KEY_MIN || c > KEY_MAX)
			return false;
		return blOptions[c];
	}

	void setBoolean(final char c, final boolean t) {
		if (c < KEY_MIN || c > KEY_MAX)
			return;
		blOptions[c] = t;
	}

	// 文字列オプション
	String getString(final char c) {
		if (c < KEY_MIN || c > KEY_MAX)
			return null;
		return slOptions[c];
	}

	void setString(final char c, final String s) {
		if (c < KEY_MIN || c > KEY_MAX)
			return;
		slOptions[c] = s;
	}

	void setMultiLineString(final char c, final String sValue) {
		setString(c, V2CMiscUtil.escapeNewLine(sValue));
	}

	String getMultiLineString(final char c) {
		return V2CMiscUtil.restoreNewLine(getString(c));
	}

	char getChar(final char c) {
		final String s = getString(c);
		// Only a one-character string counts; anything else reads as '\0'. setChar ignores '\0',
		// so it cannot clear a key.
		return (null != s && s.length() == 1) ? s.charAt(0) : '\0';
	}

	void setChar(final char c, final char cValue) {
		if (cValue != '\0')
			setString(c, new String(new char[] { cValue }));
	}

	int getIntInRangeIfExists(final char key, final int iMin, final int iMax) {
		final int iValue = getInt(key);
		// A stored 0 is treated as absent: with range 5..10, "0" returns 0 unclamped, while "20"
		// returns 10.
		return (iValue != 0) ? V2CMiscUtil.restrictRange(iMin, iValue, iMax) : 0;
	}

	int getIntInRangeIfExists(final char key, final int iDefault, final int iMin, final int iMax) {
		// Integer.MIN_VALUE serves as the "missing" marker, so a stored 0 is clamped but a stored
		// MIN_VALUE falls back to iDefault unclamped.
		final int iValue = getInt(key, Integer.MIN_VALUE);
		return (iValue != Integer.MIN_VALUE) ?
		  V2CMiscUtil.restrictRange(iMin, iValue, iMax) : iDefault;
	}

	int getIntInRange(final char key, final int iDefault, final int iMin, final int iMax) {
		// The default is clamped too, e.g. default 0 with range 1..9 gives 1.
		int i = getInt(key, iDefault);
		return V2CMiscUtil.restrictRange(iMin, i, iMax);
	}

	int getIntInRange(final char key, final int iMin, final int iMax) {
		int i = getInt(key);
		return V2CMiscUtil.restrictRange(iMin, i, iMax);
	}

	int getIntGE(final char key, final int iMin) {
		int i = getInt(key);
		// A missing key reads as 0 and is then raised to iMin.
		return (i >= iMin) ? i : iMin;
	}

	int getInt(final char key) {
		return getInt(key, 0);
	}

	int getInt(final char c, final int iDefault) {
		final String s = getString(c);
		return (null != s) ? V2CMiscUtil.parseInt(s) : iDefault;
	}

	void setInt(final char key, final int iValue) {
		setString(key, String.valueOf(iValue));
	}

	// ';'区切り整数列
	int[] getIntArray(final char key, final int iCount) {
		int[] iValues = getIntArrayUpTo(key, iCount);
		// Null unless exactly iCount numbers were parsed; getPoint needs 2 and getRectangle 4, in
		// the order x, y, width, height.
		return (iValues != null && iValues.length == iCount) ? iValues : null;
	}

	int[] getIntArrayUpTo(final char key, final int iMax) {
		return V2CMiscUtil.parseSeparatedNumbers(getString(key), iMax, ';', false);
	}

	void setIntArray(final char key, final int[] iValues) {
		if (iValues == null) {
			setString(key, null);
			return;
		}
		final StringBuffer sbIntArray = new StringBuffer();
		for (int i=0; i<iValues.length; i++) {
			sbIntArray.append(String.valueOf(iValues[i]));
			sbIntArray.append(';');
		}
		// {3, 4} becomes "3;4"; an empty array stores null, which removes the key just as a null
		// array does.
		setString(key, (sbIntArray.length() > 0) ? sbIntArray.substring(0, sbIntArray.length() - 1) : null);
	}

	Point getPoint(final char key) {
		final int[] Value = getIntArray(key, 2);
		return (Value != null) ? new Point(Value[0], Value[1]) : null;
	}

	void setPoint(final char key, final Point pt) {
		setIntArray(key, (pt != null) ? new int[] { pt.x, pt.y } : null);
	}

	Rectangle getRectangle(final char key) {
		final int[] Value = getIntArray(key, 4);
		return (Value != null) ? new Rectangle(Value[0], Value[1], Value[2], Value[3]) : null;
	}

	void setRectangle(final char key, final Rectangle r) {
		setIntArray(key, (r != null) ? new int[] { r.x, r.y, r.width, r.height } : null);
	}

	long getLong(final char key) {
		final String s = getString(key);
		return (null != s) ? V2CMiscUtil.parseLong(s) : 0;
	}

	void setLong(final char key, final long lValue) {
		setString(key, String.valueOf(lValue));
	}

	long[] getLongArray(final char key, final int iCount) {
		long[] lValues = getLongArrayUpTo(key, iCount);
		return (lValues != null && lValues.length == iCount) ? lValues : null;
	}

	long[] getLongArrayUpTo(final char key, final int iMax) {
		return V2CMiscUtil.parseSeparatedLongs(getString(key), iMax, ';', false);
	}

	void setLongArray(final char key, final long[] lValues) {
		if (lValues == null) {
			setString(key, null);
			return;
		}
		final StringBuffer sbLongArray = new StringBuffer();
		for (int i=0; i<lValues.length; i++) {
			sbLongArray.append(String.valueOf(lValues[i]));
			sbLongArray.append(';');
		}
		setString(key, (sbLongArray.length() > 0) ? sbLongArray.substring(0, sbLongArray.length() - 1) : null);
	}

	void setFloat(final char key, final float fValue) {
		setString(key, String.valueOf(fValue));
	}

	float getFloat(final char key) {
		final String s = getString(key);
		if (null != s) {
			try {
				// Missing or unparseable text reads as 0.0f.
				return Float.parseFloat(s);
			} catch (NumberFormatException nfe) {
				return 0.0f;
			}
		} else {
			return 0.0f;
		}
	}

	Color[] getColorArray(final char key) {
		final String s = getString(key);
		if (null == s)
			return null;
		final String[] sSeparated = V2CMiscUtil.split(s, ';', false);
		if (null == sSeparated)
			return null;

		final int iLen = sSeparated.length;
		final Color colors[] = new Color[iLen];
		for (int i=0; i<iLen; i++) {
			colors[i] = V2CSwingUtil.parseColorString(sSeparated[i]);
		}
		return colors;
	}

	void setColorArray(final char key, final Color[] colors) {
		if (colors == null) {
			setString(key, null);
			return;
		}
		final StringBuffer sbColorArray = new StringBuffer();
		for (int i=0; i<colors.length; i++) {
			final Color color = colors[i];
			// A null colour still gets its ';', keeping positions: {c, null} packs to the string
			// of c plus "" and trims to "c;".
			if (color != null)
				sbColorArray.append(V2CSwingUtil.colorToString(color));
			sbColorArray.append(';');
		}
		setString(key, (sbColorArray.length() > 0) ? sbColorArray.substring(0, sbColorArray.length() - 1) : null);
	}

	Color getColor(final char key) {
		return V2CSwingUtil.parseColorString(getString(key));
	}

	Color getColor(final char key, final Color dfltColor) {
		Color color = getColor(key);
		return (color != null) ? color : dfltColor;
	}

	void setColor(final char key, final Color color) {
		setString(key, (color != null) ? V2CSwingUtil.colorToString(color) : null);
	}

	// 保存文字列の生成
	String getSaveString() {
		final char c = cLast;
		final StringBuffer sbPacked = new StringBuffer();

		// ブーリアン値の生成
		for (int i=KEY_MIN; i<=KEY_MAX; i++) {
			if (blOptions[i]) sbPacked.append((char) i);
		}

		// ':' と文字列（tab区切り）
		sbPacked.append(':');
		// Length with only flags and ':'; if nothing is appended after it, the ':' is removed
		// below.
		final int iMinLen = sbPacked.length();
		boolean blEscapeLast = false;
		for (int i=KEY_MIN; i<=KEY_MAX; i++) {
			// The last key is skipped here and written after all the others, without a trailing
			// tab.
			if (i == (int) c)
				continue;
			String s = slOptions[i];
			if (s != null) {
				sbPacked.append((char) i);
				sbPacked.append(s);
				sbPacked.append('\t');
				blEscapeLast = true;
			}
		}

		// 文字列・最後
		if (c != '\0') {
			String s = slOptions[c];
			if (s != null) {
				sbPacked.append(c);
				sbPacked.append(s);
				blEscapeLast = false;
			}
		}

		// 末尾処理
		final int iLen = sbPacked.length();
		// Examples: flags a and b with x="12" give "ab:x12\t", trimmed to "ab:x12". Flags alone
		// give "ab:", trimmed to "ab". An empty object gives "". When a last value was appended
		// nothing is trimmed.
		if (iLen == iMinLen || blEscapeLast) {
			// 文字列なしなら末尾の':'を、末尾がtabならそのtabを除去
			sbPacked.setLength(iLen - 1);
		}
		return sbPacked.toString();
	}

	// 指定文字列から内部値データを設定
	private void restore(final String sPacked, final char cLast) {
		if (null == sPacked || sPacked.length() == 0) return;
		final int iMax = sPacked.length();

		// ブーリアン値
		int iPos = sPacked.indexOf(':');
		if (iPos < 0) iPos = iMax;
		for (int i=0; i<iPos; i++) {
			final char c = sPacked.charAt(i);
			if (c >= KEY_MIN && c <= KEY_MAX)
				blOptions[c] = true;
		}
		// Nothing after ':' means there are no strings to read.
		if (++iPos >= iMax) return;

		// 文字列
		for (int iStartPos=iPos,iEndPos;iStartPos<iMax;iStartPos=iEndPos+1) {
			final char c = sPacked.charAt(iStartPos ++);
			// With cLast 'z', "a:x1\tzp\tq" gives flag a, x="1" and z="p\tq"; values for other
			// keys must not contain tabs, since those end an entry.
			if (cLast != '\0' && c == cLast)
				iEndPos = -1;
			else
				iEndPos = sPacked.indexOf('\t', iStartPos);
			if (iEndPos < 0)
				iEndPos = iMax;
			if (c >= KEY_MIN && c <= KEY_MAX)
				slOptions[c] = sPacked.substring(iStartPos, iEndPos);
		}
	}

}
