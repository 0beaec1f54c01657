/*
 * Reads and writes JSON text, mapping arrays to ArrayList, objects to HashMap, strings to String,
 * true/false to Boolean, null to null and numbers to Integer, Long or Double. Parsing is recursive
 * descent: parseValue skips whitespace and dispatches on the first character to parseArray,
 * parseObject or parseString, which call parseValue back for nested values. Each private parser
 * takes the position to start at, stores its result in the one-element array v and returns the
 * index just past what it consumed. Generation walks the same types recursively through append
 * into one StringBuffer.
 */
package org.welrazo.v2c;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class V2CJSONUtil {
    private static boolean isWS(char c) {
        return (c == (char) 0x20 || c == (char) 0x09 || c == (char) 0x0A || c == (char) 0x0D);
    }

    private static void throwException()
    throws IllegalArgumentException {
	throw new IllegalArgumentException();
    }

    /**
     * Prints the hex codes of the characters at cur - 1, cur and cur + 1 to standard output, then
     * throws with cur and the text from cur - 1 up to index cur + 40.
     */
    private static void throwException(String json, int cur)
    throws IllegalArgumentException {
	int length = json.length();
	for (int i = cur - 1; i < Math.min(cur + 2, length); i++) System.out.println(i + ": " + Integer.toHexString(json.charAt(i)));
	throw new IllegalArgumentException(cur + ": [" + json.substring(cur - 1, Math.min(cur + 40, length)) + ']');
    }

    /**
     * Called with cur just after '['; the first non-whitespace character other than ']' starts the
     * first element, so parseValue gets cur - 1 to re-read it, and every later element must follow
     * a comma. For "[1, 2]" the list gets 1, the comma branch parses " 2", then ']' ends it.
     */
    private static int parseArray(String json, int cur, Object[] v)
    throws IllegalArgumentException {
	ArrayList list = new ArrayList();
	int length = json.length();
	char c;
	boolean notDelimiter = true;

	while (cur < length) {
	    if (isWS((c = json.charAt(cur++)))) continue;
	    else if (c == ']') { v[0] = list; return cur; }
	    else if (notDelimiter) {
		notDelimiter = false;
		cur = parseValue(json, cur - 1, v); list.add(v[0]);
		continue;
	    } else if (c == ',') {
		cur = parseValue(json, cur, v); list.add(v[0]); continue;
	    }
	    throwException(json, cur);
	}

	// Running out of text before ']' throws, so the return is never reached.
	throwException(json, cur); return -1; // dummy!
    }

    /**
     * Called with cur just after '{'; key holds a parsed name awaiting its ':' and must be a
     * String. ':' is accepted only while a key is pending, and storing the value clears key, so
     * ',' with a key still pending throws. For {"a":1} key becomes "a", ':' stores 1 under it, and
     * '}' returns the map; a repeated name overwrites the earlier value.
     */
    private static int parseObject(String json, int cur, Object[] v)
    throws IllegalArgumentException {
	HashMap map = new HashMap();
	int length = json.length();
	char c;
	boolean notDelimiter = true;
	String key = null;

	while (cur < length) {
	    if (isWS((c = json.charAt(cur++)))) { continue; /* ignore */ }
	    else if (c == '}') { v[0] = map; return cur; }
	    else if (notDelimiter) {
		notDelimiter = false;
		cur = parseValue(json, cur - 1, v);
		Object o = v[0];
		if (o instanceof String) key = (String) o;
		else throwException(json, cur);
		continue;
	    } else if (c == ',') {
		if (key != null) throwException(json, cur);
		cur = parseValue(json, cur, v); Object o = v[0];
		if (o instanceof String) key = (String) o;
		else throwException(json, cur);
		continue;
	    } else if (c == ':') {
		if (key == null) throwException(json, cur);
		cur = parseValue(json, cur, v); map.put(key, v[0]); key = null;
		continue;
	    }
	    throwException(json, cur);
	}

	throwException(json, cur); return -1; // dummy!
    }

    /**
     * Called with i just after the opening quote; escape marks that the previous character was a
     * backslash, so the next one is translated instead of copied.
     */
    private static int parseString(String json, int i, Object[] v)
    throws IllegalArgumentException {
	int now = i;
	StringBuffer sb = new StringBuffer();
	int length = json.length();
	char c;
	boolean escape = false;
	Object o = null;

	while (now < length) {
	    if (escape) {
		escape = false;
		if (((c = json.charAt(now++)) == '"') || (c == '\\') || (c == '/')) sb.append(c);
		else if (c == 'b') sb.append((char) 0x08);
		else if (c == 'f') sb.append((char) 0x0C);
		else if (c == 'n') sb.append((char) 0x0A);
		else if (c == 'r') sb.append((char) 0x0D);
		else if (c == 't') sb.append((char) 0x09);
		else if (c == 'u') {
		    // The four hex digits must leave room for at least one more character, the closing
		    // quote; a negative result from parseHexInt is treated as invalid digits.
		    if (length <= now + 4) throwException(json, now);
		    int ci = V2CMiscUtil.parseHexInt(json, now, now + 4, -1);
		    if (ci < 0) throwException(json, now);
		    now += 4;
		    sb.append((char) ci);
		} else throwException(json, now);
	    } else {
		if ((c = json.charAt(now++)) == '\\') escape = true;
		else if (c == '"') { v[0] = sb.toString(); return now; }
		else sb.append(c);
	    }
	}

	throwException(json, now); return -1; // dummy!
    }

    /**
     * Anything not starting with a bracket, brace, quote or literal letter is read as a number;
     * literals are checked letter by letter after the first.
     */
    private static int parseValue(String json, int cur, Object[] v)
    throws IllegalArgumentException {
	int length = json.length();
	char c;

	while (cur < length) {
	    if (isWS((c = json.charAt(cur++)))) continue;
	    else if (c == '[') return parseArray(json, cur, v);
	    else if (c == '{') return parseObject(json, cur, v);
	    else if (c == '"') return parseString(json, cur, v);
	    else if (c == 't') {
		if (length <= cur + 2 || json.charAt(cur) != 'r' || json.charAt(cur + 1) != 'u' || json.charAt(cur + 2) != 'e') throwException(json, cur);
		v[0] = Boolean.TRUE; return cur + 3;
	    } else if (c == 'f') {
		if (length <= cur + 3 || json.charAt(cur) != 'a' || json.charAt(cur + 1) != 'l' || json.charAt(cur + 2) != 's' || json.charAt(cur + 3) != 'e') throwException(json, cur);
		v[0] = Boolean.FALSE; return cur + 4;
	    } else if (c == 'n') {
		if (length <= cur + 2 || json.charAt(cur) != 'u' || json.charAt(cur + 1) != 'l' || json.charAt(cur + 2) != 'l') throwException(json, cur);
		v[0] = null; return cur + 3;
	    }

	    // start skips a leading '-' or '+', so the digit loops see only digits.
	    int now = cur - 1;
	    boolean minus = (c == '-');
	    if (minus || c == '+') { now++; }
	    int start = now;

	    // integer
	    long li = 0L;
	    boolean float64 = false;
	    // Negative numbers are accumulated downward so Long.MIN_VALUE, whose magnitude has no
	    // positive long, can be reached.
	    if (minus) {
		for (; now < length; now++) {
		    c = json.charAt(now);
		    if (c < '0' || '9' < c) {
			if (c == '.' || c == 'e' || c == 'E') float64 = true;
			break;
		    }
		    // From the nineteenth digit on, a digit that would go past Long.MIN_VALUE
		    // (-9223372036854775808, hence the limit '8') switches to the double path.
		    if (start + 18 <= now
			&& li <= Long.MIN_VALUE / 10
			&& (li != Long.MIN_VALUE / 10 || '8' < c)) { float64 = true; break; }
		    li *= 10;
		    li -= c - '0';
		}
		if (! float64) {
		    // The narrowest fitting type is chosen: -5 becomes an Integer, -3000000000 a Long.
		    if (li >= (long) Integer.MIN_VALUE) v[0] = new Integer((int) li);
		    else v[0] = new Long(li);
		    return now;
		}
	    } else {
		for (; now < length; now++) {
		    c = json.charAt(now);
		    if (c < '0' || '9' < c) {
			if (c == '.' || c == 'e' || c == 'E') float64 = true;
			break;
		    }
		    // Same guard for positives, where the last digit allowed after 922337203685477580 is
		    // '7' (Long.MAX_VALUE is 9223372036854775807).
		    if (start + 18 <= now
			&& li >= Long.MAX_VALUE / 10
			&& (li != Long.MAX_VALUE / 10 || '7' < c)) { float64 = true; break; }
		    li *= 10;
		    li += c - '0';
		}
		if (! float64) {
		    if (li <= (long) Integer.MAX_VALUE) v[0] = new Integer((int) li);
		    else v[0] = new Long(li);
		    return now;
		}
	    }

	    // float 64
	    double dd = 0.0d;
	    // The double path re-reads the digits from start, so the integer part is rebuilt even
	    // after the integer loop stopped on overflow.
	    int i = start;
	    {
		char j = '\0';
		for (; i < length; i++) {
		    j = json.charAt(i);
		    if (j < '0' || '9' < j) break;
		    dd *= 10.0d;
		    dd += (j - '0');
		}
		// Fraction digits are located first, then folded right to left, dividing by ten each step:
		// for ".25" d becomes 0.5, then (0.5 + 2) / 10 = 0.25.
		if (j == '.') {
		    double d = 0.0d;
		    int ii = ++i;
		    for (; i < length; i++) {
			j = json.charAt(i);
			if (j < '0' || '9' < j) break;
		    }
		    for (int i2 = i - 1; i2 >= ii; i2--) {
			d += (double) (json.charAt(i2) - '0');
			d /= 10.0d;
		    }
		    dd += d;
		} else if (j == '\0') throwException(json, cur);
		if (j == 'e' || j == 'E') {
		    // The exponent sign is optional; dd is scaled by ten once per unit of expo, so 1.5e2
		    // gives 1.5 * 10 * 10 = 150.0.
		    if (length <= ++i) throwException(json, cur);
		    j = json.charAt(i);
		    boolean plus = ((j == '-') ? false : true);
		    if (! plus || j == '+') { i++; }
		    int expo = 0;
		    for (; i < length; i++) {
			j = json.charAt(i);
			if (j < '0' || '9' < j) break;
			expo *= 10;
			expo += j - '0';
		    }
		    if (plus) {
			for (int i2 = expo - 1; i2 >= 0; i2--) dd *= 10;
		    } else {
			for (int i2 = expo - 1; i2 >= 0; i2--) dd /= 10;
		    }
		}
		if (minus) dd *= -1.0d;
		v[0] = new Double(dd);
	    }
	    // i is the index just past the last character of the number.
	    return i;
	}

	throwException(json, cur); return -1; // dummy!
    }

    /**
     * parses the String containing the JSON entity.
     */
    static Object parse(byte[] json)
    throws IllegalArgumentException {
	if (json == null || json.length < 2) return null;
	return parse(json, 0, json.length);
    }

    static Object parse(byte[] json, int start, int end)
    throws IllegalArgumentException {
	if (json == null || json.length < 2 || json[start] == 0 || json[start + 1] == 0) return null;
	// Decodes json[start, end) as UTF-8; every Java platform must support UTF-8, so the catch does
	// not run.
	try { return parse(new String(json, start, end - start, "UTF-8")); }
	catch (UnsupportedEncodingException e) { return null /* NEVER */; }
    }

    /**
     * parses the String containing the JSON entity.
     */
    static Object parse(String json)
    throws IllegalArgumentException {
	if (json == null) return null;
	if (json.length() < 2) return null;
	Object[] v = new Object[1];
	// Only the first value is read and the returned position is dropped, so text after it is not
	// checked.
	parseValue(json, 0, v);
	return v[0];
    }

    /**
     * Accepts null, Boolean, Integer, Long, Double, String, any List and any Map whose keys are
     * Strings; any other type throws.
     */
    private static void append(Object v, StringBuffer sb)
    throws IllegalArgumentException {
	if (v == null) {
	    sb.append("null");
	} else if (v instanceof Boolean) {
	    sb.append(((Boolean) v).booleanValue() ? "true" : "false");
	} else if (v instanceof Integer) {
	    sb.append(((Integer) v).longValue());
	} else if (v instanceof Long) {
	    sb.append(((Long) v).longValue());
	} else if (v instanceof Double) {
	    double d = ((Double) v).doubleValue();
	    long l = (long) d;
	    // A double with no fractional part is written as a long, so 2.0 comes out as 2 and
	    // reparses as an Integer.
	    if (d == (double) l) sb.append(l);
	    else sb.append(d);
	} else if (v instanceof String) {
	    String s = (String) v;
	    StringBuffer sb2 = new StringBuffer();
	    sb2.append('"');
	    int length = s.length();
	    for (int i = 0; i < length; i++) {
		char c = s.charAt(i);
		if (c == '"') sb2.append("\\\"");
		else if (c == '\\') sb2.append("\\\\");
		else if (c == 0x08) sb2.append("\\b");
		else if (c == 0x0C) sb2.append("\\f");
		else if (c == 0x0A) sb2.append("\\n");
		else if (c == 0x0D) sb2.append("\\r");
		else if (c == 0x09) sb2.append("\\t");
		else if (0xD8000 <= c && c < 0xE000) {
		    sb2.append("\\u");
		    // Prefixing four zeros and keeping the last four characters pads the hex code to
		    // exactly four digits.
		    String hex = "0000" + Integer.toHexString(c);
		    sb2.append(hex.substring(hex.length() - 4));
		} else sb2.append(c);
	    }
	    sb2.append('"');
	    sb.append(sb2.toString());
	} else if (v instanceof List) {
	    List l = (List) v;
	    sb.append('[');
	    int size = l.size();
	    if (size > 0) {
		for (int i = 0; i < size; i++) {
		    append(l.get(i), sb);
		    // Each element is followed by a comma and the last comma is overwritten with ']', so
		    // [1,2] is built as "[1,2," and then closed; an empty list needs the separate branch.
		    sb.append(',');
		}
		sb.setCharAt(sb.length() - 1, ']');
	    } else sb.append(']');
	} else if (v instanceof Map) {
	    Map m = (Map) v;
	    sb.append('{');
	    if (m.size() > 0) {
		// Pairs come out in the map's key iteration order.
		for (Iterator i = m.keySet().iterator(); i.hasNext(); ) {
		    Object o = i.next();
		    if (! (o instanceof String)) throwException();
		    append(o, sb);
		    sb.append(':');
		    append(m.get(o), sb);
		    sb.append(',');
		}
		sb.setCharAt(sb.length() - 1, '}');
	    } else sb.append('}');
	} else throwException();
    }

    /**
     * generates the String containing the JSON entity.
     */
    static byte[] generate(Object v)
    throws IllegalArgumentException {
	// Serializes with generateString, then encodes the text as UTF-8 through
	// V2CJPConverter.getBytes.
	return V2CJPConverter.getBytes(generateString(v), "UTF-8");
    }

    static String generateString(Object v)
    throws IllegalArgumentException {
	StringBuffer sb = new StringBuffer();
	append(v, sb);
	return sb.toString();
    }
}
