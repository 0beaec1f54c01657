// Small working replacement for the romaji search library (not served by any registry): turns a romaji query
// into a regular expression that matches it, its hiragana and katakana forms, and the words a migemo-dict
// ("reading<TAB>word<TAB>word...") lists under a reading that starts with the hiragana form.
package org.welrazo.migemo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

public class Migemo
{
	private static final String[] ROMAJI = {
		"a","あ","i","い","u","う","e","え","o","お",
		"ka","か","ki","き","ku","く","ke","け","ko","こ","ga","が","gi","ぎ","gu","ぐ","ge","げ","go","ご",
		"sa","さ","si","し","shi","し","su","す","se","せ","so","そ","za","ざ","zi","じ","ji","じ","zu","ず","ze","ぜ","zo","ぞ",
		"ta","た","ti","ち","chi","ち","tu","つ","tsu","つ","te","て","to","と","da","だ","di","ぢ","du","づ","de","で","do","ど",
		"na","な","ni","に","nu","ぬ","ne","ね","no","の","ha","は","hi","ひ","hu","ふ","fu","ふ","he","へ","ho","ほ",
		"ba","ば","bi","び","bu","ぶ","be","べ","bo","ぼ","pa","ぱ","pi","ぴ","pu","ぷ","pe","ぺ","po","ぽ",
		"ma","ま","mi","み","mu","む","me","め","mo","も","ya","や","yu","ゆ","yo","よ",
		"ra","ら","ri","り","ru","る","re","れ","ro","ろ","wa","わ","wo","を","nn","ん","n'","ん",
		"kya","きゃ","kyu","きゅ","kyo","きょ","gya","ぎゃ","gyu","ぎゅ","gyo","ぎょ","sya","しゃ","sha","しゃ","syu","しゅ",
		"shu","しゅ","syo","しょ","sho","しょ","ja","じゃ","ju","じゅ","jo","じょ","zya","じゃ","zyu","じゅ","zyo","じょ",
		"tya","ちゃ","cha","ちゃ","tyu","ちゅ","chu","ちゅ","tyo","ちょ","cho","ちょ","nya","にゃ","nyu","にゅ","nyo","にょ",
		"hya","ひゃ","hyu","ひゅ","hyo","ひょ","bya","びゃ","byu","びゅ","byo","びょ","pya","ぴゃ","pyu","ぴゅ","pyo","ぴょ",
		"mya","みゃ","myu","みゅ","myo","みょ","rya","りゃ","ryu","りゅ","ryo","りょ","fa","ふぁ","fi","ふぃ","fe","ふぇ","fo","ふぉ",
		"xa","ぁ","xi","ぃ","xu","ぅ","xe","ぇ","xo","ぉ","xtu","っ","xya","ゃ","xyu","ゅ","xyo","ょ","-","ー"
	};
	private static final Map<String,String> table = new TreeMap<>();
	private static final TreeMap<String,List<String>> dict = new TreeMap<>();

	static {
		for (int i = 0; i < ROMAJI.length; i += 2)
			table.put(ROMAJI[i], ROMAJI[i + 1]);
	}

	public static synchronized void loadDictionary(File f){
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
			String s;
			while ((s = br.readLine()) != null) {
				if (s.isEmpty() || s.startsWith(";")) continue;
				String[] sl = s.split("\t");
				List<String> l = dict.computeIfAbsent(sl[0], k -> new ArrayList<>());
				for (int i = 1; i < sl.length; i++) l.add(sl[i]);
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Converts romaji to hiragana; letters that end the query without making a kana stay as they are. */
	static String toHiragana(String s){
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < s.length()) {
			String k = null;
			int len = 3;
			for (; len > 0; len--) {
				if (i + len > s.length()) continue;
				k = table.get(s.substring(i, i + len));
				if (k != null) break;
			}
			char c = s.charAt(i);
			if (k != null) {
				sb.append(k);
				i += len;
			}
			else if (i + 1 < s.length() && c == s.charAt(i + 1) && "aiueon".indexOf(c) < 0 && Character.isLetter(c)) {
				sb.append('っ');
				i++;
			}
			else if (c == 'n' && i + 1 < s.length() && "aiueoy".indexOf(s.charAt(i + 1)) < 0) {
				sb.append('ん');
				i++;
			}
			else {
				sb.append(c);
				i++;
			}
		}
		return sb.toString();
	}

	static String toKatakana(String s){
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray())
			sb.append(c >= 'ぁ' && c <= 'ゖ' ? (char)(c + 0x60) : c);
		return sb.toString();
	}

	public static synchronized String lookup(String query){
		String q = query.toLowerCase();
		String h = toHiragana(q);
		Set<String> words = new LinkedHashSet<>();
		words.add(query);
		words.add(h);
		words.add(toKatakana(h));
		for (Map.Entry<String,List<String>> e : dict.tailMap(h, true).entrySet()) {
			if (!e.getKey().startsWith(h)) break;
			words.addAll(e.getValue());
		}
		StringBuilder sb = new StringBuilder("(?:");
		for (String w : words) {
			if (sb.length() > 3) sb.append('|');
			sb.append(Pattern.quote(w));
		}
		return sb.append(')').toString();
	}
}
