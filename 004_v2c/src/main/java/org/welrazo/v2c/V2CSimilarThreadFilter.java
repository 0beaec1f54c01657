/*
 * Finds threads on the same board whose titles resemble a given thread's title, for locating a
 * follow-up or past thread. The constructor captures the board's NG and keyword sets, a normalized
 * form of the title and a guessed next title. filter drops ineligible candidates, scores the rest
 * by character matching against both titles, applies age and response-count penalties, and keeps
 * the top group sorted best first. calcScore reuses the ilIndex buffer that filter allocates, so
 * it only works when called from within filter.
 */
package org.welrazo.v2c;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class V2CSimilarThreadFilter {
	static final int MODE_NORMAL = 0;
	static final int MODE_AUTO = 1;
	static final int MODE_OLD = 2;

	final V2CThreadItem tiOriginal;
	final HashMap hmNGThreads;
	final V2CThreadNGWordSet vThreadNGWordSet;
	final V2CThreadTitleKeywordSet vThreadTitleKeywordSet;
	final String sTitle;
	final String sTitle2;

	int[] ilIndex;

	/**
	 * Returns null when there is no item or its normalized title is null or empty, so callers get
	 * a filter only when scoring can work.
	 */
	static V2CSimilarThreadFilter createInstance(V2CThreadItem vi) {
		if (vi == null) {
			return null;
		}
		final V2CSimilarThreadFilter vi_filter = new V2CSimilarThreadFilter(vi);
		return vi_filter.canFilter() ? vi_filter : null;
	}

	private V2CSimilarThreadFilter(V2CThreadItem vi) {
		tiOriginal = vi;
		V2CBoardItem vb = tiOriginal.getBoardItem();
		hmNGThreads = vb.getNGThreads();
		vThreadNGWordSet = vb.getThreadNGWordSet();
		vThreadTitleKeywordSet = vb.getThreadTitleKeywordSet();
		sTitle = normalizeTitle(vi.getTitle());
		sTitle2 = V2CThreadItem.guessNextThreadTitle(sTitle);
	}

	boolean canFilter() {
		return (sTitle != null) && (sTitle.length() > 0);
	}

	/**
	 * Strips every 【…】 segment, then every half-width and full-width space, then normalizes case.
	 * nOffsetDelta maps positions in the unchanged title onto the shrinking buffer. For "【A】B【C】D"
	 * the first delete removes 0..2 and delta becomes 3; the second removes original 4..6 at
	 * buffer 1..3, leaving "BD". If a second 【 opens before the closing 】, deletion starts at that
	 * inner one. A result of one character or less falls back to the original title.
	 */
	static String normalizeTitle(String title) {
		if (title == null) {
			return null;
		}

		final String orig_title = title;
		StringBuffer sb = null;
		for (int nPos = 0, nOffsetDelta = 0; (nPos = title.indexOf('【',
				nPos)) >= 0;) {
			int nPos2 = title.indexOf('】', nPos);
			if (nPos2 < 0) {
				break;
			}
			final int nPos3 = title.indexOf('【', nPos + 1);
			if ((nPos3 > nPos) && (nPos3 < nPos2)) {
				nPos = nPos3;
			}
			if (sb == null) {
				sb = new StringBuffer(title);
			}
			sb.delete(nPos - nOffsetDelta, nPos2 + 1 - nOffsetDelta);
			nOffsetDelta += nPos2 + 1 - nPos;
			nPos = nPos2 + 1;
		}
		if (sb != null) {
			title = sb.toString();
		}

		boolean del = false;
		for (int i = title.length() - 1; i >= 0; i--) {
			char c = title.charAt(i);
			if ((c == ' ') || (c == '　')) {
				if (sb == null) {
					sb = new StringBuffer(title);
				}
				sb.deleteCharAt(i);
				del = true;
			}
		}
		if (del) {
			title = sb.toString();
		}

		if (title.length() <= 1) {
			title = orig_title;
		}
		return V2CMiscUtil.normalizeCase(title);
	}

	V2CThreadItem[] filterPastThread(V2CThreadItem[] vi) {
		return filter(vi, MODE_OLD);
	}

	/**
	 * Uses the caller's array as scratch, so its entries are overwritten. Eligible items are
	 * compacted into its front. Outside MODE_OLD the original thread and inactive threads are also
	 * skipped.
	 */
	V2CThreadItem[] filter(V2CThreadItem[] vi, int mode) {
		if ((tiOriginal == null) || (vi == null) || (vi.length == 0)) {
			return new V2CThreadItem[0];
		}

		final boolean old = mode == MODE_OLD;
		final int nRes = tiOriginal.getNRes();
		int nMaxTitle = 0;
		int i_max = 0;
		for (int i = 0; i < vi.length; i++) {
			V2CThreadItem v = vi[i];
			if ((v == null) || ((!old) && (v == tiOriginal)) || ((!old) && (!v.isActive())) || (v.isThread924())
					|| (!v.getThreadVisibility(hmNGThreads,
									vThreadNGWordSet,
									vThreadTitleKeywordSet))) {
				continue;
			}
			final String title = v.getTitle();
			if (title == null) {
				continue;
			}
			if (title.length() > nMaxTitle) {
				nMaxTitle = title.length();
			}
			vi[i_max++] = v;
		}

		if (i_max == 0) {
			return new V2CThreadItem[0];
		}
		// Sized to the longest raw candidate title; calcScore uses it to mark which test positions
		// are already matched.
		ilIndex = new int[nMaxTitle];

		final ArrayList vi_v = new ArrayList();
		final long t_max = tiOriginal.getBirthday();

		for (int i = 0; i < i_max; i++) {
			V2CThreadItem v = vi[i];
			if (old && (v.getNResGet() <= 0)) {
				continue;
			}
			int score = calcScore(v);
			// Outside MODE_OLD, a candidate with at least as many responses as the original loses
			// a third in MODE_NORMAL and drops out in MODE_AUTO. One born more than a day
			// (86400000 ms) before the original also loses a third, so 30 becomes 20, or 13 if
			// both apply.
			if (!old) {
				if (v.getNRes() >= nRes) {
					score = mode == MODE_NORMAL ? score * 2 / 3 : 0;
				}
				if (v.getBirthday() < t_max - 86400000L) {
					score = score * 2 / 3;
				}
			}
			if (score > 0) {
				vi_v.add(new ThreadScore(v, score));
			}
		}

		if (vi_v.size() == 0) {
			return new V2CThreadItem[0];
		}

		ThreadScore[] sarray = (ThreadScore[]) vi_v.toArray(new ThreadScore[0]);
		Arrays.sort(sarray);
		vi_v.clear();
		ThreadScore s1 = null;
		int nMin = 0;
		for (int i = 0; i < sarray.length; i++) {
			ThreadScore s2 = sarray[i];
			if (i == 0) {
				// The cut-off is a fraction of the best score, at least 1: with a top score of 30
				// it is 10 normally and 20 in MODE_OLD. Since the array is sorted, the first lower
				// score ends the list.
				nMin = Math.max(old ? s2.nScore * 2 / 3 : s2.nScore / 3, 1);
			} else {
				if (s2.nScore < nMin) {
					break;
				}
			}
			vi_v.add(s2.vi);
		}

		V2CThreadItem[] vi_a = (V2CThreadItem[]) vi_v
				.toArray(new V2CThreadItem[0]);

		return vi_a;
	}

	/**
	 * Takes the better of the match against the current title and against the guessed next title.
	 */
	private int calcScore(V2CThreadItem vi) {
		final String title = normalizeTitle(vi.getTitle());
		return Math.max(calcScore(title, sTitle), calcScore(title, sTitle2));
	}

	/**
	 * Adds a boost for each key character that matches the test character right after the previous
	 * match: 1, then 2, then 3 each time, so key "abc" against test "abc" scores 6. A break resets
	 * the boost and re-anchors, without scoring, at the first unmarked test position holding that
	 * character. If there is none, the next key character is compared with test position 0. A null
	 * key yields Integer.MIN_VALUE so the caller's Math.max ignores it.
	 */
	private int calcScore(String test, String key) {
		if (key == null) {
			return Integer.MIN_VALUE;
		}

		int[] index = ilIndex;
		Arrays.fill(index, -1);

		int last_i = -1;
		int nLen_key = key.length();
		int nLen_test = test.length();
		int nScore = 0;
		int n = 1; // boost

		for (int i_k = 0; i_k < nLen_key; i_k++) {
			final char c_k = key.charAt(i_k);
			if (last_i < nLen_test - 1) {
				if (test.charAt(last_i + 1) == c_k) {
					index[last_i + 1] = i_k;
					nScore += n++;
					last_i++;
					if (n >= 3) {
						n = 3;
					}
					continue;
				} else {
					n = 1;
				}
			}

			boolean found = false;
			for (int i = 0; i < nLen_test; i++) {
				if (index[i] >= 0) {
					continue;
				}
				if (test.charAt(i) == c_k) {
					index[i] = i_k;
					last_i = i;
					found = true;
					break;
				}
			}
			if (!found) {
				last_i = -1;
			}
		}

		return nScore;
	}

	private static class ThreadScore implements Comparable {
		final V2CThreadItem vi;
		final int nScore;

		ThreadScore(V2CThreadItem vi, int nScore) {
			this.vi = vi;
			this.nScore = nScore;
		}

		/**
		 * Orders by descending score, then by descending response count, so Arrays.sort puts the
		 * best candidate first.
		 */
		public int compareTo(Object o) {
			ThreadScore s = (ThreadScore) o;
			int v = s.nScore - nScore;
			if (v != 0) {
				return v;
			}
			return s.vi.getNRes() - vi.getNRes();
		}
	}
}
