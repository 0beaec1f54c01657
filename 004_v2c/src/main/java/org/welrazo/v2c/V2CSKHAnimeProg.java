/*
 * Colors lines of a posted item that look like a broadcast schedule table. A line counts when it
 * starts with '|', either at the line start or after one space. insertHTMLTags splits such a line
 * into a run of marks, a time, a station name and a bracketed label, and inserts colored tags by
 * character offset. Stations are held in four groups, and each group has its own IDs and
 * background color. Per-station enable flags are restored from the user property by restoreConf
 * and edited through the dialog in setAnimeTT. createDisabledStationArray then flattens the
 * disabled stations into slDisabledStations, which insertHTMLTags reads to gray out whole lines.
 */
package org.welrazo.v2c;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class V2CSKHAnimeProg extends V2CSpecialKeywordHighlight {
	
	private static final boolean bTempFix = true;
	
	static final String sAnimeProgConfKey = "SKH.AnimeProgConf";

	static V2CSKHAnimeProg vSKHAnimeProg;
	static V2CKeywordHighlightItem vlKeywordHighlightItem[];
	
	/**
	 * Indexed as group, then station, then alias. The order of the aliases matters, because
	 * insertHTMLTags takes the first alias that matches: "TOKYO MX(S1)" is tried before "TOKYO
	 * MX", and "BS11ﾃﾞｼﾞﾀﾙ" before "BS11".
	 */
	private static final String slllStations[][][] = {
		{ { "NHK総合" }, { "NHK-E", "NHK教育" }, { "日本テレビ" }, { "テレビ朝日" }, { "TBSテレビ", "TBS" }, { "テレビ東京" }, { "フジテレビ" } },
		{ { "テレ玉" }, { "TOKYO MX(S1)", "MXS2(092ch)", "TOKYO MX" }, { "ｔ ｖ ｋ" }, { "チバテレビ", "チバテレ" }, { "とちぎテレビ" }, { "群馬テレビ" } },
		{ { "NHK-BS1" }, { "NHK-BShi", "NHK-BSP", "NHK-BSプレミアム" }, { "BS日テレ" }, { "BS朝日" }, { "BS-i", "BS-ｉ", "BS-TBS" }, { "BSジャパン" }, { "BSフジ" }, { "WOWOW[無]", "WOWOW" }, { "スター・チャンネル" }, { "BS11ﾃﾞｼﾞﾀﾙ", "BS11デジタル", "BS11" }, { "TwellV" }, { "BSｱﾆﾏｯｸｽ" } },
		{ { "朝日放送" }, { "テレビ大阪" }, { "関西テレビ" }, { "KBS京都" }, { "サンテレビ" }, { "奈良テレビ" }, { "毎日放送" }, { "テレビ和歌山" }, { "ytv" } }
	};
	
	/**
	 * Parallel to slllStations by group and station index (7, 6, 12 and 9 entries); these IDs are
	 * what gets saved in the configuration string.
	 */
	static final String sllStationIDs[][] = {
		{ "NHKG", "NHKE", "NTV", "EX", "TBS", "TX", "CX", },
		{ "TVS", "MX", "TVK", "CTC", "GYT", "GTV", },
		{ "BS1", "BSH", "BSN", "BSA", "BSI", "BSJ", "BSF", "BSW", "BSS", "BSE", "BST", "BAN", },
		{ "ABC", "TVO", "KTV", "KBS", "SUN", "TVN", "MBS", "WTV", "YTV", }
	};
	
	/**
	 * Same shape as slllStations, where true means the station is enabled; the static block starts
	 * every entry as true.
	 */
	static final boolean bllUseStation[][];
		
	/**
	 * Every alias of every disabled station, or null when none is disabled.
	 */
	static String slDisabledStations[];
	
	/**
	 * One translucent background per station group, indexed by group.
	 */
	static Color clStationBG[] = {
		new Color(0x20FF0000, true),
		new Color(0x2000FF00, true),
		new Color(0x200000FF, true),
		new Color(0x2000FFFF, true)
	};

	static Color cWarningBG = new Color(0x40FFFF00, true);
	static Color cCancelledBG = new Color(0x4000FFFF, true);
	static Color cLabelFG = new Color(0x00A02040);
	static Color cReplayFG = new Color(0x00D00000);
	static Color cWakasaFG = new Color(0x00FF00FF);
	
	/**
	 * Group 1 is a time token set off by dots, ASCII spaces or full-width spaces; group 2 is the
	 * fixed cancellation label, and group 1 is null in that case.
	 */
	static final Pattern pTime = Pattern.compile("[. 　]*([^. 　【]++)[. 　]++|[. 　]*+(【放送休止】)[. 　]*+");
	/**
	 * Captures the run of marks after '|' (digits other than 5, 'o' and '0'), provided it is not
	 * followed by '$' or '|$'.
	 */
	static final Pattern pNormal = Pattern.compile("\\|[ﾜ|l-]*+([1-46-9o0][|lo0]*[1-46-9o0]|[o0])(?!\\$|\\|\\$)");
	/**
	 * Same as pNormal, but also accepts '$' and '*', which mark a changed entry.
	 */
	static final Pattern pChanged = Pattern.compile("\\|[ﾜ|l-]*+([1-46-9o$*][o$*|l]*[1-46-9o$*]|[$*])");
	static final Pattern pSpace = Pattern.compile("[. 　]+");
	/**
	 * Trailing bracketed labels at the end of the line, optionally followed by ※ and digits; group
	 * 1 is the last bracket.
	 */
	static final Pattern pRemark = Pattern.compile("(【[^【】]++】)++(?:※\\d+)*$");

	static {

		bllUseStation = new boolean[slllStations.length][];
			for (int c = 0; c < slllStations.length; ++c) {
				boolean bl[] = new boolean[slllStations[c].length];
				Arrays.fill(bl, true);
				bllUseStation[c] = bl;
			}
	}

	/**
	 * Each disabled station adds all of its aliases to slDisabledStations and appends "ID;" to the
	 * buffer, and the trailing ';' is then cut off. For example, with NTV and MX disabled the
	 * result is "NTV;MX".
	 */
	static String createDisabledStationArray(boolean bReturnStationIDs) {
		
		// The buffer exists only when IDs are requested, and every use of it is guarded by the
		// same flag.
		StringBuffer sb = (bReturnStationIDs ? new StringBuffer() : null);
		
		String sll[][][] = slllStations;
		String sllIDs[][] = sllStationIDs; 
		
		boolean bl[];
		
		ArrayList<String> list = new ArrayList();
		
		for (int c = 0; c < sll.length; ++c) {
			
			bl = bllUseStation[c];
			
			String ll[][] = sll[c];
			for (int i = 0; i < ll.length; ++i) {
				
				if (!bl[i]) {
					
					String l[] = ll[i];
					for (int z = 0; z < l.length; ++z)
						list.add(l[z]);
					if (bReturnStationIDs) {
						sb.append(sllIDs[c][i]);
						sb.append(';');
					}
				}
			}
		}
		
		if (list.size() > 0)
			slDisabledStations = list.toArray(new String[list.size()]);
		else
			slDisabledStations = null;
		
		if (bReturnStationIDs && sb.length() > 0)
			return sb.substring(0, sb.length() - 1);
		else
			return null;
	}
	
	/**
	 * Runs only once. Under the key, 'd' set means the feature is off, and 'D' lists disabled
	 * station IDs separated by ';'.
	 */
	static void restoreConf() {
		if (bAnimeProgConfRestored) return;
		bAnimeProgConfRestored = true;
		V2CPackedPropValue ppv = V2CApp.getUserProperty().getPackedValue(sAnimeProgConfKey);
		if (ppv != null) {
			bUseAnimeProg = (ppv.getBoolean('d') ? false : true);
			String sVal = ppv.getString('D');
			if (sVal != null) {
				String sl[] = V2CMiscUtil.split(sVal, ';', true);
				if (sl != null) {
					// Unknown IDs match nothing and are skipped; continue O moves on to the next
					// ID after the first match.
					O: for (int c = 0; c < sl.length; ++c) {
						String s = sl[c];
				 		for (int i = 0; i < sllStationIDs.length; ++i) {
							String l[] = sllStationIDs[i];
							for (int z = 0; z < l.length; ++z) {
								if (s.equals(l[z])) {
									bllUseStation[i][z] = false;
									continue O;
								}
							}
						}
					}
					// Rebuilds the alias list so that insertHTMLTags sees the restored flags.
					createDisabledStationArray(false);
				}
			}
		} else {
			// With no stored value the feature is on and every station keeps its default enabled
			// flag.
			bUseAnimeProg = true;
		}
	}

	static synchronized V2CSKHAnimeProg getInstance() {
		if (vSKHAnimeProg == null)
			vSKHAnimeProg = new V2CSKHAnimeProg();
		return vSKHAnimeProg;
	}
	
	/**
	 * Restores first so the dialog opens on the saved state.
	 */
	static void setAnimeTT() {
		restoreConf();
		V2CAnimeProgSP sp = new V2CAnimeProgSP(bUseAnimeProg, slllStations, bllUseStation);
		if (!sp.showDialog()) return;
		bUseAnimeProg = sp.useSKHAnimeProg();
		String sStations = createDisabledStationArray(true);
		V2CProperty ppr = V2CApp.getUserProperty();
		// Stores a value only when it differs from the default (feature on, no station disabled);
		// otherwise the key is removed.
		if (sStations != null || !bUseAnimeProg) {
			V2CPackedPropValue ppv = new V2CPackedPropValue();
			ppv.setBoolean('d', !bUseAnimeProg);
			ppv.setString('D', sStations);
			ppr.putPackedValue(sAnimeProgConfKey, ppv);
		} else {
			ppr.remove(sAnimeProgConfKey);
		}
		// Notifies the thread panel so the new settings take effect.
		V2CThreadPanel.keywordChanged();
	}
	
	/**
	 * Registers one entry for a date line such as "* M月D日" followed by a bracketed weekday, with
	 * the warning background. The result is stored in the shared static array, replacing it on
	 * each construction.
	 */
	public V2CSKHAnimeProg() {
		ArrayList<V2CKeywordHighlightItem> list = new ArrayList();

		addHighlightEntry("\\*\\s*\\d{1,2}月\\d{1,2}日\\s*\n【[日月火水木金土]曜日】", true, true, null, cWarningBG, list);

		vlKeywordHighlightItem = list.toArray(new V2CKeywordHighlightItem[list.size()]);
	}
	
	private boolean shouldCheck(V2CResItem res) {
		return true;
	}

	/**
	 * Inserts an opening segment at iStart carrying the style and color, and a closing segment at
	 * iEnd.
	 */
	private static void insertHTMLTag(V2CResItem res, int iStart, int iEnd, short fStyle, Color cColor) {
		res.insertHTMLTag(new V2CFontTextSegment(iStart, fStyle, cColor), true);
		res.insertHTMLTag(new V2CFontTextSegment(iEnd, fStyle), false);
	}

	/**
	 * iStartColumn is the offset of the current line's leading '|', or -1 when the line is not a
	 * table row. A row is processed when its terminating '\n' is reached, so a final row with no
	 * '\n' after it is never processed.
	 */
	void insertHTMLTags(V2CResItem res) {
		
		if (!shouldCheck(res)) return;

		int iStartColumn = -1;
		int iLineStart;
		int len = res.length();
		int i;
		String s;

		String slDisabledStations[] = V2CSKHAnimeProg.slDisabledStations;
		
		String sll[][][] = slllStations;
		String l[][];
		String l1[];
		
		Color clStationBG[] = V2CSKHAnimeProg.clStationBG;
		Color cBG;
		
		char c;
		
		Matcher mat;
		
		for (i = 0; i < len; ++i) {
			if ((c = res.charAt(i)) == '\n' && iStartColumn >= 0) {
				iLineStart = iStartColumn;
				String sLine = res.subSequence(iStartColumn, i).toString();
				int iLineLen = sLine.length();
				boolean bShouldCheck = true;
				if (slDisabledStations != null) {
					for (int q = 0; q < slDisabledStations.length; ++q) {
						int idx;
						// The name must appear after position 0 and must not follow '-'. So
						// disabling TBS does not gray a line naming "BS-TBS".
						if ((idx = sLine.indexOf(slDisabledStations[q])) > 0 && sLine.charAt(idx - 1) != '-') {
							bShouldCheck = false;
							break;
						}
					}
				}
				if (bShouldCheck) {
					// skip the leading run of schedule marks
					int iPrefixEnd;
					for (iPrefixEnd = 0; iPrefixEnd < iLineLen; ++iPrefixEnd) {
						char ch = sLine.charAt(iPrefixEnd);
						// By operator precedence, the digit test accepts 1 through 9 except 5.
						if (!(ch == '|' || ch == 'l' || ch == '-' || ch == 'ﾜ' || ch == 'o' || ch == '0' || ch == '$' || ch == '*' || (ch >= '1' && ch <= '9') && ch != '5')) {
							break;
						}
					}
					// a line made of marks only is left alone
					if (iPrefixEnd == iLineLen)
						continue;
					int idx;
					boolean bHasOmakasePrefix = false;
					// pNormal is tried first and colors the marks green. pChanged colors them red
					// and gives the whole line the warning background, which bHasOmakasePrefix
					// records so that background is not added again later.
					if ((mat = pNormal.matcher(sLine)).lookingAt()) {
						insertHTMLTag(res, iLineStart + mat.start(1), iLineStart + mat.end(1), (short) 1025, new Color(0x8000));
					}
					else if ((mat = pChanged.matcher(sLine)).lookingAt()) {
						insertHTMLTag(res, iLineStart + mat.start(1), iLineStart + mat.end(1), (short) 1025, Color.RED);
						insertHTMLTag(res, iLineStart, i, (short) 1026, cWarningBG);
						bHasOmakasePrefix = true;
					}
					else
						mat = null;
					// The character with code 0xff9c is recolored only when it lies inside the
					// captured mark run.
					if ((idx = sLine.indexOf(0xff9c)) >= 0 && mat != null && idx < mat.end(1)) {
						insertHTMLTag(res, iLineStart + idx, iLineStart + idx + 1, (short) 1025, cWakasaFG);
					}
					// The time must start exactly where the mark prefix ends.
					if ((mat = pTime.matcher(sLine)).find(iPrefixEnd) && mat.start() == iPrefixEnd) {
						if (mat.group(1) == null) {
							int iStart = iLineStart + mat.start(2);
							// Six is the length of the cancellation label; the rest of the line
							// gets the cancelled background, and station matching still continues
							// after it.
							insertHTMLTag(res, iStart, iStart + 6, (short) 1025, Color.BLUE);
							insertHTMLTag(res, iStart, i, (short) 1026, cCancelledBG);
						}
						int iStationNameStart = mat.end();
						String sStation = null;
						cBG = null;
						// The first alias in any group that starts at iStationNameStart wins, and
						// cBG takes that group's color.
						O: for (int y = 0; y < sll.length; ++y) {
							l = sll[y];
							cBG = clStationBG[y];
							for (int x = 0; x < l.length; ++x) {
								l1 = l[x];
								for (int z = 0; z < l1.length; ++z) {
									if (sLine.regionMatches(iStationNameStart, s = l1[z], 0, s.length())) {
										sStation = s;
										break O;
									}
								}
							}
						}
						if (sStation != null) {
							int iLabelStart = iStationNameStart + sStation.length();
							// Moves the label start past any separators after the station name, so
							// those separators share the station background.
							if ((mat = pSpace.matcher(sLine)).find(iLabelStart) && mat.start() == iLabelStart)
								iLabelStart = mat.end();
							insertHTMLTag(res, iLineStart + iStationNameStart, iLineStart + iLabelStart, (short) 1026, cBG);
							Color clHighlightColor = null;
							boolean bBetaHack = false;
							// 【新番組】 gives red. 【再放送 gives the replay color when '】' sits at offset
							// 6. A first label followed directly by 【新番組】 gives red and also sets
							// bBetaHack, so the first label still gets cLabelFG.
							if (iLabelStart + 3 < iLineLen && sLine.charAt(iLabelStart) == '【') {
								if (sLine.regionMatches(iLabelStart, "【新番組】", 0, 5)) {
									clHighlightColor = Color.RED;
								} else if (sLine.regionMatches(iLabelStart, "【再放送", 0, 4) && sLine.length() >= iLabelStart + 7 && sLine.charAt(iLabelStart + 6) == '】') {
									clHighlightColor = cReplayFG;
								} else if ((idx = sLine.indexOf('】', iLabelStart + 1)) > iStationNameStart) {
									if ((idx = idx + 1) + 3 < iLineLen && sLine.charAt(idx) == '【' && sLine.regionMatches(idx + 1, "新番組】", 0, 4)) {
										clHighlightColor = Color.RED;
										bBetaHack = true;
									}
								}
							}
							// The label and everything after it are recolored, and the warning
							// background is added unless pChanged already gave it.
							if (clHighlightColor != null) {
								if (!bHasOmakasePrefix)
									insertHTMLTag(res, iLineStart, i, (short) 1026, cWarningBG);
								insertHTMLTag(res, iLineStart + iLabelStart, i, (short) 1025, clHighlightColor);
							} else {
								if ((mat = pRemark.matcher(sLine)).find()) {
									// i equals iLineStart plus iLineLen, so i - (iLineLen - pos)
									// is iLineStart + pos. Ending at end(1) leaves any ※ digits
									// uncolored.
									insertHTMLTag(res, i - (iLineLen - mat.start()), i - (iLineLen - mat.end(1)), (short) 1025, Color.RED);
								}
							}
							// Colors the first bracketed label only when it has at least one
							// character between the brackets.
							if ((bBetaHack || clHighlightColor == null) && iLabelStart < iLineLen && sLine.charAt(iLabelStart) == '【') {
								if ((idx = sLine.indexOf('】', iLabelStart + 1)) > iLabelStart + 1)
									insertHTMLTag(res, iLineStart + iLabelStart, iLineStart + idx + 1, (short) 1025, cLabelFG);
							}
						}
					}
				} else {
					// A line naming a disabled station is grayed as a whole.
					insertHTMLTag(res, iLineStart, i, (short) 1025, Color.GRAY);
				}
			} 
			// At offset 0 and after each '\n', decides whether the next line is a table row.
			// Scanning stops when fewer than two characters follow the break.
			if (i == 0 || c == '\n') {
				// position of the preceding line break, -1 for the first line
				int iPrev = (c == '\n' ? i : -1);
				if (iPrev + 2 >= len)
					break;
				c = res.charAt(iPrev + 1);
				if (c == '|') {
					iStartColumn = iPrev + 1;
				} else if (c == ' ' && res.charAt(iPrev + 2) == '|') {
					iStartColumn = iPrev + 2;
				} else 
					iStartColumn = -1;
			}
		}
	}
	
	/**
	 * Every item gets the shared static entries.
	 */
	V2CKeywordHighlightItem[] getHighlights(V2CResItem res) {
		return (shouldCheck(res) ? vlKeywordHighlightItem : null);
	}
	
}
